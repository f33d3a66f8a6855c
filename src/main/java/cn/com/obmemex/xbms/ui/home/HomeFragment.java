/*
 * Shows live readings from a battery management board on the home screen and keeps them in step
 * with a Bluetooth link handled elsewhere in the app. A one-second poll loop broadcasts a fixed
 * read command while connected. The reply comes back as a hex string on the data broadcast, and
 * updateUI decodes it into fields and pushes them into the gauge, the text views and the cell
 * adapter. Other screens ask for snapshots through the home broadcast, and the fragment answers
 * with broadcasts built from those same fields. Log lines go to a local SQLite table, a bundled
 * sound is prepared for playSound, and the inflated root view is cached in MainActivity so the
 * layout outlives a recreated fragment.
 */
package cn.com.obmemex.xbms.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.obmemex.xbms.Adapter.alarmAdapter;
import cn.com.obmemex.xbms.Adapter.cellAdapter;
import cn.com.obmemex.xbms.MainActivity;
import cn.com.obmemex.xbms.R;
import cn.com.obmemex.xbms.Utility.PrefUtils;
import cn.com.obmemex.xbms.Utility.Utils;
import cn.com.obmemex.xbms.ui.AlarmDetailActivity;
import cn.com.obmemex.xbms.ui.DeviceInformationActivity;
import cn.com.obmemex.xbms.ui.DeviceListActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Both receivers are registered without a handler, and the poll Handler is created in onCreateView
 * on the main thread. The poll loop, the broadcast callbacks and the click listeners therefore all
 * touch these fields on the main thread.
 */
