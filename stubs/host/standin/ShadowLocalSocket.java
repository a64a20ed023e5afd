package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Robolectric shadow for Android's LocalSocket, whose native socket Robolectric lacks: the JDK's
 * UNIX-domain channels do the work. A filesystem socket bound here is listened on through
 * LocalServerSocket (see ShadowLocalServerSocket); a socket that it accepts reads and writes the
 * channel. Descriptors sent along stay behind: the tun that OVPNService hands on is a stand-in.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final int MAX_PATH = 100;
    private static final Map<FileDescriptor, ServerSocketChannel> LISTENERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Unlike Android's, this is not an open descriptor: a bare FileDescriptor that serves only as
     * the key under which ShadowLocalServerSocket finds the listener.
     */
    private final FileDescriptor descriptor = new FileDescriptor();
    private ServerSocketChannel listener;
    SocketChannel channel;

    static ServerSocketChannel listenerOf(FileDescriptor descriptor) {
        return LISTENERS.get(descriptor);
    }

    /**
     * Like Android, a stale socket file at the path is removed first. Robolectric's data folder can
     * make a path longer than a UNIX socket's may be: such a socket is made in the temp folder and
     * linked from its path.
     */
    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        // The name is always taken as a filesystem path, whereas Android binds in the namespace of
        // the address, which is abstract by default.
        Path path = Paths.get(endpoint.getName());
        Files.deleteIfExists(path);
        Path socket = path;
        if (path.toString().length() > MAX_PATH) {
            socket = Paths.get(System.getProperty("java.io.tmpdir"), "localsocket-" + Integer.toHexString(path.hashCode()));
            Files.deleteIfExists(socket);
            Files.createSymbolicLink(path, socket);
            socket.toFile().deleteOnExit();
        }
        listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        listener.bind(UnixDomainSocketAddress.of(socket));
        LISTENERS.put(descriptor, listener);
    }

    @Implementation
    protected boolean isBound() {
        return listener != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return channel.read(ByteBuffer.wrap(bytes, offset, length));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        // Always null here, whereas Android returns the descriptors received with the last read.
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
        if (listener != null) listener.close();
    }
}
