// Unit controller: per-frame drawing of a unit, anchor lookup for its current frame and
// loading of the track movement table and the car attribute tables.
final class UnitController implements ScreenMetrics {
    private int moveTimer;
    private int moveStep;
    private int moveCount;
    int routeIndex;
    final byte[] state = new byte[23];
    public Actor target2;
    public Actor facing;
    public Actor self;

    public static Actor aimPoint = null;
    public static boolean aimFlag = false;

    static Actor focusCar = null;

    /**
     * Rows 0 to 14 are filled by loadAttributeTables and looked up by carState.
     */
    public static short speedTable2[][] = new short[15][7];
    private static short frameTable[][] = new short[15][7];
    public static short movementRanges[];
    int carState = 3;
    private static boolean attackFlag;
    private short animFrame = 0;
    private static int dirDelta[] = { 0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1 };
    private static int angleTable[] = { 0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2 };
    boolean collided;
    private static int anchorX;
    private static int anchorY;
    static Actor focus = null;
    private static Sprite ghostSprite = new Sprite();
    private static int ghostMode = 0;
    private boolean braking;
    private static Sprite bufA = new Sprite();
    private static Sprite bufB = new Sprite();
    static int attackStage = -1;
    static int raceTime = 0;
    static Actor leader;
    private boolean actionPending = false;
    private static Actor[] cars = null;
    static Sprite[] slots = new Sprite[32];
    private static int activeMissileMask;
    boolean blocked2;
    private int[] pathDeltas = new int[8];
    boolean airborne;
    private short heading;
    private int anchorY4;
    Actor nextTarget;
    private static PathFinder renderer;
    private boolean attackQueued;
    private Actor pendingTarget;
    public static int mode = 0;
    public static int energy;
    private static int lungeStage;
    public int controlType;
    public Actor anchor;
    static short attackTable[][] = new short[15][9];

