/*
 * Sets up the app's SQLite schema with greenDAO and hands out sessions over it. The OpenHelper
 * subclasses tie SCHEMA_VERSION to Android's SQLiteOpenHelper, which calls onCreate for a new
 * database and onUpgrade when the stored version is lower. onCreate builds every table, and
 * DevOpenHelper's onUpgrade runs version-gated drop-and-create steps followed by per-DAO updates.
 * The constructor registers each DAO class so its config lands in daoConfigMap, and newSession
 * passes that map to a DaoSession, which clones the configs. createIndex and execSql log each
 * statement before running it.
 */
package com.dalvenex.dealbunny.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1009): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Stored by SQLiteOpenHelper as the database version; raising it makes Android call onUpgrade
     * with the old and new numbers on the next open.
     */
    public static final int SCHEMA_VERSION = 1009;

    /** Creates underlying database table using DAOs. */
    @SuppressWarnings("deprecation")
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        GutscheinShopDao.createTable(db, ifNotExists);
        GutscheinGutscheinDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        CategoryDao.createTable(db, ifNotExists);
        DealDao.createTable(db, ifNotExists);
        DealFavoriteDao.createTable(db, ifNotExists);
        FavoritDao.createTable(db, ifNotExists);
        OldDao.createTable(db, ifNotExists);
        SettingsDao.createTable(db, ifNotExists);
        // CustomCoupon uses createTableV3, the same variant onUpgrade uses when it rebuilds that
        // table.
        CustomCouponDao.createTableV3(db, ifNotExists);

        CustomCouponFavoriteDao.createTable(db, ifNotExists);
        DealMetaDao.createTable(db, ifNotExists);
    }

    /** Drops the deal, favorite and old tables using DAOs. */
    @Deprecated
    @SuppressWarnings("deprecation")
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        DealDao.dropTable(db, ifExists);
        FavoritDao.dropTable(db, ifExists);
        OldDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Passes SCHEMA_VERSION to SQLiteOpenHelper, which compares it with the version stored
            // in the file to choose between onCreate and onUpgrade.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes ifNotExists as false, since onCreate runs only for a database that has no
            // stored version yet.
            createAllTables(db, false);
        }
    }
    
    /** Migrates the schema step by step depending on the old and new version. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
            // Below 1001 the deal, favorite and old tables are dropped; Favorit and Old are
            // recreated empty right away, while the deal table is recreated by the 1009 step
            // below, which also runs for such versions when upgrading to 1009.
            if(oldVersion < 1001){
                Log.i("greenDAO", "Drop all tables");
            	DaoMaster.dropAllTables(db, true);
            	FavoritDao.createTable(db, true); // DealDetailFragment still reads it
            	OldDao.createTable(db, true);
            }
            
            if(oldVersion < 1007 && newVersion >= 1007){
                Log.i("greenDAO", "Upgrading schema Add CustomCouponFavoriteDao");
            	CustomCouponFavoriteDao.createTable(db, true);
            }
            
            // Example: upgrading from 1006 to 1009 skips this block, since 1006 is not below 1005,
            // but runs the 1007 and 1009 blocks, so CustomCouponFavorite is created and the
            // DealFavorite, Deal and DealMeta tables are rebuilt empty.
            if(oldVersion < 1005 && newVersion >= 1005){
                Log.i("greenDAO", "DROP/CREATE CustomCouponDao Table...");
            	CustomCouponDao.dropTable(db, true);
            	CustomCouponDao.createTableV3(db,true);
            }
            
            if(oldVersion < 1007 && newVersion >= 1007){
                Log.i("greenDAO", "DROP/CREATE DealFavoriteDao Table...");
            	DealFavoriteDao.dropTable(db, true);
            	DealFavoriteDao.createTable(db,true);
            }
            
            if(oldVersion < 1007 && newVersion >= 1007){
                Log.i("greenDAO", "DROP/CREATE DealFavoriteDao Table...");
            	DealFavoriteDao.dropTable(db, true);
            	DealFavoriteDao.createTable(db,true);
            }
            
            if(oldVersion < 1009 && newVersion >= 1009){
                Log.i("greenDAO", "DROP/CREATE DealFavoriteDao Table...");
            	DealDao.dropTable(db, true);
            	DealDao.createTable(db,true);
            	DealMetaDao.dropTable(db, true);
            	DealMetaDao.createTable(db,true);
            }
            
            // Runs after the rebuild steps on every upgrade, so each of these DAOs works on its
            // current table and is handed both version numbers.
            UserDao.updateTable(db, oldVersion, newVersion);
            DealDao.updateTable(db, oldVersion, newVersion);
            DealFavoriteDao.updateTable(db, oldVersion, newVersion);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Each registerDaoClass adds a DaoConfig for that class to daoConfigMap; DaoSession's
        // constructor looks up all twelve, so a DAO added there must be registered here too.
        super(db, SCHEMA_VERSION);
        registerDaoClass(GutscheinShopDao.class);
        registerDaoClass(GutscheinGutscheinDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(CategoryDao.class);
        registerDaoClass(DealDao.class);
        registerDaoClass(DealFavoriteDao.class);
        registerDaoClass(FavoritDao.class);
        registerDaoClass(OldDao.class);
        registerDaoClass(SettingsDao.class);
        registerDaoClass(CustomCouponDao.class);
        registerDaoClass(CustomCouponFavoriteDao.class);
        registerDaoClass(DealMetaDao.class);
    }
    
    public DaoSession newSession() {
        // Session identity scope: within one session, a row loaded twice comes back as the same
        // entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
	public static void createIndex(SQLiteDatabase db, String table, String column) {
		// Example: table "DEAL" and column "ID" give CREATE INDEX "main"."idx_DEAL_ID" ON "DEAL"
		// ("ID" ASC); since there is no IF NOT EXISTS, running it for an index that already exists
		// throws.
		execSql(db, "CREATE INDEX \"main\".\"idx_" + table + "_" + column
				+ "\" ON \"" + table + "\" (\"" + column + "\" ASC)");
	}

	public static void execSql(SQLiteDatabase db, String sql) {
		// Logged at warning level, so each statement appears in the log before it runs; a failing
		// statement throws from execSQL after the log line.
		Log.w("DaoMaster", "EXEC SQL: " + sql);
		db.execSQL(sql);
	}

    /**
     * Same as newSession() but with the caller's identity scope type in place of Session.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
