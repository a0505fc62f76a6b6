/*
 * Runs an IRC client. startApp builds a form from the saved settings. The connect command writes
 * the edited fields back into the current profile, creates the socket and starts run on a new
 * thread. run sends the registration lines, opens the window manager's status window and passes
 * each received line to handleLine. handleLine splits the line into prefix, command and trailing
 * text and sends the result to a channel, private or status window. The field connection is shared
 * by the UI and network threads: it is set from the connect press until a failed connect or
 * disconnect clears it, and send writes only while it is set.
 */
package inettools;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.Alerts;
import unnamed.ChatWindow;
import unnamed.DialogCanvas;
import unnamed.IconHolder;
import unnamed.Settings;
import unnamed.SocketConnection;
import unnamed.StringTable;
import unnamed.Utils;
import unnamed.WindowManager;

public class Irc extends FakeMIDlet implements CommandListener, Runnable {
    public static FakeDisplay display;
    public static StringTable strings;
    public static Displayable mainScreen;
    public Settings settings;
    public WindowManager windowManager;
    private SocketConnection connection;
    private Form form;
    private TextField profileField, nickField, altNickField, serverField, portField, channelsField, passwordField;
    private Command connectCommand, exitCommand;

    static {
        MultiME.classLoaded("inettools.Irc");
    }

    public void startApp() {
        // The Java ME lifecycle calls startApp again after a pause, so a form that already exists
        // means the UI was built and nothing is rebuilt.
        if (form != null) {
            return;
        }
        display = FakeDisplay.getDisplay(this);
        strings = new StringTable("/strings.txt");
        new IconHolder();
        new Alerts();
        settings = new Settings();
        settings.load();
        form = new Form("InetTools IRC");
        // Each field starts from the loaded settings, and its label is looked up in the string
        // table under the given key.
        profileField = addField("profile", settings.profileName, TextField.ANY);
        nickField = addField("nick", settings.nick, TextField.ANY);
        altNickField = addField("altnick", settings.altNick, TextField.ANY);
        serverField = addField("server", settings.server, TextField.URL);
        portField = addField("port", String.valueOf(settings.port), TextField.NUMERIC);
        channelsField = addField("channels", settings.channels, TextField.ANY);
        passwordField = addField("password", settings.password, TextField.PASSWORD);
        connectCommand = new Command(strings.get("connect"), Command.OK, 1);
        exitCommand = new Command(strings.get("exit"), Command.EXIT, 2);
        form.addCommand(connectCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        mainScreen = form;
        display.setCurrent(form);
    }

    private TextField addField(String key, String value, int constraints) {
        TextField field = new TextField(strings.get(key), value, 128, constraints);
        form.append(field);
        return field;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == connectCommand && connection == null) {
            settings.profileName = profileField.getString();
            settings.nick = nickField.getString();
            settings.altNick = altNickField.getString();
            settings.server = serverField.getString();
            // An empty port field falls back to 6667, the usual IRC port, so "" becomes 6667 and
            // "7000" stays 7000.
            settings.port = Integer.parseInt(portField.getString().length() > 0 ? portField.getString() : "6667");
            settings.channels = channelsField.getString();
            settings.password = passwordField.getString();
            // With no stored profile yet, the edited values become a new profile at index 0;
            // otherwise they overwrite the profile at the selected index. The index is saved in
            // both cases.
            if (settings.profileIds.length == 0) {
                settings.addProfile();
                settings.profileIndex = 0;
            } else {
                settings.updateProfileConfig(settings.profileIndex);
            }
            settings.saveProfileIndex();
            connection = new SocketConnection(settings.encoding); // taken now, so that a second press connects no second socket
            new Thread(this).start();
        }
    }

