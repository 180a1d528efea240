package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;

/** The bomber: its jobs played with keys from a city building, in order, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BomberTest {
    static final int B = 19; // the free bomber building, level 1 (beach, fixed door at 11,19)
    static final int PAID = 6; // a bomber building with a price, level 4 (vault, fixed door at 11,19)

    @BeforeClass
    public static void toCity() throws Exception {
        start();
        toMainMenu();
        press(FIRE); // "New game"
        long end = System.currentTimeMillis() + 60000;
        while (!(CityGame.state == 2 && GameManager.gameState == 12) && System.currentTimeMillis() < end) {
            // intro hints and comics, then leave the base screen for the map
            if (GameManager.gameState == 111 || GameManager.gameState == 14) {
                press(FIRE);
                Thread.sleep(600);
            } else if (GameManager.gameState == 20 || onBase()) {
                press(SOFT_RIGHT);
            } else if (CityGame.state == 24 || CityGame.state == 29) {
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals("game " + GameManager.gameState, 2, CityGame.state);
        // every hint seen (they would stop the game until closed), but the city's ending ones
        for (int i = 0; i < CityGame.visitedFlags.length; i++) {
            CityGame.visitedFlags[i] = i != 41 && i != 42;
        }
    }

    @AfterClass
    public static void stopGame() {
        stop();
    }

    /** Closes hints (FIRE) until the game has run for a while without one. */
    private static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 6; quiet++) {
            Thread.sleep(100);
            if (GameManager.gameState != 12) {
                press(FIRE);
                quiet = 0;
            }
        }
    }

    /** From the city map: the cursor on the building, FIRE to its panel, FIRE to play. */
    private static void enter(int b) throws InterruptedException {
        settle();
        CityGame.scrollX = (short) (CityGame.buildings[b].worldX * GameConfig.cellWidth / 100);
        CityGame.scrollY = (short) (CityGame.buildings[b].worldY * GameConfig.cellWidth / 100);
        assertTrue(waitFor(() -> CityGame.hoverBuilding == b, 5000));
        assertTrue(until(() -> CityGame.state != 2, FIRE, 10000));
        assertTrue(until(() -> CityGame.state != 11, FIRE, 10000));
        assertTrue(waitFor(() -> CityGame.state == 13 && BomberGame.state == 1, 10000));
        nextFrame(); // the level's first frame, with its save, has ended
        settle();
    }

    private static void back() throws InterruptedException {
        // (while the profile is saved the city state reads 2 for a moment)
        assertTrue(until(() -> CityGame.sceneKeys == Strings.cityAssets, FIRE, 10000));
        assertTrue(waitFor(() -> CityGame.state == 2, 10000));
        assertFalse(exists("bomberhell"));
    }

    private static void walk(int key) throws InterruptedException {
        press(key);
        assertTrue(waitFor(() -> BomberGame.hero.direction == 0 && BomberGame.hero.state == 0, 3000));
    }

    private static void put(TimerState t, int x, int y) {
        t.minutesA = (byte) x;
        t.minutesB = (byte) y;
        t.posX = x * GameConfig.iconSize;
        t.posY = y * GameConfig.iconSize;
    }

    /** An enemy with one hit left, standing still on a tile (5 crab, 2 the lizard boss). */
    private static TimerState enemy(int kind, int x, int y) {
        TimerState e = new TimerState();
        e.prevDirection = (byte) kind;
        e.hitsLeft = 1;
        e.sprite = new Sprite(Loader.loadImage(kind == 5 ? "bm_monster_crab" : "bm_monster_lizard"),
                BomberGame.frameData[kind], BomberGame.frameSets[kind]);
        put(e, x, y);
        return e;
    }

    private static void noEnemies() {
        Arrays.fill(BomberGame.enemies, null);
    }

    private static short[][] walls() {
        return Arrays.stream(BomberGame.map.mapData[1]).map(short[]::clone).toArray(short[][]::new);
    }

    private static boolean exists(String store) {
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(store);
    }

    /** Steps onto the fixed door after the given share of the time limit; answers the money won. */
    private static long finish(int percentUsed) throws InterruptedException {
        noEnemies();
        BomberGame.map.mapData[1][19][10] = BomberGame.map.mapData[1][19][11] = 255;
        BomberGame.levelStartTime = Midlet.frameStart - BomberGame.timeLimit * percentUsed / 100;
        put(BomberGame.hero, 10, 19);
        long money = GameManager.bestScore;
        press(RIGHT);
        assertTrue(waitFor(() -> BomberGame.state == 2, 3000));
        return GameManager.bestScore - money;
    }

    @Test
    public void a_levelLoadsFromItsFileAndPlays() throws Exception {
        enter(B);
        // bm_level_1.txt: beach, 13x21 map, 3 attempts, 180 s, 2 crabs, the door at 11,19
        assertEquals(0, BomberGame.theme);
        assertEquals(13, BomberGame.map.mapCols);
        assertEquals(21, BomberGame.map.mapRows);
        assertEquals(3, BomberGame.lives);
        assertEquals(180000, BomberGame.timeLimit);
        int crabs = 0;
        for (TimerState e : BomberGame.enemies) {
            crabs += e != null && e.prevDirection == 5 ? 1 : 0;
        }
        assertEquals(2, crabs);
        TimerState door = BomberGame.objects[0];
        assertEquals(18, door.prevDirection);
        assertEquals(11, door.minutesA);
        assertEquals(19, door.minutesB);
        // the crabs walk about (their neighbour tiles freed: the random fill may wall both in)
        short[][] m = BomberGame.map.mapData[1];
        for (TimerState e : BomberGame.enemies) {
            if (e != null) {
                m[e.minutesB][e.minutesA - 1] = m[e.minutesB][e.minutesA + 1] = m[e.minutesB - 1][e.minutesA] = m[e.minutesB + 1][e.minutesA] = 255;
            }
        }
        int[] at = new int[40];
        for (int i = 0; i < 40; i++) {
            at[i] = BomberGame.enemies[i] == null ? -1 : BomberGame.enemies[i].posX * 1000 + BomberGame.enemies[i].posY;
        }
        assertTrue(waitFor(() -> {
            for (int i = 0; i < 40; i++) {
                TimerState e = BomberGame.enemies[i];
                if (e != null && at[i] != e.posX * 1000 + e.posY) {
                    return true;
                }
            }
            return false;
        }, 5000));
        noEnemies();
        BomberGame.map.mapData[1][1][3] = 12; // a wall two tiles right of the start
        walk(RIGHT);
        assertEquals(2, BomberGame.hero.minutesA);
        press(FIRE);
        assertEquals(1, BomberGame.bombsPlaced);
        walk(LEFT);
        walk(DOWN);
        assertEquals(2, BomberGame.hero.minutesB);
        assertTrue(waitFor(() -> BomberGame.map.mapData[1][1][3] == 255, 6000));
        assertEquals(0, BomberGame.bombsPlaced);
    }

    @Test
    public void b_blastSpreadsByRadiusAndWallsStopIt() throws Exception {
        noEnemies();
        // counted first: the extra bomb lies on a random tile, maybe one the hero is put on below
        int bombs = BomberGame.bombCount, pickups = BomberGame.pickups;
        for (TimerState o : BomberGame.objects) {
            if (o != null && o.prevDirection > 10 && o.prevDirection < 16) {
                put(o, 0, 0); // the other pickups, off the hero's tiles
            }
        }
        short[][] m = BomberGame.map.mapData[1];
        for (short[] row : m) {
            Arrays.fill(row, (short) 255);
        }
        m[2][5] = 15; // a barrel in reach: it goes and blasts its eight neighbours
        m[1][6] = 12; // beside the barrel, off the bomb's lines
        m[5][5] = 12; // in reach: burns and stops the blast
        m[6][5] = 12; // behind it: stays
        m[4][3] = 12; // behind the solid pillar at 4,4: stays
        TimerState crab = enemy(5, 5, 3); // in reach: dies
        TimerState boss = enemy(2, 4, 3); // beside the barrel: dies, with the boss's death
        BomberGame.enemies[0] = crab;
        BomberGame.enemies[1] = boss;
        BomberGame.blastRadius = 2;
        put(BomberGame.hero, 5, 4);
        press(FIRE);
        put(BomberGame.hero, 11, 17);
        assertTrue(waitFor(() -> m[5][5] == 255 && m[1][6] == 255, 6000));
        Thread.sleep(1000);
        assertEquals(255, m[2][5]);
        assertEquals(12, m[6][5]);
        assertEquals(12, m[4][3]);
        assertEquals(2, crab.direction);
        assertEquals(2, boss.direction);
        assertTrue(boss.sprite.sequence == BomberGame.frameSequences[16][0]);
        assertEquals(2, BomberGame.enemiesKilled);
        // the extra-bomb pickup, uncovered, is taken on the hero's tile
        for (TimerState o : BomberGame.objects) {
            if (o != null && o.prevDirection == 10) {
                put(BomberGame.hero, o.minutesA, o.minutesB);
            }
        }
        boolean taken = waitFor(() -> BomberGame.bombCount == bombs + 1 && BomberGame.pickups == pickups + 1, 2000);
        assertTrue("bombs " + BomberGame.bombCount + ", pickups " + BomberGame.pickups + ", were " + bombs + ", " + pickups, taken);
    }

    @Test
    public void c_livesTimeLimitAndGameOver() throws Exception {
        int lives = BomberGame.lives;
        long clock = BomberGame.levelStartTime;
        // a crab on the hero's tile: he dies, loses a life and the level starts again
        BomberGame.enemies[0] = enemy(5, BomberGame.hero.minutesA, BomberGame.hero.minutesB);
        assertTrue(waitFor(() -> BomberGame.hero.direction == 2, 3000));
        // restarted only once the new clock is set and a later frame has begun
        assertTrue(waitFor(() -> BomberGame.lives == lives - 1 && BomberGame.hero.minutesA == 1
                && BomberGame.levelStartTime != clock && Midlet.frameStart > BomberGame.levelStartTime, 5000));
        noEnemies();
        // the time runs out: one more life gone, the clock starts again
        BomberGame.levelStartTime = Midlet.frameStart - BomberGame.timeLimit - 10;
        assertTrue(waitFor(() -> BomberGame.lives == lives - 2 && Midlet.frameStart - BomberGame.levelStartTime < 5000, 3000));
        noEnemies();
        // out of time on the last life: game over, back to the city
        BomberGame.lives = 1;
        BomberGame.levelStartTime = Midlet.frameStart - BomberGame.timeLimit - 10;
        assertTrue(waitFor(() -> BomberGame.state == 3, 3000));
        assertEquals(0, CityGame.buildings[B].mode);
        back();
    }

    @Test
    public void d_doorEndsLevelWithRankAndReward() throws Exception {
        CityGame.introActive = false; // the paid buildings open after the intro
        CityGame.bonusScore = 100;
        enter(PAID);
        assertEquals(3, BomberGame.theme); // bm_level_4.txt: vault
        Building b = CityGame.buildings[PAID];
        // within 30 % of the time: rank 3 (the medal in mode), money and best score
        long won = finish(10);
        assertTrue(won > 0);
        assertEquals(CityGame.calcIncome(b, b.state, (byte) 3), won);
        assertEquals(3, b.mode);
        assertEquals(1, b.kind); // still a bomber building
        assertTrue(BomberGame.score > 0 && BomberGame.score % 10 == 0);
        assertEquals(BomberGame.score, b.timer);
        assertEquals(1, b.state); // played once
        assertEquals(b.timer, CityGame.totalIncome); // progress counts the best scores
        back();
        // within 60 %: the reward of rank 2, the medal is not lowered
        enter(PAID);
        won = finish(50);
        assertTrue(won > 0);
        assertEquals(CityGame.calcIncome(b, b.state, (byte) 2), won);
        assertEquals(3, b.mode);
        back();
    }

    @Test
    public void e_shopPerksAndPauseMenu() throws Exception {
        enter(B);
        GameManager.bestScore = 500;
        int bombs = BomberGame.bombCount;
        press(SOFT_LEFT);
        assertTrue(waitFor(() -> CityGame.state == 8, 3000));
        settle();
        press(RIGHT);
        press(RIGHT); // perk 2, one more bomb
        press(FIRE);
        assertTrue(waitFor(() -> GameManager.gameState == 14, 3000));
        assertEquals(bombs + 1, BomberGame.bombCount);
        assertTrue(CityGame.ownedFlags[2]);
        press(FIRE);
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> CityGame.state == 13 && BomberGame.state == 1, 3000));
        // pause menu: sound toggle, help text, quit to the city
        press(SOFT_RIGHT);
        assertEquals(4, BomberGame.state);
        boolean sound = GameConfig2.soundOn;
        press(FIRE);
        assertTrue(waitFor(() -> GameConfig2.soundOn != sound, 5000));
        press(FIRE);
        assertTrue(waitFor(() -> GameConfig2.soundOn == sound, 5000));
        for (int i = 0; i < 3; i++) {
            press(DOWN);
            Thread.sleep(250);
        }
        press(FIRE);
        assertEquals(5, BomberGame.state);
        press(SOFT_RIGHT);
        assertEquals(4, BomberGame.state);
        press(DOWN);
        Thread.sleep(250);
        press(FIRE);
        assertEquals(6, BomberGame.state);
        assertTrue(exists("bomberhell"));
        press(FIRE); // yes
        assertTrue(waitFor(() -> CityGame.state == 2, 5000));
        assertFalse(exists("bomberhell"));
        assertFalse(CityGame.ownedFlags[2]);
    }

    @Test
    public void f_saveAndExitThenResume() throws Exception {
        enter(B);
        noEnemies();
        walk(RIGHT);
        BomberGame.map.mapData[1][3][1] = 13;
        short[][] walls = walls();
        int lives = BomberGame.lives;
        press(SOFT_RIGHT);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
            Thread.sleep(250);
        }
        press(FIRE);
        assertEquals(7, BomberGame.state);
        // save and exit: the program ends while the key is down
        org.microemu.MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess().keyPressed(FIRE);
        assertTrue(waitFor(() -> !Midlet.running, 3000));
        Thread.sleep(500);
        assertEquals(14, CityGame.state);
        assertTrue(exists("bomberhell"));
        // started again: nothing of the level is left in memory but the store
        BomberGame.hero = null;
        BomberGame.enemies = BomberGame.objects = null;
        BomberGame.frameData = null;
        BomberGame.lives = 0;
        BomberGame.map.mapData = null;
        CityGame.update(); // the city's way back in (state 14 after a restart)
        assertEquals(13, CityGame.state);
        assertEquals(1, BomberGame.state);
        assertEquals(2, BomberGame.hero.minutesA);
        assertEquals(1, BomberGame.hero.minutesB);
        assertEquals(lives, BomberGame.lives);
        assertArrayEquals(walls, walls());
    }
}
