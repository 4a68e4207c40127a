/*
 * Shows the order choices saved in the order preferences and, when the pay button is used, posts
 * them with the customer's details as a multipart form to the order-creation URL. onCreate fills
 * the views and computes priceToPay. btnPay_OnClick packs every order preference into a JSON
 * string and starts CreateOrderHandler. The handler disables the button, sends the form on a
 * background thread and keeps the returned id in createdId. Back on the main thread it either
 * re-enables the button with an error toast, or saves the id and restarts MainActivity on its
 * orders tab. A stored positive createdOrderId blocks any further send.
 */
package com.eldevia.app.activities.orders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.activities.MainActivity;
import com.eldevia.app.classes.Api;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.PersianHelper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.classes.db.Order;
import com.eldevia.app.mylibs.Toasty;

import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

/**
 * Last step of every order: shows what was chosen and, on confirm, creates the order (paid on site).
 */
public class PayActivity extends AppCompatActivity {
    /**
     * mainShared holds the customer's details and createdOrderId; orderShared holds the choices
     * made on the earlier order screens, all read here by key.
     */
    SharedPreferences mainShared, orderShared;
    TextView tvOrderType, tvDate, tvAddress, tvPersonelName, tvFinalPrice;
    Button btnPay;
    /**
     * Sent as price_to_pay; computed once in onCreate and not recomputed at send time.
     */
    int priceToPay = 0;
    /**
     * Stays -1 until the server answers with an order id, and onPostExecute treats any value of 0
     * or less as a failed send.
     */
    int createdId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        mainShared = getSharedPreferences(Helper.prefName, MODE_PRIVATE);
        orderShared = getSharedPreferences(Helper.prefHouseCleaning, MODE_PRIVATE);
        tvOrderType = findViewById(R.id.tv_order_type);
        tvDate = findViewById(R.id.tv_date);
        tvAddress = findViewById(R.id.tv_address);
        tvPersonelName = findViewById(R.id.tv_personel_name);
        tvFinalPrice = findViewById(R.id.tv_final_price);
        btnPay = findViewById(R.id.btn_pay);

        String orderType = orderShared.getString(Helper.orderType, "");
        // The work price plus the ayabzahab amount, each 0 when the key is absent; for example
        // 480000 + 20000 gives 500000.
        priceToPay = orderShared.getInt(Helper.totalPrice, 0) + orderShared.getInt(Helper.ayabzahab, 0);
        tvOrderType.setText(orderType);
        // Locale.US keeps %d in ASCII digits, so toPersianNumber converts the date and the hour
        // alike; hour 9 is printed as 9:00 before conversion.
        tvDate.setText(PersianHelper.toPersianNumber(String.format(Locale.US, "%s ساعت %d:00",
                orderShared.getString(Helper.orderShamsiDate, ""), orderShared.getInt(Helper.orderHour, 0))));
        tvAddress.setText(orderShared.getString(Helper.orderAddressValue, ""));
        tvPersonelName.setText(orderShared.getString(Helper.selectedPersonelName, ""));
        tvFinalPrice.setText(Helper.GetPriceText(priceToPay));
        // spraying is priced on site
        tvFinalPrice.setVisibility(orderType.equals(Helper.orderTypeSampashi) ? View.GONE : View.VISIBLE);
    }

    public void btnPay_OnClick(View view) {
        // an order already created from these choices is not sent again
        if (mainShared.getInt(Helper.createdOrderId, -1) > 0 || !btnPay.isEnabled()) {
            return;
        }
        JSONObject orderDesc = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : orderShared.getAll().entrySet()) {
                Object value = entry.getValue();
                // Booleans become 1 or 0 and other values go in unchanged; for example orderSex
                // true is sent as 1 and a carpet count of 3 as 3.
                orderDesc.put(entry.getKey(), value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // params[0] is the request URL and params[1] the JSON text sent as order_desc.
        new CreateOrderHandler().execute(Api.URL_CREATE_ORDER, orderDesc.toString());
    }

    class CreateOrderHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled before the request starts, so repeat clicks return early until
            // onPostExecute decides the outcome.
            btnPay.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Customer fields come from mainShared and order fields from orderShared; discount and
            // pay type are always 0, and order_shamsi is today's Persian date in ASCII digits.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(Order.customer_id, Integer.toString(mainShared.getInt(Customer.id, 0)))
                    .addFormDataPart(Order.customer_name, mainShared.getString(Customer.fullname, ""))
                    .addFormDataPart(Order.customer_mobile, mainShared.getString(Customer.mobile, ""))
                    .addFormDataPart(Order.city_id, Integer.toString(mainShared.getInt(Customer.city_id, 0)))
                    .addFormDataPart(Order.city_name, mainShared.getString(Customer.city_name, ""))
                    .addFormDataPart(Order.order_type, orderShared.getString(Helper.orderType, ""))
                    .addFormDataPart(Order.order_shamsi, new PersianDateFormat().format(new PersianDate(), "Y/m/d"))
                    .addFormDataPart(Order.do_shamsi, orderShared.getString(Helper.orderShamsiDate, ""))
                    .addFormDataPart(Order.do_date, Long.toString(orderShared.getLong(Helper.orderDateInMili, 0)))
                    .addFormDataPart(Order.do_hour, Integer.toString(orderShared.getInt(Helper.orderHour, 0)))
                    .addFormDataPart(Order.customer_address, orderShared.getString(Helper.orderAddressValue, ""))
                    .addFormDataPart(Order.personel_id, Integer.toString(orderShared.getInt(Helper.selectedPersonelId, -1)))
                    .addFormDataPart(Order.personel_name, orderShared.getString(Helper.selectedPersonelName, ""))
                    .addFormDataPart(Order.personel_sex, orderShared.getBoolean(Helper.orderSex, true) ? "1" : "0")
                    .addFormDataPart(Order.order_price, Integer.toString(orderShared.getInt(Helper.totalPrice, 0)))
                    .addFormDataPart(Order.ayab_zahab, Integer.toString(orderShared.getInt(Helper.ayabzahab, 0)))
                    .addFormDataPart(Order.price_to_pay, Integer.toString(priceToPay))
                    .addFormDataPart(Order.discount_price, "0")
                    .addFormDataPart(Order.pay_type, "0")
                    .addFormDataPart(Order.order_desc, params[1])
                    .build();

            Request request = new Request.Builder().url(params[0]).post(requestBody).build();
            try {
                Response response = client.newCall(request).execute();
                JSONObject json = new JSONObject(response.body().string());
                // Any reply whose error field is not the string true counts as created. A missing
                // field or unreadable JSON throws instead, which leaves createdId at -1.
                if (!json.getString("error").equals("true")) {
                    createdId = Integer.valueOf(json.getString("order_id"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (createdId <= 0) {
                btnPay.setEnabled(true);
                Toasty.error(PayActivity.this, "ثبت سفارش انجام نشد. لطفا مجددا تلاش کنید");
                return;
            }
            // Saving the id makes every later click on this screen return early.
            mainShared.edit().putInt(Helper.createdOrderId, createdId).apply();
            Toasty.success(PayActivity.this, "سفارش شما با موفقیت ثبت شد");
            Intent intent = new Intent(PayActivity.this, MainActivity.class);
            // Clearing the task drops the order screens from the back stack, and the showOrders
            // extra opens the orders tab.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(Helper.showOrders, true);
            startActivity(intent);
            finish();
        }
    }
}
