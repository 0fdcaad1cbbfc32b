/*
 * Checks the play time and payment limits of LimitUtils as a fresh app start sees them, for
 * visitors, minors and adults. startWith simulates a new process, wipes the LitePal database and
 * the "limit" prefs, and stores verification and per-day play seconds. It then starts the game and
 * reads the text of any open TipsActivity. clock shifts the default time zone so that the local
 * time hits a chosen minute without touching the system clock, and tearDown restores the zone.
 * setUp clears recorded TrackSdk calls and sets noon, away from the curfew hours.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.evlato.sdk.track.TrackSdk;
import com.ideaworks3d.marmalade.GameRunner;
import com.ixtenix.talkingfriends.billing.impl.R;
import com.ixtenix.talkingfriends.china.BradedexUserCenter;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingtomcamp.Main;
import com.quanorix.Initialization;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LimitUtilsTest {
    /**
     * The tip texts are compared character for character with the content view of the open
     * TipsActivity.
     */
    static final String VISITOR_TIP = "您的试玩时间已用完，请进行实名认证";
    static final String MINOR_TIP = "您今天的累计游戏时长已达上限，请下线休息！";
    static final String CURFEW_TIP = "您的实名认证年龄未满18周岁，当日22点至次日8点是法定休息时间";
    /**
     * Captured once when the class loads, before any test shifts the zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Before
    public void setUp() {
        TrackSdk.calls.clear();
        clock(12, 0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        field(type, name).set(owner, value);
    }

    /** Moves the default time zone so that the local time is now hh:mm:01. */
    static void clock(int hour, int minute) {
        long day = 24 * 3600_000L;
        // The offset is the wanted local time of day minus the current UTC time of day, wrapped
        // into [0, day); e.g. wanting 12:00:01 at 09:00:00 UTC gives an offset of 3 h 0 min 1 s.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L + 1_000 - System.currentTimeMillis() % day, day);
        // Offsets over half a day become negative, keeping the zone within ±12 h so the int cast
        // is exact.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    static String daysAgo(int days) {
        // The formatter uses the default zone set by clock, so "today" is the same local day the
        // app sees.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date(System.currentTimeMillis() - days * 24 * 3600_000L));
    }

    static SharedPreferences limitPrefs() {
        // Mode 0 is MODE_PRIVATE; the same "limit" file holds verify, age, visitorHasGameTime and
        // mothTotalMoney.
        return RuntimeEnvironment.getApplication().getSharedPreferences("limit", 0);
    }

    static void save(String date, int seconds) {
        LimitBean bean = new LimitBean();
        bean.setDate(date);
        bean.setGameTime(seconds);
        bean.save();
    }

    /**
     * Starts the app anew for a player of that verified age (0: a visitor) with the play time rows
     * (date, seconds, ...) stored, and returns the tip's text that it opened, or null.
     */
    static String startWith(int age, Object... rows) throws Exception {
        // The database and prefs are wiped and refilled before GameRunner.start, so the limit
        // check at start reads only this test's rows.
        GameRunner.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        LitePal.initialize(app);
        app.deleteDatabase("litepal.db");
        limitPrefs().edit().clear().commit();
        if (age > 0) {
            // A visitor (age 0) gets no verify flag and no age at all.
            limitPrefs().edit().putBoolean("verify", true).putInt("age", age).commit();
        }
        // Rows come in date and seconds pairs; an odd count would index past the end.
        for (int i = 0; i < rows.length; i += 2) {
            save((String) rows[i], (Integer) rows[i + 1]);
        }
        GameRunner.start();
        return tip();
    }

    static String tip() {
        Activity top = GameRunner.top();
        // A finishing TipsActivity counts as no tip, which is how a tip closed by a click reads.
        return top instanceof TipsActivity && !top.isFinishing()
                ? ((TextView) top.findViewById(R.id.content)).getText().toString() : null;
    }

    /** How many of HuaweiMain's log lines start with the text. */
    static long huaweiLogs(String start) {
        return ShadowLog.getLogsForTag("LIBADS_" + com.ixtenix.talkingtomcamp.HuaweiMain.class.getName()).stream().filter(l -> l.msg.startsWith(start)).count();
    }

    @Test
    public void pausingStoresThePlayedSpanAndSetsTheVisitorFlag() throws Exception {
        // 3598 s stored for today is under the limit at start; after about 3.1 s of play, the
        // pause stores the span as a second LimitBean row.
        assertNull(startWith(0, daysAgo(0), 3598));
        GameRunner.waitFor(3100);
        GameRunner.call("pause");
        assertEquals(2, LitePal.count(LimitBean.class));
        assertTrue(limitPrefs().getBoolean("visitorHasGameTime", false));
        assertTrue(TrackSdk.calls.contains("customizeEvent [189]"));
    }

    @Test
    public void aSceneChangeOpensTheTipForAVisitorWithoutTimeLeft() throws Exception {
        assertEquals(VISITOR_TIP, startWith(0, daysAgo(0), 3600));
        Activity loginTip = GameRunner.top();
        // A scene change through the ad transition call opens a new tip activity rather than
        // keeping the login tip.
        GameRunner.call("libO7_ShowAdWithTransitions \"\" \"\"");
        assertNotSame(loginTip, GameRunner.top());
        assertEquals(VISITOR_TIP, tip());
    }

    @Test
    public void huaweiRealNameNeverVerifiesTheVisitor() throws Exception {
        startWith(0, daysAgo(0), 3600);
        // The tip's single button starts the real-name path, which fails without HMS Core and
        // leaves the player a visitor.
        GameRunner.call("click single");
        assertEquals("HMS Core is missing", 1, huaweiLogs("onConnectionFailed"));
        assertFalse(limitPrefs().getBoolean("verify", false));
        assertEquals(VISITOR_TIP, tip());
        assertTrue(LimitUtils.getInstance().showIDCardView_unity());
    }

    @Test
    public void theTwoButtonTipClosesOrStartsTheChannelVerification() throws Exception {
        startWith(0);
        // An unverified player is refused even 6, the smallest charge in the payment table.
        assertFalse(LimitUtils.getInstance().allowToCharge(6));
        GameRunner.idle();
        assertEquals("您未完成实名认证，无法使用充值业务", tip());
        GameRunner.call("click cancel");
        assertNull(tip());
        assertEquals(0, huaweiLogs("调用渠道的防沉迷接口"));
        LimitUtils.getInstance().allowToCharge(6);
        GameRunner.idle();
        // Cancel only closes the tip, while confirm closes it and also logs the channel call once.
        GameRunner.call("click confirm");
        assertNull(tip());
        assertEquals(1, huaweiLogs("调用渠道的防沉迷接口"));
        assertFalse(limitPrefs().getBoolean("verify", false));
    }

    @Test
    public void visitorDailyAndWindowLimits() throws Exception {
        assertNull(startWith(0, daysAgo(0), 3599));
        assertEquals(VISITOR_TIP, startWith(0, daysAgo(0), 3600));
        // The window is yesterday and today (2 days); the day before is left out.
        assertNull(startWith(0, daysAgo(2), 5000, daysAgo(1), 3000, daysAgo(0), 600));
        assertEquals(VISITOR_TIP, startWith(0, daysAgo(1), 3000, daysAgo(0), 601));
        assertTrue(LimitUtils.getInstance().showIDCardView_unity());
    }

    @Test
    public void minorDailyLimitOnWorkdaysAndHolidays() throws Exception {
        // 5399 s passes and 5400 s (90 minutes) opens the tip for a minor, while age 20 passes
        // with any time.
        assertNull(startWith(17, daysAgo(0), 5399));
        assertEquals(MINOR_TIP, startWith(17, daysAgo(0), 5400));
        assertTrue(TrackSdk.calls.contains("customizeEvent [188]"));
        assertNull(startWith(20, daysAgo(0), 99999));
        assertFalse(LimitUtils.getInstance().showIDCardView_unity());

        // 2020-10-01 is a listed holiday: 180 minutes. The day is set as init would on that date.
        for (int seconds : new int[] {10799, 10800}) {
            // The date fields are set after the start and showLogin runs the check again, so 10799
            // s passes and 10800 s (180 minutes) blocks.
            startWith(17, "20201001", seconds);
            LimitUtils limits = LimitUtils.getInstance();
            setField(LimitUtils.class, limits, "currentyear", "2020");
            setField(LimitUtils.class, limits, "currentmoth", "10");
            setField(LimitUtils.class, limits, "currentday", "01");
            setField(LimitUtils.class, limits, "isBradedexLoginSuccess", true);
            Initialization.showLogin(GameRunner.top());
            GameRunner.idle();
            assertEquals(seconds < 10800 ? null : MINOR_TIP, tip());
        }
    }

    @Test
    public void minorsCurfewFrom22To8EndsTheGame() throws Exception {
        int[][] times = {{21, 59}, {22, 0}, {7, 59}, {8, 0}};
        for (int[] time : times) {
            clock(time[0], time[1]);
            // Only 22:00 and 7:59 fall in the curfew; 21:59 and 8:00 are the edges just outside
            // it.
            boolean curfew = time[0] == 22 || time[0] == 7;
            assertEquals(curfew ? CURFEW_TIP : null, startWith(17));
            assertEquals(curfew, LimitUtils.getInstance().showIDCardView_unity());
        }
        // The host is taken before the clock moves to 23:00, so the test can check that the single
        // button finishes it and kills the process.
        Activity host = LimitUtils.getInstance().getActivity();
        clock(23, 0);
        LimitUtils.getInstance().showIDCardView();
        GameRunner.idle();
        GameRunner.call("click single");
        assertTrue(host.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
