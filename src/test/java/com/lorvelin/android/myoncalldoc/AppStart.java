/*
 * Drives the app from its splash screen through each activity it starts, under Robolectric with
 * native graphics, against the local Backend. One loop builds and sets up each started activity.
 * It then runs the main looper in short steps until the app starts another activity or the waiting
 * rounds run out, and passes the finished screen to show. show prints the screen's class, title
 * and visible texts, collected depth-first by texts, and saves a PNG. Backend is stopped in a
 * finally block, so it also stops when a screen throws.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the backend replacement and launches SplashScreenActivity, as the launcher
 * does (or with the VIEW intent of -Durl=<link>), follows each activity the app starts, lets the main looper run while
 * replies arrive, prints each screen's activity, title and texts, and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        try {
            // When the url system property is set, the launch becomes a VIEW intent with that link
            // as its data; without it the intent is the plain explicit one the launcher would
            // send.
            String url = System.getProperty("url");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
            if (url != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            int screen = 0;
            // At most ten screens are followed, so an app that keeps starting activities still
            // ends the run; the loop also ends when a screen starts nothing.
            while (intent != null && screen < 10) {
                // The class comes from the intent's component name, so only explicit intents are
                // followed; setup() takes the activity through create, start and resume.
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                intent = null;
                // Up to 100 rounds, each of 100 ms of looper time plus a 20 ms real sleep so
                // replies from other threads can land: about 10 s of looper time per screen.
                for (int i = 0; i < 100 && intent == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    // An intent with no component is meant for another app; it is printed and
                    // skipped, so the wait goes on for the app's own next activity.
                    while (intent != null && intent.getComponent() == null) {
                        System.out.println("outside intent: " + intent);
                        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    }
                }
                // The capture comes after the wait, so the screen includes the replies that
                // arrived meanwhile; numbering starts at 1.
                show(activity, ++screen);
            }
        } finally {
            Backend.stop();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        texts(root, texts);
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"" + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        // setup() has laid out the decor view, so its width and height size the bitmap, and draw
        // renders it under the native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden texts are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
