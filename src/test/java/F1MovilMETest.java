/*
 * Drives the app through its user-visible jobs on an emulated phone and checks the screens, record
 * stores and static fields it leaves behind. Each test starts the MIDlet through Phone, most often
 * with an emptied store folder, then moves by selecting list indexes and pressing command labels,
 * and waits for screen text. The @After hook destroys whichever instance is still current. Helpers
 * build on each other: menu reaches the main menu, raceResult fills one race's result list,
 * enterSeason scores three races, and restartWithRaces rewrites the results store between runs.
 * The last tests reach app classes by reflection to check the 155-byte result record layout and
 * time formatting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of F1 Movil Pro (../shared/PROJECT.md, "The jobs"), then the rules they rest on. */
public class F1MovilMETest {
    /**
     * Label of an empty slot, so an empty row reads "n. Not set".
     */
    private static final String NOT_SET = "Not set";
    /**
     * Two adjacent entries of a race's options list; matching both tells that list apart from
     * other screens.
     */
    private static final String OPTIONS = "Qualifying\nPractice 3";
    /**
     * Milliseconds in a day, used to place summer-time dates around now.
     */
    private static final long DAY = 86400000L;

    /**
     * Reassigned on every restart, so closeApp only ever sees the newest instance.
     */
    private Phone phone;

    @After
    public void closeApp() throws Exception {
        // Only the instance that is still current is destroyed; tests that end with an exit leave
        // nothing to destroy.
        if (phone != null && phone.running()) {
            MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        }
    }

    /**
     * A fresh start, waited through the splash screen until the main menu's entries show.
     */
    private Phone menu() throws Exception {
        phone = Phone.fresh();
        phone.await(Phone.MENU);
        return phone;
    }

    /**
     * Confirms the exit dialog, then waits until the MIDlet is no longer current.
     */
    private static void exit(Phone p) throws Exception {
        p.press("Exit");
        p.await("Exit the application?");
        p.press("OK");
        p.awaitExit();
    }

    /** From a race's menu to its race result list. */
    private static void openRaceResult(Phone p) throws Exception {
        // Race menu row 0 opens the options, options row 0 opens the fastest-lap screen, and its
        // row 0 opens the race result list titled "<race>-Race".
        p.select(0);
        p.await(OPTIONS);
        p.select(0);
        p.await("Fastest lap");
        p.select(0);
        p.await("-Race");
    }

    /** Enters a race result, a driver for each position given (null: none), and goes home. */
    private static void raceResult(Phone p, int race, String... drivers) throws Exception {
        // Each driver is picked for row i, which opens a chooser titled "<race> Pos i+1" and comes
        // back to a row reading "i+1. driver"; null entries are skipped, so those positions stay
        // Not set.
        p.openRace(race);
        openRaceResult(p);
        for (int i = 0; i < drivers.length; i++) {
            if (drivers[i] != null) {
                p.select(i);
                p.await(" Pos " + (i + 1));
                p.pick(drivers[i]);
                p.await((i + 1) + ". " + drivers[i]);
            }
        }
        p.press("Home");
        p.await(Phone.MENU);
    }

    /** Heidfeld and Massa tie on 10 (Heidfeld won), Rosberg 8, Alonso 6, Piquet 2, the test driver Conway 1. */
    private static void enterSeason(Phone p) throws Exception {
        // Scores as traced by the expected standings: 1st gives 10, 2nd 8, 3rd 6, 7th 2 and 8th 1,
        // so the second driver here gets 8 now and 2 more from 7th in race 1, making 10.
        raceResult(p, 0, "N.Heidfeld", "F.Massa");
        raceResult(p, 1, null, null, null, null, null, null, "F.Massa", "M.Conway");
        raceResult(p, 2, null, "N.Rosberg", "F.Alonso", null, null, null, "N.Piquet");
    }

