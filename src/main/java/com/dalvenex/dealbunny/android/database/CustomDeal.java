package com.dalvenex.dealbunny.android.database;

/**
 * A deal post as the json-api/posts answer sends it. Jackson binds the snake_case keys through the
 * accessor names, and all values stay the strings that were sent; UpdateWidgetService turns each
 * post into a Deal row. It cannot be a Deal itself, because Deal keeps post_date as a Date.
 */
public class CustomDeal {

    private String post_id;
    private String post_date;
    private String post_title;
    private String post_thumbnail;
    private String post_image;
    private String post_permalink;
    private PostData post_data;
    private DealCategory[] categories;

    public CustomDeal() {
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in German local time.
     */
    public String getPost_date() {
        return post_date;
    }

    public void setPost_date(String post_date) {
        this.post_date = post_date;
    }

    public String getPost_title() {
        return post_title;
    }

    public void setPost_title(String post_title) {
        this.post_title = post_title;
    }

    public String getPost_thumbnail() {
        return post_thumbnail;
    }

    public void setPost_thumbnail(String post_thumbnail) {
        this.post_thumbnail = post_thumbnail;
    }

    public String getPost_image() {
        return post_image;
    }

    public void setPost_image(String post_image) {
        this.post_image = post_image;
    }

    public String getPost_permalink() {
        return post_permalink;
    }

    public void setPost_permalink(String post_permalink) {
        this.post_permalink = post_permalink;
    }

    public PostData getPost_data() {
        return post_data;
    }

    public void setPost_data(PostData post_data) {
        this.post_data = post_data;
    }

    public DealCategory[] getCategories() {
        return categories;
    }

    public void setCategories(DealCategory[] categories) {
        this.categories = categories;
    }

    /**
     * The post's post_data object. highlight is null for a deal without a special badge.
     */
    public static class PostData {
        private String item_content_link;
        private String comment_count;
        private String clickout_link;
        private String highlight;
        private String liked;

        public String getItem_content_link() {
            return item_content_link;
        }

        public void setItem_content_link(String item_content_link) {
            this.item_content_link = item_content_link;
        }

        public String getComment_count() {
            return comment_count;
        }

        public void setComment_count(String comment_count) {
            this.comment_count = comment_count;
        }

        public String getClickout_link() {
            return clickout_link;
        }

        public void setClickout_link(String clickout_link) {
            this.clickout_link = clickout_link;
        }

        public String getHighlight() {
            return highlight;
        }

        public void setHighlight(String highlight) {
            this.highlight = highlight;
        }

        public String getLiked() {
            return liked;
        }

        public void setLiked(String liked) {
            this.liked = liked;
        }
    }

    /**
     * One entry of the post's categories; term_id is the category id.
     */
    public static class DealCategory {
        private String term_id;

        public String getTerm_id() {
            return term_id;
        }

        public void setTerm_id(String term_id) {
            this.term_id = term_id;
        }
    }

}
