/*
 * Adapts a list of categories to list rows, each with the category's name and a check box whose
 * state follows the category's enabled flag. The listeners come from outside and are attached to
 * every row as it is bound. The check box's tag carries the row's Category, so a check listener
 * can tell which category changed. Rows are reused through a ViewHolder kept as the row's tag.
 */
package com.dalvenex.dealbunny.android.views.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the categories of the category filter, one row with a check box per category. The check
 * box carries its row's Category as tag for the check listener.
 */
public class CategoryFilterAdapter extends BaseAdapter {

    private List<Category> categoryList = new ArrayList<>();
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private View.OnClickListener onClickListener;

    public CategoryFilterAdapter() {
    }

    public void setCategoryList(List<Category> _categoryList) {
        // Copies the given list, so later changes to the caller's list don't reach the adapter
        // without another call; a null list throws.
        this.categoryList = new ArrayList<>(_categoryList);
        notifyDataSetChanged();
    }

    /**
     * Only rows bound after this call get the new listener, since getView attaches it on each
     * bind.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public int getCount() {
        return categoryList.size();
    }

    public Category getItem(int i) {
        return categoryList.get(i);
    }

    public long getItemId(int i) {
        return categoryList.get(i).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_filter_entry, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = getItem(position);
        holder.name.setText(category.getCat_name());
        // The listener is detached while the row is bound, so binding a (recycled) row does not
        // report a change.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setTag(category);
        // A null enabled flag shows as unchecked.
        holder.check.setChecked(Boolean.TRUE.equals(category.getEnabled()));
        holder.check.setOnCheckedChangeListener(onCheckedChangeListener);
        // Every row gets the same click listener; the row's own tag is its ViewHolder.
        convertView.setOnClickListener(onClickListener);

        return convertView;
    }

    static class ViewHolder {
        TextView name;
        CompoundButton check;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.category_filter_entry_name);
            check = (CompoundButton) view.findViewById(R.id.category_filter_entry_check);
        }
    }
}
