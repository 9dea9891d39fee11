/*
 * Lists the titles of subscribed feeds from RMSHandler's lookup table and runs a small per-feed
 * flow: an options list (read, info, unsubscribe), an info form and a delete confirmation. This
 * object listens for commands from itself, the options list, the info form and the confirmation
 * dialog, so screenstate records which one is current. Choosing a title loads its RSSFeed into
 * currentfeed, which the options, info and delete steps all use, so a title must be chosen before
 * them. update() rebuilds the entries and refreshes midlet.feedstable.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FeedsList extends List implements CommandListener {
    
    private int FEED_LIST_SCREEN = 0;
    private int FEED_OPTIONS_SCREEN = 1;
    private int FEED_INFO_SCREEN = 2;
    private int DELETE_ALL_ITEMS_SCREEN = 3;
    private int DELETE_FEED_SCREEN = 4;
    private int FEED_UPDATE_SCREEN = 5;
    
    private RSSReaderMIDlet midlet;
    
    private int screenstate;
    private List feedoptionslist;
    /**
     * Label of the read option, set in getFeedOptionsList and compared against the chosen entry in
     * commandAction.
     */
    private String readfeedstring;
    
    private RSSFeed currentfeed;
    private RSSUpdater updater;
    
    private Form feedinfoform;
    
    /**
     * Creates a new list of feeds subscribed in the feedstable
     */
    public FeedsList(RSSReaderMIDlet newmidlet) {
        super("訂閱的查詢結果", List.IMPLICIT);
        midlet = newmidlet;
        
        currentfeed = null;
        // Add an event listener so user can view the options for this feed
        addCommand(midlet.backcommand);
        setCommandListener(this);
        screenstate = FEED_LIST_SCREEN;
        update();
    }
    
    /**
     * Command listener for incoming commands from this List
     */
    public void commandAction(Command c, Displayable d) {
        // Back and cancel behave alike: from the info form they return to the options list; from
        // the options list or the delete confirmation they return to a refreshed feed list.
        if(c == midlet.backcommand || c == midlet.cancelcommand) {
            if(screenstate == FEED_LIST_SCREEN) {
                midlet.display.setCurrent(midlet.getMainMenuList());
            }
            else if(screenstate == FEED_INFO_SCREEN ||
                    screenstate == DELETE_ALL_ITEMS_SCREEN) {
                screenstate = FEED_OPTIONS_SCREEN;
                midlet.display.setCurrent(feedoptionslist);
            }
            else {
                // Refresh the feeds table and return to the feed list
                screenstate = FEED_LIST_SCREEN;
                update();
                midlet.display.setCurrent(this);
            }
            return;
        }
        else if(c == midlet.okcommand) {
            if(screenstate == FEED_LIST_SCREEN) {
                String tmpchoice = getString(getSelectedIndex());
                // The lookup table maps each title to an Integer record id, which loadFeed uses to
                // read the stored feed.
                int feedid = ((Integer)midlet.feedstable.get(tmpchoice)).intValue();
                
                // Load the feed from RMS
                currentfeed = RMSHandler.loadFeed(feedid);
                
                screenstate = FEED_OPTIONS_SCREEN;
                midlet.display.setCurrent(getFeedOptionsList());
            }
            else if(screenstate == FEED_OPTIONS_SCREEN) {
                String tmpchoice = feedoptionslist.getString(feedoptionslist.getSelectedIndex());
                if(tmpchoice.equals(readfeedstring)) {
                    // Update = open an updater
                    updater = new RSSUpdater(midlet, currentfeed.getUrl(), "", "", "");
                    // Switch the display to the new updater titlelist
                    midlet.display.setCurrent(updater.getTitleList());
                }else if(tmpchoice.equals("資訊")) {
                    screenstate = FEED_INFO_SCREEN;
                    midlet.display.setCurrent(getFeedInfoForm());
                } else if(tmpchoice.equals("取消訂閱")) {
                    screenstate = DELETE_FEED_SCREEN;
                    midlet.confDialog( "確定刪除這個訂閱?", 
                                      this,
                                      midlet.okcommand,
                                      midlet.cancelcommand);
                }
            }
            else if(screenstate == DELETE_FEED_SCREEN) {
                // Reached by OK in the confirmation dialog; the list is rebuilt so the deleted
                // title disappears.
                RMSHandler.deleteFeed(currentfeed);
                update();
                screenstate = FEED_LIST_SCREEN;
                midlet.display.setCurrent(this);
            }
        }
    }
    
    protected void update() {
        screenstate = FEED_LIST_SCREEN;
        // Delete the old list of cached feeds
        int feeds = this.size();
        // Deleting index 0 size() times empties the list, because each removal shifts the rest
        // down; with 3 entries that is three delete(0) calls.
        if(feeds > 0) {
            for(int i=0; i<feeds; ++i)
                this.delete(0);
        }
        // Load the feeds table that holds the info of
            // each feed that the user subscribes to
           
        this.removeCommand(midlet.okcommand);
        // OK is removed first and added back only when feeds exist, so the placeholder entry
        // offers no OK.
        midlet.feedstable = RMSHandler.getFeedsLookupTable();
        if( midlet.feedstable == null || 
            midlet.feedstable.isEmpty() ) {
            append("沒有任何訂閱項目",null);
        }
        else {
            addCommand(midlet.okcommand);
            // Entries appear in Hashtable enumeration order, not in the order they were
            // subscribed.
            Enumeration feedenum = midlet.feedstable.keys();
            Image newimage;
            try {
                // If the icon fails to load, entries are appended without an image.
                newimage = Image.createImage("/images/star3.png");
            }catch(IOException e) { newimage = null; };
            while(feedenum.hasMoreElements()) {
                append((String)feedenum.nextElement(), newimage);
            }
        }
    }
    
    /**
     * Gets the feed options list
     */
    protected List getFeedOptionsList() {
        if(feedoptionslist == null) {
            // Created once and reused; later calls clear the entries and retitle the list for the
            // current feed.
            feedoptionslist = new List(currentfeed.getTitle(), List.IMPLICIT);
            // Add an event listener so user can view the options for this feed
            feedoptionslist.addCommand(midlet.backcommand);
            feedoptionslist.addCommand(midlet.okcommand);
            feedoptionslist.setCommandListener(this);
        }
        else {
            while(feedoptionslist.size() > 0)
                feedoptionslist.delete(0);
            feedoptionslist.setTitle(currentfeed.getTitle());
        }
        
        // These labels must match the strings commandAction compares against.
        readfeedstring = "閱讀";
        Image optionImage;
        try {
            optionImage = Image.createImage("/images/star3.png");
        }catch(IOException e) { optionImage = null; };
        
        feedoptionslist.append(readfeedstring, optionImage);
        feedoptionslist.append("資訊",optionImage);
        feedoptionslist.append("取消訂閱",optionImage);
        return feedoptionslist;
    }
    
    /**
     * Gets the info form for feeds
     */
    private Form getFeedInfoForm() {
        if(feedinfoform == null) {
            feedinfoform = new Form(currentfeed.getTitle());
            feedinfoform.addCommand(midlet.backcommand);
            feedinfoform.setCommandListener(this);
        } else feedinfoform.setTitle(currentfeed.getTitle());
        // Cleared each time so the form shows one item, for the current feed only.
        while(feedinfoform.size() > 0)
            feedinfoform.delete(0);
        String feedinfo = "Description: " + currentfeed.getDescription();
        feedinfo += "\nLast update: ";
        // A positive time is printed as a raw number; zero or less shows "(never)".
        if(currentfeed.getLastUpdateTime() > 0)
            feedinfo += currentfeed.getLastUpdateTime();
        else feedinfo += "(never)";
        feedinfo += "\nMin update: " + currentfeed.getMinsBetweenUpdates() + "mins";
        feedinfo += "\nLast build: " + currentfeed.getLastBuildDate();
        feedinfo += "\nLast size: ";
        if(currentfeed.getLastFeedLen() > 0)
            feedinfo += currentfeed.getLastFeedLen() + "b";
        else feedinfo += "-";
        feedinfo += "\nURL: " + currentfeed.getUrl();
        feedinfoform.append(feedinfo);
        return feedinfoform;
    }
}
