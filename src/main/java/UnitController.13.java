final class UnitController implements ScreenMetrics {
    private int ammo;
    private int lastTileY;
    private boolean pathQueued;
    // status[3] holds the current state, status[4] the previous one
    final byte[] status = new byte[23];
    public Actor target;
    public Actor target2;
    public Actor facing;
    private int pauseTimer;
    public Actor self;
    public static Actor pendingTarget = null;
    private Actor[] slots2;
    private static byte[] slotOrder = new byte[]{0, 2, 1, 3};
    private int idleCount;
    public static short[][] speedTable2 = new short[15][7];
    private static short[][] frameTable = new short[15][7];
    public boolean attacking;
    public int attackCooldown;
    /**
     * -1 means no locked state; setState clears it on every real state change.
     */
    public int lockedBy = -1;
    public int actionPhase = 0;
    private int queuedAction;
    private Actor followTarget;
    /**
     * -1 until the first updateFollowState or updateAi2 call; 0 means not following.
     */
    private byte followState = -1;
    private byte facing2;
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    int chaseTicks = 0;
    static boolean enabled = true;
    private static Actor[] cars = null;
    static Sprite[] slots = new Sprite[32];
    int cooldown;
    private int actionPriority;
    private static PathFinder renderer;
    private static byte[] gridFlags;
    private static int stride = 3;
    public static boolean blocked = false;
    public static short[] speedTable;

    /**
     * tileData holds 7 shorts per entry: x, y, then five values at offsets 2 to 6. Positions are
     * shifted left 8 into the fixed-point space used by posX and posY.
     */
    public static int tileXOffset(int shape, int entry) {
        return Game.tileData[shape][entry * 7] << 8;
    }

    public static int tileYOffset(int shape, int entry) {
        return Game.tileData[shape][entry * 7 + 1] << 8;
    }

    /**
     * slot must be 0 to 4 to stay inside the entry's 7 shorts.
     */
    public static short tileValue(int shape, int entry, int slot) {
        return Game.tileData[shape][entry * 7 + 2 + slot];
    }

    public final void moveToTile(int shape, int entry) {
        this.targetX = UnitController.tileXOffset(shape, entry) + this.originX();
        this.targetY = UnitController.tileYOffset(shape, entry) + this.originY();
        // Jitter of up to 4096, that is 16 whole units, on each axis so units sent to the same
        // entry do not stack.
        this.targetX += Game.randomRange(-4096, 4096);
        this.targetY += Game.randomRange(-4096, 4096);
        // Entry and shape are stored as bytes, so both must fit in a byte.
        this.status[1] = (byte)entry;
        this.status[2] = (byte)shape;
        this.faceToward(this.targetX, this.targetY);
        UnitController.launchAt(this, 25, this.self.direction, -1);
    }

    public final void moveToCell(int cell, int shape, int entry) {
        // Operator precedence gives ((cell % mapCols) * tileW) << 8. With mapCols 10, tileW 16 and
        // cell 23: column 3, so 48 << 8 = 12288.
        this.targetX = UnitController.tileXOffset(shape, entry) + (cell % Game.mapCols * Game.tileW << 8);
        this.targetY = UnitController.tileYOffset(shape, entry) + (cell / Game.mapCols * Game.tileH << 8);
        this.targetX += Game.randomRange(-4096, 4096);
        this.targetY += Game.randomRange(-4096, 4096);
        this.status[1] = (byte)entry;
        this.status[2] = (byte)shape;
        this.faceToward(this.targetX, this.targetY);
        UnitController.launchAt(this, 25, this.self.direction, -1);
    }

    private void seekTarget() {
        int k;
        if (Game.tileData == null) {
            return;
        }
        // Position relative to the tile origin in whole units, rounded to nearest by the +128. It
        // is in the same units as the entry coordinates in tileData.
        int tx = this.self.posX - this.originX() + 128 >> 8;
        int ty = this.self.posY - this.originY() + 128 >> 8;
        if (Game.cellIndex(this.self.posX, this.self.posY) < 0 || Game.cellIndex(this.self.posX, this.self.posY) >= Game.tileIndex.length) {
            return;
        }
        int shape = Game.cellShape(this.self.posX, this.self.posY);
        int cell = Game.cellIndex(this.self.posX, this.self.posY);
        int bestIdx = -1;
        int bestDist = 0xFFFFFFF;
        if (Game.tileData[shape] == null) {
            // fall back to the first neighbouring cell that has tile data
            int[] nbr = new int[]{1, -Game.mapCols, -1, Game.mapCols};
            k = 0;
            while (k < 4) {
                int n;
                if ((n = cell + nbr[k]) >= 0 && n < Game.tileCount) {
                    // The low 6 bits of a tileIndex entry select the shape.
                    int idx = Game.tileIndex[n] & 0x3F;
                    // Horizontal neighbours (k = 0, 2) must stay in the same row so the index does
                    // not wrap to the next row. Vertical ones only need the range check.
                    if (((k & 1) == 1 || cell / Game.mapCols == n / Game.mapCols) && n >= 0 && n < Game.tileCount && Game.tileData[idx] != null) {
                        shape = idx;
                        break;
                    }
                }
                ++k;
            }
            if (Game.tileData[shape] == null) {
                return;
            }
        }
        short[] shapeData = Game.tileData[shape];
        k = 0;
        while (k < shapeData.length / 7) {
            int dist;
            int dx = shapeData[k * 7] - tx;
            int dy = shapeData[k * 7 + 1] - ty;
            // Nearest entry by Manhattan distance. A tie keeps the earlier entry.
            if ((dist = Math.abs(dx) + Math.abs(dy)) < bestDist) {
                bestDist = dist;
                bestIdx = k;
            }
            ++k;
        }
        this.moveToTile(shape, bestIdx);
    }

    private int originX() {
        // Rounds to whole units, snaps down to a multiple of tileW and returns to fixed point.
        // With posX 10000 and tileW 16: 10128 >> 8 = 39, 39 / 16 * 16 = 32, 32 << 8 = 8192.
        return (this.self.posX + 0x80 >> 8) / Game.tileW * Game.tileW << 8;
    }

    private int originY() {
        return (this.self.posY + 0x80 >> 8) / Game.tileW * Game.tileW << 8;
    }

    public final void releaseTarget() {
        this.self.slot = -1;
        this.status[10] = 0;
    }

    private boolean isInRange() {
        // In states 3 and 4 only the axis of travel counts, and the test is one-sided. The unit is
        // in range once it is within 4096 of the target along its heading or past it. A direction
        // outside 0 to 3 never counts as in range.
        if (this.status[3] == 3 || this.status[3] == 4) {
            switch (this.self.direction) {
                case 1: {
                    if (this.self.posY < this.targetY + 4096) {
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.self.posY > this.targetY - 4096) {
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.self.posX < this.targetX + 4096) {
                        return true;
                    }
                    break;
                }
                case 0: {
                    if (this.self.posX > this.targetX - 4096) {
                        return true;
                    }
                    break;
                }
            }
        } else if (this.self.posX > this.targetX - 4096 && this.self.posX < this.targetX + 4096 && this.self.posY > this.targetY - 4096 && this.self.posY < this.targetY + 4096) {
            return true;
        }
        return false;
    }

    public final void aimAtAnchor() {
        this.faceToward(this.target.posX, this.target.posY);
    }

    private void aimAt(Actor other) {
        this.faceToward(other.posX, other.posY);
    }

    private void faceToward(int x, int y) {
        this.self.direction = this.directionTo(x, y);
    }

    private byte directionTo(int x, int y) {
        int dy = y - this.self.posY;
        int dx = x - this.self.posX;
        // A tie between the axes picks a vertical direction. A zero offset keeps the current
        // direction.
        if (Math.abs(dy) < Math.abs(dx)) {
            if (dx < 0) {
                return (byte)2;
            }
            if (dx > 0) {
                return 0;
            }
        } else {
            if (dy < 0) {
                return 1;
            }
            if (dy > 0) {
                return 3;
            }
        }
        return this.self.direction;
    }

    // The low byte selects the action; the bits above it carry its argument.
    private void performAction(int action, Actor other) {
        switch (action & 0xFF) {
            case 1: {
                this.setState(2, other);
                break;
            }
            case 2: {
                // Only acts in state 2; after the move it switches to the state encoded in bits 8
                // and up.
                if (this.status[3] != 2) break;
                if (this.moveTo(other, Game.moveMode == 1)) {
                    this.setState((byte)(action >> 8), other);
                    break;
                }
                break;
            }
            case 6: {
                if (this.self.isSmall) break;
                this.lastTileY -= 300;
                if (this.status[3] < 48 && this.status[3] != 45) {
                    if (this.status[3] == 18) {
                        if (Game.player.ctrl.status[0] != 2) {
                            this.self.slot = -1;
                            this.resetTarget();
                        } else {
                            this.self.idleTicks = 0;
                            this.updateVelocity();
                        }
                    } else if ((this.self.flags & 0x20) == 32) {
                        this.setState(9, Game.player);
                    } else {
                        this.setAction(other, 34, 2);
                    }
                }
                if (this.self.health > 0 && (this.self.flags & 0x40000000) != 0x40000000) {
                    // Damage is bits 8 to 15 of the action word; flag 0x40000000 makes the unit
                    // immune.
                    int dmg = action >> 8 & 0xFF;
                    this.actionPhase = 2;
                    this.self.health -= dmg;
                    if (Game.activeState != -1 && Game.activeState == this.status[5] && this.status[3] != 45) {
                        this.dispatchAction(12, other);
                        this.attacking = false;
                        if (this.status[3] != 15 && (this.self.flags & 0x80000000) != Integer.MIN_VALUE) {
                            if ((this.self.flags & 0x20) == 32) {
                                this.setAction(other, 27, 1);
                            } else {
                                this.setState(9, other);
                                if (other == Game.player && Game.targetIndex >= 0) {
                                    this.setAction(other, 34, 2);
                                }
                            }
                        }
                    }
                    // Health is clamped to 0 on death and 0x400 is set; the animation sent depends
                    // on status[15] and altMode.
                    if (this.self.health <= 0) {
                        Game.setActorDead(this.self, true);
                        if (other != null) {
                            Game.notifyHit();
                        }
                        this.self.health = 0;
                        this.self.flags |= 0x400;
                        if (this.status[15] == 1) {
                            if (!Game.altMode) {
                                UnitController.launchAt(this, 19, this.self.direction, 1);
                            } else {
                                UnitController.launchAt(this, 78, this.self.direction, 1);
                            }
                        } else {
                            UnitController.launchAt(this, 17, this.self.direction, -1);
                        }
                        this.idleTicks = 0;
                        break;
                    }
                    Game.emit(this.self.posX, this.self.posY, 2, 0, -1, -1);
                    break;
                }
                break;
            }
            case 7: {
                this.self.health = 0;
                break;
            }
            case 9: {
                // Immune with flag 0x40000000 or in states 2, 43 and 44.
                if ((this.self.flags & 0x40000000) == 0x40000000 || this.status[3] == 44 || this.status[3] == 2 || this.status[3] == 43) break;
                this.self.health -= action >> 8 & 0xFF;
                if (this.self.health <= 0) {
                    this.self.health = 0;
                    if (other != null) {
                        Game.notifyHit();
                    }
                }
                if (this.status[3] == 18) {
                    this.resetTarget();
                    this.self.slot = -1;
                }
                if (Game.cutscene && this.status[3] == 0) {
                    this.setState(7, null);
                } else if ((this.self.flags & 0x20) == 0 && this.status[3] == 0 && this.status[0] == 0) {
                    this.setState(7, other);
                }
                if (other == null) {
                    this.targetX = this.self.posX;
                    this.targetY = this.self.posY;
                    break;
                }
                this.targetX = other.posX;
                this.targetY = other.posY;
                break;
            }
            case 11: {
                if (Game.targetIndex != -1 && ((this.self.flags & 0x800000) == 0x800000 || (this.self.flags & 0x1000) == 4096)) {
                    Game.eventCode = 5712;
                    Game.triggerEvent();
                }
                if ((other.flags & 0x40000000) == 0x40000000) break;
                this.faceAndPush(other);
                if (other == Game.player) {
                    UnitController.checkAlerts();
                }
                if (Game.fastMode && this.status[3] != 45) {
                    this.performAction(9, other);
                } else {
                    int velX = other.velX;
                    // Precedence makes this (2000 / scale) << 8, compared against the Manhattan
                    // speed of the other actor.
                    if (Math.abs(velX) + Math.abs(other.velY) > 2000 / Game.scale << 8) {
                        // A fast impact passes the unit's own health as the damage byte, so it is
                        // lethal whenever health is 1 to 255. Only the low 8 bits survive the
                        // decode in case 9.
                        this.performAction(9 | this.self.health << 8, other);
                    } else {
                        // 2569 is 0x0A09: action 9 with a damage of 10 in the byte above it.
                        this.performAction(2569, other);
                    }
                }
                if (this.self.health <= 0) {
                    Game.setActorDead(this.self, false);
                }
                if ((this.self.flags & 0x400) == 0) {
                    // Clears bits 0x08 and 0x10 and marks the unit with 0x400, the same bit set on
                    // death.
                    this.self.flags &= 0xFFFFFFE7;
                    this.self.flags |= 0x400;
                    this.idleTicks = 0;
                    if (this.self.slot >= 0) {
                        this.self.slot = -1;
                        if (this.status[3] == 0) {
                            this.setState(this.status[0] == 0 || this.self.anim >= 2 ? 7 : 8, other);
                        }
                    }
                }
                // For a direction of 0 to 3 this resets it to 0.
                this.self.direction /= 4;
                break;
            }
            case 12: {
                if (Game.paused || (Game.flags & 0x2000) != 0) break;
                int maxX = (Sprite.frames[0][5] << 4) - 64;
                int maxY = (Sprite.frames[0][6] << 4) - 64;
                int tileX = this.self.posX + 128 >> 8;
                int tileY = this.self.posY + 128 >> 8;
                if (this.status[0] == 2 || this.status[5] == 3) {
                    this.status[0] = 1;
                }
                if (this.status[0] == 5) {
                    this.status[0] = 4;
                }
                if ((this.self.flags & 0x80000000) == Integer.MIN_VALUE) {
                    this.status[0] = 0;
                }
                // Spawning is skipped while status[13] is set, when there is nothing to drop, or
                // within 64 units of the map edge. maxX and maxY come from the first frame's size
                // values shifted left 4.
                if (this.status[13] != 0 || this.status[5] < 0 && this.status[0] <= 0 || tileX < 64 || tileX > maxX || tileY < 64 || tileY > maxY) break;
                if (this.status[5] == 13) {
                    this.status[5] = 11;
                }
                Game.spawnData[11] = 0;
                Game.spawnData[0] = 7;
                Game.spawnData[2] = tileX;
                Game.spawnData[3] = tileY;
                Game.spawnData[10] = -1;
                Game.spawnData[4] = 0;
                Game.spawnData[5] = 0;
                Actor spawned = Actor.createFromData(Game.spawnData);
                spawned.flags = 0;
                spawned.ctrl.speeds[2] = 1;
                spawned.anim = Game.levelId != 366 || (short)this.status[5] != 11 ? (this.status[0] > 0 ? (byte)(this.status[0] - 1) : (short)this.status[5]) : (short)this.status[5];
                spawned.baseLevel = this.self.baseLevel;
                spawned.ctrl.status[3] = 0;
                spawned.ctrl.lockedBy = -1;
                spawned.flags = 0;
                spawned.velX = 0;
                spawned.velY = 0;
                spawned.idleTicks = 0;
                spawned.direction = 0;
                if (this.status[5] == 1 || this.status[5] == 13) {
                    this.status[5] = 11;
                }
                if (this.status[5] == 11) {
                    spawned.ctrl.speeds[2] = (short)Game.randomRange(5, 30);
                } else {
                    spawned.ctrl.speeds[2] = (short)Game.randomRange(1, 5);
                }
                spawned.updateAnimation();
                if (Game.activeState == this.status[5] && Game.activeState != -1) {
                    spawned.flags |= 0x800;
                    Game.registerActor(spawned);
                }
                spawned.ctrl.status[3] = 0;
                // Clearing status[5] makes this a one-time spawn until status[5] is set again.
                this.status[5] = -1;
                break;
            }
            case 13: {
                if (this.self.slot != -1 || this.status[1] != -1) {
                    this.setSpeed(0);
                    if (this.self.slot >= 0) {
                        this.self.slot = -1;
                    }
                }
                if (this.self.health <= 0 || (this.self.flags & 0x40000000) == 0x40000000) break;
                if ((this.self.flags & 0x20) == 32 && Game.phase == 0 && other == Game.player) {
                    UnitController.advanceStage();
                }
                this.actionPhase = 2;
                this.self.health -= action >> 8 & 0xFF;
                if (Game.activeState != -1 && Game.activeState == this.status[5]) {
                    this.dispatchAction(12, other);
                    this.attacking = false;
                    if (this.status[3] != 15 && (this.self.flags & 0x80000000) != Integer.MIN_VALUE) {
                        this.setState(9, other);
                    }
                } else if (this.status[3] < 48) {
                    if (this.status[3] == 18) {
                        this.self.slot = -1;
                        this.resetTarget();
                    }
                    // A lock forces the locked state and sets a cooldown of 100.
                    if (this.lockedBy != -1) {
                        this.setState((byte)this.lockedBy, other);
                        this.attackCooldown = 100;
                    } else if (this.attackCooldown < Game.randomRange(0, 100) && (this.self.flags & 0x800) != 2048 && this.actionPriority != 1 && (this.status[3] < 27 || this.status[3] > 42) || (this.self.flags & 0x80000000) == Integer.MIN_VALUE || (this.self.flags & 0x8000) == 32768) {
                        this.setState(7, other);
                    } else {
                        this.setState(9, other);
                    }
                }
                if (this.self.health <= 0) {
                    Game.setActorDead(this.self, true);
                    Game.resetSelection();
                    this.self.health = 0;
                    this.actionPhase = 4;
                    this.self.flags |= 0x400;
                    if (this.status[15] == 1) {
                        if (Game.altMode) {
                            UnitController.launchAt(this, 78, this.self.direction, 1);
                        } else {
                            UnitController.launchAt(this, 19, this.self.direction, 1);
                        }
                    } else {
                        UnitController.launchAt(this, 17, this.self.direction, -1);
                    }
                    this.idleTicks = 0;
                } else if ((this.self.flags & 0x400) == 1024 && (this.self.flags & 0x80000000) != Integer.MIN_VALUE) {
                    UnitController.launchAt(this, 24, this.self.direction, 1);
                }
                // Knockback away from the player along the sign of the player's x heading: one
                // unit at push levels below 3.
                if (other == Game.player && other.ctrl.status[17] < 3) {
                    this.self.posX += 256 * (Game.dirDx[other.direction << 2 << 1] > 0 ? 1 : (Game.dirDx[other.direction << 2 << 1] == 0 ? 0 : -1));
                }
                if (other == Game.player && other.ctrl.status[17] >= 2) {
                    int result = Game.dirDx[other.direction << 2 << 1] > 0 ? 1 : (Game.dirDx[other.direction << 2 << 1] == 0 ? 0 : -1);
                    if (result > 0) {
                        this.self.sprite.setAnim(0);
                    } else {
                        this.self.sprite.setAnim(2);
                    }
                }
                // At push level 3 the unit is pushed a further half of the speedTable value for
                // that level, in whole units.
                if (other == Game.player && other.ctrl.status[17] == 3) {
                    Actor actor = this.self;
                    int posX = actor.posX;
                    int half = speedTable[(other.ctrl.status[17] + 1) * UnitController.stride + 2] / 2;
                    actor.posX = posX + (half << 8) * (Game.dirDx[other.direction << 2 << 1] > 0 ? 1 : (Game.dirDx[other.direction << 2 << 1] == 0 ? 0 : -1));
                }
                Actor.updateBounds(this.self);
                // After a successful move, the player is set 6144 (24 units) away on its own side
                // of the unit.
                if (Actor.tryMove(this.self, true)) {
                    // other is dereferenced without a check, so case 13 needs a non-null other, as
                    // does case 11.
                    if (other.posX >= this.self.posX) {
                        other.posX = this.self.posX + 6144;
                    } else {
                        other.posX = this.self.posX - 6144;
                    }
                }
                if (this.target == null) break;
                this.target.collidesWithTarget();
                break;
            }
            case 14: {
                this.setAction(other, 34, 2);
                break;
            }
            case 16: 
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            // Stores the whole word, argument included, for later handling.
            case 24: {
                this.queuedAction = action;
            }
        }
    }

    private void updateFollowState() {
        if (this.followState != 0) {
            if (Game.player.ctrl.idleCount > 0) {
                // idleCount is never decremented below 0.
                Game.player.ctrl.idleCount--;
            }
            int hasTarget = this.followTarget != null ? 1 : 0;
            UnitController playerCtrl = Game.player.ctrl;
            Actor current = this.self;
            UnitController unit = playerCtrl;
            boolean removedFlag = false;
            byte idx = 0;
            while (idx < 4) {
                if (unit.slots2[idx] == current) {
                    unit.slots2[idx] = null;
                    removedFlag = true;
                    break;
                }
                ++idx;
            }
            int removed = removedFlag ? 1 : 0;
            // Counted after this unit was removed, so the count covers the remaining followers
            // only.
            int count = Game.player.ctrl.countSlots();
            if (count > 0) {
                if (removed != 0) {
                    if (this.followState == 1 || this.followState == 4) {
                        if (hasTarget == 0) {
                            // The follower opposite this unit's slot takes the lead: with facing2
                            // at 3 that is slot 1. The player is turned to face it.
                            byte oppositeDir = (byte)((this.facing2 + 2) % 4);
                            if (Game.player.ctrl.slots2[oppositeDir] != null) {
                                Game.player.ctrl.slots2[oppositeDir].ctrl.followState = 1;
                                Game.player.ctrl.slots2[oppositeDir].ctrl.computeOffsets();
                                Game.player.direction = oppositeDir;
                            }
                        }
                    }
                    if (count > 1) {
                        if (Game.player.ctrl.slots2[3] != null) {
                            Game.player.ctrl.toggleSlot(Game.player.ctrl.slots2[3]);
                        } else if (Game.player.ctrl.slots2[1] != null) {
                            Game.player.ctrl.toggleSlot(Game.player.ctrl.slots2[1]);
                        }
                    }
                    int found = 0;
                    // Only the first free actor waiting in follow state 3 is promoted to state 2.
                    for (Actor r = Actor.headObject; r != null && found == 0; r = r.next) {
                        if (r.ctrl == null || r.ctrl.followState != 3) continue;
                        found = 1;
                        Game.player.ctrl.toggleSlot(r);
                        r.ctrl.followState = 2;
                        r.ctrl.computeOffsets();
                    }
                } else {
                    for (Actor r = Actor.headObject; r != null; r = r.next) {
                        if (r.ctrl == null || r.ctrl.followState != 3) continue;
                        r.ctrl.computeOffsets();
                    }
                }
            }
        }
        // These states end following whatever happened above.
        if (this.status[3] == 41 || this.status[3] == 9 || this.status[3] == 16) {
            this.followState = 0;
        }
    }

    private void revive() {
        if (Game.player.ctrl.target == this.self && (this.self.flags & 0x800) != 2048) {
            UnitController.checkAlerts();
        }
        // Detach from follow slots before the flags and state below are overwritten.
        this.updateFollowState();
        // With forceKill, a unit with flag 0x20 is put back to 100 health and state 7, and the
        // rest is skipped.
        if (Game.forceKill && (this.self.flags & 0x20) == 32) {
            this.self.health = 100;
            this.setState(7, Game.player);
            return;
        }
        if ((this.self.flags & 0x80000000) == Integer.MIN_VALUE && Game.canAct(this) && !Game.cutscene) {
            Game.triggerDialog(2, 42, false);
        } else if (Game.canAct(this) && !Game.cutscene) {
            Game.triggerDialog(2, 41, false);
        }
        if (this.self.health <= 0 && (this.self == Game.player.ctrl.target2 || this.self == pendingTarget) && (this.self.flags & 0x800) != 2048 && Game.autoRespawn) {
            UnitController.recordHit((this.self.flags & 0x20) == 32);
        }
        if (Game.targetIndex != -1 && (this.status[3] == 3 || this.status[3] == 43 || this.status[3] == 44 || (this.self.flags & 0x800000) == 0x800000 || (this.self.flags & 0x1000) == 4096)) {
            Game.eventCode = 5712;
            Game.triggerEvent();
        }
        this.self.homeThreat = this.self.baseLevel;
        this.dispatchAction(12, (Actor)null);
        // Lifted by 3 whole units (768 in fixed point).
        this.self.posY -= 768;
        Game.setAnimSet(this.self, 7);
        this.self.kind = 6;
        this.idleTicks = 0;
        this.cooldown = 3000;
        // Keeps only flags 0x20 and 0x80000000 from before and sets 0x400 and 0x01.
        this.self.flags = 1025 | this.self.flags & 0x20 | this.self.flags & 0x80000000;
        this.self.health = 0;
        this.status[14] = -1;
        this.self.velX = 0;
        this.self.velY = 0;
        this.self.idleTicks = 0;
        this.updateVelocity();
        int seq;
        // Sequences 165, 170 and 174 get no death animation.
        if ((seq = Actor.seqToIndex(this.self)) != 165 && seq != 170 && seq != 174) {
            if (this.status[15] == 1) {
                if (!Game.altMode) {
                    UnitController.launchAt(this, 19, this.self.direction, 1);
                } else {
                    UnitController.launchAt(this, 78, this.self.direction, 1);
                }
            } else {
                UnitController.launchAt(this, 17, this.self.direction, -1);
            }
        }
        ++Game.frameCount;
        Game.endTurn();
    }

    public final void setState(int state, Actor other) {
        // Leaving state 41 for any state other than 9, 52 or 16 first detaches the unit from the
        // player's follow slots.
        if (this.status[3] == 41 && state != 41 && state != 9 && state != 52 && state != 16) {
            this.updateFollowState();
        }
        if (state == 7 && this.status[3] == 3) {
            return;
        }
        // State 45 is terminal here: no transition out of it is accepted.
        if (this.status[3] == 45) {
            return;
        }
        if ((this.self.flags & 0x80000000) == Integer.MIN_VALUE && state == 9) {
            state = 7;
        }
        // Bookkeeping runs only on a real change, so re-entering the current state keeps its
        // timers, target and lock.
        if (this.status[3] != state) {
            if (this.self.sprite != null) {
                this.self.sprite.setAnim(0);
            }
            if (state == 19) {
                this.pauseTimer = 1000;
            }
            this.actionPriority = 0;
            this.status[4] = this.status[3];
            this.status[3] = (byte)state;
            this.target = other;
            this.idleTicks = 0;
            this.chaseTicks = 0;
            this.lockedBy = -1;
        }
        // Runs even when the state did not change, so setting state 0 again re-seeks a tile each
        // time. It is skipped when both flag bits 0 and 1 are set.
        if (this.status[3] == 0 && (this.self.flags & 3) != 3) {
            this.pathQueued = true;
            this.seekTarget();
        }
    }

    private void updateAi2() {
        UnitController unit;
        this.followState = 0;
        // With the 0x200 draw bit clear, a cell value above 204800 always stops the unit. A value
        // above 102400 stops it too, except on level 362 when flag 0x800 is set.
        if ((this.self.drawState & 0x200) == 0 && (this.getCellValue(this.targetX, this.targetY) > 102400 && (Game.levelId == 362 && (this.self.flags & 0x800) == 2048 ? 1 : 0) == 0 || this.getCellValue(this.targetX, this.targetY) > 204800)) {
            this.setState(0, null);
            this.self.idleTicks = 768;
            this.updateVelocity();
            UnitController.launchAt(this, 39, this.self.direction, -1);
            this.clearAction();
            return;
        }
        int dx = Game.player.posX - (unit = this).self.posX;
        int dy = Game.player.posY - unit.self.posY;
        if (Game.player.posX != Game.player.homeX || Game.player.posY != Game.player.homeY) {
            UnitController u = unit;
            // The heading chosen is opposite the player on the dominant axis, since direction 0 is
            // what directionTo gives for positive dx. Each choice needs checkFlag to allow it;
            // otherwise the next fallback is tried.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0 && u.checkFlag(0)) {
                    u.self.direction = 0;
                } else if (dx > 0 && u.checkFlag(2)) {
                    u.self.direction = 2;
                } else if (dy < 0 && u.checkFlag(3)) {
                    u.self.direction = 3;
                } else if (u.checkFlag(1)) {
                    u.self.direction = 1;
                }
            } else if (dy < 0 && u.checkFlag(3)) {
                u.self.direction = 3;
            } else if (dy > 0 && u.checkFlag(1)) {
                u.self.direction = 1;
            } else if (dx < 0 && u.checkFlag(0)) {
                u.self.direction = 0;
            } else if (u.checkFlag(2)) {
                u.self.direction = 2;
            }
        }
        // At its home position with idle ticks still pending, the unit turns to the next direction
        // in order 0 to 3.
        if (unit.self.posX == unit.self.homeX && unit.self.posY == unit.self.homeY && unit.self.idleTicks != 0) {
            unit.self.direction = (byte)(++unit.self.direction % 4);
        }
        if (this.self.idleTicks != 1280) {
            this.self.idleTicks = 1280;
        }
        this.updateVelocity();
        UnitController.launchAt(this, 39, this.self.direction, -1);
    }
}
