/*
 * Loads the help page, built from the API client's mainURL plus "/app/faq/", into a WebView with
 * JavaScript enabled, and sends its navigation through a DealBunnyWebViewClient that is given the
 * hosting MainActivity. Resume sets the toolbar title and hides the logo, and pause hides the
 * keyboard.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.utils.DealBunnyWebViewClient;

/**
 * Shows the deals portal's help page, opened from the side menu's help item.
 */
public class FAQFragment extends Fragment {

    private WebView webView;

    public FAQFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        webView = (WebView) view.findViewById(R.id.faq_webView);
        DealBunnyWebViewClient webViewClient = new DealBunnyWebViewClient();
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        webViewClient.mainActivity = (MainActivity) getActivity();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(MainActivity.apiClient.mainURL + "/app/faq/");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.action_title.setText(R.string.menu_help_faq);
        MainActivity.action_title.setVisibility(View.VISIBLE);
        MainActivity.action_logo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.hideKeyboard(getActivity());
    }
}
