/*
 * Collects a house-cleaning order, meaning the worker's sex and the number of hours, and shows a
 * running price. When the order is complete, it saves the order and opens SelectDateActivity.
 * initialControls empties the house-cleaning order preferences and wires the two radio buttons.
 * Every sex change and every +/- click ends in CalcPrice, which reads hourly rates from the main
 * preferences and updates totalPrice. The next button reads the hour count back from the text view
 * and refuses to continue while totalPrice is not positive.
 */
package com.eldevia.app.activities.orders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Price;
import com.eldevia.app.mylibs.Toasty;

public class HouseCleaningActivity extends AppCompatActivity {

    SharedPreferences orderShared;
    SharedPreferences mainSharedPreferences;
    TextView textHours, textPrice;
    RadioButton radioMan, radioWoman;
    ImageButton imageMinus, imagePlus;
    /**
     * Lower hour limits depend on the chosen sex (4 for a man, 6 for a woman), while the upper
     * limit of 8 applies to both.
     */
    int minManHours = 4;
    int minWomanHours = 6;
    int maxHours = 8;
    /**
     * Written only by CalcPrice once a sex is chosen and both rates are non-zero, so it stays 0
     * until then.
     */
    int totalPrice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_cleaning);

        initialControls();
    }

    public void button_HouseCleaningNext1_OnClick(View view) {
        if (totalPrice <= 0) {
            Toasty.error(this, "لطفا جنسیت نظافتچی و ساعات کاری را انتخاب کنید");
            return;
        }

        SharedPreferences.Editor editor = orderShared.edit();
        editor.putString(Helper.orderType, Helper.orderTypeHouseCleaning);
        editor.putBoolean(Helper.orderSex, radioMan.isChecked());
        // The hour count has no field of its own; the displayed text is the value that gets
        // stored.
        editor.putInt(Helper.orderHouseCleaningHours, Integer.valueOf(textHours.getText().toString()));
        editor.putInt(Helper.totalPrice, totalPrice);
        editor.apply();

        startActivity(new Intent(this, SelectDateActivity.class));
    }

    private void initialControls() {
        orderShared = getSharedPreferences(Helper.prefHouseCleaning, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = orderShared.edit();
        // The order preferences are read by later screens, so emptying them here makes each new
        // order start without values left from an earlier one.
        editor.clear();
        editor.apply();

        mainSharedPreferences = getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);

        textHours = findViewById(R.id.text_hours);
        textPrice = findViewById(R.id.text_price);
        imageMinus = findViewById(R.id.image_minus);
        imagePlus = findViewById(R.id.image_plus);
        radioMan = findViewById(R.id.radio_man);
        radioWoman = findViewById(R.id.radio_woman);
        radioWoman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int hours = Integer.valueOf(textHours.getText().toString());
                // Choosing a woman raises a too-low count to her minimum, e.g. 4 becomes 6. Values
                // above 6 are kept.
                if (isChecked && hours <= minWomanHours)
                    textHours.setText(Integer.toString(minWomanHours));

                setSexBackground();
            }
        });
        radioMan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSexBackground();
            }
        });
    }

    private void setSexBackground() {
        Drawable selectedBackground = ContextCompat.getDrawable(this, R.drawable.tick_icon_36);
        Drawable unselectedBackground = new ColorDrawable(Color.TRANSPARENT);
        radioMan.setBackground(radioMan.isChecked() ? selectedBackground : unselectedBackground);
        radioWoman.setBackground(radioWoman.isChecked() ? selectedBackground : unselectedBackground);
        // A sex change always changes the rates, so the price is recalculated here.
        CalcPrice();
    }

    private void CalcPrice() {
        if (!radioWoman.isChecked() && !radioMan.isChecked()) {
            textPrice.setText(Helper.GetPriceText(0));
            return;
        }

        int hours = Integer.valueOf(textHours.getText().toString());
        // Rates default to 0 when absent from the main preferences; a 0 rate hides the price
        // below.
        int fourHoursPrice = radioMan.isChecked() ? mainSharedPreferences.getInt(Price.male_4_hour_price, 0) : mainSharedPreferences.getInt(Price.female_4_hour_price, 0);
        int extraHourPrice = radioMan.isChecked() ? mainSharedPreferences.getInt(Price.male_extra_hour, 0) : mainSharedPreferences.getInt(Price.female_extra_hour, 0);

        if (fourHoursPrice == 0 || extraHourPrice == 0) {
            textPrice.setText("");
            textPrice.setVisibility(View.GONE);
            return;
        }
        // the base price covers the first four hours
        hours -= 4;
        // The extra rate applies to each hour beyond four. For example, a man at 6 hours with a
        // base of 100 and an extra rate of 20 gives 100 + 2*20 = 140, and at exactly 4 hours the
        // total is the base.
        totalPrice = fourHoursPrice + (hours * extraHourPrice);
        if (totalPrice > 0) {
            textPrice.setText(Helper.GetPriceText(totalPrice));
            textPrice.setVisibility(View.VISIBLE);
        }
    }

    public void imageMinus_OnClickListener(View view) {
        try {
            // With neither radio checked this counts as a man, so the lower man minimum of 4
            // applies.
            boolean selectedItemIsMan = !radioWoman.isChecked();

            int hours = Integer.valueOf(textHours.getText().toString());
            // A decrement is allowed only if the result stays at or above the sex's minimum, e.g.
            // a woman at 7 goes to 6 but at 6 stays at 6.
            if ((selectedItemIsMan && (hours - 1) >= minManHours) || (!selectedItemIsMan && (hours - 1) >= minWomanHours))
                textHours.setText(Integer.toString(hours - 1));
        } catch (Exception ex) {

        }
        CalcPrice();
    }

    public void imagePlus_OnClickListener(View view) {
        int hour = Integer.valueOf(textHours.getText().toString());
        // The cap is 8 hours for both sexes; at 8 the click only recalculates the price.
        if ((hour + 1) <= maxHours) {
            textHours.setText(Integer.toString(hour + 1));
        }
        CalcPrice();


    }
}
