/*
 * Loads the signed-in customer's orders from the server and lists them as tappable rows; a tap
 * opens the detail screen for that order's type. onCreateView starts GetOrdersHandler with the
 * endpoint and the stored customer id. doInBackground posts the id, parses the JSON reply and
 * inflates one row per usable order into arrayListViews. onPostExecute then adds those rows to
 * linearLayout or shows the no-order panel. The flag dontExecutePost, shared by both task phases,
 * tells onPostExecute whether the load threw, so a failed load leaves the screen untouched.
 */
package com.eldevia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eldevia.app.R;
import com.eldevia.app.activities.orders.ViewHouseCleaningOrderActivity;
import com.eldevia.app.activities.orders.ViewStairCleaningOrderActivity;
import com.eldevia.app.activities.orders.sampashi.ViewSingleSampashiActivity;
import com.eldevia.app.activities.orders.sofa.ViewSingleSofaCleaningOrderActivity;
import com.eldevia.app.activities.orders.vaccum.ViewSingleVaccumActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.PersianHelper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.classes.db.Order;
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

public class OrdersFragment extends Fragment {


    SharedPreferences mainShared;
    SharedPreferences orderShared;

    LinearLayout linearLayout;
    ScrollView layoutScroll;
    RelativeLayout rlNoOrder;

    /**
     * Rows are built on the background thread and attached to linearLayout only in onPostExecute,
     * on the main thread.
     */
    ArrayList<View> arrayListViews;

    ImageView[] profileImageViews;

    String[] profilePath;
    Map<Integer, String> mapPersonel_names;

    /**
     * True until doInBackground starts, and set true again if the request or parsing throws; while
     * it is true, onPostExecute returns at once.
     */
    Boolean dontExecutePost = true;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View inflatedView = layoutInflater.inflate(R.layout.fragment_orders, viewGroup, false);
        linearLayout = inflatedView.findViewById(R.id.linear_orders);
        rlNoOrder = inflatedView.findViewById(R.id.rl_no_order);
        layoutScroll = inflatedView.findViewById(R.id.layout_scroll);

