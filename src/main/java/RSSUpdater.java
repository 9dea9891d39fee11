/*
 * Shows the results of a book search feed as a selectable list. getTitleList puts up a connecting
 * form, builds the result list with back and subscribe commands, and hands the URL to an RSSParser
 * that reports back through itemParsed and exception. Each parsed item adds a list row and stores
 * its description in a parallel vector, so row i matches description i. Selecting a row shows its
 * description; subscribing passes the URL to RMSHandler.saveFeed as a feed.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class RSSUpdater extends List implements CommandListener, RSSListener {
    private List mTitleList;
    private String url;
    private String book_name;
    private String book_isbn;
    private String book_keyword;
    private boolean mInitialized;
    private Vector mTitles;
    /**
     * Holds one description per appended row, in parse order, and is read by row index on
     * selection.
     */
    private Vector mDescriptions;
    private Gauge msg;
    
    private LiberyList liberylist; 
    private Command    backcommand;
    private Command mDetailsCommand;
    private Command saveCommand;
    private RSSReaderMIDlet midlet;

    public RSSUpdater(RSSReaderMIDlet newmidlet, String newUrl, String newbook_name, String newbook_isbn, String newbook_keyword) 
    {
        super("查詢結果", List.IMPLICIT);

        midlet = newmidlet;
        url = newUrl;
        book_name = newbook_name;
        book_isbn = newbook_isbn;
        book_keyword = newbook_keyword;
        mInitialized = false;
        mTitles = new Vector();
        mDescriptions = new Vector();
    }
    
    /**
     * mTitleList and both commands are created here, and commandAction compares commands by
     * reference, so it must be called before the list's commands can be handled.
     */
    public List getTitleList() {
        // Show a connecting screen while the feed is parsed
        Form form = new Form("Connecting...");
        midlet.display.setCurrent(form);

        mTitleList = new List("查詢結果", List.IMPLICIT);
        
        saveCommand = new Command("訂閱結果", Command.OK, 0);
        
        backcommand = new Command("回查詢頁", Command.BACK, 0);
        mTitleList.addCommand(backcommand);
        
        mTitleList.addCommand(saveCommand);
        mTitleList.setCommandListener(this);

        RSSParser parser = new RSSParser();
        parser.setRSSListener(this);
        parser.parse(url);

        mInitialized = true;

        return mTitleList;
    }
    
    public void commandAction(Command c, Displayable d) 
    {
        if(c == backcommand)
        {
            // The search screen is created on the first back press and reused on later ones.
            if (liberylist == null) {
              liberylist = new LiberyList(midlet);
        	}
            midlet.display.setCurrent(liberylist);
        }
    	else if (c == List.SELECT_COMMAND) {
            int selection = mTitleList.getSelectedIndex();
            // -1 means no row is selected, as when the feed produced no items.
            if (selection == -1) {
                return;
            }
            String description = (String)mDescriptions.elementAt(selection);
            Alert showAlert = new Alert("新聞", description, null, AlertType.INFO);
            showAlert.setTimeout(Alert.FOREVER);
            midlet.display.setCurrent(showAlert, mTitleList);
        } 
    	else if (c == saveCommand) 
    	{
    		RSSFeed newfeed = new RSSFeed();
    		// The title comes from the first non-empty field of name, ISBN and keyword. With an
    		// empty name and ISBN "123" it becomes "ISBN：123". If all three are empty no title is
    		// set, and a null field throws NullPointerException here.
    		if(!book_name.equals(""))
    			newfeed.setTitle("書名："+book_name);
    		else if(!book_isbn.equals(""))
    			newfeed.setTitle("ISBN："+book_isbn);
    		else if(!book_keyword.equals(""))
    			newfeed.setTitle("關鍵字：" + book_keyword);
	        newfeed.setUrl(url);
	        RMSHandler.saveFeed(newfeed);
	        
	        Alert showAlert = new Alert("訂閱結果", "訂閱查詢結果完成", null, AlertType.INFO);
            showAlert.setTimeout(Alert.FOREVER);
            midlet.display.setCurrent(showAlert, mTitleList);
        	
        } 
    }

	public void itemParsed(String title, String description, String link,
			String builddate) 
	{
        mTitles.addElement(title);
        // The build date is joined to the description with no separator.
        description = builddate + description;
        mDescriptions.addElement(description);
        
        // The first item replaces the connecting form with the result list.
        midlet.display.setCurrent(mTitleList);

        Image newimage;
		try {
			// On IOException the row is appended without an icon.
			newimage = Image.createImage("/images/star2.png");
		} catch (IOException e) {
			newimage = null;
		}
        
        mTitleList.append(title, newimage);

	}

	public void exception(IOException ioe)
	{
        // show the exception
        Alert a = new Alert("Exception", ioe.toString(), null, null);
        a.setTimeout(Alert.FOREVER);
        // Dismissing the alert returns to the result list.
        midlet.display.setCurrent(a, mTitleList);
	}
}
