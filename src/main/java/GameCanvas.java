/*
 * Runs a football match, a penalty shootout and four training drills on a 176 by 208 canvas.
 * startThread, called from showNotify, runs a loop that repaints; paint dispatches on screenState,
 * and on the match screens (5 and 8) each frame calls updateFrame and then updateAndRender.
 * updateFrame moves the ball, the keepers, each team's controlled player and the team AI.
 * updateAndRender advances the stoppage modes, eases the camera, depth-sorts sprites through
 * spriteSlots, draws them and appends them to the drawQueue ring that replays read back. Players
 * are int[42] records driven through applyAction states from playerStateTable, with one movement
 * bit per player in activeMask. Before the first match frame, loadGameData must have loaded the
 * assets and grids, and setState(5) or setState(8) must have reset the ball and both teams.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas that keeps all match state in static fields, so every instance shares one match.
 * Positions, ball coordinates and heights are 16.16 fixed point (">> 16" gives whole pitch units)
 * on a pitch 96 pixels wide and 160 tall, so 48 << 16 (3145728) and 80 << 16 (5242880) are the
 * centre spot; 3145728 is also the x that splits the two halves, and 131072 is 2 << 16. Angles
 * run 0..255 into sinTable, and "+ 64 & 255" gives the quarter-turn (cosine) entry.
 */
class GameCanvas extends Canvas implements Runnable {
  /**
   * Owning application: resources are opened through it, and run calls notifyDestroyed on it once
   * screenState reaches 9.
   */
  private static FIFA2005 midlet;
  /**
   * Set by paint when the pause bit (64) arrives on a match screen; run clears it and moves to the
   * unloading screen with mode 5 and menuIndex 3.
   */
  public static boolean pauseRequested;
  /**
   * run keeps looping only while this is non-null, so stopThread ends the loop after its current
   * pass; volatile so the loop sees a change made from another thread.
   */
  private static volatile Thread gameThread;
  /**
   * Tile numbers for the pitch, read from 5832 bytes as 2916 little-endian shorts, which is the
   * 108 columns by 27 rows given to initMap.
   */
  private static short[] pitchMap;
  private static Image pitchImage;
  private static Image homeKitImage;
  private static Image awayKitImage;
  /**
   * Six shorts per sprite frame: clip width, clip height, sheet x, sheet y, then the x and y
   * anchor subtracted from the projected foot point.
   */
  private static short[] playerFrameOffsets;
  private static Image buttonsImage;
  public static Image replayImage;
  public byte animMode;
  public static Image goalImage;
  private static Image goalBitsImage;
  /**
   * Read in groups of four from indices 0, 4, 8 and 12. The first two bytes of a group are
   * subtracted from the draw position and the last two size the clip, so each group cuts one
   * piece out of goalBitsImage.
   */
  private static byte[] goalBitsData;
  private static Image ballImage;
  /**
   * Four bytes per marker frame (width, height, sheet x, sheet y) for drawFrame with neg set;
   * bytes 16 and 17 are frame 4's width and height, used to centre markers over a player's head.
   */
  private static byte[] markerOffsets;
  private static Image markerImage;
  private static Image arrowImage;
  /**
   * Four bytes per arrow frame: frames 0 to 3 are the gate hints, and frame 4 (bytes 16 to 19)
   * draws a pole.
   */
  private static byte[] arrowData;
  public static Image fontImage;
  /**
   * Read by textWidth and drawText; fontData[305] is the height field of glyph 12 (256 + 12 * 4 +
   * 1) and serves as the baseline, and fontData[264] is glyph 2's width.
   */
  public static byte[] fontData;
  /**
   * Shootout kicks started so far; its parity picks the kicking side and, up to 10, it selects the
   * marker slot a result lands in.
   */
  private static int shootoutRound;
  /**
   * True during a shootout; it changes the score box, the camera, whether exits restore the ball
   * and how results are recorded.
   */
  private static boolean inShootout;
  /**
   * 1 or 2; with 2, team 1's penalty kicks read the charge button and its controls are drawn, with
   * 1 its aim, height and power are rolled at random.
   */
  public static int playerCount;
  private static Image[] logoImages;
  private static Image shadowImage;
  /**
   * Shadow frames read by drawFrame with neg clear, so six bytes per frame; the frame is the
   * facing (p[26] >> 1) plus a walk-cycle bit.
   */
  private static byte[] shadowData;
  /**
   * Two-int scratch point filled by applyFormation and layoutTeams before it is passed on;
   * findFreePoint rewrites it in place.
   */
  private static int[] scratchPoint;
  /**
   * Four bytes per action state: values copied into p[16] (animation frame base) and p[15], the
   * follow-up state stored in p[10], and a flag byte applyAction tests bit by bit.
   */
  private static byte[] playerStateTable;
  private static byte[] setPieceData = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
  /**
   * Map-space y of each goal part, compared with the view top to give the part a spriteSlots row;
   * goalPartCoords holds the matching draw positions.
   */
  private static int[] goalPartYs = {325, 348, 82, 103};
  /**
   * Corner flag positions in map pixels rather than pitch units, so updateAndRender only subtracts
   * the view origin.
   */
  private static int[] cornerFlagX = {98, 673, 1056, 1632};
  private static int[] cornerFlagY = {264, 409, 23, 169};
  private static Image cornerFlagImage;
  /**
   * Bumped on every flag draw; (flagFrame >> 1 & 3) picks one of four 11-pixel frames.
   */
  private static byte flagFrame;
  /**
   * Corner offsets of the two kick-aim triangles in pitch units, three corners each, before
   * drawKickAim tilts and rotates them.
   */
  private static int[] aimShapeX = {-2, 0, 2, -2, 0, 2};
  private static int[] aimShapeY = {4, 7, 4, 0, 5, 0};
  /**
   * Output of drawKickAim: entries 0 to 2 take the raised triangle and 3 to 5 the ground one, so
   * these starting values are overwritten before use.
   */
  private static int[] aimScreenX = {0, 8, 16, 0, 8, 16};
  private static int[] aimScreenY = {12, 20, 12, 0, 12, 0};
  /**
   * One-shot request set after shots and tackles; the next updateFrame that runs the regroup
   * block, which needs activeSide not 0, recollects nearby players and clears it.
   */
  private static boolean forceUpdate;
  /**
   * Clamped to 0..2 by updatePenaltyAim; it indexes shotAimAngles and drawnAimAngles and scales
   * the random drift in shoot by aimDirection - 1.
   */
  private static int aimDirection;
  /**
   * 0 or 1; at 1, shoot gives a penalty an upward speed that grows with the charge.
   */
  private static int aimHeight;
  /**
   * Penalty headings by aimDirection; shoot adds 128 when the defending side faces the other way.
   */
  private static int[] shotAimAngles = {248, 0, 12, 0, 30};
  /**
   * Entries 0 to 2 are drawn headings and entries 3 and 4 the tilts, read as aimHeight + 3 by
   * drawKickAim.
   */
  private static int[] drawnAimAngles = {242, 0, 12, 0, 30};
  /**
   * Last kicker per side; each round after the first steps down from it, wrapping from 0 to 10 and
   * skipping sent-off players.
   */
  private static int[] shooterIndex = {10, 10};
  /**
   * Map-pixel x, y pairs for goal parts 0 to 3, indexed as (entry - 23) * 2 when a part is drawn.
   */
  private static short[] goalPartCoords = {310, 288, 311, 289, 1293, 42, 1293, 43};
  private static int lineSpacing = 20;
  /**
   * Ten shootout marker slots: -1 is empty, otherwise the buttonsImage cell to draw, 1 after a
   * goal and 0 after a miss.
   */
  private static byte[] shootoutResults = new byte[10];
  /**
   * options[0] makes every match minute last 10 ms, and options[1] sets each team-1 player's speed
   * to 1.
   */
  public static boolean[] options = {false, false, false};
  /**
   * Seventeen ints: 0 to 2 position and height, 3 to 5 per-frame velocity, 6 to 8 saved position,
   * 9 and 10 grid column and row for set pieces, 11 held (1) or loose, 12 pass flag, 13 team whose
   * goal is in the ball's half, 14 deflection flag, 15 depth-slot bias, 16 roll frame.
   */
  private static int[] ballState;
  /**
   * Ball position before this frame's update; updateAndRender turns the difference into
   * ballDirection and the roll frame.
   */
  private static int lastBallX;
  private static int lastBallY;
  /**
   * Direction of travel in eighths of a turn; it selects a 24-pixel band of ballImage.
   */
  private static int ballDirection;
  /**
   * Runner position on the previous frame, used to see the runner cross the pole line between two
   * frames.
   */
  private static int prevRunnerX;
  private static int prevRunnerY;
  /**
   * Four training poles, each an x, y pair in 16.16 pitch units.
   */
  private static int[][] polePositions;
  /**
   * Per-team records, with row 2 a scratch team for previewFormation: 0 team, 1 formation, 2 value
   * passed as tactic to buildTables, 4 current tactic, 5 players counted as arrived, 6 side (0
   * attacks toward y 0), 8 goals, 9 to 30 target x, y pairs.
   */
  public static int[][] teamStats;
  /**
   * Per team and index, 42 ints: 0-1 position and 2-3 velocity (16.16), 4 frames left in the
   * state, 5 activeMask bit, 6 animation counter, 7 cached target key, 8 jump phase, 9 state, 10
   * next state, 11 index, 13 holding the ball, 14 role, 15-16 table values, 17 side, 18
   * nearest-opponent distance squared, 19-21 timers, 22-23 ball offset, 25 attack step in y (+1 or
   * -1), 26 facing (direction << 2), 27-29 pass choices, 31 ticks on the ball, 33 off, 34 role or
   * bookings, 35 global id, 36-40 skills.
   */
  public static int[][][] playerStates;
  /**
   * Grid tables from buildTables: formationX[column] and formationY[row] hold a target x or y for
   * every player in four variants, at index player * 4 + variant.
   */
  private static byte[][] formationX;
  private static byte[][] formationY;
  /**
   * Per team, player counts in 8-unit cells addressed as row * 16 + column; lastCell keeps each
   * player's cell so updateTeamAi can move the count.
   */
  private static byte[][] cellCounts;
  private static int[][] lastCell;
  /**
   * Per opponent index, the direction bucket it was last counted in, or -1; with bucketOf it lets
   * updateTeamAi take back last frame's counts before adding new ones.
   */
  private static int[] sectorOf;
  /**
   * Close opponents per direction bucket; a nonzero entry makes the dribble AI avoid that
   * direction.
   */
  private static byte[] directionCounts;
  private static int[] bucketOf;
  /**
   * Opponents within 30 units of the ball per 32nd of a turn.
   */
  private static byte[] angleCounts;
  /**
   * Team in possession or awarded the restart; it picks which formation variant each team reads
   * and which team the control code treats as attacking.
   */
  private static int activeSide;
  /**
   * Per grid column, bits for directions that leave the pitch: columns 0 and 1 block directions 5
   * to 7 (-32 is 0xE0), columns 22 and 23 block 1 to 3.
   */
  private static byte[] columnEdgeMask;
  /**
   * Per grid row: rows 0 to 3 block directions 3 to 5 (56), rows 28 to 31 block 7, 0 and 1 (-125
   * is 0x83).
   */
  private static byte[] rowEdgeMask;
  // depth buckets: 0-21 players, 22 ball, 23-26 goal parts, 28-31 poles, 35-38 flags
  private static byte[] spriteSlots;
  /**
   * Ring of 8000 shorts holding 4-short records of each drawn frame, read back by startReplay and
   * drawReplay.
   */
  private static short[] drawQueue;
  /**
   * Next free record in drawQueue, always a multiple of 4.
   */
  private static int drawQueueIndex;
  /**
   * Record where the running replay began; liveIndex marks where live play resumes.
   */
  private static int replayStart;
  private static int liveIndex;
  /**
   * 0 live, 1 replay requested, 2 replay running.
   */
  private static byte replayState;
  /**
   * Scratch bytes for drawScore, formatTime and the HUD, also used by decodeForm as the role list;
   * drawScore writes up to index 21.
   */
  public static byte[] readBuffer;
  /**
   * Best time per drill in frames; the default 1800 prints as 2:00.00 through formatTime(ticks *
   * 100 / 15).
   */
  public static int[] bestTimes;
  /**
   * Receiver chosen during a restart; the state switch passes to it when the kicker reaches state
   * 19.
   */
  private static int restartReceiver;
  /**
   * Team-0 pass choices shown with markers: passTarget the near option, supportPlayer the far one,
   * passReceiver one near goal; -1 means none.
   */
  private static int passTarget;
  private static int supportPlayer;
  private static int passReceiver;
  /**
   * Whether the lead pass toward passTarget is on, so a short press goes through passAhead.
   */
  private static boolean drawVector;
  /**
   * Set by updateTeamAi when the best near option lies within a quarter turn (64 angle steps) of
   * the carrier's heading.
   */
  private static boolean canPass;
  /**
   * Outfield index, 1 to 10, whose grid target is refreshed this frame, one index per frame in
   * rotation.
   */
  private static int cellCursor;
  private static int supportArrowX;
  private static int supportArrowY;
  private static int supportArrowDir;
  private static int targetArrowX;
  private static int targetArrowY;
  private static int targetArrowDir;
  private static int selectedArrowX;
  private static int selectedArrowY;
  private static int selectedArrowDir;
  /**
   * One bit per player (p[5]); a set bit makes updatePlayers add that player's velocity and lets
   * his state timer run down.
   */
  private static int activeMask;
  /**
   * Chosen by paint: 0 splash, 1 unloading, 2, 3 and 6 menus, 4 loading, 5 match, 8 shootout; 9
   * makes run end the application.
   */
  private static int screenState;
  /**
   * Screen that updateLoading or updateUnloading switches to once its delay runs out.
   */
  public static int menuIndex;
  public static int mode;
  /**
   * Match sub-state: 12 is open play, 13 and above are restarts, penalties and training (21), and
   * below 12 are stoppages stepped by updateAndRender.
   */
  private static int gameMode;
  /**
   * Countdown in frames for the current stoppage, except on the splash screen where it holds a
   * millisecond timestamp.
   */
  private static int stateTimer;
  /**
   * Mode and tactic applied when the booking countdown (mode 8) or sending-off countdown (mode 9)
   * ends.
   */
  private static int pendingMode;
  private static int pendingTactic;
  /**
   * Frames the loading screens wait before loading or freeing resources.
   */
  private static int delayTicks;
  /**
   * Frames until kickerMask is lifted; reset to 1000 once it runs out so the lift happens once per
   * kick.
   */
  private static int releaseTimer;
  /**
   * activeMask bit of the player who just kicked; updatePlayers keeps that player off the ball
   * while it matches, and -1 matches nobody since every p[5] is a single bit.
   */
  private static int kickerMask;
  /**
   * Per team, the player record under control or carrying out the current action.
   */
  private static int[][] activePlayers;
  /**
   * Frames until the regroup trigger may recollect nearby players; -1 lets it run at once.
   */
  private static int regroupTimer;
  /**
   * Frames before moveByKeys takes the second step of a two-step turn; lastDirection holds the key
   * bits that turn belongs to.
   */
  private static int delayCounter;
  private static int lastDirection;
  /**
   * Camera centre in map pixels; 1073741824 (1 << 30) makes updateAndRender jump straight to its
   * target instead of easing.
   */
  private static int cameraX;
  private static int cameraY;
  /**
   * Offset added to the camera target so the view looks ahead of the ball toward the goal being
   * attacked.
   */
  private static int focusLeadX;
  private static int focusLeadY;
  /**
   * Team-0 index that gets the selection marker this frame, or -1.
   */
  private static int selectedPlayer;
  /**
   * Edge kept for restartAfterOut: 1 a sideline, 2 and 3 the two goal lines.
   */
  private static int outEdge;
  private static int sentOffPlayer;
  private static int sentOffTeam;
  /**
   * Training drill 0 to 3, also the index into bestTimes.
   */
  public static int drill;
  /**
   * Drill clock in frames; drill 3 counts down from 1800, the others count up.
   */
  public static int elapsedTicks;
  /**
   * Frames after drill 3 ends before the opposing player is stopped.
   */
  private static int stopCountdown;
  /**
   * Gate crossings still needed in drill 0; drills 1 and 2 set it to 0 once four hits are in.
   */
  private static int remainingGates;
  /**
   * Gate the runner must pass next, moved by gateStep (+1 or -1), which turns around at 3 and at
   * -1.
   */
  private static int gateIndex;
  private static int gateStep;
  /**
   * Drill phase: 0 waiting, 1 running, 2 finishing, 3 showing the result.
   */
  private static int trainingStage;
  /**
   * bestTimes entry when the drill started; a final time below it replaces it.
   */
  private static int recordTime;
  /**
   * Shots that ended in the goal mouth during a drill, drawn as one digit.
   */
  private static int hitCount;
  /**
   * Frames until a drill ball that went out is stopped; at 1 the gate logic puts it back.
   */
  private static int resetDelay;
  /**
   * Gate for ball touches in updatePlayers; updateAndRender sets it by mode every frame.
   */
  private static boolean touchEnabled;
  private static boolean shootEnabled;
  private static boolean passEnabled;
  /**
   * Key code low byte to action bits: 1, 2, 4 and 8 directions, 16 action, 32 shoot, 64 pause.
   */
  private static byte[] keyMap;
  /**
   * Bits from keyMap for the key now held, cleared on release; several handlers also clear the
   * bits they consume.
   */
  private static int buttonFlags;
  /**
   * Sum of pressureWeights over opponents within 12 units of the ball, added to the dribble AI's
   * chance of acting.
   */
  private static int pressure;
  private static byte[] pressureWeights = {50, 50, 30, 10, 10, 10, 30, 50};
  /**
   * State of nextRandom's 64-bit linear congruential generator.
   */
  private static long randSeed = -739132197L;
  /**
   * 1 once the ball has been inside the grid, after which leaving it calls handleBallOut; an exit
   * sets it back to 0.
   */
  private static int ballInside;
  /**
   * Global id (p[35]) of the last player to touch the ball or be booked, used for on-screen names.
   */
  private static int lastTouchId;
  /**
   * Index of the last player to take the ball; scoreGoal copies it into scorerIndex.
   */
  private static int touchRole;
  private static int scorerIndex;
  /**
   * Match minutes in the current half, 45 or 15 at most.
   */
  private static int minute;
  /**
   * Millisecond timestamp such that (now - clockStart) / msPerMinute gives minute.
   */
  private static int clockStart;
  /**
   * Real milliseconds per match minute; updateFrame divides by it, so it must not be zero.
   */
  public static int msPerMinute;
  /**
   * 0 in normal time; raised at half time when halfIndex goes from 1 back to 0, after which halves
   * last 15 minutes.
   */
  private static int matchPhase;
  /**
   * 0 or 1 for the half, XORed with startSide to choose activeSide at kick-off.
   */
  private static int halfIndex;
  /**
   * From setupMatch: at the end of the second half, 0 sends a level game into two more halves
   * while any other value ends it; setState(3) also picks message 22, 23 or 24 from it.
   */
  private static int tieBreakMode;
  /**
   * Team that kicks off first and is shown first in the score line.
   */
  private static int startSide;
  /**
   * Frames left for the sliding score banner; drawScore slides it in over the first 8 and out over
   * the last 16.
   */
  private static int bannerTimer;
  /**
   * Set at half time; the next setState(5) or setState(8) then does the full reset and clears it.
   */
  public static boolean needsRestart;
  /**
   * True until the kick-off of each half; while it holds, mode 1 keeps the camera on player 10.
   */
  public static boolean halfStart;
  /**
   * Asks for the training layout on the next reset and the training assets on the next load.
   */
  public static boolean newTraining;
  /**
   * Index into kitCodes and teamPalettes: 2 * team plus 0 or 1 for the kit letter chosen.
   */
  private static int homeKit;
  private static int awayKit;
  /**
   * Shot power built up while the button is held, 5 to 70 in steps of 5 per frame; shoot reads it
   * and resets it.
   */
  public static int shotCharge;
  /**
   * Pass power built the same way; a release below 30 counts as a short pass.
   */
  public static int passCharge;
  /**
   * While neither button is held, the carrier's pass choices are worked out afresh each frame.
   */
  private static boolean shotCharging;
  /**
   * Set when a charged button is let go; the next frame turns it into the shot or pass.
   */
  private static boolean shotReleased;
  private static boolean passCharging;
  private static boolean passReleased;
  /**
   * Frames a stoppage has lasted; the message shows from the 10th to the 35th.
   */
  private static int messageTimer;
  /**
   * True on frames a message was drawn; getPassTarget and the penalty state wait while it holds.
   */
  private static boolean messageShown;
  /**
   * Team mate the restart selection hovers over, or -1.
   */
  private static int hoverIndex;
  /**
   * Frames since a restart selection began; the selection appears at frame 18.
   */
  private static int aiStep;
  private static int dribbleStep;
  /**
   * 0 or 1, choosing between two dive frame sets.
   */
  private static byte diveSide;
  /**
   * Dive height factor 0 to 14, from the ball's height and rise when the keeper dives.
   */
  private static int jumpScale;
  /**
   * Amount taken off a diving keeper's jump phase each frame, set from the dive length.
   */
  private static int jumpDecay;
  /**
   * Counts down while the keeper is in state 40; at zero he stands.
   */
  private static int holdTimer;
  /**
   * Sixteen times the frames until the ball reaches the keeper's line at its present speed.
   */
  private static int framesToLine;
  /**
   * Sixteen times the frames the keeper needs to reach his first aim point; keeperAimX and
   * keeperAimDist hold that point and distance.
   */
  private static int keeperFrames;
  private static int keeperAimX;
  private static int keeperAimDist;
  /**
   * True while nobody has the ball this frame; takeBall results overwrite it.
   */
  private static boolean ballFree;
  private static boolean arrowsHidden;
  /**
   * While set, the training camera follows the ball instead of the runner; shots and drill-2
   * headers set it.
   */
  private static boolean followBallCamera = false;
  /**
   * Six-int scratch for fillTriangle.
   */
  public static int[] trianglePoints;
  /**
   * Pass-line dot: pulsePhase 0 to 3 moves the dot out from the ball, advancing every 2 frames.
   */
  private static int pulsePhase;
  private static int pulseTimer;
  /**
   * 256 entries in 16.16, built by loadSinTable; entry a is the sine of a * 360 / 256 degrees.
   */
  private static int[] sinTable;
  /**
   * Eight 64-entry octant rows and eight diagonal entries, used by angleOf.
   */
  private static byte[] angleTable;
  /**
   * Slots 0, 2 and 3 are loaded from wav resources; slot 1 stays null.
   */
  private static Player[] soundPlayers;
  /**
   * Slot now playing, stopped before another starts; -1 before the first sound.
   */
  private static int currentSound;
  private static byte[] keyDirections = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
  // two kit colour letters per team
  private static String kitCodes = "LBYBGWWRBWWGLWGWBWBWGWRWWBBWRWWB";
  private static Font font;
  private static int fontHeight;
  public static GameEngine engine;
  /**
   * mapTiles is a vertical strip of 16-pixel tiles and mapData the tile number for each cell.
   */
  private static short[] mapData;
  private static Image mapTiles;
  /**
   * 192 by 224 off-screen buffer, one tile wider and taller than the view, used as a wrapping ring
   * of tiles.
   */
  private static Image mapBuffer;
  private static Graphics mapGraphics;
  private static int mapCols;
  private static int mapRows;
  /**
   * Map origin of the last drawMap; comparing it with the new origin decides what to redraw.
   */
  private static int lastMapX;
  private static int lastMapY;
  /**
   * Candidates from collectNearbyPlayers, cycled by candidateCursor on each action press; slot 0
   * is a fixed sentinel.
   */
  private static int candidateCursor;
  private static int candidateCount;
  private static int[] candidateDist = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  private static int[] candidateIdx = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  /**
   * Frame offsets for a four-step walk; bit 0 of an entry also picks the shadow frame.
   */
  private static int[] walkCycle = {0, 1, 2, 1};
  /**
   * 385 bytes: 7 formations of five 11-byte row records, each a count followed by slot and role
   * pairs.
   */
  public static byte[] formsData;

