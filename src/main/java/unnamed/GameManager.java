/*
 * Runs the game's screens as one static state machine, with the single byte gameState choosing the
 * behaviour of both updateGameState, which handles input and logic each frame, and paintScreen,
 * which draws each frame. setScreen is the usual way to change state; it stores the prior state
 * and menu so popups and sub-screens can return with setScreen(previousState, previousMenu).
 * Startup goes from loadAppProperties (state 1) through the logo images (2), setup (3), an
 * optional language menu (4), the splash and loading steps (6, 7) driven by updateLoadingProgress,
 * and a sound prompt (5), and ends at the main menu (8). Menu screens repaint only while
 * needsRedraw is set, and setPosition builds the panel geometry in trackPoints that paintGrid, the
 * text placement and paintBars all rely on. saveState and loadState write and read the persistent
 * fields in one fixed order that must stay in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class GameManager {
    
    /**
     * Set to true only as the last step of loadAppProperties.
     */
    public static boolean initialized = false;

    /**
     * Gates main menu entries 0 and 1 and is persisted by saveState; applyPurchase is the only
     * place here that sets it to true.
     */
    public static boolean purchased = false;
    /**
     * Set in state 3 when the stored session time is later than the clock or the expiry time has
     * passed; once true, the trial check there is skipped.
     */
    public static boolean trialExpired = false;
    /**
     * A value of -1 means no expiry is tracked, so the check in state 3 does not run; when the
     * expiry passes it is set to 0.
     */
    public static long expiryTime = -1;

    // Last seen wall-clock time; a later value than "now" means the clock was set back
    public static long sessionStart = 0;

    /**
     * Set when the offer in state 113 is confirmed; it keeps main menu entry 0 disabled when the
     * menu is built at loading step 70, and it is persisted.
     */
    public static boolean adsDisabled = false;

    // App property keys
    public static String wapLinkKey = "WAP-Link";
    /**
     * These keys are read as application properties in loadAppProperties, so any change must be
     * made before that call.
     */
    public static String wapGamesKey = "WAP-Games";

    // Logo sequence
    public static Image logoImage = null;
    /**
     * Number appended to "logo" for the next image to try; the sequence ends at the first index
     * with no image, which moves on to state 3.
     */
    public static int logoIndex = 0;
    /**
     * Frame time when the current logo was loaded; paintScreen keeps each logo on screen for 2500
     * ms after it.
     */
    public static long logoShownTime = 0;

    /**
     * A fresh scene is created each time state 3 runs.
     */
    public static CityGame currentScene = null;
    /**
     * Most menu states in paintScreen draw only while this is true and then clear it; setScreen
     * and several input paths set it again.
     */
    public static boolean needsRedraw = true;

    public static Sprite guiSheet = null;
    public static Sprite medalsSheet = null;
    /**
     * Frame rectangles and frame tables handed to the gui Sprite constructor at loading step 70.
     */
    public static short[][] guiSpriteRects;
    public static short[][][] guiSpriteFrames;
    /**
     * Rebuilt by setPosition: entry 0 is the top border row, the last entry is the bottom border
     * row, and the ones between are side rows; each point is {x, y}.
     */
    public static short[][][] trackPoints;
    /**
     * minPosition and maxPosition bound currentPosition, the panel height passed to setPosition;
     * both are fixed at loading step 70 from gui frame sizes and the screen height.
     */
    public static short minPosition;
    public static short maxPosition;
    public static short currentPosition;
    /**
     * Left padding plus the width of the side frame 4, used as the left inset of panel text.
     */
    public static short sideMargin;
    /**
     * Y of the panel's top border, set by setPosition so that the panel is centred in the space
     * above the bottom bar.
     */
    public static short topOffset;
    /**
     * itemSpacing and stepWidth are the height and width of gui frame 6, used by the sliding panel
     * in state 111.
     */
    public static short itemSpacing;
    public static short stepWidth;
    /**
     * These bytes and shorts are all read from gui frame sizes at loading step 70 and stay fixed
     * afterwards.
     */
    public static byte cellWidth;
    public static byte leftEdgeWidth;
    public static byte bottomBarHeight;
    public static byte rightEdgeWidth;
    public static byte titleOffsetX;
    public static byte barHeight;
    public static byte panelWidth;
    public static short scoreBarWidth;
    public static short textWidth;
    public static short textHeight;
    public static short buttonWidth;
    public static short buttonHeight;

    /**
     * Created in loadAppProperties before the first screen is set; sounds are loaded into it later
     * and only when sound or music is turned on.
     */
    public static Device soundPlayer = null;
    public static String appVersion = "?.?.?";

    /**
     * Menu that receives up, down and select in updateGameState; it is private, so other code
     * changes it through setScreen or setCurrentMenu.
     */
    private static ItemList currentMenu = null;
    public static ItemList previousMenu = null;

    /**
     * State code read by both updateGameState and paintScreen; code 13 is the error screen, and
     * once reached setScreen ignores all further changes.
     */
    public static byte gameState = 0;
    public static byte previousState;

    /**
     * Percent factor used by formatScore; the default of 100 shows raw values unchanged, and the
     * "Ingame-Multiplying" property can replace it.
     */
    public static int scorePerUnit = 100;
    /**
     * Points added per level-menu option by a successful request; loading step 40 may replace each
     * entry from an application property.
     */
    public static short[] providerBonuses = {300, 200, 100};

    public static TextLabel popupText = null;
    public static ItemList levelMenu = null;
    /**
     * Set to 3 at loading step 70: the level-menu index that opens name entry instead of sending
     * an option request.
     */
    public static short bonusLevelIndex = -1;
    /**
     * Persisted and shown in level selection; raised by the bonus of a successful level request or
     * by 10 for a new name.
     */
    public static short bestScore = 0;
    public static byte selectedLevel = 0;
    public static boolean pendingLevelStart = false;
    public static int popupY = 0;

    /**
     * Return point for level selection and the game-over popup; -1 means none is stored.
     */
    public static byte savedState = -1;
    public static ItemList savedMenu = null;

    /**
     * Holds at most three distinct names; a name is added only while savedNameCount is below the
     * array length, so the count never exceeds three.
     */
    public static final String[] savedNames = {"", "", ""};
    public static short savedNameCount = 0;
    public static boolean levelCompleted = false;
    /**
     * Set after the reward page for option 1 opens; while true the text page shows soft key 26 and
     * a select opens the bonus page address.
     */
    public static boolean confirmPending = false;

    public static TextLabel popupSprite = null;

    public static String nameInputDefault = "";
    public static TextField nameInput = null;

    /**
     * menuTopY and menuBottomY are set by layoutMenu for the name-entry screen; menuX centres the
     * input field horizontally.
     */
    private static int menuTopY = 0;
    private static int menuBottomY = 0;
    private static int menuX = 0;
    public static int unusedCounter = 0;
    /**
     * Ten tiles of cellWidth by cellWidth ARGB pixels, one for each overlay level; tintLevel -1
     * means no overlay, otherwise it indexes 0 to 9.
     */
    private static int[][] tileTintMap = null;
    private static byte tintLevel = -1;
    /**
     * The overlay runs for 2000 ms after this frame time; the tint level is derived from it at the
     * end of updateGameState.
     */
    public static long lastTouchTime;

    public static short progressBarHeight;
    public static TextLabel pageTitle = null;
    public static TextLabel pageText = null;

    /**
     * Height of the sliding panel, set in showDialog; hasExtraRow adds two cells to the slide
     * distance and draws gui frame 29.
     */
    public static short panelHeight;
    public static boolean hasExtraRow = false;

    /**
     * transitionStart marks the panel opening; transitionEnd is 0 until a key starts the closing
     * slide, and each slide lasts transitionDuration ms.
     */
    public static long transitionStart;
    public static long transitionEnd;
    public static long transitionDuration = 600;

    public static ItemList languageMenu = null;
    public static ItemList mainMenu = null;
    private static ItemList settingsMenu = null;
    public static ItemList optionsMenu = null;
    private static ItemList helpMenu = null;
    public static ItemList rewardMenu = null;

    /**
     * Text table read from texts_<locale>.bin by loadResource; every screen refers to entries by
     * fixed index, so the file must supply all indices used here.
     */
    public static TextLabel[] sprites = null;
    public static TextLabel leftHintSprite = null;
    public static TextLabel rightHintSprite = null;

    private static Image splashImage = null;
    public static Account highScoreScreen = null;
    public static boolean rewardReady = false;
    public static boolean rewardPending = false;

    /**
     * Up to five queued tip text indices, with -1 marking a free slot; trySetFlag fills the first
     * free slot and gameplay shows the one in the highest slot first.
     */
    private static short[] pendingTips = {-1, -1, -1, -1, -1};

    /**
     * Loading stage that also serves as the percent shown by the progress bar; it moves 0, 40, 60,
     * 70, 100 and stays at 100.
     */
    public static int loadingStep = 0;
    /**
     * Frame time of the last auto-repeat move; a held up or down key moves the cursor at most once
     * per 300 ms.
     */
    private static long lastMenuMoveTime;

    /**
     * Reads the MIDlet's application properties, keeps defaults for any missing or empty value,
     * creates the sound device and enters state 1, which paintScreen turns into the logo sequence.
     */
    public static void loadAppProperties() {
        String prop;
        MIDlet midlet;
        
        // Load version
        midlet = Midlet.instance;
        // appVersion is later shown on the about page built at loading step 70.
        prop = midlet.getAppProperty("MIDlet-Version");
        if (prop != null && !prop.equals(""))
            appVersion = prop;
        else
            appVersion = "?.?.?";

        // Load WAP link
        prop = midlet.getAppProperty(wapLinkKey);
        if (prop != null && !prop.equals(""))
            Strings.homeUrl = prop;

        // Load WAP games link
        prop = midlet.getAppProperty(wapGamesKey);
        if (prop != null && !prop.equals(""))
            Strings.portalUrl = prop;

        // Load number sample
        prop = midlet.getAppProperty("WAP-Number-Sample");
        if (prop != null && !prop.equals(""))
            Strings.supportPhone = prop;

        // Load score multiplier
        prop = midlet.getAppProperty("Ingame-Multiplying");
        // A value that does not parse is ignored and scorePerUnit keeps its previous value, 100 by
        // default.
        if (prop != null && !prop.equals("")) {
            try {
                scorePerUnit = Integer.parseInt(prop);
            } catch (Exception e) {
            }
        }

        // The device must exist before any state that plays or stops sound; state 1 then only
        // clears the screen.
        soundPlayer = new Device();
        setScreen((byte) 1, null);

        initialized = true;
    }

    /**
     * Advances loading by one stage per call and returns the percent for the bar; paintScreen
     * calls it once per frame in state 7, so the stages run across frames. Stage 0 repeats until
     * the asset loader reports 100, and each later stage runs once. Returning loadingStep means
     * the value jumps 40, 60, 70, 100 as stages finish.
     */
    private static int updateLoadingProgress() {
        short shortValue;

        switch (loadingStep) {
            case 0: // Preloading game resources
                // While assets load, progress grows from 0 to 40 in proportion to loaded items;
                // with loadStep 5 of 10 items it returns 5 * 40 / 10 = 20.
                if (Loader.advanceLoad(CityGame.sceneKeys, false) == 100) {
                    loadingStep = 40;
                    return 40;
                } else {
                    return (Loader.loadStep * 40) / Strings.cityAssets.length;
                }
                
            case 40: // Load provider class bonus values (XOR encoded)
                String classStr;
                
                classStr = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class");
                // Each property is parsed as a short and XORed with a fixed mask, and only a
                // result below 1000 replaces the default bonus; a missing property leaves the
                // default in place.
                if (classStr != null
                        && (shortValue = (short) (Short.parseShort(classStr) ^ 0x5a9f)) < 1000)
                    providerBonuses[0] = shortValue;

                classStr = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class2");
                if (classStr != null
                        && (shortValue = (short) (Short.parseShort(classStr) ^ 0x5a9f)) < 1000)
                    providerBonuses[1] = shortValue;

                classStr = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class3");
                if (classStr != null
                        && (shortValue = (short) (Short.parseShort(classStr) ^ 0x5a9f)) < 1000)
                    providerBonuses[2] = shortValue;

                // If the locale's text file does not load, the locale falls back to index 0 and
                // that file is loaded instead; the version line for page 37 is added only on the
                // first path.
                String langFile = "texts_" + GameConfig2.currentLocalization() + ".bin";
                if (!GameManager.loadResource(langFile)) {
                    Loader.log("No lang: " + GameConfig2.currentLocalization());
                    GameConfig2.localeIndex = 0;
                    GameManager.loadResource("texts_" + GameConfig2.currentLocalization() + ".bin");
                } else {
                    sprites[37].append(new TextLabel(appVersion + " ^"));
                    sprites[37].append(sprites[38]);
                }

                // Appends the support number to text 30, the prompt on the name-entry screen.
                sprites[30].append(new TextLabel(" " + Strings.supportPhone));

                // Without soft keys, paintBars draws these hints in front of the left and right
                // bar labels and places each label after its hint.
                if (GameConfig2.noSoftkeys) {
                    leftHintSprite = new TextLabel("*:");
                    rightHintSprite = new TextLabel("#:");
                }

                loadingStep = 60;
                break;
                
            case 60: // Initialize game controller and account
                // The controller is set up before the account data, and the Account screen object
                // is created only after Account.prepare.
                GameController.init();
                Account.prepare();
                highScoreScreen = new Account();

                loadingStep = 70;
                break;
                
            case 70: // Build all menus
                // Entry order matches the cursor values handled by state 8 in updateGameState, so
                // adding or moving an entry means changing that switch as well.
                mainMenu = new ItemList(new TextLabel[] {
                    sprites[297],
                    sprites[0],
                    sprites[1],
                    sprites[79],
                    sprites[2],
                    sprites[3],
                    sprites[4],
                    sprites[24],
                    sprites[5],
                    sprites[6]
                });
                mainMenu.setOffset(-1, -2);
                
                // Without a purchase, entries 0 and 1 are disabled and the cursor starts at 2;
                // with a purchase but the offer used, only entry 0 is disabled.
                if (!purchased) {
                    mainMenu.setEnabled(0, false);
                    mainMenu.setEnabled(1, false);
                    mainMenu.selectFrom(2);
                } else if (adsDisabled) {
                    mainMenu.setEnabled(0, false);
                    mainMenu.selectFrom(1);
                } else {
                    mainMenu.selectFrom(0);
                }

                settingsMenu = new ItemList(new TextLabel[] {
                    sprites[9],
                    sprites[10]
                });
                settingsMenu.setOffset(-1, -2);

                optionsMenu = new ItemList(new TextLabel[] {
                    sprites[18],
                    sprites[19],
                    sprites[23],
                    sprites[25]
                });
                optionsMenu.setOffset(-1, -2);

                // With volume control the sound option has five levels plus an off entry at index
                // 5; otherwise it has two entries, on and off.
                if (GameConfig2.useVolumeControl) {
                    optionsMenu.setSubItems(0, new TextLabel[] {
                        new TextLabel("1"),
                        new TextLabel("2"),
                        new TextLabel("3"),
                        new TextLabel("4"),
                        new TextLabel("5"),
                        sprites[21]
                    });
                    optionsMenu.setSubSelection(0, GameConfig2.soundOn ? 0 : 5);
                } else {
                    optionsMenu.setSubItems(0, new TextLabel[] {
                        sprites[20],
                        sprites[21]
                    });
                    optionsMenu.setSubSelection(0, GameConfig2.soundOn ? 0 : 1);
                }
    
                optionsMenu.setSubItems(1, new TextLabel[] {
                    sprites[20],
                    sprites[21]
                });
                optionsMenu.setSubSelection(1, GameConfig2.musicOn ? 0 : 1);

                optionsMenu.setSubItems(2, new TextLabel[] {
                    sprites[20],
                    sprites[21]
                });
                optionsMenu.setSubSelection(2, GameConfig2.vibrationOn ? 0 : 1);

                // One label per localization, so the language sub-item index equals
                // GameConfig2.localeIndex.
                TextLabel[] langLabels = new TextLabel[GameConfig2.localizations.length];
                short i;

                for (i = 0; i < GameConfig2.localizations.length; i = (short) (i + 1))
                    langLabels[i] = new TextLabel(GameConfig2.localizations[i]);

                optionsMenu.setSubItems(3, langLabels);
                optionsMenu.setSubSelection(3, GameConfig2.localeIndex);

                rewardMenu = new ItemList(new TextLabel[] {
                    sprites[14],
                    sprites[15],
                    sprites[16],
                    sprites[17]
                });
                rewardMenu.setOffset(-1, -2);

                // The fourth, name-entry option is only offered while fewer than three names are
                // saved.
                if (savedNameCount < savedNames.length)
                    levelMenu = new ItemList(new TextLabel[] {
                        new TextLabel(Account.optionLabels[0]),
                        new TextLabel(Account.optionLabels[1]),
                        new TextLabel(Account.optionLabels[2]),
                        sprites[80]
                    });
                else
                    levelMenu = new ItemList(new TextLabel[] {
                        new TextLabel(Account.optionLabels[0]),
                        new TextLabel(Account.optionLabels[1]),
                        new TextLabel(Account.optionLabels[2])
                    });

                levelMenu.setAttached(sprites[44]);
                levelMenu.setOffset(-1, -2);
                // Moves the items down one line to leave room for the score row that state 20
                // draws above the list.
                levelMenu.offsetY += TextLabel.lineHeight;
                bonusLevelIndex = 3;

                // Options labelled "0" are disabled
                i = 0;
                // Any option whose label is exactly "0" is disabled, so it cannot be selected in
                // state 20.
                while (i < Account.optionLabels.length) {
                    if (Account.optionLabels[i].length() == 1 && Account.optionLabels[i].charAt(0) == '0')
                        levelMenu.setEnabled(i, false);
                    i = (short) (i + 1);
                }

                // Moving back and then forward once re-applies the list's navigation after the
                // entries were disabled, so the cursor ends on an entry that navigation can reach.
                levelMenu.movePrev();
                levelMenu.moveNext();
                tileTintMap = new int[10][GameConfig.cellWidth * GameConfig.cellWidth];

                // Ten tint levels of increasing alpha
                i = 10;
                // Level i fills its tile with black at alpha i * 12, so level 0 has alpha 0 and
                // level 9 has alpha 108.
                while (--i >= 0) {
                    int j = GameConfig.cellWidth * GameConfig.cellWidth;

                    while (--j >= 0)
                        tileTintMap[i][j] = (i * 12) << 24;
                }

                CityGame.init();

                Image medalImage = Loader.loadImage("medals");
                // The medal image is cut into square frames as wide as the image is tall.
                medalsSheet = new Sprite(medalImage, (short) medalImage.getHeight(), (short) medalImage.getHeight());
                TextLabel.iconSheet = medalsSheet;

                Image guiImage = Loader.loadImage("gui");
                guiSheet = new Sprite(guiImage, guiSpriteRects, guiSpriteFrames);

                leftEdgeWidth = (byte) guiSheet.getFrameWidth(7);
                cellWidth = (byte) guiSheet.getFrameWidth(8);
                bottomBarHeight = (byte) guiSheet.getFrameHeight(8);
                rightEdgeWidth = (byte) guiSheet.getFrameWidth(27);
                titleOffsetX = (byte) guiSheet.getFrameWidth(17);
                barHeight = (byte) guiSheet.getFrameHeight(27);
                panelWidth = (byte) guiSheet.getFrameWidth(23);
                scoreBarWidth = guiSheet.getFrameHeight(9);
                textWidth = guiSheet.getFrameWidth(16);
                textHeight = guiSheet.getFrameWidth(15);
                buttonWidth = guiSheet.getFrameWidth(39);
                buttonHeight = guiSheet.getFrameHeight(39);
                // The smallest panel height is the top corner plus the bottom corner, frames 0 and
                // 5, which leaves no side rows.
                minPosition = (short) (guiSheet.getFrameHeight(0) + guiSheet.getFrameHeight(5));
                // The largest panel fills the screen above the bottom bar, less the gap and
                // vertical padding.
                maxPosition = (short) (GameConfig2.screenHeight - bottomBarHeight - GameConfig.gap - GameConfig.padY);
                sideMargin = (short) (GameConfig.padX + guiSheet.getFrameWidth(4));
                itemSpacing = guiSheet.getFrameHeight(6);
                stepWidth = guiSheet.getFrameWidth(6);
                // Field width is the screen width less both side margins and eight paddings; for
                // example 240 - 2*10 - 8*2 = 204, and menuX is then (240 - 204) >> 1 = 18.
                int fieldWidth = GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 3);
                nameInputDefault = "+";
                nameInput = new TextField(nameInputDefault, fieldWidth, -1, true);
                menuX = GameConfig2.screenWidth - fieldWidth >> 1;
                ItemList.setCursorSprite(guiSheet);
                loadingStep = 100;
                break;

            default:
                break;
        }

        return loadingStep;
    }

    /**
     * Marks the game as bought, enables and selects main menu entry 1, stops music if it is on and
     * resets the city game.
     */
    private static void applyPurchase() {
        purchased = true;
        mainMenu.setEnabled(1, true);
        mainMenu.selectFrom(1);

        if (GameConfig2.musicOn)
            soundPlayer.stop();

        CityGame.reset();
    }

    /**
     * Stops music if it is on and resumes the current city game instead of resetting it.
     */
    private static void stopAudioForMenu() {
        if (GameConfig2.musicOn)
            soundPlayer.stop();

        CityGame.resume();
    }

    /**
     * Records the current state and menu as the previous ones before switching, which gives
     * exactly one level of return; a second switch overwrites that return point. Once in state 13
     * every call is ignored.
     */
    public static void setScreen(byte screen, ItemList menu) {
        if (GameManager.gameState == 13)
            return;

        previousState = GameManager.gameState;
        GameManager.gameState = screen;
        previousMenu = GameManager.currentMenu;
        GameManager.currentMenu = menu;
        needsRedraw = true;
    }

    /**
     * Runs one frame of input and logic for the current state. When a menu is active, a pressed
     * pause key becomes a selection stored in added and is consumed here, while a held up or down
     * key moves the cursor and returns at once, skipping the state switch and the overlay update
     * for that frame. The tint level for paintScreen is computed at the end.
     */
    public static void updateGameState() {
        boolean added = false;

        // In state 17 the controller handles everything, so no menu or overlay work happens there.
        if (gameState == 17) {
            GameController.update();
            return;
        }

        if (currentMenu != null) {
            if (currentMenu.isRecentlyMoved())
                needsRedraw = true;

            // added is true only when a menu exists and the pause key was pressed; the state cases
            // below treat it as selection.
            if (added = KeyInput.pauseHeld) {
                needsRedraw = true;
                KeyInput.pauseHeld = false;
            } else if (KeyInput.downHeld) {
                 if (Midlet.frameStart - lastMenuMoveTime > 300L) {
                      lastMenuMoveTime = Midlet.frameStart;
                      currentMenu.moveNext();
                      needsRedraw = true;
                 }
                 return;
            } else if (KeyInput.upHeld) {
                 if (Midlet.frameStart - lastMenuMoveTime > 300L) {
                      lastMenuMoveTime = Midlet.frameStart;
                      currentMenu.movePrev();
                      needsRedraw = true;
                 }
                 return;
            }

            // Clearing the timestamp makes the next up or down press move at once, since
            // frameStart minus 0 is above 300.
            lastMenuMoveTime = 0L;
        }

        switch (gameState) {
            case 2: // Logo sequence
                // During the logos, cancel quits the application and pause skips straight to
                // setup.
                if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    Midlet.stopRunning();
                } else if (KeyInput.pauseHeld) {
                    KeyInput.pauseHeld = false;
                    setScreen((byte) 3, null);
                }
                break;

            case 3: // Init city game, create CityGame instance
                currentScene = new CityGame();
                GameController.reset();

                // Check and update trial expiry
                if (!trialExpired && expiryTime != -1L) {
                    long now = System.currentTimeMillis();
                    if (sessionStart > now)  // clock went backwards
                        trialExpired = true;
                    if (expiryTime < now) {  // trial expired
                        trialExpired = true;
                        expiryTime = 0L;
                    }
                    // The session time is stamped with the current time, so the next start can
                    // tell if the clock went back.
                    sessionStart = System.currentTimeMillis();
                }

                GameController.saveToStore(false);

                // Show language selection or skip to game
                if (GameConfig2.localeIndex == -1 && GameConfig2.localizations.length > 1) {
                    TextLabel.loadFonts(new String[] {"en.fnt", "num.fnt"}, 3);
                    TextLabel[] langLabels = new TextLabel[GameConfig2.localizations.length];
                    short i = 0;
                    while (i < langLabels.length) {
                        langLabels[i] = new TextLabel(GameConfig2.localizations[i]);
                        i = (short) (i + 1);
                    }
                    languageMenu = new ItemList(langLabels);
                    languageMenu.setOffset(-1, -2);
                    setScreen((byte) 4, languageMenu);
                } else {
                    if (GameConfig2.localizations.length == 1)
                        GameConfig2.localeIndex = 0;
                    TextLabel.loadFonts(
                        new String[] {"en.fnt", "num.fnt", GameConfig2.currentLocalization() + ".fnt"},
                        3);
                    setScreen((byte) 6, null);
                }

                // Screens 128 pixels tall or less draw with a font height one smaller.
                if (GameConfig2.screenHeight <= 128)
                    TextLabel.fontHeight--;

                KeyInput.pauseHeld = false;
                break;

            case 4: // Language selection
                // The chosen locale is saved before its font loads; if the font fails the index
                // goes back to -1 so the question comes up again on the next start.
                if (added) {
                    GameConfig2.localeIndex = (byte) languageMenu.cursor;
                    GameController.saveToStore(false);
                    if (!TextLabel.loadFont(GameConfig2.currentLocalization() + ".fnt")) {
                        Loader.log("Font " + GameConfig2.currentLocalization() + ".fnt not inited!");
                        GameConfig2.localeIndex = -1;
                    }
                    setScreen((byte) 6, null);
                }
                break;

            // Sound prompt: cancel turns sound and music off, pause turns both on, loads the
            // sounds and plays sound 14 with a repeat count of -1; both go to the main menu.
            case 5:
                if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    GameConfig2.soundOn = false;
                    GameConfig2.musicOn = false;

                    // With volume control the on state selects level entry 2; off is entry 5.
                    if (GameConfig2.useVolumeControl)
                        optionsMenu.setSubSelection(0, GameConfig2.soundOn ? 2 : 5);
                    else
                        optionsMenu.setSubSelection(0, GameConfig2.soundOn ? 0 : 1);
                    
                    optionsMenu.setSubSelection(1, GameConfig2.musicOn ? 0 : 1);
                    setScreen((byte) 8, mainMenu);
                } else if (KeyInput.pauseHeld) {
                    KeyInput.pauseHeld = false;
                    GameConfig2.soundOn = true;
                    GameConfig2.musicOn = true;

                    if (GameConfig2.useVolumeControl)
                        optionsMenu.setSubSelection(0, GameConfig2.soundOn ? 2 : 5);
                    else
                        optionsMenu.setSubSelection(0, GameConfig2.soundOn ? 0 : 1);
                    
                    optionsMenu.setSubSelection(1, GameConfig2.musicOn ? 0 : 1);
                    soundPlayer.load(Strings.soundNames, GameConfig2.useManyPlayers, GameConfig2.threadPriority,
                                       GameConfig2.useResetPos, GameConfig2.enableStop);
                    soundPlayer.play(14, -1);
                    setScreen((byte) 8, mainMenu);
                }
                break;

            case 6: // Splash
            case 7: // Loading
                // After loading finishes, any key or a touch in mode 2 lays out text 22 for the
                // sound prompt and moves to state 5; before that only cancel is handled, and it
                // quits.
                if (loadingStep == 100) {
                    if (KeyInput.anyPressed || KeyInput.touchMode == 2) {
                        KeyInput.touchMode = 0;
                        KeyInput.flushKeys();
                        sprites[22].layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), GameConfig2.screenHeight);
                        setScreen((byte) 5, null);
                    }
                } else if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    Midlet.stopRunning();
                }
                break;

            case 8: // Main menu
                if (added) {
                    KeyInput.resetKeys();

                    // Cursor values follow the order of the entries built at loading step 70.
                    switch (mainMenu.cursor) {
                        case 0:
                            setScreen((byte) 113, null);
                            break;

                        case 1: // Start game
                            stopAudioForMenu();
                            setScreen((byte) 12, null);
                            break;

                        // Without a purchase, entry 2 buys and starts the game at once; after a
                        // purchase it shows the confirmation in state 112 first.
                        case 2:
                            if (!purchased) {
                                applyPurchase();
                                setScreen((byte) 12, (ItemList) null);
                            } else {
                                setScreen((byte) 112, null);
                            }
                            break;

                        case 3: // Level selection
                            // The main menu is stored as the return point so cancel in level
                            // selection, or the game-over path, can come back to it.
                            savedState = gameState;
                            savedMenu = currentMenu;
                            setScreen((byte) 20, levelMenu);
                            break;

                        case 4:
                            setScreen((byte) 17, null);
                            break;

                        case 5: // Options
                            setScreen((byte) 18, optionsMenu);
                            break;

                        case 6:
                            TextLabel.iconSheet = medalsSheet;
                            openTextPage(sprites[4], sprites[39]);
                            break;

                        // The menu is set before the link is opened, so if the platform refuses
                        // the link the menu is simply redrawn; if it accepts, the application
                        // stops.
                        case 7: // Other games link
                            setScreen((byte) 8, mainMenu);
                            if (Midlet.openPlatformUrl(Strings.portalUrl)) {
                                Midlet.stopRunning();
                                break;
                            }
                            needsRedraw = true;
                            break;

                        case 8:
                            setScreen((byte) 109, rewardMenu);
                            break;

                        // The last entry and cancel both open the exit question, with text 11
                        // attached to the settings menu.
                        default: // Exit
                            setScreen((byte) 9, settingsMenu);
                            settingsMenu.setAttached(sprites[11]);
                            settingsMenu.setOffset(-1, -2);
                            break;
                    }
                    break;
                }
                if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    setScreen((byte) 9, settingsMenu);
                    settingsMenu.setAttached(sprites[11]);
                    settingsMenu.setOffset(-1, -2);
                }
                break;

            case 9: // Exit confirmation
                if (added) {
                    // The first answer saves and quits; any other answer returns to the main menu.
                    if (settingsMenu.cursor == 0) {
                        GameController.saveToStore(false);
                        Midlet.stopRunning();
                        break;
                    }
                    setScreen((byte) 8, mainMenu);
                    break;
                }
                if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    setScreen((byte) 8, mainMenu);
                }
                break;

            case 12: // Gameplay
                // After the city update, at most one queued tip is shown per frame, the
                // highest-index slot first; the panel then takes over in state 111 and the rest
                // wait for later frames in state 12.
                CityGame.update();

                // Show the most recent pending dialog
                byte i = (byte) (pendingTips.length - 1);
                while (i >= 0) {
                    if (pendingTips[i] != -1) {
                        showDialog(sprites[pendingTips[i]], true);
                        pendingTips[i] = -1;
                        break;
                    }
                    i = (byte) (i - 1);
                }
                break;

            case 13: // Error screen
                // The error screen reacts only to key code 48, as its on-screen text says.
                if (KeyInput.lastKey == 48)
                    Midlet.stopRunning();
                break;

            case 14: // Popup message display
                // Any key closes the popup; after a level request it goes through
                // restorePreviousScreen, otherwise it returns to the stored previous screen.
                if (KeyInput.anyPressed) {
                    KeyInput.resetKeys();
                    if (pendingLevelStart) {
                        pendingLevelStart = false;
                        restorePreviousScreen();
                        break;
                    }
                    setScreen(previousState, previousMenu);
                }
                break;

            case 15: // Text page
                // Up and down scroll the page; cancel leaves it and drops any pending
                // confirmation.
                if (KeyInput.upHeld) {
                    needsRedraw = true;
                    pageText.scroll(false);
                    break;
                } else if (KeyInput.downHeld) {
                    needsRedraw = true;
                    pageText.scroll(true);
                    break;
                } else if (KeyInput.cancelHeld) {
                    confirmPending = false;
                    KeyInput.cancelHeld = false;
                    setScreen(previousState, previousMenu);
                    break;
                } else if (confirmPending && (KeyInput.pauseHeld || KeyInput.confirmHeld)) {
                    confirmPending = false;
                    KeyInput.confirmHeld = false;
                    KeyInput.pauseHeld = false;
                    setScreen(previousState, previousMenu);

                    if (Midlet.openPlatformUrl("http://wap.portal.example/bonuses/")) {
                        Midlet.stopRunning();
                        break;
                    }
                    needsRedraw = true;
                }
                break;

            case 16: // Submit request in background
                // Both flags are needed: state 108 sets rewardPending, and paintScreen sets
                // rewardReady after drawing this popup, so the request starts only after the popup
                // has been drawn.
                if (rewardPending && rewardReady) {
                    rewardPending = false;

                    // Account.send runs on a new thread so frames keep drawing while the request
                    // is sent; its outcome picks the popup text and the return screen.
                    Runnable submitTask = new Runnable() {
                        
                        public final void run() {
                            boolean posted;
                            
                            if (posted = Account.send()) {
                                // A successful level request adds that option's bonus, for example
                                // 50 + 200 = 250 for option 1 with the default bonuses, then
                                // counts and saves it.
                                if (pendingLevelStart) {
                                    bestScore = (short) (bestScore + providerBonuses[selectedLevel]);
                                    GameController.savedIndex++;
                                    GameController.saveToStore(false);
                                    popupSprite = sprites[81];
                                } else {
                                    // For a name, the list is searched for an equal name; a new
                                    // one is stored, earns 10 points and, when the third is
                                    // stored, disables the name-entry option.
                                    if (savedNameCount < savedNames.length) {
                                        boolean duplicate = false;
                                        short i = 0;
                                        while (i < savedNameCount && !(duplicate = savedNames[i].equals(nameInput.text)))
                                            i = (short) (i + 1);

                                        if (!duplicate) {
                                            savedNames[savedNameCount] = nameInput.text;
                                            savedNameCount = (short) (savedNameCount + 1);
                                            bestScore = (short) (bestScore + 10);
                                            if (savedNameCount >= savedNames.length) {
                                                levelMenu.setEnabled(3, false);
                                                levelMenu.moveNext();
                                            }
                                            GameController.saveToStore(false);
                                            popupSprite = sprites[81];
                                        } else {
                                            popupSprite = sprites[29];
                                        }
                                    } else {
                                        popupSprite = sprites[29];
                                    }
                                    // pendingLevelStart takes levelCompleted, so a name entered
                                    // from level selection returns through restorePreviousScreen
                                    // while one from the reward menu does not.
                                    pendingLevelStart = levelCompleted;
                                    nameInput.setText(nameInputDefault);
                                }
                            } else {
                                // On failure, gameState and the current menu are set directly to
                                // level selection, so the setScreen call below records them as the
                                // screen to return to.
                                popupSprite = sprites[28];
                                gameState = (byte) 20;
                                GameManager.setCurrentMenu(levelMenu);
                            }

                            KeyInput.resetKeys();
                            popupSprite.layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), GameConfig2.screenHeight);
                            GameManager.setScreen((byte) 14, (ItemList) null);
                            // When entry did not come from level selection, the popup returns to
                            // the reward menu instead.
                            if (!levelCompleted) {
                                previousState = 109;
                                previousMenu = rewardMenu;
                            }
                        }
                    };

                    Thread thread = new Thread(submitTask);
                    thread.start();
                }
                break;

            case 18: // Options screen
                if (added) {
                    // Each selection steps the chosen option to its next sub-item and applies the
                    // new value at once.
                    switch (optionsMenu.cursor) {
                        case 0:
                            if (GameConfig2.useVolumeControl) {
                                byte selection;
                                // Volume entries 0 to 4 give volume (s + 1) * 20, that is 20 to
                                // 100; entry 5 turns sound off.
                                selection = optionsMenu.nextSubIndex(0);
                                if (selection == 5) {
                                    GameConfig2.soundOn = false;
                                } else {
                                    GameConfig2.soundOn = true;
                                    Device.setVolume((selection + 1) * 20);
                                }
                            } else {
                                GameConfig2.soundOn = optionsMenu.nextSubIndex(0) == 0;
                            }

                            // Sounds are loaded only when first needed, so a game with sound
                            // turned off never loads them.
                            if (GameConfig2.soundOn && !Device.loaded)
                                soundPlayer.load(Strings.soundNames, GameConfig2.useManyPlayers,
                                                GameConfig2.threadPriority, GameConfig2.useResetPos, GameConfig2.enableStop);
                            break;

                        case 1:
                            GameConfig2.musicOn = optionsMenu.nextSubIndex(1) == 0;
                            // Turning music on loads sounds if needed, stops what is playing when
                            // sound is on and starts sound 14 with a repeat count of -1.
                            if (GameConfig2.musicOn) {
                                if (!Device.loaded)
                                    soundPlayer.load(Strings.soundNames, GameConfig2.useManyPlayers,
                                                    GameConfig2.threadPriority, GameConfig2.useResetPos, GameConfig2.enableStop);
                                if (GameConfig2.soundOn)
                                    soundPlayer.stop();
                                soundPlayer.play(14, -1);
                                break;
                            }
                            if (soundPlayer != null) {
                                soundPlayer.stop();
                            }
                            break;

                        case 2:
                            GameConfig2.vibrationOn = optionsMenu.nextSubIndex(2) == 0;
                            // Turning vibration on gives a 500 ms test vibration.
                            if (GameConfig2.vibrationOn)
                                Midlet.vibrate(500);
                            break;

                        case 3: // Language selection in options
                            // Only the index is stored here; the text and font files are loaded at
                            // startup.
                            GameConfig2.localeIndex = optionsMenu.nextSubIndex(3);
                            break;

                        default: // Back
                            setScreen((byte) 8, mainMenu);
                            break;
                    }
                    break;
                }
                // Leaving options resets the cursor to the first entry and saves all settings.
                if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    setScreen((byte) 8, mainMenu);
                    optionsMenu.selectFrom(0);
                    GameController.saveToStore(false);
                }
                break;

            case 19: // Purchase confirmation
                if (added) {
                    // Accepting buys, resets the loader step count and starts the game; any other
                    // answer returns to the main menu.
                    if (settingsMenu.cursor == 0) {
                        applyPurchase();
                        Loader.loadStep = 0;
                        setScreen((byte) 12, (ItemList) null);
                        break;
                    }
                    setScreen((byte) 8, mainMenu);
                    break;
                }
                if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    setScreen((byte) 8, mainMenu);
                }
                break;

            case 20: // Level selection
                // Selecting an option sets pendingLevelStart; the name-entry option opens the
                // input screen with levelCompleted set, and the others queue an account request
                // with the option's code and go to state 108.
                if (added) {
                    KeyInput.resetKeys();
                    pendingLevelStart = true;
                    selectedLevel = (byte) levelMenu.cursor;

                    if (selectedLevel == bonusLevelIndex) {
                        levelCompleted = true;
                        layoutMenu();
                    } else {
                        Account.setRequest(Account.optionCodes[selectedLevel], Account.targetAddress);
                        setScreen((byte) 108, null);
                    }
                } else if (KeyInput.cancelHeld) {
                    // Cancel returns to the screen stored on entry and clears that return point.
                    KeyInput.cancelHeld = false;
                    setScreen(savedState, savedMenu);
                    savedState = -1;
                    savedMenu = null;
                }
                break;

            case 21: // Score popup
                // On the game-over popup, pause opens level selection at its first entry and
                // cancel returns to the saved screen.
                if (KeyInput.pauseHeld) {
                    KeyInput.resetKeys();
                    levelMenu.setAttached(sprites[44]);
                    levelMenu.selectFrom(0);
                    setScreen((byte) 20, levelMenu);
                } else if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    setScreen(savedState, savedMenu);
                    gameState = savedState;
                    savedState = -1;
                }
                break;

            // Lasts one frame: it arms the request, shows popup text 27 and moves to state 16,
            // where the request starts after that popup is drawn.
            case 108: // Start background request
                rewardPending = true;
                popupSprite = sprites[27];
                setScreen((byte) 16, null);
                break;

            case 109: // Reward submenu
                // Keys are flushed first so the selection press cannot carry into the page or
                // screen opened next.
                if (added) {
                    KeyInput.flushKeys();
                    KeyInput.pauseHeld = false;
                    KeyInput.confirmHeld = false;

                    switch (rewardMenu.cursor) {
                        case 0:
                            openTextPage(sprites[14], sprites[35]);
                            break;

                        case 1:
                            openTextPage(sprites[15], sprites[36]);
                            // Set after openTextPage, which switches to state 15, so that page
                            // shows and handles the confirm option.
                            confirmPending = true;
                            break;

                        case 2: // Enter nickname screen
                            // levelCompleted false marks name entry as coming from the reward
                            // menu, which decides the return screen after sending.
                            levelCompleted = false;
                            layoutMenu();
                            break;

                        case 3:
                            openTextPage(sprites[17], sprites[37]);
                            break;

                        default: // Back
                            setScreen((byte) 8, mainMenu);
                            break;
                    }
                    break;
                }
                if (KeyInput.cancelHeld) {
                    KeyInput.cancelHeld = false;
                    setScreen((byte) 8, mainMenu);
                    rewardMenu.selectFrom(0);
                }
                break;

            case 110: // Name input screen
                // Pause submits the typed name with the home address, unless the last key code is
                // 53; cancel leaves unless the last key was the configured delete key, so that key
                // edits the field.
                if (KeyInput.pauseHeld && KeyInput.lastKey != 53) {
                    KeyInput.pauseHeld = false;
                    pendingLevelStart = false;
                    Account.setRequest(nameInput.text, Strings.homeUrl);
                    setScreen((byte) 108, null);
                    break;
                } else if (KeyInput.cancelHeld && KeyInput.lastKey != GameConfig2.deleteKeyCode) {
                    KeyInput.cancelHeld = false;
                    setScreen(previousState, previousMenu);
                    break;
                } else {
                    // Any other frame passes input to the text field.
                    nameInput.update();
                    break;
                }

            case 111: // Sliding notification panel
                // After the closing slide ends, the running minigame gets the time since its own
                // stored timestamp, and the screen then returns to the one that opened the panel.
                if (transitionEnd != 0L && Midlet.frameStart - transitionEnd > transitionDuration) {
                    if (CityGame.state == 13) {
                        BomberGame.tick(Midlet.frameStart - BomberGame.lastActionTime);
                    } else if (CityGame.state == 18) {
                        WorkerShop.advanceTime(Midlet.frameStart - WorkerShop.lastEventTime);
                    } else if (CityGame.state == 20) {
                        HunterGame.shiftTimers(Midlet.frameStart - HunterGame.lastActionTime);
                    }
                    setScreen(previousState, previousMenu);
                }

                // A key starts the closing slide only after the opening slide has ended; with
                // start 1000 and a 600 ms slide, a key at 1400 is ignored, a key at 1700 sets
                // transitionEnd, and the panel closes after 2300.
                if (KeyInput.anyPressed) {
                    KeyInput.resetKeys();
                    if (Midlet.frameStart - transitionStart > transitionDuration && transitionEnd == 0L)
                        transitionEnd = Midlet.frameStart;
                }
                break;

            case 112: // Purchase confirm
                // Pause buys and starts the game; cancel returns to the main menu.
                if (KeyInput.pauseHeld) {
                    applyPurchase();
                    setScreen((byte) 12, null);
                    KeyInput.resetKeys();
                    break;
                }
                if (KeyInput.cancelHeld) {
                    KeyInput.resetKeys();
                    setScreen((byte) 8, mainMenu);
                }
                break;

            case 113: // Confirm and open the offer link
                // Pause disables entry 0 for good, saves the ads flag, then tries the survey link
                // and quits if the platform opens it.
                if (KeyInput.pauseHeld) {
                    KeyInput.resetKeys();
                    mainMenu.setEnabled(0, false);
                    mainMenu.selectFrom(1);
                    setScreen((byte) 8, (ItemList) mainMenu);
                    adsDisabled = true;
                    GameController.saveToStore(false);
                    if (Midlet.openPlatformUrl(Strings.surveyUrl)) {
                        Midlet.stopRunning();
                        break;
                    }
                    needsRedraw = true;
                    break;
                }

                if (KeyInput.cancelHeld) {
                    KeyInput.resetKeys();
                    setScreen((byte) 8, mainMenu);
                }
                break;

            default:
                break;
        }

        // The overlay is off when the last touch is in the future or 2000 ms or more ago;
        // otherwise the level is elapsed * 10 / 2000, so 900 ms gives 4 and 1999 ms gives 9,
        // capped at 9.
        if (Midlet.frameStart - lastTouchTime < 0L || Midlet.frameStart - lastTouchTime >= 2000L) {
            tintLevel = -1;
            return;
        }

        tintLevel = (byte) ((Midlet.frameStart - lastTouchTime) * 10L / 2000L);
        if (tintLevel > 9)
            tintLevel = 9;
    }

    /**
     * Sets the panel height, clamped to [minPosition, maxPosition], and rebuilds trackPoints plus
     * topOffset. An in-range height equal to the current one returns without rebuilding, but a
     * clamped value always rebuilds. The panel is centred in the space left below maxPosition; an
     * odd leftover moves the bottom up one more pixel.
     */
    public static void setPosition(short pos) {
        short adjustedPos;
        int i;
        
        adjustedPos = 0;
        if (pos < minPosition) {
            currentPosition = minPosition;
        } else if (pos > maxPosition) {
            currentPosition = maxPosition;
        } else {
            if (currentPosition == pos)
                return;
            currentPosition = pos;
        }

        // Half the unused height goes above the panel; with maxPosition 200 and height 151, the 49
        // spare pixels give 24 above and 24 + 1 below.
        adjustedPos = (short) (maxPosition - currentPosition >> 1);
        byte oddRemainder = (byte) ((maxPosition - currentPosition) % 2 != 0 ? 1 : 0);

        topOffset = (short) (GameConfig.padY + adjustedPos);
        // Side rows are the height between the two corners divided by the frame 1 height, rounded
        // up; with corners 10 and 10 and rows 8 high, 131 / 8 gives 17 rows.
        short verticalRows = (short) ((currentPosition - guiSheet.getFrameHeight(0) - guiSheet.getFrameHeight(5)) / guiSheet.getFrameHeight(1));

        if ((currentPosition - guiSheet.getFrameHeight(0) - guiSheet.getFrameHeight(5)) % guiSheet.getFrameHeight(1) > 0)
            verticalRows = (short) (verticalRows + 1);

        short horizontalCells = (short) ((GameConfig2.screenWidth - (GameConfig.padX << 1) - (guiSheet.getFrameWidth(4) << 1)) / guiSheet.getFrameWidth(1));

        if ((GameConfig2.screenWidth - (GameConfig.padX << 1) - (guiSheet.getFrameWidth(0) << 1)) % guiSheet.getFrameWidth(1) > 0)
            horizontalCells = (short) (horizontalCells + 1);

        // Build top border track
        trackPoints = new short[verticalRows + 2][][];
        trackPoints[0] = new short[horizontalCells + 1][2];

        i = 0;
        // Top segments step from the left padding by the frame 1 width; the last two points are
        // pinned to the right so the border always ends at the right padding.
        while (i < trackPoints[0].length - 2) {
            trackPoints[0][i][0] = (short) (GameConfig.padX + i * guiSheet.getFrameWidth(1));
            trackPoints[0][i][1] = (short) (GameConfig.padY + adjustedPos);
            i++;
        }

        trackPoints[0][trackPoints[0].length - 2][0] = (short) (GameConfig2.screenWidth - GameConfig.padX - guiSheet.getFrameWidth(0) - guiSheet.getFrameWidth(1));
        trackPoints[0][trackPoints[0].length - 2][1] = (short) (GameConfig.padY + adjustedPos);
        trackPoints[0][trackPoints[0].length - 1][0] = (short) (GameConfig2.screenWidth - GameConfig.padX);
        trackPoints[0][trackPoints[0].length - 1][1] = (short) (GameConfig.padY + adjustedPos);

        // Build bottom border track
        trackPoints[trackPoints.length - 1] = new short[horizontalCells + 1][2];
        // The bottom row starts with a corner raised by the frame 5 height, and its middle
        // segments step by the frame 6 width.
        trackPoints[trackPoints.length - 1][0][0] = GameConfig.padX;
        trackPoints[trackPoints.length - 1][0][1] = (short) (GameConfig2.screenHeight - bottomBarHeight - GameConfig.gap - guiSheet.getFrameHeight(5) - adjustedPos - oddRemainder);

        i = 1;
        while (i < trackPoints[trackPoints.length - 1].length - 2) {
            trackPoints[trackPoints.length - 1][i][0] = (short) (GameConfig.padX + i * guiSheet.getFrameWidth(6));
            trackPoints[trackPoints.length - 1][i][1] = (short) (GameConfig2.screenHeight - bottomBarHeight - GameConfig.gap - guiSheet.getFrameHeight(6) - adjustedPos - oddRemainder);
            i++;
        }

        trackPoints[trackPoints.length - 1][trackPoints[0].length - 2][0] = (short) (GameConfig2.screenWidth - GameConfig.padX - guiSheet.getFrameWidth(5) - guiSheet.getFrameWidth(6) + 1);
        trackPoints[trackPoints.length - 1][trackPoints[0].length - 2][1] = (short) (GameConfig2.screenHeight - bottomBarHeight - GameConfig.gap - guiSheet.getFrameHeight(6) - adjustedPos - oddRemainder);
        trackPoints[trackPoints.length - 1][trackPoints[0].length - 1][0] = (short) (GameConfig2.screenWidth - GameConfig.padX);
        trackPoints[trackPoints.length - 1][trackPoints[0].length - 1][1] = (short) (GameConfig2.screenHeight - bottomBarHeight - GameConfig.gap - guiSheet.getFrameHeight(5) - adjustedPos - oddRemainder);

        // Build intermediate rows
        i = 1;
        // Each side row has a left edge at the padding, inner cells starting after the frame 4
        // width, and two points pinned to the right edge.
        while (i < trackPoints.length - 1) {
            trackPoints[i] = new short[horizontalCells + 2][2];
            trackPoints[i][0][0] = GameConfig.padX;
            trackPoints[i][0][1] = (short) (GameConfig.padY + i * guiSheet.getFrameHeight(1) + adjustedPos);

            int j = 1;
            
            while (j < trackPoints[i].length - 2) {
                trackPoints[i][j][0] = (short) (GameConfig.padX + guiSheet.getFrameWidth(4) + (j - 1) * guiSheet.getFrameWidth(1));
                trackPoints[i][j][1] = (short) (GameConfig.padY + i * guiSheet.getFrameHeight(1) + adjustedPos);
                j++;
            }

            trackPoints[i][trackPoints[i].length - 2][0] = (short) (GameConfig2.screenWidth - GameConfig.padX - guiSheet.getFrameWidth(4) - guiSheet.getFrameWidth(1));
            trackPoints[i][trackPoints[i].length - 2][1] = (short) (GameConfig.padY + i * guiSheet.getFrameHeight(1) + adjustedPos);
            trackPoints[i][trackPoints[i].length - 1][0] = (short) (GameConfig2.screenWidth - GameConfig.padX);
            trackPoints[i][trackPoints[i].length - 1][1] = (short) (GameConfig.padY + i * guiSheet.getFrameHeight(1) + adjustedPos);
            i++;
        }
    }

    /**
     * Draws the panel described by trackPoints: a background fill, then the top, side and bottom
     * frames. Corners and edges use frames 0, 4 and 5 with transform 2 on the right end; only the
     * first two side rows draw inner cells, frames 2 and 3, and deeper rows draw only their edges
     * over the fill.
     */
    public static void paintGrid(Graphics g) {
        int y, k, x;
        
        // A panel with more than four rows fills from the fourth row down to its bottom; smaller
        // panels fill only a strip of bottom-corner height, in a colour chosen by the row count.
        if (trackPoints.length > 4) {
            y = (short) (maxPosition - currentPosition >> 1);
            g.setColor(0x00D9E2);
            g.fillRect(GameConfig.padX, trackPoints[3][0][1], GameConfig2.screenWidth - (GameConfig.padX << 1), GameConfig2.screenHeight - bottomBarHeight - GameConfig.gap - trackPoints[3][0][1] - y);
        } else {
            if (trackPoints.length == 2) {
                g.setColor(0x047EBC);
            } else if (trackPoints.length == 3) {
                g.setColor(0x04B2CC);
            } else {
                g.setColor(0x00D9E2);
            }
            g.fillRect(GameConfig.padX, trackPoints[trackPoints.length - 1][0][1], GameConfig2.screenWidth - (GameConfig.padX << 1), guiSheet.getFrameHeight(5));
        }
        
        // Paint top border segments
        k = 0;
        while (k < trackPoints[0].length) {
            if (k == 0) {
                guiSheet.setFrame(0);
                guiSheet.transform = 0;
            } else if (k == trackPoints[0].length - 1) {
                guiSheet.setFrame(0);
                guiSheet.transform = 2;
            } else {
                guiSheet.setFrame(1);
                guiSheet.transform = 0;
            }

            guiSheet.setPosition(trackPoints[0][k][0], trackPoints[0][k][1]);
            guiSheet.paint(g);
            k++;
        }

        // Paint intermediate rows
        x = 1;
        while (x < trackPoints.length - 1) {
            k = 0;

            while (k < trackPoints[x].length) {
                if (k == 0) {
                    guiSheet.setFrame(4);
                    guiSheet.transform = 0;
                } else if (k == trackPoints[x].length - 1) {
                    guiSheet.setFrame(4);
                    guiSheet.transform = 2;
                } else if (x == 1) {
                    guiSheet.setFrame(2);
                    guiSheet.transform = 0;
                } else {
                    // Inner cells beyond the second side row are skipped, leaving the background
                    // fill visible there.
                    if (x != 2) {
                        k++;
                        continue;
                    }

                    guiSheet.setFrame(3);
                    guiSheet.transform = 0;
                }

                guiSheet.setPosition(trackPoints[x][k][0], trackPoints[x][k][1]);
                guiSheet.paint(g);
                k++;
            }
            x++;
        }

        // Paint bottom border segments
        k = 0;
        while (k < trackPoints[trackPoints.length - 1].length) {
            if (k == 0) {
                guiSheet.setFrame(5);
                guiSheet.transform = 0;
            } else if (k == trackPoints[trackPoints.length - 1].length - 1) {
                guiSheet.setFrame(5);
                guiSheet.transform = 2;
            } else {
                guiSheet.setFrame(6);
                guiSheet.transform = 0;
            }

            guiSheet.setPosition(trackPoints[trackPoints.length - 1][k][0], trackPoints[trackPoints.length - 1][k][1]);
            guiSheet.paint(g);
            k++;
        }
    }

    /**
     * Draws one frame for the current state, followed by the darkening overlay when a tint level
     * is active. Menu states draw only when needsRedraw is set, while loading, gameplay, popups,
     * name entry and the sliding panel draw every frame. Several states also move to the next
     * state from here, so startup depends on paint calls happening.
     */
    public static void paintScreen(Graphics graphics) {
        int baseOffset;
        
        switch (gameState) {
            // The first painted frame clears the screen to black and starts the logo sequence.
            case 1:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                graphics.fillRect(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                setScreen((byte) 2, null);
                break;

            case 2: // Logo sequence
                if (logoImage != null) {
                    // A logo stays 2500 ms and is then freed; the next one is loaded in the same
                    // frame, and when none is found setup in state 3 begins.
                    if (Midlet.frameStart - GameManager.logoShownTime > 2500L) {
                        Loader.freeImage(GameManager.logoImage);
                        GameManager.logoImage = null;
                        System.gc();
                    } else {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                        graphics.drawImage(GameManager.logoImage, GameConfig2.screenWidth >> 1, GameConfig2.screenHeight >> 1,
                                            Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                if (logoImage == null) {
                    System.gc();
                    logoImage = Loader.tryLoadImage("logo" + logoIndex, false);

                    if (logoImage != null) {
                        logoShownTime = Midlet.frameStart;
                        logoIndex++;
                    } else {
                        setScreen((byte) 3, null);
                    }
                }
                break;

            case 4: // Language selection
                if (needsRedraw) {
                    graphics.setColor(0x145890);
                    graphics.setClip(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                    graphics.fillRect(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                    graphics.setColor(0xC7DA);
                    baseOffset = TextLabel.lineHeight;
                    graphics.fillRect(baseOffset, baseOffset, GameConfig2.screenWidth - (baseOffset << 1), GameConfig2.screenHeight - (baseOffset << 1));
                    languageMenu.draw(graphics);
                    needsRedraw = false;
                }
                break;

            case 5:
                if (needsRedraw) {
                    // The smallest panel is used for the sound prompt; a splash image kept for
                    // redraw is drawn once more here and then freed.
                    setPosition(minPosition);

                    if (splashImage != null) {
                        graphics.drawImage(splashImage, GameConfig2.screenWidth >> 1, GameConfig2.screenHeight >> 1,
                                            Graphics.HCENTER | Graphics.VCENTER);
                        Loader.freeImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }

                    paintGrid(graphics);
                    // Text is centred in the panel: with height 60 and two 16-pixel lines, (60 -
                    // 32) >> 1 = 14 pixels down, and never above the top.
                    baseOffset = currentPosition - (sprites[22].lineCount * TextLabel.lineHeight) >> 1;
                    sprites[22].drawWrapped(graphics, sideMargin + TextLabel.padding, topOffset + (baseOffset > 0 ? baseOffset : 0), true);
                    paintBars(graphics, 9, 10);
                    needsRedraw = false;
                }
                break;

            case 6:
                System.gc();
                // The splash is freed at once unless redrawSplash asks to keep it for the loading
                // screen; the next frame starts loading either way.
                splashImage = Loader.tryLoadImage("splash", false);

                if (splashImage != null) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                    graphics.drawImage(splashImage, GameConfig2.screenWidth >> 1, GameConfig2.screenHeight >> 1,
                                        Graphics.HCENTER | Graphics.VCENTER);
                    if (!GameConfig2.redrawSplash) {
                        Loader.freeImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }
                }

                setScreen((byte) 7, null);
                break;

            case 7: // Loading progress bar
                // Each frame advances loading one stage, then draws the 2-pixel bar; on a
                // 240-pixel screen at 40 percent it is 96 pixels wide.
                int progress = updateLoadingProgress();

                if (splashImage != null)
                    graphics.drawImage(splashImage, GameConfig2.screenWidth >> 1, GameConfig2.screenHeight >> 1,
                                        Graphics.HCENTER | Graphics.VCENTER);

                progressBarHeight = 2;
                graphics.setColor(0xEB3511);
                graphics.fillRect(0, GameConfig2.screenHeight - progressBarHeight,
                                    (GameConfig2.screenWidth * progress) / 100, progressBarHeight);

                // At 100 percent keys are flushed every frame and text 45 is drawn centred at the
                // bottom.
                if (progress == 100) {
                    KeyInput.flushKeys();
                    sprites[45].draw(graphics, GameConfig2.screenWidth - sprites[45].width >> 1,
                                    GameConfig2.screenHeight - TextLabel.lineHeight);
                }
                break;

            case 8: // Main menu with city background
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    GameManager.paintGrid(graphics);
                    mainMenu.draw(graphics);
                    paintBars(graphics, 7, 6);
                    needsRedraw = false;
                }
                break;

            case 9:
            case 19:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    // The exit and purchase questions share the settings menu in a panel six font
                    // heights tall.
                    setPosition((short) (TextLabel.fontHeight * 6));
                    paintGrid(graphics);
                    settingsMenu.draw(graphics);
                    paintBars(graphics, 7, 12);
                    needsRedraw = false;
                }
                break;

            case 10:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    paintGrid(graphics);
                    sprites[4].draw(graphics, -199, topOffset + TextLabel.lineHeight);
                    helpMenu.draw(graphics);
                    paintBars(graphics, 2, 3);
                    needsRedraw = false;
                }
                break;

            case 12:
                CityGame.paint(graphics);
                break;

            case 13: // Error display
                graphics.setColor(255);
                graphics.setClip(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                graphics.fillRect(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(Loader.errorText, 1, 1, 0);
                graphics.drawString("[0] - exit", 5, GameConfig2.screenHeight - 20, 0);
                break;

            case 14:
            case 16:
                // The popup panel is sized to its text; text that was never laid out gets laid out
                // here. State 16 draws no soft keys and sets rewardReady instead, which lets the
                // request start.
                setPosition((short) (popupSprite.lineCount * TextLabel.lineHeight));
                CityGame.paint(graphics);
                paintGrid(graphics);

                if (popupSprite.layoutWidth == 0)
                    popupSprite.layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), GameConfig2.screenHeight);

                baseOffset = currentPosition - (popupSprite.lineCount * TextLabel.lineHeight) >> 1;
                popupSprite.drawWrapped(graphics, sideMargin + TextLabel.padding, topOffset + (baseOffset > 0 ? baseOffset : 0), true);

                if (gameState != 16)
                    paintBars(graphics, -1, 13);
                else
                    rewardReady = true;
                break;

            case 15:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    paintGrid(graphics);
                    // The page text starts two and a half lines below the panel top, under the
                    // title.
                    pageTitle.draw(graphics, -199, topOffset + TextLabel.lineHeight);
                    pageText.drawWrapped(graphics, sideMargin + TextLabel.padding, topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1), true);
                    paintBars(graphics, confirmPending ? 26 : -1, 8);
                    needsRedraw = false;
                }
                break;

            case 17:
                CityGame.paint(graphics);
                setPosition(maxPosition);
                paintGrid(graphics);
                GameController.paint(graphics);
                break;

            case 18:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    paintGrid(graphics);
                    sprites[3].draw(graphics, -199, topOffset + TextLabel.lineHeight);
                    optionsMenu.draw(graphics);
                    paintBars(graphics, 7, 8);
                    needsRedraw = false;
                }
                break;

            case 20:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    paintGrid(graphics);
                    sprites[79].draw(graphics, -199, topOffset + TextLabel.lineHeight);

                    // Shows the best score left of centre and "+ bonus" right of centre, each
                    // followed by gui frame 16; the bonus is 10 for the name-entry option and the
                    // provider bonus otherwise.
                    TextLabel scoreLabel = new TextLabel("" + bestScore);
                    scoreLabel.draw(graphics, (GameConfig2.screenWidth >> 1) - scoreLabel.width - TextLabel.padding - 28,
                                    topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1));

                    guiSheet.setFrame(16);
                    guiSheet.transform = 0;
                    guiSheet.setPosition((short) ((GameConfig2.screenWidth >> 1) - (textWidth >> 1) - TextLabel.padding),
                                            (short) (topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1) + (textWidth >> 1)));
                    guiSheet.paint(graphics);

                    short bonusValue = levelMenu.cursor == bonusLevelIndex ? (short) 10 : providerBonuses[levelMenu.cursor];
                    TextLabel bonusLabel = new TextLabel("+ " + bonusValue);
                    bonusLabel.draw(graphics, GameConfig2.screenWidth >> 1,
                                  topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1));

                    guiSheet.setPosition((short) ((GameConfig2.screenWidth >> 1) + bonusLabel.width + TextLabel.padding + (textWidth >> 1)),
                                            (short) (topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1) + (textWidth >> 1)));
                    guiSheet.paint(graphics);
                    levelMenu.draw(graphics);
                    paintBars(graphics, 7, 12);
                    needsRedraw = false;
                }
                break;

            case 113:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    paintGrid(graphics);

                    if (sprites[298].lineCount == 0)
                        sprites[298].layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), GameConfig2.screenHeight);

                    baseOffset = currentPosition - (sprites[298].lineCount * TextLabel.lineHeight) >> 1;
                    sprites[298].drawWrapped(graphics, sideMargin + TextLabel.padding, topOffset + (baseOffset > 0 ? baseOffset : 0), true);
                    paintBars(graphics, 9, 10);
                    needsRedraw = false;
                }

            case 112:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    paintGrid(graphics);

                    if (sprites[287].lineCount == 0)
                        sprites[287].layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), GameConfig2.screenHeight);

                    baseOffset = currentPosition - (sprites[287].lineCount * TextLabel.lineHeight) >> 1;
                    sprites[287].drawWrapped(graphics, sideMargin + TextLabel.padding, topOffset + (baseOffset > 0 ? baseOffset : 0), true);
                    paintBars(graphics, 9, 10);
                    needsRedraw = false;
                }

            case 21:
                if (needsRedraw) {
                    // The game-over panel is sized to the popup text, which is centred in it at
                    // popupY.
                    setPosition((short) (popupText.lineCount * TextLabel.lineHeight));
                    popupY = topOffset + (currentPosition - (popupText.lineCount * TextLabel.lineHeight) >> 1);
                    CityGame.paint(graphics);
                    paintGrid(graphics);
                    popupText.drawWrapped(graphics, sideMargin + TextLabel.padding, popupY, true);
                    paintBars(graphics, 9, 10);
                    needsRedraw = false;
                }
                break;

            case 109:
                if (needsRedraw) {
                    CityGame.paint(graphics);
                    setPosition(maxPosition);
                    paintGrid(graphics);
                    sprites[5].draw(graphics, -199, topOffset + TextLabel.lineHeight);
                    rewardMenu.draw(graphics);
                    paintBars(graphics, 7, 8);
                    needsRedraw = false;
                }
                break;

            case 110: // Name input with text field
                CityGame.paint(graphics);
                setPosition(maxPosition);
                paintGrid(graphics);
                sprites[30].drawWrapped(graphics, sideMargin + TextLabel.padding,
                                topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1), true);

                // On screens 130 pixels tall or less the field sits half a font height above
                // menuBottomY; otherwise a full font height below.
                if (GameConfig2.screenHeight <= 130)
                    nameInput.paint(graphics, menuX, menuBottomY - (TextLabel.fontHeight >> 1), true);
                else
                    nameInput.paint(graphics, menuX, menuBottomY + TextLabel.fontHeight, true);

                paintBars(graphics, 13, 12);
                // The on-screen keyboard is drawn last so it covers the field and bars.
                if (TextField.isKeyboardOpen())
                    nameInput.paintKeyboard(graphics, menuBottomY + TextLabel.fontHeight);
                break;

            case 111: { // Sliding notification panel
                CityGame.paint(graphics);
                // The slide offset shrinks from the full travel to 0 while opening and grows while
                // closing; with a 40-pixel panel, 8-pixel spacing and no extra row, 150 ms into a
                // 600 ms opening gives 48 * 450 / 600 = 36 pixels.
                int slide = 0;
                if (transitionEnd != 0L) {
                    slide = (int) ((panelHeight + itemSpacing + (hasExtraRow ? GameConfig.cellWidth << 1 : 0))
                            * (Midlet.frameStart - transitionEnd) / transitionDuration);
                } else if (Midlet.frameStart - transitionStart < transitionDuration) {
                    slide = (int) ((panelHeight + itemSpacing + (hasExtraRow ? GameConfig.cellWidth << 1 : 0))
                            * (transitionDuration - (Midlet.frameStart - transitionStart)) / transitionDuration);
                }
                graphics.setColor(0x04B2CC);
                graphics.fillRect(0, GameConfig2.screenHeight - panelHeight + slide, GameConfig2.screenWidth, panelHeight);
                guiSheet.transform = 0;
                short tileX = 0;
                // Tiles frames 2 and 6 across the full width in steps of stepWidth, at least once
                // even on a narrow screen.
                do {
                    guiSheet.setFrame(2);
                    guiSheet.setPosition(tileX, (short) (GameConfig2.screenHeight - panelHeight + slide));
                    guiSheet.paint(graphics);
                    guiSheet.setFrame(6);
                    guiSheet.setPosition(tileX, (short) (GameConfig2.screenHeight - panelHeight - itemSpacing + slide));
                    guiSheet.paint(graphics);
                } while ((tileX += stepWidth) < GameConfig2.screenWidth);
                if (hasExtraRow) {
                    guiSheet.setFrame(29);
                    guiSheet.setPosition((short) 0, (short) (GameConfig2.screenHeight - panelHeight - itemSpacing + slide));
                    guiSheet.paint(graphics);
                }
                // Text that fits is centred vertically in the panel; taller text starts at the
                // panel top.
                if (panelHeight > pageText.lineCount * TextLabel.lineHeight) {
                    pageText.drawWrapped(graphics, GameConfig2.screenWidth - pageText.layoutWidth >> 1,
                            GameConfig2.screenHeight - panelHeight
                                    + (panelHeight - pageText.lineCount * TextLabel.lineHeight >> 1) + slide,
                            true);
                    break;
                }
                pageText.drawWrapped(graphics, GameConfig2.screenWidth - pageText.layoutWidth >> 1,
                        GameConfig2.screenHeight - panelHeight + slide, true);
                break;
            }

            default:
                break;
        }

        // Darkening overlay while a tint level is active
        if (tintLevel >= 0) {
            graphics.setClip(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
            // One more column and row than fit whole are drawn so the tiles also cover the right
            // and bottom remainder.
            int col = GameConfig2.screenWidth / GameConfig.cellWidth + 1;
            while (--col >= 0) {
                int row = GameConfig2.screenHeight / GameConfig.cellWidth + 1;
                while (--row >= 0) {
                    GameCanvas.drawRgb(graphics, tileTintMap[tintLevel], 0, GameConfig.cellWidth,
                            col * GameConfig.cellWidth, row * GameConfig.cellWidth,
                            GameConfig.cellWidth, GameConfig.cellWidth, true);
                }
            }
        }
    }

    /**
     * Draws the left and right soft-key bars at the bottom, each with its text label, and maps a
     * touch on either bar to the matching soft-key code. An index of -1 leaves that side out. Each
     * bar is built from whole frame 8 tiles plus an end piece, frame 7.
     */
    public static void paintBars(Graphics graphics, int leftTileIdx, int rightTileIdx) {
        int leftWidth;
        byte tileCount;
        int startX;
        int halfDiff;
        
        int barTop = GameConfig2.screenHeight - TextLabel.fontHeight;

        // Paint left tile bar
        if (leftTileIdx >= 0) {
            leftWidth = sprites[leftTileIdx].width;
            // The tile count rounds up: a 37-pixel label with 10-pixel cells takes 4 tiles, 40
            // pixels, with the end piece placed at x 40.
            tileCount = (byte) (leftWidth / cellWidth);

            if (leftWidth % cellWidth != 0)
                tileCount++;

            startX = 0;
            while (startX < tileCount) {
                guiSheet.setFrame(8);
                guiSheet.transform = 0;
                guiSheet.setPosition((short) (startX * cellWidth), (short) (GameConfig2.screenHeight - bottomBarHeight));
                guiSheet.paint(graphics);
                startX++;
            }

            guiSheet.setFrame(7);
            guiSheet.transform = 0;
            guiSheet.setPosition((short) (tileCount * cellWidth), (short) (GameConfig2.screenHeight - bottomBarHeight));
            guiSheet.paint(graphics);

            // The label is centred over its tiles; with a 6-pixel end piece, (40 + 3 - 37) >> 1 =
            // 3.
            halfDiff = (tileCount * cellWidth + (leftEdgeWidth >> 1) - leftWidth >> 1);
            if (GameConfig2.noSoftkeys)
                halfDiff = leftHintSprite.draw(graphics, halfDiff, barTop);

            sprites[leftTileIdx].draw(graphics, halfDiff, barTop);
        }

        // Paint right tile bar
        if (rightTileIdx >= 0) {
            leftWidth = sprites[rightTileIdx].width;
            tileCount = (byte) (leftWidth / cellWidth);

            if (leftWidth % cellWidth != 0)
                tileCount++;

            startX = 0;
            while (startX < tileCount) {
                guiSheet.setFrame(8);
                guiSheet.transform = 0;
                guiSheet.setPosition((short) (GameConfig2.screenWidth - ((startX + 1) * cellWidth)), (short) (GameConfig2.screenHeight - bottomBarHeight));
                guiSheet.paint(graphics);
                startX++;
            }

            guiSheet.setFrame(7);
            guiSheet.transform = 2;
            guiSheet.setPosition((short) (GameConfig2.screenWidth - (tileCount * cellWidth)), (short) (GameConfig2.screenHeight - bottomBarHeight));
            guiSheet.paint(graphics);

            // The right label mirrors the left one's inset from the right screen edge.
            halfDiff = (GameConfig2.screenWidth - leftWidth - (tileCount * cellWidth + (leftEdgeWidth >> 1) - leftWidth >> 1));
            if (GameConfig2.noSoftkeys)
                halfDiff = rightHintSprite.draw(graphics, halfDiff, barTop);

            sprites[rightTileIdx].draw(graphics, halfDiff, barTop);
        }

        // Handle touch click on bars
        if (GameConfig2.touchInput && KeyInput.touchMode == 2) {
            if (KeyInput.touchY > barTop && KeyInput.touchY < barTop + TextLabel.fontHeight) {
                if (leftTileIdx >= 0 && KeyInput.touchX < sprites[leftTileIdx].width) {
                    KeyInput.touchMode = 0;
                    KeyInput.onKey(GameConfig2.softkey1Code, true);
                    return;
                }

                if (rightTileIdx >= 0 && KeyInput.touchX > GameConfig2.screenWidth - sprites[rightTileIdx].width) {
                    KeyInput.touchMode = 0;
                    KeyInput.onKey(GameConfig2.softkey2Code, true);
                    return;
                }
            }
        }
    }

    /**
     * Draws a centred title bar at the bottom, with an end piece on each side, and does nothing
     * for a null title.
     */
    public static void paintTitle(Graphics graphics, TextLabel title) {
        int leftWidth;
        byte tileCount;
        int startX;
        
        if (title != null) {
            leftWidth = title.width;
            tileCount = (byte) (leftWidth / cellWidth);

            if (leftWidth % cellWidth != 0)
                tileCount++;

            // The bar is centred: with a 240-pixel screen, 4 tiles of 10 and 6-pixel ends, startX
            // is (240 - 40 - 12) >> 1 = 94.
            startX = (short) (GameConfig2.screenWidth - (tileCount * cellWidth) - (leftEdgeWidth << 1) >> 1);
            guiSheet.setFrame(7);
            guiSheet.transform = 2;
            guiSheet.setPosition((short) (startX + leftEdgeWidth), (short) (GameConfig2.screenHeight - bottomBarHeight));
            guiSheet.paint(graphics);

            short tile = 0;
            while (tile < tileCount) {
                guiSheet.setFrame(8);
                guiSheet.transform = 0;
                guiSheet.setPosition((short) (startX + ((tileCount - tile) * cellWidth)), (short) (GameConfig2.screenHeight - bottomBarHeight));
                guiSheet.paint(graphics);
                tile++;
            }

            guiSheet.setFrame(7);
            guiSheet.transform = 0;
            guiSheet.setPosition((short) (startX + leftEdgeWidth + (tileCount * cellWidth)), (short) (GameConfig2.screenHeight - bottomBarHeight));
            guiSheet.paint(graphics);
            title.draw(graphics, -199, GameConfig2.screenHeight - TextLabel.lineHeight);
        }
    }

    /**
     * Replaces the text table with the entries read from the named resource under /res/; any
     * exception, including a null result from the reader, is caught and gives false.
     */
    private static boolean loadResource(String fileName) {
        try {
            DataInputStream stream;
            stream = new DataInputStream(Midlet.getResourceStream("/res/" + fileName));
            short[][] parsedData = GameManager.readSpriteData(stream);
            stream.close();
            sprites = new TextLabel[parsedData.length];
            int i = parsedData.length;

            while (--i >= 0)
                sprites[i] = new TextLabel(parsedData[i]);

            System.gc();
        } catch (Exception e) {
            System.out.println("error: " + e);
            return false;
        }

        return true;
    }

    /**
     * The format is a short entry count, then for each entry a short length followed by that many
     * shorts; a read error gives null.
     */
    private static short[][] readSpriteData(DataInputStream stream) {
        short[][] frames = null;
        int count = 0;

        try {
            count = stream.readShort();
            frames = new short[count][];

            int i = 0;
            while (i < frames.length) {
                count = stream.readShort();
                frames[i] = new short[count];

                int j = 0;
                while (j < count) {
                    frames[i][j] = stream.readShort();
                    j++;
                }
                i++;
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
            return null;
        }

        return frames;
    }

    /**
     * Writes the persistent state in a fixed order that loadState reads back field by field, so
     * both methods must change together. A zero session time is replaced by the current time
     * before writing. Each name is written as a length byte followed by its bytes in the platform
     * default encoding, and the city data comes last.
     */
    public static void saveState(DataOutputStream stream) throws IOException {
        stream.writeByte(0);
        stream.writeByte(GameConfig2.localeIndex);
        stream.writeBoolean(purchased);
        stream.writeBoolean(GameConfig2.soundOn);
        stream.writeBoolean(GameConfig2.musicOn);
        stream.writeBoolean(GameConfig2.vibrationOn);
        stream.writeBoolean(GameConfig2.playSound);
        stream.writeBoolean(trialExpired);
        if (sessionStart == 0L)
            sessionStart = System.currentTimeMillis();
        stream.writeLong(sessionStart);
        stream.writeLong(expiryTime);
        stream.writeShort(bestScore);
        stream.writeInt(CityGame.totalIncome);
        stream.writeInt(CityGame.messageCount);
        stream.writeBoolean(adsDisabled);
        stream.writeShort(savedNameCount);

        int i = 0;
        while (i < savedNameCount) {
            byte[] nameBytes = savedNames[i].getBytes();
            stream.writeByte(nameBytes.length);
            stream.write(nameBytes);
            i++;
        }

        CityGame.save(stream);
    }

    /**
     * Reads back exactly what saveState wrote, discarding the leading byte; a stored session time
     * of 0 is replaced by the current time.
     */
    public static void loadState(DataInputStream stream) throws Exception {
        stream.readByte();
        GameConfig2.localeIndex = stream.readByte();
        purchased = stream.readBoolean();
        GameConfig2.soundOn = stream.readBoolean();
        GameConfig2.musicOn = stream.readBoolean();
        GameConfig2.vibrationOn = stream.readBoolean();
        GameConfig2.playSound = stream.readBoolean();
        trialExpired = stream.readBoolean();
        sessionStart = stream.readLong();
        if (sessionStart == 0L)
            sessionStart = System.currentTimeMillis();
        expiryTime = stream.readLong();
        bestScore = stream.readShort();
        CityGame.totalIncome = stream.readInt();
        CityGame.messageCount = stream.readInt();
        adsDisabled = stream.readBoolean();
        savedNameCount = stream.readShort();

        int i = 0;
        while (i < savedNameCount) {
            byte nameLength = stream.readByte();
            byte[] nameBytes = new byte[nameLength];
            // Name strings are built from the bytes read with the platform default encoding.
            stream.read(nameBytes, 0, nameLength);
            savedNames[i] = new String(nameBytes);
            i++;
        }

        CityGame.load(stream);
    }

    /**
     * Returns the city's total income, not the bestScore field.
     */
    public static int getBestScore() {
        return CityGame.totalIncome;
    }

    /**
     * Stops sound if it is loaded, then during gameplay pauses the first running minigame it finds
     * (state 1 becomes 4) and stamps its timestamp with the current frame time.
     */
    public static void checkPause() {
        if (Device.loaded)
            soundPlayer.stop();

        if (gameState == 12 && CityGame.state == 13 && BomberGame.state == 1) {
            BomberGame.lastActionTime = Midlet.frameStart;
            BomberGame.state = 4;
            return;
        }

        if (gameState == 12 && CityGame.state == 18 && WorkerShop.state == 1) {
            WorkerShop.lastEventTime = Midlet.frameStart;
            WorkerShop.state = 4;
            return;
        }

        if (gameState == 12 && CityGame.state == 20 && HunterGame.state == 1) {
            HunterGame.lastActionTime = Midlet.frameStart;
            HunterGame.state = 4;
        }
    }

    /**
     * Forces a full redraw; during gameplay the main menu cursor is also moved to entry 1.
     */
    public static void onResume() {
        needsRedraw = true;
        if (gameState == 12)
            mainMenu.selectFrom(1);
    }

    public static void stopMusic() {
        soundPlayer.release();
    }

    /**
     * Stores the current screen as the return point and builds the popup from text 82, the
     * formatted gain over bestScore and text 87. It sets state 21 directly instead of calling
     * setScreen, so previousState is left as it was and no menu is active.
     */
    public static void showGameOver(short newBest) {
        savedState = gameState;
        savedMenu = currentMenu;
        popupText = new TextLabel("");
        popupText.append(sprites[82]);
        popupText.append(new TextLabel(": " + formatScore(newBest - bestScore) + ". "));
        popupText.append(sprites[87]);

        popupText.layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), GameConfig2.screenHeight);
        gameState = 21;
        needsRedraw = true;
        currentMenu = null;
    }

    /**
     * Restores the saved screen and replays a select on it in the same frame; from a level request
     * that began in the main menu, the menu cursor is still on entry 3, so level selection opens
     * again with the main menu saved once more.
     */
    private static void restorePreviousScreen() {
        if (savedState != -1) {
            KeyInput.pauseHeld = true;
            setScreen(savedState, savedMenu);
            savedState = -1;
            savedMenu = null;
            updateGameState();
        }
    }

    /**
     * Scales by the percent factor with integer division; with scorePerUnit 250, a raw 7 gives
     * 1750 / 100 = 17.
     */
    public static String formatScore(int raw) {
        raw *= scorePerUnit;

        String formatted;
        formatted = new StringBuffer().append("").append(raw / 100).toString();

        return formatted;
    }

    private static void openTextPage(TextLabel title, TextLabel text) {
        pageTitle = title;
        pageText = text;
        // The page is laid out for the current panel height less three lines, so it depends on the
        // last setPosition call; needsRedraw is set again after setScreen.
        pageText.layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), currentPosition - TextLabel.lineHeight * 3);
        setScreen((byte) 15, null);
        needsRedraw = true;
    }

    /**
     * On the first visit of a type, marks it and queues its tip in the first free slot, returning
     * true. When all five slots are taken the type stays marked but the tip is not queued, and
     * false is returned.
     */
    public static boolean trySetFlag(byte typeIdx) {
        if (!CityGame.visitedFlags[typeIdx]) {
            CityGame.visitedFlags[typeIdx] = true;

            byte i = 0;
            while (i < pendingTips.length) {
                if (pendingTips[i] == -1) {
                    pendingTips[i] = CityGame.tipTextIds[typeIdx];
                    return true;
                }
                i++;
            }
        }
        return false;
    }

    public static void showDialog(TextLabel dialogSprite, boolean extraRow) {
        transitionStart = Midlet.frameStart;
        transitionEnd = 0L;
        hasExtraRow = extraRow;
        pageText = dialogSprite;
        // The first layout fixes the width the text needs at full screen width; the second lays it
        // out again at that width so layoutWidth is what centres the panel text.
        pageText.layout(GameConfig2.screenWidth - (TextLabel.padding << 1), GameConfig2.screenHeight);
        pageText.layout(pageText.layoutWidth, GameConfig2.screenHeight);
        // The panel is one line taller than the text and never lower than the bottom bar.
        panelHeight = (short) (pageText.lineCount * TextLabel.lineHeight + TextLabel.lineHeight);
        if (panelHeight < bottomBarHeight)
            panelHeight = bottomBarHeight;
        setScreen((byte) 111, null);
        needsRedraw = true;
    }

    /**
     * Lays out the name prompt and places the input area: if the content fits above the screen
     * middle it ends there, otherwise it starts one line below the panel top; then it opens state
     * 110. With a 320-pixel screen, 16-pixel font and content of 140, 152 is at least 140, so the
     * bottom is 152 and the top 12.
     */
    private static void layoutMenu() {
       sprites[30].layout(GameConfig2.screenWidth - (sideMargin << 1) - (TextLabel.padding << 1), currentPosition - (TextLabel.lineHeight << 1) - (TextLabel.lineHeight >> 1));

        int contentHeight = topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1) + sprites[30].lineCount * TextLabel.fontHeight;

        if ((GameConfig2.screenHeight >> 1) - (TextLabel.fontHeight >> 1) >= contentHeight) {
            menuBottomY = (GameConfig2.screenHeight >> 1) - (TextLabel.fontHeight >> 1);
            menuTopY = menuBottomY - contentHeight;
        } else {
            menuTopY = topOffset + TextLabel.lineHeight;
            menuBottomY = menuTopY + contentHeight;
        }
        setScreen((byte) 110, null);
    }

    /**
     * Sets only the active menu, leaving the previous menu, state and redraw flag as they are.
     */
    public static ItemList setCurrentMenu(ItemList menu) {
        return currentMenu = menu;
    }
}
