// Controls the player's unit; this part holds the per-tick update.
final class UnitController implements ScreenMetrics {
    private int tickCount;
    private int frameCount;
    private int stepCount;
    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    public Actor target;
    public Actor target2;
    public Actor currentTarget;
    public Actor facing;
    public int moveAttempts;
    private int dirX;
    private int dirY;
    private int destX;
    private int destY;
    public Actor self;
    private static int maxAccel = 6656;
    private static int maxSpeed = 5632;
    private static int turnSpeed = 5120;
    public static Actor pendingTarget = null;
    public static Actor aimPoint = null;
    public Actor blocker;
    private static Actor lastActor = null;
    private static boolean debugFlag = false;
    static boolean sharedFlag;
    private static int holdTimer = -1;
    private static int forcedAction = -1;
    private Actor[] slots2;
    private static byte[] directionOrder = {0, 2, 1, 3};
    private static int[] primaryBuffer = new int[3];
    private static int[] secondaryBuffer = new int[3];
    private static boolean busy = false;
    private static boolean flagZ = false;
    static Actor focusCar = null;
    static Actor sharedActor;
    public static short[][] speedTable2 = new short[15][7];
    private static short[][] frameTable = new short[15][7];
    int carState = 3;
    private static boolean staticFlag;
    public int actionDelay;
    static Actor defaultActor = null;
    private boolean instanceFlag;
    public int attackCooldown;
    private byte followState = -1;
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    private int blockedDir;
    private static boolean globalToggle;
    private int slideDir = -1;
    static boolean enabled = true;
    static int attackStage = -1;
    static Actor trackedActor;
    private boolean actionPending = false;
    private static Actor[] actorCache = null;
    static Sprite[] spritePool = new Sprite[32];
    Actor linkedActor;
    Actor secondaryActor;
    private static Context context;
    private boolean hasMeleeBonus;
    private static int attackCostLow = 5120;
    private static int attackCostMid = 10240;
    private static int attackCostHigh = 15360;
    private static int attackProgress;
    Actor carriedItem;
    public static int mode = 0;
    public static boolean autoMode = false;
    private int animId;
    private int animDir;
    private int retreatCount;
    public static int lastCommand = -1;
    private int baseTick;
    private int altBaseTick;
    private int currentTick;
    private static boolean holdFlag = false;
    static short[][] attackTable = new short[15][9];

