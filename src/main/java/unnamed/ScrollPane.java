/*
 * Holds text as lines of styled pieces, wraps added text to a pixel width and draws a window of
 * those lines. Each piece stores its text or icon number together with an attribute array:
 * foreground, background, style bits (1 bold, 2 reverse, 4 underline), face, size and pixel width.
 * addText and appendIcon append to the last line, and newLine starts another. showFrom keeps
 * firstVisibleLine, currentLine and scrollOffset consistent. scrollOffset counts the lines below
 * the window. While it is 0 each new line scrolls the view to the bottom, so new text stays in
 * view until the user scrolls up.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ScrollPane {
    // Each line is a Vector of pieces: {String text or Integer icon, int[] {foreground, background, style, face, size, width}}
    public Vector lines;
    public int currentLine;
    public int firstVisibleLine;
    public int scrollOffset;
    public int defaultFont;
    private int width;
    private int height;
    private int fontSize;
    private int lineHeight;
    private int lastLineWidth;
    private SpriteSheet icons;

    static {
        MultiME.classLoaded("w");
    }

    public ScrollPane(int width, int height, int fontSize, int fontFace, SpriteSheet icons) {
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.defaultFont = fontFace;
        this.icons = icons;
        lines = new Vector();
        // The line height is the larger of the font height and the icon frame height, so icons fit
        // in a line.
        lineHeight = fontFor(0, fontFace, fontSize).getHeight();
        if (icons != null && icons.frameHeight > lineHeight) {
            lineHeight = icons.frameHeight;
        }
    }

    private static Font fontFor(int style, int face, int size) {
        // Any size other than the three standard font sizes becomes small. Of the style bits, only
        // 1 (bold) affects the font.
        if (size != Font.SIZE_SMALL && size != Font.SIZE_MEDIUM && size != Font.SIZE_LARGE) {
            size = Font.SIZE_SMALL;
        }
        return Font.getFont(face, (style & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
    }

    public final String getLine(int index) {
        // An index out of range gives "". Icon pieces add nothing to the text.
        if (index < 0 || index >= lines.size()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Vector line = (Vector) lines.elementAt(index);
        for (int i = 0; i < line.size(); i++) {
            Object content = ((Object[]) line.elementAt(i))[0];
            if (content instanceof String) {
                sb.append((String) content);
            }
        }
        return sb.toString();
    }

    public final void setText(String text) {
        lines.removeAllElements();
        // scrollOffset is set to 0 so the view follows the new lines while they are added. It then
        // goes back to the top.
        scrollOffset = 0;
        addText(text, 0, 16777215, 0, defaultFont, fontSize);
        scrollToTop();
    }

    private void newLine() {
        lines.addElement(new Vector());
        lastLineWidth = 0;
        if (scrollOffset == 0) {
            scrollToBottom();
        }
    }

    private void addPiece(Object content, int[] attributes) {
        if (lines.isEmpty()) {
            newLine();
        }
        ((Vector) lines.lastElement()).addElement(new Object[] { content, attributes });
        // lastLineWidth adds up the stored piece widths and drives the wrapping in addText and
        // appendIcon.
        lastLineWidth += attributes[5];
    }

    // Appends text to the last line, wrapping at the pane's width; '\n' starts a new line
    public final void addText(String text, int foreground, int background, int style, int font, int size) {
        Font f = fontFor(style, font, size);
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String segment = text.substring(start, end < 0 ? text.length() : end);
            while (segment.length() > 0) {
                int room = width - lastLineWidth;
                int fits = 0;
                // Counts how many characters fit in the space left on the line.
                while (fits < segment.length() && f.substringWidth(segment, 0, fits + 1) <= room) {
                    fits++;
                }
                // When the segment does not all fit, the break goes after the last space before
                // the cut. With no space, the whole segment moves to a new line if the current
                // line has content. On an empty line at least one character is placed, so the loop
                // always moves on. With "hello world" and 8 characters fitting, "hello " stays and
                // "world" wraps.
                if (fits < segment.length()) {
                    int space = segment.lastIndexOf(' ', fits);
                    if (space >= 0) {
                        fits = space + 1;
                    } else if (lastLineWidth > 0) {
                        fits = 0;
                    }
                    if (fits == 0 && lastLineWidth == 0) {
                        fits = 1;
                    }
                }
                if (fits > 0) {
                    String piece = segment.substring(0, fits);
                    addPiece(piece, new int[] { foreground, background, style, font, size, f.stringWidth(piece) });
                    segment = segment.substring(fits);
                }
                if (segment.length() > 0) {
                    newLine();
                }
            }
            if (end < 0) {
                return;
            }
            // Each '\n' ends the current line. A text ending in '\n' leaves an empty last line for
            // the next append.
            newLine();
            start = end + 1;
        }
    }

    public final void appendIcon(int icon, int size) {
        int iconWidth = icons == null ? 0 : icons.frameWidth;
        // An icon moves to a new line only when it would overflow a line that already has content.
        // On an empty line it is placed even when it is wider than the pane.
        if (lastLineWidth > 0 && lastLineWidth + iconWidth > width) {
            newLine();
        }
        addPiece(new Integer(icon), new int[] { 0, 0, 0, 0, size, iconWidth });
    }

    public final void draw(Graphics g, int x, int y) {
        // Only the lines from firstVisibleLine to currentLine are drawn, each lineHeight below the
        // previous one.
        for (int i = firstVisibleLine; i <= currentLine && i < lines.size(); i++) {
            Vector line = (Vector) lines.elementAt(i);
            int px = x;
            int py = y + (i - firstVisibleLine) * lineHeight;
            for (int j = 0; j < line.size(); j++) {
                Object[] piece = (Object[]) line.elementAt(j);
                int[] a = (int[]) piece[1];
                if (piece[0] instanceof Integer) {
                    if (icons != null) {
                        icons.draw(g, ((Integer) piece[0]).intValue(), px, py);
                    }
                } else {
                    // Style bit 2 swaps foreground and background. The background is filled over
                    // the piece's stored width before its text is drawn.
                    boolean reverse = (a[2] & 2) != 0;
                    Font f = fontFor(a[2], a[3], a[4]);
                    g.setColor(reverse ? a[0] : a[1]);
                    g.fillRect(px, py, a[5], lineHeight);
                    g.setColor(reverse ? a[1] : a[0]);
                    g.setFont(f);
                    g.drawString((String) piece[0], px, py, Graphics.TOP | Graphics.LEFT);
                    if ((a[2] & 4) != 0) {
                        // Style bit 4 draws an underline one pixel below the baseline.
                        g.drawLine(px, py + f.getBaselinePosition() + 1, px + a[5] - 1, py + f.getBaselinePosition() + 1);
                    }
                }
                px += a[5];
            }
        }
    }

    private int visibleLines() {
        // At least one line counts as visible, even when the pane is shorter than a line.
        return Math.max(1, height / lineHeight);
    }

    private void showFrom(int first) {
        // The first line is clamped so the window never starts past the last full page. With 50
        // lines and 10 visible, showFrom(50) gives first 40, current 49 and offset 0. With 5
        // lines, first is 0 and current is 4.
        firstVisibleLine = Math.max(0, Math.min(first, lines.size() - visibleLines()));
        currentLine = Math.max(0, Math.min(lines.size() - 1, firstVisibleLine + visibleLines() - 1));
        scrollOffset = Math.max(0, lines.size() - 1 - currentLine);
    }

    public final void scrollUp() {
        showFrom(firstVisibleLine - 1);
    }

    public final void scrollDown() {
        showFrom(firstVisibleLine + 1);
    }

    public final void pageUp() {
        showFrom(firstVisibleLine - visibleLines());
    }

    public final void pageDown() {
        showFrom(firstVisibleLine + visibleLines());
    }

    public final void scrollToTop() {
        showFrom(0);
    }

    public final void scrollToBottom() {
        // Passing the line count relies on showFrom's clamp to reach the last page.
        showFrom(lines.size());
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("w");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
