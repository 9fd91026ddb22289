/*
 * Shows the credit balance above a WebView that loads the coupons portal's prize page, built from
 * gutscheinbunnyURL plus "/app/prizes/", with JavaScript enabled. The page loads once, when the
 * view is created. The balance is fetched through getCreditStatus on every resume. The JSON reply
 * is parsed into a CreditsResponse with JacksonUtil, and credit_count_all is put into the
 * redeemcredits_balance format string. Any failure leaves the previous text in place.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.network.CreditsResponse;
import com.dalvenex.dealbunny.android.utils.DealBunnyWebViewClient;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import org.json.JSONObject;

/**
 * Shows the user's credit balance over the coupons portal's prize page. The page's
 * opbunny://campaign.recommendation/<prize_id>/<credits>/<title> links open the redeem dialog of
 * DealBunnyWebViewClient, which requests the prize.
 */
public class RedeemCreditsFragment extends Fragment {

    private TextView creditsText;
    private WebView webView;

    public RedeemCreditsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_credits, container, false);

        creditsText = (TextView) view.findViewById(R.id.redeemcredits_credits_text);
        webView = (WebView) view.findViewById(R.id.redeemcredits_webView);

        DealBunnyWebViewClient webViewClient = new DealBunnyWebViewClient();
        // The redeem dialog is shown on this activity.
        webViewClient.mainActivity = (MainActivity) getActivity();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(MainActivity.apiClient.gutscheinbunnyURL + "/app/prizes/");

        return view;
    }

    /**
     * Read on every resume, so the balance is current again after a prize was redeemed and the
     * user comes back to this screen.
     */
    private void loadCredits() {
        MainActivity.apiClient.getCreditStatus(new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    CreditsResponse creditsResponse = JacksonUtil.fromString(jsonObject.toString(), CreditsResponse.class);
                    // A null count is shown as "0". If the response or its results are null
                    // instead, the NullPointerException lands in the catch and the text stays
                    // unchanged.
                    String credits = creditsResponse.getResults().getCredit_count_all();
                    if (credits == null) {
                        credits = "0";
                    }
                    // If the fragment is detached when the reply arrives, getString throws and the
                    // catch below swallows it.
                    creditsText.setText(getString(R.string.redeemcredits_balance, credits));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int i, Exception e, Object o) {
                // Failures are only logged, so the user keeps seeing the last balance, or the
                // layout's initial text.
                Log.e("CREDITS", e.toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.action_title.setText(R.string.title_redeemcredits_fragment);
        MainActivity.action_title.setVisibility(View.VISIBLE);
        MainActivity.action_logo.setVisibility(View.INVISIBLE);
        // Runs after the toolbar is set, so the title appears at once while the balance request is
        // still running.
        loadCredits();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.hideKeyboard(getActivity());
    }
}
