/*
 * Stores DealMeta entities in the three-column DEAL_META table through greenDAO's AbstractDao
 * hooks. bindValues writes id, post_date and opened at positions 1 to 3, and both readEntity forms
 * read them back at offsets 0 to 2, so createTable's column order must match. The date is kept as
 * epoch milliseconds and the flag as 1 or 0, and a null field on either side stays null.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DEAL_META", keyed by the deal id.
*/
public class DealMetaDao extends AbstractDao<DealMeta, Long> {

    public static final String TABLENAME = "DEAL_META";

    /**
     * Properties of entity DealMeta.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column position in createTable and the cursor offset in readEntity,
         * and bindValues binds at ordinal + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored as an INTEGER of milliseconds taken from Date.getTime().
         */
        public final static Property Post_date = new Property(1, java.util.Date.class, "post_date", false, "POST_DATE");
        public final static Property Opened = new Property(2, Boolean.class, "opened", false, "OPENED");
    };


    public DealMetaDao(DaoConfig config) {
        super(config);
    }
    
    public DealMetaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Property ordinals and the offsets in both readEntity
        // methods.
        db.execSQL("CREATE TABLE " + constraint + "'DEAL_META' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'POST_DATE' INTEGER," + // 1: post_date
                "'OPENED' INTEGER);"); // 2: opened
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DEAL_META'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DealMeta entity) {
        // Resets every parameter to NULL, so a null field skipped below is not left with a value
        // bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so SQLite assigns the next rowid and
            // updateKeyAfterInsert writes it back.
            stmt.bindLong(1, id);
        }
 
        java.util.Date post_date = entity.getPost_date();
        if (post_date != null) {
            // Example: a Date 1000 ms after the epoch is stored as 1000 and read back as new
            // Date(1000).
            stmt.bindLong(2, post_date.getTime());
        }
 
        Boolean opened = entity.getOpened();
        if (opened != null) {
            stmt.bindLong(3, opened ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DealMeta readEntity(Cursor cursor, int offset) {
        // Uses the three-argument constructor, whose parameter order follows offsets 0 to 2.
        DealMeta entity = new DealMeta( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // post_date
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0 // opened
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DealMeta entity, int offset) {
        // Fills an existing instance with the same conversions as the constructor form, so both
        // forms must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPost_date(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setOpened(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DealMeta entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DealMeta entity) {
        // Returns null both for a null entity and for one whose id is not yet set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
