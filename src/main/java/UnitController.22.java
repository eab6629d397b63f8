/**
 * Drives one Actor, self, through the input-driven combo, dash, grab and follow behaviour, one
 * frame per tickBehavior call.
 */
final class UnitController implements ScreenMetrics {

    private int tileIndex;

    private int lastTileX;

    private int lastTileY;

    /**
     * state[16] selects the behaviour case, state[17] is the combo step, and state[18] counts hits
     * since the last hold. state[3] is read on other units' controllers as their own state.
     */
    final byte[] state = new byte[23];

    final short[] speeds = new short[4];

    public Actor target;

    public Actor facing;

    public Actor self;

    public Actor blocker;

    private static Actor pendingTarget2 = null;

    static boolean autoMode;

    private static int drawOffsetY;

    private static int drawOffsetX;

    private Actor[] slots2;

    private static int[] counters = new int[3];

    private static short[][] frameTable = new short[15][7];

    static Actor focus = null;

    private boolean braking;

    private int fearTimer;

    public boolean canFlee = false;

    private Actor followTarget;

    /**
     * Starts at −1. It is set to 4 while a grab holds the unit and to 1 when the grab times out.
     */
    private byte followState = -1;

    private byte facing2;

    int idleTicks = 0;

    private int targetX2;

    private int targetY2;

    private boolean actionPending = false;

    private static Actor[] cars = null;

    static Sprite[] sprites = new Sprite[32];

    private static PathFinder renderer;

    private int aimX = 0;

    private int aimY = 0;

    private boolean attackQueued;

    /**
     * Static, so one cooldown is shared by all controllers.
     */
    private static int cooldown2;

    private static int timeout;

    private static int stride = 3;

    private Actor queuedTarget;

    /**
     * The number of hits before the target is held; it is re-rolled with randomRange(2, 6).
     */
    private static int repeatLimit = 2;

    public static boolean blocked = false;

    private int animId;

    private int animDir;

    /**
     * Three entries per combo step, starting at step × stride (step 2 reads 6, 7, 8): [0] is the
     * wait before the hit, [1] is the hold after it, also added to the target's fearTimer, and [2]
     * is the lunge distance in unscaled units.
     */
    public static short[] speedTable;

