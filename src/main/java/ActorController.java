/**
 * Static fields are shared by every controller. Instance fields belong to the actor held in self.
 */
final class ActorController implements ScreenMetrics {
    public static Actor pendingTarget = null;
    public static Actor sharedTarget = null;
    private static Actor cachedTarget = null;
    private static int[] scratch = new int[3];
    public static short[][] speedTable2 = new short[15][7];
    private static short[][] frameTable = new short[15][7];
    private static boolean clampedDrop;
    static boolean paused = false;
    static boolean enabled = true;
    private static Actor[] cars = null;
    static Sprite[] slots = new Sprite[32];
    private static int sharedCounter;
    /**
     * Scales the row index into speedTable.
     */
    private static int stride = 3;
    private static byte[] header = new byte[6];
    public static int mode = 0;
    public static boolean blocked = false;
    private static int[][] grid;
    public static short[] speedTable;
    private static PathFinder renderer;
    private static byte[] gridFlags;

    static Actor focus = null;

    final short[] speeds = new short[4];
    public Actor self;
    public Actor target;
    public Actor target2;
    public Actor linkedActor;
    public int pathIndex;

    int chaseTicks = 0;
    private int animDir;
    private int animId;
    public int animTick;
    public int strikeCount;
    public int aggression;
    private int accumulatedThrust;
    public int actionPhase = 0;
    private int queuedAction;

    /**
     * -1 until set. The values 1, 2 and 4 are written during the follow sequence, and 4 marks the
     * actor being held.
     */
    private byte followState = -1;
    public int targetX;
    public int targetY;

    public boolean canFlee = false;
    private int deadline;
    private short savedPower = -1;
    private int pauseTimer;
    private int ammo;
    private int lastTileX;
    private int lastTileY;
    public int lockedBy = -1;

    private int aimX = 0;
    private int aimY = 0;
    public int alertLevel;
    Actor nextTarget;
    private Actor followTarget1;

    private boolean braking;
    public boolean dashing;
    int idleTicks = 0;
    boolean airborne;
    private int fearTimer;
    private boolean actionPending = false;
    private int destX2;
    private int destY2;
    private int targetX2;
    private int targetY2;
    private int spawnSlot;
    /**
     * state[3] is the current order and state[4] the order resumed after order 16. state[2] and
     * state[1] are the road and node being followed. state[0] decides between fleeing and orders
     * 41 and 27.
     */
    final byte[] state = new byte[23];

