/*
 * Stand-in for the library server (java_final/getName.jsp, getKeyword.jsp,
 * getIsbn.jsp), which is not to be had here. It answers on 127.0.0.1 with an
 * RSS 2.0 document holding one item per book of catalogue.txt that matches.
 * Start, from the project's root: java stubs/LibraryServer.java PORT
 *
 * A plain socket server, not com.sun.net.httpserver: it also reads a query
 * saved by an older build as raw UTF-8 bytes, which that server refuses
 * (HTTP 400) for many Chinese characters.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class LibraryServer {
    static List<String[]> books = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path catalogue = Path.of("stubs", "catalogue.txt");
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                books.add(line.split("\t"));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Library stand-in on http://127.0.0.1:" + server.getLocalPort() + "/java_final/");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            String host = "127.0.0.1";
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in))
                if (header.regionMatches(true, 0, "Host:", 0, 5))
                    host = header.substring(5).trim();
            String target = request.length > 1 ? request[1] : "";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            int field = List.of("/java_final/getName.jsp", "/java_final/getKeyword.jsp",
                    "/java_final/getIsbn.jsp").indexOf(path);
            String[] names = {"book_name", "book_keyword", "book_isbn"};
            if (field < 0) {
                reply(socket.getOutputStream(), "404 Not Found", "text/plain", "Not found: " + path);
                return;
            }
            String wanted = parameter(query, names[field]);
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<rss version=\"2.0\"><channel><title>館藏查詢：" + escape(wanted) + "</title>\n"
                    + "<link>http://" + escape(host) + "/java_final/</link>\n"
                    + "<description>圖書館館藏查詢結果</description>\n");
            for (String[] book : books) {
                if (matches(field, book, wanted))
                    rss.append("<item><title>").append(escape(book[0])).append("</title>\n<description>")
                            .append(escape("作者：" + book[1] + "\n出版者：" + book[2] + "\n出版年：" + book[3]
                                    + "\nISBN：" + book[4] + "\n索書號：" + book[5]
                                    + "\n館藏狀態：" + ("yes".equals(book[7]) ? "在架上" : "已借出")))
                            .append("</description>\n<link>http://").append(escape(host))
                            .append("/java_final/getIsbn.jsp?book_isbn=").append(book[4]).append("</link></item>\n");
            }
            rss.append("</channel></rss>\n");
            reply(socket.getOutputStream(), "200 OK", "text/xml; charset=UTF-8", rss.toString());
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    static boolean matches(int field, String[] book, String wanted) {
        if (field == 0)
            return book[0].contains(wanted);
        if (field == 1) {
            String w = wanted.toLowerCase();
            return book[0].toLowerCase().contains(w) || book[1].toLowerCase().contains(w)
                    || book[6].toLowerCase().contains(w);
        }
        return book[4].equals(wanted);
    }

    /** The value of name in a query whose bytes may be raw UTF-8 or %XX, '+' a space. */
    static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (!pair.startsWith(name + "="))
                continue;
            String value = pair.substring(name.length() + 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '%' && i + 2 < value.length()) {
                    bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                } else
                    bytes.write(c == '+' ? ' ' : c);
            }
            return bytes.toString(StandardCharsets.UTF_8);
        }
        return "";
    }

    /** Reads one line of the request as bytes, each byte one char (decoded later). */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read())
            if (b != '\r')
                line.append((char) b);
        return line.toString();
    }

    static void reply(OutputStream out, String status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
