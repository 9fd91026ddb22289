package com.dalvenex.dealbunny.android.database;

/**
 * Entity mapped to table "OLD", keyed by an id only. Upgrading a database older than 1001 drops
 * it together with the deal and favorite tables.
 */
public class Old {

    private Long id;

    public Old() {
    }

    public Old(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