    /** From the main menu: exits, writes each race's places (driver ids from 1st on) and opens the menu's entry. */
    private void restartWithRaces(int entry, byte[]... races) throws Exception {
        // exit presses the menu's Exit command, so the main menu has to be showing first.
        phone.await(Phone.MENU);
        exit(phone);
        for (int race = 0; race < races.length; race++) {
            // Record ids start at 1, so race index 0 lands in record 1.
            byte[] record = Phone.record("resultados", race + 1);
            // Bytes 128 to 149 hold the 22 race places; filling them with -1 first empties every
            // place past the given array, so {20, 2} leaves 3rd to 22nd empty.
            Arrays.fill(record, 128, 150, (byte) -1);
            System.arraycopy(races[race], 0, record, 128, races[race].length);
            Phone.write("resultados", race + 1, record);
        }
        // start rather than fresh, so the stores just written survive the restart.
        phone = Phone.start();
        phone.await(Phone.MENU);
        phone.select(entry);
        // "1.[" only appears in the first entry of a standings list, which confirms the entry
        // opened.
        phone.await("1.[");
    }

    private Form settings(int gauge) throws Exception {
        phone.press("Settings");
        // The gauge at item 1 sets the time zone as gauge minus 12, for example 14 gives +2 and 7
        // gives -5.
        Form form = (Form) phone.await("Time zone (GMT)");
        ((Gauge) form.get(1)).setValue(gauge);
        // setValue does not notify the app, so the change is reported by hand.
        phone.changed(form.get(1));
        return form;
    }

    /** Begins behind the licence check and points the app at a servlet stand-in serving the tables. */
    private SyncServletStub registeredWithServlet(byte[] tables, int status) throws Exception {
        // The temporary file holds the table bytes that the servlet serves on an update.
        File file = File.createTempFile("tablas", ".bin");
        Files.write(file.toPath(), tables);
        SyncServletStub servlet = new SyncServletStub(file, 0, (byte) status);
        // Routing HTTP through a proxy on the loopback port sends the app's update request to the
        // local servlet.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + servlet.port());
        // flagC set to 0 gets past the licence check; a rejected registration leaves it at -1.
        setByte("unnamed.SyncState", "flagC", 0);
        return servlet;
    }

    private void setByte(String cls, String field, int value) throws Exception {
        // Static byte fields of the running app, reached through its own class loader.
        phone.appClass(cls).getField(field).setByte(null, (byte) value);
    }

    private byte getByte(String cls, String field) throws Exception {
        return phone.appClass(cls).getField(field).getByte(null);
    }

    @Test
    public void startShowsSplashThenMainMenuWhoseTitleAlternates() throws Exception {
        phone = Phone.fresh();
        // The splash canvas comes first, and a first start reports 9 days left.
        assertEquals("SplashCanvas", phone.current().getClass().getSimpleName());
        assertEquals(9L, Phone.field(phone.current(), "daysLeft"));
        // The main menu title alternates; seeing both texts shows that it changes.
        phone.await("Next race");
        phone.await("Next year");
        assertArrayEquals(new String[] {"Calendar", "Drivers", "Teams", "Update tables"}, phone.entries());
    }

    @Test
    public void calendarListsTheRacesAndOpensARaceMenu() throws Exception {
        // Index 1 is the second race in the calendar.
        menu().openRace(1);
        assertEquals("Kuala Lumpur", phone.current().getTitle());
        phone.press("Back");
        phone.await("16 Mar Melbourne");
        String[] races = phone.entries();
        // 18 races, so the last one sits at index 17.
        assertEquals(18, races.length);
        assertEquals("02 Nov Sao Paulo", races[17]);
    }

    @Test
    public void circuitMapShowsWithItsLegend() throws Exception {
        menu().openRace(5);
        phone.select(1);
        Displayable map = phone.await("ImageTextCanvas: Monte Carlo");
        // The map canvas holds a loaded image.
        assertNotNull(Phone.field(map, "image"));
        phone.press("Legend");
        phone.await("Overtaking zone");
        assertEquals(5, phone.entries().length);
        phone.press("Back");
        phone.await("ImageTextCanvas");
    }

    @Test
    public void circuitDetailShowsDateLapsLengthRecordAndDistance() throws Exception {
        menu().openRace(0);
        phone.select(2);
        String detail = Phone.text(phone.await("Race time"));
        // Default settings show this time; the settings test with a +2 zone expects 06:30 instead.
        assertTrue(detail, detail.contains("3/16   04:30"));
        assertTrue(detail, detail.contains("Laps: \n58"));
        assertTrue(detail, detail.contains("5.303 Km"));
        assertTrue(detail, detail.contains("M. Schumacher 1'24.125(2004)"));
        // Race distance is laps times lap length: 58 × 5.303 = 307.574 km.
        assertTrue(detail, detail.contains("307.574 Km"));
        phone.press("Back");
        phone.await("Circuit details");
        phone.press("Back");
        phone.await("16 Mar Melbourne");
        // Index 17 is the last race.
        phone.select(17);
        phone.await("Circuit details");
        phone.select(2);
        detail = Phone.text(phone.await("Race time"));
        assertTrue(detail, detail.contains("11/2   00:00") && detail.contains("Laps: \n71"));
    }

