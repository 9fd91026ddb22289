package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.views.adapter.DealsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the deals of DealsFragment's list (mode 0) or of the watch list held by
 * FavoritFragment (mode 1), with one DealDetailFragment per deal, starting at the given deal.
 */
public class DealsPagerFragment extends Fragment {

	public static final int MODE_FAVORITES = 1;

	private ViewPager viewPager;
	/**
	 * The ids of the pages, in list order. Separator rows of the source list get no page.
	 */
	private List<Long> dealIds = new ArrayList<Long>();

	public static DealsPagerFragment newInstance(long dealId, int mode) {
		DealsPagerFragment f = new DealsPagerFragment();
		Bundle bundle = new Bundle(2);
		bundle.putLong("ID", dealId);
		bundle.putInt("MODE", mode);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_deals_pager, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.deals_pager);

		List<Deal> deals = getArguments().getInt("MODE") == MODE_FAVORITES
				? FavoritFragment.dealList : DealsFragment.dealsList;
		dealIds.clear();
		for (Deal deal : deals) {
			if (!DealsAdapter.SEPARATOR_TYPE_KEY.equalsIgnoreCase(deal.getPost_type())) {
				dealIds.add(deal.getId());
			}
		}
		// A deal opened from outside the list (a widget row) gets a page of its own.
		if (!dealIds.contains(getArguments().getLong("ID"))) {
			dealIds.add(0, getArguments().getLong("ID"));
		}

		// The child fragment manager owns the pages, so they go with this fragment.
		viewPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
		// Es wird der gedrückte Artikel angezeigt
		viewPager.setCurrentItem(dealIds.indexOf(getArguments().getLong("ID")));
		return view;
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return DealDetailFragment.newInstance(dealIds.get(position));
		}

		@Override
		public int getCount() {
			return dealIds.size();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.action_title.setText(R.string.title_deal_detail);
		MainActivity.action_title.setVisibility(View.VISIBLE);
		MainActivity.action_logo.setVisibility(View.INVISIBLE);
	}
}
