final class UnitController implements Controller {
    int drawOffset;
    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    public Actor target;
    public Actor facing;
    public Actor self;
    public static Actor aimPoint = null;
    static boolean autoMode;
    private static int drawOffsetY;
    private static int drawOffsetX;
    private Actor[] slots2;
    private static byte[] slotOrder = {0, 2, 1, 3};
    public static boolean aimFlag = false;
    private static int[] scratch = new int[3];
    private static int[] sampleY = new int[3];
    private static boolean attackFlag = false;
    private static boolean flagZ;
    int idleTicks = 0;
    private int dropTimer;
    private static boolean clampedDrop;
    private static boolean pounceHit;
    private int anchorY3;
    private int deltaY;
    private int progress;
    static int aiLevel;
    static boolean enabled = true;
    static Actor leader;
    private static Actor[] cars = null;
    boolean blocked2;
    private short heading;
    private static Resource resource;
    private boolean hasMeleeBonus;
    private static int stride = 3;
    private Actor partner;
    private boolean dropLock;
    private static int attackProgress;
    Actor carriedItem;
    static boolean closeupFlag;
    public static int mode = 0;
    private int animDir;
    private static int counter;
    // each entry is a particle: x, y, velocity x, velocity y, offset x, offset y, floor y
    private static int[][] grid;
    private int lastAnimFrame;
    public static short[] speedTable;

    public final void accelerate(int amount) {
        if ((self.flags & 0x18) != 0)
            return;

        int oldIdle = self.idleTicks;

        // In state 3 the cap is raised to the full 1792.
        if (state[3] == 3)
            speeds[1] = 1792;

        if (self.kind == 1) {
            if ((self.idleTicks == 1792) && (idleTicks < 1200))
                return;

            // Each call adds at most speeds[0]. With speeds[0] = 300 and 1600 stored, one call
            // takes it to 1900 before the snap below.
            self.idleTicks += amount > speeds[0] ? (int) speeds[0] : amount;
            // For kind 1, crossing 1792 snaps to exactly 1792 and restarts this controller's own
            // idle count. At 1792 it then stays put (see above) until that count passes 1200.
            if (oldIdle < 1792 && self.idleTicks >= 1792) {
                self.idleTicks = 1792;
                idleTicks = 0;
            } else if (self.idleTicks > speeds[1])
                self.idleTicks = speeds[1];
        } else {
            self.idleTicks += amount > speeds[0] ? (int) speeds[0] : amount;
            if (self.idleTicks > speeds[1])
                self.idleTicks = speeds[1];
        }

        // With no change there is no animation or velocity update.
        if (self.idleTicks == oldIdle) {
            return;
        }

        if ((self.flags & 0x18) != 0) {
            self.flags &= ~0x18;
            if (self.kind == 4 || self.kind == 1)
                launchAt(this, 0, self.direction, animDir);
            else
                self.updateAnimation();
        } else if (oldIdle == 0 && self.idleTicks > 0) {
            if (self.kind == 4 || self.kind == 1)
                launchAt(this, 39, self.direction, -1);
            else
                self.updateAnimation();
        }
        if (self.dirty2 || self.kind == 4)
            return;

        updateVelocity();
    }

    public final void setDirection(int direction) {
        if (self.direction == direction) {
            return;
        }
        self.direction = (byte) direction;
        // The shift binds looser than the minus, so this is (256 - direction * 16) << 8. Direction
        // 2 gives 224 << 8 = 57344.
        self.angle = 256 - (self.direction << 4) << 8;
        // Velocity is recomputed only while moving.
        if (self.idleTicks > 0) {
            updateVelocity();
        }
        self.updateAnimation();
    }

