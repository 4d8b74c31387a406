package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.Switch;

import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.LocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The settings rules: stored settings and paired device, and the language indices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private final AppDriver d = new AppDriver().phoneReady();

    @Test
    public void defaultsWhenNothingStoredAndChangeDeviceSendsTheNextStartToPairing() {
        SettingActivity s = d.start(SettingActivity.class);
        // With nothing stored: automatic language, a 15-minute interval, the disabled mute setting
        // and no firmware version.
        assertTrue(d.texts().containsAll(Arrays.asList("Auto (system language)", "15 minutes", "Disabled", "---")));
        // Celsius is the default unit.
        assertEquals(R.mipmap.device_selected_c, SettingsJobsTest.icon(s.findViewById(R.id.ivUnit)));
        for (int id : new int[] {R.id.swAlarmRingtone, R.id.swAlarmVibration, R.id.swDisconnectAlarm}) {
            assertTrue(((Switch) s.findViewById(id)).isChecked());
        }
        s.finish();
        DeviceInfo info = new DeviceInfo();
        // No device at this address is started, so nothing connects.
        info.setAddress("C0:FF:EE:00:00:02");
        AppSettings.saveDeviceInfo(d.app, info);
        d.start(SplashScreenActivity.class);
        // With a device stored, the splash screen leads to a screen that has the settings button.
        d.run(2000);
        d.front().findViewById(R.id.ivTopSet).performClick();
        d.run(100);
        s = (SettingActivity) d.front();
        s.findViewById(R.id.llChangeDevice).performClick();
        // Cancelling leaves the stored device in place.
        SettingsJobsTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(AppSettings.getDeviceInfo(d.app));
        s.findViewById(R.id.llChangeDevice).performClick();
        SettingsJobsTest.press(AlertDialog.BUTTON_POSITIVE);
        d.run(100);
        assertTrue(d.front() instanceof PairNewActivity);
        assertNull(AppSettings.getDeviceInfo(d.app));
        // With no device stored, the splash screen now leads to pairing.
        d.start(SplashScreenActivity.class);
        d.run(2000);
        assertTrue(d.front() instanceof PairNewActivity);
    }

    @Test
    public void languageIndicesMapToLocalesAndAutoFollowsTheSystemAfterAChoice() {
        LocaleManager.setLanguage(d.app, 2);
        assertEquals(2, LocaleManager.getLanguageIndex(d.app));
        // The string changes as soon as the language is set, and through the application context,
        // not only in one activity.
        assertEquals("Keine Vorgabe", d.app.getString(R.string.main_no_preset)); // at once, app-wide
        // Indices 0 and 1 are both English here: index 0 follows the system language, which is
        // English in this test environment.
        String[] languages = {"en", "en", "de", "fr", "it", "es", "nl", "ja"};
        for (int i = 0; i < languages.length; i++) {
            assertEquals(languages[i], LocaleManager.getLocale(d.app, i).getLanguage());
        }
        // Index 8 is past the table, and falls back to the current configuration's locale.
        assertEquals(d.app.getResources().getConfiguration().locale, LocaleManager.getLocale(d.app, 8));
    }
}
