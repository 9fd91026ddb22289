package com.dalvenex.dealbunny.android.database;

/**
 * One row of the credit history as the server's getCredits answer sends it. key names the
 * action that earned the credits (e.g. "daily_login"), value their number and date the day,
 * starting with "yyyy-MM-dd".
 */
public class Credit {

    private String key;
    private String value;
    private String title;
    private String date;

    public Credit() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
