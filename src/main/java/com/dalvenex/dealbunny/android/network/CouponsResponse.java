/*
 * Holds a coupons reply: a string success flag and a results object carrying the coupon list and a
 * list of post buckets. Each bucket names a bucket and a blog and maps post keys to Long
 * positions. The snake_case keys of a bucket reach its camelCase accessors through Jackson
 * @JsonProperty annotations placed on both getter and setter.
 */
package com.dalvenex.dealbunny.android.network;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvenex.dealbunny.android.database.CustomCoupon;

import java.util.List;
import java.util.Map;

public class CouponsResponse {
    private String success;
    /**
     * Stays null until setResults is called, so callers must check it before reading coupons or
     * buckets.
     */
    private CouponResult results = null;

    public CouponResult getResults() {
        return results;
    }

    public void setResults(CouponResult results) {
        this.results = results;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    /**
     * Non-static inner class, so every instance needs an enclosing CouponsResponse instance.
     */
    public class CouponResult {
        private List<CustomCoupon> coupons;
        private List<Postbuckets> postbuckets;

        public List<CustomCoupon> getCoupons() {
            return coupons;
        }

        public void setCoupons(List<CustomCoupon> coupons) {
            this.coupons = coupons;
        }

        public List<Postbuckets> getPostbuckets() {
            return postbuckets;
        }

        public void setPostbuckets(List<Postbuckets> postbuckets) {
            this.postbuckets = postbuckets;
        }
    }

    public static class Postbuckets {
        private String postbucketName;
        private String blogName;
        /**
         * Keyed by string with Long values, as read from the posts_positions key.
         */
        private Map<String, Long> postsPositions;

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

        @JsonProperty("posts_positions")
        public Map<String, Long> getPostsPositions() {
            return postsPositions;
        }

        @JsonProperty("posts_positions")
        public void setPostsPositions(Map<String, Long> postsPositions) {
            this.postsPositions = postsPositions;
        }
    }
}
