// The caller's part: one room's VodTask behind the HTTP server that a player asks for index.m3u8 and <n>.ts.
// java -cp <classes and dependencies> example/VodServer.java <playlist url> <port> [tracker url]
import com.lannotro.video_tv.vod_core.VodCore;
import com.lannotro.video_tv.vod_core.task.ServerResponse;
import com.lannotro.video_tv.vod_core.task.VodTask;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class VodServer {
    public static void main(String[] args) throws IOException {
        // Without a third argument the tracker URL is null, and the task then has no peers; 3 is
        // the fetch offset and true turns on the source MD5 check.
        VodCore.init(args.length > 2 ? args[2] : null, 3, true);
        VodTask task = new VodTask("demo");
        task.refreshUrl(args[0]);
        // Binds the loopback address only, with the system's default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/12.ts" becomes "12.ts" and "/index.m3u8" becomes
            // "index.m3u8".
            String name = exchange.getRequestURI().getPath().substring(1);
            var reply = new ServerResponse() {
                // Starts at 200; a call to code() before send() changes the status line that
                // send() writes.
                int status = 200;

                public void code(int code) {
                    status = code;
                }

                public void send(String text) {
                    send("text/plain", text.getBytes());
                }

                public void send(String contentType, byte[] data) {
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                    try {
                        // Headers can go out only once per exchange, so a second send on the same
                        // reply fails here and that failure is ignored.
                        exchange.sendResponseHeaders(status, data.length);
                        exchange.getResponseBody().write(data);
                    } catch (IOException ignored) { // the player went away
                    }
                }

                // Only sets Location and sends an empty body; the player is redirected only if
                // code() set a 3xx status first, as the test shows VodTask setting 302.
                public void jump(String url) {
                    exchange.getResponseHeaders().set("Location", url);
                    send("");
                }
            };
            try {
                // The whole name must be digits followed by ".ts", so "7.ts" fetches segment 7 and
                // "a7.ts" gets a 404.
                if (name.matches("\\d+\\.ts")) {
                    task.fetch(Integer.parseInt(name.replace(".ts", "")), reply);
                } else if (name.equals("index.m3u8")) {
                    reply.send("application/vnd.apple.mpegurl", task.getM3u8File().getBytes());
                } else {
                    reply.code(404);
                    reply.send("Not Found");
                }
            } catch (IOException e) {
                reply.code(502);
                reply.send("Bad Gateway");
            }
            System.out.println(name + " " + reply.status + " peers=" + task.getPeerCount());
            exchange.close();
        });
        // A cached pool lets a slow upstream fetch hold one request without blocking the others.
        server.setExecutor(Executors.newCachedThreadPool());
        // Releases the room's peers when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(task::releasePeerManager));
        server.start();
    }
}
