/*
 * Maps Category objects to the CATEGORY SQLite table for greenDAO, with the Long id as the key.
 * Three places share the column indices and must stay in step: the Properties ordinals, the
 * 1-based bind positions in bindValues, and the cursor offsets in both readEntity methods.
 * createTable must run before any insert or query. The AbstractDao base class drives bindValues,
 * readEntity, readKey and updateKeyAfterInsert while it executes statements.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class CategoryDao extends AbstractDao<Category, Long> {

    public static final String TABLENAME = "CATEGORY";

    /**
     * Properties of entity Category.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property pairs an ordinal, a Java type, a field name, a primary-key flag and a
         * column name. The ordinal equals the column's position in createTable and its cursor
         * offset, so Id at 0 is read from offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Cat_name = new Property(1, String.class, "cat_name", false, "CAT_NAME");
        public final static Property Cat_parent = new Property(2, Integer.class, "cat_parent", false, "CAT_PARENT");
        public final static Property Cat_count = new Property(3, Integer.class, "cat_count", false, "CAT_COUNT");
        public final static Property Cat_enable = new Property(4, Integer.class, "cat_enable", false, "CAT_ENABLE");
        public final static Property Enabled = new Property(5, Boolean.class, "enabled", false, "ENABLED");
    };


    public CategoryDao(DaoConfig config) {
        super(config);
    }
    
    public CategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'CATEGORY', so
        // running it on an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is declared INTEGER PRIMARY KEY, SQLite uses it as the rowid, which lets
        // updateKeyAfterInsert copy the generated row id into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'CATEGORY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CAT_NAME' TEXT," + // 1: cat_name
                "'CAT_PARENT' INTEGER," + // 2: cat_parent
                "'CAT_COUNT' INTEGER," + // 3: cat_count
                "'CAT_ENABLE' INTEGER," + // 4: cat_enable
                "'ENABLED' INTEGER);"); // 5: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CATEGORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Category entity) {
        // If a statement is reused, a slot skipped below for a null field would still hold the
        // previous entity's value. A cleared slot binds as SQL NULL instead.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so the insert writes NULL for _id and SQLite
            // assigns the next rowid.
            stmt.bindLong(1, id);
        }
 
        String cat_name = entity.getCat_name();
        if (cat_name != null) {
            stmt.bindString(2, cat_name);
        }
 
        Integer cat_parent = entity.getCat_parent();
        if (cat_parent != null) {
            stmt.bindLong(3, cat_parent);
        }
 
        Integer cat_count = entity.getCat_count();
        if (cat_count != null) {
            stmt.bindLong(4, cat_count);
        }
 
        Integer cat_enable = entity.getCat_enable();
        if (cat_enable != null) {
            stmt.bindLong(5, cat_enable);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            // Booleans are stored as 1 or 0. readEntity turns them back with getShort(...) != 0,
            // so any nonzero stored value reads as true.
            stmt.bindLong(6, enabled ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of the first Category column, so the same code also reads
        // rows whose Category columns do not start at index 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Category readEntity(Cursor cursor, int offset) {
        Category entity = new Category( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cat_name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // cat_parent
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // cat_count
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // cat_enable
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        // Refills an existing entity in place with the same offsets and null checks as the
        // constructor-based readEntity. A NULL column therefore resets its field to null instead
        // of keeping the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCat_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCat_parent(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCat_count(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCat_enable(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setEnabled(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Category entity, long rowId) {
        // Example: inserting a Category whose id is null yields rowId 12. The entity's id becomes
        // 12, and 12 is returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Category entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that it may write back into entities of this type,
        // such as the key set by updateKeyAfterInsert.
        return true;
    }
    
}
