/*
 * Lists BLE devices found by a scan and asks the Bluetooth owner to connect to the one tapped.
 * addresses and the adapter's rows grow together in scanCallback, so one list position indexes
 * both. Permissions are checked or requested first, and the scan starts only once every one is
 * granted and runs until the activity is destroyed.
 */
package cn.com.obmemex.xbms.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Scans for BLE devices, lists each one found once, and connects to the one tapped. */
public class DeviceListActivity extends Activity {

    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    private BluetoothLeScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(deviceAdapter);
        // Sends CONNECT with the address at the tapped position, then closes the list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent("com.handerstarBMS.BLE");
            intent.putExtra("TYPE", "CONNECT");
            intent.putExtra("ADDRESS", addresses.get(position));
            sendBroadcast(intent);
            finish();
        });
        setContentView(listView);

        // Android 12 and later need the two Bluetooth permissions; older versions need fine
        // location to get scan results.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Asks for all of them if any is missing; scanning then waits for
                // onRequestPermissionsResult.
                requestPermissions(permissions, 1);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denial returns without scanning and leaves the list empty; the request code is
        // not checked.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startScan();
    }

    private void startScan() {
        // getBluetoothLeScanner gives null while Bluetooth is off, and then nothing is scanned and
        // onDestroy has nothing to stop.
        scanner = getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        super.onDestroy();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // Devices advertise repeatedly, so each address is kept only from its first result.
            if (!addresses.contains(address)) {
                addresses.add(address);
                deviceAdapter.add(result.getDevice().getName() + "\n" + address);
            }
        }
    };
}
