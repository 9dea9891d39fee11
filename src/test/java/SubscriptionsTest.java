/*
 * Covers adding subscriptions by URL and from the bundled list, reading one, refusing duplicates
 * and clearing them all, each test starting from an emptied record store. addUrl and addFromList
 * go through the main menu each time and return the text of the alert current right after the add
 * key is pressed. Phone.press calls commandAction on the test thread, so that alert must already
 * be shown, with no wait.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SubscriptionsTest {
    RSSReaderMIDlet midlet;

    @Before
    public void emptyStoreOnMainMenu() throws Exception {
        midlet = Phone.onMainMenu();
    }

    void toMainMenu() throws Exception {
        // Only switches screens; unlike Phone.onMainMenu, it keeps the record store.
        midlet.display.setCurrent(midlet.getMainMenuList());
        Phone.waitFor("主選單");
    }

    String addUrl(String title, String url) throws Exception {
        toMainMenu();
        Phone.choose("增加訂閱", "確定");
        Phone.choose("增加URL", "確定");
        Form form = Phone.waitFor("增加URL", Form.class);
        ((TextField) form.get(0)).setString(title);
        ((TextField) form.get(1)).setString(url);
        Phone.press("增加");
        return ((Alert) Phone.current()).getString();
    }

    String addFromList(int first, int second) throws Exception {
        toMainMenu();
        Phone.choose("增加訂閱", "確定");
        Phone.choose("從清單中選取", "確定");
        // The bundled list must show these six entries in order, so index 1 is BBC 中文網 and index 4
        // is The Guardian - World.
        List list = Phone.waitForList("RSS新聞列表", "BBC News - World|BBC 中文網|NYT > World News|NPR News|"
                + "The Guardian - World|NASA Breaking News|");
        // Two setSelectedIndex calls with true leave both entries marked, which requires a list
        // that allows multiple selection.
        list.setSelectedIndex(first, true);
        list.setSelectedIndex(second, true);
        Phone.press("增加");
        return ((Alert) Phone.current()).getString();
    }

    @Test
    public void addedUrlIsListedReadAndTheSameTitleRefused() throws Exception {
        String url = "http://127.0.0.1:" + Phone.serverPort + "/java_final/getIsbn.jsp?book_isbn=9780134685991";
        assertEquals("已增加1項新聞", addUrl("Java books", url));
        toMainMenu();
        Phone.choose("閱讀訂閱", "確定");
        Phone.waitForList("訂閱的查詢結果", "Java books|");
        Phone.choose("Java books", "確定");
        Phone.choose("閱讀", "確定");
        // The URL points at getIsbn.jsp, where LibraryServer matches the ISBN exactly, giving one
        // book.
        Phone.waitForList("查詢結果", "Effective Java|");

        toMainMenu();
        Phone.choose("閱讀訂閱", "確定");
        Phone.choose("Java books", "確定");
        Phone.waitForList("Java books", "閱讀|資訊|取消訂閱|");

        // The second add is refused on the title alone, with the same URL and no store reset in
        // between.
        assertEquals("已有相同的標題名稱存在", addUrl("Java books", url));
    }

    @Test
    public void bundledFeedsAreAddedOnceEach() throws Exception {
        assertEquals("已增加2項新聞", addFromList(1, 4));
        assertEquals(2, RMSHandler.getFeedsLookupTable().size());
        // Adding the same two feeds again gives 新增錯誤 and leaves the table at two keys.
        assertEquals("新增錯誤", addFromList(1, 4));
        // TreeSet sorts the keys, so the check does not depend on the table's iteration order.
        assertEquals("[BBC 中文網, The Guardian - World]",
                new java.util.TreeSet<Object>(RMSHandler.getFeedsLookupTable().keySet()).toString());
    }

    @Test
    public void cleanUpDeletesEverySubscriptionAndCountsThem() throws Exception {
        // Indices 0 and 3 pick BBC News - World and NPR News, so the clear reports 2; the expected
        // alert text ends with a space.
        addFromList(0, 3);
        toMainMenu();
        Phone.choose("清除", "確定");
        Phone.choose("刪除所有訂閱的新聞", "確定");
        Phone.waitFor("確認");
        Phone.press("確定");
        assertEquals("已刪除 2 個已訂閱的新聞 ", ((Alert) Phone.waitFor("已刪除")).getString());
        toMainMenu();
        Phone.choose("閱讀訂閱", "確定");
        Phone.waitForList("訂閱的查詢結果", "沒有任何訂閱項目|");
    }
}