    @Test
    public void raceResultPicksDeletesAndDeletesAll() throws Exception {
        menu().openRace(0);
        openRaceResult(phone);
        // The race list has one row for each of the 22 positions.
        assertEquals(22, phone.entries().length);
        assertEquals("22. " + NOT_SET, phone.entries()[21]);
        phone.select(0);
        phone.await("Melbourne Pos 1");
        phone.pick("L.Hamilton");
        phone.await("1. L.Hamilton");
        phone.select(1);
        phone.await("Melbourne Pos 2");
        // A driver already placed is no longer offered for another position.
        assertFalse(Arrays.asList(phone.entries()).contains("L.Hamilton"));
        phone.pick("F.Massa");
        phone.await("2. F.Massa");
        ((List) phone.current()).setSelectedIndex(0, true);
        phone.press("Delete");
        assertEquals(Arrays.asList("1. " + NOT_SET, "2. F.Massa"), Arrays.asList(phone.entries()).subList(0, 2));
        phone.press("Delete all");
        phone.await("Delete every entry of this list?");
        phone.press("OK");
        phone.await("-Race");
        assertEquals("2. " + NOT_SET, phone.entries()[1]);
        // After Delete all, byte 129 of record 1, the 2nd place, is empty (-1).
        assertEquals(-1, Phone.record("resultados", 1)[129]);
    }

    @Test
    public void fastestLapTakesADriverAndAValidTime() throws Exception {
        menu().openRace(0);
        phone.select(0);
        phone.await(OPTIONS);
        phone.select(0);
        phone.await("Fastest lap");
        phone.select(1);
        // The fastest-lap screen has a driver row (0) and a time row (1), both Not set at first.
        phone.await("Fastest lap\n" + NOT_SET + "\n" + NOT_SET);
        phone.select(0);
        phone.await("Melbourne Pos 1");
        phone.pick("F.Alonso");
        phone.await("Fastest lap\nF.Alonso");
        phone.select(1);
        // Items 0, 1 and 2 take minutes, seconds and milliseconds; 1, 23 and 456 are shown as
        // 1:23.456.
        Form form = (Form) phone.await("Minutes");
        ((TextField) form.get(0)).setString("1");
        ((TextField) form.get(1)).setString("23");
        ((TextField) form.get(2)).setString("456");
        phone.press("OK");
        phone.await("F.Alonso\n1:23.456");

        phone.select(1);
        form = (Form) phone.await("Minutes");
        // Reopening the form shows the stored values again.
        assertEquals("23", ((TextField) form.get(1)).getString());
        ((TextField) form.get(1)).setString("");
        phone.press("OK");
        // Saving with an empty field is refused with an alert.
        phone.await("Fill in every field");
        phone.press("OK");
        phone.await("Minutes");
        ((TextField) form.get(1)).setString("60");
        // The item change triggers the check on the field: 60 seconds is refused and the field is
        // emptied.
        phone.changed(form.get(1));
        phone.await("Seconds must be less than 60");
        assertEquals("", ((TextField) form.get(1)).getString());
    }

