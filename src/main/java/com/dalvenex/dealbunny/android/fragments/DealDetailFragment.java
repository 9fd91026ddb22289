/*
 * Shows one deal, looked up by id first in the deal table and then in the favourite-deal table,
 * and loads its guid URL into a WebView shortly after the view is built. The comment counter opens
 * CommentsFragment through the activity's fragment manager. Share shortens the permalink through
 * the API client and then opens a send chooser. The offer button opens the clickout link. Like
 * requires a login, posts the like and then requests credits. The DAOs and API client come from
 * static MainActivity fields, which must be set before onCreateView runs.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.widget.LikeView;
import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.DaoMaster;
import com.dalvenex.dealbunny.android.database.DaoSession;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.database.DealDao;
import com.dalvenex.dealbunny.android.database.FavoritDao;
import com.dalvenex.dealbunny.android.database.SettingsDao;
import com.dalvenex.dealbunny.android.utils.DealBunnyWebViewClient;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailFragment extends Fragment {

    private TextView liked_count;
    private TextView comments;
    private ImageView share;
    private ImageView liked;
    private WebView webView;
    private Button angebot;
    private LikeView fbLike;

    private Long dealId;
    private Deal deal;
    /**
     * Set to true in onCreateView when favoritDao already has a row with this deal's id.
     */
    private Boolean isFavorit = false;

    private DealDao dealDao;
    private FavoritDao favoritDao;
    private SettingsDao settingsDao;
    /**
     * Static formatters shared by all instances; each onCreateView replaces sdf with a dd.MM.yyyy
     * formatter.
     */
    public static SimpleDateFormat sdf;
    public static SimpleDateFormat sdf2;
    public static SimpleDateFormat sdf3;

    /**
     * Holds the host activity between onAttach and onDetach and is null otherwise.
     */
    private Context activity;

    private Handler handler;
    /**
     * Stays null unless a deal loaded, because it is created only after the null-deal early
     * return.
     */
    private Runnable loadWebviewRunnable = null;
    private DaoMaster.DevOpenHelper helper;
    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    /**
     * The id goes under "DEALID", the key onCreateView reads back.
     */
    public static final DealDetailFragment newInstance(Long dealId) {
        DealDetailFragment f = new DealDetailFragment();
        Bundle bundle = new Bundle(1);
        bundle.putLong("DEALID", dealId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dealdetail, container,false);
        // The handler is kept across view recreations, so onDetach removes the runnable from the
        // same handler it was posted to.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        sdf = new SimpleDateFormat("dd.MM.yyyy");
        dealDao = MainActivity.dealDao;
        favoritDao = MainActivity.favoritDao;
        settingsDao = MainActivity.settingsDao;

        // Es wird der gedrückte Artikel angezeigt
        Long dealId = getArguments().getLong("DEALID");
        deal = dealDao.load(dealId);

        // Falls back to the favourite-deal table when the main table has no row for this id.
        if(deal == null)
        {
            deal = MainActivity.dealFavoriteDao.load(dealId);
        }

        // When no deal is found, the bare layout is returned with no listeners and no page load
        // posted.
        if(deal==null){
            Toast.makeText(getContext(), "Artikel konnte nicht geladen werden!", Toast.LENGTH_LONG).show();
            return view;
        }

        // PRÜFEN ob schon gesaved?
        if(favoritDao.load(deal.getId()) != null) {
            isFavorit = true;
        }
        liked = (ImageView) view.findViewById(R.id.dealdetail_liked);
        liked_count = (TextView) view.findViewById(R.id.dealdetail_liked_count);
        share = (ImageView) view.findViewById(R.id.dealdetail_share);
        comments = (TextView) view.findViewById(R.id.dealdetail_comments);
        angebot = (Button) view.findViewById(R.id.dealdetail_button);
        webView = (WebView) view.findViewById(R.id.dealdetail_webView);
        DealBunnyWebViewClient dealBunnyWebViewClient = new DealBunnyWebViewClient();

        dealBunnyWebViewClient.setLoadingView(view.findViewById(R.id.loading_wrapper));

        webView.setWebViewClient(dealBunnyWebViewClient);
        // The LikeView is built for the deal's permalink as a page object and stored in the web
        // view client's fbLike field.
        fbLike = new LikeView(view.getContext());
        fbLike.setObjectIdAndType(
                deal.getPost_permalink(),
                LikeView.ObjectType.PAGE);
        dealBunnyWebViewClient.fbLike = fbLike;
        WebSettings webSetting = webView.getSettings();
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        // JavaScript is on, and wide viewport with overview mode fits the page to the screen
        // width.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        loadWebviewRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("LoadWebView", deal.getPost_title());
                webView.loadUrl(deal.getGuid());
            }
        };
        // The page load is posted 100 ms later on the main looper; onDetach cancels it if the
        // fragment leaves first.
        handler.postDelayed(loadWebviewRunnable, 100);

        comments.setText(""+deal.getComment_count());
        // The deal is kept in the view's tag, and the click handler reads it back from the clicked
        // view.
        comments.setTag(deal);
        comments.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Deal item = (Deal) v.getTag();
                Activity activity = getActivity();
                // Navigation happens only when the host implements IDealbunnyFragmentManager. The
                // deal's Long id is narrowed to int for CommentsFragment.
                if (activity instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
                    DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                    fragmentTransactionSettings.setAddToBackStack(true);

                    ((DealbunnyFragmentManager.IDealbunnyFragmentManager)activity).getDealbunnyFragmentManager().replaceDetailFragment(CommentsFragment.newInstance(item.getId().intValue()), fragmentTransactionSettings);
                }
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btview) {
                final ProgressDialog mDialog = new ProgressDialog(getActivity());
                mDialog.setMessage("Link wird gekürzt...");
                mDialog.setCancelable(true);
                mDialog.show();
                // The button stays disabled until a callback runs, so repeated taps cannot start a
                // second request. Cancelling the dialog does not re-enable it.
                btview.setEnabled(false);
                String longUrl = deal.getPost_permalink();

                MainActivity.apiClient.shortUrl(longUrl, new WpApiClient.WpApiInterface() {
                    @Override
                    public void success(JSONObject json) {

                        try {
                            // getString throws JSONException when "shorturl" is missing; the catch
                            // then closes the dialog and re-enables the button without sharing.
                            String shorturl = json.getString("shorturl");
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // The share text is a fixed lead-in, the deal title and the short URL,
                            // separated by blank lines.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Dies könnte dich interessieren:\n\n"+deal.getPost_title()+"\n\n"+shorturl);

                            mDialog.hide();
                            mDialog.dismiss();

                            startActivity(Intent.createChooser(sendIntent, "Teilen über..."));
                            btview.setEnabled(true);
                        } catch (JSONException e) {
                            mDialog.hide();
                            mDialog.dismiss();
                            btview.setEnabled(true);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int responseCode, Exception e, Object result) {
                        // On API failure the dialog closes and the button is re-enabled, with no
                        // message shown.
                        mDialog.hide();
                        mDialog.dismiss();
                        btview.setEnabled(true);
                    }
                });
            }
        });
        angebot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openURL(getActivity(), deal.getClickout_link());

            }
        });

        // Shows the stored like count until a successful like replaces it with the server's count.
        liked_count.setText(deal.getPost_likecount());
        liked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btview) {
                final MainActivity mainActivity = (MainActivity) getActivity();
                // requestLogin returning false ends the click here, with no request sent.
                if (LoginFragment.requestLogin(mainActivity)) {
                    final ProgressDialog mDialog = new ProgressDialog(getActivity());
                    mDialog.setMessage("Bitte warten...");
                    // Unlike the share dialog this one cannot be cancelled; it stays until the
                    // like request answers.
                    mDialog.setCancelable(false);
                    mDialog.show();
                    btview.setEnabled(false);

                    // liken
                    final Long post_id = deal.getId();
                    // Called with false before likePost; its return value is not used.
                    MainActivity.apiClient.getUserId(false);
                    MainActivity.apiClient.likePost(post_id, new WpApiClient.WpApiInterface() {
                        @Override
                        public void success(JSONObject json) {
                            try {
                                String count = json.getString("count");
                                liked_count.setText(count);
                                // The credit request starts after the count is updated. The
                                // finally block below closes the dialog without waiting for it.
                                MainActivity.apiClient.addCreditWithKey("dblike_item", String.valueOf(post_id), new WpApiClient.WpApiInterface() {
                                    @Override
                                    public void success(JSONObject json) {
                                        try {
                                            Log.e("DEALBUNNY", json.toString());

                                            JSONObject results = json.getJSONObject("results");
                                            JSONObject creditStatus = results.getJSONObject("creditStatus");
                                            String credit_count = creditStatus.getString("credit_count");
                                            // The toast shows the title and credit count from
                                            // results.creditStatus. A missing key throws
                                            // JSONException, which is only logged.
                                            if(credit_count!=null){
                                                String credit_title = creditStatus.getString("title");
                                                Toast.makeText(mainActivity, credit_title+": "+credit_count+" Credits", Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void failed(int responseCode, Exception e, Object result) {
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finally {
                                // Runs whether or not parsing the count threw, so the dialog
                                // closes and the button comes back after any like response.
                                mDialog.hide();
                                mDialog.dismiss();
                                btview.setEnabled(true);
                            }
                        }

                        @Override
                        public void failed(int responseCode, Exception e, Object result) {
                            mDialog.hide();
                            mDialog.dismiss();
                            btview.setEnabled(true);
                        }
                    });
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cancels a still-pending delayed page load so that it cannot run after the fragment has
        // left its activity.
        if (loadWebviewRunnable != null) {
            handler.removeCallbacks(loadWebviewRunnable);
        }
        activity = null;
        super.onDetach();
    }
}
