/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: only the members the
 * app calls, written for this project. It keeps what it is given and BarChart draws from it.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** What the two axes share: the look of the line, grid and labels (sizes in dp). */
public class AxisBase {

    public ValueFormatter valueFormatter = new ValueFormatter() {
    };
    public int textColor = Color.BLACK;
    public float textSize = 10;
    public int axisLineColor = Color.GRAY;
    public float axisLineWidth = 1;
    public boolean drawAxisLine = true;
    public boolean drawGridLines = true;
    public int labelCount = 6;

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public void setAxisLineWidth(float width) {
        axisLineWidth = width;
    }

    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }
}
