package com.calmetia.bleapp.bekooc.model;

import java.util.ArrayList;

/**
 * The stored slots of the six probe channels; index i holds channel i.
 */
public class ProbeList {
    private ArrayList<CookingModel> probes;

    public ArrayList<CookingModel> getProbes() {
        return probes;
    }

    public void setProbes(ArrayList<CookingModel> probes) {
        this.probes = probes;
    }
}
