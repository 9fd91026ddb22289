/*
 * Lists product categories, each with a checkbox that turns it on or off. When the view is created
 * it fetches the categories from the server's app settings, keeps each one's stored enabled flag
 * (new ones start enabled), writes them to the local category table, and reloads the list from
 * that table sorted by name. On resume, an empty list triggers a delayed background read of the
 * same table. Toggling a checkbox saves the flag locally and pushes it to the server as metadata.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ListView;

import android.os.AsyncTask;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.Category;
import com.dalvenex.dealbunny.android.database.CategoryDao;
import com.dalvenex.dealbunny.android.network.AppSettingsResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.dalvenex.dealbunny.android.views.adapter.CategoryFilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FilterFragment extends Fragment {

    private List<Category> categoryList = new ArrayList<>();
    private CategoryFilterAdapter categoryFilterAdapter;
    private ListView listView;

    private static long lastCategoryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        listView = (ListView) view.findViewById(R.id.filter_listView);

        View emptyView = view.findViewById(R.id.filter_empty_view);
        listView.setEmptyView(emptyView);

        initAdapter();
        FilterFragment.this.loadCategories();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity.action_title.setText(R.string.title_filter);

        MainActivity.action_title.setVisibility(View.VISIBLE);
        MainActivity.action_logo.setVisibility(View.INVISIBLE);

        if(categoryList == null) {
            categoryList = new ArrayList<>();
        }

        // An empty list schedules a background DB read after 1000 ms on the list view's handler;
        // otherwise the adapter is refreshed with the list already held.
        if(categoryList.isEmpty()) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FilterFragment.this.loadDataAsync();
                }
            }, 1000);
        } else {
            // Update Adapter
            FilterFragment.this.updateAdapter();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard on leave, but only if some view has focus.
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        final View focusedView = getActivity().getCurrentFocus();
        if (focusedView == null) {
            return;
        }

        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Called from the getAppSettings success callback. runOnUiThread makes the adapter update run
     * on the UI thread, whichever thread called.
     */
    public void loadData() {
        if (categoryList == null) {
            categoryList = new ArrayList<>();
        }
        categoryList.clear();
        // Replaces the list object with the table contents ordered by category name, ascending.
        categoryList = MainActivity.catDao.queryBuilder().orderAsc(CategoryDao.Properties.Cat_name).build().list();

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FilterFragment.this.updateAdapter();
            }
        });
    }

    public void loadDataAsync() {
        // Do Background DB Access
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... nothing) {
                // Runs on a background thread and assigns categoryList there; onPostExecute then
                // runs on the UI thread and hands the new list to the adapter.
                if (categoryList == null) {
                    categoryList = new ArrayList<>();
                } else {
                    categoryList.clear();
                }
                categoryList = MainActivity.catDao.queryBuilder().orderAsc(CategoryDao.Properties.Cat_name)
                        .build().list();
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // Update Adapter
                FilterFragment.this.updateAdapter();
            }
        };

        // Start Task
        task.execute();
    }

    private final CompoundButton.OnCheckedChangeListener onItemCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag must be the row's Category. The flag is written locally before the server
            // push, so the local state changes even if the push fails.
            Category category = (Category) buttonView.getTag();
            category.setEnabled(isChecked);
            MainActivity.catDao.insertOrReplace(category);

            Map<String, Object> metaData = new HashMap<>();
            // For example, unchecking category id 7 sends {"cat_7": false}.
            metaData.put("cat_" + category.getId(), isChecked);

            // The server result is only logged, and a failure is not retried.
            MainActivity.apiClient.pushSaveTokenMetaData(metaData, new WpApiClient.WpApiInterface() {
                @Override
                public void success(JSONObject result) {
                    Log.i("SaveCatToPush", "Result: " + result.toString());
                }

                @Override
                public void failed(int status, Exception e, Object response) {
                    Log.e("SaveCatToPush", Log.getStackTraceString(e));
                }
            });
        }
    };

    // Item clicks are not handled
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * The null check covers calls made before onCreateView has set listView.
     */
    private void initAdapter() {
        categoryFilterAdapter = new CategoryFilterAdapter();
        categoryFilterAdapter.setOnCheckedChangeListener(onItemCheckedChangeListener);
        categoryFilterAdapter.setOnClickListener(onItemClickListener);

        if(listView != null) {
            listView.setAdapter(categoryFilterAdapter);
        }


    }

    /**
     * Creates the adapter if needed before handing it the current list.
     */
    private void updateAdapter() {
        if(categoryFilterAdapter == null) {
            initAdapter();
        }
        categoryFilterAdapter.setCategoryList(categoryList);
    }

    /**
     * A cancelable progress dialog stays up during the request and is closed in the success path,
     * the parse-error path and the failure path.
     */
    public void loadCategories() {
        final ProgressDialog mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("Kategorien werden geladen...");
        mDialog.setCancelable(true);

        mDialog.show();

        MainActivity.apiClient.getAppSettings(new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject result) {

                try {
                    AppSettingsResponse app = JacksonUtil.fromString(result.toString(), AppSettingsResponse.class);

                    List<Category> categories = app.getResults().getCategories();

                    for (int i = 0; i < categories.size(); i++) {

                        // Keep the stored enabled state; new categories start enabled
                        if(MainActivity.catDao.load(categories.get(i).getId()) != null){

                            categories.get(i).setEnabled(MainActivity.catDao.load(categories.get(i).getId()).getEnabled());
                        } else{
                            categories.get(i).setEnabled(true);
                        }

                        MainActivity.catDao.insertOrReplace(categories.get(i));
                    }
                    // Reloads only after every category is written, so the list comes back from
                    // the table in name order.
                    FilterFragment.this.loadData();
                    mDialog.hide();
                    mDialog.dismiss();

                } catch (Exception e) {
                    // Any exception while parsing or saving is printed and the dialog closed; the
                    // list is not reloaded in that case.
                    e.printStackTrace();
                    mDialog.hide();
                    mDialog.dismiss();
                }
            }

            @Override
            public void failed(int status, Exception e, Object response) {

                e.printStackTrace();
                mDialog.hide();
                mDialog.dismiss();
            }
        });
    }
}
