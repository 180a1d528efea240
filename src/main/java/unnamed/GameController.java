/*
 * Runs the online ratings part of the game as a state machine: update() handles keys and moves
 * between screens each frame, and paint() draws whichever screen is current. The screens are the
 * main menu, a registration form, an avatar picker, ranking lists, a busy screen, popups and a
 * link prompt. A menu action calls sendRequest, which builds a binary request into requestBody and
 * starts a thread on run(). run posts the request over HTTP, reads a status and a body, and hands
 * the body to parseResponse, which fills the shared static player arrays. update() watches
 * requestPending, requestType, serverStatus and responseStep to choose the next screen, then
 * clears them. saveToStore and loadFromStore keep the profile and the avatar sheet in two record
 * stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class GameController implements Runnable
{
  /**
   * Written into the trailer of every request, before protocolVersion.
   */
  public static int   clientId      = 0;
  public static int   protocolVersion = 100;
  /**
   * Endpoint that run opens for every POST.
   */
  public static String ratingsUrl = "http://ratings.example:8080/ratings";

  /**
   * Defaults to 1; init replaces it with the "Provider-Code" application property when that parses
   * as an int.
   */
  public static int   providerCode   = 1;

  /**
   * Rank number of the first ranking row; parseResponse stores the server value plus one, so a
   * server value of 41 shows the first row as "42.".
   */
  public static int   rankOffset      = 0;
  /**
   * Number of ranking rows received, capped at 10 so the rows fit slots 1..10 of the player
   * arrays.
   */
  public static int   entryCount        = 0;
  /**
   * Static so that closeConnection, called from the UI thread, can close the connection the worker
   * thread is using.
   */
  private static HttpConnection connection   = null;
  /**
   * Type code of the last request sent; once requestPending is false, a non-zero value tells
   * update that a response is waiting, and update sets it back to 0 after handling it.
   */
  public static int   requestType   = 0;
  /**
   * 0 means success. run sets 110 on an HTTP or I/O failure, closeConnection sets 120, a timeout
   * sets 130, parseResponse sets 140 or 150, and a non-zero status read from the server passes
   * through unchanged.
   */
  public static int   serverStatus     = 0;
  /**
   * First int of the response body; update switches on it to pick the follow-up screen.
   */
  public static int   responseStep = 0;
  private static byte[] requestBody  = null;
  private static byte[] responseBody = null;

  /**
   * True from sendRequest until run finishes or closeConnection gives up; while it is true, update
   * shows the busy screen.
   */
  public static boolean requestPending = false;
  /**
   * Set by run when the request starts; 0 turns off update's 120 second timeout check.
   */
  public static long  requestStartTime = 0;
  /**
   * When set, update sends the player to GameManager.rewardMenu instead of the usual next screen,
   * either through a popup or directly after a ranking response.
   */
  public static boolean pendingChallenge = false;
  /**
   * Screen codes for state, resumeState and savedState; paint also draws codes 106 and 107 with
   * helpMenu, which have no named constant.
   */
  private static final byte  STATE_MENU        = 100;
  private static final byte  STATE_INPUT       = 101;
  private static final byte  STATE_AVATARS     = 102;
  private static final byte  STATE_RANKS       = 103;
  private static final byte  STATE_BUSY        = 104;
  private static final byte  STATE_POPUP       = 105;
  private static final byte  STATE_PROMPT      = 109;
  private static final byte  STATE_BEST_MENU   = 110;
  /**
   * Screen that a popup or the link prompt returns to, together with currentMenu.
   */
  private static byte resumeState = STATE_MENU;
  private static ItemList currentMenu = null;
  /**
   * Cursor position restored on currentMenu when leaving a popup or the ranking list.
   */
  private static byte menuIndex   = 0;
  /**
   * Screen that the ranking list returns to on cancel; set when a ranking request is sent.
   */
  private static byte savedState    = 0;
  /**
   * Cached label of playerNames[0]; setting it to null makes paint build it again.
   */
  private static TextLabel selectedNameLabel = null;
  private static TextLabel titleLabel         = null;
  private static TextLabel headerLabel       = null;
  /**
   * Name, password and age fields; focusedField goes from 0 to inputFields.length, and the value
   * length stands for the sound option below the fields.
   */
  private static TextField[] inputFields    = null;
  private static int   focusedField   = 0;
  /**
   * Prefill values for the form; loadFromStore copies them from a registered profile, and -1
   * leaves the age field empty.
   */
  private static String savedName         = "";
  private static short savedAge           = -1;
  private static boolean soundEnabled      = true;
  private static ItemList soundMenu         = null;

  private static byte state = STATE_MENU;
  /**
   * Menu that receives up, down and confirm in update's shared navigation block; null for screens
   * that read their own keys.
   */
  private static ItemList activeMenu = null;
  public static ItemList mainMenu   = null;
  private static ItemList busyMenu   = null;
  private static ItemList infoMenu   = null;
  private static ItemList helpMenu   = null;
  public static ItemList bestMenu   = null;
  /**
   * Alias of GameManager.sprites; every text on these screens is picked from it by index.
   */
  private static TextLabel[] labels    = null;
  /**
   * Single Runnable whose run() each new request thread executes.
   */
  private static GameController requestRunner = null;
  /**
   * Set when the generic error popup is shown; while it is set, cancel on the popup opens a
   * platform URL.
   */
  public static boolean pendingUrlOpen = false;
  /**
   * Time of the last cursor step in a held direction, used to repeat the step every 300 ms.
   */
  private static long lastTickTime;

  /**
   * Index 0 holds the local player and 1..10 hold ranking rows filled by parseResponse; the arrays
   * of length 1 hold only the local player.
   */
  public static String[] playerNames          = new String[11];
  public static String[] playerPasswords      = new String[1];
  public static short[] playerAges           = new short[11];
  public static boolean[] playerSoundFlags      = new boolean[1];
  public static int[] playerIds             = new int[11];
  public static int[] playerImageIndex      = new int[11];
  public static int[] playerScores          = new int[11];
  public static int[] playerWins            = new int[11];
  public static int[] playerBadges          = new int[11];
  public static boolean[] playerHasData        = new boolean[1];
  public static boolean[] playerLoaded         = new boolean[1];
  /**
   * Player slot used by sendRequest, parseResponse and the flag methods; loadFromStore reads it
   * back from the store.
   */
  public static int currentPlayer          = 0;

  /**
   * Value from the server that is sent back in every request and kept in the profile store.
   */
  public static int   profileNumber         = 0;
  /**
   * Raw encoded avatar sheet; it is held only between download or store read and the moment it is
   * saved or decoded.
   */
  public static byte[] imageBytes = null;
  /**
   * Decoded sheet whose frames are imageWidth by imageHeight, laid left to right and wrapping onto
   * new rows at the sheet's width.
   */
  public static Image avatarImage = null;
  public static int   imageWidth            = 0;
  public static int   imageHeight           = 0;
  public static int   imageFrameCount        = 0;
  /**
   * Sent in every request; parseResponse resets it to 0 after every response except ranking types
   * 80 to 85.
   */
  public static int   savedIndex   = 0;

  /**
   * Two persisted ints; reset sets them to 0 and 1.
   */
  public static int[] sortOrder = new int[2];
  /**
   * Link supplied by the server; update offers it in the link prompt until the player opens it or
   * the server sends a different one.
   */
  public static String linkUrl  = "";
  public static String linkText = "";
  public static TextLabel messageLabel = null;
  /**
   * When true and nothing is pending, update may open the link prompt or the challenge popup.
   */
  public static boolean idle = true;
  /**
   * Set while the link prompt or challenge popup is open; it stops update from handling responses
   * until the screen is dismissed.
   */
  public static boolean transitioning = false;
  public static boolean linkOpened = false;

  /**
   * Index of the first ranking row shown; handleScroll changes it freely and paintRankList clamps
   * it.
   */
  public static int scrollOffset = 0;
  /**
   * One row per ranking entry, holding labels for rank, name and score; rankFlags keeps each row's
   * badge bits.
   */
  private static TextLabel[][] rankTable = null;
  private static int[]         rankFlags = null;
  /**
   * Avatar frame selected in the picker, 1-based because frame 0 cannot be chosen; paintAvatarGrid
   * works it out from pageRow and pageColumn.
   */
  public static int   pageNumber   = 1;
  public static int   pageRow    = 0;
  public static int   pageColumn     = 0;
  /**
   * First grid row visible in the avatar picker.
   */
  public static int   scrollRow      = 0;

  /**
   * Number of grid rows needed for every selectable frame, computed in computeGrid.
   */
  public static int   totalPages     = 1;
  public static int  columnsPerPage = 1;
  public static int  rowsPerPage    = 1;
  public static int   gridX          = 0;
  public static int   gridY          = 0;
  public static int   gridRight      = 0;
  /**
   * The only instance is requestRunner, created in init.
   */
  private GameController() {}
  /**
   * Builds every menu and the form from GameManager.sprites, so it must run after those sprites
   * exist; it also reads playerIds[0], trialExpired and the saved form values.
   */
  public static void init()
  {
    labels = GameManager.sprites;

    String v;
    // A missing property or one that does not parse keeps providerCode at its default.
    if ((v = ((MIDlet) Midlet.instance).getAppProperty("Provider-Code")) != null && v != "")
    {
      try
      {
        providerCode = Integer.parseInt(v);
      }
      catch (Exception ex) {}
    }
    requestRunner = new GameController();
    // Item order fixes the cursor values that update handles in STATE_MENU: 0 register, 1 avatar,
    // 2 submit score, 3 best players, 4 own ranking.
    activeMenu = mainMenu = new ItemList(new TextLabel[] { labels[ 46 ], labels[ 47 ], labels[ 48 ], labels[ 51 ], labels[ 52 ] });

    bestMenu = new ItemList(new TextLabel[] { labels[ 76 ], labels[ 77 ], labels[ 78 ] });
    bestMenu.setAttached(labels[ 51 ]);
    bestMenu.setOffset(-1, -2);
    // Once the trial has expired, only item 3 stays enabled. Label 71 is laid out at screen width
    // minus margins, then laid out again at the width the first pass produced.
    if (GameManager.trialExpired == true)
    {
      mainMenu.setEnabled(0, false);
      mainMenu.setEnabled(1, false);
      mainMenu.setEnabled(2, false);
      mainMenu.setEnabled(4, false);
      mainMenu.selectFrom(3);
      GameManager.sprites[ 71 ].layout(GameConfig2.screenWidth - (TextLabel.margin << 1), 0);
      GameManager.sprites[ 71 ].layout(GameManager.sprites[ 71 ].layoutWidth, 0);
    }
    else if ( playerIds[0] != 0)
    {
      mainMenu.setEnabled(0, false);
      mainMenu.selectFrom(1);
    }
    mainMenu.setOffset(-1, -2);
    busyMenu = new ItemList(new TextLabel[] { labels[ 12 ] });
    busyMenu.setAttached(labels[ 53 ]);
    busyMenu.setOffset(-1, -2);
    infoMenu = new ItemList(new TextLabel[] { labels[ 13 ] });
    infoMenu.setOffset(-1, -2);
    helpMenu = new ItemList(new TextLabel[] { labels[ 9 ], labels[ 10 ] });
    helpMenu.setOffset(-1, -2);
    headerLabel = labels[ 55 ];
    inputFields = new TextField[3];
    inputFields[0] = new TextField(savedName, GameConfig2.screenWidth >> 1, 8, false);
    inputFields[1] = new TextField("", GameConfig2.screenWidth >> 1, 8, false);
    // The age field shows savedAge only when it is positive; the limits 8 and 2 match the upper
    // lengths checked before registering.
    inputFields[2] = new TextField((savedAge > 0) ? savedAge + "" : "", TextLabel.lineHeight * 3, 2, true);
    soundMenu = new ItemList(new TextLabel[] { labels[ 75 ] });
    // Sub index 0 is "on" and 1 is "off"; update reads the choice back as soundEnabled = (index ==
    // 0).
    soundMenu.setSubItems(0, new TextLabel[] { labels[ 72 ], labels[ 73 ] });
    if (soundEnabled == false)
    {
      soundMenu.setSubSelection(0, 1);
    }
    System.gc();
  }
  /**
   * Changes the screen and the menu that receives navigation keys in one step, so the two stay
   * consistent.
   */
  private static void setState(byte s, ItemList menu)
  {
    state      = s;
    activeMenu = menu;
  }
  /**
   * Called once per frame. First it consumes cancel, then, unless a prompt or popup is pending, it
   * may open the link prompt or challenge popup and turns a finished request into its follow-up
   * screen. Next, the active menu handles held directions, and last the current state handles its
   * own keys.
   */
  public static void update()
  {
    boolean cancel;
    // Cancel is latched here and cleared at once, so one press is handled in only one frame.
    if (cancel = KeyInput.cancelHeld)
    {
      KeyInput.cancelHeld = false;
    }
    if (transitioning == false)
    {
      // The link prompt and challenge popup appear only when idle, with no request pending and a
      // successful last status.
      if ((idle && linkOpened == false) && (!requestPending) && serverStatus == 0)
      {
        // A server-provided link is offered once per change
        if (!linkUrl.equals("") && !linkText.equals(""))
        {
          KeyInput.flushKeys();
          // Remembers the current screen and menu so the prompt can return to them.
          currentMenu  = activeMenu;
          resumeState  = state;
          messageLabel = new TextLabel(linkText + " " + linkUrl);
          messageLabel.layout(GameConfig2.screenWidth - (TextLabel.margin << 1), 0);
          messageLabel.layout(messageLabel.layoutWidth, 0);
          setState(STATE_PROMPT, null);
          idle = false;
          transitioning = true;

          return;
        }
        else if (pendingChallenge == true && serverStatus == 0)
        {
          messageLabel = labels[ 68 ];
          infoMenu.setAttached(messageLabel);
          infoMenu.setOffset(-1, -2);
          currentMenu = GameManager.rewardMenu;
          resumeState = STATE_PROMPT;
          setState(STATE_POPUP, infoMenu);
          idle       = false;
          transitioning = true;
          requestType   = 0;
          responseStep = 0;
          serverStatus      = 0;
          pendingChallenge    = false;
          return;
        }
      }
      if (requestPending)
      {
        setState(STATE_BUSY, busyMenu);
        busyMenu.selectFrom(0);
        // 120000 ms is two minutes. The timeout sets status 130 before closeConnection so that
        // closeConnection's 120 does not replace it, and the next frame shows the generic error
        // popup.
        if (requestStartTime != 0 && System.currentTimeMillis() - requestStartTime > 120000)
        {
          requestStartTime = 0;
          serverStatus      = 130;
          closeConnection();
        }
      }
      else if (requestType != 0)
      {
        boolean showPopup = true;
        if (serverStatus != 0)
        {
          // 120 (cancelled) and 150 (saved game could not be restored) have their own texts; every
          // other code shows label 54 and offers the platform URL.
          if (serverStatus == 120)
          {
            infoMenu.setAttached(labels[ 59 ]);
          }
          else if (serverStatus == 150)
          {
            infoMenu.setAttached(labels[ 69 ]);
          }
          else
          {
            infoMenu.setAttached(labels[ 54 ]);
            pendingUrlOpen = true;
          }
          infoMenu.setOffset(-1, -2);
          // A failed registration clears the player id, so the form and register item work again.
          if (requestType == 10 || requestType == 11)
          {
            playerIds[0] = 0;
            selectedNameLabel  = null;
          }
          resumeState = STATE_MENU;
          currentMenu = mainMenu;
          menuIndex   = 0;
          // A pending challenge still moves on to the reward menu after the error popup.
          if (pendingChallenge == true)
          {
            currentMenu = GameManager.rewardMenu;
            resumeState = STATE_PROMPT;
            pendingChallenge = false;
            idle = false;
          }
        }
        else
        {
          switch (responseStep)
          {
            case 0:
              // Types 60 (upload of game state) and 70 (download of game state) confirm with a
              // popup and return to the main menu.
              if (requestType == 60)
              {
                infoMenu.setAttached(labels[ 70 ]);
                infoMenu.setOffset(-1, -2);
                resumeState = STATE_MENU;
                currentMenu = mainMenu;
              }
              else if (requestType == 70)
              {
                infoMenu.setAttached(labels[ 60 ]);
                infoMenu.setOffset(-1, -2);
                resumeState = STATE_MENU;
                currentMenu = mainMenu;
              }
              else if (requestType == 80 || requestType == 82 || requestType == 83 || requestType == 81 || requestType == 84 || requestType == 85)
              {
                if (pendingChallenge == true)
                {
                  showPopup = false;
                  pendingChallenge = false;
                  setState(STATE_PROMPT, GameManager.rewardMenu);
                  GameManager.rewardMenu.selectFrom(1);
                  break;
                }
                setState(STATE_RANKS, null);
                showPopup = false;
                // The ranking rows draw frames from the avatar sheet, so it is decoded from the
                // store if it is not in memory yet.
                if (avatarImage == null)
                {
                  loadFromStore(true);
                }
                buildRankTable();
              }
              else if (requestType == 90 || requestType == 91)
              {
                setState(STATE_RANKS, null);
                showPopup = false;
                if (avatarImage == null)
                {
                  loadFromStore(true);
                }
                buildRankTable();
              }
              else
              {
                setState(STATE_MENU, mainMenu);
                showPopup = false;
              }
              break;
            // Registration accepted: after the popup, the avatar picker opens at frame 1 if a
            // sheet is available, otherwise the main menu.
            case 10:
              infoMenu.setAttached(labels[ 61 ]);
              infoMenu.setOffset(-1, -2);
              if (avatarImage == null)
              {
                loadFromStore(true);
              }
              if (playerIds[0] != 0)
              {
                mainMenu.setEnabled(0, false);
                mainMenu.selectFrom(1);
                if (avatarImage != null)
                {
                  computeGrid();
                  resumeState = STATE_AVATARS;
                  currentMenu = null;
                  pageNumber   = 1;
                }
                else
                {
                  resumeState = STATE_MENU;
                  currentMenu = mainMenu;
                }
                selectedNameLabel = new TextLabel( playerNames[0]);
              }
              break;
            // These steps start a ranking request at once; returning here skips the reset at the
            // end, so requestType stays 90 and the busy screen follows.
            case 110:
            case 120:
              KeyInput.flushKeys();
              sendRequest(90);
              return;
            // Score submitted: after the popup, the main menu returns with registration disabled.
            case 20:
              mainMenu.setEnabled(0, false);
              mainMenu.selectFrom(1);
              infoMenu.setAttached(labels[ 62 ]);
              infoMenu.setOffset(-1, -2);
              resumeState = STATE_MENU;
              currentMenu = mainMenu;
              if (playerIds[0] != 0)
              {
                selectedNameLabel = new TextLabel( playerNames[0]);
              }
              break;
            // The server rejected the player: the id is cleared and the popup returns to the
            // registration form.
            case 40:
              infoMenu.setAttached(labels[ 63 ]);
              infoMenu.setOffset(-1, -2);
              resumeState = STATE_INPUT;
              currentMenu = null;
              playerIds[0] = 0;
              selectedNameLabel        = null;
              break;
            case 210:
              infoMenu.setAttached(labels[ 64 ]);
              infoMenu.setOffset(-1, -2);
              resumeState = STATE_MENU;
              currentMenu = mainMenu;
              break;
            default:
              break;
          }
        }
        // Screens that were opened above set showPopup to false; all others go through infoMenu
        // first.
        if (showPopup)
        {
          setState(STATE_POPUP, infoMenu);
        }
        requestType  = 0;
        responseStep = 0;
        serverStatus      = 0;
      }
    }
    // bk is the confirm press; it is only read when a menu is active, and otherwise it stays
    // false.
    boolean bk = false;
    if (activeMenu != null)
    {
      if ((bk = KeyInput.pauseHeld) == false)
      {
        if (KeyInput.downHeld)
        {
          // A held direction steps the cursor at most once every 300 ms and returns, so no state
          // logic runs that frame.
          if ((Midlet.frameStart - lastTickTime) > 300)
          {
            lastTickTime = Midlet.frameStart;
            activeMenu.moveNext();
            GameManager.needsRedraw = true;
          }
          return;
        }
        else if (KeyInput.upHeld)
        {
          if ((Midlet.frameStart - lastTickTime) > 300)
          {
            lastTickTime = Midlet.frameStart;
            activeMenu.movePrev();
            GameManager.needsRedraw = true;
          }
          return;
        }
      }
      else
      {
        // Confirm is cleared here so the state handlers below see it only through bk.
        KeyInput.confirmHeld = false;
        KeyInput.pauseHeld      = false;
        GameManager.needsRedraw = true;
      }
      // Resets the repeat timer once no direction is held.
      lastTickTime = 0;
    }
    lbl_m0:
    switch (state)
    {
      case STATE_POPUP:
        // On the generic error popup, cancel opens a platform URL; if the platform accepts, the
        // app stops.
        if (cancel && pendingUrlOpen == true)
        {
          KeyInput.cancelHeld = false;
          KeyInput.flushKeys();
          pendingUrlOpen = false;
          if (Midlet.openPlatformUrl("http://wap.example/gprsjava/") == true)
          {
            Midlet.stopRunning();
            return;
          }
        }
        else if (bk)
        {
          // Confirm closes the popup and restores the saved screen and cursor.
          setState(resumeState, currentMenu);
          if (currentMenu != null)
          {
            currentMenu.selectFrom(menuIndex);
          }
          transitioning   = false;
          pendingUrlOpen  = false;
        }
        break;
      case STATE_PROMPT:
        // Cancel dismisses the prompt but leaves linkOpened false.
        if (cancel)
        {
          transitioning   = false;
          setState(resumeState, currentMenu);
          break;
        }
        else if (KeyInput.pauseHeld)
        {
          // Confirm marks the link as opened and saves that before opening it, so a stopped app
          // does not offer the same link again.
          KeyInput.pauseHeld = false;
          transitioning    = false;
          linkOpened       = true;
          saveToStore(false);
          if (Midlet.openPlatformUrl(linkUrl) == true)
          {
            Midlet.stopRunning();
            return;
          }
          setState(resumeState, currentMenu);
        }
        break;
      case STATE_MENU:
        if (bk)
        {
          switch (mainMenu.cursor)
          {
            case 0:
              setState(STATE_INPUT, null);
              break lbl_m0;
            case 1:
              // Opens the avatar picker at the stored frame. With pageNumber 6 and 4 columns,
              // pageRow is (6-1)/4 = 1 and pageColumn is (6-1)%4 = 1. A registered player whose
              // sheet is missing stays on the menu.
              KeyInput.flushKeys();
              if (avatarImage == null)
              {
                loadFromStore(true);
              }
              if (playerIds[0] != 0)
              {
                if (avatarImage != null)
                {
                  computeGrid();
                  pageNumber   = playerImageIndex[0];
                  pageRow      = (pageNumber - 1) / columnsPerPage;
                  pageColumn   = (pageNumber - 1) % columnsPerPage;
                  setState(STATE_AVATARS, null);
                  break lbl_m0;
                }
                break;
              }
              setState(STATE_INPUT, null);
              break lbl_m0;
            case 2:
              if (playerIds[0] != 0)
              {
                // Saving first also sets playerScores[0] to GameManager.getBestScore(), which is
                // the score that request 20 then sends.
                saveToStore(false);
                titleLabel   = labels[ 52 ];
                sendRequest(20);
                savedState   = STATE_MENU;
                currentMenu  = mainMenu;
                menuIndex    = (byte) mainMenu.cursor;
                break lbl_m0;
              }
              else
              {
                setState(STATE_INPUT, null);
                break lbl_m0;
              }
            case 3:
              setState(STATE_BEST_MENU, bestMenu);
              break lbl_m0;
            // Asks for the ranking page around the player; the return at the end of the block
            // skips the per-state code.
            case 4:
              if (playerIds[0] != 0)
              {
                sendRequest(90);
                savedState = STATE_MENU;
                currentMenu = mainMenu;
                menuIndex   = (byte) mainMenu.cursor;
                titleLabel  = labels[ 52 ];
              }
              else
              {
                setState(STATE_INPUT, null);
                break lbl_m0;
              }
          }
          return;
        }
        else if (cancel)
        {
          // Cancel leaves these screens for game screen 8 and puts the main menu cursor back on
          // item 0.
          GameManager.setScreen((byte) 8, GameManager.mainMenu);
          mainMenu.selectFrom(0);
          return;
        }
        break;
      case STATE_INPUT:
        {
          // Only the focused field processes input.
          for (int i = inputFields.length; --i >= 0;)
          {
            if (focusedField == i)
            {
              inputFields[i].update();
            }
          }
          // Focus moves only while the keyboard is closed, or when focus is on the sound option.
          // Up from 0 wraps to the sound option and down from there wraps to 0.
          if (focusedField < 0 || focusedField >= inputFields.length || TextField.isKeyboardOpen() == false)
          {
            if (KeyInput.upHeld)
            {
              KeyInput.upHeld = false;
              if (--focusedField < 0)
              {
                focusedField = inputFields.length;
              }
            }
            else if (KeyInput.downHeld)
            {
              KeyInput.downHeld = false;
              if (++focusedField > inputFields.length)
              {
                focusedField = 0;
              }
            }
          }
          if ((KeyInput.confirmHeld || KeyInput.leftHeld) || KeyInput.rightHeld)
          {
            KeyInput.rightHeld = KeyInput.leftHeld = KeyInput.pauseHeld = KeyInput.confirmHeld = false;
            KeyInput.flushKeys();
            // Confirm, left or right on the sound option flips it; new sub index 0 means sound on.
            if (focusedField == inputFields.length)
            {
              soundEnabled = (soundMenu.nextSubIndex(0) == 0);
              return;
            }
          }
          else if (KeyInput.pauseHeld)
          {
            KeyInput.pauseHeld = false;
            KeyInput.flushKeys();
            // Name and password must be 3 to 8 characters and age 1 or 2; otherwise popup 67
            // returns to the form.
            if ((inputFields[0].text.length() < 3 || inputFields[0].text.length() > 8) || inputFields[1].text.length() < 3 || inputFields[1].text.length() > 8 || inputFields[2].text.length() < 1 || inputFields[2].text.length() > 2)
            {
              KeyInput.flushKeys();
              infoMenu.setAttached(labels[ 67 ]);
              infoMenu.setOffset(-1, -2);
              resumeState = STATE_INPUT;
              currentMenu = null;
              setState(STATE_POPUP, infoMenu);
              return;
            }
            try
            {
              savedAge = Short.parseShort(inputFields[2].text);
            }
            catch (Exception ex)
            {
              // An age that does not parse is stored as -1.
              savedAge = -1;
            }
            // Registering over an existing player resets that player's income and slot before the
            // new values are filled in.
            if (playerIds[0] != 0)
            {
              CityGame.resetIncome();
              resetPlayer();
            }
            playerNames[0]         = inputFields[0].text;
            playerPasswords[0]     = inputFields[1].text;
            playerAges[0]          = savedAge;
            playerSoundFlags[0]    = soundEnabled;
            // The id is 0 until parseResponse stores the one the server returns.
            playerIds[0]           = 0;
            sendRequest(11);

            return;
          }
          else if (cancel && KeyInput.lastKey != GameConfig2.deleteKeyCode)
          {
            setState(STATE_MENU, mainMenu);
            return;
          }
          break;
        }
      case STATE_AVATARS:
        {
          moveCursor();
          // pageNumber is only updated in paintAvatarGrid, so the frame sent is the one selected
          // at the last paint.
          if (KeyInput.pauseHeld || KeyInput.confirmHeld || KeyInput.starHeld) {
            KeyInput.confirmHeld = false;
            KeyInput.pauseHeld    = false;
            KeyInput.starHeld = false;
            KeyInput.flushKeys();
            playerImageIndex[0]   = pageNumber;

            sendRequest(40);

            return;
          }
          else if (cancel)
          {
            setState(STATE_MENU, mainMenu);
            mainMenu.selectFrom(1);
            return;
          }
          break;
        }
      case STATE_RANKS:
        {
          handleScroll();
          if (cancel)
          {
            // Returns to the screen and cursor that were saved when the ranking request was sent.
            setState(savedState, currentMenu);
            if (currentMenu != null)
            {
              currentMenu.selectFrom(menuIndex);
            }
            return;
          }
          break;
        }
      case STATE_BUSY:
        if (bk)
        {
          // Confirm on the busy screen aborts the request; the status becomes 120 unless a code is
          // already set.
          closeConnection();
        }
        break;
      case STATE_BEST_MENU:
        if (bk)
        {
          switch (bestMenu.cursor)
          {
            // Items map to ranking request types 82, 83 and 80, and cancel on the ranking list
            // returns to this menu at the same item.
            case 0:
              sendRequest(82);
              break;
            case 1:
              sendRequest(83);
              break;
            case 2:
              sendRequest(80);
              break;
            default:
              Loader.log("Best players: unknown action");
              break;
          }
          savedState  = STATE_BEST_MENU;
          currentMenu = bestMenu;
          menuIndex   = (byte) bestMenu.cursor;
          titleLabel  = labels[ 51 ];
          return;
        }
        else if (cancel)
        {
          setState(STATE_MENU, mainMenu);
          return;
        }
        break;
    }
  }
  /**
   * Draws the current state's screen. Some branches also change state: they lazily load the avatar
   * sheet, rebuild the name label, place menus and read taps.
   */
  public static void paint(Graphics g)
  {
    switch (state)
    {
      case STATE_MENU:
        // The default offset is set every frame; for a registered player, offsetY is replaced
        // below so the menu sits beneath the avatar.
        mainMenu.setOffset(-1, -2);
        if (playerIds[0] != 0)
        {
          if (selectedNameLabel == null)
          {
            selectedNameLabel = new TextLabel( playerNames[0]);
          }
          if (GameManager.trialExpired == false)
          {
            selectedNameLabel.draw(g, GameConfig2.screenWidth - selectedNameLabel.width >> 1, GameManager.topOffset + TextLabel.lineHeight);
          }
          if (avatarImage == null)
          {
            loadFromStore(true);
          }
          if (avatarImage != null && GameManager.trialExpired == false)
          {
            int x = GameConfig2.screenWidth - imageWidth >> 1, y = GameManager.topOffset + (TextLabel.lineHeight << 1);
            // Frames are found by linear offset in the sheet: with frames 16 wide on a 64-wide
            // sheet, frame 5 starts at x = 80 % 64 = 16 in row 80 / 64 = 1.
            GameCanvas.drawImageRegion(g, avatarImage, (imageWidth * playerImageIndex[0]) % avatarImage.getWidth(), ((imageWidth * playerImageIndex[0]) / avatarImage.getWidth()) * imageHeight, imageWidth, imageHeight, 0, x, y, 0);
            GameCanvas.drawImageRegion(g, avatarImage, (imageWidth * playerImageIndex[0]) % avatarImage.getWidth(), ((imageWidth * playerImageIndex[0]) / avatarImage.getWidth()) * imageHeight, imageWidth, imageHeight, 0, x, y, 0);
            // Two nested rectangles in two colours frame the avatar, 2 and 1 pixels outside it.
            g.setColor(0xa1e9f8);
            g.drawRect(x - 2, y - 2, imageWidth + 4, imageHeight + 4);
            g.setColor(0x00dbe6);
            g.drawRect(x - 1, y - 1, imageWidth + 2, imageHeight + 2);
            // Counts the set bits among the low 8 badge bits so the row of medals can be centred;
            // badges 0b101 draw 2 medals, frames 0 and 2.
            int count = 0;
            for (int i = 8; --i >= 0;)
            {
              if (((1 & (playerBadges[currentPlayer] >> i)) == 1))
              {
                ++count;
              }
            }
            x = GameConfig2.screenWidth - (count * (GameManager.medalsSheet.frameWidth + 1)) >> 1;
            for (int i = 0, s = 0; i < 8; ++i)
            {
              if (((1 & (playerBadges[currentPlayer] >> i)) == 1))
              {
                GameManager.medalsSheet.setFrame((byte) i);
                GameManager.medalsSheet.setPosition((short) (x + (s * (GameManager.medalsSheet.frameWidth + 1))), (short) (y + imageHeight + (TextLabel.lineHeight >> 2)));
                GameManager.medalsSheet.paint(g);
                ++s;
              }
            }
          }
          // Places the menu centred in the height left below the name line and the avatar.
          mainMenu.offsetY = (short) (((GameConfig2.screenHeight - ((imageHeight + (TextLabel.lineHeight << 1))) - mainMenu.getHeight() - TextLabel.height - 1) >> 1) + ((imageHeight + (TextLabel.lineHeight << 1))));
        }
        if (GameManager.trialExpired == true)
        {
          GameManager.sprites[ 71 ].drawWrapped(g, GameConfig2.screenWidth - GameManager.sprites[ 71 ].layoutWidth >> 1, TextLabel.margin, GameConfig2.screenWidth - (TextLabel.margin << 1), true);
        }
        mainMenu.draw(g);
        GameManager.paintBars(g, 7, 8);
        break;
      case STATE_INPUT:
        {
          labels[ 46 ].draw(g, GameConfig2.screenWidth - labels[ 46 ].width >> 1, GameManager.topOffset + TextLabel.height);
          // Each field takes two label heights plus half a line; baseY is the gap between a
          // caption and its field.
          int fieldSpacing = TextLabel.height * 2 + (TextLabel.lineHeight >> 1);
          int baseY       = TextLabel.lineHeight + (TextLabel.lineHeight >> 2);
          // Starts the block so the fields are centred vertically; the sound option sits three
          // spacings lower.
          int y    = GameConfig2.screenHeight - (inputFields.length * fieldSpacing + baseY) >> 1;
          int soundMenuY = y + fieldSpacing * 3;
          // A tap focuses the touched input field or the sound option
          if (GameConfig2.touchInput && !TextField.isKeyboardOpen())
          {
            for (int i = inputFields.length; --i >= 0;)
            {
              if (KeyInput.touchMode == 2)
              {
                // A tap inside a field's band focuses that field, and a tap in the sound option's
                // line focuses the option; touchMode is cleared so the tap is used once.
                if (KeyInput.touchY > y + fieldSpacing * i + baseY && KeyInput.touchY < y + fieldSpacing * i + baseY + TextLabel.height && focusedField != i)
                {
                  focusedField = i;
                  KeyInput.touchMode = 0;
                  break;
                }
                if (KeyInput.touchY > soundMenuY && KeyInput.touchY < soundMenuY + TextLabel.lineHeight && focusedField != inputFields.length)
                {
                  focusedField = inputFields.length;
                  KeyInput.touchMode = 0;
                  break;
                }
              }
            }
          }
          labels[ 57 ].draw(g, GameConfig2.screenWidth - labels[ 57 ].width >> 1, y);
          labels[ 58 ].draw(g, GameConfig2.screenWidth - labels[ 58 ].width >> 1, y + fieldSpacing);
          labels[ 74 ].draw(g, GameConfig2.screenWidth - labels[ 74 ].width >> 1, y + (fieldSpacing << 1));
          soundMenu.setOffset(-1, (short) soundMenuY);
          soundMenu.draw(g, !TextField.isKeyboardOpen());
          if (focusedField == inputFields.length)
          {
            g.setColor(0xff0000);
            g.drawRect(GameManager.sideMargin + TextLabel.margin, soundMenuY, GameConfig2.screenWidth - (GameManager.sideMargin << 1) - (TextLabel.margin << 1), TextLabel.lineHeight);
          }
          int fieldY = y + baseY;
          for (int i = inputFields.length; --i >= 0;)
          {
            // The focused field is drawn highlighted.
            inputFields[i].paint(g, true, GameConfig2.screenWidth - inputFields[i].width >> 1, fieldY + (fieldSpacing * i), focusedField == i);
          }
          GameManager.paintBars(g, 13, 12);
          // The on-screen keyboard is drawn last, below the focused field, so it sits on top of
          // the form.
          if (TextField.isKeyboardOpen())
          {
            inputFields[focusedField].paintKeyboard(g, fieldY + (fieldSpacing * focusedField));
          }
        }
        break;
      case STATE_AVATARS:
        headerLabel.draw(g, GameConfig2.screenWidth - headerLabel.width >> 1, GameManager.topOffset + TextLabel.height);
        paintAvatarGrid(g);
        GameManager.paintBars(g, 7, 8);
        break;
      case STATE_RANKS:
        titleLabel.draw(g, GameConfig2.screenWidth - titleLabel.width >> 1, GameManager.topOffset + TextLabel.height);
        // The list fills from two lines below the title down to GameManager.currentPosition.
        paintRankList(g, GameManager.sideMargin, GameManager.topOffset + (TextLabel.lineHeight << 1) + (TextLabel.height >> 2), GameConfig2.screenWidth - (GameManager.sideMargin << 1), GameManager.currentPosition - (TextLabel.lineHeight << 1) - (TextLabel.height >> 2));
        GameManager.paintBars(g, -1, 8);
        break;
      case STATE_BUSY:
        busyMenu.draw(g);
        break;
      case STATE_PROMPT:
        messageLabel.drawWrapped(g, GameConfig2.screenWidth - messageLabel.layoutWidth >> 1, GameConfig2.screenHeight / 3, GameConfig2.screenWidth - (TextLabel.margin << 1), true);
        GameManager.paintBars(g, 33, 13);
        break;
      case STATE_POPUP:
        infoMenu.draw(g);
        if (pendingUrlOpen == true)
        {
          GameManager.paintBars(g, -1, 4);
        }
        break;
      // Codes 106 and 107 both draw helpMenu.
      case 106:
      case 107:
        helpMenu.draw(g);
        break;
      case STATE_BEST_MENU:
        bestMenu.draw(g);
        GameManager.paintBars(g, 7, 8);
        break;
    }
  }
  /**
   * Runs on the request thread. It posts an int length, requestBody and a zero byte, then reads an
   * int status; only when that status is 0 does it read a length-prefixed body and parse it.
   * requestPending is cleared last, so update only acts after parsing has finished.
   */
  public final void run()
  {
    requestPending   = true;
    requestStartTime = System.currentTimeMillis();
    serverStatus          = 0;
    responseStep     = 0;
    DataInputStream  input   = null;
    DataOutputStream output = null;
    serverStatus          = 0;
    try
    {
      connection = (HttpConnection) javax.microedition.io.Connector.open(ratingsUrl);
      connection.setRequestMethod(HttpConnection.POST);
      output = new DataOutputStream(connection.openOutputStream());
      output.writeInt(requestBody.length);
      output.write(requestBody);
      output.write("\0".getBytes());
      output.flush();
      // A non-OK HTTP code becomes status 110 and the body is not read.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK)
      {
        serverStatus = 110;
      }
      else
      {
        input = connection.openDataInputStream();
        serverStatus = input.readInt();
      }
      if (serverStatus == 0)
      {
        int length        = input.readInt();
        responseBody = null;
        System.gc();
        responseBody = new byte[length];
        for (int i = 0; i < length; ++i)
        {
          responseBody[i] = (byte) input.read();
        }
        parseResponse();
      }
    }
    catch (Exception ex)
    {
      // An exception only sets 110 when no code is set yet, so a 120 or 130 from closeConnection
      // survives the I/O error that closing the connection causes.
      if (serverStatus == 0)
      {
        serverStatus = 110;
      }
    }
    finally
    {
      try
      {
        if (input != null)
        {
          input.close();
        }
        if (output != null)
        {
          output.close();
        }
      }
      catch (Exception ex) {}
      try
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (Exception ex)
      {
        if (serverStatus == 0)
        {
          serverStatus = 110;
        }
      }
    }
    requestPending = false;
  }
  /**
   * Serializes a request as int 22, the type, a payload for that type and a fixed trailer of
   * client, protocol, provider, app version, profileNumber and savedIndex plus a zero byte. It
   * then starts a new thread on requestRunner.
   */
  private static void sendRequest(int type)
  {
    ByteArrayOutputStream temp = null;
    DataOutputStream      out  = null;
    temp = new ByteArrayOutputStream();
    out  = new DataOutputStream(temp);
    try
    {
      out.writeInt(22);
      out.writeInt(type);
      switch (type)
      {
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 90:
        case 91:
          // Ranking requests send the player's id and 10, the number of rows parseResponse will
          // keep.
          out.writeInt(playerIds[currentPlayer]);
          out.writeInt(10);
          break;
        case 11:
          out.writeUTF( playerNames[currentPlayer]);
          out.writeUTF( playerPasswords[currentPlayer]);
          out.writeShort( playerAges[currentPlayer]);
          out.writeBoolean( playerSoundFlags[currentPlayer]);
          // Registration clears the id; parseResponse fills it in from the reply.
          playerIds[currentPlayer] = 0;
          break;
        case 20:
          out.writeInt( playerIds[currentPlayer]);
          out.writeInt( playerScores[currentPlayer]);
          out.writeInt( playerWins[currentPlayer]);
          out.writeInt( playerBadges[currentPlayer]);
          break;
        case 60:
          out.writeInt( playerIds[currentPlayer]);
          // The game state goes as a length-prefixed block written by GameManager.saveState.
          ByteArrayOutputStream saveBuffer = null;
          DataOutputStream saveOut      = null;
          saveBuffer = new ByteArrayOutputStream();
          saveOut    = new DataOutputStream(saveBuffer);
          GameManager.saveState(saveOut);
          byte[] data = (saveBuffer.toByteArray());
          out.writeInt(data.length);
          out.write(data);
          try
          {
            saveOut.close();
          }
          catch (Exception e)
          {
          }
          try
          {
            saveBuffer.close();
          }
          catch (Exception e)
          {
          }
          break;
        case 40:
          out.writeInt( playerIds[currentPlayer]);
          out.writeInt( playerImageIndex[currentPlayer]);
          break;
        case 70:
          out.writeInt( playerIds[currentPlayer]);
          break;
        default:
          break;
      }
      out.writeInt(clientId);
      out.writeInt(protocolVersion);
      out.writeInt(providerCode);
      out.writeUTF(GameManager.appVersion);
      out.writeInt(profileNumber);
      out.writeInt(savedIndex);
      out.write("\0".getBytes());
      requestBody = null;
      System.gc();
      requestBody = temp.toByteArray();
      try
      {
        out.close();
      }
      catch (Exception ex) {}
      try
      {
        temp.close();
      }
      catch (Exception ex) {}
    }
    catch (Exception ex) {}
    requestType = type;
    Thread requestThread = null;
    requestThread = new Thread(requestRunner);
    // Set here as well as in run, so the busy screen shows from the next frame even before the
    // thread has started.
    requestPending = true;
    requestThread.start();
  }
  /**
   * Reads the body on the worker thread as: int step, a payload for the request type, then three
   * blocks that each start with a boolean (avatar index, avatar sheet, link). Any read error sets
   * 140 unless 150 is already set.
   */
  private static void parseResponse()
  {
    if (responseBody == null)
    {
      return;
    }
    int targetRow = 0;
    try
    {
      ByteArrayInputStream incomingStream = new ByteArrayInputStream(responseBody);
      DataInputStream in = new DataInputStream(incomingStream);
      responseStep = in.readInt();
      switch (requestType)
      {
        case 10:
        case 11:
          playerIds[currentPlayer] = in.readInt();
          break;
        case 70:
          // Saving before reading the download means the fallback loadFromStore below restores the
          // game as it was before the download.
          saveToStore(false);
          playerScores[currentPlayer] = in.readInt();
          playerWins[currentPlayer] = in.readInt();
          playerBadges[currentPlayer] = in.readInt();
          playerLoaded[currentPlayer] = true;
          if (responseStep == 0)
          {
            int count = in.readInt();
            // The 20 bytes are step, score, wins, badges and count, 4 bytes each.
            byte[] data = new byte[count];
            // The saved game follows the 20-byte response header
            System.arraycopy(responseBody, 20, data, 0, count);
            ByteArrayInputStream saveBuffer = new ByteArrayInputStream(data);
            DataInputStream saveIn    = new DataInputStream(saveBuffer);
            try
            {
              GameManager.loadState(saveIn);
            }
            catch (Exception ex)
            {
              // A failed restore reports 150 and reloads the profile and game state from the
              // store.
              serverStatus       = 150;
              loadFromStore(false);
            }
            try
            {
              saveIn.close();
            }
            catch (Exception ex) {}
            try
            {
              saveBuffer.close();
            }
            catch (Exception ex) {}
            try
            {
              // Moves the stream past the save block so the flag blocks after it are read from the
              // right place.
              in.skip(count);
            }
            catch (Exception ex) {}
          }
          break;
        case 20:
          playerLoaded[currentPlayer] = true;
          break;
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 90:
        case 91:
          rankOffset = in.readInt();
          rankOffset++;
          entryCount = in.readInt();
          if (entryCount > 10)
          {
            entryCount = 10;
          }
          // Rows go into slots 1..entryCount; targetRow becomes the 0-based row holding the local
          // player, and stays 0 if that player is absent.
          for (int i = 1, target = entryCount + 1; i < target; ++i)
          {
            playerIds[i] = in.readInt();
            playerImageIndex[i] = in.readInt();
            playerNames[i] = in.readUTF();
            playerScores[i] = in.readInt();
            playerWins[i] = in.readInt();
            playerBadges[i] = in.readInt();
            if (playerIds[i] == playerIds[0])
            {
              targetRow = i - 1;
            }
          }
          scrollOffset = 0;
          break;
        default:
          break;
      }
      // Types 90 and 91 scroll so the player's own row is at the top; other ranking types start at
      // row 0.
      if (requestType == 90 || requestType == 91)
      {
        scrollOffset = targetRow;
      }
      if (in.readBoolean())
      {
        playerImageIndex[currentPlayer] = in.readInt();
      }

      // A new avatar sheet replaces the old one. saveToStore(true) writes it and drops the bytes,
      // and avatarImage stays null until loadFromStore(true) decodes it on demand.
      if (in.readBoolean())
      {
        profileNumber = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        imageFrameCount = in.readInt();
        int length = in.readInt();
        avatarImage  = null;
        imageBytes       = null;
        System.gc();
        imageBytes = new byte[length];
        for (int i = 0; i < length; ++i)
        {
          imageBytes[i] = (byte) in.read();
        }
        saveToStore(true);
      }

      if (in.readBoolean())
      {
        String n = in.readUTF();
        String m = in.readUTF();
        // Only a new link or new text resets linkOpened, so an unchanged link is not offered
        // again.
        if (!n.equals(linkUrl) || !m.equals(linkText))
        {
          linkUrl  = n;
          linkText = m;
          linkOpened = false;
        }
      }

      if (requestType != 80 && requestType != 82 && requestType != 83 && requestType != 81 && requestType != 84 && requestType != 85)
      {
        savedIndex = 0;
      }
      saveToStore(false);
    }
    catch (Exception ex)
    {
      if (serverStatus != 150)
      {
        serverStatus = 140;
      }
    }
  }
  /**
   * Used for user abort and timeout. It sets 120 only when no code is set, closes the shared
   * connection and clears requestPending; if close throws, the status becomes 110.
   */
  private static void closeConnection()
  {
    if (serverStatus == 0)
    {
      serverStatus      = 120;
    }
    try
    {
      if (connection != null)
      {
        connection.close();
      }
      connection = null;
    }
    catch (Exception ex)
    {
      serverStatus = 110;
    }
    requestPending = false;
  }
  /**
   * Clears the profile, link and avatar to defaults, then loads the profile store, so stored
   * values win when they exist.
   */
  public static void reset()
  {
    profileNumber   = 0;
    imageBytes       = null;
    avatarImage       = null;
    savedIndex   = 0;
    for (int i = sortOrder.length; --i >= 0;)
    {
      sortOrder[i] = i;
    }
    linkUrl  = "";
    linkText = "";
    for (int i = 0; i < 1; ++i)
    {
      currentPlayer = (byte) i;
      resetPlayer();
    }
    playerHasData[0]         = false;
    currentPlayer          = 0;
    loadFromStore(false);
  }
  private static void resetPlayer()
  {
    playerNames[currentPlayer]          = "";
    playerPasswords[currentPlayer]      = "";
    playerAges[currentPlayer]           = -1;
    playerSoundFlags[currentPlayer]     = true;
    playerIds[currentPlayer]            = 0;
    playerImageIndex[currentPlayer]     = 0;
    // A new player starts with the current CityGame.totalIncome as score.
    playerScores[currentPlayer]         = CityGame.totalIncome;
    playerWins[currentPlayer]           = 0;
    playerBadges[currentPlayer]         = 0;
    playerHasData[currentPlayer]        = (currentPlayer != 0);
    playerLoaded[currentPlayer]         = false;
  }
  /**
   * Reads record 1 of "avatars" (size, frame count and encoded sheet, then decoded to avatarImage)
   * or of "profiles". The store is opened without creating it, so a missing store or any read
   * error is swallowed; in the profile case, fields read before the error keep their new values.
   */
  private static void loadFromStore(boolean avatar)
  {
    RecordStore        store  = null;
    ByteArrayInputStream temp   = null;
    DataInputStream   in     = null;
    try
    {
      store = RecordStore.openRecordStore(avatar ? "avatars" : "profiles", false);
      byte[] data = store.getRecord(1);
      in = new DataInputStream(temp = new ByteArrayInputStream(data));
      if (avatar)
      {
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        imageFrameCount = in.readInt();
        int length = in.readInt();
        imageBytes       = null;
        avatarImage        = null;
        System.gc();
        imageBytes = new byte[length];
        for (int i = 0; i < length; ++i)
        {
          imageBytes[i] = (byte) in.read();
        }
        // The encoded bytes are released right after decoding, so only the Image stays in memory.
        avatarImage  = Image.createImage(imageBytes, 0, length);
        imageBytes       = null;
        System.gc();
      }
      else
      {
        // The read order has to match saveToStore field for field, and it ends with
        // GameManager.loadState.
        currentPlayer   = in.readInt();
        profileNumber   = in.readInt();
        savedIndex = in.readInt();
        linkUrl  = in.readUTF();
        linkText = in.readUTF();
        linkOpened       = in.readBoolean();
        for (int i = 0; i < 2; ++i)
        {
          sortOrder[i] = in.readInt();
        }
        for (int i = 0; i < 1; ++i)
        {
          playerNames[0] = in.readUTF();
          playerPasswords[0] = in.readUTF();
          playerAges[0] = in.readShort();
          playerSoundFlags[0] = in.readBoolean();
          playerIds[0] = in.readInt();
          playerImageIndex[0] = in.readInt();
          playerScores[0] = in.readInt();
          playerWins[0] = in.readInt();
          playerBadges[0] = in.readInt();
          playerHasData[0] = in.readBoolean();
          playerLoaded[0] = in.readBoolean();
          GameManager.loadState(in);
        }
      }
    }
    catch (Exception ex) {}
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (Exception ex) {}
      try
      {
        if (in != null)
        {
          in.close();
        }
      }
      catch (Exception ex) {}
      try
      {
        if (temp != null)
        {
          temp.close();
        }
      }
      catch (Exception ex) {}
      System.gc();
    }
    if (avatar)
    {
      return;
    }
    // A registered profile also prefills the registration form.
    if (playerIds[0] != 0)
    {
      savedName = playerNames[0];
      savedAge  = playerAges[0];
      soundEnabled = playerSoundFlags[0];
    }
  }
  /**
   * Writes the avatar sheet or the profile into record 1 of its store, creating the store if
   * needed. The byte layout has to match loadFromStore. Saving the avatar also saves the profile,
   * then releases the raw bytes.
   */
  public static void saveToStore(boolean avatar)
  {
    ByteArrayOutputStream temp   = null;
    DataOutputStream   out    = null;
    RecordStore     store = null;
    try
    {
      out  = new DataOutputStream(temp = new ByteArrayOutputStream());
      if (avatar)
      {
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
        out.writeInt(imageFrameCount);
        out.writeInt(imageBytes.length);
        out.write(imageBytes);
      }
      else
      {
        out.writeInt(currentPlayer);
        out.writeInt(profileNumber);
        out.writeInt(savedIndex);
        out.writeUTF(linkUrl);
        out.writeUTF(linkText);
        out.writeBoolean(linkOpened);
        for (int i = 0; i < 2; ++i)
        {
          out.writeInt(sortOrder[i]);
        }
        for (int i = 0; i < 1; ++i)
        {
          // The stored score is refreshed from GameManager.getBestScore() just before it is
          // written.
          playerScores[0] = GameManager.getBestScore();
          out.writeUTF( playerNames[0]);
          out.writeUTF( playerPasswords[0]);
          out.writeShort( playerAges[0]);
          out.writeBoolean( playerSoundFlags[0]);
          out.writeInt( playerIds[0]);
          out.writeInt( playerImageIndex[0]);
          out.writeInt( playerScores[0]);
          out.writeInt( playerWins[0]);
          out.writeInt( playerBadges[0]);
          out.writeBoolean( playerHasData[0]);
          out.writeBoolean( playerLoaded[0]);
          GameManager.saveState(out);
        }
      }
      byte[] data = temp.toByteArray();
      store = RecordStore.openRecordStore(avatar ? "avatars" : "profiles", true);
      try
      {
        // setRecord fails in a store that has no record yet; addRecord then creates the first
        // record, which gets id 1 in a new store.
        store.setRecord(1, data, 0, data.length);
      }
      catch (Exception ex)
      {
        try
        {
          store.addRecord(data, 0, data.length);
        }
        catch (Exception ex2) {}
      }
    }
    catch (Exception ex) {}
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (Exception ex) {}
      try
      {
        if (out != null)
        {
          out.close();
        }
      }
      catch (Exception ex) {}
      try
      {
        if (temp != null)
        {
          temp.close();
        }
      }
      catch (Exception ex) {}
      System.gc();
    }
    if (avatar)
    {
      saveToStore(false);
      imageBytes = null;
      System.gc();
    }
  }
  /**
   * Reads one badge bit of the current player; numbers outside 0..31 give false. Only bits 0..7
   * are drawn as medals.
   */
  public static boolean isFlagSet(int flag)
  {
    if (flag < 0 || flag > 31)
    {
      return false;
    }
    if (((1 & (playerBadges[currentPlayer] >> flag)) == 1))
    {
      return true;
    }
    return false;
  }
  /**
   * Sets or clears one badge bit of the current player; numbers outside 0..31 are ignored.
   */
  public static void setFlag(int flag, boolean active)
  {
    if (flag < 0 || flag > 31)
    {
      return;
    }
    if (active)
    {
      playerBadges[currentPlayer] |= (1 << flag);
    }
    else
    {
      playerBadges[currentPlayer] &= ~(1 << flag);
    }
  }
  /**
   * Makes labels for the first entryCount rows from player slots 1 onward; the arrays always have
   * 10 rows, and rows beyond entryCount stay null.
   */
  private static void buildRankTable()
  {
    rankTable = new TextLabel[10][3];
    rankFlags = new int[10];
    for (int i = 0; i < entryCount; ++i)
    {
      rankTable[i][0] = new TextLabel((rankOffset + i) + ".");
      rankTable[i][1] = new TextLabel( playerNames[1 + i]);
      rankTable[i][2] = new TextLabel( playerScores[1 + i] + "");
      rankFlags[i] = playerBadges[1 + i];
    }
  }
  /**
   * Draws the visible ranking rows, each with a right-aligned rank, an avatar frame, name, score
   * and medals. It draws a scrollbar when not all rows fit and moves the list when the scrollbar
   * is dragged.
   */
  private static void paintRankList(Graphics g, int x, int y, int width, int height)
  {
    x += 6;
    // The reduced width leaves room on the right for the scrollbar.
    width -= 16;
    // A row is at least two lines high so the name line and the medal line fit, or taller when the
    // avatar is taller.
    int rowHeight = imageHeight + 5;
    if (rowHeight < TextLabel.lineHeight << 1)
    {
      rowHeight = TextLabel.lineHeight << 1;
    }
    int visibleCount = height / rowHeight;
    if (visibleCount > entryCount)
    {
      visibleCount = entryCount;
    }
    // This is where scrolling from handleScroll or parseResponse is brought back into range.
    if (scrollOffset + visibleCount > entryCount)
    {
      scrollOffset = entryCount - visibleCount;
    }
    if (scrollOffset < 0)
    {
      scrollOffset = 0;
    }
    int centerOffset = imageHeight - TextLabel.height >> 1;
    short maxRankWidth = 0;
    if (entryCount > 0)
    {
      // The last row has the highest rank number, so its width sets the rank column that the
      // others are right-aligned to.
      maxRankWidth = rankTable[entryCount - 1][0].width;
    }
    for (int i = 0; i < visibleCount; ++i)
    {
      int j       = i + scrollOffset;
      int rowY      = y + (i * rowHeight);
      int rankX    = x + maxRankWidth - rankTable[j][0].width;
      int imageX   = x + maxRankWidth + 2;
      int nameX    = imageX + 2 + imageWidth;
      int scoreX  = x + width - rankTable[j][2].width - TextLabel.margin;
      rankTable[j][0].draw(g, rankX, rowY + centerOffset);
      rankTable[j][1].draw(g, nameX, rowY);
      rankTable[j][2].draw(g, scoreX, rowY);
      // Frame indices beyond the sheet are replaced by frame 0.
      if (playerImageIndex[j + 1] >= imageFrameCount)
      {
        playerImageIndex[j + 1] = 0;
      }
      GameCanvas.drawImageRegion(g, avatarImage, (imageWidth * playerImageIndex[j + 1]) % avatarImage.getWidth(), ((imageWidth * playerImageIndex[j + 1]) / avatarImage.getWidth()) * imageHeight, imageWidth, imageHeight, 0, imageX, rowY, 0);
      for (int b = 0, s = 0; b < 8; ++b)
      {
        if (((1 & (rankFlags[j] >> b)) == 1))
        {
          GameManager.medalsSheet.setFrame((byte) b);
          GameManager.medalsSheet.setPosition((short) (nameX + (s * (GameManager.medalsSheet.frameWidth + 1))), (short) (rowY + TextLabel.lineHeight + 1));
          GameManager.medalsSheet.paint(g);
          ++s;
        }
      }
    }
    if (visibleCount < entryCount)
    {
      // With 10 entries, 4 visible and rows 20 high, the bar is 80 and the thumb 32, and at
      // scrollOffset 3 the thumb starts 1 + 24 below y.
      int barHeight = visibleCount * rowHeight;
      int thumbHeight = barHeight * visibleCount / entryCount;
      g.setColor(0xfff5cb);
      g.drawLine(x + width + 4, y, x + width + 4, y + barHeight);
      g.setColor(0xf1b65f);
      g.drawLine(x + width + 5, y, x + width + 5, y + barHeight);
      g.fillRect(x + width + 3, y + 1 + (barHeight * scrollOffset / entryCount), 2, barHeight * visibleCount / entryCount);
      g.setColor(0xfff5cb);
      g.fillRect(x + width + 3 + 2, y + 1 + (barHeight * scrollOffset / entryCount), 2, barHeight * visibleCount / entryCount);
      if (GameConfig2.touchInput)
      {
        switch (KeyInput.touchMode)
        {
          case 1:
          case 3:
            // Dragging on the scrollbar jumps the list
            if (KeyInput.touchX > x + width - 10 && KeyInput.touchX < x + width + 15 && KeyInput.touchY > y && KeyInput.touchY < y + barHeight)
            {
              KeyInput.touchMode = 0;
              // Maps the touch to a row with the thumb centred on it: in the example above, a
              // touch 40 below y gives (40 - 16) * 7 / 48 = 3, and the result is then clamped.
              scrollOffset       = (short) (((KeyInput.touchY - (y + (thumbHeight >> 1))) * (entryCount - visibleCount + 1)) / (barHeight - thumbHeight));
              if (scrollOffset + visibleCount > entryCount)
              {
                scrollOffset = entryCount - visibleCount;
              }
              if (scrollOffset < 0)
              {
                scrollOffset = 0;
              }
              GameManager.needsRedraw = true;
            }
            break;
          default:
            break;
        }
      }
    }
  }
  /**
   * Moves the list one row per press; the bounds are applied when the list is next painted.
   */
  private static void handleScroll()
  {
    if (KeyInput.upHeld)
    {
      KeyInput.upHeld = false;
      --scrollOffset;
    }
    else if (KeyInput.downHeld)
    {
      KeyInput.downHeld = false;
      ++scrollOffset;
    }
  }
  /**
   * Lays out the avatar grid with a quarter-frame gap between cells. With 200 px inner width and
   * 32 px frames, a cell is 40 px, giving 5 columns. With 12 frames, the 11 selectable ones need
   * 11/5 = 2 rows plus 1 for the rest, 3 in all. The 192 px the columns use are centred 4 px in.
   */
  private static void computeGrid()
  {
    int innerX = GameManager.sideMargin + TextLabel.margin;
    int innerY = GameManager.topOffset + (TextLabel.lineHeight << 1);
    int innerWidth = GameConfig2.screenWidth - (GameManager.sideMargin << 1) - (TextLabel.margin << 1) - 6;
    int innerHeight = GameManager.currentPosition - (TextLabel.lineHeight << 1);
    columnsPerPage = innerWidth / (imageWidth + (imageWidth >> 2));
    rowsPerPage = innerHeight / (imageHeight + (imageHeight >> 2));
    totalPages = ((imageFrameCount - 1) / columnsPerPage) + (((imageFrameCount - 1) % columnsPerPage) > 0 ? 1 : 0);
    gridX = innerX + ((innerWidth - ((imageWidth * columnsPerPage) + (imageWidth >> 2) * (columnsPerPage - 1))) >> 1);
    gridY = innerY;
    gridRight = innerX + innerWidth;
  }
  /**
   * Works out the selected frame from the cursor, keeps the cursor's row on screen, draws the
   * visible cells with a frame around the selected one, takes taps as selection, and draws a
   * scrollbar when not all rows fit.
   */
  private static void paintAvatarGrid(Graphics g)
  {
    int i = 0, j = 0;
    // Frame 0 of the sheet is not selectable
    pageNumber = pageRow * columnsPerPage + pageColumn + 1;
    if (pageNumber < 1)
    {
      pageNumber   = 1;
      pageColumn = 0;
    }
    // Clamps a cursor past the last frame. With 12 frames and 5 columns, row 2 column 3 gives 14,
    // which becomes 11, column (11 % 5) - 1 = 0.
    if (pageNumber >= imageFrameCount)
    {
      pageNumber   = imageFrameCount - 1;
      pageColumn = ((imageFrameCount - 1) % columnsPerPage) - 1;
    }
    // Scrolls just enough to keep the cursor's row visible.
    if (pageRow < GameController.scrollRow)
    {
      GameController.scrollRow = pageRow;
    }
    if (pageRow > GameController.scrollRow + rowsPerPage - 1)
    {
      GameController.scrollRow = pageRow - rowsPerPage + 1;
    }
    for (j = 0; j < rowsPerPage; ++j)
    {
      int row = GameController.scrollRow + j;
      for (i = 0; i < columnsPerPage; ++i)
      {
        // Cell indices skip frame 0, and cells past the last frame end the row.
        int index = (row * columnsPerPage) + i + 1;
        if (index >= imageFrameCount)
        {
          break;
        }
        short dx = (short)(gridX + i * (imageWidth + (imageWidth >> 2)));
        short dy = (short)(gridY + j * (imageHeight + (imageHeight >> 2)));
        GameCanvas.drawImageRegion(g, avatarImage, (imageWidth * index) % avatarImage.getWidth(), ((imageWidth * index) / avatarImage.getWidth()) * imageHeight, imageWidth, imageHeight, 0, dx, dy, 0);
        if (row == pageRow && i == pageColumn)
        {
          g.setColor(0xa1e9f8);
          g.drawRect(dx - 2, dy - 2, imageWidth + 4, imageHeight + 4);
          g.setColor(0x00dbe6);
          g.drawRect(dx - 1, dy - 1, imageWidth + 2, imageHeight + 2);
        }
        if (GameConfig2.touchInput)
        {
          switch (KeyInput.touchMode)
          {
            case 1:
            case 3:
              // A tap moves the cursor to the touched cell; pageNumber follows on the next paint.
              if (KeyInput.touchX > dx && KeyInput.touchX < dx + imageWidth && KeyInput.touchY > dy && KeyInput.touchY < dy + imageHeight)
              {
                KeyInput.touchMode = 0;
                pageRow   = row;
                pageColumn = i;
              }
              break;
            default:
              break;
          }
        }
      }
    }
    // The scrollbar appears only when the grid has more rows than fit on screen.
    if (rowsPerPage < totalPages)
    {
      g.setColor(0xfff5cb);
      int sbHeight = imageHeight * rowsPerPage + (imageHeight >> 2) * (rowsPerPage - 1);
      g.drawLine(gridRight - 3, gridY, gridRight - 3, gridY + sbHeight);
      g.fillRect(gridRight - 4, gridY + 1 + (sbHeight * GameController.scrollRow / totalPages), 3, sbHeight * rowsPerPage / totalPages);
    }
  }
  /**
   * Moves the grid cursor one step, keeping the row within totalPages and the column within
   * columnsPerPage; a cursor beyond the last frame is clamped in paintAvatarGrid.
   */
  private static void moveCursor()
  {
    if (KeyInput.upHeld)
    {
      KeyInput.upHeld = false;
      if (pageRow > 0)
      {
        --pageRow;
      }
    }
    else if (KeyInput.downHeld)
    {
      KeyInput.downHeld = false;
      if (pageRow + 1 < totalPages)
      {
        ++pageRow;
      }
    }
    else if (KeyInput.leftHeld)
    {
      KeyInput.leftHeld = false;
      if (pageColumn > 0)
      {
        --pageColumn;
      }
    }
    else if (KeyInput.rightHeld)
    {
      KeyInput.rightHeld = false;
      if (pageColumn + 1 < columnsPerPage)
      {
        ++pageColumn;
      }
    }
  }
}
