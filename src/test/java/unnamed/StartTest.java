/*
 * Plays the game as a new user meets it: logo, loading and the sound question answered "yes", then
 * main menu screens opened one per test in name order. Each test starts and ends on state 8 so the
 * next can choose from mainMenu. state() and screen() are shared with OptionsTest. The final test
 * ends the program and checks that exiting saved the options.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

import phone.Midlet;

/** The start as a new user meets it, then the main menu's screens: options, help, extras, links, pause, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /**
     * Returns false after 10 s rather than failing, so each caller asserts on it.
     */
    static boolean state(int s) throws InterruptedException {
        return Emulator.waitFor(() -> GameManager.gameState == s, 10000);
    }

    /** The text area of the panel on the headless screen, as pixels. */
    static int[] screen() throws Exception {
        // The emulator's display image is reached through Common's private emulatorContext field
        // on the running MicroEmulator.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        BufferedImage b = (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
        // The area spans the screen width less both side margins. It starts two text lines below
        // topOffset and is four lines shorter than currentPosition. With a 20-pixel line height,
        // that is 40 pixels down and 80 pixels shorter.
        int x = GameManager.sideMargin, y = GameManager.topOffset + (TextLabel.lineHeight << 1);
        int w = GameConfig2.screenWidth - (x << 1), h = GameManager.currentPosition - (TextLabel.lineHeight << 2);
        // The pixels come back row by row with scan width w, so two captures compare with
        // Arrays.equals.
        return b.getRGB(x, y, w, h, null, 0, w);
    }

    @Test
    public void a_logoLoadingSoundQuestionYesThenMenu() throws Exception {
        // logoIndex reaching 1 shows that the first logo has been shown.
        assertTrue("logo0 shown", Emulator.waitFor(() -> GameManager.logoIndex == 1, 10000));
        assertTrue("loading done", Emulator.waitFor(() -> GameManager.gameState == 7 && GameManager.loadingStep == 100, 20000));
        assertNull("one language: no language menu", GameManager.languageMenu);
        OptionsTest.answerSoundQuestion(Emulator.SOFT_LEFT);
        assertTrue(GameConfig2.soundOn && GameConfig2.musicOn && Device.loaded);
    }

    @Test
    public void b_arrowsMoveTheCursor() throws Exception {
        int first = GameManager.mainMenu.cursor;
        Emulator.press(Emulator.DOWN);
        // This relies on the cursor not starting at the last item, and UP restores it for later
        // tests.
        assertEquals(first + 1, GameManager.mainMenu.cursor);
        Emulator.press(Emulator.UP);
        assertEquals(first, GameManager.mainMenu.cursor);
    }

    @Test
    public void c_fireOpensOptionsAndBackLeaves() throws Exception {
        Emulator.choose(GameManager.mainMenu, 5);
        assertTrue(state(18));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(state(8));
    }

    @Test
    public void d_helpScrollsWithUpAndDown() throws Exception {
        Emulator.choose(GameManager.mainMenu, 6);
        assertTrue(state(15));
        // Item 6 shows help in state 15, with sprites[39] as its text.
        assertSame(GameManager.sprites[39], GameManager.pageText);
        Thread.sleep(300);
        int[] top = screen();
        // A forced redraw that leaves the pixels unchanged shows the page does not scroll on its
        // own.
        GameManager.needsRedraw = true;
        Thread.sleep(300);
        assertTrue("nothing moves by itself", Arrays.equals(top, screen()));
        Emulator.press(Emulator.DOWN);
        Thread.sleep(300);
        assertFalse("scrolled down", Arrays.equals(top, screen()));
        // Six UPs are more than the one DOWN needs, so the page must stop at its top.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.UP);
        }
        Thread.sleep(300);
        assertTrue("back at the top", Arrays.equals(top, screen()));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(state(8));
    }

    @Test
    public void e_extrasPagesAndBonusLink() throws Exception {
        // Item 8 opens the extras list in state 109. Its first entry shows sprites[35], and its
        // second shows a page that asks before opening a link.
        Emulator.choose(GameManager.mainMenu, 8);
        assertTrue(state(109));
        Emulator.press(Emulator.FIRE);
        assertTrue(state(15));
        assertSame(GameManager.sprites[35], GameManager.pageText);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(state(109));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(state(15));
        assertTrue("page offers the link", GameManager.confirmPending);
        Emulator.press(Emulator.FIRE);
        // Confirming the link returns to the extras list, because the platform request was
        // answered false. The program keeps running.
        assertTrue("platformRequest answered false: back in the extras", state(109));
        assertTrue(Midlet.running);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(state(8));
    }

    @Test
    public void e2_otherGamesLinkStaysInMenu() throws Exception {
        Emulator.choose(GameManager.mainMenu, 7);
        Thread.sleep(300);
        // Choosing item 7 neither changes the screen nor ends the program.
        assertEquals(8, GameManager.gameState);
        assertTrue(Midlet.running);
    }

    @Test
    public void f_offerOpensItsLinkOnceThenHides() throws Exception {
        // Item 0 starts disabled, so it is enabled here to reach the offer screen, state 113.
        GameManager.mainMenu.setEnabled(0, true); // as the start-up shows it to a player who has played
        Emulator.choose(GameManager.mainMenu, 0);
        assertTrue(state(113));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(state(8));
        // Accepting sets adsDisabled and moves the cursor off item 0. The two UPs below then
        // cannot reach it.
        assertTrue(GameManager.adsDisabled && Midlet.running);
        assertNotEquals(0, GameManager.mainMenu.cursor);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertNotEquals("the offer is hidden", 0, GameManager.mainMenu.cursor);
    }

    @Test
    public void g_pauseStopsTheThreadAndResumeRedraws() throws Exception {
        Display display = Display.getDisplay(Midlet.instance);
        // Showing another Displayable hides the game canvas, which makes the MIDlet pause.
        display.setCurrent(new Form("call"));
        assertTrue("hideNotify pauses", Emulator.waitFor(() -> Midlet.paused, 3000));
        Thread.sleep(600);
        long frame = Midlet.frameStart;
        // frameStart staying the same over 600 ms shows that the game thread has stopped, not
        // merely idled.
        Thread.sleep(600);
        assertEquals("game thread stopped", frame, Midlet.frameStart);
        // Clearing needsRedraw first means the frames that follow must come from the resume
        // itself.
        GameManager.needsRedraw = false;
        display.setCurrent(Midlet.canvas);
        assertTrue("showNotify resumes", Emulator.waitFor(() -> !Midlet.paused, 3000));
        assertTrue("frames run again", Emulator.waitFor(() -> Midlet.frameStart != frame, 3000));
        assertEquals(8, GameManager.gameState);
    }

    @Test
    public void g2_minimizeThenRestoreGoesOn() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(Midlet.instance);
        // Pausing and restarting go through the MIDlet lifecycle directly. Keys must then still
        // move the cursor, and UP restores it.
        access.pauseApp();
        assertTrue(Midlet.paused);
        access.startApp();
        Thread.sleep(1000);
        long frame = Midlet.frameStart;
        assertTrue("frames go on", Emulator.waitFor(() -> Midlet.frameStart != frame, 3000));
        int first = GameManager.mainMenu.cursor;
        Emulator.press(Emulator.DOWN);
        assertEquals(first + 1, GameManager.mainMenu.cursor);
        Emulator.press(Emulator.UP);
    }

    @Test
    public void h_pauseSendsARunningMiniGameToItsPauseMenu() throws Exception {
        byte game = GameManager.gameState, city = CityGame.state, bomber = BomberGame.state, hunter = HunterGame.state;
        Midlet.paused = true;
        Thread.sleep(700);
        try {
            // While paused, with gameState 12, checkPause picks the mini-game from CityGame.state.
            // State 13 selects BomberGame and state 20 selects HunterGame, and checkPause moves
            // the running one to its pause state 4.
            GameManager.gameState = 12;
            CityGame.state = 13;
            BomberGame.state = 1;
            GameManager.checkPause();
            assertEquals(4, BomberGame.state);
            CityGame.state = 20;
            HunterGame.state = 1;
            GameManager.checkPause();
            assertEquals(4, HunterGame.state);
        } finally {
            // Restores every state in finally, so a failure leaves the menu as the next test
            // expects.
            GameManager.gameState = game;
            CityGame.state = city;
            BomberGame.state = bomber;
            HunterGame.state = hunter;
            Midlet.paused = false;
        }
    }

    @Test
    public void z_exitAsksThenSaves() throws Exception {
        Emulator.choose(GameManager.mainMenu, 9);
        assertTrue(state(9));
        // On the exit question in state 9, DOWN then FIRE answers "No" and returns to the menu.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("No keeps the game", state(8));
        // vibrationOn is changed only in memory, so the record store can hold true afterwards only
        // if exiting saved it.
        GameConfig2.vibrationOn = true;
        Emulator.choose(GameManager.mainMenu, 9);
        assertTrue(state(9));
        Emulator.press(Emulator.UP);
        // The key is never released because the program ends while it is held.
        MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess().keyPressed(Emulator.FIRE); // no release: the program ends
        assertTrue("Yes ends the program", Emulator.waitFor(() -> !Midlet.running, 3000));
        GameConfig2.vibrationOn = false;
        // reset reads the record store back, so vibrationOn is true again only if the exit wrote
        // it.
        GameController.reset();
        assertTrue("saved on the way out", GameConfig2.vibrationOn);
    }
}
