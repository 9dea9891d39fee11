/*
 * Checks, from an emptied record store, that the main menu shows its five entries in order and
 * that the 記憶體 screen shows record-store and heap figures, then returns to the menu on 返回.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
    RSSReaderMIDlet midlet;

    @Before
    public void toMainMenu() throws Exception {
        midlet = Phone.onMainMenu();
    }

    @Test
    public void startEndsOnTheMainMenu() throws Exception {
        List menu = (List) Phone.waitFor("主選單");
        assertEquals("圖書館館藏查詢|記憶體|閱讀訂閱|增加訂閱|清除|", Phone.entries(menu));
    }

    @Test
    public void memoryShowsRecordStoreAndHeapThenBackReturns() throws Exception {
        Phone.choose("記憶體", "確定");
        Form form = (Form) Phone.waitFor("記憶體");
        String text = ((StringItem) form.get(0)).getText();
        // (?s) lets the pattern span lines, and each \\d+ accepts whatever count or size is
        // reported.
        assertTrue(text, text.matches("(?s)資料庫\n  新聞項目: \\d+ 項\n  剩餘空間: \\d+kb\n記憶體\n  使用量: \\d+kb\n  剩餘空間: \\d+kb"));
        Phone.press("返回");
        Phone.waitFor("主選單");
    }
}
