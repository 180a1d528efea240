/*
 * Reads two ini files once and copies their values into static fields that the rest of the game
 * reads directly: key codes, screen size, on/off switches and a thread priority from config.ini,
 * then the language list from localized.ini. Until loadConfig runs, every field keeps the default
 * written here. loadConfig also writes values into GameController and GameCanvas, and it reads
 * Midlet.canvas at its end, so the canvas must be set before it is called.
 */
package unnamed;

import phone.Midlet;

public final class GameConfig2 {
    public static boolean touchInput = true;
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static boolean vibrationOn = false;
    public static boolean playSound = false;
    public static boolean screenShake = false;

    /**
     * Stays -1 until other code picks a language; currentLocalization indexes localizations with
     * it, so it must hold a valid index before that call.
     */
    public static byte localeIndex = -1;
    /**
     * Replaced only when localized.ini has a localized entry that split turns into a list;
     * otherwise this single entry is kept.
     */
    public static String[] localizations = new String[]{"en"};
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public static int softkey1Code = -6;
    public static int softkey11Code = 0;
    public static int softkey2Code = -7;
    public static int softkey22Code = 0;
    public static int softkey3Code = 0;
    public static int deleteKeyCode = -8;

    public static boolean useVolumeControl = false;
    public static boolean testJvmFreeze = false;
    public static boolean useManualRepaintWait = false;
    public static boolean fatalErrOnJpgLoad = false;
    public static boolean redrawSplash = false;
    public static boolean noSoftkeys = false;
    public static boolean forceAlpha = false;
    public static boolean forceTouch = false;

    public static boolean noComics = false;

    public static boolean useManyPlayers = false;
    public static boolean useResetPos = true;
    public static boolean enableStop = false;
    public static int threadPriority = -1;
    public static long stopWait = 1000L;

    private static ConfigReader configReader = null;

    public static void loadConfig() {
        configReader = new ConfigReader("config.ini");

        softkey1Code = configReader.getInt("softkey1", -6);
        softkey11Code = configReader.getInt("softkey11", 0);
        softkey2Code = configReader.getInt("softkey2", -7);
        softkey22Code = configReader.getInt("softkey22", 0);
        softkey3Code = configReader.getInt("softkey3", 0);
        deleteKeyCode = configReader.getInt("deletekey", -8);

        // The keys do not match the fields they fill: series_id goes to clientId and avatars_id
        // goes to protocolVersion.
        GameController.clientId = configReader.getInt("series_id", 0);

        GameController.protocolVersion = configReader.getInt("avatars_id", 100);

        // Applied only when the key is present, so GameController keeps its own value otherwise.
        String ratingsUrl = configReader.getString("ratings_url");
        if (ratingsUrl != null) {
            GameController.ratingsUrl = ratingsUrl;
        }

        // The current values act as defaults, so missing keys keep 176 by 208; the cast to short
        // wraps larger numbers, e.g. 70000 becomes 4464.
        screenWidth = (short) configReader.getInt("scr_width", screenWidth);
        screenHeight = (short) configReader.getInt("scr_height", screenHeight);

        // Each switch is set only by an exact 1; any other number, such as 2, gives false. All of
        // them default to 0 except use_reset_pos, which defaults to 1.
        if (configReader.getInt("use_volume_control", 0) == 1) {
            useVolumeControl = true;
        } else {
            useVolumeControl = false;
        }
        if (configReader.getInt("test_jvm_freeze", 0) == 1) {
            testJvmFreeze = true;
        } else {
            testJvmFreeze = false;
        }
        if (configReader.getInt("use_manual_repaint_wait", 0) == 1) {
            useManualRepaintWait = true;
        } else {
            useManualRepaintWait = false;
        }
        if (configReader.getInt("fatal_err_on_jpg_load", 0) == 1) {
            fatalErrOnJpgLoad = true;
        } else {
            fatalErrOnJpgLoad = false;
        }
        if (configReader.getInt("redraw_splash", 0) == 1) {
            redrawSplash = true;
        } else {
            redrawSplash = false;
        }
        if (configReader.getInt("no_softkeys", 0) == 1) {
            noSoftkeys = true;
        } else {
            noSoftkeys = false;
        }
        if (configReader.getInt("force_alpha", 0) == 1) {
            forceAlpha = true;
        } else {
            forceAlpha = false;
        }
        if (configReader.getInt("force_touch", 0) == 1) {
            forceTouch = true;
        } else {
            forceTouch = false;
        }

        if (configReader.getInt("no_comics", 0) == 1) {
            noComics = true;
        } else {
            noComics = false;
        }

        if (configReader.getInt("use_many_players", 0) == 1) {
            useManyPlayers = true;
        } else {
            useManyPlayers = false;
        }
        if (configReader.getInt("use_reset_pos", 1) == 1) {
            useResetPos = true;
        } else {
            useResetPos = false;
        }
        if (configReader.getInt("enable_stop", 0) == 1) {
            enableStop = true;
        } else {
            enableStop = false;
        }

        // Values 1 to 3 pick Thread.MIN_PRIORITY, NORM_PRIORITY or MAX_PRIORITY (1, 5, 10); -1 and
        // any other value leave threadPriority at -1.
        switch (configReader.getInt("use_thread", -1)) {
            case 1:
                threadPriority = Thread.MIN_PRIORITY;
                break;
            case 2:
                threadPriority = Thread.NORM_PRIORITY;
                break;
            case 3:
                threadPriority = Thread.MAX_PRIORITY;
                break;
            case -1:
            default:
                threadPriority = -1;
                break;
        }

        stopWait = configReader.getInt("stop_wait", 1000);
        // Dropping the reference before gc lets the first reader be reclaimed before the second
        // file is opened.
        configReader = null;
        System.gc();

        configReader = new ConfigReader("localized.ini");

        String availableLangs = configReader.getString("localized");

        if (availableLangs != null) {
            String[] listed = ConfigReader.split(availableLangs);

            // split can return null for the listed text; then the default list stays and the case
            // is only logged.
            if (listed == null) {
                Loader.log("No localizations!");
            } else {
                localizations = listed;
            }
        } else {
            Loader.log("No loc. param!");
        }

        configReader = null;
        System.gc();

        // Only ever turns useRgb on; a false forceAlpha leaves GameCanvas as it was.
        if (forceAlpha) {
            GameCanvas.useRgb = true;
        }

        // Touch is on when the canvas reports either pointer capability, or when force_touch is 1.
        touchInput = Midlet.canvas.hasPointerEvents() || Midlet.canvas.hasPointerMotionEvents() || forceTouch;
    }

    public static String currentLocalization() {
        return localizations[localeIndex];
    }
}
