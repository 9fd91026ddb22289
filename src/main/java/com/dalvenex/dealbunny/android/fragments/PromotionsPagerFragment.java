/*
 * Builds the page list in one pass over one of PromotionsFragment's static lists, finding the
 * starting index in the same loop. A FragmentStatePagerAdapter on the child fragment manager then
 * creates a detail fragment for each kept promotion.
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

import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.CustomPromotion;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through PromotionsFragment's promotions (participated 0) or the participated ones
 * (participated 1), with one PromotionDetailFragment per promotion, starting at the given one.
 * External offers (post id -1) have no detail page and are left out.
 */
public class PromotionsPagerFragment extends Fragment {

	private ViewPager viewPager;
	private List<CustomPromotion> promotions = new ArrayList<CustomPromotion>();

	public static PromotionsPagerFragment newInstance(long promotionId, int participated) {
		PromotionsPagerFragment f = new PromotionsPagerFragment();
		Bundle bundle = new Bundle(2);
		bundle.putLong("ID", promotionId);
		bundle.putInt("PARTICIPATED", participated);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_promotions_pager, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.promotions_pager);

		List<CustomPromotion> source = getArguments().getInt("PARTICIPATED") == 1
				? PromotionsFragment.participatedList : PromotionsFragment.promotionsList;
		long promotionId = getArguments().getLong("ID");
		// Stays 0 when no kept promotion has the requested id, so the pager opens on the first
		// page.
		int position = 0;
		// Cleared because onCreateView can run again on the same instance when its view is
		// rebuilt, which would otherwise append duplicates.
		promotions.clear();
		for (CustomPromotion promotion : source) {
			if (promotion.getPostId() != -1L) {
				if (promotion.getPostId() == promotionId) {
					// Read before the add, so it is the new element's index. For source [A(-1),
					// B(5), C(7)] and id 7, B is added at index 0; when C matches, size is 1, so
					// position is 1. If the id appears twice, the last match wins.
					position = promotions.size();
				}
				promotions.add(promotion);
			}
		}

		viewPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
		viewPager.setCurrentItem(position);
		return view;
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Hands over the promotion object itself rather than an id, so the detail page shows
			// what the list held.
			return PromotionDetailFragment.newInstance(promotions.get(position));
		}

		@Override
		public int getCount() {
			return promotions.size();
		}
	}
}
