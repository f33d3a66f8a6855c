/*
 * Opens the cell detail list from the home screen after one frame and checks its ten items. The
 * header shows the highest and lowest cell, rows of three cells show balance marks, and a chart
 * item holds the temperature summary and a voltage bar chart. The last rows show three temperature
 * sensors each. The RecyclerView gets a tall fixed size so every item is laid out and can be
 * looked up by position.
 */
package cn.com.obmemex.xbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.bms.BmsDevice;

@RunWith(RobolectricTestRunner.class)
public class CellDetailTest {

    private final AppDriver app = new AppDriver();
    private final BmsDevice bms = AppDriver.bms();
    private RecyclerView cells;

    /**
     * At 480 by 10000 pixels all items get view holders; otherwise
     * findViewHolderForAdapterPosition in item gives null for items off screen.
     */
    private View openCells(int image) {
        app.connect(bms);
        AppDriver.idle(1);
        app.click(image);
        cells = app.home().findViewById(R.id.recycleCell);
        cells.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        cells.layout(0, 0, 480, 10000);
        return cells;
    }

    private View item(int position) {
        return cells.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void cellListShowsCellsChartAndTemperaturesUntilItsExitButton() {
        bms.set(190, -400);     // T4 at -40.0: no reading
        assertEquals(View.VISIBLE, openCells(R.id.imageViewVoltage).getVisibility());
        // One header, six cell rows for sixteen cells at three per row, one chart and two rows for
        // four sensors make ten.
        assertEquals(10, cells.getAdapter().getItemCount());

        View header = item(0);
        // Cell index 4 at 3312 mV is highest and index 9 at 3290 mV lowest; the others run from
        // 3295 to 3310 mV.
        assertEquals("No. 5", text(header, R.id.textViewLeftValueTitle));
        assertEquals("3312", text(header, R.id.textViewLeftValueContent));
        assertEquals("22mV", text(header, R.id.textViewMiddleValue));
        assertEquals("No. 10", text(header, R.id.textViewRightValueTitle));
        assertEquals("3290", text(header, R.id.textViewRightValueContent));

        View first = item(1);
        assertEquals("No. 1", text(first, R.id.tvTitleLeft));
        assertEquals("3295mV", text(first, R.id.voltageLeft));
        assertEquals("No. 3", text(first, R.id.countRight));
        // Register 200 is 0b100, so bit 2 marks cell No. 3 as balancing and leaves No. 1
        // unbalanced.
        assertEquals(R.mipmap.cueoint_pop_unbalance, AppDriver.image(first, R.id.imageViewBalanceModeLeft));
        assertEquals(R.mipmap.cuepoint_pop_balance, AppDriver.image(first, R.id.imageViewBalanceModeRight));
        View last = item(6);
        assertEquals("No. 16", text(last, R.id.tvTitleLeft));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.imageViewBatteryMiddle).getVisibility());

        View chart = item(7);
        assertEquals("T2", text(chart, R.id.textViewLeftTitleCount));
        assertEquals("25.3℃", text(chart, R.id.textViewLeftValueTitle));
        assertEquals("77.54℉", text(chart, R.id.textViewLeftValueContent));
        // The middle shows the spread, 25.3 - (-40.0) = 65.3 ℃; its Fahrenheit value is 65.3 × 1.8
        // = 117.54, with no +32 because it is a difference.
        assertEquals("65.3℃", text(chart, R.id.textViewMiddleValue));
        assertEquals("117.54℉", text(chart, R.id.textViewMiddleValueF));
        assertEquals("T4", text(chart, R.id.textViewRightTitleCount));
        assertEquals("-40.0℃", text(chart, R.id.textViewRightValueTitle));
        List<String> labels = new ArrayList<>();
        int barColor = app.activity.getColor(R.color.barcolor);
        int[] bars = {0};
        // The Canvas subclass records every drawText string and counts drawRect calls painted in
        // the bar color, one bar per cell.
        chart.findViewById(R.id.hBarChart).draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bars[0] += paint.getColor() == barColor ? 1 : 0;
            }
        });
        assertEquals(16, bars[0]);
        // Labels hold cell voltages in volts, such as 3290 mV shown as 3.29V, the first and last
        // cell numbers, and the axis ends 0.0V and 5.0V.
        assertTrue(labels.toString(), labels.containsAll(List.of("3.295V", "3.312V", "3.29V", "1", "16", "0.0V", "5.0V")));

        View temperatures = item(8);
        assertEquals("T1", text(temperatures, R.id.tvTitleLeft));
        assertEquals("24.1", text(temperatures, R.id.tvTemperatureValueLeft));
        assertEquals("75.38", text(temperatures, R.id.tvTemperatureValueLeftF));
        assertEquals("25.0", text(temperatures, R.id.tvTemperatureValueRight));
        View noReading = item(9);
        assertEquals("T4", text(noReading, R.id.tvTitleLeft));
        // A -40.0 reading shows "N/A " with a trailing space, and the fourth sensor, alone in its
        // row, leaves the middle slot hidden.
        assertEquals("N/A ", text(noReading, R.id.tvTemperatureValueLeft));
        assertEquals(View.INVISIBLE, noReading.findViewById(R.id.tvTitleMiddle).getVisibility());

        header.findViewById(R.id.imageButtonExit).performClick();
        // The exit button hides the list and the temperature image shows it again, so both images
        // open the same list.
        assertEquals(View.INVISIBLE, cells.getVisibility());
        app.click(R.id.imageViewTemperature);
        assertEquals(View.VISIBLE, cells.getVisibility());
    }

    @Test
    public void allSensorsBelowZeroShowTheHighestAsTheMaximum() {
        // -5.0, -3.0, -10.0 and -8.0 ℃: T2 at -3.0 is the highest although every value is below
        // zero.
        int[] temperatures = {-50, -30, -100, -80};
        for (int sensor = 0; sensor < 4; sensor++) {
            bms.set(187 + sensor, temperatures[sensor]);
        }
        openCells(R.id.imageViewTemperature);
        assertEquals("T2", text(item(7), R.id.textViewLeftTitleCount));
        assertEquals("-3.0℃", text(item(7), R.id.textViewLeftValueTitle));
    }

    @Test
    public void oneSensorHidesTheTemperatureSummary() {
        // Register 148 drops from 4 to 1, so only one sensor is reported and the middle summary
        // slot is hidden.
        bms.set(148, 1);
        openCells(R.id.imageViewTemperature);
        assertEquals(View.INVISIBLE, item(7).findViewById(R.id.titleLayoutMiddle).getVisibility());
    }
}
