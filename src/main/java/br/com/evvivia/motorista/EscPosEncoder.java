/*
 * Turns either plain text or a JSON receipt description into one byte array of printer commands
 * and ISO-8859-1 text for a 32-column printer. Both entry points start with writeInit, send all
 * text through writeWrapped, and end with line feeds and writeCut. Every helper appends to the
 * same ByteArrayOutputStream. Alignment, bold, inverse and size settings stay in force until they
 * are switched back, so later text depends on the order of calls.
 */
package br.com.evvivia.motorista;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EscPosEncoder {
    /**
     * String.getBytes with this charset turns characters it cannot map into the charset's
     * replacement byte.
     */
    private static final String CHARSET = "ISO-8859-1";
    /**
     * Width used for wrapping, separators and padded rows.
     */
    private static final int COLS = 32;

    private EscPosEncoder() {
    }

    /**
     * Null text becomes "", which wrap returns as a single empty line, so the output is one blank
     * line followed by the feeds and the cut.
     */
    public static byte[] fromPlainText(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        writeInit(out);
        writeAlign(out, 0);
        writeWrapped(out, text == null ? "" : text);
        writeFeed(out, 3);
        writeCut(out);

        return out.toByteArray();
    }

    /**
     * Parse errors propagate as JSONException. Missing keys fall back to the defaults shown, and
     * sections print in this order: header, highlight, lines, items, extras, total, footer, QR.
     */
    public static byte[] fromCupomJson(String json) throws Exception {
        JSONObject cupom = new JSONObject(json);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        writeInit(out);

        writeAlign(out, 1);
        writeBold(out, true);
        writeWrapped(out, cupom.optString("titulo", "WSMOBI"));
        writeBold(out, false);
        writeWrapped(out, cupom.optString("subtitulo", "Comprovante de entrada"));

        String cabecalho = cupom.optString("cabecalho", "");
        if (cabecalho.length() > 0) {
            writeWrapped(out, cabecalho);
        }

        writeSeparator(out);

        // The label is switched back from inverse and the value from enlarged bold right after
        // use, so the text that follows prints plain.
        String destaque = cupom.optString("destaque", "");
        if (destaque.length() > 0) {
            writeAlign(out, 1);
            writeInverse(out, true);
            writeWrapped(out, "  PLACA  ");
            writeInverse(out, false);
            writeFeed(out, 1);
            writeBold(out, true);
            writeSize(out, 0x11);
            writeWrapped(out, destaque);
            writeSize(out, 0x00);
            writeBold(out, false);
            writeSeparator(out);
        }

        // Left alignment set here carries through the lines, items and extras, because none of
        // those helpers change it.
        writeAlign(out, 0);
        writeJsonLines(out, cupom.optJSONArray("linhas"));

        JSONArray itens = cupom.optJSONArray("itens");
        if (itens != null && itens.length() > 0) {
            writeSeparator(out);
            writeWrapped(out, "ITEM");
            // With an empty left side this becomes 27 spaces and then "TOTAL", which right-aligns
            // the column header in exactly 32 characters.
            writeWrapped(out, padLeftRight("", "TOTAL"));
            writeSeparator(out);

            for (int i = 0; i < itens.length(); i++) {
                // getJSONObject throws if an element is not an object, and that aborts the whole
                // receipt.
                writeItem(out, itens.getJSONObject(i));
            }
        }

        writeJsonLines(out, cupom.optJSONArray("extras"));

        String total = cupom.optString("total", "");
        if (total.length() > 0) {
            writeSeparator(out);
            writeAlign(out, 1);
            writeBold(out, true);
            writeSize(out, 0x11);
            writeWrapped(out, total);
            writeSize(out, 0x00);
            writeBold(out, false);
        }

        writeSeparator(out);
        writeAlign(out, 1);
        // Footer lines print centered because of the writeAlign call just above.
        writeJsonLines(out, cupom.optJSONArray("rodape"));

        String qrData = cupom.optString("qrData", "");
        if (qrData.length() > 0) {
            writeFeed(out, 1);
            // writeQr sets centered alignment itself before its commands.
            writeQr(out, qrData);
            writeFeed(out, 1);
            writeAlign(out, 1);
            // This is written even when qrLegenda is missing, and then it only adds a blank line.
            writeWrapped(out, cupom.optString("qrLegenda", ""));
        }

        writeFeed(out, 4);
        writeCut(out);

        return out.toByteArray();
    }

    /**
     * Example: qtd "2", unit "5,00" and total "10,00" give left "2 x 5,00" (8 chars), then 19
     * spaces, then "10,00", 32 characters in all. If qtd and unit are both empty, trim leaves just
     * "x".
     */
    private static void writeItem(ByteArrayOutputStream out, JSONObject item) throws Exception {
        String desc = item.optString("desc", "-");

        writeWrapped(out, desc);

        String qtd = item.optString("qtd", "");
        String unit = item.optString("unit", "");
        String total = item.optString("total", "");

        String left = (qtd + " x " + unit).trim();

        writeWrapped(out, padLeftRight(left, total));
    }

    private static void writeInit(ByteArrayOutputStream out) {
        out.write(0x1B);
        out.write(0x40);
    }

    private static void writeAlign(ByteArrayOutputStream out, int align) {
        out.write(0x1B);
        out.write(0x61);
        out.write(align);
    }

    private static void writeBold(ByteArrayOutputStream out, boolean on) {
        out.write(0x1B);
        out.write(0x45);
        out.write(on ? 0x01 : 0x00);
    }

    private static void writeSize(ByteArrayOutputStream out, int n) {
        out.write(0x1D);
        out.write(0x21);
        out.write(n);
    }

    private static void writeInverse(ByteArrayOutputStream out, boolean on) {
        out.write(0x1D);
        out.write(0x42);
        out.write(on ? 0x01 : 0x00);
    }

    /**
     * Writes three fixed command blocks, then a store command that carries the data length, then
     * the data bytes, then a final fixed command. The length field is the byte count plus 3, sent
     * low byte first. For example, 300 bytes give 303 = 0x012F, sent as 0x2F then 0x01. Only the
     * low 16 bits are kept.
     */
    private static void writeQr(ByteArrayOutputStream out, String data) throws Exception {
        byte[] dados = data.getBytes(CHARSET);

        writeAlign(out, 1);

        out.write(new byte[] {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});

        out.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});

        out.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});

        int tamanhoStore = dados.length + 3;
        out.write(0x1D);
        out.write(0x28);
        out.write(0x6B);
        out.write(tamanhoStore & 0xFF);
        out.write((tamanhoStore >> 8) & 0xFF);
        out.write(0x31);
        out.write(0x50);
        out.write(0x30);

        out.write(dados);

        out.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /**
     * Zero or a negative count writes nothing.
     */
    private static void writeFeed(ByteArrayOutputStream out, int lines) {
        for (int i = 0; i < lines; i++) {
            out.write(0x0A);
        }
    }

    private static void writeCut(ByteArrayOutputStream out) {
        out.write(0x1D);
        out.write(0x56);
        out.write(0x42);
        out.write(0x00);
    }

    /**
     * 32 dashes fill exactly one line, so wrap never splits them.
     */
    private static void writeSeparator(ByteArrayOutputStream out) throws Exception {
        StringBuilder sb = new StringBuilder(COLS);
        for (int i = 0; i < COLS; i++) {
            sb.append('-');
        }
        writeWrapped(out, sb.toString());
    }

    private static void writeJsonLines(ByteArrayOutputStream out, JSONArray arr) throws Exception {
        if (arr == null) {
            return;
        }

        for (int i = 0; i < arr.length(); i++) {
            String line = arr.optString(i, "");
            writeWrapped(out, line);
        }
    }

    /**
     * Each piece is followed by a line feed, so text ending in "\n" gives an extra blank line.
     */
    private static void writeWrapped(ByteArrayOutputStream out, String text) throws Exception {
        List<String> linhas = wrap(text == null ? "" : text, COLS);

        if (linhas.isEmpty()) {
            out.write(0x0A);
            return;
        }

        for (String linha : linhas) {
            out.write(linha.getBytes(CHARSET));
            out.write(0x0A);
        }
    }

    /**
     * Carriage returns are dropped and the text is split on "\n". The -1 limit keeps trailing
     * empty lines, so even "" returns one element. Any longer piece is cut every cols characters
     * with no regard to word breaks, so 70 characters become pieces of 32, 32 and 6.
     */
    private static List<String> wrap(String text, int cols) {
        List<String> out = new ArrayList<>();
        String[] partes = text.replace("\r", "").split("\n", -1);

        for (String p : partes) {
            if (p.length() <= cols) {
                out.add(p);
                continue;
            }

            int ini = 0;
            while (ini < p.length()) {
                int fim = Math.min(ini + cols, p.length());
                out.add(p.substring(ini, fim));
                ini = fim;
            }
        }

        return out;
    }

    /**
     * Trims both sides and puts spaces between them to reach 32 characters. When they do not fit,
     * left is cut to 32 minus the right length minus 1, which keeps at least one space. Example: a
     * 40-character right side empties left and gives one space and then the first 31 characters of
     * right.
     */
    private static String padLeftRight(String left, String right) {
        String l = left == null ? "" : left.trim();
        String r = right == null ? "" : right.trim();

        if (l.length() + r.length() >= COLS) {
            int sobra = Math.max(0, COLS - r.length() - 1);
            l = truncate(l, sobra);
        }

        int espacos = COLS - l.length() - r.length();
        if (espacos < 1) {
            espacos = 1;
        }

        StringBuilder sb = new StringBuilder(COLS);
        sb.append(l);
        for (int i = 0; i < espacos; i++) {
            sb.append(' ');
        }
        sb.append(r);
        if (sb.length() > COLS) {
            return sb.substring(0, COLS);
        }
        return sb.toString();
    }

    /**
     * Null or a non-positive max gives "". Otherwise it returns at most the first max characters.
     */
    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        if (max <= 0) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, max);
    }
}
