/*
 * Collects sign-up details and posts them to the register URL. onClickSignUp looks up the form
 * fields, copies their text into the String fields, validates the email and passwords, and only
 * then starts RegisterUserTask, whose background step reads those String fields to build the form
 * post. A successful reply moves the user to LoginActivity; onClickLogin goes there directly.
 * Unlike the other screens it extends Activity directly.
 */
package com.gardavo.rome311;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardavo.rome311.utils.uWebConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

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

    private RegisterUserTask mRegUser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }

    public void onClickLogin(View v){
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Names, address and phone are optional: an empty field stays an empty string and is still
     * sent. Only the email format and the two password boxes can block the request, and focusView
     * ends on the last failing check.
     */
    public void onClickSignUp(View view){
        boolean cancel = false;
        View focusView = null;
        txtFirstName = (EditText) findViewById(R.id.fname);
        FirstName = txtFirstName.getText().toString();
        if(!fieldValid(FirstName)){
            FirstName = "";
        }
        txtLastName = (EditText) findViewById(R.id.lname);
        LastName = txtLastName.getText().toString();
        if(!fieldValid(LastName)){
            LastName = "";
        }
        txtAddress1 = (EditText) findViewById(R.id.Address1);
        Address1 = txtAddress1.getText().toString();
        if(!fieldValid(Address1)){
            Address1 = "";
        }
        txtAddress2 = (EditText) findViewById(R.id.Address2);
        Address2 = txtAddress2.getText().toString();
        if(!fieldValid(Address2)){
            Address2 = "";
        }
        txtCity = (EditText) findViewById(R.id.City);
        City = txtCity.getText().toString();
        if(!fieldValid(City)){
            City = "";
        }
        txtZip = (EditText) findViewById(R.id.Zip);
        Zip = txtZip.getText().toString();
        if(!fieldValid(Zip)){
            Zip = "";
        }
        txtState = (EditText) findViewById(R.id.State);
        State = txtState.getText().toString();
        if(!fieldValid(State)){
            State = "";
        }
        txtPhone = (EditText) findViewById(R.id.phone_number);
        Phone = txtPhone.getText().toString();
        if(!fieldValid(Phone)){
            Phone = "";
        }
        txtEmail = (EditText) findViewById(R.id.email);
        Email = txtEmail.getText().toString();
        if(!isEmailValid(Email)){
            focusView = txtEmail;
            txtEmail.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }
        txtPassword1 = (EditText)findViewById(R.id.password1);
        // Each password box must be non-empty; the match test below still runs, so with one box
        // empty and the other filled the mismatch error replaces the required one.
        if(!fieldValid(txtPassword1.getText().toString())){
            focusView = txtPassword1;
            txtPassword1.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        txtPassword2 = (EditText)findViewById(R.id.password2);
        if(!fieldValid(txtPassword2.getText().toString())){
            focusView = txtPassword2;
            txtPassword2.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if(!doPasswordsMatch(txtPassword1.getText().toString(), txtPassword2.getText().toString())){
            focusView = txtPassword1;
            txtPassword1.setError(getString(R.string.error_nonmatching_passwords));
            txtPassword2.setError(getString(R.string.error_nonmatching_passwords));
            cancel = true;
        }else{
            // Password is assigned whenever the boxes match; if both are empty, cancel is already
            // set, so an empty password is never posted from here.
            Password = txtPassword1.getText().toString();
        }
        if(cancel) {
            // focusView is non-null here since each branch setting cancel sets it too.
            focusView.requestFocus();
        } else {
            new RegisterUserTask(getString(R.string.register_url)).execute();
        }
    }

    /**
     * Same pattern as in ProfileActivity; keep the two in step so an address accepted at sign-up
     * is also accepted on profile save. LoginActivity checks with this one.
     */
    static boolean isEmailValid(String email) {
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
     * Only zero length fails, so a field of spaces counts as filled.
     */
    private boolean fieldValid(String s){
        return s.length() > 0;
    }

    private boolean doPasswordsMatch(String pw1, String pw2){
        return pw1.equals(pw2);
    }

    private class RegisterUserTask extends AsyncTask<Void, Void, JSONObject> {

        private final String lurl;
        RegisterUserTask(String url) {lurl = url;}

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                // Built with the URL alone, without the application Context the profile and
                // category requests pass.
                uWebConnection client = new uWebConnection(lurl);
                // These keys match those ProfileActivity sends on save, minus its "action" part.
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
                // A reply that is not a JSON object throws here and is caught below, giving null
                // and the connection-error toast.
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
                    // A missing or non-boolean "success" throws; the catch only prints it and no
                    // toast appears.
                    if (jsonObject.getBoolean("success")) {

                        Toast.makeText(getApplicationContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();

                        //Redirect to login activity
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        // finish() keeps Back from returning to the filled-in form after sign-up.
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
