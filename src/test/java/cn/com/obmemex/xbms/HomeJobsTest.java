/*
 * Runs the home screen's broadcast jobs under Robolectric. ask sends a TYPE on com.handstart.home
 * and idles the main looper. answerReceiver files each reply from com.aashop.homeya.broadcast in
 * answers, under the reply's own TYPE. JUnit builds a new instance for every test, so each test
 * starts with a fresh AppDriver, BmsDevice and empty map. The last three tests drive the screen
 * instead.
 */
package cn.com.obmemex.xbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.bms.BmsDevice;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private final AppDriver app = new AppDriver();
    private final BmsDevice bms = AppDriver.bms();
    private final Context context = RuntimeEnvironment.getApplication();
    /** The answers on com.aashop.homeya.broadcast, by TYPE. */
    private final Map<String, List<?>> answers = new HashMap<>();
    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // put replaces any earlier answer of the same TYPE, so after a second ask the map
            // holds only the latest reply, which the LOG checks rely on.
            answers.put(intent.getStringExtra("TYPE"), (List<?>) intent.getBundleExtra("bundle").getSerializable("data"));
        }
    };

    private void ask(String type) {
        context.sendBroadcast(new Intent("com.handstart.home").putExtra("TYPE", type));
        // The broadcast waits on the paused main looper. Idling runs the app's handling and its
        // reply before ask returns; without it answers would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataLogKeepsALineEveryIntervalNewestFirstUntilCleared() throws InterruptedException {
        // This test registers with LocalBroadcastManager, while the query test registers on the
        // context. A reply reaches only a receiver registered the same way it was sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(answerReceiver,
                new IntentFilter("com.aashop.homeya.broadcast"));
        app.connect(bms);
        AppDriver.idle(4);
        ask("LOG");
        assertEquals(0, answers.get("RETURNLOGDATA").size());
        AppDriver.idle(1);
        Thread.sleep(1100); // the log is ordered by its time, to the second
        // The new value tells the two lines apart: the newer one shows SOC:50.0% and the older one
        // the starting 76.0%.
        bms.set(130, 50);
        AppDriver.idle(5);
        ask("LOG");
        List<?> log = answers.get("RETURNLOGDATA");
        assertEquals(2, log.size());
        assertTrue(log.get(0).toString(), log.get(0).toString().contains("SOC:50.0%"));
        assertTrue(log.get(1).toString().contains("SOC:76.0%"));
        assertTrue(log.get(1).toString().contains("No.5: 3312mV"));

        // Each ask idles the looper, so the clear is handled before the next LOG is asked.
        ask("CLEARLOG");
        ask("LOG");
        assertEquals(0, answers.get("RETURNLOGDATA").size());
    }

    @Test
    public void queriesAnswerWithSocAlarmAndProtectionData() {
        context.registerReceiver(answerReceiver, new IntentFilter("com.aashop.homeya.broadcast"));
        app.connect(bms);
        AppDriver.idle(1);
        ask("SOC");
        ask("ALARM");
        ask("PROTECTION");
        assertEquals(List.of("76.0", "98.0", "76000", "100000", "100000", "12.0"), answers.get("SOC_DATA"));
        assertEquals(16, answers.get("GET_ARARM").size());
        assertEquals("Total voltage", answers.get("GET_ARARM").get(1));
        assertEquals(List.of(), answers.get("GET_PROTECTION"));
    }

    @Test
    public void clearProtectionWritesTheCommandToTheDevice() {
        app.connect(bms);
        ask("CLEARPROTECTION");
        AppDriver.idle(1);
        // After one idle step no write has reached the device; by the second it has.
        assertEquals(0, bms.get(0x1001));
        AppDriver.idle(1);
        assertEquals(1, bms.get(0x1001));
    }

    @Test
    public void muteButtonSwitchesTheIconBothWays() {
        app.click(R.id.buttonMute);
        assertEquals(R.drawable.mute, app.background(R.id.buttonMute));
        app.click(R.id.buttonMute);
        assertEquals(R.drawable.audio, app.background(R.id.buttonMute));
    }

    @Test
    public void languageChoiceRelabelsTheScreenAndLastsToTheNextStart() {
        app.click(R.id.buttonChinese);
        assertEquals("电压范围", app.text(R.id.textViewVoltageRangeTitle));
        assertEquals("首页", app.text(R.id.TextviewTitle));
        assertEquals("离线", app.text(R.id.textViewDetail));

        app.controller.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("en");
        AppDriver restarted = new AppDriver();
        // A new AppDriver under English qualifiers still shows Chinese, so the choice is saved and
        // wins over the system locale.
        assertEquals("电压范围", restarted.text(R.id.textViewVoltageRangeTitle));

        restarted.click(R.id.buttonEnglish);
        assertEquals("Voltage range", restarted.text(R.id.textViewVoltageRangeTitle));
        assertEquals("Home", restarted.text(R.id.TextviewTitle));
    }
}
