/*
 * Starts MainActivity without the permissions startPhone grants and checks what startup sets up:
 * the window.Android bridge, WebView settings, cookies, a camera permission request and the camera
 * script. The main looper is then stepped to time the script's first injection, its repeats and
 * its stop after destroy.
 */
package br.com.evvivia.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSetsUpWebViewBridgeAndShimUntilDestroy() {
        // Only the WebView version is faked here, so the camera permission is not granted, and
        // startup asks for it.
        AppRun.installWebView();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadowWebView = shadowOf(webView);

        BluetoothPrinterBridge bridge = AppRun.page(activity);
        assertTrue(bridge.isAppEnvelope());
        assertTrue(bridge.hasNativeCamera());
        assertTrue(bridge.hasBluetooth());

        WebSettings settings = webView.getSettings();
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAllowContentAccess());
        String userAgent = settings.getUserAgentString();
        assertTrue(userAgent.endsWith(" WSMobiApp/1.0"));
        // The app marker appears exactly once, at the end of the user agent.
        assertEquals(userAgent.indexOf("WSMobiApp/"), userAgent.lastIndexOf("WSMobiApp/"));

        assertTrue(CookieManager.getInstance().acceptCookie());
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The camera script is not in place after 1000 ms and arrives by 1500 ms.
        assertFalse(isShim(shadowWebView.getLastEvaluatedJavascript()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(isShim(shadowWebView.getLastEvaluatedJavascript()));

        // A marker script displaces the shim as the last one evaluated, so the next check shows a
        // fresh injection.
        webView.evaluateJavascript("marca", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Within 2500 ms the shim is evaluated again, so injection repeats.
        assertTrue(isShim(shadowWebView.getLastEvaluatedJavascript()));

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // After destroy, ten seconds of looper time must not end with the shim as the last
        // evaluated script.
        assertFalse(isShim(shadowWebView.getLastEvaluatedJavascript()));
    }

    /**
     * Null-safe; the shim is recognized by its assignment to window.abrirCameraFotoVisitaFolha.
     */
    private static boolean isShim(String js) {
        return js != null && js.contains("window.abrirCameraFotoVisitaFolha=");
    }
}
