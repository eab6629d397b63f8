final class UnitController implements Updatable
{
    final byte[] state = new byte[23];
    public Actor target2;
    public Actor facing;
    public Actor self;
    public static Actor pendingTarget = null;
    private static boolean debugFlag = false;
    private static int forcedAction = -1;
    private static int[] scratch = new int[3];
    private static boolean inRange = false;
    private static boolean pendingInRange = false;
    private static short[][] valueGrid = new short[15][7];
    private byte followState = -1;
    int idleTicks = 0;
    private static Actor[] actorSlots = null;
    static Sprite[] sprites = new Sprite[32];
    private static Resources resources;
    private static byte[] slotBytes = new byte[6];
    public static int mode = 0;
    public static boolean optionEnabled = false;
    public static boolean optionLocked = false;
    private int animId;
    private int animDir;
    private static boolean pendingReset = false;

    private static Actor pickTarget(Actor actor, boolean secondary, boolean alternate) {
        if (actor.ctrl.state[0] == 0)
            actor.ctrl.target2 = null;
        Actor best = actor.ctrl.target2;
        if (secondary)
            best = pendingTarget;
        if (alternate)
            best = pendingTarget;
        // A stored target is dropped if it is kind 6, dead, small, in state 2 or following in
        // state 4. A dropped pendingTarget is cleared only on the secondary path; every other path
        // clears target2, including the alternate one.
        if (best != null && (best.kind == 6 || best.health <= 0 || best.isSmall || best.ctrl.state[3] == 2 || best.ctrl.followState == 4)) {
            best = null;
            if (secondary)
                pendingTarget = null;
            else
                actor.ctrl.target2 = null;
        }
        int x = actor.posX;
        int y = actor.posY;
        int dir = actor.direction;
        // Kind 2 stores direction four times larger, so it is scaled back to 0..3 here.
        if (actor.kind == 2)
            dir = actor.direction / 4;
        int bestDist;
        if (best != null)
            bestDist = actor.approxDistance(best);
        else
            bestDist = Updatable.halfScreenH << 8;
        if (mode == 9 && bestDist < 7360 << 2) {
            bestDist = Game.viewHeight << 8;
            actor.ctrl.target2 = null;
            best = null;
        }
        for (Actor candidate = Actor.headObject; candidate != null; candidate = candidate.next)
        {
            // These are recomputed on every pass because best can change inside the loop.
            boolean bestSpecial = best != null && (best.ctrl.state[3] >= 27 && best.ctrl.state[3] <= 47 && best.ctrl.state[3] != 36);
            boolean bestPriority = best != null && (bestSpecial || (best.flags & 0x20) != 0 && Game.alertLevel > 0);
            if (candidate.ctrl == null || candidate == Game.player || candidate == Game.escort || candidate.kind == 6 || candidate.kind == 5 || candidate.kind == 7 || (secondary && candidate == Game.player.ctrl.target2) || (alternate && candidate == Game.player.ctrl.target2) || (alternate && candidate == pendingTarget) || candidate.ctrl.state[3] == 3 || candidate.ctrl.state[3] == 2 || candidate.ctrl.state[3] == 44 || candidate.ctrl.state[3] == 43 || candidate.isSmall || (candidate.flags & 0x20) == 32 && candidate.ctrl.state[3] == 7 || (candidate.flags & 0x800000) == 0x800000 || (candidate.flags & 0x1000) == 4096 || (candidate.ctrl != null && candidate.ctrl.followState == 4) || (candidate.flags & 0x40000000) == 0x40000000)
                continue;
            // An unarmed actor only considers candidates within one baseLevel of it that it can
            // move to.
            if (actor.ctrl.state[0] == 0 && (Math.abs(actor.baseLevel - candidate.baseLevel) > 1 || !actor.ctrl.canMoveTo(candidate.posX + 128 >> 8, candidate.posY + 128 >> 8, false)))
                continue;
            // The candidate must lie on the side the actor faces (0 = larger x, 2 = smaller x, 1 =
            // smaller y, 3 = larger y). Modes 5, 6, 7 and 9 drop this facing test.
            if ((dir == 2 && candidate.posX < x) || (dir == 1 && candidate.posY < y) || (dir == 0 && candidate.posX > x) || (dir == 3 && candidate.posY > y) || mode == 7 || mode == 5 || mode == 9 || mode == 6)
            {
                // Distance is measured from the player, not from the searching actor. In mode 9
                // anything closer than 7360 << 2 = 29440 is skipped, matching the reset of the
                // starting target above.
                int dist = candidate.approxDistance(Game.player);
                if (mode == 9 && dist < 7360 << 2)
                    continue;
                boolean bestIsVehicle = false;
                boolean candidateHigherRank = false;
                boolean candidateAlerted = false;
                boolean candidateSpecial = false;
                boolean candidateHostile = false;
                boolean candidatePriority = (candidate.ctrl.state[3] >= 27 && candidate.ctrl.state[3] <= 47 && candidate.ctrl.state[3] != 36);
                candidatePriority = candidatePriority || ((candidate.flags & 0x20) != 0 && Game.alertLevel > 0);
                if (best != null && !bestPriority)
                {
                    bestIsVehicle = ((best.kind == 2 || best.kind == 3) && (candidate.kind != 2 && candidate.kind != 3));
                    candidateHigherRank = best.ctrl.state[0] < candidate.ctrl.state[0];
                    candidateHostile = (best.flags & 0x800) == 0 && (candidate.flags & 0x800) != 0;
                    candidateAlerted = (best.flags & 0x20) == 0 && (candidate.flags & 0x20) != 0 && Game.alertLevel > 0;
                    candidateSpecial = !(best.ctrl.state[3] >= 27 && best.ctrl.state[3] <= 34) && (candidate.ctrl.state[3] >= 27 && candidate.ctrl.state[3] <= 34);
                }
                // For an armed actor (state[0] != 0), a candidate it can see is taken on rank
                // alone, ignoring distance. The order is priority state, then the 0x800 flag, then
                // states 27..34, then the 0x20 alert, then a higher state[0], and last a
                // non-vehicle over a vehicle. Each later test only applies when the earlier flags
                // match.
                if (actor.ctrl.state[0] != 0 && (Game.isOnScreen(candidate.posX, candidate.posY) || Game.hasLineOfSight(actor.posX, actor.posY, candidate.posX, candidate.posY)) && best != null && ((candidatePriority && !bestPriority) || candidateHostile || (candidateSpecial && (best.flags & 0x800) == (candidate.flags & 0x800)) || (candidateAlerted && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20)) || (candidateHigherRank && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 34)) || (bestIsVehicle && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 34) && best.ctrl.state[0] == candidate.ctrl.state[0])))
                {
                    best = candidate;
                    bestDist = dist;
                } else
                {
                    if (best != null && !candidatePriority)
                    {
                        boolean bestHostileOnly = (candidate.flags & 0x800) == 0 && (best.flags & 0x800) != 0;
                        boolean bestAlertedOnly = (candidate.flags & 0x20) == 0 && (best.flags & 0x20) != 0 && Game.alertLevel > 0;
                        boolean bestHigherRank = candidate.ctrl.state[0] < best.ctrl.state[0];
                        boolean candidateIsVehicle = (candidate.kind == 2 || candidate.kind == 3) && best.kind != 2 && best.kind != 3;
                        boolean bestSpecialOnly = !(candidate.ctrl.state[3] >= 27 && candidate.ctrl.state[3] <= 34) && best.ctrl.state[3] >= 27 && best.ctrl.state[3] <= 34;
                        // the current target still outranks this candidate
                        if (bestHostileOnly || (bestSpecialOnly && (best.flags & 0x800) == (candidate.flags & 0x800)) || (bestAlertedOnly && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20)) || (bestHigherRank && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 33)) || (candidateIsVehicle && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 34) && best.ctrl.state[0] == candidate.ctrl.state[0]))
                            continue;
                    }
                    // A candidate exactly on the player (dist 0) is never picked on distance.
                    // Visibility here is checked from the player's position, not the actor's.
                    if (dist > 0 && dist < bestDist && (Game.isOnScreen(candidate.posX, candidate.posY) || Game.hasLineOfSight(Game.player.posX, Game.player.posY, candidate.posX, candidate.posY)))
                    {
                        // A priority target can only be replaced on distance by another priority
                        // candidate.
                        if (!bestPriority || candidatePriority)
                        {
                            best = candidate;
                            bestDist = dist;
                        }
                    }
                }
            }
        }

        // Secondary search falls back to the player's target. It also prefers that target when it
        // is attackable and the found one is not.
        if (secondary)
        {
            if (best == null)
                best = Game.player.ctrl.target2;
            else
            if (!isAttackable(best) && isAttackable(Game.player.ctrl.target2))
                best = Game.player.ctrl.target2;
        } else
        if (alternate)
        {
            // Alternate search keeps its result if that result is attackable or pendingTarget is
            // not. Otherwise it uses pendingTarget, or the player's target when pendingTarget is
            // null.
            if (best != null && (isAttackable(best) || !isAttackable(pendingTarget)))
                ;
            else
            if (pendingTarget != null)
                best = pendingTarget;
            else
                best = Game.player.ctrl.target2;
        } else
        if (best != null && Game.player.kind == 1 && mode == 5 && (!debugFlag || (Game.player.flags & 0x18) == 24))
            Game.player.ctrl.aimAt(best);
        return best;
    }

    /**
     * Null is not attackable, and kinds 2 and 3 never are, whatever their flags.
     */
    private static boolean isAttackable(Actor actor) {
        return actor != null && actor.kind != 2 && actor.kind != 3 && (actor.flags & 0x800) != 0;
    }

    /**
     * Runs only while alertLevel is 0. The first alerted (0x20) actor that is not kind 2, not the
     * player and not casting advances the stage exactly once. Every such actor must have a ctrl.
     */
    private static void checkAlerts() {
        if (Game.alertLevel != 0)
            return;
        Actor actor = Actor.headObject;
        do
        {
            if (actor == null)
                break;
            if ((actor.flags & 0x20) == 32 && actor.kind != 2 && actor != Game.player && !actor.ctrl.isCasting())
            {
                advanceStage();
                break;
            }
            actor = actor.next;
        } while (true);
    }

    private void scatterEffect(int index, boolean isSpell)
    {
        // index is row-major over mapStride, e.g. index = 3 * mapStride + 5 gives row 3, column 5.
        int row = index / Game.mapStride;
        int column = index - row * Game.mapStride;
        int x;
        int y;
        if (isSpell)
        {
            // + binds tighter than << so the whole sum becomes fixed-point. Spell effects spread
            // around the tile corner with an offset of -32 plus randomRange(0, 64). Other effects
            // fall within randomRange(0, 16) of the corner.
            y = ((row << 4) + Game.randomRange(0, 64)) - 32 << 8;
            x = (column << 4) + Game.randomRange(0, 64) - 32 << 8;
        } else
        {
            y = (row << 4) + Game.randomRange(0, 16) << 8;
            x = (column << 4) + Game.randomRange(0, 16) << 8;
        }
        // Adding 128 before >> 8 rounds to the nearest whole unit rather than truncating.
        int tile = Game.tileAt(x + 128 >> 8, y + 128 >> 8);
        Game.overLedge = false;
        // overLedge is shared game state. It is reset here so a stale value from an earlier shot
        // cannot pick the marker.
        if(!isSpell && (Game.tileInfo(tile) & ~0xe0) == 31)
        {
            Game.overLedge = true;
        }

        boolean water = false;
        if((Game.tileInfo(tile) & 0xe0) == 64)
        {
            water = true;
        }
        if(state[0] == 8 || state[0] == 9)
        {
            int radius = Game.weaponStat(state[0], 3);
            int damage;
            if((damage = Game.weaponStat(state[0], 1)) > 0)
                Game.applyAreaDamage(x, y, radius, damage, self);
            Game.placeMarker(x, y, 8);
            if(Game.isAudible(this))
                Game.playSound(1, 28, false);
        }
        else
        {
            // The ledge marker wins over the water marker.
            if(Game.overLedge)
            {
                Game.placeMarker(x, y, 320);
            }
            else if(water)
            {
                Game.placeMarker(x, y, 4097);
            }
            else
            {
                Game.placeMarker(x, y, 1);
            }
        }
    }
    private void aimAlongDirection()
    {
        if (state[0] <= 0)
            return;
        int x = -1;
        int y = -1;
        // direction << 2 only yields 0, 4, 8, 12..., so the diagonal cases 2, 6, 10 and 14 are
        // reached only through forcedAction. Any other value leaves x and y at -1.
        int dir = self.direction << 2;
        boolean counting = true;
        if (forcedAction != -1)
            dir = forcedAction;
        Game.overLedge = false;
        switch (dir)
        {
case 4: // '\004'
            // Walks up one tile (4096 = 16 << 8) at a time to 2560 (10 << 8) inside the top of the
            // view. blockCount counts tiles before the first one of value 31, and stepCount counts
            // the value-31 tiles.
            for (int step = 1; self.posY - (step << 12) >= Game.viewY + 2560; step++)
            {
                if ((Game.tileInfo(Game.tileAt(self.posX + 128 >> 8, self.posY - (step << 12) + 128 >> 8)) & ~0xe0) == 31)
                {
                    Game.stepCount++;
                    counting = false;
                }
                if (counting)
                    Game.blockCount++;
            }

            // At most three value-31 tiles are added to the distance.
            if (Game.stepCount > 3)
                Game.stepCount = 3;
            x = self.posX;
            y = self.posY - 4096 * (Game.stepCount + Game.blockCount);
            int tileKind = Game.tileKindAt(x + 128 >> 8, y + 128 >> 8);
            // A ledge jump needs more than three clear tiles before it. Tile kinds 5..7 map to
            // jumpDir 0..2. Any other kind cancels the jump and pulls the target back by stepCount
            // tiles.
            if (Game.blockCount > 3 && Game.stepCount != 0)
            {
                Game.overLedge = true;
                if (tileKind >= 5 && tileKind <= 7)
                    Game.jumpDir = tileKind - 5;
                else
                {
                    Game.jumpDir = 0;
                    Game.overLedge = false;
                    y += 4096 * Game.stepCount;
                }
            }
            // stepCount and blockCount are shared counters, so every scanning case must zero them
            // before leaving.
            Game.stepCount = 0;
            Game.blockCount = 0;
            break;

        case 8: // '\b'
            x = Game.viewX + 2560;
            y = self.posY;
            int leftLevel = self.baseLevel;
            // A tile more than 2 above the actor's baseLevel stops the scan and marks it blocked.
            for (int step = 1; self.posX - (step << 12) >= x; step++)
                if ((Game.tileInfo(Game.tileAt(self.posX - (step << 12) + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0) - leftLevel > 2)
                {
                    Game.blockCount = 1;
                    break;
                } else
                {
                    Game.stepCount++;
                }

            if (Game.stepCount != 0)
            {
                Game.overLedge = true;
                Game.jumpDir = 7;
            }
            // overLedge needs both at least one clear step and a blocking tile. Without a ledge, x
            // stays at the left view margin.
            if (Game.blockCount == 0)
                Game.overLedge = false;
            int leftProbe = 1;
            do
            {
                if (leftProbe >= 10 || !Game.overLedge)
                    break;
                // Probes past the last clear tile in tenths of a tile (4096 / 10 = 409), at most
                // nine times, stopping where the height rises by 2 or more.
                x = self.posX - 4096 * Game.stepCount - ((leftProbe << 12) / 10);
                int leftHeight = Game.tileInfo(Game.tileAt(x + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0;
                if (leftHeight - leftLevel >= 2)
                    break;
                leftProbe++;
            } while (true);
            Game.blockCount = 0;
            Game.stepCount = 0;
            break;

        case 6: // '\006'
            x = Game.viewX + 2560;
            y = Game.viewY + 2560;
            break;

        case 2: // '\002'
            x = Game.viewX + (Game.viewWidth << 8) - 2560;
            y = Game.viewY + 2560;
            break;

        case 0: // '\0'
            x = Game.viewX + (Game.viewWidth << 8) - 2560;
            y = self.posY;
            int rightLevel = self.baseLevel;
            for (int step = 1; self.posX + (step << 12) <= x; step++)
            {
                if ((Game.tileInfo(Game.tileAt(self.posX + (step << 12) + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0) - rightLevel > 2)
                {
                    Game.blockCount = 1;
                    break;
                }
                Game.stepCount++;
            }

            if (Game.stepCount != 0)
            {
                Game.overLedge = true;
                Game.jumpDir = 8;
            }
            if (Game.blockCount == 0)
                Game.overLedge = false;
            x = self.posX + 4096 * Game.stepCount;
            int rightProbe = 1;
            do
            {
                if (rightProbe >= 10 || !Game.overLedge)
                    break;
                x = self.posX + 4096 * Game.stepCount + ((rightProbe++ << 12) / 10);
                int rightHeight = Game.tileInfo(Game.tileAt(x + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0;
                if (rightHeight - rightLevel >= 2)
                    break;
            } while (true);
            Game.blockCount = 0;
            Game.stepCount = 0;
            break;

        case 10: // '\n'
            x = Game.viewX + 2560;
            y = Game.viewY + (Game.viewHeight << 8) - 2560;
            break;

        case 12: // '\f'
            x = self.posX;
            y = Game.viewY + (Game.viewHeight << 8) - 2560;
            int downStep = 1;
            do
            {
                if (self.posY + (downStep << 12) > y)
                    break;
                int downTile = Game.tileAt(self.posX + 128 >> 8, self.posY + (downStep << 12) + 128 >> 8);
                // Steps down while tiles read 4 or less, stopping at the first taller tile or the
                // view's bottom margin.
                if ((Game.tileInfo(downTile) & ~0xe0) <= 4)
                    Game.stepCount++;
                else
                    break;
                downStep++;
            } while (true);
            y = self.posY + 4096 * Game.stepCount;
            Game.stepCount = 0;
            break;

        case 14: // '\016'
            x = Game.viewX + (Game.viewWidth << 8) - 2560;
            y = Game.viewY + (Game.viewHeight << 8) - 2560;
            break;
        }
        // Weapons 8 and 9 deal area damage at the aim point, with radius from stat 3 and damage
        // from stat 1. Zero damage still places the marker.
        if (state[0] == 8 || state[0] == 9)
        {
            int radius = Game.weaponStat(state[0], 3);
            int damage;
            if ((damage = Game.weaponStat(state[0], 1)) > 0)
                Game.applyAreaDamage(x, y, radius, damage, self);
            Game.placeMarker(x, y, 8);
            if (Game.isAudible(this))
                Game.playSound(1, 28, false);
        } else
        {
            if (Game.overLedge)
                Game.placeMarker(x, y, 320);
            else
                Game.placeMarker(x, y, 1);
        }
        Game.onWeaponFired(state[0]);
    }

    private void updateAction()
    {
        // While reloading, every kind except 2 has its 0x18 firing bits cleared and does nothing
        // else.
        if(Game.reloading && self.kind != 2)
        {
            self.flags &= 0xffffffe7;
            return;
        }
        
        Game.prepareWeapon(state[0]);
        // A shot fires only after idleTicks passes weapon stat 4.
        if (idleTicks > Game.weaponStat(state[0], 4))
        {
            if (self.kind == 1)
                launchAt(this, animId, self.direction, animDir);
            // inRange and pendingInRange are static, so they carry the last shot of any controller
            // into the code below.
            inRange = false;
            pendingInRange = false;
            idleTicks = 0;
            // Ammo is skipped for weapon 0, for kind 2 and for the scripted weapon.
            int chargeLevel = Game.ammo[normalizeState(state[0])];
            if(state[0] != 0)
            if (self.kind != 2 && (Game.scriptId < 0 || Game.scriptWeapon == 0 || (state[0] != Game.scriptWeapon - 1)))
            {
                if (Game.scriptId < 0 || Game.scriptState != 389 && Game.scriptState != 388)
                {
                    // With no ammo left the shot is abandoned before the 0x18 bits are set.
                    if (chargeLevel <= 0)
                    {
                        return;
                    } else
                    {
                        // Weapons 3 and 5 use two rounds per shot. With one left the count becomes
                        // -1, which is stored, and the method returns below.
                        if (state[0] == 3 || state[0] == 5)
                            chargeLevel -= 2;
                        else
                            chargeLevel--;
                        Game.ammo[normalizeState(state[0])] = chargeLevel;
                    }
                    if (chargeLevel <= 0 && state[0] != 8 && state[0] != 9)
                    {
                        if (Game.scriptId != -1 && (Game.scriptState == 389 || Game.scriptState == 388 || Game.scriptState == 361))
                            Game.advanceScript();
                        if (state[0] > 0)
                        {
                            // Weapons 1..3 share mask bits 0..2 and weapons 4..5 share bits 3..4,
                            // so emptying one removes the whole group. Others drop bit state[0] -
                            // 1, e.g. weapon 6 clears 0x20.
                            if (state[0] == 1 || state[0] == 2 || state[0] == 3)
                                Game.weaponMask &= ~(1 | 2 | 4);
                            else
                            if (state[0] == 4 || state[0] == 5)
                                Game.weaponMask &= ~(8 | 0x10);
                            else
                                Game.weaponMask &= ~(1 << (state[0] - 1));
                        }

                        // The second call covers landing on weapon 0. If that still gives 0,
                        // setState(0) is applied.
                        nextWeapon();
                        if (state[0] == 0)
                            nextWeapon();
                        if (state[0] == 0)
                            setState(0);
                    }
                    if (chargeLevel < 0)
                        return;
                    // low half spent while the high half still holds more
                    if ((chargeLevel & 0xffff) == 0 && (chargeLevel & ~0xffff) != 0)
                    {
                        Game.reloading = true;
                        setAnimation(true);
                        launchAt(this, animId, self.direction, 1);
                        if (state[0] == 9)
                        {
                            // Weapon 9 after a reload waits one tick beyond stat 5 before it can
                            // fire again.
                            idleTicks = 1 + Game.weaponStat(state[0], 5);
                            decayCharge();
                        }
                    }
                }
            }

            if ((self.flags & 0x18) != 24)
                self.flags |= 0x18;
            // The player firing at a target without the 0x800 flag can raise the alert stage.
            if (self == Game.player && target2 != null && (target2.flags & 0x800) != 2048)
                checkAlerts();
            if (Game.targetingMode)
            {
                if (Game.selectedActor != null && Game.selectedActor.kind == 4)
                    Game.placeMarker(Sprite.anchors[0][13] + Game.cursorX + Game.cursorW / 2 << 8, Sprite.baseY() + Game.cursorY + Game.cursorH / 2 << 8, 2);
                else
                    Game.placeMarker(Sprite.anchors[0][13] + Game.cursorX + Game.cursorW / 2 << 8, Sprite.baseY() + Game.cursorY + Game.cursorH / 2 << 8, 1);
                if (Game.selectedActor != null)
                {
                    Game.selectedActor.ctrl.setSpeed(0);
                    Game.selectedActor.ctrl.dispatchAction(7, (Actor) null);
                    Game.clearSelection();
                    Game.selectActor(Game.selectedActor, true);
                }
                Game.onWeaponFired(state[0]);
                return;
            }
            if (target2 != null)
            {
                Game.onWeaponFired(state[0]);
                // Reach is tested at a point 32 units above the target.
                boolean reachable = canMoveTo(target2.posX + 128 >> 8, (target2.posY + 128 >> 8) - 32, false);
                boolean inReach = (reachable || costTo(target2) < 8192) && (!Actor.isReachable(target2) || target2.baseLevel >= self.baseLevel) && (!Actor.isReachable(self) || target2.baseLevel <= self.baseLevel);
                // Weapons 8 and above are always treated as in reach.
                if (state[0] >= 8)
                    inReach = true;
                inRange = inReach;
                if (!inRange)
                    aimAlongDirection();
                else
                    stepToward(target2);
                // Weapons 3 and 5 fire a second time at pendingTarget when one exists.
                if (state[0] == 3 || state[0] == 5)
                {
                    if (pendingTarget != null)
                    {
                        reachable = canMoveTo(pendingTarget.posX + 128 >> 8, (pendingTarget.posY + 128 >> 8) - 32, false);
                        inReach = (reachable || costTo(pendingTarget) < 8192) && (!Actor.isReachable(pendingTarget) || pendingTarget.baseLevel >= self.baseLevel) && (!Actor.isReachable(self) || pendingTarget.baseLevel <= self.baseLevel);
                        pendingInRange = inReach;
                        if (!inReach)
                            aimAlongDirection();
                        else
                            stepToward(pendingTarget);
                    } else
                    if (!inRange)
                        aimAlongDirection();
                    else
                        stepToward(target2);
                    Game.onWeaponFired(state[0]);
                    return;
                }
            } else
            {
                aimAlongDirection();
            }
        } else
        if (target2 != null && target2.health > 0 && target2.kind == 4)
        {
            self.flags &= 0xffffffe7;
            // Between shots, a target hit while in range is stopped, and a non-small kind 4 target
            // also plays action 6 when the shooter is kind 1.
            if (inRange)
            {
                if (!target2.isSmall && target2.kind == 4 && self.kind == 1)
                {
                    animDir = -1;
                    Actor.playAction(target2, 6, target2.direction, -1);
                }
                if (target2.kind == 4)
                    target2.ctrl.setSpeed(0);
            }
            if ((state[0] == 3 || state[0] == 5) && pendingTarget != null && pendingTarget != target2)
                if (pendingInRange)
                {
                    if (!pendingTarget.isSmall && pendingTarget.kind == 4 && self.kind == 1)
                    {
                        animDir = -1;
                        Actor.playAction(pendingTarget, 6, pendingTarget.direction, -1);
                    }
                    if (pendingTarget.kind == 4)
                        pendingTarget.ctrl.setSpeed(0);
                }
        }
    }
}
