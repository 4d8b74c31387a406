package com.calmetia.bleapp.bekooc.model;

/**
 * The stored slot of one probe channel: channel 0-5, colour index 0-5 and the preset (null = none).
 */
public class CookingModel {
    private int channel;
    private int colorIndex;
    private MeatModel meatModel;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public MeatModel getMeatModel() {
        return meatModel;
    }

    public void setMeatModel(MeatModel meatModel) {
        this.meatModel = meatModel;
    }
}
