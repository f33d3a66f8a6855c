/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: only the members the
 * app calls, written for this project. It keeps what it is given and BarChart draws from it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** A bar chart: one bar an entry, its value above it, x labels below, y labels beside. */
public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private BarData data;
    private boolean scaleEnabled = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    /** The stand-in has no pinch zoom; the setting is kept. */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /**
     * Draws no legend, whereas MPAndroidChart shows one by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this draws nothing, whereas MPAndroidChart shows its no-data text, "No
        // chart data available." by default.
        if (data == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        BarDataSet set = data.dataSet;
        float min = axisLeft.axisMinimum, max = axisLeft.axisMaximum;
        if (Float.isNaN(min) || Float.isNaN(max)) {
            min = 0;
            max = 0;
            for (BarEntry entry : set.entries) {
                min = Math.min(min, entry.y);
                max = Math.max(max, entry.y);
            }
            max = max > min ? max : min + 1;
        }
        float left = 40 * dp, right = getWidth() - 40 * dp, top = 16 * dp, bottom = getHeight() - 20 * dp;
        float scale = (bottom - top) / (max - min);

        YAxis[] axes = {axisLeft, axisRight};
        for (int a = 0; a < 2; a++) {
            YAxis axis = axes[a];
            if (!axis.enabled) {
                continue;
            }
            float x = a == 0 ? left : right;
            labelPaint(paint, axis, dp, a == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            linePaint(line, axis, dp);
            for (int i = 0; i <= axis.labelCount; i++) {
                float value = min + (max - min) * i / Math.max(1, axis.labelCount);
                float y = bottom - (value - min) * scale;
                if (axis.drawGridLines) {
                    canvas.drawLine(left, y, right, y, line);
                }
                canvas.drawText(axis.valueFormatter.getFormattedValue(value), x + (a == 0 ? -4 : 4) * dp, y, paint);
            }
            if (axis.drawAxisLine) {
                canvas.drawLine(x, top, x, bottom, line);
            }
        }

        linePaint(line, xAxis, dp);
        int count = set.entries.size();
        float step = (right - left) / Math.max(1, count);
        int labelStep = Math.max(1, (int) Math.ceil((double) count / Math.max(1, xAxis.labelCount)));
        float base = bottom - (Math.max(min, Math.min(0, max)) - min) * scale;
        for (int i = 0; i < count; i++) {
            BarEntry entry = set.entries.get(i);
            float center = left + step * (entry.x + 0.5f), half = step * data.barWidth / 2;
            float y = bottom - (entry.y - min) * scale;
            paint.reset();
            paint.setColor(set.color);
            canvas.drawRect(center - half, Math.min(y, base), center + half, Math.max(y, base), paint);
            if (set.borderWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(set.borderColor);
                paint.setStrokeWidth(set.borderWidth * dp);
                canvas.drawRect(center - half, Math.min(y, base), center + half, Math.max(y, base), paint);
            }
            if (set.drawValues) {
                paint.reset();
                paint.setColor(set.valueTextColor);
                paint.setTextSize(9 * dp);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(set.valueFormatter.getFormattedValue(entry.y), center, Math.min(y, base) - 2 * dp, paint);
            }
            if (i % labelStep == 0) {
                if (xAxis.drawGridLines) {
                    canvas.drawLine(center, top, center, bottom, line);
                }
                labelPaint(paint, xAxis, dp, Paint.Align.CENTER);
                // The x labels always go below the plot and xAxis.position is never read, whereas
                // MPAndroidChart places them by that setting, at the top by default.
                float labelY = bottom + (xAxis.textSize + 4) * dp;
                canvas.save();
                canvas.rotate(-xAxis.labelRotationAngle, center, labelY);
                canvas.drawText(xAxis.valueFormatter.getFormattedValue(entry.x), center, labelY, paint);
                canvas.restore();
            }
        }
        if (xAxis.drawAxisLine) {
            canvas.drawLine(left, bottom, right, bottom, line);
        }

        // A new Description has empty text here, so nothing is drawn unless the app sets one;
        // MPAndroidChart's default description reads "Description Label".
        if (!description.text.isEmpty()) {
            paint.reset();
            paint.setColor(description.textColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(8 * dp);
            canvas.drawText(description.text, right - description.xOffset * dp, bottom - description.yOffset * dp, paint);
        }
    }

    private static void labelPaint(Paint paint, AxisBase axis, float dp, Paint.Align align) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(axis.textColor);
        paint.setTextSize(axis.textSize * dp);
        paint.setTextAlign(align);
    }

    private static void linePaint(Paint line, AxisBase axis, float dp) {
        line.setColor(axis.axisLineColor);
        line.setStrokeWidth(axis.axisLineWidth * dp);
    }
}
