package com.dalvenex.dealbunny.android.database;

import java.util.Date;

/**
 * A chat message as the chat list shows it. CustomChat fills it from the server's JSON and
 * copies the sender's image, e-mail and id onto it; the JSON names live there, except text and
 * guest_name, which the server sends under these names.
 */
public class Chat {

    private int ident;
    private String text;
    private String guest_name;
    /**
     * The sender's rank label, e.g. "Crew".
     */
    private String display_name;
    private String imageUrl;
    private String user_email;
    private int userId;
    private Date createdAt;

    public Chat() {
    }

    public int getIdent() {
        return ident;
    }

    public void setIdent(int ident) {
        this.ident = ident;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getGuest_name() {
        return guest_name;
    }

    public void setGuest_name(String guest_name) {
        this.guest_name = guest_name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Messages are not edited, so a message was last updated when it was created.
     */
    public Date getUpdatedAt() {
        return createdAt;
    }

}
