final class UnitController implements ScreenMetrics {
  private int lastTileX;
  private int lastTileY;
  final byte[] state = new byte[23];

  public Actor currentTarget;
  public Actor self;
  public static Actor aimPoint = null;
  public int targetX;
  public int targetY;
  private int stepCount = 1;
  private int destX2;
  private int destY2;
  private static Actor[] cars = null;
  private static int bufferCount = 0;
  static Sprite[] slots = new Sprite[32];
  private static int activeMissileMask;
  boolean blocked2;
  public int shakeTicks;
  int hasLeft;
  private int rangeMinX;
  private int rangeMinY;
  private int rangeMaxX;
  private int rangeMaxY;
  private int segmentStartX;
  int segmentOffset;
  int hasRight;
  boolean airborne;
  private static int mapRows = ScreenMetrics.gridSpan;
  private static int mapCols = ScreenMetrics.gridSpan;
  private static PathFinder renderer;
  private static byte[] gridFlags;
  private static int originX2;
  private static int originY;
  private static int[][] grid;

  private static void addSprite(Actor unit)
  {
    if (cars == null)
    {
      cars = new Actor[5];
    }
    else if (bufferCount == cars.length)
    {
      Actor[] old = cars;
      // The buffer starts at five entries and grows by five when full, copying the old entries.
      cars = new Actor[bufferCount + 5];
      int i = old.length;
      while (--i >= 0)
        cars[i] = old[i];
    }
    cars[bufferCount] = unit;
    bufferCount += 1;
  }

  private boolean isTargetInRange(Actor target, Actor[] others, int count)
  {
    int posX = target.posX;
    int posY = target.posY;
    // Corners are whole pixels. Shifting by 8 brings them to the same 8.8 fixed point as posX.
    int p0x = self.corners[0] << 8;
    int p0y = self.corners[1] << 8;
    int p1x = self.corners[2] << 8;
    int p1y = self.corners[3] << 8;
    int p2x = self.corners[4] << 8;
    int p2y = self.corners[5] << 8;
    int p3x = self.corners[6] << 8;
    int p3y = self.corners[7] << 8;
    for (int k = 0; k < count; k += 1)
    {
      int otherX = others[k].posX;
      int otherY = others[k].posY;
      // True when the line from target to another actor crosses any edge of this unit's quad and
      // the target's rounded pixel distance squared is under 2000, about 44 pixels. A count of
      // zero gives false.
      if (Game.segmentCross(p0x, p0y, p1x, p1y, posX, posY, otherX, otherY) == 1)
        if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
          return true;
      if (Game.segmentCross(p1x, p1y, p2x, p2y, posX, posY, otherX, otherY) == 1)
        if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
          return true;
      if (Game.segmentCross(p2x, p2y, p3x, p3y, posX, posY, otherX, otherY) == 1)
        if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
          return true;
      if (Game.segmentCross(p3x, p3y, p0x, p0y, posX, posY, otherX, otherY) == 1)
        if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
          return true;
    }
    return false;
  }

