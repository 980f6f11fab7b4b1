package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.SocketService;
import com.lorvelin.android.myoncalldoc.services.WebService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the backend replacement, started for each test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /**
     * Wakes Ion's network thread every 50 ms: AndroidAsync 2.1.6 can lose a wakeup of that thread (about one request
     * in a thousand here), and the request then waits unsent until its 30 s timeout.
     */
    private static Thread ionWaker;

    @Before
    public void ionWoken() {
        if (ionWaker != null) return;
        AsyncServer ion = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
        ionWaker = new Thread(() -> {
            while (true) {
                if (ion.isRunning()) ion.post(() -> { });
                sleep(50);
            }
        });
        ionWaker.setDaemon(true);
        ionWaker.start();
    }

    /** Signed out and disconnected; the screens of earlier tests, never paused, stop listening as a closed app's would. */
    @Before
    public void signedOut() throws ReflectiveOperationException {
        UserVO.setMeNull();
        UserVO.isInitialized = false;
        SocketService.getInstance().disconnect();
        for (Object service : new Object[]{WebService.getInstance(), SocketService.getInstance()}) {
            Field observers = service.getClass().getDeclaredField("observers");
            observers.setAccessible(true);
            ((List<?>) observers.get(service)).clear();
        }
    }

    /** Lets the main looper run (and its clock move) until done, as replies arrive. */
    protected static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run a while; then true when every request these screens sent through Ion has had its reply
     *  (not every screen's: one of an earlier test may keep a request whose reply was dropped with that test's looper). */
    protected static boolean allRepliesIn(Object... screens) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
        for (Object screen : screens) {
            if (ion.getPendingRequestCount(screen) > 0) return false;
        }
        return true;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity of the given class and starts it, as the system would. */
    protected static <T extends Activity> T next(Class<T> type) {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A finger tap on a row of a list, as its touch listener sees it. */
    protected static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
