/*
 * Gives one unit of work its own set of the twelve DAOs over a shared database. The constructor
 * clones each registered DaoConfig from DaoMaster's map, gives the clone an identity scope of the
 * requested type, builds the DAO on it, and then registers entity classes so the inherited generic
 * methods can find a DAO. Because the configs are cloned, the identity caches belong to this
 * session alone, and clear() empties all of them. The fields are final, so the getters return the
 * same DAO instances for the session's lifetime.
 */
package com.dalvenex.dealbunny.android.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session manages DAO instances. Do not instantiate DAO objects directly. Use
 * session to obtain DAOs, because it makes sure all DAOs working on one session
 * share the same session-wide identity scope.
 */
public class DaoSession extends AbstractDaoSession {

	/**
	 * One cloned config per DAO, each holding that DAO's identity scope, which clear() empties.
	 */
	private final DaoConfig gutscheinShopDaoConfig;
	private final DaoConfig gutscheinGutscheinDaoConfig;
	private final DaoConfig userDaoConfig;
	private final DaoConfig categoryDaoConfig;
	private final DaoConfig dealDaoConfig;
	private final DaoConfig dealDaoFavoriteConfig;
	private final DaoConfig favoritDaoConfig;
	private final DaoConfig oldDaoConfig;
	private final DaoConfig settingsDaoConfig;
	private final DaoConfig customCouponDaoConfig;
	private final DaoConfig customCouponFavoriteDaoConfig;
	
	private final DaoConfig dealMetaDaoConfig;

	private final GutscheinShopDao gutscheinShopDao;
	private final GutscheinGutscheinDao gutscheinGutscheinDao;
	private final UserDao userDao;
	private final CategoryDao categoryDao;
	private final DealDao dealDao;
	private final DealFavoriteDao dealFavoriteDao;
	private final FavoritDao favoritDao;
	private final OldDao oldDao;
	private final SettingsDao settingsDao;
	private final CustomCouponDao customCouponDao;
	private final CustomCouponFavoriteDao customCouponFavoriteDao;
	private final DealMetaDao dealMetaDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// get returns null for a class DaoMaster did not register, and clone then throws
		// NullPointerException; cloning keeps this session's identity scope apart from other
		// sessions built from the same map.
		gutscheinShopDaoConfig = daoConfigMap.get(GutscheinShopDao.class)
				.clone();
		gutscheinShopDaoConfig.initIdentityScope(type);

		gutscheinGutscheinDaoConfig = daoConfigMap.get(
				GutscheinGutscheinDao.class).clone();
		gutscheinGutscheinDaoConfig.initIdentityScope(type);
		
		userDaoConfig = daoConfigMap.get(UserDao.class).clone();
		userDaoConfig.initIdentityScope(type);

		categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
		categoryDaoConfig.initIdentityScope(type);

		dealDaoConfig = daoConfigMap.get(DealDao.class).clone();
		dealDaoConfig.initIdentityScope(type);
		
		// DealFavoriteDao has its own config and so its own identity cache, separate from
		// DealDao's even though both handle Deal objects.
		dealDaoFavoriteConfig = daoConfigMap.get(DealFavoriteDao.class).clone();
		dealDaoFavoriteConfig.initIdentityScope(type);
		
		favoritDaoConfig = daoConfigMap.get(FavoritDao.class).clone();
		favoritDaoConfig.initIdentityScope(type);

		oldDaoConfig = daoConfigMap.get(OldDao.class).clone();
		oldDaoConfig.initIdentityScope(type);

		settingsDaoConfig = daoConfigMap.get(SettingsDao.class).clone();
		settingsDaoConfig.initIdentityScope(type);

		customCouponDaoConfig = daoConfigMap.get(CustomCouponDao.class).clone();
		customCouponDaoConfig.initIdentityScope(type);
		
		customCouponFavoriteDaoConfig = daoConfigMap.get(CustomCouponFavoriteDao.class).clone();
		customCouponFavoriteDaoConfig.initIdentityScope(type);
		
		dealMetaDaoConfig = daoConfigMap.get(DealMetaDao.class).clone();
		dealMetaDaoConfig.initIdentityScope(type);
		
