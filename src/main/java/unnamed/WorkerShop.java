/*
 * Runs a grid maze minigame on a fixed 7×7 board: it loads each level from a packed map resource,
 * moves a hero cell by cell under key input, and scores the run when every collectible cell is
 * cleared. All state is static and shared, with update() advancing a byte state machine once per
 * frame and render() drawing whatever that state shows. Timestamps are absolute Midlet.frameStart
 * values, so a pause is hidden by advanceTime() shifting them forward, and the save record holds
 * them as ages, not absolute times. A finished level writes its result into the selected CityGame
 * building, deletes the save record and hands control back to the city scene.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

/**
 * Never instantiated; every member is static, so the map, sprites, counters and menus belong to
 * one run at a time and stay alive between frames until loadLevel() replaces them.
 */
public final class WorkerShop
{
	/**
	 * Per-level time limits in milliseconds, indexed by level, so level must stay within 0..8;
	 * getTimeLimit() adjusts them for owned items and lost lives.
	 */
	public static final long[] levelTimeLimits = { 100000, 95000, 90000, 90000, 90000, 90000, 85000, 95000, 95000 };
	public static final byte[][] levelMapNumbers = { { 0 }, { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 }, { 10, 11, 12 }, { 13, 14, 15 }, { 16, 17, 18 }, { 19, 20, 21 }, { 22, 23, 24 } };
	
	/**
	 * Frame-loop state: 0 loading, 1 playing, 2 level cleared, 3 out of lives, 4 pause menu, 5
	 * options screen, 6 delete-save confirmation, 7 quit confirmation. It is saved and restored,
	 * so a session can resume straight into a menu.
	 */
	public static byte state = 0;
	/**
	 * level picks the time limit and theme; mapNumber picks which 51-byte block of the map
	 * resource loadLevel() reads.
	 */
	public static byte level, mapNumber;
	/**
	 * Created once in state 0 and reused for every level; loadLevel() only swaps its data through
	 * setMap().
	 */
	public static TileMap map = null;
	public static Sprite cheeseSprite, trapSprite;
	/**
	 * Touching a visible chaser removes it, setting its slot to null, and counts it in
	 * enemiesCaught, so a null slot means caught or never placed.
	 */
	public static Sprite[] chaserSprites = null;
	/**
	 * Frame-advance timestamps for each chaser slot, kept in step with chaserSprites by index.
	 */
	public static long[] chaserMoveTimes = null;
	/**
	 * Touching a visible wanderer costs a life; slots are never cleared during play, only rebuilt
	 * by loadLevel().
	 */
	public static Sprite[] wandererSprites = null;
	public static long[] wandererMoveTimes = null;
	/**
	 * Row is the theme and column the layer-1 tile code 0..3; type 1 blocks movement and type 2 is
	 * a collectible. loadLevel() maps map byte 1 to codes whose type is 2 and byte 2 to codes
	 * whose type is 1 for both themes, e.g. theme 0 code 3 gives 2.
	 */
	public static final byte[][] tileTypeTable = { { 2, 1, 1, 2 }, { 2, 2, 1, 1 } };
	/**
	 * Theme per level: it picks the tileTypeTable row, the floor pattern, the wall frames and the
	 * tile and object image names.
	 */
	public static final byte[] levelThemes = { 0, 1, 0, 0, 1, 0, 1, 1, 0 };
	/**
	 * The hero's grid cell is held in minutesA (column) and minutesB (row) and its pixel position
	 * in posX and posY; kind must index heroAnimations, because loadGame() picks the sequence from
	 * it.
	 */
	public static TimerState hero = null;
	/**
	 * Null until loadFrameTables() reads the frame tables, and that null check makes the read happen
	 * only once.
	 */
	public static short[][] frameTable;
	public static short[][][] frameSizeTable;
	/**
	 * Step of two tile widths, given to the hero as its rate; with a tile width of 16 this is 32
	 * and heroRunSize is 32 + 16 = 48.
	 */
	public static final short heroStepSize = ( short )( GameConfig.tileWidth << 1 );
	public static final short heroRunSize = ( short )( heroStepSize + ( heroStepSize >> 1 ) );
	/**
	 * Sequences indexed by hero.kind: 0 moving down, 1 moving up, 2 moving sideways (transform 2
	 * mirrors it for left), and 3 the idle sequence set on spawn and whenever the hero stops.
	 */
	public static final short[][] heroAnimations = { { 0, 0, 1, 1, 2, 2, 1, 1 }, { 7, 7, 8, 8, 9, 9, 8, 8 }, { 10, 10, 11, 11, 12, 12, 11, 11 }, { 1, 1, 1, 1, 1, 3, 3, 1, 1, 3, 3, 1, 1, 1, 6, 6, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 6, 6 } };
	public static short[][] bonusFrameTable;
	public static short[][][] bonusFrameSizeTable;
	/**
	 * Cells read from the level record; the hero's start is also where it reappears after each
	 * lost life, since loadLevel() reloads it.
	 */
	public static byte heroStartCol, heroStartRow;
	public static byte cheeseCol, cheeseRow;
	public static byte trapCol, trapRow;
	
	/**
	 * Recomputed only when the level is cleared; loadLevel() zeroes it with the other per-run
	 * counters.
	 */
	public static int score = 0;
	public static byte cheeseEaten = 0, enemiesCaught = 0, lives = 0;
	/**
	 * levelStartTime anchors the countdown; currentTime is frozen at the moment the level is
	 * cleared; lastEventTime is stamped on pauses and on events reported by trySetFlag, and it
	 * drives pause resumption and the frozen progress bar.
	 */
	public static long levelStartTime = 0, currentTime = 0, lastEventTime = 0;
	/**
	 * Rebuilt every playing frame with the remaining time; it is drawn only when non-null.
	 */
	private static TextLabel timerText = null;
	/**
	 * timerX is fixed once from the first label's width while it is still 0 and is saved with the
	 * game, so later labels share that x.
	 */
	private static short timerX, timerY;
	private static TextLabel scoreText = null, timeText = null, cheeseText = null, livesText = null, bonusText = null;
	/**
	 * lifeIconX is recomputed every playing frame so the row of life icons stays centred as lives
	 * changes.
	 */
	private static short lifeIconWidth, lifeIconX;
	private static ItemList mainMenu = null, confirmMenu = null;
	/**
	 * Time of the last accepted menu move; moves closer than 300 ms are ignored, and 0 lets the
	 * next press through at once.
	 */
	private static long menuInputTime = 0;
	/**
	 * tileSprite paints the wall ring around the board and borderSprite the object image in
	 * renderBoard(); both are rebuilt by loadLevel() for the current theme.
	 */
	private static Sprite tileSprite, borderSprite;
	/**
	 * Extra time with owned item 0: a 100000 ms limit becomes 100000 + 100000 * 20 / 100 = 120000
	 * ms.
	 */
	public static byte bonusTimePercent = 20;

	/**
	 * Wall frames for the ring just outside the board, one row per theme; the side strips have 7
	 * entries, one per board row, and the top and bottom strips 9 so they also span the corners.
	 */
	private static final short[][] leftWallTiles = { { 11, 12, 12, 19, 20, 21, 11 }, { 6, 6, 7, 6, 6, 6, 6 } };
	private static final short[][] rightWallTiles = { { 11, 16, 17, 18, 12, 11, 12 }, { 6, 6, 6, 6, 6, 7, 6 } };
	private static final short[][] topWallTiles = { { 11, 12, 13, 14, 15, 12, 11, 12, 11 }, { 6, 6, 6, 7, 6, 6, 6, 6, 6 } };
	private static final short[][] bottomWallTiles = { { 11, 12, 12, 11, 22, 23, 24, 12, 11 }, { 6, 6, 7, 6, 6, 8, 9, 6, 6 } };
	/**
	 * The outer ring sits one tile further out, so the side strips grow to 9 entries and the top
	 * and bottom strips to 11.
	 */
	private static final short[][] leftCornerTiles = { { 11, 12, 11, 12, 11, 12, 11, 12, 11 }, { 6, 6, 6, 6, 6, 6, 7, 6, 6 } };
	private static final short[][] rightCornerTiles = { { 12, 11, 12, 11, 12, 11, 12, 11, 12 }, { 6, 6, 7, 6, 6, 6, 6, 6, 6 } };
	private static final short[][] topCornerTiles = { { 11, 12, 11, 12, 11, 12, 11, 12, 11, 12, 11 }, { 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6 } };
	private static final short[][] bottomCornerTiles = { { 12, 11, 12, 11, 12, 11, 12, 11, 12, 11, 12 }, { 6, 6, 6, 6, 6, 6, 10, 11, 6, 6, 6 } };

