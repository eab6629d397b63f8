final class UnitController implements UnitBehavior {

    final byte[] state = new byte[23];
    public GameObject target2;
    public GameObject trackedObject;
    public GameObject self;
    public static GameObject pendingTarget = null;
    public static GameObject aimPoint = null;
    private static GameObject pendingTarget2 = null;
    private static int mainLockTimer = 10;
    private static GameObject altLock = null;
    private static int altLockTimer = 10;
    static boolean autoMode;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private int idleCount;
    static GameObject focusCar = null;
    int idleTicks = 0;
    static boolean sequenceActive = false;
    private static boolean noInteraction = false;
    static boolean controlEnabled = true;
    static int sequenceId = -1;
    private static GameObject[] trackedObjects = null;
    static Slot[] slots = new Slot[32];
    private short heading;
    private static Renderer renderer;
    private static byte[] buffer = new byte[6];
    private static int stepCounter;
    private static boolean actionLocked = false;
    private static int[][] lookupTable;

    // ── Constants ──
    private static final int EIGHTH_TURN = 32;

    private static final int CLOSE_RANGE_SQ = 4900;     // ~70px range

    private static final int TICK_CAP = 800;

    // State flags
    private static final int ST_TACTICAL = 4;

    // AI modes
    public static int mode = 0;
    public static boolean specialActive = false;
    public static final int MODE_LOCATE = 0;

    private int baseTick;
    private int altBaseTick;
    private int currentTick;

    private void stepToward(GameObject target) {
        while (true) {
            int dist = distanceTo(target);
            if (dist <= 0) return;

            boolean altTarget = (target == pendingTarget) && (target != target2);
            int tick = currentTick;
            int pad;
            if (altTarget) {
                pad = tick - altBaseTick;
            } else {
                pad = tick - baseTick;
            }

            // Misses grow likelier the longer the target has been aimed at: pad is the number of
            // ticks since the base tick, reduced by weapon stat 2 and floored at 0. The roll below
            // then ranges from 100 - pad3 up to 100.
            int pad3;
            pad3 = pad - Game.weaponStat(state[0], 2);
            if (pad3 < 0) pad3 = 0;

            int result = Game.randomRange(100 - pad3, 100);

            // Hit chance for kinds 2, 3 and 4: 10 when the target has no controller or has an
            // action pending, 70 when it is at or beyond CLOSE_RANGE_SQ and has idled for TICK_CAP
            // ticks or more, and 90 otherwise.
            int pad5 = 0;
            if (target.ctrl == null) {
                pad5 = 10;
            } else {
                int pad2 = distanceTo(target);
                if (target.ctrl.actionPending) {
                    pad5 = 10;
                } else if (target.ctrl.actionPending || pad2 >= CLOSE_RANGE_SQ) {
                    if (target.ctrl.actionPending || target.idleTicks >= TICK_CAP) {
                        pad5 = 70;
                    } else {
                        pad5 = 90;
                    }
                } else {
                    pad5 = 90;
                }
            }

            int result5 = Game.randomRange(0, 100);

            // Kinds other than 2, 3 and 4 only miss at a distance above 900 (30 squared), with a
            // nonzero pad3, weapon below 8, and a roll under weapon stat 10.
            if (target.kind != 4
                    && target.kind != 2
                    && target.kind != 3) {
                if (pad3 != 0 && state[0] < 8 && dist > 900
                        && result < Game.weaponStat(state[0], 10)) {
                    if (state[0] > 0) {
                        Game.spawnEffect(
                                target.getX() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                                target.getY() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                                1
                        );
                    }
                    return;
                }
            } else if (state[0] < 8 && pad5 < result5) {
                // A target that is busy with an action can pass the shot to the object findUnitAt
                // returns. The loop then starts again against that object; this is the only path
                // that repeats.
                if (target.ctrl.actionPending) {
                    GameObject obstacle = findUnitAt(self, target);
                    if (obstacle != null) {
                        target = obstacle;
                        continue;
                    }
                }
                if (state[0] > 0) {
                    Game.spawnEffect(
                            target.getX() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                            target.getY() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                            1
                    );
                }
                // A miss drops the lock for whichever slot this target used, so the next lock
                // restarts at 10.
                if (target == target2) {
                    pendingTarget2 = null;
                    mainLockTimer = 10;
                } else {
                    altLock = null;
                    altLockTimer = 10;
                }
                return;
            }

            int dx = self.posX - target.posX;
            int dy = self.posY - target.posY;
            int damage = Game.weaponStat(state[0], 3);

            if (target.kind == 4) {
                if (dist < 900) {
                    damage += 15;
                }

                // Repeated high-chance hits on the same locked target add 10 to that slot's timer
                // each time; hitting anything else resets both timers.
                if (pad5 >= 90) {
                    if (target == target2 && pendingTarget2 == target) {
                        mainLockTimer += 10;
                    } else if (target == pendingTarget && altLock == target) {
                        altLockTimer += 10;
                    } else {
                        mainLockTimer = 10;
                        altLockTimer = 10;
                    }

                    if (target == target2) {
                        pendingTarget2 = target;
                    } else {
                        altLock = target;
                    }

                    // dist is compared against squared ranges, so for example 4096 is 64 squared.
                    // Beyond 50176 the threshold stays 0, so no instant kill can happen.
                    int threshold = 0;
                    if (dist < 4096) {
                        threshold = 45; // 0-64
                    } else if (dist < 9216) {
                        threshold = 30; // 64-96
                    } else if (dist < 25600) {
                        threshold = 25; // 96-160
                    } else if (dist < 50176) {
                        threshold = 20; // 160-224
                    }

                    // Setting damage to the target's full health makes the instant kill go through
                    // the ordinary kill check just below.
                    if (result5 < threshold) {
                        target.ctrl.state[15] = 1;
                        damage = target.health;
                    }
                }

                if (damage >= target.health) {
                    if (target == target2) {
                        pendingTarget2 = null;
                        mainLockTimer = 10;
                    } else {
                        altLock = null;
                        altLockTimer = 10;
                    }
                }
            } else if (target.kind == 2
                    || target.kind == 3) {
                target.ctrl.fleeFrom(self);
            }

            if (state[0] == 8) {
                int hitsLeft = Game.weaponStat(state[0], 1);
                Game.spawnEffect(target.getX(), target.getY(), 8);
                if (Game.isVisible(target)) {
                    Game.playSound(1, 28, false);
                }

                // The scatter is the product of two rolls shifted into 8.8 fixed point, for
                // example 2 * 3 = 6, which gives 1536. The sign comes from dx and dy, so the
                // offset points back toward the shooter.
                int shotX = target.posX + (dx < 0 ? -1 : 1) * (Game.randomRange(1, 4) * Game.randomRange(1, 4) << 8);
                int shotY = target.posY + (dy < 0 ? -1 : 1) * (Game.randomRange(1, 4) * Game.randomRange(1, 4) << 8);
                Game.fireProjectile(shotX, shotY, damage, hitsLeft, aimPoint);
            } else if (state[0] == 9) {
                Game.throwToward(target.getX() - self.posX, target.getY() - self.posY, self);
            } else {
                // The damage goes in bits 8-15 and the action id in the low byte. Only the low 8
                // bits of the damage survive, so for example 20 is sent as 0x1406.
                target.ctrl.dispatchAction(
                        (damage & 0xFF) << 8 | ACT_ATTACK,
                        self
                );
                // Visible kind 4 units within 150 tiles of the hit target are switched to state
                // 0x22 against the player, unless they are flagged 0x20 or already in state 0x12.
                GameObject pl = GameObject.headObject;
                while (pl != null) {
                    if (!Game.secondaryMode && pl.ctrl != null && pl.kind == 4
                            && (pl.flags & 0x20) != 32
                            && pl.ctrl.state[3] != 0x12 && target != pl
                            && Game.isVisible(pl)) {
                        int d2 = GameObject.approxMagnitude(
                                target.posX - pl.posX,
                                target.posY - pl.posY
                        );
                        if (d2 > 0 && d2 < 150 * 256 && state[3] != 0x22) {
                            pl.ctrl.setAction(Game.player, 0x22, 2);
                        }
                    }
                    pl = pl.next;
                }
            }

            // Kills are only counted here for direct attacks. Weapons 8 and 9 deal their damage
            // later, through a projectile or a throw.
            if (target != null && target.health <= 0
                    && state[0] != 8 && state[0] != 9) {
                if ((target.flags & 0x20) == 32) {
                    Game.recordKill(2);
                } else {
                    Game.recordKill(0);
                }
            }
            return;
        }
    }

    public final void dispatchAction(int action, GameObject source) {
        switch (self.kind) {
            case 1:
                executeAction(action, source);
                return;

            case 2:
                if (self == focusCar) {
                    switch (action & 0xFF) {
                        case 2: {
                            self.flags &= ~8;
                            self.flags &= ~4;

                            // The player is placed next to the vehicle with the first option, then
                            // the second. If both fail, the first is retried with noInteraction
                            // set.
                            boolean result = Game.activeVehicle.ctrl.moveTo(Game.player, true);
                            if (!result) {
                                result = Game.activeVehicle.ctrl.moveTo(Game.player, false);
                            }

                            if (!result) {
                                noInteraction = true;
                                Game.activeVehicle.ctrl.moveTo(Game.player, true);
                                noInteraction = false;
                            }
                            return;
                        }
                        case 7: { // death
                            if (self == Game.player) {
                                autoMode = false;
                                drawOffsetY = -1;
                                drawOffsetX = -1;
                                pickUpAt(self.posX, self.posY);
                                Game.player.direction = (byte) (Game.player.direction & 3);
                                if (Game.playerBusy) {
                                    Game.player.ctrl.setState(0);
                                    Game.playerBusy = false;
                                }
                                Game.player.ctrl.dispatchAction(7, source);
                            }
                            die();
                            Game.playSound(0, 15, false);
                            return;
                        }
                        case 10: {
                            autoMode = false;
                            drawOffsetY = -1;
                            drawOffsetX = -1;

                            // A vehicle in state[0xB] of 3 or more skips the hold-to-exit logic
                            // and only shows prompt 1.
                            if (state[0xB] < 3) {
                                if ((self.flags & ST_TACTICAL) != ST_TACTICAL) {
                                    self.flags |= ST_TACTICAL;
                                    Game.holdTimer = 0;
                                } else if (Game.holdTimer >= 1500) {
                                    dispatchAction(2, source);
                                    Game.player.ctrl.dispatchAction(0x0A, source);
                                    Game.promptState = 0;
                                    return;
                                }
                            }
                            Game.promptState = 1;
                        } return;
                        case 6: { // damage
                            applyDamage((action >> 8) & 0xFF, false);
                            return;
                        }
                        case 3: {
                            source.flags |= 0x100000;
                            if (state[3] != 0x0B) {
                                enterState(0x0B, source);
                            }
                        } return;
                        case 9: {
                            if (!Game.vehicleInvulnerable) {
                                applyDamage((action >> 8) & 0xFF, false);
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                handleNpcAction(action, source);
                return;

            case 3:
                handleNpcAction(action, source);
                return;

            case 4:
                handlePedestrianAction(action, source);
                return;
        }
    }

    /**
     * Execute an action on this unit — by action ID.
     */
    public final void executeAction(int action, GameObject source) {
        switch (action & 0xFF) {
            case ACT_ATTACK:
            case ACT_DEATH: {
                // Action 13 resets the state to 0 except in modes 0, 2, 3 and 11.
                if (mode != MODE_LOCATE && mode != 3 && mode != 2 && (action & 0xFF) == 13 && mode != 11) {
                    setState(0);
                }
                // The amount comes from bits 8-15. ACT_ATTACK scales it by 140/256 with rounding:
                // 20 becomes (2800 + 128) >> 8 = 11.
                int amount = (action >> 8) & 0xFF;
                if ((action & 0xFF) == ACT_ATTACK) {
                    amount = (amount * 140 + 128) >> 8;
                }
                // Armor absorbs only ACT_ATTACK. With armor 5 and an amount of 11, armor becomes
                // -6 and 6 gets through; with armor 20, armor becomes 9 and nothing gets through.
                if ((action & 0xFF) == 6 && Game.armor > 0) {
                    Game.armor -= amount;
                    if (Game.armor < 0) amount = -Game.armor;
                    else amount = 0;
                }
                self.health -= amount;

                Game.playSound(2, 30, false);

                if ((action & 0xFF) == 13) {
                    notifyEvent(this, 15, self.direction, 1);
                    idleTicks = 0;
                }

                // A unit carrying the tracked item drops it through ACT_CLEANUP before any death
                // is handled.
                if (Game.trackedItem == state[5]) dispatchAction(0x0C, source);

                if (self.health <= 0) {
                    // Invincibility refills health to getMaxSpeed() and skips the death dispatch.
                    if (Game.invincible) {
                        self.health = getMaxSpeed();
                    } else {
                        self.health = 0;
                        notifyEvent(this, 17, self.direction, -1);
                        dispatchAction(7, source);
                    }
                    return;
                }

                if ((action & 0xFF) == 13) {
                    notifyEvent(this, 15, self.direction, 1);
                }

                // In MODE_LOCATE, an armed unit (not weapon 8 or 9) turns on a visible attacker,
                // unless its sequence index is 39.
                if (mode == MODE_LOCATE && state[0] > 0 && state[0] != 9 && state[0] != 8) {
                    if (Game.isVisible(source) && (GameObject.seqToIndex(self) != 39)) {
                        target2 = source;
                        aimAt(target2);
                        setState(5);
                    }
                }

                Game.spawnParticles(self.posX, self.posY, 2, 0, 0, -1);
                updateTargets();
            } return;

            case 7: {
                // playerDead blocks repeat death handling until it is cleared elsewhere.
                if (Game.playerDead) {
                    return;
                }
                Game.markerY = -1;
                Game.markerX = -1;
                if (mode == 11) {
                    resetMode();
                }
                if (sequenceId != -1) {
                    sequenceActive = false;
                    Game.stopSequence();
                    setState(0);
                    specialActive = false;
                    clearSequence();
                }
                Game.playerDead = true;
                Game.pendingAction = -1;
                Game.setStatus(-1, -2);
                Game.message = "";
                Game.messageTimer = -1;
                self.idleTicks = 0;
                self.flags = 1;
                self.health = 0;
                Game.bonusCounter = 0;
                clearActions();
                // The 1200 penalty only applies when money is above 1200, so money never drops to
                // 0 or below here.
                if (Game.money > 1200) {
                    Game.moneyDisplay = Game.money -= 1200;
                }
                // This samples the tile 16 rows below. When that tile is not solid and lies on a
                // higher level than the unit, the unit is lifted by 4096, which is 16 tiles.
                int tile = Game.tileInfo(Game.tileAt(self.posX + 128 >> 8, (self.posY + 128 >> 8) + 16));
                if (!Game.isSolidTile(tile) && self.baseLevel < (tile & ~0xe0)) {
                    self.posY -= 4096;
                }
                notifyEvent(this, 17, self.direction, -1);
                Game.cameraState = 0;
                Game.centerCamera(self.posX + 128 >> 8, self.posY + 128 >> 8);
                Game.respawnState = 1;
                Game.playSound(0, 15, false);
            } return;

            case ACT_GRAPPLE: {
                self.health -= (action >>> 8) & 0xFF;

                if (mode == MODE_LOCATE || mode == 6) {
                } else {
                    setState(0);
                    notifyEvent(this, 17, self.direction, -1);
                }
                if (self.health <= 0) {
                    if (Game.invincible) {
                        self.health = getMaxSpeed();
                        return;
                    } else {
                        self.health = 0;
                        self.direction = (byte) (self.direction / 4);
                        notifyEvent(this, 17, self.direction, -1);
                        dispatchAction(0x07, source);
                    }
                }
            } return;

            case ACT_REMOVE: {
                autoMode = false;
                drawOffsetY = -1;
                drawOffsetX = -1;
                Game.resetHud();
                Game.markerY = -1;
                Game.markerX = -1;
                Game.playerArrested = true;
                Game.setStatus(-1, -2);
                Game.message = "";
                Game.messageTimer = -1;
                self.idleTicks = 0;
                self.flags = 1;
                self.flags |= 1024;
                Game.cameraState = 0;
                // Adding 128 before the shift rounds to the nearest tile: 0x1280 becomes 0x13.
                int tilex = (int)((self.posX + 128) >> 8);
                int tiley = (int)((self.posY + 128) >> 8);
                Game.centerCamera(tilex, tiley);
                Game.respawnState = 1;
                Game.useOwnPosition = true;
                stepCounter = 0;
                notifyEvent(this, 17, self.direction, -1);
                Game.playSound(0, 14, false);
            } return;

            case ACT_RETREAT: {
                if (mode == 11) {
                    resetMode();
                }
                facePlayer(source);
                self.direction = (byte) (self.direction / 4);
                // 0x0209 is ACT_GRAPPLE with an amount of 2.
                executeAction(0x0209, source);

                // Flag 1024 is only set after this check, so the impact particles appear only on
                // the first retreat.
                if ((self.flags & 1024) == 0) {
                    // Integer precedence gives (2000 / tickRate) << 8, so tickRate must be
                    // nonzero. With tickRate 20 the limit is 25600.
                    if (Math.abs(source.velX) + Math.abs(source.velY) > 2000 / Game.tickRate << 8) {
                        int xx = (self.posX - source.posX < 0 ? -1 : 1) << 11;
                        int yy = (self.posY - source.posY < 0 ? -1 : 1) << 11;
                        Game.spawnParticles(self.getX() + xx, self.getY() + yy, 2, 0, 0, self.direction);
                    }
                }
                self.idleTicks = 0;
                // Every flag except 256 is cleared before 1024 is set.
                self.flags = 2 | self.flags & 256;
                self.flags |= 1024;
                Game.linkedObject = null;
                Game.linkedTarget = null;
                Game.linked = false;
                notifyEvent(this, 17, (byte) (self.direction & 3), -1);
            } return;

            case ACT_CLEANUP: {
                // Nothing is dropped when the unit holds no item (state[5] < 0) and no weapon
                // (state[0] <= 0).
                if (state[5] < 0 && state[0] <= 0) {
                    return;
                }

                Game.spawnData[0xB] = 0x00;
                Game.spawnData[0x0] = (byte) 0x07;
                Game.spawnData[0x2] = (int) (self.posX + 128) >> 8;
                Game.spawnData[0x3] = (int) (self.posY + 128) >> 8;
                Game.spawnData[0xA] = (byte) 0xFF;
                Game.spawnData[0x4] = (byte) 0x00;
                Game.spawnData[0x5] = (byte) 0x00;
                GameObject temp = GameObject.createFromData(Game.spawnData);
                temp.flags = 0;
                temp.ctrl.settings[2] = 1;

                // The dropped object shows the weapon if there is one, otherwise the held item.
                temp.anim = (state[0] > 0) ? (short)state[0] : (short)state[5];
                // The drop is raised by 5 << 10 = 5120, and this is undone when the tile level
                // differs from the unit's base level.
                temp.posY += (5 << 10);
                int tilex = (int) (self.posX + 128) >> 8;
                int tiley = (int) (self.posY + 128) >> 8;
                if ((Game.tileInfo(Game.tileAt(tilex, tiley)) & ~0xe0) != self.baseLevel) {
                    temp.posY -= (5 << 10);
                }
                temp.velX = 0;
                temp.velY = 0;
                temp.idleTicks = 0;
                temp.direction = 0;
                temp.updateAnimation();
                if (Game.trackedItem == state[5]) {
                    temp.flags |= 0x800;
                    Game.trackItem(temp);
                }
                // -1 marks the unit as holding no item, which is the condition the early return
                // above checks.
                state[5] = -1;
            } return;

            case ACT_STOMP: {
                if (Game.secondaryMode) {
                    if (Game.holdTimer >= 1500) {
                        dispatchAction(7, source);
                        Game.promptState = 0;
                        return;
                    }
                } else {
                    // The first dispatch only starts the hold timer. A later dispatch after 1500
                    // ticks completes the action, as 7 in secondary mode or 0x0A otherwise.
                    if ((self.flags & ST_TACTICAL) != ST_TACTICAL) {
                        self.flags |= ST_TACTICAL;
                        Game.holdTimer = 0;
                        idleCount = 0;
                        releaseGrabs(7);

                    } else if (Game.holdTimer >= 1500) {
                        dispatchAction(0x0A, source);
                        Game.promptState = 0;
                        return;
                    }
                }
                if (Game.secondaryMode) {
                    Game.promptState = 3;
                } else {
                    Game.promptState = 1;
                }
                return;
            }

            case 4: {
                updateAction();

                // Having ammo, having weapon 0, or running a script that uses this weapon or event
                // 388/389 keeps the current weapon. Any other case moves to the next weapon.
                if (Game.ammo[normalizeState(state[0])] > 0 || state[0] == 0) {
                } else if (Game.scriptIndex >= 0 && Game.scriptWeapon != 0 && state[0] == Game.scriptWeapon - 1
                        || Game.scriptIndex >= 0 && (Game.scriptEvent == 389 || Game.scriptEvent == 388)) {
                } else {
                    nextWeapon();

                    switch (state[0]) {
                        case 8: case 9:
                            resetAim();
                            return;
                    }
                }
            } return;

            default:
                return;
        }
    }

    // Performed action IDs
    public static final int ACT_ATTACK = 0x06;
    public static final int ACT_GRAPPLE = 0x09;
    public static final int ACT_REMOVE = 0x0A;
    public static final int ACT_RETREAT = 0x0B;
    public static final int ACT_CLEANUP = 0x0C;
    public static final int ACT_DEATH = 0x0D;
    public static final int ACT_STOMP = 0x0F;

    private boolean hitTest(int x, int y) {
        // Zones are only tested when zone data is loaded and no script is running.
        if (Game.zoneData != null && Game.scriptIndex == -1) {

            // A stunned unit can only hit zones on tiles whose top three info bits are 0x40.
            if (isStunned()) {
                int tileid = Game.tileInfo(Game.tileAt(x + 128 >> 8, y + 128 >> 8)) & 0xE0;
                if (tileid == 0x40) {
                } else {
                    return false;
                }
            }

            int tilex = x + 128 >> 8;
            int tiley = y + 128 >> 8;
            tilex /= 1024;
            tiley /= 1024;
            if (tilex >= Game.gridWidth) {
                tilex = Game.gridWidth - 1;
            }
            if (tiley >= Game.gridHeight) {
                tiley = Game.gridHeight - 1;
            }
            // Zone lookups work on a coarser grid: positions are 8.8 fixed point, so rounding to a
            // tile and then dividing by 1024 gives the zone cell. Only the upper edge is clamped;
            // a negative index is rejected just below.
            int tile = tiley * Game.gridWidth + tilex;
            if (tile < 0 || tile >= Game.zoneMap.length) {
                return false;
            }
            // Each tile is tested against its own zone cell and its left, upper and upper-left
            // neighbours (offsets 0, -1, -gridWidth, -gridWidth-1), so a box that starts in a
            // neighbouring cell and reaches into this one is still found.
            for (int tileidx = 0; tileidx < 4; tileidx++) {
                int cell = tile - tileidx % 2;
                cell -= tileidx / 2 * Game.gridWidth;
                if (cell < 0) {
                    continue;
                }
                int tileid = Game.zoneMap[cell] & 0x3F;
                if (Game.zoneData[tileid] == null) {
                    continue;
                }
                // Each zone record is eight shorts: x, y at 0 and 1, id at 3, width and height at
                // 4 and 5, type at 6. Bounds are inclusive, and the first match wins and is stored
                // in Game.hitZoneType and Game.hitZoneId.
                for (int i = 0; i < Game.zoneData[tileid].length / 8; i++) {
                    int jj = Game.zoneData[tileid][i << 3] << 8;
                    int kk = Game.zoneData[tileid][(i << 3) + 1] << 8;
                    int ll = Game.zoneData[tileid][(i << 3) + 4] << 8;
                    int mm = Game.zoneData[tileid][(i << 3) + 5] << 8;
                    jj += cell % Game.gridWidth * Game.cellWidth << 8;
                    kk += cell / Game.gridWidth * Game.cellHeight << 8;
                    short colid = Game.zoneData[tileid][(i << 3) + 3];
                    short type = Game.zoneData[tileid][(i << 3) + 6];
                    if (!Game.isZoneDisabled(colid)) {
                        // While useOwnPosition is set, the unit's own position is tested and the
                        // x, y arguments are ignored.
                        if (!Game.useOwnPosition) {
                            if (x <= jj + ll && x >= jj) {
                                if (y <= kk + mm && y >= kk) {
                                    Game.hitZoneType = type;
                                    Game.hitZoneId = colid;
                                    return true;
                                }
                            }
                        } else {
                            if (self.posX <= jj + ll && self.posX >= jj) {
                                if (self.posY <= kk + mm && self.posY >= kk) {
                                    Game.hitZoneType = type;
                                    Game.hitZoneId = colid;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;

        }
        return false;
    }

    public final boolean checkHit(int x, int y) {
        return snapToPath(x, y);
    }
}
