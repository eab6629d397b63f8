import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class UnitController implements ScreenMetrics {

	// =========================================================================
	// STATIC / CLASS-LEVEL FIELDS
	// =========================================================================
	public static Actor pendingTarget = null;
	public static Actor pendingTarget2 = null;
	private static Actor altLock = null;
	private static Actor altTarget = null;
	private static boolean debugFlag = false;
	private static int[] sampleLevel = new int[3];
	static Actor focusCar = null;
	static Actor leader;
	/**
	 * Tables with 15 rows are indexed by carState, which must therefore stay 0..14.
	 */
	public static short[][] speedTable2 = new short[15][7];
	private static short[][] frameTable = new short[15][7];
	static Actor reserveActor;
	private static Actor[] cars = null;
	static UnitController instance;
	private static PathFinder renderer;

	// Match stats
	public static int idleTicks2;
	// Encounters counted per alert stage
	private static byte[] buffer = new byte[6];
	public static int dodgeCount;
	// Hits counted per alert stage
	private static byte[] header = new byte[6];
	public static int hitCount2;
	private static int attackProgress;
	private static int flashAlpha;
	private static int flashColor;
	static int cooldownTicks;
	// True while a diagonal direction is held
	private static boolean busy = false;
	private static Image[] icons = new Image[3];
	static short[][] attackTable = new short[15][9];
	public static int[] accelTable;

	// =========================================================================
	// MEMBER FIELDS (per-instance)
	// =========================================================================
	int drawOffset;
	final byte[] state = new byte[23];
	public Actor target;
	public Actor target2;
	public Actor blocker;
	public Actor self;
	public Actor anchor;
	private Actor[] slots2;
	int carState = 3;
	public int actionPhase = 0;
	private byte followState = -1;
	int idleTicks = 0;
	private short heading;
	Actor prevTarget;
	Actor followTarget;
	private Actor nextTarget;
	Actor lastTarget;
	private int velX;
	private int velY;
	// Sway amplitudes, remaining time, total duration and phase
	private int swayAmpX;
	private int swayAmpY;
	private int swayTime;
	private int swayDuration;
	private int swayPhase;
	// Current sway offsets
	int swayX;
	int swayY;
	private int animId;
	private int animDir;
	int iconWidth;
	int iconHalfHeight;
	public Actor facing;

	// Places this unit beside its anchor and plays the anchor's animation
	private void attachToAnchor() {
		anchor.attach(self);
		state[16] = 9;
		animId = anchor.riderAnimId();
		animDir = 1;
		launchAt(this, animId, self.direction, animDir);
		if (anchor.posX < self.posX) {
			self.sprite.setFacing(2);
			// Positions carry 8 fraction bits: 6144 puts the unit 24 whole units beside the
			// anchor, and "+ 128 >> 8" rounds to the nearest tile. If that spot is blocked, the
			// unit keeps its previous x.
			self.posX = anchor.posX + 6144;
			if (Game.isBlocked(self.posX + 128 >> 8, self.posY + 128 >> 8, self.baseLevel, 2)) {
				self.posX = self.lastPosX;
			}
		} else {
			self.sprite.setFacing(0);
			self.posX = anchor.posX - 6144;
			if (Game.isBlocked(self.posX + 128 >> 8, self.posY + 128 >> 8, self.baseLevel, 2)) {
				self.posX = self.lastPosX;
			}
		}
		int tile = Game.tileInfo(Game.tileAt(self.posX + 128 >> 8, (anchor.posY + 128 >> 8) + 1));
		// The tile info with bits 0xe0 cleared is compared with baseLevel. On that level, or on a
		// blocking tile, the unit goes one tile (256) below the anchor.
		if ((tile & ~0xe0) == self.baseLevel || Game.isBlockingTile(tile)) {
			self.posY = anchor.posY + 256;
		}
		idleTicks = 0;
		resetMovement();
		Game.markTile(self.posX + 128 >> 8, self.posY + 128 >> 8);
	}

	private void connect2() {
		updateAi2();
	}

	public static void resetStats() {
		idleTicks2 = 0;
		Game.alertLevel = 0;
		hitCount2 = 0;
		dodgeCount = 0;
		Game.alertNotice = -1;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = header[i] = 0;
		}
	}

	public static void advanceStage() {
		if (Game.alertsDisabled) {
			return;
		}
		if (Game.alertMode == 0) {
			return;
		}
		if (Game.alertLevel == 5) {
			return;
		}
		// The stage never rises past 5 here.
		Game.playSound(2, 45, false);
		setStage(Game.alertLevel + 1);
	}

	public static void decayCounters(boolean force) {
		// At stage 5 the counters drop only when forced. Stages 0 and 1 clear a counter outright;
		// higher stages subtract a fixed step and clamp at zero.
		if (Game.alertLevel > 4 && !force) {
			return;
		}
		if (Game.alertLevel > 4) {
			dodgeCount -= 6;
		} else if (Game.alertLevel > 3) {
			dodgeCount -= 5;
		} else if (Game.alertLevel > 2) {
			dodgeCount -= 4;
		} else if (Game.alertLevel > 1) {
			dodgeCount -= 3;
		} else
			dodgeCount = 0;
		if (dodgeCount <= 0) {
			dodgeCount = 0;
		}
		if (Game.alertLevel > 4) {
			hitCount2 -= 9;
		} else if (Game.alertLevel > 3) {
			hitCount2 -= 7;
		} else if (Game.alertLevel > 2) {
			hitCount2 -= 5;
		} else if (Game.alertLevel > 1) {
			hitCount2 -= 3;
		} else
			hitCount2 = 0;

		if (hitCount2 <= 0) {
			hitCount2 = 0;
		}
		// Lowers the stage by one. alertSource is cleared only when the stage was already 0.
		if (--Game.alertLevel < 0) {
			Game.alertLevel = 0;
			Game.alertSource = -1;
		}
		idleTicks2 = 0;
	}

	public static void setStage(int stage) {
		if (Game.alertsDisabled) {
			return;
		}
		if (Game.alertMode == 0) {
			return;
		}
		if (stage > Game.alertLevel) {
			// alertNotice is reset only when the stage rises.
			Game.alertNotice = 0;
		}
		// stage indexes the six-entry per-stage counters, so it must be 0..5.
		header[stage] = 0;
		buffer[stage] = 0;
		Game.alertLevel = stage;
		idleTicks2 = 0;
	}

	// Advances the idle timer and lowers the alert stage once nobody is engaged
	public static void updateTimers() {
		if (Game.alertFrozen == true) {
			return;
		}
		if (Game.alertCleared == true) {
			Game.alertLevel = 0;
			return;
		}
		// Stage 5 never decays here; only a forced decayCounters lowers it.
		if (Game.alertLevel > 4) {
			Game.enemiesEngaged = true;
			return;
		}
		idleTicks2 += Game.frameTime;
		// After 8333 idle time, fading starts. At 10000 the stage drops by one, and decayCounters
		// restarts the timer.
		if (idleTicks2 > 8333) {
			if (Game.alertFading == false) {
				Game.alertFading = true;
			}
		}
		Game.enemiesEngaged = false;
		// Any living, in-range actor with flag 0x20 that is not kind 2 counts as engaged and keeps
		// the stage up.
		for (Actor a = Actor.headObject; a != null; a = a.next) {
			if ((a.flags & 0x20) == 32) {
				if (a.kind != 2) {
					if (a.ctrl.isTooFar() || a.health <= 0) {
					} else {
						idleTicks2 = 0;
						Game.alertFading = false;
						Game.enemiesEngaged = true;
						return;
					}
				}
			}
		}
		if (idleTicks2 < 10000) {
			return;
		}
		Game.alertFading = false;
		decayCounters(false);
	}

	private boolean isTooFar() {
		int dist = Actor.approxMagnitude(Game.player.posX - self.posX, Game.player.posY - self.posY);
		switch (Game.alertLevel) {
			case 0:
			case 1:
				// Distances use the same 1/256 units: 30720, 40960, 51200 and 61440 are 120, 160,
				// 200 and 240 whole units. Being far counts only when the unit is also not
				// visible. Alert levels outside 0..5 fall to default and report false.
				if (dist > 30720 && !Game.isVisible(this)) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			case 2:
				if (dist > 40960 && !Game.isVisible(this)) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			case 3:
				if (dist > 51200 && !Game.isVisible(this)) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			case 4:
			case 5:
				if (dist > 61440 && !Game.isVisible(this)) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Records a combat encounter and raises the alert stage once the counters
	 * pass their thresholds.
	 *
	 * @param hit true if the encounter was a hit
	 */
	public static void recordHit(boolean hit) {
		// buffer and header are indexed by the current stage, which must stay 0..5.
		buffer[Game.alertLevel]++;
		dodgeCount++;
		if (!hit) {
			// Thresholds are tested highest first, so one call can jump several stages: a 19th
			// miss at stage 1 goes straight to 5. This method only ever raises the stage. Hits
			// need fewer (3, 5, 7, 9) than misses (4, 8, 13, 19).
			if (dodgeCount >= 19 && Game.alertLevel < 5) {
				setStage(5);
				return;
			} else {
				if (dodgeCount >= 13 && Game.alertLevel < 4) {
					setStage(4);
					return;
				} else {
					if (dodgeCount >= 8 && Game.alertLevel < 3) {
						setStage(3);
						return;
					} else {
						if (dodgeCount >= 4 && Game.alertLevel < 2) {
							setStage(2);
							return;
						} else {
							if (dodgeCount > 0 && Game.alertLevel <= 0) {
								setStage(1);
							}
						}
					}
				}
			}
		} else {
			header[Game.alertLevel]++;
			hitCount2++;
			if (hitCount2 >= 9 && Game.alertLevel < 5) {
				setStage(5);
				return;
			} else {
				if (hitCount2 >= 7 && Game.alertLevel < 4) {
					setStage(4);
					return;
				} else {
					if (hitCount2 >= 5 && Game.alertLevel < 3) {
						setStage(3);
						return;
					} else {
						if (hitCount2 >= 3 && Game.alertLevel < 2) {
							setStage(2);
							return;
						} else {
							if (hitCount2 > 0 && Game.alertLevel <= 0) {
								setStage(1);
								return;
							}
						}
					}
				}
			}
		}
	}

	// True when too many units already chase the player, or the player is too far or unreachable
	private boolean canEngage() {
		// Starts at 1 to count this unit. Chasers are kind 4 units with flag 0x20 in state 9. The
		// allowed counts are 2, 4, 6 and 10 by stage.
		int count = 1;
		for (Actor a = Actor.headObject; a != null; a = a.next) {
			if (a.kind != 4) {
				continue;
			}
			if ((a.flags & 0x20) == 32 && a.ctrl.state[3] == 9) {
				count++;
			}
		}
		int dist = Actor.approxMagnitude(Game.player.posX - self.posX, Game.player.posY - self.posY);
		switch (Game.alertLevel) {
			case 0:
			case 1:
				if (count > 2 || (dist > 30720 && !Game.isVisible(this))) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			case 2:
				if (count > 4 || (dist > 40960 && !Game.isVisible(this))) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			case 3:
				if (count > 6 || (dist > 51200 && !Game.isVisible(this))) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			case 4:
			case 5:
				if (count > 10 || (dist > 61440 && !Game.isVisible(this))) {
					return true;
				}
				if (!isReachable(Game.player)) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Does nothing at stage 0. Otherwise it switches to state 9 aimed at the player when canEngage
	 * reports no limit, and returns true only then.
	 */
	private boolean tryRetreat() {
		if (Game.alertLevel == 0) {
			return false;
		} else {
			if (canEngage()) {
				return false;
			} else {
				setState(9, Game.player);
				return true;
			}
		}
	}

	// Returns the closest valid target, or null
	final Actor findNearestTarget() {
		if (Game.targetingLocked) {
			return null;
		}
		// Only actors closer than 32768 (128 whole units) qualify. dist > 0 skips any actor at
		// exactly this position, including self.
		int bestDist = 32768;
		Actor best = null;
		Actor excluded = null;
		if (Game.activeItem == 422) {
			excluded = Game.heldActor;
		}
		// When set, only actors carrying flag 0x4000 qualify
		int markedOnly = 0;
		// When set, actors carrying flag 0x20 are skipped
		int skipFlagged = 0;
		if (Game.equippedSlot != -1 && (Game.activeItem == 313 || Game.activeItem == 420)
				&& (Game.itemFlags & 2) == 2) {
			skipFlagged = 1;
		}
		if (Game.equippedSlot != -1 && (Game.activeItem == 313 || Game.activeItem == 420 || Game.activeItem == 391
				|| Game.activeItem == 345 || Game.activeItem == 347 || Game.activeItem == 312
				|| Game.activeItem == 314 || Game.activeItem == 417 || Game.activeItem == 356
				|| Game.activeItem == 355 || Game.activeItem == 367)
				&& ((Game.itemFlags & 2) == 2 || Game.activeItem == 347 || Game.activeItem == 367
						|| Game.activeItem == 417 || Game.activeItem == 314)
				&& Game.aiming) {
			markedOnly = 1;
		}
		// The marked-only filter applies to the player alone.
		if (self != Game.player) {
			markedOnly = 0;
		}
		for (Actor a = Actor.headObject; a != null; a = a.next) {
			if (excluded != a && (a.kind == 2 || a.kind == 3) && (a.flags & 4) != 4 && a.health > 0
					&& (Game.equippedSlot == -1 || Game.freeAim)
					&& Math.abs(a.baseLevel - self.baseLevel) < (a.ctrl.isStunned() ? 6 : 2)
					&& isTileVisible(a.posX + 128 >> 8, a.posY + 128 >> 8)
					&& (skipFlagged == 0 || (a.flags & 0x20) != 32)
					&& (Game.equippedSlot == -1 || Game.slotType(Game.equippedSlot) != 1
							|| (Game.itemFlags & 0x200 & ~2) != 0 || !a.ctrl.isFalling())) {
				int dist = Actor.approxMagnitude(a.posX - self.posX, a.posY - self.posY);
				if (!a.ctrl.isStunned() || dist <= 12288) {
					// With item 352, the held actor wins at once if within range, even over nearer
					// actors.
					if (Game.activeItem == 352 && dist <= 32768 && a == Game.heldActor) {
						return a;
					}
					if (dist > 0 && dist < bestDist && (markedOnly == 0 || (a.flags & 0x4000) == 16384)) {
						bestDist = dist;
						best = a;
					}
				}
			}
		}
		return best;
	}

	private void resetCharge() {
		setCharge(0);
		attackProgress = 0;
		lastTarget = null;
	}

	public final void drawChargeBar() {
		if (attackProgress <= 0) {
			return;
		}
		int x = (self.posX + 128 >> 8) - Sprite.viewState[0][13];
		int y = (self.posY + 128 >> 8) - Sprite.viewTop();
		int color;
		int textId;
		// lastTarget must be set whenever attackProgress is positive; resetCharge clears both.
		// Yellow (0xFFFF00) marks kind 3, green (0x00FF00) everything else.
		if (lastTarget.kind == 3) {
			color = 16776960;
			textId = 4346;
		} else {
			color = 65280;
			textId = 4345;
		}
		Game.drawProgress(attackProgress, x, y, color, textId);
	}

	private int computeSpeed() {
		short base = attackTable[carState][0];
		int speed = self.speed;
		int value = base * 3 / 2 + (Math.abs(velX + velY) << 8) / 724 & 0xffff;
		// accelTable holds three entries per carState, and the third caps the result. & 0xffff
		// binds looser than +, so the mask applies to the whole sum.
		int result = accelTable[carState * 3 + 2] < value ? accelTable[carState * 3 + 2] : value;
		if (state[11] == -1) {
			// Cuts the result to two thirds, e.g. 300 to 200.
			result = (result << 1) / 3;
		}
		return result;
	}

	// Interpolates between two table values by the current speed
	private int computeTurnRate() {
		short fast = attackTable[carState][2];
		short slow = attackTable[carState][3];
		short limit = speedTable2[carState][6];
		int speed = self.speed;
		if (speed < 0) {
			limit = speedTable2[carState][0];
		}
		// Runs from fast at speed == limit down to slow at speed 0. Example: fast 40, slow 20,
		// limit 100, speed 50 gives (50 << 8) / 100 = 128, then (128 * 20 + 128) >> 8 = 10, so 30.
		// A zero limit would divide by zero.
		return fast - ((limit - speed << 8) / limit * (fast - slow) + 128 >> 8);
	}

	// Convert a full-circle angle (0-255) to a 16-direction index (0-15)
	public static int angleToDirection(int i) {
		// Directions count down as the angle grows, each spanning 16 steps centred on its
		// multiple: angle 0 gives 0, 8 gives 15, 240 gives 1.
		return Math.min(16 - i / 16, 16 - (i + 8) / 16) & 15;
	}

	/**
	 * Maps a 16-direction index back to an angle, (256 - 16 * i) & 255, the reverse of
	 * angleToDirection: 0 gives 0, 1 gives 240, 4 gives 192.
	 */
	public static int snapAngle(int i) {
		int scaled = -(((i << 4) - 256 & 255) << 8);
		int lower = scaled + 128 >> 8;
		int upper = lower + 1;
		int snapped;
		if (scaled - (lower << 8) > (upper << 8) - scaled) {
			snapped = upper;
		} else {
			snapped = lower;
		}
		return snapped & 255;
	}

	private static void setFlash(int color) {
		flashAlpha = 255;
		flashColor = color;
	}

	// Advances the sway offsets; they fade out as swayTime runs down
	public final void updateSway() {
		if (swayTime <= 0) {
			return;
		}
		// Both offsets shrink linearly to zero as swayTime runs down. swayDuration is set together
		// with swayTime in startSway, so it is nonzero here.
		swayX = (Game.sin(swayPhase) * swayAmpX + 128 >> 8) * swayTime / swayDuration;
		int phase = -swayPhase & 0xff;
		swayY = (Game.sin(Game.phaseOffset - phase) * swayAmpY + 128 >> 8) * swayTime / swayDuration;
		// The phase moves 81 steps per update and wraps within 0-255.
		swayPhase += 81;
		swayPhase &= 0xff;
		swayTime -= Game.frameTime;
	}

	// Splits the strength into the two sway axes by facing direction and starts swaying
	private void startSway(int strength, int sideStrength) {
		int ampX;
		switch (self.direction) {
			case 0:
			case 8:
				ampX = strength;
				strength = sideStrength;
				break;
			case 1:
			case 7:
			case 9:
			case 15:
				ampX = strength * 3 / 4;
				strength /= 4;
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				// Both axes get half the strength.
				ampX = strength /= 2;
				break;
			case 3:
			case 5:
			case 11:
			case 13:
				ampX = strength / 4;
				strength = strength * 3 / 4;
				break;
			// Directions 4 and 12 land here: sideStrength goes to X and the full strength stays on
			// Y.
			default:
				ampX = sideStrength;
				break;
		}
		// The speed term is divided by the top speed before the shift, so it adds whole multiples
		// of 256. Example: speed 512 with a top speed of 512 gives 275 * 512 / 256 = 550, then 550
		// / 512 = 1, so 225 + 256 = 481. The result is never zero.
		int duration = 225 + ((275 * self.speed + 128 >> 8) / speedTable2[carState][6] << 8);
		swayAmpX = ampX;
		swayAmpY = strength;
		swayDuration = duration;
		swayTime = duration;
		swayPhase = Game.randomRange(0, 256);
		self.stopMotion();
		Game.addEffectAt(Actor.boundsX[0] + Actor.boundsW[0] + 2048, Actor.boundsY[1]);
		Game.addEffectAt(Actor.boundsX[0] - 2048, Actor.boundsY[1]);
	}

	public final boolean isIdle() {
		return (this.self.kind == 2 || this.self.kind == 3) && (this.carState == 0 || this.carState == 9
				|| this.carState == 10);
	}

	public final boolean isStunned() {
		return (this.self.kind == 2 || this.self.kind == 3) && this.carState == 12;
	}

	public final boolean isFalling() {
		return (this.self.kind == 2 || this.self.kind == 3) && this.carState == 11;
	}

	public final boolean isJumping() {
		return (this.self.kind == 2 || this.self.kind == 3) && this.carState == 13;
	}

	public final boolean isCasting() {
		return (this.self.kind == 2 || this.self.kind == 3) && this.carState == 14;
	}

	public final boolean isAttacking() {
		return (this.self.kind == 2 || this.self.kind == 3) && this.carState == 2;
	}

	public final boolean isDefending() {
		return (this.self.kind == 2 || this.self.kind == 3) && this.carState == 6;
	}

	private boolean isMoving() {
		return (this.self.kind == 2 || this.self.kind == 3) && (this.carState == 0 || this.carState == 1
				|| this.carState == 3 || this.carState == 4 ||
				this.carState == 5 || this.carState == 7 || this.carState == 8 || this.carState == 9
				|| this.carState == 10);
	}

	public final void restoreHealth() {
		// health and lifeTimer start equal, at 100 times column 8 of attackTable for the current
		// state.
		this.self.health = this.self.lifeTimer = (short) (100 * attackTable[this.carState][8]);
	}

	/**
	 * Folds states 2 and 3 into 1, and 5 into 4.
	 */
	public static int normalizeState(int i) {
		if (i == 2 || i == 3) {
			i = 1;
		}
		return i == 5 ? 4 : i;
	}

	private void drawAndTick() {
		if (Game.player != this.self || !Game.holdAnimations || this.animId < 81) {
			launchAt(this, this.animId, this.self.direction, this.animDir);
		}
		// cooldownTicks is static, so it drops by frameTime once for every unit ticked in a frame.
		cooldownTicks -= Game.frameTime;
		if (this.self == Game.player) {
			updateCamera();
		}
	}

	private void updateCamera() {
		Game.syncCamera();
		Sprite sprite = this.self.sprite;
		int x = (this.self.posX + 128 >> 8) - Sprite.viewState[0][13];
		int y = (this.self.posY + 128 >> 8) - Sprite.viewTop();
		int screenX = x;
		sprite.screenX = screenX;
		sprite.screenY = y;
	}

	private void handleInput(int[] cont) {
		this.applyDirection(cont, false);
	}

	private void applyDirection(int[] gamePad, boolean view) {
		if (!view && (Game.isKeyDown(3) || Game.isKeyDown(10))
				|| view && (Game.isKeyPressed(3) || Game.isKeyPressed(10))) {
			if (this.slots2[2] != null) {
				this.notifySquads(2);
			}
			gamePad[0] = -1;
			this.self.direction = 2;
		}
		if (!view && (Game.isKeyDown(4) || Game.isKeyDown(12))
				|| view && (Game.isKeyPressed(4) || Game.isKeyPressed(12))) {
			gamePad[0] = 1;
			if (this.slots2[0] != null) {
				this.notifySquads(0);
			}
			self.direction = 0;
		}
		if (Game.isKeyDown(1) || Game.isKeyDown(8)) {
			gamePad[1] = -1;
			self.direction = 1;
		}
		if (Game.isKeyDown(2) || Game.isKeyDown(14)) {
			gamePad[1] = 1;
			self.direction = 3;
		}
		if (Game.isKeyDown(7)) {
			gamePad[0] = -1;
			gamePad[1] = -1;
			self.direction = 1;
		}
		if (Game.isKeyDown(9)) {
			gamePad[0] = 1;
			gamePad[1] = -1;
			self.direction = 1;
		}
		if (Game.isKeyDown(13)) {
			gamePad[0] = -1;
			gamePad[1] = 1;
			self.direction = 3;
		}
		if (Game.isKeyDown(15)) {
			gamePad[0] = 1;
			gamePad[1] = 1;
			self.direction = 3;
		}
		// Second pass over the diagonals. On the first frame both axes are set, busy is still
		// false and the facing swings from the vertical to the side direction. On later frames
		// busy is true and the vertical facing from the first pass stays.
		if (Game.isKeyDown(7)) {
			gamePad[0] = -1;
			gamePad[1] = -1;
			if (!busy) {
				if (self.direction == 1) {
					self.direction = 2;
				} else {
					self.direction = 1;
				}
			}
		}
		if (Game.isKeyDown(9)) {
			gamePad[0] = 1;
			gamePad[1] = -1;
			if (!busy) {
				if (self.direction == 1) {
					self.direction = 0;
				} else {
					self.direction = 1;
				}
			}
		}
		if (Game.isKeyDown(13)) {
			gamePad[0] = -1;
			gamePad[1] = 1;
			if (!busy) {
				if (self.direction == 3) {
					self.direction = 2;
				} else {
					self.direction = 3;
				}
			}
		}
		if (Game.isKeyDown(15)) {
			gamePad[0] = 1;
			gamePad[1] = 1;
			if (!busy) {
				if (self.direction == 3) {
					self.direction = 0;
				} else {
					self.direction = 3;
				}
			}
		}
		// busy is static, so it is shared by every unit that calls this.
		if (gamePad[0] == 0 || gamePad[1] == 0) {
			busy = false;
		} else {
			busy = true;
		}
	}

	// Renders the left half of a filled ellipse into pix as a translucent shadow mask
	private static void makeShadow(Image img, Graphics g, int[] pix,
			int width, int height) {
		g.setColor(0);
		g.fillArc(0, 0, width, height, 0, 360);
		// Reads only the left half of the ellipse, so pix must hold at least width / 2 * height
		// values. Pixels left white become fully transparent; all others become translucent black.
		img.getRGB(pix, 0, width / 2, 0, 0, width / 2, height);
		for (int i = 0; i < pix.length; i++) {
			if (pix[i] != 0xffffffff) {
				pix[i] = 0x88000000;
			} else {
				pix[i] = 0xffffff;
			}
		}
	}

	public static void loadIcons() {
		icons[0] = null;
		icons[1] = null;
		icons[2] = null;

		Image offImg;
		Graphics offG;
		int off_w = 18;
		int off_h = 12;

		// 108 values fit the largest half-shadow, 9 by 12. The smaller shadows reuse the same
		// buffer and image.
		int[] pixelBuffer = new int[(off_w * off_h) >> 1];
		offImg = Image.createImage(off_w, off_h);
		offG = offImg.getGraphics();
		makeShadow(offImg, offG, pixelBuffer, off_w, off_h);
		icons[0] = Image.createRGBImage(pixelBuffer, off_w / 2, off_h,
				true);

		makeShadow(offImg, offG, pixelBuffer, off_w - 2, off_h - 1);
		icons[1] = Image.createRGBImage(pixelBuffer, (off_w - 2) / 2, off_h - 1,
				true);

		makeShadow(offImg, offG, pixelBuffer, off_w - 4, off_h - 2);
		icons[2] = Image.createRGBImage(pixelBuffer, (off_w - 4) / 2, off_h - 2,
				true);
	}

	private static void drawStatusBar(int x, int y, UnitController unit) {
		if ((unit.self.flags & 0x800000) != 8388608 && (unit.self.flags & 0x1000) != 4096) {
			boolean enemyAttack = Game.equippedSlot != -1 && (unit.self.flags & 0x800) == 2048
					&& (unit.self.flags & 0x800000) != 8388608
					&& (unit.self.flags & 0x1000) != 4096
					&& (Game.activeItem == 356 || Game.activeItem == 355 || Game.activeItem == 307
							|| Game.activeItem == 361);
			if (Game.player.ctrl.target == unit.self
					|| Game.player.ctrl.target2 == unit.self
					|| (unit.target == Game.player
							&& unit.state[3] == 9)
					|| (unit.target2 == Game.player
							&& unit.state[3] == 9)
					|| unit.isActiveState(false)
					|| (unit.self.flags & 0x20000000) != 0
					|| enemyAttack) {
				Model model = Game.hudModels[16];
				// lifeTimer must be nonzero. restoreHealth sets health and lifeTimer to the same
				// value, so this starts at 100.
				int percent = unit.self.health * 100 / unit.self.lifeTimer;
				Graphics g = Game.graphics;
				model.drawFrame(g, 156, x, y, 0, 0, 0);
				model.getFrameBounds(155, 0, Actor.clipBounds, 0);
				int barWidth = Actor.clipBounds[2] - Actor.clipBounds[0];
				// Hides barWidth - barWidth * percent / 80 on the left, so from 80 percent up the
				// bar shows full. Example: barWidth 40 at 50 percent hides 40 - 25 = 15.
				int clipX = barWidth - barWidth * percent / 80 + x + Actor.clipBounds[0];
				int clipY = y + Actor.clipBounds[1];
				int clipHeight = Actor.clipBounds[3] - Actor.clipBounds[1];
				Game.setClip(Game.graphics, clipX, clipY, barWidth << 1, clipHeight);
				if (unit.actionPhase > 0) {
					model.drawFrame(Game.graphics, 154, x, y, 0, 0, 0);
				} else if ((unit.self.flags & 0x20000000) == 0 && !enemyAttack && (unit.self.flags & 0x20) == 0) {
					model.drawFrame(Game.graphics, 187, x, y, 0, 0, 0);
				} else {
					model.drawFrame(Game.graphics, 155, x, y, 0, 0, 0);
				}
				Game.setClip(Game.graphics, 0, 0, Game.screenWidth, Game.screenHeight);
			}
		}
	}

	private static void drawTargetIcon(int x, int y, UnitController unit, int face) {
		if (unit.self.sprite.animIndex < 0) {
			return;
		}

		int left = x - icons[face].getWidth();
		int top = y - icons[face].getHeight() / 2;
		unit.iconWidth = icons[face].getWidth();
		unit.iconHalfHeight = icons[face].getHeight() / 2;

		Model model = unit.self.sprite.model;
		int frame = model.frameIndexOf(unit.self.sprite.animIndex, unit.self.sprite.frameIndex);
		int attachId = -1;
		int[] pos = null;
		if (unit.self.dead) {
			Game.attachCount = model.attachPointCount(frame);
			pos = Game.attachCount > 0 ? model.getAttachPoints(frame, Game.attachBuffer) : null;
		}
		if (pos != null) {
			int count = Game.attachCount;
			for (int i = 0; i < count; i++) {
				// Attach points come in pairs of an id and a value. The first pair whose value is
				// 0 is drawn in place of the shadow. Only dead units look them up.
				if (pos[(i << 1) + 1] == 0) {
					attachId = pos[i << 1];
					break;
				}
			}
		}
		if (attachId < 0) {
			Game.drawImage(icons[face], icons[face].getWidth(), icons[face].getHeight(), 0, left, top);
			Game.drawImage(icons[face], icons[face].getWidth(), icons[face].getHeight(), 2, x, top);
			return;
		}
		int index = model.animFrameStart[unit.self.sprite.animIndex] + unit.self.sprite.frameIndex;
		Game.effectModels[67].drawFrame(Game.graphics, attachId, x, y, model.frameTransforms[index], 0, 0);
	}
}
