/*
 * Exercises the online screens, reached from main menu item 4, against a server process on port
 * 18080. Tests run in name order and build on each other: the player registered in b_ chooses an
 * avatar, sends a score and is ranked among eleven more players. Helpers press keys frame by frame
 * and use reflection to read GameController private fields such as state, inputFields, infoMenu
 * and responseBody. Request and answer bodies are built byte by byte with DataOutputStream, so the
 * tests pin the wire layout. f_ restarts the server, which loses every player it knew.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.SOFT_LEFT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.UP;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import phone.Midlet;

/** The online screens (main menu item 4) against stubs/RatingsServer.java, and their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingsTest {
    /**
     * This must equal the ratingsUrl read from config.ini, which setUp checks. Tests that point
     * ratingsUrl elsewhere restore it in finally.
     */
    static final String URL = "http://127.0.0.1:18080/ratings";
    /**
     * The handle is null whenever no server process is running, so stopServer can be called twice.
     */
    static Process server;

    @BeforeClass
    public static void setUp() throws Exception {
        startServer();
        Emulator.start();
        Emulator.toMainMenu();
        assertEquals(URL, GameController.ratingsUrl);           // read from config.ini
        Emulator.choose(GameManager.mainMenu, 4);
        // waitState(100) waits for GameController state 100 with no request pending, while
        // GameManager sits in state 17.
        waitState(100);
        assertEquals(17, GameManager.gameState);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        try {
            // The server is stopped even if stopping the emulator throws.
            Emulator.stop();
        } finally {
            stopServer();
        }
    }

    // ---- jobs, through the running program ----

    @Test
    public void a_lengthRules() throws Exception {
        press(FIRE);                                            // item 0: register
        waitState(101);
        TextField[] f = (TextField[]) get("inputFields");
        // Each row breaks one rule. The name has 2 characters, the name has 9, the password has 2,
        // and the third field is empty. A 3-character name passes in b_.
        String[][] bad = {{"ab", "pwd", "13"}, {"abcdefghi", "pwd", "13"}, {"dpw", "ab", "13"}, {"dpw", "pwd", ""}};
        for (String[] b : bad) {
            for (int i = 0; i < 3; i++) {
                f[i].setText(b[i]);
            }
            press(SOFT_LEFT);
            waitPopup(67);
            // requestType still being 0 shows that the rejected form sent no request; popup 67 is
            // shown instead. FIRE closes it and returns to the form.
            assertEquals(0, GameController.requestType);
            press(FIRE);
            waitState(101);
        }
        // Empties the fields and focuses the first one, so b_ types its name from scratch.
        for (int i = 0; i < 3; i++) {
            f[i].setText("");
        }
        set("focusedField", 0);
    }

    @Test
    public void b_registerShortNameThenGood() throws Exception {
        TextField[] f = (TextField[]) get("inputFields");
        type(51, 55);                                           // "dp": too short
        press(DOWN);
        type(55, 57, 51);                                       // "pwd"
        press(DOWN);
        type(49, 51);                                           // "13"
        assertEquals("dp", f[0].text);
        press(SOFT_LEFT);
        waitPopup(67);
        press(FIRE);
        waitState(101);
        // Two UPs move focus from the third field back to the name, and the next key appends to
        // "dp".
        press(UP);
        press(UP);
        type(57);                                               // "dpw"
        assertEquals("dpw", f[0].text);
        press(SOFT_LEFT);
        waitPopup(61);                                          // registered
        assertTrue(GameController.playerIds[0] > 0);
        // Registration stores a positive id in slot 0, which holds the player's own entry, and
        // takes profileNumber from the avatar sheet the server sent.
        assertEquals(1, GameController.profileNumber);          // the server's avatar sheet came along
        press(FIRE);
        waitState(102);                                         // the avatar picker
    }

    @Test
    public void c_chooseAvatar() throws Exception {
        // RIGHT moves one cell across the picker, so the grid needs at least two columns, as the
        // assertion below confirms.
        press(Emulator.RIGHT);
        press(FIRE);
        waitState(100);
        assertEquals(2, GameController.playerImageIndex[0]);
        assertNotNull(GameController.avatarImage);
        assertTrue(GameController.rowsPerPage > 0 && GameController.columnsPerPage > 1);   // the grid had room
    }

    @Test
    public void d_sendScore() throws Exception {
        CityGame.totalIncome = 4321;
        GameController.setFlag(3, true);
        menuItem(2);
        waitState(103);                                         // the server answers with my position
        // Table rows start at index 1 and slot 0 holds the player. The server's answer is a single
        // row carrying the name, the score of 4321 and avatar 2 chosen in c_.
        assertEquals(1, GameController.entryCount);
        assertEquals("dpw", GameController.playerNames[1]);
        assertEquals(4321, GameController.playerScores[1]);
        assertEquals(8, GameController.playerBadges[1]);
        assertEquals(2, GameController.playerImageIndex[1]);
        press(SOFT_RIGHT);
        waitState(100);
    }

    @Test
    public void e_tablesAndMyPosition() throws Exception {
        for (int i = 1; i <= 11; i++) {                         // eleven more players on the server
            byte[] answer = post(body(11, "plr" + i, "pwd", (short) 20, true));
            // Hex characters 24 to 31 are bytes 12 to 15 of the answer, read here as the new
            // player's id. The next post gives that player a score of i * 1000.
            int id = Integer.parseInt(toHex(answer).substring(24, 32), 16);
            post(body(20, id, i * 1000, 0, 1));
        }
        menuItem(3);
        waitState(110);
        // Each of the three bestMenu items shows the top ten of the twelve players. Row 1 holds
        // 11000 and row 10 holds 3000.
        for (int item = 0; item < 3; item++) {
            for (int i = 0; i < 3 && GameController.bestMenu.cursor != item; i++) {
                press(DOWN);
            }
            press(FIRE);
            waitState(103);
            assertEquals(10, GameController.entryCount);
            assertEquals(1, GameController.rankOffset);
            assertEquals(11000, GameController.playerScores[1]);
            assertEquals(3000, GameController.playerScores[10]);      // 11000..5000, 4321, 4000, 3000
            press(SOFT_RIGHT);
            waitState(110);
        }
        press(SOFT_RIGHT);
        waitState(100);
        // Rows 3 to 12 give rankOffset 3. Row i holds rank rankOffset + i - 1, so rank 8 lands in
        // row 8 - 3 + 1 = 6, which is the player's own id.
        menuItem(4);                                            // 4321 is 8th of 12: rows 3..12
        waitState(103);
        assertEquals(3, GameController.rankOffset);
        assertEquals(10, GameController.entryCount);
        assertEquals(GameController.playerIds[0], GameController.playerIds[6]);
        // ten rows fit the 360x640 panel, so the drawn list starts at its top
        assertTrue(Emulator.waitFor(() -> GameController.scrollOffset == 0, 2000));
        press(SOFT_RIGHT);
        waitState(100);
    }

    @Test
    public void f_noServerThenBadAnswer() throws Exception {
        stopServer();
        menuItem(4);
        waitPopup(54);                                          // no server
        // When the connection fails, popup 54 appears and pendingUrlOpen is set.
        assertTrue(GameController.pendingUrlOpen);
        press(FIRE);
        waitState(100);
        startServer();                                          // a new run knows no player: status 2
        menuItem(2);
        waitPopup(54);
        press(FIRE);
        waitState(100);
    }

    @Test
    public void g_busyCancelAndTimeOut() throws Exception {
        // This socket accepts connections (backlog 5) but never answers, so a request stays in
        // state 104.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            GameController.ratingsUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/ratings";
            menuItem(4);
            waitState(104);
            // FIRE during the wait cancels the request and shows popup 59.
            press(FIRE);                                        // cancel
            waitPopup(59);
            press(FIRE);
            waitState(100);
            menuItem(4);
            waitState(104);
            // Moving the start time back 121 s, past the 120 s limit, makes the client give up on
            // its own with popup 54.
            GameController.requestStartTime -= 121000;          // 120 s pass
            waitPopup(54);
            press(FIRE);
            waitState(100);
        } finally {
            GameController.ratingsUrl = URL;
        }
        Thread.sleep(500);                                      // the dropped requests end
    }

    // ---- rules ----

    @Test
    public void h_requestLayout() throws Exception {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Records the raw request body and answers with an empty table. The 15 matches the byte
        // count that follows: three ints and three booleans.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", ex -> {
            seen.write(ex.getRequestBody().readAllBytes());
            byte[] empty = bytes(0, 15, 0, 0, 0, false, false, false);
            ex.sendResponseHeaders(200, empty.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(empty);
            }
        });
        capture.start();
        try {
            GameController.ratingsUrl = "http://127.0.0.1:" + capture.getAddress().getPort() + "/r";
            menuItem(4);
            waitState(103);
            assertEquals(0, GameController.entryCount);
            String id = String.format("%08x", GameController.playerIds[0]);
            // The layout is the length prefix, 44 = 0x2c, then 22, request type 90, the player id,
            // 10, and the common tail that body() also writes, ending with the trailing 0 byte
            // from post. The length adds up as 4 + 4 + 4 + 4 bytes plus a 28-byte tail.
            assertEquals("0000002c" + "00000016" + "0000005a" + id + "0000000a" + "00000000" + "00000064" + "00000001"
                    + "0005312e302e30" + "00000001" + "00000000" + "00" + "00", toHex(seen.toByteArray()));
            press(SOFT_RIGHT);
            waitState(100);
        } finally {
            GameController.ratingsUrl = URL;
            capture.stop(0);
        }
    }

    @Test
    public void i_parseAnswers() throws Exception {
        menuItem(3);                                            // a screen that draws no avatar
        waitState(110);
        int own = GameController.playerIds[0];
        // a table around me: first rank 5 (0-based 4), three rows, mine the second
        byte[] table = bytes(0, 4, 3, bytes(9, 1, "aaa", 30, 0, 0), bytes(own, 2, "dpw", 20, 0, 0), bytes(8, 3, "ccc", 10, 0, 0), false, false, false);
        assertEquals(0, parse(90, table));
        // rankOffset is the 1-based first rank, here 4 + 1 = 5, and row 3 is the third row read.
        assertEquals(5, GameController.rankOffset);
        assertEquals(3, GameController.entryCount);
        assertEquals("ccc", GameController.playerNames[3]);
        assertEquals(1, GameController.scrollOffset);
        // a register answer: new id, own avatar 4, and a new avatar sheet (version 7, 16x16, 5 frames)
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        // A 32x48 image cut into 16x16 frames has 2 x 3 = 6 cells, of which the answer declares 5.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 48, 1), "png", sheet);
        byte[] png = sheet.toByteArray();
        byte[] reg = bytes(10, own, true, 4, true, 7, 16, 16, 5, png.length, png, false);
        assertEquals(0, parse(11, reg));
        assertEquals(own, GameController.playerIds[0]);
        assertEquals(4, GameController.playerImageIndex[0]);
        assertEquals(7, GameController.profileNumber);
        assertEquals(5, GameController.imageFrameCount);
        // the three block flags are required: a payload without them is a bad answer
        assertEquals(140, parse(20, bytes(20)));
        assertEquals(140, parse(90, bytes(0, 0, 1, 1, 1, "x", 1, 0, 0)));
        press(SOFT_RIGHT);
        waitState(100);
    }

    @Test
    public void j_saveStoreKeepsTheGame() throws Exception {
        CityGame.totalIncome = 5555;
        // saveToStore writes these values together with the player's name, id and sheet number.
        // The fields are then changed so that only reset, which reads the store, can bring them
        // back.
        GameController.playerImageIndex[0] = 3;
        GameController.saveToStore(false);
        String name = GameController.playerNames[0];
        int id = GameController.playerIds[0];
        CityGame.totalIncome = 0;
        GameController.playerNames[0] = "zz";
        GameController.reset();                                 // reads the "profiles" store back
        assertEquals(name, GameController.playerNames[0]);
        assertEquals(id, GameController.playerIds[0]);
        assertEquals(3, GameController.playerImageIndex[0]);
        assertEquals(5555, CityGame.totalIncome);
        // 7 is the sheet version parsed in i_, which shows that parsed sheets are kept in the
        // store too.
        assertEquals(7, GameController.profileNumber);
    }

    // ---- helpers ----

    static boolean listening() {
        // A successful connection means some process is listening on the port.
        try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 18080)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void startServer() throws Exception {
        // Waits up to 15 s for an earlier server to release the port.
        assertTrue("port 18080 is taken", Emulator.waitFor(() -> !listening(), 15000));
        // Uses the running JDK's own java launcher to run the single source file directly, with
        // its output discarded.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-Djava.awt.headless=true", "stubs/RatingsServer.java", "18080")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Running a source file compiles it first, so the wait is long. It ends early if the
        // process dies, and the assertion then reports why.
        Emulator.waitFor(() -> listening() || !server.isAlive(), 60000);
        assertTrue("stand-in server did not start", server.isAlive() && listening());
    }

    static void stopServer() throws Exception {
        if (server != null) {
            // Asks the process to end, then kills it forcibly if it is still alive after 10 s.
            server.destroy();
            if (!server.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                server.destroyForcibly().waitFor();
            }
            server = null;
        }
    }

    /** Presses and releases a key, each held until the game loop has run a whole frame with it. */
    static void press(int code) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess();
        d.keyPressed(code);
        // Waiting a frame after the press and again after the release lets the game loop see both
        // edges, unlike a press shorter than a frame.
        frames();
        d.keyReleased(code);
        frames();
    }

    static void frames() throws Exception {
        Emulator.sync();
        // Two changes of frameStart mean at least one frame ran in full after the key event. Each
        // wait gives up after 3 s without failing.
        for (int i = 0; i < 2; i++) {
            long f = Midlet.frameStart;
            Emulator.waitFor(() -> Midlet.frameStart != f, 3000);
        }
    }

    /**
     * These accessors reach GameController's private static fields by name, so a renamed field
     * fails here by reflection.
     */
    static Field field(String name) throws Exception {
        Field f = GameController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static int state() throws Exception {
        return (Byte) get("state");
    }

    static void waitState(int s) throws Exception {
        assertTrue("GameController state " + s + ", is " + state(), Emulator.waitFor(() -> {
            try {
                // In state 104 the request is still in flight, so pendingness is ignored there.
                // Every other state must also have no request pending, so assertions see a fully
                // parsed answer.
                return state() == s && (s == 104 || !GameController.requestPending);
            } catch (Exception e) {
                return false;
            }
        }, 15000));
    }

    /** Waits for the message popup with the header text sprites[label]. */
    static void waitPopup(int label) throws Exception {
        // Popups are GameController state 105. Their header is the sprite attached to infoMenu,
        // and it is compared by identity with sprites[label].
        waitState(105);
        Field attached = ItemList.class.getDeclaredField("attached");
        attached.setAccessible(true);
        assertTrue(Emulator.waitFor(() -> {
            try {
                return attached.get(get("infoMenu")) == GameManager.sprites[label];
            } catch (Exception e) {
                return false;
            }
        }, 2000));
    }

    static void menuItem(int item) throws Exception {
        // Moves toward the target item with at most six presses, then asserts the cursor arrived
        // before pressing FIRE.
        for (int i = 0; i < 6 && GameController.mainMenu.cursor != item; i++) {
            press(GameController.mainMenu.cursor < item ? DOWN : UP);
        }
        assertEquals(item, GameController.mainMenu.cursor);
        press(FIRE);
    }

    static void type(int... keys) throws Exception {
        for (int k : keys) {
            press(k);
        }
    }

    /** Runs the client's parser on a payload as if it answered requestType; returns serverStatus. */
    static int parse(int requestType, byte[] payload) throws Exception {
        // parseResponse is called directly by reflection on responseBody. Afterwards the request
        // fields are zeroed so the game loop does not act on the fake answer.
        GameController.transitioning = true;                    // the game loop leaves the answer alone
        GameController.requestType = requestType;
        GameController.serverStatus = 0;
        set("responseBody", payload);
        Method m = GameController.class.getDeclaredMethod("parseResponse");
        m.setAccessible(true);
        m.invoke(null);
        int status = GameController.serverStatus;
        GameController.requestType = 0;
        GameController.serverStatus = 0;
        GameController.responseStep = 0;
        GameController.transitioning = false;
        return status;
    }

    /** A request body: the fields, then the common tail (client 0, version 100, provider 1, "1.0.0", sheet 1). */
    static byte[] body(int type, Object... fields) throws Exception {
        // The body is 22, the request type, the encoded fields and the fixed tail, matching the
        // layout checked in h_.
        return bytes(22, type, bytes(fields), hex("00000000" + "00000064" + "00000001" + "0005312e302e30" + "00000001" + "00000000" + "00"));
    }

    /** Integer: int, String: UTF, Short: short, Boolean: boolean, byte[]: as it is. */
    static byte[] bytes(Object... parts) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (Object f : parts) {
            if (f instanceof String) {
                d.writeUTF((String) f);
            } else if (f instanceof Short) {
                d.writeShort((Short) f);
            } else if (f instanceof Boolean) {
                d.writeBoolean((Boolean) f);
            } else if (f instanceof byte[]) {
                d.write((byte[]) f);
            } else {
                // Any part that is not one of the listed types must be an Integer; otherwise the
                // cast throws.
                d.writeInt((Integer) f);
            }
        }
        return b.toByteArray();
    }

    static byte[] post(byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (DataOutputStream o = new DataOutputStream(c.getOutputStream())) {
            // The envelope is an int length, the body, then a single 0 byte, which is what the
            // client itself sends.
            o.writeInt(body.length);
            o.write(body);
            o.write(0);
        }
        return c.getInputStream().readAllBytes();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Formatter turns negative bytes into their unsigned value, so each byte gives exactly
            // two lowercase digits.
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
