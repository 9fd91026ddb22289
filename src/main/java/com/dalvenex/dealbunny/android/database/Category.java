/*
 * Holds one category both as a Jackson-mapped JSON object and as a row that CategoryDao stores.
 * The annotated accessors read the JSON keys term_id, name, category_parent and category_count.
 * cat_enable and enabled carry no annotation, so they bind under their default bean names.
 */
package com.dalvenex.dealbunny.android.database;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Category {

    private Long id;
    private String cat_name;
    private Integer cat_parent;
    private Integer cat_count;
    private Integer cat_enable;
    private Boolean enabled;

    public Category() {
    }

    public Category(Long id) {
        this.id = id;
    }

    /**
     * Takes its arguments in the same order as the CATEGORY columns, which is how
     * CategoryDao.readEntity builds instances from a cursor.
     */
    public Category(Long id, String cat_name, Integer cat_parent, Integer cat_count, Integer cat_enable, Boolean enabled) {
        this.id = id;
        this.cat_name = cat_name;
        this.cat_parent = cat_parent;
        this.cat_count = cat_count;
        this.cat_enable = cat_enable;
        this.enabled = enabled;
    }

        /**
         * The annotation sits on both the getter and the setter, so reading and writing JSON use
         * the same key, term_id, rather than id.
         */
        @JsonProperty("term_id")
    public Long getId() {
        return id;
    }

        @JsonProperty("term_id")
    public void setId(Long id) {
        this.id = id;
    }

        @JsonProperty("name")
    public String getCat_name() {
        return cat_name;
    }

        @JsonProperty("name")
    public void setCat_name(String cat_name) {
        this.cat_name = cat_name;
    }


    @JsonProperty("category_parent")
    public Integer getCat_parent() {
        return cat_parent;
    }

    @JsonProperty("category_parent")
    public void setCat_parent(Integer cat_parent) {
        this.cat_parent = cat_parent;
    }

    @JsonProperty("category_count")
    public Integer getCat_count() {
        return cat_count;
    }

    @JsonProperty("category_count")
    public void setCat_count(Integer cat_count) {
        this.cat_count = cat_count;
    }


    public Integer getCat_enable() {
        return cat_enable;
    }

    public void setCat_enable(Integer cat_enable) {
        this.cat_enable = cat_enable;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
