/*
 * Lists shops and coupons held in two local database tables, lets the user search them by name,
 * and opens a shop screen when an entry is tapped. On first display it may import both tables from
 * bundled JSON assets. loadShops starts ShopsAsyncTask, whose completion starts
 * GutscheineAsyncTask, so shops are written before coupons, and the last step records success in
 * shared preferences. Searches run in loadData off the UI thread and swap the results into
 * entryList, which ArrAdapter renders. The views, adapter and lists are static so that loadData, a
 * static nested class, can reach them.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.google.gson.stream.JsonReader;
import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.GutscheinEntry;
import com.dalvenex.dealbunny.android.database.GutscheinGutschein;
import com.dalvenex.dealbunny.android.database.GutscheinGutscheinDao;
import com.dalvenex.dealbunny.android.database.GutscheinShop;
import com.dalvenex.dealbunny.android.database.GutscheinShopDao;
import com.squareup.picasso.Picasso;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class GutscheineFragment extends Fragment {

    private static final String TAG = GutscheineFragment.class.getSimpleName();

    @Deprecated
    public static GutscheineFragment newInstance() {
        return new GutscheineFragment();
    }

    //Variables:
    private static EditText suche;
    private static ListView listView;
    private static ArrAdapter mAdapter;

    /**
     * shopList and gutscheinList hold the raw rows of the latest query. entryList is what the
     * adapter shows, and entryTMPList receives an identical copy after each search.
     */
    private static List<GutscheinShop> shopList=new ArrayList<GutscheinShop>();
    private static List<GutscheinGutschein> gutscheinList=new ArrayList<GutscheinGutschein>();
    private static ArrayList<GutscheinEntry> entryList=new ArrayList<GutscheinEntry>();
    private static ArrayList<GutscheinEntry> entryTMPList=new ArrayList<GutscheinEntry>();

    private TextView abbrechen;

    public static Activity activity;

    /**
     * Edge length in pixels for every thumbnail, set once per onCreateView.
     */
    private int size;

    /**
     * True when the shop table is empty; loadShops then shows a blocking progress dialog during
     * the import.
     */
    private static Boolean ref;//Refresh

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gutscheine, container,
                false);

        // Kept in a static field so getInputStream can open assets from the background import
        // tasks.
        activity=getActivity();

        // The square root of a square gives back the pixel value, so this is just 50dp rounded up.
        // For example, at densityDpi 240 that is 50 * 1.5 = 75, and sqrt(75 * 75) = 75, giving 75
        // px.
        size = (int) Math.ceil(Math.sqrt(convertDpToPixel(50, getActivity()) * convertDpToPixel(50, getActivity())));

        ref=false;//Refresh
        if(MainActivity.shopDao.count()<=0){ref=true;}//if shopdatabase is empty set refresh true
        // The import runs only while MainActivity's loadGutscheine flag is set and no earlier run
        // has stored GSUCESS. loadShops clears the flag, so a later onCreateView in the same
        // session does not start a second import.
        if (MainActivity.loadGutscheine== true && !MainActivity.prefs.getBoolean("GSUCESS", false)) {
            loadShops(ref);
        }

        suche = (EditText) rootView.findViewById(R.id.gutscheine_suche);
        listView = (ListView) rootView.findViewById(R.id.gutscheine_listView);
        abbrechen=(TextView) rootView.findViewById(R.id.gutscheine_abbrechen);

        mAdapter=new ArrAdapter();
        listView.setAdapter(mAdapter);

        // Fires on any editor action, such as the keyboard's search or done key, and queries with
        // the text exactly as typed. Returning false leaves the editor's default handling in
        // place.
        suche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                new loadData(v.getText().toString()).execute();
                MainActivity.hideKeyboard(getActivity());
                return false;
            }
        });

        abbrechen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field and loading with an empty search also hides the list, because
                // the loadData constructor hides it for empty text.
                suche.setText("");
                new loadData("").execute();
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes entryList directly, matching getCount, so it must be the
                // same list the adapter is showing.
                GutscheinEntry entry = entryList.get(position);
                if (entry.getTyp().equalsIgnoreCase("shop")|| entry.getTyp().equalsIgnoreCase("gutschein")) {
                    Long shopId = entry.getShopId();
                    String name = entry.getShopName();
                    // A coupon whose shop relation was null was given a null shopId and an empty
                    // name in loadData, so tapping it shows the not-found toast.
                    if (shopId != null && name.length() > 0) {
                        // Navigation works only when the host activity implements the
                        // fragment-manager interface; otherwise the tap does nothing.
                        DealbunnyFragmentManager.IDealbunnyFragmentManager dfm = getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager ? (DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity() : null;
                        if (dfm != null) {
                            dfm.getDealbunnyFragmentManager().replaceDetailFragment(ShopFragment.newInstance(shopId, name));
                        }
                    } else Toast.makeText(getActivity(), "Konnte Details nicht finden.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. For example, 50dp at 320 dpi gives 50 * 2 =
     * 100 px.
     */
    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    static class ViewHolder {
        public int type;
        TextView des;
        TextView title;
        ImageView img;
    }

    /**
     * Renders entryList with one layout per view type: a shop row with an image and title, a
     * coupon row with an image, title and description, and a plain title row for any other type.
     */
    public class ArrAdapter extends BaseAdapter
    {
        private static final int TYPE_ITEM_1 = 1;
        private static final int TYPE_ITEM_2 = 2;
        private static final int TYPE_SEPARATOR = 3;
        private static final int TYPE_MAX_COUNT = 3;

        public int getCount() {
            return entryList.size();
        }

        /**
         * Returns the position itself, not the entry, so item data must be read from entryList.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        /**
         * Maps "gutschein" to 0, "shop" to TYPE_ITEM_1 and everything else to TYPE_ITEM_2. All
         * three values stay below getViewTypeCount's 3, as ListView requires.
         */
        @Override
        public int getItemViewType(int position) {
            if (entryList != null) {
                if (position < entryList.size()) {
                    if (entryList.get(position).getTyp().equalsIgnoreCase("gutschein")) {
                        return 0;
                    } else if (entryList.get(position).getTyp().equalsIgnoreCase("shop")) {
                        return TYPE_ITEM_1;
                    } else return TYPE_ITEM_2;
                } else return TYPE_ITEM_2;
            } else return TYPE_ITEM_2;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            int type = getItemViewType(position);

            if(position<entryList.size()) {
                GutscheinEntry entry = entryList.get(position);

                // A recycled convertView is reused without checking its type. This works because
                // ListView hands back only views of the same item view type, so the holder has the
                // fields this branch sets.
                if (convertView == null) {
                    holder = new ViewHolder();
                    if (type == TYPE_ITEM_1) {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.gutschein_shop_entry, null);

                        holder.img = (ImageView) convertView.findViewById(R.id.gutschein_entry_image);
                        holder.title = (TextView) convertView.findViewById(R.id.gutschein_entry_title);

                    } else if (type == 0) {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.gutschein_gutschein_entry, null);

                        holder.img = (ImageView) convertView.findViewById(R.id.gutschein_entry_image);
                        holder.title = (TextView) convertView.findViewById(R.id.gutschein_entry_title);
                        holder.des = (TextView) convertView.findViewById(R.id.gutschein_entry_description);

                    } else {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.gutschein_seperator, null);
                        holder.title = (TextView) convertView.findViewById(R.id.gutschein_entry_title);
                    }

                    holder.type = type;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (getItemViewType(position) == TYPE_ITEM_1) {

                    //Using just Picasso
                    if (entry.getThumb().equals("")) {
                        // An empty thumb means no image is known, so the grey dummy drawable is
                        // loaded as the image itself. The same drawable serves as placeholder and
                        // error image for URL loads.
                        Picasso.with(getActivity())
                                .load(R.drawable.dummy_grey)
                                .error(R.drawable.dummy_grey)
                                .skipMemoryCache()
                                .placeholder(R.drawable.dummy_grey)
                                .resize(size, size)
                                .centerInside()
                                .into(holder.img);
                    } else {
                        Picasso.with(getActivity())
                                .load(entry.getThumb())
                                .error(R.drawable.dummy_grey)
                                .skipMemoryCache()
                                .placeholder(R.drawable.dummy_grey)
                                .resize(size, size)
                                .centerInside()
                                .into(holder.img);
                    }

                    holder.title.setText(entry.getName());

                } else if (getItemViewType(position) == 0) {

                    // Coupon rows use the shop's graphic that loadData copied into thumb; it is
                    // empty when the coupon had no shop.
                    if (entry.getThumb().equals("")) {
                        Picasso.with(getActivity())
                                .load(R.drawable.dummy_grey)
                                .error(R.drawable.dummy_grey)
                                .skipMemoryCache()
                                .placeholder(R.drawable.dummy_grey)
                                .resize(size, size)
                                .centerInside()
                                .into(holder.img);
                    } else {
                        Picasso.with(getActivity())
                                .load(entry.getThumb())
                                .error(R.drawable.dummy_grey)
                                .skipMemoryCache()
                                .placeholder(R.drawable.dummy_grey)
                                .resize(size, size)
                                .centerInside()
                                .into(holder.img);
                    }

                    holder.title.setText(entry.getName());
                    holder.des.setText(entry.getDescription());

                } else {
                    // Separator-type rows have only a title view, so only the name is set.
                    holder.title.setText(entry.getName());
                }
            }//if excist

            return convertView;
        }

    }

    /**
     * Builds the displayed list for one search term. The constructor runs on the caller's thread,
     * doInBackground queries both tables, and onPostExecute publishes the result.
     */
    public static class loadData extends AsyncTask<Void, Integer, Boolean> {

        String search="";
        private final ArrayList<GutscheinEntry> entries=new ArrayList<GutscheinEntry>();

        /**
         * Both callers here create the task on the UI thread, so changing listView's visibility is
         * allowed. An empty term hides the list, although the task still loads every row.
         */
        public  loadData(String search){
            this.search=search;

            if(this.search.length()<=0) {
                listView.setVisibility(View.GONE);
            }else {
                listView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            shopList.clear();
            gutscheinList.clear();

            //Shops
            QueryBuilder<GutscheinShop> qb = MainActivity.shopDao.queryBuilder();
            // The term is wrapped in SQL LIKE wildcards, so "bau" matches both "Baumarkt" and
            // "Abbau". SQLite's LIKE ignores ASCII case, and a % or _ typed by the user also acts
            // as a wildcard.
            shopList = qb.where(GutscheinShopDao.Properties.Name.like("%" + search + "%"))
                    .orderAsc(GutscheinShopDao.Properties.Name)
                    .build()
                    .list();

            //Gutschein
            gutscheinList=MainActivity.gutscheinDao.queryBuilder()
                    .where(GutscheinGutscheinDao.Properties.Name.like("%" + search + "%"))
                    .orderAsc(GutscheinGutscheinDao.Properties.Name)
                    .build()
                    .list();;

            // The list is rebuilt from scratch on every search; onPostExecute hands it to the
            // adapter on the UI thread.
            for(int i=0;i<shopList.size();i++){
                // Shop entries come first, sorted by name, and point to themselves through shopId
                // and shopName so a tap can open them.
                GutscheinEntry entry=new GutscheinEntry();
                entry.setDescription("");
                entry.setId(shopList.get(i).getId());
                entry.setName(shopList.get(i).getName());
                entry.setThumb(shopList.get(i).getGrafik());
                entry.setTyp("shop");
                entry.setShopId(shopList.get(i).getId());
                entry.setShopName(shopList.get(i).getName());
                entries.add(entry);
            }

            for(int i=0;i<gutscheinList.size();i++){
                GutscheinEntry entry=new GutscheinEntry();
                entry.setDescription(gutscheinList.get(i).getBeschreibung());
                entry.setId(gutscheinList.get(i).getId());
                entry.setName(gutscheinList.get(i).getName());
                // getGutscheinShop resolves the coupon's shop through the shopID stored by
                // readGutschein. When it is null, the entry gets empty fields and cannot be
                // opened.
                if(gutscheinList.get(i).getGutscheinShop()!=null) {
                    entry.setThumb(gutscheinList.get(i).getGutscheinShop().getGrafik());
                    entry.setShopId(gutscheinList.get(i).getGutscheinShop().getId());
                    entry.setShopName(gutscheinList.get(i).getGutscheinShop().getName());
                }
                else{entry.setThumb("");entry.setShopId(null);entry.setShopName("");}
                entry.setTyp("gutschein");
                entries.add(entry);
            }

            return true;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Boolean result) {
            // This runs on the UI thread, where the adapter reads entryList.
            entryList.clear();
            // entries is filled fresh per task instance, so each search replaces the whole list.
            entryList.addAll(entries);
            entryTMPList.clear();
            entryTMPList.addAll(entries);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a file from the app's assets and returns null if opening fails, after logging the
     * error.
     */
    private InputStream getInputStream(String fileName)
    {
        // The static activity, so that an import started by the screen outlives it.
        AssetManager assetManager = activity.getAssets();
        InputStream is = null;
        try
        {
            is = assetManager.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return is;
    }

    public static ProgressDialog ldialog;

    /**
     * Starts the two-step asset import. When newLoad is true it first shows a non-cancelable
     * indeterminate dialog that GutscheineAsyncTask closes at the end.
     */
    public void loadShops(Boolean newLoad) {

        // Cleared before the task starts, so repeated onCreateView calls do not queue duplicate
        // imports.
        MainActivity.loadGutscheine = false;

        if (newLoad) {
            ldialog = ProgressDialog.show(getActivity(), "", "Lade Gutscheine...\nDas erste mal Laden kann etwas Zeit in Anspruch nehmen.", true);
            ldialog.setIndeterminate(true);
            ldialog.show();
        }
        new ShopsAsyncTask().execute();
    }

    /**
     * Reads shops.json and stores every shop before the coupon import begins.
     */
    private class ShopsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<GutscheinShop> gsList=new ArrayList<GutscheinShop>();

        @Override
        protected Boolean doInBackground(Void... params) {

            final JsonFactory jsonF = new JsonFactory();
            gsList.clear();
            // try-with-resources closes the reader, and with it the asset stream, on every path
            // out of the block.
            try (JsonReader reader = new JsonReader(new InputStreamReader(getInputStream("shops.json"), "UTF-8"))) {

                // The file is one object. Each member is passed over by its name, and its value
                // must be an array of shop objects.
                reader.beginObject();
                while (reader.hasNext()) {
                    // First element before data (should be the same all the time)
                    reader.skipValue();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        GutscheinShop gShop=readShop(reader);
                        gsList.add(gShop);
                    }
                    reader.endArray();
                }

                // The whole batch is written in one transaction, and rows whose id already exists
                // are replaced, so a repeated import updates shops rather than duplicating them.
                MainActivity.shopDao.insertOrReplaceInTx(gsList);

                reader.endObject();

            }catch (Exception e) {

            }
            return true;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Boolean result) {
            gsList.clear();
            // The coupon import starts only here, after the shop write has finished or failed,
            // which keeps the two imports in sequence.
            new GutscheineAsyncTask().execute();
        }
    }

    /**
     * Reads one shop object field by field, keyed on its JSON names. The reader must be positioned
     * at the object's start, and it is left just past the object's end.
     */
    public GutscheinShop readShop(JsonReader reader) throws IOException {
        GutscheinShop gShop = new GutscheinShop();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                gShop.setId(reader.nextLong());
            } else if (name.equals("content")) {
                gShop.setContent(reader.nextString());
            } else if (name.equals("content1")) {
                gShop.setContent1(reader.nextString());
            } else if (name.equals("grafik")) {
                gShop.setGrafik(reader.nextString());
            } else if (name.equals("imageMedium")) {
                // A non-empty imageMedium overwrites grafik with a fixed site prefix plus the
                // path, so whichever of the two keys comes later in the object wins.
                String image=reader.nextString();
                if(image!=null && image.length()>0)
                    gShop.setGrafik("http://www.gutscheinrausch.de/wp-content/"+image);
            } else if (name.equals("homePage")) {
                gShop.setHomepage(reader.nextString());
            } else if (name.equals("kat")) {
                gShop.setKategorieId(reader.nextInt());
            } else if (name.equals("katname")) {
                gShop.setKatname(reader.nextString());
            } else if (name.equals("link")) {
                gShop.setLink(reader.nextString());
            } else if (name.equals("name")) {
                gShop.setName(reader.nextString());
            } else if (name.equals("suche")) {
                gShop.setSuche(reader.nextString());
            } else if (name.equals("title")) {
                gShop.setTitle(reader.nextString());
            } else {
                // Any unlisted key is skipped along with its whole value, so extra fields in the
                // file do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();

        return gShop;
    }

    /**
     * Reads coupons.json the same way as the shop import and stores every coupon.
     */
    private class GutscheineAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<GutscheinGutschein> gsList=new ArrayList<GutscheinGutschein>();

        @Override
        protected Boolean doInBackground(Void... params) {

            gsList.clear();
            try (JsonReader reader = new JsonReader(new InputStreamReader(getInputStream("coupons.json"), "UTF-8"))) {

                reader.beginObject();
                while (reader.hasNext()) {
                    // First element before data (should be the same all the time)
                    reader.skipValue();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        GutscheinGutschein gGutschein=readGutschein(reader);
                        gsList.add(gGutschein);
                    }
                    reader.endArray();
                }

                // As with shops, one transaction with insert-or-replace by id.
                MainActivity.gutscheinDao.insertOrReplaceInTx(gsList);
                reader.endObject();

            }catch (Exception e) {

            }
            return true;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Boolean result) {
            gsList.clear();
            // The toast and the dialog close happen only when loadShops created a dialog, that is,
            // on the empty-table load, and while the screen is there: a screen the user has left
            // took the dialog's window with it.
            if(ldialog!=null && getActivity()!=null) {
                Toast.makeText(getActivity(), "Gutscheine aktualisiert", Toast.LENGTH_SHORT).show();
                if (ldialog.isShowing()) {
                    ldialog.cancel();
                }
            }
            // The flag is stored even when no dialog was shown. onCreateView checks it, so once it
            // is true, later screens do not start the import again.
            MainActivity.editor.putBoolean("GSUCESS",true).commit();
        }
    }

    /**
     * Reads one coupon object. Its keys are matched exactly, including capitalization, and unknown
     * ones are skipped.
     */
    public GutscheinGutschein readGutschein(JsonReader reader) throws IOException {
        GutscheinGutschein gGutschein = new GutscheinGutschein();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                gGutschein.setId(reader.nextLong());
            } else if (name.equals("beschreibung")) {
                gGutschein.setBeschreibung(reader.nextString());
            } else if (name.equals("Bestandskunden")) {
                gGutschein.setBestandskunden(reader.nextString());
            } else if (name.equals("ende")) {
                gGutschein.setEnde(reader.nextString());
            } else if (name.equals("Gutscheinprozente")) {
                gGutschein.setGutscheinProzente(reader.nextString());
            } else if (name.equals("Gutscheinwert")) {
                gGutschein.setGutscheinWert(reader.nextString());
            } else if (name.equals("kat")) {
                gGutschein.setKategorieId(reader.nextInt());
            } else if (name.equals("Kostenloser_Artikel")) {
                gGutschein.setKostenloserArtikel(reader.nextString());
            } else if (name.equals("link")) {
                gGutschein.setLink(reader.nextString());
            } else if (name.equals("name")) {
                gGutschein.setName(reader.nextString());
            } else if (name.equals("Mindestbestellwert")) {
                gGutschein.setMindestBestellwert(reader.nextString());
            } else if (name.equals("Neukunden")) {
                gGutschein.setNeukunden(reader.nextString());
            } else if (name.equals("Newsletteranmeldung")) {
                gGutschein.setNewsletter(reader.nextString());
            } else if (name.equals("start")) {
                gGutschein.setStart(reader.nextString());
            } else if (name.equals("Versandkosten")) {
                gGutschein.setVersandkosten(reader.nextString());
            } else if (name.equals("Waehrung")) {
                gGutschein.setWaehrung(reader.nextString());
            } else if (name.equals("shopID")) {
                // This foreign key links the coupon to its shop row, which loadData later reads
                // through getGutscheinShop.
                gGutschein.setShopId(reader.nextLong());
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return gGutschein;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentView = getActivity().getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (currentView == null) {
            return;
        }

        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
