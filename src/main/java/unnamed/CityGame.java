/*
 * Runs the city-building hub of the game as one static state machine: update() advances
 * CityGame.state once per frame and paint() draws whatever screen that state stands for. From the
 * scrolling city map the player picks a building, pays bonusScore to raise its level and is sent
 * into BomberGame, WorkerShop or HunterGame according to the building's kind. From the base screen
 * the player spends GameManager.bestScore in an upgrade list and four shops whose purchases change
 * those mini-games. Every field is static and shared with those classes, so the constructor must
 * have built the buildings array, and loadCity() builds its sprites from the tables loadData()
 * reads. Intro and ending sequences scroll the map and show comic images, save() and load()
 * persist everything in one fixed field order, and release() drops images that loadCity() and the
 * loading states rebuild.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class CityGame {
	/**
	 * Current screen of the state machine. 0-2 are the city map, 3-10 the base and its shops, 11 a
	 * chosen building, 12-20 the three mini-games, and 21-41 notices, the intro and the ending.
	 * Several loading states fall through into the state they set, so the next screen's work
	 * starts in the same frame.
	 */
	public static byte state = 0;
	/**
	 * True when the shops of states 8-10 belong to a running mini-game. They then list every
	 * entry, apply a purchase to that game at once and resume it on cancel. When false they list
	 * two or three entries and cancel returns to the base screen; load() also uses it to decide
	 * where a saved shop resumes.
	 */
	public static boolean upgradeMode = false;
	/**
	 * Shared cursor for the base hotspot under the pointer (-1 for none), the entry shown in the
	 * upgrade list, and the entry shown in each shop. Each list wraps at its own length, so every
	 * screen change sets it to a valid start before it is used as an index.
	 */
	public static byte selectedIndex = 0;
	/**
	 * Layout positions filled by setState() and layoutUpgrade() and read by paint(). panelX is
	 * used as the y of the heading, panelY and panelRightX as the x of the left and right arrows,
	 * rowY as the y of the icon row, overlayX as the y of the owned overlay, and iconX/iconY as
	 * the top left of the wrapped description.
	 */
	public static short panelX,panelY,panelRightX,rowY,overlayX,iconX,iconY,priceY;
	/**
	 * Price line rebuilt by setState() from the list's cost, or by layoutUpgrade() from the
	 * discounted upgrade price, each time selectedIndex changes.
	 */
	public static TextLabel priceLabel;
	public static short moneyY;
	/**
	 * Money line rebuilt from GameManager.bestScore whenever a shop screen is laid out and again
	 * after every purchase, so the shown total always matches the deduction just made.
	 */
	public static TextLabel moneyLabel;
	/**
	 * Three "+" figures from calcIncome for grades 1, 2 and 3 at the building's next state; they
	 * are built when a building is confirmed on the map and drawn in state 11.
	 */
	public static TextLabel[] infoLabels;
	/**
	 * One level per upgrade, nine in all and parallel to upgradePrices. updateProgress() sets 1
	 * when three buildings of the group reach mode 1 and 2 when three reach mode 2. State 6 sells
	 * an upgrade only at level 1 and sets 2. allUpgradesDone latches once all nine are 2.
	 */
	public static byte[] upgradeLevels = new byte[]{0,0,0,0,0,0,0,0,0};
	/**
	 * Base prices of the nine upgrades. The charged price loses 30% for each building of that
	 * group that is not kind 0 and has mode 2 or more, rounding down each time. For example, 80
	 * with two such buildings becomes 80-24 = 56 and then 56-16 = 40.
	 */
	public static short[] upgradePrices = new short[]{80,90,0,150,160,180,240,270,300};
	/**
	 * Which of the four state 7 shop items are bought. Only indices 2 and 3 are ever set, because
	 * items 0 and 1 add to bonusScore and can be bought again. Item 2 lifts the block of state 32,
	 * and item 3 takes a fifth off every building price.
	 */
	public static boolean[] boughtFlags = new boolean[]{false,false,false,false};
	/**
	 * Frames of iconSprite for the four shop items, indexed like boughtFlags.
	 */
	public static final byte[] shopIconFrames = new byte[]{3,3,1,5};
	/**
	 * Prices of the four shop items, charged from GameManager.bestScore; parallel to boughtFlags
	 * and shopIconFrames.
	 */
	public static final byte[] shopCosts = new byte[]{10, 45, 90, 99};
	/**
	 * Purchases in the state 8 shop, seven entries kept parallel to frameIndexes and costs. When
	 * the shop belongs to a running BomberGame, each index changes that game as applied in
	 * update().
	 */
	public static boolean[] ownedFlags = new boolean[]{false,false,false,false,false,false,false};
	public static final byte[] frameIndexes = new byte[]{0,2,8,9,7,6,4};
	public static final byte[] costs = new byte[]{90,99,4,6,4,15,4};
	/**
	 * Purchases in the state 9 shop, eight entries parallel to itemFrames and itemCosts; entries
	 * 1, 4, 5 and 7 change a running WorkerShop.
	 */
	public static boolean[] ownedItems = new boolean[]{false,false,false,false,false,false,false,false};
	public static final byte[] itemFrames = new byte[]{0,2,13,14,16,16,15,4};
	public static final byte[] itemCosts = new byte[]{99,99,12,6,4,11,5,4};
	/**
	 * Purchases in the state 10 shop, seven entries parallel to workerFrames and workerCosts.
	 * Entries 0 and 1 change HunterGame on purchase whether or not the shop was opened from that
	 * game.
	 */
	public static boolean[] ownedWorkers = new boolean[]{false,false,false,false,false,false,false};
	public static final byte[] workerFrames = new byte[]{0,2,17,10,10,11,12};
	public static final byte[] workerCosts = new byte[]{99,99,30,5,12,5,8};
	/**
	 * City-map cursor in map pixels. The expression parses as (30*cellWidth)>>1, so the cursor
	 * starts fifteen cells across and, from the line below, seventeen cells down.
	 */
	public static short scrollX = (short)(30*GameConfig.cellWidth>>1);
	public static short scrollY = (short)(34*GameConfig.cellWidth>>1);
	public static byte hoverBuilding;
	/**
	 * Cursor movement per frame while a direction is held: a quarter cell, for example 8 px with a
	 * 32 px cell.
	 */
	public static final byte scrollStep = (byte)(GameConfig.cellWidth>>2);
	/**
	 * Base-screen pointer in screen pixels. It starts at the screen centre, and state 4 clamps it
	 * to the screen edges.
	 */
	public static short planeX = (short)(GameConfig2.screenWidth>>1);
	public static short planeY = (short)(GameConfig2.screenHeight>>1);
	/**
	 * Resource keys that Loader.advanceLoad works through. Every switch of this list is paired
	 * with Loader.loadStep = 0, so loading starts again at the list's first key.
	 */
	public static String[] sceneKeys = Strings.cityAssets;
	/**
	 * Scrolling tile map of the city. The constructor creates it with a screen-sized view, and
	 * loadCity() fills it and sets its scroll.
	 */
	public static TileMap cityMap = null;
	/**
	 * Frame rectangles and frame sets for each city sprite sheet. loadData() reads them once from
	 * city.bin in exactly the order the fields are declared here.
	 */
	public static short[][] houseRects = null;
	public static short[][][] houseFrameSets = null;
	public static short[][] labRects = null;
	public static short[][][] labFrameSets = null;
	public static short[][] parkRects = null;
	public static short[][][] parkFrameSets = null;
	public static short[][] shipRects = null;
	public static short[][][] shipFrameSets = null;
	public static short[][] shopRects = null;
	public static short[][][] shopFrameSets = null;
	public static short[][] skyscraperRects = null;
	public static short[][][] skyscraperFrameSets = null;
	public static short[][] beachRects = null;
	public static short[][][] beachFrameSets = null;
	public static short[][] carRects = null;
	public static short[][][] carFrameSets = null;
	public static short[][] streetRects = null;
	public static short[][][] streetFrameSets = null;
	public static short[][] treeRects = null;
	public static short[][][] treeFrameSets = null;
	public static short[][] windmillRects = null;
	public static short[][][] windmillFrameSets = null;
	public static short[][] airplaneRects = null;
	public static short[][][] airplaneFrameSets = null;
	/**
	 * Base-screen sprite sheet. paint() draws upgrade icons from it in states 5 and 6, and
	 * layoutUpgrade() reads icon heights from it, so every path into layoutUpgrade() loads it
	 * first.
	 */
	public static Sprite planeSprite = null;
	/**
	 * Kind of sprite for each decoration slot, parallel to tilePositions and cityTiles. loadCity()
	 * maps types 1-14 to street, tree, car or ship frames, and type 0 leaves the slot empty.
	 * paintCityMap() draws the next building in each empty slot, so the zeros also set where
	 * buildings fall in the drawing order. Types 8 and 10 animate.
	 */
	public static short[] tileTypes = new short[]{3,1,2,3,2,3,4,3,2,3,1,0,4,2,7,1,0,7,1,0,4,7,1,7,2,2,14,7,1,12,4,3,0,4,3,4,1,7,3,4,7,3,7,2,3,2,3,8,4,3,6,3,3,3,4,3,7,0,1,1,3,3,0,3,6,2,7,4,0,3,9,2,13,4,3,3,0,6,1,3,2,3,3,8,3,1,3,6,3,1,3,2,10,3,1,1,7,0,0,3,5,2,0,3,0,6,7,5,2,0,2,3,3,6,7,5,3,9,1,0,2,5,3,10,3,2,3,12,3,1,9,7,0,2,4,2,3,2,0,11,5,13,9,4,0,7,2,7,7,0,4,1,1,0,7,3,5,7,2,7,9,7,1,3,0,3,4,7,2,2,3,3,5,1,7,3,9,3,7,7,7,3,3,3,3,6,3,7,11,2,3,8,8,7,3,7,3,0,3,2,7,7,0,1,7,7,7,5,7,0,7,0,3,10,2,2,1,7,3,3,7,2,7,3,9,3,3,1,2,6,5,3,7,1,1,5,7,3,7,7,0,7,2,2,6,7,0,0,1,0,3,1,3,12,6,6,11,3,3,6,7,7,1,3,3,2,7,1,7,7,7,1};
	/**
	 * Slot positions in hundredths of a cell. The code scales each value by cellWidth/100 and
	 * subtracts the map scroll, so with a 32 px cell, {916, 72} lands at map pixel (293, 23). The
	 * entry of a type 0 slot is never read, because its position is never set.
	 */
	public static final short[][] tilePositions = new short[][]{new short[]{72, 0}, new short[]{519, 28}, new short[]{1247, 44}, new short[]{916, 72}, new short[]{738, 88}, new short[]{1563, 100}, new short[]{791, 103}, new short[]{1084, 141}, new short[]{69, 147}, new short[]{591, 150}, new short[]{1447, 153}, new short[]{0, 0}, new short[]{966, 184}, new short[]{1838, 191}, new short[]{1660, 197}, new short[]{390, 213}, new short[]{0, 0}, new short[]{1722, 250}, new short[]{1022, 256}, new short[]{0, 0}, new short[]{1134, 269}, new short[]{531, 272}, new short[]{450, 319}, new short[]{1613, 325}, new short[]{516, 338}, new short[]{1788, 344}, new short[]{2734, 344}, new short[]{6, 356}, new short[]{1875, 391}, new short[]{1022, 394}, new short[]{206, 403}, new short[]{322, 409}, new short[]{0, 0}, new short[]{1550, 463}, new short[]{444, 478}, new short[]{353, 481}, new short[]{988, 497}, new short[]{1291, 525}, new short[]{1769, 525}, new short[]{1678, 534}, new short[]{1338, 575}, new short[]{1141, 581}, new short[]{1463, 597}, new short[]{216, 603}, new short[]{59, 609}, new short[]{766, 609}, new short[]{1950, 613}, new short[]{647, 634}, new short[]{1847, 638}, new short[]{950, 656}, new short[]{506, 684}, new short[]{1609, 694}, new short[]{2128, 716}, new short[]{1250, 719}, new short[]{2031, 722}, new short[]{1119, 731}, new short[]{22, 738}, new short[]{263, 744}, new short[]{447, 750}, new short[]{2300, 756}, new short[]{994, 763}, new short[]{788, 766}, new short[]{2797, 781}, new short[]{1312, 791}, new short[]{1506, 797}, new short[]{1463, 809}, new short[]{2175, 819}, new short[]{2225, 819}, new short[]{1853, 838}, new short[]{1075, 841}, new short[]{66, 878}, new short[]{2328, 891}, new short[]{459, 897}, new short[]{2397, 897}, new short[]{988, 913}, new short[]{856, 894}, new short[]{0, 0}, new short[]{1344, 878}, new short[]{2456, 934}, new short[]{644, 962}, new short[]{2038, 972}, new short[]{2038, 975}, new short[]{1441, 981}, new short[]{1631, 991}, new short[]{209, 997}, new short[]{1916, 1025}, new short[]{2184, 1028}, new short[]{1025, 1034}, new short[]{794, 1066}, new short[]{1550, 1078}, new short[]{412, 1081}, new short[]{1622, 1106}, new short[]{853, 1128}, new short[]{31, 1131}, new short[]{288, 1131}, new short[]{928, 1141}, new short[]{2025, 1169}, new short[]{0, 0}, new short[]{0, 0}, new short[]{584, 1197}, new short[]{699, 1203}, new short[]{1103, 1234}, new short[]{0, 0}, new short[]{1543, 1263}, new short[]{2350, 1272}, new short[]{2169, 1263}, new short[]{1138, 1316}, new short[]{466, 1322}, new short[]{2088, 1322}, new short[]{0, 0}, new short[]{134, 1331}, new short[]{50, 1338}, new short[]{984, 1341}, new short[]{1844, 1353}, new short[]{1238, 1366}, new short[]{1144, 1393}, new short[]{1972, 1416}, new short[]{1475, 1419}, new short[]{2606, 1431}, new short[]{0, 0}, new short[]{1088, 1444}, new short[]{197, 1456}, new short[]{91, 1484}, new short[]{1584, 1488}, new short[]{1716, 1491}, new short[]{2653, 1491}, new short[]{538, 1494}, new short[]{2384, 1497}, new short[]{2153, 1500}, new short[]{1841, 1531}, new short[]{975, 1544}, new short[]{750, 1563}, new short[]{0, 0}, new short[]{1644, 1578}, new short[]{1116, 1591}, new short[]{2047, 1597}, new short[]{353, 1600}, new short[]{1794, 1619}, new short[]{0, 0}, new short[]{2659, 1644}, new short[]{109, 1656}, new short[]{969, 1678}, new short[]{1994, 1700}, new short[]{869, 1706}, new short[]{0, 0}, new short[]{403, 1734}, new short[]{56, 1741}, new short[]{1588, 1703}, new short[]{1638, 1741}, new short[]{0, 0}, new short[]{2641, 1753}, new short[]{806, 1747}, new short[]{2513, 1756}, new short[]{0, 0}, new short[]{1144, 1775}, new short[]{206, 1788}, new short[]{316, 1797}, new short[]{1550, 1806}, new short[]{2841, 1809}, new short[]{1100, 1816}, new short[]{1378, 1881}, new short[]{2809, 1884}, new short[]{2688, 1888}, new short[]{2063, 1894}, new short[]{0, 0}, new short[]{41, 1903}, new short[]{2400, 1906}, new short[]{2859, 1925}, new short[]{191, 1938}, new short[]{2753, 1938}, new short[]{2556, 1947}, new short[]{1928, 1966}, new short[]{744, 1991}, new short[]{113, 2006}, new short[]{2259, 2006}, new short[]{384, 2009}, new short[]{1697, 1928}, new short[]{259, 2041}, new short[]{1431, 2041}, new short[]{2363, 2047}, new short[]{2619, 2050}, new short[]{581, 2060}, new short[]{1684, 2060}, new short[]{491, 2072}, new short[]{1272, 2075}, new short[]{2725, 2088}, new short[]{2950, 2088}, new short[]{2456, 2106}, new short[]{853, 2109}, new short[]{2128, 2109}, new short[]{341, 2109}, new short[]{1475, 2125}, new short[]{2259, 2125}, new short[]{2016, 2147}, new short[]{125, 2163}, new short[]{1631, 2178}, new short[]{256, 2184}, new short[]{0, 0}, new short[]{2828, 2184}, new short[]{806, 2197}, new short[]{2131, 2216}, new short[]{2284, 2250}, new short[]{0, 0}, new short[]{2953, 2256}, new short[]{1394, 2231}, new short[]{1456, 2263}, new short[]{2238, 2275}, new short[]{1325, 2284}, new short[]{1713, 2306}, new short[]{0, 0}, new short[]{19, 2297}, new short[]{0, 0}, new short[]{731, 2319}, new short[]{2297, 2319}, new short[]{897, 2325}, new short[]{513, 2344}, new short[]{1628, 2347}, new short[]{409, 2363}, new short[]{2434, 2378}, new short[]{1006, 2406}, new short[]{350, 2409}, new short[]{1616, 2422}, new short[]{2213, 2450}, new short[]{88, 2456}, new short[]{1722, 2456}, new short[]{88, 2459}, new short[]{1475, 2463}, new short[]{591, 2469}, new short[]{2363, 2469}, new short[]{253, 2478}, new short[]{959, 2478}, new short[]{859, 2484}, new short[]{2147, 2484}, new short[]{1713, 2544}, new short[]{147, 2547}, new short[]{794, 2553}, new short[]{2009, 2556}, new short[]{681, 2572}, new short[]{1541, 2575}, new short[]{1944, 2594}, new short[]{0, 0}, new short[]{1488, 2619}, new short[]{2038, 2613}, new short[]{1006, 2653}, new short[]{2450, 2656}, new short[]{1072, 2684}, new short[]{0, 0}, new short[]{0, 0}, new short[]{1428, 2691}, new short[]{0, 0}, new short[]{19, 2734}, new short[]{2150, 2734}, new short[]{888, 2750}, new short[]{1578, 2800}, new short[]{534, 2803}, new short[]{2753, 2806}, new short[]{706, 2834}, new short[]{166, 2841}, new short[]{1066, 2859}, new short[]{1216, 2859}, new short[]{1406, 2863}, new short[]{1347, 2900}, new short[]{903, 2966}, new short[]{334, 2916}, new short[]{97, 2934}, new short[]{847, 2941}, new short[]{522, 2950}, new short[]{700, 2966}, new short[]{1006, 2966}, new short[]{1472, 2969}, new short[]{581, 2984}, new short[]{2375, 2188}};
	/**
	 * Decoration sprites built by loadCity(), null where tileTypes is 0. release() drops the whole
	 * array, so loadCity() must run again before update() or paintCityMap() walk it.
	 */
	public static Sprite[] cityTiles = null;
	/**
	 * All 28 buildings. The constructor fills each index once, and loadCity() gives each one its
	 * sprite at a fixed map position.
	 */
	public static Building[] buildings = null;
	/**
	 * Index of the building confirmed on the map. State 11, the mini-game launch states and
	 * updateProgress() all read it.
	 */
	public static byte selectedBuilding;
	/**
	 * Base-screen background, rebuilt by each base loading state (3, 31 and 41) after release()
	 * may have cleared it.
	 */
	public static Sprite backgroundSprite = null;
	/**
	 * Sum of the timer field over every building that is not kind 0, recomputed by
	 * updateProgress(); resetIncome() and reset() clear it.
	 */
	public static int totalIncome = 0;
	public static int messageCount = 0;
	/**
	 * Seeded from the frame clock when the class loads. It picks the WorkerShop map and the start
	 * frames of the animated street tiles.
	 */
	public static Random random = new Random(Midlet.frameStart);
	/**
	 * Currency spent on raising buildings in state 11. reset() starts it at 50, shop items 0 and 1
	 * add 10 and 50, and save() stores it as a short.
	 */
	public static short bonusScore;
	/**
	 * HUD texts rebuilt on every city-map frame, from bonusScore and GameManager.bestScore.
	 */
	public static TextLabel scoreLabel,cashLabel;
	/**
	 * Shop icon sheet. setState() loads it on first use and again after release() has cleared its
	 * image.
	 */
	public static Sprite iconSprite = null;
	/**
	 * Fog cells drawn while introActive. Cells holding 99 are never drawn; cells holding 77 or 0
	 * are. paintCityMap() turns a 77 into 0 once the cell comes into view, which is possible
	 * because final fixes only the array reference.
	 */
	public static final byte[][] mapGrid = new byte[][]{new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 99}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 99, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 99, 99, 99, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}, new byte[]{77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77}};
	/**
	 * Points, in hundredths of a cell, where paintCityMap() draws a marker while introActive;
	 * markers more than one cell off screen are skipped.
	 */
	public static final short[][] pathPoints = new short[][]{new short[]{1287, 968}, new short[]{1396, 1000}, new short[]{1487, 1078}, new short[]{1606, 1137}, new short[]{1678, 1259}, new short[]{1790, 1356}, new short[]{1921, 1434}, new short[]{2050, 1490}, new short[]{2118, 1609}, new short[]{2134, 1746}, new short[]{2078, 1884}, new short[]{2000, 1990}, new short[]{1868, 1996}, new short[]{1740, 2034}, new short[]{1603, 2006}, new short[]{1490, 2034}, new short[]{1603, 2006}, new short[]{1490, 2034}, new short[]{1359, 2043}, new short[]{1243, 2112}, new short[]{1115, 2153}, new short[]{971, 2168}, new short[]{862, 2103}, new short[]{756, 2031}, new short[]{750, 1903}, new short[]{809, 1784}, new short[]{875, 1643}, new short[]{931, 1506}, new short[]{934, 1368}, new short[]{987, 1225}, new short[]{1059, 1096}, new short[]{1153, 993}};
	/**
	 * True until upgrade 2 reaches level 1 or 2. While it is true, only kind 0 buildings and
	 * buildings of group 2 can be hovered, and the fog and path markers are drawn.
	 */
	public static boolean introActive = true;
	/**
	 * Start and end times of the bottom bar's 500 ms slide-in and slide-out in paintHoverBar(); 0
	 * means that phase is not running.
	 */
	public static long hoverStartTime,hoverEndTime;
	/**
	 * Building that the bottom bar shows, or -1 while the bar is hidden.
	 */
	public static byte lastHover;
	/**
	 * Title sprite of the base hotspot under the pointer, or null; paint() draws it in state 4.
	 */
	public static TextLabel hoverIcon = null;
	/**
	 * Text ids, one visited flag each. Only the length is used here, to size visitedFlags, which
	 * save() and load() carry.
	 */
	public static short[] tipTextIds = new short[]{234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,250,251,252,253,254,255,256,257,258,259,260,261,262,263,264,265,266,267,268,269,270,278,279,280,281,282,288,289,290,291,292,293,294,295,299,300,301,302,303,304,305,306,307};
	public static boolean[] visitedFlags = new boolean[tipTextIds.length];
	/**
	 * Frame-clock value of the last animation step. save() stores it as an age so load() can
	 * rebase it on the current clock.
	 */
	public static long lastPaintTime;
	/**
	 * True only on frames where more than 83 ms have passed since the last animation step, about
	 * twelve per second; animated sprites step only then.
	 */
	public static boolean frameReady;
	/**
	 * Both counters are saved, loaded and cleared by reset() alongside the rest of the state.
	 */
	public static short eventCounter;
	public static short phaseCounter;
	/**
	 * Indices of GameController flags for one-off rewards. updateProgress() uses slotA, slotB,
	 * slotF and slotG, each set once together with a trySetFlag call.
	 */
	public static byte slotA = 0;
	public static byte slotB = 1;
	public static byte slotC = 2;
	public static byte slotD = 3;
	public static byte slotE = 4;
	public static byte slotF = 5;
	public static byte slotG = 6;
	public static byte slotH = 7;
	/**
	 * Frame clock at the start of a new game; state 34 waits 2000 ms from it before starting the
	 * intro.
	 */
	public static long startTime;
	/**
	 * Latched true by the city-map update once every upgradeLevels entry is 2. From then on,
	 * raising a building costs nothing, calcIncome returns 0 and price tags are hidden.
	 */
	public static boolean allUpgradesDone = false;
	/**
	 * Creates the city map and the 28 buildings with their fixed settings. Each index is assigned
	 * exactly once, so release(), reset(), save() and load() can walk the whole array without null
	 * checks. No images are loaded here; loadCity() does that.
	 */
	public CityGame(){
		// The view covers the full screen. Map contents come later, from loadCity().
		cityMap = new TileMap(GameConfig.cellWidth,0,0,GameConfig2.screenWidth,GameConfig2.screenHeight,true);
		buildings = new Building[28];
		buildings[15] = new Building((byte)0,(byte)0,(byte)0,(short)0,(short)0,(short)0,(byte)0,(short)0,(short)0,(byte)0,(byte)-1);
		buildings[19] = new Building((byte)1,(byte)1,(byte)0,(short)0,(short)72,(short)-69,(byte)0,(short)-147,(short)9,(byte)0,(byte)2);
		buildings[10] = new Building((byte)3,(byte)2,(byte)0,(short)0,(short)-66,(short)-128,(byte)0,(short)122,(short)6,(byte)0,(byte)2);
		buildings[18] = new Building((byte)2,(byte)3,(byte)0,(short)0,(short)-50,(short)-150,(byte)0,(short)141,(short)13,(byte)0,(byte)2);
		buildings[13] = new Building((byte)1,(byte)4,(byte)1,(short)10,(short)69,(short)-134,(byte)1,(short)-44,(short)56,(byte)0,(byte)0);
		buildings[17] = new Building((byte)3,(byte)5,(byte)1,(short)10,(short)-100,(short)-122,(byte)1,(short)94,(short)-41,(byte)0,(byte)0);
		buildings[12] = new Building((byte)2,(byte)6,(byte)1,(short)10,(short)-84,(short)-103,(byte)1,(short)131,(short)-34,(byte)0,(byte)0);
		buildings[8] = new Building((byte)3,(byte)8,(byte)2,(short)12,(short)22,(short)-72,(byte)6,(short)84,(short)50,(byte)2,(byte)1);
		buildings[23] = new Building((byte)2,(byte)9,(byte)2,(short)12,(short)-88,(short)-103,(byte)6,(short)138,(short)-47,(byte)2,(byte)1);
		buildings[20] = new Building((byte)1,(byte)7,(byte)2,(short)12,(short)-81,(short)-116,(byte)6,(short)88,(short)-125,(byte)2,(byte)1);
		buildings[4] = new Building((byte)2,(byte)10,(byte)3,(short)18,(short)-78,(short)-100,(byte)4,(short)91,(short)-63,(byte)0,(byte)3);
		buildings[7] = new Building((byte)3,(byte)11,(byte)3,(short)18,(short)-78,(short)-75,(byte)4,(short)6,(short)-244,(byte)0,(byte)3);
		buildings[6] = new Building((byte)1,(byte)12,(byte)3,(short)18,(short)-123,(short)-122,(byte)4,(short)56,(short)-84,(byte)0,(byte)3);
		buildings[16] = new Building((byte)1,(byte)13,(byte)4,(short)20,(short)-84,(short)-84,(byte)6,(short)103,(short)-53,(byte)0,(byte)4);
		buildings[21] = new Building((byte)3,(byte)14,(byte)4,(short)20,(short)-75,(short)-106,(byte)6,(short)131,(short)-19,(byte)0,(byte)4);
		buildings[11] = new Building((byte)2,(byte)15,(byte)4,(short)20,(short)-116,(short)-43,(byte)6,(short)109,(short)63,(byte)0,(byte)4);
		buildings[25] = new Building((byte)1,(byte)16,(byte)5,(short)22,(short)-63,(short)-131,(byte)1,(short)144,(short)16,(byte)2,(byte)5);
		buildings[22] = new Building((byte)2,(byte)17,(byte)5,(short)22,(short)-91,(short)-138,(byte)1,(short)156,(short)50,(byte)2,(byte)5);
		buildings[24] = new Building((byte)3,(byte)18,(byte)5,(short)22,(short)78,(short)-128,(byte)1,(short)-144,(short)-22,(byte)2,(byte)5);
		buildings[2] = new Building((byte)2,(byte)19,(byte)6,(short)28,(short)150,(short)3,(byte)3,(short)-75,(short)-59,(byte)0,(byte)6);
		buildings[3] = new Building((byte)1,(byte)20,(byte)6,(short)28,(short)59,(short)-147,(byte)3,(short)-138,(short)-25,(byte)0,(byte)6);
		buildings[0] = new Building((byte)3,(byte)21,(byte)6,(short)28,(short)0,(short)69,(byte)3,(short)147,(short)19,(byte)0,(byte)6);
		buildings[27] = new Building((byte)2,(byte)22,(byte)7,(short)32,(short)178,(short)-72,(byte)2,(short)-63,(short)-66,(byte)0,(byte)7);
		buildings[14] = new Building((byte)1,(byte)23,(byte)7,(short)32,(short)-92,(short)-75,(byte)2,(short)-25,(short)94,(byte)0,(byte)7);
		buildings[26] = new Building((byte)3,(byte)24,(byte)7,(short)32,(short)63,(short)-134,(byte)2,(short)-125,(short)78,(byte)0,(byte)7);
		buildings[1] = new Building((byte)3,(byte)25,(byte)8,(short)36,(short)9,(short)-144,(byte)5,(short)-97,(short)-9,(byte)0,(byte)8);
		buildings[5] = new Building((byte)2,(byte)26,(byte)8,(short)36,(short)63,(short)-113,(byte)5,(short)-59,(short)-9,(byte)0,(byte)8);
		buildings[9] = new Building((byte)1,(byte)27,(byte)8,(short)36,(short)91,(short)88,(byte)5,(short)-53,(short)-47,(byte)0,(byte)8);
	}
	/**
	 * Reads the sprite tables. loadData() returns early when they are already present, so repeated
	 * calls only cost that check.
	 */
	public static void init(){loadData();}
	/**
	 * Drops the image references of the city, base and mini-game sprites so they can be garbage
	 * collected; the Sprite objects themselves stay. setState() checks iconSprite.image for null,
	 * so the shop icons reload on next use.
	 */
	public static void release(){
		if(Building.iconSheet != null)Building.iconSheet.image = null;
		// Every building exists from the constructor on, but body is null until loadCity() has
		// placed it, hence the check.
		for(byte b=0;b<buildings.length;++b){
			if(buildings[b].body != null)buildings[b].body.image = null;
		}
		if(planeSprite != null)planeSprite.image = null;
		if(backgroundSprite != null)backgroundSprite.image = null;
		if(iconSprite != null)iconSprite.image = null;
		cityTiles = null;
		BomberGame.releaseImages();
		WorkerShop.releaseImages();
		HunterGame.releaseSprites();
	}public static void resetIncome(){CityGame.totalIncome = 0;CityGame.messageCount = 0;}
	/**
	 * Puts every field back to new-game values: bestScore 0, bonusScore 50, all purchases cleared,
	 * cursor and pointer at their starting points. It then sets state 33, which reloads the city
	 * centred on the start building and plays the intro.
	 */
	public static void reset(){
		GameManager.bestScore = 0;
		CityGame.selectedBuilding = 0;
		CityGame.bonusScore = 50;
		CityGame.upgradeMode = false;
		for(byte b=0;b<CityGame.upgradeLevels.length;++b){
			CityGame.upgradeLevels[b] = 0;
		}
		for(byte b=0;b<CityGame.boughtFlags.length;++b){
			CityGame.boughtFlags[b] = false;
		}
		for(byte b=0;b<CityGame.ownedFlags.length;++b){
			CityGame.ownedFlags[b] = false;
		}
		for(byte b=0;b<CityGame.ownedItems.length;++b){
			CityGame.ownedItems[b] = false;
		}
		for(byte b=0;b<CityGame.ownedWorkers.length;++b){
			CityGame.ownedWorkers[b] = false;
		}
		CityGame.scrollX = (short)(30*GameConfig.cellWidth>>1);
		CityGame.scrollY = (short)(34*GameConfig.cellWidth>>1);
		CityGame.planeX = (short)(GameConfig2.screenWidth>>1);
		CityGame.planeY = (short)(GameConfig2.screenHeight>>1);
		// Only timer, mode and state are cleared on each building; its other settings stay as the
		// constructor set them.
		for(byte b=0;b<CityGame.buildings.length;++b){
			CityGame.buildings[b].timer = 0;
			CityGame.buildings[b].mode = 0;
			CityGame.buildings[b].state = 0;
		}
		CityGame.totalIncome = 0;
		CityGame.messageCount = 0;
		CityGame.introActive = true;
		for(byte b=0;b<CityGame.visitedFlags.length;++b){
			CityGame.visitedFlags[b] = false;
		}
		CityGame.lastPaintTime = 0L;
		CityGame.frameReady = false;
		CityGame.eventCounter = 0;
		CityGame.phaseCounter = 0;
		CityGame.allUpgradesDone = false;
		// Reset before sceneKeys changes, so the next advanceLoad call starts from the first key
		// of the city list.
		Loader.loadStep = 0;
		CityGame.sceneKeys = Strings.cityAssets;
		CityGame.state = 33;
		GameManager.needsRedraw = true;
	}
	/**
	 * Requests a redraw. Sound 13 is restarted, with the same arguments a new game uses, only on
	 * the city-map states 0-2; other screens keep whatever sound they set.
	 */
	public static void resume(){
		GameManager.needsRedraw = true;
		if(state == 0 || state == 2 || state == 1)GameManager.soundPlayer.play(13,-1);
	}
	/**
	 * Advances the state machine by one frame. Most cases handle input for their screen and
	 * return. Loading cases block in Loader.advanceLoad until it reports 100 and then fall through
	 * into the next case. States 0, 1 and 2 break out of the switch into the city-map code below
	 * it.
	 */
	public static void update(){
		switch(CityGame.state){
			case 0:
				// State 0 starts a fresh city load from the first key. State 1 continues with
				// whatever sceneKeys and loadStep the state that chose it had set.
				Loader.loadStep = 0;
				CityGame.sceneKeys = Strings.cityAssets;
				CityGame.state = 1;
				loadCity();
				CityGame.state = 2;
				// The save holds state 2, which load() later maps back to 0, so a restored game
				// reloads the city.
				GameController.saveToStore(false);
				break;
			case 1:
				loadCity();
				CityGame.state = 2;
				GameController.saveToStore(false);
				break;
			case 2:
				break;
			// Loads the base assets and both base sprites, then falls into state 4, so the base
			// screen handles input in the same frame.
			case 3:{
				// advanceLoad is called until it returns 100, which blocks this frame for the
				// whole load.
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				Image bgImg = Loader.loadImage("base_bg");
				backgroundSprite = new Sprite(bgImg,(short)bgImg.getWidth(),(short)bgImg.getHeight());
				Image planeImg = Loader.loadImage("base_airplane");
				planeSprite = new Sprite(planeImg,airplaneRects,airplaneFrameSets);
				// -1 means no hotspot until state 4 tests the pointer position.
				CityGame.selectedIndex = -1;
				CityGame.state = 4;
			}
			case 4:{
				// Progress flags are offered through GameManager.trySetFlag on every frame; flag
				// 35 is offered only once upgrade 2 has any level.
				GameManager.trySetFlag((byte)0);
				if(CityGame.upgradeLevels[2] != 0)GameManager.trySetFlag((byte)35);
				// Moves the pointer 8 px per held direction, so diagonals combine two moves; the
				// clamp that follows keeps it inside the screen, edges included.
				if(KeyInput.rightHeld){
					CityGame.planeX += 8;
				}if(KeyInput.leftHeld){
					CityGame.planeX -= 8;
				}if(KeyInput.upHeld){
					CityGame.planeY -= 8;
				}if(KeyInput.downHeld){
					CityGame.planeY += 8;
				}if(CityGame.planeX < 0)CityGame.planeX = 0;
				else if(CityGame.planeX > GameConfig2.screenWidth)CityGame.planeX = GameConfig2.screenWidth;
				if(CityGame.planeY < 0)CityGame.planeY = 0;
				else if(CityGame.planeY > GameConfig2.screenHeight)CityGame.planeY = GameConfig2.screenHeight;
				// Hotspots are tested in index order and the first rectangle containing the
				// pointer wins, so an overlap goes to the lower index. Each rectangle is {left,
				// top, right, bottom}, with all edges inclusive.
				CityGame.selectedIndex = -1;
				CityGame.hoverIcon = null;
				if(CityGame.planeX >= GameConfig.baseHotspots[0][0] && CityGame.planeX <= GameConfig.baseHotspots[0][2] && CityGame.planeY >= GameConfig.baseHotspots[0][1] && CityGame.planeY <= GameConfig.baseHotspots[0][3]){
					CityGame.selectedIndex = 0;
					CityGame.hoverIcon = GameManager.sprites[89];
				}else if(CityGame.planeX >= GameConfig.baseHotspots[1][0] && CityGame.planeX <= GameConfig.baseHotspots[1][2] && CityGame.planeY >= GameConfig.baseHotspots[1][1] && CityGame.planeY <= GameConfig.baseHotspots[1][3]){
					CityGame.selectedIndex = 1;
					CityGame.hoverIcon = GameManager.sprites[90];
				}else if(CityGame.planeX >= GameConfig.baseHotspots[2][0] && CityGame.planeX <= GameConfig.baseHotspots[2][2] && CityGame.planeY >= GameConfig.baseHotspots[2][1] && CityGame.planeY <= GameConfig.baseHotspots[2][3]){
					CityGame.selectedIndex = 2;
					CityGame.hoverIcon = GameManager.sprites[275];
				}else if(CityGame.planeX >= GameConfig.baseHotspots[3][0] && CityGame.planeX <= GameConfig.baseHotspots[3][2] && CityGame.planeY >= GameConfig.baseHotspots[3][1] && CityGame.planeY <= GameConfig.baseHotspots[3][3]){
					CityGame.selectedIndex = 3;
					CityGame.hoverIcon = GameManager.sprites[276];
				}else if(CityGame.planeX >= GameConfig.baseHotspots[4][0] && CityGame.planeX <= GameConfig.baseHotspots[4][2] && CityGame.planeY >= GameConfig.baseHotspots[4][1] && CityGame.planeY <= GameConfig.baseHotspots[4][3]){
					CityGame.selectedIndex = 4;
					CityGame.hoverIcon = GameManager.sprites[277];
				}else if(CityGame.planeX >= GameConfig.baseHotspots[5][0] && CityGame.planeX <= GameConfig.baseHotspots[5][2] && CityGame.planeY >= GameConfig.baseHotspots[5][1] && CityGame.planeY <= GameConfig.baseHotspots[5][3]){
					CityGame.selectedIndex = 5;
					CityGame.hoverIcon = GameManager.sprites[79];
				}if(KeyInput.pauseHeld){
					// Confirm dispatches on the hotspot. 0 opens the upgrade overview, 1-4 open
					// the four shops at their first entry, and 5 stores the current game state and
					// hands over to the level menu. With no hotspot under the pointer, nothing
					// happens.
					KeyInput.resetKeys();
					if(CityGame.selectedIndex == 0){
						CityGame.state = 5;
						return;
					}if(CityGame.selectedIndex == 1){
						CityGame.selectedIndex = 0;
						setState((short)158,CityGame.shopCosts);
						CityGame.state = 7;
						return;
					}if(CityGame.selectedIndex == 2){
						CityGame.selectedIndex = 0;
						// Shops entered from the base always start with the short list.
						CityGame.upgradeMode = false;
						setState((short)169,CityGame.costs);
						CityGame.state = 8;
						return;
					}if(CityGame.selectedIndex == 3){
						CityGame.selectedIndex = 0;
						CityGame.upgradeMode = false;
						setState((short)184,CityGame.itemCosts);
						CityGame.state = 9;
						return;
					}if(CityGame.selectedIndex == 4){
						CityGame.selectedIndex = 0;
						CityGame.upgradeMode = false;
						setState((short)199,CityGame.workerCosts);
						CityGame.state = 10;
						return;
					}if(CityGame.selectedIndex == 5){
						GameManager.savedState = GameManager.gameState;
						GameManager.setScreen((byte)20,GameManager.levelMenu);
						return;
					}
				}else if(KeyInput.cancelHeld){
					// Cancel goes back to the city map through state 1, which reloads the city
					// assets.
					KeyInput.resetKeys();
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.cityAssets;
					CityGame.state = 1;
					return;
				}
				return;
			}
			case 5:
				// Upgrade overview: confirm opens the detail view at upgrade 2, and cancel returns
				// to the base.
				GameManager.trySetFlag((byte)1);
				if(KeyInput.pauseHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex = 2;
					layoutUpgrade();
					CityGame.state = 6;
					return;
				}if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					CityGame.state = 4;
					return;
				}
				return;
			// Upgrade detail. Left and right wrap over all nine upgrades and rerun
			// layoutUpgrade(), so text and price follow the selection; up and down scroll the
			// description.
			case 6:{
				GameManager.trySetFlag((byte)2);
				if(KeyInput.leftHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex--;
					// Stepping left from the first upgrade wraps to the last, index 8.
					if(CityGame.selectedIndex < 0)CityGame.selectedIndex = (byte)(CityGame.upgradeLevels.length-1);
					layoutUpgrade();
				}else if(KeyInput.rightHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex++;
					if(CityGame.selectedIndex > CityGame.upgradeLevels.length-1)CityGame.selectedIndex = 0;
					layoutUpgrade();
				}else if(KeyInput.upHeld){
					KeyInput.resetKeys();
					// Text sprites from 215 on hold one description per upgrade, indexed by
					// selectedIndex.
					GameManager.sprites[215+CityGame.selectedIndex].scroll(false);
				}else if(KeyInput.downHeld){
					KeyInput.resetKeys();
					GameManager.sprites[215+CityGame.selectedIndex].scroll(true);
				}if(KeyInput.pauseHeld && CityGame.upgradeLevels[CityGame.selectedIndex] == 1){
					KeyInput.resetKeys();
					short price = CityGame.upgradePrices[CityGame.selectedIndex];
					for(byte b=0;b<CityGame.buildings.length;++b){
						if(CityGame.buildings[b].kind == 0 || CityGame.buildings[b].points != CityGame.selectedIndex || CityGame.buildings[b].mode < 2)continue;
						price -= price*30/100;
					}if(GameManager.bestScore-price < 0){
						GameManager.showGameOver(price);return;
					}
					// Deducts the price, refreshes the money line, marks the upgrade level 2 and
					// saves before the confirmation popup opens.
					GameManager.bestScore-=price;
					moneyLabel = new TextLabel("");
					moneyLabel.append(GameManager.sprites[79]);
					moneyLabel.append(new TextLabel(": "+GameManager.formatScore((int)GameManager.bestScore)));
					CityGame.upgradeLevels[CityGame.selectedIndex] = 2;
					GameController.saveToStore(false);
					GameManager.popupSprite = GameManager.sprites[92];
					GameManager.setScreen((byte)14,null);
					return;
				}if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					CityGame.state = 5;
					return;
				}
				return;
			}
			// Shop entry from the notices of states 21 and 32. It loads the base like state 3,
			// then falls into the state 7 shop at its first item.
			case 31:{
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				Image mBg = Loader.loadImage("base_bg");
				backgroundSprite = new Sprite(mBg,(short)mBg.getWidth(),(short)mBg.getHeight());
				Image aImg = Loader.loadImage("base_airplane");
				planeSprite = new Sprite(aImg,airplaneRects,airplaneFrameSets);
				CityGame.selectedIndex = 0;
				setState((short)158,CityGame.shopCosts);
				CityGame.state = 7;
			}
			// Four-item shop paid from bestScore. Each move reruns setState(), so price and text
			// follow selectedIndex.
			case 7:
				GameManager.trySetFlag((byte)36);
				if(KeyInput.leftHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex--;
					if(CityGame.selectedIndex < 0)CityGame.selectedIndex = (byte)(CityGame.boughtFlags.length-1);
					setState((short)158,CityGame.shopCosts);
				}else if(KeyInput.rightHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex++;
					if(CityGame.selectedIndex > CityGame.boughtFlags.length-1)CityGame.selectedIndex = 0;
					setState((short)158,CityGame.shopCosts);
				}else if(KeyInput.upHeld){
					KeyInput.resetKeys();
					GameManager.sprites[158+CityGame.selectedIndex].scroll(false);
				}else if(KeyInput.downHeld){
					KeyInput.resetKeys();
					GameManager.sprites[158+CityGame.selectedIndex].scroll(true);
				}if(KeyInput.pauseHeld && (CityGame.selectedIndex == 0 || CityGame.selectedIndex == 0 || !CityGame.boughtFlags[CityGame.selectedIndex])){
					KeyInput.resetKeys();
					// The check uses the difference, so a balance equal to the price is enough.
					if(GameManager.bestScore-CityGame.shopCosts[CityGame.selectedIndex] < 0){
						GameManager.showGameOver((short)CityGame.shopCosts[CityGame.selectedIndex]);return;
					}
					GameManager.bestScore-=CityGame.shopCosts[CityGame.selectedIndex];
					moneyLabel = new TextLabel("");
					moneyLabel.append(GameManager.sprites[79]);
					moneyLabel.append(new TextLabel(": "+GameManager.formatScore((int)GameManager.bestScore)));
					if(CityGame.selectedIndex == 0)CityGame.bonusScore+=10;
					else if(CityGame.selectedIndex==1)CityGame.bonusScore += 50;
					else{
						CityGame.boughtFlags[CityGame.selectedIndex] = true;
						// Item 3 rewrites every building's price tag with a fifth removed by
						// integer division, so 26 becomes 26-5 = 21. This matches what state 11
						// charges and what calcIncome starts from.
						if(CityGame.selectedIndex == 3){
							for(byte b=0;b<CityGame.buildings.length;++b){
								CityGame.buildings[b].label = new TextLabel(""+(CityGame.buildings[b].value - CityGame.buildings[b].value/5));
							}
						}
					}GameController.saveToStore(false);
					GameManager.popupSprite = GameManager.sprites[92];
					GameManager.setScreen((byte)14,null);
					return;
				}if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					CityGame.state = 4;
					return;
				}
				return;
			// BomberGame shop. From the base only entries 0 and 1 can be selected; from inside the
			// game all seven can. Left and right wrap within that range.
			case 8:
				if(KeyInput.leftHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex--;
					if(CityGame.upgradeMode && CityGame.selectedIndex < 0)CityGame.selectedIndex = (byte)(CityGame.ownedFlags.length-1);
					else if(!CityGame.upgradeMode && CityGame.selectedIndex < 0)CityGame.selectedIndex = 1;
					setState((short)169,CityGame.costs);
				}else if(KeyInput.rightHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex++;
					if(CityGame.upgradeMode && CityGame.selectedIndex > CityGame.ownedFlags.length-1)CityGame.selectedIndex = 0;
					else if(!CityGame.upgradeMode && CityGame.selectedIndex > 1)CityGame.selectedIndex = 0;
					setState((short)169,CityGame.costs);
				}else if(KeyInput.upHeld){
					KeyInput.resetKeys();
					GameManager.sprites[169+CityGame.selectedIndex].scroll(false);
				}else if(KeyInput.downHeld){
					KeyInput.resetKeys();
					GameManager.sprites[169+CityGame.selectedIndex].scroll(true);
				}if(KeyInput.pauseHeld && !CityGame.ownedFlags[CityGame.selectedIndex]){
					KeyInput.resetKeys();
					if(GameManager.bestScore-CityGame.costs[CityGame.selectedIndex] < 0){
						GameManager.showGameOver((short)CityGame.costs[CityGame.selectedIndex]);
					}else{
						GameManager.bestScore-=CityGame.costs[CityGame.selectedIndex];
						moneyLabel = new TextLabel("");
						moneyLabel.append(GameManager.sprites[79]);
						moneyLabel.append(new TextLabel(": "+GameManager.formatScore((int)GameManager.bestScore)));
						CityGame.ownedFlags[CityGame.selectedIndex] = true;
						if(CityGame.upgradeMode){
							switch(CityGame.selectedIndex){
								// Entry 0 lengthens timeLimit by timeBonusPercent percent, so
								// 60000 with 25 becomes 75000. Entry 3 widens blastRadius by 2,
								// and entry 6 also switches the hero to boostSpeed.
								case 0:BomberGame.timeLimit += BomberGame.timeLimit * BomberGame.timeBonusPercent/100L;break;
								case 1:BomberGame.lives++;break;
								case 2:BomberGame.bombCount++;break;
								case 3:BomberGame.blastRadius += 2;break;
								case 4:BomberGame.hasPiercing = true;break;
								case 5:BomberGame.hasDetonator = true;break;
								case 6:
									BomberGame.hasSpeedBoost = true;
									BomberGame.hero.rate = BomberGame.boostSpeed;
									break;
								default:break;
							}
						}GameController.saveToStore(false);
						GameManager.popupSprite = GameManager.sprites[92];
						GameManager.setScreen((byte)14,null);
					}
				}else if(KeyInput.cancelHeld){
					// Cancel inside the game passes the time spent in the shop since
					// BomberGame.lastActionTime to BomberGame.tick and resumes play in state 13;
					// from the base, cancel returns to state 4.
					KeyInput.resetKeys();
					if(CityGame.upgradeMode){
						BomberGame.tick(Midlet.frameStart - BomberGame.lastActionTime);
						CityGame.state = 13;
					}else CityGame.state = 4;
				}
				// Flag 39 is offered only while the shop belongs to a running mini-game.
				if(CityGame.upgradeMode){
					GameManager.trySetFlag((byte)39);
					return;
				}
				return;
			// WorkerShop shop, with the same navigation as state 8: eight entries in full, two
			// from the base.
			case 9:
				if(KeyInput.leftHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex--;
					if(CityGame.upgradeMode && CityGame.selectedIndex < 0)CityGame.selectedIndex = (byte)(CityGame.ownedItems.length-1);
					else if(!CityGame.upgradeMode && CityGame.selectedIndex < 0)CityGame.selectedIndex = 1;
					setState((short)184,CityGame.itemCosts);
				}else if(KeyInput.rightHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex++;
					if(CityGame.upgradeMode && CityGame.selectedIndex > CityGame.ownedItems.length-1)CityGame.selectedIndex = 0;
					else if(!CityGame.upgradeMode && CityGame.selectedIndex > 1)CityGame.selectedIndex = 0;
					setState((short)184,CityGame.itemCosts);
				}else if(KeyInput.upHeld){
					KeyInput.resetKeys();
					GameManager.sprites[184+CityGame.selectedIndex].scroll(false);
				}else if(KeyInput.downHeld){
					KeyInput.resetKeys();
					GameManager.sprites[184+CityGame.selectedIndex].scroll(true);
				}if(KeyInput.pauseHeld && !CityGame.ownedItems[CityGame.selectedIndex]){
					KeyInput.resetKeys();
					if(GameManager.bestScore-CityGame.itemCosts[CityGame.selectedIndex] < 0){
						GameManager.showGameOver((short)CityGame.itemCosts[CityGame.selectedIndex]);
					}else{
						GameManager.bestScore-=CityGame.itemCosts[CityGame.selectedIndex];
						moneyLabel = new TextLabel("");
						moneyLabel.append(GameManager.sprites[79]);
						moneyLabel.append(new TextLabel(": "+GameManager.formatScore((int)GameManager.bestScore)));
						CityGame.ownedItems[CityGame.selectedIndex] = true;
						if(CityGame.upgradeMode){
							switch(CityGame.selectedIndex){
								case 1:
									WorkerShop.lives++;break;
								// Entry 4 removes the first wanderer still present, and entry 5
								// removes all of them. Entry 7 sets the hero's rate to
								// heroRunSize, and entry 1 adds a life.
								case 4:
									for(byte b=0;b<WorkerShop.wandererSprites.length;++b){
										if(WorkerShop.wandererSprites[b] != null){
											WorkerShop.wandererSprites[b] = null;
											break;
										}
									}break;
								case 5:
									for(byte b=0;b<WorkerShop.wandererSprites.length;++b){
										if(WorkerShop.wandererSprites[b] != null)WorkerShop.wandererSprites[b] = null;
									}break;
								case 7:
									WorkerShop.hero.rate = WorkerShop.heroRunSize;
									break;
								default:break;
							}
						}GameController.saveToStore(false);
						GameManager.popupSprite = GameManager.sprites[92];
						GameManager.setScreen((byte)14,null);
					}
				}else if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					// As in state 8, the elapsed time goes to WorkerShop.advanceTime before play
					// resumes in state 18.
					if(CityGame.upgradeMode){
						WorkerShop.advanceTime(Midlet.frameStart - WorkerShop.lastEventTime);
						CityGame.state = 18;
					}else CityGame.state = 4;
				}if(CityGame.upgradeMode){
					GameManager.trySetFlag((byte)39);
					return;
				}
				return;
			// HunterGame shop: three entries from the base, seven in full.
			case 10:
				if(KeyInput.leftHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex--;
					if(CityGame.upgradeMode && CityGame.selectedIndex < 0)CityGame.selectedIndex = (byte)(CityGame.ownedWorkers.length-1);
					else if(!CityGame.upgradeMode && CityGame.selectedIndex < 0)CityGame.selectedIndex = 2;
					setState((short)199,CityGame.workerCosts);
				}else if(KeyInput.rightHeld){
					KeyInput.resetKeys();
					CityGame.selectedIndex++;
					if(CityGame.upgradeMode && CityGame.selectedIndex > CityGame.ownedWorkers.length-1)CityGame.selectedIndex = 0;
					else if(!CityGame.upgradeMode && CityGame.selectedIndex > 2)CityGame.selectedIndex = 0;
					setState((short)199,CityGame.workerCosts);
				}else if(KeyInput.upHeld){
					KeyInput.resetKeys();
					GameManager.sprites[199+CityGame.selectedIndex].scroll(false);
				}else if(KeyInput.downHeld){
					KeyInput.resetKeys();
					GameManager.sprites[199+CityGame.selectedIndex].scroll(true);
				}if(KeyInput.pauseHeld && !CityGame.ownedWorkers[CityGame.selectedIndex]){
					KeyInput.resetKeys();
					if(GameManager.bestScore-CityGame.workerCosts[CityGame.selectedIndex] < 0){
						GameManager.showGameOver((short)CityGame.workerCosts[CityGame.selectedIndex]);
					}else{
						GameManager.bestScore-=CityGame.workerCosts[CityGame.selectedIndex];
						moneyLabel = new TextLabel("");
						moneyLabel.append(GameManager.sprites[79]);
						moneyLabel.append(new TextLabel(": "+GameManager.formatScore((int)GameManager.bestScore)));
						CityGame.ownedWorkers[CityGame.selectedIndex] = true;
						// Unlike states 8 and 9, these effects apply whatever upgradeMode is.
						// Entry 1 adds a life. Entry 0 cuts each enemy speed by a tenth using
						// integer division, so 45 becomes 41, and does so only if the speed array
						// already exists.
						if(CityGame.selectedIndex == 1){
							HunterGame.lives++;
						}else if(CityGame.selectedIndex == 0 && HunterGame.enemySpeed != null){
							for(byte b=0;b<HunterGame.enemySpeed.length;++b){
								HunterGame.enemySpeed[b] -= HunterGame.enemySpeed[b]/10;
							}
						}GameController.saveToStore(false);
						GameManager.popupSprite = GameManager.sprites[92];
						GameManager.setScreen((byte)14,null);
					}
				}else if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					if(CityGame.upgradeMode){
						HunterGame.shiftTimers(Midlet.frameStart-HunterGame.lastActionTime);
						CityGame.state = 20;
					}else CityGame.state = 4;
				}
				if(CityGame.upgradeMode){
					GameManager.trySetFlag((byte)39);
					return;
				}
				return;
			// Building detail. Up and down scroll its description, confirm raises the building by
			// one state and starts its mini-game, and cancel returns to the map.
			case 11:{
				GameManager.trySetFlag((byte)4);
				if(CityGame.buildings[CityGame.selectedBuilding].points != 2 && CityGame.buildings[CityGame.selectedBuilding].state == 2)GameManager.trySetFlag((byte)33);
				if(KeyInput.upHeld){
					KeyInput.resetKeys();
					CityGame.buildings[CityGame.selectedBuilding].getDescription().scroll(false);
				}else if(KeyInput.downHeld){
					KeyInput.resetKeys();
					CityGame.buildings[CityGame.selectedBuilding].getDescription().scroll(true);
				}if(KeyInput.pauseHeld){
					KeyInput.resetKeys();
					// The price is the building's value, less a fifth after shop item 3; for
					// example, 30 becomes 24.
					short price = CityGame.buildings[CityGame.selectedBuilding].value;
					if(CityGame.boughtFlags[3])price -= price/5;
					// hoverBuilding still holds the building confirmed on the map, since only the
					// map code after the switch reassigns it. Buildings with frame 23 or more are
					// blocked by the state 32 notice until shop item 2 is bought. Once all
					// upgrades are done, neither this check nor the bonus check applies, and
					// raising is free.
					if(!CityGame.boughtFlags[2] && CityGame.buildings[CityGame.hoverBuilding].frame >= 23 && !CityGame.allUpgradesDone){
						GameManager.sprites[85].layout(GameConfig2.screenWidth-(GameManager.sideMargin<<1) - (TextLabel.padding<<1),GameConfig2.screenHeight);
						CityGame.state = 32;
						return;
					}if(CityGame.bonusScore-price < 0 && !CityGame.allUpgradesDone){
						GameManager.sprites[233].layout(GameConfig2.screenWidth-(GameManager.sideMargin<<1) - (TextLabel.padding<<1),GameConfig2.screenHeight);
						CityGame.state = 21;
						return;
					}if(!CityGame.allUpgradesDone)CityGame.bonusScore-=price;
					// The state is raised before the mini-game starts, and the save just below
					// already holds both the raised state and the reduced bonus.
					CityGame.buildings[CityGame.selectedBuilding].state++;
					// Kind 1 starts BomberGame, kind 2 WorkerShop and kind 3 HunterGame, each
					// after stopping the music and playing sound 12. Kind 0 never reaches here,
					// because the map opens the base for it instead.
					if(CityGame.buildings[CityGame.selectedBuilding].kind == 1){
						GameManager.soundPlayer.stop();
						GameManager.soundPlayer.play(12,1);
						CityGame.state = 14;
					}else if(CityGame.buildings[CityGame.selectedBuilding].kind == 2){
						GameManager.soundPlayer.stop();
						GameManager.soundPlayer.play(12,1);
						CityGame.state = 15;
					}else if(CityGame.buildings[CityGame.selectedBuilding].kind == 3){
						GameManager.soundPlayer.stop();
						GameManager.soundPlayer.play(12,1);
						CityGame.state = 16;
					}GameController.saveToStore(false);
					return;
				}if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					CityGame.state = 2;
					return;
				}
				return;
			}
			// BomberGame start. It takes the level from the building, then falls through the
			// blocking load of state 12 into the running state 13, all in one frame.
			case 14:
				CityGame.sceneKeys = BomberGame.getLevelImageNames();
				BomberGame.levelIndex = CityGame.buildings[CityGame.selectedBuilding].gameLevel;
				BomberGame.state = 0;
				Loader.loadStep = 0;
				CityGame.state = 12;
			case 12:
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				BomberGame.state = 0;
				CityGame.state = 13;
			case 13:
				BomberGame.update();
				return;
			case 15:
				CityGame.sceneKeys = WorkerShop.getLevelInfo();
				WorkerShop.level = CityGame.buildings[CityGame.selectedBuilding].gameLevel;
				// Picks one of the level's map numbers at random. Math.abs of the remainder gives
				// an index from 0 to length-1, so three maps give 0, 1 or 2.
				WorkerShop.mapNumber = WorkerShop.levelMapNumbers[CityGame.buildings[CityGame.selectedBuilding].gameLevel][Math.abs(CityGame.random.nextInt()%WorkerShop.levelMapNumbers[CityGame.buildings[CityGame.selectedBuilding].gameLevel].length)];
				WorkerShop.state = 0;
				Loader.loadStep = 0;
				CityGame.state = 17;
			case 17:
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				WorkerShop.state = 0;
				CityGame.state = 18;
			case 18:
				WorkerShop.update();
				return;
			// HunterGame start. The level is set before getMenuLabels() builds the key list, and
			// state 19 returns after loading, so HunterGame.update first runs on the next frame.
			case 16:
				HunterGame.level = CityGame.buildings[CityGame.selectedBuilding].gameLevel;
				CityGame.sceneKeys = HunterGame.getMenuLabels();
				HunterGame.state = 0;
				Loader.loadStep = 0;
				CityGame.state = 19;
			case 19:
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				HunterGame.state = 0;
				CityGame.state = 20;
				return;
			case 20:
				HunterGame.update();
				return;
			// Notice that bonusScore is too low: confirm goes to the shop through state 31, and
			// cancel goes back to the building.
			case 21:
				if(KeyInput.pauseHeld){
					KeyInput.resetKeys();
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.baseAssets;
					CityGame.state = 31;
					return;
				}if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					CityGame.state = 11;
					return;
				}
				return;
			// First intro comic. Once its assets load, dialog 272 is shown. State 24 waits for
			// GameManager.gameState 12 and a key press before loading the second comic in state
			// 28; with noComics it goes straight to the dialog of state 29.
			case 23:
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				CityGame.state = 24;
				GameManager.showDialog(GameManager.sprites[272],false);
			case 24:
				if(GameManager.gameState == 12){
					if(GameConfig2.noComics){
						CityGame.state = 29;
						GameManager.showDialog(GameManager.sprites[273],false);
						return;
					}if(KeyInput.anyPressed){
						KeyInput.resetKeys();
						Loader.loadStep = 0;
						CityGame.sceneKeys = Strings.comicsAssets1;
						CityGame.state = 28;
						return;
					}
				}return;
			// Reloads the city centred on the start building and scrolls the map towards its
			// top-right corner. State 27 steps the map and animations until the view is within
			// half a cell of that corner, and state 26 then waits for dialog 274 before opening
			// the base.
			case 25:
				CityGame.scrollX = (short)(1338*GameConfig.cellWidth/100);
				CityGame.scrollY = (short)(1638*GameConfig.cellWidth/100);
				loadCity();
				// The target x is the start of the map's last full screen,
				// mapCols*cellWidth-screenWidth, and the target y is 0.
				CityGame.cityMap.scrollTo(CityGame.cityMap.mapCols*GameConfig.cellWidth-GameConfig2.screenWidth,0,3);
				CityGame.state = 27;
			case 27:
				CityGame.cityMap.update();
				// Same per-frame stepping as the city map after the switch, but without input or
				// hover.
				for(byte b=0;b<CityGame.buildings.length;++b){
					CityGame.buildings[b].update();
					if(b==0 && CityGame.frameReady)CityGame.buildings[b].body.nextFrame();
				}for(short s=0;s<CityGame.cityTiles.length;++s){
					if(CityGame.cityTiles[s] == null)continue;
					CityGame.cityTiles[s].setPosition((short)(tilePositions[s][0]*GameConfig.cellWidth/100-CityGame.cityMap.scrollX),(short)(tilePositions[s][1]*GameConfig.cellWidth/100-CityGame.cityMap.scrollY));
					if(CityGame.frameReady && (tileTypes[s] == 10 || tileTypes[s] == 8))CityGame.cityTiles[s].nextFrame();
				}if(Math.abs(CityGame.cityMap.mapCols*GameConfig.cellWidth-GameConfig2.screenWidth - CityGame.cityMap.scrollX) < GameConfig.cellHalf && CityGame.cityMap.scrollY < GameConfig.cellHalf){
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.comicsAssets1;
					CityGame.state = 26;
					GameManager.showDialog(GameManager.sprites[274],false);
					return;
				}return;
			case 26:
				if(GameManager.gameState == 12){
					CityGame.sceneKeys = Strings.baseAssets;
					CityGame.state = 3;
					return;
				}return;
			// Second comic: it loads, shows dialog 273 and falls into state 29.
			case 28:
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				CityGame.state = 29;
				GameManager.showDialog(GameManager.sprites[273],false);
			// With noComics the map instead scrolls to centre the point (2734, 344), given in
			// hundredths of a cell. Otherwise a key press reloads the city in state 25 for the
			// scroll to the corner.
			case 29:
				if(GameManager.gameState == 12){
					if(GameConfig2.noComics){
						CityGame.cityMap.scrollTo(2734*GameConfig.cellWidth/100-(GameConfig2.screenWidth>>1),344*GameConfig.cellWidth/100-(GameConfig2.screenHeight>>1),3);
						CityGame.state = 27;
						return;
					}if(KeyInput.anyPressed){
						KeyInput.resetKeys();
						Loader.loadStep = 0;
						CityGame.sceneKeys = Strings.cityAssets;
						CityGame.state = 25;
						return;
					}
				}return;
			// Notice for a building that needs shop item 2; confirm and cancel behave as in state
			// 21.
			case 32:
				if(KeyInput.pauseHeld){
					KeyInput.resetKeys();
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.baseAssets;
					CityGame.state = 31;
					return;
				}if(KeyInput.cancelHeld){
					KeyInput.resetKeys();
					CityGame.state = 11;
				}return;
			// New game. It records the start time, centres the cursor on the same numbers
			// buildings[15] is placed at, loads the city and starts the music. State 34 waits 2000
			// ms before the intro comic, or goes straight to dialog 272 with noComics.
			case 33:
				CityGame.startTime = Midlet.frameStart;
				CityGame.scrollX = (short)(1338*GameConfig.cellWidth/100);
				CityGame.scrollY = (short)(1638*GameConfig.cellWidth/100);
				loadCity();
				CityGame.state = 34;
				GameManager.soundPlayer.play(13,-1);
			case 34:
				if(Midlet.frameStart-CityGame.startTime>2000L){
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.comicsAssets1;
					if(GameConfig2.noComics){
						CityGame.state = 24;
						GameManager.showDialog(GameManager.sprites[272],false);
						return;
					}
					CityGame.state = 23;
					return;
				}return;
			// Ending, entered from the city map once every upgrade is done. It waits for
			// GameManager.gameState 12, then scrolls to the top-right corner as the intro does.
			case 35:
				if(GameManager.gameState == 12){
					CityGame.cityMap.scrollTo(CityGame.cityMap.mapCols*GameConfig.cellWidth-GameConfig2.screenWidth,0,3);
					CityGame.state = 36;
					return;
				}return;
			case 36:
				CityGame.cityMap.update();
				for(byte b=0;b<CityGame.buildings.length;++b){
					CityGame.buildings[b].update();
					if(b==0 && CityGame.frameReady)CityGame.buildings[b].body.nextFrame();
				}for(short s=0;s<CityGame.cityTiles.length;++s){
					if(CityGame.cityTiles[s] == null)continue;
					CityGame.cityTiles[s].setPosition((short)(tilePositions[s][0]*GameConfig.cellWidth/100-CityGame.cityMap.scrollX),(short)(tilePositions[s][1]*GameConfig.cellWidth/100-CityGame.cityMap.scrollY));
					if(CityGame.frameReady && (tileTypes[s] == 10 || tileTypes[s] == 8))CityGame.cityTiles[s].nextFrame();
				}if(Math.abs(CityGame.cityMap.mapCols*GameConfig.cellWidth-GameConfig2.screenWidth - CityGame.cityMap.scrollX) < GameConfig.cellHalf && CityGame.cityMap.scrollY < GameConfig.cellHalf){
					// On arrival, noComics shows dialog 284 and then 283; otherwise the third
					// comic is loaded in state 37.
					if(GameConfig2.noComics){
						CityGame.state = 38;GameManager.showDialog(GameManager.sprites[284],false);
						return;
					}
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.comicsAssets3;
					CityGame.state = 37;
					return;
				}return;
			// Third comic. After it loads, dialog 283 is shown, and a key press in state 39
			// returns to the city map through state 1 with the city assets.
			case 37:
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				CityGame.state = 39;
				GameManager.showDialog(GameManager.sprites[283],false);
			case 39:
				if(GameManager.gameState == 12 && KeyInput.anyPressed){
					KeyInput.resetKeys();
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.cityAssets;
					CityGame.state = 1;
					return;
				}return;
			case 38:
				if(GameManager.gameState == 12){
					CityGame.state = 39;GameManager.showDialog(GameManager.sprites[283],false);
					return;
				}return;
			// Opens the upgrade detail for the selectedIndex the map code chose: it loads the base
			// assets and sprites, lays out that upgrade and goes to state 6.
			case 40:
				Loader.loadStep = 0;
				CityGame.sceneKeys = Strings.baseAssets;
				CityGame.state = 41;
			case 41:{
				while(Loader.advanceLoad(sceneKeys,false)!=100){}
				Image menuBg = Loader.loadImage("base_bg");
				backgroundSprite = new Sprite(menuBg,(short)menuBg.getWidth(),(short)menuBg.getHeight());
				Image menuPlane = Loader.loadImage("base_airplane");
				planeSprite = new Sprite(menuPlane,airplaneRects,airplaneFrameSets);
				layoutUpgrade();
				CityGame.state = 6;
				return;
			}
			default:
				return;
		}
		// city map screen: states 0, 1 and 2 end up here
		if(KeyInput.sequenceToggled[4]){
			// Key sequences recognised by KeyInput. Sequences 4 and 5 complete groups 2 and 0 by
			// setting their buildings to mode 3 and their upgrade to level 2, and sequence 6 does
			// the same for every building and upgrade. Each toggle is cleared so it acts only
			// once.
			KeyInput.sequenceToggled[4] = false;
			for(byte b=0;b<buildings.length;++b){
				if(buildings[b].points == 2)buildings[b].mode = 3;
			}
			upgradeLevels[2] = 2;
		}if(KeyInput.sequenceToggled[5]){
			KeyInput.sequenceToggled[5] = false;
			for(byte b=0;b<buildings.length;++b){
				if(buildings[b].points == 0)buildings[b].mode = 3;
			}
			upgradeLevels[0] = 2;
		}if(KeyInput.sequenceToggled[6]){
			KeyInput.sequenceToggled[6] = false;
			for(byte b=0;b<CityGame.buildings.length;++b){
				CityGame.buildings[b].mode = 3;
			}
			for(byte b=0;b<CityGame.upgradeLevels.length;++b){
				CityGame.upgradeLevels[b] = 2;
			}
		}if(!CityGame.allUpgradesDone){
			// Checks the nine levels up to the first one below 2; once the flag is true it is no
			// longer recomputed here.
			boolean allDone = true;
			for(byte b=0;b<upgradeLevels.length;++b){
				if(upgradeLevels[b]!=2){allDone=false;break;}
			}CityGame.allUpgradesDone = allDone;
		}if(KeyInput.rightHeld){
			CityGame.scrollX+=CityGame.scrollStep;
		}if(KeyInput.leftHeld){
			CityGame.scrollX-=CityGame.scrollStep;
		}if(KeyInput.upHeld){
			CityGame.scrollY-=CityGame.scrollStep;
		}if(KeyInput.downHeld){
			CityGame.scrollY+=CityGame.scrollStep;
		}if(CityGame.scrollX < 0)CityGame.scrollX = 0;
		else if(CityGame.scrollX > (cityMap.mapCols-1)*GameConfig.cellWidth){
			// Past the last column or row the cursor is set one pixel short of that cell's start.
			// With 30 columns of 32 px, anything above 928 becomes 927, and 928 itself stays.
			CityGame.scrollX = (short)((cityMap.mapCols-1)*GameConfig.cellWidth-1);
		}if(CityGame.scrollY < 0)CityGame.scrollY = 0;
		else if(CityGame.scrollY > (cityMap.mapRows-1)*GameConfig.cellWidth){
			CityGame.scrollY = (short)((cityMap.mapRows-1)*GameConfig.cellWidth-1);
		}cityMap.scrollBy(CityGame.scrollX-cityMap.scrollX-(cityMap.viewW>>1),CityGame.scrollY - cityMap.scrollY - (cityMap.viewH>>1));
		// Animation steps at most once per 83 ms; the timestamp moves only on frames where a step
		// happens.
		if(Midlet.frameStart - CityGame.lastPaintTime > 83L){
			CityGame.frameReady = true;
			CityGame.lastPaintTime=Midlet.frameStart;
		}else{
			CityGame.frameReady = false;
		}for(byte b=0;b<buildings.length;++b){
			buildings[b].update();
			// Building 0 runs the four-frame windmill sequence set in loadCity().
			if(b==0 && CityGame.frameReady)CityGame.buildings[b].body.nextFrame();
		}for(short s=0;s<CityGame.cityTiles.length;++s){
			// Decorations are repositioned every frame from their fixed map positions and the
			// current scroll; only types 8 and 10 advance frames.
			if(CityGame.cityTiles[s] == null)continue;
			CityGame.cityTiles[s].setPosition((short)(tilePositions[s][0]*GameConfig.cellWidth/100-CityGame.cityMap.scrollX),(short)(tilePositions[s][1]*GameConfig.cellWidth/100-CityGame.cityMap.scrollY));
			if(CityGame.frameReady && (tileTypes[s] == 10 || tileTypes[s] == 8))CityGame.cityTiles[s].nextFrame();
		}CityGame.hoverBuilding = -1;
		// Finds the building under the cursor. Off-screen buildings are skipped, and during the
		// intro only kind 0 buildings and those of group 2 are eligible. Building 0 counts when it
		// is within two cells of the cursor on both axes; the others use a hit test in screen
		// coordinates. The first match ends the search.
		for(byte b=0;b<CityGame.buildings.length;++b){
			if(!CityGame.buildings[b].onScreen)continue;
			if(CityGame.introActive && CityGame.buildings[b].kind != 0 && CityGame.buildings[b].points != 2)continue;
			if(b==0){
				if(Math.abs(CityGame.buildings[b].body.x - CityGame.scrollX) <= GameConfig.cellWidth*2 && Math.abs(CityGame.buildings[b].body.y-CityGame.scrollY) <= GameConfig.cellWidth*2){
					CityGame.hoverBuilding = b;break;
				}continue;
			}if(CityGame.buildings[b].body.containsPoint((short)(CityGame.scrollX - CityGame.cityMap.scrollX),(short)(CityGame.scrollY - CityGame.cityMap.scrollY))){CityGame.hoverBuilding = b;break;}
		}scoreLabel = new TextLabel(""+CityGame.bonusScore);
		cashLabel = new TextLabel(""+GameManager.bestScore);
		// The left soft key opens the base. The right soft key leaves for the main menu and
		// switches from the city music to sound 14.
		if(KeyInput.leftSoftHeld){
			KeyInput.resetKeys();
			Loader.loadStep = 0;
			CityGame.sceneKeys = Strings.baseAssets;
			CityGame.state = 3;
		}if(KeyInput.rightSoftHeld){
			KeyInput.resetKeys();
			GameManager.setScreen((byte)8,GameManager.mainMenu);
			GameManager.soundPlayer.stop();
			GameManager.soundPlayer.play(14,-1);
		}else if(KeyInput.confirmHeld){
			KeyInput.resetKeys();
			// A confirm with no building under the cursor does nothing. A kind 0 building opens
			// the base; any other building is selected for state 11.
			if(CityGame.hoverBuilding != -1){
				if(CityGame.buildings[CityGame.hoverBuilding].kind == 0){
					Loader.loadStep = 0;
					CityGame.sceneKeys = Strings.baseAssets;
					CityGame.state = 3;
					return;
				}CityGame.selectedBuilding = CityGame.hoverBuilding;
				// The description is laid out only on first selection. Less height is left when
				// the income row will be shown, which happens when upgrades remain and the
				// building is not in group 2.
				if(CityGame.buildings[CityGame.selectedBuilding].getDescription().lineCount == 0){
					GameManager.setPosition(GameManager.maxPosition);
					if(CityGame.allUpgradesDone || CityGame.buildings[CityGame.selectedBuilding].points == 2)CityGame.buildings[CityGame.selectedBuilding].getDescription().layout(GameConfig2.screenWidth-(GameManager.sideMargin<<1)-(TextLabel.padding<<1),GameManager.currentPosition-(TextLabel.lineHeight<<1)-GameManager.panelWidth-GameManager.textWidth-(TextLabel.lineHeight>>1)-(TextLabel.lineHeight>>2));
					else CityGame.buildings[CityGame.selectedBuilding].getDescription().layout(GameConfig2.screenWidth-(GameManager.sideMargin<<1)-(TextLabel.padding<<1),GameManager.currentPosition-TextLabel.lineHeight*3-GameManager.panelWidth-GameManager.textWidth);
				}
				// Income previews for grades 1 to 3 at the building's next state; see
				// calcIncome().
				CityGame.infoLabels = new TextLabel[3];
				CityGame.infoLabels[0] = new TextLabel("+"+calcIncome(CityGame.buildings[CityGame.selectedBuilding],(short)(CityGame.buildings[CityGame.selectedBuilding].state+1),(byte)1));
				CityGame.infoLabels[1] = new TextLabel("+"+calcIncome(CityGame.buildings[CityGame.selectedBuilding],(short)(CityGame.buildings[CityGame.selectedBuilding].state+1),(byte)2));
				CityGame.infoLabels[2] = new TextLabel("+"+calcIncome(CityGame.buildings[CityGame.selectedBuilding],(short)(CityGame.buildings[CityGame.selectedBuilding].state+1),(byte)3));
				CityGame.state = 11;
				return;
			}
		}if(CityGame.allUpgradesDone && GameManager.trySetFlag((byte)41)){
			// Once every upgrade is done, the ending starts only on a frame where trySetFlag(41)
			// returns true.
			CityGame.state = 35;
			return;
		}GameManager.trySetFlag((byte)3);
		if(CityGame.hoverBuilding != -1 && CityGame.buildings[CityGame.hoverBuilding].kind != 0){
			GameManager.trySetFlag((byte)37);
			if(CityGame.buildings[CityGame.hoverBuilding].points != 2)GameManager.trySetFlag((byte)32);
		}if(CityGame.introActive && (CityGame.upgradeLevels[2] == 1 || CityGame.upgradeLevels[2] == 2)){
			// The intro ends as soon as upgrade 2 has any level; the upgrade 2 detail is shown
			// only if trySetFlag(15) returns true.
			CityGame.introActive = false;
			if(GameManager.trySetFlag((byte)15)){
				CityGame.selectedIndex = 2;
				CityGame.state = 40;
			}
		}if(CityGame.upgradeLevels[0] != 0 && GameManager.trySetFlag((byte)42)){
			// Each upgrade with a level queues its detail in state 40 when its flag call returns
			// true. The checks run in the order 0, 1, 3, 5, 4, 6, 7, 8 and each overwrites
			// selectedIndex, so if several pass in one frame, the last one wins.
			CityGame.selectedIndex = 0;
			CityGame.state = 40;
		}if(CityGame.upgradeLevels[1] != 0 && GameManager.trySetFlag((byte)43)){
			CityGame.selectedIndex = 1;
			CityGame.state = 40;
		}if(CityGame.upgradeLevels[3] != 0 && GameManager.trySetFlag((byte)44)){
			CityGame.selectedIndex = 3;
			CityGame.state = 40;
		}if(CityGame.upgradeLevels[5] != 0 && GameManager.trySetFlag((byte)46)){
			CityGame.selectedIndex = 5;
			CityGame.state = 40;
		}if(CityGame.upgradeLevels[4] != 0 && GameManager.trySetFlag((byte)45)){
			CityGame.selectedIndex = 4;
			CityGame.state = 40;
		}if(CityGame.upgradeLevels[6] != 0 && GameManager.trySetFlag((byte)47)){
			CityGame.selectedIndex = 6;
			CityGame.state = 40;
		}if(CityGame.upgradeLevels[7] != 0 && GameManager.trySetFlag((byte)48)){
			CityGame.selectedIndex = 7;
			CityGame.state = 40;
		}if(CityGame.upgradeLevels[8] != 0 && GameManager.trySetFlag((byte)49)){
			CityGame.selectedIndex = 8;
			CityGame.state = 40;
		}for(byte b=0;b<CityGame.upgradeLevels.length;++b){
			// For each upgrade other than 2 that has a level, flag 30 is offered. Flag 31 is also
			// offered when every non-kind-0 building of that group is at exactly mode 1.
			if(b == 2 || CityGame.upgradeLevels[b] == 0)continue;
			GameManager.trySetFlag((byte)30);
			boolean done = true;
			for(byte i=0;i<CityGame.buildings.length;++i){
				if(CityGame.buildings[i].kind != 0 && CityGame.buildings[i].points == b && CityGame.buildings[i].mode != 1)done = false;
			}if(done)GameManager.trySetFlag((byte)31);
		}
	}
	/**
	 * Reads all sprite tables from /res/city.bin; the houseRects null check makes any later call
	 * return at once. Each matrix and cube pair must be read in the file's order, so this sequence
	 * changes only together with the file. It also fills GameManager's GUI tables and Building's
	 * icon tables, and an exception is only passed to Loader.logError.
	 */
	private static void loadData(){
		try{
			if(houseRects != null){
				return;
			}DataInputStream loaderStream = new DataInputStream(Midlet.getResourceStream("/res/city.bin"));
			houseRects = Loader.readShortMatrix(loaderStream);
			houseFrameSets = Loader.readShortCube(loaderStream);
			labRects = Loader.readShortMatrix(loaderStream);
			labFrameSets = Loader.readShortCube(loaderStream);
			parkRects = Loader.readShortMatrix(loaderStream);
			parkFrameSets = Loader.readShortCube(loaderStream);
			shipRects = Loader.readShortMatrix(loaderStream);
			shipFrameSets = Loader.readShortCube(loaderStream);
			shopRects = Loader.readShortMatrix(loaderStream);
			shopFrameSets = Loader.readShortCube(loaderStream);
			skyscraperRects = Loader.readShortMatrix(loaderStream);
			skyscraperFrameSets = Loader.readShortCube(loaderStream);
			beachRects = Loader.readShortMatrix(loaderStream);
			beachFrameSets = Loader.readShortCube(loaderStream);
			carRects = Loader.readShortMatrix(loaderStream);
			carFrameSets = Loader.readShortCube(loaderStream);
			streetRects = Loader.readShortMatrix(loaderStream);
			streetFrameSets = Loader.readShortCube(loaderStream);
			treeRects = Loader.readShortMatrix(loaderStream);
			treeFrameSets = Loader.readShortCube(loaderStream);
			windmillRects = Loader.readShortMatrix(loaderStream);
			windmillFrameSets = Loader.readShortCube(loaderStream);
			airplaneRects = Loader.readShortMatrix(loaderStream);
			airplaneFrameSets = Loader.readShortCube(loaderStream);
			GameManager.guiSpriteRects = Loader.readShortMatrix(loaderStream);
			GameManager.guiSpriteFrames = Loader.readShortCube(loaderStream);
			Building.frameTable = Loader.readShortMatrix(loaderStream);
			Building.animTable = Loader.readShortCube(loaderStream);
			loaderStream.close();
		}catch(Exception e){Loader.logError("In load: city.bin");}
	}private static void loadCity(){
		// Blocks until every key of sceneKeys is loaded. It then loads the map and centres it on
		// the cursor, gives each of the 28 buildings a sprite at a fixed map position and start
		// frame, and builds one decoration sprite per non-zero tileTypes entry. It needs the
		// constructor's buildings and loadData()'s tables.
		while(Loader.advanceLoad(CityGame.sceneKeys,false)!=100){}
		Image bgImgTs = Loader.loadImage("city_ts");
		// The tileset image is passed for both image arguments, with 30 and 30 as the size
		// arguments. The scroll is then set so the cursor sits in the middle of the view before
		// the first render.
		cityMap.load("city.map",bgImgTs,bgImgTs,30,30);
		cityMap.scrollX = scrollX-(cityMap.viewW>>1);
		cityMap.scrollY = scrollY-(cityMap.viewH>>1);
		cityMap.render();
		Image planeIconImg = Loader.loadImage("city_icons_plane");
		// Icon sheet drawn in the bottom bar by paintHoverBar(), framed with Building's own
		// tables.
		Building.iconSheet = new Sprite(planeIconImg,Building.frameTable,Building.animTable);
		Image labStartImg = Loader.loadImage("city_windmill");
		// Each building gets a new Sprite on its sheet. Some buildings share one Image object,
		// such as 16 and 17 or 26 and 27, while others load the same key again.
		buildings[0].place(new Sprite(labStartImg,windmillRects,windmillFrameSets),(short)269,(short)166);
		// Building 0 cycles these four frames; update() advances it on frameReady frames.
		buildings[0].body.setSequence(new short[]{0, 1,2,3});
		Image poliImg = Loader.loadImage("city_ship_fatcatcastle");
		buildings[1].place(new Sprite(poliImg,shipRects,shipFrameSets),(short)2272,(short)234);
		buildings[1].body.setFrame(1);
		Image truckImg0 = Loader.loadImage("city_lab_factory");
		buildings[2].place(new Sprite(truckImg0,labRects,labFrameSets),(short)1388,(short)256);
		buildings[2].body.setFrame(6);
		buildings[3].place(new Sprite(truckImg0,labRects,labFrameSets),(short)734,(short)422);
		buildings[3].body.setFrame(2);
		Image deliveryImg0 = Loader.loadImage("city_shop_police");
		buildings[4].place(new Sprite(deliveryImg0,shopRects,shopFrameSets),(short)263,(short)744);
		buildings[4].body.setFrame(3);
		Image poliImg0 = Loader.loadImage("city_ship_fatcatcastle");
		buildings[5].place(new Sprite(poliImg0,shipRects,shipFrameSets),(short)2797,(short)781);
		buildings[5].body.setFrame(0);
		Image deliveryImg1 = Loader.loadImage("city_shop_police");
		buildings[6].place(new Sprite(deliveryImg1,shopRects,shopFrameSets),(short)1853,(short)840);
		buildings[6].body.setFrame(2);
		Image firestationImg0 = Loader.loadImage("city_park_zoo");
		buildings[7].place(new Sprite(firestationImg0,parkRects,parkFrameSets),(short)1119,(short)919);
		buildings[7].body.setFrame(1);
		Image truckImg1 = Loader.loadImage("city_lab_factory");
		buildings[8].place(new Sprite(truckImg1,labRects,labFrameSets),(short)1831,(short)1138);
		buildings[8].body.setFrame(3);
		Image tavernImg = Loader.loadImage("city_beach");
		buildings[9].place(new Sprite(tavernImg,beachRects,beachFrameSets),(short)2803,(short)1194);
		Image barImg = Loader.loadImage("city_house");
		buildings[10].place(new Sprite(barImg,houseRects,houseFrameSets),(short)1281,(short)1241);
		buildings[10].body.setFrame(2);
		Image factoryImg = Loader.loadImage("city_cars");
		buildings[11].place(new Sprite(factoryImg,carRects,carFrameSets),(short)2350,(short)1272);
		buildings[11].body.setFrame(3);
		Image barImg1 = Loader.loadImage("city_house");
		buildings[12].place(new Sprite(barImg1,houseRects,houseFrameSets),(short)259,(short)1328);
		buildings[12].body.setFrame(4);
		Image clubImg = Loader.loadImage("city_shop_police");
		buildings[13].place(new Sprite(clubImg,shopRects,shopFrameSets),(short)831,(short)1434);
		buildings[13].body.setFrame(4);
		Image beachImg = Loader.loadImage("city_beach");
		buildings[14].place(new Sprite(beachImg,beachRects,beachFrameSets),(short)2906,(short)1563);
		buildings[14].body.setFrame(1);
		Image partyImg = Loader.loadImage("city_trees");
		buildings[15].place(new Sprite(partyImg,treeRects,treeFrameSets),(short)1338,(short)1638);
		buildings[15].body.setFrame(0);
		Image resEducationImg = Loader.loadImage("city_shop_police");
		buildings[16].place(new Sprite(resEducationImg,shopRects,shopFrameSets),(short)2272,(short)1725);
		buildings[16].body.setFrame(0);
		buildings[17].place(new Sprite(resEducationImg,shopRects,shopFrameSets),(short)650,(short)1744);
		buildings[17].body.setFrame(1);
		Image nuclearImg = Loader.loadImage("city_skyscraper");
		buildings[18].place(new Sprite(nuclearImg,skyscraperRects,skyscraperFrameSets),(short)1872,(short)1772);
		Image incineratorImg = Loader.loadImage("city_lab_factory");
		buildings[19].place(new Sprite(incineratorImg,labRects,labFrameSets),(short)1019,(short)1894);
		buildings[19].body.setFrame(4);
		Image coalImg = Loader.loadImage("city_park_zoo");
		buildings[20].place(new Sprite(coalImg,parkRects,parkFrameSets),(short)450,(short)2184);
		buildings[20].body.setFrame(0);
		Image employmentexchangeImg = Loader.loadImage("city_house");
		buildings[21].place(new Sprite(employmentexchangeImg,houseRects,houseFrameSets),(short)2581,(short)2247);
		buildings[21].body.setFrame(1);
		Image boilerImg = Loader.loadImage("city_lab_factory");
		buildings[22].place(new Sprite(boilerImg,labRects,labFrameSets),(short)1900,(short)2284);
		buildings[22].body.setFrame(1);
		Image workHouseImg = Loader.loadImage("city_house");
		buildings[23].place(new Sprite(workHouseImg,houseRects,houseFrameSets),(short)1116,(short)2309);
		Image windImg = Loader.loadImage("city_lab_factory");
		buildings[24].place(new Sprite(windImg,labRects,labFrameSets),(short)369,(short)2619);
		buildings[24].body.setFrame(7);
		Image familyImg0 = Loader.loadImage("city_house");
		buildings[25].place(new Sprite(familyImg0,houseRects,houseFrameSets),(short)1244,(short)2659);
		buildings[25].body.setFrame(3);
		Image tidalImg = Loader.loadImage("city_lab_factory");
		buildings[26].place(new Sprite(tidalImg,labRects,labFrameSets),(short)2684,(short)2663);
		buildings[26].body.setFrame(0);
		buildings[27].place(new Sprite(tidalImg,labRects,labFrameSets),(short)1831,(short)2715);
		buildings[27].body.setFrame(5);
		// Caching each building's frame size lets culling and hit tests use plain fields instead
		// of asking the sprite every frame.
		for(byte b=0;b<buildings.length;++b){
			buildings[b].body.frameWidth = buildings[b].body.getFrameWidth(buildings[b].body.currentFrame);
			buildings[b].body.frameHeight = buildings[b].body.getFrameHeight(buildings[b].body.currentFrame);
		}cityTiles = new Sprite[tileTypes.length];
		// One decoration slot per tileTypes entry; type 0 falls to the default case and leaves the
		// slot null.
		for(short i=0;i<cityTiles.length;++i){
			switch(tileTypes[i]){
				case 2:
					Image straightHorImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(straightHorImg,streetRects,streetFrameSets);
					cityTiles[i].setFrame(11);
					break;
				case 1:
					Image straightVertImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(straightVertImg,streetRects,streetFrameSets);
					cityTiles[i].setFrame(12);
					break;
				case 3:
					Image treeImg = Loader.loadImage("city_trees");
					cityTiles[i] = new Sprite(treeImg,treeRects,treeFrameSets);
					cityTiles[i].setFrame(1);
					break;
				case 4:
					Image cornerSeImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(cornerSeImg,streetRects,streetFrameSets);
					cityTiles[i].setFrame(7);
					break;
				case 5:
					Image cornerNwImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(cornerNwImg,streetRects,streetFrameSets);
					cityTiles[i].setFrame(6);
					break;
				case 6:
					Image cornerSwImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(cornerSwImg,streetRects,streetFrameSets);
					cityTiles[i].setFrame(8);
					break;
				case 7:
					Image cornerNeImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(cornerNeImg,streetRects,streetFrameSets);
					cityTiles[i].setFrame(10);
					break;
				case 8:
					Image cornerOnBlkImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(cornerOnBlkImg,streetRects,streetFrameSets);
					cityTiles[i].setSequence(new short[]{0,1});
					// Types 8 and 10 start at a random point of their sequence, from 0 to
					// length-1, so identical tiles do not animate in step.
					cityTiles[i].setFrame(Math.abs(CityGame.random.nextInt()%cityTiles[i].sequence.length));
					break;
				case 9:
					Image blkImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(blkImg,streetRects,streetFrameSets);
					cityTiles[i].setFrame(9);
					break;
				case 10:
					Image blkTunnelImg = Loader.loadImage("city_street");
					cityTiles[i] = new Sprite(blkTunnelImg,streetRects,streetFrameSets);
					// A 76-entry cycle: long runs of frames 3, 4 and 5, each followed by short
					// stretches of frame 2.
					cityTiles[i].setSequence(new short[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 2,
							2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
							5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 5, 5, 2, 2});
					cityTiles[i].setFrame(Math.abs(CityGame.random.nextInt()%cityTiles[i].sequence.length));
					break;
				case 11:
					Image starHorImg = Loader.loadImage("city_cars");
					cityTiles[i] = new Sprite(starHorImg,carRects,carFrameSets);
					cityTiles[i].setFrame(0);
					break;
				case 12:
					Image starVertImg = Loader.loadImage("city_cars");
					cityTiles[i] = new Sprite(starVertImg,carRects,carFrameSets);
					cityTiles[i].setFrame(1);
					break;
				case 13:
					Image starVertBlkImg = Loader.loadImage("city_cars");
					cityTiles[i] = new Sprite(starVertBlkImg,carRects,carFrameSets);
					cityTiles[i].setFrame(2);
					break;
				case 14:
					Image weaponImg = Loader.loadImage("city_ship_fatcatcastle");
					cityTiles[i] = new Sprite(weaponImg,shipRects,shipFrameSets);
					cityTiles[i].setFrame(2);
					break;
				default:
					break;
			}if(tileTypes[i] != 0)cityTiles[i].setPosition((short)(tilePositions[i][0]*GameConfig.cellWidth/100-cityMap.scrollX),(short)(tilePositions[i][1]*GameConfig.cellWidth/100-cityMap.scrollY));
			// Frame sizes are cached only for slots that hold a sprite; paintCityMap() culls with
			// them.
			if(cityTiles[i] != null){
				cityTiles[i].frameWidth = cityTiles[i].getFrameWidth(cityTiles[i].currentFrame);
				cityTiles[i].frameHeight = cityTiles[i].getFrameHeight(cityTiles[i].currentFrame);
			}
		}CityGame.lastHover = -1;
		// Clearing lastHover starts the bottom bar hidden, and stamping lastPaintTime restarts the
		// animation timer from this frame.
		CityGame.lastPaintTime = Midlet.frameStart;
	}public static short calcIncome(Building building,short level,byte grade){
		// Preview figure for a building at a given level and grade. It starts from the building's
		// value, less a fifth after shop item 3, adds scale0 for each level below 2 and scale1 for
		// each grade above 2, and doubles both scales above frame 9 and again above frame 18.
		// Value 20, frame 5, level 1 gives 21, 22 and 23 for grades 1-3. A zero value stays 0,
		// results below 1 become 0, and everything is 0 once all upgrades are done.
		short baseIncome = building.value;
		if(CityGame.allUpgradesDone)return 0;
		if(CityGame.boughtFlags[3])baseIncome -= baseIncome/5;
		int scale0;
		int scale1;
		if(building.frame <= 9){
			scale0 = 2;
			scale1 = 1;
		}else if(building.frame <= 18){
			scale0 = 4;
			scale1 = 2;
		}else{
			scale0 = 8;
			scale1 = 4;
		}if(baseIncome != 0)baseIncome = (short)(baseIncome+scale0*(2-level)+scale1*(grade-2));
		if(baseIncome > 0)return baseIncome;
		return 0;
	}
	/**
	 * Writes the state in a fixed order that load() reads back field by field: scalars, the five
	 * purchase arrays, cursor and pointer, each building, the income counters, the visited flags,
	 * the animation timer as an age, and the counters. Array lengths are not written, so any
	 * change of a length or of this order breaks older saves.
	 */
	public static void save(DataOutputStream dos) throws IOException{
		dos.writeByte(CityGame.state);
		dos.writeByte(CityGame.selectedBuilding);
		dos.writeShort(CityGame.bonusScore);
		dos.writeBoolean(CityGame.upgradeMode);
		for(byte b=0;b<CityGame.upgradeLevels.length;++b){
			dos.writeByte(CityGame.upgradeLevels[b]);
		}for(byte b=0;b<CityGame.boughtFlags.length;++b){
			dos.writeBoolean(CityGame.boughtFlags[b]);
		}for(byte b=0;b<CityGame.ownedFlags.length;++b){
			dos.writeBoolean(CityGame.ownedFlags[b]);
		}for(byte b=0;b<CityGame.ownedItems.length;++b){
			dos.writeBoolean(CityGame.ownedItems[b]);
		}for(byte b=0;b<CityGame.ownedWorkers.length;++b){
			dos.writeBoolean(CityGame.ownedWorkers[b]);
		}dos.writeShort(CityGame.scrollX);
		dos.writeShort(CityGame.scrollY);
		dos.writeShort(CityGame.planeX);
		dos.writeShort(CityGame.planeY);
		for(byte b=0;b<CityGame.buildings.length;++b){
			CityGame.buildings[b].save(dos);
		}dos.writeInt(CityGame.totalIncome);
		dos.writeInt(CityGame.messageCount);
		dos.writeBoolean(CityGame.introActive);
		for(byte b=0;b<CityGame.visitedFlags.length;++b){
			dos.writeBoolean(CityGame.visitedFlags[b]);
		}dos.writeLong(Midlet.frameStart-CityGame.lastPaintTime);
		dos.writeBoolean(CityGame.frameReady);
		dos.writeShort(CityGame.eventCounter);
		dos.writeShort(CityGame.phaseCounter);
		dos.writeBoolean(CityGame.allUpgradesDone);
	}
	/**
	 * Reads what save() wrote, in the same order. A mini-game state or shop is mapped to that
	 * game's start state with its asset list so the game reloads, and everything else maps to 0,
	 * which reloads the city. The animation timer is rebased on the current clock, so an age of 40
	 * ms gives frameStart-40.
	 */
	public static void load(DataInputStream dis) throws Exception{
		byte saved = CityGame.state = dis.readByte();
		CityGame.sceneKeys = Strings.cityAssets;
		// A saved shop is first treated as part of its mini-game; the upgradeMode value read below
		// settles where it resumes.
		if(CityGame.state == 14 || CityGame.state == 12 || CityGame.state == 13 || CityGame.state == 8){
			CityGame.state = 14;
			CityGame.sceneKeys = Strings.bmAssets;
		}else if(CityGame.state == 15 || CityGame.state == 17 || CityGame.state == 18 || CityGame.state == 9){
			CityGame.state = 15;
			CityGame.sceneKeys = Strings.maAssets;
		}else if(CityGame.state == 16 || CityGame.state == 19 || CityGame.state == 20 || CityGame.state == 10){
			CityGame.state = 16;
			CityGame.sceneKeys = Strings.hAssets;
		}else CityGame.state = 0;
		CityGame.selectedBuilding = dis.readByte();
		CityGame.bonusScore = dis.readShort();
		CityGame.upgradeMode = dis.readBoolean();
		// a shop of the base, not one opened from a mini-game's pause menu, leads back to the city
		if(!CityGame.upgradeMode && saved >= 8 && saved <= 10){CityGame.state = 0;CityGame.sceneKeys = Strings.cityAssets;}
		for(byte b=0;b<CityGame.upgradeLevels.length;++b){
			CityGame.upgradeLevels[b] = dis.readByte();
		}for(byte b=0;b<CityGame.boughtFlags.length;++b){
			CityGame.boughtFlags[b] = dis.readBoolean();
		}for(byte b=0;b<CityGame.ownedFlags.length;++b){
			CityGame.ownedFlags[b] = dis.readBoolean();
		}for(byte b=0;b<CityGame.ownedItems.length;++b){
			CityGame.ownedItems[b] = dis.readBoolean();
		}for(byte b=0;b<CityGame.ownedWorkers.length;++b){
			CityGame.ownedWorkers[b] = dis.readBoolean();
		}CityGame.scrollX = dis.readShort();
		CityGame.scrollY = dis.readShort();
		CityGame.planeX = dis.readShort();
		CityGame.planeY = dis.readShort();
		for(byte b=0;b<CityGame.buildings.length;++b){
			CityGame.buildings[b].load(dis);
		}CityGame.totalIncome = dis.readInt();
		CityGame.messageCount = dis.readInt();
		CityGame.introActive = dis.readBoolean();
		for(byte b=0;b<CityGame.visitedFlags.length;++b){
			CityGame.visitedFlags[b] = dis.readBoolean();
		}CityGame.lastPaintTime = Midlet.frameStart-dis.readLong();
		CityGame.frameReady = dis.readBoolean();
		CityGame.eventCounter = dis.readShort();
		CityGame.phaseCounter = dis.readShort();
		CityGame.allUpgradesDone = dis.readBoolean();
	}public static void setState(short tipType,byte[] costs){
		// Lays out a shop screen for selectedIndex. tipType is the first sprite index of that
		// shop's descriptions, so tipType+selectedIndex is the entry's text, and costs supplies
		// its price. It fills the shared layout fields, the price line and the money line, and
		// leaves CityGame.state to its callers.
		GameManager.setPosition(GameManager.maxPosition);
		// Reloads the icon sheet if it was never made or release() has cleared its image.
		if(iconSprite == null || iconSprite.image == null){
			Image iconsImg = Loader.loadImage("minigame_icons");
			iconSprite = new Sprite(iconsImg,(short)GameConfig.cellWidth,(short)GameConfig.cellWidth);
			iconSprite.setOffset(GameConfig.cellHalf,GameConfig.cellHalf);
		}if(GameConfig2.screenHeight <= 128)panelX = (short)(GameManager.topOffset + TextLabel.lineHeight - 2);
		else panelX = (short)(GameManager.topOffset + TextLabel.lineHeight);
		panelY = (short)(GameManager.sideMargin + GameManager.textHeight);
		panelRightX = (short)(GameConfig2.screenWidth-GameManager.sideMargin -GameManager.textHeight);
		// Screens 128 px high or less use tighter spacing for the heading and the icon row.
		if(GameConfig2.screenHeight <= 128)rowY = (short)(GameManager.sideMargin + TextLabel.lineHeight + 4 + (iconSprite.frameHeight>>1));
		else rowY = (short)(GameManager.sideMargin+ (TextLabel.lineHeight<<1) + (TextLabel.lineHeight>>2) + (iconSprite.frameHeight>>1));
		overlayX = (short)(rowY - (TextLabel.lineHeight>>1));
		// The description is laid out only the first time, to the width between the margins and
		// the height left under the icon and four lines.
		if(GameManager.sprites[tipType+CityGame.selectedIndex].lineCount == 0)GameManager.sprites[tipType+CityGame.selectedIndex].layout(GameConfig2.screenWidth-(GameManager.sideMargin<<1)-(TextLabel.padding<<1),GameManager.currentPosition-iconSprite.frameHeight-TextLabel.lineHeight*4);
		// Centres the text block vertically. The shift applies to the whole difference, so
		// currentPosition 200, icon 32, lineHeight 12 and three lines give (200-32-60-36)>>1 = 36.
		// A negative result means the text overflows, and it is clamped to 0.
		short offset = (short)(GameManager.currentPosition-iconSprite.frameHeight-TextLabel.lineHeight*5-GameManager.sprites[tipType+CityGame.selectedIndex].lineCount*TextLabel.lineHeight>>1);
		if(offset < 0)offset=0;
		iconX = (short)(GameManager.sideMargin + TextLabel.padding);
		iconY = (short)(rowY+(iconSprite.frameHeight>>1)+(TextLabel.lineHeight>>2)+offset);
		CityGame.priceLabel = new TextLabel("");
		CityGame.priceLabel.append(GameManager.sprites[229]);
		CityGame.priceLabel.append(new TextLabel(" "+costs[CityGame.selectedIndex]));
		CityGame.priceY = (short)(GameConfig2.screenHeight-GameManager.bottomBarHeight-GameConfig.gap-(TextLabel.lineHeight<<1)-(TextLabel.lineHeight>>1));
		CityGame.moneyLabel = new TextLabel("");
		CityGame.moneyLabel.append(GameManager.sprites[79]);
		CityGame.moneyLabel.append(new TextLabel(": "+GameManager.formatScore((int)GameManager.bestScore)));
		CityGame.moneyY = (short)(GameConfig2.screenHeight - GameManager.bottomBarHeight - GameConfig.gap - TextLabel.lineHeight - (TextLabel.lineHeight>>1));
	}private static void layoutUpgrade(){
		// Upgrade-detail version of setState(). The icon height comes from planeSprite's frame for
		// the upgrade, the wrap height is at least one line, and the price is the discounted one
		// state 6 charges, so the two discount loops must stay alike.
		GameManager.setPosition(GameManager.maxPosition);
		short iconHeight = CityGame.planeSprite.getFrameHeight(Strings.upgradeFrames[CityGame.selectedIndex][2]);
		if(GameConfig2.screenHeight <= 128)CityGame.panelX = (short)(GameManager.topOffset + TextLabel.lineHeight - 2);
		else CityGame.panelX = (short)(GameManager.topOffset + TextLabel.lineHeight);
		CityGame.panelY = (short)(GameManager.sideMargin + GameManager.textHeight);
		CityGame.panelRightX = (short)(GameConfig2.screenWidth-GameManager.sideMargin - GameManager.textHeight);
		if(GameConfig2.screenHeight <= 128)CityGame.rowY = (short)(GameManager.sideMargin + (TextLabel.lineHeight<<1) + (iconHeight>>1) - 4);
		else CityGame.rowY = (short)(GameManager.sideMargin+ (TextLabel.lineHeight<<1) + (TextLabel.lineHeight>>2) + (iconHeight>>1));
		CityGame.overlayX = (short)(CityGame.rowY - (TextLabel.lineHeight>>1));
		if(GameManager.sprites[215+CityGame.selectedIndex].lineCount == 0)GameManager.sprites[215+CityGame.selectedIndex].layout(GameConfig2.screenWidth-(GameManager.sideMargin<<1)-(TextLabel.padding<<1),GameManager.currentPosition-iconHeight-TextLabel.lineHeight*5<TextLabel.lineHeight ? (int)TextLabel.lineHeight : GameManager.currentPosition-iconHeight-TextLabel.lineHeight*5);
		short offset = (short)(GameManager.currentPosition-iconHeight-TextLabel.lineHeight*5-GameManager.sprites[215+CityGame.selectedIndex].lineCount*TextLabel.lineHeight>>1);
		if(offset < 0)offset=0;
		CityGame.iconX = (short)(GameManager.sideMargin + TextLabel.padding);
		CityGame.iconY = (short)(CityGame.rowY+(iconHeight>>1)+(TextLabel.lineHeight>>2)+offset);
		// Same 30% cut per group building at mode 2 or more as the purchase in state 6, so the
		// label shows exactly what will be charged.
		short price = CityGame.upgradePrices[CityGame.selectedIndex];
		for(byte b=0;b<CityGame.buildings.length;++b){
			if(CityGame.buildings[b].kind == 0 || CityGame.buildings[b].points != CityGame.selectedIndex || CityGame.buildings[b].mode < 2)continue;
			price -= price*30/100;
		}CityGame.priceLabel = new TextLabel("");
		CityGame.priceLabel.append(GameManager.sprites[229]);
		CityGame.priceLabel.append(new TextLabel(" "+price));
		CityGame.priceY = (short)(GameConfig2.screenHeight-GameManager.bottomBarHeight-GameConfig.gap-(TextLabel.lineHeight<<1)-(TextLabel.lineHeight>>1));
		CityGame.moneyLabel = new TextLabel("");
		CityGame.moneyLabel.append(GameManager.sprites[79]);
		CityGame.moneyLabel.append(new TextLabel(": "+GameManager.formatScore((int)GameManager.bestScore)));
		CityGame.moneyY = (short)(GameConfig2.screenHeight - GameManager.bottomBarHeight - GameConfig.gap - TextLabel.lineHeight - (TextLabel.lineHeight>>1));
	}public static void updateProgress(){
		// Recomputes progress after a building changes. Unless the selected building's group is
		// complete, it counts group members at mode 1+ and 2+, and sets the group's upgrade to 1
		// or 2 when a count is exactly three. It then totals timer over the non-kind-0 buildings,
		// grants one-off flags when all of them reach modes 1, 2 and 3, and saves.
		if(CityGame.upgradeLevels[CityGame.buildings[CityGame.selectedBuilding].points] != 2){
			byte tier1s = 0,tier2s=0;
			for(byte b=0;b<CityGame.buildings.length;++b){
				// Levels change only at a count of exactly three.
				if(CityGame.buildings[b].points == CityGame.buildings[CityGame.selectedBuilding].points){
					if(CityGame.buildings[b].mode >= 1)tier1s++;
					if(CityGame.buildings[b].mode >= 2)tier2s++;
				}
			}if(tier1s == 3)CityGame.upgradeLevels[CityGame.buildings[CityGame.selectedBuilding].points] = 1;
			if(tier2s == 3)CityGame.upgradeLevels[CityGame.buildings[CityGame.selectedBuilding].points] = 2;
			// The first time upgrade 2 has a level, slotG is set and flag 56 offered; the stored
			// GameController flag keeps this from repeating.
			if(CityGame.upgradeLevels[2] != 0 && !GameController.isFlagSet(CityGame.slotG)){
				GameController.setFlag(CityGame.slotG,true);
				GameManager.trySetFlag((byte)56);
			}
		}boolean achTown1 = true,achTown2=true,achTown3=true;
		CityGame.totalIncome = 0;
		for(byte b=0;b<CityGame.buildings.length;++b){
			if(CityGame.buildings[b].kind == 0)continue;
			// A building at mode 0 rules out all three rewards, one at mode 1 rules out the upper
			// two, and one at mode 2 rules out the top reward.
			if(CityGame.buildings[b].mode == 0){achTown1 = false;achTown2 = false;achTown3 = false;}
			else if(CityGame.buildings[b].mode == 1){achTown2=false;achTown3 = false;}
			else if(CityGame.buildings[b].mode == 2)achTown3 = false;
			CityGame.totalIncome+=CityGame.buildings[b].timer;
		}if(achTown1 && !GameController.isFlagSet(CityGame.slotA)){
			GameController.setFlag(CityGame.slotA,true);
			GameManager.trySetFlag((byte)50);
		}if(achTown2 && !GameController.isFlagSet(CityGame.slotB)){
			GameController.setFlag(CityGame.slotB,true);
			GameManager.trySetFlag((byte)51);
		}if(achTown3 && !GameController.isFlagSet(CityGame.slotF)){
			GameController.setFlag(CityGame.slotF,true);
			GameManager.trySetFlag((byte)55);
		}GameController.saveToStore(false);
	}
	/**
	 * Draws the screen for CityGame.state and never changes the state. Loading states show a
	 * filled screen with a caption, map states go through paintCityMap(), the base and shop states
	 * share one panel layout, mini-game states hand over to their class, and any other state tiles
	 * a pattern over the screen.
	 */
	public static void paint(Graphics g){
		switch(CityGame.state){
			case 1:
			case 3:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 23:
			case 25:
			case 28:
			case 30:
			case 31:
			case 33:
			case 37:
			case 41:
				// Loading screen: a solid fill, GameManager's grid, and caption sprite 228 placed
				// halfway down the grid area.
				g.setColor(4158);
				g.fillRect(0,0,GameConfig2.screenWidth,GameConfig2.screenHeight);
				GameManager.setPosition(GameManager.minPosition);
				GameManager.paintGrid(g);
				GameManager.sprites[228].draw(g,-199,GameManager.topOffset+(GameManager.currentPosition-TextLabel.lineHeight>>1));
				return;
			case 2:
			case 40:
				paintCityMap(g);
				// The HUD is drawn only while GameManager.gameState is 12.
				if(GameManager.gameState == 12){
					if(GameManager.gameState == 111)return;
					if(scoreLabel != null){
						// Each pill spans as many button-wide tiles as its text needs plus one,
						// for example (12+30+2)/16+1 = 3 tiles, and is closed by an end cap half a
						// button further on.
						byte count = (byte)((GameManager.textHeight+scoreLabel.width+TextLabel.padding)/GameManager.buttonWidth+1);
						for(byte b=0;b<count;++b){
							GameManager.guiSheet.setFrame(39);
							GameManager.guiSheet.setPosition((short)(GameManager.buttonWidth*b),(short)0);
							GameManager.guiSheet.paint(g);
						}
						GameManager.guiSheet.setFrame(38);
						GameManager.guiSheet.setPosition((short)(GameManager.buttonWidth*count-(GameManager.buttonWidth>>1)),(short)0);
						GameManager.guiSheet.paint(g);
						GameManager.guiSheet.setFrame(15);
						GameManager.guiSheet.transform = 0;
						GameManager.guiSheet.setPosition((short)2,(short)2);
						GameManager.guiSheet.paint(g);
						scoreLabel.draw(g,GameManager.textHeight+TextLabel.padding,GameManager.buttonHeight-TextLabel.lineHeight>>1);
					}
					// The cash pill mirrors the score pill from the right edge, with its end cap
					// flipped by transform 2.
					if(cashLabel != null){
						byte count = (byte)((GameManager.textWidth+cashLabel.width+TextLabel.padding)/GameManager.buttonWidth+1);
						for(byte b=0;b<count;++b){
							GameManager.guiSheet.setFrame(39);
							GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth-GameManager.buttonWidth*(b+1)),(short)0);
							GameManager.guiSheet.paint(g);
						}
						GameManager.guiSheet.transform = 2;
						GameManager.guiSheet.setFrame(38);
						GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth-GameManager.buttonWidth*count+(GameManager.buttonWidth>>1)),(short)0);
						GameManager.guiSheet.paint(g);
						GameManager.guiSheet.setFrame(16);
						GameManager.guiSheet.transform = 0;
						GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth-(GameManager.textWidth>>1)-2),(short)(1+(GameManager.textWidth>>1)));
						GameManager.guiSheet.paint(g);
						cashLabel.draw(g,GameConfig2.screenWidth-GameManager.textWidth-TextLabel.padding-cashLabel.width,GameManager.buttonHeight-TextLabel.lineHeight>>1);
					}
					GameManager.guiSheet.setFrame(10);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition(GameConfig2.screenWidth,GameConfig2.screenHeight);
					GameManager.guiSheet.paint(g);
					GameManager.guiSheet.setFrame(31);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)0,GameConfig2.screenHeight);
					GameManager.guiSheet.paint(g);
					// The cursor frame follows the hovered building's value: one frame up to 16,
					// another up to 26, a third above that, and another when nothing is hovered.
					if(hoverBuilding != -1){
						if(buildings[hoverBuilding].value <= 16)GameManager.guiSheet.setFrame(34);
						else if(buildings[hoverBuilding].value <= 26)GameManager.guiSheet.setFrame(24);
						else GameManager.guiSheet.setFrame(25);
					}else GameManager.guiSheet.setFrame(33);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(scrollX-cityMap.scrollX),(short)(scrollY-cityMap.scrollY));
					GameManager.guiSheet.paint(g);
					if(hoverBuilding != -1 && buildings[hoverBuilding].kind != 0){
						// near the right map edge the price tag is drawn on the other side
						int edgeShift = 0;
						// Within four cells of the map's right edge, everything drawn beside the
						// cursor moves four cells left; with 32 px cells that is 128 px.
						if(cityMap.mapCols*GameConfig.cellWidth-scrollX < GameConfig.cellWidth<<2)edgeShift = GameConfig.cellWidth<<2;
						// The price tag appears only for buildings with a value above 0, and only
						// while upgrades remain.
						if(buildings[hoverBuilding].value > 0 && !allUpgradesDone){
							GameManager.guiSheet.setFrame(38);
							GameManager.guiSheet.transform = 2;
							GameManager.guiSheet.setPosition((short)(scrollX-cityMap.scrollX+GameConfig.cellWidth+GameManager.buttonWidth-edgeShift),(short)(scrollY-cityMap.scrollY-GameConfig.cellHalf));
							GameManager.guiSheet.paint(g);
							byte count = (byte)((GameManager.textHeight+buildings[hoverBuilding].label.width+TextLabel.padding)/GameManager.buttonWidth+1);
							for(byte b=0;b<count;++b){
								GameManager.guiSheet.setFrame(39);
								GameManager.guiSheet.transform = 0;
								GameManager.guiSheet.setPosition((short)(scrollX-cityMap.scrollX+GameConfig.cellWidth+GameManager.buttonWidth*(b+1)-edgeShift),(short)(scrollY-cityMap.scrollY-GameConfig.cellHalf));
								GameManager.guiSheet.paint(g);
							}
							GameManager.guiSheet.setFrame(38);
							GameManager.guiSheet.setPosition((short)(scrollX-cityMap.scrollX+GameConfig.cellWidth+GameManager.buttonWidth*(count+1)-(GameManager.buttonWidth>>1)-edgeShift),(short)(scrollY-cityMap.scrollY-GameConfig.cellHalf));
							GameManager.guiSheet.paint(g);
							GameManager.guiSheet.setFrame(15);
							GameManager.guiSheet.setPosition((short)(scrollX-cityMap.scrollX+GameConfig.cellWidth+buildings[hoverBuilding].label.width+TextLabel.padding+GameManager.buttonWidth-edgeShift),(short)(scrollY-cityMap.scrollY-GameConfig.cellHalf+2));
							GameManager.guiSheet.paint(g);
							buildings[hoverBuilding].label.draw(g,scrollX-cityMap.scrollX+GameConfig.cellWidth+GameManager.buttonWidth-edgeShift,(short)(scrollY-cityMap.scrollY-GameConfig.cellHalf+(GameManager.buttonHeight-TextLabel.lineHeight>>1)));
						}
						// Badge for the mini-game kind, drawn below and right of the cursor.
						if(buildings[hoverBuilding].kind == 1)GameManager.guiSheet.setFrame(35);
						else if(buildings[hoverBuilding].kind == 2)GameManager.guiSheet.setFrame(36);
						else GameManager.guiSheet.setFrame(37);
						GameManager.guiSheet.setPosition((short)(scrollX-cityMap.scrollX+GameConfig.cellWidth-edgeShift),(short)(scrollY-cityMap.scrollY+GameConfig.cellWidth));
						GameManager.guiSheet.paint(g);
						// Name banner centred at the top, under the HUD: left cap, body tiles and
						// right cap around the name text.
						int nameX = GameConfig2.screenWidth-buildings[hoverBuilding].getName().width>>1;
						GameManager.guiSheet.setFrame(38);
						GameManager.guiSheet.transform = 2;
						GameManager.guiSheet.setPosition((short)nameX,(short)(GameManager.buttonHeight+2));
						GameManager.guiSheet.paint(g);
						byte count = (byte)(buildings[hoverBuilding].getName().width/GameManager.buttonWidth+1);
						for(byte b=0;b<count-1;++b){
							GameManager.guiSheet.setFrame(39);
							GameManager.guiSheet.transform = 0;
							GameManager.guiSheet.setPosition((short)(nameX+GameManager.buttonWidth*b),(short)(GameManager.buttonHeight+2));
							GameManager.guiSheet.paint(g);
						}
						GameManager.guiSheet.setPosition((short)(nameX+buildings[hoverBuilding].getName().width-GameManager.buttonWidth),(short)(GameManager.buttonHeight+2));
						GameManager.guiSheet.paint(g);
						GameManager.guiSheet.setFrame(38);
						GameManager.guiSheet.setPosition((short)(nameX+buildings[hoverBuilding].getName().width),(short)(GameManager.buttonHeight+2));
						GameManager.guiSheet.paint(g);
						buildings[hoverBuilding].getName().draw(g,nameX,GameManager.buttonHeight+2+(GameManager.buttonHeight-TextLabel.lineHeight>>1));
					}
					// The bottom bar is drawn last, over the map and HUD.
					paintHoverBar(g);
					return;
				}
				break;
			case 4:
				// Base screen: the pointer uses frame 25 over a hotspot and 33 elsewhere, and the
				// hotspot title is drawn only while gameState is 12 or 111.
				backgroundSprite.paint(g);
				GameManager.guiSheet.transform = 0;
				if(GameManager.gameState == 12 || GameManager.gameState == 111){
					GameManager.guiSheet.setFrame(11);
					GameManager.guiSheet.setPosition(GameConfig2.screenWidth,GameConfig2.screenHeight);
					GameManager.guiSheet.paint(g);
				}
				if(selectedIndex != -1)GameManager.guiSheet.setFrame(25);
				else GameManager.guiSheet.setFrame(33);
				GameManager.guiSheet.setPosition(planeX,planeY);
				GameManager.guiSheet.paint(g);
				if(GameManager.gameState != 12 && GameManager.gameState != 111)break;
				GameManager.paintTitle(g,hoverIcon);
				return;
			case 5:{
				backgroundSprite.paint(g);
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				// Corner of the base image area. Each upgrade is drawn at its offset from that
				// corner, using its second frame once its level is 2.
				short left = (short)(GameConfig2.screenWidth-GameConfig.baseWidth>>1);
				short top = (short)(GameManager.topOffset+(GameManager.currentPosition-GameConfig.baseHeight>>1));
				for(byte b=0;b<Strings.upgradeFrames.length;++b){
					if(upgradeLevels[b] == 2)planeSprite.setFrame(Strings.upgradeFrames[b][1]);
					else planeSprite.setFrame(Strings.upgradeFrames[b][0]);
					planeSprite.setPosition((short)(left+GameConfig.baseOffsets[b][0]),(short)(top+GameConfig.baseOffsets[b][1]));
					planeSprite.paint(g);
				}
				GameManager.paintBars(g,84,8);
				return;
			}
			case 6:
				backgroundSprite.paint(g);
				if(GameManager.gameState != 12 && GameManager.gameState != 111)break;
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				// Upgrade detail: heading, icon between two arrows, one overlay for level 2 and
				// another for level 0, the wrapped description, then price and money lines each
				// followed by an icon.
				GameManager.sprites[206+selectedIndex].draw(g,-199,panelX);
				planeSprite.setFrame(Strings.upgradeFrames[selectedIndex][2]);
				planeSprite.setPosition((short)(GameConfig2.screenWidth>>1),rowY);
				planeSprite.paint(g);
				GameManager.guiSheet.setFrame(9);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(panelY,rowY);
				GameManager.guiSheet.paint(g);
				GameManager.guiSheet.transform = 2;
				GameManager.guiSheet.setPosition(panelRightX,rowY);
				GameManager.guiSheet.paint(g);
				if(upgradeLevels[selectedIndex] == 2)GameManager.sprites[296].draw(g,-199,overlayX);
				else if(upgradeLevels[selectedIndex] == 0)GameManager.sprites[231].draw(g,-199,overlayX);
				GameManager.sprites[215+selectedIndex].drawWrapped(g,iconX,iconY,true);
				priceLabel.draw(g,-199,priceY);
				GameManager.guiSheet.setFrame(16);
				GameManager.guiSheet.transform = 0;
				// The icon after the label sits past half the label's width from the screen
				// centre. With a 128 px screen, a 40 px label, padding 2 and textWidth 12, that is
				// 64+20+2+6 = 92.
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(priceLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(priceY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				moneyLabel.draw(g,-199,moneyY);
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(moneyLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(moneyY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				// Passes 31 only for a level 1 upgrade, the one case state 6 sells.
				GameManager.paintBars(g,upgradeLevels[selectedIndex] == 1 ? 31 : -1,8);
				return;
			case 7:
				backgroundSprite.paint(g);
				if(GameManager.gameState != 12 && GameManager.gameState != 111)break;
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				GameManager.sprites[154+selectedIndex].draw(g,-199,panelX);
				iconSprite.setFrame(shopIconFrames[selectedIndex]);
				iconSprite.setPosition((short)(GameConfig2.screenWidth>>1),rowY);
				iconSprite.paint(g);
				GameManager.guiSheet.setFrame(9);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(panelY,rowY);
				GameManager.guiSheet.paint(g);
				GameManager.guiSheet.transform = 2;
				GameManager.guiSheet.setPosition(panelRightX,rowY);
				GameManager.guiSheet.paint(g);
				if(boughtFlags[selectedIndex])GameManager.sprites[232].draw(g,-199,overlayX);
				GameManager.sprites[158+selectedIndex].drawWrapped(g,iconX,iconY,true);
				priceLabel.draw(g,-199,priceY);
				GameManager.guiSheet.setFrame(16);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(priceLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(priceY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				moneyLabel.draw(g,-199,moneyY);
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(moneyLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(moneyY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				// Items 0 and 1 never set boughtFlags, so they always get 31 and stay buyable.
				GameManager.paintBars(g,boughtFlags[selectedIndex] ? -1 : 31,8);
				return;
			case 8:
				// When the shop belongs to a running mini-game, it is drawn over that game's scene
				// instead of the base background.
				if(upgradeMode)BomberGame.paintWorld(g);
				else backgroundSprite.paint(g);
				if(GameManager.gameState != 12 && GameManager.gameState != 111)break;
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				GameManager.sprites[162+selectedIndex].draw(g,-199,panelX);
				iconSprite.setFrame(frameIndexes[selectedIndex]);
				iconSprite.setPosition((short)(GameConfig2.screenWidth>>1),rowY);
				iconSprite.paint(g);
				GameManager.guiSheet.setFrame(9);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(panelY,rowY);
				GameManager.guiSheet.paint(g);
				GameManager.guiSheet.transform = 2;
				GameManager.guiSheet.setPosition(panelRightX,rowY);
				GameManager.guiSheet.paint(g);
				if(ownedFlags[selectedIndex])GameManager.sprites[232].draw(g,-199,overlayX);
				GameManager.sprites[169+selectedIndex].drawWrapped(g,iconX,iconY,true);
				priceLabel.draw(g,-199,priceY);
				GameManager.guiSheet.setFrame(16);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(priceLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(priceY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				moneyLabel.draw(g,-199,moneyY);
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(moneyLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(moneyY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				GameManager.paintBars(g,ownedFlags[selectedIndex] ? -1 : 31,8);
				return;
			case 9:
				// Same scene choice as state 8, using WorkerShop's board.
				if(upgradeMode)WorkerShop.renderBoard(g);
				else backgroundSprite.paint(g);
				if(GameManager.gameState != 12 && GameManager.gameState != 111)break;
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				GameManager.sprites[176+selectedIndex].draw(g,-199,panelX);
				iconSprite.setFrame(itemFrames[selectedIndex]);
				iconSprite.setPosition((short)(GameConfig2.screenWidth>>1),rowY);
				iconSprite.paint(g);
				GameManager.guiSheet.setFrame(9);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(panelY,rowY);
				GameManager.guiSheet.paint(g);
				GameManager.guiSheet.transform = 2;
				GameManager.guiSheet.setPosition(panelRightX,rowY);
				GameManager.guiSheet.paint(g);
				if(ownedItems[selectedIndex])GameManager.sprites[232].draw(g,-199,overlayX);
				GameManager.sprites[184+selectedIndex].drawWrapped(g,iconX,iconY,true);
				priceLabel.draw(g,-199,priceY);
				GameManager.guiSheet.setFrame(16);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(priceLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(priceY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				moneyLabel.draw(g,-199,moneyY);
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(moneyLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(moneyY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				GameManager.paintBars(g,ownedItems[selectedIndex] ? -1 : 31,8);
				return;
			case 10:
				// Same scene choice as state 8, using HunterGame's background.
				if(upgradeMode)HunterGame.drawBackground(g);
				else backgroundSprite.paint(g);
				if(GameManager.gameState != 12 && GameManager.gameState != 111)break;
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				GameManager.sprites[192+selectedIndex].draw(g,-199,panelX);
				iconSprite.setFrame(workerFrames[selectedIndex]);
				iconSprite.setPosition((short)(GameConfig2.screenWidth>>1),rowY);
				iconSprite.paint(g);
				GameManager.guiSheet.setFrame(9);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(panelY,rowY);
				GameManager.guiSheet.paint(g);
				GameManager.guiSheet.transform = 2;
				GameManager.guiSheet.setPosition(panelRightX,rowY);
				GameManager.guiSheet.paint(g);
				if(ownedWorkers[selectedIndex])GameManager.sprites[232].draw(g,-199,overlayX);
				GameManager.sprites[199+selectedIndex].drawWrapped(g,iconX,iconY,true);
				priceLabel.draw(g,-199,priceY);
				GameManager.guiSheet.setFrame(16);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(priceLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(priceY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				moneyLabel.draw(g,-199,moneyY);
				GameManager.guiSheet.setPosition((short)((GameConfig2.screenWidth>>1)+(moneyLabel.width>>1)+TextLabel.padding+(GameManager.textWidth>>1)),(short)(moneyY+(GameManager.textWidth>>1)));
				GameManager.guiSheet.paint(g);
				GameManager.paintBars(g,ownedWorkers[selectedIndex] ? -1 : 31,8);
				return;
			case 11:{
				// Building detail over the map: the name, the description centred in the space
				// left, and either three income columns with their figures or just the three
				// column headers.
				paintCityMap(g);
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				buildings[selectedBuilding].getName().draw(g,-199,GameManager.topOffset+TextLabel.lineHeight);
				int textOffset;
				if(!allUpgradesDone && buildings[selectedBuilding].points != 2){
					// Vertical centring: (currentPosition minus the fixed rows minus the
					// description height)>>1, used only when positive.
					textOffset = GameManager.currentPosition-TextLabel.lineHeight*3-(TextLabel.lineHeight>>1)-GameManager.panelWidth-GameManager.textWidth-buildings[selectedBuilding].getDescription().lineCount*TextLabel.lineHeight>>1;
				}else{
					textOffset = GameManager.currentPosition-TextLabel.lineHeight*4-GameManager.panelWidth-buildings[selectedBuilding].getDescription().lineCount*TextLabel.lineHeight>>1;
				}
				buildings[selectedBuilding].getDescription().drawWrapped(g,GameManager.sideMargin+TextLabel.padding,GameManager.topOffset+(TextLabel.lineHeight<<1)+(TextLabel.lineHeight>>1)+(textOffset > 0 ? textOffset : 0),true);
				if(!allUpgradesDone && buildings[selectedBuilding].points != 2){
					GameManager.guiSheet.setFrame(23);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth>>2),(short)(GameManager.topOffset+GameManager.currentPosition-(GameManager.panelWidth>>1)-GameManager.textWidth-(TextLabel.lineHeight>>1)-(TextLabel.lineHeight>>2)));
					GameManager.guiSheet.paint(g);
					GameManager.guiSheet.setFrame(22);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth>>1),(short)(GameManager.topOffset+GameManager.currentPosition-(GameManager.panelWidth>>1)-GameManager.textWidth-(TextLabel.lineHeight>>1)-(TextLabel.lineHeight>>2)));
					GameManager.guiSheet.paint(g);
					GameManager.guiSheet.setFrame(21);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth-(GameConfig2.screenWidth>>2)),(short)(GameManager.topOffset+GameManager.currentPosition-(GameManager.panelWidth>>1)-GameManager.textWidth-(TextLabel.lineHeight>>1)-(TextLabel.lineHeight>>2)));
					GameManager.guiSheet.paint(g);
					GameManager.guiSheet.setFrame(16);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth>>2),(short)(GameManager.topOffset+GameManager.currentPosition-(GameManager.textWidth>>1)-(TextLabel.lineHeight>>1)));
					GameManager.guiSheet.paint(g);
					infoLabels[0].draw(g,(short)((GameConfig2.screenWidth>>2)-(infoLabels[0].width>>1)),(short)(GameManager.topOffset+GameManager.currentPosition-TextLabel.lineHeight-(TextLabel.lineHeight>>1)));
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth>>1),(short)(GameManager.topOffset+GameManager.currentPosition-(GameManager.textWidth>>1)-(TextLabel.lineHeight>>1)));
					GameManager.guiSheet.paint(g);
					infoLabels[1].draw(g,(short)((GameConfig2.screenWidth>>1)-(infoLabels[1].width>>1)),(short)(GameManager.topOffset+GameManager.currentPosition-TextLabel.lineHeight-(TextLabel.lineHeight>>1)));
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth-(GameConfig2.screenWidth>>2)),(short)(GameManager.topOffset+GameManager.currentPosition-(GameManager.textWidth>>1)-(TextLabel.lineHeight>>1)));
					GameManager.guiSheet.paint(g);
					infoLabels[2].draw(g,(short)(GameConfig2.screenWidth-(GameConfig2.screenWidth>>2)-(infoLabels[2].width>>1)),(short)(GameManager.topOffset+GameManager.currentPosition-TextLabel.lineHeight-(TextLabel.lineHeight>>1)));
				}else{
					GameManager.guiSheet.setFrame(23);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth>>2),(short)(GameManager.topOffset+GameManager.currentPosition-GameManager.panelWidth));
					GameManager.guiSheet.paint(g);
					GameManager.guiSheet.setFrame(22);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth>>1),(short)(GameManager.topOffset+GameManager.currentPosition-GameManager.panelWidth));
					GameManager.guiSheet.paint(g);
					GameManager.guiSheet.setFrame(21);
					GameManager.guiSheet.transform = 0;
					GameManager.guiSheet.setPosition((short)(GameConfig2.screenWidth-(GameConfig2.screenWidth>>2)),(short)(GameManager.topOffset+GameManager.currentPosition-GameManager.panelWidth));
					GameManager.guiSheet.paint(g);
				}
				GameManager.paintBars(g,86,8);
				return;
			}
			case 13:
				// The mini-game states hand all drawing to their class.
				BomberGame.paint(g);
				return;
			case 18:
				WorkerShop.render(g);
				return;
			case 20:
				HunterGame.render(g);
				return;
			case 21:
				paintCityMap(g);
				// Notice sized to its own text: the grid height is the line count times the line
				// height.
				GameManager.setPosition((short)(GameManager.sprites[233].lineCount*TextLabel.lineHeight));
				GameManager.paintGrid(g);
				GameManager.sprites[233].drawWrapped(g,GameManager.sideMargin+TextLabel.padding,GameManager.topOffset+(GameManager.currentPosition-GameManager.sprites[233].lineCount*TextLabel.lineHeight>>1),true);
				GameManager.paintBars(g,9,10);
				return;
			case 24:
				// With noComics the comic states show the map instead; otherwise the comic image
				// is drawn from the top left with a button frame in the bottom right corner.
				if(GameConfig2.noComics){
					paintCityMap(g);
					return;
				}
				g.drawImage(Loader.loadImage("comics1"),0,0,0);
				GameManager.guiSheet.setFrame(10);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(GameConfig2.screenWidth,GameConfig2.screenHeight);
				GameManager.guiSheet.paint(g);
				return;
			case 26:
			case 27:
			case 34:
			case 35:
			case 36:
			case 38:
				paintCityMap(g);
				return;
			case 29:
				if(GameConfig2.noComics){
					paintCityMap(g);
					return;
				}
				g.drawImage(Loader.loadImage("comics2"),0,0,0);
				GameManager.guiSheet.setFrame(10);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(GameConfig2.screenWidth,GameConfig2.screenHeight);
				GameManager.guiSheet.paint(g);
				return;
			case 32:
				paintCityMap(g);
				GameManager.setPosition(GameManager.maxPosition);
				GameManager.paintGrid(g);
				GameManager.sprites[85].drawWrapped(g,GameManager.sideMargin+TextLabel.padding,GameManager.topOffset+(GameManager.currentPosition-GameManager.sprites[85].lineCount*TextLabel.lineHeight>>1),true);
				GameManager.paintBars(g,9,10);
				return;
			case 39:
				if(GameConfig2.noComics){
					paintCityMap(g);
					return;
				}
				g.drawImage(Loader.loadImage("comics3"),0,0,0);
				GameManager.guiSheet.setFrame(10);
				GameManager.guiSheet.transform = 0;
				GameManager.guiSheet.setPosition(GameConfig2.screenWidth,GameConfig2.screenHeight);
				GameManager.guiSheet.paint(g);
				return;
			default:{
				// Fills the screen with frame 32 tiles, one more than fits in each direction,
				// flipping every tile whose row plus column is a multiple of 3.
				byte cols = (byte)(GameConfig2.screenWidth/GameConfig.cellWidth+1);
				byte rows = (byte)(GameConfig2.screenHeight/GameConfig.cellWidth+1);
				GameManager.guiSheet.setFrame(32);
				for(byte row=0;row<rows;++row){
					for(byte col=0;col<cols;++col){
						if((row+col)%3 != 0)GameManager.guiSheet.transform = 0;
						else GameManager.guiSheet.transform = 2;
						GameManager.guiSheet.setPosition((short)(col*GameConfig.cellWidth),(short)(row*GameConfig.cellWidth));
						GameManager.guiSheet.paint(g);
					}
				}
				break;
			}
		}
	}
	/**
	 * Draws a bar width px wide at (x, y) showing progress as a percent. End caps go outside both
	 * ends, the unfilled part is tiled with frame 19 under a clip, and the filled part uses a
	 * colour frame chosen by thresholds. With hp, thresholds are 75/50 and markers at 50% and 75%
	 * show while progress is below them. Without it, thresholds are 70/40 and markers at 70% and
	 * 40% show once reached. The clip ends reset to the full screen.
	 */
	public static void paintBar(Graphics g,short x,short y,short width,byte progress,boolean hp){
		GameManager.guiSheet.setFrame(17);GameManager.guiSheet.transform = 0;
		GameManager.guiSheet.setPosition((short)(x-GameManager.titleOffsetX),y);
		GameManager.guiSheet.paint(g);GameManager.guiSheet.transform = 2;
		GameManager.guiSheet.setPosition((short)(x+width+GameManager.titleOffsetX),y);
		GameManager.guiSheet.paint(g);if(progress < 0)progress=0;
		if(progress > 100)progress=100;
		// For example, width 60 and progress 45 give a filled width of 27 px, and without hp the
		// middle frame is used, since 45 is at least 40 but below 70.
		short progressWidth = (short)(width*progress/100);
		if(progress < 100){
			g.setClip(x+progressWidth,y,width-progressWidth,GameManager.barHeight);
			short tiles = (short)((width-progressWidth)/GameManager.rightEdgeWidth+1);GameManager.guiSheet.setFrame(19);
			GameManager.guiSheet.transform = 0;
			for(byte b=0;b<tiles;++b){
				GameManager.guiSheet.setPosition((short)(x+progressWidth+b*GameManager.rightEdgeWidth),y);
				GameManager.guiSheet.paint(g);
			}
		}if(hp || progress > 0){
			// With hp the fill is drawn even at 0%, when its clip is empty. The clip then widens
			// to the whole bar so the markers show over the unfilled part too.
			g.setClip(x,y,progressWidth,GameManager.barHeight);
			short tiles = (short)(progressWidth/GameManager.rightEdgeWidth+1);
			if(!hp && progress >= 70 || hp && progress >=75)GameManager.guiSheet.setFrame(26);
			else if(!hp && progress >= 40 || hp && progress >= 50)GameManager.guiSheet.setFrame(18);
			else GameManager.guiSheet.setFrame(27);
			GameManager.guiSheet.transform = 0;
			for(byte b=0;b<tiles;++b){
				GameManager.guiSheet.setPosition((short)(x+b*GameManager.rightEdgeWidth),y);
				GameManager.guiSheet.paint(g);
			}if(hp)g.setClip(x,y,width,GameManager.barHeight);
			if(!hp && progress >= 70 || hp && progress < 50){
				GameManager.guiSheet.setFrame(28);
				GameManager.guiSheet.setPosition((short)(x+(hp ? width*50/100 : width-width*30/100)),y);
				GameManager.guiSheet.paint(g);
			}if(!hp && progress >= 40 || hp && progress < 75){
				GameManager.guiSheet.setFrame(28);
				GameManager.guiSheet.setPosition((short)(x+(hp ? width*75/100 : width-width*60/100)),y);
				GameManager.guiSheet.paint(g);
			}
		}g.setClip(0,0,GameConfig2.screenWidth,GameConfig2.screenHeight);
	}private static void paintCityMap(Graphics g){
		// Draws the map, then the decorations and buildings in tileTypes order, then the intro
		// overlays. b counts empty slots, and each null slot draws the next building, so the
		// number of type 0 entries must not exceed buildings.length, and a building is drawn only
		// if enough zeros come before it.
		cityMap.paint(g);byte b = 0;
		for(short i=0;i<cityTiles.length;++i){
			// Decorations are culled against the screen with a margin of half a frame, or twice
			// the frame width on the right; buildings are not culled here.
			if(cityTiles[i] != null && cityTiles[i].x >= -(cityTiles[i].frameWidth>>1) && cityTiles[i].x <= GameConfig2.screenWidth + (cityTiles[i].frameWidth<<1) && cityTiles[i].y > -(cityTiles[i].frameHeight>>1) && cityTiles[i].y < GameConfig2.screenHeight+ (cityTiles[i].frameHeight>>1))cityTiles[i].paint(g);
			else if(cityTiles[i] == null)buildings[b++].paint(g);
		}if(introActive){
			GameManager.guiSheet.setFrame(32);
			for(byte row=0;row<mapGrid.length;++row){
				for(byte col=0;col<mapGrid[row].length;++col){
					if(mapGrid[row][col] == 99)continue;
					// A fog cell is drawn when it lies within about one cell of the view, and
					// reaching the view turns a 77 into 0.
					if((col+2)*GameConfig.cellWidth >= cityMap.scrollX && (row+1)*GameConfig.cellWidth >= cityMap.scrollY && (col-1)*GameConfig.cellWidth <= cityMap.scrollX + GameConfig2.screenWidth && (row-1)*GameConfig.cellWidth <= cityMap.scrollY + GameConfig2.screenHeight){
						if(mapGrid[row][col] == 77)mapGrid[row][col] = 0;
						if((row+col)%3 != 0)GameManager.guiSheet.transform = 0;
						else GameManager.guiSheet.transform = 2;
						// Each fog tile is nudged one pixel by (row+col)%4 and (row+col)%3, and
						// flipped when row+col is a multiple of 3.
						GameManager.guiSheet.setPosition((short)(col*GameConfig.cellWidth-cityMap.scrollX+((row+col)%4 != 0 ? 1 : -1)+GameConfig.cellHalf),(short)(row*GameConfig.cellWidth-cityMap.scrollY+((row+col)%3 != 0 ? -1 : 1)+GameConfig.cellHalf));
						GameManager.guiSheet.paint(g);
					}
				}
			}GameManager.guiSheet.transform = 0;
			// Path markers reuse frame 32 without a flip and are drawn only within one cell of the
			// screen.
			for(byte pp=0;pp<pathPoints.length;++pp){
				GameManager.guiSheet.setPosition((short)(pathPoints[pp][0]*GameConfig.cellWidth/100-cityMap.scrollX),(short)(pathPoints[pp][1]*GameConfig.cellWidth/100-cityMap.scrollY));
				if(GameManager.guiSheet.x >= -GameConfig.cellWidth && GameManager.guiSheet.y >= -GameConfig.cellWidth && GameManager.guiSheet.x <= GameConfig2.screenWidth+GameConfig.cellWidth && GameManager.guiSheet.y <= GameConfig2.screenHeight+GameConfig.cellWidth)GameManager.guiSheet.paint(g);
			}
		}
	}
	/**
	 * Slides a bottom bar with label 230 and the hovered building's icon in and out over 500 ms.
	 * Once 500 ms have passed since the last slide-out began, a new hover of a non-kind-0 building
	 * starts a slide-in. A changed hover after a finished slide-in starts a slide-out, and no
	 * hover hides the bar at once.
	 */
	private static void paintHoverBar(Graphics g){
		if(Midlet.frameStart - hoverEndTime > 500L){
			if(hoverStartTime == 0L && hoverBuilding != lastHover && hoverBuilding != -1 && buildings[hoverBuilding].kind != 0){
				lastHover = hoverBuilding;
				hoverStartTime = Midlet.frameStart;
				hoverEndTime = 0L;
			}else if(hoverStartTime != 0L && Midlet.frameStart - hoverStartTime > 500L && hoverBuilding != lastHover){
				hoverEndTime = Midlet.frameStart;
				hoverStartTime = 0L;
			}else if(hoverBuilding == -1){
				hoverEndTime = 0L;lastHover = -1;
				return;
			}
		}if(lastHover == -1)return;
		short shift = 0;
		// shift falls from bottomBarHeight to 0 while sliding in and grows from 0 while sliding
		// out. A 20 px bar 250 ms into its slide-in is pushed down 20*250/500 = 10 px.
		if(Midlet.frameStart - hoverStartTime < 500L && hoverStartTime != 0L)shift = (short)(GameManager.bottomBarHeight*(500L - (Midlet.frameStart - hoverStartTime))/500L);
		else if(hoverEndTime != 0L)shift = (short)(GameManager.bottomBarHeight*(Midlet.frameStart - hoverEndTime)/500L);
		short contentWidth = (short)(GameManager.sprites[230].width + TextLabel.padding + GameManager.textHeight);
		// The width is rounded up to whole cells: 50 px of content with 16 px cells is 3 cells
		// plus a remainder, so 4 segments.
		byte segments = (byte)(contentWidth/GameManager.cellWidth);
		if(contentWidth % GameManager.cellWidth != 0)segments++;
		// Centres the segments and the two edge pieces on the screen; the content is then centred
		// within the segments.
		short x = (short)(GameConfig2.screenWidth-segments*GameManager.cellWidth-(GameManager.leftEdgeWidth<<1)>>1);
		GameManager.guiSheet.setFrame(7);GameManager.guiSheet.transform = 2;
		GameManager.guiSheet.setPosition((short)(x+GameManager.leftEdgeWidth),(short)(GameConfig2.screenHeight-GameManager.bottomBarHeight + shift));
		GameManager.guiSheet.paint(g);
		for(byte b=0;b<segments;++b){
			GameManager.guiSheet.setFrame(8);GameManager.guiSheet.transform = 0;
			GameManager.guiSheet.setPosition((short)(x+(segments-b)*GameManager.cellWidth),(short)(GameConfig2.screenHeight-GameManager.bottomBarHeight+shift));
			GameManager.guiSheet.paint(g);
		}GameManager.guiSheet.setFrame(7);GameManager.guiSheet.transform = 0;
		GameManager.guiSheet.setPosition((short)(x+GameManager.leftEdgeWidth+segments*GameManager.cellWidth),(short)(GameConfig2.screenHeight-GameManager.bottomBarHeight+shift));
		GameManager.guiSheet.paint(g);
		x +=(short)(segments*GameManager.cellWidth-contentWidth>>1);
		GameManager.sprites[230].draw(g,x+GameManager.leftEdgeWidth,GameConfig2.screenHeight-TextLabel.lineHeight-2+shift);
		// The icon comes from lastHover, not hoverBuilding, so during a slide-out it still shows
		// the building the bar was opened for.
		Building.iconSheet.setFrame(buildings[lastHover].iconFrame);
		Building.iconSheet.transform = buildings[lastHover].iconTransform;
		Building.iconSheet.setPosition((short)(x+GameManager.leftEdgeWidth+GameManager.sprites[230].width+TextLabel.padding+(GameManager.textHeight>>1)),(short)(GameConfig2.screenHeight+shift));
		Building.iconSheet.paint(g);
	}
}
