package com.valvodex.companion.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.ui.onboarding.OnboardingActivity;
import com.valvodex.companion.utils.SharedPreferencesHelper;

/**
 * The launcher: the intro on a first start, the main screen once onboarding has been done.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showOnboarding = new SharedPreferencesHelper(this).getShowOnboarding();
        startActivity(new Intent(this, showOnboarding ? OnboardingActivity.class : MainActivity.class));
        finish();
    }
}
