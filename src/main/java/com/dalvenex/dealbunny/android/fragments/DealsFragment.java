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
import com.dalvenex.dealbunny.android.database.Category;
import com.dalvenex.dealbunny.android.database.CategoryDao;
import com.dalvenex.dealbunny.android.database.CustomDeal;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.database.DealMeta;
import com.dalvenex.dealbunny.android.fragments.interfaces.IMasterFragment;
import com.dalvenex.dealbunny.android.fragments.interfaces.MasterFragmentReadyListener;
import com.dalvenex.dealbunny.android.network.DealsResponse;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.dalvenex.dealbunny.android.utils.SwipeToRefreshUtil;
import com.dalvenex.dealbunny.android.views.adapter.DealsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Start screen: the deals list with the search box as list header, paging, swipe-to-refresh, an
 * alarm switch for the current search term and date separator rows. Only deals of the categories
 * enabled in the category filter are requested. As IMasterFragment it also supplies the detail
 * fragment for a master/detail layout.
 */
public class DealsFragment extends Fragment implements IMasterFragment {
    // General
    private final static String TAG = DealsFragment.class.getSimpleName();
    private static DealsFragment instance = null;
    private static final String SAVE_STATE_SEARCH_TEXT = "searchEditText";

    // Ui
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreListView listView;
    private RelativeLayout headerView;

    // Data
    private static int currentPage = 1;
    /**
     * The loaded deals in the server's order, without separator rows. DealsPagerFragment pages
     * through this list. It is changed only on the main thread.
     */
    public static List<Deal> dealsList = new ArrayList<Deal>();
    private List<Deal> dealFavorites;
    /**
     * Guards against overlapping requests. It is set in loadDeals and cleared by the failure
     * callback, onPostExecute and onDestroy.
     */
    private static boolean isLoading;
    private static long lastDetailDealId;
    private MasterFragmentReadyListener masterFragmentReadyListener;

    // Settings
    private static DateTime lastUpdate;
    /**
     * Categories sent with the last request; a change in the category filter forces a reload.
     */
    private static String lastCategories;
    /**
     * Last search term applied to the list; null while the list is unfiltered.
     */
    private static String oldSearch = null;

    // Extras
    private DealsAdapter dealsAdapter;
    private SwitchCompat dealAlarmSwitch;
    private EditText searchEditText;
    private Button delete;

