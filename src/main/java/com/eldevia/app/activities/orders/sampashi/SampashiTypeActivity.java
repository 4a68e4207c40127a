/*
 * Starts an order and records what the order is for. On creation it clears everything in the
 * Helper.prefHouseCleaning preferences. On Next it stores the checked radio button's text, the
 * order type and a zero total price. It then opens SampashiMeterActivity, which adds the size to
 * the same file.
 */
package com.eldevia.app.activities.orders.sampashi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.mylibs.Toasty;

public class SampashiTypeActivity extends AppCompatActivity {

    RadioButton rdoSoosk,rdoMouse,rdoAnt,rdoKane,rdoSas;

    SharedPreferences orderShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sampashi_type);

        orderShared = getSharedPreferences(Helper.prefHouseCleaning, MODE_PRIVATE);

        rdoSoosk = findViewById(R.id.rdo_soosk);
        rdoMouse = findViewById(R.id.rdo_mouse);
        rdoAnt = findViewById(R.id.rdo_ant);
        rdoKane = findViewById(R.id.rdo_kane);
        rdoSas = findViewById(R.id.rdo_sas);

        //clear stored orders in shared preference
        SharedPreferences.Editor editor = orderShared.edit();
        editor.clear();
        editor.apply();
    }

    public void btnNext_OnClick(View view) {
        String typeText;
        // The saved value is the button's displayed text, not a fixed code, so it follows whatever
        // label the layout shows.
        if (rdoSoosk.isChecked()) {
            typeText = rdoSoosk.getText().toString();
        } else if (rdoMouse.isChecked()) {
            typeText = rdoMouse.getText().toString();
        } else if (rdoAnt.isChecked()) {
            typeText = rdoAnt.getText().toString();
        } else if (rdoKane.isChecked()) {
            typeText = rdoKane.getText().toString();
        } else if (rdoSas.isChecked()) {
            typeText = rdoSas.getText().toString();
        } else {
            Toasty.error(this, "لطفا یک مورد را انتخاب کنید");
            return;
        }

        SharedPreferences.Editor editor = orderShared.edit();
        editor.putString(Helper.sampashiType, typeText);
        editor.putString(Helper.orderType,Helper.orderTypeSampashi);
        // The type, the order type and the reset price of 0 are written in one apply, before the
        // size step adds its value.
        editor.putInt(Helper.totalPrice,0);
        editor.apply();
        startActivity(new Intent(this, SampashiMeterActivity.class));
    }


}
