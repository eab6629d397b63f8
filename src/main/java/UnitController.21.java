final class UnitController implements ScreenMetrics {
    private int counter;
    final byte[] state = new byte[23];
    int cooldown;
    private int animId;
    private int animDir;
    private int baseTick;
    private int aimX = 0;
    private int aimY = 0;
    int idleTicks = 0;
    private int idleCounter;
    private static int mapRows = ScreenMetrics.gridSpan;
    private static int mapCols = ScreenMetrics.gridSpan;
    private static PathFinder pathFinder;
    /**
     * The grid and path buffers are static, so all controllers share one grid. updateGrid rebuilds
     * it around whichever unit calls it.
     */
    private static byte[] gridFlags;
    private static int originX2;
    private static int originY;
    private static int[] pathXs = new int[5];
    private static int[] pathYs = new int[5];
    private static int pathLength;
    private static int maxDist;
    private int[] waypoints;
    private int waypointCount;
    private static int baseSpeed3 = 87040;
    private static int minSpeed = 46080;
    public Actor target;
    public Actor facing;
    public int alertLevel;
    public Actor self;
    private static Actor pendingTarget2 = null;
    private Actor[] slots2;
    static Actor focusCar = null;
    private static Slot bufB = new Slot();
    private static Actor[] cars = null;
    static Actor focus = null;
    static Slot[] slots = new Slot[32];

    private boolean tryFindRoute(int cell, int tileX, int tileY, int fromX, int fromY, int refX, int refY) {
        int deltaY = refY - tileY;
        int deltaX = refX - tileX;
        // the cell needs an exit leading towards the reference point
        boolean open = false;
        int flags = gridFlags[cell] & 0xf;
        if (flags != 0) {
            if (deltaX < 0 && (flags & 4) != 0) {
                open = true;
            } else if (deltaX > 0 && (flags & 1) != 0) {
                open = true;
            } else if (deltaY < 0 && (flags & 2) != 0) {
                open = true;
            } else if (deltaY > 0 && (flags & 8) != 0) {
                open = true;
            }
        }
        if (!open) {
            return false;
        }
        int dist = Math.abs(fromX - tileX) + Math.abs(fromY - tileY);
        if (dist >= maxDist) {
            return false;
        }
        if (Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3) {
            return false;
        }
        // This moves self to the centre of the candidate cell in 8.8 fixed point and does not
        // restore it, even when the route is rejected. Origin 10 and tile 3 give (13*16+8)=216 px,
        // stored as 55296.
        this.self.posX = ((originX2 + tileX) << 4) + 8 << 8;
        this.self.posY = ((originY + tileY) << 4) + 8 << 8;
        boolean testBlock = this.target.ctrl.isBlockedAt(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8, true);
        boolean hasUnit = findUnitAt(this.target, this.self) != null;
        if (testBlock && !hasUnit) {
            return false;
        }
        pathFinder.findPath(fromX, fromY, tileX, tileY);
        int steps = pathFinder.getPathLength();
        if (steps > 0) {
            // maxDist only shrinks, so later calls accept only candidates strictly closer to the
            // start than the best route so far.
            maxDist = dist;
            pathLength = steps;
            if (pathXs.length < steps) {
                pathXs = new int[steps];
                pathYs = new int[steps];
            }
            int out = 0;
            // This copies the finder's path in reverse, so pathXs[0] holds getPathX(steps-1).
            // Entries past pathLength are left over from older, longer routes.
            while (--steps >= 0) {
                pathXs[out] = pathFinder.getPathX(steps);
                pathYs[out] = pathFinder.getPathY(steps);
                out++;
            }
            return true;
        }
        return false;
    }

    private void updateWaypoints(int pathIndex, boolean replaceLast) {
        if (replaceLast) {
            // This overwrites the last stored pair, so it needs at least one waypoint already
            // stored.
            waypointCount--;
        } else {
            // This reads as (waypointCount+1)*2 because + binds tighter than <<. Two stored points
            // need 6 ints. The array only grows, and each pair is x then y.
            int needed = waypointCount + 1 << 1;
            if (this.waypoints == null || this.waypoints.length < needed) {
                int[] old = this.waypoints;
                this.waypoints = new int[needed];
                if (old != null) {
                    int k = old.length;
                    while (--k >= 0) {
                        this.waypoints[k] = old[k];
                    }
                }
            }
        }
        // Waypoints are cell-centre pixels, not 8.8 fixed point. Origin 10 and path cell 3 give
        // 216.
        this.waypoints[waypointCount << 1] = (originX2 + pathXs[pathIndex] << 4) + 8;
        this.waypoints[(waypointCount << 1) + 1] = (originY + pathYs[pathIndex] << 4) + 8;
        waypointCount++;
    }

    final void updateGrid() {
        if (focusCar != null) {
            return;
        }
        if (pathFinder == null) {
            gridFlags = new byte[mapRows * mapCols];
            pathFinder = new PathFinder();
            pathFinder.setup(mapCols, mapRows, gridFlags);
        }
        int halfWidth = (mapCols >> 1);
        int maxX = Game.mapWidth - halfWidth;
        int halfHeight = (mapRows >> 1);
        int maxY = Game.mapHeight - halfHeight;
        final int tileIndex = Game.tileIndex(self.posX + 128 >> 8, self.posY + 128 >> 8);
        int quot = tileIndex / Game.mapWidth;
        int rem = tileIndex - quot * Game.mapWidth;
        int posX;
        if (rem < halfWidth) {
            posX = halfWidth;
        } else if (rem > maxX) {
            posX = maxX;
        } else {
            posX = rem;
        }
        int posY;
        if (quot < halfHeight) {
            posY = halfHeight;
        } else if (quot > maxY) {
            posY = maxY;
        } else {
            posY = quot;
        }
        // The window is centred on the unit's tile but clamped to stay inside the map. With 16
        // columns and a map width of 40, column 3 gives origin 0 and column 37 gives origin 24
        // (covering columns 24 to 39).
        originX2 = posX - (mapCols >> 1);
        originY = posY - (mapRows >> 1);
        int tmpX = originX2;
        int tmpY = originY;
        int tileLevel = self.baseLevel;
        int i = 0;
        // low bits: open exits (1 right, 2 up, 4 left, 8 down); 0x20: not walkable
        for (int row = 0; row < mapRows; row++) {
            int baseIdx = tmpX + (tmpY + row) * Game.mapWidth;
            for (int col = 0; col < mapCols; col++) {
                int flag = 0;
                int idx = baseIdx + col;
                int tile = Game.tileAt(idx);
                // Masking with ~0xe0 clears bits 5 to 7 and keeps the level. The -225 used
                // elsewhere is the same mask.
                int tt = tile & ~0xe0;
                // A cell is walkable only when the tile is blocked or sits on the unit's own
                // level. Any other tile gets 0x20 with no exits.
                if (Game.isBlocked(tile) || tt == tileLevel) {
                    if (neighbourCost(idx, tt, 1, 0) != -1) {
                        flag = 1;
                    }
                    if (neighbourCost(idx, tt, 0, -1) != -1) {
                        flag |= 0x2;
                    }
                    if (neighbourCost(idx, tt, -1, 0) != -1) {
                        flag |= 0x4;
                    }
                    if (neighbourCost(idx, tt, 0, 1) != -1) {
                        flag |= 0x8;
                    }
                } else {
                    flag = 0x20;
                }
                gridFlags[i++] = (byte) flag;
            }
        }
        int gridLeft = originX2 << 4 << 8;
        int gridTop = originY << 4 << 8;
        int gridRight = gridLeft + ((mapCols << 4) << 8);
        int gridBottom = gridTop + ((mapRows << 4) << 8);
        // mark cells covered by the footprint of every vehicle inside the grid with 0x40
        for (Actor head = Actor.headObject; head != null; head = head.next) {
            if (head.kind != 2) {
                continue;
            }
            if (!overlaps(head, gridLeft, gridTop, gridRight, gridBottom)) {
                continue;
            }
            UnitController ctrl = head.ctrl;
            // These are the corners in 8.8 fixed point for markLine. The copies below stay in
            // pixels for the inside test.
            int ix0 = ctrl.self.corners[0] << 8;
            int iy0 = ctrl.self.corners[1] << 8;
            int ix1 = ctrl.self.corners[2] << 8;
            int iy1 = ctrl.self.corners[3] << 8;
            int ix2 = ctrl.self.corners[4] << 8;
            int iy2 = ctrl.self.corners[5] << 8;
            int ix3 = ctrl.self.corners[6] << 8;
            int iy3 = ctrl.self.corners[7] << 8;
            ctrl = head.ctrl;
            int edgeX0 = ctrl.self.corners[0];
            int edgeY0 = ctrl.self.corners[1];
            int edgeX1 = ctrl.self.corners[2];
            int edgeY1 = ctrl.self.corners[3];
            int edgeX2 = ctrl.self.corners[4];
            int edgeY2 = ctrl.self.corners[5];
            int edgeX3 = ctrl.self.corners[6];
            int edgeY3 = ctrl.self.corners[7];
            // Each edge's normal is (-dy, dx). The inside test needs all four products to be
            // negative, which depends on the order in which the corners wind.
            int edgeAX = -(edgeY1 - edgeY0);
            int edgeAY = edgeX1 - edgeX0;
            int edgeBX = -(edgeY2 - edgeY1);
            int edgeBY = edgeX2 - edgeX1;
            int edgeCX = -(edgeY3 - edgeY2);
            int edgeCY = edgeX3 - edgeX2;
            int edgeDX = -(edgeY0 - edgeY3);
            int edgeDY = edgeX0 - edgeX3;
            int boxMinX = edgeX0;
            int boxMaxX = edgeX0;
            int boxMinY = edgeY0;
            int boxMaxY = edgeY0;
            int k = 2;
            while (k < 8) {
                int vx = ctrl.self.corners[k];
                int vy = ctrl.self.corners[k + 1];
                if (boxMinX > vx) {
                    boxMinX = vx;
                } else if (boxMaxX < vx) {
                    boxMaxX = vx;
                }
                if (boxMinY > vy) {
                    boxMinY = vy;
                } else if (boxMaxY < vy) {
                    boxMaxY = vy;
                }
                k += 2;
            }
            int tmpRight;
            int tmpLeft;
            if (Game.toTileX(boxMinX) - originX2 < 0) {
                tmpLeft = 0;
            } else if (Game.toTileX(boxMinX) - originX2 > mapCols) {
                tmpLeft = mapCols;
            } else {
                tmpLeft = Game.toTileX(boxMinX) - originX2;
            }
            boolean aboveGrid = Game.toTileY(boxMinY) - originY < 0;
            int tmpTop = aboveGrid ? 0 : Game.toTileY(boxMinY) - originY > mapRows ? mapRows : Game.toTileY(boxMinY) - originY;
            // The right and bottom limits are exclusive (+1), and every limit is clamped to
            // 0..mapCols or 0..mapRows so the loops stay inside gridFlags.
            int gridRight1 = Game.toTileX(boxMaxX) + 1 - originX2;
            if (gridRight1 < 0) {
                tmpRight = 0;
            } else if (gridRight1 > mapCols) {
                tmpRight = mapCols;
            } else {
                tmpRight = gridRight1;
            }
            int gridBottom1 = Game.toTileY(boxMaxY) + 1 - originY;
            if (gridBottom1 < 0) {
                gridBottom1 = 0;
            } else if (gridBottom1 > mapRows) {
                gridBottom1 = mapRows;
            }
            // This is the pixel centre of the first covered cell. Each cell steps 16 px.
            int fstX = (originX2 + tmpLeft << 4) + 8;
            int fstY = (originY + tmpTop << 4) + 8;
            int ty = tmpTop;
            while (ty < gridBottom1) {
                int ox = fstX;
                int tix = tmpLeft;
                int idxBase = ty * mapCols + tix;
                while (tix < tmpRight) {
                    // cell centre lies on the inner side of all four edges
                    boolean inside = 0 > (edgeAX * (ox - edgeX0)) + (edgeAY * (fstY - edgeY0))
                            && 0 > (edgeBX * (ox - edgeX1)) + (edgeBY * (fstY - edgeY1))
                            && 0 > (edgeCX * (ox - edgeX2)) + (edgeCY * (fstY - edgeY2))
                            && 0 > (edgeDX * (ox - edgeX3)) + (edgeDY * (fstY - edgeY3));
                    if (inside) {
                        gridFlags[idxBase] |= 0x40;
                    }
                    tix++;
                    idxBase++;
                    ox += 16;
                }
                fstY += 16;
                ty++;
            }
            markLine(ix0, iy0, ix1, iy1);
            markLine(ix1, iy1, ix2, iy2);
            markLine(ix2, iy2, ix3, iy3);
            markLine(ix3, iy3, ix0, iy0);
        }
    }

    /**
     * The result is -1 when the move is impossible, otherwise 0 or 1. Columns are one index apart,
     * and rows are mapWidth apart.
     */
    private static int neighbourCost(int cell, int curCost, int dx, int dy) {
        int next;
        if (dx != 0) {
            next = cell + dx;
        } else if (dy < 0) {
            // Moving up needs the tile directly above to be higher than the current level. The
            // level is then compared with the tile three rows up.
            if ((Game.tileAt(cell - Game.mapWidth) & ~0xe0) <= curCost) {
                return -1;
            }
            // Only upward steps can run off the top of the map, which the next < 0 test catches.
            next = cell - Game.mapWidth * 3;
        } else if (Game.isSolid(Game.tileAt(cell))) {
            next = cell;
            cell -= Game.mapWidth;
            curCost = Game.tileAt(cell) & ~0xe0;
        } else {
            next = cell + Game.mapWidth;
            if (Game.isSolid(Game.tileAt(next))) {
                return -1;
            }
        }
        if (next < 0) {
            return -1;
        }
        int otherTile = Game.tileAt(next);
        int otherCost = otherTile & ~0xe0;
        // The neighbour must be at least 2 levels above curCost to be reachable.
        if (otherCost - 2 < curCost) {
            return -1;
        }
        if (Game.isSolid(otherTile) && dx != 0) {
            return -1;
        }
        int cellCost = Game.tileAt(cell) & ~0xe0;
        if (otherCost - 2 == cellCost) {
            return 0;
        }
        if (dx != 0) {
            if ((Game.tileAt((cell + dx) - (Game.mapWidth << 1)) & ~0xe0) - 2 == cellCost) {
                return 0;
            }
            return 1;
        }
        return 1;
    }

    private void chaseTarget() {
        if (this.target == null) {
            this.setState(0, null);
        } else {
            byte prevMode = this.state[3];
            // A random threshold from 1000 to 5000 decides when the unit stops chasing and
            // switches to mode 31.
            int limit = Game.randomRange(1000, 5000);
            if (this.idleCounter >= limit) {
                this.setMode(31);
                this.idleCounter = 0;
            } else {
                this.setMode(30);
                // Shifting by 2 and masking with 3 leaves a direction from 0 to 3.
                this.self.direction = (byte) (this.computeFacing(this.target.posX, this.target.posY) >> 2 & 3);
                this.aimAt(this.target);
                launchAt(this, 81 + (this.state[0] - 1), this.self.direction, 1);
                // A higher alertLevel waits longer before predicting. Level 2 waits until baseTick
                // reaches 250.
                if (this.baseTick >= 50 + 100 * this.alertLevel) {
                    this.predictTarget();
                    this.setMode(29);
                    this.cooldown = 1000;
                    this.baseTick = -1;
                } else {
                    // baseTick restarts only when the mode was 30 before this call and differs
                    // after setMode.
                    if (prevMode == 30) {
                        byte mode = this.state[3];
                        if (prevMode != mode) {
                            this.baseTick = 0;
                        }
                    }
                }
            }
        }
    }

    private int currentSpeed() {
        if (this.alertLevel > 4) {
            return minSpeed;
        } else {
            // This interpolates linearly from baseSpeed3 at level 0 to minSpeed at level 4. Level
            // 2 gives 87040-40960*2/4 = 66560. Multiplying before dividing keeps the quarters
            // exact.
            int speed = baseSpeed3 - (baseSpeed3 - minSpeed) * this.alertLevel / 4;
            return speed;
        }
    }

    private void predictTarget() {
        int speed = this.currentSpeed();
        // The range is 1.5 times the speed. With a speed of 66560, the range is 99840, so the
        // offsets span 12480..24960 or 16640..33280.
        int range = speed + (speed >> 1);
        // The offset always puts the aim point on the unit's side of the target.
        if (this.target.posX - this.self.posX < 0) {
            this.aimX = this.target.posX + Game.randomRange(range / 8, range / 4);
        } else {
            this.aimX = this.target.posX - Game.randomRange(range / 6, range / 3);
        }

        if (this.target.posY - this.self.posY < 0) {
            this.aimY = this.target.posY + Game.randomRange(range / 6, range / 3);
        } else {
            this.aimY = this.target.posY - Game.randomRange(range / 8, range / 4);
        }

        int tile = Game.tileAt(Game.tileIndex(this.aimX + 128 >> 8, this.aimY + 128 >> 8));
        // If the aim tile is more than 2 levels above the unit's level, the unit aims straight at
        // the target instead.
        if (Math.abs(tile & -225) - this.self.baseLevel > 2) {
            this.aimX = this.target.posX;
            this.aimY = this.target.posY;
        }

    }

    private void notifySquads(int leader) {
        // slots2 must hold at least 4 entries, and empty slots are skipped. The leader gets
        // followState 1 and the others get 2.
        for (int slot = 0; slot < 4; ++slot) {
            if (this.slots2[slot] != null) {
                if (slot == leader) {
                    this.slots2[slot].ctrl.followState = 1;
                } else {
                    this.slots2[slot].ctrl.followState = 2;
                }

                this.slots2[slot].ctrl.computeOffsets();
            }
        }

    }

    private void decideMove() {
        this.self.sprite.setTransform(0);
        // Key 11 or key 5 overrides any chase, but only while inputLock is 0.
        if (((Game.keyPressed(11) || Game.keyPressed(5)) && Game.inputLock == 0)) {
            this.state[16] = 0;
            this.animId = 0;
            this.animDir = -1;
            launchAt(this, this.animId, this.self.direction, 1);
        } else if (this.target != null && this.target.health > 0) {
            // The distance is in 8.8 fixed point, and adding 128 before the shift rounds it to
            // whole pixels. Within 70 px the attack animation 114 plays.
            if (this.distanceTo(this.target) + 128 >> 8 <= 70) {
                this.state[16] = 4;
                this.animId = 114;
                this.animDir = 1;
                this.idleTicks = 0;
                launchAt(this, this.animId, this.self.direction, 1);
                if (this.target.posX < this.self.posX) {
                    this.self.sprite.setTransform(2);
                } else {
                    this.self.sprite.setTransform(0);
                }

                int tileIdx = Game.tileIndex(this.self.posX + 128 >> 8, (this.target.posY + 128 >> 8) + 1);
                if ((Game.tileAt(tileIdx) & -225) == this.self.baseLevel || Game.isBlocked(tileIdx)) {
                    // 256 is one pixel in 8.8, so this snaps the unit to one pixel below the
                    // target.
                    this.self.posY = this.target.posY + 256;
                } else {
                    this.state[16] = 0;
                    this.animId = 0;
                    this.animDir = -1;
                    launchAt(this, this.animId, this.self.direction, this.animDir);
                }

                this.tickBehavior();
            } else {
                int[] step = new int[]{0, 0};
                this.animId = 39;
                this.animDir = -1;
                this.aimAtAnchor();
                // Direction 0 is right, 1 up, 2 left and 3 down, matching the exit bits in the
                // grid.
                if (this.self.direction == 2) {
                    step[0] = -1;
                }

                if (this.self.direction == 0) {
                    step[0] = 1;
                }

                if (this.self.direction == 1) {
                    step[1] = -1;
                }

                if (this.self.direction == 3) {
                    step[1] = 1;
                }

                this.walkTowards(step[0], step[1]);
                launchAt(this, this.animId, this.self.direction, this.animDir);
            }
        } else {
            this.state[16] = 0;
            this.animId = 0;
            this.animDir = -1;
            launchAt(this, this.animId, this.self.direction, this.animDir);
        }
    }
}
