/*
 * Shows the user's profile: a header with avatar, credit total and navigation buttons, above a
 * list of credit entries. onCreateView inflates the header on its own and wires its click targets.
 * Three of them replace this fragment through the activity's fragment manager, with avatar upload,
 * profile editing or credit redemption screens. The fourth returns to the main pager, and the
 * header is attached to the list as a header view. Two asynchronous calls on the shared
 * MainActivity.apiClient fill the header's credit total and the adapter's credits array. onResume
 * reloads the avatar and onPause hides the soft keyboard.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.Credit;
import com.dalvenex.dealbunny.android.network.CreditsListResponse;
import com.dalvenex.dealbunny.android.network.CreditsResponse;
import com.dalvenex.dealbunny.android.utils.ImageViewRounded;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Takes no arguments; all of its data comes from the API calls made in onCreateView.
 */
public class ProfileFragment extends Fragment {

    /**
     * These header views are found in headerView, not in the fragment's root view, because the
     * header is inflated separately and only added to the list later.
     */
    private ImageViewRounded avatarImageView;
    private RelativeLayout headerView;
    private LinearLayout redeemContainer;
    private LinearLayout editContainer;
    private Button showDeals;
    private ListView creditsListView;
    private CreditsAdapter adapter;
    private TextView creditsText;

