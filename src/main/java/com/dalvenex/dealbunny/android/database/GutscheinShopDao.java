/*
 * Maps GutscheinShop objects to the eleven-column GUTSCHEIN_SHOP table for greenDAO's AbstractDao.
 * The column list in createTable, the ordinals in Properties, the bind indices in bindValues and
 * the cursor offsets in both readEntity methods describe one layout and must be changed together:
 * a new column needs a Property, a CREATE TABLE line, a bind at ordinal + 1 and a read at offset +
 * ordinal. AbstractDao calls bindValues when writing, readKey and readEntity when reading query
 * results, and updateKeyAfterInsert after an insert. Every column except _id may hold NULL, and a
 * null field is written as NULL and read back as null.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "GUTSCHEIN_SHOP".
*/
public class GutscheinShopDao extends AbstractDao<GutscheinShop, Long> {

    /**
     * GutscheinGutscheinDao joins this table by name in its deep query.
     */
    public static final String TABLENAME = "GUTSCHEIN_SHOP";

    /**
     * Properties of entity GutscheinShop.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column position in createTable and the cursor offset in readEntity,
         * and bindValues binds at ordinal + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property Content1 = new Property(2, String.class, "content1", false, "CONTENT1");
        public final static Property Grafik = new Property(3, String.class, "grafik", false, "GRAFIK");
        public final static Property Homepage = new Property(4, String.class, "homepage", false, "HOMEPAGE");
        /**
         * KATEGORIE_ID is the only INTEGER column besides the key; its Integer is bound with
         * bindLong and read back with getInt.
         */
        public final static Property KategorieId = new Property(5, Integer.class, "kategorieId", false, "KATEGORIE_ID");
        public final static Property Katname = new Property(6, String.class, "katname", false, "KATNAME");
        public final static Property Link = new Property(7, String.class, "link", false, "LINK");
        public final static Property Name = new Property(8, String.class, "name", false, "NAME");
        public final static Property Suche = new Property(9, String.class, "suche", false, "SUCHE");
        public final static Property Title = new Property(10, String.class, "title", false, "TITLE");
    };


    public GutscheinShopDao(DaoConfig config) {
        super(config);
    }
    
    public GutscheinShopDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true, a call on a database that already has the table does nothing;
        // with false, SQLite rejects the statement with an error.
        db.execSQL("CREATE TABLE " + constraint + "'GUTSCHEIN_SHOP' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CONTENT' TEXT," + // 1: content
                "'CONTENT1' TEXT," + // 2: content1
                "'GRAFIK' TEXT," + // 3: grafik
                "'HOMEPAGE' TEXT," + // 4: homepage
                "'KATEGORIE_ID' INTEGER," + // 5: kategorieId
                "'KATNAME' TEXT," + // 6: katname
                "'LINK' TEXT," + // 7: link
                "'NAME' TEXT," + // 8: name
                "'SUCHE' TEXT," + // 9: suche
                "'TITLE' TEXT);"); // 10: title
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GutscheinShop entity) {
        // Cleared because a compiled statement may be reused; otherwise any field that is null
        // here would keep the value bound for the previous entity.
        stmt.clearBindings();
 
        // A null id leaves _id unbound and so NULL, which makes SQLite assign the rowid;
        // updateKeyAfterInsert then copies it into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
 
        String content1 = entity.getContent1();
        if (content1 != null) {
            stmt.bindString(3, content1);
        }
 
        String grafik = entity.getGrafik();
        if (grafik != null) {
            stmt.bindString(4, grafik);
        }
 
        String homepage = entity.getHomepage();
        if (homepage != null) {
            stmt.bindString(5, homepage);
        }
 
        // The Integer is unboxed and widened to long for bindLong; readEntity narrows it back with
        // getInt.
        Integer kategorieId = entity.getKategorieId();
        if (kategorieId != null) {
            stmt.bindLong(6, kategorieId);
        }
 
        String katname = entity.getKatname();
        if (katname != null) {
            stmt.bindString(7, katname);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(8, link);
        }
 
        // Worked example of the layout: Name has ordinal 8, so it is column 8 in createTable,
        // bound at index 9 here and read at offset + 8 in readEntity.
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }
 
        String suche = entity.getSuche();
        if (suche != null) {
            stmt.bindString(10, suche);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(11, title);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the _id of the row starting at offset, or null when it is NULL, so AbstractDao
        // can look up an object already loaded for that key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GutscheinShop readEntity(Cursor cursor, int offset) {
        // Reads relative to offset, because the deep query of GutscheinGutscheinDao places the
        // shop columns after the coupon columns.
        GutscheinShop entity = new GutscheinShop( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content1
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // grafik
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // homepage
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // kategorieId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // katname
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // link
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // name
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // suche
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // title
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GutscheinShop entity, int offset) {
        // Fills an existing object in place, as refresh does; every field is overwritten, so a
        // NULL column replaces an old value with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent1(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGrafik(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHomepage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setKategorieId(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setKatname(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLink(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSuche(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTitle(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GutscheinShop entity, long rowId) {
        // rowId is the new row's rowid, which equals _id because _id is an INTEGER PRIMARY KEY; it
        // is stored in the entity and returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GutscheinShop entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True tells AbstractDao the entity can be updated, for example to set its primary key
        // after insert.
        return true;
    }
    
}
