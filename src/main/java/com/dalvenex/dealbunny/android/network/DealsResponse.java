/*
 * Holds a deals reply: a string success flag and a result with the post count and last page as
 * strings and the deals as a CustomDeal array.
 */
package com.dalvenex.dealbunny.android.network;

import com.dalvenex.dealbunny.android.database.CustomDeal;

public class DealsResponse {

    private DealResult results;
    private String success;

    public DealResult getResults() {
        return results;
    }

    public void setResults(DealResult results) {
        this.results = results;
    }

    public class DealResult {
        /**
         * Both are kept as strings, so a caller paging through results has to parse last_page
         * before comparing it numerically with a page number.
         */
        private String post_count,last_page;
        private CustomDeal[] posts;

        public CustomDeal[] getPosts() {
            return posts;
        }

        public void setPosts(CustomDeal[] posts) {
            this.posts = posts;
        }

        public String getLast_page() {
            return last_page;
        }

        public void setLast_page(String last_page) {
            this.last_page = last_page;
        }

        public String getPost_count() {
            return post_count;
        }

        public void setPost_count(String post_count) {
            this.post_count = post_count;
        }
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
