/**
 * Simulates one moving body in integer world units. For the ball states 6 and 10 it also predicts
 * the flight, aims shots and draws the shadow, landing mark, trail and motion blur. update
 * advances the position in four velocity and acceleration sub-steps. It then tests the segment
 * from the previous position to the new one against up to 18 neighbour bodies and against fixed
 * box faces, reflects and damps the velocity, and reports hits to the owning TennisCanvas. The
 * live motion and every prediction method use accY + lift - 10000 as the vertical acceleration, so
 * a spin change moves both the path and the forecasts. The solvers share the roots and tmp arrays,
 * which exist only for states 6 and 10, and each call overwrites roots, so callers read results
 * before the next solver runs.
 */
public class Ball
{
  /**
   * Filled by intersects with the point where the path met a neighbour's plane, then handed to
   * both onCollide calls of the pair.
   */
  private int[] hitPoint = new int[3];
  public boolean launched;
  public int posX;
  public int posY;
  public int posZ;
  public int prevX;
  public int prevY;
  public int prevZ;
  public int velX;
  public int velY;
  public int velZ;
  public int accX;
  public int accY;
  public int accZ;
  protected int lift;
  protected int spin;
  private int hitX;
  private int hitY;
  private int hitZ;
  int speed;
  /**
   * Positions after the first three of the four sub-steps in update, drawn by renderOrbit; an axis
   * frozen against a box face keeps its old entries.
   */
  protected int[][] trail = new int[3][3];
  /**
   * Extra percentage losses for floor contact, rebuilt by setSpin and added to the canvas bonusA,
   * bonusB and maxPower values in applySurfaceEffects and applyDamping.
   */
  protected int dampY = 0;
  protected int dampZ = 0;
  protected int dampX = 0;
  int bounceFactor;
  TennisCanvas world;
  public int hits;
  /**
   * intersects compares offsets against half of these extents; planeMask picks the collision
   * plane, with bits 0x30 for a z plane, 0x3 for y and 0xC for x, and 0 never collides.
   */
  int halfWidth;
  int halfHeight;
  int planeMask;
  /**
   * -1 for a plain body; 6 and 10 switch on display objects, prediction buffers, spin damping and
   * bounce reporting, and reset turns 10 back into 6.
   */
  public int state = -1;
  private boolean hasLimits;
  /**
   * Filled by launch; checkLimits compares targetX with x and targetY with z.
   */
  private int startX;
  private int startY;
  private int targetX;
  private int targetY;
  private int travelTime = -1;
  private boolean looping;
  /**
   * Screen coordinates of the current position, refreshed by the position setters and at the end
   * of update.
   */
  public final int[] screenPos = new int[2];
  AnimatedSprite cursor;
  /**
   * Fixed at 18 slots; null entries are skipped by the collision loop.
   */
  Ball[] others;
  /**
   * Ring of five screen points stored as x,y pairs with homeX and homeY added; pathIndex counts
   * stored ints and is -1 while recording is off.
   */
  private int[] pathBuf;
  private int pathIndex;
  /**
   * Each row is {height, bounce index, root choice}: computeOrbit starts from the state after that
   * many bounces when the third value is 1, or one bounce later when it is 0, and takes the later
   * time of reaching the height for 1 and the earlier for 0.
   */
  protected static final int[][] zoneTable = { { 3000, 0, 1 }, { 2200, 0, 1 }, { 1600, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 0 }, { 1600, 0, 0 }, { 2200, 0, 0 }, { 3000, 0, 0 }, { 3000, 1, 1 }, { 2200, 1, 1 }, { 1600, 1, 1 }, { 0, 1, 1 }, { 0, 1, 1 } };
  public int bounceCount;
  public AnimatedSprite ballMarker;
  /**
   * -118850 in markX means no landing mark is showing.
   */
  public int markX;
  public int markY;
  public int speedLevel;
  /**
   * Ground point that updatePending draws while the ball still travels toward it; -118850 in
   * pendingX means none.
   */
  protected int pendingX;
  protected int pendingY;
  protected int pendingTicks;
  public int ticks;
  /**
   * One (x, z) pair per zoneTable row, or -118850 in both when that height is not reached.
   */
  public int[][] orbitPoints;
  /**
   * Two-slot result buffer written by solveRoots, solveLimit and solveHitPlane; each call
   * overwrites it.
   */
  int[] roots;
  int[] tmpPos;
  int[] tmpVel;
  int[] tmpAcc;
  /**
   * Indexed [state][0 position, 1 velocity][axis]; state 0 is the current one and state i the one
   * just after the i-th predicted floor bounce.
   */
  int[][][] orbitStates;
  public int shotSpeed;
  
  public Ball(TennisCanvas paramTennisCanvas, int paramInt)
  {
    this(paramTennisCanvas, null, paramInt);
  }
  
  public Ball(TennisCanvas paramTennisCanvas, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this(paramTennisCanvas, paramInt1, paramInt2, paramInt3, null, paramInt4);
  }
  
  public Ball(TennisCanvas paramTennisCanvas, Ball[] paramArrayOfBall, int paramInt)
  {
    this(paramTennisCanvas, 0, 0, 0, paramArrayOfBall, paramInt);
  }
  
  /**
   * setSpin runs while state is still -1 from its initializer, so the spin-damping branch is
   * skipped here. The prediction buffers are made only for states 6 and 10, so the orbit and aim
   * methods need a ball built with one of those states.
   */
  public Ball(TennisCanvas paramTennisCanvas, int paramInt1, int paramInt2, int paramInt3, Ball[] paramArrayOfBall, int paramInt4)
  {
    this.world = paramTennisCanvas;
    setSpin(0);
    setSpeed(100);
    setBounds(paramInt1, paramInt2, paramInt3);
    this.state = paramInt4;
    this.others = new Ball[18];
    int i = 0;
    // Copies at most 18 neighbours; any extra ones are ignored and unused slots stay null.
    while ((paramArrayOfBall != null) && (i < paramArrayOfBall.length) && (i < this.others.length))
    {
      this.others[i] = paramArrayOfBall[i];
      i++;
    }
    Main.random(0, 16777215);
    if ((paramInt4 == 6) || (paramInt4 == 10))
    {
      initDisplay();
      initBuffers();
    }
  }
  
  /**
   * Formats as [state;P(x,y,z);V(x,y,z);A(x,y,z)].
   */
  public String toString()
  {
    StringBuffer localStringBuffer;
    (localStringBuffer = new StringBuffer()).append('[');
    localStringBuffer.append(this.state);
    localStringBuffer.append(";P(");
    localStringBuffer.append(this.posX);
    localStringBuffer.append(',');
    localStringBuffer.append(this.posY);
    localStringBuffer.append(',');
    localStringBuffer.append(this.posZ);
    localStringBuffer.append(");V(");
    localStringBuffer.append(this.velX);
    localStringBuffer.append(',');
    localStringBuffer.append(this.velY);
    localStringBuffer.append(',');
    localStringBuffer.append(this.velZ);
    localStringBuffer.append(");A(");
    localStringBuffer.append(this.accX);
    localStringBuffer.append(',');
    localStringBuffer.append(this.accY);
    localStringBuffer.append(',');
    localStringBuffer.append(this.accZ);
    localStringBuffer.append(')');
    localStringBuffer.append(']');
    return localStringBuffer.toString();
  }
  
  /**
   * Puts the body at rest at the origin with bounds (0, 0, 2), no neighbours, no cursor and speed
   * 100. The zero launch clears start, target and velocity, and hasLimits is then turned off so
   * checkLimits ignores those targets.
   */
  public final void reset()
  {
    setState(null, null, null);
    setBounds(0, 0, 2);
    clearNeighbors();
    this.cursor = null;
    this.hits = 0;
    this.bounceFactor = 0;
    setSpeed(100);
    launch(0, 0, 0, 0, 0, false);
    this.hasLimits = false;
    // Ball states restart their bounce count, landing mark and ticks, with 10 falling back to 6;
    // every other state becomes -1.
    if ((this.state == 6) || (this.state == 10))
    {
      this.state = 6;
      this.bounceCount = 0;
      clearMark();
      this.ticks = 0;
    }
    else
    {
      this.state = -1;
    }
  }
  
