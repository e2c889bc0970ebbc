import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	private static Image homeTeamImage;
	private static Image awayTeamImage;
	private static short[] frameDataSht;
	public static Image extraImage;
	private static Image auxImage;
	private static Image ballImage;
	private static byte[] markoffData;
	private static Image markerImage;
	private static Image poleImage;
	private static byte[] poleFrameData;
	public static byte[] fontData;
	private static int shootoutRound;
	private static boolean inShootout;
	public static int playerCount;
	private static Image shadowImage;
	private static byte[] shadowFrameData;
	private static byte[] extraFrameData = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
	private static int[] goalPartYs = {325, 348, 82, 103};
	private static int[] flagXs = {98, 673, 1056, 1632};
	private static int[] flagYs = {264, 409, 23, 169};
	private static Image flagImage;
	private static byte flagFrame;
	private static int kickState;
	private static int kickTimer;
	private static int[] shooterIndex = {10, 10};
	private static short[] goalPartPositions = {310, 288, 311, 289, 1293, 42, 1293, 43};
	private static byte[] shootoutResults = new byte[10];
	private static int[] ballState;
	private static int lastBallX;
	private static int lastBallY;
	private static int ballDirection;
	private static int prevRunnerX;
	private static int prevRunnerY;
	private static int[][] polePositions;
	public static int[][] teamStats;
	public static int[][][] playerStates;
	private static int activeSide;
	// depth buckets: 0-21 players, 22 ball, 23-26 goal parts, 28-31 poles, 35-38 flags
	private static byte[] freeSpace;
	private static short[] drQue;
	private static int saveMind;
	private static byte restartFlag;
	public static byte[] textBuffer;
	public static int[] recordTimes;
	private static int theTarget;
	private static int supportPlayer;
	private static int passReceiver;
	private static boolean drawVector;
	private static int supportArrowX;
	private static int supportArrowY;
	private static int supportArrowDir;
	private static int targetArrowX;
	private static int targetArrowY;
	private static int targetArrowDir;
	private static int selectedArrowX;
	private static int selectedArrowY;
	private static int selectedArrowDir;
	private static int activeMask;
	private static int screenState;
	private static int gameMode;
	private static int effectTTL;
	private static int nextMode;
	private static int nextTactic;
	private static int[][] trainingPlayers;
	private static int cameraX;
	private static int cameraY;
	private static int mapTime;
	private static int compY;
	private static int selectedPlayer;
	private static int playerPossesedMin;
	private static int sentOffPlayer;
	private static int sentOffTeam;
	public static int difficulty;
	private static int elapsedTicks;
	private static int delayTicks;
	private static int remainingGates;
	private static int gateIndex;
	private static int gateStep;
	private static int trainingStage;
	private static int recordTime;
	private static int lapCounter;
	private static int resetDelay;
	private static boolean matchRunning;
	private static boolean shotHint;
	private static boolean canTackle;
	private static int skipPressed;
	private static int nextBallPossesedTeam;
	private static int messageId;
	private static int scorerIndex;
	private static int minute;
	private static int matchPhase;
	private static int halfIndex;
	private static int tieBreakMode;
	private static int bannerTimer;
	public static boolean reset;
	public static int aiState;
	private static boolean hasBall;
	private static boolean aiFlag;
	private static int messageTimer;
	private static boolean messageShown;
	private static int moveMode;
	private static int drawMode;
	private static byte facingDir;
	private static int jumpScale;
	private static int jumpDecay;
	private static boolean arrowsHidden;
	private static boolean followBallCamera = false;
	private static int pulsePhase;
	private static int pulseTimer;
	private static int[] sinTable;
	public static Hud hud;
	private static int[] facePL = {0, 1, 2, 1};

	public static void updateAndRender(Graphics g) {
		int focusX;
		int focusY;
		// In play modes the focus leads the ball toward the attacked end by 6 whole units
		// (393216), or 16 (1048576) in mode 18.
		if (gameMode >= 12) {
			int targetX = ballState[0];
			int targetY = ballState[1];
			mapTime = 0;
			if (gameMode == 18) {
				if (teamStats[activeSide][6] == 1) {
					compY = 1048576;
				} else {
					compY = -1048576;
				}
			} else if (teamStats[activeSide][6] == 1) {
				compY = 393216;
			} else {
				compY = -393216;
			}
			if (gameMode == 21) {
				targetX = trainingPlayers[0][0];
				targetY = trainingPlayers[0][1];
			} else if ((gameMode >= 14 || gameMode == 13) && gameMode != 18 && gameMode != 19 && activeSide == 0
					&& moveMode != -1 && drawMode >= 18) {
				targetX = playerStates[0][moveMode][0];
				targetY = playerStates[0][moveMode][1];
			}
			focusX = targetX + mapTime;
			focusY = targetY + compY;
		} else {
			focusX = ballState[6] + mapTime;
			focusY = ballState[7] + compY;
			int[] focusPlayer = playerStates[activeSide][10];
			if (gameMode == 5) {
				focusPlayer = null;
				effectTTL--;
				if (effectTTL < 0) {
					winGame(playerPossesedMin);
				}
			} else if (gameMode == 1) {
				if (!reset) {
					focusPlayer = null;
					focusX = ballState[0];
					focusY = ballState[1];
				}
				if (skipPressed != 0) {
					updateAllPlayers(teamStats[0]);
					updateAllPlayers(teamStats[1]);
					int keeperX = playerStates[activeSide][10][0];
					int keeperY = playerStates[activeSide][10][1];
					// When skipping, the camera jumps to the active side's keeper using the same
					// projection as below.
					cameraX = ((keeperX + keeperY) * 3 >> 15) + 95;
					cameraY = ((keeperX - keeperY) * 3 >> 17) + 264;
				}
				// The pause begins once [5] of both teams reads 11.
				if (teamStats[0][5] == 11 && teamStats[1][5] == 11) {
					effectTTL = 10;
					gameMode = 2;
				}
			} else if (gameMode == 2) {
				effectTTL--;
				if (effectTTL < 0) {
					reset = false;
					applyTactic(teamStats[0], 2, false);
					applyTactic(teamStats[1], 2, false);
					gameMode = 12;
					nextBallPossesedTeam = 0;
					playSound(2);
				}
			} else if (gameMode == 6) {
				focusPlayer = playerStates[activeSide ^ 1][scorerIndex];
				effectTTL--;
				if (effectTTL < 0) {
					restartFlag = 1;
					gameMode = 7;
				}
			} else if (gameMode == 7) {
				effectTTL--;
				if (effectTTL < 0) {
					ballState[0] = 3145728;
					ballState[1] = 5242880;
					ballState[2] = 0;
					ballState[3] = 0;
					ballState[4] = 0;
					ballState[5] = 0;
					if (matchPhase > 1 && teamStats[0][8] != teamStats[1][8]) {
						playSound(3);
						skipPressed = 0;
						effectTTL = 72;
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
				effectTTL--;
				// The full-time screen lasts 72 ticks; once 18 have passed (effectTTL below 54),
				// skip ends it early.
				if (effectTTL < 0 || effectTTL < 54 && skipPressed != 0) {
					// A shootout starts only when matchPhase is 1, halfIndex is 1 and the [8]
					// values are level; every other case returns to mode 7 or 6.
					if (matchPhase != 1 || halfIndex != 1 || teamStats[0][8] != teamStats[1][8]) {
						if (halfIndex == 1 && (tieBreakMode != 0 || tieBreakMode == 0 && teamStats[0][8] != teamStats[1][8])
								|| matchPhase > 1 && teamStats[0][8] != teamStats[1][8]) {
							setGameMode(7);
						} else {
							setGameMode(6);
						}
						return;
					}
					playerCount = 1;
					effectTTL = 0;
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
					effectTTL--;
					if (effectTTL < 0) {
						gameMode = 18;
					}
				} else if (gameMode == 11) {
					effectTTL--;
					if (effectTTL < 0) {
						activeSide = shootoutRound & 1;
						// At even rounds from 10 on, the shootout ends as soon as the scores
						// differ. Before round 10 it ends once a lead exceeds (11 - round) >> 1 or
						// (10 - round) >> 1; at round 7 these bounds are 2 and 1.
						if (activeSide == 0 && shootoutRound >= 10 && teamStats[0][8] != teamStats[1][8]
								|| shootoutRound < 10 && (teamStats[activeSide ^ 1][8] - teamStats[activeSide][8]
								> 10 - shootoutRound + 1 >> 1
								|| teamStats[activeSide][8] - teamStats[activeSide ^ 1][8] > 10 - (shootoutRound + 1) + 1 >> 1)) {
							skipPressed = 0;
							effectTTL = 72;
							gameMode = 4;
							setGameMode(7);
							return;
						}
						// Rounds 0 and 1 use the starting index 10. Later rounds step down with
						// wraparound from -1 to 10, and the loop only stops at a player whose [33]
						// is 0.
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
						// Past round 10, each new pair of kicks shifts the 10 results left by two
						// and clears the last pair, so only the latest ten stay.
						if (shootoutRound > 10 && (shootoutRound & 1) == 1) {
							System.arraycopy(shootoutResults, 2, shootoutResults, 0, 8);
							shootoutResults[8] = shootoutResults[9] = -1;
						}
						nextBallPossesedTeam = 1;
						// The two teams' [6] values always differ, and which team gets 1 flips
						// with the kicking side.
						teamStats[1][6] = activeSide;
						teamStats[0][6] = activeSide ^ 1;
						ballState[0] = 3080192;
						ballState[1] = 9502720;
						kickState = 1;
						kickTimer = 0;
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
				effectTTL--;
				if (effectTTL < 0) {
					// Modes 8 and 9 share this countdown; only mode 9 marks the stored player as
					// off before switching to nextMode with nextTactic.
					if (gameMode == 9) {
						playerStates[sentOffTeam][sentOffPlayer][33] = 1;
					}
					applyTactic(teamStats[0], nextTactic, false);
					applyTactic(teamStats[1], nextTactic, false);
					gameMode = nextMode;
				}
			}
			if (focusPlayer != null) {
				focusX = focusPlayer[0];
				focusY = focusPlayer[1];
			}
		}
		// This counts one tick of mode 12 for whichever side is active.
		if (gameMode == 12) {
			Hud.stats[12 + activeSide]++;
			matchRunning = true;
		} else if (gameMode != 11 && gameMode != 20) {
			if (gameMode != 21) {
				matchRunning = false;
			}
		} else {
			matchRunning = true;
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
			} else if (difficulty == 3) {
				focusX = trainingPlayers[1][0] + ballState[0] >> 1;
				focusY = trainingPlayers[1][1] + ballState[1] >> 1;
			} else {
				focusX = trainingPlayers[0][0];
				focusY = trainingPlayers[0][1];
			}
		}
		if (gameMode == 6) {
			focusX = ballState[0];
			focusY = ballState[1];
		}
		if (focusX < 0) {
			focusX = 0;
		}
		// World positions are 16.16 fixed point, and this is the isometric projection every drawn
		// object uses: screen x = ((x + y) * 3 >> 15) + 95, screen y = ((x - y) * 3 >> 17) + 264.
		// For example, the kickoff spot (3145728, 5242880), which is (48, 80) in whole units, maps
		// to (863, 216) before the view offset is subtracted.
		int goalX = ((focusX + focusY) * 3 >> 15) + 95;
		int goalY = ((focusX - focusY) * 3 >> 17) + 264;
		// While cameraX holds 1073741824, the camera snaps straight to the target instead of
		// easing toward it.
		if (cameraX == 1073741824) {
			cameraX = goalX;
			cameraY = goalY;
		}
		// The camera eases a quarter of the remaining distance each frame, capped at 16 pixels. A
		// target 40 px away moves 10; one 200 px away moves 16.
		int stepX = goalX - cameraX >> 2;
		int stepY = goalY - cameraY >> 2;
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
		// This turns the camera centre into the top-left corner of the 176x208 view (half is
		// 88x104), then clamps it to the pitch image range.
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
		// drQue is a ring of 4-short records. A view record starts with -32768, and object records
		// start with entry << 8 plus a byte of extra data. Since 8000 is a multiple of 4, wrapping
		// with % 8000 never splits a record.
		drQue[saveMind + 0] = -32768;
		drQue[saveMind + 1] = (short) viewX;
		drQue[saveMind + 2] = (short) viewY;
		drQue[saveMind + 3] = 0;
		saveMind = (saveMind + 4) % 8000;
		drawPitch(viewX, viewY, g);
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
			if (difficulty == 3) {
				canTackle = true;
				if (trainingStage == 0 && ballState[11] == 0 && trainingPlayers[1][9] == 4) {
					trainingStage = 1;
					applyAction(trainingPlayers[1], teamStats[1], 0, 0, 20);
				}
				if (trainingStage == 1) {
					elapsedTicks--;
					if (elapsedTicks == 0 || trainingPlayers[1][9] == 10) {
						effectTTL = 54;
						trainingStage = 2;
						delayTicks = 10;
					}
				}
				if (trainingStage == 2) {
					delayTicks--;
					if (delayTicks == 0) {
						applyAction(trainingPlayers[1], teamStats[1], 0, 0, 4);
						activeMask &= ~trainingPlayers[1][5];
						trainingPlayers[1][16] = 92;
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
					g.setClip(hintX - (poleFrameData[frame * 4 + 0] >> 1), hintY - poleFrameData[frame * 4 + 1],
							poleFrameData[frame * 4 + 0], poleFrameData[frame * 4 + 1]);
					g.drawImage(poleImage, hintX - poleFrameData[frame * 4 + 2] - (poleFrameData[frame * 4 + 0] >> 1),
							hintY - poleFrameData[frame * 4 + 3] - poleFrameData[frame * 4 + 1], 20);
				}
				// Training starts once the runner is more than 6 whole units (393216) past pole 0.
				if (trainingStage == 0 && prevY < polePositions[0][1] + 393216) {
					trainingStage = 1;
				}
				if (trainingStage == 1) {
					elapsedTicks++;
					shotHint = false;
					canTackle = false;
					if (gateIndex == 3 || gateIndex == 2 && gateStep < 0) {
						if (difficulty == 1) {
							shotHint = true;
						} else if (difficulty == 2) {
							canTackle = true;
						}
					}
					if (gateIndex == -1 && difficulty != 0 && resetDelay == 1) {
						resetDelay = 0;
						followBallCamera = false;
						if (difficulty == 2) {
							ballState[0] = 4456448;
						} else {
							ballState[0] = 2883584;
						}
						ballState[1] = 5242880;
						ballState[2] = 0;
						matchRunning = true;
						nextBallPossesedTeam = 1;
					}
					if ((difficulty == 0 || gateIndex != 0 || gateStep <= 0 || trainingPlayers[0][9] == 10)
							&& (difficulty == 0 || gateIndex != 2 || gateStep >= 0 || trainingPlayers[0][9] != 10)) {
						// A gate is passed when the runner's whole-unit side of pole 0's x changes
						// sign between frames. The depth above pole 0 divided by 12 picks the
						// gate, so depth 30 gives gate 2, capped at 3.
						int side = trainingPlayers[0][0] - polePositions[0][0] >> 16;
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
							// Even gates count only when entered from the negative side and odd
							// gates from the positive side, which forces a slalom. Reaching gate 3
							// or -1 reverses gateStep.
							if (((crossedGate & 1) == 0 && prevSide < 0 || (crossedGate & 1) != 0 && prevSide >= 0)
									&& crossedGate == gateIndex) {
								if (gateIndex == 3 || gateIndex == -1) {
									gateStep = -gateStep;
								}
								gateIndex += gateStep;
								if (difficulty == 0) {
									remainingGates--;
								}
								if ((difficulty == 1 || difficulty == 2) && gateIndex == -1 && lapCounter == 4) {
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
						applyAction(trainingPlayers[0], teamStats[0], 0, 0, 4);
						effectTTL = 54;
						trainingStage = 3;
					}
				}
				// The timer is capped at 8985 ticks; through ticks * 100 / 15 that shows as 59900.
				if (elapsedTicks > 8985) {
					elapsedTicks = 8985;
					applyAction(trainingPlayers[0], teamStats[0], 0, 0, 4);
					effectTTL = 54;
					trainingStage = 3;
				}
				for (int pole = 0; pole < 4; pole++) {
					int dx = trainingPlayers[0][0] - polePositions[pole][0];
					int dy = trainingPlayers[0][1] - (polePositions[pole][1] - 4);
					// keep the runner out of the pole
					if ((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8) < 262144) {
						int angle = angleOf(dx, dy);
						trainingPlayers[0][0] = polePositions[pole][0] + (512 * sinTable[angle & 0xff] >> 8);
						trainingPlayers[0][1] = polePositions[pole][1] - 4 + (512 * sinTable[angle + 64 & 0xff] >> 8);
					}
					int poleX = ((polePositions[pole][0] + polePositions[pole][1]) * 3 >> 15) + 95 - viewX;
					int poleY = ((polePositions[pole][0] - polePositions[pole][1]) * 3 >> 17) + 264 - viewY;
					if (poleX >= -4 && poleX < 180 && poleY >= 0 && poleY < 220) {
						int slot = poleY >> 2;
						// The pole moves one slot earlier when the runner's rough row is below it,
						// so the runner is drawn over the pole.
						if ((trainingPlayers[0][0] - trainingPlayers[0][1] >> 16) + 264 - viewY > poleY) {
							slot--;
						}
						if (slot < 0) {
							slot = 0;
						}
						// A slot holds one object. If it is taken, the search steps toward the
						// screen middle (row 104, slot 26): upward for lower objects and downward
						// for upper ones. Crowded rows can therefore swap draw order by a few
						// pixels.
						while (freeSpace[slot] >= 0) {
							if (poleY >= 104) {
								slot--;
							} else {
								slot++;
							}
						}
						freeSpace[slot] = (byte) (28 + pole);
					}
				}
			}
			if (trainingStage == 3) {
				effectTTL--;
				if (effectTTL == 0) {
					if (elapsedTicks < recordTime) {
						recordTimes[difficulty] = elapsedTicks;
					}
					setGameMode(7);
					return;
				}
			}
			prevRunnerX = trainingPlayers[0][0];
			prevRunnerY = trainingPlayers[0][1];
		}
		g.setClip(0, 0, 176, 208);
		int ballScreenX = ((ballState[0] + ballState[1]) * 3 >> 15) + 95 - viewX;
		int ballScreenY = ((ballState[0] - ballState[1]) * 3 >> 17) - (ballState[2] >> 16) + 264 - viewY;
		if (ballScreenY >= 0 && ballScreenY < 214) {
			int moveX = lastBallX - ballState[0] >> 15;
			int moveY = lastBallY - ballState[1] >> 15;
			// Adding 16 and masking with 0xe0 rounds the angle to the nearest of eight 32-wide
			// sectors; for example, 40 becomes sector 1. Sectors above 3 roll the spin phase the
			// other way.
			ballDirection = (angleOf(moveX, moveY) + 16 & 0xe0) >> 5;
			if (ballDirection > 3) {
				if (moveX != 0) {
					// The low 4 bits hold the roll phase. Adding 16 marks motion along y only,
					// which selects the other roll strip.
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
			while (freeSpace[slot] >= 0) {
				if (ballScreenY >= 104) {
					slot--;
				} else {
					slot++;
				}
			}
			freeSpace[slot] = 22;
		}
		for (int flag = 0; flag < 4; flag++) {
			int flagY = flagYs[flag] - viewY;
			if (flagY >= 0 && flagY < 274) {
				int slot = flagY >> 2;
				if (slot < 0) {
					slot = 0;
				}
				while (freeSpace[slot] >= 0) {
					if (flagY >= 104) {
						slot--;
					} else {
						slot++;
					}
				}
				freeSpace[slot] = (byte) (35 + flag);
			}
		}
		for (int part = 0; part < 4; part++) {
			int partY = goalPartYs[part] - viewY;
			if (partY >= 0 && partY < 274) {
				int slot = partY >> 2;
				if (slot < 0) {
					slot = 0;
				}
				while (freeSpace[slot] >= 0) {
					if (partY >= 104) {
						slot--;
					} else {
						slot++;
					}
				}
				freeSpace[slot] = (byte) (23 + part);
			}
		}
		int anyActive = 0;
		int mask = activeMask;
		targetArrowDir = -1;
		supportArrowDir = -1;
		selectedArrowDir = -1;
		// The mask is shifted once per player in this loop order, including players with [33] set.
		// Bit k therefore belongs to index 10 - k / 2 and side k & 1: bit 0 is index 10 side 0,
		// and bit 3 is index 9 side 1.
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
					if (player[21] > 0 && player[21]-- <= 0) {
						applyAction(player, teamStats[side], 0, 0, player[10]);
					}
					int screenX = ((player[0] + player[1]) * 3 >> 15) + 95 - viewX;
					int screenY = ((player[0] - player[1]) * 3 >> 17) + 264 - viewY;
					if (screenX >= -16 && screenX < 192 && screenY >= 0 && screenY < 240) {
						// The shadow is drawn only between -8 and 104 whole units in x and -8 and
						// 168 in y.
						if (player[0] > -524288 && player[0] < 6815744 && player[1] > -524288 && player[1] < 11010048) {
							drawFrame(g, shadowImage, shadowFrameData, (player[26] >> 1) + (1 - (facePL[player[6] >> 2] & 1)),
									screenX - 5, screenY - 1, false);
						}
						if (side == 0 && player[13] != 0 && (passReceiver != -1 || theTarget != -1)
								&& (gameMode == 12 || gameMode == 21)) {
							int fieldX = (player[0] >> 16) - 48;
							int fieldY = (player[1] >> 16) - 0;
							int showPulse = 0;
							int pulseTarget = 0;
							if (player[17] == 1) {
								fieldY = 160 - fieldY;
							}
							if (fieldY < 60 && (fieldX < -30 || fieldX > 30) && passReceiver != -1) {
								showPulse = 1;
								if (gameMode == 21 && difficulty == 2 && !canTackle) {
									showPulse = 0;
								}
								g.setColor(255);
								pulseTarget = passReceiver;
							} else if (drawVector) {
								if (gameMode == 21 && difficulty == 2) {
									hasBall = false;
									aiState = 5;
									aiFlag = false;
								}
								if (gameMode != 21) {
									showPulse = 1;
								}
								g.setColor(16711680);
								pulseTarget = theTarget;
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
						while (freeSpace[slot] >= 0) {
							if (screenY >= 104) {
								slot--;
							} else {
								slot++;
							}
						}
						freeSpace[slot] = (byte) (index << 1 | side);
					} else if (side == 0 && (index == supportPlayer && supportPlayer >= 0 || index == theTarget && theTarget >= 0
							|| selectedPlayer == index)) {
						// off-screen player: clamp an arrow to the screen edge
						int edge = -1;
						// Edge codes are 1 left, 2 right, 3 top, 0 bottom and -1 none. The marker
						// frames used are 0, 5 or 10 plus the code.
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
						} else if (index == theTarget) {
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
			int aimY = ((ballState[0] - ballState[1]) * 3 >> 17) + 264 - viewY;
			if (aimX > -20 && aimX < 196) {
				drawKickAim(g, viewX, viewY);
			}
		}
		// Slots are drained in ascending order, so objects in lower screen rows are drawn later
		// and appear in front. Each drained slot is reset to -1, which leaves freeSpace empty for
		// the next frame; every producer relies on -1 meaning free.
		for (int slot = 0; slot < 60; slot++) {
			int entry = freeSpace[slot] & 0xff;
			if (entry != 255) {
				int lift = 0;
				freeSpace[slot] = -1;
				if (entry < 22) {
					int[] player = playerStates[entry & 1][entry >> 1];
					int screenX = ((player[0] + player[1]) * 3 >> 15) + 95 - viewX;
					int screenY = ((player[0] - player[1]) * 3 >> 17) + 264 - viewY;
					if (player[8] > 0) {
						int jumpHeight;
						if (player[9] != 39 && player[9] != 40) {
							// player[8] indexes sinTable directly, so it must stay within the
							// table. It only decays toward 0 and is clamped there.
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
						frame = ((player[26] >> 3) + facingDir) * 3 + step + 0;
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
							drawFrame(g, markerImage, markoffData, 9, screenX - (markoffData[16] >> 1),
									screenY - (markoffData[17] + frameDataSht[6 * frame + 5] + 1), true);
						} else if (activeSide == 0 && (moveMode == entry >> 1 || gameMode == 12 && theTarget == entry >> 1)) {
							drawFrame(g, markerImage, markoffData, 4, screenX - (markoffData[16] >> 1),
									screenY - (markoffData[17] + frameDataSht[6 * frame + 5] + 1), true);
						} else if (activeSide == 0 && gameMode == 12 && supportPlayer == entry >> 1) {
							drawFrame(g, markerImage, markoffData, 14, screenX - (markoffData[16] >> 1),
									screenY - (markoffData[17] + frameDataSht[6 * frame + 5] + 1), true);
						}
					}
					drQue[saveMind + 0] = (short) (entry << 8 | lift);
					drQue[saveMind + 1] = (short) screenX;
					drQue[saveMind + 2] = (short) screenY;
					drQue[saveMind + 3] = (short) frame;
					// This overwrites the frame short: the low byte is the body frame and the high
					// byte is the shadow frame index used at the shadow draw above.
					drQue[saveMind + 3] = (short) (frame | (player[26] >> 1) + (1 - (facePL[player[6] >> 2] & 1)) << 8);
					saveMind = (saveMind + 4) % 8000;
					// frameDataSht has 6 shorts per frame; fields 4 and 5 are the anchor offset
					// from the projected foot point.
					int drawX = screenX - frameDataSht[frame * 6 + 4];
					int drawY = screenY - frameDataSht[frame * 6 + 5];
					if ((entry & 1) == 0) {
						drawFrameShort(g, homeTeamImage, frameDataSht, frame, drawX, drawY, false);
					} else {
						drawFrameShort(g, awayTeamImage, frameDataSht, frame, drawX, drawY, false);
					}
				} else if (entry == 22) {
					int drawX = ballScreenX - 3;
					// The ball's height above its shadow in pixels is 3 plus the scaled
					// ballState[2]. The image row combines the spin frame (6 px each) with the
					// direction (24 px each).
					int height = (ballState[2] * 3 >> 15) + 3;
					int drawY = ballScreenY - height;
					drQue[saveMind + 0] = (short) (0x1600 | height);
					drQue[saveMind + 1] = (short) drawX;
					drQue[saveMind + 2] = (short) drawY;
					drQue[saveMind + 3] = (short) ballState[16];
					saveMind = (saveMind + 4) % 8000;
					g.setClip(drawX, drawY, 6, 6);
					int imageY = drawY - ((ballState[16] >> 2 & 3) * 6 + 24 * ballDirection);
					g.drawImage(ballImage, drawX, imageY, 20);
				} else if (entry >= 23 && entry <= 27) {
					int offset = entry - 23 << 1;
					int drawX = goalPartPositions[offset + 0] - viewX;
					int drawY = goalPartPositions[offset + 1] - viewY;
					int part = offset >> 1;
					drQue[saveMind + 0] = (short) (entry << 8);
					drQue[saveMind + 1] = (short) drawX;
					drQue[saveMind + 2] = (short) drawY;
					drQue[saveMind + 3] = (short) part;
					saveMind = (saveMind + 4) % 8000;
					drawGoalPart(g, drawX, drawY, part);
				} else if (entry >= 35 && entry <= 38) {
					int drawX = flagXs[entry - 35] - viewX;
					int drawY = flagYs[entry - 35] - viewY;
					int unused = 0;
					drQue[saveMind + 0] = (short) (entry << 8);
					drQue[saveMind + 1] = (short) drawX;
					drQue[saveMind + 2] = (short) drawY;
					drQue[saveMind + 3] = (short) unused;
					saveMind = (saveMind + 4) % 8000;
					g.setClip(drawX - 5, drawY - 24, 11, 24);
					// flagFrame advances once per drawn flag, so the flag animation speed depends
					// on how many flags are visible.
					g.drawImage(flagImage, drawX - 5 - (flagFrame++ >> 1 & 3) * 11, drawY - 24, 20);
				} else {
					int drawX = ((polePositions[entry - 28][0] + polePositions[entry - 28][1]) * 3 >> 15) + 95 - viewX;
					int drawY = ((polePositions[entry - 28][0] - polePositions[entry - 28][1]) * 3 >> 17) + 264 - viewY;
					g.setClip(drawX - (poleFrameData[16] >> 1), drawY - poleFrameData[17], poleFrameData[16], poleFrameData[17]);
					g.drawImage(poleImage, drawX - poleFrameData[18] - (poleFrameData[16] >> 1),
							drawY - poleFrameData[19] - poleFrameData[17], 20);
				}
			}
		}
		g.setClip(0, 0, 176, 208);
		if (gameMode == 21) {
			formatTime(elapsedTicks * 100 / 15, textBuffer);
			if (trainingStage != 3 || (effectTTL & 0xf) < 8) {
				drawText(g, textBuffer, 0, 4, 2, 4, 20);
			}
			if (trainingStage == 3 && elapsedTicks < recordTime) {
				if ((effectTTL & 0xf) < 8) {
					drawText(g, textBuffer, 0, 4, 174, 4, 24);
				}
			} else {
				formatTime(recordTime * 100 / 15, textBuffer);
				drawText(g, textBuffer, 0, 4, 174, 4, 24);
			}
			if (difficulty == 1 || difficulty == 2) {
				// Three characters plus a 0 terminator; lapCounter + 48 is its ASCII digit, so it
				// must stay 0..9.
				textBuffer[0] = 71;
				textBuffer[1] = 58;
				textBuffer[2] = (byte) (lapCounter + 48);
				textBuffer[3] = 0;
				drawText(g, textBuffer, 0, 4, 88, 4, 17);
			}
		} else {
			int clock;
			if (matchPhase == 0) {
				clock = minute + halfIndex * 45;
			} else {
				clock = minute + halfIndex * 15;
			}
			if (screenState != 8 && !inShootout) {
				// Two ASCII digits, so the clock shows correctly only from 0 to 99; for example,
				// minute 30 in half 1 of phase 0 gives 75.
				textBuffer[0] = (byte) (clock / 10 + 48);
				textBuffer[1] = (byte) (clock % 10 + 48);
				drawText(g, textBuffer, 0, 2, 174 - fontData[264] * 2, 3, 20);
			}
			if (bannerTimer > 0 || inShootout) {
				int slide;
				// The banner slides in over the first ticks above 60 (a timer of 70 gives -10) and
				// out over the last 16 (a timer of 5 gives -11).
				if (bannerTimer > 60) {
					slide = 60 - bannerTimer;
				} else if (bannerTimer < 16) {
					slide = bannerTimer - 16;
				} else {
					slide = 0;
				}
				drawBanner(g, 2, slide + 3);
				bannerTimer--;
			}
		}
		if (!inShootout && screenState != 8 && gameMode == 4) {
			Hud.drawScoreboard(g, halfIndex, matchPhase, minute);
		}
		messageShown = false;
		if (gameMode >= 6 && gameMode <= 9 || gameMode >= 14 && gameMode < 21 && !inShootout) {
			messageTimer++;
			// Messages show only on ticks 10 to 35 of these modes; leaving the modes resets the
			// count.
			if (messageTimer > 9 && messageTimer < 36) {
				messageShown = true;
				Hud.drawMessage(g, gameMode, messageId);
			}
		} else {
			messageTimer = 0;
		}
		if (!messageShown && gameMode != 21 && gameMode != 4) {
			if (inShootout) {
				Hud.drawPlayerName(g, playerStates[1 - (shootoutRound & 1)][shooterIndex[1 - (shootoutRound & 1)]][35]);
			} else {
				Hud.drawPlayerName(g, trainingPlayers[0][35]);
			}
		}
		if ((activeSide != 1 || activeSide == 1 && (gameMode == 20 || gameMode == 19) && playerCount == 2)
				&& (gameMode == 12 || gameMode == 18 || gameMode == 19 || gameMode == 21 && difficulty != 0)) {
			Hud.drawControls(g);
		}
		if (activeSide == 0 && (gameMode == 12 || gameMode == 21) && !arrowsHidden) {
			if (targetArrowDir >= 0) {
				drawFrame(g, markerImage, markoffData, 0 + targetArrowDir, targetArrowX, targetArrowY, true);
			}
			if (supportArrowDir >= 0) {
				drawFrame(g, markerImage, markoffData, 10 + supportArrowDir, supportArrowX, supportArrowY, true);
			}
			targetArrowDir = supportArrowDir - 1;
		}
		if (gameMode == 12 || gameMode == 21) {
			if (selectedArrowDir >= 0) {
				drawFrame(g, markerImage, markoffData, 5 + selectedArrowDir, selectedArrowX, selectedArrowY, true);
			}
			selectedArrowDir = -1;
		}
	}
}
