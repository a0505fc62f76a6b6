/*
 * Shows a dialog box on a canvas: a bevelled frame with a centred title, a scrollable text body
 * and up to three soft-key markers. One constructor builds a message dialog whose right key goes
 * to a given screen, and the other binds left, centre and right commands to a listener. Both size
 * the box from the screen and pick a font. When the title is wider than the box, both start a
 * low-priority thread that rotates the title text every half second and repaints only the title
 * strip. keyPressed hands keys to MultiME.globalKeyPressed, while __keyPressed holds this class's
 * own handling: it scrolls the body, or stops that thread and then dispatches a command.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class DialogCanvas extends Canvas implements PublicKeys {

    /**
     * Text area below the title row, sized in the constructors to leave one line height for the
     * title and one for the soft-key markers.
     */
    public ScrollPane body;
    /**
     * While the marquee thread runs, this holds only the currently visible slice of the title,
     * rewritten every half second.
     */
    private String title;
    private FakeDisplay display;
    private Font font;
    /**
     * Non-null only when the first constructor got a negative fontSize; paint and the marquee then
     * measure and draw with TextCells instead of font.
     */
    private TextCells customFont;
    /**
     * Set only by the first constructor; when there is no right command, the right soft key
     * switches the display to it.
     */
    private Displayable nextDisplayable;
    private Command leftCommand, centerCommand, rightCommand;
    private CommandListener listener;
    /**
     * width and height are the box size after padding, paddingX and paddingY its top-left offset
     * on the canvas, and lineHeight one text row, used to lay out the title, body and markers.
     */
    private int width, height, paddingX, paddingY, alertType, lineHeight;
    /**
     * Marquee thread for an over-wide title; it stays null when the title fits, which
     * stopScrolling checks before interrupting.
     */
    private Thread scrollThread;

    static {
        MultiME.classLoaded("q");
    }

    /**
     * Builds a message dialog whose right soft key returns to nextDisplayable; a negative fontSize
     * selects TextCells, otherwise a plain system font of that size, and extraHeight is added to
     * the canvas height before padding.
     */
    public DialogCanvas(FakeDisplay display, Displayable nextDisplayable, 
        String title, String content, int fontSize, int extraHeight) {
        this.title = null;
        font = null;
        customFont = null;
        this.display = display;
        this.nextDisplayable = nextDisplayable;
        this.title = title;
        width = getWidth();
        height = getHeight()+extraHeight;
        paddingX = 4;
        paddingY = 16;
        // The box is the canvas less 4 px on each side and 16 px at top and bottom.
        width -= paddingX*2;
        height -= paddingY*2;
        // On tall screens the box is made nearly square and pushed down: a 176x208 canvas with
        // extraHeight 0 gives width 168 and height 176, so paddingY becomes 8 and height 158.
        if (height > width) {
            paddingY = height-width;
            height = width-10;
        }
        if (fontSize < 0) {
            customFont = new TextCells();
            // With TextCells the line height is taken from its cellWidth.
            lineHeight = customFont.cellWidth;
            // A title wider than the box minus 12 px needs the scrolling marquee.
            if (TextCells.textWidth(title) > width-12) {
                scrollThread = (new Thread() {

                    public boolean running;
                    // Number of title characters shown at once, estimated from the width of 'D'.
                    private int visibleChars; 
                    private String text;

                    static {
                        MultiME.classLoaded("f");
                    }

                    {
                        // Runs when the thread object is built, before start: it keeps the full
                        // title and blanks the visible one, so paint shows no title until the
                        // first run step.
                        running = true;
                        text = DialogCanvas.readTitle(DialogCanvas.this);
                        // Example: width 168 and a 6 px 'D' give (168-20)/6 = 24 characters.
                        visibleChars = (DialogCanvas.readWidth(DialogCanvas.this)-20)/ TextCells.textWidth("D");
                        DialogCanvas.writeTitle(DialogCanvas.this, "");
                    }
                    public final void run() {
                        while (running) {
                            // Shows the first visibleChars characters, then rotates the text left
                            // by one, so "abcd" becomes "bcda" and the title cycles endlessly.
                            DialogCanvas.writeTitle(DialogCanvas.this, text.substring(0, visibleChars));
                            text = text.substring(1)+text.charAt(0);
                            // Repaints only a strip around the title row, not the whole canvas.
                            DialogCanvas.this.repaint(DialogCanvas.readPaddingX(DialogCanvas.this)
                                +10, DialogCanvas.readPaddingY(DialogCanvas.this)
                                +5, DialogCanvas.readWidth(DialogCanvas.this)-25, DialogCanvas.readLineHeight(DialogCanvas.this)+5);
                            // An interrupt from stopScrolling ends the loop here, either during
                            // this sleep or, if it came while awake, at the next one.
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                running = false;
                            }
                        }
                    }
                
                    public static void staticClinitSuperClone() {
                        MultiME.classLoaded("f");
                    }

                    public static void staticSuperCleaningRoutine() {
                    }

                });
                scrollThread.setPriority(Thread.MIN_PRIORITY);
                scrollThread.start();
            }
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
            lineHeight = font.getHeight();
            if (font.stringWidth(title) > width-12) {
                // Same marquee as above, measured with the system font.
                scrollThread = (new Thread() {

                    public boolean running;
                    private int visibleChars; 
                    private String text;

                    static {
                        MultiME.classLoaded("f");
                    }

                    {
                        running = true;
                        text = DialogCanvas.readTitle(DialogCanvas.this);
                        visibleChars = (DialogCanvas.readWidth(DialogCanvas.this)-20)/ DialogCanvas.readFont(DialogCanvas.this).charWidth('D');
                        DialogCanvas.writeTitle(DialogCanvas.this, "");
                    }
                    public final void run() {
                        while (running) {
                            DialogCanvas.writeTitle(DialogCanvas.this, text.substring(0, visibleChars));
                            text = text.substring(1)+text.charAt(0);
                            DialogCanvas.this.repaint(DialogCanvas.readPaddingX(DialogCanvas.this)
                                +10, DialogCanvas.readPaddingY(DialogCanvas.this)
                                +5, DialogCanvas.readWidth(DialogCanvas.this)-25, DialogCanvas.readLineHeight(DialogCanvas.this)+5);
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                running = false;
                            }
                        }
                    }
                
                    public static void staticClinitSuperClone() {
                        MultiME.classLoaded("f");
                    }

                    public static void staticSuperCleaningRoutine() {
                    }

                });
                scrollThread.setPriority(Thread.MIN_PRIORITY);
                scrollThread.start();
            }
        }
        // The body is the box less 10 px wide, and the box height less two line heights and 14 px,
        // leaving the title row above and the marker row below; fontSize is passed on unchanged.
        body = new ScrollPane(width-10, height-2*lineHeight-14, fontSize, 0, null);
        body.setText(content);
    }

    /**
     * Builds a command dialog: each non-null command gets a marker and a key that sends it to
     * listener; the title always uses the small system font, and fontSize only reaches the body.
     */
    public DialogCanvas(FakeDisplay display, CommandListener listener, 
        Command leftCommand, Command centerCommand, Command rightCommand, 
        String title, String content, int fontSize, int extraHeight) {
        this.title = null;
        font = null;
        customFont = null;
        this.display = display;
        this.listener = listener;
        this.leftCommand = leftCommand;
        this.centerCommand = centerCommand;
        this.rightCommand = rightCommand;
        this.title = title;
        width = getWidth();
        height = getHeight()+extraHeight;
        // Padding applies only when the canvas height plus extraHeight exceeds 120 px; smaller
        // screens use the whole canvas.
        if (height > 120) {
            paddingX = 4;
            paddingY = 16;
        } else {
            paddingX = 0;
            paddingY = 0;
        }
        width -= paddingX*2;
        height -= paddingY*2;
        // Same squaring as in the first constructor.
        if (height > width) {
            paddingY = height-width;
            height = width-10;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        body = new ScrollPane(width-10, height-2*lineHeight-14, fontSize, 0, null);
        body.setText(content);
        // Same marquee as in the first constructor, started after the body is built.
        if (font.stringWidth(title) > width-12) {
            scrollThread = (new Thread() {

                public boolean running;
                private int visibleChars; 
                private String text;

                static {
                    MultiME.classLoaded("f");
                }

                {
                    running = true;
                    text = DialogCanvas.readTitle(DialogCanvas.this);
                    visibleChars = (DialogCanvas.readWidth(DialogCanvas.this)-20)/ DialogCanvas.readFont(DialogCanvas.this).charWidth('D');
                    DialogCanvas.writeTitle(DialogCanvas.this, "");
                }
                public final void run() {
                    while (running) {
                        DialogCanvas.writeTitle(DialogCanvas.this, text.substring(0, visibleChars));
                        text = text.substring(1)+text.charAt(0);
                        DialogCanvas.this.repaint(DialogCanvas.readPaddingX(DialogCanvas.this)
                                +10, DialogCanvas.readPaddingY(DialogCanvas.this)
                                +5, DialogCanvas.readWidth(DialogCanvas.this)-25, DialogCanvas.readLineHeight(DialogCanvas.this)+5);
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            running = false;
                        }
                    }
                }
                
                public static void staticClinitSuperClone() {
                    MultiME.classLoaded("f");
                }

                public static void staticSuperCleaningRoutine() {
                }

            });
            scrollThread.setPriority(Thread.MIN_PRIORITY);
            scrollThread.start();
        }
    }

    /**
     * Maps alertType 0 to 4 onto the ALARM, INFO, CONFIRMATION, ERROR and WARNING sounds played on
     * display.host; any other value plays nothing.
     */
    private void playAlert() {
        if (alertType == 0) {
            AlertType.ALARM.playSound(display.host);
        } else if (alertType == 1) {
            AlertType.INFO.playSound(display.host);
        } else if (alertType == 2) {
            AlertType.CONFIRMATION.playSound(display.host);
        } else if (alertType == 3) {
            AlertType.ERROR.playSound(display.host);
        } else if (alertType == 4) {
            AlertType.WARNING.playSound(display.host);
        }
    }

    /**
     * Makes the dialog current first, then plays its sound.
     */
    public final void show() {
        display.setCurrent(this);
        playAlert();
    }

    /**
     * A running marquee overwrites this value on its next step.
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final void paint(Graphics g) {
        // Six nested outlines in greys and white give a bevelled border before the inside is
        // filled.
        g.setColor(50, 50, 50);
        g.drawRect(paddingX, paddingY, width-1, height-1);
        g.setColor(191, 193, 208);
        g.drawRect(paddingX+1, paddingY+1, width-3, height-3);
        g.setColor(241, 241, 241);
        g.drawRect(paddingX+1, paddingY+1, width-4, height-4);
        g.setColor(219, 222, 232);
        g.drawRect(paddingX+2, paddingY+2, width-5, height-5);
        g.setColor(255, 255, 255);
        g.drawRect(paddingX+2, paddingY+2, width-6, height-6);
        g.setColor(212, 208, 200);
        g.drawRect(paddingX+3, paddingY+3, width-7, height-7);
        g.setColor(241, 243, 248);
        g.fillRect(paddingX+4, paddingY+4, width-8, height-8);
        // The title is centred horizontally on the box, 5 px below its top.
        if (customFont != null) {
            Utils.drawCellText(g, customFont, title, paddingX+width/2- TextCells.textWidth(title)/2, paddingY+5, 0xffffff, 0);
        } else {
            Utils.drawText(g, font, title, paddingX+width/2-font.stringWidth(title)/2, paddingY+5, 0xffffff, 0);
        }
        // Bottom-row markers match the key handling: '*' for the left command, '+' for the centre
        // one, '#' for the right command or the return screen.
        if (leftCommand != null) {
            if (customFont != null) {
                Utils.drawCellText(g, customFont, "*", paddingX+10, paddingY+height-lineHeight-6, 65280, 0);
            } else {
                Utils.drawText(g, font, "*", paddingX+10, paddingY+height-lineHeight-6, 65280, 0);
            }
        }
        if (centerCommand != null) {
            if (customFont != null) {
                Utils.drawCellText(g, customFont, "+", paddingX+width/2-2, paddingY+height-lineHeight-6, 255, 0);
            } else {
                Utils.drawText(g, font, "+", paddingX+width/2-2, paddingY+height-lineHeight-6, 255, 0);
            }
        }
        if (rightCommand != null || nextDisplayable != null) {
            if (customFont != null) {
                Utils.drawCellText(g, customFont, "#", paddingX+width-15, paddingY+height-lineHeight-6, 0xff0000, 0);
            } else {
                Utils.drawText(g, font, "#", paddingX+width-15, paddingY+height-lineHeight-6, 0xff0000, 0);
            }
        }
        // The body starts just below the title row.
        body.draw(g, paddingX+5, paddingY+lineHeight+7);
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Scroll keys move the body and repaint only its area. Command keys are tested in separate ifs
     * afterwards, so a code that matches both a scroll rule and a command rule does both.
     */
    public void __keyPressed(int keyCode) {
        // UP, 2 or -13 scroll up a line; DOWN, 8 or -14 scroll down; 9 and 3 page down and up; 1
        // and 7 jump to top and bottom.
        if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2 || keyCode == -13) {
            body.scrollUp();
            repaint(paddingX+5, paddingY+lineHeight+7, width-8, height-2*lineHeight-12);
        } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8 || keyCode == -14) {
            body.scrollDown();
            repaint(paddingX+5, paddingY+lineHeight+7, width-8, height-2*lineHeight-12);
        } else if (keyCode == KEY_NUM9) {
            body.pageDown();
            repaint(paddingX+5, paddingY+lineHeight+7, width-8, height-2*lineHeight-12);
        } else if (keyCode == KEY_NUM3) {
            body.pageUp();
            repaint(paddingX+5, paddingY+lineHeight+7, width-8, height-2*lineHeight-12);
        } else if (keyCode == KEY_NUM1) {
            body.scrollToTop();
            repaint(paddingX+5, paddingY+lineHeight+7, width-8, height-2*lineHeight-12);
        } else if (keyCode == KEY_NUM7) {
            body.scrollToBottom();
            repaint(paddingX+5, paddingY+lineHeight+7, width-8, height-2*lineHeight-12);
        }
        // FIRE or 0 sends the centre command, with a null Displayable, after stopping the marquee.
        if ((getGameAction(keyCode) == FIRE || keyCode == KEY_NUM0) && centerCommand != null) {
            stopScrolling();
            listener.commandAction(centerCommand, null);
        }
        // Star or codes -6, -1 and -11 send the left command.
        if ((keyCode == KEY_STAR || keyCode == -6 || keyCode == -1 || keyCode == -11) && leftCommand != null) {
            stopScrolling();
            listener.commandAction(leftCommand, null);
        }
        // Pound or codes -4, -7 and -12 send the right command or, with none, show
        // nextDisplayable; with neither, the key does nothing.
        if (keyCode == -4 || keyCode == -7 || keyCode == KEY_POUND || keyCode == -12) {
            if (rightCommand != null) {
                stopScrolling();
                listener.commandAction(rightCommand, null);
            } else if (nextDisplayable != null) {
                stopScrolling();
                display.setCurrent(nextDisplayable);
            }
        }
    }

    // The dialog is answered or closed: its title's scrolling thread ends
    private void stopScrolling() {
        if (scrollThread != null) {
            scrollThread.interrupt();
        }
    }

    /**
     * Repeats and releases are forwarded the same way; this class's own handlers for them are
     * empty.
     */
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

    /**
     * These static accessors let the marquee thread classes read and write this dialog's private
     * fields.
     */
    public static String readTitle(DialogCanvas obj) {
        return obj.title;
    }

    public static int readWidth(DialogCanvas obj) {
        return obj.width;
    }

    public static Font readFont(DialogCanvas obj) {
        return obj.font;
    }

    public static void writeTitle(DialogCanvas obj, String title) {
        obj.title = title;
    }

    public static int readPaddingX(DialogCanvas obj) {
        return obj.paddingX;
    }

    public static int readPaddingY(DialogCanvas obj) {
        return obj.paddingY;
    }

    public static int readLineHeight(DialogCanvas obj) {
        return obj.lineHeight;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
