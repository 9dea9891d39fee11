/*
 * Feeds RSSParser a fixed RSS document from an in-process HttpServer and records each listener
 * callback as one line in calls. itemParsed and exception append under this object's lock and call
 * notifyAll, waking waitForCalls, which the tests use to wait before comparing the recorded text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RSSParserTest implements RSSListener {
    HttpServer server;
    StringBuffer calls = new StringBuffer();

    public synchronized void itemParsed(String title, String desc, String link, String builddate) {
        calls.append(title).append('|').append(desc).append('|').append(link).append('|').append(builddate).append('\n');
        notifyAll();
    }

    public synchronized void exception(IOException e) {
        calls.append("exception ").append(e.getMessage()).append('\n');
        notifyAll();
    }

    synchronized String waitForCalls(int lines) throws InterruptedException {
        // Waits while the split has at most the given number of parts. The -1 limit keeps the
        // trailing empty part, so two finished lines such as "a\nb\n" give 3 parts and
        // waitForCalls(2) returns. It gives up after 50 waits of 100 ms and returns what it has.
        for (int i = 0; i < 50 && calls.toString().split("\n", -1).length <= lines; i++)
            wait(100);
        return calls.toString();
    }

    @Before
    public void serveFeed() throws Exception {
        // Brings up the emulator, once per JVM, before the parser runs.
        Phone.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<rss version=\"2.0\"><channel><title>T</title>"
                    + "<lastBuildDate>Fri, 11 Dec 2026 08:00:00 GMT</lastBuildDate>\n"
                    + "<item><title><![CDATA[A <b>&amp;</b> 新聞]]></title>"
                    + "<description>x &lt; y &amp;&amp; &quot;q&quot; &apos;s&apos; &gt;</description>"
                    + "<link>http://a/?x=1&amp;y=2</link></item>\n"
                    + "<item><link>http://b/</link><title>second</title></item></channel></rss>").getBytes("UTF-8");
            // Every path gets the same body, but only /feed gets status 200; any other path gets
            // 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed") ? 200 : 404, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    RSSParser parse(String path) {
        RSSParser parser = new RSSParser();
        parser.setRSSListener(this);
        parser.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return parser;
    }

    @Test
    public void itemsArriveInOrderDecodedWithTheChannelsBuildDate() throws Exception {
        parse("/feed");
        // CDATA text stays undecoded while entities elsewhere are decoded. The second item, with
        // its link before its title and no description, gives an empty description. Both items
        // carry the channel's lastBuildDate.
        assertEquals("A <b>&amp;</b> 新聞|x < y && \"q\" 's' >|http://a/?x=1&y=2|Fri, 11 Dec 2026 08:00:00 GMT\n"
                + "second||http://b/|Fri, 11 Dec 2026 08:00:00 GMT\n", waitForCalls(2));
    }

    @Test
    public void statusOtherThan200ReachesException() throws Exception {
        parse("/missing");
        String calls = waitForCalls(1);
        // The 404 reply still carries a whole feed, so the status alone must lead to exception.
        assertTrue(calls, calls.startsWith("exception HTTP 404"));
    }
}
