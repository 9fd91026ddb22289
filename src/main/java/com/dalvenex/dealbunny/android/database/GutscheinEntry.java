package com.dalvenex.dealbunny.android.database;

/**
 * One row of the offline shop and coupon search. typ is "shop" or "gutschein"; a coupon row
 * carries its shop's id, name and image, or "" and null when it has no shop.
 */
public class GutscheinEntry {

    private Long id;
    private String name;
    private String description;
    private String thumb;
    private String typ;
    private Long shopId;
    private String shopName;

    public GutscheinEntry() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public Long getShopId() {
        return shopId;
    }

    public void setShopId(Long shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

}
