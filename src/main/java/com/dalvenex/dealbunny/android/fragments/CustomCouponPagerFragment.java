/*
 * Shows every coupon from CouponsFragment's static list as a swipeable page, starting at the
 * coupon whose id came in through newInstance. onCreateView wires the ViewPager with a zoom-out
 * transformer and then calls loadFragment. loadFragment fills the static detail-fragment list and
 * this instance's coupon list in the same order, so one page index addresses both. The inner
 * adapter reads only the fragment list, so both lists must be filled before the adapter is set.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.CustomCoupon;

import java.util.ArrayList;
import java.util.List;

public class CustomCouponPagerFragment extends Fragment {

	public static PagerAdapter mPagerAdapter;
	public static ViewPager viewPager;
	/**
	 * Static and shared by every instance. Index i holds the detail page for
	 * couponsListOfPager.get(i).
	 */
	public static ArrayList<CustomCouponDetailFragment> couponDetailFragments = new ArrayList<CustomCouponDetailFragment>();
	public ArrayList<CustomCoupon> couponsListOfPager =  new ArrayList<CustomCoupon>();

	/**
	 * Stores the id under the "ID" key, which loadFragment reads back to choose the starting page.
	 */
	public static final CustomCouponPagerFragment newInstance(Long couponId) {
		CustomCouponPagerFragment f = new CustomCouponPagerFragment();
		Bundle bundle = new Bundle(1);
		bundle.putLong("ID", couponId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupons, container,false);

		// Instantiate the ViewPager.
		viewPager = (ViewPager) view.findViewById(R.id.coupons_pager);
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				CustomCoupon currentCoupon = couponsListOfPager.get(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Set the pager with an adapter
		loadFragment();
		return view;
	}


	/**
	 * Must run after onCreateView has assigned viewPager. Each call builds a new adapter over a
	 * fresh copy of the static coupon list.
	 */
	public void loadFragment() {

		// Clearing both lists first keeps them the same length; otherwise a second call would
		// append duplicates and inflate the page count.
		couponDetailFragments.clear();
		couponsListOfPager.clear();

		List<CustomCoupon> couponsListOfCouponsFragmentStatic = CouponsFragment.couponsListOfCouponsFragmentStatic;

		for(int i=0; i < couponsListOfCouponsFragmentStatic.size(); i++) {
			CustomCoupon coupon = couponsListOfCouponsFragmentStatic.get(i);
			couponDetailFragments.add(CustomCouponDetailFragment.newInstance(coupon.getId()));
			couponsListOfPager.add(coupon);
		}

		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(mPagerAdapter);
		mPagerAdapter.notifyDataSetChanged();

		// Es wird der gedrückte Artikel angezeigt
		Long couponId = getArguments().getLong("ID");
		if(couponId != null) {
			// findPosition gives the first index whose coupon id matches, or -1 when none does.
			int position = findPosition(couponId);
			viewPager.setCurrentItem(position);
		}
	}

	private int findPosition(Long couponId) {

		for (int i=0; i < couponsListOfPager.size(); i++) {
			CustomCoupon coupon = couponsListOfPager.get(i);

			if(couponId != null && couponId.equals(coupon.getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same lookup keyed by a coupon's own id; a coupon with a null id never matches and yields -1.
	 */
	private int findPosition(CustomCoupon coupon) {

		for (int i=0; i < couponsListOfPager.size(); i++) {
			CustomCoupon couponPager = couponsListOfPager.get(i);

			if(coupon.getId() != null && coupon.getId().equals(couponPager.getId())) {
				return i;
			}
		}
		return -1;
	}

	// This class pages through all coupons
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt instance at that index instead of creating one, so the pages
			// are exactly the fragments loadFragment made.
			return couponDetailFragments.get(position);
		}

		@Override
		public int getCount() {
			return couponDetailFragments.size();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each time this fragment resumes, it puts the deal-detail title in the shared action bar
		// and hides the logo.
		MainActivity.action_title.setText(R.string.title_deal_detail);
		MainActivity.action_title.setVisibility(View.VISIBLE);
		MainActivity.action_logo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Zoom out effect while paging between coupons.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			// position is the page's offset from the centred page in page widths: 0 is centred, -1
			// is one page left and 1 is one page right.
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// Example with scaleFactor 0.9 on a 1080x1920 page: vertMargin = 1920*0.1/2 = 96
				// and horzMargin = 1080*0.1/2 = 54. From |position| 0.15 upward, scaleFactor stays
				// at 0.85.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				// A left page shifts right by horzMargin - vertMargin/2, here 54 - 48 = 6 px, and
				// a right page shifts left by the same amount.
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				// The alpha set next maps scale linearly from [0.85, 1] onto [0.5, 1]: scale 0.9
				// gives 0.5 + 0.05/0.15*0.5 ≈ 0.67, and scale 0.85 gives 0.5.
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
						/ (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}
}
