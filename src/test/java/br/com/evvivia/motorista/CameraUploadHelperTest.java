/*
 * Checks photo capture through window.Android.takePhoto: the camera app answers, the bridge keeps
 * the photo as Base64 under the item id, and a script tells the page whether it worked. Each
 * capture runs through AppRun.call, whose camera answers with the given bytes or cancels when they
 * are null. Failures are staged one after another on the same activity, removing the camera app
 * and then the camera permission.
 */
package br.com.evvivia.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraUploadHelperTest {

    /**
     * Returns the last script of the call, which is the onEvviviaCameraCapture callback.
     */
    private static String capture(MainActivity activity, String itemId, byte[] photo)
            throws Exception {
        BluetoothPrinterBridge page = AppRun.page(activity);
        List<String> scripts = AppRun.call(activity, photo, () -> {
            page.takePhoto(itemId, "");
            return null;
        }).scripts;
        return scripts.get(scripts.size() - 1);
    }

    /**
     * Files in the app's external Pictures folder; a count of zero means no photo file is left
     * there after a capture.
     */
    private static String[] photoFiles(MainActivity activity) {
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
    }

    @Test
    public void photoIsScaledKeptAsBase64AndAnnounced() throws Exception {
        MainActivity activity = AppRun.startPhone();
        BluetoothPrinterBridge page = AppRun.page(activity);
        // 2000 by 1000 gives a 2:1 shape whose scaled size below is easy to check.
        Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF0B5394);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);

        assertEquals("window.onEvviviaCameraCapture && window.onEvviviaCameraCapture("
                + "{\"ok\":true,\"intIdItem\":\"42\"});", capture(activity, "42", jpeg.toByteArray()));

        // The photo lives only in memory, so the Pictures folder stays empty.
        assertEquals(0, photoFiles(activity).length);
        byte[] kept = Base64.decode(page.getCapturedPhoto("42"), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(kept, 0, kept.length);
        // The long side drops to 1280, a factor of 0.64, and 1000 × 0.64 gives the 640 height, so
        // the shape is kept.
        assertEquals(1280, photo.getWidth());
        assertEquals(640, photo.getHeight());
        page.clearCapturedPhoto("42");
        // A cleared or unknown item gives an empty string, not null.
        assertEquals("", page.getCapturedPhoto("42"));
    }

    @Test
    public void captureErrorsReachThePageWithOkFalse() throws Exception {
        MainActivity activity = AppRun.startPhone();

        // A blank item id is rejected but still echoed back in intIdItem.
        assertTrue(capture(activity, " ", new byte[0])
                .contains("{\"ok\":false,\"intIdItem\":\" \",\"msg\":\"Item inválido.\"}"));
        assertTrue(capture(activity, "7", null).contains("\"msg\":\"Captura cancelada.\""));
        // An answer with zero bytes counts as a failed capture, not a success.
        assertTrue(capture(activity, "7", new byte[0])
                .contains("\"msg\":\"Foto vazia. Tente novamente.\""));

        shadowOf(activity.getPackageManager()).removeActivity(AppRun.CAMERA_APP);
        assertTrue(capture(activity, "7", new byte[0])
                .contains("\"msg\":\"Nenhum app de câmera disponível.\""));

        // None of the failures leaves a file behind.
        assertEquals(0, photoFiles(activity).length);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The permission check reports pending and asks the activity for CAMERA.
        assertTrue(capture(activity, "7", new byte[0])
                .contains("\"msg\":\"Permissão de câmera pendente.\""));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