  /**
   * midlet is set first because loadForms and loadSounds read resources through it; setState(0)
   * comes last and starts the splash screen.
   */
  public GameCanvas(FIFA2005 owner) {
    midlet = owner;
    setFullScreenMode(true);
    pulseTimer = 4;
    stopCountdown = 0;
    forceUpdate = false;
    aimDirection = 1;
    aimHeight = 0;
    bestTimes = new int[4];
    for (int i = 0; i < 4; i++) {
      bestTimes[i] = 1800;
    }
    trianglePoints = new int[6];
    teamStats = new int[3][31];
    playerStates = new int[2][11][42];
    ballFree = true;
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
      loadSounds();
      // A failed logo load leaves the later entries null; drawSplash draws whichever entry
      // gameMode selects.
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
    // Entries 249 to 255 catch negative key codes by their low byte: -1 & 255 is 255, so a key
    // code of -1 becomes direction bit 4.
    keyMap[250] = 64;
    keyMap[249] = 32;
    keyMap[253] = 1;
    keyMap[252] = 2;
    keyMap[255] = 4;
    keyMap[254] = 8;
    keyMap[251] = 16;
    System.gc();
    ballDirection = 0;
    // Advances the generator 0 to 255 times from the clock's low byte, so each run starts at a
    // different point.
    for (int r = (int) System.currentTimeMillis() & 0xff; r > 0; r--) {
      nextRandom();
    }
    setState(0);
  }

  /**
   * Synchronized with stopThread; a thread is created only when none is recorded.
   */
  public synchronized void startThread() {
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  public synchronized void stopThread() {
    gameThread = null;
  }

  // Linear congruential generator
  public static int nextRandom() {
    // The result is bits 16 to 47 of the 64-bit state; callers mask the low bits they need, as in
    // nextRandom() & 255.
    randSeed = 1103515245L * randSeed + 12345L;
    return (int) (randSeed >> 16);
  }

  /**
   * Drops references for System.gc. With full false the grid tables, AI counters, ball state and
   * draw queue survive, which loadGameData(false) relies on because it does not allocate them.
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
      polePositions = null;
      buttonsImage = null;
      formationX = null;
      formationY = null;
      cellCounts = null;
      lastCell = null;
      drawQueue = null;
      ballState = null;
      rowEdgeMask = null;
      columnEdgeMask = null;
      scratchPoint = null;
      if (activePlayers != null) {
        activePlayers[0] = activePlayers[1] = null;
      }
      activePlayers = null;
      sectorOf = null;
      directionCounts = null;
      bucketOf = null;
      angleCounts = null;
    }
    System.gc();
  }

  // Expands one 64-entry row of the angle table: the value grows by step wherever the bit mask is set
  private static void fillAngleRow(byte[] atanData, int start, int offset, int step) {
    // Mask bits are read most significant first from atanData[16] on; every call restarts at byte
    // 16, so all rows follow the same 64-bit pattern with their own start and step. Start 10, step
    // 1 and a first mask byte 0x80 give 10, 11, 11 and so on.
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
    // Each glyph advances by its width minus one, so neighbours share a column; a character mapped
    // to 255 has no glyph and takes glyph 0's width.
    int width = 0;
    for (int i = 0; i < length; i++) {
      int glyph = fontData[text[i + offset] & 0xff] & 0xff;
      if (glyph == 255) {
        glyph = 0;
      }
      width += fontData[(glyph << 2) + 256] - 1;
    }
    return width;
  }

  /**
   * Anchor 20 draws from x, 17 centres on x, and any other value ends at x, which is how the
   * right-aligned timers use 24.
   */
  public static void drawText(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor) {
    if (anchor != 20) {
      int width = textWidth(text, offset, length);
      if (anchor == 17) {
        x -= width >> 1;
      }
      else {
        x -= width;
      }
    }
    int baseline = y + fontData[305];
    for (int i = 0; i < length; i++) {
      int glyph = fontData[text[i + offset] & 0xff] & 0xff;
      if (glyph != 255) {
        int entry = (glyph << 2) + 256;
        // Glyphs stand on the baseline: the top is the baseline minus the glyph's own height, so
        // shorter glyphs start lower.
        int top = baseline - fontData[entry + 1];
        // The clip exposes one cell and the sheet is shifted by the glyph's sheet position, so
        // only that glyph shows; the clip stays set after the call.
        g.setClip(x, top, fontData[entry], fontData[entry + 1]);
        g.drawImage(fontImage, x - (fontData[entry + 2] & 0xff), top - (fontData[entry + 3] & 0xff), 20);
        x += fontData[entry] - 1;
      }
      else {
        // Unmapped characters move on by glyph 0's advance without drawing, matching textWidth.
        x += fontData[256] - 1;
      }
    }
  }

  // Builds a 256-entry 16.16 fixed-point sine table from a quarter wave
  private static void loadSinTable() {
    // The file holds 64 little-endian samples for the first quarter. In each half, i 0 to 63 read
    // them forward, i 64 is the peak 65536 and the step turns to -2, so i 65 to 127 read samples
    // 63 down to 1; the second half repeats this negated, giving sinTable[128 + k] ==
    // -sinTable[k].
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
      // Slot 1 stays null and playSound skips null slots; an exception stops loading at that point
      // and leaves the later slots null.
      soundPlayers = new Player[4];
      soundPlayers[0] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/crowdgol8.wav"), "audio/x-wav");
      soundPlayers[1] = null;
      soundPlayers[2] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle18.wav"), "audio/x-wav");
      soundPlayers[3] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle28.wav"), "audio/x-wav");
      currentSound = -1;
      soundPlayers[0].prefetch();
      if (soundPlayers[1] != null) {
        soundPlayers[1].prefetch();
      }
      soundPlayers[2].prefetch();
      soundPlayers[3].prefetch();
    }
    catch (Exception e) {}
  }

  /**
   * Loads everything a match screen reads and, with full set, allocates the AI grids, ball state
   * and draw queue and fills the edge masks. With full clear those arrays must already exist.
   * Exceptions are swallowed, so a missing resource leaves its field null.
   */
  public static void loadGameData(boolean full) {
    try {
      System.gc();
      pitchImage = Image.createImage("/pitch.png");
      System.gc();
      byte[] palettes = readBytes("/playpal.bin", 12360);
      // Both kits come from one sheet: loadSprite patches the palette bytes inside sheet and
      // decodes at once, so the away call can overwrite the home palette without changing the home
      // image.
      byte[] sheet = readBytes("/players.png", 12881);
      byte[] teamPalettes = readBytes("/teampals.bin", 32);
      System.gc();
      // teamPalettes has 32 entries, so homeKit and awayKit must be in 0..31.
      homeKitImage = loadSprite(sheet, palettes, 12881, teamPalettes[homeKit]);
      awayKitImage = loadSprite(sheet, palettes, 12881, teamPalettes[awayKit]);
      palettes = null;
      sheet = null;
      teamPalettes = null;
      System.gc();
      playerFrameOffsets = readShorts("/playoff.bin", 1344);
      pitchMap = readShorts("/pitch.map", 5832);
      // initMap also allocates the scroll buffer for these 108 by 27 tiles.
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
      // Rows 0 to 7 (512 entries) come from eight start and step pairs in atan bytes 0 to 15 with
      // the shared mask at bytes 16 to 23, and atan bytes 24 to 31 become entries 512 to 519 for
      // exact diagonals.
      angleTable = new byte[520];
      byte[] atan = readBytes("/atan.bin", 32);
      System.arraycopy(atan, 24, angleTable, 512, 8);
      int i = 0;
      int offset = 0;
      while (i < 16) {
        fillAngleRow(atan, atan[i], offset, atan[i + 1]);
        i += 2;
        offset += 64;
      }
      atan = null;
      System.gc();
      // Only slots 0 to 59 start empty (-1); updateAndRender drains exactly those 60 and resets
      // each one to -1.
      spriteSlots = new byte[69];
      for (int j = 0; j < 60; j++) {
        spriteSlots[j] = -1;
      }
      // Training needs the gate arrows and poles, a match needs buttonsImage, which also holds the
      // shootout markers.
      if (full) {
        if (newTraining) {
          arrowImage = Image.createImage("/arw.png");
          arrowData = readBytes("/arrows.bin", 20);
          polePositions = new int[4][2];
        }
        else {
          buttonsImage = Image.createImage("/mcb.png");
        }
      }
      if (full) {
        // formationX has one row per grid column (24) and formationY one per grid row (32); 44 is
        // 11 players times four variants.
        formationX = new byte[24][44];
        formationY = new byte[32][44];
        cellCounts = new byte[2][384];
        lastCell = new int[2][11];
        drawQueue = new short[8000];
        ballState = new int[17];
        columnEdgeMask = new byte[24];
        rowEdgeMask = new byte[32];
        scratchPoint = new int[2];
        activePlayers = new int[2][];
        sectorOf = new int[11];
        directionCounts = new byte[8];
        bucketOf = new int[11];
        angleCounts = new byte[32];
        // Grids are 24 columns by 32 rows. Only the outer columns and rows get a nonzero edge
        // mask.
        for (int j = 0; j < 24; j++) {
          if (j < 2) {
            columnEdgeMask[j] = -32;
          }
          else if (j > 21) {
            columnEdgeMask[j] = 14;
          }
          else {
            columnEdgeMask[j] = 0;
          }
        }
        for (int j = 0; j < 32; j++) {
          if (j < 4) {
            rowEdgeMask[j] = 56;
          }
          else if (j > 27) {
            rowEdgeMask[j] = -125;
          }
          else {
            rowEdgeMask[j] = 0;
          }
        }
      }
      // A loaded match starts with no pending shot or pass.
      shotCharge = 5;
      shotReleased = false;
      passCharging = false;
      shotCharging = false;
      passCharge = 5;
      passReleased = false;
    }
    catch (Exception e) {}
    System.gc();
  }

