// Stand-in for the Marmalade engine's part of starting and playing the game: starts the real app
// under Robolectric from the manifest, then plays the game's calls from a file, one a line.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingfriends.TipsActivity;
import com.ixtenix.talkingfriends.china.BradedexUserCenter;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingtomcamp.Main;
import com.ixtenix.talkingtomcamp.NativeLib;
import com.ixtenix.talkingtomcamp.billing.NativeBillingClient;
import com.quanorix.Initialization;
import com.sun.net.httpserver.HttpServer;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run it with {@code mvn -q test -Dtest=GameRunner -Dcalls=FILE}. Each line of FILE is a NativeLib
 * instance method with its arguments (as the native game calls them; "double" or 'single' quotes keep spaces,
 * {@code null} is null), or a runner word: {@code pause}, {@code resume}, {@code wait MS},
 * {@code click VIEW_ID_NAME}, {@code back}, {@code screenshot FILE.png}, {@code show PATH}. Lines starting
 * with # are comments. The folder of FILE is served on http://127.0.0.1:PORT/, given to the app as the system
 * property {@code runner.server}; the app's server settings point there unless set otherwise.
 * With {@code -Ddata=DIR} the app starts with the data of DIR (see {@link #prepare(File)}).
 * <p>
 * Tests start the app the same way with {@link #start()} and play lines with {@link #call(String)}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner {
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static NativeLib nativeLib;
    /** In a run, the player allows what the app asks permission for; tests answer for themselves. */
    private static boolean allowPermissions;
    private static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private static final Set<Notification> notified = new HashSet<>();
    private static int toasts;

    @Test
    public void run() throws Exception {
        File calls = new File(System.getProperty("calls", "run/example.calls"));
        HttpServer server = serve(calls.getAbsoluteFile().getParentFile());
        try {
            if (System.getProperty("data") != null) {
                prepare(new File(System.getProperty("data")));
            }
            allowPermissions = true;
            start();
            for (String line : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                Object result = call(line);
                if (result != null) {
                    System.out.println("< " + result);
                }
            }
        } finally {
            server.stop(0);
        }
    }

    /** Serves the files of a folder on 127.0.0.1 and tells the app where through "runner.server". */
    public static HttpServer serve(File folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("runner.server", url);
        // The app's server settings, unless given on the command line.
        for (String setting : new String[] {"funnetworks.backendUrl", "cybeto.backend.url"}) {
            if (System.getProperty(setting) == null) {
                System.setProperty(setting, url);
            }
        }
        return server;
    }

    /**
     * Puts the files of a folder into the app's data folder (databases/, shared_prefs/ ...) before the
     * launcher activity starts, so that the app reads them when it opens them. A file NAME.sql is run
     * as SQL statements (ending in ';' at a line's end) into the database NAME instead, so that rows
     * can hold the run's own date (e.g. strftime('%Y%m%d', 'now', 'localtime')). A file that holds the
     * real-name state (LimitUtils' shared_prefs/limit.xml, or its backup) is refused: a run starts behind that check.
     */
    public static void prepare(File folder) throws Exception {
        File dataDir = RuntimeEnvironment.getApplication().getDataDir();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                String name = folder.toPath().relativize(path).toString();
                if (name.replaceFirst("\\.sql$", "").matches("shared_prefs/limit\\.xml(\\.bak)?")) {
                    throw new IllegalArgumentException("data " + name + " refused: it holds the real-name state");
                }
                File target = new File(dataDir, name);
                target.getParentFile().mkdirs();
                if (target.getName().endsWith(".sql")) {
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(target.getPath().replaceFirst("\\.sql$", "")), null);
                    for (String sql : new String(Files.readAllBytes(path), StandardCharsets.UTF_8).split(";\\s*\n")) {
                        if (!sql.trim().isEmpty()) db.execSQL(sql);
                    }
                    db.close();
                } else {
                    Files.copy(path, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("  (data " + folder.toPath().relativize(path) + ")");
            }
        }
    }

    /**
     * Starts the app as the engine does: Robolectric has created the manifest's application; the
     * manifest's launcher activity is created, started and resumed. Returns it.
     */
    public static Activity start() throws Exception {
        newProcess();
        if (System.getProperty(FunNetworks.BACKEND_URL_PROPERTY) == null) {
            // No backend outside this machine: a closed local port, unless a test or run names a server.
            System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, "http://127.0.0.1:1/");
        }
        activities.clear();
        nativeLib = null;
        toasts = ShadowToast.shownToastCount();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        idle();
        return top();
    }

    /**
     * Forgets the app's process-wide state (its singletons and the listeners on the static EventBus),
     * so that a start in the same JVM builds them again as a new process does.
     */
    public static void newProcess() throws Exception {
        Main.mPurchaseManagerImpl = null;
        setStatic(BradedexUserCenter.class, "mBradedexUserCenter", null);
        setStatic(LimitUtils.class, "instance", null);
        TipsActivity.mTitle = "";
        NativeBillingClient.isInit = false;
        NativeBillingClient.gridIAP.clear();
        ((Map<?, ?>) field(EventBus.class, "listeners").get(EventBus.getInstance())).clear();
        ((List<?>) field(Initialization.class, "loginListenerList").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * Stops a test's local server. It waits 5 s for the connections that the app's clients still
     * hold; one of them outliving the test is no failure of the test.
     */
    public static void shutdown(MockWebServer server) {
        try {
            server.shutdown();
        } catch (IOException e) {
            System.out.println("  (" + e.getMessage() + ")");
        }
    }

    /** The activity in front. */
    public static Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The game's NativeLib, created the first time the game calls it. */
    public static NativeLib nativeLib() {
        if (nativeLib == null) {
            nativeLib = new NativeLib();
        }
        return nativeLib;
    }

    /**
     * Plays one line on the main thread and lets the main looper run what it posted. Returns the
     * NativeLib method's return value, or null for a runner word.
     */
    public static Object call(String line) throws Exception {
        List<String> words = split(line.replace("$SERVER/", System.getProperty("runner.server", "$SERVER/")));
        String name = words.get(0);
        List<String> args = words.subList(1, words.size());
        Object result = null;
        switch (name) {
            case "pause":
                activities.get(activities.size() - 1).pause();
                break;
            case "resume":
                activities.get(activities.size() - 1).resume();
                break;
            case "wait":
                waitFor(Long.parseLong(args.get(0)));
                break;
            case "click":
                // the window in front: a dialog shown over the top activity, else the activity
                Dialog dialog = dialog();
                View window = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
                int id = window.getResources().getIdentifier(args.get(0), "id", top().getPackageName());
                if (id == 0) id = window.getResources().getIdentifier(args.get(0), "id", "android");
                View view = id == 0 ? null : window.findViewById(id);
                if (view == null || !view.isShown()) {
                    throw new IllegalArgumentException("no view " + args.get(0) + " shown in " + (dialog != null ? dialog : top()));
                }
                view.performClick();
                break;
            case "back":
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "screenshot":
                screenshot(new File(args.get(0)));
                break;
            case "show":
                show(args.get(0));
                break;
            default:
                result = invoke(name, args);
        }
        idle();
        return result;
    }

    private static Object invoke(String name, List<String> args) throws Exception {
        for (Method method : NativeLib.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(args.get(i), types[i]);
            }
            return method.invoke(nativeLib(), values);
        }
        throw new IllegalArgumentException("NativeLib has no " + name + " with " + args.size() + " arguments");
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class) return word.equals("true") || word.equals("1");
        if (word.equals("null")) return null;
        if (type == byte[].class) return word.getBytes(StandardCharsets.UTF_8);
        if (type == String[].class) return word.isEmpty() ? new String[0] : word.split(";");
        if (type == int[].class) return Arrays.stream(word.split(",")).mapToInt(w -> w.equals("-") ? Integer.MIN_VALUE : Integer.parseInt(w)).toArray();
        if (type != String.class) {
            // an object the game builds (e.g. a NativeHttpClientRequest): its constructor's arguments, split at '|'
            String[] parts = word.split("\\|", -1);
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() != parts.length) continue;
                Object[] values = new Object[parts.length];
                for (int i = 0; i < parts.length; i++) values[i] = convert(parts[i], c.getParameterTypes()[i]);
                try {
                    return c.newInstance(values);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return word;
    }

    /** Splits a line at spaces; "double" or 'single' quotes keep a word with spaces (or the other quote) together. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if ((c == '"' || c == '\'') && (quote == 0 || quote == c)) {
                quote = quote == 0 ? c : 0;
                if (word == null) word = new StringBuilder();
            } else if (c == ' ' && quote == 0) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /** Lets the given time pass, for the main looper and for work on other threads; alarms that fall due go off. */
    public static void waitFor(long millis) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (long waited = 0; waited < millis; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                long now = alarm.getType() <= AlarmManager.RTC ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
                if (alarm.getTriggerAtMs() <= now && alarms.getScheduledAlarms().contains(alarm)) {
                    alarms.fireAlarm(alarm);
                }
            }
            follow();
        }
    }

    /** Lets time pass as waitFor does until the condition holds; fails with the message when it still doesn't after 20 s. */
    public static void await(String failure, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 2000) throw new AssertionError(failure + " within 20 s");
            waitFor(10);
        }
    }

    /** Runs what is due on the main looper and follows the activities that the app started or finished. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    private static void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            launch(next);
        }
        if (allowPermissions && top() != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                System.out.println("  (permissions allowed: " + String.join(", ", request.requestedPermissions) + ")");
            }
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notified.add(notification)) {
                System.out.println("  (notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast " + ShadowToast.getTextOfLatestToast() + ")");
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                activities.remove(i);
                controller.pause().stop().destroy();
                if (i == activities.size() && i > 0) {
                    activities.get(i - 1).restart().resume().visible();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void launch(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("  (started outside the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("  (no activity " + intent.getComponent().getClassName() + ")");
            return;
        }
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        controller.setup();
        System.out.println("  (activity " + type.getSimpleName() + " shown)");
    }

    /** Draws the window of the activity in front, and a dialog that shows over it, into a PNG file. */
    public static void screenshot(File file) throws Exception {
        View view = top().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot " + file + ", " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** The dialog that shows over the activity in front (the latest one built on it), or null. */
    private static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && owner == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Prints a file that the app wrote: PATH in the app's data folder, or on the external storage for
     * sdcard/PATH; a trailing * takes the newest file whose name starts with what comes before it.
     */
    public static void show(String path) throws IOException {
        File file = path.startsWith("sdcard/") ? new File(Environment.getExternalStorageDirectory(), path.substring(7))
                : new File(RuntimeEnvironment.getApplication().getDataDir(), path);
        if (path.endsWith("*")) {
            String prefix = file.getName().substring(0, file.getName().length() - 1);
            File[] matches = file.getParentFile().listFiles((dir, name) -> name.startsWith(prefix));
            file = matches == null ? file : Arrays.stream(matches)
                    .max(Comparator.comparingLong(File::lastModified).thenComparing(File::getName)).orElse(file);
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException("no file " + path);
        }
        System.out.println("  (file " + path.substring(0, path.lastIndexOf('/') + 1) + file.getName() + ")");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            System.out.println("  " + line);
        }
    }
}