    // Runs one frame of the behaviour state machine selected by state[16].
    private void tickBehavior() {
        int holdTotal = 0;
        // cooldown2 runs down every frame except at combo step 3. It is clamped at 0, so "<= 0"
        // means expired.
        if (this.state[17] != 3) {
            cooldown2 -= Game.frameTime;
        }
        if (cooldown2 <= 0) {
            cooldown2 = 0;
        }
        if (this.target != null) {
            this.self.direction = (byte) (this.countTiles(this.target.x, this.target.y) / 4);
            // Targets with bit 0x20 whose controller state[3] is 7 are dropped, and behaviour
            // returns to idle.
            if ((this.target.flags & 0x20) == 32) {
                if (this.target.controller.state[3] == 7) {
                    this.target = null;
                    this.state[16] = 0;
                }
            }
        }
        switch (this.state[16]) {
            case 0: {
                this.state[17] = 0;
                if (Game.isKeyPressed(3) || Game.isKeyPressed(10)) {
                    if (this.slots2[2] != null) {
                        // notifySquads is called only when slots2 holds an entry for that
                        // direction and self isn't already facing it.
                        if (this.self.direction != 2) {
                            this.notifySquads(2);
                        }
                    }
                    this.self.sprite.setFlip(0);
                    this.setState(0);
                }
                if (Game.isKeyPressed(4) || Game.isKeyPressed(12)) {
                    if (this.slots2[0] != null) {
                        if (this.self.direction != 0) {
                            this.notifySquads(0);
                        }
                    }
                    this.self.sprite.setFlip(0);
                    this.setState(0);
                }
                if (Game.isKeyPressed(1) || Game.isKeyPressed(8) || Game.isKeyPressed(2) || Game.isKeyPressed(14)) {
                    this.self.sprite.setFlip(0);
                    this.setState(0);
                }
                if (Game.isKeyPressed(11)) {
                    if (this.target != null) {
                        if (this.state[17] == 3) {
                            if (this.target.health > 0) {
                                if ((this.target.flags & 0x400) != 1024) {
                                    this.state[16] = 6;
                                    timeout = 3000;
                                    break;
                                }
                            }
                        }
                    }
                }
                // holdTotal sums the hold times of keys 11 and 5. Below 10 with neither key
                // pressed, 117 plays and no attack starts.
                holdTotal = Game.keyHoldTime[11] + Game.keyHoldTime[5];
                if (!Game.isKeyPressed(11) && !Game.isKeyPressed(5) && holdTotal < 10) {
                    this.launchAt(this, 117, this.self.direction, -1);
                } else {
                    repeatLimit = Game.randomRange(2, 6);
                    // Retarget when the target is self, missing, dead or in status 6.
                    if (this.target == this.self || this.target == null || this.target.health <= 0 || this.target.status == 6) {
                        this.target = this.pickTarget(this.self, false, false);
                    }
                    if (this.target != null && this.target.controller.followState == 4) {
                        break;
                    }
                    // 30 counts as out of range, so the blocker is cleared when no distance is
                    // computed.
                    int leaderDistance = 30;
                    if (this.target == null) {
                        if (this.blocker != null) {
                            // + binds tighter than >>, so this is (dx + 128) >> 8, the offset
                            // rounded from 8-bit fixed point. For example, dx = 7808 gives 31. The
                            // result is compared with 30 as a range limit.
                            leaderDistance = computeAngle(this.blocker.x - Game.cameraTarget.x + 128 >> 8, this.blocker.y - Game.cameraTarget.y + 128 >> 8);
                        }
                        if (leaderDistance >= 30) {
                            this.blocker = null;
                        }
                    } else {
                        this.blocker = null;
                    }
                    if (this.target == null && this.blocker != null) {
                        if (leaderDistance < 30) {
                            this.followLeader();
                            break;
                        }
                    }
                    if (this.target == null) {
                        // With no target, a tap (holdTotal ≤ 1) while inputLock is nonzero swings
                        // at nothing unless a movement key is pressed; otherwise 117 plays.
                        if (holdTotal <= 1 && Game.inputLock != 0) {
                            if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                if (!Game.isKeyPressed(14)) {
                                    this.state[16] = 1;
                                    cooldown2 = 500;
                                    this.animId = 118;
                                    this.animDir = 1;
                                    this.launchAt(this, this.animId, this.self.direction, this.animDir);
                                    this.idleTicks = 0;
                                    // state[16] is set to 1 first, so the nested call runs case 1
                                    // in this same frame. It also decrements cooldown2 again and
                                    // repeats the closing collision checks.
                                    this.tickBehavior();
                                }
                            }
                        } else {
                            this.launchAt(this, 117, this.self.direction, -1);
                        }
                    } else {
                        // Targets more than 2 above self, or in status 2 or 3, are dropped, and
                        // following the leader or an empty swing is tried instead.
                        if (this.target.z > this.self.z + 2 || this.target.status == 2 || this.target.status == 3) {
                            this.target = null;
                            if (this.blocker != null) {
                                if (computeAngle(this.blocker.x - Game.cameraTarget.x + 128 >> 8, this.blocker.y - Game.cameraTarget.y + 128 >> 8) < 30) {
                                    this.followLeader();
                                    break;
                                }
                            }
                            if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                if (!Game.isKeyPressed(14)) {
                                    this.state[16] = 1;
                                    cooldown2 = 500;
                                    this.animId = 118;
                                    this.animDir = 1;
                                    this.launchAt(this, this.animId, this.self.direction, this.animDir);
                                    this.idleTicks = 0;
                                    this.tickBehavior();
                                }
                            }
                            break;
                        } else {
                            // The cost is rounded from 8-bit fixed point. Up to 30 starts the
                            // combo, and up to 70 starts a dash at unmarked targets. Beyond that,
                            // a short hold swings at nothing and a long hold switches to case 8.
                            int targetDistance = (this.costTo(this.target) + 128) >> 8;
                            if (targetDistance <= 30) {
                                if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
                                    if (Game.inputLock == 0) {
                                        if (this.blocker != null) {
                                            if (this.target.controller.state[3] != 8) {
                                                if (this.target.controller.state[3] != 41) {
                                                    this.target = null;
                                                    this.followLeader();
                                                    break;
                                                }
                                            }
                                        }
                                        if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                            if (!Game.isKeyPressed(14)) {
                                                // The tile is read in the attacker's column, one row
                                                // below the target's. Masking with ~0xe0 clears bits
                                                // 5 to 7, and the rest is compared with z as a
                                                // height.
                                                int tile = Game.tileFlags(Game.tileAt((this.self.x + 128) >> 8, ((this.target.y + 128) >> 8) + 1));
                                                this.state[16] = 1;
                                                cooldown2 = 500;
                                                // 0x400-marked targets start at step 6, animation
                                                // 136.
                                                if ((this.target.flags & 0x400) == 1024) {
                                                    this.state[17] = 6;
                                                    this.animId = 136;
                                                } else {
                                                    this.animId = 118;
                                                }
                                                this.launchAt(this, this.animId, this.self.direction, 1);
                                                this.idleTicks = 0;
                                                // The attacker is placed 6144 (24 units) on its own
                                                // side of the target, and returns to prevX when that
                                                // spot is blocked at its z.
                                                if (this.target.x < this.self.x) {
                                                    this.self.sprite.setFlip(2);
                                                    this.self.x = this.target.x + 12 * 512;
                                                    if (Game.isBlocked(((this.self.x + 128) >> 8), ((this.self.y + 128) >> 8), this.self.z, 2)) {
                                                        this.self.x = this.self.prevX;
                                                    }
                                                } else {
                                                    this.self.sprite.setFlip(0);
                                                    this.self.x = this.target.x - 12 * 512;
                                                    if (Game.isBlocked(((this.self.x + 128) >> 8), ((this.self.y + 128) >> 8), this.self.z, 2)) {
                                                        this.self.x = this.self.prevX;
                                                    }
                                                }
                                                // y is snapped to 256 below the target only when the
                                                // tile height is within 1 of the attacker's z, or
                                                // the tile is passable; otherwise the attack falls
                                                // back to idle.
                                                if (((tile & ~0xe0) >= this.self.z - 1 && (tile & ~0xe0) <= this.self.z + 1) || Game.isPassable(tile)) {
                                                    this.self.y = this.target.y + 8 * 32;
                                                } else {
                                                    this.state[16] = 0;
                                                    this.animId = 0;
                                                    this.animDir = -1;
                                                    this.launchAt(this, this.animId, this.self.direction, this.animDir);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (targetDistance <= 70 && (this.target.flags & 0x400) != 1024) {
                                if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
                                    if (Game.inputLock == 0) {
                                        if (this.blocker != null) {
                                            if (this.target.controller.state[3] != 8) {
                                                if (this.target.controller.state[3] != 41) {
                                                    this.target = null;
                                                    this.followLeader();
                                                    break;
                                                }
                                            }
                                        }
                                        if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                            if (!Game.isKeyPressed(14)) {
                                                this.state[16] = 4;
                                                this.animId = 114;
                                                this.animDir = 1;
                                                this.idleTicks = 0;
                                                this.launchAt(this, 114, this.self.direction, this.animDir);
                                                if (this.target.x < this.self.x) {
                                                    this.self.sprite.setFlip(2);
                                                } else {
                                                    this.self.sprite.setFlip(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (holdTotal < 10) {
                                this.target = null;
                                if (this.blocker != null) {
                                    if (computeAngle(this.blocker.x - Game.cameraTarget.x + 128 >> 8, this.blocker.y - Game.cameraTarget.y + 128 >> 8) < 30) {
                                        this.followLeader();
                                        break;
                                    }
                                }
                                if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                    if (!Game.isKeyPressed(14)) {
                                        this.state[16] = 1;
                                        cooldown2 = 500;
                                        this.animId = 118;
                                        this.animDir = 1;
                                        this.launchAt(this, this.animId, this.self.direction, this.animDir);
                                        this.idleTicks = 0;
                                        this.tickBehavior();
                                    }
                                }
                            } else {
                                this.state[16] = 8;
                                this.animId = 39;
                                this.animDir = -1;
                                this.launchAt(this, 39, this.self.direction, this.animDir);
                                this.tickBehavior();
                            }
                        }
                    }
                }
                Game.scrollTo((this.self.x + 128) >> 8, (this.self.y + 128) >> 8);
                break;
            }
            case 1: {
                // targetHeld means the target's state[3] is 52. Once the target's sequence reaches
                // 118 the attacker returns to idle.
                boolean targetHeld = false;
                if (this.target != null) {
                    if (this.target.controller != null) {
                        if (this.target.controller.state[3] == 52) {
                            targetHeld = true;
                            if (Actor.seqToIndex(this.target) == 118) {
                                this.state[16] = 0;
                                this.attackQueued = false;
                                this.idleTicks = 0;
                            }
                        }
                    }
                }
                // While the attacker's animation runs, idleTicks stays 0 so the slot 0 wait counts
                // from its end. The target is turned to face the attacker and kept in state 16.
                if (!targetHeld && !this.self.sprite.isFinished()) {
                    this.idleTicks = 0;
                    if (this.target != null) {
                        if (this.target.health > 0) {
                            this.target.controller.faceToward(this.self.x, this.self.y);
                            this.target.controller.setStateFrom(16, this.self);
                            this.target.controller.canFlee = true;
                        }
                    }
                }
                if (!targetHeld) {
                    if (this.state[17] == 4) {
                        if ((this.target.flags & 0x400) != 1024) {
                            if (this.target != null) {
                                if (this.target.health > 0) {
                                    this.state[16] = 6;
                                    timeout = 3000;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (this.idleTicks >= speedTable[this.state[17] * stride]) {
                    if (this.target != null && this.target.health > 0) {
                        int startX = this.self.x;
                        stopUnit(this);
                        int push = 0;
                        if (this.state[17] == 3) {
                            if (this.target.x < this.self.x) {
                                push = -speedTable[(this.state[17] + 1) * stride + 2];
                            } else {
                                push = speedTable[(this.state[17] + 1) * stride + 2];
                            }
                            // The bounds are shifted by the next step's lunge (slot 2 of step + 1)
                            // only for this collision test, and shifted back below, so the restore
                            // must stay after canMove. Bounds take push unscaled while x takes
                            // push << 8: push 6 moves x by 1536.
                            this.self.bounds[0] += push;
                            this.self.bounds[2] += push;
                            this.self.bounds[4] += push;
                            this.self.bounds[6] += push;
                        }
                        // A true result from canMove is handled as a collision. x returns to its
                        // value from before stopUnit, and at step 3 it also moves back by push,
                        // away from the target.
                        if (canMove(this.self, true)) {
                            this.self.x = startX;
                            if (this.state[17] == 3) {
                                this.self.x -= push << 8;
                            }
                        }
                        if (this.state[17] == 3) {
                            this.self.bounds[0] -= push;
                            this.self.bounds[2] -= push;
                            this.self.bounds[4] -= push;
                            this.self.bounds[6] -= push;
                        }
                        this.isMoving2();
                        Game.scrollTo((this.self.x + 128) >> 8, (this.self.y + 128) >> 8);
                        // The sprite offset is the rounded position minus the layout origin.
                        Sprite selfSprite = this.self.sprite;
                        int tileX = (this.self.x + 128) >> 8;
                        int layoutX = Sprite.layout[0][13];
                        int tileY = (this.self.y + 128) >> 8;
                        int layoutY = Sprite.originY();
                        int shiftX = tileX - layoutX;
                        int shiftY = tileY - layoutY;
                        int newShiftX = shiftX;
                        Sprite sprite = selfSprite;
                        sprite.offsetX = newShiftX;
                        sprite.offsetY = shiftY;
                        if ((this.target.flags & 0x3) != 3) {
                            if (this.target.controller.state[3] == 52) {
                                // 0x80000000 is the sign bit, so the masked value equals
                                // Integer.MIN_VALUE exactly when that bit is set.
                                if ((this.target.flags & 0x80000000) != Integer.MIN_VALUE) {
                                    this.launchFrom(this.target, 118, this.self.direction, 1);
                                    // The event packs 0xd in the low byte with the low byte of
                                    // comboHitType above it; comboHitType 5 gives 0x50D.
                                    this.postEvent(0xd | (Game.comboHitType & 0xff) << 8, this.target);
                                    this.state[16] = 0;
                                    this.attackQueued = false;
                                    this.idleTicks = 0;
                                    // The attacker is thrown back at twice speeds[1], away from
                                    // the target's side, after the finishing hit on a held target.
                                    this.self.speed = this.speeds[1] << 1;
                                    this.self.vx = (this.self.speed / Game.speedDivisor);
                                    if (this.target != null && this.self.x < this.target.x) {
                                        this.self.vx = -(this.self.speed / Game.speedDivisor);
                                    }
                                    this.self.x += this.self.vx * Game.frameTime;
                                    if (this.slots2[2] != null) {
                                        if (this.self.direction != 2) {
                                            this.notifySquads(2);
                                            break;
                                        }
                                    }
                                    if (this.slots2[0] != null && this.self.direction != 0) {
                                        this.notifySquads(0);
                                    }
                                    break;
                                }
                            }
                            // state[18] counts hits since the last hold. At repeatLimit the target
                            // is put into state 52, the held state tested at the start of this
                            // case, and the combo step and count restart at 0.
                            if (this.state[18] >= repeatLimit) {
                                repeatLimit = Game.randomRange(2, 6);
                                this.target.controller.setStateFrom(52, this.self);
                                this.launchFrom(this.target, 175, this.target.direction, 1);
                                this.state[17] = 0;
                                this.state[18] = 0;
                                targetHeld = true;
                                if (this.target.x > this.self.x) {
                                    this.target.sprite.setFlip(2);
                                } else {
                                    this.target.sprite.setFlip(0);
                                }
                            } else {
                                this.state[18]++;
                                this.target.controller.postEvent(0xd | (Game.comboHitType & 0xff) << 8, this.self);
                            }
                            if (!Game.effectsDisabled) {
                                int effectDx = 0;
                                int effectDy = 0;
                                if (this.state[17] < 5 && this.target != null) {
                                    // The effect sits 2048 (8 units) toward the attacker's side
                                    // and 8192 (32 units) up. From step 5 on both offsets stay 0.
                                    effectDx = (this.self.x - this.target.x < 0 ? -1 : 1) << 11;
                                    effectDy = -8192;
                                }
                                if (this.target != null) {
                                    Game.spawnEffect(this.target.x + effectDx, this.target.y + effectDy, 16, 0, 0, -1);
                                }
                            }
                        }
                        // fearTimer restarts on step 0 and grows by slot 1 of each later step. The
                        // addition is skipped on the frame the target becomes held.
                        if (this.state[17] == 0) {
                            this.target.controller.fearTimer = 0;
                        }
                        if (!targetHeld) {
                            this.target.controller.fearTimer += speedTable[this.state[17] * stride + 1];
                        }
                        if (this.target != null) {
                            if (this.target.health > 0) {
                                if (!targetHeld) {
                                    this.target.controller.setStateFrom(16, this.self);
                                    // Step 4, or step 2 and up on sign-bit targets, marks the
                                    // target with 0x400. checkAlerts runs only if 0x800 is clear
                                    // at that moment.
                                    if (this.state[17] == 4 || ((this.target.flags & 0x80000000) == Integer.MIN_VALUE && this.state[17] >= 2)) {
                                        this.target.flags |= 0x400;
                                        if ((this.target.flags & 0x800) != 2048) {
                                            checkAlerts();
                                        }
                                    }
                                    this.idleTicks = 0;
                                    this.target.controller.canFlee = true;
                                }
                            }
                        }
                        Game.playSound(1, 27, false);
                    } else {
                        // With no live target the hit becomes a forward step: −1 when facing
                        // direction 2, otherwise 1.
                        this.walkTowards(this.self.direction != 2 ? 1 : -1, 0);
                    }
                    this.state[16] = 2;
                    this.attackQueued = false;
                    // +1 selects the second animation of the step's triple.
                    this.animId = this.state[17] * 3 + 118 + 1;
                    this.animDir = 1;
                    this.idleTicks = 0;
                    this.launchAt(this, this.animId, this.self.direction, this.animDir);
                    if (this.target != null && !targetHeld) {
                        // Reaction by step: 0 → 15, 1 → 139 (15 on sign-bit targets), 2 → 140, 3 →
                        // 142, 4 → 144, 5 → 146. It is not played on 0x400-marked targets or past
                        // step 5.
                        int reaction = 15;
                        if (this.state[17] < 2) {
                            if (this.state[17] == 0) {
                                reaction = 15;
                            } else if ((this.target.flags & 0x80000000) == Integer.MIN_VALUE) {
                                reaction = 15;
                            } else {
                                reaction = 139;
                            }
                        } else {
                            reaction = 140 + ((this.state[17] - 2) << 1);
                        }
                        if ((this.target.flags & 0x400) != 1024 && this.state[17] <= 5) {
                            this.launchFrom(this.target, reaction, this.target.direction, 1);
                            // The index (direction << 2) << 1 is direction × 8, so direction 3
                            // reads element 24; only its sign is used. Flip 2 applies when that
                            // sign is not negative and the reaction is not 15.
                            if ((Game.directionVectors[(this.target.direction << 2) << 1] > 0 ? 1 : (Game.directionVectors[(this.target.direction << 2) << 1] == 0 ? 0 : -1)) >= 0 && reaction != 15) {
                                this.target.sprite.setFlip(2);
                            } else {
                                this.target.sprite.setFlip(0);
                            }
                        }
                    }
                }
                switch (this.state[17]) {
                    case 2: {
                        if (Math.abs(this.target.x - this.self.x) > 16 * 256) {
                            this.self.speed = this.speeds[1];
                            this.self.vx = (this.self.speed / Game.speedDivisor);
                            if (this.self.x > this.target.x) {
                                this.self.vx = -(this.self.speed / Game.speedDivisor);
                            }
                            this.self.x += this.self.vx * Game.frameTime;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Attack input is buffered in attackQueued and consumed by case 3.
                if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
                    if (Game.inputLock == 0) {
                        this.attackQueued = true;
                    }
                }
                // At step 1 a target that isn't held is carried along at speeds[1] when findPath
                // returns null.
                if (this.target == null || this.target.controller == null || this.target.controller.state[3] != 52) {
                    switch (this.state[17]) {
                        case 1: {
                            stopHandle(this.target);
                            if (this.findPath(this.target, Actor.headObject) == null) {
                                this.target.speed = this.speeds[1];
                                this.target.vx = (this.target.speed / Game.speedDivisor);
                                if (this.self.x > this.target.x) {
                                    this.target.vx = -(this.target.speed / Game.speedDivisor);
                                }
                                this.target.x += this.target.vx * Game.frameTime;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // When the animation ends, a held target sends the attacker to idle; otherwise it
                // moves to case 3.
                if (this.self.sprite.isFinished()) {
                    if (this.target != null) {
                        if (this.target.controller != null) {
                            if (this.target.controller.state[3] == 52) {
                                this.state[16] = 0;
                                this.idleTicks = 0;
                                break;
                            }
                        }
                    }
                    this.state[16] = 3;
                    this.idleTicks = 0;
                }
                break;
            }
            case 3: {
                // Movement keys drop the combo to idle. There is no break, so the checks below
                // still run this frame.
                if (Game.isKeyPressed(3) || Game.isKeyPressed(10)) {
                    if (this.slots2[2] != null) {
                        if (this.self.direction != 2) {
                            this.notifySquads(2);
                        }
                    }
                    this.idleTicks = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                if (Game.isKeyPressed(4) || Game.isKeyPressed(12)) {
                    if (this.slots2[0] != null) {
                        if (this.self.direction != 0) {
                            this.notifySquads(0);
                        }
                    }
                    this.idleTicks = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                if (Game.isKeyPressed(1) || Game.isKeyPressed(8) || Game.isKeyPressed(2) || Game.isKeyPressed(14)) {
                    this.idleTicks = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                // Key 11 at step 3 with a live, unmarked target switches to the grab chase in case
                // 6, with 3000 on the timeout.
                if (Game.isKeyPressed(11)) {
                    if (this.target != null) {
                        if (this.state[17] == 3) {
                            if (this.target.health > 0) {
                                if ((this.target.flags & 0x400) != 1024) {
                                    this.state[16] = 6;
                                    timeout = 3000;
                                    break;
                                }
                            }
                        }
                    }
                }
                if ((Game.isKeyDown(11) || Game.isKeyDown(5) || this.attackQueued) && Game.inputLock == 0) {
                    // With the target gone or dead, idle resumes only once cooldown2 has run out.
                    if (this.target == null || this.target.health <= 0) {
                        if (cooldown2 <= 0) {
                            this.state[16] = 0;
                            this.state[17] = 0;
                        }
                        break;
                    }
                    // && binds tighter than ||, so the step advances when it is below 5, or below
                    // 7 while animId is 133 to 135, the triple of step 5. The same test runs again
                    // after the increment. From step 4 the count becomes 5, and the second test
                    // fails unless the animation is already in that triple, so control drops to
                    // the animation advance below.
                    if (this.animId >= 133 && this.animId < 136 && this.state[17] < 7 || this.state[17] < 5) {
                        this.state[17]++;
                    }
                    if (this.animId >= 133 && this.animId < 136 && this.state[17] < 7 || this.state[17] < 5) {
                        // Live sign-bit targets already marked 0x400 skip straight to step 5.
                        if ((this.target.flags & 0x80000000) == Integer.MIN_VALUE && (this.target.flags & 0x400) == 1024 && this.target.health > 0
                                && this.state[17] < 5) {
                            this.state[17] = 5;
                        }
                        this.state[16] = 1;
                        cooldown2 = 500;
                        this.animId = this.state[17] * 3 + 118;
                        this.animDir = 1;
                        this.idleTicks = 0;
                        this.launchAt(this, this.animId, this.self.direction, this.animDir);
                        if (this.target.x < this.self.x) {
                            // The lunge uses slot 2 of the new step, in unscaled units shifted by
                            // 8.
                            this.self.x -= speedTable[this.state[17] * stride + 2] << 8;
                            this.self.sprite.setFlip(2);
                        } else {
                            this.self.x += speedTable[this.state[17] * stride + 2] << 8;
                            this.self.sprite.setFlip(0);
                        }
                        Game.scrollTo((this.self.x + 128) >> 8, (this.self.y + 128) >> 8);
                        break;
                    }
                }
                // Animation ids come in triples per combo step. 118 + 3 × step starts the step, +1
                // is the hit set in case 1, and +2 is the last. The listed values 120 to 138 are
                // the third of each triple for steps 0 to 6. Any other id is stepped forward once
                // slot 1 of the step's speedTable entry has elapsed; from step 5 on it advances at
                // once.
                if (this.animId != 120 && this.animId != 123 && this.animId != 126 && this.animId != 129 && this.animId != 132 && this.animId != 135 && this.animId != 138) {
                    if (this.state[17] < 5 && this.idleTicks < speedTable[this.state[17] * stride + 1]) {
                        break;
                    }
                    this.animId++;
                    this.launchAt(this, this.animId, this.self.direction, 1);
                    if (this.target != null) {
                        if (this.target.health > 0) {
                            if (this.target.controller.state[3] != 52) {
                                this.target.controller.setStateFrom(16, this.self);
                                this.target.controller.canFlee = true;
                            }
                        }
                    }
                    break;
                }
                // The combo ends only when the last animation has finished and cooldown2 has run
                // out.
                if (this.self.sprite.isFinished() && cooldown2 <= 0) {
                    this.idleTicks = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                break;
            }
            case 4: {
                if (this.target == null) {
                    this.state[16] = 0;
                    break;
                }
                if (getRange(this) == 116 && this.self.sprite.isFinished()) {
                    this.state[16] = 0;
                    if (this.target != null && (Game.tileFlags(Game.tileAt((this.self.x + 128) >> 8, ((this.target.y + 128) >> 8) + 1)) & ~0xe0) == this.self.z) {
                        this.self.y = this.target.y + 8 * 32;
                    }
                    break;
                }
                // idleTicks is held at 0 through the wind-up, so the 250 count starts when 115 is
                // launched.
                if (getRange(this) == 114) {
                    this.idleTicks = 0;
                    if (this.self.sprite.isFinished()) {
                        this.targetX2 = this.target.x;
                        this.targetY2 = this.target.y;
                        // The velocity spreads the gap over 250 frame-time units, matching the 250
                        // idleTicks before the hit is resolved. A gap of 25600 gives 102 per unit.
                        // Integer division gives 0 for gaps under 250.
                        this.self.vx = (this.targetX2 - this.self.x) / 250;
                        this.self.vy = (this.targetY2 - this.self.y) / 250;
                        this.idleTicks = 0;
                        this.launchAt(this, 115, this.self.direction, 1);
                        break;
                    }
                } else if (this.idleTicks >= 250) {
                    // The dash hit lands only within 60 rounded units of cost.
                    if (this.target != null && this.target.health > 0 && (this.costTo(this.target) + 128) >> 8 < 60) {
                        if ((this.target.flags & 0x3) != 3) {
                            // Same packing as the combo hit, with dashHitType in the second byte.
                            this.target.controller.postEvent(0xd | (Game.dashHitType & 0xff) << 8, this.self);
                            if (!Game.effectsDisabled) {
                                int side = (this.self.x - this.target.x < 0 ? -1 : 1);
                                Game.spawnEffect(this.target.x + (side << 11), this.target.y - 8192, 16, 0, 0, -1);
                            }
                        }
                        this.target.controller.fearTimer = 500;
                        if (this.target.health > 0) {
                            int oldX = this.target.x;
                            if (this.self.vx < 0) {
                                // The target is moved 6144 (24 units) past the attacker in the
                                // direction of travel, and put back at oldX when tryMove reports a
                                // collision.
                                this.target.x = this.self.x - 12 * 512;
                            } else {
                                this.target.x = this.self.x + 12 * 512;
                            }
                            stopHandle(this.target);
                            if (Actor.tryMove(this.target, true)) {
                                this.target.x = oldX;
                            }
                            this.target.resetBounds();
                            this.target.controller.setStateFrom(16, this.self);
                            this.idleTicks = 0;
                            this.target.controller.canFlee = true;
                            Game.playSound(1, 27, false);
                        }
                    }
                    this.launchAt(this, 116, this.self.direction, 1);
                    break;
                }
                if (getRange(this) == 115) {
                    this.self.x += this.self.vx * Game.frameTime;
                    this.self.y += this.self.vy * Game.frameTime;
                    stopUnit(this);
                    Actor hit;
                    if ((hit = this.findPathFor(this, Actor.headObject, true)) != null && hit != this.target || canMove(this.self, true)) {
                        this.state[16] = 0;
                    }
                }
                Game.scrollTo((this.self.x + 128) >> 8, (this.self.y + 128) >> 8);
                break;
            }
            case 6: {
                // timeout is static and shared with case 7; it is set to 3000 on entry. On expiry
                // the target is given followState 1.
                timeout -= Game.frameTime;
                if (timeout <= 0) {
                    timeout = 0;
                    this.state[16] = 0;
                    this.target.controller.followState = 1;
                    break;
                }
                int cameraDistance = 0;
                if (this.target != null) {
                    cameraDistance = computeAngle(this.target.x - Game.cameraTarget.x + 128 >> 8, this.target.y - Game.cameraTarget.y + 128 >> 8);
                }
                // Within 15 units the target is grabbed. followState 4 on it is what the idle case
                // checks to leave an already grabbed target alone.
                if (this.target != null && cameraDistance <= 15) {
                    this.queuedTarget = this.target;
                    this.state[16] = 14;
                    this.queuedTarget.controller.followState = 4;
                    this.launchAt(this, 159, this.self.direction, 1);
                    if (this.queuedTarget.x > this.self.x) {
                        // The attacker is placed 3840 (15 units) on its own side of the grabbed
                        // target.
                        this.self.x = this.queuedTarget.x - 15 * 256;
                    } else {
                        this.self.x = this.queuedTarget.x + 15 * 256;
                    }
                } else {
                    this.aimX = this.target.x;
                    this.aimY = this.target.y;
                    this.self.speed = this.speeds[1];
                    // The angle is rounded from 8-bit fixed point. vy takes sin(quarterTurn −
                    // angle) so both components come from the same angle, each scaled by speed /
                    // speedDivisor.
                    this.self.angle = (Actor.angleOf(this.aimX - this.self.x, this.aimY - this.self.y) + 128) >> 8;
                    this.self.vx = (Game.sin(this.self.angle) * (this.self.speed / Game.speedDivisor));
                    this.self.vy = Game.sin((Game.quarterTurn - this.self.angle)) * (this.self.speed / Game.speedDivisor);
                    this.self.direction = (byte) (angleToDirection(this.self.angle) / 4);
                    this.prepareChase();
                    this.launchAt(this, 39, this.self.direction, -1);
                    this.updateCamera();
                }
                break;
            }
            case 7: {
                timeout -= Game.frameTime;
                if (timeout <= 0) {
                    timeout = 0;
                    this.state[16] = 0;
                    this.queuedTarget.controller.followState = 1;
                    break;
                }
                stopHandle(this.queuedTarget);
                this.findPath(this.queuedTarget, Actor.headObject);
                this.queuedTarget.refreshBounds();
                ((Actor) null).refreshBounds();
                if (canReach(this.queuedTarget, null, true)) {
                    this.queuedTarget.x = this.self.x -= this.self.vx * Game.frameTime;
                    this.queuedTarget.y = this.self.y -= this.self.vy * Game.frameTime;
                    if (((Actor) null).x > this.self.x) {
                        this.self.sprite.setFlip(0);
                        this.queuedTarget.sprite.setFlip(0);
                    } else {
                        this.self.sprite.setFlip(2);
                        this.queuedTarget.sprite.setFlip(2);
                    }
                    this.launchAt(this, 163, this.self.direction, 1);
                    this.state[16] = 12;
                    Actor.playAction(this.queuedTarget, 164, this.self.direction, 1);
                    this.queuedTarget.controller.postEvent(21, this.queuedTarget);
                } else {
                    this.self.speed = this.speeds[1] << 3;
                    int dist = Game.distance(((Actor) null).x - this.self.x, ((Actor) null).y - this.self.y);
                    this.self.vx = (((Actor) null).x - this.self.x) * this.self.speed / Game.speedDivisor / dist;
                    this.self.vy = (((Actor) null).y - this.self.y) * this.self.speed / Game.speedDivisor / dist;
                    this.self.x += this.self.vx * Game.frameTime;
                    this.target.x = this.self.x;
                    this.self.y += this.self.vy * Game.frameTime;
                    this.target.y = this.self.y;
                }
                break;
            }
            case 8: {
                this.decideMove();
                break;
            }
            case 9: {
                if (!this.self.sprite.isFinished()) {
                    this.idleTicks = 0;
                }
                // The wait is the end of the animation plus slot 0 of the current step.
                if (this.idleTicks >= speedTable[this.state[17] * stride]) {
                    if (Game.isInactive(this.blocker.zone)) {
                        this.state[16] = 0;
                        this.blocker = null;
                        this.setState(0);
                    } else {
                        this.aimAt(this.blocker);
                        this.attackQueued = false;
                        this.state[16] = 0;
                        this.animId = 0;
                        this.animDir = -1;
                        this.launchAt(this, this.animId, this.self.direction, -1);
                        this.idleTicks = 0;
                    }
                }
                break;
            }
            case 11: {
                switch (getRange(this)) {
                    case 171: {
                        // autoMode and both draw offsets are set every frame while 171 plays. They
                        // are reset together when it finishes, with the offsets at −1.
                        autoMode = true;
                        drawOffsetY = this.self.sprite.currentFrame;
                        drawOffsetX = 641;
                        if (this.self.sprite.isFinished()) {
                            this.state[16] = 0;
                            autoMode = false;
                            drawOffsetY = -1;
                            drawOffsetX = -1;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (getRange(this)) {
                    case 163: {
                        if (this.self.sprite.isFinished()) {
                            this.state[16] = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (getRange(this)) {
                    case 166: {
                        if (this.self.sprite.isFinished()) {
                            this.state[16] = 0;
                            // A half turn of the four directions: 1 becomes 3, 2 becomes 0.
                            this.self.direction = (byte) ((this.self.direction + 2) % 4);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 14: {
                switch (getRange(this)) {
                    case 159: {
                        if (this.self.sprite.isFinished()) {
                            Actor.playAction(this.self, 121, this.self.direction, 1);
                            // The partner comes from the slot opposite the target's facing2:
                            // facing2 1 reads slot 3.
                            this.queuedTarget.controller.followTarget = this.slots2[(this.queuedTarget.controller.facing2 + 2) % 4];
                            if (this.queuedTarget.controller.followTarget != null) {
                                int followDistance = computeAngle(this.queuedTarget.controller.followTarget.x - Game.cameraTarget.x + 128 >> 8, this.queuedTarget.controller.followTarget.y - Game.cameraTarget.y + 128 >> 8);
                                // Within 112 units the hand-off goes to case 13, and the partner
                                // is frozen with followState 4 and pathStep −1. Otherwise, and
                                // also when the slot is empty, case 11 follows.
                                if (followDistance <= 112) {
                                    Actor.playAction(this.queuedTarget, 167, this.queuedTarget.direction, 1);
                                    this.queuedTarget.controller.postEvent(17, this.queuedTarget);
                                    this.launchAt(this, 166, this.self.direction, 1);
                                    this.state[16] = 13;
                                    this.queuedTarget.controller.followTarget.controller.followState = 4;
                                    this.queuedTarget.controller.followTarget.pathStep = -1;
                                } else {
                                    Actor.playAction(this.queuedTarget, 173, this.queuedTarget.direction, 1);
                                    this.launchAt(this, 171, this.self.direction, 1);
                                    this.queuedTarget.controller.postEvent(16, this.queuedTarget);
                                    this.state[16] = 11;
                                }
                            } else {
                                Actor.playAction(this.queuedTarget, 173, this.queuedTarget.direction, 1);
                                this.launchAt(this, 171, this.self.direction, 1);
                                this.queuedTarget.controller.postEvent(16, this.queuedTarget);
                                this.state[16] = 11;
                            }
                        } else if (this.self.sprite.currentFrame == 1) {
                            Actor.playAction(this.queuedTarget, 160, this.queuedTarget.direction, 1);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.target != null) {
            // In states 1 to 3 the attacker is kept 256 (one unit) below the target's y. A height
            // gap of 2 or more cancels to idle animation 0.
            if (this.state[16] == 1 || this.state[16] == 2 || this.state[16] == 3) {
                if (Math.abs(this.self.z - this.target.z) < 2) {
                    this.self.y = this.target.y + 8 * 32;
                } else {
                    this.state[16] = 0;
                    this.animId = 0;
                    this.animDir = -1;
                    this.launchAt(this, this.animId, this.self.direction, -1);
                }
            }
        }
        // After all movement, a collision reported by canMove restores the attacker's previous x,
        // y and z. tryMove does the same for the target. Only the attacker re-centres the camera.
        stopUnit(this);
        if (canMove(this.self, false)) {
            this.self.x = this.self.prevX;
            this.self.y = this.self.prevY;
            this.self.z = this.self.prevZ;
            Game.scrollTo((this.self.x + 128) >> 8, (this.self.y + 128) >> 8);
        }
        if (this.target != null && Actor.tryMove(this.target, false)) {
            this.target.x = this.target.prevX;
            this.target.y = this.target.prevY;
            this.target.z = this.target.prevZ;
        }
    }

}