        mainShared = getActivity().getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);

        // Falls back to customer id 0 when none is stored; in doInBackground, param[0] is this URL
        // and param[1] the id string.
        new GetOrdersHandler().execute("https://app.service.example/v1/Api.php?apicall=getcustomerorders",
                Integer.toString(mainShared.getInt(Customer.id, 0)));

        return inflatedView;
    }


    class GetOrdersHandler extends AsyncTask<String, Void, String> {

        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {

            // Cleared first, so any run that ends without an exception reaches onPostExecute,
            // including one where the server reports an error.
            dontExecutePost = false;

            // The id is sent as a multipart form field named customer_id in a POST body.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("customer_id", param[1])
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(param[0]);
            builder.post(requestBody);

            Request request = builder.build();
            try {
                Response response = client.newCall(request).execute();
                String responseText = response.body().string();
                JSONObject jsonObject = new JSONObject(responseText);
                // Both collections are recreated on every run, so a reply whose error is the
                // string true leaves arrayListViews empty, and onPostExecute then shows the
                // no-order panel.
                mapPersonel_names = new HashMap<>();
                arrayListViews = new ArrayList<>();

                // error is compared as text, so any value but true counts as success; the reply
                // must then hold an orders array, or getJSONArray throws and the whole load fails.
                if (!jsonObject.getString("error").equals("true")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("orders");

                    profilePath = new String[jsonArray.length()];
                    profileImageViews = new ImageView[jsonArray.length()];
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject obj = jsonArray.getJSONObject(index);
                        // Inflated with no parent, so the row gets its layout params only when
                        // onPostExecute adds it to linearLayout.
                        View inflatedView = getLayoutInflater().inflate(R.layout.partial_order_layout,
                                null, false);
                        TextView tvOrderId = inflatedView.findViewById(R.id.tv_order_id);
                        TextView tvOrderType = inflatedView.findViewById(R.id.tv_order_type);
                        TextView tvOrderCode = inflatedView.findViewById(R.id.tv_order_code);
                        TextView tvOrderTime = inflatedView.findViewById(R.id.tv_order_time);
                        TextView tvOrderAddress = inflatedView.findViewById(R.id.tv_order_address);
                        TextView tvOrderStatus = inflatedView.findViewById(R.id.tv_order_status);
                        LinearLayout layout = inflatedView.findViewById(R.id.layout_order);

                        // parsed only to reject entries with a non-numeric customer id
                        try {
                            // A missing customer_id key throws JSONException, not
                            // NumberFormatException, so it is not skipped here and aborts the
                            // whole load through the outer catch.
                            Integer.valueOf(obj.getString(Order.customer_id));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // The id is kept in tv_order_id so the click handler can read it back from
                        // the tapped row.
                        tvOrderId.setText(obj.getString(Order.id));
                        // optString gives an empty string when order_type is absent; such a row
                        // shows no type and matches no branch on click.
                        tvOrderType.setText(obj.optString(Order.order_type));
                        tvOrderCode.setText(PersianHelper.toPersianNumber("کد سفارش : " + obj.getString(Order.id)));
                        tvOrderTime.setText(PersianHelper.toPersianNumber(obj.getString(Order.do_shamsi) + " " + "ساعت" + " " + obj.getString(Order.do_hour)));
                        tvOrderAddress.setText(PersianHelper.toPersianNumber(obj.getString(Order.customer_address)));
                        // A non-numeric job_status throws here and the outer catch discards every
                        // row. Values 2 and -1 get their own labels; any other value, e.g. 0 or 1,
                        // keeps the default in-progress label.
                        int jobStatus = Integer.valueOf(obj.getString(Order.job_status));
                        String status = "در حال انجام";
                        if(jobStatus==2)status="تکمیل شده";
                        else if(jobStatus==-1)status="لفو شده";
                        tvOrderStatus.setText(status);


                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // v is the tapped layout_order view; id and type are looked up
                                // inside it, and the id text is parsed back to an int for the
                                // Order.id extra.
                                int order_id = Integer.valueOf(((TextView)v.findViewById(R.id.tv_order_id)).getText().toString());
                                String order_type = ((TextView)v.findViewById(R.id.tv_order_type)).getText().toString();

                                // A type that equals none of the five Helper constants falls
                                // through every branch, and the tap does nothing.
                                if (order_type.equals(Helper.orderTypeHouseCleaning)) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ViewHouseCleaningOrderActivity.class);
                                    intent.putExtra(Order.id, order_id);
                                    startActivity(intent);
                                }
                                else if (order_type.equals(Helper.orderTypeStairCleaning)) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ViewStairCleaningOrderActivity.class);
                                    intent.putExtra(Order.id, order_id);
                                    startActivity(intent);
                                }
                                else if (order_type.equals(Helper.orderTypeSofaCleaning)) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ViewSingleSofaCleaningOrderActivity.class);
                                    intent.putExtra(Order.id, order_id);
                                    startActivity(intent);
                                }
                                else if (order_type.equals(Helper.orderTypeSampashi)) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ViewSingleSampashiActivity.class);
                                    intent.putExtra(Order.id, order_id);
                                    startActivity(intent);
                                }
                                else if (order_type.equals(Helper.orderTypeVaccum)) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ViewSingleVaccumActivity.class);
                                    intent.putExtra(Order.id, order_id);
                                    startActivity(intent);
                                }
                            }
                        });

                        arrayListViews .add(inflatedView);
                    }

                }

            } catch (Exception e) {
                // Network, non-JSON, missing-key and bad-number failures all land here; setting
                // the flag makes onPostExecute skip the rows built so far.
                e.printStackTrace();
                dontExecutePost = true;
                Toasty.error(linearLayout.getContext(), "دریافت سفارش ها انجام نشد. لطفا مجددا تلاش کنید");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String strings) {
            super.onPostExecute(strings);
            if (dontExecutePost) {
                return;
            }

            // Null only if doInBackground never assigned it; empty after an error reply or when
            // every entry was skipped.
            if (arrayListViews == null || arrayListViews.size() == 0) {
                rlNoOrder.setVisibility(View.VISIBLE);
                layoutScroll.setVisibility(View.GONE);
            }
            else {
                rlNoOrder.setVisibility(View.GONE);
                layoutScroll.setVisibility(View.VISIBLE);
                for (int i=0;i<arrayListViews.size();i++) {

                    // Each row is inserted at index 0, which reverses the reply order: orders A,
                    // B, C in the reply are shown as C, B, A.
                    linearLayout.addView(arrayListViews.get(i), 0);
                }
            }
        }
    }
}
