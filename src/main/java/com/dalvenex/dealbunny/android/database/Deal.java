/*
 * Holds one row of the DEAL table as a plain mutable object whose fields line up one-to-one with
 * the columns that DealDao creates, binds and reads. DealDao fills instances either through the
 * 22-argument constructor or through the setters, and writes them back by calling the getters in
 * column order. Every field is a nullable wrapper type, so null is stored as SQL NULL and a NULL
 * column is read back as null rather than as 0 or false. Setters only assign, so Date objects are
 * kept by reference.
 */
package com.dalvenex.dealbunny.android.database;

/*
    Entity mapped to table DEAL.
 */
public class Deal {

    /**
     * Primary key, mapped to the _id column. It stays null until the entity is inserted; DealDao
     * then leaves the key unbound so SQLite assigns a rowid, and writes that rowid back here
     * through setId.
     */
    private Long id;
    /**
     * Stored as its getTime() milliseconds in an INTEGER column and rebuilt as a new Date on read;
     * post_modified below is handled the same way.
     */
    private java.util.Date post_date;
    private java.util.Date post_modified;
    private String post_section;
    private String post_title;
    private String post_name;
    private String guid;
    private String post_image;
    private String post_thumb;
    /**
     * Written with bindLong but read back with getInt, so only values within int range round-trip.
     */
    private Integer comment_count;
    private String cat_id;
    private String cat_name;
    private String post_status;
    private String post_type;
    private String post_thumb_text;
    private String clickout_link;
    private String post_content;
    /**
     * Kept in an INTEGER column as 1 for true and 0 for false, and any non-zero value reads back
     * as true; null stays NULL, so three states are possible. showInList below uses the same
     * mapping.
     */
    private Boolean special;
    private String special_text;
    private Boolean showInList;
    /**
     * For rows that existed before this column was added, DealDao.updateTable copies the guid
     * value into it.
     */
    private String post_permalink;
    private String post_likecount;

    /**
     * Leaves every field null, including id, so a Deal built this way counts as not yet inserted.
     */
    public Deal() {
    }

    public Deal(Long id) {
        this.id = id;
    }

    /**
     * Argument order is the column order 0 through 21 that DealDao.readEntity passes values in;
     * reordering parameters without changing that call would put values into the wrong fields
     * wherever the types match.
     */
    public Deal(Long id, java.util.Date post_date, java.util.Date post_modified, String post_section, String post_title, String post_name, String guid, String post_image, String post_thumb, Integer comment_count, String cat_id, String cat_name, String post_status, String post_type, String post_thumb_text, String clickout_link, String post_content, Boolean special, String special_text, Boolean showInList, String post_permalink, String post_likecount) {
        this.id = id;
        this.post_date = post_date;
        this.post_modified = post_modified;
        this.post_section = post_section;
        this.post_title = post_title;
        this.post_name = post_name;
        this.guid = guid;
        this.post_image = post_image;
        this.post_thumb = post_thumb;
        this.comment_count = comment_count;
        this.cat_id = cat_id;
        this.cat_name = cat_name;
        this.post_status = post_status;
        this.post_type = post_type;
        this.post_thumb_text = post_thumb_text;
        this.clickout_link = clickout_link;
        this.post_content = post_content;
        this.special = special;
        this.special_text = special_text;
        this.showInList = showInList;
        this.post_permalink = post_permalink;
        this.post_likecount = post_likecount;
    }

    public Long getId() {
        return id;
    }

    /**
     * DealDao.updateKeyAfterInsert calls this with the new rowid, so the caller's own object gets
     * its key in place.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getPost_date() {
        return post_date;
    }

    public void setPost_date(java.util.Date post_date) {
        this.post_date = post_date;
    }

    public java.util.Date getPost_modified() {
        return post_modified;
    }

    public void setPost_modified(java.util.Date post_modified) {
        this.post_modified = post_modified;
    }

    public String getPost_section() {
        return post_section;
    }

    public void setPost_section(String post_section) {
        this.post_section = post_section;
    }

    public String getPost_title() {
        return post_title;
    }

    public void setPost_title(String post_title) {
        this.post_title = post_title;
    }

    public String getPost_name() {
        return post_name;
    }

    public void setPost_name(String post_name) {
        this.post_name = post_name;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPost_image() {
        return post_image;
    }

    public void setPost_image(String post_image) {
        this.post_image = post_image;
    }

    public String getPost_thumb() {
        return post_thumb;
    }

    public void setPost_thumb(String post_thumb) {
        this.post_thumb = post_thumb;
    }

    public Integer getComment_count() {
        return comment_count;
    }

    public void setComment_count(Integer comment_count) {
        this.comment_count = comment_count;
    }

    public String getCat_id() {
        return cat_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public String getCat_name() {
        return cat_name;
    }

    public void setCat_name(String cat_name) {
        this.cat_name = cat_name;
    }

    public String getPost_status() {
        return post_status;
    }

    public void setPost_status(String post_status) {
        this.post_status = post_status;
    }

    public String getPost_type() {
        return post_type;
    }

    public void setPost_type(String post_type) {
        this.post_type = post_type;
    }

    public String getPost_thumb_text() {
        return post_thumb_text;
    }

    public void setPost_thumb_text(String post_thumb_text) {
        this.post_thumb_text = post_thumb_text;
    }

    public String getClickout_link() {
        return clickout_link;
    }

    public void setClickout_link(String clickout_link) {
        this.clickout_link = clickout_link;
    }

    public String getPost_content() {
        return post_content;
    }

    public void setPost_content(String post_content) {
        this.post_content = post_content;
    }

    public Boolean getSpecial() {
        return special;
    }

    public void setSpecial(Boolean special) {
        this.special = special;
    }

    public String getSpecial_text() {
        return special_text;
    }

    public void setSpecial_text(String special_text) {
        this.special_text = special_text;
    }

    public Boolean getShowInList() {
        return showInList;
    }

    public void setShowInList(Boolean showInList) {
        this.showInList = showInList;
    }

    public String getPost_permalink() {
        return post_permalink;
    }

    public void setPost_permalink(String post_permalink) {
        this.post_permalink = post_permalink;
    }

    public String getPost_likecount() {
        return post_likecount;
    }

    /**
     * The like count is kept as text, here and in the POST_LIKECOUNT column, so no numeric
     * conversion happens on save or load.
     */
    public void setPost_likecount(String post_likecount) {
        this.post_likecount = post_likecount;
    }

}