    // Connects, registers and handles the server's lines while the connection holds
    public void run() {
        // A local copy keeps this thread on its own socket after disconnect sets the shared field
        // to null.
        SocketConnection socket = connection;
        StringBuffer register = new StringBuffer();
        if (!Utils.isEmpty(settings.password)) {
            register.append("PASS ").append(settings.password).append("\r\n");
        }
        register.append("NICK ").append(settings.nick).append("\r\n");
        // The user name and the real name both fall back to the nick when empty. For nick "bob"
        // with no user or real name the line is "USER bob 0 * :bob".
        register.append("USER ").append(Utils.isEmpty(settings.userName) ? settings.nick : settings.userName)
                .append(" 0 * :").append(Utils.isEmpty(settings.realName) ? settings.nick : settings.realName).append("\r\n");
        String error = socket.connect(settings.server, settings.port, register.toString());
        // A non-null result is an error text. Clearing connection lets the connect command create
        // a new socket on the next press.
        if (error != null) {
            connection = null;
            new DialogCanvas(display, mainScreen, strings.get("error"), error, settings.fontSize, 0).show();
            return;
        }
        windowManager = new WindowManager(this, settings, display);
        windowManager.showDisplayable(windowManager.statusWindow);
        Alerts.playInfo();
        while (socket.isConnected()) {
            String line = socket.receive();
            if (line != null) {
                handleLine(line);
            }
        }
        // disconnect clears connection before closing the socket, so a disconnect the user asked
        // for adds no "disconnected" line. Only a drop from the server side reaches this line.
        if (connection == socket) {
            windowManager.statusWindow.addLine(strings.get("disconnected"));
        }
    }

    /**
     * Adds the CRLF line end that IRC requires. It does nothing when there is no connection.
     */
    public final void send(String command) {
        if (connection != null) {
            connection.send(command + "\r\n");
        }
    }

    public final void disconnect() {
        // QUIT is sent first because send writes only while connection is still set. Clearing the
        // field before closing the socket makes run skip its "disconnected" line.
        send("QUIT :" + settings.quitMessage);
        SocketConnection socket = connection;
        connection = null;
        socket.disconnect();
        windowManager.closeAll();
    }

