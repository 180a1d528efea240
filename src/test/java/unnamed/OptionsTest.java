/*
 * Drives the emulated game through its sound question, options menu, trial check, language
 * fallback and error screen. Tests run in name order because each one starts on the screen the
 * previous one left, mostly the main menu state 8. Where a test rewrites static game fields
 * directly, it first sets Midlet.paused and sleeps so the game loop is idle. StartTest reuses
 * answerSoundQuestion and pressUntil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import phone.Midlet;

/** Sound question "no", the options kept in the record store, the trial check and the error screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /** From the loading screen's "press any key" through the sound question, answered with a soft key. */
    static void answerSoundQuestion(int softKey) throws InterruptedException {
        // Waits up to 30 s for state 7 with loadingStep at 100, which is the finished loading
        // screen; on failure the message shows the state actually reached.
        assertTrue("state " + GameManager.gameState, Emulator.waitFor(() -> GameManager.gameState == 7 && GameManager.loadingStep == 100, 30000));
        pressUntil(Emulator.FIRE, () -> GameManager.gameState != 7); // a press too soon would say "yes" to the question
        // State 5 is the question. StartTest answers it with SOFT_LEFT and finds sound on, while
        // a_ here answers with SOFT_RIGHT and finds it off.
        assertTrue(StartTest.state(5));
        Emulator.press(softKey);
        assertTrue(StartTest.state(8));
    }

    /** Long frames (a sound being loaded) can miss a short key press: press again, at most three times. */
    static void pressUntil(int key, BooleanSupplier done) throws InterruptedException {
        // Each press is followed by a 1.5 s wait, so a key that never takes effect fails after
        // about 4.5 s.
        for (int i = 0; i < 3; i++) {
            Emulator.press(key);
            if (Emulator.waitFor(done, 1500)) {
                return;
            }
        }
        fail("key " + key + " had no effect");
    }

    @Test
    public void a_soundQuestionNoTurnsSoundAndMusicOff() throws Exception {
        answerSoundQuestion(Emulator.SOFT_RIGHT);
        // Device.loaded staying false shows that answering "no" skipped loading the sounds.
        assertFalse(GameConfig2.soundOn || GameConfig2.musicOn || Device.loaded);
    }

    @Test
    public void b_optionsAreSavedAndComeBackFromTheRecordStore() throws Exception {
        // Item 5 opens the options screen, state 18. The cursor starts on sound, and DOWN then
        // reaches music (1) and vibration (2).
        Emulator.choose(GameManager.mainMenu, 5);
        assertTrue(StartTest.state(18));
        pressUntil(Emulator.FIRE, () -> GameConfig2.soundOn);
        assertTrue("sound on loads the sounds", Device.loaded);
        pressUntil(Emulator.DOWN, () -> GameManager.optionsMenu.cursor == 1);
        pressUntil(Emulator.FIRE, () -> GameConfig2.musicOn);
        pressUntil(Emulator.DOWN, () -> GameManager.optionsMenu.cursor == 2);
        pressUntil(Emulator.FIRE, () -> GameConfig2.vibrationOn);
        pressUntil(Emulator.SOFT_RIGHT, () -> GameManager.gameState == 8);

        Midlet.paused = true;
        Thread.sleep(700);
        try {
            // The fields are cleared first, so the assertion can only pass if reset reads all
            // three values back from the record store.
            GameConfig2.soundOn = GameConfig2.musicOn = GameConfig2.vibrationOn = false;
            GameController.reset(); // the load done at start-up
            assertTrue(GameConfig2.soundOn && GameConfig2.musicOn && GameConfig2.vibrationOn);
            assertEquals(0, GameConfig2.localeIndex);
        } finally {
            // This runs in finally so that a failed assertion does not leave later tests with a
            // stopped game loop.
            Midlet.paused = false;
        }
    }

    @Test
    public void c_subOptionsCycleAndWrap() {
        ItemList list = new ItemList(new TextLabel[] {new TextLabel("a"), new TextLabel("b")});
        list.setSubItems(0, new TextLabel[] {new TextLabel("1"), new TextLabel("2"), new TextLabel("3")});
        // nextSubIndex moves the selection of item 0 from 0 to 1 to 2, then wraps back to 0.
        assertEquals(1, list.nextSubIndex(0));
        assertEquals(2, list.nextSubIndex(0));
        assertEquals(0, list.nextSubIndex(0));
        list.setSubSelection(0, 2);
        list.setSubSelection(0, 3); // out of range: ignored
        // The selection is still 2, so the next index wraps to 0. Item 1 has no sub-options and
        // gives -1.
        assertEquals(0, list.nextSubIndex(0));
        assertEquals(-1, list.nextSubIndex(1));
    }

    @Test
    public void d_trialEndsWhenTheClockWasSetBack() throws Exception {
        long now = System.currentTimeMillis();
        GameManager.expiryTime = now + 86400000L;
        // The saved session start lies later than the current clock, which the start-up check
        // takes as the clock having been set back. Saving alone leaves trialExpired false.
        GameManager.sessionStart = now + 3600000L; // last seen later than now
        GameController.saveToStore(false);
        assertFalse(GameManager.trialExpired);
        KeyInput.resetKeys();
        GameManager.setScreen((byte) 3, null); // the start-up check again
        answerSoundQuestion(Emulator.SOFT_RIGHT);
        assertTrue(GameManager.trialExpired);
    }

    @Test
    public void e_missingTextsFallBackToTheFirstLanguage() throws Exception {
        // Pausing keeps the loop from reading these fields half-set. The loading screen is then
        // restarted at step 40 with index 1 selected.
        Midlet.paused = true;
        Thread.sleep(700);
        GameConfig2.localizations = new String[] {"en", "xx"}; // "xx" is listed, but has no texts_xx.bin
        GameConfig2.localeIndex = 1;
        GameManager.sprites = null; // as on a first start
        GameManager.loadingStep = 40;
        KeyInput.resetKeys();
        GameManager.setScreen((byte) 7, null);
        Midlet.paused = false;
        answerSoundQuestion(Emulator.SOFT_RIGHT);
        assertEquals(0, GameConfig2.localeIndex);
    }

    @Test
    public void z_errorScreenShowsTheMessageAndZeroExits() throws Exception {
        Loader.loadImage("no_such_image");
        assertTrue(StartTest.state(13));
        assertTrue(Loader.errorText.indexOf("no_such_image") >= 0);
        // A request for the main menu is refused while the error screen is shown, and FIRE does
        // not end the program either.
        GameManager.setScreen((byte) 8, GameManager.mainMenu);
        assertEquals("the error screen is not left", 13, GameManager.gameState);
        Emulator.press(Emulator.FIRE);
        assertTrue(Midlet.running);
        // Key code 48 is the MIDP code for the 0 key.
        MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess().keyPressed(48); // no release: the program ends
        assertTrue(Emulator.waitFor(() -> !Midlet.running, 3000));
    }
}