    /**
     * This is the per-frame update. Queued scripted actions run first, then chained animations and
     * timers. After that, the first matching rule returns, in priority order: death, pause,
     * escort, script, road wandering, orders, flight and guard duty.
     */
    public final void getRange() {
        switch (queuedAction) {
            case 0x10:
                switch (getRange(this)) {
                    case 0xAD:
                        if (self.sprite.isAnimDone()) {
                            self.health = 0;
                            launchAt(this, 174, self.facing, 1);
                            Game.onExplosion();
                            sendEvent(7, self);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x11:
                switch (getRange(this)) {
                    case 0xA7:
                        if (self.sprite.isAnimDone()) {
                            target = followTarget1;
                            aimX = followTarget1.posX;
                            aimY = followTarget1.posY;
                            self.velX = 0;
                            self.velY = 0;
                            launchAt(this, 168, self.facing, 1);
                            sendEvent(18, self);
                            deadline = 1500;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x12: {
                targetX2 = followTarget1.posX;
                targetY2 = followTarget1.posY;
                self.velX = (targetX2 - self.posX) / 250;
                self.velY = (targetY2 - self.posY) / 250;
                idleTicks = 0;
                int distance = 0;
                if (followTarget1 != null) {
                    // The sum is taken before the shift, so this rounds to the nearest whole unit:
                    // 3967 + 128 gives 15 and passes the check below, while 3968 + 128 gives 16
                    // and does not.
                    distance = computeAngle(followTarget1.posX - self.posX,
                        followTarget1.posY - self.posY) + 128 >> 8;
                }

                if (followTarget1 != null && distance <= 15) {
                    self.posX = followTarget1.posX;
                    aimX = self.posX;
                    self.posY = followTarget1.posY;
                    aimY = self.posY;
                    self.velX = 0;
                    self.velY = 0;
                    launchAt(this, 169, self.facing, 1);
                    sendEvent(0x13, self);
                    followTarget1.ctrl.followState = 4;
                    // The partner is held by flag 0x400 and followState 4 until the capture
                    // sequence finishes.
                    followTarget1.flags = followTarget1.flags | 0x400;
                    followTarget1.ctrl.sendEvent(0x14, followTarget1);
                    break;
                }
                // deadline is set to 1500 when queued action 0x11 starts. The chase is abandoned
                // once it runs out.
                deadline = (int) (deadline - Game.frameTime);
                if (deadline <= 0) {
                    // -1 clears the queued action. Returning early skips the rest of this frame's
                    // update.
                    queuedAction = 0xffffffff;
                    followState = 1;
                    followTarget1.ctrl.followState = 2;
                    return;
                }
                if (self.posX < followTarget1.posX) {
                    self.sprite.setDirection(2);
                }
                else {
                    self.sprite.setDirection(0);
                }
                // The approach runs at four times the walk speed, and only along X. The sign is
                // flipped when the partner is to the left.
                self.speed = speeds[1] << 2;
                self.velX = (self.speed) / Game.timeScale;
                if (self.posX > followTarget1.posX) {
                    self.velX = (self.speed) / Game.timeScale;
                    self.velX = -self.velX;
                }
                self.posX = self.posX + self.velX * Game.frameTime;
                launchAt(this, 168, self.facing, 1);
                break;
            }
            case 0x13:
                switch (getRange(this)) {
                    case 0xA9:
                        if (self.sprite.isAnimDone()) {
                            launchAt(this, 170, self.facing, 0xffffffff);
                            sendEvent(7, self);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x14:
                // With stride 3, this reads speedTable[16]. The fear timer grows by that entry
                // plus 500.
                fearTimer = fearTimer + (speedTable[5 * stride + 1] + 500);
                launchAt(this, 144, self.facing, 1);
                setOrder(16, Game.player);
                // Health may drop to 0 or below here. Later in the same frame, the health check
                // hands the actor to revive().
                self.health -= Game.hitDamage;
                followState = 1;
                computeOffsets();
                queuedAction = 0xffffffff;
                break;
            case 0x15:
                switch (getRange(this)) {
                    case 0xA4:
                        if (self.sprite.isAnimDone()) {
                            sendEvent(7, self);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                stopUnit(this);
                if (canReach(self, null, false) == false) {
                    launchAt(this, 165, self.facing, 0xffffffff);
                    sendEvent(7, self);
                    queuedAction = 0xffffffff;
                }
                else {
                    self.speed = speeds[1];
                    self.velX = self.speed / Game.timeScale;
                    if (self.posX < ((Actor) null).posX) {
                        self.velX = self.speed / Game.timeScale;
                        self.velX = -self.velX;
                    }
                    self.posX = self.posX + self.velX * Game.frameTime;
                }
                break;
            default:
                break;
        }

        int anim;
        // Animations 140, 142 and 144 each chain into the next id once they finish. Order 16 below
        // relies on 144 turning into 145.
        switch (anim = getRange(this)) {
            case 140:
            case 142:
            case 144:
                if (self.sprite.isAnimDone()) {
                    launchAt(this, anim + 1, self.facing, 0xffffffff);
                }
                break;
            default:
                break;
        }

        // The integer division truncates, so a frame shorter than 20 frame-time units adds
        // nothing. A 40-unit frame adds 50 * 40 / 1000 = 2.
        lastTileY = (int) (lastTileY + 50 * Game.frameTime / 1000L);
        // Keeps lastTileY within 0..1000 inclusive.
        lastTileY = lastTileY < 0 ? 0 : lastTileY > 1000 ? 1000 : lastTileY;
        ammo -= Game.frameTime;
        lastTileX -= Game.frameTime;
        updateCooldowns();
        if (state[3] == 45) {
            canFlee = true;
        }
        // With a slot set, animation 15 plays out fully and then resets to 0. Nothing else is
        // processed meanwhile.
        if (self.slot >= 0 && getRange(this) == 15) {
            if (self.sprite.isAnimDone()) {
                launchAt(this, 0, self.facing, 0xffffffff);
            }
            return;
        }

        if ((state[3] == 0 || state[3] == 13 || state[3] == 23) && (self.flags & 0x20) == 32) {
            alertLevel = Game.alarmLevel;
            if (handleAlert()) {
                return;
            }
        }
        // Health at or below 0, including damage taken earlier in this frame, hands control to
        // revive().
        if (self.health <= 0) {
            revive();
            return;
        }
        if (actionPhase > 0) {
            return;
        }
        if (state[3] == 18 && targetInRange() != 0) {
            guardStep();
            return;
        }
        if (mode == 7 && Game.player.ctrl.state[16] == 4 && self == Game.player.ctrl.target) {
            self.speed = 0;
            refreshVelocity();
            moveTo(Game.player.posX, Game.player.posY);
            launchAt(this, 0, self.facing, 0xffffffff);
            return;
        }
        // Off-screen actors with no path index are removed, but only while no focus index is set.
        if (Game.isOnScreen(this) == false && pathIndex == -1 && Game.focusIndex == -1) {
            removeSelf();
            return;
        }

        if ((self.flags & 0x40000000) != 0x00000000) {
            launchAt(this, 17, self.facing, animDir);
            if (self.slot >= 0) {
                runScript();
            }
            return;
        }
        if ((self.flags & 0x400) != 0 && state[3] != 16) {
            // Flag 0x400 holds the actor in place. Once idleTicks passes 1000 the flag is lifted,
            // unless the actor is dead, in which case event 7 goes out. Order 15 also frees
            // target2 at that point.
            if (idleTicks > 1000 || self.health <= 0) {
                if (self.health <= 0) {
                    if (state[3] == 15) {
                        Game.freeActor(target2);
                    }
                    sendEvent(7, (Actor) null);
                    return;
                }
                self.flags = self.flags & ~0x400;
            }
            return;
        }
        if (state[3] == 19) {
            if (targetInRange() == 2) {
                finishEscort();
                pauseTimer = 0;
                return;
            }
            if (pauseTimer > 0) {
                pauseTimer = pauseTimer - Game.frameTime;
                if (reachedWaypoint() && pauseTimer <= 0) {
                    // At a waypoint, the escort waits 1000 frame-time units. It then restores its
                    // slot from savedPower and returns to order 18.
                    self.slot = savedPower;
                    setOrder(18, Game.player);
                }
            }
            else if (reachedWaypoint()) {
                pauseTimer = 1000;
            }
            else if (self.speed != 0) {
                move();
            }
            pursue();
            return;
        }
        if (self.slot >= 0) {
            runScript();
            return;
        }
        if (canFlee) {
            if (lockedBy != -1 && targetInRange() != 0) {
                // Every controller in the list has setOrder called with its stored lockedBy cast
                // to byte, and lockedBy is then set back to -1.
                for (Actor other = Actor.headObject; other != null; other = other.next) {
                    if (other.ctrl != null) {
                        other.ctrl.setOrder((byte) other.ctrl.lockedBy, Game.player);
                        other.ctrl.lockedBy = 0xffffffff;
                    }
                }
                return;
            }
            if (state[3] == 0 && ((self.flags & 0x20) != 32 || (self.flags & 0x20) == 32 && !handleAlert())) {
                if (!isActive()) {
                    // Only actors with spawnSlot -1 give back their place in Game.activeCount. The
                    // count is clamped at 0 and never goes negative.
                    if (spawnSlot == 0xffffffff && --Game.activeCount < 0) {
                        Game.activeCount = 0;
                    }
                    removeSelf();
                    return;
                }
                lookAround(false);
                if (self.isSmall == false) {
                    if (self.speed > 768) {
                        launchAt(this, 39, (byte) (self.facing & 3), 0xffffffff);
                    }
                    else if (self.speed > 0) {
                        launchAt(this, 25, (byte) (self.facing & 3), 0xffffffff);
                    }
                    else {
                        launchAt(this, 0, (byte) (self.facing & 3), 0xffffffff);
                    }
                }
                // Road wandering and target picking run only once idleTicks reaches 200. This
                // branch resets it to 0 at the end.
                if (idleTicks >= 200) {
                    self.flags = self.flags & ~0x40;
                    if (state[3] != 45) {
                        if (Game.roadNodes == null) {
                            return;
                        }
                        // The whole-list scan runs only for on-screen actors, and only on even
                        // frames.
                        if (Game.isOnScreen(this) && (Game.frameCount & 1) == 0) {
                            boolean ordered = false;
                            // 0x80000000 is the sign bit, hence the comparison with
                            // Integer.MIN_VALUE. Actors carrying it never start a fight or a duel
                            // here.
                            if ((self.flags & 0x80000000) != Integer.MIN_VALUE) {
                                Actor other = Actor.headObject;
                                while (other != null) {
                                    if (other.kind == 4 && other != self && other != Game.player
                                            && ((self.flags & 0x20) != 32 || (other.flags & 0x20) != 32)
                                            && (other.flags & 0x800) == 0) {
                                        int roll = Game.random(0, 100);
                                        // Actors on order 9 or 27 and above have their roll
                                        // doubled. For them, roll < 2 needs a raw roll below 1, so
                                        // they are picked about half as often.
                                        if (other.ctrl.state[3] == 9 || other.ctrl.state[3] >= 27) {
                                            roll = roll << 1;
                                        }
                                        // 17920 is 70 << 8, i.e. 70 whole units in the same 8-bit
                                        // fixed point the positions use.
                                        if (distanceTo(other.posX, other.posY) < 17920 && roll < 2 && (other.flags & 0x20) != 32) {
                                            setOrder(9, other);
                                            ordered = true;
                                            break;
                                        }
                                    }
                                    other = other.next;
                                }
                            }
                            if (ordered || tryAttack()) {
                                return;
                            }
                            ordered = false;
                            if ((self.flags & 0x80000000) != Integer.MIN_VALUE && animTick <= 0) {
                                Actor other = Actor.headObject;
                                while (other != null && !(other.ctrl != null && other.ctrl.state[3] == 23)) {
                                    other = other.next;
                                }
                                // only when no actor is carrying out order 23
                                if (other == null && distanceTo(Game.player.posX, Game.player.posY) < 17920
                                        && Game.random(0, 100) < 5) {
                                    setOrder(21, Game.player);
                                    self.speed = 0;
                                    refreshVelocity();
                                    animTick = 0;
                                    ordered = true;
                                }
                            }
                            if (ordered) {
                                return;
                            }
                        }
                    }
                    if (animTick > 0) {
                        animTick -= Game.frameTime;
                    }
                    if (destX2 > 0) {
                        // decelerate(), and accelerate() further down, only get to change
                        // self.speed here. The saved velocity is put back so that steer() works
                        // from the new speed and the old velocity.
                        int velX = self.velX;
                        int velY = self.velY;
                        decelerate(speeds[0]);
                        self.velX = velX;
                        self.velY = velY;
                        steer();
                        if (destX2 > 0) {
                            destX2 -= Game.frameTime;
                        }
                        launchAt(this, 0, self.facing, animDir);
                        if (destX2 > 0) {
                            return;
                        }
                        destX2 = 0;
                        launchAt(this, 0, self.facing, 0xffffffff);
                    }
                    else {
                        chaseTicks += Game.frameTime;
                    }
                    // Once chaseTicks passes 100000, each pass has a 15% chance of a rest of at
                    // least 400 frame-time units, held in destX2.
                    if (chaseTicks > 100000 && Game.random(0, 100) < 15) {
                        destX2 = Game.random(2, 60) * 200;
                        chaseTicks = 0;
                        self.speed = 0;
                        refreshVelocity();
                        launchAt(this, 0, self.facing, 0xffffffff);
                        return;
                    }
                    if (self.speed > 0) {
                        byte oldFacing = self.facing;
                        steer();
                        if (oldFacing != self.facing && self.speed > 0) {
                            launchAt(this, 39, self.facing, 0xffffffff);
                        }
                    }
                    if (reachedWaypoint()) {
                        byte road;
                        // A road index or node outside the tables stops the actor and clears
                        // canFlee. The next update then takes the non-wandering branches instead
                        // of indexing bad data.
                        if ((road = state[2]) < 0 || road >= Game.roadNodes.length || Game.roadNodes[road] == null
                                || state[1] < 0 || state[1] * 7 >= Game.roadNodes[road].length) {
                            launchAt(this, 0, self.facing, animDir);
                            canFlee = false;
                            return;
                        }
                        // bit mask of the directions that lead on from this node
                        int exits = Game.roadNodes[road][state[1] * 7 + 6] & 0xff;
                        int dir = -1;
                        int tried = 0;
                        byte nextNodeIndex = -1;
                        byte nextRoad = -1;
                        if (!Game.isOnScreen(this)) {
                            // directionTo() gives 16 steps here; dividing by 4 turns that into one
                            // of the four exit directions. Off-screen actors prefer the exit
                            // toward the player when one exists.
                            int playerDir = directionTo(Game.player.posX, Game.player.posY) / 4;
                            if ((exits >> playerDir & 1) == 1) {
                                short link;
                                // nextNode() packs its result: the low byte is the node index and
                                // the high byte is the road. A high byte different from the
                                // current road means a change of road.
                                nextNodeIndex = (byte) (link = nextNode(road, state[1], playerDir));
                                nextRoad = (byte) (link >> 8);
                            }
                        }
                        if (nextNodeIndex == -1) {
                            // Each open exit may be taken with about a 50% chance, unless it
                            // points back the way the actor came. If no roll succeeds, dir is left
                            // at the last open exit, which can be the reverse one.
                            for (; tried < 4; tried++) {
                                if ((exits >> tried & 1) == 1) {
                                    dir = tried;
                                    if (Game.random(0, 100) > 50 && dir != (self.facing + 2 & 3)) {
                                        break;
                                    }
                                }
                            }
                            if (dir >= 0) {
                                short link;
                                nextNodeIndex = (byte) (link = nextNode(road, state[1], dir));
                                nextRoad = (byte) (link >> 8);
                            }
                        }
                        // With no usable exit, the actor stands still for 500..15000 frame-time
                        // units, counted down through destX2.
                        if (nextNodeIndex == -1) {
                            destX2 = Game.random(1, 30) * 500;
                            self.speed = 0;
                            refreshVelocity();
                            return;
                        }
                        if (nextRoad == road) {
                            followRoad(road, nextNodeIndex);
                        } else {
                            changeRoad(nextRoad, nextRoad, nextNodeIndex);
                        }
                        // A reversal or dead end pauses the actor in the same way as a missing
                        // exit.
                        if ((dir == -1 || dir == (self.facing + 2 & 3)) && nextRoad == -1) {
                            destX2 = Game.random(1, 30) * 500;
                            idleTicks = 0;
                            self.speed = 0;
                            refreshVelocity();
                        }
                    }
                    int velX = self.velX;
                    int velY = self.velY;
                    accelerate(speeds[1]);
                    self.velX = velX;
                    self.velY = velY;
                    steer();
                    idleTicks = 0;
                }
                return;
            }
            if (state[3] != 44) {
                if (!isActive()) {
                    removeSelf();
                    if (--Game.activeCount < 0) {
                        Game.activeCount = 0;
                    }
                    return;
                }
                if (state[3] == 2) {
                    if (target != null) {
                        self.posX = target.posX;
                        self.posY = target.posY;
                        self.baseLevel = target.baseLevel;
                    }
                    return;
                }
                if (state[3] == 16) {
                    self.speed = 0;
                    refreshVelocity();
                    idle();

                    if (followState != 4) {
                        // While followState is 4, the fear timer does not decay. Otherwise it
                        // drains at a quarter of the frame time.
                        fearTimer -= Game.frameTime / 4;
                    }

                    if (target == Game.player && getRange(this) == 144 && self.sprite.frameIndex > 0) {
                        // 1280 / timeScale is divided before multiplying, so the per-unit rate
                        // truncates first. The push follows the target's facing: facing << 3
                        // indexes directionTable, and the + 128 >> 8 rounds the fixed-point
                        // product.
                        int step = 1280 / Game.timeScale * Game.frameTime;
                        // The home position and level are saved before the push, so they hold
                        // where the actor stood when the capture began.
                        self.homeX = self.posX;
                        self.homeY = self.posY;
                        self.homeThreat = self.baseLevel;
                        self.posX += Game.directionTable[target.facing << 2 << 1] * step + 128 >> 8;
                        stopUnit(this);
                        canMove(self, true);
                        target.refresh();
                    }
                    // 145 is the follow-on of 144 from the chaining near the top of this method.
                    // Reaching it, or finishing 144 itself, completes the capture.
                    if (getRange(this) == 145 || (getRange(this) == 144 && self.sprite.isAnimDone())) {
                        self.flags |= 0x400;
                        launchAt(this, 17, self.facing, 0xffffffff);
                        onCapture();
                    }
                    else {
                        if ((self.flags & 0x400) == 1024) {
                            launchAt(this, 17, self.facing, 0xffffffff);
                        }

                        if (fearTimer <= 0) {
                            self.flags = self.flags & ~0x400;
                            launchAt(this, 0, self.facing, 0xffffffff);
                            sharedCounter = 0;
                            fearTimer = 0;
                            if (target == Game.player && target.ctrl.state[17] == 5) {
                                target.ctrl.state[16] = 0;
                                target.ctrl.state[17] = 0;
                            }

                            // state[4] is resumed only when it is 48 or more. Any lower value
                            // falls back to order 47.
                            if (state[4] < 48) {
                                setOrder(47, target);
                            }
                            else {
                                setOrder(state[4], target);
                            }
                            fearTimer = 0;
                        }
                    }
                    return;
                }
                // Orders 23, 21 and 46 run their own timers on animTick, so the general countdown
                // skips them.
                if (state[3] != 23 && state[3] != 21 && state[3] != 46) {
                    animTick = animTick - Game.frameTime;
                }
                // Orders 7, 16, 17 and any order of 48 or above may run without a target. All
                // others drop to order 0 and clear flag 0x800000.
                if (target == null && state[3] != 7 && state[3] != 16 && state[3] != 17 && state[3] < 48) {
                    setOrder(0, null);
                    self.flags = self.flags & ~0x800000;
                    return;
                }
                if (self.speed != 0) {
                    move();
                }
                if (state[3] != 45 && state[3] != 24 && self.isSmall == false) {
                    if (self.speed > 768) {
                        if (followState != 4) {
                            launchAt(this, 39, self.facing, 0xffffffff);
                        }
                    }
                    else if (self.speed > 0) {
                        launchAt(this, 25, self.facing, 0xffffffff);
                    }
                }
                if (idleTicks < 200) {
                    self.flags = self.flags & ~0x18;
                    return;
                }
                Actor.renderedBase++;
                if (target != null) {
                    if (target == Game.playerProxy) {
                        target = Game.player;
                    }
                    else if (target.kind == 2 && Game.playerDriving && Game.player.ctrl.target2 == target) {
                        target = Game.player;
                    }
                    trackTarget();
                }
                // destY2 accumulates idleTicks until it reaches the wait stored in destX2. Both
                // are then cleared together with flag 0x200.
                destY2 += idleTicks;
                if (destX2 > 0) {
                    decelerate(speeds[0]);
                    if (destY2 < destX2) {
                        return;
                    }
                    destX2 = 0;
                    destY2 = 0;
                    self.flags = self.flags & ~0x200;
                }
                orders: {
                    switch (state[3]) {
                        case 2:
                            if (target.kind != 3 && target.kind != 2) {
                                sendEvent(2, (Actor) null);
                                setOrder(0, null);
                                break;
                            }
                            self.posX = target.posX;
                            self.posY = target.posY;
                            break;
                        case 3: {
                            target = Game.player;
                            int distance;
                            // Squared distance below 1024 means under 32 units. 0 is excluded, so
                            // an actor exactly on the player keeps accelerating.
                            if ((distance = distanceSq(target)) > 0 && distance < 1024) {
                                if (self.speed >= 0) {
                                    decelerate(self.speed);
                                    launchAt(this, 0, self.facing, 0xffffffff);
                                }
                            } else {
                                accelerate(speeds[0]);
                                if (self.speed <= 1280) {
                                    launchAt(this, 25, self.facing, 0xffffffff);
                                } else {
                                    launchAt(this, 39, self.facing, 0xffffffff);
                                }
                            }
                            targetX = target.posX;
                            targetY = target.posY;
                            steer();
                            break;
                        }
                        case 4:
                            target = null;
                            if (target == null) {
                                setOrder(3, Game.player);
                                return;
                            }
                            decelerate(speeds[0]);
                            aimAtTarget();
                            engage(false);
                            break;
                        case 7:
                            runAway();
                            break;
                        case 8:
                            if (state[0] <= 0) {
                                setOrder(7, target);
                                return;
                            }
                            aimAtTarget();
                            // 10000 is 100 squared.
                            if (distanceSq(target) <= 10000) {
                                strike();
                                break;
                            }
                            if ((self.flags & 0x800) == 0) {
                                setOrder(0, null);
                                return;
                            }
                            break;
                        case 9:
                            Game.combatTime += Game.frameTime;
                            if ((self.flags & 0x20) == 0 || Game.alarmLevel > 3) {
                                if (state[0] <= 0 && (self.flags & 0x20) == 0) {
                                    if ((self.flags & 0x800) != 0 && Game.alarmLevel > 0) {
                                        switchOrder(target, 41, 1);
                                        return;
                                    }
                                    if ((Game.missionId != 356 && Game.missionId != 355 || (self.flags & 0x800) == 0)
                                            && aggression < Game.random(0, 100)) {
                                        setOrder(7, target);
                                        return;
                                    }
                                    switchOrder(target, 41, 1);
                                    return;
                                }
                                if ((self.flags & 0x20) == 0 || state[0] > 0) {
                                    switchOrder(target, 27, 1);
                                    break;
                                }
                            }
                            if (target.health > 0 && ((self.flags & 0x20) == 0
                                    || Game.alarmLevel != 0 && !Game.ceasefire && !isRetreating())) {
                                int distance = distanceSq(target);
                                // The distance values are squared: 900 is 30², 3600 is 60² and
                                // 6400 is 80².
                                if ((target.flags & 3) != 3 && Game.alarmLevel > 3 || distance > 900 || target.health <= 0) {
                                    targetX = target.posX;
                                    targetY = target.posY;
                                    steer();
                                    if (!Game.meleeDisabled && (target.flags & 3) < 3 && (self.flags & 0x20) == 0
                                            && Game.alarmLevel > 2 && distance <= 3600) {
                                        decelerate(speeds[0]);
                                        strike();
                                        return;
                                    }
                                    if (distance > 6400) {
                                        if (self.speed != 1280) {
                                            self.speed = 1280;
                                        }
                                        break;
                                    }
                                    accelerate(Game.timeScale);
                                    break;
                                }
                                decelerate(speeds[0]);
                                if (!Game.meleeDisabled && (self.flags & 0x20) != 0
                                        && Math.abs(self.baseLevel - target.baseLevel) < 2
                                        && canSee(target.posX + 128 >> 8, target.posY + 128 >> 8)
                                        && !Actor.isBusy(self)
                                        && (self.flags & 0x400) == 0 && state[3] != 16) {
                                    target = Game.player;
                                    if ((target.flags & 3) == 3) {
                                        target.ctrl.sendEvent(10, self);
                                        return;
                                    }
                                    target.ctrl.sendEvent(15, self);
                                }
                                return;
                            }
                            if (Game.hintsEnabled) {
                                Game.messageId = 5712;
                                Game.showMessage();
                            }
                            setOrder(0, null);
                            calmDown();
                            return;
                        case 15:
                            if (target.health > 0 && ((self.flags & 0x20) == 0
                                    || Game.alarmLevel != 0 && !Game.ceasefire)) {
                                int distance = distanceSq(target);
                                aimAtTarget();
                                if (distance > 6400) {
                                    if (self.speed != 1280) {
                                        self.speed = 1280;
                                        refreshVelocity();
                                        launchAt(this, 39, self.facing, 0xffffffff);
                                    }
                                    break;
                                }
                                accelerate(Game.timeScale);
                                refreshVelocity();
                                launchAt(this, 39, self.facing, 0xffffffff);
                                break;
                            }
                            setOrder(9, Game.player);
                            return;
                        case 17:
                            if ((self.flags & 0x800) == 0 && tryAttack() || getRange(this) == 81) {
                                return;
                            }
                            self.speed = 0;
                            refreshVelocity();
                            launchAt(this, 0, self.facing, 0xffffffff);
                            break;
                        case 21:
                            if (!Game.isOnScreen(this)) {
                                moveTo(targetX, targetY);
                                setOrder(0, null);
                                return;
                            }
                            if (!tryAttack()) {
                                self.speed = 0;
                                refreshVelocity();
                                moveTo(target.posX, target.posY);
                                animTick += Game.frameTime;
                                // The staring contest ends after 2500 frame-time units, or once
                                // the target is 70 units or more away.
                                if (distanceTo(target.posX, target.posY) >= 17920 || animTick >= 2500) {
                                    moveTo(targetX, targetY);
                                    setOrder(0, null);
                                }
                                launchAt(this, 0, self.facing, 0xffffffff);
                                break;
                            }
                            return;
                        case 22:
                            if ((self.drawState & 0x20) == 0) {
                                walkToward(768);
                                target.beginTransfer(self);
                                return;
                            }
                            if (self.sprite.isAnimDone()) {
                                target.endTransfer(self);
                                setOrder(0, null);
                            }
                            break;
                        case 23:
                            if (!Game.isOnScreen(this) && (self.flags & 0x20) == 0) {
                                moveTo(target.ctrl.targetX, target.ctrl.targetY);
                                setOrder(0, null);
                                if (target != null) {
                                    target.ctrl.setOrder(0, null);
                                    target.ctrl.moveTo(target.ctrl.targetX, target.ctrl.targetY);
                                }
                                return;
                            }
                            if (self == Game.duelistA) {
                                target = Game.duelistB;
                            } else if (self == Game.duelistB) {
                                target = Game.duelistA;
                            }
                            if (!tryAttack()) {
                                if (target != null && (target.health <= 0 || target.kind == 6)) {
                                    setOrder(7, null);
                                    return;
                                }
                                // Both duelists must hold the same order. If the partner has moved
                                // on, this side drops to order 0.
                                if (target.ctrl.state[3] != state[3]) {
                                    setOrder(0, null);
                                }
                                self.speed = 0;
                                refreshVelocity();
                                if (target != null) {
                                    self.facing = (byte) (directionTo(target.posX, target.posY) / 4);
                                    launchAt(this, 0, self.facing, 0xffffffff);
                                }
                                if (strikeCount >= 3 && (self.flags & 0x20) == 0) {
                                    if (target != null && Game.player != target) {
                                        target.ctrl.moveTo(target.ctrl.targetX, target.ctrl.targetY);
                                        target.ctrl.setOrder(0, null);
                                        target.ctrl.animTick = 8000;
                                    }
                                    moveTo(targetX, targetY);
                                    setOrder(0, null);
                                    // Order 0 counts animTick down by frame time, and a new
                                    // order-21 challenge needs animTick at or below 0. The 8000
                                    // therefore acts as a cooldown before either side duels again.
                                    animTick = 8000;
                                    return;
                                }
                                // Strikes run on a 1000-unit cycle. Reaching 500 resets animTick
                                // to -500, arms dashing and counts a strike. The punch goes out on
                                // the first frame animTick climbs back above 0. strikeCount is
                                // checked above before this step, so the duel ends on the frame
                                // after the third count, before that swing's punch.
                                animTick += Game.frameTime;
                                if (animTick > 0) {
                                    if (dashing) {
                                        throwPunch();
                                        dashing = false;
                                    }
                                    if (animTick >= 500) {
                                        animTick = -500;
                                        dashing = true;
                                        strikeCount++;
                                    }
                                }
                                break;
                            }
                            return;
                        case 24:
                            if (animId == 14 || animId == 13) {
                                int destX = targetX2;
                                int destY = targetY2;
                                boolean passed;
                                // facing & ~3 keeps the 16-step direction's quadrant. 0 moves
                                // toward larger X, 4 toward smaller Y, 8 toward smaller X and 12
                                // toward larger Y. Speed drops to 0 once the destination has been
                                // passed.
                                switch (self.facing & ~3) {
                                    case 0:
                                        passed = self.posX > destX;
                                        break;
                                    case 4:
                                        passed = self.posY < destY;
                                        break;
                                    case 8:
                                        passed = self.posX < destX;
                                        break;
                                    case 12:
                                        passed = self.posY > destY;
                                        break;
                                    default:
                                        passed = false;
                                        break;
                                }
                                if (passed) {
                                    self.speed = 0;
                                    refreshVelocity();
                                }
                            }
                            if (self.sprite.isAnimDone()) {
                                if (target == Game.player) {
                                    setOrder(46, target);
                                    Game.stats.add(3, 1);
                                    break;
                                }
                                setOrder(0, null);
                            }
                            break;
                        case 25:
                            if (target != null && target.health > 0) {
                                if (target.kind != 3 && target != Game.player) {
                                    headToward(target.posX, target.posY);
                                    if ((self.flags & 0x200000) == 2097152 && self.link == null) {
                                        // This rounds the fixed-point position to whole units,
                                        // divides by the cell size and indexes the cell grid row
                                        // by row.
                                        int cell = (self.posX + 128 >> 8) / Game.cellWidth
                                                + (self.posY + 128 >> 8) / Game.cellHeight * Game.gridColumns;
                                        if (Game.cellNodes[cell] != null) {
                                            // Each node in a cell's list takes 8 entries.
                                            int nodeCount = Game.cellNodes[cell].length / 8;
                                            int patrolDir = Game.random(0, 4);
                                            // Starts above any real cost. Only positive costs can
                                            // win.
                                            int bestCost = 268435455;
                                            int bestNode = -1;
                                            for (int node = 0; node < nodeCount; node++) {
                                                int cost;
                                                if ((cost = pathCost(nodeCoord(cell, node), nodeCoord(cell, node))) < bestCost && cost > 0) {
                                                    bestCost = cost;
                                                    bestNode = node;
                                                }
                                            }
                                            int node = bestNode;
                                            target.kind = 3;
                                            setOrder(2, target);
                                            target.ctrl.setPatrol(cell, node, patrolDir, 0);
                                            target.ctrl.state[9] = (byte) directionTo(nodeCoord(cell, node), nodeCoord(cell, node));
                                            target.ctrl.setOrder(13, null);
                                            target.speed = 2050;
                                            target.ctrl.refreshVelocity();
                                            break;
                                        }
                                        setOrder(0, null);
                                    }
                                    break;
                                }
                                setOrder(0, null);
                                return;
                            }
                            setOrder(0, null);
                            return;
                        case 43:
                            // 4096 is 64 squared. chaseTicks of 4000 ends the order even if the
                            // target is never reached.
                            if (rangeSq(target) <= 4096 || chaseTicks >= 4000) {
                                launchAt(this, 0, self.facing, 0xffffffff);
                                setOrder(44, null);
                            }
                            self.speed = 896;
                            steer();
                            break;
                        case 45: {
                            target = Game.player;
                            // The squared-range test uses rangeSq(), while the contact test below
                            // uses distanceSq(). The two are separate measures.
                            boolean close = rangeSq(target) < 81920;
                            self.facing = (byte) (directionTo(target.posX, target.posY) >> 2 & 3);
                            int distance = distanceSq(target);
                            // Damage is progress / 10 + 1, capped at 25. Progress 50 gives 6, and
                            // any progress of 240 or more gives 25.
                            int damage = 25 < Game.progress / 10 + 1 ? 25 : Game.progress / 10 + 1;
                            int heightGap = Math.abs(self.baseLevel - target.baseLevel);
                            // Flag 0x100 in drawState turns contact into a fuse. Once pauseTimer
                            // passes 1000, the actor explodes and its health drops to 0.
                            if ((distance <= 900 && heightGap <= 2 || pauseTimer > 0) && (self.drawState & 0x100) != 0) {
                                pauseTimer += Game.frameTime;
                                if (pauseTimer > 1000) {
                                    Game.explode(self.posX, self.posY, 50, 10000, self);
                                    self.health = 0;
                                    return;
                                }
                                self.speed = 0;
                                setActorAnim(self, 24, self.facing, 0xffffffff);
                                return;
                            }
                            if (distance <= 900 && heightGap <= 2) {
                                if (close) {
                                    // Combat time grows at an eighth of the frame time while the
                                    // actor is in contact.
                                    Game.combatTime += Game.frameTime >> 3;
                                    pauseTimer += Game.frameTime;
                                    // A hit lands once pauseTimer passes 100, and 500 is then
                                    // taken off. After the first hit, each further hit needs
                                    // roughly 500 more frame-time units of contact. The damage
                                    // rides in bits 8 and up of the event code, so damage 6 sends
                                    // 6 | 0x600 = 0x606.
                                    if (pauseTimer > 100) {
                                        target.ctrl.sendEvent(6 | damage << 8, self);
                                        pauseTimer -= 500;
                                    }
                                    target.ctrl.sendEvent(15, self);
                                    if (target.kind == 1) {
                                        Game.addEffect(self.posX, self.posY, 2, 0, 0, Game.random(0, 4));
                                    } else {
                                        Game.addSpark(self.posX, self.posY - 8192, 4);
                                    }
                                }
                                self.speed = 0;
                                launchAt(this, 0, self.facing, 0xffffffff);
                                return;
                            }
                            pauseTimer = 0;
                            accumulatedThrust = 0;
                            // Flag 0x80 in drawState doubles the top speed. Acceleration is always
                            // a quarter of the top speed.
                            int topSpeed = 768;
                            if ((self.drawState & 0x80) != 0) {
                                topSpeed = 1536;
                            }
                            accelerate(topSpeed / 4);
                            if (self.speed > topSpeed) {
                                self.speed = topSpeed;
                            }
                            if ((self.drawState & 0x80) != 0) {
                                setActorAnim(self, 39, self.facing, 0xffffffff);
                            } else {
                                setActorAnim(self, 26, self.facing, 0xffffffff);
                            }
                            refreshVelocity();
                            break;
                        }
                        case 46:
                            target = Game.player;
                            self.facing = (byte) (directionTo(target.posX, target.posY) >> 2 & 3);
                            launchAt(this, 0, self.facing, 0xffffffff);
                            self.speed = 0;
                            refreshVelocity();
                            animTick = animTick + Game.frameTime;
                            if (animTick < 250 && Game.isOnScreen(this)) {
                                break;
                            }
                            setOrder(0, null);
                            animTick = 0;
                            break;
                        case 47:
                            // The check interval shrinks as the alarm rises: alertLevel 0 waits
                            // for 200, and alertLevel 3 waits for 50.
                            if (chaseTicks >= 200 / (alertLevel + 1)) {
                                chaseTicks = 0;
                                if ((self.flags & 0x20) == 32) {
                                    setOrder(9, Game.player);
                                    break;
                                }
                                if ((self.flags & 0x80000000) != Integer.MIN_VALUE
                                        && (aggression >= Game.random(10, 100) || (self.flags & 0x800) == 2048)) {
                                    if (state[0] == 0) {
                                        switchOrder(Game.player, 41, 1);
                                        break;
                                    }
                                    switchOrder(Game.player, 27, 1);
                                    break;
                                }
                                setOrder(7, Game.player);
                            }
                            break;
                        // The labelled break skips the dead-target check below, because order 0 is
                        // already set.
                        default:
                            if (target.kind != 6 && target.health > 0) {
                                pursue();
                                break;
                            }
                            setOrder(0, null);
                            break orders;
                    }
                    // After any order step, a dead target or one of kind 6 is dropped.
                    if (target != null && (target.health <= 0 || target.kind == 6)) {
                        setOrder(0, null);
                    }
                }
                idleTicks = 0;
            }
            return;
        }
        // Once canFlee is false, only orders 7 and 36 still move the actor. Any other order idles.
        if (state[3] == 7) {
            if (self.speed != 0) {
                move();
            }
            runAway();
            idleTicks = 0;
            return;
        }
        if (state[3] == 36) {
            if (self.speed != 0) {
                move();
            }
            guardPost();
            idleTicks = 0;
            return;
        }
        idle();
    }
}
