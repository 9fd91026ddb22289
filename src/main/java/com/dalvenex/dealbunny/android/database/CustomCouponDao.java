/*
 * Maps CustomCoupon entities to and from rows of the CUSTOM_COUPON table through greenDAO's
 * AbstractDao hooks. bindValues writes an entity into a statement at positions 1 to 13, and
 * readEntity rebuilds it from a cursor, folding columns 7 to 11 into a nested CouponData in both
 * directions. The column order in createTableV3, Properties, bindValues and readEntity must
 * therefore stay in step. The DaoSession from the second constructor is kept and handed to every
 * entity this DAO attaches, and CustomCouponFavoriteDao inherits the binding and reading for its
 * own table of the same layout.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CUSTOM_COUPON", the cache of the coupon list. The nested coupon data is stored
 * flat in the coupon's row.
*/
public class CustomCouponDao extends AbstractDao<CustomCoupon, Long> {

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands null to
     * each entity.
     */
    private DaoSession daoSession;

    public static final String TABLENAME = "CUSTOM_COUPON";

    /**
     * Properties of entity CustomCoupon.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column position in createTableV3 and the cursor offset in
         * readEntity, and bindValues binds at ordinal + 1. Ordinals 7 to 11 belong to the
         * coupon's CouponData.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ParentId = new Property(1, Long.class, "parentId", false, "PARENT_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Date = new Property(3, String.class, "date", false, "DATE");
        public final static Property Key = new Property(4, String.class, "key", false, "KEY");
        public final static Property Thumbnail = new Property(5, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Link = new Property(6, String.class, "link", false, "LINK");
        public final static Property CouponCode = new Property(7, String.class, "couponCode", false, "COUPON_CODE");
        public final static Property ItemContentLink = new Property(8, String.class, "itemContentLink", false, "ITEM_CONTENT_LINK");
        public final static Property ClickoutLink = new Property(9, String.class, "clickoutLink", false, "CLICKOUT_LINK");
        public final static Property ValueHighlight = new Property(10, String.class, "valueHighlight", false, "VALUE_HIGHLIGHT");
        public final static Property Value = new Property(11, String.class, "value", false, "VALUE");
        public final static Property ShowInList = new Property(12, Boolean.class, "showInList", false, "SHOW_IN_LIST");
    };


    public CustomCouponDao(DaoConfig config) {
        super(config);
    }
    
    public CustomCouponDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept so that attachEntity can give this session to each coupon it attaches.
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table in its third layout, the one both a fresh install and
     * the 1005 upgrade step create.
     */
    public static void createTableV3(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running the statement on an existing table does nothing, so it
        // can run without a prior check.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here is the order readEntity reads by offset; reordering only here
        // would shift every value into the wrong field.
        db.execSQL("CREATE TABLE " + constraint + "'CUSTOM_COUPON' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PARENT_ID' INTEGER," + // 1: parentId
                "'TITLE' TEXT," + // 2: title
                "'DATE' TEXT," + // 3: date
                "'KEY' TEXT," + // 4: key
                "'THUMBNAIL' TEXT," + // 5: thumbnail
                "'LINK' TEXT," + // 6: link
                "'COUPON_CODE' TEXT," + // 7: couponCode
                "'ITEM_CONTENT_LINK' TEXT," + // 8: itemContentLink
                "'CLICKOUT_LINK' TEXT," + // 9: clickoutLink
                "'VALUE_HIGHLIGHT' TEXT," + // 10: valueHighlight
                "'VALUE' TEXT," + // 11: value
                "'SHOW_IN_LIST' INTEGER);"); // 12: showInList
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, SQLite reports an error for a missing table and execSQL throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CUSTOM_COUPON'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CustomCoupon entity) {
        // Resets every parameter to NULL, so each null field skipped below is written as NULL
        // rather than keeping a value bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so SQLite assigns a new rowid, which
            // updateKeyAfterInsert copies back into the entity.
            stmt.bindLong(1, id);
        }
 
        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(2, parentId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(4, date);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(5, key);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(6, thumbnail);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(7, link);
        }

        // A coupon without coupon_data leaves its five columns NULL.
        CustomCoupon.CouponData data = entity.getData();
        if (data != null) {
            String couponCode = data.getCouponCode();
            if (couponCode != null) {
                stmt.bindString(8, couponCode);
            }

            String itemContentLink = data.getItemContentLink();
            if (itemContentLink != null) {
                stmt.bindString(9, itemContentLink);
            }

            String clickoutLink = data.getClickoutLink();
            if (clickoutLink != null) {
                stmt.bindString(10, clickoutLink);
            }

            String valueHighlight = data.getValueHighlight();
            if (valueHighlight != null) {
                stmt.bindString(11, valueHighlight);
            }

            String value = data.getValue();
            if (value != null) {
                stmt.bindString(12, value);
            }
        }
 
        Boolean showInList = entity.getShowInList();
        if (showInList != null) {
            // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(13, showInList ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(CustomCoupon entity) {
        super.attachEntity(entity);
        // Lets the coupon run its own delete, update and refresh through this session;
        // CustomCouponFavoriteDao overrides this method so its coupons are not bound here.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, and the key is the first of
        // them, _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CustomCoupon readEntity(Cursor cursor, int offset) {
        // CustomCoupon has no full constructor, so the setter form fills a new instance.
        CustomCoupon entity = new CustomCoupon();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CustomCoupon entity, int offset) {
        // Every read checks isNull first, so an SQL NULL becomes a Java null in the entity instead
        // of a value the getter produced from NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setParentId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setThumbnail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLink(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Always a CouponData, because the coupon list and detail read getData() unchecked.
        CustomCoupon.CouponData data = new CustomCoupon.CouponData();
        // Example: a coupon saved with data null leaves columns 7 to 11 NULL, so it reads back
        // with a CouponData whose five fields are all null, not with a null data.
        data.setCouponCode(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        data.setItemContentLink(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        data.setClickoutLink(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        data.setValueHighlight(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        data.setValue(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setData(data);
        // NULL stays null, 1 becomes true and 0 becomes false, mirroring bindValues.
        entity.setShowInList(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CustomCoupon entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so it equals the rowid SQLite assigned; writing it back lets
        // later update and delete calls find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CustomCoupon entity) {
        // Returns null both for a null entity and for a coupon not yet inserted, whose id is still
        // null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true tells greenDAO that the entity's fields may be set after construction, which
        // updateKeyAfterInsert and the in-place readEntity rely on.
        return true;
    }
    
}
