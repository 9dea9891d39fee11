import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the library stand-in and the real RSSReaderMIDlet, pointed at it,
 * once in the headless emulator, and presses the soft keys as the phone does.
 */
public class Phone {
    /**
     * Static, so the server and the emulator start once per JVM and are shared by every test
     * class.
     */
    static RSSReaderMIDlet midlet;
    static int serverPort;

    /** Starts it all on first call; the start must end on the main menu. */
    static RSSReaderMIDlet start() throws Exception {
        if (midlet == null) {
            serverPort = freePort();
            // Runs the server as a single-file source program with the tests' own java; the path
            // is relative to the working directory, which must be the project root.
            final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/LibraryServer.java", "" + serverPort).inheritIO().start();
            // Kills the server process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls until the server accepts: up to 301 tries 100 ms apart, about 30 s, then
            // rethrows the last failure.
            for (int i = 0; ; i++) {
                try {
                    new Socket("127.0.0.1", serverPort).close();
                    break;
                } catch (java.io.IOException e) {
                    if (i == 300)
                        throw e;
                    Thread.sleep(100);
                }
            }
            File jad = File.createTempFile("library", ".jad");
            jad.deleteOnExit();
            FileOutputStream out = new FileOutputStream(jad);
            // The JAD property Library-Server carries the server's address and port to the midlet.
            out.write(("Library-Server: 127.0.0.1:" + serverPort + "\n").getBytes("UTF-8"));
            out.close();
            Headless.main(new String[] {"--usesystemclassloader", "RSSReaderMIDlet",
                    "--propertiesjad", jad.getPath()});
            midlet = (RSSReaderMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor("主選單");
        }
        return midlet;
    }

    /** Starts it all if needed, empties the record store and shows the main menu. */
    static RSSReaderMIDlet onMainMenu() throws Exception {
        start();
        // Clears every stored subscription so that tests do not depend on the order they run in.
        RMSHandler.deleteAll();
        midlet.display.setCurrent(midlet.getMainMenuList());
        waitFor("主選單");
        return midlet;
    }

    static int freePort() throws java.io.IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void press(Command command) {
        // Invokes the command listener for the screen shown, as a soft-key press would.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
    }

    /** Presses the soft key labelled label on the screen shown. */
    static void press(String label) throws Exception {
        // MIDP gives no public way to list the commands added to a screen, so they are read by
        // reflection. The first command with a matching label is pressed.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(current()))
            if (((Command) command).getLabel().equals(label)) {
                press((Command) command);
                return;
            }
        throw new AssertionError("no " + label + " on " + current().getTitle());
    }

    /** Waits until the screen titled title is shown, and returns it. */
    static Displayable waitFor(String title) throws InterruptedException {
        return waitFor(title, Displayable.class);
    }

    /** Waits until a screen of that type titled title is shown, and returns it. */
    static <T extends Displayable> T waitFor(String title, Class<T> type) throws InterruptedException {
        // Screens change on other threads, so this polls up to 100 times, 100 ms apart, about 10
        // s.
        for (int i = 0; i < 100; i++) {
            Displayable d = current();
            if (type.isInstance(d) && title.equals(d.getTitle()))
                return type.cast(d);
            Thread.sleep(100);
        }
        throw new AssertionError("screen " + title + " not shown; shown: "
                + (current() == null ? null : current().getTitle()));
    }

    /** Waits until the list titled title shows entries, each followed by '|'. */
    static List waitForList(String title, String entries) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // A screen with that title that is not a List throws ClassCastException instead of
            // waiting.
            List list = (List) waitFor(title);
            if (entries(list).equals(entries))
                return list;
            Thread.sleep(100);
        }
        throw new AssertionError(title + " shows " + entries((List) current()) + " not " + entries);
    }

    /** Selects entry on the list shown and presses the soft key labelled label. */
    static void choose(String entry, String label) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            if (current() instanceof List) {
                List list = (List) current();
                for (int i = 0; i < list.size(); i++)
                    if (list.getString(i).equals(entry)) {
                        // Only the first entry with exactly this text is selected. The loop polls
                        // about 10 s for the entry to appear.
                        list.setSelectedIndex(i, true);
                        press(label);
                        return;
                    }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + entry + " on " + current().getTitle());
    }

    static String entries(List list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
            sb.append(list.getString(i)).append('|');
        return sb.toString();
    }
}
