/*
 * Shows a list of categories fetched from the server and opens RequestActivity for the one tapped.
 * Each onResume empties the adapter and starts a BuildCategoryList task, which downloads JSON from
 * the URL held in the categories string resource on a background thread and, back on the UI
 * thread, fills the adapter from its "categories" array. The adapter wraps arrayOfCategories, so
 * the list view, the adapter and that list share one set of items.
 */
package com.gardavo.rome311;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardavo.rome311.adapters.CategoryAdapter;
import com.gardavo.rome311.model.Category;
import com.gardavo.rome311.utils.uAppActivity;
import com.gardavo.rome311.utils.uWebConnection;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends uAppActivity {

    CategoryAdapter adapter;
    ArrayList<Category> arrayOfCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        arrayOfCategories = new ArrayList<>();
        adapter = new CategoryAdapter(this, arrayOfCategories);

        ListView listView = (ListView) findViewById(R.id.list);

        // The tapped category's ID and name travel as the "CategoryID" and "Category" extras, so
        // RequestActivity has to read those exact keys.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter holding only Category items, as arrayOfCategories
                // does.
                Category category = (Category) parent.getItemAtPosition(position);
                Intent myIntent = new Intent(CategoryActivity.this, RequestActivity.class);
                myIntent.putExtra("CategoryID", category.getCategoryID());
                myIntent.putExtra("Category", category.getCategory());
                CategoryActivity.this.startActivity(myIntent);
            }
        });

        listView.setAdapter(adapter);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Emptying first means a network or parse failure leaves an empty list rather than the
        // entries from the previous visit.
        adapter.clear();
        adapter.notifyDataSetChanged();

        BuildCategoryList categoryBuilder = new BuildCategoryList();
        // This URL arrives as params[0] in doInBackground.
        categoryBuilder.execute(getString(R.string.categories));
    }

    private class BuildCategoryList extends AsyncTask<String, Void, JSONObject> {

        private ProgressDialog dialog;
        BuildCategoryList(){}

        /**
         * Runs off the UI thread; any failure, whether I/O, bad JSON or anything else, is printed
         * and yields null, which onPostExecute treats as nothing to show.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;

            try {
                uWebConnection conn = new uWebConnection(params[0], getApplicationContext());
                String stringReponse = conn.connect();

                response = new JSONObject(stringReponse);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch(JSONException ex) {
                ex.printStackTrace();

            }catch(Exception e) {
                e.printStackTrace();

            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(jsonObject != null){
                ArrayList<Category> categories = null;
                try {
                    // A missing or non-array "categories" key throws, leaving categories null so
                    // the adapter is not touched.
                    categories = Category.fromJson(jsonObject.getJSONArray("categories"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (categories != null) {
                    // Clears again here, so two loads that overlap still show one copy.
                    adapter.clear();
                    adapter.addAll(categories);
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }
}
