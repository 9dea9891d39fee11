/*
 * Drives the library search screens of RSSReaderMIDlet through Phone, which polls the shown screen
 * and presses soft keys, against the local library server that Phone.start launches. Each test
 * begins from an emptied record store on the main menu, fills the three-field query form in
 * search, and compares the result list as entries joined by '|'. Saved queries come from the 訂閱結果
 * soft key or from RMSHandler.saveFeed and are reopened from 查詢儲存書目.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class LibrarySearchTest {
    RSSReaderMIDlet midlet;

    @Before
    public void emptyStoreOnMainMenu() throws Exception {
        midlet = Phone.onMainMenu();
    }

    /** From the main menu: 圖書館館藏查詢 → 新輸入查詢, fill the form, press 查詢. */
    void search(String name, String keyword, String isbn) throws Exception {
        Phone.choose("圖書館館藏查詢", "確定");
        Phone.choose("新輸入查詢", "確定");
        // The form fields are filled by index: 0 the name, 1 the keyword, 2 the ISBN. Callers wait
        // for the result list themselves.
        Form form = (Form) Phone.waitFor("輸入查詢資訊");
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(keyword);
        ((TextField) form.get(2)).setString(isbn);
        Phone.press("查詢");
    }

    @Test
    public void searchByNameListsMatchingTitles() throws Exception {
        // All three fields are filled, yet only the name match is expected, so a non-empty name
        // decides the query over keyword and ISBN.
        search("Java Programming", "古典", "9789570802336");
        Phone.waitForList("查詢結果", "Java Programming|");
        Phone.onMainMenu();
        search("C++", "", "");
        Phone.waitForList("查詢結果", "C++ Primer|");
    }

    @Test
    public void keywordThenIsbnReachTheirOwnPages() throws Exception {
        search("", "古典", "9789570802336");
        Phone.waitForList("查詢結果", "紅樓夢|西遊記|");
        Phone.onMainMenu();
        // With name and keyword empty, only the ISBN is searched; LibraryServer matches an ISBN
        // exactly, not as a substring.
        search("", "", "9789570802336");
        Phone.waitForList("查詢結果", "三國演義|");
    }

    @Test
    public void selectingAResultShowsItsDescription() throws Exception {
        search("Effective", "", "");
        Phone.waitForList("查詢結果", "Effective Java|");
        // The list's select command has no label for press(String) to find, so it is pressed
        // through Phone.press(Command), which calls commandAction directly.
        Phone.press(List.SELECT_COMMAND);
        Alert alert = (Alert) Phone.waitFor("新聞");
        // The alert text is the item description as LibraryServer builds it, with 在架上 for a book
        // whose status column is yes.
        assertEquals("作者：Joshua Bloch\n出版者：Addison-Wesley\n出版年：2018\nISBN：9780134685991\n"
                + "索書號：QA76.73.J38 B57\n館藏狀態：在架上", alert.getString());
    }

    @Test
    public void savedQueryIsListedReadInspectedAndRemoved() throws Exception {
        search("西遊", "", "");
        Phone.waitForList("查詢結果", "西遊記|");
        Phone.press("訂閱結果");
        assertEquals("訂閱查詢結果完成", ((Alert) Phone.waitFor("訂閱結果")).getString());
        // Switches to the main menu without Phone.onMainMenu, which would empty the record store
        // and lose the saved query.
        midlet.display.setCurrent(midlet.getMainMenuList());
        Phone.choose("圖書館館藏查詢", "確定");
        Phone.choose("查詢儲存書目", "確定");
        Phone.waitForList("訂閱的查詢結果", "書名：西遊|");

        // Opening a saved query shows a menu titled with its name; 閱讀 runs the query again.
        Phone.choose("書名：西遊", "確定");
        Phone.waitFor("書名：西遊");
        Phone.choose("閱讀", "確定");
        Phone.waitForList("查詢結果", "西遊記|");

        midlet.display.setCurrent(midlet.getMainMenuList());
        Phone.choose("圖書館館藏查詢", "確定");
        Phone.choose("查詢儲存書目", "確定");
        Phone.choose("書名：西遊", "確定");
        Phone.choose("資訊", "確定");
        String info = ((StringItem) Phone.waitFor("書名：西遊", Form.class).get(0)).getText();
        // The saved URL ends with the searched name as percent-encoded UTF-8 bytes.
        assertTrue(info, info.endsWith("\nURL: http://127.0.0.1:" + Phone.serverPort
                + "/java_final/getName.jsp?book_name=%E8%A5%BF%E9%81%8A"));
        Phone.press("返回");
        Phone.waitFor("書名：西遊");

        // Pressing 取消 on the confirmation keeps the subscription; only 確定 removes it, after which
        // the list shows its placeholder entry.
        Phone.choose("取消訂閱", "確定");
        Phone.waitFor("確認");
        Phone.press("取消");
        Phone.waitForList("訂閱的查詢結果", "書名：西遊|");
        Phone.choose("書名：西遊", "確定");
        Phone.choose("取消訂閱", "確定");
        Phone.waitFor("確認");
        Phone.press("確定");
        Phone.waitForList("訂閱的查詢結果", "沒有任何訂閱項目|");
    }

    @Test
    public void serverThatDoesNotAnswerGivesTheExceptionAlert() throws Exception {
        // Port 0 lets the system pick a free port. The thread accepts each connection and closes
        // it after a second without writing any HTTP response; it stops once close() makes accept
        // throw and isClosed turns true.
        final ServerSocket silent = new ServerSocket(0);
        new Thread(() -> {
            while (!silent.isClosed())
                try (Socket socket = silent.accept()) {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
        }).start();
        RSSFeed feed = new RSSFeed();
        feed.setTitle("silent");
        feed.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/java_final/getName.jsp?book_name=x");
        RMSHandler.saveFeed(feed);
        Phone.choose("圖書館館藏查詢", "確定");
        Phone.choose("查詢儲存書目", "確定");
        Phone.choose("silent", "確定");
        Phone.choose("閱讀", "確定");
        // The empty result list appears, then the alert titled Exception, whose text must start
        // with java.
        Phone.waitForList("查詢結果", "");
        Alert alert = (Alert) Phone.waitFor("Exception");
        assertTrue(alert.getString(), alert.getString().startsWith("java."));
        silent.close();
    }
}
