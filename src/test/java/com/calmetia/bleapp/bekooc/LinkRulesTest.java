package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.stub.ThermometerStandIn;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.ProbeStore;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.dorravik.libs.utils.ScanRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The rules under live data and auto-connect: packets, fff3 frames, scan records, the GATT queue. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    private static final int EMPTY = ThermometerStandIn.EMPTY;
    private final AppDriver driver = new AppDriver().phoneReady();
    private final ThermometerStandIn device = new ThermometerStandIn();
    private final TempMonitorManager monitor = TempMonitorManager.getInstance();

    @After
    public void powerOff() {
        device.stop();
    }

    /** The stand-in paired and connected through auto-connect, as the main screen does it. */
    private void connect() {
        DeviceInfo info = new DeviceInfo();
        info.setAddress(ThermometerStandIn.ADDRESS);
        AppSettings.saveDeviceInfo(driver.app, info);
        device.start();
        BackgroundScanAutoConnected.getInstance().startAutoConnect2();
        // the firmware read comes late in the sync
        assertTrue(driver.eventually(() -> AppSettings.getDeviceInfo(driver.app).getFirmwareVersion() != null));
        // Lets the frames that follow the firmware read arrive before the test checks anything.
        driver.run(100);
    }



    private ProbeInfo probe(int i) {
        return monitor.getTempManager().findChannel(i);
    }

    private TempValue target(int i) {
        MeatModel meat = probe(i).getCooking().getMeatModel();
        // Null when the probe has no preset, which is how the none frames show up below.
        return meat == null ? null : meat.getTempValues().get(meat.getSelectedIndex());
    }

    @Test
    public void temperaturePacketsAreLittleEndianAndAnEmptySocketUnplugsTheProbe() {
        // 300 does not fit in one byte, so reading it back as 300 shows the two bytes were put
        // together low byte first.
        device.setTemperature(0, 300);
        device.setTemperature(1, 200);
        device.setTarget(1, 140);
        connect();
        // 200 F is above the 140 F target on socket 1, so probe 1 alarms once packets arrive.
        assertTrue(driver.eventually(() -> probe(1).isAlarming()));
        assertEquals(300, probe(0).getTemp());
        assertEquals(200, probe(1).getTemp());
        assertFalse(probe(2).isSelected());
        assertTrue(probe(2).getTempRecords().isEmpty());

        device.setTemperature(1, EMPTY);
        assertTrue(driver.eventually(() -> !probe(1).isSelected()));
        int records = probe(1).getTempRecords().size();
        int plugged = probe(0).getTempRecords().size();
        // More than one new record on probe 0 shows packets kept coming after socket 1 was
        // emptied, so the unchanged count on probe 1 means it stopped recording.
        assertTrue(driver.eventually(() -> probe(0).getTempRecords().size() > plugged + 1));
        assertFalse(probe(1).isSelected());
        assertFalse(probe(1).isAlarming());
        assertEquals(0, probe(1).getAlarmState());
        assertEquals(records, probe(1).getTempRecords().size());
    }

    @Test
    public void fff3FramesSetTheProbePresetsIncludingNoneValues() {
        // the app remembers a preset for probe 3 that the device no longer has
        ProbeStore.setProbeMeat(driver.app, 3, AppSettings.getMeatList(driver.app).get(2));
        device.setTarget(0, 300);
        connect();
        // all-probe frame (header 39) from the sync
        assertEquals(148.89f, target(0).getValue(), 0.01f);
        assertNull(target(3));
        // The preset saved for probe 3 is removed because the all-probe frame had none for it.
        assertNull(ProbeStore.findProbeMeat(driver.app, 3));

        // single frames (header 50): one target, a range, none
        device.setTarget(2, 140);
        // Probe 2 here is socket 1: 160 F and 120 F read back as a range of 71.11 C to 48.89 C.
        monitor.sendSetTempRange(2, 160, 120);
        driver.run(200);
        assertEquals(60f, target(2).getValue(), 0.01f);
        assertEquals(2, target(1).getType());
        assertEquals(71.11f, target(1).getHighTemp(), 0.01f);
        assertEquals(48.89f, target(1).getLowTemp(), 0.01f);
        // Probe 3 here is socket 2, whose 60 C target the none frame clears.
        monitor.sendSetTempNone(3);
        driver.run(200);
        assertNull(target(2));
    }

    @Test
    public void scanRecordsSplitIntoAdStructuresAndAMissingDeviceTypeMakesTheAppPushTargets() {
        ScanRecord record = ScanRecord.parse(new byte[] {2, 0x01, 0x06, 4, 0x59, 2, 0, 0, 9, 0x09, 'B'});
        // The first structure has length 2, type 0x01 and data 6; the next has length 4, type 0x59
        // and data 2, 0, 0.
        assertArrayEquals(new byte[] {6}, record.getData(0x01));
        assertArrayEquals(new byte[] {2, 0, 0}, record.getData(0x59));
        // The last structure claims 8 data bytes but only 1 is left, so it is dropped.
        assertNull(record.getData(0x09)); // runs past the end
        // A zero length ends the parse, so nothing after it is found.
        assertNull(ScanRecord.parse(new byte[] {0, 2, 0x01, 0x06}).getData(0x01));
        assertNull(ScanRecord.parse(null).getData(0x59));

        // an advertisement with no 0x59 field: the device counts as type 0, so the sync sends
        // the app's targets (in degrees C for this type) instead of asking the device for its own
        ProbeStore.setProbeMeat(driver.app, 4, AppSettings.getMeatList(driver.app).get(2));
        device.setTarget(0, 150);
        driver.start(PairNewActivity.class);
        assertTrue(driver.eventually(driver::scanning));
        driver.run(50);
        byte[] nameOnly = {7, 0x09, 'B', 'B', 'Q', '-', '6', 'P'};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback c : shadowOf(adapter).getLeScanCallbacks()
                .toArray(new BluetoothAdapter.LeScanCallback[0])) {
            c.onLeScan(adapter.getRemoteDevice(ThermometerStandIn.ADDRESS), -50, nameOnly);
        }
        assertTrue(driver.eventually(() -> device.targetOf(4) == 63));
        assertTrue(driver.front() instanceof MainActivity);
        // The 150 set on socket 0 was not asked for, so the app has no preset there.
        assertNull(target(0));
    }

    @Test
    public void gattQueueRunsOneOperationAtATimeSkipsRefusedOnesAndTimesOutLostOnes() {
        connect();
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(ThermometerStandIn.ADDRESS)).getBluetoothGatts();
        final BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The next write is refused at once, so no completion comes and the queue must move on
        // without one.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        monitor.sendTempStatus((byte) 3); // refused by the stack: no completion will come
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);

        // from here the stack reports each write done only when the test lets it, as a phone does later
        final BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        final List<Runnable> held = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The frame is copied now because the characteristic's value is overwritten by the
                // next write before the held completion runs.
                final byte[] frame = c.getValue().clone();
                held.add(() -> {
                    c.setValue(frame);
                    link.onCharacteristicWrite(g, c, status);
                });
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                link.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                link.onConnectionStateChange(g, status, state);
            }
        });
        monitor.sendTempStatus((byte) 1);
        monitor.sendSetTemp(6, 150);
        monitor.sendSetTempNone(6);
        // Only the first of the three queued writes is sent; each of the others goes only after
        // the one before it is reported done.
        assertWritten(gatt, 45, 1);
        held.remove(0).run();
        assertWritten(gatt, 34, 6);
        held.remove(0).run();
        assertWritten(gatt, 46, 6);
        driver.run(100);
        assertEquals(1, device.getMode());
        assertEquals(150, device.targetOf(5));

        // the last completion never comes: the next write waits for the 3 s timeout
        monitor.sendTempStatus((byte) 2);
        driver.run(2800);
        // At 2.8 s the queue still waits on the last write; by 3.2 s the timeout has passed and
        // the mode 2 frame is sent.
        assertWritten(gatt, 46, 6);
        driver.run(400);
        assertWritten(gatt, 45, 2);

        // a failed firmware read brings no value and changes nothing
        link.onCharacteristicRead(gatt, new BluetoothGattCharacteristic(
                UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"), 0, 0), BluetoothGatt.GATT_FAILURE);
        assertEquals(ThermometerStandIn.FIRMWARE_VERSION, AppSettings.getDeviceInfo(driver.app).getFirmwareVersion());
    }

    private static void assertWritten(BluetoothGatt gatt, int header, int first) {
        // Checks only the frame's first two bytes: the header and the first value, which is the
        // probe number or the mode.
        byte[] frame = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(header, frame[0]);
        assertEquals(first, frame[1]);
    }
}
