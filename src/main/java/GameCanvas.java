import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class GameCanvas extends Canvas implements Runnable {
  private static FIFA2005 midlet;
  public static boolean soundOn;
  private static volatile Thread gameThread;
  private static short[] pitchMap;
  private static Image pitchImage;
  private static Image homeKitImage;
  private static Image awayKitImage;
  private static short[] playerFrameOffsets;
  private static Image buttonsImage;
  public static Image replayImage;
  public byte animMode;
  public static Image goalImage;
  private static Image goalBitsImage;
  private static byte[] goalBitsData;
  private static Image ballImage;
  private static byte[] markerOffsets;
  private static Image markerImage;
  private static Image arrowImage;
  private static byte[] arrowData;
  public static Image fontImage;
  public static byte[] fontData;
  private static int selectedItem;
  private static boolean repaintNeeded;
  public static int matchPhase;
  private static Image[] logoImages;
  private static Image shadowImage;
  private static byte[] shadowData;
  private static int[] teamGoals;
  private static byte[] playerStateTable;
  private static byte[] setPieceData = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
  private static int[] boxEdges = {325, 348, 82, 103};
  private static int[] cornerFlagX = {98, 673, 1056, 1632};
  private static int[] cornerFlagY = {264, 409, 23, 169};
  private static Image cornerFlagImage;
  private static byte cameraMode;
  private static int[] shakeX = {-2, 0, 2, -2, 0, 2};
  private static int[] frameHeights = {4, 7, 4, 0, 5, 0};
  private static int[] frameOffsets = {0, 8, 16, 0, 8, 16};
  private static int[] frameWidths = {12, 20, 12, 0, 12, 0};
  private static boolean extraTime;
  private static int difficulty;
  private static int controlScheme;
  private static int[] homeBarRect = {248, 0, 12, 0, 30};
  private static int[] awayBarRect = {242, 0, 12, 0, 30};
  private static int[] barSize = {10, 10};
  private static short[] goalPostCoords = {310, 288, 311, 289, 1293, 42, 1293, 43};
  private static int lineSpacing = 20;
  private static byte[] timeText = new byte[10];
  public static boolean[] keysHeld = {false, false, false};
  private static int[] zoneCounts;
  private static int cameraX;
  private static int cameraY;
  private static int mode;
  private static int scrollX;
  private static int scrollY;
  private static int[][] arrowPositions;
  public static int[][] teamStats;
  public static int[][][] playerStates;
  private static byte[][] rowGrid;
  private static byte[][] columnGrid;
  private static byte[][] teamGrids;
  private static int[][] playerOrder;
  private static int[] sortKeys;
  private static byte[] directionBuffer;
  private static int[] distances;
  private static byte[] columnFlags;
  private static int ballOwner;
  private static byte[] rowEdgeMask;
  private static byte[] columnEdgeMask;
  private static byte[] spriteSlots;
  private static short[] drawQueue;
  private static int drawCount;
  private static int ballX;
  private static int ballY;
  private static byte ballFrame;
  public static byte[] readBuffer;
  public static int[] bestTimes;
  private static int ballZ;
  private static int ballSpeedX;
  private static int ballSpeedY;
  private static int ballSpeedZ;
  private static boolean ballInPlay;
  private static boolean ballHeld;
  private static int kickTimer;
  private static int passTarget;
  private static int shotPower;
  private static int shotAngle;
  private static int aimX;
  private static int aimY;
  private static int controlledPlayer;
  private static int nearestPlayer;
  private static int matchTime;
  private static int halfTime;
  private static int restartTimer;
  private static int restartTeam;
  public static int homeScore;
  public static int awayScore;
  private static int throwInX;
  private static int throwInY;
  private static int kickoffSide;
  private static int lastTouch;
  private static int foulTimer;
  private static int foulX;
  private static int foulY;
  private static int[][] cellLists;
  private static int goalTimer;
  private static int goalSide;
  private static int replayIndex;
  private static int replayLength;
  private static int replayStart;
  private static int replayFrame;
  private static int messageTimer;
  private static int messageId;
  private static int tickCount;
  private static int frameCount;
  private static int lastKey;
  public static int menuIndex;
  private static int menuTop;
  private static int stepIndex;
  private static int flashTimer;
  private static int penaltyTaker;
  private static int keeperX;
  private static int keeperY;
  private static int keeperState;
  private static int aiTimer;
  private static int aiTarget;
  private static boolean showRadar;
  private static boolean firstHalf;
  private static boolean goldenGoal;
  private static byte[] keyMap;
  private static int keyPressed;
  private static int keyReleased;
  private static byte[] formationRows = {50, 50, 30, 10, 10, 10, 30, 50};
  private static long randSeed = -739132197L;
  private static int pauseTimer;
  private static int runCounter;
  private static int animCounter;
  private static int halfCount;
  private static int shotsHome;
  private static int shotsAway;
  public static int foulCount;
  private static int possessionTime;
  private static int possessionHome;
  private static int possessionAway;
  private static int cornerTimer;
  private static int cornerSide;
  public static boolean replayMode;
  public static boolean inMatch;
  public static boolean touchControls;
  private static int homeTeam;
  private static int awayTeam;
  public static int homeStrength;
  public static int awayStrength;
  private static boolean awayPressing;
  private static boolean homePressing;
  private static boolean offside;
  private static boolean penaltyAwarded;
  private static int penaltyCount;
  private static boolean penaltyShootout;
  private static int shootoutRound;
  private static int shootoutHome;
  private static int shootoutAway;
  private static byte shootoutTurn;
  private static int celebrationTimer;
  private static int celebrationPlayer;
  private static int cardTimer;
  private static int cardPlayer;
  private static int cardType;
  private static int injuryTimer;
  private static int injuredPlayer;
  private static boolean isDemo;
  private static boolean paused;
  private static boolean settingsLoaded = false;
  public static int[] instructions;
  private static int savedMode;
  private static int frameSkip;
  private static int[] sinTable;
  private static byte[] angleTable;
  private static Player[] soundPlayers;
  private static int currentSound;
  private static byte[] keyDirections = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
  private static String kitCodes = "LBYBGWWRBWWGLWGWBWBWGWRWWBBWRWWB";
  private static Font font;
  private static int fontHeight;
  public static GameEngine engine;
  private static short[] mapData;
  private static Image mapTiles;
  private static Image mapBuffer;
  private static Graphics mapGraphics;
  private static int mapCols;
  private static int mapRows;
  private static int lastMapX;
  private static int lastMapY;
  private static int viewX;
  private static int viewY;
  private static int[] homeFitness = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  private static int[] awayFitness = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  private static int[] walkCycle = {0, 1, 2, 1};
  public static byte[] settingsData;

  public GameCanvas(FIFA2005 owner) {
    midlet = owner;
    setFullScreenMode(true);
    frameSkip = 4;
    stepIndex = 0;
    extraTime = false;
    difficulty = 1;
    controlScheme = 0;
    bestTimes = new int[4];
    for (int i = 0; i < 4; i++) {
      // 1800 hundredths show as "0:18.00" through formatTime.
      bestTimes[i] = 1800;
    }
    instructions = new int[6];
    teamStats = new int[3][31];
    playerStates = new int[2][11][42];
    isDemo = true;
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    loadForms();
    fontHeight = font.getHeight();
    readBuffer = new byte[30];
    keyMap = new byte[256];
    for (int i = 0; i < 256; i++) {
      keyMap[i] = 0;
    }
    engine = new GameEngine(this);
    try {
      // loadSounds catches its own errors, so a failure here comes from the logos. Logos after the
      // failing one stay null.
      loadSounds();
      logoImages = new Image[3];
      logoImages[0] = Image.createImage("/ea.png");
      logoImages[1] = Image.createImage("/fifa.png");
      logoImages[2] = Image.createImage("/globes.png");
    }
    catch (Exception error) {}
    System.gc();
    // Key codes (low byte) to direction and action bit flags
    keyMap['1'] = 5;
    keyMap['3'] = 6;
    keyMap['7'] = 9;
    keyMap['9'] = 10;
    keyMap['2'] = 4;
    keyMap['8'] = 8;
    keyMap['4'] = 1;
    keyMap['6'] = 2;
    keyMap['5'] = 16;
    keyMap['#'] = 16;
    keyMap['*'] = 32;
    // Entries 249 to 255 catch negative key codes by their low byte: -1 lands at 255 and -7 at
    // 249.
    keyMap[250] = 64;
    keyMap[249] = 32;
    keyMap[253] = 1;
    keyMap[252] = 2;
    keyMap[255] = 4;
    keyMap[254] = 8;
    keyMap[251] = 16;
    System.gc();
    mode = 0;
    // Skips 0 to 255 values, taken from the clock, so each run starts at a different point in the
    // sequence.
    for (int r = (int) System.currentTimeMillis() & 0xff; r > 0; r--) {
      nextRandom();
    }
    setState(0);
  }

  public synchronized void startThread() {
    // A second call while the thread runs does nothing. A new thread starts only after stopThread
    // has cleared the field.
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  public synchronized void stopThread() {
    // Only drops the reference. The running thread is not interrupted here.
    gameThread = null;
  }

  // Linear congruential generator
  public static int nextRandom() {
    // The seed is 64-bit and the result keeps bits 16..47, because the lowest bits of this
    // generator repeat in short cycles.
    randSeed = 1103515245L * randSeed + 12345L;
    return (int) (randSeed >> 16);
  }

  /**
   * With full false, the input graphics and the match grids survive, and only images and tables
   * are dropped.
   */
  public static void freeResources(boolean full) {
    releaseMap();
    pitchImage = null;
    pitchMap = null;
    homeKitImage = null;
    awayKitImage = null;
    playerFrameOffsets = null;
    fontData = null;
    fontImage = null;
    goalBitsData = null;
    goalBitsImage = null;
    markerImage = null;
    ballImage = null;
    shadowImage = null;
    shadowData = null;
    cornerFlagImage = null;
    replayImage = null;
    goalImage = null;
    markerOffsets = null;
    playerStateTable = null;
    sinTable = null;
    angleTable = null;
    spriteSlots = null;
    if (full) {
      arrowImage = null;
      arrowData = null;
      arrowPositions = null;
      buttonsImage = null;
      rowGrid = null;
      columnGrid = null;
      teamGrids = null;
      playerOrder = null;
      drawQueue = null;
      zoneCounts = null;
      columnEdgeMask = null;
      rowEdgeMask = null;
      teamGoals = null;
      // Clear the inner rows first so they are released even if something else still holds the
      // outer array.
      if (cellLists != null) {
        cellLists[0] = cellLists[1] = null;
      }
      cellLists = null;
      sortKeys = null;
      directionBuffer = null;
      distances = null;
      columnFlags = null;
    }
    System.gc();
  }

  // Expands one 64-entry row of the angle table: the value grows by step wherever the bit mask is set
  private static void fillAngleRow(byte[] atanData, int start, int offset, int step) {
    int value = start;
    int maskIndex = 16;
    int bit = 7;
    for (int i = 0; i < 64; i++) {
      angleTable[i + offset] = (byte) value;
      if ((atanData[maskIndex] & 1 << bit) != 0) {
        value += step;
      }
      if (--bit < 0) {
        bit = 7;
        maskIndex++;
      }
    }
  }

  // Font data: 256 character-to-glyph entries, then 4 bytes per glyph (width, height, sheet x, sheet y)
  public static int textWidth(byte[] text, int offset, int length) {
    int width = 0;
    for (int i = 0; i < length; i++) {
      int glyph = fontData[text[i + offset] & 0xff] & 0xff;
      if (glyph == 255) {
        glyph = 0;
      }
      // Each glyph advances by its width minus one, so neighbours share a pixel column. Codes
      // mapped to 255 take glyph 0's width.
      width += fontData[(glyph << 2) + 256] - 1;
    }
    return width;
  }

  public static void drawText(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor) {
    // 20 is TOP|LEFT and needs no shift. 17 is TOP|HCENTER and centres. Any other anchor is
    // treated as right-aligned.
    if (anchor != 20) {
      int width = textWidth(text, offset, length);
      if (anchor == 17) {
        x -= width >> 1;
      }
      else {
        x -= width;
      }
    }
    // y is the top of the line. Each glyph is placed bottom-aligned on a baseline offset by byte
    // 305, which lies inside the glyph table.
    int baseline = y + fontData[305];
    for (int i = 0; i < length; i++) {
      int glyph = fontData[text[i + offset] & 0xff] & 0xff;
      if (glyph != 255) {
        int entry = (glyph << 2) + 256;
        int top = baseline - fontData[entry + 1];
        // The clip is left set to the last glyph, so callers must reset it before drawing anything
        // else.
        g.setClip(x, top, fontData[entry], fontData[entry + 1]);
        g.drawImage(fontImage, x - (fontData[entry + 2] & 0xff), top - (fontData[entry + 3] & 0xff), 20);
        x += fontData[entry] - 1;
      }
      else {
        // Unmapped characters draw nothing but still advance like glyph 0.
        x += fontData[256] - 1;
      }
    }
  }

  // Builds a 256-entry 16.16 fixed-point sine table from a quarter wave
  private static void loadSinTable() {
    sinTable = new int[256];
    byte[] raw = readBytes("/sin.bin", 128);
    int index = 0;
    for (int half = 0; half < 2; half++) {
      int step = 2;
      int i = 0;
      int pos = 0;
      while (i < 128) {
        int value;
        if (i == 64) {
          value = 65536;
          step = -step;
        }
        else {
          value = raw[pos] & 0xff | (raw[pos + 1] & 0xff) << 8;
        }
        if (half == 1) {
          value = -value;
        }
        sinTable[index] = value;
        index++;
        i++;
        pos += step;
      }
    }
    raw = null;
    System.gc();
  }

  private static void loadSounds() {
    try {
      soundPlayers = new Player[4];
      soundPlayers[0] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/crowdgol8.wav"), "audio/x-wav");
      soundPlayers[1] = null;
      soundPlayers[2] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle18.wav"), "audio/x-wav");
      soundPlayers[3] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle28.wav"), "audio/x-wav");
      // If any create or prefetch above throws, the remaining players are never prefetched.
      currentSound = -1;
      soundPlayers[0].prefetch();
      // Slot 1 is left empty, so it is the only prefetch that needs a null check.
      if (soundPlayers[1] != null) {
        soundPlayers[1].prefetch();
      }
      soundPlayers[2].prefetch();
      soundPlayers[3].prefetch();
    }
    catch (Exception e) {}
  }

  public static void loadGameData(boolean full) {
    try {
      System.gc();
      pitchImage = Image.createImage("/pitch.png");
      System.gc();
      // System.gc() runs between the large loads to keep peak heap use low. The palette and sheet
      // buffers are dropped as soon as both kit images exist.
      byte[] palettes = readBytes("/playpal.bin", 12360);
      byte[] sheet = readBytes("/players.png", 12881);
      byte[] teamPalettes = readBytes("/teampals.bin", 32);
      System.gc();
      // teamPalettes has 32 entries, so homeTeam and awayTeam must be in 0..31.
      homeKitImage = createPaletteImage(sheet, palettes, 12881, teamPalettes[homeTeam]);
      awayKitImage = createPaletteImage(sheet, palettes, 12881, teamPalettes[awayTeam]);
      palettes = null;
      sheet = null;
      teamPalettes = null;
      System.gc();
      playerFrameOffsets = readShorts("/playoff.bin", 1344);
      // 5832 bytes are 2916 tile indices, exactly 108 columns by 27 rows as passed to initMap.
      pitchMap = readShorts("/pitch.map", 5832);
      initMap(pitchImage, pitchMap, 108, 27);
      System.gc();
      fontData = readBytes("/font.bin", 476);
      fontImage = Image.createImage("/font.png");
      goalBitsData = readBytes("/goalbits.bin", 16);
      goalBitsImage = Image.createImage("/goalbits.png");
      markerImage = Image.createImage("/marker.png");
      ballImage = Image.createImage("/ball.png");
      shadowImage = Image.createImage("/shadows.png");
      shadowData = readBytes("/shadows.bin", 96);
      goalImage = Image.createImage("/goal.png");
      cornerFlagImage = Image.createImage("/cornerflag.png");
      replayImage = Image.createImage("/replay.png");
      markerOffsets = readBytes("/markoff.bin", 60);
      playerStateTable = readBytes("/pstate.bin", 184);
      loadSinTable();
      angleTable = new byte[520];
      byte[] atan = readBytes("/atan.bin", 32);
      // angleTable holds 8 expanded rows of 64 (512 bytes) followed by these 8 bytes copied as
      // they are, 520 in all.
      System.arraycopy(atan, 24, angleTable, 512, 8);
      int i = 0;
      int offset = 0;
      // Each pair atan[i], atan[i+1] gives one row's start value and step.
      while (i < 16) {
        fillAngleRow(atan, atan[i], offset, atan[i + 1]);
        i += 2;
        offset += 64;
      }
      atan = null;
      System.gc();
      spriteSlots = new byte[69];
      for (int j = 0; j < 60; j++) {
        spriteSlots[j] = -1;
      }
      if (full) {
        if (touchControls) {
          arrowImage = Image.createImage("/arw.png");
          arrowData = readBytes("/arrows.bin", 20);
          arrowPositions = new int[4][2];
        }
        else {
          buttonsImage = Image.createImage("/mcb.png");
        }
      }
      if (full) {
        rowGrid = new byte[24][44];
        columnGrid = new byte[32][44];
        teamGrids = new byte[2][384];
        playerOrder = new int[2][11];
        drawQueue = new short[8000];
        zoneCounts = new int[17];
        rowEdgeMask = new byte[24];
        columnEdgeMask = new byte[32];
        teamGoals = new int[2];
        cellLists = new int[2][];
        sortKeys = new int[11];
        directionBuffer = new byte[8];
        distances = new int[11];
        columnFlags = new byte[32];
        // Grids are 24 rows by 32 columns. Only the outer rows and columns get a nonzero edge
        // mask.
        for (int j = 0; j < 24; j++) {
          if (j < 2) {
            rowEdgeMask[j] = -32;
          }
          else if (j > 21) {
            rowEdgeMask[j] = 14;
          }
          else {
            rowEdgeMask[j] = 0;
          }
        }
        for (int j = 0; j < 32; j++) {
          if (j < 4) {
            columnEdgeMask[j] = 56;
          }
          else if (j > 27) {
            columnEdgeMask[j] = -125;
          }
          else {
            columnEdgeMask[j] = 0;
          }
        }
      }
      // These resets are inside the try. If any load above throws, they are skipped and the
      // remaining fields stay as they were.
      homeStrength = 5;
      homePressing = false;
      offside = false;
      awayPressing = false;
      awayStrength = 5;
      penaltyAwarded = false;
    }
    catch (Exception e) {}
    System.gc();
  }

  // Reads little-endian 16-bit values from a resource
  public static short[] readShorts(String name, int length) {
    short[] values;
    try {
      InputStream in = midlet.getClass().getResourceAsStream(name);
      values = new short[length >> 1];
      int index = 0;
      while (index < length >> 1) {
        int offset = 0;
        int remaining = 2;
        while (true) {
          int read = in.read(readBuffer, offset, remaining);
          if (read > 0) {
            remaining -= read;
            offset += read;
          }
          if (remaining <= 0 || read == -1) {
            // Low byte first: bytes 0x34, 0x12 give 0x1234.
            values[index] = (short) (readBuffer[0] & 0xff | (readBuffer[1] & 0xff) << 8);
            index++;
            break;
          }
        }
      }
      in.close();
    }
    catch (Exception e) {
      values = null;
    }
    return values;
  }

  /**
   * Reads until length bytes arrive or the stream ends. Bytes past an early end stay zero, and any
   * exception returns null.
   */
  public static byte[] readBytes(String name, int length) {
    byte[] data;
    try {
      InputStream stream = midlet.openResource(name);
      data = new byte[length];
      int remaining = length;
      int read;
      for (int offset = 0; remaining > 0 && (read = stream.read(data, offset, remaining)) >= 0; offset += read, remaining -= read) {}
      stream.close();
    }
    catch (Exception e) {
      data = null;
    }
    return data;
  }

  // Writes a time given in hundredths of a second as "M:SS.CC"
  private static void formatTime(int hundredths, byte[] out) {
    int minutes = hundredths / 6000;
    int rest = hundredths % 6000;
    out[0] = (byte) ((minutes & 0xf) + 48);
    out[7] = 0;
    for (int i = 6; i >= 1; i--) {
      if (i == 4) {
        out[i] = 46;
      }
      else if (i == 1) {
        out[i] = 58;
      }
      else {
        out[i] = (byte) (rest % 10 + 48);
        rest /= 10;
      }
    }
  }

  private static void initMap(Image tiles, short[] map, int cols, int rows) {
    mapTiles = tiles;
    mapData = map;
    mapCols = cols;
    mapRows = rows;
    // MAX_VALUE makes the first drawMap see a huge scroll and redraw the whole buffer.
    lastMapX = Integer.MAX_VALUE;
    lastMapY = Integer.MAX_VALUE;
    // 192x224 is 12x14 tiles, one tile more than the 11x13 the view needs each way, so partly
    // scrolled tiles are always ready.
    mapBuffer = Image.createImage(192, 224);
    mapGraphics = mapBuffer.getGraphics();
  }

  private static void releaseMap() {
    mapTiles = null;
    mapData = null;
    mapGraphics = null;
    mapBuffer = null;
  }

  // Draws the tile map through a wrapping 192x224 buffer; a scroll of at most one tile only redraws the exposed column and row
  private static void drawMap(int x, int y, Graphics g) {
    // The view is 176x208 and the buffer 192x224, one 16-pixel tile wider and taller. x is held
    // below mapCols*16 - 176 so the extra buffer column never reads past the map; with 108 columns
    // x stays within 0..1551, and with 27 rows y stays within 0..223.
    if (x >= (mapCols << 4) - 176) {
      x = (mapCols << 4) - 176 - 1;
    }
    if (x < 0) {
      x = 0;
    }
    if (y >= (mapRows << 4) - 208) {
      y = (mapRows << 4) - 208 - 1;
    }
    if (y < 0) {
      y = 0;
    }
    int left = x;
    int top = y;
    Graphics buffer = mapGraphics;
    // The buffer wraps around, so a map pixel always lands at its position modulo 192x224,
    // whatever was drawn before.
    int bufferX = left % 192;
    int bufferY = top % 224;
    int dx = left - lastMapX;
    int dy = top - lastMapY;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int tileX = bufferX >> 4 << 4;
    int tileY = bufferY & ~0xf;
    // A move of at most one tile each way only exposes one new column and one new row. Anything
    // larger, including the first call after initMap, redraws the whole buffer below.
    if (dx <= 16 && dy <= 16) {
      if (left >> 4 != lastMapX >> 4) {
        int drawX = bufferX >> 4 << 4;
        int drawY = bufferY & ~0xf;
        int cell = (top >> 4) * mapCols + (left >> 4);
        // When moving right, the new column is the 12th visible one: 11 tiles (176 pixels) past
        // the left edge, wrapped into the buffer.
        if (left > lastMapX) {
          drawX += 176;
          if (drawX >= 192) {
            drawX -= 192;
          }
          cell += 11;
        }
        // Start one row above, because the loop adds mapCols before each read. The column's 14
        // tiles then begin at the top row.
        int index = cell - mapCols;
        for (int count = 14; count > 0; count--) {
          int tileOffset = mapData[index += mapCols] << 4;
          buffer.setClip(drawX, drawY, 16, 16);
          // The tile sheet is one column of 16x16 tiles. Tile n is drawn shifted up by n*16 and
          // clipped to its cell.
          buffer.drawImage(mapTiles, drawX, drawY - tileOffset, 20);
          drawY += 16;
          if (drawY >= 224) {
            drawY = 0;
          }
        }
      }
      if (top >> 4 != lastMapY >> 4) {
        int drawX = bufferX >> 4 << 4;
        int drawY = bufferY & ~0xf;
        int cell = (top >> 4) * mapCols + (left >> 4);
        // When moving down, the new row is 13 tiles (208 pixels) below the top, wrapped into the
        // buffer.
        if (top > lastMapY) {
          drawY += 208;
          if (drawY >= 224) {
            drawY -= 224;
          }
          cell += 13 * mapCols;
        }
        // Step back one because the loop pre-increments before each of the 12 reads.
        cell--;
        for (int count = 12; count > 0; count--) {
          int tileOffset = mapData[++cell] << 4;
          buffer.setClip(drawX, drawY, 16, 16);
          buffer.drawImage(mapTiles, drawX, drawY - tileOffset, 20);
          drawX += 16;
          if (drawX >= 192) {
            drawX = 0;
          }
        }
      }
    }
    else {
      // Full redraw of all 12x14 buffer cells, starting at the wrapped, tile-aligned corner.
      for (int column = 0; column < 12; column++) {
        int index = (top >> 4) * mapCols + (left >> 4) + column - mapCols;
        for (int count = 14; count > 0; count--) {
          int tileOffset = mapData[index += mapCols] << 4;
          buffer.setClip(tileX, tileY, 16, 16);
          buffer.drawImage(mapTiles, tileX, tileY - tileOffset, 20);
          tileY += 16;
          if (tileY >= 224) {
            tileY = 0;
          }
        }
        tileX += 16;
        if (tileX >= 192) {
          tileX = 0;
        }
      }
    }
    // Four copies of the buffer cover the wrap seams, so the screen shows one continuous view
    // whatever bufferX and bufferY are.
    g.drawImage(mapBuffer, -bufferX, -bufferY, 20);
    g.drawImage(mapBuffer, -bufferX + 192, -bufferY, 20);
    g.drawImage(mapBuffer, -bufferX, -bufferY + 224, 20);
    g.drawImage(mapBuffer, -bufferX + 192, -bufferY + 224, 20);
    // Later calls measure their scroll distance against this position.
    lastMapX = left;
    lastMapY = top;
  }
}
