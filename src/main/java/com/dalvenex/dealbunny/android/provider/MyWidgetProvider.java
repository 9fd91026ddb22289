/*
 * Widget provider that logs when the first widget is placed and, on each update, hands the ids of
 * all placed instances to UpdateWidgetService as queued work.
 */
package com.dalvenex.dealbunny.android.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvenex.dealbunny.android.services.UpdateWidgetService;

public class MyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        Log.e("DEALBUNNY WIDGET","WIDGET AUFM SCREEN");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("DEALBUNNY WIDGET","onUpdate");
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        // Queries all ids for this provider instead of using appWidgetIds, so the service gets
        // every placed instance even when the update names only some.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        UpdateWidgetService.enqueueWork(context,intent);
    }
}
