import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable {

	private static byte[] dataBytes;
	private static int frameDelay;
	private static int counter;
	private static int tick;
	public static int errorFlag;
	private static boolean paused;
	private static long lastTime;
	private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud", "explosive", "door"};
	private static long frameTime;
	public static byte[] mapPointer = new byte[16];
	public static int gameMode;
	private static StringBuffer textBuffer = new StringBuffer();
	public static int[] playerState;
	public static int[] itemCounts;
	public static int weaponFrame;
	public static int progress;
	public static int level;
	private static int startRoom;
	private static int layerCount;
	private static int[] layerWidths;
	private static int[] layerHeights;
	private static byte[][] layers;
	private static byte[][] layerDefs;
	private static int mapStride;
	private static int mapHeight;
	private static byte[] mapTiles;
	private static int mapIndex;
	private static byte[] levelFlags;
	private static byte[] objectFlags;
	private static int[] tempValues;
	private static int[] slotValues;
	private static boolean levelDone;
	// weapon index, flags, and one more value
	private static int[] weaponState;
	private static boolean canFire;
	private static int[] markers;
	private static int stepCount;
	private static int[] pointList;
	private static byte[] byteTable;
	private static int enemyCount;
	private static int activeCount;
	// 25 ints per enemy
	private static int[] enemies;
	private static boolean eventActive;
	private static int[] rect;
	private static boolean silentHit;
	private static int pendingCount;
	private static int[] particles;
	private static int attackTimer;
	// six bytes per level: layer count, tile set, ...
	private static byte[] levelTable;
	private static int scrollX;
	private static int angle;
	private static int[] colOffsets;
	private static int[] anchor;
	private static int[] roomInfo;
	private static int eventCount;
	private static int[] events;
	private static int[] eventData;
	// eight ints per warp point
	private static int[] warps;
	private static int warpCount;
	private static int warpTarget;
	private static int idleTimer;
	private static int cooldown;
	private static boolean ready;
	private static int shakeAmount = 0;
	private static byte[] tileSet;
	private static byte[] groundTypes;
	// per ground type: 1 = floor, 2 = floor from below, 4 = wall
	private static byte[] tileFlags = {0, 5, 3, 3, 3, 3, 3, 3};
	private static int[] buttonState;
	private static byte[] tileClasses;
	private static int[] hints;
	private static int[] hints2;
	private static int hintCount;
	private static byte[] scriptCode;
	public static byte[] conversations;
	private static int[] actionMask;
	// six bytes per item; bytes 1 and 2 give the level range
	private static byte[] itemData;
	// five values per weapon: frame, -, damage, ammo slot, sound
	private static int[] weaponTable = {7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 6, 10, 10, 500, 26, 4};
	private static int[] badTable;
	private static int[] modeData;
	private static int menuSelX;
	private static int modeCounter;

	private static void loadStage(int stage) {
		try {
			switch (stage) {
				case 0:
					(playerState = new int[20])[0] = 2560;
					playerState[1] = 2560;
					// Width 496 and height 1008 stay just under 2 and 4 tiles (512 and 1024).
					playerState[2] = 496;
					playerState[3] = 1008;
					playerState[12] = 1;
					playerState[13] = 0;
					playerState[17] = 1000;
					(weaponState = new int[3])[0] = 0;
					weaponState[1] = 0;
					weaponState[2] = 0;
					buttonState = new int[8];
					hints = new int[6];
					for (int i = 0; i < 6; i++) {
						hints[i] = 0;
					}
					hints2 = new int[48];
					for (int i = 0; i < 48; i++) {
						hints2[i] = 0;
					}
					hintCount = 0;
					hints[0] = -1;
					itemCounts = new int[32];
					enemyCount = 0;
					activeCount = 0;
					enemies = new int[1000];
					tempValues = new int[100];
					slotValues = new int[28];
					particles = new int[480];
					pointList = new int[48];
					byteTable = new byte[120];
					markers = new int[8];
					eventActive = false;
					silentHit = false;
					rect = new int[4];
					roomInfo = new int[10];
					events = new int[128];
					eventData = new int[256];
					eventCount = 0;
					warps = new int[64];
					warpCount = 0;
					colOffsets = new int[2];
					anchor = new int[2];
					badTable = ResourceLoader.loadInts("/bad.bin");
					conversations = ResourceLoader.loadBytes("/conv.bin");
					itemData = ResourceLoader.loadBytes("/itm.bin");
					tileClasses = ResourceLoader.loadBytes("/ct.bin");
					// Modes 0 and 4 get modeData, and modes 2 and 5 reset modeCounter.
					switch (gameMode) {
						case 0:
						case 4:
							modeData = new int[14];
							return;
						case 1:
							return;
						case 2:
						case 5:
							modeCounter = 0;
							break;
						default:
							break;
					}
					return;
				case 1:
					{
						int levelNo = level;
						layers = new byte[16][];
						layerWidths = new int[16];
						layerHeights = new int[16];
						layerDefs = new byte[16][];
						levelFlags = new byte[32];
						for (int i = 0; i < 32; i++) {
							levelFlags[i] = 0;
						}
						objectFlags = new byte[64];
						for (int i = 0; i < 64; i++) {
							objectFlags[i] = 0;
						}
						layerCount = 0;
						int tableOffset = levelNo * 6;
						// A missing layer file is skipped and layerCount counts only loaded ones,
						// so the layers stay packed from index 0. At most 16 fit.
						for (int part = 0; part < levelTable[tableOffset]; part++) {
							layers[layerCount] = ResourceLoader.loadBytes(new StringBuffer().append("/l").append(levelNo).append(part).append(".bin")
									.toString());
							if (layers[layerCount] != null) {
								layerWidths[layerCount] = layers[layerCount][0] & 0xff;
								layerHeights[layerCount] = layers[layerCount][1] & 0xff;
								layerDefs[layerCount] = ResourceLoader.loadBytes(new StringBuffer().append("/l").append(levelNo).append(part).append(".d")
										.toString());
								layerCount++;
							}
						}
						tileSet = ResourceLoader.loadBytes(new StringBuffer().append("/tiles").append(levelTable[tableOffset + 1]).append(".tt").toString());
						// levels without their own script fall back to the first one
						if (ResourceLoader.getSize(new StringBuffer().append("/sc").append(levelNo).append(".bin").toString()) == -1) {
							scriptCode = ResourceLoader.loadBytes("/sc0.bin");
							return;
						}
						scriptCode = ResourceLoader.loadBytes(new StringBuffer().append("/sc").append(levelNo).append(".bin").toString());
						return;
					}
				case 2:
					{
						int offset = 0;
						for (int item = 0; item < 27; item++) {
							// Bytes 1 and 2 bound the levels as start <= level < end.
							if (itemData[offset + 1] <= level && itemData[offset + 2] > level) {
								addItem(item);
							}
							offset += 6;
						}
						weaponFrame = 7;
						return;
					}
				case 3:
					groundTypes = ResourceLoader.loadBytes("/ground.bin");
					break;
				default:
					break;
			}
			return;
		} catch (Exception e) {
			errorFlag = 1;
			return;
		} catch (OutOfMemoryError e) {
			errorFlag = 1;
			return;
		} catch (Error e) {
			errorFlag = 1;
			return;
		}
	}

	private static void applyAction(int action) {
		switch (action) {
			case 0:
				playerState[8] = 0;
				startAnimation(playerState, 0, 0);
				idleTimer = 0;
				break;
			case 1:
				startAnimation(playerState, 0, 2);
				break;
			case 3:
				attackTimer = 0;
				if (playerState[13] != 27) {
					playerState[15] = playerState[13];
					playerState[16] = playerState[8];
					startAnimation(playerState, 0, 4);
					break;
				}
				startAnimation(playerState, 0, 75);
				break;
			case 4:
				attackTimer = 0;
				playerState[15] = 0;
				// A horizontal speed under 64 in either direction picks animation 77.
				if (playerState[8] < 64 && playerState[8] > -64) {
					startAnimation(playerState, 0, 77);
					break;
				}
				startAnimation(playerState, 0, 10);
				break;
			case 5:
				startAnimation(playerState, 0, 121);
				playerState[9] = 0;
				break;
			case 6:
				startAnimation(playerState, 0, 20);
				break;
			case 7:
				startAnimation(playerState, 0, 22);
				break;
			case 8:
			case 35:
				startAnimation(playerState, 0, 24);
				break;
			case 9:
				playerState[8] = 0;
				playerState[9] = 0;
				startAnimation(playerState, 0, 115);
				break;
			case 10:
			case 17:
			case 19:
				cooldown = 0;
				playerState[8] = 0;
				playerState[9] = 0;
				startAnimation(playerState, 0, 37);
				break;
			case 11:
			case 20:
			case 28:
			case 36:
			case 43:
			case 45:
				playerState[8] = 0;
				playerState[9] = 0;
				startAnimation(playerState, 0, 111);
				break;
			case 15:
				colOffsets[0] = playerState[0];
				colOffsets[1] = playerState[1];
				playerState[8] = 0;
				playerState[9] = 0;
				startAnimation(playerState, 0, 127);
				break;
			case 16:
				angle = 32768;
				scrollX = 3072;
				startAnimation(playerState, 0, 127);
				break;
			case 18:
				if (playerState[6] == 77) {
					startAnimation(playerState, 0, 81);
				} else {
					startAnimation(playerState, 0, 101);
				}
				playerState[9] = 0;
				break;
			case 21:
				{
					setSize(playerState[2], 640);
					playerState[15] = playerState[13];
					playerState[16] = playerState[8];
					if (playerState[12] == -1) {
						playerState[8] -= 32;
						// The speed is pushed further in the facing direction and kept at a
						// magnitude of 96 to 128. Right at 50 becomes 82, then 96.
						if (playerState[8] > -96) {
							playerState[8] = -96;
						} else if (playerState[8] < -128) {
							playerState[8] = -128;
						}
					} else {
						playerState[8] += 32;
						if (playerState[8] < 96) {
							playerState[8] = 96;
						} else if (playerState[8] > 128) {
							playerState[8] = 128;
						}
					}
					startAnimation(playerState, 0, 117);
					break;
				}
			case 22:
				startAnimation(playerState, 0, 12);
				playerState[17] = 0;
				playerState[8] = 0;
				playerState[9] = 0;
				break;
			case 23:
				startAnimation(playerState, 0, 16);
				playerState[17] = 0;
				playerState[8] = 0;
				playerState[9] = 0;
				break;
			case 24:
				cooldown = 40;
				break;
			case 25:
				{
					setSize(playerState[2], 640);
					startAnimation(playerState, 0, 65);
					break;
				}
			case 26:
				startAnimation(playerState, 0, 61);
				break;
			case 27:
				playerState[15] = playerState[13];
				playerState[16] = playerState[8];
				startAnimation(playerState, 0, 79);
				break;
			case 29:
				cooldown = 10;
				break;
			case 31:
				if (canFire) {
					startAnimation(playerState, 0, 103);
				}
				break;
			case 32:
				playerState[8] = 0;
				startAnimation(playerState, 0, 133);
				break;
			case 33:
				startAnimation(playerState, 0, 129);
				break;
			case 34:
				startAnimation(playerState, 0, 131);
				break;
			case 37:
				// Each warp takes eight ints, so warpTarget << 3 is its start.
				playerState[0] = warps[warpTarget << 3];
				playerState[1] = warps[(warpTarget << 3) + 1];
				roomInfo[9] = warps[(warpTarget << 3) + 2];
				playerState[8] = 0;
				playerState[9] = 0;
				if (playerState[13] != 3) {
					startAnimation(playerState, 0, 111);
				}
				break;
			case 38:
				playerState[9] = 0;
				playerState[8] = 0;
				stopEffects();
				startAnimation(playerState, 0, 139);
				break;
			case 39:
				colOffsets[0] = playerState[0];
				colOffsets[1] = playerState[1] - playerState[3];
				playerState[15] = 0;
				startAnimation(playerState, 0, 141);
				attackTimer = 0;
				break;
			case 40:
				startAnimation(playerState, 0, 135);
				break;
			case 41:
				// Leaving action 6 shifts the player by half its width against its facing.
				if (playerState[13] == 6) {
					if (playerState[12] == 1) {
						playerState[0] -= playerState[2] >> 1;
					} else {
						playerState[0] += playerState[2] >> 1;
					}
				}
				startAnimation(playerState, 0, 10);
				break;
			case 42:
				cooldown = 15;
				startAnimation(playerState, 0, 126);
				break;
			case 44:
				{
					playerState[8] = 0;
					playerState[9] = 0;
					setSize(896, 1008);
					startAnimation(playerState, 0, 143);
					applyPhase(14);
					break;
				}
			default:
				break;
		}
		// The action is stored only after the switch, so cases that read playerState[13] (3, 21,
		// 27, 37, 41) see the previous action.
		playerState[13] = action;
	}

	private static void resetGame() {
		levelDone = false;
		hints[0] = 0;
		shakeAmount = 0;
		menuSelX = -1;
		loadState();
		playerState[2] = 496;
		playerState[3] = 1008;
		playerState[8] = 0;
		playerState[9] = 0;
		playerState[12] = 1;
		applyAction(0);
		setAnimationFrame(playerState, 0, 0);
		ready = true;
		weaponState[0] = 0;
		weaponState[1] = 0;
		weaponState[2] = 0;
		eventActive = false;
		weaponFrame = 7;
		pendingCount = 0;
		stepCount = 0;
		enemyCount = 0;
		activeCount = 0;
		mapTiles = loadMap(mapIndex);
		loadMonsters(startRoom);
	}

	private static void fireWeapon() {
		int aim = 64;
		if (playerState[12] == 1) {
			if ((weaponState[1] & 4) != 0) {
				aim = 32;
			}
		} else {
			aim = 192;
			if ((weaponState[1] & 4) != 0) {
				aim = 224;
			}
		}
		int frame = weaponTable[weaponState[0] * 5];
		// Weapon 0 uses no ammo, so only higher weapons are charged.
		if (weaponState[0] > 0) {
			int slot = weaponTable[weaponState[0] * 5 + 3];
			// A count of 1 means this is the last shot. The count is zeroed and the weapon steps
			// down until it finds one with ammo or reaches weapon 0.
			if (itemCounts[slot] <= 1) {
				// out of ammo: fall back to the next weapon that still has some
				itemCounts[slot] = 0;
				setFlag(slot + 128, false);
				do {
					weaponState[0]--;
					slot = weaponTable[weaponState[0] * 5 + 3];
				} while (itemCounts[slot] <= 0 && weaponState[0] > 0);
				// From here the shot uses the fallback weapon's frame, ammo slot, damage and
				// sound.
				weaponFrame = frame = weaponTable[weaponState[0] * 5];
			}
			itemCounts[slot]--;
		}
		applyPhase(frame);
		// Weapon 3 fires a projectile, and every other weapon hits at once.
		if (weaponState[0] == 3) {
			int offsetY = 0;
			int x = playerState[0] + 400;
			if ((weaponState[1] & 4) != 0) {
				offsetY = -250;
			} else if (playerState[13] == 0 || playerState[13] == 1) {
				offsetY = 50;
			}
			if (playerState[12] == -1) {
				x -= playerState[2] + 250;
			}
			spawnProjectile(506, x, playerState[1] - playerState[3] + 128 + offsetY, aim);
		} else {
			int originX = playerState[0];
			int originY = playerState[1] - playerState[3] + 128;
			int aimAngle = aim;
			int y = originY;
			int x = originX;
			int target = -1;
			int bestDistance = 16777215;
			int[] list = enemies;
			int offset = 0;
			// pick the nearest hittable enemy within the aiming cone
			for (int n = 0; n < enemyCount; n++) {
				// Only enemies with flag bit 2 set and action 0 or 1 can be targeted.
				if ((list[offset + 13] == 0 || list[offset + 13] == 1) && (list[offset + 20] & 2) != 0) {
					int distX;
					int dx = distX = list[offset] - x;
					if (distX < 0) {
						distX = -distX;
					}
					int distY;
					int dy = distY = list[offset + 1] - (list[offset + 3] >> 1) - y;
					if (distY < 0) {
						distY = -distY;
					}
					// Angles are compared modulo 256. A target counts when its direction lies
					// within 22 of the aim. With aim 64, a direction of 50 gives 36 and hits,
					// while 90 gives 252 and misses. Both axes must also be under 5120 (20 tiles),
					// and the nearest by dx+dy wins.
					if (distX < 5120 && distY < 5120 && (aimAngle + 22 - RandomSource.atan2(dx, -dy) & 0xff) < 44 && distX + distY < bestDistance) {
						bestDistance = distX + distY;
						target = n;
					}
				}
				offset += 25;
			}
			if (target != -1) {
				damageSprite(target * 25, weaponTable[weaponState[0] * 5 + 2]);
			}
		}
		SoundPlayer.play(weaponTable[weaponState[0] * 5 + 4]);
	}

	private static int damagePlayer(int amount) {
		// While mapPointer[2] is nonzero, no damage is taken.
		if (mapPointer[2] != 0) {
			return 0;
		}
		playerState[17] -= amount;
		// Health is clamped at 0, and 1 is returned only for this fatal hit.
		if (playerState[17] <= 0) {
			playerState[17] = 0;
			if ((actionMask[playerState[13]] & 0x80) != 0) {
				applyAction(41);
			} else {
				applyAction(22);
			}
			SoundPlayer.play(2);
			RandomSource.shake(200);
			return 1;
		}
		// silentHit mutes only non-fatal hits. A fatal hit always plays its sound and shake.
		if (!silentHit) {
			SoundPlayer.play(2);
			RandomSource.shake(200);
		}
		return 0;
	}

	private static boolean setSize(int w, int h) {
		playerState[2] = w;
		playerState[3] = h;
		return true;
	}

	private static int followGround(int[] obj, int offset) {
		int result = 0;
		int x = obj[offset];
		int y = obj[offset + 1];
		// The object has entered a new column. Try to step up onto the tile above, then stand on
		// this tile, then step down onto the tile below. If this tile is solid with no floor, go
		// back to the previous position.
		if (x >> 8 != obj[offset + 10] >> 8) {
			int restore = 1;
			int above = mapTiles[((y >> 8) - 1) * mapStride + (x >> 8) + 2] & 0xff;
			if ((tileFlags[groundTypes[above]] & 2) != 0) {
				obj[offset + 1] = (y >> 8 << 8) - 256 + slopeHeight(above, x & 0xff);
				restore = 0;
			} else {
				int here = mapTiles[(y >> 8) * mapStride + (x >> 8) + 2] & 0xff;
				if (tileFlags[groundTypes[here]] == 0) {
					int below = mapTiles[((y >> 8) + 1) * mapStride + (x >> 8) + 2] & 0xff;
					if ((tileFlags[groundTypes[below]] & 1) != 0) {
						obj[offset + 1] = (y >> 8 << 8) + 256 + slopeHeight(below, x & 0xff);
						restore = 0;
					} else {
						// Nothing to stand on below, so 128 tells the caller the object is
						// falling.
						result = 128;
						restore = 0;
					}
				} else if ((tileFlags[groundTypes[here]] & 1) != 0) {
					obj[offset + 1] = (y >> 8 << 8) + slopeHeight(here, x & 0xff);
					restore = 0;
				}
			}
			if (restore != 0) {
				obj[offset] = obj[offset + 10];
				obj[offset + 1] = obj[offset + 11];
			}
		} else {
			int here = mapTiles[(y >> 8) * mapStride + (x >> 8) + 2] & 0xff;
			if ((tileFlags[groundTypes[here]] & 1) != 0) {
				obj[offset + 1] = (y >> 8 << 8) + slopeHeight(here, x & 0xff);
			} else {
				result = 128;
			}
		}
		return result;
	}

	private static boolean collideWalls(int[] obj, int offset) {
		boolean hit = false;
		int x = obj[offset];
		int y = obj[offset + 1];
		// The right edge is one unit in, so a box ending exactly on a tile boundary does not touch
		// the next column.
		int edgeX = x + (obj[offset + 2] >> 1) - 1;
		int bottom;
		// Scan from the head row down to just above the feet. Below the map, the scan stops at the
		// map's last row.
		if (y > mapHeight << 8) {
			bottom = mapHeight << 8;
		} else {
			bottom = y - 10;
		}
		// first the right edge, then the left one
		for (int side = 0; side < 2; side++) {
			int row = y - obj[offset + 3] >> 8;
			int col = edgeX >> 8;
			while (row << 8 < bottom) {
				// Tile bytes start two bytes into the map array, so every lookup adds 2.
				int tile = mapTiles[row * mapStride + col + 2] & 0xff;
				if ((tileFlags[groundTypes[tile]] & 4) == 0) {
					// Tile 13 blocks only an object moving toward it, and only up to the tile
					// centre. Width 496 at column 10 gives a limit of 2560 + 128 - 248 = 2440.
					if (tile == 13) {
						if (side == 0) {
							if (obj[offset + 8] > 0) {
								int limit = (col << 8) + 128 - (obj[offset + 2] >> 1);
								if (obj[offset] > limit) {
									obj[offset] = limit;
									hit = true;
								}
							}
						} else if (obj[offset + 8] < 0) {
							int limit = (col + 1 << 8) - 1 - 128 + (obj[offset + 2] >> 1);
							if (obj[offset] < limit) {
								obj[offset] = limit;
								hit = true;
							}
						}
					}
					row++;
					continue;
				}
				if (side == 0) {
					obj[offset] = (col << 8) - 1 - (obj[offset + 2] >> 1);
				} else {
					obj[offset] = (col + 1 << 8) + (obj[offset + 2] >> 1);
				}
				hit = true;
				break;
			}
			// The left edge is scanned only when the right edge found nothing.
			if (hit) {
				return hit;
			}
			edgeX = x - (obj[offset + 2] >> 1);
		}
		return hit;
	}

	private static int checkTiles(int[] obj, int offset) {
		int result = 0;
		int x = obj[offset];
		int y = obj[offset + 1];
		int posX = x;
		int posY = y;
		int top = y - obj[offset + 3] >> 8 << 8;
		int previousX = obj[offset + 10];
		// A head row at or beyond the map height returns 256 before any lookup.
		if (top >> 8 >= mapHeight) {
			return 256;
		}
		int topTile = mapTiles[(top >> 8) * mapStride + (previousX >> 8) + 2] & 0xff;
		if (tileClasses[topTile] == 16) {
			anchor[1] = top + 128;
			result = 32;
		}
		// Tile 13 at the head replaces a class-16 result with 16 and also fixes anchor[0] to the
		// tile centre.
		if (topTile == 13) {
			anchor[1] = top + 128;
			anchor[0] = (previousX >> 8 << 8) + 128;
			result = 16;
		}
		if (obj[offset + 9] > 0) {
			int tile;
			// Feet below the map read as tile 0.
			if (posY >> 8 >= mapHeight) {
				tile = 0;
			} else {
				tile = mapTiles[(posY >> 8) * mapStride + (posX >> 8) + 2] & 0xff;
			}
			if (groundTypes[tile] == 1) {
				obj[offset + 1] = posY >> 8 << 8;
				result = 4;
			} else {
				switch (groundTypes[tile]) {
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						obj[offset + 1] = (posY >> 8 << 8) + slopeHeight(tile, posX);
						result = 4;
						break;
					default:
						break;
				}
			}
			// Tiles 12 and 207 return 68 instead of 4.
			if (tile == 12 || tile == 207) {
				result = 68;
			}
		} else if (obj[offset + 9] < 0) {
			int row = top >> 8;
			if (obj[offset + 11] - obj[offset + 2] >> 8 != row) {
				for (int col = posX - (obj[offset + 2] >> 1) >> 8; col << 8 < posX + (obj[offset + 2] >> 1); col++) {
					int tile = mapTiles[row * mapStride + col + 2] & 0xff;
					if ((tileFlags[groundTypes[tile]] & 4) != 0) {
						// head bumped into a solid tile
						obj[offset] = obj[offset + 10];
						obj[offset + 1] = (row + 1 << 8) + obj[offset + 3];
						obj[offset + 9] = 0;
						return 2;
					}
					// Tiles 195 and 196 push the object sideways only when it has no horizontal
					// speed.
					if (tile == 195 && result != 32) {
						if (obj[offset + 8] == 0) {
							obj[offset] = (col + 1 << 8) + (obj[offset + 2] >> 1);
							return result;
						}
					} else if (tile == 196 && result != 32 && obj[offset + 8] == 0) {
						obj[offset] = (col << 8) - (obj[offset + 2] >> 1) - 1;
						return result;
					}
				}
				return result;
			}
		}
		return result;
	}
}
