// Stand-in for the CDN and the peer tracker: serves a folder's files on 127.0.0.1, one request at a
// time, for GET and HEAD, with ETag "<hex MD5 of the file>" as the CDNs VodTask trusts do, else 404.
// As the tracker, the file named after a room lists its peers' base URLs, one a line.
// java stubs/FileServer.java <folder> <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class FileServer {
    public static void main(String[] args) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            Path file = Path.of(args[0], exchange.getRequestURI().getPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (!Files.isRegularFile(file) || !(head || exchange.getRequestMethod().equals("GET"))) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(md5.digest(data)) + "\"");
                exchange.sendResponseHeaders(200, head ? -1 : data.length);
                if (!head) exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
    }
}
