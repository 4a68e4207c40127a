/*
 * Records the size of the place for this order as the next step after SampashiTypeActivity. The
 * user picks one of six radio buttons, and btnNext_OnClick turns that choice into a fixed label.
 * It saves the label under Helper.sampashiMeter in the Helper.prefHouseCleaning preferences, then
 * opens SelectDateActivity.
 */
package com.eldevia.app.activities.orders.sampashi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.activities.orders.SelectDateActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.mylibs.Toasty;

public class SampashiMeterActivity extends AppCompatActivity {

    /**
     * The six size choices. btnNext_OnClick tests them in this order, so the first checked button
     * decides the label.
     */
    RadioButton rdo100,rdo100150,rdo150200,rdo200250,rdo250300,rdo300;

    SharedPreferences mainShared;
    SharedPreferences orderShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sampashi_meter);
        initControls();
    }

    private void initControls() {
        rdo100 = findViewById(R.id.rdo_100);
        rdo100150 = findViewById(R.id.rdo_100_150);
        rdo150200 = findViewById(R.id.rdo_150_200);
        rdo200250 = findViewById(R.id.rdo_200_250);
        rdo250300 = findViewById(R.id.rdo_250_300);
        rdo300 = findViewById(R.id.rdo_300);

        mainShared = getSharedPreferences(Helper.prefName,MODE_PRIVATE);
        // This is the same file that SampashiTypeActivity clears and fills, so the size is added
        // to that step's saved values.
        orderShared = getSharedPreferences(Helper.prefHouseCleaning,MODE_PRIVATE);
    }

    public void btnNext_OnClick(View view) {
        // With no button checked, an error toast is shown and the method returns before anything
        // is saved or any screen is opened.
        String sizeText;
        if (rdo100.isChecked()) {
            sizeText = "زیر 100 متر";
        } else if (rdo100150.isChecked()) {
            sizeText = "100 الی 150 متر";
        } else if (rdo150200.isChecked()) {
            sizeText = "150 الی 200 متر";
        } else if (rdo200250.isChecked()) {
            sizeText = "200 الی 250 متر";
        } else if (rdo250300.isChecked()) {
            sizeText = "250 الی 300 متر";
        } else if (rdo300.isChecked()) {
            sizeText = "300 الی 350 متر";
        } else {
            Toasty.error(this, "لطفا متراژ محل مورد نظر جهت سمپاشی را انتخاب کنید");
            return;
        }

        SharedPreferences.Editor editor = orderShared.edit();
        editor.putString(Helper.sampashiMeter,sizeText);
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next screen can read the value right away.
        editor.apply();
        startActivity(new Intent(this, SelectDateActivity.class));
    }
}
