/*
 * Shows a bundled FAQ page. The layout named by getContentView holds a WebView, onCreate loads
 * faq.html from the app's assets into it, and the toolbar's home button acts as back.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;

public class FAQActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/faq.html");
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_faq;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.faq, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The toolbar's up arrow reports android.R.id.home, and here it behaves like the back key.
        // Every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
