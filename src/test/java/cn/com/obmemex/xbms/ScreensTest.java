/*
 * Opens the alarm detail and device information screens from the home screen after connecting to a
 * BmsDevice, and reads each row as "label = value". alarmRows measures and lays out the
 * RecyclerView by hand so that every position has a bound view. The device rows come straight from
 * the ListView adapter's getView.
 */
package cn.com.obmemex.xbms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.obmemex.xbms.ui.AlarmDetailActivity;
import cn.com.obmemex.xbms.ui.DeviceInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.bms.BmsDevice;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final AppDriver app = new AppDriver();
    private final BmsDevice bms = AppDriver.bms();

    /**
     * On both screens a row puts its label in android.R.id.text1 and its value in text2.
     */
    private static String row(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " = "
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    private static String[] alarmRows(AlarmDetailActivity screen) {
        RecyclerView list = (RecyclerView) AppDriver.content(screen);
        // Before layout, findViewHolderForAdapterPosition gives null. A height of 10000 px lets
        // all 48 rows lay out at once, for rows of up to about 208 px each.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        String[] rows = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    @Test
    public void alarmDetailShowsTheFlagsOfEachFrame() {
        // Bit 3 of register 137 lands in row 3, "Alarm 3 = ON", and bit 5 of register 138 lands in
        // row 37, "Protection 5 = ON". The 48 rows are three runs of 16 flags: alarms from row 0,
        // system errors from row 16 and protections from row 32.
        bms.set(137, 0b1000);
        bms.set(138, 0b100000);
        app.connect(bms);
        app.click(R.id.constraintLayoutStatus);
        AlarmDetailActivity screen = app.open(AlarmDetailActivity.class);
        AppDriver.idle(1);
        String[] rows = alarmRows(screen);
        assertEquals(48, rows.length);
        assertEquals("Alarm 2 = OFF", rows[2]);
        assertEquals("Alarm 3 = ON", rows[3]);
        assertEquals("System error 3 = OFF", rows[19]);
        assertEquals("Protection 5 = ON", rows[37]);
        assertEquals("Protection 15 = OFF", rows[47]);

        // The screen stays open; after one idle step it shows the cleared flag.
        bms.set(137, 0);
        AppDriver.idle(1);
        assertEquals("Alarm 3 = OFF", alarmRows(screen)[3]);

        // buttonStatus is a second way to the same screen.
        app.click(R.id.buttonStatus);
        app.open(AlarmDetailActivity.class);
    }

    @Test
    public void deviceInformationListsTheValuesWithTheirLabels() {
        // The 20 characters fill ten registers, 230 to 239, two to a register, and row 20 reads
        // them back whole.
        bms.setText(230, "SN-0123456789ABCDEFG");
        app.connect(bms);
        AppDriver.idle(1);
        app.click(R.id.buttonAlarmDetail);
        ListView list = (ListView) AppDriver.content(app.open(DeviceInformationActivity.class));
        assertEquals(21, list.getAdapter().getCount());
        String[] rows = new String[21];
        for (int i = 0; i < 21; i++) {
            rows[i] = row(list.getAdapter().getView(i, null, list));
        }
        assertEquals("Full capacity = 100000mAh", rows[0]);
        assertEquals("Residual capacity = 76000mAh", rows[1]);
        assertEquals("Current = -2.5A", rows[3]);
        assertEquals("Cycle count = 12", rows[4]);
        assertEquals("SOC = 76.0%", rows[6]);
        assertEquals("Battery status = Normal", rows[8]);
        assertEquals("System state = Discharging", rows[9]);
        assertEquals("Cell count = 16", rows[10]);
        assertEquals("MOS temperature = 30.0℃", rows[16]);
        assertEquals("External temperature = 22.0℃", rows[17]);
        assertEquals("Temperature difference = 1.2℃", rows[19]);
        assertEquals("Serial number = SN-0123456789ABCDEFG", rows[20]);
    }
}
