// Stand-in for the stream provider ("Serial Proxy" in Settings > Network): the computer at the
// other end of the phone's serial link that does the phone's web requests for it.
// It listens on 127.0.0.1:<port>; the phone reaches it through the serial-port stand-in with
// -Dmicroedition.commports=COM2 -Dcomm.COM2=socket://127.0.0.1:<port> (Settings > Network >
// Set Proxy > Serial Port > COM2, then Enable).
// Line protocol (what StreamClient speaks): the phone sends "id,url,method,base64(body);" and
// gets back "id,code,base64(answer);". The provider does each request with java.net (so the JVM's
// http.proxyHost/http.proxyPort, or the proxy given here, apply): on HTTP 200 the code is "0" and
// the answer the response body; on any other status the code is the status and the answer
// "<status> <reason>"; when the request cannot be made the code is "1" and the answer the error.
//   java -cp <classes> standin.StreamProvider <port>
// A test starts it with new StreamProvider(0, proxy) on an ephemeral port.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;

public class StreamProvider implements Runnable {
    private final ServerSocket server;
    private final Proxy proxy;

    /** proxy: where the requests go, or null for the JVM's proxy settings. */
    public StreamProvider(int port, Proxy proxy) throws IOException {
        this.proxy = proxy;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this, "stream provider");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    public void run() {
        try {
            while (true) {
                final Socket phone = server.accept();
                Thread link = new Thread("stream provider link") {
                    public void run() {
                        serve(phone);
                    }
                };
                link.setDaemon(true);
                link.start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    /** Reads the frames of one phone and answers each request on a thread of its own. */
    void serve(Socket phone) {
        try {
            InputStream in = phone.getInputStream();
            final OutputStream out = phone.getOutputStream();
            StringBuilder frame = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != ';') {
                    frame.append((char) c);
                    continue;
                }
                final String request = frame.toString();
                frame.setLength(0);
                Thread worker = new Thread() {
                    public void run() {
                        String answer = answer(request);
                        try {
                            synchronized (out) {
                                out.write(answer.getBytes("ISO-8859-1"));
                                out.flush();
                            }
                        } catch (IOException e) {
                            System.out.println("stream provider: " + e);
                        }
                    }
                };
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException e) {
            System.out.println("stream provider: " + e);
        }
    }

    /** "id,url,method,args" to "id,code,answer;". */
    String answer(String request) {
        String[] parts = request.split(",", 4);
        String id = parts[0];
        String code;
        byte[] body;
        try {
            HttpURLConnection http = (HttpURLConnection) (proxy == null ? new URL(parts[1]).openConnection()
                    : new URL(parts[1]).openConnection(proxy));
            http.setRequestMethod(parts[2]);
            byte[] args = parts.length > 3 ? Base64.getDecoder().decode(parts[3]) : new byte[0];
            if (args.length > 0) {
                http.setDoOutput(true);
                if (parts[2].equals("POST")) {
                    http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                OutputStream os = http.getOutputStream();
                os.write(args);
                os.close();
            }
            int status = http.getResponseCode();
            if (status == 200) {
                code = "0";
                body = PositionReceiver.readAll(http.getInputStream());
            } else {
                code = String.valueOf(status);
                body = (status + " " + http.getResponseMessage()).getBytes("ISO-8859-1");
            }
            http.disconnect();
        } catch (Exception e) {
            code = "1";
            body = String.valueOf(e).getBytes();
        }
        System.out.println("stream provider: " + (parts.length > 2 ? parts[2] + " " + parts[1] : request) + " -> " + code);
        return id + "," + code + "," + Base64.getEncoder().encodeToString(body) + ";";
    }

    public static void main(String[] args) throws IOException {
        StreamProvider provider = new StreamProvider(Integer.parseInt(args[0]), null);
        System.out.println("stream provider on 127.0.0.1:" + provider.port());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
