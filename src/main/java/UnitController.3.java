final class UnitController implements Controller {
   private int stateTimer;
   private int stateCounter;
   final byte[] state = new byte[23];
   final short[] speeds = new short[4];
   public Actor target2;
   public Actor facing;
   public int moveAttempts;
   public int owner;
   public int hitCount;
   private int dirX;
   private int dirY;
   private int destX;
   private int destY;
   public Actor self;
   private static int maxAccel = 6656;
   private static int maxSpeed = 5632;
   public int currentTile;
   public static Actor pendingTarget = null;
   private static Actor pendingTarget2 = null;
   private static boolean debugFlag = false;
   private static byte[] slotOrder = {0, 2, 1, 3};
   private static int[] scratch = new int[3];
   private static int[] sampleHeight = new int[3];
   private static int[] sampleLevel = new int[3];
   private static int[] counters = new int[3];
   private static int[] sampleY = new int[3];
   int carState = 3;
   public int animTick;
   private int blockedDir;
   private int slideDir = -1;
   private static Actor[] cars = null;
   static Sprite[] slots = new Sprite[32];
   private static PathFinder renderer;
   public static int mode = 0;
   private int baseTick;
   private int altBaseTick;
   private static int[][] grid;

   /**
    * Moves self one step along dx and dy, testing tiles, other actors and zone obstacles; a
    * blocked step may retry in a new direction.
    */
   private void walkTowards(int dx, int dy) {
      int zone;
      retry:
      while(true) {
         // Three failed tries end the walk and reset the counter for the next call.
         if(this.moveAttempts >= 3) {
            this.moveAttempts = 0;
            return;
         }

         // Positions are fixed point with 8 fractional bits; adding 128 before >> 8 rounds to the
         // nearest tile, e.g. posX 640 (2.5 tiles) gives tile 3.
         int startTile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
         int startInfo = Game.tileInfo(startTile);
         // A blocked step puts the actor back at its home position, not where this call started.
         int restoreX = this.self.homeX;
         int restoreY = this.self.homeY;
         // The start tile is kept for the ramp test, which asks whether the actor began on a ramp
         // at its own level.
         this.currentTile = startInfo;
         int stepX;
         int stepY;
         if(dx != 0 && dy != 0) {
            // diagonal moves scale each axis by its own angle factor
            stepX = (int)((long)maxAccel * Game.angleFactor(32) + 128L >> 8) * Game.speedScale + 128 >> 8;
            stepY = (int)((long)maxSpeed * Game.angleFactor(Game.viewAngle - 32) + 128L >> 8) * Game.speedScale + 128 >> 8;
         } else {
            // The base speed is scaled by speedScale/256 with rounding, e.g. 6656 * 128 + 128 >> 8
            // = 3328; at speedScale 256 it stays 6656.
            stepX = maxAccel * Game.speedScale + 128 >> 8;
            stepY = maxSpeed * Game.speedScale + 128 >> 8;
         }

         // Fast movement doubles the step and also skips the tile blocking tests below.
         if(Game.fastMove) {
            stepX <<= 1;
            stepY <<= 1;
         }

         this.updatePathing();
         this.self.posX += dx * stepX;
         this.self.posY += dy * stepY;
         this.self.updateBounds2();
         this.self.resetBounds();
         // keep the actor inside the map
         if(this.self.bounds[0] < 0) {
            this.self.posX -= this.self.bounds[0];
         }

         if(this.self.bounds[1] < 0) {
            this.self.posY -= this.self.bounds[1];
         }

         int mapWidth = Sprite.mapInfo[0][5] << 8;
         int mapHeight = Sprite.mapInfo[0][6] << 8;
         // The clamp pushes back by exactly the overshoot, e.g. a box edge 300 past mapWidth moves
         // posX back 300.
         if(this.self.bounds[2] > mapWidth) {
            this.self.posX -= this.self.bounds[2] - mapWidth;
         }

         if(this.self.bounds[3] > mapHeight) {
            this.self.posY -= this.self.bounds[3] - mapHeight;
         }

         this.self.updateBounds2();
         this.self.resetBounds();
         this.self.updateBounds();
         // The front point sits half the actor's width or height ahead of its position in the
         // direction of travel.
         int frontX = this.self.posX + (dx * this.self.boundW[0] >> 1);
         int frontY = this.self.posY + (dy * this.self.boundH[0] >> 1);
         // The front tile row must be 32 or more, not just 0 or more, to count as inside the map.
         boolean outOfMap = !(frontX + 128 >> 8 >= 0 && (frontY + 128 >> 8) - 32 >= 0 && frontX + 128 >> 8 < Sprite.mapInfo[0][5] && frontY + 128 >> 8 < Sprite.mapInfo[0][6]);
         // three sample points along the leading edge
         if(dx != 0 && dy == 0) {
            counters[0] = counters[1] = counters[2] = this.self.posX + (dx * this.self.boundW[0] >> 1);
            sampleY[0] = this.self.posY;
            sampleY[1] = this.self.boundY[0];
            sampleY[2] = this.self.boundY[0] + this.self.boundH[0];
         } else if(dx == 0 && dy != 0) {
            sampleY[0] = sampleY[1] = sampleY[2] = this.self.posY + (dy * this.self.boundH[0] >> 1);
            counters[0] = this.self.posX;
            counters[1] = this.self.boundX[0];
            counters[2] = this.self.boundX[0] + this.self.boundW[0];
         } else {
            counters[0] = this.self.posX + (dx * this.self.boundW[0] >> 1);
            sampleY[0] = this.self.posY + (dy * this.self.boundH[0] >> 1);
            counters[1] = this.self.posX;
            sampleY[1] = sampleY[0];
            counters[2] = counters[0];
            sampleY[2] = this.self.posY;
         }

         scratch[0] = Game.tileIndex(counters[0] + 128 >> 8, sampleY[0] + 128 >> 8);
         scratch[1] = Game.tileIndex(counters[1] + 128 >> 8, sampleY[1] + 128 >> 8);
         scratch[2] = Game.tileIndex(counters[2] + 128 >> 8, sampleY[2] + 128 >> 8);
         sampleHeight[0] = Game.tileInfo(scratch[0]);
         sampleHeight[1] = Game.tileInfo(scratch[1]);
         sampleHeight[2] = Game.tileInfo(scratch[2]);
         // -225 equals ~224, so this strips bits 5 to 7 of the tile info and keeps the level; the
         // tests below read those same bits with & 224 as a tile kind (64, 128 or 192).
         sampleLevel[0] = sampleHeight[0] & -225;
         sampleLevel[1] = sampleHeight[1] & -225;
         sampleLevel[2] = sampleHeight[2] & -225;
         // The hint shows for 2500 ms and is cleared on the first step that no longer hits.
         if(this.hitTest(this.self.posX, this.self.posY)) {
            Game.hintVisible = true;
            Game.hintText = Game.getText(5754);
            Game.showHint(Game.fonts[2], Game.fonts[2].wrap(Game.hintText, 230), -1);
            Game.hintStart = Game.currentTime;
            Game.hintDuration = 2500;
         } else if(Game.hintVisible) {
            Game.hintVisible = false;
            Game.hintText = "";
         }

         int tileHere = Game.tileInfo(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
         boolean blocked0;
         boolean blocked1;
         boolean blocked2;
         // On a ramp but below its level, a sample passes if it is at the actor's level, or is a
         // ramp when the start tile was not a ramp at the actor's own level; elsewhere on a ramp
         // any level change blocks. Off a ramp, ramp samples never block.
         if(Game.isRamp(tileHere)) {
            if(this.self.baseLevel < (tileHere & -225)) {
               boolean sameLevelStart = Game.isRamp(this.currentTile) && (this.currentTile & -225) == this.self.baseLevel;
               blocked0 = !(Game.isRamp(sampleHeight[0]) && !sameLevelStart || this.self.baseLevel == sampleLevel[0]);
               blocked1 = !(Game.isRamp(sampleHeight[1]) && !sameLevelStart || this.self.baseLevel == sampleLevel[1]);
               blocked2 = !(Game.isRamp(sampleHeight[2]) && !sameLevelStart || this.self.baseLevel == sampleLevel[2]);
            } else {
               blocked0 = sampleLevel[0] != this.self.baseLevel;
               blocked1 = sampleLevel[1] != this.self.baseLevel;
               blocked2 = sampleLevel[2] != this.self.baseLevel;
            }
         } else {
            blocked0 = !Game.isRamp(sampleHeight[0]) && this.self.baseLevel != sampleLevel[0];
            blocked1 = !Game.isRamp(sampleHeight[1]) && this.self.baseLevel != sampleLevel[1];
            blocked2 = !Game.isRamp(sampleHeight[2]) && this.self.baseLevel != sampleLevel[2];
         }

         if(!Game.fastMove && (blocked0 || blocked1 || blocked2 || outOfMap || (tileHere & 224) == 128 || (sampleHeight[0] & 224) == 64 || (sampleHeight[1] & 224) == 64 || (sampleHeight[2] & 224) == 64 || (tileHere & 224) == 192)) {
            // Only hard blocks enter here: a rise of more than one level at any sample, a drop of
            // more than one at sample 0 (ignored while baseLevel is -1), leaving the map, or the
            // listed tile kinds. A one-level change falls through and adopts sample 0's level.
            if((sampleLevel[0] > this.self.baseLevel + 1 || sampleLevel[1] > this.self.baseLevel + 1 || sampleLevel[2] > this.self.baseLevel + 1 || sampleLevel[0] < this.self.baseLevel - 1) && this.self.baseLevel != -1 || outOfMap || (tileHere & 224) == 128 || (sampleHeight[0] & 224) == 64 || (sampleHeight[1] & 224) == 64 || (sampleHeight[2] & 224) == 64 || (tileHere & 224) == 192) {
               if(mode != 5 && Game.activeTeam > 0 && (Game.missionState == 356 || Game.missionState == 355) && !Game.scriptBusy) {
                  this.target2 = pickTarget(this.self, false, false);
                  this.baseTick = 0;
                  if(this.target2 != null && (this.state[0] == 3 || this.state[0] == 5)) {
                     pendingTarget = pickTarget(this.self, true, false);
                     this.altBaseTick = 0;
                  }
               }

               if(this.snapToPath(this.self.posX, this.self.posY)) {
                  Game.triggerEvent((byte)5, (byte)1);
                  return;
               }

               if(this.redirectOnWall(startTile, dy)) {
                  return;
               }

               if(Math.abs(dx) != Math.abs(dy) && this.findAttackPath(startTile, dx, dy)) {
                  if(this.slideDir == -1) {
                     return;
                  }
               } else {
                  this.slideDir = -1;
               }

               // In mode 19 a blocked unit never slides or turns; it just goes home.
               if(mode == 19) {
                  this.blockedDir = -1;
                  this.self.posX = restoreX;
                  this.self.posY = restoreY;
                  return;
               }

               // Only the first try may hand over to mode 2 with the current direction; if a
               // blocked direction is pending the unit just goes home.
               if(this.canMoveToward(startTile, dx, dy) && this.moveAttempts == 0) {
                  if(this.blockedDir == -1) {
                     this.dirX = dx;
                     this.dirY = dy;
                     this.setMode(2);
                     return;
                  }

                  this.self.posX = restoreX;
                  this.self.posY = restoreY;
                  return;
               }

               this.blockedDir = -1;
               int movedX = this.self.posX;
               int movedY = this.self.posY;
               this.self.posX = restoreX;
               this.self.posY = restoreY;
               // Retries from home toward a sample point, at most three tries, and only while no
               // slide is active.
               if(this.moveAttempts < 3 && this.slideDir == -1) {
                  ++this.moveAttempts;
                  // steer towards the sample point that was free
                  int sample = blocked1?2:1;
                  // dx and dy become the sign of the offset from the moved position to that point,
                  // so each is -1, 0 or 1.
                  dx = counters[sample] - movedX > 0?1:(counters[sample] - movedX == 0?0:-1);
                  dy = sampleY[sample] - movedY > 0?1:(sampleY[sample] - movedY == 0?0:-1);
                  continue;
               }

               return;
            }

            this.self.baseLevel = sampleLevel[0];
         }

         this.blockedDir = -1;
         Actor other = Actor.headObject;

         while(other != null) {
            // Next is read before other is handled, because other may be recycled below and the
            // walk must still go on.
            Actor next = other.next;
            // 110 << 8 puts the radius in the same fixed point as positions; units two or more
            // levels apart are ignored.
            if(other != Game.playerActor && this.self.approxDistance(other) <= 110 << 8 && Math.abs(this.self.baseLevel - other.baseLevel) < 2) {
               if(other.kind == 7) {
                  Actor.prepareCollision(this.self);
                  Actor.prepareCollision(other);
                  if(Actor.separate(this.self, other, false)) {
                     boolean flagged = (other.flags & 2048) != 0;
                     Game.playSound(2, 44, false);
                     Game.collectItem(other.sprite.itemType, other.ctrl.speeds[2], flagged);
                     Game.stats.add(14, 1);
                     Game.lastPickupX = other.posX + 128 >> 8;
                     Game.lastPickupY = other.posY + 128 >> 8;
                     // A spawn record is removed only when spawnX is 0 or more; if the item was
                     // the mission target, the mission moves on.
                     if(other.spawnX >= 0) {
                        Game.removeSpawn(other);
                     }

                     other.recycle();
                     if(Game.missionState == 348 && Game.missionTarget == other) {
                        Game.missionTarget = null;
                        Game.advanceMission();
                     }
                  }
               } else if(other.kind != 5 && other.kind != 4) {
                  if((other.kind == 2 || other.kind == 3) && Math.abs(other.baseLevel - this.self.baseLevel) < 2) {
                     if(other.kind == 6 && (other.flags & 3) == 3) {
                        if(other.ctrl.carState == 11 || other.ctrl.carState == 13) {
                           other = other.next;
                           continue;
                        }

                        other.updateBounds2();
                        other.resetBounds();
                     }

                     Actor.prepareCollision(this.self);
                     if(Actor.separate(this.self, other, true)) {
                        other.ctrl.hitCount++;
                        this.self.posX = restoreX;
                        this.self.posY = restoreY;
                        // The push test runs only once repeated contact has brought the other
                        // unit's hitCount to 7; a pass without contact resets it to 0 below.
                        if(++other.ctrl.hitCount >= 7) {
                           this.dirX = dx;
                           this.dirY = dy;
                           if(mode != 19) {
                              // check whether the other unit can be pushed out of the way
                              boolean canPush;
                              if(other.ctrl.carState != 11 && other.ctrl.carState != 13) {
                                 int savedX = this.self.posX;
                                 int savedY = this.self.posY;
                                 int savedLevel = this.self.baseLevel;
                                 int originInfo = Game.tileInfo(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
                                 int step = 0;

                                 // Probes forward in steps of 1 << 11 (8 tiles) for up to 25 steps
                                 // until clear of the other unit. The first clear spot becomes
                                 // destX/destY. The push is refused if that spot or the one a step
                                 // beyond climbs a step, passes tryMove or gets a path from
                                 // findPathFor.
                                 while(true) {
                                    if(step >= 25) {
                                       this.self.posX = savedX;
                                       this.self.posY = savedY;
                                       this.self.baseLevel = savedLevel;
                                       canPush = false;
                                       break;
                                    }

                                    this.self.posX += this.dirX << 11;
                                    this.self.posY += this.dirY << 11;
                                    Actor.prepareCollision(this.self);
                                    if(!Actor.separate(this.self, other, false)) {
                                       int probeInfo = Game.tileInfo(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
                                       if(Game.isStep(probeInfo) && Game.isStep(originInfo) && (probeInfo & -225) > (originInfo & -225) || Actor.tryMove(this.self, false)) {
                                          canPush = false;
                                          break;
                                       }

                                       if(findPathFor(this, Actor.headObject, false) != null) {
                                          canPush = false;
                                          break;
                                       }

                                       this.destX = this.self.posX;
                                       this.destY = this.self.posY;
                                       this.self.posX += this.dirX << 11;
                                       this.self.posY += this.dirY << 11;
                                       if(Game.isStep(probeInfo) && Game.isStep(originInfo) && (probeInfo & -225) > (originInfo & -225) || Actor.tryMove(this.self, false)) {
                                          canPush = false;
                                          break;
                                       }

                                       if(findPathFor(this, Actor.headObject, false) != null) {
                                          canPush = false;
                                          break;
                                       }

                                       // Acceptance undoes the probe's changes to position and
                                       // level.
                                       this.self.posX = savedX;
                                       this.self.posY = savedY;
                                       this.self.baseLevel = savedLevel;
                                       canPush = true;
                                       break;
                                    }

                                    ++step;
                                 }
                              } else {
                                 canPush = false;
                              }

                              if(canPush) {
                                 this.setMode(1);
                                 other.ctrl.hitCount = 0;
                                 Game.playSound(2, 46, false);
                                 return;
                              }
                           }

                           this.self.posX = restoreX;
                           this.self.posY = restoreY;
                        }

                        return;
                     }

                     other.ctrl.hitCount = 0;
                  }
               } else if(frontX <= other.boundX[0] + other.boundW[0] && frontX >= other.boundX[0] && frontY <= other.boundY[0] + other.boundH[0] && frontY >= other.boundY[0] && other.ctrl.state[3] != 2 && other.ctrl.state[3] != 44) {
                  this.self.posX = restoreX;
                  this.self.posY = restoreY;
                  // An idle kind-4 unit without flag 32 is switched to state 46 by this contact
                  // and counted in the alarm stats.
                  if(other.kind == 4 && other.ctrl.state[3] == 0 && (other.flags & 32) != 32) {
                     other.ctrl.setState(46, this.self);
                     Game.alarmStats.add(3, 1);
                     other.ctrl.animTick = 0;
                  }

                  if(Game.activeTeam != -1 && Game.missionState == 345 && !Game.messageShown && other == Game.missionTarget) {
                     Game.messageId = 5713;
                     Game.showMissionMessage();
                  }

                  // turn and try another direction
                  if(this.moveAttempts < 2) {
                     ++this.moveAttempts;
                     if(dx != 0 && dy != 0) {
                        dy = 0;
                        continue retry;
                     }

                     if(dx != 0) {
                        dy = dx;
                        dx = 0;
                        continue retry;
                     }

                     if(dy != 0) {
                        dx = -dy;
                        dy = 0;
                     }

                     continue retry;
                  }

                  return;
               }

               other = next;
               continue;
            }

            other = other.next;
         }

         // With no zone here or no instance table, the obstacle pass is skipped.
         if((zone = Game.zoneAt(this.self.posX, this.self.posY)) < 0 || Actor.instances == null) {
            break;
         }

         Actor.prepareCollision(this.self);
         Actor obstacle = Actor.instances[zone];

         while(obstacle != null) {
            // Flag-256 obstacles below level 0 or owned by another team are ignored, unless
            // everything is unlocked or no team is active.
            if((obstacle.flags & 256) == 256 && (obstacle.baseLevel < 0 || obstacle.ctrl.owner != -1 && obstacle.ctrl.owner != Game.activeTeam) && !Game.unlockAll && Game.activeTeam != -1) {
               obstacle = obstacle.next;
               continue;
            }

            // Overlapping a same-level flag-256 obstacle ends the move without putting the actor
            // back.
            if(this.self.baseLevel == obstacle.baseLevel && (obstacle.flags & 256) == 256 && Actor.separate(this.self, obstacle, true)) {
               return;
            }

            // A front point inside the obstacle's corner box, within two levels, blocks only when
            // attack returns false.
            if(frontX >= obstacle.corners[0] << 8 && frontX <= obstacle.corners[4] << 8 && frontY >= obstacle.corners[1] << 8 && frontY <= obstacle.corners[5] << 8 && Math.abs(this.self.baseLevel - obstacle.baseLevel) <= 2 && !obstacle.attack(this.self)) {
               this.self.posX = restoreX;
               this.self.posY = restoreY;
               if(this.moveAttempts < 2) {
                  ++this.moveAttempts;
                  // Unlike the actor case, a diagonal with dx == dy is not flattened here but
                  // turned by the next branch, e.g. (1,1) becomes (0,1).
                  if(dx != 0 && dy != 0 && dx != dy) {
                     dy = 0;
                     continue retry;
                  }

                  if(dx != 0) {
                     dy = dx;
                     dx = 0;
                     continue retry;
                  }

                  if(dy != 0) {
                     dx = -dy;
                     dy = 0;
                  }

                  continue retry;
               }

               return;
            }

            obstacle = obstacle.next;
         }

         break;
      }

      if(Game.zoneItemCounts != null) {
         for(int item = 0; item < Game.zoneItemCounts[zone]; ++item) {
            if(Game.isZoneItemActive(zone, item) && this.self.approxDistanceToPoint(Game.zoneItemX(zone, item) << 8, Game.zoneItemY(zone, item) << 8) <= 110 << 8) {
               Game.collectZoneItem(zone, item);
            }
         }
      }

      Game.markVisited(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
      this.self.idleTicks = maxAccel;
   }
}
