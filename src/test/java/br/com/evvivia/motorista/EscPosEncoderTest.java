/*
 * Checks the bytes EscPosEncoder builds for receipts given as JSON and for plain text, against
 * sequences written out command by command. Text is 32 columns wide, and both outputs end with
 * blank lines followed by the same closing command.
 */
package br.com.evvivia.motorista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EscPosEncoderTest {
    /**
     * One full 32-column rule line.
     */
    private static final String SEP = "--------------------------------\n";

    /** Joins ESC/POS commands (int arrays) and text (ISO-8859-1) into the expected bytes. */
    private static byte[] bytes(Object... parts) {
        // Mixes command arrays and ISO-8859-1 text in order, so expected output reads in the same
        // order as the receipt.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // Each int is written as one byte, keeping only its low 8 bits.
                for (int b : (int[]) part) {
                    out.write(b);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Lets command bytes be written as plain ints without casts.
     */
    private static int[] esc(int... b) {
        return b;
    }

    @Test
    public void receiptWithEveryKeyGivesHeaderPlateItemsTotalAndQr() throws Exception {
        String json = "{\"titulo\":\"EVVIVIA\",\"subtitulo\":\"Entrega\",\"cabecalho\":\"Rota 7\","
                + "\"destaque\":\"ABC1D23\",\"linhas\":[\"Cliente: Ana\"],"
                + "\"itens\":[{\"desc\":\"Caixa\",\"qtd\":\"2\",\"unit\":\"5,00\",\"total\":\"10,00\"}],"
                + "\"extras\":[\"Obs: fragil\"],\"total\":\"TOTAL 10,00\",\"rodape\":[\"Obrigado\"],"
                + "\"qrData\":\"https://ex.com/1\",\"qrLegenda\":\"Consulte\"}";

        // Blocks follow the fixed key order: titulo, subtitulo and cabecalho, the destaque plate,
        // linhas, the item table, extras, total, rodape, the QR code, qrLegenda, then the closing
        // feed. The item row pads "2 x 5,00" (8 chars) and "10,00" (5) with 19 spaces to 32, as
        // the header pads TOTAL with 27. In the QR store command, 19 matches the 16 characters of
        // qrData plus 3.
        byte[] expected = bytes(
                esc(0x1B, 0x40),
                esc(0x1B, 0x61, 1), esc(0x1B, 0x45, 1), "EVVIVIA\n", esc(0x1B, 0x45, 0),
                "Entrega\n", "Rota 7\n", SEP,
                esc(0x1B, 0x61, 1), esc(0x1D, 0x42, 1), "  PLACA  \n", esc(0x1D, 0x42, 0), "\n",
                esc(0x1B, 0x45, 1), esc(0x1D, 0x21, 0x11), "ABC1D23\n", esc(0x1D, 0x21, 0),
                esc(0x1B, 0x45, 0), SEP,
                esc(0x1B, 0x61, 0), "Cliente: Ana\n",
                SEP, "ITEM\n", "                           TOTAL\n", SEP,
                "Caixa\n", "2 x 5,00                   10,00\n",
                "Obs: fragil\n",
                SEP, esc(0x1B, 0x61, 1), esc(0x1B, 0x45, 1), esc(0x1D, 0x21, 0x11),
                "TOTAL 10,00\n", esc(0x1D, 0x21, 0), esc(0x1B, 0x45, 0),
                SEP, esc(0x1B, 0x61, 1), "Obrigado\n",
                "\n", esc(0x1B, 0x61, 1),
                esc(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0),
                esc(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6),
                esc(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31),
                esc(0x1D, 0x28, 0x6B, 19, 0, 0x31, 0x50, 0x30), "https://ex.com/1",
                esc(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30),
                "\n", esc(0x1B, 0x61, 1), "Consulte\n",
                "\n\n\n\n", esc(0x1D, 0x56, 0x42, 0));

        assertArrayEquals(expected, EscPosEncoder.fromCupomJson(json));
    }

    @Test
    public void itemLineTooLongCutsTheLeftPartAndKeepsTheTotal() throws Exception {
        // "1 x " plus the 30-digit unit price is 34 characters, too long for one row with the
        // total.
        String json = "{\"itens\":[{\"desc\":\"Caixa\",\"qtd\":\"1\","
                + "\"unit\":\"123456789012345678901234567890\",\"total\":\"10,00\"}]}";

        String text = new String(EscPosEncoder.fromCupomJson(json), StandardCharsets.ISO_8859_1);

        // The left part is cut to 32 − 5 − 1 = 26 characters ("1 x " plus 22 digits), so one space
        // and the whole total still fit.
        assertTrue(text.contains("\nCaixa\n1 x 1234567890123456789012 10,00\n"));
    }

    @Test
    public void plainTextWrapsAt32ColumnsAndEndsWithFeedAndCut() throws Exception {
        // 40 characters, 8 more than one row holds.
        String line = "0123456789012345678901234567890123456789";

        // The 40 characters split into 32 and 8; the "\r\n" becomes a single line break, so no
        // carriage return is sent. Plain text ends with three newlines, one fewer than a receipt.
        byte[] expected = bytes(esc(0x1B, 0x40), esc(0x1B, 0x61, 0),
                "01234567890123456789012345678901\n", "23456789\n", "Fim\n",
                "\n\n\n", esc(0x1D, 0x56, 0x42, 0));

        assertArrayEquals(expected, EscPosEncoder.fromPlainText(line + "\r\nFim"));
    }
}
