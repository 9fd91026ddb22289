package com.dalvenex.dealbunny.android.database;

/**
 * Entity mapped to table "FAVORIT", the legacy favorites: a row marks the deal with the same id
 * as saved. The current watch list is DealFavoriteDao's table.
 */
public class Favorit {

    private Long id;

    public Favorit() {
    }

    public Favorit(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
