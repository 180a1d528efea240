/*
 * Runs a lane-catching minigame held in static fields: update() advances one frame and render()
 * draws it. Enemies spawn in four or six lanes, slide diagonally and then drop, and the hero
 * scores by standing in the matching lane when one passes that lane's catch point. A byte state
 * switches between setup, play, the win and loss result screens, and the pause, help, quit and
 * exit menus. Progress lives in the "hunterhell" record store: loadGame restores it during setup,
 * saveGame rewrites it on transitions, and the result states delete it and pass the outcome to
 * CityGame. Every timer is compared with Midlet.frameStart, and shiftTimers pushes the timers
 * forward when play resumes so menu time is not counted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

public final class HunterGame {
	/**
	 * Per-level tables indexed by level 0 to 8. This one is the score for the top rating; the
	 * result logic also uses 50% and 75% of it as the loss and middle-rating bounds, e.g. level 0
	 * gives 180 and 270.
	 */
	public static final short[] levelTargets;
	/**
	 * Either 4 or 6. With 4, the spawner maps its picks only to lanes 0, 1, 3 and 4, and keys 7
	 * and 9 and moves into the bottom row are refused.
	 */
	public static final byte[] laneCounts;
	/**
	 * Background frame tiled across the screen width behind everything else.
	 */
	public static final byte[] backgroundFrames;
	/**
	 * Foreground frame drawn over the hero and enemies on both halves of the screen.
	 */
	public static final byte[] frameIndices;
	/**
	 * Every Nth spawn of a level gets a special kind, and -1 turns the rule off. The checks run in
	 * the order A, C, B, D and the first divisor that matches wins, so on level 0, where A, B and
	 * C are all 30, only kind 1 ever results.
	 */
	public static final byte[] spawnIntervalA;
	public static final byte[] spawnIntervalB;
	public static final byte[] spawnIntervalC;
	public static final byte[] spawnIntervalD;
	/**
	 * 0 setup, 1 playing, 2 win result, 3 loss result, 4 pause menu, 5 help text, 6 quit
	 * confirmation, 7 exit confirmation.
	 */
	public static byte state;
	public static byte level;
	/**
	 * Spawns so far in this level. It raises enemy speed and shortens the spawn interval, and it
	 * is carried over when the level restarts after a lost life.
	 */
	public static short spawnCount;
	/**
	 * Shown on the win screen, together with specialCount and the time since startTime.
	 */
	public static short hits;
	public static short specialCount;
	/**
	 * Start of play, moved forward by shiftTimers so the result timer leaves out paused time.
	 */
	public static long startTime;
	public static long pausedTime;
	/**
	 * Drawn as one icon each. A restart after a miss reloads the level but keeps this count.
	 */
	public static byte lives;
	private static TextLabel scoreLabel;
	private static short scoreLabelX;
	private static short hudY;
	private static short slotWidth;
	private static short statusX;
	private static TextLabel hitsLabel;
	private static TextLabel specialLabel;
	private static TextLabel timeLabel;
	private static TextLabel bonusLabel;
	/**
	 * Time a menu or notice was entered. shiftTimers later uses the gap since this moment to
	 * resume timers, and render uses it to freeze the effect indicators.
	 */
	public static long lastActionTime;
	public static ItemList mainMenu;
	private static ItemList secondaryMenu;
	/**
	 * Throttles menu cursor moves to one per 300 ms while a key is held. It is zeroed whenever no
	 * move key is handled, so the next press acts at once.
	 */
	private static long lastInputTime;
	/**
	 * Frame rectangles and animation tables read once from h.bin by loadTiles.
	 */
	public static short[][] heroFrames;
	public static short[][][] heroAnims;
	public static short[][] bgFrames;
	public static short[][][] bgAnims;
	public static short[][] nutFrames;
	public static short[][][] nutAnims;
	public static Sprite heroSprite;
	/**
	 * Four hero frame indexes for each row. setFrame picks one of the four: 0 idle, 1 catch, 2
	 * brief idle flicker, 3 after a restart.
	 */
	public static final short[] laneSeqBottom;
	public static final short[] laneSeqMiddle;
	public static final short[] laneSeqTop;
	public static int score;
	/**
	 * 0 to 2 are the left column top to bottom and 3 to 5 the right column; applyHeroLane turns
	 * this into a mirror flag and a row sequence.
	 */
	public static byte heroLane;
	public static Sprite backgroundSprite;
	public static byte bgTileWidth;
	/**
	 * Indexed [kind][n]: n 0 animates lanes 0 to 2, n 1 lanes 3 to 5, n 2 is the one-frame drop
	 * pose, and n 3 is the end animation shared by all kinds. Identity of a sequence array marks
	 * an enemy's phase.
	 */
	public static final short[][][] frameTable;
	public static Sprite[] enemies;
	/**
	 * Positions in hundredths of a pixel, so slow speeds still accumulate; sprites get them
	 * divided by 100.
	 */
	public static int[] enemyX;
	public static int[] enemyY;
	/**
	 * -1 marks a free slot. Any other value is the lane index into GameConfig.lanePaths.
	 */
	public static byte[] enemyLane;
	public static byte[] enemyKind;
	/**
	 * Pixels per second, since the distance in hundredths is elapsed ms times speed divided by 10.
	 * For example, speed 20 over 1000 ms moves 2000 hundredths, which is 20 px. Negative for lanes
	 * 3 to 5.
	 */
	public static short[] enemySpeed;
	public static long[] enemyLastAnim;
	public static long[] enemyLastMove;
	public static long[] enemyLastBoost;
	public static long lastSpawnTime;
	public static long spawnInterval;
	public static long lastFreezeTime;
	public static long lastSpeedUpTime;
	public static long lastHitTime;
	/**
	 * Lengths in ms of the freeze and speed-up effects and of a lane block. Owned workers can
	 * stretch the freeze and the lane block by half.
	 */
	public static long freezeDuration;
	public static long speedUpDuration;
	public static long laneFlashDuration;
	public static long hitGrace;
	/**
	 * Per-lane start of a block. While it lasts, no enemy spawns in the lane, enemies still
	 * sliding in it stop, and overlay frames are drawn for it.
	 */
	public static long[] laneFlashTime;
	/**
	 * Indicators for the speed-up (A, drop pose of kind 1) and freeze (B, drop pose of kind 2)
	 * effects, drawn in the top corners while they run.
	 */
	public static Sprite nutSpriteA;
	public static Sprite nutSpriteB;
	/**
	 * Set by a restart after a miss and cleared by the next catch; it holds the hero on frame 3.
	 */
	public static boolean retrying;
	/**
	 * Next time the idle flicker fires. The hero shows frame 0 until then, then frame 2 for 100
	 * ms, and the deadline moves 6 s ahead.
	 */
	public static long penaltyEnd;

	/**
	 * Advances the current state by one frame. Key flags are consumed with KeyInput.resetKeys as
	 * they are handled, so each press acts once.
	 */
	public static void update() {
		switch (state) {
			case 0:
				// Setup builds the pause menu with on/off sub-choices for sound and vibration, and
				// a two-item confirmation menu shared by the quit and exit states, before
				// restoring saved progress.
				loadTiles();
				mainMenu = new ItemList(new TextLabel[]{GameManager.sprites[18],
						GameManager.sprites[23], GameManager.sprites[4],
						GameManager.sprites[83], GameManager.sprites[271]});
				mainMenu.setOffset(-1, -2);
				mainMenu.setSubItems(0, new TextLabel[]{GameManager.sprites[20],
						GameManager.sprites[21]});
				mainMenu.setSubSelection(0, GameConfig2.soundOn ? 0 : 1);
				mainMenu.setSubItems(1, new TextLabel[]{GameManager.sprites[20],
						GameManager.sprites[21]});
				mainMenu.setSubSelection(1, GameConfig2.vibrationOn ? 0 : 1);
				secondaryMenu = new ItemList(new TextLabel[]{
						GameManager.sprites[9], GameManager.sprites[10]});
				secondaryMenu.setAttached(GameManager.sprites[11]);
				secondaryMenu.setOffset(-1, -2);
				loadGame();
				scoreLabelX = (short) (GameConfig2.screenWidth >> 1);
				hudY = (short) (GameManager.barHeight << 1);
				slotWidth = GameManager.guiSheet.getFrameWidth(20);
				// A record saved from the exit confirmation reloads as state 7 and resumes as
				// play; menu states 4 to 6 reopen as they were.
				if (state == 0 || state == 7) {
					state = 1;
				}

				// Runs the restored state once, after which control falls into the play code
				// regardless of which state was restored.
				update();
				// The record written here holds one life fewer than the running game, so a stop
				// before the next save reloads with that life lost.
				--lives;
				saveGame();
				++lives;
				// falls through into the running state
			case 1:
				// Keys 1, 4 and 7 (codes 49, 52, 55) pick the left lanes top to bottom; keys 3, 6
				// and 9 (51, 54, 57) pick the right lanes.
				if (KeyInput.lastKey == 49) {
					KeyInput.resetKeys();
					if (heroLane != 0) {
						heroLane = 0;
						applyHeroLane();
					}
				}

				if (KeyInput.lastKey == 52) {
					KeyInput.resetKeys();
					if (heroLane != 1) {
						heroLane = 1;
						applyHeroLane();
					}
				}

				if (KeyInput.lastKey == 55 && laneCounts[level] == 6) {
					KeyInput.resetKeys();
					if (heroLane != 2) {
						heroLane = 2;
						applyHeroLane();
					}
				}

				if (KeyInput.lastKey == 51) {
					KeyInput.resetKeys();
					if (heroLane != 3) {
						heroLane = 3;
						applyHeroLane();
					}
				}

				if (KeyInput.lastKey == 54) {
					KeyInput.resetKeys();
					if (heroLane != 4) {
						heroLane = 4;
						applyHeroLane();
					}
				}

				if (KeyInput.lastKey == 57) {
					KeyInput.resetKeys();
					if (heroLane != 5 && laneCounts[level] == 6) {
						heroLane = 5;
						applyHeroLane();
					}
				}

				// Left and right cross between the columns within a row.
				if (KeyInput.leftHeld) {
					KeyInput.resetKeys();
					if (heroLane == 5) {
						heroLane = 2;
						applyHeroLane();
					} else if (heroLane == 4) {
						heroLane = 1;
						applyHeroLane();
					} else if (heroLane == 3) {
						heroLane = 0;
						applyHeroLane();
					}
				}

				if (KeyInput.rightHeld) {
					KeyInput.resetKeys();
					if (heroLane == 2) {
						heroLane = 5;
						applyHeroLane();
					} else if (heroLane == 1) {
						heroLane = 4;
						applyHeroLane();
					} else if (heroLane == 0) {
						heroLane = 3;
						applyHeroLane();
					}
				}

				// Up and down move within a column. Down into the bottom row is allowed only on
				// six-lane levels.
				if (KeyInput.upHeld) {
					KeyInput.resetKeys();
					if (heroLane == 2) {
						heroLane = 1;
						applyHeroLane();
					} else if (heroLane == 1) {
						heroLane = 0;
						applyHeroLane();
					} else if (heroLane == 5) {
						heroLane = 4;
						applyHeroLane();
					} else if (heroLane == 4) {
						heroLane = 3;
						applyHeroLane();
					}
				}

				if (KeyInput.downHeld) {
					KeyInput.resetKeys();
					if (heroLane == 0) {
						heroLane = 1;
						applyHeroLane();
					} else if (heroLane == 1 && laneCounts[level] == 6) {
						heroLane = 2;
						applyHeroLane();
					} else if (heroLane == 3) {
						heroLane = 4;
						applyHeroLane();
					} else if (heroLane == 4 && laneCounts[level] == 6) {
						heroLane = 5;
						applyHeroLane();
					}
				}

				// Hero frame by priority: catch flash, then the restart pose, then idle. After the
				// 100 ms flicker the next flicker is set 6 s ahead.
				if (Midlet.frameStart - lastHitTime < hitGrace) {
					heroSprite.setFrame(1);
				} else if (retrying) {
					heroSprite.setFrame(3);
				} else if (Midlet.frameStart - penaltyEnd < 0L) {
					heroSprite.setFrame(0);
				} else if (Midlet.frameStart - penaltyEnd < 100L) {
					heroSprite.setFrame(2);
				} else if (heroSprite.currentFrame >= 1
						&& Midlet.frameStart - penaltyEnd > 100L) {
					penaltyEnd = Midlet.frameStart + 6000L;
				}

				// Owned workers 4 and 3 keep lanes blocked by re-stamping their block time every
				// frame: worker 4 blocks lanes 0 and 3, and worker 3 blocks lane 0 alone.
				if (CityGame.ownedWorkers[4]) {
					laneFlashTime[0] = Midlet.frameStart;
					laneFlashTime[3] = Midlet.frameStart;
				} else if (CityGame.ownedWorkers[3]) {
					laneFlashTime[0] = Midlet.frameStart;
				}

				long distance;
				byte slot;
				// At most one spawn per frame, into the first free slot. lastSpawnTime only
				// changes on success, so a blocked frame retries on the next one.
				if (Midlet.frameStart - lastSpawnTime > spawnInterval) {
					for (slot = 0; slot < enemyLane.length; ++slot) {
						if (enemyLane[slot] == -1) {
							// Math.abs of the remainder gives 0 to laneCounts-1. The inner loop
							// then tries each lane once from there. For example, with 4 lanes and
							// start 2 it tries picks 2, 3, 0, 1, which map to lanes 3, 4, 0, 1.
							byte start = (byte) Math.abs(CityGame.random.nextInt()
                                    % laneCounts[level]);

							// try each lane once, starting at a random one
							for (byte lane = start; lane < start
									+ laneCounts[level]; ++lane) {
								// The pick-to-lane map 0, 1, 3, 4, 2, 5 puts the two bottom lanes
								// last, so four-lane levels never use them.
								if (lane % laneCounts[level] == 0) {
									enemyLane[slot] = 0;
								} else if (lane % laneCounts[level] == 1) {
									enemyLane[slot] = 1;
								} else if (lane % laneCounts[level] == 2) {
									enemyLane[slot] = 3;
								} else if (lane % laneCounts[level] == 3) {
									enemyLane[slot] = 4;
								} else if (lane % laneCounts[level] == 4) {
									enemyLane[slot] = 2;
								} else if (lane % laneCounts[level] == 5) {
									enemyLane[slot] = 5;
								}

								// The first lane whose block has expired is kept; a blocked lane
								// resets the slot to -1 and the loop tries the next one.
								if (Midlet.frameStart
										- laneFlashTime[enemyLane[slot]] > (CityGame.ownedWorkers[5]
										? laneFlashDuration
										+ (laneFlashDuration >> 1) : laneFlashDuration)) {
									break;
								}

								enemyLane[slot] = -1;
							}

							// Every lane is blocked, so this frame spawns nothing.
							if (enemyLane[slot] == -1) {
								break;
							}

							++spawnCount;
							// Example for level 6 (A 14, B 30, C off, D 13): spawn 13 is kind 4,
							// 14 is kind 1, 26 is kind 4, 28 is kind 1, 30 is kind 2, and the rest
							// are kind 0.
							if (spawnIntervalA[level] != -1
									&& spawnCount % spawnIntervalA[level] == 0) {
								enemyKind[slot] = 1;
							} else if (spawnIntervalC[level] != -1
									&& spawnCount % spawnIntervalC[level] == 0) {
								enemyKind[slot] = 3;
							} else if (spawnIntervalB[level] != -1
									&& spawnCount % spawnIntervalB[level] == 0) {
								enemyKind[slot] = 2;
							} else if (spawnIntervalD[level] != -1
									&& spawnCount % spawnIntervalD[level] == 0) {
								enemyKind[slot] = 4;
							} else {
								enemyKind[slot] = 0;
							}

							if (enemyLane[slot] != 2 && enemyLane[slot] != 1
									&& enemyLane[slot] != 0) {
								enemies[slot].setSequence(frameTable[enemyKind[slot]][1]);
							} else {
								enemies[slot].setSequence(frameTable[enemyKind[slot]][0]);
							}

							// Starting on a random frame keeps enemies spawned close together from
							// animating in step.
							enemies[slot].setFrame(Math.abs(CityGame.random.nextInt()
                                    % enemies[slot].sequence.length));
							// Lane path entries 0 and 1 are the start point, 2 the y where sliding
							// turns into dropping, and 3 and 4 the catch point, all in pixels.
							enemyX[slot] = GameConfig.lanePaths[enemyLane[slot]][0] * 100;
							enemyY[slot] = GameConfig.lanePaths[enemyLane[slot]][1] * 100;
							if (enemyLane[slot] != 2 && enemyLane[slot] != 1
									&& enemyLane[slot] != 0) {
								// Speed grows with level and spawn count. For example, level 0 on
								// spawn 1 gives 26 * 201 / 250 = 20, and level 8 on spawn 100
								// gives 26 * 460 / 250 = 47.
								enemySpeed[slot] = (short) (-26
										* (200 + 20 * level + spawnCount)
										/ 250);
							} else {
								enemySpeed[slot] = (short) (26
										* (200 + 20 * level + spawnCount)
										/ 250);
							}

							// Owned worker 0 takes a tenth off the speed, truncated toward zero,
							// so 20 becomes 18.
							if (CityGame.ownedWorkers[0]) {
								enemySpeed[slot] -= enemySpeed[slot] / 10;
							}

							enemyLastMove[slot] = Midlet.frameStart;
							enemyLastAnim[slot] = Midlet.frameStart;
							lastSpawnTime = Midlet.frameStart;
							// The interval shrinks with level and spawn count, and faster after
							// 450 spawns. For example, level 0 on spawn 1 waits 500000 / 201 =
							// 2487 ms, and on spawn 450 it waits 500000 / 1100 = 454 ms.
							spawnInterval = 500000L / (200 + 20 * level
									+ spawnCount
									* (1 + spawnCount / 450));
							break;
						}
					}
				}

				for (slot = 0; slot < enemyLane.length; ++slot) {
					if (enemyLane[slot] != -1) {
						// Distance since the last move in hundredths of a pixel. Every live slot
						// stamps enemyLastMove each frame, so this is one frame's step.
						distance = (Midlet.frameStart - enemyLastMove[slot])
								* enemySpeed[slot] / 10L;
						long adjustment = 0L;
						// An active freeze halves the step and an active speed-up adds half, so
						// both together cancel out. Worker 2 makes the freeze last 1.5 times as
						// long, and worker 6 turns the speed-up off.
						if (Midlet.frameStart - lastFreezeTime < (CityGame.ownedWorkers[2]
								? freezeDuration
								+ (freezeDuration >> 1) : freezeDuration)) {
							adjustment = 0L - (distance >> 1);
						}

						if (!CityGame.ownedWorkers[6]
								&& Midlet.frameStart - lastSpeedUpTime < speedUpDuration) {
							adjustment += distance >> 1;
						}

						distance += adjustment;
						// An enemy already in its end animation only animates, once every 83 ms.
						if (enemies[slot].sequence == frameTable[enemyKind[slot]][3]) {
							if (Midlet.frameStart - enemyLastAnim[slot] > 83L) {
								enemies[slot].nextFrame();
								enemyLastAnim[slot] = Midlet.frameStart;
							}
						} else if (enemyY[slot] < GameConfig.lanePaths[enemyLane[slot]][2] * 100) {
							boolean laneFlashOver = Midlet.frameStart
									- laneFlashTime[enemyLane[slot]] > (CityGame.ownedWorkers[5]
									? laneFlashDuration
									+ (laneFlashDuration >> 1) : laneFlashDuration);
							if (laneFlashOver) {
								enemyX[slot] = (int) (enemyX[slot] + distance);
								enemyY[slot] = (int) (enemyY[slot] + Math
										.abs(distance >> 1));
							}

							if (Midlet.frameStart - enemyLastAnim[slot] > 83L) {
								if (laneFlashOver) {
									enemies[slot].nextFrame();
								}

								enemyLastAnim[slot] = Midlet.frameStart;
							}
						} else {
							// Past the turn point the enemy drops straight down, switches to the
							// one-frame pose once its slide animation reaches the last frame, and
							// gains a tenth of its speed every 100 ms.
							enemyY[slot] = (int) (enemyY[slot] + Math
									.abs(distance));
							if (enemies[slot].sequence != frameTable[enemyKind[slot]][2]
									&& enemies[slot].currentFrame == enemies[slot].sequence.length - 1) {
								enemies[slot].setSequence(frameTable[enemyKind[slot]][2]);
								enemies[slot].setFrame(0);
							}

							if (Midlet.frameStart - enemyLastBoost[slot] > 100L) {
								enemyLastBoost[slot] = Midlet.frameStart;
								enemySpeed[slot] += enemySpeed[slot] / 10;
							}

							if (Midlet.frameStart - enemyLastAnim[slot] > 83L) {
								enemies[slot].nextFrame();
								enemyLastAnim[slot] = Midlet.frameStart;
							}
						}

						// Below y 300 px, an enemy that was not caught starts its end animation,
						// with vibration and sound.
						if (enemyY[slot] > 30000
								&& enemies[slot].sequence != frameTable[enemyKind[slot]][3]) {
							Midlet.vibrate(250);
							GameManager.soundPlayer.play(8, 1);
							enemies[slot].setSequence(frameTable[enemyKind[slot]][3]);
							enemies[slot].setFrame(0);
						}

						// When the end animation finishes, a kind-4 enemy that fell past the
						// bottom is simply freed. Any other finish costs a life, including a
						// caught kind 4, which entered this animation on contact.
						if (enemies[slot].sequence == frameTable[enemyKind[slot]][3]
								&& enemies[slot].currentFrame == enemies[slot].sequence.length - 1) {
							if (enemyKind[slot] == 4 && enemyY[slot] >= 30000) {
								enemyLane[slot] = -1;
							} else {
								if (GameManager.trySetFlag((byte) 8)) {
									lastActionTime = Midlet.frameStart;
								}

								if (CityGame.buildings[CityGame.selectedBuilding].points != 2
										&& !CityGame.visitedFlags[39]
										&& GameManager.trySetFlag((byte) 34)) {
									lastActionTime = Midlet.frameStart;
								}

								// Finishing a kind 4 counts toward CityGame.phaseCounter; at 10
								// the slotE flag is set once.
								if (enemyKind[slot] == 4) {
									++CityGame.phaseCounter;
									if (CityGame.phaseCounter >= 10
											&& !GameController
													.isFlagSet(CityGame.slotE)) {
										GameController.setFlag(CityGame.slotE,
												true);
										if (GameManager.trySetFlag((byte) 54)) {
											lastActionTime = Midlet.frameStart;
										}
									}

									if (GameManager.trySetFlag((byte) 29)) {
										lastActionTime = Midlet.frameStart;
									}
								}

								// A lost life also drops every owned worker from index 3 up, while
								// workers 0 to 2 stay owned.
								--lives;

								for (byte worker = 3; worker
										< CityGame.ownedWorkers.length; ++worker) {
									CityGame.ownedWorkers[worker] = false;
								}

								// startLevel rebuilds sprites and empties every enemy slot, so the
								// fields worth keeping are saved around it and restored afterward.
								// The record saved here again holds one life fewer than the game,
								// as in setup.
								if (lives > 0) {
									// restart the level but keep the progress made so far
									byte savedLane = heroLane;
									byte savedLives = lives;
									int savedScore = score;
									short savedSpawnCount = spawnCount;
                                    short savedHits = hits;
                                    short savedSpecial = specialCount;
                                    long savedStart = startTime;
									startLevel();
									heroLane = savedLane;
									applyHeroLane();
									lives = (byte) (savedLives - 1);
									score = savedScore;
									spawnCount = savedSpawnCount;
									hits = savedHits;
									specialCount = savedSpecial;
									startTime = savedStart;
									retrying = true;
									saveGame();
									++lives;
									return;
								}

								// Out of lives. Below half the target the run is lost; otherwise
								// the building's mode only rises: target reached sets 3, 75% sets
								// 2 from 0 or 1, and anything else sets 1 from 0. Each raise adds
								// that mode's income to bestScore.
								if (score < levelTargets[level] * 50
										/ 100) {
									lastActionTime = Midlet.frameStart;
									state = 3;
									saveGame();
								} else {
									if (score >= levelTargets[level]) {
										CityGame.buildings[CityGame.selectedBuilding].mode = 3;
										GameManager.bestScore += CityGame
												.calcIncome(
														CityGame.buildings[CityGame.selectedBuilding],
														CityGame.buildings[CityGame.selectedBuilding].state,
														(byte) 3);
									} else if (score >= levelTargets[level]
											* 75
											/ 100
											&& (CityGame.buildings[CityGame.selectedBuilding].mode == 0 || CityGame.buildings[CityGame.selectedBuilding].mode == 1)) {
										CityGame.buildings[CityGame.selectedBuilding].mode = 2;
										GameManager.bestScore += CityGame
												.calcIncome(
														CityGame.buildings[CityGame.selectedBuilding],
														CityGame.buildings[CityGame.selectedBuilding].state,
														(byte) 2);
									} else if (CityGame.buildings[CityGame.selectedBuilding].mode == 0) {
										CityGame.buildings[CityGame.selectedBuilding].mode = 1;
										GameManager.bestScore += CityGame
												.calcIncome(
														CityGame.buildings[CityGame.selectedBuilding],
														CityGame.buildings[CityGame.selectedBuilding].state,
														(byte) 1);
									}

									// The building timer keeps the best score ever reached at it.
									if (CityGame.buildings[CityGame.selectedBuilding].timer < score) {
										CityGame.buildings[CityGame.selectedBuilding].timer = score;
									}

									CityGame.updateProgress();
									lastActionTime = Midlet.frameStart;
									state = 2;
									saveGame();
									GameManager.soundPlayer.play(16, 1);
								}
							}
						}

						enemyLastMove[slot] = Midlet.frameStart;
						enemies[slot].setPosition((short) (enemyX[slot] / 100),
								(short) (enemyY[slot] / 100));
						// The lane comparison comes first, so a slot freed above it (lane -1)
						// never reaches the lane path lookup. A catch needs the hero in that lane
						// and the enemy within 10 px of the catch point on both axes.
						if (heroLane == enemyLane[slot]
								&& Math.abs(enemies[slot].x - GameConfig.lanePaths[enemyLane[slot]][3]) < 10
                                && Math.abs(enemies[slot].y - GameConfig.lanePaths[enemyLane[slot]][4]) < 10
								&& enemies[slot].sequence != frameTable[enemyKind[slot]][3]) {
							lastHitTime = Midlet.frameStart;
							// Kind 0 scores 10 and counts as a hit. Kinds 1, 2 and 3 score 20 and
							// start the speed-up, the freeze or a block of that lane. Kind 4
							// scores nothing and starts the end animation that costs a life.
							if (enemyKind[slot] == 0) {
								score += 10;
								++hits;
								enemyLane[slot] = -1;
								if (GameManager.trySetFlag((byte) 7)) {
									lastActionTime = Midlet.frameStart;
								}

								retrying = false;
								GameManager.soundPlayer.play(17, 1);
							} else if (enemyKind[slot] == 3) {
								score += 20;
								laneFlashTime[enemyLane[slot]] = Midlet.frameStart;
								enemyLane[slot] = -1;
								if (GameManager.trySetFlag((byte) 28)) {
									lastActionTime = Midlet.frameStart;
								}

								retrying = false;
								GameManager.soundPlayer.play(9, 1);
							} else if (enemyKind[slot] == 1) {
								score += 20;
								lastSpeedUpTime = Midlet.frameStart;
								enemyLane[slot] = -1;
								if (GameManager.trySetFlag((byte) 26)) {
									lastActionTime = Midlet.frameStart;
								}

								retrying = false;
								GameManager.soundPlayer.play(10, 1);
							} else if (enemyKind[slot] == 2) {
								score += 20;
								lastFreezeTime = Midlet.frameStart;
								enemyLane[slot] = -1;
								if (GameManager.trySetFlag((byte) 27)) {
									lastActionTime = Midlet.frameStart;
								}

								retrying = false;
								GameManager.soundPlayer.play(11, 1);
							} else if (enemyKind[slot] == 4) {
								++specialCount;
								Midlet.vibrate(250);
								GameManager.soundPlayer.play(8, 1);
								enemies[slot].setSequence(frameTable[enemyKind[slot]][3]);
								enemies[slot].setFrame(0);
							}

							// Reaching the target ends the level at once with the top mode.
							// KeyInput.sequenceToggled[2] forces the same outcome and is cleared
							// here.
							if (score >= levelTargets[level]
									|| KeyInput.sequenceToggled[2]) {
								KeyInput.sequenceToggled[2] = false;
								CityGame.buildings[CityGame.selectedBuilding].mode = 3;
								GameManager.bestScore += CityGame
										.calcIncome(
												CityGame.buildings[CityGame.selectedBuilding],
												CityGame.buildings[CityGame.selectedBuilding].state,
												(byte) 3);

								for (byte worker = 3; worker
										< CityGame.ownedWorkers.length; ++worker) {
									CityGame.ownedWorkers[worker] = false;
								}

								if (CityGame.buildings[CityGame.selectedBuilding].timer < score) {
									CityGame.buildings[CityGame.selectedBuilding].timer = score;
								}

								CityGame.updateProgress();
								state = 2;
								saveGame();
								GameManager.soundPlayer.play(16, 1);
							}
						}
					}
				}

				// The label is rebuilt every frame so its width, and with it the centred x, follow
				// the score.
				scoreLabel = new TextLabel(String.valueOf(score));
				scoreLabelX = (short) (GameConfig2.screenWidth - scoreLabel.width >> 1);
				// Centres the row of life icons, each slotWidth+2 wide. For example, width 240,
				// slotWidth 16 and 3 lives give (240 - 54) / 2 = 93.
				statusX = (short) (GameConfig2.screenWidth - (slotWidth + 2)
						* lives >> 1);

				// A life count at or below zero while still playing ends as a loss.
				if (lives <= 0 && state == 1) {
					for (slot = 3; slot
							< CityGame.ownedWorkers.length; ++slot) {
						CityGame.ownedWorkers[slot] = false;
					}

					lastActionTime = Midlet.frameStart;
					state = 3;
					saveGame();
				} else {
					// Left soft key leaves for the city worker purchase screen (CityGame state 10)
					// and keeps this state at 1, so play continues when the game comes back here.
					if (KeyInput.leftSoftHeld) {
						KeyInput.resetKeys();
						lastActionTime = Midlet.frameStart;
						CityGame.selectedIndex = 0;
						CityGame.upgradeMode = true;
						CityGame.setState((short) 199, CityGame.workerCosts);
						CityGame.state = 10;
						return;
					}

					if (KeyInput.rightSoftHeld) {
						KeyInput.resetKeys();
						lastActionTime = Midlet.frameStart;
						state = 4;
					}

					if (GameManager.trySetFlag((byte) 6)) {
						lastActionTime = Midlet.frameStart;
					}

					if (level >= 6 && GameManager.trySetFlag((byte) 58)) {
						lastActionTime = Midlet.frameStart;
					}
				}
				break;
			// Win screen: waits for confirm or cancel, then discards the saved run and reloads the
			// city scene with its looping sound.
			case 2:
				GameManager.trySetFlag((byte) 5);
				if (!KeyInput.cancelHeld && !KeyInput.confirmHeld) {
					break;
				}

				KeyInput.resetKeys();

				try {
					RecordStore.deleteRecordStore("hunterhell");
				} catch (RecordStoreNotFoundException e) {
				} catch (RecordStoreException e) {
				}

				Loader.loadStep = 0;
				CityGame.sceneKeys = Strings.cityAssets;
				GameManager.soundPlayer.play(13, -1);
				CityGame.state = 1;
				return;
			case 3:
				if (KeyInput.cancelHeld || KeyInput.confirmHeld) {
					KeyInput.resetKeys();

					try {
						RecordStore.deleteRecordStore("hunterhell");
					} catch (RecordStoreNotFoundException e) {
					} catch (RecordStoreException e) {
					}

					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.cityAssets;
					GameManager.soundPlayer.play(13, -1);
					CityGame.state = 1;
					return;
				}
				break;
			// Pause menu: items 0 and 1 toggle sound and vibration, keeping
			// GameManager.optionsMenu in step; 2 opens the help text, 3 the quit confirmation and
			// 4 the exit confirmation.
			case 4:
				if (KeyInput.pauseHeld) {
					KeyInput.resetKeys();
					switch (mainMenu.cursor) {
						case 0:
							// The sub-choice index is 0 for on. Sounds are loaded only on the
							// first switch-on, when Device.loaded is still false.
							GameConfig2.soundOn = mainMenu.nextSubIndex(0) == 0;
							GameManager.optionsMenu.nextSubIndex(0);
							if (GameConfig2.soundOn) {
								if (!Device.loaded) {
									GameManager.soundPlayer.load(
											Strings.soundNames,
											GameConfig2.useManyPlayers,
											GameConfig2.threadPriority,
											GameConfig2.useResetPos,
											GameConfig2.enableStop);
								}
							}
							break;
						case 1:
							GameConfig2.vibrationOn = mainMenu.nextSubIndex(1) == 0;
							GameManager.optionsMenu.nextSubIndex(2);
							if (GameConfig2.vibrationOn) {
								Midlet.vibrate(500);
							}
							break;
						case 2:
							state = 5;
							break;
						case 3:
							state = 6;
							break;
						case 4:
							state = 7;
					}
				} else {
					if (KeyInput.downHeld) {
						KeyInput.resetKeys();
						if (Midlet.frameStart - lastInputTime > 300L) {
							lastInputTime = Midlet.frameStart;
							mainMenu.moveNext();
						}
						break;
					}

					if (KeyInput.upHeld) {
						KeyInput.resetKeys();
						if (Midlet.frameStart - lastInputTime > 300L) {
							lastInputTime = Midlet.frameStart;
							mainMenu.movePrev();
						}
						break;
					}
				}

				// Cancel resumes play after shifting every timer by the time since lastActionTime,
				// so effects, blocks and spawns continue where they stopped.
				lastInputTime = 0L;
				if (KeyInput.cancelHeld) {
					KeyInput.resetKeys();
					shiftTimers(Midlet.frameStart - lastActionTime);
					state = 1;
				}
				// falls through into the options state
			case 5:
				// Help text: up and down scroll the wrapped text, and cancel goes back to the
				// pause menu.
				if (KeyInput.upHeld) {
					KeyInput.resetKeys();
					GameManager.sprites[286].scroll(false);
				} else if (KeyInput.downHeld) {
					KeyInput.resetKeys();
					GameManager.sprites[286].scroll(true);
				} else if (KeyInput.cancelHeld) {
					KeyInput.resetKeys();
					state = 4;
				}
				break;
			// Quit confirmation: item 0 abandons the run without a result, deleting the save and
			// dropping workers from index 3 up; item 1 returns to the pause menu.
			case 6:
				if (KeyInput.pauseHeld) {
					KeyInput.resetKeys();
					switch (secondaryMenu.cursor) {
						case 0:
							try {
								RecordStore.deleteRecordStore("hunterhell");
							} catch (RecordStoreNotFoundException e) {
							} catch (RecordStoreException e) {
							}

							for (byte worker = 3; worker
									< CityGame.ownedWorkers.length; ++worker) {
								CityGame.ownedWorkers[worker] = false;
							}

							Loader.loadStep = 0;
							CityGame.sceneKeys = Strings.cityAssets;
							GameManager.soundPlayer.play(13, -1);
							CityGame.state = 1;
							break;
						case 1:
							state = 4;
					}
				} else {
					if (KeyInput.downHeld) {
						KeyInput.resetKeys();
						if (Midlet.frameStart - lastInputTime > 300L) {
							lastInputTime = Midlet.frameStart;
							secondaryMenu.moveNext();
						}
						break;
					}

					if (KeyInput.upHeld) {
						KeyInput.resetKeys();
						if (Midlet.frameStart - lastInputTime > 300L) {
							lastInputTime = Midlet.frameStart;
							secondaryMenu.movePrev();
						}
						break;
					}
				}

				lastInputTime = 0L;
				if (KeyInput.cancelHeld) {
					KeyInput.resetKeys();
					shiftTimers(Midlet.frameStart - lastActionTime);
					state = 1;
				}
				break;
			// Exit confirmation: item 0 saves with state 7, which setup later turns back into
			// play, and stops the MIDlet.
			case 7:
				if (KeyInput.pauseHeld) {
					KeyInput.resetKeys();
					switch (secondaryMenu.cursor) {
						case 0:
							saveGame();
							Loader.loadStep = 0;
							CityGame.sceneKeys = Strings.hAssets;
							CityGame.state = 16;
							Midlet.stopRunning();
							break;
						case 1:
							state = 4;
					}
				} else {
					if (KeyInput.downHeld) {
						KeyInput.resetKeys();
						if (Midlet.frameStart - lastInputTime > 300L) {
							lastInputTime = Midlet.frameStart;
							secondaryMenu.moveNext();
						}
						break;
					}

					if (KeyInput.upHeld) {
						KeyInput.resetKeys();
						if (Midlet.frameStart - lastInputTime > 300L) {
							lastInputTime = Midlet.frameStart;
							secondaryMenu.movePrev();
						}
						break;
					}
				}

				lastInputTime = 0L;
				if (KeyInput.cancelHeld) {
					KeyInput.resetKeys();
					shiftTimers(Midlet.frameStart - lastActionTime);
					state = 1;
				}
				break;
			default:
				return;
		}

	}

	/**
	 * Adds the pause length to every stored timestamp, so each "now minus timestamp" check sees
	 * the same elapsed time as when play stopped. pausedTime and lastInputTime are left unchanged.
	 */
	public static void shiftTimers(long delta) {
		lastSpeedUpTime += delta;
		lastHitTime += delta;
		lastFreezeTime += delta;

		byte index;
		for (index = 0; index < enemyLastBoost.length; ++index) {
			enemyLastBoost[index] += delta;
		}

		lastSpawnTime += delta;

		for (index = 0; index < enemyLastAnim.length; ++index) {
			enemyLastAnim[index] += delta;
		}

		for (index = 0; index < enemyLastMove.length; ++index) {
			enemyLastMove[index] += delta;
		}

		for (index = 0; index < laneFlashTime.length; ++index) {
			laneFlashTime[index] += delta;
		}

		startTime += delta;
		lastActionTime += delta;
		penaltyEnd += delta;
	}

	/**
	 * Resets the level counters and builds fresh sprites and enemy arrays for the current level.
	 * Callers restore any state they want to keep afterward.
	 */
	private static void startLevel() {
		score = 0;
		lives = 3;
		spawnCount = 0;
		hits = 0;
		specialCount = 0;
		// Owned worker 1 adds a fourth starting life.
		if (CityGame.ownedWorkers[1]) {
			++lives;
		}

		Image bgImage = Loader.loadImage("h_bg");
		backgroundSprite = new Sprite(bgImage, bgFrames, bgAnims);
		bgTileWidth = (byte) backgroundSprite
				.getFrameWidth(backgroundFrames[level]);
		Image heroImage = Loader.loadImage("h_hero");
		heroSprite = new Sprite(heroImage, heroFrames, heroAnims);
		heroLane = 4;
		applyHeroLane();
		// The hero starts in lane 4, the right column's middle row.
		heroSprite.setPosition((short) 177, (short) 277);
		Image nutImage = Loader.loadImage("h_nuts");
		nutSpriteA = new Sprite(nutImage, nutFrames, nutAnims);
		// The indicators are placed half a frame in from the top-left and top-right corners.
		nutSpriteA.setSequence(frameTable[1][2]);
		nutSpriteA.frameWidth = nutSpriteA.getFrameWidth(0);
		nutSpriteA.frameHeight = nutSpriteA.getFrameHeight(0);
		nutSpriteA.setPosition(
				(short) (nutSpriteA.frameWidth >> 1),
				(short) (nutSpriteA.frameHeight >> 1));
		nutSpriteB = new Sprite(nutImage, nutFrames, nutAnims);
		nutSpriteB.setSequence(frameTable[2][2]);
		nutSpriteB.frameWidth = nutSpriteB.getFrameWidth(0);
		nutSpriteB.frameHeight = nutSpriteB.getFrameHeight(0);
		nutSpriteB.setPosition(
				(short) (GameConfig2.screenWidth - (nutSpriteB.frameWidth >> 1)),
				(short) (nutSpriteB.frameHeight >> 1));
		// Twenty enemy slots, all starting free. Every per-slot array must keep this length, since
		// loadGame and saveGame loop to exactly 20.
		enemies = new Sprite[20];
		enemyLane = new byte[20];

		for (byte slot = 0; slot < enemyLane.length; ++slot) {
			enemies[slot] = new Sprite(nutImage, nutFrames, nutAnims);
			enemyLane[slot] = -1;
		}

		enemyKind = new byte[20];
		enemyLastAnim = new long[20];
		enemyLastMove = new long[20];
		enemyLastBoost = new long[20];
		// A zero block time and a zero lastSpawnTime lie far in the past of the frame clock, so no
		// lane starts blocked and the first spawn comes at once.
		laneFlashTime = new long[GameConfig.lanePaths.length];
		enemyX = new int[20];
		enemyY = new int[20];
		enemySpeed = new short[20];
		lastHitTime = 0L;
		lastFreezeTime = 0L;
		lastSpeedUpTime = 0L;
		startTime = Midlet.frameStart;
		pausedTime = 0L;
		retrying = false;
		penaltyEnd = Midlet.frameStart + 6000L;
		hitsLabel = null;
		specialLabel = null;
		timeLabel = null;
		bonusLabel = null;
		lastSpawnTime = 0L;
		spawnInterval = 500000L / (250 + spawnCount);
	}

	// Timestamps are saved as the time elapsed since them.
	private static void loadGame() {
		// Each saved timestamp is stored as the time elapsed since it and turned back into now
		// minus that elapsed time, so timers continue across a restart of the app.
		RecordStore store = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream input = null;

		try {
			try {
				// Opening without creating fails when no save exists, and a fresh level is started
				// instead.
				store = RecordStore.openRecordStore("hunterhell", false);
			} catch (Exception e) {
				startLevel();
			}

			if (store != null) {
				byte[] record = store.getRecord(1);
				byteStream = new ByteArrayInputStream(record);
				input = new DataInputStream(byteStream);
				state = input.readByte();
				level = input.readByte();
				// startLevel needs the saved level before it can pick frames, and it allocates the
				// arrays the rest of the record is read into. The read order must match saveGame
				// field for field.
				startLevel();
				spawnCount = input.readShort();
				hits = input.readShort();
				specialCount = input.readShort();
				startTime = Midlet.frameStart - input.readLong();
				pausedTime = Midlet.frameStart - input.readLong();
				lives = input.readByte();
				scoreLabelX = input.readShort();
				statusX = input.readShort();
				lastActionTime = Midlet.frameStart - input.readLong();
				lastInputTime = Midlet.frameStart - input.readLong();
				score = input.readInt();
				heroLane = input.readByte();
				applyHeroLane();

				byte slot;
				for (slot = 0; slot < 20; ++slot) {
					enemyX[slot] = input.readInt();
					enemyY[slot] = input.readInt();
					enemyLane[slot] = input.readByte();
					enemyKind[slot] = input.readByte();
					enemySpeed[slot] = input.readShort();
					enemyLastAnim[slot] = Midlet.frameStart - input.readLong();
					enemyLastMove[slot] = Midlet.frameStart - input.readLong();
					enemyLastBoost[slot] = Midlet.frameStart - input.readLong();
					// The saved 0 to 3 picks the frameTable row, restoring the sequence identity
					// that marks the enemy's phase.
					byte sequenceIndex = input.readByte();
					enemies[slot].setSequence(frameTable[enemyKind[slot]][sequenceIndex]);
					enemies[slot].currentFrame = input.readShort();
				}

				spawnInterval = input.readLong();
				lastSpawnTime = Midlet.frameStart - input.readLong();
				lastFreezeTime = Midlet.frameStart - input.readLong();
				lastSpeedUpTime = Midlet.frameStart - input.readLong();
				lastHitTime = Midlet.frameStart - input.readLong();

				for (slot = 0; slot < laneFlashTime.length; ++slot) {
					laneFlashTime[slot] =
							Midlet.frameStart - input.readLong();
				}

				retrying = input.readBoolean();
				penaltyEnd = Midlet.frameStart - input.readLong();
				// A save made from a menu has its timers shifted by the time between entering the
				// menu and saving, so that span is not counted once play resumes.
				if (state == 4 || state == 7 || state == 6 || state == 5) {
					shiftTimers(Midlet.frameStart - lastActionTime);
				}
			}
		} catch (Exception e) {
			;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				;
			}

			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				;
			}

			try {
				if (byteStream != null) {
					byteStream.close();
				}
			} catch (Exception e) {
				;
			}

			System.gc();
		}

	}

	/**
	 * Writes the run to record 1 of "hunterhell" in the order loadGame reads it. From the result
	 * states it instead deletes the store and saves the city progress.
	 */
	private static void saveGame() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteStream);
		RecordStore store = null;
		byte[] record = null;
		if (state != 3 && state != 2) {
			try {
				output.writeByte(state);
				output.writeByte(level);
				output.writeShort(spawnCount);
				output.writeShort(hits);
				output.writeShort(specialCount);
				output.writeLong(Midlet.frameStart - startTime);
				output.writeLong(Midlet.frameStart - pausedTime);
				output.writeByte(lives);
				output.writeShort(scoreLabelX);
				output.writeShort(statusX);
				output.writeLong(Midlet.frameStart - lastActionTime);
				output.writeLong(Midlet.frameStart - lastInputTime);
				output.writeInt(score);
				output.writeByte(heroLane);

				byte slot;
				for (slot = 0; slot < 20; ++slot) {
					output.writeInt(enemyX[slot]);
					output.writeInt(enemyY[slot]);
					output.writeByte(enemyLane[slot]);
					output.writeByte(enemyKind[slot]);
					output.writeShort(enemySpeed[slot]);
					output.writeLong(Midlet.frameStart - enemyLastAnim[slot]);
					output.writeLong(Midlet.frameStart - enemyLastMove[slot]);
					output.writeLong(Midlet.frameStart - enemyLastBoost[slot]);
					// Sequences are compared by reference to frameTable rows; anything that is not
					// row 0, 1 or 2 is stored as the end animation.
					if (enemies[slot].sequence == frameTable[enemyKind[slot]][0]) {
						output.writeByte(0);
					} else if (enemies[slot].sequence == frameTable[enemyKind[slot]][1]) {
						output.writeByte(1);
					} else if (enemies[slot].sequence == frameTable[enemyKind[slot]][2]) {
						output.writeByte(2);
					} else {
						output.writeByte(3);
					}

					output.writeShort(enemies[slot].currentFrame);
				}

				output.writeLong(spawnInterval);
				output.writeLong(Midlet.frameStart - lastSpawnTime);
				output.writeLong(Midlet.frameStart - lastFreezeTime);
				output.writeLong(Midlet.frameStart - lastSpeedUpTime);
				output.writeLong(Midlet.frameStart - lastHitTime);

				for (slot = 0; slot < laneFlashTime.length; ++slot) {
					output.writeLong(Midlet.frameStart - laneFlashTime[slot]);
				}

				output.writeBoolean(retrying);
				output.writeLong(Midlet.frameStart - penaltyEnd);
				record = byteStream.toByteArray();
				store = RecordStore.openRecordStore("hunterhell", true);

				try {
					// setRecord fails when the store has no record 1 yet. The first addRecord in a
					// new store then receives id 1.
					store.setRecord(1, record, 0, record.length);
				} catch (Exception e) {
					try {
						store.addRecord(record, 0, record.length);
					} catch (Exception e2) {
						;
					}
				}
			} catch (Exception e) {
				;
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (Exception e) {
					;
				}

				try {
					output.close();
				} catch (Exception e) {
					;
				}

				try {
					byteStream.close();
				} catch (Exception e) {
					;
				}

				System.gc();
			}

		} else {
			try {
				RecordStore.deleteRecordStore("hunterhell");
			} catch (RecordStoreNotFoundException e) {
			} catch (RecordStoreException e) {
			}

			// CityGame.state is set to 2 just for the city save and then to 20.
			CityGame.state = 2;
			GameController.saveToStore(false);
			CityGame.state = 20;
		}
	}

	private static void loadTiles() {
		try {
			// Tables are read once; the order must match the layout of h.bin: background, hero,
			// then nut frames, each as a rectangle matrix followed by animation tables.
			if (heroFrames == null) {
				DataInputStream input;
				bgFrames = Loader.readShortMatrix(
						input = new DataInputStream(Midlet.getResourceStream(
								"/res/h.bin")));
				bgAnims = Loader.readShortCube(input);
				heroFrames = Loader.readShortMatrix(input);
				heroAnims = Loader.readShortCube(input);
				nutFrames = Loader.readShortMatrix(input);
				nutAnims = Loader.readShortCube(input);
				input.close();
			}
		} catch (Exception e) {
			Loader.logError("In load: h.bin");
		}

	}

	/**
	 * Returns the same asset key array that the exit path installs as CityGame.sceneKeys.
	 */
	public static String[] getMenuLabels() {
		return Strings.hAssets;
	}

	/**
	 * Drops the image references so they can be collected; the sprites stay allocated and must be
	 * rebuilt by startLevel before they are painted again.
	 */
	public static void releaseSprites() {
        if (backgroundSprite != null) {
            backgroundSprite.image = null;
        }

        if (heroSprite != null) {
            heroSprite.image = null;
        }

        byte index;
        if (enemies != null) {
            for (index = 0; index < enemies.length; ++index) {
                if (enemies[index] != null) {
                    enemies[index].image = null;
                }
            }
        }

        if (nutSpriteA != null) {
            nutSpriteA.image = null;
        }

        if (nutSpriteB != null) {
            nutSpriteB.image = null;
        }

    }

	/**
	 * Draws the current state; every state except setup paints the playfield first.
	 */
	public static void render(Graphics graphics) {
		boolean compact;
		switch (state) {
			case 0:
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameConfig2.screenWidth,
						GameConfig2.screenHeight);
				return;
			case 1:
				drawBackground(graphics);
				// During play, guiSheet frames 12 and 30 are drawn at the bottom-right and
				// bottom-left corners.
				GameManager.guiSheet.setFrame(12);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(GameConfig2.screenWidth,
						GameConfig2.screenHeight);
				GameManager.guiSheet.paint(graphics);
				GameManager.guiSheet.setFrame(30);
				GameManager.guiSheet.setPosition((short) 0,
						GameConfig2.screenHeight);
				GameManager.guiSheet.paint(graphics);
				break;
			// Win screen: the panel grows toward a target height, and the compact layout is used
			// while it is still below that height.
			case 2:
				drawBackground(graphics);
				GameManager
						.setPosition((short) (TextLabel.lineHeight * 8
								+ (TextLabel.lineHeight >> 1)
								+ GameManager.panelWidth));
				GameManager.paintGrid(graphics);
				compact = GameManager.currentPosition < TextLabel.lineHeight
						* 8 + (TextLabel.lineHeight >> 1)
						+ GameManager.panelWidth;
				// The labels are built once per level, since startLevel nulls them. The time is
				// shown as MM:SS; for example, 125000 ms gives 2 min 5 s, shown as "02:05". The
				// bonus uses the same thresholds as the result logic without its mode conditions.
				if (hitsLabel == null) {
					hitsLabel = new TextLabel(String.valueOf(hits));
					specialLabel = new TextLabel(String.valueOf(specialCount));
					long seconds = (Midlet.frameStart - startTime) / 1000L % 60L;
					long minutes = (Midlet.frameStart - startTime) / 1000L / 60L;
					timeLabel = new TextLabel(
							(minutes < 10L ? "0" + minutes : "" + minutes)
									+ (seconds < 10L ? ":0" + seconds : ":" + seconds));
					short bonus;
					if (score >= levelTargets[level]) {
						bonus = CityGame
								.calcIncome(
										CityGame.buildings[CityGame.selectedBuilding],
										CityGame.buildings[CityGame.selectedBuilding].state,
										(byte) 3);
					} else if (score >= levelTargets[level] * 75 / 100) {
						bonus = CityGame
								.calcIncome(
										CityGame.buildings[CityGame.selectedBuilding],
										CityGame.buildings[CityGame.selectedBuilding].state,
										(byte) 2);
					} else {
						bonus = CityGame
								.calcIncome(
										CityGame.buildings[CityGame.selectedBuilding],
										CityGame.buildings[CityGame.selectedBuilding].state,
										(byte) 1);
					}

					if (bonus > 0) {
						bonusLabel = new TextLabel("+" + bonus);
					}
				}

				GameManager.sprites[95].draw(graphics, -199,
						GameManager.topOffset + TextLabel.lineHeight);
				GameManager.sprites[96].draw(graphics, (GameConfig2.screenWidth >> 1)
						- GameManager.sprites[96].width,
						GameManager.topOffset + TextLabel.lineHeight * 2
								+ (TextLabel.lineHeight >> 1));
				hitsLabel
						.draw(graphics, (GameConfig2.screenWidth >> 1)
										+ TextLabel.padding,
								GameManager.topOffset + TextLabel.lineHeight
										* 2 + (TextLabel.lineHeight >> 1));
				GameManager.sprites[97].draw(graphics, (GameConfig2.screenWidth >> 1)
						- GameManager.sprites[97].width,
						GameManager.topOffset + TextLabel.lineHeight * 3
								+ (TextLabel.lineHeight >> 1)
								+ (TextLabel.lineHeight >> 2));
				specialLabel
						.draw(graphics, (GameConfig2.screenWidth >> 1)
										+ TextLabel.padding,
								GameManager.topOffset + TextLabel.lineHeight
										* 3 + (TextLabel.lineHeight >> 1)
										+ (TextLabel.lineHeight >> 2));
				GameManager.sprites[98].draw(graphics, (GameConfig2.screenWidth >> 1)
						- GameManager.sprites[98].width,
						GameManager.topOffset + TextLabel.lineHeight * 5);
				timeLabel
						.draw(graphics, (GameConfig2.screenWidth >> 1)
								+ TextLabel.padding, GameManager.topOffset
								+ TextLabel.lineHeight * 5);
				graphics.setColor(16777215);
				graphics.drawLine(GameConfig2.screenWidth >> 2,
						GameManager.topOffset + TextLabel.lineHeight * 6
								+ (TextLabel.lineHeight >> 2),
						GameConfig2.screenWidth - (GameConfig2.screenWidth >> 2),
						GameManager.topOffset + TextLabel.lineHeight * 6
								+ (TextLabel.lineHeight >> 2));
				// The rating icon is frame 21 for the target, 22 for 75% and 23 below that.
				if (score >= levelTargets[level]) {
					GameManager.guiSheet.setFrame(21);
				} else if (score >= levelTargets[level] * 75 / 100) {
					GameManager.guiSheet.setFrame(22);
				} else {
					GameManager.guiSheet.setFrame(23);
				}

				GameManager.guiSheet.transform = 0;
				if (compact) {
					GameManager.sprites[99].draw(graphics,
							(GameConfig2.screenWidth >> 1)
									- GameManager.sprites[99].width,
							GameManager.topOffset + TextLabel.lineHeight * 7);
					GameManager.guiSheet.setPosition(
							(short) ((GameConfig2.screenWidth >> 1)
									+ TextLabel.padding + (GameManager.panelWidth >> 1)),
							(short) (GameManager.topOffset
									+ TextLabel.lineHeight * 6 + (TextLabel.lineHeight >> 1)));
					GameManager.guiSheet.paint(graphics);
					if (bonusLabel != null) {
						bonusLabel.draw(
								graphics,
								GameManager.guiSheet.x
										+ (GameManager.panelWidth >> 1)
										+ TextLabel.padding,
								GameManager.topOffset + TextLabel.lineHeight
										* 7);
						GameManager.guiSheet.setFrame(16);
						GameManager.guiSheet.setPosition(
								(short) (GameManager.guiSheet.x
										+ (GameManager.panelWidth >> 1)
										+ (TextLabel.padding << 1)
										+ bonusLabel.width + (GameManager.textWidth >> 1)),
								(short) (GameManager.topOffset
										+ TextLabel.lineHeight * 7 + (GameManager.textWidth >> 1)));
						GameManager.guiSheet.paint(graphics);
					}
				} else {
					GameManager.sprites[99].draw(graphics, -199,
							GameManager.topOffset + TextLabel.lineHeight * 6
									+ (TextLabel.lineHeight >> 1));
					if (bonusLabel != null) {
						GameManager.guiSheet
								.setPosition(
										(short) (GameConfig2.screenWidth
												- (TextLabel.padding << 1)
												- bonusLabel.width
												- (GameManager.textWidth >> 1)
												- (GameManager.panelWidth >> 1) >> 1),
										(short) (GameManager.topOffset
												+ TextLabel.lineHeight * 8 + (GameManager.panelWidth >> 1)));
						GameManager.guiSheet.paint(graphics);
						bonusLabel.draw(
								graphics,
								GameManager.guiSheet.x
										+ (GameManager.panelWidth >> 1)
										+ TextLabel.padding,
								GameManager.topOffset
										+ TextLabel.lineHeight
										* 8
										+ (GameManager.panelWidth - TextLabel.lineHeight >> 1));
						GameManager.guiSheet.setFrame(16);
						GameManager.guiSheet.setPosition(
								(short) (GameManager.guiSheet.x
										+ (GameManager.panelWidth >> 1)
										+ (TextLabel.padding << 1)
										+ bonusLabel.width + (GameManager.textWidth >> 1)),
								(short) (GameManager.topOffset
										+ TextLabel.lineHeight * 8
										+ (GameManager.textWidth >> 1) + (GameManager.panelWidth - GameManager.textWidth >> 1)));
						GameManager.guiSheet.paint(graphics);
					} else {
						GameManager.guiSheet.setPosition(
								(short) (GameConfig2.screenWidth >> 1),
								(short) (GameManager.topOffset
										+ TextLabel.lineHeight * 8 + (GameManager.panelWidth >> 1)));
						GameManager.guiSheet.paint(graphics);
					}
				}

				GameManager.paintBars(graphics, -1, 13);
				break;
			// Loss screen: message 93 centred vertically in the smallest panel.
			case 3:
				drawBackground(graphics);
				GameManager.setPosition(GameManager.minPosition);
				GameManager.paintGrid(graphics);
				GameManager.sprites[93].draw(graphics, -199,
						GameManager.topOffset + (GameManager.currentPosition - TextLabel.lineHeight >> 1));
				GameManager.paintBars(graphics, -1, 13);
				break;
			case 4:
				drawBackground(graphics);
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(graphics);
				mainMenu.draw(graphics);
				GameManager.paintBars(graphics, 7, 8);
				break;
			// Help text is laid out once, when its line count is still 0, to the panel width and
			// height.
			case 5:
                drawBackground(graphics);
                GameManager.setPosition(GameManager.maxPosition);
                GameManager.paintGrid(graphics);
                GameManager.sprites[4].draw(graphics, -199, GameManager.topOffset + TextLabel.lineHeight);
                if (GameManager.sprites[286].lineCount == 0) {
                    GameManager.sprites[286].layout(GameConfig2.screenWidth - (GameManager.sideMargin << 1) - (TextLabel.padding << 1), GameManager.currentPosition - TextLabel.lineHeight * 3);
                }

                GameManager.sprites[286].drawWrapped(graphics, GameManager.sideMargin + TextLabel.padding, GameManager.topOffset + (TextLabel.lineHeight << 1) + (TextLabel.lineHeight >> 1), true);
                GameManager.paintBars(graphics, -1, 8);
                break;
            // States 6 and 7 share the confirmation menu and its attached prompt.
            case 6:
            case 7:
                drawBackground(graphics);
                GameManager.setPosition((short) (TextLabel.fontHeight * 6));
                GameManager.paintGrid(graphics);
                secondaryMenu.draw(graphics);
                GameManager.paintBars(graphics, 7, 8);
		}

	}

	/**
	 * Lanes 0 to 2 draw the hero mirrored (transform 2) and lanes 3 to 5 unmirrored; lane modulo 3
	 * chooses the top, middle or bottom frame sequence.
	 */
	private static void applyHeroLane() {
		switch (heroLane) {
			case 0:
				heroSprite.transform = 2;
				heroSprite.setSequence(laneSeqTop);
				break;
			case 1:
				heroSprite.transform = 2;
				heroSprite.setSequence(laneSeqMiddle);
				break;
			case 2:
				heroSprite.transform = 2;
				heroSprite.setSequence(laneSeqBottom);
				break;
			case 3:
				heroSprite.transform = 0;
				heroSprite.setSequence(laneSeqTop);
				break;
			case 4:
				heroSprite.transform = 0;
				heroSprite.setSequence(laneSeqMiddle);
				break;
			case 5:
				heroSprite.transform = 0;
				heroSprite.setSequence(laneSeqBottom);
		}

	}

	/**
	 * Paints back to front: the tiled background, the lane frame mirrored across both halves, the
	 * block overlays, the hero and enemies, then the foreground and its block overlays, and
	 * finally the HUD.
	 */
	public static void drawBackground(Graphics g) {
		backgroundSprite.setFrame(backgroundFrames[level]);
		backgroundSprite.transform = 0;
		// One extra tile covers the remainder of the width. For example, width 240 with 50 px
		// tiles draws 5 tiles, covering 250.
		short tileCount = (short) (GameConfig2.screenWidth / bgTileWidth + 1);

		for (short i = 0; i < tileCount; ++i) {
			backgroundSprite.setPosition((short) (i * bgTileWidth), (short) 0);
			backgroundSprite.paint(g);
		}

		// Frame 10 is the four-lane layout and frame 0 the six-lane one; each is drawn once plain
		// at the left edge and once mirrored at the right.
		backgroundSprite.setFrame(laneCounts[level] == 4 ? 10 : 0);
		backgroundSprite.transform = 0;
		backgroundSprite.setPosition((short) 0, (short) 0);
		backgroundSprite.paint(g);
		backgroundSprite.transform = 2;
		backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
		backgroundSprite.paint(g);
		// Blocked lanes get overlay frames 14 to 16 for rows top to bottom: plain for lanes 0 to
		// 2, mirrored for lanes 3 to 5. The foreground pass below does the same with frames 7 to
		// 9.
		if (Midlet.frameStart
				- laneFlashTime[0] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(14);
			backgroundSprite.transform = 0;
			backgroundSprite.setPosition((short) 0, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[1] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(15);
			backgroundSprite.transform = 0;
			backgroundSprite.setPosition((short) 0, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[2] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(16);
			backgroundSprite.transform = 0;
			backgroundSprite.setPosition((short) 0, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[3] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(14);
			backgroundSprite.transform = 2;
			backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[4] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(15);
			backgroundSprite.transform = 2;
			backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[5] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(16);
			backgroundSprite.transform = 2;
			backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
			backgroundSprite.paint(g);
		}

		heroSprite.paint(g);

		for (byte slot = 0; slot < enemies.length; ++slot) {
			if (enemyLane[slot] != -1 && enemies[slot] != null) {
				enemies[slot].paint(g);
			}
		}

		backgroundSprite.setFrame(frameIndices[level]);
		backgroundSprite.transform = 0;
		backgroundSprite.setPosition((short) 0, (short) 0);
		backgroundSprite.paint(g);
		backgroundSprite.transform = 2;
		backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
		backgroundSprite.paint(g);
		if (Midlet.frameStart
				- laneFlashTime[0] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(7);
			backgroundSprite.transform = 0;
			backgroundSprite.setPosition((short) 0, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[1] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(8);
			backgroundSprite.transform = 0;
			backgroundSprite.setPosition((short) 0, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[2] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(9);
			backgroundSprite.transform = 0;
			backgroundSprite.setPosition((short) 0, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[3] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(7);
			backgroundSprite.transform = 2;
			backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[4] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(8);
			backgroundSprite.transform = 2;
			backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
			backgroundSprite.paint(g);
		}

		if (Midlet.frameStart - laneFlashTime[5] < (CityGame.ownedWorkers[5] ?
				laneFlashDuration + (laneFlashDuration >> 1) : laneFlashDuration)) {
			backgroundSprite.setFrame(9);
			backgroundSprite.transform = 2;
			backgroundSprite.setPosition(GameConfig2.screenWidth, (short) 0);
			backgroundSprite.paint(g);
		}

		// The progress bar spans two thirds of the width, centred; its percent is score * 100 /
		// target, for example 180 of 360 gives 50.
		CityGame.paintBar(g,
				(short) (GameConfig2.screenWidth - GameConfig2.screenWidth * 2 / 3 >> 1),
				(short) (GameManager.barHeight >> 1),
				(short) (GameConfig2.screenWidth * 2 / 3),
				(byte) (score * 100 / levelTargets[level]), true);
		// While play is live the indicators track the clock; otherwise they are measured from
		// lastActionTime, so they stay as they were when play stopped.
		if (GameManager.gameState == 12 && CityGame.state == 20 && state == 1) {
			if (Midlet.frameStart - lastSpeedUpTime < speedUpDuration) {
				nutSpriteA.paint(g);
			}

			if (Midlet.frameStart - lastFreezeTime < freezeDuration) {
                nutSpriteB.paint(g);
            }
        } else {
            if (lastActionTime - lastSpeedUpTime < speedUpDuration) {
                nutSpriteA.paint(g);
            }

            if (lastActionTime - lastFreezeTime < freezeDuration) {
                nutSpriteB.paint(g);
            }
        }

        scoreLabel.draw(g, scoreLabelX, hudY);

        // Life icons step slotWidth+2 apart from statusX, sitting 2 px above the bottom edge.
        for (byte i = 0; i < lives; ++i) {
            GameManager.guiSheet.setFrame(20);
            GameManager.guiSheet.transform = 0;
            GameManager.guiSheet.setPosition((short) (statusX + (slotWidth >> 1) + (slotWidth + 2) * i), (short) (GameConfig2.screenHeight - 2));
            GameManager.guiSheet.paint(g);
        }

    }

	static {
		// Levels 0 to 2 use four lanes and levels 3 to 8 six, with the backdrop cycling through
		// frames 4, 5 and 6.
		levelTargets = new short[]{360, 1400, 1600, 2800, 3000, 3200, 4000,
				4600, 5400};
		laneCounts = new byte[]{(byte) 4, (byte) 4, (byte) 4, (byte) 6,
				(byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6};
		backgroundFrames = new byte[]{(byte) 4, (byte) 5, (byte) 6, (byte) 4,
				(byte) 5, (byte) 6, (byte) 4, (byte) 5, (byte) 6};
		frameIndices = new byte[]{(byte) 11, (byte) 12, (byte) 13, (byte) 1,
				(byte) 2, (byte) 3, (byte) 1, (byte) 2, (byte) 3};
		spawnIntervalA = new byte[]{(byte) 30, (byte) -1, (byte) 14,
				(byte) 30, (byte) 14, (byte) 14, (byte) 14, (byte) 14,
				(byte) 14};
		spawnIntervalB = new byte[]{(byte) 30, (byte) 30, (byte) 30,
				(byte) 17, (byte) -1, (byte) 17, (byte) 30, (byte) -1,
				(byte) -1};
		spawnIntervalC = new byte[]{(byte) 30, (byte) -1, (byte) -1,
				(byte) 30, (byte) -1, (byte) 30, (byte) -1, (byte) 30,
				(byte) -1};
		spawnIntervalD = new byte[]{(byte) -1, (byte) -1, (byte) -1,
				(byte) -1, (byte) -1, (byte) -1, (byte) 13, (byte) 13,
				(byte) 13};
		state = 0;
		scoreLabel = null;
		hitsLabel = null;
		specialLabel = null;
		timeLabel = null;
		bonusLabel = null;
		lastActionTime = 0L;
		mainMenu = null;
		secondaryMenu = null;
		lastInputTime = 0L;
		heroSprite = null;
		laneSeqBottom = new short[]{(short) 2, (short) 5, (short) 8,
				(short) 11};
		laneSeqMiddle = new short[]{(short) 1, (short) 4, (short) 7,
				(short) 10};
		laneSeqTop = new short[]{(short) 0, (short) 3, (short) 6, (short) 9};
		heroLane = (byte) 5;
		backgroundSprite = null;
		// Rows 0 and 1 run through four frames twice each in opposite orders, row 2 holds a single
		// frame and row 3 is the end animation shared by every kind.
		frameTable = new short[][][]{new short[][]{new short[]{(short) 1,
						(short) 1, (short) 2, (short) 2,
						(short) 3, (short) 3, (short) 0,
						(short) 0}, new short[]{(short) 0,
						(short) 0, (short) 3,
						(short) 3, (short) 2,
						(short) 2, (short) 1,
						(short) 1}, new short[]{
						(short) 4}, new short[]{
						(short) 26,
						(short) 26, (short) 25,
						(short) 25}},
				new short[][]{new short[]{(short) 6,
						(short) 6, (short) 7,
						(short) 7, (short) 8,
						(short) 8, (short) 5,
						(short) 5}, new short[]{(short) 5,
						(short) 5, (short) 8,
						(short) 8, (short) 7,
						(short) 7, (short) 6,
						(short) 6}, new short[]{
						(short) 9}, new short[]{
						(short) 26,
						(short) 26, (short) 25,
						(short) 25}},
				new short[][]{new short[]{(short) 11,
						(short) 11, (short) 12,
						(short) 12, (short) 13,
						(short) 13, (short) 10,
						(short) 10}, new short[]{
						(short) 10,
						(short) 10, (short) 13,
						(short) 13, (short) 12,
						(short) 12, (short) 11,
						(short) 11}, new short[]{
						(short) 14}, new short[]{
						(short) 26,
						(short) 26, (short) 25,
						(short) 25}},
				new short[][]{new short[]{(short) 16,
						(short) 16, (short) 17,
						(short) 17, (short) 18,
						(short) 18, (short) 15,
						(short) 15}, new short[]{
						(short) 15,
						(short) 15, (short) 18,
						(short) 18, (short) 17,
						(short) 17, (short) 16,
						(short) 16}, new short[]{
						(short) 19}, new short[]{
						(short) 26,
						(short) 26, (short) 25,
						(short) 25}},
				new short[][]{new short[]{(short) 21,
						(short) 21, (short) 22,
						(short) 22, (short) 23,
						(short) 23, (short) 20,
						(short) 20}, new short[]{
						(short) 20,
						(short) 20, (short) 23,
						(short) 23, (short) 22,
						(short) 22, (short) 21,
						(short) 21}, new short[]{
						(short) 21}, new short[]{
						(short) 26,
						(short) 26, (short) 25,
						(short) 25}}};
		enemies = null;
		// Effect and block lengths are 10 s each; the catch flash lasts 400 ms.
		freezeDuration = 10000L;
		speedUpDuration = 10000L;
		laneFlashDuration = 10000L;
		hitGrace = 400L;
	}
}
