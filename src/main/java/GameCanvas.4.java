import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that keeps all match state in static fields. Positions are 16.16 fixed point on a pitch
 * 96 pixels wide and 160 tall, so 48 << 16 (3145728) and 80 << 16 (5242880) are the centre spot.
 */
class GameCanvas extends Canvas implements Runnable {
    public static Image bufferImage;
    private static int markerCount;
    private static boolean aiControlled;
    public static int frameCount;
    private static byte[] stepTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int angleIndex;
    private static int angleBase;
    private static int[] kickCounts = {10, 10};
    private static short[] frameRects = {310, 288, 311, 289, 1293, 42, 1293, 43};
    private static byte[] buffer = new byte[10];
    public static boolean[] options = {false, false, false};
    private static int[] ballState;
    private static int ballX;
    private static int ballY2;
    private static int[][] cameraGrid;
    public static int[][] teamStats;
    public static int[][][] playerStates;
    private static byte[][] cellCounts;
    private static int[][] lastCell;
    private static int[] which;
    private static byte[] keyState;
    private static int[] cellOf;
    private static byte[] angleCounts;
    private static int activeSide;
    private static int drawQueueIndex;
    private static byte lastKey;
    public static int[] bestTimes;
    private static int frameTick;
    private static int cellCursor;
    private static int activeMask;
    private static int hudHidden;
    public static int menuIndex;
    public static int mode;
    private static int gameMode;
    private static int stateTimer;
    private static int pendingMode;
    private static int pendingTactic;
    private static int delayTicks;
    private static int releaseTimer;
    private static int ballOwner;
    private static int[][] activePlayers;
    private static int kickoffTimer;
    private static int limitValue;
    private static int fillCount;
    private static int ballY;
    private static int captainIdx;
    private static int keeperSide;
    public static int difficulty;
    private static int jumpPixelY;
    private static int frameStep;
    private static int cornerCount;
    private static int crossDirection;
    private static int controlMode;
    private static int bestRaceTicks;
    private static int hitCount;
    private static int countdownTicks;
    private static boolean canJump;
    private static boolean dives;
    private static boolean kneel;
    private static int selected;
    private static int lockedCells;
    private static int kickDir;
    private static int lastTouchId;
    private static int touchRole;
    private static int motionX;
    private static int colorIdx;
    private static int blinkTimer;
    public static int ballVz;
    private static int goalieX;
    private static int goalieY;
    private static int defenderX;
    private static int defenderY;
    private static int bannerTicks;
    public static boolean needsRestart;
    public static boolean muted;
    public static boolean newGame;
    private static boolean ready;
    private static int hoverIndex;
    private static int activeIdx;
    private static boolean ballWasPassed = false;
    private static int[] sinTable;
    private static Player[] players;
    private static int currentSound;
    public static GameApp app;

