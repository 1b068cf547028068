/*
 * Lets a logged-in user view and edit their account details. onCreate binds the fields and starts
 * GetUserTask, which posts action "user" to the profile URL and copies the first entry of the
 * reply's "user" array into the form. onClickSave validates the form, copies the values into the
 * String fields and starts SaveUserTask, which posts them with action "save" to the same URL;
 * those String fields are what carries the data from the click handler to the background task.
 * onClickLogout clears the stored token and returns to MainActivity.
 */
package com.gardavo.rome311;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardavo.rome311.utils.uAppActivity;
import com.gardavo.rome311.utils.uWebConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends uAppActivity {

    private String FirstName;
    private String LastName;
    private String Email;
    private String Password;
    private String Address1;
    private String Address2;
    private String City;
    private String State;
    private String Zip;
    private String Phone;
    /**
     * Sent unchanged with every save; the form has no country field.
     */
    private String Country = "USA";

    private EditText txtEmail;
    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtAddress1;
    private EditText txtAddress2;
    private EditText txtPhone;
    private EditText txtCity;
    private EditText txtState;
    private EditText txtZip;
    private EditText txtPassword1;
    private EditText txtPassword2;

    private SaveUserTask mRegUser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupFields();
        new GetUserTask(getString(R.string.profile)).execute();
    }

    private void setupFields(){
        txtEmail = (EditText) findViewById(R.id.email);
        // The email cannot be edited here; its text comes only from the server's "username" value
        // and is posted back as the username on save.
        txtEmail.setEnabled(false);
        txtEmail.setFocusable(false);
        txtFirstName = (EditText) findViewById(R.id.fname);
        txtLastName = (EditText) findViewById(R.id.lname);
        txtAddress1 = (EditText) findViewById(R.id.Address1);
        txtAddress2 = (EditText) findViewById(R.id.Address2);
        txtCity = (EditText) findViewById(R.id.City);
        txtZip = (EditText) findViewById(R.id.Zip);
        txtState = (EditText) findViewById(R.id.State);
        txtPhone = (EditText) findViewById(R.id.phone_number);
        txtPassword1 = (EditText)findViewById(R.id.password1);
        txtPassword2 = (EditText)findViewById(R.id.password2);
    }

    /**
     * Every check runs even after one fails, so all bad fields get an error at once, and focusView
     * ends on the last failure in check order, with a password mismatch taking precedence over
     * everything. Address2 and Phone are sent as typed with no check.
     */
    public void onClickSave(View view){
        boolean cancel = false;
        View focusView = null;

        FirstName = txtFirstName.getText().toString();
        if(!fieldValid(FirstName)){
            focusView = txtFirstName;
            txtFirstName.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        LastName = txtLastName.getText().toString();
        if(!fieldValid(LastName)){
            focusView = txtLastName;
            txtLastName.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        Address1 = txtAddress1.getText().toString();
        if(!fieldValid(Address1)){
            focusView = txtAddress1;
            txtAddress1.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        Address2 = txtAddress2.getText().toString();

        City = txtCity.getText().toString();
        if(!fieldValid(City)){
            focusView = txtCity;
            txtCity.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        Zip = txtZip.getText().toString();
        if(!fieldValid(Zip)){
            focusView = txtZip;
            txtZip.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        State = txtState.getText().toString();
        if(!fieldValid(State)){
            focusView = txtState;
            txtState.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        Phone = txtPhone.getText().toString();
        Email = txtEmail.getText().toString();
        if(!isEmailValid(Email)){
            focusView = txtEmail;
            txtEmail.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }
        // Two empty password boxes are equal, so a save with no new password passes this check and
        // posts an empty password.
        if(!doPasswordsMatch(txtPassword1.getText().toString(), txtPassword2.getText().toString())){
            focusView = txtPassword1;
            txtPassword1.setError(getString(R.string.error_nonmatching_passwords));
            txtPassword2.setError(getString(R.string.error_nonmatching_passwords));
            cancel = true;
        }else{
            Password = txtPassword1.getText().toString();
        }
        if(cancel) {
            // focusView is non-null here because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            Log.i("URL", getString(R.string.profile));
            new SaveUserTask(getString(R.string.profile)).execute();
        }
    }

    private boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Only the empty string fails; text of spaces alone counts as filled.
     */
    private boolean fieldValid(String s){
        return s.length() > 0;
    }

    private boolean doPasswordsMatch(String pw1, String pw2){
        return pw1.equals(pw2);
    }

    /**
     * Writes null under the app_preferences_token key; commit writes synchronously before the
     * activity switches.
     */
    public void onClickLogout(View view) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.app_preferences_token), null);
        editor.commit();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    private class SaveUserTask extends AsyncTask<Void, Void, JSONObject> {

        private final String lurl;
        SaveUserTask(String url) {lurl = url;}

        /**
         * Reads the String fields set in onClickSave, so it relies on that method having filled
         * them first. Any failure is printed and gives null, which onPostExecute reports as a
         * connection error.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                uWebConnection client = new uWebConnection(lurl, getApplicationContext());
                client.addFormPart("action", "save");
                client.addFormPart("username", Email);
                client.addFormPart("password", Password);
                client.addFormPart("fname", FirstName);
                client.addFormPart("lname", LastName);
                client.addFormPart("Address1", Address1);
                client.addFormPart("Address2", Address2);
                client.addFormPart("City", City);
                client.addFormPart("State", State);
                client.addFormPart("Zip", Zip);
                client.addFormPart("Country", Country);
                client.addFormPart("Phone", Phone);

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
                    // getBoolean throws if "success" is missing or not a boolean; the catch below
                    // then only prints it and the user sees no toast.
                    if (jsonObject.getBoolean("success")) {

                        Toast.makeText(getApplicationContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();

                        //Redirect to main activity
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        // finish() removes the profile screen so Back does not return to the saved
                        // form.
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

    private class GetUserTask extends AsyncTask<Void, Void, JSONObject> {

        private final String lurl;
        GetUserTask(String url) {lurl = url;}

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                // The token is read but not sent with the request
                String token = prefs.getString("token", null);

                uWebConnection client = new uWebConnection(lurl, getApplicationContext());
                client.addFormPart("action", "user");

                String stringReponse = client.connect();
                response = new JSONObject(stringReponse);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject){
            if (jsonObject != null) {
                try {
                    // Replaces the outer reply with the first user record; if "user" is missing or
                    // empty, the exception leaves the outer object in place and the optString
                    // calls below yield empty strings for keys it lacks.
                    jsonObject = jsonObject.getJSONArray("user").getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject != null) {
                // optString returns "" for a missing key, so an absent value clears the field
                // instead of showing null.
                txtFirstName.setText(jsonObject.optString("fname"));
                txtLastName.setText(jsonObject.optString("lname"));
                txtAddress1.setText(jsonObject.optString("Address1"));
                txtAddress2.setText(jsonObject.optString("Address2"));
                txtCity.setText(jsonObject.optString("City"));
                txtZip.setText(jsonObject.optString("Zip"));
                txtState.setText(jsonObject.optString("State"));
                txtPhone.setText(jsonObject.optString("Phone"));
                txtEmail.setText(jsonObject.optString("username"));
            }
        }
    }
}
