/**
 * Each controller drives one actor through self, while mode, focusCar, leader, pendingTarget and
 * the tuning tables are static and shared by all controllers.
 */
final class UnitController implements Controller {
    private int auxCounter;
    private int auxLimit;
    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    public Actor target;
    public Actor target2;
    public Actor facing;
    public int moveAttempts;
    private int dirX;
    private int dirY;
    public Actor self;
    private static int maxAccel = 6656;
    private static int maxSpeed = 5632;
    public boolean brakeHeld = false;
    public static Actor pendingTarget = null;
    public Actor blocker;
    private static Actor altLock = null;
    private static Actor altTarget = null;
    private static boolean holdFlag = false;
    static boolean flagZ;
    private static int forcedAction = -1;
    private Actor[] slots2;
    private static byte[] slotOrder = {0, 2, 1, 3};
    private static int[] scratchCoords = new int[3];
    private static boolean chainActive = false;
    static Actor focusCar = null;
    static Actor farTarget;
    public static short[][] speedTable2 = new short[15][7];
    private static short[][] frameTable = new short[15][7];
    int carState = 3;
    int accel = 0;
    private static boolean attackFlag;
    public int actionDelay;
    private byte followState = -1;
    private int savedState;
    private int dropTimer;
    private int anchorX2;
    private int anchorY2;
    private int blockedDir;
    static int aiLevel;
    static boolean enabled = true;
    private static Snapshot bufA = new Snapshot();
    private static Snapshot bufB = new Snapshot();
    static int attackStage = -1;
    static Actor leader;
    private static Actor[] actorCache = null;
    static Snapshot[] buffers = new Snapshot[32];
    int hasLeft;
    int hasRight;
    Actor nextTarget;
    static UnitController current;
    private static SharedData sharedData;
    private static int attackProgress;
    Actor carriedItem;
    public int ghostTime;
    private int baseSpeed;
    private static int flashAlpha;
    private static int moveDir;
    private static int resetFlag;
    public static int mode = 0;
    public static boolean attackPending = false;
    public static boolean chainPending = false;
    private int animId;
    private int animDir;
    public static int lastCommand = -1;
    private int baseTick;
    private int altBaseTick;
    public int controlType;