		// The DAOs are created only after every config has its identity scope set, so each DAO
		// receives a fully prepared config.
		gutscheinShopDao = new GutscheinShopDao(gutscheinShopDaoConfig, this);
		gutscheinGutscheinDao = new GutscheinGutscheinDao(
				gutscheinGutscheinDaoConfig, this);
		userDao = new UserDao(userDaoConfig, this);
		categoryDao = new CategoryDao(categoryDaoConfig, this);
		dealDao = new DealDao(dealDaoConfig, this);
		dealFavoriteDao = new DealFavoriteDao(dealDaoFavoriteConfig, this);
		favoritDao = new FavoritDao(favoritDaoConfig, this);
		oldDao = new OldDao(oldDaoConfig, this);
		settingsDao = new SettingsDao(settingsDaoConfig, this);
		customCouponDao = new CustomCouponDao(customCouponDaoConfig, this);
		customCouponFavoriteDao = new CustomCouponFavoriteDao(customCouponFavoriteDaoConfig, this);
		dealMetaDao = new DealMetaDao(dealMetaDaoConfig,this);
		
		
		// Maps each entity class to the DAO that the session's generic entity methods, such as
		// insert or delete by entity, will use. Deal and CustomCoupon have a list and a watch-list
		// DAO; the later registration wins, so these methods use the list DAOs.
		registerDao(GutscheinShop.class, gutscheinShopDao);
		registerDao(GutscheinGutschein.class, gutscheinGutscheinDao);
		registerDao(User.class, userDao);
		registerDao(Category.class, categoryDao);
		registerDao(Deal.class, dealFavoriteDao);
		registerDao(Deal.class, dealDao);
		registerDao(Favorit.class, favoritDao);
		registerDao(Old.class, oldDao);
		registerDao(Settings.class, settingsDao);
		registerDao(CustomCoupon.class, customCouponFavoriteDao);
		registerDao(CustomCoupon.class, customCouponDao);
		
		registerDao(DealMeta.class, dealMetaDao);
	}

	/**
	 * Empties every DAO's identity scope, so later loads read fresh rows instead of returning
	 * entity objects handed out earlier; the rows in the database are untouched.
	 */
	public void clear() {
		gutscheinShopDaoConfig.getIdentityScope().clear();
		gutscheinGutscheinDaoConfig.getIdentityScope().clear();
		userDaoConfig.getIdentityScope().clear();
		categoryDaoConfig.getIdentityScope().clear();
		dealDaoConfig.getIdentityScope().clear();
		dealDaoFavoriteConfig.getIdentityScope().clear();
		favoritDaoConfig.getIdentityScope().clear();
		oldDaoConfig.getIdentityScope().clear();
		settingsDaoConfig.getIdentityScope().clear();
		customCouponDaoConfig.getIdentityScope().clear();
		customCouponFavoriteDaoConfig.getIdentityScope().clear();
		dealMetaDaoConfig.getIdentityScope().clear();
	}

	public GutscheinShopDao getGutscheinShopDao() {
		return gutscheinShopDao;
	}

	public GutscheinGutscheinDao getGutscheinGutscheinDao() {
		return gutscheinGutscheinDao;
	}

	public UserDao getUserDao() {
		return userDao;
	}
	
	public CategoryDao getCategoryDao() {
		return categoryDao;
	}

	public DealDao getDealDao() {
		return dealDao;
	}
	
	/**
	 * Deal favorites must go through this DAO directly, because passing a Deal to the session's
	 * generic entity methods reaches DealDao.
	 */
	public DealFavoriteDao getDealFavoriteDao() {
		return dealFavoriteDao;
	}
	
	public FavoritDao getFavoritDao() {
		return favoritDao;
	}

	public OldDao getOldDao() {
		return oldDao;
	}

	public SettingsDao getSettingsDao() {
		return settingsDao;
	}

	public CustomCouponDao getCustomCouponDao() {
		return customCouponDao;
	}
	
	/**
	 * The watch-list DAO for CustomCoupon is reachable only through this getter, because the
	 * generic entity calls for CustomCoupon go to CustomCouponDao.
	 */
	public CustomCouponFavoriteDao getCustomCouponFavoritDao(){
		return customCouponFavoriteDao;
	}
	
	public DealMetaDao getDealMetaDao() {
		return dealMetaDao;
	}

}
