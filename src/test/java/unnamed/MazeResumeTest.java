package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.MazeTest.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** The maze's in-game shop, its pause menu, and "exit" saving the run, which the next start resumes. */
public class MazeResumeTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toCity();
    }

    @AfterClass
    public static void stopGame() {
        stop();
    }

    private static void buy(int index) throws Exception {
        while (CityGame.selectedIndex != index) {
            press(RIGHT);
        }
        press(FIRE);
        assertTrue(waitFor(() -> GameManager.gameState == 14, 3000)); // "bought"
        press(FIRE);
        assertTrue(CityGame.ownedItems[index]);
    }

    @Test
    public void shopPauseMenuExitAndResume() throws Exception {
        enter(18);
        GameManager.bestScore = 200;
        press(SOFT_LEFT); // the shop, over the board
        city(9);
        assertTrue(CityGame.upgradeMode);
        buy(1); // one more life
        assertEquals(4, WorkerShop.lives);
        buy(5); // no wanderers
        for (Sprite s : WorkerShop.wandererSprites) {
            assertNull(s);
        }
        buy(6); // chasers never hide
        buy(7); // a faster hero
        assertEquals(WorkerShop.heroRunSize, WorkerShop.hero.rate);
        assertEquals(200 - 99 - 11 - 5 - 4, GameManager.bestScore);
        press(SOFT_RIGHT);
        city(18);
        assertEquals(1, WorkerShop.state);
        slide(DOWN); // past the chaser, to the wall
        at(1, 5);
        assertEquals(1, WorkerShop.enemiesCaught);
        assertNull(WorkerShop.chaserSprites[0]);

        press(SOFT_RIGHT); // pause menu
        assertEquals(4, WorkerShop.state);
        boolean sound = GameConfig2.soundOn, vibration = GameConfig2.vibrationOn;
        press(FIRE);
        assertEquals(!sound, GameConfig2.soundOn);
        press(DOWN);
        press(FIRE);
        assertEquals(!vibration, GameConfig2.vibrationOn);
        press(DOWN);
        press(FIRE); // help text
        assertEquals(5, WorkerShop.state);
        press(DOWN);
        press(SOFT_RIGHT);
        assertEquals(4, WorkerShop.state);
        press(DOWN);
        press(DOWN);
        press(FIRE); // exit
        assertEquals(7, WorkerShop.state);
        long[] chaserTimes = WorkerShop.chaserMoveTimes.clone();
        long started = WorkerShop.levelStartTime;
        try {
            press(FIRE); // yes: saved, the program ends
        } catch (NullPointerException e) {
            // the key's release reaches a MIDlet that has already ended
        }
        assertTrue(waitFor(() -> !Midlet.running, 3000));
        assertTrue(saved());
        assertEquals(15, CityGame.state);
        long paused = Midlet.frameStart - WorkerShop.lastEventTime;

        // the record read back as it was written: actor times as ages, the pause not counted
        WorkerShop.chaserMoveTimes = null;
        Method load = WorkerShop.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(null);
        assertArrayEquals(chaserTimes, WorkerShop.chaserMoveTimes);
        assertEquals(started + paused, WorkerShop.levelStartTime);

        // the next start: the city resumes its state 15 and the maze its record
        WorkerShop.lives = 0;
        WorkerShop.hero = null;
        WorkerShop.enemiesCaught = 0;
        CityGame.update();
        assertEquals(1, WorkerShop.state);
        assertEquals(0, WorkerShop.level);
        assertEquals(4, WorkerShop.lives);
        assertEquals(1, WorkerShop.enemiesCaught);
        at(1, 5);
    }
}
