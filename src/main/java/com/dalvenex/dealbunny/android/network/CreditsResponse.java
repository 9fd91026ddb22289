/*
 * Holds a credits reply: a boolean success flag and a result with an int credit count, a string
 * total count and update date, and the last credit entry. Accessor names keep the snake_case of
 * their fields, so bean property names such as credit_count line up with the fields directly.
 */
package com.dalvenex.dealbunny.android.network;

public class CreditsResponse {
    private boolean success;
    private CreditResult results;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public CreditResult getResults() {
        return results;
    }

    public void setResults(CreditResult results) {
        this.results = results;
    }

    public class CreditResult {
        /**
         * Only credit_count is numeric; the overall count and the update date stay strings.
         */
        private int credit_count;
        private String credit_count_all,update_date;
        private LastCredit last_credit;

        public String getCredit_count_all() {
            return credit_count_all;
        }

        public void setCredit_count_all(String credit_count_all) {
            this.credit_count_all = credit_count_all;
        }

        public String getUpdate_date() {
            return update_date;
        }

        public void setUpdate_date(String update_date) {
            this.update_date = update_date;
        }

        public int getCredit_count() {
            return credit_count;
        }

        public void setCredit_count(int credit_count) {
            this.credit_count = credit_count;
        }

        public LastCredit getLast_credit() {
            return last_credit;
        }

        public void setLast_credit(LastCredit last_credit) {
            this.last_credit = last_credit;
        }
    }

    public static class LastCredit {
        private String count;
        /**
         * Declared as Object, yet the value, key and extras setters accept only an int, which
         * autoboxing stores as an Integer, so their getters return an Integer once set and null
         * before.
         */
        private Object value,key,extras;

        public Object getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public Object getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }

        public Object getExtras() {
            return extras;
        }

        public void setExtras(int extras) {
            this.extras = extras;
        }
    }
}
