/*
 * Shows the user's saved deals and saved coupons in one list, with two tab-like text views to
 * switch between them, and supplies a detail fragment for the selected item. Switching a tab
 * records pagerIndex, restyles both tabs, asks the master/detail listener for a detail fragment,
 * and then reloads that tab's rows from its favorites DAO into an adapter created on first use.
 * Deal rows get date header rows inserted between days. pagerIndex, both lists and the last-opened
 * ids are static, so every instance shares them; the tab index and ids are also written to the
 * saved instance state. Removing a favorite goes through a yes/no dialog that deletes the row and
 * reloads the tab.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.CustomCoupon;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.fragments.interfaces.IMasterFragment;
import com.dalvenex.dealbunny.android.fragments.interfaces.MasterFragmentReadyListener;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;
import com.dalvenex.dealbunny.android.views.adapter.CouponAdapter;
import com.dalvenex.dealbunny.android.views.adapter.DealsAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class FavoritFragment extends Fragment implements IMasterFragment {

    /**
     * Values of pagerIndex. Every switch on pagerIndex handles only these two, so any other value
     * makes those switches do nothing.
     */
    private final static int PAGE_INDEX_DEALS = 0;
    private final static int PAGE_INDEX_COUPONS = 1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_STATE_PAGER_INDEX = "pagerIndex";
    private static final String SAVE_STATE_LAST_DETAIL_DEAL = "lastDetailDeal";
    private static final String SAVE_STATE_LAST_DETAIL_COUPON = "lastDetailCoupon";

    public DealsAdapter dealsAdapter;
    public CouponAdapter couponAdapter;

    /**
     * Static, so shared by all instances. loadDataDeals replaces dealList with the DAO result and
     * inserts separator Deal objects into it, so it holds header rows as well as favorites.
     */
    public static List<Deal> dealList = new ArrayList<>();
    public static List<CustomCoupon> couponList = new ArrayList<>();

    public SimpleDateFormat simpleDateFormat;
    /**
     * 0 means nothing has been opened yet; the detail getters then fall back to the first real
     * item.
     */
    public static long lastDetailDealId;
    public static long lastDetailCouponId;

    /**
     * Static tab index: a new instance starts on the tab the previous one left, even without a
     * saved state.
     */
    static int pagerIndex = 0;

    private TextView dealsTextView;
    private TextView couponsTextView;
    private ListView listView;

    /**
     * Pending listener that onDetailRequest stores when the current list is empty; the next load
     * calls it once and clears it.
     */
    MasterFragmentReadyListener masterFragmentReadyListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only on recreation; otherwise the static values from earlier instances stay.
        // Missing keys give the deals tab and id 0, meaning none.
        if (savedInstanceState != null) {
            pagerIndex = savedInstanceState.getInt(SAVE_STATE_PAGER_INDEX, PAGE_INDEX_DEALS);
            lastDetailDealId = savedInstanceState.getLong(SAVE_STATE_LAST_DETAIL_DEAL, 0);
            lastDetailCouponId = savedInstanceState.getLong(SAVE_STATE_LAST_DETAIL_COUPON, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favorit, container, false);

        // Must be set before requireDealsAdapter, which passes it to the DealsAdapter constructor.
        simpleDateFormat = DateTimeUtil.getGermanDateFormat();

        dealsTextView = (TextView) view.findViewById(R.id.favorit_deals);
        // The deals tab starts selected to match the initial adapter below; onResume then applies
        // the stored pagerIndex.
        dealsTextView.setSelected(true);
        couponsTextView = (TextView) view.findViewById(R.id.favorit_coupons);

        dealsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToDealsList();
            }
        });

        couponsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToCouponsList();
            }
        });

        listView = (ListView) view.findViewById(R.id.favorit_listView);

        View emptyView = view.findViewById(R.id.favorit_empty_view);
        // ListView shows this view whenever the current adapter has no rows.
        listView.setEmptyView(emptyView);

        //Set Initial Adapter
        requireDealsAdapter();
        // The adapter is empty until onResume runs a load.
        listView.setAdapter(dealsAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        return view;
    }

    private void requireDealsAdapter() {

        // Creates the adapter once per instance and keeps it. Every row is marked as a favorite,
        // and row buttons route to onItemButtonClickListener.
        if (dealsAdapter == null) {
            dealsAdapter = new DealsAdapter(simpleDateFormat);
            dealsAdapter.setAllItemFavorits(true);
            dealsAdapter.setOnItemButtonClickListener(onItemButtonClickListener);
        }
    }

    private void requireCouponAdapter() {

        if (couponAdapter == null) {
            couponAdapter = new CouponAdapter();
            couponAdapter.setAllItemFavorits(true);
            couponAdapter.setOnItemButtonClickListener(onItemButtonClickListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared action bar title held statically by MainActivity.
        MainActivity.action_title.setText(R.string.title_favorit);

        // Reloads on every resume, so returning from a detail screen shows the current DAO
        // contents.
        switch (pagerIndex) {
            case PAGE_INDEX_DEALS:
                switchToDealsList();
                return;
            case PAGE_INDEX_COUPONS:
                switchToCouponsList();
                return;
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * pagerIndex is set first because onDetailRequest branches on it. If dealList is still empty
     * from the previous load, onDetailRequest defers the listener until loadDataDeals below fills
     * the list.
     */
    private void switchToDealsList() {
        pagerIndex = PAGE_INDEX_DEALS;
        dealsTextView.setSelected(true);
        // The selected tab gets light grey text and the other tab the brand color.
        dealsTextView.setTextColor(getResources().getColor(R.color.light_grey));

        couponsTextView.setSelected(false);
        couponsTextView.setTextColor(getResources().getColor(R.color.dealbunny_color));

        onDetailRequest(favoritMasterFragmentReadyListener);

        loadDataDeals();
    }

    private void switchToCouponsList() {
        pagerIndex = PAGE_INDEX_COUPONS;
        dealsTextView.setSelected(false);
        dealsTextView.setTextColor(getResources().getColor(R.color.dealbunny_color));

        couponsTextView.setSelected(true);
        couponsTextView.setTextColor(getResources().getColor(R.color.light_grey));

        onDetailRequest(favoritMasterFragmentReadyListener);

        loadDataCoupons();
    }


    /**
     * Handles buttons inside list rows. The row's model object is expected as the button's tag,
     * and the current tab decides whether the tag is read as a Deal or a CustomCoupon.
     */
    private final View.OnClickListener onItemButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view == null) {
                return;
            }
            switch (pagerIndex) {
                case PAGE_INDEX_DEALS:
                    onDealItemButtonClick(view);
                    return;
                case PAGE_INDEX_COUPONS:
                    onCouponItemButtonClick(view);
                    return;
            }
        }


        private void onDealItemButtonClick(View view) {

            // Any tag that isn't a Deal, including no tag, yields null and the click is ignored.
            Deal deal = (view.getTag() instanceof Deal) ? (Deal) view.getTag() : null;
            if (deal == null) {
                return;
            }

            switch (view.getId()) {

                // On a favorites row the like button acts as remove and asks for confirmation
                // first.
                case R.id.deals_entry_like:
                    dislike(deal);
                    break;

                case R.id.deals_entry_comments:
                    // The comments screen replaces the detail area and is added to the back stack
                    // under this class's name. Nothing happens if the host activity lacks the
                    // fragment manager interface.
                    final Fragment fragment = CommentsFragment.newInstance(deal.getId().intValue());

                    if (getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
                        final DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                        fragmentTransactionSettings.setAddToBackStack(true);
                        fragmentTransactionSettings.setBackStackName(getClass().getCanonicalName());
                        ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager()
                                .replaceDetailFragment(fragment, fragmentTransactionSettings);
                    }

            }

        }

        private void onCouponItemButtonClick(View view) {

            CustomCoupon customCoupon = (view.getTag() instanceof CustomCoupon) ? (CustomCoupon) view.getTag() : null;
            if (customCoupon == null) {
                return;
            }

            switch (view.getId()) {

                case R.id.couponlist_entry_like:
                    dislike(customCoupon);
                    break;
            }
        }
    };

    /**
     * Tapping a row opens a detail pager. A deal is taken from the adapter item; a coupon is
     * opened by the row id that the ListView passes.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (pagerIndex) {
                case PAGE_INDEX_DEALS:
                    final Object item = parent.getItemAtPosition(position);
                    if (item instanceof Deal) {
                        onDealItemClick((Deal) item);
                    }
                    return;
                case PAGE_INDEX_COUPONS:
                    onCouponItemClick(id);
                    return;
            }
        }

        private void onDealItemClick(final Deal deal) {

            // Separator header rows are skipped. This check ignores case, unlike the one in
            // getDetailDealsFragment.
            if (deal == null || DealsAdapter.SEPARATOR_TYPE_KEY.equalsIgnoreCase(deal.getPost_type())) {
                return;
            }

            // Remembered so that getDetailDealsFragment reopens this deal, and saved in
            // onSaveInstanceState.
            lastDetailDealId = deal.getId();
            final Fragment dealsPagerFragment = DealsPagerFragment.newInstance(lastDetailDealId, DealsPagerFragment.MODE_FAVORITES);

            if (getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {
                final DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                fragmentTransactionSettings.setAddToBackStack(true);
                fragmentTransactionSettings.setBackStackName(getClass().getCanonicalName());
                ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager()
                        .replaceDetailFragment(dealsPagerFragment, fragmentTransactionSettings);
            }

        }

        // The id is stored only when the host provides the fragment manager interface. No back
        // stack name is set here, unlike for deal taps.
        private void onCouponItemClick(final long id) {
            if (getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {

                lastDetailCouponId = id;
                final Fragment customCouponPagerFragment = CustomCouponPagerFragment.newInstance(id);

                final DealbunnyFragmentManager.FragmentTransactionSettings fragmentTransactionSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                fragmentTransactionSettings.setAddToBackStack(true);

                ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager()
                        .replaceDetailFragment(customCouponPagerFragment, fragmentTransactionSettings);
            }
        }
    };

    /**
     * The delete and reload happen only on the positive button; the negative button just closes
     * the dialog.
     */
    public void dislike(final Deal deal) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("Von deiner Merkliste entfernen ?");

        alertDialogBuilder.setPositiveButton("Ja",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Deletes the favorite whose key is this deal's id, then reloads the tab so the
                // list and its headers are rebuilt.
                MainActivity.dealFavoriteDao.deleteByKey((deal.getId()));
                loadDataDeals();
            }});

        alertDialogBuilder.setNegativeButton("Nein",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Reads all favorite deals and turns them into display rows, with a date header before the
     * first deal and before each deal on an earlier day.
     */
    public void loadDataDeals(){

        dealList = MainActivity.dealFavoriteDao.loadAll();

        //Insert a date header entry before the first deal and wherever the day changes
        DateTime currentDate = null;
        // dealList.size() grows as headers are inserted, so the size is read again on each pass.
        // After a header goes in at i, the deal it precedes moves to i+1 and is visited next;
        // there it compares with its own day and gets 0.
        for (int i = 0; i < dealList.size(); i++){

            if((i == 0)){

                Deal deal = new Deal();
                deal.setPost_date(dealList.get(i).getPost_date());
                deal.setPost_type(DealsAdapter.SEPARATOR_TYPE_KEY);
                dealList.add(i, deal);
                currentDate = new DateTime(dealList.get(i).getPost_date());
            }

            else{
                DateTime comparedDate = new DateTime(dealList.get(i).getPost_date());
                // The result is positive only when the deal's day is earlier than the current
                // header's day. For example, a deal two days before the header gives 2 and gets a
                // new header; a deal a day later gives -1 and gets none.
                int daysBetween = Days.daysBetween(comparedDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays();
                if (daysBetween >= 1){
                    Deal deal = new Deal();
                    deal.setPost_date(dealList.get(i).getPost_date());
                    deal.setPost_type(DealsAdapter.SEPARATOR_TYPE_KEY);
                    dealList.add(i, deal);
                    currentDate = new DateTime(dealList.get(i).getPost_date());
                }
            }
        }

        requireDealsAdapter();

        dealsAdapter.setDealList(dealList);

        // Attaches this tab's adapter only if another one is currently set.
        if (!dealsAdapter.equals(listView.getAdapter())) {
            listView.setAdapter(dealsAdapter);
        }

        // Runs even when the load returned nothing. getDetailFragment then gives null, and
        // favoritMasterFragmentReadyListener does nothing.
        if(masterFragmentReadyListener != null){
            masterFragmentReadyListener.onMasterReady(FavoritFragment.this);
            masterFragmentReadyListener = null;
        }
    }

    public void loadDataCoupons (){

        // Clears the previous list object, then replaces the field with the DAO result.
        couponList.clear();
        couponList = MainActivity.customCouponFavoriteDao.loadAll();

        requireCouponAdapter();
        couponAdapter.setCouponList(couponList);

        if (!couponAdapter.equals(listView.getAdapter())) {
            listView.setAdapter(couponAdapter);
        }

        if(masterFragmentReadyListener != null){
            masterFragmentReadyListener.onMasterReady(FavoritFragment.this);
            masterFragmentReadyListener = null;
        }
    }

    /**
     * Same confirm, delete and reload flow as for deals, but for the coupon favorites table.
     */
    public void dislike(final CustomCoupon customCoupon) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("Von deiner Merkliste entfernen ?");

        alertDialogBuilder.setPositiveButton("Ja",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                MainActivity.customCouponFavoriteDao.deleteByKey(customCoupon.getId());
                FavoritFragment.this.loadDataCoupons();
            }});

        alertDialogBuilder.setNegativeButton("Nein",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Shows the check layout over a white background at alpha 170 of 255 and closes it after 2000
     * ms if it is still showing. A null context does nothing.
     */
    public static void showLikedDialog(final Context context){
        if(context == null)
            return;

        final Dialog mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.check_dialog);
        Drawable color = new ColorDrawable(context.getResources().getColor(R.color.white));
        color.setAlpha(170);
        mDialog.getWindow().setBackgroundDrawable(color);

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }
            }
        }, 2000);

        mDialog.setCancelable(true);
        mDialog.show();
    }

    /**
     * Shared by both tab switches. It asks the master for its detail fragment and passes a
     * non-null result to replaceDetailFragmentOnlyInTwoPane; a null master, a null detail or a
     * host without the manager interface leaves the screen unchanged.
     */
    private final MasterFragmentReadyListener favoritMasterFragmentReadyListener = new MasterFragmentReadyListener() {
        @Override
        public void onMasterReady(IMasterFragment masterFragment) {

            if (masterFragment == null) {
                return;
            }

            final Fragment detailFragment = masterFragment.getDetailFragment();

            if (detailFragment != null && getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager) {

                ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager()
                        .replaceDetailFragmentOnlyInTwoPane(detailFragment);
            }
        }
    };

    /**
     * Clears any earlier pending listener first, so only the latest request stays. If the current
     * tab's list has rows it answers at once; otherwise it stores the listener for the next load.
     */
    @Override
    public void onDetailRequest(MasterFragmentReadyListener readyListener) {

        masterFragmentReadyListener = null;

        switch (pagerIndex) {
            case PAGE_INDEX_DEALS:
                if (dealList == null || dealList.size() <= 0) {
                    masterFragmentReadyListener = readyListener;
                } else {
                    readyListener.onMasterReady(FavoritFragment.this);
                }
                return;
            case PAGE_INDEX_COUPONS:
                if(couponList == null || couponList.size() <= 0){
                    masterFragmentReadyListener = readyListener;
                } else {
                    readyListener.onMasterReady(FavoritFragment.this);
                }
                return;
        }
    }

    /**
     * Chooses the detail fragment for the current tab; an unknown pagerIndex gives null.
     */
    @Override
    public Fragment getDetailFragment() {

        switch (pagerIndex) {
            case PAGE_INDEX_DEALS:
                return getDetailDealsFragment();
            case PAGE_INDEX_COUPONS:
                return getDetailCouponFragment();
            default:
                return null;
        }
    }

    /**
     * For example, with lastDetailDealId 0 and dealList holding a header and then deal 42, the
     * header is skipped and a pager for 42 is returned. A list with only headers leaves -1 and
     * returns null.
     */
    private Fragment getDetailDealsFragment() {

        if(dealList == null || dealList.size() <= 0){
            return null;
        } else {
            long detailId = lastDetailDealId;
            if (0 == detailId) {
                detailId = -1;
                for (int i = 0; i < dealList.size(); i++) {
                    if(!DealsAdapter.SEPARATOR_TYPE_KEY.equals(dealList.get(i).getPost_type())){
                        detailId = dealList.get(i).getId();
                        break;
                    }
                }
            }
            if (detailId == -1) {
                return null;
            }
            return DealsPagerFragment.newInstance(detailId, DealsPagerFragment.MODE_FAVORITES);
        }
    }

    /**
     * The coupon list has no header rows, so the fallback takes the first non-null coupon.
     */
    private Fragment getDetailCouponFragment() {

        if(couponList == null || couponList.size() <= 0){
            return null;
        } else {
            long detailId = lastDetailCouponId;
            if (0 == detailId) {
                detailId = -1;
                for (CustomCoupon coupon : couponList) {
                    if (coupon != null) {
                        detailId = coupon.getId();
                        break;
                    }
                }
            }
            if (detailId == -1) {
                return null;
            }
            return CustomCouponPagerFragment.newInstance(detailId);
        }
    }

    /**
     * Writes the three static values that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(SAVE_STATE_PAGER_INDEX, pagerIndex);
            outState.putLong(SAVE_STATE_LAST_DETAIL_DEAL, lastDetailDealId);
            outState.putLong(SAVE_STATE_LAST_DETAIL_COUPON, lastDetailCouponId);
        }
    }
}