    public static void setState(int state) {
        selected = 0;
        hudHidden = state;
        switch (state) {
            case 0:
                // Keeps only the low 32 bits of the clock.
                stateTimer = (int) System.currentTimeMillis();
                gameMode = 0;
                break;
            case 1:
            case 4:
                delayTicks = 20;
                break;
            case 3:
                if (defenderX == 2) {
                    GameApp.showMessage(23, 0);
                } else if (defenderX == 3) {
                    GameApp.showMessage(24, 0);
                } else {
                    GameApp.showMessage(22, 0);
                }
                break;
            case 5:
            case 8:
                bannerTicks = 68;
                if (needsRestart) {
                    activeMask = 0;

                    for (int i = 0; i < 17; i++) {
                        ballState[i] = 0;
                    }

                    // slots 0 to 16 are cleared before the ball is placed on the centre spot.
                    ballState[0] = 3145728;
                    ballState[1] = 5242880;
                    int shotLimit;
                    switch (GameApp.matchLength) {
                        case 1:
                            shotLimit = 5;
                            break;
                        case 2:
                            shotLimit = 10;
                            break;
                        default:
                            shotLimit = 3;
                            break;
                    }

                    if (options[0]) {
                        ballVz = 10;
                    }

                    colorIdx = 0;
                    int kickoffTeam;
                    int restartTactic;
                    if (newGame) {
                        kickoffTeam = 0;
                        activeSide = 0;
                        ballWasPassed = false;
                        restartTactic = 15;
                    } else {
                        // When the match is not new, the kickoff goes to the side opposite
                        // activeSide, which comes from both toggles.
                        activeSide = goalieY ^ defenderY;
                        kickoffTeam = activeSide ^ 1;
                        restartTactic = 0;
                    }

                    setupPlayer(teamStats[0], 0, kickoffTeam);
                    setupPlayer(teamStats[1], 1, kickoffTeam ^ 1);
                    applyTactic(teamStats[0], restartTactic, true);
                    applyTactic(teamStats[1], restartTactic, true);
                    if (newGame) {
                        canJump = true;
                        dives = false;
                        kneel = false;
                        gameMode = 21;
                        int startX;
                        if (difficulty == 2) {
                            startX = 72;
                        } else {
                            startX = 48;
                        }

                        for (int i = 0; i < 4; i++) {
                            // The addition happens before the shift. The four rows sit at y 74,
                            // 62, 50 and 38.
                            cameraGrid[i][0] = startX + 0 << 16;
                            cameraGrid[i][1] = 80 - i * 12 - 6 << 16;
                        }

                        if (difficulty == 3) {
                            jumpPixelY = 1800;
                        } else {
                            jumpPixelY = 0;
                        }

                        frameStep = 31;
                        cornerCount = 0;
                        crossDirection = 1;
                        controlMode = 0;
                        bestRaceTicks = bestTimes[difficulty];
                        hitCount = 0;
                        countdownTicks = 0;
                        kickDir = 1;
                        newGame = false;
                        ballX = 3145728;
                        ballY2 = 10485760;
                    } else {
                        dives = true;
                        kneel = true;
                        if (state == 8) {
                            stateTimer = 0;
                            markerCount = 0;

                            for (int i = 0; i < 10; i++) {
                                buffer[i] = -1;
                            }

                            kickCounts[0] = kickCounts[1] = 10;
                            aiControlled = true;
                            gameMode = 11;
                        } else {
                            frameCount = 1;
                            gameMode = 1;
                            canJump = false;
                        }
                    }

                    limitValue = 1073741824;
                    fillCount = 0;
                    kickoffTimer = -1;
                    releaseTimer = 1000;
                    ballOwner = -1;
                    hoverIndex = -1;
                    activeIdx = 0;
                    drawQueueIndex = 0;
                    lastKey = 0;
                    cellCursor = 1;
                    lockedCells = 0;

                    for (int i = 0; i < 11; i++) {
                        lastCell[0][i] = -1;
                        lastCell[1][i] = -1;
                        cellOf[i] = -1;
                        which[i] = -1;
                    }

                    for (int i = 0; i < 8; i++) {
                        keyState[i] = 0;
                    }

                    for (int i = 0; i < 32; i++) {
                        angleCounts[i] = 0;
                    }

                    for (int i = 0; i < 384; i++) {
                        cellCounts[0][i] = 0;
                        cellCounts[1][i] = 0;
                    }

                    needsRestart = false;
                    muted = true;
                } else {
                    refreshPlayer(teamStats[0], 0);
                    refreshPlayer(teamStats[1], 1);
                }

                // colorIdx is 0 after a full restart, so the offset only applies on a refresh.
                blinkTimer = (int) System.currentTimeMillis() - colorIdx * ballVz;
                break;
            case 6:
                mode = 6;
                menuIndex = 3;

                // goalieY toggles on every call. goalieX only counts the step from 1 back to 0.
                if (goalieY == 1) {
                    goalieX++;
                }

                goalieY ^= 1;
                needsRestart = true;
                // Calling setState(1) afterwards overrides hudHidden and selected with 1 and 0 and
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

    /**
     * Stops the playing sound before starting another. Player errors are swallowed, so a failed
     * start only leaves currentSound pointing at the new index.
     */
    public static void playSound(int sound) {
        if (GameApp.soundEnabled == 0) {
            return;
        }

        if (players[sound] != null) {
            try {
                if (currentSound >= 0) {
                    players[currentSound].stop();
                }
            } catch (Exception e) {
            }

            try {
                // Plays once.
                players[sound].setLoopCount(1);
                players[sound].start();
            } catch (Exception e) {
            }

            currentSound = sound;
        }
    }

    private static void handleMove(int side) {
        // In mode 21, nothing is done while the active player holds role 10.
        if (gameMode == 21 && activePlayers[0][9] == 10) {
            return;
        }

        kickDir = 0;
        resetPending();
        resetState();
        ballWasPassed = false;
        if (gameMode == 21) {
            if (activePlayers[0][11] != 10) {
                activePlayers[0] = playerStates[0][10];
                applyAction(activePlayers[0], teamStats[0], 0, 0, 12);
            }

            canJump = false;
            countdownTicks = 18;
        }

        int deltaX = (ballState[0] >> 16) - 48;
        // inside the goal mouth and under the bar
        if (side != 1 && deltaX > -8 && deltaX < 8 && ballState[2] < 393216) {
            if (gameMode == 21) {
                ballState[5] = ballState[4] = ballState[3] = 0;
                hitCount++;
            } else {
                switchSide(side);
                if (aiControlled) {
                    if (markerCount > 10) {
                        // Up to 10 markers each fill their own slot (markerCount 1 to 10). After
                        // that, slots 8 and 9 take turns by the parity of markerCount. A slot
                        // still at -1 is unset, and only the first result is kept: 1 when the ball
                        // went inside the goal mouth, 0 otherwise.
                        if (buffer[8 + (markerCount - 1 & 1)] == -1) {
                            buffer[8 + (markerCount - 1 & 1)] = 1;
                        }
                    } else if (buffer[markerCount - 1] == -1) {
                        buffer[markerCount - 1] = 1;
                    }
                }
            }
        } else if (gameMode != 21) {
            ballY = side;
            // Saves ball x, y and height into slots 6 to 8. handleSpecial copies them back unless
            // aiControlled is set.
            System.arraycopy(ballState, 0, ballState, 6, 3);
            stateTimer = 30;
            gameMode = 5;
            applyTactic(teamStats[0], 4, false);
            applyTactic(teamStats[1], 4, false);
            if (aiControlled) {
                if (markerCount > 10) {
                    if (buffer[8 + (markerCount - 1 & 1)] == -1) {
                        buffer[8 + (markerCount - 1 & 1)] = 0;
                        playSound(2);
                    }
                } else if (buffer[markerCount - 1] == -1) {
                    buffer[markerCount - 1] = 0;
                    playSound(2);
                }
            } else {
                playSound(2);
            }
        }
    }

    private static void switchSide(int side) {
        int previousSide = activeSide;
        // Slot 14 is set by the deflection in tryStart. The side credited with the last touch is
        // then the opposite of activeSide.
        if (ballState[14] == 1) {
            previousSide ^= 1;
        }

        int goalEnd;
        if (side == 2) {
            // Moves the ball 2.25 pixels (147456) further past the line it crossed.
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
        GameApp.stats[scoredOn ^ 1]++;
        // Slot 4 + side counts only goals where the side last in play differs from the side scored
        // on.
        if (previousSide != scoredOn) {
            GameApp.stats[4 + (scoredOn ^ 1)]++;
        }

        teamStats[scoredOn ^ 1][8]++;
        motionX = touchRole;
        if (aiControlled) {
            stateTimer = 36;
            gameMode = 11;
        } else {
            bannerTicks = 68;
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

    private static void handleSpecial(int cmd) {
        ballState[5] = ballState[4] = ballState[3] = 0;
        if (!aiControlled) {
            System.arraycopy(ballState, 6, ballState, 0, 3);
        }

        int previousSide = activeSide;
        if (cmd == 1) {
            if (aiControlled) {
                stateTimer = 18;
                gameMode = 11;
            } else {
                activeSide = previousSide ^ 1;
                applyTactic(teamStats[0], 7, false);
                applyTactic(teamStats[1], 7, false);
                gameMode = 14;
                // Slot 8 holds the same value just restored into slot 2, so this caps the restart
                // height at 3 << 16.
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
            // When the ball leaves off the end defended by the side that last had it, play
            // restarts from a corner flag (x 0 or 94) and possession passes to the other side.
            // Otherwise it restarts at x 48, 7 pixels from the line.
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

            // At the other end, y and the grid row are mirrored: 160 - 159 = 1, and 32 - 28 = 4.
            if (cmd == 2) {
                y = 160 - y;
                gridY = 32 - gridY;
            }

            if (aiControlled) {
                stateTimer = 18;
                gameMode = 11;
            } else {
                ballState[0] = x + 0 << 16;
                ballState[1] = y + 0 << 16;
                ballState[2] = 0;
                ballState[9] = gridX;
                ballState[10] = gridY;
                if (side == previousSide) {
                    GameApp.stats[6 + (side ^ 1)]++;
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

    private static void steerUnit(int side) {
        int leftPostX;
        int rightPostX;
        // The post nearer the ball's half is taken as the first post, so the wall starts from that
        // side of the goal.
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
            distY = (ballState[1] >> 16) - 0;
        }

        int leftDx = leftPostX - (ballState[0] >> 16);
        int rightDx = rightPostX - (ballState[0] >> 16);
        int leftDistSq = leftDx * leftDx + distY * distY;
        int rightDistSq = rightDx * rightDx + distY * distY;
        // The wall is only built when the ball is more than 10 pixels out and within 64 pixels
        // (4096 = 64 squared) of both posts. The check on distances above zero keeps the divisions
        // below away from zero.
        if (distY > 10 && leftDistSq < 4096 && rightDistSq < 4096) {
            int leftDist = isqrt(leftDistSq);
            int rightDist = isqrt(rightDistSq);
            if (leftDist > 0 && rightDist > 0) {
                if (teamStats[side][6] == 1) {
                    distY = -distY;
                }

                // Each side point lies 10 pixels from the ball toward one post. The wall starts at
                // the first point and steps 3 pixels per player along the line joining them.
                // Example: ball at (48, 130) on side 0 gives distY 30, points (-2, 10) and (2,
                // 10), span 4, so players 7 to 10 stand at x 46, 49, 52 and 55 on y 140.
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
        int step = 64;
        // Side 1 first keeps y between 30 and 130 on the side away from the ball's half. Other
        // sides instead flip the turning direction by the ball's quadrant.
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

        // The subtraction happens before the shift, so dx and dy are whole-pixel distances from
        // the ball. 576 is 24 squared.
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

    private static void startAttack(int side, int[] passer, int[] target) {
        resetState();
        // The count goes to the side opposite the one given.
        GameApp.stats[8 + (side ^ 1)]++;
        resetPending();
        activeSide = side;
        int targetX = (target[0] >> 16) - 48;
        int targetY = (target[1] >> 16) - 0;
        if (teamStats[side][6] == 1) {
            targetY = 160 - targetY;
        }

        playSound(1);
        ballState[2] = 0;
        ballState[5] = ballState[4] = ballState[3] = 0;
        int nextMode;
        int tactic;
        // Within 25 pixels of the target's goal line and of the centre line, the ball is set 17
        // pixels in from that end on x 47.
        if (targetY <= 25 && targetX >= -25 && targetX <= 25) {
            stateTimer = 18;
            ballState[0] = 3080192;
            if (teamStats[side][6] == 0) {
                ballState[1] = 1114112;
            } else {
                ballState[1] = 9502720;
            }

            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            angleIndex = 1;
            angleBase = 0;
            ballState[2] = 0;
            nextMode = 10;
            tactic = 12;
        } else {
            nextMode = 17;
            tactic = 11;
        }

        int roll = nextRandom() & 0xff;
        int role = passer[11];
        // 224 in 256 (seven in eight) goes through the intermediate mode 8. The passer's second
        // such count goes through mode 9 instead. pendingMode and pendingTactic keep where play
        // continues afterward.
        if (roll < 224 && (role < 9 || passer[34] == 0)) {
            stateTimer = 36;
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            lastTouchId = passer[35];
            passer[34]++;
            pendingMode = nextMode;
            pendingTactic = tactic;
            if (passer[34] == 2) {
                captainIdx = passer[11];
                keeperSide = side ^ 1;
                nextMode = 9;
                tactic = 13;
            } else {
                nextMode = 8;
                tactic = 4;
            }
        }

        gameMode = nextMode;
        // Maps pixels to a 24 by 32 grid: x * 192 / 96 >> 3 is x / 4, and (y << 8) / 160 >> 3 is y
        // * 32 / 160. The centre (48, 80) gives cell (12, 16), the same cell handleSpecial and
        // tryStart use for a centre restart.
        ballState[9] = ((ballState[0] >> 16) - 0) * 192 / 96 >> 3;
        ballState[10] = ((ballState[1] >> 16) - 0 << 8) / 160 >> 3;
        applyTactic(teamStats[0], tactic, false);
        applyTactic(teamStats[1], tactic, false);
    }

    private static boolean tryStart(int[] playerSlot, int side) {
        if (playerSlot[33] != 0) {
            return true;
        }

        // A role 0 player lets the ball past at random about 17 times in 256. A fast, high ball
        // (speed squared over 6, height over 2.5 << 16) is instead deflected upward 16 times in
        // 256 and keeps running.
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

        // A header needs a non-zero role, slot 8 set and the ball above 1.5 << 16. It redirects
        // the ball instead of stopping it.
        boolean header = playerSlot[11] != 0 && playerSlot[8] != 0 && ballState[2] > 98304;
        // In mode 21 below difficulty 3, only headers and role 10 take the ball.
        if (gameMode == 21 && !header && playerSlot[11] != 10 && difficulty != 3) {
            return true;
        }

        // Claims the ball: slot 11 marks it held, velocity is cleared, and this slot becomes the
        // side's active player before resetState runs.
        ballState[14] = 0;
        lastTouchId = playerSlot[35];
        touchRole = playerSlot[11];
        ballOwner = -1;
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
            steerPlayer(playerSlot, side, 4, true);
            playerSlot[10] = 4;
            if (gameMode == 21 && difficulty == 2) {
                ballWasPassed = true;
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
     * Reads activeSide, so callers must run this before changing activeSide, as startAttack does.
     */
    private static void resetPending() {
        if (ballState[11] == 1) {
            int side = activeSide;
            ballState[3] = 0;
            ballState[4] = 0;
            ballState[5] = 0;
            ballState[11] = 0;
            activePlayers[side][13] = 0;
            releaseTimer = 5;
            ballOwner = activePlayers[side][5];
        }
    }

    private static void drawFrame(Graphics g, Image pic, byte[] anim, int frame, int x, int y, boolean neg) {
        // Frames take 4 entries each when neg is set and 6 otherwise: clip width, clip height,
        // then the source x and y offsets. Anchor 20 is TOP | LEFT.
        int base = frame * (neg ? 4 : 6);
        // Masked so byte entries read as 0 to 255.
        g.setClip(x, y, anim[base + 0] & 0xff, anim[base + 1] & 0xff);
        g.drawImage(pic, x - (anim[base + 2] & 0xff), y - (anim[base + 3] & 0xff), 20);
    }

    private static void drawFrameShort(Graphics g, Image pic, short[] anim, int frame, int x, int y, boolean neg) {
        int base = frame * (neg ? 4 : 6);
        g.setClip(x, y, anim[base + 0], anim[base + 1]);
        g.drawImage(pic, x - anim[base + 2], y - anim[base + 3], 20);
    }
}
