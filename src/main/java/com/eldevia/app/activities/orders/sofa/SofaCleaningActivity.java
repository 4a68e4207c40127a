/*
 * Prices a cleaning order for sofas, pads, a blood option and carpet meters, then saves the
 * choices for the next screen. onCreate runs initControls first, because it assigns the views and
 * both preference stores, and only then calls CalcPrice. Every switch change and meter step calls
 * CalcPrice again, which rebuilds totalPrice from prices kept in mainShared. btnNext_OnClick reads
 * that stored total, writes the selections into orderShared and opens SelectDateActivity.
 */
package com.eldevia.app.activities.orders.sofa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.eldevia.app.R;
import com.eldevia.app.activities.orders.SelectDateActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Price;
import com.eldevia.app.mylibs.Toasty;

public class SofaCleaningActivity extends AppCompatActivity {
    SwitchMaterial swSofa5, swSofa7, swSofa9, swPad1, swPad2, swBlood;
    TextView textCarpetMeters, textPrice;
    ImageView minus, plus;
    /**
     * Bounds for the carpet meter counter; the plus and minus handlers keep the shown value within
     * 0 to 200.
     */
    int minUnit = 0;
    int maxUnit = 200;
    /**
     * Last total computed by CalcPrice; btnNext_OnClick saves it as is and does not recompute it.
     */
    int totalPrice = 0;
    SharedPreferences orderShared;
    SharedPreferences mainShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sofa_cleaning);

        initControls();

        CalcPrice();
    }

    /**
     * Sums the price of each checked switch and adds meters times the per-meter price; for
     * example, sofa5 at 100 with 3 meters at 20 gives 100 + 6 * 20 = 220, while 0 meters adds
     * nothing.
     */
    private void CalcPrice() {
        int sofa5Price = mainShared.getInt(Price.sofa5, 0);
        int sofa7Price = mainShared.getInt(Price.sofa7, 0);
        int sofa9Price = mainShared.getInt(Price.sofa9, 0);
        int p1Price = mainShared.getInt(Price.pad1, 0);
        int p2Price = mainShared.getInt(Price.pad2, 0);
        int bloodPrice = mainShared.getInt(Price.blood, 0);
        int carpetMeterPrice = mainShared.getInt(Price.carpet_meter, 0);

        totalPrice = 0;
        if (swSofa5.isChecked()) totalPrice += sofa5Price;
        if (swSofa7.isChecked()) totalPrice += sofa7Price;
        if (swSofa9.isChecked()) totalPrice += sofa9Price;
        if (swPad1.isChecked()) totalPrice += p1Price;
        if (swPad2.isChecked()) totalPrice += p2Price;
        if (swBlood.isChecked()) totalPrice += bloodPrice;
        int meters = Integer.valueOf(textCarpetMeters.getText().toString());
        // any carpet order is billed for at least 6 meters
        if(meters>0 && meters<6){
            meters = 6;
        }
        totalPrice += meters * carpetMeterPrice;

        // The label shows a positive total and is hidden otherwise; a price missing from mainShared
        // reads as 0.
        if (totalPrice > 0) {
            textPrice.setText(Helper.GetPriceText(totalPrice));
            textPrice.setVisibility(View.VISIBLE);
        } else
            textPrice.setVisibility(View.GONE);
    }

    private void initControls() {
        textPrice = findViewById(R.id.text_price);

        // Clearing this store on every creation drops any selections saved by an earlier visit, so
        // the next screen sees only this order.
        orderShared = getSharedPreferences(Helper.prefHouseCleaning, MODE_PRIVATE);
        SharedPreferences.Editor editor = orderShared.edit();
        editor.clear();
        editor.apply();

        mainShared = getSharedPreferences(Helper.prefName, MODE_PRIVATE);

        swSofa5 = findViewById(R.id.sw_sofa5);
        swSofa7 = findViewById(R.id.sw_sofa7);
        swSofa9 = findViewById(R.id.sw_sofa9);
        swPad1 = findViewById(R.id.sw_pad1);
        swPad2 = findViewById(R.id.sw_pad2);
        swBlood = findViewById(R.id.sw_blood);
        textCarpetMeters = findViewById(R.id.text_carpet_meters);
        minus = findViewById(R.id.image_minus);
        plus = findViewById(R.id.image_plus);

        // The three sofa switches act as a single choice. Unchecking the others fires their own
        // listeners, so CalcPrice can run several times, but the last call sees the final state.
        swSofa5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                swSofa7.setChecked(false);
                swSofa9.setChecked(false);
            }
            CalcPrice();
        });
        swSofa7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                swSofa5.setChecked(false);
                swSofa9.setChecked(false);
            }
            CalcPrice();
        });
        swSofa9.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                swSofa7.setChecked(false);
                swSofa5.setChecked(false);
            }
            CalcPrice();
        });
        // Shows a notice when the blood switch is clicked while disabled.
        swBlood.setOnClickListener(v -> {
            if (!v.isEnabled()) {
                Toasty.show(this, "لطفا نوع تشک را انتخاب کنید");
            }
        });
        // Pad1 and pad2 exclude each other, and the blood option stays enabled only while one pad
        // is on. Turning both off unchecks blood first, so its price is not left in the total.
        swPad1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                swPad2.setChecked(false);
            }
            if (swPad1.isChecked() || swPad2.isChecked()) {
                swBlood.setEnabled(true);
            } else {
                swBlood.setChecked(false);
                swBlood.setEnabled(false);
            }
            CalcPrice();
        });
        swPad2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                swPad1.setChecked(false);
            }
            if (swPad1.isChecked() || swPad2.isChecked()) {
                swBlood.setEnabled(true);
            } else {
                swBlood.setChecked(false);
                swBlood.setEnabled(false);
            }
            CalcPrice();
        });
        swBlood.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CalcPrice();
        });
    }

    /**
     * Adds one meter unless that would pass maxUnit, so at 200 the value stays 200. If the text
     * does not parse, the step is skipped, but the price is still recalculated.
     */
    public void imagePlus_OnClickListener(View v) {
        try {
            int value = Integer.valueOf(textCarpetMeters.getText().toString()) + 1;
            if (value <= maxUnit) {
                textCarpetMeters.setText(Integer.toString(value));
            }
        } catch (Exception ignored) {
        }
        CalcPrice();
    }

    /**
     * Removes one meter unless the result would fall below minUnit, so the counter stops at 0.
     */
    public void imageMinus_OnClickListener(View v) {
        try {
            int value = Integer.valueOf(textCarpetMeters.getText().toString()) - 1;
            if (value >= minUnit) {
                textCarpetMeters.setText(Integer.toString(value));
            }
        } catch (Exception ignored) {
        }
        CalcPrice();
    }

    public void btnNext_OnClick(View v) {
        // Blocks moving on when the total is zero, either because nothing is selected or because
        // every matching price is missing from mainShared.
        if(totalPrice<=0){
            Toasty.error(this, "قیمت ها موجود نیستند");
            return;
        }
        SharedPreferences.Editor editor = orderShared.edit();
        editor.putString(Helper.orderType, Helper.orderTypeSofaCleaning);
        editor.putBoolean(Helper.numSofa5, swSofa5.isChecked());
        editor.putBoolean(Helper.numSofa7, swSofa7.isChecked());
        editor.putBoolean(Helper.numSofa9, swSofa9.isChecked());
        editor.putBoolean(Helper.numPad1, swPad1.isChecked());
        editor.putBoolean(Helper.numPad2, swPad2.isChecked());
        editor.putBoolean(Helper.numBlood, swBlood.isChecked());
        // Saves the counter as shown, not the billed minimum: 3 meters is stored as 3, though
        // CalcPrice charged for 6.
        editor.putInt(Helper.numCarpetMeters, Integer.valueOf(textCarpetMeters.getText().toString()));
        editor.putInt(Helper.totalPrice, totalPrice);
        editor.apply();

        startActivity(new Intent(this, SelectDateActivity.class));
    }
}
