/*
 * Persists the six probe slots, each a CookingModel with channel, colour index and chosen meat, as
 * one JSON list in PrefsStore, and maps a slot's colour index to its drawables. Every lookup or
 * change reloads the whole list from preferences, and every change writes the whole list back.
 * Callers therefore see the last saved state, but each call parses and serializes the full JSON.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorravik.libs.utils.JsonUtils;
import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.CookingModel;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeList;

import java.util.ArrayList;

public class ProbeStore {
    private static final String TAG = "ProbeStore";

    /**
     * All four arrays have six entries in the same order, so a colour index must lie between 0 and
     * 5 or the getters throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] mainImages = new int[] {
            R.drawable.main_c1, R.drawable.main_c2, R.drawable.main_c3,
            R.drawable.main_c4, R.drawable.main_c5, R.drawable.main_c6 };
    public static final int[] alarmIcons = new int[] {
            R.mipmap.al_c1, R.mipmap.al_c2, R.mipmap.al_c3,
            R.mipmap.al_c4, R.mipmap.al_c5, R.mipmap.al_c6 };
    public static final int[] proIcons = new int[] {
            R.mipmap.pro1, R.mipmap.pro2, R.mipmap.pro3,
            R.mipmap.pro4, R.mipmap.pro5, R.mipmap.pro6 };
    public static final int[] graphIcons = new int[] {
            R.mipmap.gra_c1, R.mipmap.gra_c2, R.mipmap.gra_c3,
            R.mipmap.gra_c4, R.mipmap.gra_c5, R.mipmap.gra_c6 };

    public static int getMainImage(CookingModel model) {
        return mainImages[model.getColorIndex()];
    }

    public static ProbeList loadProbes(Context context) {
        String json = PrefsStore.getMainProbe(context);
        if (!TextUtils.isEmpty(json)) {
            return JsonUtils.fromJson(json, ProbeList.class);
        } else {
            ProbeList list = new ProbeList();
            ArrayList<CookingModel> probes = new ArrayList<>();
            // Default slot i gets channel i and colour i with no meat, so slot 3 starts on
            // main_c4; saving the list right away makes later loads return this same list.
            for (int i = 0; i < 6; i++) {
                CookingModel cooking = new CookingModel();
                cooking.setChannel(i);
                cooking.setColorIndex(i);
                cooking.setMeatModel(null);
                probes.add(cooking);
            }

            list.setProbes(probes);

            saveProbes(context, list);
            return list;
        }
    }

    public static void saveProbeJson(Context context, String json) {
        PrefsStore.saveMainProbe(context, json);
    }

    public static void saveProbes(Context context, ProbeList probeList) {
        saveProbeJson(context, JsonUtils.toJson(probeList));
    }

    /**
     * Returns null both when no slot has the channel and when the slot has no meat. The model
     * belongs to a freshly parsed list, so editing it changes nothing stored until setProbeMeat
     * saves it.
     */
    public static MeatModel findProbeMeat(Context context, int channel) {
        ProbeList list = loadProbes(context);
        ArrayList<CookingModel> models = list.getProbes();
        for (CookingModel model: models) {
            if (model.getChannel() == channel) {
                return model.getMeatModel();
            }
        }

        return null;
    }

    public static void setProbeMeat(Context context, int channel, MeatModel meat) {
        ProbeList list = loadProbes(context);
        ArrayList<CookingModel> models = list.getProbes();
        // There is no break, so every slot with this channel is updated, and the list is saved
        // even when none matched.
        for (CookingModel model: models) {
            if (model.getChannel() == channel) {
                model.setMeatModel(meat);
            }
        }

        saveProbes(context, list);
    }

    /**
     * The colour index selects the icons above.
     */
    public static void setProbeColor(Context context, int channel, int colorIndex) {
        // For example setProbeColor(context, 2, 4) makes channel 2's getProIcon return pro5 and
        // getGraphIcon return gra_c5 on the next load.
        ProbeList list = loadProbes(context);
        ArrayList<CookingModel> models = list.getProbes();
        for (CookingModel model: models) {
            if (model.getChannel() == channel) {
                model.setColorIndex(colorIndex);
            }
        }

        saveProbes(context, list);
    }

    public static int getProIcon(CookingModel model) {
        return proIcons[model.getColorIndex()];
    }

    public static int getAlarmIcon(CookingModel model) {
        return alarmIcons[model.getColorIndex()];
    }

    public static int getGraphIcon(CookingModel model) {
        return graphIcons[model.getColorIndex()];
    }
}
