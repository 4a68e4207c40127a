/*
 * Decides where the app goes at launch after refreshing the price table. onCreate starts
 * GetPricesHandler, which keeps the start button disabled while it fetches prices and stores each
 * one under its own key in the shared preferences file. On success the button is shown; otherwise
 * a dialog that cannot be cancelled offers a retry with a new task or closing the screen. onResume
 * sends first-time users to RulesActivity once. Tapping start looks for a saved mobile. Without
 * one it opens LoginActivity; with one GetCustomerByMobileHandler fetches and saves the profile,
 * then opens MainActivity for active customers or LoginActivity otherwise.
 */
package com.eldevia.app.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.classes.db.Price;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    Button buttonStart;
    /**
     * Opened in onCreate before any task starts, because both background tasks and onResume read
     * it.
     */
    SharedPreferences sharedPreferences;
    ProgressBar progressBar;
    /**
     * Written by GetPricesHandler in the background and read in onPostExecute on the main thread,
     * where it decides between showing the start button and showing the retry dialog. It stays
     * false until a fetch succeeds.
     */
    Boolean isConnectionSuccessful = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        buttonStart = findViewById(R.id.button_start);
        // Must be set here because onResume, which reads it, runs right after onCreate.
        sharedPreferences = getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);
        progressBar = findViewById(R.id.prograss_bar);

        GetPricesHandler getPricesHandler = new GetPricesHandler();
        // Prices are fetched on every launch, before the user can press start.
        getPricesHandler.execute("https://api.example/v1/Api.php?apicall=getprices");
    }

    private final int SPLASH_DISPLAY_LENGTH = 2000;
    boolean connected = false;
    /**
     * Set from the server's is_active field and true only when that field parses to 1.
     */
    Boolean isCustomerActive = false;
    Boolean dontExecutePost = false;

    @Override
    public void onResume(){
        super.onResume();

        // Check if App start first time
        if (!sharedPreferences.getBoolean(getString(R.string.pref_previously_started), false)) {
            // A first launch is detected by the flag being absent, which reads as false. commit
            // writes synchronously, so the flag is stored before RulesActivity opens and the rules
            // screen is shown only once.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getString(R.string.pref_previously_started), Boolean.TRUE);
            editor.commit();

            Intent intent = new Intent(SplashActivity.this, RulesActivity.class);
            // This activity is not finished here, so it stays beneath RulesActivity in the back
            // stack.
            startActivity(intent);

        }
    }
    String userMobile = "";
    /**
     * Wired from the layout. The saved mobile is the only sign of an earlier signup or login, and
     * an empty or missing value sends the user to login.
     */
    public void buttonStart_OnClick(View view) {
        sharedPreferences = getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);
        userMobile = sharedPreferences.getString(Customer.mobile, "");
        if (!TextUtils.isEmpty(userMobile)) {
            GetCustomerByMobileHandler getCustomerByMobileHandler = new GetCustomerByMobileHandler();
            getCustomerByMobileHandler.execute("https://api.example/v1/Api.php?apicall=getcustomerbymobile",
                    userMobile);
        } else {
            Intent loginActivity = new Intent(SplashActivity.this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing activities, so back does not
            // return to the splash.
            loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginActivity);
            finish();
        }
    }

    /**
     * Started only from the start button, with the saved mobile as its second argument.
     */
    class GetCustomerByMobileHandler extends AsyncTask<String, String, String>
    {
        OkHttpClient client = new OkHttpClient();

        public GetCustomerByMobileHandler() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset on each run and set to true only when the customer is active and MainActivity
            // has been opened.
            dontExecutePost = false;
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("mobile", params[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]).post(requestBody);

            Request request = builder.build();

            try {
                Response response = client.newCall(request).execute();
                String responseString = response.body().string();
                final JSONObject json = new JSONObject(responseString);

                // As in the other handlers, any "error" value other than "true" counts as success.
                if (!json.getString("error").equals("true")) {
                    final JSONObject customerJson = json.getJSONObject("customer");
                    String name = customerJson.getString("name");
                    String family = customerJson.getString("family");
                    // is_active is read as a string and parsed. "1" gives true, any other number
                    // gives false, and a value that is not a number throws into the catch.
                    isCustomerActive = Integer.valueOf(customerJson.getString(Customer.is_active)) == 1;

                    sharedPreferences = getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(Customer.mobile, customerJson.getString("mobile"));
                    editor.putInt(Customer.id, Integer.valueOf(customerJson.getString("id")));
                    editor.putBoolean(Customer.is_active, isCustomerActive);
                    editor.putInt(Customer.city_id, Integer.valueOf(customerJson.getString("city_id")));
                    editor.putString(Customer.city_name, customerJson.getString("city_name"));
                    editor.putString(Customer.name, customerJson.getString("name"));
                    editor.putString(Customer.family, customerJson.getString("family"));
                    // money is stored as a float, so "1500.5" becomes 1500.5f.
                    editor.putFloat(Customer.money, Float.valueOf(customerJson.getString("money")));
                    editor.putString(Customer.fullname, name + " " + family);
                    // sex is kept as a boolean: "1" is true and any other number is false. This
                    // matches SignupActivity, which sends 1 for man and 0 for woman.
                    editor.putBoolean(Customer.sex, Integer.valueOf(customerJson.getString("sex")) == 1);
                    editor.apply();

                    // The profile is saved in both cases. Only active customers reach
                    // MainActivity, and inactive ones are sent to LoginActivity.
                    if (isCustomerActive) {
                        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                        SplashActivity.this.startActivity(mainIntent);
                        SplashActivity.this.finish();
                        dontExecutePost = true;
                        return "";
                    } else {
                        Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
                        SplashActivity.this.startActivity(loginIntent);
                        SplashActivity.this.finish();
                        return null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when the server reports an error or when any step throws (network, JSON or
            // number parsing), so every failure ends on the login screen.
            Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
            SplashActivity.this.startActivity(loginIntent);
            SplashActivity.this.finish();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after every branch. The progress bar is hidden even though
            // doInBackground has already finished the activity on every path.
            progressBar.setVisibility(View.INVISIBLE);

            if(dontExecutePost) return;

        }
    }

    /**
     * Started from onCreate and again from the retry button. Each retry builds a fresh instance
     * because an AsyncTask can be executed only once.
     */
    class GetPricesHandler extends AsyncTask<String, Void, String>
    {
        OkHttpClient client = new OkHttpClient();

        public GetPricesHandler() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start stays disabled until the fetch ends, so the user cannot navigate before the
            // price table is refreshed.
            buttonStart.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            Request.Builder builder = new Request.Builder();
            // No body is set, so this is a plain GET.
            builder.url(params[0]);

            Request request = builder.build();

            try {
                Response response = client.newCall(request).execute();
                String responseString = response.body().string();
                final JSONObject json = new JSONObject(responseString);

                if (!json.getString("error").equals("true")) {
                    final JSONObject priceJson = json.getJSONObject("price");
                    // Each price is parsed from a string and written under the same key it was
                    // read from. A missing key or a non-numeric value throws before apply runs, so
                    // either the whole table is saved or none of it is.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(Price.male_4_hour_price, Integer.valueOf(priceJson.getString(Price.male_4_hour_price)));
                    editor.putInt(Price.female_4_hour_price, Integer.valueOf(priceJson.getString(Price.female_4_hour_price)));
                    editor.putInt(Price.male_extra_hour, Integer.valueOf(priceJson.getString(Price.male_extra_hour)));
                    editor.putInt(Price.female_extra_hour, Integer.valueOf(priceJson.getString(Price.female_extra_hour)));
                    editor.putInt(Price.stairs_3_1, Integer.valueOf(priceJson.getString(Price.stairs_3_1)));
                    editor.putInt(Price.stairs_3_2, Integer.valueOf(priceJson.getString(Price.stairs_3_2)));
                    editor.putInt(Price.stairs_3_3, Integer.valueOf(priceJson.getString(Price.stairs_3_3)));
                    editor.putInt(Price.stairs_3_4, Integer.valueOf(priceJson.getString(Price.stairs_3_4)));
                    editor.putInt(Price.stairs_4_1, Integer.valueOf(priceJson.getString(Price.stairs_4_1)));
                    editor.putInt(Price.stairs_4_2, Integer.valueOf(priceJson.getString(Price.stairs_4_2)));
                    editor.putInt(Price.stairs_4_3, Integer.valueOf(priceJson.getString(Price.stairs_4_3)));
                    editor.putInt(Price.stairs_4_4, Integer.valueOf(priceJson.getString(Price.stairs_4_4)));
                    editor.putInt(Price.stairs_5_1, Integer.valueOf(priceJson.getString(Price.stairs_5_1)));
                    editor.putInt(Price.stairs_5_2, Integer.valueOf(priceJson.getString(Price.stairs_5_2)));
                    editor.putInt(Price.stairs_5_3, Integer.valueOf(priceJson.getString(Price.stairs_5_3)));
                    editor.putInt(Price.stairs_5_4, Integer.valueOf(priceJson.getString(Price.stairs_5_4)));
                    editor.putInt(Price.stairs_6_1, Integer.valueOf(priceJson.getString(Price.stairs_6_1)));
                    editor.putInt(Price.stairs_6_2, Integer.valueOf(priceJson.getString(Price.stairs_6_2)));
                    editor.putInt(Price.stairs_6_3, Integer.valueOf(priceJson.getString(Price.stairs_6_3)));
                    editor.putInt(Price.stairs_6_4, Integer.valueOf(priceJson.getString(Price.stairs_6_4)));
                    editor.putInt(Price.extra_parking, Integer.valueOf(priceJson.getString(Price.extra_parking)));
                    editor.putInt(Price.ceil_price, Integer.valueOf(priceJson.getString(Price.ceil_price)));
                    editor.putInt(Price.ceil_price_2, Integer.valueOf(priceJson.getString(Price.ceil_price_2)));
                    editor.putInt(Price.wall_cleaning, Integer.valueOf(priceJson.getString(Price.wall_cleaning)));
                    editor.putInt(Price.vaccum_day, Integer.valueOf(priceJson.getString(Price.vaccum_day)));
                    editor.putInt(Price.sofa5, Integer.valueOf(priceJson.getString(Price.sofa5)));
                    editor.putInt(Price.sofa7, Integer.valueOf(priceJson.getString(Price.sofa7)));
                    editor.putInt(Price.sofa9, Integer.valueOf(priceJson.getString(Price.sofa9)));
                    editor.putInt(Price.pad1, Integer.valueOf(priceJson.getString(Price.pad1)));
                    editor.putInt(Price.pad2, Integer.valueOf(priceJson.getString(Price.pad2)));
                    editor.putInt(Price.blood, Integer.valueOf(priceJson.getString(Price.blood)));
                    editor.putInt(Price.carpet_meter, Integer.valueOf(priceJson.getString(Price.carpet_meter)));
                    editor.putInt(Price.ayab_zahab, Integer.valueOf(priceJson.getString(Price.ayab_zahab)));
                    editor.putInt(Price.online_discount, Integer.valueOf(priceJson.getString(Price.online_discount)));
                    editor.apply();

                    isConnectionSuccessful = true;
                } else {
                    isConnectionSuccessful = false;
                }
            } catch (Exception e){
                // Exceptions are swallowed here, and the failure is reported only through the
                // dialog in onPostExecute.
                isConnectionSuccessful = false;
            }
           return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            buttonStart.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // Enabled state and visibility are handled separately: the button is re-enabled after
            // every outcome, but it is made visible only here, after a successful fetch.
            if (isConnectionSuccessful) {
                buttonStart.setVisibility(View.VISIBLE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setMessage("لطفا اتصال به اینترنت خود را بررسی کنید");
                // The dialog cannot be cancelled, so the user must choose retry or exit.
                builder.setCancelable(false);
                builder.setPositiveButton("تلاش مجدد", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GetPricesHandler getPricesHandler = new GetPricesHandler();
                        getPricesHandler.execute("https://api.example/v1/Api.php?apicall=getprices");
                    }
                });
                builder.setNegativeButton("خروج از برنامه", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // finish closes only this activity.
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
