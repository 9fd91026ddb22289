/*
 * Shows deals in a list mixed with date separator rows. A separator is a Deal whose post type
 * equals SEPARATOR_TYPE_KEY. getView asks getItemViewType for the row kind, builds a matching
 * holder through createViewHolder on first use, and fills it in bindViewHolder. Entry rows show a
 * thumbnail, title, comment count, special text, relative time, an opened marker from
 * MainActivity.dealMetaDao, and a like state from isFavorite. Separator rows show the post date
 * formatted with simpleDateFormat. Like and comment clicks both go to one outside listener that
 * reads the Deal from the view's tag.
 */
package com.dalvenex.dealbunny.android.views.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.database.DealMeta;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DealsAdapter extends BaseAdapter {

    /**
     * Compared ignoring case with each deal's post type; a post type of "1895" makes the row a
     * separator.
     */
    public static final String SEPARATOR_TYPE_KEY = "1895";

    /**
     * These values must stay within 0..1, matching the count of 2 from getViewTypeCount.
     */
    public static final int VIEW_TYPE_ENTRY = 0;
    public static final int VIEW_TYPE_SEPARATOR = 1;

    public List<Deal> dealList;
    public SimpleDateFormat simpleDateFormat;
    private List<Deal> dealFavorites;
    private boolean allItemFavorits;
    private View.OnClickListener onItemButtonClickListener;


    public DealsAdapter(SimpleDateFormat simpleDateFormat) {
        this.dealList = new ArrayList<Deal>();
        this.simpleDateFormat = simpleDateFormat;
        // Only this constructor creates the favorites list.
        this.dealFavorites = new ArrayList<Deal>();
    }

    /**
     * dealFavorites stays null here, and isFavorite iterates it without a check, so
     * setDealFavorites must run before entry rows bind unless allItemFavorits is set.
     */
    public DealsAdapter(List<Deal> dealList, SimpleDateFormat simpleDateFormat) {
        this.dealList = dealList;
        this.simpleDateFormat = simpleDateFormat;
    }

    public List<Deal> getDealList() {
        return dealList;
    }

    public void setDealList(List<Deal> _dealList) {
        // The list is copied, so the caller's later edits don't reach the rows; the argument must
        // not be null.
        this.dealList = new ArrayList<>(_dealList);
        notifyDataSetChanged();
    }

    public SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormat;
    }

    public void setSimpleDateFormat(SimpleDateFormat simpleDateFormat) {
        // Rows are not redrawn, so separators already shown keep the old format until the next
        // redraw.
        this.simpleDateFormat = simpleDateFormat;
    }

    public List<Deal> getDealFavorites() {
        return dealFavorites;
    }

    public void setDealFavorites(List<Deal> dealFavorites) {
        this.dealFavorites = dealFavorites;
        notifyDataSetChanged();
    }

    public int getCount() {
        return dealList != null ? dealList.size() : 0;
    }

    @Nullable
    public Deal getItem(int i) {
        // A null list or a position past the end gives null.
        return dealList != null && i < dealList.size() ? dealList.get(i) : null;
    }

    public long getItemId(int i) {
        // Any failure, such as unboxing a null id, becomes id 0 instead of propagating.
        try {
            Deal deal = getItem(i);
            return deal != null ? deal.getId() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getViewTypeCount() {
        // Count of different layouts: entry row and separator row
        return 2;
    }

    public int getItemViewType(int position) {
        // A null list counts as an entry row; otherwise the deal's post type must be non-null.
        if (dealList != null ? dealList.get(position).getPost_type().equalsIgnoreCase(SEPARATOR_TYPE_KEY) : false) { // day separator
            return VIEW_TYPE_SEPARATOR;
        } else { // normal row
            return VIEW_TYPE_ENTRY;
        }
    }

    public boolean isEnabled(int position) {

        // Only entry rows are selectable; date separators ignore taps.
        if (getItemViewType(position) == VIEW_TYPE_ENTRY)
        {
            return true;
        }

        return false;
    }

    public boolean isAllItemFavorits() {
        return allItemFavorits;
    }

    public void setAllItemFavorits(boolean allItemFavorits) {
        // Rows are not redrawn here, so like states update on the next redraw.
        this.allItemFavorits = allItemFavorits;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        Deal deal = getItem(position);
        // The type both picks the holder class on creation and guides binding. Recycled views come
        // from the same type's pool, so the cast below gets the matching holder class.
        int type = getItemViewType(position);

        BaseViewHolder holder;

        // Use the recycle view / create a new one?
        if (convertView == null)
        {
            // Create the holder
            holder = createViewHolder(parent, type, LayoutInflater.from(context));

            // Get the layout view and attach the holder as tag
            convertView = holder.getItemView();
            convertView.setTag(holder);
        }
        else
        {
            // Get holder from view
            holder = (BaseViewHolder)convertView.getTag();
        }

        // Update holder with model data
        bindViewHolder(holder, deal, type, position, context);

        // Return view
        return convertView;
    }

    private BaseViewHolder createViewHolder(ViewGroup parent, int type, LayoutInflater inflater) {

        // The separator and entry kinds each inflate their own layout and wrap it in their own
        // holder class.
        if (type == VIEW_TYPE_SEPARATOR){
            View view = inflater.inflate(R.layout.deals_seperator, parent, false);
            return new SeparatorViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.deals_entry, parent, false);
            return new ViewHolder(view);
        }
    }


    private void bindViewHolder(BaseViewHolder holder, Deal deal, int type, int position, Context context) {
        // Update data
        if (type != VIEW_TYPE_SEPARATOR){
            if (holder instanceof ViewHolder) {
                ViewHolder normalHolder = (ViewHolder) holder;

                // Deal Image
                if (deal.getPost_thumb().equals("")) {
                    Picasso.with(context).load(R.drawable.dummy_grey)
                            .placeholder(R.drawable.dummy_grey)
                            .error(R.drawable.dummy_grey)
                            .fit()
                            .centerInside()
                            .into(normalHolder.img);
                } else {
                    Picasso.with(context).load(deal.getPost_thumb())
                            .placeholder(R.drawable.dummy_grey)
                            .error(R.drawable.dummy_grey)
                            .fit()
                            .centerInside()
                            .into(normalHolder.img);
                }

                // Opened marker
                DealMeta dealMeta = MainActivity.dealMetaDao.load(deal.getId());
                if (dealMeta instanceof DealMeta) {
                    if (dealMeta.getOpened()) {
                        normalHolder.opened.setVisibility(View.GONE);
                    } else {
                        normalHolder.opened.setVisibility(View.VISIBLE);
                    }
                } else {
                    normalHolder.opened.setVisibility(View.VISIBLE);
                }

                // Title
                normalHolder.title.setText(deal.getPost_title());

                // Comments count
                normalHolder.comments.setText("" + deal.getComment_count());
                normalHolder.like.setTag(deal);
                normalHolder.like.setOnClickListener(onItemButtonClickListener);

                // Deal Special
                if (deal.getSpecial()) {
                    normalHolder.special.setVisibility(View.VISIBLE);
                    normalHolder.special.setText(deal.getSpecial_text());
                } else {
                    // INVISIBLE keeps the view's space, so the rest of the row keeps its layout
                    // whether or not there is special text.
                    normalHolder.special.setVisibility(View.INVISIBLE);
                }

                // Time
                String timeString = DateTimeUtil.getTimeAgoText(context.getResources(), deal.getPost_date().getTime());
                normalHolder.time.setText(timeString);

                // The comments view and the like button share one listener and the same Deal tag;
                // the listener must tell them apart by the clicked view.
                normalHolder.comments.setTag(deal);
                normalHolder.comments.setOnClickListener(onItemButtonClickListener);

                boolean showAsFavorite = isFavorite(deal);
                normalHolder.like.setActivated(showAsFavorite);

            }
        } else {
            if (holder instanceof SeparatorViewHolder) {
                ((SeparatorViewHolder)holder).setDateText(simpleDateFormat.format(deal.getPost_date()));
            }
        }
    }

    public View.OnClickListener getOnItemButtonClickListener() {
        return onItemButtonClickListener;
    }

    public void setOnItemButtonClickListener(View.OnClickListener onItemButtonClickListener) {
        this.onItemButtonClickListener = onItemButtonClickListener;
    }

    /**
     * allItemFavorits short-circuits to true. Otherwise every favorite's id is compared with
     * equals, which needs non-null dealFavorites and a non-null deal id. For example, favorites
     * with ids [5, 9] and a deal with id 9 gives true.
     */
    public boolean isFavorite(Deal deal){

        // if allItemFavorits return true
        if (allItemFavorits) return true;

        boolean favoriteFound = false;

            for(Deal d : dealFavorites){
                if (deal.getId().equals(d.getId())) {
                    favoriteFound = true;
            }
        }
        return favoriteFound;

    }

    /**
     * Keeps the inflated root so getView can use it as the convertView and tag it with its own
     * holder.
     */
    static class BaseViewHolder{
        View itemView;

        public BaseViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public View getItemView() {
            return itemView;
        }

        public void setItemView(View itemView) {
            this.itemView = itemView;
        }
    }


    static class ViewHolder extends BaseViewHolder{
        public int type;
        ImageView img;
        TextView title;
        TextView time;
        TextView special;
        TextView comments;
        ImageView like;
        ImageView opened;

        public ViewHolder(View view) {
            super(view);

            img = (ImageView)view.findViewById(R.id.deals_entry_img);
            title = (TextView)view.findViewById(R.id.deals_entry_title);
            time = (TextView)view.findViewById(R.id.deals_entry_time);
            special = (TextView)view.findViewById(R.id.deals_entry_special);
            comments = (TextView)view.findViewById(R.id.deals_entry_comments);
            like = (ImageView) view.findViewById(R.id.deals_entry_like);
            opened = (ImageView) view.findViewById(R.id.deals_entry_opened);
        }
    }

    /**
     * The holder for date separator rows, which holds just the date text view.
     */
    static class SeparatorViewHolder extends BaseViewHolder{
        TextView date;

        public SeparatorViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.deals_seperator_date);
        }

        public void setDateText(String date_text){
            // The null check skips setting text when the separator layout has no date view.
            if (date != null)
            date.setText(date_text);
        }
    }
}