    private void resolveTerrain() {
        this.moveAttempts = 0;
        UnitController.forcedAction = -1;
        // -25 clears flag bits 0x8 and 0x10 and leaves the others as they are.
        this.self.flags &= -25;
        int[] array = {0, 0};
        this.applyDirection(array, false);
        if (array[0] == 0 && array[1] == 0) {
            launchAt(this, 28, this.self.direction, -1);
        } else {
            launchAt(this, 27, this.self.direction, -1);
        }
        this.blocker = null;
        if (array[0] != 0 || array[1] != 0) {
            this.animId = getAnimIndex(this.self);
            this.animDir = -1;
            this.walkTowards(array[0], array[1]);
            // Adding 128 before the shift by 8 rounds a position to the nearest 256-unit tile: 383
            // gives tile 1, 384 gives tile 2.
            Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        } else {
            if (this.animId != 0 && this.animId != 0) {
                this.animDir = -1;
                this.animId = 0;
                if ((Game.tick & 0x1) == 0x0) {
                    this.animId = 0;
                    this.animDir = 1;
                }
            }
            if (this.animId == 0 && this.self.sprite.isAnimating()) {
                this.animDir = -1;
                this.animId = 0;
            }
            this.blockedDir = -1;
            this.self.idleTicks = 0;
        }
        Game.updateCamera();
        // leader is dereferenced without a check, so it must be set whenever this runs.
        leader.posX = this.self.posX;
        leader.posY = this.self.posY - 2048;
        leader.baseLevel = this.self.baseLevel;
        if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
            // The leader becomes the item handed to setState(6), which refuses it unless its kind
            // is 2 or 3.
            this.carriedItem = leader;
            this.setState(6);
        }
        if (Game.isKeyDown(6) && UnitController.enabled && !Game.inputLocked) {
            this.setState(0);
        }
    }
    public final void setState(final int newMode) {
        if (newMode == UnitController.mode) {
            return;
        }
        // Leaving mode 11 clears attackProgress, except when the move is into mode 6.
        if (UnitController.mode == 11 && newMode != 11 && newMode != 6) {
            UnitController.attackProgress = 0;
        }
        // Leaving the detached camera modes 4, 5 and 7 puts the camera back on this actor and
        // stops any scrolling.
        if (UnitController.mode == 5 || UnitController.mode == 4 || UnitController.mode == 7) {
            Game.cameraDetached = false;
            Game.moveCameraTo(this.self.posX, this.self.posY);
            Game.scrollX = 0;
            Game.scrollY = 0;
            Game.scrollSpeedX = 0;
            Game.scrollSpeedY = 0;
        }
        this.self.sprite.setAnimation(0);
        // lastCommand takes the mode being left before the switch runs, so every case that tests
        // lastCommand is asking which mode it came from. Everything up to the switch runs even
        // when a case later returns, so a refused change still resets the sprite animation, the
        // fade and lastCommand.
        UnitController.lastCommand = UnitController.mode;
        Game.overlayShown = false;
        Game.hudVisible = true;
        Game.fadeTime = 500;
        Game.fadeDir = -1;
        if (UnitController.mode == 19) {
            UnitController.leader.posX = this.self.posX;
            UnitController.leader.posY = this.self.posY - 2048;
            // The leader is tried 2048 units above, then level with this actor, then 2048 below,
            // keeping the first spot whose masked tile height matches baseLevel. The last spot is
            // kept whether it matches or not.
            if ((Game.tileHeight(Game.tileAt(UnitController.leader.posX + 128 >> 8, UnitController.leader.posY + 128 >> 8)) & 0xFFFFFF1F) != this.self.baseLevel) {
                UnitController.leader.posY = this.self.posY;
                if ((Game.tileHeight(Game.tileAt(UnitController.leader.posX + 128 >> 8, UnitController.leader.posY + 128 >> 8)) & 0xFFFFFF1F) != this.self.baseLevel) {
                    UnitController.leader.posY = this.self.posY + 2048;
                    Game.tileHeight(Game.tileAt(UnitController.leader.posX + 128 >> 8, UnitController.leader.posY + 128 >> 8));
                    final int baseLevel = this.self.baseLevel;
                }
            }
            UnitController.attackStage = -1;
            UnitController.lastCommand = 0;
        }
        switch (newMode) {
            case 9: {
                resetAim();
                this.brakeHeld = false;
                break;
            }
            case 7: {
                this.state[16] = 0;
                this.state[17] = 0;
                this.state[18] = 0;
                if (this.self.direction == 2) {
                    this.self.sprite.setAnimation(2);
                    break;
                }
                break;
            }
            case 3: {
                Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                break;
            }
            case 0: {
                leader = null;
                resetSharedTarget();
                if (this.countSlots() == 0) {
                    this.target = null;
                }
                if (UnitController.lastCommand == 4 || UnitController.lastCommand == 5) {
                    Game.cameraDetached = false;
                    Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                    Game.snapCameraTo(this.self.posX, this.self.posY);
                    Game.updateView();
                } else if (UnitController.lastCommand == 6) {
                    // Turns the 4-step direction into the opposite 16-step heading: direction 1
                    // gives 4 + 8 = 12, and direction 2 gives 16 & 0xF = 0.
                    final int n11 = (this.self.direction << 2) + 8 & 0xF;
                    if (this.target2 != null && this.target2.health > 0) {
                        Game.cameraMode = 8;
                        if (!Game.cutsceneActive && !this.self.isSmall) {
                            this.moveAlong(n11);
                        }
                        this.target2.flags &= -5;
                        Game.lockIndex = 0;
                    } else {
                        Game.cameraMode = 8;
                        Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                        Game.cameraSnap = 1;
                    }
                    final Actor self = this.self;
                    self.direction &= 0x3;
                    this.target2 = null;
                }
                if (Game.previousPlayer == this.self) {
                    Game.player = this.self;
                    // Control is back on foot, so a 16-step heading is cut back to the 4-step
                    // range.
                    if (this.self.direction >= 4) {
                        this.self.direction /= 4;
                    }
                    if (this.self.direction < 0) {
                        this.self.direction = 0;
                    }
                }
                int ht = Game.tick;
                this.animId = 0;
                final Actor self2 = this.self;
                self2.direction &= 0x3;
                this.animDir = -1;
                break;
            }
            case 13: {}
            case 12: {}
            case 1: {
                break;
            }
            case 5: {
                if (this.state[0] == 0) {
                    return;
                }
                if (UnitController.lastCommand == 4) {
                    Game.cameraDetached = false;
                    Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                    break;
                }
                break;
            }
            case 4: {
                Game.cameraDetached = false;
                Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                Game.cameraMode = 8;
                break;
            }
            case 8: {
                resetAim();
                this.brakeHeld = false;
                break;
            }
            case 2: {
                // If a drop is already running, a horizontal-only push gets a vertical part of the
                // same size, so the launch is always diagonal.
                if (this.dropTimer != -1 && this.dirX != 0 && this.dirY == 0) {
                    this.dirY = Math.abs(this.dirX);
                }
                if (this.dirX == 0 || this.dirY == 0) {
                    this.self.velX = UnitController.maxAccel >> 1;
                    this.self.velY = 3 * UnitController.maxSpeed;
                } else {
                    this.self.velX = (int)((long)(UnitController.maxAccel >> 1) * Game.sine(32) + 128L >> 8) << 1;
                    this.self.velY = (int)((long)UnitController.maxSpeed * Game.sine(Game.fullTurn - 32) + 128L >> 8) << 1;
                }
                if (this.dropTimer == -1) {
                    this.anchorX2 = this.self.posX;
                    this.anchorY2 = this.self.posY;
                }
                // The magnitudes above are positive; multiplying by dirX and dirY supplies the
                // sign, and a zero axis stops that axis.
                this.self.velX *= this.dirX;
                this.self.velY *= this.dirY;
                this.animId = this.savedState;
                this.animDir = 1;
                Game.playSound(2, 46, false);
                break;
            }
            case 6: {
                resetFlag = 0;
                this.target2 = this.carriedItem;
                // Only kinds 2 and 3 can be taken over; anything else leaves mode unchanged.
                if (this.target2 == null || (this.target2.kind != 2 && this.target2.kind != 3)) {
                    return;
                }
                resetSharedTarget();
                // mode is set to 6 before the rest of the case runs, so the calls below already
                // see mode 6.
                UnitController.mode = 6;
                // The shared buffers, angle, attack frame and position are set up only for a
                // target in carState 13. With a leader, the attack starts at stage 2, and without
                // one at stage 0.
                if (this.target2.ctrl.carState == 13) {
                    bufA.set(Game.snapshots[15]);
                    bufB.set(Game.snapshots[15]);
                    // The player's 4-step direction is scaled to the 16-step heading, so direction
                    // 3 becomes 12.
                    this.target2.direction = (byte)(Game.player.direction << 2);
                    this.target2.angle = snapAngle(this.target2.direction) << 8;
                    if (UnitController.leader == null) {
                        UnitController.attackStage = 0;
                        setFrame(this.target2, 112, -1, true);
                    } else {
                        UnitController.attackPending = true;
                        setFrame(this.target2, 116, 1, true);
                        UnitController.attackStage = 2;
                    }
                    UnitController.leader = null;
                    UnitController.chainPending = false;
                    this.target2.posX = Game.player.posX;
                    this.target2.posY = Game.player.posY;
                }
                UnitController.focusCar = this.target2;
                // previousPlayer remembers who had control; case 0 hands control back only when
                // this actor is that previous player.
                Game.previousPlayer = Game.player;
                Game.player = UnitController.focusCar;
                // Clears flag bit 0x2000 on this actor.
                this.self.flags &= 0xFFFFDFFF;
                UnitController.farTarget = UnitController.focusCar;
                Game.cameraMode = 1;
                Game.snapCameraTo(UnitController.focusCar.posX, UnitController.focusCar.posY);
                Game.updateView();
                Game.clearInput();
                Game.hudVisible = false;
                Game.cameraLocked = true;
                Game.fadeTime = 500;
                Game.fadeDir = 1;
                Game.selectTheme(Game.themeId);
                Game.refreshHud();
                Game.refreshMap();
                if (Game.missionId != -1) {
                    for (Actor next = Actor.headObject; next != null; next = next.next) {
                        // During a mission, every actor whose state[3] is 3 is pointed at the new
                        // focus car.
                        if (next.ctrl != null && next.ctrl.state[3] == 3) {
                            next.ctrl.issueCommand(2, this.target2);
                        }
                    }
                } else if (Game.tutorialStage == 1 && (Game.player.ctrl.carState == 10 || Game.player.ctrl.carState == 0 || Game.player.ctrl.carState == 9)) {
                    Game.showMessage(5766, 10, 60, -1);
                }
                UnitController.focusCar.ctrl.accel = 0;
                UnitController.focusCar.ctrl.ghostTime = 0;
                if (!UnitController.focusCar.ctrl.isAttacking() && !UnitController.focusCar.ctrl.isDefending() && !UnitController.focusCar.ctrl.isStunned() && Game.inventory[4] > 0 && isUnlocked(4) && (Game.missionId == -1 || Game.missionPhase == 0 || this.state[0] == 4)) {
                    UnitController.focusCar.ctrl.state[0] = 4;
                }
                break;
            }
            case 19: {
                this.state[0] = 0;
                Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                Game.snapCameraTo(this.self.posX, this.self.posY);
                Game.updateView();
                Game.refreshMap();
                break;
            }
            case 10: {
                Game.pauseMenu = true;
                // Centres a 48-pixel square on screen.
                final int n12 = (Game.screenWidth - 48) / 2;
                final int n13 = (Game.screenHeight - 48) / 2;
                Game.loadIcon(this.state[0], 5);
                Game.loadIcon(this.state[0], 4);
                Game.openWindow(n12, n13, 100, 100);
                break;
            }
            case 11: {
                if (UnitController.lastCommand == 4 || UnitController.lastCommand == 5) {
                    Game.cameraMode = 8;
                    Game.cameraDetached = false;
                    Game.focusTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                }
                this.carriedItem = this.findTarget();
                if (this.carriedItem != null) {
                    UnitController.mode = 11;
                    UnitController.attackProgress = 0;
                    Game.clearInput();
                }
                return;
            }
            // Unknown modes, and cases 5, 6 and 11 when they return early, skip both the closing
            // of the mode 10 window and the final mode assignment, so mode keeps its old value.
            default: {
                return;
            }
        }
        // mode still holds the old value here, so this closes the window only when leaving mode
        // 10.
        if (UnitController.mode == 10 && UnitController.mode != newMode) {
            Game.closeWindow();
        }
        // No start animation is launched on a return from mode 4 or 5 to 0, on the step from 6 to
        // 9, or while animations are frozen.
        if ((newMode != 0 || (UnitController.lastCommand != 4 && UnitController.lastCommand != 5)) && (newMode != 9 || UnitController.lastCommand != 6) && !Game.animationsFrozen) {
            launchAt(this, this.animId, this.self.direction, this.animDir);
        }
        UnitController.mode = newMode;
    }
    private void updateTargets() {
        final Actor target2 = this.target2;
        this.target2 = pickTarget(this.self, false, false);
        if (this.target2 == null) {
            return;
        }
        // A new pick resets the bar timer. Picking the same actor again tries the other pick mode,
        // so repeated calls can move to the next candidate.
        if (target2 != this.target2) {
            this.baseTick = 0;
            if (this.target2 != null) {
                this.target2.resetBarHeight();
            }
        } else {
            final Actor pickTarget;
            if ((pickTarget = pickTarget(this.self, true, false)) != null) {
                this.target2 = pickTarget;
                this.baseTick = 0;
                this.target2.resetBarHeight();
            }
        }
        if (this.target2 == null) {
            return;
        }
        if (this.state[0] != 3 && this.state[0] != 5) {
            return;
        }
        final Actor pendingTarget;
        pendingTarget = UnitController.pendingTarget;
        // pendingTarget is static and is overwritten, with null too, before the check, so a failed
        // pick clears it for every controller.
        if ((UnitController.pendingTarget = pickTarget(this.self, true, false)) == null) {
            return;
        }
        if (pendingTarget != UnitController.pendingTarget) {
            this.altBaseTick = 0;
            if (UnitController.pendingTarget != null) {
                UnitController.pendingTarget.resetBarHeight();
            }
        } else {
            final Actor pickTarget2;
            if ((pickTarget2 = pickTarget(this.self, false, true)) != null) {
                UnitController.pendingTarget = pickTarget2;
                this.altBaseTick = 0;
                UnitController.pendingTarget.resetBarHeight();
            }
        }
    }
    /**
     * Releases every kind-4 follower that is not already released and does not have flag 0x20,
     * giving it command n, then empties all four slots. slots2 must hold at least four entries.
     */
    private void releaseGrabs(final int n) {
        for (Actor actor = Actor.headObject; actor != null; actor = actor.next) {
            if (actor.ctrl == null) {}
            else if (actor.kind != 4) {}
            else if (actor.ctrl.followState == 0) {}
            else if ((actor.flags & 0x20) != 0x0) {}
            else {
                actor.ctrl.followState = 0;
                actor.ctrl.facing2 = -1;
                actor.ctrl.target = null;
                actor.ctrl.issueCommand(n, null);
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (this.slots2[i] != null) {
                (this.slots2[i]).ctrl.followState = 0;
                (this.slots2[i]).ctrl.target = null;
                this.slots2[i] = null;
            }
        }
    }
    private void stepSpeed(int step) {
        if (step > 0) {
            if (this.self == UnitController.focusCar && UnitController.focusCar.idleTicks < 500) {
                if (UnitController.focusCar.ctrl.isStunned() || UnitController.focusCar.ctrl.isFalling() || UnitController.focusCar.ctrl.isCasting() || UnitController.focusCar.ctrl.isJumping()) {
                    if (UnitController.focusCar.ctrl.isStunned() || UnitController.focusCar.ctrl.isJumping()) {
                        Game.playSound(1, 48, false);
                    } else if (UnitController.focusCar.ctrl.isCasting()) {
                        Game.playSound(1, 49, false);
                    }
                } else {
                    Game.playSound(1, 50, false);
                }
            }
            // flashAlpha bits block input: 0x4 blocks speeding up, 0x8 slowing down, 0x1 turning
            // with negative n and 0x2 turning with positive n.
            if ((UnitController.flashAlpha & 0x4) != 0x4) {
                if (this.state[11] == 0) {
                    this.state[11] = 1;
                }
                // state[11] is the step index into speedTable2[carState]: -1 below neutral, 0
                // neutral, 1 to 5 upward. n reads one column ahead. Step 5 gives n 6, the last of
                // the 7 columns.
                int n = this.state[11] + 1;
                int n2 = 0;
                int n3 = 0;
                if (n > 1) {
                    // The rate is the speed gap to the next column spread over frameTable frames,
                    // so frameTable must be non-zero for every column used. For example, with
                    // accelRate 10, columns 100 and 300 and 50 frames, the rate is 10 * 200 / 50 =
                    // 40.
                    n3 = Game.accelRate * (UnitController.speedTable2[this.carState][n] - UnitController.speedTable2[this.carState][n - 1]) / UnitController.frameTable[this.carState][n];
                } else {
                    n2 = Game.accelRate * (0 - UnitController.speedTable2[this.carState][n]) / -UnitController.frameTable[this.carState][n];
                }
                // Climbing out of step -1 runs toward column 1 and settles in neutral once it gets
                // there.
                if (this.state[11] == -1) {
                    this.self.idleTicks += n2 * Game.frameTime + 128 >> 8;
                    if (this.self.idleTicks >= UnitController.speedTable2[this.carState][n + 1]) {
                        this.self.idleTicks = UnitController.speedTable2[this.carState][n + 1];
                        this.state[11] = 0;
                    }
                    resetFlag = 0;
                    return;
                }
                // Adding 128 before the shift rounds to the nearest unit. A rate of 40 with a
                // factor of 64 gives (2560 + 128) >> 8 = 10.
                this.self.idleTicks += n3 * Tuning.computeBonus(this) + 128 >> 8;
                if (this.self.idleTicks >= UnitController.speedTable2[this.carState][n]) {
                    // The step rises only while attackFlag is set and the step is below 5;
                    // otherwise speed is held at the current column.
                    if (this.state[11] >= 5 || !UnitController.attackFlag) {
                        this.self.idleTicks = UnitController.speedTable2[this.carState][n];
                        return;
                    }
                    final byte[] state = this.state;
                    final int n4 = 11;
                    ++state[n4];
                }
                return;
            }
        } else if ((UnitController.flashAlpha & 0x8) != 0x8) {
            if (this.state[11] == 0) {
                this.state[11] = -1;
            }
            int n5 = this.state[11] + 1;
            int n6 = 0;
            int n7 = 0;
            if (n5 > 1) {
                n6 = Game.accelRate * (UnitController.speedTable2[this.carState][n5] - UnitController.speedTable2[this.carState][n5 - 1]) / UnitController.frameTable[this.carState][n5];
            } else {
                n7 = Game.accelRate * (0 - UnitController.speedTable2[this.carState][n5]) / UnitController.frameTable[this.carState][n5];
            }
            if (UnitController.focusCar != null && UnitController.focusCar.ctrl.isJumping() && UnitController.focusCar == this.self) {
                // While the focus car is jumping, the slowdown rate comes from frameTable alone
                // rather than from the gap between columns.
                n6 = Game.accelRate * UnitController.frameTable[this.carState][n5] / 1000;
            }
            if (this.state[11] == -1 || (this.state[11] == 0 && this.self.idleTicks == 0)) {
                this.self.idleTicks += n7 * Tuning.computeBonus(this) + 128 >> 8;
                if (this.self.idleTicks <= UnitController.speedTable2[this.carState][0]) {
                    this.self.idleTicks = UnitController.speedTable2[this.carState][0];
                }
                this.state[11] = -1;
                return;
            }
            if (UnitController.aiLevel == 2 && UnitController.focusCar == this.self) {
                // At aiLevel 2 the focus car slows at twice the normal rate.
                this.self.idleTicks -= 2 * (n6 * Game.frameTime + 128 >> 8);
            } else {
                this.self.idleTicks -= n6 * Game.frameTime + 128 >> 8;
            }
            if (this.self.idleTicks < 0) {
                this.self.idleTicks = 0;
            }
            // Reaching the lower column drops one step, so repeated calls walk the speed down
            // through the table to neutral.
            if (n5 > 0 && this.self.idleTicks <= UnitController.speedTable2[this.carState][n5 - 1]) {
                this.self.idleTicks = UnitController.speedTable2[this.carState][n5 - 1];
                final byte[] state2 = this.state;
                final int n8 = 11;
                --state2[n8];
                return;
            }
            return;
        }
    }
    private void applyTurnInput(final int n) {
        UnitController.moveDir = n;
        // Releasing the turn input clears ghostTime and accel. actionDelay is cleared only while
        // attacking or stunned.
        if (n == 0) {
            if (this.isAttacking() || this.isStunned()) {
                this.actionDelay = 0;
            }
            if (this.ghostTime == 0) {
                return;
            }
            final int ghostTime = this.ghostTime;
            this.ghostTime = 0;
            this.accel = 0;
            return;
        } else {
            // Steering against the current sign drops the built-up turn at once and takes the
            // facing from the sprite.
            if (this.ghostTime != 0 && this.ghostTime > 0 != n > 0) {
                this.ghostTime = 0;
                // Re-derive the facing from the sprite heading
                int heading = this.self.sprite.heading & 0xF;
                if (this.hasLeft != 0 && this.hasRight != 0) {
                    heading = heading - 1 & 0xF;
                }
                this.self.direction = (byte)heading;
                this.self.angle = snapAngle(this.self.direction) << 8;
            }
            if (this.controlType != 1) {
                // The idleTicks check also keeps the accel division below from dividing by zero; a
                // stopped actor does not turn.
                if (n < 0 && this.self.idleTicks != 0 && (UnitController.flashAlpha & 0x1) != 0x1) {
                    if (this.isAttacking()) {
                        this.actionDelay = 16;
                    }
                    this.ghostTime -= this.computeRate();
                    this.baseSpeed = this.computeSpeed();
                    // ghostTime stays within plus or minus baseSpeed, which is recomputed on every
                    // call.
                    if (this.ghostTime <= -this.baseSpeed) {
                        this.ghostTime = -this.baseSpeed;
                    }
                    // For example, ghostTime 10 at idleTicks 512 gives 4 * 2560 / 512 = 20.
                    this.accel = 4 * (this.ghostTime << 8) / this.self.idleTicks;
                }
                if (n > 0 && this.self.idleTicks != 0 && (UnitController.flashAlpha & 0x2) != 0x2) {
                    if (this.isAttacking()) {
                        this.actionDelay = 32;
                    }
                    this.ghostTime += this.computeRate();
                    this.baseSpeed = this.computeSpeed();
                    if (this.ghostTime >= this.baseSpeed) {
                        this.ghostTime = this.baseSpeed;
                    }
                    this.accel = 4 * (this.ghostTime << 8) / this.self.idleTicks;
                }
            }
        }
        // The turn branch reaches this point, so focusCar must be non-null whenever n is non-zero.
        if (UnitController.focusCar.ctrl.isStunned()) {
            Game.playSound(1, 48, false);
            return;
        }
        if (UnitController.focusCar.ctrl.isCasting()) {
            Game.playSound(1, 49, false);
            return;
        }
        if (UnitController.focusCar.ctrl.isJumping()) {
            Game.playSound(1, 32, false);
        }
    }
}
