/*
 * Maps Settings objects to the three-column SETTINGS table (_id, DETAILS_CSS, DETAIL_HTML) for
 * greenDAO's AbstractDao. AbstractDao uses bindValues to write rows, readKey and the two
 * readEntity methods to read them, and updateKeyAfterInsert to store the assigned key. The column
 * order in createTable, the Property ordinals, the bind indices and the cursor offsets must stay
 * in step.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SETTINGS".
*/
public class SettingsDao extends AbstractDao<Settings, Long> {

    public static final String TABLENAME = "SETTINGS";

    /**
     * Properties of entity Settings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column position in createTable and the cursor offset in readEntity,
         * and bindValues binds at ordinal + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Details_css = new Property(1, String.class, "details_css", false, "DETAILS_CSS");
        public final static Property Detail_html = new Property(2, String.class, "detail_html", false, "DETAIL_HTML");
    };


    public SettingsDao(DaoConfig config) {
        super(config);
    }
    
    public SettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Both text columns are nullable, so a row can be stored with only its id; when
        // ifNotExists is true, a repeated call on an existing table does nothing.
        db.execSQL("CREATE TABLE " + constraint + "'SETTINGS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DETAILS_CSS' TEXT," + // 1: details_css
                "'DETAIL_HTML' TEXT);"); // 2: detail_html
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Settings entity) {
        // Reset because compiled statements are reused; otherwise a null detail_html would keep
        // the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Bound at 2 and 3, one more than the ordinals 1 and 2, because SQLite statement
        // parameters count from 1.
        String details_css = entity.getDetails_css();
        if (details_css != null) {
            stmt.bindString(2, details_css);
        }
 
        String detail_html = entity.getDetail_html();
        if (detail_html != null) {
            stmt.bindString(3, detail_html);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Settings readEntity(Cursor cursor, int offset) {
        // The constructor takes its arguments in column order, so offsets 0, 1 and 2 line up with
        // id, details_css and detail_html; a NULL column gives a null field.
        Settings entity = new Settings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // details_css
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // detail_html
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Settings entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDetails_css(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDetail_html(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Settings entity, long rowId) {
        // Copies the rowid, which is _id for an INTEGER PRIMARY KEY, into the entity so it can be
        // updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Settings entity) {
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
