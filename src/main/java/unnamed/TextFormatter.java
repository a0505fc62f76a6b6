/*
 * Turns text into a mix of plain runs and icons in a ScrollPane. Each row of tokens lists the
 * strings that stand for one icon, identified by the row index. render repeatedly finds the
 * earliest token at or after its position, adds the text before it, appends that icon and moves
 * past it. The constructor loads a SpriteSheet, which render itself does not read; a load failure
 * is ignored and leaves the sheet without frames.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class TextFormatter {

    /**
     * The row index is the icon identifier passed to appendIcon, and each string in a row is one
     * spelling that maps to it.
     */
    private final String tokens[][];
    private final Vector matches = new Vector();
    public SpriteSheet sheet;

    static {
        MultiME.classLoaded("m");
    }

    public TextFormatter(String tokens[][], String sourceStripPath, int frameWidth) {
        this.tokens = tokens;
        sheet = new SpriteSheet();
        try {
            sheet.loadFrames(sourceStripPath, frameWidth);
        } catch (IOException e) {
        }
    }

    /**
     * Records only the first occurrence of target at or after index, as {start, length,
     * identifier}.
     */
    private void recordMatch(String source, String target, int identifier, int index) {
        int length = target.length();
        index = source.indexOf(target, index);
        if (index == -1) {
            return;
        }
        int match[] = new int[3];
        match[0] = index;
        match[1] = length;
        match[2] = identifier;
        matches.addElement(match);
    }

    // Splits the source at the earliest token match, emitting plain text and the matched token's icon
    public final void render(ScrollPane target, String source, int foreground, int background, int style, int font, int size) {
        int begin = 0;
        do {
            matches.removeAllElements();
            for (int i = 0; i < tokens.length; i++) {
                for (int j = 0; j < tokens[i].length; j++) {
                    recordMatch(source, tokens[i][j], i, begin);
                }

            }

            if (matches.isEmpty()) {
                // An empty remainder adds no text.
                int end = source.length();
                if (begin != end) {
                    target.addText(source.substring(begin, end), foreground, background, style, font, size);
                }
                return;
            }
            int matchCount = matches.size();
            int nextIndex = 0x186a0;
            int match[] = null;
            // Picks the smallest start; the strict comparison keeps the first recorded match on
            // ties, which is the lower row and the earlier spelling.
            for (int i = 0; i < matchCount; i++) {
                int current[] = (int[]) matches.elementAt(i);
                if (current[0] < nextIndex) {
                    nextIndex = current[0];
                    match = current;
                }
            }

            // Example: with tokens {{":)"}} and source "a:)b", the match at 1 adds "a", appends
            // icon 0 and moves begin to 3; the next pass finds nothing and adds "b".
            if (begin != nextIndex) {
                target.addText(source.substring(begin, nextIndex), foreground, background, style, font, size);
            }
            target.appendIcon(match[2], size);
            begin = nextIndex + match[1];
        } while (true);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("m");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
