/*
 * Stand-in for the cinema site's API, which can't be had here. Run it beside the app with
 *   java stubs/SiteApi.java LINKS_FILE IMAGES_FOLDER [PORT]
 * (PORT defaults to 8089, the port of the app's default domain setting). It serves:
 * - POST /.gv-api/getacceptedexternallinks: {"success":"true","data":[...]}, one link a line of LINKS_FILE;
 * - POST /.gv-api/registerdevice: keeps and prints each device token it receives, answers {"success":true};
 * - POST /.gv-api/nowshowing, comingsoon, getcmspromotion (data[].imageLink) and getcmshighlights
 *   (data[].image): the image files of IMAGES_FOLDER, as URLs under the images path below;
 * - GET /resources/templating-kit/themes/igv/images/NAME: the file NAME of IMAGES_FOLDER.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SiteApi {
    private static final String IMAGES = "/resources/templating-kit/themes/igv/images/";
    private static final List<String> tokens = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path links = Path.of(args[0]);
        File images = new File(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/.gv-api/getacceptedexternallinks", exchange -> {
            List<String> accepted = Files.readAllLines(links).stream().filter(l -> !l.isBlank()).map(SiteApi::quote).collect(Collectors.toList());
            answer(exchange, "application/json", ("{\"success\":\"true\",\"data\":[" + String.join(",", accepted) + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/.gv-api/registerdevice", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (tokens) {
                tokens.add(body);
                System.out.println("registerdevice #" + tokens.size() + ": " + body);
            }
            answer(exchange, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
        });
        for (String list : new String[]{"nowshowing", "comingsoon", "getcmspromotion", "getcmshighlights"}) {
            String field = list.equals("getcmshighlights") ? "image" : "imageLink";
            server.createContext("/.gv-api/" + list, exchange -> {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + IMAGES;
                String[] names = images.list();
                List<String> rows = names == null ? List.of() : Arrays.stream(names).sorted()
                        .map(name -> "{\"" + field + "\":" + quote(base + name) + "}").collect(Collectors.toList());
                answer(exchange, "application/json", ("{\"data\":[" + String.join(",", rows) + "]}").getBytes(StandardCharsets.UTF_8));
            });
        }
        server.createContext(IMAGES, exchange -> {
            File file = new File(images, exchange.getRequestURI().getPath().substring(IMAGES.length()));
            if (!file.isFile() || !file.getParentFile().equals(images)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            answer(exchange, type, Files.readAllBytes(file.toPath()));
        });
        server.start();
        System.out.println("site API stand-in on http://localhost:" + port);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
