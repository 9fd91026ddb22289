/*
 * Lists deal alarm keys as text rows, each with a delete image. The delete image carries its row
 * position as its tag and sends clicks to a listener set from outside, which can pass that
 * position to removeItem. The row count comes from dealAlarmKeys, while each row's text is read
 * from MainActivity.searchAlarmKeys at the same index.
 */
package com.dalvenex.dealbunny.android.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;

import java.util.ArrayList;

public class DealKeyListAdapter extends BaseAdapter {

    private ArrayList<String> dealAlarmKeys;

    private View.OnClickListener onItemButtonClickListener;

    public DealKeyListAdapter(){
    }

    public DealKeyListAdapter(ArrayList<String> dealAlarmKeys) {
        this.dealAlarmKeys = dealAlarmKeys;
    }

    public ArrayList<String> getDealAlarmKeys() {
        return dealAlarmKeys;
    }

    public void setDealAlarmKeys(ArrayList<String> dealAlarmKeys) {
        // Kept by reference, so removeItem edits the caller's list.
        this.dealAlarmKeys = dealAlarmKeys;
        notifyDataSetChanged();
    }

    public View.OnClickListener getOnItemButtonClickListener() {
        return onItemButtonClickListener;
    }

    public void setOnItemButtonClickListener(View.OnClickListener onItemButtonClickListener) {
        this.onItemButtonClickListener = onItemButtonClickListener;
        // Redrawing is needed so rows already on screen attach the new listener.
        notifyDataSetChanged();
    }

    public void removeItem(int position){
        // Positions at or past the end are ignored. After a removal the later rows shift up one,
        // and the redraw refreshes their position tags.
        if (position < getCount()){
            dealAlarmKeys.remove(position);
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return dealAlarmKeys != null ? dealAlarmKeys.size() : 0;
    }

    public String getItem(int i) {
        // Text comes from the shared static list, while the bound is checked against
        // dealAlarmKeys, so both lists need matching entries at each index.
        return i < getCount() ? MainActivity.searchAlarmKeys.get(i) : null;
    }

    public long getItemId(int i) {
        return i;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        // ViewHolder info
        ViewHolder holder;

        // Get Context
        Context context = parent.getContext();

        if (convertView == null)
        {
            // Inflate layout
            convertView = LayoutInflater.from(context).inflate(R.layout.dealkeylist_entry, parent, false);
            holder = new ViewHolder();

            /*-- Bind ViewHolder to Layout View --*/
            holder.textView = (TextView) convertView.findViewById(R.id.dealkeylist_entry_key);
            holder.imageView = (ImageView) convertView.findViewById(R.id.dealkeylist_entry_delete);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }


        final String mDealKey = getItem(position);


        // add a delete button on item
        holder.imageView.setTag(position);
        holder.imageView.setOnClickListener(onItemButtonClickListener);

        /*-- Bind Model on holder --*/
        holder.textView.setText(mDealKey);


        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not clickable; only the delete images react.
        return false;
    }
}
