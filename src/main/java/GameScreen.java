/*
 * Runs one stage of a side-scrolling fight. Each frame, updateFrame advances the player, enemies,
 * projectiles and pickups held in the fixed objects table, then resolves overlaps, then moves the
 * camera. renderFrame draws the tiles, the sprites sorted into screen-row buckets, the particle
 * ring and the HUD. loadStage sets up a stage before frames run: it loads the tile map, rebuilds
 * the object lists and spawns from the stage tables. Objects are threaded through slot 4 into
 * three singly linked lists: active, offscreen and free. Positions carry 8 fractional bits and
 * tiles are 32 pixels wide, so shifting a position right by 13 gives a tile index.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	/**
	 * Used only to open resource files in loadLevelData.
	 */
	static Elektra game;
	static Graphics graphics;
	static Random random = new Random();
	/**
	 * Filled once in the constructor. Each draw reads randomBytes[randomIndex++ & 255], so the
	 * sequence repeats every 256 reads. Values are signed bytes from -128 to 127.
	 */
	static byte[] randomBytes = new byte[256];
	static int randomIndex;
	static int screenHeight;
	static int screenWidth;
	/**
	 * The camera keeps the player near this screen point, which is copied from Elektra.centerX and
	 * centerY.
	 */
	static int viewOriginX;
	static int viewOriginY;
	static int hudTop;
	static int stage = 0;
	/**
	 * 16 rows by 128 columns of 32-pixel tiles, so the world is 4096 by 512 pixels. Indexing is
	 * always [row][col], with row = y >> 13 and col = x >> 13 on fixed-point positions.
	 */
	static byte[][] tileMap = new byte[16][128];
	static boolean[][] solidTiles = new boolean[16][128];
	/**
	 * One draw list per 16-pixel screen row, chained through object slot 15. bucketObjects
	 * rebuilds it every frame and -1 ends a list.
	 */
	static byte[] bucketHeads = new byte[16];
	static int cameraX;
	static int cameraY;
	static int scrollCounter;
	static int frameCounter;
	static int coinCount;
	static int shotCount;
	/**
	 * The camera never scrolls left of this value. It trails 140 pixels behind the furthest camera
	 * x reached, and each crossing of a 128-pixel boundary triggers trySpawnEnemy.
	 */
	static int cameraLeftLimit;
	// 75 object slots of 19 ints; slot 4 links each object into the active, offscreen or free list
	static int[][] objects = new int[75][19];
	/**
	 * Slots used in objects: 0 kind, 1 param, 2 state, 5 and 6 fixed-point x and y, 7 facing
	 * (below 4 moves right), 10 flag bits, 11 frames spent in the current state, 12 health, 14
	 * vertical speed, 15 draw-bucket link, 16 and 17 knockback speed, 18 tile under the feet or
	 * -1. loadStage sets playerIndex to 0, which matches the first spawn entry taking free slot 0.
	 */
	static int playerIndex;
	/**
	 * Heads of the three lists. -1 means a list is empty.
	 */
	static int firstActiveObject;
	static int offscreenHead;
	static int freeObjectHead;
	/**
	 * Advances once per unpaused frame and drives animation phases, bar highlights and effect
	 * wobble.
	 */
	static int animTick;
	/**
	 * Last value of the player's position key computed in updatePlayer. A change runs cullObjects.
	 */
	static int lastSectorKey;
	static boolean messageOpen;
	/**
	 * Message state. messageTextIndex picks an entry of Elektra.texts, messagePage selects a
	 * '$'-separated page and messageScroll is the first visible line.
	 */
	static int messageTextIndex;
	static int messageSide;
	static int messagePage;
	static long messagePageTime;
	static int messageLines;
	static int messageScroll;
	static int enemyCount;
	static int lives;
	/**
	 * Both combo values are capped at 64 by addCombo. The carried values belong to the form the
	 * player is not using, and swapWithCarried trades them.
	 */
	static int comboMeter;
	static int carriedComboMeter;
	static int carriedHealth;
	static int score;
	static int killCount;
	/**
	 * Milliseconds left on the stage clock. loadStage starts it at 70000, and stage 0 sets it to 0
	 * and never counts it down.
	 */
	static long timeLeft;
	static long lastFrameMillis;
	static long elapsedMillis;
	static long pauseTime;
	/**
	 * Subtracted from the next frame's elapsed time and then cleared, so time spent paused is not
	 * charged to the clock.
	 */
	static long pauseOffset;
	/**
	 * Set to 1 after the defeat state has run 30 frames and to 2 when stage 13 is finished.
	 */
	static int nextScene;
	/**
	 * Bits: 1 the camera hit the right world edge, 2 the message has no page left, 4 and 8 a
	 * health-carrying enemy is still due past x 1600 and 3200, 16 a kind 5 to 7 enemy was updated
	 * this frame, 32 the player's param was 1 at the last level end, 64 enemy spawning is stopped.
	 */
	static int flags;
	static Image tileset = null;
	/**
	 * 66 tiles cut from the tileset by loadTileset. drawBackground indexes this with raw tileMap
	 * values.
	 */
	static Image[] tileImages = new Image[66];
	/**
	 * Screen size in tiles plus two, enough to cover a partial tile at each edge. Example: a
	 * 176-pixel width gives 5 + 2 = 7 columns.
	 */
	static int visibleColumns;
	static int visibleRows;
	// ring of 32 particle effects, 8 ints each
	static int[] effectQueue = new int[256];
	/**
	 * Offset of the next effect to write, always a multiple of 8. It wraps at 256, so a new effect
	 * overwrites the oldest one.
	 */
	static int effectHead;

	/**
	 * drawImagePart cuts sprites off below this screen y. drawSprites lowers it to an object's own
	 * y while that object stands on tile 7, so the sprite appears sunk 16 pixels.
	 */
	static int clipBottom;
	/**
	 * World width in pixels: 4096, or 224 for the arena stages.
	 */
	static int worldWidth;
	static int shakeTimer;
	/**
	 * Kinds that allocObject may take over when no slot is free.
	 */
	static int[] expendableKinds = {10};
	/**
	 * Indexed by stage. A 0 means trySpawnEnemy never spawns on that stage.
	 */
	static byte[] stageSpawnsEnemies = {
		0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0
	};
	/**
	 * Spawn tables hold six shorts per object: kind, x in pixels, y in pixels, param, facing,
	 * state. For these scenery entries, param picks the strip frame that drawSprites shows.
	 */
	static short[] scenerySpawnsEarly = {
		14, 810, 480, 0, 0, 0, 14, 960, 480, 1, 0, 0, 14, 1290, 480, 2, 0, 0, 14, 1860, 480, 3, 0, 0, 14, 2250, 480, 0, 0, 0, 14, 2610, 480, 1, 0, 0, 14, 2880, 480, 3, 0, 0, 14, 3060, 480, 2, 0, 0, 14, 3450, 480, 0, 0, 0, 14, 3600, 480, 3, 0, 0
	};
	static short[] scenerySpawnsLate = {
		22, 810, 480, 0, 0, 0, 22, 960, 480, 1, 0, 0, 22, 1290, 480, 2, 0, 0, 22, 1860, 480, 1, 0, 0, 22, 2250, 480, 1, 0, 0, 22, 2610, 480, 2, 0, 0, 22, 2880, 480, 0, 0, 0, 22, 3060, 480, 2, 0, 0, 22, 3360, 480, 0, 0, 0, 22, 3600, 480, 1, 0, 0
	};
	/**
	 * Kind 16 entries are message triggers. Their state value is the Elektra.texts index that
	 * opens on contact. The kind 17 entries end the stage when touched.
	 */
	static short[] stage0Spawns = {
		1, 40, 480, 0, 2, 0, 16, 40, 480, 0, 0, 58, 16, 300, 480, 0, 0, 59, 10, 320, 380, 0, 0, 0, 16, 500, 480, 0, 0, 60, 10, 520, 380, 1, 0, 0, 16, 700, 480, 0, 0, 61, 10, 720, 380, 3, 0, 0, 16, 1000, 480, 0, 0, 62, 16, 1600, 480, 0, 0, 63, 3, 1900, 480, 0, 0, 0, 16, 2200, 480, 0, 0, 64, 16, 2500, 480, 0, 0, 65, 3, 2700, 480, 0, 0, 0, 16, 3000, 480, 0, 0, 66, 10, 3100, 480, 2, 0, 0, 16, 3500, 480, 0, 0, 67, 3, 3700, 480, 0, 0, 0, 17, 4000, 480, 0, 0, 0, 17, 4000, 352, 0, 0, 0, 13, 1500, 224, 3, 0, 0, 13, 2300, 160, 1, 0, 0, 13, 2750, 192, 2, 0, 0
	};
	static short[] stage1Spawns = {
		1, 80, 480, 0, 2, 0, 4, 4000, 480, 0, 6, 0, 13, 156, 224, 3, 0, 0, 13, 1040, 192, 3, 0, 0, 13, 1400, 192, 1, 0, 0, 13, 1640, 160, 2, 0, 0, 13, 2640, 160, 3, 0, 0, 13, 3200, 160, 3, 0, 0
	};
	static short[] stage2Spawns = {
		1, 80, 480, 0, 2, 0, 4, 4000, 480, 0, 6, 0, 13, 400, 224, 2, 0, 0, 13, 1040, 128, 3, 0, 0, 13, 1400, 192, 1, 0, 0, 13, 1640, 160, 2, 0, 0, 13, 2640, 160, 3, 0, 0, 13, 3200, 128, 1, 0, 0
	};
	static short[] stage3Spawns = {
		1, 80, 480, 0, 2, 0, 5, 180, 480, 0, 6, 0
	};
	static short[] stage4Spawns = {
		1, 80, 480, 0, 2, 0, 4, 4000, 480, 0, 6, 0, 13, 400, 160, 3, 0, 0, 13, 1040, 160, 3, 0, 0, 13, 1400, 160, 1, 0, 0, 13, 1640, 160, 3, 0, 0, 13, 2130, 192, 3, 0, 0, 13, 2640, 160, 1, 0, 0, 13, 3200, 160, 2, 0, 0
	};
	static short[] stage5Spawns = {
		1, 80, 480, 0, 2, 0, 4, 4000, 480, 0, 6, 0, 13, 1040, 160, 2, 0, 0, 13, 1130, 192, 3, 0, 0, 13, 1640, 160, 1, 0, 0, 13, 2400, 160, 1, 0, 0, 13, 2640, 160, 2, 0, 0
	};
	static short[] stage6Spawns = {
		1, 80, 480, 0, 2, 0, 5, 180, 480, 0, 6, 0
	};
	static short[] stage7Spawns = {
		1, 80, 480, 0, 2, 0, 4, 4000, 480, 0, 6, 0
	};
	static short[] stage8Spawns = {
		1, 80, 480, 0, 2, 0, 4, 4000, 480, 0, 6, 0
	};
	static short[] stage9Spawns = {
		1, 80, 480, 0, 2, 0, 6, 200, 480, 0, 6, 0
	};
	static short[] stage10Spawns = {
		1, 80, 480, 0, 2, 0, 4, 4000, 480, 0, 6, 0
	};
	static short[] stage11Spawns = {
		1, 80, 480, 0, 6, 0, 4, 4000, 480, 0, 6, 0
	};
	static short[] stage12Spawns = {
		1, 80, 480, 0, 6, 0, 6, 200, 480, 0, 6, 0
	};
	static short[] stage13Spawns = {
		1, 80, 480, 0, 6, 0, 7, 200, 480, 0, 6, 0
	};
	/**
	 * Half-size in pixels per kind. resolveCollisions adds the two values of a pair to get the
	 * overlap box. Example: player 14 plus drone 12 gives 26 pixels.
	 */
	static byte[] objectRadius = {
		0, 14, 6, 12, 12, 12, 12, 12, 6, 6, 12, 12, 0, 0, 0, 20, 16, 32, 0, 4, 12, 4, 10
	};
	/**
	 * Initial flag word per kind. Bits: 1 remove next frame, 2 no collisions, 4 push apart, 8
	 * walking, 16 never culled, 32 reusable and freed when culled, 64 not pushed, 128 drawn first,
	 * 256 drawn last, 512 takes push velocity, 1024 hit by player attacks, 2048 hit by kind 2
	 * shots, 4096 snap to tile grid, 8192 knockback motion, 16384 ignore ground, 32768 on ground.
	 */
	static int[] objectFlags = {
		0, 20, 32, 3076, 3076, 3140, 3076, 3076, 32, 32, 128, 128, 290, 258, 258, 290, 80, 80, 34, 32, 
		32, 32, 130
	};
	/**
	 * Starting health per kind. For projectile kinds 8, 9, 19, 20 and 21 the entry is the contact
	 * damage instead. The HUD shifts health right by 9, so 32768 fills the 64-pixel bar.
	 */
	static int[] objectMaxHealth = {
		0, 32768, 8192, 4608, 16384, 32768, 49152, 65536, 2048, 6144, 16384, 0, 0, 0, 0, 0, 
		5120, 0, 0, 1024, 4096, 4096, 0
	};
	/**
	 * Per kind, the right shift applied to collision pushes and, times 128, the knockback speed
	 * lost each frame. Mass 0 moves the full amount and never slows down. Mass 3 moves an eighth
	 * and loses 384 per frame.
	 */
	static byte[] objectMass = {
		0, 1, 1, 3, 3, 3, 3, 3, 1, 1, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 1, 1, 1, 0
	};
	/**
	 * Level file per stage. The index must stay below 14.
	 */
	static String[] tileFileNames = {
		"/m0.dat", "/m1.dat", "/m2.dat", "/m3.dat", "/m4.dat", "/m5.dat", "/m6.dat", "/m7.dat", "/m8.dat", "/m9.dat", 
		"/m10.dat", "/m11.dat", "/m12.dat", "/m13.dat"
	};
	/**
	 * Sine-style step per facing 0 to 7, scaled by 256. Index dir gives the x part and dir + 2 the
	 * other axis. The two extra entries repeat the first two, so dir + 2 stays in range for dir up
	 * to 7.
	 */
	static int[] directionTable = {
		0, 181, 256, 181, 0, -181, -256, -181, 0, 181
	};
	static int[] attackLinkTable = {
		-1, 6, 2, -1, 0, -1, -1, -1, 4, -1, 
		-1, -1, -1, -1, -1, -1
	};

	/**
	 * Indexed by tile value. A nonzero entry stops falling in integrateObject and lets drones and
	 * brutes jump up to it.
	 */
	static final byte[] blockingTiles = {
		1, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Damage for drone states 8, 9 and 10 in order.
	 */
	static final int[] droneAttackDamage = {
		320, 1792, 320
	};
	/**
	 * One cycle of a wave with amplitude 8 over 32 entries. Callers index it with animTick << 1 &
	 * 31, which repeats every 16 frames.
	 */
	static final byte[] bobTable = {
		0, 2, 4, 5, 6, 7, 7, 8, 8, 8, 
		7, 7, 6, 5, 4, 2, 0, -2, -4, -5, 
		-6, -7, -7, -8, -8, -8, -7, -7, -6, -5, 
		-4, -2
	};
	/**
	 * RGB values indexed by effect kind and by pickup param.
	 */
	static final int[] colors = {
		16711680, 255, 65280, 16776960, 12632256, 16777215, 12632256, 16777088
	};
	/**
	 * These three tables are indexed by the player's state 9 timer shifted right by 1. Their 12
	 * entries cover timer values 0 to 23, and the state ends at 24.
	 */
	static final int[] specialParam0Frames = {
		10, 11, 12, 6, 5, 5, 10, 11, 1, 2, 
		8, 9
	};
	static final int[] specialParam1Frames = {
		21, 28, 29, 27, 25, 26, 18, 19, 20, 26, 
		29, 29
	};
	static final int[] specialChainLengths = {
		-1, -1, 1, -1, -1, 1, -1, -1, -1, 1, 
		2, 1
	};

	/**
	 * Copies screen geometry from Elektra, fills the random ring and resets the six saveData
	 * values. It must run before any other method, since every other method reads these statics.
	 */
	GameScreen(Elektra g) {
		game = g;
		screenHeight = Elektra.screenHeight;
		screenWidth = Elektra.screenWidth;
		viewOriginX = Elektra.centerX;
		viewOriginY = Elektra.centerY;
		hudTop = viewOriginY + 80;
		for (int i = 0; i < 256; i++) {
			randomBytes[i] = (byte) random.nextInt();
		}
		randomIndex = 0;
		for (int i = 0; i < 6; i++) {
			Elektra.saveData[i] = 0;
		}
		Elektra.saveData[0] = 1;
		Elektra.saveData[1] = 0;
		Elektra.saveData[2] = 0;
		Elektra.saveData[3] = 0;
		Elektra.saveData[4] = 0;
		Elektra.saveData[5] = 3;
		coinCount = 0;
		shotCount = 0;
		clipBottom = screenHeight;

		// drawBackground removes the extra column or row when the camera is tile aligned.
		visibleColumns = screenWidth / 32 + 2;
		visibleRows = screenHeight / 32 + 2;
	}

	static void resetProgress() {
		Elektra.cheatFlags = 0;
		stage = 0;
	}

	/**
	 * The order of steps matters. Tiles load first, then the lists are rebuilt, then stage spawns
	 * run before scenery so that the player entry takes slot 0.
	 */
	static void loadStage() {
		loadTileMap();
		clipBottom = screenHeight;
		worldWidth = 4096;
		// These stages are single-screen arenas 224 pixels wide.
		if (stage == 3 || stage == 6 || stage == 9 || stage == 12 || stage == 13) {
			worldWidth = 224;
		}
		initObjectList();
		switch (stage) {
		case 0:
			spawnObjects(stage0Spawns);
			break;
		case 1:
			spawnObjects(stage1Spawns);
			break;
		case 2:
			spawnObjects(stage2Spawns);
			break;
		case 3:
			spawnObjects(stage3Spawns);
			break;
		case 4:
			spawnObjects(stage4Spawns);
			break;
		case 5:
			spawnObjects(stage5Spawns);
			break;
		case 6:
			spawnObjects(stage6Spawns);
			break;
		case 7:
			spawnObjects(stage7Spawns);
			break;
		case 8:
			spawnObjects(stage8Spawns);
			break;
		case 9:
			spawnObjects(stage9Spawns);
			break;
		case 10:
			spawnObjects(stage10Spawns);
			break;
		case 11:
			spawnObjects(stage11Spawns);
			break;
		case 12:
			spawnObjects(stage12Spawns);
			break;
		case 13:
			spawnObjects(stage13Spawns);
			break;
		default:
			break;
		}

		if (stage <= 6) {
			spawnObjects(scenerySpawnsEarly);
		} else {
			spawnObjects(scenerySpawnsLate);
		}
		playerIndex = 0;
		// The player starts facing right in state 12 with a 40-pixel offset. State 12 draws it
		// shifted left by that offset and shrinks the offset 8 pixels per frame, so the player
		// slides in over 5 frames.
		objects[playerIndex][7] = 2;
		objects[playerIndex][2] = 12;
		objects[playerIndex][13] = 40;
		// This reads flag 32 as finishLevel left it on the previous stage. flags is overwritten at
		// the end of this method, so the check has to happen here.
		if (stage > 0 && (flags & 32) != 0) {
			objects[playerIndex][1] = 1 - objects[playerIndex][1];
		}
		if (stage == 0) {
			objects[playerIndex][12] -= 4096;
		}
		carriedHealth = objects[playerIndex][12];
		comboMeter = 0;
		carriedComboMeter = 0;
		// Centers the camera on the player at once. updateCamera then applies the 50-pixel facing
		// lead.
		cameraX = (objects[playerIndex][5] >> 8) - viewOriginX;
		cameraY = (objects[playerIndex][6] >> 8) - viewOriginY;
		scrollCounter = 0;
		frameCounter = 0;
		cameraLeftLimit = 0;
		updateCamera();
		stubInit();
		messageTextIndex = 48;
		nextScene = 0;
		// Value 12 arms the two health-carrying spawns (bits 4 and 8) and clears all other bits,
		// including the spawn stop.
		flags = 12;
		animTick = 0;
		messageOpen = false;
		killCount = 0;
		timeLeft = 70000;
		elapsedMillis = 0;
		pauseOffset = 0;
		lastFrameMillis = System.currentTimeMillis();
		if (stage == 0) {
			score = 0;
			lives = 0;
			timeLeft = 0;
		}
		if (stage == 1) {
			score = 0;
			lives = 3;
		}
		shakeTimer = 0;
		// A life of 0 marks an effect slot as unused, so this clears every particle left from the
		// previous stage.
		for (int i = 0; i < 32; i++) {
			effectQueue[i * 8 + 1] = 0;
		}
		Elektra.canvas.showMessage(Elektra.texts[21], Elektra.texts[20], 40);
		Elektra.canvas.clearKeys();
	}

	/**
	 * Reads the stage's 16-by-128 tile bytes into tileMap.
	 */
	static void loadTileMap() {
		loadLevelData(tileFileNames[stage]);
		// Stages from 7 on use the second part of the tileset. Values above 9 drop by one and then
		// every value moves up by 24. Example: 12 becomes 35, and both 9 and 10 become 33.
		if (stage >= 7) {
			for (int row = 0; row < 16; row++) {
				for (int col = 0; col < 128; col++) {
					if (tileMap[row][col] > 9) {
						tileMap[row][col]--;
					}
					tileMap[row][col] += 24;
				}
			}
		}
	}

	/**
	 * While a message is open, only its scrolling and paging run. Flag 2 is set by
	 * buildMessage once the last page has passed, and it closes the message. The frame clock
	 * restarts so the pause is not charged to timeLeft.
	 */
	static void updateFrame() {
		if (messageOpen) {
			if ((flags & 2) != 0) {
				messageOpen = false;
				lastFrameMillis = System.currentTimeMillis();
			} else {
				// Key bit 4 scrolls up and bit 8 scrolls down. Scrolling stops once the last 5
				// lines are in view.
				if ((Elektra.keysPressed & 4) != 0 && messageScroll > 0) {
					messageScroll--;
				}
				if ((Elektra.keysPressed & 8) != 0 && messageScroll < messageLines - 5) {
					messageScroll++;
				}
				// Turning a page needs a key from mask 134656, no key from mask 1536, and 500 ms
				// since the last page, so a held key does not skip pages. measureMessage also sets
				// flag 2 when the new page does not exist.
				if ((Elektra.keysPressed & 134656) != 0 && (Elektra.keysPressed & 1536) == 0
						&& System.currentTimeMillis() - messagePageTime >= 500) {
					Elektra.soundPlayer.playIndex(8);
					messagePage++;
					messageScroll = 0;
					measureMessage(messageTextIndex, messagePage);
					messagePageTime = System.currentTimeMillis();
				}
			}
		} else {
			animTick++;
			if (stage != 0) {
				// The real time since the last frame, minus any pause, is charged to the clock.
				long elapsed = System.currentTimeMillis() - lastFrameMillis - pauseOffset;
				lastFrameMillis = System.currentTimeMillis();
				pauseOffset = 0;
				timeLeft -= elapsed;
				elapsedMillis += elapsed;
				if (timeLeft < 0L) {
					// Running out of time puts the player into the defeat state 11 unless its
					// state is already 11 or higher.
					if (objects[playerIndex][2] < 11) {
						objects[playerIndex][2] = 11;
						objects[playerIndex][11] = 0;
					}
					timeLeft = 0L;
				}
			}
			if (stage == 5 || stage ==6) {
				// Stages 5 and 6 add one long-lived falling streak per frame at a random x within
				// 128 pixels of the camera's left edge, starting at its top.
				addEffect(6, cameraX + randomBytes[randomIndex++ & 255] << 8, cameraY << 8);
			}
			// Objects update first, then collisions are resolved on the moved positions, then the
			// camera follows the result.
			updateObjects();
			resolveCollisions();
			updateCamera();
		}
		// Key bit 1024 starts transition 7 and records pauseTime, even while a message is open.
		if ((Elektra.keysPressed & 1024) != 0) {
			Elektra.hud.startTransition(7, 0);
			Elektra.musicDelay = 6;
			pauseTime = System.currentTimeMillis();
		}
	}

	static void renderFrame() {
		// Buckets must be rebuilt before drawSprites walks them. Effects and the HUD are drawn
		// after the sprites so they stay on top.
		bucketObjects();
		drawBackground();
		drawSprites();
		drawEffects();
		drawHud();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The time-out text and the defeat or exit text end the frame early, so no message box is
		// drawn over them.
		if (timeLeft == 0L && stage != 0) {
			drawShadowText(Elektra.texts[47], viewOriginX, viewOriginY, 16776960, 17);
			return;
		}
		if (objects[playerIndex][2] == 13) {
			if (stage == 0) {
				drawShadowText(Elektra.texts[45], viewOriginX, viewOriginY, 16776960, 17);
				drawShadowText(Elektra.texts[46], viewOriginX, viewOriginY + 16, 16776960, 17);
			} else {
				drawShadowText(Elektra.texts[44], viewOriginX, viewOriginY, 16776960, 17);
			}
			return;
		}
		if (messageOpen) {
			String text = buildMessage(messageTextIndex, messagePage);
			showDialog(text, Elektra.centerX, 120, messageSide, messageLines);
		}
		// Cheat bit 8 shows the player's pixel x, pixel y and state in the bottom-left corner.
		if ((Elektra.cheatFlags & 8) != 0) {
			int x0 = 0;
			int y0 = screenHeight - 30;
			graphics.setColor(0);
			graphics.fillRect(x0, y0, 60, 25);
			graphics.setColor(16777215);
			graphics.setFont(Elektra.hud.font);
			graphics.drawString(String.valueOf(objects[playerIndex][5] >> 8),
					x0 + 2, y0 + 2, 20);
			graphics.drawString(String.valueOf(objects[playerIndex][6] >> 8),
					x0 + 30, y0 + 2, 20);
			graphics.drawString(String.valueOf(objects[playerIndex][2]),
					x0 + 20, y0 + 14, 20);
		}
	}

	static void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Called when the camera's left limit crosses a 128-pixel boundary. Early stages allow one
	 * live enemy. From stage 9 - 3*saveData[1] two are allowed. Stages marked 0 in
	 * stageSpawnsEnemies, cheat bit 16 and flag 64 spawn nothing.
	 */
	static void trySpawnEnemy() {
		int hasSpecial = 0;
		if (stageSpawnsEnemies[stage] != 0 && (Elektra.cheatFlags & 16) == 0
				&& (flags & 64) == 0) {
			// The one-enemy limit applies below stage 9 - 3 * saveData[1]. Example: with
			// saveData[1] = 1, stages 6 and up allow two live enemies.
			if (stage < 9 - Elektra.saveData[1] * 3) {
				if (enemyCount > 0) {
					return;
				}
			} else if (enemyCount > 1) {
				return;
			}
			// The enemy appears 32 pixels past the right screen edge, at y 448 pixels (114688 in
			// fixed point).
			int spawnX = cameraX + screenWidth + 32;
			if (spawnX < worldWidth) {
				int spawned = allocObject(3, spawnX << 8, 114688, 0);
				objects[spawned][7] = 6;
				// Slot 13 marks a carrier: updateDrone trails effect kind slot13 - 1, and
				// hitObject drops a pickup with param slot13 - 1 on death. Value 1 carries health,
				// so the first spawns past x 1600 and 3200 in the harder band each carry health
				// once.
				if (stage >= 9 - Elektra.saveData[1] * 3) {
					if ((flags & 4) != 0 && spawnX > 1600) {
						flags &= -5;
						objects[spawned][13] = 1;
						return;
					}
					if ((flags & 8) != 0 && spawnX > 3200) {
						flags &= -9;
						objects[spawned][13] = 1;
						return;
					}
				}
				// Below 20 seconds, value 4 makes a carrier of a time pickup (+30 s), unless one
				// is already active.
				if (timeLeft < 20000L) {
					for (int other = firstActiveObject; other != -1; other = objects[other][4]) {
						if (objects[other][0] == 3 && objects[other][13] == 4) {
							hasSpecial = 1;
							break;
						}
					}
					if (hasSpecial == 0) {
						objects[spawned][13] = 4;
						return;
					}
				}
				// Otherwise there is a 1 in 8 chance of a carrier. An even second roll gives value
				// 3 (three lives), an odd one gives value 2 (combo +32).
				if ((randomBytes[randomIndex++ & 255] & 7) == 0) {
					if ((randomBytes[randomIndex++ & 255] & 1) == 0) {
						objects[spawned][13] = 3;
					} else {
						objects[spawned][13] = 2;
					}
					return;
				}
			}
		}
	}

	/**
	 * Puts the player in state 13 and adds a kind 18 walker at the camera's left edge, 480 pixels
	 * down, facing right, with the opposite param.
	 */
	static void startExitWalk() {
		objects[playerIndex][2] = 13;
		objects[playerIndex][11] = 0;
		int spawned = allocObject(18, cameraX << 8, 122880, 0);
		objects[spawned][7] = 2;
		objects[spawned][1] = 1 - objects[playerIndex][1];
	}

	static void finishLevel() {
		// Stores the player's param in flag 32 so that the next loadStage starts in the same form.
		if (objects[playerIndex][1] == 1) {
			flags |= 32;
		} else {
			flags &= -33;
		}
		if (stage == 13) {
			nextScene = 2;
			Elektra.muted = false;
		}
		Elektra.hud.startTransition(24, 0);
		Elektra.musicDelay = 6;
	}

	/**
	 * Rebuilds the per-row draw lists from each object's y relative to the camera.
	 */
	static void bucketObjects() {
		for (int row = 0; row < 16; row++) {
			bucketHeads[row] = -1;
		}
		for (int obj = firstActiveObject; obj != -1; obj = objects[obj][4]) {
			// Rows are 16 pixels tall and clamped to 0 to 15. Example: y 300 with cameraY 200
			// gives row 6.
			int row = ((objects[obj][6] >> 8) - cameraY) >> 4;
			if (row < 0) {
				row = 0;
			}
			if (row >= 16) {
				row = 15;
			}
			// Flag 128 forces the object into the first row drawn, and flag 256 into the last.
			if ((objects[obj][10] & 128) != 0) {
				row = 0;
			} else if ((objects[obj][10] & 256) != 0) {
				row = 15;
			}
			// Each row works as a stack, so the object pushed last in a row is drawn first.
			objects[obj][15] = bucketHeads[row];
			bucketHeads[row] = (byte) obj;
		}
	}

	static void drawBackground() {
		int startCol = cameraX >> 5;
		int startRow = cameraY >> 5;
		int offX = -(cameraX & 31);
		int offY = -(cameraY & 31);
		// While the shake timer runs down, the tiles are pushed down by the remaining count on
		// even values. Example: a timer of 7 gives offsets 6, 4, 2 and 0 on alternate frames.
		if (shakeTimer > 0) {
			shakeTimer--;
			if ((shakeTimer & 1) == 0) {
				offY += shakeTimer;
			}
		}
		int cols = visibleColumns;
		int rows = visibleRows;
		// A tile-aligned camera needs one fewer column or row than visibleColumns and visibleRows
		// allow for.
		if (offX == 0) {
			cols--;
		}
		if (offY == 0) {
			rows--;
		}
		for (int row = startRow; row < startRow + rows; row++) {
			for (int col = startCol; col < startCol + cols; col++) {
				// Cells beyond the map's 16 rows or 128 columns are skipped and leave whatever was
				// drawn there before.
				if (row < 16 && col < 128) {
					graphics.drawImage(tileImages[tileMap[row][col]], offX, offY, 20);
				}
				offX += 32;
			}
			offX -= 32 * cols;
			offY += 32;
		}
	}

	static void stubInit() {
	}

	static void stubUpdate() {
	}

	static void drawHud() {
		// The top bar is the carried health and the second is the active health, each shifted
		// right by 9 so 32768 gives 64 pixels. The two highlights run 4 frames apart.
		drawStripedBar(carriedHealth >> 9, 24, 2, 255, 64, animTick & 63);
		drawStripedBar(objects[playerIndex][12] >> 9, 24, 12, 16711680, 4194304, animTick - 4 & 63);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Score uses 6 digits, the clock 3 digits in whole seconds, and lives 2 digits, all
		// right-anchored 4 to 5 pixels from the screen edge.
		drawNumber(score, 6, screenWidth - 4, 2, 12632319, 24);
		drawNumber((int) (timeLeft / 1000L), 3, screenWidth - 4, 18, 12632319, 24);
		drawNumber(lives, 2, screenWidth - 5, 38, 12632319, 24);
		drawSpriteFrame(126, screenWidth - 56, 19, 0);
		drawSpriteFrame(125, screenWidth - 47, 40, 0);
	}

	static void drawNumber(int value, int digits, int x, int y, int color, int anchor) {
		// Prefixes ten zeros and keeps the last digits. Example: 42 with 6 digits gives
		// "000000000042", cut to "000042".
		String padded = "0000000000" + value;
		drawShadowText(padded.substring(padded.length() - digits), x, y, color, anchor);
	}

	static void drawShadowText(String text, int x, int y, int color, int anchor) {
		graphics.setFont(Elektra.hud.shadowFont);
		graphics.setColor(0);
		// The black copy one pixel down and right forms the shadow under the colored text.
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	static void drawStripedBar(int value, int x, int y, int colorA, int colorB, int phase) {
		x += 2;
		// Draws three 2-pixel bands, each shifted one pixel left, which gives a slanted bar. The
		// filled part is colorA, the remainder up to 65 pixels is colorB, and a white pixel marks
		// phase.
		for (int band = 0; band < 3; band++) {
			graphics.setColor(colorA);
			graphics.fillRect(x, y, value, 2);
			graphics.setColor(16777215);
			graphics.fillRect(x + phase, y, 1, 2);
			graphics.setColor(colorB);
			graphics.fillRect(x + value, y, 65 - value, 2);
			x--;
			y += 2;
		}
		graphics.fillRect(x + 1, y, 64, 1);
	}

	static void updateCamera() {
		int oldLimit = cameraLeftLimit;
		int targetX = objects[playerIndex][5] >> 8;
		int targetY = objects[playerIndex][6] >> 8;
		// The camera aims 50 pixels ahead of the player's facing.
		if (objects[playerIndex][7] < 4) {
			targetX += 50;
		} else {
			targetX -= 50;
		}
		// The camera closes a quarter of the gap each frame. Example: cameraX 100 with the aim at
		// 140 moves 10 pixels, to 110.
		cameraX -= (cameraX - targetX + viewOriginX) >> 2;
		cameraY -= (cameraY - targetY + viewOriginY) >> 2;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		// Reaching the right world edge sets flag 1.
		if (cameraX > worldWidth - 1 - screenWidth) {
			cameraX = worldWidth - 1 - screenWidth;
			flags |= 1;
		}
		if (cameraY > 512 - screenHeight) {
			cameraY = 512 - screenHeight;
		}
		if (cameraX < cameraLeftLimit) {
			cameraX = cameraLeftLimit;
		}
		if (cameraLeftLimit < cameraX - 140) {
			cameraLeftLimit = cameraX - 140;
		}
		// 65408 masks off the low 7 bits, so only a move of the left limit into another 128-pixel
		// block asks for an enemy.
		if ((oldLimit & 65408) != (cameraLeftLimit & 65408)) {
			trySpawnEnemy();
		}
		stubUpdate();
	}

	/**
	 * Chains all 75 slots into the free list in order, so allocation hands out slot 0 first.
	 */
	static void initObjectList() {
		firstActiveObject = -1;
		offscreenHead = -1;
		freeObjectHead = 0;
		for (int slot = 0; slot < 75; slot++) {
			objects[slot][4] = slot + 1;
		}
		objects[74][4] = -1;
	}

	/**
	 * Reads six shorts per entry, with coordinates in pixels converted to fixed point.
	 */
	static void spawnObjects(short[] spawns) {
		for (int i = 0; i < spawns.length; i += 6) {
			int spawned = allocObject(spawns[i], spawns[i + 1] << 8, spawns[i + 2] << 8, spawns[i + 3]);
			objects[spawned][7] = spawns[i + 4];
			objects[spawned][2] = spawns[i + 5];
		}
	}

	/**
	 * Takes the free-list head and pushes it onto the active list. When no slot is free, it reuses
	 * an active slot without relinking it. The first choice is one with bit 32, then one of a kind
	 * in expendableKinds (the pickups), and slot 1 as a last resort.
	 */
	static int allocObject(int kind, int x, int y, int param) {
		int obj = -1;
		if (freeObjectHead == -1) {
			for (int other = firstActiveObject; other != -1; other = objects[other][4]) {
				if ((objects[other][10] & 32) != 0) {
					obj = other;
					break;
				}
			}
			if (obj == -1) {
				System.out.println("Sacrificing an object");
				for (int kindIndex = 0; kindIndex < expendableKinds.length; kindIndex++) {
					for (int other = firstActiveObject; other != -1; other = objects[other][4]) {
						if (objects[other][0] == expendableKinds[kindIndex]) {
							obj = other;
							kindIndex = expendableKinds.length;
							break;
						}
					}
				}
				if (obj == -1) {
					System.out.println("Run out of objects");
					obj = 1;
				}
			}
		} else {
			obj = freeObjectHead;
			freeObjectHead = objects[obj][4];
			objects[obj][4] = firstActiveObject;
			firstActiveObject = obj;
		}
		// A taken-over active slot keeps its link, so it stays in the active list while its other
		// fields are reset.
		int next = objects[obj][4];
		for (int field = 0; field < 19; field++) {
			objects[obj][field] = 0;
		}
		objects[obj][4] = next;
		objects[obj][0] = kind;
		objects[obj][5] = x;
		objects[obj][6] = y;
		objects[obj][1] = param;
		objects[obj][12] = objectMaxHealth[kind];
		objects[obj][10] = objectFlags[kind];
		// Flag 4096 clears the low 13 bits, aligning the object to a 32-pixel tile. Example: pixel
		// x 100 becomes 96.
		if ((objectFlags[kind] & 4096) != 0) {
			objects[obj][5] &= 16769024;
			objects[obj][6] &= 16769024;
		}
		// A new slot is pushed at the head of the active list. A walk of that list already in
		// progress, such as the updateObjects pass, does not reach the new object until the next
		// frame.
		return obj;
	}

	/**
	 * Finds the predecessor by walking the active list, then pushes the slot onto the free list.
	 * The target must be in the active list.
	 */
	static void unlinkObject(int target) {
		if (target != firstActiveObject) {
			for (int prev = firstActiveObject; prev != -1; prev = objects[prev][4]) {
				if (objects[prev][4] == target) {
					objects[prev][4] = objects[target][4];
					break;
				}
			}
		} else {
			firstActiveObject = objects[target][4];
		}
		objects[target][4] = freeObjectHead;
		freeObjectHead = target;
	}

	/**
	 * Objects move between lists based on distance from the view center. 64000 in fixed point is
	 * 250 pixels on each axis.
	 */
	static void cullObjects() {
		int offscreen = offscreenHead;
		int prevOffscreen = offscreenHead;
		int next;
		for (; offscreen != -1; offscreen = next) {
			next = objects[offscreen][4];
			int dx = objects[offscreen][5] - (cameraX + viewOriginX << 8);
			int dy = objects[offscreen][6] - (cameraY + viewOriginY << 8);
			if (dx > -64000 && dx < 64000 && dy > -64000 && dy < 64000) {
				// The first pass returns nearby offscreen objects to the active list. Bringing
				// back kinds 4 to 7 makes the drones retreat.
				if (offscreen == offscreenHead) {
					offscreenHead = objects[offscreen][4];
					prevOffscreen = offscreenHead;
				} else {
					objects[prevOffscreen][4] = objects[offscreen][4];
				}
				objects[offscreen][4] = firstActiveObject;
				firstActiveObject = offscreen;
				if (objects[offscreen][0] >= 4 && objects[offscreen][0] <= 7) {
					alertEnemies();
				}
			} else {
				prevOffscreen = offscreen;
			}
		}
		int cur = firstActiveObject;
		int prevLive = firstActiveObject;
		int nextLive;
		for (; cur != -1; cur = nextLive) {
			nextLive = objects[cur][4];
			int dx = objects[cur][5] - (cameraX + viewOriginX << 8);
			int dy = objects[cur][6] - (cameraY + viewOriginY << 8);
			// The second pass parks distant active objects that lack flag 16. Those with flag 32
			// are freed outright and the rest wait in the offscreen list.
			if ((objects[cur][10] & 16) == 0 && (dx <= -64000 || dx >= 64000 || dy <= -64000 || dy >= 64000)) {
				if (cur == firstActiveObject) {
					firstActiveObject = objects[cur][4];
					prevLive = firstActiveObject;
				} else {
					objects[prevLive][4] = objects[cur][4];
				}
				if ((objects[cur][10] & 32) != 0) {
					objects[cur][4] = freeObjectHead;
					freeObjectHead = cur;
				} else {
					objects[cur][4] = offscreenHead;
					offscreenHead = cur;
				}
			} else {
				prevLive = cur;
			}
		}
	}

	/**
	 * Every active kind 3 switches to state 15, in which it backs away and then removes itself.
	 * Flags 34 turn off its collisions and mark it reusable. Flag 64 stops further spawns.
	 */
	static void alertEnemies() {
		for (int obj = firstActiveObject; obj != -1; obj = objects[obj][4]) {
			if (objects[obj][0] == 3) {
				objects[obj][2] = 15;
				objects[obj][10] = 34;
			}
		}
		flags |= 64;
	}

	static void updateObjects() {
		int next;
		for (int obj = firstActiveObject; obj != -1; obj = next) {
			// The next link is read before unlinkObject rewrites slot 4.
			next = objects[obj][4];
			if ((objects[obj][10] & 1) != 0) {
				unlinkObject(obj);
			}
		}
		// enemyCount and flag 16 are counted again during this pass, and trySpawnEnemy reads them.
		enemyCount = 0;
		flags &= -17;
		for (int obj = firstActiveObject; obj != -1; obj = objects[obj][4]) {
			switch (objects[obj][0]) {
			case 1:
				updatePlayer();
				break;
			case 2:
			case 8:
			case 9:
				// Kinds 2, 8 and 9 fly 10 pixels per frame in their facing direction.
				objects[obj][11]++;
				if (objects[obj][7] >= 4) {
					objects[obj][5] -= 2560;
				} else {
					objects[obj][5] += 2560;
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				switch (objects[obj][0]) {
				case 3:
				case 4:
					updateDrone(obj);
					break;
				case 5:
					updateShooter(obj);
					flags |= 16;
					break;
				case 6:
					updateWalker(obj);
					flags |= 16;
					break;
				case 7:
					updateBrute(obj);
					flags |= 16;
					break;
				default:
					break;
				}
				enemyCount++;
				// A kind 3 to 7 in the dying state 7 gives off a rising streak from a random point
				// within 31 pixels.
				if (objects[obj][2] == 7) {
					addEffect(5, objects[obj][5] + ((randomBytes[randomIndex++ & 255] & 63) - 31 << 8), objects[obj][6] - 10240);
				}
				break;
			case 10:
			case 11:
				integrateObject(obj);
				// A pickup in state 13 is removed after its first fall step.
				if (objects[obj][2] == 13) {
					objects[obj][10] |= 1;
				}
				break;
			case 15:
				// Kind 15 labels last 21 frames.
				if (objects[obj][11]++ >= 20) {
					objects[obj][10] |= 1;
				}
				break;
			case 18:
				if (objects[obj][5] >= 0 && objects[obj][5] < 1048576) {
					integrateObject(obj);
				}
				if (objects[obj][7] >= 4) {
					objects[obj][5] -= 2048;
					if (objects[obj][5] >> 8 < cameraX - 10) {
						objects[obj][10] |= 1;
					}
				} else {
					objects[obj][5] += 2048;
					if (objects[obj][5] >> 8 > cameraX + screenWidth + 10) {
						objects[obj][10] |= 1;
					}
				}
				break;
			case 19:
				objects[obj][11]++;
				// The timer is not reset on these state changes. State 1 rises 20 pixels per frame
				// until frame 15, state 2 falls until frame 30, then state 3 flies straight at 30
				// pixels per frame.
				switch (objects[obj][2]) {
				case 0:
					moveObject(obj, 5120);
					if (objects[obj][5] >> 8 < cameraX) {
						objects[obj][10] |= 1;
					}
					break;
				case 1:
					moveObject(obj, 1024);
					objects[obj][6] -= 5120;
					if (objects[obj][11] >= 15) {
						objects[obj][2] = 2;
					}
					break;
				case 2:
					moveObject(obj, 1024);
					objects[obj][6] += 5120;
					if (objects[obj][11] >= 30) {
						objects[obj][2] = 3;
					}
					break;
				case 3:
					moveObject(obj, 7680);
					if (objects[obj][5] >> 8 < cameraX) {
						objects[obj][10] |= 1;
					}
					break;
				}
				break;
			case 20:
				moveObject(obj, 2560);
				if (objects[obj][5] >> 8 < cameraX) {
					objects[obj][10] |= 1;
				}
				break;
			case 21:
				// Speed is 4 + saveData[1] pixels per frame.
				moveObject(obj, 4 + Elektra.saveData[1] << 8);
				// randomBytes - 128 ranges from -256 to -1, so the shot always drifts upward by up
				// to one pixel before the 2-pixel step toward the player's height.
				objects[obj][6] += randomBytes[randomIndex++ & 255] - 128;
				if (objects[obj][6] > objects[playerIndex][6]) {
					objects[obj][6] -= 512;
				} else {
					objects[obj][6] += 512;
				}
				if (objects[obj][11]++ >= 50) {
					objects[obj][10] |= 1;
				}
				break;
			default:
				break;
			}
			// Mask 8704 is knockback (8192) or push velocity (512).
			if ((objects[obj][10] & 8704) != 0) {
				applyMotion(obj);
			}
		}
	}

	static void updatePlayer() {
		// States of the player: 0 stand or walk, 1 slide, 2 and 3 charge, 4 crouch, 5 and 6 jumps,
		// 7 drop through the floor, 8 attack, 9 special, 10 shoot, 11 defeat, 12 walk-in, 13 exit
		// walk.
		int prevState = objects[playerIndex][2];
		objects[playerIndex][11]++;
		switch (objects[playerIndex][2]) {
		case 0:
		case 1:
			int prevFlags = objects[playerIndex][10];
			objects[playerIndex][10] &= -9;
			// Each held direction moves 8 pixels, or 4 while standing on tile 7, and sets flag 8
			// with the facing.
			if ((Elektra.keys & 262146) != 0) {
				if (objects[playerIndex][18] == 7) {
					objects[playerIndex][5] += 1024;
				} else {
					objects[playerIndex][5] += 2048;
				}
				objects[playerIndex][10] |= 8;
				objects[playerIndex][7] = 2;
			}
			if ((Elektra.keys & 65537) != 0) {
				if (objects[playerIndex][18] == 7) {
					objects[playerIndex][5] -= 1024;
				} else {
					objects[playerIndex][5] -= 2048;
				}
				objects[playerIndex][10] |= 8;
				objects[playerIndex][7] = 6;
			}
			// Releasing both directions starts a slide of 6 - timer pixels. Example: 5 pixels on
			// frame 1, down to 1 on frame 5. It ends at frame 6, or sooner if key mask 3 is
			// pressed.
			if ((prevFlags & ~objects[playerIndex][10] & 8) != 0) {
				objects[playerIndex][2] = 1;
				objects[playerIndex][11] = 0;
			}
			if (objects[playerIndex][2] == 1) {
				moveObject(playerIndex, 6 - objects[playerIndex][11] << 8);
				if (objects[playerIndex][11] < 6) {
					if ((Elektra.keys & 3) != 0) {
						objects[playerIndex][2] = 0;
					}
				} else {
					objects[playerIndex][2] = 0;
				}
			}
			// Dust appears only while walking on ground other than tile 7. A value of -1 in slot
			// 18 means airborne.
			if ((objects[playerIndex][10] & 8) != 0 && objects[playerIndex][18] != 7
					&& objects[playerIndex][18] != -1) {
				addEffect(4, objects[playerIndex][5], objects[playerIndex][6]);
			}
			// The swap is refused when carriedHealth is empty, because the carried value becomes
			// the player's health.
			if ((Elektra.keysPressed & 512) != 0 && carriedHealth > 0) {
				swapWithCarried();
			}
			// Actions start only on the ground. When several keys arrive in one frame, the last
			// matching check sets the state.
			if ((objects[playerIndex][10] & 32768) != 0) {
				if ((Elektra.keysPressed & 133120) != 0) {
					objects[playerIndex][2] = 8;
					Elektra.soundPlayer.playIndex(7);
				}
				if (comboMeter >= 64 || (Elektra.cheatFlags & 4) != 0) {
					if ((Elektra.keysPressed & 4096) != 0) {
						objects[playerIndex][2] = 9;
						comboMeter = 0;
					}
				}
				if ((Elektra.keysPressed & 16388) != 0) {
					objects[playerIndex][2] = 2;
				}
				if ((Elektra.keysPressed & 1048584) != 0) {
					objects[playerIndex][2] = 3;
				}
				if ((Elektra.keysPressed & 4194304) != 0 && lives > 0) {
					objects[playerIndex][2] = 10;
				}
			}
			break;
		case 2:
			// Letting go before 8 frames gives the low jump at -4096, otherwise the high jump at
			// -6144. Gravity adds 512 per frame, so they rise for 8 and 12 frames.
			if ((Elektra.keys & 16388) == 0) {
				objects[playerIndex][2] = 5;
				objects[playerIndex][14] = -4096;
				Elektra.soundPlayer.playIndex(4);
			}
			if (objects[playerIndex][11] >= 8) {
				objects[playerIndex][2] = 6;
				objects[playerIndex][14] = -6144;
				Elektra.soundPlayer.playIndex(4);
			}
			break;
		case 3:
			if ((Elektra.keys & 1048584) == 0) {
				objects[playerIndex][2] = 4;
			}
			if (objects[playerIndex][11] >= 8) {
				// After 8 frames above y 448 pixels, the player drops through the floor: flag
				// 16384 turns off ground checks until state 7 ends.
				if (objects[playerIndex][6] < 114688) {
					objects[playerIndex][2] = 7;
					objects[playerIndex][14] = 0;
					objects[playerIndex][10] |= 16384;
				} else {
					objects[playerIndex][2] = 4;
				}
			}
			break;
		case 4:
			if (Elektra.keys != 0 && (Elektra.keys & 1048584) == 0) {
				objects[playerIndex][2] = 0;
			}
			break;
		case 5:
			// The low jump drifts 8 pixels per frame until landing.
			moveObject(playerIndex, 2048);
			if ((objects[playerIndex][10] & 32768) != 0) {
				objects[playerIndex][2] = 0;
			}
			break;
		case 6:
			if (objects[playerIndex][11] == 9) {
				objects[playerIndex][2] = 0;
			}
			break;
		case 7:
			if (objects[playerIndex][11] == 8) {
				objects[playerIndex][2] = 0;
				objects[playerIndex][10] &= -16385;
			}
			break;
		case 8:
			// With param 0, one hit of 1536 lands at frame 5 within 70 pixels.
			if (objects[playerIndex][1] == 0) {
				if (objects[playerIndex][11] == 5) {
					objects[playerIndex][2] = 0;
					int target = findNearbyObject(playerIndex, 70, 1024);
					if (target != -1) {
						hitObject(target, 1536, objects[playerIndex][7]);
					}
				}
			} else {
				// With param 1, the reach is step * 48 with step running 1, 2, 2, 1, 0 over frames
				// 1 to 5. Every frame hits for 384, and only frame 1 adds knockback.
				int step = objects[playerIndex][11];
				if (step > 2) {
					step = 5 - step;
				}
				int target = findNearbyObject(playerIndex, step * 48, 1024);
				if (target != -1) {
					if (objects[playerIndex][11] == 1) {
						hitObject(target, 384, objects[playerIndex][7]);
					} else {
						hitObject(target, 384, -1);
					}
				}
				if (objects[playerIndex][11] == 5) {
					objects[playerIndex][2] = 0;
				}
				break;
			}
			break;
		case 9:
			moveObject(playerIndex, 1024);
			addEffect(4, objects[playerIndex][5], objects[playerIndex][6] - ((randomBytes[randomIndex++ & 255] & 15) - 7 + 30 << 8));
			// Every fourth frame hits the first hittable object within 140 pixels. The state ends
			// at frame 24.
			if ((objects[playerIndex][11] & 3) == 0) {
				int target = findNearbyObject(playerIndex, 140, 1024);
				if (target != -1) {
					hitObject(target, 1536, objects[playerIndex][7]);
				}
			}
			if (objects[playerIndex][11] == 24) {
				objects[playerIndex][2] = 0;
			}
			break;
		case 10:
			if (objects[playerIndex][11] == 3) {
				objects[playerIndex][2] = 0;
			}
			// Each shot spends one of lives and fires a kind 2 in the player's facing.
			if (objects[playerIndex][11] == 1) {
				lives--;
				int spawned = allocObject(2, objects[playerIndex][5], objects[playerIndex][6], 0);
				objects[spawned][7] = objects[playerIndex][7];
				Elektra.soundPlayer.playIndex(8);
			}
			break;
		case 11:
			if (objects[playerIndex][11] == 30) {
				Elektra.muted = false;
				Elektra.hud.startTransition(14, 0);
				Elektra.musicDelay = 6;
				nextScene = 1;
			}
			break;
		case 12:
			// Walk-in: the draw offset shrinks 8 pixels per frame. Example: swapping at screen x
			// 120 takes 15 frames.
			objects[playerIndex][13] -= 8;
			if (objects[playerIndex][13] <= 0) {
				objects[playerIndex][2] = 0;
			}
			break;
		case 13:
			if (objects[playerIndex][5] < worldWidth << 8) {
				integrateObject(playerIndex);
			}
			// The exit walk lasts (screenWidth + 32) >> 3 frames. Example: a width of 176 gives 26
			// frames.
			if (objects[playerIndex][11] > screenWidth + 32 >> 3) {
				finishLevel();
			}
			break;
		default:
			break;
		}
		// States 12 and 13 skip this shared gravity step; state 13 runs its own inside the world
		// bounds.
		if (objects[playerIndex][2] != 12 && objects[playerIndex][2] != 13) {
			integrateObject(playerIndex);
		}
		// The player cannot go left of the camera's edge plus 8 pixels.
		if (objects[playerIndex][5] < cameraX + 8 << 8) {
			objects[playerIndex][5] = cameraX + 8 << 8;
		}
		// The key combines the tile column with the low three bits of the tile row. It changes
		// when the player enters another column, or another row within the lower eight.
		int sector = (objects[playerIndex][6] & 57344) + (objects[playerIndex][5] >> 13);
		if (sector != lastSectorKey) {
			cullObjects();
			lastSectorKey = sector;
		}
		// The timer is reset after the switch, so a new state first runs with a timer of 1.
		if (prevState != objects[playerIndex][2]) {
			objects[playerIndex][11] = 0;
		}
	}

	/**
	 * Only one carried object (kind 18) may exist, so the swap is ignored while one is active. The
	 * player's param flips. Health (slot 12) trades with carriedHealth, and comboMeter trades with
	 * carriedComboMeter. State 12 then walks the player back in from its screen x in slot 13.
	 */
	static void swapWithCarried() {
		if (findObjectOfKind(18, -1) == -1) {
			int spawned = allocObject(18, objects[playerIndex][5], objects[playerIndex][6], 0);
			objects[spawned][7] = 6;
			objects[spawned][1] = objects[playerIndex][1];
			objects[playerIndex][1] = 1 - objects[playerIndex][1];
			objects[playerIndex][2] = 12;
			// Slot 13 keeps the screen x so that state 12 can slide the player in from there.
			objects[playerIndex][13] = (objects[playerIndex][5] >> 8) - cameraX;
			objects[playerIndex][6] = 122880;
			int health = objects[playerIndex][12];
			objects[playerIndex][12] = carriedHealth;
			carriedHealth = health;
			int combo = comboMeter;
			comboMeter = carriedComboMeter;
			carriedComboMeter = combo;
		}
	}

	static void clampObject(int obj) {
		// Keeps x between 0 and worldWidth - 1 pixels. y is not clamped.
		int maxX = worldWidth - 1 << 8;
		if (objects[obj][5] < 0) {
			objects[obj][5] = 0;
		}
		if (objects[obj][5] > maxX) {
			objects[obj][5] = maxX;
		}
	}

	static void updateDrone(int obj) {
		int prevState = objects[obj][2];
		objects[obj][11]++;
		// dist is the absolute horizontal gap in pixels. dy is positive when the player is higher.
		int dist = objects[playerIndex][5] - objects[obj][5] >> 8;
		if (dist < 0) {
			dist = -dist;
		}
		int dy = objects[obj][6] - objects[playerIndex][6] >> 8;
		switch (objects[obj][2]) {
		case 0:
			faceTarget(obj);
			// A decision is made on about 1 frame in 8.
			if ((randomBytes[randomIndex++ & 255] & 7) == 0) {
				// Beyond 100 pixels, a quarter of decisions fire a shot (state 12) and the rest
				// approach (state 1).
				if (dist > 100) {
					if ((randomBytes[randomIndex++ & 255] & 3) == 0) {
						objects[obj][2] = 12;
					} else {
						objects[obj][2] = 1;
					}
					break;
				}
				if (dist < 30) {
					// Within 30 pixels, a player 20 to 80 pixels above is grabbed (state 11).
					// Otherwise the drone backs off (state 2).
					if (dy > 20 && dy < 80) {
						objects[obj][2] = 11;
					} else {
						objects[obj][2] = 2;
					}
					break;
				}
				// Jumps (state 5) toward a player more than 100 pixels above if tile row 11 in its
				// column blocks, and drops through (state 6) toward one more than 100 pixels
				// below.
				if (dy > 100 && blockingTiles[tileMap[11][objects[obj][5] >> 13]] != 0) {
					objects[obj][2] = 5;
					objects[obj][14] = -6144;
					Elektra.soundPlayer.playIndex(4);
					break;
				}
				if (dy < -100) {
					objects[obj][2] = 6;
					objects[obj][14] = 0;
					objects[obj][10] |= 16384;
					break;
				}
				// Otherwise it strikes with state 9 or 10. Kind 4 uses 8 or 9 instead.
				objects[obj][2] = 9 + (randomBytes[randomIndex++ & 255] & 1);
				if (objects[obj][0] == 4) {
					objects[obj][2]--;
				}
			}
			break;
		case 1:
			// The approach pauses in state 14 after 15 frames, but coming within 80 pixels
			// overrides that with state 3.
			if (objects[obj][11] > 15) {
				objects[obj][2] = 14;
			}
			faceTarget(obj);
			moveObject(obj, 2048);
			if (dist < 80) {
				objects[obj][2] = 3;
			}
			break;
		case 2:
			if (objects[obj][11] > 15) {
				objects[obj][2] = 14;
			}
			faceTarget(obj);
			// Faces the player, then turns to the opposite facing, so the move goes away from the
			// player.
			objects[obj][7] = (objects[obj][7] + 4) & 7;
			moveObject(obj, 2048);
			if (dist > 80) {
				objects[obj][2] = 3;
			}
			break;
		case 3:
			// Decelerating step of 5, 4 and 3 pixels, then back to idle.
			moveObject(obj, 6 - objects[obj][11] << 8);
			if (objects[obj][11] > 3) {
				objects[obj][2] = 0;
			}
			break;
		case 5:
			if (objects[obj][11] == 9) {
				objects[obj][2] = 0;
			}
			break;
		case 6:
			if (objects[obj][11] == 8) {
				objects[obj][2] = 0;
				objects[obj][10] &= -16385;
			}
			break;
		case 7:
			moveObject(obj, 512);
			if (objects[obj][11] >= 8) {
				// Only the remove flag is left, so the object is dropped on the next frame's first
				// pass.
				objects[obj][10] = 1;
			}
			break;
		case 8:
		case 9:
		case 10:
		case 12:
			// Lunges 8 pixels per frame on frames 1 and 2, then acts on frame 3.
			if (objects[obj][11] < 3) {
				moveObject(obj, 2048);
			}
			if (objects[obj][11] == 3) {
				if (objects[obj][2] == 12) {
					int spawned = allocObject(8, objects[obj][5], objects[obj][6], 0);
					objects[spawned][7] = objects[obj][7];
					Elektra.soundPlayer.playIndex(8);
				} else if (isInRange(obj, playerIndex, 40)) {
					// droneAttackDamage is indexed by state - 8, so states 8, 9 and 10 map to entries
					// 0 to 2. State 12 is handled in the branch above and never reaches this lookup.
					hitObject(playerIndex, droneAttackDamage[objects[obj][2] - 8], objects[obj][7]);
				}
			}
			if (objects[obj][11] > 4) {
				objects[obj][2] = 0;
			}
			break;
		case 11:
			// On frame 2 the grab deals 2560 damage, cancels the player's state unless defeated,
			// and pulls the player 10 pixels left of the drone.
			if (objects[obj][11] == 2) {
				hitObject(playerIndex, 2560, 0);
				if (objects[playerIndex][2] != 11) {
					objects[playerIndex][2] = 0;
				}
				objects[playerIndex][5] = objects[obj][5] - 2560;
			}
			if (objects[obj][11] > 4) {
				objects[obj][2] = 0;
			}
			break;
		case 14:
			if (objects[obj][11] > 6) {
				objects[obj][2] = 0;
			}
			break;
		case 15:
			faceTarget(obj);
			objects[obj][7] = (objects[obj][7] + 4) & 7;
			moveObject(obj, 2048);
			if (objects[obj][11] > viewOriginX) {
				objects[obj][10] |= 1;
			}
			break;
		default:
			break;
		}
		integrateObject(obj);
		if (prevState != objects[obj][2]) {
			objects[obj][11] = 0;
		}
		if (objects[obj][13] != 0) {
			if ((animTick & 1) == 0) {
				// The carrier effect swings up to 16 pixels either side, mirrored on alternate
				// frames.
				addEffect(objects[obj][13] - 1, objects[obj][5] + (bobTable[animTick << 1 & 31] << 9), objects[obj][6]);
			} else {
				addEffect(objects[obj][13] - 1, objects[obj][5] - (bobTable[animTick << 1 & 31] << 9), objects[obj][6]);
			}
		}
	}

	/**
	 * Shooters never call integrateObject, so they do not fall and stay at their spawn height.
	 */
	static void updateShooter(int obj) {
		int prevState = objects[obj][2];
		objects[obj][11]++;
		int dist = objects[playerIndex][5] - objects[obj][5] >> 8;
		if (dist < 0) {
			dist = -dist;
		}
		switch (objects[obj][2]) {
		case 0:
			faceTarget(obj);
			// A decision is made on about 1 frame in 16.
			if ((randomBytes[randomIndex++ & 255] & 15) == 0) {
				if (dist < 80 && (randomBytes[randomIndex++ & 255] & 1) == 0) {
					objects[obj][2] = 1;
					break;
				}
				if (stage >= 6 && Elektra.saveData[1] != 0 && (randomBytes[randomIndex++ & 255] & 1) == 0) {
					objects[obj][2] = 4;
					break;
				}
				if ((randomBytes[randomIndex++ & 255] & 1) == 0) {
					objects[obj][2] = 2;
				} else {
					objects[obj][2] = 3;
				}
			}
			break;
		case 1:
			if (objects[obj][11] > 20) {
				objects[obj][2] = 0;
				shakeTimer = 7;
				// Damage falls off with distance, 8192 / ((dist >> 6) + 1). Example: dist 100
				// gives 4096 and dist 30 gives 8192.
				hitObject(playerIndex, 8192 / ((dist >> 6) + 1), objects[obj][7]);
			}
			break;
		case 2:
		case 3:
			// Ten frames of warning streaks, then a shot on every fourth animTick until frame 20.
			// State 2 makes the shots arc (projectile state 1).
			if (objects[obj][11] < 10) {
				addEffect(5, objects[obj][5], objects[obj][6] - 10240);
			} else if ((animTick & 3) == 0) {
				int spawned = allocObject(19, objects[obj][5], objects[obj][6], 0);
				objects[spawned][7] = objects[obj][7];
				if (objects[obj][2] == 2) {
					objects[spawned][2] = 1;
				}
				Elektra.soundPlayer.playIndex(2);
			}
			if (objects[obj][11] > 20) {
				objects[obj][2] = 0;
			}
			break;
		case 4:
			// Sixteen frames of warning, then one kind 20 that always heads left.
			if (objects[obj][11] < 16) {
				addEffect(5, objects[obj][5], objects[obj][6] - 10240);
			} else {
				objects[obj][2] = 0;
				int spawned = allocObject(20, objects[obj][5], objects[obj][6], 0);
				objects[spawned][7] = 6;
				Elektra.soundPlayer.playIndex(6);
			}
			break;
		case 7:
			if (objects[obj][11] >= 8) {
				objects[obj][10] = 1;
			}
			break;
		default:
			break;
		}
		if (prevState != objects[obj][2]) {
			objects[obj][11] = 0;
		}
	}

	static void updateWalker(int obj) {
		int prevState = objects[obj][2];
		objects[obj][11]++;
		int dist = objects[playerIndex][5] - objects[obj][5] >> 8;
		if (dist < 0) {
			dist = -dist;
		}
		switch (objects[obj][2]) {
		case 0:
			faceTarget(obj);
			if ((randomBytes[randomIndex++ & 255] & 7) == 0) {
				// A quarter of decisions fire (state 5). Otherwise the walker approaches beyond 40
				// pixels or strikes within 40.
				if ((randomBytes[randomIndex++ & 255] & 3) == 0) {
					objects[obj][2] = 5;
				} else if (dist > 40) {
					objects[obj][2] = 1;
				} else {
					if ((randomBytes[randomIndex++ & 255] & 1) == 0) {
						objects[obj][2] = 2;
					} else {
						objects[obj][2] = 3;
					}
					break;
				}
			}
			break;
		case 1:
			faceTarget(obj);
			moveObject(obj, 2048);
			if (dist < 60) {
				objects[obj][2] = 6;
			}
			break;
		case 2:
		case 3:
			if (objects[obj][11] == 3) {
				if (isInRange(obj, playerIndex, 40)) {
					hitObject(playerIndex, 1536, objects[obj][7]);
				}
				objects[obj][2] = 4;
			}
			break;
		case 4:
			// After a strike the walker heads back to x 190 to 210 pixels before idling again.
			if (objects[obj][5] >> 8 < 190) {
				objects[obj][7] = 2;
			} else if (objects[obj][5] >> 8 > 210) {
				objects[obj][7] = 6;
			} else {
				objects[obj][2] = 0;
			}
			moveObject(obj, 2048);
			break;
		case 5:
			if (objects[obj][11] > 6) {
				if (objects[obj][11] > 25) {
					objects[obj][2] = 0;
				}
				// Fires at frame 22, plus frame 15 when saveData[1] is nonzero. Each shot starts
				// 25 pixels ahead.
				if (objects[obj][11] == 22 || (objects[obj][11] == 15 && Elektra.saveData[1] != 0)) {
					int spawned = allocObject(21, objects[obj][5], objects[obj][6], 0);
					objects[spawned][7] = objects[obj][7];
					moveObject(spawned, 6400);
					Elektra.soundPlayer.playIndex(2);
				}
			}
			break;
		case 6:
			moveObject(obj, 1024);
			// Closes in 4 pixels per frame for 3 frames, then strikes.
			if (objects[obj][11] > 3) {
				if ((randomBytes[randomIndex++ & 255] & 1) == 0) {
					objects[obj][2] = 2;
				} else {
					objects[obj][2] = 3;
				}
			}
			break;
		case 7:
			if (objects[obj][11] >= 8) {
				objects[obj][10] = 1;
			}
			break;
		default:
			break;
		}
		integrateObject(obj);
		if (prevState != objects[obj][2]) {
			objects[obj][11] = 0;
		}
	}

	static void updateBrute(int obj) {
		int prevState = objects[obj][2];
		objects[obj][11]++;
		int dist = objects[playerIndex][5] - objects[obj][5] >> 8;
		if (dist < 0) {
			dist = -dist;
		}
		int dy = objects[obj][6] - objects[playerIndex][6] >> 8;
		switch (objects[obj][2]) {
		case 0:
			faceTarget(obj);
			if ((randomBytes[randomIndex++ & 255] & 7) == 0) {
				if (dist > 100) {
					if ((randomBytes[randomIndex++ & 255] & 3) == 0) {
						objects[obj][2] = 12;
					} else {
						objects[obj][2] = 1;
					}
					break;
				}
				if (dist < 30) {
					objects[obj][2] = 2;
					break;
				}
				if (dy > 100 && blockingTiles[tileMap[11][objects[obj][5] >> 13]] != 0) {
					objects[obj][2] = 5;
					objects[obj][14] = -6144;
					break;
				}
				if (dy < -100) {
					objects[obj][2] = 6;
					objects[obj][14] = 0;
					objects[obj][10] |= 16384;
					break;
				}
				// Roll 11 becomes 12, so states 8, 9, 10 and 12 each get a quarter.
				objects[obj][2] = 8 + (randomBytes[randomIndex++ & 255] & 3);
				if (objects[obj][2] == 11) {
					objects[obj][2] = 12;
				}
			}
			break;
		case 1:
			// In states 1 and 2 integrateObject runs here and again at the end of the method, so
			// gravity applies twice per frame.
			if (objects[obj][5] >= 0 && objects[obj][5] < worldWidth << 8) {
				integrateObject(obj);
			}
			if (objects[obj][11] > 15) {
				objects[obj][2] = 14;
			}
			faceTarget(obj);
			moveObject(obj, 2048);
			if (dist < 80) {
				objects[obj][2] = 3;
			}
			break;
		case 2:
			if (objects[obj][5] >= 0 && objects[obj][5] < worldWidth << 8) {
				integrateObject(obj);
			}
			if (objects[obj][11] > 15) {
				objects[obj][2] = 14;
			}
			faceTarget(obj);
			objects[obj][7] = (objects[obj][7] + 4) & 7;
			moveObject(obj, 2048);
			if (dist > 80) {
				objects[obj][2] = 3;
			}
			break;
		case 3:
			moveObject(obj, 6 - objects[obj][11] << 8);
			if (objects[obj][11] > 3) {
				objects[obj][2] = 0;
			}
			break;
		case 5:
			if (objects[obj][11] == 9) {
				objects[obj][2] = 0;
			}
			break;
		case 6:
			if (objects[obj][11] == 8) {
				objects[obj][2] = 0;
				objects[obj][10] &= -16385;
			}
			break;
		case 7:
			moveObject(obj, 1536);
			if (objects[obj][11] >= 8) {
				objects[obj][10] = 1;
			}
			break;
		case 8:
			// Charges 8 pixels per frame for 4 frames, then hits for 1792 if within range.
			if (objects[obj][11] > 4) {
				if (isInRange(obj, playerIndex, 40)) {
					hitObject(playerIndex, 1792, objects[obj][7]);
				}
				objects[obj][2] = 0;
			} else {
				moveObject(obj, 2048);
			}
			break;
		case 9:
			if (objects[obj][11] == 3 && isInRange(obj, playerIndex, 40)) {
				hitObject(playerIndex, 1536, objects[obj][7]);
			}
			if (objects[obj][11] > 4) {
				objects[obj][2] = 0;
			} else {
				moveObject(obj, 2048);
			}
			break;
		case 10:
			if (objects[obj][11] == 16) {
				int spawned = allocObject(9, objects[obj][5], objects[obj][6], 0);
				objects[spawned][7] = objects[obj][7];
				Elektra.soundPlayer.playIndex(6);
			}
			if (objects[obj][11] > 20) {
				objects[obj][2] = 0;
			}
			break;
		case 12:
			// Fires on frames 16, 20 and 24, then idles at frame 25.
			if (objects[obj][11] > 12) {
				if ((objects[obj][11] & 3) == 0) {
					int spawned = allocObject(8, objects[obj][5], objects[obj][6], 0);
					objects[spawned][7] = objects[obj][7];
				}
				if (objects[obj][11] > 24) {
					objects[obj][2] = 0;
				}
			}
			break;
		case 14:
			if (objects[obj][11] > 6) {
				objects[obj][2] = 0;
			}
			break;
		default:
			break;
		}
		integrateObject(obj);
		if (prevState != objects[obj][2]) {
			objects[obj][11] = 0;
		}
	}

	static void faceTarget(int obj) {
		if (objects[obj][5] < objects[playerIndex][5]) {
			objects[obj][7] = 2;
		} else {
			objects[obj][7] = 6;
		}
	}

	/**
	 * Facing below 4 moves toward larger x. The speed is in fixed point, so 2048 is 8 pixels.
	 */
	static void moveObject(int obj, int speed) {
		if (objects[obj][7] < 4) {
			objects[obj][5] += speed;
		} else {
			objects[obj][5] -= speed;
		}
		clampObject(obj);
	}

	/**
	 * A param of -1 matches any param.
	 */
	static int findObjectOfKind(int kind, int param) {
		for (int obj = firstActiveObject; obj != -1; obj = objects[obj][4]) {
			if (objects[obj][0] == kind && (objects[obj][1] == param || param == -1)) {
				return obj;
			}
		}
		return -1;
	}

	/**
	 * Returns the first match in list order, which is not always the nearest object.
	 */
	static int findNearbyObject(int obj, int range, int flagMask) {
		for (int other = firstActiveObject; other != -1; other = objects[other][4]) {
			if ((objects[other][10] & flagMask) != 0 && isInRange(obj, other, range)) {
				return other;
			} 
		}
		return -1;
	}

	/**
	 * The horizontal range comes from the caller. The vertical band is always 30 pixels either
	 * way.
	 */
	static boolean isInRange(int obj, int other, int range) {
		int dx = objects[other][5] - objects[obj][5] >> 8;
		int dy = objects[other][6] - objects[obj][6] >> 8;
		if (dx >= -range && dx <= range) {
			if (dy >= -30 && dy <= 30) {
				return true;
			}
			return false;
		} 
		return false;
	}

	/**
	 * Moves by the stored knockback velocity, then reduces each axis toward zero by 128 * mass.
	 * Example: 2048 at mass 3 runs 1664, 1280, 896, 512, 128, 0 and stops after 6 frames, clearing
	 * flag 8192.
	 */
	static boolean applyMotion(int obj) {
		int velX = objects[obj][16];
		int velY = objects[obj][17];
		if (velX == 0 && velY == 0) {
			return false;
		}
		int x0 = objects[obj][5];
		int y0 = objects[obj][6];
		boolean hit = false;
		int decay = 128 * objectMass[objects[obj][0]];
		int newX = x0 + velX;
		// x is limited to 0 to 4064 pixels.
		if (newX > 1040384) {
			newX = 1040384;
		}
		if (newX < 0) {
			newX = 0;
		}
		int newY = y0 + velY;
		if (velX < 0) {
			velX += decay;
			if (velX > 0) {
				velX = 0;
			}
		} else if (velX > 0) {
			velX -= decay;
			if (velX < 0) {
				velX = 0;
			}
		}
		if (velY < 0) {
			velY += decay;
			if (velY > 0) {
				velY = 0;
			}
		} else if (velY > 0) {
			velY -= decay;
			if (velY < 0) {
				velY = 0;
			}
		}
		if (velX == 0 && velY == 0) {
			objects[obj][10] &= -8193;
		}
		objects[obj][5] = newX;
		objects[obj][6] = newY;
		objects[obj][16] = velX;
		objects[obj][17] = velY;
		return hit;
	}

	static void integrateObject(int obj) {
		// Adds 2 pixels per frame of downward speed each frame, then moves.
		clampObject(obj);
		objects[obj][14] += 512;
		objects[obj][6] += objects[obj][14];
		objects[obj][10] &= -32769;
		objects[obj][18] = -1;
		if ((objects[obj][10] & 16384) == 0) {
			// While inside a blocking tile, lifts the object 1 pixel at a time, stops its fall,
			// marks it grounded and records the tile. Flag 16384 skips this so the object falls
			// through.
			for (byte tile = tileMap[objects[obj][6] >> 13][objects[obj][5] >> 13];
					blockingTiles[tile] != 0;
					tile = tileMap[objects[obj][6] >> 13][objects[obj][5] >> 13]) {
				objects[obj][6] -= 256;
				objects[obj][14] = 0;
				objects[obj][10] |= 32768;
				objects[obj][18] = tile;
			}
		}
	}

	/**
	 * Tests each unordered pair once, because the inner walk starts after first. Objects with flag
	 * 2 are skipped on both sides.
	 */
	static void resolveCollisions() {
		int first = firstActiveObject;
		while (first != -1) {
			if ((objects[first][10] & 2) != 0) {
				first = objects[first][4];
				continue;
			}
			int second = objects[first][4];
			while (second != -1) {
				if ((objects[second][10] & 2) != 0) {
					second = objects[second][4];
					continue;
				}
				int reach = objectRadius[objects[first][0]] + objectRadius[objects[second][0]] << 8;
				int dx = objects[first][5] - objects[second][5];
				if (dx > -reach && dx < reach) {
					int dy = objects[first][6] - objects[second][6];
					if (dy > -reach && dy < reach) {
						int lo;
						int hi;
						// lo is the lower kind, so a player pair always has the player as lo.
						if (objects[first][0] < objects[second][0]) {
							lo = first;
							hi = second;
						} else {
							lo = second;
							hi = first;
						}
						if (objects[lo][0] == 1) {
							switch (objects[hi][0]) {
							case 8:
							case 9:
								// Crouching (state 4) avoids kinds 8, 9, 19 and 21, but not kind
								// 20.
								if (objects[playerIndex][2] != 4) {
									if (objects[hi][0] == 8) {
										hitObject(playerIndex, objectMaxHealth[8], objects[first][7]);
									} else {
										hitObject(playerIndex, objectMaxHealth[9], objects[first][7]);
									}
									objects[hi][10] |= 1;
								}
								break;
							case 10:
								switch (objects[hi][1]) {
								case 0:
									objects[playerIndex][12] += 8192;
									if (objects[playerIndex][12] > objectMaxHealth[1]) {
										objects[playerIndex][12] = objectMaxHealth[1];
									}
									break;
								case 1:
									addCombo(32);
									break;
								case 2:
									lives += 3;
									break;
								case 3:
									timeLeft += 30000;
									break;
								default:
									break;
								}
								Elektra.soundPlayer.playIndex(5);
								allocObject(15, objects[hi][5], objects[hi][6] - 10240, objects[hi][1]);
								objects[hi][10] |= 1;
								break;
							case 16:
								// A message opens only after at least one frame in the current
								// state and not during the walk-in. The trigger's state slot is
								// the text index and its param picks the tail side.
								if (objects[playerIndex][2] != 12 && objects[playerIndex][11] > 0 && !messageOpen) {
									messageTextIndex = objects[hi][2];
									messageSide = objects[hi][1];
									messagePage = 0;
									messageScroll = 0;
									measureMessage(messageTextIndex, messagePage);
									messagePageTime = System.currentTimeMillis();
									messageOpen = true;
									objects[hi][10] |= 1;
								}
								break;
							case 17:
								objects[hi][10] |= 1;
								startExitWalk();
								break;
							case 19:
								if (objects[playerIndex][2] != 4) {
									hitObject(playerIndex, objectMaxHealth[19], objects[first][7]);
									objects[hi][10] |= 1;
								}
								break;
							case 20:
								hitObject(playerIndex, objectMaxHealth[20], objects[first][7]);
								objects[hi][10] |= 1;
								break;
							case 21:
								if (objects[playerIndex][2] != 4) {
									hitObject(playerIndex, objectMaxHealth[21], 6);
									spawnSparks(objects[hi][5], objects[hi][6]);
									objects[hi][10] |= 1;
								}
								break;
							default:
								break;
							}
						}
						// A player shot deals its own health value: all of it to kind 3 and a
						// quarter to the rest. The shot is then removed and the pair is skipped.
						if (objects[lo][0] == 2 && (objects[hi][10] & 2048) != 0) {
							if (objects[hi][0] == 3) {
								hitObject(hi, objects[lo][12], -1);
							} else {
								hitObject(hi, objects[lo][12] >> 2, -1);
							}
							objects[lo][10] |= 1;
							second = objects[second][4];
							continue;
						}
						if ((objects[lo][10] & objects[hi][10] & 4) != 0) {
							int midX;
							int midY;
							do {
								int loX0 = objects[lo][5];
								int loY0 = objects[lo][6];
								int hiX0 = objects[hi][5];
								int hiY0 = objects[hi][6];
								midX = loX0 + hiX0 >> 1;
								midY = loY0 + hiY0 >> 1;
								if ((objects[lo][10] & 64) == 0) {
									// Each object moves its offset from the midpoint shifted right
									// by its mass. Mass 0 doubles its distance and mass 3 adds an
									// eighth. A move into a solid tile is undone on that axis.
									objects[lo][5] += objects[lo][5] - midX >> objectMass[objects[lo][0]];
									clampObject(lo);
									if (solidTiles[objects[lo][6] >> 13][objects[lo][5] >> 13]) {
										objects[lo][5] = loX0;
									}
									objects[lo][6] += objects[lo][6] - midY >> objectMass[objects[lo][0]];
									clampObject(lo);
									if (solidTiles[objects[lo][6] >> 13][objects[lo][5] >> 13]) {
										objects[lo][6] = loY0;
									}
								}
								if ((objects[hi][10] & 64) == 0) {
									objects[hi][5] += objects[hi][5] - midX >> objectMass[objects[hi][0]];
									clampObject(hi);
									if (solidTiles[objects[hi][6] >> 13][objects[hi][5] >> 13]) {
										objects[hi][5] = hiX0;
									}
									objects[hi][6] += objects[hi][6] - midY >> objectMass[objects[hi][0]];
									clampObject(hi);
									if (solidTiles[objects[hi][6] >> 13][objects[hi][5] >> 13]) {
										objects[hi][6] = hiY0;
									}
								}
								int sepX = objects[lo][5] - objects[hi][5];
								if (sepX < 0) {
									sepX = -sepX;
								}
								int sepY = objects[lo][6] - objects[hi][6];
								if (sepY < 0) {
									sepY = -sepY;
								}
								int span;
								// Cheap distance estimate, larger axis plus a quarter of the
								// smaller. Example: sepX 1000, sepY 400 gives 1100. The loop
								// repeats until this reaches the combined radius, or until a pass
								// moves neither object.
								if (sepX > sepY) {
									span = sepX + (sepY >> 2);
								} else {
									span = sepY + (sepX >> 2);
								}
								if (span >= reach || objects[lo][5] == loX0 && objects[lo][6] == loY0
										&& objects[hi][5] == hiX0 && objects[hi][6] == hiY0) {
									break;
								}
							} while (true);
							// Flag 512 keeps a quarter of the final offset as knockback velocity.
							if ((objects[lo][10] & 512) != 0) {
								objects[lo][16] = objects[lo][5] - midX >> 2;
								objects[lo][17] = objects[lo][6] - midY >> 2;
							}
							if ((objects[hi][10] & 512) != 0) {
								objects[hi][16] = objects[hi][5] - midX >> 2;
								objects[hi][17] = objects[hi][6] - midY >> 2;
							}
						}
					}
				}
				second = objects[second][4];
			}
			first = objects[first][4];
		}
	}

	/**
	 * Caps at 64, which is the amount the special move requires.
	 */
	static void addCombo(int amount) {
		comboMeter += amount;
		if (comboMeter > 64) {
			comboMeter = 64;
		}
	}

	static void hitObject(int obj, int damage, int dir) {
		if ((objects[obj][10] & 1) != 0) {
			return;
		}
		// Non-player targets lose an eighth of the damage per saveData[1]. Example: 1536 with
		// saveData[1] = 2 becomes 1152.
		if (objects[obj][0] > 1) {
			damage -= (damage >> 3) * Elektra.saveData[1];
		}
		objects[obj][12] -= damage;
		if (obj == playerIndex) {
			Elektra.soundPlayer.playIndex(3);
			// Any hit during defeat drains the remaining health to zero.
			if (objects[obj][2] == 11) {
				objects[obj][12] = 0;
				return;
			}
			if ((Elektra.cheatFlags & 2) != 0) {
				objects[obj][12] += damage;
			}
			// The player is pushed 8 pixels; a dir of -1 counts as below 4 and pushes right.
			if (dir < 4) {
				objects[obj][5] += 2048;
			} else {
				objects[obj][5] -= 2048;
			}
			clampObject(obj);
			// With carriedHealth left, losing all health swaps to the carried value instead of
			// starting state 11.
			if (objects[obj][12] <= 0) {
				if (carriedHealth > 0) {
					swapWithCarried();
				} else {
					objects[obj][2] = 11;
					objects[obj][11] = 0;
				}
			} else {
				spawnSparks(objects[obj][5], objects[obj][6]);
			}
		} else {
			Elektra.soundPlayer.playIndex(1);
			// Kind 5 and directionless hits get no knockback. Otherwise the target starts 8x the
			// direction step and is pushed 16x it at once. Example: dir 2 gives speed 2048 and a
			// 16-pixel push.
			if (objects[obj][0] != 5 && dir != -1) {
				objects[obj][10] |= 8192;
				objects[obj][16] = directionTable[dir] << 3;
				objects[obj][17] = -directionTable[dir + 2] << 3;
				objects[obj][5] += directionTable[dir] << 4;
				clampObject(obj);
			}
			if (objects[obj][0] != 3) {
				addCombo(2);
			}
			spawnSparks(objects[obj][5], objects[obj][6]);
			if (objects[obj][12] <= 0) {
				switch (objects[obj][0]) {
				case 3:
					if (objects[obj][2] != 7) {
						if (objects[obj][13] != 0) {
							allocObject(10, objects[obj][5], objects[obj][6] - 12800, objects[obj][13] - 1);
						}
						objects[obj][11] = 0;
						objects[obj][2] = 7;
						// A kind 3 kill scores (slot13 + 1) * 100 and adds 16 - 4 * saveData[1] to
						// the combo.
						score += (objects[obj][13] + 1) * 100;
						killCount++;
						addCombo(16 - Elektra.saveData[1] * 4);
					}
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					if (objects[obj][2] != 7) {
						objects[obj][11] = 0;
						objects[obj][2] = 7;
						killCount++;
						score += 1000;
					}
					// Kinds 4 to 7 start the exit walk on every lethal hit, even after they
					// have already reached state 7.
					startExitWalk();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Four sparks 40 pixels above the given point, each in its own random direction.
	 */
	static void spawnSparks(int x, int y) {
		for (int i = 0; i < 4; i++) {
			addEffect(7, x, y - 10240);
		}
	}

	/**
	 * Writes the next ring slot: kind, life, x, y, and for kind 7 a direction in word 4. Kind 4
	 * jitters x by -3 to 4 pixels and lives 16 to 23 frames. Kind 5 jitters by -15 to 16.
	 */
	static void addEffect(int kind, int x, int y) {
		int life = 16;
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
			life = 20;
			break;
		case 4:
			x += (randomBytes[randomIndex++ & 255] & 7) - 3 << 8;
			life += randomBytes[randomIndex++ & 255] & 7;
			break;
		case 5:
			life = 14;
			x += (randomBytes[randomIndex++ & 255] & 31) - 15 << 8;
			break;
		case 6:
			life = 999;
			break;
		case 7:
			effectQueue[effectHead + 4] = randomBytes[randomIndex++ & 255] & 7;
			break;
		default:
			break;
		}
		effectQueue[effectHead] = kind;
		effectQueue[effectHead + 1] = life;
		effectQueue[effectHead + 2] = x;
		effectQueue[effectHead + 3] = y;
		effectHead = effectHead + 8 & 255;
	}

	static void drawEffects() {
		// Starts at the oldest slot, so the newest effects are drawn last.
		int slot = effectHead;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int n = 0; n < 32; n++) {
			if (effectQueue[slot + 1] > 0) {
				int ex = (effectQueue[slot + 2] >> 8) - cameraX;
				int ey = (effectQueue[slot + 3] >> 8) - cameraY;
				graphics.setColor(colors[effectQueue[slot]]);
				switch (effectQueue[slot]) {
				case 0:
				case 1:
				case 2:
				case 3:
					// Squares shrink with life: 20 frames give 2 pixels, falling to 0. They rise 4
					// pixels per frame.
					graphics.fillRect(ex, ey, effectQueue[slot + 1] >> 3, effectQueue[slot + 1] >> 3);
					effectQueue[slot + 3] -= 1024;
					break;
				case 4:
					if (effectQueue[slot + 1] > 8) {
						graphics.fillRect(ex, ey, 2, 2);
					} else {
						graphics.fillRect(ex, ey, 1, 1);
					}
					effectQueue[slot + 3] -= 128;
					break;
				case 5:
					graphics.fillRect(ex, ey, 1, 6);
					effectQueue[slot + 3] -= 1024;
					break;
				case 6:
					graphics.fillRect(ex, ey, 1, 4);
					// Moves 2 pixels left and 16 down per frame and wraps by one screen width.
					// Below the screen its life is set to 1, so it ends in this frame's decrement.
					effectQueue[slot + 2] -= 512;
					effectQueue[slot + 3] += 4096;
					if (ex < 0) {
						effectQueue[slot + 2] += screenWidth << 8;
					}
					if (ex > screenWidth) {
						effectQueue[slot + 2] -= screenWidth << 8;
					}
					if (ey > screenHeight) {
						effectQueue[slot + 1] = 1;
					}
					break;
				case 7:
					if (effectQueue[slot + 1] > 8) {
						graphics.fillRect(ex, ey, 2, 2);
					} else {
						graphics.fillRect(ex, ey, 1, 1);
					}
					int dir = effectQueue[slot + 4] & 7;
					effectQueue[slot + 2] += directionTable[dir] << 1;
					// Moves along its direction, plus a fall that grows as life runs down, from 0
					// to 15 * 128 per frame.
					effectQueue[slot + 3] += (directionTable[dir + 2] << 1) + (16 - effectQueue[slot + 1] << 7);
					break;
				default:
					break;
				}
				effectQueue[slot + 1]--;
			}
			slot = slot + 8 & 255;
		}
	}

	/**
	 * Scales a screen x's distance from the view center by scale / 256 for parallax. Example: 100
	 * pixels right of center with scale 340 becomes 132.
	 */
	static int scaleToView(int value, int scale) {
		return ((value - viewOriginX) * scale >> 8) + viewOriginX;
	}

	static void drawSprites() {
		for (int row = 0; row < 16; row++) {
			// Buckets are drawn in row order 0 to 15.
			for (int obj = bucketHeads[row]; obj != -1; obj = objects[obj][15]) {
				resetClip();
				int sx = (objects[obj][5] >> 8) - cameraX;
				int sy = (objects[obj][6] >> 8) - cameraY;
				// Align bits 4 and 32 anchor the sprite at its horizontal center and its bottom,
				// and bit 1 mirrors it. Only facings above 4 mirror.
				int flip = 36;
				if (objects[obj][7] > 4) {
					flip |= 1;
				}
				// On tile 7 the sprite is drawn 16 pixels lower and cut at its real feet.
				if (objects[obj][18] == 7) {
					clipBottom = sy;
					sy += 16;
				} else {
					clipBottom = screenHeight;
				}
				switch (objects[obj][0]) {
				case 1:
					switch (objects[obj][2]) {
					case 0:
						if ((objects[obj][10] & 32768) != 0) {
							int phase = (animTick >> 1) % 3;
							if ((objects[obj][10] & 8) == 0) {
								drawPlayerFrame(0, 16, sx, sy);
							} else {
								drawPlayerFrame(1 + phase, 17 + phase, sx, sy);
							}
						} else {
							drawPlayerFrame(6, 21, sx, sy);
						}
						break;
					case 1:
						drawPlayerFrame(5, 20, sx, sy);
						break;
					case 2:
					case 3:
						drawPlayerFrame(0, 16, sx, sy);
						break;
					case 4:
						drawPlayerFrame(7, 29, sx, sy);
						break;
					case 5:
					case 6:
						if (objects[obj][11] < 3) {
							drawPlayerFrame(12, 18, sx, sy);
						} else {
							drawPlayerFrame(6, 21, sx, sy);
						}
						break;
					case 7:
						drawPlayerFrame(6, 21, sx, sy);
						break;
					case 8:
						if (objects[obj][11] < 2) {
							drawPlayerFrame(8, 25, sx, sy);
						} else {
							drawPlayerFrame(9, 26, sx, sy);
						}
						if (objects[playerIndex][1] == 1 && objects[obj][11] > 1) {
							drawChain(sx, sy, objects[playerIndex][7], objects[obj][11]);
						}
						break;
					case 9:
						int idx = objects[obj][11] >> 1;
						drawPlayerFrame(specialParam0Frames[idx], specialParam1Frames[idx], sx, sy);
						if (objects[playerIndex][1] == 1 && specialChainLengths[idx] != -1) {
							drawChain(sx, sy, objects[playerIndex][7], specialChainLengths[idx]);
						}
						break;
					case 10:
						drawPlayerFrame(9, 29, sx, sy);
						break;
					case 11:
						if (objects[obj][11] < 3) {
							drawPlayerFrame(13 + objects[obj][11], 22 + objects[obj][11], sx, sy);
						} else {
							drawPlayerFrame(15, 24, sx, sy);
						}
						break;
					case 12: {
						// The walk-in always draws facing right and then restores the stored
						// facing.
						int savedFace = objects[obj][7];
						objects[obj][7] = 2;
						int phase = (animTick >> 1) % 3;
						drawPlayerFrame(1 + phase, 17 + phase, sx - objects[obj][13], sy);
						objects[obj][7] = savedFace;
						break;
					}
					case 13: {
						objects[obj][7] = 2;
						int phase = (animTick >> 1) % 3;
						drawPlayerFrame(1 + phase, 17 + phase, sx + (objects[obj][11] << 3), sy);
						break;
					}
					default:
						break;
					}
					break;
				case 2:
					drawImagePart(2, sx, sy - 40, (animTick & 1) << 4, 2, 16, 16, 12);
					break;
				case 3:
				case 4:
					int baseOff;
					if (objects[obj][0] == 4) {
						baseOff = 13;
					} else {
						baseOff = 0;
					}
					// Enemy kinds use the opposite mirror bit from the player.
					int flipAlt = flip ^ 1;
					switch (objects[obj][2]) {
					case 0:
					case 14:
						drawAnimFrame(30 + baseOff, sx, sy, flipAlt);
						break;
					case 1:
					case 2:
					case 15:
						drawAnimFrame(31 + (animTick >> 1) % 3 + baseOff, sx, sy, flipAlt);
						break;
					case 3:
						drawAnimFrame(34 + baseOff, sx, sy, flipAlt);
						break;
					case 4:
					case 5:
					case 6:
						drawAnimFrame(35 + baseOff, sx, sy, flipAlt);
						break;
					case 7:
						drawAnimFrame(40 + baseOff + (objects[obj][11] >> 2), sx, sy, flipAlt);
						break;
					case 8:
						if (objects[obj][11] < 2) {
							drawAnimFrame(36 + baseOff, sx, sy, flipAlt);
						} else {
							drawAnimFrame(37 + baseOff, sx, sy, flipAlt);
						}
						break;
					case 9:
					case 12:
						drawAnimFrame(38 + baseOff, sx, sy, flipAlt);
						break;
					case 10:
						drawAnimFrame(39 + baseOff, sx, sy, flipAlt);
						break;
					case 11:
						if (objects[obj][11] < 2) {
							drawAnimFrame(40 + baseOff, sx, sy, flipAlt);
						} else {
							drawAnimFrame(36 + baseOff, sx, sy, flipAlt);
						}
						break;
					default:
						break;
					}
					if (objects[obj][0] == 4) {
						drawHealthBar(obj);
					}
					break;
				case 5:
					flipAlt = flip ^ 1;
					switch (objects[obj][2]) {
					case 0:
						drawAnimFrame(56, sx, sy, flipAlt);
						break;
					case 1:
						int parity = animTick & 1;
						if (objects[obj][11] < 16) {
							drawAnimFrame(57, sx, sy, flipAlt);
							sx -= 8;
							sy -= 40;
							// While charging, five markers close in 2 pixels per frame. From frame
							// 16 they spread out 8 pixels per frame.
							int spread = 15 - objects[obj][11] << 1;
							int spread2 = spread << 1;
							drawSpriteFrame(122, sx - spread2, sy, 0);
							drawSpriteFrame(122, sx + spread2, sy, 0);
							drawSpriteFrame(122, sx, sy - spread2, 0);
							drawSpriteFrame(122, sx - spread, sy - spread, 0);
							drawSpriteFrame(122, sx + spread, sy - spread, 0);
						} else {
							drawAnimFrame(58, sx, sy, flipAlt);
							sx -= 8;
							sy -= 40;
							int spread = objects[obj][11] - 16 << 3;
							int spread2 = spread << 1;
							drawSpriteFrame(122, sx - spread2, sy, 0);
							drawSpriteFrame(122, sx + spread2, sy, 0);
							drawSpriteFrame(122, sx, sy - spread2, 0);
							drawSpriteFrame(122, sx - spread, sy - spread, 0);
							drawSpriteFrame(122, sx + spread, sy - spread, 0);
						}
						break;
					case 2:
						if (objects[obj][11] < 10) {
							drawAnimFrame(57, sx, sy, flipAlt);
						} else {
							drawAnimFrame(58, sx, sy, flipAlt);
						}
						break;
					case 3:
						if (objects[obj][11] < 10) {
							drawAnimFrame(57, sx, sy, flipAlt);
						} else {
							drawAnimFrame(64, sx, sy, flipAlt);
						}
						break;
					case 4:
						drawAnimFrame(57, sx, sy, flipAlt);
						break;
					case 7:
						drawAnimFrame(65 + (objects[obj][11] >> 2), sx, sy, flipAlt);
						break;
					default:
						break;
					}
					drawHealthBar(obj);
					break;
				case 6:
					flipAlt = flip ^ 1;
					switch (objects[obj][2]) {
					case 0:
						drawAnimFrame(68, sx, sy, flipAlt);
						break;
					case 1:
					case 4:
						drawAnimFrame(70 + (animTick >> 1 & 1), sx, sy, flipAlt);
						break;
					case 2:
						drawAnimFrame(74, sx, sy, flipAlt);
						break;
					case 3:
						drawAnimFrame(73, sx, sy, flipAlt);
						break;
					case 5:
						int frameIdx = objects[obj][11] >> 1;
						if (frameIdx < 3) {
							drawAnimFrame(78 + frameIdx, sx, sy, flipAlt);
							drawAnimFrame(77 + frameIdx, sx, sy, flipAlt);
						} else {
							drawAnimFrame(82, sx, sy, flipAlt);
							drawAnimFrame(81, sx, sy, flipAlt);
						}
						break;
					case 6:
						drawAnimFrame(72, sx, sy, flipAlt);
						break;
					case 7:
						drawAnimFrame(83 + (objects[obj][11] >> 2), sx, sy, flipAlt);
						break;
					default:
						break;
					}
					drawHealthBar(obj);
					break;
				case 7:
					flipAlt = flip ^ 1;
					switch (objects[obj][2]) {
					case 0:
					case 14:
						drawAnimFrame(86, sx, sy, flipAlt);
						break;
					case 1:
					case 2:
						drawAnimFrame(88 + (animTick >> 1 & 1), sx, sy, flipAlt);
						break;
					case 3:
						drawAnimFrame(92, sx, sy, flipAlt);
						break;
					case 4:
					case 5:
					case 6:
						drawAnimFrame(93, sx, sy, flipAlt);
						break;
					case 7:
						drawAnimFrame(95 + (objects[obj][11] >> 2), sx, sy, flipAlt);
						break;
					case 8:
						if (objects[obj][11] < 2) {
							drawAnimFrame(90, sx, sy, flipAlt);
						} else {
							drawAnimFrame(91, sx, sy, flipAlt);
						}
						break;
					case 9:
					case 12:
						drawAnimFrame(94, sx, sy, flipAlt);
						break;
					case 10:
						drawAnimFrame(98, sx, sy, flipAlt);
						break;
					default:
						break;
					}
					drawHealthBar(obj);
					break;
				case 8:
					drawImagePart(2, sx, sy - 40, (animTick & 1) + 2 << 4, 2, 16, 16, 12);
					break;
				case 9:
					resetClip();
					// The beam grows 4 pixels per frame on each side, up to 64.
					int glow = objects[obj][11] << 2;
					if (glow > 64) {
						glow = 64;
					}
					graphics.setColor(255);
					graphics.fillRect(sx - glow, sy - 64, glow << 1, 48);
					graphics.setColor(8421631);
					graphics.fillRect(sx - glow, sy - 64 + 8, glow << 1, 32);
					break;
				case 10:
					if ((objects[obj][10] & 32768) != 0) {
						// A grounded pickup bobs 0 to 16 pixels above its base.
						sy -= 8 + bobTable[animTick << 1 & 31];
					}
					if (objects[obj][1] == 2) {
						drawSpriteFrame(121, sx, sy, 36);
					} else {
						drawImagePart(2, sx, sy, 28 * objects[obj][1], 18, 28, 33, 36);
						if ((animTick & 12) == 0) {
							drawImagePart(2, sx, sy, 28 * (animTick & 3), 50, 28, 16, 36);
						}
					}
					break;
				case 13:
					// Param bits 1 and 2 choose which of the two columns, 36 pixels apart, are
					// drawn.
					int barX = scaleToView(sx, 340);
					sy -= 64;
					if ((objects[obj][1] & 1) != 0) {
						drawSpriteFrame(131, barX, sy, 0);
						drawSpriteFrame(131, barX, sy + 64, 0);
						drawSpriteFrame(131, barX, sy + 128, 0);
						drawSpriteFrame(130, barX + 2, sy + 192, 0);
					}
					barX = barX + 36;
					if ((objects[obj][1] & 2) != 0) {
						drawSpriteFrame(131, barX, sy, 0);
						drawSpriteFrame(131, barX, sy + 64, 0);
						drawSpriteFrame(131, barX, sy + 128, 0);
						drawSpriteFrame(129, barX - 12, sy + 192, 0);
					}
					break;
				case 14:
					drawStripFrame(12, 64, 64, scaleToView(sx, 290), sy - 20, objects[obj][1]);
					break;
				case 15:
					// Labels rise 1 pixel per frame and drift left at half that rate.
					drawShadowText(Elektra.texts[50 + objects[obj][1]], sx - (objects[obj][11] >> 1),
							sy - objects[obj][11], colors[objects[obj][1]], 17);
					break;
				case 18:
					int phase = (animTick >> 1) % 3;
					if (objects[obj][1] == 0) {
						drawAnimFrame(1 + phase, sx, sy, flip);
					} else {
						drawAnimFrame(17 + phase, sx, sy, flip);
					}
					break;
				case 19:
					flipAlt = flip ^ 1;
					sy -= 20;
					switch (objects[obj][2]) {
					case 0:
					case 1:
					case 3:
						drawSpriteFrame(76 + (animTick & 1), sx, sy, flipAlt);
						break;
					case 2:
						drawSpriteFrame(78 + (animTick & 1), sx, sy, flipAlt);
						break;
					default:
						break;
					}
					break;
				case 20:
					drawSpriteFrame(66 + (animTick >> 1 & 1), sx, sy, flip ^ 1);
					break;
				case 21:
					drawSpriteFrame(119 + (animTick >> 1 & 1), sx, sy - 35, flip);
					break;
				case 22:
					drawSpriteFrame(132 + objects[obj][1], sx, sy, 36);
					break;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Links follow the same count curve as the player's state 8 reach: 1, 2, 2, 1, 0.
	 */
	static void drawChain(int x, int y, int dir, int count) {
		resetClip();
		int step;
		if (dir > 4) {
			step = -1;
		} else {
			step = 1;
		}
		// The first link sits 40 pixels out to the right, or 56 to the left. Links are 16 pixels
		// apart, and the tip follows the last link.
		int drawX = x + (step << 5) + (step << 4) - 8;
		int stepX = step << 4;
		int shown = count;
		if (shown > 2) {
			shown = 5 - shown;
		}
		for (int link = 0; link < shown; link++) {
			graphics.drawImage(Elektra.sprites[14], drawX, y - 32, 0);
			drawX = drawX + stepX;
		}
		drawSpriteFrame(124, drawX, y - 32, 12);
	}

	/**
	 * Param 1 uses the second frame set. Param 0 adds an overlay to frames 8 and 9, with the x
	 * offset mirrored by facing.
	 */
	static void drawPlayerFrame(int param0Frame, int param1Frame, int x, int y) {
		int flip = 36;
		if (objects[playerIndex][7] > 4) {
			flip |= 1;
		}
		if (objects[playerIndex][1] == 1) {
			drawAnimFrame(param1Frame, x, y, flip);
		} else {
			drawAnimFrame(param0Frame, x, y, flip);
			if (objects[playerIndex][7] > 4) {
				switch (param0Frame) {
				case 8:
					drawSpriteFrame(116, x + 3, y - 27, flip);
					break;
				case 9:
					drawSpriteFrame(115, x - 58, y - 29, flip);
					break;
				default:
					break;
				}
			} else {
				switch (param0Frame) {
				case 8:
					drawSpriteFrame(116, x - 3, y - 27, flip);
					break;
				case 9:
					drawSpriteFrame(115, x + 58, y - 29, flip);
					break;
				default:
					break;
				}
			}
		}
	}

	static void drawHealthBar(int obj) {
		int maxHealth = objectMaxHealth[objects[obj][0]];
		int health = objects[obj][12];
		int barX = 30;
		int barY = screenHeight - 14;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.drawRect(barX, barY, 64, 8);
		graphics.setColor(16711680);
		// Fill width is 64 * health / max. Example: 8192 of 16384 gives 32 pixels.
		graphics.fillRect(barX + 1, barY + 1, 64 * health / maxHealth, 6);
	}

	/**
	 * The box shrinks by one text line for each line under 5. The text is scrolled by messageScroll
	 * lines inside a 5-line clip. An arrow shows while more lines exist than fit.
	 */
	static void showDialog(String text, int x, int y, int side, int lines) {
		if (lines > 5) {
			lines = 5;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int boxBase = 110;
		// Example: with a 14-pixel font and 3 lines, the box is 110 - 2 * 14 = 82 pixels tall.
		int boxH = boxBase - (5 - lines) * Elektra.hud.font.getHeight();
		int boxX = x - 70;
		int boxY = y - boxH - 10;
		graphics.setColor(16777215);
		graphics.fillRoundRect(boxX, boxY, 140, boxH, 30, 30);
		graphics.setColor(0);
		graphics.drawRoundRect(boxX, boxY, 140, boxH, 30, 30);
		graphics.setColor(16777215);
		// Side 1 adds the tail under the left part of the box and side 2 under the right part.
		switch (side) {
		case 1:
			graphics.fillArc(x - 70 - 30, y - 20, 140, 40, 40, 30);
			break;
		case 2:
			graphics.fillArc(x - 70 + 30, y - 20, 140, 40, 110, 30);
			break;
		default:
			break;
		}
		graphics.setColor(0);
		graphics.setClip(boxX, boxY + 5, 140, Elektra.hud.font.getHeight() * 5);
		Elektra.hud.wrapText(text, Elektra.hud.font, boxX + 5,
				boxY + 5 - messageScroll * Elektra.hud.font.getHeight(), 130, 999, 0,
				Elektra.hud.font.getHeight(), 1, false);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (lines < messageLines) {
			graphics.drawImage(Elektra.sprites[1], boxX, boxY + (boxH >> 1) - 8, 17);
		}
	}

	/**
	 * Stores the wrapText result for the page in messageLines, which limits scrolling and decides
	 * whether showDialog draws the arrow.
	 */
	static void measureMessage(int textIndex, int page) {
		messageLines = Elektra.hud.wrapText(buildMessage(textIndex, page), Elektra.hud.font, 0, 0, 130, 999, 0,
				Elektra.hud.font.getHeight(), 3, false);
	}

	/**
	 * Pages are separated by '$' (character 36). Each step finds the next separator. Example:
	 * "A$B$C" gives "A" for page 0 and "B" for page 1.
	 */
	static String buildMessage(int textIndex, int paragraph) {
		String result = "";
		int dollar = 0;
		for (int n = 0; n < paragraph; n++) {
			dollar = Elektra.texts[textIndex].indexOf(36, dollar + 1);
		}
		if (dollar != -1) {
			int nextDollar = Elektra.texts[textIndex].indexOf(36, dollar + 1);
			// Page 0 has no leading separator, so the start index is moved back by one to keep the
			// first character.
			if (dollar == 0) {
				dollar--;
			}
			if (nextDollar == -1) {
				result = Elektra.texts[textIndex].substring(dollar + 1);
			} else {
				result = Elektra.texts[textIndex].substring(dollar + 1, nextDollar);
			}
			flags &= -3;
		} else {
			// With no separator left the result is empty and flag 2 is set, which closes the
			// message on the next update.
			flags |= 2;
		}
		return result;
	}

	/**
	 * Shows frame number frame from a horizontal strip of w-wide frames, centered on cx and cy,
	 * through a clip one frame wide.
	 */
	static void drawStripFrame(int sheet, int w, int h, int cx, int cy, int frame) {
		int left = cx - (w >> 1);
		int top = cy - (h >> 1);
		if (left >= -w && left <= screenWidth && top >= -h && top <= screenHeight) {
			int srcOffset = frame * w;
			if (top < 0) {
				graphics.setClip(left, 0, w, h);
			} else {
				graphics.setClip(left, top, w, h);
			}
			graphics.drawImage(Elektra.sprites[sheet], left - srcOffset, top, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
	}

	// each animation frame holds up to three parts of (sprite frame, dx, dy); -1 marks an unused part
	static void drawAnimFrame(int frame, int x, int y, int align) {
		int base = frame * 9;
		// Unmirrored frames add each part's x offset. Mirrored frames subtract it. Both subtract
		// the y offset.
		if ((align & 1) == 0) {
			if (Elektra.frameDefTable[base] != -1) {
				drawSpriteFrame(
						Elektra.frameDefTable[base],
						x + Elektra.frameDefTable[base + 1],
						y - Elektra.frameDefTable[base + 2],
						align);
			}
			if (Elektra.frameDefTable[base + 3] != -1) {
				drawSpriteFrame(
						Elektra.frameDefTable[base + 3],
						x + Elektra.frameDefTable[base + 4],
						y - Elektra.frameDefTable[base + 5],
						align);
			}
			if (Elektra.frameDefTable[base + 6] != -1) {
				drawSpriteFrame(
						Elektra.frameDefTable[base + 6],
						x + Elektra.frameDefTable[base + 7],
						y - Elektra.frameDefTable[base + 8],
						align);
			}
		} else {
			if (Elektra.frameDefTable[base] != -1) {
				drawSpriteFrame(
						Elektra.frameDefTable[base],
						x - Elektra.frameDefTable[base + 1],
						y - Elektra.frameDefTable[base + 2],
						align);
			}
			if (Elektra.frameDefTable[base + 3] != -1) {
				drawSpriteFrame(
						Elektra.frameDefTable[base + 3],
						x - Elektra.frameDefTable[base + 4],
						y - Elektra.frameDefTable[base + 5],
						align);
			}
			if (Elektra.frameDefTable[base + 6] != -1) {
				drawSpriteFrame(
						Elektra.frameDefTable[base + 6],
						x - Elektra.frameDefTable[base + 7],
						y - Elektra.frameDefTable[base + 8],
						align);
			}
		}
	}

	/**
	 * Five entries per frame in secDefTable: sheet, source x, source y, width, height. Sheets 7, 8
	 * and 9 are drawn from sheet 6.
	 */
	static void drawSpriteFrame(int frame, int x, int y, int align) {
		int base = frame * 5;
		if (Elektra.secDefTable[base] != 7 && Elektra.secDefTable[base] != 8
				&& Elektra.secDefTable[base] != 9) {
			drawImagePart(
					Elektra.secDefTable[base],
					x,
					y,
					Elektra.secDefTable[base + 1],
					Elektra.secDefTable[base + 2],
					Elektra.secDefTable[base + 3],
					Elektra.secDefTable[base + 4],
					align);
			return;
		}
		drawImagePart(
				6,
				x,
				y,
				Elektra.secDefTable[base + 1],
				Elektra.secDefTable[base + 2],
				Elektra.secDefTable[base + 3],
				Elektra.secDefTable[base + 4],
				align);
	}

	static void drawImagePart(int sheet, int x, int y, int ox, int oy, int w, int h, int align) {
		// Align bits 4 or 16 center or right-anchor horizontally. Bits 8 or 32 center or
		// bottom-anchor vertically.
		if ((align & 4) != 0) {
			x -= w >> 1;
		} else if ((align & 16) != 0) {
			x -= w;
		}
		if ((align & 8) != 0) {
			y -= h >> 1;
		} else if ((align & 32) != 0) {
			y -= h;
		}
		// Parts entirely off screen are skipped before any clip work.
		if (x >= screenWidth || y >= screenHeight || x + w < 0 || y + h < 0) {
			return;
		}
		if (y + h > clipBottom) {
			h -= y + h - clipBottom;
		}
		// Unmirrored parts are drawn through a clip window. Mirrored parts are copied into a new
		// image with the mirror transform (2), which allocates an image on every call.
		if ((align & 1) == 0) {
			graphics.setClip(x, y, w, h);
			graphics.drawImage(Elektra.sprites[sheet], x - ox, y - oy, 20);
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Image image = Image.createImage(Elektra.sprites[sheet], ox, oy, w, h, 2);
			graphics.drawImage(image, x, y, 20);
		}
	}

	static void loadTileset() {
		try {
			tileset = Image.createImage("/tileset.png");
		} catch (Exception ignored) {
		}
		// Tiles are taken in row-major order. Example: a 256-pixel sheet holds 8 per row, so tile
		// 10 starts at x 64, y 32.
		int tilesPerRow = tileset.getWidth() / 32;
		for (int i = 0; i < 66; i++) {
			tileImages[i] = Image.createImage(32, 32);
			Graphics tg = tileImages[i].getGraphics();
			int sx = i % tilesPerRow * 32;
			int sy = i / tilesPerRow * 32;
			tg.drawImage(tileset, -sx, -sy, 16 | 4);
		}
		// Only the cut tiles are kept. The full sheet is released.
		tileset = null;
		System.gc();
	}

	static void loadLevelData(String name) {
		int row = 0;
		int col = 0;
		try {
			DataInputStream stream = new DataInputStream(game.getClass().getResourceAsStream(name));
			try {
				// Skips a 79-byte header, plus 3 more bytes for stages 7 and up.
				for (int skip = 0; skip < 79; skip++) {
					stream.readByte();
				}
				if (stage >= 7) {
					for (int skip = 0; skip < 3; skip++) {
						stream.readByte();
					}
				}
				// The data is column-major, 16 bytes per column over 128 columns. If a read fails,
				// the remaining cells keep their values from the previous stage.
				while (col < 128) {
					tileMap[row][col] = stream.readByte();
					row++;
					if (row >= 16) {
						row = 0;
						col++;
					}
				}
			} catch (Exception ignored) {
			} finally {
				stream.close();
			}
		} catch (Exception ignored) {
		}
	}

} // class GameScreen
