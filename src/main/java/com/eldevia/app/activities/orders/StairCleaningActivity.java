/*
 * Order screen for stair cleaning: plus and minus handlers adjust floor, unit and parking counts
 * shown as text, and two switches add wall and ceiling cleaning. Every change calls CalcPrice,
 * which picks a base price from preferences by floors and units and adds the extras. initControls
 * clears the order preferences first, so only this order's values are saved. btnNext_OnClick
 * stores the counts, switches and total in them and opens SelectDateActivity.
 */
package com.eldevia.app.activities.orders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Price;
import com.eldevia.app.mylibs.Toasty;

public class StairCleaningActivity extends AppCompatActivity {

    TextView tvFloors,tvUnits,tvParkings,textPrice;
    SwitchMaterial swWall,swCeil;

    /**
     * Bounds are applied only by the plus and minus handlers; the starting values come from the
     * layout text.
     */
    int minFloor = 3;
    int maxFloor = 6;

    int minUnit = 1;
    int maxUnit = 4;

    int minParking = 0;
    int maxParking = 2;

    SharedPreferences orderShared;
    SharedPreferences mainShared;

    /**
     * Last value computed by CalcPrice, read by btnNext_OnClick.
     */
    int totalPrice = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stair_cleaning);
        initControls();
        // Computes the starting price from the layout's default counts.
        CalcPrice();

    }

    private void initControls() {
        tvFloors = findViewById(R.id.text_floors);
        tvUnits = findViewById(R.id.text_units);
        tvParkings = findViewById(R.id.text_units_parking);

        swCeil = findViewById(R.id.sw_ceil);
        swWall= findViewById(R.id.sw_wall);

        textPrice = findViewById(R.id.text_price);
        orderShared = getSharedPreferences(Helper.prefHouseCleaning,MODE_PRIVATE);
        //تمام تنظیمات قدیمی در خصوص سفارش جارو شود
        SharedPreferences.Editor editor = orderShared.edit();
        // Clears every key in the order preferences, so values left from an earlier order (type,
        // date, cleaner) do not carry into this one.
        editor.clear();
        editor.apply();
        mainShared = getSharedPreferences(Helper.prefName,MODE_PRIVATE);

        // Toggling either switch changes the extras, so the total is recomputed.
        swWall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CalcPrice();
            }
        });

        swCeil.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CalcPrice();
            }
        });
    }
    /**
     * Decrement is kept only if it stays at or above minUnit, e.g. 1 becomes 0, which is rejected,
     * so 1 stays. Parse errors are ignored and the price is still recomputed.
     */
    public void imageMinus2_OnClickListener(View view) {
        try {
            int units = Integer.valueOf(tvUnits.getText().toString());
            units --;
            if(units>=minUnit)
                tvUnits.setText(Integer.toString(units));
        }catch (Exception es){}
        CalcPrice();
    }
    /**
     * A total of 0 or less blocks continuing; this happens when no stored prices exist, since
     * every lookup defaults to 0.
     */
    public void btnNext_OnClick(View view) {
        if(totalPrice<=0){
            Toasty.error(this,"قیمت ها موجود نیستند");
            return;
        }

        SharedPreferences.Editor ed = orderShared.edit();
        ed.putString(Helper.orderType,Helper.orderTypeStairCleaning);
        // Counts are read back from the displayed text, the same source CalcPrice uses.
        ed.putInt(Helper.numUnits, Integer.valueOf(tvUnits.getText().toString()));
        ed.putInt(Helper.numFloors,Integer.valueOf(tvFloors.getText().toString()));
        ed.putInt(Helper.numParkings,Integer.valueOf(tvParkings.getText().toString()));
        ed.putBoolean(Helper.hasWall,swWall.isChecked());
        ed.putBoolean(Helper.hasCeil,swCeil.isChecked());
        ed.putInt(Helper.totalPrice,totalPrice);
        ed.apply();
        startActivity(new Intent(this,SelectDateActivity.class));
    }
    /**
     * Increment is kept only if it stays at or below maxUnit, e.g. 4 becomes 5, which is rejected,
     * so 4 stays.
     */
    public void imagePlus2_OnClickListener(View view) {
        int units = Integer.valueOf(tvUnits.getText().toString());
        units ++;
        if(units<=maxUnit)
            tvUnits.setText(Integer.toString(units));
        CalcPrice();

    }
    public void imageMinus_OnClickListener(View view) {
        try {
            int floors = Integer.valueOf(tvFloors.getText().toString());
            floors --;
            if(floors>=minFloor)
                tvFloors.setText(Integer.toString(floors));
        }catch (Exception es){}
        CalcPrice();
    }
    public void imagePlus_OnClickListener(View view) {
        int floors = Integer.valueOf(tvFloors.getText().toString());
        floors ++;
        if(floors<=maxFloor)
            tvFloors.setText(Integer.toString(floors));
        CalcPrice();
    }
    public void imageMinusParking_OnClickListener(View view) {

        try {
            int parkings = Integer.valueOf(tvParkings.getText().toString());
            parkings --;
            if(parkings>=minParking)
                tvParkings.setText(Integer.toString(parkings));
        }catch (Exception es){}
        CalcPrice();
    }
    public void imagePlusParking_OnClickListener(View view) {
        int parkings = Integer.valueOf(tvParkings.getText().toString());
        parkings ++;
        if(parkings<=maxParking)
            tvParkings.setText(Integer.toString(parkings));
        CalcPrice();

    }

    /**
     * Reads the counts from the TextViews and all prices from the main preferences, then builds
     * the total from a base price plus extras.
     */
    private void CalcPrice() {
        int floors = Integer.valueOf(tvFloors.getText().toString());
        int units = Integer.valueOf(tvUnits.getText().toString());
        int parkings = Integer.valueOf(tvParkings.getText().toString());
        boolean hasWall = swWall.isChecked();
        boolean hasCeil = swCeil.isChecked();

        // One stored base price for each floors-by-units pair, 3–6 floors by 1–4 units; a missing
        // key gives 0.
        int price_stairs_3_1 = mainShared.getInt(Price.stairs_3_1,0);
        int price_stairs_3_2 = mainShared.getInt(Price.stairs_3_2,0);
        int price_stairs_3_3 = mainShared.getInt(Price.stairs_3_3,0);
        int price_stairs_3_4 = mainShared.getInt(Price.stairs_3_4,0);

        int price_stairs_4_1 = mainShared.getInt(Price.stairs_4_1,0);
        int price_stairs_4_2 = mainShared.getInt(Price.stairs_4_2,0);
        int price_stairs_4_3 = mainShared.getInt(Price.stairs_4_3,0);
        int price_stairs_4_4 = mainShared.getInt(Price.stairs_4_4,0);

        int price_stairs_5_1 = mainShared.getInt(Price.stairs_5_1,0);
        int price_stairs_5_2 = mainShared.getInt(Price.stairs_5_2,0);
        int price_stairs_5_3 = mainShared.getInt(Price.stairs_5_3,0);
        int price_stairs_5_4 = mainShared.getInt(Price.stairs_5_4,0);

        int price_stairs_6_1 = mainShared.getInt(Price.stairs_6_1,0);
        int price_stairs_6_2 = mainShared.getInt(Price.stairs_6_2,0);
        int price_stairs_6_3 = mainShared.getInt(Price.stairs_6_3,0);
        int price_stairs_6_4 = mainShared.getInt(Price.stairs_6_4,0);

        int price_extra_parking = mainShared.getInt(Price.extra_parking,0);
        int price_wall_cleaning = mainShared.getInt(Price.wall_cleaning,0);
        int price_ceil = mainShared.getInt(Price.ceil_price,0);
        int price_ceil_2 = mainShared.getInt(Price.ceil_price_2,0);



        // Within the handler bounds, exactly one of these sixteen branches matches.
        if(floors==3 && units==1){
            totalPrice = price_stairs_3_1;
        }else if(floors==3 && units==2){
            totalPrice = price_stairs_3_2;
        }else if(floors==3 && units==3){
            totalPrice = price_stairs_3_3;
        }else if(floors==3 && units==4){
            totalPrice = price_stairs_3_4;
        } else
        if(floors==4 && units==1){
        totalPrice = price_stairs_4_1;
    }else if(floors==4 && units==2){
        totalPrice = price_stairs_4_2;
    }else if(floors==4 && units==3){
        totalPrice = price_stairs_4_3;
    }else if(floors==4 && units==4){
        totalPrice = price_stairs_4_4;
    }else
        if(floors==5 && units==1){
            totalPrice = price_stairs_5_1;
        }else if(floors==5 && units==2){
            totalPrice = price_stairs_5_2;
        }else if(floors==5 && units==3){
            totalPrice = price_stairs_5_3;
        }else if(floors==5 && units==4){
            totalPrice = price_stairs_5_4;
        }else
        if(floors==6 && units==1){
            totalPrice = price_stairs_6_1;
        }else if(floors==6 && units==2){
            totalPrice = price_stairs_6_2;
        }else if(floors==6 && units==3){
            totalPrice = price_stairs_6_3;
        }else if(floors==6 && units==4){
            totalPrice = price_stairs_6_4;
        }
        // Example: 4 floors, 2 units, 1 parking, wall and ceiling on gives stairs_4_2 +
        // 1×extra_parking + 4×wall_cleaning + ceil_price_2.
        totalPrice += parkings * price_extra_parking;

        if(hasWall){
            totalPrice += floors * price_wall_cleaning;
        }
        if(hasCeil){
            // Ceiling cleaning uses one price for a single unit and ceil_price_2 for two or more.
            if(units==1){
                totalPrice+=price_ceil;
            }else {
                totalPrice+=price_ceil_2;
            }
        }
        // The price is shown only when positive; otherwise the text view keeps whatever it showed
        // before.
        if(totalPrice>0){
            textPrice.setText(Helper.GetPriceText(totalPrice));
            textPrice.setVisibility(View.VISIBLE);
        }
    }
}
