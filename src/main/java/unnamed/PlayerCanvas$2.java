package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

public final class PlayerCanvas$2 extends TimerTask
{
    public final PlayerCanvas canvas;
    
    public PlayerCanvas$2(final PlayerCanvas playerCanvas) {
        this.canvas = playerCanvas;
    }
    
    public final void run() {
        this.canvas.repaintTask.cancel();
        ((Canvas)this.canvas).repaint();
        this.canvas.startPlayback(PlayerCanvas.savedIndex, PlayerCanvas.getPlayer(this.canvas).startIndex);
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bd");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
    
    static {
        MultiME.classLoaded("bd");
    }
}
