/*
 * Launch screen that routes the user onward. A deep link containing /confirm/ or /resetting/reset/
 * is forwarded to email confirmation or password reset, and the splash ends at once. Otherwise a
 * greeting plays unless it is muted, and after 2000 ms the screen either shows the organization
 * logo or goes straight on. The logo is shown with a slide-out and slide-in pair followed by a
 * further 1800 ms pause. startMainActivity then rebuilds the image loader and opens login or the
 * provider or patient main screen based on the stored token and connectivity. It also finishes the
 * splash and starts the network status service.
 */
package com.lorvelin.android.myoncalldoc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.ConfirmEmailActivity;
import com.lorvelin.android.myoncalldoc.activities.info.EditHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.ResetPasswordActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.HelloAudioService;
import com.lorvelin.android.myoncalldoc.model.constants.Preference;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.NetStatusService;
import com.lorvelin.android.myoncalldoc.services.NetworkService;
import com.lorvelin.android.myoncalldoc.services.SplashService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class SplashScreenActivity extends BaseToolbarActivity {

    private static final String TAG = "" + SplashScreenActivity.class;

    /**
     * Static singleton shared with the rest of the app; it is initialised here with defaults and
     * later destroyed and initialised again in reinitImageLoader.
     */
    private static final ImageLoader mImageLoader = ImageLoader.getInstance();

    private ImageView mMyOnCallDocLogoView;
    private ImageView mOrganizationLogoView;
    private RelativeLayout mOrganizationLogoLayout;
    /** Runs the delayed start; what it holds is dropped when the screen goes. */
    private final Handler mStartHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default configuration only needs to last for the splash logo, because
        // reinitImageLoader replaces it before leaving.
        mImageLoader.init(ImageLoaderConfiguration.createDefault(this));

        mMyOnCallDocLogoView = (ImageView) findViewById(R.id.myoncalldocLogo);
        mOrganizationLogoView = (ImageView) findViewById(R.id.organizationLogo);
        mOrganizationLogoLayout = (RelativeLayout) findViewById(R.id.organizationLogoLayout);

        // Set on every launch before any routing, so it still applies when a deep link ends the
        // splash early.
        EditHealthHistoryActivity.setShouldStart(this, true);

        // This is only a warning and the splash continues; checkToken later sends an offline user
        // to the login screen through a separate connectivity check.
        if (!isConnectedToInternet()) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        }

        // Links are matched by substring and /confirm/ is tested first, so a link containing both
        // paths opens ConfirmEmailActivity with the original URI.
        if (getIntent() != null && getIntent().getDataString() != null) {
            String link = getIntent().getDataString();
            Log.d(TAG, "We got link");
            if (link.contains("/confirm/")) {
                Intent intent = new Intent(this, ConfirmEmailActivity.class);
                intent.setData(getIntent().getData());
                startActivity(intent);
                // finish and return skip the audio, the animations and the delayed start; nothing
                // has been posted to the handler yet, so nothing is left pending.
                finish();
                return;
            } else if (link.contains("/resetting/reset/")) {
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                intent.setData(getIntent().getData());
                startActivity(intent);
                finish();
                return;
            }
        }

        playHelloAudio();
        final Animation slideOutAnimation = prepareSplashAnimation();

        // After 2000 ms the organization logo decides the path: with a URI the animation chain
        // ends in startMainActivity from the slide-in listener, and with none the main flow starts
        // at once.
        mStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String logoUri = SplashService.getOrganizationLogoUri(SplashScreenActivity.this);
                if (logoUri != null) {
                    mImageLoader.displayImage(logoUri, mOrganizationLogoView);
                    mMyOnCallDocLogoView.startAnimation(slideOutAnimation);
                } else {
                    startMainActivity();
                }
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForCrashes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balanced with the registration done in onResume through checkForCrashes, and gated by
        // the same build-type test.
        unregisterManagers();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, both the 2000 ms start and the 1800 ms
        // follow-up, so neither runs startMainActivity after destruction.
        mStartHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void prepareToolbar() {
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_splash_screen;
    }

    /**
     * The two animations are chained through listeners. Starting the slide-out starts the slide-in
     * of the organization layout, and the end of the slide-in schedules startMainActivity 1800 ms
     * later. The caller starts the returned slide-out.
     */
    private Animation prepareSplashAnimation() {
        Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_slide_out);
        final Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_slide_in);

        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The organization layout becomes visible only once its slide-in begins.
                mOrganizationLogoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mStartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startMainActivity();
                    }
                }, 1800);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mOrganizationLogoLayout.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The app logo is taken out of the layout once it has slid out.
                mMyOnCallDocLogoView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return slideOutAnimation;
    }

    /**
     * checkToken starts the next screen and finishes this one; the status service is started
     * afterwards within the same call.
     */
    private void startMainActivity() {
        reinitImageLoader();
        checkToken();
        startNetStateService();
    }

    private void reinitImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The library ignores init on a loader that is already initialised, and onCreate already
        // initialised it, so it is destroyed first.
        imageLoader.destroy();
        WebService.getInstance().initImageLoader(this);
    }

    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as connected; a null result means there is no
        // active network.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void checkToken() {
        UserVO me = UserVO.create(this);
        // A missing token or no network both lead to login, so an offline user with a stored token
        // still lands on the login screen.
        if (me.getToken(this) == null || !NetworkService.isInternetAvailable(this)) {
            startLoginActivity();
        } else {
            // Stored before goToLoggedInScreen reads the user back through getMe.
            UserVO.setMe(me);
            goToLoggedInScreen();
        }
        // Finished in both branches so Back from the next screen does not return to the splash.
        this.finish();
    }

    private void goToLoggedInScreen() {
        // The isProvider flag alone picks between the two main screens.
        if (UserVO.getMe(this).isProvider) {
            startMainProviderActivity();
        } else {
            startMainPatientActivity();
        }
    }

    private void startMainProviderActivity() {
        Intent intent = new Intent(this, MainProviderActivity.class);
        this.startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        this.startActivity(intent);
    }

    private void startMainPatientActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, MainPatientActivity.class);
        SplashScreenActivity.this.startActivity(intent);
    }

    private void playHelloAudio() {
        SharedPreferences preferences = getSharedPreferences(Preference.AUDIO, MODE_PRIVATE);
        String flag = preferences.getString(Preference.AUDIO_OFF, "");
        // Audio plays unless the stored flag is exactly "1"; if the preference was never written,
        // the greeting still plays.
        if (!flag.equals("1")) {
            Intent playAudioIntent = new Intent(this, HelloAudioService.class);
            startService(playAudioIntent);
        }
    }

    private void startNetStateService() {
        Intent netStatusService = new Intent(this, NetStatusService.class);
        this.startService(netStatusService);
    }

    private void checkForCrashes() {
        // Update and crash reporting are registered only for the _test and release build types;
        // every other build type skips both.
        if (BuildConfig.BUILD_TYPE.equals("_test") || BuildConfig.BUILD_TYPE.equals("release")) {
            UpdateManager.register(this, BuildConfig.HOCKEY_APP_ID);
            CrashManager.register(this, BuildConfig.HOCKEY_APP_ID);
        }
    }

    private void unregisterManagers() {
        if (BuildConfig.BUILD_TYPE.equals("_test") || BuildConfig.BUILD_TYPE.equals("release")) {
            UpdateManager.unregister();
        }
    }
}
