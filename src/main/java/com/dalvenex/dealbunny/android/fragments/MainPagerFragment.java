/*
 * Hosts the four main sections in a ViewPager under a footer of four text tabs, keeps the
 * highlighted tab in step with the page, and lets the current page supply a detail fragment. The
 * tabs are stored in menuItemsText at the PAGE_INDEX constants, so one index names both a page and
 * its tab. Tab clicks move the pager, and pager scroll events call setItemSelected.
 * MainPagerAdapter creates each page and, when the primary page changes, asks it for a detail
 * fragment; the reply reaches the activity's DealbunnyFragmentManager only if that page is still
 * primary.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.fragments.interfaces.IMasterFragment;
import com.dalvenex.dealbunny.android.fragments.interfaces.MasterFragmentReadyListener;

public class MainPagerFragment extends Fragment {
    public final static String FRAGMENT_TAG = "main_pager";
    /**
     * These indices are shared by getItem, the tab array and onMasterReady, so they must stay
     * distinct and within 0..3 to fit the four-slot array.
     */
    public final static int PAGE_INDEX_DEALS = 0;
    public final static int PAGE_INDEX_VOUCHERS = 1;
    public final static int PAGE_INDEX_PROMOTION = 2;
    public final static int PAGE_INDEX_CHAT = 3;

    private MainPagerAdapter adapter;
    private ViewPager viewPager;

    private LinearLayout containerFooter;
    private View footerLine;
    private TextView dealsTextView;
    private TextView vouchersTextView;
    private TextView promotionsTextView;
    private TextView chatTextView;

    /**
     * Four slots, one per PAGE_INDEX constant, filled in onCreateView.
     */
    private TextView[] menuItemsText = new TextView[4];

    private OnPageChangeListener changeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_pager, container, false);
        containerFooter = (LinearLayout) view.findViewById(R.id.menupager_footer);
        footerLine = view.findViewById(R.id.menupager_footer_divider);
        dealsTextView = (TextView) view.findViewById(R.id.menupager_textitem_deals);
        menuItemsText[PAGE_INDEX_DEALS] = dealsTextView;
        vouchersTextView = (TextView) view.findViewById(R.id.menupager_textitem_vouchers);
        menuItemsText[PAGE_INDEX_VOUCHERS] = vouchersTextView;
        promotionsTextView = (TextView) view.findViewById(R.id.menupager_textitem_promotions);
        menuItemsText[PAGE_INDEX_PROMOTION] = promotionsTextView;
        chatTextView = (TextView) view.findViewById(R.id.menupager_textitem_chat);
        menuItemsText[PAGE_INDEX_CHAT] = chatTextView;

        viewPager = (ViewPager) view.findViewById(R.id.menupager_menu_pager);
        // The child fragment manager nests the page fragments under this fragment.
        adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        changeListener = new OnPageChangeListener();
        viewPager.setOnPageChangeListener(changeListener);

        // Arguments must have been set by whoever created this fragment, because a null Bundle
        // would throw here; a missing "currentPosition" key gives 0, which opens the deals page.
        Bundle arguments = getArguments();
        int applyPosition = arguments.getInt("currentPosition");
        // Passing false jumps to the page without a scroll animation.
        viewPager.setCurrentItem(applyPosition, false);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deals is the fallback when the clicked view's id matches none of the cases.
                int positionPagerFragment = PAGE_INDEX_DEALS;

                switch (view.getId()) {
                    case R.id.menupager_textitem_deals:
                        positionPagerFragment = PAGE_INDEX_DEALS;
                        break;
                    case R.id.menupager_textitem_vouchers:
                        positionPagerFragment = PAGE_INDEX_VOUCHERS;
                        break;
                    case R.id.menupager_textitem_promotions:
                        positionPagerFragment = PAGE_INDEX_PROMOTION;
                        break;
                    case R.id.menupager_textitem_chat:
                        positionPagerFragment = PAGE_INDEX_CHAT;
                        break;
                }
                viewPager.setCurrentItem(positionPagerFragment, true);
            }
        };

        dealsTextView.setOnClickListener(listener);
        vouchersTextView.setOnClickListener(listener);
        promotionsTextView.setOnClickListener(listener);
        chatTextView.setOnClickListener(listener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared toolbar shows the logo instead of a title text while this fragment is in
        // front.
        MainActivity.action_title.setVisibility(View.GONE);
        MainActivity.action_logo.setVisibility(View.VISIBLE);
    }

    /**
     * Before the view exists this returns 0, the same value as the deals page.
     */
    public int getCurrentItem() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return 0;
    }

    /**
     * Ignored when called before the view is created.
     */
    public void setCurrentItem(int position){
        if(viewPager != null){
            viewPager.setCurrentItem(position, true);
        }
    }

    /**
     * The loop bound 3 matches the four tabs; a position outside 0..3 leaves every tab deselected.
     */
    public void setItemSelected(int position) {
        for (int i = 0; i <= 3; i++) {
            if (i == position) {
                menuItemsText[i].setSelected(true);
            } else {
                menuItemsText[i].setSelected(false);
            }
        }
    }

    public class OnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // onPageScrolled fires throughout a swipe with the page at the left edge, so the
            // highlight moves only once the new page settles. For example, swiping from 1 toward 2
            // keeps tab 1 selected until position 2 is reported.
            setItemSelected(position);
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public class MainPagerAdapter extends FragmentStatePagerAdapter {
        private int NUM_ITEMS = 4;
        /**
         * Starts at -1, which no page index matches, so the first setPrimaryItem call always
         * counts as a change.
         */
        private int lastPrimaryItem = -1;

        public MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Each call creates a new instance; positions outside 0..3 return null.
            switch (position) {
                case PAGE_INDEX_DEALS:
                    return DealsFragment.newInstance();
                case PAGE_INDEX_VOUCHERS:
                    return CouponsFragment.newInstance();
                case PAGE_INDEX_PROMOTION:
                    return PromotionsFragment.newInstance();
                case PAGE_INDEX_CHAT:
                    return ChatFragment.newInstance();
                default:
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Gives "Page 2" for position 2; the footer tabs carry their own labels.
            return "Page " + position;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls setPrimaryItem again and again for the same page, so this guard
            // sends onDetailRequest only once per change. For example, a swipe from 0 to 1 sets
            // lastPrimaryItem to 1 and asks page 1, and later calls with 1 do nothing.
            if(lastPrimaryItem != position){
                lastPrimaryItem = position;
                if(object instanceof IMasterFragment){
                    ((IMasterFragment)object).onDetailRequest(masterFragmentReadyListener);
                }
            }
            // The base adapter's bookkeeping still runs on every call, whether or not the position
            // changed.
            super.setPrimaryItem(container, position, object);
        }

        /**
         * A single listener shared by all pages; it works out which page replied from the
         * fragment's type.
         */
        private final MasterFragmentReadyListener masterFragmentReadyListener =
                new MasterFragmentReadyListener() {
                    @Override
                    public void onMasterReady(IMasterFragment masterFragment) {
                        if(masterFragment == null){
                            return;
                        }
                        // An unknown fragment type keeps -1, which matches no page index once a
                        // page has been primary, so it is ignored.
                        int masterFragmentIndex = -1;
                        if(masterFragment instanceof DealsFragment){
                            masterFragmentIndex = PAGE_INDEX_DEALS;
                        }else if(masterFragment instanceof CouponsFragment){
                            masterFragmentIndex = PAGE_INDEX_VOUCHERS;
                        }else if(masterFragment instanceof PromotionsFragment){
                            masterFragmentIndex = PAGE_INDEX_PROMOTION;
                        }else if(masterFragment instanceof ChatFragment){
                            masterFragmentIndex = PAGE_INDEX_CHAT;
                        }
                        // A late reply from a page that is no longer primary is dropped. For
                        // example, if the user swipes from deals (0) to vouchers (1) before deals
                        // answers, lastPrimaryItem is 1 and the deals detail is not shown.
                        if(masterFragmentIndex == lastPrimaryItem){
                            Fragment detailFragment = masterFragment.getDetailFragment();
                            // Nothing happens when the page has no detail fragment or the host
                            // activity does not implement the interface.
                            if(detailFragment != null && getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager){
                                ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager()
                                        .replaceDetailFragmentOnlyInTwoPane(detailFragment);
                            }
                        }
                    }
                };
    }
}
