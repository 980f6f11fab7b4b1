/*
 * Screen whose layout and toolbar (with an up button) are set by BaseToolbarActivity during
 * super.onCreate, from the layout id given by getContentView. Each open method starts one
 * information page with an explicit intent and does not call finish, so pressing back on a page
 * returns here.
 */
package com.lorvelin.android.myoncalldoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.info.ContactUsActivity;
import com.lorvelin.android.myoncalldoc.activities.info.DisclaimersActivity;
import com.lorvelin.android.myoncalldoc.activities.info.FAQActivity;
import com.lorvelin.android.myoncalldoc.activities.info.TelemedicineActivity;
import com.lorvelin.android.myoncalldoc.activities.info.TermsActivity;

/**
 * Info hub opened from the "info" menu items. Each row opens one of the information pages; the
 * hub stays on the back stack underneath.
 */
public class InfoActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which has already installed the toolbar as the action bar, so
        // the title appears on the toolbar.
        setTitle(R.string.action_info);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_info;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            // onBackPressed finishes this hub and returns to whichever screen opened it.
            onBackPressed();
            return true;
        }

        // Any other item goes to the default AppCompat handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public with a single View parameter, the form an android:onClick handler in a layout must
     * have.
     */
    public void openFAQ(View view) {
        startActivity(new Intent(this, FAQActivity.class));
    }

    public void openTerms(View view) {
        startActivity(new Intent(this, TermsActivity.class));
    }

    public void openDisclaimers(View view) {
        startActivity(new Intent(this, DisclaimersActivity.class));
    }

    public void openTelemedicine(View view) {
        startActivity(new Intent(this, TelemedicineActivity.class));
    }

    public void openContactUs(View view) {
        startActivity(new Intent(this, ContactUsActivity.class));
    }
}
