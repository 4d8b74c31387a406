/*
 * Checks the rules behind presets at the level of single activities, AppSettings and renderers,
 * without a connected thermometer. After each save tap, isFinishing or the visible error marks
 * tell accepted input from refused input, and AppSettings.getMeatList sizes show what was stored,
 * starting from five built-in meats. The last test renders the same long record list twice with
 * each renderer, to check that the time scale holds when drawn again.
 */
package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.adapter.TemperatureSetGridAdapter;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempRecord;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.view.ChartRenderer;
import com.calmetia.bleapp.bekooc.view.GraphViewNew;
import com.dorravik.libs.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The preset rules: input checks, custom meat storage, reset to default. */
@RunWith(RobolectricTestRunner.class)
public class PresetRulesTest {
    private final AppDriver driver = new AppDriver();

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** AddMeatActivity's error marks that show after a save. */
    static String marks(Activity a) {
        // Taps save first, then names each visible mark in array order, joined by spaces; it
        // returns an empty string when no mark shows.
        String out = "";
        int[] ids = {R.id.tvWrong1, R.id.tvWrong2, R.id.ivNameWrong, R.id.ivTempWrong, R.id.ivHighestWrong, R.id.ivLowWrong};
        String[] names = {"fill", "range", "name", "temp", "high", "low"};
        // For example, a name with empty high and low fields in the range form gives "fill high
        // low".
        a.findViewById(R.id.ivSave).performClick();
        for (int i = 0; i < ids.length; i++) {
            out += a.findViewById(ids[i]).getVisibility() == View.VISIBLE ? names[i] + " " : "";
        }
        return out.trim();
    }

    @Test
    public void addAndCreateRejectEmptyNameEmptyFieldsAndHighNotAboveLow() {
        // INTENT_DATA_KEY 1 opens the range form, with highest and lowest fields.
        Activity add = driver.start(AddMeatActivity.class,
                new Intent(driver.app, AddMeatActivity.class).putExtra("INTENT_DATA_KEY", 1));
        assertEquals("fill name", marks(add));
        type(add, R.id.edtName, "Ribs");
        assertEquals("fill high low", marks(add));
        type(add, R.id.edtHighest, "90");
        assertEquals("fill low", marks(add));
        type(add, R.id.edtLow, "90");
        // 90 over 90 is refused as a bad range: high must be strictly above low, and both fields
        // are marked.
        assertEquals("range high low", marks(add));
        assertFalse(add.isFinishing());

        // Without the extra, the form takes a single target, and the missing value is marked as
        // "temp".
        Activity single = driver.start(AddMeatActivity.class);
        type(single, R.id.edtName, "Ribs");
        assertEquals("fill temp", marks(single));
        assertFalse(single.isFinishing());

        Activity create = driver.start(CreateMeatActivity.class);
        create.findViewById(R.id.tvSave).performClick();
        assertFalse(create.isFinishing()); // no name
        CheckBox range = create.findViewById(R.id.cbRange);
        range.setPressed(true); // as during a tap
        range.performClick();
        // Checking range unchecks the max option and shows the lowest field.
        assertFalse(((CheckBox) create.findViewById(R.id.cbMax)).isChecked());
        assertEquals(View.VISIBLE, create.findViewById(R.id.llLowest).getVisibility());
        type(create, R.id.edtName, "Brisket");
        type(create, R.id.edtHighestTemp, "60");
        create.findViewById(R.id.tvSave).performClick();
        assertFalse(create.isFinishing()); // 60 is not above 60
        type(create, R.id.edtLowestTemp, "");
        // The lowest field is emptied and then increased, and the save is still refused.
        create.findViewById(R.id.ivLowestIncrease).performClick();
        create.findViewById(R.id.tvSave).performClick();
        assertFalse(create.isFinishing()); // an emptied field is turned away
        // None of the refused saves stored a meat, so only the five built-ins remain.
        assertEquals(5, AppSettings.getMeatList(driver.app).size());

        // one target: the hidden lowest field is not read
        create = driver.start(CreateMeatActivity.class);
        type(create, R.id.edtName, "Brisket");
        type(create, R.id.edtLowestTemp, "");
        create.findViewById(R.id.tvSave).performClick();
        // The save is accepted and the meat is stored, taking the count from 5 to 6.
        assertTrue(create.isFinishing());
        assertEquals(6, AppSettings.getMeatList(driver.app).size());
    }

    @Test
    public void customMeatsGetNewIdsAndSurviveANewList() {
        List<MeatModel> saved = new ArrayList<>();
        // Two meats with the same name are saved, so the check below needs distinct ids rather
        // than distinct names.
        for (String name : new String[] {"Ribs", "Ribs"}) {
            MeatModel meat = new MeatModel();
            meat.setName(name);
            meat.setTempValues(new ArrayList<>(List.of(new TempValue())));
            meat.getTempValues().get(0).setValue(71);
            AppSettings.saveMeat(driver.app, meat);
            saved.add(meat);
        }
        List<MeatModel> list = AppSettings.getMeatList(driver.app);
        // 5 built-ins plus 2 saved gives 7.
        assertEquals(7, list.size());
        assertNotEquals(saved.get(0).getId(), saved.get(1).getId());
        for (int i = 0; i < 2; i++) {
            // Saved meats are appended after the built-ins, at positions 5 and 6 in save order.
            MeatModel meat = list.get(5 + i);
            assertEquals(saved.get(i).getId(), meat.getId());
            assertFalse(meat.getId() <= 5); // not a built-in's id
            assertEquals("Ribs", AppSettings.getMeatName(driver.app, meat));
            // The delta of 0 requires the stored value to be exactly 71.
            assertEquals(71, meat.getTempValues().get(0).getValue(), 0);
        }
    }

