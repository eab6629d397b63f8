/**
 * Runs the AI state machine of the actor held in self; state[3] picks the case in runState. The
 * search results and line-stepper position are static and shared by every instance, so two
 * searches must never interleave.
 */
final class UnitController implements ScreenMetrics {

    private int ammo;
    private int lastTileX;
    private int lastTileY;
    private boolean pathQueued;
    /**
     * state[3] is the current runState case, and state[4] is the mode that states 40 and 42 return
     * to.
     */
    final byte[] state = new byte[23];
    public Actor target;
    public Actor headTarget;
    public int alertLevel;
    public Actor self;
    public static Actor focusActor = null;
    private static short[][] frameTable = new short[15][7];
    public static short[] tileCoeffs;
    static Actor lockedSlot = null;
    public boolean engaged;
    public boolean alerted = false;
    private byte followState = -1;
    private int offsetX;
    private int offsetY;
    private int cooldown;
    public int targetX;
    public int targetY;
    int chaseTicks = 0;
    static boolean aiFrozen = true;
    private static Sprite temp00 = new Sprite();
    private boolean actionPending = false;
    private static Actor[] entities = null;
    static Sprite[] seaBuffers = new Sprite[32];
    private short frameId;
    private int retreatTarget;
    Actor nextTarget;
    /**
     * -1 marks no route target. The fallback search needs both coordinates to be 0 or higher.
     */
    private int routeTargetX = -1;
    private int routeTargetY = -1;
    int actionTimer;
    private static int bestAngleFound;
    private static int nearestDist;
    private static int markScale = ScreenMetrics.gridSpan;
    private static int nisCamVecLen = ScreenMetrics.gridSpan;
    private static Resource resource;
    private static int cellPosX2;
    private static int cellPosY;
    private static int[] pathXs = new int[5];
    private static int[] pathYs = new int[5];
    private static int pathLength;
    private static int maxDistFound;
    private int[] waypoints;
    private int waypointCount;
    /**
     * -1 means no active waypoint path. Case 32 then makes a new decision.
     */
    private int waypointIndex = -1;
    private int attackMode;
    private int aimX = 0;
    private int aimY = 0;
    private static int engageRange = 107520;
    private static int attackRange = 97280;
    private static int healthScale = 20480;
    private static int nearRange = 20480;
    private int animId;
    private int baseTick;

