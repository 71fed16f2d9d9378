/*
 * Captures item photos with the system camera app and keeps them as base64 JPEG strings in memory,
 * keyed by item id, until page script reads or clears them. takePhoto creates a temp file and
 * exposes it through a FileProvider URI for ACTION_IMAGE_CAPTURE. It then records a single pending
 * item id and URI. onCameraResult consumes that pending pair and decodes the file on a worker
 * thread. It scales the image down to at most 1280 px per side, re-encodes it as JPEG, stores it
 * and deletes the file. Each success or error is reported to the page through
 * window.onEvviviaCameraCapture, carrying the item id.
 */
package br.com.evvivia.motorista;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Câmera nativa (ACTION_IMAGE_CAPTURE) para fotos de itens.
 * Armazena o JPEG em base64 até o JS chamar getCapturedPhoto.
 */
public class CameraUploadHelper {

    private final MainActivity activity;
    private final ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Concurrent map because the worker thread writes it while JavaScript-interface calls read and
     * remove entries; a new capture for the same id replaces the old one.
     */
    private final ConcurrentHashMap<String, String> capturedBase64 = new ConcurrentHashMap<>();

    /**
     * Only one capture can be pending; a second takePhoto before the result overwrites both
     * fields, and the result is then credited to the later item.
     */
    private Uri pendingPhotoUri;
    private String pendingItemId;

