package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.stub.ThermometerStandIn;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.LocaleManager;
import com.dorravik.libs.view.CycleWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings, more, device settings, about and empty screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own driver.
     */
    private final AppDriver d = new AppDriver().phoneReady();

    /** A tap as a finger makes it: down and up, then the click the view posts. */
    static void tap(View v) {
        // Both events share the down time t, and the up arrives 50 ms later, well inside the
        // long-press timeout, so the view sees a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Clicks a button, such as BUTTON_POSITIVE, on the most recent dialog; the cast requires it to
     * be a platform AlertDialog.
     */
    static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so tests can compare it
     * with R.mipmap ids; the view must be an ImageView.
     */
    static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private void pair() {
        DeviceInfo info = new DeviceInfo();
        info.setAddress(ThermometerStandIn.ADDRESS);
        AppSettings.saveDeviceInfo(d.app, info);
    }

    @Test
    public void settingsReachTheDeviceAndSurviveARestart() {
        ThermometerStandIn device = new ThermometerStandIn();
        device.start();
        pair();
        d.start(MainActivity.class);
        for (int i = 0; i < 20 && !device.isConnected(); i++) {
            d.run(500);
        }
        d.run(1000);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer that is created, and gives every media source a 300 ms
        // duration with no preparation delay, so the previews can finish within the later 2000 ms
        // run.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));

        SettingActivity s = d.start(SettingActivity.class);
        s.findViewById(R.id.ivUnit).performClick();
        s.findViewById(R.id.llAlarmInterval).performClick();
        // In the later check this choice reads back as "30 minutes".
        s.mIntervalPopupWindow.getContentView().findViewById(R.id.tvItem5).performClick();
        s.findViewById(R.id.llDeviceMute).performClick();
        s.mMutePopupWindow.getContentView().findViewById(R.id.tvItem2).performClick();
        // chosen again while its preview plays: the preview starts over
        s.findViewById(R.id.llDeviceMute).performClick();
        s.mMutePopupWindow.getContentView().findViewById(R.id.tvItem2).performClick();
        int[] switches = {R.id.swAlarmRingtone, R.id.swAlarmVibration, R.id.swDisconnectAlarm};
        for (int id : switches) {
            // The switches are tapped with touch events rather than performClick.
            tap(s.findViewById(id));
        }
        d.run(2000);
        assertFalse(device.isCelsius());
        assertEquals(2, device.getMode());
        // the Type B preview plays the sample three times, one after the other; each player is
        // released when done
        assertEquals(4, players.size());
        for (MediaPlayer player : players) {
            // The END state means the player has been released.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        s.findViewById(R.id.llSupport).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // test unwraps it.
        Intent mail = shadowOf(d.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        s.findViewById(R.id.llE).performClick();
        assertEquals("http://www.example.com", shadowOf(d.app).getNextStartedActivity().getDataString());

        s.findViewById(R.id.ivBack).performClick();
        d.run(100);
        // A new settings screen has to read every value back from storage.
        s = d.start(SettingActivity.class);
        // The Fahrenheit icon, because the unit was toggled away from the Celsius default.
        assertEquals(R.mipmap.device_selected_f, icon(s.findViewById(R.id.ivUnit)));
        assertTrue(d.texts().containsAll(Arrays.asList("30 minutes", "Type B", ThermometerStandIn.FIRMWARE_VERSION, "1.0")));
        for (int id : switches) {
            // All three switches start checked by default, so one tap each leaves them unchecked.
            assertFalse(((Switch) s.findViewById(id)).isChecked());
        }
    }

    @Test
    public void germanRelaunchesTheMainScreenInGerman() {
        d.start(MainActivity.class).findViewById(R.id.ivTopSet).performClick();
        d.run(100);
        SettingActivity s = (SettingActivity) d.front();
        s.findViewById(R.id.llLanguage).performClick();
        // tvItem1 picks German; the screen that comes back in front must show the German text for
        // "no preset".
        s.mLanguagePopupWindow.getContentView().findViewById(R.id.tvItem1).performClick();
        d.run(500);
        assertTrue(d.front() instanceof MainActivity);
        assertTrue(d.texts().contains("Keine Vorgabe"));
    }

    @Test
    public void moreLinksToItsScreensAndItsWheelStoresTheLanguage() {
        MoreActivity m = d.start(MoreActivity.class);
        m.findViewById(R.id.rlAbout).performClick();
        d.run(100);
        // The about screen shows "V1.0".
        assertTrue(d.texts().contains("V1.0"));
        d.front().findViewById(R.id.ivBack).performClick();
        d.run(100);
        m.findViewById(R.id.rlAlarm).performClick();
        d.run(100);
        assertTrue(d.front() instanceof AlarmListActivity);
        // Finishing the alarm list brings the more screen back to the front.
        d.front().finish();
        d.run(100);
        assertSame(m, d.front());
        m.findViewById(R.id.rlFeedback).performClick();
        Intent mail = shadowOf(d.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        m.findViewById(R.id.rlLanguage).performClick();
        View pop = m.mLanguagePopupWindow.getContentView();
        CycleWheelView wheel = pop.findViewById(R.id.cwvValue);
        // Index 0 is the automatic choice that follows the system language.
        assertEquals(0, wheel.getSelection());
        wheel.setSelection(3);
        pop.findViewById(R.id.tvSure).performClick();
        d.run(500);
        // The stored index 3 maps to French in LocaleManager.
        assertEquals(3, LocaleManager.getLanguageIndex(d.app));
        assertTrue(d.front() instanceof MainActivity);

        EmptyActivity e = d.start(EmptyActivity.class);
        e.findViewById(R.id.ivBack).performClick();
        d.run(100);
        // Its back button leaves the empty screen in front.
        assertSame(e, d.front());
    }

    @Test
    public void deviceSettingsToggleStoreTheWheelIntervalAndDeleteGoesToPairing() {
        pair();
        d.start(MoreActivity.class).findViewById(R.id.rlDevice).performClick();
        d.run(100);
        DeviceInfoActivity a = (DeviceInfoActivity) d.front();
        int[] toggles = {R.id.ivAlarm, R.id.ivAlarmRing, R.id.ivAlarmVib};
        // Each toggle starts on, and one click turns it off.
        for (int id : toggles) {
            a.findViewById(id).performClick();
            assertEquals(R.mipmap.device_off, icon(a.findViewById(id)));
        }
        a.findViewById(R.id.ivUnit).performClick();
        a.findViewById(R.id.rlAlarmInterval).performClick();
        View pop = a.mIntervalPopupWindow.getContentView();
        CycleWheelView wheel = pop.findViewById(R.id.cwvValue);
        // The labels run from 5 minutes in steps of 5, so index 2 is the 15-minute default; index
        // 7 gives 5 × (7 + 1) = 40 minutes.
        assertEquals(2, wheel.getSelection());
        wheel.setSelection(7);
        pop.findViewById(R.id.tvSure).performClick();
        assertTrue(d.texts().contains("40 minutes"));
        AlarmSettings st = AppSettings.getAlarmSettings(d.app);
        assertEquals(40, st.getAlarmInterval());
        // All four flags are now false; Celsius was turned off by the ivUnit click.
        assertFalse(st.isAlarmEnabled() || st.isRingtone() || st.isVibration() || st.isCelsius());

        a.findViewById(R.id.ivDelete).performClick();
        // Confirming the delete removes the stored device.
        press(AlertDialog.BUTTON_POSITIVE);
        d.run(100);
        assertTrue(d.front() instanceof PairNewActivity);
        assertNull(AppSettings.getDeviceInfo(d.app));
    }
}
