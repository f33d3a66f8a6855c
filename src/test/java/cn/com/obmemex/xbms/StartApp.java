package cn.com.obmemex.xbms;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, left out of the default test run: it launches MainActivity
 * as Android does, connects to the BMS stand-in through the Bluetooth button and the device list,
 * polls for a few seconds and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppDriver app = new AppDriver();
        print(app, "Started");
        app.connect(AppDriver.bms());
        AppDriver.idle(5);
        print(app, "Connected to the BMS stand-in, after 5 s of polling");
    }

    private static void print(AppDriver app, String heading) {
        StringBuilder screen = new StringBuilder("== " + heading + "\n");
        int[][] rows = {
                {R.id.TextviewTitle, R.id.textViewDetail},
                {R.id.textViewSOC},
                {R.id.textViewVoltageValue, R.id.textViewCurrentValue, R.id.textViewTemperatureValue},
                {R.id.textViewVoltageRangeTitle, R.id.textViewVoltageRangeValue},
                {R.id.textViewVoltageDiffTitle, R.id.textViewVoltageDiffValue},
                {R.id.textViewCharing, R.id.buttonDeviceCharging},
                {R.id.textViewDischarging, R.id.buttonDischarging},
                {R.id.textViewDeviceStatus, R.id.textViewBatteryStatusValue},
        };
        for (int[] row : rows) {
            screen.append("  ");
            for (int id : row) {
                screen.append(((TextView) app.home().findViewById(id)).getText()).append("  ");
            }
            screen.append("\n");
        }
        System.out.print(screen);
    }
}