    @Test
    public void qualifyingKeepsADriverAndThreeTimesForEachPosition() throws Exception {
        menu().openRace(1);
        phone.select(0);
        phone.await(OPTIONS);
        phone.select(1);
        phone.await("Kuala Lumpur-Qualifying");
        // Qualifying has 8 positions.
        assertEquals(8, phone.entries().length);
        String[][] positions = {{"L.Hamilton", "1:34.567"}, {"F.Massa", "1:35.000"}};
        for (int pos = 0; pos < 2; pos++) {
            phone.select(pos);
            phone.await("Pos " + (pos + 1));
            phone.pick(positions[pos][0]);
            // The times list for a position has a driver row and then three time rows, rows 1 to
            // 3.
            phone.await("Qualifying times\n" + positions[pos][0] + "\n" + NOT_SET);
            qualifyingTime(pos + 1, positions[pos][1]);
            phone.press("Back");
            phone.await((pos + 1) + ". " + positions[pos][0]);
        }
        phone.select(1);
        // Position 2's time was saved in row 2 (qualifyingTime(pos + 1, ...)), so row 1 stays Not
        // set.
        phone.await("Qualifying times\nF.Massa\n" + NOT_SET + "\n1:35.000");
        ((List) phone.current()).setSelectedIndex(2, true);
        phone.press("Delete");
        phone.await("Qualifying times\nF.Massa\n" + NOT_SET + "\n" + NOT_SET);
        phone.press("Delete all");
        phone.await("Delete every entry of this list?");
        phone.press("OK");
        // Delete all on the times list also clears that position's driver, while position 1 keeps
        // its driver.
        phone.await("1. L.Hamilton\n2. " + NOT_SET);
        phone.select(0);
        phone.await("Qualifying times\nL.Hamilton\n1:34.567\n" + NOT_SET);
        phone.press("Back");
        phone.await("-Qualifying");
        phone.select(5);
        phone.await("Pos 6");
        phone.pick("J.Button");
        phone.await("Qualifying times\nJ.Button");
        // Row 0 picks the driver again; changing the driver keeps the times already entered.
        qualifyingTime(2, "1:27.009");
        phone.select(0);
        phone.await("Pos 6");
        phone.pick("D.Coulthard");
        phone.await("Qualifying times\nD.Coulthard\n" + NOT_SET + "\n1:27.009");
        phone.press("Back");
        phone.await("6. D.Coulthard");
    }

    /** Enters a time in a row of the qualifying times list. */
    private void qualifyingTime(int row, String time) throws Exception {
        phone.select(row);
        Form form = (Form) phone.await("Minutes");
        // "1:34.567" splits into {"1", "34", "567"} for the three fields.
        String[] parts = time.split("[:.]");
        for (int i = 0; i < 3; i++) {
            ((TextField) form.get(i)).setString(parts[i]);
        }
        phone.press("OK");
        // Waits until the row shows the saved time in the same format.
        phone.await(time);
    }

    @Test
    public void practiceSessionsKeepTheirOwnPositions() throws Exception {
        menu().openRace(2);
        phone.select(0);
        // Ordered as options rows 2, 3 and 4, that is, Practice 3, 2 and 1.
        String[][] sessions = {{"Practice 3", "J.Button", "T.Sato"}, {"Practice 2", "S.Vettel", "T.Glock"},
            {"Practice 1", "M.Webber", "J.Trulli"}};
        for (int s = 0; s < 3; s++) {
            phone.await(OPTIONS);
            phone.select(s + 2);
            phone.await("Bahrain-" + sessions[s][0]);
            assertEquals(8, phone.entries().length);
            for (int pos = 0; pos < 2; pos++) {
                phone.select(pos);
                phone.await("Pos " + (pos + 1));
                phone.pick(sessions[s][pos + 1]);
                phone.await((pos + 1) + ". " + sessions[s][pos + 1]);
            }
            phone.press("Back");
        }
        // A second pass checks that each session kept the drivers entered for it.
        for (int s = 0; s < 3; s++) {
            phone.await(OPTIONS);
            phone.select(s + 2);
            phone.await("Bahrain-" + sessions[s][0] + "\n1. " + sessions[s][1] + "\n2. " + sessions[s][2]);
            phone.press("Back");
        }
        phone.await(OPTIONS);
        phone.select(4);
        phone.await("Practice 1\n1. M.Webber");
        ((List) phone.current()).setSelectedIndex(0, true);
        phone.press("Delete");
        phone.await("Practice 1\n1. " + NOT_SET + "\n2. J.Trulli");
        phone.press("Delete all");
        phone.await("Delete every entry of this list?");
        phone.press("OK");
        phone.await("Practice 1\n1. " + NOT_SET + "\n2. " + NOT_SET);
        phone.press("Back");
        phone.await(OPTIONS);
        // Clearing Practice 1 left Practice 2 untouched.
        phone.select(3);
        phone.await("Practice 2\n1. S.Vettel\n2. T.Glock");
    }

