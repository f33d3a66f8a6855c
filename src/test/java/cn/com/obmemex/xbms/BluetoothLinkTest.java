/*
 * Drives the whole app under Robolectric through AppDriver against the BmsDevice from
 * AppDriver.bms(). The tests check the Bluetooth link from device choice through connection,
 * dashboard values, polling counters, a dropped link and single-byte notifications. JUnit makes a
 * new instance per test, so every test starts with a fresh activity and device.
 */
package cn.com.obmemex.xbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stub.bms.BmsDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    private final AppDriver app = new AppDriver();
    private final BmsDevice bms = AppDriver.bms();

    @Test
    public void choosingADeviceConnects() {
        ListView devices = app.connect(bms);
        // The device advertises twice in connect but is listed once.
        assertEquals(1, devices.getCount());
        assertEquals("XBMS-01\n00:11:22:33:44:55", devices.getItemAtPosition(0));
        assertTrue(((Activity) devices.getContext()).isFinishing());
        assertTrue(app.activity.isConnected);
        assertEquals("XBMS-01", app.text(R.id.TextviewTitle));
        assertEquals("Online", app.text(R.id.textViewDetail));
        assertEquals(R.mipmap.btn_bluetooth, app.background(R.id.buttonBluetooth));
    }

    @Test
    public void theFirstFrameFillsTheDashboard() {
        app.connect(bms);
        AppDriver.idle(1);
        // Expected texts follow from AppDriver.bms(): 5280 hundredths of a volt is 52.8 V, -250 is
        // -2.5 A, and 253 tenths is 25.3 ℃, or 25.3 × 1.8 + 32 = 77.54 ℉.
        assertEquals("52.8V", app.text(R.id.textViewVoltageValue));
        assertEquals("-2.5A", app.text(R.id.textViewCurrentValue));
        assertEquals("25.3℃ / 77.54℉", app.text(R.id.textViewTemperatureValue));
        // Range and difference come from 3290 and 3312 mV, which are 22 mV apart.
        assertEquals("3290mV~3312mV", app.text(R.id.textViewVoltageRangeValue));
        assertEquals("22mV", app.text(R.id.textViewVoltageDiffValue));
        assertEquals("ON", app.text(R.id.buttonDeviceCharging));
        assertEquals("ON", app.text(R.id.buttonDischarging));
        assertEquals(R.drawable.switchon, AppDriver.image(app.home(), R.id.imageViewChargeSwitch));
        assertEquals("Normal", app.text(R.id.textViewBatteryStatusValue));
        assertEquals("76.0%", app.text(R.id.textViewSOC));
        // 76 % of a 228-degree sweep, offset by -71, is about 102.3 degrees, with one degree of
        // tolerance.
        assertEquals(76f / 100 * 228 - 71, app.home().findViewById(R.id.imageViewPointer).getRotation(), 1);
        assertEquals("Tx:0 Rx:1", app.text(R.id.textViewDetail));
    }

    @Test
    public void aHomeViewMadeAgainPollsAndReadsEachFrameOnce() {
        app.connect(bms);
        AppDriver.idle(1);
        FragmentManager fragments = app.activity.getSupportFragmentManager();
        Fragment home = fragments.getFragments().get(0);
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        AppDriver.idle(3);
        // Starting from Tx:0 Rx:1, three more seconds after the view is rebuilt add exactly three
        // to each counter, so each exchange is counted once.
        assertEquals("Tx:3 Rx:4", app.text(R.id.textViewDetail));
    }

    @Test
    public void theDeviceDroppingShowsOfflineAndStopsPolling() {
        app.connect(bms);
        AppDriver.idle(1);
        bms.drop();
        // idle(0) runs the already posted disconnect callbacks and broadcasts without advancing
        // the clock.
        AppDriver.idle(0);
        assertEquals("Offline", app.text(R.id.textViewDetail));
        assertEquals("Config device", app.text(R.id.TextviewTitle));
        assertEquals(R.mipmap.graybluetoothicon, app.background(R.id.buttonBluetooth));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only broadcasts sent after the drop are checked, so earlier writes don't count.
        int before = sent.size();
        AppDriver.idle(3);
        for (Intent intent : sent.subList(before, sent.size())) {
            assertNotEquals("WRITE", intent.getStringExtra("TYPE"));
        }
    }

    @Test
    public void aReplyOneByteANotificationIsGatheredWhole() {
        // Every notification carries one byte, so gather must hold the bytes until the byte count
        // sets the frame length.
        bms.chunkSize = 1;
        app.connect(bms);
        AppDriver.idle(1);
        assertEquals("52.8V", app.text(R.id.textViewVoltageValue));
    }

    @Test
    public void aNegativeTemperatureIsReadAsTwosComplement() {
        bms.set(149, -105);
        app.connect(bms);
        AppDriver.idle(1);
        // -105 tenths is -10.5 ℃, and -10.5 × 1.8 + 32 = 13.1 ℉.
        assertEquals("-10.5℃ / 13.1℉", app.text(R.id.textViewTemperatureValue));
    }

    @Test
    public void chargingShowsAPositiveCurrentAndSwitchesOff() {
        bms.set(128, 300);
        bms.set(140, 0x0100);
        app.connect(bms);
        AppDriver.idle(1);
        // 300 hundredths is 3 A, shown with a plus sign.
        assertEquals("+3A", app.text(R.id.textViewCurrentValue));
        assertEquals("OFF", app.text(R.id.buttonDeviceCharging));
        assertEquals("OFF", app.text(R.id.buttonDischarging));
        assertEquals(R.drawable.switchoff, AppDriver.image(app.home(), R.id.imageViewDischargeSwitch));
        assertEquals(R.mipmap.btn_off_left_pressed, app.background(R.id.buttonDischarging));
    }

    @Test
    public void alarmAndProtectionShowInTheStatusOfTheirOwnFrame() {
        bms.set(137, 0b1000);
        app.connect(bms);
        AppDriver.idle(1);
        assertEquals("Alarm", app.text(R.id.textViewBatteryStatusValue));
        assertEquals("Alarm", app.text(R.id.buttonStatus));
        assertEquals(R.mipmap.btn_right_togglekey_1, app.background(R.id.buttonStatus));

        // Changed while connected, so only the next poll's frame, one second later, can show it.
        bms.set(139, 1);
        AppDriver.idle(1);
        assertEquals("Protection", app.text(R.id.textViewBatteryStatusValue));
        assertEquals(R.mipmap.btn_right_togglekey_2, app.background(R.id.buttonStatus));
    }
}
