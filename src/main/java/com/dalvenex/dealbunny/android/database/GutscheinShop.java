/*
 * Plain record for one shop, filled by Gson from the keys in its SerializedName annotations or, in
 * the deep voucher queries, from GUTSCHEIN_SHOP columns read through the shop DAO. Unlike
 * GutscheinGutschein it keeps no session, so it has no relation loading and no delete, update or
 * refresh of its own. Its id is the value a voucher's shopId refers to and the "_id" that the deep
 * join compares against SHOP_ID.
 */
package com.dalvenex.dealbunny.android.database;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "GUTSCHEIN_SHOP".
 */
public class GutscheinShop {

    @SerializedName("id")
    private Long id;
    @SerializedName("content")
    private String content;
    @SerializedName("content1")
    private String content1;
    @SerializedName("grafik")
    private String grafik;
    /**
     * The JSON key is "homePage" in camel case while the field is homepage; Gson matches only the
     * annotation value.
     */
    @SerializedName("homePage")
    private String homepage;
    /**
     * The JSON key "kat" fills kategorieId, an Integer like the voucher field of the same name.
     */
    @SerializedName("kat")
    private Integer kategorieId;
    @SerializedName("katname")
    private String katname;
    @SerializedName("link")
    private String link;
    @SerializedName("name")
    private String name;
    @SerializedName("suche")
    private String suche;
    @SerializedName("title")
    private String title;

    public GutscheinShop() {
    }

    public GutscheinShop(Long id) {
        this.id = id;
    }

    /**
     * Sets every field at once, so callers passing several Strings must keep this exact argument
     * order, since a swap of two String arguments still compiles.
     */
    public GutscheinShop(Long id, String content, String content1, String grafik, String homepage, Integer kategorieId, String katname, String link, String name, String suche, String title) {
        this.id = id;
        this.content = content;
        this.content1 = content1;
        this.grafik = grafik;
        this.homepage = homepage;
        this.kategorieId = kategorieId;
        this.katname = katname;
        this.link = link;
        this.name = name;
        this.suche = suche;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent1() {
        return content1;
    }

    public void setContent1(String content1) {
        this.content1 = content1;
    }

    public String getGrafik() {
        return grafik;
    }

    public void setGrafik(String grafik) {
        this.grafik = grafik;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public Integer getKategorieId() {
        return kategorieId;
    }

    public void setKategorieId(Integer kategorieId) {
        this.kategorieId = kategorieId;
    }

    public String getKatname() {
        return katname;
    }

    public void setKatname(String katname) {
        this.katname = katname;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSuche() {
        return suche;
    }

    public void setSuche(String suche) {
        this.suche = suche;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
