package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import inettools.Irc;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialogs, chat logs and the string table, in the IRC client running in the emulator. */
public class TextPaneTest {
    static Irc irc;
    static WindowManager windows;

    @BeforeClass
    public static void startClient() throws Exception {
        irc = (Irc) Emulator.start(Irc.class);
        windows = new WindowManager(irc, irc.settings, Irc.display);
    }

    /** Each piece of the line as text (or icon number) and its attributes: foreground, background, style. */
    static String pieces(ScrollPane pane, int line) {
        StringBuilder sb = new StringBuilder();
        for (Object o : (Vector) pane.lines.elementAt(line)) {
            Object[] piece = (Object[]) o;
            int[] a = (int[]) piece[1];
            sb.append(piece[0] instanceof Integer ? "#" + piece[0] : piece[0])
                    .append(piece[0] instanceof Integer ? "" : "(" + Integer.toHexString(a[0]) + "," + Integer.toHexString(a[1]) + "," + a[2] + ")").append('|');
        }
        return sb.toString();
    }

    @Test
    public void aDialogScrollsItsBodyByKeysAndReturnsOrRunsItsCommands() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            body.append("строка ").append(i).append('\n');
        }
        String title = "Очень длинный заголовок диалога, который не помещается";
        DialogCanvas dialog = new DialogCanvas(Irc.display, Irc.mainScreen, title, body.toString(), 0, 0);
        dialog.show();
        Emulator.waitFor(() -> Emulator.current() == dialog);
        ScrollPane pane = dialog.body;
        Emulator.key(Emulator.UP);
        assertEquals(0, pane.firstVisibleLine);
        Emulator.key(Emulator.DOWN);
        Emulator.key('8');
        assertEquals(2, pane.firstVisibleLine);
        int page = pane.currentLine - pane.firstVisibleLine + 1;
        Emulator.key('9');
        assertEquals(2 + page, pane.firstVisibleLine);
        Emulator.key('7');
        assertEquals(pane.lines.size() - 1, pane.currentLine);
        Emulator.key('8');
        assertEquals(pane.lines.size() - 1, pane.currentLine);
        Emulator.key('3');
        assertEquals(pane.lines.size() - 1 - page, pane.currentLine);
        Emulator.key('1');
        assertEquals("строка 0", pane.getLine(0));
        assertEquals(0, pane.firstVisibleLine);
        Emulator.waitFor(() -> !dialog.getTitle().equals(title) && title.contains(dialog.getTitle()) && dialog.getTitle().length() > 0);
        Emulator.key('#');
        assertEquals(Irc.mainScreen, Emulator.current());
        assertEnds(scroller(dialog));

        Command yes = new Command("Да", Command.OK, 1);
        Command no = new Command("Нет", Command.BACK, 1);
        Vector chosen = new Vector();
        CommandListener listener = (Command c, Displayable d) -> chosen.addElement(c);
        DialogCanvas ask = new DialogCanvas(Irc.display, listener, yes, null, no, title, "Отключиться?", 0, 0);
        ask.show();
        Emulator.waitFor(() -> Emulator.current() == ask);
        Emulator.key('*');
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals("[" + yes + ", " + no + "]", chosen.toString());
        assertEnds(scroller(ask));
    }

    static Thread scroller(DialogCanvas dialog) throws Exception {
        java.lang.reflect.Field f = DialogCanvas.class.getDeclaredField("scrollThread");
        f.setAccessible(true);
        return (Thread) f.get(dialog);
    }

    static void assertEnds(Thread thread) throws Exception {
        thread.join(2000);
        assertTrue(!thread.isAlive());
    }

    @Test
    public void aDialogInTheCellFontScrollsItsTitleAndDrawsEightPixelCells() throws Exception {
        String title = "Очень длинный заголовок диалога, который не помещается";
        DialogCanvas cells = new DialogCanvas(Irc.display, Irc.mainScreen, title, "", -1, 0);
        cells.show();
        Emulator.waitFor(() -> Emulator.current() == cells && cells.getTitle().length() > 0 && title.contains(cells.getTitle()));
        Emulator.key('#');
        assertEnds(scroller(cells));
        cells.setTitle("ab");
        Image screen = Image.createImage(cells.getWidth(), cells.getHeight());
        cells.paint(screen.getGraphics());
        int[] rgb = new int[cells.getWidth() * cells.getHeight()];
        screen.getRGB(rgb, 0, cells.getWidth(), 0, 0, cells.getWidth(), cells.getHeight());
        int black = 0;
        for (int pixel : rgb) {
            black += pixel == 0xff000000 ? 1 : 0;
        }
        assertEquals(55 + 32, black); // the outlines of the title's two cells side by side and of the '#' cell
    }

    @Test
    public void aChatLineBreaksIntoStyledPiecesAtTheIrcCodes() throws Exception {
        ChatLog log = new ChatLog(170, 100, 0, 0, 50, windows);
        log.appendText("a\u0002b\u00034,2c\u0016d\u001fe\u0003f\u000312g", 0, false);
        assertEquals("a(0,ffffff,0)|b(0,ffffff,1)|c(ff4444,aa,1)|d(ff4444,aa,3)|e(ff4444,aa,7)|f(0,ffffff,7)|g(4444ff,ffffff,7)|", pieces(log, 0));
        assertEquals("abcdefg", log.getText());
        ChatLog phone = new ChatLog(170, 100, 0, 0, 50, windows);
        phone.appendText("тел. \u000389161234567 вечером", 0, false); // a colour code run into a phone number: past 15, colour 2
        assertEquals("тел. (0,ffffff,0)| вечером(aa,ffffff,0)|", pieces(phone, 0));
    }

    @Test
    public void smileysBecomeIconsAtTheEarliestMatch() throws Exception {
        ChatLog log = new ChatLog(170, 100, 0, 0, 50, windows);
        log.appendText("x ;) y :-) z\u0002:D", 0, true);
        assertEquals("x (0,ffffff,0)|#2| y (0,ffffff,0)|#0| z(0,ffffff,0)|#13|", pieces(log, 0));
        SpriteSheet strip = new SpriteSheet();
        strip.loadFrames("/strip.png", 4); // two 4 x 4 frames: red, blue
        Image screen = Image.createImage(10, 4);
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        g.setClip(2, 0, 8, 4);
        strip.draw(g, 0, 0, 0); // partly left of the clip
        int[] row = new int[10];
        screen.getRGB(row, 0, 10, 0, 0, 10, 1);
        assertEquals("ffffff ffffff ff0000 ff0000 ffffff ffffff", hex(row, 6));
        assertEquals("2,0,8,4", g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
    }

    static String hex(int[] pixels, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : " ").append(Integer.toHexString(pixels[i] & 0xffffff));
        }
        return sb.toString();
    }

    @Test
    public void textWrapsAtTheWidthAndNewlines() throws Exception {
        ScrollPane pane = new ScrollPane(60, 100, 0, 0, null);
        String text = "раз два три четыре пять шесть семь восемь девять десять";
        pane.addText(text, 0, 0xffffff, 0, 0, 0);
        pane.addText("\nwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww", 0, 0xffffff, 0, 0, 0);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < pane.lines.size(); i++) {
            int width = 0;
            for (Object o : (Vector) pane.lines.elementAt(i)) {
                width += ((int[]) ((Object[]) o)[1])[5];
            }
            assertTrue("line " + i + " is " + width + " wide", width <= 60);
            joined.append(pane.getLine(i)).append(i == pane.lines.size() - 1 ? "" : "|");
        }
        assertTrue(joined.toString(), joined.toString().startsWith("раз "));
        assertEquals(text + "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww", joined.toString().replace("|", ""));
        assertTrue(joined.toString(), joined.toString().contains(" |") && joined.toString().indexOf("|w") > 0);
    }

    @Test
    public void theLogDropsItsOldestLinesPastTheLimitAndScrollsWithinItsEnds() throws Exception {
        ChatLog log = new ChatLog(170, 30, 0, 0, 5, windows);
        for (int i = 0; i < 9; i++) {
            log.appendText((i == 0 ? "" : "\n") + "\u0016line " + i, 0, false);
            log.removeFirstLine();
        }
        assertEquals(5, log.lines.size());
        assertEquals("line 4", log.getLine(0));
        assertEquals("line 8", log.getText());
        log.scrollDown();
        log.pageDown();
        assertEquals("line 8", log.getText());
        log.scrollUp();
        assertNotEquals("line 8", log.getText());
        log.pageUp();
        log.scrollToTop();
        log.scrollUp();
        assertEquals(0, log.firstVisibleLine);
        log.scrollToBottom();
        assertEquals("line 8", log.getText());
        Image screen = Image.createImage(170, 100);
        log.draw(screen.getGraphics(), 0, 0);
        int[] rgb = new int[170 * 100];
        screen.getRGB(rgb, 0, 170, 0, 0, 170, 100);
        assertEquals(0xffffffff, rgb[170 * 50]);
        assertNotEquals(0xffffffff, rgb[170 * 10 + 2]);
        log.clearAll();
        assertEquals("", log.getText());
    }

    @Test
    public void theStringTableReadsKeyValueLinesInUtf8() throws Exception {
        assertEquals("Да", Irc.strings.get("yes"));
        assertEquals("", Irc.strings.get("no such key"));
        StringTable good = new StringTable("/good-strings.txt");
        assertEquals("1|два|три|", good.get("one") + "|" + good.get("two") + "|" + good.get("three") + "|" + good.get(""));
        StringTable bad = new StringTable("/bad-strings.txt");
        assertEquals("", bad.get("ok"));
        assertEquals("", new StringTable("/missing.txt").get("ok"));
    }
}
