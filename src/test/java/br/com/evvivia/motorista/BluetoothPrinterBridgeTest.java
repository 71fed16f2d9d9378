/*
 * Checks the printer side of the window.Android object on the phone that AppRun.startPhone sets
 * up: choosing a printer, printing, and each way printing can fail. Print methods return nothing
 * and answer the page through a script, so they run inside AppRun.call, which gathers the bytes
 * the paired printer received and the scripts evaluated. The last of those scripts is the page
 * callback being checked. Getters such as listPairedPrinters and getSavedPrinter return their
 * answer directly and are called without AppRun.call.
 */
package br.com.evvivia.motorista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterBridgeTest {
    /**
     * Expected getSavedPrinter result after the printer is saved with the label "Caixa 1"; address
     * comes before name in the JSON.
     */
    private static final String PRINTER =
            "{\"address\":\"" + AppRun.PRINTER_ADDRESS + "\",\"name\":\"Caixa 1\"}";

    /**
     * Callback script of a call; an outcome with no scripts makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static String lastScript(AppRun.Outcome outcome) {
        List<String> scripts = outcome.scripts;
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void printerChoiceListsPairedAndKeepsTheSavedOne() throws Exception {
        MainActivity activity = AppRun.startPhone();
        BluetoothPrinterBridge page = AppRun.page(activity);

        assertTrue(page.ensureBluetoothPermissions());
        // The single bonded device from startPhone, with name before address in each entry.
        assertEquals("[{\"name\":\"" + AppRun.PRINTER_NAME + "\",\"address\":\""
                + AppRun.PRINTER_ADDRESS + "\"}]", page.listPairedPrinters());
        // Before any save, both fields are empty strings rather than absent.
        assertEquals("{\"address\":\"\",\"name\":\"\"}", page.getSavedPrinter());
        page.savePrinter(AppRun.PRINTER_ADDRESS, "Caixa 1");
        assertEquals(PRINTER, page.getSavedPrinter());
    }

    @Test
    public void printsToTheChosenPrinterThenToTheSavedOne() throws Exception {
        MainActivity activity = AppRun.startPhone();
        BluetoothPrinterBridge page = AppRun.page(activity);
        String cupom = "{\"titulo\":\"EVVIVIA\",\"total\":\"TOTAL 10,00\"}";

        AppRun.Outcome outcome = AppRun.call(activity, null, () -> {
            page.printCupomTo(AppRun.PRINTER_ADDRESS, cupom);
            return null;
        });
        // The received bytes must match the encoder's output byte for byte, so the bridge adds
        // nothing before or after the receipt.
        assertArrayEquals(EscPosEncoder.fromCupomJson(cupom), outcome.printed.toByteArray());
        assertEquals("window.onBluetoothPrintResult && window.onBluetoothPrintResult("
                + "{\"ok\":true,\"msg\":\"Cupom enviado para a impressora.\"});",
                lastScript(outcome));
        // printCupomTo also stores the address it printed to; the two calls below name no address
        // and rely on that.
        assertTrue(page.getSavedPrinter().contains(AppRun.PRINTER_ADDRESS));

        outcome = AppRun.call(activity, null, () -> {
            page.printText("Entrega 7");
            return null;
        });
        assertArrayEquals(EscPosEncoder.fromPlainText("Entrega 7"), outcome.printed.toByteArray());
        assertTrue(lastScript(outcome).contains("{\"ok\":true,"));

        outcome = AppRun.call(activity, null, () -> {
            page.printCupom(cupom);
            return null;
        });
        assertArrayEquals(EscPosEncoder.fromCupomJson(cupom), outcome.printed.toByteArray());
    }

    @Test
    public void printErrorsReachThePageWithOkFalse() throws Exception {
        MainActivity activity = AppRun.startPhone();
        BluetoothPrinterBridge page = AppRun.page(activity);
        AppRun.Call print = () -> {
            page.printText("x");
            return null;
        };

        // With nothing saved, printing stops before Bluetooth is checked.
        assertTrue(lastScript(AppRun.call(activity, null, print))
                .contains("{\"ok\":false,\"msg\":\"Nenhuma impressora selecionada."));

        page.savePrinter(AppRun.PRINTER_ADDRESS, "Caixa 1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter stays disabled for the rest of this test, and an off adapter also empties
        // the paired list.
        assertTrue(lastScript(AppRun.call(activity, null, print))
                .contains("{\"ok\":false,\"msg\":\"Ative o Bluetooth do celular.\"}"));
        assertEquals("[]", page.listPairedPrinters());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AppRun.Outcome outcome = AppRun.call(activity, null, print);
        // The adapter is still off here, yet the permission message wins, so permission is checked
        // before the adapter state; the request for BLUETOOTH_CONNECT goes to the activity.
        assertTrue(lastScript(outcome).contains("{\"ok\":false,\"msg\":\"Permissão Bluetooth pendente."));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("[]", page.listPairedPrinters());
        assertFalse(page.ensureBluetoothPermissions());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Permission is granted again so that only the missing adapter is left to fail; the
        // unsupported message wins over the adapter still being off.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(page.hasBluetooth());
        assertTrue(lastScript(AppRun.call(activity, null, print))
                .contains("{\"ok\":false,\"msg\":\"Bluetooth indisponível neste aparelho.\"}"));
    }
}
