// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The https side of the stand-in server: a proxy on 127.0.0.1 that accepts "CONNECT host:443", ends the TLS with
 * the build's certificate for the app's https hosts (target/standin.p12, made by keytool; pom.xml) and hands the
 * plain requests on to the http server, which routes them by their Host header. start() points the JVM's https
 * proxy at it and makes the JVM trust that certificate.
 */
final class StandInTls {
    static final String PASSWORD = "standin";

    private StandInTls() {
    }

    static void start(int httpPort) throws Exception {
        File store = new File(StandInData.baseDir(), "target/standin.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables are set up now, before Robolectric puts Conscrypt first among the security
        // providers (the JDK's curve set-up fails on Conscrypt's EC parameters).
        tls.createSSLEngine().setUseClientMode(false);

        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client, tls, httpPort));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** CONNECT host:port, headers, blank line: 200, then TLS as the server and plain bytes to and from the http server. */
    private static void tunnel(Socket client, SSLContext tls, int httpPort) {
        try (Socket c = client) {
            String head = readHead(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String target = head.split(" ")[1];
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(c, target.replaceFirst(":\\d+$", ""), c.getPort(), true);
            ssl.setUseClientMode(false);
            try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
                daemon(() -> {
                    copy(ssl, plain);
                    try {
                        plain.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                copy(plain, ssl);
            }
        } catch (IOException ignored) {
            // the app closed the connection
        } catch (RuntimeException e) {
            // printed, not thrown: the app's crash handler would end the JVM
            e.printStackTrace();
        }
    }

    /** The request line and headers, read byte by byte so that nothing of the TLS handshake after them is taken. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            head.append((char) b);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n"))
                break;
        }
        return head.toString();
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side closed
        }
    }

    private static void daemon(Runnable run) {
        Thread t = new Thread(run, "stand-in-tls");
        t.setDaemon(true);
        t.start();
    }
}
