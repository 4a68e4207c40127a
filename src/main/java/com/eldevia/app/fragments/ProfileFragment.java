/*
 * Shows the stored customer's name, mobile number and city, and offers four rows: open the company
 * website, open the rules screen, or dial one of two fixed numbers. The profile values are read
 * from the main preferences once in onCreateView. Changes saved elsewhere appear only when the
 * view is created again.
 */
package com.eldevia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eldevia.app.R;
import com.eldevia.app.activities.RulesActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Customer;

public class ProfileFragment extends Fragment {

    SharedPreferences mainShared;

    TextView tvPersonelName,tvMobile,tvCityName;
    LinearLayout llViewWeb,llRules,llCallSupport,llEmployee;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        mainShared = getActivity().getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);
        View inflatedView = layoutInflater.inflate(R.layout.fragment_profile, viewGroup, false);
        llCallSupport= inflatedView.findViewById(R.id.ll_call_support);
        llViewWeb= inflatedView.findViewById(R.id.ll_view_web);
        llEmployee= inflatedView.findViewById(R.id.ll_employee);
        llRules= inflatedView.findViewById(R.id.ll_rules);
        tvPersonelName = inflatedView.findViewById(R.id.tv_personel_name);
        tvMobile = inflatedView.findViewById(R.id.tv_mobile);
        tvCityName = inflatedView.findViewById(R.id.tv_city_name);
        // Dashes are shown when a key is absent from the main preferences.
        tvPersonelName.setText(mainShared.getString(Customer.fullname, "-------"));
        tvMobile.setText(mainShared.getString(Customer.mobile, "--------"));
        tvCityName.setText(mainShared.getString(Customer.city_name, "--------"));

        llViewWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ACTION_VIEW intent with an http URI lets the system choose a browser.
                // startActivity throws ActivityNotFoundException if no installed app can handle
                // the intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.cleaning-company.example"));
                startActivity(intent);
            }
        });
        llRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RulesActivity.class));
            }
        });
        llCallSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only puts the number into the dialer and leaves placing the call to
                // the user, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:02100000000"));
                startActivity(intent);
            }
        });
        llEmployee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dial flow as the support row, but with a second fixed number.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:09120000000"));
                startActivity(intent);
            }
        });

        return inflatedView;
    }


}
