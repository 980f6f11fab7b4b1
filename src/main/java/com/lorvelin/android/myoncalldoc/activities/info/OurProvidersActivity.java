/*
 * Hosts the provider search screen. onCreate places a new SearchProviderFragment in the layout's
 * fragmentContainer, and the toolbar menu handles back navigation and opens InfoActivity from its
 * info item.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.InfoActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.SearchProviderFragment;

public class OurProvidersActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SearchProviderFragment searchProviderFragment = new SearchProviderFragment();
        // replace swaps out any fragment already in the container, so each time onCreate runs, the
        // container holds a single search fragment rather than a stack of them.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, searchProviderFragment).commit();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_our_providers;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.our_providers, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the home, settings and info branches all report the item as handled.
        // Only the default branch asks the superclass.
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.action_settings:
                break;
            // The info item opens InfoActivity on top of this screen without finishing it, so back
            // returns here.
            case R.id.actionInfo:
                startInfoActivity();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void startInfoActivity() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }
}
