/**
 * Controller for vehicles and characters: movement, steering and crash handling.
 */
final class UnitController implements Controller {
    private int spareA;
    private int spareB;
    int drawOffset;
    int comboCount = 0;
    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    public Actor facing;
    // actor under this controller
    public Actor self;
    public boolean brakeHeld = false;
    static boolean autoMode;
    public static boolean aimFlag = false;
    static Actor focusCar = null;
    static int frameCount;
    public static short[][] speedTable2 = new short[15][7];
    int carState = 3;
    int accel = 0;
    private boolean initialised;
    int lastSector;
    int lastCheckpoint;
    private static int[] angleTable = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
    private static Sprite auxTimer = new Sprite();
    private boolean braking;
    public int attackCooldown;
    private byte autoState = -1;
    static int aiLevel;
    static boolean enabled = true;

    // timers for the crash animation
    private static Sprite bufA = new Sprite();
    private static Sprite bufB = new Sprite();

    // crash animation stage, -1 when inactive
    static int attackStage = -1;
    static int raceTime = 0;
    private static boolean attackReady = false;
    static Actor leader;
    static int boost;
    private static int laneMode2 = -1;
    private static int lastLane = -1;
    private static Actor[] cars = null;
    static Sprite[] slots = new Sprite[32];
    boolean blocked2;
    boolean airborne;
    Actor prevTarget;
    private static PathFinder renderer;
    private boolean hasMeleeBonus;
    // smoothed heading
    int altitude;
    private int headingDelta;
    private int bounceX;
    private int bounceY;
    private static int camDistanceA = 1024;
    private static int camHeightA = 128;
    private static int camDistanceB = 512;
    private static int camHeightB = 85;
    public int boostTime;
    public int ghostTime;
    private int baseSpeed2;
    private static int flashAlpha;
    private static int flashColor;
    private static int facingBase;
    private static int facingTarget;
    private static int lastTrack;
    private static int spinTime;
    private static int moveDir;
    private int surfaceColour;
    private static int resetFlag;
    static boolean debugDraw;
    private int recoveryTime;
    public static int gaugeValue;
    public static boolean blocked = false;
    public static boolean attackPending = false;
    public int controlType;
    static short[][] attackTable = new short[15][9];
    public static byte[] trackFlags;
    public static int[] surfaceTable;
    public static int[] accelTable;

