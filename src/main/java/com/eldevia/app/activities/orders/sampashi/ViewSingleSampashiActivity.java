/*
 * Shows one order fetched from a server, and lets the customer cancel it or submit a star rating
 * with a comment. onCreate reads the order id from the launching intent and starts
 * GetOrderHandler. That handler posts the id, parses the JSON reply into activity fields on a
 * background thread, then copies those fields into views and decides whether the rating panel
 * shows, in onPostExecute. CancelOrderHandler and SetRateHandler follow the same pattern: a
 * multipart form POST in doInBackground sets flag fields that onPostExecute reads to pick a toast
 * and a UI change. Every handler shares state only through the activity's fields.
 */
package com.eldevia.app.activities.orders.sampashi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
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

import org.json.JSONObject;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

/**
 * The plain text fields are filled by GetOrderHandler.doInBackground and only pushed to views in
 * its onPostExecute, so they keep their empty or zero defaults until a load succeeds.
 */
public class ViewSingleSampashiActivity extends AppCompatActivity {

    TextView tvDate, tvPersonelName, tvAddress, tvDiscount, tvTotalPrice, tvPayType, tvOrderStatus,
            tvSampashiType, tvSampashiMeter;
    TextView tvSex;
    ImageView imgAvatar;
    RatingBar rateRate;
    TextInputEditText editComment;
    Button btnSetRate, btnCancelOrder;
    String sSampashiType, sSampashiMeter;
    String sOrderDesc = "";
    String profilePicture = "";
    /**
     * Written by SetRateHandler.doInBackground and read by its onPostExecute to choose between the
     * success and error paths.
     */
    Boolean isRatedDone = false;
    /**
     * mainShared is opened in initControls; SetRateHandler reads the customer's name and id from
     * it.
     */
    SharedPreferences mainShared, orderShared;
    /**
     * Zero means no rating is stored; GetOrderHandler parses it from a string in the server reply.
     */
    float rate_stars = 0;
    String rate_comment = "";
    String sex_text = "";
    String date_text = "";
    String personel_text = "";
    String addr_text = "";
    String discount_text = "";
    String total_price_text = "";
    String pay_type_text = "";
    /**
     * onPostExecute treats 0 and 1 as in progress, 2 as completed and -1 as cancelled.
     */
    int order_status = 0;
    /**
     * Holds -1 when the intent carries no id extra, which makes onCreate close the screen.
     */
    int orderId = 0;
    LinearLayout layoutRate;

    /**
     * Set by CancelOrderHandler's background work; onPostExecute checks cancelled first, so
     * errorInCancel only matters when cancelled is false.
     */
    boolean cancelled = false;
    boolean errorInCancel = false;

