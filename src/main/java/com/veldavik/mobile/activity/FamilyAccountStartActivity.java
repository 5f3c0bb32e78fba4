/*
 * Entry screen offering to join an existing family or create a new one; each choice opens its
 * screen and closes this one.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;

public class FamilyAccountStartActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_family_start);
        setupUI(findViewById(R.id.parent));
    }

    public void onJoinFamilyClick(View view) {
        Intent intent = new Intent(this, JoinFamilyAccountActivity.class);
        startActivity(intent);
        finish();
    }

    public void onCreateFamilyClick(View v) {
        Intent intent = new Intent(this, FamilyAccountCreateActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Back opens the family selection screen and closes this one.
     */
    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }

}
