/*
 * Tests the IRC MIDlet end to end by playing its server. Each test binds a loopback ServerSocket
 * on a free port and starts the client in the emulator. Most tests then fill the main form and
 * connect. say writes server lines and in.readLine reads what the client sent. Screen and log
 * changes happen on the emulator's threads, so the tests poll for them through Emulator.waitFor
 * and seen instead of checking at once.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import inettools.Irc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The IRC client, started in the emulator, against a server socket of the test's on 127.0.0.1. */
public class IrcTest {
    /**
     * The test's fake IRC server; client is the socket it accepts from the MIDlet, and in and out
     * are that socket's two directions.
     */
    ServerSocket server;
    Socket client;
    BufferedReader in;
    OutputStream out;
    Irc irc;

    @Before
    public void startClient() throws Exception {
        // Port 0 lets the system pick a free port, which connect reads back through getLocalPort.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A client that never connects then fails accept after ten seconds instead of hanging the
        // test.
        server.setSoTimeout(10000);
        irc = (Irc) Emulator.start(Irc.class);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // Only tests that accepted a connection have a client socket to close.
        if (client != null) {
            client.close();
        }
    }

    /**
     * Assumes the main form is current. The tests use index 0 for the profile name, 1 for the
     * nick, 2 for the alternative nick, 3 for the server, 4 for the port and 5 for the channels.
     */
    TextField field(int index) {
        return (TextField) ((Form) Emulator.current()).get(index);
    }

