/*
 * Downloads an organization logo through the shared image loader and keeps its URI in private
 * shared preferences, so later screens can read it back. The URI is stored only after loading
 * completes. Clearing it writes null under the same key, which makes getOrganizationLogoUri return
 * null again.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class SplashService {

    private static final String TAG = "" + SplashService.class;
    private static final String PREFERENCES_NAME = "SplashServicePreferences";
    private static final String LOGO_URI_KEY = "logoUriKey";

    @Nullable
    public static String getOrganizationLogoUri(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // null is the default, returned both before any save and after removeOrganizationLogoUri.
        return sharedPreferences.getString(LOGO_URI_KEY, null);
    }

    public static void saveOrganizationLogoUri(String logoUri, Context context) {
        Log.d(TAG, "Saving organization logo: " + logoUri);
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously and returns before the value reaches disk, but reads in this
        // process see the new value at once.
        sharedPreferences.edit().putString(LOGO_URI_KEY, logoUri).apply();
    }

    public static void removeOrganizationLogoUri(Context context) {
        // Putting a null string removes the key, so the null default applies on the next read.
        saveOrganizationLogoUri(null, context);
    }

    public static void loadOrganizationLogo(String logoUrl, final Context context) {
        Log.d(TAG, "Loading organization logo: " + logoUrl);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader must be configured before use, so WebService sets it up on the first call.
        if(!imageLoader.isInited()) {
            WebService.getInstance().initImageLoader(context);
        }
        // Clearing the disk cache first makes the logo be fetched again instead of read from
        // cache.
        imageLoader.clearDiskCache();
        imageLoader.loadImage(logoUrl, new DisplayImageOptions.Builder().cacheOnDisk(true).build(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.d(TAG, "Loading failed for : " + imageUri);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(TAG, "Loading complete for: " + imageUri);
                // Only a successful load saves the URI; a failure keeps whatever value was stored
                // before.
                saveOrganizationLogoUri(imageUri, context);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
}
