package com.calmetia.bleapp.bekooc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

/**
 * Test helper that plays the Android host for the app: it lets time pass on the main looper in
 * step with the app's own threads, opens every activity the app starts, closes the finished ones
 * and keeps track of the screen in front.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Activity, Activity> parents = new HashMap<>();

    /** Bluetooth on, location permission granted and location on, as on a ready phone. */
    public AppDriver phoneReady() {
        // the host's media player plays any sound file, as an hour-long sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return this;
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        Activity front = front();
        if (front != null) {
            controllerOf(front).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        if (front != null) {
            parents.put(controller.get(), front);
        }
        return controller.get();
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    /** Lets ms milliseconds pass, in steps of 50 ms of main-looper time and a little real time. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            openStarted();
            closeFinished();
        }
    }

    /** Lets time pass until the condition holds, for what the app's own threads do (at most 5 s real). */
    public boolean eventually(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** Whether the app is scanning for devices. */
    public boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    public Activity front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** Visible texts of the front screen, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity front = front();
        if (front != null) {
            collect(front.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void openStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            try {
                start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands a finished screen's result to the screen that started it for a result, if it did. */
    private static void deliverResult(Activity parent, Activity child) {
        try {
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                    shadowOf(child).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started with plain startActivity: no result goes back
        }
    }

    private void closeFinished() {
        boolean closed = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (c.get().isFinishing()) {
                Activity parent = parents.remove(c.get());
                if (parent != null) {
                    deliverResult(parent, c.get());
                }
                c.pause().stop().destroy();
                screens.remove(i);
                closed = true;
            }
        }
        Activity front = front();
        if (closed && front != null) {
            controllerOf(front).resume();
        }
    }
}
