import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All game state is static. Positions are 16.16 fixed point (">> 16" gives whole pitch units).
 * Angles run 0..255 into sinTable, and "+ 64 & 255" gives the quarter-turn (cosine) entry.
 */
class GameCanvas extends Canvas implements Runnable {
   public static Image pitchImage;
   private static boolean matchOver;
   /**
    * Four bytes per action state: values for player[16], player[15], player[10], then the flag
    * bits tested in applyAction.
    */
   private static byte[] pstateData;
   private static byte[] animFrames = new byte[]{30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
   private static int angleIndex;
   private static int angleBase;
   private static int[] hudRectA = new int[]{248, 0, 12, 0, 30};
   private static short[] ballModel = new short[]{310, 288, 311, 289, 1293, 42, 1293, 43};
   public static boolean[] keysHeld = new boolean[]{false, false, false};
   private static int[] ballState;
   public static int[][] teamStats;
   public static int[][][] playerStates;
   private static byte[] keyState;
   private static int activeSide;
   private static boolean menuOpen;
   private static boolean canPass;
   private static int activeMask;
   private static int gameMode;
   private static int blinkTimer;
   private static int ownerMask;
   private static int[][] activePlayers;
   private static int kickoffTimer;
   private static int frameTick;
   private static int buttonFlags;
   private static int aiMode;
   private static int goalieX;
   private static int defenderX;
   private static int defenderY;
   private static int goalieY;
   private static int homeSide;
   private static int awaySide;
   public static int actionTimer;
   public static int energyB;
   private static boolean idle;
   private static boolean dirty;
   private static boolean busy;
   private static boolean ballHeld;
   private static int[] sinTable;
   // two kit colour letters per team
   private static String codeString = "LBYBGWWRBWWGLWGWBWBWGWRWWBBWRWWB";
   public static GameEngine engine;

   // Switches a player into an action state and applies the state's side effects.
   private static void applyAction(int[] player, int[] team, int targetX, int targetY, int stateIdx) {
      // Players with [33] set never change state here; loadFormation sets it for home players
      // whose role is 2.
      if (player[33] == 0) {
         // Team 0 never enters states 20 or 21; it falls back to state 12.
         if (team[0] == 0 && (stateIdx == 20 || stateIdx == 21)) {
            stateIdx = 12;
         }

         if (stateIdx == -1) {
            stateIdx = 4;
         }

         // Formation targets sit in team[9 + 2*playerIx] and team[10 + 2*playerIx], so team needs
         // at least 31 entries for 11 players.
         int playerIx = player[11];
         int pi4 = stateIdx * 4;
         player[9] = stateIdx;
         player[16] = pstateData[pi4];
         player[15] = pstateData[pi4 + 1];
         player[10] = pstateData[pi4 + 2];
         player[21] = 0;
         player[6] = 0;
         byte flags = pstateData[pi4 + 3];
         if ((flags & 1) != 0) {
            steerToward(player, targetX, targetY, playerIx);
         }

         if ((flags & 2) != 0) {
            // player[5] is this player's bit in activeMask; steerToward sets it, and this flag
            // clears it.
            activeMask &= ~player[5];
         }

         if ((flags & 4) != 0) {
            ++team[5];
         }

         if ((flags & 8) != 0) {
            // 3145728 is 48 << 16, the pitch centre in x. Facing 8 is angle 64 and facing 24 is
            // angle 192.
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
            // Arithmetic shift rounds down, so difficulty 0 gives 14, 1 gives 18 and 2 gives 18 +
            // 5 = 23.
            player[21] = 18 - ((1 - GameEngine.difficulty) * 18 >> 2);
         }

         if ((flags & 64) != 0) {
            player[20] = aiMode;
         }

         int dy;
         if (stateIdx == 4) {
            dy = ballState[0] - player[0] >> 16;
            int dy1 = ballState[1] - player[1] >> 16;
            int irand;
            // Within 3 units of the ball the facing comes from the team's end ([17]) instead of
            // the ball direction.
            if (dy * dy + dy1 * dy1 < 9) {
               if (player[17] == 0) {
                  irand = 4;
               } else {
                  irand = 0;
               }
            } else {
               // Adding 16 before masking rounds the angle to the nearest of 8 sectors, 0..7.
               int sector = (angleOf(dy, dy1) + 16 & 0xe0) >> 5;
               if (sector > 2 && sector <= 6) {
                  irand = 4;
               } else {
                  irand = 0;
               }
            }

            player[26] = irand << 2;
         }

         if (stateIdx == 1) {
            if (team[0] == activeSide && player[11] == 9) {
               // Player 9 of the active side aims player[25] * 4 units further along y.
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
            actionTimer = 5;
            dirty = false;
            energyB = 5;
            ballHeld = false;
            busy = false;
            idle = false;
            menuOpen = false;
            canPass = false;
            if (team[0] == 0) {
               buttonFlags &= ~0x10;
               player[16] = 92;
               activeMask &= ~player[5];
               player[3] = 0;
            } else {
               dy = nextRandom();
               player[32] = (dy & 255) % 10;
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
               // Aims 16 frames ahead of the opponents' active player, or at his current spot when
               // his activeMask bit is clear.
               dy = activePlayers[team[0] ^ 1][0] + (activePlayers[team[0] ^ 1][2] << 4);
               int ry = activePlayers[team[0] ^ 1][1] + (activePlayers[team[0] ^ 1][3] << 4);
               if ((activeMask & activePlayers[team[0] ^ 1][5]) == 0) {
                  dy = activePlayers[team[0] ^ 1][0];
                  ry = activePlayers[team[0] ^ 1][1];
               }

               player[19] = activePlayers[team[0] ^ 1][26];
               steerToward(player, dy, ry, team[0]);
            }
         }

         if (stateIdx == 20 || stateIdx == 21 || stateIdx == 42) {
            int ry;
            if (stateIdx != 20 && stateIdx != 42) {
               dy = activePlayers[team[0] ^ 1][0] + (activePlayers[team[0] ^ 1][2] << 4);
               ry = activePlayers[team[0] ^ 1][1] + (activePlayers[team[0] ^ 1][3] << 4);
               if ((activeMask & activePlayers[team[0] ^ 1][5]) == 0) {
                  dy = activePlayers[team[0] ^ 1][0];
                  ry = activePlayers[team[0] ^ 1][1];
               }
            } else if (ballState[11] == 0) {
               // A loose ball (ballState[11] == 0) is led by 4 frames of its velocity.
               dy = ballState[0] + (ballState[3] << 2);
               ry = ballState[1] + (ballState[4] << 2);
            } else {
               dy = ballState[0];
               ry = ballState[1];
            }

            steerToward(player, dy, ry, team[0]);
            player[4] = 100;
            player[19] = 40000;
            player[20] = 8;
         }

         if (stateIdx == 33) {
            activeMask |= player[5];
            dy = player[26] << 3;
            // This shifts by 8 where steerToward shifts by 7, so the run is half the speed
            // steerToward would give, for 13 frames.
            player[2] = sinTable[dy] * player[38] >> 8;
            player[3] = sinTable[dy + 64 & 255] * player[38] >> 8;
            player[4] = 13;
         }

         if (stateIdx == 15) {
            ballState[11] = 1;
            ballState[0] = player[0];
            ballState[1] = player[1] + (ballState[0] < 48 ? -81920 : 81920);
            // 299008 is 4.5625 << 16 as the ball's height; y is set 1.25 units (81920) off the
            // player.
            ballState[2] = 299008;
            player[16] = 108;
            player[13] = 1;
         }

         if (stateIdx == 41) {
            dy = player[38];
            // Speed is raised by half so steerToward gives a faster run and fewer frames. Speed
            // and its reciprocal are then restored. E.g. 20 becomes 30, and [39] goes 1638 -> 1092
            // -> 1638.
            player[38] = player[38] * 3 >> 1;
            player[39] = player[39] = 32768 / player[38];
            steerToward(player, targetX, targetY, player[11]);
            player[38] = dy;
            player[39] = player[39] = 32768 / player[38];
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
         // player[39] is 32768 / player[38], so frames = dist * 128 / speed. E.g. dist 40 at speed
         // 64 gives 80.
         player[4] = dist * player[39] >> 8;
         player[2] = sinTable[ang] * player[38] >> 7;
         player[3] = sinTable[ang + 64 & 255] * player[38] >> 7;
         player[6] = (nextRandom() & 3) << 2;
         // Stores facing in steps of 8 angle units, rounded to one of 8 directions (0, 4, ...,
         // 28).
         player[26] = (ang + 16 & 224) >> 3;
         activeMask |= player[5];
      }
   }

   // Kicks the ball from the player in the given direction with the given speed.
   private static void setHeading(int[] player, int angle, int speed) {
      ballState[3] = sinTable[angle] * speed >> 7;
      ballState[4] = sinTable[angle + 64 & 255] * speed >> 7;
      ballState[5] = 0;
      blinkTimer = 5;
      ownerMask = player[5];
      player[13] = 0;
      // player[8] > 40 picks the kicker's follow-up state from player[10]; otherwise state 45.
      if (player[8] > 40) {
         applyAction(player, teamStats[activeSide], 0, 0, player[10]);
      } else {
         applyAction(player, teamStats[activeSide], 0, 0, 45);
      }

      // Cleared after applyAction so the kicker's new state (e.g. 15) cannot leave the ball marked
      // as held.
      ballState[11] = 0;
      resetState();
   }

   // Shoots toward the goal; in modes 18 and 19 the aim comes from the angle table.
   private static boolean steerPlayer(int[] player, int playerClass, int pitchHalf, boolean isGoalKeeper) {
      // The charge is read before actionTimer is reset to 5. A short charge (< 30) makes an
      // open-play shot a chip.
      int timer2 = actionTimer;
      actionTimer = 5;
      dirty = false;
      boolean isPenalty = gameMode == 18 || gameMode == 19;
      boolean chipShot;
      if (!isPenalty && !isGoalKeeper && (playerClass != 1 || (nextRandom() & 1) != 1)) {
         chipShot = timer2 < 30;
      } else {
         chipShot = false;
      }

      int heading;
      int goalDist;
      boolean isOutOfBounds;
      if (isPenalty) {
         // Adding 128 turns the aim half a turn for the side facing the other way. Past 52 charge
         // there is a one-in-two chance the aim drifts by (angleIndex - 1) * charge / 4.
         int aim = hudRectA[angleIndex] + 128 * teamStats[activeSide ^ 1][6];
         int fx = nextRandom();
         if ((fx & 255) < 128 && timer2 > 52) {
            aim += (angleIndex - 1) * (timer2 >> 2);
         }

         heading = aim & 255;
         isOutOfBounds = false;
         goalDist = 0;
      } else {
         // 48 is the goal's centre in x. pitchHalf pushes the aim past the centre to the post on
         // the far side from the kicker.
         int dx = 48 - (player[0] >> 16);
         if (dx > 0) {
            dx += pitchHalf;
         } else {
            dx -= pitchHalf;
         }

         int dy;
         // A team with [17] == 0 shoots at y = 0, the other at y = 160.
         if (player[17] == 0) {
            dy = -(player[1] >> 16);
         } else {
            dy = 160 - (player[1] >> 16);
         }

         goalDist = isqrt(dy * dy + dx * dx);

         // Beyond 100 units the kick goes along the facing at half power with extra lift, and is
         // not counted as a shot.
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

         // Folds the difference to the shorter way round, 0..128. More than a quarter turn (64)
         // off the facing makes an outfield player kick straight ahead.
         if (angleDiff > 128) {
            angleDiff = -angleDiff + 256;
         }

         if (!isGoalKeeper && angleDiff > 64 || isOutOfBounds) {
            heading = player[26] << 3;
         }
      }

      if (isOutOfBounds) {
         timer2 = 0;
      } else {
         ++GameEngine.shotCounts[playerClass + 2];
      }

      if (isPenalty) {
         // Power scales with charge over 70. E.g. charge 35 and [37] = 200 give 200 * 32768 >> 16
         // = 100, plus 1.
         setHeading(player, heading, (player[37] * ((timer2 << 16) / 70) >> 16) + 1);
      } else if (isOutOfBounds) {
         setHeading(player, heading, player[37] >> 1);
      } else {
         setHeading(player, heading, player[37]);
      }

      // A ball below 2 units gets a base lift of 69632 (1.0625 << 16).
      if (ballState[2] < 131072) {
         ballState[5] = 69632;
      }

      if (isPenalty) {
         if (angleBase != 0) {
            ballState[5] = 86016 + (timer2 << 8);
         }

         int num = nextRandom() & 255;
         if (num < 168 && timer2 > 52) {
            ballState[5] += (8192 + timer2) << 3;
         }
      } else if (chipShot || isOutOfBounds) {
         // The ratio is exactly 4096 for any goalDist > 0. Lift is therefore (4096 + 768) * 24 =
         // 116736, or 175104 when out of bounds. The final + 1/16 makes 124032 and 186048.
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
   private static boolean chaseBall(int[] player, int playerClass, int[] receiver) {
      int kickerX = player[0];
      int kickerY = player[1];
      int receiverX = receiver[0];
      int receiverY = receiver[1];
      int someVal = (ballState[1] >> 16) - 80;
      // The lead is 20 units at the centre line (y 80) and falls to 0 toward the ends.
      int lead = isqrt(6400 - someVal * someVal) >> 2;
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
      // The run target lies on the kick line, (projection + 2) along the heading from the kicker.
      applyAction(receiver, teamStats[playerClass], cos * ((projection >> 16) + 2) + kickerX, sin * ((projection >> 16) + 2) + kickerY, 41);
      // Read after applyAction, because state 41 has just set receiver[4] through steerToward. The
      // floor of 5 keeps the divisor from being tiny.
      int receiverSpeed = receiver[4];
      if (receiverSpeed < 5) {
         receiverSpeed = 5;
      }

      receiver[20] = 50;
      int power = (projection / (receiverSpeed << 16) * 8 + 15 & 255) + ((projection >> 1) * (projection >> 17) * 3 >> 1 >> 16);
      // Power is clamped to 150 .. 7/4 of the kicker's [37]; the floor wins if the cap is lower.
      int maxPower = player[37] * 7 >> 2;
      if (power > maxPower) {
         power = maxPower;
      }

      if (power < 150) {
         power = 150;
      }

      setHeading(player, heading, power);
      // Marks the kick as a pass; steerPlayer writes 0 for shots.
      ballState[12] = 1;
      return true;
   }

   // Passes to a team mate; a negative speed picks one from the distance.
   private static void moveTeamPlayer(int[] player, int playerClass, int pitchHalf, int xDiff) {
      int heading = actionTimer;
      energyB = 5;
      menuOpen = false;
      busy = false;
      ballHeld = false;
      boolean slowSpeed;
      // A negative pitchHalf means "derive the speed": distance * 4, clamped to 4..150.
      if (pitchHalf < 0) {
         slowSpeed = true;
      } else {
         slowSpeed = false;
      }

      if (activeSide == 1) {
         kickoffTimer = -1;
      }

      int[] mate = playerStates[playerClass][xDiff];
      // Distance is measured from the ball, not from the kicker.
      int xDiff2 = mate[0] - ballState[0] >> 16;
      int yDiff2 = mate[1] - ballState[1] >> 16;
      heading = angleOf(xDiff2, yDiff2);
      int distSq = xDiff2 * xDiff2 + yDiff2 * yDiff2;
      int shortSpeed = 0;
      // Passes within 20 units at a given speed get no lift.
      if (distSq > 400 || slowSpeed) {
         distSq = isqrt(distSq);
         if (slowSpeed) {
            pitchHalf = distSq << 6 >> 4;
            if (pitchHalf < 4) {
               pitchHalf = 4;
            }

            if (pitchHalf > 150) {
               pitchHalf = 150;
            }
         }

         // E.g. distance 30 with a derived speed of 120 gives 4096, plus 768 = 4864. That is a
         // lift of 116736 and a kick speed of 240.
         int xDiff3 = (distSq << 14) / pitchHalf;
         if (slowSpeed) {
            xDiff3 += 768;
            pitchHalf <<= 1;
         }

         shortSpeed = xDiff3 * 12288 >> 9;
      }

      setHeading(player, heading, pitchHalf);
      // Must follow setHeading, which zeroes ballState[5].
      ballState[5] = shortSpeed;
      if (gameMode == 21 && slowSpeed) {
         shortSpeed = 37;
      } else {
         shortSpeed = 9;
      }

      applyAction(mate, teamStats[playerClass], 0, 0, shortSpeed);
      ballState[12] = 1;
   }

   // Reads a team's 307-byte record: two header bytes, then 20 bytes per player.
   public static void loadFormation(byte[] data, int teamIndex, byte[] order, int side, boolean adjustSkill) {
      // Player entries start 7 bytes into the record; 11 * 20 + 7 = 227 of the 307 bytes are read.
      int offset = teamIndex * 307;
      teamStats[side][1] = data[offset + 0];
      teamStats[side][2] = data[offset + 1];
      int handicap;
      if (side == 0) {
         // Difficulty 0, 1, 2 gives -12, 0, 20. A negative handicap raises power and speed.
         handicap = (GameEngine.difficulty - 1) * 12;
         if (GameEngine.difficulty == 2) {
            handicap += 8;
         }
      } else {
         if (adjustSkill) {
            // The away skill byte moves by the difference in [8] and is kept within 0..10.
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
            // order maps slot to record index; null keeps record order.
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
         // Power is 170 - handicap plus up to 192 from the low nibble (15 * 128 / 10).
         playerState[37] = 170 - handicap + ((data[playerOffset + 16] & 15) << 7) / 10;
         playerState[36] = data[playerOffset + 16] >> 4 & 15;
         // Speed is halved after the bonus. E.g. an outfield nibble of 10 gives (128 + 32) >> 1 =
         // 80, and [39] = 409.
         playerState[38] = baseSpeed - handicap + ((data[playerOffset + 17] & 15) << 5) / 10;
         playerState[38] >>= 1;
         if (side == 1 && keysHeld[1]) {
            playerState[38] = 1;
         }

         playerState[39] = 32768 / playerState[38];
         playerState[40] = 64 + ((data[playerOffset + 18] >> 4 & 15) << 7) / 10;
      }

   }

   public static void setupMatch(int newDefenderY, int homeTeam, int awayTeam, int newGoalieY) {

      defenderY = newDefenderY;
      defenderX = 0;
      goalieX = 0;
      goalieY = newGoalieY;
      matchOver = false;
      // Each team has two kit letters in codeString, at 2 * team and 2 * team + 1.
      int homeKit = homeTeam << 1;
      int awayKit = awayTeam << 1;
      // avoid two teams playing in the same colour
      if (codeString.charAt(homeKit) == codeString.charAt(awayKit)) {
         // On a clash the away team takes its second kit. If that still matches, the home team
         // changes instead.
         awayKit ^= 1;
      }

      if (codeString.charAt(homeKit) == codeString.charAt(awayKit)) {
         homeKit ^= 1;
      }

      homeSide = homeKit;
      awaySide = awayKit;
      int homeOffset = homeTeam * 307;
      int awayOffset = awayTeam * 307;

      teamStats[0][8] = 0;
      teamStats[1][8] = 0;
   }

   // Copies one frame's bytes into the image buffer and decodes it.
   private static Image loadSprite(byte[] buffer, byte[] src, int length, int frame) {
      // Header bytes 0-1 give the little-endian write offset into buffer, and bytes 4-5 the frame
      // size w. Frames start at byte 8. E.g. w 100, frame 2 copies src bytes 208..307.
      int w = (src[4] & 255) + ((src[5] & 255) << 8);
      System.arraycopy(src, 8 + w * frame, buffer, (src[0] & 255) + ((src[1] & 255) << 8), w);
      return Image.createImage(buffer, 0, length);
   }

   public static void applyTeamIndex(int idx) {
      teamStats[2][1] = idx;
      teamStats[2][6] = 0;
      layoutCards(teamStats[2], 0, false, true);
   }

}
