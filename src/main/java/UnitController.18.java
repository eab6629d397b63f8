final class UnitController implements ScreenMetrics {

    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    private short savedPower = -1;
    static Actor focusCar = null;
    public static short[][] speedTable = new short[15][7];
    private static short[][] frameTable = new short[15][7];
    int carState = 3;
    private static int[] dirDelta = new int[] { 0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1 };
    private static Sprite ghostSprite = new Sprite();
    int idleTicks = 0;
    int chaseTicks = 0;
    private int destX2;
    private int destY2;
    static int[] turnOrder;
    static boolean enabled = true;
    private static Actor[] cachedActors = null;
    static Sprite[] slots = new Sprite[32];
    boolean blocked2;
    boolean airborne;
    private short heading;
    // look-ahead depth in tiles for obstacle detection
    private int lookAhead = 8;
    private int anchorY4;
    private int knockX;
    private int anchorX3;
    private int pathBaseX;
    private int pathLeft;
    private int pathTop;
    private int pathRight;
    private int pathBottom;
    private int pathW;
    private int pathH;
    private int pathDepth;
    private static int maxSteer = 342;
    private static int[][] grid;
    public Actor anchor;
    private int lastTileY;
    public Actor currentTarget;
    public Actor facing;
    public Actor self;
    public int currentTile;
    public Actor blocker;
    public int targetX;
    public int targetY;

    /**
     * Returns true only after starting, or finding already started, a maneuver through
     * beginManeuver.
     */
    public final boolean canAvoid(int baseIndex, int level) {
        if (Game.gameMode == 2)
            return false;

        if ((currentTile & 0xE0) == 64)
            return false;

        if (blocked2 || airborne)
            return false;

        if (self.idleTicks <= 0)
            return false;

        if (Game.isBlockedTile(
                Game.tileFlagsAt(Game.tileIndex((self.posX + 128) >> 8, (self.posY + 128) >> 8)))
                && self.isAnimating())
            return false;

        boolean zone = false;
        boolean bounceVert = false;

        // Directions 10 to 14: scan the tiles ahead along the row stride.
        if (self.direction > 9 && self.direction < 15) {

            int skipDelay = -1;

            for (int d = 0; d <= lookAhead + 6; d += 1) {
                int flags = Game.tileFlagsAt(baseIndex + d * Game.rowStride);

                if ((flags & 0xE0) == 64) {
                    return false;
                }
                int blockHeight = flags & ~0xE0;

                // Masking out only bits 5 to 7 keeps the sign bit, so a negative flags value stays
                // negative and ends the scan.
                if (blockHeight < 0)
                    return false;

                // Tiles past lookAhead are examined only once a zone has begun.
                if (d > lookAhead && !zone) {
                    continue;
                }

                if (blockHeight < level) {
                    if (!zone) {
                        // The maneuver fires five tiles past the first lower tile, and only if
                        // that tile is lower too. Example: first lower tile at d=3 gives skipDelay
                        // 8, and beginManeuver(8) launches at speed 8 << 4 = 128. A zone starts at
                        // d <= 8, so skipDelay is at most 13, inside the d <= 14 limit.
                        skipDelay = d + 5;
                        zone = true;
                    } else if (d == skipDelay) {
                        beginManeuver(skipDelay);
                        return true;
                    }
                }

                // Any tile whose height is not 31 ends the scan with false, so a drop zone can
                // only start on a height-31 tile, and that counts as lower only when level exceeds
                // 31.
                if (blockHeight != 31) {
                    return false;
                }

            }

            return false;

        }

        // Other directions: step toward the camera position.
        int remaining = -1;
        int decayX = 0;
        int decayY = 0;

        if (self.idleTicks < frameTable[carState][3]) {
            return false;
        }

        // Positions are fixed point with 256 units per step. Adding 128 before the shift rounds to
        // the nearest step.
        int distX = (Actor.cameraX - ((self.posX + 128) >> 8));
        int distY = (Actor.cameraY - ((self.posY + 128) >> 8));
        // Sampling starts from the full distance, so even the first sample lies 16 units past the
        // camera point along each nonzero axis.
        decayX = distX;
        decayY = distY;

        // remaining starts at -1, so the loop runs once unless the first sample is low. Then term
        // 48 gives remaining 4, and the maneuver needs the fifth sample, 64 units further on, to
        // be low as well.
        do {
            decayX += 16 * (distX > 0 ? 1 : (distX == 0 ? 0 : -1));
            decayY += 16 * (distY > 0 ? 1 : (distY == 0 ? 0 : -1));
            int flags = Game.tileFlagsAt(Game.tileIndex(((self.posX + 128) >> 8) + decayX,
                    ((self.posY + 128) >> 8) + decayY));

            if ((flags & 0xE0) == 64) {
                return false;
            }
            int blockHeight = flags & ~0xE0;

            if (blockHeight < level - 2 && blockHeight >= 0) {
                if (!bounceVert) {
                    // Same launch speed formula as beginManeuver. Its divisor must not be zero.
                    int term = (self.idleTicks * 192) / speedTable[3][6];

                    if (term < 48)
                        term = 48;

                    remaining = term / 16 + 1;

                    bounceVert = true;
                } else if (remaining == 0) {
                    beginManeuver(-1);
                    return true;
                }

            }
        } while (--remaining >= 0);

        return false;
    }

    private void beginManeuver(int forcedSpeed) {
        // A maneuver already running is left as it is.
        if (jumpKind != 0) {
            return;
        }

        if (self.idleTicks < frameTable[carState][2]) {
            self.idleTicks = frameTable[carState][2];
        }

        // speedTable[3][6] must be nonzero. Example: idleTicks 1000 over a divisor of 4000 gives
        // 48, which is the floor anyway.
        int speed = (self.idleTicks * 192) / speedTable[3][6];

        if (speed < 48)
            speed = 48;

        if (forcedSpeed != -1) {
            // forcedSpeed is counted in 16-unit steps, the same step canAvoid samples with.
            speed = forcedSpeed << 4;
        }

        int dir = snapAngle(self.direction);

        // + binds tighter than >>, so the product is rounded and then shifted down 8 bits.
        int targetX = speed * Game.cosTable(dir) + 128 >> 8;
        int targetY = speed * Game.cosTable(Game.angleSteps - dir) + 128 >> 8;

        if (dir > 128) {
            // Going down, Y is tripled. Any result between -maxSteer and 0 is pushed out to -342.
            if ((targetY *= 3) > -maxSteer && targetY < 0)
                targetY = -maxSteer;
        }

        for (int h = 32; h < 256; h += 32) {

            // The probe offsets are read right after each spawnEffect call, so the call has to
            // stay first in the loop.
            Game.spawnEffect(targetX / 3, targetY / 3, 0, targetX, targetY, -self.baseLevel << 4, h);

            // Precedence gives (probeDy - probeDz) << 8, and the rounding shift applies to the
            // whole sum.
            int nextY = self.posY + (Game.probeDy - Game.probeDz << 8) + 128 >> 8;
            int nextX = self.posX + (Game.probeDx << 8) + 128 >> 8;

            // check the tile reached at this step of the trajectory
            int flags = Game.tileFlagsAt(Game.tileIndex(nextX, nextY));
            int aux = flags & ~0xE0;

            // Only the first blocking height is used. Class 64, or a class other than 128 and 160
            // whose height is at least baseLevel or 31, shortens the launch: Y to a quarter, X to
            // a half.
            if (!((flags & 0xE0) == 160) && !((flags & 0xE0) == 128)
                    && ((aux >= self.baseLevel) || aux == 31)
                    || ((flags & 0xE0) == 64)) {
                targetY >>= 2;
                targetX >>= 1;
                break;
            }
        }

        anchorY4 = self.posY;
        knockX = 0;
        anchorX3 = self.posX;
        pathBaseX = self.posY;
        pathBottom = targetX;
        pathW = targetY;
        pathH = (-self.baseLevel << 4);
        pathLeft = targetX / 3;
        pathTop = targetY / 3;
        pathRight = 0;
        elapsed = 0;
        fallSpeed = 0xA000;
        landingDir = self.sprite.frameSlot & 0xf;
        jumpKind = 1;
    }

    private int elapsed;
    private int fallSpeed;
    private int landingDir;
    private int jumpKind;

    private void beginEvade() {
        knockX = self.baseLevel << 4;
        // This is the quarter opposite anchor.direction, scaled to the 16-step circle. Example:
        // anchor.direction 1 gives 3, then 12.
        int dir = snapAngle(((anchor.direction + 2) & 3) << 2);
        int dstX = 32 * Game.cosTable(dir) + 128 >> 8;
        int dstY = 32 * Game.cosTable(Game.angleSteps - dir) + 128 >> 8;

        anchorX3 = self.posX;
        pathBaseX = self.posY;
        pathBottom = dstX;
        pathW = dstY;
        pathH = self.baseLevel;
        pathLeft = dstX - dstX / 3;
        pathTop = dstY - dstY / 3;
        pathRight = 32;
        pathDepth = 1;
        elapsed = 0;
        fallSpeed = 0xF000;

        // landing direction follows the dominant launch axis
        if (dstX > 0) {
            landingDir = 0;
        } else if (dstX < 0) {
            landingDir = 8;
        } else if (dstY > 0) {
            landingDir = 12;
        } else {
            landingDir = 4;
        }

        airborne = true;
        blocked2 = true;
        heading = 3;
    }

    private void updateDriving() {
        if (state[3] == 14 && Game.tutorialActive && Game.cooldownTimer > 0) {
            return;
        }
        if (state[3] == 14 && Game.tutorialActive) {
            int i;
            // find this unit's index in the unit list
            for (i = 0; Game.unitList[i] != self; i += 1)
                ;
            Game.unitTiles[i] = state[10];
            if (i > Game.minTile && Game.unitTiles[i] < Game.maxTile - 4) {
                Game.unitTiles[i] = (byte) (Game.maxTile - 4);
                state[10] = Game.unitTiles[i];
                short nextCommand = Game.routes[self.slot][state[10] + 1];
                short targetX = Game.waypointX(nextCommand);
                short targetY = Game.waypointY(nextCommand);

                int targetPX = 0;
                int targetPY = 0;
                // Non-negative coordinates are tile coordinates. Negative ones hold negated world
                // coordinates.
                if (targetY >= 0 && targetX >= 0) {
                    targetPX = tileToPixelX(targetX, targetY);
                    targetPY = tileToPixelY(targetX, targetY);
                } else {
                    targetPX = Game.worldXOf(-targetX, -targetY);
                    targetPY = Game.worldYOf(-targetX, -targetY);
                }

                int diffX = targetPX - self.posX;
                int diffY = targetPY - self.posY;

                // The dominant axis picks 0, 4, 8 or 12. Shifting by 2 gives the quarter, and ^2
                // gives the opposite quarter. Example: diffX -500, diffY 100 gives 8, then 2, then
                // 0.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    state[9] = diffX > 0 ? (byte) 0 : (byte) 8;
                } else {
                    state[9] = diffY > 0 ? (byte) 12 : (byte) 4;
                }
                int targetAngle = state[9] >> 2;

                // + binds tighter than >>, so this is the mean of the two segment weights. Zero is
                // replaced by 1 before it is passed on.
                int diff = Game.segmentWeight(targetX, targetY, 2, targetAngle ^ 2) + Game.segmentWeight(targetX, targetY, 3, targetAngle ^ 2) >> 1;
                if (diff == 0) {
                    diff = 1;
                }
                placeAt(targetX, targetY, targetAngle, diff, 2);
                moveTo(targetX, targetY, targetAngle ^ 2, diff);

                idleTicks = 133;
                return;
            }
        }
        if ((self.dirty) &&
                state[3] != 7 && !(Game.tutorialActive && ((self.flags & 2048) == 2048))) {
            takeDamage(61439);
            updateVelocity();
            if (self.idleTicks == 0) {
                self.stop();
            }
        }

        if (state[3] != 7) {
            updatePosition(true);
        }

        // This reads as (dirty and state[3] != 7) or (state[3] == 14 outside the tutorial).
        if ((self.dirty) &&
                state[3] != 7 ||
                (state[3] == 14 && !Game.tutorialActive)) {
            return;
        }

        // Unless shouldStop holds, the controller waits until its own idleTicks, not the unit's,
        // reaches 200.
        if (!shouldStop() && idleTicks < 200) {
            return;
        }

        if (Game.tutorialActive && self.slot != -1) {
            Game.onUnitSelected(self);
        }

        if (shouldStop()) {
            if (self.slot != -1 && state[10] < Game.routes[self.slot].length) {
                short nextCommand = Game.routes[self.slot][state[10] + 1];
                int targetX = Game.waypointX(nextCommand);
                int targetY = Game.waypointY(nextCommand);

                int cmd = Game.opcodeOf(nextCommand);

                if (cmd == 10) {
                    if (state[10] < Game.routes[self.slot].length) {
                        state[10] += 2;
                    }
                    if (state[10] >= Game.routes[self.slot].length) {
                        // route exhausted
                        return;
                    }

                    nextCommand = Game.routes[self.slot][state[10] + 1];
                    targetX = Game.waypointX(nextCommand);
                    targetY = Game.waypointY(nextCommand);

                    if (Game.opcodeOf(nextCommand) == 10) {
                        byte energy = (byte) Actor.approxAngle(Game.worldXOf(targetX, targetY) - self.posX,
                                Game.worldYOf(targetX, targetY) - self.posY);

                        state[9] = (byte) ((energy << 2) / 4);

                        moveAlong(nextCommand, ((energy << 2) / 4), 1);
                    }

                    return;
                }
            }

            byte cursor = state[2];

            if (Game.tileTable == null) {
                return;
            }
            if (cursor >= Game.tileTable.length) {
                setState(17, null);

                return;
            }
            if (Game.tileTable[cursor] == null) {
                return;
            }
            // Each state[1] step covers eight entries of the row, so state[1] * 8 must stay below
            // its length.
            if (state[1] << 3 >= Game.tileTable[cursor].length) {
                setState(17, null);

                return;
            }
            // possible counts exits with weight on layer 2 or layer 3, and power counts layer-2
            // exits only.
            int possible = 0;
            if ((Game.segmentWeight(cursor, state[1], 2, 0) > 0)
                    || Game.segmentWeight(cursor, state[1], 3, 0) > 0) {
                possible += 1;
            }
            if ((Game.segmentWeight(cursor, state[1], 2, 1) > 0)
                    || Game.segmentWeight(cursor, state[1], 3, 1) > 0) {
                possible += 1;
            }
            if ((Game.segmentWeight(cursor, state[1], 2, 2) > 0)
                    || Game.segmentWeight(cursor, state[1], 3, 2) > 0) {
                possible += 1;
            }
            if ((Game.segmentWeight(cursor, state[1], 2, 3) > 0)
                    || Game.segmentWeight(cursor, state[1], 3, 3) > 0) {
                possible += 1;
            }
            int power = 0;
            if (Game.segmentWeight(cursor, state[1], 2, 0) > 0) {
                power += 1;
            }
            if (Game.segmentWeight(cursor, state[1], 2, 1) > 0) {
                power += 1;
            }
            if (Game.segmentWeight(cursor, state[1], 2, 2) > 0) {
                power += 1;
            }
            if (Game.segmentWeight(cursor, state[1], 2, 3) > 0) {
                power += 1;
            }

            int cycle = 0;
            // The exit opposite the current heading is left out, so a U-turn never counts. With no
            // other layer-3 exit, the unit is flagged 0x2000 and stops here.
            for (int direction = 0; direction < 4; direction += 1) {
                if (direction != ((self.direction >> 2) ^ 2)
                        && Game.segmentWeight(cursor, state[1], 3, direction) > 0) {
                    cycle += 1;
                }
            }
            if (cycle == 0) {
                self.flags |= 0x2000;
                return;
            }

            boolean canJunction = true;
            // A crossing with at least three exits, two of them on layer 2, may halt the unit
            // under the AI conditions below.
            if (possible >= 3 && power >= 2) {
                canJunction = false;
            }

            if ((!canJunction) && Game.autoAttack != 0 && !Game.skipAi && state[3] != 7
                    && (self.slot < 0 || state[3] != 14 && state[3] != 9)
                    && ((self.flags & 0x800) == 0 || Game.levelId != 345)
                    && (Actor.debugRender != ((self.direction & 4) == 0) || Actor.flashTimer > 7200)) {
                self.idleTicks = 0;
                updateVelocity();
                return;
            }

            int direction;
            if (self.slot == -1 && Game.tileTable != null && Game.tileTable[cursor] != null) {
                int offset = 0;
                // 40% of the time turnOrder is read from index 8 instead of 0, so turnOrder needs
                // at least 12 entries. After four misses the last candidate is used anyway.
                if (Game.randomInt(0, 100) < 40) {
                    offset = 2;
                }

                int counter = 0;
                do {
                    direction = self.direction / 4 + turnOrder[(offset << 2) + counter++];
                    // A negative sum is wrapped only once, by adding 4.
                    if (direction < 0)
                        direction += 4;
                    else
                        direction = direction & 3;
                } while (Game.segmentWeight(cursor, state[1], 3,
                        direction) == 0 && counter < 4);

                short encoded = getTileEntry(cursor, state[1], direction);

                // The high byte is signed, and -1 means no neighbouring tile in that direction.
                // The low byte is the column.
                byte row = (byte) (encoded >>> 8);
                short col = (short) (encoded & 0xff);

                if (row == -1) {
                    return;
                }

                state[9] = (byte) (direction << 2);

                int diff = Game.segmentWeight(row, col, 2, direction ^ 2);
                if (diff == 0) {
                    diff = 1;
                }
                moveTo(row, col, direction ^ 2, diff);
            } else if (self.slot >= 0) {
                // Route entries come in pairs. The command word sits at state[10] + 1.
                if (state[10] < Game.routes[self.slot].length) {
                    state[10] += 2;
                }
                if (Game.tutorialActive) {
                    int i;
                    for (i = 0; Game.unitList[i] != self; i += 1)
                        ;
                    Game.unitTiles[i] = state[10];
                }

                if (state[10] >= Game.routes[self.slot].length) {
                    if (Game.tutorialActive) {
                        takeDamage(61439);
                        if (self.idleTicks == 0) {
                            self.kind = 2;
                            if ((self.flags & 4) == 0) {
                                self.flags |= 4;
                            }
                        }
                        return;
                    }
                    // At the end of a route outside the tutorial, the unit leaves its route and
                    // roams the tile graph with slot -1.
                    self.slot = -1;
                    takeDamage(self.idleTicks);
                    return;
                }

                short nextCommand = Game.routes[self.slot][state[10] + 1];
                short targetX = Game.waypointX(nextCommand);
                short targetY = Game.waypointY(nextCommand);

                int diffX = 0;
                int diffY = 0;
                // Opcode 10 targets are world coordinates. All others are tile coordinates.
                if (Game.opcodeOf(nextCommand) == 10) {
                    diffX = Game.worldXOf(targetX, targetY) - self.posX;
                    diffY = Game.worldYOf(targetX, targetY) - self.posY;
                } else {
                    diffX = tileToPixelX(targetX, targetY) - self.posX;
                    diffY = tileToPixelY(targetX, targetY) - self.posY;
                }

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    state[9] = diffX > 0 ? (byte) 0 : (byte) 8;
                } else {
                    state[9] = diffY > 0 ? (byte) 12 : (byte) 4;
                }
                int targetAngle = state[9] >> 2;

                int diff = Game.segmentWeight(targetX, targetY, 2, targetAngle ^ 2);
                if (diff == 0) {
                    diff = 1;
                }
                moveTo(targetX, targetY, targetAngle ^ 2, diff);

                idleTicks = 133;
                return;
            }
        } else if (self.direction == state[9]) {
            // heading already matches the target angle
            int speed = 2050;

            if (((Game.pendingOrder != -1 && Game.levelId == 345 && self == Game.focusUnit)) ||
                    (Game.tutorialActive && self.slot >= 0)) {
                if (Game.levelId == 345) {
                    // On level 345 the unit runs at three quarters of speeds[1]. Example: 2000
                    // gives 1500.
                    speed = speeds[1] - (speeds[1] >> 2);
                } else {
                    speed = speeds[1];
                }
            }

            if (self.idleTicks < speed) {
                accelerate(speed - self.idleTicks);
                if (self.slot >= 0) {
                    updateVelocity();
                }
            }
            steerToward();
        } else {
            // turn toward the target angle

            int maxSpeed = 1000;
            int minSpeed = 800;

            short nextCommand;
            if (self.slot != -1 && state[10] < Game.routes[self.slot].length
                    && Game.opcodeOf(nextCommand = Game.routes[self.slot][state[10] + 1]) == 10) {

                int targetX = Game.waypointX(nextCommand);
                int targetY = Game.waypointY(nextCommand);
                if (state[9] == self.direction) {
                    state[0] = 0;
                    chaseTicks = 0;
                } else {
                    // This picks the shorter turn on the 16-step circle. Example: direction 2
                    // toward 14 differs by 12 > 8, so state[0] = -1. Direction 14 toward 2 also
                    // differs by 12 >= 8, so state[0] = 1.
                    if (state[9] > self.direction) {
                        if (state[9] - self.direction <= 8) {
                            state[0] = 1;
                        } else {
                            state[0] = -1;
                        }
                    } else {
                        if (self.direction - state[9] >= 8) {
                            state[0] = 1;
                        } else {
                            state[0] = -1;
                        }
                    }

                    if (chaseTicks > 250) {
                        int delta = Math.abs(state[9] - self.direction);
                        // delta is folded into 0..8. A unit still two or more steps off after 250
                        // chase ticks is forced one turn step.
                        if (delta > 8)
                            delta = 16 - delta;

                        if (delta < 2) {
                            chaseTicks = 0;
                        } else {
                            if (state[0] > 0) {
                                turn(1, self.flags);
                            } else {
                                turn(-1, self.flags);
                            }
                            chaseTicks = 0;
                        }
                    }
                }
            }

            if (Game.tutorialActive && self.slot >= 0) {
                maxSpeed = 1800;
                minSpeed = 1000;
            }

            // Speeds between minSpeed and maxSpeed are left alone. Below minSpeed the unit
            // accelerates to maxSpeed, not to minSpeed.
            if (self.idleTicks > maxSpeed) {
                takeDamage(self.idleTicks - maxSpeed);
            } else {
                if (self.idleTicks < minSpeed) {
                    accelerate(maxSpeed - self.idleTicks);
                }
            }

            // -1 marks a turn point already passed. The unit then turns one step and waits with
            // idleTicks 66.
            if (destX2 == -1) {
                if (state[0] > 0) {
                    turn(1, self.flags);
                } else {
                    turn(-1, self.flags);
                }
                idleTicks = 66;
                return;
            }
            // Only the four axis headings check for passing the turn point. Diagonal headings keep
            // destX2.
            switch (self.direction) {

                case 0:
                    if (self.posX >= destX2) {
                        destX2 = -1;
                    }
                    break;
                case 4:
                    if (self.posY <= destY2) {
                        destX2 = -1;
                    }
                    break;
                case 8:
                    if (self.posX <= destX2) {
                        destX2 = -1;
                    }
                    break;
                case 12:
                    if (self.posY >= destY2) {
                        destX2 = -1;
                    }
                    break;
                default:
                    break;
            }
        }

        idleTicks = 0;
    }

    private void adjustSpeed(boolean move) {
        if (move) {
            if (self.idleTicks > 1000) {
                takeDamage(self.idleTicks - 1000);
                return;
            }
            if (self.idleTicks < 1000) {
                accelerate(1000 - self.idleTicks);
                return;
            }
        }

        else {
            int speed = 2050;
            if (self.kind == 3) {
                speed = 3300;
            }

            if (self.idleTicks < speed) {
                accelerate(speed - self.idleTicks);
            }
        }
    }

    private void steerToward() {

        // Only axis headings are corrected. Moving along X (directions 0 and 8) steers Y, and
        // otherwise X is steered.
        if ((self.direction & 3) != 0) {
            return;
        }

        if ((self.direction & 4) == 0) {
            int diffY = targetY - self.posY;
            // Within two steps (512 units) of the target line the side drift is zeroed. Otherwise
            // it is a fixed 983 toward the line.
            if (Math.abs(diffY) <= 2 * 256) {
                self.velY = 0;
            } else {
                self.velY = 983 * (diffY < 0 ? -1 : 1);
            }
            return;
        }

        int diffX = targetX - self.posX;
        if (Math.abs(diffX) <= 2 * 256) {
            self.velX = 0;
        } else {
            self.velX = 983 * (diffX < 0 ? -1 : 1);
        }
    }

    /**
     * This is the fixed-point cross product of (p - end) and (q - end), with each product rounded
     * down by 8 bits. Its sign tells which side of the line through p along d the point q lies on.
     */
    private static int crossSign(int px, int py, int dx, int dy, int qx, int qy) {
        int endX = px + dx;
        int endY = py + dy;
        int cross = ((px - endX) * (qy - endY) + 128 >> 8)
                - ((py - endY) * (qx - endX) + 128 >> 8);
        return cross;
    }

    static int crossSignOffset(int px, int py, int dx, int dy, int qx, int qy) {
        // The line is moved by (dy, -dx) and turned a quarter, with twice the length.
        return crossSign(px + dy, py - dx, -(dy << 1), dx << 1, qx, qy);
    }

    /**
     * Returns -1 or 1 when q lies outside a band of total width half/2 around the line, and 0
     * inside it. len must be nonzero. Example: half 64, len 256 gives nx 32.
     */
    static int zoneSide(int px, int py, int dx, int dy, int len, int qx, int qy, int half) {
        int nx = (half >> 1 << 8) / len;
        int lx = -(dy * nx + 128 >> 8);
        int ly = dx * nx + 128 >> 8;
        if (crossSign(px - lx, py - ly, dx, dy, qx, qy) >= 0)
            return -1;
        if (crossSign(px + lx, py + ly, dx, dy, qx, qy) < 0)
            return 1;
        return 0;
    }

    final void stepPathIndex() {
        if (self.slot == -1) {
            return;
        }
        // -1 marks a route not yet started, so the first call begins at entry 0.
        if (state[10] == -1) {
            state[10] = 0;
        } else {
            // A saved power value is used up here instead of advancing, so the same opcode runs
            // again.
            if (savedPower == -1) {
                state[10] += Game.opcodeLength(
                        Game.routes[self.slot][state[10]]);
            } else {
                savedPower = -1;
            }
        }
        executeOpcode();
    }
}
