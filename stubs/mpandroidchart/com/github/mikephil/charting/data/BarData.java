/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: only the members the
 * app calls, written for this project. It keeps what it is given and BarChart draws from it.
 */
package com.github.mikephil.charting.data;

public class BarData {

    public final BarDataSet dataSet;
    /** Width of a bar, as a share of the space one x step takes. */
    public float barWidth = 0.85f;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }
}
