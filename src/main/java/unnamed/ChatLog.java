/*
 * Keeps a scrolling chat pane that turns text with inline control characters into styled runs and
 * limits how many lines it keeps. appendFormatted walks the text and sends each run that comes
 * before a control character to the shared WindowManager's smiley formatter or to the inherited
 * addText, using the current colours and style. It then applies that control character and rescans
 * the rest of the text. colorFromIndex turns a palette index into the int colour that is passed
 * on. removeFirstLine and clearAll trim the inherited line list and keep firstVisibleLine and
 * currentLine in step with it.
 */
package unnamed;

import multime.MultiME;

public final class ChatLog extends ScrollPane {
    private WindowManager windowManager;
    /**
     * Line count above which removeFirstLine may drop the oldest line.
     */
    private int maxLines;

    static {
        MultiME.classLoaded("v");
    }

    public ChatLog(int width, int height, int fontSize, int fontFace, int maxLines, WindowManager windowManager) {
        // The superclass gets the smiley sheet from windowManager.smileFormatter, so windowManager
        // must not be null.
        super(width, height, fontSize, fontFace, windowManager.smileFormatter.sheet);
        this.maxLines = maxLines;
        this.windowManager = windowManager;
    }

    public final String getText() {
        return getLine(currentLine);
    }

    public final void appendText(String text, int size, boolean useSmileys) {
        // Starts with foreground 0, background 16777215 and style 0, the same pair that a bare
        // colour code resets to.
        appendFormatted(text, 0, 16777215, 0, defaultFont, size, useSmileys);
    }

    public final void appendFormatted(String text, int foreground, int background, int style, int font, int size, boolean useSmileys) {
        // A colour number from the text indexes this table, and that entry then goes to
        // colorFromIndex, so code 4 becomes palette index 9 and returns 16729156.
        int[] colorHexSeq = new int[] { 15, 0, 4, 2, 9, 1, 5, 3, 11, 10, 6, 14, 12, 13, 8, 7 };

        for (int pos = 0; pos < text.length(); ++pos) {
            char chr = text.charAt(pos);
            // Control characters toggle style bits or set the colours
            if (chr == 2 | chr == 3 | chr == 22 | chr == 31) {
                // Only a non-empty run is drawn, so two control characters in a row emit nothing
                // between them.
                if (!text.substring(0, pos).equals("")) {
                    if (useSmileys)
                        windowManager.smileFormatter.render(this, text.substring(0, pos), foreground, background, style, font, size);
                    else
                        addText(text.substring(0, pos), foreground, background, style, font, size);
                }

                // Cutting the text here and setting pos to -1 makes the loop's increment restart
                // at 0 of the remaining text, so runs already drawn are not drawn again.
                text = text.substring(pos + 1);
                pos = -1;

                switch(chr) {
                    case 2:
                        // Codes 2, 22 and 31 toggle bits 1, 2 and 4, so repeating a code turns its
                        // bit off again.
                        style ^= 1;
                        break;
                    case 3:
                        String[] colorNumbers = new String[2];

                        // Trace for the text after the code being "4,12rest": the comma stores
                        // "4", the text becomes "12rest", the 'r' stores "12" as the second
                        // number, and "rest" is left to draw.
                        int chrPos;
                        for (chrPos = 0; chrPos < text.length(); ++chrPos) {
                            char charActual;
                            if ((charActual = text.charAt(chrPos)) == ',' | Character.isDigit(charActual)) {
                                if (charActual == ',' & colorNumbers[0] != null) {
                                    if (chrPos != 0) {
                                        colorNumbers[1] = text.substring(0, chrPos);
                                        text = text.substring(chrPos);
                                    }
                                    break;
                                }

                                if (charActual == ',') {
                                    if (chrPos != 0) {
                                        colorNumbers[0] = text.substring(0, chrPos);
                                        // If the comma is not followed by a digit, the text is
                                        // kept from the comma on, so the comma is later drawn as
                                        // plain text.
                                        if (chrPos == text.length() - 1 || !Character.isDigit(text.charAt(chrPos + 1))) {
                                            text = text.substring(chrPos);
                                            break;
                                        }

                                        text = text.substring(chrPos + 1);
                                        // chrPos is set to 0 and then incremented to 1, so the
                                        // first digit of the new text, already checked, is not
                                        // looked at again.
                                        chrPos = 0;
                                    } else {
                                        text.substring(chrPos + 1);
                                        break;
                                    }
                                }
                            } else {
                                if (chrPos != 0) {
                                    if (colorNumbers[0] == null) {
                                        colorNumbers[0] = text.substring(0, chrPos);
                                    } else {
                                        colorNumbers[1] = text.substring(0, chrPos);
                                    }
                                    text = text.substring(chrPos);
                                }
                                break;
                            }
                        }

                        // A code 3 with no digits after it resets both colours to their defaults.
                        if (colorNumbers[0] == null) {
                            foreground = 0;
                            background = 16777215;
                            break;
                        }

                        // A number of ten digits or more is past 15 too (and may be past an int)
                        if (colorNumbers[0] != null) {
                            // A number of 16 or more uses table slot 2, which holds 4, so
                            // colorFromIndex returns 170.
                            foreground = colorFromIndex(colorHexSeq[colorNumbers[0].length() < 10 && Integer.parseInt(colorNumbers[0]) < 16 ? Integer.parseInt(colorNumbers[0]) : 2]);
                        }

                        // Background changes only when a second number came after the comma.
                        if (colorNumbers[1] != null) {
                            background = colorFromIndex(colorHexSeq[colorNumbers[1].length() < 10 && Integer.parseInt(colorNumbers[1]) < 16 ? Integer.parseInt(colorNumbers[1]) : 2]);
                        }
                        break;
                    case 22:
                        style ^= 2;
                        break;
                    case 31:
                        style ^= 4;
                }
            }
        }

        // Whatever follows the last control character is drawn with the style and colours left in
        // effect.
        if (!text.equals("")) {
            if (useSmileys)
                windowManager.smileFormatter.render(this, text, foreground, background, style, font, size);
            else
                addText(text, foreground, background, style, font, size);
        }

    }

    public final void removeFirstLine() {
        // Removes at most one line per call, and only when both indices are above 0. It decrements
        // them so they still point at the same lines after the shift.
        if (lines.size() > maxLines)
            if (firstVisibleLine > 0)
                if (currentLine > 0) {
                    lines.removeElementAt(0);
                    firstVisibleLine--;
                    currentLine--;
                }
    }

    /**
     * Any index outside 0 to 15 gives the same value as 15.
     */
    private static int colorFromIndex(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 11141120;
            case 2:
                return 53760;
            case 3:
                return 11162914;
            case 4:
                return 170;
            case 5:
                return 11141290;
            case 6:
                return 43690;
            case 7:
                return 11184810;
            case 8:
                return 4473924;
            case 9:
                return 16729156;
            case 10:
                return 4521796;
            case 11:
                return 16777028;
            case 12:
                return 4474111;
            case 13:
                return 16729343;
            case 14:
                return 4521983;
            case 15:
                return 16777215;
            default:
                return 16777215;
        }
    }

    public final void clearAll() {
        // Scroll offset and both indices go back to 0 together, so none of them points past the
        // emptied list.
        lines.removeAllElements();
        scrollOffset = 0;
        firstVisibleLine = 0;
        currentLine = 0;
    }

    /**
     * Makes the same call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {}
}