    /**
     * Stays -1 until the order loads; any value of zero or less hides the rating panel and blocks
     * sending a rating.
     */
    int p_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_single_sampashi);
        initControls();

        orderId = getIntent().getIntExtra(Order.id, -1);
        // The early return keeps the fetch from starting for a missing or negative id after the
        // screen is closed.
        if (orderId < 0) {
            Toasty.error(ViewSingleSampashiActivity.this, "اطلاعات در دسترس نیست");
            onBackPressed();
            finish();
            return;
        }

        (new GetOrderHandler()).execute("https://app.example/v1/Api.php?apicall=getorder", Integer.toString(orderId));
    }

    /**
     * Returns at once for an id of zero or less; otherwise only the dialog's positive button
     * starts CancelOrderHandler.
     */
    public void btnCancelOrder_Click(View v) {
        if (orderId <= 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("لفو سفارش");
        builder.setMessage("از حذف این سفارش مطمئن هستید؟");
        // A cancelable dialog can be dismissed by the back key without sending any request.
        builder.setCancelable(true);

        builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("بله، مطمئنم",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        (new CancelOrderHandler()).execute("https://app.example/v1/Api.php?apicall=cancelorder",
                                Integer.toString(orderId));
                    }
                });

        builder.show();
    }

    class CancelOrderHandler extends AsyncTask<String, Void, String> {
        /**
         * Each handler instance builds its own OkHttpClient for its single request.
         */
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", params[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            builder.post(body);

            Request request = builder.build();
            try {
                // execute() blocks, which is allowed here because doInBackground runs off the UI
                // thread; any failure, including a missing "error" key or a malformed body, lands
                // in the catch.
                String result = client.newCall(request).execute().body().string();
                JSONObject json = new JSONObject(result);
                // The "error" value is compared as a string, so any value other than "true" counts
                // as success.
                if (!json.getString("error").equals("true")) {
                    cancelled = true;
                    errorInCancel = false;
                } else {
                    cancelled = false;
                    errorInCancel = true;
                }
            } catch (Exception err) {
                err.printStackTrace();
                // cancelled is not touched here, so it keeps its earlier value, false on a first
                // attempt.
                errorInCancel = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (cancelled) {
                Toasty.success(ViewSingleSampashiActivity.this,
                        "سفارش با موفقیت لغو گردید");

                Intent intent = new Intent(ViewSingleSampashiActivity.this,
                        MainActivity.class);
                // Clearing the task makes MainActivity the only screen left, so back navigation
                // cannot return to the cancelled order.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(Helper.showOrders, true);
                startActivity(intent);
                finish();
            } else if (errorInCancel) {
                Toasty.error(ViewSingleSampashiActivity.this,
                        "در حال حاضر امکان لغو سفارش وجود ندارد");
            }
        }
    }

    class GetOrderHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", params[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            builder.post(body);

            Request request = builder.build();
            try {
                String result = client.newCall(request).execute().body().string();

                JSONObject json = new JSONObject(result);
                if (!json.getString("error").equals("true")) {
                    JSONObject order_info = json.getJSONObject("order_info");
                    JSONObject order = order_info.getJSONObject("order");

                    // The order description is a JSON document stored as a string inside the order
                    // object, so it is parsed a second time to get the type and meter values.
                    JSONObject jsonOrderDesc = new JSONObject(order.getString(Order.order_desc));
                    sSampashiType = jsonOrderDesc.getString(Helper.sampashiType);
                    sSampashiMeter = jsonOrderDesc.getString(Helper.sampashiMeter);
                    rate_comment = order_info.getString("rate_comment");
                    // Every value below arrives as a string; a non-numeric one throws
                    // NumberFormatException, and the catch leaves the remaining fields at their
                    // defaults.
                    rate_stars = Float.valueOf(order_info.getString("rate_stars"));

                    order_status = Integer.valueOf(order.getString(Order.job_status));

                    // Joins the date and hour into one label, then PersianHelper.toPersianNumber
                    // converts its digits.
                    date_text = String.format(Locale.US, "%s ساعت %s",
                            order.getString(Order.do_shamsi),
                            order.getString(Order.do_hour));
                    date_text = PersianHelper.toPersianNumber(date_text);

                    // A positive id means a specific staff member was assigned, so their name is
                    // shown and rating is possible.
                    p_id = Integer.valueOf(order.getString(Order.personel_id));
                    if (p_id > 0)
                        personel_text = order.getString(Order.personel_name);
                    else {
                        // the rate layout is hidden on the UI thread in onPostExecute
                        personel_text = "انتخاب توسط شرکت";
                    }

                    addr_text = order.getString(Order.customer_address);

                    int payType = Integer.valueOf(order.getString(Order.pay_type));
                    int payStatus = Integer.valueOf(order.getString(Order.pay_status));

                    // Only pay type 1 counts as online payment; for example type 1 with pay status
                    // 0 gets the unpaid suffix, while type 2 shows pay-on-site whatever its
                    // status.
                    pay_type_text = (payType == 1) ? "پرداخت آنلاین" : "پرداخت در محل";

                    if (payType == 1 && payStatus != 1) {
                        pay_type_text += "-پرداخت انجام نشده";
                    }
                } else {
                    Toasty.error(ViewSingleSampashiActivity.this, "مجددا تلاش کنید");
                }
            } catch (Exception err) {
                err.printStackTrace();
                Toasty.show(ViewSingleSampashiActivity.this, err.getMessage());
            }

            return null;
        }

        /**
         * Runs even when the fetch or parse failed, in which case the views receive the default
         * field values, such as a zero rating and the in-progress status.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            rateRate.setRating(rate_stars);
            editComment.setText(rate_comment);

            String orderStatusTxt = "در حال انجام";

            if (order_status == 2)
                orderStatusTxt = "تکمیل شده";
            else if (order_status == -1)
                orderStatusTxt = "لفو شده";

            tvOrderStatus.setText(orderStatusTxt);

            // Any stored star value makes the bar read-only, so an earlier rating cannot be
            // changed.
            if (rate_stars > 0) {
                rateRate.setIsIndicator(true);
            }

            if (rate_comment.length() > 0) {
                editComment.setEnabled(false);
            }

            // The panel's visibility is decided in order: in-progress orders hide it, completed
            // ones show it, and the final staff id check can hide it again. A status of -1 leaves
            // the layout's own visibility in place.
            if (order_status == 0 || order_status == 1) {
                layoutRate.setVisibility(View.GONE);
            }

            // Completed with no stars and a blank comment leaves the panel editable. Completed
            // with, say, 4 stars and an empty comment takes the else branch, which shows the panel
            // read-only without the submit button.
            if (order_status == 2
                    && (rate_stars <= 0 && TextUtils.isEmpty(rate_comment.trim()))) {
                layoutRate.setVisibility(View.VISIBLE);
            } else if (order_status == 2) {
                layoutRate.setVisibility(View.VISIBLE);
                btnSetRate.setVisibility(View.GONE);
                rateRate.setIsIndicator(true);
                editComment.setEnabled(false);
                editComment.setHint("نظر ثبت شده");
            }

            // Orders with no assigned staff member can never be rated, whatever their status.
            if (p_id <= 0) {
                layoutRate.setVisibility(View.GONE);
            }

            tvDate.setText(date_text);
            tvPersonelName.setText(personel_text);
            tvAddress.setText(addr_text);
            tvPayType.setText(pay_type_text);
            tvSampashiType.setText(sSampashiType);
            tvSampashiMeter.setText(PersianHelper.toPersianNumber(sSampashiMeter));
        }
    }

    /**
     * Sends the order id, star value and untrimmed comment as the handler's second to fourth
     * parameters. It needs at least one of the two inputs visible, a non-blank comment and a
     * rating above zero, plus loaded order and staff ids.
     */
    public void btnSetRateOnClick(View view) {
        if (!(editComment.getVisibility() == View.VISIBLE ||
                rateRate.getVisibility() == View.VISIBLE))
            return;

        float rate = rateRate.getRating();

        if (TextUtils.isEmpty(editComment.getText().toString().trim()) ||
                rate <= 0) {
            Toasty.error(ViewSingleSampashiActivity.this, "لطفا تعداد امتیاز و نظر خود را بنویسید");
            return;
        }

        if (orderId <= 0) {
            Toasty.error(ViewSingleSampashiActivity.this, "اطلاعات در دسترس نیست");
            return;
        }

        if (p_id <= 0) {
            Toasty.error(ViewSingleSampashiActivity.this, "اطلاعات در دسترس نیست");
            return;
        }

        (new SetRateHandler()).execute("https://app.example/v1/Api.php?apicall=setorderrate",
                Integer.toString(orderId), Float.toString(rate),
                editComment.getText().toString());
    }

    class SetRateHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The rating date is taken from the device clock in the Persian calendar as
            // year/month/day.
            PersianDateFormat persianDateFormat = new PersianDateFormat();
            String date = persianDateFormat.format(new PersianDate(), "Y/m/d");
            String customerName = mainShared.getString(Customer.fullname, "");

            // A stored customer id of zero means no customer is saved; the handler then sends
            // nothing, and onPostExecute shows the error toast.
            int customerId = mainShared.getInt(Customer.id, 0);
            if (customerId <= 0 || p_id <= 0) {
                isRatedDone = false;
                return "";
            }

            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", params[1])
                    .addFormDataPart("stars", params[2])
                    .addFormDataPart("comment", params[3])
                    .addFormDataPart("shamsi", date)
                    .addFormDataPart("personel_name", personel_text)
                    .addFormDataPart("customer_name", customerName)
                    .addFormDataPart("customer_id", Integer.toString(customerId))
                    .addFormDataPart("personel_id", Integer.toString(p_id))
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            builder.post(body);

            Request request = builder.build();
            try {
                String result = client.newCall(request).execute().body().string();
                JSONObject json = new JSONObject(result);
                if (!json.getString("error").equals("true")) {
                    isRatedDone = true;
                } else {
                    isRatedDone = false;
                }
            } catch (Exception err) {
                // On an exception isRatedDone keeps its earlier value, false unless an earlier
                // submission succeeded.
                err.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Success locks the controls into the same read-only state GetOrderHandler applies to
            // an already rated order.
            if (isRatedDone) {
                rateRate.setIsIndicator(true);
                editComment.setEnabled(false);
                btnSetRate.setVisibility(View.GONE);
                editComment.setHint("نظر ثبت شده");

                Toasty.success(ViewSingleSampashiActivity.this, "ثبت امتیاز با موفقیت انجام شد");
            } else {
                Toasty.error(ViewSingleSampashiActivity.this, "فعلا ثبت امتیاز مقدور نمی باشد");
            }
        }
    }

    /**
     * Must run after setContentView, because findViewById needs the inflated layout, and before
     * any handler starts, since they use these views and mainShared.
     */
    protected void initControls() {
        mainShared = getSharedPreferences(Helper.prefName, MODE_PRIVATE);

        imgAvatar = findViewById(R.id.img_avatar);

        tvSex = findViewById(R.id.tv_sex);
        tvDate = findViewById(R.id.tv_date);
        tvPersonelName = findViewById(R.id.tv_personel_name);
        tvAddress = findViewById(R.id.tv_address);
        tvDiscount = findViewById(R.id.tv_discount);
        tvTotalPrice = findViewById(R.id.tv_final_price);
        tvPayType = findViewById(R.id.tv_pay_type);
        tvOrderStatus = findViewById(R.id.tv_order_status);
        rateRate = findViewById(R.id.rate_rate);
        editComment = findViewById(R.id.edt_comment);
        tvSampashiType = findViewById(R.id.tv_sampashi_typ);
        tvSampashiMeter = findViewById(R.id.tv_sampashi_meter);
        btnSetRate = findViewById(R.id.btn_set_rate);
        btnCancelOrder = findViewById(R.id.btn_cancel_order);
        layoutRate = findViewById(R.id.layout_rate);
    }
}
