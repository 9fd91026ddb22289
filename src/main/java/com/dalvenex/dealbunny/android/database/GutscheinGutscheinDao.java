/*
 * Maps GutscheinGutschein objects to and from the GUTSCHEIN_GUTSCHEIN SQLite table for greenDAO's
 * AbstractDao. The base class calls bindValues to write rows, readKey and readEntity to read them,
 * and attachEntity to hand each loaded entity the session. Properties, createTable, bindValues and
 * readEntity all follow the same 17-column order, with position 0 the "_id" key, so a column
 * change must be made in all four. The deep methods add a LEFT JOIN on GUTSCHEIN_SHOP so each
 * voucher comes back with its shop from one query; they reach the shop DAO through daoSession,
 * which only the two-argument constructor sets.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "GUTSCHEIN_GUTSCHEIN".
*/
public class GutscheinGutscheinDao extends AbstractDao<GutscheinGutschein, Long> {

    /**
     * Set only by the two-argument constructor; attachEntity passes it to entities, and the deep
     * queries read the shop DAO through it.
     */
    private DaoSession daoSession;

    public static final String TABLENAME = "GUTSCHEIN_GUTSCHEIN";

    /**
     * Properties of entity GutscheinGutschein.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal equals the column's cursor offset and is one less than its bind index; only
         * Id is the primary key, stored in "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Beschreibung = new Property(1, String.class, "beschreibung", false, "BESCHREIBUNG");
        public final static Property Bestandskunden = new Property(2, String.class, "bestandskunden", false, "BESTANDSKUNDEN");
        public final static Property Ende = new Property(3, String.class, "ende", false, "ENDE");
        public final static Property GutscheinProzente = new Property(4, String.class, "gutscheinProzente", false, "GUTSCHEIN_PROZENTE");
        public final static Property GutscheinWert = new Property(5, String.class, "gutscheinWert", false, "GUTSCHEIN_WERT");
        public final static Property KategorieId = new Property(6, Integer.class, "kategorieId", false, "KATEGORIE_ID");
        public final static Property KostenloserArtikel = new Property(7, String.class, "kostenloserArtikel", false, "KOSTENLOSER_ARTIKEL");
        public final static Property Link = new Property(8, String.class, "link", false, "LINK");
        public final static Property MindestBestellwert = new Property(9, String.class, "mindestBestellwert", false, "MINDEST_BESTELLWERT");
        public final static Property Name = new Property(10, String.class, "name", false, "NAME");
        public final static Property Neukunden = new Property(11, String.class, "neukunden", false, "NEUKUNDEN");
        public final static Property Newsletter = new Property(12, String.class, "newsletter", false, "NEWSLETTER");
        public final static Property Start = new Property(13, String.class, "start", false, "START");
        public final static Property Versandkosten = new Property(14, String.class, "versandkosten", false, "VERSANDKOSTEN");
        public final static Property Waehrung = new Property(15, String.class, "waehrung", false, "WAEHRUNG");
        public final static Property ShopId = new Property(16, Long.class, "shopId", false, "SHOP_ID");
    };

    /**
     * Deep SELECT text, built on first use by getSelectDeep and reused after that.
     */
    private String selectDeep;

    public GutscheinGutscheinDao(DaoConfig config) {
        super(config);
    }
    
