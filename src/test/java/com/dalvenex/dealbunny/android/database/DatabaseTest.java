/*
 * Tests the app's greenDAO schema and upgrade steps on the database file the app uses. open()
 * builds a new DevOpenHelper and DaoSession after closing the previous one, as an app restart
 * would, and @After closes the last one. One test checks a fresh install. Another creates older
 * layouts with a plain SQLiteOpenHelper at the old version, puts a row in each table, and reopens
 * with the app's helper so its upgrade runs. The last two tests round-trip data through restarts
 * and check where session inserts land.
 */
package com.dalvenex.dealbunny.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvenex.dealbunny.android.network.CouponsResponse;
import com.dalvenex.dealbunny.android.network.LoginResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import de.greenrobot.dao.AbstractDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Using the app's file name means the layout built by upgradeFrom is exactly what the app's
     * helper then opens and upgrades.
     */
    private static final String DB = "dealbunny-db";
    /** The DEAL layout before 1006 added POST_PERMALINK and 1008 POST_LIKECOUNT. */
    private static final String DEAL_1005 = "'_id' INTEGER PRIMARY KEY,'POST_DATE' INTEGER,'POST_MODIFIED' INTEGER,"
            + "'POST_SECTION' TEXT,'POST_TITLE' TEXT,'POST_NAME' TEXT,'GUID' TEXT,'POST_IMAGE' TEXT,'POST_THUMB' TEXT,"
            + "'COMMENT_COUNT' INTEGER,'CAT_ID' TEXT,'CAT_NAME' TEXT,'POST_STATUS' TEXT,'POST_TYPE' TEXT,"
            + "'POST_THUMB_TEXT' TEXT,'CLICKOUT_LINK' TEXT,'POST_CONTENT' TEXT,'SPECIAL' INTEGER,'SPECIAL_TEXT' TEXT,"
            + "'SHOW_IN_LIST' INTEGER";

    private final Context context = RuntimeEnvironment.getApplication();
    private DaoMaster.DevOpenHelper helper;
    private SQLiteDatabase db;

    /** Opens the database the way MainActivity.initDatabase does, closing a previous opening (app restart). */
    private DaoSession open() {
        // Closing first makes every call a restart, so the returned session reads from the file
        // and not from an earlier helper's state.
        close();
        helper = new DaoMaster.DevOpenHelper(context, DB, null);
        db = helper.getWritableDatabase();
        return new DaoMaster(db).newSession();
    }

    @After
    public void close() {
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Covers all twelve entity tables, so loadAll over this list touches every table and column
     * the DAOs expect.
     */
    private static List<AbstractDao<?, ?>> daos(DaoSession s) {
        return Arrays.<AbstractDao<?, ?>>asList(s.getGutscheinShopDao(), s.getGutscheinGutscheinDao(), s.getUserDao(),
                s.getCategoryDao(), s.getDealDao(), s.getDealFavoriteDao(), s.getFavoritDao(), s.getOldDao(),
                s.getSettingsDao(), s.getCustomCouponDao(), s.getCustomCouponFavoritDao(), s.getDealMetaDao());
    }

    @Test
    public void newInstallHasSchema1009AndEveryTable() {
        DaoSession s = open();
        // A fresh file goes through onCreate directly at the current version 1009.
        assertEquals(1009, db.getVersion());
        for (AbstractDao<?, ?> dao : daos(s)) {
            // selects every column of the DAO, so a missing table or column throws
            assertTrue(dao.loadAll().isEmpty());
        }
    }

    @Test
    public void olderDatabasesAreUpgradedKeepingWhatOnUpgradeKeeps() {
        // Each pass deletes the file and builds that version's layout, so the versions do not
        // affect one another.
        for (int version : new int[] {1001, 1005, 1007}) {
            DaoSession s = upgradeFrom(version);
            assertEquals(1009, db.getVersion());
            for (AbstractDao<?, ?> dao : daos(s)) {
                dao.loadAll();
            }
            // Rows in the user, category, settings, shop and favorite tables must survive upgrades
            // from 1001, 1005 and 1007.
            assertEquals("max", s.getUserDao().load(42L).getUser_login());
            // ENABLED was inserted as 0 and must read back as false.
            assertFalse(s.getCategoryDao().load(3L).getEnabled());
            assertEquals("<p>#post_content#</p>", s.getSettingsDao().load(1L).getDetail_html());
            assertEquals("Shop", s.getGutscheinShopDao().load(5L).getName());
            assertNotNull(s.getFavoritDao().load(4711L));
            // crossing 1009 discards deals and their opened markers, 1005 the coupon cache
            assertEquals(0, s.getDealDao().count());
            assertEquals(0, s.getDealMetaDao().count());
            // From 1001 the two-column CUSTOM_COUPON loses its row, so the count is 0. From 1005
            // and 1007 the row stays, so the count is 1.
            assertEquals(version < 1005 ? 0 : 1, s.getCustomCouponDao().count());
            // the watch lists exist since 1007 and are kept from then on
            if (version >= 1007) {
                assertEquals("http://www.deals-portal.example/deal", s.getDealFavoriteDao().load(4711L).getPost_permalink());
                assertEquals("Coupon", s.getCustomCouponFavoritDao().load(991L).getTitle());
            }
        }

        // Below 1001 the favorite table is dropped; DealDetailFragment still looks deals up in it.
        DaoSession s = upgradeFrom(1000);
        // Coming from 1000, the FAVORIT and OLD rows are gone while the user row survives.
        assertNull(s.getFavoritDao().load(4711L));
        assertNull(s.getOldDao().load(4711L));
        assertEquals("max", s.getUserDao().load(42L).getUser_login());
    }

    /** Builds the layout that version's onCreate made, with a row in each table, then opens it as the app does. */
    private DaoSession upgradeFrom(final int version) {
        close();
        // Deleting the file makes the old helper run onCreate at the given version instead of
        // opening leftover data.
        context.deleteDatabase(DB);
        // The version handed to SQLiteOpenHelper becomes the file's stored version, so the app's
        // helper later sees it as the old version and upgrades from there.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, DB, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // layouts no upgrade step changes
                GutscheinShopDao.createTable(db, false);
                GutscheinGutscheinDao.createTable(db, false);
                UserDao.createTable(db, false);
                CategoryDao.createTable(db, false);
                FavoritDao.createTable(db, false);
                OldDao.createTable(db, false);
                SettingsDao.createTable(db, false);
                DealMetaDao.createTable(db, false);
                // The 1005 layout, plus POST_PERMALINK from 1006 on; no layout built here has
                // POST_LIKECOUNT.
                String deal = DEAL_1005 + (version >= 1006 ? ",'POST_PERMALINK' TEXT" : "");
                db.execSQL("CREATE TABLE 'DEAL' (" + deal + ")");
                if (version < 1005) {
                    db.execSQL("CREATE TABLE 'CUSTOM_COUPON' ('_id' INTEGER PRIMARY KEY,'TITLE' TEXT)");
                } else {
                    CustomCouponDao.createTableV3(db, false);
                }
                if (version >= 1007) {
                    // DEAL_FAVORITE gets the same columns as that version's DEAL table.
                    db.execSQL("CREATE TABLE 'DEAL_FAVORITE' (" + deal + ")");
                    CustomCouponFavoriteDao.createTable(db, false);
                    row(db, "DEAL_FAVORITE", "_id", 4711, "POST_TITLE", "Watched", "POST_PERMALINK", "http://www.deals-portal.example/deal");
                    row(db, "CUSTOM_COUPON_FAVORITE", "_id", 991, "TITLE", "Coupon");
                }
                row(db, "USER", "_id", 42, "USER_LOGIN", "max");
                row(db, "CATEGORY", "_id", 3, "CAT_NAME", "Elektronik", "ENABLED", 0);
                row(db, "SETTINGS", "_id", 1, "DETAIL_HTML", "<p>#post_content#</p>");
                row(db, "GUTSCHEIN_SHOP", "_id", 5, "NAME", "Shop");
                row(db, "FAVORIT", "_id", 4711);
                row(db, "DEAL", "_id", 4711, "POST_TITLE", "Deal");
                row(db, "DEAL_META", "_id", 4711, "OPENED", 1);
                row(db, "CUSTOM_COUPON", "_id", 991, "TITLE", "Coupon");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening runs onCreate and writes the rows; closing before open() lets the app's helper
        // open the file itself.
        old.getWritableDatabase();
        old.close();
        return open();
    }

    private static void row(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments come in name and value pairs; every value is stored as text, for example 4711
        // as "4711", and SQLite's column affinity converts it for INTEGER columns.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // insertOrThrow throws on a failed insert, so a wrong table or column name fails the setup
        // instead of leaving a table empty.
        db.insertOrThrow(table, null, values);
    }

    @Test
    public void userWatchListsAndOpenedMarkersSurviveARestartAndCanBeRemoved() {
        DaoSession s = open();
        // the login answer's user_info, stored the way MainActivity.doLogin does
        LoginResponse login = JacksonUtil.fromString("{\"ID\":42,\"data\":{\"ID\":\"42\",\"user_login\":\"max\","
                + "\"user_pass\":\"$P$Bhash\",\"user_email\":\"max@example.org\",\"user_nicename\":\"max\","
                + "\"display_name\":\"Max\",\"user_url\":\"\",\"user_registered\":\"2017-11-02 08:42:07\","
                + "\"user_activation_key\":\"\",\"user_status\":\"0\",\"image_url\":\"http://www.coupons-portal.example/a.jpg\"},"
                + "\"caps\":{\"subscriber\":true},\"cap_key\":\"wp_capabilities\",\"roles\":[\"subscriber\"],"
                + "\"allcaps\":{\"read\":true,\"level_0\":true,\"subscriber\":true,\"edit_posts\":false},\"filter\":null}",
                LoginResponse.class);
        s.getUserDao().deleteAll();
        // insertOrReplace after deleteAll leaves exactly this one user, the one the restart check
        // reads.
        s.getUserDao().insertOrReplace(login.getData());

        // One date is shared by the watched deal and the opened marker, and both are compared
        // against it after the restart.
        Date date = new Date(1509612127000L);
        s.getDealFavoriteDao().insertOrReplace(new Deal(4711L, date, date, null, "Deal", null, "http://www.deals-portal.example/c",
                null, "http://www.deals-portal.example/t.jpg", 5, "!3,", null, null, "post", null, null, null, false, null, true,
                "http://www.deals-portal.example/deal", "12"));
        // a coupon from the coupon list answer, and one without coupon_data
        CouponsResponse coupons = JacksonUtil.fromString("{\"results\":{\"coupons\":[{\"coupon_id\":991,\"coupon_title\":\"10 € Rabatt\","
                + "\"coupon_thumbnail\":\"\",\"coupon_link\":\"http://shop.example\",\"coupon_data\":{\"value\":\"10 €\","
                + "\"coupon_code\":\"SAVE10\",\"item_content_link\":\"http://www.coupons-portal.example/991\"}},"
                + "{\"coupon_id\":992,\"coupon_title\":\"Ohne Daten\"}]}}", CouponsResponse.class);
        for (CustomCoupon coupon : coupons.getResults().getCoupons()) {
            s.getCustomCouponFavoritDao().insertOrReplace(coupon);
        }
        s.getDealMetaDao().insertOrReplace(new DealMeta(4711L, date, true));

        s = open();
        List<User> users = s.getUserDao().loadAll();
        // The last loaded user is taken, matching how reLogin picks one.
        User user = users.get(users.size() - 1); // as reLogin picks it
        assertEquals(Long.valueOf(42), user.getId());
        assertEquals("max", user.getUser_login());
        assertEquals("http://www.coupons-portal.example/a.jpg", user.getImage_url());
        assertEquals(1509612127000L, user.getUser_registered().getTime()); // 2017-11-02 08:42:07 UTC
        // the replacement server sends the date as ISO-8601
        assertEquals(user.getUser_registered(), JacksonUtil.fromString(
                "{\"user_registered\":\"2017-11-02T08:42:07.000Z\"}", User.class).getUser_registered());
        Deal deal = s.getDealFavoriteDao().loadAll().get(0);
        assertEquals(date, deal.getPost_date());
        assertFalse(deal.getSpecial());
        assertEquals("12", deal.getPost_likecount());
        CustomCoupon coupon = s.getCustomCouponFavoritDao().load(991L);
        assertEquals("10 €", coupon.getData().getValue());
        assertEquals("SAVE10", coupon.getData().getCouponCode());
        assertEquals("http://www.coupons-portal.example/991", coupon.getData().getItemContentLink());
        // Coupon 992 had no coupon_data, yet after the reload getData() returns an object whose
        // value is null.
        assertNull(s.getCustomCouponFavoritDao().load(992L).getData().getValue());
        DealMeta meta = s.getDealMetaDao().load(4711L);
        assertTrue(meta.getOpened());
        assertEquals(date, meta.getPost_date());

        // Only coupon 991 is deleted, so after the restart the deal watch list is empty and one
        // favorite coupon, 992, remains.
        s.getDealFavoriteDao().deleteByKey(4711L);
        s.getCustomCouponFavoritDao().deleteByKey(991L);
        s = open();
        assertEquals(0, s.getDealFavoriteDao().count());
        assertEquals(1, s.getCustomCouponFavoritDao().count());
    }

    @Test
    public void sessionEntityMethodsWriteTheListTablesNotTheWatchLists() {
        DaoSession s = open();
        // The session picks the DAO by entity class, and Deal and CustomCoupon map to the list
        // tables, so the watch-list tables sharing these classes stay empty.
        s.insert(new Deal(4711L));
        CustomCoupon coupon = new CustomCoupon();
        coupon.setId(991L);
        s.insert(coupon);
        assertEquals(1, s.getDealDao().count());
        assertEquals(1, s.getCustomCouponDao().count());
        assertEquals(0, s.getDealFavoriteDao().count());
        assertEquals(0, s.getCustomCouponFavoritDao().count());
    }
}