    @Test
    public void driversStandingsAddRacePointsAndResolveTies() throws Exception {
        enterSeason(menu());
        phone.select(1);
        phone.await("1.[");
        assertArrayEquals(new String[] {"1.[10] N.Heidfeld", "2.[10] F.Massa", "3.[8] N.Rosberg", "4.[6] F.Alonso",
            "5.[2] N.Piquet", "6.[1] M.Conway"}, phone.entries());
        phone.select(0);
        String detail = Phone.text(phone.await("Nick Heidfeld"));
        assertTrue(detail, detail.contains("Team: \nBMW Sauber") && detail.contains("Number: \n3"));
        // A driver's detail form starts with a photo.
        assertNotNull(((ImageItem) ((Form) phone.current()).get(0)).getImage());
        phone.press("Back");
        phone.await("6.[1] M.Conway");
        phone.select(5);
        // Row 5 is the test driver, who has no detail screen.
        phone.await("There are no details of test drivers.");
        phone.press("Home");

        // Raikkonen and Sato tie on 1 point in 15th place; Sato's 9th in Bahrain puts him ahead
        restartWithRaces(1, new byte[] {20, 2, 6, 4, 21, 7, 12, 0}, new byte[] {3, 10, 9, 14, 8, 11, 1, 16},
            new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, 16});
        assertEquals(Arrays.asList("15.[1] T.Sato", "16.[1] K.R\u00e4ikk\u00f6nen"),
            Arrays.asList(phone.entries()).subList(14, 16));
        phone.press("Back");

