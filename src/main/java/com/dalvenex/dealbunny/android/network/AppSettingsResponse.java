package com.dalvenex.dealbunny.android.network;

import com.dalvenex.dealbunny.android.database.Category;

import java.util.List;

/**
 * Answer of json-api/write/settings. Only the categories are bound; the settings date under
 * results is read from the stored answer by WpApiClient itself.
 */
public class AppSettingsResponse {
    private SettingsResult results;

    public SettingsResult getResults() {
        return results;
    }

    public void setResults(SettingsResult results) {
        this.results = results;
    }

    /**
     * Each category binds through Category's own JSON names (term_id, name, category_parent,
     * category_count).
     */
    public class SettingsResult {
        private List<Category> categories;

        public List<Category> getCategories() {
            return categories;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }
    }
}