    void connect() throws Exception {
        field(1).setString("tester");
        field(3).setString("127.0.0.1");
        field(4).setString(String.valueOf(server.getLocalPort()));
        field(5).setString("#test");
        // Pressed twice before the first press is handled; windowsWriteCommandsCloseAndDisconnect
        // checks that only one socket came of it.
        Emulator.command("Подключиться", 2);
        client = server.accept();
        client.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream(), "windows-1251"));
        out = client.getOutputStream();
        assertEquals("NICK tester", in.readLine());
        assertEquals("USER tester 0 * :tester", in.readLine());
        // The window manager exists only after connecting, so it is null-checked before its status
        // window is compared.
        Emulator.waitFor(() -> irc.windowManager != null && Emulator.current() == irc.windowManager.statusWindow);
    }

    void say(String line) throws Exception {
        // IRC lines end in CR LF.
        out.write((line + "\r\n").getBytes("windows-1251"));
        out.flush();
    }

    /** The channel's window, once it is open and shown. */
    ChatWindow channel(String name) throws Exception {
        // Channel windows are keyed by the upper-cased channel name.
        ChatWindow window = Emulator.waitFor(() -> (ChatWindow) irc.windowManager.channelWindows.get(name.toUpperCase()));
        Emulator.waitFor(() -> Emulator.current() == window);
        return window;
    }

    /** Waits until the window's log, its wrapped lines joined, holds the text. */
    static void seen(ChatWindow window, String text) throws Exception {
        Emulator.waitFor(() -> logText(window).contains(text));
    }

    static String logText(ChatWindow window) throws Exception {
        java.lang.reflect.Field log = ChatWindow.class.getDeclaredField("log");
        log.setAccessible(true);
        // Lines are joined without separators, so text that wrapped across lines still matches
        // with contains.
        return joined((ScrollPane) log.get(window));
    }

    static String joined(ScrollPane pane) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pane.lines.size(); i++) {
            sb.append(pane.getLine(i));
        }
        return sb.toString();
    }

    /** The client's reading thread, the one in Irc.run. */
    static Thread reader() {
        // Scans the stack of every live thread for a frame in inettools.Irc.run; null when no
        // thread is in it.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("inettools.Irc") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    @Test
    public void firstStartMakesTheRecordStoresAndShowsTheDefaultProfile() throws Exception {
        assertEquals(Irc.mainScreen, Emulator.current());
        assertEquals("irc.run.net", field(3).getString());
        assertEquals("6667", field(4).getString());
        RecordStore cfg = RecordStore.openRecordStore("irccfg", false);
        // A fresh store holds four records: the version string in record 1, the int -1 in record
        // 2, and two more.
        assertEquals(3, cfg.getNumRecords() - 1);
        assertEquals("1.7.5 mod DoDa", new DataInputStream(new java.io.ByteArrayInputStream(cfg.getRecord(1))).readUTF());
        assertEquals(-1, new DataInputStream(new java.io.ByteArrayInputStream(cfg.getRecord(2))).readInt());
        assertEquals(0, irc.settings.loadProfileNames().length);
    }

    @Test
    public void connectKeepsTheProfileRegistersJoinsAndRoutesTheServersLines() throws Exception {
        // Settings changed before connecting: PART lines must stay hidden, and the perform command
        // must be sent after registration.
        irc.settings.hideParts = true;
        irc.settings.performCommands = "/MODE tester3 +i";
        field(0).setString("Дом");
        field(2).setString("tester_");
        connect();
        // A second Settings reads back what connecting stored for the profile.
        Settings later = new Settings();
        later.load();
        assertEquals("Дом tester tester_ 127.0.0.1 #test", later.profileName + " " + later.nick + " " + later.altNick + " " + later.server + " " + later.channels);
        // Numeric 433 (nick in use) makes the client retry with the alternative nick.
        say(":srv 433 * tester :Nickname is already in use");
        assertEquals("NICK tester_", in.readLine());
        say(":srv 001 tester3 :Добро пожаловать");
        // The perform command goes out after the 001 welcome and before the channels are joined.
        assertEquals("MODE tester3 +i", in.readLine());
        assertEquals("JOIN #test", in.readLine());
        say("PING :abc");
        assertEquals("PONG :abc", in.readLine());
        // Only the client's own JOIN opens the channel window.
        say(":tester3!u@h JOIN #test");
        ChatWindow test = channel("#test");
        say(":bob!u@h JOIN #test");
        say(":bob!u@h PART #test :bye");
        say(":bob!u@h PRIVMSG #test :tester3?");
        // Lines are handled in order, so once this message shows, the earlier JOIN and PART have
        // been handled too, and the absence of bye below is meaningful.
        seen(test, "bob -> tester3?");
        seen(test, "bob входит в #test");
        assertTrue(!logText(test).contains("bye"));
        say(":bob!u@h PRIVMSG tester3 :лично");
        // A PRIVMSG sent to our nick opens a private window, keyed by the sender's upper-cased
        // nick.
        seen(Emulator.waitFor(() -> (ChatWindow) irc.windowManager.privateWindows.get("BOB")), "лично");
        say(":bob!u@h PRIVMSG #test :ещё");
        seen(test, "ещё");
        assertEquals(1, test.state);
        say(":srv 372 tester_ :- message of the day");
        seen(irc.windowManager.statusWindow, "- message of the day");
        // Closing the server's output gives the client end of stream, which it reports in the
        // status window.
        client.shutdownOutput();
        seen(irc.windowManager.statusWindow, "Соединение разорвано");
        Emulator.command("Отключиться");
        // The left soft key confirms the disconnect question; a null readLine below shows the
        // client closed its socket.
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(null, in.readLine()); // the client has closed its socket
    }

    @Test
    public void aRefusedConnectionShowsTheErrorAndReturnsToTheMainScreen() throws Exception {
        field(3).setString("127.0.0.1");
        int port = server.getLocalPort();
        // The port is taken before closing, so the connection is refused on a known port.
        server.close();
        field(4).setString(String.valueOf(port));
        Emulator.command("Подключиться");
        DialogCanvas dialog = Emulator.waitFor(() -> Emulator.current() instanceof DialogCanvas ? (DialogCanvas) Emulator.current() : null);
        String shown = joined(dialog.body);
        assertTrue(shown, shown.startsWith("Ошибка соединения.\u00a0Исключение: "));
        // The right soft key leaves the error dialog and returns to the main screen.
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(Irc.mainScreen, Emulator.current());
    }

    @Test
    public void windowsWriteCommandsCloseAndDisconnect() throws Exception {
        connect();
        // A short timeout so the check for a second connection fails fast.
        server.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, server::accept); // the second press connected no second socket
        say(":tester!u@h JOIN #test");
        ChatWindow test = channel("#test");
        Emulator.command("Написать");
        ((TextBox) Emulator.current()).setString("hi");
        Emulator.command("Отправить");
        // Plain text from the input box goes to the window's channel as a PRIVMSG and is echoed
        // into the log under our nick.
        assertEquals("PRIVMSG #test :hi", in.readLine());
        seen(test, "tester -> hi");
        Emulator.command("Написать");
        ((TextBox) Emulator.current()).setString("/TOPIC #test :новая");
        Emulator.command("Отправить");
        // A line starting with a slash is sent as a raw command without the slash.
        assertEquals("TOPIC #test :новая", in.readLine());
        // LEFT and RIGHT move between windows, with the status window to the left of the channel.
        Emulator.key(Emulator.LEFT);
        assertEquals(irc.windowManager.statusWindow, Emulator.current());
        Emulator.key(Emulator.RIGHT);
        assertEquals(test, Emulator.current());
        Emulator.command("Закрыть");
        // Closing a channel window parts the channel and shows the status window.
        assertEquals("PART #test", in.readLine());
        assertEquals(irc.windowManager.statusWindow, Emulator.current());
        Emulator.command("Отключиться");
        DialogCanvas question = (DialogCanvas) Emulator.current();
        // UP and RIGHT leave the question open; the right soft key then cancels it.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.RIGHT);
        assertEquals(question, Emulator.current());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(irc.windowManager.statusWindow, Emulator.current());
        Emulator.command("Отключиться");
        Thread reader = reader();
        Throwable[] uncaught = new Throwable[1];
        // Catches anything the reading thread throws while the socket is closed under it.
        reader.setUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        Emulator.key(Emulator.SOFT_LEFT);
        // Confirming sends QUIT with the client's version, returns to the main screen and clears
        // the channel windows.
        assertEquals("QUIT :InetTools IRC 1.7.5 mod DoDa", in.readLine());
        assertEquals(Irc.mainScreen, Emulator.current());
        assertTrue(irc.windowManager.channelWindows.isEmpty());
        reader.join(10000);
        assertTrue(!reader.isAlive());
        assertEquals(null, uncaught[0]);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.command("Выход");
        // Exit has worked once the emulator's current MIDlet is no longer this one.
        Emulator.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != irc);
    }

    @Test
    public void profilesAreAddedUpdatedAndDeletedInTheIndexRecord() throws Exception {
        Settings s = irc.settings;
        s.profileName = "one";
        // Profiles are addressed by index in the order they were added.
        s.addProfile();
        s.profileName = "two";
        s.addProfile();
        s.profileName = "three";
        s.addProfile();
        s.profileName = "TWO";
        s.nick = "n2";
        s.updateProfileConfig(1);
        assertArrayEquals(new String[] { "one", "TWO", "three" }, s.loadProfileNames());
        // Deleting index 0 moves the later profiles down one place, so the renamed one is now at
        // index 0.
        s.deleteProfile(0);
        assertArrayEquals(new String[] { "TWO", "three" }, s.loadProfileNames());
        s.loadProfile(0);
        assertEquals("TWO n2", s.profileName + " " + s.nick);
        s.profileIndex = 1;
        // The saved profile index and config choose the profile a new Settings loads, here three
        // at index 1.
        s.saveProfileIndex();
        s.fullScreen = true;
        s.saveConfig();
        Settings later = new Settings();
        later.load();
        assertEquals("three", later.profileName);
        assertTrue(later.fullScreen);
    }

    @Test
    public void favouritesAndSlapsAreSortedAndKept() throws Exception {
        // Each WindowManager reads the stored favourites and slaps when built; there are three
        // slaps by default.
        WindowManager wm = new WindowManager(irc, irc.settings, Irc.display);
        assertEquals(3, wm.slaps.size());
        wm.addFavorite("#b");
        wm.addFavorite("#a");
        wm.addFavorite("#c");
        wm.removeFavorite("#c");
        wm.saveFavorites();
        wm.addSlap("aaa");
        wm.removeSlap((String) wm.slaps.elementAt(1));
        wm.saveSlaps();
        WindowManager later = new WindowManager(irc, irc.settings, Irc.display);
        // The favourites come back sorted, without the removed #c.
        assertEquals("[#a, #b]", later.favorites.toString());
        assertEquals(wm.slaps, later.slaps);
        // The added slap sorts first.
        assertEquals("aaa", later.slaps.elementAt(0));
    }

    @Test
    public void theConnectionCountsBytesAndKeepsTheEncoding() throws Exception {
        SocketConnection connection = new SocketConnection("Windows-1251");
        // connect answers null when it succeeds and sends its third argument at once.
        assertEquals(null, connection.connect("127.0.0.1", server.getLocalPort(), "NICK ёж\r\n"));
        client = server.accept();
        byte[] line = new byte[9];
        new DataInputStream(client.getInputStream()).readFully(line);
        assertArrayEquals("NICK ёж\r\n".getBytes("windows-1251"), line);
        // NICK ёж with CR LF is nine bytes, since windows-1251 gives each letter one byte.
        assertEquals(9, connection.getBytesSent());
        client.getOutputStream().write("\r\nщука\r\n".getBytes("windows-1251"));
        // An empty line reads as null, and the next line comes back without its CR LF.
        assertEquals(null, connection.receive());
        assertEquals("щука", connection.receive());
        assertEquals(40 + 4, connection.getBytesReceived());
        client.close();
        // Once the server has closed, receive answers null and the connection reports itself
        // closed.
        assertEquals(null, connection.receive());
        assertTrue(!connection.isConnected());
    }
}
