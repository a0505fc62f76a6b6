/*
 * Stand-in for MultiME's Connector wrapper: file: URLs go to the Siemens file
 * connection (stubs/com/siemens/mp/io/file), anything else to the host's Connector.
 */
package multime.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

import com.siemens.mp.io.file.FileConnection;

public final class FakeConnector {
    private FakeConnector() {
    }

    public static Connection open(String url) throws IOException {
        return open(url, Connector.READ_WRITE);
    }

    public static Connection open(String url, int mode) throws IOException {
        if (url.startsWith("file:")) {
            return new FileConnection(url);
        }
        return Connector.open(url, mode);
    }

    public static InputStream openInputStream(String url) throws IOException {
        if (url.startsWith("file:")) {
            return new FileConnection(url).openInputStream();
        }
        return Connector.openInputStream(url);
    }
}
