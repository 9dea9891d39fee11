/*
 * A library search menu: one entry opens a form for a book name, keyword or ISBN, the other opens
 * the saved FeedsList. Searching builds a query URL on the server named by the "Library-Server"
 * application property, hands it to a new RSSUpdater and shows that updater's title list. Only the
 * first non-empty field, in the order name, keyword, ISBN, picks the server page, and encode turns
 * the value into a URL query string. The form and the FeedsList are created on first use and
 * reused.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class LiberyList extends List implements CommandListener {
    
    private int SEARCH_LIB_SCREEN = 0;
    /**
     * Set both for the search form and for the saved list, so back from either returns to this
     * menu.
     */
    private int ISBN_NAME_SCREEN = 1;
    
    private RSSReaderMIDlet midlet;
    
    private int screenstate;
    
    private Form addurlform;
    private TextField isbn_field;
    private TextField name_field;
    private TextField keyword_field;
    private RSSUpdater updater;
    
    private List feedlist;
    private Command addcommand;
    private Hashtable feedtable;
    
    /**
     * Created on first request and refreshed with update() on later ones.
     */
    private FeedsList feedslist;    
    /**
     * Constructor for LiberyList
     */
    public LiberyList(RSSReaderMIDlet newmidlet) {
        super("圖書館館藏查詢", List.IMPLICIT);
        midlet = newmidlet;

        
        addcommand = new Command("查詢", Command.OK, 1);
        
        // Load the options lists' commands
        this.addCommand(midlet.backcommand);
        this.addCommand(midlet.okcommand);
        this.setCommandListener(this);
        
        screenstate = SEARCH_LIB_SCREEN;
        Image newimage;
        try {
            newimage = Image.createImage("/images/star3.png");
        }catch(IOException e) { newimage = null; };

        append("新輸入查詢", newimage);
        append("查詢儲存書目", newimage);
    }
    
    /**
     * Command action for LiberyList
     */
    public void commandAction(Command c, Displayable d) {
        if(c == midlet.backcommand) {
            if(screenstate == SEARCH_LIB_SCREEN) {
                midlet.display.setCurrent(midlet.getMainMenuList());
                return;
            }
            else {
                screenstate = SEARCH_LIB_SCREEN;
                midlet.display.setCurrent(this);
                return;
            }
        }
        else if(c == midlet.okcommand) {
            if(screenstate == SEARCH_LIB_SCREEN) {
                String tmpchoice = getString(getSelectedIndex());
                if(tmpchoice.equals("新輸入查詢")) {
                    screenstate = ISBN_NAME_SCREEN;
                    midlet.display.setCurrent(getNameISBNForm());
                }
                else if(tmpchoice.equals("查詢儲存書目")) {
                    screenstate = ISBN_NAME_SCREEN;
                    if(feedslist == null)
                        feedslist = new FeedsList(midlet);
                    else
                        feedslist.update();
                    midlet.display.setCurrent(feedslist);
                }
                return;
            }
        }
        else if(c == addcommand) {
	    String book_isbn = isbn_field.getString().toString();
            String book_name = name_field.getString().toString();
            String book_keyword = keyword_field.getString().toString();
            // If all three fields are empty the URL stays an empty string and is passed to
            // RSSUpdater as it is.
            String url = new String();
            // Example: name "java" with ISBN "123" requests getName.jsp?book_name=java and leaves
            // the ISBN out of the URL.
            if (!book_name.equals("")) {
                url="http://"+midlet.getAppProperty("Library-Server")+"/java_final/getName.jsp?book_name="+encode(book_name);
            } else if (!book_keyword.equals("")) {
                url="http://"+midlet.getAppProperty("Library-Server")+"/java_final/getKeyword.jsp?book_keyword="+encode(book_keyword);
            } else if (!book_isbn.equals("")) {
                url="http://"+midlet.getAppProperty("Library-Server")+"/java_final/getIsbn.jsp?book_isbn="+encode(book_isbn);
            }
            // All three raw field values go to the updater whichever one built the URL.
            updater = new RSSUpdater(midlet, url, book_name, book_isbn, book_keyword);
            midlet.display.setCurrent(updater.getTitleList());
            return;

        }

    }
    
    /**
     * Returns the form that allows users to search book
     */
    private Form getNameISBNForm() {
        // Built once, so typed values stay in the fields between searches.
        if(addurlform == null) {
            name_field = new TextField("請輸入書名:",
                                      "",
                                      64,
                                      TextField.ANY);
            keyword_field = new TextField("或輸入關鍵字:",
                                      "",
                                      64,
                                      TextField.ANY);
            isbn_field = new TextField("或輸入ISBN編號:",
                                     "",
                                     256,
                                     TextField.ANY);
            addurlform = new Form("輸入查詢資訊");
            addurlform.addCommand(midlet.backcommand);
            addurlform.addCommand(addcommand);
            addurlform.setCommandListener(this);
            
            addurlform.append(name_field);
            addurlform.append(keyword_field);
            addurlform.append(isbn_field);
        }
        return addurlform;
    }

    /**
     * Returns text as a URL query value: UTF-8 bytes as %XX, a space as '+'
     */
    private static String encode(String text) {
        byte[] bytes;
        try {
            // Falls back to the platform default charset if UTF-8 is not supported.
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255; for example the UTF-8 byte 0xC3 is -61
            // as a byte and 195 after masking.
            int b = bytes[i] & 0xff;
            // Letters, digits and "-_.*" are copied as they are, a space becomes '+', and every
            // other byte becomes %XX; for example "a b/c" gives "a+b%2Fc".
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
                sb.append((char) b);
            else if (b == ' ')
                sb.append('+');
            else
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
        }
        return sb.toString();
    }
    

}
