/*
 * Holds a promotions reply: a string success flag and a result listing CustomPromotion posts.
 */
package com.dalvenex.dealbunny.android.network;

import com.dalvenex.dealbunny.android.database.CustomPromotion;

import java.util.ArrayList;
import java.util.List;

public class PromotionResponse {
    private String success;
    private Result results;

    public Result getResults() {
        return results;
    }

    public void setResults(Result results) {
        this.results = results;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public class Result {
        /**
         * Starts as an empty list, so getPosts returns an empty list rather than null unless
         * setPosts replaces it, for example with null.
         */
        private List<CustomPromotion> posts = new ArrayList<>();

        public List<CustomPromotion> getPosts() {
            return posts;
        }

        public void setPosts(List<CustomPromotion> posts) {
            this.posts = posts;
        }
    }
}
