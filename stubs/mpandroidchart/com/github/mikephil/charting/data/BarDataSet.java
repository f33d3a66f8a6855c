/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: only the members the
 * app calls, written for this project. It keeps what it is given and BarChart draws from it.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class BarDataSet {

    public final List<BarEntry> entries;
    public final String label;
    public boolean drawValues = true;
    public int color = Color.rgb(140, 234, 255);
    public int borderColor = Color.BLACK;
    public float borderWidth;
    public int valueTextColor = Color.BLACK;
    public ValueFormatter valueFormatter = new ValueFormatter() {
    };

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBarBorderColor(int color) {
        borderColor = color;
    }

    public void setBarBorderWidth(float width) {
        borderWidth = width;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
