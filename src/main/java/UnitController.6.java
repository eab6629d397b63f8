final class UnitController implements Controller {
    private static short[][] frameTable = new short[15][7];
    private static PathFinder renderer;
    private static byte[] buffer = new byte[6];
    final byte[] state = new byte[23];
    public Actor self;           // Actor currently being controlled
    public Actor target2;        // Current aim target
    public int targetX;
    public int targetY;
    private int animId;
    private int animDir;
    private short heading;
    private short animFrame = 0;

    public boolean brakeHeld = false;

    public static Actor pendingTarget = null;

    /**
     * The aim point moved by the player
     */
    public static Actor aimPoint = null;

    private static Actor altLock = null;

    public static int ticks = 0;

    private static Actor[] cars = null;

    public static int mode = 0;

    int accel = 0;
    int cooldownTimer = 0;
    int holdTicks = 0;
    static boolean enabled = true;

    int altitude;

    private boolean snapToPath(int px, int py) {
        if (Game.spriteData == null) {
            return false;
        }

        // Rounds 8-bit fixed point to whole pixels, then divides by 1024 per cell. px 300000 gives
        // 1172 pixels, which is column 1.
        int col = ((px + (1 << 7)) >> 8) / 1024;
        int row = ((py + (1 << 7)) >> 8) / 1024;
        // Only the upper edge is clamped here. The index check below rejects indices past the
        // array.
        if (col >= Game.mapWidth) {
            col = Game.mapWidth - 1;
        }
        if (row >= Game.mapHeight) {
            row = Game.mapHeight - 1;
        }
        int baseIndex = row * Game.mapWidth + col;
        if (baseIndex < 0 || baseIndex >= Game.cellSprites.length) {
            return false;
        }
        for (int cellIter = 0; cellIter < 4; cellIter++) {
            // Check the cell and its left, upper and upper-left neighbours
            int tIndex = baseIndex - cellIter % 2 - cellIter / 2 * Game.mapWidth;
            if (tIndex < 0) continue;
            int cellIndex = Game.cellSprites[tIndex] & 0x3f;
            if (Game.spriteData[cellIndex] == null) {
                continue;
            }
            // Each obstacle record is 10 shorts: 0/1 origin, 2 orientation, 3 linked cell, 4
            // linked record, 5 link flag, 6/7 size, 8 altitude. A trailing partial record is
            // ignored.
            for (int obsIndex = 0; obsIndex < Game.spriteData[cellIndex].length / 10; obsIndex++) {
                int startX = (Game.spriteData[cellIndex][obsIndex * 10]) << 8;
                int startY = (Game.spriteData[cellIndex][obsIndex * 10 + 1]) << 8;
                startX += (tIndex % Game.mapWidth) * (Game.tileWidth) << 8;
                startY += (tIndex / Game.mapWidth) * (Game.tileHeight) << 8;
                int width = Game.spriteData[cellIndex][obsIndex * 10 + 6] << 8;
                int height = Game.spriteData[cellIndex][obsIndex * 10 + 7] << 8;
                int altitude = Game.spriteData[cellIndex][obsIndex * 10 + 8] << 8;
                short orientation = Game.spriteData[cellIndex][obsIndex * 10 + 2];
                // Obstacles with zero altitude only count in aligned mode.
                if ((altitude == 0) && (!Game.alignedMode)) {
                    continue;
                }
                if ((px <= startX + width) && (px >= startX)
                        && (py <= startY + height) && (py >= startY)) {
                    // orientation << 2 puts a 0..3 quadrant on the 16-step direction scale.
                    // Orientation 1 counts as facing for directions 3, 4 and 5, and as reversed
                    // for 11, 12 and 13.
                    boolean facing = ((orientation << 2) == self.direction)
                            || ((orientation << 2) == (((self.direction) + 15) & 0xF))
                            || ((orientation << 2) == (((self.direction) + 1) & 0xF));
                    boolean reversed = ((orientation << 2) == (((self.direction) + 8) & 0xF))
                            || ((orientation << 2) == (((self.direction) + 8 + 15) & 0xF))
                            || ((orientation << 2) == (((self.direction) + 1 + 8) & 0xF));
                    boolean level = (orientation == self.direction)
                            || ((self.kind == 2) && (orientation - self.direction <= 3));
                    // Outside aligned mode the unit must face the obstacle or face away from it.
                    // In aligned mode it must be level with it.
                    if (!((facing || reversed) && !Game.alignedMode) && !(level && Game.alignedMode)) {
                        continue;
                    }

                    // A zero low byte in field 5 means the record has no link to follow.
                    if ((Game.spriteData[cellIndex][obsIndex * 10 + 5] & 0xFF) == 0) {
                        continue;
                    }

                    short adjSprite = Game.spriteData[cellIndex][obsIndex * 10 + 4];
                    short t2 =  Game.spriteData[cellIndex][obsIndex * 10 + 3];
                    // cellIndex now names the linked cell's sprite set. Reusing it inside the
                    // outer loop only works because this branch always returns.
                    cellIndex = Game.cellSprites[t2] & 0x3f;
                    targetX = ((Game.spriteData[cellIndex][adjSprite * 10]
                            + Game.spriteData[cellIndex][adjSprite * 10 + 6] / 2) << 8);
                    targetX += (t2 % Game.mapWidth) * (Game.tileWidth) << 8;
                    targetY = ((Game.spriteData[cellIndex][adjSprite * 10 + 1]
                            + Game.spriteData[cellIndex][adjSprite * 10 + 7] / 2) << 8);
                    targetY += (t2 / Game.mapWidth) * (Game.tileHeight) << 8;
                    // Turns the linked record's orientation into the opposite quadrant, so
                    // orientation 1 gives 3. commitPosition copies state[9] into self.direction.
                    state[9] = (byte) ((Game.spriteData[cellIndex][adjSprite * 10 + 2] + 2) & 3);
                    state[11] = 0;
                    if (!Game.alignedMode) {
                        switch (state[9]) {
                            case 0:
                                targetX += (Game.spriteData[cellIndex][adjSprite * 10 + 6] << 1) << 8;
                                break;
                            case 1:
                                targetY -= (Game.spriteData[cellIndex][adjSprite * 10 + 7] << 1) << 8;
                                break;
                            case 2:
                                targetX -= (Game.spriteData[cellIndex][adjSprite * 10 + 6] << 1) << 8;
                                break;
                            case 3:
                                targetY += (Game.spriteData[cellIndex][adjSprite * 10 + 7] << 1) << 8;
                                break;
                        }
                        // Moves the quadrant onto the 16-step scale used outside aligned mode, so
                        // 1 becomes 4.
                        state[9] <<= 2;
                        switch (state[9]) {
                            case 0:
                                targetX += (Game.spriteData[cellIndex][adjSprite * 10 + 6] << 1) << 8;
                                break;
                            case 1:
                                targetY -= (Game.spriteData[cellIndex][adjSprite * 10 + 7] << 1) << 8;
                                break;
                            case 2:
                                targetX -= (Game.spriteData[cellIndex][adjSprite * 10 + 6] << 1) << 8;
                                break;
                            case 3:
                                targetY += (Game.spriteData[cellIndex][adjSprite * 10 + 7] << 1) << 8;
                                break;
                        }
                    } else {
                        switch (state[9]) {
                            case 0:
                                targetX += (Game.spriteData[cellIndex][adjSprite * 10 + 6] / 2) << 8;
                                break;
                            case 1:
                                targetY -= (Game.spriteData[cellIndex][adjSprite * 10 + 7] / 2) << 8;
                                break;
                            case 2:
                                targetX -= (Game.spriteData[cellIndex][adjSprite * 10 + 6] / 2) << 8;
                                break;
                            case 3:
                                targetY += (Game.spriteData[cellIndex][adjSprite * 10 + 7] / 2) << 8;
                                break;
                        }
                    }
                    // Approaching from the reversed side clears idleTicks before the velocity is
                    // rebuilt.
                    if (((orientation << 2) == ((self.direction + 8) & 0xF))
                            || (orientation << 2) == (((self.direction + 8) + 15) & 0xF)
                            || ((orientation << 2) == (((self.direction + 1) + 8) & 0xF))) {
                        if (!Game.alignedMode) {
                            self.idleTicks = 0;
                            updateVelocity();
                        }
                    }
                    // targetX, targetY and state[9] stay set after this return. commitPosition
                    // reads them and then clears them to -1.
                    resetMovement();
                    return true;
                }
            }
        }
        return false;
    }

    public final int getPhase() {
        return self.idleTicks;
    }

    public static short getMaxSpeed() {
        int max = 100;
        if (Game.fastMode)
            max = 300;
        return (short) max;
    }

    public static int getInputDirection() {
        int dx = 0, dy = 0;
        if (Game.isKeyDown(3) || Game.isKeyDown(10))
            dx = -1;
        if (Game.isKeyDown(4) || Game.isKeyDown(12))
            dx = 1;
        if (Game.isKeyDown(1) || Game.isKeyDown(8))
            dy = -1;
        if (Game.isKeyDown(2) || Game.isKeyDown(14))
            dy = 1;

        // Results are even steps of a 16-step circle: 0 right, 4 up, 8 left, 12 down, diagonals
        // between, and -1 for no input. Right beats left and down beats up when both are held.
        if (dx < 0) {
            if (dy > 0)
                return 10;
            else if (dy < 0)
                return 6;
            return 8;
        } else if (dx > 0) {
            if (dy > 0)
                return 14;
            else if (dy < 0)
                return 2;
            return 0;
        } else {
            if (dy > 0)
                return 12;
            else if (dy < 0)
                return 4;
            return -1;
        }
    }

    private void updatePlayer() {
        if (brakeHeld) {
            // After 900 hold ticks the unit detaches. It then falls back to weapon 0 if the
            // current ammo slot is empty.
            if (holdTicks >= 900) {
                target2 = null;
                setState(0);
                Game.detach(self);
                brakeHeld = false;
                // Fall back to the default weapon when out of ammo
                if (((Game.activeWeapon < 0) || (Game.weaponCount == 0)
                        || (state[0] != Game.weaponCount - 1))
                        && (Game.ammoTable[normalizeState(state[0])] <= 0)) {
                    state[0] = 0;
                }
            }
            Game.cameraDirty = false;
            Game.setCamera((self.posX + (1 << 7)) >> 8,
                    (self.posY + (1 << 7)) >> 8);
            return;
        }

        int dir = getInputDirection();
        if (dir >= 0) {
            // dirVectors stores an x,y pair per direction, so the pair index is doubled.
            dir <<= 1;
            // Scales the unit vector by speed and time, then rounds from fixed point. With vector
            // 256, speed 2 and a time ratio of 1, the result is 2.
            int nX = (((Game.dirVectors[dir] * Game.speed * Game.timeScale
                    / Game.timeDivisor) + (1 << 7)) >> 8);
            int nY = (((Game.dirVectors[dir + 1] * Game.speed * Game.timeScale
                    / Game.timeDivisor) + (1 << 7)) >> 8);
            aimPoint.posX += nX;
            aimPoint.posY += nY;
            // Each axis is reverted separately, so the aim slides along the weapon's range limit
            // from stat 0 instead of stopping.
            if (Math.abs((aimPoint.posX - Game.player.posX + (1 << 7)) >> 8) > Game
                    .getStat(Game.player.ctrl.state[0],0))
                aimPoint.posX -= nX;
            if (Math.abs((aimPoint.posY - Game.player.posY + (1 << 7)) >> 8) > Game
                    .getStat(Game.player.ctrl.state[0],0))
                aimPoint.posY -= nY;
            // Keeps the aim at least 16 pixels (1 << 12 fixed) inside the map bounds.
            if (aimPoint.posX < (1 << 12))
                aimPoint.posX = (1 << 12);
            if (aimPoint.posX > ((Sprite.bounds[0][5] - 16) << 8))
                aimPoint.posX = ((Sprite.bounds[0][5] - 16) << 8);
            if (aimPoint.posY < (1 << 12))
                aimPoint.posY = (1 << 12);
            if (aimPoint.posY > ((Sprite.bounds[0][6] - 16) << 8))
                aimPoint.posY = ((Sprite.bounds[0][6] - 16) << 8);
            Game.setCamera(
                    (aimPoint.posX + (1 << 7)) >> 8,
                    (aimPoint.posY + (1 << 7)) >> 8);
            // Rotate to face the aim point
            if (!self.isSmall) {
                faceToward(aimPoint.posX, aimPoint.posY);
                setAnimation(false);
                launchAt(this, animId, self.direction, animDir);
            }
        }

        Game.player.flags &= ~0x18;
        Game.player.flags |= 8;
        if (Game.isHeld(11)
                || Game.isHeld(5)
                || ((Game.isHeld(16)) && (9 == mode))) {
            if (state[0] != 9) {
                target2 = aimPoint;
            }
            dispatchAction(4, aimPoint);
            // Set again after dispatchAction, so on return the aim point is the target unless
            // state[0] is 9.
            if (state[0] != 9) {
                target2 = aimPoint;
            }
            // Weapon 9 or 0 ends control at once without entering the hold state.
            if ((state[0] == 9) || (state[0] == 0)) {
                target2 = null;
                setState(0);
                Game.detach(self);
                return;
            }
            holdTicks = 0;
            brakeHeld = true;
            if (!self.isSmall && (9 != mode) && !Game.inTransition) {
                faceToward(aimPoint.posX, aimPoint.posY);
                setAnimation(false);
                animId = 96;
                animDir = 1;
                launchAt(this, animId, self.direction, animDir);
            }
            return;
        } else if (Game.isHeld(6)) {
            // Disengage
            self.flags &= ~0x18;
            target2 = null;
            setState(0);
            Game.detach(self);
            return;
        }
        return;
    }

    private static void resetAim() {
        aimPoint.posX = Game.player.posX;
        aimPoint.posY = Game.player.posY;
        aimPoint.posX += Game.dirVectors[Game.player.direction << 3] * 92;
        aimPoint.posY += Game.dirVectors[(Game.player.direction << 3) + 1] * 92;
        Game.player.ctrl.target2 = aimPoint;
        Game.player.ctrl.setTarget(aimPoint);
    }

    public static void resetTicks() {
        ticks = 0;
    }

    public static void advanceTicks() {
        // The counter saturates at 255. Bits 24 and up latch, one per levelThresholds entry, once
        // the counter reaches that threshold, and stay set until resetTicks. More than 8
        // thresholds would run past bit 31.
        if ((ticks & 0xFFFF) < 255)
            ++ticks;
        for (int bit = 0; bit < Game.levelThresholds.length; ++bit) {
            if (((ticks & 0xFF) >= Game.levelThresholds[bit]) && ((ticks & 1 << (bit + 24)) == 0)) {
                ticks |= (1 << (bit + 24));
            }
        }
    }

    private static boolean isUnlocked(int weaponId) {
        // Weapon 0 is always available. Any other weapon needs bit (id - 1) set in both unlockBits
        // and unlockedBits.
        if (weaponId == 0 || ((Game.unlockBits >> (weaponId - 1) & 1) == 1) && ((Game.unlockedBits >> (weaponId - 1) & 1) == 1))
            return true;
        return false;
    }

    /**
     * Unlock a weapon
     * @param ordinal
     *            the index of the weapon for unlock relevant indexing.
     * @param count
     *            the amount of the weapon you have
     */
    public static void setLimit(int ordinal, int count) {
        if ((count > 0) && (ordinal > 0))
            Game.unlockedBits |= 1 << (ordinal - 1);
        // Ordinals 2 and 3 share ammo slot 1, and 5 shares slot 4.
        if ((ordinal == 2) || (ordinal == 3))
            ordinal = 1;
        if (ordinal == 5)
            ordinal = 4;
        count = Math.min(Game.getStat(ordinal,6), count);
        // Stores count - 1 in the high 16 bits and stat 7 in the low bits. Count 3 with stat 20
        // gives 131092, and count 0 gives a negative entry that reads as empty.
        Game.ammoTable[ordinal] = ((count - 1) << 16) | Game.getStat(ordinal,7);
    }

    /**
     * Switch to next weapon
     */
    public final void nextWeapon() {
        pendingTarget = null;
        // Cycling is refused while an active weapon set exists. pendingTarget is still cleared.
        if (Game.activeWeapon != -1 && Game.weaponCount != 0)
            return;

        byte oldWeapon = state[0];
        // Slots 0..10 are visited in order, skipping empty, locked or 9. The loop ends because
        // weapon 0 is never skipped.
        do {
            state[0] = (byte) ((state[0] + 1) % 11);
        } while ((Game.ammoTable[normalizeState(state[0])] <= 0)
                && (state[0] != 0) || !isUnlocked(state[0]) || (state[0] == 9));
        if ((oldWeapon != state[0]) && (oldWeapon != 9))
            Game.playEffect(1, 25, false);
    }

    final void commitPosition() {
        self.posX = targetX;
        self.posY = targetY;
        self.direction = state[9];
        if (self.kind != 1) {
            self.angle = (snapAngle(self.direction) << 8);
            state[11] = 1;

            // Steps the speed down at most twice, stopping once idleTicks reaches 0.
            if (self.idleTicks > 0) {
                stepSpeed(-1);
                if (self.idleTicks > 0) {
                    stepSpeed(-1);
                }
            }
            accel = 0;
            cooldownTimer = 0;
            altitude = self.angle;
            updateVelocity();
            self.updateAnimation();
        }
        state[9] = -1;
        targetY = -1;
        targetX = -1;
        // The mask clears bits 5 to 7 of the tile flags.
        self.baseLevel = Game.tileFlags(Game.tileIndexAt((self.posX + (1 << 7)) >> 8, (self.posY + (1 << 7)) >> 8)) & 0xffffff1f;
        // In mode 6 the current state is kept after landing.
        if (mode != 6) {
            setState(0);
        }
        Game.placeView(self.posX, self.posY);
        Game.turnPhase = !Game.turnPhase;
        Game.dirtyFrames = 3;
        Game.redraw();
        self.flags &= ~0x200000;
    }

    public final boolean isOnTile() {
        if (Game.cellGroups == null)
            return false;
        int cell = Game.cellIndexOf(self.posX, self.posY);
        if (Game.cellGroups[cell] == null)
            return false;
        for (int tile = 0; tile < Game.cellGroups[cell].length / 8; tile++) {
            int tCenterX = tileToPixelX(cell, tile);
            int tCenterY = tileToPixelY(cell, tile);
            int width = Game.readBits(cell, tile, 3, 2) + Game.readBits(cell, tile, 2, 2);
            int width2 = Game.readBits(cell, tile, 3, 0) + Game.readBits(cell, tile, 2, 0);
            if (width2 > width)
                width = width2;
            int height = Game.readBits(cell, tile, 3, 1) + Game.readBits(cell, tile, 2, 1);
            int height2 = Game.readBits(cell, tile, 3, 3) + Game.readBits(cell, tile, 2, 3);
            if (height2 > height)
                height = height2;
            // Half the larger extent, scaled and turned into fixed point. Scale 4 with width 6
            // gives 3072.
            int TL_x = tCenterX - (Game.tileScale * width >> 1 << 8);
            int BR_x = tCenterX + (Game.tileScale * width >> 1 << 8);
            int TL_y = tCenterY - (Game.tileScale * height >> 1 << 8);
            int BR_y = tCenterY + (Game.tileScale * height >> 1 << 8);
            // The comparisons are strict, so a point exactly on the edge is not on the tile.
            if ((TL_x < self.posX) && (BR_x > self.posX)
                    && (TL_y < self.posY) && (BR_y > self.posY)) {
                return true;
            }
        }
        return false;
    }
}
