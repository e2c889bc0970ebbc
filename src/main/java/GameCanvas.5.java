import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Positions, ball coordinates and heights are 16.16 fixed point, so ">> 16" gives whole pitch
 * units. Angles index a 256-step circle in sinTable, and adding 64 gives the quarter-turn value.
 */
class GameCanvas extends Canvas implements Runnable {
   public static Image pitchImage2;
   private static Image goalbitsImage;
   
   private static byte[] animFrames = new byte[]{30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
   private static int angleIndex;
   private static int angleBase;
   private static short[] ballCoords = new short[]{310, 288, 311, 289, 1293, 42, 1293, 43};
   private static byte[] buffer = new byte[10];
   private static int[] ballState;
   public static int[][] teamStats;
   public static int[][][] playerStates;
   private static byte[][] cellCounts;
   private static int[][] lastCell;
   private static int[] sectorOf;
   private static byte[] keyState;
   private static int[] cellOf;
   private static byte[] angleCounts;
   private static int activeSide;
   private static boolean canPass;
   private static int aiTimer2;
   private static int activeMask;
   private static int gameMode;
   private static int ownerMask;
   private static int[][] activePlayers;
   private static int kickoffTimer;
   private static int delayCounter;
   private static int lastDirection;
   private static int ballHolder;
   public static int difficulty;
   private static boolean canTackle;
   private static int buttonFlags;
   private static int lockedCells;
   private static byte[] aiRange = new byte[]{50, 50, 30, 10, 10, 10, 30, 50};
   private static boolean paused;
   private static int hoverIndex;
   private static int aiStep;
   private static int kickPower;
   private static boolean ballFree;
   private static int[] sinTable;
   private static byte[] directionMap = new byte[]{0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
   public static GameEngine engine;
   private static int aiTimer;
   private static int aiState;
   private static int[] candidateDist = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   private static int[] candidateIdx = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

   /**
    * Fills slots 1 and up with side 0 players within 40 units (squared distance under 1600) of a
    * point 10 units off the ball, its sign set by player 0's p[25]. Slot 0 is fixed at distance
    * 500 and never sorted. aiState counts slot 0, so 1 means nobody qualified.
    */
   private static void collectNearbyPlayers() {
      aiTimer = 1;
      kickoffTimer = 27;
      int count = 1;
      candidateDist[0] = 500;
      int bx = ballState[0] >> 16;
      int tx2;
      if (playerStates[0][0][25] > 0) {
         tx2 = (ballState[1] >> 16) - 10;
      } else {
         tx2 = (ballState[1] >> 16) + 10;
      }

      for(int i = 1; i < 11; ++i) {
         int[] p = playerStates[0][i];
         if (p[33] == 0 && p[21] == 0) {
            int d = (p[0] >> 16) - bx;
            int d2 = (p[1] >> 16) - tx2;
            d = d * d + d2 * d2;
            if (d < 1600) {
               candidateIdx[count] = i;
               candidateDist[count] = d;
               ++count;
            }
         }
      }

      aiState = count;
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

   /**
    * Each call advances aiStep. The first 17 calls show no target (-1), and the 18th picks the
    * free teammate nearest the current player. After that the choice moves only while a direction
    * key is held.
    */
   private static void updateTargetPlayer(int side, int current, int keyMask) {
      ++aiStep;
      if (aiStep < 18) {
         hoverIndex = -1;
      } else {
         int i;
         if (aiStep == 18) {
            i = playerStates[side][current][0];
            // For side 1, on 191 of 256 random bytes, distances are measured from x 48 (3145728 is
            // 48 << 16) instead of the player's own x.
            if (side == 1 && (nextRandom() & 255) > 64) {
               i = 3145728;
            }

            int y = playerStates[side][current][1];
            // If no teammate qualifies, hoverIndex ends up 0, which the loop itself never picks.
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
            byte mode = 0;
            // Only a single arrow key sets a direction. Any combination keeps dx = dy = 1 and mode
            // 0, so the search then takes players to the right.
            if (keyMask == 1) {
               dx = -4;
            }

            if (keyMask == 2) {
               dx = 4;
            }

            if (keyMask == 4) {
               dy = 4;
               mode = 1;
            }

            if (keyMask == 8) {
               dy = -4;
               mode = 1;
            }

            int bestIdx = -1;
            int bestDist = 2147483647;

            for(int idx = 1; idx < 11; ++idx) {
               if (idx != current && idx != i && playerStates[side][idx][33] == 0) {
                  // Dividing by ±4 makes a positive offset mean "in the pressed direction".
                  // Truncation drops candidates less than 4 units ahead.
                  int ox = ((playerStates[side][idx][0] >> 16) - destX) / dx;
                  int oy = ((playerStates[side][idx][1] >> 16) - destY) / dy;
                  int l = mode == 0 ? ox : oy;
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
    * Returns -1 while paused, without advancing aiStep. Side 0 commits the hover on bit 16, and
    * buttonFlags is cleared on each such call, so a press is used once. Side 1 commits once both
    * teamStats[..][5] add up to threshold.
    */
   private static int getPassTarget(int[] p, int mode, int threshold) {
      int res = -1;
      if (!paused) {
         if (mode == 0) {
            ballHolder = p[11];
            updateTargetPlayer(0, ballHolder, buttonFlags);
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

   /**
    * Does nothing in mode 21 or for idx -1. activePlayers[side] then refers to the player's own
    * array, so writes through it change that player.
    */
   private static void assignTarget(int side, int idx, int state) {
      if (gameMode != 21) {
         if (idx != -1) {
            if (activePlayers[side][11] != idx) {
               // The previous active player is sent to action 4 unless its p[21] is set.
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
    * directionMap turns the 4 key bits into one of 8 directions, and opposing keys give 0. p[26]
    * holds direction << 2.
    */
   private static void moveByKeys(int[] p, boolean atk) {
      if ((buttonFlags & 15) != 0) {
         // After a split turn the same keys are ignored until delayCounter is back to 0. A new
         // combination is handled at once.
         if (delayCounter <= 0 || lastDirection != (buttonFlags & 15)) {
            int l = directionMap[buttonFlags & 15];
            int d = p[26] >> 2;
            if ((activeMask & p[5]) != 0) {
               int r = l - d;
               // 1 and 7 are two steps apart across the wrap, so their raw difference of ±6
               // becomes ±2.
               if (l == 1 && d == 7) {
                  r = 2;
               }

               if (l == 7 && d == 1) {
                  r = -2;
               }

               int t = r;
               if (r < 0) {
                  t = -r;
               }

               // A turn of two steps is taken one step at a time
               if (t == 2) {
                  int nd;
                  if (r > 0) {
                     nd = d + 1;
                  } else {
                     nd = d - 1;
                  }

                  l = nd & 7;
                  delayCounter = 3;
                  lastDirection = buttonFlags & 15;
               }
            }

            p[4] = 10000;
            if ((activeMask & p[5]) == 0 || l != d) {
               // In mode 21 at difficulty 3 a stopped player is not set moving here.
               if (gameMode != 21 || difficulty != 3) {
                  p[16] = 28;
                  activeMask |= p[5];
               }

               l <<= 5;
               p[26] = l >> 3;
               p[2] = sinTable[l] * p[38] >> 7;
               p[3] = sinTable[l + 64 & 255] * p[38] >> 7;
               if (atk) {
                  int mult;
                  // activeMask was just updated above, so 3 applies only when that update was
                  // skipped and the player was stopped.
                  if ((activeMask & p[5]) == 0) {
                     mult = 3;
                  } else {
                     mult = 4;
                  }

                  // p[22]/p[23] offset the carried ball, and updatePlayers places the ball half of
                  // it ahead.
                  p[22] = sinTable[l] * mult;
                  p[23] = sinTable[l + 64 & 255] * mult;
               }
            }
         }
      }
   }

   /**
    * While p[20] is positive the course is kept. p[7] keys the last target, so applyAction runs
    * only when the target changes.
    */
   private static void steerTowardBall(int[] p, int side, int x, int y) {
      if (p[20] > 0) {
         --p[20];
      } else {
         int tx = (ballState[0] >> 16) - x;
         int ty = (ballState[1] >> 16) - y;
         int tmp;
         int tx2;
         int ty2;
         // 324 is 18 squared. Beyond 18 units, outside mode 16, the player follows the ball's
         // bearing instead of its point.
         if (tx * tx + ty * ty >= 324 && gameMode != 16) {
            tmp = ty;
            if (tmp < 0) {
               tmp = -tmp;
            }

            // The vertical part shrinks as the ball gets farther away vertically. |ty| up to 15
            // gives 64, |ty| of 35 gives 44, and 79 or more gives 0.
            tmp -= 15;
            int fact = 64 - tmp;
            if (fact < 0) {
               fact = 0;
            }

            if (fact > 64) {
               fact = 64;
            }

            int angle = angleOf(tx, ty);
            // Bit 23 keeps an angle key apart from any on-pitch point key (ty2 << 8) + tx2.
            tmp = 8388608 | angle << 8;
            if (p[7] != tmp) {
               p[7] = tmp;
               tx2 = (x << 16) + sinTable[angle] * 9;
               ty2 = (y << 16) + (sinTable[angle + 64 & 255] * 9 * fact >> 6);
               applyAction(p, teamStats[side], tx2, ty2, 5);
               // Rounds to the nearest of 8 directions. For example, angle 50 gives (66 & 224) >>
               // 3 = 8, which is direction 2.
               p[26] = (angle + 16 & 224) >> 3;
            }
         } else {
            if (gameMode == 16) {
               // Mode 16 heads for x 48 at line 2 or 158, chosen by teamStats[side][6], and
               // rechecks only after 6 more calls.
               tx2 = 48;
               if (teamStats[side][6] == 1) {
                  ty2 = 2;
               } else {
                  ty2 = 158;
               }

               p[20] = 6;
            } else {
               tx2 = ballState[0] >> 16;
               ty2 = ballState[1] >> 16;
            }

            tmp = (ty2 << 8) + tx2;
            if (p[7] != tmp) {
               p[7] = tmp;
               applyAction(p, teamStats[side], tx2 << 16, ty2 << 16, 5);
            }
         }

      }
   }

   private static void updateBall() {
      // Physics run only while ballState[11] is 0. [2] is height and [5] its speed, and gravity
      // takes 12288 (0.1875 unit) per step.
      if (ballState[11] == 0) {
         int y0 = (ballState[1] >> 16) - 0;
         int vz0 = ballState[2];
         ballState[5] -= 12288;
         ballState[0] += ballState[3];
         ballState[1] += ballState[4];
         ballState[2] += ballState[5];
         if (ballState[2] <= 0) {
            ballState[2] = 0;
            // Landing reverses the vertical speed at 11/16, so -65536 becomes 45056. On the
            // ground, 60/64 of the horizontal speed is kept.
            ballState[5] = -(ballState[5] * 11 >> 4);
         }

         if (ballState[2] == 0) {
            ballState[3] = ballState[3] * 60 >> 6;
            ballState[4] = ballState[4] * 60 >> 6;
         }

         // x is relative to the goal centre at 48, and the goal lines are y 0 and 160.
         int x = (ballState[0] >> 16) - 48;
         int y = (ballState[1] >> 16) - 0;
         // Bounce off the goal posts
         if ((y < 0 && y0 >= 0 || y >= 160 && y0 < 160) && ballState[2] < 393216 && (x <= -8 && x > -10 || x < 10 && x >= 8)) {
            // Crossing below height 6 (393216) with |x| of 8 or 9 puts the ball back on the line
            // (10420224 is 159 << 16) and reverses y speed at three quarters.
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
            // Applies only when the ball dropped through height 6 this step, within 5 units behind
            // the line.
            ballState[2] = 393216;
            ballState[5] = -(ballState[5] * 3 >> 2);
         }
      }

      // Runs even without physics. 5242880 is 80 << 16.
      if (ballState[1] > 5242880) {
         ballState[13] = teamStats[0][6];
      } else {
         ballState[13] = teamStats[0][6] ^ 1;
      }

   }

   private static void updateSelection() {
      if ((buttonFlags & 1) == 1) {
         --angleIndex;
      }

      if ((buttonFlags & 2) == 2) {
         ++angleIndex;
      }

      if (angleIndex < 0) {
         angleIndex = 0;
      }

      if (angleIndex > 2) {
         angleIndex = 2;
      }

      if ((buttonFlags & 4) != 0) {
         ++angleBase;
      }

      if ((buttonFlags & 8) != 0) {
         --angleBase;
      }

      if (angleBase < 0) {
         angleBase = 0;
      }

      if (angleBase > 1) {
         angleBase = 1;
      }

      // -16 clears only the four direction bits.
      buttonFlags &= -16;
   }


   private static void updateTeamAi(int state, int ang, int idx) {
      int dist0 = -1;
      int dist2 = -1;
      int dist1 = -1;
      // 40000 is 200 squared, so players beyond 200 units are never picked.
      int oldDist = 40000;
      int oldDist2 = 40000;
      int newDist2 = 40000;
      int newDist1 = 40000;
      int bx = ballState[0];
      int by = ballState[1];
      int dist3 = 0;
      int dist4 = 0;
      if (state >= 0) {
         activePlayers[activeSide][28] = -1;
         activePlayers[activeSide][27] = -1;
      }

      for(int i = 10; i >= 1; --i) {
         for(int hasBall = 0; hasBall < 2; ++hasBall) {
            int[] p = playerStates[hasBall][i];
            if (p[33] == 0) {
               if (p[9] == 36) {
                  applyAction(p, teamStats[hasBall], 0, 0, 4);
               }

               int pc = p[0];
               int pd = p[1];
               int currentCell;
               // The old cell is removed before the new one is counted, so each player counts
               // once. Off-pitch players get -1 and are not counted.
               if ((currentCell = lastCell[hasBall][i]) >= 0) {
                  --cellCounts[hasBall][currentCell];
               }

               if (pc >= 0 && pd >= 0) {
                  // Cells are 8 units square in rows of 16. Anything past 383 is clamped to 383.
                  currentCell = (pd >> 19 << 4) + (pc >> 19);
                  if (currentCell >= 384) {
                     currentCell = 383;
                  }

                  ++cellCounts[hasBall][currentCell];
               } else {
                  currentCell = -1;
               }

               lastCell[hasBall][i] = currentCell;
               pc -= bx;
               pd -= by;
               pc >>= 16;
               pd >>= 16;
               // From here currentCell is the squared distance to the ball, and pc/pd the offset
               // in units.
               currentCell = pc * pc + pd * pd;
               int d2;
               if (hasBall == activeSide) {
                  if (state >= 0) {
                     if (activePlayers[hasBall][11] == i) {
                        continue;
                     }

                     int d;
                     if (p[17] == 0) {
                        d = (p[1] >> 16) - 0;
                     } else {
                        d = 160 - (p[1] >> 16);
                     }

                     // The last teammate visited that is within 35 units of the line picked by
                     // p[17] and of x 48 lands in slot 29.
                     if (d < 35) {
                        d2 = (p[0] >> 16) - 48;
                        if (d2 < 0) {
                           d2 = -d2;
                        }

                        if (d2 < 35) {
                           activePlayers[hasBall][29] = i;
                        }
                     }

                     d2 = 10;
                     if (pd * p[25] > 0) {
                        d2 += 100;
                     }

                     int angle = angleOf(pc, pd);
                     // The turn from ang is folded to 0..128.
                     int ad = angle - ang;
                     if (ad < 0) {
                        ad = -ad;
                     }

                     if (ad > 128) {
                        ad = 256 - ad;
                     }

                     if (ad <= 64 || currentCell < 225) {
                        // The +20 bonus needs this 32-step bucket and both neighbours free.
                        // angleCounts is updated in this same loop, so it mixes this call's and
                        // the previous call's positions.
                        int ax = angle + 4 >> 3 & 31;
                        int cs = 128 - ad;
                        if (hasBall == 0) {
                           if (angleCounts[ax] == 0 && angleCounts[ax + 1 & 31] == 0 && angleCounts[ax - 1 & 31] == 0) {
                              cs += 20;
                           }

                           if (currentCell < 1600) {
                              if (cs > dist4) {
                                 dist4 = cs;
                                 activePlayers[hasBall][28] = i;
                                 canPass = ad <= 64;
                              }
                           } else if (cs > dist3 && p[0] > 0 && p[1] > 0) {
                              dist3 = cs;
                              activePlayers[hasBall][27] = i;
                           }
                        } else {
                           int bx2 = (p[0] >> 16) - 4 >> 3;
                           int by2 = (p[1] >> 16) - 4 >> 3;
                           if (bx2 >= 0 && by2 >= 0) {
                              int cell = (by2 << 4) + bx2;
                              int os = 1 - hasBall;
                              // Scores 64 per opponent-free cell of the 2x2 block. For example,
                              // one opponent gives 192, which must exceed idx.
                              if (4 - (cellCounts[os][cell] + cellCounts[os][cell + 1] + cellCounts[os][cell + 16] + cellCounts[os][cell + 17]) << 6 > idx) {
                                 if (angleCounts[ax] == 0 && angleCounts[ax + 1 & 31] == 0 && angleCounts[ax - 1 & 31] == 0) {
                                    if (ax < 50 * 50) {
                                       if (cs > dist4) {
                                          dist4 = cs;
                                          activePlayers[hasBall][28] = i;
                                       }
                                    } else if (cs > dist3) {
                                       dist3 = cs;
                                       activePlayers[hasBall][27] = i;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  } else if (i != 0 && p[21] == 0 && currentCell < newDist2) {
                     newDist2 = currentCell;
                     dist2 = i;
                  }
               } else {
                  if (currentCell < newDist1) {
                     newDist1 = currentCell;
                  }

                  if (i != 0 && p[21] == 0) {
                     // dist0 is the nearest defender on the negative side of the ball relative to
                     // its p[25], and dist1 the nearest on the other.
                     if (pd * p[25] < 0) {
                        if (currentCell < oldDist) {
                           oldDist = currentCell;
                           dist0 = i;
                        }
                     } else if (currentCell < oldDist2) {
                        oldDist2 = currentCell;
                        dist1 = i;
                     }
                  }

                  // Old contributions are removed before re-adding, so each defender counts at
                  // most once.
                  d2 = sectorOf[i];
                  if (d2 >= 0) {
                     sectorOf[i] = -1;
                     lockedCells -= aiRange[d2];
                     --keyState[d2];
                  }

                  if ((d2 = cellOf[i]) >= 0) {
                     cellOf[i] = -1;
                     --angleCounts[d2];
                  }

                  if (currentCell < 900) {
                     d2 = angleOf(pc, pd) + 4 >> 3 & 31;
                     ++angleCounts[d2];
                     cellOf[i] = d2;
                     if (currentCell < 144) {
                        int bx3 = pc + 2 >> 2 & 7;
                        lockedCells += aiRange[bx3];
                        ++keyState[bx3];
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
            if (oldDist < oldDist2) {
               cand = dist0;
            } else {
               cand = dist1;
            }

            if (ballState[12] == 0) {
               assignTarget(activeSide, dist2, action);
            }
         } else {
            // Holds the distance to the own goal line until an action is chosen
            if (activePlayers[activeSide][17] == 0) {
               action = activePlayers[activeSide][1] >> 16;
            } else {
               action = 160 - (activePlayers[activeSide][1] >> 16);
            }

            cand = -1;
            // If dist0 is -1 here, the next test decides.
            if (action < 40) {
               cand = dist0;
               action = 12;
            }

            if (cand == -1) {
               // dist1 gets action 21 only when it is less than half as far away.
               if (oldDist2 < oldDist >> 2) {
                  action = 21;
                  cand = dist1;
               } else {
                  action = 12;
                  cand = dist0;
               }
            }
         }

         if (activeSide == 0) {
            assignTarget(activeSide ^ 1, cand, action);
         }
      }

      activePlayers[activeSide][18] = newDist1;
   }

   private static void updatePlayers() {
      int bx = ballState[0];
      int by = ballState[1];
      int i;
      if (gameMode == 21 && (activeMask & activePlayers[0][5]) != 0) {
         i = activePlayers[0][0] + activePlayers[0][2] >> 16;
         int sy = activePlayers[0][1] + activePlayers[0][3] >> 16;
         if (i < 0 || i > 96 || sy < 0 || sy > 160) {
            activePlayers[0][16] = 92;
            activeMask &= ~activePlayers[0][5];
         }
      }

      // This copy loses one bit per player visited (i from 10 down, team 0 first), and skipped
      // players shift it too. Bit k therefore belongs to the k-th player visited.
      int side = activeMask;

      for(i = 10; i >= 0; --i) {
         for(int team = 0; team < 2; ++team) {
            int[] p = playerStates[team][i];
            if (p[33] != 0) {
               int x = p[0] >> 16;
               int y = p[1] >> 16;
               if (x < -50 || x > 146 || y < -50 || y > 210) {
                  side >>= 1;
                  continue;
               }
            }

            if ((side & 1) != 0) {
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
               // dx/dy keep 8 fractional bits, so the box is 1.5 units each way.
               if (dx >= -384 && dx <= 384 && dy >= -384 && dy < 384) {
                  int mxz;
                  int mnz;
                  if (p[11] == 0) {
                     // Player 0 reaches 3 units plus sin times kickPower, masked to 30 bits. Above
                     // kickPower 3 the ball must also be at least sin times (kickPower - 3) high.
                     mxz = sinTable[p[8]] * kickPower + 196608 & 1073741823;
                     if (kickPower - 3 <= 0) {
                        mnz = 0;
                     } else {
                        mnz = sinTable[p[8]] * (kickPower - 3) & 1073741823;
                     }

                     if (mnz < 0) {
                        mnz = -mnz;
                     }
                  } else {
                     mxz = (sinTable[p[8]] << 1) + 196608;
                     mnz = 0;
                  }

                  if (canTackle && p[5] != ownerMask && ballState[2] <= mxz && p[21] == 0) {
                     if (p[11] == 0) {
                        if (ballState[2] >= mnz) {
                           if (p[9] != 39 && p[9] != 40) {
                              applyAction(p, teamStats[team], 0, 0, 4);
                           }

                           // Counted only when the catcher's team was not attacking.
                           if (activeSide != team) {
                              GameEngine.matchStats[4 + (team ^ 1)]++;
                           }

                           p[19] = 0;
                           setTactic(p, team);
                           if (gameMode == 20 || gameMode == 11) {
                              handleMove(1);
                           }

                           ballState[5] = ballState[4] = ballState[3] = 0;
                        }
                     } else {
                        ballFree = setTactic(p, team);
                     }
                  }
               }
            }

            side >>= 1;
         }
      }

   }

}
