/*
 * A menu for subscribing to feeds, either by typing a title and URL into a form or by checking
 * entries in a list read from a bundled resource. One commandAction handles the back, OK and add
 * commands for this menu, the form and the pick list, and screenstate tells it which screen is
 * showing. Adding reloads the stored lookup table from RMSHandler to reject titles that already
 * exist, saves each new RSSFeed through RMSHandler.saveFeed, then shows an alert that leads back
 * to this menu. The form and the pick list are built on first use and kept for later visits.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Menu list for adding new feeds.
 */
public class AddFeedList extends List implements CommandListener {
    
    // State numbers
    private int ADD_FEED_SCREEN = 0;
    /**
     * Set while the URL form is showing; BROWSE_FEEDS_SCREEN below marks the multiple-choice pick
     * list.
     */
    private int ADD_URL_SCREEN = 1;
    private int BROWSE_FEEDS_SCREEN = 2;
    
    // Parent midlet
    private RSSReaderMIDlet midlet;
    
    // Current state number
    private int screenstate;
    
    // Adding feed info form
    private Form addurlform;
    /**
     * Created together with the form in getAddUrlForm, so they are null until that form has been
     * requested; the add command reads both.
     */
    private TextField feed_title;
    private TextField feed_url;
    
    // Select feed list
    private List feedlist;
    /**
     * Attached only to the URL form and to the pick list after a successful load, and routed back
     * to this object's commandAction.
     */
    private Command addcommand;
    /**
     * Maps each title read from the bundled resource to its URL; the add handler uses it to find
     * the URL of a checked title.
     */
    private Hashtable feedtable;
    
    /**
     * Constructor for AddFeedList
     */
    public AddFeedList(RSSReaderMIDlet newmidlet) {
        super("增加訂閱", List.IMPLICIT);
        midlet = newmidlet;
        
        addcommand = new Command("增加", Command.OK, 1);
        
        // Load the options lists' commands
        this.addCommand(midlet.backcommand);
        this.addCommand(midlet.okcommand);
        // This object is also the listener for the form and the pick list, so every screen's
        // commands arrive in the same commandAction.
        this.setCommandListener(this);
        
        screenstate = ADD_FEED_SCREEN;
        append("增加URL", null);
        append("從清單中選取", null);
    }
    
