/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: only the members the
 * app calls, written for this project. It keeps what it is given and BarChart draws from it.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Text drawn in the chart's lower right corner, moved in by the offsets (dp). */
public class Description {

    public float xOffset;
    public float yOffset;
    public String text = "";
    public int textColor = Color.BLACK;

    public void setXOffset(float offset) {
        xOffset = offset;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