    /* Motor gráfico de los coches del jugador y la IA */
    public final void drawCars() {
        if (attackStage == 1 && mode == 19 && isJumping()) {
            return;
        }

        self.sprite.model.setVariant(-1);
        self.prepareDraw();

        boolean focusCarActionState = false;
        collided = false;

        // Only the focus car goes on drawing when canReach holds; any other unit that is not
        // jumping stops here. A jumping non-focus unit skips the canReach call, so collided stays
        // false.
        if (focusCar == self) {
            focusCarActionState = canReach(self);
            collided = focusCarActionState;
        } else if (!isJumping() && (collided = canReach(self)))
            return;

        // aimFlag is static and shared by every unit; while it is false, the first frame the focus
        // car is reachable sets it and skips the rest of the draw.
        if (focusCar == self && collided && aimFlag == false && !isStunned() && !isJumping()) {
            aimFlag = true;
            return;
        }

        if (focusCar != self || !focusCarActionState || self.actionId == -1) {

            // Polygon of the unit relative to its fixed-point position
            if (!blocked2) {
                // The polygon is shifted left by 8 into the same 1/256-pixel units as posX/posY
                // before subtracting, so each pair becomes an offset from the unit: a vertex at x
                // 10 with posX 2304 gives 256, one pixel. While blocked2 is set the previous
                // offsets are kept.
                Actor.computePolygon(self, self.sprite.animation, pathDeltas);
                for (int i = 0; i < pathDeltas.length; i += 2) {
                    pathDeltas[i] = (pathDeltas[i] << 8) - self.posX;
                    pathDeltas[i + 1] = (pathDeltas[i + 1] << 8) - self.posY;
                }
            }

            if (!isJumping() || leader == null || leader == self) {

                if (carState == 13) {
                    if (attackStage != 4) {
                        if (Game.cameraActive) {
                            // + binds tighter than >>, so adding 128 rounds the 8.8 position to
                            // the nearest pixel: posX 2431 gives 9, 2432 gives 10. The viewport
                            // origin, and the camera offset when the camera is active, turn that
                            // into a screen coordinate.
                            drawTargetIcon(((self.posX + 128 >> 8) - Sprite.viewport[0][13] - Game.cameraX),
                                    ((self.posY + 128 >> 8) - Sprite.viewportTop() - Game.cameraY), this, 0);
                            drawStatusBar(((self.posX + 128 >> 8) - Sprite.viewport[0][13] - Game.cameraX),
                                    ((self.posY + 128 >> 8) - Sprite.viewportTop() - Game.cameraY), this);
                        } else {
                            drawTargetIcon(((self.posX + 128 >> 8) - Sprite.viewport[0][13]),
                                    ((self.posY + 128 >> 8) - Sprite.viewportTop()), this, 0);
                        }
                    } else {
                        Game.models[51].drawFrame(Game.graphics, self.sprite.animation, 0, self.sprite.screenX, self.sprite.screenY, 0);
                    }
                } else {
                    if (carState == 12 && blocked2) {
                        int x = ((self.posX + 128 >> 8) - Sprite.viewport[0][13]) - 2;
                        int y = ((anchorY4 + 128 >> 8) - Sprite.viewportTop()) - 2;
                        Game.models[52].drawFrame(Game.graphics, 0, 0, x, (y), 0);

                    } else {
                        if (carState != 12) {
                            if (carState != 2 && carState != 6) {
                                int x, y;
                                if (Game.cameraActive) {
                                    x = (((self.posX + 128 >> 8) - Sprite.viewport[0][13] - Game.cameraX) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.viewportTop() - Game.cameraY) - 2);
                                } else {
                                    x = (((self.posX + 128 >> 8) - Sprite.viewport[0][13]) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.viewportTop()) - 2);
                                }
                                Game.models[53].drawFrame(Game.graphics, (self.sprite.animation % 16), 0, x, y, 0);
                            } else {
                                int x, y;
                                if (Game.cameraActive) {
                                    x = (((self.posX + 128 >> 8) - Sprite.viewport[0][13] - Game.cameraX) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.viewportTop() - Game.cameraY) - 2);

                                } else {
                                    x = (((self.posX + 128 >> 8) - Sprite.viewport[0][13]) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.viewportTop()) - 2);
                                }
                                Game.models[54].drawFrame(Game.graphics, self.sprite.animation, 0, x, y, 0);
                            }
                        }
                    }
                }
            }
        }

        // The selected unit is visible inside the camera area
        if (Game.cursorMode != -1 && Game.actionCode == 388 && Game.cameraActive && Game.selectedActor == self
                && isBlocked((Sprite.viewport[0][13] + Game.cameraX) << 8,
                        (Sprite.viewportTop() + Game.cameraY) << 8, (Sprite.viewport[0][13] + Game.cameraX + Game.cameraWidth) << 8,
                        (Sprite.viewportTop() + Game.cameraY + Game.cameraHeight) << 8)) {
            Game.selectionVisible = true;
        }

        // With an action under way the focus car shows the model's last frame; a single-frame
        // model keeps self.frame.
        self.sprite.model.setFrame(self.frame);
        int lastFrame;
        if (focusCar == self && focusCarActionState && self.actionId != -1
                && (lastFrame = self.sprite.model.frameCount - 1) > 0) {
            self.sprite.model.setFrame(lastFrame);
        }

        // The focus car is lifted by energy pixels in states 11 and 13; overlays meant to stay at
        // the ground position add energy back.
        if (focusCar == self && (carState == 11 || carState == 13)) {
            self.sprite.screenY -= energy;
        }

        if (carState == 11 && self == Game.playerActor && energy <= 70) {
            Model model = self.sprite.model;
            int frame = Game.tick % model.frameCountOf(19);
            model.drawFrame(Game.graphics, 19, frame, self.sprite.screenX, self.sprite.screenY + energy, 0);
        }

        if (!focusCarActionState && isStunned() && (!blocked2 || heading > 0) && controlType != 1) {
            Model stunModel = Game.models[68];
            // Model 68 holds two stun animations per unit animation: the even one, and the odd one
            // for the focus car while it has idle ticks.
            int anim = (self.sprite.animation << 1) + (self.idleTicks > 0 && self == focusCar ? 1 : 0);
            // Shifting tick right by 2 advances the stun animation once every four ticks.
            stunModel.drawFrame(Game.graphics, anim, (Game.tick >> 2) % stunModel.frameCountOf(anim),
                    self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (focusCar != self || carState != 13) {
            if (carState == 12) {
                // Shake the sprite while in state 12
                if (self.idleTicks >= frameTable[carState][2] / 2 && controlType != 1) {
                    self.sprite.screenX -= angleTable[animFrame];
                    self.sprite.screenY -= angleTable[animFrame];
                } else if (self.idleTicks < frameTable[carState][2] / 2 && controlType != 1) {
                    self.sprite.screenX -= dirDelta[animFrame];
                    self.sprite.screenY -= dirDelta[animFrame];
                }
                animFrame++;
                // animFrame wraps on dirDelta's length but also indexes angleTable, so both arrays
                // must keep the same length of 12.
                if (animFrame >= dirDelta.length) {
                    animFrame = 0;
                }
                self.sprite.render();
            } else {
                self.sprite.render();
            }
        }

        if (carState == 11) {
            Model model = self.sprite.model;
            int anim = self != Game.playerActor ? 16 : lungeStage < 20 ? 17 : 18;
            // The lunge animation advances every tick from lungeStage 10 and every other tick
            // before; the player switches from animation 17 to 18 at lungeStage 20, other units
            // always use 16.
            int frame = Game.tick / (lungeStage >= 10 ? 1 : 2) % model.frameCountOf(anim);
            model.drawFrame(Game.graphics, anim, frame, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (!focusCarActionState && isStunned() && !blocked2 && self.idleTicks > 0 && controlType != 1) {
            Model stunModel = Game.models[68];
            int anim = self.sprite.animation + 32;
            stunModel.drawFrame(Game.graphics, anim, (Game.tick >> 2) % stunModel.frameCountOf(anim),
                    self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (carState == 10) {
            Model stateModel = Game.models[65];
            stateModel.drawFrame(Game.graphics, self.sprite.animation, 0, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (carState == 9) {
            Model stateModel = Game.models[66];
            int last;
            if ((last = stateModel.frameCount - 1) > 0 && canReach(self)) {
                stateModel.setFrame(last);
            } else {
                stateModel.setFrame(0);
            }
            stateModel.drawFrame(Game.graphics, self.sprite.animation, 0, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if ((self.flags & 0x20) == 32) {
            Model flagModel = Game.models[64];
            int last;
            if ((last = flagModel.frameCount - 1) > 0 && canReach(self)) {
                flagModel.setFrame(last);
            } else {
                flagModel.setFrame(0);
            }
            int anim;
            int frame;
            if (state[3] != 9 && state[3] != 20 && state[3] != 14) {
                anim = self.sprite.animation + 16;
                frame = 0;
            } else {
                anim = self.sprite.animation;
                frame = Game.tick % flagModel.frameCountOf(self.sprite.animation);
            }
            flagModel.drawFrame(Game.graphics, anim, frame, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (focusCar == self && carState == 13 && isJumping()) {
            bufA.model.setVariant(Game.cursorActor.facing);
            if (focusCarActionState) {
                bufA.model.setFrame(bufA.model.frameCount - 1);
            } else {
                bufA.model.setFrame(Game.cursorActor.frame);
            }
            bufA.screenX = self.sprite.screenX;
            bufA.screenY = self.sprite.screenY;
            bufA.render();

            if (attackStage >= 2) {
                if (attackStage != 3 && attackStage != 5) {
                    bufB.screenX = self.sprite.screenX;
                    bufB.screenY = self.sprite.screenY;
                } else {
                    bufB.screenX = self.sprite.screenX;
                    bufB.screenY = self.sprite.screenY + energy;
                }
                bufB.render();
            }
            if (attackStage == 4) {
                // << binds looser than * and /, so the share of 6000 ticks is computed as a
                // percentage first and then scaled to 8.8: raceTime 3000 gives 50, passed as
                // 12800; integer division keeps raceTime below 60 at 0.
                Game.drawProgress(100 * raceTime / 6000 << 8, self.sprite.screenX,
                        self.sprite.screenY + energy, 255, -1);
            }
        } else if (focusCar == self && carState == 14 && isCasting() && ghostMode == 1) {
            ghostSprite.screenX = self.sprite.screenX;
            ghostSprite.screenY = self.sprite.screenY;
            ghostSprite.render();
        }

        if (!isAttacking() && !isDefending() && !isStunned()) {
            // Low health warning
            if (self.health <= 10 * self.lifeTimer / 100 && self.health != -1) {
                Model warningModel = Game.models[58];
                int frame = Game.tick % warningModel.frameCountOf(self.direction);
                if (focusCar != self && carState == 13 && isJumping()) {
                    warningModel.drawFrame(Game.graphics, 28, frame, self.sprite.screenX, self.sprite.screenY, 0);
                } else {
                    warningModel.drawFrame(Game.graphics, self.direction, frame, self.sprite.screenX, self.sprite.screenY, 0);
                }
            }
        } else {
            Model overlay = Game.models[15];
            if (self.kind == 2) {
                if (focusCar == self || Game.playerActor == self) {
                    overlay.setVariant(self.facing);
                    Sprite cursorSprite = Game.cursorActor.sprite;
                    cursorSprite.screenX = self.sprite.screenX;
                    cursorSprite.screenY = self.sprite.screenY;
                    overlay.setFrame(0);
                    if (focusCarActionState) {
                        overlay.setFrame(overlay.frameCount - 1);
                    }
                    // Model 15 banks added to the unit's animation: 648 normal, 696 stunned, 712
                    // defending; stun is tested first, so a stunned defender uses 696.
                    int p = self.sprite.animation;
                    if (isStunned()) {
                        p += 696;
                    } else if (isDefending()) {
                        p += 712;
                    } else {
                        p += 648;
                    }
                    overlay.drawFrame(Game.graphics, p, 0, self.sprite.screenX, self.sprite.screenY, 0);
                }
            } else {
                if (isDefending()) {
                    overlay.setVariant(state[21]);
                    overlay.setFrame(state[22]);
                    overlay.drawFrame(Game.graphics, self.sprite.animation + 712, 0, self.sprite.screenX, self.sprite.screenY, 0);
                } else {
                    overlay.setVariant(state[21]);
                    overlay.setFrame(state[22]);
                    overlay.drawFrame(Game.graphics, self.sprite.animation + 648, 0, self.sprite.screenX, self.sprite.screenY, 0);
                }
            }
        }

        // Java uses only the low five bits of a shift count, so only state[12] values 0 to 31 map
        // to distinct bits of activeMissileMask. The missile fires once health is at most a
        // quarter of lifeTimer (lifeTimer 200 gives 50), and state[12] takes launchMissile's
        // result, so a negative result stops further launches from this unit.
        if (state[12] >= 0
                && (activeMissileMask & (1 << state[12])) == 0
                && (self.health <= (self.lifeTimer * 25) / 100)) {
            state[12] = launchMissile(self);
        }

        // && binds tighter than ||, so this is three alternatives: the unit is selected under
        // action 352 or 347; a kind-2 unit under action 313, 420 or 391 with actionFlags bit 2,
        // effects on, flag 0x800 and, in stealth mode, flag 0x4000; or both bits of 0x180000 set
        // with no idle ticks and effects on.
        if ((Game.cursorMode != -1) && (Game.actionCode == 352 || Game.actionCode == 347)
                && Game.selectedActor == self
                || (self.kind == 2)
                && (Game.actionCode == 313
                || Game.actionCode == 420
                || Game.actionCode == 391)
                && (Game.actionFlags & 2) == 2
                && Game.effectsEnabled
                && ((self.flags & 0x800) == 2048)
                && (!Game.stealthMode || (Game.stealthMode
                && (self.flags & 0x4000) == 16384))
                || (self.flags & 0x180000) == 1572864
                && self.idleTicks == 0
                && Game.effectsEnabled) {
            Model effectModel = Game.effectModels[17];
            int i = Game.tick % effectModel.frameCountOf(0);
            effectModel.drawFrame(Game.graphics
                    ,
                    0, i, self.sprite.screenX, self.sprite.screenY, 0);
        } else {
            // The 0x180000 bits are cleared only once idleTicks is nonzero, so a unit that fails
            // the test at zero idle ticks keeps them.
            if (self.idleTicks != 0)
                self.flags &= ~0x180000;
        }

        Model target;
        target = self.sprite.model;
        int tile = target.frameIndex(self.sprite.animation, self.sprite.animStep);

        // Both bits of 0x18 together are kept only on the player actor; any other unit has them
        // cleared every frame.
        if (self != Game.playerActor && (self.flags & 0x18) == 24) {
            self.flags &= ~0x18;
        }

        if (self == Game.playerActor) {
            int data[] = (Game.anchorCount = target.anchorCountOf(tile)) <= 0 ? null : target.anchorsOf(tile, Game.anchorBuffer);
            // The even-tick test draws this marker on every other frame, so it blinks.
            if ((self.flags & 0x18) == 24 && target2 != null && (Game.tick & 1) == 0) {
                short renderFlags = target.animationFrames[self.sprite.animation];
                byte offsetX = target.offsetsX[renderFlags];
                byte offsetY = target.offsetsY[renderFlags];
                int anchorIndex = 2;
                // Each direction step lowers the angle by 16 from 256; both components are scaled
                // so a value of trigScale becomes 256 before the side test.
                int angle = 256 - 16 * self.direction;
                int dirX = (Game.cosine(angle) << 8) / Game.trigScale;
                int dirY = (Game.cosine(Game.angleOffset - angle) << 8) / Game.trigScale;

                // Pick the anchor on the side facing the target
                if (lineSide(self.posX, self.posY, dirX, dirY, 256, target2.posX, target2.posY, 1) > 0) {
                    if ((target.flipFlags[renderFlags] & 1) == 1) {
                        anchorIndex = 0;
                    }
                } else if ((target.flipFlags[renderFlags] & 1) != 1) {
                    anchorIndex = 0;
                }
                if (carState == 11 || carState == 13) {
                    anchorIndex = 12;
                }

                int aC, aP;
                // Flip bit 1 mirrors the anchor horizontally and bit 2 vertically, so the anchor
                // offset is subtracted instead of added.
                if ((target.flipFlags[renderFlags] & 1) != 1) {
                    aC = self.sprite.screenX + data[anchorIndex] + offsetX;
                } else {
                    aC = self.sprite.screenX - data[anchorIndex] + offsetX;
                }
                if ((target.flipFlags[renderFlags] & 2) != 2) {
                    aP = self.sprite.screenY + data[anchorIndex + 1] + offsetY;
                } else {
                    aP = self.sprite.screenY - data[anchorIndex + 1] + offsetY;
                }

                // facingIndex halves a 0–15 value to 0–7; anything from 8 up falls back to 0
                // instead of wrapping.
                int facingIndex = self.direction / 2;
                if (target2 != null) {
                    facingIndex = distanceTo(target2.posX, target2.posY) / 2;
                }
                if (facingIndex >= 8) {
                    facingIndex = 0;
                }
                Game.models[15].setFrame(0);
                Game.models[15].drawFrameAt(Game.graphics, facingIndex + 551, aC, aP, 0, 0, 0);
            }
        }

        // Trails behind the focused car on some terrains
        if (focusCar == self && carState < 11) {
            Actor aux = focusCar;

            int tileTerrain = Game.terrainAt(aux.posX + 128 >> 8, aux.posY + 128 >> 8);
            if (!isAttacking() && !isDefending() && (tileTerrain == 2 || tileTerrain == 3
                    || Game.showTrails) && aux.idleTicks > speedTable2[aux.ctrl.carState][2]) {
                Model model = aux.sprite.model;
                // Masking with 0xff keeps the tile index in 0 to 255.
                int tile2 = model.frameIndex(aux.direction, 0) & 0xff;

                // data[16] to data[19] are the two anchor pairs used as the trail points.
                int data[] = (Game.anchorCount = model.anchorCountOf(tile2)) <= 0 ? null : model.anchorsOf(tile2, Game.anchorBuffer);

                short renderFlags = model.animationFrames[self.sprite.animation];
                byte offsetX = model.offsetsX[renderFlags];
                byte offsetY = model.offsetsY[renderFlags];

                int aC, aP;
                int aC2, aP2;

                if ((model.flipFlags[renderFlags] & 1) != 1) {
                    aC = self.sprite.screenX + data[16] + offsetX;
                    aC2 = self.sprite.screenX + data[18] + offsetX;
                } else {
                    aC = self.sprite.screenX - data[16] + offsetX;
                    aC2 = self.sprite.screenX - data[18] + offsetX;
                }
                if ((model.flipFlags[renderFlags] & 2) != 2) {
                    aP = self.sprite.screenY + data[17] + offsetY;
                    aP2 = self.sprite.screenY + data[19] + offsetY;
                } else {
                    aP = self.sprite.screenY - data[17] + offsetY;
                    aP2 = self.sprite.screenY - data[19] + offsetY;
                }

                // Directions 4 and 12 leave no trail; terrain 2 uses trail frame 1, every other
                // terrain frame 0.
                if (aux.direction != 4 && aux.direction != 12) {
                    if (tileTerrain == 2) {
                        Game.models[63].setFrame(1);
                    } else {
                        Game.models[63].setFrame(0);
                    }
                    Sprite trail = Game.trailSprite;
                    trail.setAnimation(aux.direction + 15, 1);
                    trail.screenX = aC;
                    trail.screenY = aP;
                    trail.render();
                    trail.screenX = aC2;
                    trail.screenY = aP2;
                    trail.render();
                    trail.finish(Game.trailLength);
                }
            }
        }

        if (focusCar != self && Game.showMarkers && ((self.flags & 0x800) == 2048)) {
            Game.effectModels[17].drawFrame(Game.graphics, 14, 0, self.sprite.screenX, self.sprite.screenY - 20, 0);
        }

        // While the focus car acts it is neither drawn nor given new bounds.
        if (!focusCarActionState) {
            self.draw(target);
            self.computeBounds(target, tile, target.frameFlags(
                    self.sprite.animation, self.sprite.animStep));
        }
    }

    /**
     * Stores the chosen anchor of the actor's current frame in the shared anchorX/anchorY and
     * returns true; with no anchors it returns false and leaves them unchanged. Offsets are added
     * to the returned entries in place.
     */
    private static boolean computeAnchor(Actor actor, boolean useSecondAnchor) {
        int state;
        int data[] = null;
        Sprite sprite = actor.sprite;
        Model model = sprite.model;

        state = model.frameIndex(sprite.animation, sprite.animStep);

        if ((Game.anchorCount = model.anchorCountOf(state)) > 0) {
            data = model.anchorsOf(state, Game.anchorBuffer);
        }
        if (data == null) {
            return false;
        }

        short renderFlags = model.animationFrames[sprite.animation];
        byte offsetX = model.offsetsX[renderFlags];
        byte offsetY = model.offsetsY[renderFlags];

        // Left
        data[0] += offsetX;
        data[1] += offsetY;
        // Right
        data[2] += offsetX;
        data[3] += offsetY;

        // Mirrored frame: swap sides
        if ((model.flipFlags[renderFlags] & 1) == 1) {
            data[0] = -data[0];
            data[2] = -data[2];
            useSecondAnchor = !useSecondAnchor;
        }

        if (useSecondAnchor) {
            anchorX = data[2];
            anchorY = data[3];
        } else {
            anchorX = data[0];
            anchorY = data[1];
        }
        return true;
    }

    /**
     * Fills movementRanges with column 5 of the consecutive rows from baseIA whose column 0
     * matches the first row's; unknown ids use the default bases.
     */
    public static void loadTrackData(int trackId) {
        int baseIA, baseCoche;
        int trackNumber;
        switch (trackId) {
            case 0:
                baseIA = 528;
                baseCoche = 3354;
                trackNumber = 0;
                break;
            case 1:
                baseIA = 2544;
                baseCoche = 3204;
                trackNumber = 1;
                break;
            case 2:
                baseIA = 780;
                baseCoche = 3555;
                trackNumber = 2;
                break;
            case 3:
                baseIA = 715;
                baseCoche = 4364;
                trackNumber = 3;
                break;
            case 4:
                baseIA = 413;
                baseCoche = 531;
                trackNumber = 4;
                break;
            case 5:
                baseIA = 80;
                baseCoche = 85;
                trackNumber = 5;
                break;
            default:
                baseIA = 80;
                baseCoche = 3354;
                trackNumber = 0;
                break;
        }

        short firstMoveLength = Game.readTable(trackId, baseIA, 0);
        short lastMoveLength = firstMoveLength;
        int shift = 1;

        // Search for the length of the run of equal values
        while (lastMoveLength == firstMoveLength &&
                baseIA + shift < baseCoche) {
            lastMoveLength = firstMoveLength;
            firstMoveLength = Game.readTable(trackNumber,
                    baseIA + shift, 0);

            if (lastMoveLength == firstMoveLength) {
                shift++;
            }
        }

        movementRanges = new short[baseIA + shift - (baseIA)];
        for (int mov = baseIA; mov < baseIA + shift; mov++) {
            short distanceIA = Game.readTable(trackId,
                    mov, 5);

            movementRanges[mov - (baseIA)] = distanceIA;
        }
    }

    /**
     * Loads the attribute tables of the 15 car types (ids 192 to 206) from table 7.
     */
    public static void loadAttributeTables() {
        // Each of the 15 rows (id minus 192) takes columns 5–13 into attackTable, 14–20 into
        // frameTable and 21–27 into speedTable2; columns 28 and 29 are not stored.
        for (int p = 192; p < 207; p++) {
            for (int j = 5; j < 30; j++) {
                switch (j) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        short x = Game.readTable(7, p, j);
                        attackTable[p - 192][j - 5] = x;
                        break;
                    }

                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        short w = Game.readTable(7, p, j);
                        frameTable[p - 192][j - 14] = w;
                        break;
                    }
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27: {
                        short s = Game.readTable(7, p, j);
                        speedTable2[p - 192][j - 21] = s;
                        break;
                    }

                    case 28:
                    case 29:
                        break;
                    default:
                        try {
                            throw new Exception("Undefinied attribute id in car loading");
                        } catch (Exception e) {
                            break;
                        }
                }
            }
        }

        String xx;
        for (int i = 0; i < attackTable.length; i++) {
            xx = "";
            for (int j = 0; j < attackTable[0].length; j++) {
                xx += (" " + attackTable[i][j]);
            }

        }
        for (int i = 0; i < speedTable2.length; i++) {
            xx = "";
            for (int j = 0; j < speedTable2[0].length; j++) {
                xx += (" " + speedTable2[i][j]);
            }

        }
        for (int i = 0; i < frameTable.length; i++) {
            xx = "";
            for (int j = 0; j < frameTable[0].length; j++) {
                xx += (" " + frameTable[i][j]);
            }

        }
    }

}