    /**
     * Per-tick update for the player's unit. Early exits run first: frozen or blocked game, range
     * 15, range 5, running script, then dialog or cutscene. After those, key handling, then the
     * per-mode branch, then the camera step at the end. Positions are fixed point with 8
     * fractional bits, and "pos + 128 >> 8" rounds to the nearest whole unit: 1408 gives 6, 1407
     * gives 5.
     */
    public final void startAttack2() {
        actionPending = false;
        if (Game.frozen || Game.blocked) {
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
            return;
        }
        // 0x400 and 1024 are the same bit. Range 15 leads here only outside mode 3.
        if ((self.flags & 0x400) == 1024 || self.isSmall || getRange(this) == 15 && mode != 3) {
            // After 500 idle ticks in range 15, the counter restarts and animation 0 is relaunched
            // once.
            if (getRange(this) == 15 && idleTicks >= 500) {
                idleTicks = 0;
                launchAt(this, 0, self.direction, -1);
            }
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
            Game.refreshView();
            return;
        }
        if (getRange(this) == 5) {
            if (self.sprite.isFinished()) {
                // These four commands are not restored when the sprite finishes; state 0 is used
                // in their place.
                if (lastCommand == 2 || lastCommand == 3 || lastCommand == 12 || lastCommand == 13) {
                    lastCommand = 0;
                }
                setState(lastCommand);
                updateSegmentState();
            }
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
            Game.refreshView();
            Sprite u = self.sprite;
            // The draw position is the rounded position minus the frame origin. The script branch
            // below uses the same formula.
            int i1 = (self.posX + 128 >> 8) - Sprite.frameData[0][13];
            int i2 = (self.posY + 128 >> 8) - Sprite.originY();
            u.drawX = i1;
            u.drawY = i2;
            return;
        }
        // Both flags survive only while mode 5 is active; every other mode clears them each tick.
        if (mode != 5) {
            busy = false;
            flagZ = false;
        }
        // While a script runs, player input is ignored. The unit is forced back to state 0 unless
        // it is in mode 0, 6 or 19.
        if (Game.scriptRunning) {
            if (mode != 0 && mode != 6 && mode != 19) {
                setState(0);
                launchAt(this, 0, self.direction, -1);
            }
            if (self.slot >= 0) {
                // Script values are read at the row self.slot and the column state[10]. The index
                // is checked first.
                if (isValidIndex(self.slot, state[10])) {
                    if (Game.scriptTable[self.slot][state[10]] == 806) {
                        int i = tileIndexFor(targetX, targetY);
                        // speed / speedScale is an integer division done before the multiply, so a
                        // speed below speedScale gives zero velocity.
                        self.velX = Game.directionVectors[i << 1] * (self.speed / Game.speedScale);
                        self.velY = Game.directionVectors[(i << 1) + 1] * (self.speed / Game.speedScale);
                        launchAt(this, 39, self.direction, -1);
                    }
                    if (Game.scriptTable[self.slot][state[10]] == 804) {
                        launchAt(this, 25, self.direction, -1);
                    } else if (Game.scriptTable[self.slot][state[10]] == 805) {
                        launchAt(this, 25, self.direction, -1);
                    }
                    if (Game.scriptTable[self.slot][state[10]] == 803) {
                        // For value 803 the next table entry is divided by 4 to give the
                        // direction, so an entry of 12 sets direction 3.
                        self.direction = (byte) (Game.scriptTable[self.slot][state[10] + 1] / 4);
                        launchAt(this, 0, self.direction, -1);
                        advanceScript();
                    }
                }
                stepScript();
            } else if (getRange(this) != 188 && getRange(this) != 189 && getRange(this) != 190 && getRange(this) != 191
                    && getRange(this) != 18 && getRange(this) != 154 && getRange(this) != 155) {
                launchAt(this, 0, self.direction, -1);
            }
            Sprite u = self.sprite;
            int i1 = (self.posX + 128 >> 8) - Sprite.frameData[0][13];
            int i2 = (self.posY + 128 >> 8) - Sprite.originY();
            u.drawX = i1;
            u.drawY = i2;
            return;
        }
        // This runs before the dialog and cutscene exit, so the charge still decays during those.
        decayCharge();
        if (Game.activeDialog != -1 || Game.cutscene || Game.levelSlot >= 0 && (Game.levelId == 382 || Game.levelId == 381)) {
            updateCamera();
            return;
        }
        // Game.player is rebound to this unit every tick except in mode 6, and the state drops to
        // 0 when it changes.
        if (mode != 6 && Game.player != self) {
            setState(0);
            Game.player = self;
        }
        // Key 17 cycles weapons. It is ignored in modes 2, 3, 12, 13 and 19, past attack stage 1,
        // and in the three listed levels.
        if (Game.isKeyPressed(17) && mode != 3 && mode != 12 && mode != 13 && mode != 2 && mode != 19 && attackStage <= 1
                && (Game.levelSlot == -1 || Game.levelId != 389 && Game.levelId != 388 && Game.levelId != 361)) {
            if (mode != 6) {
                nextWeapon();
            }
            // Modes 4, 5 and 6 keep their mode across the weapon change. Mode 8 cancels its aim
            // before falling back to state 0.
            if (mode != 6 && mode != 5 && mode != 4) {
                if (mode == 8) {
                    Game.cancelAim(self);
                }
                setState(0);
            }
            return;
        }
        // Movement is reset before the menu opens. Screen 34 is opened with a selection, screen 35
        // without one.
        if (Game.menuAllowed && Game.isKeyPressed(6) && mode != 1 && attackStage <= 1) {
            resetMovement();
            if (Game.selection != -1) {
                Game.screenId = 34;
                Game.openScreen(34);
                return;
            }
            Game.screenId = 35;
            Game.openScreen(35);
            return;
        }
        // Only states 1 to 7 pick targets. States 3 and 5 also pick a second target with
        // pickTarget(self, true, false).
        if (state[0] > 0 && state[0] < 8 && mode != 12 && mode != 19) {
            // In levels 355 and 356 the unlocked pick is also stored in target2 and pendingTarget,
            // so a later lock can keep it.
            if (Game.levelSlot >= 0 && (Game.levelId == 356 || Game.levelId == 355)) {
                if (!Game.targetLock) {
                    this.target2 = this.currentTarget = pickTarget(self, false, false);
                    if (this.target2 != null && (state[0] == 3 || state[0] == 5)) {
                        this.pendingTarget = this.facing = pickTarget(self, true, false);
                    }
                } else {
                    this.currentTarget = this.target2;
                    if (this.target2 != null && (state[0] == 3 || state[0] == 5)) {
                        this.facing = this.pendingTarget;
                    }
                    // A locked target is dropped and repicked once it is null, off screen or no
                    // longer attackable.
                    if (this.target2 == null || !Game.isOnScreen(this.target2.posX, this.target2.posY) || !isAttackable(this.target2)) {
                        this.target2 = this.currentTarget = pickTarget(self, false, false);
                        if (this.target2 != null && (state[0] == 3 || state[0] == 5)) {
                            this.pendingTarget = this.facing = pickTarget(self, true, false);
                        }
                    }
                }
            } else if (!Game.targetLock) {
                this.currentTarget = pickTarget(self, false, false);
                if (this.currentTarget != null && (state[0] == 3 || state[0] == 5)) {
                    this.facing = pickTarget(self, true, false);
                }
            } else {
                this.currentTarget = this.target2;
                if (this.target2 != null && (state[0] == 3 || state[0] == 5)) {
                    this.facing = this.pendingTarget;
                }
                if (this.target2 == null || !Game.isOnScreen(this.target2.posX, this.target2.posY) || !isAttackable(this.target2)) {
                    this.target2 = this.currentTarget = pickTarget(self, false, false);
                    if (this.target2 != null && (state[0] == 3 || state[0] == 5)) {
                        this.pendingTarget = this.facing = pickTarget(self, true, false);
                    }
                }
            }
        } else {
            // Any other state, or mode 12 or 19, has no current target.
            this.currentTarget = null;
        }
        // Slot and speed are cleared before input is polled, so they hold only what this tick's
        // input sets.
        self.slot = -1;
        self.speed = 0;
        int jJ2 = Game.player.posX;
        int jK2 = Game.player.posY;
        Game.pollControls();
        if (Game.levelSlot != -1 && Game.zoneIndex != -1 && Game.zoneGroup != -1) {
            Game.playerInZone = false;
            int jJ3 = Game.player.posX;
            int jK3 = Game.player.posY;
            int j1 = Game.zoneX(Game.zoneGroup, Game.zoneIndex);
            int k1 = Game.zoneY(Game.zoneGroup, Game.zoneIndex);
            // Zone width and height are shifted into the same 8-bit fixed point as the position. A
            // width of 10 becomes 2560. All four bounds are inclusive.
            int j2 = Game.zoneWidth(Game.zoneGroup, Game.zoneIndex) << 8;
            int k2 = Game.zoneHeight(Game.zoneGroup, Game.zoneIndex) << 8;
            if (jJ3 >= j1 && jJ3 <= j1 + j2 && jK3 >= k1 && jK3 <= k1 + k2) {
                Game.playerInZone = true;
            }
        }
        // Weapon 9 is used at once while the selected weapon is kept.
        boolean handled;
        // Weapon 9 fires only in modes 0, 4, 5 and 7. Either key 16 is pressed with weapon 9 ammo
        // left and allowedWeapon 0 or 10, or, in level 355 with state 9, key 16, 11 or 5 is
        // pressed.
        if (mode != 0 && mode != 4 && mode != 7 && mode != 5 || (!Game.isKeyPressed(16) || Game.ammo[normalizeState(9)] <= 0
                || Game.allowedWeapon != 0 && Game.allowedWeapon != 10)
                && (!Game.isKeyPressed(16) && !Game.isKeyPressed(11) && !Game.isKeyPressed(5) || Game.levelId != 355 || state[0] != 9)) {
            handled = false;
        } else {
            // state[0] is saved here and restored after updatePlayer, so the weapon choice is left
            // untouched.
            byte byte0 = state[0];
            state[0] = 9;
            setState(9);
            if (!Game.targetLock) {
                target2 = pickTarget(self, false, false);
            }
            launchAt(this, 0, self.direction, -1);
            if (target2 == null) {
                // With no target, the shot goes at aimPoint.
                target2 = aimPoint;
            }
            updatePlayer();
            state[0] = byte0;
            handled = true;
        }
        if (handled) {
            return;
        }
        // "break modes" skips the rest of the mode branch but still reaches the camera step at the
        // end. A "return" skips that step too.
        modes: {
            if (mode == 0) {
                int as[] = {0, 0};
                moveAttempts = 0;
                forcedAction = -1;
                // Bits 0x08 and 0x10 are cleared each tick in mode 0.
                self.flags &= ~0x18;
                handleInput(as);
                if (Game.isKeyPressed(6) && !Game.menuBlocked) {
                    setState(11);
                    // Any exception from the hint display is swallowed, so a failed hint never
                    // stops the tick.
                    try {
                        if (Sprite.isReady(0) && Game.hintStep >= 5 && Game.hintStep <= 10) {
                            Game.showHint(0);
                        }
                    } catch (Exception exception) {}
                } else {
                    // Look for a nearby actor standing in the player's way.
                    label0:
                    {
                        if (state[0] == 0) {
                            if (Actor.instances != null) {
                                // The loop below reads Actor.nearbyCells after this 48 by 48
                                // region is set. Cells outside Actor.instances are skipped.
                                setRegion(self.posX + 128 >> 8, self.posY + 128 >> 8, 48, 48);
                                for (int i2 = 0; i2 < 4; i2++) {
                                    if (Actor.nearbyCells[i2] < 0 || Actor.nearbyCells[i2] >= Actor.instances.length) {
                                        continue;
                                    }
                                    for (Actor actor1 = Actor.instances[Actor.nearbyCells[i2]]; actor1 != null;) {
                                        // Only actors with action 2, 3, 4, 5, 7 or 8 can block.
                                        if (actor1.action != 2 && actor1.action != 5 && actor1.action != 3 && actor1.action != 4 && actor1.action != 7 && actor1.action != 8) {
                                            actor1 = actor1.next;
                                            continue;
                                        }
                                        // Offsets are rounded to whole units before the test. The
                                        // first actor under 30 that is not an excluded image
                                        // becomes the blocker, and the search ends.
                                        if (computeAngle(actor1.posX - Game.player.posX + 128 >> 8, actor1.posY - Game.player.posY + 128 >> 8) < 30 && !Game.isExcludedImage(actor1.imageId)) {
                                            blocker = actor1;
                                            break label0;
                                        }
                                        actor1 = actor1.next;
                                    }
                                }
                            }
                            // Reached when no actor matched, so the blocker is cleared.
                            blocker = null;
                        } else {
                            blocker = null;
                        }
                    }
                    // The else branch runs only when key 11 or 5 is pressed in state 0 outside
                    // levels 389, 388 and 361.
                    if (!Game.isKeyPressed(11) && !Game.isKeyPressed(5) || state[0] != 0
                            || Game.levelSlot != -1 && (Game.levelId == 389 || Game.levelId == 388 || Game.levelId == 361)) {
                        // This is the fire key pressed while standing still. States 8 and 10 have
                        // their own handling and skip target picking.
                        if ((Game.isKeyPressed(11) || Game.isKeyPressed(5)) && as[0] == 0 && as[1] == 0) {
                            if (state[0] == 8) {
                                setState(8);
                                refreshAnimation();
                                launchAt(this, animId, self.direction, -1);
                                break modes;
                            }
                            if (state[0] == 10) {
                                setState(10);
                                launchAt(this, 0, self.direction, -1);
                                break modes;
                            }
                            if (!Game.targetLock) {
                                target2 = pickTarget(self, false, false);
                            }
                            if (target2 != null && (state[0] == 3 || state[0] == 5) && !Game.targetLock) {
                                pendingTarget = pickTarget(self, true, false);
                            }
                            if (target2 != null) {
                                target2.resetBarHeight();
                            }
                            if (pendingTarget != null) {
                                pendingTarget.resetBarHeight();
                            }
                            if (state[0] != 0) {
                                // Without a target, state 4 is used, except in levels 355 and 356,
                                // which always get state 5.
                                if (target2 == null && (Game.levelSlot <= 0 || Game.levelId != 356 && Game.levelId != 355)) {
                                    setState(4);
                                } else {
                                    setState(5);
                                }
                            }
                        }
                        if (mode == 0 && focusCar == null) {
                            markTargets(Game.player);
                        }
                        if (as[0] == 0 && as[1] == 0) {
                            // animId always ends at 0 here. animDir becomes 1 on even frames and
                            // -1 on odd frames.
                            if (animId != 0 && animId != 155) {
                                animDir = -1;
                                animId = 0;
                                if ((Game.frameCounter & 1) == 0) {
                                    animId = 0;
                                    animDir = 1;
                                }
                            }
                            if ((animId == 0) && (self.sprite.isFinished())) {
                                animDir = -1;
                                animId = 0;
                            }
                            if ((Game.player.ctrl.actionPending) && (animId == 0)) {
                                animId = getSpriteBase(Game.player);
                            }
                            blockedDir = -1;
                            self.speed = 0;
                        } else {
                            animId = getAnimIndex(self);
                            animDir = -1;
                            walkTowards(as[0], as[1]);
                            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                        }
                        drawAndTick();
                    } else {
                        // When the target's followState is 2 or 3, the first slot with followState
                        // 1 takes over. Setting i4 to 4 ends the loop. If no slot matches, the
                        // target becomes null.
                        if (target != null && target.ctrl != null && (target.ctrl.followState == 2 || target.ctrl.followState == 3)) {
                            Actor cm = null;
                            for (int i4 = 0; i4 < 4; i4++) {
                                if (slots2[i4] != null && slots2[i4].ctrl.followState == 1) {
                                    cm = slots2[i4];
                                    i4 = 4;
                                }
                            }

                            target = cm;
                        }
                        setState(7);
                        tickBehavior();
                    }
                }
            } else if (mode == 1) {
                int i1_1 = self.posX;
                int j_1 = self.posY;
                // The step is scaled by timeScale and then by 24/16. At timeScale 256, X moves
                // 6656 * 24 / 16 = 9984 per tick.
                int x = (maxAccel * Game.timeScale + 128 >> 8) * 24 / 16;
                int y = (maxSpeed * Game.timeScale + 128 >> 8) * 24 / 16;
                // Each axis moves only while it has not reached its destination. The test comes
                // before the step, so the last step can pass the destination by up to one step.
                if (dirX > 0 && self.posX < destX || dirX < 0 && self.posX > destX) {
                    self.posX += dirX * x;
                }
                if (dirY > 0 && self.posY < destY || dirY < 0 && self.posY > destY) {
                    self.posY += dirY * y;
                }
                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                // Once neither axis moved, the move is over and the unit returns to lastCommand.
                if (i1_1 == self.posX && j_1 == self.posY) {
                    int j_3 = Game.frameCounter;
                    launchAt(this, 0, self.direction, -1);
                    setState(lastCommand);
                }
                animId = 1;
                animDir = -1;
                drawAndTick();
            } else if (mode == 2) {
                syncView();
                Game.refreshView();
            } else if (mode == 3) {
                advanceStage();
                Game.refreshView();
            } else if (mode == 4) {
                // Modes 4 and 5 need a state from 1 to 7. Any other state drops to state 0.
                if (state[0] == 0 || state[0] >= 8) {
                    setState(0);
                } else {
                    if (Game.isKeyReleased(11) || Game.isKeyReleased(5)) {
                        self.flags &= ~0x18;
                    }
                    if (Game.targetLock && Game.isKeyHeld(16)) {
                        updateTargets();
                    }
                    if (Game.isKeyHeld(11) || Game.isKeyHeld(5)) {
                        if (!Game.targetLock) {
                            target2 = pickTarget(self, false, false);
                        }
                        if (target2 != null) {
                            target2.resetBarHeight();
                        }
                        if (target2 != null && (state[0] == 3 || state[0] == 5)) {
                            if (!Game.targetLock) {
                                pendingTarget = pickTarget(self, true, false);
                            }
                            if (pendingTarget != null) {
                                pendingTarget.resetBarHeight();
                            }
                        }
                        if (target2 != null && target2.kind != 6 && target2.health > 0) {
                            setState(5);
                        }
                    }
                    if (Game.isKeyPressed(6)) {
                        target2 = null;
                        setState(11);
                    } else {
                        if (Game.isKeyHeld(3) || Game.isKeyHeld(10)) {
                            // Squads are notified only when the slot for that direction is filled
                            // and the unit faces another way.
                            if (slots2[2] != null && self.direction != 2) {
                                notifySquads(2);
                            }
                            setState(0);
                        }
                        if (Game.isKeyHeld(4) || Game.isKeyHeld(12)) {
                            if (slots2[0] != null && self.direction != 0) {
                                notifySquads(0);
                            }
                            setState(0);
                        }
                        // Keys 8 and 14 count only when the unit is not already facing direction 1
                        // or 3. Keys 1 and 2 always count.
                        if (Game.isKeyHeld(1) || Game.isKeyHeld(8) && self.direction != 1 || Game.isKeyHeld(2) || Game.isKeyHeld(14) && self.direction != 3) {
                            setState(0);
                        }
                        int k_1 = 0;
                        // holdTimer is set to 30 while the fire key is held. After release it
                        // counts down, and the fire animation is kept for those 30 ticks.
                        if (!Game.isKeyHeld(11) && !Game.isKeyHeld(5)) {
                            if (Game.quickFire) {
                                holdTimer--;
                            } else if (holdTimer > 0) {
                                boolean boolean2 = Game.quickFire;
                                Game.quickFire = true;
                                Game.quickFire = boolean2;
                                launchAt(this, animId, self.direction, animDir);
                                holdTimer--;
                            } else {
                                animDir = -1;
                                launchAt(this, 0, self.direction, animDir);
                            }
                            Game.cursorDx = 0;
                            Game.cursorDy = 0;
                            if (target2 != null && target2.health > 0) {
                                moveAlong(tileIndexFor(target2.posX, target2.posY));
                            } else {
                                Game.cameraFollow = false;
                                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                            }
                        } else {
                            holdTimer = 30;
                            if (forcedAction != -1) {
                                refreshAnimation();
                                updateAction();
                                // forcedAction takes self.facing2, and the unit then moves along
                                // that direction instead of toward the target.
                                forcedAction = self.facing2;
                                launchAt(this, animId, self.direction, animDir);
                                k_1 = 1;
                            } else {
                                refreshAnimation();
                                updateAction();
                            }
                            updateCamera();
                            if (k_1 != 0) {
                                moveAlong(forcedAction);
                            } else if (target2 != null && target2.health > 0) {
                                moveAlong(tileIndexFor(target2.posX, target2.posY));
                            } else {
                                Game.cameraFollow = false;
                                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                            }
                        }
                    }
                }
            } else if (mode == 5) {
                if (state[0] == 0 || state[0] >= 8) {
                    setState(0);
                } else {
                    moveAttempts = 0;
                    Game.autoAim = false;
                    int ai1[] = {0, 0};
                    if (Game.isKeyPressed(6)) {
                        target2 = null;
                        setState(11);
                    } else {
                        if (Game.targetLock && Game.isKeyPressed(16)) {
                            updateTargets();
                        }
                        if (Game.isKeyReleased(11) || Game.isKeyReleased(5)) {
                            self.flags &= ~0x18;
                        }
                        refreshAnimation();
                        animDir = 1;
                        if ((Game.isKeyHeld(11) || Game.isKeyHeld(5)) && !Game.quickFire) {
                            holdTimer = 30;
                            // baseTick and altBaseTick count ticks on the same target. They
                            // restart at 0 when the pick changes and are set to -1 while idle.
                            baseTick++;
                            altBaseTick++;
                            if (!Game.targetLock) {
                                Actor obj1 = target2;
                                target2 = pickTarget(self, false, false);
                                if (obj1 != target2) {
                                    baseTick = 0;
                                    if (target2 != null) {
                                        target2.resetBarHeight();
                                    }
                                }
                                if (target2 != null && (state[0] == 3 || state[0] == 5)) {
                                    Actor obj3 = pendingTarget;
                                    pendingTarget = pickTarget(self, true, false);
                                    if (obj3 != pendingTarget) {
                                        altBaseTick = 0;
                                        if (pendingTarget != null) {
                                            pendingTarget.resetBarHeight();
                                        }
                                    }
                                }
                            }
                            // Losing the target while firing drops to state 4 and skips the rest
                            // of the branch.
                            if (target2 == null || target2.health <= 0) {
                                setState(4);
                                break modes;
                            }
                            updateAction();
                            updateCamera();
                        } else {
                            handleInput(ai1);
                            if (focusCar == null) {
                                markTargets(self);
                            }
                            if (ai1[0] != 0 || ai1[1] != 0) {
                                holdTimer = -1;
                                animId = getAnimIndex(self);
                                animDir = -1;
                                walkTowards(ai1[0], ai1[1]);
                                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                                // debugFlag marks that the unit walked last tick. When the unit
                                // stops, targets are repicked once and the camera speed is reset.
                                if (!debugFlag) {
                                    debugFlag = true;
                                }
                            } else {
                                Game.autoAim = false;
                                if (debugFlag) {
                                    if (!Game.targetLock) {
                                        target2 = pickTarget(self, false, false);
                                    }
                                    baseTick = 0;
                                    if (target2 != null && (state[0] == 3 || state[0] == 5)) {
                                        if (!Game.targetLock) {
                                            pendingTarget = pickTarget(self, true, false);
                                        }
                                        altBaseTick = 0;
                                    }
                                    Game.cameraSpeed = 8;
                                }
                                if (Game.quickFire) {
                                    holdTimer--;
                                } else if (holdTimer > 0) {
                                    boolean boolean3 = Game.quickFire;
                                    Game.quickFire = true;
                                    refreshAnimation();
                                    animDir = -1;
                                    Game.quickFire = boolean3;
                                    holdTimer--;
                                } else if (Game.player.ctrl.actionPending) {
                                    animId = getSpriteBase(Game.player);
                                } else {
                                    animId = 0;
                                }
                                baseTick = -1;
                                altBaseTick = -1;
                                forcedAction = -1;
                                debugFlag = false;
                                blockedDir = -1;
                            }
                            if ((Game.isKeyHeld(11) || Game.isKeyHeld(5)) && !Game.quickFire) {
                                if (target2 == null) {
                                    if (!Game.targetLock) {
                                        target2 = pickTarget(self, false, false);
                                    }
                                    baseTick = 0;
                                    if (target2 != null && (state[0] == 3 || state[0] == 5)) {
                                        if (!Game.targetLock) {
                                            pendingTarget = pickTarget(self, true, false);
                                        }
                                        altBaseTick = 0;
                                    }
                                } else if (pendingTarget == null && (state[0] == 3 || state[0] == 5)) {
                                    if (!Game.targetLock) {
                                        pendingTarget = pickTarget(self, true, false);
                                    }
                                    altBaseTick = 0;
                                }
                                if (target2 != null) {
                                    updateAction();
                                }
                            } else {
                                drawAndTick();
                            }
                        }
                        if (target2 != null && target2.health > 0) {
                            moveAlong(tileIndexFor(target2.posX, target2.posY));
                        } else {
                            Game.cameraFollow = false;
                            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                        }
                        // Outside levels 355 and 356, a target whose cost is beyond maxRange << 8
                        // is dropped. For example, maxRange 10 gives 2560.
                        if (Game.levelSlot == -1 || Game.levelId != 356 && Game.levelId != 355) {
                            if (target2 == null) {
                                setState(4);
                                target2 = null;
                                currentTick = 0;
                            } else {
                                currentTick = costTo(target2);
                                if (currentTick > Game.maxRange << 8) {
                                    Game.cameraSpeed = 8;
                                    Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                                    updateCamera();
                                    setState(4);
                                    target2 = null;
                                } else {
                                    Game.outOfRangeTicks = 0;
                                }
                            }
                        }
                    }
                }
            } else if (mode == 11) {
                // Pending events cancel the capture. A kind 3 item is given order 0.
                if (Game.pendingEvents() > 0) {
                    setState(0);
                    attackProgress = 0;
                    if (carriedItem.kind == 3) {
                        carriedItem.ctrl.issueOrder(0, null);
                    }
                    return;
                }
                if (carriedItem.kind == 6) {
                    carriedItem = null;
                    reset3();
                    return;
                }
                if (carriedItem == null) {
                    reset3();
                }
                int k_3 = computeAngle(carriedItem.posX - self.posX, carriedItem.posY - self.posY);
                if (carriedItem.speed > 0) {
                    // A moving item is released at 65536 or more. Any item is released above
                    // 32768.
                    if ((k_3 >= 65536)) {
                        reset3();
                        return;
                    }
                    if (carriedItem.ctrl.state[3] == 7 && (Game.levelId != 352 || carriedItem != Game.missionTarget)) {
                        reset3();
                        return;
                    }
                }
                if (k_3 > 32768) {
                    reset3();
                    return;
                }
                // The approach threshold is 3 << 4 << 8 = 12288, or 16384 when stunned. Beyond it,
                // and when unreachable, the unit walks toward the item and progress restarts.
                if (k_3 >= (((isStunned()) ? 4 : 3) << 4) << 8 && !canReach(self, carriedItem, false)) {
                    attackProgress = 0;
                    int jJ4 = carriedItem.posX;
                    int jK4 = carriedItem.posY;
                    self.speed = speeds[1];
                    // The angle is rounded from 8 fractional bits. The Y velocity uses the sine of
                    // quarterTurn minus the angle.
                    self.angle = Actor.angleOf((jJ4 - self.posX), (jK4 - self.posY)) + 128 >> 8;
                    self.velX = (Game.sine(self.angle) * (self.speed / Game.speedScale));
                    self.velY = (Game.sine(Game.quarterTurn - self.angle) * (self.speed / Game.speedScale));
                    self.direction = (byte) (angleToDirection(self.angle) / 4);
                    update();
                    launchAt(this, 39, self.direction, -1);
                    updateCamera();
                    Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                    return;
                }
                if (carriedItem.kind == 3) {
                    if ((carriedItem.flags & 0x20) == 32 && carriedItem.kind != 2 && Game.alertLevel == 0) {
                        raiseAlert();
                    }
                    if (carriedItem.ctrl.state[3] != 17 && carriedItem.ctrl.state[3] != 9 && carriedItem.ctrl.state[3] != 7) {
                        // These orders are given only when the item is not already in state 17, 9
                        // or 7. Cooldown 95 or more gives order 9, 2 to 94 gives order 17, and
                        // below 2 gives order 7 with the cooldown rerolled between its value and
                        // 95.
                        if (carriedItem.ctrl.attackCooldown >= 95) {
                            carriedItem.ctrl.issueOrder(9, Game.player);
                        } else if (carriedItem.ctrl.attackCooldown >= 2) {
                            carriedItem.ctrl.issueOrder(17, null);
                        } else {
                            carriedItem.ctrl.issueOrder(7, Game.player);
                            carriedItem.ctrl.attackCooldown = Game.random(carriedItem.ctrl.attackCooldown, 95);
                        }
                    }
                }
                launchAt(this, 0, self.direction, -1);
                // Capture progress grows faster against attacking or defending targets.
                if (carriedItem.kind == 3) {
                    if (!carriedItem.ctrl.isAttacking() && !carriedItem.ctrl.isDefending()) {
                        // At timeScale 256, the low rate reaches the 25600 cap in 5 ticks, the mid
                        // rate in 3, and the high rate in 2. The high rate with melee bonus is
                        // 23040 per tick and also needs 2.
                        attackProgress += (attackCostLow * Game.timeScale + 128) >> 8;
                    } else {
                        attackProgress += (attackCostMid * Game.timeScale + 128) >> 8;
                    }
                } else {
                    if (carriedItem.ctrl.hasMeleeBonus) {
                        attackProgress += (attackCostHigh * (Game.timeScale + Game.timeScale / 2) + 128) >> 8;
                    } else {
                        attackProgress += (attackCostHigh * Game.timeScale + 128) >> 8;
                    }
                }
                // Progress is capped at 25600 before releaseGrabs and cleared afterward.
                if (attackProgress >= 25600) {
                    attackProgress = 25600;
                    releaseGrabs(0);
                    attackProgress = 0;
                    carriedItem.ctrl.setSpeed(0);
                    carriedItem.ctrl.state[11] = 0;
                    carriedItem.ctrl.updateVelocity();
                    Game.onCaptured(carriedItem.ctrl.carState);
                    if (carriedItem.kind == 3) {
                        checkAlerts();
                        Game.onCapturedHostile(carriedItem.ctrl.carState);
                    }
                    if (carriedItem.ctrl.isMoving()) {
                        Game.triggerEvent(1, 22, false);
                    }
                    // A captured kind 3 item becomes kind 2 and is dropped at the unit's position.
                    // The hostile count never goes below 0.
                    if (carriedItem.kind == 3) {
                        carriedItem.kind = 2;
                        if (--Game.hostileCount < 0) {
                            Game.hostileCount = 0;
                        }
                        carriedItem.ctrl.dropAt(self.posX, self.posY);
                    } else if (carriedItem.ctrl.isAttacking() || carriedItem.ctrl.isDefending() || carriedItem.ctrl.isStunned()) {
                        carriedItem.ctrl.actionDelay = 0;
                        carriedItem.updateAnimation();
                    }
                    // The bonus roll happens only the first time an item gets the melee bonus.
                    if (!carriedItem.ctrl.hasMeleeBonus) {
                        Game.bonusRoll = Game.random(0, 6);
                    }
                    carriedItem.ctrl.hasMeleeBonus = true;
                    carriedItem.flags &= ~0x600000;
                    carriedItem.ctrl.actionDelay = 0;
                    carriedItem.slot = -1;
                    setState(6);
                    UnitController a1 = carriedItem.ctrl;
                    String s = "";
                    for (int i3 = 0; i3 < attackTable[0].length; i3++) {
                        s += " " + attackTable[a1.carState][i3];
                    }
                    s = "";
                    for (int j3 = 0; j3 < speedTable2[0].length; j3++) {
                        s += " " + speedTable2[a1.carState][j3];
                    }
                    s = "";
                    for (int k3 = 0; k3 < frameTable[0].length; k3++) {
                        s += " " + frameTable[a1.carState][k3];
                    }
                    carriedItem.ctrl.updateSegmentState();
                    carriedItem = null;
                }
                return;
            } else if (mode == 12) {
                advanceJump();
                Game.refreshView();
            } else if (mode == 13) {
                int i1_4 = self.posX;
                int j_7 = self.posY;
                int i1_5 = Game.tileAt(self.posX + 128 >> 8, self.posY + 128 >> 8);
                int ai2[] = {0, 0};
                handleInput(ai2);
                int k_10 = ai2[0];
                int j_11 = ai2[1];
                self.speed = k_10;
                // At timeScale 256, each axis moves by 5120 times the input per tick. The move is
                // tentative and can be undone below.
                int x = turnSpeed * Game.timeScale + 128 >> 8;
                int y = turnSpeed * Game.timeScale + 128 >> 8;
                self.posX += k_10 * x;
                self.posY += j_11 * y;
                // baseLevel keeps the low five flag bits of the tile the unit stood on before
                // moving.
                self.baseLevel = Game.tileFlags(i1_5) & ~0xe0;
                // flag6 is set when the top three flag bits of the new tile equal 192.
                boolean flag6 = (Game.tileFlags(Game.tileAt(self.posX + 128 >> 8, self.posY + 128 >> 8)) & 0xe0) == 192;
                if (k_10 > 0 && flag6) {
                    animId = 185;
                    animDir = -1;
                    launchAt(this, animId, self.direction, animDir);
                } else if (k_10 < 0 && flag6) {
                    animId = 184;
                    animDir = -1;
                    launchAt(this, animId, self.direction, animDir);
                } else if (j_11 > 0 && slideDir >= 2) {
                    animId = 187;
                    animDir = 1;
                    retreatCount = 0;
                    launchAt(this, animId, self.direction, animDir);
                } else if (animId != 187 || retreatCount >= 4 && j_11 <= 0) {
                    animId = 186;
                    animDir = -1;
                    retreatCount = 0;
                    launchAt(this, animId, self.direction, animDir);
                }
                if (animId == 187) {
                    retreatCount++;
                }
                // Horizontal input cancels vertical input. This comes after the animation choice,
                // so the choice still sees both.
                if (k_10 != 0) {
                    j_11 = 0;
                }
                moved: {
                    // When the path is rejected, slideDir is cleared. X is reverted unless the
                    // tile has flag6, and Y is always reverted.
                    if (j_11 != 1 && (k_10 == 0 || flag6) || !findAttackPath(i1_5, k_10, j_11)) {
                        slideDir = -1;
                        if (!flag6) {
                            self.posX = i1_4;
                        }
                    } else {
                        // An accepted path with no slide direction keeps the new position and
                        // skips the snap below.
                        if (slideDir == -1) {
                            break moved;
                        }
                        self.posX = i1_4;
                    }
                    self.posY = j_7;
                    Sprite u = self.sprite;
                    int i1_6 = self.posX + 128 >> 8;
                    int l_3 = self.posY + 128 >> 8;
                    // The draw position here is the rounded position with no frame origin
                    // subtracted.
                    u.drawX = i1_6;
                    u.drawY = l_3;
                    Game.cameraSpeed = 8;
                    Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                }
                Game.refreshView();
            } else if (mode == 7) {
                tickBehavior();
                Game.cameraFollow = false;
                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                updateCamera();
            } else if (mode == 8 || mode == 9) {
                updatePlayer();
                if (!self.isSmall) {
                    // aimPoint must be non-null here unless the unit is small.
                    faceToward(aimPoint.posX, aimPoint.posY);
                    if (mode == 9) {
                        launchAt(this, 0, self.direction, -1);
                    } else {
                        refreshAnimation();
                    }
                }
                updateCamera();
            } else if (mode == 10) {
                // While an action is busy, nothing else runs this tick. In level 388 the action is
                // also reset.
                if (Game.actionBusy) {
                    if (Game.levelSlot != -1 && Game.levelId == 388) {
                        Game.resetAction();
                    }
                    return;
                }
                Game.resetAction();
                if (Game.isKeyPressed(11) || Game.isKeyPressed(5)) {
                    if (Game.levelSlot == -1 || Game.levelId != 361) {
                        // Each fire spends one charge. In level 361 the mission ends instead.
                        Game.charges--;
                        dispatchAction(4, Game.chargeTarget);
                        Game.updateHud();
                    } else {
                        Game.finishMission();
                        Game.triggerEvent(1, 40, false);
                        return;
                    }
                }
                if (Game.levelSlot != -1 && (Game.levelId == 389 || Game.levelId == 388 || Game.levelId == 361)) {
                    return;
                }
                if (state[0] != 10 || Game.ammo[normalizeState(state[0])] <= 0 || Game.isKeyPressed(6)) {
                    // The weapon is switched only when its ammo is empty and it is not the weapon
                    // the level allows.
                    if ((Game.levelSlot == -1 || Game.allowedWeapon == 0 || state[0] != Game.allowedWeapon - 1) && Game.ammo[normalizeState(state[0])] <= 0) {
                        nextWeapon();
                    }
                    setState(0);
                }
            } else if (mode == 19) {
                resolveTerrain();
            }
        }
        // focusCar must be non-null in mode 6. Mode 19 moves no camera here.
        if (mode == 6) {
            Game.followCamera(focusCar.posX + 128 >> 8, focusCar.posY + 128 >> 8);
            return;
        }
        if (mode != 6 && mode != 19) {
            Game.moveCamera(self.posX + 128 >> 8, self.posY + 128 >> 8);
        }
    }
}