    /**
     * Advances this vehicle by one frame: crash animation of the focused car, steering, physics and skid marks.
     */
    final void updateRace() {
        if (focusCar == self) {
            if (carState == 13 && isJumping()) {
                Actor focused = this.self;
                bufA.advance(Game.frameTime);
                bufB.advance(Game.frameTime);
                // Stage 1 has no case here. Stages 2, 3, 5 and 6 advance only when bufA finishes.
                switch (attackStage) {
                    case 0: {
                        focusCar.ctrl.comboCount = 0;
                        focusCar.velX = 0;
                        focusCar.velY = 0;
                        focusCar.idleTicks = 0;
                        focused.ctrl.applyTurnInput(0);
                        attackStage = 1;
                        // Read before commitMove. The director ends at the lower of its own level
                        // and this value.
                        int saved = Game.player.baseLevel;
                        Game.player.ctrl.commitMove();
                        Actor crasher = Game.director;
                        crasher.ctrl.setState(19);
                        if (saved <= Game.director.baseLevel) {
                            Game.director.baseLevel = saved;
                        }
                        leader = focused;
                        break;
                    }
                    case 2:
                        if (bufA.isFinished()) {
                            setFrame(focused, 120, 1, true);
                            attackStage = 3;
                            raceTime = 0;
                            laneMode2 = -1;
                            lastLane = -1;
                            attackReady = false;
                            Game.player.baseLevel = 39;
                        }
                        break;
                    case 3: {
                        int jumpDur = bufA.duration();
                        // The gauge rises linearly over the timer: elapsed 250 of 1000 with hit
                        // chance 80 gives 20. The duration must not be zero.
                        gaugeValue = (bufA.elapsed * getHitChance()) / jumpDur;
                        if (bufA.isFinished()) {
                            setFrame(focused, 757, -1, false);
                            attackStage = 4;
                            gaugeValue = getHitChance();
                            blocked = false;
                        }
                        Game.playSound(1, 32, false);
                        break;
                    }
                    case 4: {
                        raceTime += Game.frameTime;
                        if (focused.ctrl.state[11] <= 2) {
                            setFrame(focused, 757, -1, false);
                        } else {
                            setFrame(focused, 124, -1, true);
                        }
                        if (Game.isKeyDown(11) || attackPending || Game.isKeyDown(6) || Game.isKeyDown(5)) {
                            attackPending = true;
                            focusCar.ctrl.comboCount = 0;
                            focusCar.velX = 0;
                            focusCar.velY = 0;
                            focusCar.idleTicks = 0;
                        }
                        // Waiting is capped at 6000. A timeout forces the attack and sets
                        // attackReady, which is the only way stage 6 applies crashDamage.
                        if (raceTime >= 6000) {
                            raceTime = 6000;
                            focusCar.ctrl.comboCount = 0;
                            focusCar.velX = 0;
                            focusCar.velY = 0;
                            focusCar.idleTicks = 0;
                            attackPending = true;
                            attackReady = true;
                        }
                        gaugeValue = getHitChance();
                        if (attackPending) {
                            setFrame(focused, 128, 1, true);
                            attackStage = 5;
                            UnitController focusedCtrl = focused.ctrl;
                            if (!findRangeLimit(true)) {
                                findRangeLimit(false);
                            }
                            focused.posY += boost;
                            // (boost + 128) >> 8 rounds boost to whole units: a boost of 512 adds
                            // 2.
                            gaugeValue = getHitChance() + ((boost + 128) >> 8);
                        }
                        break;
                    }
                    case 5: {
                        int jumpDur = bufA.duration();
                        int elapsed = bufA.elapsed;
                        // The gauge falls linearly from its stage 4 peak to zero over bufA.
                        gaugeValue = getHitChance() + ((boost + 128) >> 8)
                                - elapsed * (getHitChance() + ((boost + 128) >> 8)) / jumpDur;
                        if (bufA.isFinished()) {
                            setFrame(focused, 132, 1, true);
                            attackStage = 6;
                            gaugeValue = 0;
                            Game.playSound(1, 26, false);
                        }
                        break;
                    }
                    case 6:
                        if (bufA.isFinished()) {
                            int cell = Game.cellIndex(
                                    (focusCar.posX + 128) >> 8,
                                    (focusCar.posY + 128) >> 8);
                            // Tile flag bits equal to 64 end the sequence the same way zero health
                            // does. Otherwise the sequence loops back to stage 0.
                            if ((Game.tileAt(cell) & 0xE0) == 64) {
                                Game.director.ctrl.dispatchAction(7, null);
                                attackStage = -1;
                            } else {
                                if (attackReady) {
                                    Game.player.health -= Game.crashDamage;
                                }
                                if (Game.player.health <= 0) {
                                    Game.director.ctrl.dispatchAction(7, null);
                                    attackStage = -1;
                                } else {
                                    setFrame(focused, 112, -1, true);
                                    attackStage = 0;
                                }
                            }
                            attackPending = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (focusCar == self) {
            if (!blocked2 && !airborne
                    && carState != 11 && carState != 13
                    && self.baseLevel > 13) {
                // Falling: with frameTime 16 this adds (16800 * 16 + 128) >> 8 = 1050, about four
                // cells. The level is then reread, and steering is skipped for this frame.
                self.posY += (16800 * Game.frameTime + 128) >> 8;
                // Clearing bits 0xE0 leaves the tile's level. The same mask is applied before
                // every level comparison, including in setup.
                self.baseLevel = Game.tileAt(
                        Game.cellIndex(
                                (self.posX + 128) >> 8,
                                (self.posY + 128) >> 8))
                        & 0xFFFFFF1F;
                Game.markTile(
                        (self.posX + 128) >> 8,
                        (self.posY + 128) >> 8);
                if (self.baseLevel < 30) {
                    Actor.tryMove(self, true);
                }
                return;
            }

            self.lastTargetX = self.posX;
            self.lastTargetY = self.posY;

            // The car turns every frame until it faces facingTarget. The frame it arrives, it
            // returns before any movement.
            if (facingBase != 0) {
                if ((self.flags & 0x400000) == 0x400000
                        && facingTarget == 0) {
                    facingBase = 0;
                    return;
                }
                if (self.direction == facingTarget) {
                    facingBase = 0;
                    return;
                }
                applyTurnInput(facingBase);
            }

            self.syncView();
            accel = computeSpeed() * moveDir;

            // A state[11] of -1 means the speed thresholds are used up. Turning input is then
            // reversed and four times stronger, and yawDiff is flipped further down to match.
            if (state[11] == -1) accel = -accel * 4;

            // yaw rate: (accel * frameDelta) / scale
            int yawRate = (accel * Game.frameTime) / Game.trigScale;

            if (spinTime > 0) {
                spinTime -= Game.frameTime;
                yawRate = 0;
            }

            int speedUnits = (self.idleTicks * Game.sin((yawRate / 2 + 128) >> 8) + 128) >> 8;
            int half = (speedTable2[carState][2] / 2);

            if (focusCar != self || carState != 13 || !isJumping()) {
                if (self.idleTicks > half) {
                    // While above half of column 2, speed decays toward speedUnits but never
                    // reaches half or below on this path. Once below, steering is halved instead.
                    self.idleTicks = speedUnits > half + 1 ? speedUnits : half + 1;

                    // state[11] steps down one column of speedTable2 each time speed falls to that
                    // threshold, and speed is clamped to it. It must start below 7, the row
                    // length.
                    if (state[11] >= 0
                            && self.idleTicks <= speedTable2[carState][state[11]]) {
                        self.idleTicks = speedTable2[carState][state[11]];
                        state[11]--;
                    }
                } else {
                    accel /= 2;
                    yawRate = (accel * Game.frameTime) / Game.trigScale;
                }
            }

            if (controlType != 1) {
                self.angle += yawRate;
                self.angle &= 0xFFFF;
            }

            if (!isAttacking() || spinTime <= 0) {
                self.direction = (byte) (angleToDirection((self.angle + 128) >> 8) & 0xF);
            }

            accel = 0;
            int depth;
            // A stunned car with no speed still moves by resetFlag. It shrinks by 20 per call,
            // regardless of frameTime, and is ignored once it is zero or below.
            if ((depth = self.idleTicks) == 0 && isStunned()
                    && resetFlag > 0) {
                depth = resetFlag;
                resetFlag -= 20;
            }

            // With no movement input the heading snaps to its exact direction, unless dirty2 is
            // set.
            if (moveDir == 0 && !self.dirty2) {
                self.angle = snapAngle(angleToDirection((self.angle + 128) >> 8)) << 8;
            }

            int yawDiff = self.angle - altitude;
            // normalise to [-32768, 32767]
            if (Math.abs(yawDiff) >= 0x8000) {
                // Example: angle 0x0100 and altitude 0xFF00 give -0xFE00, which becomes (0xFE00 -
                // 0x10000) * -1 = 0x200. That is the 512-unit short way round instead of almost a
                // full turn.
                yawDiff = (Math.abs(yawDiff) - 0x10000)
                        * (yawDiff > 0 ? 1 : (yawDiff == 0 ? 0 : -1));
            }
            if (state[11] == -1) yawDiff = -yawDiff;

            // accelTable holds three entries per car state: [0] scales the smoothing time and [1]
            // divides the slide.
            int baseIdx = carState * 3;
            headingDelta = yawDiff;

            int timeScale = (depth * accelTable[baseIdx] + 128) >> 8;
            int altVel;
            // The smoothing time grows with speed. At timeScale 0 the division below would fail,
            // so altitude snaps to the angle and the slide is zeroed instead.
            if (timeScale == 0) {
                altVel = 0;
                yawDiff = 0;
                altitude = self.angle;
            } else {
                altVel = (Game.frameTime * (yawDiff << 8)) / timeScale;
            }

            altitude += altVel;
            altitude &= 0xFFFF;

            // world velocity from heading vector
            int heading = self.angle;
            self.velX = (depth * Game.sin((heading + 128) >> 8)) / Game.trigScale;
            self.velY = (depth * Game.sin(Game.quarterTurn - ((heading + 128) >> 8))) / Game.trigScale;

            // Sideways slide grows with both the heading gap and speed. accelTable[baseIdx + 1]
            // divides it, so it must be nonzero for every car state.
            int bounceTime = (Math.abs(yawDiff) * depth / 2 + 128) >> 8;
            bounceX = (bounceTime * Game.sin((altitude + 128) >> 8)) / accelTable[baseIdx + 1] + 128 >> 8;
            bounceY = (bounceTime * Game.sin(Game.quarterTurn - ((altitude + 128) >> 8))) / accelTable[baseIdx + 1] + 128 >> 8;
            self.velX += bounceX;
            self.velY += bounceY;
            self.updateAnimation();
            Actor.updateBounds(self);

            if (recoveryTime <= 0) {
                int cellX = (self.posX + 128) >> 8;
                int cellY = (self.posY + 128) >> 8;
                if (lastTrack == -1) {
                    lastTrack = Game.surfaceAt(cellX, cellY);
                } else {
                    int imgIdx = Game.surfaceAt(cellX, cellY);
                    // Out-of-range surfaces fall back to entry 0, so the surfaceTable lookup stays
                    // in bounds.
                    if (imgIdx < 0 || imgIdx >= surfaceTable.length) {
                        imgIdx = 0;
                    }
                    surfaceColour = surfaceTable[imgIdx];
                    if (lastTrack != imgIdx) {
                        // Keys are built as new * 5 + previous, so surface indices above 4 would
                        // collide. A key past trackFlags leaves lastTrack unchanged, and the same
                        // transition is checked again next frame.
                        int trackKey = imgIdx * 5 + lastTrack;
                        if (trackKey < trackFlags.length) {
                            switch (trackFlags[trackKey]) {
                                case 1:
                                    launch(camDistanceA, camHeightA);
                                    setFlash(100);
                                    break;
                                case 2:
                                    launch(camDistanceB, camHeightB);
                                    setFlash(80);
                                    break;
                                default:
                                    break;
                            }
                            lastTrack = imgIdx;
                        }
                    }
                }
            }

            updatePathing();
            updatePosition(true);
            self.updateHitbox();

            if (!isStunned() && carState != 11 && carState != 13) {
                int moveAngle = self.angle;
                // 1 << 13 is an eighth of the 65536 turn, so the marks are offset 45 degrees
                // toward the direction of movement.
                moveAngle += (moveDir > 0 ? 1 : (moveDir == 0 ? 0 : -1)) << 13;
                // modelCounter still holds last frame's heading, so each mark joins last frame's
                // wheel position to this frame's.
                int trailAngle = Actor.modelCounter;
                trailAngle += (moveDir > 0 ? 1 : (moveDir == 0 ? 0 : -1)) << 13;

                // Marks need a known last target plus one of these: a heading gap above 10240
                // (about 56 degrees), 400 or more frames, the last 1000 of a boost, or aiLevel 2.
                if (self.lastTargetX == -1 || self.lastTargetY == -1
                        || (Math.abs(headingDelta) <= 10240 && frameCount < 400
                                && (Game.reducedEffects || boostTime <= 0
                                        || boostTime > 1000)
                                && aiLevel != 2)) {
                    debugDraw = false;
                } else {
                    // debugDraw latches so the skid sound plays once when a skid starts, not every
                    // frame.
                    if (!debugDraw) {
                        if (aiLevel != 2 && focusCar != null && focusCar.idleTicks > 80) {
                            Game.playSound(1, 34, false);
                            if (Game.missionId == 373) Game.missionCounter += 4;
                        }
                        debugDraw = true;
                    }

                    // offsets of the two skid marks at the previous and the current heading
                    int tL = Game.sin((trailAngle + 128) >> 8);
                    int tR = Game.sin(Game.quarterTurn - ((trailAngle + 128) >> 8));
                    int mL = Game.sin((moveAngle + 128) >> 8);
                    int mR = Game.sin(Game.quarterTurn - ((moveAngle + 128) >> 8));

                    int prevLeftX = (drawOffset * tL - self.alpha * tR) / 3 + 128 >> 8;
                    int prevLeftY = (self.alpha * tL + drawOffset * tR) / 3 + 128 >> 8;
                    int curLeftX = (drawOffset * mL - self.alpha * mR) / 3 + 128 >> 8;
                    int curLeftY = (self.alpha * mL + drawOffset * mR) / 3 + 128 >> 8;
                    int prevRightX = (drawOffset * tL + self.alpha * tR) / 3 + 128 >> 8;
                    int prevRightY = (-self.alpha * tL + drawOffset * tR) / 3 + 128 >> 8;
                    int curRightX = (drawOffset * mL + self.alpha * mR) / 3 + 128 >> 8;
                    int curRightY = (-self.alpha * mL + drawOffset * mR) / 3 + 128 >> 8;

                    int lineColour = surfaceColour;
                    if (!Game.reducedEffects && boostTime > 0) {
                        lineColour = 14423556;
                        boostTime -= Game.frameTime;
                    }

                    if (frameCount >= 400) {
                        Game.markerX = ((self.lastTargetX - prevRightX + 128) >> 8) - Sprite.offsets[0][13];
                        Game.markerY = ((self.lastTargetY - prevRightY + 128) >> 8) - Sprite.offsetY();
                    }

                    int fwdNx = self.lastTargetX - prevRightX;
                    int fwdNy = self.lastTargetY - prevRightY;
                    int fwdMx = self.posX - curRightX;
                    int fwdMy = self.posY - curRightY;
                    // A segment is drawn only when both of its ends lie on tiles no higher than
                    // the car's level.
                    boolean fwdL = (Game.tileAt(Game.cellIndex((fwdNx + 128) >> 8, (fwdNy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    boolean fwdR = (Game.tileAt(Game.cellIndex((fwdMx + 128) >> 8, (fwdMy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    if (fwdL && fwdR) {
                        Game.drawSkidLine(fwdNx, fwdNy, fwdMx, fwdMy, lineColour);
                    }

                    int bkNx = self.lastTargetX - prevLeftX;
                    int bkNy = self.lastTargetY - prevLeftY;
                    int bkMx = self.posX - curLeftX;
                    int bkMy = self.posY - curLeftY;
                    boolean bkL = (Game.tileAt(Game.cellIndex((bkNx + 128) >> 8, (bkNy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    boolean bkR = (Game.tileAt(Game.cellIndex((bkMx + 128) >> 8, (bkMy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    if (bkL && bkR) {
                        Game.drawSkidLine(bkNx, bkNy, bkMx, bkMy, lineColour);
                    }
                }

                if (boostTime > 0 && boostTime > 1000) boostTime -= Game.frameTime;
                Actor.modelCounter = self.angle;
            }

            // flashColor counts down by frameTime, and flashAlpha is cleared only on the frame the
            // count runs out.
            if (flashColor > 0 && (flashColor -= Game.frameTime) <= 0) {
                flashAlpha = 0;
            }
            // Set again here so the next frame's trail starts from this heading even when no marks
            // were handled.
            Actor.modelCounter = self.angle;
            return;
        }

        // not the focused car: stand still facing the current direction
        self.idleTicks = 0;
        updateVelocity();
        // Cars that are not focused move along their snapped direction, with no smoothing or
        // slide.
        self.velX = self.idleTicks * Game.sin(snapAngle(self.direction)) / Game.trigScale;
        self.velY = self.idleTicks * Game.sin(Game.quarterTurn - snapAngle(self.direction)) / Game.trigScale;
        updatePosition(true);
    }

    /**
     * Initialises the controller for its actor from spawn data.
     */
    public final void setup(int[] packet) {
        resetMovement();
        this.initialised = true;
        this.lastCheckpoint = -1;
        this.lastSector = -1;
        this.hasMeleeBonus = false;
        lastTrack = -1;
        // Car states index the 15-row tables attackTable and speedTable2, so modelId must be below
        // 15 here.
        carState = self.modelId;

        // States 1 and 5 are folded into 4 before the model lookup.
        if (carState == 1 || carState == 5) {
            self.modelId = 4;
            carState = 4;
        }

        self.modelId = Game.modelForState(carState);
        this.baseSpeed2 = attackTable[carState][0];
        this.ghostTime = 0;
        self.slot = -1;
        state[12] = -1;

        self.flags |= 0x3;

        if (carState == 0) {
            self.modelId = 23;
            self.ordinal = 1;
            self.flags |= 0x20;
        }
        if (carState == 9) {
            self.modelId = 23;
            self.ordinal = 1;
        }
        if (carState == 10) {
            self.modelId = 24;
            self.ordinal = 2;
        }

        // handleEvent receives cell coordinates, so the fixed-point shift must come after it.
        this.handleEvent(Game.models[self.modelId], self.posX, self.posY);

        self.posX <<= 8;
        self.posY <<= 8;

        if (carState == 0 || carState == 10 || carState == 9) {
        } else if (self.kind == 3 && self.sprite.sheet.variantCount > 2) {
            self.ordinal = Game.randomInt(0, self.sprite.sheet.variantCount - 1);
        } else {
            self.ordinal = 0;
        }

        self.baseLevel = Game.tileAt(
                Game.cellIndex(
                        (self.posX + 128) >> 8,
                        (self.posY + 128) >> 8))
                & ~0xE0;
        self.direction = 0;
        self.sprite.showFrame(self.direction, -1);
        self.boundCount = 3;
        self.resetBounds();
        self.updateHitbox();

        this.drawOffset = self.boundX2;
        // alpha is 30% of boundY2: 40 gives 12. It and drawOffset set how far the skid marks sit
        // from the car's position.
        self.alpha = (short) ((self.boundY2 * 3) / 10);

        speeds[1] = 3300;
        speeds[0] = 500;

        self.idleTicks = 0;
        self.direction = (byte) packet[6];
        // There are 16 directions, each 16 index units apart. Direction 4 gives (256 - 64) << 8 =
        // 49152.
        self.angle = (256 - (self.direction << 4)) << 8;

        if (focusCar == this.self || carState != 13) {
            this.self.sprite.showFrame(self.direction, -1);
        } else {
            this.self.sprite.showFrame(16, -1);
            drawOffset = 0;
        }

        self.updateBounds2();
        this.restoreHealth();

        if (self.kind == 3 && Game.gameMode == 4) {
            this.setState(17, null);
        }

        this.attackCooldown = Game.randomInt(0, 100);

        // Starting altitude at the angle keeps the first frame free of slide.
        this.altitude = self.angle;
        this.headingDelta = 0;
        this.bounceY = 0;
        this.bounceX = 0;
    }
}