        // Piquet, Vettel and Davidson tie on 3: Piquet's 6th, then Vettel's 7th
        restartWithRaces(1, new byte[] {-1, -1, -1, -1, -1, 5, 13, 17}, new byte[] {-1, -1, -1, -1, -1, -1, -1, 13},
            new byte[] {-1, -1, -1, -1, -1, -1, -1, 17}, new byte[] {-1, -1, -1, -1, -1, -1, -1, 17});
        // Only these three drivers score, so the list has exactly three entries.
        assertArrayEquals(new String[] {"1.[3] N.Piquet", "2.[3] S.Vettel", "3.[3] A.Davidson"}, phone.entries());
    }

    @Test
    public void teamsStandingsAddTheirDriversPointsAndResolveTies() throws Exception {
        enterSeason(menu());
        phone.select(2);
        phone.await("1.[");
        // The 3rd team's 8 come from one 2nd place, the 4th team's 8 from 6 + 2; the tied 10s are
        // split by the win.
        assertEquals(Arrays.asList("1.[10] BMW Sauber", "2.[10] Ferrari", "3.[8] Williams", "4.[8] Renault",
            "5.[1] Honda"), Arrays.asList(phone.entries()).subList(0, 5));
        phone.select(0);
        // A team's detail form shows its city, its drivers and its test drivers.
        String detail = Phone.text(phone.await("Munich"));
        assertTrue(detail, detail.contains("Drivers: \nN.Heidfeld\nR.Kubica\n"));
        assertTrue(detail, detail.contains("Test drivers: \nM.Asmer\nC.Klien\n"));
        assertNotNull(((ImageItem) ((Form) phone.current()).get(0)).getImage());
        phone.press("Home");

        // Force India, Super Aguri and Honda tie on 0 at the foot, in the order Sutil, Sato and Button finished
        restartWithRaces(2, new byte[] {20, 2, 6, 4, 0, 9, 10, 12, 18, 16, 14}, new byte[0], new byte[0]);
        assertEquals(Arrays.asList("9.[0] Force India", "10.[0] Super Aguri", "11.[0] Honda"),
            Arrays.asList(phone.entries()).subList(8, 11));
    }

    @Test
    public void updateLoadsTheTablesFromTheServletOrTellsWhyNot() throws Exception {
        // Row 3 is Update tables, which an unregistered app refuses.
        menu().select(3);
        phone.await("Updates are only available in the registered version.");
        phone.press("OK");
        phone.await(Phone.MENU);

        // 18 records of 155 bytes, 2790 bytes in all, with -1 marking every empty slot.
        byte[] tables = new byte[18 * 155];
        Arrays.fill(tables, (byte) -1);
        tables[128] = 20; // Melbourne: Hamilton, Raikkonen
        tables[129] = 0;
        tables[155 + 128] = 0; // Kuala Lumpur: Raikkonen, Alonso
        tables[155 + 129] = 4;
        SyncServletStub servlet = registeredWithServlet(tables, 0);
        phone.press("Update tables");
        // The 2790 bytes are reported as 2 Kbytes.
        phone.await("Update completed: 2 Kbytes");
        phone.press("OK");
        phone.await(Phone.MENU);
        phone.select(1);
        phone.await("1.[");
        // From the two tables: 8 for 2nd in race 1 plus 10 for 1st in race 2 makes 18, then 10 and
        // 8.
        assertArrayEquals(new String[] {"1.[18] K.R\u00e4ikk\u00f6nen", "2.[10] L.Hamilton", "3.[8] F.Alonso"},
            phone.entries());
        phone.press("Back");
        phone.openRace(1);
        openRaceResult(phone);
        phone.await("1. K.R\u00e4ikk\u00f6nen\n2. F.Alonso\n3. " + NOT_SET);
        phone.press("Home");
        phone.await(Phone.MENU);

        // With the servlet stopped, the connection fails and the app shows an error.
        servlet.stop();
        phone.select(3);
        phone.await("Communication error");
        phone.press("OK");
        phone.await(Phone.MENU);

        // This socket never answers a request, so the app stays on its progress canvas until
        // Cancel.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", "" + silent.getLocalPort());
            phone.select(3);
            phone.await("ProgressCanvas");
            phone.press("Cancel");
            phone.await(Phone.MENU);
        }
        // Gives the abandoned connection time to end, then checks that nothing replaced the menu.
        Thread.sleep(1000);
        phone.await(Phone.MENU);
    }

    @Test
    public void updateRefusedByTheServletMarksThePirateLicence() throws Exception {
        menu();
        // The servlet replies with status 2 instead of 0.
        SyncServletStub servlet = registeredWithServlet(new byte[18 * 155], 2);
        phone.select(3);
        // The app closes by itself after that reply.
        phone.awaitExit();
        servlet.stop();
        // Byte 2 of the settings record becomes 2, and the next start refuses the licence.
        assertEquals(2, Phone.record("configuracion", 1)[2]);
        phone = Phone.start();
        phone.await("This licence is not valid. The application will close.");
        phone.press("OK");
        phone.awaitExit();
    }

    @Test
    public void settingsChangeTimeZoneSummerTimeAndLanguage() throws Exception {
        menu();
        Form form = settings(14);
        // Gauge value 14 shows as +2.
        assertEquals("+2", ((StringItem) form.get(2)).getText());
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        // Choosing summer time (index 1) adds two date fields, taking the form from 5 to 7 items.
        phone.changed(form.get(4));
        assertEquals(7, form.size());
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
        phone.changed(form.get(4));
        assertEquals(5, form.size());
        phone.press("OK");
        phone.openRace(0);
        phone.select(2);
        // The +2 zone moves the 04:30 start to 06:30.
        phone.await("3/16   06:30");
        phone.press("Home");
        phone.await(Phone.MENU);

        form = settings(14);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        phone.changed(form.get(0));
        phone.press("OK");
        phone.await("The language will change at the next start.");
        phone.press("OK");
        phone.await(Phone.MENU);
        exit(phone);
        phone = Phone.start();
        phone.await("Calendario\nPilotos\nEquipos");

        Class<?> messages = phone.appClass("unnamed.Messages");
        // A trailing backslash continues the line: the CRLF and the leading spaces of the next
        // line are dropped, and the space before the backslash stays, giving "uno dos".
        Phone.call(messages, "loadProperties", new ByteArrayInputStream("clave=uno \\\r\n  dos\r\n".getBytes()));
        assertEquals("uno dos", Phone.call(messages, "getMessage", "clave"));
    }

    @Test
    public void timeZoneAndSummerTimeAreKeptInTheSettingsRecord() throws Exception {
        menu();
        // Gauge 7 gives a time zone of -5.
        Form form = settings(7);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        phone.changed(form.get(4));
        ((DateField) form.get(5)).setDate(new Date(System.currentTimeMillis() - DAY));
        ((DateField) form.get(6)).setDate(new Date(System.currentTimeMillis() + DAY));
        phone.press("OK");
        phone.await(Phone.MENU);
        assertEquals(-5, getByte("unnamed.SyncState", "timeZone"));
        assertEquals(-1, getByte("unnamed.SyncState", "summerTime"));
        // Byte 1 of the settings record keeps the zone and summer-time choice together.
        assertEquals((byte) (64 | 5 | 128), Phone.record("configuracion", 1)[1]);

        exit(phone);
        phone = Phone.start();
        phone.await(Phone.MENU);
        form = settings(7);
        // The saved summer-time choice reopens the form with its two date fields, 7 items.
        assertEquals(7, form.size());
        phone.press("OK");
        phone.await(Phone.MENU);
        assertEquals(-1, getByte("unnamed.SyncState", "summerTime"));

        // Gauge 15 gives +3, and a period that ended two days ago turns summerTime to 0.
        form = settings(15);
        ((DateField) form.get(5)).setDate(new Date(System.currentTimeMillis() - 3 * DAY));
        ((DateField) form.get(6)).setDate(new Date(System.currentTimeMillis() - 2 * DAY));
        phone.press("OK");
        phone.await(Phone.MENU);
        assertEquals(3, getByte("unnamed.SyncState", "timeZone"));
        assertEquals(0, getByte("unnamed.SyncState", "summerTime"));
    }

    @Test
    public void helpExplainsTheFourParts() throws Exception {
        menu().press("Help");
        Form help = (Form) phone.await("Help");
        // One item for each of the four parts; the last is labelled Teams.
        assertEquals(4, help.size());
        assertEquals("Teams", help.get(3).getLabel());
        phone.press("Back");
        phone.await(Phone.MENU);
    }

    @Test
    public void aboutShowsVendorVersionAndPlatform() throws Exception {
        menu().press("About");
        // The about screen shows the version line followed by the platform name.
        String about = Phone.text(phone.await("Acme Soft"));
        assertTrue(about, about.contains("Ver 1.4.1\nMicroEmulator"));
        phone.press("OK");
        phone.await(Phone.MENU);
    }

    @Test
    public void resetTablesExitsAndTheNextStartLoadsTheFirstTables() throws Exception {
        // A saved result makes sure the results store exists before it is reset.
        raceResult(menu(), 0, "L.Hamilton");
        phone.press("Reset tables");
        phone.await("All results will be erased");
        phone.press("OK");
        phone.awaitExit();
        assertFalse(Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("resultados"));
        phone = Phone.start();
        phone.openRace(0);
        openRaceResult(phone);
        // The next start rebuilds the tables without the earlier result.
        phone.await("1. " + NOT_SET);
    }

    @Test
    public void registerTellsAnEmptyLicenceNumberIsInvalid() throws Exception {
        menu().press("Register");
        Form form = (Form) phone.await("Licence number");
        // The device number on the form is the app's hardwareCode field.
        int device = phone.appClass("unnamed.SyncState").getField("hardwareCode").getInt(null);
        assertTrue(Phone.text(form).contains("Device number\n" + device));
        ((TextField) form.get(2)).setString("user@example.com");
        phone.press("OK");
        phone.await("Invalid licence number");
        phone.press("OK");
        phone.await(Phone.MENU);
        // After the rejected licence, flagC stays at -1.
        assertEquals(-1, getByte("unnamed.SyncState", "flagC"));
    }

    @Test
    public void expiredTrialLeadsToRegisterAndAUsedLicenceToExit() throws Exception {
        exit(menu());
        byte[] config = Phone.record("configuracion", 1);
        // A creation time 11 days back, past the trial period.
        long created = System.currentTimeMillis() - 11 * DAY;
        for (int i = 0; i < 8; i++) {
            // Bytes 3 to 10 hold the time big-endian: i = 0 shifts by 56 for the most significant
            // byte.
            config[3 + i] = (byte) (created >>> (56 - 8 * i));
        }
        Phone.write("configuracion", 1, config);
        phone = Phone.start();
        phone.await("The trial period is over.");
        // An ended trial marks byte 2 of the settings record as 1.
        assertEquals(1, Phone.record("configuracion", 1)[2]);
        // The app is paused before the alert's OK, and the OK still has to open the licence form.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.press("OK");
        phone.await("Licence number");
        phone.press("Cancel");
        phone.awaitExit();

        // Byte 2 set to 3 gives the licence-in-use message.
        config[2] = 3;
        Phone.write("configuracion", 1, config);
        phone = Phone.start();
        phone.await("The licence is already in use on another device.");
        phone.press("OK");
        phone.awaitExit();
    }

    @Test
    public void exitAsksFirst() throws Exception {
        menu().press("Exit");
        phone.await("Exit the application?");
        // Cancel returns to the menu without exiting.
        phone.press("Cancel");
        phone.await(Phone.MENU);
        exit(phone);
    }

    @Test
    public void pauseClosesTheResultsStoreAndResumeOpensItAgain() throws Exception {
        menu();
        // After a pause and resume, a new result still has to reach record 1; its byte 128 is the
        // 1st place.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        raceResult(phone, 0, "L.Hamilton");
        assertEquals(20, Phone.record("resultados", 1)[128]);
    }

    @Test
    public void recordLayoutKeepsEachPartInItsPlace() throws Exception {
        menu();
        // selectRecord(3) works on record id 4, since ids start at 1.
        Object store = Phone.call(phone.appClass("unnamed.ResultsStore"), "getInstance");
        Phone.call(store, "selectRecord", (byte) 3);
        Phone.call(store, "setPractice1", new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
        Phone.call(store, "setPractice2", new byte[] {8, 9, 10, 11, 12, 13, 14, 15});
        Phone.call(store, "setPractice3", new byte[] {16, 17, 18, 19, 20, 21, 22, 23});
        Phone.call(store, "setQualifying", new byte[] {30, 31, 32, 33, 34, 35, 36, 37});
        // Entries 0 and 7 are the first and last qualifying slots.
        for (int entry = 0; entry < 8; entry += 7) {
            for (int time = 1; time <= 3; time++) {
                // Each value encodes entry and time number, for example entry 7 time 3 gives
                // 700003.
                Phone.call(store, "setQualifyingTime", entry, time, 100000 * entry + time);
            }
        }
        byte[] race = new byte[22];
        for (int i = 0; i < 22; i++) {
            race[i] = (byte) (40 + i);
        }
        Phone.call(store, "setRace", race);
        Phone.call(store, "setFastestLapDriver", (byte) 9);
        Phone.call(store, "setFastestLapTime", 123456);

        byte[] raw = Phone.record("resultados", 4);
        // Practice 1, 2 and 3 take 8 bytes each, bytes 0 to 23.
        for (int i = 0; i < 24; i++) {
            assertEquals(i, raw[i]);
        }
        for (int entry = 0; entry < 8; entry += 7) {
            // Each qualifying entry takes 13 bytes from byte 24: a driver byte, then three 4-byte
            // times, so the third time starts at 24 + 13e + 9 = 33 + 13e.
            assertEquals(30 + entry, raw[24 + 13 * entry]);
            assertEquals(100000 * entry + 3, ((raw[33 + 13 * entry] & 0xFF) << 24 | (raw[34 + 13 * entry] & 0xFF) << 16
                | (raw[35 + 13 * entry] & 0xFF) << 8 | (raw[36 + 13 * entry] & 0xFF)));
        }
        assertArrayEquals(race, Arrays.copyOfRange(raw, 128, 150));
        assertEquals(9, raw[150]);
        // 123456 is 0x0001E240, stored big-endian at bytes 151 to 154.
        assertArrayEquals(new byte[] {0, 1, (byte) 0xE2, 0x40}, Arrays.copyOfRange(raw, 151, 155));

        // Switching to another record and back makes the getters read record 4 again.
        Phone.call(store, "selectRecord", (byte) 0);
        Phone.call(store, "selectRecord", (byte) 3);
        assertArrayEquals(new byte[] {8, 9, 10, 11, 12, 13, 14, 15}, (byte[]) Phone.call(store, "getPractice2"));
        assertArrayEquals(new byte[] {30, 31, 32, 33, 34, 35, 36, 37}, (byte[]) Phone.call(store, "getQualifying"));
        // Index 7, the last qualifying entry, holds the three times set above.
        assertArrayEquals(new int[] {700001, 700002, 700003}, ((int[][]) Phone.call(store, "getQualifyingTimes"))[7]);
        assertArrayEquals(race, (byte[]) Phone.call(store, "getRace"));
        assertEquals((byte) 9, Phone.call(store, "getFastestLapDriver"));
        assertEquals(123456, Phone.call(store, "getFastestLapTime"));
    }

    @Test
    public void timesShowPaddedSecondsAndMilliseconds() throws Exception {
        menu();
        Class<?> utils = phone.appClass("unnamed.Utils");
        // Seconds are padded to two digits and milliseconds to three: 1, 5, 7 gives "1:05.007".
        assertEquals("1:05.007", Phone.call(utils, "formatTime", Phone.call(utils, "encodeTime", 1, 5, 7)));
        assertEquals("0:09.045", Phone.call(utils, "formatTime", Phone.call(utils, "encodeTime", 0, 9, 45)));
    }
}
