/*
 * Plays the provider end of StreamClient's socket link by hand: the client writes each request as
 * a frame "id,url,method,base64 args;" and the test answers with "id,code,base64 body;". Requests
 * run on a thread pool through ask(), so the test thread can read frames and answer while the
 * client blocks, and each Future yields either the answer text or the exception's toString. The
 * first test covers matching answers by id, error codes, timeouts, a second connect and the peer
 * closing the link. The second test covers a plain HTTP request that gets a status other than OK.
 * Both tests use the shared StreamClient singleton.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** StreamClient's line protocol, against a peer that answers by hand. */
public class StreamClientTest {
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final StreamClient client = StreamClient.getInstance();

    @Test
    public void answersMatchByRequestIdErrorCodesFailAndSilenceTimesOut() throws Exception {
        // Listens on a free loopback port with a backlog of one, and the client is pointed at that
        // port through url.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        client.url = "socket://127.0.0.1:" + peer.getLocalPort();
        client.connect();
        Socket link = peer.accept();
        InputStream in = link.getInputStream();
        OutputStream out = link.getOutputStream();
        try {
            // two requests at once, answered in reverse order: each gets its own answer
            Future<Object> first = ask("http://a.example/x", "GET", null);
            // Reading the first frame before asking the second keeps the two frames in a known
            // order.
            String[] one = frame(in);
            Future<Object> second = ask("http://b.example/y", "POST", "p=1".getBytes());
            String[] two = frame(in);
            assertNotEquals(one[0], two[0]);
            assertEquals("http://a.example/x,GET,", one[1]);
            // The args follow the method Base64-encoded, and null args leave that field empty, as
            // one[1] shows.
            assertEquals("http://b.example/y,POST," + new String(Base64.encode("p=1".getBytes())), two[1]);
            // Two is answered before one, yet each Future still gets its own body, matched by id.
            answer(out, two[0], "0", "bee");
            answer(out, one[0], "0", "ay");
            assertEquals("ay", first.get());
            assertEquals("bee", second.get());

            // a code other than 0 fails with the text sent; text starting with 404 is an HttpException
            Future<Object> failed = ask("http://a.example/x", "GET", null);
            // frame(in)[0] is the id of the request just asked.
            answer(out, frame(in)[0], "7", "disk full");
            assertEquals("java.io.IOException: disk full", failed.get());
            Future<Object> missing = ask("http://a.example/x", "GET", null);
            answer(out, frame(in)[0], "404", "404 Not Found");
            assertEquals("HttpException: 404 Not Found", missing.get());

            // no answer within the timeout fails; the late answer is dropped, the link still works
            client.setTimeout(300);
            Future<Object> silent = ask("http://a.example/x", "GET", null);
            // The id is kept so it can be answered after the timeout.
            String late = frame(in)[0];
            assertEquals("java.io.IOException: I/O Operation timeout", silent.get());
            client.setTimeout(60000);
            Future<Object> next = ask("http://a.example/x", "GET", null);
            String id = frame(in)[0];
            // The stale answer arrives first, and the client has to drop it so that next receives
            // "new" rather than "old".
            answer(out, late, "0", "old");
            answer(out, id, "0", "new");
            assertEquals("new", next.get());

            // connecting again is refused and leaves the link up; the provider closing it disconnects
            try {
                client.connect();
                fail("connected twice");
            } catch (IOException expected) {
                // The refused connect must not take down the live link.
                assertTrue(client.isConnected());
            }
            // Closes the peer side, and the wait below passes once the client reports that it is
            // disconnected.
            link.close();
            Emulator.waitUntil(new Emulator.Condition() {
                public boolean met() {
                    return !client.isConnected();
                }
            });
        } finally {
            // Runs even on failure, leaving the singleton disconnected.
            client.disconnect();
            link.close();
            peer.close();
        }

        // a provider that cannot be reached is reported, and leaves the client disconnected
        try {
            // peer is closed by now, so its port refuses the connection.
            client.connect();
            fail("connected to a closed port");
        } catch (IOException expected) {
            assertFalse(client.isConnected());
        }
    }

    @Test
    public void httpStatusOtherThanOkFailsAndClosesTheConnection() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // With httpEnabled the request goes over HTTP straight to the URL rather than over the
        // socket link.
        client.httpEnabled = true;
        try {
            Future<Object> failed = ask("http://127.0.0.1:" + server.getLocalPort() + "/x", "GET", null);
            Socket link = server.accept();
            // Bounds the reads below to 5 s so they cannot block forever.
            link.setSoTimeout(5000);
            InputStream in = link.getInputStream();
            String request = "";
            // Reads the request one byte at a time up to the blank line that ends the headers; a
            // GET sends no body.
            while (!request.endsWith("\r\n\r\n")) {
                request += (char) in.read();
            }
            // Status 500 with the reason Broken and a promised 10-byte body that is never sent;
            // the client fails with the reason phrase.
            link.getOutputStream().write(
                "HTTP/1.1 500 Broken\r\nConnection: close\r\nContent-Length: 10\r\n\r\n".getBytes());
            assertEquals("java.io.IOException: Broken", failed.get());
            // the phone closes its end without reading the body
            assertEquals(-1, in.read());
            link.close();
        } finally {
            // Resets the flag so the singleton is back on the socket path.
            client.httpEnabled = false;
            server.close();
        }
    }

    /** The answer text, or the exception as text. */
    private Future<Object> ask(final String url, final String method, final byte[] args) {
        return threads.submit(new Callable<Object>() {
            public Object call() {
                try {
                    return new String(client.request(url, method, args));
                } catch (Exception e) {
                    return e.toString();
                }
            }
        });
    }

    /** The next "id,body;" frame the client sent, as {id, body}. */
    private static String[] frame(InputStream in) throws IOException {
        // Collects bytes up to the ";", and end of stream fails the test instead of looping.
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) != ';') {
            assertTrue("link closed", c != -1);
            text.append((char) c);
        }
        int comma = text.indexOf(",");
        return new String[] {text.substring(0, comma), text.substring(comma + 1)};
    }

    private static void answer(OutputStream out, String id, String code, String body) throws IOException {
        // The body is Base64-encoded, so it may contain commas or ";" without breaking the frame.
        out.write((id + "," + code + "," + new String(Base64.encode(body.getBytes())) + ";").getBytes());
        out.flush();
    }
}
