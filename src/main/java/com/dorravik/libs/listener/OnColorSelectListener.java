package com.dorravik.libs.listener;

/**
 * Called with the position (0-5) and the name of the colour picked in the colour dialog.
 */
public interface OnColorSelectListener {
    void onClick(int position, String text);
}
