package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import phone.Midlet;

/** Test helper: starts the game in the headless emulator, once per test class (one JVM each). */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts phone.Midlet with game.jad and a 360x640 full screen, as the README's start does. */
    public static void start() {
        File jad = new File("game.jad");
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--logCallLocation", "false",
                "--resizableDevice", "360", "640", "phone.Midlet", "--propertiesjad", jad.getAbsolutePath()});
    }

    public static void stop() {
        org.microemu.app.Common.dispose();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess();
    }

    /** Waits until the events queued so far have been handled. */
    public static void sync() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(Midlet.instance).callSerially(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
    }

    /** Presses and releases a key, holding it long enough for the game loop to see it. */
    public static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        sync();
        Thread.sleep(120);
        display().keyReleased(code);
        sync();
        Thread.sleep(120);
    }

    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        sync();
        Thread.sleep(120);
        display().pointerReleased(x, y);
        sync();
        Thread.sleep(120);
    }

    /** Polls a condition until it holds or the time runs out; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Waits until the game loop has begun a new frame, so the frame running now has ended. */
    public static void nextFrame() throws InterruptedException {
        long frame = Midlet.frameStart;
        assertTrue("next frame", waitFor(() -> Midlet.frameStart != frame, 5000));
    }

    /** Presses the key until the condition holds or the time runs out; returns whether it held. */
    public static boolean until(BooleanSupplier condition, int key, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            press(key);
        }
        return condition.getAsBoolean();
    }

    /** From the start: any key after the loading bar, "no" to the sound question, until the main menu shows. */
    public static void toMainMenu() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (GameManager.gameState != 8 && System.currentTimeMillis() < end) {
            if (GameManager.gameState == 5) {
                press(SOFT_RIGHT);
            } else if (GameManager.gameState == 7) {
                press(FIRE);
                waitFor(() -> GameManager.gameState != 7, 1500); // a press too soon would say "yes" to the question
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(8, GameManager.gameState);
    }

    /** The base screen or one of its sub-screens: the right soft key leads back to the map. False while the city loads. */
    public static boolean onBase() {
        return GameManager.gameState == 12 && CityGame.state >= 3 && CityGame.state <= 10;
    }

    /** Moves a menu's cursor down to the item and selects it with FIRE. */
    public static void choose(ItemList menu, int item) throws InterruptedException {
        for (int i = 0; i < 12 && menu.cursor != item; i++) {
            press(DOWN);
        }
        assertEquals(item, menu.cursor);
        press(FIRE);
    }
}
