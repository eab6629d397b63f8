/**
 * Moves one actor over the tile map. Positions are pixels shifted left by 8 and rounded back with
 * +128 >> 8, and tiles are 16 pixels. In a cell value the 0xe0 bits give a type and the other bits
 * a level.
 */
final class UnitController implements Controller {
    public Actor self, facing;
    private int lastTileY;
    private int halfDx, halfDy;
    public static short[][] speedTable2 = new short[15][7];
    private int fallDamage;
    private int climbWait;
    private int dropTimer;
    private int dirX, dirY;

    public int moveAttempts;
    private int savedState;

    private int targetX2, targetY2;
    private int anchorX2, anchorY2;
    private int originX, anchorY3;
    private int deltaX, deltaY;
    private int arcHeight;
    /**
     * Static, so shared by every UnitController, as are mode, lastCommand and jumpOnly.
     */
    private static boolean sameLevelJump;
    private static Actor[] actors = null;
    static Sprite[] sprites = new Sprite[32];
    private static Config config;
    private static int[][] valueTable;

    private boolean canMoveToward(int tile, int stepX, int stepY) {
        if (UnitController.mode == 7) return false;
        if (Game.armor != -1) if (!Game.armorReady) return false;
        if (Actor.isLocked(this.self)) return false;

        int tile3 = -1;
        if (stepX != 0 && stepY != 0) return false; // No diagonal move

        this.targetX2 = this.self.posX;
        this.targetY2 = this.self.posY;
        this.savedState = 2;
        int tile2;
        // Case horizontal move
        if (stepX != 0 && stepY == 0) {
            // A horizontal step must stay on its row. With mapWidth 20, tile 39 stepping +1 gives
            // 40, which is row 2 against row 1, so the step is refused.
            if (tile / Game.mapWidth != (tile + stepX) / Game.mapWidth) return false;
            // A cell two levels higher is read two rows up, so the climb target is the next
            // column, two rows higher.
            tile2 = tile + stepX - (Game.mapWidth << 1);
            if ((Game.tileAt(tile) & ~0xe0) != this.self.baseLevel) return false;
        }

        // Case move up
        else if (stepY < 0) {
            // Moving up looks three rows up first and falls back to the cell two rows up.
            tile2 = tile - Game.mapWidth * 3;
            tile3 = tile - (Game.mapWidth << 1);
        }

        // Case move down
        else {
            if (Game.isFreeCell(Game.tileAt(tile - Game.mapWidth))) {
                tile2 = tile - Game.mapWidth;
            } else if (((Game.tileAt(tile + Game.mapWidth) & 0xe0) == 64) == !this.isStunned()) {
                tile2 = tile + (Game.mapWidth << 1);
            } else {
                tile2 = tile;
            }
        }

        // Climb onto a cell two levels higher
        int levelMapSize = Game.mapWidth * Game.mapHeight;
        if (tile2 >= 0 && tile2 < levelMapSize) {
            if ((Game.tileAt(tile2) & 0xe0) == 128) {
                ;
            } else {
                int level = Game.tileAt(tile2) & ~0xe0;
                int tileY = tile2 / Game.mapWidth;
                int tileX = tile2 - tileY * Game.mapWidth;
                this.targetX2 = (tileX * 16 + 8) << 8;
                this.targetY2 = (tileY * 16 + 8) << 8;
                // Only a cell exactly two levels above can be climbed, and only while moveAttempts
                // is 0. Otherwise the targets just set remain for the step-down check.
                if (level - 2 != this.self.baseLevel || this.moveAttempts != 0) {
                }
                else {
                    // The player climbs only after climbWait has counted up to 4 (8 for the nearer
                    // cell). From -1 that takes five held calls. Other actors climb at once.
                    if (this.self == Game.player && 4 > this.climbWait) {
                        this.climbWait++;
                        return true;
                    } else {
                        this.climbWait = -1;
                        int tileY2 = tile / Game.mapWidth;
                        int tileX2 = tile - tileY2 * Game.mapWidth;
                        if (stepX != 0 && stepY == 0) {
                            // The actor is placed at the edge of its tile opposite the move before
                            // the climb.
                            this.self.posX = (tileX2 * 16 + (stepX < 0 ? 16 : 0)) << 8;
                            this.self.posY = (tileY2 * 16 + 7) << 8;
                        } else if (stepY < 0) {
                            this.self.posX = (tileX2 * 16 + 7) << 8;
                            this.self.posY = (tileY2 * 16 + 5) << 8;
                        } else {
                            this.self.posX = (tileX2 * 16 + 7) << 8;
                            if (Game.isFreeCell(Game.tileAt(tile - Game.mapWidth))) {
                                this.self.posY = (tileY2 * 16 + 11) << 8;
                            } else {
                                this.self.posY = (tileY2 * 16 + 16 + 11) << 8;
                            }
                        }

                        this.self.baseLevel = level;
                        // -1 marks a climb, while a step-down stores the target level here.
                        this.dropTimer = -1;

                        this.dirX = stepX;
                        this.dirY = stepY;
                        return true;
                    }
                }
            }
        }

        // Moving up: try the nearer cell above
        if (stepY >= 0) {

        } else if (tile3 < 0 || tile3 >= levelMapSize) {

        } else {
            if ((Game.tileAt(tile3) & 0xe0) == 128) {

            } else {
                int level = Game.tileAt(tile3) & ~0xe0;
                int tileY = tile3 / Game.mapWidth;
                int tileX = tile3 - tileY * Game.mapWidth;
                this.targetX2 = (tileX * 16 + 8) << 8;
                this.targetY2 = (tileY * 16 + 8) << 8;
                if (level - 2 != this.self.baseLevel || this.moveAttempts != 0) {
                    ;
                } else {
                    if (this.self == Game.player && 8 > this.climbWait) {
                        this.climbWait++;
                        return true;
                    } else {
                        this.climbWait = -1;
                        int tileY4 = tile / Game.mapWidth;
                        int tileX4 = tile - tileY4 * Game.mapWidth;
                        this.self.posX = (tileX4 * 16 + 7) << 8;
                        this.self.posY = (tileY4 * 16 + 5) << 8;
                        this.self.baseLevel = level;
                        this.dropTimer = -1;
                        this.dirX = stepX;
                        this.dirY = stepY;
                        return true;
                    }
                }
            }
        }

        // Default case: step down two levels
        this.savedState = 3;
        this.targetX2 = this.self.posX;
        int tileY;
        if (stepX != 0 && stepY == 0) {
            if (stepX < 0 && ((this.self.posX + 128 >> 8) / 16 == 0)) {
                return false;
            }
            if (stepX > 0 && (Game.mapWidth == (this.self.posX + 128 >> 8) / 16)) {
                return false;
            }
            tile2 = tile + stepX + (Game.mapWidth << 1);
            tileY = tile2 / Game.mapWidth;
            // 40 * 64 = 2560 units, which is 10 pixels sideways.
            this.targetX2 = this.self.posX + stepX * 40 * 64;
            this.targetY2 = (tileY * 16 + 8) << 8;
        } else if (stepY > 0) {
            tile2 = tile + Game.mapWidth * 3;
            tileY = tile2 / Game.mapWidth;
            this.targetY2 = (tileY * 16 + 8) << 8;
        } else {
            tile2 = tile - Game.mapWidth;
            this.targetY2 = this.self.posY;
        }
        if (tile2 < 0 || tile2 >= levelMapSize) return false;
        if ((Game.tileAt(tile2) & 0xe0) == 128
                || (Game.tileAt(tile2) & 0xe0) == 64) {
            return false;
        }
        int level = Game.tileAt(tile2) & ~0xe0;
        // The target must be exactly two levels lower, and dropTimer keeps that level for the
        // landing.
        if (level + 2 != this.self.baseLevel || this.moveAttempts != 0) return false;
        this.dropTimer = level;
        this.climbWait = -1;
        return true;
    }

