/*
 * Sends a multipart form request: each constructor opens the connection for multipart,
 * addValuePair adds form fields, and connect closes the body and reads the reply. Exceptions in
 * these steps are printed and swallowed rather than thrown.
 */
package com.gardavo.rome311.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bombace.utils.WebConnection;
import com.gardavo.rome311.R;

import java.io.IOException;

public class uWebConnection extends WebConnection {

    SharedPreferences prefs;

    public uWebConnection(String url, Context ctx) throws IOException {
        super(url);
        try {
            connectForMultipart();
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = ctx.getSharedPreferences(
                ctx.getString(R.string.app_preferences), Context.MODE_PRIVATE);
        // A stored token is sent as a "token" form field only when it is present and non-empty.
        String token = prefs.getString("token", null);
        if(token != null && token.isEmpty() == false){
            addValuePair("token", token);
        }
    }

    /**
     * Unlike the Context constructor, this one adds no token field.
     */
    public uWebConnection(String url) throws IOException {
        super(url);
        try {
            connectForMultipart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addValuePair(String name, String value) {
        try {
            addFormPart(name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String connect() {
        String response = null;

        try {
            // The multipart body is finished before the response is read.
            finishMultipart();
            response = getResponse();
            Log.i("RESPONSE", response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays null when finishing or reading fails.
        return response;
    }
}
