/*
 * Shows the category name handed over in the launching Intent, takes a description and posts it
 * with the category id on a background AsyncTask, then reports the server's reply. CategoryID is
 * fixed in onCreate and Description is taken at each click; SendRequestTask reads both from this
 * activity. The server's msg is shown whatever the outcome, and only a reply with success true
 * returns to MainActivity.
 */
package com.gardavo.rome311;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavo.rome311.utils.uWebConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request in the category that CategoryActivity passed through the extras "CategoryID" and
 * "Category". uWebConnection adds the saved token.
 */
public class RequestActivity extends Activity {

    private String CategoryID;
    private String Description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        // Null when the Intent carries no "CategoryID" extra.
        CategoryID = getIntent().getStringExtra("CategoryID");
        TextView txtCategory = (TextView) findViewById(R.id.category);
        txtCategory.setText(getIntent().getStringExtra("Category"));
    }

    public void onClickSend(View view){
        EditText txtDescription = (EditText) findViewById(R.id.description);
        Description = txtDescription.getText().toString();
        // Only empty text stops here; a description made of spaces is still posted.
        if(Description.isEmpty()){
            txtDescription.setError(getString(R.string.error_field_required));
            txtDescription.requestFocus();
        } else {
            // A new task is made per click, since an AsyncTask runs only once.
            new SendRequestTask(getString(R.string.request_url)).execute();
        }
    }

    private class SendRequestTask extends AsyncTask<Void, Void, JSONObject> {

        private final String lurl;
        SendRequestTask(String url) {lurl = url;}

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                uWebConnection client = new uWebConnection(lurl, getApplicationContext());
                client.addFormPart("CategoryID", CategoryID);
                client.addFormPart("description", Description);

                String stringReponse = client.connect();
                response = new JSONObject(stringReponse);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject){
            try {
                if (jsonObject != null) {
                    // The toast comes before the success check, so a refusal such as a rejected
                    // session is shown too. If "success" is missing, getBoolean throws after the
                    // toast and the screen stays.
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    if (jsonObject.getBoolean("success")) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Null here means the post or JSON parsing failed in doInBackground.
                    Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                }
            } catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
