/*
 * Stand-in for the BMS device, for the tests and the start under Robolectric: it advertises
 * itself and plays the BLE peripheral through Robolectric's Bluetooth shadows. It holds a
 * register table (the caller sets the values) and answers Modbus function 3 reads and function 6
 * writes, with the CRC, as notifications of at most chunkSize bytes.
 */
package stub.bms;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BmsDevice {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Largest notification the device sends; a longer reply goes out in several. */
    public int chunkSize = 20;

    private final int[] registers = new int[0x10000];
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private boolean notifying;

    public BmsDevice(String name, String address) {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void set(int register, int value) {
        registers[register] = value & 0xffff;
    }

    public int get(int register) {
        return registers[register];
    }

    /** Puts ASCII text into consecutive registers, two characters each, high byte first. */
    public void setText(int register, String text) {
        for (int i = 0; i < text.length(); i += 2) {
            set(register + i / 2, text.charAt(i) << 8 | (i + 1 < text.length() ? text.charAt(i + 1) : 0));
        }
    }

    /** Sends one advertisement (flags and complete local name) to every scan running. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The device goes out of reach. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] reply = answer(c.getValue());
                for (int i = 0; notifying && reply != null && i < reply.length; i += chunkSize) {
                    byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + chunkSize));
                    main.post(() -> {
                        notify.setValue(chunk);
                        app.onCharacteristicChanged(g, notify, chunk);
                    });
                }
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The Modbus RTU reply to one request, or null where the device keeps silent. */
    private byte[] answer(byte[] request) {
        if (request.length != 8 || crc(request, 6) != word(request, 6, true)) {
            return null;
        }
        int register = word(request, 2, false), value = word(request, 4, false);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (request[1] == 3) {
            reply.write(request[0]);
            reply.write(3);
            reply.write(value * 2);
            for (int i = 0; i < value; i++) {
                reply.write(registers[register + i] >> 8);
                reply.write(registers[register + i]);
            }
        } else if (request[1] == 6) {
            registers[register] = value;
            reply.write(request, 0, 6);
        } else {
            // Any other function code gets no reply here, whereas a Modbus server answers an
            // unsupported function with an exception response.
            return null;
        }
        int crc = crc(reply.toByteArray(), reply.size());
        reply.write(crc);
        reply.write(crc >> 8);
        return reply.toByteArray();
    }

    private static int word(byte[] bytes, int at, boolean littleEndian) {
        int first = bytes[at] & 0xff, second = bytes[at + 1] & 0xff;
        return littleEndian ? second << 8 | first : first << 8 | second;
    }

    /** CRC-16/MODBUS of the first length bytes. */
    private static int crc(byte[] bytes, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }
}
