/*
 * Shows one house-cleaning order, fetched from the server by the id in the launching intent, and
 * lets the customer cancel it or rate the assigned staff member. Each of the three inner AsyncTask
 * handlers posts a multipart form to an API endpoint on a background thread and stores what it
 * parses in activity fields. Its onPostExecute then reads those fields on the UI thread to update
 * the views. Rating depends on the order load finishing first, because that load sets p_id and
 * personel_text, which the rating request sends.
 */
package com.eldevia.app.activities.orders;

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
import com.squareup.picasso.Picasso;

import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class ViewHouseCleaningOrderActivity extends AppCompatActivity {
    /**
     * Read by SetRateHandler for the signed-in customer's id and full name.
     */
    SharedPreferences mainShared;
    SharedPreferences orderShared;
    TextView tvSex, tvDate, tvPersonelName, tvAddress, tvDiscount, tvTotalPrice, tvPayType, tvOrderStatus;
    Button btnSetRate, btnCancelOrder;
    RatingBar rateRate;
    TextInputEditText editComment;
    ImageView imgAvatar;
    String profilePicture = "";
    LinearLayout layoutRate;

    /**
     * Set by SetRateHandler on the background thread and read in its onPostExecute to choose
     * between locking the rate box and showing an error.
     */
    Boolean isRatedDone = false;

    /**
     * Rating and comment already stored on the server, as filled in by GetOrderHandler; a value
     * above zero or a non-empty comment makes the rate box read-only.
     */
    float rate_stars = 0;
    String rate_comment = "";
    /**
     * Display strings built off the UI thread by GetOrderHandler and copied into the text views
     * only in onPostExecute, since views may only be touched on the UI thread.
     */
    String sex_text = "", date_text = "", personel_text = "", addr_text = "",
            discount_text = "", total_price_text = "", pay_type_text = "";
    /**
     * Job status from the server: 0 or 1 hides the rate box, 2 means completed and -1 gets the
     * cancelled label.
     */
    int order_status = 0;
    int orderId = 0;
    boolean cancelled = false;
    boolean errorInCancel = false;
    /**
     * Staff id from the loaded order; it stays -1 until the load succeeds, so both rating paths
     * refuse to send anything before then or when no staff member is assigned.
     */
    int p_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_house_cleaning_order);

        // Views must be bound after setContentView and before any handler runs, because every
        // onPostExecute writes into them.
        initControls();

        // A missing extra yields the -1 default, which the check below treats as no order to show.
        orderId = getIntent().getIntExtra(Order.id, -1);
        if (orderId < 0) {
            Toasty.error(this, "اطلاعات در دسترس نیست");
            onBackPressed();
            finish();
            return;
        }

        GetOrderHandler handler = new GetOrderHandler();
        // Arguments are positional: index 0 is the endpoint and index 1 the order id, matching how
        // doInBackground reads them.
        handler.execute("https://app.service.example/v1/Api.php?apicall=getorder", Integer.toString(orderId));

    }

    public void btnCancelOrder_Click(View v) {
        // An id of 0 passes the onCreate check but is rejected here, so no cancel request is sent
        // for it.
        if (orderId > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("لفو سفارش");
            dialog.setMessage("از حذف این سفارش مطمئن هستید؟");
            dialog.setCancelable(true);
            dialog.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("بله، مطمئنم", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request only starts after the positive button is pressed; the negative
                    // button just closes the dialog.
                    CancelOrderHandler handler = new CancelOrderHandler();
                    handler.execute("https://app.service.example/v1/Api.php?apicall=cancelorder", Integer.toString(orderId));
                }
            });
            dialog.show();
        }
    }

    public void btnSetRateOnClick(View view) {
        //check validation of controls
        if (editComment.getVisibility() == View.VISIBLE || rateRate.getVisibility() == View.VISIBLE) {
            float rate_stars = rateRate.getRating();
            // Both a non-blank comment and at least one star are required; the comment is checked
            // trimmed but sent untrimmed.
            if (!TextUtils.isEmpty(editComment.getText().toString().trim()) && rate_stars > 0) {

                if (orderId > 0) {

                    if (p_id > 0) {
                        //send rate and comment to server to save
                        SetRateHandler handler = new SetRateHandler();
                        // Passes order id, stars and comment at indexes 1 to 3, which
                        // SetRateHandler maps to form fields in that order.
                        handler.execute("https://app.service.example/v1/Api.php?apicall=setorderrate", Integer.toString(orderId), Float.toString(rate_stars), editComment.getText().toString());
                    } else {
                        Toasty.error(this, "اطلاعات در دسترس نیست");
                    }
                } else {
                    Toasty.error(this, "اطلاعات در دسترس نیست");
                }
            } else {
                Toasty.error(this, "لطفا تعداد امتیاز و نظر خود را بنویسید");
            }
        }


    }

    protected void initControls() {
        // Private app preferences under Helper.prefName; the customer id and name are read from
        // here when rating.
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
        btnSetRate = findViewById(R.id.btn_set_rate);
        btnCancelOrder = findViewById(R.id.btn_cancel_order);
        layoutRate = findViewById(R.id.layout_rate);


    }

    /**
     * Picasso loads the image asynchronously, and fit plus centerCrop scale it to the avatar
     * view's bounds; any exception is swallowed so the screen still renders without a picture.
     */
    public void loadImageInBackground(String image_name) {
        try {
            //load profile pic in background
            Picasso.with(this)
                    .load("https://app.service.example/profiles/" + image_name).fit().centerCrop().into(imgAvatar);

        } catch (Exception ex) {
        }
    }

    class GetOrderHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", urls[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(urls[0]);
            builder.post(formBody);
            Request request = builder.build();
            try {
                Response response = client.newCall(request).execute();
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                // Only the exact string "true" counts as a server error; any other value is
                // treated as success.
                if (!json.getString("error").equals("true")) {
                    JSONObject orderInfo = json.getJSONObject("order_info");
                    JSONObject orderObj = orderInfo.getJSONObject("order");
                    String pic = orderInfo.getString("profile_pic");
                    rate_comment = orderInfo.getString("rate_comment");
                    // Numeric values arrive as strings and are parsed here; a non-numeric value
                    // throws into the catch below, leaving this and every later field at its
                    // earlier value.
                    rate_stars = Float.valueOf(orderInfo.getString("rate_stars"));
                    profilePicture = pic.trim();

                    order_status = Integer.valueOf(orderObj.getString(Order.job_status));
                    // A value of "1" selects the first label and anything else the second.
                    sex_text = orderObj.getString(Order.personel_sex).equals("1") ? "آقا" : "خانم";

                    String doDate = orderObj.getString(Order.do_shamsi);
                    String doTime = orderObj.getString(Order.do_hour);

                    // Date and hour are joined with a US locale so the format itself adds no
                    // locale digits, then the whole string is converted to Persian digits.
                    date_text = PersianHelper.toPersianNumber(String.format(Locale.US, "%s ساعت %s", doDate, doTime));

                    // A value above zero names the assigned staff member; zero or less switches to
                    // the company-assigned label and, later, hides the rate box.
                    p_id = Integer.valueOf(orderObj.getString(Order.personel_id));
                    if (p_id > 0) {
                        personel_text = orderObj.getString(Order.personel_name);
                    } else {
                        // the rate box is hidden on the UI thread in onPostExecute
                        personel_text = "انتخاب توسط شرکت";
                    }
                    addr_text = orderObj.getString(Order.customer_address);
                    discount_text = orderObj.getString(Order.discount_price);
                    total_price_text = orderObj.getString(Order.price_to_pay);
                    int pay_type = Integer.valueOf(orderObj.getString(Order.pay_type));
                    int pay_status = Integer.valueOf(orderObj.getString(Order.pay_status));
                    // Example: pay_type 1 with pay_status 0 gets the online label plus the unpaid
                    // suffix, while pay_type 2 gets the on-site label with no suffix whatever the
                    // status.
                    pay_type_text = pay_type == 1 ? "پرداخت آنلاین" : "پرداخت در محل";
                    if (pay_type == 1 && pay_status != 1) {
                        pay_type_text = pay_type_text + "-پرداخت انجام نشده";
                    }


                } else {
                    Toasty.error(ViewHouseCleaningOrderActivity.this, "مجددا تلاش کنید");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toasty.show(ViewHouseCleaningOrderActivity.this, e.getMessage());
            }

            // The return value is unused; results travel through the activity fields.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //set texts and datas
            rateRate.setRating(rate_stars);
            editComment.setText(rate_comment);
            String job_status_text = "در حال انجام";
            // Any status other than 2 or -1, such as 0 or 1, keeps the in-progress label.
            if (order_status == 2) {
                job_status_text = "تکمیل شده";
            } else if (order_status == -1) {
                job_status_text = "لفو شده";
            }
            tvOrderStatus.setText(job_status_text);
            if (rate_stars > 0) {
                rateRate.setIsIndicator(true);
            }
            if (rate_comment.length() > 0) {
                editComment.setEnabled(false);
            }

            //set visibility of rate  box
            if (order_status == 0 || order_status == 1) {
                layoutRate.setVisibility(View.GONE);
            }
            //check stars rate
            if (order_status == 2 && rate_stars <= 0 && TextUtils.isEmpty(rate_comment.trim())) {
                layoutRate.setVisibility(View.VISIBLE);
            } else if (order_status == 2) {
                layoutRate.setVisibility(View.VISIBLE);
                btnSetRate.setVisibility(View.GONE);
                rateRate.setIsIndicator(true);
                editComment.setEnabled(false);
                editComment.setHint("نظر ثبت شده");
            }
            // Runs last so it overrides the completed-job branches: with no assigned staff member,
            // there is nobody to rate.
            if (p_id <= 0) {
                layoutRate.setVisibility(View.GONE);
            }
            tvSex.setText(sex_text);
            tvDate.setText(date_text);
            tvPersonelName.setText(personel_text);
            tvAddress.setText(addr_text);
            tvDiscount.setText(discount_text);
            tvTotalPrice.setText(total_price_text);
            tvPayType.setText(pay_type_text);

            // An empty name means the server gave no picture, so the default avatar stays.
            if (!profilePicture.equals(""))
                loadImageInBackground(profilePicture);
        }
    }

    class CancelOrderHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("order_id", urls[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(urls[0]);
            builder.post(formBody);
            Request request = builder.build();
            try {
                Response response = client.newCall(request).execute();
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                // Sets both flags on either reply, so onPostExecute sees exactly one of success or
                // a server-side refusal.
                if (!json.getString("error").equals("true")) {
                    cancelled = true;
                    errorInCancel = false;
                } else {
                    cancelled = false;
                    errorInCancel = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A network or parse failure counts as an error; cancelled keeps its earlier
                // value.
                errorInCancel = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (cancelled) {
                Toasty.success(ViewHouseCleaningOrderActivity.this, "سفارش با موفقیت لغو گردید");
                Intent intent = new Intent(ViewHouseCleaningOrderActivity.this, MainActivity.class);
                // Clearing the task removes this screen from the back stack, and the extra asks
                // MainActivity to open on the orders list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(Helper.showOrders, true);
                startActivity(intent);
                finish();
            } else if (errorInCancel) {
                Toasty.error(ViewHouseCleaningOrderActivity.this, "در حال حاضر امکان لغو سفارش وجود ندارد");
            }
        }
    }

    class SetRateHandler extends AsyncTask<String, Void, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Today's date in the Persian calendar in year/month/day form, sent along with the
            // rating.
            String shamsi = new PersianDateFormat().format(new PersianDate(), "Y/m/d");
            String customer_name = mainShared.getString(Customer.fullname, "");
            int customer_id = mainShared.getInt(Customer.id, 0);

            // Both ids must be positive; otherwise no request is made and onPostExecute shows the
            // error toast.
            if (customer_id > 0 && p_id > 0) {
                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("order_id", urls[1])
                        .addFormDataPart("stars", urls[2])
                        .addFormDataPart("comment", urls[3])
                        .addFormDataPart("shamsi", shamsi)
                        .addFormDataPart("personel_name", personel_text)
                        .addFormDataPart("customer_name", customer_name)
                        .addFormDataPart("customer_id", Integer.toString(customer_id))
                        .addFormDataPart("personel_id", Integer.toString(p_id))
                        .build();

                Request.Builder builder = new Request.Builder();
                builder.url(urls[0]);
                builder.post(formBody);
                Request request = builder.build();
                try {
                    Response response = client.newCall(request).execute();
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    if (!json.getString("error").equals("true")) {
                        // Only the exact string "true" in the error field marks failure, as in the
                        // other handlers.
                        isRatedDone = true;
                    } else {
                        isRatedDone = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                isRatedDone = false;
                return "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success the rate box is locked the same way onPostExecute of GetOrderHandler
            // locks an already-rated order.
            if (isRatedDone) {
                rateRate.setIsIndicator(true);
                editComment.setEnabled(false);
                btnSetRate.setVisibility(View.GONE);
                editComment.setHint("نظر ثبت شده");
                Toasty.success(ViewHouseCleaningOrderActivity.this, "ثبت امتیاز با موفقیت انجام شد");
            } else {
                Toasty.error(ViewHouseCleaningOrderActivity.this, "فعلا ثبت امتیاز مقدور نمی باشد");
            }

        }
    }

}