	/**
	 * Per-frame logic; each case either changes state for the next frame or returns early, and
	 * several paths save the game on the way.
	 */
	public static void update()
	{
		byte i, j, k, boardCleared;
		boolean chasersDeleted;
		long timeWorked, seconds, minutes;
		
		// Only cases 4 and 7 fall through into the following case; case 6 returns and the others
		// break.
		switch( state )
		{
		// Restores a saved run if one exists; otherwise loadGame() starts a fresh level with
		// loadLevel().
		case 0:
			// Loading state
			loadFrameTables();
			// The map view is 7 tiles square and centred on the screen, so the board's left offset
			// equals its right margin, which renderBoard() relies on.
			if( map == null )
				map = new TileMap( GameConfig.tileWidth, ( GameConfig2.screenWidth - GameConfig.tileWidth * 7 ) >> 1, ( GameConfig2.screenHeight - GameConfig.tileWidth * 7 ) >> 1, GameConfig.tileWidth * 7, GameConfig.tileWidth * 7, true );
			mainMenu = new ItemList( new TextLabel[] { GameManager.sprites[18], GameManager.sprites[23], GameManager.sprites[4], GameManager.sprites[83], GameManager.sprites[271] } );
			mainMenu.setOffset( -1, -2 );
			mainMenu.setSubItems( 0, new TextLabel[] { GameManager.sprites[20], GameManager.sprites[21] } );
			mainMenu.setSubSelection( 0, GameConfig2.soundOn ? 0 : 1 );
			mainMenu.setSubItems( 1, new TextLabel[] { GameManager.sprites[20], GameManager.sprites[21] } );
			mainMenu.setSubSelection( 1, GameConfig2.vibrationOn ? 0 : 1 );
			confirmMenu = new ItemList( new TextLabel[] { GameManager.sprites[9], GameManager.sprites[10] } );
			confirmMenu.setAttached( GameManager.sprites[11] );
			confirmMenu.setOffset( -1, -2 );
			// Must run after the menus exist and after loadFrameTables(), because loadLevel() needs
			// the frame tables and the map object.
			loadGame();
			timerY = ( short )( GameManager.barHeight * 3 / 2 );
			lifeIconWidth = GameManager.guiSheet.getFrameWidth( 20 );
			// A restored run in the loading or quit-confirmation state resumes in play; the other
			// menu states are kept as saved.
			if( state == 0 || state == 7 )
				state = 1;
			// Runs one frame of the resulting state at once, so a level cleared or lost on that
			// frame is handled before the save below.
			update();
			// The record is written with one life fewer than memory holds, so a run restored from
			// it starts a life down, and lives is then put back for this session.
			--lives;
			saveGame();
			++lives;
			return;
		case 1:
			// In game
			boardCleared = 1;
			// boardCleared starts at 1 and drops to 0 if any layer-1 cell
			// still holds a collectible, 255 marking an empty cell.
			for( i = 0; i < map.mapData[ 1 ].length; ++i )
				for( j = 0; j < map.mapData[ 1 ][ i ].length; ++j )
					if( map.mapData[ 1 ][ i ][ j ] != 255 )
						if( tileTypeTable[ levelThemes[ level ] ][ map.mapData[ 1 ][ i ][ j ] ] == 2 )
							boardCleared = 0;
			// Key sequence 2 makes the level count as cleared whatever remains on the board.
			if( KeyInput.sequenceToggled[ 2 ] )
			{
				KeyInput.sequenceToggled[ 2 ] = false;
				boardCleared = 1;
			}
			// Level cleared: the time used grades the building and sets the score.
			if( boardCleared != 0 )
			{
				// Freezing currentTime keeps the win screen's elapsed time and grade fixed however
				// long it stays up.
				currentTime = Midlet.frameStart;
				// Within a quarter of the limit with every chaser slot null, on level 1 or later,
				// a CityGame flag is set once, guarded by isFlagSet.
				if( currentTime - levelStartTime <= ( getTimeLimit() >> 2 ) )
				{
					chasersDeleted = true;
					for( i = 0; i < chaserSprites.length; ++i )
						if( chaserSprites[ i ] != null )
						{
							chasersDeleted = false;
							break;
						}
					if( chasersDeleted && level >= 1 && !GameController.isFlagSet( CityGame.slotD ) )
					{
						GameController.setFlag( CityGame.slotD, true );
						if( GameManager.trySetFlag( ( byte )53 ) )
							lastEventTime = Midlet.frameStart;
					}
				}
				// Grade thresholds: with a 100000 ms limit, up to 30000 ms elapsed gives grade 3,
				// up to 60000 ms grade 2, else grade 1; lower grades never reduce a building level
				// already higher, and the income for the grade is added to bestScore.
				if( currentTime - levelStartTime <= ( getTimeLimit() * 30 ) / 100 )
				{
					CityGame.buildings[ CityGame.selectedBuilding ].mode = 3;
					GameManager.bestScore += CityGame.calcIncome( CityGame.buildings[ CityGame.selectedBuilding ], CityGame.buildings[ CityGame.selectedBuilding ].state, ( byte )3 );
				}
				else if( currentTime - levelStartTime <= ( getTimeLimit() * 60 ) / 100 )
				{
					if( CityGame.buildings[ CityGame.selectedBuilding ].mode < 2 )
						CityGame.buildings[ CityGame.selectedBuilding ].mode = 2;
					GameManager.bestScore += CityGame.calcIncome( CityGame.buildings[ CityGame.selectedBuilding ], CityGame.buildings[ CityGame.selectedBuilding ].state, ( byte )2 );
				}
				else
				{
					if( CityGame.buildings[ CityGame.selectedBuilding ].mode < 1 )
						CityGame.buildings[ CityGame.selectedBuilding ].mode = 1;
					GameManager.bestScore += CityGame.calcIncome( CityGame.buildings[ CityGame.selectedBuilding ], CityGame.buildings[ CityGame.selectedBuilding ].state, ( byte )1 );
				}
				// Example: limit 100000, 40000 ms used, level 0, 10 collectibles and 2 chasers
				// gives 8*60*3/5 = 288 plus 1000 plus 600*2*3/5 = 720, so 2008, which the next
				// line rounds down to 2000.
				score = ( int )( ( 8 * ( ( getTimeLimit() - ( currentTime - levelStartTime ) ) / 1000 ) * ( level + 3 ) ) / 5 + 100 * cheeseEaten + ( ( 600 * enemiesCaught * ( level + 3 ) ) / 5 ) );
				// Integer division drops the last digit, so scores are always multiples of ten.
				score = ( score / 10 ) * 10;
				if( CityGame.buildings[ CityGame.selectedBuilding ].timer < score )
					CityGame.buildings[ CityGame.selectedBuilding ].timer = score;
				CityGame.updateProgress();
				// Owned items from index 2 up are spent by the end of a level or a lost life;
				// items 0 and 1 stay owned.
				for( i = 2; i < CityGame.ownedItems.length; ++i )
					CityGame.ownedItems[ i ] = false;
				lastEventTime = Midlet.frameStart;
				// State must be 2 before saveGame(), which then deletes the level record and saves
				// the city instead.
				state = 2;
				saveGame();
				GameManager.soundPlayer.play( 16, 1 );
				return;
			}
			// New input is taken only while direction is 0; state records the heading (-1 right, 1
			// left, 2 up, -2 down), which the stop check below reads.
			if( hero.direction == 0 )
			{
				// tileAt() returns 0 for cells off the board, so the hero may head off an edge;
				// the out-of-bounds branch below then costs a life.
				if( KeyInput.rightHeld && tileAt( ( byte )( hero.minutesA + 1 ), hero.minutesB ) != 1 )
				{
					hero.direction = 1;
					hero.sprite.transform = 0;
					hero.sprite.setSequence( heroAnimations[ 2 ] );
					hero.kind = 2;
					hero.state = -1;
				}
				else if( KeyInput.leftHeld && tileAt( ( byte )( hero.minutesA - 1 ), hero.minutesB ) != 1 )
				{
					hero.direction = 1;
					hero.sprite.transform = 2;
					hero.sprite.setSequence( heroAnimations[ 2 ] );
					hero.kind = 2;
					hero.state = 1;
				}
				else if( KeyInput.upHeld && tileAt( hero.minutesA, ( byte )( hero.minutesB - 1 ) ) != 1 )
				{
					hero.direction = 1;
					hero.sprite.transform = 0;
					hero.sprite.setSequence( heroAnimations[ 1 ] );
					hero.kind = 1;
					hero.state = 2;
				}
				else if( KeyInput.downHeld && tileAt( hero.minutesA, ( byte )( hero.minutesB + 1 ) ) != 1 )
				{
					hero.direction = 1;
					hero.sprite.transform = 0;
					hero.sprite.setSequence( heroAnimations[ 0 ] );
					hero.kind = 0;
					hero.state = -2;
				}
			}
			// Wanderers on their last frame are hidden by renderBoard() and do not collide;
			// contact means both axis distances are under half of tileHalf.
			for( i = 0; i < wandererSprites.length; ++i )
				if( wandererSprites[ i ] != null )
					if( wandererSprites[ i ].currentFrame != wandererSprites[ i ].sequence.length - 1 )
						if( ( Math.abs( wandererSprites[ i ].x - hero.sprite.x ) < ( GameConfig.tileHalf >> 1 ) ) && ( Math.abs( wandererSprites[ i ].y - hero.sprite.y ) < ( GameConfig.tileHalf >> 1 ) ) )
						{
							// A lost life clears the spent items and either ends the run or
							// restarts the level.
							--lives;
							for( j = 2; j < CityGame.ownedItems.length; ++j )
								CityGame.ownedItems[ j ] = false;
							// A count that is zero or less after the decrement ends the run in
							// state 3, whose save deletes the record.
							if( lives <= 0 )
							{
								lastEventTime = Midlet.frameStart;
								state = 3;
								saveGame();
								return;
							}
							// loadLevel() resets lives to its starting value, so the count is kept
							// in k and put back afterwards.
							k = lives;
							loadLevel();
							// Saved with one life fewer, matching the state 0 load path, then
							// restored for play.
							lives = ( byte )( k - 1 );
							saveGame();
							++lives;
							GameManager.soundPlayer.play( 7, 1 );
						}
			// Chasers use the same hidden-frame and distance rules as wanderers, but contact
			// removes the chaser and scores it.
			for( i = 0; i < chaserSprites.length; ++i )
				if( chaserSprites[ i ] != null )
					if( chaserSprites[ i ].currentFrame != chaserSprites[ i ].sequence.length - 1 )
						if( ( Math.abs( chaserSprites[ i ].x - hero.sprite.x ) < ( GameConfig.tileHalf >> 1 ) ) && ( Math.abs( chaserSprites[ i ].y - hero.sprite.y ) < ( GameConfig.tileHalf >> 1 ) ) )
						{
							chaserSprites[ i ] = null;
							++enemiesCaught;
							GameManager.soundPlayer.play( 6, 1 );
						}
			// Cell checks run only when the hero reports isReady(); the bounds test decides
			// between a board cell and having left the board.
			if( hero.isReady() )
				if( hero.minutesA >= 0 && hero.minutesB >= 0 && hero.minutesA < map.mapCols && hero.minutesB < map.mapRows )
				{
					// Standing on a collectible clears it from layer 1 and repaints the map, and
					// the hero stops and switches to the idle sequence.
					if( tileAt( hero.minutesA, hero.minutesB ) == 2 )
					{
						if( GameManager.trySetFlag( ( byte )13 ) )
							lastEventTime = Midlet.frameStart;
						map.mapData[ 1 ][ hero.minutesB ][ hero.minutesA ] = 255;
						map.render();
						++cheeseEaten;
						hero.state = 0;
						hero.direction = 0;
						hero.sprite.transform = 0;
						hero.sprite.setSequence( heroAnimations[ 3 ] );
						hero.kind = 3;
						GameManager.soundPlayer.play( 5, 1 );
					}
					else if( ( hero.state == -1 && tileAt( ( byte )( hero.minutesA + 1 ), hero.minutesB ) == 1 ) || ( hero.state == 1 && tileAt( ( byte )( hero.minutesA - 1 ), hero.minutesB ) == 1 ) || ( hero.state == -2 && tileAt( hero.minutesA, ( byte )( hero.minutesB + 1 ) ) == 1 ) || ( hero.state == 2 && tileAt( hero.minutesA, ( byte )( hero.minutesB - 1 ) ) == 1 ) )
					{
						// The next cell in the current heading blocks, so the hero stops on this
						// cell instead of walking into the wall.
						hero.state = 0;
						hero.direction = 0;
						hero.sprite.transform = 0;
						hero.sprite.setSequence( heroAnimations[ 3 ] );
						hero.kind = 3;
					}
				}
				else
				{
					// The hero is off the board: flags may be set and a life is lost, exactly as
					// on wanderer contact.
					if( GameManager.trySetFlag( ( byte )14 ) )
						lastEventTime = Midlet.frameStart;
					if( ( CityGame.buildings[ CityGame.selectedBuilding ].points != 2 ) && !CityGame.visitedFlags[ 39 ] )
					{
						if( GameManager.trySetFlag( ( byte )34 ) )
							lastEventTime = Midlet.frameStart;
					}
					--lives;
					for( j = 2; j < CityGame.ownedItems.length; ++j )
						CityGame.ownedItems[ j ] = false;
					if( lives <= 0 )
					{
						lastEventTime = Midlet.frameStart;
						state = 3;
						saveGame();
						return;
					}
					k = lives;
					loadLevel();
					lives = ( byte )( k - 1 );
					saveGame();
					++lives;
					GameManager.soundPlayer.play( 7, 1 );
				}
			// The hero advances first, and its screen position is then taken from the updated posX
			// and posY.
			hero.update();
			// Grid pixels become screen pixels by adding the tileHalf offset, removing the map
			// scroll and adding the view origin, the same mapping loadLevel() uses for the other
			// sprites.
			hero.sprite.setPosition( ( short )( hero.posX + GameConfig.tileHalf - map.scrollX + map.viewX ), ( short )( hero.posY + GameConfig.tileHalf - map.scrollY + map.viewY ) );
			// The hero's animation steps at most once every 70 ms, independent of the frame rate.
			if( Midlet.frameStart - hero.endTime >= 70 )
			{
				hero.endTime = Midlet.frameStart;
				hero.sprite.nextFrame();
			}
			// Chasers rest on their last, hidden frame for over 3000 ms and step the other frames
			// every 83 ms or more.
			for( i = 0; i < chaserSprites.length; ++i )
				if( chaserSprites[ i ] != null )
				{
					if( chaserSprites[ i ].currentFrame == chaserSprites[ i ].sequence.length - 1 && Midlet.frameStart - chaserMoveTimes[ i ] > 3000 )
					{
						chaserSprites[ i ].nextFrame();
						chaserMoveTimes[ i ] = Midlet.frameStart;
					}
					else if( chaserSprites[ i ].currentFrame != chaserSprites[ i ].sequence.length - 1 && Midlet.frameStart - chaserMoveTimes[ i ] > 83 )
					{
						chaserSprites[ i ].nextFrame();
						chaserMoveTimes[ i ] = Midlet.frameStart;
					}
					// With owned item 6, a chaser jumps back to frame 0 before its last three
					// frames, so it never reaches the hidden frame and stays catchable.
					if( CityGame.ownedItems[ 6 ] )
						if( chaserSprites[ i ].currentFrame >= chaserSprites[ i ].sequence.length - 3 )
							chaserSprites[ i ].setFrame( 0 );
				}
			// Same timing as chasers, but leaving the hidden frame sets the stamp 3000 ms back, so
			// the next 83 ms check passes at once and the first visible frame lasts a single
			// update.
			for( i = 0; i < wandererSprites.length; ++i )
				if( wandererSprites[ i ] != null )
					if( wandererSprites[ i ].currentFrame == wandererSprites[ i ].sequence.length - 1 && Midlet.frameStart - wandererMoveTimes[ i ] > 3000 )
					{
						wandererSprites[ i ].nextFrame();
						wandererMoveTimes[ i ] = Midlet.frameStart - 3000;
					}
					else if( wandererSprites[ i ].currentFrame != wandererSprites[ i ].sequence.length - 1 && Midlet.frameStart - wandererMoveTimes[ i ] > 83 )
					{
						wandererSprites[ i ].nextFrame();
						wandererMoveTimes[ i ] = Midlet.frameStart;
					}
			// The countdown uses live time, unlike the frozen currentTime of the win screen.
			timeWorked = Midlet.frameStart - levelStartTime;
			if( lives > 0 && timeWorked <= getTimeLimit() )
			{
				// Example: 65432 ms left gives 65 whole seconds, so minutes 1 and seconds 5,
				// formatted as "01:05".
				seconds = ( getTimeLimit() - timeWorked ) / 1000 % 60;
				minutes = ( getTimeLimit() - timeWorked ) / 1000 / 60;
				timerText = new TextLabel( ( minutes < 10 ? "0" + minutes : "" + minutes ) + ( seconds < 10 ? ":0" + seconds : ":" + seconds ) );
				if( timerX == 0 )
					timerX = ( short )( ( GameConfig2.screenWidth - timerText.width ) >> 1 );
			}
			else
			{
				// Running out of time is handled like any other lost life.
				lives--;
				for( j = 2; j < CityGame.ownedItems.length; ++j )
					CityGame.ownedItems[ j ] = false;
				if( lives <= 0 )
				{
					lastEventTime = Midlet.frameStart;
					state = 3;
					saveGame();
					return;
				}
				k = lives;
				loadLevel();
				lives = ( byte )( k - 1 );
				saveGame();
				++lives;
				GameManager.soundPlayer.play( 7, 1 );
			}
			// Each icon takes its width plus 2 pixels, so with icons 10 wide and 3 lives the row
			// is 36 pixels and starts at (screenWidth - 36) / 2.
			lifeIconX = ( short )( ( GameConfig2.screenWidth - ( lifeIconWidth + 2 ) * lives ) >> 1 );
			// The soft key opens the city shop in upgrade mode and returns with this state still
			// 1, so play resumes when the shop hands control back.
			if( KeyInput.leftSoftHeld )
			{
				KeyInput.resetKeys();
				lastEventTime = Midlet.frameStart;
				CityGame.selectedIndex = 0;
				CityGame.upgradeMode = true;
				CityGame.setState( ( short )184, CityGame.itemCosts );
				CityGame.state = 9;
				return;
			}
			// lastEventTime is stamped on pausing so that resuming can remove the paused duration
			// with advanceTime().
			if( KeyInput.rightSoftHeld )
			{
				KeyInput.resetKeys();
				lastEventTime = Midlet.frameStart;
				state = 4;
			}
			// Each trySetFlag call repeats every frame; lastEventTime is stamped only when it
			// returns true.
			if( GameManager.trySetFlag( ( byte )12 ) )
				lastEventTime = Midlet.frameStart;
			if( ( level >= 3 ) && GameManager.trySetFlag( ( byte )24 ) )
				lastEventTime = Midlet.frameStart;
			if( ( level >= 1 ) && GameManager.trySetFlag( ( byte )25 ) )
			{
				lastEventTime = Midlet.frameStart;
				return;
			}
			break;
		// The cleared screen keeps trying flag 5 every frame; either result screen waits for
		// confirm or cancel.
		case 2:
		case 3:
			// Win/Lose state
			if( state == 2 )
				GameManager.trySetFlag( ( byte )5 );
			// Returning to the city restarts its loading with the city asset list and switches
			// CityGame to its state 1.
			if( KeyInput.cancelHeld || KeyInput.confirmHeld )
			{
				KeyInput.resetKeys();
				Loader.loadStep = 0;
				CityGame.sceneKeys = Strings.cityAssets;
				GameManager.soundPlayer.play( 13, -1 );
				CityGame.state = 1;
			}
			break;
		// Pause menu: the select key acts on the cursor row, up and down move it, and cancel
		// resumes play.
		case 4:
			// Menu state
			if( KeyInput.pauseHeld )
			{
				KeyInput.resetKeys();
				// Cursor rows follow the order of the labels built in state 0; rows 0 and 1 toggle
				// sub-options in place and rows 2 to 4 open states 5, 6 and 7.
				switch( mainMenu.cursor )
				{
				case 0:
					// Sub-index 0 means on; optionsMenu is stepped as well so both menus stay in
					// step, and turning the option on with sound allowed calls
					// soundPlayer.playSound with the sound name list and the GameConfig2 player
					// settings.
					GameConfig2.soundOn = mainMenu.nextSubIndex( 0 ) == 0;
					GameManager.optionsMenu.nextSubIndex( 0 );
					if( GameConfig2.soundOn && !Device.loaded )
						GameManager.soundPlayer.load( Strings.soundNames, GameConfig2.useManyPlayers, GameConfig2.threadPriority, GameConfig2.useResetPos, GameConfig2.enableStop );
					break;
				case 1:
					// vibrationOn is likewise on at sub-index 0, and switching it on vibrates for 500
					// ms.
					GameConfig2.vibrationOn = mainMenu.nextSubIndex( 1 ) == 0;
					GameManager.optionsMenu.nextSubIndex( 2 );
					if( GameConfig2.vibrationOn )
						Midlet.vibrate( 500 );
					break;
				case 2:
					state = 5;
					break;
				case 3:
					state = 6;
					break;
				case 4:
					state = 7;
					break;
				default:
					break;
				}
			}
			else
			{
				if( KeyInput.downHeld )
				{
					KeyInput.resetKeys();
					// Each direction branch resets keys and returns, so cancel is not checked on
					// the same frame as a move.
					if( Midlet.frameStart - menuInputTime > 300 )
					{
						menuInputTime = Midlet.frameStart;
						mainMenu.moveNext();
					}
					return;
				}
				if( KeyInput.upHeld )
				{
					KeyInput.resetKeys();
					if( Midlet.frameStart - menuInputTime > 300 )
					{
						menuInputTime = Midlet.frameStart;
						mainMenu.movePrev();
					}
					return;
				}
			}
			// Clearing the stamp whenever no direction is held lets the next press act
			// immediately; only held keys are throttled.
			menuInputTime = 0;
			if( KeyInput.cancelHeld )
			{
				KeyInput.resetKeys();
				// Shifting all timestamps forward by the time since the pause keeps the paused
				// time off the level clock and the progress bar.
				advanceTime( Midlet.frameStart - lastEventTime );
				state = 1;
			}
			// falls through into the options screen key handling
		case 5:
			// Up and down set the check state of label 285 on the options screen, and cancel goes
			// back to the pause menu.
			if( KeyInput.upHeld )
			{
				KeyInput.resetKeys();
				GameManager.sprites[ 285 ].scroll( false );
				return;
			}
			if( KeyInput.downHeld )
			{
				KeyInput.resetKeys();
				GameManager.sprites[ 285 ].scroll( true );
				return;
			}
			if( KeyInput.cancelHeld )
			{
				KeyInput.resetKeys();
				state = 4;
			}
			break;
		// Delete-save confirmation: row 0 deletes the record and leaves for the city, row 1 goes
		// back to the menu.
		case 6:
			if( KeyInput.pauseHeld )
			{
				KeyInput.resetKeys();
				switch( confirmMenu.cursor )
				{
				case 0:
					try
					{
						// A missing store is not an error here, so both record store exceptions
						// are ignored.
						RecordStore.deleteRecordStore( "mouseabouthell" );
					}
					catch( RecordStoreNotFoundException e )
					{
					}
					catch( RecordStoreException e )
					{
					}
					// Spent items are cleared as for a lost life before the scene switches to the
					// city.
					for( k = 2; k < CityGame.ownedItems.length; ++k )
						CityGame.ownedItems[ k ] = false;
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.cityAssets;
					GameManager.soundPlayer.play( 13, -1 );
					CityGame.state = 1;
					break;
				case 1:
					state = 4;
					break;
				default:
					break;
				}
			}
			else
			{
				if( KeyInput.downHeld )
				{
					KeyInput.resetKeys();
					if( Midlet.frameStart - menuInputTime > 300 )
					{
						menuInputTime = Midlet.frameStart;
						confirmMenu.moveNext();
					}
					return;
				}
				if( KeyInput.upHeld )
				{
					KeyInput.resetKeys();
					if( Midlet.frameStart - menuInputTime > 300 )
					{
						menuInputTime = Midlet.frameStart;
						confirmMenu.movePrev();
					}
					return;
				}
			}
			menuInputTime = 0;
			if( KeyInput.cancelHeld )
			{
				KeyInput.resetKeys();
				state = 4;
			}
			return;
		// Quit confirmation: row 0 saves the run, points CityGame at the minigame asset list with
		// state 15, and stops the midlet.
		case 7:
			if( KeyInput.pauseHeld )
			{
				KeyInput.resetKeys();
				switch( confirmMenu.cursor )
				{
				case 0:
					// The save happens while state is still 7, which the state 0 path later turns
					// back into play on reload.
					saveGame();
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.maAssets;
					CityGame.state = 15;
					Midlet.stopRunning();
					break;
				case 1:
					state = 4;
					break;
				default:
					break;
				}
			}
			else
			{
				if( KeyInput.downHeld )
				{
					KeyInput.resetKeys();
					if( Midlet.frameStart - menuInputTime > 300 )
					{
						menuInputTime = Midlet.frameStart;
						confirmMenu.moveNext();
					}
					return;
				}
				if( KeyInput.upHeld )
				{
					KeyInput.resetKeys();
					if( Midlet.frameStart - menuInputTime > 300 )
					{
						menuInputTime = Midlet.frameStart;
						confirmMenu.movePrev();
					}
					return;
				}
			}
			menuInputTime = 0;
			if( KeyInput.cancelHeld )
			{
				KeyInput.resetKeys();
				state = 4;
			}
		default:
			break;
		}
	}

