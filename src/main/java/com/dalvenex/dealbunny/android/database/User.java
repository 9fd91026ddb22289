package com.dalvenex.dealbunny.android.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import org.joda.time.format.ISODateTimeFormat;

import java.util.Date;

/**
 * Entity mapped to table "USER". It is also the Jackson target of the login answer's data object
 * (the WordPress user), whose keys match the field names except ID and user_pass.
 */
public class User {

    private Long id;
    private String user_login;
    private String user_nicename;
    private String user_email;
    private String user_password;
    private String user_push_id;
    /**
     * Stored in the USER_URL column. The server's own user_url key is not bound.
     */
    private String image_url;
    private Date user_registered;
    private String user_activation_key;
    private String user_status;
    private String display_name;
    private Integer subscriber;
    private String token;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    /**
     * The argument order is the column order UserDao.readEntity reads from a cursor.
     */
    public User(Long id, String user_login, String user_nicename, String user_email, String user_password, String user_push_id, String image_url, Date user_registered, String user_activation_key, String user_status, String display_name, Integer subscriber, String token) {
        this.id = id;
        this.user_login = user_login;
        this.user_nicename = user_nicename;
        this.user_email = user_email;
        this.user_password = user_password;
        this.user_push_id = user_push_id;
        this.image_url = image_url;
        this.user_registered = user_registered;
        this.user_activation_key = user_activation_key;
        this.user_status = user_status;
        this.display_name = display_name;
        this.subscriber = subscriber;
        this.token = token;
    }

    public Long getId() {
        return id;
    }

    /**
     * Needed because Jackson would otherwise derive the name id from setId and not bind the
     * upper-case ID key.
     */
    @JsonProperty("ID")
    public void setId(Long id) {
        this.id = id;
    }

    public String getUser_login() {
        return user_login;
    }

    public void setUser_login(String user_login) {
        this.user_login = user_login;
    }

    public String getUser_nicename() {
        return user_nicename;
    }

    public void setUser_nicename(String user_nicename) {
        this.user_nicename = user_nicename;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getUser_password() {
        return user_password;
    }

    /**
     * The server sends the password hash as user_pass.
     */
    @JsonProperty("user_pass")
    public void setUser_password(String user_password) {
        this.user_password = user_password;
    }

    public String getUser_push_id() {
        return user_push_id;
    }

    public void setUser_push_id(String user_push_id) {
        this.user_push_id = user_push_id;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public Date getUser_registered() {
        return user_registered;
    }

    public void setUser_registered(Date user_registered) {
        this.user_registered = user_registered;
    }

    /**
     * Jackson's setter for user_registered, which arrives as text in UTC: WordPress's
     * "yyyy-MM-dd HH:mm:ss" (which Jackson's own date handling rejects) or ISO-8601 such as
     * "2017-11-02T08:42:07.000Z". An empty text leaves no date.
     */
    @JsonSetter("user_registered")
    public void setUser_registeredText(String user_registered) {
        this.user_registered = user_registered == null || user_registered.isEmpty() ? null
                : ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(user_registered.replace(' ', 'T')).toDate();
    }

    public String getUser_activation_key() {
        return user_activation_key;
    }

    public void setUser_activation_key(String user_activation_key) {
        this.user_activation_key = user_activation_key;
    }

    public String getUser_status() {
        return user_status;
    }

    public void setUser_status(String user_status) {
        this.user_status = user_status;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public Integer getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(Integer subscriber) {
        this.subscriber = subscriber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
