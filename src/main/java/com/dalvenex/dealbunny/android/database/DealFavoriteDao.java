package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/*
    DAO for table DEAL_FAVORITE: the deal watch list. It stores Deal in the same layout as DealDao,
    in a table of its own, because the DEAL table is wiped on every reload.
 */
public class DealFavoriteDao extends AbstractDao<Deal, Long> {

    public static final String TABLENAME = "DEAL_FAVORITE";

    /**
     * Properties of entity Deal.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal must equal the column position in createTable, the bind index minus one in
         * bindValues, and the cursor offset in readEntity. The two newest columns sit last because
         * ALTER TABLE ADD COLUMN appends, so freshly created and migrated tables share one layout.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Post_date = new Property(1, java.util.Date.class, "post_date", false, "POST_DATE");
        public final static Property Post_modified = new Property(2, java.util.Date.class, "post_modified", false, "POST_MODIFIED");
        public final static Property Post_section = new Property(3, String.class, "post_section", false, "POST_SECTION");
        public final static Property Post_title = new Property(4, String.class, "post_title", false, "POST_TITLE");
        public final static Property Post_name = new Property(5, String.class, "post_name", false, "POST_NAME");
        public final static Property Guid = new Property(6, String.class, "guid", false, "GUID");
        public final static Property Post_image = new Property(7, String.class, "post_image", false, "POST_IMAGE");
        public final static Property Post_thumb = new Property(8, String.class, "post_thumb", false, "POST_THUMB");
        public final static Property Comment_count = new Property(9, Integer.class, "comment_count", false, "COMMENT_COUNT");
        public final static Property Cat_id = new Property(10, String.class, "cat_id", false, "CAT_ID");
        public final static Property Cat_name = new Property(11, String.class, "cat_name", false, "CAT_NAME");
        public final static Property Post_status = new Property(12, String.class, "post_status", false, "POST_STATUS");
        public final static Property Post_type = new Property(13, String.class, "post_type", false, "POST_TYPE");
        public final static Property Post_thumb_text = new Property(14, String.class, "post_thumb_text", false, "POST_THUMB_TEXT");
        public final static Property Clickout_link = new Property(15, String.class, "clickout_link", false, "CLICKOUT_LINK");
        public final static Property Post_content = new Property(16, String.class, "post_content", false, "POST_CONTENT");
        public final static Property Special = new Property(17, Boolean.class, "special", false, "SPECIAL");
        public final static Property Special_text = new Property(18, String.class, "special_text", false, "SPECIAL_TEXT");
        public final static Property ShowInList = new Property(19, Boolean.class, "showInList", false, "SHOW_IN_LIST");
        public final static Property Post_permalink = new Property(20, String.class, "post_permalink", false, "POST_PERMALINK");
        public final static Property Post_likecount = new Property(21, String.class, "post_likecount", false, "POST_LIKECOUNT");
    }


    public DealFavoriteDao(DaoConfig config) {
        super(config);
    }

    public DealFavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is declared INTEGER PRIMARY KEY, it aliases the SQLite rowid, so an insert
        // without an id gets a new one assigned.
        db.execSQL("CREATE TABLE " + constraint + "'DEAL_FAVORITE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'POST_DATE' INTEGER," + // 1: post_date
                "'POST_MODIFIED' INTEGER," + // 2: post_modified
                "'POST_SECTION' TEXT," + // 3: post_section
                "'POST_TITLE' TEXT," + // 4: post_title
                "'POST_NAME' TEXT," + // 5: post_name
                "'GUID' TEXT," + // 6: guid
                "'POST_IMAGE' TEXT," + // 7: post_image
                "'POST_THUMB' TEXT," + // 8: post_thumb
                "'COMMENT_COUNT' INTEGER," + // 9: comment_count
                "'CAT_ID' TEXT," + // 10: cat_id
                "'CAT_NAME' TEXT," + // 11: cat_name
                "'POST_STATUS' TEXT," + // 12: post_status
                "'POST_TYPE' TEXT," + // 13: post_type
                "'POST_THUMB_TEXT' TEXT," + // 14: post_thumb_text
                "'CLICKOUT_LINK' TEXT," + // 15: clickout_link
                "'POST_CONTENT' TEXT," + // 16: post_content
                "'SPECIAL' INTEGER," + // 17: special
                "'SPECIAL_TEXT' TEXT," + // 18: special_text
                "'SHOW_IN_LIST' INTEGER," + // 19: showInList
                "'POST_PERMALINK' TEXT DEFAULT NULL," + // 20: post_permalink
                "'POST_LIKECOUNT' TEXT);"); // 21: post_likecount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * Any database older than 1007 got this table freshly in the current layout from the 1007
     * drop/create step, so only a table created at 1007 still lacks the like count of 1008.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion >= 1007 && oldVersion < 1008 && newVersion >= 1008) {
                db.execSQL("ALTER TABLE " + TABLENAME + " ADD COLUMN 'POST_LIKECOUNT' TEXT DEFAULT NULL");
            }
        } catch (Exception e) {
            Log.e("UpdateTable", e.getLocalizedMessage());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Deal entity) {
        // The statement may be reused across entities. Clearing first makes each slot skipped for
        // a null field bind as NULL rather than keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // When no id is bound, _id receives NULL and SQLite assigns a fresh row id.
            stmt.bindLong(1, id);
        }

        java.util.Date post_date = entity.getPost_date();
        if (post_date != null) {
            // Written as milliseconds since the epoch, e.g. 1500 for 1.5 seconds after it.
            stmt.bindLong(2, post_date.getTime());
        }

        java.util.Date post_modified = entity.getPost_modified();
        if (post_modified != null) {
            stmt.bindLong(3, post_modified.getTime());
        }

        String post_section = entity.getPost_section();
        if (post_section != null) {
            stmt.bindString(4, post_section);
        }

        String post_title = entity.getPost_title();
        if (post_title != null) {
            stmt.bindString(5, post_title);
        }

        String post_name = entity.getPost_name();
        if (post_name != null) {
            stmt.bindString(6, post_name);
        }

        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(7, guid);
        }

        String post_image = entity.getPost_image();
        if (post_image != null) {
            stmt.bindString(8, post_image);
        }

        String post_thumb = entity.getPost_thumb();
        if (post_thumb != null) {
            stmt.bindString(9, post_thumb);
        }

        Integer comment_count = entity.getComment_count();
        if (comment_count != null) {
            // The Integer widens to long for binding and is read back with getInt.
            stmt.bindLong(10, comment_count);
        }

        String cat_id = entity.getCat_id();
        if (cat_id != null) {
            stmt.bindString(11, cat_id);
        }

        String cat_name = entity.getCat_name();
        if (cat_name != null) {
            stmt.bindString(12, cat_name);
        }

        String post_status = entity.getPost_status();
        if (post_status != null) {
            stmt.bindString(13, post_status);
        }

        String post_type = entity.getPost_type();
        if (post_type != null) {
            stmt.bindString(14, post_type);
        }

        String post_thumb_text = entity.getPost_thumb_text();
        if (post_thumb_text != null) {
            stmt.bindString(15, post_thumb_text);
        }

        String clickout_link = entity.getClickout_link();
        if (clickout_link != null) {
            stmt.bindString(16, clickout_link);
        }

        String post_content = entity.getPost_content();
        if (post_content != null) {
            stmt.bindString(17, post_content);
        }

        Boolean special = entity.getSpecial();
        if (special != null) {
            // Written as 1 for true and 0 for false. readEntity treats any nonzero value as true.
            stmt.bindLong(18, special ? 1l: 0l);
        }

        String special_text = entity.getSpecial_text();
        if (special_text != null) {
            stmt.bindString(19, special_text);
        }

        Boolean showInList = entity.getShowInList();
        if (showInList != null) {
            stmt.bindLong(20, showInList ? 1l: 0l);
        }
 
        String post_permalink = entity.getPost_permalink();
        if (post_permalink != null) {
            stmt.bindString(21, post_permalink);
        }
 
        String post_likecount = entity.getPost_likecount();
        if (post_likecount != null) {
            stmt.bindString(22, post_likecount);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, and the key is that first
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Deal readEntity(Cursor cursor, int offset) {
        // Values go positionally to the full constructor, so their order must match its parameter
        // order and the column ordinals.
        Deal entity = new Deal( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // post_date
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // post_modified
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // post_section
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // post_title
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // post_name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guid
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // post_image
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // post_thumb
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // comment_count
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // cat_id
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // cat_name
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // post_status
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // post_type
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // post_thumb_text
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // clickout_link
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // post_content
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // special
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // special_text
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // showInList
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // post_permalink
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // post_likecount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Deal entity, int offset) {
        // Overwrites every field of the given instance, including with null for NULL columns, so
        // no stale value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPost_date(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setPost_modified(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setPost_section(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPost_title(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPost_name(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGuid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPost_image(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPost_thumb(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setComment_count(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setCat_id(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCat_name(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPost_status(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPost_type(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setPost_thumb_text(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setClickout_link(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPost_content(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSpecial(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setSpecial_text(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setShowInList(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setPost_permalink(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setPost_likecount(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Deal entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes address
        // the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Deal entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows existing rows to be updated in place by key.
        return true;
    }
    
}
