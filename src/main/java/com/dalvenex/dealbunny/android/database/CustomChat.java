/*
 * Wraps a chat message read from JSON. The nested user object is kept in ChatUser, and timestamp
 * strings are parsed into Date values on the inherited Chat. After deserialization, flatCustomChat
 * copies the user's image URL, email and ID onto Chat's own fields, so it has to run before
 * anything reads those fields.
 */
package com.dalvenex.dealbunny.android.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;

import java.util.Date;

public class CustomChat extends Chat {

    /**
     * Starts with an empty ChatUser, and setUser ignores null, so user is never null and
     * flatCustomChat can read it without a check.
     */
    private ChatUser user = new ChatUser();
    private String ip_address;
    private Date updatedAt;
    private String createdAt;
    private int block;


    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public ChatUser getUser ()
    {
        return user;
    }

    public void setUser (ChatUser user)
    {
        if(user != null)
        this.user = user;
    }


    public void setCreatedAt(String date)  {
        try {
            // Any exception from parsing is caught and only logged, which leaves the created date
            // unchanged.
            super.setCreatedAt(DateTimeUtil.parseUtcDateWithMillis(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Date getCreatedAt() {
        return super.getCreatedAt();
    }

    public void setUpdatedAt(String date)  {
        if (date != null) {
            try {
                // The value is stored here rather than on Chat, and getUpdatedAt reads this field
                // first.
                updatedAt = DateTimeUtil.parseUtcDateWithMillis(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Date getUpdatedAt() {
        // Without an update time a message was last updated when it was created.
        return updatedAt != null ? updatedAt : super.getCreatedAt();
    }

    public class ChatUser {

        /**
         * Each field defaults to an empty string or 0. The string setters below skip null, so a
         * missing JSON value keeps its default.
         */
        private String imageUrl = "";
        private String user_email = "";
        private  int ID = 0;
        private String display_name = "";

        @JsonProperty("imageUrl")
        public String getImageUrl() {
            return imageUrl;
        }

        @JsonProperty("imageUrl")
        public void setImageUrl(String imageUrl) {
            if(imageUrl != null)
            this.imageUrl = imageUrl;
        }
        @JsonProperty("user_email")
        public String getUserEmail() {
            return user_email;
        }

        @JsonProperty("user_email")
        public void setUserEmail(String user_email) {
            if(user_email != null)
                this.user_email = user_email;
        }
        public int getID() {
            return ID;
        }
        @JsonProperty("ID")
        public void setID(int ID) {
            if(imageUrl != null)
                this.ID = ID;
        }

        @JsonProperty("display_name")
        public String getDisplayName() {
            return display_name;
        }

        @JsonProperty("display_name")
        public void setDisplayName(String display_name) {
            if(display_name != null)
                this.display_name = display_name;
        }
    }

    /**
     * Overridden only to bind the JSON key user_member to Chat's display name; setIdent below
     * binds identifier in the same way.
     */
    @JsonProperty("user_member")
    @Override
    public void setDisplay_name(String display_name) {
        super.setDisplay_name(display_name);
    }

    @Override
    @JsonProperty("identifier")
    public void setIdent(int ident) {
        super.setIdent(ident);
    }


    /**
     * Copies the values rather than the ChatUser object, so later changes to user reach Chat only
     * when this runs again.
     */
    public void flatCustomChat() {
        super.setImageUrl(user.getImageUrl());
        super.setUser_email(user.getUserEmail());
        super.setUserId(user.getID());
    }

}
