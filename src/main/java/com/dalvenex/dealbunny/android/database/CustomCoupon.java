/*
 * Represents a coupon read from JSON, with its nested coupon data and the post it belongs to. It
 * also acts as an active entity that deletes, updates and refreshes itself through
 * CustomCouponDao. The JSON mapping is declared on both the fields and their accessors with the
 * same keys. Database operations need __setDaoSession to have been called with a live session
 * first; otherwise they throw DaoException.
 */
package com.dalvenex.dealbunny.android.database;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.greenrobot.dao.DaoException;

/**
 * Any key without a matching property is dropped instead of causing a parse error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomCoupon {

    @JsonProperty("coupon_id")
    private Long id;

    @JsonProperty("parent_id")
    private Long parentId;

    @JsonProperty("coupon_title")
    private String title;

    /**
     * The date stays the raw string from JSON; nothing here parses it.
     */
    @JsonProperty("coupon_date")
    private String date;

    @JsonProperty("coupon_key")
    private String key;

    @JsonProperty("coupon_thumbnail")
    private String thumbnail;

    @JsonProperty("coupon_link")
    private String link;

    @JsonProperty("coupon_data")
    private CouponData couponData;

    /**
     * Bound under the default key post, since neither the field nor its accessors carry an
     * annotation.
     */
    private Post post;

    /**
     * Static nested classes can be created without an enclosing CustomCoupon, which Jackson needs
     * in order to build them from nested JSON objects.
     */
    public static class Postbuckets {
        @JsonProperty("postbucket_name")
        private String postbucketName;

        @JsonProperty("blog_name")
        private String blogName;


        @JsonProperty("postbucket_name")
        public String getPostbucketName() {
            return postbucketName;
        }

        @JsonProperty("postbucket_name")
        public void setPostbucketName(String postbucketName) {
            this.postbucketName = postbucketName;
        }

        @JsonProperty("blog_name")
        public String getBlogName() {
            return blogName;
        }

        @JsonProperty("blog_name")
        public void setBlogName(String blogName) {
            this.blogName = blogName;
        }

    }

    public static class Post {

        @JsonProperty("blog_name")
        private String blogName;


        @JsonProperty("post_id")
        private Long id;


        /**
         * Holds an array of postbucket objects under the unannotated key postbuckets; it stays
         * null when that key is absent.
         */
        private Postbuckets[] postbuckets;


        @JsonProperty("post_id")
        public Long getId() {
            return id;
        }

        @JsonProperty("post_id")
        public void setId(Long id) {
            this.id = id;
        }

        public Postbuckets[] getPostbuckets() {
            return postbuckets;
        }

        public void setPostbuckets(Postbuckets[] postbuckets) {
            this.postbuckets = postbuckets;
        }

        @JsonProperty("blog_name")
        public String getBlogName() {
            return blogName;
        }

        @JsonProperty("blog_name")
        public void setBlogName(String blogName) {
            this.blogName = blogName;
        }
    }

    public static class CouponData {


        @JsonProperty("coupon_code")
        private String couponCode;


        @JsonProperty("item_content_link")
        private String itemContentLink;


        @JsonProperty("clickout_link")
        private String clickoutLink;


        @JsonProperty("value_highlight")
        private String valueHighlight;


        /**
         * No annotation, so this maps to the JSON key value. valueHighlight is a separate key,
         * value_highlight.
         */
        private String value;

        @JsonProperty("item_content_link")
        public String getItemContentLink() {
            return itemContentLink;
        }

        @JsonProperty("item_content_link")
        public void setItemContentLink(String itemContentLink) {
            this.itemContentLink = itemContentLink;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @JsonProperty("coupon_code")
        public String getCouponCode() {
            return couponCode;
        }

        @JsonProperty("coupon_code")
        public void setCouponCode(String couponCode) {
            this.couponCode = couponCode;
        }

        @JsonProperty("clickout_link")
        public String getClickoutLink() {
            return clickoutLink;
        }

        @JsonProperty("clickout_link")
        public void setClickoutLink(String clickoutLink) {
            this.clickoutLink = clickoutLink;
        }

        @JsonProperty("value_highlight")
        public String getValueHighlight() {
            return valueHighlight;
        }

        @JsonProperty("value_highlight")
        public void setValueHighlight(String valueHighlight) {
            this.valueHighlight = valueHighlight;
        }


    }

    /**
     * Excluded from JSON, so showInList is only set from code and is null after parsing.
     */
    @JsonIgnore
    public Boolean getShowInList() {
        return showInList;
    }

    @JsonIgnore
    public void setShowInList(Boolean showInList) {
        this.showInList = showInList;
    }

    @JsonIgnore
    private Boolean showInList;

    @JsonProperty("coupon_id")
    public Long getId() {
        return id;
    }

    @JsonProperty("coupon_id")
    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("parent_id")
    public Long getParentId() {
        return parentId;
    }

    @JsonProperty("parent_id")
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @JsonProperty("coupon_title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("coupon_title")
    public void setTitle(String title) {
        this.title = title;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    @JsonProperty("coupon_date")
    public String getDate() {
        return date;
    }

    @JsonProperty("coupon_date")
    public void setDate(String date) {
        this.date = date;
    }

    @JsonProperty("coupon_key")
    public String getKey() {
        return key;
    }

    @JsonProperty("coupon_key")
    public void setKey(String key) {
        this.key = key;
    }

    @JsonProperty("coupon_thumbnail")
    public String getThumbnail() {
        return thumbnail;
    }

    @JsonProperty("coupon_thumbnail")
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @JsonProperty("coupon_link")
    public String getLink() {
        return link;
    }

    @JsonProperty("coupon_link")
    public void setLink(String link) {
        this.link = link;
    }

    @JsonProperty("coupon_data")
    public CouponData getData() {
        return couponData;
    }

    /**
     * The field is named couponData but the accessors are getData and setData. The coupon_data
     * annotation keeps both bound to one key.
     */
    @JsonProperty("coupon_data")
    public void setData(CouponData couponData) {
        this.couponData = couponData;
    }



    /** Used to resolve relations */
    @JsonIgnore
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    @JsonIgnore
    private transient CustomCouponDao myDao;

    /**
     * Also derives myDao from the session. Passing null detaches the entity, so the three
     * operations below throw DaoException until a session is set again.
     */
    @JsonIgnore
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // daoSession and myDao are transient and ignored by JSON, so a coupon built by Jackson or
        // restored by Java serialization starts detached.
        myDao = daoSession != null ? daoSession.getCustomCouponDao() : null;
    }

    @JsonIgnore
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Passes this coupon to the DAO's delete, after the same detached check that update and
        // refresh use.
        myDao.delete(this);
    }
    @JsonIgnore
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes the current field values back through the DAO.
        myDao.update(this);
    }
    @JsonIgnore
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads this object's fields from the database through the DAO, overwriting changes made
        // in memory.
        myDao.refresh(this);
    }


}
