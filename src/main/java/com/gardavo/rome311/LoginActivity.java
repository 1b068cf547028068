/*
 * Checks the typed email and password, then posts them on a background AsyncTask through
 * uWebConnection and handles the JSON reply on the main thread. onClickLogin stores the values in
 * Email and Password before starting LoginUserTask, which reads them in doInBackground. Success
 * saves the reply's token in prefs and replaces this screen with MainActivity. A refusal or a
 * failed connection leaves the form open with a toast.
 */
package com.gardavo.rome311;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardavo.rome311.utils.uAppActivity;
import com.gardavo.rome311.utils.uWebConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in form. On success the server's token is saved, which MainActivity and uWebConnection read
 * as the session.
 */
public class LoginActivity extends uAppActivity {

    private String Email;
    private String Password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before anything reads prefs, because uAppActivity.onCreate is where prefs is
        // assigned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void onClickRegister(View v){
        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Every check runs, so all invalid fields get their error at once. Focus ends on the last
     * field marked, which is the password when both fail.
     */
    public void onClickLogin(View view){
        boolean cancel = false;
        View focusView = null;
        EditText txtEmail = (EditText) findViewById(R.id.email);
        Email = txtEmail.getText().toString();
        if(!RegisterActivity.isEmailValid(Email)){
            focusView = txtEmail;
            txtEmail.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }
        EditText txtPassword = (EditText) findViewById(R.id.password);
        Password = txtPassword.getText().toString();
        if(Password.isEmpty()){
            focusView = txtPassword;
            txtPassword.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if(cancel) {
            focusView.requestFocus();
        } else {
            // A fresh task is made per click, because an AsyncTask instance can be executed only
            // once.
            new LoginUserTask(getString(R.string.login_url)).execute();
        }
    }

    private class LoginUserTask extends AsyncTask<Void, Void, JSONObject> {

        private final String lurl;
        LoginUserTask(String url) {lurl = url;}

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Stays null if building the request, the connection or JSON parsing throws;
            // onPostExecute shows that as a connection error.
            JSONObject response = null;
            try {
                uWebConnection client = new uWebConnection(lurl);
                client.addFormPart("username", Email);
                client.addFormPart("password", Password);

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
                    if (jsonObject.getBoolean("success")) {
                        // getString throws if a success reply has no "token", so the catch below
                        // skips saving and navigation and the form stays open.
                        prefs.edit().putString(getString(R.string.app_preferences_token),
                                jsonObject.getString("token")).commit();
                        Toast.makeText(getApplicationContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        // finish() means Back from MainActivity does not return to the login form.
                        finish();

                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                }
            } catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
