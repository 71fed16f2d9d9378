/*
 * Lets page JavaScript in the app's WebView reach native camera and Bluetooth printing through its
 * @JavascriptInterface methods. Camera calls are passed to an optional CameraUploadHelper, which
 * must be set with setCameraHelper before they do anything. Bluetooth calls check runtime
 * permissions on Android 12 and later and list bonded devices as JSON. Printing builds ESC/POS
 * bytes through a ByteProvider and writes them over an RFCOMM socket on a background thread. The
 * outcome goes back to the page through window.onBluetoothPrintResult, and the last printer that
 * printed successfully is saved in SharedPreferences as the default.
 */
package br.com.evvivia.motorista;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ponte nativa para impressora térmica Bluetooth (SPP - ESC/POS).
 */
public class BluetoothPrinterBridge {

    /**
     * Preferences file and keys for the last printer: savePrinter writes both keys,
     * getSavedPrinter reads both, and printBytesAsync falls back to the stored address when no
     * address is passed.
     */
    private static final String PREFS = "evvivia_printer";
    private static final String KEY_ADDRESS = "last_printer_address";
    private static final String KEY_NAME = "last_printer_name";
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when the printer socket is
     * opened.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Activity activity;
    /**
     * Main-looper handler; JavaScript-interface calls and the print thread run off the UI thread,
     * so permission requests, toasts and WebView callbacks are posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setCameraHelper is called; each camera method checks for null and falls back to a
     * toast, an empty string or doing nothing.
     */
    private CameraUploadHelper cameraHelper;

    /**
     * Request code sent with the Bluetooth permission request.
     */
    private static final int REQ_BT = 4817;

    public BluetoothPrinterBridge(Activity activity) {
        this.activity = activity;
    }

    /** Injeta câmera nativa. */
    public void setCameraHelper(CameraUploadHelper cameraHelper) {
        this.cameraHelper = cameraHelper;
    }

    @JavascriptInterface
    public boolean isAppEnvelope() {
        // Always true, so page script can tell it is running inside the native app.
        return true;
    }

    @JavascriptInterface
    public boolean hasNativeCamera() {
        return cameraHelper != null;
    }

    @JavascriptInterface
    public void takePhoto(final String itemId, final String uploadUrl) {
        if (cameraHelper == null) {
            toast("Câmera nativa indisponível neste build.");
            return;
        }
        cameraHelper.takePhoto(itemId, uploadUrl);
    }

    @JavascriptInterface
    public String getCapturedPhoto(String itemId) {
        if (cameraHelper == null) return "";
        return cameraHelper.getCapturedPhoto(itemId);
    }

    @JavascriptInterface
    public void clearCapturedPhoto(String itemId) {
        if (cameraHelper != null) cameraHelper.clearCapturedPhoto(itemId);
    }

