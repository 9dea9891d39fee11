/*
 * Runs a phone application that shows a splash image once, then a main menu whose choices lead to
 * lazily built screens: FeedsList, AddFeedList and CleanUpList, plus a memory form filled from
 * RMSHandler and a LiberyList. The shared display, the cached screens and the command objects are
 * fields, and commandAction decides where to go by comparing commands by reference and menu
 * entries by their label text. getMainMenuList has to build the menu before an OK command arrives,
 * because the OK branch reads the selection from mainmenulist. confDialog lets other screens show
 * a confirmation form that reports to their own listener.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RSSReaderMIDlet extends MIDlet implements CommandListener 
{
	/**
	* * GUI Constants * 
	*/
	protected final String OK_STRING = "確定";
	protected final String EXIT_STRING = "離開";
	protected final String BACK_STRING = "返回";
	protected final String READ_STRING = "閱讀";
	protected final String CANCEL_STRING = "取消";
	protected final String ADD_STRING = "增加";
	protected final String STOP_STRING = "停止";

	protected final String MAIN_TITLE = "主選單";
	protected final String FEEDS_TITLE = "訂閱的查詢結果";

	protected final String READ_FEEDS_STRING = "閱讀訂閱";
	protected final String ADD_FEED_STRING = "增加訂閱";
	protected final String ADD_LINK_AS_FEED_STRING = "Add link as feed";
	
	protected final String SETTINGS_STRING = "設定";
	protected final String MEMORY_STRING = "記憶體";
	protected final String CLEANUP_STRING = "清除";

	protected final String ADD_URL_STRING = "增加URL";
	protected final String ADD_FROM_OPML_STRING = "Add from OPML";
	protected final String BROWSE_FEEDS_STRING = "從清單中選取";
	
	protected final String FEED_STRING = "訂閱";
	protected final String READ_FEED_STRING = "閱讀";
	protected final String UPDATE_FEED_STRING = "更新";
	protected final String FEED_INFO_STRING = "資訊";
		
	protected final String SOME_FEEDS_STRING = "RSS新聞列表";
	protected final String UPDATING_STRING = "Updating";
	
	protected final String DELETE_ALL_STRING = "刪除所有訂閱的新聞";
	protected final String DELETE_ALL_ITEMS_STRING = "刪除所有文章";
	protected final String LOADING_ITEMS_STRING = "Loading items";	
	protected final String DELETE_ITEMS_STRING = "刪除文章";
	protected final String DELETE_STRING = "取消訂閱";
	protected final String DELETED_STRING = "已刪除";
	protected final String DELETE_ITEMS_1DOLD_STRING = "刪除一天之前的文章";
	protected final String DELETE_ITEMS_2DOLD_STRING = "刪除二天之前的文章";
	protected final String DELETE_ITEMS_1WOLD_STRING = "刪除一星期之前的文章";

	protected final String SURE_DELETE_ALL_STRING = "確定刪除所有訂閱及文章?";
	protected final String SURE_DELETE_ALL_ITEMS_STRING = "確定刪除所有文章?";
	protected final String SURE_DELETE_ITEMS_STRING = "確定刪除這些文章?";
	protected final String SURE_DELETE_FEED_STRING = "確定刪除這個訂閱?";
	
	protected final String NO_FEEDS_ADDED = "沒有任何訂閱項目";
	protected final String CONFIRM_STRING = "確認";

	protected final String HTTP_STRING = "http://"; 
	protected final String KEYING_KEYWORD_STRING = "或輸入關鍵字:"; 
	protected final String KEYING_ISBN_STRING = "或輸入ISBN編號:"; 
	protected final String URL_STRING = "URL:";
	protected final String OPML_URL_STRING = "OPML URL:";
	protected final String TITLE_STRING = "標題:";
	protected final String KEYING_NAME_STRING = "請輸入書名:";
		
	protected final String NEW_IMAGE_FILE = "/images/star1.png";
	protected final String FEEDS_FILE = "/text/feeds.datastream";
	
	protected final int CHECK_SPLASH_DONETIME = 1000;
	protected final int SHOW_LOADING_ITEMS = 10;
	
	protected static final int ITEM_BYTE_ARRAY_LEN = 100;
	protected static final int ITEM_BYTE_ARRAY_INC = 20;
	
	protected final String ALT_TEXT_STRING = "RSSReader";
	protected final String FEED_FILE_ERROR = "Feed file error";

	protected final String OLD_QUERY = "查詢儲存書目";
	protected final String NEW_QUERY = "新輸入查詢";
	
	protected final String SEARCH_LIB = "圖書館館藏查詢";
	protected final String SEARCH_STRING = "查詢";
	protected final String SEARCH_INFO_STRING = "輸入查詢資訊";

	/**
	 * commandAction tests these fields with ==, so a screen must add these exact Command instances
	 * for its commands to be recognised here.
	 */
	protected Command okcommand = new Command(OK_STRING, Command.OK, 1);
	protected Command backcommand = new Command(BACK_STRING, Command.BACK, 1);
	protected Command cancelcommand = new Command(CANCEL_STRING, Command.CANCEL, 1);
	protected Command exitcommand = new Command(EXIT_STRING, Command.EXIT, 1);
	protected Command stopcommand = new Command(STOP_STRING, Command.STOP, 1);
	protected Hashtable feedstable;

	/**
	* * MIDlet variables * 
	*/
	protected Display display;

	/** 
	* * GUI variables * 
	*/
    private List mainmenulist;
    /**
     * These screens are created on first use and reused afterwards, except liberylist, which is
     * replaced each time the library search entry is chosen.
     */
    private FeedsList feedslist;
    private CleanUpList cleanuplist;
    private LiberyList liberylist;
    private AddFeedList addfeedlist;
    private ShowImage showimage;

	/**
	 * Constructor
	 */
	public RSSReaderMIDlet()
	{
	}

	/**
	 * display is null only on the first start, so the splash image appears once; later calls, such
	 * as a resume after pauseApp, go straight to the cached main menu.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		// Splash the logo screen (feature-dependent!)
		if (display == null){
			showimage = new ShowImage("/images/book.png");
			display = Display.getDisplay(this);

			display.setCurrent(showimage);
			// Busy-wait so the splash screen stays visible for a moment
			for (int n=1; n<=2000000;n++)
				;
			display.setCurrent(getMainMenuList());			
			
		}else{
			display.setCurrent(getMainMenuList());
		}
		
	}
	
	public void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		
	}
	
	/**
	 * The OK branch reads the selected label from mainmenulist, not from the displayable passed
	 * in, so okcommand acts as a main menu selection wherever it arrives.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
	    if(command == exitcommand) {
					// destroyApp is called by hand because the platform does not call it when the
					// MIDlet ends itself through notifyDestroyed.
					destroyApp(false);
					notifyDestroyed();
				}else if(command == backcommand){
					display.setCurrent(getMainMenuList());
				}else if(command == okcommand){
					// The choice is matched by label equality, so each appended string must stay
					// identical to its constant, while the menu order can change freely.
					String tmpchoice = mainmenulist.getString(mainmenulist.getSelectedIndex());
					
					if(tmpchoice.equals(READ_FEEDS_STRING)){
						// The first visit builds the feeds list; later visits call update() on the
						// existing instance so it can refresh its contents instead of being
						// rebuilt.
						if(feedslist == null){
							feedslist = new FeedsList(this);
						}else{
							feedslist.update();
						}
						display.setCurrent(feedslist);
					}else if(tmpchoice.equals(ADD_FEED_STRING)){
						if(addfeedlist == null) addfeedlist = new AddFeedList(this);	
						display.setCurrent(addfeedlist);
					}else if(tmpchoice.equals(CLEANUP_STRING)){
						if(cleanuplist == null) cleanuplist = new CleanUpList(this);
						display.setCurrent(cleanuplist);
					}else if(tmpchoice.equals(MEMORY_STRING)){
						// A new form is built on every selection, so the storage statistics from
						// RMSHandler are read fresh each time.
						display.setCurrent(getMemoryForm());
					}else if(tmpchoice.equals(SEARCH_LIB)){
						// A new LiberyList is built on every selection, so nothing from an earlier
						// search screen is kept.
						liberylist = new LiberyList(this);
						display.setCurrent(liberylist);
					}
				}	
	}
   
    /**
     * The menu is built once and cached, so every back command and every resume shows the same
     * instance with its current selection.
     */
    public List getMainMenuList(){
    	if (mainmenulist == null){
			mainmenulist = new List(MAIN_TITLE, List.IMPLICIT);
			Image newimage;
			try {
				newimage = Image.createImage("/images/star3.png");
			} catch (IOException e) {
				// If the icon cannot be loaded, the entries are appended with a null image, which
				// List accepts, and they show as text only.
				newimage = null;
			}

			// The append order sets only the on-screen order; dispatch depends on the labels, not
			// on the indices.
			mainmenulist.append(SEARCH_LIB, newimage);
			mainmenulist.append(MEMORY_STRING, newimage);
			mainmenulist.append(READ_FEEDS_STRING, newimage);
			mainmenulist.append(ADD_FEED_STRING, newimage);
			mainmenulist.append(CLEANUP_STRING, newimage);

			mainmenulist.addCommand(exitcommand);
			mainmenulist.addCommand(okcommand);

			// Both menu commands are routed to commandAction on this MIDlet.
			mainmenulist.setCommandListener(this);
    	}
    	return mainmenulist;
    }

    /** 
     * Display the current memory statistics if required. */ 
     public Form getMemoryForm() {
		// The back command on this form brings commandAction back to the main menu, and the form
		// is then dropped.
		Form memform = new Form(MEMORY_STRING);
		memform.append(RMSHandler.getRMSInfo());
		memform.addCommand(backcommand);
		memform.setCommandListener(this);
		return memform;
    }
    
	/**
	  * Display a dialog asking for confirmation. Sets a command listener for it 
	  * */
	protected void confDialog(String question, CommandListener listener,
			                  Command firstCommand, Command secondCommand) 
	{
		// The caller provides the listener and both commands, so the caller must handle each
		// answer and move the display away from this form.
		Form qform = new Form(CONFIRM_STRING);
		qform.append(question);
		qform.addCommand(firstCommand);
		qform.addCommand(secondCommand);
		qform.setCommandListener(listener);
		display.setCurrent(qform);
	}

}
