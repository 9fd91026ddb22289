/*
 * Builds the rows of a promotions list from a list of CustomPromotion records, for an Android list
 * view. getCount, getItem and getItemId read that list, and getView inflates one of two row
 * layouts chosen by the post data's campaign cell value, fills the texts, sizes the image and
 * loads it with Picasso. Replacing the list through setPromotionsList tells the list view to
 * redraw. Rows whose data cannot be read are returned without content and with the progress bar
 * hidden.
 */
package com.dalvenex.dealbunny.android.views.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.CustomPromotion;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends BaseAdapter {
	
	/**
	 * Backing list; the constructor stores the caller's list itself, while setPromotionsList
	 * stores a copy, so later changes to the passed list do not reach the adapter.
	 */
	public List<CustomPromotion> promotionsList = new ArrayList<CustomPromotion>();
	
	public PromotionAdapter() {
		super();
	}
	
	public PromotionAdapter(List<CustomPromotion> promotionsList) {
		super();
		this.promotionsList = promotionsList;
	}

	public List<CustomPromotion> getPromotionsList() {
		return promotionsList;
	}

	public void setPromotionsList(List<CustomPromotion> promotionsList) {
		this.promotionsList =  new ArrayList<CustomPromotion>(promotionsList);
		// Makes the attached list view call getCount and getView again with the new data.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if(promotionsList != null)
			return promotionsList.size();
		return 0;
	}

	@Override
	public CustomPromotion getItem(int position) {
		// A position at or beyond the size gives null instead of an exception, which getItemId
		// turns into -1.
		if(position < getCount())
			return promotionsList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the promotion's post id, so the list view can tell rows apart by post.
		CustomPromotion promotion = getItem(position);
		if(promotion != null)
			return promotion.getPostId();
		
		return -1;
	}
	
	@Override
	public View getView(final int position, View entry, final ViewGroup inViewGroup) {
		final Context context = inViewGroup.getContext();
		ViewHolder holder = null;
		final CustomPromotion promotion = getItem(position);
		// A null promotion, missing post data or a null cell value fails here or in the unboxing
		// comparison below, and the first catch takes over.
		Integer typ = null;
		try {
			typ = promotion.getPostData().getShow_campaignCell2();
			// A new row is inflated on each call, so the holder always belongs to the entry
			// returned.
			holder = new ViewHolder();
			//New template
			if (typ == 1 || typ == 2)
			{
				entry = LayoutInflater.from(context).inflate(R.layout.promotionslist_new_entry, inViewGroup, false);
				holder.post_title = ((TextView)entry.findViewById(R.id.promotionslist_entry_title));
				holder.subtitle = ((TextView)entry.findViewById(R.id.promotionslist_entry_time));
				holder.highlight = ((TextView)entry.findViewById(R.id.promotionslist_entry_special));
			} else {
				entry = LayoutInflater.from(context).inflate(R.layout.promotionslist_entry, inViewGroup, false);
			}
			holder.image = ((ImageView)entry.findViewById(R.id.promotionslist_entry_image));
			holder.progressBar = entry.findViewById(R.id.promotionslist_progressBar);
			entry.setTag(holder);
		} catch (Exception e) {
			Log.e("DEALBUNNY", String.valueOf(e));
			// A promotion without post data keeps the row it was given, or gets the old template's.
			if (entry == null)
				entry = LayoutInflater.from(context).inflate(R.layout.promotionslist_entry, inViewGroup, false);
			View progressBar = entry.findViewById(R.id.promotionslist_progressBar);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			return entry;
		}
		try {
			// Only the third layout changes this height; the two new templates keep the layout's
			// size.
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			
			// The row is new and not measured yet; it is as wide as the list.
			int maxWidth = inViewGroup.getWidth();
			//New template
			if(typ == 1)
			{
				holder.post_title.setText(promotion.getPostTitle());
				holder.highlight.setText(promotion.getPostData().gethighlight());
				holder.subtitle.setText(promotion.getPostData().getSubtitle());

			}
			else if(typ == 2)
			{
				//New Template 2
				holder.post_title.setText(promotion.getPostTitle());
				holder.highlight.setText(promotion.getPostData().gethighlight());
				holder.subtitle.setText(promotion.getPostData().getSubtitle());

			}
			else
			{
				if(maxWidth > 0)
				{
					// Scales the image height to keep the image's aspect ratio at list width, e.g.
					// width 1080 with a 600 by 400 image gives 1080 * 400 / 600 = 720.
					params.height = maxWidth * promotion.getPostData().getImageHeight() / promotion.getPostData().getImageWidth();
				}
			}	

			// An empty or null image address loads the placeholder drawable instead, with no
			// progress bar shown.
			if (promotion.getPostImage() != null && !promotion.getPostImage().equals(""))
			{
				// Held final so the callback can hide it once loading succeeds or fails.
				final View progressBar = holder.progressBar;
				if(progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
				Picasso.with(context.getApplicationContext()).load(promotion.getPostImage()).placeholder(R.drawable.placeholder_promotions).error(R.drawable.placeholder_promotions).into(holder.image, new Callback() {
					
					@Override
					public void onSuccess() {
						if(progressBar != null)
							progressBar.setVisibility(View.GONE);
						
					}
					
					@Override
					public void onError() {
						if(progressBar != null)
							progressBar.setVisibility(View.GONE);
						
					}
				});
			} else {
				Picasso.with(context.getApplicationContext()).load(R.drawable.placeholder_promotions).placeholder(R.drawable.placeholder_promotions).error(R.drawable.placeholder_promotions).into(holder.image);
			}
			
		} catch (Exception e) {
			// Any failure while filling the row still returns the inflated row, with its progress
			// bar hidden.
			Log.e("DEALBUNNY", String.valueOf(e));
			if (holder.progressBar != null)
				holder.progressBar.setVisibility(View.GONE);
			return entry;
		}
		
		return entry;
	}

	/**
	 * Views found in the inflated row; the three text fields stay null for the old template.
	 */
	static class ViewHolder {
		ImageView image;
		View progressBar;
		TextView post_title;
		TextView subtitle;
		TextView highlight;
	}

}
