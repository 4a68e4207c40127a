/*
 * Shows one vacuum order fetched from the server and lets the user cancel it. onCreate reads the
 * order id from the launching intent, leaves at once if it is missing, and otherwise starts
 * GetOrderHandler, which posts the id, parses the JSON reply into the activity's fields on a
 * background thread, and copies those fields into the views in onPostExecute. The cancel button
 * asks for confirmation and then runs CancelOrderHandler, which posts the same id to a cancel
 * endpoint and reports through the cancelled and errorInCancel flags. On success it restarts
 * MainActivity in a new cleared task. Both handlers pass results through shared activity fields,
 * since doInBackground returns null.
 */
package com.eldevia.app.activities.orders.vaccum;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.activities.MainActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.PersianHelper;
import com.eldevia.app.classes.db.Order;
import com.eldevia.app.mylibs.Toasty;

import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class ViewSingleVaccumActivity extends AppCompatActivity {

    TextView tvDays, tvDate, tvAddress, tvDiscount, tvTotalPrice, tvPayType, tvOrderStatus;
    /**
     * Filled by GetOrderHandler and read in its onPostExecute; if the request fails, it keeps its
     * default, so the views show 0 days and empty text.
     */
    int rent_days = 0;
    String sOrderDesc = "";
    String rent_days_comment = "", date_text = "", addr_text = "", discount_text = "", total_price_text = "", pay_type_text = "";
    /**
     * Server job status; onPostExecute maps 2 and -1 to their own labels and any other value,
     * including the default 0, to the in-progress label.
     */
    int order_status = 0;
    Button btnCancelOrder;
    SharedPreferences orderShared, mainShared;
    LinearLayout layoutRate;

    int orderId = 0;
    /**
     * Outcome of the last cancel request, set in CancelOrderHandler.doInBackground and read in its
     * onPostExecute; when the request throws, cancelled keeps its previous value.
     */
    boolean cancelled = false;
    boolean errorInCancel = false;
    int p_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_single_vaccum);

        initControls();

        // getIntExtra returns -1 when the extra is absent, so a missing id takes the early-exit
        // branch below.
        orderId = getIntent().getIntExtra(Order.id, -1);
        if (orderId < 0) {
            Toasty.error(ViewSingleVaccumActivity.this,
                    "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a");
            onBackPressed();
            finish();
            return;
        }

        // Arguments are positional: param[0] is the endpoint and param[1] is the order id, sent as
        // the form field order_id.
        new GetOrderHandler().execute("https://api.example/v1/Api.php?apicall=getorder", Integer.toString(orderId));

    }

    public void btnCancelOrder_Click(View view) {
        // An id of 0 passes the check in onCreate but offers no cancellation here.
        if (orderId > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("\u0644\u0641\u0648 \u0633\u0641\u0627\u0631\u0634");
            builder.setMessage("\u0627\u0632 \u062d\u0630\u0641 \u0627\u06cc\u0646 \u0633\u0641\u0627\u0631\u0634 \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f");
            builder.setCancelable(true);
            builder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("\u0628\u0644\u0647\u060c \u0645\u0637\u0645\u0626\u0646\u0645", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request is sent only from the confirming button; the negative button
                    // just dismisses the dialog.
                    new CancelOrderHandler().execute("https://api.example/v1/Api.php?apicall=cancelorder", Integer.toString(orderId));
                }
            });
            builder.show();
        }
    }

    protected void initControls() {

        mainShared = getSharedPreferences(Helper.prefName, MODE_PRIVATE);

        tvDays = findViewById(R.id.tv_days);
        tvDate = findViewById(R.id.tv_date);
        tvAddress = findViewById(R.id.tv_address);
        tvDiscount = findViewById(R.id.tv_discount);
        tvTotalPrice = findViewById(R.id.tv_final_price);
        tvPayType = findViewById(R.id.tv_pay_type);
        tvOrderStatus = findViewById(R.id.tv_order_status);
        btnCancelOrder = findViewById(R.id.btn_cancel_order);


        layoutRate = findViewById(R.id.layout_rate);

    }

    /**
     * Loads one order by id and fills the text fields in doInBackground, then pushes them into the
     * views in onPostExecute, which runs on the UI thread.
     */
    class GetOrderHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            String url = param[0];

            // building the form data
            MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", param[1])
                    .build();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(formBody);
            Request request = builder.build();

            // run the api call
            try {
                // Blocks the background thread until the whole response body has been read as a
                // string.
                String res = client.newCall(request).execute().body().string();

                JSONObject resJson = new JSONObject(res);

                // getString turns the value into text, so both a JSON boolean true and the string
                // "true" count as an error reply.
                if (resJson.getString("error").equals("true")) {
                    // error While getting the data
                    Toasty.error(ViewSingleVaccumActivity.this,
                            "\u0645\u062c\u062f\u062f\u0627 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f");
                } else {
                    JSONObject infoJson = resJson.getJSONObject("order_info");
                    JSONObject orderJson = infoJson.getJSONObject("order");

                    // order_desc is a JSON string nested inside the order object, so it is parsed
                    // a second time; the day count uses the same Helper.numVaccumDays key that
                    // VaccumActivity writes into its order preferences.
                    JSONObject orderDesc = new JSONObject(orderJson.getString(Order.order_desc));
                    rent_days = orderDesc.getInt(Helper.numVaccumDays);
                    Log.d("tVaccum", "doInBackground: " + orderDesc.toString());
                    // job_status arrives as text; a non-numeric value throws, and every field
                    // assigned after this point keeps its default.
                    order_status = Integer.valueOf(orderJson.getString(Order.job_status));

                    // Date and hour are joined into one string and passed through
                    // PersianHelper.toPersianNumber as a whole.
                    date_text = PersianHelper.toPersianNumber(String.format(Locale.US, "%s ساعت %s",
                            orderJson.getString(Order.do_shamsi),
                            orderJson.getString(Order.do_hour)));

                    addr_text = orderJson.getString(Order.customer_address);
                    discount_text = orderJson.getString(Order.discount_price);
                    total_price_text = orderJson.getString(Order.price_to_pay);

                    // pay type detection
                    int pay_type = Integer.valueOf(orderJson.getString(Order.pay_type));
                    int pay_status = Integer.valueOf(orderJson.getString(Order.pay_status));


                    // pay_type 1 selects the first label and any other value the second. Example:
                    // pay_type 1 with pay_status 0 gives the first label plus the appended suffix,
                    // while pay_type 1 with pay_status 1 gives the first label alone.
                    pay_type_text = pay_type == 1 ? "پرداخت آنلاین" : "پرداخت در محل";
                    if (pay_type == 1 && pay_status != 1)
                        pay_type_text += "-پرداخت انجام نشده";


                }
            } catch (Exception e) {
                e.printStackTrace();
                Toasty.show(ViewSingleVaccumActivity.this, e.getMessage());
            }

            // onPostExecute ignores this result and reads the shared fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // order status detection and assign to the textView
            String orderStatusText = "در حال انجام";
            // Example: 2 selects the completed label, -1 the cancelled label, and 1 keeps the
            // default.
            if (order_status == 2) {
                orderStatusText = "تکمیل شده";
            } else if (order_status == -1) {
                orderStatusText = "لفو شده";
            }

            tvOrderStatus.setText(orderStatusText);

            tvDate.setText(date_text);
            tvAddress.setText(addr_text);
            tvDiscount.setText(discount_text);
            tvTotalPrice.setText(total_price_text);
            tvPayType.setText(pay_type_text);

            // Unlike the date line, this format call uses the device's default locale before the
            // digits go through PersianHelper.toPersianNumber.
            tvDays.setText(PersianHelper.toPersianNumber(String.format("تعداد روز اجاره : %d", rent_days)));


        }
    }

    /**
     * Posts the order id to the cancel endpoint and records the outcome in the activity's
     * cancelled and errorInCancel flags, which onPostExecute turns into a message and, on success,
     * navigation.
     */
    class CancelOrderHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            String url = param[0];

            // building the form data
            MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", param[1])
                    .build();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(formBody);
            Request request = builder.build();

            // run the api call
            try {
                String res = client.newCall(request).execute().body().string();

                JSONObject resJson = new JSONObject(res);

                // Uses the same error convention as GetOrderHandler: a reply whose error field
                // reads "true" means the server refused the cancellation.
                if (resJson.getString("error").equals("true")) {
                    // error
                    cancelled = false;
                    errorInCancel = true;
                } else {
                    // job is cancelled
                    cancelled = true;
                    errorInCancel = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only errorInCancel is set on an exception, so onPostExecute shows the error
                // message unless cancelled is still true from an earlier success.
                errorInCancel = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Success is checked first, so the error message appears only when the cancellation
            // did not go through.
            if (cancelled) {
                Toasty.success(ViewSingleVaccumActivity.this,
                        "\u0633\u0641\u0627\u0631\u0634 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0644\u063a\u0648 \u06af\u0631\u062f\u06cc\u062f");
                Intent i = new Intent(ViewSingleVaccumActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the existing back stack, so
                // MainActivity becomes the task's only activity, and Helper.showOrders is passed
                // to it as true.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(Helper.showOrders, true);
                startActivity(i);
                finish();
            } else if (errorInCancel) {
                Toasty.error(ViewSingleVaccumActivity.this,
                        "\u062f\u0631 \u062d\u0627\u0644 \u062d\u0627\u0636\u0631 \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0641\u0627\u0631\u0634 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f");
            }
        }
    }
}
