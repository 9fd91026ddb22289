/*
 * Shows a paged list of promotions in two tabs, all campaigns and the ones the user took part in,
 * and opens a detail pager when an entry is tapped. onCreateView wires up the list, the tabs and
 * swipe refresh, then loadPromotions asks the API client for a page. Its success callback hands
 * the JSON to AsyncResponseHandler, which parses posts off the main thread, can merge in extra
 * offers fetched synchronously from an external offers endpoint and its lazy follow-up calls, and
 * then writes the result into the static lists and the adapter in onPostExecute. The lists, the
 * loading flag, the last-update time and the last opened ids are static, so they outlive the view
 * and are shared by the single instance newInstance hands out. Every load attempt ends in
 * loadingFinished, which hides the spinners only when no request is still pending.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.costum.android.widget.LoadMoreListView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.dalvenex.apptrack.OPAppTrack;
import com.dalvenex.apptrack.OPUtils;
import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomPromotion;
import com.dalvenex.dealbunny.android.fragments.interfaces.IMasterFragment;
import com.dalvenex.dealbunny.android.fragments.interfaces.MasterFragmentReadyListener;
import com.dalvenex.dealbunny.android.network.PromotionResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.dalvenex.dealbunny.android.utils.SwipeToRefreshUtil;
import com.dalvenex.dealbunny.android.views.adapter.PromotionAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionsFragment extends Fragment implements IMasterFragment {
    /**
     * Date formatters rebuilt in each onCreateView: the first two use day.month.year, the third
     * hours and minutes followed by a literal suffix.
     */
    public static SimpleDateFormat sdf;
    public static SimpleDateFormat sdf2;
    public static SimpleDateFormat sdf3;
    /**
     * Static backing lists for the two tabs. The adapter points at one of them, and onPostExecute
     * clears it on page 1 and appends otherwise, so the contents survive view recreation.
     */
    public static List<CustomPromotion> promotionsList = new ArrayList<>();
    public static List<CustomPromotion> participatedList = new ArrayList<>();
    /**
     * Set true in onResume and false in onPause, and readable without an instance.
     */
    public static Boolean active = false;
    /**
     * Cached by newInstance so every later call returns the same fragment.
     */
    private static PromotionsFragment instance;
    /**
     * Start time of the last request loadPromotions sent; it drives the five-minute lock and is
     * set before any response, so a failed load also starts the lock.
     */
    private static DateTime lastUpdate;
    /**
     * True from sending a request until onPostExecute or the failure callback clears it; while it
     * is true, loadPromotions refuses to start another load.
     */
    private static boolean isLoading;
    /**
     * Post id last opened in each tab; getDetailFragment reopens it, and 0 means none, which makes
     * it fall back to the first list entry.
     */
    private static long lastDetailPromotionId;
    private static long lastDetailParticipatedPromotionId;
    public com.dalvenex.dealbunny.android.views.adapter.PromotionAdapter promotionAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreListView listView;
    private View loadingView;
    private LinearLayout menuButtonsContainer;
    private TextView promotionsTextView;
    private TextView participatedTextView;
    /**
     * Page numbers per tab, sent with the request; page 1 also makes onPostExecute replace the
     * list instead of appending to it.
     */
    private int currentPage = 1;
    private int currentPageParticipated = 1;
    /**
     * Taps on real posts open a PromotionsPagerFragment for the active tab and remember the id for
     * getDetailFragment; external offers skip the pager entirely.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // id -1 marks an external offer that opens its clickout link directly
            if (id == -1) {
                CustomPromotion promotion = promotionAdapter.getItem(position);

                // When requestLogin returns false the tap ends here with no link opened.
                if (!LoginFragment.requestLogin((MainActivity) getActivity()))
                    return;
                String clickoutLink = promotion.getPostData().getClickoutLink();
                String userId = MainActivity.apiClient.getUserId(false);
                // Both the literal and URL-encoded placeholder forms are replaced, so a link
                // containing %7Buser_id%7D gets the same id as one with {user_id}; with an empty
                // user id the link stays unchanged.
                if (!userId.isEmpty()) {
                    clickoutLink = clickoutLink.replace("{user_id}", userId);
                    clickoutLink = clickoutLink.replace("%7Buser_id%7D", userId);
                }
                MainActivity.openURL(getActivity(), clickoutLink);
                return;
            }
            // The 1 or 0 passed to the pager mirrors the active tab.
            int participated = 0;
            if (filterParticipated) {
                lastDetailParticipatedPromotionId = id;
                participated = 1;
            } else {
                lastDetailPromotionId = id;
            }
            Fragment detailFragment = PromotionsPagerFragment.newInstance(id, participated);
            // Only an activity implementing the fragment-manager interface shows the detail; any
            // other activity ignores the tap. The back-stack entry lets Back return to this list.
            if (getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
                DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                fragmentTransactionSettings.setAddToBackStack(true);
                fragmentTransactionSettings.setBackStackName(PromotionsFragment.class.getCanonicalName());
                ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager().replaceDetailFragment(detailFragment, fragmentTransactionSettings);

            }
        }
    };
    /**
     * Swipe-to-refresh forces a page-1 reload of the active tab that bypasses the five-minute
     * lock.
     */
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadPromotions(true);
        }
    };
    private MasterFragmentReadyListener masterFragmentReadyListener;
    private boolean filterParticipated;
    private Handler handler;
    private static final String TAG = PromotionsFragment.class.getSimpleName();
    private Runnable fitCellSize = null;
    /**
     * Offers from the current external response that wait for a lazy call to confirm them; only
     * entries matched by lazy_id move into the result.
     */
    private List<CustomPromotion> lazyPromotions = new ArrayList<>();

    /**
     * Last non-empty external offer array, kept on this instance and reused when a later response
     * has no offers.
     */
    private JSONArray annecyCache;

    public PromotionsFragment() {
    }

    public static PromotionsFragment newInstance() {
        if (instance == null) {
            instance = new PromotionsFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_promotions, container, false);
        sdf = new SimpleDateFormat("dd.MM.yyyy");
        sdf2 = new SimpleDateFormat("dd.MM.yyyy");
        sdf3 = new SimpleDateFormat("HH:mm 'Uhr'");

        /***** settings Views *****/
        menuButtonsContainer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.promotions_menu_buttons, null);

        promotionsTextView = (TextView) menuButtonsContainer.findViewById(R.id.promotions_promotions_textView);
        // Promotions starts selected, matching filterParticipated defaulting to false.
        promotionsTextView.setSelected(true);
        participatedTextView = (TextView) menuButtonsContainer.findViewById(R.id.promotions_participated_textView);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.promotions_swipe_refresh_layout);
        listView = (LoadMoreListView) rootView.findViewById(R.id.promotions_listView);
        loadingView = rootView.findViewById(R.id.loading_wrapper);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        SwipeToRefreshUtil.setColors(swipeRefreshLayout, getResources());
        promotionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToAllPromotions();
            }
        });

        participatedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToParticipated();
            }
        });

        // Load-more is acknowledged at once without fetching, so reaching the end of the list
        // requests no further page.
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                listView.onLoadMoreComplete();
            }
        });
        listView.setOnItemClickListener(onItemClickListener);
        promotionAdapter = new com.dalvenex.dealbunny.android.views.adapter.PromotionAdapter();
        // Choosing by filterParticipated lets a recreated view keep the tab the single instance
        // had.
        promotionAdapter.setPromotionsList(filterParticipated ? participatedList : promotionsList);
        listView.setAdapter(promotionAdapter);

        /***** update View *****/
        loadPromotions(true);

        return rootView;
    }

    /**
     * Schedules an adapter refresh 500 ms later on the main looper. This keeps
     * notifyDataSetChanged on the UI thread even when loadingFinished is reached from a network
     * callback. The handler is created on first use.
     */
    public void updateView() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        fitCellSize = new Runnable() {
            @Override
            public void run() {

                promotionAdapter.notifyDataSetChanged();
            }
        };
        handler.removeCallbacks(fitCellSize);
        handler.postDelayed(fitCellSize, 500);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateView();
    }


    @Override
    public void onResume() {
        super.onResume();
        active = true;
        List<CustomPromotion> list = filterParticipated ? participatedList : promotionsList;
        if (list.size() != 0 && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        reloadPromotions(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(fitCellSize);
        MainActivity.hideKeyboard(getActivity());
        active = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(fitCellSize);
        // Clearing the static flag lets a later instance load even if this one's request never
        // reported back.
        isLoading = false;
    }

    /**
     * Swaps the tab highlighting, and only when the tab really changes, points the adapter at the
     * static list. A fetch starts only if that list is empty, so switching back shows the cached
     * data.
     */
    private void switchToAllPromotions() {
        promotionsTextView.setSelected(true);
        promotionsTextView.setTextColor(getResources().getColor(R.color.light_grey));
        participatedTextView.setSelected(false);
        participatedTextView.setTextColor(getResources().getColor(R.color.dealbunny_color));
        if (filterParticipated) {
            filterParticipated = false;
            promotionAdapter.setPromotionsList(promotionsList);
            if (promotionsList.size() == 0) {
                loadPromotions(true);
            }
        }

    }

    /**
     * Mirror of switchToAllPromotions for the participated tab.
     */
    private void switchToParticipated() {
        promotionsTextView.setSelected(false);

        promotionsTextView.setTextColor(getResources().getColor(R.color.dealbunny_color));
        participatedTextView.setSelected(true);
        participatedTextView.setTextColor(getResources().getColor(R.color.light_grey));
        if (!filterParticipated) {
            filterParticipated = true;
            promotionAdapter.setPromotionsList(participatedList);
            if (participatedList.size() == 0) {
                loadPromotions(true);
            }
        }
    }

    /**
     * Called after every load attempt, including rejected ones. While a request is pending, the
     * spinners keep running so the in-flight load can end them; the delayed adapter refresh is
     * scheduled either way.
     */
    public void loadingFinished() {

        if (!isLoading) {
            listView.onLoadMoreComplete();
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        updateView();
        Log.i("Deals", "Loading finished");
    }

    /**
     * Resets only the active tab's page to 1, so the response replaces that list rather than
     * extending it.
     */
    private void reloadPromotions(boolean refresh) {
        if (filterParticipated) {
            currentPageParticipated = 1;
        } else {
            currentPage = 1;
        }
        loadPromotions(refresh);
    }

    /**
     * Checks run in order: a load already in flight rejects the call, then the time lock does
     * unless refresh is set.
     */
    public void loadPromotions(boolean refresh) {
        if (isLoading) {
            Log.i("Deals", "Is already loading");
            loadingFinished();
            return;
        }
        // Example: a last update 240000 ms ago is under the 300000 ms limit, so a non-forced call
        // returns; at 300000 ms or more, or with refresh true, it proceeds.
        if (null != lastUpdate) {
            long time = lastUpdate.getMillis();
            // without a forced refresh, reload at most every five minutes
            if (DateTime.now().getMillis() - time < 5 * 60 * 1000 && !refresh) {
                Log.i("Deals", "Loading Time Lock");
                loadingFinished();
                return;
            }

        }
        // Flag and timestamp are set before the request goes out, so a second call in the meantime
        // is rejected.
        isLoading = true;
        lastUpdate = DateTime.now();
        // Tab and page are copied into finals so the response fills the tab that asked for it,
        // even if the user switches tabs before it arrives.
        final boolean filterParticipated = this.filterParticipated;
        final String status = filterParticipated ? "campaign_participated" : "campaign_bucket";
        final int currentPage = filterParticipated ? currentPageParticipated : this.currentPage;
        MainActivity.apiClient.getPostByPage(MainActivity.apiClient.gutscheinbunnyURL, currentPage, "", "", status, "op_campaign", new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject returned) {
                new AsyncResponseHandler(filterParticipated, currentPage).execute(returned);
            }

            @Override
            public void failed(int responseCode, Exception error, Object errorContent) {
                Log.e("Promotions Fail", error.toString());
                // isLoading must be cleared before loadingFinished, or the spinners would stay
                // visible.
                isLoading = false;
                loadingFinished();
            }
        });
    }

    @Override
    public void onDetailRequest(MasterFragmentReadyListener fragmentReadyListener) {
        if (promotionsList == null || promotionsList.size() <= 0) {
            masterFragmentReadyListener = fragmentReadyListener;
            return;
        }
        fragmentReadyListener.onMasterReady(this);
    }

    @Override
    public Fragment getDetailFragment() {
        long promotionsId;
        if (filterParticipated) {
            if (participatedList == null || participatedList.size() == 0) {
                return null;
            }
            promotionsId = 0 != lastDetailParticipatedPromotionId ? lastDetailParticipatedPromotionId : participatedList.get(0).getPostId();
        } else {
            if (promotionsList == null || promotionsList.size() == 0) {
                return null;
            }
            promotionsId = 0 != lastDetailPromotionId ? lastDetailPromotionId : promotionsList.get(0).getPostId();
        }
        if (promotionsId == -1) {
            return null;
        }
        return PromotionsPagerFragment.newInstance(promotionsId, filterParticipated ? 1 : 0);
    }


    /**
     * Parsing, the advertising id lookup and the synchronous HTTP calls all run in doInBackground;
     * the advertising id client must not be called on the main thread, and the sync clients block.
     * onPostExecute then updates the shared state on the main thread.
     */
    class AsyncResponseHandler extends AsyncTask<JSONObject, Void, List<CustomPromotion>> {
        private boolean filterParticipated;
        private int currentPage;

        public AsyncResponseHandler(boolean filterParticipated, int currentPage) {
            this.filterParticipated = filterParticipated;
            this.currentPage = currentPage;
        }

        @Override
        protected List<CustomPromotion> doInBackground(JSONObject... arrayData) {
            try {
                JSONObject data = arrayData[0];

                // The JSON is parsed into the response model via its string form; any parse error
                // reaches the outer catch and yields null, which onPostExecute treats as no change
                // to the lists.
                PromotionResponse promotionResponse = JacksonUtil.fromString(data.toString(), PromotionResponse.class);
                List<CustomPromotion> res = promotionResponse.getResults().getPosts();


                // External offers are merged only when the response has that flag key set to true.
                if (data.has("annecy") && data.getBoolean("annecy")) {
                    JSONObject jsonObject = new JSONObject();

                    String clickoutLink = "https://api.annecy.media/offers?country=de&locale=de";
                    String platform = "&platform=android";
                    String user_id = MainActivity.apiClient.getUserId(false);
                    String adid = null;

                    // The advertising id is hashed before it goes into the query. If it cannot be
                    // read, adid stays null and the query carries the text null.
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(((MainActivity) getActivity()));
                        adid = adInfo.getId();
                        adid = OPUtils.md5(adid);

                        boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    } catch (IOException e) {
                        if (OPAppTrack.opSettings.DEBUG) {
                            Log.e(TAG, "ClientProtocolException in IOException");
                            e.printStackTrace();
                        }
                    } catch (NullPointerException e) {
                        if (OPAppTrack.opSettings.DEBUG) {
                            Log.e(TAG, "NullPointerException in Exception");
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        if (OPAppTrack.opSettings.DEBUG) {
                            Log.e(TAG, "ClientProtocolException in Exception");
                        }

                    }

                    String advertiser_id = "&advertiser_id=" + adid;
                    // getIP blocks on its own request; if it fails, the ip parameter is empty.
                    String ip = "&ip=" + getIP();
                    String url = "" + clickoutLink + platform + advertiser_id + ip + "&user_id=" + user_id;

                    // SyncHttpClient runs each callback before get returns, so res, lazyPromotions
                    // and jsonObject are filled by the time the lazy-call loop below reads them.
                    SyncHttpClient client = new SyncHttpClient();
                    client.addHeader("Authorization", "Bearer YOUR_API_TOKEN");

                    client.get(url, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                JSONArray jArrayRaw = data.getJSONArray("offers");

                                // fall back to the last non-empty offer list
                                JSONArray jArray;
                                if (jArrayRaw.length() > 0) {
                                    annecyCache = jArrayRaw;
                                    jArray = jArrayRaw;
                                } else {
                                    if (annecyCache != null && jArrayRaw.length() == 0) {
                                        jArray = annecyCache;
                                    } else {
                                        jArray = jArrayRaw;
                                    }
                                }

                                // Only this load's lazy offers wait for its lazy calls.
                                lazyPromotions.clear();
                                for (int x = 0; x < jArray.length(); x++) {
                                    JSONObject jObject = jArray.getJSONObject(x);
                                    CustomPromotion customPromotion = new CustomPromotion();
                                    // Post id -1 marks these as external offers for the tap
                                    // handler and getDetailFragment; blog name and post date are
                                    // fixed values because offers carry none.
                                    customPromotion.setPostId(-1L);
                                    customPromotion.setBlogName("www.voucher-blog.example");
                                    customPromotion.setPostDate("2017-11-02 08:42:07");
                                    if (jObject.has("image_url")) {
                                        customPromotion.setPostImage(jObject.getString("image_url"));
                                        customPromotion.setPostThumbnail(jObject.getString("image_url"));
                                    }
                                    customPromotion.setPostTitle(jObject.getString("title"));
                                    CustomPromotion.PostData postData = new CustomPromotion.PostData();
                                    customPromotion.setPostData(postData);
                                    postData.setClickoutLink(jObject.getString("tracking_url"));
                                    postData.setShow_campaignCell2(2);
                                    // Example: credits 50 gives the highlight text 50 Credits.
                                    postData.sethighlight(String.valueOf(jObject.getInt("credits")) + " Credits");
                                    postData.setSubtitle(jObject.getString("text"));
                                    // Lazy offers keep their whole JSON in the content link and
                                    // their lazy_id in the permalink field, which lazy responses
                                    // later match against; they are not added to res yet.
                                    if (jObject.has("lazy")) {
                                        postData.setItemContentLink(jObject.toString());
                                        customPromotion.setPostPermalink(jObject.getString("lazy_id"));
                                        lazyPromotions.add(customPromotion);
                                    } else {
                                        res.add(customPromotion);
                                    }
                                }

                                // The lazy call URLs go into jsonObject because the anonymous
                                // callback can only mutate, not reassign, locals of
                                // doInBackground.
                                if (data.has("lazy_calls")) {
                                    jsonObject.put("lazy_calls", data.getJSONArray("lazy_calls"));
                                }

                            } catch (Exception e) {
                                // A missing key stops the remaining offers, but those already
                                // added to res stay in the result.
                                Log.e(TAG, Log.getStackTraceString(e));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        }
                    });


                    // This header is added after the first request, so only the lazy calls send
                    // it; the authorization header goes with every request.
                    client.addHeader("API-Version", "1.0");
                    if (jsonObject.has("lazy_calls")) {
                        JSONArray jArray = jsonObject.getJSONArray("lazy_calls");
                        for (int x = 0; x < jArray.length(); x++) {
                            String lazyUrl = jArray.getString(x);

                            client.get(lazyUrl, null, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    try {
                                        JSONObject data = response.getJSONObject("data");
                                        JSONArray jArray = data.getJSONArray("lazy_offers");

                                        for (int x = 0; x < jArray.length(); x++) {
                                            JSONObject jObject = jArray.getJSONObject(x);
                                            // Each lazy offer is matched against the pending
                                            // entries by lazy_id; the first match gets its
                                            // permalink cleared and joins the result. Pending
                                            // entries that no lazy call confirms never appear in
                                            // the list.
                                            for (int y = 0; y < lazyPromotions.size(); y++) {
                                                CustomPromotion customPromotion = lazyPromotions.get(y);
                                                String lazy_id = jObject.getString("lazy_id");
                                                if (customPromotion.getPostPermalink().contentEquals(lazy_id)) {
                                                    customPromotion.setPostPermalink("");

                                                    if (jObject.has("tracking_url")) {
                                                        JSONObject trackingUrl = jObject.getJSONObject("tracking_url");
                                                        String search = trackingUrl.getString("search");
                                                        String replace = trackingUrl.getString("replace");
                                                        CustomPromotion.PostData postData = customPromotion.getPostData();
                                                        // Example: search {x} with replace abc turns a link
                                                        // ending ?a={x} into ?a=abc; every occurrence is
                                                        // replaced.
                                                        postData.setClickoutLink(postData.getClickoutLink().replace(search, replace));
                                                    }

                                                    res.add(customPromotion);
                                                    break;
                                                }

                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, Log.getStackTraceString(e));
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    throwable.printStackTrace();
                                }
                            });
                        }
                    }
                }

                return res;
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<CustomPromotion> promotions) {

            if (masterFragmentReadyListener != null) {
                masterFragmentReadyListener.onMasterReady(PromotionsFragment.this);
                masterFragmentReadyListener = null;
            }

            if (promotions != null) {
                if (currentPage == 1) {
                    if (filterParticipated) {
                        PromotionsFragment.participatedList.clear();
                    } else {
                        promotionsList.clear();
                    }

                }
                if (filterParticipated) {
                    participatedList.addAll(promotions);
                } else {
                    promotionsList.addAll(promotions);
                }

                if (promotionAdapter == null) {
                    promotionAdapter = new com.dalvenex.dealbunny.android.views.adapter.PromotionAdapter();
                    listView.setAdapter(promotionAdapter);
                }
                promotionAdapter.setPromotionsList(filterParticipated ? participatedList : promotionsList);
            }
            // Clearing isLoading before loadingFinished is what lets it hide the spinners and
            // refresh state.
            isLoading = false;
            loadingFinished();
        }
    }


    /**
     * Blocking lookup of the device's public address from a JSON service. The callback appends the
     * ip key before get returns, so the builder is complete on return; a failure or a missing key
     * gives an empty string.
     */
    private static String getIP() {
        final StringBuilder ip = new StringBuilder();
        SyncHttpClient client = new SyncHttpClient();

        client.get("http://ip.lookup-service.example/", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    String ipString = response.getString("ip");
                    ip.append(ipString);

                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
        return ip.toString();
    }

}
