final class UnitController implements ScreenMetrics {
  private int ammo;
  private int lastTileX;
  private int lastTileY;
  final byte[] state = new byte[23];
  final short[] speeds = new short[4];
  public Unit target;
  public Unit target2;
  public Unit facing;
  private int dirX;
  private int dirY;
  /** associated unit */
  public Unit self;
  public static Unit aimPoint = null;
  private Unit[] slots2;
  private static byte[] slotOrder = {0, 2, 1, 3};
  /** rotating index */
  private int idleCount;
  static Unit focusCar = null;
  private static short[][] frameTable = new short[15][7];
  static Unit focus = null;
  private boolean braking;
  public int animTick;
  public int dashY;
  public boolean dashing;
  private int moveBudget;
  public boolean canFlee = false;
  private byte followState = -1;
  private byte facing2;
  private int offsetX;
  private int offsetY;
  int chaseTicks = 0;
  private int dropTimer;
  private int anchorX2;
  private int anchorY2;
  private int targetX2;
  private int targetY2;
  static boolean enabled = true;
  static Unit leader;
  private boolean actionPending = false;
  private static Unit[] cars = null;
  static Sprite[] slots = new Sprite[32];
   
  private short heading;
  /** countdown before the unit is recycled */
  int cooldown;
  private int accumulatedThrust;
  private static int bestAngle;
  private static Renderer renderer;
  /** follow position X near the player */
  private int aimX = 0;
  /** follow position Y near the player */
  private int aimY = 0;
  private static byte[] header = new byte[6];
  private int mode2;
  public static int mode = 0;
  private int animId;
  public static int lastCommand = -1;
  private int baseTick;
  private int currentTick;
  private int idleCounter;
  private void claimSlot() {
    int rank = 0;
    // This runs only while followState is 0 and always moves it to 1, 2 or 3, so the rank is read
    // once. Rank 0 gets followState 1 with a shortened X offset. Ranks below 4, including negative
    // ones, get jitter. The rest are counted in the player's idleCount, which picks their
    // quadrant.
    if (this.followState == 0) {
      if ((rank = Game.player.ctrl.followerRank()) == 0) {
        this.followState = 1;
      } else if (rank < 4) {
        this.followState = 2;
      } else {
        this.followState = 3;
        Game.player.ctrl.idleCount++;
      }
      UnitController playerCtrl = Game.player.ctrl;
      Unit unit = self;
      UnitController ctrl = playerCtrl;
      // take the first free slot around the player
      if (unit.ctrl.facing2 == -1) {
        for (byte b1 = 0; b1 < 4; b1++) {
          // slotOrder fills the +X side, then -X, then -Y, then +Y, as laid out in computeOffsets.
          // If all four are held, facing2 stays -1 and computeOffsets falls to its scattered
          // default.
          if (ctrl.slots2[slotOrder[b1]] == null) {
            ctrl.slots2[slotOrder[b1]] = unit;
            unit.ctrl.facing2 = slotOrder[b1];
            break;
          }
        }
      }
      this.computeOffsets();
    }
  }
  private void computeOffsets() {
    switch (facing2) {
      case 0:
        offsetX = 1 << 14;
        offsetY = 0;
        // Units with followState 2 get up to 2048 of X jitter, and on vertical slots also up to
        // 4096 of Y jitter.
        if (followState == 2) {
          offsetX += Game.randomRange(-1 << 11, 1 << 11);
        }
        aimX = Game.player.posX + offsetX;
        aimY = Game.player.posY;
        break;
      case 1:
        offsetY = - (1 << 14);
        offsetX = 0;
        if (followState == 2) {
          offsetX += Game.randomRange(-1 << 11, 1 << 11);
          offsetY += Game.randomRange(-1 << 12, 1 << 12);
        }
        aimX = Game.player.posX;
        aimY = Game.player.posY + offsetY;
        break;
      case 2:
        offsetX = - (1 << 14);
        offsetY = 0;
        if (followState == 2) {
          offsetX += Game.randomRange(-1 << 11, 1 << 11);
        }
        aimX = Game.player.posX + offsetX;
        aimY = Game.player.posY;
        break;
      case 3:
        offsetY = 1 << 14;
        offsetX = 0;
        if (followState == 2) {
          offsetX += Game.randomRange(-1 << 11, 1 << 11);
          offsetY += Game.randomRange(-1 << 12, 1 << 12);
        }
        aimX = Game.player.posX;
        aimY = Game.player.posY + offsetY;
        break;
      default:
        // Integer division makes both bounds plus or minus 3840 (7681 / 2 = 3840). The 8192 bounds
        // below likewise come to plus or minus 8192.
        aimX = Game.player.posX + Game.randomRange(- (2 * Integer.valueOf(3840).intValue() + 1)/2, (2 * Integer.valueOf(3840).intValue() + 1)/2);
        aimY = Game.player.posY + Game.randomRange(- (2 * Integer.valueOf(3840).intValue() + 1)/2, (2 * Integer.valueOf(3840).intValue() + 1)/2);
        // idleCount % 4 rotates later followers through the four diagonal quadrants. For example,
        // case 1 gives offsetX between -24576 and -8192.
        switch (Game.player.ctrl.idleCount % 4) {
          case 0:
            offsetX = 1 << 14;
            offsetX += Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            offsetY = 1 << 14;
            offsetY += Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            break;
          case 1:
            offsetX = - (1 << 14);
            offsetX -= Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            offsetY = 1 << 14;
            offsetY += Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            break;
          case 2:
            offsetX = - (1 << 14);
            offsetX -= Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            offsetY = - (1 << 14);
            offsetY -= Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            break;
          case 3:
            offsetX = 1 << 14;
            offsetX += Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            offsetY = - (1 << 14);
            offsetY -= Game.randomRange(- (2 * Integer.valueOf(8192).intValue() + 1)/2, (2 * Integer.valueOf(8192).intValue() + 1)/2);
            break;
        }
        break;
    }
    if (followState == 1) {
      // Shifting first and multiplying after keeps 3/8 of the offset, so 16384 becomes 2048 * 3 =
      // 6144. Only aimX is rewritten and aimY keeps its value. For slots 1 and 3 offsetX is 0, so
      // the unit aims at the player's own X.
      offsetX >>= 3;
      offsetX *= 3;
      aimX = Game.player.posX + offsetX;
    }
  }
  public final void fireAt(final int targetX, final int targetY) {
    // isSmall makes this one-shot: a second call returns at once.
    if (this.self.isSmall) {
      return;
    }
    this.self.flags |= 1024;
    this.self.isSmall = true;
    this.self.direction = (byte) aimDirection(targetX, targetY);
    // Addition binds before &, so this turns the 16-step direction half round: 3 becomes 11 and 12
    // becomes 4.
    this.self.direction = (byte) (this.self.direction + 8 & 15);
    if (this.self.sprite != null) {
      launchAt(this, 17, this.self.direction, -1);
    }
    this.self.idleTicks = 5376;
    if (this.self.baseLevel == -1) {
      // Adding 128 before the shift rounds the 8.8 fixed-point position to the nearest tile, so
      // 384 gives tile 2.
      final int zRef = Game.tileFlags(Game.tileAt(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
      this.self.baseLevel = zRef & ~0xe0;
    }
    this.self.drag = 8;
  }
  private void tickAi() {
    this.chooseAction(false);
  }
  
  private void chooseAction(final boolean isPlayer) {
    if (Game.inMenu || Game.inDialog || Game.gameOver || (Game.pendingEvent != -1 && ((Game.lastEvent == 382) || (Game.lastEvent == 381) || (Game.lastState == 400)))) {
      return;
    }
    // A unit chasing the player in mode 0 makes the player target it back once within hpRadius
    // tiles. This needs the player's state[0] to be positive and not 8, 9 or 10.
    if (this.target == Game.player && mode == 0) {
      if (Unit.seqToIndex(Game.player) == 0 && Game.player.ctrl.state[0] > 0 && Game.player.ctrl.state[0] != 9 && Game.player.ctrl.state[0] != 8 && Game.player.ctrl.state[0] != 10) {
        this.currentTick = costTo(this.target);
        // The comparison is in 8.8 units, so hpRadius counts tiles.
        if (this.currentTick <= Game.hpRadius << 8) {
          Game.player.ctrl.target2 = this.self;
          Game.player.ctrl.setTarget(Game.player.ctrl.target2);
          Game.player.ctrl.enterMode(5);
        }
      }
    }
    // A unit that is still moving does not act, and its engagement time starts over.
    if (this.self.idleTicks > 0) {
      this.baseTick = 0;
      return;
    }
    // Non-player units act only once chaseTicks reaches a biased roll; chaseTicks is reset below
    // after each action.
    if (!isPlayer && this.chaseTicks < Game.randomBias(this.state[0], 4)) {
      return;
    }
    // This is a byte, so the action count wraps from 127 to -128.
    ++this.state[20];
    this.chaseTicks = 0;
    this.setTarget(this.target);
    this.target2 = this.target;
    this.setAnimation(false);
    launchAt(this, animId, this.self.direction, 1);
    if (this.target != null) {
      boolean nearP = false;
      if (isPlayer) {
        nearP = this.costTo(Game.player) < 16384;
      }
      if (isPlayer && !nearP && (this.target.idleTicks != 0 || this.target.idleTicks == 0 && 98 >= Game.randomRange(0, 100))) {
        final boolean p1 = this.target.ctrl.isAttacking();
        int dr = Game.tileAt(this.target.posX + 128 >> 8, this.target.posY + 128 >> 8);
        // The lead is 6 tiles if the target is attacking, else 2. Tile indices run row by row, so
        // Y steps by mapWidth. Directions other than 0 to 3 get no lead.
        final int i = 2 * (p1 ? 3 : 1);
        // a moving target is led by a few tiles in its direction
        if (this.target.idleTicks != 0) {
          switch (this.target.direction) {
            case 0:
              dr -= i;
              break;
            case 1:
              dr += Game.mapWidth * i;
              break;
            case 2:
              dr += i;
              break;
            case 3:
              dr -= Game.mapWidth * i;
              break;
            default:
              break;
          }
        }
        this.scatterEffect(dr, true);
        Game.showEffect(1, 36, false);
        return;
      }
      this.baseTick += Game.frameStep;
      final int dx = this.target.posX - this.self.posX;
      final int dy = this.target.posY - this.self.posY;
      this.currentTick = Unit.approxMagnitude(dx, dy);
      Unit blocker;
      if (this.target.ctrl.actionPending && (blocker = findUnitAt(this.self, this.target)) != null) {
        this.engageTarget(blocker, false, false, false);
        return;
      }
      final boolean occupied = isOccupied(this.target);
      // Short-circuit order matters here. render() is called only when the target is occupied and
      // either unreachable or not below this unit. If any part fails, a non-player wanders toward
      // bestAngle instead of engaging.
      if (!isPlayer && !(occupied && (!Unit.isReachable(this.target) || this.target.baseLevel >= this.self.baseLevel) && this.self.render())) {
        this.idleCounter += Game.frameStep;
        if (!Game.canAct(this)) {
          return;
        }
        this.scatterEffect(bestAngle, false);
        return;
      }
      this.engageTarget(this.target, isPlayer, nearP, true);
    }
  }
  
  private void engageTarget(final Unit target, boolean isPlayer, final boolean nearPlayer, final boolean arrivedThisTick) {
    if (target == Game.player) {
      final int hitDir = target.posX - this.self.posX;
      final int hitCol = target.posY - this.self.posY;
      // Ties go to the vertical axis, and a zero offset plays no sound.
      if (Math.abs(hitDir) <= Math.abs(hitCol)) {
        if (hitCol > 0) {
          Game.playSound(2);
        }
        if (hitCol < 0) {
          Game.playSound(3);
        }
      } else {
        if (hitDir > 0) {
          Game.playSound(0);
        }
        if (hitDir < 0) {
          Game.playSound(1);
        }
      }
    } else if (target.kind == 2 || target.kind == 3) {
      target.ctrl.fleeFrom(this.self);
    }
    int k1 = 1;
    if (isPlayer) {
      if (target.ctrl.isAttacking()) {
        k1 = 4;
      } else if (nearPlayer) {
        k1 = 2;
      }
    } else {
      int weapon = Game.randomBias(this.state[0], 3) & 255;
      final UnitController thisCtrl = this;
      // The left operand reads the old weapon roll before the assignment replaces it, so k1 = roll
      // - max(0, tiles - baseTick/100 - bias)/16. For example, roll 40, currentTick 16000 (63
      // tiles), baseTick 500 and bias 2 give 40 - 56/16 = 37.
      k1 = weapon - ((weapon = (this.currentTick + 128 >> 8) - thisCtrl.baseTick / 100 - Game.randomBias(thisCtrl.state[0], 2)) < 0 ? 0 : weapon) / 16;
      if (k1 < 0) {
        k1 = 0;
      }
    }
    // Against a player with an action pending in mode 5, about three hits in four do nothing.
    if ((target == Game.player && target.ctrl.actionPending) && mode == 5 && Game.randomRange(0, 100) <= 75) {
      k1 = 0;
    }
    // Only the blocker path passes false, so a hit on a kind 2 blocker is halved.
    if (!arrivedThisTick && target.kind == 2 && k1 > 1) {
      k1 >>= 1;
    }
    this.accumulatedThrust += k1;
    final int weaponCode = k1;
    // Shift binds tighter than |, so action code 6 sits in the low byte and k1 goes from bit 8 up;
    // k1 = 4 sends 1030.
    target.ctrl.dispatchAction(6 | weaponCode << 8, this.self);
    if (target == Game.player) {
      if (target.health <= 0) {
        Game.onDeath(0);
      }
    } else {
      target.ctrl.state[13] = 1;
    }
    // Hits on a blocker are not counted here.
    if (target == this.target) {
      this.lastTileY += 100;
    }
    Game.checkState(this.state[0]);
  }
  
  private boolean canSeeTarget() {
    if (this.mode2 != -1 && Game.mode == 5) {
      // In mode 5 with mode2 set, being inside the map bounds is enough.
      if (this.self.posX >= 0 && this.self.posY >= 0 && this.self.posX < Sprite.mapBounds[0][5] << 8 && this.self.posY < Sprite.mapBounds[0][6] << 8) {
        return true;
      }
      return false;
    }
    // These two units always count as seen, as do units with flag 2048 or units able to act.
    if (this.self != Game.allyUnit && this.self != Game.escortUnit) {
      if ((this.self.flags & 2048) == 0 && !Game.canAct(this)) {
        if (this.self.posX >= 0 && this.self.posY >= 0 && this.self.posX < Sprite.mapBounds[0][5] << 8 && this.self.posY < Sprite.mapBounds[0][6] << 8) {
          final int viewCols = Game.hpRadius;
          final int weWidth = Game.viewRange / 2;
          // Distances here are in tiles. On one side of the player's facing line a unit is seen
          // within hpRadius, on the other within half of viewRange.
          final int dist = Unit.approxMagnitude(this.self.posX - Game.player.posX + 128 >> 8, this.self.posY - Game.player.posY + 128 >> 8);
          final int viewEdge = (Game.sinTable(256 - (16 * Game.player.direction << 2)) << 8) / Game.scale;
          final int modeVal = 256 - (16 * Game.player.direction << 2);
          final int viewEdgeY = (Game.sinTable(Game.angleLimit - modeVal) << 8) / Game.scale;
          // the range depends on which side of the player's facing line the unit is
          if (crossSignOffset(Game.player.posX, Game.player.posY, viewEdge, viewEdgeY, this.self.posX, this.self.posY) < 0) {
            if (dist <= viewCols) {
              return true;
            }
          } else if (dist <= weWidth) {
            return true;
          }
          return false;
        }
        return false;
      }
      return true;
    }
    return true;
  }
  
  private boolean tryCharge() {
    int count = 0;
    for (Unit other = Unit.headObject; other != null; other = other.next) {
      if ((other.ctrl != null) && (other.ctrl.state[3] == 23)) {
        count++;
      }
    }
    // The loop stops as soon as this unit has flag 32.
    for (Unit other = Unit.headObject; (other != null) && (
        this.self.flags & 32) == 0;
         other = other.next) {
    
      if (other.kind == 4 || other.kind == 3 || other == focusCar) {
  
        if (other != this.self) {
          final boolean flag = focusCar == null && other == Game.player;
          if (!(flag) && (this.self.baseLevel == other.baseLevel)) {
            if ((other.flags & 32) != ((1 << 5))) {
  
              // pair up with a free unit of kind 4 nearby
              if (other.kind == 4 && other.ctrl.state[3] == 0 && other.ctrl.animTick <= 0 && this.state[3] == 0 && this.animTick <= 0 && this.getCellFlag(other.posX, other.posY) < 20480 && other.slot < 0 && other.ctrl.canFlee && (Game.randomRange(0, 100) << 1) < 15 && count == 0) {
                this.setState(23, other);
                other.ctrl.setState(23, this.self);
                this.self.idleTicks = 0;
                other.idleTicks = 0;
                this.updateVelocity();
                other.ctrl.updateVelocity();
                this.animTick = 0;
                this.dashY = 0;
                this.dashing = false;
                other.ctrl.animTick = -500;
                other.ctrl.dashY = 0;
                other.ctrl.dashing = true;
                // Units this close are each pushed 2048 (8 tiles) apart along this unit's facing.
                if (this.getCellFlag(other.posX, other.posY) < 4096) {
                  switch (this.self.direction) {
                    case 0:
                      this.self.posX += 2048;
                      other.posX -= 2048;
                      break;
                    case 1:
                      this.self.posY += 2048;
                      other.posY -= 2048;
                      break;
                    case 2:
                      this.self.posX -= 2048;
                      other.posX += 2048;
                      break;
                    case 3:
                      this.self.posY -= 2048;
                      other.posY += 2048;
                      break;
                    default:
                      break;
                  }
                }
                other.ctrl.aimAtAnchor();
                this.aimAtAnchor();
                Unit.playAction(other, 0, this.self.direction, -1);
                launchAt(this, 0, this.self.direction, -1);
                Game.soundPlayer.play(1, 1);
                return true;
              }
              // step aside from the focused car
              if (other != focusCar || this.state[3] == 24 || (this.self.flags & -2147483648) == -2147483648) {
                continue;
              }
              // This needs a roll above 3 out of 0 to 10 and a car moving with idleTicks of at
              // least 1000 in either sign. Levels must be within 2, and moveBudget must be at
              // least the distance in tiles.
              if (!(Game.randomRange(0, 10) > 3 && (other.idleTicks > 1000 || other.idleTicks <= -1000) && (Math.abs(other.baseLevel - this.self.baseLevel) <= 2) && this.self.ctrl.moveBudget >= this.self.approxDistance(other) + 128 >> 8)) {
                continue;
              }
              this.self.ctrl.faceToward(other.posX, other.posY);
              final int turnSinBase = Game.sinTable(256 - 16 * other.direction);
              final int turnCosBase = Game.sinTable(Game.angleLimit - (256 - 16 * other.direction));
              final int turnVectorDist = zoneSide(other.posX, other.posY, (turnSinBase << 8) / Game.scale, (turnCosBase << 8) / Game.scale, 256, this.self.posX, this.self.posY, 256 << 5);
              final int facingBoundary = 256;
              final int zoneFarLimit = 256;
              int d = -1;
              if (turnVectorDist == 0) {
                final int prevS = zoneSide(other.posX, other.posY, (turnSinBase << 8) / Game.scale, (turnCosBase << 8) / Game.scale, facingBoundary, this.self.posX, this.self.posY, zoneFarLimit);
                if (prevS > 0) {
                  // Modulo 15 keeps d within 0..14 for the dirTable pairs; direction 3 gives 0
                  // here and 7 in the other branch.
                  d = (other.direction + 12) % 15;
                } else if (prevS == 0) {
                  // A unit exactly on the car's line takes state 7 instead of stepping aside.
                  this.self.ctrl.setState(7, other);
                  d = -1;
                } else {
                  d = (other.direction + 4) % 15;
                }
              }
              if (d != -1) {
                this.self.ctrl.targetX2 = (this.self.posX + 128 >> 8) + ((Game.dirTable[d << 1] * Game.moveScale + 128 >> 8) * 24 / 16 + 128 >> 8) * 5;
                this.self.ctrl.targetY2 = (this.self.posY + 128 >> 8) + ((Game.dirTable[(d << 1) + 1] * Game.moveScale + 128 >> 8) * 24 / 16 + 128 >> 8) * 5;
                // A blocked step cancels the sidestep.
                if (!this.self.ctrl.canMove(this.self.ctrl.targetX2, this.self.ctrl.targetY2, false)) {
                  d = -1;
                }
              }
              if (d != -1) {
                this.faceToward(other.posX, other.posY);
                this.self.idleTicks = this.speeds[1] * 3;
                // idleTicks / scale is an integer division taken before the multiply.
                this.self.velX = Game.dirTable[d << 1] * (this.self.idleTicks / Game.scale);
                this.self.velY = Game.dirTable[(d << 1) + 1] * (this.self.idleTicks / Game.scale);
                this.animId = 13;
                if (this.self.direction == 3 && this.self.velX > 0 || this.self.direction == 1 && this.self.velX < 0 || this.self.direction == 2 && this.self.velY > 0 || this.self.direction == 0 && this.self.velY < 0) {
                  this.animId = 14;
                }
                launchAt(this, this.animId, this.self.direction, 1);
                this.setState(24, other);
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }
  private void showMessage(final String message) {
    Game.ui[2].setColor(1);
    Game.drawText(Game.ui[2], message, this.self.sprite.screenX, this.self.sprite.screenY - 80, 3);
  }
  
  private void pickBehavior() {
    final byte[] weights = { 70, 0, 30 };
    final Unit thisR = this.self;
    if ((thisR.flags & -2147483648) == -2147483648) {
      weights[0] = 60;
      weights[1] = 25;
      weights[2] = 15;
    }
    int cumulative = 0;
    final int r = Game.randomRange(0, 100 + 1);
    int selected = -1;
    for (int i1 = 0; i1 < weights.length; ++i1) {
      // The weights sum to 100. With the default weights index 1 is never chosen. A roll above 100
      // leaves selected at -1, which plays sound 0.
      if (r <= (cumulative += weights[i1])) {
        selected = i1;
        break;
      }
    }
    Game.soundPlayer.play(selected + 1, 1);
  }
  
  private boolean isActiveState(boolean flag) {
    // This is true only for state[3] 8 or 27..34; with flag set, state[0] must also be positive.
    if (this.state[3] < 27 && this.state[3] != 8) {
      return false;
    }
    if (this.state[3] > 34) {
      return false;
    }
    if (flag) {
      if (this.state[0] > 0) {
        return true;
      }
      return false;
    }
    return true;
  }

  public final void tickIdle() {
    if (this.cooldown > 0) {
      this.cooldown -= Game.frameStep;
    }
    // Units with flag 2048 are recycled without touching a counter. Otherwise low bits 1 or 2
    // count against crCounter, and 0 or 3 against csCounter; both are floored at 0. An early
    // return leaves cooldown at or below 0, so the check repeats next tick.
    if (this.cooldown <= 0) {
      if ((this.self.flags & 2048) != 2048) {
        if ((this.self.flags & 3) != 3 && (this.self.flags & 3) != 0) {
          if (Game.canAct(this) || Game.isProtected(this.self)) {
            return;
          }
          --Game.crCounter;
          if (Game.crCounter < 0) {
            Game.crCounter = 0;
          }
        } else {
          if (Game.canAct(this)) {
            return;
          }
          --Game.csCounter;
          if (Game.csCounter < 0) {
            Game.csCounter = 0;
          }
        }
      }
      this.self.recycle();
    }
  }
  
  private void syncView() {
    if (this.self.sprite.isDone()) {
      if (this.dropTimer == -1) {
        this.commitPosition2();
        if (this.self == Game.player) {
          Game.cursorState = 8;
          Game.centerView(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
          Game.refreshView();
        }
        this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapBounds[0][13];
        this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.getOffsetY();
        return;
      }
      this.commitPosition2();
      if (this.self == Game.player) {
        Game.cursorState = 8;
        Game.centerView(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        Game.refreshView();
        this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapBounds[0][13];
        this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.getOffsetY();
      }
      return;
    }
    if (this.dropTimer == -1) {
      // Integer division by stepCount comes first, so the remainder of the distance is dropped
      // from each step.
      this.anchorX2 = this.self.posX + this.self.sprite.stepSize * ((this.targetX2 - this.self.posX) / this.self.sprite.stepCount());
      this.anchorY2 = this.self.posY + this.self.sprite.stepSize * ((this.targetY2 - this.self.posY) / this.self.sprite.stepCount());
      if (this.self == Game.player) {
        Game.cursorState = 8;
        Game.centerView(this.anchorX2 + 128 >> 8, this.anchorY2 + 128 >> 8);
        Game.refreshView();
      }
      this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapBounds[0][13];
      this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.getOffsetY();
    }
    this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapBounds[0][13];
    this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.getOffsetY();
  }
  private void commitPosition2() {
    if (this.dropTimer != -1) {
      // A dropTimer of -1 means the level does not change.
      this.self.baseLevel = this.dropTimer;
    }
    this.self.posX = this.targetX2;
    this.self.posY = this.targetY2;
    if (this.self == Game.player) {
      // These commands are reset to 0 before being re-entered on arrival, so they do not repeat.
      if (lastCommand == 2 || lastCommand == 3 || lastCommand == 12 || lastCommand == 13 || lastCommand == 5) {
        lastCommand = 0;
      }
      this.enterMode(lastCommand);
    }
    // -1 marks an unset level. It is taken from the tile flags with bits 5 to 7 cleared.
    if (this.self.baseLevel == -1) {
      this.self.baseLevel = Game.tileFlags(Game.tileAt(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8)) & ~0xe0;
    }
  }

}
