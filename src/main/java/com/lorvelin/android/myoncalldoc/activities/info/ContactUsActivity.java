/*
 * Shows the contact layout with its menu, and the toolbar up button behaves like the back button.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.view.Menu;
import android.view.MenuItem;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;

public class ContactUsActivity extends BaseToolbarActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_us, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is turned into a plain back press, so it returns to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_contact_us;
    }


}