    /**
     * Replaces %bold% with character code 2 and %nick% with the nick, and copies any other '%' as
     * is. For format "%bold%%nick%%bold%: " and nick "bob" the result is char 2, "bob", char 2, ":
     * ". "50%" stays "50%".
     */
    public static String formatNick(String format, String nick) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int at; (at = format.indexOf('%', start)) >= 0;) {
            sb.append(format.substring(start, at));
            if (format.startsWith("%bold%", at)) {
                sb.append((char) 2);
                start = at + 6;
            } else if (format.startsWith("%nick%", at)) {
                sb.append(nick);
                start = at + 6;
            } else {
                sb.append('%');
                start = at + 1;
            }
        }
        return sb.append(format.substring(start)).toString();
    }

    // One line from the server: ":prefix COMMAND params :trailing"
    public final void handleLine(String line) {
        String prefix = "";
        // For ":bob!u@h PRIVMSG #c :hi there" the prefix becomes "bob!u@h" and line becomes
        // "PRIVMSG #c :hi there". A prefix with no space leaves an empty line, which returns
        // below.
        if (line.startsWith(":")) {
            int space = line.indexOf(' ');
            prefix = line.substring(1, space < 0 ? line.length() : space);
            line = space < 0 ? "" : line.substring(space + 1);
        }
        String trailing = null;
        // The first " :" starts the trailing parameter. In the example, trailing is "hi there" and
        // line is "PRIVMSG #c". "PING :abc" gives trailing "abc" and line "PING".
        int colon = line.indexOf(" :");
        if (colon >= 0) {
            trailing = line.substring(colon + 2);
            line = line.substring(0, colon);
        } else if (line.startsWith(":")) {
            trailing = line.substring(1);
            line = "";
        }
        String[] words = Utils.split(line, " ");
        if (words.length == 0) {
            return;
        }
        String command = words[0].toUpperCase();
        // With no second word, the target is the trailing text. "PING :abc" therefore has target
        // "abc".
        String target = words.length > 1 ? words[1] : trailing;
        String text = trailing == null ? "" : trailing;
        int bang = prefix.indexOf('!');
        // The sender is the part of the prefix before '!'. A server prefix has no '!', so bang
        // stays -1 and the whole prefix is the sender.
        String sender = bang < 0 ? prefix : prefix.substring(0, bang);
        // Compared with the static own nick. The checks for 001, 433 and NICK below keep that nick
        // up to date.
        boolean fromMe = sender.equalsIgnoreCase(WindowManager.nick);
        if (command.equals("PING")) {
            send("PONG :" + text);
        } else if (command.equals("001")) {
            WindowManager.nick = target;
            String[] perform = settings.getPerformCommands();
            for (int i = 0; perform != null && i < perform.length; i++) {
                send(perform[i].startsWith("/") ? perform[i].substring(1) : perform[i]);
            }
            String[] channels = settings.getChannels();
            for (int i = 0; channels != null && i < channels.length; i++) {
                send("JOIN " + channels[i]);
            }
            windowManager.statusWindow.addLine(text);
        } else if (command.equals("433") && !Utils.isEmpty(settings.altNick) && !settings.altNick.equals(WindowManager.nick)) {
            WindowManager.nick = settings.altNick;
            send("NICK " + settings.altNick);
        } else if ((command.equals("PRIVMSG") || command.equals("NOTICE")) && target != null && bang > 0) {
            String shown = formatNick(windowManager.nickFormat, sender) + text;
            if (isChannel(target)) {
                windowManager.openChannel(target).addLine(shown);
                // A case-insensitive substring match. Nick "bob" also triggers on "bobby".
                if (WindowManager.nick != null && text.toUpperCase().indexOf(WindowManager.nick.toUpperCase()) >= 0) {
                    Alerts.playAction();
                    Alerts.flashAlert();
                }
            } else {
                windowManager.openPrivate(sender).addLine(shown);
                if (settings.soundEnabled) {
                    Alerts.playMessage();
                }
                if (settings.vibrationEnabled) {
                    Alerts.vibrateAlert();
                }
            }
        } else if (command.equals("JOIN") && target != null) {
            // Your own join opens the window. Joins by others are shown only in channels whose
            // window is open, looked up by the upper-cased name.
            if (fromMe || windowManager.channelWindows.containsKey(target.toUpperCase())) {
                windowManager.openChannel(target).addEvent(0, "* " + sender + " " + strings.get("joined") + " " + target);
            }
        } else if (command.equals("PART") && isOpenChannel(target)) {
            windowManager.openChannel(target).addEvent(1, "* " + sender + " " + strings.get("left") + " " + target + " " + text);
        } else if (command.equals("QUIT")) {
            toAllChannels(2, "* " + sender + " " + strings.get("quit") + " " + text);
        } else if (command.equals("KICK") && isOpenChannel(target) && words.length > 2) {
            windowManager.openChannel(target).addEvent(3, "* " + words[2] + " " + strings.get("kicked") + " " + sender + ": " + text);
        } else if (command.equals("MODE") && isOpenChannel(target)) {
            // The mode parameters are whatever follows the target in the line. For "MODE #c +o
            // bob" the event reads "* sender MODE +o bob" plus any trailing text.
            windowManager.openChannel(target).addEvent(4, "* " + sender + " MODE " + line.substring(line.indexOf(target) + target.length()).trim() + " " + text);
        } else if (command.equals("NICK") && target != null) {
            if (fromMe) {
                WindowManager.nick = target;
            }
            // NICK and QUIT carry no channel, so the line goes to every open channel window.
            toAllChannels(5, "* " + sender + " " + strings.get("nickchange") + " " + target);
        } else if (command.equals("TOPIC") && isOpenChannel(target)) {
            windowManager.openChannel(target).addEvent(6, "* " + sender + " " + strings.get("topic") + " " + text);
        } else {
            // Any other command shows its words from the third on plus the trailing text. ":srv
            // 372 me :- hello" shows only "- hello".
            StringBuffer sb = new StringBuffer();
            for (int i = 2; i < words.length; i++) {
                sb.append(words[i]).append(' ');
            }
            windowManager.statusWindow.addLine(sb.append(text).toString().trim());
        }
    }

    private static boolean isChannel(String target) {
        // Only the '#' and '&' prefixes count as channels. Any other target opens a private window
        // for the sender.
        return target.startsWith("#") || target.startsWith("&");
    }

    private boolean isOpenChannel(String target) {
        return target != null && windowManager.channelWindows.containsKey(target.toUpperCase());
    }

    private void toAllChannels(int kind, String text) {
        // Adds the event to every open channel window, including channels where the sender may not
        // be present.
        for (Enumeration e = windowManager.channelWindows.elements(); e.hasMoreElements();) {
            ((ChatWindow) e.nextElement()).addEvent(kind, text);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("inettools.Irc");
    }

    /**
     * Drops the static display, string table and main screen references.
     */
    public static void staticSuperCleaningRoutine() {
        display = null;
        strings = null;
        mainScreen = null;
    }
}
