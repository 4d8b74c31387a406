/*
 * Drives the app through the main screen with a ThermometerStandIn that each test feeds
 * temperatures, battery levels and targets, then reads the results back from views, stores and
 * started intents. setUp saves the ThermometerStandIn's address as the device before any activity
 * starts; openMain then starts the thermometer and MainActivity and waits until TempMonitorManager
 * reports a connection. Time moves only through driver.run, so each check follows a run long
 * enough for readings, alarms or timers to reach the screen. Row labels count probes from 1, while
 * TempManager, intent extras and stores count from 0, so the row labelled 3 is channel 2.
 */
package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.stub.ThermometerStandIn;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.ProbeStore;
import com.calmetia.bleapp.bekooc.utils.TempManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.WarningStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen, temperature alarms, the probe timer and the probe detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenJobsTest {
    private AppDriver driver;
    private ThermometerStandIn thermometer;

    @Before
    public void setUp() {
        driver = new AppDriver().phoneReady();
        thermometer = new ThermometerStandIn();
        DeviceInfo device = new DeviceInfo();
        device.setAddress(ThermometerStandIn.ADDRESS);
        // The saved device carries only the ThermometerStandIn's address, and it is stored before
        // any screen is started.
        AppSettings.saveDeviceInfo(driver.app, device);
    }

    private MainActivity openMain() {
        thermometer.start();
        MainActivity main = driver.start(MainActivity.class);
        // Waits for the connection first; the extra 2000 ms then lets the first readings reach the
        // rows before the caller asserts.
        await(() -> TempMonitorManager.getInstance().isConnected());
        driver.run(2000);
        return main;
    }

    private void await(BooleanSupplier done) {
        // Polls in 50 ms steps for up to 20000 ms of run time, stopping as soon as the condition
        // holds.
        for (int t = 0; t < 20000 && !done.getAsBoolean(); t += 50) {
            driver.run(50);
        }
        // The condition is checked once more after the loop, so a wait that ends exactly at the
        // limit still passes if it became true on the last step.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static TempManager probes() {
        return TempMonitorManager.getInstance().getTempManager();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int imageOf(View root, int id) {
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.mipmap and R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> labels(MainActivity main) {
        // Only the children currently laid out in the ListView are read, in on-screen order, using
        // the probe label each row shows.
        ListView list = main.findViewById(R.id.lvList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), R.id.ch1_set));
        }
        return out;
    }

    private static View row(MainActivity main, int probe) {
        ListView list = main.findViewById(R.id.lvList);
        // Finds the probe by its visible label rather than by position, because the rows are not
        // shown in probe order.
        return list.getChildAt(labels(main).indexOf("" + probe));
    }

    /** The screen just started from `from`, checked to be a `cls`. */
    private static Intent opened(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if the next started activity is of another class; the intent is returned so that
        // callers can check its extras.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void mainScreenShowsProbesInUnitWithTargetsAndRaisesTargetAlarmOnce() {
        thermometer.setTemperature(2, 50);
        thermometer.setTemperature(4, 55);
        thermometer.setBattery(57);
        MainActivity main = openMain();
        View screen = main.getWindow().getDecorView();
        // Rows appear in the order 3, 5, 1, 2, 4, 6, not by probe number.
        assertEquals(List.of("3", "5", "1", "2", "4", "6"), labels(main));
        assertEquals("57%", text(screen, R.id.tvBatteryValue));
        // A 57% battery is shown with the 60 battery icon.
        assertEquals(R.mipmap.main_batery60, imageOf(screen, R.id.ivBattery));
        assertEquals(R.mipmap.bt_state_connected, imageOf(screen, R.id.ivBtState));
        // Probe 3, which has a reading, gets the selected trend icon; probe 1, which has none,
        // gets the unselected one.
        assertEquals(R.mipmap.main_trend_select, imageOf(row(main, 3), R.id.ch1_iv_trend));
        assertEquals(R.mipmap.main_trend_not_select, imageOf(row(main, 1), R.id.ch1_iv_trend));

        // pork, a single 63 C target; probe 5 gets a 50-60 C range
        probes().applyProbeSettings(2, AppSettings.getMeatList(driver.app).get(2));
        // Builds a range preset: a TempValue of type 2 with high 60 and low 50, which row 5 shows
        // as target and low.
        MeatModel range = new MeatModel();
        TempValue limits = new TempValue();
        limits.setType(2);
        limits.setHighTemp(60);
        limits.setLowTemp(50);
        range.setTempValues(new ArrayList<>(List.of(limits)));
        probes().applyProbeSettings(4, range);
        driver.run(2000);
        View probe3 = row(main, 3);
        assertEquals("50°C", text(probe3, R.id.ch1_tv_temp));
        assertEquals("Pork", text(probe3, R.id.ch1_tv_meat_type));
        assertEquals("63°C", text(probe3, R.id.ch1_desired_temp));
        assertEquals("60°C", text(row(main, 5), R.id.ch1_desired_temp));
        assertEquals("50°C", text(row(main, 5), R.id.ch1_desired_low));

        // Switching to Fahrenheit converts every shown value: 62 C is 143.6 F, shown as "144°F";
        // the 63 C target is 145.4, shown as "145°F"; the 50 C low is "122°F".
        AlarmSettings settings = AppSettings.getAlarmSettings(driver.app);
        settings.setCelsius(false);
        AppSettings.saveAlarmSettings(driver.app, settings);
        thermometer.setTemperature(2, 62);
        driver.run(2000);
        probe3 = row(main, 3);
        assertEquals("144°F", text(probe3, R.id.ch1_tv_temp));
        assertEquals("145°F", text(probe3, R.id.ch1_desired_temp));
        assertEquals("122°F", text(row(main, 5), R.id.ch1_desired_low));
        // 62 C is still below the 63 C target, so the colour is normal and no warning is stored.
        assertEquals(main.getColor(R.color.temp_color_normal), ((TextView) probe3.findViewById(R.id.ch1_tv_temp)).getCurrentTextColor());
        assertEquals(0, WarningStore.getWarnings(driver.app).size());

        // 64 C reaches the 63 C target; the dialog shows it as 147.2 F, rounded to "147°F".
        thermometer.setTemperature(2, 64);
        await(() -> driver.front() instanceof WarningDialogActivity);
        assertTrue(driver.texts().containsAll(List.of("Pork", "147°F", "Target temperature reached")));
        // Rising further to 65 C while the alarm is up must not store a second warning.
        thermometer.setTemperature(2, 65);
        driver.run(3000);
        assertEquals(1, WarningStore.getWarnings(driver.app).size());
        probe3 = row(main, 3);
        assertEquals(main.getColor(R.color.temp_color_alarm), ((TextView) probe3.findViewById(R.id.ch1_tv_temp)).getCurrentTextColor());

        // OK snoozes the probe: falling back and reaching the target again raises nothing
        driver.front().findViewById(R.id.tvConfirm).performClick();
        thermometer.setTemperature(2, 60);
        driver.run(2000);
        thermometer.setTemperature(2, 64);
        driver.run(3000);
        // The snoozed probe reaches its target again, but the main screen stays in front and the
        // warning count stays at one.
        assertTrue(driver.front() instanceof MainActivity);
        assertEquals(1, WarningStore.getWarnings(driver.app).size());
    }

    @Test
    public void mainScreenIndicatorsHintAndLinks() {
        AlarmSettings settings = AppSettings.getAlarmSettings(driver.app);
        // The disconnect alarm is turned off because the thermometer is not started when this test
        // opens the main screen.
        settings.setDisconnectAlarm(false);
        AppSettings.saveAlarmSettings(driver.app, settings);
        MainActivity main = driver.start(MainActivity.class);
        View screen = main.getWindow().getDecorView();
        assertEquals(R.mipmap.bt_state_disconnect, imageOf(screen, R.id.ivBtState));
        assertEquals(View.GONE, main.findViewById(R.id.rlBatteryInfo).getVisibility());

        // tapping the Bluetooth icon while disconnected starts auto-connect again
        BackgroundScanAutoConnected.getInstance().stopAutoConnect2();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With auto-connect stopped, no LE scan callback is registered, so a non-empty list later
        // shows that the tap started a new scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        main.findViewById(R.id.ivBtState).performClick();
        assertEquals(main.getString(R.string.turn_on_your_bluetooth_and_npower_on_your_device), ShadowToast.getTextOfLatestToast());
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // No battery level is set on the thermometer in this test, and the screen then shows 80%.
        thermometer.start();
        await(() -> TempMonitorManager.getInstance().isConnected());
        driver.run(2000);
        assertEquals(R.mipmap.bt_state_connected, imageOf(screen, R.id.ivBtState));
        assertEquals("80%", text(screen, R.id.tvBatteryValue));

        // links
        main.findViewById(R.id.ivTopAlarm).performClick();
        opened(main, AlarmListActivity.class);
        main.findViewById(R.id.ivTopSet).performClick();
        opened(main, SettingActivity.class);
        View probe2 = row(main, 2);
        probe2.findViewById(R.id.ch1_iv_temp).performClick();
        // Each link opened from the row labelled 2 carries index 1 in its extra.
        assertEquals(1, opened(main, DesiredTempManagerActivity.class).getIntExtra("SELECT_PROBE", -1));
        probe2.findViewById(R.id.ch1_iv_clock).performClick();
        assertEquals(1, opened(main, EditTimeActivity.class).getIntExtra("SELECT_PROBE", -1));
        probe2.findViewById(R.id.ch1_iv_trend).performClick();
        assertEquals(1, opened(main, GraphSingleActivity.class).getIntExtra("EXTRA_ID", -1));

        // probe colour dialog
        probe2.findViewById(R.id.ch1_set).performClick();
        // Colour item 4 is stored as colorIndex 4 on probe index 1, and the row background becomes
        // main_c5, so drawable names count from 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        driver.run(500);
        assertEquals(4, ProbeStore.loadProbes(driver.app).getProbes().get(1).getColorIndex());
        assertEquals(R.drawable.main_c5, shadowOf(row(main, 2).findViewById(R.id.ch1_set).getBackground()).getCreatedFromResId());

        // Bluetooth off: the hint shows, and tapping it asks to turn Bluetooth on
        shadowOf(adapter).setEnabled(false);
        // The shadow adapter is disabled before the broadcast, so the screen reads a consistent
        // off state when it handles STATE_OFF.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        driver.run(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llBleOpenHint).getVisibility());
        main.findViewById(R.id.llBleOpenHint).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void timerSetOnMainScreenRunsDownAndOpensTimerAlarmOnce() {
        MainActivity main = openMain(); // probe 1 stays unplugged: its timer alarm must stay up
        row(main, 1).findViewById(R.id.ch1_iv_clock).performClick();
        driver.run(100);
        EditTimeActivity editor = (EditTimeActivity) driver.front();
        ((NumberPicker) editor.findViewById(R.id.npSecond)).setValue(3);
        EditText note = editor.findViewById(R.id.edtTime);
        // Appends 161 characters, but the field keeps only 160 and the counter stops at "160/160".
        for (int i = 0; i < 161; i++) {
            note.getText().append(i == 0 ? "R" : "i");
        }
        assertEquals(160, note.length());
        assertEquals("160/160", text(editor.getWindow().getDecorView(), R.id.tvCounts));
        note.setText("Ribs");
        assertEquals("4/160", text(editor.getWindow().getDecorView(), R.id.tvCounts));
        editor.findViewById(R.id.tvSet).performClick();
        // After 1100 ms of a 3 s timer, either 2 or 1 second is left, depending on where the tick
        // falls.
        driver.run(1100);
        assertTrue(driver.front() instanceof MainActivity);
        String left = text(row(main, 1), R.id.ch1_tv_clock);
        assertTrue(left, left.equals("00:00:02") || left.equals("00:00:01"));

        await(() -> driver.front() instanceof WarningDialogActivity);
        assertTrue(driver.texts().toString(), driver.texts().contains("Ribs"));
        assertTrue(driver.texts().contains("Timer ended"));
        // The dialog is still up 3000 ms later, and only one warning has been stored for the ended
        // timer.
        driver.run(3000);
        assertTrue(driver.front() instanceof WarningDialogActivity);
        assertEquals(1, WarningStore.getWarnings(driver.app).size());
        driver.front().findViewById(R.id.tvConfirm).performClick();
        driver.run(200);

        // reopened: the note and its count; reset asks first and clears the recorded data only
        // when confirmed; remove clears the timer
        probes().findChannel(0).recordTemp(60);
        main.showEditTimeActivity(0);
        driver.run(100);
        editor = (EditTimeActivity) driver.front();
        assertEquals("4/160", text(editor.getWindow().getDecorView(), R.id.tvCounts));
        editor.findViewById(R.id.ivReset).performClick();
        // Tapping reset alone changes nothing: the 3 s elapsed and the single record stay until
        // the dialog is confirmed.
        assertEquals(3, probes().findChannel(0).getElapsedTime());
        assertEquals(1, probes().findChannel(0).getTempRecords().size());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.run(50);
        assertEquals(0, probes().findChannel(0).getElapsedTime());
        assertEquals(0, probes().findChannel(0).getTempRecords().size());
        assertEquals("00:00:00", text(editor.getWindow().getDecorView(), R.id.tvStartTime));
        editor.findViewById(R.id.tvRemove).performClick();
        driver.run(100);
        // Remove sets the timer total to 0, and the row's clock is hidden again.
        assertEquals(0, probes().findChannel(0).getTimerTotal());
        assertEquals(View.INVISIBLE, row(main, 1).findViewById(R.id.ch1_tv_clock).getVisibility());
    }

    @Test
    public void probeDetailShowsColourTimerTargetAndResetsElapsed() {
        openMain();
        probes().applyProbeSettings(3, AppSettings.getMeatList(driver.app).get(2));
        // 3725 s is 1 h 2 min 5 s, shown as "01:02:05".
        probes().setTimer(3, 3725, "Brisket");
        driver.run(2000);
        ProbeActivity detail = driver.start(ProbeActivity.class,
                new Intent(driver.app, ProbeActivity.class).putExtra("SELECT_PROBE", 3));
        View screen = detail.getWindow().getDecorView();
        // Channel 3 is titled "Probe 4" and uses the pro4 colour icon.
        assertEquals("Probe 4", text(screen, R.id.tvTitle));
        assertEquals("01:02:05", text(screen, R.id.tvTimeSet));
        assertEquals("63°C", text(screen, R.id.tvTemp));
        assertEquals(R.mipmap.pro4, imageOf(screen, R.id.ivProbeColor));
        String elapsed = text(screen, R.id.tvStartTime);
        // The 2000 ms run leaves a non-zero elapsed time, so the later reset has something to
        // clear.
        assertFalse(elapsed, elapsed.equals("00:00:00"));

        detail.findViewById(R.id.rlProbeColor).performClick();
        // Colour item 0 maps to the pro1 icon, again counting from 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(R.mipmap.pro1, imageOf(screen, R.id.ivProbeColor));

        detail.findViewById(R.id.ivReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.run(50);
        assertEquals(0, probes().findChannel(3).getElapsedTime());

        detail.findViewById(R.id.rlTimeSet).performClick();
        // The timer link from the detail screen passes the channel index, 3, not the "Probe 4"
        // title number.
        assertEquals(3, opened(detail, EditTimeActivity.class).getIntExtra("SELECT_PROBE", -1));
        detail.findViewById(R.id.rlTemp).performClick();
        assertTrue(opened(detail, DesiredTempManagerActivity.class).getStringExtra("EXTRA_SELECT_MODEL").contains("\"id\":3"));
    }
}