  // Marks three cells along a line shifted sideways from the segment with the direction bits of its normal.
  private static void markLine(int x1, int y1, int x2, int y2)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int len = Game.vectorLength(-dy, dx);
    // A zero-length segment has no normal and would divide by zero.
    if (len == 0)
      return;
    int nx = -dy;
    int ny = dx;
    // Scales the normal (-dy, dx) to length 256 with rounding. A horizontal segment with dx=512
    // gives uy=(512*512/512+1)>>1=256.
    int ux = (int)(((long)nx << 8 << 1) / len + 1L) >> 1;
    int uy = (int)(((long)ny << 8 << 1) / len + 1L) >> 1;
    // Shifts the start 14 pixels (3584 = 14<<8) along the normal.
    int px = x1 + (int)((ux * 3584L + 128L) >> 8);
    int py = y1 + (int)((uy * 3584L + 128L) >> 8);
    int dirBits = ux > 0 ? 4 : 1;
    dirBits |= uy > 0 ? 2 : 8;
    // The three marks sit at a quarter, a half and three quarters along the shifted line.
    markCell(px + dx / 4, py + dy / 4, dirBits);
    markCell(px + dx / 2, py + dy / 2, dirBits);
    markCell(px + dx * 3 / 4, py + dy * 3 / 4, dirBits);
  }

  private static void markCell(int x, int y, int flags)
  {
    int cell = Game.cellIndex(x + 128 >> 8, y + 128 >> 8);
    int row = cell / Game.gridWidth;
    int col = cell - row * Game.gridWidth - originX2;
    row -= originY;
    // Points outside the local map window are ignored.
    if (col < 0 || col >= mapCols || row < 0 || row >= mapRows)
      return;
    int idx = row * mapCols + col;
    // Cells with any bit above the low five set are never changed. Otherwise the direction bits
    // are ORed in, so repeated marks are harmless.
    if ((gridFlags[idx] & ~0x1f) != 0) return;
    gridFlags[idx] = (byte)(gridFlags[idx] | flags);
  }

  static void initMissiles()
  {
    for (int slot = 0; slot < 32; slot += 1)
    {
      slots[slot] = new Sprite();
      slots[slot].load(Game.spriteData[58]);
      slots[slot].setSize(24, 1);
    }
    activeMissileMask = 0;
  }

  static void clearMissiles()
  {
    for (int slot = 0; slot < 32; slot += 1)
      slots[slot] = null;
    activeMissileMask = 0;
  }

  static void drawMissiles()
  {
    for (int slot = 0; slot < 32; slot += 1)
    {
      if ((activeMissileMask & 1 << slot) != 0)
      {
        // Missile positions are kept in 8.8 fixed point. They are turned into screen pixels only
        // for applyTransform and then restored, so the stored position keeps its precision.
        int savedX = slots[slot].x;
        int savedY = slots[slot].y;
        slots[slot].x = (savedX + 128 >> 8) - Sprite.frames[0][13];
        slots[slot].y = (savedY + 128 >> 8) - Sprite.baseOffset();
        if (Game.scrolled)
        {
          slots[slot].x -= Game.offsetX;
          slots[slot].y -= Game.offsetY;
        }
        slots[slot].applyTransform();
        slots[slot].x = savedX;
        slots[slot].y = savedY;
        slots[slot].render(Game.gfx);
      }
    }
  }

  public static byte launchMissile(Actor unit)
  {
    // The 32 slots match the 32 bits of activeMissileMask. The result is the first free slot, or
    // -1 when all are in use. The slots must have been filled by initMissiles, since clearMissiles
    // leaves them null.
    for (byte slot = 0; slot < 32; slot = (byte)(slot + 1))
    {
      final int mask = 1 << slot;
      if ((activeMissileMask & mask) == 0)
      {
        slots[slot].x = unit.getX() + (unit.ctrl.drawOffset / 3 + 128 >> 8) * Game.cosFixed(unit.angle + 128 >> 8);
        Sprite missile = slots[slot];
        int baseY = unit.getY();
        int r = unit.ctrl.drawOffset / 3 + 128 >> 8;
        int a = unit.angle + 128 >> 8;
        missile.y = baseY + r * Game.cosFixed(Game.targetAngle - a);
        activeMissileMask |= mask;
        return slot;
      }
    }
    return -1;
  }

  public static void releaseMissile(int slot)
  {
    // Java masks the shift distance to five bits, so slot must be 0..31 to clear its own bit.
    activeMissileMask &= ~(1 << slot);
  }

  final void updateShake()
  {
    if (shakeTicks > 0)
    {
      int ampX = 0 * (shakeTicks + 10);
      int ampY = 0 * (shakeTicks + 10);
      int offX = Game.randomBetween(-ampX, ampX);
      int offY = Game.randomBetween(-ampY, ampY);
      self.posX += offX >> 8;
      self.posY += offY >> 8;
      shakeTicks -= 1;
    }
  }

  private short[] getTileShapes()
  {
    int tw = Game.tileW;
    short[] shape = null;
    int cell;
    if ((cell = (self.posX + 128 >> 8) / tw 
      + ((self.posY + 128 >> 8) / Game.tileH * Game.mapStride)) < 0 || cell >= Game.tileIndex.length) return null;
    if (Game.shapeTable != null)
    {
      int shapeIndex;
      if ((shapeIndex = (Game.tileIndex[cell] & 63)) < 0 || shapeIndex >= Game.shapeTable.length) return null;
      shape = Game.shapeTable[shapeIndex];
    }
    if (shape == null) return null;
    return shape;
  }

  private void startSegment(int startX, int startY, int w1, int h1, int endX, int endY, int w2, int h2)
  {
    segmentStartX = startX;
    segmentOffset = 0;
    if (endX - startX == 0)
      hasRight = 0;
    else
      hasRight = (endY - startY << 8) / (endX - startX);
    int startCell = Game.cellIndex(startX + w1 / 2, startY + h1 / 2);
    int endCell = Game.cellIndex(endX + w2 / 2, endY + h2 / 2);
    int startLevel = Game.flagsAt(startCell) & ~0xe0;
    int endLevel = Game.flagsAt(endCell) & ~0xe0;
    // Levels ignore the top three flag bits. Going to a lower level raises idleTicks by a third
    // and otherwise lowers it, e.g. 30 becomes 40 or 20.
    if (startLevel > endLevel)
      self.idleTicks += self.idleTicks / 3;
    else
      self.idleTicks -= self.idleTicks / 3;
    // Vertical offset, in 8.8 fixed point, from the segment start to the unit's current X. It is
    // later subtracted and re-added as X changes.
    segmentOffset = (self.posX - (segmentStartX << 8)) * hasRight + 128 >> 8;
  }

  // State 0 looks for a tile segment under the unit; state 1 keeps the unit's Y on that segment's slope.
  private void updatePathing()
  {
    if (blocked2 || airborne)
      return;
    if (Game.shapeTable == null)
      return;
    switch (hasLeft)
    {
      case 0:
      {
      UnitController unit = this;
      hasRight = 0;
      short[] shape;
      if ((shape = unit.getTileShapes()) == null) return;
      int tileX = unit.self.posX + 128 >> 8;
      int tileY = unit.self.posY + 128 >> 8;
      int tw = Game.tileW;
      int th = Game.tileH;
      int bx = tileX / tw * tw;
      int by = tileY / th * th;
      // Shape records are five shorts each: x, y, width, height and the index of the paired
      // record. The pair spans the range the unit may stay in.
      for (int k = 0; k < shape.length; k += 5)
      {
        int rx = shape[k] + bx;
        int ry = shape[k + 1] + by;
        short rw = shape[k + 2];
        short rh = shape[k + 3];
        int rx2 = rw + rx;
        int ry2 = rh + ry;
        if (tileX < rx || tileX >= rx2)
          continue;
        if (tileY < ry || tileY >= ry2)
          continue;
        unit.hasLeft = 1;
        int ai = shape[k + 4] * 5;
        int ox = shape[ai] + bx;
        int oy = shape[ai + 1] + by;
        short ow = shape[k + 2];
        short oh = shape[k + 3];
        int ox2 = ow + ox;
        int oy2 = oh + oy;
        if (rx > ox)
        {
          unit.rangeMinX = ox;
          unit.rangeMaxX = rx2;
        }
        else
        {
          unit.rangeMinX = rx;
          unit.rangeMaxX = ox2;
        }
        if (ry > oy)
        {
          unit.rangeMinY = oy;
          unit.rangeMaxY = ry2;
        }
        else
        {
          unit.rangeMinY = ry;
          unit.rangeMaxY = oy2;
        }
        unit.startSegment(rx, ry, rw, rh, ox, oy, ow, oh);
        return;
      }
      }
        break;
      case 1: {
      UnitController unit = this;
      int tileX = unit.self.posX + 128 >> 8;
      int tileY = unit.self.posY + 128 >> 8;
      if (tileX < unit.rangeMinX || tileX >= unit.rangeMaxX)
      {
        // Leaving the pair's range drops back to state 0, which searches for a new segment on the
        // next update.
        unit.hasLeft = 0;
        return;
      }
      if (tileY < unit.rangeMinY || tileY >= unit.rangeMaxY)
      {
        unit.hasLeft = 0;
        return;
      }
      // The previous offset is removed before the new one is added, so posY follows the slope
      // instead of accumulating every offset applied so far.
      unit.self.posY -= unit.segmentOffset;
      unit.segmentOffset = (unit.self.posX - (unit.segmentStartX << 8)) * unit.hasRight + 128 >> 8;
      unit.self.posY += unit.segmentOffset;
      }  break;
    }
  }

  private void updateSegmentState()
  {
    short[] shape;
    if ((shape = getTileShapes()) == null) return;
    int tileX = self.posX + 128 >> 8;
    int tileY = self.posY + 128 >> 8;
    int tw = Game.tileW;
    int th = Game.tileH;
    int bx = tileX / tw * tw;
    int by = tileY / th * th;
    for (int k = 0; k < shape.length; k += 5)
    {
      int rx = shape[k] + bx;
      int ry = shape[k + 1] + by;
      short rw = shape[k + 2];
      short rh = shape[k + 3];
      int rx2 = rw + rx;
      int ry2 = rh + ry;
      int ai = shape[k + 4] * 5;
      int ox = shape[ai] + bx;
      int oy = shape[ai + 1] + by;
      short ow = shape[k + 2];
      short oh = shape[k + 3];
      int ox2 = ow + ox;
      int oy2 = oh + oy;
      if (rx > ox)
      {
        rangeMinX = ox;
        rangeMaxX = rx2;
      }
      else
      {
        rangeMinX = rx;
        rangeMaxX = ox2;
      }
      if (ry > oy)
      {
        rangeMinY = oy;
        rangeMaxY = ry2;
      }
      else
      {
        rangeMinY = ry;
        rangeMaxY = oy2;
      }
      // Unlike the search in updatePathing, a record is accepted here when the unit lies in the
      // pair's combined range, not only in the record's own rectangle.
      if (tileX < rangeMinX || tileX >= rangeMaxX)
        continue;
      if (tileY < rangeMinY || tileY >= rangeMaxY)
        continue;
      startSegment(rx, ry, rw, rh, ox, oy, ow, oh);
      hasLeft = 1;
      return;
    }
  }

  public static int tileToPixelX(int tx, int ty)
  {
    // Each tx row holds eight entries per ty. Entries 0 and 1 are the pixel position, returned in
    // 8.8 fixed point.
    return Game.tileTable[tx][ty << 3] << 8;
  }

  public static int tileToPixelY(int tx, int ty)
  {
    return Game.tileTable[tx][(ty << 3) + 1] << 8;
  }

  private boolean shouldStop()
  {
    if (!Game.pathingDisabled && (self.slot == -1 || state[10] >= Game.pathData[self.slot].length))
    {
      // With no heading (-1), an exhausted path stops at once.
      if (state[9] == -1)
        return true;
      // Equals 400/zoomLevel in 8.8 units, e.g. zoom 2 gives 200, less than one pixel.
      int range = (400 / Game.zoomLevel << 4) / 16;
      // Groups state[9] into four sides of four values each: 3..6 map to 4, 7..10 to 8, and so on.
      // The unit stops once it is within range of the target on that axis.
      switch (state[9] + 1 & 0xF & -4)
      {
        case 0:
          if (self.posX > targetX - range)
            return true;
          break;
        case 4:
          if (self.posY < targetY + range)
            return true;
          break;
        case 8:
          if (self.posX < targetX + range)
            return true;
          break;
        case 12:
          if (self.posY > targetY - range)
            return true;
          break;
        default: ;
      }
      return false;
    }
    if (self.slot != -1 && state[10] < Game.pathData[self.slot].length)
    {
      short s;
      short cellX = Game.decodeX(s = Game.pathData[self.slot][state[10] + 1]);
      short cellY = Game.decodeY(s);
      if (Game.decodeType(s) == 10)
      {
        int wx = Game.worldX(cellX, cellY);
        int wy = Game.worldY(cellX, cellY);
        return isBlocked(wx, wy, wx + (Game.sizeX(cellX, cellY) << 8), wy + (Game.sizeY(cellX, cellY) << 8));
      }
      // Non-type-10 entries are tested against a 200-pixel box centred on the tile (25600 =
      // 100<<8, 51200 = 200<<8).
      int left = tileToPixelX(cellX, cellY) - 25600;
      int top = tileToPixelY(cellX, cellY) - 25600;
      return isBlocked(left, top, left + 51200, top + 51200);
    }
    return true;
  }

  private static int offsetTileX(int tx, int ty, int dir, int extent, int steps, int mode)
  {
    int baseX = tileToPixelX(tx, ty);
    int spanA = Game.cellValue(tx, ty, 3, 1) + Game.cellValue(tx, ty, 2, 1);
    int spanB = Game.cellValue(tx, ty, 3, 3) + Game.cellValue(tx, ty, 2, 3);
    int span = spanA > spanB ? spanA : spanB;
    int offset = Game.cellValue(tx, ty, 3, dir) * Game.cellSize << 8;
    // A step count of 0 is treated as 1.
    if (steps == 0) steps = 1;
    switch (dir)
    {
      case 0:
        // Even directions move past half the extent and half the span plus 16 pixels (4096 =
        // 16<<8). Odd ones move by whole cells, e.g. cellSize 16 and 3 steps give 40 pixels. Mode
        // 2 reverses that sign.
        baseX = baseX + (extent >> 1 << 8) + (Game.cellSize * span / 2 << 8) + 4096;
        break;
      case 1:
        int shifted = baseX + (Game.cellSize * span / 2 << 8) - offset;
        if (mode == 2)
          baseX = shifted - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        else
          baseX = shifted + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        break;
      case 2:
        baseX = baseX - (extent >> 1 << 8) - (Game.cellSize * span / 2 << 8) - 4096;
        break;
      case 3:
        shifted = baseX - (Game.cellSize * span / 2 << 8) + offset;
        if (mode == 2)
          baseX = shifted + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        else
          baseX = shifted - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        break;
    }
    return baseX;
  }

  private static int offsetTileY(int tx, int ty, int dir, int extent, int steps, int mode)
  {
    int baseY = tileToPixelY(tx, ty);
    int spanA = Game.cellValue(tx, ty, 3, 2) + Game.cellValue(tx, ty, 2, 2);
    int spanB = Game.cellValue(tx, ty, 3, 0) + Game.cellValue(tx, ty, 2, 0);
    int span = spanA > spanB ? spanA : spanB;
    int offset = Game.cellValue(tx, ty, 3, dir) * Game.cellSize << 8;
    if (steps == 0) steps = 1;
    switch (dir)
    {
      case 0:
        int shifted = baseY + (Game.cellSize * span / 2 << 8) - offset;
        if (mode == 2)
          baseY = shifted - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        else
          baseY = shifted + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        break;
      case 1:
        baseY = baseY - (extent >> 1 << 8) - (Game.cellSize * span / 2 << 8) - 4096;
        break;
      case 2:
        shifted = baseY - (Game.cellSize * span / 2 << 8) + offset;
        if (mode == 2)
          baseY = shifted + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        else
          baseY = shifted - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8);
        break;
      case 3:
        baseY = baseY + (extent >> 1 << 8) + (Game.cellSize * span / 2 << 8) + 4096;
    }
    return baseY;
  }

  public static short getTileEntry(int tx, int ty, int layer)
  {
    short s;
    if ((s = Game.tileTable[tx][(ty << 3) + 4 + layer]) == 65535)
      s = -1;
    return s;
  }

  public final void moveAlong(int code, int dir, int steps)
  {
    short cellX = Game.decodeX(code);
    short cellY = Game.decodeY(code);
    // Type-10 codes are passed as negated coordinates, so setDestination reads the world position
    // instead of the tile table.
    if (Game.decodeType(code) == 10)
      setDestination(-cellX, -cellY, dir, steps);
    else
      setDestination(cellX, cellY, dir, steps);
  }

  public final void moveTo(int x, int y, int dir, int steps)
  {
    setDestination(x, y, dir, steps);
  }

  private void setDestination(int cellX, int cellY, int dir, int steps)
  {
    // Keeps the earlier step count while the heading is unchanged and it still fits. Otherwise it
    // picks a new random count.
    if (steps > 0)
      if ((stepCount <= steps + 1) && (self.direction == state[9]))
        steps = stepCount;
      else
        steps = Game.randomBetween(1, steps + 1);
    stepCount = steps;
    // With an unchanged heading there is no secondary destination, marked by -1.
    if (self.direction == state[9])
    {
      destX2 = -1;
      destY2 = -1;
      state[0] = 0;
    }
    else
    {
      int px = 0;
      int py = 0;
      if ((cellX >= 0) && (cellY >= 0))
      {
        px = tileToPixelX(cellX, cellY);
        py = tileToPixelY(cellX, cellY);
      }
      else
      {
        px = Game.worldX(-cellX, -cellY);
        py = Game.worldY(-cellX, -cellY);
      }
      int side = state[9] >> 2;
      switch (self.direction >> 2)
      {
        case 0:
          if (side == 3)
          {
            destX2 = px - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) - self.boundX2 / 2;
            // state[0] is -1 when arriving from the opposite side and 1 otherwise.
            state[0] = -1;
          }
          else
          {
            destX2 = px + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) - self.boundX2 / 2;
            state[0] = 1;
          }
          destY2 = py;
          break;
        case 1:
          destX2 = px;
          if (side == 0)
          {
            destY2 = py + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) + self.boundY2 / 2;
            state[0] = -1;
          }
          else
          {
            destY2 = py - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) + self.boundY2 / 3;
            state[0] = 1;
          }
          break;
        case 2:
          if (side == 1)
          {
            destX2 = px + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) + self.boundX2 / 2;
            state[0] = -1;
          }
          else
          {
            destX2 = px - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) + self.boundX2 / 3;
            state[0] = 1;
          }
          destY2 = py;
          break;
        case 3:
          destX2 = px;
          if (side == 2)
          {
            destY2 = py - ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) - self.boundY2 / 2;
            state[0] = -1;
          }
          else
          {
            destY2 = py + ((steps - 1) * Game.cellSize + Game.cellSize / 2 << 8) - self.boundY2 / 3;
            state[0] = 1;
          }
      }
    }
    if ((cellX >= 0) && (cellY >= 0))
    {
      targetX = offsetTileX(cellX, cellY, dir, self.boundX2 + 128 >> 8, steps, 2);
      targetY = offsetTileY(cellX, cellY, dir, self.boundY2 + 128 >> 8, steps, 2);
      // Stored as bytes, so only cell coordinates within -128..127 survive.
      state[1] = (byte)cellY;
      state[2] = (byte)cellX;
    }
    else
    {
      targetX = Game.worldX(-cellX, -cellY);
      targetY = Game.worldY(-cellX, -cellY);
    }
  }

  public final void placeAt(int cellX, int cellY, int dir, int steps, int mode)
  {
    self.posX = offsetTileX(cellX, cellY, dir, self.boundX2 + 128 >> 8, steps, mode);
    self.posY = offsetTileY(cellX, cellY, dir, self.boundY2 + 128 >> 8, steps, mode);
    int px = tileToPixelX(cellX, cellY);
    int py = tileToPixelY(cellX, cellY);
    // The base level is read at the tile centre, with the top three flag bits masked off.
    self.baseLevel = Game.flagsAt(Game.cellIndex(px + 128 >> 8, py + 128 >> 8)) & ~0xe0;
  }
}
