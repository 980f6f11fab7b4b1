package com.lorvelin.android.myoncalldoc.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.lorvelin.android.myoncalldoc.R;

/**
 * Base of the app's screens: sets the layout given by getContentView and, unless a subclass
 * overrides prepareToolbar, uses the layout's R.id.toolbar as the action bar with an up button.
 * Subclasses handle android.R.id.home themselves.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        prepareToolbar();
    }

    protected abstract int getContentView();

    protected void prepareToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
}