    public CameraUploadHelper(MainActivity activity) {
        this.activity = activity;
        // Registered in the constructor because AndroidX requires result callbacks to be
        // registered before the activity is started.
        this.cameraLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onCameraResult);
    }

    /**
     * The upload URL is not used; only the base64 photo is kept for getCapturedPhoto.
     */
    public void takePhoto(final String itemId, final String ignoredUploadUrl) {
        // Intent launching and permission checks run on the UI thread, while JavaScript-interface
        // calls arrive on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (itemId == null || itemId.trim().isEmpty()) {
                        notifyCaptureError(itemId, "Item inválido.");
                        return;
                    }
                    // When permission is missing the capture is dropped, and the page must call
                    // again after the user grants it.
                    if (!activity.ensureCameraPermission()) {
                        toast("Autorize a câmera e toque de novo.");
                        notifyCaptureError(itemId, "Permissão de câmera pendente.");
                        return;
                    }
                    File photoFile = createImageFile();
                    // The authority is the package name plus ".fileprovider", and it must match a
                    // FileProvider declared for the app, or getUriForFile throws into the catch
                    // below.
                    pendingPhotoUri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".fileprovider",
                            photoFile);
                    pendingItemId = itemId;

                    Intent takePictureIntent =
                            new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(
                            activity.getPackageManager()) == null) {
                        // The unused temp file is removed before reporting.
                        photoFile.delete();
                        notifyCaptureError(itemId, "Nenhum app de câmera disponível.");
                        return;
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                    takePictureIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    List<ResolveInfo> resInfoList = activity.getPackageManager()
                            .queryIntentActivities(takePictureIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    // Explicit grants to every matching camera activity back up the intent flags
                    // so the camera app can write to the URI.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        activity.grantUriPermission(
                                resolveInfo.activityInfo.packageName,
                                pendingPhotoUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    cameraLauncher.launch(takePictureIntent);
                } catch (Exception e) {
                    notifyCaptureError(itemId, "Falha ao abrir câmera: " + e.getMessage());
                }
            }
        });
    }

    private void onCameraResult(ActivityResult result) {
        // The pending pair is copied and cleared first, so a later takePhoto starts clean and this
        // result is not applied twice.
        final String itemId = pendingItemId;
        final Uri photoUri = pendingPhotoUri;
        pendingItemId = null;
        pendingPhotoUri = null;

        // On cancel, or when no URI is pending, any temp file is deleted and the page gets
        // "Captura cancelada.".
        if (result.getResultCode() != android.app.Activity.RESULT_OK || photoUri == null) {
            if (photoUri != null) activity.getContentResolver().delete(photoUri, null, null);
            notifyCaptureError(itemId, "Captura cancelada.");
            return;
        }

        toast("Processando foto...");
        // Decoding and compression run off the UI thread; the temp file is deleted in finally
        // whatever the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] jpeg = readAndCompressJpeg(photoUri);
                    // A missing or undecodable image, or output under 32 bytes, counts as an empty
                    // photo.
                    if (jpeg == null || jpeg.length < 32) {
                        notifyCaptureError(itemId, "Foto vazia. Tente novamente.");
                        return;
                    }
                    // NO_WRAP gives one line with no line breaks, so the string can go straight
                    // back to JavaScript.
                    String base64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
                    capturedBase64.put(itemId, base64);
                    notifyCaptureOk(itemId);
                } catch (Exception e) {
                    notifyCaptureError(itemId, "Falha ao ler foto: " + e.getMessage());
                } finally {
                    // The photo is kept in memory only; its full-size file is no longer needed.
                    activity.getContentResolver().delete(photoUri, null, null);
                }
            }
        }).start();
    }

    /** Chamado pelo JS. Retorna base64 já capturado, se houver. */
    public String getCapturedPhoto(String itemId) {
        // Returns "" instead of null for a null id or a missing photo, so the JavaScript caller
        // always gets a string.
        if (itemId == null) return "";
        String v = capturedBase64.get(itemId);
        return v != null ? v : "";
    }

    /** Remove a foto capturada do item. */
    public void clearCapturedPhoto(String itemId) {
        if (itemId != null) capturedBase64.remove(itemId);
    }

    private File createImageFile() throws Exception {
        // Locale.US keeps the timestamp digits ASCII; createTempFile adds its own unique part, so
        // captures in the same second do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable, so the cache dir
        // is used instead.
        if (storageDir == null) {
            storageDir = activity.getCacheDir();
        }
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new Exception("Não foi possível criar pasta de fotos.");
        }
        return File.createTempFile("EVVIVIA_" + timeStamp + "_", ".jpg", storageDir);
    }

    private byte[] readAndCompressJpeg(Uri photoUri) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(photoUri);
        if (in == null) {
            // If the resolver gives no stream, the URI path is tried as a plain file path.
            String path = photoUri.getPath();
            if (path != null) {
                in = new FileInputStream(path);
            }
        }
        if (in == null) return null;
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        if (bitmap == null) return null;

        final int maxSide = 1280;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Scaling keeps the aspect ratio using the tighter side, for example 4000x3000 gives
        // min(0.32, 0.4267) = 0.32 and 1280x960, while 3000x4000 becomes 960x1280; an image with
        // both sides at or under 1280 is left unchanged.
        if (w > maxSide || h > maxSide) {
            float scale = Math.min((float) maxSide / w, (float) maxSide / h);
            int nw = Math.max(1, Math.round(w * scale));
            int nh = Math.max(1, Math.round(h * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
            // createScaledBitmap may return the same bitmap, so the original is recycled only when
            // a new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG quality 80; the bitmap is recycled right after encoding because only the bytes are
        // kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bitmap.recycle();
        return bos.toByteArray();
    }

    private void notifyCaptureOk(final String itemId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = activity.getBridge().getWebView();
                    if (webView == null) return;
                    JSONObject payload = new JSONObject();
                    payload.put("ok", true);
                    // The photo itself is not in the payload; the page fetches it with
                    // getCapturedPhoto using this id.
                    payload.put("intIdItem", itemId);
                    String js = "window.onEvviviaCameraCapture && window.onEvviviaCameraCapture("
                            + payload.toString() + ");";
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    /* ignore */
                }
            }
        });
    }

    private void notifyCaptureError(final String itemId, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = activity.getBridge().getWebView();
                    if (webView == null) return;
                    JSONObject payload = new JSONObject();
                    payload.put("ok", false);
                    // Nulls are replaced so the payload always carries string id and msg fields.
                    payload.put("intIdItem", itemId == null ? "" : itemId);
                    payload.put("msg", msg == null ? "Erro" : msg);
                    String js = "window.onEvviviaCameraCapture && window.onEvviviaCameraCapture("
                            + payload.toString() + ");";
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    /* ignore */
                }
            }
        });
    }

    private void toast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
