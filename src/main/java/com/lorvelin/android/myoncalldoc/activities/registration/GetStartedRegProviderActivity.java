package com.lorvelin.android.myoncalldoc.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;

/**
 * Intro screen for providers, opened by "become a provider" on the login screen. Its button
 * starts the provider registration.
 */
public class GetStartedRegProviderActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.get_started_reg_provider_title);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_get_started_reg_provider;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back key and returns to the login screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler of the get-started button.
     */
    public void getStarted(View view) {
        Intent intent = new Intent(this, RegistrationProviderActivity.class);
        startActivity(intent);
    }
}
