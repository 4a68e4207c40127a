/*
 * Signs a customer in by mobile number. A number already saved in shared preferences skips
 * straight to a server lookup; otherwise the user enters a number, a five-digit code is generated
 * and posted to the server, and the typed code is compared with it. GetCustomerByMobileHandler
 * then either caches the customer's fields in shared preferences and opens MainActivity for an
 * active account, or passes the number to SignupActivity when the server reports an error. The
 * handlers share activity fields (themobile, isCustomerActive, dontExecutePost), which are written
 * in doInBackground and read in onPostExecute.
 */
package com.eldevia.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.PersianHelper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.mylibs.Toasty;
import com.eldevia.app.tables.City;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    ProgressBar progressBar;
    Button buttonSendCode, buttonVerifyCode;
    TextView textViewEnterMobile, textViewEnterCode, textViewReVerify;
    TextInputLayout textInputCode, textInputMobile;
    TextView textTimer;
    /**
     * Holds the code made in buttonSendCode_OnClick and stays null until a code is sent;
     * String.equals(null) is false, so verifying before sending always fails.
     */
    String _verifyCode;
    SharedPreferences sharedPreferences;
    /**
     * The number used for the lookup and handed to signup; it comes either from preferences in
     * onCreate or from the validated input.
     */
    String themobile = "";
    /**
     * Filled by CityOkHttpHandler, one City per element of the server's cities array; nothing in
     * this class clears it, so repeated runs append.
     */
    List<City> spinnerData = new ArrayList<>();
    /**
     * Set by the lookup when the customer's is_active value is 1; onPostExecute uses it to choose
     * between opening MainActivity and refusing entry.
     */
    Boolean isCustomerActive = false;
    /**
     * Raised in doInBackground when the lookup failed or signup was already started, so
     * onPostExecute skips its own navigation.
     */
    Boolean dontExecutePost = false;
    String urlFeedback;
    boolean connected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and controls come first so the views exist before any dialog or handler
        // callback touches them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initControls();

        connected = Helper.internetIsConnected();
        if (!connected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.NoInternetMsg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.TryAgainMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Recreating reruns onCreate, so the connectivity check and its dialog run
                    // again.
                    recreate();
                }
            });
            builder.setNegativeButton(R.string.ExitFromAppMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            connected = Helper.internetIsConnected();
        }

        // The same preference file that GetCustomerByMobileHandler fills; a non-empty saved mobile
        // bypasses code entry and looks the customer up directly.
        sharedPreferences = getSharedPreferences(Helper.prefName, MODE_PRIVATE);

        String url ;
        String cphone = sharedPreferences.getString(Customer.mobile, "");
        if (!TextUtils.isEmpty(cphone)) {
            themobile = cphone;
            url = "https://app.service.example/v1/Api.php?apicall=getcustomerbymobile";
            new GetCustomerByMobileHandler().execute(url, cphone);
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout.
     */
    private void initControls() {
        progressBar = findViewById(R.id.progressBar);
        buttonSendCode = findViewById(R.id.buttonSendCode);
        buttonVerifyCode = findViewById(R.id.buttonVerifyCode);
        textViewEnterMobile = findViewById(R.id.textViewEnterMobile);
        textViewEnterCode = findViewById(R.id.textViewEnterCode);
        textViewReVerify = findViewById(R.id.textViewReVerify);
        textInputCode = findViewById(R.id.text_input_code);
        textInputMobile = findViewById(R.id.text_input_mobile);
        textTimer = findViewById(R.id.text_timer);
    }

    public void buttonSendCode_OnClick(View view) {
        if (!Helper.internetIsConnected()) {
            Toasty.error(this, "لطفا اتصال به اینترنت را بررسی کنید");
        } else {
            String mobile = textInputMobile.getEditText().getText().toString().trim();

            // Only an 11-character number starting with 09, such as 09121234567, passes; anything
            // else shows an error toast.
            if (mobile.length()==11 && mobile.startsWith("09")) {
                themobile = mobile;

                // five-digit verification code, sent by SMS through the server
                Random random = new SecureRandom();
                // nextInt(77655) returns 0 to 77654, so adding 12345 gives a code from 12345 to
                // 89999, always five digits.
                _verifyCode = Integer.toString(random.nextInt(77655) + 12345);
                if (mobile.length() != 11) {
                    Toasty.show(this, getString(R.string.EnterValidMobileMsg));
                } else {
                    String url = "https://app.service.example/v1/Api.php?apicall=sendverify";
                    // The handler reads url, mobile and code as args[0], args[1] and args[2], and
                    // posts the code as the token form field.
                    new SendVerifyCodeHandler().execute(url, mobile, _verifyCode);
                    // Switches to code entry at once, without waiting for the server's reply.
                    verifyMode(true);
                    // Counts down 59 seconds with one tick per second. For example, 42000 ms left
                    // divides to 42 and shows as 00:42 in Persian digits. When the countdown
                    // finishes, the timer hides and the resend link appears.
                    new CountDownTimer(59000,1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            textTimer.setText(PersianHelper.toPersianNumber(String.format(Locale.US,"00:%02d",millisUntilFinished/1000)));
                        }

                        @Override
                        public void onFinish() {
                            textTimer.setVisibility(View.GONE);
                            textViewReVerify.setVisibility(View.VISIBLE);
                        }
                    }.start();
                }
            } else {
                Toasty.error(this,getString(R.string.EnterValidMobileMsg));
            }
        }
    }

    /**
     * true shows the code field, verify button and timer; false shows the mobile field and send
     * button. Each pair is always in opposite states.
     */
    private void verifyMode(boolean verify) {
        textViewEnterMobile.setVisibility(verify ? View.GONE : View.VISIBLE);
        textViewEnterCode.setVisibility(verify ? View.VISIBLE : View.GONE);
        textInputMobile.setVisibility(verify ? View.GONE : View.VISIBLE);
        textInputCode.setVisibility(verify ? View.VISIBLE : View.GONE);
        buttonSendCode.setVisibility(verify ? View.GONE : View.VISIBLE);
        buttonVerifyCode.setVisibility(verify ? View.VISIBLE : View.GONE);
        textTimer.setVisibility(verify ? View.VISIBLE : View.GONE);

    }

    public void buttonVerifyCode_OnClick(View view) {
        boolean connected = Helper.internetIsConnected();
        if (!connected) {
            Toasty.error(this,getString(R.string.NoInternetMsg));
        } else {
            // The trimmed input must match the stored code exactly; only a match starts the server
            // lookup for themobile.
            String vc = textInputCode.getEditText().getText().toString().trim();
            boolean isVerifyCodeValid = vc.equals(_verifyCode);
            if (isVerifyCodeValid) {
                String url = "https://app.service.example/v1/Api.php?apicall=getcustomerbymobile";
                new GetCustomerByMobileHandler().execute(url, themobile);
            } else {
                Toasty.error(this,getString(R.string.VerifyCodeIsIncorrectMsg));
            }
        }
    }

    /**
     * Returns to mobile entry so a new code can be generated; the resend link hides again until
     * the next countdown ends.
     */
    public void textViewReVerify_OnClick(View view) {
        verifyMode(false);
        textViewReVerify.setVisibility(View.GONE);
    }

    /**
     * Posts the mobile and code. The input and send button are disabled while the request runs and
     * re-enabled in onPostExecute whatever the outcome.
     */
    class SendVerifyCodeHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            textInputMobile.setEnabled(false);
            buttonSendCode.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("mobile", args[1])
                    .addFormDataPart("token", args[2])
                    .build();

            Request request = new Request.Builder().url(args[0]).post(requestBody).build();
            try {
                Response response = client.newCall(request).execute();
                // Any exception, including a failed call, makes the result null, which
                // onPostExecute reports as a connection problem.
                return response.body().string();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only null counts as a failure; the response text itself is not inspected.
            if (result == null)
                Toasty.error(LoginActivity.this, getString(R.string.NoInternetMsg));
            textInputMobile.setEnabled(true);
            buttonSendCode.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the customer by mobile. If found, the customer's record is cached in preferences;
     * if the server flags an error, signup opens with the number.
     */
    class GetCustomerByMobileHandler extends AsyncTask<String, String, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Reset on each run, because the same activity field serves every lookup.
            dontExecutePost = false;
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("mobile", args[1])
                    .build();

            Request request = new Request.Builder().url(args[0]).post(requestBody).build();
            try {
                Response response = client.newCall(request).execute();
                String result = response.body().string();
                JSONObject jObj = new JSONObject(result);

                // The error flag is compared with the string "true"; any other value is treated as
                // a found customer.
                boolean error = jObj.getString("error").equals("true");
                if (!error) {
                    // customer found
                    JSONObject json_customer = jObj.getJSONObject("customer");
                    String cus_name = json_customer.getString("name");
                    String cus_family = json_customer.getString("family");
                    // is_active arrives as text: "1" gives true and "0" gives false, while a
                    // non-numeric value throws and lands in the catch.
                    isCustomerActive = Integer.valueOf(json_customer.getString(Customer.is_active)) == 1;

                    // apply() persists in the background; onCreate reads Customer.mobile from this
                    // file on the next start.
                    sharedPreferences = getSharedPreferences(Helper.prefName, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(Customer.mobile, json_customer.getString("mobile"));
                    editor.putInt(Customer.id, Integer.valueOf(json_customer.getString("id")));
                    editor.putBoolean(Customer.is_active, isCustomerActive);
                    editor.putInt(Customer.city_id, Integer.valueOf(json_customer.getString("city_id")));
                    editor.putString(Customer.city_name, json_customer.getString("city_name"));
                    editor.putString(Customer.name, json_customer.getString("name"));
                    editor.putString(Customer.family, json_customer.getString("family"));
                    editor.putFloat(Customer.money, Float.valueOf(json_customer.getString("money")));
                    // Joins name and family with a single space, so "A" and "B" become "A B".
                    editor.putString(Customer.fullname, cus_name + " " + cus_family);
                    // Stored as true only when the server value is 1.
                    editor.putBoolean(Customer.sex, Integer.valueOf(json_customer.getString("sex")) == 1);
                    editor.apply();
                } else {
                    // Set before signup starts so that onPostExecute does not navigate as well.
                    dontExecutePost = true;
                    // customer not found: go to sign up
                    Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                    intent.putExtra(Customer.mobile, themobile);
                    startActivity(intent);
                    finish();
                }
                // The return value carries nothing; the outcome travels through the shared fields.
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure in the request or in parsing also suppresses navigation in
                // onPostExecute.
                dontExecutePost = true;
                Toasty.error(LoginActivity.this, getString(R.string.NoInternetMsg));
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Nothing more to do when the lookup failed or signup is already open.
            if (dontExecutePost) 
                return;
            // An active customer goes to MainActivity. Otherwise the verify button is disabled,
            // which stops further attempts on this screen.
            if (isCustomerActive) {
                //customer is active
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toasty.error(LoginActivity.this, "امکان ورود به سیستم وجود ندارد");
                buttonVerifyCode.setEnabled(false);
            }
        }
    }

    /**
     * Fetches cities with a GET request and appends one City per array element to spinnerData. A
     * failure partway through keeps the cities already added.
     */
    class CityOkHttpHandler extends AsyncTask<String, Void, String> {
        OkHttpClient cityClient = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            Request request = new Request.Builder().url(args[0]).build();
            try {
                Response response = cityClient.newCall(request).execute();
                String result = response.body().string();
                JSONObject jObj = new JSONObject(result);
                JSONArray jArray = jObj.getJSONArray("cities");
                City city;
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    // Each element needs city_name and an integer id; if either is missing, the
                    // exception ends the loop.
                    city = new City(object.getString("city_name"), object.getInt("id"));
                    spinnerData.add(city);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


}