	/**
	 * Returns the tileTypeTable type at a cell, or 0 for an empty cell or any cell outside the 7×7
	 * board, so callers treat both as passable.
	 */
	private static byte tileAt( byte x, byte y ) 
	{
		if( x < 0 || y < 0 || x > map.mapCols - 1 || y > map.mapRows - 1 )
			return 0;
		if( map.mapData[ 1 ][ y ][ x ] == 255 )
			return 0;
		return tileTypeTable[ levelThemes[ level ] ][ map.mapData[ 1 ][ y ][ x ] ];
	}

	/**
	 * Moves every timestamp the countdown depends on forward by time, so time spent paused or
	 * between sessions is not counted; chaser and wanderer stamps, currentTime and menuInputTime
	 * are not shifted.
	 */
	public static void advanceTime( long time )
	{
		if( map != null) 
			map.advanceTime( time );
		levelStartTime += time;
		if( hero != null )
			hero.advance( time );
		lastEventTime += time;
	}

	/**
	 * Rebuilds the current level from the map resource: floor pattern, tiles, actors, item cells,
	 * images, hero, and reset counters; it is called at load, and again after each lost life.
	 */
	private static void loadLevel()
	{
		byte i, j, k, l, cell;
		InputStream mapFile = null;
		Image imageFile;
		// Layer 0 is the floor pattern and layer 1 the tiles and collectibles, with 255 marking an
		// empty cell.
		short[][][] mapData = new short[ 2 ][ 7 ][ 7 ];
		
		// Lives start at 3, or 4 with owned item 1; getTimeLimit() counts lost lives against the
		// same base.
		lives = 3;
		if( CityGame.ownedItems[ 1 ] )
			++lives;
		cheeseEaten = 0;
		enemiesCaught = 0;
		score = 0;
		i = 0;
		j = 0;
		k = 0;
		l = 0;
		// Five slots each, so a map block may place at most five chasers and five wanderers.
		chaserSprites = new Sprite[ 5 ];
		chaserMoveTimes = new long[ 5 ];
		imageFile = Loader.loadImage( "ma_bonus" );
		wandererSprites = new Sprite[ 5 ];
		wandererMoveTimes = new long[ 5 ];
		try
		{
			mapFile = Midlet.getResourceStream( "/res/ma.map" );
			// Theme 0 uses a repeating 3×3 floor motif and theme 1 a checkerboard of frames 4 and
			// 5.
			if( levelThemes[ level ] == 0 )
				mapData[ 0 ] = new short[][] { { 4, 5, 5, 4, 5, 5, 4 }, { 6, 7, 8, 6, 7, 8, 6 }, { 6, 10, 9, 6, 10, 9, 6 }, { 4, 5, 5, 4, 5, 5, 4 }, { 6, 7, 8, 6, 7, 8, 6 }, { 6, 10, 9, 6, 10, 9, 6 }, { 4, 5, 5, 4, 5, 5, 4 } };  
			else if( levelThemes[ level ] == 1 )
				mapData[ 0 ] = new short[][] { { 4, 5, 4, 5, 4, 5, 4 }, { 5, 4, 5, 4, 5, 4, 5 }, { 4, 5, 4, 5, 4, 5, 4 }, { 5, 4, 5, 4, 5, 4, 5 }, { 4, 5, 4, 5, 4, 5, 4 }, { 5, 4, 5, 4, 5, 4, 5 }, { 4, 5, 4, 5, 4, 5, 4 } };  
			// Each map block is 49 cell bytes plus 2 item bytes, so mapNumber 2 skips 102 bytes to
			// reach its block.
			for( short t = 0; t < 51 * mapNumber; ++t )
				mapFile.read();
			// Cell codes: 1 collectible, 2 blocking tile, 3 hero start, 4 chaser, 5 wanderer; any
			// other value leaves the cell empty.
			for( byte row = 0; row < 7; ++row )
				for( byte col = 0; col < 7; ++col )
				{
					mapData[ 1 ][ row ][ col ] = 255;
					short value = ( short )( mapFile.read() & 0xFF );
					// The i and j counters alternate between two tile codes of the same type, so
					// neighbouring collectibles and walls use alternating images.
					if( value == 1 )
					{
						if( levelThemes[ level ] == 0 )
							mapData[ 1 ][ row ][ col ] = ( i % 2 == 0 ) ? ( byte )0 : ( byte )3;
						else if( levelThemes[ level ] == 1 )
							mapData[ 1 ][ row ][ col ] = ( i % 2 == 0 ) ? ( byte )0 : ( byte )1;
						++i;
					}
					else if( value == 2 )
					{
						if( levelThemes[ level ] == 0 )
							mapData[ 1 ][ row ][ col ] = ( j % 2 == 0 ) ? ( byte )1 : ( byte )2;
						else if( levelThemes[ level ] == 1 )
							mapData[ 1 ][ row ][ col ] = ( j % 2 == 0 ) ? ( byte )2 : ( byte )3;
						++j;
					}
					else if( value == 3 )
					{
						// Several start cells would leave the last one read in row-major order.
						heroStartCol = col;
						heroStartRow = row;
					}
					else if( value == 4 )
					{
						// Chaser sequences end on 22, 23, 22, and the final frame is the hidden
						// resting frame.
						chaserSprites[ k ] = new Sprite( imageFile, bonusFrameTable, bonusFrameSizeTable );
						chaserSprites[ k ].setSequence( new short[] { 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3, 22, 23, 22 } );
						// A random start frame between 0 and the sequence length minus 1 stops
						// chasers from animating in step.
						chaserSprites[ k ].setFrame( Math.abs( CityGame.random.nextInt() % chaserSprites[ k ].sequence.length ) );
						// The grid column and row are kept in x and y for now and turned into
						// screen pixels once setMap() has the new level.
						chaserSprites[ k ].setPosition( col, row );
						chaserMoveTimes[ k ] = Midlet.frameStart;
						++k;
					}
					else if( value == 5 )
					{
						// The wanderer sequence also ends on a hidden frame, which is what
						// switches its collision off.
						wandererSprites[ l ] = new Sprite( imageFile, bonusFrameTable, bonusFrameSizeTable );
						wandererSprites[ l ].setSequence( new short[] { 12, 13, 14, 15, 16, 17, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 22 } );
						wandererSprites[ l ].setFrame( Math.abs( CityGame.random.nextInt() % wandererSprites[ l ].sequence.length ) );
						wandererSprites[ l ].setPosition( col, row );
						wandererMoveTimes[ l ] = Midlet.frameStart;
						++l;
					}
				}
			// Each item cell byte gives column (cell - 1) % 7 and row (cell - 1) / 7, e.g. cell 9 gives
			// column 1 and row 1.
			cell = ( byte )mapFile.read();
			cheeseCol = ( byte )( ( cell - 1 ) % 7 );
			cheeseRow = ( byte )( ( cell - 1 ) / 7 );
			cell = ( byte )mapFile.read();
			trapCol = ( byte )( ( cell - 1 ) % 7 );
			trapRow = ( byte )( ( cell - 1 ) / 7 );
		}
		catch( IOException e )
		{
			// A read error is only logged; the level goes on with whatever was read, the rest left
			// as the defaults set above.
			Loader.logError( "In load map for mouse about: " + mapNumber );
		}
		finally
		{
			try
			{
				if( mapFile != null )
				{
					mapFile.close();
					System.gc();
				}
			}
			catch( Exception e )
			{
			}
		}
		// The tile set image for the theme serves as the tile sheet for the walls and for both
		// map layers.
		imageFile = Loader.loadImage( Strings.maTilesetNames[ levelThemes[ level ] ] );
		tileSprite = new Sprite( imageFile, GameConfig.tileWidth, GameConfig.tileWidth );
		tileSprite.setOffset( GameConfig.tileHalf, GameConfig.tileHalf );
		// Must come before the sprite conversion below, which reads the map's scroll and view
		// offsets.
		map.setMap( mapData, imageFile, imageFile, 7, 7 );
		// Example: column 1 with a tile width of 32 becomes 32 + tileHalf - scrollX + viewX on
		// screen.
		for( j = 0; j < chaserSprites.length; ++j )
			if( chaserSprites[ j ] != null )
				chaserSprites[ j ].setPosition( ( short )( chaserSprites[ j ].x * GameConfig.tileWidth + GameConfig.tileHalf - map.scrollX + map.viewX ), ( short )( chaserSprites[ j ].y * GameConfig.tileWidth + GameConfig.tileHalf - map.scrollY + map.viewY ) );
		for( j = 0; j < wandererSprites.length; ++j )
			if( wandererSprites[ j ] != null )
				wandererSprites[ j ].setPosition( ( short )( wandererSprites[ j ].x * GameConfig.tileWidth + GameConfig.tileHalf - map.scrollX + map.viewX ), ( short )( wandererSprites[ j ].y * GameConfig.tileWidth + GameConfig.tileHalf - map.scrollY + map.viewY ) );
		// The object image is centred by its half size and drawn at three edges of the board by
		// renderBoard().
		imageFile = Loader.loadImage( Strings.maObjectNames[ levelThemes[ level ] ] );
		borderSprite = new Sprite( imageFile, ( short )imageFile.getWidth(), ( short )imageFile.getHeight() );
		borderSprite.setOffset( ( short )( imageFile.getWidth() >> 1 ), ( short )( imageFile.getHeight() >> 1 ) );
		// The countdown starts now, so each restart after a lost life gets a fresh timer,
		// shortened by getTimeLimit() for the lives already lost.
		levelStartTime = Midlet.frameStart;
		TimerState.tileSize = GameConfig.tileWidth;
		TimerState.maxStep = GameConfig.tileWidth * 100;
		imageFile = Loader.loadImage( "ma_hero" );
		// A fresh hero starts idle on the start cell, its pixel position being the cell times the
		// tile width.
		hero = new TimerState();
		hero.prevDirection = 0;
		hero.rate = heroStepSize;
		hero.sprite = new Sprite( imageFile, frameTable, frameSizeTable );
		hero.sprite.setSequence( heroAnimations[ 3 ] );
		hero.kind = 3;
		hero.minutesA = heroStartCol;
		hero.minutesB = heroStartRow;
		hero.posX = heroStartCol * GameConfig.tileWidth;
		hero.posY = heroStartRow * GameConfig.tileWidth;
		imageFile = Loader.loadImage( "ma_bonus" );
		// Cheese and trap sprites use fixed frames 25 and 24 of the bonus sheet and are placed
		// without the scroll term that the actors use.
		cheeseSprite = new Sprite( imageFile, bonusFrameTable, bonusFrameSizeTable );
		cheeseSprite.setFrame( 25 );
		cheeseSprite.setPosition( ( short )( map.viewX + cheeseCol * GameConfig.tileWidth + GameConfig.tileHalf ), ( short )( map.viewY + cheeseRow * GameConfig.tileWidth + GameConfig.tileHalf ) );
		trapSprite = new Sprite( imageFile, bonusFrameTable, bonusFrameSizeTable );
		trapSprite.setFrame( 24 );
		trapSprite.setPosition( ( short )( map.viewX + trapCol * GameConfig.tileWidth + GameConfig.tileHalf ), ( short )( map.viewY + trapRow * GameConfig.tileWidth + GameConfig.tileHalf ) );
		// Clearing the result labels makes render() rebuild them with this level's numbers the
		// next time state 2 is drawn.
		livesText = null;
		cheeseText = null;
		timeText = null;
		scoreText = null;
		bonusText = null;
	}

