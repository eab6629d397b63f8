final class UnitController implements ScreenMetrics {
    private int lastTileX;
    private int lastTileY;
    int comboCount = 0;
    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    public Actor target;
    public Actor target2;
    public Actor self;
    public int currentTile;
    public static Actor pendingTarget = null;
    public static Actor aimPoint = null;
    static Actor focusCar = null;
    public static short[] movementRanges;
    int carState = 3;
    private static int anchorX;
    private static int anchorY;
    private static Sprite ghostSprite = new Sprite();
    public int actionPhase = 0;
    private Actor followTarget;
    static int aiLevel;
    static boolean canAttackFlag = false;
    private static boolean noInteraction = false;
    static boolean enabled = true;
    private static Sprite bufA = new Sprite();
    private static Sprite bufB = new Sprite();
    static int attackStage = -1;
    static int raceTime = 0;
    private static boolean attackReady = false;
    static Actor leader;
    static int boost;
    private static int rangeX = 24576;
    private static int rangeY = 24576;
    private boolean actionPending = false;
    private static Actor[] cars = null;
    private static int bufferCount = 0;
    static Sprite[] slots = new Sprite[32];
    boolean blocked2;
    Actor pendingUnit;
    Actor nextTarget;
    private static int bestAngle;
    private static PathFinder pathFinder;
    private Actor prevTarget;
    static boolean debugDraw;
    public static int mode = 0;
    public static int energy;
    public static boolean attackPending = false;
    private static int[][] grid;
    public Actor anchor;
    static short[][] attackTable = new short[15][9];

    final boolean moveTo(Actor actor, boolean flip) {
        // A kind-1 controller releases the held car here when actor is in state 11 with energy
        // left, or in state 13.
        if (self.kind == 1 && (actor.ctrl.carState == 11 && energy > 0 || actor.ctrl.carState == 13)) {
            // State 13 at attack stage 0 drops the held actor where it is, using commitMove's
            // free-spot search instead of the anchor.
            if (actor.ctrl.carState == 13 && attackStage == 0) {
                Game.heldActor.ctrl.commitMove();
                attackPending = false;
                attackStage = -1;
                return true;
            }
            if (!canAttackFlag && !noInteraction) {
                return false;
            }
            // The chained assignment zeroes velX, velY and comboCount together.
            focusCar.ctrl.comboCount = (focusCar.velY = (focusCar.velX = 0));
            focusCar.idleTicks = 0;
            attackPending = true;
            if (self.kind == 1 && focusCar != null && focusCar.ctrl.isMoving()) {
                Game.triggerEvent(1, 22, false);
            }
            return true;
        }
        canAttackFlag = false;
        if (Game.inputLocked) {
            return false;
        }
        // A kind-1 controller cannot move onto an actor that still has idle ticks, and it reports
        // aiLevel 2 for this.
        if (self.kind == 1 && actor.idleTicks > 0) {
            aiLevel = 2;
            return false;
        }
        aiLevel = 0;
        if (actor == Game.player && self.kind == 1) {
            if (Game.heldActor == null) {
                debugDraw = false;
                return true;
            }
            Game.heldActor.homeX = focusCar.posX;
            Game.heldActor.homeY = focusCar.posY;
            Game.heldActor.homeThreat = focusCar.homeThreat;
            Game.heldActor.baseLevel = focusCar.baseLevel;
            Game.heldActor.ctrl.currentTile = focusCar.ctrl.currentTile;
            if (!computeAnchor(focusCar, flip)) {
                return false;
            }
            // Anchor offsets are whole units, so << 8 turns them into 8.8 fixed-point positions.
            Game.heldActor.posX = focusCar.posX + (anchorX << 8);
            Game.heldActor.posY = focusCar.posY + (anchorY << 8);
            mode = 0;
            Actor.updateBounds(Game.heldActor);
            Game.heldActor.baseLevel = Game.player.baseLevel;
            final Actor blocker = Actor.findCollision(Game.heldActor, Actor.headObject, true, true);
            // Adding 128 before >> 8 rounds the fixed-point position to the nearest whole unit.
            final int destTile = Game.tileAt(Game.cellIndex((Game.heldActor.posX + 128) >> 8, (Game.heldActor.posY + 128) >> 8));
            final int sourceTile = Game.tileAt(Game.cellIndex((focusCar.posX + 128) >> 8, (focusCar.posY + 128) >> 8));
            // A stunned drop needs a class-0 destination, a class-0x40 source, a rise of at most 2
            // levels and a reachable cell. Otherwise the release fails with mode 6.
            if (actor.ctrl.isStunned() && !noInteraction && ((destTile & 0xE0) != 0 || (sourceTile & 0xE0) != 64
                    || (destTile & ~0xE0) - focusCar.baseLevel > 2
                    || !actor.ctrl.isReachable((Game.heldActor.posX + 128) >> 8, (Game.heldActor.posY + 128) >> 8))) {
                mode = 6;
                return false;
            }
            // Only a normal drop tries the mirrored side when the spot is blocked, and it fails if
            // both sides are blocked.
            if (!actor.ctrl.isStunned() && actor.ctrl.carState != 11 && actor.ctrl.carState != 13 && !noInteraction && (Actor.tryMove(Game.heldActor, true) || (blocker != null && blocker != Game.player))) {
                // retry on the other side
                computeAnchor(focusCar, !flip);
                Game.heldActor.posX = focusCar.posX + (anchorX << 8);
                Game.heldActor.posY = focusCar.posY + (anchorY << 8);
                Actor.updateBounds(Game.heldActor);
                final Actor retryBlocker = Actor.findCollision(Game.heldActor, Actor.headObject, true, true);
                if (Actor.tryMove(Game.heldActor, true) || (retryBlocker != null && retryBlocker != Game.player)) {
                    mode = 6;
                    return false;
                }
            }
            mode = 6;
            Game.heldActor.ctrl.setState(0);
            if (actor.ctrl.carState != 11 && actor.ctrl.carState != 13 && !actor.ctrl.isStunned()) {
                Game.player.baseLevel = focusCar.baseLevel;
            }
            else {
                // In states 11 and 13, or when stunned, the player takes the destination tile's
                // level instead of the car's.
                Game.player.baseLevel = destTile & ~0xE0;
            }
            final Sprite playerSprite = Game.player.sprite;
            final int spriteX = (Game.player.posX + 128 >> 8) - Sprite.frameData[0][13];
            final int spriteY = (Game.player.posY + 128 >> 8) - Sprite.originY();
            playerSprite.drawX = spriteX;
            playerSprite.drawY = spriteY;
            if (Game.activeScript != -1) {
                // Followers in state[3] == 2 that are bound to this car and carry flag 0x1000 are
                // placed beside it first, and then sent after the player with order 3.
                for (Actor headObject = Actor.headObject; headObject != null; headObject = headObject.next) {
                    if (headObject.ctrl != null && headObject.ctrl.state[3] == 2) {
                        if (headObject.ctrl.target == focusCar && (headObject.flags & 0x1000) == 0x1000) {
                            headObject.ctrl.moveTo(focusCar, false);
                            headObject.ctrl.setOrder(3, Game.player);
                        }
                    }
                }
            }
            focusCar.flags &= -6291457;
            focusCar.ctrl.comboCount = (focusCar.velY = (focusCar.velX = 0));
            focusCar.idleTicks = 0;
            focusCar.ctrl.updateVelocity();
            if (focusCar.ctrl.isMoving()) {
                Game.triggerEvent(1, 22, false);
            }
            // The car and held actor are cleared only after their last use above.
            focusCar = null;
            Game.heldActor = null;
            this.target2 = null;
            Game.needsRedraw = true;
            Game.cameraDelay = 500;
            Game.cameraTarget = -1;
            // Scripts of type 4 or 5 end as soon as the car is released.
            if (Game.activeScript >= 0 && (Game.scriptType(Game.activeScript) == 5 || Game.scriptType(Game.activeScript) == 4)) {
                Game.endScript();
                Game.activeScript = -1;
            }
            Game.refreshHud();
            debugDraw = false;
            return true;
        }
        else {
            if (!computeAnchor(actor, flip)) {
                return false;
            }
            this.self.posX = actor.posX + (anchorX << 8);
            this.self.posY = actor.posY + (anchorY << 8);
            int tile = Game.tileAt(Game.cellIndex((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8));
            int level = tile & ~0xE0;
            // Tiles that ignore height take the actor's level, so they never force the mirrored
            // retry.
            if (Game.ignoresHeight(tile)) {
                level = actor.baseLevel;
            }
            // A spot higher than the actor is rejected, then the mirrored side is tried, and if
            // that is higher as well the move fails.
            if (level > actor.baseLevel) {
                // retry on the other side
                computeAnchor(actor, !flip);
                this.self.posX = actor.posX + (anchorX << 8);
                this.self.posY = actor.posY + (anchorY << 8);
                level = (tile = Game.tileAt(Game.cellIndex((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8))) & ~0xE0;
                if (Game.ignoresHeight(tile)) {
                    level = actor.baseLevel;
                }
                if (level > actor.baseLevel) {
                    return false;
                }
            }
            final Sprite selfSprite = this.self.sprite;
            selfSprite.drawX = (this.self.posX + 128) >> 8;
            selfSprite.drawY = (this.self.posY + 128) >> 8;
            if (actor.ctrl.carState != 11 && actor.ctrl.carState != 13 && !actor.ctrl.isStunned()) {
                this.self.baseLevel = actor.baseLevel;
            }
            else {
                this.self.baseLevel = level;
            }
            this.target2 = null;
            // The moved unit waits speeds[1] ticks before acting.
            this.self.idleTicks = this.speeds[1];
            debugDraw = false;
            return true;
        }
    }
    
    private boolean canAttack(Actor actor, boolean flip) {
        if ((this.self.kind == 1 && actor.idleTicks > 0) || !enabled) {
            return false;
        }
        if (this.blocked2) {
            return false;
        }
        // Stage 4 of state 13 skips the energy, input-lock and position checks.
        if (this.carState == 13 && attackStage == 4) {
            return true;
        }
        // Acting on an actor in state 11 or 13 needs an energy of at least 140.
        if (energy < 140 && (actor.ctrl.carState == 11 || actor.ctrl.carState == 13)) {
            return false;
        }
        if (Game.inputLocked) {
            return false;
        }
        // Only the player can yield true, and only while stunned on a class-0 tile at most 2
        // levels above the car.
        if (actor == Game.player) {
            final int sourceTile = Game.tileAt(Game.cellIndex((focusCar.posX + 128) >> 8, (focusCar.posY + 128) >> 8));
            if (this.isStunned() && (sourceTile & 0xE0) != 0x40) {
                return false;
            }
            if (!computeAnchor(focusCar, flip)) {
                return false;
            }
            final int destX = focusCar.posX + (anchorX << 8);
            final int destY = focusCar.posY + (anchorY << 8);
            if (this.isStunned() && !this.isReachable((destX + 128) >> 8, (destY + 128) >> 8)) {
                return false;
            }
            final int destTile = Game.tileAt(Game.cellIndex((destX + 128) >> 8, (destY + 128) >> 8));
            if (this.isStunned() && (destTile & 0xE0) == 0x0 && (destTile & ~0xE0) - focusCar.baseLevel < 3) {
                return true;
            }
        }
        return false;
    }
    
    final void finishTurn() {
        Actor actor = null;
        for (Actor headObject = Actor.headObject; headObject != null; headObject = headObject.next) {
            // Followers bound to this unit are placed beside it and resume their stored order in
            // state[4].
            if (headObject.ctrl != null && headObject.ctrl.state[3] == 2 && headObject.ctrl.target == this.self) {
                headObject.ctrl.moveTo(this.self, false);
                actor = headObject;
                headObject.ctrl.setOrder(headObject.ctrl.state[4], Game.player);
            }
        }
        // A body spawns only when no follower took the spot. Units with flag 0x20 leave a special
        // body with order 9, and the others leave a body with order 7.
        if (actor == null) {
            Actor body;
            if ((this.self.flags & 0x20) != 0x0) {
                body = Game.spawnSpecialBody(this.self.posX, this.self.posY, true);
                body.ctrl.setOrder(9, Game.player);
            }
            else {
                // The random roll applies only when the unit was neither attacking nor defending.
                // In those cases the facing and ordinal come from state[21] and state[22].
                body = Game.spawnBody(this.self.posX, this.self.posY, false, !this.isAttacking() && !this.isDefending() ? Game.randomInt(0, 2) == 0 : false);
                if (this.isAttacking() || this.isDefending()) {
                    body.facing = this.state[21];
                    body.ordinal = this.state[22];
                }
                body.ctrl.setOrder(7, Game.player);
            }
            body.ctrl.canFlee = true;
            ++Game.bodyCount;
            body.ctrl.moveTo(this.self, false);
            body.idleTicks = 0;
            body.ctrl.updateVelocity();
            body.baseLevel = this.self.baseLevel;
        }
        this.self.kind = 2;
        // livingCount is clamped at 0 so repeated deaths cannot drive it negative.
        if (--Game.livingCount < 0) {
            Game.livingCount = 0;
        }
    }
    
    private void handleCommand(final int command, final Actor source) {
        switch (command & 0xFF) {
            case 6: {
                // The low byte is the command code 6. For example, command 0x0A06 gives
                // (2566*728+128)>>16 = 28 damage.
                this.applyDamage((command * 728 + 128 >> 8 >> 8) & 0xFF, false);
                this.actionPhase = 2;
                if (Game.activeScript != -1 && Game.scriptStep == 345 && !Game.stepDone && source == Game.player && this.self == Game.scriptActor) {
                    Game.pendingEventId = 5713;
                    Game.advanceScript();
                }
                // A kind-3 unit that is idle, unflagged and slotless ends its turn here and skips
                // the hit notice.
                if (this.self.kind == 3 && this.state[3] == 0 && (this.self.flags & 0x800) == 0x0 && this.self.slot == -1) {
                    this.finishTurn();
                    return;
                }
                if ((this.self.flags & 0x800) != 0x0) {
                    Game.notifyHit(this.self, command);
                }
                return;
            }
            case 7: {
                if ((this.self.flags & 0x800) != 0x0 && Game.scriptStep != 371) {
                    if (Game.activeScript != -1 && Game.scriptStep == 347) {
                        Game.advanceScript();
                    }
                    Game.notifyHit(this.self, command);
                }
                this.die();
                return;
            }
            case 9: {
                if (Game.damageDisabled) {
                    return;
                }
                // The damage sits in bits 8-15. For example, 0x1409 deals 20.
                this.applyDamage(command >> 8 & 0xFF, false);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * attackStage -1 means no attack is under way.
     */
    public static void resetAttackState() {
        attackStage = -1;
        raceTime = 0;
        attackReady = false;
        leader = null;
    }
    
    private static int getHitChance() {
        if (attackStage >= 4) {
            // Past stage 4 the chance falls with raceTime. For example, 3000 gives 85 and 6000
            // gives 70.
            return 100 - 30 * raceTime / 6000;
        }
        return 100;
    }
    
    private static boolean findRangeLimit(final boolean forward) {
        final int posX = focusCar.posX;
        final int posY = focusCar.posY;
        boolean shifted = false;
        int tile = Game.tileAt(Game.cellIndex((posX + 128) >> 8, (posY + 128) >> 8));
        boost = 0;
        // 4096 is 16 whole units in 8.8 fixed point, and the sign picks the search direction.
        int step = 4096;
        if (!forward) {
            step = -4096;
        }
        // step along y until the tile is no longer a wall
        for (; (tile & ~0xE0) >= 31; tile = Game.tileAt(Game.cellIndex((posX + 128) >> 8, (posY + boost + 128) >> 8))) {
            shifted = true;
            boost += step;
            if ((posY + boost) / step + 128 >> 8 > Game.mapHeight) {
                return false;
            }
        }
        if (shifted) {
            // After leaving a wall, the result goes half a step (8 units) further so the position
            // is not left on the wall's edge. boost keeps the fixed-point offset for the caller.
            boost += step >> 1;
        }
        return true;
    }
    
    private boolean commitMove() {
        if (Game.heldActor == null) {
            debugDraw = false;
            return true;
        }
        Game.heldActor.homeX = focusCar.posX;
        Game.heldActor.homeY = focusCar.posY;
        Game.heldActor.homeThreat = focusCar.homeThreat;
        Game.heldActor.baseLevel = focusCar.baseLevel;
        Game.heldActor.ctrl.currentTile = focusCar.ctrl.currentTile;
        Game.heldActor.posX = focusCar.posX;
        Game.heldActor.posY = focusCar.posY;
        final Sprite sprite = focusCar.sprite;
        final Model model = sprite.model;
        final int frame = model.frameFor(sprite.animId, sprite.frameId);
        final int[] hitbox = (Game.activeHitboxCount = model.hitboxCount(frame)) <= 0 ? null : model.hitbox(frame, Game.collisionBuffer);
        boolean foundFreeSpot;
        if (hitbox != null) {
            final short spriteIndex = model.frameSprites[sprite.animId];
            final byte offsetX = model.offsetsX[spriteIndex];
            final byte offsetY = model.offsetsY[spriteIndex];
            // Only entries 0-3 and 14-17 are shifted and mirrored, because isOffsetBlocked reads
            // exactly these for indices 0, 1, 7 and 8.
            hitbox[0] += offsetX;
            hitbox[1] += offsetY;
            hitbox[2] += offsetX;
            hitbox[3] += offsetY;
            hitbox[14] += offsetX;
            hitbox[15] += offsetY;
            hitbox[16] += offsetX;
            hitbox[17] += offsetY;
            if ((model.flipFlags[spriteIndex] & 0x1) == 0x1) {
                hitbox[0] = -hitbox[0];
                hitbox[2] = -hitbox[2];
                hitbox[14] = -hitbox[14];
                hitbox[16] = -hitbox[16];
            }
            // the first unblocked offset is left in anchorX/anchorY
            foundFreeSpot = !isOffsetBlocked(-1, hitbox) || !isOffsetBlocked(0, hitbox) || !isOffsetBlocked(1, hitbox)
                    || !isOffsetBlocked(7, hitbox) || !isOffsetBlocked(8, hitbox);
        }
        else {
            foundFreeSpot = false;
        }
        if (foundFreeSpot) {
            Game.heldActor.posX += anchorX << 8;
            Game.heldActor.posY += anchorY << 8;
        }
        mode = 0;
        Game.heldActor.baseLevel = Game.player.baseLevel;
        final int tile = Game.tileAt(Game.cellIndex((Game.heldActor.posX + 128) >> 8, (Game.heldActor.posY + 128) >> 8));
        mode = 6;
        Game.heldActor.ctrl.setState(0);
        Game.player.baseLevel = (tile & ~0xE0);
        final Sprite playerSprite = Game.player.sprite;
        final int spriteX = (Game.player.posX + 128 >> 8) - Sprite.frameData[0][13];
        final int spriteY = (Game.player.posY + 128 >> 8) - Sprite.originY();
        playerSprite.drawX = spriteX;
        playerSprite.drawY = spriteY;
        // -6291457 is ~0x600000, so this clears bits 21 and 22 of the flags and leaves the rest.
        focusCar.flags &= -6291457;
        focusCar.ctrl.comboCount = (focusCar.velY = (focusCar.velX = 0));
        focusCar.idleTicks = 0;
        focusCar.ctrl.updateVelocity();
        focusCar = null;
        Game.heldActor = null;
        this.target2 = null;
        Game.needsRedraw = true;
        Game.cameraDelay = 500;
        Game.cameraTarget = -1;
        Game.refreshHud();
        debugDraw = false;
        // Dropping onto a tile of class 0x40 immediately makes the player run action 7.
        if ((tile & 0xE0) == 0x40) {
            Game.player.ctrl.dispatchAction(7, (Actor) null);
        }
        return true;
    }
    
    /**
     * Moves the held actor by the chosen offset, tests it and then puts posX/posY back. The offset
     * it tried stays in anchorX/anchorY so the caller can apply it. Index -1 tests the current
     * spot with a zero offset, and index i reads offsets[2i] and offsets[2i+1].
     */
    private static boolean isOffsetBlocked(final int offsetIndex, final int[] offsets) {
        final int posX = Game.heldActor.posX;
        final int posY = Game.heldActor.posY;
        if (offsetIndex >= 0) {
            anchorX = offsets[offsetIndex << 1];
            anchorY = offsets[(offsetIndex << 1) + 1];
        }
        else {
            anchorX = 0;
            anchorY = 0;
        }
        Game.heldActor.posX += anchorX << 8;
        Game.heldActor.posY += anchorY << 8;
        final int level = Game.tileAt(Game.cellIndex((Game.heldActor.posX + 128) >> 8, (Game.heldActor.posY + 128) >> 8)) & ~0xE0;
        Actor.updateBounds(Game.heldActor);
        // A spot counts as blocked only when it is a wall (level 31 or more) or overlaps an actor,
        // and its level also equals the held actor's base level.
        final boolean blocked = (level >= 31 || Actor.findCollision(Game.heldActor, Actor.headObject, true, true) != null) && level == Game.heldActor.baseLevel;
        Game.heldActor.posX = posX;
        Game.heldActor.posY = posY;
        return blocked;
    }
    
    private static void setFrame(final Actor actor, final int base, final int frame, final boolean withShadow) {
        // This folds 16 directions into 4 quadrants, with +2 centring each quadrant. For example,
        // direction 14 gives 0 and direction 2 gives 1.
        final int dir = (actor.direction + 2) % 16 >> 2;
        bufA.setAnim(base + dir, frame);
        if (withShadow) {
            bufB.setAnim(base + 20 + dir, frame);
            return;
        }
        // Without a shadow the second sprite always shows animation 136, whatever the direction.
        bufB.setAnim(136, frame);
    }
    
    static int computeAngle2(final int n, final int n2) {
        // Adding 1 to |n2| keeps both divisors positive, so n = n2 = 0 cannot divide by zero.
        final int n3 = 1 + Math.abs(n2);
        int n4;
        if (n >= 0) {
            n4 = 201 - 201 * (n - n3) / (n + n3);
        }
        else {
            n4 = 603 - 201 * (n + n3) / (n3 - n);
        }
        if (n2 < 0) {
            n4 = -n4;
        }
        // n4 runs from -804 to 804 with 804 meaning a half turn, so this scales it to a 16-bit
        // angle (804 becomes 32768) and the mask wraps negatives. For example, n = 1 and n2 = 0
        // give n4 = 201, which becomes 8192, an eighth of a turn.
        return (n4 << 15) / 804 & 0xFFFF;
    }
    
    static void clearCache() {
    }
    
    private static int getSpriteBase(final Actor actor) {
        int n = 8;
        if (actor.ctrl.state[0] == 3) {
            n = 43;
        }
        else if (actor.ctrl.state[0] == 4) {
            n = 48;
        }
        else if (actor.ctrl.state[0] == 5) {
            n = 53;
        }
        else if (actor.ctrl.state[0] == 6) {
            n = 58;
        }
        else if (actor.ctrl.state[0] == 7) {
            n = 63;
        }
        else if (actor.ctrl.state[0] == 8) {
            n = 68;
        }
        else if (actor.ctrl.state[0] == 0 || actor.ctrl.state[0] == 9) {
            n = 73;
        }
        return n;
    }
    
    /**
     * The bases here are one above those in getSpriteBase for the same state[0]. Adding the
     * direction to the target picks the frame, and 39 means no aim.
     */
    private static int getAnimIndex(final Actor actor) {
        if (!actor.ctrl.actionPending) {
            return 39;
        }
        Actor actor2 = actor.ctrl.target;
        // The player aims at target2, while other units aim at target.
        if (actor == Game.player) {
            actor2 = actor.ctrl.target2;
        }
        if (actor2 == null) {
            return 39;
        }
        int n = 9;
        if (actor.ctrl.state[0] == 3) {
            n = 44;
        }
        else if (actor.ctrl.state[0] == 4) {
            n = 49;
        }
        else if (actor.ctrl.state[0] == 5) {
            n = 54;
        }
        else if (actor.ctrl.state[0] == 6) {
            n = 59;
        }
        else if (actor.ctrl.state[0] == 7) {
            n = 64;
        }
        else if (actor.ctrl.state[0] == 8) {
            n = 69;
        }
        else if (actor.ctrl.state[0] == 0 || actor.ctrl.state[0] == 9) {
            n = 74;
        }
        return n + actor.ctrl.directionTo(actor2.posX, actor2.posY);
    }
    
    /**
     * This sets actionPending when an attacker aiming at actor has high cover within 3 cells of
     * its target. Failing that, it also sets it when a kind-2 or kind-3 unit within range sees
     * actor.
     */
    private void markTargets(final Actor actor) {
        this.actionPending = false;
        clearBuffer();
        for (Actor actor2 = Actor.headObject; actor2 != null; actor2 = actor2.next) {
            if (actor2.kind != 4) {
                continue;
            }
            // Off-screen attackers still count when their squared distance in whole units is
            // within screenArea.
            if (!Game.isOnScreen(actor2.posX, actor2.posY)) {
                final int dx = (actor2.posX + 128 >> 8) - (actor.posX + 128 >> 8);
                final int dy = (actor2.posY + 128 >> 8) - (actor.posY + 128 >> 8);
                if (Math.abs(dx) * Math.abs(dx) + Math.abs(dy) * Math.abs(dy) > ScreenMetrics.screenArea) {
                    continue;
                }
            }
            if (actor2.ctrl.target != actor) {
                continue;
            }
            if (actor2.ctrl.isActiveState(true)) {
                addSprite(actor2);
            }
        }
        if (bufferCount <= 0) {
            return;
        }
        for (int i = 0; i < bufferCount; ++i) {
            final UnitController ctrl = cars[i].ctrl;
            final int targetX = ctrl.target.posX + 128 >> 8;
            final int targetY = ctrl.target.posY + 128 >> 8;
            final int width = Game.mapWidth;
            // Columns are clamped to [0, width-1] so the line stepper starts and ends inside the
            // map.
            int selfColumn = (ctrl.self.posX + 128 >> 8) >> Sprite.shifts[3];
            if (selfColumn < 0) {
                selfColumn = 0;
            }
            else if (selfColumn > width - 1) {
                selfColumn = width - 1;
            }
            final int selfRow = Game.rowOf((ctrl.self.posY + 128 >> 8) - 32);
            int targetColumn = targetX >> Sprite.shifts[3];
            if (targetColumn < 0) {
                targetColumn = 0;
            }
            else if (targetColumn > width - 1) {
                targetColumn = width - 1;
            }
            initLineStepper(selfColumn, selfRow, targetColumn, Game.rowOf(targetY), width);
            if (ctrl.target != null) {
                boolean targetPending = ctrl.target.ctrl.actionPending;
            }
            // walk the line of sight and look for a high tile close to the target
            boolean coverNearTarget;
            while (true) {
                if (!stepLine()) {
                    coverNearTarget = false;
                    break;
                }
                // bestAngle holds the cell index stepLine has just reached.
                final int level = Game.tileAt(bestAngle) & ~0xE0;
                // Only tiles at least 2 levels above the shooter and below 32 count as cover.
                if (level - ctrl.self.baseLevel <= 1 || level >= 32) {
                    continue;
                }
                final int row = bestAngle / Game.mapWidth;
                final int column = bestAngle - bestAngle / Game.mapWidth * Game.mapWidth;
                final int targetRow = Game.rowOf(targetY);
                // A squared distance of 9 or less means the cover is within 3 cells of the target.
                if (Math.abs(column - targetColumn) * Math.abs(column - targetColumn) + Math.abs(row - targetRow) * Math.abs(row - targetRow) <= 9) {
                    coverNearTarget = true;
                    break;
                }
            }
            if (coverNearTarget) {
                this.actionPending = true;
                break;
            }
        }
        if (!this.actionPending) {
            // rangeX/rangeY of 24576 is 96 whole units each way in 8.8 fixed point.
            final int left = actor.posX - rangeX;
            final int top = actor.posY - rangeY;
            final int right = actor.posX + rangeX;
            final int bottom = actor.posY + rangeY;
            for (Actor actor3 = Actor.headObject; actor3 != null; actor3 = actor3.next) {
                if ((actor3.kind == 3 || actor3.kind == 2) && overlaps(actor3, left, top, right, bottom) && actor3.ctrl.isTargetInRange(actor, cars, bufferCount)) {
                    this.actionPending = true;
                    return;
                }
            }
        }
    }
    
    /**
     * The buffer holds only actor, so isTargetInRange is checked against that single attacker.
     */
    private static Actor findUnitAt(final Actor actor, final Actor actor2) {
        clearBuffer();
        addSprite(actor);
        final int left = actor2.posX - rangeX;
        final int top = actor2.posY - rangeY;
        final int right = actor2.posX + rangeX;
        final int bottom = actor2.posY + rangeY;
        for (Actor actor3 = Actor.headObject; actor3 != null; actor3 = actor3.next) {
            if ((actor3.kind == 3 || actor3.kind == 2) && overlaps(actor3, left, top, right, bottom) && actor3.ctrl.isTargetInRange(actor2, cars, bufferCount)) {
                return actor3;
            }
        }
        return null;
    }
    
    /**
     * cars may still be null, and in that case only the count is reset.
     */
    private static void clearBuffer() {
        bufferCount = 0;
        if (cars != null) {
            for (int i = 0; i < cars.length; ++i) {
                cars[i] = null;
            }
        }
    }
}
