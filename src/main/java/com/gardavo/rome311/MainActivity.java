/*
 * Home screen that adapts to the login state saved in preferences and shows whether City Hall is
 * open. onResume reads the "token" preference to set the report button's label and hide the tab
 * bar when no one is logged in, then calls checkTime to build a coloured open or closed line. The
 * click handlers route to the category list, login, profile or external web pages opened through
 * the browser.
 */
package com.gardavo.rome311;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardavo.rome311.utils.uAppActivity;

import java.util.Calendar;

public class MainActivity extends uAppActivity {

    private Calendar fromTime;
    private Calendar toTime;
    private Calendar currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

    }

    @Override
    public void onResume(){
        super.onResume();
        //Session check
        String token = prefs.getString("token", null);
        Button reportAnIssueBtn = (Button) findViewById(R.id.reportAnIssue);
        View tab = findViewById(R.id.tab_bar);
        // A null token and an empty token both count as logged out.
        if(token == null || token.isEmpty()){
            reportAnIssueBtn.setText("Please Login or Register to Report An Issue");
            tab.setVisibility(View.INVISIBLE);
        }else{
            reportAnIssueBtn.setText("Report an Issue");
        }
        TextView hallOpen = (TextView) findViewById(R.id.hallOpen);
        String open = "";
        open += "<font color='#00000'>City Hall is</font> ";
        // Html.fromHtml turns the font tags into coloured spans, green for open and red for
        // closed.
        if(checkTime()){
            open += "<font color='#4CFF11'>Open</font>";
        }
        else{
            open += "<font color='#EE0000'>Closed</font>";
        }
        hallOpen.setText(Html.fromHtml(open));
    }

    /**
     * Open only strictly between 08:30 and 16:30 today, Monday to Friday; both bounds are built
     * from the current time with only hour and minute changed. Examples: Tuesday 12:00 is open;
     * Monday 17:00 fails before(toTime); Saturday 12:00 passes the time test but DAY_OF_WEEK 7 is
     * above FRIDAY (6), and Sunday is 1, below MONDAY (2).
     */
    public boolean checkTime() {
        boolean openCityHall = false;
        try {
            fromTime = Calendar.getInstance();
            fromTime.set(Calendar.HOUR_OF_DAY, 8);
            fromTime.set(Calendar.MINUTE, 30);
            toTime = Calendar.getInstance();
            toTime.set(Calendar.HOUR_OF_DAY, 16);
            toTime.set(Calendar.MINUTE, 30);
            currentTime = Calendar.getInstance();
            if (currentTime.after(fromTime) && currentTime.before(toTime)) {
                if(currentTime.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY && currentTime.get(Calendar.DAY_OF_WEEK) <= Calendar.FRIDAY){
                    //SET OPEN = TRUE
                    openCityHall = true;
                }
            }
        } catch (Exception e) {
            Log.e("TIME ERROR", "Something happened :(");
        }
        return openCityHall;
    }

    /**
     * Uses the same token test as onResume: logged-in users go to CategoryActivity, others to
     * LoginActivity, and in both cases this activity finishes, so Back does not return here.
     */
    public void reportAnIssue(View v){
        //Session check
        String token = prefs.getString("token", null);
        Button reportAnIssueBtn = (Button) findViewById(R.id.reportAnIssue);
        View tab = findViewById(R.id.tab_bar);
        if(token != null && !token.isEmpty()) {
            Intent intent = new Intent(this, CategoryActivity.class);
            startActivity(intent);
            finish();
        }
        else{
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void openProfile(View v){
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    public void dirCityHall(View v){
        goToUrl("http://city.example/city-departments/");
    }

    public void viewPayBill(View v){
        goToUrl("https://selfservice.city.example/mss/Default.aspx");
    }

    public void third_button(View v){
        goToUrl("http://city.example/news/");
    }

    public void twitterClicked(View v){
        goToUrl("https://twitter.com/ExampleCity");
    }
    public void facebookClicked(View v){
        goToUrl("https://www.facebook.com/ExampleCity/");
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, normally a browser.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
}
