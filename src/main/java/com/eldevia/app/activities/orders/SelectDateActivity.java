/*
 * Lets the user pick a visit day and start hour for an order and shows the price, adding an extra
 * charge when the job would run past 18:00. initialControls runs from onCreate and reads the order
 * type, hours and base price from shared preferences. The date text's click handler opens a dialog
 * with two pickers. initPickerToday trims the hour list whenever the first day is today, and the
 * dialog's confirm button stores the chosen indices and calls CalcPrice. The next button writes
 * the choice back to the order preferences and moves on to address selection.
 */
package com.eldevia.app.activities.orders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.PersianHelper;
import com.eldevia.app.classes.db.Price;
import com.eldevia.app.mylibs.Toasty;

import java.util.Calendar;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

/**
 * Screen state is kept in fields shared by the dialog callbacks, so the dialog must be built
 * (showSelectDateTime) before the confirm and next handlers can read dates_in_milli or the
 * selected indices.
 */
public class SelectDateActivity extends AppCompatActivity {

    TextView textViewDate;
    TextView textPrice;
    TextView textAyabZahab;
    SharedPreferences mainShared;
    SharedPreferences orderShared;
    int totalPrice = 0;
    int ayabZahab = 0;
    int priceAyabZahab = 0;
    int orderHours = 0;
    int selected_hour = 0;
    int result = -1;
    /**
     * Latest hour a job may reach. It limits which start slots men's orders are offered.
     */
    int max_hour = 24;
    boolean selected_sex = true;
    boolean ignoreToday = false;

