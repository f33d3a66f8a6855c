/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: only the members the
 * app calls, written for this project. It keeps what it is given and BarChart draws from it.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public boolean enabled = true;
    /** NaN: taken from the data. */
    public float axisMinimum = Float.NaN;
    public float axisMaximum = Float.NaN;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMinimum(float minimum) {
        axisMinimum = minimum;
    }

    public void setAxisMaximum(float maximum) {
        axisMaximum = maximum;
    }
}
