/*
 * Collects a new customer's name, family name, sex and city for a mobile number passed in by the
 * launching Intent, and registers them with the server. onCreate binds the views and closes the
 * screen when the mobile is not 11 characters long. The register click handler validates the form,
 * maps the checked radio buttons to values and starts CreateCustomerHttpHandler. That task locks
 * the form in onPreExecute and posts a multipart form off the main thread. On success it saves the
 * returned customer id and the entered profile to the shared preferences file and opens
 * MainActivity; onPostExecute unlocks the form again.
 */
package com.eldevia.app.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.mylibs.Toasty;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    TextView textMobile;
    TextInputLayout wrapperName, wrapperFamily;
    RadioButton radioTehran, radioKaraj, radioIsfahan, radioShiraz;
    RadioButton radioMan, radioWoman;
    Button buttonRegister;
    RadioGroup radioGroupCities, radiogroupSex;
    /**
     * Assigned only inside the background task, just before the profile is written.
     */
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forceRTLIfSupported();
        setContentView(R.layout.activity_signup);

        initialControls();

        // The mobile arrives under the Customer.mobile key and 11 characters is the only accepted
        // length; a 10-digit number, for example, shows a toast and closes the screen at once.
        String mobile = getIntent().getStringExtra(Customer.mobile);
        if (mobile.length()!=11) {
            Toast.makeText(this, "اطلاعات شماره موبایل ناقص می باشد", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        textMobile.setText(mobile);
    }

    /**
     * Wired from the layout by name. Checks run in the order sex, name, family, city, and the
     * first failure shows an error and stops, so one tap produces at most one message.
     */
    public void buttonRegister_OnClick(View view) {

        String name = wrapperName.getEditText().getText().toString().trim();
        String family = wrapperFamily.getEditText().getText().toString().trim();
        int idChecked = radiogroupSex.getCheckedRadioButtonId();
        int selectedCityId = radioGroupCities.getCheckedRadioButtonId();
        // Defaults kept when the checked city id matches none of the four buttons: -1 and an empty
        // name.
        int cityId=-1;
        String cityName="";

        if (idChecked == -1) {
            Toasty.error(this, "لطفا جنسیت خود را انتخاب نمایید");
            return;
        }

        // Lengths are measured after trim, so " Al " counts as 2 and is rejected.
        if (name.length()<3) {
            Toasty.error(this, "لطفا نام خود را وارد نمایید");
            return;
        }
        if (family.length()<3){
            Toasty.error(this, "لطفا نام خانوادگی خود را وارد نمایید");
            return;
        }
        if (selectedCityId == -1) {
            Toasty.error(this, "لطفا شهر محل اقامت خود را انتخاب کنید");
            return;
        }

        if (selectedCityId == radioTehran.getId()) {
            cityId = Helper.tehranId;
            cityName = Helper.tehranName;
        }
        else if (selectedCityId == radioKaraj.getId()) {
            cityId = Helper.karajId;
            cityName = Helper.karajName;
        }
        else if (selectedCityId == radioIsfahan.getId()) {
            cityId = Helper.isfahanId;
            cityName = Helper.isfahanName;
        }
        else if (selectedCityId == radioShiraz.getId()) {
            cityId = Helper.shirazId;
            cityName = Helper.shirazName;
        }

        // The woman button maps to 0 and any other checked button, the man button, maps to 1.
        int sex = idChecked==radioWoman.getId() ? 0 : 1 ;

        CreateCustomerHttpHandler createCustomerHandler = new CreateCustomerHttpHandler();
        // Argument positions matter because doInBackground reads them by index: 1 city id, 2 city
        // name, 3 mobile, 4 name, 5 family, 6 money (a new account is sent with "0"), 7 sex.
        createCustomerHandler.execute("https://api.example/v1/Api.php?apicall=createcustomer", Integer.toString(cityId),
                cityName, textMobile.getText().toString(), name, family, "0", Integer.toString(sex));

    }

    private void initialControls() {
        textMobile = findViewById(R.id.text_mobile);
        wrapperName = findViewById(R.id.text_name_wrapper);
        wrapperFamily = findViewById(R.id.text_family_wrapper);
        radioTehran = findViewById(R.id.radio_tehran);
        radioKaraj = findViewById(R.id.radio_karaj);
        radioIsfahan = findViewById(R.id.radio_isfahan);
        radioShiraz = findViewById(R.id.radio_shiraz);
        radioMan = findViewById(R.id.radio_man);
        radioWoman = findViewById(R.id.radio_woman);
        buttonRegister = findViewById(R.id.button_register);
        radioGroupCities = findViewById(R.id.radiogroup_cities);
        radiogroupSex = findViewById(R.id.radiogrou_sex);
    }

    /**
     * setLayoutDirection exists only from API 17, so older devices keep their default direction.
     */
    @TargetApi(17)
    private void forceRTLIfSupported()
    {
        if (android.os.Build.VERSION.SDK_INT >= 17)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * A non-static inner class so it can reach the activity's views and preferences. A new
     * instance is made per tap, since an AsyncTask can be executed only once.
     */
    class CreateCustomerHttpHandler extends AsyncTask<String, String, String>{
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            buttonRegister.setEnabled(false);
            wrapperName.setEnabled(false);
            wrapperFamily.setEnabled(false);
            radiogroupSex.setEnabled(false);
            radioGroupCities.setEnabled(false);
        }

        @Override
        protected String doInBackground(final String... params) {

            // params[0] -> api address, other params -> post params

            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("city_id", params[1])
                    .addFormDataPart("city_name", params[2])
                    .addFormDataPart("mobile", params[3])
                    .addFormDataPart("name", params[4])
                    .addFormDataPart("family", params[5])
                    .addFormDataPart("money", params[6])
                    .addFormDataPart("sex", params[7])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]).post(requestBody);

            Request request = builder.build();

            try {
                Response response = client.newCall(request).execute();
                String responseString = response.body().string();
                final JSONObject json = new JSONObject(responseString);

                // Any value other than the string "true" counts as success. A body without an
                // "error" key throws and lands in the catch.
                if (!json.getString("error").equals("true")) {

                    // customer_id arrives as a string and is parsed, so a non-numeric value throws
                    // before anything is saved.
                    int customerId = Integer.valueOf(json.getString("customer_id"));
                    sharedPreferences = getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(Customer.mobile, params[3]);
                    editor.putInt(Customer.id, customerId);
                    editor.putInt(Customer.city_id, Integer.valueOf(params[1]));
                    editor.putString(Customer.city_name, params[2]);
                    editor.putString(Customer.name, params[4]);
                    editor.putString(Customer.family, params[5]);
                    // fullname is built locally as name, a space, then family.
                    editor.putString(Customer.fullname, params[4] + " " + params[5]);
                    editor.apply();

                    // Starting the next screen and finishing this one drops the signup screen from
                    // the back stack.
                    Intent mainIntent = new Intent(SignupActivity.this, MainActivity.class);
                    SignupActivity.this.startActivity(mainIntent);
                    SignupActivity.this.finish();

                } else {
                    // doInBackground runs off the main thread, so the error on the button is
                    // posted through runOnUiThread before it touches the view.
                    new Thread() {
                        public void run() {
                            try { runOnUiThread(new Runnable() {
                                public void run() {
                                    buttonRegister.setError("ثبت نام شما انجام نشد. لطفا مجددا تلاش کنید");
                                    buttonRegister.requestFocus();
                                }
                            }); }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    }.start();
                }
            } catch (Exception e){
                e.printStackTrace();
                Toasty.error(SignupActivity.this, "ثبت نام شما انجام نشد. لطفا مجددا تلاش کنید");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            buttonRegister.setEnabled(true);
            wrapperName.setEnabled(true);
            wrapperFamily.setEnabled(true);
            radiogroupSex.setEnabled(true);
            radioGroupCities.setEnabled(true);
        }

    }
}
