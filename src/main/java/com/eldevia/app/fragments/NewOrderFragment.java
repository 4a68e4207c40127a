/*
 * Shows the new-order menu as five cards, and each card opens a different order screen. Every
 * card's click handler first stores -1 under Helper.createdOrderId in the main preferences and
 * removes every key from the order preferences file, so the next screen starts from an empty
 * draft. Only then does it start its activity. Both preference handles are fetched once in
 * onCreateView and shared by all five listeners.
 */
package com.eldevia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.eldevia.app.R;
import com.eldevia.app.activities.orders.HouseCleaningActivity;
import com.eldevia.app.activities.orders.StairCleaningActivity;
import com.eldevia.app.activities.orders.sampashi.SampashiTypeActivity;
import com.eldevia.app.activities.orders.sofa.SofaCleaningActivity;
import com.eldevia.app.activities.orders.vaccum.VaccumActivity;
import com.eldevia.app.classes.Helper;

public class NewOrderFragment extends Fragment {

    CardView cardViewHouseCleaning, cardViewStairCleaning, cardViewSampashi, cardViewSofa, cardViewVaccum;
    /**
     * Main app preferences; this fragment only writes the created-order id key.
     */
    SharedPreferences mainShared;
    /**
     * Order-draft preferences. All five cards clear this same file, named by
     * Helper.prefHouseCleaning, whichever order type they open.
     */
    SharedPreferences orderShared;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // getActivity() is non-null only while the fragment is attached, which holds during
        // onCreateView, so the handles are fetched here and not in field initializers.
        mainShared = getActivity().getSharedPreferences(Helper.prefName, Context.MODE_PRIVATE);
        orderShared = getActivity().getSharedPreferences(Helper.prefHouseCleaning, Context.MODE_PRIVATE);


        View inflatedView = layoutInflater.inflate(R.layout.fragment_new_order, viewGroup, false);

        cardViewHouseCleaning = inflatedView.findViewById(R.id.card_house_cleaning);
        cardViewStairCleaning = inflatedView.findViewById(R.id.card_staircase_cleaning);
        cardViewSampashi = inflatedView.findViewById(R.id.card_sampashi);
        cardViewSofa = inflatedView.findViewById(R.id.card_sofa);
        cardViewVaccum = inflatedView.findViewById(R.id.card_vaccum);

        cardViewSofa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // -1 marks that no order has been created yet for the flow about to start. apply()
                // updates the in-memory preferences at once and writes to disk later, so the
                // activity started below already reads -1.
                SharedPreferences.Editor mainEditor = mainShared.edit();
                mainEditor.putInt(Helper.createdOrderId, -1);
                mainEditor.apply();

                // clear() drops every key in the order file, including values left by an earlier
                // unfinished order of another type, before the new screen reads it.
                SharedPreferences.Editor orderEditor = orderShared.edit();
                orderEditor.clear();
                orderEditor.apply();

                Intent intent = new Intent(getActivity(), SofaCleaningActivity.class);
                startActivity(intent);
            }
        });

        cardViewVaccum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor mainEditor = mainShared.edit();
                mainEditor.putInt(Helper.createdOrderId, -1);
                mainEditor.apply();

                SharedPreferences.Editor orderEditor = orderShared.edit();
                orderEditor.clear();
                orderEditor.apply();

                Intent intent = new Intent(getActivity(), VaccumActivity.class);
                startActivity(intent);
            }
        });

        cardViewHouseCleaning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor mainEditor = mainShared.edit();
                mainEditor.putInt(Helper.createdOrderId, -1);
                mainEditor.apply();

                SharedPreferences.Editor orderEditor = orderShared.edit();
                orderEditor.clear();
                orderEditor.apply();

                Intent intent = new Intent(getActivity(), HouseCleaningActivity.class);
                startActivity(intent);
            }
        });

        cardViewStairCleaning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor mainEditor = mainShared.edit();
                mainEditor.putInt(Helper.createdOrderId, -1);
                mainEditor.apply();

                SharedPreferences.Editor orderEditor = orderShared.edit();
                orderEditor.clear();
                orderEditor.apply();

                startActivity(new Intent(getActivity(), StairCleaningActivity.class));
            }
        });

        cardViewSampashi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor mainEditor = mainShared.edit();
                mainEditor.putInt(Helper.createdOrderId, -1);
                mainEditor.apply();

                SharedPreferences.Editor orderEditor = orderShared.edit();
                orderEditor.clear();
                orderEditor.apply();

                Intent intent = new Intent(getActivity(), SampashiTypeActivity.class);
                startActivity(intent);
            }
        });


        // inflate was called with attachToRoot false, so the view is returned detached and the
        // fragment manager adds it to viewGroup.
        return inflatedView;
    }
}
