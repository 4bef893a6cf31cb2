// Stand-in for the Wi-Fi proxy of the app's proxy setting: it hands each connection on to a server of this machine, ending the TLS of a CONNECT tunnel itself (certificate of stubs/wifichecker/pin-server.p12).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ProxyServer implements AutoCloseable {
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final int target;
    private final SSLSocketFactory tls;

    /** A proxy whose every request reaches the server at 127.0.0.1:target, whatever host it names. */
    public ProxyServer(int target) throws IOException, GeneralSecurityException {
        this.target = target;
        tls = WifiCheckerServer.tls("pin-server.p12").getSocketFactory();
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    daemon(() -> relay(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int port() {
        return socket.getLocalPort();
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void relay(Socket client) {
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), target); Socket from = client) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            InputStream in = client.getInputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            Socket side = client;
            if (head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                SSLSocket secure = (SSLSocket) tls.createSocket(client, "127.0.0.1", client.getPort(), true);
                secure.setUseClientMode(false);
                side = secure;
            } else {
                server.getOutputStream().write(head.toByteArray());
            }
            Socket tunnel = side;
            daemon(() -> copy(server, tunnel));
            copy(tunnel, server);
        } catch (IOException e) {
            // the client or the server closed the connection
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.close();
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
