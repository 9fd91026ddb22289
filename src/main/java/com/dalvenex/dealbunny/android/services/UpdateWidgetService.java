/*
 * Background job that refreshes the home-screen deal widgets. enqueueWork queues the job,
 * onHandleWork calls initWidget, and initWidget makes sure MainActivity's static API client and
 * database exist, reads the widget ids from the intent and calls loadDeals. When the server
 * answers, loadDeals replaces all stored deals with page 1 of the posts and keeps the first five
 * in dealList. It starts one thread per each of those five to download its image into the static
 * dealBitmaps map, then calls updateViews to bind every widget to WidgetService. Each finished
 * image download calls sendUpdateBroadcast so the widgets reload their data.
 */
package com.dalvenex.dealbunny.android.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomDeal;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.database.DealMeta;
import com.dalvenex.dealbunny.android.network.DealsResponse;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 Der Service lädt die Deals neu vom Server
 */

public class UpdateWidgetService extends JobIntentService {


    /**
     * JobIntentService needs the same job id for all work enqueued for this service class.
     */
    static final int JOB_ID = 1000;


    /**
     * Taken from the intent's EXTRA_APPWIDGET_IDS; updateViews and sendUpdateBroadcast both loop
     * over it, so it has to be set before the load callback runs.
     */
    public int[] allWidgetIds;
    /**
     * Holds at most the first five deals of the latest load and is cleared at the start of each
     * success callback.
     */
    public List<Deal> dealList = new ArrayList<>();
    /**
     * Keys are deal ids written as decimal strings; the map is synchronized because several
     * download threads may put into it at the same time.
     */
    public static Map<String, Bitmap> dealBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, UpdateWidgetService.class, JOB_ID, intent);
    }

    private Handler handler;
    /**
     * Reset to 0 for each load and incremented once for each deal added to dealList, so it ends at
     * no more than 5.
     */
    private static int counter = 0;

    public AppWidgetManager appWidgetManager;


    public void initWidget(Intent intent, int flags, int startId) {
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        handler = new Handler(Looper.getMainLooper());

        // Datenbank, Api prepairen, falls noch nicht vorhanden
        if (MainActivity.apiClient == null) {
            MainActivity.apiClient = new WpApiClient(getApplicationContext());
            MainActivity.initDatabase(getApplicationContext());
        }

        // Any exception from reading the ids or starting the request is printed and swallowed, so
        // the job ends without touching the widgets.
        try {
            if (intent != null) {
                allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }
            loadDeals();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleWork( @NonNull Intent intent) {
        // JobIntentService calls this on a background thread, so the network request is started
        // off the main thread.
        initWidget(intent, 0, 0);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void updateViews() {
        for (int appWidgetId : allWidgetIds) {

            RemoteViews rv = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);

            // Befull the widget layout
            Intent i = new Intent(this, WidgetService.class);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Storing the intent's own URI as its data makes the intents for different widget ids
            // unequal, so the system does not share one list factory among all widgets.
            i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(R.id.widget_viewFlipper, i);

            // Pending intent template for clicks on the items
            Intent mainIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(mainIntent);
            // Every widget uses request code 1 with FLAG_UPDATE_CURRENT, so all of them share one
            // PendingIntent that opens MainActivity.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

            rv.setPendingIntentTemplate(R.id.widget_viewFlipper, pendingIntent);

            // Update the widgets via the service
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        stopSelf();
    }

    public void sendUpdateBroadcast() {
        Log.e("DEALBUNNY WIDGET:","Update Broadcast data ...");
        for (int appWidgetId : allWidgetIds) {
            // Each call notifies every widget in allWidgetIds, so their factories reload and can
            // show the bitmap that was just stored.
            appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds, R.id.widget_viewFlipper);
        }
    }

    public void loadDeals() {
        // dealBitmaps is static and read by other classes. It is cleared before every reload, so images
        // from the previous load are dropped.
        dealBitmaps.clear();

        Log.e("DEALBUNNY WIDGET:","Loading data ...");

        // Without a mainURL no request is made and the widgets keep their current content.
        if (MainActivity.apiClient.mainURL != null) {

            // Requests page 1 of the posts; the result arrives in the success or failed callback
            // below.
            MainActivity.apiClient.getPostByPage(MainActivity.apiClient.mainURL, 1, "", "", "deals_bucket", "post", new WpApiClient.WpApiInterface() {

                @Override
                public void success(JSONObject result) {
                    // All stored deals are deleted first, so afterwards the table holds only the
                    // posts of this page.
                    if (MainActivity.dealDao.count() > 0) {
                        MainActivity.dealDao.deleteAll();
                    }
                    DealsResponse dealsResponse = JacksonUtil.fromString(result.toString(), DealsResponse.class);
                    CustomDeal[] posts = dealsResponse.getResults().getPosts();

                    counter = 0;
                    dealList.clear();
                    for (int i = 0; i < posts.length; i++) {
                        final Deal deal = new Deal();
                        // The post id must be numeric, because Long.parseLong throws on any other
                        // text.
                        deal.setId(Long.parseLong(posts[i].getPost_id()));
                        deal.setPost_type("post");
                        deal.setPost_date(DateTimeUtil.parseDateWithGermanTimeZone(posts[i].getPost_date()));
                        deal.setPost_modified(DateTimeUtil.parseDateWithGermanTimeZone(posts[i].getPost_date()));
                        deal.setPost_title(posts[i].getPost_title());
                        deal.setGuid(posts[i].getPost_data().getItem_content_link());
                        deal.setPost_thumb(posts[i].getPost_thumbnail());
                        deal.setPost_image(posts[i].getPost_image());
                        deal.setComment_count(Integer.parseInt(posts[i].getPost_data().getComment_count()));
                        deal.setClickout_link(posts[i].getPost_data().getClickout_link());
                        deal.setPost_permalink(posts[i].getPost_permalink());

                        // A non-null highlight marks the deal as special and becomes its special
                        // text.
                        if (posts[i].getPost_data().getHighlight() != null) {
                            deal.setSpecial(true);
                            deal.setSpecial_text(posts[i].getPost_data().getHighlight());
                        } else {
                            deal.setSpecial(false);
                        }

                        deal.setShowInList(true);

                        CustomDeal.DealCategory[] cats = posts[i].getCategories();
                        String cat = "";
                        for (int j = 0; j < cats.length; j++) {
                            // Each term id gets a leading "!" and a trailing ",", so categories 12
                            // and 7 give "!12,!7,".
                            cat += "!" + cats[j].getTerm_id() + ",";
                            Long catID = Long.valueOf(cats[j].getTerm_id());
                        }
                        deal.setCat_id(cat);
                        deal.setPost_likecount(posts[i].getPost_data().getLiked());

                        DealMeta dealMeta = MainActivity.dealMetaDao.load(deal.getId());

                        // Prüfe ob DealMeta existiert und setze gelesene Deals nach 30 Tagen zurück
                        if(dealMeta instanceof  DealMeta){
                            Long current = dealMeta.getPost_date().getTime();
                            Long newDate = deal.getPost_date().getTime() - 2592000000L;
                            if(current < newDate){
                                dealMeta.setPost_date(deal.getPost_date());
                                dealMeta.setOpened(false);
                                MainActivity.dealMetaDao.insertOrReplace(dealMeta);
                            }
                        }

                        // Daten in die Datenbank zur späteren Anzeige schreiben
                        MainActivity.dealDao.insertOrReplace(deal);

                        // Every post is written to the database, but only indices 0 to 4 get an
                        // image download and a place in dealList.
                        if(i < 5) {
                            // Downloads run on their own threads, so they usually finish after
                            // updateViews has run; the update broadcast then makes the widgets
                            // reload.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        URL url = new URL(deal.getPost_image());
                                        InputStream in = (InputStream)url.getContent();
                                        Bitmap bmp = BitmapFactory.decodeStream(in);
                                        in.close();

                                        // decodeStream returns null for data it cannot decode;
                                        // such an image is not stored and no update is sent.
                                        if(bmp != null) {
                                            dealBitmaps.put(deal.getId()+"", bmp);
                                            sendUpdateBroadcast();
                                        }

                                    } catch (Exception e) {
                                        // Log exception
                                        e.printStackTrace();
                                    }
                                }
                            });
                            thread.start();

                            counter++;
                            dealList.add(deal);
                        }
                    }
                    // Runs once all download threads have been started, not after they finish.
                    updateViews();

                }

                // A failed request is ignored, so the widgets keep their previous content.
                @Override
                public void failed(int error_code, Exception error_desc, Object error_data) {
                }
            });
        }
    }
}
