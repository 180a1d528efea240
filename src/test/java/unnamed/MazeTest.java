package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;

/** The maze, entered from a city building: a level won, a level lost, the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toCity();
    }

    @AfterClass
    public static void stopGame() {
        stop();
    }

    /** Main menu, "New game", the intro and the base, then the city map with every hint seen. */
    static void toCity() throws Exception {
        toMainMenu();
        press(FIRE);
        long end = System.currentTimeMillis() + 60000;
        while ((CityGame.state != 4 || GameManager.gameState != 12) && System.currentTimeMillis() < end) {
            if (GameManager.gameState == 111 || CityGame.state == 24 || CityGame.state == 29) {
                press(FIRE); // hints, comic pages
            } else {
                Thread.sleep(30);
            }
        }
        waitFor(() -> GameManager.gameState == 111, 5000); // the base's first hint
        Arrays.fill(CityGame.visitedFlags, true);
        end = System.currentTimeMillis() + 20000;
        while ((CityGame.state != 2 || GameManager.gameState != 12) && System.currentTimeMillis() < end) {
            if (GameManager.gameState == 111) {
                press(FIRE); // a hint
            } else if (onBase()) {
                press(SOFT_RIGHT); // the base screen
            } else {
                Thread.sleep(30); // the city loading, or the map
            }
        }
        city(2);
    }

    static void city(int state) throws InterruptedException {
        assertTrue("city " + CityGame.state, waitFor(() -> CityGame.state == state && GameManager.gameState == 12, 10000));
    }

    /** Puts the city cursor on the building, opens its panel and plays it. */
    static void enter(int b) throws Exception {
        CityGame.scrollX = (short) (CityGame.buildings[b].worldX * GameConfig.cellWidth / 100);
        CityGame.scrollY = (short) (CityGame.buildings[b].worldY * GameConfig.cellWidth / 100);
        assertTrue(waitFor(() -> CityGame.hoverBuilding == b, 5000));
        press(FIRE);
        city(11);
        press(FIRE);
        city(18);
        assertTrue(waitFor(() -> WorkerShop.state == 1, 10000));
        nextFrame(); // the level's first frame, with its save, has ended
    }

    /** Presses a direction and waits until the hero stands still again. */
    static void slide(int key) throws InterruptedException {
        press(key);
        assertTrue(waitFor(() -> WorkerShop.hero.direction == 0 || WorkerShop.state != 1, 10000));
        frames();
    }

    /** Waits until the game loop has run two more frames. */
    static void frames() throws InterruptedException {
        nextFrame();
        nextFrame();
    }

    static void at(int col, int row) {
        assertEquals(col + "," + row, WorkerShop.hero.minutesA + "," + WorkerShop.hero.minutesB);
    }

    static boolean saved() throws Exception {
        return Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("mouseabouthell");
    }

    static long limit() throws Exception {
        Method m = WorkerShop.class.getDeclaredMethod("getTimeLimit");
        m.setAccessible(true);
        return (Long) m.invoke(null);
    }

    @Test
    public void b_levelFromBuildingSlidesToItsEnd() throws Exception {
        enter(18); // the free maze building: level 0
        assertEquals(0, WorkerShop.level);
        assertEquals(3, WorkerShop.lives);
        assertTrue(saved());
        at(1, 1);
        slide(RIGHT); // slides on to the collectible and stops there
        at(4, 1);
        assertEquals(1, WorkerShop.cheeseEaten);
        slide(DOWN); // stops before the wall
        at(4, 5);
        slide(RIGHT); // the last collectible
        assertTrue(waitFor(() -> WorkerShop.state == 2, 3000));
        Building b = CityGame.buildings[18];
        assertEquals(3, b.mode);
        assertEquals(2, b.state); // played twice
        assertTrue(WorkerShop.score > 0);
        assertEquals(WorkerShop.score, b.timer);
        assertFalse(saved());
        press(FIRE);
        city(2);
    }

    @Test
    public void c_outOfLivesBackToTheCity() throws Exception {
        enter(18);
        slide(RIGHT);
        slide(RIGHT);
        press(DOWN); // onto the wanderer, kept in sight
        long end = System.currentTimeMillis() + 5000;
        while (WorkerShop.lives == 3 && System.currentTimeMillis() < end) {
            WorkerShop.wandererSprites[0].setFrame(0);
            Thread.sleep(20);
        }
        frames();
        assertEquals(2, WorkerShop.lives);
        at(1, 1); // the level starts again
        slide(LEFT); // off the board
        assertEquals(1, WorkerShop.lives);
        at(1, 1);
        slide(LEFT);
        assertEquals(3, WorkerShop.state);
        assertFalse(saved());
        assertEquals(3, CityGame.buildings[18].mode);
        press(FIRE);
        city(2);
    }

    @Test
    public void a_timeLimitShrinksPerLifeAndLeaveLevelGivesNothing() throws Exception {
        enter(18);
        assertEquals(100000, limit());
        WorkerShop.levelStartTime -= 101000; // time is up
        assertTrue(waitFor(() -> WorkerShop.lives == 2, 3000));
        nextFrame(); // the restart in that frame has ended
        assertTrue(Midlet.frameStart - WorkerShop.levelStartTime < 3000);
        assertEquals(90000, limit());
        CityGame.ownedItems[0] = true;
        assertEquals(110000, limit());
        CityGame.ownedItems[0] = false;
        // pause menu, "leave level", yes
        press(SOFT_RIGHT);
        assertEquals(4, WorkerShop.state);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(6, WorkerShop.state);
        press(FIRE);
        city(2);
        assertFalse(saved());
        assertEquals(0, CityGame.buildings[18].mode);
        assertEquals(0, CityGame.buildings[18].timer);
    }

    @Test
    public void d_gradeByTimeAndRewardOnAPaidBuilding() throws Exception {
        CityGame.introActive = false;
        CityGame.bonusScore = 100;
        Building b = CityGame.buildings[12]; // level 1, price 10
        enter(12);
        assertEquals(1, WorkerShop.level);
        slide(RIGHT);
        slide(DOWN);
        long money = GameManager.bestScore;
        WorkerShop.levelStartTime = Midlet.frameStart - limit() / 2; // half the time used: grade 2
        slide(RIGHT);
        assertTrue(waitFor(() -> WorkerShop.state == 2, 3000));
        assertEquals(2, b.mode);
        assertEquals(money + CityGame.calcIncome(b, b.state, (byte) 2), GameManager.bestScore);
        long left = (limit() - (WorkerShop.currentTime - WorkerShop.levelStartTime)) / 1000;
        assertEquals((8 * left * 4 / 5 + 100 * 2) / 10 * 10, WorkerShop.score);
        assertEquals(WorkerShop.score, b.timer);
        press(FIRE);
        city(2);
    }
}
