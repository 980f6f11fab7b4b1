/*
 * Robolectric tests that launch SplashScreenActivity and check what follows it. One test checks
 * that HelloAudioService starts unless the audio preference turns it off. Two tests check that
 * LoginActivity comes next, both when no token is saved and when a token is saved but there is no
 * network. The onClickHandlers helper walks the view tree to count the welcome screen's tappable
 * views.
 */
package com.lorvelin.android.myoncalldoc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.lorvelin.android.myoncalldoc.fragments.utils.HelloAudioService;
import com.lorvelin.android.myoncalldoc.model.constants.Preference;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void withoutTokenTheStartEndsOnTheWelcomeScreenWithItsFiveEntries() {
        start(SplashScreenActivity.class);
        // The shadow application records each service start, so the first recorded start must be
        // the hello-audio service.
        assertEquals(HelloAudioService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        LoginActivity login = next(LoginActivity.class);
        List<String> handlers = new ArrayList<>();
        onClickHandlers(login.getWindow().getDecorView(), handlers);
        // Counts visible, clickable views that have a click listener anywhere under the decor
        // view.
        assertEquals(5, handlers.size());
    }

    @Test
    public void theJingleSwitchOffStartsNoHelloAudio() {
        // commit() writes synchronously, so the preference is stored before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Preference.AUDIO, Context.MODE_PRIVATE)
                .edit().putString(Preference.AUDIO_OFF, "1").commit();
        start(SplashScreenActivity.class);
        // Null means no service start was recorded at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aSavedTokenWithoutNetworkShowsTheWelcomeScreen() {
        new UserVO().setToken("saved-token", true, RuntimeEnvironment.getApplication());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(SplashScreenActivity.class);
        // The test has no assertion of its own; it passes only if next finds LoginActivity.
        next(LoginActivity.class);
    }

    /**
     * Depth-first walk. Children are visited even when their parent is not visible, because the
     * visibility check only decides whether a view is added. A view without an id is still
     * counted, and its entry is "-1" (View.NO_ID).
     */
    private static void onClickHandlers(View view, List<String> handlers) {
        if (view.getVisibility() == View.VISIBLE && view.isClickable() && view.hasOnClickListeners()) {
            handlers.add(String.valueOf(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                onClickHandlers(((ViewGroup) view).getChildAt(i), handlers);
            }
        }
    }
}
