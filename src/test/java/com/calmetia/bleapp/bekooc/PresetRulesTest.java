package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.dorravik.libs.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules under the preset jobs: input checks, custom meat storage, reset to default. */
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
        String out = "";
        int[] ids = {R.id.tvWrong1, R.id.tvWrong2, R.id.ivNameWrong, R.id.ivTempWrong, R.id.ivHighestWrong, R.id.ivLowWrong};
        String[] names = {"fill", "range", "name", "temp", "high", "low"};
        a.findViewById(R.id.ivSave).performClick();
        for (int i = 0; i < ids.length; i++) {
            out += a.findViewById(ids[i]).getVisibility() == View.VISIBLE ? names[i] + " " : "";
        }
        return out.trim();
    }

    @Test
    public void addAndCreateRejectEmptyNameEmptyFieldsAndHighNotAboveLow() {
        Activity add = driver.start(AddMeatActivity.class,
                new Intent(driver.app, AddMeatActivity.class).putExtra("INTENT_DATA_KEY", 1));
        assertEquals("fill name", marks(add));
        type(add, R.id.edtName, "Ribs");
        assertEquals("fill high low", marks(add));
        type(add, R.id.edtHighest, "90");
        assertEquals("fill low", marks(add));
        type(add, R.id.edtLow, "90");
        assertEquals("range high low", marks(add));
        assertFalse(add.isFinishing());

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
        assertFalse(((CheckBox) create.findViewById(R.id.cbMax)).isChecked());
        assertEquals(View.VISIBLE, create.findViewById(R.id.llLowest).getVisibility());
        type(create, R.id.edtName, "Brisket");
        type(create, R.id.edtHighestTemp, "60");
        create.findViewById(R.id.tvSave).performClick();
        assertFalse(create.isFinishing()); // 60 is not above 60
        assertEquals(5, AppSettings.getMeatList(driver.app).size());
    }

    @Test
    public void customMeatsGetNewIdsAndSurviveANewList() {
        List<MeatModel> saved = new ArrayList<>();
        for (String name : new String[] {"Ribs", "Ribs"}) {
            MeatModel meat = new MeatModel();
            meat.setName(name);
            meat.setTempValues(new ArrayList<>(List.of(new TempValue())));
            meat.getTempValues().get(0).setValue(71);
            AppSettings.saveMeat(driver.app, meat);
            saved.add(meat);
        }
        List<MeatModel> list = AppSettings.getMeatList(driver.app);
        assertEquals(7, list.size());
        assertNotEquals(saved.get(0).getId(), saved.get(1).getId());
        for (int i = 0; i < 2; i++) {
            MeatModel meat = list.get(5 + i);
            assertEquals(saved.get(i).getId(), meat.getId());
            assertFalse(meat.getId() <= 5); // not a built-in's id
            assertEquals("Ribs", AppSettings.getMeatName(driver.app, meat));
            assertEquals(71, meat.getTempValues().get(0).getValue(), 0);
        }
    }

    @Test
    public void specialEditorResetRestoresTheDefault() {
        MeatModel beef = AppSettings.getMeatList(driver.app).get(0);
        Activity editor = driver.start(EditMeatSpecialActivity.class, new Intent(driver.app,
                EditMeatSpecialActivity.class).putExtra("EXTRA_SELECT_MODEL", JsonUtils.toJson(beef)));
        editor.findViewById(R.id.llType4).performClick(); // well done, 74
        editor.findViewById(R.id.ivHighestDecrease).performClick();
        assertEquals("73", text(editor, R.id.tvValue4));
        editor.findViewById(R.id.tvReset).performClick();
        assertEquals("74", text(editor, R.id.edtHighestTemp));
        assertEquals("74", text(editor, R.id.tvValue4));
        editor.findViewById(R.id.tvSave).performClick();
        MeatModel result = JsonUtils.fromJson(shadowOf(editor).getResultIntent()
                .getStringExtra(EditMeatSpecialActivity.RETURN_DATA_MODEL), MeatModel.class);
        assertEquals(4, result.getSelectedIndex());
        assertEquals(74, result.getTempValues().get(4).getValue(), 0);
    }
}
