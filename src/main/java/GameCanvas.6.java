import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {  //Klasa glavnog ekrana igre
   
    public static Image pitchImage2;
    private static int markerCount;
    private static boolean aiControlled;
    public static int frameCount;
    private static byte[] animFrames = new byte[]{30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static boolean forceUpdate = false;
    private static int angleIndex;
    private static int angleBase;
    private static short[] ballCoords = new short[]{(short)310, (short)288, (short)311, (short)289, (short)1293, (short)42, (short)1293, (short)43};
    private static byte[] buffer = new byte[10];
    private static int[] ballState;
    private static int cameraX;
    private static int cameraY;
    public static int[][] teamStats;
    public static int[][][] playerStates;
    private static byte[][] columnShading;
    private static byte[][] rowShading;
    private static byte[] keyState;
    private static int activeSide;
    private static byte[] columnMask;
    private static byte[] colOffsets;
    private static int ballOwner;
    private static int counter;
    private static int altTarget;
    private static int lastSelected;
    private static boolean menuOpen;
    private static boolean canPass;
    private static int cellCursor;
    private static int aiTimer2;
    private static int activeMask;
    private static int gameMode;
    private static int stateTimer;
    private static int blinkTimer;
    private static int ownerMask;
    private static int[][] activePlayers;
    private static int kickoffTimer;
    private static int delayCounter;
    private static int ballHolder;
    public static int difficulty;
    private static boolean canTackle2;
    private static boolean canSprint;
    private static int buttonFlags;
    private static int lockedCells;
    private static int kickDir;
    private static int ballX2;
    private static int ballY;
    private static int aiMode;
    private static int ballVy;
    public static int ballVz;
    private static int goalieX;
    public static int actionTimer;
    public static int energyB;
    private static boolean idle;
    private static boolean dirty;
    private static boolean busy;
    private static boolean ballHeld;
    private static boolean paused;
    private static int hoverIndex;
    private static int dribbleStep;
    private static byte facingDir;
    private static int kickPower;
    private static int playersOnField;
    private static int holdTimer;
    private static int formation;
    private static int bestDistance;
   
    private static int foulCount;
    private static int ballHeight;
    private static boolean ballFree;
    private static boolean ballWasPassed = false;
    private static int[] sinTable;
    private static int aiTimer;
    private static int aiState;
    private static int[] candidateIdx = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};


    private static void updateFrame() {
        // The camera takes the ball position before updateBall, so it trails the ball by one
        // frame.
        cameraX = ballState[0];
        cameraY = ballState[1];
        int flag = 0;
        if (delayCounter > 0) {
            --delayCounter;
        }

        // Reset each frame and set only where team 0's active player is processed.
        ballHolder = -1;
        int spare = 0;
        // Reads the ball flag before updateBall. tryStart results later in the frame overwrite it.
        ballFree = ballState[11] == 0;
        updateBall();
        if (gameMode != 12) {
            // The reference time is shifted so that aimMode * ballVz ms have already elapsed.
            // Outside mode 12 the match clock therefore stands still, and resumes from aiMode.
            // ballVz must be non-zero for the division at the end.
            ballVy = (int) System.currentTimeMillis() - aiMode * ballVz;
        }

        if (gameMode >= 12) {
            if (gameMode == 19 || gameMode == 18) {
                updateSelection();
            }

            // Post-decrement: the mask reset happens on the frame after the timer reaches 0, then
            // again 1000 frames later.
            if (blinkTimer-- <= 0) {
                blinkTimer = 1000;
                ownerMask = -1;
            }

            int col;
            int row;
            if (gameMode != 13 && gameMode != 15 && gameMode != 16) {
                // Maps the ball's pixel position to a zone grid. x 0..95 gives col 0..23 and y
                // 0..159 gives row 0..31. For example, x = 48, y = 80 gives col 12, row 16.
                col = ((ballState[0] >> 16) - 0) * 192 / 96 >> 3;
                row = ((ballState[1] >> 16) - 0 << 8) / 160 >> 3;
            } else {
                col = ballState[9];
                row = ballState[10];
            }

            int edge = 0;
            if (col < 0) {
                col = 0;
                edge = 1;
            }

            // Edge codes: 1 for either side column, 2 for the near row, 3 for the far row. Row
            // tests run last, so they win over the column code.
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

            // kickDir latches to 1 once the ball is inside the grid in mode 12. Only after that
            // does leaving the grid call handleMove.
            if (kickDir == 1) {
                if (edge != 0) {
                    if (gameMode == 21 && row == 31) {
                        edge = 1;
                    }

                    handleMove(edge);
                }
            } else if (edge == 0 && gameMode == 12) {
                kickDir = 1;
            }

            // Bitmask of the eight blocked directions for this zone: the column mask ORed with the
            // row mask. Bit n matches direction n in the steering code.
            int blocked = columnMask[col] | colOffsets[row];
            byte[] colShade = columnShading[col];
            byte[] rowShade = rowShading[row];
            // The cell id packs the row in the high byte and the column in the low byte. It is the
            // same packing as gk[7] below, so ps[7] != cell detects a zone change.
            int cell = (row << 8) + col;
            if (gameMode != 16 && gameMode != 17 && gameMode != 18 && gameMode != 15 && gameMode != 13 && gameMode != 21 && !aiControlled) {
                // Each player slot owns four shading bytes. The activeSide pair is chosen here,
                // and the side loop steps to its second byte.
                int shadeIdx = (cellCursor << 2) + (activeSide << 1);

                for (int side = 0; side < 2; ++side) {
                    int[] ps = playerStates[side][cellCursor];
                    if (ps[15] == 0 && ps[7] != cell) {
                        ps[7] = cell;
                        applyAction(ps, teamStats[side], (colShade[shadeIdx] & 255) << 16, (rowShade[shadeIdx] & 255) << 16, 5);
                    }

                    ++shadeIdx;
                }

                // Only one outfield slot per frame is repositioned, cycling 1..10. Slot 0 is the
                // keeper and is handled separately.
                ++cellCursor;
                if (cellCursor > 10) {
                    cellCursor = 1;
                }
            }

            if (gameMode != 21) {
                int ownSide = ballState[13];
                // Clears the other side's keeper plan, so it is recomputed when that side next
                // defends.
                playerStates[ownSide ^ 1][0][19] = 0;
                int[] gk = playerStates[ownSide][0];
                if (gk[9] == 40) {
                    --holdTimer;
                    if (holdTimer <= 0) {
                        applyAction(gk, teamStats[ownSide], 0, 0, 4);
                        // Removes this player's bit (gk[5]) from activeMask.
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
                                tryStart(gk, ownSide);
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
                                // gk[19] is the save plan. 0 means not yet planned, 1 means wait
                                // and possibly dive later, 2 means handled. It goes back to 0
                                // whenever the ball is held.
                                if (gk[19] == 0) {
                                    // pull >= 0 means the ball's y velocity has the same sign as
                                    // gk[25], i.e. the ball is not heading toward this keeper.
                                    // That marks the plan done, except in modes 11 and 20.
                                    int pull = ballState[4] * gk[25];
                                    if (pull >= 0 && gameMode != 11 && gameMode != 20) {
                                        gk[19] = 2;
                                    } else {
                                        // The + 3 rounds the quarter step. Each refinement moves
                                        // aimY from the line toward the keeper by this amount.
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
                                                // reads foulCount, ballHeight and bestDistance on
                                                // later frames.
                                                foulCount = aimX;
                                                ballHeight = dist;
                                            }

                                            // gk[38] must be non-zero. The result is on the same
                                            // sixteenth-of-a-frame scale as pull, so the two can
                                            // be compared directly.
                                            int ratio = (dist << 11) / gk[38];
                                            if (iter == 0) {
                                                bestDistance = ratio;
                                            }

                                            if (ratio <= pull) {
                                                break;
                                            }

                                            aimY += dyStep;
                                        }

                                        // Same row-high, column-low packing as cell, so the
                                        // zone-change test above stays consistent for the keeper.
                                        gk[7] = (aimY >> 16 << 8) + (aimX >> 16);
                                        int steps = pull >> 4;
                                        // Ballistic height after steps frames with gravity 12288
                                        // (0.1875 px) per frame squared. For example, z = 0, vz =
                                        // 131072 and 4 frames give 524288 - 98304 = 425984, about
                                        // 6.5 px.
                                        int height = ballState[2] + ballState[5] * steps + -12288 * steps * steps / 2;
                                        if (height < 0) {
                                            height = 0;
                                        }

                                        // The && binds first: either a coin flip when the keeper
                                        // is one unit away, or more than 10 frames to spare. In
                                        // both cases the ball must be at most 3 px high (196608)
                                        // for the keeper to run to the spot instead of waiting in
                                        // state 1.
                                        if ((ballHeight == 1 && (nextRandom() & 255) < 128 || steps > 10) && height <= 196608) {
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
                                        formation = ((targetY << 16) - ballState[1]) / (ballState[4] >> 4);
                                    } else {
                                        formation = 0;
                                    }

                                    // Dive only while the ball is still approaching and its
                                    // frames-to-line (formation) is within 5 of the first-pass
                                    // keeper cost.
                                    if (ballState[4] * gk[25] < 0 && bestDistance + 5 > formation) {
                                        if (gk[0] - foulCount >> 16 < 20) {
                                            int absDx;
                                            if (foulCount - gk[0] < 0) {
                                                absDx = -(foulCount - gk[0]);
                                                facingDir = 0;
                                            } else {
                                                absDx = foulCount - gk[0];
                                                facingDir = 1;
                                            }

                                            // The dive window is 20 px either side of the keeper.
                                            // Since absDx is never negative, the >= 0 test always
                                            // holds. foulCount == 0 means no aim was stored.
                                            if (absDx >> 16 <= 20 && absDx >> 16 >= 0 && foulCount != 0) {
                                                gk[8] = 255;
                                                // Dive strength is ball height + 4 px when airborne,
                                                // plus 6 when rising faster than 2 px per frame,
                                                // capped at 14.
                                                kickPower = ballState[2] >> 16 > 0 ? (ballState[2] >> 16) + 4 : 0;
                                                if (ballState[5] >> 16 > 2) {
                                                    kickPower += 6;
                                                }

                                                if (kickPower > 14) {
                                                    kickPower = 14;
                                                }

                                                dribbleStep = 0;
                                                holdTimer = 18;
                                                applyAction(gk, teamStats[ownSide], foulCount, gk[1], 39);
                                                // gk[4] - 2 is a divisor, so small values use the
                                                // fixed 32 instead. For example, gk[4] = 10 also
                                                // gives 256 / 8 = 32.
                                                if (gk[4] > 5) {
                                                    playersOnField = 256 / (gk[4] - 2);
                                                } else {
                                                    playersOnField = 32;
                                                }

                                                gk[19] = 2;
                                            }
                                        } else {
                                            applyAction(gk, teamStats[ownSide], foulCount, gk[1], 5);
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

            --kickoffTimer;
            if (activeSide != 0) {
                // Bit 16 of buttonFlags or a forced update triggers regrouping. Nearby players are
                // only recollected when kickoffTimer has run out, and at most once per trigger,
                // since both are cleared below.
                if ((buttonFlags & 16) != 0 || forceUpdate) {
                    if (kickoffTimer < 0 || forceUpdate) {
                        collectNearbyPlayers();
                    }

                    if (gameMode == 12) {
                        // Rotates through candidateIdx, cycling aiTimer from 1 to aiState, so
                        // aiState must stay below the array length (12).
                        assignTarget(0, candidateIdx[aiTimer], 20);
                        ++aiTimer;
                        if (aiTimer > aiState) {
                            aiTimer = 1;
                        }
                    }
                }

                // Clears bit 16 (0x10). The -33 masks elsewhere clear bit 32.
                buttonFlags &= -17;
                forceUpdate = false;
            }

            int shade = 0;
            int pickedSlot = -1;
            int paceVal = 1000;

            for (int team = 0; team < 2; ++team) {
                int action = -1;
                int[] ps = activePlayers[team];
                switch(ps[9]) {
                    case 2:
                        moveTeamPlayer(ps, team, 128, ps[28]);
                        // After the pass, control moves to the receiver in ps[28]. For team 1 the
                        // kickoff timer is expired so regrouping can run.
                        activePlayers[team] = playerStates[team][ps[28]];
                        if (team == 1) {
                            kickoffTimer = -1;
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
                            ballHolder = ps[11];
                            if ((buttonFlags & 16) != 0) {
                                ps[8] = 128;
                                buttonFlags = 0;
                            }
                        }
                        break;
                    case 10:
                        ballState[11] = 1;
                        if (team == 0) {
                            if ((buttonFlags & 32) != 0 && canTackle2) {
                                idle = true;
                                actionTimer += 5;
                                if (actionTimer > 70) {
                                    actionTimer = 70;
                                }
                            } else if (actionTimer > 5) {
                                dirty = true;
                            }

                            if (gameMode == 21 && (difficulty == 2 && lastSelected == -1 || difficulty == 3 && counter == -1 && altTarget == -1)) {
                                buttonFlags &= -17;
                            }

                            if ((buttonFlags & 16) != 0 && canSprint) {
                                busy = true;
                                energyB += 5;
                                if (energyB > 70) {
                                    energyB = 70;
                                }
                            } else if (energyB > 5) {
                                ballHeld = true;
                            }

                            if (!idle && !busy) {
                                lastSelected = -1;
                                altTarget = -1;
                                counter = -1;
                                menuOpen = false;
                            }

                            ballHolder = ps[11];
                            // Moves the player from the keys. ps[31] counts the frames it has been
                            // in this state.
                            moveByKeys(ps, true);
                            ++ps[31];
                            pickedSlot = ps[11];
                            paceVal = 0;
                            if (!busy && !idle) {
                                int fx = (ps[0] >> 16) - 48;
                                int fy = (ps[1] >> 16) - 0;
                                if (teamStats[team][6] == 1) {
                                    fy = 160 - fy;
                                }

                                if (fy < 60 && (fx < -30 || fx > 30) && ps[29] != -1) {
                                    altTarget = lastSelected = ps[29];
                                    counter = -1;
                                } else {
                                    counter = ps[28];
                                    altTarget = ps[27];
                                }

                                if ((fy < 60 && (fx >= -30 || fx <= 30) || fy > 60 && fy < 80) && counter != -1 && canPass) {
                                    menuOpen = true;
                                }
                            }

                            int tgt;
                            int cb1;
                            int f1;
                            if (ballHeld && canSprint) {
                                if (counter != -1 || altTarget != -1 || lastSelected != -1) {
                                    tgt = 200;
                                    int sub = 0;
                                    if (energyB < 30) {
                                        if (team == 0 && gameMode != 21 && menuOpen && counter != -1) {
                                            f1 = counter;
                                            chaseBall(ps, team, playerStates[team][f1]);
                                            activePlayers[team] = playerStates[team][f1];
                                        } else {
                                            if (lastSelected != -1) {
                                                tgt = -1;
                                                cb1 = lastSelected;
                                            } else if (counter != -1) {
                                                cb1 = counter;
                                            } else {
                                                cb1 = altTarget;
                                            }

                                            moveTeamPlayer(ps, team, tgt, cb1);
                                            activePlayers[team] = playerStates[team][cb1];
                                        }
                                    } else {
                                        if (lastSelected != -1) {
                                            tgt = -1;
                                            cb1 = lastSelected;
                                        } else if (altTarget != -1) {
                                            cb1 = altTarget;
                                        } else {
                                            cb1 = counter;
                                        }

                                        moveTeamPlayer(ps, team, tgt, cb1);
                                        activePlayers[team] = playerStates[team][cb1];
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
                            } else if (canTackle2 && dirty) {
                                steerPlayer(ps, team, 4, false);
                                ballWasPassed = true;
                                forceUpdate = true;
                                if (gameMode == 21) {
                                    ps[10] = 12;
                                } else {
                                    ps[10] = 20;
                                }

                                if (gameMode == 21) {
                                    activeMask &= ~ps[5];
                                    // Caps y at 160 px.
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

                            int chance = lockedCells;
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

                            // Higher chance slows the player. Blocked zones add 100 and tiredness
                            // adds 100 - stamina. ps[36] scales the effect, so 256 means full
                            // pace.
                            paceVal = 256 - chance * ps[36] / 10;
                            int tgtIdx;
                            if (team == 0) {
                                // Team 0 reads the first byte of the slot's four, team 1 the last.
                                tgtIdx = (ps[11] << 2) + 0;
                            } else {
                                tgtIdx = (ps[11] << 2) + 3;
                            }

                            int sideY;
                            if (ps[17] == 0) {
                                sideY = (ps[1] >> 16) - 0;
                            } else {
                                sideY = 160 - (ps[1] >> 16);
                            }

                            int offX;
                            if (sideY > 30) {
                                // Beyond 30 px from the own line, the target x is this player's
                                // shading byte for this zone. Nearer the line it is the pitch
                                // centre, 48.
                                offX = ps[0] - ((colShade[tgtIdx] & 255) << 16) >> 16;
                            } else {
                                offX = (ps[0] >> 16) - 48;
                            }

                            // ps[17] selects the attacking direction. Direction 4 or 0 is straight
                            // ahead, and 3/5 or 1/7 are the diagonals when the player is 13 px or
                            // more off target.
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
                                // the band), the player shoots or plays on via steerPlayer.
                                if (absOff < 24 && sideY < 24 - ps[32]) {
                                    if (steerPlayer(ps, team, 4, false)) {
                                        ps[10] = 4;
                                    }
                                } else if (ps[28] != -1 && ps[31] > 20) {
                                    moveTeamPlayer(ps, team, 188, ps[28]);
                                    activePlayers[team] = playerStates[team][ps[28]];
                                    ps[10] = 4;
                                    kickoffTimer = -1;
                                } else if (stamina < 144 && ps[20] == 0) {
                                    int slot = ps[26] >> 2;
                                    int fallback;
                                    if (ps[17] == 0) {
                                        fallback = 4;
                                    } else {
                                        fallback = 0;
                                    }

                                    // current heading is blocked: try the preferred, then neighbouring directions
                                    if (keyState[slot] != 0 || (blocked & 1 << slot) != 0) {
                                        int pick;
                                        if (keyState[dir] != 0 || (blocked & 1 << dir) != 0) {
                                            if (keyState[fallback] != 0 || (blocked & 1 << fallback) != 0) {
                                                int nxt = slot + 1 & 7;
                                                if (keyState[nxt] != 0 || (blocked & 1 << nxt) != 0) {
                                                    int prv = slot - 1 & 7;
                                                    if (keyState[prv] == 0 && (blocked & 1 << prv) == 0) {
                                                        pick = prv;
                                                    } else {
                                                        int two = slot + 2 & 7;
                                                        if (keyState[two] == 0 && (blocked & 1 << two) == 0) {
                                                            pick = two;
                                                        } else {
                                                            int twoPrv = slot - 2 & 7;
                                                            if (keyState[twoPrv] == 0 && (blocked & 1 << twoPrv) == 0) {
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

                                        // Locks the new heading for 8 frames so the player does
                                        // not re-turn every frame.
                                        ps[20] = 8;
                                        ps[26] = pick << 2;
                                        // Directions are 32 steps apart in the 256-entry sine
                                        // table. The + 64 lookup is a quarter turn, giving the
                                        // cosine.
                                        int ang = pick << 5;
                                        // Velocity is scaled by speed ps[38] over 128. The ps[22]
                                        // and ps[23] values hold the unscaled direction times 4.
                                        ps[2] = sinTable[ang] * ps[38] >> 7;
                                        ps[3] = sinTable[ang + 64 & 255] * ps[38] >> 7;
                                        ps[22] = sinTable[ang] * 4;
                                        ps[23] = sinTable[ang + 64 & 255] * 4;
                                    }
                                } else if (ps[26] >> 2 != dir && keyState[dir] == 0 && (blocked & 1 << dir) == 0 && ps[20] == 0) {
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

                        shade = ps[26] << 3;
                        break;
                    case 12: {
                        int[] other = activePlayers[team ^ 1];
                        int pickedSlot1 = ps[0] - other[0] >> 16;
                        int dy1 = ps[1] - other[1] >> 16;
                        int distSq = pickedSlot1 * pickedSlot1 + dy1 * dy1;
                        if (team == 0) {
                            ballHolder = ps[11];
                            moveByKeys(ps, false);
                            // Keeps the controlled player within -10..106 px across and -10..170
                            // px along the pitch (16.16 values).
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

                            // A steal needs the two players within 3 px (distance squared < 9) and
                            // a roll under this player's ps[40].
                            if (distSq < 9 && other[13] == 1 && (nextRandom() & 255) < ps[40]) {
                                other[13] = 0;
                                applyAction(other, teamStats[team ^ 1], 0, 0, 23);
                                ballFree = tryStart(ps, team);
                            }
                            break;
                        }

                        if (ps[25] > 0) {
                            dy1 = -dy1;
                        }

                        if (other[13] == 0) {
                            action = 20;
                            break;
                        }

                        if (dy1 < 0) {
                            action = 21;
                            break;
                        }

                        if (distSq > 144 && ps[19] != other[26]) {
                            int tx;
                            int ty;
                            // Leads the target by 16 frames of its velocity when the opponent is
                            // in activeMask.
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

                                // Chance of failing the tackle (action 33) out of 256. It is 48
                                // with no skill gap and grows by 32 per point of gap.
                                if ((nextRandom() & 255) < (gap << 5) + 48) {
                                    action = 33;
                                    break;
                                }

                                other[13] = 0;
                                applyAction(other, teamStats[team ^ 1], 0, 0, 23);
                                ballFree = tryStart(ps, team);
                                forceUpdate = true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        int[] other2 = activePlayers[team ^ 1];
                        int pickedSlot12 = ps[0] - other2[0] >> 16;
                        int dy2 = ps[1] - other2[1] >> 16;
                        int distSq = pickedSlot12 * pickedSlot12 + dy2 * dy2;
                        if (ps[25] > 0) {
                            dy2 = -dy2;
                        }

                        if (dy2 < 0 || other2[13] == 0) {
                            action = 4;
                        } else if (distSq < 9) {
                            other2[13] = 0;
                            applyAction(other2, teamStats[team ^ 1], 0, 0, 23);
                            ballFree = tryStart(ps, team);
                            forceUpdate = true;
                        } else if (distSq > 144 && ps[19] != other2[26]) {
                            action = 12;
                        }
                        break;
                    }
                    case 15: {
                        int target = getPassTarget(ps, team, 0);
                        if (target >= 0) {
                            ps[28] = target;
                            ps[6] = 0;
                            moveTeamPlayer(ps, team, 184, target);
                            applyAction(ps, teamStats[team], 0, 0, 44);
                            action = -1;
                            kickoffTimer = -1;
                            activePlayers[team] = playerStates[team][ps[28]];
                            gameMode = 12;
                            hoverIndex = -1;
                        }
                        break;
                    }
                    case 17: {
                        int target = getPassTarget(ps, team, 12);
                        if (target >= 0) {
                            ballOwner = target;
                            hoverIndex = -1;
                            action = 18;
                        }
                        break;
                    }
                    case 19:
                        ps[28] = ballOwner;
                        moveTeamPlayer(ps, team, 192, ballOwner);
                        kickoffTimer = -1;
                        activePlayers[team] = playerStates[team][ps[28]];
                        ps[10] = 4;
                        gameMode = 12;
                        break;
                    case 20: {
                        int dx = ps[0] - ballState[0] >> 16;
                        int dy3 = ps[1] - ballState[1] >> 16;
                        int distSq = dx * dx + dy3 * dy3;
                        if (ballFree || gameMode == 21) {
                            if (distSq < 9 && gameMode == 21) {
                                activePlayers[0][13] = 0;
                                ballFree = tryStart(ps, team);
                                applyAction(activePlayers[0], teamStats[0], 0, 0, 4);
                            } else {
                                // Re-aims every 8 frames, or sooner if the distance grew since
                                // last frame. ps[19] keeps last frame's distance squared.
                                if (ps[20]-- <= 0 || distSq > ps[19]) {
                                    steerToward(ps, ballState[0] + (ballState[3] << 2), ballState[1] + (ballState[4] << 2), team);
                                    ps[20] = 8;
                                }

                                ps[19] = distSq;
                            }
                        } else {
                            if (ps[25] > 0) {
                                dy3 = -dy3;
                            }

                            if (team == activeSide) {
                                action = 4;
                            } else if (dy3 > 0) {
                                action = 12;
                            } else {
                                action = 21;
                            }
                        }
                        break;
                    }
                    case 21: {
                        int[] oppA = activePlayers[team ^ 1];
                        int[] opp = activePlayers[team ^ 1];
                        int pickedSlot11 = ps[0] - opp[0] >> 16;
                        int dy = ps[1] - opp[1] >> 16;
                        int distSq = pickedSlot11 * pickedSlot11 + dy * dy;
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
                            // Same throttled re-aiming as the free-ball chase, but at the
                            // opponent.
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
                                // A player not in activeMask loses the ball at once. Otherwise the
                                // only outcome is a failed tackle (action 33), with a gap-based
                                // chance out of 256.
                                if ((activeMask & opp[5]) == 0) {
                                    opp[13] = 0;
                                    applyAction(opp, teamStats[team ^ 1], 0, 0, 23);
                                    ballFree = tryStart(ps, team);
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
                            int dx1 = ps[0] - cand[0] >> 16;
                            int dy1 = ps[1] - cand[1] >> 16;
                            if (dx1 * dx1 + dy1 * dy1 < 225) {
                                ps[28] = target;
                                moveTeamPlayer(ps, team, 192, target);
                                kickoffTimer = -1;
                            } else {
                                ps[29] = target;
                                moveTeamPlayer(ps, team, -1, target);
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
                            ballOwner = target;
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
                            ballX2 = ps[35];
                            ballY = ps[11];
                            int sideY;
                            if (ps[17] == 0) {
                                sideY = (ps[1] >> 16) - 0;
                            } else {
                                sideY = 160 - (ps[1] >> 16);
                            }

                            if (team == 1 && (nextRandom() & 255) < 196 && sideY < 53) {
                                // The offset is either -6 or 10.
                                steerPlayer(ps, team, (nextRandom() & 1) * 16 - 6, false);
                            } else {
                                ps[28] = target;
                                moveTeamPlayer(ps, team, 184, target);
                                activePlayers[team] = playerStates[team][ps[28]];
                            }

                            ps[10] = 4;
                            gameMode = 12;
                            hoverIndex = -1;
                            kickoffTimer = -1;
                        }
                        break;
                    }
                    case 32:
                        if (!paused) {
                            int go = 0;
                            // Team 1 only responds to the charge button when frameCount is 2.
                            if (team == 0 || team == 1 && frameCount == 2) {
                                if ((buttonFlags & 32) != 0) {
                                    actionTimer += 5;
                                    if (actionTimer > 70) {
                                        actionTimer = 70;
                                    }
                                } else if (actionTimer > 5) {
                                    dirty = true;
                                    ballHolder = ps[11];
                                    go = 1;
                                }

                                stateTimer = 36;
                            } else if (teamStats[0][5] + teamStats[1][5] >= 22) {
                                go = 1;
                            }

                            // Under AI control, team 1 takes the restart after stateTimer counts
                            // down from 36.
                            if (aiControlled && team == 1 && stateTimer-- <= 0) {
                                go = 1;
                            }

                            if (go == 1) {
                                ballX2 = ps[35];
                                ballY = ps[11];
                                if (team == 1 && frameCount == 1) {
                                    angleIndex = (nextRandom() & '\uffff') % 3;
                                    angleBase = nextRandom() & 1;
                                    int randomValue = (nextRandom() & 32) + 224;
                                    // randomValue is 224 or 256, so the timer becomes 61 or 70.
                                    // The maximum, 70, matches the cap used for button charging.
                                    actionTimer = 70 * randomValue >> 8;
                                }

                                steerPlayer(ps, team, 1, false);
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
                        int pickedSlot1 = ps[0] - ballState[0] >> 16;
                        int dy4 = ps[1] - ballState[1] >> 16;
                        if (pickedSlot1 * pickedSlot1 + dy4 * dy4 < 6 && activePlayers[team ^ 1][13] == 1) {
                            // Only values 233..255 succeed, about a 9 % steal chance. Otherwise
                            // startAttack runs.
                            if ((nextRandom() & 255) > 232) {
                                activePlayers[team ^ 1][13] = 0;
                                applyAction(activePlayers[team ^ 1], teamStats[team ^ 1], 0, 0, 34);
                                ballFree = tryStart(ps, team);
                                if (team == 1) {
                                    forceUpdate = true;
                                }
                            } else {
                                startAttack(activeSide, ps, activePlayers[team ^ 1]);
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
                            ballHolder = ps[11];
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

            // With the ball held, ballState[15] is +2 for headings 5..15 and -2 otherwise.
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

            updateTeamAi(pickedSlot, shade, paceVal);
            if (gameMode == 12) {
                // Elapsed match units since ballVy. When the limit is reached (45, or 15 when
                // goalieX is non-zero), the clock is clamped, both tactics reset and play moves to
                // mode 4.
                aiMode = ((int) System.currentTimeMillis() - ballVy) / ballVz;
                int limit;
                if (goalieX == 0) {
                    limit = 45;
                } else {
                    limit = 15;
                }

                if (aiMode >= limit) {
                    aiMode = limit;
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
                    if (markerCount >= 1) {
                        // Markers 1..9 use buffer[0..8]. From marker 10 on, they alternate between
                        // buffer[8] and buffer[9] by parity. -1 marks an entry not yet played and
                        // is cleared so the sound plays once.
                        if (markerCount < 10 && buffer[markerCount - 1] == -1) {
                            buffer[markerCount - 1] = 0;
                            playSound(2);
                        } else if (buffer[8 + (markerCount - 1 & 1)] == -1) {
                            buffer[8 + (markerCount - 1 & 1)] = 0;
                            playSound(2);
                        }
                    }

                    stateTimer = 36;
                    gameMode = 11;
                }
            }
        }

        // Runs in every mode, including those below 12, where only the ball and player updates
        // happen.
        updatePlayers();
    }
}
