/*
 * Main screen of the app: it starts the analytics and crash services, sets up preferences, a
 * custom action bar and a slide-in navigation menu, restores a stored login, and shows the main
 * pager of deals and vouchers. Many static fields (DAOs, preferences editor, API client, menu) are
 * shared with the rest of the app, so the static helpers here only work once initDatabase and this
 * activity's onCreate have run. Login goes through doLogin, which stores one user, updates the
 * menu, pops login or register screens, opens a profile screen and re-sends the push token. Push
 * setup uses a stored registration id where "0" means none yet. Lifecycle hooks register an
 * avatar-reload receiver while resumed, request a daily credit on each resume, and clear the saved
 * search and old deals on stop.
 */
package com.dalvenex.dealbunny.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalvenex.apptrack.OPAppTrack;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CategoryDao;
import com.dalvenex.dealbunny.android.database.CustomCouponDao;
import com.dalvenex.dealbunny.android.database.CustomCouponFavoriteDao;
import com.dalvenex.dealbunny.android.database.DaoMaster;
import com.dalvenex.dealbunny.android.database.DaoSession;
import com.dalvenex.dealbunny.android.database.DealDao;
import com.dalvenex.dealbunny.android.database.DealFavoriteDao;
import com.dalvenex.dealbunny.android.database.DealMetaDao;
import com.dalvenex.dealbunny.android.database.FavoritDao;
import com.dalvenex.dealbunny.android.database.GutscheinGutscheinDao;
import com.dalvenex.dealbunny.android.database.GutscheinShopDao;
import com.dalvenex.dealbunny.android.database.OldDao;
import com.dalvenex.dealbunny.android.database.SettingsDao;
import com.dalvenex.dealbunny.android.database.User;
import com.dalvenex.dealbunny.android.database.UserDao;
import com.dalvenex.dealbunny.android.fragments.AvatarUploadFragment;
import com.dalvenex.dealbunny.android.fragments.DealsPagerFragment;
import com.dalvenex.dealbunny.android.fragments.FAQFragment;
import com.dalvenex.dealbunny.android.fragments.FavoritFragment;
import com.dalvenex.dealbunny.android.fragments.FilterFragment;
import com.dalvenex.dealbunny.android.fragments.LoginFragment;
import com.dalvenex.dealbunny.android.fragments.MainPagerFragment;
import com.dalvenex.dealbunny.android.fragments.ProfileFragment;
import com.dalvenex.dealbunny.android.fragments.RegisterFragment;
import com.dalvenex.dealbunny.android.fragments.SettingsFragment;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.special.ResideMenu.ResideMenuItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements DealbunnyFragmentManager.IDealbunnyFragmentManager {
    /**
     * Replaced by a new client in each onCreate; the static credit, push and keyword helpers all
     * call through it, so they need an activity to have been created first.
     */
    public static WpApiClient apiClient;
    /**
     * Set from the custom action bar view in initActionBar and null until then, or for good if
     * there is no support action bar.
     */
    public static TextView action_title;
    public static TextView user_comments;
    /**
     * Built in initNavigation; logout, setLogin, onBackPressed, the click listener and the avatar
     * receiver all dereference it.
     */
    public static NavigationMenu navigationMenu;
    /**
     * Menu entries are kept as fields so navigationOnClickListener can tell which one was tapped
     * by comparing the clicked view with each of them.
     */
    public static ResideMenuItem itemCurrentDeals;
    public static ResideMenuItem itemFavorit;
    public static ResideMenuItem itemCategories;
    public static ResideMenuItem itemSettings;
    public static ResideMenuItem itemHelpFAQ;
    public static ResideMenuItem itemContact;
    public static ResideMenuItem itemCurrentVouchers;

    /**
     * The database handle and every DAO below are filled once per process by initDatabase and stay
     * null until it runs.
     */
    public static SQLiteDatabase db;
    public static DaoSession daoSession;
    public static DaoMaster daoMaster;
    public static DaoMaster.DevOpenHelper helper;
    public static GutscheinGutscheinDao gutscheinDao;
    public static GutscheinShopDao shopDao;
    public static FavoritDao favoritDao;
    public static UserDao userDao;
    public static CategoryDao catDao;
    public static DealDao dealDao;
    public static DealMetaDao dealMetaDao;
    public static DealFavoriteDao dealFavoriteDao;
    /**
     * Set in initPreferences; static methods such as getRegistrationId and registerAtServer read
     * them, so they need onCreate to have run.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static OldDao oldDao;
    public static SettingsDao settingsDao;
    public static Boolean loadGutscheine = true;

    public static ImageView action_logo;

    public static CustomCouponDao customCouponDao;
    public static CustomCouponFavoriteDao customCouponFavoriteDao;
    /**
     * One cookie store created with the class and shared for the whole process.
     */
    public static CookieStore cookieStore = new BasicCookieStore();
    /**
     * Keywords for deal alerts: restoreDealAlarmKeys fills the list from preferences and
     * storeDealAlarmKeys writes it back and sends it to the server.
     */
    public static ArrayList<String> searchAlarmKeys = new ArrayList<String>();

    private static DateTime cleanDealsTimer;
    /**
     * Created in initFragmentManager, which onCreate calls after reLogin, so a login restored at
     * startup finds this null and doLogin returns before opening any screen.
     */
    public DealbunnyFragmentManager dealbunnyFragmentManager;
    public GoogleCloudMessaging gcm;

    /**
     * Push registration id; the value "0" stands for "none stored yet", the default that
     * getRegistrationId returns.
     */
    public String regid;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Sender id handed to gcm.register in registerBackground.
     */
    public String SENDER_ID = "YOUR_GCM_SENDER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built on the application context so the client does not hold a reference to this
        // activity.
        MainActivity.apiClient = new WpApiClient(getApplicationContext());

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        // The layout must be set before initActionBar and initNavigation, which look up views such
        // as the action bar and residemenu_ignored_view in it.
        setContentView(R.layout.activity_main);
        OPAppTrack.startSessionWithToken(this, "YOUR_APPTRACK_TOKEN", true);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Preferences come first: registerForPush and restoreDealAlarmKeys read prefs directly and
        // would throw a NullPointerException on a null field.
        initPreferences();

        registerForPush();

        restoreDealAlarmKeys();

        clearLastSearchInSharedPreferences();

        initActionBar();

        // The menu must exist before reLogin, because doLogin calls setLogin, which writes the
        // user name and avatar into it.
        initNavigation();

        reLogin();

        initFragmentManager();

        // Opens the deals tab (position 0); as no tagged pager exists yet, it is added through the
        // fragment manager created just above.
        showMainPagerFragment(0);

        // A tap on a widget row hands on its deal, which opens as a tap on a deal row does.
        long widgetDealId = getIntent().getLongExtra("DEALID", 0);
        // savedInstanceState is null only on a fresh start; on recreation the fragment manager
        // restores its own fragments, so this check keeps the detail from being added a second
        // time.
        if (widgetDealId != 0 && savedInstanceState == null) {
            DealbunnyFragmentManager.FragmentTransactionSettings detailSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
            // On the back stack, so back returns from the deal detail to the pager.
            detailSettings.setAddToBackStack(true);
            dealbunnyFragmentManager.replaceDetailFragment(DealsPagerFragment.newInstance(widgetDealId, 0), detailSettings);
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * The platform calls this only for changes the activity declares it handles; for other changes
     * the activity is recreated instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Give the detail pane more weight in landscape orientation
        View fragmentContainer = findViewById(R.id.main_fragment_detail_container);

        if (fragmentContainer != null) {
            ViewGroup.LayoutParams layoutParams = fragmentContainer.getLayoutParams();
            // The weight is changed only when the container sits in a LinearLayout; any other
            // parent layout leaves its size as it was.
            if ((layoutParams instanceof LinearLayout.LayoutParams)) {
                // In landscape the detail pane gets weight 2 against its siblings, in portrait weight 1.
                boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
                ((LinearLayout.LayoutParams) layoutParams).weight = (landscape ? 2.0F : 1.0F);
            }
        }
    }

    private void initFragmentManager() {
        dealbunnyFragmentManager = new DealbunnyFragmentManager(this);
    }

    /**
     * Guarded by helper, so only the first call per process opens the database and later calls
     * reuse that session. This class never calls it itself, yet reLogin in onCreate reads userDao,
     * so it must have run before this activity is created.
     */
    public static void initDatabase(Context context) {
        if (helper == null) {
            helper = new DaoMaster.DevOpenHelper(context, "dealbunny-db", null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            gutscheinDao = daoSession.getGutscheinGutscheinDao();
            shopDao = daoSession.getGutscheinShopDao();
            userDao = daoSession.getUserDao();
            catDao = daoSession.getCategoryDao();
            dealDao = daoSession.getDealDao();
            // The deal table is emptied on each first open per process, so cached deals never
            // outlive the process; favourites, meta and coupon tables are kept.
            dealDao.deleteAll();
            dealMetaDao = daoSession.getDealMetaDao();
            dealFavoriteDao = daoSession.getDealFavoriteDao();
            favoritDao = daoSession.getFavoritDao();
            oldDao = daoSession.getOldDao();
            settingsDao = daoSession.getSettingsDao();
            customCouponDao = daoSession.getCustomCouponDao();
            customCouponFavoriteDao = daoSession.getCustomCouponFavoritDao();
        }
    }

    /**
     * Configures the process-wide ImageLoader singleton, which has to happen before images are
     * displayed through it. By default, images are not kept in the memory cache but are cached on
     * disk, and they are decoded with a power-of-two sample size in ARGB_8888.
     */
    public static void initImageLoader(Context context) {
        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // Three loader threads run just below normal priority and take tasks in FIFO order;
        // denyCacheImageMultipleSizesInMemory keeps at most one size of each image in the memory
        // cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);
    }

    //INITIALIZATIONS
    private void initActionBar() {
        // Set up custom navigation views
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar the custom views, back and menu buttons and action_title
        // are never set up.
        if (actionBar == null)
            return;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // setDisplayOptions replaces every display flag with just DISPLAY_SHOW_CUSTOM, so this
        // call alone decides what the three setters above set.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        actionBar.setCustomView(view, params);
        /* Hack to set the toolbar's content insets to zero */
        ViewParent vp = view.getParent();
        // The support Toolbar reserves start and end insets around custom views; zeroing them lets
        // the custom bar span the full width.
        if (vp instanceof Toolbar) {
            ((Toolbar) vp).setContentInsetsAbsolute(0, 0);
        }
        action_title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
        final View action_back = actionBar.getCustomView().findViewById(R.id.actionbar_back);

        final View action_menu = actionBar.getCustomView().findViewById(R.id.actionbar_menu);
        action_logo = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_dealbunny_logo);
        // Back and menu buttons swap as the back stack changes: with one entry or more, back shows
        // and the menu button hides; with an empty stack it is the other way round. The listener
        // fires only on changes, so at startup both keep their layout visibility.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int backCount = getSupportFragmentManager().getBackStackEntryCount();
                boolean isBackVisible = backCount > 0;
                if (action_back != null)
                    action_back.setVisibility(isBackVisible ? View.VISIBLE : View.GONE);
                if (action_menu != null)
                    action_menu.setVisibility(isBackVisible ? View.GONE : View.VISIBLE);
            }
        });
        // The listener above null-checks both views, but these calls do not, so the action bar
        // layout must contain actionbar_back and actionbar_menu.
        action_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the menu-closing and pager-reset rules there
                // also apply to the toolbar button.
                onBackPressed();
            }
        });
        action_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigationMenu != null) {
                    navigationMenu.openMenu(NavigationMenu.DIRECTION_LEFT);
                    // Any open soft keyboard is hidden while the menu slides in.
                    MainActivity.hideKeyboard(MainActivity.this);
                }
            }
        });
    }

    /**
     * Builds the left-side menu on the bg_new background with right swipes turned off; the ignored
     * view, when present, is excluded from swipe gestures. Every item and the menu itself send
     * taps to navigationOnClickListener, which tells items apart by identity and the login and
     * profile views by view id.
     */
    private void initNavigation() {
        navigationMenu = new NavigationMenu(this);
        navigationMenu.setBackground(R.drawable.bg_new);
        navigationMenu.attachToActivity(this);
        navigationMenu.setSwipeDirectionDisable(NavigationMenu.DIRECTION_RIGHT);
        View view = findViewById(R.id.residemenu_ignored_view);
        if (view != null)
            navigationMenu.addIgnoredView(view);

        // Items appear in the menu in the order they are added below.
        itemCurrentDeals = new ResideMenuItem(this, R.drawable.next_grey, R.string.menu_current_deals);
        itemCurrentVouchers = new ResideMenuItem(this, R.drawable.next_grey, R.string.menu_current_vouchers);
        itemFavorit = new ResideMenuItem(this, R.drawable.next_grey, R.string.menu_watch_list);
        itemCategories = new ResideMenuItem(this, R.drawable.next_grey, R.string.menu_categories);
        itemSettings = new ResideMenuItem(this, R.drawable.next_grey, R.string.menu_settings);
        itemHelpFAQ = new ResideMenuItem(this, R.drawable.next_grey, R.string.menu_help_faq);
        itemContact = new ResideMenuItem(this, R.drawable.next_grey, R.string.menu_contact);
        navigationMenu.addMenuItem(itemCurrentDeals, NavigationMenu.DIRECTION_LEFT);
        navigationMenu.addMenuItem(itemCurrentVouchers, NavigationMenu.DIRECTION_LEFT);
        navigationMenu.addMenuItem(itemFavorit, NavigationMenu.DIRECTION_LEFT);
        navigationMenu.addMenuItem(itemCategories, NavigationMenu.DIRECTION_LEFT);
        navigationMenu.addMenuItem(itemSettings, NavigationMenu.DIRECTION_LEFT);
        navigationMenu.addMenuItem(itemHelpFAQ, NavigationMenu.DIRECTION_LEFT);
        navigationMenu.addMenuItem(itemContact, NavigationMenu.DIRECTION_LEFT);

        itemCurrentDeals.setOnClickListener(navigationOnClickListener);
        itemCurrentVouchers.setOnClickListener(navigationOnClickListener);
        itemFavorit.setOnClickListener(navigationOnClickListener);
        itemCategories.setOnClickListener(navigationOnClickListener);
        itemSettings.setOnClickListener(navigationOnClickListener);
        itemHelpFAQ.setOnClickListener(navigationOnClickListener);
        itemContact.setOnClickListener(navigationOnClickListener);

        // The menu's own listener lets the switch on view id in navigationOnClickListener handle
        // menu_login, menu_avatar and menu_logedin, none of which equals a stored item.
        navigationMenu.setOnClickListener(navigationOnClickListener);
    }

    private void initPreferences() {
        // One private preferences file holds every key used here, such as LOGEDIN, REGID, TOKEN,
        // PUSH_ID, LAST_SEARCH and EINSTELLUNGEN_DEAL_KEYS.
        prefs = this.getSharedPreferences(
                "com.opngo.dealbunny.android", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Called from onCreate and onStop, so both a new start and a return after the screen was
     * hidden begin with empty deal and coupon search texts.
     */
    private void clearLastSearchInSharedPreferences() {
        if (editor != null) {
            editor.putString("LAST_SEARCH", "").commit();
            editor.putString("LAST_SEARCH_COUPON", "").commit();
        }
    }
    //--------------

    public void showMainPagerFragment(int currentItem) {
        // If the tagged pager exists but another screen covers it, the whole back stack is popped
        // to show it again before the tab changes; otherwise a new pager is created with the tab
        // in its arguments. For example, showMainPagerFragment(1) while settings is open pops
        // every entry and switches to vouchers. Before initFragmentManager has run and with no
        // pager, nothing happens.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("main_pager");
        if (fragment instanceof MainPagerFragment) {
            if (!fragment.isVisible()) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            ((MainPagerFragment) fragment).setCurrentItem(currentItem);
        } else if (dealbunnyFragmentManager != null) {
            MainPagerFragment mainPagerFragment = new MainPagerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("currentPosition", currentItem);
            mainPagerFragment.setArguments(bundle);
            DealbunnyFragmentManager.FragmentTransactionSettings tSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
            tSettings.setFragmentTag("main_pager");
            // The pager is not put on the back stack, so back from it reaches the activity's
            // default handling once onBackPressed has brought the pager to tab 0.
            dealbunnyFragmentManager.replaceFragment(mainPagerFragment, tSettings);
        }
    }

    //LOGIN, LOGOUT and RELOGIN
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed to AvatarUploadFragment's static handler, which gets the
        // request code and decides on its own whether the result is meant for it.
        AvatarUploadFragment.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Loads the avatar of the first stored user; doLogin keeps at most one, and with none get(0)
     * throws IndexOutOfBoundsException, so callers need a logged-in user.
     */
    public static void loadUserAvatarIntoImageView(Context context, ImageView target) {
        loadUserAvatarIntoImageView(context, userDao.loadAll().get(0), target);
    }

    public static void loadUserAvatarIntoImageView(Context context, User user, ImageView target) {
        Picasso picasso = Picasso.with(context.getApplicationContext());
        RequestCreator requestCreator;
        // A null or empty image URL loads the placeholder drawable instead of a remote image.
        if (user.getImage_url() == null || user.getImage_url().equals(""))
            requestCreator = picasso.load(R.drawable.placeholder_grey_big);
        else
            requestCreator = picasso.load(user.getImage_url());
        // The same placeholder shows while loading and on error; fit() waits for the target's
        // measured size and centerCrop fills it without distortion.
        requestCreator.placeholder(R.drawable.placeholder_grey_big).error(R.drawable.placeholder_grey_big).fit().centerCrop().into(target);
    }

    /**
     * A null context is silently ignored and a null URL shows a toast. If no app handles the URL,
     * startActivity throws ActivityNotFoundException to the caller, since nothing here catches it.
     */
    public static void openURL(Context context, String url) {
        if (context == null)
            return;
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } else
            Toast.makeText(context, R.string.should_not_happen, Toast.LENGTH_SHORT).show();

    }

    /**
     * Order of steps: the Facebook session ends, the stored user is deleted, the LOGEDIN flag is
     * cleared and the menu shows its login view; then doLogout tells the server and returns to the
     * deals tab.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
        userDao.deleteAll();
        editor.putBoolean("LOGEDIN", false).commit();
        navigationMenu.setLoginVisibility(View.VISIBLE);
        navigationMenu.setLogedinVisibility(View.GONE);
        doLogout();
    }

    /**
     * Performs only the server logout and navigation, leaving the local user, flag and menu
     * untouched.
     */
    public void doLogout() {
        MainActivity.apiClient.userLogout();
        showMainPagerFragment(0);
    }

    /**
     * Restores the session from the last stored user with mode "login". As onCreate calls this
     * before initFragmentManager, doLogin updates the menu and returns early, so no profile screen
     * opens and no push token is sent from this path.
     */
    private void reLogin() {
        if (userDao.loadAll().size() > 0) {
            doLogin(userDao.loadAll().get(userDao.loadAll().size() - 1), "login");
        }
    }

    /**
     * The user table is cleared before the insert so it always holds exactly this one user, which
     * the avatar loader reads by index 0. mode must not be null, since equals is called on it.
     */
    public void doLogin(User user, String mode) {
        userDao.deleteAll();
        userDao.insertOrReplace(user);
        editor.putBoolean("LOGEDIN", true).commit();
        setLogin(user);

        Fragment registerFragment = getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getSimpleName());
        Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
        // A visible register screen is popped, and a login screen under it too if one exists;
        // failing that, a visible login screen alone is popped, so the profile opens on top of
        // what came before.
        if (registerFragment instanceof RegisterFragment && registerFragment.isVisible()) {
            getSupportFragmentManager().popBackStackImmediate();
            if (loginFragment != null) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        } else if (loginFragment instanceof LoginFragment && loginFragment.isVisible()) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        if (dealbunnyFragmentManager == null) {
            return;
        }
        DealbunnyFragmentManager.FragmentTransactionSettings tSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
        tSettings.setAddToBackStack(true);
        // "firstLogin" opens the avatar upload screen; any other mode opens the profile.
        if (mode.equals("firstLogin"))
            dealbunnyFragmentManager.replaceFragment(new AvatarUploadFragment(), tSettings);
        else
            dealbunnyFragmentManager.replaceFragment(new ProfileFragment(), tSettings);

        // Re-sends the stored push id on each login; if none was registered yet, "0" is sent.
        registerAtServer(getRegistrationId());
    }

    /**
     * The menu text uses the given user, but the avatar comes from the first stored user, so the
     * user must already be saved, as doLogin does. The reloadAvatar broadcast reaches this
     * activity's receiver only while it is between onResume and onPause.
     */
    public void setLogin(User user) {
        navigationMenu.setLoginVisibility(View.GONE);
        navigationMenu.setLogedinVisibility(View.VISIBLE);
        navigationMenu.setUser_nameText(user.getUser_login());
        loadUserAvatarIntoImageView(this, navigationMenu.getAvatar());
        AvatarUploadFragment.sendLocalBroadCastReloadAvatar(this);
    }

    /**
     * Asks for the "daily_login" credit on every resume and shows "title: N Credits" unless the
     * count reads "null". org.json's getString turns a JSON null into the text "null", so both a
     * JSON null and that literal string are skipped. For example title "Login" with credit_count 5
     * shows "Login: 5 Credits". Failures are ignored and a missing key only prints a stack trace.
     */
    private static void requestDailyLogin(final Context context) {
        MainActivity.apiClient.addCreditWithKey("daily_login", null, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject response) {
                try {
                    JSONObject creditStatus = response.getJSONObject("results").getJSONObject("creditStatus");
                    if (!"null".equals(creditStatus.getString("credit_count"))) {
                        Toast.makeText(context, creditStatus.getString("title") + ": " + creditStatus.getString("credit_count") + " Credits", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int tag, Exception e, Object data) {

            }
        });
    }

    /**
     * Same flow with the "comment_item" key, but isNull skips the toast when credit_count is
     * missing or a JSON null; the full response is logged at error level first.
     */
    public static void requestNewCreditsByPost(final Context context) {
        MainActivity.apiClient.addCreditWithKey("comment_item", null, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject response) {
                try {
                    Log.e("DEALBUNNY", response.toString());
                    JSONObject creditStatus = response.getJSONObject("results").getJSONObject("creditStatus");
                    if (!creditStatus.isNull("credit_count")) {
                        Toast.makeText(context, creditStatus.getString("title") + ": " + creditStatus.getString("credit_count") + " Credits", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int tag, Exception e, Object data) {

            }
        });
    }
    //--------------

    //MISC
    public static void hideKeyboard(Activity activity) {
        // A null activity or no focused view does nothing. HIDE_NOT_ALWAYS leaves a keyboard the
        // user forced open, and the decor view then drops focus from whichever view held it.
        if (activity == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view == null)
            return;
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        activity.getWindow().getDecorView().clearFocus();
    }

    //PUSH
    public void registerForPush() {
        // "0" means no id is stored, so a new one is requested in the background; otherwise the
        // stored id is sent to the server again.
        regid = getRegistrationId();
        if (regid.equals("0"))
            registerBackground();
        else
            registerAtServer(getRegistrationId());

    }

    /**
     * gcm.register is a blocking network call, so it runs in an AsyncTask off the main thread. The
     * new id is stored and then sent; any exception is dropped, REGID stays "0", and the next
     * registerForPush tries again.
     */
    private void registerBackground() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }
                    regid = gcm.register(SENDER_ID);
                    setRegistrationId(regid);
                    registerAtServer(getRegistrationId());
                } catch (final Exception ex) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute(null, null, null);
    }


    /**
     * On a reply with "success" true, the server's token_id and the push id that was sent are
     * saved together; a missing token_id throws, is caught and logged, and nothing is saved.
     * Failures only log the tag.
     */
    public static void registerAtServer(final String regId) {
        MainActivity.apiClient.pushRegisterDeviceToken(regId,
                new WpApiClient.WpApiInterface() {

                    @Override
                    public void success(JSONObject response) {
                        try {
                            if (response.optBoolean("success")) {
                                editor.putString("TOKEN", response.getString("token_id")).putString("PUSH_ID", regId)
                                        .commit();
                            }
                        } catch (Exception e) {
                            Log.e("DEALBUNNY:", "ERROR: " + e);
                        }
                    }

                    @Override
                    public void failed(int tag, Exception e, Object data) {
                        Log.e("DEALBUNNY:", "ERROR: " + tag);
                    }
                });

    }

    /**
     * The "0" default is the sentinel that registerForPush checks for.
     */
    public static String getRegistrationId() {
        return prefs.getString("REGID", "0");
    }

    private void setRegistrationId(String regId) {
        editor.putString("REGID", regId).commit();
    }

    /**
     * Replaces the list's contents with the keys saved in preferences; when none are saved, the
     * list is left as it is. For example, a stored list of "laptop" and "tv" yields those two keys
     * in that order.
     */
    private void restoreDealAlarmKeys() {
        String keysString = prefs.getString("EINSTELLUNGEN_DEAL_KEYS", null);
        if (keysString != null) {
            String[] keys = JacksonUtil.fromString(keysString, String[].class);

            if (searchAlarmKeys == null) searchAlarmKeys = new ArrayList<String>();
            searchAlarmKeys.clear();
            searchAlarmKeys.addAll(Arrays.asList(keys));
        }
    }

    /**
     * Serialises the current keyword list into the shared editor, then posts it under "keywords"
     * to the server; success and failure are only logged.
     */
    public static void storeDealAlarmKeys() {
        String keysString = JacksonUtil.toString(searchAlarmKeys);
        editor.putString("EINSTELLUNGEN_DEAL_KEYS", keysString);

        Map<String, Object> post = new HashMap<String, Object>();
        post.put("keywords", searchAlarmKeys);
        apiClient.pushSaveTokenMetaData(post, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject response) {
                Log.i("keywords", "keywords transmitted. " + response.toString());
            }

            @Override
            public void failed(int tag, Exception e, Object data) {
                Log.e("keywords", Log.getStackTraceString(e));
            }
        });
    }

    /**
     * The receiver is registered only while the activity is in the foreground, and a daily credit
     * request goes out on every resume, not only the first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
        requestDailyLogin(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerReceiver in onResume, so broadcasts are not delivered while paused.
        unregisterReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        clearLastSearchInSharedPreferences();
        // cleanDeals reads dealDao, so initDatabase must have run for a stop to delete stale
        // deals.
        cleanDeals();
    }

    /**
     * The first call per process only records a start time. After that, deals are deleted once
     * more than one day has passed since the last stamp, and
     * the stamp is reset. It is checked only when the activity stops. The stamp is static, so it
     * restarts with each process.
     */
    private void cleanDeals() {
        if(cleanDealsTimer != null) {
            long lastTimeStamp = cleanDealsTimer.getMillis();
            long nowTimeStamp = DateTime.now().getMillis();
            if(nowTimeStamp - lastTimeStamp > DateUtils.DAY_IN_MILLIS) {
                Log.i("Deals", "Clean deals after 24h");
                dealDao.deleteAll();
                cleanDealsTimer = DateTime.now();
            }
        } else
            cleanDealsTimer = DateTime.now();
    }

    /**
     * First match wins: an open menu is closed; else a visible pager not on tab 0 returns to tab
     * 0; else the default handling pops the back stack or finishes. For example, on the vouchers
     * tab the first back goes to deals and the second leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (navigationMenu != null && navigationMenu.isOpened()) {
            navigationMenu.closeMenu();
        } else {
            Fragment mainPager = getSupportFragmentManager().findFragmentByTag("main_pager");
            if (mainPager instanceof MainPagerFragment && mainPager.isVisible()) {
                MainPagerFragment mainPagerFragment = (MainPagerFragment) mainPager;
                if (mainPagerFragment.getCurrentItem() != 0) {
                    mainPagerFragment.setCurrentItem(0);
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    //LISTENERS

    public View.OnClickListener navigationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deals and vouchers only switch pager tabs, and contact opens a mail app; each of
            // these closes the menu and returns early.
            if (v.equals(itemCurrentDeals)) {
                showMainPagerFragment(0);
                navigationMenu.closeMenu();
                return;
            } else if (v.equals(itemCurrentVouchers)) {
                showMainPagerFragment(1);
                navigationMenu.closeMenu();
                return;
            } else if (v.equals(itemContact)) {
                navigationMenu.closeMenu();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:support@contact.example?subject=Kontakt über Dealbunny App"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("Dealbunny", Log.getStackTraceString(ex));
                }
                return;
            }

            // The remaining choices build a fragment to put on the back stack; a tap that matches
            // nothing leaves it null, and the menu then stays open.
            Fragment fragment = null;
            DealbunnyFragmentManager.FragmentTransactionSettings tSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();

            if (v.equals(itemFavorit)) {
                fragment = new FavoritFragment();
                tSettings.setAddToBackStack(true);
            }
            if (v.equals(itemCategories)) {
                fragment = new FilterFragment();
                tSettings.setAddToBackStack(true);
            }
            if (v.equals(itemSettings)) {
                fragment = new SettingsFragment();
                tSettings.setAddToBackStack(true);
            }
            if (v.equals(itemHelpFAQ)) {
                fragment = new FAQFragment();
                tSettings.setAddToBackStack(true);
            }
            switch (v.getId()) {
                case R.id.menu_login:
                    fragment = new LoginFragment();
                    // Tagged with the class name so doLogin can find it and pop it after a
                    // successful login.
                    tSettings.setFragmentTag(LoginFragment.class.getSimpleName());
                    tSettings.setAddToBackStack(true);
                    break;
                case R.id.menu_avatar:
                case R.id.menu_logedin:
                    fragment = new ProfileFragment();
                    tSettings.setAddToBackStack(true);
                    break;
            }
            if (fragment != null) {
                getDealbunnyFragmentManager().replaceFragment(fragment, tSettings);
                navigationMenu.closeMenu();
            }
        }
    };

    /**
     * On "reloadAvatar" the menu avatar is reloaded from the first stored user.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("reloadAvatar".equals(intent.getAction())) {
                    loadUserAvatarIntoImageView(MainActivity.this, navigationMenu.getAvatar());
                }
            }
        }
    };

    /**
     * Uses the in-process LocalBroadcastManager with the "reloadAvatar" action; a failure is
     * logged rather than breaking onResume.
     */
    private void registerReceiver() {

        IntentFilter intentFilter = new IntentFilter("reloadAvatar");
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            Log.e("DEALBUNNY:", Log.getStackTraceString(e));
        }
    }

    private void unregisterReceiver() {

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        } catch (Exception e) {
            Log.e("DEALBUNNY:", Log.getStackTraceString(e));
        }
    }

    @Override
    public DealbunnyFragmentManager getDealbunnyFragmentManager() {
        // Fragments reach the manager through IDealbunnyFragmentManager; it is null until
        // initFragmentManager runs in onCreate.
        return this.dealbunnyFragmentManager;
    }
}
