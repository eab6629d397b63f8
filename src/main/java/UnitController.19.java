final class UnitController implements Controller {
  private int pending;
  /**
   * state[3] is the current mode, state[4] the previous one and state[10] the script position.
   */
  final byte[] state = new byte[23];
  final short[] speeds = new short[4];
  public Actor target;
  public Actor facing;
  public Actor self;
  private static short[][] frameTable = new short[15][7];
  public static short[] movementRanges;
  boolean engaged;
  private boolean braking;
  private int turnDir;
  public int attackCooldown;
  public int lockedBy = -1;
  public boolean canFlee = false;
  public int targetX;
  public int targetY;
  int idleTicks = 0;
  int chaseTicks = 0;
  static boolean aiActive = true;
  private static Actor[] actorCache = null;
  private short variant;
  int cooldown;
  private int lastAction;
  Actor linkedActor;
  private int actionPriority;
  private int accumulatedThrust;
  int actionSteps;

  private void updateScript() {
    // While the actor moves and idleTicks is below 200, only movement is advanced.
    if (this.idleTicks < 200 && this.self.speed != 0) {
      this.updatePosition(true);
      return;
    }
    this.idleTicks = 0;
    int playerDistance;
    // In modes 7 and 8 the script stops while the player is close; in mode 36 it always stops.
    if (this.state[3] != 7 && this.state[3] != 8 && this.state[3] != 36
        || ((playerDistance = this.distanceSquaredTo(Game.player)) <= 0
            || (this.state[3] != 7 || playerDistance >= 6400) && (this.state[3] != 8 || playerDistance >= 10000))
        && this.state[3] != 36) {
      if (this.state[10] < 0) {
        this.state[10] = 0;
      }

      if (this.state[10] < Game.scripts[this.self.slot].length) {
        short[] script = Game.scripts[this.self.slot];
        short opcode = script[this.state[10]];
        switch (opcode) {
          case 803:
            this.self.direction = (byte) (script[this.state[10] + 1] / 4);
            launchAt(this, Actor.defaultAnimationOf(this.self), this.self.direction, -1);
            this.stepPathIndex();
            return;
          case 804:
          case 805:
          case 806:
          case 807:
          case 819:
            this.updatePosition(true);
            if (opcode == 806) {
              launchAt(this, 39, this.self.direction, -1);
              this.setSpeed(1280);
            } else {
              launchAt(this, 25, this.self.direction, -1);
              this.setSpeed(768);
            }

            if (opcode == 807) {
              this.self.flags |= 0x10000000;
            }

            if (opcode == 805) {
              this.self.flags |= 0x10000;
            }

            if (this.hasReachedTarget()) {
              this.self.flags &= 0xefffffff;
              if (script[this.state[10]] == 819) {
                // Opcode 819 turns the actor around on arrival: (1 + 2) & 3 = 3.
                this.self.direction = (byte) (this.self.direction + 2 & 3);
              }

              launchAt(this, 0, (byte) (this.self.direction % 4), -1);
              this.stepPathIndex();
            }
            break;
          case 808:
            this.cooldown -= Game.frameTime;
            if (this.cooldown <= 0) {
              this.stepPathIndex();
              return;
            }
            break;
          case 809:
            int stepCount = 0;
            short repeats = script[this.state[10] + 1];
            // Rewinds to -1 and steps repeats times. The do-while steps at least once even when
            // repeats is 0 or less.
            this.state[10] = -1;
            do {
              this.stepPathIndex();
            } while (++stepCount < repeats);
            break;
          case 810:
            if (Game.sceneRunning && (this.self.flags & 0x800) != 0) {
              Game.advanceScene();
              return;
            }

            this.self.deactivate();
            this.stepPathIndex();
            return;
          case 811:
            if (this.target != null && this.target.health > 0) {
              this.continueAttack();
              break;
            }

            this.setState(0, Game.player);
            this.stepPathIndex();
            return;
          case 812:
            this.bindActor(1, Game.findActor(-1, script[this.state[10] + 1]));
            this.stepPathIndex();
            break;
          case 813:
            this.stepPathIndex();
            break;
          case 814:
            this.stepPathIndex();
            return;
          case 815:
            if (this.self.animation.isFinished()) {
              this.stepPathIndex();
            }
            break;
          case 816:
            this.performPrimaryAction();
            this.stepPathIndex();
            break;
          case 817:
            this.performSecondaryAction();
            this.stepPathIndex();
            break;
          case 820:
            if (this.cooldown > 0) {
              this.cooldown -= Game.frameTime;
            }

            if (this.cooldown <= 0) {
              this.target = null;
              this.self.speed = 0;
              this.updateVelocity();
              this.stepPathIndex();
              return;
            }

            if (this.target != null && this.target.kind != 6) {
              this.setDestination(this.target.posX, this.target.posY);
              // The distance is rounded by 256. The approach ends within 48 of that, or on
              // touching the target under flag 0x200000.
              int targetDistance = Actor.distance(this.target.posX - this.self.posX, this.target.posY - this.self.posY) + 128 >> 8;
              if ((this.self.flags & 0x200000) == 2097152 && this.self.collidedWith == this.target || targetDistance <= 48) {
                this.target = null;
                this.self.speed = 0;
                this.updateVelocity();
                this.stepPathIndex();
              }
              break;
            }

            this.target = null;
            this.self.speed = 0;
            this.updateVelocity();
            this.stepPathIndex();
            return;
          case 821:
            if (Game.player.animation.isFinished()) {
              this.stepPathIndex();
            }
            break;
          case 823:
            if (script[this.state[10]] == 823) {
              this.target = Game.player;
            }

            if (this.target != null && this.target.health > 0) {
              this.trackTarget();
              int distance = this.distanceSquaredTo(this.target);
              int range = 900;
              if (script[this.state[10]] == 823) {
                range = 10000;
              }

              // range << 8 is compared with the squared distance, so 10000 gives 2,560,000. A zero
              // distance counts as out of range.
              if (distance > 0 && distance < range << 4 << 4) {
                if (this.self.speed >= 0) {
                  this.followAtSpeed(this.self.speed);
                  this.engageTarget(script[this.state[10]] == 823);
                }
              } else if (script[this.state[10]] != 823) {
                if (this.self.speed <= 1280) {
                  this.moveAtSpeed(this.speeds[0]);
                  launchAt(this, 25, this.self.direction, -1);
                } else {
                  launchAt(this, 39, this.self.direction, -1);
                }

                this.attackTimer = 0;
              }

              this.updateVelocity();
              break;
            }

            this.setState(0, Game.player);
            this.stepPathIndex();
            return;
          default:
            break;
        }
      } else if (Game.sceneRunning) {
        // With a scene running, the script restarts at position 0 using direction >> 2 as the
        // slot. Otherwise slot -1 ends scripting.
        this.self.slot = (byte) (this.self.direction >> 2);
        this.state[10] = 0;
        Game.startScript(this.self, -1);
      } else {
        this.self.slot = -1;
      }

      if (this.state[3] == 18
          && (this.targetInRange() != 0 || Game.player.ctrl.state[0] != 2 && (Game.player.flags & 0x18) == 24 && this.distanceTo(Game.player) <= 30720)) {
        this.pursueTarget();
      }

      this.idleTicks = 0;
      return;
    }

    // This is reached only when the mode 7, 8 or 36 halt applies, and the script is dropped.
    this.self.slot = -1;
  }

  final void chooseDirection() {
    int posX = this.self.posX;
    int posY = this.self.posY;
    int baseLevel = this.self.baseLevel;
    if (this.braking || (self.flags & 0x200000) == 2097152) {
      if ((self.flags & 0x200000) == 2097152) {
        this.self.direction += this.turnDir;
        // Masking keeps direction in 0..3 even after it goes negative: -1 & 3 is 3.
        this.self.direction = (byte) (this.self.direction & 3);
        this.updateVelocity();
        Actor.updateBounds(this.self);
        this.updatePosition(false);
        // updatePosition is only a trial move here. Position and baseLevel are restored, so only
        // flag 0x200000 from the trial remains.
        this.self.posX = posX;
        this.self.posY = posY;
        this.self.baseLevel = baseLevel;
      }

      this.braking = false;

      // Each blocked trial turns back by turnDir, at most four times. Any pass through this loop
      // leaves braking set, so the method returns before re-aiming even when a later turn clears
      // the block.
      for (int index = 0; index < 4 && (this.self.flags & 0x200000) == 2097152; ++index) {
        this.braking = true;
        this.self.direction -= this.turnDir;
        this.self.direction = (byte) (this.self.direction & 3);
        this.updateVelocity();
        Actor.updateBounds(this.self);
        this.updatePosition(false);
        this.self.posX = posX;
        this.self.posY = posY;
        this.self.baseLevel = baseLevel;
      }

      if (this.braking) {
        return;
      }
    }

    byte direction = this.self.direction;
    int angle = this.self.angle;
    int deltaX = this.self.velX;
    int deltaY = this.self.velY;
    this.self.angle = Actor.angleOf(this.targetX - this.self.posX, this.targetY - this.self.posY) + 128 >> 8;
    this.self.velX = Game.cosine(this.self.angle) * (this.self.speed / Game.speedDivisor);
    this.self.velY = Game.cosine(Game.quarterTurn - this.self.angle) * (this.self.speed / Game.speedDivisor);
    // Direction follows the dominant velocity axis: 0 is +x, 2 is -x, 3 is +y and 1 is -y. These
    // match the probe offsets in targetInRange.
    if (Math.abs(this.self.velX) > Math.abs(this.self.velY)) {
      if (this.self.velX > 0) {
        this.self.direction = 0;
      } else {
        this.self.direction = 2;
      }
    } else if (this.self.velY > 0) {
      this.self.direction = 3;
    } else {
      this.self.direction = 1;
    }

    // When this actor and the player both sit exactly on their home positions and this one is
    // moving, the heading turns one step.
    if (this.self.posX == this.self.homeX && this.self.posY == this.self.homeY && this.self.speed != 0 && Game.player.posX == Game.player.homeX && Game.player.posY == Game.player.homeY) {
      ++this.self.direction;
      this.self.direction = (byte) (this.self.direction % 4);
    }

    this.updatePosition(false);
    this.self.posX = posX;
    this.self.posY = posY;
    this.self.baseLevel = baseLevel;
    // A blocked trial undoes the new heading and velocity and sets braking, so the next call
    // starts by turning.
    if ((this.self.flags & 0x200000) == 2097152) {
      this.self.angle = angle;
      this.self.direction = direction;
      this.self.velX = deltaX;
      this.self.velY = deltaY;
      this.braking = true;
    } else {
      // A result of 0 becomes -1, so turnDir is never 0 and a blocked actor always rotates.
      this.turnDir = Game.randomRange(0, 2);
      if (this.turnDir == 0) {
        this.turnDir = -1;
      }

    }
  }

  private int targetInRange() {
    // Positions are rounded to the nearest 256 first. A direction outside 0..3 leaves the probe on
    // this actor.
    int tileX = this.self.posX + 128 >> 8;
    int tileY = this.self.posY + 128 >> 8;
    int probeX = tileX;
    int probeY = tileY;
    int playerX = Game.player.posX + 128 >> 8;
    int playerY = Game.player.posY + 128 >> 8;
    switch (this.self.direction) {
      case 0:
        probeX = tileX + 60;
        probeY = tileY;
        break;
      case 1:
        probeX = tileX;
        probeY = tileY - 60;
        break;
      case 2:
        probeX = tileX - 60;
        probeY = tileY;
        break;
      case 3:
        probeX = tileX;
        probeY = tileY + 60;
    }

    // The player must lie within 60 of a point 60 ahead in the facing direction. The box test
    // rejects early, before the squared test against 3600 = 60 * 60.
    if (playerX >= probeX - 60 && playerX <= probeX + 60) {
      if (playerY >= probeY - 60 && playerY <= probeY + 60) {
        int dx = Math.abs(probeX - playerX);
        int dy = Math.abs(probeY - playerY);
        return 3600 > dx * dx + dy * dy ? 1 : 0;
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  private void resetTarget() {
    this.self.slot = -1;
    this.canFlee = true;
    this.attackCooldown = 100;
    // A stored lockedBy mode wins over mode 9 and is cleared to -1 after use.
    if (this.lockedBy != -1) {
      this.setState((byte) this.lockedBy, Game.player);
    } else {
      this.setState(9, Game.player);
    }

    if (Game.activeScene != -1 && Game.notifyScene) {
      Game.sceneEvent = 5713;
      Game.advanceScene();
    }

    this.lockedBy = -1;
  }

  private void pursueTarget() {
    if (this.targetInRange() == 2) {
      this.resetTarget();
    } else {
      // Half the frame time accumulates, so 1500 is reached after 3000 of frame time.
      Game.detectionTimer += Game.frameTime >> 1;
      if (Game.detectionTimer >= 1500) {
        this.resetTarget();
      } else {
        Game.alertState = 2;
      }
    }
  }

  private static boolean isValidIndex(int scriptIndex, int position) {
    if (scriptIndex < 0) {
      return false;
    } else if (Game.scripts.length <= scriptIndex) {
      return false;
    } else {
      return Game.scripts[scriptIndex].length > position;
    }
  }

  final void executeOpcode() {
    if (this.self.slot != -1) {
      // Opcode 809's rewind leaves -1 here, and it means start from position 0.
      if (this.state[10] == -1) {
        this.state[10] = 0;
      }

      this.targetX = -1;
      this.targetY = -1;
      if (this.state[10] >= Game.scripts[this.self.slot].length) {
        this.self.speed = 0;
        this.self.velY = 0;
        this.self.velX = 0;
        // Past the end of the script the actor stops, and an engaged actor reports 5714 to the
        // active scene.
        if (Game.activeScene != -1 && this.engaged) {
          Game.sceneEvent = 5714;
          Game.advanceScene();
        }

      } else {
        // Opcodes that return stay current and are carried on by updateScript. Those that break
        // advance at once.
        short[] script = Game.scripts[this.self.slot];
        switch (script[this.state[10]]) {
          case 804:
          case 805:
          case 806:
          case 807:
          case 819:
            short objectRef = script[this.state[10] + 1];
            short group = Game.groupOf(objectRef);
            short member = Game.memberOf(objectRef);
            int groupType = Game.groupTypes[group] & 63;
            // Without group data the move has no destination. targetX and targetY stay -1 and the
            // script does not advance.
            if (Game.groupData[Game.groupTypes[group] & 63] == null) {
              return;
            }

            // Aims at the object's centre, with half its size shifted into position units. A width
            // of 32 adds 16 << 8 = 4096.
            this.targetX = Game.objectX(group, member) + (Game.objectWidth(group, member) / 2 << 8);
            this.targetY = Game.objectY(group, member) + (Game.objectHeight(group, member) / 2 << 8);
            this.state[1] = (byte) member;
            this.state[2] = (byte) groupType;
            this.faceToward(this.targetX, this.targetY);
            if (script[this.state[10]] == 806) {
              launchAt(this, 39, this.self.direction, -1);
            } else if (script[this.state[10]] != 804 && script[this.state[10]] != 805) {
              if (script[this.state[10]] == 819) {
                launchAt(this, 25, (byte)(this.self.direction + 2 & 3), -1);
              } else {
                launchAt(this, 1, this.self.direction, -1);
              }
            } else {
              launchAt(this, 25, this.self.direction, -1);
            }

            return;
          case 808:
            this.cooldown = script[this.state[10] + 1];
            // The multiply runs in long. A short argument times 1000 always fits in int: 32767
            // gives 32,767,000.
            this.cooldown = (int)((long)this.cooldown * 1000L);
            this.idleTicks = 0;
            this.setSpeed(0);
            return;
          case 811:
            // The lookup falls back from kind 4, to any kind, to the player, so target is never
            // null here.
            this.target = Game.findActor(4, script[this.state[10] + 1]);
            if (this.target == null) {
              this.target = Game.findActor(-1, script[this.state[10] + 1]);
            }

            if (this.target == null) {
              this.target = Game.player;
            }

            this.setState(8, this.target);
            this.setAction(this.target, 27, 1);
            this.attackCooldown = 100;
            return;
          case 814:
            this.target = Game.findActor(4, script[this.state[10] + 1]);
            if (this.target == null) {
              this.target = Game.findActor(-1, script[this.state[10] + 1]);
            }

            if (this.target == null) {
              this.target = Game.player;
            }

            this.setState(9, this.target);
            break;
          case 815:
            short endAnimation = script[this.state[10] + 2];
            short animationId = script[this.state[10] + 1];
            // A 0 in the script means no end animation and is passed on as -1.
            if (endAnimation == 0) {
              endAnimation = -1;
            }

            this.setSpeed(0);
            launchAt(this, animationId, this.self.direction, endAnimation);
            Game.noteAnimation(animationId);
            return;
          case 818:
            this.setState((byte) script[this.state[10] + 1], Game.player);
            this.canFlee = true;
            break;
          case 820:
            // target may stay null. updateScript's 820 then stops the actor and moves on.
            this.target = Game.findActor(2, script[this.state[10] + 1]);
            if (this.target == null) {
              this.target = Game.findActor(-1, script[this.state[10] + 1]);
            }

            // 10000 is the limit that updateScript counts down by frameTime for this approach.
            this.cooldown = 10000;
            return;
          case 821:
            if (Game.activeDialog == null) {
              short playerEndAnimation;
              if ((playerEndAnimation = script[this.state[10] + 2]) == 0) {
                playerEndAnimation = -1;
              }

              short playerAnimation = script[this.state[10] + 1];
              Game.player.ctrl.animId = playerAnimation;
              Actor.playAction(Game.player, playerAnimation, this.self.direction, playerEndAnimation);
              if (playerAnimation == 190 || playerAnimation == 191) {
                Game.applyEffect(1, 33, false);
                Game.refreshEffects();
              }

              // With no end animation the step happens here. Otherwise updateScript waits for the
              // player's animation to finish.
              if (playerEndAnimation == -1) {
                this.stepPathIndex();
              }
              return;
            }
            break;
          case 822:
            short otherEndAnimation;
            if ((otherEndAnimation = script[this.state[10] + 2]) == 0) {
              otherEndAnimation = -1;
            }

            short otherAnimation = script[this.state[10] + 1];
            Actor other = Game.findActor(-1, script[this.state[10] + 3]);
            Actor.playAction(other, otherAnimation, this.self.direction, otherEndAnimation);
            if (otherAnimation == 190 || otherAnimation == 191) {
              Game.applyEffect(1, 33, false);
              Game.refreshEffects();
            }
            break;
          case 823:
            this.target = Game.player;
            this.setState(8, this.target);
            return;
          default:
            return;
        }

        this.stepPathIndex();
      }
    }
  }

  private static int lineDx;
  private static int lineDy;
  private static int lineStepX;
  private static int lineStepY;
  private static int bestAngle;
  private static int lineError;
  private static int lineCount;
  private static PathFinder pathFinder;
  private static byte[] gridFlags;
  private int attackTimer;
  private static int[][] cellTable;

  // Sets up a Bresenham walk from (fromX, fromY) to (toX, toY) over cells indexed as x + y * rowStride.
  private static void initLineStepper(int fromX, int fromY, int toX, int toY, int rowStride) {
    int spanX = toX - fromX;
    int spanY = toY - fromY;
    // The longer axis drives every step. lineStepX and lineDy belong to it, and lineStepY and
    // lineDx to the shorter axis, whichever of x or y that is. A step along y moves by rowStride.
    if (Math.abs(spanX) > Math.abs(spanY)) {
      if (spanX < 0) {
        lineDy = -spanX;
        lineStepX = -1;
      } else {
        lineDy = spanX;
        lineStepX = 1;
      }

      if (spanY < 0) {
        lineDx = -spanY;
        lineStepY = -rowStride;
      } else {
        lineDx = spanY;
        lineStepY = rowStride;
      }
    } else {
      if (spanY < 0) {
        lineDy = -spanY;
        lineStepX = -rowStride;
      } else {
        lineDy = spanY;
        lineStepX = rowStride;
      }

      if (spanX < 0) {
        lineDx = -spanX;
        lineStepY = -1;
      } else {
        lineDx = spanX;
        lineStepY = 1;
      }
    }

    // Both spans are doubled so the error term stays an integer. From (0,0) to (4,2) with stride
    // 10, lineDx becomes 4, lineDy 8, lineError 0 and lineCount 4.
    lineDx <<= 1;
    lineError = lineDx - lineDy;
    lineCount = lineDy;
    lineDy <<= 1;
    // bestAngle holds the current cell index, not an angle.
    bestAngle = fromX + fromY * rowStride;
  }

  // Advances the line walk by one cell; false once the walk is finished.
  private static boolean stepLine() {
    // Returns true lineCount - 1 times. The (0,0) to (4,2) walk gives cells 11, 12 and 23 after
    // start cell 0. A zero-length line gives no steps.
    if (--lineCount <= 0) {
      return false;
    } else {
      if (lineError >= 0) {
        lineError -= lineDy;
        bestAngle += lineStepY;
      }

      lineError += lineDx;
      bestAngle += lineStepX;
      return true;
    }
  }

  private void setAction(Actor actor, int mode, int priorityIn) {
    // While an action holds priority, further requests are ignored until clearAction resets it.
    if (this.actionPriority > 0) return;
    int priority = priorityIn;
    if ((self.flags & 0x20) == 32) priority = 1;
    // Actors with the sign-bit flag get mode 36 instead of 27 or 41, and target is left unchanged.
    if ((self.flags & 0x80000000) == Integer.MIN_VALUE && (mode == 27 || mode == 41)) {
      setMode(36);
      return;
    }
    setMode(mode);
    target = actor;
    actionPriority = priority;
    if (actor.kind == 1 && mode == 41) claimSlot();
  }

  private void clearAction() {
    actionPriority = 0;
    lastAction = -1;
  }

  private void setMode(int mode) {
    // Does nothing when the mode is unchanged or the current mode is 41. Otherwise state[4] keeps
    // the mode being replaced.
    if (state[3] == mode || state[3] == 41 && state[3] != 7) return;
    if ((self.flags & 0x80000000) == Integer.MIN_VALUE && (mode == 27 || mode == 41)) {
      mode = 36;
    }
    if (mode == 30) {
      chaseTicks = 0;
      state[20] = 0;
      // Mode 30 picks state[19] between unit stats 8 and 9 of state[0].
      state[19] = (byte) Game.randomRange(Game.unitStat(state[0], 8), Game.unitStat(state[0], 9) + 1);
    }
    state[4] = state[3];
    state[3] = (byte) mode;
    accumulatedThrust = 0;
    actionSteps = 0;
  }

}
