package com.gardavo.rome311.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.gardavo.rome311.R;

/**
 * Base of the screens that read the session: prefs is the same preferences file that
 * uWebConnection opens for the token.
 */
public class uAppActivity extends Activity {

    protected SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getString(R.string.app_preferences), Context.MODE_PRIVATE);
    }
}
