/*
 * Shows a telemedicine page bundled in the app's assets inside a WebView, under the shared
 * toolbar. It inflates its own menu; the home item behaves like back and any other item goes to
 * the base class.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;

/**
 * A simple {@link BaseToolbarActivity} subclass.
 *
 */
public class TelemedicineActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/telemedicine.html");
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_telemedicine;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.telemedicine, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Home acts as back and reports the item as handled. All other ids defer to the superclass
        // result.
        if (id == android.R.id.home) {
            super.onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
