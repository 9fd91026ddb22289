/*
 * Handles link clicks and loading state for a WebView that shows promotion content.
 * shouldOverrideUrlLoading first turns Facebook like opt-in URLs into a click on the native
 * LikeButton inside fbLike. It then hands other URLs to OpenLinkUtil, and falls back to parsing
 * custom opbunny: links that either open a credit redemption dialog or share the promotion's
 * clickout link. replacePromoParams builds that clickout link for the current user.
 * showRedeemCredits sends the prize request through the shared API client and reports the server's
 * reply in a second dialog. onPageStarted and onPageFinished show and hide an optional loading
 * view.
 */
package com.dalvenex.dealbunny.android.utils;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.share.internal.LikeButton;
import com.facebook.share.widget.LikeView;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomPromotion;
import com.dalvenex.dealbunny.android.fragments.LoginFragment;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * fbLike, promotion and mainActivity are read without null checks by shouldOverrideUrlLoading, so
 * they have to be assigned before pages with matching links load.
 */
public class DealBunnyWebViewClient extends WebViewClient {
    private static final String TAG = "LikeButtonView";
    public LikeView fbLike;
    public CustomPromotion promotion;
    public MainActivity mainActivity;
    View loadingView;
    TextView loadingTextView;
    private String objectId;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Builds a clickout URL for the user. The post's clickoutLinkIsre, when present, replaces
     * postUrl entirely. With a non-empty user_id, URLs containing "opo.re" get isre, user_id and
     * campaign_id parameters appended with '&', which assumes the URL already carries a query. The
     * user_id and isred placeholders are then filled in. With an empty user_id the chosen URL is
     * returned unchanged.
     */
    public static String replacePromoParams(String postUrl, CustomPromotion promo, String user_id) {
        String promoUrl = postUrl;

        String postClickoutLinkIsre = promo.getPostData().getClickoutLinkIsre();

        if (postClickoutLinkIsre != null) {
            promoUrl = postClickoutLinkIsre;
        }

        if (!user_id.isEmpty()) {
            if (promoUrl.contains("opo.re")) {
                // Example: for user "42" and post id 7, "…opo.re/?a=1" becomes
                // "…opo.re/?a=1&isre=1&user_id=42&campaign_id=7".
                promoUrl += "&isre=1";
                promoUrl += "&user_id=" + user_id;
                promoUrl += "&campaign_id=" + promo.getPostId();
            }

            // Both the literal and the percent-encoded placeholder forms are replaced, since the
            // link may contain either.
            promoUrl = promoUrl.replace("{user_id}", user_id);
            promoUrl = promoUrl.replace("%7Buser_id%7D", user_id);
            promoUrl = promoUrl.replace("%7Bisred%7D", "1");
        }

        return promoUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

        // The opt-in page is never loaded. Instead a click is simulated on every LikeButton among
        // the children of fbLike's first child, which is cast to LinearLayout, and true tells the
        // WebView the URL was handled.
        if (url.contains("facebook.com") && url.contains("plugin.optin")) {
            LinearLayout wrapperLayout = (LinearLayout) fbLike.getChildAt(0);

            for (int j = 0; j < wrapperLayout.getChildCount(); j++) {
                View itemView = wrapperLayout.getChildAt(j);
                if (itemView instanceof LikeButton) {
                    itemView.performClick();
                }
            }
            return true;
        }
        if (webView != null) {
            // OpenLinkUtil gets the first chance at every URL; the custom scheme is only parsed
            // when it declines.
            boolean global_res = OpenLinkUtil.open(webView.getContext(), url);

            boolean handled = global_res;

            if (!global_res) {
                if (url.startsWith("opbunny:")) {
                    try {
                        URI uri = new URI(url);
                        String host = uri.getHost();
                        // The path starts with '/', so split yields an empty first element and the
                        // real segments begin at index 1.
                        String[] parts = uri.getPath().split("/");
                        if (host.contentEquals("campaign.recommendation")) {
                            if (parts.length >= 4) {
                                String prize_id = parts[1];
                                String prize_credits = parts[2];
                                String voucher_title = parts[3];

                                DealBunnyWebViewClient.showRedeemCredits(mainActivity, voucher_title, prize_id, prize_credits);
                            } else {
                                // Sharing goes ahead only when requestLoginOrGuestName returns
                                // true; the shared text holds the promotion title and its
                                // personalised clickout link.
                                if (LoginFragment.requestLoginOrGuestName(mainActivity)) {

                                    String promoUrl = DealBunnyWebViewClient.replacePromoParams(promotion.getPostData().getClickoutLink(), promotion, MainActivity.apiClient.getUserId(false));
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Dies k\u00f6nnte dich interessieren:\n\n" + promotion.getPostTitle() + "\n\n" + promoUrl);
                                    sendIntent.setType("text/plain");

                                    mainActivity.startActivity(Intent.createChooser(sendIntent, "Teilen \u00fcber..."));
                                }
                            }

                            // Any URL with this host counts as handled, whichever branch ran.
                            // Other opbunny hosts and URIs that fail to parse keep handled false,
                            // so the WebView loads them.
                            handled = true;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                }
            }

            return handled;
        }

        // Without a WebView nothing is handled, so loading proceeds normally.
        return false;
    }

    /**
     * Shows and returns a list dialog titled with the voucher name, whose items come from
     * redeem_credits_dialog_actions. Only the first item (index 0) acts, sending the prize request
     * through MainActivity.apiClient; the reply dialogs are built on mainActivity.
     */
    public static AlertDialog showRedeemCredits(final MainActivity mainActivity, String name, final String prize_id, final String prize_credits) {
        String[] arrayChoices = mainActivity.getResources().getStringArray(R.array.redeem_credits_dialog_actions);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        dialogBuilder.setTitle("Gutschein \"" + name + "\" wird eingel\u00f6st.")
                     .setItems(arrayChoices, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int whichChoice) {
                             switch (whichChoice) {
                                 case 0:
                                     MainActivity.apiClient.requestPrize(prize_id, prize_credits, new WpApiClient.WpApiInterface() {
                                         @Override
                                         public void success(JSONObject resp) {
                                             Log.d("HUY: ", resp.toString());
                                             try {
                                                 // A true results.success shows the creditStatus
                                                 // title and subtitle; otherwise results.message
                                                 // becomes the dialog title. A missing key throws
                                                 // JSONException, which is only printed, so no dialog
                                                 // appears.
                                                 if (resp.getJSONObject("results").getBoolean("success")) {
                                                     String msgTitle = resp.getJSONObject("results").getJSONObject("creditStatus").getString("title");
                                                     String msgText = resp.getJSONObject("results").getJSONObject("creditStatus").getString("subtitle");

                                                     AlertDialog.Builder nBuilder = new AlertDialog.Builder(mainActivity);
                                                     nBuilder.setTitle(msgTitle);
                                                     nBuilder.setMessage(msgText);
                                                     nBuilder.setCancelable(true);
                                                     // The single close item needs no handler because
                                                     // choosing a list item dismisses the dialog.
                                                     nBuilder.setItems(new String[]{"Schlie\u00dfen"}, new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int id) {

                                                         }
                                                     });
                                                     nBuilder.show();
                                                 } else {
                                                     String msgText = resp.getJSONObject("results").getString("message");

                                                     AlertDialog.Builder nBuilder = new AlertDialog.Builder(mainActivity);
                                                     nBuilder.setTitle(msgText);
                                                     nBuilder.setCancelable(true);
                                                     nBuilder.setItems(new String[]{"Schlie\u00dfen"}, new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int id) {

                                                         }
                                                     });
                                                     nBuilder.show();
                                                 }
                                             } catch (JSONException e) {
                                                 e.printStackTrace();
                                             }
                                         }

                                         @Override
                                         public void failed(int code, Exception e, Object resp) {
                                             // Failures are only logged; the user sees no message.
                                             Log.d("HUY: ", String.valueOf(resp));
                                         }
                                     });
                                     break;
                             }
                         }
                     });

        return dialogBuilder.show();
    }

    public View getLoadingView() {
        return loadingView;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public TextView getLoadingTextView() {
        return loadingTextView;
    }

    public void setLoadingTextView(TextView loadingTextView) {
        this.loadingTextView = loadingTextView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Hides the loading view only when it is VISIBLE; a view set to INVISIBLE is left
        // untouched by both page callbacks.
        if (loadingView != null && loadingView
                .getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Shows the loading view again for each new page load, but only when it is GONE.
        if (loadingView != null && loadingView
                .getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
        }

    }
}
