package standin;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

/**
 * Robolectric shadow for Android's LocalServerSocket: listens on the UNIX-domain channel of a
 * LocalSocket bound through ShadowLocalSocket, and accepts its clients as LocalSockets.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel listener;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor) throws IOException {
        listener = ShadowLocalSocket.listenerOf(descriptor);
        // Only a descriptor from a LocalSocket bound through ShadowLocalSocket works here, whereas
        // Android listens on the descriptor of any bound socket.
        if (listener == null) throw new IOException("socket not bound");
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = listener.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        listener.close();
    }
}
