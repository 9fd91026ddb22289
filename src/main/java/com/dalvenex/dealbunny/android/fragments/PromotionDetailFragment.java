/*
 * Shows one promotion in a WebView, with a share icon and a clickout button. The promotion comes
 * from the arguments set by newInstance, or from saved state after recreation, and
 * onSaveInstanceState writes it back under its own key. onCreateView configures the WebView and
 * schedules its page load half a second later on a main-thread handler, which onDetach cancels.
 * When the user has an id, it asks the server whether the campaign is enabled before setting up
 * the button and share icon. The share icon, and the button for promotions that force a
 * recommendation, go through shareAction, which shortens the clickout link and opens a share
 * chooser.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomPromotion;
import com.dalvenex.dealbunny.android.utils.DealBunnyWebViewClient;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDetailFragment extends Fragment {

	private static final String SAVE_STATE_PROMOTION = "save_promotion";
	
	static final int PICK_CONTACT_REQUEST = 1; 
	CustomPromotion promotion;
	public static SimpleDateFormat simpleDateFormat;
	
	private ImageView share;	
	private Button promotionButton;
	private TextView textCenterMessage;
	private Handler handler;
	private Runnable loadWebviewRunnable = null;
	
	private WebView webView;
        
    /**
     * The promotion goes into a one-entry bundle under "PROMOTION", the key onCreate reads when
     * there is no saved state.
     */
    public static final PromotionDetailFragment newInstance(CustomPromotion promotion) {
    	PromotionDetailFragment fragment = new PromotionDetailFragment();
    	Bundle bundle = new Bundle(1);

    	bundle.putParcelable("PROMOTION", promotion);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Saved state takes priority over the arguments, so a recreated fragment uses the
    	// promotion stored by onSaveInstanceState.
    	if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_PROMOTION)) {
    		promotion = savedInstanceState.getParcelable(SAVE_STATE_PROMOTION);
    	} else {
    		promotion = getArguments().getParcelable("PROMOTION");
    	}
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	             
		View fragment = inflater.inflate(R.layout.fragment_promotiondetail, container, false);

		// Created once per fragment instance and kept across view recreations; the main looper
		// makes the delayed load run on the UI thread.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		
		// The field is static, so each view creation replaces the one formatter shared by every
		// instance of this class.
		simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        share = (ImageView) fragment.findViewById(R.id.promotiondetail_share);
        promotionButton = (Button) fragment.findViewById(R.id.promotiondetail_button);
	    webView = (WebView) fragment.findViewById(R.id.promotiondetail_webView);
	    textCenterMessage = (TextView) fragment.findViewById(R.id.text_center_message);
        DealBunnyWebViewClient webviewClient = new DealBunnyWebViewClient();
        // Precondition: the host activity must be MainActivity, or this cast throws
        // ClassCastException.
        webviewClient.mainActivity = (MainActivity) getActivity();
        webviewClient.promotion = promotion;
        webviewClient.setLoadingView(fragment.findViewById(R.id.loading_wrapper));
	    webView.setWebViewClient(webviewClient);
	    webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);   
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		// With no promotion the page stays blank and no listeners or campaign request are set up.
		if(promotion != null) {
			loadWebviewRunnable = new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(promotion.getPostData().getItemContentLink());		
				}
			};
			// Kept in a field so onDetach can remove it if the fragment leaves within the 500 ms
			// delay.
			handler.postDelayed(loadWebviewRunnable, 500);
			
	        share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					shareAction(promotion, v);
				}
	        });
	        
	        promotionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Proceeds only when LoginFragment.requestLogin returns true.
					if (LoginFragment.requestLogin((MainActivity) getActivity())) {
						String clickoutLink = promotion.getPostData().getClickoutLink();
						String user_id = MainActivity.apiClient.getUserId(false);
						if (!user_id.isEmpty()) {
							// Both the literal and the URL-encoded placeholder are replaced, e.g.
							// with id "42" both "u={user_id}" and "u=%7Buser_id%7D" become "u=42".
							clickoutLink = clickoutLink.replace("{user_id}", user_id).replace("%7Buser_id%7D", user_id);
						}
						// When the promotion's forceUserRecommendation flag is "1", the button
						// shares instead of opening the link.
						if ("1".equals(promotion.getPostData().getforceUserRecommendation())) {
							shareAction(promotion, null);
						} else {
							MainActivity.openURL(getActivity(), clickoutLink);
						}
					}
				}
	        });
	        String user_id = MainActivity.apiClient.getUserId(false);
			// The share icon starts hidden and disabled; without a user id no campaign request is
			// made, so it stays that way while the button keeps its layout state.
			share.setEnabled(false);
			share.setVisibility(View.INVISIBLE);
			textCenterMessage.setVisibility(View.INVISIBLE);
	        if (!user_id.isEmpty()) {
				// Disabled until the campaign status arrives, and re-enabled by the callback
				// whatever the outcome.
				promotionButton.setEnabled(false);
	        	// fetch campaignstatus
	        	
        		MainActivity.apiClient.getCampaignStatusCampaign(promotion.getPostId(), 
        				new WpApiClient.WpApiInterface() {

				@Override
				public void success(JSONObject jsonObject) {
					try {
						
						// getBoolean throws JSONException when "results" or "enable" is missing,
						// which lands in the catch below.
						boolean enabled = jsonObject.getJSONObject("results").getBoolean("enable");
						promotionButton.setEnabled(enabled);
						share.setEnabled(enabled);
						share.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
						
						if (jsonObject.getJSONObject("results").has("campaign_btn_title")) {
							String title = jsonObject.getJSONObject("results").getString("campaign_btn_title");
							promotionButton.setText(title);
						} else {
							// Without a server title, the label follows the same flag the click
							// handler uses to choose between sharing and opening.
							if ("1".equals(promotion.getPostData().getforceUserRecommendation())) {
								promotionButton.setText("Aktion teilen");
							} else {
								promotionButton.setText("Aktion öffnen");
							}
						}
						// The server's status text is shown only for a disabled campaign that
						// supplies a "title".
						if ((enabled == false) && jsonObject.getJSONObject("results").has("title")) {
							String statustext = jsonObject.getJSONObject("results").getString("title");	
							textCenterMessage.setVisibility(View.VISIBLE);
							textCenterMessage.setText(statustext);
						}
					} catch (JSONException e) {
						e.printStackTrace();			
						// Both controls are re-enabled; the share icon's visibility is left as it
						// was when the exception occurred.
						promotionButton.setEnabled(true);
						share.setEnabled(true);
					}
				}

				@Override
				public void failed(int code, Exception e, Object obj) {					
					// On a failed request both controls become usable, but the share icon keeps
					// the invisibility set before the call.
					promotionButton.setEnabled(true);
					share.setEnabled(true);
				}
	        	
	        });
	        }
		}
	    
	    return fragment;
	}

	/**
	 * The dialog cannot be cancelled and the tapped view is disabled until the shortening call
	 * returns; v is null when the promotion button calls this.
	 */
	public void shareAction(CustomPromotion selectedPromotion, final View v) {
		final ProgressDialog mDialog = new ProgressDialog(getActivity());
	    mDialog.setMessage("Link wird gekürzt...");
	    mDialog.setCancelable(false);
	    
	    mDialog.show();
	    
	    if (v!=null) {
	    	v.setEnabled(false);
	    }
		
		final CustomPromotion promotion = selectedPromotion;
		String user_id = MainActivity.apiClient.getUserId(false);
		String clickoutLink = promotion.getPostData().getClickoutLink();
		// Unlike the button's own replacement, the link here goes through
		// DealBunnyWebViewClient.replacePromoParams with the user id.
		clickoutLink = DealBunnyWebViewClient.replacePromoParams(clickoutLink, promotion, user_id);
		MainActivity.apiClient.shortUrl(clickoutLink, new WpApiClient.WpApiInterface() {

			@Override
			public void success(JSONObject jsonObject) {
				try {
					// A response without "shorturl" skips the chooser, but the dialog is still
					// dismissed and the view re-enabled, since those steps follow the catch.
					String shortUrl = jsonObject.getString("shorturl");
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, "Dies könnte dich interessieren:\n\n" + promotion.getPostTitle() + "\n\n" + shortUrl);		

					Intent chooser = Intent.createChooser(sendIntent, "Teilen über...");
					// The request code is returned to onActivityResult, which ignores it.
					startActivityForResult(chooser, PICK_CONTACT_REQUEST);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (v!=null) {
					v.setEnabled(true);
				}
				mDialog.hide();
				mDialog.dismiss();
			}

			@Override
			public void failed(int code, Exception e, Object obj) {
				mDialog.hide();
				mDialog.dismiss();
				if (v!=null) {
					v.setEnabled(true);
				}
			}
			
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
        MainActivity.action_title.setText(R.string.title_deal_detail);
	    MainActivity.action_title.setVisibility(View.GONE); 
	    MainActivity.action_logo.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDetach() {
		// Removes the pending page load if the fragment detaches before it has run.
		if (loadWebviewRunnable != null) {
			handler.removeCallbacks(loadWebviewRunnable);
		}
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(outState != null) {
			// Stores the promotion under the key onCreate checks first when the fragment is
			// recreated.
			outState.putParcelable(SAVE_STATE_PROMOTION, promotion);
		}
	}
}