    @Test
    public void specialEditorResetRestoresTheDefault() {
        MeatModel beef = AppSettings.getMeatList(driver.app).get(0);
        // Beef, the first built-in meat, is passed to the editor as JSON.
        Activity editor = driver.start(EditMeatSpecialActivity.class, new Intent(driver.app,
                EditMeatSpecialActivity.class).putExtra("EXTRA_SELECT_MODEL", JsonUtils.toJson(beef)));
        editor.findViewById(R.id.llType4).performClick(); // well done, 74
        type(editor, R.id.edtHighestTemp, "");
        // Decreasing an emptied field still leaves the save refused.
        editor.findViewById(R.id.ivHighestDecrease).performClick();
        editor.findViewById(R.id.tvSave).performClick();
        assertFalse(editor.isFinishing()); // an emptied field is turned away
        type(editor, R.id.edtHighestTemp, "74");
        // 74 − 1 = 73, and the change is mirrored in the well-done value label.
        editor.findViewById(R.id.ivHighestDecrease).performClick();
        assertEquals("73", text(editor, R.id.tvValue4));
        // Reset restores both the edit field and the label to the default 74.
        editor.findViewById(R.id.tvReset).performClick();
        assertEquals("74", text(editor, R.id.edtHighestTemp));
        assertEquals("74", text(editor, R.id.tvValue4));
        editor.findViewById(R.id.tvSave).performClick();
        MeatModel result = JsonUtils.fromJson(shadowOf(editor).getResultIntent()
                .getStringExtra(EditMeatSpecialActivity.RETURN_DATA_MODEL), MeatModel.class);
        // The returned model keeps well done, index 4, selected, with its default 74.
        assertEquals(4, result.getSelectedIndex());
        assertEquals(74, result.getTempValues().get(4).getValue(), 0);
    }

    @Test
    public void setWithEveryPresetRemovedClearsTheProbe() {
        TempManager probes = TempMonitorManager.getInstance().getTempManager();
        // Pork is applied to channel 0 first, so the test can see it cleared.
        probes.applyProbeSettings(0, AppSettings.getMeatList(driver.app).get(2));
        Activity grid = driver.start(DesiredTempManagerActivity.class);
        GridView cells = grid.findViewById(R.id.gvList);
        TemperatureSetGridAdapter adapter = (TemperatureSetGridAdapter) cells.getAdapter();
        while (adapter.getSize() > 0) { // as the editors' delete results remove them
            adapter.removeFromList((MeatModel) adapter.getItem(adapter.getSize() - 1));
        }
        // With no presets left, set still closes the grid and clears channel 0's meat model.
        grid.findViewById(R.id.tvSetPreset).performClick();
        assertTrue(grid.isFinishing());
        assertNull(probes.findChannel(0).getCooking().getMeatModel());
    }

    /** Pure red pixels of the curve in the bitmap's row y. */
    private static int curve(Bitmap b, int y) {
        // Counts only pixels exactly equal to Color.RED, so anti-aliased edges of the curve are
        // not counted.
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            n += b.getPixel(x, y) == Color.RED ? 1 : 0;
        }
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphsOfOverADayKeepTheDayScaleWhenDrawnAgain() {
        List<TempRecord> records = new ArrayList<>();
        // Starts 29 h before now; 10440 records at 10 s apart give 9000 records (25 h), then 1440
        // more (4 h) up to now.
        long start = System.currentTimeMillis() - 29 * 3600_000L;
        for (int i = 0; i < 9000 + 1440; i++) { // 25 h, then 4 h more up to now, every 10 s
            TempRecord record = new TempRecord();
            record.setDate(new Date(start + i * 10_000L));
            record.setTemperature(40);
            records.add(record);
        }
        GraphViewNew single = new GraphViewNew(driver.app);
        ChartRenderer pages = new ChartRenderer();
        // Each renderer first draws only the first 25 h, so the full list below is a redraw on a
        // renderer that has already drawn.
        single.renderGraph(true, records.subList(0, 9000), 0, 0, 1000, 600, 1, false);
        pages.renderChart(true, records.subList(0, 9000), 0, 0, 1000, 600, 1, false);
        // a day takes three of the 3.5 steps; the window keeps its 25 h, about 844 of the 930 px
        for (Bitmap b : new Bitmap[] {single.renderGraph(true, records, 0, 0, 1000, 600, 1, false),
                pages.renderChart(true, records, 0, 0, 1000, 600, 1, false)}) {
            int width = curve(b, 384); // 40 of the 100 degrees on the 550 px axis
            // The curve's width in that row must fall between 780 and 880 px for both renderers.
            assertTrue("" + width, width > 780 && width < 880);
        }
    }
}
