package br.com.evvivia.motorista;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start of the app here: stands in for an Android phone that runs MainActivity and for the
 * company's web page that calls window.Android. Robolectric plays the phone: Bluetooth on with one
 * paired ESC/POS printer (PRINTER_NAME, PRINTER_ADDRESS) whose received bytes are read from its
 * socket, camera, Bluetooth and camera permissions granted, and a camera app that answers each
 * ACTION_IMAGE_CAPTURE by writing the photo to the intent's EXTRA_OUTPUT uri. The page is the
 * file of -Dcalls: each line a JSON array ["method", args...] called on the "Android" interface.
 * After each call it prints the return value, the toasts, the scripts evaluated in the WebView
 * and the printer's bytes. Run: mvn -q test -Dtest=AppRun -Dcalls=FILE -Dphoto=JPEG
 * The tests start the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Name and address of the only paired device; the tests check both against what the page is
     * given.
     */
    static final String PRINTER_NAME = "Impressora Termica 58mm";
    static final String PRINTER_ADDRESS = "00:11:22:33:44:55";
    static final ComponentName CAMERA_APP = new ComponentName("com.android.camera", "Camera");

    /** The WebView of Robolectric, keeping every script evaluated (robolectric.properties). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because the shadow is not reachable from the tests. Thread-safe because
         * background threads may add while the main thread takes a sublist in call.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** What one call of the page led to. */
    static final class Outcome {
        Object returned;
        final List<String> toasts = new ArrayList<>();
        final List<String> scripts = new ArrayList<>();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    }

    /** Capacitor refuses a WebView whose version it cannot read; Robolectric's has none. */
    static void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The list outlives each activity, so it is emptied whenever a phone starts; AppRun.run
        // then reports every startup script from index 0.
        RecordingWebView.scripts.clear();
    }

    /** Starts MainActivity on the phone described above. */
    static MainActivity startPhone() throws Exception {
        installWebView();
        // FileProvider caches its roots in a static map, and each test has new folders.
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The same address is used again in call to reach the socket the app writes to.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER_ADDRESS);
        shadowOf(printer).setName(PRINTER_NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(CAMERA_APP);
        // Implicit intents resolve only against filters with CATEGORY_DEFAULT; without it the app
        // finds no camera app.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(CAMERA_APP, capture);

        // setup() drives create, start, resume and visible, so the page and its bridge exist on
        // return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The object that MainActivity gives the page as window.Android. */
    static BluetoothPrinterBridge page(MainActivity activity) {
        return (BluetoothPrinterBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("Android");
    }

    /**
     * Calls the page's method, then runs the main looper until it is idle and every thread that
     * the call started has ended. The camera app answers with photo (RESULT_OK), or cancels when
     * photo is null.
     */
    static Outcome call(Activity activity, byte[] photo, Call method) throws Exception {
        Outcome outcome = new Outcome();
        // Snapshot of live threads; any thread missing from it is taken as started by this call.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Only scripts and toasts after these counts belong to this call.
        int scriptsSeen = RecordingWebView.scripts.size();
        int toastsSeen = ShadowToast.shownToastCount();
        InputStream printer = null;
        ShadowBluetoothDevice.reset();
        // With BLUETOOTH_CONNECT denied no socket is opened, and printed stays empty.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED) {
            printer = shadowOf(ShadowBluetoothDevice.newInstance(PRINTER_ADDRESS)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        }

        outcome.returned = method.run();
        // Wall-clock cap of 10 s; a call that never settles returns whatever was seen so far.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Drained on every pass, so bytes written between looper tasks are collected as they
            // arrive.
            while (printer != null && printer.available() > 0) {
                outcome.printed.write(printer.read());
            }
            // Read before the looper: a thread posts its last task to the main looper and ends.
            boolean threadsEnded = startedThreadsEnded(before);
            // Taking the request consumes it, so each capture is answered exactly once. Other
            // started activities are ignored.
            ShadowActivity.IntentForResult camera =
                    shadowOf(activity).getNextStartedActivityForResult();
            if (camera != null
                    && MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction())) {
                answerCamera(activity, camera.intent, photo);
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // One task at a time, so the camera check and printer drain run between tasks.
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (threadsEnded) {
                // Leaves only when the looper is idle and every new thread has ended.
                break;
            } else {
                // Gives background threads time to run instead of spinning.
                Thread.sleep(5);
            }
            // Collects every toast shown since the last pass.
            for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
                outcome.toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }
        List<String> scripts = RecordingWebView.scripts;
        outcome.scripts.addAll(scripts.subList(scriptsSeen, scripts.size()));
        return outcome;
    }

    interface Call {
        Object run() throws Exception;
    }

    private static void answerCamera(Activity activity, Intent intent, byte[] photo)
            throws Exception {
        // A null photo means the user cancelled and nothing is written. An empty array writes an
        // empty file, which the app must reject.
        if (photo != null) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(photo);
            }
        }
        // The result intent is null, so the app can only find the photo through EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(
                intent, photo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private static boolean startedThreadsEnded(Set<Thread> before) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads alive before the call, such as pools, never hold up the wait.
            if (!before.contains(thread) && thread.isAlive()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls")));
        String photoFile = System.getProperty("photo");
        // Without -Dphoto every capture in the run is cancelled.
        byte[] photo = photoFile == null ? null : Files.readAllBytes(Paths.get(photoFile));

        MainActivity activity = startPhone();
        BluetoothPrinterBridge bridge = page(activity);
        System.out.println("MainActivity started; paired printer " + PRINTER_NAME + " ("
                + PRINTER_ADDRESS + ")");
        // 1.5 s of looper time lets the first camera shim run before the first call;
        // MainActivityTest shows it lands between 1 and 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Outcome start = new Outcome();
        start.scripts.addAll(RecordingWebView.scripts);
        report(start);

        for (String line : calls) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONArray json = new JSONArray(line);
            // Matched by name and argument count only; with overloads of equal count the first
            // found is used.
            Method method = pageMethod(json.getString(0), json.length() - 1);
            Object[] args = new Object[json.length() - 1];
            for (int i = 0; i < args.length; i++) {
                // Every argument is passed as text: JSON 42 becomes "42" and a nested array its
                // JSON, while JSON null stays null. Page methods therefore take Strings.
                args[i] = json.isNull(i + 1) ? null : json.get(i + 1).toString();
            }
            System.out.println("> " + line.trim());
            // An exception from the page method ends the run, wrapped by Method.invoke.
            report(call(activity, photo, () -> method.invoke(bridge, args)));
        }
    }

    private static Method pageMethod(String name, int arguments) {
        for (Method method : BluetoothPrinterBridge.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("window.Android has no " + name + " with "
                + arguments + " arguments");
    }

    private static void report(Outcome outcome) {
        if (outcome.returned != null) {
            System.out.println("  returned: " + outcome.returned);
        }
        for (String toast : outcome.toasts) {
            System.out.println("  toast: " + toast);
        }
        for (String script : outcome.scripts) {
            // The shim is long, so only its length is printed.
            System.out.println("  script: " + (script.contains("abrirCameraFotoVisitaFolha")
                    ? "(camera shim, " + script.length() + " chars)" : script));
        }
        if (outcome.printed.size() > 0) {
            StringBuilder text = new StringBuilder();
            for (byte b : outcome.printed.toByteArray()) {
                int c = b & 0xFF;
                // Control bytes other than newline print as escapes, e.g. ESC prints as \x1B;
                // other bytes print as Latin-1 characters.
                text.append(c < 0x20 && c != '\n' ? String.format("\\x%02X", c) : (char) c);
            }
            System.out.println("  printer received:\n" + text);
        }
    }
}
