/*
 * Static drawing and text helpers: outlined text, cell-font text, reading CR LF terminated lines
 * from a data stream, a blank-string test and splitting on a separator. None of them keeps state
 * between calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Utils {

    static {
        MultiME.classLoaded("u");
    }

    // Text in color, outlined in outlineColor so that it reads on any ground
    public static void drawText(Graphics g, Font font, String text, int x, int y, int color, int outlineColor) {
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        // The main colour is drawn last, so the four outline copies, each one pixel off, frame the
        // text instead of covering it.
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawCellText(Graphics g, TextCells cells, String text, int x, int y, int color, int outlineColor) {
        // The text goes through the static TextCells.drawCells, with y moved down by half of
        // cells.cellWidth.
        TextCells.drawCells(g, text, x, y + cells.cellWidth / 2);
    }

    // One line from the server without its CR LF; null for an empty line, EOFException when the server has gone
    public static byte[] readPacket(DataInputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time, and a CR is dropped wherever it appears, so "ab\r\n" and
        // "a\rb\n" both give ab.
        while ((b = is.read()) != '\n') {
            if (b < 0) {
                // Any bytes already gathered for the unfinished line are lost along with the
                // exception.
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.size() == 0 ? null : line.toByteArray();
    }

    public static boolean isEmpty(String text) {
        // Text made only of whitespace counts as empty, as null does.
        return text == null || text.trim().length() == 0;
    }

    // The non-empty parts of text between the separators
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        // Using <= lets the part after the last separator be read. For "a,,b" split on ",": a;
        // then an empty part, skipped; then b; start becomes 5 and the loop ends. Empty text gives
        // an empty array.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end).trim();
            if (part.length() > 0) {
                parts.addElement(part);
            }
            start = end + separator.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("u");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
