/*
 * Robolectric tests of start-up: the application's repeating alarm and background PayPal
 * initialisation, the launcher's unlocker ad and its enter button, and the main screen's two
 * buttons. Results are read through shadows of the alarm manager, the log and the started
 * activities.
 */
package com.dordavex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.paypal.android.MEP.PayPal;
import com.zz.thumbracing.R;
import com.zz.thumbracing.frame.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsSetsTheHourlyAlarmAndInitialisesPayPal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Expects the first trigger one hour from now on the boot-relative clock, 60 * 60 * 1000 =
        // 3,600,000 ms; this holds exactly because Robolectric's clock does not advance on its
        // own.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60 * 1000, alarm.getTriggerAtMs());
        assertEquals(BootReceiver.ACTION_REPEAT_TASK, shadowOf(alarm.operation).getSavedIntent().getAction());
        // PayPal initialises on another thread, so the test polls for the instance before
        // asserting.
        ModuleTestBase.awaitPayPal();
        assertTrue(PayPal.getInstance().isLibraryInitialized());
    }

    @Test
    public void launcherLoadsTheUnlockerAdAndItsButtonOpensTheMainScreen() {
        // An install time at the epoch is long before now, so the launcher is not held back by the
        // grace period.
        AdUtils.setInstalledTime(RuntimeEnvironment.getApplication(), 0);
        LeadboltAdActivity launcher = Robolectric.setupActivity(LeadboltAdActivity.class);
        // The regex accepts either of the two section ids, so the test passes whichever one the
        // launcher picks.
        assertTrue(ShadowLog.getLogsForTag("AdController").get(0).msg.matches("loadAd section=YOUR_TEXT_IMAGE_ID_[12]"));
        launcher.findViewById(CustomAd.getResId(launcher, "id", "enter")).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The launcher finishes itself after starting the main screen.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void mainScreenButtonsOpenAboutAndOurMarket() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.our_market).performClick();
        assertEquals(OurMarketActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(main.findViewById(R.id.ad_layout));
    }
}
