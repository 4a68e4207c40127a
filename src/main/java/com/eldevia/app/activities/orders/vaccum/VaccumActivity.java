/*
 * Lets the user choose a number of days within fixed bounds with minus and plus taps, shows the
 * price as the day count times a per-day rate read from the main preferences, and on confirmation
 * writes the order into a separate order preference store before opening the date-selection
 * screen. The order store is cleared when the screen is created, so each visit starts empty.
 * CalcPrice runs after every change to tvDays because btnNext_OnClick checks the cached
 * totalPrice, not the text.
 */
package com.eldevia.app.activities.orders.vaccum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.activities.orders.SelectDateActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Price;
import com.eldevia.app.mylibs.Toasty;

public class VaccumActivity extends AppCompatActivity {

    TextView tvDays, tvPrice;
    ImageView imgMinus, imgPlus;
    /**
     * Inclusive bounds for the day count; a tap that would move past either bound leaves tvDays
     * unchanged.
     */
    int minUnit = 1, maxUnit = 10;
    /**
     * Last computed price; btnNext_OnClick refuses to continue while it is zero or less, which
     * happens when no per-day rate is stored, since getInt then returns 0.
     */
    int totalPrice = 0;
    SharedPreferences orderShared, mainShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccum);

        // Global Init
        initControls();

        // Relies on the layout giving tv_days an initial integer text, because CalcPrice parses it
        // with Integer.valueOf.
        CalcPrice();
    }

    private void initControls() {
        tvDays = findViewById(R.id.tv_days);
        imgMinus = findViewById(R.id.img_minus);
        imgPlus = findViewById(R.id.img_plus);
        tvPrice = findViewById(R.id.tv_price);

        // start with an empty order
        orderShared = getSharedPreferences(Helper.prefHouseCleaning, MODE_PRIVATE);
        SharedPreferences.Editor e = orderShared.edit();
        e.clear();
        e.apply();

        mainShared = getSharedPreferences(Helper.prefName, MODE_PRIVATE);
    }

    private void CalcPrice() {
        int days = Integer.valueOf(tvDays.getText().toString());
        // Example: 3 days at a stored rate of 50000 gives 150000.
        totalPrice = days * mainShared.getInt(Price.vaccum_day, 0);
        // The price view is changed only for a positive total; with zero it keeps its previous
        // text and visibility.
        if (totalPrice > 0) {
            tvPrice.setText(Helper.GetPriceText(totalPrice));
            tvPrice.setVisibility(View.VISIBLE);
        }
    }

    public void imgMinus_OnClickListener(View view) {
        // for minus, check the min value (days should be >= minUnit)
        try {
            int days = Integer.valueOf(tvDays.getText().toString());
            days--;
            // Example: at 1 day, days becomes 0, which is below minUnit, so the text stays 1 and
            // the price is recomputed for 1 day.
            if (days >= minUnit) {
                tvDays.setText(Integer.toString(days));
            }
        } catch (Exception e) {

        }

        CalcPrice();
    }

    public void imgPlus_OnClickListener(View view) {
        // for plus, check the max value (days should be <= maxUnit)
        int days = Integer.valueOf(tvDays.getText().toString());
        days++;
        // Example: at 10 days, days becomes 11, above maxUnit, so the text stays 10.
        if (days <= maxUnit) {
            tvDays.setText(Integer.toString(days));
        }

        CalcPrice();
    }

    public void btnNext_OnClick(View view) {
        if (totalPrice <= 0) {
            Toasty.error(VaccumActivity.this,
                    "\u0642\u06cc\u0645\u062a \u0647\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a\u0646\u062f");
            return;
        }

        // put data in shared pref
        SharedPreferences.Editor e = orderShared.edit();
        e.putString(Helper.orderType, Helper.orderTypeVaccum);
        // The day count is read again from the text, which matches the value CalcPrice used for
        // totalPrice.
        e.putInt(Helper.numVaccumDays, Integer.valueOf(tvDays.getText().toString()));
        e.putInt(Helper.totalPrice, totalPrice);
        e.apply();

        // go to the selectDate layout
        startActivity(new Intent(VaccumActivity.this, SelectDateActivity.class));
    }
}
