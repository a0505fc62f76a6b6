/*
 * Measures and draws text as fixed 8-pixel cells: widths are character counts × 8, and drawCells
 * outlines one black box per character instead of glyphs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextCells {
    public int cellWidth;
    
    static {
        MultiME.classLoaded("c");
    }
    
    public static int textWidthRange(String text, int start, int end) {
        return text.substring(start, end).length() * 8;
    }
    
    public static int textWidth(String text) {
        return text.length() * 8;
    }
    
    public static void drawCells(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        
        for (int index = 0; index < text.length(); ++index) {
            // The box top sits 4 pixels above y.
            graphics.drawRect(x, y - 4, 8, 8);
            x += 8;
        }
        
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("c");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