  /**
   * A null array zeroes its triple, otherwise its first three entries are copied; positions go
   * through the setters so prev values and screenPos follow.
   */
  public final void setState(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
  {
    if (paramArrayOfInt1 == null)
    {
      setPosX(0);
      setPosY(0);
      setPosZ(0);
    }
    else
    {
      setPosX(paramArrayOfInt1[0]);
      setPosY(paramArrayOfInt1[1]);
      setPosZ(paramArrayOfInt1[2]);
    }
    if (paramArrayOfInt2 == null)
    {
      this.velX = 0;
      this.velY = 0;
      this.velZ = 0;
    }
    else
    {
      this.velX = paramArrayOfInt2[0];
      this.velY = paramArrayOfInt2[1];
      this.velZ = paramArrayOfInt2[2];
    }
    if (paramArrayOfInt3 == null)
    {
      this.accX = 0;
      this.accY = 0;
      this.accZ = 0;
    }
    else
    {
      this.accX = paramArrayOfInt3[0];
      this.accY = paramArrayOfInt3[1];
      this.accZ = paramArrayOfInt3[2];
    }
  }
  
  public final void setPosX(int paramInt)
  {
    this.posX = paramInt;
    // prev is set equal to the new value so that checks made before the next update, such as
    // renderOrbit's movement test, see no motion across the jump.
    this.prevX = paramInt;
    updateScreenPos();
  }
  
  public final void setPosY(int paramInt)
  {
    this.posY = paramInt;
    this.prevY = paramInt;
    updateScreenPos();
  }
  
  public final void setPosZ(int paramInt)
  {
    this.posZ = paramInt;
    this.prevZ = paramInt;
    updateScreenPos();
  }
  
  /**
   * Spin is clamped to [-63, 63] and mapped to lift, up to 8000 for positive spin and down to
   * -5000 for negative. With accY 0, spin 63 gives a vertical acceleration of -2000 and spin -63
   * gives -15000.
   */
  public final void setSpin(int paramInt)
  {
    if (paramInt < -63) {
      this.spin = -63;
    } else if (paramInt > 63) {
      this.spin = 63;
    } else {
      this.spin = paramInt;
    }
    if (this.spin <= 0) {
      this.lift = (5000 * this.spin / 63);
    } else {
      this.lift = (8000 * this.spin / 63);
    }
    // paramInt is reused as lift in percent of its maximum: spin 30 gives lift 8000*30/63 = 3809,
    // then 3809*100/8000 = 47, and getLiftState 2 yields dampX 7, dampY 4, dampZ 7.
    if ((this.state == 6) || (this.state == 10))
    {
      if (paramInt <= 0) {
        paramInt = 100 * Math.abs(this.lift) / 5000;
      } else {
        paramInt = 100 * Math.abs(this.lift) / 8000;
      }
      switch (getLiftState())
      {
      case 1: 
        this.dampX = (0 * paramInt / 100);
        this.dampY = (0 * paramInt / 100);
        this.dampZ = (0 * paramInt / 100);
        break;
      case 2: 
        this.dampX = (15 * paramInt / 100);
        this.dampY = (10 * paramInt / 100);
        this.dampZ = (15 * paramInt / 100);
        break;
      case 3: 
        this.dampX = 10;
        this.dampY = 10;
        this.dampZ = 10;
        break;
      case 0: 
        this.dampX = (this.dampY = this.dampZ = 0);
      }
    }
  }
  
  public final void getVelocity(int[] paramArrayOfInt)
  {
    paramArrayOfInt[0] = this.velX;
    paramArrayOfInt[1] = this.velY;
    paramArrayOfInt[2] = this.velZ;
  }
  
  /**
   * With a nonzero divisor only the speed changes: the projected time is divided by it, 100
   * becomes 99, and setSpeed raises results below 1 to 1, so time 3000 and divisor 30 store 99.
   * With divisor 0 and velZ nonzero, x and y jump to where the ballistic path is when z is
   * reached, while z stays put. The result is always 0.
   */
  public final int aimAt(int paramInt1, int paramInt2)
  {
    int i = projectedTime(paramInt1);
    if (paramInt2 != 0)
    {
      if ((paramInt2 = i / paramInt2) == 100) {
        paramInt2 = 99;
      }
      setSpeed(paramInt2);
    }
    else if (this.velZ != 0)
    {
      setSpeed(100);
      // Time in 1/64 steps, so the shifts by 6 scale back the linear terms and the shift by 13
      // (64*64*2) scales back the quadratic term.
      int j = ((paramInt1 - this.posZ << 6) / this.velZ);
      paramInt1 = this.accY + this.lift - 10000;
      setPosX(this.posX + (this.velX * j >> 6));
      setPosY(this.posY + (this.velY * j >> 6) + (paramInt1 * j * j >> 13));
    }
    return 0;
  }
  
  /**
   * Returns 0 when velZ is 0. Non-ball states use straight-line time (z - posZ)*1200/velZ. Ball
   * states first predict the first two bounces, and when the target z lies between them the two
   * legs are timed separately, each with its own z speed, and 52 is taken off.
   */
  protected final int projectedTime(int paramInt)
  {
    if (this.velZ == 0) {
      return 0;
    }
    if ((this.state != 6) && (this.state != 10)) {
      return (paramInt - this.posZ) * 100 * 12 / this.velZ;
    }
    this.orbitStates[0][0][0] = this.posX;
    this.orbitStates[0][0][1] = this.posY;
    this.orbitStates[0][0][2] = this.posZ;
    this.orbitStates[0][1][0] = this.velX;
    this.orbitStates[0][1][1] = this.velY;
    this.orbitStates[0][1][2] = this.velZ;
    buildOrbitStates(this.orbitStates, 2);
    // Bit 0x800000 is read as a sign, which holds while the differences stay within plus or minus
    // 8388608; the test asks whether the first bounce lies short of the target and the second
    // beyond it, along velZ.
    if (((this.orbitStates[1][0][2] - paramInt & 0x800000) != (this.velZ & 0x800000)) && ((paramInt - this.orbitStates[2][0][2] & 0x800000) != (this.velZ & 0x800000))) {
      return (paramInt - this.orbitStates[1][0][2]) * 100 * 12 / this.orbitStates[1][1][2] + (this.orbitStates[1][0][2] - this.posZ) * 100 * 12 / this.orbitStates[0][1][2] - 52;
    }
    return (paramInt - this.posZ) * 100 * 12 / this.velZ;
  }
  
  /**
   * Rounds to the nearest whole hundred for nonnegative times, so 1249 gives 12 and 1250 gives 13.
   */
  public final int projectedDistance(int paramInt)
  {
    return ((paramInt = projectedTime(paramInt)) + 50) / 100;
  }
  
  /**
   * At 100 the step divisor in update is 48; a higher speed gives a smaller divisor and bigger
   * steps, and the divisor stays above zero only while speed is at most 4800.
   */
  public final void setSpeed(int paramInt)
  {
    // Values below 1 become 1; this value divides 4800 in update.
    if (paramInt < 1) {
      this.speed = 1;
    } else {
      this.speed = paramInt;
    }
  }
  
  /**
   * Puts the body on the ground at (startX, 0, startZ) with a constant horizontal velocity that
   * covers the distance over the travel value by integer division. From (0, 0) to (1000, 500) over
   * 10 this gives velX 100 and velZ 50; travel 0 leaves the body still.
   */
  public final void launch(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean)
  {
    this.hasLimits = true;
    this.startX = paramInt1;
    this.startY = paramInt2;
    this.targetX = paramInt3;
    this.targetY = paramInt4;
    this.travelTime = paramInt5;
    this.looping = paramBoolean;
    setPosX(paramInt1);
    setPosY(0);
    setPosZ(paramInt2);
    if (paramInt5 != 0)
    {
      this.velX = ((paramInt3 - paramInt1) / paramInt5);
      this.velZ = ((paramInt4 - paramInt2) / paramInt5);
    }
    else
    {
      this.velX = 0;
      this.velZ = 0;
    }
    this.velY = 0;
  }
  
  public final void clearNeighbors()
  {
    for (int i = 0; i < 18; i++) {
      this.others[i] = null;
    }
  }
  
  public final void setBounds(int paramInt1, int paramInt2, int paramInt3)
  {
    this.halfWidth = paramInt1;
    this.halfHeight = paramInt2;
    this.planeMask = paramInt3;
  }
  
  /**
   * Order per frame: integrate, resolve neighbour collisions, then box faces, then target limits,
   * then refresh the screen data. Each sub-step divides by i = 4800/speed with rounding: at i 48,
   * accX 100 adds (24+100)/48 = 2 to velX, while -100 adds (24-100)/48 = -1 because Java division
   * truncates toward zero.
   */
  public void update()
  {
    int i = 4800 / this.speed;
    // The prev-to-current segment of this frame is what intersects, crossEdgeFlags, bounce and
    // checkLimits work on.
    this.prevX = this.posX;
    this.prevY = this.posY;
    this.prevZ = this.posZ;
    // Axes resting on a box face with nothing pushing them off are frozen for the whole frame.
    int j = nearEdgeFlags();
    int k = 0;
    while (k < 4)
    {
      if ((j & 0xC) == 0)
      {
        this.velX += ((i >>> 1) + this.accX) / i;
        this.posX += ((i >>> 1) + this.velX) / i;
        // Only the first three sub-steps fit in trail; the fourth changes only pos.
        if (k < this.trail.length) {
          this.trail[k][0] = this.posX;
        }
      }
      if ((j & 0x3) == 0)
      {
        this.velY += ((i >>> 1) + (this.accY + this.lift - 10000)) / i;
        this.posY += ((i >>> 1) + this.velY) / i;
        if (k < this.trail.length) {
          this.trail[k][1] = this.posY;
        }
      }
      if ((j & 0x30) == 0)
      {
        this.velZ += ((i >>> 1) + this.accZ) / i;
        this.posZ += ((i >>> 1) + this.velZ) / i;
        if (k < this.trail.length) {
          this.trail[k][2] = this.posZ;
        }
      }
      k++;
    }
    // j gets the plane coordinate, k the neighbour's planeMask (-1 means no hit) and m its
    // bounceFactor; with several hits the last neighbour in the array wins.
    j = 0;
    k = -1;
    int m = 0;
    Ball localBall;
    int i1;
    int i2;
    int i3;
    int i4;
    int i5;
    for (int n = 0; n < 18; n++) {
      if ((localBall = this.others[n]) != null)
      {
        i1 = localBall.posX;
        i2 = localBall.posY;
        i3 = localBall.posZ;
        i4 = localBall.planeMask;
        i5 = localBall.halfWidth;
        int i6 = localBall.halfHeight;
        // Both directions are tested so a hit counts whether this body crosses the neighbour's
        // plane or the neighbour crosses this one's.
        if ((intersects(this.hitPoint, i4, i1, i2, i3, i5, i6)) || (localBall.intersects(this.hitPoint, this.planeMask, this.posX, this.posY, this.posZ, this.halfWidth, this.halfHeight)))
        {
          // With several plane bits set, x overrides y, which overrides z.
          if ((localBall.planeMask & 0x30) != 0) {
            j = i3;
          }
          if ((localBall.planeMask & 0x3) != 0) {
            j = i2;
          }
          if ((localBall.planeMask & 0xC) != 0) {
            j = i1;
          }
          k = i4;
          m = localBall.bounceFactor;
          onCollide(localBall, this.hitPoint);
          localBall.onCollide(this, this.hitPoint);
        }
      }
    }
    // A frame that begins with launched false counts the collision but skips the bounce; the flag
    // is then set true.
    if ((k >= 0) && (this.launched)) {
      bounce(k, j, m);
    }
    this.launched = true;
    int i7;
    // Box faces crossed this frame are reflected first, and the impact point that the reflection
    // computed is then reported.
    if ((i7 = crossEdgeFlags()) != 0)
    {
      applySurfaceEffects(i7);
      recordHit(i7, this.hitX, this.hitY, this.hitZ);
    }
    if ((this.velX != 0) || (this.velY != 0) || (this.velZ != 0)) {
      checkLimits();
    }
    updateScreenPos();
    if ((this.state == 6) || (this.state == 10))
    {
      this.ticks += 1;
      recordTrail();
    }
  }
  
  protected final void updateScreenPos()
  {
    this.world.worldToScreen(this.screenPos, this.posX, this.posY, this.posZ);
  }
  
  /**
   * Tests the segment from prev to pos against a neighbour's axis-aligned plane at (x, y, z),
   * trying z, then y, then x as the mask allows, and answers for the first plane crossed or lain
   * in. The crossing is interpolated linearly and must lie within half the sixth argument on one
   * axis and half the fifth on the other; prevZ 100 to posZ 300 across z 200 with x going 0 to 40
   * meets it at x = 40*100/200 = 20.
   */
  public final boolean intersects(int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    if (paramInt1 == 0) {
      return false;
    }
    int i = this.prevX;
    int j = this.prevY;
    int k = this.prevZ;
    int m = this.posX;
    int n = this.posY;
    int i1 = this.posZ;
    int i3;
    int i4;
    int i5;
    int i6;
    int i7;
    if ((paramInt1 & 0x30) != 0) {
      // A crossing needs opposite sign bits on the two sides, motion along the axis and a start
      // off the plane; a segment that starts on the plane counts only if it also ends there,
      // tested at the current position.
      if (((k - paramInt4 & 0x800000) != (i1 - paramInt4 & 0x800000)) && (i1 != k) && (k != paramInt4))
      {
        i3 = i + (m - i) * (paramInt4 - k) / (i1 - k);
        i4 = j + (n - j) * (paramInt4 - k) / (i1 - k);
        // The output point is written only for a real crossing, and a null array is allowed.
        if (paramArrayOfInt != null)
        {
          paramArrayOfInt[0] = i3;
          paramArrayOfInt[1] = i4;
          paramArrayOfInt[2] = paramInt4;
        }
        return (Math.abs(i3 - paramInt2) <= paramInt6 >>> 1) && (Math.abs(i4 - paramInt3) <= paramInt5 >>> 1);
      }
      if ((k == paramInt4) && (i1 == paramInt4)) {
        return (Math.abs(m - paramInt2) <= paramInt6 >>> 1) && (Math.abs(n - paramInt3) <= paramInt5 >>> 1);
      }
    }
    if ((paramInt1 & 0x3) != 0) {
      if (((j - paramInt3 & 0x800000) != (n - paramInt3 & 0x800000)) && (n != j) && (j != paramInt3))
      {
        i3 = i + (m - i) * (paramInt3 - j) / (n - j);
        i5 = k + (i1 - k) * (paramInt3 - j) / (n - j);
        if (paramArrayOfInt != null)
        {
          paramArrayOfInt[0] = i3;
          paramArrayOfInt[1] = paramInt3;
          paramArrayOfInt[2] = i5;
        }
        return (Math.abs(i3 - paramInt2) <= paramInt6 >>> 1) && (Math.abs(i5 - paramInt4) <= paramInt5 >>> 1);
      }
      if ((j == paramInt3) && (n == paramInt3)) {
        return (Math.abs(m - paramInt2) <= paramInt6 >>> 1) && (Math.abs(i1 - paramInt4) <= paramInt5 >>> 1);
      }
    }
    if ((paramInt1 & 0xC) != 0) {
      if (((i - paramInt2 & 0x800000) != (m - paramInt2 & 0x800000)) && (m != i) && (i != paramInt2))
      {
        i6 = k + (i1 - k) * (paramInt2 - i) / (m - i);
        i7 = j + (n - j) * (paramInt2 - i) / (m - i);
        if (paramArrayOfInt != null)
        {
          paramArrayOfInt[0] = paramInt2;
          paramArrayOfInt[1] = i7;
          paramArrayOfInt[2] = i6;
        }
        return (Math.abs(i6 - paramInt4) <= paramInt6 >>> 1) && (Math.abs(i7 - paramInt3) <= paramInt5 >>> 1);
      }
      if ((i == paramInt2) && (m == paramInt2)) {
        return (Math.abs(i1 - paramInt4) <= paramInt6 >>> 1) && (Math.abs(n - paramInt3) <= paramInt5 >>> 1);
      }
    }
    return false;
  }
  
  /**
   * For balls, each face hit raises bounceCount and goes to the canvas with the impact point. Spin
   * then drops to 65 percent, so 63 becomes 40, and setSpin recomputes lift and damping. Non-ball
   * states do nothing here.
   */
  protected void recordHit(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if ((this.state == 6) || (this.state == 10))
    {
      this.bounceCount += 1;
      this.world.onBallBounce(this, paramInt2, paramInt3, paramInt4);
      // A fast enough floor contact leaves a single landing mark
      if (((paramInt1 & 0x2) != 0) && (this.markX == -118850) && (magnitude3(this.velX, this.velY, this.velZ, 5) >= 10000))
      {
        this.markX = paramInt2;
        this.markY = paramInt4;
        this.ballMarker.setFrame(0);
      }
      setSpin(this.spin * 65 / 100);
    }
  }
  
  /**
   * Balls hand this step to the canvas net cord check. Other bodies with limits stop once x or z
   * reaches or passes its target. In looping mode they relaunch from the target back to the start
   * instead, which also resets y to 0.
   */
  protected void checkLimits()
  {
    if ((this.state == 6) || (this.state == 10)) {
      this.world.checkNetCord();
    } else if ((this.hasLimits) && (((this.prevX != this.posX) && (((this.posX - this.targetX & 0x800000) != (this.prevX - this.targetX & 0x800000)) || (this.posX == this.targetX) || (this.prevX == this.targetX))) || ((this.prevZ != this.posZ) && (((this.posZ - this.targetY & 0x800000) != (this.prevZ - this.targetY & 0x800000)) || (this.posZ == this.targetY) || (this.prevZ == this.targetY)))))
    {
      if (!this.looping)
      {
        this.velX = 0;
        this.velY = 0;
        this.velZ = 0;
      }
      else
      {
        launch(this.targetX, this.targetY, this.startX, this.startY, this.travelTime, this.looping);
      }
    }
  }
  
  /**
   * Called on both bodies of a colliding pair; on screen 36 the canvas is treated as a
   * DrivingMinigame and told of the pair and hit point, and every call counts a hit.
   */
  protected final void onCollide(Ball paramBall, int[] paramArrayOfInt)
  {
    if (Main.screenId == 36)
    {
      DrivingMinigame localDrivingMinigame;
      (localDrivingMinigame = (DrivingMinigame)this.world).onActorCollision(paramBall, this, paramArrayOfInt);
    }
    this.hits += 1;
  }
  
  /**
   * Draws and advances the attached cursor at the current screen position; without a cursor
   * nothing is drawn.
   */
  public final void updateMarker()
  {
    if (this.cursor != null) {
      this.cursor.drawAndStep(this.screenPos[0], this.screenPos[1], 0, 0, 0);
    }
  }
  
  // Bits: 8/4 resting on the low/high X wall, 2/1 on the floor/ceiling, 32/16 on the near/far Z end
  private int nearEdgeFlags()
  {
    // A flag needs the exact boundary value, zero velocity and acceleration not pointing away from
    // the face; the box spans x 0 to 18290, y 0 to 10000 and z -2000 to 36600.
    int i = 0;
    i |= ((this.posX == 0) && (this.velX == 0) && (this.accX <= 0) ? 8 : 0);
    i |= ((this.posX == 18290) && (this.velX == 0) && (this.accX >= 0) ? 4 : 0);
    // The y faces use the effective vertical acceleration, lift included.
    int j = this.accY + this.lift - 10000;
    i |= ((this.posY == 0) && (this.velY == 0) && (j <= 0) ? 2 : 0);
    i |= ((this.posY == 10000) && (this.velY == 0) && (j >= 0) ? 1 : 0);
    i |= ((this.posZ == -2000) && (this.velZ == 0) && (this.accZ <= 0) ? 32 : 0);
    i |= ((this.posZ == 36600) && (this.velZ == 0) && (this.accZ >= 0) ? 16 : 0);
    return i;
  }
  
  /**
   * For each axis in the mask the impact point is interpolated from prev along the velocity with
   * 10 fractional bits, the position is mirrored through the plane, and the velocity reverses
   * keeping (100 - loss) percent, so velY -500 at loss 20 becomes 400 and posY -30 off plane 0
   * becomes 30. A zero velocity on a tested axis returns at once, skipping later axes.
   */
  public final void bounce(int paramInt1, int paramInt2, int paramInt3)
  {
    if ((paramInt1 & 0x3) != 0)
    {
      if (this.velY == 0) {
        return;
      }
      this.hitY = paramInt2;
      int i = (this.hitY - this.prevY << 10) / this.velY;
      this.hitX = (this.prevX + (i * this.velX >> 10));
      this.hitZ = (this.prevZ + (i * this.velZ >> 10));
      this.posY = (paramInt2 << 1) - this.posY;
      this.velY = (-this.velY * (100 - paramInt3) / 100);
    }
    if ((paramInt1 & 0xC) != 0)
    {
      if (this.velX == 0) {
        return;
      }
      this.hitX = paramInt2;
      int j = (this.hitX - this.prevX << 10) / this.velX;
      this.hitY = (this.prevY + (j * this.velY >> 10));
      this.hitZ = (this.prevZ + (j * this.velZ >> 10));
      this.posX = (paramInt2 << 1) - this.posX;
      this.velX = (-this.velX * (100 - paramInt3) / 100);
    }
    if ((paramInt1 & 0x30) != 0)
    {
      if (this.velZ == 0) {
        return;
      }
      this.hitZ = paramInt2;
      int k = (this.hitZ - this.prevZ << 10) / this.velZ;
      this.hitY = (this.prevY + (k * this.velY >> 10));
      this.hitX = (this.prevX + (k * this.velX >> 10));
      this.posZ = (paramInt2 << 1) - this.posZ;
      this.velZ = (-this.velZ * (100 - paramInt3) / 100);
    }
  }
  
  /**
   * The ceiling and the four walls go through bounce, the walls with 90 percent loss. The floor is
   * handled inline: it restores the previous height instead of mirroring, reverses velY with the
   * bonusB plus dampY loss, and slows x and z by bonusA plus dampX and by maxPower plus dampZ, the
   * same rule as applyDamping.
   */
  private void applySurfaceEffects(int paramInt)
  {
    if (paramInt == 0) {
      return;
    }
    if ((paramInt & 0x1) != 0) {
      bounce(1, 10000, ((TennisCanvas)this.world).bonusB + this.dampY);
    }
    if ((paramInt & 0x2) != 0)
    {
      // Returning here also skips any wall bits set in the same frame.
      if (this.velY == 0) {
        return;
      }
      this.hitY = 0;
      // Impact time in thousandths of velY, used to place hitX and hitZ.
      int i = (this.hitY - this.prevY) * 1000 / this.velY;
      this.hitX = (this.prevX + i * this.velX / 1000);
      this.hitZ = (this.prevZ + i * this.velZ / 1000);
      this.posY = this.prevY;
      int m = ((TennisCanvas)this.world).bonusA + this.dampX;
      int n = ((TennisCanvas)this.world).bonusB + this.dampY;
      int i1 = ((TennisCanvas)this.world).maxPower + this.dampZ;
      this.velY = (-this.velY * (100 - n) / 100);
      this.velX = (this.velX * (100 - m) / 100);
      this.velZ = (this.velZ * (100 - i1) / 100);
    }
    if ((paramInt & 0x4) != 0) {
      bounce(4, 18290, 90);
    }
    if ((paramInt & 0x8) != 0) {
      bounce(8, 0, 90);
    }
    if ((paramInt & 0x10) != 0) {
      bounce(16, 36600, 90);
    }
    if ((paramInt & 0x20) != 0) {
      bounce(32, -2000, 90);
    }
    // When one frame moved more than 50000 on an axis and the impact lies past 10000, that impact
    // coordinate shifts another 10000 in the direction of motion.
    if ((Math.abs(this.posX - this.prevX) > 50000) && (this.hitX > 10000)) {
      this.hitX += 10000 * (this.posX - this.prevX > 0 ? 1 : this.posX - this.prevX == 0 ? 0 : -1);
    }
    if ((Math.abs(this.posY - this.prevY) > 50000) && (this.hitY > 10000)) {
      this.hitY += 10000 * (this.posY - this.prevY > 0 ? 1 : this.posY - this.prevY == 0 ? 0 : -1);
    }
    if ((Math.abs(this.posZ - this.prevZ) > 50000) && (this.hitZ > 10000)) {
      this.hitZ += 10000 * (this.posZ - this.prevZ > 0 ? 1 : this.posZ - this.prevZ == 0 ? 0 : -1);
    }
  }
  
  // Same bit layout as nearEdgeFlags, set when a boundary was crossed during the last step
  private int crossEdgeFlags()
  {
    int i = 0;
    i |= ((this.posX < 0) && (this.prevX > 0) ? 8 : 0);
    i |= ((this.posX > 18290) && (this.prevX < 18290) ? 4 : 0);
    // The floor bit is also set when either end of the step is exactly 0 while velY is nonzero, so
    // touching the floor counts as contact.
    i |= ((this.posY < 0) && (this.prevY > 0) || ((this.posY == 0) || (this.prevY == 0)) && (this.velY != 0) ? 2 : 0);
    i |= ((this.posY > 10000) && (this.prevY < 10000) ? 1 : 0);
    i |= ((this.posZ < -2000) && (this.prevZ > -2000) ? 32 : 0);
    i |= ((this.posZ > 36600) && (this.prevZ < 36600) ? 16 : 0);
    return i;
  }
  
  /**
   * The marker animation depends on court type (5 + 5*courtType); the body starts with no landing
   * mark.
   */
  private void initDisplay()
  {
    int i = 5 + 5 * this.world.courtType;
    this.orbitPoints = new int[14][2];
    this.ballMarker = new AnimatedSprite(this.world.shadowSprite, i, -1);
    this.markX = -118850;
    this.markY = -118850;
    this.pendingTicks = 0;
  }
  
  /**
   * orbitStates holds the current state plus four bounce states, and buildOrbitStates requires its
   * length to exceed the number asked for.
   */
  private void initBuffers()
  {
    this.tmpAcc = new int[3];
    this.tmpVel = new int[3];
    this.tmpPos = new int[3];
    this.orbitStates = new int[5][2][3];
    this.roots = new int[2];
  }
  
  /**
   * Draws shadow frame 37 at the pending ground point while the ball moves toward it and the point
   * lies beyond z 18300 along velZ; after that the point is cleared. Overwrites Main.scratchA.
   */
  public final void updatePending()
  {
    if (this.pendingX != -118850)
    {
      int[] arrayOfInt = Main.scratchA;
      if (((this.velZ > 0) && (this.posZ < this.pendingY) && (this.pendingY > 18300)) || ((this.velZ < 0) && (this.posZ > this.pendingY) && (this.pendingY < 18300)))
      {
        this.world.worldToScreen(arrayOfInt, this.pendingX, 0, this.pendingY);
        this.world.shadowSprite.drawFrame(Main.graphics, 37, this.pendingTicks - 1, arrayOfInt[0], arrayOfInt[1], 0, 0, 0);
      }
      else
      {
        this.pendingY = (this.pendingX = -118850);
        this.pendingTicks = 0;
      }
    }
  }
  
  /**
   * Player2.inOuterZone overrides the lift sign; otherwise the result is 1 for negative lift, 2
   * for positive and 0 for none.
   */
  public final int getLiftState()
  {
    if (Player2.inOuterZone) {
      return 3;
    }
    if (this.lift < 0) {
      return 1;
    }
    if (this.lift > 0) {
      return 2;
    }
    return 0;
  }
  
  /**
   * Builds the current state plus predicted bounce states up to the highest zoneTable bounce index
   * plus two, then solves each row for the time its height is reached and stores x and z there.
   * The table's highest index is 1, so three bounce states are built, and row {0, 1, 1} starts
   * after the first bounce and takes the later time at height 0, the second landing.
   */
  public final void computeOrbit()
  {
    int i = 0;
    for (int j = 0; j < zoneTable.length; j++) {
      i = Math.max(zoneTable[j][1], i);
    }
    int[][][] localObject;
    if ((localObject = this.orbitStates).length < i + 2) {
      localObject = new int[i + 2][2][3];
    }
    localObject[0][0][0] = this.posX;
    localObject[0][0][1] = this.posY;
    localObject[0][0][2] = this.posZ;
    localObject[0][1][0] = this.velX;
    localObject[0][1][1] = this.velY;
    localObject[0][1][2] = this.velZ;
    buildOrbitStates(localObject, i + 2);
    for (int j = 0; j < zoneTable.length; j++)
    {
      int k = zoneTable[j][1] + (zoneTable[j][2] == 0 ? 1 : 0);
      int m = zoneTable[j][2] != 0 ? 1 : 0;
      int[] arrayOfInt;
      // Null means the height is never reached and a negative time means it was passed before that
      // state; both leave the sentinel.
      if (((arrayOfInt = solveRoots(localObject[k][1][1], localObject[k][0][1], zoneTable[j][0])) != null) && (arrayOfInt[m] >= 0))
      {
        extrapolate(this.tmpPos, localObject[k][1], localObject[k][0], arrayOfInt[m]);
        this.orbitPoints[j][0] = this.tmpPos[0];
        this.orbitPoints[j][1] = this.tmpPos[2];
      }
      else
      {
        this.orbitPoints[j][1] = (this.orbitPoints[j][0] = -118850);
      }
    }
  }
  
  /**
   * Position at time t: p + t*v/50, plus t*t*g/5000 on y with g = accY + lift - 10000; vy 1000, g
   * -10000 and t 10 give y0 + 200 - 200.
   */
  private void extrapolate(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3, int paramInt)
  {
    int i = this.accY + this.lift - 10000;
    paramArrayOfInt1[0] = (paramArrayOfInt3[0] + paramInt * paramArrayOfInt2[0] / 50);
    paramArrayOfInt1[1] = (paramArrayOfInt3[1] + paramInt * paramArrayOfInt2[1] / 50 + paramInt * paramInt * i / 5000);
    paramArrayOfInt1[2] = (paramArrayOfInt3[2] + paramInt * paramArrayOfInt2[2] / 50);
  }
  
  /**
   * Velocity at time t on the same scale: only vy changes, by t*g/50, which is the derivative of
   * extrapolate's y curve.
   */
  private void extrapolateFlat(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt)
  {
    int i = this.accY + this.lift - 10000;
    paramArrayOfInt1[0] = paramArrayOfInt2[0];
    paramArrayOfInt1[1] = (paramArrayOfInt2[1] + paramInt * i / 50);
    paramArrayOfInt1[2] = paramArrayOfInt2[2];
  }
  
  /**
   * Bounce rule for prediction: x keeps (100 - bonusA - dampX) percent, y reverses keeping (100 -
   * bonusB - dampY), and z keeps (100 - maxPower - dampZ).
   */
  private void applyDamping(int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
    int i = ((TennisCanvas)this.world).bonusA + this.dampX;
    int j = ((TennisCanvas)this.world).bonusB + this.dampY;
    int k = ((TennisCanvas)this.world).maxPower + this.dampZ;
    paramArrayOfInt1[0] = (paramArrayOfInt2[0] * (100 - i) / 100);
    paramArrayOfInt1[1] = (-paramArrayOfInt2[1] * (100 - j) / 100);
    paramArrayOfInt1[2] = (paramArrayOfInt2[2] * (100 - k) / 100);
  }
  
  /**
   * Derives a window of flight times from a required height at the z = 18300 plane. i is where the
   * straight line to the target meets that plane, and 334890000 is 18300 squared, so k is formed
   * from the point (i, 18300). The height there, n, is interpolated between the target and the
   * ball by their isqrtFixed distances from the origin and raised to the minimum height if lower.
   * Unless l6 and l7 have opposite signs the result is -1; otherwise one end of roots is
   * 1000*|dz|/i1 and the other is 0 or Integer.MAX_VALUE, by the sign of dz*l6.
   */
  private int solveHitPlane(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt)
  {
    long l1 = paramArrayOfInt2[0] - this.posX;
    long l2 = paramArrayOfInt2[1] - this.posY;
    long l3 = paramArrayOfInt2[2] - this.posZ;
    int i = (int)((paramArrayOfInt2[2] * this.posX - this.posZ * paramArrayOfInt2[0]) / l3 + l1 * 18300L / l3);
    int j = Main.isqrtFixed((long)this.posX * this.posX + (long)this.posZ * this.posZ, 12);
    int k = Main.isqrtFixed(i * i + 334890000, 12);
    int m = Main.isqrtFixed(paramArrayOfInt2[0] * paramArrayOfInt2[0] + paramArrayOfInt2[2] * paramArrayOfInt2[2], 10);
    int n = paramArrayOfInt2[1] + (m - k) * (this.posY - paramArrayOfInt2[1]) / (m - j) + 0;
    long l4 = Math.max(n, paramInt) - this.posY;
    long l5 = 18300 - this.posZ;
    long l6 = l4 * l3 - l2 * l5;
    long l7 = (this.accY + this.lift - 10000) * l3 * l5 * (l5 - l3);
    if (((l6 <= 0L) && (l7 >= 0L)) || ((l6 >= 0L) && (l7 <= 0L))) {
      return -1;
    }
    int i1 = Main.isqrtFixed(l7 / (2L * l6), 12);
    paramArrayOfInt1[0] = -1;
    paramArrayOfInt1[1] = -1;
    if (l3 * l6 < 0L)
    {
      paramArrayOfInt1[1] = ((int)(1000L * Math.abs(l3) / i1));
      paramArrayOfInt1[0] = 0;
    }
    else
    {
      paramArrayOfInt1[1] = Integer.MAX_VALUE;
      paramArrayOfInt1[0] = ((int)(1000L * Math.abs(l3) / i1));
    }
    return 0;
  }
  
  /**
   * Bounds the flight time to the target from the speed argument v and vertical acceleration g: l7
   * is 5000*(v*v + dy*g)/(g*g) and l8 is the spread from the discriminant, which is clamped at
   * zero when negative. If l7 - l8 or l7 + l8 is negative the result is -1; otherwise roots gets
   * 20 times isqrtFixed of each.
   */
  private int solveLimit(int[] paramArrayOfInt1, int paramInt, int[] paramArrayOfInt2)
  {
    long l1 = paramArrayOfInt2[0] - this.posX;
    long l2 = paramArrayOfInt2[1] - this.posY;
    long l3 = paramArrayOfInt2[2] - this.posZ;
    long l4 = l1 * l1 + l2 * l2 + l3 * l3;
    long l5 = paramInt;
    long l6;
    if ((l6 = (l2 + l5 * l5 / (this.accY + this.lift - 10000)) * (l2 + l5 * l5 / (this.accY + this.lift - 10000)) - l4) < 0L) {
      l6 = 0L;
    }
    long l7 = 5000L * (l5 * l5 + l2 * (this.accY + this.lift - 10000)) / ((this.accY + this.lift - 10000) * (this.accY + this.lift - 10000));
    long l8 = -5000L * Main.isqrtFixed(l6, 12) / (this.accY + this.lift - 10000);
    paramArrayOfInt1[0] = -1;
    paramArrayOfInt1[1] = -1;
    if (l7 - l8 < 0L) {
      return -1;
    }
    if (l7 + l8 < 0L) {
      return -1;
    }
    paramArrayOfInt1[1] = (20 * Main.isqrtFixed(l7 + l8, 12));
    paramArrayOfInt1[0] = (20 * Main.isqrtFixed(l7 - l8, 12));
    return 0;
  }
  
  /**
   * Returns -1 when the apex height is below the ball. Otherwise isqrtFixed of 2*(posY - apex)*g
   * gives the starting vertical speed, and the later root is the time to come down to the target's
   * height, on solveRoots' time scale.
   */
  private int solveTime(int[] paramArrayOfInt, int paramInt)
  {
    if (paramInt < this.posY) {
      return -1;
    }
    int i = Main.isqrtFixed(2L * (this.posY - paramInt) * (this.accY + this.lift - 10000), 12);
    return solveRoots(i, this.posY, paramArrayOfInt[1])[1];
  }
  
  /**
   * The output array needs four slots: the velocity that reaches the target within the solveTime
   * flight and, in slot 3, the time to reach z 18300. The factor 20 turns solveRoots' time, where
   * a velocity moves t/50 of itself, into this scale, where it moves t/1000. The target z must
   * differ from posZ, since slot 2 divides slot 3.
   */
  public final int computeAim(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt)
  {
    int i;
    if ((i = solveTime(paramArrayOfInt2, paramInt) * 20) < 0) {
      return -1;
    }
    paramArrayOfInt1[0] = ((int)((paramArrayOfInt2[0] - this.posX) * 1000L / i));
    paramArrayOfInt1[1] = ((int)((paramArrayOfInt2[1] - this.posY) * 1000L / i - (this.accY + this.lift - 10000) * i / 2000L));
    paramArrayOfInt1[2] = ((int)((paramArrayOfInt2[2] - this.posZ) * 1000L / i));
    paramArrayOfInt1[3] = Math.abs((this.posZ - 18300) * 1000 / paramArrayOfInt1[2]);
    return 0;
  }
  
  /**
   * Like computeAim, but it succeeds only when the flight time also lies inside the solveHitPlane
   * window; solveTime's result is held in i before that call overwrites roots.
   */
  public final int computeAimWithin(int[] paramArrayOfInt1, int paramInt1, int[] paramArrayOfInt2, int paramInt2)
  {
    int i;
    if ((i = solveTime(paramArrayOfInt2, paramInt1) * 20) < 0) {
      return -1;
    }
    if (solveHitPlane(this.roots, paramArrayOfInt2, paramInt2) < 0) {
      return -1;
    }
    paramInt1 = this.roots[1];
    if ((i >= this.roots[0]) && (i <= paramInt1))
    {
      paramArrayOfInt1[0] = ((int)((paramArrayOfInt2[0] - this.posX) * 1000L / i));
      paramArrayOfInt1[1] = ((int)((paramArrayOfInt2[1] - this.posY) * 1000L / i - (this.accY + this.lift - 10000) * i / 2000L));
      paramArrayOfInt1[2] = ((int)((paramArrayOfInt2[2] - this.posZ) * 1000L / i));
      paramArrayOfInt1[3] = Math.abs((this.posZ - 18300) * 1000 / paramArrayOfInt1[2]);
      return 0;
    }
    return -1;
  }
  
  /**
   * Intersects the solveLimit window with the solveHitPlane window, which counts as unbounded when
   * it has no solution; j and k copy roots before solveHitPlane overwrites it. Disjoint windows
   * give -1. Otherwise the earliest time in both sets the velocity, except that a hit-plane lower
   * bound of 0 also gives -1.
   */
  public final int solveAimFor(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt1, int paramInt2)
  {
    long l1 = paramArrayOfInt2[0] - this.posX;
    long l2 = paramArrayOfInt2[1] - this.posY;
    long l3 = paramArrayOfInt2[2] - this.posZ;
    if (l3 == 0L) {
      throw new IllegalArgumentException("We need the move of z direction to hold a root");
    }
    if (solveLimit(this.roots, paramInt1, paramArrayOfInt2) < 0) {
      return -1;
    }
    int j = this.roots[1];
    int k = this.roots[0];
    int m;
    int n;
    if (solveHitPlane(this.roots, paramArrayOfInt2, paramInt2) < 0)
    {
      m = Integer.MAX_VALUE;
      n = -1;
    }
    else
    {
      m = this.roots[1];
      n = this.roots[0];
    }
    if ((k > m) || (j < n)) {
      return -1;
    }
    if (n != 0)
    {
      paramInt1 = Math.max(k, n);
      paramArrayOfInt1[0] = ((int)(l1 * 1000L / paramInt1));
      paramArrayOfInt1[1] = ((int)(l2 * 1000L / paramInt1 - (this.accY + this.lift - 10000) * paramInt1 / 2000L));
      paramArrayOfInt1[2] = ((int)(l3 * 1000L / paramInt1));
      paramArrayOfInt1[3] = Math.abs((this.posZ - 18300) * 1000 / paramArrayOfInt1[2]);
      return 0;
    }
    return -1;
  }
  
  /**
   * Sets this body's velocity to reach the target point after the given time from the current
   * position and returns computeVelocity's result.
   */
  public final int aimAtVelocity(int[] paramArrayOfInt, int paramInt)
  {
    // Main.scratchA and scratchB serve as scratch here, overwriting their contents.
    int[] arrayOfInt1 = Main.scratchA;
    int[] arrayOfInt2;
    (arrayOfInt2 = Main.scratchB)[0] = this.posX;
    arrayOfInt2[1] = this.posY;
    arrayOfInt2[2] = this.posZ;
    int i = computeVelocity(arrayOfInt1, arrayOfInt2, paramArrayOfInt, paramInt);
    this.velX = arrayOfInt1[0];
    this.velY = arrayOfInt1[1];
    this.velZ = arrayOfInt1[2];
    return i;
  }
  
  /**
   * A non-positive time gives -1. Otherwise each component is displacement*1000/t, with g*t/2000
   * taken off y: with g -10000, dx 2000, dy 0 and t 500 it gives vx 4000 and vy 2500.
   */
  private int computeVelocity(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3, int paramInt)
  {
    if (paramInt <= 0) {
      return -1;
    }
    paramArrayOfInt1[0] = ((paramArrayOfInt3[0] - paramArrayOfInt2[0]) * 1000 / paramInt);
    paramArrayOfInt1[1] = ((paramArrayOfInt3[1] - paramArrayOfInt2[1]) * 1000 / paramInt - (this.accY + this.lift - 10000) * paramInt / 2000);
    paramArrayOfInt1[2] = ((paramArrayOfInt3[2] - paramArrayOfInt2[2]) * 1000 / paramInt);
    return 0;
  }
  
  /**
   * Solves y0 + t*vy/50 + t*t*g/5000 = target, the curve extrapolate follows: p = vy*100/g, the
   * discriminant is p*p + 20000*(target - y0)/g, and the times are half of -p plus or minus its
   * isqrtFixed. A negative discriminant gives null. The sorted times go into the shared roots
   * array, so g must not be zero and roots must exist.
   */
  private int[] solveRoots(int paramInt1, int paramInt2, int paramInt3)
  {
    paramInt1 = paramInt1 * 100 / (this.accY + this.lift - 10000);
    long l1;
    if ((l1 = (long)paramInt1 * paramInt1 + 2L * (paramInt3 - paramInt2) * 100L * 100L / (this.accY + this.lift - 10000)) < 0L) {
      return null;
    }
    int i = Main.isqrtFixed(l1, 12);
    int j = i - paramInt1 >> 1;
    int k = -i - paramInt1 >> 1;
    paramInt1 = Math.min(j, k);
    paramInt2 = Math.max(k, j);
    this.roots[0] = paramInt1;
    this.roots[1] = paramInt2;
    return this.roots;
  }
  
  /**
   * Allocates the buffer if needed and restarts recording at slot 0.
   */
  final void enableTrail()
  {
    if (this.pathBuf == null) {
      this.pathBuf = new int[10];
    }
    this.pathIndex = 0;
  }
  
  /**
   * pathIndex -1 stops both recordTrail and drawTrail.
   */
  final void disableTrail()
  {
    this.pathIndex = -1;
    this.pathBuf = null;
  }
  
  /**
   * Stores the offset screen position at slot pathIndex mod 10; pathIndex keeps growing by 2, so
   * from the sixth point on the oldest is overwritten.
   */
  final void recordTrail()
  {
    if ((this.pathIndex >= 0) && (this.pathBuf != null))
    {
      int i = this.pathIndex % 10;
      this.pathBuf[i] = (this.screenPos[0] + TennisCanvas.homeX);
      this.pathBuf[(i + 1)] = (this.screenPos[1] + TennisCanvas.homeY);
      this.pathIndex += 2;
    }
  }
  
  /**
   * Joins the stored points from oldest to newest, blending colour per channel from the first
   * argument toward the second in steps of (to - from)/k, where k is 10 once wrapped and otherwise
   * the newest slot. Mode 0 draws 4-pixel lines and mode 1 draws shadow frame 6 at each segment
   * start. After three points pathIndex is 6, so the newest slot is 4, and segments p0-p0, p0-p1
   * and p1-p2 get 0, 2 and 4 steps, reaching the end colour when the difference divides evenly.
   */
  final void drawTrail(int paramInt1, int paramInt2, int paramInt3)
  {
    if ((this.pathIndex <= 0) || (this.pathBuf == null)) {
      return;
    }
    int i = (this.pathIndex - 2) % 10;
    int j = (this.pathIndex - 2) / 10 != 0 ? 1 : 0;
    int k = j != 0 ? 10 : i;
    // One unwrapped point has nothing to join.
    if (k == 0) {
      return;
    }
    int m = (((paramInt2 & 0xFF0000) >> 16) - ((paramInt1 & 0xFF0000) >> 16)) / k;
    int n = (((paramInt2 & 0xFF00) >> 8) - ((paramInt1 & 0xFF00) >> 8)) / k;
    int i1 = ((paramInt2 & 0xFF) - (paramInt1 & 0xFF)) / k;
    int i2 = (paramInt1 & 0xFF0000) >> 16;
    int i3 = (paramInt1 & 0xFF00) >> 8;
    int i4 = paramInt1 & 0xFF;
    int i5;
    int i6;
    int i7;
    int i8;
    // i5 is the oldest slot: 0 before wrapping, otherwise the slot after the newest, with 10
    // wrapping to 0.
    if ((i5 = j != 0 ? i + 2 : 0) < 10)
    {
      i6 = this.pathBuf[i5] - TennisCanvas.homeX;
      i7 = this.pathBuf[(i5 + 1)] - TennisCanvas.homeY;
    }
    else
    {
      i6 = this.pathBuf[0] - TennisCanvas.homeX;
      i7 = this.pathBuf[1] - TennisCanvas.homeY;
    }
    if (j != 0) {
      // After wrapping, the slots past the newest one are walked first, up to the end of the
      // buffer.
      for (i8 = i + 2; i8 < 10; i8 += 2)
      {
        int i9 = i6;
        int i10 = i7;
        i6 = this.pathBuf[i8] - TennisCanvas.homeX;
        i7 = this.pathBuf[(i8 + 1)] - TennisCanvas.homeY;
        if (paramInt3 == 0) {
          drawThickLine(4, i2 + i8 * m << 16 | i3 + i8 * n << 8 | i4 + i8 * i1, i9, i10, i6, i7);
        } else if (paramInt3 == 1) {
          this.world.shadowSprite.drawFrame(Main.graphics, 6, 0, i9, i10, 0, 0, 0);
        }
      }
    }
    // Then slot 0 up to the newest; the first segment joins the previous point to slot 0.
    for (i8 = 0; i8 <= i; i8 += 2)
    {
      int i9 = i6;
      int i10 = i7;
      i6 = this.pathBuf[i8] - TennisCanvas.homeX;
      i7 = this.pathBuf[(i8 + 1)] - TennisCanvas.homeY;
      if (paramInt3 == 0) {
        drawThickLine(4, i2 + (i5 + i8) * m << 16 | i3 + (i5 + i8) * n << 8 | i4 + (i5 + i8) * i1, i9, i10, i6, i7);
      } else if (paramInt3 == 1) {
        this.world.shadowSprite.drawFrame(Main.graphics, 6, 0, i9, i10, 0, 0, 0);
      }
    }
  }
  
  /**
   * Width 1 draws a plain line. Wider lines fill two triangles that form a parallelogram whose
   * ends spread width/2 to the left and (width+1)/2 to the right, so width 4 spans x-2 to x+2 at
   * both ends.
   */
  static void drawThickLine(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    Main.graphics.setColor(paramInt2);
    if (paramInt1 == 1)
    {
      Main.graphics.drawLine(paramInt3, paramInt4, paramInt5, paramInt6);
      return;
    }
    int i = paramInt3 - (paramInt1 >> 1);
    int j = paramInt3 + (paramInt1 + 1 >> 1);
    int k = paramInt5 - (paramInt1 >> 1);
    int m = paramInt5 + (paramInt1 + 1 >> 1);
    Main.graphics.fillTriangle(i, paramInt4, k, paramInt6, m, paramInt6);
    Main.graphics.fillTriangle(i, paramInt4, j, paramInt4, m, paramInt6);
  }
  
  /**
   * From each state i-1 it takes the later time y returns to 0 and gets the velocity there with
   * extrapolateFlat. applyDamping turns that into state i's velocity, and the landing point
   * becomes state i's position. The later root is needed because after a bounce y0 is already 0,
   * so the earlier root is the bounce itself. States 1 to n are written, so the array must be
   * longer than n.
   */
  private void buildOrbitStates(int[][][] paramArrayOfInt, int paramInt)
  {
    Main.assertTrue(paramArrayOfInt.length > paramInt, "OrbitEquation Overflow@parseOrbitEquation(...)");
    for (int i = 1; i < paramInt + 1; i++)
    {
      int j = solveRoots(paramArrayOfInt[(i - 1)][1][1], paramArrayOfInt[(i - 1)][0][1], 0)[1];
      extrapolateFlat(this.tmpVel, paramArrayOfInt[(i - 1)][1], j);
      applyDamping(this.tmpAcc, this.tmpVel);
      paramArrayOfInt[i][1][0] = this.tmpAcc[0];
      paramArrayOfInt[i][1][1] = this.tmpAcc[1];
      paramArrayOfInt[i][1][2] = this.tmpAcc[2];
      extrapolate(this.tmpPos, paramArrayOfInt[(i - 1)][1], paramArrayOfInt[(i - 1)][0], j);
      paramArrayOfInt[i][0][0] = this.tmpPos[0];
      paramArrayOfInt[i][0][1] = this.tmpPos[1];
      paramArrayOfInt[i][0][2] = this.tmpPos[2];
    }
  }
  
  /**
   * Writes z 18300 first, even when it then returns -1 for a zero z velocity. The time is
   * |dz|*100/vz in hundredths, and y gains t*t*g/20000.
   */
  public final int predictLandingPos(int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
    paramArrayOfInt1[2] = 18300;
    if (paramArrayOfInt2[2] == 0) {
      return -1;
    }
    int i = Math.abs((paramArrayOfInt1[2] - this.posZ) * 100 / paramArrayOfInt2[2]);
    int j = this.accY + this.lift - 10000;
    paramArrayOfInt1[0] = (this.posX + paramArrayOfInt2[0] * i / 100);
    paramArrayOfInt1[1] = (this.posY + paramArrayOfInt2[1] * i / 100 + (i * i * j) / 20000);
    return 0;
  }
  
  /**
   * Gives x at the given z on the line through orbitPoints[4] and the last entry, which with this
   * zoneTable are the first and second predicted landings; computeOrbit must have run and the two
   * z values must differ.
   */
  public final int interpolateOrbit(int paramInt)
  {
    return (int)(this.orbitPoints[(this.orbitPoints.length - 1)][0] + ((long)paramInt - this.orbitPoints[(this.orbitPoints.length - 1)][1]) * (this.orbitPoints[4][0] - this.orbitPoints[(this.orbitPoints.length - 1)][0]) / (this.orbitPoints[4][1] - this.orbitPoints[(this.orbitPoints.length - 1)][1]));
  }
  
  /**
   * The squares are summed in long arithmetic, so large components cannot overflow int before
   * isqrtFixed.
   */
  public static int magnitude3(long paramLong1, long paramLong2, long paramLong3, int paramInt)
  {
    long l = paramLong1 * paramLong1 + paramLong2 * paramLong2 + paramLong3 * paramLong3;
    return Main.isqrtFixed(l, paramInt);
  }
  
  /**
   * updatePending draws frame pendingTicks - 1 at this point.
   */
  public final void setPending(int paramInt1, int paramInt2, int paramInt3)
  {
    this.pendingX = paramInt1;
    this.pendingY = paramInt2;
    this.pendingTicks = paramInt3;
  }
  
  public final void clearMark()
  {
    this.markX = -118850;
    this.markY = -118850;
  }
  
  /**
   * Draws the shadow below the ball with frame 1 + 8*courtType, then the landing mark, which is
   * cleared once its drawAndStep returns -1; overwrites Main.scratchA.
   */
  public final void renderShadow()
  {
    int[] arrayOfInt = Main.scratchA;
    this.world.worldToScreen(arrayOfInt, this.posX, 0, this.posZ);
    int i = 1 + 8 * this.world.courtType;
    this.world.shadowSprite.drawFrame(Main.graphics, i, 0, arrayOfInt[0], arrayOfInt[1], 0, 0, 0);
    if (this.markX != -118850)
    {
      this.world.worldToScreen(arrayOfInt, this.markX, 0, this.markY);
      if (this.ballMarker.drawAndStep(arrayOfInt[0], arrayOfInt[1], 0, 0, 0) == -1) {
        clearMark();
      }
    }
  }
  
  /**
   * When the ball moved and speedLevel is above 0, draws the three trail points with frames chosen
   * by trail age, speedLevel and courtType. speedLevel 1 on courtType 0 gives frames 4, 3 and 2
   * for entries 0, 1 and 2, and speedLevel 2 adds 4. The ball itself, frame 0 at screenPos, is
   * drawn every time.
   */
  public void renderOrbit()
  {
    if (((this.prevX != this.posX) || (this.prevY != this.posY) || (this.prevZ != this.posZ)) && (this.speedLevel > 0))
    {
      int i = 2;
      if (this.speedLevel == 2) {
        i = 6;
      }
      int[] arrayOfInt = Main.scratchA;
      int j = 0;
      while (j <= 3)
      {
        int k = j;
        // Negative velZ walks the trail backwards, reversing which points are drawn over which.
        if (this.velZ < 0) {
          k = 3 - j;
        }
        // j reaches 3 but trail has three entries, so index 3 is skipped.
        if (k != 3)
        {
          this.world.worldToScreen(arrayOfInt, this.trail[k][0], this.trail[k][1], this.trail[k][2]);
          int m = i + 2 - k + 8 * this.world.courtType;
          this.world.shadowSprite.drawFrame(Main.graphics, m, 0, arrayOfInt[0], arrayOfInt[1], 0, 0, 0);
        }
        j++;
      }
    }
    this.world.shadowSprite.drawFrame(Main.graphics, 0, 0, this.screenPos[0], this.screenPos[1], 0, 0, 0);
  }
}
