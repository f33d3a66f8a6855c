/*
 * Builds a two-line list of device information on demand. onCreate registers for the
 * "com.handstart.home" reply, then broadcasts a DeviceInfo request on the data action. When a
 * DEVICEINFO_DATA reply comes, its value list is paired by index with the deviceInfoLabels string
 * array and shown through a SimpleAdapter.
 */
package cn.com.obmemex.xbms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.obmemex.xbms.MainActivity;
import cn.com.obmemex.xbms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Asks HomeFragment for the device information and lists each value beside its label. */
public class DeviceInformationActivity extends Activity {

    private ListView listView;

    private final BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            if (!"DEVICEINFO_DATA".equals(intent.getStringExtra("TYPE"))) {
                return;
            }
            List<String> values = (List<String>) intent.getBundleExtra("bundle").getSerializable("deviceInfoList");
            String[] labels = getResources().getStringArray(R.array.deviceInfoLabels);
            List<Map<String, String>> rows = new ArrayList<>();
            // labels must hold at least as many entries as values; value i is shown under label i.
            for (int i = 0; i < values.size(); i++) {
                Map<String, String> row = new HashMap<>();
                row.put("label", labels[i]);
                row.put("value", values.get(i));
                rows.add(row);
            }
            // Each reply builds a fresh adapter, replacing any earlier list.
            listView.setAdapter(new SimpleAdapter(DeviceInformationActivity.this, rows,
                    android.R.layout.simple_list_item_2, new String[]{"label", "value"},
                    new int[]{android.R.id.text1, android.R.id.text2}));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        // Registered before the request is sent so an immediate reply is not missed; only senders
        // holding BROADCAST_PERMISSION get through.
        registerReceiver(infoReceiver, new IntentFilter("com.handstart.home"), MainActivity.BROADCAST_PERMISSION, null);
        Intent request = new Intent("com.handerstarBMS.DATA");
        request.putExtra("TYPE", "DeviceInfo");
        sendBroadcast(request);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(infoReceiver);
        super.onDestroy();
    }
}
