package com.dalvenex.dealbunny.android.database;

/**
 * Entity mapped to table "DEAL_META": the "already opened" marker of one deal, keyed by the deal
 * id. post_date is the deal date the marker belongs to; the widget service resets opened when a
 * newer deal date lies more than 30 days after it.
 */
public class DealMeta {

    private Long id;
    private java.util.Date post_date;
    private Boolean opened;

    public DealMeta() {
    }

    public DealMeta(Long id) {
        this.id = id;
    }

    /**
     * The argument order is the column order DealMetaDao.readEntity reads from a cursor.
     */
    public DealMeta(Long id, java.util.Date post_date, Boolean opened) {
        this.id = id;
        this.post_date = post_date;
        this.opened = opened;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getPost_date() {
        return post_date;
    }

    public void setPost_date(java.util.Date post_date) {
        this.post_date = post_date;
    }

    public Boolean getOpened() {
        return opened;
    }

    public void setOpened(Boolean opened) {
        this.opened = opened;
    }

}