    public GutscheinGutscheinDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does not
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here fixes the offsets readEntity reads; SHOP_ID is a plain INTEGER
        // with no declared foreign-key constraint.
        db.execSQL("CREATE TABLE " + constraint + "'GUTSCHEIN_GUTSCHEIN' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'BESCHREIBUNG' TEXT," + // 1: beschreibung
                "'BESTANDSKUNDEN' TEXT," + // 2: bestandskunden
                "'ENDE' TEXT," + // 3: ende
                "'GUTSCHEIN_PROZENTE' TEXT," + // 4: gutscheinProzente
                "'GUTSCHEIN_WERT' TEXT," + // 5: gutscheinWert
                "'KATEGORIE_ID' INTEGER," + // 6: kategorieId
                "'KOSTENLOSER_ARTIKEL' TEXT," + // 7: kostenloserArtikel
                "'LINK' TEXT," + // 8: link
                "'MINDEST_BESTELLWERT' TEXT," + // 9: mindestBestellwert
                "'NAME' TEXT," + // 10: name
                "'NEUKUNDEN' TEXT," + // 11: neukunden
                "'NEWSLETTER' TEXT," + // 12: newsletter
                "'START' TEXT," + // 13: start
                "'VERSANDKOSTEN' TEXT," + // 14: versandkosten
                "'WAEHRUNG' TEXT," + // 15: waehrung
                "'SHOP_ID' INTEGER);"); // 16: shopId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GUTSCHEIN_GUTSCHEIN'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GutscheinGutschein entity) {
        // Clearing first leaves every slot that is skipped below as NULL, so a null field is
        // written as NULL instead of a value left over from an earlier bind on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indexes start at 1, so each index is the Property ordinal plus one: id
            // at 1 up to shopId at 17.
            stmt.bindLong(1, id);
        }
 
        String beschreibung = entity.getBeschreibung();
        if (beschreibung != null) {
            stmt.bindString(2, beschreibung);
        }
 
        String bestandskunden = entity.getBestandskunden();
        if (bestandskunden != null) {
            stmt.bindString(3, bestandskunden);
        }
 
        String ende = entity.getEnde();
        if (ende != null) {
            stmt.bindString(4, ende);
        }
 
        String gutscheinProzente = entity.getGutscheinProzente();
        if (gutscheinProzente != null) {
            stmt.bindString(5, gutscheinProzente);
        }
 
        String gutscheinWert = entity.getGutscheinWert();
        if (gutscheinWert != null) {
            stmt.bindString(6, gutscheinWert);
        }
 
        Integer kategorieId = entity.getKategorieId();
        if (kategorieId != null) {
            // The Integer category id is widened to long, since SQLite binds integers as 64-bit
            // values.
            stmt.bindLong(7, kategorieId);
        }
 
        String kostenloserArtikel = entity.getKostenloserArtikel();
        if (kostenloserArtikel != null) {
            stmt.bindString(8, kostenloserArtikel);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(9, link);
        }
 
        String mindestBestellwert = entity.getMindestBestellwert();
        if (mindestBestellwert != null) {
            stmt.bindString(10, mindestBestellwert);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(11, name);
        }
 
        String neukunden = entity.getNeukunden();
        if (neukunden != null) {
            stmt.bindString(12, neukunden);
        }
 
        String newsletter = entity.getNewsletter();
        if (newsletter != null) {
            stmt.bindString(13, newsletter);
        }
 
        String start = entity.getStart();
        if (start != null) {
            stmt.bindString(14, start);
        }
 
        String versandkosten = entity.getVersandkosten();
        if (versandkosten != null) {
            stmt.bindString(15, versandkosten);
        }
 
        String waehrung = entity.getWaehrung();
        if (waehrung != null) {
            stmt.bindString(16, waehrung);
        }
 
        Long shopId = entity.getShopId();
        if (shopId != null) {
            stmt.bindLong(17, shopId);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(GutscheinGutschein entity) {
        super.attachEntity(entity);
        // Giving the entity the session is what lets getGutscheinShop, delete, update and refresh
        // work on loaded objects.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the same code read a row whose columns start later, as in a joined result.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GutscheinGutschein readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL column stays null in the boxed field
        // instead of taking whatever the primitive getter returns.
        GutscheinGutschein entity = new GutscheinGutschein( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beschreibung
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bestandskunden
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ende
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // gutscheinProzente
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // gutscheinWert
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // kategorieId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // kostenloserArtikel
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // link
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // mindestBestellwert
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // name
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // neukunden
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // newsletter
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // start
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // versandkosten
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // waehrung
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16) // shopId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GutscheinGutschein entity, int offset) {
        // Overwrites an existing instance in place, using the same offsets as the constructing
        // version above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeschreibung(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBestandskunden(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEnde(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGutscheinProzente(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGutscheinWert(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setKategorieId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setKostenloserArtikel(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLink(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMindestBestellwert(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setNeukunden(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setNewsletter(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setStart(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setVersandkosten(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setWaehrung(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setShopId(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GutscheinGutschein entity, long rowId) {
        // The SQLite row id becomes the entity's id, because an INTEGER PRIMARY KEY column such as
        // "_id" is the row id; an entity inserted with a null id gets its key this way.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GutscheinGutschein entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows the base class to run updates on these entities.
        return true;
    }
    

    protected String getSelectDeep() {
        if(selectDeep == null) {
            // The result is "SELECT " then the T columns, a comma, the T0 columns, "FROM
            // GUTSCHEIN_GUTSCHEIN T LEFT JOIN GUTSCHEIN_SHOP T0 ON T.'SHOP_ID'=T0.'_id'", then a
            // trailing space.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // The shop columns come right after all of the voucher's columns, and loadCurrentDeep
            // depends on that order.
            SqlUtils.appendColumns(builder, "T0", daoSession.getGutscheinShopDao().getAllColumns());
            builder.append(" FROM GUTSCHEIN_GUTSCHEIN T");
            // A LEFT JOIN keeps vouchers whose SHOP_ID is null or matches no shop; for those rows
            // every T0 column is NULL.
            builder.append(" LEFT JOIN GUTSCHEIN_SHOP T0 ON T.'SHOP_ID'=T0.'_id'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected GutscheinGutschein loadCurrentDeep(Cursor cursor, boolean lock) {
        GutscheinGutschein entity = loadCurrent(cursor, 0, lock);
        // The shop columns start at 17, the number of voucher columns.
        int offset = getAllColumns().length;

        GutscheinShop gutscheinShop = loadCurrentOther(daoSession.getGutscheinShopDao(), cursor, offset);
        // This also writes the shop's id, or null, into shopId and marks it resolved, so a later
        // getGutscheinShop does not query again.
        entity.setGutscheinShop(gutscheinShop);

        return entity;    
    }
     
    public GutscheinGutschein loadDeep(Long key) {
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a selection argument, not concatenated into the SQL.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, and more than one row throws with the row count; the finally
            // block closes the cursor on every path, including the throw.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because a single row is read without the list method's scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new GutscheinGutschein objects. */
    public List<GutscheinGutschein> loadAllDeepFromCursor(Cursor cursor) {
        // The count sizes both the list and the identity scope's reservation up front.
        int count = cursor.getCount();
        List<GutscheinGutschein> list = new ArrayList<GutscheinGutschein>(count);
        
        // An empty cursor returns an empty list and never touches the identity scope.
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for all rows, so loadCurrentDeep is called with
            // lock false; the finally block unlocks it even if a row fails.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Closes the cursor even if reading a row throws.
     */
    protected List<GutscheinGutschein> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<GutscheinGutschein> queryDeep(String where, String... selectionArg) {
        // where is appended as-is after the deep SELECT, so it must carry its own "WHERE" and use
        // the T and T0 aliases, for example queryDeep("WHERE T.'NAME'=?", "x"); values belong in
        // selectionArg.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
