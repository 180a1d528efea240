package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import phone.Midlet;

/** The city: the jobs played with keys from the main menu, in order, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
    }

    @AfterClass
    public static void stopGame() {
        stop();
    }

    /** Holds a key down until the condition holds. */
    private static void hold(int key, BooleanSupplier condition) throws InterruptedException {
        MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess().keyPressed(key);
        boolean held = waitFor(condition, 15000);
        MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess().keyReleased(key);
        sync();
        Thread.sleep(100);
        assertTrue(held);
    }

    /** Closes the hints that slide in until the game runs again. */
    private static void dismiss() throws InterruptedException {
        Thread.sleep(200);
        assertTrue(until(() -> GameManager.gameState != 111, FIRE, 10000));
    }

    private static void cityState(int state) throws InterruptedException {
        assertTrue("city state " + CityGame.state + ", wanted " + state, waitFor(() -> CityGame.state == state, 10000));
    }

    /** Puts the map cursor on a building and waits until the map shows it under the cursor. */
    private static void hover(int b) throws InterruptedException {
        CityGame.scrollX = (short) (CityGame.buildings[b].worldX * GameConfig.cellWidth / 100);
        CityGame.scrollY = (short) (CityGame.buildings[b].worldY * GameConfig.cellWidth / 100);
        assertTrue(waitFor(() -> CityGame.hoverBuilding == b, 5000));
    }

    /** Plays on (closing hints and comic pages with FIRE) until the city reaches the state. */
    private static void playTo(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while ((CityGame.state != state || GameManager.gameState != 12) && System.currentTimeMillis() < end) {
            if (GameManager.gameState == 111 || CityGame.state == 24 || CityGame.state == 29) {
                press(FIRE);
            } else {
                Thread.sleep(30);
            }
        }
        assertEquals(state, CityGame.state);
    }

    private static String text(TextLabel label) {
        StringBuilder s = new StringBuilder();
        for (short c : label.glyphCodes) {
            s.append((char) c);
        }
        return s.toString();
    }

    @Test
    public void a_newGameIntroComicsPanAndBaseTutorial() throws Exception {
        assertTrue(until(() -> GameManager.mainMenu.cursor == 2, DOWN, 5000));
        press(FIRE); // "New game"
        cityState(34);
        // centred on the base building
        assertEquals(1338 * 32 / 100 - 180, CityGame.cityMap.scrollX);
        assertEquals(1638 * 32 / 100 - 320, CityGame.cityMap.scrollY);
        Set<Integer> seen = new HashSet<>();
        Thread watch = new Thread(() -> {
            while (CityGame.state != 4) {
                seen.add((int) CityGame.state);
                Thread.yield();
            }
        });
        watch.setDaemon(true);
        watch.start();
        playTo(4, 60000);
        watch.join(1000);
        assertTrue(seen.toString(), seen.contains(24) && seen.contains(29) && seen.contains(27));
        // the camera pan ended in the top-right corner
        assertTrue(CityGame.cityMap.scrollX > 960 - 360 - 16 && CityGame.cityMap.scrollY < 16);
        // the base tutorial starts with its first hint
        assertTrue(waitFor(() -> GameManager.pageText == GameManager.sprites[234], 5000));
        dismiss();
    }

    @Test
    public void b_cityMapCursorCameraHoverAndHud() throws Exception {
        press(SOFT_RIGHT); // leave the base
        cityState(2);
        dismiss();
        // no more hints in the way, but for the upgrade-unlocked and ending ones
        for (int i = 0; i < CityGame.visitedFlags.length; i++) {
            CityGame.visitedFlags[i] = i != 41 && i != 42;
        }
        short x = CityGame.scrollX;
        press(RIGHT);
        assertTrue(CityGame.scrollX > x);
        // the cursor stops at the map's edges, and the camera with it
        hold(RIGHT, () -> CityGame.scrollX == 29 * 32 - 1);
        hold(DOWN, () -> CityGame.scrollY == 29 * 32 - 1);
        assertTrue(waitFor(() -> CityGame.cityMap.scrollX == 960 - 360 && CityGame.cityMap.scrollY == 960 - 640, 3000));
        assertEquals(29 * 32 - 1, CityGame.scrollX);
        hold(LEFT, () -> CityGame.scrollX == 0);
        hold(UP, () -> CityGame.scrollY == 0);
        assertTrue(waitFor(() -> CityGame.cityMap.scrollX == 0 && CityGame.cityMap.scrollY == 0, 3000));
        assertEquals(0, CityGame.scrollX);
        hover(19);
        assertEquals("" + CityGame.bonusScore, text(CityGame.scoreLabel));
        assertEquals("" + GameManager.bestScore, text(CityGame.cashLabel));
    }

    @Test
    public void c_buildingPanelEntersMiniGameByKind() throws Exception {
        int[] building = {19, 18, 10};
        int[] running = {13, 18, 20};
        for (int i = 0; i < 3; i++) {
            hover(building[i]);
            press(FIRE);
            cityState(11);
            assertTrue(CityGame.buildings[building[i]].getDescription().lineCount > 0);
            press(FIRE);
            cityState(running[i]);
            assertEquals(1, CityGame.buildings[building[i]].state);
            if (i == 0) {
                // the bomber's perk shop, opened in the game, acts at once
                assertTrue(waitFor(() -> BomberGame.state == 1, 10000));
                press(SOFT_LEFT);
                cityState(8);
                GameManager.bestScore = 200;
                int lives = BomberGame.lives;
                press(RIGHT);
                press(FIRE);
                assertTrue(waitFor(() -> GameManager.gameState == 14, 3000));
                assertEquals(lives + 1, BomberGame.lives);
                assertEquals(101, GameManager.bestScore);
                press(FIRE);
                press(SOFT_RIGHT);
                cityState(13);
            }
            CityGame.state = 1; // as a mini-game does when it ends
            cityState(2);
        }
    }

    @Test
    public void d_priceDiscountNotEnoughPointsNeedsShopItem() throws Exception {
        CityGame.introActive = false;
        CityGame.boughtFlags[3] = true;
        CityGame.bonusScore = 100;
        hover(13); // price 10, 20% off
        press(FIRE);
        press(FIRE);
        cityState(13);
        assertEquals(92, CityGame.bonusScore);
        CityGame.state = 1;
        cityState(2);
        CityGame.bonusScore = 5;
        hover(13);
        press(FIRE);
        press(FIRE);
        cityState(21);
        press(FIRE); // to the shop
        cityState(7);
        press(SOFT_RIGHT);
        cityState(4);
        press(SOFT_RIGHT);
        cityState(2);
        CityGame.bonusScore = 100;
        hover(14); // needs shop item 2
        press(FIRE);
        press(FIRE);
        cityState(32);
        press(SOFT_RIGHT);
        cityState(11);
        press(SOFT_RIGHT);
        cityState(2);
        CityGame.boughtFlags[3] = false;
    }

    @Test
    public void e_baseUpgradesAndShop() throws Exception {
        press(SOFT_LEFT);
        cityState(4);
        CityGame.planeX = 180;
        CityGame.planeY = 300;
        assertTrue(until(() -> CityGame.selectedIndex == 0, UP, 5000)); // the base overview
        press(FIRE);
        cityState(5);
        press(FIRE);
        cityState(6);
        // upgrade 3 unlocked; one building of its group holds medal 2: 30% off 150
        CityGame.upgradeLevels[3] = 1;
        CityGame.buildings[4].mode = 2;
        GameManager.bestScore = 200;
        press(RIGHT);
        assertEquals(3, CityGame.selectedIndex);
        press(FIRE);
        assertTrue(waitFor(() -> GameManager.gameState == 14, 3000));
        assertEquals(2, CityGame.upgradeLevels[3]);
        assertEquals(95, GameManager.bestScore);
        press(FIRE);
        // not enough money: the coins screen
        CityGame.upgradeLevels[4] = 1;
        press(RIGHT);
        press(FIRE);
        assertTrue(waitFor(() -> GameManager.gameState == 21, 3000));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        cityState(5);
        press(SOFT_RIGHT);
        cityState(4);
        // the general shop: 10 bonus points for 10 money
        assertTrue(until(() -> CityGame.selectedIndex == 1, RIGHT, 5000));
        press(FIRE);
        cityState(7);
        short points = CityGame.bonusScore;
        press(FIRE);
        assertTrue(waitFor(() -> GameManager.gameState == 14, 3000));
        assertEquals(points + 10, CityGame.bonusScore);
        assertEquals(85, GameManager.bestScore);
        press(FIRE);
        press(SOFT_RIGHT);
        cityState(4);
        press(SOFT_RIGHT);
        cityState(2);
    }

    @Test
    public void f_upgradeUnlockedAndEnding() throws Exception {
        press('0');
        press('0');
        press('8'); // all of group 0 at medal 3
        assertTrue(waitFor(() -> GameManager.gameState == 111, 5000));
        dismiss();
        cityState(6);
        assertEquals(0, CityGame.selectedIndex);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        cityState(2);
        Arrays.fill(CityGame.upgradeLevels, 1, 9, (byte) 0); // the other groups: no unlock shown yet
        Arrays.fill(CityGame.visitedFlags, 43, 50, false);
        press('0');
        press('0');
        press('9'); // everything done at once: the ending, then an unlock screen
        cityState(35);
        playTo(39, 30000);
        press(FIRE);
        playTo(6, 10000); // the unlock screen, after its hints
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        cityState(2);
        assertTrue(CityGame.allUpgradesDone);
        assertEquals(0, CityGame.calcIncome(CityGame.buildings[13], (short) 1, (byte) 3));
    }

    @Test
    public void g_saveAndContinueAfterRestart() throws Exception {
        press(SOFT_RIGHT); // to the main menu
        assertTrue(waitFor(() -> GameManager.gameState == 8, 3000));
        CityGame.upgradeMode = false;
        CityGame.state = 8; // saved in a shop of the base, after a purchase
        GameController.saveToStore(false);
        GameController.reset();
        assertEquals("back to the city, no mini-game", 0, CityGame.state);
        CityGame.upgradeLevels[7] = 1;
        CityGame.allUpgradesDone = false;
        CityGame.bonusScore = 77;
        CityGame.buildings[5].mode = 2;
        CityGame.buildings[5].timer = 1234;
        CityGame.state = 13; // saved while the bomber runs
        GameController.saveToStore(false);
        CityGame.state = 2;
        CityGame.bonusScore = 0;
        CityGame.buildings[5].mode = 0;
        CityGame.buildings[5].timer = 0;
        CityGame.upgradeLevels[7] = 0;
        GameController.reset(); // what a new start of the program reads
        assertEquals(77, CityGame.bonusScore);
        assertEquals(2, CityGame.buildings[5].mode);
        assertEquals(1234, CityGame.buildings[5].timer);
        assertEquals(1, CityGame.upgradeLevels[7]);
        assertEquals(14, CityGame.state); // the bomber is resumed on continue
        assertTrue(until(() -> GameManager.mainMenu.cursor == 1, UP, 3000));
        press(FIRE); // "Continue"
        cityState(13);
        CityGame.state = 1;
        cityState(2);
    }

    @Test
    public void h_calcIncomeBands() {
        CityGame.boughtFlags[3] = false;
        CityGame.allUpgradesDone = false;
        // frame 4 (<= 9): price 10 + 2*(2-plays) + (medal-2)
        assertEquals(10 + 2 + 1, CityGame.calcIncome(CityGame.buildings[13], (short) 1, (byte) 3));
        // frame 11 (<= 18): price 18 + 4*(2-1) + 2*(1-2)
        assertEquals(18 + 4 - 2, CityGame.calcIncome(CityGame.buildings[7], (short) 1, (byte) 1));
        // frame 25 (> 18): price 36 + 8*(2-5) + 4*(2-2)
        assertEquals(36 - 24, CityGame.calcIncome(CityGame.buildings[1], (short) 5, (byte) 2));
        // never below 0; a free building earns nothing
        assertEquals(0, CityGame.calcIncome(CityGame.buildings[13], (short) 20, (byte) 1));
        assertEquals(0, CityGame.calcIncome(CityGame.buildings[19], (short) 1, (byte) 3));
        CityGame.boughtFlags[3] = true; // 20% off the price first
        assertEquals(8 + 2 + 1, CityGame.calcIncome(CityGame.buildings[13], (short) 1, (byte) 3));
        CityGame.boughtFlags[3] = false;
    }

    @Test
    public void i_updateProgressLevelsIncomeAndBadges() {
        for (Building b : CityGame.buildings) {
            b.mode = 1;
            b.timer = 10;
        }
        CityGame.upgradeLevels[1] = 0;
        CityGame.buildings[20].mode = 0; // group 1 not complete
        CityGame.selectedBuilding = 20;
        GameController.setFlag(CityGame.slotA, false);
        CityGame.updateProgress();
        assertEquals(0, CityGame.upgradeLevels[1]);
        assertEquals(27 * 10, CityGame.totalIncome);
        assertTrue(!GameController.isFlagSet(CityGame.slotA));
        CityGame.buildings[20].mode = 2;
        CityGame.buildings[8].mode = 2;
        CityGame.buildings[23].mode = 2;
        CityGame.updateProgress();
        assertEquals(2, CityGame.upgradeLevels[1]);
        assertTrue(GameController.isFlagSet(CityGame.slotA));
    }
}
