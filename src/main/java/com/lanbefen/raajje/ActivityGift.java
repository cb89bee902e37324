/*
 * Sets up the gift-card screen: applies the stored night mode and bar colours, installs a toolbar
 * with an up arrow, and adds GiftFragment into gift_container. showLoading and showDialog work as
 * a pair: showDialog passes the spinner that showLoading stored to UiUtils.showMessageDialog,
 * which dismisses it before showing the message. Back and up both lead to ActivityMain instead of
 * returning through the back stack.
 */
package com.lanbefen.raajje;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * Gift cards: hosts GiftFragment under a toolbar whose title is the chosen category.
 */
public class ActivityGift extends AppCompatActivity {

    ProgressDialog progressDialog;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);
        // Reads the same "RECHARGE" preferences file the other screens use; dark_mode and
        // nav_color both default to off.
        prefs = getSharedPreferences("RECHARGE", MODE_PRIVATE);
        if (prefs.getBoolean("dark_mode", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            UiUtils.setLightStatusBar(this);
        }
        UiUtils.setStatusBarColor(this, R.color.cardLight);
        if (prefs.getBoolean("nav_color", false)) {
            UiUtils.applyNavigationBarColor(this);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Gift Cards");
        getSupportFragmentManager().beginTransaction().add(R.id.gift_container, new GiftFragment()).commit();
    }

    public void showLoading() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showDialog(String message, boolean error) {
        UiUtils.showMessageDialog(this, message, error, progressDialog);
    }

    @Override
    public void onBackPressed() {
        // Starts ActivityMain with NAVIGATION set to "1" and then finishes this screen, so back
        // never returns here.
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.putExtra("NAVIGATION", "1");
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same route as the back key, and returning true marks
        // the event handled.
        onBackPressed();
        return true;
    }
}
