/*
 * Runs the bomb-laying minigame as a state machine: update() advances one frame according to
 * state, and paint() draws the matching screen. State 0 loads the frame tables and either restores
 * the level saved in the "bomberhell" record store or builds a fresh one with loadLevel(). State 1
 * then moves the hero, enemies, bombs, blast segments and pickups. Blasts grow through detonate()
 * and spawnEffect(), which drop segments into the shared objects array, and later frames of
 * update() extend and retire them. Every clock comes from Midlet.frameStart. tick() shifts all
 * stored clocks past a pause, and saveGame() and loadGame() store clocks as ages in one fixed
 * field order that the two methods must keep matched.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

/**
 * Controls the bomber game.
 */
public final class BomberGame
{
    /** Stage configuration filenames. */
    public static final String[] levelFiles = { "bm_level_1.txt", "bm_level_2.txt",
            "bm_level_3.txt", "bm_level_4.txt", "bm_level_5.txt", "bm_level_6.txt",
            "bm_level_7.txt", "bm_level_8.txt", "bm_level_9.txt" };

    // Frame tables set up by loadAssets().

    /** Frame definition arrays. */
    public static short[][][] frameData = null;

    /** Frame set arrays. */
    public static short[][][][] frameSets = null;

    /** Sequence tables: [actorIndex][action] -> frame indices. */
    public static short[][][] frameSequences;

    /**
     * Top-level state machine. 0 loading, 1 playing, 2 level complete, 3 game
     * over, 4 pause menu, 5 text screen, 6 quit confirmation, 7 exit
     * confirmation.
     */
    public static byte state = 0;

    /** Index into levelFiles for the current level. */
    public static byte levelIndex;

    /** The visual tile map drawn as the background. */
    public static TileMap map = null;

    /**
     * Blocking class by tile index for each theme. 0 walkable, 1 obstacle, 2
     * destructible wall, 3 explodable wall, 4 solid.
     */
    public static final byte[][] tileBlocking = {
            new byte[] { 0, 0, 0, 1, 4, 4, 0, 0, 0, 0, 0, 0, 2, 2, 2, 3, 0, 0 },
            new byte[] { 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1,
                    1, 1, 2, 2, 2, 2, 2, 2, 3 },
            new byte[] { 2, 2, 2, 0, 0, 0, 4, 4, 4, 4, 1, 0, 0, 0, 0, 0, 0, 3, 0, 0 },
            new byte[] { 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 3 } };

    /** Theme index applied to the current stage. */
    public static byte theme;

    /** Player instance. */
    public static TimerState hero = null;

    /** Enemy instances. */
    public static TimerState[] enemies = null;

    /** Bomb, blast and bonus instances. */
    public static TimerState[] objects = null;

    /** Blasts pass through walls while this pick is held. */
    public static boolean hasPiercing;

    /** Remote detonation pick is held. */
    public static boolean hasDetonator;

    /**
     * Hero walking rate.
     */
    public static final short baseSpeed = (short) (GameConfig.iconSize
            + (GameConfig.iconSize / 5) << 1);

    /** Hero walking rate with the speed pick. */
    public static final short boostSpeed = (short) (baseSpeed << 1);

    /** Speed pick is held. */
    public static boolean hasSpeedBoost;

    /** Hero spawn tile column. */
    public static byte respawnX;

    /** Hero spawn tile row. */
    public static byte respawnY;

    /** 0 hidden under a wall, 1 appears after the last wall burns, 2 fixed position. */
    public static byte doorType = 1;

    /** Current run score. */
    public static int score;

    /** Pickups collected in this run. */
    public static byte pickups;

    /** Enemies defeated in this run. */
    public static byte enemiesKilled;

    /** Zone attempts left. */
    public static byte lives;

    /** Clock budget. */
    public static long timeLimit;

    /** Extra time percentage granted by the time flag. */
    public static byte timeBonusPercent = 20;

    /** Clock at zone start. */
    public static long levelStartTime;

    /** Clock at level completion. */
    public static long currentTime;

    /** Clock of the last state change. */
    public static long lastActionTime;

    /** Clock of the last enemy kill. */
    public static long lastKillTime;

    /** Kills made within one second of each other. */
    public static byte comboCount;

    /** Total bombs the hero may carry. */
    public static byte bombCount;

    /** Bombs currently on the field. */
    public static byte bombsPlaced;

    /** Length of bomb spread in each direction. */
    public static byte blastRadius;

    /** Prebuilt time readout. */
    private static TextLabel timerText = null;

    /** Time readout row on screen. */
    private static short timerY;

    /** Summary tally rows. */
    private static TextLabel scoreText = null;

    /**
     * Built together with the other summary labels on the first paint of state 2, only while this
     * one is null. loadLevel() sets it back to null so the next completion screen shows fresh
     * counts.
     */
    private static TextLabel killsText = null;

    /**
     * Count of pickups collected, built from pickups in the same lazy step as killsText.
     */
    private static TextLabel pickupsText = null;

    /**
     * Remaining lives at completion, built from lives when the summary is first painted.
     */
    private static TextLabel livesText = null;

    /**
     * Remaining time when the level was finished, as mm:ss: timeLimit minus (currentTime -
     * levelStartTime), split into whole minutes and seconds. For example, 95000 ms left gives
     * "01:35".
     */
    private static TextLabel timeText = null;

    /** Time bonus payout label. */
    private static TextLabel bonusText = null;

    /** Size of remaining-life icon sprites. */
    private static short lifeIconWidth;

    /** Starting column of remaining-life icon row. */
    private static short livesX;

    /** Set by key sequence 3; the hero ignores hits. */
    private static boolean invulnerable = false;

    /** Clock of the last screen shake. */
    public static long shakeTime;

    /** Shake size base for current shake. */
    public static short shakeAmount;

    /** Main pause menu. */
    public static ItemList menu;

    /** Yes/no confirmation menu. */
    private static ItemList confirmMenu = null;

    /**
     * Time of the last up or down move accepted in a menu. Each new move needs more than 300 ms
     * since this time. Every menu state sets it back to 0 on a frame with neither direction held,
     * so the next press moves at once.
     */
    private static long lastMenuInputTime;

    /** Reference of piercing pick displayed when held. */
    public static Sprite piercingSprite;

    /** Reference of detonator pick displayed when held. */
    public static Sprite detonatorSprite;

