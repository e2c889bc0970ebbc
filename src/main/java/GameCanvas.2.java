import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields, so every instance shares one match. Positions are 16.16
 * fixed point: 3145728 is 48 << 16, the x that splits the two halves, and 131072 is 2 << 16.
 */
class GameCanvas extends Canvas implements Runnable {

    private static Image digitImage;
    public static Image pitchImage2;
    private static Image goalbitsImage;

    /**
     * Read in groups of four from indices 0, 4, 8 and 12. The first two bytes of a group are
     * subtracted from the draw position and the last two size the clip, so each group cuts one
     * piece out of goalbitsImage.
     */
    private static byte[] clipOffsets;

    private static int markerCount;
    private static boolean aiControlled;

    private static int[] scratchForces;

    private static byte[] animFrames = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};

    private static short[] ballCoords = {310, 288, 311, 289, 1293, 42, 1293, 43};

    private static byte[] buffer = new byte[10];
    private static int[] ballState;

    private static int ballX;
    private static int ballY2;

    public static int[][] teamStats;
    public static int[][][] playerStates;

    private static byte[][] columnShading;
    private static byte[][] formationY;

    private static int activeSide;
    public static byte[] textBuffer;
    private static int counter;

    private static int altTarget;
    private static int lastSelected;

    private static boolean menuOpen;
    private static boolean canPass;

    private static int hudHidden;
    private static int[][] activePlayers;
    private static int captainIdx;
    private static int keeperSide;
    public static int difficulty;
    private static int activeIdx;
    private static int defenderY;
    public static int actionTimer;
    public static int energyB;
    private static boolean idle;
    private static boolean dirty;

    private static boolean busy;
    private static boolean ballHeld;
    private static int kickPending;

    private static int[] sinTable;
    private static byte[] angleLookup;
    public static GameEngine engine;


    /**
     * Draws one of four layouts (variants 0 to 3) built from goalbitsImage pieces; any other
     * variant draws nothing. Every piece is drawn through its own clip window, and the clip is
     * left set to the last piece, so a caller drawing afterwards must reset it. Anchor 20 is TOP |
     * LEFT.
     */
    private static void drawPlayerSprite(Graphics g, int x, int y, int variant) {
        byte[] b = clipOffsets;
        if (variant == 0) {
            g.setClip(x - 1, y + 1, b[10] + 1, b[11]);
            g.drawImage(goalbitsImage, x - b[8], y - b[9] + 1, 20);
            g.setClip(x + 23, y - 1, b[6], b[7]);
            g.drawImage(goalbitsImage, x - b[4] + 23, y - b[5] - 1, 20);
            g.setClip(x + 24, y - 2, b[6], b[7]);
            g.drawImage(goalbitsImage, x - b[4] + 24, y - b[5] - 2, 20);
        } else if (variant == 1) {
            // Four copies step 24 px right and 6 px down each, ending at x + 72, y + 11 for this
            // row.
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24 + 1, y + i * 6 + 5, b[2], b[3]);
                g.drawImage(goalbitsImage, x - b[0] + i * 24 + 1, y - b[1] + i * 6 + 5, 20);
            }
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24, y + i * 6 - 4, b[14], b[15]);
                g.drawImage(goalbitsImage, x - b[12] + i * 24, y - b[13] + i * 6 - 4, 20);
            }
            g.setClip(x + 96, y + 23, b[10] + 1, b[11]);
            g.drawImage(goalbitsImage, x - b[8] + 1 + 95, y - b[9] + 23, 20);
            g.setClip(x + 18 + 100, y - 1 + 23, b[6], b[7]);
            g.drawImage(goalbitsImage, x - b[4] + 18 + 100, y - b[5] - 1 + 23, 20);
            g.setClip(x + 17 + 100, y - 1 + 23, b[6], b[7]);
            g.drawImage(goalbitsImage, x - b[4] + 17 + 100, y - b[5] - 1 + 23, 20);
        } else if (variant == 2) {
            g.setClip(x, y, b[10] + 1, b[11]);
            g.drawImage(goalbitsImage, x - b[8] + 1, y - b[9], 20);
            g.setClip(x + 24, y - 1, b[6], b[7]);
            g.drawImage(goalbitsImage, x - b[4] + 24, y - b[5] - 1, 20);
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24 + 26, y + i * 6 + 1, b[2], b[3]);
                g.drawImage(goalbitsImage, x - b[0] + i * 24 + 26, y - b[1] + i * 6 + 1, 20);
            }

        } else if (variant == 3) {
            g.setClip(x + 95, y + 23, b[10] + 1, b[11]);
            g.drawImage(goalbitsImage, x - b[8] + 1 + 95, y - b[9] + 23, 20);
            g.setClip(x + 19 + 100, y - 2 + 22, b[6], b[7]);
            g.drawImage(goalbitsImage, x - b[4] + 19 + 100, y - b[5] - 2 + 22, 20);
            for (int i = 0; i < 4; i++) {
                g.setClip(x + i * 24, y + i * 6 - 5, b[14], b[15]);
                g.drawImage(goalbitsImage, x - b[12] + i * 24, y - b[13] + i * 6 - 5, 20);
            }
        }

    }

    // Angle of a direction vector, looked up per octant in angleLookup.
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
            // Equal magnitudes read one of four entries at 512, 514, 516 or 518, so the table
            // needs at least 519 entries.
            result = angleLookup[512 + (quad >> 6)] & 255;
        } else {
            if (absDy < absDx) {
                quad |= 64;
                int tmp = absDx;
                absDx = absDy;
                absDy = tmp;
            }
            if (absDy == 0) {
                result = angleLookup[quad] & 255;
            } else {
                // The ratio is scaled to 0..63 within an octant. Example: dx = -3, dy = 6 gives
                // quad 256 and index (3 << 6) / 6 + 256 = 288.
                result = angleLookup[(absDx << 6) / absDy + quad] & 255;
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


    /**
     * Builds a 13-char line: label chars 0-2, first score 4-5, second score 7-8, other label
     * 10-12, with spaces between. Each score has room for two digits.
     */
    private static void drawScore(Graphics g, int x, int y) {
        int teamBlue;
        int teamRed;
        if (aiControlled || hudHidden == 8) {
            teamBlue = 0;
            teamRed = 1;
            g.setColor(7851008);
            g.fillRect(3, 2, 104, 29);
            g.setColor(0);
            g.fillRect(3, 16, 104, 1);
        } else {
            teamBlue = defenderY;
            teamRed = defenderY ^ 1;
        }
        // In the boxed layout team 0 is always shown first; otherwise the first team is the one
        // given by defenderY.
        int team0Score = teamStats[teamBlue][8];
        int team1Score = teamStats[teamRed][8];
        int i;
        for (i = 0; i < 13; i++) {
            textBuffer[i] = 32;
        }
        for (i = 0; i < 3; ++i) {
            byte[] blueText = textBuffer;
            GameEngine firstEngine = engine;
            // Labels are copied from their second character onward (indices 1 to 3).
            blueText[i] = GameEngine.labels[teamBlue][i + 1];
            byte[] redText = textBuffer;
            GameEngine secondEngine = engine;
            redText[i + 10] = GameEngine.labels[teamRed][i + 1];
        }
        // Adding 48 turns a digit into its ASCII character.
        textBuffer[5] = (byte) (team0Score % 10 + 48);
        if (team0Score >= 10) {
            textBuffer[4] = (byte) (team0Score / 10 + 48);
        }
        int slot = 7;
        if (team1Score >= 10) {
            textBuffer[7] = (byte) (team1Score / 10 + 48);
            slot = 8;
        } else if (aiControlled || hudHidden == 8) {
            slot = 8;
        }
        textBuffer[slot] = (byte) (team1Score % 10 + 48);
        // This terminator lands at index 20 or 21, past the 13 drawn characters, so textBuffer
        // must be at least 22 bytes long.
        textBuffer[slot + 13] = 0;
        if (aiControlled || hudHidden == 8) {
            drawText(g, textBuffer, 0, 3, 5, 4, 20);
            drawText(g, textBuffer, 10, 3, 5, 18, 20);
            drawText(g, textBuffer, 4, 2, 30, 4, 20);
            drawText(g, textBuffer, 7, 2, 30, 18, 20);
            if (markerCount > 0) {
                // Ten marker slots form 5 columns (11 px apart) by 2 rows (14 px apart). buffer[i]
                // selects a 9 px cell of digitImage, and a negative value leaves the slot empty.
                for (i = 0; i < 10; i++) {
                    if (buffer[i] >= 0) {
                        g.setClip(45 + (i >> 1) * 11, 5 + (i & 1) * 14, 9, 9);
                        g.drawImage(digitImage, 45 + (i >> 1) * 11 - buffer[i] * 9, 5 + (i & 1) * 14, 20);
                    }
                }
            }
        } else {
            drawText(g, textBuffer, 0, 13, x, y, 20);
        }
    }

    /**
     * Sets team and side and clears state[3] and state[4]. It then resets each of the 11 players
     * and gives it a role from decodeForm.
     */
    private static void setupPlayer(int[] state, int team, int side) {
        state[0] = team;
        state[6] = side;
        state[4] = 0;
        state[3] = 0;
        layoutPieces(state, columnShading, formationY);
        decodeForm(state[1], textBuffer);
        for (int i = 0; i < 11; i++) {
            initPlayerState(playerStates[team][i], state, i);
            // This must come after initPlayerState, which zeroes slot 14 along with the rest.
            playerStates[team][i][14] = textBuffer[i];
        }
    }

    /**
     * Like setupPlayer, but only reassigns roles and keeps each player's other fields.
     */
    private static void refreshPlayer(int[] state, int team) {
        layoutPieces(state, columnShading, formationY);
        decodeForm(state[1], textBuffer);
        for (int i = 0; i < 11; i++) {
            playerStates[team][i][14] = textBuffer[i];
        }
    }

    /**
     * Looks for the player whose role is one step toward or away from the ball, by half and by
     * team direction; a ball exactly at x 48 counts as away. Players with slot 33 set are skipped,
     * and the later index wins a tie. It falls back to origIdx's player, then to index 9.
     */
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

    /**
     * Every player targets its formation point. The tables hold 4 bytes per player, one per
     * activeSide/team pair (formOff 0..3), read unsigned and shifted into fixed point.
     */
    private static void applyFormation(int[][] players, int[] state) {
        int i;
        boolean flag = false;
        if (state[4] == 12) {
            flag = true;
        }
        int team = state[0];
        int formOff = (activeSide << 1) + team;
        byte[] colsX = columnShading[ballState[9]];
        byte[] formY = formationY[ballState[10]];
        for (i = 0; i < 11; i++) {
            scratchForces[0] = (colsX[(i << 2) + formOff] & 0xff) << 16;
            scratchForces[1] = (formY[(i << 2) + formOff] & 0xff) << 16;
            // Player 0 always keeps the exact table point. The others are moved to a free point
            // when their team is not the active side, or always for tactic 12.
            if (i != 0 && (activeSide != team || flag == true)) {
                findFreePoint(scratchForces, flag ? 1 : 0);
            }
            applyAction(players[i], state, scratchForces[0], scratchForces[1], 5);
        }
    }

    /**
     * Records the tactic in state[4] and the count of players with slot 33 set in state[5]. State
     * slots 9 + 2j and 10 + 2j hold player j's x and y target, covering state[9..30].
     */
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
                initHiddenSlots(state);
                for (j = 0; j < 11; j++) {
                    if (players[j][33] == 0) {
                        applyAction(players[j], state, 0, 0, 0);
                        // Players are placed at the hidden slots first. initVisibleSlots then
                        // overwrites the same state slots, so the steering loop below aims at the
                        // new values.
                        setPosition(players[j], state[9 + j * 2 + 0], state[9 + j * 2 + 1]);
                    }
                }
                initVisibleSlots(state);
                team = state[0];
                for (j = 0; j < 11; j++) {
                    if (players[j][33] == 0) {
                        steerToward(players[j], state[9 + j * 2 + 0], state[9 + j * 2 + 1], j);
                    }
                }
                layoutCards(state, activeSide, true, false);
                activePlayers[team] = players[10];
                break;
            case 1:
                layoutCards(state, activeSide, true, false);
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
                        altTarget = 9;
                        counter = 9;
                    }
                }
                activePlayers[team] = players[10];
                break;
            case 3:
                int selIdx = activeIdx;
                int rand = nextRandom() & 255;
                int px, py;
                if (rand > 128) {
                    px = players[selIdx][0] >> 16;
                    py = players[selIdx][1] >> 16;
                } else {
                    // rand is at most 128 here, so dist is 0..24. Example: rand 100 gives 18, then
                    // px 19 on the left half or 77 on the right.
                    int dist = (rand * 48) >> 8;
                    if (players[selIdx][0] < 3145728) {
                        px = 1 + dist + 0;
                    } else {
                        px = 95 - dist + 0;
                    }
                    py = 1 + 0;
                    if (state[6] == 1) {
                        py = 160 - py;
                    }
                }
                int scrX = px << 16;
                int scrY = py << 16;
                applyAction(players[selIdx], state, scrX, scrY, 5);
                // Subtracting the index staggers slot 4 between the players that share this
                // target.
                players[selIdx][4] = players[selIdx][4] - selIdx;
                for (j = 5; j < 11; j++) {
                    if (players[j][33] == 0) {
                        applyAction(players[j], state, scrX, scrY, 5);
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
                initVisibleSlots(state);
                for (j = 0; j < 11; j++) {
                    applyAction(players[j], state, state[9 + j * 2 + 0], state[9 + j * 2 + 1], 24);
                    players[j][10] = 24;
                }
                initHiddenSlots(state);
                break;
            case 7:
                applyFormation(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 5);
                    int off = ballState[0] < 3145728 ? -131072 : 131072;
                    kickPending = 0;
                    applyAction(players[nearIdx], state, ballState[0] + off, ballState[1], 14);
                    activePlayers[team] = players[nearIdx];
                }
                break;
            case 8:
                int teamOff = (activeSide << 1) + team;
                layoutCards(state, activeSide, false, false);
                for (j = 1; j < 11; j++) {
                    applyAction(players[j], state, state[9 + j * 2 + 0], state[9 + j * 2 + 1], 5);
                }
                if (activeSide == team) {
                    kickPending = 0;
                    // Slot 25 is +1 or -1, so this shifts the target 4 units (1 << 18 = 4 << 16)
                    // along y.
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
                    kickPending = 0;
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
                int sideOff = (activeSide << 1) + team;
                layoutCards(state, activeSide, false, false);
                for (j = 1; j < 11; j++) {
                    applyAction(players[j], state, state[9 + j * 2 + 0], state[9 + j * 2 + 1], 5);
                }
                if (activeSide == team) {
                    int gy = 10;
                    if (state[6] == 0) {
                        gy = 160 - gy;
                    }
                    kickPending = 0;
                    int goalX = 3145728;
                    // + binds tighter than <<, so this is 10 << 16 or 150 << 16.
                    int goalY = gy + 0 << 16;
                    applyAction(players[0], state, goalX, goalY, 27);
                    activePlayers[team] = players[0];
                }
                break;
            case 11:
                applyFormation(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 5);
                    kickPending = 0;
                    applyAction(players[nearIdx], state, ballState[0], ballState[1], 29);
                    activePlayers[team] = players[nearIdx];
                } else {
                    steerUnit(team);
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
                if (keeperSide == team) {
                    applyAction(players[captainIdx], state, -1310720, 5242880, 5);
                }
                break;
            case 14:
                layoutTeams(players, state);
                if (activeSide == team) {
                    int nearIdx = findNearestPlayer(team, 9);
                    initPlayerState(players[nearIdx], state, nearIdx);
                    players[nearIdx][0] = 3145728;
                    players[nearIdx][1] = 7864320;
                    applyAction(players[nearIdx], state, ballState[0], ballState[1] - 3, 31);
                    activePlayers[team] = players[nearIdx];
                }
                break;
            case 15:
                for (j = 0; j < 11; j++) {
                    applyAction(players[j], state, 0, 0, 4);
                    // Every player is first parked at (-100, -100), off the pitch, before the
                    // chosen ones are placed.
                    setPosition(players[j], -6553600, -6553600);
                }
                if (team == 0) {
                    int off;
                    if (difficulty == 3) {
                        off = 0;
                        for (j = 6; j < 11; j++) {
                            applyAction(players[j], state, 0, 0, 4);
                            // Players 6 to 10 sit on an oval around (48, 80), 51 steps apart out
                            // of 256. Adding 64 and masking to 255 reads a quarter turn later in
                            // the table.
                            setPosition(players[j], 3145728 + sinTable[off] * 20, 5242880 + sinTable[(off + 64) & 255] * 22);
                            off += 51;
                        }
                        setPlayerMode(players[10], 0);
                        applyAction(players[10], state, 0, 0, 10);
                    } else {
                        int sx;
                        if (difficulty == 2) {
                            sx = 72;
                        } else {
                            sx = 48;
                        }
                        applyAction(players[10], state, 0, 0, 10);
                        // Precedence gives (sx - 6) << 16, so x is 66 for difficulty 2 and 42
                        // otherwise.
                        int keeperX = sx + 0 - 6 << 16;
                        int keeperY = 5242880;
                        setPosition(players[10], keeperX, keeperY);
                        if (difficulty == 2) {
                            applyAction(players[9], state, 0, 0, 4);
                            int sweeperX = 3145728;
                            int sweeperY = 1703936;
                            setPosition(players[9], sweeperX, sweeperY);
                        }
                    }
                } else if (difficulty == 3) {
                    applyAction(players[10], state, 0, 0, 4);
                    int keeperX = 3145728;
                    int keeperY = 5242880;
                    setPosition(players[10], keeperX, keeperY);
                }
                activePlayers[team] = players[10];
                ballX = players[10][0];
                ballY2 = players[10][1];
                break;
            case 6:
            default:
                break;
        }
    }

    private static void updateAllPlayers(int[] state) {
        int i;
        layoutCards(state, activeSide, true, false);
        int team = state[0];
        for (i = 0; i < 11; i++) {
            if (playerStates[team][i][33] != 0) continue;
            if (team == activeSide && i == 9) {
                // The player at index 9 on the active side is moved 4 units along y, in the
                // direction set by slot 25.
                setPosition(playerStates[team][i], state[9 + i * 2 + 0], state[9 + i * 2 + 1] + (playerStates[team][i][25] << 2 << 16));
            } else {
                setPosition(playerStates[team][i], state[9 + i * 2 + 0], state[9 + i * 2 + 1]);
            }
            applyAction(playerStates[team][i], state, 0, 0, 4);
        }
        state[5] = 11;
    }

    /**
     * Only slots 0..32 are cleared, so slot 33 survives a reset.
     */
    private static void initPlayerState(int[] player, int[] state, int index) {
        for (int i = 0; i < 33; i++) {
            player[i] = 0;
        }
        player[11] = index;
        player[17] = state[6];
        // + binds before <<, so each of the 22 players gets its own bit. Example: index 10 of team
        // 0 gets bit 0, and index 0 of team 1 gets bit 21.
        player[5] = 1 << ((10 - index) * 2) + state[0];
        if (player[17] == 1) {
            player[25] = 1;
        } else {
            player[25] = -1;
        }
    }

    private static void resetState() {
        idle = false;
        busy = false;
        menuOpen = false;
        canPass = false;
        // -1 marks no target or selection.
        altTarget = -1;
        counter = -1;
        lastSelected = -1;
        actionTimer = 5;
        idle = false;
        busy = false;
        energyB = 5;
        ballHeld = false;
        dirty = false;
    }
}
