/*
 * Checks a fresh start with no device: English home labels, the detail line reading Offline, an
 * SOC of 0.0% and the grey Bluetooth icon.
 */
package cn.com.obmemex.xbms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void opensOfflineOnTheHomeScreen() {
        AppDriver app = new AppDriver();
        assertEquals("Offline", app.text(R.id.textViewDetail));
        assertEquals("Voltage range", app.text(R.id.textViewVoltageRangeTitle));
        assertEquals("Battery status", app.text(R.id.textViewDeviceStatus));
        assertEquals("More", app.text(R.id.buttonAlarmDetail));
        assertEquals("0.0%", app.text(R.id.textViewSOC));
        assertEquals(R.mipmap.graybluetoothicon, app.background(R.id.buttonBluetooth));
    }
}