    /**
     * Advances gameplay by state.
     */
    public static void update()
    {
        // Any exception inside the state switch is printed and the rest of this frame is dropped.
        // State keeps whatever value it had reached, so the next call carries on from there.
        try
        {
            // Handle game state.
            switch (state)
            {
                // Level loading starts here.
            case 0:
                // loadAssets() returns at once when frameData is already set, so coming back to
                // state 0 for a later level doesn't read the resource again.
                loadAssets();

                // The map object is created once and reused; loadLevel() refills its layers for
                // each stage.
                if (map == null)
                    map = new TileMap(GameConfig.iconSize, 0, 0, GameConfig2.screenWidth,
                            GameConfig2.screenHeight, true);

                // Setup options menu.
                menu = new ItemList(new TextLabel[] { GameManager.sprites[18],
                        GameManager.sprites[23], GameManager.sprites[88],
                        GameManager.sprites[4], GameManager.sprites[83],
                        GameManager.sprites[271] });
                menu.setOffset(-1, -2);
                // Each of the first three rows gets a two-choice sub-list. Sub-index 0 stands for
                // "on": the selections below map true to 0, and the pause menu turns a returned
                // index of 0 back into true.
                menu.setSubItems(0, new TextLabel[] { GameManager.sprites[20],
                        GameManager.sprites[21] });
                // Shows the current sound setting as the starting choice: 0 if sound is on, 1 if
                // it is off.
                menu.setSubSelection(0, GameConfig2.soundOn ? 0 : 1);
                menu.setSubItems(1, new TextLabel[] { GameManager.sprites[20],
                        GameManager.sprites[21] });
                // Same mapping for vibration: sub-index 0 when it is on, 1 when it is off.
                menu.setSubSelection(1, GameConfig2.vibrationOn ? 0 : 1);
                menu.setSubItems(2, new TextLabel[] { GameManager.sprites[20],
                        GameManager.sprites[21] });
                // Same mapping for screen shake.
                menu.setSubSelection(2, GameConfig2.screenShake ? 0 : 1);

                // Setup confirmation menu.
                confirmMenu = new ItemList(new TextLabel[] { GameManager.sprites[9],
                        GameManager.sprites[10] });
                confirmMenu.setAttached(GameManager.sprites[11]);
                confirmMenu.setOffset(-1, -2);
                // Either restores the saved stage or falls back to loadLevel(). Both paths must
                // leave hero, enemies and objects set, because the lines below read hero.posX at
                // once.
                loadGame();
                // Frame 20 of the GUI sheet is the life icon that paintWorld() draws, so its width
                // sets the spacing of the lives row.
                lifeIconWidth = GameManager.guiSheet.getFrameWidth(20);
                // The timer label sits one and a half bar heights from the top. For example, a
                // barHeight of 20 gives a row of 30.
                timerY = (short) ((GameManager.barHeight * 3) / 2);
                // Centres the first view on the hero before the first render. For example, with a
                // view 240 wide and the hero at x 300, scrollX becomes 300 - 120 = 180.
                map.scrollX = hero.posX - (map.viewW >> 1);
                map.scrollY = hero.posY - (map.viewH >> 1);
                map.render();

                // Start scene.
                if ((state == 0) | (state == 7))
                    state = 1;
                // Runs one frame of the state just set, so the first painted frame is already
                // simulated. A restored menu state (4, 5 or 6) runs that menu's logic here
                // instead.
                update();
                // The record written here holds one life fewer than the game in memory. The
                // increment right after the save restores the in-memory count, so resuming from
                // this record starts one life down.
                lives--;
                saveGame();
                lives++;

                break;

            // Main play state: hero input, enemy AI, blasts, pickups, camera, animation, the clock
            // and the soft keys, in that order.
            case 1:
                // Key sequence 3 makes the hero invulnerable.
                if (KeyInput.sequenceToggled[3])
                {
                    // Nothing in this class sets it back to false, so it lasts until the class is
                    // reloaded. The toggle is cleared so that one key sequence is handled once.
                    invulnerable = true;
                    KeyInput.sequenceToggled[3] = false;
                }

                // Catches a stage entered with no lives left, for example a restored record that
                // was saved with the life already taken off. It ends the run at once.
                if (lives <= 0)
                {
                    // Clear flags.
                    for (byte idx = 2; idx < CityGame.ownedFlags.length; idx++)
                        CityGame.ownedFlags[idx] = false;
                    // Freezes the displayed clock: outside live play, paintWorld() measures
                    // elapsed time up to lastActionTime.
                    lastActionTime = Midlet.frameStart;
                    state = 3;
                    // Because state is now 3, saveGame() deletes the stage record and saves the
                    // city state instead of writing the stage.
                    saveGame();
                    return;
                }

                // If hero isn't exploding.
                if (hero.direction != 2)
                {
                    // Stays true unless a move starts.
                    boolean idle = true;
                    // Direction codes in hero.state: -1 right, 1 left, 2 up, -2 down, 0 still. A
                    // move may start only from rest or as a reversal of the opposite move, so the
                    // hero can't turn sideways between tiles. The target tile must read 0, which
                    // also excludes tiles holding a bomb, because getTile() returns 1 for those.
                    if ((hero.state == 0 || hero.state == 1)
                            && KeyInput.rightHeld
                            && getTile((byte) (hero.minutesA + 1), hero.minutesB) == 0)
                    {
                        idle = false;
                        // hero.direction is 0 at rest, 1 while walking and 2 while dying; later
                        // branches test these values.
                        hero.direction = 1;

                        // The sequence is replaced only when it changes, so holding a key doesn't
                        // restart the walk cycle every frame. hero.kind records the row that was
                        // chosen, and loadGame() uses it to rebuild the same sequence.
                        if (hero.sprite.sequence != frameSequences[0][2])
                        {
                            hero.sprite.setSequence(frameSequences[0][2]);
                            hero.kind = 2;
                        }
                        // Right and left share sequence row 2. Right draws it with transform 0 and
                        // left with transform 2.
                        hero.sprite.transform = 0;

                        // Remembered so that on later frames only this move or its reversal may
                        // start.
                        hero.state = -1;
                    }
                    else if ((hero.state == 0 || hero.state == -1) && KeyInput.leftHeld
                            && getTile((byte) (hero.minutesA - 1), hero.minutesB) == 0)
                    {
                        // Mirror of the right-hand case: it needs rest or a rightward move (-1),
                        // and a walkable tile to the left.
                        idle = false;
                        hero.direction = 1;

                        if (hero.sprite.sequence != frameSequences[0][2])
                        {
                            hero.sprite.setSequence(frameSequences[0][2]);
                            hero.kind = 2;
                        }
                        hero.sprite.transform = 2;

                        hero.state = 1;
                    }
                    else if ((hero.state == 0 || hero.state == -2) && KeyInput.upHeld
                            && getTile(hero.minutesA, (byte) (hero.minutesB - 1)) == 0)
                    {
                        // Up uses sequence row 1 and needs the row above to read 0.
                        idle = false;
                        hero.direction = 1;

                        if (hero.sprite.sequence != frameSequences[0][1])
                        {
                            hero.sprite.setSequence(frameSequences[0][1]);
                            hero.kind = 1;
                        }
                        hero.sprite.transform = 0;

                        hero.state = 2;
                    }
                    else if ((hero.state == 0 || hero.state == 2) && KeyInput.downHeld
                            && getTile(hero.minutesA, (byte) (hero.minutesB + 1)) == 0)
                    {
                        // Down uses sequence row 0 and needs the row below to read 0.
                        idle = false;
                        hero.direction = 1;

                        if (hero.sprite.sequence != frameSequences[0][0])
                        {
                            hero.sprite.setSequence(frameSequences[0][0]);
                            hero.kind = 0;
                        }
                        hero.sprite.transform = 0;

                        hero.state = -2;
                    }

                    // Update idle state.
                    if ((hero.direction != 2) && (hero.state == 0)
                            && (hero.sprite.sequence != frameSequences[0][3]))
                    {
                        // Row 3 is the idle loop, shown once the hero is at rest and not dying.
                        hero.sprite.setSequence(frameSequences[0][3]);
                        hero.kind = 3;
                    }

                    // Update controller.
                    boolean onTile = idle && hero.isReady();
                    // Only a walking hero is stepped.
                    if (hero.direction == 1)
                        hero.update();

                    // Hero rests on a tile.
                    if (onTile)
                    {
                        // Stop on the tile.
                        hero.state = 0;
                        // Any later key press starts a fresh move from rest.
                        hero.direction = 0;
                        // clear stays true when no enemy slot holds a living enemy (direction 2
                        // marks dying ones). onDoor is true only if the first door object found
                        // sits on the hero's tile.
                        boolean clear = true;
                        boolean onDoor = false;
                        for (byte idx = 0; idx < enemies.length; idx++)
                            // If a living enemy was found.
                            if ((enemies[idx] != null)
                                    && (enemies[idx].direction != 2))
                            {
                                // One living enemy is enough to rule out a clear field, so the
                                // scan stops at the first one.
                                clear = false;
                                break;
                            }
                        // Check whether the hero stands on the door.
                        for (byte idx = 0; idx < objects.length; idx++)
                            if (
                                    (objects[idx] != null)
                                            && (objects[idx].prevDirection == 18))
                            {
                                // The door is the object with kind 18. Only the first such object
                                // is compared with the hero's tile.
                                onDoor = (objects[idx].minutesA == hero.minutesA)
                                        && (objects[idx].minutesB == hero.minutesB);
                                break;
                            }

                        // Once the field is clear, flag 10 is offered to GameManager.trySetFlag().
                        // When the call returns true, lastActionTime is stamped, as at every other
                        // trySetFlag() call in this file.
                        if (clear && GameManager.trySetFlag((byte) 10))
                            lastActionTime = Midlet.frameStart;
                        // Finish on the door when allowed, or on key sequence 2.
                        if ((clear || (doorType == 2) || (doorType == 1)) && onDoor
                                || KeyInput.sequenceToggled[2])
                        {
                            // The door counts only when doorType is 1 or 2, or when no enemies are
                            // left; with doorType 0 every enemy must die first. Key sequence 2
                            // finishes the level from anywhere, and its toggle is cleared so that
                            // one sequence finishes one level.
                            KeyInput.sequenceToggled[2] = false;
                            // The finish time is kept so the summary screen can recompute the rank
                            // and remaining time later.
                            currentTime = Midlet.frameStart;

                            // If level is completed before 30 pct.
                            if ((currentTime - levelStartTime) <= (timeLimit * 30L)
                                    / 100L)
                            {
                                // Set rank 3.
                                CityGame.buildings[CityGame.selectedBuilding].mode = 3;
                                // Rank 3 goes to a finish within 30% of the limit. For example,
                                // with timeLimit 180000 ms, finishing after 50000 ms is within
                                // 54000. This branch overwrites the stored mode, and the matching
                                // income from calcIncome() is added to bestScore.
                                GameManager.bestScore += CityGame.calcIncome(
                                        CityGame.buildings[CityGame.selectedBuilding],
                                        CityGame.buildings[CityGame.selectedBuilding].state,
                                        (byte) 3);
                            }
                            // If level is completed, before 60 pct.
                            else if ((currentTime - levelStartTime) <= (timeLimit * 60L)
                                    / 100L)
                            {
                                // Raise rank to 2.
                                if (CityGame.buildings[CityGame.selectedBuilding].mode < 2)
                                    CityGame.buildings[CityGame.selectedBuilding].mode = 2;
                                // Finishing within 60% of the limit (108000 ms of 180000) raises a
                                // lower stored mode to 2, without lowering a stored 3, and adds
                                // the rank-2 income.
                                GameManager.bestScore += CityGame.calcIncome(
                                        CityGame.buildings[CityGame.selectedBuilding],
                                        CityGame.buildings[CityGame.selectedBuilding].state,
                                        (byte) 2);
                            }
                            // If level is completed.
                            else
                            {
                                // Raise rank to 1.
                                if (CityGame.buildings[CityGame.selectedBuilding].mode < 1)
                                    CityGame.buildings[CityGame.selectedBuilding].mode = 1;
                                // Any later finish only lifts mode 0 to 1 and adds the rank-1
                                // income.
                                GameManager.bestScore += CityGame.calcIncome(
                                        CityGame.buildings[CityGame.selectedBuilding],
                                        CityGame.buildings[CityGame.selectedBuilding].state,
                                        (byte) 1);
                            }
                            // The score is built from three parts. Remaining seconds are weighted
                            // by (2 * (levelIndex + 3)) / 5 in integer maths, each kill is worth
                            // 150 * (levelIndex + 3) / 5, and each pickup is worth 100. For
                            // example, at levelIndex 0 with 63 s left, 3 kills and 2 pickups: 1*63
                            // + 1350/5 + 200 = 533.
                            score = (int) (((2 * (levelIndex + 3)) / 5)
                                    * ((timeLimit - (currentTime - levelStartTime)) / 1000L)
                                    + ((150 * enemiesKilled * (levelIndex + 3)) / 5)
                                    + (100 * pickups));
                            // Rounds down to a multiple of ten: 533 becomes 530.
                            score = (score / 10) * 10;

                            // Update best score.
                            if (CityGame.buildings[CityGame.selectedBuilding].timer < score)
                                CityGame.buildings[CityGame.selectedBuilding].timer = score;

                            // Check achievements and finish the level.
                            CityGame.updateProgress();
                            lastActionTime = Midlet.frameStart;
                            // With state already 2, the next call to saveGame() deletes the stage
                            // record rather than writing it.
                            state = 2;
                            saveGame();

                            // Play level complete sound.
                            GameManager.soundPlayer.play(16, 1);
                            // Ends the frame here, so nothing else moves after the level is won.
                            return;
                        }
                    }
                }
                else
                // Hero is exploding.
                if ((hero.direction == 2)
                        && (hero.sprite.currentFrame == hero.sprite.sequence.length - 1))
                {
                    // Reached once the hero's death sequence shows its last frame; the branch
                    // above is skipped for a dying hero.
                    if (GameManager.trySetFlag((byte) 11))
                        lastActionTime = Midlet.frameStart;
                    // Flag 34 is offered only when the building's points field isn't 2 and visited
                    // flag 39 isn't set.
                    if ((CityGame.buildings[CityGame.selectedBuilding].points != 2)
                            && !CityGame.visitedFlags[39]
                            && GameManager.trySetFlag((byte) 34))
                        lastActionTime = Midlet.frameStart;

                    // Remove a life.
                    lives--;

                    // Early stages clear the owned perks.
                    if (CityGame.buildings[CityGame.selectedBuilding].state <= 3)
                    {
                        // Clear flags.
                        for (byte idx = 2; idx < CityGame.ownedFlags.length; idx++)
                            CityGame.ownedFlags[idx] = false;
                    }

                    // If it was the last life.
                    if (lives <= 0)
                    {
                        // The last life is gone: freeze the clock, move to game over, and let
                        // saveGame() drop the record.
                        lastActionTime = Midlet.frameStart;
                        state = 3;
                        saveGame();
                        return;
                    }

                    // Reload everything.
                    byte prevLives = lives;

                    // Later unranked stages revive the hero in place.
                    if ((CityGame.buildings[CityGame.selectedBuilding].state > 3)
                            && (CityGame.buildings[CityGame.selectedBuilding].mode == 0))
                    {
                        // Later buildings still at mode 0 revive the hero where it fell. The new
                        // startTime opens a 4000 ms window in which contact checks skip the hero
                        // and it blinks. Every other case rebuilds the whole stage with
                        // loadLevel().
                        hero.startTime = Midlet.frameStart;
                        hero.direction = 0;
                    }
                    else
                        loadLevel();
                    // loadLevel() resets lives from the stage file, so the count kept before the
                    // call is put back. As at state 0, the record is saved one life short and the
                    // live count restored. For example, lives 3 becomes 2 on death, the record
                    // stores 1, and memory holds 2.
                    lives = (byte) (prevLives - 1);
                    saveGame();
                    lives++;
                }

                // Update enemies.
                for (byte idx = 0; idx < enemies.length; idx++)
                    // If a living enemy was found.
                    if ((enemies[idx] != null) && (enemies[idx].direction != 2))
                    {
                        // Each living enemy runs in order: pick a direction when idle, turn back
                        // before a bomb when between tiles, step, pick a new direction on a tile,
                        // then test contact with the hero.
                        TimerState enemy = enemies[idx];
                        // Candidate direction codes, using the hero's encoding. Entries may repeat
                        // to weight the random choice.
                        Vector vec = new Vector();

                        // If idle.
                        if (enemy.state == 0)
                        {
                            // Collect free directions; bats pass anything but solid tiles.
                            if ((getTile((byte) (enemy.minutesA + 1), enemy.minutesB) == 0)
                                    || enemy.passesWalls
                                    && (getTile((byte) (enemy.minutesA + 1),
                                    enemy.minutesB)) != 4)
                                vec.addElement(new Byte((byte) -1));
                            // Left (code 1) is offered when the tile to the left reads 0, or, for
                            // an enemy with passesWalls, when it reads anything but 4. Because &&
                            // binds tighter than ||, the wall pass applies only to enemies with
                            // the flag.
                            if ((getTile((byte) (enemy.minutesA - 1), enemy.minutesB) == 0)
                                    || (enemy.passesWalls)
                                    && (getTile((byte) (enemy.minutesA - 1),
                                    enemy.minutesB) != 4))
                                vec.addElement(new Byte((byte) 1));
                            // Up (code 2), with the same rule for the row above.
                            if ((getTile(enemy.minutesA, (byte) (enemy.minutesB - 1)) == 0)
                                    || (enemy.passesWalls)
                                    && (getTile(enemy.minutesA,
                                    (byte) (enemy.minutesB - 1)) != 4))
                                vec.addElement(new Byte((byte) 2));
                            // Down (code -2), with the same rule for the row below.
                            if ((getTile(enemy.minutesA, (byte) (enemy.minutesB + 1)) == 0)
                                    || (enemy.passesWalls)
                                    && (getTile(enemy.minutesA,
                                    (byte) (enemy.minutesB + 1)) != 4))
                                vec.addElement(new Byte((byte) -2));

                            if (vec.size() > 0)
                            {
                                byte prev = enemy.state;
                                // Picks one candidate uniformly: Math.abs(nextInt()) modulo the
                                // list size. For example, with 3 candidates a draw of -7 gives 7 %
                                // 3 = 1.
                                enemy.state = (Byte) vec.elementAt(Math
                                        .abs(CityGame.random.nextInt())
                                        % vec.size());

                                // Update walking animation.
                                if (enemy.state != prev)
                                    switch (enemy.state)
                                    {
                                    // Animation mapping, shared with the switch further down: -2
                                    // uses row 0, -1 uses row 2 with transform 0, 1 uses row 2
                                    // with transform 2, and 2 uses row 1. kind is stored so a
                                    // restored save picks the same row.
                                    case -2:

                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][0]);
                                        enemy.kind = 0;
                                        enemy.sprite.transform = 0;

                                        break;

                                    case -1:

                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][2]);
                                        enemy.kind = 2;
                                        enemy.sprite.transform = 0;

                                        break;

                                    case 1:

                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][2]);
                                        enemy.kind = 2;
                                        enemy.sprite.transform = 2;

                                        break;

                                    case 2:

                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][1]);
                                        enemy.kind = 1;
                                        enemy.sprite.transform = 0;

                                        break;

                                    }
                            }

                            // Update idle state.
                            if ((enemy.state == 0)
                                    && (enemy.sprite.sequence != frameSequences[enemy.prevDirection][3]))
                            {
                                // An enemy that found no way out shows its idle row 3 and keeps
                                // state 0 until a later frame offers a direction.
                                enemy.sprite
                                        .setSequence(frameSequences[enemy.prevDirection][3]);
                                enemy.kind = 3;
                            }
                        }

                        // Turn back before a bomb while between tiles.
                        boolean onTile = false;
                        // Taken before this frame's step. While between tiles, the enemy reverses
                        // when a bomb (kind 7) sits on the neighbouring tile in its direction of
                        // travel. The secondsA or secondsB sign must also match the direction
                        // before it turns.
                        if (!(onTile = enemy.isReady()))
                        {
                            // For each bomb.
                            for (byte idx2 = 0; idx2 < objects.length; idx2++)
                                // If a bomb was found.
                                if ((objects[idx2] != null)
                                        && (objects[idx2].prevDirection == 7))
                                {
                                    // Check for direction reverse.
                                    if ((enemy.state == 1)
                                            && (enemy.secondsA < 0)
                                            && (objects[idx2].minutesA == (enemy.minutesA - 1))
                                            && (objects[idx2].minutesB == enemy.minutesB))
                                    {
                                        // Moving left (state 1) with a bomb one column to the
                                        // left: switch to -1 and show row 2 with transform 0.
                                        enemy.state = -1;
                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][2]);
                                        enemy.kind = 2;
                                        enemy.sprite.transform = 0;

                                        // One reversal per frame; the scan of bombs stops after
                                        // the first turn.
                                        break;
                                    }
                                    else if ((enemy.state == -1)
                                            && (enemy.secondsA > 0)
                                            && (objects[idx2].minutesA == (enemy.minutesA + 1))
                                            && (objects[idx2].minutesB == enemy.minutesB))
                                    {
                                        // Moving right (state -1) with a bomb one column to the
                                        // right: switch to 1 with the mirrored side row.
                                        enemy.state = 1;
                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][2]);
                                        enemy.kind = 2;
                                        enemy.sprite.transform = 2;

                                        break;
                                    }
                                    else if ((enemy.state == -2)
                                            && (enemy.secondsB > 0)
                                            && (objects[idx2].minutesA == enemy.minutesA)
                                            && (objects[idx2].minutesB == (enemy.minutesB + 1)))
                                    {
                                        // Moving down (state -2) with a bomb one row below: switch
                                        // to 2 and show row 1.
                                        enemy.state = 2;
                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][1]);
                                        enemy.kind = 1;
                                        enemy.sprite.transform = 0;

                                        break;
                                    }
                                    else if ((enemy.state == 2)
                                            && (enemy.secondsB < 0)
                                            && (objects[idx2].minutesA == enemy.minutesA)
                                            && (objects[idx2].minutesB == (enemy.minutesB - 1)))
                                    {
                                        // Moving up (state 2) with a bomb one row above: switch to
                                        // -2 and show row 0.
                                        enemy.state = -2;
                                        enemy.sprite
                                                .setSequence(frameSequences[enemy.prevDirection][0]);
                                        enemy.kind = 0;
                                        enemy.sprite.transform = 0;

                                        break;
                                    }
                                }
                        }

                        // Update controller.
                        enemy.update();

                        // On a tile, pick a new direction.
                        if (onTile)
                        {
                            // The idle-time candidates are discarded; the choice is rebuilt with
                            // weights now that the enemy is on a tile.
                            vec.removeAllElements();

                            // Prefer keeping the current direction, avoid turning back.
                            if (((enemy.state != 1) || (getTile((byte) (enemy.minutesA - 1),
                                    enemy.minutesB) == 1))
                                    && ((getTile((byte) (enemy.minutesA + 1),
                                    enemy.minutesB) == 0)
                                    || (enemy.passesWalls)
                                    && (getTile((byte) (enemy.minutesA + 1),
                                    enemy.minutesB)) != 4))
                            {
                                // Right is offered unless the enemy is moving left (state 1), in
                                // which case it is allowed only when the tile ahead on the left
                                // reads 1, the value getTile() returns for a bomb. Keeping the
                                // current direction adds a second entry. For example, an enemy
                                // moving right with right, up and down open gets [-1, -1, 2, -2],
                                // so it goes on right half of the time.
                                vec.addElement(new Byte((byte) -1));
                                if (enemy.state == -1)
                                    vec.addElement(new Byte((byte) -1));
                            }
                            if (((enemy.state != -1) || (getTile((byte) (enemy.minutesA + 1),
                                    enemy.minutesB) == 1))
                                    && ((getTile((byte) (enemy.minutesA - 1),
                                    enemy.minutesB) == 0)
                                    || (enemy.passesWalls)
                                    && (getTile((byte) (enemy.minutesA - 1),
                                    enemy.minutesB)) != 4))
                            {
                                // Left, the mirror case: it is barred while moving right unless a
                                // bomb lies ahead on the right, and doubled when the enemy is
                                // already moving left.
                                vec.addElement(new Byte((byte) 1));
                                if (enemy.state == 1)
                                    vec.addElement(new Byte((byte) 1));
                            }
                            if (((enemy.state != -2) || (getTile(enemy.minutesA,
                                    (byte) (enemy.minutesB + 1)) == 1))
                                    && ((getTile(enemy.minutesA, (byte) (enemy.minutesB - 1)) == 0)
                                    || (enemy.passesWalls)
                                    && (getTile(enemy.minutesA, (byte) (enemy.minutesB - 1)) != 4)))
                            {
                                // Up: it is barred while moving down unless a bomb is below, and
                                // doubled when the enemy is already moving up.
                                vec.addElement(new Byte((byte) 2));
                                if (enemy.state == 2)
                                    vec.addElement(new Byte((byte) 2));
                            }
                            if (((enemy.state != 2) || (getTile(enemy.minutesA,
                                    (byte) (enemy.minutesB - 1)) == 1))
                                    && ((getTile(enemy.minutesA, (byte) (enemy.minutesB + 1)) == 0)
                                    || (enemy.passesWalls)
                                    && (getTile(enemy.minutesA, (byte) (enemy.minutesB + 1)) != 4)))
                            {
                                // Down: it is barred while moving up unless a bomb is above, and
                                // doubled when the enemy is already moving down.
                                vec.addElement(new Byte((byte) -2));
                                if (enemy.state == -2)
                                    vec.addElement(new Byte((byte) -2));
                            }
                            // The animation is refreshed below only when the chosen code differs
                            // from the previous one.
                            byte prev = enemy.state;
                            if (vec.size() > 0)
                                enemy.state = (Byte) vec.elementAt(Math
                                        .abs(CityGame.random.nextInt())
                                        % vec.size());
                            // No way out, stand still.
                            else
                                enemy.state = 0;

                            // Update walking animation.
                            if (enemy.state != prev)
                                switch (enemy.state)
                                {
                                // Same mapping as the switch above, so a changed direction shows
                                // the matching row and transform.
                                case -2:

                                    enemy.sprite
                                            .setSequence(frameSequences[enemy.prevDirection][0]);
                                    enemy.kind = 0;
                                    enemy.sprite.transform = 0;

                                    break;

                                case -1:

                                    enemy.sprite
                                            .setSequence(frameSequences[enemy.prevDirection][2]);
                                    enemy.kind = 2;
                                    enemy.sprite.transform = 0;

                                    break;

                                case 1:

                                    enemy.sprite
                                            .setSequence(frameSequences[enemy.prevDirection][2]);
                                    enemy.kind = 2;
                                    enemy.sprite.transform = 2;

                                    break;

                                case 2:

                                    enemy.sprite
                                            .setSequence(frameSequences[enemy.prevDirection][1]);
                                    enemy.kind = 1;
                                    enemy.sprite.transform = 0;

                                    break;

                                }

                            // Update controller.
                            enemy.update();
                        }

                        // Check for combat.
                        if (!invulnerable
                                && (hero.direction != 2)
                                && ((Midlet.frameStart - hero.startTime) > 4000L)
                                && (Math.abs(hero.posX - enemy.posX) < GameConfig.iconHalf)
                                && (Math.abs(hero.posY - enemy.posY) < GameConfig.iconHalf))
                        {
                            // Contact counts only when neither axis distance reaches
                            // GameConfig.iconHalf and the hero's 4000 ms window since startTime
                            // has passed. The hero then switches to dying: direction 2 with
                            // sequence row 4.
                            hero.direction = 2;

                            hero.sprite.setSequence(frameSequences[0][4]);
                            hero.kind = 4;

                            // Play explosion sound.
                            GameManager.soundPlayer.play(4, 1);
                        }
                    }
                    else
                    // Remove finished death animations.
                    if ((enemies[idx] != null) && (enemies[idx].direction == 2)
                            && (enemies[idx].sprite.currentFrame == enemies[idx].sprite.sequence.length - 1))
                        enemies[idx] = null;

                // For each blast or hazard.
                for (byte idx = 0; idx < objects.length; idx++)
                    if ((objects[idx] != null)
                            && ((objects[idx].prevDirection == 8) || (objects[idx].prevDirection == 9)))
                    {
                        // Check for player collision.
                        if (!invulnerable
                                && (hero.direction != 2)
                                && ((Midlet.frameStart - hero.startTime) > 4000L)
                                && (Math.abs(hero.posX - objects[idx].posX) < GameConfig.iconHalf)
                                && (Math.abs(hero.posY - objects[idx].posY) < GameConfig.iconHalf))
                        {
                            // Blast segments (kind 8) and hazards (kind 9) kill the hero by the
                            // same closeness test used for enemy contact.
                            hero.direction = 2;

                            hero.sprite.setSequence(frameSequences[0][4]);
                            hero.kind = 4;

                            // Play explosion sound.
                            GameManager.soundPlayer.play(4, 1);
                        }

                        // For each enemy.
                        for (byte idx2 = 0; idx2 < enemies.length; idx2++)
                            // If an enemy can be hit.
                            if ((enemies[idx2] != null)
                                    && (enemies[idx2].direction != 2)
                                    && ((Midlet.frameStart - enemies[idx2].startTime) > 4000L))
                                // Check for enemy collision.
                                if ((Math.abs(enemies[idx2].posX - objects[idx].posX) < GameConfig.iconHalf)
                                        && (Math.abs(enemies[idx2].posY - objects[idx].posY) < GameConfig.iconHalf))
                                {
                                    // Each hit takes one point and restarts the enemy's 4000 ms
                                    // window, which the check above requires before the next hit
                                    // counts. A crab, with 2 points, needs two hits at least 4 s
                                    // apart.
                                    enemies[idx2].hitsLeft--;
                                    enemies[idx2].startTime = Midlet.frameStart;

                                    // The enemy is marked dying and its sprite is replaced with a
                                    // death animation. The enemies loop above clears its slot once
                                    // that animation shows its last frame.
                                    if (enemies[idx2].hitsLeft <= 0)
                                    {
                                        enemies[idx2].direction = 2;
                                        // Kinds 1 and 2 are the bosses set up in loadLevel(); they
                                        // use frame set 16 and sound 3. Every other kind uses
                                        // frame set 17.
                                        if ((enemies[idx2].prevDirection != 1)
                                                && (enemies[idx2].prevDirection != 2))
                                        {
                                            // Load death sequence.
                                            Image img = Loader.loadImage("bm_death");
                                            enemies[idx2].sprite = new Sprite(img,
                                                    frameData[17],
                                                    frameSets[17]);

                                            enemies[idx2].sprite
                                                    .setSequence(frameSequences[17][0]);
                                            enemies[idx2].kind = 0;
                                        }
                                        else
                                        {
                                            // Load boss death sequence.
                                            Image img = Loader.loadImage("bm_death_hero");
                                            enemies[idx2].sprite = new Sprite(img,
                                                    frameData[16],
                                                    frameSets[16]);

                                            enemies[idx2].sprite
                                                    .setSequence(frameSequences[16][0]);
                                            enemies[idx2].kind = 0;

                                            // Play boss death sound.
                                            GameManager.soundPlayer.play(3, 1);
                                        }

                                        // If a combo was lost.
                                        if ((Midlet.frameStart - lastKillTime) > 1000L)
                                            comboCount = 1;
                                        // Kills more than 1000 ms apart set the chain back to 1
                                        // before the increment. A kill after a gap therefore gives
                                        // 2, and four more kills each within 1 s of the previous
                                        // one reach 6.
                                        lastKillTime = Midlet.frameStart;
                                        comboCount++;
                                        enemiesKilled++;

                                        // Kills by a hazard (kind 9) add to a counter kept in
                                        // CityGame. At 20, slot H is set once and flag 57 is
                                        // offered.
                                        if (objects[idx].prevDirection == 9)
                                        {
                                            // Count hazard kills.
                                            CityGame.eventCounter++;
                                            if ((CityGame.eventCounter >= 20)
                                                    && !GameController
                                                    .isFlagSet(CityGame.slotH))
                                            {
                                                GameController.setFlag(CityGame.slotH, true);

                                                if (GameManager.trySetFlag((byte) 57))
                                                    lastActionTime = Midlet.frameStart;
                                            }
                                        }
                                        // A chain value of 6 or more sets slot C once and offers
                                        // flag 52.
                                        if ((comboCount >= 6)
                                                && !GameController
                                                .isFlagSet(CityGame.slotC))
                                        {
                                            GameController.setFlag(CityGame.slotC, true);

                                            if (GameManager.trySetFlag((byte) 52))
                                                lastActionTime = Midlet.frameStart;
                                        }
                                    }
                                }

                        // Hazards expire after a while.
                        if ((objects[idx].prevDirection == 9)
                                && ((Midlet.frameStart - objects[idx].endTime) > 8000L))
                            // If already vanishing.
                            if (objects[idx].sprite.sequence == frameSequences[9][1])
                            {
                                // If the last frame was reached.
                                if (objects[idx].sprite.currentFrame == objects[idx].sprite.sequence.length - 1)
                                    objects[idx] = null;
                            }
                            else
                            {
                                // A hazard more than 8000 ms past its endTime switches to row 1
                                // once. The branch above then clears the slot when row 1 reaches
                                // its last frame.
                                objects[idx].sprite
                                        .setSequence(frameSequences[9][1]);
                                objects[idx].kind = 1;
                            }
                    }

                // Remote detonation of the oldest bomb.
                if (hasDetonator && KeyInput.starHeld)
                {
                    // Clears the input so a held key fires one detonation rather than one per
                    // frame.
                    KeyInput.resetKeys();

                    // The bomb with the smallest endTime is the oldest, since each bomb stamps
                    // endTime when it is placed.
                    long endTime = Long.MAX_VALUE;
                    byte bIdx = -1;

                    // Find the oldest bomb.
                    for (byte idx2 = 0; idx2 < objects.length; idx2++)
                        if ((objects[idx2] != null)
                                && (objects[idx2].prevDirection == 7)
                                && (objects[idx2].endTime < endTime))
                        {
                            endTime = objects[idx2].endTime;
                            bIdx = idx2;
                        }
                    // If a bomb was found at least.
                    if (bIdx != -1)
                    {
                        byte cx = objects[bIdx].minutesA;
                        byte cy = objects[bIdx].minutesB;
                        // The bomb is taken out of the array before detonate() runs, so detonate's
                        // own scan for bombs on the tile doesn't find it and detonate it again.
                        objects[bIdx] = null;
                        // Variant 1 is the centre sequence, which later spreads in four directions
                        // with range blastRadius.
                        detonate(cx, cy, (byte) 0, (byte) 0, (byte) 1,
                                (byte) 0, blastRadius);

                        // Play explosion sound.
                        GameManager.soundPlayer.play(0, 1);

                        // Vibrate for a while.
                        Midlet.vibrate(250);

                        // Frees a slot so another bomb may be placed.
                        bombsPlaced--;
                    }
                }
                // If releasing a new bomb.
                else if (KeyInput.confirmHeld)
                {
                    // Clears the input so one press drops at most one bomb.
                    KeyInput.resetKeys();

                    // bombCount is the carry limit. For example, with 2 allowed and 2 on the
                    // field, the press does nothing.
                    if (bombsPlaced < bombCount)
                    {
                        KeyInput.resetKeys();

                        // Add a new bomb on the hero position.
                        TimerState bomb = new TimerState();
                        // Kind 7 marks a bomb. endTime stamps placement for the 3000 ms fuse and
                        // for picking the oldest bomb.
                        bomb.prevDirection = 7;
                        bomb.endTime = Midlet.frameStart;
                        bomb.minutesA = hero.minutesA;
                        // The bomb's pixel position is taken from the hero's tile, so it sits
                        // squarely on that tile even while the hero is between tiles.
                        bomb.posX = hero.minutesA * GameConfig.iconSize;
                        bomb.minutesB = hero.minutesB;
                        bomb.posY = hero.minutesB * GameConfig.iconSize;

                        Image img = Loader.loadImage("bm_bonuses");
                        bomb.sprite = new Sprite(img,
                                BomberGame.frameData[bomb.prevDirection],
                                BomberGame.frameSets[bomb.prevDirection]);
                        bomb.sprite
                                .setSequence(BomberGame.frameSequences[bomb.prevDirection][0]);
                        bomb.kind = 0;

                        // Counted before storing. addSprite() leaves the array unchanged when all
                        // 60 slots are taken.
                        bombsPlaced++;
                        addSprite(objects, bomb);
                    }
                }

                // Update bombs.
                for (byte idx = 0; idx < objects.length; idx++)
                    if (objects[idx] != null)
                        // If the bomb lifespan expired.
                        if (!hasDetonator && (objects[idx].prevDirection == 7)
                                && ((Midlet.frameStart - objects[idx].endTime) > 3000L))
                        {
                            // Write temp positions.
                            byte cx = objects[idx].minutesA;
                            // The tile is copied and the slot emptied before detonate(), for the
                            // same reason as with remote detonation.
                            byte cy = objects[idx].minutesB;
                            objects[idx] = null;
                            detonate(cx, cy, (byte) 0, (byte) 0, (byte) 1,
                                    (byte) 0, blastRadius);

                            // Play explosion sound.
                            GameManager.soundPlayer.play(0, 1);

                            // Vibrate for a while.
                            Midlet.vibrate(250);

                            // The exploded bomb no longer counts against the carry limit.
                            bombsPlaced--;
                        }
                        // If there is any explosion to animate.
                        else if (objects[idx].prevDirection == 8)
                        {
                            // Explodable wall blast.
                            if ((objects[idx].sprite.sequence == frameSequences[8][0])
                                    && (!objects[idx].hasSpread)
                                    && (objects[idx].sprite.currentFrame >= 2))
                            {
                                // Blast all eight neighbours.
                                detonate((byte) (objects[idx].minutesA + 1),
                                        (byte) (objects[idx].minutesB + 1),
                                        (byte) (-GameConfig.iconSize / 3),
                                        (byte) (-GameConfig.iconSize / 3),
                                        (byte) 5, (byte) 0, (byte) 0);
                                // A wall blast (row 0) reaching frame 2 blasts all eight
                                // neighbours once; hasSpread keeps it from repeating. Each segment
                                // uses variant 5 and range 0, so it doesn't travel further, and is
                                // pulled a third of a tile back toward the centre. For example,
                                // with iconSize 24 the offset is 8 px.
                                detonate((byte) (objects[idx].minutesA + 1),
                                        objects[idx].minutesB,
                                        (byte) (-GameConfig.iconSize / 3), (byte) 0,
                                        (byte) 5, (byte) 0, (byte) 0);
                                // Up-right neighbour: pulled 8 px left and 8 px down in the 24 px
                                // example.
                                detonate((byte) (objects[idx].minutesA + 1),
                                        (byte) (objects[idx].minutesB - 1),
                                        (byte) (-GameConfig.iconSize / 3),
                                        (byte) (GameConfig.iconSize / 3),
                                        (byte) 5, (byte) 0, (byte) 0);

                                // Tile above: only the vertical pull applies.
                                detonate(objects[idx].minutesA,
                                        (byte) (objects[idx].minutesB - 1),
                                        (byte) 0, (byte) (GameConfig.iconSize / 3),
                                        (byte) 5, (byte) 0, (byte) 0);
                                // Up-left neighbour: pulled right and down.
                                detonate((byte) (objects[idx].minutesA - 1),
                                        (byte) (objects[idx].minutesB - 1),
                                        (byte) (GameConfig.iconSize / 3),
                                        (byte) (GameConfig.iconSize / 3),
                                        (byte) 5, (byte) 0, (byte) 0);
                                // Left neighbour: pulled right only.
                                detonate((byte) (objects[idx].minutesA - 1),
                                        objects[idx].minutesB,
                                        (byte) (GameConfig.iconSize / 3), (byte) 0,
                                        (byte) 5, (byte) 0, (byte) 0);
                                // Down-left neighbour: pulled right and up.
                                detonate((byte) (objects[idx].minutesA - 1),
                                        (byte) (objects[idx].minutesB + 1),
                                        (byte) (GameConfig.iconSize / 3),
                                        (byte) (-GameConfig.iconSize / 3),
                                        (byte) 5, (byte) 0, (byte) 0);
                                // Tile below: pulled up only.
                                detonate(objects[idx].minutesA,
                                        (byte) (objects[idx].minutesB + 1),
                                        (byte) 0, (byte) (-GameConfig.iconSize / 3),
                                        (byte) 5, (byte) 0, (byte) 0);

                                // Marks the wall blast as spread, so its eight neighbours are
                                // blasted once.
                                objects[idx].hasSpread = true;
                            }
                            // Bomb centre.
                            else if ((objects[idx].sprite.sequence == frameSequences[8][1])
                                    && (!objects[idx].hasSpread)
                                    && (objects[idx].sprite.currentFrame >= 4))
                            {
                                // Spread in four directions.
                                detonate((byte) (objects[idx].minutesA + 1),
                                        objects[idx].minutesB, (byte) 0, (byte) 0,
                                        (byte) 2, (byte) 0,
                                        (byte) (objects[idx].blastRange - 1));

                                // A centre segment reaching frame 4 sends one segment to each side
                                // with range one lower. Left and right use row 2, with transform 2
                                // for left, down uses row 4, and up uses row 3. With blastRadius
                                // 2, the arms reach tiles at distance 1 (range 1) and 2 (range 0),
                                // and the step to distance 3 gets range -1, which detonate()
                                // rejects.
                                detonate((byte) (objects[idx].minutesA - 1),
                                        objects[idx].minutesB, (byte) 0, (byte) 0,
                                        (byte) 2, (byte) 2,
                                        (byte) (objects[idx].blastRange - 1));

                                // The downward arm starts one row below the centre with row 4.
                                detonate(objects[idx].minutesA,
                                        (byte) (objects[idx].minutesB + 1),
                                        (byte) 0, (byte) 0, (byte) 4, (byte) 0,
                                        (byte) (objects[idx].blastRange - 1));
                                // The upward arm starts one row above the centre with row 3.
                                detonate(objects[idx].minutesA,
                                        (byte) (objects[idx].minutesB - 1),
                                        (byte) 0, (byte) 0, (byte) 3, (byte) 0,
                                        (byte) (objects[idx].blastRange - 1));

                                // The centre spreads once; the arm segments carry the rest of the
                                // range.
                                objects[idx].hasSpread = true;
                            }
                            // Moving right.
                            else if ((objects[idx].sprite.sequence == frameSequences[8][2])
                                    && (!objects[idx].hasSpread)
                                    && (objects[idx].sprite.transform == 0)
                                    && (objects[idx].sprite.currentFrame >= 3))
                                // Continue the blast.
                                detonate((byte) (objects[idx].minutesA + 1),
                                        objects[idx].minutesB, (byte) 0, (byte) 0,
                                        (byte) 2, (byte) 0,
                                        (byte) (objects[idx].blastRange - 1));
                            else
                            // Moving left.
                            if ((objects[idx].sprite.sequence == frameSequences[8][2])
                                    && (!objects[idx].hasSpread)
                                    && (objects[idx].sprite.transform == 2)
                                    && (objects[idx].sprite.currentFrame >= 3))
                                // Continue the blast.
                                detonate((byte) (objects[idx].minutesA - 1),
                                        objects[idx].minutesB, (byte) 0, (byte) 0,
                                        (byte) 2, (byte) 2,
                                        (byte) (objects[idx].blastRange - 1));
                            else
                            // Moving down.
                            if ((objects[idx].sprite.sequence == frameSequences[8][4])
                                    && (!objects[idx].hasSpread)
                                    && (objects[idx].sprite.currentFrame >= 3))
                                // Continue the blast.
                                detonate(objects[idx].minutesA,
                                        (byte) (objects[idx].minutesB + 1),
                                        (byte) 0, (byte) 0, (byte) 4, (byte) 0,
                                        (byte) (objects[idx].blastRange - 1));
                            else
                            // Moving up.
                            if ((objects[idx].sprite.sequence == frameSequences[8][3])
                                    && (!objects[idx].hasSpread)
                                    && (objects[idx].sprite.currentFrame >= 3))
                                // Continue the blast.
                                detonate(objects[idx].minutesA,
                                        (byte) (objects[idx].minutesB - 1),
                                        (byte) 0, (byte) 0, (byte) 3, (byte) 0,
                                        (byte) (objects[idx].blastRange - 1));

                            // A wall stops the blast unless the piercing pick is held.
                            if (((objects[idx].sprite.currentFrame == 0))
                                    && (getTile(objects[idx].minutesA,
                                    objects[idx].minutesB) == 2)
                                    && !hasPiercing)
                                objects[idx].blastRange = -1;

                            // Burn the wall near the end of the blast.
                            if ((objects[idx].sprite.currentFrame == objects[idx].sprite.sequence.length - 2)
                                    && ((getTile(objects[idx].minutesA,
                                    objects[idx].minutesB) == 2)))
                            {
                                // Remove wall.
                                map.mapData[1][objects[idx].minutesB][objects[idx].minutesA] = 255;

                                // If exit should be at the last wall.
                                if (doorType == 1)
                                {
                                    // Scans every tile of the top layer for a remaining
                                    // destructible wall. Border tiles read 4 from getTile(), so
                                    // they never count.
                                    boolean noWallsLeft = true;
                                    for (byte idx2 = 0; idx2 < map.mapData[1].length; idx2++)
                                        for (byte idx3 = 0; idx3 < map.mapData[1][idx2].length; idx3++)
                                            if (getTile(idx3, idx2) == 2)
                                                noWallsLeft = false;

                                    // If the zone has no more walls.
                                    if (noWallsLeft)
                                        spawnBonus((byte) 18,
                                                objects[idx].minutesA,
                                                objects[idx].minutesB);
                                }

                                // Update overlay.
                                map.render();
                            }

                            // If the last frame was reached.
                            if (objects[idx].sprite.currentFrame >= objects[idx].sprite.sequence.length - 1)
                                objects[idx] = null;
                        }
                        else
                        // If it is an item at the hero position.
                        if ((objects[idx].prevDirection == 10)
                                && (hero.minutesA == objects[idx].minutesA)
                                && (hero.minutesB == objects[idx].minutesB))
                        {
                            // Add a bomb, pick up gear.
                            if (GameManager.trySetFlag((byte) 19))
                                lastActionTime = Midlet.frameStart;
                            // Kind 10 pickup: one more bomb may be on the field at once.
                            bombCount++;
                            pickups++;
                            objects[idx] = null;

                            // Play item pickup sound.
                            GameManager.soundPlayer.play(2, 1);
                        }
                        else
                        // If it is an item at the hero position.
                        if ((objects[idx].prevDirection == 12)
                                && (hero.minutesA == objects[idx].minutesA)
                                && (hero.minutesB == objects[idx].minutesB))
                        {
                            // Add remote detonation, pick up gear.
                            if (GameManager.trySetFlag((byte) 22))
                                lastActionTime = Midlet.frameStart;
                            // Kind 12 pickup: from now on, bombs wait for the star key instead of
                            // the fuse.
                            hasDetonator = true;
                            pickups++;
                            objects[idx] = null;

                            // Play item pickup sound.
                            GameManager.soundPlayer.play(2, 1);
                        }
                        else
                        // If it is an item at the hero position.
                        if ((objects[idx].prevDirection == 11)
                                && (hero.minutesA == objects[idx].minutesA)
                                && (hero.minutesB == objects[idx].minutesB))
                        {
                            // Add blast radius, pick up gear.
                            if (GameManager.trySetFlag((byte) 18))
                                lastActionTime = Midlet.frameStart;
                            // Kind 11 pickup: every later centre blast reaches one tile further.
                            blastRadius++;
                            pickups++;
                            objects[idx] = null;

                            // Play item pickup sound.
                            GameManager.soundPlayer.play(2, 1);
                        }
                        else
                        // If it is an item at the hero position.
                        if ((objects[idx].prevDirection == 14)
                                && (hero.minutesA == objects[idx].minutesA)
                                && (hero.minutesB == objects[idx].minutesB))
                        {
                            // Add speed, pick up gear.
                            if (GameManager.trySetFlag((byte) 21))
                                lastActionTime = Midlet.frameStart;
                            // Kind 14 pickup: the current rate grows by half. For example, 48
                            // becomes 72. The flag makes the next loadLevel() start from
                            // boostSpeed.
                            hasSpeedBoost = true;
                            hero.rate += hero.rate >> 1;
                            pickups++;
                            objects[idx] = null;

                            // Play item pickup sound.
                            GameManager.soundPlayer.play(2, 1);
                        }
                        else
                        // If it is an item at the hero position.
                        if ((objects[idx].prevDirection == 13)
                                && (hero.minutesA == objects[idx].minutesA)
                                && (hero.minutesB == objects[idx].minutesB))
                        {
                            // Add wall piercing, pick up gear.
                            if (GameManager.trySetFlag((byte) 20))
                                lastActionTime = Midlet.frameStart;
                            // Kind 13 pickup: blasts no longer stop at destructible walls.
                            hasPiercing = true;
                            pickups++;
                            objects[idx] = null;

                            // Play item pickup sound.
                            GameManager.soundPlayer.play(2, 1);
                        }
                        else
                        // If it is an item at the hero position.
                        if ((objects[idx].prevDirection == 15)
                                && (hero.minutesA == objects[idx].minutesA)
                                && (hero.minutesB == objects[idx].minutesB))
                        {
                            // Add a life, pick up gear.
                            if (GameManager.trySetFlag((byte) 23))
                                lastActionTime = Midlet.frameStart;
                            // Kind 15 pickup: one extra attempt.
                            lives++;
                            pickups++;
                            objects[idx] = null;

                            // Play item pickup sound.
                            GameManager.soundPlayer.play(2, 1);
                        }

                // Center screen in hero position.
                map.scrollBy(hero.posX - (GameConfig2.screenWidth >> 1)
                        - map.scrollX, hero.posY - (GameConfig2.screenHeight >> 1)
                        - map.scrollY);
                // The camera is first scrolled so the hero stays in the middle of the screen. Then
                // every sprite is drawn at its world position plus iconHalf, minus the scroll,
                // plus the map's centring offset.
                hero.sprite
                        .setPosition((short) (hero.posX + GameConfig.iconHalf
                                - map.scrollX + map.centerOffsetX), (short) (hero.posY
                                + GameConfig.iconHalf - map.scrollY + map.centerOffsetY));

                // Update hero frame.
                if (hero.direction == 1)
                {
                    // A walking hero advances a frame every 50 ms; otherwise it advances every 83
                    // ms.
                    if ((Midlet.frameStart - hero.resumeTime) >= 50L)
                    {
                        // Stamping resumeTime restarts the wait for the next frame.
                        hero.resumeTime = Midlet.frameStart;
                        hero.sprite.nextFrame();
                    }
                }
                else if ((Midlet.frameStart - hero.resumeTime) >= 83L)
                {
                    hero.resumeTime = Midlet.frameStart;
                    hero.sprite.nextFrame();
                }

                // Blink while invulnerable.
                if ((Midlet.frameStart - hero.startTime) <= 4000L)
                    hero.visible = hero.sprite.currentFrame % 2 == 0;
                else
                    hero.visible = true;

                // Update enemies sprite positions.
                for (byte idx = 0; idx < enemies.length; idx++)
                    // If an enemy was found.
                    if (enemies[idx] != null)
                    {
                        enemies[idx].sprite
                                .setPosition((short) (enemies[idx].posX
                                        + GameConfig.iconHalf - map.scrollX + map.centerOffsetX),
                                (short) (enemies[idx].posY + GameConfig.iconHalf
                                        - map.scrollY + map.centerOffsetY));
                        // Enemies more than one icon beyond the view are hidden. During an enemy's
                        // 4000 ms window after a hit, only even frames are shown, which makes it
                        // blink.
                        enemies[idx].visible = (enemies[idx].sprite.x >= -GameConfig.iconSize)
                                & (enemies[idx].sprite.x <= map.viewW
                                + GameConfig.iconSize)
                                & (enemies[idx].sprite.y > -GameConfig.iconSize)
                                & (enemies[idx].sprite.y < map.viewH
                                + GameConfig.iconSize);
                        if ((Midlet.frameStart - enemies[idx].startTime) <= 4000L)
                            enemies[idx].visible = enemies[idx].sprite.currentFrame % 2 == 0;

                        // Dogs and bats animate faster.
                        if ((enemies[idx].prevDirection == 3)
                                || (enemies[idx].prevDirection == 6))
                        {
                            // Kinds 3 and 6 step every 60 ms, kind 5 every 36 ms, and other kinds
                            // every 83 ms.
                            if ((Midlet.frameStart - enemies[idx].resumeTime) >= 60L)
                            {
                                enemies[idx].resumeTime = Midlet.frameStart;
                                enemies[idx].sprite.nextFrame();
                            }
                        }
                        // Crabs animate fastest.
                        else if (enemies[idx].prevDirection == 5)
                        {
                            if ((Midlet.frameStart - enemies[idx].resumeTime) >= 36L)
                            {
                                enemies[idx].resumeTime = Midlet.frameStart;
                                enemies[idx].sprite.nextFrame();
                            }
                        }
                        else if ((Midlet.frameStart - enemies[idx].resumeTime) >= 83L)
                        {
                            enemies[idx].resumeTime = Midlet.frameStart;
                            enemies[idx].sprite.nextFrame();
                        }
                    }

                // Update sprite objects.
                for (byte idx = 0; idx < objects.length; idx++)
                    // If an object was found.
                    if (objects[idx] != null)
                    {
                        objects[idx].sprite
                                .setPosition((short) (objects[idx].posX
                                        + GameConfig.iconHalf - map.scrollX + map.centerOffsetX),
                                (short) (objects[idx].posY + GameConfig.iconHalf
                                        - map.scrollY + map.centerOffsetY));
                        // Objects more than one icon outside the view are hidden.
                        objects[idx].visible = (objects[idx].sprite.x >= -GameConfig.iconSize)
                                & (objects[idx].sprite.x <= map.viewW
                                + GameConfig.iconSize)
                                & (objects[idx].sprite.y > -GameConfig.iconSize)
                                & (objects[idx].sprite.y < map.viewH
                                + GameConfig.iconSize);

                        // Pickups and the door show only once uncovered.
                        if ((objects[idx].prevDirection == 15)
                                || (objects[idx].prevDirection == 10)
                                || (objects[idx].prevDirection == 12)
                                || (objects[idx].prevDirection == 11)
                                || (objects[idx].prevDirection == 14)
                                || (objects[idx].prevDirection == 13)
                                || (objects[idx].prevDirection == 18))
                            objects[idx].visible &= getTile(objects[idx].minutesA,
                                    objects[idx].minutesB) == 0;

                        // If there is a new frame to commit.
                        if ((Midlet.frameStart - objects[idx].resumeTime) >= 83L)
                        {
                            // Every object advances a frame every 83 ms. The blast and hazard
                            // logic above reads these frame numbers, so its timing follows from
                            // this rate.
                            objects[idx].resumeTime = Midlet.frameStart;
                            objects[idx].sprite.nextFrame();
                        }
                    }

                // Handle level timeout.
                if ((Midlet.frameStart - levelStartTime) > timeLimit)
                {
                    // remove a life.
                    lives--;

                    // Clear flags.
                    for (byte idx = 2; idx < CityGame.ownedFlags.length; idx++)
                        CityGame.ownedFlags[idx] = false;

                    // If it was the last life.
                    if (lives <= 0)
                    {
                        // The clock ran out on the last life, so the run ends like a final death.
                        lastActionTime = Midlet.frameStart;
                        state = 3;
                        saveGame();
                        break;
                    }

                    // Reload everything.
                    byte prevLives = lives;
                    // loadLevel() resets lives from the file, so the count kept before it is
                    // restored, again saved one short.
                    loadLevel();
                    lives = (byte) (prevLives - 1);
                    saveGame();
                    lives++;
                }

                // Align lives icons.
                livesX = (short) (((GameConfig2.screenWidth) - ((lifeIconWidth + 2) * (lives + 1))) >> 1);

                // Open the shop or the pause menu.
                if (KeyInput.leftSoftHeld)
                {
                    // The left soft key opens the upgrade shop by switching CityGame to state 8 in
                    // upgrade mode. lastActionTime is stamped so the clock display freezes from
                    // that moment.
                    KeyInput.resetKeys();
                    lastActionTime = Midlet.frameStart;
                    CityGame.selectedIndex = 0;
                    CityGame.upgradeMode = true;
                    CityGame.setState((short) 169, CityGame.costs);
                    CityGame.state = 8;
                }
                else if (KeyInput.rightSoftHeld)
                {
                    KeyInput.resetKeys();
                    lastActionTime = Midlet.frameStart;
                    // The pause stamp is what the pause menu's back key later passes to tick(), so
                    // paused time isn't charged to the level.
                    state = 4;
                }

                // Flags 9, 16 and 17 are offered every playing frame; only accepting flag 17 ends
                // the frame early.
                if (GameManager.trySetFlag((byte) 9))
                    lastActionTime = Midlet.frameStart;
                if ((doorType == 2) && (GameManager.trySetFlag((byte) 16)))
                    lastActionTime = Midlet.frameStart;
                if ((doorType == 1) && (GameManager.trySetFlag((byte) 17)))
                {
                    lastActionTime = Midlet.frameStart;
                    return;
                }
                break;

                // Level complete screen.
            case 2:
                // The completion screen waits for confirm or back, then hands control back to the
                // city scene with sound 13.
                GameManager.trySetFlag((byte) 5);

                // If back or confirm pressed.
                if (KeyInput.cancelHeld || KeyInput.confirmHeld)
                {
                    // loadStep 0 and the city asset keys make the loader start the city assets
                    // from the beginning.
                    KeyInput.resetKeys();
                    Loader.loadStep = 0;
                    CityGame.sceneKeys = Strings.cityAssets;
                    GameManager.soundPlayer.play(13, -1);
                    CityGame.state = 1;
                }
                break;

                // Game over screen.
            case 3:
                // If back or confirm pressed.
                if (KeyInput.cancelHeld || KeyInput.confirmHeld)
                {
                    // Game over leaves the same way as completion; the record was already removed
                    // when state 3 was entered.
                    KeyInput.resetKeys();
                    Loader.loadStep = 0;
                    CityGame.sceneKeys = Strings.cityAssets;
                    GameManager.soundPlayer.play(13, -1);
                    CityGame.state = 1;
                }
                break;

                // Pause menu.
            case 4:
                // If there was an option that was selected.
                if (KeyInput.pauseHeld)
                {
                    // pauseHeld selects the highlighted row, indexed by menu.cursor.
                    KeyInput.resetKeys();

                    switch (menu.cursor)
                    {
                        // Toggle sound.
                    case 0:
                        // nextSubIndex() moves the row's choice on; index 0 means on. The same
                        // toggle is mirrored on the main options menu, at index 0 for sound here.
                        GameConfig2.soundOn = menu.nextSubIndex(0) == 0;
                        GameManager.optionsMenu.nextSubIndex(0);

                        // Restart music.
                        if (GameConfig2.soundOn && !Device.loaded)
                            GameManager.soundPlayer.load(Strings.soundNames,
                                    GameConfig2.useManyPlayers,
                                    GameConfig2.threadPriority,
                                    GameConfig2.useResetPos,
                                    GameConfig2.enableStop);
                        break;

                        // Toggle vibration.
                    case 1:
                        GameConfig2.vibrationOn = menu.nextSubIndex(1) == 0;
                        // The vibration toggle is mirrored at index 2 of the main options menu.
                        GameManager.optionsMenu.nextSubIndex(2);

                        // Vibrate device.
                        if (GameConfig2.vibrationOn)
                            Midlet.vibrate(500);
                        break;

                        // Toggle screen shake.
                    case 2:
                        // Turning shake off makes later triggerShake() calls do nothing.
                        GameConfig2.screenShake = menu.nextSubIndex(2) == 0;
                        break;

                        // Open text screen.
                    case 3:
                        state = 5;
                        break;

                        // Ask before leaving to the main menu.
                    case 4:
                        state = 6;
                        break;

                        // Ask before exiting.
                    case 5:
                        state = 7;
                        break;
                    }
                }
                // If down is pressed.
                else if (KeyInput.downHeld)
                {
                    KeyInput.resetKeys();
                    // Repeats are limited to one step per 300 ms. The break skips the back-key
                    // check on any frame with a direction held.
                    if (Midlet.frameStart - lastMenuInputTime > 300L)
                    {
                        lastMenuInputTime = Midlet.frameStart;
                        menu.moveNext();
                    }
                    break;
                }
                // If up is pressed.
                else if (KeyInput.upHeld)
                {
                    KeyInput.resetKeys();
                    if (Midlet.frameStart - lastMenuInputTime > 300L)
                    {
                        lastMenuInputTime = Midlet.frameStart;
                        menu.movePrev();
                    }
                    break;
                }
                // Neither direction is held, so the next press moves at once.
                lastMenuInputTime = 0;

                // If back pressed.
                if (KeyInput.cancelHeld)
                {
                    KeyInput.resetKeys();

                    // Shift timers by the paused time.
                    tick(Midlet.frameStart - lastActionTime);

                    state = 1;
                }
                break;

                // Scrolling text screen.
            case 5:
                // If up is pressed.
                if (KeyInput.upHeld)
                {
                    KeyInput.resetKeys();
                    // sprites[94] holds the text for the scrolling screen; up and down scroll it,
                    // and back returns to the pause menu.
                    GameManager.sprites[94].scroll(false);
                    break;
                }
                // If down is pressed.
                if (KeyInput.downHeld)
                {
                    KeyInput.resetKeys();
                    GameManager.sprites[94].scroll(true);
                    break;
                }

                // If back pressed.
                if (KeyInput.cancelHeld)
                {
                    KeyInput.resetKeys();
                    state = 4;
                }
                break;

                // Confirm leaving to the main menu.
            case 6:
                // If there was an option that was selected.
                if (KeyInput.pauseHeld)
                {
                    KeyInput.resetKeys();
                    // confirmMenu row 0 means yes and row 1 means no.
                    switch (confirmMenu.cursor)
                    {
                        // Leave and drop the saved level.
                    case 0:
                        try
                        {
                            // Leaving discards the saved stage. A missing store or any store error
                            // is ignored.
                            RecordStore.deleteRecordStore("bomberhell");
                        }
                        catch (RecordStoreNotFoundException rsnfe)
                        {
                        }
                        catch (RecordStoreException ex)
                        {
                        }

                        // Exit and discard.
                        Loader.loadStep = 0;
                        // The city scene is loaded from the start. Owned perks from index 2 upward
                        // are cleared, as after a loss.
                        CityGame.sceneKeys = Strings.cityAssets;

                        // Clear flags.
                        for (byte idx = 2; idx < CityGame.ownedFlags.length; idx++)
                            CityGame.ownedFlags[idx] = false;

                        GameManager.soundPlayer.play(13, -1);
                        CityGame.state = 1;
                        break;

                        // Cancel operation, return.
                    case 1:
                        state = 4;
                        break;
                    }
                }
                // If down is pressed.
                else if (KeyInput.downHeld)
                {
                    KeyInput.resetKeys();
                    // Same 300 ms repeat rule as the pause menu.
                    if (Midlet.frameStart - lastMenuInputTime > 300L)
                    {
                        lastMenuInputTime = Midlet.frameStart;
                        confirmMenu.moveNext();
                    }
                    break;
                }
                // If up is pressed.
                else if (KeyInput.upHeld)
                {
                    KeyInput.resetKeys();
                    if (Midlet.frameStart - lastMenuInputTime > 300L)
                    {
                        lastMenuInputTime = Midlet.frameStart;
                        confirmMenu.movePrev();
                    }
                    break;
                }
                lastMenuInputTime = 0;

                // If back pressed.
                if (KeyInput.cancelHeld)
                {
                    KeyInput.resetKeys();
                    state = 4;
                }
                break;

                // Confirm exiting.
            case 7:
                // If there was an option that was selected.
                if (KeyInput.pauseHeld)
                {
                    KeyInput.resetKeys();
                    switch (confirmMenu.cursor)
                    {
                        // Save and exit.
                    case 0:
                        // Saving with state 7 writes the stage. On the next start, loadGame()
                        // shifts the clocks past the pause and state 0 turns 7 into play.
                        saveGame();
                        Loader.loadStep = 0;
                        CityGame.sceneKeys = Strings.bmAssets;
                        CityGame.state = 14;
                        // The city fields set just before this call decide what is loaded when the
                        // program comes back.
                        Midlet.stopRunning();
                        break;

                        // Cancel operation, return.
                    case 1:
                        state = 4;
                        break;
                    }
                }
                // If down is pressed.
                else if (KeyInput.downHeld)
                {
                    // Same 300 ms repeat rule as the other menus.
                    KeyInput.resetKeys();
                    if (Midlet.frameStart - lastMenuInputTime > 300L)
                    {
                        lastMenuInputTime = Midlet.frameStart;
                        confirmMenu.moveNext();
                    }
                    break;
                }
                // If up is pressed.
                else if (KeyInput.upHeld)
                {
                    KeyInput.resetKeys();
                    if (Midlet.frameStart - lastMenuInputTime > 300L)
                    {
                        lastMenuInputTime = Midlet.frameStart;
                        confirmMenu.movePrev();
                    }
                    break;
                }
                lastMenuInputTime = 0;

                // If back pressed.
                if (KeyInput.cancelHeld)
                {
                    KeyInput.resetKeys();
                    state = 4;
                }
                break;

            }
        }
        // If failed to update, should skip.
        catch (Exception ex)
        {
            // Prints the trace; the frame is dropped, as described at the try.
            ex.printStackTrace();
        }
    }

    /**
     * Triggers bomb explosion or chain reaction at a tile.
     * 
     * @param minutesA
     *            tile column
     * @param minutesB
     *            tile row
     * @param offsetX
     *            horizontal offset
     * @param offsetY
     *            vertical offset
     * @param variant
     *            emit type index
     * @param transform
     *            frame transformation
     * @param blastRange
     *            remaining blast range
     * @return false if the tile is solid or the range ran out
     */
    private static boolean detonate(byte minutesA, byte minutesB, byte offsetX,
            byte offsetY, byte variant, byte transform, byte blastRange)
    {
        // Ignore solid blocks.
        byte block = getTile(minutesA, minutesB);
        // Only indestructible tiles (class 4) and a range below zero stop here. Destructible walls
        // (class 2) still get a segment and are stopped later by setting that segment's blastRange
        // to -1.
        if ((block == 4) || (blastRange < 0))
            return false;

        // Add explosion segment at tile specified.
        spawnEffect(minutesA, minutesB, offsetX, offsetY, variant, transform,
                blastRange);

        // Explode other bombs caught in the blast.
        for (byte idx = 0; idx < objects.length; idx++)
            // If a bomb sits here.
            if ((objects[idx] != null)
                    && (objects[idx].prevDirection == 7)
                    && (objects[idx].minutesA == minutesA)
                    && (objects[idx].minutesB == minutesB))
            {
                // Write temp positions.
                byte cx = objects[idx].minutesA;
                // A bomb caught by the blast explodes at once with the full blastRadius, not the
                // remaining range of the segment that reached it. Its slot is emptied first so the
                // recursive call can't find it again.
                byte cy = objects[idx].minutesB;
                objects[idx] = null;
                detonate(cx, cy, (byte) 0, (byte) 0, (byte) 1, (byte) 0,
                        blastRadius);

                // Vibrate for a while.
                Midlet.vibrate(250);

                // Each chained bomb frees one slot against the carry limit.
                bombsPlaced--;
            }

        // If an explodable block was found.
        if (block == 3)
        {
            // Remove wall.
            map.mapData[1][minutesB][minutesA] = 255;

            // Pass blast for one tile.
            map.render();
            // The wall was removed just before this call, so the recursive call doesn't reach this
            // branch again. Its variant 0 segment is the one that later blasts the eight
            // neighbours.
            detonate(minutesA, minutesB, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0);

            // Play explosion sound.
            GameManager.soundPlayer.play(1, 1);

            // Shake screen for a while.
            triggerShake((short) 2);
            // Explodable walls also shake the screen at strength 2, when shake is enabled, and
            // vibrate for 500 ms.
            Midlet.vibrate(500);

            // Sometimes leave a hazard behind.
            if ((CityGame.random.nextInt() % 3) == 0)
            {
                // nextInt() may be negative, so the remainder runs from -2 to 2. Only 0 passes,
                // which is roughly one draw in three.
                TimerState bonus = new TimerState();
                bonus.prevDirection = 9;
                bonus.minutesA = minutesA;
                bonus.posX = minutesA * GameConfig.iconSize;
                bonus.minutesB = minutesB;
                bonus.posY = minutesB * GameConfig.iconSize;
                Image img = Loader.loadImage("bm_bonuses");
                bonus.sprite = new Sprite(img,
                        BomberGame.frameData[bonus.prevDirection],
                        BomberGame.frameSets[bonus.prevDirection]);
                bonus.sprite
                        .setSequence(BomberGame.frameSequences[bonus.prevDirection][0]);
                bonus.kind = 0;
                addSprite(objects, bonus);

                // Flag 38 is offered each time a hazard appears.
                if (GameManager.trySetFlag((byte) 38))
                    BomberGame.lastActionTime = Midlet.frameStart;
            }
        }

        return true;
    }

    /** Adds one explosion segment at a tile. */
    private static void spawnEffect(byte minutesA, byte minutesB, byte offsetX,
            byte offsetY, byte variant, byte transform, byte blastRange)
    {
        // Creates one blast segment of kind 8 at the tile, shifted by the given pixel offsets.
        // variant picks the row of frameSequences[8] and is kept in kind so a restored save shows
        // the same row. blastRange is how much further this segment may spread.
        TimerState obj = new TimerState();
        obj.prevDirection = 8;
        // endTime is set to the creation time, like bombs.
        obj.endTime = Midlet.frameStart;
        obj.minutesA = minutesA;
        obj.posX = minutesA * GameConfig.iconSize + offsetX;
        obj.minutesB = minutesB;
        obj.posY = minutesB * GameConfig.iconSize + offsetY;
        obj.blastRange = blastRange;
        // The spread logic in update() fires only while this is false.
        obj.hasSpread = false;
        Image img = Loader.loadImage("bm_fx");
        obj.sprite = new Sprite(img, BomberGame.frameData[obj.prevDirection],
                BomberGame.frameSets[obj.prevDirection]);
        obj.sprite.setSequence(BomberGame.frameSequences[8][variant]);
        obj.kind = variant;
        obj.sprite.transform = transform;
        addSprite(objects, obj);
    }

    /**
     * Shifts all level timers forward by a paused interval.
     * 
     * @param delta
     *            elapsed ms
     */
    public static void tick(long delta)
    {
        // Moves every pause-sensitive clock forward by delta: the map's timers, level start, last
        // kill, each actor's own timers and lastActionTime. currentTime and shakeTime stay as they
        // are. Null checks let it run before the first stage exists.
        if (map != null)
            map.advanceTime(delta);
        levelStartTime += delta;
        lastKillTime += delta;

        if (hero != null)
            hero.advance(delta);
        if (enemies != null)
            for (byte idx = 0; idx < enemies.length; idx++)
                if (enemies[idx] != null)
                    enemies[idx].advance(delta);
        if (objects != null)
            for (byte idx = 0; idx < objects.length; idx++)
                if (objects[idx] != null)
                    objects[idx].advance(delta);

        // Keeps the frozen clock display the same length after the shift.
        lastActionTime += delta;
    }

    /**
     * Reads the tile at a tile position.
     * 
     * @param minutesA
     *            tile column
     * @param minutesB
     *            tile row
     * @return tile constant
     */
    private static byte getTile(byte minutesA, byte minutesB)
    {
        // Ignore edge spaces.
        if ((minutesA < 1) || (minutesB < 1) || (minutesA > map.mapCols - 2)
                || (minutesB > map.mapRows - 2))
            return 4;
        // If both layers are walkable here.
        if ((tileBlocking[theme][map.mapData[0][minutesB][minutesA]] == 0)
                && ((map.mapData[1][minutesB][minutesA] == 255) || (tileBlocking[theme][map.mapData[1][minutesB][minutesA]] == 0)))
        {
            // For each bomb.
            for (byte idx = 0; idx < objects.length; idx++)
                // If a bomb was found.
                if ((objects[idx] != null) && (objects[idx].prevDirection == 7)
                        && (objects[idx].minutesA == minutesA)
                        && (objects[idx].minutesB == minutesB))
                    return 1;
            // Returns 4 for any border tile. For example, with 15 columns only columns 1 to 13 are
            // tested. Otherwise layer 0 is the ground, and layer 1 is the top, with 255 meaning
            // empty. A tile with a walkable ground and an empty or walkable top reads 0, or 1 if a
            // bomb sits there. Otherwise a walkable top or a top value beyond the theme's table
            // defers to the ground's class, and any other top gives its own class. Layer 0 values
            // are used as indexes into tileBlocking without a range check, and objects must
            // already exist.
            return 0;
        }
        // If the top layer is walkable, use the ground layer.
        else if ((map.mapData[1][minutesB][minutesA] < tileBlocking[theme].length)
                && (tileBlocking[theme][map.mapData[1][minutesB][minutesA]] == 0))
            return tileBlocking[theme][map.mapData[0][minutesB][minutesA]];
        else if (map.mapData[1][minutesB][minutesA] >= tileBlocking[theme].length)
            return tileBlocking[theme][map.mapData[0][minutesB][minutesA]];
        else
            return tileBlocking[theme][map.mapData[1][minutesB][minutesA]];
    }

    /**
     * Spawns one item pickup at a tile position.
     */
    private static void spawnBonus(byte variant, byte minutesA, byte minutesB)
    {
        // variant becomes the object's kind, which selects its frame tables and its pickup effect
        // in update(). The door uses kind 18.
        TimerState bonus = new TimerState();
        bonus.prevDirection = variant;
        bonus.minutesA = minutesA;
        bonus.posX = GameConfig.iconSize * minutesA;
        bonus.minutesB = minutesB;
        bonus.posY = GameConfig.iconSize * minutesB;
        Image img = Loader.loadImage("bm_bonuses");
        bonus.sprite = new Sprite(img,
                BomberGame.frameData[bonus.prevDirection],
                BomberGame.frameSets[bonus.prevDirection]);
        bonus.sprite.setSequence(BomberGame.frameSequences[bonus.prevDirection][0]);
        bonus.kind = 0;
        addSprite(objects, bonus);
    }

    /**
     * Adds a timer state to a free slot of an array.
     * 
     * @param list
     *            timer state array
     * @param sprite
     *            state to register
     */
    private static void addSprite(TimerState[] list, TimerState sprite)
    {
        // Stores the state in the first empty slot. If every slot is taken, the call returns
        // without storing anything.
        for (byte idx = 0; idx < list.length; idx++)
            if (list[idx] == null)
            {
                list[idx] = sprite;
                break;
            }
    }

    /**
     * Reads the current stage file, builds the tile map, populates enemies /
     * bonuses, resets per-stage counters and applies active pick flags. Should
     * be called before each zone start.
     */
    private static void loadLevel()
    {
        // Resets the run counters, then applies owned perks: index 2 adds a bomb, 5 gives the
        // detonator, 3 adds 2 to the radius, 4 gives piercing and 6 gives speed. For example,
        // levelIndex 4 with perk 3 gives a radius of 2 + 2 = 4.
        score = 0;
        pickups = 0;
        enemiesKilled = 0;
        bombCount = 1;
        if (CityGame.ownedFlags[2])
            bombCount++;
        bombsPlaced = 0;
        hasDetonator = CityGame.ownedFlags[5];
        if (levelIndex >= 3)
            blastRadius = 2;
        else
            blastRadius = 1;
        if (CityGame.ownedFlags[3])
            blastRadius += 2;
        hasPiercing = CityGame.ownedFlags[4];
        hasSpeedBoost = CityGame.ownedFlags[6];
        // A chain starts at 1, so the first kill in a level moves it to 2.
        comboCount = 1;

        // Read stage file into configuration reader.
        ConfigReader config = new ConfigReader(levelFiles[levelIndex]);

        // Read setting title and update theme.
        String str = config.getString("setting");
        // The setting name picks both the tileset image and the theme row of tileBlocking. The
        // setting must be one of the four names below, or layout stays null.
        String layout = null;
        if (str.equals("beach"))
        {
            // Update display label.
            layout = Strings.bmTilesetNames[0];
            // Theme numbers don't follow the tileset order: beach 0, lab 1, park 2, vault 3.
            BomberGame.theme = 0;
        }
        else if (str.equals("vault"))
        {
            // Update display label.
            layout = Strings.bmTilesetNames[1];
            BomberGame.theme = 3;
        }
        else if (str.equals("lab"))
        {
            // Update display label.
            layout = Strings.bmTilesetNames[2];
            BomberGame.theme = 1;
        }
        else if (str.equals("park"))
        {
            // Update display label.
            layout = Strings.bmTilesetNames[3];
            BomberGame.theme = 2;
        }

        // Load tile map.
        Image img = Loader.loadImage(layout);
        // The same image is passed for both layers; mapWidth and mapHeight give the grid size in
        // tiles.
        map.load(config.getString("map"), img, img,
                Integer.parseInt(config.getString("mapWidth")),
                Integer.parseInt(config.getString("mapHeight")));

        // Initialize enemies and bombs.
        enemies = new TimerState[40];
        // Both arrays must exist before the fill loop below, because getTile() scans objects for
        // bombs.
        objects = new TimerState[60];
        BomberGame.respawnX = Byte.parseByte(config.getString("respawnX"));
        BomberGame.respawnY = Byte.parseByte(config.getString("respawnY"));

        // Read how the door is placed.
        BomberGame.doorType = 0;
        // doorType stays 0 unless the file says "last" (1: appears where the last wall burns) or
        // "fixed" (2: placed now at doorX, doorY).
        if ("last".equals(config.getString("door")))
            BomberGame.doorType = 1;
        else if ("fixed".equals(config.getString("door")))
        {
            // Place the door at the given tile.
            BomberGame.doorType = 2;
            spawnBonus((byte) 18,
                    Byte.parseByte(config.getString("doorX")),
                    Byte.parseByte(config.getString("doorY")));
        }

        // Parse fill percentage.
        byte val = Byte.parseByte(config.getString("fill"));
        // total is the number of tiles to fill, a percentage of the whole grid. For example, 15 x
        // 13 at 40 gives 195 * 40 / 100 = 78.
        short total = (short) (((map.mapCols * map.mapRows) * val) / 100);

        // Parse explodable blocks amount.
        short explodable = (short) ((Byte.parseByte(config.getString("explodables")) * total) / 100);

        // For each filled tile.
        for (short idx = 0; idx < total; idx++)
        {
            // Find a random free spot in the map.
            byte x, y;
            // Draws random tiles until it finds one outside the 3x3 square around the spawn,
            // reading 0, and with an empty top layer. The stage therefore needs at least total
            // such tiles, or the search never ends.
            do
            {
                x = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapCols);
                y = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapRows);
            }
            while ((Math.abs(x - respawnX) <= 1)
                    && (Math.abs(y - respawnY) <= 1)
                    || (getTile(x, y) != 0)
                    || (map.mapData[1][y][x] != 255));

            // If filling destructible wall tiles.
            if (idx < total - explodable)
            {
                // The first total - explodable tiles become destructible walls. With 78 to fill
                // and explodables at 10, explodable is 7 and tiles 0 to 70 are walls. Each theme
                // draws from a range of tile numbers that tileBlocking marks as class 2.
                if (BomberGame.theme == 0)
                    map.mapData[1][y][x] = (short) (12 + Math.abs(CityGame.random.nextInt()) % 3);
                else if (BomberGame.theme == 1)
                    map.mapData[1][y][x] = (short) (23 + Math.abs(CityGame.random.nextInt()) % 3);
                else if (BomberGame.theme == 2)
                    map.mapData[1][y][x] = (short) (0 + Math.abs(CityGame.random.nextInt()) % 3);
                else if (BomberGame.theme == 3)
                    map.mapData[1][y][x] = (short) (13 + Math.abs(CityGame.random.nextInt()) % 2);
            }
            else
            // If filling explodable tiles.
            {
                // The remaining tiles get each theme's single class-3 tile, which blows up in a
                // wider blast when hit.
                if (BomberGame.theme == 0)
                    map.mapData[1][y][x] = 15;
                else if (BomberGame.theme == 1)
                    map.mapData[1][y][x] = 29;
                else if (BomberGame.theme == 2)
                    map.mapData[1][y][x] = 17;
                else if (BomberGame.theme == 3)
                    map.mapData[1][y][x] = 15;
            }

            // Add blocks drop.
            if ((idx == 0) && config.getString("bBomb").equals("1"))
                spawnBonus((byte) 10, x, y);
            else if ((idx == 1) && config.getString("bRadius").equals("1"))
                spawnBonus((byte) 11, x, y);
            else if ((idx == 2) && config.getString("bDetonator").equals("1"))
                spawnBonus((byte) 12, x, y);
            else if ((idx == 3) && config.getString("bUltimate").equals("1"))
                spawnBonus((byte) 13, x, y);
            else if ((idx == 4) && config.getString("bSpeed").equals("1"))
                spawnBonus((byte) 14, x, y);
            else if ((idx == 6) && config.getString("bLive").equals("1"))
                spawnBonus((byte) 15, x, y);
            else if ((idx == 7) && BomberGame.doorType == 0)
                spawnBonus((byte) 18, x, y);
        }

        // Update tile map optimization buffer.
        map.render();

        // Parse lives and update bonus.
        lives = Byte.parseByte(config.getString("attempts"));
        // Perk 1 adds one attempt to the file's count.
        if (CityGame.ownedFlags[1])
            lives++;

        // Parse level time and update bonus.
        timeLimit = (Integer.parseInt(config.getString("time"))) * 1000;
        // Perk 0 adds timeBonusPercent to the limit. For example, 180 s becomes 180000 + 36000 =
        // 216000 ms.
        if (CityGame.ownedFlags[0])
            timeLimit += (timeLimit * timeBonusPercent) / 100L;
        levelStartTime = Midlet.frameStart;

        // These TimerState statics are set before any actor is created.
        TimerState.tileSize = GameConfig.iconSize;
        TimerState.maxStep = GameConfig.iconSize * 100;

        // Initialize hero.
        Image img2 = Loader.loadImage("bm_hero");
        hero = new TimerState();
        hero.prevDirection = 0;
        // baseSpeed is (iconSize + iconSize / 5) << 1, because + binds tighter than <<. For
        // example, iconSize 20 gives 48, and boostSpeed doubles that to 96.
        hero.rate = hasSpeedBoost ? boostSpeed : baseSpeed;
        hero.sprite = new Sprite(img2, frameData[hero.prevDirection],
                frameSets[hero.prevDirection]);
        hero.sprite.setSequence(frameSequences[hero.prevDirection][3]);
        hero.kind = 3;
        hero.minutesA = respawnX;
        hero.minutesB = respawnY;
        hero.posX = respawnX * GameConfig.iconSize;
        hero.posY = respawnY * GameConfig.iconSize;

        // Initialize crabs.
        Image enemyImage = Loader
                .loadImage(Strings.bmMonsterNames[2]);
        byte amount = Byte.parseByte(config.getString("crabs"));
        for (byte idx = 0; idx < amount; idx++)
        {
            TimerState enemy = new TimerState();
            enemy.prevDirection = 5;
            // Crabs move at iconSize + 3 * iconSize / 5 (32 for an iconSize of 20) and take two
            // hits.
            enemy.rate = (short) (GameConfig.iconSize + ((GameConfig.iconSize * 3) / 5));
            enemy.hitsLeft = 2;
            enemy.sprite = new Sprite(enemyImage,
                    BomberGame.frameData[enemy.prevDirection],
                    BomberGame.frameSets[enemy.prevDirection]);
            enemy.sprite.setSequence(BomberGame.frameSequences[enemy.prevDirection][3]);
            enemy.kind = 3;

            // Choose a good random position.
            byte x, y;
            do
            {
                x = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapCols);
                y = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapRows);
            }
            // Enemies are rejected only when within 5 tiles of the spawn on both axes, so they
            // start outside an 11x11 square around it, on a tile reading 0.
            while ((Math.abs(x - respawnX) <= 5)
                    && (Math.abs(y - respawnY) <= 5) || (getTile(x, y) != 0));
            enemy.minutesA = x;
            enemy.minutesB = y;
            addSprite(enemies, enemy);
        }

        // Initialize dogs.
        enemyImage = Loader.loadImage(Strings.bmMonsterNames[3]);
        amount = Byte.parseByte(config.getString("dogs"));
        for (byte idx = 0; idx < amount; idx++)
        {
            TimerState enemy = new TimerState();
            enemy.prevDirection = 3;
            // Dogs use the same rate formula as baseSpeed and take one hit.
            enemy.rate = (short) (((GameConfig.iconSize + (GameConfig.iconSize / 5)) << 1));
            enemy.hitsLeft = 1;
            enemy.sprite = new Sprite(enemyImage,
                    BomberGame.frameData[enemy.prevDirection],
                    BomberGame.frameSets[enemy.prevDirection]);
            enemy.sprite.setSequence(BomberGame.frameSequences[enemy.prevDirection][3]);
            enemy.kind = 3;

            // Choose a good random position.
            byte x, y;
            do
            {
                x = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapCols);
                y = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapRows);
            }
            while ((Math.abs(x - respawnX) <= 5)
                    && (Math.abs(y - respawnY) <= 5) || (getTile(x, y) != 0));
            enemy.minutesA = x;
            enemy.minutesB = y;
            addSprite(enemies, enemy);
        }

        // Initialize bats.
        enemyImage = Loader.loadImage(Strings.bmMonsterNames[4]);
        amount = Byte.parseByte(config.getString("bats"));
        for (byte idx = 0; idx < amount; idx++)
        {
            TimerState enemy = new TimerState();
            enemy.prevDirection = 6;
            enemy.rate = (short) (GameConfig.iconSize + ((GameConfig.iconSize * 3) / 5));
            enemy.hitsLeft = 1;
            // Bats may walk onto any tile but class 4 and take one hit.
            enemy.passesWalls = true;
            enemy.sprite = new Sprite(enemyImage,
                    BomberGame.frameData[enemy.prevDirection],
                    BomberGame.frameSets[enemy.prevDirection]);
            enemy.sprite.setSequence(BomberGame.frameSequences[enemy.prevDirection][3]);
            enemy.kind = 3;

            // Choose a good random position.
            byte x, y;
            do
            {
                x = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapCols);
                y = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapRows);
            }
            while ((Math.abs(x - respawnX) <= 5)
                    && (Math.abs(y - respawnY) <= 5) || (getTile(x, y) != 0));
            enemy.minutesA = x;
            enemy.minutesB = y;
            addSprite(enemies, enemy);
        }

        // Initialize rats.
        enemyImage = Loader.loadImage(Strings.bmMonsterNames[5]);
        amount = Byte.parseByte(config.getString("rats"));
        for (byte idx = 0; idx < amount; idx++)
        {
            TimerState enemy = new TimerState();
            // Rats use kind 4 and the crab's rate, and take one hit.
            enemy.prevDirection = 4;
            enemy.rate = (short) (GameConfig.iconSize + ((GameConfig.iconSize * 3) / 5));
            enemy.hitsLeft = 1;
            enemy.sprite = new Sprite(enemyImage,
                    BomberGame.frameData[enemy.prevDirection],
                    BomberGame.frameSets[enemy.prevDirection]);
            enemy.sprite.setSequence(BomberGame.frameSequences[enemy.prevDirection][3]);
            enemy.kind = 3;

            // Choose a good random position.
            byte x, y;
            do
            {
                x = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapCols);
                y = (byte) (Math.abs(CityGame.random.nextInt()) % map.mapRows);
            }
            while ((Math.abs(x - respawnX) <= 5)
                    && (Math.abs(y - respawnY) <= 5) || (getTile(x, y) != 0));
            enemy.minutesA = x;
            enemy.minutesB = y;
            addSprite(enemies, enemy);
        }

        // Check for cat or dog boss.
        if (config.getString("boss") != null)
        {
            TimerState enemy = new TimerState();

            // Load cat.
            if (config.getString("boss").equals("cat"))
            {
                enemyImage = Loader.loadImage(Strings.bmMonsterNames[0]);
                // Kind 1 when the boss is "cat", kind 2 for any other value. Both use the boss
                // death art in update().
                enemy.prevDirection = 1;
            }
            else
            {
                enemyImage = Loader.loadImage(Strings.bmMonsterNames[1]);
                enemy.prevDirection = 2;
            }
            enemy.sprite = new Sprite(enemyImage,
                    BomberGame.frameData[enemy.prevDirection],
                    BomberGame.frameSets[enemy.prevDirection]);
            enemy.sprite
                    .setSequence(BomberGame.frameSequences[enemy.prevDirection][3]);
            enemy.kind = 3;

            // Pick a position.
            enemy.rate = (short) (GameConfig.iconSize + ((GameConfig.iconSize * 3) / 5));
            // The boss's hit count and tile come straight from the file, with no placement search.
            enemy.hitsLeft = Byte.parseByte(config.getString("bossLives"));
            enemy.minutesA = Byte.parseByte(config.getString("bossX"));
            enemy.minutesB = Byte.parseByte(config.getString("bossY"));
            addSprite(enemies, enemy);
        }

        // Update piercing bonus indicator position.
        Image img3 = Loader.loadImage("bm_bonuses");
        // HUD icons for the piercing and detonator perks use fixed row 1 of their pickup tables.
        // piercingSprite is placed at x = screen width and detonatorSprite at 0; paintWorld()
        // shows each while its perk is held.
        piercingSprite = new Sprite(img3,
                BomberGame.frameData[13],
                BomberGame.frameSets[13]);
        piercingSprite.setSequence(BomberGame.frameSequences[13][1]);
        piercingSprite.setPosition(GameConfig2.screenWidth, (short) 0);

        // Update detonator bonus indicator position.
        detonatorSprite = new Sprite(img3,
                BomberGame.frameData[12],
                BomberGame.frameSets[12]);
        detonatorSprite.setSequence(BomberGame.frameSequences[12][1]);
        detonatorSprite.setPosition((short) 0, (short) 0);

        // Reset summary labels.
        killsText = null;
        // Clearing these makes paint() rebuild the summary for this stage when it is first shown.
        pickupsText = null;
        livesText = null;
        timeText = null;
        scoreText = null;
        bonusText = null;
    }

    /**
     * Saves the stage state to a record store, or deletes it once the level
     * has ended.
     */
    private static void saveGame()
    {
        // Writes the stage only while the state isn't 2 or 3; those states delete the record
        // instead. The write order must match loadGame() field for field.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bs);
        RecordStore rms = null;

        // If game isn't over, else clean data.
        if ((state != 3) && (state != 2))
        {
            try
            {
                // The state goes first. A save made in a menu state leads loadGame() to shift the
                // clocks past the pause.
                os.writeByte(state);
                os.writeByte(levelIndex);

                // Write game data.
                for (int idx = 0; idx < map.mapData[1].length; idx++)
                    for (int idx2 = 0; idx2 < map.mapData[1][idx].length; idx2++)
                        os.writeShort(map.mapData[1][idx][idx2]);
                // Only layer 1 is written. The ground layer is rebuilt from the stage file when
                // loadGame() calls loadLevel().
                hero.save(os);
                byte total = 0;
                for (byte idx = 0; idx < enemies.length; idx++)
                    if (enemies[idx] != null)
                        total++;
                // Counts are written as bytes ahead of the actors. With at most 40 enemies and 60
                // objects they fit, and empty slots are skipped, so loading packs the actors into
                // the lowest slots.
                os.writeByte(total);
                for (byte idx = 0; idx < enemies.length; idx++)
                    if (enemies[idx] != null)
                        enemies[idx].save(os);
                total = 0;
                for (byte idx = 0; idx < objects.length; idx++)
                    if (objects[idx] != null)
                        total++;
                os.writeByte(total);
                for (byte idx = 0; idx < objects.length; idx++)
                    if (objects[idx] != null)
                        objects[idx].save(os);
                os.writeByte(bombCount);
                os.writeByte(bombsPlaced);
                os.writeByte(blastRadius);
                os.writeBoolean(hasPiercing);
                os.writeBoolean(hasDetonator);
                os.writeBoolean(hasSpeedBoost);
                os.writeInt(score);
                os.writeByte(pickups);
                os.writeByte(enemiesKilled);
                os.writeByte(lives);
                // Clocks are stored as ages before now, and loadGame() subtracts them from its own
                // frameStart. For example, a level started 40 s before saving is stored as 40000
                // and restarts with 40 s already used.
                os.writeLong(Midlet.frameStart - levelStartTime);
                os.writeLong(Midlet.frameStart - currentTime);
                os.writeLong(Midlet.frameStart - lastActionTime);
                os.writeLong(Midlet.frameStart - lastKillTime);
                os.writeByte(comboCount);
                os.writeShort(livesX);
                os.writeLong(Midlet.frameStart - shakeTime);
                os.writeShort(shakeAmount);
                os.writeLong(Midlet.frameStart - lastMenuInputTime);

                byte b[] = bs.toByteArray();
                // Record 1 holds the stage. setRecord() fails while the record doesn't exist yet,
                // and then addRecord() creates it. Errors from either call are ignored.
                rms = RecordStore.openRecordStore("bomberhell", true);
                try
                {
                    rms.setRecord(1, b, 0, b.length);
                }
                catch (Exception ex2)
                {
                    try
                    {
                        rms.addRecord(b, 0, b.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try
                {
                    if (rms != null)
                        rms.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
                try
                {
                    os.close();
                }
                catch (Exception ex)
                {
                }
                try
                {
                    bs.close();
                }
                catch (Exception ex)
                {
                }
                // All three resources are closed separately so one failure doesn't skip the
                // others.
                System.gc();
            }
            return;
        }

        // Game ended, delete data.
        try
        {
            // A missing store and any store error are both ignored.
            RecordStore.deleteRecordStore("bomberhell");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (RecordStoreException ex)
        {
        }

        // CityGame.state is set to 2 for the GameController.saveToStore(false) call, then to 13
        // afterwards.
        CityGame.state = 2;
        GameController.saveToStore(false);
        CityGame.state = 13;
    }

    /**
     * Loads the stage from a record store, or starts a new one.
     */
    private static void loadGame()
    {
        RecordStore rms = null;
        ByteArrayInputStream bs = null;
        DataInputStream os = null;
        try
        {
            try
            {
                // A store that can't be opened, for example because none exists, leads to a fresh
                // stage built by loadLevel().
                rms = RecordStore.openRecordStore("bomberhell", false);
            }
            catch (Exception ex2)
            {
                // Load level setup.
                loadLevel();
            }

            if (rms != null)
            {
                // Read in leveldata then set extra vars.
                byte b[] = rms.getRecord(1);
                bs = new ByteArrayInputStream(b);
                os = new DataInputStream(bs);
                // Reads fields in exactly the order saveGame() wrote them.
                state = os.readByte();
                levelIndex = os.readByte();

                // Load level setup.
                loadLevel();
                for (int idx = 0; idx < map.mapData[1].length; idx++)
                    for (int idx2 = 0; idx2 < map.mapData[1][idx].length; idx2++)
                        map.mapData[1][idx][idx2] = os.readShort();
                // The map is rendered again after the saved top layer is restored.
                map.render();

                // Load hero.
                Image img = Loader.loadImage("bm_hero");
                // Sprites aren't stored, so each actor's sprite is rebuilt from its kind tables,
                // the stored sequence row (kind), frame and transform.
                hero.load(os);
                hero.sprite = new Sprite(img,
                        BomberGame.frameData[hero.prevDirection],
                        BomberGame.frameSets[hero.prevDirection]);
                hero.sprite.setSequence(BomberGame.frameSequences[hero.prevDirection][hero.kind]);
                hero.sprite.setFrame(hero.savedFrame);
                hero.sprite.transform = hero.savedTransform;

                byte total = os.readByte();
                enemies = new TimerState[40];
                // Saved actors fill slots from 0 upward; the image is chosen by the actor's kind.
                for (byte idx = 0; idx < total; idx++)
                {
                    enemies[idx] = new TimerState();
                    enemies[idx].load(os);
                    if (enemies[idx].prevDirection == 1)
                        img = Loader.loadImage(Strings.bmMonsterNames[0]);
                    else if (enemies[idx].prevDirection == 2)
                        img = Loader.loadImage(Strings.bmMonsterNames[1]);
                    else if (enemies[idx].prevDirection == 5)
                        img = Loader.loadImage(Strings.bmMonsterNames[2]);
                    else if (enemies[idx].prevDirection == 3)
                        img = Loader.loadImage(Strings.bmMonsterNames[3]);
                    else if (enemies[idx].prevDirection == 6)
                        img = Loader.loadImage(Strings.bmMonsterNames[4]);
                    else if (enemies[idx].prevDirection == 4)
                        img = Loader.loadImage(Strings.bmMonsterNames[5]);
                    enemies[idx].sprite = new Sprite(img,
                            BomberGame.frameData[enemies[idx].prevDirection],
                            BomberGame.frameSets[enemies[idx].prevDirection]);
                    enemies[idx].sprite.setSequence(BomberGame.frameSequences[enemies[idx].prevDirection][enemies[idx].kind]);
                    enemies[idx].sprite.setFrame(enemies[idx].savedFrame);
                    enemies[idx].sprite.transform = enemies[idx].savedTransform;
                }

                total = os.readByte();
                objects = new TimerState[60];
                for (byte idx = 0; idx < total; idx++)
                {
                    objects[idx] = new TimerState();
                    objects[idx].load(os);
                    Image img2;
                    // Blast segments (kind 8) use the effects sheet; bombs, pickups, hazards and
                    // the door use the bonus sheet.
                    if (objects[idx].prevDirection == 8)
                        img2 = Loader.loadImage("bm_fx");
                    else
                        img2 = Loader.loadImage("bm_bonuses");
                    objects[idx].sprite = new Sprite(img2,
                            BomberGame.frameData[objects[idx].prevDirection],
                            BomberGame.frameSets[objects[idx].prevDirection]);
                    objects[idx].sprite.setSequence(BomberGame.frameSequences[objects[idx].prevDirection][objects[idx].kind]);
                    objects[idx].sprite.setFrame(objects[idx].savedFrame);
                    objects[idx].sprite.transform = objects[idx].savedTransform;
                }

                bombCount = os.readByte();
                bombsPlaced = os.readByte();
                blastRadius = os.readByte();
                hasPiercing = os.readBoolean();
                hasDetonator = os.readBoolean();
                hasSpeedBoost = os.readBoolean();
                score = os.readInt();
                pickups = os.readByte();
                enemiesKilled = os.readByte();
                lives = os.readByte();
                // Turns the stored ages back into clocks relative to the current frameStart.
                levelStartTime = Midlet.frameStart - os.readLong();
                currentTime = Midlet.frameStart - os.readLong();
                lastActionTime = Midlet.frameStart - os.readLong();
                lastKillTime = Midlet.frameStart - os.readLong();
                comboCount = os.readByte();
                livesX = os.readShort();
                shakeTime = Midlet.frameStart - os.readLong();
                shakeAmount = os.readShort();
                lastMenuInputTime = Midlet.frameStart - os.readLong();

                // If the game was saved in a menu, shift timers by the pause.
                if ((state == 4) || (state == 7) || (state == 6)
                        || (state == 5))
                    tick(Midlet.frameStart - lastActionTime);
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (rms != null)
                    rms.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (os != null)
                    os.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (bs != null)
                    bs.close();
            }
            catch (Exception ex)
            {
            }
            System.gc();
        }
    }

    /**
     * Loads shared game art and sets up animation sequences.
     */
    private static void loadAssets()
    {
        try
        { // Skip if game asset is already loaded.
            // The frame tables are built once; a later stage reuses them.
            if (frameData != null)
                return;

            // Hard-coded frame sequences use rows by action: 0 down, 1 up, 2 sideways, 3 idle and
            // 4 hero death. Blast rows are 0 wall blast, 1 centre, 2 horizontal, 3 up, 4 down and
            // 5 wall neighbour. Pickups use row 0 on the field and row 1 as HUD icons.
            DataInputStream ds = new DataInputStream(
                    Midlet.getResourceStream("/res/bm.bin"));

            // Actor kinds and animation rows.
            byte actorKinds = 19;
            short actions = 10;

            // Setup frame sequences.
            frameSequences = new short[actorKinds][actions][];
            frameSequences[0][0] = new short[] { 0, 0, 1, 1, 0, 0, 2, 2 };
            frameSequences[0][1] = new short[] { 4, 4, 5, 5, 4, 4, 6, 6 };
            frameSequences[0][2] = new short[] { 7, 7, 8, 8, 7, 7, 9, 9 };
            frameSequences[0][3] = new short[] { 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0,
                    0, 10, 10, 10, 10, 0, 0, 11, 11, 11, 11, 0, 0, 3, 3, 0,
                    0, 0, 0, 3, 3, 0, 0 };
            frameSequences[0][4] = new short[] { 12, 12, 12, 12, 12, 12, 12, 12, 12,
                    12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
                    12 };
            frameSequences[3][0] = new short[] { 0, 0, 1, 1, 0, 0, 2, 2 };
            frameSequences[3][1] = new short[] { 3, 3, 4, 4, 3, 3, 5, 5 };
            frameSequences[3][2] = new short[] { 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11,
                    11 };
            frameSequences[3][3] = new short[] { 0, 0, 0, 12, 0, 13, 0, 0, 0, 0, 13,
                    0, 12, 0, 0, 0, 14, 14, 15, 0, 14, 14, 15, 0, 14, 14, 15 };
            frameSequences[4][0] = new short[] { 0, 0, 1, 1, 2, 2, 1, 1 };
            frameSequences[4][1] = new short[] { 6, 6, 7, 7, 8, 8, 7, 7 };
            frameSequences[4][2] = new short[] { 3, 3, 4, 4, 5, 5, 4, 4 };
            frameSequences[4][3] = new short[] { 1, 1, 1, 1, 9, 9, 9, 9, 10, 10, 11,
                    11, 12, 12, 13, 13, 12, 12, 13, 13, 12, 12, 13, 13, 14, 14 };
            frameSequences[5][0] = new short[] { 0, 0, 1, 1, 0, 0, 2, 2 };
            frameSequences[5][1] = new short[] { 3, 3, 4, 4, 3, 3, 5, 5 };
            frameSequences[5][2] = new short[] { 6, 6, 7, 7, 6, 6, 8, 8 };
            frameSequences[5][3] = new short[] { 0, 0, 9, 9, 0, 0, 10, 10 };
            frameSequences[6][0] = new short[] { 0, 0, 1, 1, 2, 2, 3, 3 };
            frameSequences[6][1] = new short[] { 4, 4, 5, 5, 6, 6 };
            frameSequences[6][2] = new short[] { 7, 7, 8, 8, 9, 9 };
            frameSequences[6][3] = new short[] { 10, 10, 10, 10, 11, 11, 10, 11, 11,
                    11, 11, 11, 11, 11, 11, 14, 14, 11, 11, 11, 11, 11, 11,
                    12, 11, 11, 12, 12, 11, 11, 11, 11, 11, 11, 11, 11, 14,
                    14, 11, 11, 11, 11, 11, 11, 11 };
            frameSequences[1][0] = new short[] { 0, 0, 1, 1, 0, 0, 2, 2 };
            frameSequences[1][1] = new short[] { 3, 3, 4, 4, 3, 3, 5, 5 };
            frameSequences[1][2] = new short[] { 6, 6, 7, 7, 6, 6, 8, 8 };
            frameSequences[1][3] = new short[] { 0, 0, 0, 9, 0, 0, 0, 10, 10, 10, 0,
                    10, 10, 10, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 9 };
            frameSequences[2][0] = new short[] { 0, 0, 1, 1, 0, 0, 2, 2 };
            frameSequences[2][1] = new short[] { 3, 3, 4, 4, 3, 3, 5, 5 };
            frameSequences[2][2] = new short[] { 6, 6, 7, 7, 6, 6, 8, 8 };
            frameSequences[2][3] = new short[] { 0, 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 10,
                    11, 12, 11, 12, 0, 0 };
            frameSequences[7][0] = new short[] { 30, 30, 29, 29, 28, 28, 29, 29 };
            frameSequences[12][0] = new short[] { 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3 };
            frameSequences[12][1] = new short[] { 32 };
            frameSequences[10][0] = new short[] { 16, 16, 16, 16, 16, 17, 17, 18, 18,
                    19, 19 };
            frameSequences[13][0] = new short[] { 8, 8, 8, 8, 8, 9, 9, 10, 10, 11, 11 };
            frameSequences[13][1] = new short[] { 31 };
            frameSequences[11][0] = new short[] { 12, 12, 12, 12, 12, 13, 13, 14, 14,
                    15, 15 };
            frameSequences[14][0] = new short[] { 4, 4, 4, 4, 4, 5, 5, 6, 6, 7, 7 };
            frameSequences[15][0] = new short[] { 20, 20, 20, 20, 20, 21, 21, 22, 22,
                    23, 23 };
            frameSequences[9][0] = new short[] { 24 };
            frameSequences[9][1] = new short[] { 24, 24, 24, 24, 24, 25, 25, 25, 25,
                    26, 26, 26, 26 };
            frameSequences[18][0] = new short[] { 27 };
            frameSequences[17][0] = new short[] { 0, 1, 0, 1, 0, 1 };
            frameSequences[16][0] = new short[] { 0, 1, 1, 0, 1, 1, 0, 2, 3 };
            frameSequences[8][0] = new short[] { 0, 1, 0, 3, 0, 23, 2, 3, 4, 5 };
            frameSequences[8][1] = new short[] { 0, 22, 0, 1, 3, 0, 3, 4, 5 };
            frameSequences[8][2] = new short[] { 6, 7, 8, 9, 10 };
            frameSequences[8][3] = new short[] { 11, 12, 13, 14, 15 };
            frameSequences[8][4] = new short[] { 16, 17, 18, 19, 20 };
            frameSequences[8][5] = new short[] { 0, 4, 22, 4, 5 };

            // Setup frame data.
            frameData = new short[actorKinds][][];
            frameSets = new short[actorKinds][][][];
            frameData[0] = Loader.readShortMatrix(ds);
            frameSets[0] = Loader.readShortCube(ds);
            frameData[1] = Loader.readShortMatrix(ds);
            frameSets[1] = Loader.readShortCube(ds);
            frameData[2] = Loader.readShortMatrix(ds);
            frameSets[2] = Loader.readShortCube(ds);
            frameData[3] = Loader.readShortMatrix(ds);
            frameSets[3] = Loader.readShortCube(ds);
            frameData[4] = Loader.readShortMatrix(ds);
            frameSets[4] = Loader.readShortCube(ds);
            frameData[5] = Loader.readShortMatrix(ds);
            frameSets[5] = Loader.readShortCube(ds);
            frameData[6] = Loader.readShortMatrix(ds);
            frameSets[6] = Loader.readShortCube(ds);
            frameData[7] = Loader.readShortMatrix(ds);
            frameSets[7] = Loader.readShortCube(ds);
            frameData[8] = Loader.readShortMatrix(ds);
            frameSets[8] = Loader.readShortCube(ds);
            frameData[9] = frameData[7];
            frameSets[9] = frameSets[7];
            frameData[10] = frameData[7];
            frameSets[10] = frameSets[7];
            frameData[11] = frameData[7];
            frameSets[11] = frameSets[7];
            frameData[12] = frameData[7];
            frameSets[12] = frameSets[7];
            frameData[13] = frameData[7];
            frameSets[13] = frameSets[7];
            frameData[14] = frameData[7];
            frameSets[14] = frameSets[7];
            frameData[15] = frameData[7];
            frameSets[15] = frameSets[7];
            frameData[16] = Loader.readShortMatrix(ds);
            frameSets[16] = Loader.readShortCube(ds);
            frameData[17] = Loader.readShortMatrix(ds);
            frameSets[17] = Loader.readShortCube(ds);
            frameData[18] = frameData[7];
            frameSets[18] = frameSets[7];
            ds.close();
        }
        catch (Exception ex)
        {
            // A failure is only logged, so frameData and frameSets may be left partly filled.
            Loader.logError("In load: bm.bin");
        }
    }

    /**
     * Starts screen shake effect for a short time.
     * 
     * @param count
     *            size shrink
     */
    private static void triggerShake(short count)
    {
        if (GameConfig2.screenShake)
        {

            // Strength shifts the icon size down. For example, iconSize 24 with a count of 2 gives
            // a shake of 6 px. shakeTime starts the 500 ms window that paintWorld() checks.
            shakeAmount = (short) (GameConfig.iconSize >> count);
            shakeTime = Midlet.frameStart;
        }
    }

    /**
     * Drops live image handles of the active sprites.
     */
    public static void releaseImages()
    {
        // Release game icon images.
        if (hero != null)
        {
            // Sets the image handle to null on every active sprite and on both HUD icons; null
            // checks let it run when no stage exists.
            if (hero.sprite != null)
                hero.sprite.image = null;
        }
        if (enemies != null)
            for (byte idx = 0; idx < enemies.length; idx++)
                if (enemies[idx] != null)
                    if (enemies[idx].sprite != null)
                        enemies[idx].sprite.image = null;
        if (objects != null)
            for (byte idx = 0; idx < objects.length; idx++)
                if (objects[idx] != null)
                    if (objects[idx].sprite != null)
                        objects[idx].sprite.image = null;
        if (piercingSprite != null)
            piercingSprite.image = null;
        if (detonatorSprite != null)
            detonatorSprite.image = null;
    }

    /**
     * Returns the ordered list of every image name this stage may need. Covers
     * shared backgrounds, selected theme and active enemy art.
     */
    public static String[] getLevelImageNames()
    {
        // The result holds at most 20 names. bmAssets comes first, then at most six more: one
        // tileset, four monster kinds and one boss, so bmAssets may hold no more than 14 entries.
        // The stage is taken from the selected building's gameLevel, not from levelIndex.
        String[] res = new String[20];
        byte amount = (byte) Strings.bmAssets.length;
        for (byte idx = 0; idx < Strings.bmAssets.length; idx++)
            res[idx] = Strings.bmAssets[idx];

        // Read stage file into configuration reader.
        ConfigReader config = new ConfigReader(
                levelFiles[CityGame.buildings[CityGame.selectedBuilding].gameLevel]);

        // Read setting title and update label.
        String str = config.getString("setting");
        // Only the tileset of the stage's setting is added.
        if (str.equals("beach"))
            res[amount++] = Strings.bmTilesetNames[0];
        else if (str.equals("vault"))
            res[amount++] = Strings.bmTilesetNames[1];
        else if (str.equals("lab"))
            res[amount++] = Strings.bmTilesetNames[2];
        else if (str.equals("park"))
            res[amount++] = Strings.bmTilesetNames[3];

        // Crabs.
        if (Byte.parseByte(config.getString("crabs")) > 0)
            res[amount++] = Strings.bmMonsterNames[2];

        // Dogs.
        if (Byte.parseByte(config.getString("dogs")) > 0)
            res[amount++] = Strings.bmMonsterNames[3];

        // Bats.
        if (Byte.parseByte(config.getString("bats")) > 0)
            res[amount++] = Strings.bmMonsterNames[4];

        // Rats.
        if (Byte.parseByte(config.getString("rats")) > 0)
            res[amount++] = Strings.bmMonsterNames[5];

        // Check for cat or dog boss.
        if (config.getString("boss") != null)
        {
            // Cat.
            if (config.getString("boss").equals("cat"))
                res[amount++] = Strings.bmMonsterNames[0];
            else
                res[amount++] = Strings.bmMonsterNames[1];
        }

        // Create final array.
        String[] res2 = new String[amount];
        // Copied into an array of exact length. For example, 5 shared assets plus a beach stage
        // with crabs and bats gives 8 names.
        for (byte idx = 0; idx < amount; idx++)
            res2[idx] = res[idx];

        return res2;
    }

    /**
     * Paints the current view by state.
     */
    public static void paint(Graphics g)
    {
        // Paint menu.
        switch (state)
        {
        case 0:

            // While loading, the screen is filled with black.
            g.setColor(0);
            g.fillRect(0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight);
            break;

        case 1:

            // Play view: the world, then GUI frame 12 at the bottom-right corner and frame 30 at
            // the bottom-left.
            paintWorld(g);

            // Draw and paint bottom softkey.
            GameManager.guiSheet.setFrame(12);
            GameManager.guiSheet.transform = 0;
            GameManager.guiSheet
                    .setPosition(GameConfig2.screenWidth, GameConfig2.screenHeight);
            GameManager.guiSheet.paint(g);

            // Draw and paint bottom softkey.
            GameManager.guiSheet.setFrame(30);
            GameManager.guiSheet.setPosition((short) 0, GameConfig2.screenHeight);
            GameManager.guiSheet.paint(g);
            break;

            // Level complete summary.
        case 2:
            // Summary labels are built once per completion, the first time this screen is painted,
            // from the values frozen when the level was won.
            if (killsText == null)
            {
                killsText = new TextLabel(String.valueOf(enemiesKilled));
                pickupsText = new TextLabel(String.valueOf(pickups));
                livesText = new TextLabel(String.valueOf(lives));
                long elapsed = currentTime - levelStartTime;
                // Remaining time at the finish, split into mm:ss, with a leading zero below 10.
                long secs = (timeLimit - elapsed) / 1000 % 60;
                long mins = ((timeLimit - elapsed) / 1000) / 60;
                timeText = new TextLabel(((mins < 10) ? ("0" + mins) : ("" + mins))
                        + ((secs < 10) ? (":0" + secs) : (":" + secs)));
                scoreText = new TextLabel(String.valueOf(score));

                // Check earned bonus.
                short amount;
                // The bonus uses the same 30% and 60% thresholds as the rank awarded in update(),
                // so the screen shows what was paid.
                if ((currentTime - levelStartTime) <= (timeLimit * 30L) / 100L)
                {
                    // Show overall bonus.
                    amount = CityGame.calcIncome(
                            CityGame.buildings[CityGame.selectedBuilding],
                            CityGame.buildings[CityGame.selectedBuilding].state,
                            (byte) 3);
                }
                // If level is completed, before 60 pct.
                else if ((currentTime - levelStartTime) <= (timeLimit * 60L) / 100L)
                {
                    // Show overall bonus.
                    amount = CityGame.calcIncome(
                            CityGame.buildings[CityGame.selectedBuilding],
                            CityGame.buildings[CityGame.selectedBuilding].state,
                            (byte) 2);
                }
                // If level is completed.
                else
                {
                    // Show overall bonus.
                    amount = CityGame.calcIncome(
                            CityGame.buildings[CityGame.selectedBuilding],
                            CityGame.buildings[CityGame.selectedBuilding].state,
                            (byte) 1);
                }

                // Only show a positive bonus.
                if (amount > 0)
                    bonusText = new TextLabel("+" + amount);
            }

            // Draw everything on clean area.
            paintWorld(g);
            GameManager.setPosition((short) (GameManager.panelWidth + (TextLabel.lineHeight * 11)));
            // cramped is true when GameManager keeps the panel shorter than the height asked for,
            // and the rank and bonus then share one line.
            boolean cramped = GameManager.currentPosition < GameManager.panelWidth
                    + (TextLabel.lineHeight * 11);
            GameManager.paintGrid(g);

            // Show summary title.
            GameManager.sprites[95].draw(g, -199, GameManager.topOffset
                    + (TextLabel.lineHeight));
            GameManager.sprites[227].draw(
                    g,
                    (GameConfig2.screenWidth >> 1) - GameManager.sprites[227].width,
                    GameManager.topOffset + (TextLabel.lineHeight * 2) + (TextLabel.lineHeight >> 1));
            killsText
                    .draw(g,
                            (GameConfig2.screenWidth >> 1) + TextLabel.padding,
                            GameManager.topOffset + (TextLabel.lineHeight * 2)
                                    + (TextLabel.lineHeight >> 1));
            GameManager.sprites[226].draw(
                    g,
                    (GameConfig2.screenWidth >> 1) - GameManager.sprites[226].width,
                    GameManager.topOffset + (TextLabel.lineHeight * 3) + (TextLabel.lineHeight >> 2)
                            + (TextLabel.lineHeight >> 1));
            pickupsText.draw(g,
                    (GameConfig2.screenWidth >> 1) + TextLabel.padding,
                    GameManager.topOffset + (TextLabel.lineHeight * 3) + (TextLabel.lineHeight >> 2)
                            + (TextLabel.lineHeight >> 1));
            GameManager.sprites[225].draw(
                    g,
                    (GameConfig2.screenWidth >> 1) - GameManager.sprites[225].width,
                    GameManager.topOffset + (TextLabel.lineHeight * 5));
            livesText.draw(g, (GameConfig2.screenWidth >> 1) + TextLabel.padding,
                    GameManager.topOffset + (TextLabel.lineHeight * 5));
            GameManager.sprites[98].draw(g,
                    (GameConfig2.screenWidth >> 1) - GameManager.sprites[98].width,
                    GameManager.topOffset + (TextLabel.lineHeight * 6) + (TextLabel.lineHeight >> 2));
            timeText.draw(
                    g,
                    (GameConfig2.screenWidth >> 1) + TextLabel.padding,
                    GameManager.topOffset + (TextLabel.lineHeight * 6) + (TextLabel.lineHeight >> 2));
            GameManager.sprites[224].draw(
                    g,
                    (GameConfig2.screenWidth >> 1) - GameManager.sprites[224].width,
                    GameManager.topOffset + (TextLabel.lineHeight * 7) + (TextLabel.lineHeight >> 1));
            scoreText.draw(g, (GameConfig2.screenWidth >> 1) + TextLabel.padding,
                    GameManager.topOffset + (TextLabel.lineHeight * 7) + (TextLabel.lineHeight >> 1));

            // Draw a keyline.
            g.setColor(0xFFFFFF);
            g.drawLine(
                    GameConfig2.screenWidth >> 2,
                    GameManager.topOffset + (TextLabel.lineHeight * 8) + (TextLabel.lineHeight >> 1)
                            + (TextLabel.lineHeight >> 2),
                    GameConfig2.screenWidth - (GameConfig2.screenWidth >> 2),
                    GameManager.topOffset + (TextLabel.lineHeight * 8) + (TextLabel.lineHeight >> 1)
                            + (TextLabel.lineHeight >> 2));

            // Show rank.
            if (currentTime - levelStartTime <= (timeLimit * 30L) / 100L)
                GameManager.guiSheet.setFrame(21);
            else if (currentTime - levelStartTime <= (timeLimit * 60L) / 100L)
                GameManager.guiSheet.setFrame(22);
            else
                GameManager.guiSheet.setFrame(23);
            // Frames 21, 22 and 23 show rank 3, 2 and 1, chosen by the same time thresholds.
            GameManager.guiSheet.transform = 0;
            if (cramped)
            {
                // Rank label.
                GameManager.sprites[99].draw(
                        g,
                        (GameConfig2.screenWidth >> 1) - GameManager.sprites[99].width,
                        GameManager.topOffset + (TextLabel.lineHeight * 9)
                                + (TextLabel.lineHeight >> 1));

                // Draw rank icon.
                GameManager.guiSheet
                        .setPosition(
                                (short) ((GameConfig2.screenWidth >> 1) + TextLabel.padding
                                        + (GameManager.panelWidth >> 1)),
                                (short) (GameManager.topOffset + (TextLabel.lineHeight * 9) + (GameManager.panelWidth >> 1)));
                GameManager.guiSheet.paint(g);
                if (bonusText != null)
                {
                    // In the cramped layout the bonus sits right of the rank icon, followed by
                    // frame 16.
                    bonusText.draw(
                            g,
                            GameManager.guiSheet.x + (GameManager.panelWidth >> 1)
                                    + TextLabel.padding,
                            GameManager.topOffset + (TextLabel.lineHeight * 9)
                                    + (TextLabel.lineHeight >> 1));

                    // Draw wallet icon
                    GameManager.guiSheet
                            .setFrame(16);
                    GameManager.guiSheet
                            .setPosition(
                                    (short) (GameManager.guiSheet.x
                                            + (GameManager.panelWidth >> 1)
                                            + (TextLabel.padding << 1) + bonusText.width
                                            + (GameManager.textWidth >> 1)),
                                    (short) (GameManager.topOffset + (TextLabel.lineHeight * 9)
                                            + (TextLabel.lineHeight >> 1) + (GameManager.textWidth >> 1)));
                    GameManager.guiSheet.paint(g);
                }
            }
            else
            {
                GameManager.sprites[99].draw(g, -199,
                        GameManager.topOffset + (TextLabel.lineHeight * 9));
                if (bonusText != null)
                {
                    // The wider layout centres the rank icon, bonus text and frame 16 as one
                    // group, one line below the rank label.
                    GameManager.guiSheet
                            .setPosition(
                                    (short) ((GameConfig2.screenWidth
                                            - (TextLabel.padding << 1)
                                            - bonusText.width - (GameManager.textWidth >> 1) - (GameManager.panelWidth >> 1)) >> 1),
                                    (short) (GameManager.topOffset + (TextLabel.lineHeight * 10)
                                            + (TextLabel.lineHeight >> 1) + (GameManager.panelWidth >> 1)));
                    GameManager.guiSheet.paint(g);
                    bonusText.draw(
                            g,
                            GameManager.guiSheet.x + (GameManager.panelWidth >> 1)
                                    + TextLabel.padding,
                            (GameManager.topOffset + (TextLabel.lineHeight * 10)
                                    + (TextLabel.lineHeight >> 1) + ((GameManager.panelWidth - TextLabel.lineHeight) >> 1)));

                    // Draw wallet icon.
                    GameManager.guiSheet
                            .setFrame(16);
                    GameManager.guiSheet
                            .setPosition(
                                    (short) (GameManager.guiSheet.x
                                            + (GameManager.panelWidth >> 1)
                                            + (TextLabel.padding << 1) + bonusText.width
                                            + (GameManager.textWidth >> 1)),
                                    (short) (GameManager.topOffset + (TextLabel.lineHeight * 10)
                                            + (TextLabel.lineHeight >> 1)
                                            + (GameManager.textWidth >> 1) + ((GameManager.panelWidth - GameManager.textWidth) >> 1)));
                    GameManager.guiSheet.paint(g);
                }
                else
                {
                    // Centre the rank icon.
                    GameManager.guiSheet
                            .setPosition(
                                    (short) (GameConfig2.screenWidth >> 1),
                                    (short) (GameManager.topOffset + (TextLabel.lineHeight * 10)
                                            + (TextLabel.lineHeight >> 1) + (GameManager.panelWidth >> 1)));
                    // With no bonus, the rank icon alone is centred.
                    GameManager.guiSheet.paint(g);
                }
            }

            // Draw bottom softkey.
            GameManager.paintBars(g, -1, 13);
            break;

            // Game over screen.
        case 3:
            // Draw everything on clean area.
            paintWorld(g);
            // Game over uses the minimum panel height with a single label centred in it.
            GameManager.setPosition(GameManager.minPosition);
            GameManager.paintGrid(g);

            // Show game over label.
            GameManager.sprites[93].draw(g, -199,
                    GameManager.topOffset
                            + ((GameManager.currentPosition - TextLabel.lineHeight) >> 1));

            // Draw bottom softkey.
            GameManager.paintBars(g, -1, 13);
            break;

            // In game menu.
        case 4:
            // Draw everything on clean area.
            paintWorld(g);
            // The pause menu uses the full panel height.
            GameManager.setPosition(GameManager.maxPosition);
            GameManager.paintGrid(g);

            // Show menus.
            menu.draw(g);

            // Draw top and bottom softkeys.
            GameManager.paintBars(g, 7, 0);
            break;

            // Scrolling text screen.
        case 5:
            // Draw everything on clean area.
            paintWorld(g);
            // The wrap width allows for both side margins and both paddings. The text is laid out
            // only while lineCount is 0, so it is measured once.
            GameManager.setPosition(GameManager.maxPosition);
            GameManager.paintGrid(g);

            // Show title label.
            GameManager.sprites[4].draw(g, -199,
                    GameManager.topOffset + TextLabel.lineHeight);

            // Show scrolling text.
            if (GameManager.sprites[94].lineCount == 0)
                GameManager.sprites[94]
                        .layout((GameConfig2.screenWidth - (GameManager.sideMargin << 1) - (TextLabel.padding << 1)),
                                GameManager.currentPosition - (TextLabel.lineHeight * 3));
            GameManager.sprites[94].drawWrapped(
                    g,
                    GameManager.sideMargin + TextLabel.padding,
                    GameManager.topOffset + (TextLabel.lineHeight << 1)
                            + (TextLabel.lineHeight >> 1), true);

            // Draw bottom softkey.
            GameManager.paintBars(g, -1, 8);
            break;

            // Confirmation menus.
        case 6:
        case 7:
            // Draw everything on clean area.
            paintWorld(g);
            // Both confirmation states share one yes/no menu on a panel six font lines high.
            GameManager.setPosition((short) (TextLabel.fontHeight * 6));
            GameManager.paintGrid(g);

            // Show menus.
            confirmMenu.draw(g);

            // Draw top and bottom softkeys.
            GameManager.paintBars(g, 7, 8);
            break;
        }
    }

    /**
     * Paints the level board and all actors, then stage and life readouts.
     */
    public static void paintWorld(Graphics g)
    {
        // For 500 ms after shakeTime, the whole view is shifted by a random amount. Because
        // nextInt() % shakeAmount ranges from -(shakeAmount - 1) to shakeAmount - 1, a shake of 6
        // moves each axis by up to 5 px.
        int a = 0;
        int b = 0;
        if (((Midlet.frameStart - shakeTime) > 0)
                && ((Midlet.frameStart - shakeTime) < 500))
        {
            // Randomly add translation to graphics.
            a += CityGame.random.nextInt() % shakeAmount;
            b += CityGame.random.nextInt() % shakeAmount;
            g.translate(a, b);
        }

        // Draw map.
        map.paint(g);

        // For each bomb or bonus.
        for (byte idx = 0; idx < objects.length; idx++)
            if ((objects[idx] != null) && (objects[idx].prevDirection != 8)
                    && objects[idx].visible)
                try
                {
                    // Draw order: map, then bombs, pickups and hazards, then enemies, then the
                    // hero, then blast segments on top.
                    objects[idx].draw(g);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

        // For each enemy.
        for (byte idx = 0; idx < enemies.length; idx++)
            if ((enemies[idx] != null) && enemies[idx].visible)
                try
                {
                    enemies[idx].draw(g);
                }
                catch (Exception ex)
                {
                    // A failing enemy draw prints the frame it tried to show and the loop goes on
                    // with the next enemy.
                    System.out
                            .println("exception " + enemies[idx].sprite.sequence[enemies[idx].sprite.currentFrame]);
                }

        // Draw hero.
        try
        {
            if (hero.visible)
                hero.draw(g);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // For each blast.
        for (byte idx = 0; idx < objects.length; idx++)
            if ((objects[idx] != null) && (objects[idx].prevDirection == 8)
                    && objects[idx].visible)
                objects[idx].draw(g);

        // Display level status.
        if ((GameManager.gameState == 12) && (CityGame.state == 13)
                && (state == 1))
        {
            // Show progress bar.
            CityGame.paintBar(
                    g,
                    (short) ((GameConfig2.screenWidth - ((GameConfig2.screenWidth * 2) / 3)) >> 1),
                    (short) (GameManager.barHeight >> 1),
                    (short) ((GameConfig2.screenWidth * 2) / 3),
                    (byte) ((((timeLimit - (Midlet.frameStart - levelStartTime)) * 100) / timeLimit)),
                    false);
            // During live play the timer bar and label follow the clock. For example, a 200000 ms
            // limit with 50000 ms gone shows 75% and "02:30". The label is rebuilt on every paint.
            long elapsed = Midlet.frameStart - levelStartTime;
            long secs = (timeLimit - elapsed) / 1000 % 60;
            long mins = ((timeLimit - elapsed) / 1000) / 60;
            timerText = new TextLabel(((mins < 10) ? ("0" + mins) : ("" + mins))
                    + ((secs < 10) ? (":0" + secs) : (":" + secs)));
            timerText.draw(g, (GameConfig2.screenWidth - timerText.width) >> 1, timerY);
        }
        else
        {
            // Show progress bar frozen at the last state change.
            CityGame.paintBar(
                    g,
                    (short) ((GameConfig2.screenWidth - ((GameConfig2.screenWidth * 2) / 3)) >> 1),
                    (short) (GameManager.barHeight >> 1),
                    (short) ((GameConfig2.screenWidth * 2) / 3),
                    (byte) ((((timeLimit - (lastActionTime - levelStartTime)) * 100) / timeLimit)),
                    false);
            // In any other screen the bar and label stay at the value reached at lastActionTime.
            long elapsed = lastActionTime - levelStartTime;
            long secs = (timeLimit - elapsed) / 1000 % 60;
            long mins = ((timeLimit - elapsed) / 1000) / 60;
            timerText = new TextLabel(((mins < 10) ? ("0" + mins) : ("" + mins))
                    + ((secs < 10) ? (":0" + secs) : (":" + secs)));
            timerText.draw(g, (GameConfig2.screenWidth - timerText.width) >> 1, timerY);
        }

        // Show current upgrades.
        if (hasDetonator)
            detonatorSprite.paint(g);
        // Perk icons appear only while their perk is held.
        if (hasPiercing)
            piercingSprite.paint(g);
        // If there are still lives left.
        for (byte idx = 0; idx < lives; idx++)
        {
            // Display life icon.
            GameManager.guiSheet.setFrame(20);
            // The life icons start at livesX, each lifeIconWidth + 2 apart, 2 px above the bottom
            // edge.
            GameManager.guiSheet.transform = 0;
            GameManager.guiSheet
                    .setPosition(
                            (short) (livesX + (lifeIconWidth >> 1) + ((lifeIconWidth + 2) * idx)),
                            (short) (GameConfig2.screenHeight - 2));
            GameManager.guiSheet.paint(g);
        }
    }
}
