package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.stub.ThermometerStandIn;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

/** Start, pairing, the wizard, live data, disconnect alarm, auto-connect. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    /**
     * A new driver per test, already set up as a ready phone by phoneReady, so each test starts
     * from the same app state.
     */
    private final AppDriver driver = new AppDriver().phoneReady();
    /**
     * Built here but only started by the tests that need it; powerOff stops it after each test.
     */
    private final ThermometerStandIn device = new ThermometerStandIn();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The pair the splash screen asks for; denying both makes the app request them, so
     * answerPermissions has a request to answer.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @After
    public void powerOff() {
        device.stop();
    }

    private void pairWith(String address) {
        // Only the address is set, which is enough for the app to count a device as paired; the
        // other fields keep their defaults.
        DeviceInfo info = new DeviceInfo();
        info.setAddress(address);
        AppSettings.saveDeviceInfo(driver.app, info);
    }

    private void bluetooth(int state) {
        // Only STATE_ON enables the shadow adapter, so TURNING_OFF and OFF both leave it disabled
        // before the broadcast tells the app.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        driver.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Lets the app's receiver handle the broadcast before the caller checks the result.
        driver.run(100);
    }



    private ProbeInfo probe(int i) {
        return TempMonitorManager.getInstance().getTempManager().findChannel(i);
    }

    private static float target(ProbeInfo probe) {
        MeatModel meat = probe.getCooking().getMeatModel();
        // Precondition: the probe has a meat model, which is why callers first wait for
        // getMeatModel() to be non-null; the value is in degrees C, so a 140 F target on the
        // device reads as 60.
        return meat.getTempValues().get(meat.getSelectedIndex()).getValue();
    }

    /** Answers the location request the front screen makes, for every permission asked. */
    private Activity answerPermissions(int result) {
        long end = System.nanoTime() + 5_000_000_000L; // the permission library asks from its own threads
        // Waits while the front screen is closing or has asked for nothing yet, since after a
        // denial the splash may ask again from a fresh request; the 5 s limit stops the loop if no
        // request comes.
        while ((driver.front().isFinishing() || shadowOf(driver.front()).getLastRequestedPermission() == null)
                && System.nanoTime() < end) {
            driver.run(50);
        }
        Activity asking = driver.front();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow as well keeps later permission checks by the app in line with
            // the answer it is given.
            shadowOf(driver.app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The same result is given for every permission in the request; the screen is returned so
        // callers can check it even after it has started to finish.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return asking;
    }

    /** Lets the permission library's threads deliver their answer before any time passes. */
    private static void settle() throws InterruptedException {
        // About 200 ms of real time in 40 steps, each running what is due on the main looper
        // without moving its clock, so a later driver.run starts the splash delay from a known
        // point.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void startAsksForLocationThenOpensPairingOrMainAfterSplashDelay() throws Exception {
        shadowOf(driver.app).denyPermissions(LOCATION);
        driver.start(SplashScreenActivity.class);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        settle();
        // The splash is still shown at 1.4 s and gone by 2.0 s, which bounds the splash delay from
        // both sides.
        driver.run(1400);
        assertTrue(driver.front() instanceof SplashScreenActivity);
        driver.run(600);
        assertTrue(driver.front() instanceof PairNewActivity);

        pairWith(ThermometerStandIn.ADDRESS);
        // A second start with a saved device goes to the main screen instead of pairing; the
        // permission granted above is still held.
        driver.start(SplashScreenActivity.class);
        settle();
        driver.run(2000);
        assertTrue(driver.front() instanceof MainActivity);
    }

    @Test
    public void startAsksAgainAfterADenialAndClosesWhenDeniedTwice() {
        shadowOf(driver.app).denyPermissions(LOCATION);
        driver.start(SplashScreenActivity.class);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // The second denial ends the start: the splash finishes, and after 2 s no screen is in
        // front.
        Activity splash = answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(splash instanceof SplashScreenActivity);
        assertTrue(splash.isFinishing());
        driver.run(2000);
        assertNull(driver.front());
    }

    @Test
    public void startWithLocationOffOpensLocationSettingsAndGoesOnAfterThem() throws Exception {
        Settings.Secure.putInt(driver.app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        // With location mode off the splash opens the location settings instead of going on, and
        // is still in front 2 s later.
        Activity splash = driver.start(SplashScreenActivity.class);
        settle();
        driver.run(2000);
        assertTrue(driver.front() instanceof SplashScreenActivity);
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Answering that request lets the app go on, and 1.7 s later the pairing screen is in
        // front because no device is saved.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        driver.run(1700);
        assertTrue(driver.front() instanceof PairNewActivity);
    }

    @Test
    public void pairNewFindsBbqDeviceSavesItSyncsAndOpensMain() {
        device.setTarget(2, 140);
        device.start();
        driver.start(PairNewActivity.class);
        assertTrue(driver.eventually(() -> driver.front() instanceof MainActivity));
        assertEquals(ThermometerStandIn.ADDRESS, AppSettings.getDeviceInfo(driver.app).getAddress());
        // the sync asked for brings the device's own target into the app
        assertTrue(driver.eventually(() -> probe(2).getCooking().getMeatModel() != null));
        // 140 F set on socket 2 arrives as 60 C, since (140 - 32) * 5 / 9 = 60.
        assertEquals(60f, target(probe(2)), 0.01f);
    }

    @Test
    public void pairNewShowsBluetoothOffHintAndExitsOnSecondBack() {
        PairNewActivity pairing = driver.start(PairNewActivity.class);
        View hint = pairing.findViewById(R.id.llBleOpenPair);
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(View.VISIBLE, hint.getVisibility());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(View.GONE, hint.getVisibility());

        pairing.onBackPressed();
        assertFalse(pairing.isFinishing());
        assertEquals(pairing.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());
        pairing.onBackPressed();
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void wizardScansWithCounterThenConnectsWaitsForReadyAndOpensMain() {
        PairActivity wizard = driver.start(PairActivity.class);
        TextView counter = wizard.findViewById(R.id.tvPairCount);
        // A tap on the bottom bar starts the scan and shows the counter at 0 of 60.
        wizard.findViewById(R.id.rlPairBottom).performClick();
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("(0/60)", counter.getText().toString());

        device.start();
        assertTrue(driver.eventually(() -> driver.front() instanceof MainActivity));
        assertEquals(ThermometerStandIn.ADDRESS, AppSettings.getDeviceInfo(driver.app).getAddress());
    }

    @Test
    public void wizardGoesBackToStartWhenNoReadyIndicationComesIn20Seconds() {
        // with a device already saved the app sends no sync command, so no ready frame comes
        pairWith(ThermometerStandIn.ADDRESS);
        device.start();
        PairActivity wizard = driver.start(PairActivity.class);
        TextView counter = wizard.findViewById(R.id.tvPairCount);
        TextView button = wizard.findViewById(R.id.tvBottomCancel);
        wizard.findViewById(R.id.rlPairBottom).performClick();
        // Once the device is found the counter switches to a 20 count and the button to cancel
        // while the wizard waits for the ready frame.
        assertTrue(driver.eventually(() -> counter.getText().toString().endsWith("/20)")));
        assertEquals(wizard.getString(R.string.cancel), button.getText().toString());

        long end = System.nanoTime() + 30_000_000_000L; // the limit runs on a real-time Timer
        while (System.nanoTime() < end && counter.getVisibility() == View.VISIBLE) {
            driver.run(50);
        }
        // When no ready frame has come by then, the wizard hides the counter, shows start on the
        // button again and stays on its own screen.
        assertEquals(View.GONE, counter.getVisibility());
        assertEquals(wizard.getString(R.string.start), button.getText().toString());
        assertTrue(driver.front() instanceof PairActivity);
    }

    @Test
    public void wizardLeftWithTwoBacksStopsItsCountdown() throws Exception {
        PairActivity wizard = driver.start(PairActivity.class);
        wizard.findViewById(R.id.rlPairBottom).performClick();
        // Two backs in a row close the wizard, as the second back does on the pairing screen.
        wizard.onBackPressed();
        wizard.onBackPressed();
        driver.run(100);
        assertTrue(wizard.isDestroyed());
        BackgroundScanAutoConnected.getInstance().startAutoConnect2(); // as the next main screen does
        driver.run(100);
        // a minute on: a countdown left running would reset the scan that runs now
        Field elapsed = PairActivity.class.getDeclaredField("mCurrentTime");
        elapsed.setAccessible(true);
        elapsed.setInt(wizard, 60);
        Thread.sleep(1500);
        driver.run(100);
        // The scan started after the wizard closed is still running, so the wizard's countdown did
        // not reset it.
        assertTrue(driver.scanning());
    }

    @Test
    public void liveDataSyncsSettingsReadsDeviceAndTakesPacketsAndTargets() {
        AlarmSettings settings = AppSettings.getAlarmSettings(driver.app);
        settings.setCelsius(false);
        settings.setAlarmEnabled(false);
        settings.setMuteType(2);
        AppSettings.saveAlarmSettings(driver.app, settings);
        pairWith(ThermometerStandIn.ADDRESS);
        device.setTemperature(0, 24);
        device.setTarget(4, 212);
        device.start();
        driver.start(MainActivity.class);
        // the mute mode is the last thing the sync sends
        assertTrue(driver.eventually(() -> device.getMode() == 2));
        assertFalse(device.isCelsius());
        assertFalse(device.isAlarmOn());
        assertEquals(ThermometerStandIn.FIRMWARE_VERSION,
                AppSettings.getDeviceInfo(driver.app).getFirmwareVersion());
        driver.run(100);
        // 212 F set on socket 4 before connecting reads back as 100 C.
        assertEquals(100f, target(probe(4)), 0.01f);
        assertTrue(driver.eventually(() -> probe(0).getTemp() == 24 && !probe(0).getTempRecords().isEmpty()));
        device.setTarget(5, 140);
        driver.run(100);
        // A target changed on the device after the sync also reaches the app, here 140 F as 60 C.
        assertEquals(60f, target(probe(5)), 0.01f);

        final int[] rssiAndMode = new int[2];
        TempMonitorManager.getInstance().registerCallback(new TempMonitorCallback() {
            @Override
            public void onRssiRead(int rssi) {
                assertEquals(-60, rssi);
                rssiAndMode[0]++;
            }

            @Override
            public void onModeUpdated(int mode) {
                rssiAndMode[1]++;
            }
        });
        driver.run(15000);
        // Over 15 s the app reads the signal strength two or three times and reports the mode once
        // or twice; the ranges allow for where the first period falls in the window.
        assertTrue(rssiAndMode[0] >= 2 && rssiAndMode[0] <= 3);
        assertTrue(rssiAndMode[1] >= 1 && rssiAndMode[1] <= 2);
    }

    @Test
    public void losingTheSavedDeviceRaisesTheDisconnectAlarmOnlyWhenEnabled() {
        AlarmSettings settings = AppSettings.getAlarmSettings(driver.app);
        settings.setDisconnectAlarm(false);
        AppSettings.saveAlarmSettings(driver.app, settings);
        pairWith(ThermometerStandIn.ADDRESS);
        device.start();
        driver.start(MainActivity.class);
        assertTrue(driver.eventually(() -> TempMonitorManager.getInstance().isConnected()));
        device.stop();
        // With the disconnect alarm off, losing the device leaves the main screen in front.
        driver.run(500);
        assertTrue(driver.front() instanceof MainActivity);

        settings = AppSettings.getAlarmSettings(driver.app);
        settings.setDisconnectAlarm(true);
        AppSettings.saveAlarmSettings(driver.app, settings);
        device.start();
        assertTrue(driver.eventually(() -> TempMonitorManager.getInstance().isConnected()));
        device.stop();
        driver.run(500);
        // With it on, the same loss brings the warning screen to the front with the
        // phone-disconnected text.
        assertTrue(driver.front() instanceof WarningDialogActivity);
        assertTrue(driver.texts().contains(driver.app.getString(R.string.phone_disconnected)));
    }

    @Test
    public void autoConnectScansInThreeSecondWindowsAndConnectsToTheSavedDevice() {
        pairWith(ThermometerStandIn.ADDRESS);
        final int[] windows = new int[1];
        BackgroundScanAutoConnected.getInstance().addListener(new BackgroundScanAutoConnected.ScanListener() {
            @Override
            public void onScanChanged(boolean isScanning) {
                // Only the ends of scan windows are counted.
                windows[0] += isScanning ? 0 : 1;
            }
        });
        BackgroundScanAutoConnected.getInstance().startAutoConnect2();
        assertTrue(driver.eventually(driver::scanning));
        // 9.2 s covers three full 3 s windows, so three ends are counted and a fourth window is
        // scanning.
        driver.run(9200);
        assertEquals(3, windows[0]);
        assertTrue(driver.scanning());

        device.start();
        assertTrue(driver.eventually(() -> TempMonitorManager.getInstance().isConnected()));
        assertTrue(device.isConnected());
        // Once connected the auto-connect scan is stopped.
        assertFalse(driver.scanning());
    }

    @Test
    public void autoConnectRestartsAfterTheWatchdogAnErrorAndBluetoothBackOn() {
        // a saved device that is seen but never answers the connect
        BluetoothDevice silent = adapter.getRemoteDevice("C0:FF:EE:00:00:02");
        pairWith(silent.getAddress());
        BackgroundScanAutoConnected.getInstance().startAutoConnect2();
        assertTrue(driver.eventually(driver::scanning));
        advertise(silent);
        driver.run(9500);
        BluetoothGatt attempt = shadowOf(silent).getBluetoothGatts().get(0);
        // The connect attempt is still open 9.5 s after the advertisement and closed by 10.5 s,
        // after which scanning starts again.
        assertFalse(shadowOf(attempt).isClosed());
        assertFalse(driver.scanning());
        driver.run(1000);
        assertTrue(shadowOf(attempt).isClosed());
        assertTrue(driver.eventually(driver::scanning));

        // a saved device that connects but lacks the thermometer service
        BluetoothDevice wrong = adapter.getRemoteDevice("C0:FF:EE:00:00:03");
        shadowOf(wrong).setGattConnectionInterceptor(gatt -> {
            // The service has a random UUID, so the link comes up without the thermometer service
            // the app looks for.
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
            // Posted to the main looper so the connection is reported after connectGatt has
            // returned, not inside the call.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(wrong.getAddress()));
        });
        pairWith(wrong.getAddress());
        final int[] errors = new int[1];
        BackgroundScanAutoConnected.getInstance().addListener(new BackgroundScanAutoConnected.ScanListener() {
            @Override
            public void onError(int error) {
                errors[0]++;
            }
        });
        advertise(wrong);
        assertFalse(driver.scanning());
        // The missing service is reported as one error, after which auto-connect scans again
        // without connecting.
        assertTrue(driver.eventually(() -> errors[0] == 1 && driver.scanning()));
        assertFalse(TempMonitorManager.getInstance().isConnected());

        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        bluetooth(BluetoothAdapter.STATE_OFF);
        // Bluetooth going off stops the scan, and turning it on starts it again without any other
        // call.
        assertFalse(driver.scanning());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(driver.eventually(driver::scanning));
        pairWith(ThermometerStandIn.ADDRESS);
        device.start();
        assertTrue(driver.eventually(() -> TempMonitorManager.getInstance().isConnected()));
    }

    private void advertise(BluetoothDevice seen) {
        driver.run(50); // the scan thread sets its flag just after the scan starts
        // One advertising structure: length 4, type 0x59 and the three data bytes 2, 0, 0, the
        // field the app reads from the scan record.
        byte[] record = {4, 0x59, 2, 0, 0};
        // The callbacks are copied first because a callback can stop the scan while the loop runs.
        for (BluetoothAdapter.LeScanCallback c : shadowOf(adapter).getLeScanCallbacks()
                .toArray(new BluetoothAdapter.LeScanCallback[0])) {
            c.onLeScan(seen, -50, record);
        }
    }
}