    @JavascriptInterface
    public boolean hasBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null;
    }

    @JavascriptInterface
    public boolean ensureBluetoothPermissions() {
        // Below Android 12 the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions do not
        // exist, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        boolean connect = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        boolean scan = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
        if (connect && scan) return true;
        // The request is posted and the method returns false at once without waiting for the
        // user's answer, so callers must try again after the grant.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_SCAN},
                        REQ_BT);
            }
        });
        return false;
    }

    @JavascriptInterface
    public String getSavedPrinter() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject obj = new JSONObject();
            obj.put("address", prefs.getString(KEY_ADDRESS, ""));
            obj.put("name", prefs.getString(KEY_NAME, ""));
            return obj.toString();
        } catch (Exception e) {
            // Fallback with the same shape as the normal result, with both fields empty, so page
            // script can always parse it.
            return "{\"address\":\"\",\"name\":\"\"}";
        }
    }

    @JavascriptInterface
    public void savePrinter(String address, String name) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Null arguments are stored as empty strings, which getSavedPrinter and the print fallback
        // read as "no printer"; apply() writes asynchronously.
        prefs.edit()
                .putString(KEY_ADDRESS, address == null ? "" : address)
                .putString(KEY_NAME, name == null ? "" : name)
                .apply();
    }

    @JavascriptInterface
    public String listPairedPrinters() {
        JSONArray list = new JSONArray();
        try {
            // While permission is pending this returns an empty JSON array and the request dialog
            // is shown.
            if (!ensureBluetoothPermissions()) {
                return list.toString();
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return list.toString();
            if (!adapter.isEnabled()) {
                toast("Ative o Bluetooth do celular");
                return list.toString();
            }
            // Only devices already bonded in Android settings are listed, with no discovery and no
            // filtering, so non-printer devices appear too; unnamed ones are listed as
            // "Impressora".
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSONObject item = new JSONObject();
                    String name = d.getName();
                    item.put("name", name != null ? name : "Impressora");
                    item.put("address", d.getAddress());
                    list.put(item);
                }
            }
        } catch (SecurityException se) {
            toast("Permissão Bluetooth necessária");
        } catch (Exception e) {
            toast("Falha ao listar impressoras: " + e.getMessage());
        }
        // Every path returns a JSON array string, possibly empty and never null, even after the
        // catch blocks show a toast.
        return list.toString();
    }

    @JavascriptInterface
    public void printCupom(final String jsonCupom) {
        // A null address makes printBytesAsync use the saved printer; printCupomTo passes its own
        // address instead.
        printBytesAsync(new ByteProvider() {
            @Override
            public byte[] getBytes() throws Exception {
                return EscPosEncoder.fromCupomJson(jsonCupom);
            }
        }, null);
    }

    @JavascriptInterface
    public void printCupomTo(final String address, final String jsonCupom) {
        printBytesAsync(new ByteProvider() {
            @Override
            public byte[] getBytes() throws Exception {
                return EscPosEncoder.fromCupomJson(jsonCupom);
            }
        }, address);
    }

    @JavascriptInterface
    public void printText(final String text) {
        printBytesAsync(new ByteProvider() {
            @Override
            public byte[] getBytes() throws Exception {
                return EscPosEncoder.fromPlainText(text);
            }
        }, null);
    }

    /**
     * Defers encoding until the socket is connected on the print thread, so an encoder exception
     * ends up in the generic catch and is reported to the page.
     */
    private interface ByteProvider {
        byte[] getBytes() throws Exception;
    }

    private void printBytesAsync(final ByteProvider provider, final String forcedAddress) {
        // Each call starts its own thread, and nothing orders calls made at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // Checked again because print methods can be called without listPairedPrinters
                    // having been called first.
                    if (!ensureBluetoothPermissions()) {
                        notifyJs(false, "Permissão Bluetooth pendente. Autorize e tente de novo.");
                        return;
                    }
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        notifyJs(false, "Bluetooth indisponível neste aparelho.");
                        return;
                    }
                    if (!adapter.isEnabled()) {
                        notifyJs(false, "Ative o Bluetooth do celular.");
                        return;
                    }

                    SharedPreferences prefs =
                            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    // A non-blank forced address wins; a null or blank one, for example "  ",
                    // falls back to the saved address, and if that is blank too nothing is sent.
                    String address = forcedAddress;
                    if (address == null || address.trim().isEmpty()) {
                        address = prefs.getString(KEY_ADDRESS, "");
                    }
                    if (address == null || address.trim().isEmpty()) {
                        notifyJs(false, "Nenhuma impressora selecionada. Emparelhe no Android e escolha no app.");
                        return;
                    }

                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery is cancelled before connect so that a running scan does not
                    // compete with the connection.
                    adapter.cancelDiscovery();
                    socket.connect();

                    // Bytes are built only after connecting; if this throws, the finally block
                    // still closes the socket.
                    byte[] payload = provider.getBytes();
                    OutputStream os = socket.getOutputStream();
                    os.write(payload);
                    os.flush();

                    String name = device.getName();
                    // Only a successful write stores this printer, so later printCupom and
                    // printText calls without an address reuse it.
                    savePrinter(address, name != null ? name : "Impressora");
                    notifyJs(true, "Cupom enviado para a impressora.");
                    toast("Impressão enviada");
                } catch (SecurityException e) {
                    notifyJs(false, "Permissão Bluetooth necessária.");
                } catch (Exception e) {
                    notifyJs(false, "Falha na impressão Bluetooth: " + e.getMessage());
                } finally {
                    // Runs on every path once the socket exists, including failures; errors from
                    // close are ignored.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            /* ignore */
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Posted to the main thread because evaluateJavascript is called there. It casts the activity
     * to MainActivity, and any exception, including a failed cast, is swallowed, so the page is
     * simply not told.
     */
    private void notifyJs(final boolean ok, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = ((MainActivity) activity).getBridge().getWebView();
                    if (webView == null) return;
                    JSONObject payload = new JSONObject();
                    payload.put("ok", ok);
                    payload.put("msg", message == null ? "" : message);
                    // The && guard makes the call a no-op when the page has not defined the
                    // handler; the payload is {"ok":bool,"msg":string}.
                    String js = "window.onBluetoothPrintResult && window.onBluetoothPrintResult("
                            + payload.toString() + ");";
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    /* ignore */
                }
            }
        });
    }

    /**
     * Posted so it can be called from the JavaScript-interface thread and the print thread.
     */
    private void toast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
