/*
 * Stand-in for the Siemens phone's file connection: the phone's disks are folders
 * under the phone folder (system property com.siemens.mp.io.file.root, default
 * "phone"), so file:///0:/Misc/MpS/MpS.db is phone/0/Misc/MpS/MpS.db here.
 * Paths may use '\' as on the phone. Its input streams go back to mark(0) on
 * reset() however far they were read, as the phone's did.
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public class FileConnection implements Connection {
    private final File file;

    public FileConnection(String url) {
        String path = url.substring("file:".length()).replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        int colon = path.indexOf(':');
        file = new File(phoneRoot(), colon < 0 ? path : path.substring(0, colon) + path.substring(colon + 1));
    }

    static File phoneRoot() {
        return new File(System.getProperty("com.siemens.mp.io.file.root", "phone"));
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public void setReadable(boolean readable) {
        file.setReadable(readable);
    }

    public long fileSize() {
        return file.length();
    }

    public void create() throws IOException {
        file.getParentFile().mkdirs();
        if (!file.createNewFile()) {
            throw new IOException("exists: " + file);
        }
    }

    public void truncate(long size) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
    }

    public Enumeration list() throws IOException {
        String[] names = file.list();
        if (names == null) {
            throw new IOException("not a folder: " + file);
        }
        Arrays.sort(names);
        Vector entries = new Vector();
        for (String name : names) {
            entries.addElement(new File(file, name).isDirectory() ? name + "/" : name);
        }
        return entries.elements();
    }

    public InputStream openInputStream() throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        return new InputStream() {
            private long mark;

            public int read() throws IOException {
                return raf.read();
            }

            public int read(byte[] buffer, int offset, int length) throws IOException {
                return raf.read(buffer, offset, length);
            }

            public long skip(long count) throws IOException {
                long from = raf.getFilePointer();
                raf.seek(Math.min(raf.length(), from + Math.max(0, count)));
                return raf.getFilePointer() - from;
            }

            public int available() throws IOException {
                return (int) Math.min(Integer.MAX_VALUE, raf.length() - raf.getFilePointer());
            }

            public boolean markSupported() {
                return true;
            }

            public synchronized void mark(int readLimit) {
                try {
                    mark = raf.getFilePointer();
                } catch (IOException e) {
                    mark = 0;
                }
            }

            public synchronized void reset() throws IOException {
                raf.seek(mark);
            }

            public void close() throws IOException {
                raf.close();
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    public OutputStream openOutputStream(long offset) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(offset);
        return new OutputStream() {
            public void write(int b) throws IOException {
                raf.write(b);
            }

            public void write(byte[] buffer, int offset, int length) throws IOException {
                raf.write(buffer, offset, length);
            }

            public void close() throws IOException {
                raf.close();
            }
        };
    }

    public void close() throws IOException {
    }
}
