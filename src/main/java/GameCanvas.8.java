import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	private static FIFA2005 midlet;

	public static boolean animating;

	private static volatile Thread gameThread;

	private static Image pitchImage;

	private static Image homePlayersImage;

	private static Image awayPlayersImage;

	private static short[] playerSprite;

	public static Image sharedImage;

	private static Image ballImage;

	private static boolean aiControlled;

	private static Image[] splashImages;

	private static Image actorSheet;

	private static byte[] actorFrames;

	private static int[] scratchForces;

	private static byte[] offsetTable = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };

	private static Image cornerflagImage;

	private static byte animFrame;

	private static int[] dirDx = { -2, 0, 2, -2, 0, 2 };

	private static int[] dirDy = { 4, 7, 4, 0, 5, 0 };

	private static int[] dirFrame = { 0, 8, 16, 0, 8, 16 };

	private static int[] dirIndex = { 12, 20, 12, 0, 12, 0 };

	private static int angleIndex;

	private static int angleBase;

	private static int[] angleTable = { 242, 0, 12, 0, 30 };

	private static short[] coordTable = { 310, 288, 311, 289, 1293, 42, 1293, 43 };

	private static int defaultDelay = 20;

	private static int[] ballState;

	private static int phase;

	public static int[][] teamStats;

	private static int activeSide;

	private static short[] drawQueue;

	private static int drawQueueIndex;

	private static int nextFree;

	private static int mapPhase;

	private static byte lastKey;

	private static int frameCounter;

	private static int hudHidden;

	public static int menuIndex;

	public static int mode;

	private static int gameMode;

	private static int stateTimer;

	private static int delayTicks;

	private static byte[] keyMap;

	private static int buttonFlags;

	private static int tickCount;

	private static boolean busy;

	private static int holdTimer;

	public static int[] cameraParams;

	private static int[] sinTable;

	private static Font font;

	private static int fontHeight;

	public static GameEngine engine;

	public static byte[] formsData;

	// -32768 marks a frame boundary in the draw queue ring buffer
	private static void alignRing() {
		// Each queue entry is 4 shorts in an 8000-short ring, so indices step by 4 and wrap at
		// 8000. This walks back to the newest boundary, keeps it in mapPhase, then goes up to 120
		// boundaries further back and restarts playback at the oldest one found.
		short queue[] = drawQueue;
		int i = drawQueueIndex - 4;
		if (i < 0)
			i += 8000;
		while (queue[i + 0] != -32768)
			if ((i -= 4) < 0)
				i += 8000;
		mapPhase = i;
		i = mapPhase - 4;
		if (i < 0)
			i += 8000;
		for (int k = 0, l = 0; k < 120 && i != mapPhase;) {
			if (queue[i + 0] == -32768) {
				nextFree = i;
				k++;
			}
			l += 4;
			if ((i -= 4) < 0)
				i += 8000;
		}
		drawQueueIndex = nextFree;
		lastKey = 2;
		buttonFlags = 0;
	}

	private static void drawGame(Graphics g) {
		// drawQueueIndex must sit on a boundary entry. Its slots 1 and 2 carry the map position
		// for that frame.
		int i = drawQueueIndex;
		short queue[] = drawQueue;
		if (queue[i + 0] != -32768) {
		}
		short mapX = queue[i + 1];
		short mapY = queue[i + 2];
		i = (i + 4) % 8000;
		drawMap(mapX, mapY, g);
		// First pass draws shadows under everything. Kind is the high byte of slot 0 and a
		// vertical offset is the low byte; the shadow frame is the high byte of slot 3.
		for (; queue[i + 0] != -32768; i = (i + 4) % 8000) {
			int kind = queue[i + 0] >> 8 & 255;
			int offset = queue[i + 0] & 255;
			short x = queue[i + 1];
			short y = queue[i + 2];
			g.setClip(0, 0, 176, 208);
			if (kind < 22) {
				int frame = queue[i + 3] >> 8 & 255;
				int drawX = x - 5;
				int drawY = y + offset - 1;
				drawFrame(g, actorSheet, actorFrames, frame, drawX, drawY, false);
			} else if (kind == 22) {
				g.setColor(0x559900);
				g.fillRect(x, y + offset, 6, 3);
			}
		}
		// Second pass draws sprites over all shadows, using the low byte of slot 3 as frame. Even
		// kinds use the home sheet and odd kinds the away sheet.
		for (i = (drawQueueIndex + 4) % 8000; queue[i + 0] != -32768; i = (i + 4) % 8000) {
			int kind = queue[i + 0] >> 8 & 255;
			short x = queue[i + 1];
			short y = queue[i + 2];
			int frame = queue[i + 3] & 255;
			if (kind < 22) {
				x -= playerSprite[frame * 6 + 4];
				y -= playerSprite[frame * 6 + 5];
				if ((kind & 1) == 0)
					drawFrameShort(g, homePlayersImage, playerSprite, frame,
							x, y, false);
				else
					drawFrameShort(g, awayPlayersImage, playerSprite, frame,
							x, y, false);
			} else if (kind == 22) {
				g.setClip(x, y, 6, 6);
				// Shifts the ball strip up so the 6x6 clip shows one frame. For example, bits
				// value 2 with phase 1 gives 2*6+24 = 36 px.
				y -= ((ballState[16] >> 2 & 3) * 6 + 24 * phase);
				g.drawImage(ballImage, x, y, 20);
			} else if (kind >= 23 && kind <= 27) {
				drawPlayerSprite(g, x, y, frame);
			} else if (kind >= 35 && kind <= 38) {
				g.setClip(x - 5, y - 24, 11, 24);
				// animFrame advances on every flag drawn, so the 11 px frame changes every second
				// draw and cycles through 4 frames.
				g.drawImage(cornerflagImage, x - 5
						- ((animFrame++ >> 1 & 3) * 11), y - 24, 20);
			}
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 16);
		g.fillRect(0, 192, 176, 16);
		GameEngine.drawHud(g);
		// Leaves the index on the next frame's boundary. Reaching the newest boundary, or any
		// button in mask 48, ends playback and returns to live play.
		drawQueueIndex = i;
		if (drawQueueIndex == mapPhase || (buttonFlags & 48) != 0) {
			lastKey = 0;
			drawQueueIndex = mapPhase;
			buttonFlags = 0;
		}
	}

	/**
	 * Positions are 16.16 fixed point, so 0x180000 is 24 and 0x9e0000 is 158. Player 0 is placed
	 * directly at x 16 or 48, depending on whether the team is the active side. The other ten only
	 * get action 5 towards (24, 80).
	 */
	private static void layoutTeams(int players[][], int team[]) {
		boolean homeSide = team[0] == activeSide;
		for (int i = 0; i < 11; i++)
			if (i != 0) {
				scratchForces[0] = 0x180000;
				scratchForces[1] = 0x500000;
				applyAction(players[i], team, scratchForces[0], scratchForces[1], 5);
			} else {
				if (homeSide)
					scratchForces[0] = 0x100000;
				else
					scratchForces[0] = 0x300000;
				scratchForces[1] = 0x9e0000;
				setPosition(players[i], scratchForces[0], scratchForces[1]);
				applyAction(players[i], team, scratchForces[0], scratchForces[1], 4);
				players[i][25] = -1;
				players[i][17] = 0;
			}

	}

	private static void drawRotatedFrame(Graphics g, int offsetX, int offsetY) {
		g.setClip(0, 0, 176, 208);
		int k = 0;
		int heading;
		if (gameMode == 18)
			heading = angleTable[angleIndex]
					+ teamStats[activeSide ^ 1][6] * 128 & 255;
		else
			heading = angleTable[angleIndex] & 255;
		int tilt = angleTable[angleBase + 3] & 255;
		while (k < 2) {
			for (int corner = 0; corner < 3; corner++) {
				int dx = dirDx[corner + (k * 3)];
				int dy = dirDy[corner + (k * 3)];
				// sinTable holds 256 steps per turn in 16.16 fixed point; adding 64 gives the
				// cosine.
				int lift = dy * sinTable[tilt & 255] >> 16;
				int reach = dy * sinTable[tilt + 64 & 255] >> 16;
				int rx = -dx * sinTable[heading + 64 & 255]
						+ reach * sinTable[heading & 255];
				int ry = reach * sinTable[heading + 64 & 255] + dx * sinTable[heading & 255];
				rx += 0x2f0000;
				ry += (teamStats[activeSide][6] != 1 ? 15 : 145) << 16;
				dirFrame[corner + 3] = dirFrame[corner] = ((rx + ry) * 3 >> 15) + 95
						- offsetX;
				dirIndex[corner + 3] = ((rx - ry) * 3 >> 17) + 264 - offsetY;
				// The red copy is raised by the tilt lift, at four pixels per unit.
				dirIndex[corner] = dirIndex[corner + 3] - (lift << 2);
			}

			fillQuad(g, dirFrame[3], dirIndex[3], dirFrame[4], dirIndex[4],
					dirFrame[5], dirIndex[5], 0x559900);
			fillQuad(g, dirFrame[0], dirIndex[0], dirFrame[1], dirIndex[1],
					dirFrame[2], dirIndex[2], 0xff0000);
			k++;
		}
	}

	/**
	 * Fills the triangle given by three points, one scanline at a time, with edge x in 16.16 fixed
	 * point. cameraParams is reused as scratch and needs at least 6 ints.
	 */
	private static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3,
			int y3, int color) {
		int pts[] = cameraParams;
		pts[0] = x1;
		pts[1] = y1;
		pts[2] = x2;
		pts[3] = y2;
		pts[4] = x3;
		pts[5] = y3;
		int minY = 0x7fffffff;
		int maxY = 0;
		int top;
		top = 1;
		for (int idx = 1; idx < 6; idx += 2) {
			if (pts[idx] < minY) {
				minY = pts[idx];
				top = idx;
			}
			if (pts[idx] > maxY)
				maxY = pts[idx];
		}

		int left = top;
		int right = top;
		int leftCount = 0;
		int rightCount = 0;
		int leftX = 0;
		int rightX = 0;
		int leftStep = 0;
		int rightStep = 0;
		int y = minY;
		int endY = maxY;
		if (endY > 208)
			endY = 208;
		if (endY > y)
			g.setColor(color);
		while (y < endY) {
			if (leftCount == 0) {
				int startX = pts[left - 1];
				// One edge walks the vertices forward and the other backward from the topmost
				// vertex, and each side takes its next edge when its count runs out.
				left += 2;
				if (left >= 6)
					left = 1;
				leftCount = pts[left] - y;
				if (leftCount > 0)
					leftStep = (pts[left - 1] - startX << 16) / leftCount;
				else
					leftStep = 0;
				// Scanning stops at row 208. Rows above the screen are left to the clip.
				if (pts[left] > 208)
					leftCount = 208 - y;
				leftX = startX << 16;
			}
			if (rightCount == 0) {
				int startX = pts[right - 1];
				right -= 2;
				if (right < 0)
					right = 5;
				rightCount = pts[right] - y;
				if (rightCount > 0)
					rightStep = (pts[right - 1] - startX << 16) / rightCount;
				else
					rightStep = 0;
				if (pts[right] > 208)
					rightCount = 208 - y;
				rightX = startX << 16;
			}
			while (leftCount > 0 && rightCount > 0) {
				g.fillRect(leftX >> 16, y, (rightX >> 16) - (leftX >> 16) + 1, 1);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				y++;
			}
		}

	}

	public void run() {
		Thread.currentThread();
		// Loops until gameThread is cleared. repaint plus serviceRepaints runs paint in this
		// thread, so each pass advances one frame. States 5 and 8 are paced by a 20 ms sleep;
		// other states only yield.
		while (gameThread != null) {
			try {
				if (hudHidden == 5 || hudHidden == 8)
					Thread.sleep(20L);
				Thread.yield();
			} catch (Exception ignored) {
			}
			if (hudHidden == 5 || hudHidden == 8) {
				// A pause request from paint, or the canvas being hidden, opens menu 3 through
				// loading state 1.
				if (animating || !isShown()) {
					animating = false;
					menuIndex = 3;
					mode = 5;
					setState(1);
				}
			} else {
				animating = false;
				if (!isShown()) {
					GameEngine.pausePending = 1;
				}
			}
			repaint();
			serviceRepaints();
			if (hudHidden == 9) {
				stopThread();
				midlet.notifyDestroyed();
			}
		}
	}

	public void hideNotify() {
		stopThread();
	}

	public void showNotify() {
		if (hudHidden == 0 || hudHidden == 9)
			stateTimer = (int) System.currentTimeMillis();
		startThread();
	}

	public void paint(Graphics g) {
		switch (hudHidden) {
		case 0: // '\0'
			drawSplash(g);
			break;

		case 1: // '\001'
			updateLoadingAlt(g);
			break;

		case 2: // '\002'
		case 3: // '\003'
		case 6: // '\006'
			GameEngine.paintMenu(g, buttonFlags);
			buttonFlags = 0;
			break;

		case 4: // '\004'
			updateLoading(g);
			break;

		case 5: // '\005'
		case 8: // '\b'
			if (pitchImage != null) {
				// Mask 64 only sets a flag here; the run loop acts on it on its next pass.
				if ((buttonFlags & 64) != 0) {
					animating = true;
					break;
				}
				// A nonzero lastKey replays queued frames, and value 1 realigns first.
				if (lastKey != 0) {
					if (lastKey == 1)
						alignRing();
					drawGame(g);
				} else {
					updateFrame();
					updateAndRender(g);
				}
			}
			break;
		}
	}

	public static void drawLoadingScreen(Graphics g) {
		g.setColor(0x66bb11);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0x336600);
		g.drawString("Loading...", 88, 104, 33);
	}

	public static void updateLoading(Graphics g) {
		drawLoadingScreen(g);
		// delayTicks counts paints, so the loading screen is shown at least once before the
		// blocking load.
		if (--delayTicks < 0) {
			GameEngine.prepareMatch();
			if (mode != 3 && mode != 6) {
				loadImages(true);
			} else {
				loadImages(false);
				if (aiControlled)
					menuIndex = 8;
				else
					menuIndex = 5;
			}
			setState(menuIndex);
		}
	}

	public static void updateLoadingAlt(Graphics g) {
		drawLoadingScreen(g);
		if (--delayTicks < 0) {
			releaseResources(menuIndex != 3);
			GameEngine.initMenu();
			if (mode == 7) {
				GameEngine.restoreMenu();
			}
			System.gc();
			setState(menuIndex);
		}
	}

	public void keyReleased(int i) {
		// Releasing any key clears all flags, so only the latest press is held.
		buttonFlags = 0;
	}

	public void keyPressed(int i) {
		// Key codes 49, 51, 55, 57, 35 and 42 are the 1, 3, 7, 9, # and * keys, and they count
		// only in states 5 and 8. Masking with 255 maps negative key codes into keyMap, which
		// needs 256 entries.
		if ((i != 49 && i != 51 && i != 55 && i != 57 && i != 35 && i != 42)
				|| hudHidden == 5 || hudHidden == 8)
			buttonFlags = keyMap[i & 255] & 255;
	}

	private static void drawSplash(Graphics g) {
		g.setGrayScale(255);
		g.fillRect(0, 0, 176, 208);
		int startY = 104;
		if (gameMode == 2) {
			g.setGrayScale(64);
			g.setFont(font);
			g.drawString("Official FIFA", 88, startY + 12,
					17);
			g.drawString("licensed product.", 88, startY + fontHeight
					+ 12, 17);
			g.drawString("The FIFA logo", 88, startY + (fontHeight * 2)
					+ 12, 17);
			g.drawString("(C) 1977 FIFA TM.", 88, startY + (fontHeight * 3)
					+ 12, 17);
			startY -= 31;
		}
		g.drawImage(splashImages[gameMode], 88, startY, 3);
		// Each splash shows for 2000 ms. The int subtraction stays correct when the truncated
		// clock wraps.
		if ((int) System.currentTimeMillis() - stateTimer > 2000) {
			stateTimer = (int) System.currentTimeMillis();
			gameMode++;
			if (gameMode == 3) {
				for (int index = 0; index < 3; index++)
					splashImages[index] = null;

				splashImages = null;
				System.gc();
				GameEngine.initMenu();
				setState(2);
			}
		}
	}

	public static void loadForms() {
		// 385 bytes are 7 formations of 5 groups of 11 bytes. Each group is a count followed by up
		// to 5 pairs of 1-based player slot and role.
		formsData = loadBytes("/forms.bin", 385);
	}

	public static void decodeForm(int id, byte data[]) {
		int index = id * 5;
		data[0] = 0;
		for (int group = 0; group < 5; group++) {
			int base = (index + group) * 11;
			byte count = formsData[base + 0];
			for (int i = 0; i < count; i++)
				data[formsData[base + i * 2 + 1] - 1] = (byte) formsData[base
						+ i * 2 + 2];

		}

	}

	/**
	 * 戦術レイアウト
	 */
	private static void buildTables(byte widthTable[][], byte lengthTable[][], int formation, int tactic, int variant, int slot, int offset) {
		int yLines1[] = { 0, 0, 0, 0 };

		int yLine3[] = { 0, 0, 0, 0, 0 };

		int widthPos[][] = new int[3][11];
		int lengthPos[][] = new int[4][11];
		// For each of 11 players, fills column offset + 4*player with 24 widthTable rows and 32
		// lengthTable rows. Length values reach 160, which is past a signed byte, so readers must
		// mask with 255.
		int index = formation * 5;
		int spacing;
		int depth;

		if (variant == 1) {
			yLines1[0] = 6;
			yLines1[1] = 12;
			yLines1[2] = 20;
			yLines1[3] = 27;
			spacing = 0x8;
		} else {
			yLines1[0] = 8;
			yLines1[1] = 15;
			yLines1[2] = 23;
			yLines1[3] = 29;
			spacing = 6;
		}
		if (tactic == 4)
			spacing += 2;
		else if (tactic == 5)
			spacing -= 2;
		int maxDepth = 0;
		for (int group = 0; group < 5; group++) {
			int base = (index + group) * 11;
			if (formsData[base + 0] > maxDepth)
				maxDepth = formsData[base + 0];

		}

		// Crowded lines spread less: a group of 5 or more moves the outer width rows by 2, and one
		// of fewer than 4 by 4.
		if (maxDepth > 4)
			depth = 2;
		else if (maxDepth < 4)
			depth = 4;
		else
			depth = 3;
		yLine3[0] = 8;
		yLine3[1] = 4;
		yLine3[2] = 0;
		yLine3[3] = -2;
		yLine3[4] = -5;
		// yLine3 edits accumulate, so later rows keep earlier values they don't overwrite.
		for (int y = 0; y < 4; y++) {
			if (y == 0) {
				yLine3[2] = -3;
				yLine3[3] = -7;
				yLine3[4] = -9;
			}
			if (y == 1) {
				yLine3[2] = -2;
				yLine3[3] = -5;
				yLine3[4] = -9;
			}
			if (y == 2) {
				yLine3[0] = 5;
				yLine3[1] = 2;
				yLine3[2] = 1;
				yLine3[3] = 0;
			}
			if (y == 3) {
				yLine3[0] = 2;
				yLine3[1] = 1;
			}
			// Row 0 gives 29*160/32 = 145 and row 3 gives 160. Slot 1 mirrors every value as 160 -
			// x.
			int lineScale = (32 - (3 - y)) * 160 / 32;
			if (slot == 1)
				lineScale = 160 - lineScale;
			lengthPos[y][0] = lineScale + 0;
			for (int group = 0; group < 5; group++) {
				int base = (index + group) * 11;
				byte count = formsData[base + 0];
				for (int n = 0; n < count; n++) {
					int lineIndex = yLines1[y] + yLine3[group];
					if (variant == 1) {
						byte role = formsData[base + n * 2 + 2];
						if (role >= 7 && tactic == 3)
							lineIndex -= 4;
						else if (role == 1 || role == 3)
							lineIndex -= 2;
						else if (role == 4 || role == 6)
							lineIndex--;
					}
					if (tactic < 2)
						lineIndex -= tactic - 1 << 1;
					if (lineIndex < 4)
						lineIndex = 4;
					if (lineIndex > 29)
						lineIndex = 29;
					int px = lineIndex * 160 / 32;
					if (slot == 1)
						px = 160 - px;
					lengthPos[y][formsData[base + n * 2 + 1] - 1] = px + 0;
				}

			}

		}

		for (int row = 0; row < 3; row++) {
			int center = 12;
			int centerPx = center * 96 / 24;
			widthPos[row][0] = centerPx + 0;
			for (int group = 0; group < 5; group++) {
				int base = (index + group) * 11;
				byte count = formsData[base + 0];
				for (int n = 0; n < count; n++) {
					int order;
					if (slot == 0)
						order = count - 1 - n;
					else
						order = n;
					int pos;
					// Centers a group in 4 px units (96/24). At spacing 6, four players land at 3,
					// 9, 15, 21 and three at 6, 12, 18.
					if ((count & 1) == 0)
						pos = center + spacing / 2 - (count / 2) * spacing
								+ order * spacing;
					else
						pos = center - ((count - 1) / 2) * spacing
								+ order * spacing;
					if (row == 0)
						pos -= depth;
					if (row == 2)
						pos += depth;
					if (pos < 1)
						pos = 1;
					if (pos > 22)
						pos = 22;
					int posPx = pos * 96 / 24;
					widthPos[row][formsData[base + n * 2 + 1] - 1] = posPx + 0;
				}

			}

		}

		int px1 = 0;
		int py1 = offset;
		do {
			if (px1 >= 11)
				break;
			int py = 0;
			int endX;
			int stepX;
			if (slot == 0) {
				endX = 0;
				stepX = 1;
			} else {
				endX = 31;
				stepX = -1;
			}
			int startPy = widthPos[0][px1];
			int endPy = 0;
			int startX = lengthPos[0][px1];
			int cy = py;
			do {
				if (cy >= 4)
					break;
				widthTable[cy][py1] = (byte) startPy;
				lengthTable[endX][py1] = (byte) startX;
				cy++;
				endX += stepX;
			} while (true);
			int line = 0;
			do {
				if (line >= 3)
					break;
				if (line != 2) {
					startPy = widthPos[line][px1];
					endPy = widthPos[line + 1][px1];
				}
				int startLineX = lengthPos[line][px1];
				int endLineX = lengthPos[line + 1][px1];
				for (int step = 0; step < 8; step++) {
					if (line != 2) {
						// Blends in eighths; for example, 40 to 80 at step 2 gives (240+160)>>3 =
						// 50. The last segment skips width, which is why width gets 24 rows and
						// length 32.
						widthTable[cy][py1] = (byte) (startPy * (8 - step) + endPy
								* step >> 3);
						cy++;
					}
					lengthTable[endX][py1] = (byte) (startLineX * (8 - step) + endLineX
							* step >> 3);
					endX += stepX;
				}

				line++;
			} while (true);
			startPy = widthPos[2][px1];
			startX = lengthPos[3][px1];
			for (int tail = 0; tail < 4; tail++) {
				widthTable[cy][py1] = (byte) startPy;
				lengthTable[endX][py1] = (byte) startX;
				cy++;
				endX += stepX;
			}

			px1++;
			py1 += 4;
		} while (true);
	}

}