    public final void reset() {
        this.autoMode = false;
        // These fields are static, so resetting one controller clears them for every controller.
        this.drawOffsetX = this.drawOffsetY = -1;
        this.aiLevel = 0;

        Game.effectOn = false;
        Game.mapReady = true;
        self.lifeTimer = getMaxSpeed();
        handleEvent(Game.models[self.modelId], self.posX, self.posY);
        resetStats();

        // Positions become 8-bit fixed point only here, after handleEvent has used the plain
        // values, so this step must stay after that call.
        self.posX = self.posX << 8;
        self.posY = self.posY << 8;
        self.boundCount = 1;

        this.mode = 0;
        setState(0);
        state[0] = 0;

        Game.spawnDone = true;

        self.anim = 0;
        self.slot = -1;
        speeds[1] = 1792;

        self.boundX1 = 0;
        self.boundY1 = 0;
        self.boundX2 = 0;
        this.self.boundY2 = 0;
        slots2 = new Actor[4];
    }

    public final void clearSlots() {
        for (byte i = 0; i < 4; i++)
            slots2[i] = null;
    }

    private void toggleSlot(Actor unit) {
        boolean placed = false;
        for (byte i = 0; i < 4; i++) {
            // A unit already held is cleared from its slot. It is then put in the first slot, in
            // slotOrder order, that was empty when checked, so it moves rather than leaves if such
            // a slot exists.
            if (slots2[slotOrder[i]] == unit) {
                slots2[slotOrder[i]] = null;
            } else if (slots2[slotOrder[i]] == null && !placed) {
                slots2[slotOrder[i]] = unit;
                unit.ctrl.facing2 = slotOrder[i];
                placed = true;
            }
        }
        // Offsets are recomputed only when the unit was placed.
        if (placed)
            unit.ctrl.computeOffsets();
    }

    private int countSlots() {
        int count = 0;
        // Before reset allocates the slots, the count is 0.
        if (slots2 == null)
            return 0;

        for (int i = 0; i < 4; i++) {
            if (slots2[i] != null)
                count++;
        }
        return count;
    }

    private boolean canReach(Actor unit) {
        if (blocked2) {
            return false;
        }
        Model model;
        Sprite sprite;
        if ((model = (sprite = self.sprite).model) == null) {
            return false;
        }

        short frameId = model.frameIds[sprite.animIndex];
        int frameIdx = model.getFrameIndex(sprite.animIndex, 0) & 0xFF;
        int pointCount = Game.tileCount = model.pointCount(frameIdx);
        int[] pts = pointCount <= 0 ? null : model.getPoints(frameIdx, Game.coordBuf);
        pointCount = Game.tileCount;
        // Points 2 to 5 (pts[4] to pts[11]) are read below, so fewer than 6 points means no test.
        if (pointCount < 6)
            return false;

        for (int p = 0; p < pointCount; p++) {
            // Points are scaled by 10/9 with integer division, so 18 becomes 20 and 9 becomes 10.
            pts[p << 1] = pts[p << 1] * 10 / 9;
            pts[(p << 1) + 1] = pts[(p << 1) + 1] * 10 / 9;
        }
        // Frame flag bit 1 mirrors the points in x, and bit 2 mirrors them in y.
        if ((model.frameFlags[frameId] & 1) == 1) {
            for (int p = 0; p < pointCount; p++)
                pts[p << 1] = -pts[p << 1];
        }
        if ((model.frameFlags[frameId] & 2) == 2) {
            for (int p = 0; p < pointCount; p++)
                pts[(p << 1) + 1] = -pts[(p << 1) + 1];
        }
        int octH;
        // Adding 128 before shifting rounds the fixed-point position to the nearest whole unit, so
        // 0x1280 gives 0x13. Each sampled tile must stand more than one level above the unit, and
        // its top three bits must be 224 or 32.
        int height0 = (octH = Game.tileFlags(Game.tileIndex((self.posX + 128 >> 8) + pts[4],
                (self.posY + 128 >> 8) + pts[5]))) & ~224;
        if (height0 <= unit.baseLevel + 1)
            return false;
        int subpixH;
        boolean tri0 = (subpixH = octH & 224) == 224 || subpixH == 32;
        if (!tri0)
            return false;
        int height1 = (subpixH = Game.tileFlags(Game.tileIndex((self.posX + 128 >> 8) + pts[6],
                (self.posY + 128 >> 8) + pts[7]))) & ~224;
        if (height1 <= unit.baseLevel + 1)
            return false;
        boolean tri1 = (subpixH &= 224) == 224 || subpixH == 32;
        if (!tri1)
            return false;
        int height2 = (subpixH = Game.tileFlags(Game.tileIndex((self.posX + 128 >> 8) + pts[8],
                (self.posY + 128 >> 8) + pts[9]))) & ~224;
        if (height2 <= unit.baseLevel + 1)
            return false;
        boolean tri2 = (subpixH &= 224) == 224 || subpixH == 32;
        if (!tri2)
            return false;
        int height3 = (subpixH = Game.tileFlags(Game.tileIndex((self.posX + 128 >> 8) + pts[10],
                (self.posY + 128 >> 8) + pts[11]))) & ~224;
        if (height3 <= unit.baseLevel + 1)
            return false;
        boolean tri3 = (subpixH &= 224) == 224 || subpixH == 32;
        if (!tri3)
            return false;

        // Midpoints are sampled only when the four corner heights differ. The centre tile is
        // always checked last.
        if (!(height0 == height1 && height0 == height2 && height0 == height3)) {
            int height4 = (subpixH = Game.tileFlags(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[4] >> 1), (self.posY + 128 >> 8) + (pts[5] >> 1))))
                    & ~0xE0;
            if (height4 <= unit.baseLevel + 1)
                return false;
            boolean tri4 = (subpixH &= 0xE0) == 224 || subpixH == 32;
            if (!tri4)
                return false;

