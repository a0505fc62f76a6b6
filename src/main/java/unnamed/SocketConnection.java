/*
 * Sends and receives text over a socket stream. connect opens the connection through
 * FakeConnector, opens both data streams and sends initStr. send appends to a pending string,
 * which flush encodes with the chosen encoding and writes at once, and receive reads one packet
 * through Utils.readPacket and decodes it. Failures are caught: connect and flush return a message
 * built from Irc.strings, receive returns null, and flush and receive clear connected.
 */
package unnamed;

import inettools.Irc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public final class SocketConnection extends Transport {
    private StreamConnection connection;
    private String encoding;
    private DataInputStream is;
    private DataOutputStream os;
    private String outgoing;
    private boolean connected;
    private int bytesReceived;
    private int bytesSent;

    static {
        MultiME.classLoaded("s");
    }

    public SocketConnection(String encoding) {
        this.encoding = encoding;
        bytesReceived = 0;
        bytesSent = 0;
        connected = false;
    }

    /**
     * Returns null on success, because flush does when the write works, or an error message
     * otherwise.
     */
    public final String connect(String host, int port, String initStr) {
        try {
            connection = (StreamConnection) FakeConnector.open("socket://"+host+":"+port, Connector.READ_WRITE);
            is = connection.openDataInputStream();
            os = connection.openDataOutputStream();
            outgoing = null;
            connected = true;
            return send(initStr);
        } catch (Exception e) {
            String error = Irc.strings.get("errorconnecting");
            error = error+Irc.strings.get("exception")+": "+e.getMessage();
            return error;
        }
    }

    /**
     * Closes input, output and connection in that order, ignoring close errors, then drops all
     * three; it does nothing when no connection is open.
     */
    public final void disconnect() {
        if (connection != null) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
            is = null;
            os = null;
            connection = null;
            connected = false;
        }
    }

    public final String flush() {
        try {
            if (outgoing != null && connected) {
                final byte[] encoded = 
                    encode(outgoing, encoding);
                // Pending text is cleared before the write, so after a write failure it is
                // dropped, not resent.
                outgoing = null;
                os.write(encoded);
                os.flush();
                // Counts encoded bytes, not characters.
                bytesSent += encoded.length;
            }
        } catch (Exception e) {
            String error = Irc.strings.get("socketioerror");
            error = error+Irc.strings.get("Exception")+": "+e.getMessage();
            connected = false;
            return error;
        }
        return null;
    }

    /**
     * Returns null both when readPacket yields no packet and on any failure; only a failure clears
     * connected.
     */
    public final String receive() {
        try {
            final byte[] data = Utils.readPacket(is);
            if (data == null) {
                return null;
            }
            // Adds a fixed 40 to each packet's length in the received count.
            bytesReceived += 40+data.length;
            return decode(data, encoding);
        } catch (Exception e) {
            connected = false;
            return null;
        }
    }

    /**
     * Queues data behind any unsent text, then tries to write everything.
     */
    public final String send(String data) {
        if (outgoing == null) {
            outgoing = data;
        } else {
            outgoing += data;
        }
        return flush();
    }

    /**
     * On a read error it reports connected, so a link still marked connected counts as having
     * data.
     */
    public final boolean hasData() {
        try {
            if (is.available() > 0) {
                return true;
            }
            return false;
        } catch (IOException e) {
            return connected;
        }
    }

    public final boolean isConnected() {
        return connected;
    }

    public final int getBytesReceived() {
        return bytesReceived;
    }

    public final int getBytesSent() {
        return bytesSent;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("s");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