    private boolean pathfindToTarget() {
        UnitController me = this;
        if (target != null && me.attackMode != 3) {
            // Positions carry 8 fractional bits, and + binds tighter than >>, so this rounds to
            // the nearest tile. For example, posX 4736 (18.5 tiles) gives (4736 + 128) >> 8 = 19.
            int srcCell = Game.cellIndex(me.self.posX + 128 >> 8, me.self.posY + 128 >> 8);
            int srcRow = srcCell / Game.gridWidth;
            int srcX = srcCell - srcRow * Game.gridWidth - cellPosX2;
            int srcY = srcRow - cellPosY;
            int savedX = me.self.posX;
            int savedY = me.self.posY;
            int dstCell = Game.cellIndex(me.target.posX + 128 >> 8, me.target.posY + 128 >> 8);
            int dstRow = dstCell / Game.gridWidth;
            int dstX = dstCell - dstRow * Game.gridWidth - cellPosX2;
            int dstY = dstRow - cellPosY;
            // The search only runs when the source tile lies inside the nisCamVecLen by markScale
            // window. Otherwise the method returns false and nothing is changed.
            if (srcX >= 0 && srcX < nisCamVecLen && srcY >= 0 && srcY < markScale) {
                // This box spans 6 cells either side of the source, clamped to the window, with an
                // exclusive upper bound. For example, srcX 3 scans x from 0 to 8.
                int minX = srcX - 6;
                if (minX < 0) minX = 0; else if (minX > nisCamVecLen) minX = nisCamVecLen;
                int minY = srcY - 6;
                if (minY < 0) minY = 0; else if (minY > markScale) minY = markScale;
                int xSpan = srcX + 6;
                if (xSpan < 0) xSpan = 0; else if (xSpan > nisCamVecLen) xSpan = nisCamVecLen;
                int ySpan = srcY + 6;
                if (ySpan < 0) ySpan = 0; else if (ySpan > markScale) ySpan = markScale;
                // These static results are reset before each search. A pathLength of -1 after both
                // passes means no route was found.
                pathLength = -1;
                maxDistFound = 0xFFFFFF;
                // The first pass scans the cells around the source; if it finds no path,
                // a second pass scans the whole grid.
                boolean firstPass = true;
                int passYStart = minY;
                int passYEnd = ySpan;
                int passXStart = minX;
                int passXEnd = xSpan;
                while (true) {
                    // The head cell is one step from the source towards the destination on each
                    // axis. When the two coordinates are equal, the step is -1. The ray is scaled
                    // by 16 to match the scaled offsets in the dot product below.
                    int headX = srcX + (dstX - srcX > 0 ? 1 : -1);
                    int headY = srcY + (dstY - srcY > 0 ? 1 : -1);
                    int rayVecX = dstX - srcX << 4;
                    int rayVecY = dstY - srcY << 4;
                    if (me.attackMode == 0) {
                        // Search away from the target instead of towards it.
                        headX = srcX + (srcX - headX);
                        headY = srcY + (srcY - headY);
                        rayVecX = -rayVecX;
                        rayVecY = -rayVecY;
                    }
                    for (int y = passYStart; y < passYEnd; y++) {
                        // cellIdx is the row-major index inside the window and moves forward in
                        // step with x.
                        int cellIdx = y * nisCamVecLen + passXStart;
                        int x = passXStart;
                        while (x < passXEnd) {
                            if (me.attackMode == 1
                                    || (x - headX << 4) * rayVecX + (y - headY << 4) * rayVecY > 0) {
                                me.tryFindRoute(cellIdx, x, y, srcX, srcY, dstX, dstY);
                            }
                            x++;
                            cellIdx++;
                        }
                    }
                    // The loop runs at most twice: once over the box around the source, then once
                    // over the whole window if the box produced no path.
                    if (!firstPass || pathLength != -1) {
                        break;
                    }
                    firstPass = false;
                    passYEnd = markScale;
                    passXEnd = nisCamVecLen;
                    passYStart = 0;
                    passXStart = 0;
                }
                // As a last resort, only the previous route target is tried. It has to fall inside
                // the window just like the source.
                if (pathLength == -1 && me.routeTargetX >= 0 && me.routeTargetY >= 0) {
                    int routeCell = Game.cellIndex(me.routeTargetX, me.routeTargetY);
                    int routeRow = routeCell / Game.gridWidth;
                    int routeX = routeCell - routeRow * Game.gridWidth - cellPosX2;
                    int routeY = routeRow - cellPosY;
                    if (routeX >= 0 && routeX < nisCamVecLen
                            && routeY >= 0 && routeY < markScale) {
                        me.tryFindRoute(routeY * nisCamVecLen + routeX,
                                routeX, routeY, srcX, srcY, dstX, dstY);
                    }
                }
                // The position saved before the search is put back, so searching never leaves the
                // actor moved.
                me.self.posX = savedX;
                me.self.posY = savedY;
                if (pathLength > 0) {
                    me.waypointCount = 0;
                    me.addWaypoint(0, false);
                    // 0xFFFF can never equal a step between neighbouring path cells, so waypoint 1
                    // is never marked as continuing the previous direction.
                    int prevDx = 0xFFFF;
                    int prevDy = 0xFFFF;
                    for (int i = 1; i < pathLength; ++i) {
                        int dx = pathXs[i] - pathXs[i - 1];
                        int dy = pathYs[i] - pathYs[i - 1];
                        // The flag is true when this step has the same dx and dy as the step
                        // before it, meaning the path runs straight through this cell.
                        me.addWaypoint(i, dx == prevDx && dy == prevDy);
                        prevDx = dx;
                        prevDy = dy;
                    }
                    me.waypointIndex = 0;
                    // Waypoints are stored as interleaved x,y tile pairs. Waypoint 2 is read from
                    // slots 4 and 5.
                    me.routeTargetX = me.waypoints[me.waypointIndex << 1];
                    me.routeTargetY = me.waypoints[(me.waypointIndex << 1) + 1];
                    // Tile coordinates are shifted back into 8-fractional-bit positions before
                    // being used as a goal.
                    me.setGoal(me.routeTargetX << 8, me.routeTargetY << 8);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    final int faceToward(int x, int y) {
        return directionToDirIndex(self.posX, self.posY, x, y);
    }

    public static int directionToDirIndex(int fromX, int fromY, int toX, int toY) {
        int angle = Actor.directionBetween(toX - fromX, toY - fromY);
        // Only the low 4 bits are kept, giving one of 16 directions from 0 to 15.
        return angle & 15;
    }

    private void setGoal(int x, int y) {
        targetX = x;
        targetY = y;
        // 1792 (0x700) is the same travel magnitude that case 32 sets directly.
        self.magnitude = 1792;
        // Velocity is recomputed only while both cachedDamage and hitEntry are zero. The direction
        // and launch happen regardless.
        if (self.cachedDamage == 0 && self.hitEntry == 0) {
            updateVelocity();
        }
        chooseDirection();
        launchAt(this, 39, self.direction, 1);
    }

    /**
     * target must be non-null here.
     */
    private boolean canReachTarget() {
        int ax = (target.posX + 128) >> 8;
        int ay = (target.posY + 128) >> 8;
        return canStepTo(ax, ay, false);
    }

    private boolean canStepTo(int targetTileX, int targetTileY, boolean strict) {
        int gridWidth = Game.gridWidth;
        int sx = (self.posX + 128) >> 8;
        int sy = (self.posY + 128) >> 8;
        int cx = sx >> Sprite.tileShift[3];
        cx = cx < 0 ? 0 : (cx > gridWidth - 1 ? gridWidth - 1 : cx);
        // The start row is moved up 32 rows before clamping. isClearTo and canReachUnit use the
        // unshifted row.
        int cy = Game.clampCoord(sy - 32);
        int goalCell = targetTileX >> Sprite.tileShift[3];
        goalCell = goalCell < 0 ? 0 : (goalCell > gridWidth - 1 ? gridWidth - 1 : goalCell);
        int goalRow = Game.clampCoord(targetTileY);
        initLineStepper(cx, cy, goalCell, goalRow, gridWidth);
        // A cell blocks when it rises more than maxProgress above baseLevel and its masked height
        // is below maxCellLevel. With baseLevel 4 and the defaults, a height of 7 blocks (delta 3
        // > 2), while a height of 31 or more never does.
        int maxProgress = 2;
        int maxCellLevel = 31;
        boolean targetInAttack = target != null && target.ctrl.actionPending;
        // While the target is mid-action, or in strict mode, a rise of 2 also blocks, and so does
        // height 31.
        if (targetInAttack || strict) {
            maxProgress = 1;
            maxCellLevel = 32;
        }
        // On each step, the cell examined is the one at index bestAngleFound.
        while (stepLine()) {
            // Clear flag bits 5-7 of the cell value.
            int cellHeight = Game.cellAt(bestAngleFound) & ~0xe0;
            int deltaElev = cellHeight - self.baseLevel;
            if (deltaElev <= maxProgress || cellHeight >= maxCellLevel) {
                continue;
            }
            return false;
        }
        return true;
    }

    private boolean isClearTo(int targetTileX, int targetTileY) {
        int gridWidth = Game.gridWidth;
        int sx = (self.posX + 128) >> 8;
        int sy = (self.posY + 128) >> 8;
        int cx = sx >> Sprite.tileShift[3];
        cx = cx < 0 ? 0 : (cx > gridWidth - 1 ? gridWidth - 1 : cx);
        int cy = Game.clampCoord(sy);
        int goalCell = targetTileX >> Sprite.tileShift[3];
        goalCell = goalCell < 0 ? 0 : (goalCell > gridWidth - 1 ? gridWidth - 1 : goalCell);
        int goalRow = Game.clampCoord(targetTileY);
        initLineStepper(cx, cy, goalCell, goalRow, gridWidth);
        // Actors with flag 0x20 tolerate a rise of only 1 when skill is 3 or lower.
        int maxProgress = ((self.flags & 0x20) == 32 && Game.skill <= 3) ? 1 : 2;
        while (stepLine()) {
            int cellHeight = Game.cellAt(bestAngleFound) & ~0xe0;
            boolean passable = Game.isWalkable(Game.cellAt(bestAngleFound));
            int deltaElev = cellHeight - self.baseLevel;
            // A cell stops the line only if all three hold: too steep, height 31 or lower, and not
            // walkable.
            if (deltaElev > maxProgress && cellHeight <= 31 && !passable) {
                return false;
            }
        }
        return true;
    }

    private boolean canReachUnit(Actor a) {
        int gridWidth = Game.gridWidth;
        if (a == null) return false;
        int ax = (a.posX + 128) >> 8;
        int ay = (a.posY + 128) >> 8;
        int sx = (self.posX + 128) >> 8;
        int sy = (self.posY + 128) >> 8;
        int cx = sx >> Sprite.tileShift[3];
        cx = cx < 0 ? 0 : (cx > gridWidth - 1 ? gridWidth - 1 : cx);
        int cy = Game.clampCoord(sy);
        int goalCell = ax >> Sprite.tileShift[3];
        goalCell = goalCell < 0 ? 0 : (goalCell > gridWidth - 1 ? gridWidth - 1 : goalCell);
        int goalRow = Game.clampCoord(ay);
        initLineStepper(cx, cy, goalCell, goalRow, gridWidth);
        int maxProgress = 2;
        int maxCellLevel = 31;
        // The actor passed in must have a controller, because its actionPending is read here.
        boolean targetInAttack = a.ctrl.actionPending;
        if (targetInAttack) {
            maxProgress = 1;
            maxCellLevel = 32;
        }
        while (stepLine()) {
            int cellIdx = Game.cellAt(bestAngleFound);
            // Walkable cells never block, whatever their height.
            if (Game.isWalkable(cellIdx)) continue;
            int cellHeight = cellIdx & ~0xe0;
            int deltaElev = cellHeight - self.baseLevel;
            if (deltaElev <= maxProgress || cellHeight >= maxCellLevel) continue;
            return false;
        }
        return true;
    }

    private void launchAndStop(int state) {
        launchAt(this, state, self.direction, -1);
        self.magnitude = 0;
        updateVelocity();
    }

    private void runState() {
        // Flag 0x800 forces the player to be the target, but only while a player index is set.
        if (Game.playerIndex >= 0 && (self.flags & 0x800) == 2048) {
            target = Game.player;
        }
        // While the player is the target and the attack is not ready, every attack-family state
        // falls back to 28, which keeps closing in.
        if (target == Game.player && !Game.isAttackReady(this)) {
            int curState = state[3];
            boolean attackLike = (curState == 28 || curState == 29
                    || curState == 30 || curState == 31
                    || curState == 33 || curState == 34
                    || curState == 35 || curState == 38
                    || curState == 39);
            if (attackLike) {
                state[3] = 28;
            }
        }
        switch (state[3]) {
            case 27: {
                int diffX = Game.player.posX - self.posX;
                int diffY = Game.player.posY - self.posY;
                int dist = Actor.approxMagnitude(diffX, diffY);
                if (dist < engageRange) {
                    target = target.ctrl.self;
                    setMode(28);
                    aimAt(target);
                    launchAt(this, animId, self.direction, -1);
                }
                break;
            }
            case 28: {
                UnitController self = this;
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                // Out of range or not ready means keep approaching. Otherwise, state[0] == 0
                // commits to close combat in state 41 at the offset aim point, and anything else
                // chases.
                if (dist >= attackRange || !Game.isAttackReady(self)) {
                    self.setGoal(self.target.posX, self.target.posY);
                } else if (self.state[0] == 0) {
                    self.aimX = self.target.posX + self.offsetX;
                    self.aimY = self.target.posY + self.offsetY;
                    if (self.target.kind == 1) {
                        self.claimSlot();
                    }
                    self.setMode(41);
                } else {
                    self.chaseTarget();
                }
                break;
            }
            case 29: {
                UnitController self = this;
                int dx = self.aimX - self.self.posX;
                int dy = self.aimY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                int slack;
                if (self.alertLevel >= 2) {
                    // Slack grows as health drops. With lifeTimer 100 and health 25, it is 20480 *
                    // 75 / 100 = 15360.
                    slack = ((self.self.lifeTimer - self.self.health) * healthScale) / self.self.lifeTimer;
                } else {
                    slack = 0;
                }
                // A negative baseTick marks the first tick in this state: the goal is set and the
                // actor aims before any distance test.
                if (self.baseTick < 0) {
                    self.baseTick = 0;
                    self.setGoal(self.aimX, self.aimY);
                    self.aimAt(self.target);
                } else {
                    self.predictTarget();
                    self.setGoal(self.aimX, self.aimY);
                    // The arrival radius is a quarter of the current speed plus the health slack.
                    int threshold = self.currentSpeed() / 4 + slack;
                    if (dist < threshold) {
                        self.launchAndStop(0);
                        self.baseTick = 0;
                        self.chaseTarget();
                    }
                }
                break;
            }
            case 30: {
                UnitController self = this;
                self.self.magnitude = 0;
                self.updateVelocity();
                int angle = self.faceToward(self.target.posX, self.target.posY);
                // Turns the 16-way angle into one of 4 facings. For example, angle 9 gives (9 >>
                // 2) & 3 = 2.
                self.self.direction = (byte) ((angle >> 2) & 3);
                self.chooseAction(self.alertLevel == 1);
                if (self.lastTileX <= 0 && self.state[20] >= self.state[19]) {
                    self.decideAction();
                }
                break;
            }
            case 31: {
                UnitController self = this;
                if (self.canReachUnit(target)) {
                    self.chaseTarget();
                    break;
                }
                int side;
                // Picks one of the two sides at right angles to the target's facing. & 3 wraps, so
                // facing 0 minus 1 gives 3.
                if (Game.randomInt(0, 2) > 0) {
                    side = (self.target.direction - 1) & 3;
                } else {
                    side = (self.target.direction + 1) & 3;
                }
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                // The flank point sits at the current distance from the target: side 2 towards -x,
                // 0 towards +x, 1 towards -y, 3 towards +y.
                if (side == 2 || side == 0) {
                    self.routeTargetY = self.target.posY;
                    self.routeTargetX = (side == 2)
                            ? (self.target.posX - dist)
                            : (self.target.posX + dist);
                } else {
                    self.routeTargetX = self.target.posX;
                    self.routeTargetY = (side == 1)
                            ? (self.target.posY - dist)
                            : (self.target.posY + dist);
                }
                self.setGoal(self.routeTargetX, self.routeTargetY);
                break;
            }
            case 32: {
                // Follow the computed waypoint path one leg at a time.
                UnitController self = this;
                if (self.waypointIndex == -1) {
                    self.decideAction();
                    break;
                }
                // Route targets are tile coordinates, so the actor position is rounded to tiles
                // before comparing.
                int dx = self.routeTargetX - ((self.self.posX + 128) >> 8);
                int dy = self.routeTargetY - ((self.self.posY + 128) >> 8);
                int dist = Actor.approxMagnitude(dx, dy);
                // Within 16 tiles, the waypoint counts as reached.
                if (dist <= 0x10) {
                    // Snap onto the reached waypoint and move on to the next one.
                    self.retreatTarget = -1;
                    // Snaps exactly onto the waypoint tile so errors do not build up across legs.
                    self.self.posX = self.routeTargetX << 8;
                    self.self.posY = self.routeTargetY << 8;
                    self.waypointIndex++;
                    if (self.waypointIndex >= self.waypointCount) {
                        self.waypointIndex = -1;
                        self.ammo = 0;
                        // lastTileY bands set how long state 33 lasts. At 800 and above, ammo
                        // stays 0 and state 33 ends on its first tick.
                        if (self.lastTileY < 200) {
                            self.ammo = 2000;
                        } else if (self.lastTileY < 500) {
                            self.ammo = 3000;
                        } else if (self.lastTileY < 800) {
                            self.ammo = 1000;
                        }
                        self.actionPending = true;
                        self.setMode(33);
                        self.launchAndStop(getSpriteBase(self.self));
                        break;
                    }
                    self.routeTargetX = self.waypoints[self.waypointIndex << 1];
                    self.routeTargetY = self.waypoints[(self.waypointIndex << 1) + 1];
                    self.setGoal(self.routeTargetX << 8, self.routeTargetY << 8);
                } else {
                    // A retreatTarget of -1 means no turn is pending, so only the current goal is
                    // reissued.
                    if (self.retreatTarget == -1) {
                        self.setGoal(self.routeTargetX << 8, self.routeTargetY << 8);
                        break;
                    }
                    // The pending turn is applied only once checkFlag accepts it. Until then the
                    // actor keeps its heading.
                    if (self.checkFlag(self.retreatTarget)) {
                        self.self.direction = (byte) self.retreatTarget;
                        self.retreatTarget = -1;
                    }
                }

                // This is reached after moving on to a new leg or while a turn is pending. It
                // keeps the walk animation and speed going.
                launchAt(self, 25, self.self.direction, -1);
                self.self.magnitude = 0x700;
                self.updateVelocity();
                break;
            }
            case 33: {
                UnitController self = this;
                if (Game.player.kind == 2) {
                    self.setMode(39);
                } else if (self.target == null) {
                    self.setState(13, null);
                } else {
                    self.aimAt(self.target);
                    self.launchAndStop(getSpriteBase(self.self));
                    if (self.ammo <= 0) {
                        self.actionPending = false;
                        // Once ammo runs out, the same lastTileY bands choose the next step: below
                        // 200 a fresh decision, below 500 a hold of 1000, below 800 a hold of
                        // 2000, otherwise a fresh decision.
                        if (self.lastTileY < 200) {
                            self.decideAction();
                        } else if (self.lastTileY < 500) {
                            self.chaseTicks = 0;
                            self.lastTileX = 1000;
                            self.setMode(30);
                        } else if (self.lastTileY < 800) {
                            self.chaseTicks = 0;
                            self.lastTileX = 2000;
                            self.setMode(30);
                        } else {
                            self.decideAction();
                        }
                    }
                }
                break;
            }
            case 34: {
                UnitController self = this;
                // pathQueued is used up once, and lastTileY is re-rolled between 300 and 1000.
                if (self.pathQueued) {
                    self.pathQueued = false;
                    self.lastTileY = Game.randomInt(300, 1000);
                    self.updateTier();
                }
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                if ((self.self.flags & 0x80000000) == 0x80000000) {
                    self.setMode(36);
                } else if (dist < engageRange) {
                    if (self.state[0] == 0) {
                        UnitController outer = self;
                        Actor bestSlot = null;
                        Actor slot = Actor.headObject;
                        while (slot != null) {
                            // Only kind 7 actors whose state[5] is between 0 and 8 are candidates.
                            if (slot.kind == 7) {
                                int sTier = slot.ctrl.state[5];
                                if (sTier >= 0 && sTier < 9) {
                                    int sd = Actor.approxMagnitude(
                                            slot.posX - outer.self.posX,
                                            slot.posY - outer.self.posY);
                                    // nearestDist is static and may hold an old value. It is only
                                    // trusted once bestSlot is set, so the first match always wins
                                    // its comparison.
                                    if (bestSlot == null || sd < nearestDist) {
                                        nearestDist = sd;
                                        bestSlot = slot;
                                    }
                                }
                            }
                            slot = slot.next;
                        }
                        self.nextTarget = bestSlot;
                        // The nearest slot is used only if it is also within nearRange. Otherwise
                        // the attack continues in state 36.
                        if (self.nextTarget != null && nearestDist < nearRange) {
                            self.setMode(35);
                        } else {
                            self.setMode(36);
                        }
                    } else {
                        // Mode 1 turns off the direction filter, so the search considers every
                        // cell in the box and window.
                        self.attackMode = 1;
                        if (self.pathfindToTarget()) {
                            self.setMode(32);
                        } else {
                            self.setMode(37);
                        }
                    }
                } else {
                    self.setState(0, null);
                }
                break;
            }
            case 35: {
                UnitController self = this;
                int dx = self.nextTarget.posX - self.self.posX;
                int dy = self.nextTarget.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                if (dist < 4096 || self.state[0] != 0) {
                    // state[3] is set to 34 before switching, so 34 is the current state when
                    // setMode(42) runs.
                    self.state[3] = 34;
                    self.setMode(42);
                    self.chaseTicks = 0;
                } else {
                    self.setGoal(self.nextTarget.posX, self.nextTarget.posY);
                }
                break;
            }
            case 36: {
                continueAttack();
                break;
            }
            case 37: {
                UnitController self = this;
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                // A kind 6 target ends the pursuit even when it is in range.
                if (dist <= engageRange && self.target.kind != 6) {
                    // A path is recomputed only when actionTimer has gone negative. Until then the
                    // attack continues.
                    if (self.actionTimer < 0) {
                        if (self.pathfindToTarget()) {
                            self.setMode(32);
                        } else {
                            self.setMode(42);
                            self.chaseTicks = 0;
                        }
                    } else {
                        self.continueAttack();
                    }
                } else {
                    self.setMode(7);
                    self.clearAction();
                }
                break;
            }
            case 38: {
                UnitController self = this;
                self.actionPending = false;
                if (Game.player.kind == 2) {
                    self.setMode(39);
                } else if (self.target == null) {
                    self.setState(13, null);
                } else {
                    self.setMode(30);
                }
                break;
            }
            case 39: {
                chaseTarget();
                break;
            }
            case 40: {
                if (((Actor) null).kind != 6 && ((Actor) null).kind != 3 && Game.player != null) {
                    setGoal(((Actor) null).posX, ((Actor) null).posY);
                    if ((self.flags & 0x200000) == 0x200000 && self.blocker == null) {
                        setState(2, null);
                        ((Actor) null).kind = 3;
                        ((Actor) null).ctrl.setState(9, target);
                    }
                    break;
                }
                setMode(state[4]);
                break;
            }
            case 41: {
                // While paused, nothing in this state advances, including the cooldown.
                if (Game.paused) break;
                UnitController self = this;
                if (self.target.kind == 2 || self.target.kind == 3) {
                    self.setState(7, self.target);
                    break;
                }
                self.self.sprite.setSequence(0);
                // The cooldown counts down by the frame step and blocks everything below until it
                // is used up.
                if (self.cooldown > 0) {
                    self.cooldown -= Game.frameStep;
                    break;
                }
                if (self.followState == 4) {
                    break;
                }
                self.aimX = self.target.posX + self.offsetX;
                self.aimY = self.target.posY + self.offsetY;
                int dx = Math.abs(self.aimX - self.self.posX);
                int dy = Math.abs(self.aimY - self.self.posY);
                // The actor must be within 3840 of the aim point on both axes, checked separately,
                // before the attack chain starts. Otherwise it walks back.
                if (dx > 3840 || dy > 3840) {
                    self.setGoal(self.aimX, self.aimY);
                    break;
                }
                if (self.self.posX > self.target.posX) {
                    self.self.sprite.setSequence(2);
                } else {
                    self.self.sprite.setSequence(0);
                }
                // The chain runs 117, then 118, then 119, then back to 0. Each step moves on only
                // once the current sequence has finished.
                switch (Actor.seqToIndex(self.self)) {
                    case 117: {
                        if (self.self.sprite.isFinished()) {
                            // The chain is held at 117 until the level difference is at most 1 and
                            // followState is 1.
                            if (Math.abs(self.target.baseLevel - self.self.baseLevel) > 1
                                    || self.followState != 1) {
                                launchAt(self, 117, self.self.direction, 1);
                            } else {
                                dx = self.aimX - self.self.posX;
                                dy = self.aimY - self.self.posY;
                                int d = Actor.approxMagnitude(dx, dy);
                                if (d > 3840
                                        || Math.abs(self.self.baseLevel - self.target.baseLevel) >= 2
                                        || !self.canReachTarget()) {
                                    self.aimX = self.target.posX + self.offsetX;
                                    self.aimY = self.target.posY + self.offsetY;
                                    self.setGoal(self.aimX, self.aimY);
                                } else {
                                    launchAt(self, 118, self.self.direction, 1);
                                    // The actor snaps to the offset point as the 118 sequence
                                    // starts.
                                    self.self.posX = self.target.posX + self.offsetX;
                                    self.self.posY = self.target.posY + self.offsetY;
                                }
                            }
                        }
                        break;
                    }
                    case 118: {
                        if (self.self.sprite.isFinished()) {
                            launchAt(self, 119, self.self.direction, 1);
                            dx = self.aimX - self.self.posX;
                            dy = self.aimY - self.self.posY;
                            int d = Actor.approxMagnitude(dx, dy);
                            // The hit check allows 7680, twice the 3840 allowed for starting the
                            // chain.
                            if (d <= 7680
                                    && Math.abs(self.self.baseLevel - self.target.baseLevel) < 2
                                    && self.canReachTarget()) {
                                // The struck actor is also made to target this actor back.
                                self.target.ctrl.dispatchAction(525, self.self);
                                self.target.ctrl.target = self.self;
                            }
                        }
                        break;
                    }
                    case 119: {
                        if (self.self.sprite.isFinished()) {
                            self.aimAt(self.target);
                            self.self.sprite.setSequence(0);
                            launchAt(self, 0, self.self.direction, 1);
                        }
                        break;
                    }
                    default: {
                        self.self.magnitude = 0;
                        self.updateVelocity();
                        launchAt(self, 117, self.self.direction, 1);
                        break;
                    }
                }
                // Movement is applied every tick that gets past the early exits above.
                Actor.tryMove(self.self, true);
                break;
            }
            case 42: {
                UnitController self = this;
                if (self.state[0] == 0) {
                    self.setMode(34);
                    break;
                }
                // Up to an actionTimer of 800 the actor stands facing the target. After that it
                // returns to the mode saved in state[4].
                if (self.actionTimer <= 800) {
                    self.self.magnitude = 0;
                    self.updateVelocity();
                    int angle = self.faceToward(self.target.posX, self.target.posY);
                    self.self.direction = (byte) ((angle >> 2) & 3);
                    self.chooseAction(false);
                    break;
                }
                self.setMode(self.state[4]);
                break;
            }
            case 52: {
                UnitController self = this;
                // && binds tighter than ||, so this reads as: neither 175 nor 118, or the sequence
                // has finished.
                if (Actor.seqToIndex(self.self) != 175
                        && Actor.seqToIndex(self.self) != 118
                        || self.self.sprite.isFinished()) {
                    self.setAction(self.target, 41, 1);
                }
                break;
            }
            default:
                break;
        }
    }
}