	/**
	 * Restores a saved run from record 1 of the store; with no store it starts a fresh level, and
	 * any read failure stops where it happened, leaving whatever was already set.
	 */
	private static void loadGame()
	{
		RecordStore rs = null;
		DataInputStream dataIn = null;
		ByteArrayInputStream buffer = null;
		byte[] saveData = null;
		
		try
		{
			try
			{
				// Passing false means a missing store throws instead of being created, which
				// selects the fresh-level path.
				rs = RecordStore.openRecordStore( "mouseabouthell", false );
			}
			catch( Exception e )
			{			
				loadLevel();
			}
			if( rs != null )
			{
				// The fields are read in exactly the order saveGame() writes them; any change must
				// be made in both methods.
				saveData = rs.getRecord( 1 );
				buffer = new ByteArrayInputStream( saveData );
				dataIn = new DataInputStream( buffer );
				state = dataIn.readByte();
				level = dataIn.readByte();
				mapNumber = dataIn.readByte();
				// The level is rebuilt from the map resource first, because the actor arrays and
				// the hero must exist before the saved values below are applied to them.
				loadLevel();
				// Stored values are ages, so each stamp becomes now minus its age; there are
				// always five of each, as loadLevel() allocates.
				for( byte i = 0; i < chaserMoveTimes.length; ++i )
					chaserMoveTimes[ i ] = Midlet.frameStart - dataIn.readLong();
				for( byte i = 0; i < wandererMoveTimes.length; ++i )
					wandererMoveTimes[ i ] = Midlet.frameStart - dataIn.readLong();
				// The hero sprite is rebuilt from the saved kind, with the saved speed as its
				// frame and lane as its transform.
				Image imageFile = Loader.loadImage( "ma_hero" );
				hero.load( dataIn );
				hero.sprite = new Sprite( imageFile, frameTable, frameSizeTable );
				hero.sprite.setSequence( heroAnimations[ hero.kind ] );
				hero.sprite.setFrame( hero.savedFrame );
				hero.sprite.transform = hero.savedTransform;
				score = dataIn.readInt();
				cheeseEaten = dataIn.readByte();
				enemiesCaught = dataIn.readByte();
				lives = dataIn.readByte();
				// Restoring ages keeps the time between save and load off the clock; e.g. a level
				// saved 20000 ms in resumes with 20000 ms used.
				levelStartTime = Midlet.frameStart - dataIn.readLong();
				currentTime = Midlet.frameStart - dataIn.readLong();
				lastEventTime = Midlet.frameStart - dataIn.readLong();
				timerX = dataIn.readShort();
				lifeIconX = dataIn.readShort();
				menuInputTime = Midlet.frameStart - dataIn.readLong();
				// A run saved in a menu also had its pause time running; shifting by now minus
				// lastEventTime removes it, leaving lastEventTime equal to now.
				if( state == 4 || state == 7 || state == 6 || state == 5 )
					advanceTime( Midlet.frameStart - lastEventTime );
			}
		}
		catch( Exception e )
		{
			// A failed read leaves the fields already restored in place; the finally block still
			// closes the store and streams.
			return;
		}
		finally
		{
			try
			{				
				if( rs != null )
					rs.closeRecordStore();
			}
			catch( Exception e )
			{
			}
			try
			{				
				if( dataIn != null )
					dataIn.close();
			}
			catch( Exception e )
			{
			}
			try
			{				
				if( buffer != null )
					buffer.close();
			}
			catch( Exception e )
			{
			}
			System.gc();
		}
	}

