/*
 * Maps the User entity to the SQLite table USER through an AbstractDao with a Long key.
 * createTable and dropTable build the schema. bindValues writes an entity's fields into a prepared
 * statement by 1-based parameter index, and the two readEntity methods read them back from a
 * cursor by 0-based column index plus an offset. All three must keep the same column order as the
 * Properties ordinals. After an insert, updateKeyAfterInsert copies the new row id into the
 * entity, and getKey reads it back for later updates and deletes.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Must match the quoted table name 'USER' used in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal: readEntity adds it to the cursor offset, and
         * bindValues uses it plus one as the statement index (ordinal 0 becomes parameter 1). Only
         * Id is flagged as the primary key, and it maps to the column _id instead of an upper-case
         * name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User_login = new Property(1, String.class, "user_login", false, "USER_LOGIN");
        public final static Property User_nicename = new Property(2, String.class, "user_nicename", false, "USER_NICENAME");
        public final static Property User_email = new Property(3, String.class, "user_email", false, "USER_EMAIL");
        public final static Property User_password = new Property(4, String.class, "user_password", false, "USER_PASSWORD");
        public final static Property User_push_id = new Property(5, String.class, "user_push_id", false, "USER_PUSH_ID");
        /**
         * The property is named user_url and maps to column USER_URL, but the DAO reads and writes
         * it through the entity's getImage_url and setImage_url.
         */
        public final static Property User_url = new Property(6, String.class, "user_url", false, "USER_URL");
        /**
         * A Date is stored as an INTEGER of epoch milliseconds and rebuilt with new Date(long).
         */
        public final static Property User_registered = new Property(7, Date.class, "user_registered", false, "USER_REGISTERED");
        public final static Property User_activation_key = new Property(8, String.class, "user_activation_key", false, "USER_ACTIVATION_KEY");
        public final static Property User_status = new Property(9, String.class, "user_status", false, "USER_STATUS");
        public final static Property Display_name = new Property(10, String.class, "display_name", false, "DISPLAY_NAME");
        /**
         * Stored as INTEGER and read back with getInt, so values outside the int range would not
         * survive a round trip.
         */
        public final static Property Subscriber = new Property(11, Integer.class, "subscriber", false, "SUBSCRIBER");
        public final static Property Token = new Property(12, String.class, "token", false, "TOKEN");
    };


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the constructor above, but also hands the DaoSession to the base class.
     */
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL starts "CREATE TABLE IF NOT EXISTS 'USER' (", so running
        // it against a database that already has the table raises no error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must match the Properties ordinals and the indices in bindValues
        // and readEntity. Declaring _id as INTEGER PRIMARY KEY makes it SQLite's row id, so
        // inserting a null id yields a fresh one.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_LOGIN' TEXT," + // 1: user_login
                "'USER_NICENAME' TEXT," + // 2: user_nicename
                "'USER_EMAIL' TEXT," + // 3: user_email
                "'USER_PASSWORD' TEXT," + // 4: user_password
                "'USER_PUSH_ID' TEXT," + // 5: user_push_id
                "'USER_URL' TEXT," + // 6: user_url
                "'USER_REGISTERED' INTEGER," + // 7: user_registered
                "'USER_ACTIVATION_KEY' TEXT," + // 8: user_activation_key
                "'USER_STATUS' TEXT," + // 9: user_status
                "'DISPLAY_NAME' TEXT," + // 10: display_name
                "'SUBSCRIBER' INTEGER," + // 11: subscriber
                "'TOKEN' TEXT);"); // 12: token
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused across entities and null fields below are skipped rather than
        // bound. Without this clear, a skipped slot would keep the previous entity's value instead
        // of becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String user_login = entity.getUser_login();
        if (user_login != null) {
            stmt.bindString(2, user_login);
        }
 
        String user_nicename = entity.getUser_nicename();
        if (user_nicename != null) {
            stmt.bindString(3, user_nicename);
        }
 
        String user_email = entity.getUser_email();
        if (user_email != null) {
            stmt.bindString(4, user_email);
        }
 
        String user_password = entity.getUser_password();
        if (user_password != null) {
            stmt.bindString(5, user_password);
        }
 
        String user_push_id = entity.getUser_push_id();
        if (user_push_id != null) {
            stmt.bindString(6, user_push_id);
        }
 
        // The entity's image URL fills the USER_URL slot at parameter 7.
        String user_url = entity.getImage_url();
        if (user_url != null) {
            stmt.bindString(7, user_url);
        }
 
        Date user_registered = entity.getUser_registered();
        if (user_registered != null) {
            // getTime gives milliseconds since the epoch; both readEntity methods reverse this
            // with new Date(long).
            stmt.bindLong(8, user_registered.getTime());
        }
 
        String user_activation_key = entity.getUser_activation_key();
        if (user_activation_key != null) {
            stmt.bindString(9, user_activation_key);
        }
 
        String user_status = entity.getUser_status();
        if (user_status != null) {
            stmt.bindString(10, user_status);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(11, display_name);
        }
 
        Integer subscriber = entity.getSubscriber();
        if (subscriber != null) {
            // The Integer is unboxed and widened to long for bindLong.
            stmt.bindLong(12, subscriber);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(13, token);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when the USER columns start partway into a row; with
        // offset 5, column 5 is read as _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // The constructor arguments are positional and must follow the entity constructor's
        // parameter order. Each column maps SQL NULL to Java null rather than 0 or an empty
        // string.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // user_login
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // user_nicename
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user_email
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user_password
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // user_push_id
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // user_url
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // user_registered
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // user_activation_key
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // user_status
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // display_name
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // subscriber
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // token
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the constructor
        // form above, so the two readers must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser_login(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUser_nicename(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_email(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUser_password(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUser_push_id(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Column 6 (USER_URL) goes into the entity's image URL.
        entity.setImage_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUser_registered(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setUser_activation_key(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUser_status(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDisplay_name(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSubscriber(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setToken(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Receives SQLite's row id after an insert. Writing it back gives getKey the value needed
        // for later updates or deletes of this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Schema upgrades are not handled. */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update existing rows, not only insert new ones.
        return true;
    }
    
}
