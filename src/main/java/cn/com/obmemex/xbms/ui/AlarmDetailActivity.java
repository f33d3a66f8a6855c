/*
 * Shows a RecyclerView of alarm flags that fills only when a local broadcast arrives on
 * "com.aashop.homeya.broadcast". Until then alarmAdapter holds an empty list and shows no rows,
 * and each matching broadcast replaces the whole list.
 */
package cn.com.obmemex.xbms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.obmemex.xbms.Adapter.alarmAdapter;

import java.util.List;

/** Shows the 48 flags HomeFragment sends with every frame (alarmRealtimeDataList). */
public class AlarmDetailActivity extends Activity {

    private alarmAdapter mAlarmadapter;

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            // Other TYPE values on the same action are ignored.
            if ("alarmRealtimeDataList".equals(intent.getStringExtra("TYPE"))) {
                Bundle bundle = intent.getBundleExtra("bundle");
                // The adapter keeps the received list itself, so its size sets the row count.
                mAlarmadapter.setAlarmList((List<String>) bundle.getSerializable("alarmRealtimeDataList"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAlarmadapter = new alarmAdapter(this);
        recyclerView.setAdapter(mAlarmadapter);
        setContentView(recyclerView);
        // Registered after mAlarmadapter is set, so onReceive never sees it null;
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver,
                new IntentFilter("com.aashop.homeya.broadcast"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
        super.onDestroy();
    }
}
