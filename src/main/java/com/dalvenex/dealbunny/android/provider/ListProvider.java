/*
 * Feeds a home-screen collection widget with up to five of the newest deals, read through the
 * static DAOs on MainActivity and narrowed to enabled categories. loadWidgetData rebuilds dealList
 * when the factory is built and again whenever the platform calls onDataSetChanged, and getCount
 * and getViewAt read that list. Each row shows a numbered title, a formatted date and either a
 * bitmap cached by UpdateWidgetService or a placeholder, and carries the deal id for clicks.
 */
package com.dalvenex.dealbunny.android.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.Category;
import com.dalvenex.dealbunny.android.database.CategoryDao;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.database.DealDao;
import com.dalvenex.dealbunny.android.services.UpdateWidgetService;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    private List<Deal> dealList = new ArrayList<>();
    private Context context = null;
    private SimpleDateFormat sdf;

    public ListProvider(Context context, Intent intent) {
        this.context = context;
        sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm 'Uhr'");

        loadWidgetData();
    }

    public void loadWidgetData(){
        Log.e("DEALBUNNY:", "LoadWidgetData");
        // Cleared first so a reload never appends to the previous set; if the DAO does not exist
        // yet the list stays empty and the widget shows no rows.
        dealList.clear();
        if(MainActivity.dealDao == null) return;
        QueryBuilder<Deal> qb = MainActivity.dealDao.queryBuilder();
        qb.where(DealDao.Properties.ShowInList.eq(true)).limit(5);
        // In SQL a LIKE pattern of %% matches any non-NULL text, so this keeps only deals whose
        // title or thumbnail is set.
        qb.whereOr(DealDao.Properties.Post_title.like("%%"), DealDao.Properties.Post_thumb.like("%%"));
        qb.orderDesc(DealDao.Properties.Post_date);
        // The limit of five applies here, before the category filter, so the widget can end up
        // with fewer than five rows; if two of the five newest deals match no enabled category,
        // three remain.
        List<Deal> dealsTmp = qb.build().list();
        List<Category> selectedCategories = MainActivity.catDao.queryBuilder().where(CategoryDao.Properties.Enabled.eq(true)).build().list();
        if(selectedCategories.size()<=0){
            dealList.addAll(dealsTmp);
        }else{
            // keep only deals that belong to at least one enabled category
            for (int i = 0; i < dealsTmp.size(); i++) {
                Deal d = dealsTmp.get(i);
                for (int j = 0; j < selectedCategories.size(); j++) {
                    // The exclamation mark and trailing comma keep ids apart: category 7 matches
                    // !7, but not !17,; the break adds each deal at most once.
                    if(d.getCat_id().contains("!"+selectedCategories.get(j).getId()+",")){
                        dealList.add(d);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return dealList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDataSetChanged() {
        Log.i("DEALBUNNY WIDGET","UPDATE FROM onDataSetChanged");
        loadWidgetData();
    }

    @Override
    public void onDestroy() { }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        // A position past the end of the list yields the bare layout instead of an index error.
        if( dealList.size() > position){
            Deal deal =  dealList.get(position);
            row.setTextViewText(R.id.widget_item_title, (position+1)+".) "+deal.getPost_title());
            row.setTextViewText(R.id.widget_item_date, sdf.format(deal.getPost_date()));
            if(UpdateWidgetService.dealBitmaps.containsKey(""+deal.getId())){
                Bitmap bitmap = UpdateWidgetService.dealBitmaps.get(""+deal.getId());
                row.setImageViewBitmap(R.id.widget_item_img, bitmap);
            }else{
                row.setImageViewResource(R.id.widget_item_img, R.drawable.placeholder_big);
            }
            Bundle extras = new Bundle();
            extras.putLong("DEALID",deal.getId());
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            row.setOnClickFillInIntent(R.id.widget_item_click, fillInIntent);
            row.setOnClickFillInIntent(R.id.widget_item_img, fillInIntent);
        }
        return row;
    }
}
