/*
 * Lets the customer pick a saved address or type a new one for the order being built in the
 * house-cleaning preferences. On start it reads the order type and amounts written by earlier
 * screens, then GetAddrs fetches saved addresses in the background and turns them into radio
 * buttons on the UI thread. Picking a radio copies its text into the edit field and records its
 * id, while typing clears that choice. On next, a typed address is first posted by InsertNewAddr,
 * whose completion calls buttonNext_Onclick again with the new id. A listed address is stored and
 * the flow moves to PayActivity or SelectPersonActivity depending on order type.
 */
package com.eldevia.app.activities.orders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.mylibs.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAddressActivity extends AppCompatActivity {

    EditText editAddress;
    RadioGroup radioGroupAddr;
    TextView textPrice, tvAddrs;
    String orderType = "";
    /**
     * Set on the background thread by InsertNewAddr and read in its onPostExecute; -1 marks a
     * failed insert.
     */
    int inserted_id = -1;
    int totalPrice = 0;
    /**
     * Read from the order preferences and added to totalPrice only for the displayed total.
     */
    int ayabzahab = 0;
    boolean isAddressSelectedFromList = false;
    /**
     * -1 means no stored address is chosen; it is set either from a radio's tag or from a newly
     * inserted id.
     */
    int selectedAddressId = -1;
    /**
     * Holds the radio buttons built by GetAddrs so the group listener can map a checked view id
     * back to its button.
     */
    ArrayList<RadioButton> arrayListRadio;
    /**
     * Maps address id to address text; it is filled by GetAddrs in the background and read on the
     * UI thread afterwards.
     */
    Map<Integer, String> mapAddr;
    SharedPreferences mainShared;
    SharedPreferences orderShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        initialControls();
        getAddresses();
    }

    private void getAddresses() {
        // Falls back to -1 when no customer id is stored, and that value is sent as "-1".
        int customerId = mainShared.getInt(Customer.id, -1);
        new GetAddrs().execute("https://app.service.example/v1/Api.php?apicall=getcustomeraddr",Integer.toString(customerId));
    }

    private void initialControls() {
        editAddress = findViewById(R.id.edit_address);
        radioGroupAddr = findViewById(R.id.linear_addrs);
        textPrice = findViewById(R.id.text_price);
        tvAddrs = findViewById(R.id.tv_addrs);
        arrayListRadio = new ArrayList<>();
        mapAddr = new HashMap<>();
        mainShared = getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);
        orderShared = getSharedPreferences(Helper.prefHouseCleaning, Context.MODE_PRIVATE);
        totalPrice = orderShared.getInt(Helper.totalPrice, 0);
        ayabzahab = orderShared.getInt(Helper.ayabzahab, 0);
        orderType = orderShared.getString(Helper.orderType, "");
        // The total is shown only for house and stair cleaning; for other types the price view is
        // left as the layout defines it.
        if (orderType.equals(Helper.orderTypeHouseCleaning) || orderType.equals(Helper.orderTypeStairCleaning)) {
            textPrice.setText(Helper.GetPriceText(totalPrice + ayabzahab));
            textPrice.setVisibility(View.VISIBLE);
        }
        radioGroupAddr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < arrayListRadio.size(); i++) {
                    RadioButton radioButton = arrayListRadio.get(i);
                    if (radioButton.getId() == checkedId) {
                        // The order matters: setText fires the TextWatcher, which clears both
                        // flags, so the flags must be set after it.
                        editAddress.setText(radioButton.getText().toString());
                        isAddressSelectedFromList = true;
                        // The tag holds the Integer address id set in GetAddrs.
                        selectedAddressId = Integer.valueOf(radioButton.getTag().toString());
                        break;
                    }
                }
            }
        });
        editAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the field, including the setText from the radio listener, discards
                // a selected stored address.
                isAddressSelectedFromList = false;
                selectedAddressId = -1;
            }

            @Override
            public void afterTextChanged(Editable s) {
                isAddressSelectedFromList = false;
                selectedAddressId = -1;
            }
        });
    }


    public void buttonNext_Onclick(View view) {
        String address = editAddress.getText().toString().trim();

        // Rejects addresses shorter than 10 characters after trimming.
        if (address.length() < 10) {
            Toasty.error(this, "لطفا آدرس خود را کامل وارد نمایید");
            return;
        }

        if (!isAddressSelectedFromList) {
            // Arguments are URL, customer id, the literal title "title" and the address, matching
            // params[0..3] in doInBackground.
            new InsertNewAddr().execute("https://app.service.example/v1/Api.php?apicall=insertaddr",
                    Integer.toString(mainShared.getInt(Customer.id, -1)), "title", address);
            // the order goes on once the new address has its id (InsertNewAddr.onPostExecute)
            return;
        }
        SharedPreferences.Editor editor = orderShared.edit();
        editor.putString(Helper.orderAddressValue, address);
        editor.putInt(Helper.orderAddressId, selectedAddressId);

        // For these three types no person is chosen by the customer: the id is stored as -1 with a
        // fixed label, and the flow goes straight to payment.
        if (orderType.equals(Helper.orderTypeSampashi) || orderType.equals(Helper.orderTypeVaccum) || orderType.equals(Helper.orderTypeSofaCleaning)) {
            editor.putInt(Helper.selectedPersonelId, -1);
            editor.putString(Helper.selectedPersonelName, "انتخاب توسط شرکت");
        }

        editor.apply();

        if (orderType.equals(Helper.orderTypeSampashi) || orderType.equals(Helper.orderTypeVaccum) || orderType.equals(Helper.orderTypeSofaCleaning))
            startActivity(new Intent(this, PayActivity.class));
        else
            startActivity(new Intent(this, SelectPersonActivity.class));

    }

    public void buttonPrev_OnClick(View view) {
        onBackPressed();
    }

    class InsertNewAddr extends AsyncTask<String, String, String> {

        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Sends the form fields customer_id, title and address taken from params[1] to
            // params[3].
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("customer_id", params[1])
                    .addFormDataPart("title", params[2])
                    .addFormDataPart("address", params[3])
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .post(requestBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);

                // The server reports success as the string "false" in "error". Any exception, such
                // as a network failure, a missing body or malformed JSON, also leaves -1.
                if (jsonObject.getString("error").equals("false")) {
                    inserted_id = Integer.valueOf(jsonObject.getString("addr_id"));
                } else
                    inserted_id = -1;

            } catch (Exception e) {
                e.printStackTrace();
                inserted_id = -1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (inserted_id < 0) {
                Toasty.error(SelectAddressActivity.this, "ثبت آدرس انجام نشد. لطفا مجددا تلاش کنید");
                return;
            }
            // Setting both values and then re-entering buttonNext_Onclick takes it past the insert
            // branch to the stored-address branch. The edit text does not change, so the watcher
            // does not clear them, and the null view is not used by that method.
            selectedAddressId = inserted_id;
            isAddressSelectedFromList = true;
            buttonNext_Onclick(null);
        }
    }

    class GetAddrs extends AsyncTask<String, String, String> {

        OkHttpClient client = new OkHttpClient();
        String getAddrsTag="GetAddrs";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("customer_id", params[1])
                    .build();
            Log.d(getAddrsTag, "doInBackground: "+params[1]);
            Request request = new Request.Builder()
                    .url(params[0])
                    .post(requestBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                String result = response.body().string();
                Log.d(getAddrsTag, result);
                JSONObject jsonObject = new JSONObject(result);

                if (jsonObject.getString("error").equals("false")) {
                    JSONArray jsonArray=jsonObject.getJSONArray("addrs");
                    // The map is refilled only on a successful response; on an error response it
                    // is left as it was and null is returned.
                    mapAddr.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject addrJsonObj=jsonArray.getJSONObject(i);
                        // Ids arrive as strings and are parsed into Integer keys. Because this is
                        // a HashMap, the buttons may appear in a different order than the server
                        // sent them.
                        mapAddr.put(Integer.valueOf(addrJsonObj.getString("id")),addrJsonObj.getString("address_value"));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A non-null result tells onPostExecute that the request itself failed.
                return "error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            radioGroupAddr.removeAllViews();
            for (Map.Entry<Integer,String> entry:mapAddr.entrySet()){
                int addr_id=entry.getKey();
                String addr_value=entry.getValue();

                // A 1-pixel black view is added before each radio as a separator line.
                View view = new View(SelectAddressActivity.this);
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1));   view.setBackground(new ColorDrawable(Color.BLACK));

                RadioButton rb = new RadioButton(SelectAddressActivity.this);
                // A generated unique id lets the group's checkedId be matched to this button in
                // the listener.
                rb.setId(View.generateViewId());
                rb.setText(addr_value);
                rb.setTag(addr_id);
                rb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rb.setGravity(Gravity.RIGHT);
                rb.setPadding(0, 15, 15, 15);
                rb.setBackground(ContextCompat.getDrawable(SelectAddressActivity.this, R.drawable.radiobackground));
                // A transparent button drawable hides the radio circle, so the selection shows
                // only through the background drawable.
                rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                radioGroupAddr.addView(view);
                radioGroupAddr.addView(rb);
                arrayListRadio.add(rb);
            }

            // Three cases: some addresses loaded, the request failed (result "error"), or the
            // request succeeded with none stored.
            if (mapAddr.size()>0)
                tvAddrs.setText("آدرس های ذخیره شده شما");
            else if (result != null)
                tvAddrs.setText("دریافت آدرس های ذخیره شده انجام نشد");
            else
                tvAddrs.setText("آدرس ذخیره شده ای وجود ندارد");
        }
    }
}