    /**
     * Command action for AddFeedList
     */
    public void commandAction(Command c, Displayable d) {
        // Back from a sub-screen resets the state and returns to this menu; back from this menu
        // goes to the main menu.
        if(c == midlet.backcommand) {
            if(screenstate == ADD_FEED_SCREEN) {
                midlet.display.setCurrent(midlet.getMainMenuList());
                return;
            }
            else {
                screenstate = ADD_FEED_SCREEN;
                midlet.display.setCurrent(this);
                return;
            }
        }
        else if(c == midlet.okcommand) {
            if(screenstate == ADD_FEED_SCREEN) {
                // The choice is matched by its text, so these strings must stay identical to the
                // ones appended in the constructor.
                String tmpchoice = getString(getSelectedIndex());
                if(tmpchoice.equals("增加URL")) {
                    screenstate = ADD_URL_SCREEN;
                    midlet.display.setCurrent(getAddUrlForm());
                } else if(tmpchoice.equals("從清單中選取")) {
                    screenstate = BROWSE_FEEDS_SCREEN;
                    midlet.display.setCurrent(getBrowseFeedsList());
                }
                return;
            }
        }
        else if(c == addcommand) {
            // To use as a return value. 
            // Positive: number of feeds added successfully
            // Negative: error code
            int addedfeeds = 0;
            
            // Reloaded before each add so the duplicate check sees feeds saved earlier; it may be
            // null when nothing is stored, and both checks allow for that.
            midlet.feedstable = RMSHandler.getFeedsLookupTable();
            
            if(screenstate == ADD_URL_SCREEN) {
                String newTitle = feed_title.getString().toString();
                // check repeat title
                if( (midlet.feedstable != null) && 
                    (midlet.feedstable.get(newTitle) != null) ) {
                    // -1 marks a duplicate title; nothing is saved and the fields keep their text
                    // so the user can change the title.
                    addedfeeds = -1;
                } else {
                    String newurl = feed_url.getString().toString();
                    RSSFeed newfeed = new RSSFeed();
                    newfeed.setTitle(newTitle);
                    newfeed.setUrl(newurl);
                    RMSHandler.saveFeed(newfeed);
                    ++addedfeeds;
                    // For next time input
                    feed_title.setString("");
                    feed_url.setString("http://");
                }
            }
            else if(screenstate == BROWSE_FEEDS_SCREEN) {
                midlet.feedstable = RMSHandler.getFeedsLookupTable();
                int feeds = feedlist.size();
                for(int i=0; i<feeds; ++i) {
                    // Each checked entry is unchecked whether or not it gets saved, so the list
                    // starts clear on the next visit.
                    if(feedlist.isSelected(i)) {
                        // For next time input
                        feedlist.setSelectedIndex(i, false);
                        // check repeat title
                        if( (midlet.feedstable == null) || 
                            (midlet.feedstable.get(feedlist.getString(i)) == null)) {
                            // Saved only when the title is not already subscribed; for example,
                            // three checked entries with one already stored give addedfeeds = 2
                            // and a success alert showing 2.
                            RSSFeed newfeed = new RSSFeed();
                            newfeed.setTitle(feedlist.getString(i));
                            newfeed.setUrl((String)feedtable.get(feedlist.getString(i)));
                            RMSHandler.saveFeed(newfeed);
                            ++addedfeeds;
                        }
                    }
                }
            }
                
            Alert addalert;
            // A positive count means success and -1 means a duplicate typed title; 0 falls to the
            // generic error, for example when nothing was checked or every checked title was
            // already subscribed.
            if(addedfeeds > 0) {
                addalert = new Alert("新增成功",
                                     "已增加" + addedfeeds + "項新聞",
                                     null,
                                     AlertType.INFO);
            } else if(addedfeeds == -1) {
                addalert = new Alert("新增失敗",
                                     "已有相同的標題名稱存在",
                                     null,
                                     AlertType.ERROR);
            } else {
                addalert = new Alert("新增失敗",
                                     "新增錯誤",
                                     null,
                                     AlertType.ERROR);
            }
            
            // The alert stays until dismissed, then shows this menu; the state is reset first so
            // that back from the menu leads to the main menu.
            addalert.setTimeout(Alert.FOREVER);
            screenstate = ADD_FEED_SCREEN;
            midlet.display.setCurrent(addalert, this);
            return;
        }
    }
    
    /**
     * Returns the form that allows users to add a feed via its URL
     */
    private Form getAddUrlForm() {
        // Built once; later calls return the same form with whatever the fields currently hold.
        if(addurlform == null) {
            feed_title = new TextField("標題:",
                                      "",
                                      64,
                                      TextField.ANY);
            feed_url = new TextField("URL:",
                                     "http://",
                                     256,
                                     TextField.URL);
            addurlform = new Form("增加URL");
            addurlform.addCommand(midlet.backcommand);
            addurlform.addCommand(addcommand);
            addurlform.setCommandListener(this);
            
            addurlform.append(feed_title);
            addurlform.append(feed_url);
        }
        return addurlform;
    }
    
    /**
     * Gets the list of feeds
     */
    private List getBrowseFeedsList() {
        // Built once; later calls return the same list, whose checks the add handler has already
        // cleared.
        if(feedlist != null) return feedlist;
        feedlist = new List("RSS新聞列表", List.MULTIPLE);
        feedlist.addCommand(midlet.backcommand);
        feedlist.setCommandListener(this);
        
        try {
            // Load the list of available feeds from the bundled resource file
            // for the users to select
            DataInputStream dis = new DataInputStream(
                          this.getClass().getResourceAsStream("/text/feeds.datastream"));
            // The resource is a sequence of UTF string pairs, title then URL, and the loop stops
            // at the first empty title.
            String title = dis.readUTF();
            feedtable = new Hashtable();
            while(!title.equals("")) {
                feedtable.put(title, dis.readUTF());
                feedlist.append(title, null);
                title = dis.readUTF();
            }
            dis.close();
            // Added only after the whole resource has been read, so on failure the list holds just
            // the error entry and has no add command.
            feedlist.addCommand(addcommand);
            return feedlist;
        } catch(Exception e) {
            // Any exception, including the one thrown when the resource is missing and the stream
            // is null, leaves a single error entry in the list.
            e.printStackTrace();
            feedlist.append("Feed file error",null);
            return feedlist;
        }
    }
}
