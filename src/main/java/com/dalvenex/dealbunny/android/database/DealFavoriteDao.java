package com.dalvenex.dealbunny.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/*
    DAO for table DEAL_FAVORITE: the deal watch list. It stores Deal in the same layout as DealDao,
    in a table of its own, because the DEAL table is wiped on every reload. Binding and reading
    come from DealDao; this class keeps only its table name, its Properties (greenDAO's DaoConfig
    reads both from this class) and its table statements.
 */
public class DealFavoriteDao extends DealDao {

    public static final String TABLENAME = "DEAL_FAVORITE";

    /**
     * Properties of entity Deal.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal must equal the column position in createTable, the bind index minus one in
         * DealDao.bindValues, and the cursor offset in DealDao.readEntity. The two newest columns
         * sit last because ALTER TABLE ADD COLUMN appends, so freshly created and migrated tables
         * share one layout.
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

}
