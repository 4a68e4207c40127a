/*
 * Shows the rules layout; the start button's handler finishes the activity, returning to the
 * screen beneath it.
 */
package com.eldevia.app.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;

public class RulesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
    }

    public void buttonStart_OnClick(View view) {
        finish();
    }
}
