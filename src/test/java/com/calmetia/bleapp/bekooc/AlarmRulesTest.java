/*
 * Checks the alarm rules through the app's own classes and screens under Robolectric. It covers
 * which temperatures put a probe into an alarm state and how parsed temperature packets raise one
 * warning per episode. It also checks how a snooze holds warnings back for the settings interval,
 * how temperatures are converted and formatted, and how the alarm dialog and alarm history behave.
 * Each test starts from an AppDriver set up as a ready phone. The helpers build meat targets,
 * probes, raw packets and alarm records, and driver.run lets started screens open and finished
 * ones close.
 */
package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.CookingModel;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;
import com.calmetia.bleapp.bekooc.utils.WarningStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The alarm dialog and the alarm history, and the alarm, timer and unit rules under them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /**
     * Temperature value the packets carry for an empty socket; a probe reading it is never in
     * alarm, as alarmStateRules asserts.
     */
    private static final int EMPTY = 65526;
    private AppDriver driver;
    private MyApplication app;

    @Before
    public void setUp() {
        driver = new AppDriver().phoneReady();
        app = (MyApplication) driver.app;
    }

    /**
     * A target with one temperature value. With type 1 the probe alarms from high upward; with
     * type 2 it alarms above high or below low, as alarmStateRules shows.
     */
    private static MeatModel meat(int type, float high, float low) {
        TempValue value = new TempValue();
        value.setType(type);
        value.setValue(high);
        value.setHighTemp(high);
        value.setLowTemp(low);
        MeatModel meat = new MeatModel();
        meat.setTempValues(new ArrayList<>(List.of(value)));
        return meat;
    }

    /**
     * The alarm state a probe with this target reports at temp; the tests below read 3 at or above
     * a single target, 1 above a range, 2 below it and 0 otherwise.
     */
    private static int stateAt(MeatModel meat, int temp) {
        ProbeInfo probe = new ProbeInfo();
        probe.setCooking(new CookingModel());
        probe.getCooking().setMeatModel(meat);
        probe.setTemp(temp);
        return probe.getAlarmState();
    }

    /** A 12-byte temperature packet: probe 1 at temp, the other sockets empty. */
    private static byte[] packet(int temp) {
        byte[] bytes = new byte[12];
        for (int i = 0; i < 6; i++) {
            int t = i == 0 ? temp : EMPTY;
            // Each value is written low byte first, so 300 becomes the bytes 44 and 1.
            bytes[i * 2] = (byte) t;
            bytes[i * 2 + 1] = (byte) (t >> 8);
        }
        return bytes;
    }

    /**
     * An alarm record with a fixed temperature of 64 and state 3; types 0, 1 and 2 show as timer,
     * temperature and connection alarms in the dialog and history tests.
     */
    private AlarmInfo alarm(int type, int channel, long time, String message) {
        AlarmInfo info = new AlarmInfo();
        info.setType(type);
        info.setChannel(channel);
        info.setTime(new Date(time));
        info.setTemp(64);
        info.setAlarmState(3);
        info.setMessage(message);
        return info;
    }

    private int warnings() {
        return WarningStore.getWarnings(app).size();
    }

    @Test
    public void alarmStateRules() {
        // The single target is inclusive, so 62 stays quiet and 63 alarms; an empty socket and a
        // probe without a target never alarm.
        MeatModel single = meat(1, 63, 0);
        assertEquals(0, stateAt(single, 62));
        assertEquals(3, stateAt(single, 63));
        assertEquals(0, stateAt(single, EMPTY));
        assertEquals(0, stateAt(null, 200));
        // Both range bounds count as inside, so only 61 (above) and 49 (below) alarm.
        MeatModel range = meat(2, 60, 50);
        assertEquals(1, stateAt(range, 61));
        assertEquals(2, stateAt(range, 49));
        assertEquals(0, stateAt(range, 60));
        assertEquals(0, stateAt(range, 50));
    }

    @Test
    public void alarmLatchesPerEpisodeAndSnoozeLastsTheSettingsInterval() {
        // The test treats the interval as minutes: the snooze below is checked at 9 min 59 s and
        // at 10 min.
        AlarmSettings settings = AppSettings.getAlarmSettings(app);
        settings.setAlarmInterval(10);
        AppSettings.saveAlarmSettings(app, settings);
        TempManager probes = TempMonitorManager.getInstance().getTempManager();
        probes.applyProbeSettings(0, meat(1, 63, 0));

        // 65 right after 64 is the same episode, so there is one warning, recorded with the first
        // reading of 64.
        probes.parseTemperatures(packet(64));
        probes.parseTemperatures(packet(65));
        assertEquals(1, warnings());
        AlarmInfo raised = WarningStore.getWarnings(app).get(0);
        assertEquals(1, raised.getType());
        assertEquals(3, raised.getAlarmState());
        assertEquals(64, raised.getTemp());
        // Dropping to 60 ends the episode, so the next 64 raises a second warning.
        probes.parseTemperatures(packet(60));
        probes.parseTemperatures(packet(64));
        assertEquals("a new episode alarms again", 2, warnings());

        // acknowledged (as the dialog's OK does): no alarm until the interval has passed
        probes.markSleepStart(0);
        // While the probe is snoozed, even a fresh episode raises nothing.
        probes.parseTemperatures(packet(60));
        probes.parseTemperatures(packet(64));
        ProbeInfo probe = probes.findChannel(0);
        // With sleepStart 9 min 59 s back, checkChannels keeps the snooze on, so the next packet
        // adds no warning.
        probe.setSleepStart(new Date(System.currentTimeMillis() - 9 * 60_000 - 59_000));
        probes.checkChannels();
        probes.parseTemperatures(packet(64));
        assertEquals(2, warnings());
        // At exactly the interval checkChannels ends the snooze, and the probe, still at 64
        // without having dropped, alarms again.
        probe.setSleepStart(new Date(System.currentTimeMillis() - 10 * 60_000));
        probes.checkChannels();
        probes.parseTemperatures(packet(64));
        assertEquals(3, warnings());
    }

    @Test
    public void unitConversionAndDisplay() {
        assertEquals(63, TemperatureUtils.toDisplayTemp(true, 62.5f));
        assertEquals(62, TemperatureUtils.toDisplayTemp(true, 62.49f));
        assertEquals(145, TemperatureUtils.toDisplayTemp(false, 63));
        assertEquals(62.78f, TemperatureUtils.toCelsius(false, 145), 0.01f);
        assertEquals(63f, TemperatureUtils.toCelsius(true, 63), 0f);
        assertEquals("147°F", TemperatureUtils.formatTemperature(app, false, 64));
        assertEquals("50°~60°C", TemperatureUtils.formatValues(app, meat(2, 60, 50).getTempValues().get(0)));
    }

    @Test
    public void alarmDialogShowsNewestWithCountSoundsPerSettingsAndAcknowledges() throws Exception {
        // Ringtone off, so the first dialogs vibrate without sound.
        AlarmSettings settings = AppSettings.getAlarmSettings(app);
        settings.setRingtone(false);
        AppSettings.saveAlarmSettings(app, settings);
        long now = System.currentTimeMillis();
        // Channels count from 0 and are shown from 1, so channel 1 reads Probe 2; the alarm's
        // message text appears in the dialog.
        app.startWarningDialogActivity(alarm(0, 1, now - 1000, "Ribs"));
        driver.run(100);
        assertTrue(driver.texts().containsAll(List.of("Probe 2", "Timer ended", "Ribs")));
        // The newer alarm replaces the shown one, and the text 1 appears as the count.
        app.startWarningDialogActivity(alarm(1, 0, now, null));
        driver.run(100);
        Activity dialog = driver.front();
        List<String> texts = driver.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Probe 1", "64°C", "Target temperature reached", "1")));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertFalse(player(dialog).isPlaying());

        // OK closes the dialog and stops the vibration. It also snoozes only the temperature
        // alarm's probe (channel 0, not the timer's channel 1) and empties the config's alarm
        // list.
        dialog.findViewById(R.id.tvConfirm).performClick();
        driver.run(100);
        assertFalse(driver.front() instanceof WarningDialogActivity);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue("the temperature alarm's probe is snoozed", TempMonitorManager.getInstance().getTempManager().findChannel(0).isSleeping());
        assertFalse(TempMonitorManager.getInstance().getTempManager().findChannel(1).isSleeping());
        assertEquals(0, TempMonitorManager.getInstance().getTempManager().getConfig().getAlarms().size());

        // The next dialog follows the newly saved settings: it plays the sound and does not
        // vibrate.
        settings.setRingtone(true);
        settings.setVibration(false);
        AppSettings.saveAlarmSettings(app, settings);
        app.startWarningDialogActivity(alarm(2, 0, now, null));
        driver.run(100);
        dialog = driver.front();
        assertTrue(driver.texts().contains("Phone disconnected from the device"));
        assertTrue(player(dialog).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        // The player is taken before leaving, so it can still be checked after the dialog has
        // gone.
        MediaPlayer beep = player(dialog);
        dialog.findViewById(R.id.rlMore).performClick();
        driver.run(100);
        assertTrue(driver.front() instanceof AlarmListActivity);
        assertFalse(beep.isPlaying());
    }

    /**
     * Reads the dialog's private mMediaPlayer field by reflection.
     */
    private static MediaPlayer player(Activity dialog) throws Exception {
        Field field = WarningDialogActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(dialog);
    }

    @Test
    public void alarmHistoryListsNewestFirstMarksReadAndDeletesAll() {
        long now = System.currentTimeMillis();
        // Added out of time order, so the list's newest-first order cannot come from insertion
        // order.
        WarningStore.addWarning(app, alarm(1, 2, now - 60_000, null));
        WarningStore.addWarning(app, alarm(0, 0, now, "Ribs"));
        WarningStore.addWarning(app, alarm(2, 0, now - 120_000, null));
        AlarmListActivity history = driver.start(AlarmListActivity.class);
        driver.run(100);
        ListView list = history.findViewById(R.id.lvList);
        List<String> titles = new ArrayList<>();
        // Reads the titles of the row views that are laid out; with three alarms they cover the
        // whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        assertEquals(List.of("Probe 1 - Timer ended", "Probe 3 - Temp.64°C", "Device - Connection"), titles);
        // Opening the history marks every stored alarm as acknowledged.
        for (AlarmInfo info : WarningStore.getWarnings(app)) {
            assertTrue(info.isAcknowledged());
        }
        assertEquals(View.GONE, history.findViewById(R.id.rlNoAlarms).getVisibility());

        // Delete removes all alarms at once and swaps the list for the no-alarms notice.
        history.findViewById(R.id.ivDelete).performClick();
        assertEquals(0, warnings());
        assertEquals(View.VISIBLE, history.findViewById(R.id.rlNoAlarms).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void alarmHistorySortsManyAlarmsOfTheSameTimes() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 50; i++) {
            // i*7%3 cycles through 0, 1 and 2 (i=1 is one minute back, i=2 two minutes), so the 50
            // alarms share three times and the sort meets many ties; channels cycle 0 to 5.
            WarningStore.addWarning(app, alarm(1, i % 6, now - (i * 7 % 3) * 60_000, null));
        }
        AlarmListActivity history = driver.start(AlarmListActivity.class);
        driver.run(100);
        ListView list = history.findViewById(R.id.lvList);
        assertEquals(50, list.getCount());
        // No item may be newer than the one above it; alarms with equal times may sit in any
        // order.
        for (int i = 1; i < 50; i++) {
            assertFalse(((AlarmInfo) list.getItemAtPosition(i)).getTime()
                    .after(((AlarmInfo) list.getItemAtPosition(i - 1)).getTime()));
        }
    }
}
