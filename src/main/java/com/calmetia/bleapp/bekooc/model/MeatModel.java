/*
 * Plain data for one preset, serialised to JSON by AppSettings and the edit screens; canReset is
 * its only rule.
 */
package com.calmetia.bleapp.bekooc.model;

import java.util.ArrayList;

/**
 * A meat preset: built-in (with its factory defaults), user-made or device-made, with its targets
 * and the selected one.
 */
public class MeatModel {
    /**
     * For built-ins, id is the table index plus one and selects their name and icons in
     * AppSettings. Custom ids follow after the built-ins.
     */
    private int id;
    private String name;
    private boolean preset;
    /**
     * The targets; selectedIndex picks the active one, and screens index the list with it without
     * a bounds check.
     */
    private ArrayList<TempValue> tempValues;
    private int selectedIndex;
    private int tempUnit;
    private int ownerId;
    /**
     * Null for custom meats. For built-ins, AppSettings builds it as a second list, so edits to
     * tempValues leave it unchanged.
     */
    private ArrayList<TempValue> defaults;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public ArrayList<TempValue> getTempValues() {
        return tempValues;
    }

    public void setTempValues(ArrayList<TempValue> tempValues) {
        this.tempValues = tempValues;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public ArrayList<TempValue> getDefaults() {
        return defaults;
    }

    public void setDefaults(ArrayList<TempValue> defaults) {
        this.defaults = defaults;
    }

    /**
     * Only a built-in preset with factory values can be reset.
     */
    public boolean canReset() {
        return preset && defaults != null;
    }
}
