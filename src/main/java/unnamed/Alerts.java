/*
 * Preloads three WAV clips from bundled resources into static players when an instance is built,
 * then plays one clip at a time through static methods, each stopping all three players before
 * starting its own so a new sound cuts off any playing one. It also sends backlight and vibration
 * calls to Irc.display. Every playback method depends on the constructor having run, because the
 * players are only assigned there. staticSuperCleaningRoutine drops them again.
 */
package unnamed;

import inettools.Irc;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import multime.MultiME;

public final class Alerts
{
  /**
   * Static and shared by all instances, so each new Alerts overwrites the players made by the one
   * before.
   */
  private static Player infoPlayer;
  private static Player actionPlayer;
  private static Player messagePlayer;
  /**
   * Holds whichever resource stream was opened last. Each clip reassigns it before creating its
   * player.
   */
  private InputStream stream;

  static
  {
    MultiME.classLoaded("e");
  }

  public Alerts()
  {
    // Each clip is realized and prefetched up front to cut start latency. Any exception is
    // swallowed, so a failure leaves the players not yet reached unassigned.
    try
    {
      this.stream = MultiME.getResourceAsStream(getClass(), "/sounds/info.wav", "e");
      infoPlayer = Manager.createPlayer(this.stream, "audio/x-wav");
      infoPlayer.realize();
      infoPlayer.prefetch();
      this.stream = MultiME.getResourceAsStream(getClass(), "/sounds/action.wav", "e");
      actionPlayer = Manager.createPlayer(this.stream, "audio/x-wav");
      actionPlayer.realize();
      actionPlayer.prefetch();
      this.stream = MultiME.getResourceAsStream(getClass(), "/sounds/message.wav", "e");
      messagePlayer = Manager.createPlayer(this.stream, "audio/x-wav");
      messagePlayer.realize();
      messagePlayer.prefetch();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Stops the players in a fixed order. If one stop throws, including on an unassigned player, the
   * rest are skipped and the exception goes to the caller.
   */
  private static void stopAll() throws MediaException
  {
    infoPlayer.stop();
    actionPlayer.stop();
    messagePlayer.stop();
  }

  public static void playInfo()
  {
    try
    {
      // Any error, from stopping or starting, is swallowed by the catch below, so a missing clip
      // plays silently.
      stopAll();
      infoPlayer.start();
    }
    catch (Exception localException)
    {
    }
  }

  public static void playAction()
  {
    try
    {
      stopAll();
      actionPlayer.start();
    }
    catch (Exception localException)
    {
    }
  }

  public static void playMessage()
  {
    try
    {
      stopAll();
      messagePlayer.start();
    }
    catch (Exception localException)
    {
    }
  }

  public static void flashBacklightOff()
  {
    Irc.display.flashBacklight(0);
  }

  private static void flashBacklightOn()
  {
    Irc.display.flashBacklight(255);
  }

  /**
   * Sends 255 and 0 alternately, ending with 255. The calls follow each other with no delay in
   * between.
   */
  public static void flashAlert()
  {
    flashBacklightOn();
    flashBacklightOff();
    flashBacklightOn();
    flashBacklightOff();
    flashBacklightOn();
  }

  public static void vibrateAlert()
  {
    Irc.display.vibrate(200);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("e");
  }

  /**
   * After this, every play method hits a null player and falls into its empty catch, until a new
   * Alerts is constructed.
   */
  public static void staticSuperCleaningRoutine()
  {
    infoPlayer = null;
    actionPlayer = null;
    messagePlayer = null;
  }

}
