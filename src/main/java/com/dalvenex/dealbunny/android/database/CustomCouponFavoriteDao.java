package com.dalvenex.dealbunny.android.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CUSTOM_COUPON_FAVORITE", the coupon watch list. Same layout as CustomCouponDao.
 * It does not attach the coupons it loads, because CustomCoupon's own delete, update and refresh
 * always act on the coupon list table. Binding and reading come from CustomCouponDao; this class
 * keeps only its table name, its Properties (greenDAO's DaoConfig reads both from this class) and
 * its table statement.
*/
public class CustomCouponFavoriteDao extends CustomCouponDao {

    public static final String TABLENAME = "CUSTOM_COUPON_FAVORITE";

    /**
     * Properties of entity CustomCoupon.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column position in createTable and the cursor offset in
         * CustomCouponDao.readEntity, and CustomCouponDao.bindValues binds at ordinal + 1.
         * Ordinals 7 to 11 belong to the coupon's CouponData.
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


    public CustomCouponFavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public CustomCouponFavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CUSTOM_COUPON_FAVORITE' (" + //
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

    /**
     * Does nothing, like AbstractDao's own version: CustomCouponDao's would bind the coupon to the
     * coupon list DAO (see the class comment).
     */
    @Override
    protected void attachEntity(CustomCoupon entity) {
    }

}
