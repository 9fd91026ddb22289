/*
 * Holds one voucher record, filled either by Gson from the JSON keys in its SerializedName
 * annotations or by GutscheinGutscheinDao from a database row, with shopId pointing to a
 * GutscheinShop. When the DAO attaches the record through __setDaoSession, the record can lazily
 * load its shop and delete, update or refresh itself through the session's DAO. A record built by
 * Gson or a constructor has no session, so those calls throw DaoException until it is attached.
 * The cached shop is tied to the shopId it was loaded for, so changing shopId makes the next
 * getGutscheinShop load again.
 */
package com.dalvenex.dealbunny.android.database;

import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "GUTSCHEIN_GUTSCHEIN".
 */
public class GutscheinGutschein {

    /**
     * Gson matches the annotation values, not the field names, and several differ in case from the
     * fields (for example "Bestandskunden" fills bestandskunden), so each value must match the
     * feed key exactly.
     */
    @SerializedName("id")
    private Long id;
    @SerializedName("beschreibung")
    private String beschreibung;
    @SerializedName("Bestandskunden")
    private String bestandskunden;
    @SerializedName("ende")
    private String ende;
    @SerializedName("Gutscheinprozente")
    private String gutscheinProzente;
    @SerializedName("Gutscheinwert")
    private String gutscheinWert;
    @SerializedName("kategorieID")
    private Integer kategorieId;
    @SerializedName("Kostenloser_Artikel")
    private String kostenloserArtikel;
    @SerializedName("link")
    private String link;
    @SerializedName("Mindestbestellwert")
    private String mindestBestellwert;
    @SerializedName("name")
    private String name;
    @SerializedName("Neukunden")
    private String neukunden;
    @SerializedName("Newsletteranmeldung")
    private String newsletter;
    @SerializedName("start")
    private String start;
    @SerializedName("Versandkosten")
    private String versandkosten;
    @SerializedName("Waehrung")
    private String waehrung;
    /**
     * Foreign key to GutscheinShop: getGutscheinShop loads by it, and setGutscheinShop overwrites
     * it with the given shop's id.
     */
    @SerializedName("shopID")
    private Long shopId;

    /**
     * Marked transient so Gson neither reads nor writes it; it is set only through
     * __setDaoSession.
     */
    private transient DaoSession daoSession;

    private transient GutscheinGutscheinDao myDao;


    /**
     * Cached shop, valid only while gutscheinShop__resolvedKey equals shopId.
     */
    private GutscheinShop gutscheinShop;
    /**
     * The shopId the cached shop belongs to; it is null until the first resolve, or after a null
     * shop was set.
     */
    private Long gutscheinShop__resolvedKey;

    public GutscheinGutschein() {
    }

    public GutscheinGutschein(Long id) {
        this.id = id;
    }

    /**
     * GutscheinGutscheinDao.readEntity passes cursor offsets 0 to 16 in this parameter order, so
     * swapping two parameters of the same type would silently swap their values.
     */
    public GutscheinGutschein(Long id, String beschreibung, String bestandskunden, String ende, String gutscheinProzente, String gutscheinWert, Integer kategorieId, String kostenloserArtikel, String link, String mindestBestellwert, String name, String neukunden, String newsletter, String start, String versandkosten, String waehrung, Long shopId) {
        this.id = id;
        this.beschreibung = beschreibung;
        this.bestandskunden = bestandskunden;
        this.ende = ende;
        this.gutscheinProzente = gutscheinProzente;
        this.gutscheinWert = gutscheinWert;
        this.kategorieId = kategorieId;
        this.kostenloserArtikel = kostenloserArtikel;
        this.link = link;
        this.mindestBestellwert = mindestBestellwert;
        this.name = name;
        this.neukunden = neukunden;
        this.newsletter = newsletter;
        this.start = start;
        this.versandkosten = versandkosten;
        this.waehrung = waehrung;
        this.shopId = shopId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which leaves the entity detached so delete, update and
        // refresh throw.
        myDao = daoSession != null ? daoSession.getGutscheinGutscheinDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public String getBestandskunden() {
        return bestandskunden;
    }

    public void setBestandskunden(String bestandskunden) {
        this.bestandskunden = bestandskunden;
    }

    public String getEnde() {
        return ende;
    }

    public void setEnde(String ende) {
        this.ende = ende;
    }

    public String getGutscheinProzente() {
        return gutscheinProzente;
    }

    public void setGutscheinProzente(String gutscheinProzente) {
        this.gutscheinProzente = gutscheinProzente;
    }

    public String getGutscheinWert() {
        return gutscheinWert;
    }

    public void setGutscheinWert(String gutscheinWert) {
        this.gutscheinWert = gutscheinWert;
    }

    public Integer getKategorieId() {
        return kategorieId;
    }

    public void setKategorieId(Integer kategorieId) {
        this.kategorieId = kategorieId;
    }

    public String getKostenloserArtikel() {
        return kostenloserArtikel;
    }

    public void setKostenloserArtikel(String kostenloserArtikel) {
        this.kostenloserArtikel = kostenloserArtikel;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMindestBestellwert() {
        return mindestBestellwert;
    }

    public void setMindestBestellwert(String mindestBestellwert) {
        this.mindestBestellwert = mindestBestellwert;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNeukunden() {
        return neukunden;
    }

    public void setNeukunden(String neukunden) {
        this.neukunden = neukunden;
    }

    public String getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(String newsletter) {
        this.newsletter = newsletter;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getVersandkosten() {
        return versandkosten;
    }

    public void setVersandkosten(String versandkosten) {
        this.versandkosten = versandkosten;
    }

    public String getWaehrung() {
        return waehrung;
    }

    public void setWaehrung(String waehrung) {
        this.waehrung = waehrung;
    }

    public Long getShopId() {
        return shopId;
    }

    /**
     * The cached shop stays in place here; getGutscheinShop sees the mismatch with the resolved
     * key and loads again on its next call.
     */
    public void setShopId(Long shopId) {
        this.shopId = shopId;
    }

    /** To-one relationship, resolved on first access. */
    public GutscheinShop getGutscheinShop() {
        // Example: a shop was loaded for key 5 and shopId is then set to 7, so 5 is not equal to 7
        // and shop 7 is loaded. With a null shopId the resolved key stays null, so every call goes
        // back to the DAO.
        Long __key = this.shopId;
        if (gutscheinShop__resolvedKey == null || !gutscheinShop__resolvedKey.equals(__key)) {
            // The session is needed only when a load is due, so a shop that is already cached is
            // returned even from a detached entity.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GutscheinShopDao targetDao = daoSession.getGutscheinShopDao();
            GutscheinShop gutscheinShopNew = targetDao.load(__key);
            // The load runs outside the lock, and the lock only makes the shop and its key change
            // together.
            synchronized (this) {
                gutscheinShop = gutscheinShopNew;
            	gutscheinShop__resolvedKey = __key;
            }
        }
        return gutscheinShop;
    }

    public void setGutscheinShop(GutscheinShop gutscheinShop) {
        synchronized (this) {
            this.gutscheinShop = gutscheinShop;
            // Setting a shop rewrites shopId and marks it resolved, so no reload follows; a null
            // shop also sets shopId to null.
            shopId = gutscheinShop == null ? null : gutscheinShop.getId();
            gutscheinShop__resolvedKey = shopId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is null until the DAO attaches the entity, or after __setDaoSession(null).
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