  // Reads little-endian 16-bit values from a resource
  public static short[] readShorts(String name, int length) {
    // Reads two bytes at a time into readBuffer, looping until both arrive, and joins them low
    // byte first. Class.getResourceAsStream gives null for a missing resource, so the read throws
    // and the method returns null.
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

  public static byte[] readBytes(String name, int length) {
    byte[] data;
    try {
      // Loops because one read may return fewer bytes than asked; it stops at length bytes or at
      // end of stream, and an unread tail stays zero as new arrays are zeroed.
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
  public static void formatTime(int hundredths, byte[] out) {
    // 7525 hundredths gives minutes 1 and rest 1525, written right to left as 5, 2, '.', 5, 1, ':'
    // to read 1:15.25; out[7] is a 0 terminator and the minutes take one character.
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
    // MAX_VALUE makes the first drawMap see a jump of more than a tile and fill the whole buffer.
    lastMapX = Integer.MAX_VALUE;
    lastMapY = Integer.MAX_VALUE;
    // 12 by 14 tiles, one more each way than the 11 by 13 a 176 by 208 view spans.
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
    // Keeps the 176 by 208 view inside the map's pixel size, 16 pixels per tile.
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
    // The buffer wraps: map pixel (x, y) lives at (x mod 192, y mod 224), so scrolling only
    // replaces tiles that come into view.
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
    // Moves of up to one tile redraw one new column and one new row; larger jumps redraw all 12 by
    // 14 tiles.
    if (dx <= 16 && dy <= 16) {
      if (left >> 4 != lastMapX >> 4) {
        int drawX = bufferX >> 4 << 4;
        int drawY = bufferY & ~0xf;
        int cell = (top >> 4) * mapCols + (left >> 4);
        // Scrolling right exposes the column 11 tiles (176 pixels) right of the new origin;
        // scrolling left exposes the origin's own column.
        if (left > lastMapX) {
          drawX += 176;
          if (drawX >= 192) {
            drawX -= 192;
          }
          cell += 11;
        }
        int index = cell - mapCols;
        for (int count = 14; count > 0; count--) {
          // mapTiles is a vertical strip, so tile n shows by shifting the strip up n * 16 behind a
          // one-tile clip; the index starts a row above and steps before each read.
          int tileOffset = mapData[index += mapCols] << 4;
          buffer.setClip(drawX, drawY, 16, 16);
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
        // Scrolling down exposes the row 13 tiles (208 pixels) below the origin.
        if (top > lastMapY) {
          drawY += 208;
          if (drawY >= 224) {
            drawY -= 224;
          }
          cell += 13 * mapCols;
        }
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
    // Four copies shifted by the buffer's width and height join the pieces split by the wrap; g's
    // clip decides what appears.
    g.drawImage(mapBuffer, -bufferX, -bufferY, 20);
    g.drawImage(mapBuffer, -bufferX + 192, -bufferY, 20);
    g.drawImage(mapBuffer, -bufferX, -bufferY + 224, 20);
    g.drawImage(mapBuffer, -bufferX + 192, -bufferY + 224, 20);
    lastMapX = left;
    lastMapY = top;
  }

    /**
     * Draws one of four layouts (variants 0 to 3) built from goalBitsImage pieces; any other
     * variant draws nothing. Every piece is drawn through its own clip window, and the clip is
     * left set to the last piece, so a caller drawing afterwards must reset it. Anchor 20 is TOP |
     * LEFT.
     */
    private static void drawGoalPart(Graphics g, int x, int y, int variant) {
        byte[] b = goalBitsData;
        if (variant == 0) {
            g.setClip(x - 1, y + 1, b[10] + 1, b[11]);
            g.drawImage(goalBitsImage, x - b[8], y - b[9] + 1, 20);
            g.setClip(x + 23, y - 1, b[6], b[7]);
            g.drawImage(goalBitsImage, x - b[4] + 23, y - b[5] - 1, 20);
            g.setClip(x + 24, y - 2, b[6], b[7]);
            g.drawImage(goalBitsImage, x - b[4] + 24, y - b[5] - 2, 20);
        } else if (variant == 1) {
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24 + 1, y + i * 6 + 5, b[2], b[3]);
                g.drawImage(goalBitsImage, x - b[0] + i * 24 + 1, y - b[1] + i * 6 + 5, 20);
            }
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24, y + i * 6 - 4, b[14], b[15]);
                g.drawImage(goalBitsImage, x - b[12] + i * 24, y - b[13] + i * 6 - 4, 20);
            }
            g.setClip(x + 96, y + 23, b[10] + 1, b[11]);
            g.drawImage(goalBitsImage, x - b[8] + 1 + 95, y - b[9] + 23, 20);
            g.setClip(x + 18 + 100, y - 1 + 23, b[6], b[7]);
            g.drawImage(goalBitsImage, x - b[4] + 18 + 100, y - b[5] - 1 + 23, 20);
            g.setClip(x + 17 + 100, y - 1 + 23, b[6], b[7]);
            g.drawImage(goalBitsImage, x - b[4] + 17 + 100, y - b[5] - 1 + 23, 20);
        } else if (variant == 2) {
            g.setClip(x, y, b[10] + 1, b[11]);
            g.drawImage(goalBitsImage, x - b[8] + 1, y - b[9], 20);
            g.setClip(x + 24, y - 1, b[6], b[7]);
            g.drawImage(goalBitsImage, x - b[4] + 24, y - b[5] - 1, 20);
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24 + 26, y + i * 6 + 1, b[2], b[3]);
                g.drawImage(goalBitsImage, x - b[0] + i * 24 + 26, y - b[1] + i * 6 + 1, 20);
            }

        } else if (variant == 3) {
            g.setClip(x + 95, y + 23, b[10] + 1, b[11]);
            g.drawImage(goalBitsImage, x - b[8] + 1 + 95, y - b[9] + 23, 20);
            g.setClip(x + 19 + 100, y - 2 + 22, b[6], b[7]);
            g.drawImage(goalBitsImage, x - b[4] + 19 + 100, y - b[5] - 2 + 22, 20);
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24, y + i * 6 - 5, b[14], b[15]);
                g.drawImage(goalBitsImage, x - b[12] + i * 24, y - b[13] + i * 6 - 5, 20);
            }
        }

    }

    // Angle of a direction vector, looked up per octant in angleTable.
    private static int angleOf(int absDx, int absDy) {
        int quad = 0;
        if (absDx < 0) {
            quad |= 256;
            absDx = -absDx;
        }
        if (absDy < 0) {
            quad |= 128;
            absDy = -absDy;
        }
        int result;
        if (absDx == absDy) {
            result = angleTable[512 + (quad >> 6)] & 255;
        } else {
            if (absDy < absDx) {
                quad |= 64;
                int tmp = absDx;
                absDx = absDy;
                absDy = tmp;
            }
            if (absDy == 0) {
                result = angleTable[quad] & 255;
            } else {
                result = angleTable[(absDx << 6) / absDy + quad] & 255;
            }
        }
        return result;
    }

    // Integer square root by Newton iteration; non-positive input yields 1.
    private static int isqrt(int value) {
        if (value <= 0) {
            return 1;
        }
        int guess = value;
        int prev;
        do {
            prev = guess;
            guess = (prev + value / prev) >> 1;
        } while (guess < prev && guess > 0);
        return guess;
    }

    private static void drawScore(Graphics g, int x, int y) {
        int firstTeam;
        int secondTeam;
        if (inShootout || screenState == 8) {
            firstTeam = 0;
            secondTeam = 1;
            g.setColor(7851008);
            g.fillRect(3, 2, 104, 29);
            g.setColor(0);
            g.fillRect(3, 16, 104, 1);
        } else {
            firstTeam = startSide;
            secondTeam = startSide ^ 1;
        }
        // In the boxed layout team 0 is always shown first; otherwise the first team is the one
        // given by startSide.
        int firstScore = teamStats[firstTeam][8];
        int secondScore = teamStats[secondTeam][8];
        int i;
        for (i = 0; i < 13; i++) {
            readBuffer[i] = 32;
        }
        for (i = 0; i < 3; ++i) {
            readBuffer[i] = GameEngine.labels[firstTeam][i + 1];
            readBuffer[i + 10] = GameEngine.labels[secondTeam][i + 1];
        }
        readBuffer[5] = (byte) (firstScore % 10 + 48);
        if (firstScore >= 10) {
            readBuffer[4] = (byte) (firstScore / 10 + 48);
        }
        int slot = 7;
        if (secondScore >= 10) {
            readBuffer[7] = (byte) (secondScore / 10 + 48);
            slot = 8;
        } else if (inShootout || screenState == 8) {
            slot = 8;
        }
        readBuffer[slot] = (byte) (secondScore % 10 + 48);
        // This terminator lands at index 20 or 21, past the 13 drawn characters, so readBuffer
        // must be at least 22 bytes long.
        readBuffer[slot + 13] = 0;
        if (inShootout || screenState == 8) {
            drawText(g, readBuffer, 0, 3, 5, 4, 20);
            drawText(g, readBuffer, 10, 3, 5, 18, 20);
            drawText(g, readBuffer, 4, 2, 30, 4, 20);
            drawText(g, readBuffer, 7, 2, 30, 18, 20);
            if (shootoutRound > 0) {
                // Ten marker slots form 5 columns (11 px apart) by 2 rows (14 px apart). shootoutResults[i]
                // selects a 9 px cell of buttonsImage, and a negative value leaves the slot empty.
                for (i = 0; i < 10; i++) {
                    if (shootoutResults[i] >= 0) {
                        g.setClip(45 + (i >> 1) * 11, 5 + (i & 1) * 14, 9, 9);
                        g.drawImage(buttonsImage, 45 + (i >> 1) * 11 - shootoutResults[i] * 9, 5 + (i & 1) * 14, 20);
                    }
                }
            }
        } else {
            drawText(g, readBuffer, 0, 13, x, y, 20);
        }
    }

    private static void setupTeam(int[] state, int team, int side) {
        state[0] = team;
        state[6] = side;
        state[4] = 0;
        state[3] = 0;
        layoutFormation(state, formationX, formationY);
        decodeForm(state[1], readBuffer);
        for (int i = 0; i < 11; i++) {
            initPlayerState(playerStates[team][i], state, i);
            playerStates[team][i][14] = readBuffer[i];
        }
    }

    /**
     * Like setupTeam, but only reassigns roles and keeps each player's other fields.
     */
    private static void refreshTeam(int[] state, int team) {
        layoutFormation(state, formationX, formationY);
        decodeForm(state[1], readBuffer);
        for (int i = 0; i < 11; i++) {
            playerStates[team][i][14] = readBuffer[i];
        }
    }

    private static int findNearestPlayer(int team, int origIdx) {
        int targetIdx;
        if ((ballState[0] < 3145728 && teamStats[team][6] == 1) || (ballState[0] > 3145728 && teamStats[team][6] == 0)) {
            targetIdx = origIdx + 1;
        } else {
            targetIdx = origIdx - 1;
        }
        int nearIdx = -1;
        int origInIdx = -1;
        for (int i = 0; i < 11; i++) {
            if (playerStates[team][i][33] == 0) {
                if (playerStates[team][i][14] == targetIdx) {
                    nearIdx = i;
                }
                if (playerStates[team][i][14] == origIdx) {
                    origInIdx = i;
                }
            }
        }
        if (nearIdx == -1) {
            nearIdx = origInIdx;
        }
        if (nearIdx == -1) {
            nearIdx = 9;
        }
        return nearIdx;
    }

    private static void applyFormation(int[][] players, int[] state) {
        int i;
        boolean flag = state[4] == 12;
        int team = state[0];
        int formOff = (activeSide << 1) + team;
        byte[] colsX = formationX[ballState[9]];
        byte[] formY = formationY[ballState[10]];
        for (i = 0; i < 11; i++) {
            scratchPoint[0] = (colsX[(i << 2) + formOff] & 0xff) << 16;
            scratchPoint[1] = (formY[(i << 2) + formOff] & 0xff) << 16;
            if (i != 0 && (activeSide != team || flag)) {
                findFreePoint(scratchPoint, flag ? 1 : 0);
            }
            applyAction(players[i], state, scratchPoint[0], scratchPoint[1], 5);
        }
    }

    private static void applyTactic(int[] state, int tactic, boolean includeKeeper) {
        state[4] = tactic;
        int team = state[0];
        int[][] players = playerStates[team];
        int count = 0;
        for (int j = 0; j < 11; j++) {
            if (players[j][33] != 0) {
                count++;
            }
        }
        state[5] = count;
        int j;
        switch (tactic) {
            case 0:
                resetState();
                placeOffPitch(state);
                for (j = 0; j < 11; j++) {
                    if (players[j][33] == 0) {
                        applyAction(players[j], state, 0, 0, 0);
                        // Players are placed at the off-pitch slots first. placeByTouchline then
                        // overwrites the same state slots, so the steering loop below aims at the
                        // new values.
                        setPosition(players[j], state[9 + j * 2 + 0], state[9 + j * 2 + 1]);
                    }
                }
                placeByTouchline(state);
                team = state[0];
                for (j = 0; j < 11; j++) {
                    if (players[j][33] == 0) {
                        steerToward(players[j], state[9 + j * 2 + 0], state[9 + j * 2 + 1], j);
                    }
                }
                layoutKickoff(state, activeSide, true, false);
                activePlayers[team] = players[10];
                break;
            case 1:
                layoutKickoff(state, activeSide, true, false);
                for (j = 0; j < 11; j++) {
                    if (players[j][33] == 0) {
                        applyAction(players[j], state, 0, 0, 1);
                    }
                }
                activePlayers[team] = players[10];
                break;
            case 2:
                resetState();
                for (j = 0; j < 11; j++) {
                    applyAction(players[j], state, 0, 0, 4);
                }
                if (activeSide == team) {
                    applyAction(players[9], state, 0, 0, 9);
                    applyAction(players[10], state, 0, 0, 2);
                    players[10][28] = 9;
                    players[10][27] = 9;
                    if (activeSide == 0) {
                        supportPlayer = 9;
                        passTarget = 9;
                    }
                }
                activePlayers[team] = players[10];
                break;
            case 3:
                int selIdx = scorerIndex;
                int rand = nextRandom() & 255;
                int px, py;
                if (rand > 128) {
                    px = players[selIdx][0] >> 16;
                    py = players[selIdx][1] >> 16;
                } else {
                    int dist = (rand * 48) >> 8;
                    if (players[selIdx][0] < 3145728) {
                        px = 1 + dist;
                    } else {
                        px = 95 - dist;
                    }
                    py = 1;
                    if (state[6] == 1) {
                        py = 160 - py;
                    }
                }
                int spotX = px << 16;
                int spotY = py << 16;
                applyAction(players[selIdx], state, spotX, spotY, 5);
                players[selIdx][4] = players[selIdx][4] - selIdx;
                for (j = 5; j < 11; j++) {
                    if (players[j][33] == 0) {
                        applyAction(players[j], state, spotX, spotY, 5);
                        players[j][4] = players[j][4] - j;
                    }
                }
                break;
            case 4:
                j = includeKeeper ? 0 : 1;
                while (j < 11) {
                    applyAction(players[j], state, 0, 0, 4);
                    j++;
                }
                break;
            case 5:
                placeByTouchline(state);
                for (j = 0; j < 11; j++) {
                    applyAction(players[j], state, state[9 + j * 2 + 0], state[9 + j * 2 + 1], 24);
                    players[j][10] = 24;
                }
                placeOffPitch(state);
                break;
            case 7:
                applyFormation(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 5);
                    int off = ballState[0] < 3145728 ? -131072 : 131072;
                    aiStep = 0;
                    applyAction(players[nearIdx], state, ballState[0] + off, ballState[1], 14);
                    activePlayers[team] = players[nearIdx];
                }
                break;
            case 8:
                layoutKickoff(state, activeSide, false, false);
                for (j = 1; j < 11; j++) {
                    applyAction(players[j], state, state[9 + j * 2 + 0], state[9 + j * 2 + 1], 5);
                }
                if (activeSide == team) {
                    aiStep = 0;
                    int shiftY = players[0][25] << 18;
                    int targetY = ballState[1] - shiftY;
                    applyAction(players[0], state, ballState[0], targetY, 16);
                    activePlayers[team] = players[0];
                }
                break;
            case 9:
                applyFormation(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 5);
                    aiStep = 0;
                    int ballPosX = ballState[0];
                    int targetX;
                    if (ballPosX < 3145728) {
                        targetX = ballPosX - 131072;
                    } else {
                        targetX = ballPosX + 131072;
                    }
                    applyAction(players[nearIdx], state, targetX, ballState[1], 25);
                    activePlayers[team] = players[nearIdx];
                }
                break;
            case 10:
                layoutKickoff(state, activeSide, false, false);
                for (j = 1; j < 11; j++) {
                    applyAction(players[j], state, state[9 + j * 2 + 0], state[9 + j * 2 + 1], 5);
                }
                if (activeSide == team) {
                    int gy = 10;
                    if (state[6] == 0) {
                        gy = 160 - gy;
                    }
                    aiStep = 0;
                    int goalX = 3145728;
                    // y 10 or 150.
                    int goalY = gy << 16;
                    applyAction(players[0], state, goalX, goalY, 27);
                    activePlayers[team] = players[0];
                }
                break;
            case 11:
                applyFormation(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 5);
                    aiStep = 0;
                    applyAction(players[nearIdx], state, ballState[0], ballState[1], 29);
                    activePlayers[team] = players[nearIdx];
                } else {
                    buildWall(team);
                }
                break;
            case 12:
                applyFormation(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 9);
                    int off = -131072;
                    if (state[6] == 0) {
                        off = -off;
                    }
                    applyAction(players[nearIdx], state, ballState[0], ballState[1] + off, 31);
                    activePlayers[team] = players[nearIdx];
                }
                break;
            case 13:
                j = 10;
                while (j >= 0) {
                    applyAction(players[j], state, 0, 0, 4);
                    j--;
                }
                if (sentOffTeam == team) {
                    applyAction(players[sentOffPlayer], state, -1310720, 5242880, 5);
                }
                break;
            case 14:
                layoutTeams(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 9);
                    initPlayerState(players[nearIdx], state, nearIdx);
                    players[nearIdx][0] = 3145728;
                    players[nearIdx][1] = 7864320;
                    applyAction(players[nearIdx], state, ballState[0], ballState[1] - (3 << 16), 31);
                    activePlayers[team] = players[nearIdx];
                }
                break;
            case 15:
                for (j = 0; j < 11; j++) {
                    applyAction(players[j], state, 0, 0, 4);
                    setPosition(players[j], -6553600, -6553600);
                }
                if (team == 0) {
                    int off;
                    if (drill == 3) {
                        off = 0;
                        for (j = 6; j < 11; j++) {
                            applyAction(players[j], state, 0, 0, 4);
                            setPosition(players[j], 3145728 + sinTable[off] * 20, 5242880 + sinTable[(off + 64) & 255] * 22);
                            off += 51;
                        }
                        takeBall(players[10], 0);
                        applyAction(players[10], state, 0, 0, 10);
                    } else {
                        int sx;
                        if (drill == 2) {
                            sx = 72;
                        } else {
                            sx = 48;
                        }
                        applyAction(players[10], state, 0, 0, 10);
                        // Precedence gives (sx - 6) << 16, so x is 66 for drill 2 and 42
                        // otherwise.
                        int keeperX = sx - 6 << 16;
                        int keeperY = 5242880;
                        setPosition(players[10], keeperX, keeperY);
                        if (drill == 2) {
                            applyAction(players[9], state, 0, 0, 4);
                            int sweeperX = 3145728;
                            int sweeperY = 1703936;
                            setPosition(players[9], sweeperX, sweeperY);
                        }
                    }
                } else if (drill == 3) {
                    applyAction(players[10], state, 0, 0, 4);
                    int keeperX = 3145728;
                    int keeperY = 5242880;
                    setPosition(players[10], keeperX, keeperY);
                }
                activePlayers[team] = players[10];
                prevRunnerX = players[10][0];
                prevRunnerY = players[10][1];
                break;
            case 6:
            default:
                break;
        }
    }

    private static void updateAllPlayers(int[] state) {
        int i;
        layoutKickoff(state, activeSide, true, false);
        int team = state[0];
        for (i = 0; i < 11; i++) {
            if (playerStates[team][i][33] != 0) continue;
            if (team == activeSide && i == 9) {
                setPosition(playerStates[team][i], state[9 + i * 2 + 0], state[9 + i * 2 + 1] + (playerStates[team][i][25] << 2 << 16));
            } else {
                setPosition(playerStates[team][i], state[9 + i * 2 + 0], state[9 + i * 2 + 1]);
            }
            applyAction(playerStates[team][i], state, 0, 0, 4);
        }
        state[5] = 11;
    }

    private static void initPlayerState(int[] player, int[] state, int index) {
        for (int i = 0; i < 33; i++) {
            player[i] = 0;
        }
        player[11] = index;
        player[17] = state[6];
        player[5] = 1 << ((10 - index) * 2) + state[0];
        if (player[17] == 1) {
            player[25] = 1;
        } else {
            player[25] = -1;
        }
    }

    private static void resetState() {
        shotCharging = false;
        passCharging = false;
        drawVector = false;
        canPass = false;
        supportPlayer = -1;
        passTarget = -1;
        passReceiver = -1;
        shotCharge = 5;
        shotCharging = false;
        passCharging = false;
        passCharge = 5;
        passReleased = false;
        shotReleased = false;
    }

   // Switches a player into an action state and applies the state's side effects.
   private static void applyAction(int[] player, int[] team, int targetX, int targetY, int stateIdx) {
      if (player[33] == 0) {
         if (team[0] == 0 && (stateIdx == 20 || stateIdx == 21)) {
            stateIdx = 12;
         }

         if (stateIdx == -1) {
            stateIdx = 4;
         }

         int playerIx = player[11];
         int pi4 = stateIdx * 4;
         player[9] = stateIdx;
         player[16] = playerStateTable[pi4];
         player[15] = playerStateTable[pi4 + 1];
         player[10] = playerStateTable[pi4 + 2];
         player[21] = 0;
         player[6] = 0;
         byte flags = playerStateTable[pi4 + 3];
         if ((flags & 1) != 0) {
            steerToward(player, targetX, targetY, playerIx);
         }

         if ((flags & 2) != 0) {
            activeMask &= ~player[5];
         }

         if ((flags & 4) != 0) {
            ++team[5];
         }

         if ((flags & 8) != 0) {
            if (player[0] < 3145728) {
               player[26] = 8;
            } else {
               player[26] = 24;
            }
         }

         if ((flags & 16) != 0) {
            if (player[17] == 0) {
               player[26] = 16;
            } else {
               player[26] = 0;
            }
         }

         if ((flags & 32) != 0) {
            player[21] = 18 - ((1 - GameEngine.difficulty) * 18 >> 2);
         }

         if ((flags & 64) != 0) {
            player[20] = minute;
         }

         int value;
         if (stateIdx == 4) {
            int dx = ballState[0] - player[0] >> 16;
            int dy = ballState[1] - player[1] >> 16;
            int facing;
            if (dx * dx + dy * dy < 9) {
               if (player[17] == 0) {
                  facing = 4;
               } else {
                  facing = 0;
               }
            } else {
               int sector = (angleOf(dx, dy) + 16 & 0xe0) >> 5;
               if (sector > 2 && sector <= 6) {
                  facing = 4;
               } else {
                  facing = 0;
               }
            }

            player[26] = facing << 2;
         }

         if (stateIdx == 1) {
            if (team[0] == activeSide && player[11] == 9) {
               steerToward(player, team[9 + playerIx * 2], team[9 + playerIx * 2 + 1] + (player[25] << 16 << 2), team[0]);
            } else {
               steerToward(player, team[9 + playerIx * 2], team[9 + playerIx * 2 + 1], team[0]);
            }
         }

         if (stateIdx == 24) {
            steerToward(player, team[9 + playerIx * 2], team[9 + playerIx * 2 + 1], team[0]);
         }

         if (stateIdx == 18) {
            steerToward(player, ballState[0], ballState[1], team[0]);
         }

         if (stateIdx == 37) {
            player[20] = 36;
            player[26] = 16;
         }

         if (stateIdx == 9) {
            player[20] = 27;
         }

         if (stateIdx == 10) {
            player[20] = 0;
            player[31] = 0;
            player[4] = 10000;
            player[28] = -1;
            player[27] = -1;
            player[29] = -1;
            player[13] = 1;
            player[2] = 0;
            shotCharge = 5;
            shotReleased = false;
            passCharge = 5;
            passReleased = false;
            passCharging = false;
            shotCharging = false;
            drawVector = false;
            canPass = false;
            if (team[0] == 0) {
               buttonFlags &= ~0x10;
               player[16] = 92;
               activeMask &= ~player[5];
               player[3] = 0;
            } else {
               value = nextRandom();
               player[32] = (value & 255) % 10;
               player[3] = 512 * player[25] * player[38];
               activeMask |= player[5];
            }

            player[22] = 0;
            player[23] = 196608 * player[25];
            if (player[17] == 0) {
               player[26] = 16;
            } else {
               player[26] = 0;
            }
         }

         if (stateIdx == 12) {
            if (team[0] == 0) {
               player[4] = 10000;
               if ((activeMask & player[5]) == 0) {
                  buttonFlags &= ~0x10;
                  player[16] = 92;
                  activeMask &= ~player[5];
                  player[2] = 0;
                  player[3] = 0;
                  if (player[17] == 0) {
                     player[26] = 16;
                  } else {
                     player[26] = 0;
                  }
               }
            } else {
               value = activePlayers[team[0] ^ 1][0] + (activePlayers[team[0] ^ 1][2] << 4);
               int ry = activePlayers[team[0] ^ 1][1] + (activePlayers[team[0] ^ 1][3] << 4);
               if ((activeMask & activePlayers[team[0] ^ 1][5]) == 0) {
                  value = activePlayers[team[0] ^ 1][0];
                  ry = activePlayers[team[0] ^ 1][1];
               }

               player[19] = activePlayers[team[0] ^ 1][26];
               steerToward(player, value, ry, team[0]);
            }
         }

         if (stateIdx == 20 || stateIdx == 21 || stateIdx == 42) {
            int ry;
            if (stateIdx != 20 && stateIdx != 42) {
               value = activePlayers[team[0] ^ 1][0] + (activePlayers[team[0] ^ 1][2] << 4);
               ry = activePlayers[team[0] ^ 1][1] + (activePlayers[team[0] ^ 1][3] << 4);
               if ((activeMask & activePlayers[team[0] ^ 1][5]) == 0) {
                  value = activePlayers[team[0] ^ 1][0];
                  ry = activePlayers[team[0] ^ 1][1];
               }
            } else if (ballState[11] == 0) {
               value = ballState[0] + (ballState[3] << 2);
               ry = ballState[1] + (ballState[4] << 2);
            } else {
               value = ballState[0];
               ry = ballState[1];
            }

            steerToward(player, value, ry, team[0]);
            player[4] = 100;
            player[19] = 40000;
            player[20] = 8;
         }

         if (stateIdx == 33) {
            activeMask |= player[5];
            value = player[26] << 3;
            player[2] = sinTable[value] * player[38] >> 8;
            player[3] = sinTable[value + 64 & 255] * player[38] >> 8;
            player[4] = 13;
         }

         if (stateIdx == 15) {
            ballState[11] = 1;
            ballState[0] = player[0];
            ballState[1] = player[1] + (ballState[0] < 3145728 ? -81920 : 81920);
            ballState[2] = 299008;
            player[16] = 108;
            player[13] = 1;
         }

         if (stateIdx == 41) {
            value = player[38];
            player[38] = player[38] * 3 >> 1;
            player[39] = 32768 / player[38];
            steerToward(player, targetX, targetY, player[11]);
            player[38] = value;
            player[39] = 32768 / player[38];
         }

      }
   }

   private static void setPosition(int[] player, int x, int y) {
      player[0] = x;
      player[1] = y;
   }

   private static void steerToward(int[] player, int targetX, int targetY, int playerTeam) {
      if (player[33] == 0) {
         int dx = targetX - player[0] >> 16;
         int dy = targetY - player[1] >> 16;
         int dist = isqrt(dx * dx + dy * dy);
         int ang = angleOf(dx, dy);
         player[4] = dist * player[39] >> 8;
         player[2] = sinTable[ang] * player[38] >> 7;
         player[3] = sinTable[ang + 64 & 255] * player[38] >> 7;
         player[6] = (nextRandom() & 3) << 2;
         player[26] = (ang + 16 & 224) >> 3;
         activeMask |= player[5];
      }
   }

   // Kicks the ball from the player in the given direction with the given speed.
   private static void setHeading(int[] player, int angle, int speed) {
      ballState[3] = sinTable[angle] * speed >> 7;
      ballState[4] = sinTable[angle + 64 & 255] * speed >> 7;
      ballState[5] = 0;
      releaseTimer = 5;
      kickerMask = player[5];
      player[13] = 0;
      if (player[8] > 40) {
         applyAction(player, teamStats[activeSide], 0, 0, player[10]);
      } else {
         applyAction(player, teamStats[activeSide], 0, 0, 45);
      }

      ballState[11] = 0;
      resetState();
   }

   // Shoots toward the goal; in modes 18 and 19 the aim comes from the angle table.
   private static boolean shoot(int[] player, int team, int aimOffset, boolean isHeader) {
      // The charge is read before shotCharge is reset to 5. A short charge (< 30) makes an
      // open-play shot a chip.
      int charge = shotCharge;
      shotCharge = 5;
      shotReleased = false;
      boolean isPenalty = gameMode == 18 || gameMode == 19;
      boolean chipShot;
      if (!isPenalty && !isHeader && (team != 1 || (nextRandom() & 1) != 1)) {
         chipShot = charge < 30;
      } else {
         chipShot = false;
      }

      int heading;
      int goalDist;
      boolean isOutOfBounds;
      if (isPenalty) {
         // Adding 128 turns the aim half a turn for the side facing the other way. Past 52 charge
         // there is a one-in-two chance the aim drifts by (aimDirection - 1) * charge / 4.
         int aim = shotAimAngles[aimDirection] + 128 * teamStats[activeSide ^ 1][6];
         int roll = nextRandom();
         if ((roll & 255) < 128 && charge > 52) {
            aim += (aimDirection - 1) * (charge >> 2);
         }

         heading = aim & 255;
         isOutOfBounds = false;
         goalDist = 0;
      } else {
         // 48 is the goal's centre in x. aimOffset pushes the aim past the centre to the post on
         // the far side from the kicker.
         int dx = 48 - (player[0] >> 16);
         if (dx > 0) {
            dx += aimOffset;
         } else {
            dx -= aimOffset;
         }

         int dy;
         if (player[17] == 0) {
            dy = -(player[1] >> 16);
         } else {
            dy = 160 - (player[1] >> 16);
         }

         goalDist = isqrt(dy * dy + dx * dx);

         if (dy >= -100 && dy <= 100) {
            isOutOfBounds = false;
         } else {
            isOutOfBounds = true;
         }

         heading = angleOf(dx, dy);
         int angleDiff = heading - (player[26] << 3);
         if (angleDiff < 0) {
            angleDiff = -angleDiff;
         }

         if (angleDiff > 128) {
            angleDiff = -angleDiff + 256;
         }

         if (!isHeader && angleDiff > 64 || isOutOfBounds) {
            heading = player[26] << 3;
         }
      }

      if (isOutOfBounds) {
         charge = 0;
      } else {
         ++GameEngine.stats[team + 2];
      }

      if (isPenalty) {
         setHeading(player, heading, (player[37] * ((charge << 16) / 70) >> 16) + 1);
      } else if (isOutOfBounds) {
         setHeading(player, heading, player[37] >> 1);
      } else {
         setHeading(player, heading, player[37]);
      }

      if (ballState[2] < 131072) {
         ballState[5] = 69632;
      }

      if (isPenalty) {
         if (aimHeight != 0) {
            ballState[5] = 86016 + (charge << 8);
         }

         int roll = nextRandom() & 255;
         if (roll < 168 && charge > 52) {
            ballState[5] += (8192 + charge) << 3;
         }
      } else if (chipShot || isOutOfBounds) {
         int lift = ((goalDist << 14) / (goalDist << 6 >> 4) + 768) * 12288 >> 9;
         if (isOutOfBounds) {
            lift = lift * 3 >> 1;
         }

         ballState[5] = lift + (lift >> 4);
      }

      ballState[12] = 0;
      return true;

   }

   // Passes ahead of the receiver, leading him toward the opponent's goal.
   private static boolean passAhead(int[] player, int team, int[] receiver) {
      int kickerX = player[0];
      int kickerY = player[1];
      int receiverX = receiver[0];
      int receiverY = receiver[1];
      int offCentre = (ballState[1] >> 16) - 80;
      int lead = isqrt(6400 - offCentre * offCentre) >> 2;
      int opponentGoalY;
      if (player[17] == 0) {
         opponentGoalY = 0;
      } else {
         opponentGoalY = 160;
      }

      int goalHeading = angleOf(48 - (receiver[0] >> 16), opponentGoalY - (receiver[1] >> 16));
      int leadX = lead * sinTable[goalHeading];
      int leadY = lead * sinTable[goalHeading + 64 & 255];
      int heading = angleOf(leadX + receiverX - kickerX >> 16, leadY + receiverY - kickerY >> 16);
      int cos = sinTable[heading & 255];
      int sin = sinTable[heading + 64 & 255];
      int projection = (receiverX - kickerX + leadX >> 16) * cos + (receiverY - kickerY + leadY >> 16) * sin;
      applyAction(receiver, teamStats[team], cos * ((projection >> 16) + 2) + kickerX, sin * ((projection >> 16) + 2) + kickerY, 41);
      int receiverSpeed = receiver[4];
      if (receiverSpeed < 5) {
         receiverSpeed = 5;
      }

      receiver[20] = 50;
      int power = (projection / (receiverSpeed << 16) * 8 + 15 & 255) + ((projection >> 1) * (projection >> 17) * 3 >> 1 >> 16);
      int maxPower = player[37] * 7 >> 2;
      if (power > maxPower) {
         power = maxPower;
      }

      if (power < 150) {
         power = 150;
      }

      setHeading(player, heading, power);
      // Marks the kick as a pass; shoot writes 0 for shots.
      ballState[12] = 1;
      return true;
   }

   // Passes to a team mate; a negative speed picks one from the distance.
   private static void passTo(int[] player, int team, int speed, int mateIndex) {
      passCharge = 5;
      drawVector = false;
      passCharging = false;
      passReleased = false;
      boolean deriveSpeed;
      // A negative speed means "derive the speed": distance * 4, clamped to 4..150.
      if (speed < 0) {
         deriveSpeed = true;
      } else {
         deriveSpeed = false;
      }

      if (activeSide == 1) {
         regroupTimer = -1;
      }

      int[] mate = playerStates[team][mateIndex];
      int dx = mate[0] - ballState[0] >> 16;
      int dy = mate[1] - ballState[1] >> 16;
      int heading = angleOf(dx, dy);
      int distSq = dx * dx + dy * dy;
      int lift = 0;
      if (distSq > 400 || deriveSpeed) {
         distSq = isqrt(distSq);
         if (deriveSpeed) {
            speed = distSq << 6 >> 4;
            if (speed < 4) {
               speed = 4;
            }

            if (speed > 150) {
               speed = 150;
            }
         }

         int ratio = (distSq << 14) / speed;
         if (deriveSpeed) {
            ratio += 768;
            speed <<= 1;
         }

         lift = ratio * 12288 >> 9;
      }

      setHeading(player, heading, speed);
      ballState[5] = lift;
      int nextState;
      if (gameMode == 21 && deriveSpeed) {
         nextState = 37;
      } else {
         nextState = 9;
      }

      applyAction(mate, teamStats[team], 0, 0, nextState);
      ballState[12] = 1;
   }

   // Reads a team's 307-byte record: two header bytes, then 20 bytes per player.
   public static void loadFormation(byte[] data, int teamIndex, byte[] order, int side, boolean adjustSkill) {
      int offset = teamIndex * 307;
      teamStats[side][1] = data[offset + 0];
      teamStats[side][2] = data[offset + 1];
      int handicap;
      if (side == 0) {
         handicap = (GameEngine.difficulty - 1) * 12;
         if (GameEngine.difficulty == 2) {
            handicap += 8;
         }
      } else {
         if (adjustSkill) {
            int diff = teamStats[1][8] - teamStats[0][8];
            teamStats[1][2] += diff;
            if (teamStats[1][2] < 0) {
               teamStats[1][2] = 0;
            }

            if (teamStats[1][2] > 10) {
               teamStats[1][2] = 10;
            }
         }

         handicap = 0;
      }

      offset += 7;

      for (int slot = 0; slot < 11; ++slot) {
         int[] playerState = playerStates[side][slot];
         int dataIndex;
         if (order == null) {
            dataIndex = slot;
         } else {
            dataIndex = order[slot];
         }

         int playerOffset = offset + dataIndex * 20;
         if (side == 0) {
            playerState[34] = GameEngine.playerRoles[dataIndex];
            if (playerState[34] == 2) {
               playerState[33] = 1;
            } else {
               playerState[33] = 0;
            }
         }

         playerState[41] = dataIndex;
         System.arraycopy(data, playerOffset, GameEngine.playerData[11 * side + slot], 0, 16);
         int baseSpeed;
         if (slot == 0) {
            baseSpeed = 100;
         } else {
            baseSpeed = 128;
         }

         playerState[35] = 11 * side + slot;
         playerState[37] = 170 - handicap + ((data[playerOffset + 16] & 15) << 7) / 10;
         playerState[36] = data[playerOffset + 16] >> 4 & 15;
         playerState[38] = baseSpeed - handicap + ((data[playerOffset + 17] & 15) << 5) / 10;
         playerState[38] >>= 1;
         if (side == 1 && options[1]) {
            playerState[38] = 1;
         }

         playerState[39] = 32768 / playerState[38];
         playerState[40] = 64 + ((data[playerOffset + 18] >> 4 & 15) << 7) / 10;
      }

   }

   public static void setupMatch(int newDefenderY, int homeTeam, int awayTeam, int newGoalieY) {

      tieBreakMode = newDefenderY;
      halfIndex = 0;
      matchPhase = 0;
      startSide = newGoalieY;
      inShootout = false;
      // Each team has two kit letters in kitCodes, at 2 * team and 2 * team + 1.
      homeKit = homeTeam << 1;
      awayKit = awayTeam << 1;
      // avoid two teams playing in the same colour
      if (kitCodes.charAt(homeKit) == kitCodes.charAt(awayKit)) {
         awayKit ^= 1;
      }

      if (kitCodes.charAt(homeKit) == kitCodes.charAt(awayKit)) {
         homeKit ^= 1;
      }

      teamStats[0][8] = 0;
      teamStats[1][8] = 0;
   }

   // Copies one palette into the sheet's PNG bytes and decodes the image.
   private static Image loadSprite(byte[] sheet, byte[] palettes, int length, int palette) {
      // Header bytes 0-1 give the little-endian write offset into sheet, and bytes 4-5 the palette
      // size w. Palettes start at byte 8. E.g. w 100, palette 2 copies palettes bytes 208..307.
      int w = (palettes[4] & 255) + ((palettes[5] & 255) << 8);
      System.arraycopy(palettes, 8 + w * palette, sheet, (palettes[0] & 255) + ((palettes[1] & 255) << 8), w);
      return Image.createImage(sheet, 0, length);
   }

   public static void previewFormation(int formation) {
      teamStats[2][1] = formation;
      teamStats[2][6] = 0;
      layoutKickoff(teamStats[2], 0, false, true);
   }

    public static void setState(int state) {
        buttonFlags = 0;
        screenState = state;
        switch (state) {
            case 0:
                stateTimer = (int) System.currentTimeMillis();
                gameMode = 0;
                break;
            case 1:
            case 4:
                delayTicks = 20;
                break;
            case 3:
                if (tieBreakMode == 2) {
                    GameEngine.showMessage(23, 0);
                } else if (tieBreakMode == 3) {
                    GameEngine.showMessage(24, 0);
                } else {
                    GameEngine.showMessage(22, 0);
                }
                break;
            case 5:
            case 8:
                bannerTimer = 68;
                if (needsRestart) {
                    activeMask = 0;

                    for (int i = 0; i < 17; i++) {
                        ballState[i] = 0;
                    }

                    ballState[0] = 3145728;
                    ballState[1] = 5242880;
                    int realMinutes;
                    switch (GameEngine.matchLength) {
                        case 1:
                            realMinutes = 5;
                            break;
                        case 2:
                            realMinutes = 10;
                            break;
                        default:
                            realMinutes = 3;
                            break;
                    }

                    // A whole match of 90 match minutes lasts realMinutes real minutes.
                    msPerMinute = realMinutes * 60000 / 90;
                    if (options[0]) {
                        msPerMinute = 10;
                    }

                    minute = 0;
                    int kickoffTeam;
                    int restartTactic;
                    if (newTraining) {
                        kickoffTeam = 0;
                        activeSide = 0;
                        followBallCamera = false;
                        restartTactic = 15;
                    } else {
                        activeSide = halfIndex ^ startSide;
                        kickoffTeam = activeSide ^ 1;
                        restartTactic = 0;
                    }

                    setupTeam(teamStats[0], 0, kickoffTeam);
                    setupTeam(teamStats[1], 1, kickoffTeam ^ 1);
                    applyTactic(teamStats[0], restartTactic, true);
                    applyTactic(teamStats[1], restartTactic, true);
                    if (newTraining) {
                        touchEnabled = true;
                        shootEnabled = false;
                        passEnabled = false;
                        gameMode = 21;
                        int startX;
                        if (drill == 2) {
                            startX = 72;
                        } else {
                            startX = 48;
                        }

                        for (int i = 0; i < 4; i++) {
                            polePositions[i][0] = startX << 16;
                            polePositions[i][1] = 80 - i * 12 - 6 << 16;
                        }

                        if (drill == 3) {
                            elapsedTicks = 1800;
                        } else {
                            elapsedTicks = 0;
                        }

                        remainingGates = 31;
                        gateIndex = 0;
                        gateStep = 1;
                        trainingStage = 0;
                        recordTime = bestTimes[drill];
                        hitCount = 0;
                        resetDelay = 0;
                        ballInside = 1;
                        newTraining = false;
                        prevRunnerX = 3145728;
                        prevRunnerY = 10485760;
                    } else {
                        shootEnabled = true;
                        passEnabled = true;
                        if (state == 8) {
                            stateTimer = 0;
                            shootoutRound = 0;

                            for (int i = 0; i < 10; i++) {
                                shootoutResults[i] = -1;
                            }

                            shooterIndex[0] = shooterIndex[1] = 10;
                            inShootout = true;
                            gameMode = 11;
                        } else {
                            playerCount = 1;
                            gameMode = 1;
                            touchEnabled = false;
                        }
                    }

                    cameraX = 1073741824;
                    cameraY = 0;
                    regroupTimer = -1;
                    releaseTimer = 1000;
                    kickerMask = -1;
                    hoverIndex = -1;
                    aiStep = 0;
                    drawQueueIndex = 0;
                    replayState = 0;
                    cellCursor = 1;
                    pressure = 0;

                    for (int i = 0; i < 11; i++) {
                        lastCell[0][i] = -1;
                        lastCell[1][i] = -1;
                        bucketOf[i] = -1;
                        sectorOf[i] = -1;
                    }

                    for (int i = 0; i < 8; i++) {
                        directionCounts[i] = 0;
                    }

                    for (int i = 0; i < 32; i++) {
                        angleCounts[i] = 0;
                    }

                    for (int i = 0; i < 384; i++) {
                        cellCounts[0][i] = 0;
                        cellCounts[1][i] = 0;
                    }

                    needsRestart = false;
                    halfStart = true;
                } else {
                    refreshTeam(teamStats[0], 0);
                    refreshTeam(teamStats[1], 1);
                }

                // minute is 0 after a full restart, so the offset only applies on a refresh.
                clockStart = (int) System.currentTimeMillis() - minute * msPerMinute;
                break;
            case 6:
                mode = 6;
                menuIndex = 3;

                // halfIndex toggles on every call. matchPhase only counts the step from 1 back to 0.
                if (halfIndex == 1) {
                    matchPhase++;
                }

                halfIndex ^= 1;
                needsRestart = true;
                // Calling setState(1) afterwards overrides screenState and buttonFlags with 1 and 0 and
                // sets delayTicks, while keeping mode and menuIndex set above.
                setState(1);
                break;
            case 7:
                menuIndex = 2;
                mode = 7;
                setState(1);
                break;
        }
    }

    public static void playSound(int sound) {
        if (GameEngine.soundEnabled == 0) {
            return;
        }

        if (soundPlayers[sound] != null) {
            try {
                if (currentSound >= 0) {
                    soundPlayers[currentSound].stop();
                }
            } catch (Exception e) {
            }

            try {
                soundPlayers[sound].setLoopCount(1);
                soundPlayers[sound].start();
            } catch (Exception e) {
            }

            currentSound = sound;
        }
    }

    private static void handleBallOut(int side) {
        // In mode 21, nothing is done while the active player is in state 10, on the ball.
        if (gameMode == 21 && activePlayers[0][9] == 10) {
            return;
        }

        ballInside = 0;
        releaseBall();
        resetState();
        followBallCamera = false;
        if (gameMode == 21) {
            if (activePlayers[0][11] != 10) {
                activePlayers[0] = playerStates[0][10];
                applyAction(activePlayers[0], teamStats[0], 0, 0, 12);
            }

            touchEnabled = false;
            resetDelay = 18;
        }

        int deltaX = (ballState[0] >> 16) - 48;
        // inside the goal mouth and under the bar
        if (side != 1 && deltaX > -8 && deltaX < 8 && ballState[2] < 393216) {
            if (gameMode == 21) {
                ballState[5] = ballState[4] = ballState[3] = 0;
                hitCount++;
            } else {
                scoreGoal(side);
                if (inShootout) {
                    if (shootoutRound > 10) {
                        // Up to 10 markers each fill their own slot (shootoutRound 1 to 10). After
                        // that, slots 8 and 9 take turns by the parity of shootoutRound. A slot
                        // still at -1 is unset, and only the first result is kept: 1 when the ball
                        // went inside the goal mouth, 0 otherwise.
                        if (shootoutResults[8 + (shootoutRound - 1 & 1)] == -1) {
                            shootoutResults[8 + (shootoutRound - 1 & 1)] = 1;
                        }
                    } else if (shootoutResults[shootoutRound - 1] == -1) {
                        shootoutResults[shootoutRound - 1] = 1;
                    }
                }
            }
        } else if (gameMode != 21) {
            outEdge = side;
            // Saves ball x, y and height into slots 6 to 8. restartAfterOut copies them back unless
            // inShootout is set.
            System.arraycopy(ballState, 0, ballState, 6, 3);
            stateTimer = 30;
            gameMode = 5;
            applyTactic(teamStats[0], 4, false);
            applyTactic(teamStats[1], 4, false);
            if (inShootout) {
                if (shootoutRound > 10) {
                    if (shootoutResults[8 + (shootoutRound - 1 & 1)] == -1) {
                        shootoutResults[8 + (shootoutRound - 1 & 1)] = 0;
                        playSound(2);
                    }
                } else if (shootoutResults[shootoutRound - 1] == -1) {
                    shootoutResults[shootoutRound - 1] = 0;
                    playSound(2);
                }
            } else {
                playSound(2);
            }
        }
    }

    private static void scoreGoal(int side) {
        int previousSide = activeSide;
        // Slot 14 is set by the deflection in takeBall. The side credited with the last touch is
        // then the opposite of activeSide.
        if (ballState[14] == 1) {
            previousSide ^= 1;
        }

        int goalEnd;
        if (side == 2) {
            ballState[1] -= 147456;
            goalEnd = 1;
        } else {
            ballState[1] += 147456;
            goalEnd = 0;
        }

        int scoredOn = goalEnd ^ teamStats[0][6];
        activeSide = scoredOn;
        ballState[5] = ballState[4] = ballState[3] = 0;
        playSound(0);
        GameEngine.stats[scoredOn ^ 1]++;
        if (previousSide != scoredOn) {
            GameEngine.stats[4 + (scoredOn ^ 1)]++;
        }

        teamStats[scoredOn ^ 1][8]++;
        scorerIndex = touchRole;
        if (inShootout) {
            stateTimer = 36;
            gameMode = 11;
        } else {
            bannerTimer = 68;
            int tactic;
            if (previousSide == scoredOn) {
                gameMode = 7;
                tactic = 4;
            } else {
                gameMode = 6;
                tactic = 3;
            }

            stateTimer = 36;
            applyTactic(teamStats[scoredOn ^ 1], tactic, false);
            applyTactic(teamStats[scoredOn], 4, false);
        }
    }

    private static void restartAfterOut(int cmd) {
        ballState[5] = ballState[4] = ballState[3] = 0;
        if (!inShootout) {
            System.arraycopy(ballState, 6, ballState, 0, 3);
        }

        int previousSide = activeSide;
        if (cmd == 1) {
            if (inShootout) {
                stateTimer = 18;
                gameMode = 11;
            } else {
                activeSide = previousSide ^ 1;
                applyTactic(teamStats[0], 7, false);
                applyTactic(teamStats[1], 7, false);
                gameMode = 14;
                if (ballState[8] > 196608) {
                    ballState[2] = 196608;
                }
            }
        } else {
            int goalEnd;
            if (cmd == 2) {
                goalEnd = 1;
            } else {
                goalEnd = 0;
            }

            int side = goalEnd ^ teamStats[0][6];
            activeSide = side;
            int deltaX = (ballState[0] >> 16) - 48;
            int x;
            int y;
            int gridX;
            int gridY;
            if (side == previousSide) {
                playSound(1);
                activeSide = side ^ 1;
                if (deltaX < 0) {
                    x = 0;
                } else {
                    x = 94;
                }

                y = 159;
                gridX = 12;
                gridY = 28;
            } else {
                gridX = 12;
                gridY = 16;
                x = 48;
                y = 153;
            }

            if (cmd == 2) {
                y = 160 - y;
                gridY = 32 - gridY;
            }

            if (inShootout) {
                stateTimer = 18;
                gameMode = 11;
            } else {
                ballState[0] = x << 16;
                ballState[1] = y << 16;
                ballState[2] = 0;
                ballState[9] = gridX;
                ballState[10] = gridY;
                if (side == previousSide) {
                    GameEngine.stats[6 + (side ^ 1)]++;
                    applyTactic(teamStats[0], 9, false);
                    applyTactic(teamStats[1], 9, false);
                    gameMode = 16;
                } else {
                    applyTactic(teamStats[0], 8, false);
                    applyTactic(teamStats[1], 8, false);
                    gameMode = 15;
                }
            }
        }
    }

    private static void buildWall(int side) {
        int leftPostX;
        int rightPostX;
        if (ballState[0] < 3145728) {
            leftPostX = 42;
            rightPostX = 54;
        } else {
            leftPostX = 54;
            rightPostX = 42;
        }

        int distY;
        if (teamStats[side][6] == 0) {
            distY = 160 - (ballState[1] >> 16);
        } else {
            distY = ballState[1] >> 16;
        }

        int leftDx = leftPostX - (ballState[0] >> 16);
        int rightDx = rightPostX - (ballState[0] >> 16);
        int leftDistSq = leftDx * leftDx + distY * distY;
        int rightDistSq = rightDx * rightDx + distY * distY;
        if (distY > 10 && leftDistSq < 4096 && rightDistSq < 4096) {
            int leftDist = isqrt(leftDistSq);
            int rightDist = isqrt(rightDistSq);
            if (leftDist > 0 && rightDist > 0) {
                if (teamStats[side][6] == 1) {
                    distY = -distY;
                }

                int leftX = leftDx * 10 / leftDist;
                int leftY = distY * 10 / leftDist;
                int rightX = rightDx * 10 / rightDist;
                int rightY = distY * 10 / rightDist;
                int spanX = rightX - leftX;
                int spanY = rightY - leftY;
                int span = isqrt(spanX * spanX + spanY * spanY);
                if (span > 0) {
                    int stepX = (spanX * 3 << 16) / span;
                    int stepY = (spanY * 3 << 16) / span;
                    int wallX = (leftX << 16) + ballState[0];
                    int wallY = (leftY << 16) + ballState[1];

                    // line up the wall between the ball and the goal
                    for (int i = 0; i < 4; i++) {
                        applyAction(playerStates[side][i + 7], teamStats[side], wallX, wallY, 35);
                        wallX += stepX;
                        wallY += stepY;
                    }
                }
            }
        }
    }

    private static void findFreePoint(int[] state, int side) {
        int x = state[0];
        int y = state[1];
        int step = 16;
        if (side == 1) {
            if (ballState[1] >> 16 < 80) {
                int minY = 1966080;
                if (y < minY) {
                    y = minY;
                }
            } else {
                int maxY = 8519680;
                if (y > maxY) {
                    y = maxY;
                }
            }
        } else {
            if (ballState[0] >> 16 > 48) {
                step = -step;
            }

            if (ballState[1] >> 16 > 80) {
                step = -step;
            }
        }

        int dx = x - ballState[0] >> 16;
        int dy = y - ballState[1] >> 16;
        if (dx * dx + dy * dy < 576) {
            int angle = angleOf(dx, dy);

            // rotate around the ball until the point lies on the pitch
            while (true) {
                x = sinTable[angle] * 24 + ballState[0];
                y = sinTable[angle + 64 & 0xff] * 24 + ballState[1];
                if (x > 262144 && x < 6291456 && y > 524288 && y < 10485760) {
                    break;
                }

                angle += step;
                if (angle >= 256) {
                    angle -= 256;
                }

                if (angle < 0) {
                    angle += 256;
                }
            }
        }

        state[0] = x;
        state[1] = y;
    }

    private static void awardFoul(int side, int[] passer, int[] target) {
        resetState();
        GameEngine.stats[8 + (side ^ 1)]++;
        releaseBall();
        activeSide = side;
        int targetX = (target[0] >> 16) - 48;
        int targetY = target[1] >> 16;
        if (teamStats[side][6] == 1) {
            targetY = 160 - targetY;
        }

        playSound(1);
        ballState[2] = 0;
        ballState[5] = ballState[4] = ballState[3] = 0;
        int nextMode;
        int tactic;
        // Within 25 pixels of the target's goal line and of the centre line, the ball is set 15
        // pixels in from that end on x 47.
        if (targetY <= 25 && targetX >= -25 && targetX <= 25) {
            stateTimer = 18;
            ballState[0] = 3080192;
            if (teamStats[side][6] == 0) {
                ballState[1] = 983040;
            } else {
                ballState[1] = 9502720;
            }

            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            aimDirection = 1;
            aimHeight = 0;
            ballState[2] = 0;
            nextMode = 10;
            tactic = 12;
        } else {
            nextMode = 17;
            tactic = 11;
        }

        int roll = nextRandom() & 0xff;
        int role = passer[11];
        if (roll < 224 && (role < 9 || passer[34] == 0)) {
            stateTimer = 36;
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            lastTouchId = passer[35];
            passer[34]++;
            pendingMode = nextMode;
            pendingTactic = tactic;
            if (passer[34] == 2) {
                sentOffPlayer = passer[11];
                sentOffTeam = side ^ 1;
                nextMode = 9;
                tactic = 13;
            } else {
                nextMode = 8;
                tactic = 4;
            }
        }

        gameMode = nextMode;
        // Maps pixels to a 24 by 32 grid: x * 192 / 96 >> 3 is x / 4, and (y << 8) / 160 >> 3 is y
        // * 32 / 160. The centre (48, 80) gives cell (12, 16), the same cell restartAfterOut and
        // takeBall use for a centre restart.
        ballState[9] = (ballState[0] >> 16) * 192 / 96 >> 3;
        ballState[10] = (ballState[1] >> 16 << 8) / 160 >> 3;
        applyTactic(teamStats[0], tactic, false);
        applyTactic(teamStats[1], tactic, false);
    }

    private static boolean takeBall(int[] playerSlot, int side) {
        if (playerSlot[33] != 0) {
            return true;
        }

        if (playerSlot[11] == 0) {
            int speedX = ballState[3] >> 16;
            int speedY = ballState[4] >> 16;
            int speedSq = speedX * speedX + speedY * speedY;
            if ((nextRandom() >> 8 & 0xff) <= 16) {
                return true;
            }

            if (speedSq > 6 && ballState[2] > 163840 && (nextRandom() & 0xff) < 16) {
                activeSide = side;
                ballState[5] = 131072;
                ballState[14] = 1;
                return true;
            }
        }

        boolean header = playerSlot[11] != 0 && playerSlot[8] != 0 && ballState[2] > 98304;
        // In mode 21 below drill 3, only headers and role 10 take the ball.
        if (gameMode == 21 && !header && playerSlot[11] != 10 && drill != 3) {
            return true;
        }

        ballState[14] = 0;
        lastTouchId = playerSlot[35];
        touchRole = playerSlot[11];
        kickerMask = -1;
        activeSide = side;
        ballState[11] = 1;
        ballState[12] = 0;
        ballState[3] = 0;
        ballState[4] = 0;
        ballState[5] = 0;
        playerSlot[13] = 1;
        activePlayers[side] = playerSlot;
        resetState();
        if (header) {
            shoot(playerSlot, side, 4, true);
            playerSlot[10] = 4;
            if (gameMode == 21 && drill == 2) {
                followBallCamera = true;
            }

            return true;
        }

        ballState[2] = 0;
        if (playerSlot[11] == 0) {
            if (gameMode != 20 && gameMode != 11) {
                int gridY = 16;
                if (teamStats[side][6] == 1) {
                    gridY = 32 - gridY;
                }

                ballState[9] = 12;
                ballState[10] = gridY;
                applyTactic(teamStats[0], 10, false);
                applyTactic(teamStats[1], 10, false);
                gameMode = 13;
            } else {
                ballState[0] = playerSlot[0];
                ballState[1] = playerSlot[1] - 196608;
            }
        } else if (playerSlot[15] != 1) {
            applyAction(playerSlot, teamStats[side], 0, 0, 10);
        }

        return false;
    }

    /**
     * Reads activeSide, so callers must run this before changing activeSide, as awardFoul does.
     */
    private static void releaseBall() {
        if (ballState[11] == 1) {
            int side = activeSide;
            ballState[3] = 0;
            ballState[4] = 0;
            ballState[5] = 0;
            ballState[11] = 0;
            activePlayers[side][13] = 0;
            releaseTimer = 5;
            kickerMask = activePlayers[side][5];
        }
    }

    private static void drawFrame(Graphics g, Image pic, byte[] anim, int frame, int x, int y, boolean neg) {
        int base = frame * (neg ? 4 : 6);
        g.setClip(x, y, anim[base + 0] & 0xff, anim[base + 1] & 0xff);
        g.drawImage(pic, x - (anim[base + 2] & 0xff), y - (anim[base + 3] & 0xff), 20);
    }

    private static void drawFrameShort(Graphics g, Image pic, short[] anim, int frame, int x, int y, boolean neg) {
        int base = frame * (neg ? 4 : 6);
        g.setClip(x, y, anim[base + 0], anim[base + 1]);
        g.drawImage(pic, x - anim[base + 2], y - anim[base + 3], 20);
    }

   /**
    * Fills slots 1 and up with side 0 players within 40 units (squared distance under 1600) of a
    * point 10 units off the ball, its sign set by player 0's p[25]. Slot 0 is fixed at distance
    * 500 and never sorted. candidateCount counts slot 0, so 1 means nobody qualified.
    */
   private static void collectNearbyPlayers() {
      candidateCursor = 1;
      regroupTimer = 27;
      int count = 1;
      candidateDist[0] = 500;
      int bx = ballState[0] >> 16;
      int targetY;
      if (playerStates[0][0][25] > 0) {
         targetY = (ballState[1] >> 16) - 10;
      } else {
         targetY = (ballState[1] >> 16) + 10;
      }

      for(int i = 1; i < 11; ++i) {
         int[] p = playerStates[0][i];
         if (p[33] == 0 && p[21] == 0) {
            int d = (p[0] >> 16) - bx;
            int d2 = (p[1] >> 16) - targetY;
            d = d * d + d2 * d2;
            if (d < 1600) {
               candidateIdx[count] = i;
               candidateDist[count] = d;
               ++count;
            }
         }
      }

      candidateCount = count;
      if (count != 1) {
         insertionSort(count, candidateDist, candidateIdx);
      }
   }

   // Sorts entries 1..n-1 by a1, keeping a2 in step; entry 0 is left in place.
   private static void insertionSort(int n, int[] a1, int[] a2) {
      for(int i = 2; i < n; ++i) {
         int val1 = a1[i];
         int val2 = a2[i];

         int j;
         for(j = i - 1; j > 0 && a1[j] > val1; --j) {
            a1[j + 1] = a1[j];
            a2[j + 1] = a2[j];
         }

         a1[j + 1] = val1;
         a2[j + 1] = val2;
      }

   }

   private static void updateTargetPlayer(int side, int current, int keyMask) {
      ++aiStep;
      if (aiStep < 18) {
         hoverIndex = -1;
      } else {
         int i;
         if (aiStep == 18) {
            i = playerStates[side][current][0];
            if (side == 1 && (nextRandom() & 255) > 64) {
               i = 3145728;
            }

            int y = playerStates[side][current][1];
            int bestIdx = 0;
            int bestDist = 2147483647;

            for(int idx = 1; idx < 11; ++idx) {
               if (idx != current && playerStates[side][idx][33] == 0) {
                  int dx = playerStates[side][idx][0] - i >> 16;
                  int dy = playerStates[side][idx][1] - y >> 16;
                  int dist = dx * dx + dy * dy;
                  if (dist < bestDist) {
                     bestDist = dist;
                     bestIdx = idx;
                  }
               }
            }

            hoverIndex = bestIdx;
         } else if ((keyMask & 15) == 0) {
            return;
         } else {
            i = hoverIndex;
            int destX = playerStates[side][i][0] >> 16;
            int destY = playerStates[side][i][1] >> 16;
            int dx = 1;
            int dy = 1;
            byte axis = 0;
            // Only a single arrow key sets a direction. Any combination keeps dx = dy = 1 and axis
            // 0, so the search then takes players to the right.
            if (keyMask == 1) {
               dx = -4;
            }

            if (keyMask == 2) {
               dx = 4;
            }

            if (keyMask == 4) {
               dy = 4;
               axis = 1;
            }

            if (keyMask == 8) {
               dy = -4;
               axis = 1;
            }

            int bestIdx = -1;
            int bestDist = 2147483647;

            for(int idx = 1; idx < 11; ++idx) {
               if (idx != current && idx != i && playerStates[side][idx][33] == 0) {
                  int ox = ((playerStates[side][idx][0] >> 16) - destX) / dx;
                  int oy = ((playerStates[side][idx][1] >> 16) - destY) / dy;
                  int l = axis == 0 ? ox : oy;
                  if (l > 0) {
                     int dist = ox * ox + oy * oy;
                     if (dist < bestDist) {
                        bestIdx = idx;
                        bestDist = dist;
                     }
                  }
               }
            }

            if (bestIdx != -1) {
               hoverIndex = bestIdx;
            }
         }
      }
   }

   /**
    * Returns -1 while messageShown, without advancing aiStep. Side 0 commits the hover on bit 16, and
    * buttonFlags is cleared on each such call, so a press is used once. Side 1 commits once both
    * teamStats[..][5] add up to threshold.
    */
   private static int getPassTarget(int[] p, int side, int threshold) {
      int res = -1;
      if (!messageShown) {
         if (side == 0) {
            selectedPlayer = p[11];
            updateTargetPlayer(0, selectedPlayer, buttonFlags);
            if ((buttonFlags & 16) != 0) {
               res = hoverIndex;
            }

            buttonFlags = 0;
         } else {
            updateTargetPlayer(1, p[11], 0);
            if (teamStats[0][5] + teamStats[1][5] >= threshold) {
               res = hoverIndex;
            }
         }
      }

      return res;
   }

   private static void assignTarget(int side, int idx, int state) {
      if (gameMode != 21) {
         if (idx != -1) {
            if (activePlayers[side][11] != idx) {
               if (activePlayers[side][21] == 0) {
                  applyAction(activePlayers[side], teamStats[side], 0, 0, 4);
               }

               activePlayers[side] = playerStates[side][idx];
            }

            int ps = activePlayers[side][9];
            if (ps != 12 && ps != 13 && ps != 20 && ps != 21) {
               applyAction(activePlayers[side], teamStats[side], 0, 0, state);
            }
         }

      }
   }

   /**
    * keyDirections turns the 4 key bits into one of 8 directions, and opposing keys give 0. p[26]
    * holds direction << 2.
    */
   private static void moveByKeys(int[] p, boolean atk) {
      if ((buttonFlags & 15) != 0) {
         if (delayCounter <= 0 || lastDirection != (buttonFlags & 15)) {
            int dir = keyDirections[buttonFlags & 15];
            int facing = p[26] >> 2;
            if ((activeMask & p[5]) != 0) {
               int turn = dir - facing;
               if (dir == 1 && facing == 7) {
                  turn = 2;
               }

               if (dir == 7 && facing == 1) {
                  turn = -2;
               }

               int absTurn = turn;
               if (turn < 0) {
                  absTurn = -turn;
               }

               // A turn of two steps is taken one step at a time
               if (absTurn == 2) {
                  int next;
                  if (turn > 0) {
                     next = facing + 1;
                  } else {
                     next = facing - 1;
                  }

                  dir = next & 7;
                  delayCounter = 3;
                  lastDirection = buttonFlags & 15;
               }
            }

            p[4] = 10000;
            if ((activeMask & p[5]) == 0 || dir != facing) {
               // In mode 21 at drill 3 a stopped player is not set moving here.
               if (gameMode != 21 || drill != 3) {
                  p[16] = 28;
                  activeMask |= p[5];
               }

               dir <<= 5;
               p[26] = dir >> 3;
               p[2] = sinTable[dir] * p[38] >> 7;
               p[3] = sinTable[dir + 64 & 255] * p[38] >> 7;
               if (atk) {
                  int mult;
                  if ((activeMask & p[5]) == 0) {
                     mult = 3;
                  } else {
                     mult = 4;
                  }

                  p[22] = sinTable[dir] * mult;
                  p[23] = sinTable[dir + 64 & 255] * mult;
               }
            }
         }
      }
   }

   private static void steerTowardBall(int[] p, int side, int x, int y) {
      if (p[20] > 0) {
         --p[20];
      } else {
         int tx = (ballState[0] >> 16) - x;
         int ty = (ballState[1] >> 16) - y;
         int key;
         int targetX;
         int targetY;
         if (tx * tx + ty * ty >= 324 && gameMode != 16) {
            key = ty;
            if (key < 0) {
               key = -key;
            }

            key -= 15;
            int scale = 64 - key;
            if (scale < 0) {
               scale = 0;
            }

            if (scale > 64) {
               scale = 64;
            }

            int angle = angleOf(tx, ty);
            // Bit 23 keeps an angle key apart from any on-pitch point key (targetY << 8) + targetX.
            key = 8388608 | angle << 8;
            if (p[7] != key) {
               p[7] = key;
               targetX = (x << 16) + sinTable[angle] * 9;
               targetY = (y << 16) + (sinTable[angle + 64 & 255] * 9 * scale >> 6);
               applyAction(p, teamStats[side], targetX, targetY, 5);
               p[26] = (angle + 16 & 224) >> 3;
            }
         } else {
            if (gameMode == 16) {
               targetX = 48;
               if (teamStats[side][6] == 1) {
                  targetY = 2;
               } else {
                  targetY = 158;
               }

               p[20] = 6;
            } else {
               targetX = ballState[0] >> 16;
               targetY = ballState[1] >> 16;
            }

            key = (targetY << 8) + targetX;
            if (p[7] != key) {
               p[7] = key;
               applyAction(p, teamStats[side], targetX << 16, targetY << 16, 5);
            }
         }

      }
   }

   private static void updateBall() {
      if (ballState[11] == 0) {
         int y0 = ballState[1] >> 16;
         int vz0 = ballState[2];
         ballState[5] -= 12288;
         ballState[0] += ballState[3];
         ballState[1] += ballState[4];
         ballState[2] += ballState[5];
         if (ballState[2] <= 0) {
            ballState[2] = 0;
            ballState[5] = -(ballState[5] * 11 >> 4);
         }

         if (ballState[2] == 0) {
            ballState[3] = ballState[3] * 60 >> 6;
            ballState[4] = ballState[4] * 60 >> 6;
         }

         int x = (ballState[0] >> 16) - 48;
         int y = ballState[1] >> 16;
         // Bounce off the goal posts
         if ((y < 0 && y0 >= 0 || y >= 160 && y0 < 160) && ballState[2] < 393216 && (x <= -8 && x > -10 || x < 10 && x >= 8)) {
            if (y < 0) {
               ballState[1] = 0;
            } else {
               ballState[1] = 10420224;
            }

            ballState[3] = ballState[3] * 3 >> 2;
            ballState[4] = -(ballState[4] * 3 >> 2);
         }

         // Bounce off the crossbar
         if ((y < 0 && y >= -5 || y >= 160 && y <= 165) && x >= -10 && x <= 10 && vz0 >= 393216 && ballState[2] < 393216) {
            ballState[2] = 393216;
            ballState[5] = -(ballState[5] * 3 >> 2);
         }
      }

      if (ballState[1] > 5242880) {
         ballState[13] = teamStats[0][6];
      } else {
         ballState[13] = teamStats[0][6] ^ 1;
      }

   }

   private static void updatePenaltyAim() {
      if ((buttonFlags & 1) == 1) {
         --aimDirection;
      }

      if ((buttonFlags & 2) == 2) {
         ++aimDirection;
      }

      if (aimDirection < 0) {
         aimDirection = 0;
      }

      if (aimDirection > 2) {
         aimDirection = 2;
      }

      if ((buttonFlags & 4) != 0) {
         ++aimHeight;
      }

      if ((buttonFlags & 8) != 0) {
         --aimHeight;
      }

      if (aimHeight < 0) {
         aimHeight = 0;
      }

      if (aimHeight > 1) {
         aimHeight = 1;
      }

      buttonFlags &= -16;
   }

   private static void updateTeamAi(int pickedSlot, int heading, int pace) {
      int behindIdx = -1;
      int mateIdx = -1;
      int aheadIdx = -1;
      int behindDist = 40000;
      int aheadDist = 40000;
      int mateDist = 40000;
      int nearestDefender = 40000;
      int bx = ballState[0];
      int by = ballState[1];
      int farScore = 0;
      int nearScore = 0;
      if (pickedSlot >= 0) {
         activePlayers[activeSide][28] = -1;
         activePlayers[activeSide][27] = -1;
      }

      for(int i = 10; i >= 1; --i) {
         for(int team = 0; team < 2; ++team) {
            int[] p = playerStates[team][i];
            if (p[33] == 0) {
               if (p[9] == 36) {
                  applyAction(p, teamStats[team], 0, 0, 4);
               }

               int pc = p[0];
               int pd = p[1];
               int currentCell;
               if ((currentCell = lastCell[team][i]) >= 0) {
                  --cellCounts[team][currentCell];
               }

               if (pc >= 0 && pd >= 0) {
                  currentCell = (pd >> 19 << 4) + (pc >> 19);
                  if (currentCell >= 384) {
                     currentCell = 383;
                  }

                  ++cellCounts[team][currentCell];
               } else {
                  currentCell = -1;
               }

               lastCell[team][i] = currentCell;
               pc -= bx;
               pd -= by;
               pc >>= 16;
               pd >>= 16;
               currentCell = pc * pc + pd * pd;
               int d2;
               if (team == activeSide) {
                  if (pickedSlot >= 0) {
                     if (activePlayers[team][11] == i) {
                        continue;
                     }

                     int d;
                     if (p[17] == 0) {
                        d = p[1] >> 16;
                     } else {
                        d = 160 - (p[1] >> 16);
                     }

                     if (d < 35) {
                        d2 = (p[0] >> 16) - 48;
                        if (d2 < 0) {
                           d2 = -d2;
                        }

                        if (d2 < 35) {
                           activePlayers[team][29] = i;
                        }
                     }

                     d2 = 10;
                     if (pd * p[25] > 0) {
                        d2 += 100;
                     }

                     int angle = angleOf(pc, pd);
                     // The turn from heading is folded to 0..128.
                     int ad = angle - heading;
                     if (ad < 0) {
                        ad = -ad;
                     }

                     if (ad > 128) {
                        ad = 256 - ad;
                     }

                     if (ad <= 64 || currentCell < 225) {
                        int ax = angle + 4 >> 3 & 31;
                        int score = 128 - ad;
                        if (team == 0) {
                           if (angleCounts[ax] == 0 && angleCounts[ax + 1 & 31] == 0 && angleCounts[ax - 1 & 31] == 0) {
                              score += 20;
                           }

                           if (currentCell < 1600) {
                              if (score > nearScore) {
                                 nearScore = score;
                                 activePlayers[team][28] = i;
                                 canPass = ad <= 64;
                              }
                           } else if (score > farScore && p[0] > 0 && p[1] > 0) {
                              farScore = score;
                              activePlayers[team][27] = i;
                           }
                        } else {
                           int bx2 = (p[0] >> 16) - 4 >> 3;
                           int by2 = (p[1] >> 16) - 4 >> 3;
                           if (bx2 >= 0 && by2 >= 0) {
                              int cell = (by2 << 4) + bx2;
                              int opponent = 1 - team;
                              // Scores 64 per opponent-free cell of the 2x2 block. For example,
                              // one opponent gives 192, which must exceed pace.
                              if (4 - (cellCounts[opponent][cell] + cellCounts[opponent][cell + 1] + cellCounts[opponent][cell + 16] + cellCounts[opponent][cell + 17]) << 6 > pace) {
                                 if (angleCounts[ax] == 0 && angleCounts[ax + 1 & 31] == 0 && angleCounts[ax - 1 & 31] == 0) {
                                    if (currentCell < 50 * 50) {
                                       if (score > nearScore) {
                                          nearScore = score;
                                          activePlayers[team][28] = i;
                                       }
                                    } else if (score > farScore) {
                                       farScore = score;
                                       activePlayers[team][27] = i;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  } else if (i != 0 && p[21] == 0 && currentCell < mateDist) {
                     mateDist = currentCell;
                     mateIdx = i;
                  }
               } else {
                  if (currentCell < nearestDefender) {
                     nearestDefender = currentCell;
                  }

                  if (i != 0 && p[21] == 0) {
                     // behindIdx is the nearest defender on the negative side of the ball relative
                     // to its p[25], and aheadIdx the nearest on the other.
                     if (pd * p[25] < 0) {
                        if (currentCell < behindDist) {
                           behindDist = currentCell;
                           behindIdx = i;
                        }
                     } else if (currentCell < aheadDist) {
                        aheadDist = currentCell;
                        aheadIdx = i;
                     }
                  }

                  d2 = sectorOf[i];
                  if (d2 >= 0) {
                     sectorOf[i] = -1;
                     pressure -= pressureWeights[d2];
                     --directionCounts[d2];
                  }

                  if ((d2 = bucketOf[i]) >= 0) {
                     bucketOf[i] = -1;
                     --angleCounts[d2];
                  }

                  if (currentCell < 900) {
                     d2 = angleOf(pc, pd) + 4 >> 3 & 31;
                     ++angleCounts[d2];
                     bucketOf[i] = d2;
                     if (currentCell < 144) {
                        int bx3 = pc + 2 >> 2 & 7;
                        pressure += pressureWeights[bx3];
                        ++directionCounts[bx3];
                        sectorOf[i] = bx3;
                     }
                  }
               }
            }
         }
      }

      if (gameMode == 12) {
         int action;
         int cand;
         if (ballFree) {
            action = 20;
            if (behindDist < aheadDist) {
               cand = behindIdx;
            } else {
               cand = aheadIdx;
            }

            if (ballState[12] == 0) {
               assignTarget(activeSide, mateIdx, action);
            }
         } else {
            // Holds the distance to the own goal line until an action is chosen
            if (activePlayers[activeSide][17] == 0) {
               action = activePlayers[activeSide][1] >> 16;
            } else {
               action = 160 - (activePlayers[activeSide][1] >> 16);
            }

            cand = -1;
            // If behindIdx is -1 here, the next test decides.
            if (action < 40) {
               cand = behindIdx;
               action = 12;
            }

            if (cand == -1) {
               // aheadIdx gets action 21 only when it is less than half as far away.
               if (aheadDist < behindDist >> 2) {
                  action = 21;
                  cand = aheadIdx;
               } else {
                  action = 12;
                  cand = behindIdx;
               }
            }
         }

         if (activeSide == 0) {
            assignTarget(activeSide ^ 1, cand, action);
         }
      }

      activePlayers[activeSide][18] = nearestDefender;
   }

   private static void updatePlayers() {
      int bx = ballState[0];
      int by = ballState[1];
      int i;
      if (gameMode == 21 && (activeMask & activePlayers[0][5]) != 0) {
         i = activePlayers[0][0] + activePlayers[0][2] >> 16;
         int y = activePlayers[0][1] + activePlayers[0][3] >> 16;
         if (i < 0 || i > 96 || y < 0 || y > 160) {
            activePlayers[0][16] = 92;
            activeMask &= ~activePlayers[0][5];
         }
      }

      int mask = activeMask;

      for(i = 10; i >= 0; --i) {
         for(int team = 0; team < 2; ++team) {
            int[] p = playerStates[team][i];
            if (p[33] != 0) {
               int x = p[0] >> 16;
               int y = p[1] >> 16;
               if (x < -50 || x > 146 || y < -50 || y > 210) {
                  mask >>= 1;
                  continue;
               }
            }

            if ((mask & 1) != 0) {
               p[0] += p[2];
               p[1] += p[3];
            }

            if (p[9] == 10) {
               ballState[0] = p[0] + (p[22] >> 1);
               ballState[1] = p[1] + (p[23] >> 1);
               ballState[2] = 0;
            }

            if (ballFree) {
               int dx = p[0] - bx >> 8;
               int dy = p[1] - by >> 8;
               if (dx >= -384 && dx <= 384 && dy >= -384 && dy < 384) {
                  int maxHeight;
                  int minHeight;
                  if (p[11] == 0) {
                     // Player 0 reaches 3 units plus sin times jumpScale, masked to 30 bits. Above
                     // jumpScale 3 the ball must also be at least sin times (jumpScale - 3) high.
                     maxHeight = sinTable[p[8]] * jumpScale + 196608 & 1073741823;
                     if (jumpScale - 3 <= 0) {
                        minHeight = 0;
                     } else {
                        minHeight = sinTable[p[8]] * (jumpScale - 3) & 1073741823;
                     }

                     if (minHeight < 0) {
                        minHeight = -minHeight;
                     }
                  } else {
                     maxHeight = (sinTable[p[8]] << 1) + 196608;
                     minHeight = 0;
                  }

                  if (touchEnabled && p[5] != kickerMask && ballState[2] <= maxHeight && p[21] == 0) {
                     if (p[11] == 0) {
                        if (ballState[2] >= minHeight) {
                           if (p[9] != 39 && p[9] != 40) {
                              applyAction(p, teamStats[team], 0, 0, 4);
                           }

                           if (activeSide != team) {
                              GameEngine.stats[4 + (team ^ 1)]++;
                           }

                           p[19] = 0;
                           takeBall(p, team);
                           if (gameMode == 20 || gameMode == 11) {
                              handleBallOut(1);
                           }

                           ballState[5] = ballState[4] = ballState[3] = 0;
                        }
                     } else {
                        ballFree = takeBall(p, team);
                     }
                  }
               }
            }

            mask >>= 1;
         }
      }

   }

    private static void updateFrame() {
        lastBallX = ballState[0];
        lastBallY = ballState[1];
        if (delayCounter > 0) {
            --delayCounter;
        }

        selectedPlayer = -1;
        // Reads the ball flag before updateBall. takeBall results later in the frame overwrite it.
        ballFree = ballState[11] == 0;
        updateBall();
        if (gameMode != 12) {
            // The reference time is shifted so that minute * msPerMinute ms have already elapsed.
            // Outside mode 12 the match clock therefore stands still, and resumes from minute.
            // msPerMinute must be non-zero for the division at the end.
            clockStart = (int) System.currentTimeMillis() - minute * msPerMinute;
        }

        if (gameMode >= 12) {
            if (gameMode == 19 || gameMode == 18) {
                updatePenaltyAim();
            }

            if (releaseTimer-- <= 0) {
                releaseTimer = 1000;
                kickerMask = -1;
            }

            int col;
            int row;
            if (gameMode != 13 && gameMode != 15 && gameMode != 16) {
                col = (ballState[0] >> 16) * 192 / 96 >> 3;
                row = (ballState[1] >> 16 << 8) / 160 >> 3;
            } else {
                col = ballState[9];
                row = ballState[10];
            }

            int edge = 0;
            if (col < 0) {
                col = 0;
                edge = 1;
            }

            if (col > 23) {
                col = 23;
                edge = 1;
            }

            if (row < 0) {
                row = 0;
                edge = 2;
            }

            if (row > 31) {
                row = 31;
                edge = 3;
            }

            // ballInside latches to 1 once the ball is inside the grid in mode 12. Only after that
            // does leaving the grid call handleBallOut.
            if (ballInside == 1) {
                if (edge != 0) {
                    if (gameMode == 21 && row == 31) {
                        edge = 1;
                    }

                    handleBallOut(edge);
                }
            } else if (edge == 0 && gameMode == 12) {
                ballInside = 1;
            }

            int blocked = columnEdgeMask[col] | rowEdgeMask[row];
            byte[] colShade = formationX[col];
            byte[] rowShade = formationY[row];
            int cell = (row << 8) + col;
            if (gameMode != 16 && gameMode != 17 && gameMode != 18 && gameMode != 15 && gameMode != 13 && gameMode != 21 && !inShootout) {
                int shadeIdx = (cellCursor << 2) + (activeSide << 1);

                for (int side = 0; side < 2; ++side) {
                    int[] ps = playerStates[side][cellCursor];
                    if (ps[15] == 0 && ps[7] != cell) {
                        ps[7] = cell;
                        applyAction(ps, teamStats[side], (colShade[shadeIdx] & 255) << 16, (rowShade[shadeIdx] & 255) << 16, 5);
                    }

                    ++shadeIdx;
                }

                ++cellCursor;
                if (cellCursor > 10) {
                    cellCursor = 1;
                }
            }

            if (gameMode != 21) {
                int ownSide = ballState[13];
                playerStates[ownSide ^ 1][0][19] = 0;
                int[] gk = playerStates[ownSide][0];
                if (gk[9] == 40) {
                    --holdTimer;
                    if (holdTimer <= 0) {
                        applyAction(gk, teamStats[ownSide], 0, 0, 4);
                        activeMask &= ~gk[5];
                    }
                }

                if (gk[15] == 0) {
                    if (gameMode != 18 && gameMode != 19) {
                        int oppSide = ownSide ^ 1;
                        int handled = 0;
                        if (activePlayers[oppSide][13] == 1) {
                            int dx = gk[0] - activePlayers[oppSide][0] >> 16;
                            int dy = gk[1] - activePlayers[oppSide][1] >> 16;
                            if (dx * dx + dy * dy < 9) {
                                gk[19] = 0;
                                activePlayers[oppSide][13] = 0;
                                applyAction(activePlayers[oppSide], teamStats[oppSide], 0, 0, 4);
                                takeBall(gk, ownSide);
                                handled = 1;
                            }
                        }

                        if (handled == 0) {
                            int midX = 48;
                            int targetY;
                            if (teamStats[ownSide][6] == 1) {
                                targetY = 2;
                            } else {
                                targetY = 158;
                            }

                            if (ballFree) {
                                if (gk[19] == 0) {
                                    int pull = ballState[4] * gk[25];
                                    if (pull >= 0 && gameMode != 11 && gameMode != 20) {
                                        gk[19] = 2;
                                    } else {
                                        int dyStep = gk[1] - (targetY << 16) + 3 >> 2;
                                        int aimX = gk[0];
                                        int aimY = targetY << 16;

                                        // refine the interception point along the goal line
                                        for (int iter = 0; iter < 5; ++iter) {
                                            if (ballState[4] >> 4 != 0) {
                                                pull = (aimY - ballState[1]) / (ballState[4] >> 4);
                                            } else {
                                                pull = 0;
                                            }

                                            aimX = ballState[0] + (ballState[3] * pull >> 4);
                                            if (aimX > 3670016) {
                                                aimX = 3670016;
                                            }

                                            if (aimX < 2621440) {
                                                aimX = 2621440;
                                            }

                                            int dxA = aimX - gk[0] >> 16;
                                            int dyA = aimY - gk[1] >> 16;
                                            int dist = isqrt(dxA * dxA + dyA * dyA);
                                            if (iter == 0) {
                                                // Only the first iteration is recorded, as the aim
                                                // on the goal line. The gk[19] == 1 branch below
                                                // reads keeperAimX, keeperAimDist and keeperFrames on
                                                // later frames.
                                                keeperAimX = aimX;
                                                keeperAimDist = dist;
                                            }

                                            int ratio = (dist << 11) / gk[38];
                                            if (iter == 0) {
                                                keeperFrames = ratio;
                                            }

                                            if (ratio <= pull) {
                                                break;
                                            }

                                            aimY += dyStep;
                                        }

                                        gk[7] = (aimY >> 16 << 8) + (aimX >> 16);
                                        int steps = pull >> 4;
                                        int height = ballState[2] + ballState[5] * steps + -12288 * steps * steps / 2;
                                        if (height < 0) {
                                            height = 0;
                                        }

                                        if ((keeperAimDist == 1 && (nextRandom() & 255) < 128 || steps > 10) && height <= 196608) {
                                            applyAction(gk, teamStats[ownSide], aimX, aimY, 5);
                                            gk[19] = 2;
                                        } else {
                                            gk[19] = 1;
                                        }
                                    }
                                } else if (gk[19] == 1 && gk[9] != 39 && gk[9] != 40) {
                                    if (teamStats[ownSide][6] == 1) {
                                        targetY = 2;
                                    } else {
                                        targetY = 158;
                                    }

                                    if (ballState[4] >> 4 != 0) {
                                        framesToLine = ((targetY << 16) - ballState[1]) / (ballState[4] >> 4);
                                    } else {
                                        framesToLine = 0;
                                    }

                                    // Dive only while the ball is still approaching and its
                                    // frames-to-line (framesToLine) is within 5 of the first-pass
                                    // keeper cost.
                                    if (ballState[4] * gk[25] < 0 && keeperFrames + 5 > framesToLine) {
                                        if (gk[0] - keeperAimX >> 16 < 20) {
                                            int absDx;
                                            if (keeperAimX - gk[0] < 0) {
                                                absDx = -(keeperAimX - gk[0]);
                                                diveSide = 0;
                                            } else {
                                                absDx = keeperAimX - gk[0];
                                                diveSide = 1;
                                            }

                                            // The dive window is 20 px either side of the keeper.
                                            // Since absDx is never negative, the >= 0 test always
                                            // holds. keeperAimX == 0 means no aim was stored.
                                            if (absDx >> 16 <= 20 && absDx >> 16 >= 0 && keeperAimX != 0) {
                                                gk[8] = 255;
                                                jumpScale = ballState[2] >> 16 > 0 ? (ballState[2] >> 16) + 4 : 0;
                                                if (ballState[5] >> 16 > 2) {
                                                    jumpScale += 6;
                                                }

                                                if (jumpScale > 14) {
                                                    jumpScale = 14;
                                                }

                                                dribbleStep = 0;
                                                holdTimer = 18;
                                                applyAction(gk, teamStats[ownSide], keeperAimX, gk[1], 39);
                                                if (gk[4] > 5) {
                                                    jumpDecay = 256 / (gk[4] - 2);
                                                } else {
                                                    jumpDecay = 32;
                                                }

                                                gk[19] = 2;
                                            }
                                        } else {
                                            applyAction(gk, teamStats[ownSide], keeperAimX, gk[1], 5);
                                        }
                                    }
                                }

                                if (ballState[4] * gk[25] >= 0 && gk[9] != 39 && gk[9] != 40 && gameMode != 20 && gameMode != 11) {
                                    steerTowardBall(gk, ownSide, midX, targetY);
                                }
                            } else {
                                gk[20] = 0;
                                gk[19] = 0;
                                steerTowardBall(gk, ownSide, midX, targetY);
                            }
                        }
                    } else if (gk[17] == 0) {
                        gk[26] = 16;
                    } else {
                        gk[26] = 0;
                    }
                }
            }

            --regroupTimer;
            if (activeSide != 0) {
                // Bit 16 of buttonFlags or a forced update triggers regrouping. Nearby players are
                // only recollected when regroupTimer has run out, and at most once per trigger,
                // since both are cleared below.
                if ((buttonFlags & 16) != 0 || forceUpdate) {
                    if (regroupTimer < 0 || forceUpdate) {
                        collectNearbyPlayers();
                    }

                    if (gameMode == 12) {
                        // Rotates through candidateIdx, cycling candidateCursor from 1 to
                        // candidateCount, so candidateCount must stay below the array length (12).
                        assignTarget(0, candidateIdx[candidateCursor], 20);
                        ++candidateCursor;
                        if (candidateCursor > candidateCount) {
                            candidateCursor = 1;
                        }
                    }
                }

                buttonFlags &= -17;
                forceUpdate = false;
            }

            int ballHeading = 0;
            int pickedSlot = -1;
            int pace = 1000;

            for (int team = 0; team < 2; ++team) {
                int action = -1;
                int[] ps = activePlayers[team];
                switch(ps[9]) {
                    case 2:
                        passTo(ps, team, 128, ps[28]);
                        // After the pass, control moves to the receiver in ps[28]. For team 1 the
                        // regroup timer is expired so regrouping can run.
                        activePlayers[team] = playerStates[team][ps[28]];
                        if (team == 1) {
                            regroupTimer = -1;
                        }
                        break;
                    case 9:
                    case 41:
                    case 42:
                        if (ps[13] == 1) {
                            action = 10;
                            ps[20] = 0;
                        } else if (!ballFree) {
                            action = 4;
                            ps[20] = 0;
                        } else if (--ps[20] < 0) {
                            ballState[12] = 0;
                            action = 20;
                            ps[20] = 0;
                        } else if (team == 0) {
                            selectedPlayer = ps[11];
                            if ((buttonFlags & 16) != 0) {
                                ps[8] = 128;
                                buttonFlags = 0;
                            }
                        }
                        break;
                    case 10:
                        ballState[11] = 1;
                        if (team == 0) {
                            if ((buttonFlags & 32) != 0 && shootEnabled) {
                                shotCharging = true;
                                shotCharge += 5;
                                if (shotCharge > 70) {
                                    shotCharge = 70;
                                }
                            } else if (shotCharge > 5) {
                                shotReleased = true;
                            }

                            if (gameMode == 21 && (drill == 2 && passReceiver == -1 || drill == 3 && passTarget == -1 && supportPlayer == -1)) {
                                buttonFlags &= -17;
                            }

                            if ((buttonFlags & 16) != 0 && passEnabled) {
                                passCharging = true;
                                passCharge += 5;
                                if (passCharge > 70) {
                                    passCharge = 70;
                                }
                            } else if (passCharge > 5) {
                                passReleased = true;
                            }

                            if (!shotCharging && !passCharging) {
                                passReceiver = -1;
                                supportPlayer = -1;
                                passTarget = -1;
                                drawVector = false;
                            }

                            selectedPlayer = ps[11];
                            moveByKeys(ps, true);
                            ++ps[31];
                            pickedSlot = ps[11];
                            pace = 0;
                            if (!passCharging && !shotCharging) {
                                int fx = (ps[0] >> 16) - 48;
                                int fy = ps[1] >> 16;
                                if (teamStats[team][6] == 1) {
                                    fy = 160 - fy;
                                }

                                if (fy < 60 && (fx < -30 || fx > 30) && ps[29] != -1) {
                                    supportPlayer = passReceiver = ps[29];
                                    passTarget = -1;
                                } else {
                                    passTarget = ps[28];
                                    supportPlayer = ps[27];
                                }

                                if ((fy < 60 && (fx >= -30 && fx <= 30) || fy > 60 && fy < 80) && passTarget != -1 && canPass) {
                                    drawVector = true;
                                }
                            }

                            int speed;
                            int receiver;
                            int aheadReceiver;
                            if (passReleased && passEnabled) {
                                if (passTarget != -1 || supportPlayer != -1 || passReceiver != -1) {
                                    speed = 200;
                                    if (passCharge < 30) {
                                        if (team == 0 && gameMode != 21 && drawVector && passTarget != -1) {
                                            aheadReceiver = passTarget;
                                            passAhead(ps, team, playerStates[team][aheadReceiver]);
                                            activePlayers[team] = playerStates[team][aheadReceiver];
                                        } else {
                                            if (passReceiver != -1) {
                                                speed = -1;
                                                receiver = passReceiver;
                                            } else if (passTarget != -1) {
                                                receiver = passTarget;
                                            } else {
                                                receiver = supportPlayer;
                                            }

                                            passTo(ps, team, speed, receiver);
                                            activePlayers[team] = playerStates[team][receiver];
                                        }
                                    } else {
                                        if (passReceiver != -1) {
                                            speed = -1;
                                            receiver = passReceiver;
                                        } else if (supportPlayer != -1) {
                                            receiver = supportPlayer;
                                        } else {
                                            receiver = passTarget;
                                        }

                                        passTo(ps, team, speed, receiver);
                                        activePlayers[team] = playerStates[team][receiver];
                                    }

                                    ps[10] = 4;
                                    if (gameMode == 21) {
                                        activeMask &= ~ps[5];
                                    }
                                } else if (ps[31] > 4 && gameMode != 21) {
                                    setHeading(ps, ps[26] << 3, 128);
                                    ps[10] = 20;
                                }

                                buttonFlags &= -17;
                            } else if (shootEnabled && shotReleased) {
                                shoot(ps, team, 4, false);
                                followBallCamera = true;
                                forceUpdate = true;
                                if (gameMode == 21) {
                                    ps[10] = 12;
                                } else {
                                    ps[10] = 20;
                                }

                                if (gameMode == 21) {
                                    activeMask &= ~ps[5];
                                    if (ps[1] > 10485760) {
                                        ps[1] = 10485760;
                                    }
                                }

                                buttonFlags &= -33;
                            }
                        } else {
                            if (ps[20] > 0) {
                                --ps[20];
                            }

                            int chance = pressure;
                            if (blocked != 0) {
                                chance += 100;
                            }

                            int stamina = ps[18];
                            if (stamina < 100) {
                                chance += 100 - stamina;
                                if (chance > 256) {
                                    chance = 256;
                                }
                            }

                            pace = 256 - chance * ps[36] / 10;
                            int tgtIdx;
                            if (team == 0) {
                                tgtIdx = ps[11] << 2;
                            } else {
                                tgtIdx = (ps[11] << 2) + 3;
                            }

                            int sideY;
                            if (ps[17] == 0) {
                                sideY = ps[1] >> 16;
                            } else {
                                sideY = 160 - (ps[1] >> 16);
                            }

                            int offX;
                            if (sideY > 30) {
                                offX = ps[0] - ((colShade[tgtIdx] & 255) << 16) >> 16;
                            } else {
                                offX = (ps[0] >> 16) - 48;
                            }

                            int dir;
                            if (ps[17] == 0) {
                                if (offX <= -13 || offX >= 13) {
                                    if (offX < 0) {
                                        dir = 3;
                                    } else {
                                        dir = 5;
                                    }
                                } else {
                                    dir = 4;
                                }
                            } else if (offX <= -13 || offX >= 13) {
                                if (offX < 0) {
                                    dir = 1;
                                } else {
                                    dir = 7;
                                }
                            } else {
                                dir = 0;
                            }

                            int absOff = (ps[0] >> 16) - 48;
                            if (absOff < 0) {
                                absOff = -absOff;
                            }

                            ++ps[31];
                            if (ps[31] > 1) {
                                pickedSlot = ps[11];
                                // Inside 24 px of centre and close to the own line (ps[32] narrows
                                // the band), the player shoots.
                                if (absOff < 24 && sideY < 24 - ps[32]) {
                                    if (shoot(ps, team, 4, false)) {
                                        ps[10] = 4;
                                    }
                                } else if (ps[28] != -1 && ps[31] > 20) {
                                    passTo(ps, team, 188, ps[28]);
                                    activePlayers[team] = playerStates[team][ps[28]];
                                    ps[10] = 4;
                                    regroupTimer = -1;
                                } else if (stamina < 144 && ps[20] == 0) {
                                    int slot = ps[26] >> 2;
                                    int fallback;
                                    if (ps[17] == 0) {
                                        fallback = 4;
                                    } else {
                                        fallback = 0;
                                    }

                                    // current heading is blocked: try the preferred, then neighbouring directions
                                    if (directionCounts[slot] != 0 || (blocked & 1 << slot) != 0) {
                                        int pick;
                                        if (directionCounts[dir] != 0 || (blocked & 1 << dir) != 0) {
                                            if (directionCounts[fallback] != 0 || (blocked & 1 << fallback) != 0) {
                                                int nxt = slot + 1 & 7;
                                                if (directionCounts[nxt] != 0 || (blocked & 1 << nxt) != 0) {
                                                    int prv = slot - 1 & 7;
                                                    if (directionCounts[prv] == 0 && (blocked & 1 << prv) == 0) {
                                                        pick = prv;
                                                    } else {
                                                        int two = slot + 2 & 7;
                                                        if (directionCounts[two] == 0 && (blocked & 1 << two) == 0) {
                                                            pick = two;
                                                        } else {
                                                            int twoPrv = slot - 2 & 7;
                                                            if (directionCounts[twoPrv] == 0 && (blocked & 1 << twoPrv) == 0) {
                                                                pick = twoPrv;
                                                            } else {
                                                                pick = slot + 4 & 7;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    pick = nxt;
                                                }
                                            } else {
                                                pick = fallback;
                                            }
                                        } else {
                                            pick = dir;
                                        }

                                        ps[20] = 8;
                                        ps[26] = pick << 2;
                                        int ang = pick << 5;
                                        ps[2] = sinTable[ang] * ps[38] >> 7;
                                        ps[3] = sinTable[ang + 64 & 255] * ps[38] >> 7;
                                        ps[22] = sinTable[ang] * 4;
                                        ps[23] = sinTable[ang + 64 & 255] * 4;
                                    }
                                } else if (ps[26] >> 2 != dir && directionCounts[dir] == 0 && (blocked & 1 << dir) == 0 && ps[20] == 0) {
                                    ps[20] = 8;
                                    ps[26] = dir << 2;
                                    int ang2 = dir << 5;
                                    ps[2] = sinTable[ang2 & 255] * ps[38] >> 7;
                                    ps[3] = sinTable[ang2 + 64 & 255] * ps[38] >> 7;
                                    ps[22] = sinTable[ang2 & 255] * 4;
                                    ps[23] = sinTable[ang2 + 64 & 255] * 4;
                                }
                            }
                        }

                        ballHeading = ps[26] << 3;
                        break;
                    case 12: {
                        int[] other = activePlayers[team ^ 1];
                        int dx = ps[0] - other[0] >> 16;
                        int dy = ps[1] - other[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (team == 0) {
                            selectedPlayer = ps[11];
                            moveByKeys(ps, false);
                            if (ps[0] < -655360) {
                                ps[0] = -655360;
                            }

                            if (ps[0] > 6946816) {
                                ps[0] = 6946816;
                            }

                            if (ps[1] < -655360) {
                                ps[1] = -655360;
                            }

                            if (ps[1] > 11141120) {
                                ps[1] = 11141120;
                            }

                            if (gameMode == 21) {
                                break;
                            }

                            if ((buttonFlags & 32) != 0) {
                                action = 33;
                                buttonFlags &= -33;
                                break;
                            }

                            if (distSq < 9 && other[13] == 1 && (nextRandom() & 255) < ps[40]) {
                                other[13] = 0;
                                applyAction(other, teamStats[team ^ 1], 0, 0, 23);
                                ballFree = takeBall(ps, team);
                            }
                            break;
                        }

                        if (ps[25] > 0) {
                            dy = -dy;
                        }

                        if (other[13] == 0) {
                            action = 20;
                            break;
                        }

                        if (dy < 0) {
                            action = 21;
                            break;
                        }

                        if (distSq > 144 && ps[19] != other[26]) {
                            int tx;
                            int ty;
                            if ((activeMask & other[5]) != 0) {
                                tx = other[0] + (other[2] << 4);
                                ty = other[1] + (other[3] << 4);
                            } else {
                                tx = other[0];
                                ty = other[1];
                            }

                            ps[19] = other[26];
                            steerToward(ps, tx, ty, team);
                        } else {
                            if (distSq < 9) {
                                int gap = teamStats[team ^ 1][8] - teamStats[team][8];
                                if (gap < 0) {
                                    gap = 0;
                                }

                                if ((nextRandom() & 255) < (gap << 5) + 48) {
                                    action = 33;
                                    break;
                                }

                                other[13] = 0;
                                applyAction(other, teamStats[team ^ 1], 0, 0, 23);
                                ballFree = takeBall(ps, team);
                                forceUpdate = true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        int[] other = activePlayers[team ^ 1];
                        int dx = ps[0] - other[0] >> 16;
                        int dy = ps[1] - other[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (ps[25] > 0) {
                            dy = -dy;
                        }

                        if (dy < 0 || other[13] == 0) {
                            action = 4;
                        } else if (distSq < 9) {
                            other[13] = 0;
                            applyAction(other, teamStats[team ^ 1], 0, 0, 23);
                            ballFree = takeBall(ps, team);
                            forceUpdate = true;
                        } else if (distSq > 144 && ps[19] != other[26]) {
                            action = 12;
                        }
                        break;
                    }
                    case 15: {
                        int target = getPassTarget(ps, team, 0);
                        if (target >= 0) {
                            ps[28] = target;
                            ps[6] = 0;
                            passTo(ps, team, 184, target);
                            applyAction(ps, teamStats[team], 0, 0, 44);
                            action = -1;
                            regroupTimer = -1;
                            activePlayers[team] = playerStates[team][ps[28]];
                            gameMode = 12;
                            hoverIndex = -1;
                        }
                        break;
                    }
                    case 17: {
                        int target = getPassTarget(ps, team, 12);
                        if (target >= 0) {
                            restartReceiver = target;
                            hoverIndex = -1;
                            action = 18;
                        }
                        break;
                    }
                    case 19:
                        ps[28] = restartReceiver;
                        passTo(ps, team, 192, restartReceiver);
                        regroupTimer = -1;
                        activePlayers[team] = playerStates[team][ps[28]];
                        ps[10] = 4;
                        gameMode = 12;
                        break;
                    case 20: {
                        int dx = ps[0] - ballState[0] >> 16;
                        int dy = ps[1] - ballState[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (ballFree || gameMode == 21) {
                            if (distSq < 9 && gameMode == 21) {
                                activePlayers[0][13] = 0;
                                ballFree = takeBall(ps, team);
                                applyAction(activePlayers[0], teamStats[0], 0, 0, 4);
                            } else {
                                if (ps[20]-- <= 0 || distSq > ps[19]) {
                                    steerToward(ps, ballState[0] + (ballState[3] << 2), ballState[1] + (ballState[4] << 2), team);
                                    ps[20] = 8;
                                }

                                ps[19] = distSq;
                            }
                        } else {
                            if (ps[25] > 0) {
                                dy = -dy;
                            }

                            if (team == activeSide) {
                                action = 4;
                            } else if (dy > 0) {
                                action = 12;
                            } else {
                                action = 21;
                            }
                        }
                        break;
                    }
                    case 21: {
                        int[] opp = activePlayers[team ^ 1];
                        int dx = ps[0] - opp[0] >> 16;
                        int dy = ps[1] - opp[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (ballFree) {
                            action = 20;
                            break;
                        }

                        if (ps[25] > 0) {
                            dy = -dy;
                        }

                        if (team == activeSide) {
                            action = 4;
                        } else if (dy > 0) {
                            action = 12;
                        } else {
                            if (ps[20]-- <= 0 || distSq > ps[19]) {
                                steerToward(ps, opp[0], opp[1], team);
                                ps[20] = 8;
                            }

                            if (distSq < 9) {
                                int gap = teamStats[team ^ 1][8] - teamStats[team][8];
                                if (gap < 0) {
                                    gap = 0;
                                }

                                int cost = (gap << 5) + 32;
                                if ((activeMask & opp[5]) == 0) {
                                    opp[13] = 0;
                                    applyAction(opp, teamStats[team ^ 1], 0, 0, 23);
                                    ballFree = takeBall(ps, team);
                                    forceUpdate = true;
                                } else if ((nextRandom() & 255) < cost) {
                                    action = 33;
                                }
                            }
                        }

                        ps[19] = distSq;
                        break;
                    }
                    case 26: {
                        int target = getPassTarget(ps, team, 20);
                        if (target >= 0) {
                            int[] cand = playerStates[team][target];
                            int dx = ps[0] - cand[0] >> 16;
                            int dy = ps[1] - cand[1] >> 16;
                            if (dx * dx + dy * dy < 225) {
                                ps[28] = target;
                                passTo(ps, team, 192, target);
                                regroupTimer = -1;
                            } else {
                                ps[29] = target;
                                passTo(ps, team, -1, target);
                            }

                            activePlayers[team] = playerStates[team][target];
                            ps[10] = 4;
                            gameMode = 12;
                            hoverIndex = -1;
                        }
                        break;
                    }
                    case 28: {
                        int target = getPassTarget(ps, team, 12);
                        if (target >= 0) {
                            restartReceiver = target;
                            hoverIndex = -1;
                            action = 19;
                        }
                    }
                    // falls through: the ball is kept in front of the player
                    case 27: {
                        int heading = ps[26] << 3;
                        ballState[0] = ps[0] + sinTable[heading] * 2;
                        ballState[1] = ps[1] + sinTable[heading + 64 & 255] * 2;
                        ballState[2] = 0;
                        break;
                    }
                    case 30: {
                        int target = getPassTarget(ps, team, 20);
                        if (target >= 0) {
                            lastTouchId = ps[35];
                            touchRole = ps[11];
                            int sideY;
                            if (ps[17] == 0) {
                                sideY = ps[1] >> 16;
                            } else {
                                sideY = 160 - (ps[1] >> 16);
                            }

                            if (team == 1 && (nextRandom() & 255) < 196 && sideY < 53) {
                                shoot(ps, team, (nextRandom() & 1) * 16 - 6, false);
                            } else {
                                ps[28] = target;
                                passTo(ps, team, 184, target);
                                activePlayers[team] = playerStates[team][ps[28]];
                            }

                            ps[10] = 4;
                            gameMode = 12;
                            hoverIndex = -1;
                            regroupTimer = -1;
                        }
                        break;
                    }
                    case 32:
                        if (!messageShown) {
                            int go = 0;
                            // Team 1 only responds to the charge button when playerCount is 2.
                            if (team == 0 || team == 1 && playerCount == 2) {
                                if ((buttonFlags & 32) != 0) {
                                    shotCharge += 5;
                                    if (shotCharge > 70) {
                                        shotCharge = 70;
                                    }
                                } else if (shotCharge > 5) {
                                    shotReleased = true;
                                    selectedPlayer = ps[11];
                                    go = 1;
                                }

                                stateTimer = 36;
                            } else if (teamStats[0][5] + teamStats[1][5] >= 22) {
                                go = 1;
                            }

                            if (inShootout && team == 1 && stateTimer-- <= 0) {
                                go = 1;
                            }

                            if (go == 1) {
                                lastTouchId = ps[35];
                                touchRole = ps[11];
                                if (team == 1 && playerCount == 1) {
                                    aimDirection = (nextRandom() & 0xffff) % 3;
                                    aimHeight = nextRandom() & 1;
                                    int randomValue = (nextRandom() & 32) + 224;
                                    shotCharge = 70 * randomValue >> 8;
                                }

                                shoot(ps, team, 1, false);
                                ps[10] = 4;
                                if (gameMode == 19) {
                                    stateTimer = 72;
                                    gameMode = 20;
                                } else {
                                    gameMode = 12;
                                }
                            }
                        }
                        break;
                    case 33: {
                        int dx = ps[0] - ballState[0] >> 16;
                        int dy = ps[1] - ballState[1] >> 16;
                        if (dx * dx + dy * dy < 6 && activePlayers[team ^ 1][13] == 1) {
                            // Only values 233..255 succeed, about a 9 % steal chance. Otherwise
                            // awardFoul runs.
                            if ((nextRandom() & 255) > 232) {
                                activePlayers[team ^ 1][13] = 0;
                                applyAction(activePlayers[team ^ 1], teamStats[team ^ 1], 0, 0, 34);
                                ballFree = takeBall(ps, team);
                                if (team == 1) {
                                    forceUpdate = true;
                                }
                            } else {
                                awardFoul(activeSide, ps, activePlayers[team ^ 1]);
                            }
                        }
                        break;
                    }
                    case 37:
                        if (ps[20]-- < 0) {
                            ballState[12] = 0;
                            activePlayers[0] = playerStates[0][10];
                            applyAction(activePlayers[0], teamStats[team], 0, 0, 12);
                            action = 4;
                        } else if (team == 0) {
                            selectedPlayer = ps[11];
                            if ((buttonFlags & 16) != 0) {
                                ps[8] = 128;
                                buttonFlags = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (action != -1) {
                    applyAction(ps, teamStats[team], 0, 0, action);
                }
            }

            int[] active = activePlayers[activeSide];
            if (active[13] == 1) {
                if (active[26] > 4 && active[26] < 16) {
                    ballState[15] = 2;
                } else {
                    ballState[15] = -2;
                }
            } else {
                ballState[15] = 0;
            }

            updateTeamAi(pickedSlot, ballHeading, pace);
            if (gameMode == 12) {
                // Elapsed match units since clockStart. When the limit is reached (45, or 15 when
                // matchPhase is non-zero), the clock is clamped, both tactics reset and play moves to
                // mode 4.
                minute = ((int) System.currentTimeMillis() - clockStart) / msPerMinute;
                int limit;
                if (matchPhase == 0) {
                    limit = 45;
                } else {
                    limit = 15;
                }

                if (minute >= limit) {
                    minute = limit;
                    playSound(3);
                    buttonFlags = 0;
                    resetState();
                    stateTimer = 72;
                    applyTactic(teamStats[0], 5, false);
                    applyTactic(teamStats[1], 5, false);
                    gameMode = 4;
                }
            }

            if (gameMode == 20) {
                --stateTimer;
                if (stateTimer < 0) {
                    if (shootoutRound >= 1) {
                        // Markers 1..10 use shootoutResults[0..9]. From marker 11 on, they alternate between
                        // shootoutResults[8] and shootoutResults[9] by parity. -1 marks an entry not yet played and
                        // is cleared so the sound plays once.
                        if (shootoutRound > 10) {
                            if (shootoutResults[8 + (shootoutRound - 1 & 1)] == -1) {
                                shootoutResults[8 + (shootoutRound - 1 & 1)] = 0;
                                playSound(2);
                            }
                        } else if (shootoutResults[shootoutRound - 1] == -1) {
                            shootoutResults[shootoutRound - 1] = 0;
                            playSound(2);
                        }
                    }

                    stateTimer = 36;
                    gameMode = 11;
                }
            }
        }

        updatePlayers();
    }

	public static void updateAndRender(Graphics g) {
		int focusX;
		int focusY;
		if (gameMode >= 12) {
			int targetX = ballState[0];
			int targetY = ballState[1];
			focusLeadX = 0;
			if (gameMode == 18) {
				if (teamStats[activeSide][6] == 1) {
					focusLeadY = 1048576;
				} else {
					focusLeadY = -1048576;
				}
			} else if (teamStats[activeSide][6] == 1) {
				focusLeadY = 393216;
			} else {
				focusLeadY = -393216;
			}
			if (gameMode == 21) {
				targetX = activePlayers[0][0];
				targetY = activePlayers[0][1];
			} else if ((gameMode >= 14 || gameMode == 13) && gameMode != 18 && gameMode != 19 && activeSide == 0
					&& hoverIndex != -1 && aiStep >= 18) {
				targetX = playerStates[0][hoverIndex][0];
				targetY = playerStates[0][hoverIndex][1];
			}
			focusX = targetX + focusLeadX;
			focusY = targetY + focusLeadY;
		} else {
			focusX = ballState[6] + focusLeadX;
			focusY = ballState[7] + focusLeadY;
			int[] focusPlayer = playerStates[activeSide][10];
			if (gameMode == 5) {
				focusPlayer = null;
				stateTimer--;
				if (stateTimer < 0) {
					restartAfterOut(outEdge);
				}
			} else if (gameMode == 1) {
				if (!halfStart) {
					focusPlayer = null;
					focusX = ballState[0];
					focusY = ballState[1];
				}
				if (buttonFlags != 0) {
					updateAllPlayers(teamStats[0]);
					updateAllPlayers(teamStats[1]);
					int keeperX = playerStates[activeSide][10][0];
					int keeperY = playerStates[activeSide][10][1];
					cameraX = ((keeperX + keeperY) * 3 >> 15) + 95;
					cameraY = ((keeperX - keeperY) * 3 >> 17) + 264;
				}
				if (teamStats[0][5] == 11 && teamStats[1][5] == 11) {
					stateTimer = 10;
					gameMode = 2;
				}
			} else if (gameMode == 2) {
				stateTimer--;
				if (stateTimer < 0) {
					halfStart = false;
					applyTactic(teamStats[0], 2, false);
					applyTactic(teamStats[1], 2, false);
					gameMode = 12;
					ballInside = 0;
					playSound(2);
				}
			} else if (gameMode == 6) {
				focusPlayer = playerStates[activeSide ^ 1][scorerIndex];
				stateTimer--;
				if (stateTimer < 0) {
					replayState = 1;
					gameMode = 7;
				}
			} else if (gameMode == 7) {
				stateTimer--;
				if (stateTimer < 0) {
					ballState[0] = 3145728;
					ballState[1] = 5242880;
					ballState[2] = 0;
					ballState[3] = 0;
					ballState[4] = 0;
					ballState[5] = 0;
					if (matchPhase > 1 && teamStats[0][8] != teamStats[1][8]) {
						playSound(3);
						buttonFlags = 0;
						stateTimer = 72;
						applyTactic(teamStats[0], 5, false);
						applyTactic(teamStats[1], 5, false);
						gameMode = 4;
					} else {
						applyTactic(teamStats[0], 1, false);
						applyTactic(teamStats[1], 1, false);
						gameMode = 1;
					}
				}
			} else if (gameMode == 4) {
				stateTimer--;
				// The full-time screen lasts 72 ticks; once 18 have passed (stateTimer below 54),
				// skip ends it early.
				if (stateTimer < 0 || stateTimer < 54 && buttonFlags != 0) {
					if (matchPhase != 1 || halfIndex != 1 || teamStats[0][8] != teamStats[1][8]) {
						if (halfIndex == 1 && (tieBreakMode != 0 || tieBreakMode == 0 && teamStats[0][8] != teamStats[1][8])
								|| matchPhase > 1 && teamStats[0][8] != teamStats[1][8]) {
							setState(7);
						} else {
							setState(6);
						}
						return;
					}
					playerCount = 1;
					stateTimer = 0;
					shootoutRound = 0;
					playerCount = 1;
					for (int t = 0; t < 10; t++) {
						shootoutResults[t] = -1;
					}
					inShootout = true;
					shooterIndex[0] = shooterIndex[1] = 10;
					gameMode = 11;
				}
			} else if (gameMode != 9 && gameMode != 8) {
				if (gameMode == 10) {
					focusPlayer = null;
					stateTimer--;
					if (stateTimer < 0) {
						gameMode = 18;
					}
				} else if (gameMode == 11) {
					stateTimer--;
					if (stateTimer < 0) {
						activeSide = shootoutRound & 1;
						if (activeSide == 0 && shootoutRound >= 10 && teamStats[0][8] != teamStats[1][8]
								|| shootoutRound < 10 && (teamStats[activeSide ^ 1][8] - teamStats[activeSide][8]
								> 10 - shootoutRound + 1 >> 1
								|| teamStats[activeSide][8] - teamStats[activeSide ^ 1][8] > 10 - (shootoutRound + 1) + 1 >> 1)) {
							buttonFlags = 0;
							stateTimer = 72;
							gameMode = 4;
							setState(7);
							return;
						}
						if (shootoutRound > 1) {
							int t = shooterIndex[activeSide];
							// pick the next shooter still on the pitch
							do {
								if (--t < 0) {
									t = 10;
								}
							} while (playerStates[activeSide][t][33] != 0);
							shooterIndex[activeSide] = t;
						}
						shootoutRound++;
						if (shootoutRound > 10 && (shootoutRound & 1) == 1) {
							System.arraycopy(shootoutResults, 2, shootoutResults, 0, 8);
							shootoutResults[8] = shootoutResults[9] = -1;
						}
						ballInside = 1;
						teamStats[1][6] = activeSide;
						teamStats[0][6] = activeSide ^ 1;
						ballState[0] = 3080192;
						ballState[1] = 9502720;
						aimDirection = 1;
						aimHeight = 0;
						ballState[2] = 0;
						ballState[3] = ballState[4] = ballState[5] = 0;
						applyTactic(teamStats[0], 14, false);
						applyTactic(teamStats[1], 14, false);
						playerStates[activeSide][0][1] = 110;
						gameMode = 19;
					}
				}
			} else {
				focusPlayer = null;
				stateTimer--;
				if (stateTimer < 0) {
					// Modes 8 and 9 share this countdown; only mode 9 marks the stored player as
					// off before switching to pendingMode with pendingTactic.
					if (gameMode == 9) {
						playerStates[sentOffTeam][sentOffPlayer][33] = 1;
					}
					applyTactic(teamStats[0], pendingTactic, false);
					applyTactic(teamStats[1], pendingTactic, false);
					gameMode = pendingMode;
				}
			}
			if (focusPlayer != null) {
				focusX = focusPlayer[0];
				focusY = focusPlayer[1];
			}
		}
		if (gameMode == 12) {
			GameEngine.stats[12 + activeSide]++;
			touchEnabled = true;
		} else if (gameMode != 11 && gameMode != 20) {
			if (gameMode != 21) {
				touchEnabled = false;
			}
		} else {
			touchEnabled = true;
		}
		if (inShootout) {
			focusX = 3145728;
			focusY = 10158080;
		} else if (gameMode == 18) {
			focusX = 3145728;
			if (teamStats[activeSide][6] == 0) {
				focusY = 327680;
			} else {
				focusY = 10158080;
			}
		} else if (gameMode == 21) {
			if (followBallCamera) {
				focusX = ballState[0];
				focusY = ballState[1];
			} else if (drill == 3) {
				focusX = activePlayers[1][0] + ballState[0] >> 1;
				focusY = activePlayers[1][1] + ballState[1] >> 1;
			} else {
				focusX = activePlayers[0][0];
				focusY = activePlayers[0][1];
			}
		}
		if (gameMode == 6) {
			focusX = ballState[0];
			focusY = ballState[1];
		}
		if (focusX < 0) {
			focusX = 0;
		}
		int targetScreenX = ((focusX + focusY) * 3 >> 15) + 95;
		int targetScreenY = ((focusX - focusY) * 3 >> 17) + 264;
		if (cameraX == 1073741824) {
			cameraX = targetScreenX;
			cameraY = targetScreenY;
		}
		int stepX = targetScreenX - cameraX >> 2;
		int stepY = targetScreenY - cameraY >> 2;
		if (stepX > 16) {
			stepX = 16;
		}
		if (stepY > 16) {
			stepY = 16;
		}
		if (stepX < -16) {
			stepX = -16;
		}
		if (stepY < -16) {
			stepY = -16;
		}
		int viewX = cameraX += stepX;
		int viewY = cameraY += stepY;
		viewX -= 88;
		viewY -= 104;
		if (viewX < 79) {
			viewX = 79;
		}
		if (viewX >= 1456) {
			viewX = 1455;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		if (viewY >= 224) {
			viewY = 223;
		}
		// drawQueue is a ring of 4-short records. A view record starts with -32768, and object records
		// start with entry << 8 plus a byte of extra data. Since 8000 is a multiple of 4, wrapping
		// with % 8000 never splits a record.
		drawQueue[drawQueueIndex + 0] = -32768;
		drawQueue[drawQueueIndex + 1] = (short) viewX;
		drawQueue[drawQueueIndex + 2] = (short) viewY;
		drawQueue[drawQueueIndex + 3] = 0;
		drawQueueIndex = (drawQueueIndex + 4) % 8000;
		drawMap(viewX, viewY, g);
		g.setColor(4491264);
		if (gameMode == 21) {
			int prevX = prevRunnerX;
			int prevY = prevRunnerY;
			if (resetDelay > 1) {
				resetDelay--;
				if (resetDelay == 1) {
					ballState[3] = 0;
					ballState[4] = 0;
					ballState[5] = 0;
				}
			}
			if (drill == 3) {
				passEnabled = true;
				if (trainingStage == 0 && ballState[11] == 0 && activePlayers[1][9] == 4) {
					trainingStage = 1;
					applyAction(activePlayers[1], teamStats[1], 0, 0, 20);
				}
				if (trainingStage == 1) {
					elapsedTicks--;
					if (elapsedTicks == 0 || activePlayers[1][9] == 10) {
						stateTimer = 54;
						trainingStage = 2;
						stopCountdown = 10;
					}
				}
				if (trainingStage == 2) {
					stopCountdown--;
					if (stopCountdown == 0) {
						applyAction(activePlayers[1], teamStats[1], 0, 0, 4);
						activeMask &= ~activePlayers[1][5];
						activePlayers[1][16] = 92;
						trainingStage = 3;
					}
				}
			} else {
				if (trainingStage <= 1) {
					int offsetX = -393216;
					int arrowFrame = 1;
					int offsetY = -262144;
					int gate = gateIndex;
					if ((gateIndex & 1) != 0) {
						offsetX = -offsetX;
						arrowFrame--;
					}
					if (gateStep < 0) {
						offsetY = 0;
						gate++;
						arrowFrame += 2;
					}
					int halfX = offsetX >> 1;
					int halfY = offsetY >> 1;
					int hintX = ((polePositions[gate][0] + halfX + (polePositions[gate][1] + halfY)) * 3 >> 15) + 95 - viewX;
					int hintY = ((polePositions[gate][0] + halfX - (polePositions[gate][1] + halfY)) * 3 >> 17) + 264 - viewY;
					int frame = 3 - arrowFrame;
					g.setClip(hintX - (arrowData[frame * 4 + 0] >> 1), hintY - arrowData[frame * 4 + 1],
							arrowData[frame * 4 + 0], arrowData[frame * 4 + 1]);
					g.drawImage(arrowImage, hintX - arrowData[frame * 4 + 2] - (arrowData[frame * 4 + 0] >> 1),
							hintY - arrowData[frame * 4 + 3] - arrowData[frame * 4 + 1], 20);
				}
				if (trainingStage == 0 && prevY < polePositions[0][1] + 393216) {
					trainingStage = 1;
				}
				if (trainingStage == 1) {
					elapsedTicks++;
					shootEnabled = false;
					passEnabled = false;
					if (gateIndex == 3 || gateIndex == 2 && gateStep < 0) {
						if (drill == 1) {
							shootEnabled = true;
						} else if (drill == 2) {
							passEnabled = true;
						}
					}
					if (gateIndex == -1 && drill != 0 && resetDelay == 1) {
						resetDelay = 0;
						followBallCamera = false;
						if (drill == 2) {
							ballState[0] = 4456448;
						} else {
							ballState[0] = 2883584;
						}
						ballState[1] = 5242880;
						ballState[2] = 0;
						touchEnabled = true;
						ballInside = 1;
					}
					if ((drill == 0 || gateIndex != 0 || gateStep <= 0 || activePlayers[0][9] == 10)
							&& (drill == 0 || gateIndex != 2 || gateStep >= 0 || activePlayers[0][9] != 10)) {
						int side = activePlayers[0][0] - polePositions[0][0] >> 16;
						int prevSide = prevX - polePositions[0][0] >> 16;
						if (prevSide >= 0 && side < 0 || prevSide < 0 && side >= 0) {
							int depth = -(prevY - polePositions[0][1] >> 16);
							int crossedGate;
							if (depth < 0) {
								crossedGate = -1;
							} else {
								crossedGate = depth / 12;
							}
							if (crossedGate > 3) {
								crossedGate = 3;
							}
							if (((crossedGate & 1) == 0 && prevSide < 0 || (crossedGate & 1) != 0 && prevSide >= 0)
									&& crossedGate == gateIndex) {
								if (gateIndex == 3 || gateIndex == -1) {
									gateStep = -gateStep;
								}
								gateIndex += gateStep;
								if (drill == 0) {
									remainingGates--;
								}
								if ((drill == 1 || drill == 2) && gateIndex == -1 && hitCount == 4) {
									remainingGates = 0;
								}
							}
						}
					}
					if (remainingGates == 0) {
						trainingStage = 2;
					}
				}
				if (trainingStage == 2) {
					elapsedTicks++;
					if (prevY > polePositions[0][1] + 393216) {
						applyAction(activePlayers[0], teamStats[0], 0, 0, 4);
						stateTimer = 54;
						trainingStage = 3;
					}
				}
				if (elapsedTicks > 8985) {
					elapsedTicks = 8985;
					applyAction(activePlayers[0], teamStats[0], 0, 0, 4);
					stateTimer = 54;
					trainingStage = 3;
				}
				for (int pole = 0; pole < 4; pole++) {
					int dx = activePlayers[0][0] - polePositions[pole][0];
					int dy = activePlayers[0][1] - (polePositions[pole][1] - 4);
					// keep the runner out of the pole
					if ((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8) < 262144) {
						int angle = angleOf(dx, dy);
						activePlayers[0][0] = polePositions[pole][0] + (512 * sinTable[angle & 0xff] >> 8);
						activePlayers[0][1] = polePositions[pole][1] - 4 + (512 * sinTable[angle + 64 & 0xff] >> 8);
					}
					int poleX = ((polePositions[pole][0] + polePositions[pole][1]) * 3 >> 15) + 95 - viewX;
					int poleY = ((polePositions[pole][0] - polePositions[pole][1]) * 3 >> 17) + 264 - viewY;
					if (poleX >= -4 && poleX < 180 && poleY >= 0 && poleY < 220) {
						int slot = poleY >> 2;
						if ((activePlayers[0][0] - activePlayers[0][1] >> 16) + 264 - viewY > poleY) {
							slot--;
						}
						if (slot < 0) {
							slot = 0;
						}
						while (spriteSlots[slot] >= 0) {
							if (poleY >= 104) {
								slot--;
							} else {
								slot++;
							}
						}
						spriteSlots[slot] = (byte) (28 + pole);
					}
				}
			}
			if (trainingStage == 3) {
				stateTimer--;
				if (stateTimer == 0) {
					if (elapsedTicks < recordTime) {
						bestTimes[drill] = elapsedTicks;
					}
					setState(7);
					return;
				}
			}
			prevRunnerX = activePlayers[0][0];
			prevRunnerY = activePlayers[0][1];
		}
		g.setClip(0, 0, 176, 208);
		int ballScreenX = ((ballState[0] + ballState[1]) * 3 >> 15) + 95 - viewX;
		int ballScreenY = ((ballState[0] - ballState[1]) * 3 >> 17) - (ballState[2] >> 16) + 264 - viewY;
		if (ballScreenY >= 0 && ballScreenY < 214) {
			int moveX = lastBallX - ballState[0] >> 15;
			int moveY = lastBallY - ballState[1] >> 15;
			ballDirection = (angleOf(moveX, moveY) + 16 & 0xe0) >> 5;
			if (ballDirection > 3) {
				if (moveX != 0) {
					ballState[16] = ballState[16] + (moveX << 1) & 0xf;
				} else {
					ballState[16] = (ballState[16] + (moveY << 1) & 0xf) + 16;
				}
			} else if (moveX != 0) {
				ballState[16] = ballState[16] - (moveX << 1) & 0xf;
			} else {
				ballState[16] = (ballState[16] - (moveY << 1) & 0xf) + 16;
			}
			int ballTileX = ballState[0] >> 16;
			int ballTileY = ballState[1] >> 16;
			if (ballTileX >= -10 && ballTileX <= 106 && ballTileY >= -15 && ballTileY <= 175) {
				g.setColor(5609728);
			} else {
				g.setColor(7625022);
			}
			g.fillRect(ballScreenX - 3, ballScreenY, 6, 3);
			int slot = (ballScreenY >> 2) + ballState[15];
			if (slot < 0) {
				slot = 0;
			}
			while (spriteSlots[slot] >= 0) {
				if (ballScreenY >= 104) {
					slot--;
				} else {
					slot++;
				}
			}
			spriteSlots[slot] = 22;
		}
		for (int flag = 0; flag < 4; flag++) {
			int flagY = cornerFlagY[flag] - viewY;
			if (flagY >= 0 && flagY < 274) {
				int slot = flagY >> 2;
				if (slot < 0) {
					slot = 0;
				}
				while (spriteSlots[slot] >= 0) {
					if (flagY >= 104) {
						slot--;
					} else {
						slot++;
					}
				}
				spriteSlots[slot] = (byte) (35 + flag);
			}
		}
		for (int part = 0; part < 4; part++) {
			int partY = goalPartYs[part] - viewY;
			if (partY >= 0 && partY < 274) {
				int slot = partY >> 2;
				if (slot < 0) {
					slot = 0;
				}
				while (spriteSlots[slot] >= 0) {
					if (partY >= 104) {
						slot--;
					} else {
						slot++;
					}
				}
				spriteSlots[slot] = (byte) (23 + part);
			}
		}
		int anyActive = 0;
		int mask = activeMask;
		targetArrowDir = -1;
		supportArrowDir = -1;
		selectedArrowDir = -1;
		for (int index = 10; index >= 0; index--) {
			for (int side = 0; side < 2; side++) {
				int[] player = playerStates[side][index];
				if (player[33] == 0) {
					if (player[8] != 0) {
						if (player[9] != 39 && player[9] != 40) {
							player[8] -= 20;
						} else {
							player[8] -= jumpDecay;
						}
						if (player[8] < 0) {
							player[8] = 0;
						}
					}
					int action = player[9];
					if (action == 44 || action == 45 || (mask & 1) != 0) {
						player[6] = player[6] + 2 & 0xf;
					}
					if ((mask & 1) != 0 && player[4]-- <= 0) {
						applyAction(player, teamStats[side], 0, 0, player[10]);
					}
					if (player[21] > 0 && --player[21] <= 0) {
						applyAction(player, teamStats[side], 0, 0, player[10]);
					}
					int screenX = ((player[0] + player[1]) * 3 >> 15) + 95 - viewX;
					int screenY = ((player[0] - player[1]) * 3 >> 17) + 264 - viewY;
					if (screenX >= -16 && screenX < 192 && screenY >= 0 && screenY < 240) {
						if (player[0] > -524288 && player[0] < 6815744 && player[1] > -524288 && player[1] < 11010048) {
							drawFrame(g, shadowImage, shadowData, (player[26] >> 1) + (1 - (walkCycle[player[6] >> 2] & 1)),
									screenX - 5, screenY - 1, false);
						}
						if (side == 0 && player[13] != 0 && (passReceiver != -1 || passTarget != -1)
								&& (gameMode == 12 || gameMode == 21)) {
							int fieldX = (player[0] >> 16) - 48;
							int fieldY = player[1] >> 16;
							int showPulse = 0;
							int pulseTarget = 0;
							if (player[17] == 1) {
								fieldY = 160 - fieldY;
							}
							if (fieldY < 60 && (fieldX < -30 || fieldX > 30) && passReceiver != -1) {
								showPulse = 1;
								if (gameMode == 21 && drill == 2 && !passEnabled) {
									showPulse = 0;
								}
								g.setColor(255);
								pulseTarget = passReceiver;
							} else if (drawVector) {
								if (gameMode == 21 && drill == 2) {
									passCharging = false;
									passCharge = 5;
									passReleased = false;
								}
								if (gameMode != 21) {
									showPulse = 1;
								}
								g.setColor(16711680);
								pulseTarget = passTarget;
							}
							if (showPulse != 0) {
								g.setClip(0, 0, 176, 208);
								int angle = angleOf(playerStates[0][pulseTarget][0] - ballState[0] >> 16,
										playerStates[0][pulseTarget][1] - ballState[1] >> 16);
								pulseTimer--;
								if (pulseTimer <= 0) {
									pulsePhase = pulsePhase + 1 & 3;
									pulseTimer = 2;
								}
								int pulseX = sinTable[angle & 0xff] * (pulsePhase << 1) + ballState[0];
								int pulseY = sinTable[angle + 64 & 0xff] * (pulsePhase << 1) + ballState[1];
								g.fillArc(((pulseX + pulseY) * 3 >> 15) + 95 - viewX,
										((pulseX - pulseY) * 3 >> 17) + 264 - viewY, 10, 5, 0, 360);
							}
						}
						int slot = screenY >> 2;
						if (slot < 0) {
							slot = 0;
						}
						while (spriteSlots[slot] >= 0) {
							if (screenY >= 104) {
								slot--;
							} else {
								slot++;
							}
						}
						spriteSlots[slot] = (byte) (index << 1 | side);
					} else if (side == 0 && (index == supportPlayer && supportPlayer >= 0 || index == passTarget && passTarget >= 0
							|| selectedPlayer == index)) {
						// off-screen player: clamp an arrow to the screen edge
						int edge = -1;
						if (screenX < 0) {
							screenX = 0;
							edge = 1;
						} else if (screenX > 169) {
							screenX = 169;
							edge = 2;
						} else if (screenY < 0) {
							screenY = 0;
							edge = 3;
						} else if (screenY > 201) {
							screenY = 201;
							edge = 0;
						}
						if (edge == 1 || edge == 2) {
							if (screenY < 0) {
								screenY = 0;
							}
							if (screenY > 197) {
								screenY = 197;
							}
						}
						if (index == supportPlayer) {
							supportArrowX = screenX;
							supportArrowY = screenY;
							supportArrowDir = edge;
						} else if (index == passTarget) {
							targetArrowX = screenX;
							targetArrowY = screenY;
							targetArrowDir = edge;
						} else if (index == selectedPlayer) {
							selectedArrowX = screenX;
							selectedArrowY = screenY;
							selectedArrowDir = edge;
						}
					}
					if (player[13] != 0) {
						anyActive = 1;
					}
				}
				mask >>= 1;
			}
		}
		if (ballState[11] == 1 && anyActive == 0) {
			ballState[11] = 0;
		}
		if ((gameMode == 18 || gameMode == 19) && (activeSide == 0 || activeSide == 1 && playerCount == 2)) {
			int aimX = ((ballState[0] + ballState[1]) * 3 >> 15) + 95 - viewX;
			if (aimX > -20 && aimX < 196) {
				drawKickAim(g, viewX, viewY);
			}
		}
		// Slots are drained in ascending order, so objects in lower screen rows are drawn later
		// and appear in front. Each drained slot is reset to -1, which leaves spriteSlots empty for
		// the next frame; every producer relies on -1 meaning free.
		for (int slot = 0; slot < 60; slot++) {
			int entry = spriteSlots[slot] & 0xff;
			if (entry != 255) {
				int lift = 0;
				spriteSlots[slot] = -1;
				if (entry < 22) {
					int[] player = playerStates[entry & 1][entry >> 1];
					int screenX = ((player[0] + player[1]) * 3 >> 15) + 95 - viewX;
					int screenY = ((player[0] - player[1]) * 3 >> 17) + 264 - viewY;
					if (player[8] > 0) {
						int jumpHeight;
						if (player[9] != 39 && player[9] != 40) {
							jumpHeight = sinTable[player[8]] >> 13;
						} else {
							jumpHeight = sinTable[player[8]] * jumpScale >> 16;
						}
						lift = jumpHeight * 3 >> 1;
						if (lift < 0) {
							lift = -lift;
						}
						screenY -= lift & 0xff;
					}
					int frame = player[16];
					if (frame == 28) {
						frame = (player[26] >> 2) * 8 + 28 + (player[6] >> 1);
					} else if (frame == 92) {
						frame = (player[26] >> 2) + 92;
					} else if (frame == 100) {
						frame = (player[26] >> 2) + 100;
					} else if (frame == 12) {
						frame = (player[26] >> 2) + 12;
					} else if (frame == 0) {
						int step;
						if (player[8] <= 25) {
							step = 2;
						} else if (player[8] <= 180) {
							step = 1;
						} else {
							step = 0;
						}
						frame = ((player[26] >> 3) + diveSide) * 3 + step;
					} else if (frame == 108) {
						frame = (player[0] >> 16 > 48 ? 0 : 2) + 108 + (player[6] > 4 ? 1 : 0);
						if (player[6] > 12) {
							applyAction(player, teamStats[entry & 1], 0, 0, 4);
						}
					} else if (frame == 20) {
						frame = (player[26] >> 2) + 20;
						if (player[6] > 8) {
							applyAction(player, teamStats[entry & 1], 0, 0, player[10]);
						}
					}
					if ((entry & 1) == 0) {
						if (entry >> 1 == selectedPlayer) {
							drawFrame(g, markerImage, markerOffsets, 9, screenX - (markerOffsets[16] >> 1),
									screenY - (markerOffsets[17] + playerFrameOffsets[6 * frame + 5] + 1), true);
						} else if (activeSide == 0 && (hoverIndex == entry >> 1 || gameMode == 12 && passTarget == entry >> 1)) {
							drawFrame(g, markerImage, markerOffsets, 4, screenX - (markerOffsets[16] >> 1),
									screenY - (markerOffsets[17] + playerFrameOffsets[6 * frame + 5] + 1), true);
						} else if (activeSide == 0 && gameMode == 12 && supportPlayer == entry >> 1) {
							drawFrame(g, markerImage, markerOffsets, 14, screenX - (markerOffsets[16] >> 1),
									screenY - (markerOffsets[17] + playerFrameOffsets[6 * frame + 5] + 1), true);
						}
					}
					drawQueue[drawQueueIndex + 0] = (short) (entry << 8 | lift);
					drawQueue[drawQueueIndex + 1] = (short) screenX;
					drawQueue[drawQueueIndex + 2] = (short) screenY;
					drawQueue[drawQueueIndex + 3] = (short) frame;
					drawQueue[drawQueueIndex + 3] = (short) (frame | (player[26] >> 1) + (1 - (walkCycle[player[6] >> 2] & 1)) << 8);
					drawQueueIndex = (drawQueueIndex + 4) % 8000;
					// playerFrameOffsets has 6 shorts per frame; fields 4 and 5 are the anchor offset
					// from the projected foot point.
					int drawX = screenX - playerFrameOffsets[frame * 6 + 4];
					int drawY = screenY - playerFrameOffsets[frame * 6 + 5];
					if ((entry & 1) == 0) {
						drawFrameShort(g, homeKitImage, playerFrameOffsets, frame, drawX, drawY, false);
					} else {
						drawFrameShort(g, awayKitImage, playerFrameOffsets, frame, drawX, drawY, false);
					}
				} else if (entry == 22) {
					int drawX = ballScreenX - 3;
					int height = (ballState[2] * 3 >> 15) + 3;
					int drawY = ballScreenY - height;
					drawQueue[drawQueueIndex + 0] = (short) (0x1600 | height);
					drawQueue[drawQueueIndex + 1] = (short) drawX;
					drawQueue[drawQueueIndex + 2] = (short) drawY;
					drawQueue[drawQueueIndex + 3] = (short) ballState[16];
					drawQueueIndex = (drawQueueIndex + 4) % 8000;
					g.setClip(drawX, drawY, 6, 6);
					int imageY = drawY - ((ballState[16] >> 2 & 3) * 6 + 24 * ballDirection);
					g.drawImage(ballImage, drawX, imageY, 20);
				} else if (entry >= 23 && entry <= 27) {
					int offset = entry - 23 << 1;
					int drawX = goalPartCoords[offset + 0] - viewX;
					int drawY = goalPartCoords[offset + 1] - viewY;
					int part = offset >> 1;
					drawQueue[drawQueueIndex + 0] = (short) (entry << 8);
					drawQueue[drawQueueIndex + 1] = (short) drawX;
					drawQueue[drawQueueIndex + 2] = (short) drawY;
					drawQueue[drawQueueIndex + 3] = (short) part;
					drawQueueIndex = (drawQueueIndex + 4) % 8000;
					drawGoalPart(g, drawX, drawY, part);
				} else if (entry >= 35 && entry <= 38) {
					int drawX = cornerFlagX[entry - 35] - viewX;
					int drawY = cornerFlagY[entry - 35] - viewY;
					drawQueue[drawQueueIndex + 0] = (short) (entry << 8);
					drawQueue[drawQueueIndex + 1] = (short) drawX;
					drawQueue[drawQueueIndex + 2] = (short) drawY;
					drawQueue[drawQueueIndex + 3] = 0;
					drawQueueIndex = (drawQueueIndex + 4) % 8000;
					g.setClip(drawX - 5, drawY - 24, 11, 24);
					g.drawImage(cornerFlagImage, drawX - 5 - (flagFrame++ >> 1 & 3) * 11, drawY - 24, 20);
				} else {
					int drawX = ((polePositions[entry - 28][0] + polePositions[entry - 28][1]) * 3 >> 15) + 95 - viewX;
					int drawY = ((polePositions[entry - 28][0] - polePositions[entry - 28][1]) * 3 >> 17) + 264 - viewY;
					g.setClip(drawX - (arrowData[16] >> 1), drawY - arrowData[17], arrowData[16], arrowData[17]);
					g.drawImage(arrowImage, drawX - arrowData[18] - (arrowData[16] >> 1),
							drawY - arrowData[19] - arrowData[17], 20);
				}
			}
		}
		g.setClip(0, 0, 176, 208);
		if (gameMode == 21) {
			formatTime(elapsedTicks * 100 / 15, readBuffer);
			if (trainingStage != 3 || (stateTimer & 0xf) < 8) {
				drawText(g, readBuffer, 0, 4, 2, 4, 20);
			}
			if (trainingStage == 3 && elapsedTicks < recordTime) {
				if ((stateTimer & 0xf) < 8) {
					drawText(g, readBuffer, 0, 4, 174, 4, 24);
				}
			} else {
				formatTime(recordTime * 100 / 15, readBuffer);
				drawText(g, readBuffer, 0, 4, 174, 4, 24);
			}
			if (drill == 1 || drill == 2) {
				// Three characters plus a 0 terminator; hitCount + 48 is its ASCII digit, so it
				// must stay 0..9.
				readBuffer[0] = 71;
				readBuffer[1] = 58;
				readBuffer[2] = (byte) (hitCount + 48);
				readBuffer[3] = 0;
				drawText(g, readBuffer, 0, 4, 88, 4, 17);
			}
		} else {
			int clock;
			if (matchPhase == 0) {
				clock = minute + halfIndex * 45;
			} else {
				clock = minute + halfIndex * 15;
			}
			if (screenState != 8 && !inShootout) {
				readBuffer[0] = (byte) (clock / 10 + 48);
				readBuffer[1] = (byte) (clock % 10 + 48);
				drawText(g, readBuffer, 0, 2, 174 - fontData[264] * 2, 3, 20);
			}
			if (bannerTimer > 0 || inShootout) {
				int slide;
				if (bannerTimer > 60) {
					slide = 60 - bannerTimer;
				} else if (bannerTimer < 16) {
					slide = bannerTimer - 16;
				} else {
					slide = 0;
				}
				drawScore(g, 2, slide + 3);
				bannerTimer--;
			}
		}
		if (!inShootout && screenState != 8 && gameMode == 4) {
			GameEngine.drawScoreboard(g, halfIndex, matchPhase, minute);
		}
		messageShown = false;
		if (gameMode >= 6 && gameMode <= 9 || gameMode >= 14 && gameMode < 21 && !inShootout) {
			messageTimer++;
			if (messageTimer > 9 && messageTimer < 36) {
				messageShown = true;
				GameEngine.drawMessage(g, gameMode, lastTouchId);
			}
		} else {
			messageTimer = 0;
		}
		if (!messageShown && gameMode != 21 && gameMode != 4) {
			if (inShootout) {
				GameEngine.drawPlayerName(g, playerStates[1 - (shootoutRound & 1)][shooterIndex[1 - (shootoutRound & 1)]][35]);
			} else {
				GameEngine.drawPlayerName(g, activePlayers[0][35]);
			}
		}
		if ((activeSide != 1 || activeSide == 1 && (gameMode == 20 || gameMode == 19) && playerCount == 2)
				&& (gameMode == 12 || gameMode == 18 || gameMode == 19 || gameMode == 21 && drill != 0)) {
			GameEngine.drawControls(g);
		}
		if (activeSide == 0 && (gameMode == 12 || gameMode == 21) && !arrowsHidden) {
			if (targetArrowDir >= 0) {
				drawFrame(g, markerImage, markerOffsets, 0 + targetArrowDir, targetArrowX, targetArrowY, true);
			}
			if (supportArrowDir >= 0) {
				drawFrame(g, markerImage, markerOffsets, 10 + supportArrowDir, supportArrowX, supportArrowY, true);
			}
			targetArrowDir = supportArrowDir - 1;
		}
		if (gameMode == 12 || gameMode == 21) {
			if (selectedArrowDir >= 0) {
				drawFrame(g, markerImage, markerOffsets, 5 + selectedArrowDir, selectedArrowX, selectedArrowY, true);
			}
			selectedArrowDir = -1;
		}
	}

	// -32768 marks a frame boundary in the draw queue ring buffer
	private static void startReplay() {
		// Each queue entry is 4 shorts in an 8000-short ring, so indices step by 4 and wrap at
		// 8000. This walks back to the newest boundary, keeps it in liveIndex, then goes up to 120
		// boundaries further back and restarts playback at the oldest one found.
		short queue[] = drawQueue;
		int i = drawQueueIndex - 4;
		if (i < 0)
			i += 8000;
		while (queue[i + 0] != -32768)
			if ((i -= 4) < 0)
				i += 8000;
		liveIndex = i;
		i = liveIndex - 4;
		if (i < 0)
			i += 8000;
		for (int k = 0; k < 120 && i != liveIndex;) {
			if (queue[i + 0] == -32768) {
				replayStart = i;
				k++;
			}
			if ((i -= 4) < 0)
				i += 8000;
		}
		drawQueueIndex = replayStart;
		replayState = 2;
		buttonFlags = 0;
	}

	private static void drawReplay(Graphics g) {
		int i = drawQueueIndex;
		short queue[] = drawQueue;
		short mapX = queue[i + 1];
		short mapY = queue[i + 2];
		i = (i + 4) % 8000;
		drawMap(mapX, mapY, g);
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
				drawFrame(g, shadowImage, shadowData, frame, drawX, drawY, false);
			} else if (kind == 22) {
				g.setColor(0x559900);
				g.fillRect(x, y + offset, 6, 3);
			}
		}
		for (i = (drawQueueIndex + 4) % 8000; queue[i + 0] != -32768; i = (i + 4) % 8000) {
			int kind = queue[i + 0] >> 8 & 255;
			short x = queue[i + 1];
			short y = queue[i + 2];
			int frame = queue[i + 3] & 255;
			if (kind < 22) {
				x -= playerFrameOffsets[frame * 6 + 4];
				y -= playerFrameOffsets[frame * 6 + 5];
				if ((kind & 1) == 0)
					drawFrameShort(g, homeKitImage, playerFrameOffsets, frame,
							x, y, false);
				else
					drawFrameShort(g, awayKitImage, playerFrameOffsets, frame,
							x, y, false);
			} else if (kind == 22) {
				g.setClip(x, y, 6, 6);
				// Shifts the ball strip up so the 6x6 clip shows one frame. For example, bits
				// value 2 with ballDirection 1 gives 2*6+24 = 36 px.
				y -= ((ballState[16] >> 2 & 3) * 6 + 24 * ballDirection);
				g.drawImage(ballImage, x, y, 20);
			} else if (kind >= 23 && kind <= 27) {
				drawGoalPart(g, x, y, frame);
			} else if (kind >= 35 && kind <= 38) {
				g.setClip(x - 5, y - 24, 11, 24);
				// flagFrame advances on every flag drawn, so the 11 px frame changes every second
				// draw and cycles through 4 frames.
				g.drawImage(cornerFlagImage, x - 5
						- ((flagFrame++ >> 1 & 3) * 11), y - 24, 20);
			}
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 16);
		g.fillRect(0, 192, 176, 16);
		GameEngine.drawHud(g);
		drawQueueIndex = i;
		if (drawQueueIndex == liveIndex || (buttonFlags & 48) != 0) {
			replayState = 0;
			drawQueueIndex = liveIndex;
			buttonFlags = 0;
		}
	}

	private static void layoutTeams(int players[][], int team[]) {
		boolean isActiveSide = team[0] == activeSide;
		for (int i = 0; i < 11; i++)
			if (i != 0) {
				scratchPoint[0] = 0x180000;
				scratchPoint[1] = 0x500000;
				applyAction(players[i], team, scratchPoint[0], scratchPoint[1], 5);
			} else {
				if (isActiveSide)
					scratchPoint[0] = 0x100000;
				else
					scratchPoint[0] = 0x300000;
				scratchPoint[1] = 0x9e0000;
				setPosition(players[i], scratchPoint[0], scratchPoint[1]);
				applyAction(players[i], team, scratchPoint[0], scratchPoint[1], 4);
				players[i][25] = -1;
				players[i][17] = 0;
			}

	}

	private static void drawKickAim(Graphics g, int offsetX, int offsetY) {
		g.setClip(0, 0, 176, 208);
		int k = 0;
		int heading;
		if (gameMode == 18)
			heading = drawnAimAngles[aimDirection]
					+ teamStats[activeSide ^ 1][6] * 128 & 255;
		else
			heading = drawnAimAngles[aimDirection] & 255;
		int tilt = drawnAimAngles[aimHeight + 3] & 255;
		while (k < 2) {
			for (int corner = 0; corner < 3; corner++) {
				int dx = aimShapeX[corner + (k * 3)];
				int dy = aimShapeY[corner + (k * 3)];
				int lift = dy * sinTable[tilt & 255] >> 16;
				int reach = dy * sinTable[tilt + 64 & 255] >> 16;
				int rx = -dx * sinTable[heading + 64 & 255]
						+ reach * sinTable[heading & 255];
				int ry = reach * sinTable[heading + 64 & 255] + dx * sinTable[heading & 255];
				rx += 0x2f0000;
				ry += (teamStats[activeSide][6] != 1 ? 15 : 145) << 16;
				aimScreenX[corner + 3] = aimScreenX[corner] = ((rx + ry) * 3 >> 15) + 95
						- offsetX;
				aimScreenY[corner + 3] = ((rx - ry) * 3 >> 17) + 264 - offsetY;
				aimScreenY[corner] = aimScreenY[corner + 3] - (lift << 2);
			}

			fillTriangle(g, aimScreenX[3], aimScreenY[3], aimScreenX[4], aimScreenY[4],
					aimScreenX[5], aimScreenY[5], 0x559900);
			fillTriangle(g, aimScreenX[0], aimScreenY[0], aimScreenX[1], aimScreenY[1],
					aimScreenX[2], aimScreenY[2], 0xff0000);
			k++;
		}
	}

	/**
	 * Fills the triangle given by three points, one scanline at a time, with edge x in 16.16 fixed
	 * point. trianglePoints is reused as scratch and needs at least 6 ints.
	 */
	private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3,
			int y3, int color) {
		int pts[] = trianglePoints;
		pts[0] = x1;
		pts[1] = y1;
		pts[2] = x2;
		pts[3] = y2;
		pts[4] = x3;
		pts[5] = y3;
		int minY = 0x7fffffff;
		int maxY = 0x80000000;
		int top = 1;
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
				left += 2;
				if (left >= 6)
					left = 1;
				leftCount = pts[left] - y;
				if (leftCount > 0)
					leftStep = (pts[left - 1] - startX << 16) / leftCount;
				else
					leftStep = 0;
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
		while (gameThread != null) {
			try {
				if (screenState == 5 || screenState == 8)
					Thread.sleep(20L);
				Thread.yield();
			} catch (Exception ignored) {
			}
			if (screenState == 5 || screenState == 8) {
				if (pauseRequested || !isShown()) {
					pauseRequested = false;
					menuIndex = 3;
					mode = 5;
					setState(1);
				}
			} else {
				pauseRequested = false;
				if (!isShown()) {
					GameEngine.pausePending = 1;
				}
			}
			repaint();
			serviceRepaints();
			if (screenState == 9) {
				stopThread();
				midlet.notifyDestroyed();
			}
		}
	}

	public void hideNotify() {
		stopThread();
	}

	public void showNotify() {
		if (screenState == 0 || screenState == 9)
			stateTimer = (int) System.currentTimeMillis();
		startThread();
	}

	public void paint(Graphics g) {
		switch (screenState) {
		case 0:
			drawSplash(g);
			break;

		case 1:
			updateUnloading(g);
			break;

		case 2:
		case 3:
		case 6:
			GameEngine.paintMenu(g, buttonFlags);
			buttonFlags = 0;
			break;

		case 4:
			updateLoading(g);
			break;

		case 5:
		case 8:
			if (pitchImage != null) {
				if ((buttonFlags & 64) != 0) {
					pauseRequested = true;
					break;
				}
				// A nonzero replayState replays queued frames, and value 1 realigns first.
				if (replayState != 0) {
					if (replayState == 1)
						startReplay();
					drawReplay(g);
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
		if (--delayTicks < 0) {
			GameEngine.prepareMatch();
			if (mode != 3 && mode != 6) {
				loadGameData(true);
			} else {
				loadGameData(false);
				if (inShootout)
					menuIndex = 8;
				else
					menuIndex = 5;
			}
			setState(menuIndex);
		}
	}

	public static void updateUnloading(Graphics g) {
		drawLoadingScreen(g);
		if (--delayTicks < 0) {
			freeResources(menuIndex != 3);
			GameEngine.initMenu();
			if (mode == 7) {
				GameEngine.restoreMenu();
			}
			System.gc();
			setState(menuIndex);
		}
	}

	public void keyReleased(int i) {
		buttonFlags = 0;
	}

	public void keyPressed(int i) {
		if ((i != 49 && i != 51 && i != 55 && i != 57 && i != 35 && i != 42)
				|| screenState == 5 || screenState == 8)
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
		g.drawImage(logoImages[gameMode], 88, startY, 3);
		if ((int) System.currentTimeMillis() - stateTimer > 2000) {
			stateTimer = (int) System.currentTimeMillis();
			gameMode++;
			if (gameMode == 3) {
				for (int index = 0; index < 3; index++)
					logoImages[index] = null;

				logoImages = null;
				System.gc();
				GameEngine.initMenu();
				setState(2);
			}
		}
	}

	public static void loadForms() {
		formsData = readBytes("/forms.bin", 385);
	}

	public static void decodeForm(int id, byte data[]) {
		int index = id * 5;
		data[0] = 0;
		for (int group = 0; group < 5; group++) {
			int base = (index + group) * 11;
			byte count = formsData[base + 0];
			for (int i = 0; i < count; i++)
				data[formsData[base + i * 2 + 1] - 1] = formsData[base + i * 2 + 2];

		}

	}

	/**
	 * Tactical layout.
	 */
	private static void buildTables(byte widthTable[][], byte lengthTable[][], int formation, int tactic, int variant, int slot, int offset) {
		int lineRows[] = { 0, 0, 0, 0 };

		int groupShift[] = { 0, 0, 0, 0, 0 };

		int widthPos[][] = new int[3][11];
		int lengthPos[][] = new int[4][11];
		int index = formation * 5;
		int spacing;
		int depth;

		if (variant == 1) {
			lineRows[0] = 6;
			lineRows[1] = 12;
			lineRows[2] = 20;
			lineRows[3] = 27;
			spacing = 0x8;
		} else {
			lineRows[0] = 8;
			lineRows[1] = 15;
			lineRows[2] = 23;
			lineRows[3] = 29;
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

		if (maxDepth > 4)
			depth = 2;
		else if (maxDepth < 4)
			depth = 4;
		else
			depth = 3;
		groupShift[0] = 8;
		groupShift[1] = 4;
		groupShift[2] = 0;
		groupShift[3] = -2;
		groupShift[4] = -5;
		// groupShift edits accumulate, so later rows keep earlier values they don't overwrite.
		for (int y = 0; y < 4; y++) {
			if (y == 0) {
				groupShift[2] = -3;
				groupShift[3] = -7;
				groupShift[4] = -9;
			}
			if (y == 1) {
				groupShift[2] = -2;
				groupShift[3] = -5;
				groupShift[4] = -9;
			}
			if (y == 2) {
				groupShift[0] = 5;
				groupShift[1] = 2;
				groupShift[2] = 1;
				groupShift[3] = 0;
			}
			if (y == 3) {
				groupShift[0] = 2;
				groupShift[1] = 1;
			}
			int lineScale = (32 - (3 - y)) * 160 / 32;
			if (slot == 1)
				lineScale = 160 - lineScale;
			lengthPos[y][0] = lineScale;
			for (int group = 0; group < 5; group++) {
				int base = (index + group) * 11;
				byte count = formsData[base + 0];
				for (int n = 0; n < count; n++) {
					int lineIndex = lineRows[y] + groupShift[group];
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
					lengthPos[y][formsData[base + n * 2 + 1] - 1] = px;
				}

			}

		}

		for (int row = 0; row < 3; row++) {
			int center = 12;
			int centerPx = center * 96 / 24;
			widthPos[row][0] = centerPx;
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
					widthPos[row][formsData[base + n * 2 + 1] - 1] = posPx;
				}

			}

		}

		int player = 0;
		int column = offset;
		do {
			if (player >= 11)
				break;
			int lengthRow;
			int lengthStep;
			if (slot == 0) {
				lengthRow = 0;
				lengthStep = 1;
			} else {
				lengthRow = 31;
				lengthStep = -1;
			}
			int width = widthPos[0][player];
			int nextWidth = 0;
			int length = lengthPos[0][player];
			int widthRow = 0;
			do {
				if (widthRow >= 4)
					break;
				widthTable[widthRow][column] = (byte) width;
				lengthTable[lengthRow][column] = (byte) length;
				widthRow++;
				lengthRow += lengthStep;
			} while (true);
			int line = 0;
			do {
				if (line >= 3)
					break;
				if (line != 2) {
					width = widthPos[line][player];
					nextWidth = widthPos[line + 1][player];
				}
				int lineLength = lengthPos[line][player];
				int nextLength = lengthPos[line + 1][player];
				for (int step = 0; step < 8; step++) {
					if (line != 2) {
						widthTable[widthRow][column] = (byte) (width * (8 - step) + nextWidth
								* step >> 3);
						widthRow++;
					}
					lengthTable[lengthRow][column] = (byte) (lineLength * (8 - step) + nextLength
							* step >> 3);
					lengthRow += lengthStep;
				}

				line++;
			} while (true);
			width = widthPos[2][player];
			length = lengthPos[3][player];
			for (int tail = 0; tail < 4; tail++) {
				widthTable[widthRow][column] = (byte) width;
				lengthTable[lengthRow][column] = (byte) length;
				widthRow++;
				lengthRow += lengthStep;
			}

			player++;
			column += 4;
		} while (true);
	}

  // Lays out the formation.
  private static void layoutFormation(int[] slots, byte[][] xTable, byte[][] yTable) 
  {
    int firstColumn;
    int secondColumn;
    if (slots[0] == 0) 
	{
      firstColumn = 0;
      secondColumn = 2;
    } 
	else 
	{
      firstColumn = 3;
      secondColumn = 1;
    }

    buildTables(xTable, yTable, slots[1], slots[2], 1, slots[6], firstColumn);
    buildTables(xTable, yTable, slots[1], slots[2], 0, slots[6], secondColumn);
  }

  private static void placeOffPitch(int[] slots) 
  {
    for (int i = 0; i < 11; i++) 
	{
      // Each player starts further off the left edge, from -10 down to -90 for i = 10.
      int x = -10 - i * 8;
      int y = 86;

      if (slots[6] == 1) 
	  {
        y = 160 - y;
      }

      int p = 9 + i * 2;
      // Positions are 16.16 fixed point, two ints per player from slots[9], so the 11 players fill
      // slots[9] to slots[30].
      slots[p + 0] = (x << 16);
      slots[p + 1] = (y << 16);
    }
  }

  private static void placeByTouchline(int[] slots) 
  {
    for (int i = 0; i < 11; i++) 
	{
      int x = 13;
      int y = 86;

      if (slots[6] == 1) 
	  {
        y = 160 - y;
      }

      int p = 9 + i * 2;
      slots[p + 0] = x << 16;
      slots[p + 1] = y << 16;
    }
  }

  // Positions are stored as 16.16 fixed-point values starting at slots[9]
  private static void layoutKickoff(int[] slots, int kickoffSide, boolean centrePair, boolean exact) 
  {
    int spacing = 20;
    int centreX = 48;
    int keeperY = 155;

    if (slots[6] == 1) 
	{
      keeperY = 160 - keeperY;
    }

    int pp = 9;
    slots[pp + 0] = centreX << 16;
    slots[pp + 1] = keeperY << 16;

    int p = 0;
    
    int formation = slots[1];
    int index = formation * 5;

    for (int row = 0; row < 5; row++) 
	{
      // A formation has five 11-byte row records; byte 0 is the player count, then two bytes per
      // player.
      int base = (index + row) * 11;
      int count = formsData[base + 0];

      for (int col = 0; col < count; col++) 
	  {
        int x;
        int y;

        int slotIndex;
        
        if (slots[6] == 0) 
		{
          slotIndex = count - 1 - col;
        } 
		else 
		{
          slotIndex = col;
        }

        // Stored player slots are 1-based.
        int position = formsData[base + col * 2 + 1] - 1;

        if ((position == 9 || position == 10) && centrePair) 
		{

            if (slots[0] == kickoffSide) 
			{
              if (position == 10) 
			  {
                x = 49;
                y = 80;
              } 
			  else 
			  {
                x = 43;
                y = 83;
              }
            } 
			else 
			{
              if (position == 9) 
			  {
                x = 26;
                y = 84;
              } 
			  else 
			  {
                x = 70;
                y = 84;
              }
            }

        } 
		else 
		{
          if ((count & 1) == 0) 
		  {
            // Centres the row on centreX with 20 px spacing; for count = 4 this gives x = 18, 38,
            // 58, 78, and for count = 3 it gives 28, 48, 68.
            x = centreX + (spacing / 2) - (count / 2) * spacing + (slotIndex * spacing);
          } 
		  else 
		  {
            x = centreX - (count - 1) / 2 * spacing + (slotIndex * spacing);
          }

          if (row == 4 && slots[0] != kickoffSide) 
		  {
            if (x > centreX) 
			{
              x = 80;
            } 
			else 
			{
              x = 16;
            }
          }

          y = 135 - row * 12;

          if (!exact) 
		  {
            x += ((nextRandom() & 7) - 4);
            y += (((nextRandom() >> 5) & 7) - 4);

            if (y > 134) 
			{
              y = 134;
            }
          }
        }

        if (slots[6] == 1) 
		{
          y = 160 - y;
        }

        p = 9 + position * 2;

        slots[p + 0] = x << 16;
        slots[p + 1] = y << 16;
      }
    }
  }
}
