final class UnitController implements ScreenMetrics {
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    int chaseTicks = 0;
    public int ghostTime;
    private int mode2;
    int altitude;
    int carState = 3;
    int accel = 0;
    private boolean braking;
    final byte[] state = new byte[23];
    public Actor target;
    public static Actor pendingTarget = null;
    public Actor currentTarget;
    public Actor facing;
    public Actor self; // the actor this controller drives
    boolean blocked2;
    boolean engaged;
    public Actor blocker;
    public int stunTimer; // counts down while the actor carries flag 0x200000
    static boolean autoMode;
    static Sprite[] slots = new Sprite[32];
    public static short[][] speedTable2 = new short[15][7];
    private boolean initialised;
    private static short[][] frameTable = new short[15][7];
    int drawOffset;
    private static int rangeLimit = 400;
    private static int[][] grid;
    private static int facingBase;
    private static int moveDir;
    private short heading;
    private static Actor[] actorCache = null;
    private static Resources resources;

    private static int[] dirDelta = {0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1};

    private int turnDir2 = 0;
    private int baseSpeed2;
    private static boolean clampedDrop;
    static boolean enabled = true;
    private int headingDelta;
    private int bounceX;
    private int bounceY;

    /**
     * Runs once per tick. The checks are ordered: blocked movement, script stop, stun, active
     * range, then the state machine. Each branch returns early, so moving a check changes which
     * ones a unit ever reaches.
     */
    public final void updateAi() {
        if (blocked2) {
            updateMovement();
            // Action 7 fires only on the tick that updateMovement clears blocked2, and only when
            // flag 0x20 is clear.
            if (!blocked2 && ((self.flags & 0x20) != 32)) {
                dispatchAction(7, self);
            }
            return;
        }
        // By precedence the slot test groups as (slot >= 0 && route nearly done && shouldStop())
        // || slot < 0, and both need a running script and engaged. The route counts as done once
        // state[10] is within two entries of its end.
        if (Game.scriptId != -1 && engaged
                && (self.slot >= 0 && state[10] + 2 >= Game.routes[self.slot].length && shouldStop()
                || self.slot < 0)) {
            Game.eventCode = 5714;
            Game.raiseEvent();
            return;
        }
        // stunned: count the timer down and only drift
        if ((self.flags & 0x200000) != 0 && self.health > 0) {
            if (stunTimer > 0) stunTimer--;
            // Reset to zero as well as clearing the flag, so a timer that went negative does not
            // carry into the next stun.
            if (stunTimer <= 0) {
                self.flags &= ~0x200000;
                stunTimer = 0;
            }
            // A stunned unit only drifts and animates; it makes no AI decisions until the flag
            // clears.
            updatePosition(true);
            self.updateAnimation();
            return;
        }
        UnitController unit = this;
        boolean active;
        if (unit.mode2 != -1 && Game.playerSlot == 5) {
            // Positions are fixed point with 8 fractional bits, so sizes are shifted to match: a
            // width of 100 allows posX up to 25599.
            active = unit.self.posX >= 0 && unit.self.posY >= 0
                    && unit.self.posX < Sprite.sizes[0][5] << 8
                    && unit.self.posY < Sprite.sizes[0][6] << 8;
        } else if ((unit.self.flags & 0x800) != 0
                || Game.isAlwaysActive(unit)) {
            active = true;
        } else {
            // stay active only within range of the player
            int limit = Game.activeRange;
            // Adding 128 before the shift rounds each offset to the nearest whole unit: 384
            // becomes 2, 383 becomes 1.
            int dx = Actor.approxMagnitude(
                    unit.self.posX - Game.player.posX + 128 >> 8,
                    unit.self.posY - Game.player.posY + 128 >> 8);
            active = dx <= limit;
        }
        if (!active) {
            if (mode2 == -1) {
                // Clamped so a unit recycled with mode2 == -1 never drives the spawn counter below
                // zero.
                if (--Game.spawnCounter < 0) Game.spawnCounter = 0;
            }
            self.recycle();
            return;
        }
        if (self.health > 0) {
            if (state[3] != 0
                    && (state[3] == 12
                    || self.slot < 0)) {
                UnitController unit1 = this;
                if (self.dirty
                        && unit1.state[3] != 9
                        && unit1.state[3] != 7
                        && !(Game.protectFlagged && (unit1.self.flags
                        & 0x800) == 2048)) {
                    unit1.takeDamage(61439);
                    unit1.updateVelocity();
                    if (unit1.self.idleTicks == 0) unit1.self.collidesWithTarget();
                }
                if (unit1.state[3] == 12)
                    unit1.updateRace();
                else
                    unit1.updatePosition(true);
                // This is the controller's idleTicks, not self.idleTicks. Until it reaches 100,
                // and while self is dirty outside state 7, the state handlers do not run.
                if (unit1.idleTicks < 100
                        || (unit1.self.dirty
                        && unit1.state[3] != 7))
                    return;
                if ((Game.passiveMode || Game.stealthMode)
                        && unit1.target == Game.player) {
                    unit1.setState(0, null);
                    return;
                }
                switch (unit1.state[3]) {
                    case 7:
                        if (unit1.target == null) {
                            unit1.setState(13, null);
                            return;
                        }
                        if (unit1.self.idleTicks == 0) {
                            // carState selects one of the 15 rows of speedTable2 and defaults to
                            // 3; column 4 is the moving rate.
                            unit1.self.idleTicks = speedTable2[unit1.carState][4];
                            unit1.updateVelocity();
                            unit1.self.updateAnimation();
                        }
                        unit1.updateDriving();
                        break;
                    case 9: {
                        if ((unit1.self.flags & 0x20) == 32 && Game.playerSlot <= 0) {
                            unit1.setState(13, null);
                            return;
                        }
                        unit1.target = Game.player;
                        if (Game.playerSlot == 0
                                && (unit1.self.flags & 0x20) == 32) {
                            unit1.setState(13, null);
                            return;
                        }
                        int rate = unit1.self.idleTicks;
                        int vx = unit1.self.velX, vy = unit1.self.velY;
                        if (unit1.self.idleTicks == 0) {
                            // standing still: derive the heading vector from the facing
                            rate = 256;
                            vx = (Game.sin(256 - 16 * unit1.self.facing) << 8) / Game.trigScale;
                            vy = (Game.sin(Game.quarterTurn - (256 - 16 * unit1.self.facing)) << 8) / Game.trigScale;
                        }
                        if (unit1.state[11] == -1) {
                            vx = -vx;
                            vy = -vy;
                        }
                        int dist = unit1.getCostTo(unit1.target);
                        // By integer division, dist / 10 <= 3600 holds for dist up to 36009.
                        if ((unit1.target.idleTicks == 0
                                || unit1.target.velX == 0 && unit1.target.velY == 0
                                || Game.forceLock)
                                && dist / 10 <= 60
                                * 60
                                && (unit1.self.flags & 0x20) == 32) {
                            unit1.self.idleTicks = 0;
                            unit1.updateVelocity();
                            unit1.self.updateAnimation();
                            // The stop-and-switch to state 17 happens only while initialised is
                            // set, and it clears the flag.
                            if (unit1.initialised) {
                                unit1.finishTurn();
                                unit1.self.kind = 3;
                                unit1.setSpeed(0);
                                unit1.setState(17, null);
                                unit1.initialised = false;
                            }
                        }
                        // Re-aims only after more than 250 chaseTicks, then resets the count, so
                        // facing changes are rate-limited.
                        if (unit1.chaseTicks > 250) {
                            int delta;
                            // When facingDot is not positive, the aim point leads the target by
                            // velocity << 8, otherwise by velocity << 2. A velX of 3 leads by 768
                            // or by 12.
                            if (facingDot(unit1.self.posX, unit1.self.posY,
                                    vx, vy, unit1.target.posX,
                                    unit1.target.posY) <= 0) {
                                unit1.targetX = unit1.target.posX
                                        + (unit1.target.velX << 8);
                                unit1.targetY = unit1.target.posY
                                        + (unit1.target.velY << 8);
                                if (unit1.state[11] != -1
                                        && unit1.self.idleTicks >= rangeLimit)
                                    delta = -zoneSide(unit1.self.posX,
                                            unit1.self.posY, vx, vy,
                                            rate, unit1.targetX,
                                            unit1.targetY, 8192);
                                else
                                    delta = zoneSide(unit1.self.posX,
                                            unit1.self.posY, vx, vy,
                                            rate, unit1.targetX,
                                            unit1.targetY, 8192);
                                unit1.turnDir2 = -1;
                            } else {
                                unit1.targetX = unit1.target.posX
                                        + (unit1.target.velX << 2);
                                unit1.targetY = unit1.target.posY
                                        + (unit1.target.velY << 2);
                                delta = -zoneSide(unit1.self.posX,
                                        unit1.self.posY, vx, vy,
                                        rate, unit1.targetX,
                                        unit1.targetY, 8192);
                                unit1.turnDir2 = 1;
                            }
                            unit1.self.facing += delta;
                            // Wraps facing into 0..15: 15 + 2 gives 1.
                            unit1.self.facing &= 0xf;
                            // Subtraction binds before the shift, so this is (256 - 16 * facing)
                            // << 8. Facing 4 gives 49152.
                            unit1.self.angle = 256 - (unit1.self.facing << 4) << 8;
                            unit1.chaseTicks = 0;
                        }
                        unit1.stepSpeed(unit1.turnDir2);
                        unit1.updateVelocity();
                        unit1.self.updateAnimation();
                        break;
                    }
                    case 11:
                        // chaseTicks must lie in [500, 500 + frameTime), so the random exit gets
                        // one chance per window, and only on a roll of 95 or more.
                        if ((unit1.self.flags & 0x800) == 0
                                && unit1.chaseTicks >= 500
                                && unit1.chaseTicks - Game.frameTime < 500
                                && Game.randomRange(0, 100) >= 95) {
                            unit1.self.idleTicks = 2050;
                            unit1.updateVelocity();
                            unit1.setState(13, null);
                            return;
                        }
                        unit1.takeDamage(unit1.self.idleTicks);
                        break;
                    case 12:
                        // 512 is 2 whole units per tick in 8-bit fixed point. state[4] holds the
                        // state to resume.
                        if (Math.abs(unit1.self.velX) <= 512 && Math.abs(unit1.self.velY) <= 512
                                && unit1.idleTicks >= 500) {
                            if (unit1.self.slot == -1) {
                                if (unit1.state[4] == 9 && unit1.target == null) {
                                    unit1.target = Game.player;
                                }
                                if (unit1.state[4] == 9 && unit1.target != null && unit1.target.kind == 2) {
                                    // 6400 is 80 squared, so the action fires within 80 units.
                                    if (unit1.distanceSqTo(unit1.target) < 6400) {
                                        unit1.dispatchAction(2, unit1.target);
                                        return;
                                    }
                                    unit1.setState(unit1.state[4], unit1.target);
                                    return;
                                }
                                unit1.setState(13, null);
                                return;
                            }
                            unit1.setState(unit1.state[4], null);
                            // Only resumed states 9 and 7 go on to dispatch action 2.
                            if (unit1.state[4] != 9 && unit1.state[4] != 7) {
                                break;
                            }
                            unit1.dispatchAction(2, unit1.target);
                            return;
                        }
                        break;
                    case 13:
                        if ((unit1.self.flags & 0x200000) != 0) {
                            unit1.takeDamage(256);
                            unit1.self.flags &= ~0x200000;
                            return;
                        }
                        if (unit1.chaseTicks > 125) {
                            unit1.aimAtTarget();
                            // state[0]'s sign picks the turn direction here; state 26 uses the
                            // opposite sign.
                            if (unit1.state[9] != unit1.self.facing) {
                                if (unit1.state[0] > 0)
                                    unit1.turn(1, unit1.self.flags);
                                else
                                    unit1.turn(-1, unit1.self.flags);
                                unit1.adjustSpeed(true);
                            } else {
                                unit1.adjustSpeed(false);
                                unit1.steerToward();
                            }
                            unit1.chaseTicks = 0;
                        }
                        // waypoint reached on a quarter facing
                        if (unit1.getCellValue(unit1.targetX, unit1.targetY) < (unit1.drawOffset + 128 >> 8) * (unit1.drawOffset + 128 >> 8) && (unit1.self.facing & 3) == 0) {
                            unit1.setState(0, null);
                            return;
                        }
                        break;
                    case 17:
                        unit1.self.idleTicks = 0;
                        unit1.updateVelocity();
                        unit1.self.updateAnimation();
                        // State 17 holds the unit stopped until playerSlot reaches 3 with flag
                        // 0x20 set.
                        if (Game.playerSlot >= 3
                                && (unit1.self.flags & 0x20) != 0) {
                            if (Game.scriptId != -1) unit1.self.flags |= 0x800;
                            unit1.setState(9, Game.player);
                        }
                        break;
                    case 26:
                        if (unit1.shouldStop()) {
                            unit1.self.idleTicks = 0;
                            unit1.updateVelocity();
                            unit1.finishTurn();
                            unit1.self.kind = 3;
                            // Unlike a recycled unit, finishing state 26 raises spawnCounter, and
                            // the cleared target stops later waypoint checks from using the old
                            // point.
                            Game.spawnCounter++;
                            unit1.targetX = 0;
                            unit1.targetY = 0;
                            unit1.setState(0, null);
                            return;
                        }
                        // Moving rate is forced every tick until shouldStop() succeeds.
                        unit1.self.idleTicks = 2050;
                        unit1.updateVelocity();
                        if (unit1.state[9] == unit1.self.facing) {
                            unit1.steerToward();
                            return;
                        }
                        if (unit1.chaseTicks > 250) {
                            unit1.aimAtTarget();
                            if (unit1.state[0] < 0)
                                unit1.turn(1, unit1.self.flags);
                            else
                                unit1.turn(-1, unit1.self.flags);
                            unit1.chaseTicks = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (Game.playerSlot > 0
                        && (self.flags & 0x20) == 32
                        && !canEngage()) {
                    setState(9, Game.player);
                    return;
                }
                if (state[9] != -1
                        && state[1] != -1) {
                    updateDriving();
                    return;
                }
                setState(13, null);
            }
        } else {
            updateRace();
            // state[12] is reset to -1 right after release, so a later tick does not release the
            // same missile again.
            releaseMissile(state[12]);
            state[12] = -1;
            state[7] = -1;
            dispatchAction(7, (Actor) null);
        }
    }

    /**
     * Zeroes path-following values and resyncs altitude to the current angle. It does not touch
     * velocity; resetMovement does that first.
     */
    private void clearPathState() {
        bounceX = bounceY = headingDelta = 0;
        altitude = self.angle;
        accel = baseSpeed2 = 0;
        ghostTime = 0;
        moveDir = facingBase = 0;
        self.motionX = 0;
        self.motionY = 0;
    }

    public final void resetMovement() {
        self.idleTicks = 0;
        self.velX = self.velY = 0;
        clearPathState();
    }
}
