package com.dalvenex.dealbunny.android.network;

import com.dalvenex.dealbunny.android.database.Credit;

/**
 * Answer of json-api/credit with do=getCredits: one page of the credit history.
 */
public class CreditsListResponse {
    private CreditsListResult results;

    public CreditsListResult getResults() {
        return results;
    }

    public void setResults(CreditsListResult results) {
        this.results = results;
    }

    /**
     * credits stays null when the key is absent.
     */
    public class CreditsListResult {
        private Credit[] credits;

        public Credit[] getCredits() {
            return credits;
        }

        public void setCredits(Credit[] credits) {
            this.credits = credits;
        }
    }
}
