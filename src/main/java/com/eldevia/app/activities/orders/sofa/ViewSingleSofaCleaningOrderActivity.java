/*
 * Loads one cleaning order (sofa, mattress and carpet items) from the server by the id passed in
 * the intent, shows it, and lets the user cancel it. onCreate binds the views through
 * initControls, reads the order id, then runs GetOrderHandler. That task posts the id, parses the
 * JSON into activity fields on a background thread, and its onPostExecute turns those fields into
 * display text. The cancel button asks for confirmation before CancelOrderHandler posts the id.
 * SetRateHandler sends a rating using the personnel id and name that the order fetch stored. All
 * three tasks pass their results through activity fields rather than the task's return value.
 */
package com.eldevia.app.activities.orders.sofa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.activities.MainActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.PersianHelper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.classes.db.Order;
import com.eldevia.app.mylibs.Toasty;

import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class ViewSingleSofaCleaningOrderActivity extends AppCompatActivity {

    /**
     * Opened under Helper.prefName in initControls; SetRateHandler reads the customer's name and
     * id from it.
     */
    SharedPreferences mainShared;

    SharedPreferences orderShared;

    TextView tvSex;
    TextView tvDate;
    TextView tvAddress;
    TextView tvOrderStatus;
    TextView tvPayType;
    TextView tvDiscount;
    TextView tvTotalPrice;
    TextView tvSofa;
    TextView tvPad;
    TextView tvCarpet;

    Button btnCancelOrder;
    Button btnSetRate;

    String sOrderDesc = "";
    /**
     * Written by SetRateHandler.doInBackground and read by its onPostExecute to pick the success
     * or failure toast.
     */
    Boolean isRatedDone = false;
    String rate_comment = "";

    /**
     * Filled by GetOrderHandler on the background thread and copied into the views in its
     * onPostExecute; personel_text is also sent with a rating.
     */
    String sex_text = "";
    String date_text = "";
    String personel_text = "";
    String addr_text = "";
    String discount_text = "";
    String total_price_text = "";
    String pay_type_text = "";

    /**
     * Job status from the server: 2 shows as completed, -1 as cancelled, and any other value,
     * including this default 0, as in progress.
     */
    int order_status = 0;
    int orderId = 0;

    /**
     * Outcome flags set by CancelOrderHandler.doInBackground and checked in its onPostExecute.
     */
    boolean cancelled = false;
    boolean errorInCancel = false;

    /**
     * Stays -1 until an order is fetched; only a positive value counts as assigned personnel, and
     * SetRateHandler refuses to send a rating otherwise.
     */
    int p_id = -1;

    /**
     * Read from the nested order description; the sofa, pad and stain values are tested as flags
     * equal to 1, while nMeters is a quantity.
     */
    int nSofa5;
    int nSofa7;
    int nSofa9;
    int nPad1;
    int nPad2;
    int nBlood;
    int nMeters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_single_sofa_cleaning_order);

        initControls();

        // A missing extra yields -1, so any negative id closes the screen, but 0 gets through and
        // is then ignored by the cancel button, which needs a positive id.
        orderId = getIntent().getIntExtra(Order.id, -1);

        if(orderId < 0) {
            Toasty.error(this, "اطلاعات در دسترس نیست");
            // The return stops execution after finish so no request is started for an invalid id.
            onBackPressed();
            finish();
            return;
        }

        GetOrderHandler g = new GetOrderHandler();
        // Parameter order matters: doInBackground reads the URL from params[0] and the order id
        // from params[1].
        g.execute("https://app.example/v1/Api.php?apicall=getorder", Integer.toString(orderId));
    }

    /**
     * Only acts for a positive order id; the cancel request runs only from the confirmation
     * dialog's positive button, and the negative button just closes the dialog.
     */
    public void btnCancelOrder_Click(View v) {
        if(orderId > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("لفو سفارش");
            builder.setMessage("از حذف این سفارش مطمئن هستید؟");
            builder.setCancelable(true);
            builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("بله، مطمئنم", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ViewSingleSofaCleaningOrderActivity.CancelOrderHandler o = new ViewSingleSofaCleaningOrderActivity.CancelOrderHandler();
                    o.execute("https://app.example/v1/Api.php?apicall=cancelorder", Integer.toString(orderId));
                }
            });
            builder.show();
        }
    }

    public void btnSetRateOnClick(View v) {

    }

    /**
     * Must run before any task's onPostExecute, because those write straight into these views.
     */
    protected void initControls() {
        mainShared = getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);

        tvSex = findViewById(R.id.tv_sex);
        tvDate = findViewById(R.id.tv_date);
        tvAddress = findViewById(R.id.tv_address);
        tvDiscount = findViewById(R.id.tv_discount);
        tvTotalPrice = findViewById(R.id.tv_final_price);
        tvPayType = findViewById(R.id.tv_pay_type);
        tvOrderStatus = findViewById(R.id.tv_order_status);
        tvSofa = findViewById(R.id.tv_sofa);
        tvPad = findViewById(R.id.tv_pad);
        tvCarpet = findViewById(R.id.tv_carpet);

        btnCancelOrder = findViewById(R.id.btn_cancel_order);

    }

    class GetOrderHandler extends AsyncTask<String, Void, String> {

        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The order id is sent as a multipart form field named order_id.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", params[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            builder.post(requestBody);
            Request request = builder.build();

            try {
                Response response = client.newCall(request).execute();
                String responseBody = response.body().string();

                JSONObject jsonObject = new JSONObject(responseBody);
                // The error field is compared as the string "true"; any other value is treated as
                // success.
                if(!jsonObject.getString("error").equals("true")) {
                    JSONObject jOrderInfo = jsonObject.getJSONObject("order_info");
                    JSONObject jOrder = jOrderInfo.getJSONObject("order");

                    // order_desc holds JSON encoded inside a string, so it is parsed a second time
                    // to reach the item counts.
                    JSONObject order_description = new JSONObject(jOrder.getString(Order.order_desc));

                    nSofa5 = order_description.getInt(Helper.numSofa5);
                    nSofa7 = order_description.getInt(Helper.numSofa7);
                    nSofa9 = order_description.getInt(Helper.numSofa9);
                    nPad1 = order_description.getInt(Helper.numPad1);
                    nPad2 = order_description.getInt(Helper.numPad2);
                    nBlood = order_description.getInt(Helper.numBlood);
                    nMeters = order_description.getInt(Helper.numCarpetMeters);

                    // Numeric fields arrive as strings; a non-numeric value throws
                    // NumberFormatException, which the catch below handles.
                    order_status = Integer.valueOf(jOrder.getString(Order.job_status));
                    // Joins the date and the hour around a connecting word, then converts the
                    // digits to Persian; Locale.US keeps the formatting step from changing digits
                    // first.
                    date_text = String.format(Locale.US, "%s ساعت %s", jOrder.getString(Order.do_shamsi), jOrder.getString(Order.do_hour));
                    date_text = PersianHelper.toPersianNumber(date_text);

                    p_id = Integer.valueOf(jOrder.getString(Order.personel_id));
                    // A positive personnel id uses the server's name; otherwise a fixed label is
                    // shown.
                    if(p_id > 0) {
                        personel_text = jOrder.getString(Order.personel_name);
                    }
                    else {
                        personel_text = "انتخاب توسط شرکت";
                    }

                    addr_text = jOrder.getString(Order.customer_address);
                    discount_text = jOrder.getString(Order.discount_price);
                    total_price_text = jOrder.getString(Order.price_to_pay);

                    int pay_type = Integer.valueOf(jOrder.getString(Order.pay_type));
                    int pay_status = Integer.valueOf(jOrder.getString(Order.pay_status));
                    // Example: pay_type 1 with pay_status 0 gives the online label plus the unpaid
                    // suffix, while pay_type 2 gives the on-site label whatever the pay status.
                    pay_type_text = (pay_type == 1) ? "پرداخت آنلاین" : "پرداخت در محل";

                    if(pay_type == 1) {
                        if(pay_status != 1) {
                            pay_type_text += "-پرداخت انجام نشده";
                        }
                    }
                }
                else {
                    Toasty.error(ViewSingleSofaCleaningOrderActivity.this, "مجددا تلاش کنید");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toasty.show(ViewSingleSofaCleaningOrderActivity.this, ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Maps the status: 2 completed, -1 cancelled, anything else in progress.
            String order_status_text = "در حال انجام";
            if(order_status == 2) {
                order_status_text = "تکمیل شده";
            }
            else if(order_status == -1) {
                order_status_text = "لفو شده";
            }

            tvOrderStatus.setText(order_status_text);

            if(order_status != 0) {

            }

            tvDate.setText(date_text);
            tvAddress.setText(addr_text);
            tvDiscount.setText(discount_text);
            tvTotalPrice.setText(total_price_text);
            tvPayType.setText(pay_type_text);

            String sTypeText = "ندارد";

            // Only the first set flag is shown, in the order 5, 7, 9; if nSofa5 and nSofa7 are
            // both 1, only the 5-seat text appears.
            if(nSofa5 == 1) {
                sTypeText = "مبلمان 5 نفره کاناپه ای با ال";
            }
            else if(nSofa7 == 1) {
                sTypeText = "مبلمان 7 نفره همراه با تشک و کوسن";
            }
            else if(nSofa9 == 1) {
                sTypeText = "مبلمان 9 نفره همراه با تشک و کوسن";
            }

            String sPadText = "ندارد";

            if(nPad1 == 1) {
                sPadText = "تشک تک نفره پشت و رو";
            }
            else if(nPad2 == 1) {
                sPadText = "تشک دو نفره پشت و رو";
            }

            // The stain suffix is added only when a single or double pad is chosen; nBlood set on
            // its own is ignored.
            if((nPad1 == 1) || (nPad2 == 1)) {
                if(nBlood == 1) {
                    sPadText += " به همراه لکه های سخت";
                }
            }

            String sCarpetText;
            // For example, 12 meters is formatted as "12" with the unit word, then its digits are
            // converted to Persian; zero or a negative value shows the "none" text.
            if(nMeters > 0) {
                sCarpetText = String.format("%d متر", nMeters);
                sCarpetText = PersianHelper.toPersianNumber(sCarpetText);
            }
            else {
                sCarpetText = "ندارد";
            }

            tvSofa.setText("نوع مبلمان: " + sTypeText);
            tvPad.setText("نوع تشک: " + sPadText);
            tvCarpet.setText("متراژ قالی یا موکت: " + sCarpetText);
        }
    }

    class CancelOrderHandler extends AsyncTask<String, Void, String> {

        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Same form body as the fetch: the order id as order_id.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", params[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            builder.post(requestBody);
            Request request = builder.build();

            try {
                Response response = client.newCall(request).execute();
                String responseBody = response.body().string();

                JSONObject jsonObject = new JSONObject(responseBody);
                // A success response sets cancelled; an error response sets errorInCancel. The
                // exception path sets only errorInCancel and leaves cancelled unchanged.
                if(!jsonObject.getString("error").equals("true")) {
                    cancelled = true;
                    errorInCancel = false;
                }
                else {
                    cancelled = false;
                    errorInCancel = true;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                errorInCancel = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // On success it opens MainActivity with NEW_TASK and CLEAR_TASK, so the old back stack
            // is cleared, and passes showOrders so the orders list is shown. It then finishes this
            // screen.
            if(cancelled) {
                Toasty.success(ViewSingleSofaCleaningOrderActivity.this, "سفارش با موفقیت لغو گردید");
                Intent intent = new Intent(ViewSingleSofaCleaningOrderActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(Helper.showOrders, true);
                ViewSingleSofaCleaningOrderActivity.this.startActivity(intent);
                ViewSingleSofaCleaningOrderActivity.this.finish();
            }
            else if(errorInCancel){
                Toasty.error(ViewSingleSofaCleaningOrderActivity.this, "در حال حاضر امکان لغو سفارش وجود ندارد");
            }
        }
    }

    /**
     * Expects params in this order: URL, order id, star count and comment text.
     */
    class SetRateHandler extends AsyncTask<String, Void, String> {

        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Today's Persian calendar date, formatted Y/m/d, is sent as the shamsi field.
            PersianDate persianDate = new PersianDate();
            PersianDateFormat pdformater1 = new PersianDateFormat();
            String date = pdformater1.format(persianDate, "Y/m/d");

            String customer_name = mainShared.getString(Customer.fullname, "");
            int customer_id = mainShared.getInt(Customer.id, 0);
            // Needs a stored customer id above 0 (missing defaults to 0) and a fetched personnel
            // id above 0. Otherwise it returns "" without sending anything, and onPostExecute
            // shows the failure toast.
            if((customer_id > 0) && (p_id > 0)) {
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("order_id", params[1])
                        .addFormDataPart("stars", params[2])
                        .addFormDataPart("comment", params[3])
                        .addFormDataPart("shamsi", date)
                        .addFormDataPart("personel_name", personel_text)
                        .addFormDataPart("customer_name", customer_name)
                        .addFormDataPart("customer_id", Integer.toString(customer_id))
                        .addFormDataPart("personel_id", Integer.toString(p_id))
                        .build();

                Request.Builder builder = new Request.Builder();
                builder.url(params[0]);
                builder.post(requestBody);
                Request request = builder.build();

                try {
                    Response response = client.newCall(request).execute();
                    String responseBody = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseBody);
                    if(!jsonObject.getString("error").equals("true")) {
                        isRatedDone = true;
                    }
                    else {
                        isRatedDone = false;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                isRatedDone = false;
                return "";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The toast depends only on isRatedDone; the returned string is not read.
            if(isRatedDone) {
                Toasty.success(ViewSingleSofaCleaningOrderActivity.this, "ثبت امتیاز با موفقیت انجام شد");
            }
            else {
                Toasty.error(ViewSingleSofaCleaningOrderActivity.this, "فعلا ثبت امتیاز مقدور نمی باشد");
            }
        }
    }

    public void loadImageInBackground(String size) {
    }
}
