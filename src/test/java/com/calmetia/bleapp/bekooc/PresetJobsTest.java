/*
 * Runs the preset flows end to end: the desired-temperature grid reached from a probe row,
 * creating and adding custom meats, the two preset editors, and the single and paged graphs. The
 * helpers find list or grid children by their visible text and act on driver.front(); each click
 * is followed by 200 ms of driver.run, so the next screen or list is up before it is read. Tests
 * that need live data go through connected, which starts a ThermometerStandIn with probe index 1
 * at 50 C and launches the app from its splash screen.
 */
package com.calmetia.bleapp.bekooc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.fragment.GraphFragment;
import com.calmetia.bleapp.bekooc.stub.ThermometerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The preset grid, custom meats, the preset editors and the graphs, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PresetJobsTest {
    private final AppDriver driver = new AppDriver();

    /** The cell (grid) or row (main list) whose text view `id` reads `text`, or null. */
    static View item(Activity a, int listId, int id, String text) {
        // Only text views that are shown count, so hidden views with the same text are skipped;
        // the first match in child order wins.
        ViewGroup list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && t.isShown() && t.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void pick(Activity grid, String meat) {
        View cell = item(grid, R.id.gvList, R.id.tvName, meat);
        AbsListView g = grid.findViewById(R.id.gvList);
        // Passes the cell's adapter position, as a tap on that grid cell would.
        g.performItemClick(cell, g.getPositionForView(cell), 0);
    }

    /** Opens the editor of a grid preset by tapping its target, as a user does. */
    void edit(String meat) {
        // Taps the target text inside the cell rather than the cell itself, because a tap on the
        // cell picks the meat instead of opening its editor.
        item(driver.front(), R.id.gvList, R.id.tvName, meat).findViewById(R.id.tvTemp).performClick();
        driver.run(200);
    }

    void click(int id) {
        driver.front().findViewById(id).performClick();
        driver.run(200);
    }

    void type(int id, String text) {
        ((TextView) driver.front().findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) driver.front().findViewById(id)).getText().toString();
    }

    /** Starts the app with the stand-in thermometer until the main screen shows live data. */
    ThermometerStandIn connected() {
        ThermometerStandIn thermometer = new ThermometerStandIn();
        // Probe index 1, labelled "2" on the main screen, reads 50 C.
        thermometer.setTemperature(1, 50);
        thermometer.start();
        driver.phoneReady().start(SplashScreenActivity.class);
        // 10000 ms of run time covers the splash screen and the connection, and the main screen
        // must be in front at the end.
        driver.run(10000);
        assertTrue(driver.front() instanceof MainActivity);
        return thermometer;
    }

    void tapProbe(String label, int icon) {
        // The label is the 1-based probe number shown in the row.
        item(driver.front(), R.id.lvList, R.id.ch1_set, label).findViewById(icon).performClick();
        driver.run(300);
    }

    @Test
    public void desiredTempSetSendsPresetToDeviceAndRemoveClearsIt() {
        ThermometerStandIn thermometer = connected();
        tapProbe("2", R.id.ch1_iv_temp);
        assertTrue(driver.front() instanceof DesiredTempManagerActivity);
        assertTrue(driver.texts().containsAll(asList("Beef", "Lamb", "Pork", "Chicken", "Fish", "Add")));

        pick(driver.front(), "Pork");
        click(R.id.tvSetPreset);
        driver.run(2000);
        // The 63 C pork target reaches the device in Fahrenheit: 63 × 1.8 + 32 = 145.4, sent as
        // 145.
        assertEquals(145, thermometer.targetOf(1)); // 63 C
        View row = item(driver.front(), R.id.lvList, R.id.ch1_set, "2");
        assertEquals("Pork", ((TextView) row.findViewById(R.id.ch1_tv_meat_type)).getText().toString());
        assertEquals("63°C", ((TextView) row.findViewById(R.id.ch1_desired_temp)).getText().toString());

        tapProbe("2", R.id.ch1_iv_temp);
        click(R.id.tvRemovePreset);
        driver.run(2000);
        // Removing the preset sends 4095 to the device, and the row then reads "No preset".
        assertEquals(4095, thermometer.targetOf(1));
        row = item(driver.front(), R.id.lvList, R.id.ch1_set, "2");
        assertEquals("No preset", ((TextView) row.findViewById(R.id.ch1_tv_cook_type)).getText().toString());
        thermometer.stop();
    }

    @Test
    public void createdAndAddedMeatsJoinTheGridAndDeleteRemovesOne() {
        Activity grid = driver.start(DesiredTempManagerActivity.class);
        AbsListView g = grid.findViewById(R.id.gvList);
        // The add cell is the last grid position; no view is passed because only the position is
        // used.
        g.performItemClick(null, g.getCount() - 1, 0); // the add cell
        driver.run(200);
        assertTrue(driver.front() instanceof CreateMeatActivity);
        type(R.id.edtName, "Brisket");
        // The comment on the next line gives the value change from 70 to 71.
        click(R.id.ivHighestIncrease); // 70 -> 71
        click(R.id.tvSave);

        // the pop_select entry "temperature range" opens AddMeatActivity this way
        grid.startActivityForResult(new Intent(grid, AddMeatActivity.class).putExtra("INTENT_DATA_KEY", 1),
                DesiredTempManagerActivity.REQUEST_ADD_MEAT);
        driver.run(200);
        assertTrue(driver.front() instanceof AddMeatActivity);
        type(R.id.edtName, "Ribs");
        type(R.id.edtHighest, "90");
        type(R.id.edtLow, "80");
        click(R.id.ivSave);

        // The single-target meat is labelled "Custom 71°C" and the range meat "Custom 80°~90°C",
        // after the built-ins and before the add cell.
        assertTrue(driver.texts().containsAll(asList("Beef", "Fish", "Brisket", "Custom 71°C", "Ribs",
                "Custom 80°~90°C", "Add")));
        edit("Brisket");
        assertTrue(driver.front() instanceof EditMeatNormalActivity);
        click(R.id.tvDelete);
        // Deleting from the editor removes only Brisket; Ribs stays in the grid.
        assertNull(item(grid, R.id.gvList, R.id.tvName, "Brisket"));
        assertTrue(driver.texts().contains("Ribs"));
    }

    @Test
    public void editorsSaveIntoTheGrid() {
        driver.start(DesiredTempManagerActivity.class);
        edit("Pork");
        assertTrue(driver.front() instanceof EditMeatNormalActivity);
        assertEquals("63", text(R.id.edtHighestTemp));
        // Two increases take pork from 63 to 65, and the grid cell then reads "Done 65°C".
        click(R.id.ivHighestIncrease);
        click(R.id.ivHighestIncrease);
        click(R.id.tvSave);
        assertTrue(driver.texts().contains("Done 65°C"));

        edit("Beef");
        assertTrue(driver.front() instanceof EditMeatSpecialActivity);
        click(R.id.llType2); // medium, 63
        // One increase moves medium from 63 to 64; the grid then shows beef's "Medium 64°C" beside
        // pork's "Done 65°C".
        click(R.id.ivHighestIncrease);
        assertEquals("64", text(R.id.tvValue2));
        click(R.id.tvSave);
        assertTrue(driver.texts().containsAll(asList("Medium 64°C", "Done 65°C")));
    }

    /** Pixels of `color` in the graph's row at `level` of the axis height from the top. */
    static int drawn(ImageView graph, double level, int color) {
        Bitmap b = ((BitmapDrawable) graph.getDrawable()).getBitmap();
        // Samples one row at (height − 50) × level and counts pixels from column 73 to the right
        // edge that match the colour exactly.
        int y = (int) ((b.getHeight() - 50) * level), n = 0;
        for (int x = 73; x < b.getWidth(); x++) {
            n += b.getPixel(x, y) == color ? 1 : 0;
        }
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphsShowRecordedTemperaturesWithTargetLine() {
        ThermometerStandIn thermometer = connected();
        // 140 F is (140 − 32) / 1.8 = 60 C, shown below as "60°C".
        thermometer.setTarget(1, 140); // 60 C, set on the device
        driver.run(3000);
        tapProbe("2", R.id.ch1_iv_trend);
        assertTrue(driver.front() instanceof GraphSingleActivity);
        assertEquals("50°C", text(R.id.tvTemp));
        assertEquals("60°C", text(R.id.tvChFlagHigh));
        // More than 50 matching pixels a quarter of the way down mark the drawn target line.
        assertTrue(drawn(driver.front().findViewById(R.id.ivGraph), .25, 0xFFE53935) > 50);
        thermometer.setTemperature(1, 55);
        driver.run(2000);
        assertEquals("55°C", text(R.id.tvTemp));
        click(R.id.ivBack);

        tapProbe("1", R.id.ch1_iv_trend); // no target: no line
        assertEquals(0, drawn(driver.front().findViewById(R.id.ivGraph), .25, 0xFFE53935));
        click(R.id.ivBack);

        GraphActivity pages = driver.start(GraphActivity.class);
        click(R.id.tvSelect1);
        assertEquals("55°", text(R.id.tvTemp));
        assertEquals("60°", text(R.id.tvChFlagHigh));
        // Only the page for probe index 1, the only probe given a target, may draw more than 50
        // black pixels in that row; every other page must draw 50 or fewer.
        for (Fragment f : pages.getSupportFragmentManager().getFragments()) {
            int probe = f.getArguments().getInt(GraphFragment.EXTRA_ID);
            ImageView graph = f.getView().findViewById(R.id.ivGraph);
            assertEquals("page " + probe, probe == 1, drawn(graph, .25, 0xFF000000) > 50);
        }
        thermometer.stop();
    }
}
