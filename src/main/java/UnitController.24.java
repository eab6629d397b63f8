final class UnitController implements Controllable {

    int drawOffset;
    final byte[] slots = new byte[23];
    public Actor target2;
    public Actor facing;
    public Actor self;
    public static Actor focus = null;
    static boolean autoMode;
    private static int forcedAction = -1;
    static Actor focusCar = null;
    public static short[][] speedTable2 = new short[15][7];
    int carState = 3;
    static Actor pendingTarget = null;
    int idleTicks = 0;
    static int aiLevel;
    private static Actor[] cars = null;
    boolean blocked2;
    private int anchorY4;
    private int knockX;
    private int jumpKind;
    private static PathFinder renderer;
    int altitude;
    public static int mode = 0;
    private int animId;
    private int animDir;
    private static int gridCount;
    private static int[][] grid;
    private int counter;
    public int controlType;
    public Actor anchor;

    // Picks one of the 16 direction steps for a unit facing the given side, from the offset to its target.
    public static int directionFor(int side, int dx, int dy) {
        switch (side) {
            case 0:
                if (Math.abs(dy) > Math.abs(dx >> 2)) {
                    if (dy > 0) {
                        return 14;
                    }
                    return 2;
                }
                return 0;
            case 1:
                if (Math.abs(dx) > Math.abs(dy >> 2)) {
                    if (dx > 0) {
                        return 2;
                    }
                    return 6;
                }
                return 4;
            case 2:
                if (Math.abs(dy) > Math.abs(dx >> 2)) {
                    if (dy > 0) {
                        return 10;
                    }
                    return 6;
                }
                return 8;
            case 3:
                if (Math.abs(dx) > Math.abs(dy >> 2)) {
                    if (dx > 0) {
                        return 14;
                    }
                    return 10;
                }
                return 12;
            default:
                return -1;
        }
    }

    private void refreshAnimation() {
        setAnimation(false);
    }

    private void setAnimation(boolean alternate) {
        int dx = 0;
        int dy = 0;
        this.animId = 89;
        this.animDir = 1;
        if (this.target2 != null) {
            dx = this.target2.posX - this.self.posX;
            dy = this.target2.posY - this.self.posY;
            aimAt(this.target2);
        }
        // With no target, dx and dy stay 0, so the unit takes the side's straight-ahead step (0,
        // 4, 8 or 12).
        this.self.facing2 = directionFor(this.self.direction, dx, dy);
        // Slots below 9 offset the base 89 by slot - 1. Slot 3 gives 91.
        if (this.slots[0] < 9) {
            this.animId += this.slots[0] - 1;
        }
        int weaponState = Game.weaponStates[normalizeState(this.slots[0])];
        // Only the player unit switches to the 81-based set, or the 97-based set when alternate is
        // set, for the current slot.
        if (this.self == Game.playerUnit
                && (Game.charging || this.idleTicks < Game.weaponStat(this.slots[0], 4) / 2 && this.slots[0] != 4 && this.slots[0] != 5 && this.slots[0] != 3 || mode == 8 || weaponState <= 0)) {
            if (alternate) {
                this.animId = 97 + (this.slots[0] - 1);
                return;
            }
            this.animId = 81 + (this.slots[0] - 1);
        }
    }

    /**
     * Each weaponStates entry packs a count in the high 16 bits and a charge level in the low 16
     * bits.
     */
    private void decayCharge() {
        if (!Game.charging) {
            return;
        }
        // Nothing changes when the count is zero, but charging is still cleared below.
        if ((Game.weaponStates[normalizeState(this.slots[0])] & -65536) != 0) {
            Game.weaponStates[normalizeState(this.slots[0])] &= -65536;
            // A partial charge is scaled by the share of charge time used. With stat7 = 100, stat5
            // = 20 and idleTicks = 10, the level is 50. This branch returns with charging and
            // idleTicks left as they were.
            if (this.idleTicks <= Game.weaponStat(this.slots[0], 5)) {
                Game.weaponStates[normalizeState(this.slots[0])] |= (Game.weaponStat(this.slots[0], 7) * this.idleTicks) / Game.weaponStat(this.slots[0], 5);
                return;
            } else {
                // Past the full charge time, one unit of the count is used up and the low half is
                // set to the full stat7 level.
                Game.weaponStates[normalizeState(this.slots[0])] = ((Game.weaponStates[normalizeState(this.slots[0])] >> 16) - 1) << 16;
                Game.weaponStates[normalizeState(this.slots[0])] |= Game.weaponStat(this.slots[0], 7);
            }
        }
        Game.charging = false;
        this.idleTicks = 0;
    }

    // Moves the camera ahead of the unit: towards its target if it has one, else along the heading.
    private void moveAlong(int heading) {
        int quadrant = 0;
        // Positions are fixed point with 8 fractional bits. Adding 128 rounds to the nearest whole
        // unit, so posX = 640 (2.5) gives 3.
        int centerX = (this.self.posX + 128) >> 8;
        int centerY = (this.self.posY + 128) >> 8;
        int lookX = Game.viewW / 3;
        int lookY = Game.viewH / 4;
        Game.outOfRange = false;
        if (this.target2 == null) {
            // Heading / 2 gives 8 sectors of 45 degrees. The look-ahead is a third of the view
            // width and a quarter of its height.
            switch (heading / 2) {
                case 0:
                    centerX += lookX;
                    break;
                case 1:
                    centerX += lookX;
                    centerY -= lookY;
                    break;
                case 2:
                    centerY -= lookY;
                    break;
                case 3:
                    centerX -= lookX;
                    centerY -= lookY;
                    break;
                case 4:
                    centerX -= lookX;
                    break;
                case 5:
                    centerX -= lookX;
                    centerY += lookY;
                    break;
                case 6:
                    centerY += lookY;
                    break;
                case 7:
                    centerX += lookX;
                    centerY += lookY;
                    break;
            }
        } else {
            int dx = this.target2.posX - this.self.posX;
            int dy = this.target2.posY - this.self.posY;
            int angle = vectorAngle(this.target2.posX, this.target2.posY);
            // The shift grows with the distance to the target but is capped at a quarter of the
            // view width. The vertical shift is capped at a fifth of the view height.
            int shiftX = Game.viewW / 4 < Math.abs(((2 * ((dx + 128) >> 8)) * lookX) / Game.viewW) ? Game.viewW / 4 : Math.abs(((2 * ((dx + 128) >> 8)) * lookX) / Game.viewW);
            int shiftY = Game.viewH / 5 < Math.abs(((2 * ((dy + 128) >> 8)) * lookY) / Game.viewH) ? Game.viewH / 5 : Math.abs(((2 * ((dy + 128) >> 8)) * lookY) / Game.viewH);
            // An inactive unit, or a target more than a view height away (in fixed point), centres
            // the camera on the unit and returns without calling refresh.
            if (!Game.isActive(this.target2) || !Game.isActive(this.self) || Actor.approxMagnitude(dx, dy) > (Game.viewH << 8)) {
                Game.outOfRange = true;
                Game.centerCamera((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8);
                return;
            }
            // This is three quarters of the view width in fixed-point units.
            int limit = (Game.viewW << 8) - ((Game.viewW << 8) >> 2);
            if (!Game.isClear(this.self, Game.viewW >> 3) || dx > limit) {
                shiftX = 0;
                shiftY = 0;
            }
            // Angles 3 to 6, 7 to 10 and 11 to 14 map to quadrants 1 to 3. Everything else,
            // including 0 to 2 and 15, stays in quadrant 0.
            if (angle <= 6 && angle > 2) {
                quadrant = 1;
            } else if (angle <= 10 && angle > 6) {
                quadrant = 2;
            } else if (angle <= 14 && angle > 10) {
                quadrant = 3;
            }
            // forcedAction gets the same steps as directionFor, but ties (>=) go to the diagonal
            // here.
            switch (quadrant) {
                case 0:
                    if (Math.abs(dy) >= Math.abs(dx >> 2)) {
                        if (dy >= 0) {
                            centerX += shiftX;
                            centerY += shiftY;
                            forcedAction = 14;
                            break;
                        } else {
                            centerX += shiftX;
                            centerY -= shiftY;
                            forcedAction = 2;
                            break;
                        }
                    } else {
                        centerX += shiftX;
                        forcedAction = 0;
                        break;
                    }
                case 1:
                    if (Math.abs(dx) >= Math.abs(dy >> 2)) {
                        if (dx > 0) {
                            centerX += shiftX;
                            centerY -= shiftY;
                            forcedAction = 2;
                            break;
                        } else {
                            centerX -= shiftX;
                            centerY -= shiftY;
                            forcedAction = 6;
                            break;
                        }
                    } else {
                        centerY -= shiftY;
                        forcedAction = 4;
                        break;
                    }
                case 2:
                    if (Math.abs(dy) >= Math.abs(dx >> 2)) {
                        if (dy >= 0) {
                            centerX -= shiftX;
                            centerY += shiftY;
                            forcedAction = 10;
                            break;
                        } else {
                            centerX -= shiftX;
                            centerY -= shiftY;
                            forcedAction = 6;
                            break;
                        }
                    } else {
                        centerX -= shiftX;
                        forcedAction = 8;
                        break;
                    }
                case 3:
                    if (Math.abs(dx) >= Math.abs(dy >> 2)) {
                        if (dx > 0) {
                            centerX += shiftX;
                            centerY += shiftY;
                            forcedAction = 14;
                            break;
                        } else {
                            centerX -= shiftX;
                            centerY += shiftY;
                            forcedAction = 10;
                            break;
                        }
                    } else {
                        centerY += shiftY;
                        forcedAction = 12;
                        break;
                    }
                default:
                    break;
            }
        }
        Game.centerCamera(centerX, centerY);
        Game.refresh();
    }

    public final void init() {
        counter = -1;
        gridCount = 0;
        // Only the 20 row slots are allocated; each row starts as null.
        grid = new int[20][];
    }

    public final void getBounds(int[] bounds) {
        fillBounds(bounds);
    }

    // Fills the four corner points (x, y pairs) of the current frame, in screen units.
    private void fillBounds(int[] bounds) {
        int[] offsets;
        Model model = Game.models[42];
        int frameCount = model.frameCount(this.self.frame);
        Game.modelCount = frameCount;
        if (frameCount <= 0 || (offsets = model.frameOffsets(this.self.frame, Game.scratch)) == null) {
            return;
        }
        bounds[0] = ((this.self.posX + 128) >> 8) + offsets[0];
        bounds[1] = ((this.self.posY + 128) >> 8) + offsets[1];
        bounds[2] = ((this.self.posX + 128) >> 8) + offsets[2];
        bounds[3] = ((this.self.posY + 128) >> 8) + offsets[3];
        bounds[4] = ((this.self.posX + 128) >> 8) + offsets[4];
        bounds[5] = ((this.self.posY + 128) >> 8) + offsets[5];
        bounds[6] = ((this.self.posX + 128) >> 8) + offsets[6];
        bounds[7] = ((this.self.posY + 128) >> 8) + offsets[7];
    }

    public final boolean tryAttack(Actor other) {
        int turnDiff;
        if (other != focusCar) {
            return false;
        }
        if (aiLevel == 2) {
            return false;
        }
        if (other.ctrl.blocked2) {
            return false;
        }
        // A unit already in control type 1 counts as hit without the geometry test.
        if (other.ctrl.controlType == 1) {
            return true;
        }
        // The other's 16-step facing must differ from this unit's side (direction * 4) by 6 to 10,
        // so it has to be roughly head-on.
        if ((turnDiff = Math.abs((other.sprite.frameDir & 15) - (this.self.direction << 2))) < 6 || turnDiff > 10) {
            return false;
        }
        // This is the opposite side on the 16-step scale. Direction 1 gives (4 + 8) & 15 = 12.
        other.direction = (byte) ((this.self.direction << 2) + 8 & 15);
        int startX = (other.posX + 128) >> 8;
        int startY = (other.posY + 128) >> 8;
        // The probe runs half of drawOffset ahead. The y end takes cosOf of the complementary
        // angle.
        int endX = startX + ((((other.ctrl.drawOffset / 2) + 128) >> 8) * Game.cosOf((other.angle + 128) >> 8) + 128 >> 8);
        int endY = startY + ((((other.ctrl.drawOffset / 2) + 128) >> 8) * Game.cosOf(Game.baseAngle - ((other.angle + 128) >> 8)) + 128 >> 8);
        int side = this.self.direction << 1;
        fillBounds(this.self.corners);
        // Side * 2 picks this side's corner pair, and & 7 wraps past the last corner.
        if (Game.segmentHit(startX, startY, endX, endY, this.self.corners[side & 7], this.self.corners[(side + 1) & 7], this.self.corners[(side + 2) & 7], this.self.corners[(side + 3) & 7]) != 1) {
            fillBounds(this.self.corners);
            return false;
        }
        if (this.self.direction == 0 || this.self.direction == 2) {
            if (this.self.direction == 0) {
                other.direction--;
            } else {
                other.direction++;
            }
            other.direction = (byte) (other.direction & 15);
            // Within 30 units of a corner, the unit is pushed so the gap becomes 33. A gap of 10
            // moves posY by 23 << 8.
            if (endY - this.self.corners[(side + 1) & 7] < 30) {
                other.posY += (33 - (endY - this.self.corners[(side + 1) & 7])) << 8;
            } else if (this.self.corners[(side + 3) & 7] - startY < 30) {
                other.posY -= (33 - (this.self.corners[(side + 3) & 7] - startY)) << 8;
            }
        }
        other.angle = snapAngle(other.direction) << 8;
        other.updateAnimation();
        other.ctrl.controlType = 1;
        UnitController targetCtrl = other.ctrl;
        targetCtrl.anchor = this.self;
        targetCtrl.altitude = other.angle;
        UnitController hitCtrl = other.ctrl;
        if (Game.focusIndex != -1 && (Game.levelId == 391 || Game.levelId == 373) && hitCtrl.self == Game.playerUnit) {
            Game.score += 5;
        }
        hitCtrl.anchorY4 = hitCtrl.self.posY;
        hitCtrl.knockX = hitCtrl.self.baseLevel << 4;
        hitCtrl.jumpKind = 2;
        // idleTicks is raised to at least the table floor for the hit unit's carState, never
        // lowered.
        if (hitCtrl.self.idleTicks < speedTable2[hitCtrl.carState][2]) {
            hitCtrl.self.idleTicks = speedTable2[hitCtrl.carState][2];
        }
        return true;
    }

    /**
     * boundX1 and boundY1 offset from the position to the top-left corner, and boundX2 and boundY2
     * are the size. Touching edges count as overlapping.
     */
    private static boolean overlaps(Actor actor, int left, int top, int right, int bottom) {
        int minX = actor.posX - actor.boundX1;
        int minY = actor.posY - actor.boundY1;
        int maxX = minX + actor.boundX2;
        int maxY = minY + actor.boundY2;
        if (maxX < left) {
            return false;
        }
        if (minX > right) {
            return false;
        }
        if (maxY < top) {
            return false;
        }
        if (minY > bottom) {
            return false;
        }
        return true;
    }
}
