package com.dalvenex.dealbunny.android.database;

import java.util.Date;

/**
 * A comment of a deal as the comment list shows it. CustomComment fills it from the server's
 * JSON, so the JSON names live there, not here. Ids are positive; a parent of 0 means the comment
 * is not a reply.
 */
public class Comment {

    private int id;
    private int parent;
    private int post_id;
    private int user_id;
    private Date date;
    private String content;
    private String author;
    private String author_email;

    public Comment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthor_email(String author_email) {
        this.author_email = author_email;
    }

}
