/*
 * Shows a paged, searchable coupon list with a search-box header, pull-to-refresh and load-more
 * paging, and opens a coupon pager fragment when an entry is tapped. Every load goes through
 * loadCoupons, which sets isLoading and lastUpdate, asks MainActivity.apiClient for the current
 * page, and passes the JSON to AsyncResponseHandler. That task parses and stores the coupons in
 * the background, then on the main thread appends them to the shared list, clears isLoading and
 * calls loadingFinished to stop the spinners. The list, page counter, loading flag, last update
 * time and the single instance are static, so they outlive the view. Favorites are read from the
 * favorite DAO on each resume and after each like or dislike.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.costum.android.widget.LoadMoreListView;
import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomCoupon;
import com.dalvenex.dealbunny.android.fragments.interfaces.IMasterFragment;
import com.dalvenex.dealbunny.android.fragments.interfaces.MasterFragmentReadyListener;
import com.dalvenex.dealbunny.android.network.CouponsResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.dalvenex.dealbunny.android.utils.SwipeToRefreshUtil;
import com.dalvenex.dealbunny.android.views.adapter.CouponAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class CouponsFragment extends Fragment implements IMasterFragment{
    // General
    private final static String TAG = CouponsFragment.class.getSimpleName();
    /**
     * The one instance handed out by newInstance, so its non-static fields also persist between
     * navigations.
     */
    private static CouponsFragment instance = null;
    /**
     * Bundle key under which onSaveInstanceState stores the search field's state; onCreateView
     * reads it back.
     */
    private static final String SAVE_STATE_SEARCH_TEXT = "searchEditText";

    /**
     * Public formatters, reassigned each time onCreateView runs. sdf and sdf2 use a day.month.year
     * pattern and sdf3 a time pattern, and all three stay null until the first view is created.
     */
    public static SimpleDateFormat sdf;
    public static SimpleDateFormat sdf2;
    public static SimpleDateFormat sdf3;

    // Ui
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Its footer triggers onLoadMore for paging, and headerView holds the search box.
     */
    private LoadMoreListView listView;
    private RelativeLayout headerView;

    // Data
    private static int currentPage = 1;
    /**
     * Shared coupon list, static so it survives view recreation. It is emptied when the search
     * text changes and before a page-1 response replaces existing data.
     */
    public static List<CustomCoupon> couponsListOfCouponsFragmentStatic = new
            ArrayList<CustomCoupon>();
    /**
     * While this is null, like and dislike do nothing, so they only work after onResume has run
     * loadFavoriteIdSet.
     */
    private List<CustomCoupon> couponFavorites;
    /**
     * True from the start of a request until its response is handled or it fails. While it is set,
     * loadCoupons refuses every call, including forced ones, and onLoadMore does not advance the
     * page.
     */
    private static boolean isLoading;
    /**
     * True between onResume and onPause.
     */
    public static Boolean active = false;
    /**
     * Id of the last tapped entry, which getDetailFragment prefers over the first list item; 0
     * means nothing has been tapped yet.
     */
    private static long lastDetailCouponId;
    /**
     * Listener parked by onDetailRequest while the list is empty. The next handled response
     * notifies it once and then clears it.
     */
    private MasterFragmentReadyListener masterFragmentReadyListener;

    // Settings
    private static DateTime lastUpdate;

    // Extras
    private CouponAdapter couponAdapter;
    private SwitchCompat couponAlarmSwitch;
    private EditText searchEditText;
    private Button delete;

    /**
     * Creates the fragment only on the first call and returns that same object afterwards.
     */
    public static CouponsFragment newInstance(){
        if(instance == null){
            instance = new CouponsFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupons, container, false);
        sdf = new SimpleDateFormat("dd.MM.yyyy");
        sdf2 = new SimpleDateFormat("dd.MM.yyyy");
        sdf3 = new SimpleDateFormat("HH:mm 'Uhr'");
        // The search layout is inflated without a parent and added below as the list header, so it
        // scrolls with the entries.
        headerView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout
                .searchbox, null);
        searchEditText = (EditText) headerView.findViewById(R.id.searchbox_edit_text);
        delete = (Button) headerView.findViewById(R.id.searchbox_delete);
        searchEditText.setHint(getString(R.string.coupons_search_hint));
        couponAlarmSwitch = (SwitchCompat) headerView.findViewById(R.id.searchbox_alarm_switch);
        loadingView = view.findViewById(R.id.loading_wrapper);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id
                .coupons_swipe_refresh_layout);
        listView = (LoadMoreListView) view.findViewById(R.id.coupons_listView);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        SwipeToRefreshUtil.setColors(swipeRefreshLayout, getResources());

        // Bind search functionality
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is cleared before the forced load, so loadCoupons sees no search text;
                // if a search was active, it empties the list and resets oldSearch.
                MainActivity.hideKeyboard(getActivity());
                searchEditText.setText("");
                currentPage = 1;
                loadCoupons("", true);
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A submitted search always restarts at page 1 and is forced past the five-minute
                // lock. Returning false leaves the editor's default action handling in place.
                MainActivity.hideKeyboard(getActivity());
                currentPage = 1;
                loadCoupons(searchEditText.getText().toString(), true);
                return false;
            }
        });
        couponAlarmSwitch.setOnCheckedChangeListener(alarmKeyOnCheckedChangeListener);

        // Restore search string
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_SEARCH_TEXT)) {
            searchEditText.onRestoreInstanceState(savedInstanceState.getParcelable
                    (SAVE_STATE_SEARCH_TEXT));
        } else {
            searchEditText.setText(MainActivity.prefs.getString("LAST_SEARCH_COUPON", ""));
        }

        // Coupons Listview
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            public void onLoadMore() {
                // Paging calls are forced, so the five-minute lock never blocks them. A running
                // load refuses the call, so the page is counted only when none runs.
                if (!isLoading) {
                    currentPage++;
                }
                loadCoupons(true);
            }
        });
        // The header is added before setAdapter, which older Android versions require.
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(onItemClickListener);
        couponAdapter = new CouponAdapter();
        couponAdapter.setCouponList(couponsListOfCouponsFragmentStatic);
        couponAdapter.setOnItemButtonClickListener(onItemButtonClickListener);
        listView.setAdapter(couponAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume marks the fragment active, refreshes favorites and requests an unforced
        // reload, which the five-minute lock skips if the last load was recent.
        active = true;
        loadFavoriteIdSet();

        // Entries kept from an earlier view are shown at once, so the loading overlay is hidden
        // without waiting for the reload.
        if(couponsListOfCouponsFragmentStatic.size () != 0 && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        reloadCoupons(false);
    }

    @Override
    public void onPause(){
        super.onPause();
        MainActivity.hideKeyboard(getActivity());
        active = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the static flag so a later view is not blocked by a load that was still running
        // when this one was destroyed.
        isLoading = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Store the search field state so it can be restored in onCreateView
            Parcelable searchTextParcelable = searchEditText.onSaveInstanceState();
            outState.putParcelable(SAVE_STATE_SEARCH_TEXT, searchTextParcelable);
        }
    }

    private final View.OnClickListener onItemButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only views tagged with a CustomCoupon are handled. The like button toggles favorite
            // state according to the adapter's current favorites, and other view ids are ignored.
            if (v == null) {
                return;
            }
            CustomCoupon coupon = null;
            if (v.getTag() instanceof CustomCoupon) {
                coupon = ((CustomCoupon) v.getTag());
            }
            if (coupon == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.couponlist_entry_like:
                    if (couponAdapter.isFavorite(coupon)) {
                        dislike(coupon);
                    } else {
                        like(coupon);
                    }
                    break;
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener alarmKeyOnCheckedChangeListener = new
            CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Checking the switch adds the current search text to
                // MainActivity.searchAlarmKeys, persists the keys and shows a toast at the top. If
                // the text is already present, nothing is added and no toast appears.
                if(!MainActivity.searchAlarmKeys.contains(searchEditText.getText().toString())) {
                    MainActivity.searchAlarmKeys.add(searchEditText.getText().toString());
                    MainActivity.storeDealAlarmKeys();
                    Toast t = Toast.makeText(getActivity(), R.string.deal_search_saved,
                            Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    t.show();
                }
            } else {
                // Unchecking removes the text and persists the keys, but only if the text is
                // present.
                if(MainActivity.searchAlarmKeys.contains(searchEditText.getText().toString())) {
                    MainActivity.searchAlarmKeys.remove(searchEditText.getText().toString());
                    MainActivity.storeDealAlarmKeys();
                }
            }
        }
    };

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView
            .OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The id is remembered even when navigation is skipped, so getDetailFragment later
            // returns this coupon. Navigation happens only if the activity offers a fragment
            // manager and no load is running, and the detail is pushed onto the back stack under
            // this class's name.
            CustomCouponPagerFragment fragment = CustomCouponPagerFragment.newInstance(id);
            lastDetailCouponId = id;
            if(getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager &&
               !isLoading) {
                DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings =
                        new DealbunnyFragmentManager.FragmentTransactionSettings();
                fragmentTransactionSettings.setAddToBackStack(true);
                fragmentTransactionSettings.setBackStackName(getClass().getCanonicalName());
                ((DealbunnyFragmentManager.IDealbunnyFragmentManager)getActivity())
                        .getDealbunnyFragmentManager()
                        .replaceDetailFragment(fragment, fragmentTransactionSettings);
            }
        }
    };

    // If user swipes to refresh
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout
            .OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A swipe forces a page-1 reload past the five-minute lock.
            reloadCoupons(true);
        }
    };

    /**
     * Saves the coupon as a favorite, shows the liked dialog, then reloads every favorite so the
     * adapter matches the database. Returns early for a null coupon or before favorites were first
     * loaded.
     */
    public void like(CustomCoupon coupon) {
        if (coupon == null || couponFavorites == null){
            return;
        }
        MainActivity.customCouponFavoriteDao.insertOrReplace(coupon);
        FavoritFragment.showLikedDialog(getActivity());
        if (couponAdapter != null) {
            couponFavorites = MainActivity.customCouponFavoriteDao.loadAll();
            couponAdapter.setCouponFavorites(couponFavorites);
        }
    }

    /**
     * Same as like but deletes the favorite by id and shows no dialog.
     */
    public void dislike(CustomCoupon coupon) {
        if (coupon == null || couponFavorites == null){
            return;
        }
        MainActivity.customCouponFavoriteDao.deleteByKey(coupon.getId());
        if (couponAdapter != null) {
            couponFavorites = MainActivity.customCouponFavoriteDao.loadAll();
            couponAdapter.setCouponFavorites(couponFavorites);
        }
    }

    /**
     * The swipe spinner is started only when entries are already shown. The load restarts at page
     * 1 with the current box text.
     */
    public void reloadCoupons(boolean forceReloading){
        if (couponsListOfCouponsFragmentStatic.size() > 0 && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        currentPage = 1;
        loadCoupons(forceReloading);
    }

    /**
     * Returns at once while a load is running, so callers clear isLoading first. When loadCoupons
     * refuses a call during a load, this call does nothing, and the running load's completion
     * resets the footer, overlay and spinner instead.
     */
    public void loadingFinished() {
        if (isLoading) {
            return;
        }
        listView.onLoadMoreComplete();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        Log.i("Coupons", "Loading finished");
    }

    /**
     * Uses the box text when it is non-empty, otherwise an empty search string.
     */
    public void loadCoupons(boolean forceReloading){
        if (searchEditText != null && searchEditText.getText().length() > 0) {
            loadCoupons(searchEditText.getText().toString(), forceReloading);
        } else {
            loadCoupons("",forceReloading);
        }
    }

    public void loadCoupons(final String searchString, boolean forceReloading) {
        if (isLoading) {
            Log.i("Coupons", "Is already loading");
            this.loadingFinished();
            return;
        }
        // Example: a last load 100,000 ms ago is under the 300,000 ms limit, so an unforced call
        // stops here; at 301,000 ms it goes ahead.
        if (lastUpdate != null) {
            long lastUpdateMillis = lastUpdate.getMillis();
            // Skip reloading within five minutes of the last load unless forced
            if (DateTime.now().getMillis() - lastUpdateMillis <
                    300000L && !forceReloading) {
                Log.i("Coupons", "Loading Time Lock");
                CouponsFragment.this.loadingFinished();
                return;
            }
        }
        // The flag and timestamp are set before the request, so the lock counts from the start of
        // a load, including one that later fails.
        isLoading = true;
        lastUpdate = DateTime.now();
        Log.i("Coupons", "Loading");
        // Persists the search string so onCreateView can restore it when no saved state exists;
        // commit writes synchronously.
        MainActivity.editor.putString("LAST_SEARCH_COUPON", searchString).commit();
        final String cacheType = "coupons_bucket";
        final String intervalType = "all";
        // Decides whether old results must go. Example: oldSearch "shoes" with box text "bags"
        // empties the list and keeps paging on fresh results. Box text "shoes" again keeps the
        // list, so the page is appended. An empty box after "shoes" empties the list and sets
        // oldSearch to null.
        if (searchEditText != null && searchEditText.getText().length() > 0) {
            if (oldSearch == null || !oldSearch.equals(searchString)) {
                if (couponsListOfCouponsFragmentStatic != null) {
                    couponsListOfCouponsFragmentStatic.clear();
                }
                if (couponAdapter != null) {
                    couponAdapter.notifyDataSetChanged();
                }
            }
            oldSearch = searchString;
        } else if(oldSearch != null && oldSearch.length() > 0) {
            couponsListOfCouponsFragmentStatic.clear();
            if (couponAdapter != null) {
                couponAdapter.notifyDataSetChanged();
            }
            oldSearch = null;
        }
        MainActivity.apiClient.getCouponByPage(currentPage, intervalType, searchString, cacheType,
                new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject jsonObject) {
                new AsyncResponseHandler(currentPage, searchString).execute(jsonObject);
            }

            @Override
            public void failed(int statuscode, Exception e, Object result) {
                // The flag is cleared first so loadingFinished can reset the spinners. lastUpdate
                // stays set, so unforced loads remain locked for five minutes.
                Log.e(TAG, e.toString());
                isLoading = false;
                CouponsFragment.this.loadingFinished();
            }
        });
    }

    /**
     * Search string of the last load that had box text, or null once an empty search has cleared
     * the list.
     */
    private String oldSearch = null;

    /**
     * Uses couponAdapter, so it must run after onCreateView.
     */
    private void loadFavoriteIdSet() {
        couponFavorites = MainActivity.customCouponFavoriteDao.loadAll();
        couponAdapter.setCouponFavorites(couponFavorites);
    }

    @Override
    public void onDetailRequest(MasterFragmentReadyListener masterFragmentReadyListener) {
        if(couponsListOfCouponsFragmentStatic == null ||
           couponsListOfCouponsFragmentStatic.size() <= 0){
            this.masterFragmentReadyListener = masterFragmentReadyListener;
        } else {
            masterFragmentReadyListener.onMasterReady(this);
        }
    }

    @Override
    public Fragment getDetailFragment() {
        long couponId;
        if(0L != lastDetailCouponId){
            couponId = lastDetailCouponId;
        } else if(couponsListOfCouponsFragmentStatic != null &&
                    couponsListOfCouponsFragmentStatic.size() > 0) {
            couponId = couponsListOfCouponsFragmentStatic.get(0).getId();
        } else {
            couponId = -1L;
        }

        if(couponId == -1L){
            return null;
        }
        return CustomCouponPagerFragment.newInstance(couponId);
    }

    /**
     * Parses the response and updates the database on the background thread. onPostExecute then
     * updates the shared list and hands it to the adapter on the main thread.
     */
    class AsyncResponseHandler extends AsyncTask<JSONObject, Void, List<CustomCoupon>> {
        private int currentPage;
        private String searchString;
        /**
         * Set in the background when a page-1 response replaces existing data, and read in
         * onPostExecute so the shared list is cleared on the main thread before appending.
         */
        private boolean clearOldList;

        public AsyncResponseHandler(int currentPage, String searchString) {
            this.currentPage = currentPage;
            this.searchString = searchString;
        }

        @Override
        protected List<CustomCoupon> doInBackground(JSONObject... params) {
            // Exactly one JSON object is expected. Anything else yields null, which onPostExecute
            // treats as no new entries.
            if (params == null || params.length != 1) {
                return null;
            }
            try {
                CouponsResponse couponsResponse = JacksonUtil.fromString(params[0].toString(),
                        CouponsResponse.class);
                List<CustomCoupon> coupons = null;
                if (couponsResponse != null && couponsResponse.getResults() != null && couponsResponse
                        .getResults().getCoupons() != null) {
                    coupons = couponsResponse.getResults().getCoupons();
                    // A page-1 response while the list has entries wipes the coupon table and
                    // marks the list for clearing, so a refresh replaces rather than appends;
                    // later pages only add.
                    if (currentPage == 1 && couponsListOfCouponsFragmentStatic.size() > 0) {
                        MainActivity.customCouponDao.deleteAll();
                        clearOldList = true;
                    }
                    // Search results are stored with showInList false and plain listings with
                    // true. Entries without an id are skipped here and again in onPostExecute.
                    boolean isSearch = searchString.length() > 0;
                    for (CustomCoupon coupon : coupons) {
                        if (coupon.getId() != null) {
                            coupon.setShowInList(!isSearch);
                            MainActivity.customCouponDao.insertOrReplace(coupon);
                        }
                    }
                }
                return coupons;
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<CustomCoupon> coupons) {
            // The waiting listener is notified even when the response brought no coupons.
            if(masterFragmentReadyListener != null){
                masterFragmentReadyListener.onMasterReady(CouponsFragment.this);
                masterFragmentReadyListener = null;
            }

            if (coupons != null) {
                if (clearOldList) {
                    couponsListOfCouponsFragmentStatic.clear();
                }
                for (CustomCoupon coupon : coupons) {
                    if (coupon.getId() != null) {
                        couponsListOfCouponsFragmentStatic.add(coupon);
                    }
                }
            }
            if (couponAdapter != null) {
                couponAdapter.setCouponFavorites(couponFavorites);
                couponAdapter.setCouponList(couponsListOfCouponsFragmentStatic);
            }
            // Must be cleared before loadingFinished, which returns early while the flag is set.
            isLoading = false;
            CouponsFragment.this.loadingFinished();
        }
    }
}
