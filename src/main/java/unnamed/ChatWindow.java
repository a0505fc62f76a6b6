/*
 * Shows one IRC conversation as a scrollable text log on a canvas, under a title strip of
 * window-type icons. Incoming text reaches addLine, directly or through addEvent. addLine adds an
 * optional color code and timestamp, appends the text to the ChatLog, trims old lines and sets
 * state to 1 when another window is current. The write command opens a TextBox. Its send command
 * either passes a slash command straight to the server or sends a PRIVMSG to the window's title
 * and echoes it locally. Key presses are handed to MultiME, and commands are offered to MultiME
 * before this window handles them.
 */
package unnamed;

import inettools.Irc;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class ChatWindow extends Canvas implements PublicKeys, CommandListener {
    /**
     * Trimming in addLine stops at this count only while the log is scrolled away from its first
     * line, so the log can hold more lines than this.
     */
    private static final int MAX_LINES = 200;
    /**
     * Set to 1 by addLine when text arrives while another window is current; reset sets it back to
     * 0.
     */
    public int state;
    /**
     * Type 0 gets no close command and never sends plain text. Type 1 also sends PART when it is
     * closed.
     */
    public int type;
    public String title;
    private WindowManager windowManager;
    private Irc irc;
    private ChatLog log;
    private boolean showTimestamps;
    private boolean showColors;
    private boolean showSmiles;
    private int backgroundColor;
    private int textColor;
    private int scrollLines;
    private boolean[] hideFlags;
    private int fontSize;
    private Command writeCommand, closeCommand, disconnectCommand, sendCommand, backCommand, yesCommand, noCommand;
    private TextBox input;

    static {
        // Reports the class load to MultiME; staticClinitSuperClone makes the same call.
        MultiME.classLoaded("k");
    }

    public ChatWindow(WindowManager windowManager, String title, int type, boolean showTimestamps,
            boolean fullScreen, boolean showColors, int backgroundColor, int textColor, int scrollLines,
            boolean[] hideFlags, boolean showSmiles, Irc irc) {
        this.windowManager = windowManager;
        this.title = title;
        this.type = type;
        this.showTimestamps = showTimestamps;
        this.showColors = showColors;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.scrollLines = scrollLines;
        this.hideFlags = hideFlags;
        this.showSmiles = showSmiles;
        this.irc = irc;
        // irc is dereferenced here, so a null irc makes construction fail.
        this.fontSize = irc.settings.fontSize;
        // Must run before the log is sized, since getWidth and getHeight on the next line depend
        // on the screen mode.
        setFullScreenMode(fullScreen);
        // Leaves a 1-pixel margin and a 16-pixel strip for the title row drawn in paint. For
        // example, a 240x320 canvas gives a 238x304 log.
        log = new ChatLog(getWidth() - 2, getHeight() - 16, fontSize, Font.FACE_SYSTEM, MAX_LINES, windowManager);
        writeCommand = new Command(Irc.strings.get("write"), Command.SCREEN, 1);
        disconnectCommand = new Command(Irc.strings.get("disconnect"), Command.SCREEN, 3);
        sendCommand = new Command(Irc.strings.get("send"), Command.OK, 1);
        backCommand = new Command(Irc.strings.get("back"), Command.BACK, 1);
        yesCommand = new Command(Irc.strings.get("yes"), Command.OK, 1);
        noCommand = new Command(Irc.strings.get("no"), Command.BACK, 1);
        addCommand(writeCommand);
        // For type 0, closeCommand stays null, so the closeCommand branch in commandAction never
        // matches.
        if (type != 0) {
            closeCommand = new Command(Irc.strings.get("close"), Command.SCREEN, 2);
            addCommand(closeCommand);
        }
        addCommand(disconnectCommand);
        setCommandListener(this);
    }

    // kind: -1 always shown, else the index into hideFlags (joins, parts, quits, kicks, modes, nick changes, topics)
    public final void addEvent(int kind, String text) {
        // A non-negative kind past the end of hideFlags throws ArrayIndexOutOfBoundsException.
        if (kind < 0 || !hideFlags[kind]) {
            addLine(text);
        }
    }

    public final synchronized void addLine(String text) {
        StringBuffer sb = new StringBuffer();
        // The newline separates this entry from the previous one, so the first entry gets none.
        if (!log.lines.isEmpty()) {
            sb.append('\n');
        }
        if (showColors) {
            sb.append((char) 3).append(textColor).append(',').append(backgroundColor);
        }
        if (showTimestamps) {
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.MINUTE);
            // The hour is not padded but the minute is, so 9:05 gives "[9:05] ".
            sb.append('[').append(now.get(Calendar.HOUR_OF_DAY)).append(minute < 10 ? ":0" : ":").append(minute).append("] ");
        }
        log.appendText(sb.append(text).toString(), fontSize, showSmiles);
        // Lines are dropped from the top only while the log's firstVisibleLine and currentLine are
        // both above 0. Once either is 0, the excess stays.
        while (log.lines.size() > MAX_LINES && log.firstVisibleLine > 0 && log.currentLine > 0) {
            log.removeFirstLine();
        }
        if (windowManager.getCurrentWindow() != this) {
            state = 1;
        }
        repaint();
    }

    public final void reset() {
        log.clearAll();
        state = 0;
    }

    protected final void paint(Graphics g) {
        // Clears the whole canvas to white (0xFFFFFF) before the icons, title and log are drawn.
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        int[] types = windowManager.getWindowTypes();
        int x = 1;
        // No icons are drawn when there is no icon set or it has no frames. Each icon advances x
        // by frameWidth + 1. With frameWidth 10 and three windows, x ends at 34 and the title
        // starts at 36.
        for (int i = 0; i < types.length && IconHolder.icons != null && IconHolder.icons.frameCount > 0; i++) {
            IconHolder.icons.draw(g, types[i], x, 1);
            x += IconHolder.icons.frameWidth + 1;
        }
        Utils.drawText(g, Font.getDefaultFont(), title, x + 2, 0, 0, 16777215);
        log.draw(g, 1, 15);
    }

    public void keyPressed(int keyCode) {
        // Only hands the key to MultiME; the window's own handling is __keyPressed.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT) {
            windowManager.previousWindow();
        } else if (action == RIGHT) {
            windowManager.nextWindow();
        } else if (action == UP || action == DOWN) {
            // Each UP or DOWN moves the log scrollLines times. With scrollLines 0 the view does
            // not move, but it is still repainted.
            for (int i = 0; i < scrollLines; i++) {
                if (action == UP) {
                    log.scrollUp();
                } else {
                    log.scrollDown();
                }
            }
            repaint();
        }
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        // When MultiME consumes the command, this window ignores it.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == writeCommand) {
            // A new TextBox of up to 400 characters is built each time. It is kept in input so the
            // send branch can read it.
            input = new TextBox(title, "", 400, TextField.ANY);
            input.addCommand(sendCommand);
            input.addCommand(backCommand);
            input.setCommandListener(this);
            windowManager.showDisplayable(input);
        } else if (command == sendCommand) {
            String text = input.getString();
            windowManager.showDisplayable(this);
            // A leading slash sends the rest as a raw command, so "/JOIN #x" sends "JOIN #x".
            // Otherwise empty text, and any text in a type 0 window, is dropped.
            if (text.startsWith("/")) {
                irc.send(text.substring(1));
            } else if (type != 0 && text.length() > 0) {
                irc.send("PRIVMSG " + title + " :" + text);
                // The sent message is added to this window with the user's formatted nick.
                addLine(Irc.formatNick(windowManager.nickFormat, WindowManager.nick) + text);
            }
        } else if (command == closeCommand) {
            // Only type 1 windows send PART; every closable window is then removed from the window
            // manager.
            if (type == 1) {
                irc.send("PART " + title);
            }
            windowManager.closeWindow(this);
        } else if (command == disconnectCommand) {
            // Asks for confirmation first. When yesCommand comes back here, the connection is
            // dropped. noCommand, backCommand and any other command fall to the last branch, which
            // shows this window again.
            new DialogCanvas(windowManager.display, this, yesCommand, null, noCommand,
                    Irc.strings.get("disconnect"), Irc.strings.get("askdisconnect"), fontSize, 0).show();
        } else if (command == yesCommand) {
            irc.disconnect();
        } else {
            windowManager.showDisplayable(this);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("k");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