            int height5 = (subpixH = Game.tileFlags(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[6] >> 1), (self.posY + 128 >> 8) + (pts[7] >> 1))))
                    & ~0xE0;
            if (height5 <= unit.baseLevel + 1)
                return false;
            boolean tri5 = (subpixH &= 0xE0) == 224 || subpixH == 32;
            if (!tri5)
                return false;

            int height6 = (subpixH = Game.tileFlags(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[8] >> 1), (self.posY + 128 >> 8) + (pts[9] >> 1))))
                    & ~0xE0;
            if (height6 <= unit.baseLevel + 1)
                return false;
            boolean tri6 = (subpixH &= 0xE0) == 224 || subpixH == 32;
            if (!tri6)
                return false;

            int height7 = (subpixH = Game.tileFlags(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[10] >> 1), (self.posY + 128 >> 8) + (pts[11] >> 1))))
                    & ~0xE0;
            if (height7 <= unit.baseLevel + 1)
                return false;
            boolean tri7 = (subpixH &= 0xE0) == 224 || subpixH == 32;
            if (!tri7)
                return false;
        }
        int heightC = (subpixH = Game.tileFlags(Game.tileIndex((self.posX + 128 >> 8),
                (self.posY + 128 >> 8)))) & ~224;
        if (heightC <= unit.baseLevel + 1)
            return false;
        boolean triC = (subpixH &= 224) == 224 || subpixH == 32;
        if (!triC)
            return false;
        return true;
    }

    public final void renderFrame() {
        Model model = self.sprite.model;
        // The frame and tag are reset before the pause check, so a paused frame still shows frame
        // 0.
        model.setAnimFrame(0);
        model.setTag(-1);
        if (Game.paused) {
            return;
        }

        if (mode == 6) {
            return;
        }
        if (Game.chasing && Game.mapType != 10) {
            int tile = Game.tileIndex((self.posX + 128 >> 8), (self.posY + 128 >> 8));
            // Tiles whose top three bits equal 64 stop drawing for this frame while chasing.
            boolean flag = (Game.tileFlags(tile) & 0xE0) == 64;
            if (flag) {
                return;
            }
            launchAt(this, 17, self.direction, -1);
        }

        Sprite sprite = self.sprite;
        sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.ANIMATION_FRAMES[0][13];
        sprite.screenY = (self.posY + 128 >> 8) - Sprite.getFrameHeight();
        model = self.sprite.model;
        model.setAnimFrame(0);
        if (Game.effectOn && Game.effectActive && Game.stage != 30) {
            model = Game.spriteModels[17];
            int effectId = Game.effectId;
            int frame = Game.frameTick % model.frameCount(effectId);
            model.drawModel(Game.gfx, effectId, frame, self.sprite.screenX,
                    self.sprite.screenY, 0);
            if (Game.effectId == 0xC) {
                model = Game.models[2];
                model.setAnimFrame(1);
                Game.drawLabel(Game.models[2], Game.text(0x114A),
                        self.sprite.screenX, self.sprite.screenY - 85, 3);
            }
        }
        if (self == null || Game.pendingEvent != -1
                && Game.gameState == 382
                && (Game.menuState == 0 || Game.menuState == 1)) {
            model = Game.spriteModels[16];
            model.drawModel(Game.gfx, 1, 0x03,
                    self.sprite.screenX, self.sprite.screenY, 0);
        }
        boolean reachable = Actor.isReachable(this.self);
        if (reachable && self.baseLevel != -1 && mode != 3) {
            model = self.sprite.model;
            int frame = model.animLength - 1;

            model.setAnimFrame(frame);
            // The first reachable frame only sets aimFlag and returns, so nothing below is drawn
            // that frame.
            if (!aimFlag) {
                aimFlag = true;
                return;
            }
        }

        if ((this.self.flags & 0x400) == 1024 && !self.isSmall) {
            if (idleTicks > 1000) {
                self.flags &= ~0x400;
                Game.lastHitResult = 1;
            } else
                launchAt(this, 17, self.direction, 1);
        }

        if ((mode != 2 && !reachable)
                || Actor.seqToIndex(self) == 5) {
            int offsetX = 0;
            if (mode == 7 && state[17] == 3) {
                if (target.posX < self.posX)
                    offsetX = -speedTable[(state[17] + 1) * stride + 2];
                else
                    offsetX = speedTable[(state[17] + 1) * stride + 2];
            }
            if (mode == 3) {
                int drop;
                // Below half progress the whole drop is used; from half on it is scaled by
                // progress / 65536. With progress 49152 and a drop of 8, that gives 6.
                if (progress < 32768)
                    drop = self.baseLevel - this.dropTimer;
                else
                    drop = progress * (self.baseLevel - dropTimer) / 65536;

                int iconSize;
                // A drop of 6 or more gives the large icon, 1 to 5 the medium one, and 0 or less
                // the small one.
                if (drop >= 6)
                    iconSize = 2;
                else if (drop > 0)
                    iconSize = 1;
                else
                    iconSize = 0;
                if (this.clampedDrop) {
                    drawTargetIcon((self.posX + 128 >> 8)
                            - Sprite.ANIMATION_FRAMES[0][13] + offsetX,
                            anchorY3 + deltaY - Sprite.getFrameHeight(), this,
                            iconSize);
                } else if (this.pounceHit) {
                    int tile = Game.tileIndex(
                            (self.posX + 128 >> 8), (self.posY + 128 >> 8));
                    int ground;
                    // Ground is kept no higher than the unit's own level, so fall is never
                    // negative.
                    if ((ground = Game.tileFlags(tile) & ~0xE0) > self.baseLevel) {
                        ground = self.baseLevel;
                    }
                    int fall;
                    if ((fall = this.self.baseLevel - ground) > 6) {
                        fall = 6;
                    }
                    // Each level of fall lowers the icon 8 pixels, so the capped fall of 6 puts it
                    // 48 pixels below the unit.
                    drop = (self.posY + 128 >> 8) + (fall << 4) / 2;
                    if (fall >= 6) {
                        iconSize = 2;
                    } else if (fall > 0) {
                        iconSize = 1;
                    } else {
                        iconSize = 0;
                    }
                    drawTargetIcon((self.posX + 128 >> 8)
                            - Sprite.ANIMATION_FRAMES[0][13] + offsetX,
                            drop - Sprite.getFrameHeight(), this, iconSize);
                } else {
                    drawTargetIcon((self.posX + 128 >> 8)
                            - Sprite.ANIMATION_FRAMES[0][13] + offsetX,
                            (self.posY + 128 >> 8)
                                    - Sprite.getFrameHeight(), this, iconSize);
                }
            } else if (mode != 12
                    && mode != 13
                    && Actor.seqToIndex(self) != 192) {
                drawTargetIcon((self.posX + 128 >> 8)
                        - Sprite.ANIMATION_FRAMES[0][13] + offsetX, (self.posY + 128 >> 8)
                        - Sprite.getFrameHeight(), this, 0);
            }
        }
        if (reachable && self.baseLevel != -1) {
            int posX = self.posX;
            int posY = self.posY;
            int x = (posX + 128 >> 8) - Sprite.ANIMATION_FRAMES[0][13];
            // frameTick & 3 bobs the marker by 0 to 3 pixels.
            int y = (posY + 128 >> 8)
                    - Sprite.getFrameHeight()
                    + (Game.frameTick & 3);
            Game.gfx.setColor(0xFFFFFF);
            int[] xPoints = {x - 8, x + 8, x};
            int[] yPoints = {y, y, y + 8};
            Game.fillPoly(Game.gfx, xPoints[0], yPoints[0], xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
            Game.gfx.setColor(0x3C1359);
            Actor.drawTriangle(xPoints[0], yPoints[0],
                    xPoints[1], yPoints[1],
                    xPoints[2], yPoints[2]);
        }
        self.sprite.update();
        // In mode 11, carriedItem must be set.
        if (mode == 11 && carriedItem.kind == 3
                && attackProgress >= 12800) {
            showMessage(Game.text(0x10A9));
        }
        if (Actor.seqToIndex(self) == 0xBE
                || Actor.seqToIndex(self) == 0xBF) {
            model = Game.spriteModels[17];
            int frame = Game.frameTick % model.frameCount(0x14);
            if (Actor.seqToIndex(self) == 0xBE) {
                model.drawModel(Game.gfx, 0x14, frame, self.sprite.screenX,
                        self.sprite.screenY, 0x0);
            } else {
                model.drawModel(Game.gfx, 0x14, frame, self.sprite.screenX,
                        self.sprite.screenY, 0x1);
            }
        }
        self.updateBounds();
        if (mode != 3 && mode != 12 && !reachable) {
            model = self.sprite.model;
            if (self.sprite.animIndex != -1) {
                int frame = model.getFrameIndex(self.sprite.animIndex, self.sprite.animPos);
                self.draw(model);
                self.computeBounds(model, frame,
                        model.pointCountAt(self.sprite.animIndex,
                                self.sprite.animPos));
            }
        }

        UnitController ctrl = this;
        switch (ctrl.mode) {
            case 4:
            case 5:
                model = ctrl.self.sprite.model;
                int frame = model.getFrameIndex(ctrl.self.sprite.animIndex,
                        ctrl.self.sprite.animPos);
                int subPtCount = Game.tileCount = model.pointCount(frame);
                int[] subPts = subPtCount <= 0 ? null : model.getPoints(frame,
                        Game.coordBuf);
                subPtCount = Game.tileCount;
                if (subPtCount < 2) {
                    ctrl.lastAnimFrame = -1;
                } else {
                    // Particles spawn only when the animation frame changes, not on every call.
                    if (frame != ctrl.lastAnimFrame) {
                        ctrl.lastAnimFrame = frame;

                        for (int p = 0; p < subPtCount; p++) {
                            subPts[p << 1] += (ctrl.self.posX + 128 >> 8);
                            subPts[(p << 1) + 1] += (ctrl.self.posY + 128 >> 8);
                        }

                        int spawnX = subPts[2];
                        int spawnY = subPts[3];
                        int floorY = subPts[1];
                        byte direction = ctrl.self.direction;
                        if (grid != null) {
                            // grid is a ring buffer. Once full, new particles overwrite the
                            // oldest.
                            if (counter >= grid.length) {
                                counter %= grid.length;
                            }

                            if (grid[counter] == null) {
                                grid[counter] = new int[7];
                            }

                            grid[counter][0] = spawnX;
                            grid[counter][1] = spawnY;
                            // Both speeds are negated so particles start up and to the left, in
                            // 1/256-pixel units.
                            grid[counter][2] = Game.randRange(256, 512);
                            grid[counter][3] = Game.randRange(512, 700);
                            grid[counter][2] = -grid[counter][2];
                            grid[counter][3] = -grid[counter][3];
                            grid[counter][4] = spawnX
                                    - (ctrl.self.posX + 128 >> 8);
                            grid[counter][5] = spawnY
                                    - (ctrl.self.posY + 128 >> 8);
                            grid[counter][6] = floorY;
                            // Direction 2 mirrors the particle about the unit. A unit at 100 with
                            // spawn 110 puts it at 90 and flips its x speed.
                            if (direction == 2) {
                                grid[counter][0] -= 2 * grid[counter][4];
                                grid[counter][2] = -grid[counter][2];
                            }
                            counter++;
                        }
                    }
                }
        }

        for (int p = 0; p < grid.length; p++) {
            if (grid[p] != null) {
                int velX = grid[p][2];
                int velY = grid[p][3];
                // Speeds are rounded from 1/256 pixels. Adding 256 below is a pull of one pixel
                // per tick downward.
                grid[p][0] += velX + 128 >> 8;
                grid[p][1] += velY + 128 >> 8;
                grid[p][3] += 256;
                if (grid[p][1] >= grid[p][6]) {
                    grid[p][1] = grid[p][6];
                    // On landing the vertical speed is reversed and cut to a third, and the
                    // particle is dropped once that leaves 512 or less. For example, 1200 becomes
                    // -400 and the particle goes.
                    grid[p][3] = -grid[p][3] / 3;
                    if (Math.abs(grid[p][3]) <= 512) {
                        if (grid != null && grid[p] != null) {
                            grid[p] = null;
                        }
                    }
                }
            }
        }

        Game.gfx.setColor(0xFEB121);

        for (int p = 0; p < grid.length; p++) {
            if (grid[p] != null) {
                int x = grid[p][0] - 1
                        - Sprite.ANIMATION_FRAMES[0][13];
                int y = grid[p][1] - 1 - Sprite.getFrameHeight();
                // Alternating 2x1 and 1x2 dots each tick makes the particles flicker.
                if ((Game.frameTick & 1) == 0) {
                    Game.gfx.fillRect(x, y, 2, 1);
                } else {
                    Game.gfx.fillRect(x, y, 1, 2);
                }
            }
        }
    }

    public static void releaseUnit(Actor unit) {
        boolean flagged = (unit.flags & 0x800) != 0;
        Game.setScreen(1, 21, false);
        // The unit is read for the effect and the camera before recycle, which must stay after
        // these reads.
        Game.startEffect(unit.sprite.animIndex, unit.ctrl.speeds[2], flagged);

        Game.hud.setPanel(14, 1);
        Game.camX = (unit.posX + 128 >> 8);
        Game.camY = (unit.posY + 128 >> 8);

        // Only units with a spawnX of 0 or more are removed from the game.
        if (unit.spawnX >= 0) {
            Game.removeUnit(unit);
        }
        unit.recycle();

        if (Game.gameState == 348
                && Game.selectedUnit == unit) {
            Game.selectedUnit = null;
            Game.clearSelection();
        }
    }

}
