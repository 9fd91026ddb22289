/*
 * Shows coupons in a list, each row with a header, a thumbnail, a title and a like button. getView
 * recycles rows through a holder and passes them to bindViewHolder for filling. The like button is
 * activated when isFavorite holds, either because allItemFavorits is set or because the coupon's
 * id appears in couponFavorites. Like clicks go to a listener supplied from outside, which finds
 * the coupon in the button's tag.
 */
package com.dalvenex.dealbunny.android.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.CustomCoupon;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends BaseAdapter {

    /**
     * Stays null after the no-argument constructor; getCount treats null as empty.
     */
    public List<CustomCoupon> couponList;
    private List<CustomCoupon> couponFavorites;
    private boolean allItemFavorits;
    private View.OnClickListener onItemButtonClickListener;

    public CouponAdapter(){

    }

    public CouponAdapter(List<CustomCoupon> couponList) {
        this.couponList = couponList;
    }

    public List<CustomCoupon> getCouponList() {
        return couponList;
    }

    public void setCouponList(List<CustomCoupon> _couponList) {
        // The list is copied, so later changes to the caller's list don't reach the rows; the
        // argument must not be null.
        this.couponList = new ArrayList<>(_couponList);
        notifyDataSetChanged();
    }

    public List<CustomCoupon> getCouponFavorites() {
        return couponFavorites;
    }

    public void setCouponFavorites(List<CustomCoupon> couponFavorites) {
        // Kept by reference. Redrawing is needed so like states match the new favorites.
        this.couponFavorites = couponFavorites;
        notifyDataSetChanged();
    }

    public boolean isAllItemFavorits() {
        return allItemFavorits;
    }

    public void setAllItemFavorits(boolean allItemFavorits) {
        // Rows are not redrawn here, so visible like states change only on the next redraw.
        this.allItemFavorits = allItemFavorits;
    }

    public View.OnClickListener getOnItemButtonClickListener() {
        return onItemButtonClickListener;
    }

    /**
     * Rows are not redrawn here either, so the listener reaches only rows bound after this call.
     */
    public void setOnItemButtonClickListener(View.OnClickListener onItemButtonClickListener) {
        this.onItemButtonClickListener = onItemButtonClickListener;
    }

    public int getCount() {
        return couponList != null ? couponList.size() : 0;
    }

    public CustomCoupon getItem(int i) {
        // A position at or past the end gives null.
        return i < getCount() ? couponList.get(i) : null;
    }

    public long getItemId(int i) {
        CustomCoupon coupon = getItem(i);
        // The coupon id serves as the row id, and a missing coupon gives 0.
        return coupon != null ? coupon.getId() : 0;
    }



    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        CustomCoupon coupon = getItem(position);

        // ViewHolder pattern for great performance
        ViewHolder holder;
        if (convertView == null)
        {
            // inflate layout
            convertView = LayoutInflater.from(context).inflate(R.layout.couponlist_entry, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        /*-- Bind Model on holder --*/
        bindViewHolder(holder, coupon, context);

        return convertView;
    }

    public void bindViewHolder(ViewHolder holder, CustomCoupon coupon, Context context){

        // Header
        holder.header.setText(coupon.getData().getValue());

        // Load image
        if (coupon.getThumbnail() != null && !coupon.getThumbnail().equals("")){
            Picasso.with(context).load(coupon.getThumbnail())
                    .placeholder(R.drawable.dummy_grey)
                    .error(R.drawable.dummy_grey)
                    .fit()
                    .centerInside()
                    .into(holder.thumbnail);
        }else{ // show normal image
            Picasso.with(context).load(R.drawable.dummy_grey)
                    .placeholder(R.drawable.dummy_grey)
                    .error(R.drawable.dummy_grey)
                    .fit()
                    .centerInside()
                    .into(holder.thumbnail);
        }

        //Title
        holder.title.setText(coupon.getTitle());

        //Favourite
        boolean showAsFavorite = isFavorite(coupon);
        holder.like.setActivated(showAsFavorite);
        // The tag tells the shared listener which coupon's like button was tapped.
        holder.like.setTag(coupon);
        holder.like.setOnClickListener(onItemButtonClickListener);

    }

    /**
     * allItemFavorits short-circuits to true. Otherwise ids are compared with equals across the
     * whole favorites list, so a null favorites list or a null id gives false. For example,
     * favorites with ids [3, 8] and a coupon with id 8 gives true.
     */
    public boolean isFavorite(CustomCoupon coupon){

        // if allItemFavorits return true
        if (allItemFavorits) return true;


        boolean favoriteFound = false;

        if (couponFavorites != null)
        {
            if (coupon.getId() != null) {
                for(CustomCoupon c : couponFavorites){
                    if (coupon.getId().equals(c.getId())) {
                        favoriteFound = true;
                    }
                }
            }
        }
        return favoriteFound;

    }

    /**
     * Child views are found once per inflated row and reused on recycling.
     */
    static class ViewHolder{
        TextView header;
        ImageView thumbnail;
        TextView title;
        ImageView like;

        public ViewHolder(View view) {
            header = (TextView)view.findViewById(R.id.couponlist_entry_header);
            thumbnail = (ImageView)view.findViewById(R.id.couponlist_entry_thumbnail);
            title = (TextView)view.findViewById(R.id.couponlist_entry_title);
            like = (ImageView)view.findViewById(R.id.couponlist_entry_like);
        }
    }
}