	/**
	 * Writes the run to record 1 of the store, or, once the run has ended, deletes the store and
	 * saves the city progress instead.
	 */
	private static void saveGame()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream( buffer );
		RecordStore rs = null;
		byte[] saveData = null;
		
		// A cleared or lost run has nothing to resume, so its record is removed.
		if( state == 3 || state == 2 )
		{
			try
			{
				RecordStore.deleteRecordStore( "mouseabouthell" );
			}
			catch( RecordStoreNotFoundException e )
			{
			}
			catch( RecordStoreException e )
			{
			}
			// GameController.saveToStore is called while CityGame.state is 2, and afterwards the
			// state is set to 18.
			CityGame.state = 2;
			GameController.saveToStore( false );
			CityGame.state = 18;
			
			return;
		}
		try
		{
			// The layout is state, level, mapNumber, five chaser and five wanderer ages, the hero,
			// score, three counters, three time ages, two x positions and the menu age, the same
			// order loadGame() reads.
			dataOut.writeByte( state );
			dataOut.writeByte( level );
			dataOut.writeByte( mapNumber );
			for( byte i = 0; i < chaserMoveTimes.length; ++i )
				dataOut.writeLong( Midlet.frameStart - chaserMoveTimes[ i ] );
			for( byte i = 0; i < wandererMoveTimes.length; ++i )
				dataOut.writeLong( Midlet.frameStart - wandererMoveTimes[ i ] );
			hero.save( dataOut );
			dataOut.writeInt( score );
			dataOut.writeByte( cheeseEaten );
			dataOut.writeByte( enemiesCaught );
			dataOut.writeByte( lives );
			// Times are written as ages relative to this frame, so the record does not depend on
			// the clock of a later session.
			dataOut.writeLong( Midlet.frameStart - levelStartTime );
			dataOut.writeLong( Midlet.frameStart - currentTime );
			dataOut.writeLong( Midlet.frameStart - lastEventTime );
			dataOut.writeShort( timerX );
			dataOut.writeShort( lifeIconX );
			dataOut.writeLong( Midlet.frameStart - menuInputTime );
			saveData = buffer.toByteArray();
			// true creates the store if missing; setRecord fails while record 1 does not exist
			// yet, and the fallback addRecord then creates it, since the first record added to a
			// new store gets ID 1.
			rs = RecordStore.openRecordStore( "mouseabouthell", true );
			try
			{
				rs.setRecord( 1, saveData, 0, saveData.length );
			}
			catch( Exception e )
			{
				try
				{
					rs.addRecord( saveData, 0, saveData.length );
				}
				catch( Exception ee )
				{
				}
			}
		}
		catch( Exception e )
		{
			return;
		}
		finally
		{
			try
			{
				if( rs != null )
					rs.closeRecordStore();
			}
			catch( Exception e )
			{
			}
			try
			{				
				dataOut.close();
			}
			catch( Exception e )
			{
			}
			try
			{				
				buffer.close();
			}
			catch( Exception e )
			{
			}
			System.gc();
		}
	}

	/**
	 * Returns the minigame asset list followed by the object and tile set image names for the
	 * selected building's theme, the images loadLevel() will ask for.
	 */
	public static String[] getLevelInfo()
	{
		byte i;
		
		String[] s = new String[ Strings.maAssets.length + 2 ];
		for( i = 0; i < Strings.maAssets.length; ++i )
			s[ i ] = Strings.maAssets[ i ];
		// The theme is chosen through levelThemes using the building's themeIndex, the same lookup
		// loadLevel() makes with level.
		s[ s.length - 2 ] = Strings.maObjectNames[ levelThemes[ CityGame.buildings[ CityGame.selectedBuilding ].gameLevel ] ];
		s[ s.length - 1 ] = Strings.maTilesetNames[ levelThemes[ CityGame.buildings[ CityGame.selectedBuilding ].gameLevel ] ];
		return s;
	}

	/**
	 * Drops the image references of the board sprites so their images can be collected; the map,
	 * GUI sheet and text labels keep theirs.
	 */
	public static void releaseImages()
	{
		byte i;
		
		if( cheeseSprite != null )
			cheeseSprite.image = null;
		if( trapSprite != null )
			trapSprite.image = null;
		if( chaserSprites != null )
			for( i = 0; i < chaserSprites.length; ++i )
				if( chaserSprites[ i ] != null )
					chaserSprites[ i ].image = null;
		if( wandererSprites != null )
			for( i = 0; i < wandererSprites.length; ++i )
				if( wandererSprites[ i ] != null )
					wandererSprites[ i ].image = null;
		if( hero != null )
			if( hero.sprite != null )
				hero.sprite.image = null;
		if( tileSprite != null )
			tileSprite.image = null;
		if( borderSprite != null )
			borderSprite.image = null;
	}

	/**
	 * Time limit in milliseconds: the level base, plus bonusTimePercent with item 0, minus 10000
	 * ms for each life below the starting count.
	 */
	private static long getTimeLimit()
	{
		long timerLimit, additionalTime;
		
		// Example: level 0 with item 0 gives 100000 + 20000 = 120000 ms.
		if( CityGame.ownedItems[ 0 ] )
			timerLimit = levelTimeLimits[ level ] + ( levelTimeLimits[ level ] * bonusTimePercent ) / 100;
		else
			timerLimit = levelTimeLimits[ level ];
		// With item 1 the starting count is 4, otherwise 3; e.g. 2 lives without item 1 subtracts
		// 10000 ms, so 120000 becomes 110000.
		if( CityGame.ownedItems[ 1 ] )
		{
			additionalTime = ( 4 - lives ) * 10000; 
			timerLimit -= additionalTime;
		}
		else
		{
			additionalTime = ( 3 - lives ) * 10000; 
			timerLimit -= additionalTime;			
		}
		return timerLimit;
	}

	/**
	 * Reads the hero and bonus frame tables from the binary resource once; later calls return at
	 * once because frameTable is no longer null.
	 */
	private static void loadFrameTables()
	{
		try
		{
			if( frameTable != null )
				return;
			// The four tables are read back to back, so their order must match the resource
			// layout.
			DataInputStream dataIn = new DataInputStream( Midlet.getResourceStream( "/res/ma.bin" ) );
			frameTable = Loader.readShortMatrix( dataIn );
			frameSizeTable = Loader.readShortCube( dataIn );
			bonusFrameTable = Loader.readShortMatrix( dataIn );
			bonusFrameSizeTable = Loader.readShortCube( dataIn );
			dataIn.close();
		}
		catch( Exception e )
		{
			Loader.logError( "In load: ma.bin" );
		}
	}

	/**
	 * Draws the current state; every state except loading draws the board first and puts its panel
	 * over it.
	 */
	public static void render( Graphics g )
	{
		switch( state )			
		{
		// Loading shows only a black screen.
		case 0:
			g.setColor( 0 );
			g.fillRect( 0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight );
			return;
		case 1:
			renderBoard( g );
			// Two GUI sheet frames are anchored at the bottom right and bottom left corners.
			GameManager.guiSheet.setFrame( 12 );
			GameManager.guiSheet.transform = 0;
			GameManager.guiSheet.setPosition( GameConfig2.screenWidth, GameConfig2.screenHeight );
			GameManager.guiSheet.paint( g );
			GameManager.guiSheet.setFrame( 30 );
			GameManager.guiSheet.setPosition( ( short )0, GameConfig2.screenHeight );
			GameManager.guiSheet.paint( g );
			return;
		case 2:
			// The result labels are built once per cleared level, since loadLevel() resets them to
			// null.
			if( timeText == null )
			{
				livesText = new TextLabel( String.valueOf( lives ) );
				cheeseText = new TextLabel( String.valueOf( cheeseEaten ) );
				// Elapsed time uses the frozen currentTime, so the shown time stays the finishing
				// time.
				long timePassed = ( currentTime - levelStartTime ) / 1000 % 60;
				long timeMinutes = ( currentTime - levelStartTime ) / 1000 / 60;
				timeText = new TextLabel( ( timeMinutes < 10 ? ( "0" + timeMinutes ) : ( "" + timeMinutes ) ) + ( timePassed < 10 ? ( ":0" + timePassed ) : ( ":" + timePassed ) ) );
				scoreText = new TextLabel( String.valueOf( score ) );
				short amount;
				// Uses the same 30% and 60% thresholds as update(), so the bonus shown matches the
				// income added to bestScore.
				if( currentTime - levelStartTime <= ( getTimeLimit() * 30 ) / 100 )
					amount = CityGame.calcIncome( CityGame.buildings[ CityGame.selectedBuilding ], CityGame.buildings[ CityGame.selectedBuilding ].state, ( byte )3 );
				else if( currentTime - levelStartTime <= ( getTimeLimit() * 60 ) / 100 )
					amount = CityGame.calcIncome( CityGame.buildings[ CityGame.selectedBuilding ], CityGame.buildings[ CityGame.selectedBuilding ].state, ( byte )2 );
				else
					amount = CityGame.calcIncome( CityGame.buildings[ CityGame.selectedBuilding ], CityGame.buildings[ CityGame.selectedBuilding ].state, ( byte )1 );
				// No bonus label is made for a zero or negative amount, and the drawing below
				// checks for that.
				if( amount > 0 )
					bonusText = new TextLabel( "+" + amount );
			}
			renderBoard( g );
			// The panel is asked to reach a height of ten lines below panelWidth.
			GameManager.setPosition( ( short )( GameManager.panelWidth + TextLabel.lineHeight * 10 ) );
			// cramped is true when setPosition had to stop GameManager.currentPosition below that target, and
			// it picks which of the two layouts below is drawn.
			boolean cramped = ( GameManager.currentPosition < ( GameManager.panelWidth + TextLabel.lineHeight * 10 ) );
			GameManager.paintGrid( g );
			GameManager.sprites[ 95 ].draw( g, -199, ( GameManager.topOffset + TextLabel.lineHeight ) );
			GameManager.sprites[ 98 ].draw( g, ( GameConfig2.screenWidth >> 1 ) - GameManager.sprites[ 98 ].width, GameManager.topOffset + TextLabel.lineHeight * 2 + ( TextLabel.lineHeight >> 1 ) );
			timeText.draw( g, ( GameConfig2.screenWidth >> 1 ) + TextLabel.padding, GameManager.topOffset + TextLabel.lineHeight * 2 + ( TextLabel.lineHeight >> 1 ) );
			GameManager.sprites[ 226 ].draw( g, ( GameConfig2.screenWidth >> 1 ) - GameManager.sprites[ 226 ].width, GameManager.topOffset + TextLabel.lineHeight * 3 + ( TextLabel.lineHeight >> 1 ) + ( TextLabel.lineHeight >> 2 ) );
			cheeseText.draw( g, ( GameConfig2.screenWidth >> 1 ) + TextLabel.padding, GameManager.topOffset + TextLabel.lineHeight * 3 + ( TextLabel.lineHeight >> 1 ) + ( TextLabel.lineHeight >> 2 ) );
			GameManager.sprites[ 225 ].draw( g, ( GameConfig2.screenWidth >> 1 ) - GameManager.sprites[ 225 ].width, GameManager.topOffset + TextLabel.lineHeight * 5 );
			livesText.draw( g, ( GameConfig2.screenWidth >> 1 ) + TextLabel.padding, GameManager.topOffset + TextLabel.lineHeight * 5 );
			GameManager.sprites[ 224 ].draw( g, ( GameConfig2.screenWidth >> 1 ) - GameManager.sprites[ 224 ].width, GameManager.topOffset + TextLabel.lineHeight * 6 + ( TextLabel.lineHeight >> 2 ) );
			scoreText.draw( g, ( GameConfig2.screenWidth >> 1 ) + TextLabel.padding, GameManager.topOffset + TextLabel.lineHeight * 6 + ( TextLabel.lineHeight >> 2 ) );
			g.setColor( 0xFFFFFF );
			g.drawLine( GameConfig2.screenWidth >> 2, GameManager.topOffset + TextLabel.lineHeight * 7 + ( TextLabel.lineHeight >> 1 ), GameConfig2.screenWidth - ( GameConfig2.screenWidth >> 2 ), GameManager.topOffset + TextLabel.lineHeight * 7 + ( TextLabel.lineHeight >> 1 ) );
			// The grade icon frame follows the same thresholds: 21 for grade 3, 22 for grade 2, 23
			// for grade 1.
			if( currentTime - levelStartTime <= ( getTimeLimit() * 30 ) / 100 )
				GameManager.guiSheet.setFrame( 21 );
			else if( currentTime - levelStartTime <= ( getTimeLimit() * 60 ) / 100 )
				GameManager.guiSheet.setFrame( 22 );
			else
				GameManager.guiSheet.setFrame( 23 );
			GameManager.guiSheet.transform = 0;
			// In both layouts the grade icon is drawn, then the bonus text beside it, then frame
			// 16 after the text.
			if( cramped )
			{
				GameManager.sprites[ 99 ].draw( g, ( GameConfig2.screenWidth >> 1 ) - GameManager.sprites[ 99 ].width, GameManager.topOffset + TextLabel.lineHeight * 8 + ( TextLabel.fontHeight >> 1 ) );
				GameManager.guiSheet.setPosition( ( short )( ( GameConfig2.screenWidth >> 1 ) + TextLabel.padding + ( GameManager.panelWidth >> 1 ) ), ( short )( GameManager.topOffset + TextLabel.lineHeight * 8 + ( GameManager.panelWidth >> 1 ) ) );
				GameManager.guiSheet.paint( g );
				if( bonusText != null )
				{
					bonusText.draw( g, GameManager.guiSheet.x + ( GameManager.panelWidth >> 1 ) + TextLabel.padding, GameManager.topOffset + TextLabel.lineHeight * 8 + ( TextLabel.fontHeight >> 1 ) );
					GameManager.guiSheet.setFrame( 16 );
					GameManager.guiSheet.setPosition( ( short )( GameManager.guiSheet.x + ( GameManager.panelWidth >> 1 ) + ( TextLabel.padding << 1 )  + bonusText.width + ( GameManager.textWidth >> 1 ) ), ( short )( GameManager.topOffset + TextLabel.lineHeight * 8 + ( TextLabel.fontHeight >> 1 ) + ( GameManager.textWidth >> 1 ) ) );
					GameManager.guiSheet.paint( g );
				}
			}
			else
			{
				GameManager.sprites[ 99 ].draw( g, -199, GameManager.topOffset + TextLabel.lineHeight * 8 );
				if( bonusText != null )
				{
					GameManager.guiSheet.setPosition( ( short )( ( GameConfig2.screenWidth - ( TextLabel.padding << 1 ) - bonusText.width - ( GameManager.textWidth >> 1 ) - ( GameManager.panelWidth >> 1 ) ) >> 1 ), ( short )( GameManager.topOffset + TextLabel.lineHeight * 9 + ( TextLabel.lineHeight >> 1 ) + ( GameManager.panelWidth >> 1 ) ) );
					GameManager.guiSheet.paint( g );
					bonusText.draw( g, GameManager.guiSheet.x + ( GameManager.panelWidth >> 1 ) + TextLabel.padding, GameManager.topOffset + TextLabel.lineHeight * 9 + ( TextLabel.lineHeight >> 1 ) + ( GameManager.panelWidth - TextLabel.lineHeight >> 1 ) );
					GameManager.guiSheet.setFrame( 16 );
					GameManager.guiSheet.setPosition( ( short )( GameManager.guiSheet.x + ( GameManager.panelWidth >> 1 ) + ( TextLabel.padding << 1 ) + bonusText.width + ( GameManager.textWidth >> 1 ) ), ( short )( GameManager.topOffset + TextLabel.lineHeight * 9 + ( TextLabel.lineHeight >> 1 ) + ( GameManager.textWidth >> 1 ) + ( GameManager.panelWidth - GameManager.textWidth >> 1 ) ) );
					GameManager.guiSheet.paint( g );
				}
				else
				{
					GameManager.guiSheet.setPosition( ( ( short )( GameConfig2.screenWidth >> 1 ) ), ( short )( GameManager.topOffset + TextLabel.lineHeight * 9 + ( TextLabel.lineHeight >> 1 ) + ( GameManager.panelWidth >> 1 ) ) );
					GameManager.guiSheet.paint( g );
				}
			}
			// State 2 ends by drawing the soft key bars.
			GameManager.paintBars( g, -1, 13 );
			return;
		// Out of lives: the panel goes to its minimum position and shows a single label.
		case 3:
			renderBoard( g );
			GameManager.setPosition( GameManager.minPosition );
			GameManager.paintGrid( g );
			GameManager.sprites[ 93 ].draw( g, -199, GameManager.topOffset + ( GameManager.currentPosition - TextLabel.lineHeight >> 1 ) );
			GameManager.paintBars( g, -1, 13 );
			return;
		// Pause menu: full-height panel with the menu list.
		case 4:
			renderBoard( g );
			GameManager.setPosition( GameManager.maxPosition );
			GameManager.paintGrid( g );
			mainMenu.draw( g );
			GameManager.paintBars( g, 7, 0 );
			return;
		// Options screen: label 285 is given a position only while unchecked, then drawn with its
		// check state.
		case 5:
			renderBoard( g );
			GameManager.setPosition( GameManager.maxPosition );
			GameManager.paintGrid( g );
			GameManager.sprites[ 4 ].draw( g, -199, GameManager.topOffset + TextLabel.lineHeight );
			if( GameManager.sprites[ 285 ].lineCount == 0 )
				GameManager.sprites[ 285 ].layout( ( GameConfig2.screenWidth - ( GameManager.sideMargin << 1 ) - ( TextLabel.padding << 1 ) ), GameManager.currentPosition - ( TextLabel.lineHeight * 3 ) );
			GameManager.sprites[ 285 ].drawWrapped( g, GameManager.sideMargin + TextLabel.padding, GameManager.topOffset + ( TextLabel.lineHeight << 1 ) + ( TextLabel.lineHeight >> 1 ), true );
			GameManager.paintBars( g, -1, 8 );
			return;
		// Both confirmation states share one panel six font lines tall and the same two-row menu.
		case 6:
		case 7:
			renderBoard( g );
			GameManager.setPosition( ( short )( TextLabel.fontHeight * 6 ) );
			GameManager.paintGrid( g );
			confirmMenu.draw( g );
			GameManager.paintBars( g, 7, 8 );
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the board, its wall ring, the actors, the hero and the HUD; it reads tileSprite,
	 * borderSprite and the actor arrays, so loadLevel() must have run first.
	 */
	public static void renderBoard( Graphics g )
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, GameConfig2.screenWidth, GameConfig2.screenHeight );
		map.paint( g );
		// Left and right strips mirror each other about the screen centre, which holds because the
		// map view is centred horizontally.
		for( byte i = 0; i < leftWallTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( leftWallTiles[ levelThemes[ level ] ][ i ] );
			tileSprite.setPosition( ( short )( map.viewX - GameConfig.tileHalf ), ( short )( map.viewY + ( i * GameConfig.tileWidth ) + GameConfig.tileHalf ) );
			tileSprite.paint( g );
		}
		for( byte i = 0; i < rightWallTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( rightWallTiles[ levelThemes[ level ] ][ i ] );
			// The right strip's x is the screen width minus viewX plus the same offset, the mirror
			// of the left strip.
			tileSprite.setPosition( ( short )( GameConfig2.screenWidth - map.viewX + GameConfig.tileHalf ), ( short )( map.viewY + ( i * GameConfig.tileWidth ) + GameConfig.tileHalf ) );
			tileSprite.paint( g );
		}
		for( byte i = 0; i < topWallTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( topWallTiles[ levelThemes[ level ] ][ i ] );
			tileSprite.setPosition( ( short )( map.viewX - GameConfig.tileHalf + i * GameConfig.tileWidth ), ( short )( map.viewY - GameConfig.tileHalf ) );
			tileSprite.paint( g );
		}
		for( byte i = 0; i < bottomWallTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( bottomWallTiles[ levelThemes[ level ] ][ i ] );
			tileSprite.setPosition( ( short )( map.viewX - GameConfig.tileHalf + i * GameConfig.tileWidth ), ( short )( GameConfig2.screenHeight - map.viewY + GameConfig.tileHalf ) );
			tileSprite.paint( g );
		}
		// The outer ring is placed one more tile width outside the inner ring on every side.
		for( byte i = 0; i < leftCornerTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( leftCornerTiles[ levelThemes[ level ] ][ i ] );
			tileSprite.setPosition( ( short )( map.viewX - GameConfig.tileHalf - GameConfig.tileWidth ), ( short )( map.viewY + i * GameConfig.tileWidth + GameConfig.tileHalf - GameConfig.tileWidth ) );
			tileSprite.paint( g );
		}
		for( byte i = 0; i < rightCornerTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( rightCornerTiles[ levelThemes[ level ] ][ i ] );
			tileSprite.setPosition( ( short )( GameConfig2.screenWidth - map.viewX + GameConfig.tileHalf + GameConfig.tileWidth ), ( short )( map.viewY + i * GameConfig.tileWidth + GameConfig.tileHalf - GameConfig.tileWidth ) );
			tileSprite.paint( g );
		}
		for( byte i = 0; i < topCornerTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( topCornerTiles[ levelThemes[ level ] ][ i ] );
			tileSprite.setPosition( ( short )( map.viewX - GameConfig.tileWidth - GameConfig.tileHalf + i * GameConfig.tileWidth ), ( short )( map.viewY - GameConfig.tileHalf - GameConfig.tileWidth ) );
			tileSprite.paint( g );
		}
		for( byte i = 0; i < bottomCornerTiles[ levelThemes[ level ] ].length; ++i )
		{
			tileSprite.setFrame( bottomCornerTiles[ levelThemes[ level ] ][ i ] );
			tileSprite.setPosition( ( short )( map.viewX - GameConfig.tileWidth - GameConfig.tileHalf + i * GameConfig.tileWidth ), ( short )( GameConfig2.screenHeight - map.viewY + GameConfig.tileHalf + GameConfig.tileWidth ) );
			tileSprite.paint( g );
		}
		// The object image is drawn at the top left, the top right and below the bottom left of
		// the board.
		borderSprite.setPosition( ( short )map.viewX, ( short )( map.viewY - ( borderSprite.frameHeight >> 1 ) ) );
		borderSprite.paint( g );
		borderSprite.setPosition( ( short )( map.viewX + map.mapCols * GameConfig.tileWidth ), ( short )( map.viewY - ( borderSprite.frameHeight >> 1 ) ) );
		borderSprite.paint( g );
		borderSprite.setPosition( ( short )map.viewX, ( short )( map.viewY + map.mapRows * GameConfig.tileWidth + ( borderSprite.frameHeight >> 1 ) ) );
		borderSprite.paint( g );
		// Actors on their last, hidden frame are skipped, matching the collision rule in update().
		for( byte i = 0; i < chaserSprites.length; ++i )
			if( chaserSprites[ i ] != null )
			{
				if( chaserSprites[ i ].currentFrame != chaserSprites[ i ].sequence.length - 1 )
					chaserSprites[ i ].paint( g );
			}
		for( byte i = 0; i < wandererSprites.length; ++i )
			if( wandererSprites[ i ] != null )
			{
				if( wandererSprites[ i ].currentFrame != wandererSprites[ i ].sequence.length - 1 )
					wandererSprites[ i ].paint( g );
			}
		// Owned items 2 and 3 show the cheese and trap sprites at their level cells.
		if( CityGame.ownedItems[ 2 ] )
		{
			cheeseSprite.transform = 0;
			cheeseSprite.paint( g );
			// Each item is painted twice at one spot, once with transform 0 and once with
			// transform 2.
			cheeseSprite.transform = 2;
			cheeseSprite.paint( g );
		}
		if( CityGame.ownedItems[ 3 ] )
		{
			trapSprite.transform = 0;
			trapSprite.paint( g );
			trapSprite.transform = 2;
			trapSprite.paint( g );
		}
		hero.draw( g );
		// The bar shows the remaining share of the limit; e.g. 25000 ms used of 100000 ms gives
		// 75. During live play it uses the current frame time, otherwise lastEventTime, so the bar
		// holds still in menus and result screens.
		if( GameManager.gameState == 12 && CityGame.state == 18 && state == 1 )
			CityGame.paintBar( g, ( short )( ( GameConfig2.screenWidth - ( ( 2 * GameConfig2.screenWidth ) / 3 ) ) >> 1 ), ( short )( GameManager.barHeight >> 1 ), ( short )( ( 2 * GameConfig2.screenWidth ) / 3 ), ( byte )( ( ( getTimeLimit() - ( Midlet.frameStart - levelStartTime ) ) * 100 ) / getTimeLimit() ), false );
		else
			CityGame.paintBar( g, ( short )( ( GameConfig2.screenWidth - ( ( 2 * GameConfig2.screenWidth ) / 3 ) ) >> 1 ), ( short )( GameManager.barHeight >> 1 ), ( short )( ( 2 * GameConfig2.screenWidth ) / 3 ), ( byte )( ( ( getTimeLimit() - ( lastEventTime - levelStartTime ) ) * 100 ) / getTimeLimit() ), false );
		if( timerText != null )
			timerText.draw( g, timerX, timerY );
		// One icon per remaining life, spaced by the icon width plus 2 and starting from the
		// lifeIconX computed in update().
		for( byte i = 0; i < lives; ++i )
		{
			GameManager.guiSheet.setFrame( 20 );
			GameManager.guiSheet.transform = 0;
			GameManager.guiSheet.setPosition( ( short )( lifeIconX + ( lifeIconWidth >> 1 ) + ( lifeIconWidth + 2 ) * i ), ( short )( GameConfig2.screenHeight - 2 ) );
			GameManager.guiSheet.paint( g );
		}
	}
}