    String[] persian_dates;
    /**
     * Indices into persian_dates and into the full order_hours/hours arrays. A value of -1 means
     * nothing was chosen yet, which blocks the next button.
     */
    int selected_date = -1, selected_time = -1;
    boolean is_man = true;
    NumberPicker pickerDate, pickerTime;
    /**
     * Parallel to order_hours: the same index gives the slot label and its hour number.
     */
    int[] hours = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    String[] order_hours = {
            "8:00",
            "9:00",
            "10:00",
            "11:00",
            "12:00",
            "13:00",
            "14:00",
            "15:00",
            "16:00",
            "17:00",
            "18:00"
    };
    /**
     * A prefix of order_hours, so an index into it is also a valid index into hours.
     */
    String[] female_order_hours = {
            "8:00",
            "9:00",
            "10:00",
            "11:00",
            "12:00"
    };
    /**
     * Built by initPickerToday for the today-only picker. Index 0 here corresponds to
     * today_start_index in order_hours.
     */
    String[] today_order_hours;
    String[] female_today_order_hours;
    int current_hour = 0;
    // index in order_hours of the first slot shown by the time picker
    int today_start_index = 0;
    /**
     * Millisecond times of the six offered days, each keeping the current time of day. They are
     * indexed by the date picker value.
     */
    long[] dates_in_milli;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);


        initialControls();
    }
    private void showSelectDateTime() {
        View view;
        int idx;


        // For house cleaning the sex comes from the order. For the other listed types men are
        // assumed. Any other type keeps the previous is_man value.
        String order_type = orderShared.getString(Helper.orderType, "");

        if (order_type.equals(Helper.orderTypeHouseCleaning)) {
            is_man = orderShared.getBoolean(Helper.orderSex, true);
        } else if (order_type.equals(Helper.orderTypeStairCleaning) || order_type.equals(Helper.orderTypeSampashi) || order_type.equals(Helper.orderTypeSofaCleaning) || order_type.equals(Helper.orderTypeVaccum)) {
            is_man = true;
        }


        boolean is_female = !is_man;

        // Reset on every opening so a trimmed list from an earlier dialog does not carry over.
        ignoreToday = false;
        today_start_index = 0;
        view = getLayoutInflater().inflate(R.layout.datetime_picker, null);
        pickerDate = view.findViewById(R.id.picker_date);
        pickerTime = view.findViewById(R.id.picker_time);

        pickerTime.setFormatter(value -> PersianHelper.toPersianNumber(order_hours[value]));

        Calendar date_cal = Calendar.getInstance();
        PersianDate pdate = new PersianDate(date_cal.getTimeInMillis());

        // Rounds up past the half hour. For example, 9:31 counts as hour 10, making 11:00 the
        // first slot, while 9:30 stays at hour 9.
        current_hour = date_cal.get(Calendar.HOUR_OF_DAY);
        if (date_cal.get(Calendar.MINUTE) > 30)
            current_hour += 1;

        // Today is offered to men only if a slot is still left and the job from the first slot
        // (current_hour + 1) plus one hour of slack fits in max_hour, and to women only before 12.
        // Otherwise the first selectable day becomes tomorrow.
        if ((is_man && current_hour < 18 && current_hour + 1 + orderHours + 1 <= max_hour) || (is_female && current_hour < 12)) {

        } else {
            date_cal.add(Calendar.DATE, 1);
            pdate = new PersianDate(date_cal.getTimeInMillis());
            ignoreToday = true;
        }
        // Six consecutive days follow from the first selectable one. That first day is today, or
        // tomorrow when today was skipped.
        date_cal.add(Calendar.DATE, 1);
        PersianDate pdate1 = new PersianDate(date_cal.getTimeInMillis());
        date_cal.add(Calendar.DATE, 1);
        PersianDate pdate2 = new PersianDate(date_cal.getTimeInMillis());
        date_cal.add(Calendar.DATE, 1);
        PersianDate pdate3 = new PersianDate(date_cal.getTimeInMillis());
        date_cal.add(Calendar.DATE, 1);
        PersianDate pdate4 = new PersianDate(date_cal.getTimeInMillis());
        date_cal.add(Calendar.DATE, 1);
        PersianDate pdate5 = new PersianDate(date_cal.getTimeInMillis());


        dates_in_milli = new long[]{
                pdate.getTime(),
                pdate1.getTime(),
                pdate2.getTime(),
                pdate3.getTime(),
                pdate4.getTime(),
                pdate5.getTime()
        };


        persian_dates = new String[]{PersianHelper.getShamsiDate(pdate), PersianHelper.getShamsiDate(pdate1), PersianHelper.getShamsiDate(pdate2), PersianHelper.getShamsiDate(pdate3), PersianHelper.getShamsiDate(pdate4), PersianHelper.getShamsiDate(pdate5)};
        pickerDate.setMinValue(0);
        pickerDate.setMaxValue(persian_dates.length - 1);
        pickerDate.setDisplayedValues(persian_dates);


        // Trims late slots so a job of orderHours plus one hour ends by max_hour. For example,
        // with orderHours 8: idleTime = 24 - 9 = 15, idx = 3, max value = 7, so the last slot is
        // 15:00. With orderHours 4, idleTime is capped at 18, idx = 0, and all 11 slots show.
        if (is_man) {
            int idleTime = max_hour - (orderHours + 1);
            if (idleTime > 18) idleTime = 18;
            idx = 18 - idleTime;
            pickerTime.setMinValue(0);
            pickerTime.setMaxValue(order_hours.length - 1 - idx);
            pickerTime.setDisplayedValues(order_hours);
        } else if (is_female) {
            pickerTime.setMinValue(0);
            pickerTime.setMaxValue(female_order_hours.length - 1);
            pickerTime.setDisplayedValues(female_order_hours);
        }


        pickerDate.setWrapSelectorWheel(false);
        pickerTime.setWrapSelectorWheel(false);

        // Changing the day rebuilds the hour list, since only today starts later.
        pickerDate.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                initPickerToday(newVal);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تاریخ");
        builder.setView(view);
        builder.setPositiveButton("انتخاب تاریخ", (dialog, which) -> {
            selected_date = pickerDate.getValue();
            // The picker value counts from the trimmed list's start, so the offset turns it back
            // into an index into order_hours and hours.
            selected_time = pickerTime.getValue() + today_start_index;
            selected_hour = 0;

            if (selected_time >= 0 && selected_date >= 0) {
                selected_hour = hours[selected_time];
                textViewDate.setText(PersianHelper.toPersianNumber(String.format("%s ساعت %s", persian_dates[selected_date], order_hours[selected_time])));


            } else {
                textViewDate.setText("انتخاب کنید");

            }
            CalcPrice();
        }).setNegativeButton("انصراف", ((di, which) -> {

        }));
        builder.create().show();
        // The date picker starts at index 0. When that is today, the hour list must be trimmed
        // right away, without waiting for a value change.
        if (!ignoreToday)
            initPickerToday(0);
    }
    /**
     * The parameter shadows the field of the same name and is the date picker index. Index 0 means
     * today only while ignoreToday is false.
     */
    private void initPickerToday(int selected_date) {
        int startIndex, length, idx;

        if (is_man) {
            if (ignoreToday || selected_date != 0) {
                int idleTime = max_hour - (orderHours + 1);
                if (idleTime > 18) idleTime = 18;
                idx = 18 - idleTime;
                // Setting the full list before widening the range lets the range grow after a
                // shorter today list. Any exception here is ignored, and the list is set again
                // after the range.
                try {
                    pickerTime.setDisplayedValues(order_hours);
                } catch (Exception e) {

                }
                pickerTime.setMinValue(0);
                pickerTime.setMaxValue(order_hours.length - 1 - idx);
                pickerTime.setDisplayedValues(order_hours);
                today_start_index = 0;

            } else {
                // Slots begin at 8:00, so this is the index of the first slot after the current
                // hour. Late slots are trimmed as on other days; today is offered only while that
                // first slot is within them, so at least one slot remains.
                startIndex = (current_hour + 1) - 8;//رشته ساعت کم میخواد
                if (startIndex < 0) startIndex = 0;
                idx = startIndex;
                today_start_index = startIndex;
                // Last allowed slot index, the same trimming as in showSelectDateTime. For
                // example, at 10:45 with orderHours 4: current_hour is 11, startIndex is 4 and
                // length is 10, giving seven slots from 12:00 to 18:00.
                length = order_hours.length - 1 - (18 - Math.min(18, max_hour - (orderHours + 1)));
                today_order_hours = new String[length - idx + 1];
                int count = 0;
                while (startIndex <= length) {
                    today_order_hours[count] = order_hours[startIndex];
                    startIndex++;
                    count++;
                }
                pickerTime.setMinValue(0);
                pickerTime.setMaxValue(today_order_hours.length - 1);
                pickerTime.setDisplayedValues(today_order_hours);

            }
        } else {
            if (ignoreToday || selected_date != 0) {
                try {
                    pickerTime.setDisplayedValues(female_order_hours);
                } catch (Exception e) {

                }
                pickerTime.setMinValue(0);
                pickerTime.setMaxValue(female_order_hours.length - 1);
                pickerTime.setDisplayedValues(female_order_hours);
                today_start_index = 0;

            } else {
                // For example, at 9:10 current_hour is 9, so startIndex is 2 and the slots offered
                // are 10:00, 11:00 and 12:00. The slots start at 8:00, so subtracting 8 turns an
                // hour into an index.
                startIndex = (current_hour + 1) - 8;//چونکه رشته ساعت از ساعت 8 شروع میشه
                if (startIndex < 0) startIndex = 0;
                idx = startIndex;
                today_start_index = startIndex;
                length = female_order_hours.length - 1;

                female_today_order_hours = new String[length - idx + 1];
                int count = 0;
                while (startIndex <= length) {
                    female_today_order_hours[count] = female_order_hours[startIndex];
                    startIndex++;
                    count++;
                }

                pickerTime.setMinValue(0);
                pickerTime.setMaxValue(female_today_order_hours.length - 1);
                pickerTime.setDisplayedValues(female_today_order_hours);
            }

        }
        pickerTime.setWrapSelectorWheel(false);
    }
    private void CalcPrice() {


        // The extra charge applies when start hour plus job hours passes 18. For example, 15 + 4 =
        // 19 adds priceAyabZahab, while 14 + 4 = 18 does not. Vacuum orders never get the charge.
        ayabZahab = (selected_hour + orderHours > 18) ? priceAyabZahab : 0;

        if (orderShared.getString(Helper.orderType, "").equals(Helper.orderTypeVaccum)) {
            ayabZahab = 0;
        }
        if (ayabZahab > 0) {
            textAyabZahab.setText(Helper.getAyabZahabText(priceAyabZahab));
            textAyabZahab.setVisibility(View.VISIBLE);
        } else
            textAyabZahab.setVisibility(View.GONE);


        // Price text is left alone for this type, matching initialControls, which hides it.
        if (orderShared.getString(Helper.orderType, "").equals(Helper.orderTypeSampashi)) {

        } else {
            textPrice.setText(Helper.GetPriceText(totalPrice + ayabZahab));
        }


    }
    public void textviewDate_onClick(View view) {
        showSelectDateTime();
    }

    private void initialControls() {
        textViewDate = findViewById(R.id.text_date);
        textPrice = findViewById(R.id.text_price);
        textAyabZahab = findViewById(R.id.text_ayabzahab);
        // The order values are read from the house-cleaning preference file for every order type.
        mainShared = getSharedPreferences(Helper.prefName, MODE_PRIVATE);
        orderShared = getSharedPreferences(Helper.prefHouseCleaning, MODE_PRIVATE);
        totalPrice = orderShared.getInt(Helper.totalPrice, 0);
        priceAyabZahab = mainShared.getInt(Price.ayab_zahab, 0);

        String order_type = orderShared.getString(Helper.orderType, "");

        if (order_type.equals(Helper.orderTypeHouseCleaning)) {
            orderHours = orderShared.getInt(Helper.orderHouseCleaningHours, 0);
            selected_sex = orderShared.getBoolean(Helper.orderSex, true);
            // A non-positive stored price ends the screen with an error before anything is shown.
            // The return skips the price display.
            if (totalPrice <= 0) {
                Toasty.error(this, "بروز خطا در ثبت سفارش");
                onBackPressed();
                return;
            }

            textPrice.setText(Helper.GetPriceText(totalPrice + ayabZahab));

            textPrice.setVisibility(View.VISIBLE);
        } else if (order_type.equals(Helper.orderTypeStairCleaning) || order_type.equals(Helper.orderTypeSofaCleaning) || order_type.equals(Helper.orderTypeVaccum)) {
            // These types use a fixed 8-hour job, which limits men's slots to 15:00 or earlier.
            orderHours = 8;
            selected_sex = true;
            if (totalPrice <= 0) {
                Toasty.error(this, "بروز خطا در ثبت سفارش");
                onBackPressed();
                return;
            }
            textPrice.setText(Helper.GetPriceText(totalPrice + ayabZahab));
            textPrice.setVisibility(View.VISIBLE);
        } else if (order_type.equals(Helper.orderTypeSampashi)) {
            orderHours = 8;
            selected_sex = true;
            textPrice.setVisibility(View.GONE);
        }
    }
    public void button_HouseCleaningNext1_OnClick(View view) {
        if (selected_date >= 0 && selected_time >= 0) {
            SharedPreferences.Editor editor = orderShared.edit();
            editor.putInt(Helper.ayabzahab, ayabZahab);
            // The hour is taken through hours, so the index already includes today_start_index.
            editor.putInt(Helper.orderHour, hours[selected_time]);
            editor.putLong(Helper.orderDateInMili, dates_in_milli[selected_date]);

            // Stores the chosen day as a Persian calendar string next to its millisecond time.
            editor.putString(Helper.orderShamsiDate,
                    new PersianDateFormat().format(new PersianDate(dates_in_milli[selected_date]), "Y/m/d"));
            editor.apply();
            startActivity(new Intent(this, SelectAddressActivity.class));

        } else
            Toasty.error(SelectDateActivity.this, "لطفا زمان حضور نظافتچی را انتخاب کنید");
    }
}