    /**
     * Always returns the same fragment once it has been created. The page, loading flag, deal
     * list and last update time are static, so they outlive both the view and the fragment.
     */
    public static DealsFragment newInstance(){
        if(instance == null){
            instance = new DealsFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deals, container, false);
        // Inflated without a parent because it becomes a list header. onItemClick reads the row
        // item, so the header offset does not matter there.
        headerView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout
                .searchbox, null);
        searchEditText = (EditText) headerView.findViewById(R.id.searchbox_edit_text);
        delete = (Button) headerView.findViewById(R.id.searchbox_delete);
        searchEditText.setHint(getString(R.string.deals_search_hint));
        dealAlarmSwitch = (SwitchCompat) headerView.findViewById(R.id.searchbox_alarm_switch);
        loadingView = view.findViewById(R.id.loading_wrapper);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id
                .deals_swipe_refresh_layout);
        listView = (LoadMoreListView) view.findViewById(R.id.deals_listView);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        SwipeToRefreshUtil.setColors(swipeRefreshLayout, getResources());

        // Bind search functionality
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.hideKeyboard(getActivity());
                searchEditText.setText("");
                currentPage = 1;
                loadDeals("", true);
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                MainActivity.hideKeyboard(getActivity());
                currentPage = 1;
                loadDeals(searchEditText.getText().toString(), true);
                return false;
            }
        });
        dealAlarmSwitch.setOnCheckedChangeListener(alarmKeyOnCheckedChangeListener);

        // Restore search string
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_SEARCH_TEXT)) {
            searchEditText.onRestoreInstanceState(savedInstanceState.getParcelable
                    (SAVE_STATE_SEARCH_TEXT));
        } else {
            searchEditText.setText(MainActivity.prefs.getString("LAST_SEARCH", ""));
        }

        // Deals Listview
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            public void onLoadMore() {
                // Paging calls are forced, so the five-minute lock never blocks them.
                currentPage++;
                loadDeals(true);
            }
        });
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(onItemClickListener);
        dealsAdapter = new DealsAdapter(DateTimeUtil.getGermanDateFormat());
        dealsAdapter.setDealList(withSeparators(dealsList));
        dealsAdapter.setOnItemButtonClickListener(onItemButtonClickListener);
        listView.setAdapter(dealsAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFavorites();

        // A list kept from an earlier view is shown at once instead of behind the loading view.
        if(dealsList.size() != 0 && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // Not forced, so returning within five minutes of the last load does not trigger a
        // request unless the category filter has changed.
        reloadDeals(false);
    }

    @Override
    public void onPause(){
        super.onPause();
        MainActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        isLoading = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && searchEditText != null) {
            Parcelable searchTextParcelable = searchEditText.onSaveInstanceState();
            outState.putParcelable(SAVE_STATE_SEARCH_TEXT, searchTextParcelable);
        }
    }

    private final View.OnClickListener onItemButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row buttons carry their deal as tag; taps without one are ignored.
            if (v == null || !(v.getTag() instanceof Deal)) {
                return;
            }
            Deal deal = (Deal) v.getTag();
            switch (v.getId()) {
                case R.id.deals_entry_like:
                    if (dealsAdapter.isFavorite(deal)) {
                        dislike(deal);
                    } else {
                        like(deal);
                    }
                    break;
                case R.id.deals_entry_comments:
                    showDetail(CommentsFragment.newInstance(deal.getId().intValue()));
                    break;
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener alarmKeyOnCheckedChangeListener = new
            CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String key = searchEditText.getText().toString();
            if (isChecked) {
                if(!MainActivity.searchAlarmKeys.contains(key)) {
                    MainActivity.searchAlarmKeys.add(key);
                    MainActivity.storeDealAlarmKeys();
                    Toast t = Toast.makeText(getActivity(), R.string.deal_search_saved,
                            Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    t.show();
                }
            } else {
                if(MainActivity.searchAlarmKeys.contains(key)) {
                    MainActivity.searchAlarmKeys.remove(key);
                    MainActivity.storeDealAlarmKeys();
                }
            }
        }
    };

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView
            .OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            // The header, the footer and the date separator rows open nothing.
            if (!(item instanceof Deal) || DealsAdapter.SEPARATOR_TYPE_KEY.equalsIgnoreCase((
                    (Deal) item).getPost_type())) {
                return;
            }
            Deal deal = (Deal) item;
            // Marks the deal as read, which hides its opened marker in the list.
            DealMeta dealMeta = new DealMeta();
            dealMeta.setId(deal.getId());
            dealMeta.setPost_date(deal.getPost_date());
            dealMeta.setOpened(true);
            MainActivity.dealMetaDao.insertOrReplace(dealMeta);
            dealsAdapter.notifyDataSetChanged();

            // Remembered so getDetailFragment can reopen the same deal.
            lastDetailDealId = deal.getId();
            showDetail(DealsPagerFragment.newInstance(deal.getId(), 0));
        }
    };

    private void showDetail(Fragment fragment) {
        if(getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
            DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings =
                    new DealbunnyFragmentManager.FragmentTransactionSettings();
            fragmentTransactionSettings.setAddToBackStack(true);
            fragmentTransactionSettings.setBackStackName(getClass().getCanonicalName());
            ((DealbunnyFragmentManager.IDealbunnyFragmentManager)getActivity())
                    .getDealbunnyFragmentManager()
                    .replaceDetailFragment(fragment, fragmentTransactionSettings);
        }
    }

    // If user swipes to refresh
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout
            .OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadDeals(true);
        }
    };

    public void like(Deal deal) {
        MainActivity.dealFavoriteDao.insertOrReplace(deal);
        FavoritFragment.showLikedDialog(getActivity());
        loadFavorites();
    }

    public void dislike(Deal deal) {
        MainActivity.dealFavoriteDao.deleteByKey(deal.getId());
        loadFavorites();
    }

    private void loadFavorites() {
        dealFavorites = MainActivity.dealFavoriteDao.loadAll();
        dealsAdapter.setDealFavorites(dealFavorites);
    }

    public void reloadDeals(boolean forceReloading){
        // The refresh spinner is used only over existing content; an empty list shows loadingView
        // instead.
        if (dealsList.size() > 0 && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // Page 1 makes the response replace the deal table and the list.
        currentPage = 1;
        loadDeals(forceReloading);
    }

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
    }

    public void loadDeals(boolean forceReloading){
        loadDeals(searchEditText != null ? searchEditText.getText().toString() : "",
                forceReloading);
    }

    public void loadDeals(final String searchString, boolean forceReloading) {
        if (isLoading) {
            Log.i("Deals", "Is already loading");
            loadingFinished();
            return;
        }
        final String categories = enabledCategories();
        if (lastUpdate != null && categories.equals(lastCategories)) {
            // Skip reloading within five minutes of the last load unless forced
            if (DateTime.now().getMillis() - lastUpdate.getMillis() < 300000L && !forceReloading) {
                Log.i("Deals", "Loading Time Lock");
                loadingFinished();
                return;
            }
        }
        isLoading = true;
        lastUpdate = DateTime.now();
        lastCategories = categories;
        // Persisted before the request; MainActivity clears it on start and stop.
        MainActivity.editor.putString("LAST_SEARCH", searchString).commit();
        // A new term, or going from a term back to none, empties the list right away and starts
        // again at page 1.
        if (searchString.length() > 0 ? !searchString.equals(oldSearch) : oldSearch != null) {
            currentPage = 1;
            dealsList.clear();
            dealsAdapter.setDealList(dealsList);
        }
        oldSearch = searchString.length() > 0 ? searchString : null;

        final int page = currentPage;
        MainActivity.apiClient.getPostByPage(MainActivity.apiClient.mainURL, page, categories,
                searchString, "deals_bucket", "post", new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject jsonObject) {
                new AsyncResponseHandler(page, searchString).execute(jsonObject);
            }

            @Override
            public void failed(int statuscode, Exception e, Object result) {
                Log.e(TAG, String.valueOf(e));
                isLoading = false;
                DealsFragment.this.loadingFinished();
            }
        });
    }

    /**
     * The ids of the categories enabled in the category filter, comma separated. Empty, which the
     * api client sends as "all", while the filter holds no enabled category.
     */
    private static String enabledCategories() {
        List<Category> enabled = MainActivity.catDao.queryBuilder()
                .where(CategoryDao.Properties.Enabled.eq(true)).build().list();
        StringBuilder categories = new StringBuilder();
        for (Category category : enabled) {
            if (categories.length() > 0) {
                categories.append(",");
            }
            categories.append(category.getId());
        }
        return categories.toString();
    }

    /**
     * Puts a separator row (a Deal with the separator post type and the day's date) before the
     * first deal and wherever the day changes.
     */
    private static List<Deal> withSeparators(List<Deal> deals) {
        List<Deal> rows = new ArrayList<Deal>();
        DateTime currentDay = null;
        for (Deal deal : deals) {
            DateTime day = new DateTime(deal.getPost_date()).withTimeAtStartOfDay();
            if (!day.equals(currentDay)) {
                Deal separator = new Deal();
                separator.setPost_date(deal.getPost_date());
                separator.setPost_type(DealsAdapter.SEPARATOR_TYPE_KEY);
                rows.add(separator);
                currentDay = day;
            }
            rows.add(deal);
        }
        return rows;
    }

    @Override
    public void onDetailRequest(MasterFragmentReadyListener masterFragmentReadyListener) {
        // With no deals yet, the listener is held and called once after the next response.
        if(dealsList.size() <= 0){
            this.masterFragmentReadyListener = masterFragmentReadyListener;
        } else {
            masterFragmentReadyListener.onMasterReady(this);
        }
    }

    @Override
    public Fragment getDetailFragment() {
        long dealId;
        if(0L != lastDetailDealId){
            dealId = lastDetailDealId;
        } else if(dealsList.size() > 0) {
            dealId = dealsList.get(0).getId();
        } else {
            return null;
        }
        return DealsPagerFragment.newInstance(dealId, 0);
    }

    /**
     * Turns the posts into Deal rows on a background thread, as the widget's UpdateWidgetService
     * does. onPostExecute stores them and updates the list on the main thread.
     */
    class AsyncResponseHandler extends AsyncTask<JSONObject, Void, List<Deal>> {
        private int page;
        private String searchString;

        public AsyncResponseHandler(int page, String searchString) {
            this.page = page;
            this.searchString = searchString;
        }

        @Override
        protected List<Deal> doInBackground(JSONObject... params) {
            try {
                DealsResponse dealsResponse = JacksonUtil.fromString(params[0].toString(),
                        DealsResponse.class);
                if (dealsResponse == null || dealsResponse.getResults() == null ||
                    dealsResponse.getResults().getPosts() == null) {
                    return null;
                }
                // Search results are stored with showInList false, so the widget skips them.
                boolean isSearch = searchString.length() > 0;
                List<Deal> deals = new ArrayList<Deal>();
                for (CustomDeal post : dealsResponse.getResults().getPosts()) {
                    Deal deal = new Deal();
                    deal.setId(Long.parseLong(post.getPost_id()));
                    deal.setPost_type("post");
                    deal.setPost_date(DateTimeUtil.parseDateWithGermanTimeZone(post.getPost_date()));
                    deal.setPost_modified(deal.getPost_date());
                    deal.setPost_title(post.getPost_title());
                    deal.setGuid(post.getPost_data().getItem_content_link());
                    deal.setPost_thumb(post.getPost_thumbnail());
                    deal.setPost_image(post.getPost_image());
                    deal.setComment_count(Integer.parseInt(post.getPost_data().getComment_count()));
                    deal.setClickout_link(post.getPost_data().getClickout_link());
                    deal.setPost_permalink(post.getPost_permalink());
                    deal.setSpecial(post.getPost_data().getHighlight() != null);
                    deal.setSpecial_text(post.getPost_data().getHighlight());
                    deal.setShowInList(!isSearch);
                    String cat = "";
                    for (CustomDeal.DealCategory category : post.getCategories()) {
                        cat += "!" + category.getTerm_id() + ",";
                    }
                    deal.setCat_id(cat);
                    deal.setPost_likecount(post.getPost_data().getLiked());
                    deals.add(deal);
                }
                return deals;
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Deal> deals) {
            if (deals != null) {
                // The first page replaces earlier data.
                if (page == 1) {
                    MainActivity.dealDao.deleteAll();
                    dealsList.clear();
                }
                for (Deal deal : deals) {
                    // Read deals are reset after 30 days, as the widget does.
                    DealMeta dealMeta = MainActivity.dealMetaDao.load(deal.getId());
                    if (dealMeta != null && dealMeta.getPost_date().getTime() <
                            deal.getPost_date().getTime() - 2592000000L) {
                        dealMeta.setPost_date(deal.getPost_date());
                        dealMeta.setOpened(false);
                        MainActivity.dealMetaDao.insertOrReplace(dealMeta);
                    }
                    MainActivity.dealDao.insertOrReplace(deal);
                    dealsList.add(deal);
                }
            }
            if (dealsAdapter != null) {
                dealsAdapter.setDealList(withSeparators(dealsList));
            }
            isLoading = false;
            DealsFragment.this.loadingFinished();

            // Fires the pending ready listener once after any response.
            if(masterFragmentReadyListener != null){
                masterFragmentReadyListener.onMasterReady(DealsFragment.this);
                masterFragmentReadyListener = null;
            }
        }
    }
}
