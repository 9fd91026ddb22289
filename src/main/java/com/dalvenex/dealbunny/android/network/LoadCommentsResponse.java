/*
 * Holds a comments reply: a boolean success flag and a result wrapping a CustomComment array.
 */
package com.dalvenex.dealbunny.android.network;

import com.dalvenex.dealbunny.android.database.CustomComment;

public class LoadCommentsResponse {
    private boolean success;
    /**
     * Null until setResults runs, and its comments array is null until setComments runs, so both
     * levels need a check.
     */
    private CommentsResult results;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public CommentsResult getResults() {
        return results;
    }

    public void setResults(CommentsResult results) {
        this.results = results;
    }

    public class CommentsResult {
        private CustomComment[] comments;

        public CustomComment[] getComments() {
            return comments;
        }

        public void setComments(CustomComment[] comments) {
            this.comments = comments;
        }
    }
}
