/*
 * Adapts comment JSON onto the inherited Comment fields. String ids for the comment, its post, its
 * parent and its user are parsed to ints, comment_date becomes a Date, and content, author and
 * author email are bound through annotated overrides. Every other key is held as a raw string or
 * int in this class. A nested Post carries the blog name and post id of the commented post.
 */
package com.dalvenex.dealbunny.android.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;

import java.util.Date;

public class CustomComment extends Comment {

    private String blog_name;
    private String comment_author_url;
    private String comment_agent;
    private String comment_approved;
    private String comment_author_IP;
    private String user_imageUrl;
    private String comment_type;
    private String comment_date;
    private String comment_date_gmt;
    private String comment_karma;
    private int comment_position;
    private String comment_parent;
    private int comment_rang;
    private String comment_ID;
    private String comment_post_ID;
    private String user_id;
    /**
     * Holds the nested post object; its blog_name is separate from this class's own blog_name
     * field.
     */
    private CustomComment.Post post;


    public Date getComment_date ()
    {
        // Returns the Date that setComment_date parsed and stored on Comment.
        return super.getDate();
    }

    public void setComment_date (String dt)
    {
        try {
            // A string that fails to parse is logged and swallowed, so the comment keeps its
            // previous date. comment_date_gmt is not parsed at all and stays a string.
            super.setDate(DateTimeUtil.parseDateWithGermanTimeZone(dt));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Post getPost ()
    {
        return post;
    }

    public void setPost (Post post)
    {
        this.post = post;
    }

    /**
     * An inner, non-static class, so each Post instance belongs to an enclosing CustomComment.
     */
    public class Post
    {
        private String blog_name;

        private String post_id;

        public String getBlog_name ()
        {
            return blog_name;
        }

        public void setBlog_name (String blog_name)
        {
            this.blog_name = blog_name;
        }

        public String getPost_id ()
        {
            return post_id;
        }

        public void setPost_id (String post_id)
        {
            this.post_id = post_id;
        }

    }

    public String getBlog_name() {
        return blog_name;
    }

    public void setBlog_name(String blog_name) {
        this.blog_name = blog_name;
    }

    public String getComment_author_url() {
        return comment_author_url;
    }

    public void setComment_author_url(String comment_author_url) {
        this.comment_author_url = comment_author_url;
    }

    public String getComment_type() {
        return comment_type;
    }

    public void setComment_type(String comment_type) {
        this.comment_type = comment_type;
    }

    public String getComment_author_IP() {
        return comment_author_IP;
    }

    public void setComment_author_IP(String comment_author_IP) {
        this.comment_author_IP = comment_author_IP;
    }

    public String getUser_imageUrl() {
        return user_imageUrl;
    }

    public void setUser_imageUrl(String user_imageUrl) {
        this.user_imageUrl = user_imageUrl;
    }

    public int getComment_parent() {
        return super.getParent();
    }

    public void setComment_parent(String comment_parent) {
        // Unlike the date setter, nothing here catches parse failures: null or non-numeric text
        // throws NumberFormatException out of the setter. For example, "0" stores parent 0.
        super.setParent( Integer.parseInt(comment_parent));
    }

    public String getComment_agent() {
        return comment_agent;
    }

    public void setComment_agent(String comment_agent) {
        this.comment_agent = comment_agent;
    }

    public String getComment_karma() {
        return comment_karma;
    }

    public void setComment_karma(String comment_karma) {
        this.comment_karma = comment_karma;
    }

    public int getComment_position() {
        return comment_position;
    }

    public void setComment_position(int comment_position) {
        this.comment_position = comment_position;
    }

    public int getComment_rang() {
        return comment_rang;
    }

    public void setComment_rang(int comment_rang) {
        this.comment_rang = comment_rang;
    }

    /**
     * Reads the id back from Comment, so it reflects the last setComment_ID call; setting "315"
     * there makes this return 315.
     */
    public int getComment_ID() {
        return super.getId();
    }

    public void setComment_ID(String comment_ID) {
        super.setId( Integer.parseInt(comment_ID));
    }

    public int getComment_post_ID() {
        return super.getPost_id();
    }

    public void setComment_post_ID(String comment_post_ID) {
        super.setPost_id( Integer.parseInt(comment_post_ID));
    }

    /**
     * Overridden only to return the inherited value. setUser_id below takes the string form from
     * JSON and parses it into that field.
     */
    @Override
    public int getUser_id() {
        return super.getUser_id();
    }

    public void setUser_id(String user_id) {
        super.setUser_id( Integer.parseInt(user_id));
    }

    public String getComment_approved() {
        return comment_approved;
    }

    public void setComment_approved(String comment_approved) {
        this.comment_approved = comment_approved;
    }

    public String getComment_date_gmt() {
        return comment_date_gmt;
    }

    public void setComment_date_gmt(String comment_date_gmt) {
        this.comment_date_gmt = comment_date_gmt;
    }


    /**
     * Overridden only to attach the JSON key comment_content, and the value goes straight to
     * Comment. The next two overrides do the same for comment_author and comment_author_email.
     */
    @Override
    @JsonProperty("comment_content")
    public void setContent(String content) {
        super.setContent(content);
    }

    @Override
    @JsonProperty("comment_author")
    public void setAuthor(String author) {
        super.setAuthor(author);
    }

    @Override
    @JsonProperty("comment_author_email")
    public void setAuthor_email(String author_email) {
        super.setAuthor_email(author_email);
    }

}
