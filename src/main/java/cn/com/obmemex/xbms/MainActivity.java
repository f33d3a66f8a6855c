/*
 * Runs the Bluetooth Low Energy link for the activity that hosts HomeFragment. A CONNECT broadcast
 * opens a GATT client. Once connected, the client discovers services, takes the first service with
 * both a notifying and a writable characteristic, enables notifications and reports CONNECTED.
 * WRITE broadcasts then send hex-decoded bytes, and notification bytes gather in reply until a
 * whole frame is broadcast as hex. Callbacks are posted to the main looper, which is the
 * receiver's thread, so gatt, writeCharacteristic and reply are used from one thread.
 */
package cn.com.obmemex.xbms;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cn.com.obmemex.xbms.Utility.PrefUtils;
import cn.com.obmemex.xbms.Utility.Utils;
import cn.com.obmemex.xbms.ui.home.HomeFragment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Hosts HomeFragment and owns the Bluetooth link: it takes the requests HomeFragment and
 * DeviceListActivity send on com.handerstarBMS.BLE (CONNECT, WRITE, DISCONNECT) and, as a GATT
 * client of the BMS, reports on com.handerstarBMS.DATA (CONNECT_STATUS_CHANGED, DID_UPDATE_DATA).
 */
public class MainActivity extends FragmentActivity {

    /** Held by this app alone (signature level): only it can reach the receivers registered with it. */
    public static final String BROADCAST_PERMISSION = "cn.com.obmemex.xbms.permission.BROADCAST";
    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it asks
     * the device to send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set only once a usable service is found; linkDown reads it to decide whether DISCONNECTED
     * must be broadcast.
     */
    public boolean isConnected;
    public float soc;
    public int sendCount;
    public int receieveCount;

    private View homeView;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the restored fragment and its views use the saved
        // locale: "cn" selects Simplified Chinese, any other saved value English, and an empty
        // value leaves the system locale.
        String language = PrefUtils.getString("language", "", this);
        if (!language.isEmpty()) {
            Configuration config = getResources().getConfiguration();
            config.setLocale(language.equals("cn") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        super.onCreate(savedInstanceState);
        registerReceiver(linkReceiver, new IntentFilter("com.handerstarBMS.BLE"), BROADCAST_PERMISSION, null);
        // On re-creation the fragment manager restores HomeFragment itself, so adding another here
        // would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HomeFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(linkReceiver);
        linkDown();
        super.onDestroy();
    }

    public View getHomeView() {
        return homeView;
    }

    public void setHomeView(View view) {
        homeView = view;
    }

    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("TYPE");
            if ("CONNECT".equals(type)) {
                BluetoothDevice device = getSystemService(BluetoothManager.class).getAdapter()
                        .getRemoteDevice(intent.getStringExtra("ADDRESS"));
                // autoConnect false makes one direct attempt; the main-looper Handler brings every
                // callback to the main thread.
                gatt = device.connectGatt(MainActivity.this, false, gattCallback,
                        BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK,
                        new Handler(Looper.getMainLooper()));
            } else if ("WRITE".equals(type) && writeCharacteristic != null) {
                // Reached only after discovery set writeCharacteristic; DATA is hex, so "0103"
                // becomes the bytes 0x01 and 0x03.
                writeCharacteristic.setValue(Utils.hexToBytes(intent.getStringExtra("DATA")));
                gatt.writeCharacteristic(writeCharacteristic);
            } else if ("DISCONNECT".equals(type) && gatt != null) {
                gatt.disconnect();
                // Torn down at once; if a STATE_DISCONNECTED callback still follows, linkDown
                // finds gatt null and isConnected false and sends nothing more.
                linkDown();
            }
        }
    };

    /**
     * Returns to the unconnected state; DISCONNECTED is broadcast only if isConnected was true, so
     * an attempt that never finished discovery ends without a status.
     */
    private void linkDown() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
        reply.reset();
        if (isConnected) {
            isConnected = false;
            sendBroadcast(new Intent("com.handerstarBMS.DATA").putExtra("TYPE", "CONNECT_STATUS_CHANGED")
                    .putExtra("STATUS", "DISCONNECTED"));
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Within a service a later matching characteristic replaces an earlier one, and one
            // characteristic with both properties can fill both roles; the first service holding
            // both wins, and if none does nothing is reported.
            for (BluetoothGattService service : g.getServices()) {
                BluetoothGattCharacteristic notify = null, write = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = c;
                    }
                }
                if (notify != null && write != null) {
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
                    if (config != null) {
                        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(config);
                    }
                    writeCharacteristic = write;
                    isConnected = true;
                    sendBroadcast(new Intent("com.handerstarBMS.DATA").putExtra("TYPE", "CONNECT_STATUS_CHANGED")
                            .putExtra("STATUS", "CONNECTED").putExtra("NAME", g.getDevice().getName()));
                    return;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            gather(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            gather(c.getValue());
        }
    };

    /** Gathers notifications until they hold one whole Modbus reply, then hands it on. */
    private void gather(byte[] value) {
        reply.write(value, 0, value.length);
        byte[] frame = reply.toByteArray();
        // The function code and byte count are needed first; with one-byte notifications the first
        // two calls stop here.
        if (frame.length < 3) {
            return;
        }
        // Function 3 replies are address, function, byte count, data and two CRC bytes, so a count
        // of 16 gives 21 bytes; a function with its high bit set is a 5-byte exception reply, and
        // any other is taken as 8 bytes.
        int length = frame[1] == 3 ? (frame[2] & 0xff) + 5 : (frame[1] & 0x80) != 0 ? 5 : 8;
        if (frame.length >= length) {
            // Clears the whole buffer, including any bytes beyond length.
            reply.reset();
            sendBroadcast(new Intent("com.handerstarBMS.DATA").putExtra("TYPE", "DID_UPDATE_DATA")
                    .putExtra("DATA", Utils.bytesToHex(Arrays.copyOf(frame, length))));
        }
    }
}