public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    private HomeMsgReceiver homeReceiver;
    private DATAMsgReceiver dataReceiver;
    private ImageView pointImageview;
    private TextView tvSoc;
    private TextView titleTextview;
    private TextView detailTextview;

    private TextView tvAvailableBatteryTitle;
    private TextView tvAvailableBatteryValue;
    private TextView tvCurrentTitle;
    private TextView tvTemperatureTitle;
    private TextView tvTemperature;
    private TextView tvMore;
    private Button bluetoothButton;
    private Button switchButton;
    private Button protectButton;
    private Button deviceStatusButton;
    private Button socButton;
    private Button alarmDetailbutton;
    private Button chineseButton;
    private Button englishbutton;

    private TextView tvVoltageTitle;
    private TextView tvVoltageValue;
    private TextView tvChargeSwitchTitle;
    private TextView tvChargeSwitchValue;
    private TextView tvDischargeTitle;
    private TextView tvDischargeValue;
    private TextView tvBatteryStatusTitle;
    private TextView tvBatteryStatusValue;
    private TextView tvVoltageRangetitle;
    private TextView tvVoltageRangeValue;
    private TextView tvDiffTitle;
    private TextView tvDiffValue;
    private TextView tvCurrentValue;
    private ImageView ivChargeSwitch;
    private ImageView ivDischargeSwitch;

    private MainActivity mActivity;
    /**
     * Advanced on each poll tick and wrapped back to 0 after 4.
     */
    private int queryOrder = 0;
    private boolean isConnected;
    private float environmentTemperature1;
    private float environmenTemperature2;
    private float environmenTemperature3;
    /**
     * Filled by updateUI. current holds the magnitude in amps (raw word × 10 / 1000), and the sign
     * shown for it comes from currentChg.
     */
    private float soc, soh,current;
    /**
     * Cell voltages in mV taken from the frame; averageVoltage is the integer mean of the first
     * serialCount cells.
     */
    private int averageVoltage,Vcellmin,VcellMax;
    private int errorStatusData;
    /**
     * Capacities are raw words × 10 and are shown as mAh. alarmData, protectionData and
     * errorStatusData are 16-bit flag words that syncAlarmAdapter expands bit by bit.
     */
    private int availableCapicity, fullCapicity, factoryCapicity, voltageDifference, temperatureCount, alarmData,protectionData;
    private float batteryLowTemperature, batteryLoopCount, packVoltage;
    /**
     * Reset to 0 for each frame and set only when the frame's discharge flag is on; it is written
     * into the log line.
     */
    float currentDsg;
    private float batteryHighTemperature;
    /**
     * Equals current when the frame's charge flag is on and 0 otherwise. A positive value is what
     * makes the displays put a plus sign before the current.
     */
    float currentChg;
    private int batteryColumns;
    private RecyclerView CollectionRecyclerView;
    private List<String> collectionList;

    private ArrayList<String> alarmRealtimeDataList;
    private ArrayList<String> deviceInfoDataList;

    private cellAdapter mCelladapter;
    private List<String> cellList;
    private RecyclerView cellRecyclerView;

    private int systemStatusData;
    private Handler mHandler;
    private Runnable pollRunnable;
    private alarmAdapter mAlarmadapter;
    private ImageView imVoltage;
    private ImageView imTemperature;
    private ConstraintLayout statusLayout;
    private ConstraintLayout bottomLayout;
    /**
     * Per-cell and per-probe buffers with room for 32 entries. updateUI clamps the reported counts
     * to these lengths so its loops stay inside them.
     */
    private float[] temperatureSensor = new float[32];
    private int[] serialVoltage = new int[32];
    private int[] serialBalance = new int[32];
    /**
     * True while the cell list overlay is shown. The switch button, the voltage and temperature
     * icons and a tap on a list row change it.
     */
    private boolean cellDisplayOn = false;
    /**
     * Chooses the label set in setTopSectionDisplayItems: 0 uses the MOS labels and any other
     * value the relay labels.
     */
    private int isRelayMode = 0;
    /**
     * Opened by initSql and closed in onDestroy; every log insert, delete and query goes through
     * it.
     */
    private SQLiteDatabase db;
    private boolean isMute;
    private MediaPlayer player = null;
    /**
     * Set when playback starts and cleared by the completion listener, so playSound does not
     * restart a sound that is still playing.
     */
    private boolean isPlayerplaying = false;
    private List<String> protectionArray = new ArrayList<>();
    private List<String> logListArray;
    private AssetManager assetManager;
    private String currentStrategy;
    private String language;
    private Button mutebutton;
    private boolean hiddenPageShow;
    private boolean viewIsVisible;
    /**
     * Read from preferences in onCreateView and onResume, with NO as the default.
     */
    private String logStatus = "NO";
    private String soundStatus = "NO";
    /**
     * Number of poll ticks between log writes. onResume reads it as a string (default 5), and each
     * connected tick parses it, so it must hold a number by then.
     */
    private String logInterval;
    private int curLogCount = 0;
    /**
     * Set by a CLEARPROTECTION request and cleared by the next poll tick, which sends the clear
     * command once.
     */
    private boolean isNeedForClearProtectRecord = false;
    private boolean isSyncConfig = false;
    /**
     * Cell count from the last frame, at most 32; it also bounds the cell loop in writeLog.
     */
    private int serialCount = 0;
    private Button dischargingStatusButton;
    private Button chargingStatusButton;

    /**
     * Built from 20 bytes near the end of the frame; empty until the first full frame arrives.
     */
    private String batterySn = "";

    /**
     * Builds or reuses the view, wires the controls, registers both receivers, starts the poll
     * loop, opens the log database and prepares the sound. The same root can come back from
     * MainActivity, so the lookups after the if/else run on both paths and the fields point at the
     * cached widgets.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        // The cast requires the host to be MainActivity, which holds the cached root view, the
        // connection state and the Tx/Rx counters this fragment shares.
        MainActivity activity = (MainActivity)this.getActivity();
        View root = activity.getHomeView();
        if (root != null) {
            // A cached root is still attached to the container of the previous fragment instance.
            // It must be detached before it is returned, because a view can have only one parent.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        } else {
            root = inflater.inflate(R.layout.fragment_home, container, false);
            activity.setHomeView(root);
            pointImageview = root.findViewById(R.id.imageViewPointer);
            tvSoc = root.findViewById(R.id.textViewSOC);
            // A local Handler on the main looper, separate from the poll Handler field. The
            // one-second delay lets the pointer image be laid out first: displaySoc pivots on half
            // the width and height, and both are zero before layout. -71 degrees is the angle
            // updateUI computes for 0 percent.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displaySoc(-71);
                        }
                    });

                }
            }, 1000); //1秒后执行Runnable中的run方法



        }
        // Looked up again here because the cached-root path skips the inflate block above.
        pointImageview =root .findViewById(R.id.imageViewPointer);
        tvSoc = root .findViewById(R.id.textViewSOC);
        bottomLayout =root .findViewById(R.id.constraintLayoutBottom);
        chineseButton = root.findViewById(R.id.buttonChinese);
        chineseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefUtils.putString("language", "cn",getActivity());
                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                refreshUI();
            }
        });
        // Both language buttons have working click handlers but start hidden. After a locale
        // change, refreshUI re-reads each label.
        chineseButton.setVisibility(View.INVISIBLE);
        englishbutton =root .findViewById(R.id.buttonEnglish);
        englishbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefUtils.putString("language", "en",getActivity());
                changeAppLanguage(Locale.ENGLISH);
                refreshUI();
            }
        });
        englishbutton.setVisibility(View.INVISIBLE);
        statusLayout =root.findViewById(R.id.constraintLayoutStatus);
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                startActivity(intent);
            }
        });

        imVoltage =root.findViewById(R.id.imageViewVoltage);
        imVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCellInfo();

            }
        });
        imTemperature = root.findViewById(R.id.imageViewTemperature);
        imTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCellInfo();
            }
        });
        // The bottom panel and several titles start hidden; refreshUI hides the same titles again
        // after a language switch.
        bottomLayout.setVisibility(View.INVISIBLE);
        tvMore =root. findViewById(R.id.textViewMore);
        tvMore.setText(getActivity().getString(R.string.click));
        tvTemperatureTitle = root.findViewById(R.id.textViewTemperature);
        tvTemperatureTitle.setText(getActivity().getString(R.string.Temperature));
        tvCurrentTitle = root.findViewById(R.id.textViewCurrent);
        tvAvailableBatteryTitle = root.findViewById(R.id.textViewAvailBatteryTtile);
        tvAvailableBatteryTitle.setVisibility(View.INVISIBLE);
        tvAvailableBatteryTitle.setText(getActivity().getString(R.string.Residual_capacity));
        tvAvailableBatteryValue =root. findViewById(R.id.textViewAvailBatteryValue);

        tvCurrentTitle.setText(getActivity().getString(R.string.current)+"(A)");
        tvTemperature = root.findViewById(R.id.textViewTemperatureValue);
        tvTemperatureTitle.setVisibility(View.INVISIBLE);

        ivChargeSwitch = root.findViewById(R.id.imageViewChargeSwitch);
        ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.switchon));
        ivDischargeSwitch = root.findViewById(R.id.imageViewDischargeSwitch);
        ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.switchon));
        tvCurrentValue = root.findViewById(R.id.textViewCurrentValue);
        tvCurrentTitle.setVisibility(View.INVISIBLE);
        tvVoltageValue = root.findViewById(R.id.textViewVoltageValue);
        tvBatteryStatusValue = root.findViewById(R.id.textViewBatteryStatusValue);
        tvVoltageRangeValue = root.findViewById(R.id.textViewVoltageRangeValue);
        tvDiffValue = root.findViewById(R.id.textViewVoltageDiffValue);

        tvVoltageTitle = root.findViewById(R.id.textViewVoltage);
        tvVoltageTitle.setVisibility(View.INVISIBLE);
        tvVoltageTitle.setText(getActivity().getString(R.string.voltage)+"(V)");

        tvChargeSwitchTitle = root.findViewById(R.id.textViewCharing);
        tvChargeSwitchTitle.setText( getActivity().getString(R.string.chargeSwitch));
        tvDischargeTitle = root.findViewById(R.id.textViewDischarging);
        tvDischargeTitle.setText(getActivity().getString(R.string.dischargeSwitch));
        tvBatteryStatusTitle = root.findViewById(R.id.textViewDeviceStatus);
        tvBatteryStatusTitle.setText(getActivity().getString(R.string.battereyStatus));
        tvVoltageRangetitle = root.findViewById(R.id.textViewVoltageRangeTitle);
        tvVoltageRangetitle.setText(getActivity().getString(R.string.voltageRange));
        tvDiffTitle = root.findViewById(R.id.textViewVoltageDiffTitle);
        tvDiffTitle.setText(getActivity().getString(R.string.differential_pressure));

        mutebutton = root.findViewById(R.id.buttonMute);
        chargingStatusButton = root.findViewById(R.id.buttonDeviceCharging);
        dischargingStatusButton = root.findViewById(R.id.buttonDischarging);
        // Both status buttons start with the open background until the first frame sets them in
        // refreshNewUI.
        chargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        dischargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        deviceStatusButton = root.findViewById(R.id.buttonStatus);
        deviceStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                startActivity(intent);
            }
        });
        // Toggling only changes isMute and the icon; playSound checks the flag before it starts
        // playback.
        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMute == false) {
                    isMute = true;
                } else {
                    isMute = false;
                }
                updateMuteIconStatus();
            }
        });

        titleTextview = root.findViewById(R.id.TextviewTitle);
        detailTextview = root.findViewById(R.id.textViewDetail);
        titleTextview.setText("");
        mActivity = (MainActivity) getActivity();
        alarmDetailbutton = root.findViewById(R.id.buttonAlarmDetail);
        alarmDetailbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DeviceInformationActivity.class);
                startActivity(intent);
            }
        });
        alarmDetailbutton.setText(getActivity().getString(R.string.more));
        bluetoothButton = root.findViewById(R.id.buttonBluetooth);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the Bluetooth side to drop the current link before opening the device list,
                // so a new device can be picked.
                Intent mIntent = new Intent("com.handerstarBMS.BLE");
                mIntent.putExtra("TYPE", "DISCONNECT");
                getActivity().sendBroadcast(mIntent);
                Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                startActivity(intent);

            }
        });
        // Starts from the activity's copies, so a recreated fragment shows the last connection
        // state and SOC until the next frame or status broadcast arrives.
        isConnected = mActivity.isConnected;
        soc =activity.soc;
        if (((MainActivity) getActivity()).isConnected) {
            bluetoothButton.setBackgroundResource(R.mipmap.btn_bluetooth);
        } else {
            bluetoothButton.setBackgroundResource(R.mipmap.graybluetoothicon);
        }

        switchButton = root.findViewById(R.id.buttonSwitch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is refreshed each time the list is shown so it draws the values of
                // the latest frame.
                if (cellDisplayOn == false) {
                    cellDisplayOn = true;
                    cellRecyclerView.setVisibility(View.VISIBLE);
                    mCelladapter.notifyDataSetChanged();
                } else {
                    cellDisplayOn = false;
                    cellRecyclerView.setVisibility(View.INVISIBLE);
                }


            }
        });

        switchButton.setVisibility(View.INVISIBLE);
        // This must come before the registrations below. Run after them, it would unregister the
        // new receivers and release the new player.
        releaseReceiversAndPlayer();
        dataReceiver = new DATAMsgReceiver();
        final IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.handerstarBMS.DATA");
        // Passing MainActivity.BROADCAST_PERMISSION means only senders holding that permission
        // reach this receiver. With no Handler given, onReceive runs on the main thread.
        getActivity().registerReceiver(dataReceiver, myIntentFilter, MainActivity.BROADCAST_PERMISSION, null);
        cellRecyclerView = root.findViewById(R.id.recycleCell);
        cellRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCelladapter = new cellAdapter(cellList, null, getActivity());
        cellRecyclerView.setAdapter(mCelladapter);
        // Tapping any row hides the list again, the same as a second press of the switch button.
        mCelladapter.setOnItemClickListener(new cellAdapter.OnItemClickListener() {
            @Override
            public void onClick(int i) {
                cellDisplayOn = false;
                cellRecyclerView.setVisibility(View.INVISIBLE);

            }
        });

        collectionList = new ArrayList<String>();
        alarmRealtimeDataList = new ArrayList<String>();
        deviceInfoDataList = new ArrayList<String>();
        // Runs before any frame arrives. sendAlarmData later sends this label list, not live
        // flags.
        setTopSectionDisplayItems();
        cellList = new ArrayList<String>();
        // 默认添加基本信息

        for (int i = 0; i < 32; i++) {
            mCelladapter.setSerialVoltage(i, "0");
            mCelladapter.setBalance(i, 0);
            mCelladapter.setSerialTemperature(i, 0);
        }

        // Stops a loop left by an earlier onCreateView on this instance, so ticks are not doubled.
        if (mHandler != null) {
            mHandler.removeCallbacks(pollRunnable);
        }
        mHandler = new Handler();
        // Each tick, one second apart, does the following: count a send, request a frame if
        // connected, send a pending clear-protection command, count toward the next log line and
        // reschedule itself. The loop keeps running while disconnected; only the broadcasts and
        // logging are skipped.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Counted even when nothing is sent; updateUI shows it beside the received count
                // as Tx/Rx.
                mActivity.sendCount++;
                if (isConnected) {
                    Intent mIntent = new Intent("com.handerstarBMS.BLE");
                    mIntent.putExtra("TYPE", "WRITE");
                    // Fixed command frame sent as a hex string. The reply arrives through
                    // DATAMsgReceiver as DID_UPDATE_DATA.
                    String orderSN = "01030080007ac5c1";
                    mIntent.putExtra("DATA", orderSN);
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(mIntent);
                    }
                }
                // The flag is cleared before the send is scheduled, so one request yields one
                // clear command, sent half a second after the read command of the same tick.
                if (isNeedForClearProtectRecord) {
                    isNeedForClearProtectRecord = false;
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent mIntent = new Intent("com.handerstarBMS.BLE");
                            mIntent.putExtra("TYPE", "WRITE");
                            String orderSN = "0106100100011d0a";
                            mIntent.putExtra("DATA", orderSN);
                            if (getActivity() != null) {
                                getActivity().sendBroadcast(mIntent);
                            }
                        }
                    }, 500); //延时执行
                }

                // With logInterval 5, curLogCount reaches 5 on the fifth connected tick. One line
                // is written and the count restarts, which gives roughly one line every five
                // seconds.
                if(isConnected) {
                    curLogCount++;
                    Log.e("home","curLogCount order:" + curLogCount + " logInterval："+logInterval);
                    if (curLogCount >= Integer.valueOf(logInterval)) {
                        writeLog();
                        curLogCount = 0;
                    }
                }
                queryOrder++;
                if (queryOrder > 4){
                    queryOrder = 0;
                }





                // Reposting at the end keeps a one-second gap between ticks; onDestroy removes the
                // pending post.
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.postDelayed(pollRunnable, 1000);

        // The database must be open before any tick can reach writeLog.
        initSql();
        // Runs while all flag words are still zero, so the status starts as the OK text and a list
        // of 48 zeros is broadcast.
        syncAlarmAdapter();

        deviceStatusButton.setText("");

        // Registered after the UI is built, because its handlers read fields and views set above.
        homeReceiver = new HomeMsgReceiver();
        final IntentFilter HomeIntentFilter = new IntentFilter();
        HomeIntentFilter.addAction("com.handstart.home");
        getActivity().registerReceiver(homeReceiver, HomeIntentFilter, MainActivity.BROADCAST_PERMISSION, null);

        player = new MediaPlayer();
        assetManager = getResources().getAssets();
        try {

            // The sound is a bundled asset. The descriptor's offset and length select its bytes
            // inside the package file. Closing the descriptor right after setDataSource is allowed
            // because the player keeps its own handle.
            AssetFileDescriptor fileDescriptor = assetManager.openFd("bbb.wav");

            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            asyncPrepare();
        } catch(IOException e){
            // 出错时打印异常信息
            e.printStackTrace();
        }

        // Clearing isPlayerplaying lets the next playSound call start again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.e("mp","播放完成");
                isPlayerplaying = false;
            }
        });

        // Returning false leaves error handling to MediaPlayer, which then also calls the
        // completion listener, so the busy flag is cleared after a failure too.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Log.e("mp","播放错误");
                return false;
            }
        });

        soundStatus =  PrefUtils.getString("isSoundOn","NO", getActivity());
        logStatus =  PrefUtils.getString("isLogOn","NO", getActivity());
        Log.e("home","create view");


        return root;
    }
    /**
     * Only clears viewIsVisible before the normal stop.
     */
    public void onStop() {
        viewIsVisible = false;
        Intent mIntent = new Intent("com.handerstarBMS.BLE");
        mIntent.putExtra("TYPE", "RESET_DATA");
        Log.e("home","stop");
        super.onStop();
    }

    /**
     * Reverses onCreateView in order: receivers and player first, then the pending poll tick, then
     * the database. Nothing queued later can then write to a closed db.
     */
    public void onDestroy() {
        releaseReceiversAndPlayer();
        mHandler.removeCallbacks(pollRunnable);
        db.close();
        Log.e("home","destory");

        super.onDestroy();
    }

    // Also called by onCreateView, which makes new ones when the view is made again.
    private void releaseReceiversAndPlayer() {
        // Each guard skips a member that was never created, as on the first onCreateView.
        if (homeReceiver != null) {
            getActivity().unregisterReceiver(homeReceiver);
        }
        if (dataReceiver != null) {
            getActivity().unregisterReceiver(dataReceiver);
        }
        // player is set to null so playSound returns early instead of using a released player.
        if(player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Re-reads the log, sound and interval settings whenever the screen returns, so changes made
     * on another screen apply from the next poll tick.
     */
    public void onResume() {
        viewIsVisible = true;
        logStatus =  PrefUtils.getString("isLogOn","NO", getActivity());
        soundStatus =  PrefUtils.getString("isSoundOn","NO", getActivity());
        logInterval = String.valueOf(PrefUtils.getInt("TimeInterval",5,getActivity()));



        super.onResume();

    }

    /**
     * Re-applies each localized label after changeAppLanguage, because views keep the text they
     * were given. It also sets the mute listener to the same toggle again and restores the status
     * text through syncAlarmAdapter.
     */
    private void refreshUI() {
        tvTemperatureTitle.setText(getActivity().getString(R.string.Temperature));
        tvMore.setText(getActivity().getString(R.string.click));
        alarmDetailbutton.setText(getActivity().getString(R.string.more));
        tvAvailableBatteryTitle.setVisibility(View.INVISIBLE);
        tvAvailableBatteryTitle.setText(getActivity().getString(R.string.Residual_capacity));
        tvCurrentTitle.setText(getActivity().getString(R.string.current)+"(A)");
        tvTemperatureTitle.setVisibility(View.INVISIBLE);
        tvCurrentTitle.setVisibility(View.INVISIBLE);
        tvVoltageTitle.setVisibility(View.INVISIBLE);
        tvVoltageTitle.setText(getActivity().getString(R.string.voltage)+"(V)");
        tvChargeSwitchTitle.setText( getActivity().getString(R.string.chargeSwitch));
        tvDischargeTitle.setText(getActivity().getString(R.string.dischargeSwitch));
        tvBatteryStatusTitle.setText(getActivity().getString(R.string.battereyStatus));
        tvVoltageRangetitle.setText(getActivity().getString(R.string.voltageRange));
        tvDiffTitle.setText(getActivity().getString(R.string.differential_pressure));

        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMute == false) {
                    isMute = true;
                } else {
                    isMute = false;
                }
                updateMuteIconStatus();
            }
        });

        titleTextview.setText(getString(R.string.title_home));

        // Connection state is read from the activity again so the online/offline text matches it
        // after the language change.
        mActivity = (MainActivity) getActivity();
        isConnected = mActivity.isConnected;
        if (isConnected){
            detailTextview.setText(getString(R.string.online));
        } else {
            detailTextview.setText(getString(R.string.offline));
        }

        syncAlarmAdapter();

    }

    /**
     * Formats the fields decoded by updateUI into the text and switch views. It only reads fields,
     * so a call before any frame shows zeros.
     */
    private void refreshNewUI() {
        DecimalFormat decimalFormat=new DecimalFormat("#.##");
        DecimalFormat temperatureFormat=new DecimalFormat("#.##");
        String p=decimalFormat.format(packVoltage);
        tvVoltageValue.setText(p+"V");
        // Fahrenheit is C × 1.8 + 32, so 25.0 ℃ gives 77 ℉. Only the ℉ part passes through the
        // two-decimal format.
        String t = temperatureFormat.format(batteryHighTemperature * 1.8 + 32);
        tvTemperature.setText(batteryHighTemperature + "℃" + " / " + t +"℉");
        tvDiffValue.setText("" + voltageDifference + "mV");
        tvVoltageRangeValue.setText(Vcellmin+"mV~"+VcellMax +"mV");
        int chargeFlag=0,dischargeFlag=0;
        // Bit value 2 of the system status word drives the charge switch and bit value 4 the
        // discharge switch. A word of 6 shows both open; a word of 4 shows only discharge open.
        if ((systemStatusData & 2) > 0) {
            chargeFlag=1;
        }
        if ((systemStatusData & 4) > 0) {
            dischargeFlag=1;
        }
        if(chargeFlag==1){
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.switchon));
            chargingStatusButton.setText(getActivity().getString(R.string.statusopen));
            chargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        }else {
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.switchoff));
            chargingStatusButton.setText(getActivity().getString(R.string.statusclose));
            chargingStatusButton.setBackgroundResource(R.mipmap.btn_off_left_pressed);
        }
        if(dischargeFlag==1){
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.switchon));
            dischargingStatusButton.setText(getActivity().getString(R.string.statusopen));
            dischargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        }else{
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.switchoff));
            dischargingStatusButton.setText(getActivity().getString(R.string.statusclose));
            dischargingStatusButton.setBackgroundResource(R.mipmap.btn_off_left_pressed);
        }
        // current holds the magnitude, so the sign comes from currentChg. A positive currentChg
        // means the charge flag was set and gets a plus. Any other non-zero current gets a minus,
        // and zero gets no sign.
        if (current==0) tvCurrentValue.setText(decFormat(current)+"A");
        else{
            if(currentChg>0)//charge
            {
                tvCurrentValue.setText("+"+decFormat(current)+"A");//充电电流
            }
            else tvCurrentValue.setText("-"+ decFormat(current)+"A");
        }
        tvAvailableBatteryValue.setText(availableCapicity + " mAh");//剩余容量
    }

    /**
     * Decodes one reply frame. Each field is a big-endian 16-bit word read as high byte × 256 +
     * low byte at a fixed offset. The values go into fields and the cell adapter, and are then
     * shown through syncAlarmAdapter, displaySoc and refreshNewUI.
     */
    private void updateUI(String rawDataString) {
        byte[] rawData = Utils.hexToBytes(rawDataString);
        int rawDataLength = rawData.length;
        int[] rawDataBytes = new int[rawDataLength];
        // Bytes are masked to 0–255, so a byte of 0xC8 becomes 200 rather than -56.
        for (int h = 0; h < rawData.length; h++) {
            int byteValue = rawData[h] & 0xff;
            rawDataBytes[h] = byteValue;
        }
        if (rawData.length <3) {
            Log.e("data","length <3");
            return;
        }
        // The last field read is the 20-byte serial number at offsets 207 to 226. A frame shorter
        // than 227 bytes is therefore dropped whole rather than decoded in part.
        if (rawData.length < 207 + 20) {
            Log.e("data","length <" + (207 + 20));
            return;
        }
        // The connect handler sets sendCount to -1. The first frame after that zeroes both
        // counters, and each later frame adds one receive.
        if (mActivity.sendCount == -1) {
            mActivity.sendCount = 0;
            mActivity.receieveCount = 0;
        } else {
            mActivity.receieveCount++;
        }

        if (isConnected) {
            if (mActivity.sendCount != -1) {
                detailTextview.setText("Tx:" + mActivity.sendCount + " Rx:" + mActivity.receieveCount);
            }
        }

        mCelladapter.notifyDataSetChanged();

        // Pack voltage is raw × 10 / 1000, so a raw word of 5120 gives 51.2 V.
        packVoltage = (rawDataBytes[5]&0xff) * 256 + (rawDataBytes[6] & 0xff);
        packVoltage = packVoltage * 10;
        packVoltage /= 1000;

        // Current uses the same scale: raw 150 gives 1.5 A. The discharge branch below can replace
        // this value.
        current = (rawDataBytes[3]&0xff) * 256 + (rawDataBytes[4] & 0xff);

        current = current * 10;
        current /= 1000;


        // SOC is the raw word in percent. It is copied to MainActivity so a recreated fragment
        // starts from it.
        soc = (rawDataBytes[7]&0xff) * 256 + (rawDataBytes[8] & 0xff);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.soc = soc;
        soh = (rawDataBytes[9]&0xff) * 256 + (rawDataBytes[10] & 0xff);
        // Capacities are raw words × 10, so raw 1000 gives 10000 mAh.
        availableCapicity = (rawDataBytes[11]&0xff) * 256 + (rawDataBytes[12] & 0xff);
        availableCapicity *= 10;

        fullCapicity = (rawDataBytes[13]&0xff) * 256 + (rawDataBytes[14] & 0xff);
        fullCapicity *= 10;

        factoryCapicity = (rawDataBytes[15]&0xff) * 256 + (rawDataBytes[16] & 0xff);
        factoryCapicity *= 10;
        batteryLoopCount = (rawDataBytes[17]&0xff) * 256 + (rawDataBytes[18] & 0xff);
        alarmData = (rawDataBytes[21]&0xff) * 256 + (rawDataBytes[22] & 0xff);
        protectionData = (rawDataBytes[23]&0xff) * 256 + (rawDataBytes[24] & 0xff);
        errorStatusData = (rawDataBytes[25]&0xff) * 256 + (rawDataBytes[26] & 0xff);
        systemStatusData =(rawDataBytes[27]&0xff) * 256 + (rawDataBytes[28] & 0xff);
        // Temperatures are signed words in tenths of a degree, and a raw value above 60000 is
        // taken as negative. For 65526, getTwosComplementCode returns 10, the minus makes it -10,
        // and /10 gives -1.0 ℃. Raw 253 stays positive and gives 25.3 ℃.
        environmenTemperature2 = (rawDataBytes[49]&0xff) * 256 + (rawDataBytes[50] & 0xff);
        //取补码
        if (environmenTemperature2 > 60000) {
            environmenTemperature2 = (rawDataBytes[49]&0xff) * 256 + (rawDataBytes[50] & 0xff);
            environmenTemperature2 = -getTwosComplementCode((long) environmenTemperature2);
        }
        environmenTemperature2 = environmenTemperature2/10;//实际值
        environmenTemperature3 = (rawDataBytes[51]&0xff) * 256 + (rawDataBytes[52] & 0xff);

        if (environmenTemperature3 > 60000) {
            environmenTemperature3 = (rawDataBytes[51]&0xff) * 256 + (rawDataBytes[52] & 0xff);
            environmenTemperature3 = -getTwosComplementCode((long) environmenTemperature3);
        }
        environmenTemperature3 = environmenTemperature3/10;//实际值

        currentChg = 0;
        currentDsg = 0;
        // This is the high byte of the system status word (offset 27): bit value 1 marks charging
        // and bit value 2 discharging. refreshNewUI reads the full word for the switches instead.
        int currentStatus = rawDataBytes[27] & 0xFF;
        if ((currentStatus & 1) > 0) {//charge
            currentChg = current;
        }
        if ((currentStatus & 2) > 0) {//discharge
            // On discharge the raw current word is negated as a two's-complement value, so current
            // becomes the magnitude. Raw 65436 gives 100, then 100 × 10 / 1000 = 1.0 A, which is
            // displayed with a minus sign.
            currentDsg = (rawDataBytes[3]&0xff) * 256 + (rawDataBytes[4] & 0xff);
            currentDsg = getTwosComplementCode((long) currentDsg);
            currentDsg = currentDsg * 10;
            currentDsg /= 1000;
            current = currentDsg;
        }
        batteryHighTemperature = (rawDataBytes[45]&0xff) * 256 + (rawDataBytes[46] & 0xff);

        if (batteryHighTemperature > 60000) {
            batteryHighTemperature = (rawDataBytes[45]&0xff) * 256 + (rawDataBytes[46] & 0xff);
            batteryHighTemperature = -getTwosComplementCode((long) batteryHighTemperature);
        }
        batteryHighTemperature = batteryHighTemperature / 10;
        batteryLowTemperature = (rawDataBytes[47]&0xff) * 256 + (rawDataBytes[48] & 0xff);
        if (batteryLowTemperature > 60000) {
            batteryLowTemperature = (rawDataBytes[47]&0xff) * 256 + (rawDataBytes[48] & 0xff);
            batteryLowTemperature = -getTwosComplementCode((long) batteryLowTemperature);
        }
        batteryLowTemperature /= 10;

        int totalVoltage = 0;
        averageVoltage = 0;//平均电压
        // Counts are clamped to 32 so a bad count cannot index past the buffers or past the end of
        // the frame.
        serialCount = (rawDataBytes[37]&0xff) * 256 + (rawDataBytes[38] & 0xff);
        serialCount = Math.min(serialCount, serialVoltage.length);
        temperatureCount = (rawDataBytes[43]&0xff) * 256 + (rawDataBytes[44] & 0xff);
        temperatureCount = Math.min(temperatureCount, temperatureSensor.length);
        int serialDataIndex;
        for(int serialLoopIndx=0; serialLoopIndx < serialCount; serialLoopIndx++)
        {
            // Cell i sits at word 155 + i − 128 of the payload that starts at byte 3. Cell 0 is at
            // bytes 57–58, cell 1 at 59–60 and cell 31 at 119–120.
            serialDataIndex = (serialLoopIndx + 155 - 128)*2+3;

            serialVoltage[serialLoopIndx] = (rawDataBytes[serialDataIndex]&0xff) * 256 + (rawDataBytes[serialDataIndex + 1] & 0xff);
            mCelladapter.setSerialVoltage(serialLoopIndx,String.valueOf(serialVoltage[serialLoopIndx]));
            totalVoltage += serialVoltage[serialLoopIndx];
        }
        // Integer division in mV, and the guard keeps a zero count from dividing by zero. Cells of
        // 3300, 3301 and 3303 give 3301.
        averageVoltage = serialCount > 0 ? totalVoltage/serialCount : 0;
        VcellMax = (rawDataBytes[39]&0xff) * 256 + (rawDataBytes[40] & 0xff);//最大
        Vcellmin = (rawDataBytes[41]&0xff) * 256 + (rawDataBytes[42] & 0xff);//最小
        // The difference comes from the frame's own max and min words, not from the cells read in
        // the loop above.
        voltageDifference = VcellMax-Vcellmin;//压差
        long tmpTemp;
        int tempIndex;
        for(int temperatureLoopIndx=0; temperatureLoopIndx < temperatureCount; temperatureLoopIndx++)
        {
            // Probe i sits at word 187 + i − 128 of the payload, so probe 0 is at bytes 121–122.
            // Negative readings follow the same above-60000 rule as the other temperatures.
            tempIndex = (temperatureLoopIndx + 187 - 128)*2+3;

            tmpTemp = (rawDataBytes[tempIndex]&0xff) * 256 + (rawDataBytes[tempIndex + 1] & 0xff);
            if (tmpTemp > 60000) {
                tmpTemp = getTwosComplementCode(tmpTemp);
                tmpTemp = -tmpTemp;
            }
            temperatureSensor[temperatureLoopIndx] = tmpTemp / 10.0F;//实际值
            mCelladapter.setSerialTemperature(temperatureLoopIndx, temperatureSensor[temperatureLoopIndx]);
        }
        // With six or fewer probes, adapter slots 6 to 8 are filled from the three environment
        // temperature fields.
        if (temperatureCount <= 6) {
            mCelladapter.setSerialTemperature(6, environmentTemperature1);
            mCelladapter.setSerialTemperature(7, environmenTemperature2);
            mCelladapter.setSerialTemperature(8, environmenTemperature3);
        }
        mCelladapter.setSerialCount(serialCount);
        mCelladapter.setTemperatureCount(temperatureCount);
        int serialEnable1,serialEnable2;
        serialEnable1 =0;
        serialEnable2 =0;
        // Two balance words cover 32 cells: bit k of the first marks cell k, and bit k of the
        // second marks cell 16 + k. A first word of 5 (binary 101) flags cells 0 and 2.
        serialEnable1 = (rawDataBytes[147]&0xff) * 256 + (rawDataBytes[148] & 0xff);
        serialEnable2 = (rawDataBytes[149]&0xff) * 256 + (rawDataBytes[150] & 0xff);
        int serialCheck = 1;


        for (int serialEnableLoopIndx=0; serialEnableLoopIndx<16; serialEnableLoopIndx++) {
            serialBalance[serialEnableLoopIndx] = (serialEnable1 & serialCheck)> 0?1:0;
            mCelladapter.setBalance(serialEnableLoopIndx,serialBalance[serialEnableLoopIndx]);
            serialCheck <<= 1;
        }
        serialCheck = 1;
        int balanceLoopIndex;
        for (int serialEnableLoopIndx=0; serialEnableLoopIndx<16; serialEnableLoopIndx++) {
            balanceLoopIndex =serialEnableLoopIndx+16;
            serialBalance[balanceLoopIndex] = (serialEnable2 & serialCheck)> 0?1:0;
            mCelladapter.setBalance(balanceLoopIndex,serialBalance[balanceLoopIndex]);
            serialCheck <<= 1;
        }
        byte[] srcBytes_Name = new byte[20];
        int bmsSNIndx;
        for(bmsSNIndx = 0; bmsSNIndx < 20; bmsSNIndx++)
            srcBytes_Name[bmsSNIndx] = (byte)(rawDataBytes[207 + bmsSNIndx]&0xff);
        // Decoded with the platform default charset; all 20 bytes are kept, including any zero
        // bytes.
        batterySn = new String(srcBytes_Name);

        mCelladapter.notifyDataSetChanged();
        syncAlarmAdapter();

        // Maps 0–100 percent onto a 228-degree sweep that starts at -71, so 0 % gives -71°, 50 %
        // gives 43° and 100 % gives 157°. The int cast truncates: 33 % gives 75.24 − 71 = 4.24,
        // which rotates 4°.
        float pointerPosition = soc/100*228;
        Log.e("Home", "soc:" + soc);
        float pointerAngle = pointerPosition - 71;
        displaySoc((int) pointerAngle);

        refreshNewUI();


    }
    /**
     * Expands the three flag words into 48 "0"/"1" strings, 16 per word from bit 0 upward, in the
     * order alarm, error, protection. It sends them on the local broadcast and then sets the
     * status text. An alarmData of 3 makes the list start 1, 1, 0.
     */
    private void syncAlarmAdapter(){
        alarmRealtimeDataList.clear();
        int ret;
        int serialEnableLoopIndx,serialCheck;
        serialCheck = 1;
        for (serialEnableLoopIndx=0; serialEnableLoopIndx<16; serialEnableLoopIndx++) {

            ret = (alarmData & serialCheck )>0?1:0;
            alarmRealtimeDataList.add(String.valueOf(ret));
            serialCheck <<= 1;

        }
        serialCheck = 1;
        for (serialEnableLoopIndx=0; serialEnableLoopIndx<16; serialEnableLoopIndx++) {
            ret = (errorStatusData & serialCheck )>0?1:0;
            alarmRealtimeDataList.add(String.valueOf(ret));
            serialCheck <<= 1;

        }
        serialCheck = 1;
        for (serialEnableLoopIndx=0; serialEnableLoopIndx<16; serialEnableLoopIndx++) {
            ret = (protectionData & serialCheck )>0?1:0;
            alarmRealtimeDataList.add(String.valueOf(ret));
            serialCheck <<= 1;

        }
        // Sent through LocalBroadcastManager, so it stays inside this process, unlike the snapshot
        // replies sent with getActivity().sendBroadcast.
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "alarmRealtimeDataList");
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmRealtimeDataList", alarmRealtimeDataList);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        // Any protection or error bit shows the protection text; otherwise any alarm bit shows the
        // error text; otherwise OK. The sum test works because both words are between 0 and 65535.
        if ((protectionData+errorStatusData)>0) {
            tvBatteryStatusValue.setText(getActivity().getString(R.string.proection));//保护
            deviceStatusButton.setText(getActivity().getString(R.string.proection));
            deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_2);
        } else if (alarmData > 0) {//alarm

            String prompt = getActivity().getString(R.string.statusERROR);
            tvBatteryStatusValue.setText(prompt);//异常
            deviceStatusButton.setText(prompt);//异常
            deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_1);
        } else {
            String prompt = getActivity().getString(R.string.statusOK);
            tvBatteryStatusValue.setText(prompt);//正常
            deviceStatusButton.setText(prompt);//正常
            deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        }

    }


    /**
     * Answers a DeviceInfo request with 21 strings in a fixed order. The order is: full and
     * remaining capacity, pack voltage, signed current, cycles, average cell voltage, SOC, SOH,
     * status text, work state, cell and probe counts, max and min cell voltage, high and low
     * battery temperature, both environment temperatures, voltage difference, temperature spread
     * and serial number. The list carries no keys, so position alone identifies each value.
     */
    private void syncDeviceInfo() {

        deviceInfoDataList.clear();
        deviceInfoDataList.add(String.valueOf(fullCapicity)+"mAh");
        deviceInfoDataList.add(String.valueOf(availableCapicity)+"mAh");
        deviceInfoDataList.add(String.valueOf(packVoltage)+"V");
        String flowValue;
        if(current == 0) {
            flowValue   = String.valueOf(current)+"A" ;
        }else {
            if(currentChg>0)//charge
            {
                flowValue = "+"+ String.valueOf(current)+"A";//充电电流
            }else{
                flowValue = "-"+ String.valueOf(current)+"A";//放电电流
            }


        }
        deviceInfoDataList.add(flowValue);
        deviceInfoDataList.add(String.valueOf((int)batteryLoopCount));
        deviceInfoDataList.add(String.valueOf(averageVoltage)+"mV");
        deviceInfoDataList.add(String.valueOf(soc)+"%");
        deviceInfoDataList.add(String.valueOf(soh)+"%");
        // Reuses the status text set by syncAlarmAdapter, so it reflects the last frame.
        deviceInfoDataList.add(tvBatteryStatusValue.getText().toString());
        String dischargeText = getActivity().getString(R.string.discharge);
        String workState = currentChg > 0 ? getActivity().getString(R.string.charge) : dischargeText;
        // An error bit overrides the work state. Without one, a positive charge current reads as
        // charge, and anything else, including idle, reads as discharge.
        String systemState = errorStatusData > 0 ? getActivity().getString(R.string.systemerror) : workState;
        deviceInfoDataList.add(systemState);
        deviceInfoDataList.add(String.valueOf(serialCount));
        deviceInfoDataList.add(String.valueOf(temperatureCount));
        deviceInfoDataList.add(String.valueOf(VcellMax)+"mV");
        deviceInfoDataList.add(String.valueOf(Vcellmin)+"mV");
        deviceInfoDataList.add(String.valueOf(batteryHighTemperature)+"℃");
        deviceInfoDataList.add(String.valueOf(batteryLowTemperature)+"℃");
        deviceInfoDataList.add(String.valueOf(environmenTemperature2)+"℃");
        deviceInfoDataList.add(String.valueOf(environmenTemperature3)+"℃");
        deviceInfoDataList.add(String.valueOf(voltageDifference)+"mV");

        // Spread between the high and low battery temperatures with one decimal, so 31.5 and 28.2
        // give 3.3.
        DecimalFormat decimalFormat=new DecimalFormat("#.#");
        String strDiff = decimalFormat.format(batteryHighTemperature-batteryLowTemperature);
        deviceInfoDataList.add(strDiff +"℃");
        deviceInfoDataList.add(batterySn);

        // Sent on the same action HomeMsgReceiver listens to. That receiver has no branch for
        // DEVICEINFO_DATA, so it takes no action on it.
        Intent intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE", "DEVICEINFO_DATA");
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceInfoList", deviceInfoDataList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);

    }
    /**
     * Picks the label list for the top section; the isAdded guard is there because getString needs
     * an attached fragment. The MOS set has 16 labels and the relay set 17, because relay mode
     * lists pre, main, charge and discharge relays in place of three MOS entries.
     */
    private void setTopSectionDisplayItems(){

        if(!isAdded()){
            return;
        }
        String[] arrCollection;
        if (isRelayMode == 0) {
            arrCollection = new String[]{"SOC", getString(R.string.total_voltage), getString(R.string.current), getString(R.string.Startup), getString(R.string.prefill_MOS), getString(R.string.charge_MOS), getString(R.string.discharge_MOS), getString(R.string.differential_pressure), getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage), getString(R.string.No_of_single_highest_voltage_cell), getString(R.string.No_of_single_lowest_voltage_cell), getString(R.string.Maximum_battery_temperature), getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity)};
        } else {
            arrCollection = new String[]{"SOC", getString(R.string.total_voltage), getString(R.string.current), getString(R.string.Startup), getString(R.string.pre_Relay), getString(R.string.main_Relay), getString(R.string.charge_Relay), getString(R.string.discharge_Relay), getString(R.string.differential_pressure), getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage), getString(R.string.No_of_single_highest_voltage_cell), getString(R.string.No_of_single_lowest_voltage_cell), getString(R.string.Maximum_battery_temperature), getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity)};

        }

        // Arrays.asList returns a fixed-size list backed by the array, so it can be read or sent
        // but not added to.
        collectionList = Arrays.asList(arrCollection);
    }

    /**
     * Builds one log line from the last decoded frame and stores it; the isAdded guard covers the
     * getString calls. A line holds the time, one mV entry per cell numbered from 1, pack voltage,
     * charge and discharge currents, SOC, remaining capacity, one entry per probe numbered from 0,
     * and the two environment temperatures.
     */
    private void writeLog(){
        if(!isAdded()){
            return;
        }


            int serialIndex,temperIndex;
            String logString = "[" + getCurtime() + "] ";
            for (serialIndex = 0; serialIndex < serialCount; serialIndex++) {
                logString +=  " "+ getString(R.string.the) + (serialIndex + 1) + ": " + serialVoltage[serialIndex] + "mV";
            }
            logString += " "+getString(R.string.total_voltage) + " " + packVoltage + "V ";
            logString += getString(R.string.chargeCurrent)+":" + currentChg + "A " + getString(R.string.dischargeCurrent) + ":" + currentDsg + "A ";
            logString += " SOC:" + soc + "% " + getString(R.string.Residual_capacity)+":" + availableCapicity + "mAh ";
            for(temperIndex = 0; temperIndex < temperatureCount; temperIndex++)
            {

                logString += " "+getString(R.string.Temperature_probes) + (temperIndex ) + ": " + temperatureSensor[temperIndex] + "℃" ;
            }
            logString += " "+getString(R.string.mostemperature)+": " + environmenTemperature2+ "℃";
            logString += " "+getString(R.string.externaltemperature)+": " + environmenTemperature3 + "℃";

            logString += "\n";

            // Stored with a separate logTime column, which queryLogFileList sorts on.
            insertLogData( logString);
            Log.e("home","writelog"+logString);

    }

    /**
     * Opens bms.db in the app's database directory and creates the directory and the logData table
     * if they are missing. Any db already open is closed first, so a second onCreateView does not
     * leave a handle open.
     */
    private void initSql() {
        File file = getActivity().getDatabasePath("bms.db");
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String dbPath = dir.getPath() + "/" + "bms.db";
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.openOrCreateDatabase(dbPath,null);
        db.execSQL("create table if not exists logData(_id integer primary key autoincrement," +
                "logDataItem text ,"+"logTime varchar(30))");
    }
    private void insertLogData(String logDataItem ) {


        Date dt = new Date();
        // The pattern is zero-padded and runs from year down to second, so sorting logTime as text
        // in queryLogFileList gives time order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String date_sim = sdf.format(dt);
        Log.e("md","时间sim为： "+date_sim);
        Object[] args = {logDataItem, date_sim};
        String sql = "insert into logData(logDataItem, logTime) values(?,?)";
        Log.e("insert",sql);
        // Bound arguments keep quotes in the log text from breaking the statement.
        db.execSQL(sql, args);
    }

    /**
     * Removes every log row; reached from a CLEARLOG request.
     */
    private void delete(){
        String sql = "delete from logData";
        Log.e("delete",sql);
        db.execSQL(sql);
    }

    /**
     * Sends up to the 500 newest log lines, newest first, as a list on the local broadcast with
     * TYPE RETURNLOGDATA. Column 1 is logDataItem, since _id is column 0 in the table definition.
     * With no rows, an empty list is still sent.
     */
    public void queryLogFileList() {
        logListArray= new ArrayList<String>();
        Cursor mcursor = db.rawQuery("select * from logData ORDER BY logTime DESC limit 500   ",null);
        Log.e("查询","开始查询");
        if (mcursor.moveToFirst()){
            String item_;
            for (int i=0;i<mcursor.getCount();i++){
                mcursor.moveToPosition(i);
                item_ = mcursor.getString(1);
                logListArray.add(item_);
            }
        }
        mcursor.close();
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "RETURNLOGDATA");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) logListArray);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);


    }

    /**
     * Up to two decimals with no trailing zeros: 1.5 gives "1.5", 2 gives "2" and 12.3456 gives
     * "12.35".
     */
    private String decFormat(float value) {

        DecimalFormat decimalFormat=new DecimalFormat("#.##");
        return decimalFormat.format(value);

    }

    /**
     * Reply to a SOC request with six strings in this order: SOC, SOH, remaining capacity, full
     * capacity, factory capacity and cycle count. Float fields print with a decimal point, so an
     * SOC of 85 reads "85.0".
     */
    private void sendSocData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "SOC_DATA");
        String soc_ = String.valueOf(soc);
        String soh_ = String.valueOf(soh);
        String availableCapicity_ = String.valueOf(availableCapicity);
        String fullCapicity_ = String.valueOf(fullCapicity);
        String factoryCapicity_ = String.valueOf(factoryCapicity);
        String batteryLoopCount_ = String.valueOf(batteryLoopCount);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) Arrays.asList(soc_, soh_, availableCapicity_, fullCapicity_, factoryCapicity_, batteryLoopCount_));
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Reply to an ALARM request. It sends the top-section label list built by
     * setTopSectionDisplayItems, not the live flag list.
     */
    private void sendAlarmData() {

        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_ARARM");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) collectionList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Reply to a PROTECTION request with protectionArray, which starts empty.
     */
    private void sendProtectionData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_PROTECTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) protectionArray);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }



    /**
     * Handles requests from other screens on the home action. Each TYPE is tested on its own
     * rather than with else-if, but the values differ, so at most one branch runs per message.
     * CLEARPROTECTION only sets a flag; the command goes out on the next poll tick.
     */
    private class HomeMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent != null) {
                String TYPE = intent.getStringExtra("TYPE");
                Log.e("intent","intent:"+TYPE);
                if (TYPE.equals("SOC")) {
                    sendSocData();
                }
                if (TYPE.equals("ALARM")) {
                    sendAlarmData();
                }
                if (TYPE.equals("LOG")) {

                    queryLogFileList();

                }
                if (TYPE.equals("PROTECTION")) {
                    sendProtectionData();
                }
                if (TYPE.equals("CLEARLOG")) {
                    delete();
                }

                if(TYPE.equals("CLEARPROTECTION")){
                    isNeedForClearProtectRecord = true;
                }
                if (TYPE.equals("SYNC_CONFIG_START")) {
                    isSyncConfig = true;
                }
                if (TYPE.equals("SYNC_CONFIG_END")) {
                    isSyncConfig = false;
                }
            }

        }
    }

    /**
     * Handles traffic from the Bluetooth side: frames, device-info requests and connection
     * changes. The view updates on connect and disconnect check isAdded because the broadcast can
     * arrive while the fragment is detached. The state fields are updated either way.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {

            if (data != null) {
                String TYPE = data.getStringExtra("TYPE");
                if (TYPE.equals("DID_UPDATE_DATA")) {
                    String dataValue = data.getStringExtra("DATA");
                    Log.e("data","Read data: " + dataValue);
                    updateUI(dataValue);

                }

                if (TYPE.equals("DeviceInfo")) {
                    syncDeviceInfo();
                }

                if (TYPE.equals("CONNECT_STATUS_CHANGED")) {
                    String CONNECT_STATUS = data.getStringExtra("STATUS");
                    if (CONNECT_STATUS.equals("CONNECTED")) {
                        String nameValue = data.getStringExtra("NAME");
                        Log.e("ble","device connected");
                        if(isAdded()) {
                            detailTextview.setText(getString(R.string.online));
                            bluetoothButton.setBackgroundResource(R.mipmap.btn_bluetooth);
                        }
                        isConnected = true;
                        // -1 tells updateUI to zero both counters on the first frame of this
                        // connection.
                        mActivity.sendCount = -1;
                        mActivity.receieveCount = 0;
                        // The device name replaces the title only when the broadcast carries one.
                        if (nameValue != null) {
                            if(isAdded()) {
                                titleTextview.setText(nameValue);
                            }
                        }
                    }

                    if (CONNECT_STATUS.equals("DISCONNECTED")) {
                        Log.e("ble","device disconnected");
                        isConnected = false;
                        if(isAdded()) {
                            detailTextview.setText(getString(R.string.offline));
                            // On disconnect the title returns to the configure-device text and the
                            // icon turns grey; the Tx/Rx counters are left unchanged.
                            titleTextview.setText(getString(R.string.Config_device));
                            bluetoothButton.setBackgroundResource(R.mipmap.graybluetoothicon);
                        }

                    }
                }
            }
        }

    }

    /**
     * Plays the prepared sound once, unless it is muted, already playing or released. The busy
     * flag is set before start and cleared by the completion listener.
     */
    private void playSound(){
        if(isMute ){
            return;
        }

        if (isPlayerplaying == true) {
            return;
        }
        if(player == null)
            return ;
        isPlayerplaying = true;
        Log.e("home","play sound start");
        player.start();
    }

    // 使用异步的方式装载提示音
    private void asyncPrepare(){
        // Preparation runs in the background; start in playSound works only after it has finished.
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
            }
        });
    }

    /**
     * The isAdded guard is needed because getResources throws when the fragment is detached.
     */
    private void updateMuteIconStatus(){
        if(!isAdded()){
            return;
        }

        if (isMute == false) {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.audio));
        } else {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.mute));
        }
    }

    /**
     * Uses the device's default time zone; the result opens each log line.
     */
    private String getCurtime() {
        Date curDate =  new Date();    //返回当前客户机的日期和时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(curDate);

    }

    /**
     * Rotates the pointer about its centre to the given angle in degrees and prints the soc field,
     * so the text follows the field, not the angle passed in. Before layout the width and height
     * are zero, and the pivot would fall on the top-left corner.
     */
    private void displaySoc(int displayValue)
    {
        pointImageview.setPivotX(pointImageview.getWidth() / 2);
        pointImageview.setPivotY(pointImageview.getHeight() / 2);
        pointImageview.setRotation(displayValue);

        tvSoc.setText(soc+"%");
    }


    /**
     * Switches the locale on the fragment's Resources. Views keep the text already set, so callers
     * follow this with refreshUI. setLocale is used from API 17 on, and the locale field before
     * that.
     */
    public void changeAppLanguage(Locale targetLocal) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(targetLocal);
        } else {
            config.locale = targetLocal;
        }
        resources.updateConfiguration(config, dm);
    }
    /**
     * Opens the cell list from the voltage or temperature icon; unlike the switch button, it does
     * not close the list.
     */
    private void showCellInfo()
    {
        cellDisplayOn = true;
        cellRecyclerView.setVisibility(View.VISIBLE);
        mCelladapter.notifyDataSetChanged();
    }

    private void setCellRecyclerViewPosition(){
    }
    /**
     * Inverts each bit of number's binary form, without leading zeros, and adds 1, which equals
     * 2^n − number for an n-bit form. For a 16-bit word with its top bit set, this is the
     * magnitude of the signed value: 65526 inverts to 9, and adding 1 gives 10. Callers add the
     * minus sign themselves.
     */
    public static long getTwosComplementCode(long number) {
        long res = 0;
        //求number的补码十进制为大于0的数,string长度为补码二进制长度
        StringBuilder stringBuilder = new StringBuilder();
        //返回二进制数
        String toBinaryString = Long.toBinaryString(number);
        if (!TextUtils.isEmpty(toBinaryString)) {

            // Splitting on the empty string gives one string per digit, and anything other than 0
            // or 1 is skipped.
            String[] split = toBinaryString.split("");
            for (int i = 0; i < split.length; i++) {
                String s = split[i];
                //对二进制数各位取反
                if (s.equals("0")) {
                    stringBuilder.append("1");
                } else if (s.equals("1")) {
                    stringBuilder.append("0");
                }
            }
            String string = stringBuilder.toString();
            // For an all-ones input the inverted string is all zeros, so res stays 0 and the
            // result is 1; for example, 65535 gives 1.
            if (!TextUtils.isEmpty(string)) {
                //2进制转为long
                res = Long.valueOf(string, 2);
            }
        }

        //十进制的反码+1为number的补码
        return res + 1;
    }


}
