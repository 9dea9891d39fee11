/*
 * A one-option menu that deletes every stored subscription after a confirmation step. The first OK
 * on the option sets DELETE_ALL and opens midlet.confDialog with the shared OK and cancel
 * commands. An OK that arrives while the state is DELETE_ALL calls RMSHandler.deleteAll and shows
 * the text it returns in an alert that leads back here. Cancel returns to this list and resets the
 * state.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Menu list for removing subscriptions.
 */
public class CleanUpList extends List implements CommandListener {
    
    // State numbers
    private final int NO_STATE = 0;
    private final int DELETE_ALL = 1;
    
    // Parent midlet
    private RSSReaderMIDlet midlet;
    
    // Current state number
    private int state;
        
    /**
     * Constructor for CleanUpList. Creates a menu-like interface.
     */
    public CleanUpList(RSSReaderMIDlet newmidlet) {
        super("取消訂閱", List.IMPLICIT);
        midlet = newmidlet;
        
        // Load the options lists' commands
        addCommand(midlet.backcommand);
        addCommand(midlet.okcommand);
        setCommandListener(this);
        
        state = NO_STATE;
        
        append("刪除所有訂閱的新聞",null);
    }
    
    /**
     * Command listener for incoming commands from this List
     */
    public void commandAction(Command c, Displayable d) {
        if(c == midlet.backcommand) {
            midlet.display.setCurrent(midlet.getMainMenuList());
        }
        else if(c == midlet.cancelcommand) {
            midlet.display.setCurrent(this);
            state = NO_STATE;
        }
        else if(c == midlet.okcommand) {
            String tmpchoice = getString(getSelectedIndex());
            String deltext = null;
            // Built on every OK but shown only when a deletion produced text.
            Alert newalert = new Alert("已刪除");
            newalert.setTimeout(Alert.FOREVER);
            newalert.setType(AlertType.INFO);
            // Delete only after the user has confirmed
            if (state == DELETE_ALL)
                deltext = RMSHandler.deleteAll();
            else if(tmpchoice.equals("刪除所有訂閱的新聞")) {
                state = DELETE_ALL;
                midlet.confDialog("確定刪除所有訂閱及文章?", this, midlet.okcommand, midlet.cancelcommand);
            }
            // deltext is non-null only on the confirmed pass where deleteAll returned text; the
            // state is reset so the next OK asks for confirmation again.
            if(deltext != null) {
                state = NO_STATE;
                newalert.setString(deltext);
                midlet.display.setCurrent(newalert, this);
            }
        }
    }
}
