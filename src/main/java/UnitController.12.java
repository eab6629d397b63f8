final class UnitController implements ScreenMetrics {
    private int prevX;
    private int lastTileX;
    private int lastTileY;
    int comboCount = 0;

    final byte[] state = new byte[23];

    final short[] speeds = new short[4];

    public Actor target;

    public Actor target2;

    public Actor facing;

    public int pathIndex;

    public Actor self;

    static boolean autoMode;

    private static int drawOffsetY;

    private static int drawOffsetX;

    private static int[] scratch = new int[3];

    static Actor focusCar = null;

    static Actor farTarget;

    public static short[][] speedTable2 = new short[15][7];

    private static short[][] frameTable = new short[15][7];

    int carState = 3;

    private static boolean attackFlag;

    public int actionDelay;

    private static int sharedTimer = 1000;

    static Actor focus = null;

    private static int ghostMode = 0;

    public boolean attacking;

    public int animTick;

    public int attackCooldown;

    public int lockedBy = -1;

    private int moveBudget;

    private byte followState = -1;

    private byte facing2;

    int idleTicks = 0;

    int chaseTicks = 0;

    static Actor leader;

    private boolean actionPending = false;

    private static Actor[] cars = null;

    boolean blocked2;

    boolean airborne;

    int cooldown;

    private int lastAction;

    Actor nextTarget;

    private int actionPriority;

    private static PathFinder renderer;

    private boolean attackQueued;

    private Actor queuedTarget;

    static boolean debugDraw;

    private int animDir;

    private int baseTick;

    private static int[][] grid;

    static short[][] attackTable = new short[15][9];

    public final void applyHit(int amount) {
        applyDamage(amount, false);
    }

    public final void applyDamage(int amount, boolean fatal) {
        // Damage in this state is scaled to a tenth and kept in 8.8 fixed point, and the
        // rounded-off remainder carries to the next hit. Example: from 0, a hit of 25 adds 640,
        // deals (640+128)>>8 = 3, and leaves -128.
        if (carState == 14) {
            speeds[3] += (amount << 8) / 10;
            amount = speeds[3] + 128 >> 8;
            speeds[3] -= amount << 8;
        }
        if (Game.frozen) return;
        boolean debuff = Game.missionIndex != -1 && Game.levelId == 356 && self == Game.escortActor;
        if (debuff) {
            // The scale is in 1/256 steps, so 256 leaves the damage unchanged. Example: scale 128
            // turns 10 into (1280+128)>>8 = 5.
            amount = amount * Game.damageScale + 128 >> 8;
        }
        // Column 7 of the attack table is a percentage applied to the incoming amount.
        int dmg = amount * attackTable[carState][7] / 100;
        // Kind 2 at or below a tenth of lifeTimer takes only 30% of the damage. Example: 10
        // becomes 3.
        if ((self.health <= 10 * self.lifeTimer / 100) && (self.kind == 2)) {
            dmg = dmg * 30 / 100;
        }
        // This runs only on the hit that takes health from positive to zero or below, not on later
        // hits to an already dead unit.
        if ((self.health > 0) && (self.health - dmg <= 0)) idleTicks = 0;
        if ((dmg > 0) && (Game.levelId == 373) && (focusCar == self)) Game.hitBonus += 4;
        self.health -= dmg;
        if ((Game.missionIndex != -1) && (Game.levelId == 420) && (focusCar == self) && (Game.scoringActive)) {
            Game.score -= dmg * 100;
        }
        if (self.health <= 0) {
            if (self == focusCar) Game.releaseFocus();
            self.health = 0;
            // A negative state[7] means this is the first lethal hit. Any further overkill keeps
            // adding dmg*50 to chaseTicks, so a 3-point hit adds 150.
            if (state[7] < 0) {
                state[7] = 0;
                chaseTicks = 0;
            } else {
                chaseTicks += dmg * 50;
            }
        } else if (state[12] < 0 && ((self.health <= (25 * self.lifeTimer) / 100))) {
            state[12] = launchMissile(self);
        }
        boolean wild = (self.flags & 0x800) != 0;
        if (wild && (self.slot != 0) && (state[3] == 7) && (self.health < 20)) {
            // The body runs twice, and each pass forces kind 3 and dispatches action 2.
            for (int it = 0; it < 2; ++it) {
                self.kind = 3;
                dispatchAction(2, (Actor) null);
            }
        }
        if (fatal && self.health <= 0) {
            // The handle is released before it is cleared, and the order matters because the
            // release needs the old value.
            releaseMissile(state[12]);
            state[12] = -1;
            state[7] = -1;
            dispatchAction(7, (Actor) null);
            Actor unit = self;
            Actor same = self;
            self.velY = 0;
            same.velX = 0;
            comboCount = 0;
            unit.idleTicks = 0;
        }
    }

    public final void pickUpAt(int x, int y) {
        // y is in 8.8 fixed point, so this ignores anything at or above 8192.
        if (y <= 8192) return;
        if (Game.frozen) return;
        if (self != focusCar) return;
        Game.focusLost = true;
        Game.releaseFocus();
        Game.resetView();
        Actor grabbed = Game.spareActor;
        // The spare actor is cleared before use, so only one pickup can take it.
        Game.spareActor = null;
        if (grabbed != null) {
            Game.player = grabbed;
            focusCar = null;
            grabbed.homeX = grabbed.posX = self.posX;
            grabbed.homeY = grabbed.posY = self.posY;
            grabbed.homeThreat = grabbed.baseLevel = self.baseLevel;
            grabbed.ctrl.changeState(0);
            Sprite sprite = grabbed.sprite;
            int tileX = (self.posX + 128 >> 8);
            int tileY = (self.posY + 128 >> 8);
            int spriteX = tileX;
            Sprite same = sprite;
            sprite.drawX = spriteX;
            same.drawY = tileY;
            self.kind = 2;
            // mirror the aim point around the unit's own position
            int targetX = (self.posX) - (x - self.posX);
            int targetY = (self.posY) - (y - self.posY);
            grabbed.ctrl.fireAt(targetX, targetY);
        }
        if (isAttacking()) actionDelay = 48;
        state[11] = 1;
        farTarget = self;
    }

    public final void pickUp(Actor other) {
        pickUpAt((other.posX), (other.posY));
    }

    public final void dropAt(int x, int y) {
        // The comparison against 2048 is just a test of bit 0x800.
        if ((Game.frozen) && ((self.flags & 0x800) == 2048)) return;
        Actor ally = null;
        Actor cursor = Actor.headObject;
        while (cursor != null) {
            // An existing kind-4 actor in state 2 that targets this unit is reused before any new
            // one is spawned.
            if (cursor.kind == 4 && cursor.ctrl.state[3] == 2) {
                if (cursor.ctrl.target == self) {
                    ally = cursor;
                    cursor.ctrl.setState(0, null);
                    break;
                }
            }
            cursor = cursor.next;
        }
        if (ally == null) {
            ally = Game.spawnActor(self.posX, self.posY, (self.flags & 0x20) != 0, !isAttacking() && !isDefending() ? Game.randomBetween(0, 2) == 0 : false);
            ally.ctrl.dropped = true;
            if (isAttacking() || isDefending()) {
                ally.facing = state[21];
                ally.ordinal = state[22];
            }
            if ((self.flags & 0x20) == 32) {
                ally.ctrl.setState(9, Game.player);
            }
            ++Game.spawnCount;
        }
        Sprite sprite = ally.sprite;
        int tileX = (self.posX + 128 >> 8);
        int tileY = (self.posY + 128 >> 8);
        int spriteX = tileX;
        Sprite same = sprite;
        sprite.drawX = spriteX;
        same.drawY = tileY;
        ally.baseLevel = self.baseLevel;
        // The count is clamped so that a drop without a matching pickup cannot make it negative.
        if ((--Game.activeCount) < 0) {
            Game.activeCount = 0;
        }
        self.kind = 2;
        int targetX = (self.posX) - (x - self.posX);
        int targetY = (self.posY) - (y - self.posY);
        ally.ctrl.fireAt(targetX, targetY);
        if (isAttacking()) actionDelay = 48;
        state[11] = 1;
    }

    public final void dropOn(Actor other) {
        dropAt((other.posX), (other.posY));
    }

    public final void die() {
        if (isJumping() && leader == self) {
            Game.player.health = -1;
        }
        if (self == Game.player) Game.spareActor.ctrl.changeState(0);
        // This reads the 0x800000 and 0x4000 flags before the lines below clear 0x800000 and
        // 0x800.
        if (Game.missionIndex != -1 && ((self.flags & 0x800000) == 8388608 || (self.flags & 0x4000) == 16384)) {
            Game.eventCode = 5712;
            Game.raiseEvent();
        }
        self.flags &= 0xff7fffff;
        if (Game.levelId == 0x13b) Game.deathCount++;
        self.flags &= 0xfffff7ff;
        // This is evaluated once, before kind and flags are overwritten below, and reused for the
        // animation choice.
        boolean attacking = isAttacking() || isDefending();
        if (!attacking) {
            // An odd direction is rounded down to even, so the death animation index
            // (direction>>1)+16 falls in 16 to 23. Example: direction 7 becomes 6 and plays 19.
            if ((self.direction & 1) == 1) --self.direction;
            if (self.kind == 3) {
                for (Actor obj = Actor.headObject; obj != null; obj = obj.next) {
                    // Every object locked onto this unit is moved to it and returned to the state
                    // saved in its state[4].
                    if ((obj.ctrl != null) && obj.ctrl.state[3] == 2) {
                        if (obj.ctrl.target == self) {
                            obj.ctrl.moveTo(self, false);
                            obj.ctrl.setState(obj.ctrl.state[4], Game.player);
                        }
                    }
                }
            }
        } else {
            // dropAt sets kind to 2, and the next line overrides that.
            if (self.kind == 3) dropAt(self.posX, self.posY);
            self.kind = 6;
            // Clearing all flags here is partly undone by the 0x400 set further down.
            self.flags = 0;
            self.boundCount = 0;
        }
        state[7] = 0;
        self.sprite.resetAnim();
        if (isFalling()) {
            self.sprite.setModel(Game.models[59]);
            self.sprite.playAnim(1, 1);
        } else if (!isJumping() && !isStunned()) {
            self.sprite.setModel(Game.models[58]);
            if (attacking) {
                self.sprite.playAnim(26, 1);
            } else {
                self.sprite.playAnim((self.direction >> 1) + 16, 1);
            }
        } else {
            self.sprite.setModel(Game.models[58]);
            self.sprite.playAnim(29, 1);
        }
        idleTicks = 0;
        chaseTicks = 0;
        self.kind = 6;
        cooldown = 0;
        self.health = 0;
        self.velX = 0;
        self.velY = 0;
        self.idleTicks = 0;
        self.flags |= 0x400;
        self.baseLevel = -129;
        if (Game.isWatched(this)) Game.triggerEvent(1, 28, false);
        self.idleTicks = 0;
        chaseTicks = 0;
        Game.alertAt((self.posX), (self.posY), 576);
        Game.spawnEffect((self.posX), (self.posY), 75, 22000, self);
    }

    // steps away from the threat along the axis it is mostly on
    private void fleeFrom(Actor threat) {
        int offX = 0;
        int offY = 0;
        int dx = threat.posX - self.posX;
        int dy = threat.posY - self.posY;
        if (Math.abs(dx) > Math.abs(dy)) {
            // When |dx| equals |dy| the offset goes on Y. A zero delta counts as positive, so the
            // offset is -2048, which is 8 units.
            offX = -(dx < 0 ? -1 : 1) << 11;
        } else {
            offY = -(dy < 0 ? -1 : 1) << 11;
        }
        Game.alertAt(self.getX() + offX, self.getY() + offY, 1);
    }

    private static boolean isValidTarget(Actor attacker, Actor target) {
        int posX = attacker.posX;
        int posY = attacker.posY;
        byte dir;
        int side;
        // map the 16-step direction to four sides and four diagonals
        if ((dir = attacker.direction) == 2) {
            side = 4;
        } else if (dir == 6) {
            side = 5;
        } else if (dir == 10) {
            side = 6;
        } else if (dir == 14) {
            side = 7;
        } else if (dir < 3 || dir > 5) {
            if (dir >= 7 && dir <= 9) {
                side = 2;
            } else if (dir >= 11 && dir <= 13) {
                side = 3;
            } else {
                side = 0;
            }
        } else {
            side = 1;
        }
        int sideCode = side;
        if (target == Game.player || target == Game.spareActor) return false;
        if (target.kind == 1 || target.kind == 4) return false;
        if (target.kind == 6 || target.kind == 7) return false;
        if (Game.isExcluded(target)) return false;
        if (target.isSmall) return false;
        if (!attacker.ctrl.hasLineOfSight((target.posX + 128 >> 8), (target.posY + 128 >> 8), false)) return false;
        if (target.kind == 5) {
            Actor cand = target;
            boolean busyAction = ((target.action == 2) || (cand.action == 5) || (cand.action == 3) || (cand.action == 4) || (cand.action == 6) || (cand.action == 7) || (cand.action == 8));
            boolean isValidObjectTarget = (((((cand.kind == 5) && (cand.modelId != 0x26)) &&
                    (busyAction)) && (!Game.isIgnoredImage(cand.imageId))));
            if (!isValidObjectTarget) return false;
        }

        // The straight sides need the target strictly ahead on one axis. The diagonals reject only
        // the strictly opposite quadrant, so a target level on either axis passes.
        if (side == 2 && target.posX <= posX) return false;
        if (sideCode == 1 && target.posY <= posY) return false;
        if (sideCode == 0 && target.posX >= posX) return false;
        if (sideCode == 3 && target.posY >= posY) return false;
        if (sideCode == 4 && target.posY > posY && target.posX < posX) return false;
        if (sideCode == 5 && target.posY > posY && target.posX > posX) return false;
        if (sideCode == 6 && target.posY < posY && target.posX > posX) return false;
        if (sideCode == 7 && target.posY < posY && target.posX < posX) return false;
        return true;
    }

    private static void resetSharedTarget() {
        focus = null;
        sharedTimer = 1000;
        ghostMode = 0;
    }

    public final void initialize(int[] data) {
        lockedBy = -1;
        actionPriority = 0;
        lastAction = -1;
        attackCooldown = 0;
        baseTick = 0;
        moveBudget = Game.randomBetween(124, 165);
        attacking = false;
        self.boundCount = 1;
        self.modelId += 15;
        // Positions become 8.8 fixed point here, and (pos+128)>>8 rounds them back elsewhere.
        // Calling this a second time would shift them again.
        self.posX = self.posX << 8;
        self.posY = self.posY << 8;
        Actor actor = self;
        // Health and lifeTimer both start at 40, so the 25% missile threshold is 10 and the 10%
        // damage cut starts at 4.
        self.health = 40;
        actor.lifeTimer = 40;
        self.flags &= 0xfffffffc;
        if (data[5] != -1) {
            handleEvent(Game.models[self.modelId], ((self.posX + 128) >> 8), ((self.posY + 128) >> 8));
            self.sprite.playAnim(data[5], -1);
            launchAt(this, 0, self.direction, animDir);
            self.applyFrame(self.sprite.animId, self.sprite.animFrame);
        } else {
            self.frame = data[6];
            self.setFrame(self.frame);
        }
        // The box top is 1792 (7 units) above the position and the box is 4096 (16 units) tall.
        // The bottom is always top plus height.
        self.bounds[1] = self.posY - 1792;
        self.bounds[5] = 4096;
        self.bounds[3] = self.bounds[1] + self.bounds[5];
        self.anim = 0;
        state[3] = 0;
        self.updateBounds();
        attacking = false;
        self.slot = -1;
        followState = 0;
        facing2 = -1;
    }

    public final void render() {
        if (autoMode && Game.player.ctrl.target == self) Game.player.ctrl.renderFrame();

        if (Actor.isReachable(self)) return;

        if (state[3] == 2 || state[3] == 44) return;

        if ((self == null) || (Game.missionIndex != -1 && Game.levelId == 382 && Game.waveIndex > 0 && Game.waveTargets != null && Game.waveIndex < Game.waveTargets.length && (Game.waveTargets[Game.waveIndex] == pathIndex))) {
            Game.iconModels[16].drawFrame(Game.graphics, 1, 3, ((self.sprite.drawX)), ((self.sprite.drawY)), 0);
        }

        if ((state[3] == 18 || state[3] == 19 || lockedBy != -1) && targetInRange() == 1) {
            Game.iconModels[16].drawFrame(Game.graphics, 3, 1, ((self.sprite.drawX)), ((self.sprite.drawY)), 0);
        }

        if (self.kind == 4) {
            if ((Game.missionIndex != -1 && Game.levelId == 388) && (Game.splitView) && Game.escortActor == self && isBlocked(Sprite.offsets[0][13] + Game.viewX << 8, Sprite.scrollY() + Game.viewY << 8, Sprite.offsets[0][13] + Game.viewX + Game.viewWidth << 8, Sprite.scrollY() + Game.viewY + Game.viewHeight << 8)) {
                Game.escortInView = true;
            }
            // tile types 816 and 817 hide the markers unless the sequence index is 5
            if (self.slot == -1 || (isValidIndex(self.slot, state[10]) && Game.tileTypes[self.slot][state[10]] != 816 && Game.tileTypes[self.slot][state[10]] != 817) || Actor.seqToIndex(self) == 5) {
                if (Game.splitView) {
                    drawTargetIcon(((self.posX + 128) >> 8) - (Sprite.offsets[0][13] + Game.viewX), ((self.posY + 128) >> 8) - (Sprite.scrollY() + Game.viewY), this, 0);
                    drawStatusBar(((self.posX + 128) >> 8) - (Sprite.offsets[0][13] + Game.viewX), ((self.posY + 128) >> 8) - (Sprite.scrollY() + Game.viewY), this);
                } else {
                    drawTargetIcon(((self.posX + 128) >> 8) - Sprite.offsets[0][13], ((self.posY + 128) >> 8) - Sprite.scrollY(), this, 0);
                    drawStatusBar(((self.posX + 128) >> 8) - Sprite.offsets[0][13], ((self.posY + 128) >> 8) - Sprite.scrollY(), this);
                }
            }
        }
        self.render();

        Model model = self.sprite.model;
        if (self.sprite.animId != -1) {
            int frameIndex = model.frameIndex(self.sprite.animId, self.sprite.animFrame);
            self.draw(model);
            self.computeBounds(model, frameIndex, model.frameData(self.sprite.animId, self.sprite.animFrame));
        }

        // This draws a downward marker: the tip is 47 units above the unit and the base is 8 units
        // higher and 8 wide.
        if ((Game.splitView == false) && (attacking) && Game.selectedIndex != -1) {
            Game.graphics.setColor(0xffff00);
            int x1 = ((self.posX + 128) >> 8) - Sprite.offsets[0][13];
            int y1 = ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 39;
            int x2 = ((self.posX + 128) >> 8) - Sprite.offsets[0][13] + 4;
            int y2 = ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39;
            int x3 = ((self.posX + 128) >> 8) - Sprite.offsets[0][13] - 4;
            int y3 = ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39;
            Game.fillTriangle(Game.graphics, x1, y1, x2, y2, x3, y3);
            Game.graphics.setColor(0);
            applyRect(((self.posX + 128) >> 8) - Sprite.offsets[0][13], ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 39, ((self.posX + 128) >> 8) - Sprite.offsets[0][13] + 4, ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39, ((self.posX + 128) >> 8) - Sprite.offsets[0][13] - 4, ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39);
        }

        if (self.kind == 4 && ((state[3] == 23 && animTick > 0) || state[3] == 46)) {
            UnitController unit = this;
            Sprite sprite = Game.effectSprite;
            int spriteX = unit.self.sprite.drawX;
            int spriteY = unit.self.sprite.drawY;
            int tileX = spriteX;
            Sprite same = sprite;
            sprite.drawX = tileX;
            same.drawY = spriteY;
            Game.effectSprite.update();
            // State 46 keeps the effect drawing even after it finishes. Other states move on to a
            // new behavior once it ends.
            if (Game.effectSprite.isDone() && unit.state[3] != 46) {
                unit.pickBehavior();
            } else {
                Game.effectSprite.render(Game.effectLayer);
            }
        }

        if ((self.flags & 0x20) == 32 && Game.hintsDisabled == false && Game.hintLevel > 0) {
            if (state[3] == 29 && Game.hintLevel > 3) {
                showMessage(Game.getText(5755));
            } else if (state[3] == 9 && Game.alarmState != 0 && Game.alarmTimer <= 750) {
                showMessage(Game.getText(5756));
            }
        }

        // A drawOffsetY of -1 means no offset is set and nothing is drawn.
        if (autoMode && Game.player.ctrl.target == self && drawOffsetY != -1) {
            self.sprite.model.setOrdinal(Game.player.ordinal);
            self.sprite.model.setFacing(Game.player.facing);
            int flip = 0;
            if ((Game.player.sprite.getFlags() & 0x2) != 0) {
                flip = 1;
            }
            Game.models[Game.player.modelId].drawFrame(Game.graphics, drawOffsetX, drawOffsetY, Game.player.sprite.drawX, Game.player.sprite.drawY, flip);
        }

    }

}
