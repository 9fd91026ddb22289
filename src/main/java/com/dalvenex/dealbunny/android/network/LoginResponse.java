/*
 * Holds a login reply: the user data, an ID, a capability key, role names, an untyped filter, and
 * two capability objects with boolean flags, the second adding level_0 and read to subscriber.
 */
package com.dalvenex.dealbunny.android.network;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvenex.dealbunny.android.database.User;

import java.util.ArrayList;

public class LoginResponse {
    private User data;
    private String cap_key;
    private Cap caps;
    /**
     * Typed as Object, so it holds whatever value is set, with no structure enforced.
     */
    private Object filter;
    private ArrayList<String> roles;
    private AllCaps allcaps;
    private Long ID;

    public Long getID() {
        return ID;
    }

    /**
     * Without this annotation Jackson's bean naming would derive the property name id from setID,
     * which would not match the upper-case ID key.
     */
    @JsonProperty("ID")
    public void setID(Long id) {
        this.ID = id;
    }

    public User getData() {
        return data;
    }

    public void setData(User data) {
        this.data = data;
    }

    public String getCap_key() {
        return cap_key;
    }

    public void setCap_key(String cap_key) {
        this.cap_key = cap_key;
    }

    public Cap getCaps() {
        return caps;
    }

    public void setCaps(Cap caps) {
        this.caps = caps;
    }

    public Object getFilter() {
        return filter;
    }

    public void setFilter(Object filter) {
        this.filter = filter;
    }

    public AllCaps getAllcaps() {
        return allcaps;
    }

    public void setAllcaps(AllCaps allcaps) {
        this.allcaps = allcaps;
    }

    public ArrayList<String> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<String> roles) {
        this.roles = roles;
    }

    /**
     * Carries only the subscriber flag; the wider set of flags lives in AllCaps.
     */
    public class Cap {
        private boolean subscriber;

        public boolean isSubscriber() {
            return subscriber;
        }

        public void setSubscriber(boolean subscriber) {
            this.subscriber = subscriber;
        }
    }

    public class AllCaps {
        /**
         * Boolean fields default to false, so a flag missing from the reply reads as false.
         */
        private boolean level_0,subscriber,read;

        public boolean isLevel_0() {
            return level_0;
        }

        public void setLevel_0(boolean level_0) {
            this.level_0 = level_0;
        }

        public boolean isSubscriber() {
            return subscriber;
        }

        public void setSubscriber(boolean subscriber) {
            this.subscriber = subscriber;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }
    }
}
