package cn.com.obmemex.xbms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.obmemex.xbms.ui.DeviceListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stub.bms.BmsDevice;

/** Runs the app under Robolectric as a user would: launch, tap, wait, read the home screen. */
final class AppDriver {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    AppDriver() {
        idle(1);
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    View home() {
        return activity.getHomeView();
    }

    String text(int id) {
        return ((TextView) home().findViewById(id)).getText().toString();
    }

    /** The resource the home screen view's background was made from. */
    int background(int id) {
        return shadowOf(home().findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The resource the bitmap shown by an ImageView inside the given view was decoded from. */
    static int image(View view, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable();
        return shadowOf(drawable.getBitmap()).getCreatedFromResId();
    }

    void click(int id) {
        home().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the last tap started, launched as Android would. */
    <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        T started = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A BMS stand-in with a healthy 16-cell pack, switched on and in reach. */
    static BmsDevice bms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
                .setEnabled(true);
        BmsDevice bms = new BmsDevice("XBMS-01", "00:11:22:33:44:55");
        bms.set(128, -250);     // 2.5 A, discharging
        bms.set(129, 5280);     // 52.8 V
        bms.set(130, 76);       // SOC
        bms.set(131, 98);       // SOH
        bms.set(132, 7600);
        bms.set(133, 10000);
        bms.set(134, 10000);
        bms.set(135, 12);
        bms.set(140, 0x0206);   // discharging; charge and discharge switches on
        bms.set(145, 16);
        bms.set(146, 3312);
        bms.set(147, 3290);
        bms.set(148, 4);
        bms.set(149, 253);
        bms.set(150, 241);
        bms.set(151, 300);
        bms.set(152, 220);
        for (int cell = 0; cell < 16; cell++) {
            bms.set(155 + cell, cell == 4 ? 3312 : cell == 9 ? 3290 : 3295 + cell);
        }
        int[] temperatures = {241, 253, 250, 248};
        for (int sensor = 0; sensor < 4; sensor++) {
            bms.set(187 + sensor, temperatures[sensor]);
        }
        bms.set(200, 0b100);    // cell 3 balancing
        bms.setText(230, "SN20261217");
        return bms;
    }

    /** Bluetooth button, then the device list: scan, tap the device; gives the list. */
    ListView connect(BmsDevice bms) {
        click(R.id.buttonBluetooth);
        DeviceListActivity list = open(DeviceListActivity.class);
        bms.advertise();
        bms.advertise();
        ListView devices = (ListView) content(list);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return devices;
    }
}
