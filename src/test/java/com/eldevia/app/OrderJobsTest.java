package com.eldevia.app;

import static com.eldevia.app.AccountJobsTest.toastIs;
import static com.eldevia.app.Screen.click;
import static com.eldevia.app.Screen.main;
import static com.eldevia.app.Screen.next;
import static com.eldevia.app.Screen.text;
import static com.eldevia.app.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eldevia.app.activities.MainActivity;
import com.eldevia.app.activities.SplashActivity;
import com.eldevia.app.activities.orders.HouseCleaningActivity;
import com.eldevia.app.activities.orders.PayActivity;
import com.eldevia.app.activities.orders.SelectAddressActivity;
import com.eldevia.app.activities.orders.SelectDateActivity;
import com.eldevia.app.activities.orders.SelectPersonActivity;
import com.eldevia.app.activities.orders.StairCleaningActivity;
import com.eldevia.app.activities.orders.sampashi.SampashiMeterActivity;
import com.eldevia.app.activities.orders.sampashi.SampashiTypeActivity;
import com.eldevia.app.activities.orders.sofa.SofaCleaningActivity;
import com.eldevia.app.activities.orders.vaccum.VaccumActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.fragments.OrdersFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    static int nextMobile = 1;
    Backend backend;
    String customerId;

    /** A signed-in customer of Tehran, with the prices loaded by the splash screen. */
    @Before
    public void signedIn() throws Exception {
        backend = Backend.start();
        String mobile = String.format("0912222%04d", nextMobile++);
        customerId = (String) backend.answer("createcustomer", Map.of("mobile", mobile, "name", "سارا",
                "family", "محمدی", "city_id", "101", "city_name", "تهران", "sex", "0")).get("customer_id");
        main().edit().putInt(Customer.id, Integer.parseInt(customerId)).putInt(Customer.city_id, 101)
                .putString(Customer.mobile, mobile).putString(Customer.fullname, "سارا محمدی")
                .putBoolean("pref_previously_started", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.button_start).getVisibility() == View.VISIBLE);
    }

    static <T extends Activity> T fromCard(int card, Class<T> screen) {
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(mainActivity, card);
        return next(mainActivity, screen);
    }

    static void check(Activity activity, int id) {
        ((CompoundButton) activity.findViewById(id)).setChecked(true);
    }

    /** Chooses the day after the first one offered, and the slot at that index of the time picker. */
    static SelectDateActivity pickDate(SelectDateActivity date, int slot) {
        click(date, R.id.text_date);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker day = dialog.findViewById(R.id.picker_date);
        day.setValue(1);
        shadowOf(day).getOnValueChangeListener().onValueChange(day, 0, 1);
        ((NumberPicker) dialog.findViewById(R.id.picker_time)).setValue(slot);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return date;
    }

    /** Opens the date picker where the hour now is 8 (or 9, past half past), and reads today's last slot. */
    static String lastSlotTodayInTheMorning(SelectDateActivity date) {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(20 - utcHour, 24) - 12)));
        try {
            click(date, R.id.text_date);
        } finally {
            TimeZone.setDefault(zone);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker time = dialog.findViewById(R.id.picker_time);
        dialog.dismiss();
        return time.getDisplayedValues()[time.getMaxValue()];
    }

    static <T extends Activity> T newAddress(SelectAddressActivity address, Class<T> then) {
        waitFor(() -> text(address, R.id.tv_addrs).length() > 0);
        ((EditText) address.findViewById(R.id.edit_address)).setText("تهران، خیابان آزادی، پلاک ۱۰");
        click(address, R.id.next);
        return next(address, then);
    }

    /** Confirms the order, and returns it as the backend stored it. */
    Map<String, String> confirm(PayActivity pay) {
        int before = backend.orders.size();
        click(pay, R.id.btn_pay);
        MainActivity shown = next(pay, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof OrdersFragment);
        assertEquals(before + 1, backend.orders.size());
        Map<String, String> order = backend.orders.get(before);
        assertEquals(order.get("id"), Integer.toString(main().getInt(Helper.createdOrderId, 0)));
        assertEquals(customerId, order.get("customer_id"));
        return order;
    }

    static String price(int toman) {
        return Helper.GetPriceText(toman);
    }

    @Test
    public void houseCleaningWithAWomanWorkerFromTheMatchingList() throws Exception {
        HouseCleaningActivity house = fromCard(R.id.card_house_cleaning, HouseCleaningActivity.class);
        click(house, R.id.next);
        toastIs("لطفا جنسیت نظافتچی و ساعات کاری را انتخاب کنید");
        assertNull(shadowOf(house).getNextStartedActivity());
        check(house, R.id.radio_woman);
        // a woman works 6 hours at least: 450000 for the first four, 90000 each after
        assertEquals("6", text(house, R.id.text_hours));
        assertEquals(price(630000), text(house, R.id.text_price));
        click(house, R.id.image_minus);
        assertEquals("6", text(house, R.id.text_hours));
        click(house, R.id.image_plus);
        assertEquals(price(720000), text(house, R.id.text_price));
        click(house, R.id.next);

        SelectDateActivity date = next(house, SelectDateActivity.class);
        click(date, R.id.next);
        toastIs("لطفا زمان حضور نظافتچی را انتخاب کنید");
        assertNull(shadowOf(date).getNextStartedActivity());
        click(pickDate(date, 0), R.id.next);

        SelectAddressActivity address = next(date, SelectAddressActivity.class);
        waitFor(() -> text(address, R.id.tv_addrs).length() > 0);
        ((EditText) address.findViewById(R.id.edit_address)).setText("کوتاه");
        click(address, R.id.next);
        toastIs("لطفا آدرس خود را کامل وارد نمایید");
        assertNull(shadowOf(address).getNextStartedActivity());
        SelectPersonActivity person = newAddress(address, SelectPersonActivity.class);
        // the order keeps the id the backend gave the new address
        assertEquals(Backend.find(backend.addresses, "customer_id", customerId).get("id"),
                Integer.toString(Screen.prefs(Helper.prefHouseCleaning).getInt(Helper.orderAddressId, -1)));

        // only the woman of Tehran matches
        RadioGroup rows = person.findViewById(R.id.radiogroup_persons);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals(1, rows.getChildCount());
        assertEquals("مریم احمدی", ((TextView) rows.getChildAt(0).findViewById(R.id.textview_personel_name)).getText().toString());
        click(person, R.id.next);
        assertNull(shadowOf(person).getNextStartedActivity());
        ((RadioButton) rows.getChildAt(0).findViewWithTag("3")).setChecked(true);
        click(person, R.id.next);

        PayActivity pay = next(person, PayActivity.class);
        assertEquals("مریم احمدی", text(pay, R.id.tv_personel_name));
        Map<String, String> order = confirm(pay);
        assertEquals(Helper.orderTypeHouseCleaning, order.get("order_type"));
        assertEquals("3", order.get("personel_id"));
        assertEquals("0", order.get("personel_sex"));
        assertEquals("8", order.get("do_hour"));
        assertEquals("720000", order.get("price_to_pay"));
        assertEquals(7, new JSONObject(order.get("order_desc")).getInt(Helper.orderHouseCleaningHours));
        assertEquals(1, backend.addresses.stream().filter(a -> a.get("customer_id").equals(customerId)).count());

        // a second tap creates no second order, and the worker is now busy at that time
        int count = backend.orders.size();
        click(pay, R.id.btn_pay);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, backend.orders.size());
        assertEquals("[]", backend.answer("getmatchpersonels", Map.of("city_id", "101", "sex", "0",
                "do_shamsi", order.get("do_shamsi"), "start_hour", "12", "order_hours", "4")).get("personels").toString());
    }

    @Test
    public void stairCleaningWithASavedAddressAndTheTravelFee() {
        backend.answer("insertaddr", Map.of("customer_id", customerId, "title", "title", "address", "کرج، میدان آزادگان، کوچه ۳"));
        StairCleaningActivity stair = fromCard(R.id.card_staircase_cleaning, StairCleaningActivity.class);
        assertEquals(price(250000), text(stair, R.id.text_price));
        click(stair, R.id.image_plus);
        click(stair, R.id.image_plus2);
        click(stair, R.id.image_plus_parking);
        check(stair, R.id.sw_wall);
        check(stair, R.id.sw_ceil);
        // 4 floors of 2 units 360000, a parking 50000, walls 4 x 30000, ceilings of several units 150000
        assertEquals(price(680000), text(stair, R.id.text_price));
        click(stair, R.id.next);

        SelectDateActivity date = next(stair, SelectDateActivity.class);
        // in the morning today is offered, its slots for 8 hours trimmed as on other days
        assertEquals("15:00", lastSlotTodayInTheMorning(date));
        // 11:00 and 8 hours ends after 18: the travel fee is added
        pickDate(date, 3);
        assertEquals(price(780000), text(date, R.id.text_price));
        assertEquals(View.VISIBLE, date.findViewById(R.id.text_ayabzahab).getVisibility());
        click(date, R.id.next);

        SelectAddressActivity address = next(date, SelectAddressActivity.class);
        RadioGroup saved = address.findViewById(R.id.linear_addrs);
        waitFor(() -> saved.getChildCount() == 2);
        ((RadioButton) saved.getChildAt(1)).setChecked(true);
        assertEquals("کرج، میدان آزادگان، کوچه ۳", ((EditText) address.findViewById(R.id.edit_address)).getText().toString());
        click(address, R.id.next);

        SelectPersonActivity person = next(address, SelectPersonActivity.class);
        RadioGroup rows = person.findViewById(R.id.radiogroup_persons);
        waitFor(() -> rows.getChildCount() == 2);
        ((RadioButton) rows.findViewWithTag("2")).setChecked(true);
        click(person, R.id.next);
        Map<String, String> order = confirm(next(person, PayActivity.class));
        assertEquals(Helper.orderTypeStairCleaning, order.get("order_type"));
        assertEquals("2", order.get("personel_id"));
        assertEquals("11", order.get("do_hour"));
        assertEquals("100000", order.get("ayab_zahab"));
        assertEquals("780000", order.get("price_to_pay"));
        assertEquals(1, backend.addresses.stream().filter(a -> a.get("customer_id").equals(customerId)).count());
    }

    @Test
    public void sofaAndCarpetOneKindAtATimeAndAtLeastSixMetres() throws Exception {
        SofaCleaningActivity sofa = fromCard(R.id.card_sofa, SofaCleaningActivity.class);
        click(sofa, R.id.next);
        toastIs("قیمت ها موجود نیستند");
        check(sofa, R.id.sw_sofa5);
        check(sofa, R.id.sw_sofa7);
        assertFalse(((CompoundButton) sofa.findViewById(R.id.sw_sofa5)).isChecked());
        assertFalse(sofa.findViewById(R.id.sw_blood).isEnabled());
        check(sofa, R.id.sw_pad1);
        check(sofa, R.id.sw_pad2);
        assertFalse(((CompoundButton) sofa.findViewById(R.id.sw_pad1)).isChecked());
        check(sofa, R.id.sw_blood);
        for (int i = 0; i < 3; i++) click(sofa, R.id.image_plus);
        // sofa7 700000, pad2 250000, stains 100000, 3 metres billed as 6 x 40000
        assertEquals(price(1290000), text(sofa, R.id.text_price));
        click(sofa, R.id.next);

        SelectDateActivity date = next(sofa, SelectDateActivity.class);
        click(pickDate(date, 0), R.id.next);
        PayActivity pay = newAddress(next(date, SelectAddressActivity.class), PayActivity.class);
        Map<String, String> order = confirm(pay);
        assertEquals(Helper.orderTypeSofaCleaning, order.get("order_type"));
        assertEquals("-1", order.get("personel_id"));
        assertEquals("1290000", order.get("price_to_pay"));
        JSONObject desc = new JSONObject(order.get("order_desc"));
        assertEquals(0, desc.getInt(Helper.numSofa5));
        assertEquals(1, desc.getInt(Helper.numSofa7));
        assertEquals(1, desc.getInt(Helper.numPad2));
        assertEquals(1, desc.getInt(Helper.numBlood));
        assertEquals(3, desc.getInt(Helper.numCarpetMeters));
    }

    @Test
    public void vacuumRentalForOneToTenDays() throws Exception {
        VaccumActivity vaccum = fromCard(R.id.card_vaccum, VaccumActivity.class);
        assertEquals(price(120000), text(vaccum, R.id.tv_price));
        click(vaccum, R.id.img_minus);
        assertEquals("1", text(vaccum, R.id.tv_days));
        for (int i = 0; i < 12; i++) click(vaccum, R.id.img_plus);
        assertEquals("10", text(vaccum, R.id.tv_days));
        for (int i = 0; i < 8; i++) click(vaccum, R.id.img_minus);
        assertEquals(price(240000), text(vaccum, R.id.tv_price));
        click(vaccum, R.id.next);

        SelectDateActivity date = next(vaccum, SelectDateActivity.class);
        // vacuum rental pays no travel fee
        pickDate(date, 7);
        assertEquals(price(240000), text(date, R.id.text_price));
        click(date, R.id.next);
        Map<String, String> order = confirm(newAddress(next(date, SelectAddressActivity.class), PayActivity.class));
        assertEquals(Helper.orderTypeVaccum, order.get("order_type"));
        assertEquals("0", order.get("ayab_zahab"));
        assertEquals(2, new JSONObject(order.get("order_desc")).getInt(Helper.numVaccumDays));
    }

    @Test
    public void sprayingByPestAndAreaWithNoPriceShown() throws Exception {
        SampashiTypeActivity type = fromCard(R.id.card_sampashi, SampashiTypeActivity.class);
        click(type, R.id.next);
        toastIs("لطفا یک مورد را انتخاب کنید");
        assertNull(shadowOf(type).getNextStartedActivity());
        check(type, R.id.rdo_ant);
        click(type, R.id.next);

        SampashiMeterActivity meter = next(type, SampashiMeterActivity.class);
        click(meter, R.id.next);
        toastIs("لطفا متراژ محل مورد نظر جهت سمپاشی را انتخاب کنید");
        check(meter, R.id.rdo_150_200);
        click(meter, R.id.next);

        SelectDateActivity date = next(meter, SelectDateActivity.class);
        assertEquals(View.GONE, date.findViewById(R.id.text_price).getVisibility());
        click(pickDate(date, 1), R.id.next);
        PayActivity pay = newAddress(next(date, SelectAddressActivity.class), PayActivity.class);
        assertEquals(View.GONE, pay.findViewById(R.id.tv_final_price).getVisibility());
        Map<String, String> order = confirm(pay);
        assertEquals(Helper.orderTypeSampashi, order.get("order_type"));
        JSONObject desc = new JSONObject(order.get("order_desc"));
        assertEquals("مورچه", desc.getString(Helper.sampashiType));
        assertEquals("150 الی 200 متر", desc.getString(Helper.sampashiMeter));
    }
}
