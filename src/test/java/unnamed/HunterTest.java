package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;

/** The nut hunter, played through the running game from a city building. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HunterTest {
    /** Key per lane: 1/4/7 left top/middle/bottom, 3/6/9 right. Lane = HunterGame.enemyLane. */
    static final int[] LANE_KEY = {'1', '4', '7', '3', '6', '9'};
    /** Closes hint panels; '#' is "back", which the city map and a running level ignore. */
    static final int HINT_KEY = '#';

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.choose(GameManager.mainMenu, 2); // new game
        // the intro: comics pages, the camera flight, the base screen, then the city map
        long end = System.currentTimeMillis() + 40000;
        while (!(GameManager.gameState == 12 && CityGame.state == 2) && System.currentTimeMillis() < end) {
            if (GameManager.gameState == 111 || CityGame.state == 24 || CityGame.state == 29) {
                Emulator.press(Emulator.FIRE);
            } else if (Emulator.onBase()) {
                Emulator.press(Emulator.SOFT_RIGHT);
            }
            Thread.sleep(100);
        }
        assertEquals(2, CityGame.state);
        CityGame.upgradeLevels[2] = 1; // the starter district upgraded: the intro is over, every district opens
        end = System.currentTimeMillis() + 20000;
        while (!(GameManager.gameState == 12 && CityGame.state == 2 && !CityGame.introActive)) {
            assertTrue(System.currentTimeMillis() < end);
            if (GameManager.gameState == 111) {
                Emulator.press(Emulator.FIRE);
            } else if (Emulator.onBase()) {
                Emulator.press(Emulator.SOFT_RIGHT); // back from the base screen to the map
            }
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void down() {
        Emulator.stop();
    }

    /** Where the game stands, for a failed wait. */
    static String where() {
        return "gm=" + GameManager.gameState + " city=" + CityGame.state + " hunter=" + HunterGame.state;
    }

    /** Waits for a condition, closing hint panels (state 111) on the way. */
    static void until(BooleanSupplier c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue("timed out: " + where(), System.currentTimeMillis() < end);
            if (GameManager.gameState == 111) {
                Emulator.press(HINT_KEY);
            }
            Thread.sleep(40);
        }
    }

    /** Presses a key until it has done what it should (a hint panel may take the first press). */
    static void act(int key, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("key " + key + ": " + where(), System.currentTimeMillis() < end);
            Emulator.press(GameManager.gameState == 111 ? HINT_KEY : key);
            Thread.sleep(60);
        }
    }

    static Building building() {
        return CityGame.buildings[CityGame.selectedBuilding];
    }

    /** Puts the map cursor on building b, opens its panel and enters its hunter level with fire. */
    static void enter(int b) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onMap()) {
            assertTrue(where(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        try {
            RecordStore.deleteRecordStore("hunterhell");
        } catch (Exception e) {
            // none saved
        }
        Sprite body = CityGame.buildings[b].body;
        short[][] parts = body.animations[body.sequence[body.currentFrame]];
        short[] anchor = parts[parts.length - 1];
        short[] rect = body.sourceRects[parts[0][0]];
        CityGame.scrollX = (short) (CityGame.buildings[b].worldX * GameConfig.cellWidth / 100 - anchor[0] + parts[0][1] + rect[2] / 2);
        CityGame.scrollY = (short) (CityGame.buildings[b].worldY * GameConfig.cellWidth / 100 - anchor[1] + parts[0][2] + rect[3] / 2);
        until(() -> CityGame.hoverBuilding == b, 3000);
        end = System.currentTimeMillis() + 10000;
        while (!(CityGame.state == 20 && HunterGame.state == 1 && GameManager.gameState == 12)) {
            assertTrue(where(), System.currentTimeMillis() < end);
            if (GameManager.gameState == 111) {
                Emulator.press(HINT_KEY);
            } else if (GameManager.gameState == 12 && (CityGame.state == 2 || CityGame.state == 11)) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(40);
        }
        Emulator.nextFrame(); // the level's first frame, with its save, has ended
        assertEquals(b, CityGame.selectedBuilding);
    }

    /** Ends a level by letting the next nut fall with one life left, then back to the city. */
    static void finish() throws Exception {
        HunterGame.lives = 1;
        until(() -> HunterGame.state == 2 || HunterGame.state == 3, 30000);
        leaveResults();
    }

    static void toLane(int lane) throws Exception {
        if (HunterGame.heroLane != lane) {
            Emulator.press(LANE_KEY[lane]);
        }
    }

    /** Estimated ms until the nut in slot s reaches its catch point; MAX_VALUE when it can't be caught. */
    static long eta(int s) {
        int t = HunterGame.enemyLane[s];
        if (t < 0 || HunterGame.enemies[s].sequence == HunterGame.frameTable[HunterGame.enemyKind[s]][3]) {
            return Long.MAX_VALUE;
        }
        short[] box = GameConfig.lanePaths[t];
        int y = HunterGame.enemies[s].y;
        if (y > box[4] + 8) {
            return Long.MAX_VALUE;
        }
        double v = Math.max(1, Math.abs(HunterGame.enemySpeed[s])) / 1000.0;
        return (long) ((2 * Math.max(0, box[2] - y) + box[4] - Math.max(y, box[2])) / v);
    }

    static int nextNut() {
        int best = -1;
        for (int s = 0; s < 20; s++) {
            if (eta(s) != Long.MAX_VALUE && (best < 0 || eta(s) < eta(best))) {
                best = s;
            }
        }
        return best;
    }

    /** Plays by moving the hero to the chute of the next nut until the condition holds. */
    static void play(BooleanSupplier c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue("timed out playing: hunter=" + HunterGame.state + " score=" + HunterGame.score,
                    System.currentTimeMillis() < end);
            if (GameManager.gameState == 111) {
                Emulator.press(HINT_KEY);
            } else if (HunterGame.state == 1 && CityGame.state == 20) {
                int s = nextNut();
                if (s >= 0) {
                    toLane(HunterGame.enemyLane[s]);
                }
            }
            Thread.sleep(30);
        }
    }

    /** Makes the next nut to arrive one of the given kind, catches it and returns the points it gave. */
    static int catchKind(int kind) throws Exception {
        int[] slot = {-1};
        play(() -> (slot[0] = nextNut()) >= 0 && eta(slot[0]) > 1500, 30000);
        int s = slot[0];
        HunterGame.enemyKind[s] = (byte) kind;
        int[] before = {HunterGame.score};
        play(() -> {
            if (HunterGame.enemyLane[s] == -1 || HunterGame.enemies[s].sequence == HunterGame.frameTable[kind][3]) {
                return true;
            }
            before[0] = HunterGame.score;
            return false;
        }, 30000);
        return HunterGame.score - before[0];
    }

    static boolean saved() throws Exception {
        String[] names = RecordStore.listRecordStores();
        return names != null && java.util.Arrays.asList(names).contains("hunterhell");
    }

    /** A nut still rolling far from the end of its chute. */
    static int rollingNut() throws Exception {
        int[] slot = {-1};
        play(() -> {
            for (int s = 0; s < 20; s++) {
                int t = HunterGame.enemyLane[s];
                if (t >= 0 && HunterGame.enemies[s].y < GameConfig.lanePaths[t][2] - 50 && HunterGame.enemies[s].y > 0) {
                    slot[0] = s;
                    return true;
                }
            }
            return false;
        }, 20000);
        return slot[0];
    }

    /** Pixels per second that the nut in slot s rolls across. */
    static double rate(int s) throws Exception {
        int x0 = HunterGame.enemies[s].x;
        long t0 = System.currentTimeMillis();
        Thread.sleep(800);
        return Math.abs(HunterGame.enemies[s].x - x0) * 1000.0 / (System.currentTimeMillis() - t0);
    }

    /** On the city map: state 2 twice, since the level's end-of-level save sets it for a moment too. */
    static boolean onMap() throws Exception {
        if (GameManager.gameState != 12 || CityGame.state != 2) {
            return false;
        }
        Thread.sleep(100);
        return GameManager.gameState == 12 && CityGame.state == 2;
    }

    static void leaveResults() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onMap()) {
            assertTrue(where(), System.currentTimeMillis() < end);
            // the results hint can open over the city's loading when FIRE lands in the results' first frame
            if (GameManager.gameState == 111) {
                Emulator.press(HINT_KEY);
            } else if (CityGame.state == 20) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void a_keysMoveTheHeroAndNutKindsAct() throws Exception {
        enter(10); // the free hunter building: level 0, four chutes
        assertEquals(0, HunterGame.level);
        // h.bin: every frame the game sets exists, and the background tile width (a divisor) fits a byte
        assertTrue(HunterGame.bgAnims.length >= 17 && HunterGame.heroAnims.length >= 12 && HunterGame.nutAnims.length >= 27);
        assertTrue(HunterGame.bgTileWidth > 0);
        int[][] moves = {{'3', 3}, {'1', 0}, {'4', 1}, {'6', 4}, {Emulator.LEFT, 1}, {Emulator.RIGHT, 4},
                {Emulator.UP, 3}, {Emulator.DOWN, 4}, {Emulator.DOWN, 4}, {'7', 4}, {'9', 4}};
        for (int[] m : moves) {
            act(m[0], () -> HunterGame.heroLane == m[1]);
        }
        assertEquals(10, catchKind(0));
        assertTrue(HunterGame.hits >= 1);
        assertEquals(20, catchKind(1)); // red: every nut faster for a while
        assertTrue(Midlet.frameStart - HunterGame.lastSpeedUpTime < HunterGame.speedUpDuration);
        assertEquals(20, catchKind(2)); // green: every nut slower for a while
        assertTrue(Midlet.frameStart - HunterGame.lastFreezeTime < HunterGame.freezeDuration);
        assertEquals(20, catchKind(3)); // blue: its chute is blocked
        int blocked = -1;
        for (int t = 0; t < 6; t++) {
            if (Midlet.frameStart - HunterGame.laneFlashTime[t] < 3000) {
                blocked = t;
            }
        }
        assertTrue(blocked >= 0);
        boolean[] before = new boolean[20];
        for (int s = 0; s < 20; s++) {
            before[s] = HunterGame.enemyLane[s] == blocked;
        }
        int spawned = HunterGame.spawnCount;
        int livesBefore = HunterGame.lives;
        play(() -> HunterGame.spawnCount >= spawned + 2, 15000);
        for (int s = 0; s < 20 && HunterGame.lives == livesBefore; s++) {
            assertTrue("no nut enters a blocked chute", HunterGame.enemyLane[s] != blocked || before[s]);
        }
        int lives = HunterGame.lives;
        int special = HunterGame.specialCount;
        catchKind(4); // a caught bomb costs a life
        until(() -> HunterGame.lives == lives - 1, 5000);
        Emulator.nextFrame(); // the level's restart in that frame has ended
        assertEquals(special + 1, HunterGame.specialCount);
        finish();
    }

    @Test
    public void b_reachingTheTargetWinsGold() throws Exception {
        enter(10);
        Building b = building();
        short money = GameManager.bestScore;
        HunterGame.score = HunterGame.levelTargets[0] - 20;
        play(() -> HunterGame.state == 2, 60000);
        Emulator.nextFrame(); // the save in that frame, which drops the level's record, has ended
        assertEquals(3, b.mode);
        assertTrue(b.timer >= HunterGame.levelTargets[0]);
        assertEquals(money + CityGame.calcIncome(b, b.state, (byte) 3), GameManager.bestScore);
        assertFalse(saved());
        leaveResults();
    }

    /** Out of lives with the given share of the target; returns the building's medal. */
    static byte outOfLives(int b, int percent) throws Exception {
        enter(b);
        HunterGame.score = HunterGame.levelTargets[HunterGame.level] * percent / 100;
        HunterGame.lives = 1;
        until(() -> HunterGame.state == 2 || HunterGame.state == 3, 30000); // the first nut falls
        return building().mode;
    }

    @Test
    public void c_runningOutOfLivesGivesSilverBronzeOrFail() throws Exception {
        short money = GameManager.bestScore;
        assertEquals(2, outOfLives(17, 80));
        assertEquals(2, HunterGame.state);
        assertEquals(money + CityGame.calcIncome(building(), building().state, (byte) 2), GameManager.bestScore);
        leaveResults();
        assertEquals(1, outOfLives(8, 60));
        assertEquals(2, HunterGame.state);
        leaveResults();
        money = GameManager.bestScore;
        assertEquals(2, outOfLives(17, 40));
        assertEquals(3, HunterGame.state); // failed: no reward
        assertEquals(money, GameManager.bestScore);
        leaveResults();
    }

    @Test
    public void d_helpersBoughtInTheGameAct() throws Exception {
        GameManager.bestScore = 1000;
        enter(10);
        assertEquals(3, HunterGame.lives);
        act(Emulator.SOFT_LEFT, () -> CityGame.state == 10 && CityGame.upgradeMode); // the shop
        short[] speeds = HunterGame.enemySpeed.clone();
        for (int item : new int[]{0, 1, 2, 5}) {
            while (CityGame.selectedIndex != item) {
                Emulator.press(Emulator.RIGHT);
            }
            long end = System.currentTimeMillis() + 5000;
            while (!(CityGame.ownedWorkers[item] && GameManager.gameState == 12)) {
                assertTrue(System.currentTimeMillis() < end);
                Emulator.press(Emulator.FIRE); // buy, then close the message
            }
        }
        assertEquals(1000 - 99 - 99 - 30 - 5, GameManager.bestScore);
        assertEquals(4, HunterGame.lives); // extra life
        for (int s = 0; s < 20; s++) {
            assertEquals(speeds[s] - speeds[s] / 10, HunterGame.enemySpeed[s]); // slower nuts
        }
        act(Emulator.SOFT_RIGHT, () -> CityGame.state == 20 && HunterGame.state == 1);
        // green lasts 15 s instead of 10: 12 s after a green catch a rolling nut still moves at half speed
        HunterGame.lastSpeedUpTime = 0; // no red speed-up in the way
        int s = rollingNut();
        HunterGame.lastFreezeTime = System.currentTimeMillis() - 12000;
        double slow = rate(s);
        assertTrue(slow + " of " + HunterGame.enemySpeed[s], slow < Math.abs(HunterGame.enemySpeed[s]) * 0.7);
        s = rollingNut();
        HunterGame.lastFreezeTime = System.currentTimeMillis() - 16000;
        double fast = rate(s);
        assertTrue(fast + " of " + HunterGame.enemySpeed[s], fast > Math.abs(HunterGame.enemySpeed[s]) * 0.8);
        // the helpers of one life (3-6) go with it; the permanent ones stay
        finish();
        assertFalse(CityGame.ownedWorkers[5]);
        assertTrue(CityGame.ownedWorkers[0] && CityGame.ownedWorkers[1] && CityGame.ownedWorkers[2]);
        enter(10);
        assertEquals(4, HunterGame.lives);
        finish();
    }

    @Test
    public void e_pauseMenuHelpAndQuitToCity() throws Exception {
        enter(10);
        play(() -> nextNut() >= 0, 10000);
        int s = nextNut();
        act(Emulator.SOFT_RIGHT, () -> HunterGame.state == 4);
        int x = HunterGame.enemies[s].x;
        boolean sound = GameConfig2.soundOn;
        act(Emulator.FIRE, () -> GameConfig2.soundOn != sound); // row 0: sound
        assertTrue(Device.loaded);
        act(Emulator.DOWN, () -> HunterGame.mainMenu.cursor == 1);
        boolean vibration = GameConfig2.vibrationOn;
        act(Emulator.FIRE, () -> GameConfig2.vibrationOn != vibration); // row 1: vibration
        act(Emulator.DOWN, () -> HunterGame.mainMenu.cursor == 2);
        act(Emulator.FIRE, () -> HunterGame.state == 5); // row 2: help
        Emulator.press(Emulator.DOWN);
        act(Emulator.SOFT_RIGHT, () -> HunterGame.state == 4);
        assertEquals(x, HunterGame.enemies[s].x); // nothing moves while paused
        act(Emulator.SOFT_RIGHT, () -> HunterGame.state == 1);
        act(Emulator.SOFT_RIGHT, () -> HunterGame.state == 4);
        while (HunterGame.mainMenu.cursor != 3) {
            Emulator.press(Emulator.DOWN);
        }
        act(Emulator.FIRE, () -> HunterGame.state == 6); // quit to the city
        Emulator.press(Emulator.FIRE); // yes
        leaveResults();
        assertFalse(saved());
    }

    @Test
    public void f_saveAndResume() throws Exception {
        enter(10);
        assertEquals(10, catchKind(0));
        act(Emulator.SOFT_RIGHT, () -> HunterGame.state == 4);
        int score = HunterGame.score;
        byte lives = HunterGame.lives;
        while (HunterGame.mainMenu.cursor != 4) {
            Emulator.press(Emulator.DOWN);
        }
        act(Emulator.FIRE, () -> HunterGame.state == 7); // save and exit
        try {
            Emulator.press(Emulator.FIRE); // yes
        } catch (NullPointerException e) {
            // the MIDlet is gone before the key comes up
        }
        until(() -> !Midlet.running, 3000);
        assertEquals(16, CityGame.state); // the city reopens the hunter level on the next start
        RecordStore store = RecordStore.openRecordStore("hunterhell", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertNotNull(saved);
        assertEquals(7, saved[0]);
        // what the next start does: HunterGame state 0 loads the save and plays on from it
        HunterGame.score = 0;
        HunterGame.state = 0;
        Midlet.frameStart = System.currentTimeMillis();
        HunterGame.update();
        assertEquals(1, HunterGame.state);
        assertEquals(score, HunterGame.score);
        assertEquals(lives, HunterGame.lives);
    }
}
