/*
 * Shows one coupon loaded by id from the coupon DAO: its content page in a WebView, a Facebook
 * like view for the coupon's link, a share button and an offer button. The WebView load is posted
 * to the main looper half a second after the view is built and is removed again in onDetach.
 * Sharing first asks MainActivity.apiClient for a short link and then opens the system share
 * chooser. The offer button copies the coupon code to the clipboard and opens the click-out link,
 * guarded by the activity reference held between onAttach and onDetach.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.share.widget.LikeView;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomCoupon;
import com.dalvenex.dealbunny.android.database.CustomCouponDao;
import com.dalvenex.dealbunny.android.database.CustomCouponFavoriteDao;
import com.dalvenex.dealbunny.android.utils.DealBunnyWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCouponDetailFragment extends Fragment {

	private CustomCoupon coupon;
	private WebView webView;

	private String webviewContentUrl;
	private String webviewContentTitle;
	private String webviewContentClickLink;
    private String couponHomepageLink;
	private String couponCode;
	private Button angebot;

    // Gui
	private LikeView fbLike;
	private ImageView share;

	private Activity activity;
	private Boolean isFavorit = false;
	private Dialog dialog_tmp;

    // Database
    private CustomCouponFavoriteDao customCouponFavoriteDao;
    private CustomCouponDao customCouponDao;

    private Handler handler;
    private Runnable loadWebviewRunnable = null;

	/**
	 * Stores the id in the arguments under COUPON_ID, so it survives recreation. The id must not
	 * be null, since putLong unboxes it.
	 */
	public static final CustomCouponDetailFragment newInstance(Long id) {
		CustomCouponDetailFragment f = new CustomCouponDetailFragment();
		Bundle bundle = new Bundle(1);
		bundle.putLong("COUPON_ID", id);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_coupondetail, container,
				false);

        // Get Database Handles
        customCouponDao = MainActivity.customCouponDao;
        customCouponFavoriteDao = MainActivity.customCouponFavoriteDao;

        // Load Coupon Data
        coupon = customCouponDao.load(getArguments().getLong("COUPON_ID"));
		if(coupon == null) {
			return view;
		}

		if (customCouponFavoriteDao.load(coupon.getId()) !=
                null){
			isFavorit = true;
		}

		webviewContentUrl = coupon.getData().getItemContentLink();
		webviewContentTitle = coupon.getTitle();
		webviewContentClickLink = coupon.getData().getClickoutLink();
        couponHomepageLink = coupon.getLink();
		couponCode = coupon.getData().getCouponCode();

		fbLike = (LikeView) view.findViewById(R.id.coupondetail_fb_like);
		share = (ImageView) view.findViewById(R.id.coupondetail_share);
		angebot = (Button) view.findViewById(R.id.coupondetail_button);
		webView = (WebView) view.findViewById(R.id.coupondetail_webView);

        fbLike.setObjectIdAndType(couponHomepageLink,LikeView.ObjectType.PAGE);

        // Initialize Webview Client
        DealBunnyWebViewClient client = new DealBunnyWebViewClient();
        client.setLoadingView(view.findViewById(R.id.loading_wrapper));
		webView.setWebViewClient(client);
		webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
		// JavaScript is enabled. Wide viewport plus overview mode fits the page width to the
		// screen, and the single-column layout reflows text.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Created once per fragment object and kept across view recreations, so onDetach removes
        // the runnable from the same queue it was posted to.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        loadWebviewRunnable = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(webviewContentUrl);
            }
        };
        // The content URL loads 500 ms after the view is built. Each onCreateView replaces the
        // runnable that onDetach cancels.
        handler.postDelayed(loadWebviewRunnable, 500);

        // Add Share Functionality
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View shareButton = v;
                // shorten some link
                final ProgressDialog mDialog = new ProgressDialog(getActivity());
                mDialog.setMessage("Link wird gekürzt...");
                mDialog.setCancelable(false);
                mDialog.show();
                shareButton.setEnabled(false);
                MainActivity.apiClient.shortUrl(couponHomepageLink,
                        new WpApiClient.WpApiInterface() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        try {
                            // If the reply has no shorturl field, the JSONException is logged and
                            // no share chooser opens.
                            String shorturl = jsonObject.getString("shorturl");
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    "Dies könnte dich interessieren:" +
                                    "\n\n"+ webviewContentTitle + "\n\n" + shorturl);
                            startActivity(Intent.createChooser(sendIntent,
                                    getString(R.string.share_chooser_title)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        shareButton.setEnabled(true);
                        mDialog.hide();
                        mDialog.dismiss();
                    }

                    @Override
                    public void failed(int statuscode, Exception e, Object result) {
                        mDialog.hide();
                        mDialog.dismiss();
                        shareButton.setEnabled(true);
                    }
                });
            }
        });

        // Copy the coupon code and open the offer link
		angebot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Uses the activity saved in onAttach, so taps after detach do nothing. If the
                // clipboard service is unavailable, the code is not copied but the link still
                // opens.
                Activity currentActivty = activity;
                if(currentActivty != null) {
                    ClipboardManager clipboard = (ClipboardManager) currentActivty.getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    if(clipboard != null) {
                        ClipData clip = ClipData.newPlainText("simple text", couponCode);
                        clipboard.setPrimaryClip(clip);
                    }
                    MainActivity.openURL(getActivity(), webviewContentClickLink);
                }
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(this.activity);
	}

	@Override
	public void onDetach() {
        // Cancels a pending WebView load so it cannot run after the fragment is detached.
        if (loadWebviewRunnable != null) {
            handler.removeCallbacks(loadWebviewRunnable);
        }
		super.onDetach();
		activity = null;
	}

	/**
	 * Saves the coupon as a favorite and shows a titleless dialog on white at alpha 170 of 255,
	 * dismissed after 2000 ms. new Handler() binds to the calling thread's looper, so this must be
	 * called on a looper thread such as the main thread. The delayed task dismisses whichever
	 * dialog dialog_tmp holds when it runs.
	 */
	public void like(CustomCoupon coupon) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.check_dialog);
		dialog_tmp = dialog;

		Drawable d = new ColorDrawable(getActivity().getResources()
				.getColor(R.color.white));
		d.setAlpha(170);
		dialog.getWindow().setBackgroundDrawable(d);

		customCouponFavoriteDao.insertOrReplace(coupon);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				dialog_tmp.dismiss();
			}
		},2000);

		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
        // On resume the main activity's title is hidden and its logo shown.
        MainActivity.action_title.setVisibility(View.GONE);
        MainActivity.action_logo.setVisibility(View.VISIBLE);
	}

}
