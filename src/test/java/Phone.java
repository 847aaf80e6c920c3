/*
 * Runs the app under MicroEmulator's headless launcher so tests can act as a user. start launches
 * the MIDlet with record stores kept in files; fresh first deletes the emulator's home folder. The
 * returned object keeps the MIDlet for later calls. Screens are read through text(), which
 * flattens a title, alert text, list entries, form items or a canvas's text field into one string,
 * and await polls it until a fragment appears. select, press and changed hand events straight to
 * the MIDlet's or screen's listeners, and static helpers reach records and private members by
 * reflection through the MIDlet's class loader.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The phone as a user holds it: MicroEmulator runs the MIDlet headless, record stores on file. */
public class Phone {
    /**
     * The last two main-menu entries joined by text()'s newline; matching them needs no title,
     * which alternates.
     */
    static final String MENU = "Teams\nUpdate tables";
    /**
     * Folder where the file-backed record stores live; deleting it empties every store.
     */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** A first start: no record stores yet. */
    static Phone fresh() throws Exception {
        // Deleting the stores makes the app behave as on its first run.
        delete(HOME);
        return start();
    }

    static Phone start() throws Exception {
        // "--rms file" keeps the stores on disk, so data survives a later start.
        Headless.main(new String[] {"--rms", "file", "co.com.peldato.f1movilme.F1MovilME"});
        // The MIDlet just launched is taken from the bridge as the current one.
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    private static void delete(File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** What a screen shows: title, alert text, list entries, form items, a canvas' text. */
    static String text(Displayable d) {
        StringBuilder b = new StringBuilder();
        if (d instanceof Screen) {
            b.append(((Screen) d).getTitle()).append('\n');
        } else if (d != null) {
            // Canvases have no title, so their class name and private text field stand in for it,
            // for example "ImageTextCanvas: Monte Carlo".
            b.append(d.getClass().getSimpleName()).append(": ").append((Object) field(d, "text")).append('\n');
        }
        if (d instanceof Alert) {
            b.append(((Alert) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append(((List) d).getString(i)).append('\n');
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                // A null label is appended as "null"; a StringItem adds its text and a TextField
                // its content.
                b.append(item.getLabel()).append(item instanceof StringItem ? ((StringItem) item).getText() : "")
                        .append(item instanceof TextField ? ((TextField) item).getString() : "").append('\n');
            }
        }
        return b.toString();
    }

    /** Waits until the screen shows the given text. */
    Displayable await(String part) throws InterruptedException {
        // 300 polls of 50 ms give each screen up to 15 seconds.
        for (int i = 0; i < 300; i++) {
            Displayable d = current();
            if (text(d).contains(part)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen shows \"" + part + "\"; the screen shows:\n" + text(current()));
    }

    void awaitExit() throws InterruptedException {
        // Up to 100 polls of 50 ms, 5 seconds, for the MIDlet to stop being current.
        for (int i = 0; i < 100 && running(); i++) {
            Thread.sleep(50);
        }
        if (running()) {
            throw new AssertionError("the app did not exit; the screen shows:\n" + text(current()));
        }
    }

    String[] entries() {
        // Fails with a ClassCastException when the current screen is not a List.
        List list = (List) current();
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    void select(int index) {
        List list = (List) current();
        // The app's commandAction is called directly with SELECT_COMMAND, which relies on the
        // MIDlet being the list's listener.
        list.setSelectedIndex(index, true);
        ((CommandListener) midlet).commandAction(List.SELECT_COMMAND, list);
    }

    void pick(String entry) {
        // If the entry is missing, indexOf gives -1 and setSelectedIndex throws.
        select(java.util.Arrays.asList(entries()).indexOf(entry));
    }

    /** Fires the command of the current screen that carries the label, through the screen's listener. */
    void press(String label) {
        Displayable d = current();
        // getCommands and getCommandListener are emulator internals of Displayable, reached by
        // reflection; the first command with the exact label is fired.
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(command, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on:\n" + text(d));
    }

    /** A user's change to a form item, as the phone reports it. */
    void changed(Item item) {
        ((ItemStateListener) midlet).itemStateChanged(item);
    }

    /** From the main menu to a race's menu. */
    void openRace(int race) throws InterruptedException {
        // Row 0 of the main menu is the calendar; its first entry confirms it opened before the
        // race row is chosen.
        await(MENU);
        select(0);
        await("16 Mar Melbourne");
        select(race);
        await("Circuit details");
    }

    Class<?> appClass(String name) throws ClassNotFoundException {
        // Loading through the MIDlet's loader gives the running app's classes and statics, not a
        // separate copy on the test classpath.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static byte[] record(String store, int id) throws Exception {
        // false means the store has to exist already.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void write(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        rs.setRecord(id, data, 0, data.length);
        rs.closeRecordStore();
    }

    static Object field(Object target, String name) {
        // Walks up the superclasses for a declared field; null when none has it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** Calls a method by name on an object, or on a class for a static one. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only, so the first overload with that count
                // is invoked; invoke unboxes the arguments.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
