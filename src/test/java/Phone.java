import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real RSSReaderMIDlet once in the headless emulator and
 * presses its soft keys as the phone does.
 */
public class Phone {
    static RSSReaderMIDlet midlet;

    /** Starts the MIDlet on first call; the start must end on the main menu. */
    static RSSReaderMIDlet start() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "RSSReaderMIDlet"});
            midlet = (RSSReaderMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor("主選單");
        }
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void press(Command command) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
    }

    /** Waits until the screen titled title is shown, and returns it. */
    static Displayable waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle()))
                return d;
            Thread.sleep(100);
        }
        throw new AssertionError("screen " + title + " not shown; shown: "
                + (current() == null ? null : current().getTitle()));
    }

    /** Selects entry on the list shown and presses command. */
    static void choose(String entry, Command command) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry))
                list.setSelectedIndex(i, true);
        press(command);
    }

    static String entries(List list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
            sb.append(list.getString(i)).append('|');
        return sb.toString();
    }
}