    static Actor focusCar = null;
    /**
     * Looks ahead along the input for a gap to jump over, a drop, or a parabolic jump down.
     * Returns true when one of these takes the input.
     */
    private boolean findAttackPath(int tile, int dx, int dy) {
        if (UnitController.mode == 7 || this.isStunned()) return false;
        if (this.moveAttempts > 0) return false;
        if (UnitController.mode == 19) return false;

        // Diagonal input: keep one axis depending on the direction faced
        if (dx != 0 && dy != 0) {
            if (this.self.direction != 2 && this.self.direction != 0) {
                dx = 0;
            } else {
                dy = 0;
            }
        }
        UnitController.jumpOnly = false;
        UnitController.sameLevelJump = false;
        int tileW = Game.mapWidth;
        int tileX = (this.self.posX + 128 >> 8) / 16;
        int tileY = (this.self.posY + 128 >> 8) / 16;
        int mapW = tileW;
        int mapH = Game.mapHeight;
        int signX = dx > 0 ? +1 : (dx == 0 ? 0 : -1); // 0 or +1 or -1
        int signY = dy > 0 ? +1 : (dy == 0 ? 0 : -1); // 0 or +1 or -1
        int begin = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        int pathWidthMax = 5;
        if (signX != 0 && signY != 0) {
            pathWidthMax = 3;
        }
        if (UnitController.mode == 13) {
            pathWidthMax = this.self.baseLevel;
        }

        // canMoveToward can move the actor and change climbWait. For vertical input it gets the
        // first chance before the scan, and every input gets another chance after it.
        if (dx == 0 && this.canMoveToward(tile, dx, dy)) {
            return false;
        }

        // Scan the cells ahead for a jump target or a drop
        int max = -1, lv = -1;
        boolean lowestReached = false;
        // Scans 1 to pathWidthMax+1 cells ahead. Off-map cells are skipped, not treated as walls.
        for (int step = 1; step <= pathWidthMax + 1; step++) {
            int frontPos = begin + step * signX + step * signY * tileW;
            if (tileX + step * signX < 0
                    || tileX + step * signX >= mapW) continue;
            if (tileY + step * signY < 0
                    || tileY + step * signY >= mapH) continue;

            int level = Game.tileAt(frontPos);
            int level2 = level & ~0xe0;

            // A type-224 cell in range cancels the whole search.
            if ((level & 0xe0) == 224) {
                return false;
            }

            if (level2 < this.self.baseLevel) {
                lowestReached = true;
            }

            // Same level again after a lower cell: jump over the gap
            if (level2 == this.self.baseLevel && lowestReached) {
                setupJump(step * signX, step * signY, step);
                // The landing keeps the current level.
                this.dropTimer = this.self.baseLevel;
                UnitController.sameLevelJump = true;
                return true;
            }

            // Blocked: no jump or fall further on
            if (level2 >= this.self.baseLevel && !(level2 == 31 && signY != 0)
                    || (level & 0xe0) == 192 || (level & 0xe0) == 128) {
                break;
            }

            // Possible fall; remember the highest one
            if (level2 < this.self.baseLevel && level2 > lv && signX == 0 && level2 < 31
                    && ((Game.tileAt(frontPos) & 0xe0) == 64) == this.isStunned()) {
                max = step;
                lv = level2;
            }
        }

        if (this.canMoveToward(tile, dx, dy)) return false;
        if (max != -1 && lv != -1) {
            if (signY > 0) {
                // For downward input, a free cell just before the chosen one moves the landing two
                // cells further.
                int frontPos = begin + (max - 1) * signX + (max - 1) * signY * tileW;
                if (Game.isFreeCell(Game.tileAt(frontPos))) {
                    max += 2;
                }
            }
            if (waitBeforeMove(this.self.baseLevel, lv, false)) {
                setupJump(max * signX, max * signY, max);
                if (this.self.baseLevel - lv >= 6) setFallDamage(this.self.baseLevel - lv);
                if (signY < 0) this.self.baseLevel = lv;
                // This doubles the speed setupJump chose. Upward falls take the new level at once.
                this.speed <<= 1;
                this.dropTimer = lv;
            }

            // This returns true even while waitBeforeMove is still counting, so a pending drop
            // keeps claiming the input.
            return true;
        }

        // Horizontal input only: look for a parabolic jump down
        {
            if (signY != 0) return false;

            int tileX2 = (this.self.posX + 128 >> 8) / 16;
            int tileY2 = (this.self.posY + 128 >> 8) / 16;

            // idirection is the drop in levels. The landing is idirection-1 columns out and
            // idirection+1 rows down, and it must be exactly idirection levels lower. For example,
            // baseLevel 10 with idirection 4 needs a level-6 cell 3 columns out and 5 rows down.
            for (int idirection = 2; idirection < 31; idirection++) {
                int cMax = 6;
                int destTileX = tileX2 + signX * (idirection - 1);
                int destTileY = tileY2 + (idirection + 1);
                boolean freePath = true;

                // Outside of map ?
                if (tileX + signX * (idirection - 1) < 0
                        || tileX + signX * (idirection - 1) >= mapW) continue;
                if (tileY + (idirection + 1) < 0 || tileY + (idirection + 1) >= mapH) continue;

                int frontPos = begin + (idirection + 1) * tileW + signX * (idirection - 1);
                if (idirection > cMax) { // deeper drops all land on the same cell
                    destTileX = tileX2 + signX * (cMax - 1);
                    destTileY = tileY2 + (cMax + 1);
                    frontPos = begin + tileW * (cMax + 1) + signX * (cMax - 1);
                }
                int level = Game.tileAt(frontPos) & ~0xe0;

                if (level + idirection != this.self.baseLevel) continue;

                // Keeps the actor's pixel offset inside its tile at the landing too.
                int decalX = (this.self.posX + 128 >> 8) - (tileX2 * 16);
                int decalY = (this.self.posY + 128 >> 8) - (tileY2 * 16);
                int destX = destTileX * 16 + decalX;
                int destY = destTileY * 16 + decalY;
                int dx2 = destX - (this.self.posX + 128 >> 8);
                int dy2 = destY - (this.self.posY + 128 >> 8);
                int halfDx = dx2 / 2;
                int halfDy = dy2 / 2;
                // The arc is 16 pixels high per level dropped, and half that in mode 13.
                int dec = idirection * 16;
                if (UnitController.mode == 13) dec /= 2;
                if ((Game.tileAt(frontPos) & 0xe0) == 64) continue;

                // Check obstacles along the arc, in steps of 45°
                for (int angle5 = (32); angle5 < 256; angle5 += (32)) {
                    Game.computeCurve(halfDx,
                            halfDy, dec, dx2, dy2, 0, angle5);
                    int level2 = Game.tileAt(Game.tileIndex(this.self.posX + (Game.curveX << 8) + 128 >> 8, this.self.posY + (Game.curveY - Game.curveHeight << 8) + 128 >> 8));
                    int levelm = level2 & ~0xe0;
                    if ((level2 & 0xe0) != 160 && (level2 & 0xe0) != 128
                            && (levelm >= this.self.baseLevel || levelm == 31)
                            || (level2 & 0xe0) == 64) {
                        freePath = false;
                        break;
                    }
                }
                if (!freePath) continue;

                // Modes 12 and 13 jump without the waiting in waitBeforeMove.
                if (waitBeforeMove(this.self.baseLevel, level,
                        (UnitController.mode == 12) || (UnitController.mode == 13))) {
                    this.originX = this.self.posX + 128 >> 8;
                    this.anchorY3 = this.self.posY + 128 >> 8;
                    this.deltaX = dx2;
                    this.deltaY = dy2;
                    this.halfDx = halfDx;
                    this.halfDy = halfDy;
                    this.arcHeight = dec;

                    if (UnitController.mode == 13) {
                        this.anchorY3 += 32;
                    }

                    this.speed = 64;
                    resetMovement2();

                    if (this.self.baseLevel - level >= 6) setFallDamage(this.self.baseLevel - level);

                    this.dropTimer = level;
                    UnitController.jumpOnly = true;
                }
                // This returns after the first landing that passes, even when the drop is still
                // waiting.
                return true;
            }
        }

        return false;
    }

