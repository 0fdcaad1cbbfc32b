/*
 * Drives the game's device services through GameRunner. Every test starts the game activity and
 * sends it text commands, or calls NativeLib directly, as the game would. It then checks either
 * the value a command returns or the native callbacks that ShadowNativeLib records. The helpers
 * read the recorded calls to one native method, the newest analytics event the tracker holds, and
 * the crash report file whose name sorts last. Several tests clear the recorded calls right after
 * start, so that only callbacks from their own commands are compared.
 */
package com.ixtenix.talkingtomcamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.funnetworks.tracker.EventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device services as the game calls them through NativeLib. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    /**
     * Prints the recorded calls to one native method as a list string, so each assertion checks
     * their order and arguments together, e.g. "[native_libO7_SendEventToApp(5),
     * native_libO7_SendEventToApp(6)]".
     */
    private static String calls(String nativeName) {
        return ShadowNativeLib.callsOf(nativeName).toString();
    }

    private static EventTracker.Event lastEvent() {
        // With no events the index becomes -1, and the list throws instead of returning null.
        List<EventTracker.Event> events = EventTracker.getInstance().getEvents();
        return events.get(events.size() - 1);
    }

    private static String report(Context context) throws Exception {
        // Reports are read from the "stacktraces" folder under the files directory of whichever
        // context is passed in, so an Application works as well as the game activity.
        File[] files = new File(context.getFilesDir(), "stacktraces").listFiles();
        // File.compareTo orders by path name, so the file taken below is the one whose name sorts
        // last.
        Arrays.sort(files);
        return new String(Files.readAllBytes(files[files.length - 1].toPath()));
    }

    @Test
    public void pushFlags() throws Exception {
        GameRunner.start();
        // Receiving a token does not subscribe by itself: the next query still answers 0.
        GameRunner.call("libO7_PushNotificationToken token");
        assertEquals(0, GameRunner.call("libO7_isSubscribedToPushNotifications"));
        GameRunner.call("libO7_EnablePushNotifications true");
        assertEquals(1, GameRunner.call("libO7_isSubscribedToPushNotifications"));
        assertEquals(1, GameRunner.call("libO7_areNotificationsEnabled"));
        Application app = RuntimeEnvironment.getApplication();
        // areNotificationsEnabled follows the system notification setting rather than the
        // subscription: it drops to 0 here although the game enabled push.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(0, GameRunner.call("libO7_areNotificationsEnabled"));
    }

    @Test
    public void keyboardOverlaySendsTheKeysAndBackHidesIt() throws Exception {
        Activity game = GameRunner.start();
        // Clears the calls recorded during start, so the key list checked at the end holds only
        // what the overlay sends.
        ShadowNativeLib.calls.clear();
        GameRunner.call("NativeLib_ShowKeyboard ab");
        assertEquals(1, GameRunner.call("NativeLib_isKeyboardShown"));
        // The overlay's edit field is not looked up by id; it is found by walking the window's
        // view tree.
        CustomEditText input = find(game.getWindow().getDecorView());
        assertEquals("ab", input.getText().toString());

        // Appending 'c' to "ab" sends its character code 99, and deleting index 2 (that same 'c')
        // sends 8. The initial "ab" sends nothing.
        input.append("c");
        input.getText().delete(2, 3);
        // The back key goes through the pre-IME dispatch. It hides the overlay without sending a
        // key code, since the final list has no entry for it.
        game.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        GameRunner.idle();
        assertEquals(0, GameRunner.call("NativeLib_isKeyboardShown"));
        assertEquals(View.GONE, input.getVisibility());

        // The quoted empty string reopens the overlay with no text. The same field object found
        // earlier is reused for the Done action.
        GameRunner.call("NativeLib_ShowKeyboard \"\"");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        GameRunner.idle();
        assertEquals(0, GameRunner.call("NativeLib_isKeyboardShown"));
        // Expected in order: 99 for the typed 'c', 8 for its deletion and 10 for the Done action
        // that also closed the overlay.
        assertEquals("[native_NativeLib_SendKeyboardKeyToApp(99), native_NativeLib_SendKeyboardKeyToApp(8), "
                + "native_NativeLib_SendKeyboardKeyToApp(10)]", calls("native_NativeLib_SendKeyboardKeyToApp"));
    }

    /**
     * Depth-first search that returns the first CustomEditText in child order, or null. For a view
     * that is not a ViewGroup the loop condition fails at once.
     */
    private static CustomEditText find(View view) {
        if (view instanceof CustomEditText) return (CustomEditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CustomEditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void dialogButtonsReachTheGameAndSharingStartsIntents() throws Exception {
        Activity game = GameRunner.start();
        ShadowNativeLib.calls.clear();
        GameRunner.call("libO7_ShowDialog Title Message Yes No");
        // The positive button of ShowDialog reaches the game as event 5. The negative button of
        // the confirm dialog below reaches it as event 6.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRunner.call("NativeLib_ShowConfirmDialog Sure? Really? Yes No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameRunner.idle();
        assertEquals("[native_libO7_SendEventToApp(5), native_libO7_SendEventToApp(6)]", calls("native_libO7_SendEventToApp"));
        // The dialog shows the second word of the command as its message.
        GameRunner.call("TestEDK Hello World");
        AlertDialog edk = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("World", shadowOf(edk).getMessage().toString());

        Application app = RuntimeEnvironment.getApplication();
        GameRunner.nativeLib().libO7_RateThisApp();
        // Rating opens the store page through a market URI built from the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(app).getNextStartedActivity().getData());
        GameRunner.nativeLib().NativeLib_Team_Invite("Join my camp", "Invite");
        // The activity started for the invite carries the share intent in its EXTRA_INTENT extra,
        // so the text is read one level down.
        Intent invite = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join my camp", invite.getStringExtra(Intent.EXTRA_TEXT));
        File zip = new File(game.getFilesDir(), "logs.zip");
        // Writes a one-byte file so the attachment path given to the mail call exists.
        Files.write(zip.toPath(), new byte[]{1});
        GameRunner.nativeLib().NativeLib_Support_SendEmail("help@example.com", "", "Help", "Body", zip.getPath());
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log attachment is handed out as a content URI under the "<package>.logs" authority,
        // not as a file path.
        assertEquals("content://" + app.getPackageName() + ".logs", attachment.getScheme() + "://" + attachment.getAuthority());
    }

    @Test
    public void userServicesNeverSignInAndGamesAreSavedOnTheDevice() throws Exception {
        GameRunner.start();
        ShadowNativeLib.calls.clear();
        // Both login and the auth data request report status 0 with a null second argument, so the
        // player never appears signed in.
        GameRunner.call("libO7_UserServices_UserLogin");
        GameRunner.call("libO7_UserServices_GetAuthData");
        assertEquals("[native_libO7_UserServices_SendUserLoggedInStatusToApp(0, null), "
                + "native_libO7_UserServices_SendUserLoggedInStatusToApp(0, null)]", calls("native_libO7_UserServices_SendUserLoggedInStatusToApp"));
        assertEquals(0, GameRunner.call("libO7_UserServices_isUserLoggedIn"));

        // Saves "level=3" with the number 7 under slot1. Loading slot1 returns both, and loading
        // the never-saved slot2 returns an empty string and 0.
        GameRunner.call("libO7_UserServices_GameSave slot1 level=3 7");
        GameRunner.call("libO7_UserServices_GameLoad slot1");
        GameRunner.call("libO7_UserServices_GameLoad slot2");
        assertEquals("[native_libO7_UserServices_SendSavedGameToApp(\"slot1\", \"level=3\", 7), "
                + "native_libO7_UserServices_SendSavedGameToApp(\"slot2\", \"\", 0)]", calls("native_libO7_UserServices_SendSavedGameToApp"));
    }

    @Test
    public void analyticsEventsAndCrashReportsCarryThePlayerId() throws Exception {
        Activity game = GameRunner.start();
        // The player id set here is later carried by the analytics event and by both crash
        // reports.
        GameRunner.call("libO7_BQSetPid p42");
        // The pipe-separated third argument is split into alternating keys and values, giving the
        // four-item array checked below.
        GameRunner.call("libO7_BQEvent level done k1|v1|k2|v2 false false");
        EventTracker.Event event = lastEvent();
        assertEquals("level/done/p42", event.eventId + "/" + event.groupId + "/" + event.playerId);
        assertArrayEquals(new String[]{"k1", "v1", "k2", "v2"}, event.keyValues);

        // The quotes keep "native trace" as one argument. The call answers 1, and the report
        // written ends with that text.
        assertEquals(1, GameRunner.call("libO7_CrashReporting_SendStackTrace \"native trace\""));
        assertTrue(report(game), report(game).contains("playerId: p42") && report(game).endsWith("native trace"));

        // Calls the installed default handler directly. It tracks an event whose second value
        // starts with the crash text, writes a report, and finishes the game activity.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(lastEvent().keyValues[1].startsWith("Crash(Java): java.lang.IllegalStateException: boom"));
        assertTrue(report(game).contains("IllegalStateException: boom"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void crashWithoutAGameActivityIsStillReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Finishing the game and idling leaves MainActivity.getInstance() null, so the handler has
        // to report without an activity.
        GameRunner.start().finish();
        GameRunner.idle();
        assertEquals(null, MainActivity.getInstance());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("early"));
        // Reads from the application's files directory, because there is no activity left to pass.
        assertTrue(report(app).contains("IllegalStateException: early"));
    }

    @Test
    public void debugScreenOpensAndItsSummariesFollowTheValues() throws Exception {
        GameRunner.start();
        // Opens the debug screen, which becomes the top activity as a Preferences instance.
        GameRunner.call("libO7_Debug settings");
        Preferences screen = (Preferences) GameRunner.top();
        assertTrue(screen.findPreference("debugInfo").getSummary().toString().endsWith("is Purchase: false"));

        // A list preference added after the screen is built, used to check that summaries still
        // follow values set later.
        ListPreference list = new ListPreference(screen);
        list.setKey("testProvider");
        list.setEntries(new String[]{"Provider A"});
        list.setEntryValues(new String[]{"a"});
        ((PreferenceGroup) screen.findPreference("development_category")).addPreference(list);
        list.setValue("a");
        GameRunner.idle();
        // Once the value is set and the main looper has run, the summary shows the chosen entry's
        // label rather than its value "a".
        assertEquals("Provider A", list.getSummary());
    }
}