    /**
     * serverDateFormat reads the server's credit date and displayDateFormat writes the displayed
     * one, e.g. "2016-03-01" becomes "01.03.2016".
     */
    SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public ProfileFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        // Inflated with no parent, so the header is not in v's hierarchy and its children must be
        // looked up through headerView; the ListView supplies its layout params when it is added
        // as a header.
        headerView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.profile_header, null);


        avatarImageView = (ImageViewRounded) headerView.findViewById(R.id.profile_avatar);
        avatarImageView
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // instanceof is also false when getActivity() returns null, so a click after
                    // the fragment is detached does nothing.
                    if (getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
                        DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                        fragmentTransactionSettings.setAddToBackStack(true);
                        // Unlike the edit and redeem transactions, this one also names its
                        // back-stack entry, after this class.
                        fragmentTransactionSettings.setBackStackName(ProfileFragment.class.getCanonicalName());
                        ((DealbunnyFragmentManager.IDealbunnyFragmentManager)getActivity()).getDealbunnyFragmentManager().replaceFragment(new AvatarUploadFragment(), fragmentTransactionSettings);
                    }
                }
            });

        redeemContainer = (LinearLayout) headerView.findViewById(R.id.profile_cash_container);
        creditsText = (TextView) headerView.findViewById(R.id.profile_credits_text);
        // Final so the credits-list callback can capture it; it may be null, which that callback
        // checks before use.
        final View listHeadline = headerView.findViewById(R.id.profile_list_headline);
        // Fills only the header's total; until the response arrives, the text view keeps whatever
        // the layout gives it.
        MainActivity.apiClient.getCreditStatus(new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    CreditsResponse creditsResponse = JacksonUtil.fromString(jsonObject.toString(), CreditsResponse.class);
                    // A missing total is shown as "0". A response that fails to parse is printed
                    // and leaves the text unchanged.
                    String credits = creditsResponse.getResults().getCredit_count_all();
                    if (credits == null) {
                        credits = "0";
                    }
                    creditsText.setText(credits);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int i, Exception e, Object o) {
                // Failure is only logged; the header keeps its current total.
                Log.e("CREDITS", e.toString());
            }
        });

        editContainer = (LinearLayout) headerView.findViewById(R.id.profile_edit_container);
        showDeals = (Button) headerView.findViewById(R.id.profile_show_deals);
        showDeals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).showMainPagerFragment(0);
                }
            }
        });
        editContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
                    DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                    fragmentTransactionSettings.setAddToBackStack(true);
                    ((DealbunnyFragmentManager.IDealbunnyFragmentManager)getActivity()).getDealbunnyFragmentManager().replaceFragment(new EditProfileFragment(), fragmentTransactionSettings);
                }
            }
        });

        redeemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
                    DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                    fragmentTransactionSettings.setAddToBackStack(true);
                    ((DealbunnyFragmentManager.IDealbunnyFragmentManager)getActivity()).getDealbunnyFragmentManager().replaceFragment(new RedeemCreditsFragment(), fragmentTransactionSettings);
                }
            }
        });




        creditsListView = (ListView) v.findViewById(R.id.profile_credits_list);
        // Added before setAdapter, since older ListView versions reject addHeaderView once an
        // adapter is set.
        creditsListView.addHeaderView(headerView);

        // Starts with no credits, so getCount is 0 and only the header shows until the list
        // request returns.
        adapter = new CreditsAdapter(getActivity().getLayoutInflater());
        creditsListView.setAdapter(adapter);

        // Only the first page is requested; nothing in this fragment asks for further pages.
        int page = 0;
        MainActivity.apiClient.getCreditsByPage(page, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    CreditsListResponse creditsListResponse = JacksonUtil.fromString(jsonObject.toString(), CreditsListResponse.class);
                    Credit[] credits = creditsListResponse.getResults().getCredits();

                    if (adapter == null) {
                        adapter = new CreditsAdapter(getActivity().getLayoutInflater());
                        creditsListView.setAdapter(adapter);
                    }
                    // setCredits swaps the array and notifies the list; a null array counts as
                    // zero rows.
                    adapter.setCredits(credits);
                    // The headline is made visible only when at least one credit arrives and is
                    // never hidden again here.
                    if (listHeadline != null) {
                        if (credits != null && credits.length > 0) {
                            listHeadline.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int i, Exception e, Object o) {
                Log.e("CreditsList", e.toString());
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and logo are static views on MainActivity, so every fragment that resumes sets
        // their visibility again.
        MainActivity.action_title.setVisibility(View.GONE);
        MainActivity.action_logo.setVisibility(View.VISIBLE);
        // Runs on every resume, so returning from the upload screen opened by the avatar click
        // loads the avatar again.
        MainActivity.loadUserAvatarIntoImageView(getActivity(), avatarImageView);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        //Remove keyboard
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view == null) {
            return;
        }
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown explicitly with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Stored on each inflated row through setTag, so the four findViewById lookups happen once per
     * row view rather than on every getView.
     */
    static class ViewHolder {
        ImageView creditImg;
        TextView creditCount;
        TextView creditTitle;
        TextView creditDate;
    }

    /**
     * Serves the credits array as rows below the header; item ids are simply positions and no row
     * is enabled.
     */
    public class CreditsAdapter extends BaseAdapter {
        private Credit[] credits;
        private final LayoutInflater inflater;

        public CreditsAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public Credit[] getCredits() {
            return credits;
        }

        public void setCredits(Credit[] credits) {
            this.credits = credits;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int size = 0;
            if (credits != null) {
                size = credits.length;
            }
            return size;
        }

        @Override
        public Credit getItem(int position) {
            Credit item = null;
            // Positions at or past the count give null; with a null array the count is 0, so every
            // position gives null.
            if (position < getCount()) {
                item = credits[position];
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Reporting every position as disabled makes credit rows neither clickable nor
            // selectable.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated against the parent for its layout params but not attached,
            // as ListView attaches it itself.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.credits_entry, parent, false);
                holder = new ViewHolder();

                holder.creditImg = (ImageView) convertView.findViewById(R.id.creditsentry_img);
                holder.creditCount = (TextView) convertView.findViewById(R.id.creditsentry_credit_count);
                holder.creditTitle = (TextView) convertView.findViewById(R.id.creditsentry_credit_title);
                holder.creditDate = (TextView) convertView.findViewById(R.id.creditsentry_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Credit item = getItem(position);

            // Three keys have an icon of their own. A row with any other key shows the layout's
            // image, also when it was recycled from another row.
            if (item.getKey().equals("daily_login")) {
                holder.creditImg.setImageResource(R.drawable.ic_coins_login);
            } else if (item.getKey().equals("share_post")) {
                holder.creditImg.setImageResource(R.drawable.ic_coins_comment);
            } else if (item.getKey().equals("campaign_cpc")) {
                holder.creditImg.setImageResource(R.drawable.ic_coins);
            } else {
                holder.creditImg.setImageResource(R.drawable.ic_coins);
            }
            // A value of 5 is shown as "5 Credits".
            holder.creditCount.setText(item.getValue() + " Credits");
            holder.creditTitle.setText(item.getTitle());
            try {
                // parse reads from the start of the string and ignores trailing text, so
                // "2016-03-01 10:15:00" also becomes "01.03.2016". On failure the date is set to
                // empty, so a recycled row never keeps the previous row's date.
                Date d = serverDateFormat.parse(item.getDate());
                holder.creditDate.setText(displayDateFormat.format(d));
            } catch (Exception e) {
                e.printStackTrace();
                holder.creditDate.setText("");
            }

            return convertView;
        }
    }

}
