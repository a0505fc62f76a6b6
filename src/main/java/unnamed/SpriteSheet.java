/*
 * Holds an image strip of equal-width frames laid side by side. loadFrames loads the strip and
 * takes its height as the frame height. It then copies each frame into its own immutable image,
 * which getFrame returns. draw paints straight from the strip by narrowing the clip to one frame,
 * so loadFrames must have run first.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteSheet {

    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    private Image image;
    private Vector frames;

    static {
        MultiME.classLoaded("n");
    }

    public SpriteSheet() {
        frames = new Vector();
        frameWidth = 0;
        frameHeight = 0;
        frameCount = 0;
    }

    public final void loadFrames(String sourceStripPath, int frameWidth) throws IOException {
        image = MultiME.createImage(sourceStripPath, "n");
        this.frameWidth = frameWidth;
        frameHeight = image.getHeight();
        // Integer division drops leftover columns: a 100 px strip with frameWidth 16 gives 6
        // frames and ignores the last 4 px.
        frameCount = image.getWidth() / frameWidth;
        for (int i = 0; i < frameCount; i++) {
            Image destination = Image.createImage(frameWidth, frameHeight);
            Graphics frameGraphics = destination.getGraphics();
            // Shifting the strip left by i frame widths puts frame i at the destination's origin.
            frameGraphics.drawImage(image, -frameWidth * i, 0, Graphics.TOP | Graphics.LEFT);
            frames.addElement(Image.createImage(destination));
        }

    }

    /**
     * Skips frames entirely outside the current clip; otherwise clips to the overlap of frame and
     * clip, draws the shifted strip and restores the old clip.
     */
    public final void draw(Graphics graphics, int frameIndex, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (x+frameWidth<=clipX || y+frameHeight<=clipY || x>=clipX+clipWidth || y>=clipY+clipHeight) {
            return;
        }
        int frameClipX = x>clipX?x:clipX;
        int frameClipY = y>clipY?y:clipY;
        int frameClipWidth = Math.min(x+frameWidth, clipX+clipWidth)-frameClipX;
        int frameClipHeight = Math.min(y+frameHeight, clipY+clipHeight)-frameClipY;
        graphics.setClip(frameClipX, frameClipY, frameClipWidth, frameClipHeight);
        // For frameIndex 2, frameWidth 16 and x 50, the strip is drawn at 18, so its columns 32 to
        // 47 land on 50 to 65.
        graphics.drawImage(image, x-frameIndex*frameWidth, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * frameIndex must be below frameCount, or Vector.elementAt throws.
     */
    public final Image getFrame(int frameIndex) {
        return (Image) frames.elementAt(frameIndex);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
