package com.dalvenex.dealbunny.android.database;

/**
 * Entity mapped to table "SETTINGS". The first row supplies the shop page's HTML template
 * (detail_html, with the placeholders #post_css# and #post_content#) and its stylesheet
 * (details_css).
 */
public class Settings {

    private Long id;
    private String details_css;
    private String detail_html;

    public Settings() {
    }

    public Settings(Long id) {
        this.id = id;
    }

    /**
     * The argument order is the column order SettingsDao.readEntity reads from a cursor.
     */
    public Settings(Long id, String details_css, String detail_html) {
        this.id = id;
        this.details_css = details_css;
        this.detail_html = detail_html;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDetails_css() {
        return details_css;
    }

    public void setDetails_css(String details_css) {
        this.details_css = details_css;
    }

    public String getDetail_html() {
        return detail_html;
    }

    public void setDetail_html(String detail_html) {
        this.detail_html = detail_html;
    }

}
