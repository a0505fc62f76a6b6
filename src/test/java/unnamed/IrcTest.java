package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import inettools.Irc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IrcTest {
    ServerSocket server;
    Socket client;
    BufferedReader in;
    OutputStream out;
    Irc irc;

    @Before
    public void startClient() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Emulator.phone();
        irc = (Irc) Emulator.start(Irc.class);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    void fill(String nick, int port) {
        Form form = (Form) Emulator.current();
        ((TextField) form.get(1)).setString(nick);
        ((TextField) form.get(2)).setString("127.0.0.1");
        ((TextField) form.get(3)).setString(String.valueOf(port));
        ((TextField) form.get(4)).setString("#test");
    }

    void connect() throws Exception {
        fill("tester", server.getLocalPort());
        Emulator.command("Подключиться");
        client = server.accept();
        in = new BufferedReader(new InputStreamReader(client.getInputStream(), "windows-1251"));
        out = client.getOutputStream();
        assertEquals("NICK tester", in.readLine());
        assertEquals("USER tester 0 * :tester", in.readLine());
    }

    void say(String line) throws Exception {
        out.write((line + "\r\n").getBytes("windows-1251"));
        out.flush();
    }

    @Test
    public void connectsRegistersJoinsAndRoutesMessages() throws Exception {
        connect();
        say(":srv 001 tester :Добро пожаловать");
        assertEquals("JOIN #test", in.readLine());
        say("PING :abc");
        assertEquals("PONG :abc", in.readLine());
        say(":tester!u@h JOIN #test");
        say(":bob!u@h PRIVMSG #test :привет всем");
        ChatWindow channel = Emulator.waitFor(() -> (ChatWindow) irc.windowManager.channelWindows.get("#TEST"));
        Emulator.waitFor(() -> channel.getText().contains("привет всем"));
        say(":bob!u@h PRIVMSG tester :лично");
        ChatWindow bob = Emulator.waitFor(() -> (ChatWindow) irc.windowManager.privateWindows.get("BOB"));
        Emulator.waitFor(() -> bob.getText().contains("лично"));
        assertTrue(irc.windowManager.statusWindow.getText(), irc.windowManager.statusWindow.getText().contains("Добро пожаловать"));
    }
}
