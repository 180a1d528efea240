/*
 * Drives the running program through the coins screen (main menu item 3) to buy coins by message
 * and to tell friends a number. Every helper first returns to the main menu, so each test starts
 * from the same screen whatever the previous one left open. The fixed name order matters: t2's
 * check that no number is saved holds only because it runs before t4 saves three. Without
 * DeliveringSms installed, the emulator's sms connection sends nothing, so each send fails and
 * coins stay unchanged. With it installed, a delivered send adds coins, and the test checks the
 * address and text that were recorded. The last test checks ItemList alone, with no screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Coins by message and telling a friend, through the program as it runs (main menu item 3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoinsTest {
    /**
     * Key code that erases the last typed character in the number input; typeAndSend relies on it
     * to clear old digits and undo a wrong one.
     */
    private static final int DELETE = -8;

    /**
     * Starts the emulator once for the whole class, so all tests share one running program and its
     * coins, saved numbers and screen.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        toMainMenu();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /** Answers the start-up screens, closes popups and leaves sub-screens until the main menu shows. */
    private static void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // States 5, 7 and 14 (14 is the answer popup) are closed with FIRE; 20 (coins screen), 110
        // (number input) and 109 are left with SOFT_RIGHT; any other state is simply waited out.
        // After 30 s the loop stops and the assertion reports the state it got stuck in.
        while (GameManager.gameState != 8 && System.currentTimeMillis() < end) {
            int state = GameManager.gameState;
            if (state == 5 || state == 7 || state == 14) {
                Emulator.press(Emulator.FIRE);
            } else if (state == 20 || state == 110 || state == 109) {
                Emulator.press(Emulator.SOFT_RIGHT);
            } else {
                Thread.sleep(100);
                continue;
            }
            // Waits for the captured state to change before the next pass, so a screen that has
            // not reacted yet is not pressed a second time.
            Emulator.waitFor(() -> GameManager.gameState != state, 5000);
        }
        assertEquals("main menu", 8, GameManager.gameState);
    }

    private static void openCoins() throws Exception {
        toMainMenu();
        Emulator.choose(GameManager.mainMenu, 3);
        assertTrue("coins screen", Emulator.waitFor(() -> GameManager.gameState == 20, 3000));
    }

    /** Waits for the answer of Account.send(): the popup after "sending". */
    private static TextLabel answer() throws Exception {
        // 10 s leaves the send time to finish. The returned popup is compared by identity with
        // entries of GameManager.sprites to tell success from failure.
        assertTrue("answer popup", Emulator.waitFor(() -> GameManager.gameState == 14, 10000));
        return GameManager.popupSprite;
    }

    private static void buy(int option) throws Exception {
        openCoins();
        Emulator.choose(GameManager.levelMenu, option);
    }

    /** Tell a friend from the coins screen: types the digits (after a wrong one, deleted) and sends. */
    private static TextLabel tellFriend(String digits) throws Exception {
        openCoins();
        // Option 3 is "tell a friend". t4 shows it becomes unreachable once three numbers are
        // saved.
        Emulator.choose(GameManager.levelMenu, 3);
        return typeAndSend(digits);
    }

    private static TextLabel typeAndSend(String digits) throws Exception {
        assertTrue("number input", Emulator.waitFor(() -> GameManager.gameState == 110, 3000));
        // Deletes up to 12 characters while more than one remains, keeping only the leading "+".
        // Then a '9' is typed and deleted, so a correction is part of every input and the text
        // must end up exactly "+" followed by the digits.
        for (int i = 0; i < 12 && GameManager.nameInput.text.length() > 1; i++) {
            Emulator.press(DELETE); // a number kept from a failed send
        }
        Emulator.press('9');
        Emulator.press(DELETE);
        for (char c : digits.toCharArray()) {
            Emulator.press(c);
        }
        assertEquals("+" + digits, GameManager.nameInput.text);
        Emulator.press(Emulator.FIRE);
        return answer();
    }

    @Test
    public void t1_purchaseFailsWithTheEmulatorsConnection() throws Exception {
        // With the emulator's own sms connection, nothing is delivered: the answer is sprites[28]
        // and the coin count must not change.
        short coins = GameManager.bestScore;
        buy(0);
        assertSame("failure message", GameManager.sprites[28], answer());
        assertEquals(coins, GameManager.bestScore);
    }

    @Test
    public void t2_friendMessageFailsWithTheEmulatorsConnection() throws Exception {
        short coins = GameManager.bestScore;
        assertSame("failure message", GameManager.sprites[28], tellFriend("5551234"));
        assertEquals(coins, GameManager.bestScore);
        // A failed send saves no number; this holds only because t4, which saves numbers, runs
        // later.
        assertEquals(0, GameManager.savedNameCount);
    }

    @Test
    public void t3_deliveredPurchaseAddsTheOptionsCoins() throws Exception {
        // Installed just for this test; uninstall in finally gives the emulator's connection back
        // even when an assertion fails.
        DeliveringSms.install();
        try {
            short coins = GameManager.bestScore;
            // The list is static and shared by every install, so it is emptied before counting
            // this test's sends.
            DeliveringSms.sent.clear();
            buy(1);
            assertSame("thanks message", GameManager.sprites[81], answer());
            assertEquals(coins + GameManager.providerBonuses[1], GameManager.bestScore);
            assertEquals(1, DeliveringSms.sent.size());
            assertArrayEquals(new String[]{"sms://" + Account.optionCodes[1], Account.targetAddress}, DeliveringSms.sent.get(0));
        } finally {
            DeliveringSms.uninstall();
        }
    }

    @Test
    public void t4_deliveredFriendMessageAddsTenAndKeepsTheNumber() throws Exception {
        DeliveringSms.install();
        try {
            short coins = GameManager.bestScore;
            DeliveringSms.sent.clear();
            assertSame(GameManager.sprites[81], tellFriend("5551111"));
            assertEquals(coins + 10, GameManager.bestScore);
            assertEquals("+5551111", GameManager.savedNames[0]);
            assertArrayEquals(new String[]{"sms://+5551111", Strings.homeUrl}, DeliveringSms.sent.get(0));

            // Sending to an already saved number is refused with sprites[29] and adds no coins.
            assertSame("repeated number refused", GameManager.sprites[29], tellFriend("5551111"));
            assertEquals(coins + 10, GameManager.bestScore);

            assertSame(GameManager.sprites[81], tellFriend("5552222"));
            assertSame(GameManager.sprites[81], tellFriend("5553333"));
            assertEquals(coins + 30, GameManager.bestScore);
            assertEquals(3, GameManager.savedNameCount);

            // the coins screen offers no fourth; the extras menu's input still opens, and is refused
            openCoins();
            // Five DOWN presses never rest on item 3: with three numbers saved, that item is
            // skipped the way t5 shows ItemList skips disabled items.
            for (int i = 0; i < 5; i++) {
                Emulator.press(Emulator.DOWN);
                assertTrue(GameManager.levelMenu.cursor != 3);
            }
            toMainMenu();
            // Main menu item 8, then reward menu item 2, opens the same number input. The send
            // there is still refused, and the count stays at three.
            Emulator.choose(GameManager.mainMenu, 8);
            Emulator.choose(GameManager.rewardMenu, 2);
            assertSame("fourth refused", GameManager.sprites[29], typeAndSend("5554444"));
            assertEquals(coins + 30, GameManager.bestScore);
            assertEquals(3, GameManager.savedNameCount);
        } finally {
            DeliveringSms.uninstall();
        }
    }

    @Test
    public void t5_itemListMovesOverDisabledItems() {
        // Items 1 and 2 are disabled. moveNext from 0 skips to 3, then wraps to 0. movePrev wraps
        // back to 3, then to 0. selectFrom(1) starts on a disabled item and ends on 3.
        ItemList list = new ItemList(new TextLabel[]{
                new TextLabel("a"), new TextLabel("b"), new TextLabel("c"), new TextLabel("d")});
        list.setEnabled(1, false);
        list.setEnabled(2, false);
        list.moveNext();
        assertEquals(3, list.cursor);
        list.moveNext();
        assertEquals(0, list.cursor);
        list.movePrev();
        assertEquals(3, list.cursor);
        list.movePrev();
        assertEquals(0, list.cursor);
        list.selectFrom(1);
        assertEquals(3, list.cursor);
    }
}
