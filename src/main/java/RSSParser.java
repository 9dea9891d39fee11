/*
 * Fetches an RSS document over HTTP on a background thread and reports each item to the listener.
 * parse stores the URL in a field and starts a thread whose run reads the whole response with
 * read, then walks the text from each "<item" to its "</item>". For each item, getTag extracts the
 * title, description and link, keeping CDATA text raw and passing other text through decode. Call
 * setRSSListener before parse, since run uses the listener directly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reads an RSS document over HTTP on a thread of its own and hands each
 * item to the RSSListener, in document order.
 */
public class RSSParser implements Runnable
{
	private RSSListener listener;
	private String url;

	public void setRSSListener(RSSListener newlistener)
	{
		listener = newlistener;
	}

	/**
	 * Starts reading the given URL; the items reach the listener later.
	 */
	public void parse(String newurl)
	{
		url = newurl;
		new Thread(this).start();
	}

	public void run()
	{
		String rss;
		try {
			rss = read(url);
		} catch (IOException e) {
			listener.exception(e);
			return;
		} catch (Exception e) {
			// Non-IO failures are wrapped so the listener only ever receives an IOException.
			listener.exception(new IOException(e.toString()));
			return;
		}
		// This takes the first lastBuildDate anywhere in the document, and every item is reported
		// with that same value.
		String builddate = getTag(rss, "lastBuildDate");
		int start = rss.indexOf("<item");
		while (start >= 0) {
			int end = rss.indexOf("</item>", start);
			// An unterminated last item runs to the end of the text.
			if (end < 0)
				end = rss.length();
			String item = rss.substring(start, end);
			listener.itemParsed(getTag(item, "title"), getTag(item, "description"),
					getTag(item, "link"), builddate);
			start = rss.indexOf("<item", end);
		}
	}

	private static String read(String url) throws IOException
	{
		HttpConnection conn = (HttpConnection) Connector.open(url);
		try {
			int status = conn.getResponseCode();
			if (status != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			InputStream in = conn.openInputStream();
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[512];
			int n;
			// The loop also stops on a zero-length read, not only at end of stream (-1).
			while ((n = reader.read(buf)) > 0)
				sb.append(buf, 0, n);
			reader.close();
			return sb.toString();
		} finally {
			conn.close();
		}
	}

	/**
	 * Returns the decoded text of the first <tag> in xml, "" when there is none.
	 */
	private static String getTag(String xml, String tag)
	{
		int start = xml.indexOf("<" + tag + ">");
		if (start < 0)
			return "";
		// This skips the opening tag, for example 5 + 2 = 7 characters for "<title>".
		start += tag.length() + 2;
		int end = xml.indexOf("</" + tag + ">", start);
		if (end < 0)
			return "";
		String text = xml.substring(start, end).trim();
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (pos < text.length()) {
			int cdata = text.indexOf("<![CDATA[", pos);
			if (cdata < 0) {
				sb.append(decode(text.substring(pos)));
				break;
			}
			sb.append(decode(text.substring(pos, cdata)));
			int cend = text.indexOf("]]>", cdata);
			if (cend < 0)
				cend = text.length();
			// 9 is the length of "<![CDATA["; CDATA content is appended without entity decoding.
			sb.append(text.substring(cdata + 9, cend));
			// With an unterminated CDATA section, pos moves past the text's length and ends the
			// loop.
			pos = cend + 3;
		}
		return sb.toString();
	}

	private static String decode(String text)
	{
		String[] entities = {"&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&"};
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int amp;
		// A single pass, so "&amp;lt;" becomes "&lt;", not "<"; an unrecognised entity keeps its
		// '&' and only that character is consumed.
		while ((amp = text.indexOf('&', pos)) >= 0) {
			sb.append(text.substring(pos, amp));
			pos = amp + 1;
			String replacement = "&";
			for (int i = 0; i < entities.length; i += 2) {
				if (text.startsWith(entities[i], amp)) {
					replacement = entities[i + 1];
					pos = amp + entities[i].length();
					break;
				}
			}
			sb.append(replacement);
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}
}