    private int animId, animDir, lastFrame;
    public static int mode = 0;
    int idleTicks = 0;
    public static int lastCommand = -1;
    /**
     * Follows the arc set by setupJump. Progress runs from 0 to 65536, and (progress+128) >> 8
     * maps it to the curve parameter 0 to 256.
     */
    private void advanceJump() {
        boolean recoiled = false;
        int startTile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        Game.computeCurve(this.halfDx, this.halfDy, this.arcHeight, this.deltaX, this.deltaY, 0, (this.progress + 128) >> 8);
        this.self.posX = (this.originX + Game.curveX) << 8;
        this.self.posY = (this.anchorY3 + Game.curveY - Game.curveHeight) << 8;
        // On the call whose step would reach 65536, speed is halved first, so a parabolic jump
        // slows into its landing. Each later call halves it again.
        if (UnitController.jumpOnly
                && progress < 65536
                && progress + speed * Game.frameTime >= 65536) {
            speed /= 2;
        }
        Game.centerCamera(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        int endTile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        // Entering a type-128 cell mid-jump hands over to redirectOnWall.
        if (redirectOnWall(startTile, 0)) return;
        if (lastCommand != 13) {
            // A type-192 cell two rows above stops the jump there with state 13, unless
            // lastCommand is already 13.
            int tile = endTile - (Game.mapWidth << 1);
            if ((Game.tileAt(tile) & 0xe0) == 192) {
                int tileX = tile % Game.mapWidth;
                int tileY = tile / Game.mapWidth;
                this.self.posX = (tileX * 16 + 8) << 8;
                this.self.posY = (tileY * 16 + 8) << 8;
                this.animId = 184;
                this.animDir = -1;
                recoiled = true;
                setState(13);
            }
        }
        if (recoiled) return;
        if (progress > 65536) return;
        progress += speed * Game.frameTime;
        // Repeated halving can bring speed to 0. The jump then ends at once instead of never
        // reaching 65536.
        if (speed == 0) progress = 65536;
        // Progress is clamped to exactly 65536, not above. The check before it therefore lets this
        // landing block run again on later calls, which is how the animation-5 case waits for its
        // sprite to finish.
        if (progress >= 65536) {
            // Landing
            progress = 65536;
            this.self.posX = (originX + deltaX) << 8;
            this.self.posY = (anchorY3 + deltaY) << 8;
            this.self.baseLevel = dropTimer;
            if (Actor.currentAnim(this.self) == 3) {
                // Landing does not reissue a movement command: 2, 3, 12 and 13 become 0.
                if (lastCommand == 2 || lastCommand == 3 || lastCommand == 12
                        || lastCommand == 13) {
                    lastCommand = 0;
                }
                setState(lastCommand);
            }
            else if (Actor.currentAnim(this.self) == 5) {
                if (self.sprite.isFinished()) {
                    if (lastCommand == 2 || lastCommand == 3 || lastCommand == 12
                            || lastCommand == 13) {
                        lastCommand = 0;
                    }
                    setState(lastCommand);
                }
            }
            else {
                if (this.fallDamage > 0) {
                    this.self.flags |= 0x400;
                    launchAt(this, 17, self.direction, 1);
                    this.self.health -= this.fallDamage * 15;
                    Game.shakeScreen();
                    this.self.baseLevel = this.dropTimer;
                    Game.hitTimer = 30;
                    if (this.self.health <= 0) {
                        this.self.health = 0;
                        // Any lives count other than 1 revives the actor. With 1 life left, the
                        // game state switches to 2.
                        if (this.self.lives != 1) {
                            revive();
                        } else {
                            launchAt(this, 17, self.direction, -1);
                            dispatchAction(7, this.self);
                            Game.setGameState(2);
                        }
                    }
                    this.idleTicks = -500 * this.fallDamage;
                    Game.playSound(1, 26, false);
                }
                else {
                    // A landing without damage returns here and skips the player's setState below.
                    launchAt(this, 5, self.direction, 1);
                    Game.playSound(1, 26, false);
                    return;
                }
                if (this.self == Game.player) {
                    if (lastCommand == 2 || lastCommand == 3 || lastCommand == 12
                            || lastCommand == 13) {
                        lastCommand = 0;
                    }
                    setState(lastCommand);
                }
            }
        }
    }
    private static boolean jumpOnly;
    private boolean waitBeforeMove(int currentLevel, int futureLevel, boolean forceJump) {
        // High drops are delayed for a few calls unless forced
        if (currentLevel - futureLevel >= 4) {
            if (!forceJump) {
                if (currentLevel - futureLevel > this.slideDir) {
                    this.slideDir++;
                    return false;
                }
                this.slideDir = -1;
            }
        }
        return true;
    }
    /**
     * Deltas are whole cells of 16 pixels from the tile centre. Vertical jumps start at speed 96,
     * or 64 when going down. Horizontal jumps use 64 with half the arc, so a length of 3 gives
     * (3/2)*16/2 = 8.
     */
    private void setupJump(int dx, int dy, int length) {
        int tileX = (this.self.posX + 128 >> 8) / 16;
        int tileY = (this.self.posY + 128 >> 8) / 16;
        this.originX = tileX * 16 + 8;
        this.anchorY3 = tileY * 16 + 8;
        this.deltaX = dx * 16;
        this.deltaY = dy * 16;
        if ((dx > 0 ? +1 : (dx == 0 ? 0 : -1)) == 0) {
            this.deltaX = 0;
            this.speed = 64 + 32;
        }
        if ((dy > 0 ? +1 : (dy == 0 ? 0 : -1)) == 0) {
            this.deltaY = 0;
            this.speed = 64;
        }
        this.halfDx = this.deltaX / 2;
        this.halfDy = this.deltaY / 2;
        this.arcHeight = (length / 2) * 16;
        if ((dy > 0 ? +1 : (dy == 0 ? 0 : -1)) == 0) {
            this.arcHeight /= 2;
        }
        else if ((dy > 0 ? +1 : (dy == 0 ? 0 : -1)) > 0) {
            this.speed = 64;
        }
        if (UnitController.mode == 13) {
            // The start moves 32 pixels lower and deltaY shrinks by 32, so the end point stays the
            // same.
            this.anchorY3 += 32;
            this.deltaY -= 32;
        }

        resetMovement2();
    }

    private void resetMovement2() {
        this.progress = 0;
        // fallDamage is cleared here, so setFallDamage must run after this, as both callers do.
        this.fallDamage = 0;
        this.animId = 4;
        this.animDir = 1;
        Game.playSound(1, 46, false);
        setState(3);
    }
    private void setFallDamage(int diffLevel) {
        // A drop of 6 levels gives 1 and a drop of 8 gives 3. On landing, health falls by 15 per
        // point (45 for a drop of 8) and idleTicks becomes -1500.
        this.fallDamage = diffLevel - 6 + 1;
    }

    /**
     * Acts only when the actor has gone from a cell that is not type 128 into one that is. dir > 0
     * starts animation 183 toward the cell three rows below. Otherwise the actor is snapped to the
     * cell centre and plays 181.
     */
    private boolean redirectOnWall(int tile, int dir) {
        int current = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        if ((Game.tileAt(tile) & 0xe0) != 128
                && (Game.tileAt(current) & 0xe0) == 128) {
            int tileX = current % Game.mapWidth;
            int tileY = current / Game.mapWidth;
            if (dir > 0) {
                this.targetX2 = (tileX * 16 + 8) << 8;
                this.targetY2 = ((tileY + 3) * 16 + 8) << 8;
                this.animId = 183;
                this.animDir = 1;
                this.lastFrame = -1;
                setState(12);
            } else {
                this.self.posX = (tileX * 16 + 8) << 8;
                this.self.posY = (tileY * 16 + 8) << 8;
                this.animId = 181;
                this.animDir = -1;
                this.lastFrame = -1;
                setState(12);
            }
            return true;
        }
        return false;
    }
    private static int baseSpeed = 7680;
    private int progress, speed, slideDir = -1;
    private void updateWalking() {
        this.moveAttempts = 0;
        int prevX = this.self.posX;
        int prevY = this.self.posY;
        // During animation 183 only the anchor moves, frame by frame, and the actor takes it when
        // the sprite finishes. For example, 48 pixels (12288) over 8 frames gives 1536 per frame.
        if (Actor.currentAnim(this.self) == 183) {
            if (!this.self.sprite.isFinished()) {
                this.anchorX2 = this.self.posX
                        + this.self.sprite.frame
                        * ((this.targetX2 - this.self.posX) / this.self.sprite.frameCount());
                this.anchorY2 = this.self.posY
                        + this.self.sprite.frame
                        * ((this.targetY2 - this.self.posY) / this.self.sprite.frameCount());
                // Set display
                Game.cameraSpeed = 8;
                int x = this.anchorX2 + 128 >> 8;
                int y = this.anchorY2 + 128 >> 8;
                int oldX = this.dirX;
                int oldY = this.dirY;
                Game.centerCamera(x, y);
                Game.updateCamera();
                this.self.sprite.advance(Game.frameTime);
                return;
            } else {
                this.self.posX = this.anchorX2;
                this.self.posY = this.anchorY2;
                prevX = this.self.posX;
                prevY = this.self.posY;
                this.animId = 182;
                this.animDir = -1;
                launchAt(this, this.animId, this.self.direction, this.animDir);
            }
        }
        int tile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        int[] dir = new int[2];
        applyDirection(dir, true);
        int moveX = dir[0];
        int moveY = dir[1];
        this.self.idleTicks = moveY;
        // With frameTime 16, this is 7680*16+128 >> 8 = 480, just under 2 pixels. It is applied
        // only once per new sprite frame of animations 181 and 182.
        int deltaX = baseSpeed * Game.frameTime + 128 >> 8;
        int deltaY = baseSpeed * Game.frameTime + 128 >> 8;
        int frame = this.self.sprite.frame;
        if (((Actor.currentAnim(this.self) == 181) || (Actor.currentAnim(this.self) == 182))
                && frame != this.lastFrame) {
            this.self.posX += moveX * deltaX;
            this.self.posY += moveY * deltaY;
            this.lastFrame = frame;
        }
        this.self.baseLevel = Game.tileAt(tile) & ~0xe0;
        if ((moveX != 0 && findAttackPath(tile, moveX, moveY))) {
            // A started move leaves slideDir at -1 and ends the update here. Any other value means
            // a high drop is still being counted, so the position is restored.
            if (this.slideDir == -1) {
                return;
            }
            this.self.posX = prevX;
            this.self.posY = prevY;
        } else {
            this.slideDir = -1;
            // Only X is restored, so vertical input goes on to the checks below.
            this.self.posX = prevX;
        }

        if (moveY >= 0) {
            if (moveY > 0 && (Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8)) & 0xe0) != 128) {
                this.animId = 0;
                this.animDir = -1;
                setState(0);
            }
        } else if ((Game.tileAt(tile - Game.mapWidth * 3) & 0xe0) == 128) {
        } else {

            boolean moved = canMoveToward(tile, moveX, moveY);
            if (moved) {
                // A climbWait other than -1 means the climb is still being counted, so the actor
                // stays put.
                if (this.climbWait != -1) {
                    this.self.posX = prevX;
                    this.self.posY = prevY;
                } else {
                    this.dirX = moveX;
                    this.dirY = moveY;
                    setState(2);
                }
            } else if (canMoveToward(tile - Game.mapWidth, moveX, moveY)) {
                // Ok null mode
            } else {
                this.self.posX = prevX;
                this.self.posY = prevY;
            }
        }
        this.dirX = moveX;
        this.dirY = moveY;
        Sprite sprite = this.self.sprite;
        int x = this.self.posX + 128 >> 8;
        int y = this.self.posY + 128 >> 8;
        sprite.screenX = x;
        sprite.screenY = y;
        if (moveY != 0) {
            Game.cameraSpeed = 8;
            x = this.self.posX + 128 >> 8;
            y = this.self.posY + 128 >> 8;
            int oldX = this.dirX;
            int oldY = this.dirY;
            Game.centerCamera(x, y);
        }
    }
    /**
     * Pushes this actor away from other. The extra 16 pixels per axis keeps distance at 33 or
     * more. Actors at the same spot get dx = dy = 4096, distance 33 and velX = velY = 32*124 =
     * 3968.
     */
    private void faceAndPush(Actor other) {
        // Face away from the other actor
        int dx = this.self.posX - other.posX;
        int dy = this.self.posY - other.posY;
        dx += 16 * (dx < 0 ? -1 : +1) << 8;
        dy += 16 * (dy < 0 ? -1 : +1) << 8;
        int distance = (Math.abs(dx) + Math.abs(dy) + 128 >> 8) + 1;
        this.self.velX = 32 * (dx / distance);
        this.self.velY = 32 * (dy / distance);
        // Add push
        this.self.velX += Math.abs(other.velY) * ((dx + 128 >> 8) + (dx < 0 ? -1 : +1)) / (distance << 1);
        this.self.velY += Math.abs(other.velX) * ((dy + 128 >> 8) + (dy < 0 ? -1 : +1)) / (distance << 1);
        // Direction uses 16 steps: negative velY gives 4, positive velY 12, positive velX 0 and
        // negative velX 8, with velY taking precedence.
        this.self.direction = 0;
        if (this.self.velY > 0) this.self.direction = -4;
        else if (this.self.velY < 0) this.self.direction = +4;
        else if (this.self.velX > 0) this.self.direction /= 2;
        else if (this.self.velX < 0) this.self.direction = (byte) (8 - this.self.direction / 2);
        if (this.self.direction < 0) this.self.direction += 16;
        // The other actor keeps 8/10 of its velocity, so 100 becomes 80.
        other.velX = (other.velX << 3) / 10;
        other.velY = (other.velY << 3) / 10;
    }
}
