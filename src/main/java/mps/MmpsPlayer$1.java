package mps;

import java.util.TimerTask;

import multime.MultiME;

import unnamed.PlayerCanvas;

public final class MmpsPlayer$1 extends TimerTask
{
    public final MmpsPlayer player;
    
    public MmpsPlayer$1(final MmpsPlayer player) {
        this.player = player;
    }
    
    public final void run() {
        MmpsPlayer.getTimer(this.player).cancel();
        MmpsPlayer.setTimer(this.player, null);
        MmpsPlayer.getCanvas(this.player).startPlayback(PlayerCanvas.savedIndex, this.player.startIndex);
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("x");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
    
    static {
        MultiME.classLoaded("x");
    }
}
