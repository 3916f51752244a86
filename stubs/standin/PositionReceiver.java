// Stand-in for the position receiver: the web server that Send Location posts the position to
// (the program's URL http://service.example/navigation/sendpos.php stays as written; the phone's
// JVM is pointed here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
// It records each POST it receives: the URL, the Basic-authentication user, and the form fields
// user, password and the positions (lat, lon, alt, speed, course, time; one position for each
// "lat" field), prints it as one line, and answers 200 "OK". Other methods get 405.
//   java -cp <classes> standin.PositionReceiver <port> [file]   (the lines are appended to file)
// A test starts it with new PositionReceiver(0, null) on an ephemeral 127.0.0.1 port.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PositionReceiver implements HttpHandler {

    /** One post as received. */
    public static class Post {
        public String url;
        /** "name:password" from the Authorization header, or null. */
        public String authorization;
        public String user;
        public String password;
        public final List<Position> positions = new ArrayList<Position>();

        public String toString() {
            StringBuilder line = new StringBuilder(url).append(" auth=").append(authorization)
                    .append(" user=").append(user).append(" password=").append(password);
            for (Position p : positions) {
                line.append(" [").append(p).append(']');
            }
            return line.toString();
        }
    }

    public static class Position {
        public double lat;
        public double lon;
        public String alt;
        public String speed;
        public String course;
        public String time;

        public String toString() {
            return lat + " " + lon + " alt=" + alt + " speed=" + speed + " course=" + course + " time=" + time;
        }
    }

    private final HttpServer server;
    private final PrintStream log;
    private final List<Post> posts = new ArrayList<Post>();

    public PositionReceiver(int port, PrintStream log) throws IOException {
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The posts received so far, oldest first. */
    public synchronized List<Post> posts() {
        return new ArrayList<Post>(posts);
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Post post = new Post();
        post.url = exchange.getRequestURI().toString();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            post.authorization = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
        }
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        Position position = null;
        String[] fields = body.split("&");
        for (int i = 0; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = fields[i].substring(0, eq);
            String value = URLDecoder.decode(fields[i].substring(eq + 1), "UTF-8");
            if (key.equals("user")) {
                post.user = value;
            } else if (key.equals("password")) {
                post.password = value;
            } else if (key.equals("lat")) {
                position = new Position();
                position.lat = Double.parseDouble(value);
                post.positions.add(position);
            } else if (position != null && key.equals("lon")) {
                position.lon = Double.parseDouble(value);
            } else if (position != null && key.equals("alt")) {
                position.alt = value;
            } else if (position != null && key.equals("speed")) {
                position.speed = value;
            } else if (position != null && key.equals("course")) {
                position.course = value;
            } else if (position != null && key.equals("time")) {
                position.time = value;
            }
        }
        synchronized (this) {
            posts.add(post);
        }
        if (log != null) {
            log.println(post.toString());
            log.flush();
        }
        byte[] answer = "OK".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            bytes.write(chunk, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        PrintStream log = System.out;
        if (args.length > 1) {
            final PrintStream file = new PrintStream(new FileOutputStream(args[1], true), true, "UTF-8");
            log = new PrintStream(System.out, true) {
                public void println(String line) {
                    super.println(line);
                    file.println(line);
                }
            };
        }
        PositionReceiver receiver = new PositionReceiver(Integer.parseInt(args[0]), log);
        System.out.println("position receiver on 127.0.0.1:" + receiver.port());
    }
}
