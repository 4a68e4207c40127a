/*
 * Checks the customer's orders end to end under Robolectric. Each test starts a Backend, signs in
 * a new customer, then places orders through PayActivity exactly as the order screens leave their
 * preferences. The backend row returned for an order is edited directly, for example job_status or
 * personel_id, to change what later requests report. The tests then read the orders list, open
 * each type's view screen by order id, cancel with confirmation, and rate a finished order's
 * worker once, checking both the screen and the backend's rows.
 */
package com.eldevia.app;

import static com.eldevia.app.AccountJobsTest.toastIs;
import static com.eldevia.app.Screen.click;
import static com.eldevia.app.Screen.main;
import static com.eldevia.app.Screen.next;
import static com.eldevia.app.Screen.prefs;
import static com.eldevia.app.Screen.text;
import static com.eldevia.app.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eldevia.app.activities.MainActivity;
import com.eldevia.app.activities.orders.PayActivity;
import com.eldevia.app.activities.orders.ViewHouseCleaningOrderActivity;
import com.eldevia.app.activities.orders.ViewStairCleaningOrderActivity;
import com.eldevia.app.activities.orders.sampashi.ViewSingleSampashiActivity;
import com.eldevia.app.activities.orders.sofa.ViewSingleSofaCleaningOrderActivity;
import com.eldevia.app.activities.orders.vaccum.ViewSingleVaccumActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.PersianHelper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.classes.db.Order;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
    /**
     * Static, so it keeps counting across tests and each test signs in with its own mobile; %04d
     * pads it, so 1 gives 09123330001.
     */
    static int nextMobile = 1;
    Backend backend;

    @Before
    public void signedIn() throws Exception {
        // The customer id and full name are stored because PayActivity reads them from the main
        // preferences when it sends an order.
        backend = Backend.start();
        String mobile = String.format("0912333%04d", nextMobile++);
        String id = (String) backend.answer("createcustomer", Map.of("mobile", mobile, "name", "سارا",
                "family", "محمدی", "city_id", "101", "city_name", "تهران", "sex", "0")).get("customer_id");
        main().edit().putInt(Customer.id, Integer.parseInt(id)).putString(Customer.fullname, "سارا محمدی").commit();
    }

    /** Places an order as the order screens leave it for PayActivity; returns the stand-in's row. */
    Map<String, String> place(String type, int personelId, String personelName, int total, Map<String, Object> desc) {
        // The order preferences are cleared first because PayActivity copies every key into
        // order_desc, so keys from an earlier order would be sent again.
        SharedPreferences.Editor order = prefs(Helper.prefHouseCleaning).edit().clear()
                .putString(Helper.orderType, type).putInt(Helper.totalPrice, total)
                .putString(Helper.orderShamsiDate, "1405/09/27").putInt(Helper.orderHour, 9)
                .putLong(Helper.orderDateInMili, 1L).putString(Helper.orderAddressValue, "تهران، خیابان آزادی " + type)
                .putInt(Helper.selectedPersonelId, personelId).putString(Helper.selectedPersonelName, personelName);
        // Values that are not Boolean or Integer are stored as strings.
        desc.forEach((key, value) -> {
            if (value instanceof Boolean) order.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) order.putInt(key, (Integer) value);
            else order.putString(key, (String) value);
        });
        order.commit();
        // PayActivity refuses to send while a positive createdOrderId is stored, and each
        // successful place stores one, so the id is reset before every order.
        main().edit().putInt(Helper.createdOrderId, -1).commit();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        click(pay, R.id.btn_pay);
        next(pay, MainActivity.class);
        // The newest row is the one just created, and edits to it change what the backend reports
        // for that order.
        return backend.orders.get(backend.orders.size() - 1);
    }

    Map<String, String> house() {
        // A house cleaning order for worker 1 at 480000, with orderSex true and 4 hours.
        return place(Helper.orderTypeHouseCleaning, 1, "علی رضایی", 480000, Map.of(Helper.orderSex, true, Helper.orderHouseCleaningHours, 4));
    }

    static <T extends Activity> T view(Class<T> screen, Map<String, String> order) {
        T view = Robolectric.buildActivity(screen, new Intent().putExtra(Order.id, Integer.parseInt(order.get("id")))).setup().get();
        // Non-empty status text shows that the order details have arrived from the backend.
        waitFor(() -> text(view, R.id.tv_order_status).length() > 0);
        return view;
    }

    static LinearLayout myOrders() {
        // Opens main straight on the orders tab and idles so the fragment is in place before the
        // list is read.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(Helper.showOrders, true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return mainActivity.findViewById(R.id.linear_orders);
    }

    @Test
    public void noOrderShowsTheEmptyBox() {
        // With no orders the empty box shows and the scrolling list stays hidden.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(Helper.showOrders, true)).setup().get();
        View box = mainActivity.findViewById(R.id.rl_no_order);
        waitFor(() -> box.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mainActivity.findViewById(R.id.layout_scroll).getVisibility());
    }

    @Test
    public void ordersAreListedNewestFirstAndEachOpensTheViewOfItsType() {
        Map<String, String> first = house();
        place(Helper.orderTypeStairCleaning, 2, "حسن کریمی", 250000, Map.of());
        place(Helper.orderTypeSofaCleaning, -1, "انتخاب توسط شرکت", 500000, Map.of());
        place(Helper.orderTypeVaccum, -1, "انتخاب توسط شرکت", 120000, Map.of());
        Map<String, String> last = place(Helper.orderTypeSampashi, -1, "انتخاب توسط شرکت", 0, Map.of());
        // Marked finished after placing, so only the oldest row should read as completed.
        first.put("job_status", "2");

        LinearLayout list = myOrders();
        waitFor(() -> list.getChildCount() == 5);
        // Rows are newest first, so row 0 is the spraying order and row 4 the house order.
        View newest = list.getChildAt(0);
        assertEquals(PersianHelper.toPersianNumber("کد سفارش : " + last.get("id")), ((TextView) newest.findViewById(R.id.tv_order_code)).getText().toString());
        // The list shows the date and hour in Persian digits without the :00 used on the pay
        // screen.
        assertEquals("۱۴۰۵/۰۹/۲۷ ساعت ۹", ((TextView) newest.findViewById(R.id.tv_order_time)).getText().toString());
        assertEquals("در حال انجام", ((TextView) newest.findViewById(R.id.tv_order_status)).getText().toString());
        assertEquals("تکمیل شده", ((TextView) list.getChildAt(4).findViewById(R.id.tv_order_status)).getText().toString());

        Class<?>[] views = {ViewSingleSampashiActivity.class, ViewSingleVaccumActivity.class,
                ViewSingleSofaCleaningOrderActivity.class, ViewStairCleaningOrderActivity.class, ViewHouseCleaningOrderActivity.class};
        // Each row opens its type's screen with its id; ids are expected to fall by one per row,
        // so if the last id is 105, row 2 carries 103.
        for (int i = 0; i < 5; i++) {
            list.getChildAt(i).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(views[i].getName(), opened.getComponent().getClassName());
            assertEquals(Integer.parseInt(last.get("id")) - i, opened.getIntExtra(Order.id, 0));
        }
    }

    @Test
    public void eachViewShowsWhatTheBackendHoldsForItsOrder() {
        ViewHouseCleaningOrderActivity house = view(ViewHouseCleaningOrderActivity.class, house());
        assertEquals("آقا", text(house, R.id.tv_sex));
        assertEquals("علی رضایی", text(house, R.id.tv_personel_name));
        assertEquals("۱۴۰۵/۰۹/۲۷ ساعت ۹", text(house, R.id.tv_date));
        // The view screen shows the price as plain ASCII digits.
        assertEquals("480000", text(house, R.id.tv_final_price));
        assertEquals("پرداخت در محل", text(house, R.id.tv_pay_type));
        assertEquals(View.GONE, house.findViewById(R.id.layout_rate).getVisibility());
        ImageView avatar = house.findViewById(R.id.img_avatar);
        waitFor(() -> avatar.getDrawable() != null);

        ViewStairCleaningOrderActivity stair = view(ViewStairCleaningOrderActivity.class,
                place(Helper.orderTypeStairCleaning, 2, "حسن کریمی", 250000, Map.of()));
        assertEquals("حسن کریمی", text(stair, R.id.tv_personel_name));

        ViewSingleSofaCleaningOrderActivity sofa = view(ViewSingleSofaCleaningOrderActivity.class,
                place(Helper.orderTypeSofaCleaning, -1, "انتخاب توسط شرکت", 1290000, Map.of(Helper.numSofa5, false,
                        Helper.numSofa7, true, Helper.numSofa9, false, Helper.numPad1, false, Helper.numPad2, true,
                        Helper.numBlood, true, Helper.numCarpetMeters, 3)));
        // The sofa, pad and carpet lines are built from the flags placed in the order description,
        // with the carpet meters in Persian digits.
        assertEquals("نوع مبلمان: مبلمان 7 نفره همراه با تشک و کوسن", text(sofa, R.id.tv_sofa));
        assertEquals("نوع تشک: تشک دو نفره پشت و رو به همراه لکه های سخت", text(sofa, R.id.tv_pad));
        assertEquals("متراژ قالی یا موکت: ۳ متر", text(sofa, R.id.tv_carpet));
        assertEquals("1290000", text(sofa, R.id.tv_final_price));

        ViewSingleVaccumActivity vaccum = view(ViewSingleVaccumActivity.class,
                place(Helper.orderTypeVaccum, -1, "انتخاب توسط شرکت", 240000, Map.of(Helper.numVaccumDays, 2)));
        assertEquals("تعداد روز اجاره : ۲", text(vaccum, R.id.tv_days));
        // place appends the order type to each address, so the suffix shows this screen read its
        // own order.
        assertTrue(text(vaccum, R.id.tv_address).endsWith(Helper.orderTypeVaccum));

        ViewSingleSampashiActivity spraying = view(ViewSingleSampashiActivity.class,
                place(Helper.orderTypeSampashi, -1, "انتخاب توسط شرکت", 0, Map.of(Helper.sampashiType, "مورچه",
                        Helper.sampashiMeter, "150 الی 200 متر")));
        assertEquals("مورچه", text(spraying, R.id.tv_sampashi_typ));
        // Digits in the meter range are converted to Persian digits, while the words stay as
        // placed.
        assertEquals("۱۵۰ الی ۲۰۰ متر", text(spraying, R.id.tv_sampashi_meter));
        assertEquals("انتخاب توسط شرکت", text(spraying, R.id.tv_personel_name));
    }

    @Test
    public void cancellingAsksFirstThenReturnsToMyOrdersAndAFinishedOrderIsRefused() {
        Map<String, String> order = place(Helper.orderTypeVaccum, -1, "انتخاب توسط شرکت", 120000, Map.of(Helper.numVaccumDays, 1));
        ViewSingleVaccumActivity view = view(ViewSingleVaccumActivity.class, order);
        click(view, R.id.btn_cancel_order);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity shown = next(view, MainActivity.class);
        assertTrue(shown.getIntent().getBooleanExtra(Helper.showOrders, false));
        assertEquals("-1", order.get("job_status"));

        Map<String, String> finished = house();
        finished.put("job_status", "2");
        ViewHouseCleaningOrderActivity done = view(ViewHouseCleaningOrderActivity.class, finished);
        // A finished order also asks first, but after confirming it is refused with a toast and
        // its status stays 2.
        click(done, R.id.btn_cancel_order);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastIs("در حال حاضر امکان لغو سفارش وجود ندارد");
        assertEquals("2", finished.get("job_status"));
    }

    @Test
    public void aFinishedOrdersWorkerIsRatedOnce() {
        Map<String, String> order = house();
        order.put("job_status", "2");
        ViewHouseCleaningOrderActivity view = view(ViewHouseCleaningOrderActivity.class, order);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_rate).getVisibility());
        TextInputEditText comment = view.findViewById(R.id.edt_comment);
        comment.setText("کار تمیز و به موقع");
        click(view, R.id.btn_set_rate);
        toastIs("لطفا تعداد امتیاز و نظر خود را بنویسید");
        ((RatingBar) view.findViewById(R.id.rate_rate)).setRating(4);
        click(view, R.id.btn_set_rate);
        // After a successful rating the button hides and the comment field is disabled, so the
        // worker is rated once.
        waitFor(() -> view.findViewById(R.id.btn_set_rate).getVisibility() == View.GONE);
        assertFalse(comment.isEnabled());
        assertEquals("4.0", order.get("rate_stars"));
        assertEquals("کار تمیز و به موقع", order.get("rate_comment"));
        @SuppressWarnings("unchecked")
        List<Map<String, String>> men = (List<Map<String, String>>) backend.answer("getmatchpersonels", Map.of("city_id", "101",
                "sex", "1", "do_shamsi", "1405/01/01", "start_hour", "8", "order_hours", "4")).get("personels");
        assertEquals("4.0", Backend.find(men, "id", "1").get("stars"));

        // spraying: the company assigned a worker, then finished it
        Map<String, String> spraying = place(Helper.orderTypeSampashi, -1, "انتخاب توسط شرکت", 0,
                Map.of(Helper.sampashiType, "موش", Helper.sampashiMeter, "زیر 100 متر"));
        // Giving the company-assigned order a worker id is what lets the spraying screen send a
        // rating for it.
        spraying.put("personel_id", "2");
        spraying.put("job_status", "2");
        ViewSingleSampashiActivity sprayView = view(ViewSingleSampashiActivity.class, spraying);
        ((RatingBar) sprayView.findViewById(R.id.rate_rate)).setRating(5);
        ((TextInputEditText) sprayView.findViewById(R.id.edt_comment)).setText("عالی");
        click(sprayView, R.id.btn_set_rate);
        waitFor(() -> sprayView.findViewById(R.id.btn_set_rate).getVisibility() == View.GONE);
        assertEquals("5.0", spraying.get("rate_stars"));
    }
}
