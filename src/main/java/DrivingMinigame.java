/*
 * Runs five practice drills (modes 0 to 4) on the tennis canvas. A ring-and-barrel shot drill, an
 * oil-drum drill, two checkpoint drills and a timed bonus-collection drill are built from pooled
 * Ball actors and scored as collisions arrive in onActorCollision. Callers use selectMode, then
 * setStage, then call loadStep repeatedly until it returns -1, then call update once per frame;
 * reloadSettings frees everything again. update drives a state machine in state2: play, a message
 * overlay that opens and then shows, results, and restart. Per-level tables and per-mode progress
 * (savedStages, bestScores) live in static fields shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class DrivingMinigame extends TennisCanvas {
  /**
   * Results count-up: each sideOfCurrent call lowers pendingScore by scoreStep, so the shown value
   * targetScore - pendingScore climbs toward targetScore.
   */
  private int pendingScore;
  private int scoreStep;
  /**
   * Index into bonusActors of a bonus touched out of order, or -1 when none is marked.
   */
  private int selectedBonus;
  /**
   * Index of the last filled entry in the usedSlots scratch while spawnBonuses builds a stage.
   */
  private static int lastBonusSlot = -1;
  /**
   * First bonus index still to collect; removeBonus moves it just past whichever bonus it removes.
   */
  private static int bonusStart = -1;
  /**
   * Labels for the first nine bonuses; renderFrame falls back to the index number beyond them.
   */
  private static String[] bonusLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
  private int[] transitionState = new int[4]; // start frame, previous state, duration, kind
  private String message;
  private SpriteFont messageFont;
  private int[] messageParams = new int[4]; // anchor, y, style, mode
  private boolean messageSticky;
  private int[] messageBox = new int[3]; // blockHeight, boxColor, textColor
  /**
   * World position of the last ring hit; checkReturn and the aim marker draw from it.
   */
  private int[] lastHitPos = new int[3];
  /**
   * Ring band of the last hit, 0 being the innermost.
   */
  private int ringIndex;
  /**
   * Screen point where tapMarker plays; trackLimits sets it and update draws it until the
   * animation ends.
   */
  private int pendingTapX = -1;
  private int pendingTapY = -1;
  /**
   * Index into tutorialSteps of the step being shown; beginTutorial sets -1 so the first
   * checkFault lands on 0.
   */
  private int tutorialStep;
  /**
   * Set when the player accepts the tutorial prompt; update then starts the tutorial, and after it
   * ends the drill restarts through state2 4.
   */
  private boolean retryRequested;
  private boolean firstRun;
  /**
   * Indices into Main.strings[3] for each tutorial page. They exist only for level index 0 and are
   * null otherwise.
   */
  private short[] tutorialSteps;
  /**
   * These three values are handed to Main.setSoftKeys every frame except on the results screen.
   */
  private boolean messageVisible;
  private String statusText;
  private String secondaryText;
  private SpriteFont menuMap;
  private SpriteFont tileRenderer;
  private AnimatedSprite tapMarker;
  private AnimatedSprite aimMarker;
  /**
   * Per-mode progress: currentLevel is the chosen level, unlockedStage the highest level open, and
   * stageCount the number of levels.
   */
  public static byte currentLevel = -1;
  public static byte gameMode = -1;
  public static byte unlockedStage = 0;
  public static byte stageCount = 0;
  private int phase = -1;  // 0=setup, 1=waiting for shot, 2=shot in flight
  private int state2 = -1;   // 0=playing, 1=message opening, 2=message shown, 3=results, 4=restart
  /**
   * -1 while undecided. A value of 0 unlocks the next level and offers it next, while 1 offers the
   * same level again.
   */
  private int outcome = -1;
  /**
   * Frame at which the latest shot was launched, or -1 before the first. The checkpoint and drum
   * drills wait stageParams[0] frames after it, and pauses shift it forward.
   */
  private int checkpointTime = -1;
  /**
   * Speed of the latest shot. Mode 1 scores differently from 18500 up, and it sets how far a hit
   * pushes a drum.
   */
  private int currentSpeed;
  /**
   * Load-step counter for loadStep, separate from Main.frameCount, which the drill timers use.
   */
  public int frameCount;
  /**
   * Set when the current target or checkpoint is hit during this shot. The drills read it to move
   * on to the next target and to hold back the miss hint.
   */
  private boolean collisionFlag;
  /**
   * Frame counters from Main.frameCount; resumeGame moves them forward by the length of every
   * pause.
   */
  private int startTime;
  private int endTime;
  private int pauseStartTime;
  /**
   * Run of consecutive checkpoint hits, which raises their points. setTarget, a missed checkpoint
   * and a new level reset it.
   */
  private int comboCount;
  private int shotsLeft;
  /**
   * Number of bonus-stage timeouts so far. The fourth ends the drill as failed.
   */
  private int announcementCount;
  /**
   * Static so the results screen and other screens can read the last score and its target.
   */
  public static int score;
  public static int targetScore;
  private boolean barrierHit;
  /**
   * Row of ringPaths and barrelPaths used for the current ring and barrel.
   */
  private int shotIndex;
  private Ball targetActor;
  private Ball barrierActor;
  /**
   * Mode 0 average-speed bonus: startRally adds each shot's speed to accumulatedDistance, and ring
   * hits count up sampleCount.
   */
  private int accumulatedDistance;
  private int sampleCount;
  private int checkpointIndex;
  /**
   * Colour for the checkpoint quad; a hit sets altColor for one drawn frame.
   */
  private int activeColor;
  private Ball checkpointActor;
  private Ball[] oilDrums;
  /**
   * Hits taken by the drum in the same column of oilDrums; the third hit stops that drum.
   */
  private int[] oilDrumHits;
  private int drumsLeft;
  private int hitCount;
  /**
   * True while an out-of-order bonus is marked, so the hint shows only once until the player
   * leaves it.
   */
  private boolean bonusActive;
  private Ball[] bonusActors;
  /**
   * State-14 actor placed at playerStart in mode 3. Touching it after every bonus is collected
   * moves to the next stage.
   */
  private Ball playerActor;
  private boolean allBonusesHit;
  private int stageIndex;
  /**
   * Static scratch arrays shared by many methods. getActorBounds overwrites scratchVec, so no
   * caller may keep data in it across that call.
   */
  private static final int[] scratchPos = new int[2];
  private static final int[] scratchVec = new int[3];
  private static final int[] scratchBounds = new int[4];
  /**
   * Indexed by gameMode: the highest unlocked level and the best results score for each mode.
   */
  public static byte[] savedStages = new byte[5];
  public static int[] bestScores = new int[5];
  /**
   * Row of Main.strings[3] used as each mode's title on the loading screen.
   */
  private static final byte[] modeLabelIndex = { 31, 32, 33, 34, 35 };
  
  
  /**
   * Two values per mode, read at gameMode * 2, passed to drawFrame for the loading-screen icon. A
   * negative first value, as in modes 2 to 4, skips the icon.
   */
  private static final byte[] modeRowData = { 0, 0, 23, 1, -1, -1, -1, -1, -1, -1 };
  /**
   * Court type for each mode-3 level index; -1 picks one of 0 to 2 at random.
   */
  private static final byte[] modeOffsets = { -1, -1, -1, 0, 0 };
  private static short scoreGoal;
  /**
   * Bonus-stage time limit in frames, from stageTable.
   */
  private static short timeLimit;
  private static short initialShots;
  private static short hitScore;
  private static short bonusValue;
  /**
   * Six values: [0] the frames between shots (converted from milliseconds), [1] and [2] the launch
   * speed range, and [3] to [5] the launch position.
   */
  private static short[] stageParams;
  /**
   * Weighted spawn rows: weight, then x and z bounds read as pairs [1]/[3] and [2]/[4] by
   * pickWeighted.
   */
  private static short[][] spawnTable;
  private static short speedMultiplier;
  /**
   * Ring radius in world units. The ring centre's second coordinate is also taken as this value in
   * the hit and diagram maths.
   */
  private static short maxDistance;
  private static short barrelOriginX;
  private static short barrelOriginY;
  private static short ringCount;
  /**
   * Extra points for each ring band, innermost first.
   */
  private static short[] ringDamage;
  private static short pathCount;
  /**
   * Six launch arguments for each shot's ring, with the matching barrel in barrelPaths.
   */
  private static short[][] ringPaths;
  private static short[][] barrelPaths;
  private static short oilDrumCount;
  private static short speedFactor;
  private static short bonusExtra;
  private static short bonusBase;
  private static short bonusDecay;
  /**
   * x position of each of the three drum columns.
   */
  private static short[] drumOffsets;
  private static short dropX;
  private static short dropY;
  /**
   * Each row is a drum's starting z and its velZ.
   */
  private static short[][] drumSpawns;
  private static int defaultColor;
  private static int altColor;
  /**
   * Each row holds two corners (x1, z1, x2, z2) of a checkpoint rectangle, then its points.
   */
  private static short[][] checkpointPaths;
  private static short bonusPoints;
  private static int highlightColor;
  private static int lowlightColor;
  /**
   * [0] points for collecting a bonus; [2] to [4] the bonus bounds.
   */
  private static short[] bonusTable;
  /**
   * [0] to [2] the goal actor's position; [3] to [5] its bounds.
   */
  private static short[] playerStart;
  /**
   * One row per bonus stage: time limit in frames, then the number of bonuses. bonusPatterns holds
   * that stage's weighted position table.
   */
  private static short[][] stageTable;
  private static short[][][] bonusPatterns;
  
  public DrivingMinigame() {
    // Court type 1 feeds loadCourt and the team palettes; mode 3 may switch it per level.
    super.courtType = 1;
  }
  
  private static void clearLevelData() {
    // Drops every per-level table so each level loads its own. loadStep tests stageParams for
    // null, and modes that never load it rely on that.
    stageParams = null;
    spawnTable = (short[][])null;
    ringDamage = null;
    ringPaths = (short[][])null;
    barrelPaths = (short[][])null;
    drumOffsets = null;
    drumSpawns = (short[][])null;
    checkpointPaths = (short[][])null;
    bonusTable = null;
    playerStart = null;
    stageTable = (short[][])null;
    bonusPatterns = (short[][][])null;
  }
  
  public final void reloadSettings() {
    // frameCount 0 makes the next loadStep start loading from step 0.
    frameCount = 0;
    // Tears down in dependency order: canvas resources and sprites first, then level tables, then
    // the object pool, music and a garbage collection. After this a full loadStep pass is needed
    // again.
    release();
    tileRenderer = null;
    menuMap = null;
    Main.freeStringTable(3);
    TennisCanvas.homePlayer = null;
    TennisCanvas.ball = null;
    tapMarker = null;
    aimMarker = null;
    targetActor = null;
    barrierActor = null;
    checkpointActor = null;
    oilDrums = null;
    oilDrumHits = null;
    clearLevelData();
    Main.clearObjectPool();
    Main.playMusic(-1);
    Main.collectGarbage();
  }
  
  public final void resetCourt() {}
  
  public final void checkNetCord() {}
  
  @Override
  protected final void updateCameraTarget() {}
  
  public final void onBallHit(Player2 player) {
    player.resetMotion();
    // Stores the speed of the ball as it leaves the player, for the mode-1 speed bonus and drum
    // push.
    currentSpeed = Ball.magnitude3(((Ball)TennisCanvas.ball).velX, ((Ball)TennisCanvas.ball).velY, ((Ball)TennisCanvas.ball).velZ, 12);
  }
  
  /**
   * During play, a ball reaching bounceCount 2 without a hit shows the miss hint. In modes 2 and 4
   * this also ends the combo.
   */
  public final void onBallBounce(Ball actor, int x, int y, int z) {
    if (state2 != 0)
      return; 
    switch (gameMode) {
      case 0:
        // The miss hint appears only when the ball has bounced twice without touching the ring or
        // the barrel.
        if (actor.bounceCount == 2 && 
          !collisionFlag && 
          !barrierHit) {
          getActorBounds(scratchPos, targetActor);
          Main.showFloatingText(Main.strings[3][12], Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 0);
        } 
        break;
      case 2:
      case 4:
        if (!collisionFlag && actor.bounceCount == 2) {
          getActorBounds(scratchPos, checkpointActor);
          Main.showFloatingText(Main.strings[3][12], Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 0);
          comboCount = 0;
        } 
        break;
    } 
  }
  
  public final int loadStep() {
    // Loading runs one step per call. runLoadStep does the work for step frameCount and returns -1
    // only once that step is above 21, and only then is the session set up here.
    if (runLoadStep(frameCount) == -1) {
      state2 = 0;
      // First entry into level 0: the tutorial prompt uses duration -1, so it never times out, and
      // mode 1 waits for a key choice. Level 0 is set up here only; when loadStep passes again for
      // level 0 (after the prompt or tutorial, via state2 4) the drill from this pass is kept.
      if (currentLevel == 0 && firstRun) {
        firstRun = false;
        statusText = Main.strings[0][5];
        secondaryText = Main.strings[0][6];
        messageVisible = true;
        showMessage(Main.strings[3][37], -1, Main.smallFont, 0, 3, 104, 1);
        // Overrides the box colour that showMessage just set.
        messageBox[1] = 8355711;
        startMode(gameMode, currentLevel);
      } else {
        statusText = Main.strings[3][1];
        secondaryText = null;
        messageVisible = false;
        // Level title card, shown for 18 frames, numbered from 1.
        showMessage(String.valueOf(Main.strings[3][14]) + "  " + (currentLevel + 1), 18, Main.largeFont, 0, 3, 104, 0);
        if (currentLevel != 0)
          startMode(gameMode, currentLevel); 
      } 
      Main.releaseObject(tapMarker);
      tapMarker = Main.acquireSprite();
      Main.lockObject(tapMarker);
      if (gameMode == 0) {
        Main.releaseObject(aimMarker);
        aimMarker = Main.acquireSprite();
        Main.lockObject(aimMarker);
      } 
      // Modes 0 and 3 never load stageParams. For the others, frame 4 is painted into the court
      // image at the launch point.
      if (stageParams != null) {
        project(scratchPos, stageParams[3], 0, stageParams[5]);
        scaleToCourt(scratchPos);
        tileRenderer.drawFrame(TennisCanvas.courtGraphics, 4, 0, scratchPos[0], scratchPos[1], 0, 0, 0);
      } 
      return -1;
    } 
    frameCount++;
    // The loading screen draws with tileRenderer and strings[3], so they are loaded ahead of their
    // own steps. Steps 16 and 18 then skip the work.
    if (tileRenderer == null)
      runLoadStep(16); 
    if (Main.strings[3] == null)
      runLoadStep(18); 
    if (Main.repaintNeeded) {
      int iconX = modeRowData[gameMode << 1], iconY = modeRowData[(gameMode << 1) + 1];
      String title = Main.strings[0][20];
      String hint = Main.strings[0][9];
      String label = Main.strings[3][modeLabelIndex[gameMode]];
      Main.drawFrame(title, null, hint);
      Main.drawTextPage(label, true);
      if (iconX >= 0)
        tileRenderer.drawFrame(Main.graphics, iconX, iconY, 88, 130 + tileRenderer.elementHeight(0), 0, 0, 0); 
    } 
    Main.repaintNeeded = false;
    // Progress percent. For example, after the call that loads step 10, frameCount is 11 and this
    // returns 10 * 100 / 21 = 47.
    return (frameCount - 1) * 100 / 21;
  }
  
  public final void setStage(byte level) {
    Main.assertTrue((gameMode >= 0), "unavailable minigame selected!!");
    // Clamps to both the unlocked level and the last level. For example, unlockedStage 5 with
    // stageCount 5 gives 4.
    byte maxLevel = (byte)Math.min(unlockedStage, stageCount - 1);
    if (level > maxLevel) {
      currentLevel = maxLevel;
    } else {
      currentLevel = level;
    } 
    retryRequested = false;
    // A choice of level 0 arms the first-run tutorial prompt in loadStep.
    if (currentLevel == 0)
      firstRun = true; 
  }
  
  /**
   * Only a win of the highest unlocked level unlocks the next. unlockedStage can reach stageCount,
   * which setStage then clamps. The value is kept per mode in savedStages.
   */
  private static void updateTargets() {
    if (unlockedStage < stageCount && currentLevel == unlockedStage)
      unlockedStage++; 
    savedStages[gameMode] = unlockedStage;
  }
  
  public static void selectMode(byte mode) {
    // Values above 4 store mode 5 and leave stageCount unchanged; modes 0 to 4 all have five
    // levels.
    if (mode > 4) {
      gameMode = 5;
    } else {
      gameMode = mode;
    } 
    switch (mode) {
      case 0:
        stageCount = 5;
        break;
      case 1:
        stageCount = 5;
        break;
      case 2:
        stageCount = 5;
        break;
      case 3:
        stageCount = 5;
        break;
      case 4:
        stageCount = 5;
        break;
    } 
    if (!Main.careerMode)
      Main.syncRecord(false, 3); 
    // Progress for the chosen mode is read from savedStages after the record sync above.
    unlockedStage = savedStages[gameMode];
    Main.dialogDone = true;
  }
  
  public final void onActorCollision(Ball actor, Ball other, int[] pos) {
    // State 6 is the shot ball made by recycleActor. The second actor's state picks the case: 2
    // checkpoint, 3 oil drum, 4 ring, 5 barrel.
    if (actor.state == 6) {
      switch (other.state) {
        case 2: {
          actor.launched = false;
          if (actor.hits > 1)
            return; 
          // Only the ball's first contact scores. Points are the checkpoint row's column 4 plus
          // comboCount * bonusValue: 100 + 2 * 50 = 200 on the third checkpoint in a row. onBallBounce
          // and setTarget put comboCount back to 0.
          int points = checkpointPaths[checkpointIndex][4] + comboCount * bonusValue;
          score += points;
          getActorBounds(scratchPos, other);
          if (comboCount > 0) {
            Main.showFloatingText(String.valueOf(Main.strings[3][10]) + " " + comboCount, Main.scoreFont, 1, scratchPos[0], scratchPos[1], 11, 0);
            Main.showFloatingText(String.valueOf(points), Main.scoreFont, 0, scratchPos[0], scratchPos[1], 10, 8);
          } else {
            Main.showFloatingText((new StringBuffer("")).append(points).toString(), Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 0);
          } 
          comboCount++;
          activeColor = altColor;
          // Checkpoints cycle through the table. collisionFlag tells updateCheckpointDrill to swap in the
          // next checkpoint before the next shot.
          if (checkpointIndex < checkpointPaths.length - 1) {
            checkpointIndex++;
          } else {
            checkpointIndex = 0;
          } 
          collisionFlag = true;
          return;
        }
        case 3: {
          Ball self = actor;
          // No score when the ball has already hit more than once, has positive velZ, or the drum
          // is already in its stopped animation 7.
          if (self.hits > 1 || self.velZ > 0 || other.cursor.animation == 7) {
            self.launched = false;
            if (self.hits == 1)
              self.hits = 0; 
            return;
          } 
          // Finds the drum's column to count its hits; count stays 0 when the drum is not in
          // oilDrums.
          int count = 0;
          for (int index = 0; index < oilDrums.length; index++) {
            if (oilDrums[index] == other) {
              oilDrumHits[index]++;
              count = oilDrumHits[index];
              break;
            } 
          } 
          AnimatedSprite otherCursor = other.cursor;
          short hitPoints = hitScore;
          score += hitPoints;
          getActorBounds(scratchPos, other);
          // A shot at 18500 or more adds bonusExtra and stops the drum at once. For example,
          // hitScore 100 and bonusExtra 50 show 150.
          if (currentSpeed >= 18500) {
            int total = hitPoints + bonusExtra;
            score += bonusExtra;
            hitCount++;
            switch (count) {
              case 1:
              case 2:
                Main.showFloatingText(Main.strings[3][13], Main.scoreFont, 1, scratchPos[0], scratchPos[1], 10, 0);
                Main.showFloatingText(String.valueOf(total), Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 8);
                break;
              case 3:
                Main.showFloatingText(String.valueOf(total), Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 0);
                break;
            } 
            otherCursor.setAnimation(tileRenderer, 7, -1);
            other.velZ = 0;
          } else {
            Main.showFloatingText(String.valueOf(hitPoints), Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 0);
          } 
          // Pushes the drum back in z in proportion to the shot speed. For example, speed 15000
          // with speedFactor 20 moves it 300 units.
          int drain = currentSpeed * speedFactor / 1000;
          other.setPosZ(other.posZ - drain);
          if (count >= 3) {
            otherCursor.setAnimation(tileRenderer, 7, -1);
            other.velZ = 0;
          } 
          // Each hit moves the drum's look on one stage, from 5 to 22 to 23.
          switch (otherCursor.animation) {
            case 5:
              otherCursor.setAnimation(tileRenderer, 22, 0);
              break;
            case 22:
              otherCursor.setAnimation(tileRenderer, 23, 0);
              break;
          } 
          // Starts the tap marker where the ball is on screen.
          trackLimits(actor.screenPos[0], actor.screenPos[1]);
          return;
        }
        case 4: {
          collisionFlag = true;
          int zero = 0;
          // Distance from the ring centre (other.posX, maxDistance). A hit beyond the radius is
          // pulled onto the rim along the same direction.
          long dx = (pos[0] - other.posX);
          long dy = (pos[1] - maxDistance);
          int dist;
          if ((dist = Main.isqrtFixed(dx * dx + dy * dy, 13)) > maxDistance) {
            pos[0] = (int)(maxDistance * dx / dist) + other.posX;
            pos[1] = (int)(maxDistance * dy / dist) + maxDistance;
          } 
          // Bands have equal width. For example, maxDistance 600 with ringCount 5 gives 120 per
          // band, so a distance of 250 lands in band 2; a clamped rim hit of 600 is held to band
          // 4.
          ringIndex = dist / (maxDistance / ringCount);
          if (ringIndex > ringCount - 1)
            ringIndex = ringCount - 1; 
          short ringPoints = ringDamage[ringIndex];
          int points = hitScore + ringPoints;
          other.cursor.setAnimation(tileRenderer, 1, -1);
          aimMarker.setAnimation(tileRenderer, 25, -1);
          lastHitPos[0] = pos[0];
          lastHitPos[1] = pos[1];
          lastHitPos[2] = pos[2];
          score += points;
          getActorBounds(scratchPos, other);
          // The innermost band shows its own text; the others show a number counting down outward.
          // For example, band 2 of 5 shows 3.
          if (ringIndex == 0) {
            Main.showFloatingText(Main.strings[3][13], Main.scoreFont, 1, scratchPos[0], scratchPos[1], 13, 0);
          } else {
            Main.showFloatingText(String.valueOf(Main.strings[3][11]) + " " + (
                ringCount - ringIndex), Main.scoreFont, 1, scratchPos[0], scratchPos[1], 13, 0);
          } 
          Main.showFloatingText(String.valueOf(points), Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 8);
          // Relaunches the ring with identical start and end points and 0.
          int startX = other.posX;
          int startZ = other.posZ;
          other.launch(startX, startZ, startX, startZ, 0, false);
          trackLimits(actor.screenPos[0], actor.screenPos[1]);
          // Ring hits are the divisor for the average shot speed in judgeBounce.
          sampleCount++;
          return;
        }
        case 5:
          // Hitting the barrel shows the miss text here and sets barrierHit, so onBallBounce does
          // not show it again.
          trackLimits(actor.screenPos[0], actor.screenPos[1]);
          getActorBounds(scratchPos, other);
          Main.showFloatingText(Main.strings[3][12], Main.scoreFont, 0, scratchPos[0], scratchPos[1], 12, 0);
          barrierHit = true;
          break;
      } 
      return;
    } 
    // State 11 is a bonus from createBonus and state 0 the actor touching it. State 14 is the goal
    // actor from spawnBonuses.
    if (actor.state == 11) {
      if (other.state == 0) {
        int zero = 0;
        int bonusIndex = Main.findObject(bonusActors, actor, 0);
        int[] matchPos = Main.scratchA;
        getActorBounds(matchPos, actor);
        // Only the bonus at bonusStart can be collected. Touching any other one shows bonusPoints
        // as a hint and adds no score. This happens once, until updateBonusDrill clears bonusActive.
        if (bonusIndex != bonusStart) {
          if (bonusActive)
            return; 
          bonusActive = true;
          TennisCanvas.homePlayer.initDisplay();
          Main.clearKeys();
          short points = bonusPoints;
          selectedBonus = bonusIndex;
          Main.showFloatingText(String.valueOf(points), Main.scoreFont, 0, matchPos[0], matchPos[1] - 15, 12, 2);
          return;
        } 
        // Removing the bonus moves bonusStart on to the next. The goal actor only counts once none
        // remain.
        removeBonus(bonusIndex);
        if (Main.countNonNull(bonusActors) == 0)
          allBonusesHit = true; 
        short points = bonusTable[0];
        score += points;
        Main.showFloatingText(String.valueOf(points), Main.scoreFont, 0, matchPos[0], matchPos[1] - 15, 12, 2);
        return;
      } 
    } else if (actor.state == 14 && 
      other.state == 0 &&
      allBonusesHit) {
      // Touching the goal after all bonuses moves to the next stage without snapping the camera.
      // After the last stage the drill ends as passed.
      if (stageIndex < stageTable.length - 1) {
        spawnBonuses(++stageIndex, false);
        return;
      } 
      outcome = 0;
      return;
    } 
  }
  
  private int runLoadStep(int step) {
    if (SpriteFont.getVersion() < 3) {
      int[] offsets = { 50, 24, 32 };
      if (!Main.careerMode)
        Main.homeCharacter = 0; 
    } 
    // Only even steps from 4 to 20 load something. Step 2, step 0 and odd steps fall to default
    // and just collect garbage.
    switch (step) {
      case 2:
        break;
      case 4:
        super.createSheets();
        loadCourt(super.courtType, 3);
        break;
      case 6:
        Main.openResource("/s1", true);
        homeSheets[0].load(Main.readResource(7, false, null), 0);
        Main.closeResource();
        homeSheets[0].setPalette(TennisCanvas.getTeamPalette(Main.homeCharacter, super.courtType), -1, null);
        break;
      case 8:
        if (gameMode == 3 && gameMode == 5)
          break; 
        Main.openResource("/s2", true);
        homeSheets[1].load(Main.readResource(0, false, null), 0);
        Main.closeResource();
        homeSheets[1].setPalette(TennisCanvas.getTeamPalette(Main.homeCharacter, super.courtType), -1, null);
        break;
      case 10:
        Main.openResource("/s0", true);
        umpireSprite.load(Main.readResource(2, false, null), 0);
        Main.closeResource();
        break;
      case 12:
        Main.openResource("/s0", true);
        menuMap = new SpriteFont();
        menuMap.load(Main.readResource(3, false, null), 0);
        Main.closeResource();
        Main.closeEntry(3);
        menuMap.selectPalette(super.courtType);
        break;
      case 14:
        Main.openResource("/s0", true);
        shadowSprite.load(Main.readResource(4, false, null), 0);
        Main.closeEntry(4);
        Main.closeResource();
        Main.closeResource();
        break;
      case 16:
        // Skips work when loadStep already forced this step early.
        if (tileRenderer == null) {
          tileRenderer = new SpriteFont();
          Main.openResource("/s6", true);
          tileRenderer.load(Main.readResource(0, false, null), 0);
          Main.closeResource();
        } 
        break;
      case 18:
        if (Main.strings[3] == null) {
          Main.openResource("/s6", true);
          Main.loadStrings(3, Main.readResource(1, false, null), Main.readResource(2, false, null));
          Main.closeResource();
        } 
        if (Main.strings[2] == null) {
          Main.openResource("/d1", false);
          Main.loadStrings(2, Main.readResource(3, false, null), Main.readResource(4, false, null));
          Main.closeResource();
        } 
        break;
      case 20:
        Main.loadSounds();
        break;
      default:
        Main.collectGarbage();
        break;
    } 
    // Steps above 21 end loading and drop the menu background. Before that the caller gets the
    // next step number.
    if (step > 21) {
      Main.menuBackground = null;
      return -1;
    } 
    step++;
    return step;
  }
  
  public final void startRally() {
    TennisCanvas.homePlayer.onServeLaunched();
    ((Ball)TennisCanvas.ball).clearMark();
    Main.addObject(this.balls, TennisCanvas.ball);
    this.phase = 2;
    this.currentSpeed = Ball.magnitude3(((Ball)TennisCanvas.ball).velX, ((Ball)TennisCanvas.ball).velY, ((Ball)TennisCanvas.ball).velZ, 12);
    // Stores speed in the same units drawShotSpeed shows. For example, speed 20000 adds 72, as
    // 20000 / 1000 * 36 / 10 also gives 72.
    this.accumulatedDistance += this.currentSpeed * 36 / 10000;
    onBallHit(TennisCanvas.homePlayer);
    afterShot(TennisCanvas.homePlayer);
  }
  
  public final void afterShot(Player2 player) {
    TennisCanvas.analyzeShot();
    TennisCanvas.homePlayer.prepareReturn(); 
  }
  
  private void swapEnds() {
    // Draws one game frame: background, then targets, then balls and the menuMap overlay, then
    // player and HUD.
    drawBackImage();
    if (gameMode != 3) {
      // The ball's depth sets layering. At posZ up to 18300 the balls are drawn before the menuMap
      // overlay; beyond it, after.
      if (((Ball)TennisCanvas.ball).posZ <= 18300) {
        if (gameMode == 0) {
          updateBoundaryGuide();
          if (barrierActor != null)
            barrierActor.updateMarker(); 
        } else if (gameMode == 1) {
          for (int i = 0; i < oilDrums.length; i++) {
            if (oilDrums[i] != null)
              oilDrums[i].updateMarker(); 
          } 
        } 
        if (gameMode == 4 || gameMode == 2)
          updateTarget(); 
        nextServe();
        flagMiss();
      } else {
        if (gameMode == 0) {
          updateBoundaryGuide();
          if (barrierActor != null)
            barrierActor.updateMarker(); 
        } 
        if (gameMode == 1)
          for (int i = 0; i < oilDrums.length; i++) {
            if (oilDrums[i] != null)
              oilDrums[i].updateMarker(); 
          }  
        if (gameMode == 2 || gameMode == 4)
          updateTarget(); 
        flagMiss();
        nextServe();
      } 
      TennisCanvas.ball.updatePending();
    } else {
      // Mode 3 draws only the overlay, the goal box with its countdown, and the remaining bonuses.
      flagMiss();
      drawTimer();
      renderFrame();
    } 
    TennisCanvas.homePlayer.renderOrbit();
    TennisCanvas.homePlayer.drawTrail();
    drawHud();
  }
  
  private void beginTutorial() {
    // The first step is shown in mode 2 for 1000 frames. Each confirm key then calls checkFault
    // for the next page.
    showMessage(Main.strings[3][this.tutorialSteps[0]], 1000, Main.smallFont, 0, 6, 104, 2);
    this.messageBox[1] = 0;
    this.tutorialStep = -1;
    checkFault();
  }
  
  private void checkFault() {
    // Moves to the next page and sizes the box to its lines. The last page gets a different
    // soft-key label; past the end, mode 3 closes the overlay.
    this.tutorialStep++;
    if (this.tutorialSteps.length > this.tutorialStep) {
      this.message = Main.strings[3][this.tutorialSteps[this.tutorialStep]];
      this.messageBox[0] = Main.countLines(this.message) * Main.smallFont.lineHeight();
      this.messageVisible = true;
      this.secondaryText = null;
      this.statusText = Main.strings[0][3];
      if (this.tutorialSteps.length - 1 == this.tutorialStep)
        this.statusText = Main.strings[0][4]; 
    } else {
      this.messageParams[3] = 3;
    } 
  }
  
  private void nextServe() {
    // The current ball is drawn only while it is in the actor list, since prepareServe takes it
    // out between shots.
    if (Main.findObject(this.balls, TennisCanvas.ball, 0) >= 0) {
      ((Ball)TennisCanvas.ball).renderOrbit();
      ((Ball)TennisCanvas.ball).updateMarker();
      TennisCanvas.ball.renderShadow();
    } 
    // Draws the other shot balls still in flight and retires any older than 72 ticks, the same age
    // at which recycleActor reuses one.
    for (int i = 0; i < 12; i++) {
      Ball actor;
      if ((actor = this.balls[i]) != null && (actor.state == 6 || actor.state == 10) && actor != TennisCanvas.ball) {
        actor.renderOrbit();
        actor.updateMarker();
        actor.renderShadow();
        if (actor.ticks > 72)
          Main.removeObject(this.balls, actor); 
      } 
    } 
  }
  
  @Override
  public final int update() {
    // 36 is returned on most frames; other values come from the results keys, the pause menu or an
    // unknown mode.
    int result = 36;
    if (state2 == 0) {
      // During play either of two key bits sets the outcome at once, 0 or 1.
      if ((Main.keysPressed & 0x80000) != 0) {
        outcome = 0;
      } else if ((Main.keysPressed & 0x40000) != 0) {
        outcome = 1;
      } 
    } 
    switch (state2) {
      case 0:
        if (!Main.dialogDone)
          break; 
        // retryRequested set by the prompt starts the tutorial; beginTutorial moves state2 to 1,
        // so this runs once.
        if (retryRequested) {
          statusText = Main.strings[0][3];
          secondaryText = null;
          messageVisible = true;
          beginTutorial();
        } else if (outcome != -1) {
          TennisCanvas.homePlayer.setReaction(-1, 0);
          TennisCanvas.homePlayer.initDisplay();
          Main.clearKeys();
          endTime = Main.frameCount;
          state2 = 3;
          Main.repaintNeeded = true;
          targetScore = judgeBounce();
          pendingScore = targetScore;
          scoreStep = 100;
          return 36;
        } 
        scrollCamera();
        updateObjects();
        switch (gameMode) {
          case 0:
            updateRingDrill();
            break;
          case 1:
            updateDrumDrill();
            break;
          case 2:
          case 4:
            updateCheckpointDrill();
            break;
          case 3:
            updateBonusDrill();
            break;
          default:
            result = 5;
            break;
        } 
        // Shows the pass or fail message. The next frame in state 0 after it closes moves on to
        // the results.
        if (outcome == 0) {
          showMessage(Main.strings[3][15], 36, Main.menuFont, 0, 3, 104, 0);
          TennisCanvas.homePlayer.initDisplay();
          Main.clearKeys();
        } else if (outcome == 1) {
          showMessage(Main.strings[3][25], 36, Main.menuFont, 0, 3, 104, 0);
          TennisCanvas.homePlayer.initDisplay();
          Main.clearKeys();
        } 
        if ((Main.keysPressed & 0x10000) != 0 || Main.pauseRequested()) {
          pauseDrill();
          break;
        } 
        break;
      // State 1 draws the game once behind the overlay, then moves on into state 2.
      case 1:
        swapEnds();
        this.state2 = 2;
        // falls through to show the message
      case 2:
        // A repaint request sends the overlay back to state 1, which redraws the game behind it.
        if (Main.repaintNeeded)
          state2 = 1; 
        result = updateOverlay();
        break;
      case 3:
        // In career mode the results screen is skipped: progress and training are applied and the
        // drill closes itself.
        if (Main.careerMode) {
          if (outcome == 0)
            updateTargets(); 
          Main.applyTraining(gameMode, currentLevel);
          Main.addPlayTime(250);
          reloadSettings();
          return 23;
        } 
        if (Main.repaintNeeded && outcome == 1) {
          String headerText = Main.strings[0][2];
          String footerText = Main.strings[0][10];
          String titleText = Main.strings[3][25];
          String detailText = Main.strings[3][26];
          Main.drawFrame("", headerText, footerText);
          Main.graphics.setColor(6052956);
          int titleWidth = Main.largeFont.stringWidth(titleText);
          Main.graphics.fillRect(176 - titleWidth - 14 >> 1, 61, titleWidth + 14, 18);
          Main.largeFont.selectPalette(0);
          Main.largeFont.drawString(Main.graphics, titleText, 88, 70, 3);
          Main.graphics.fillRect(41, 103, 96, 23);
          Main.menuFont.drawWrapped(Main.graphics, detailText, 88, 114, 17);
        } else if (outcome == 0) {
          showHint();
        } 
        // Exit key: the win is recorded, the record synced outside career mode, and everything
        // freed before screen 29 is requested.
        if ((Main.keysPressed & 0x8000) != 0) {
          result = 8;
          Main.requestScreen(29);
          if (outcome == 0)
            updateTargets(); 
          if (!Main.careerMode)
            Main.syncRecord(true, 3); 
          reloadSettings();
          break;
        } 
        // Continue keys: a win unlocks and selects the next level, a loss reselects the same one,
        // and 35 is returned.
        if ((Main.keysPressed & 0x14020) != 0) {
          result = 35;
          if (outcome == 0) {
            updateTargets();
            setStage((byte)(currentLevel + 1));
          } else if (outcome == 1) {
            setStage(currentLevel);
          } 
          if (!Main.careerMode)
            Main.syncRecord(true, 3); 
        } 
        break;
      case 4:
        if (Main.dialogDone)
          loadStep(); 
        break;
    } 
    // During play and restart, the frame, the tap marker and floating texts are drawn after the
    // logic.
    if (state2 == 0 || state2 == 4) {
      swapEnds();
      if (tapMarker != null && tapMarker.source != null && !tapMarker.ended)
        tapMarker.drawAndStep(pendingTapX, pendingTapY, 0, 0, 0); 
      Main.drawFloatingText();
    } 
    // While a dialog is open, the message box is redrawn in every state but 2.
    if (!Main.dialogDone && state2 != 2)
      Main.drawBox(
          this.messageParams[1] - (this.messageBox[0] >> 1), 
          this.messageBox[0], this.messageBox[2], this.messageBox[1], 
          this.messageSticky); 
    if (state2 != 3)
      Main.setSoftKeys(secondaryText, statusText, messageVisible); 
    return result;
  }
  
  private static int pickWeighted(int[] out, short[][] table, boolean random) {
    // Picks a row by cumulative weight. For example, weights 30, 50, 20 with roll 65 give sums 30
    // then 80, so row 1. With weights totalling at least 100, every roll from 1 to 100 lands on a
    // row.
    int roll = Main.random(1, 100);
    int sum = 0;
    int index;
    for (index = 0; index < table.length; index++) {
      sum += table[index][0];
      if (roll <= sum) {
        break;
      }
    } 
    if (random) {
      // The random pick is uniform inside the row's box; otherwise the box centre is used. The
      // addition runs before the shift, so 100 and 300 give 200.
      out[0] = Main.random(table[index][1], table[index][3]);
      out[1] = 0;
      out[2] = Main.random(table[index][2], table[index][4]);
    } else {
      out[0] = table[index][1] + table[index][3] >> 1;
      out[1] = 0;
      out[2] = table[index][2] + table[index][4] >> 1;
    } 
    return index;
  }
  
  /**
   * Places the ball at the stage launch point and aims it at pos with a random speed from the
   * stage range. computeAim writes the velocity into scratchBounds.
   */
  private void spawnTarget(int[] pos, boolean resetCamera) {
    ((Ball)TennisCanvas.ball).setPosX(stageParams[3]);
    ((Ball)TennisCanvas.ball).setPosY(stageParams[4]);
    ((Ball)TennisCanvas.ball).setPosZ(stageParams[5]);
    int speed = Main.random(stageParams[1], stageParams[2]);
    TennisCanvas.ball.computeAim(scratchBounds, pos, speed);
    ((Ball)TennisCanvas.ball).velX = scratchBounds[0];
    ((Ball)TennisCanvas.ball).velY = scratchBounds[1];
    ((Ball)TennisCanvas.ball).velZ = scratchBounds[2];
    if (resetCamera) {
      TennisCanvas.homePlayer.setReaction(-1, 0);
      afterShot(TennisCanvas.homePlayer);
      resetCamera();
    } 
    TennisCanvas.ball.clearMark();
    TennisCanvas.ball.bounceCount = 0;
    ((Ball)TennisCanvas.ball).hits = 0;
    Main.addObject(this.balls, TennisCanvas.ball);
    // Starts the interval that updateCheckpointDrill and updateDrumDrill wait out before the next
    // shot.
    checkpointTime = Main.frameCount;
  }
  
  private static void drawHeaderBox(int x, int y, int w, int h) {
    Main.graphics.setColor(10003877);
    Main.graphics.drawLine(x, y, x + w - 1, y);
    Main.graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    Main.graphics.setColor(1613039);
    Main.graphics.fillRect(x, y + 1, w, h - 2);
  }
  
  /**
   * Draws a titled panel at x 28 and width 120 and returns the y just below it. A row with an
   * empty value centres its label at x 88. Otherwise label and value are centred as a pair on the
   * 176-pixel width, with gap added after the label. For example, widths 40 and 20 put the label
   * at 58 and the value at 102.
   */
  private int drawTable(int top, int gap, String title, int titleStyle, String[] labels, int[] labelStyles, String[] values, int[] valueStyles) {
    int startY = top;
    int headerHeight = Main.menuFont.elementHeight(0) + 6;
    int titleY = top + (headerHeight >> 1);
    drawHeaderBox(28, top, 120, headerHeight);
    Main.menuFont.selectPalette(titleStyle);
    Main.menuFont.drawString(Main.graphics, title, 88, titleY, 3);
    int rowY = startY + headerHeight;
    int rowHeight = Main.menuFont.elementHeight(0) - 1;
    Main.graphics.setColor(6052956);
    Main.graphics.fillRect(28, rowY, 120, (6 + rowHeight) * labels.length + 4);
    for (int row = 0; row < labels.length; row++) {
      int labelWidth = Main.menuFont.stringWidth(labels[row]);
      int valueWidth = Main.menuFont.stringWidth(values[row]);
      rowY += 6;
      int textY = rowY + (rowHeight >> 1);
      if (valueWidth == 0) {
        Main.menuFont.selectPalette(labelStyles[row]);
        Main.menuFont.drawString(Main.graphics, labels[row], 88, textY, 3);
      } else {
        int labelX;
        int valueX = (labelX = 176 - labelWidth - valueWidth >> 1) + labelWidth + gap;
        Main.menuFont.selectPalette(labelStyles[row]);
        Main.menuFont.drawString(Main.graphics, labels[row], labelX, textY, 6);
        Main.menuFont.selectPalette(valueStyles[row]);
        Main.menuFont.drawString(Main.graphics, values[row], valueX, textY, 6);
      } 
      // Moves rowY to the bottom of the row just drawn; the next row adds its 6-pixel gap.
      rowY = textY + (rowHeight - (rowHeight >> 1));
    } 
    return rowY + 4;
  }
  
  private int sideOfCurrent() {
    // Floors at 0. For example, target 450 with step 100 shows 100, 200, 300, 400, then 450 on the
    // fifth call.
    if (pendingScore < scoreStep) {
      pendingScore = 0;
    } else {
      pendingScore -= scoreStep;
    } 
    return pendingScore;
  }
  
  private int judgeBounce() {
    switch (gameMode) {
      case 0:
        // Mode 0 adds the average shot speed times speedMultiplier. With no ring hits the average
        // is 0 rather than a divide by zero.
        int average = sampleCount > 0 ? accumulatedDistance / sampleCount : 0;
        int bonus = average * speedMultiplier;
        return score + bonus;
      case 1:
        // Mode 1 adds a time bonus that falls by bonusDecay per whole second (frames / 12) and
        // stops at 0. For example, 1000 - 10 * 30 s = 700.
        int elapsed = (endTime - startTime) * 1000 / 12 / 1000;
        int remaining;
        if ((remaining = bonusBase - bonusDecay * elapsed) < 0)
          remaining = 0; 
        return score + remaining;
    } 
    // Modes 2 to 4 get no bonus here; showHint sets their targetScore to the score.
    return 0;
  }
  
  private void showHint() {
    int firstBottom, secondBottom, thirdBottom, offset = 0;
    String newline = "\n";
    String titleText = Main.strings[3][15];
    String headerText = Main.strings[0][2];
    String footerText = Main.strings[0][10];
    String hintText = Main.strings[3][16];
    String levelLabel = Main.strings[3][14];
    String blankText = Main.strings[3][21];
    Main.largeFont.selectPalette(0);
    Main.drawFrame(titleText, headerText, footerText);
    switch (gameMode) {
      case 0:
        firstBottom = drawTable(23, 4, Main.strings[3][19], 0, 
            new String[] { String.valueOf(score)  + "" }, new int[] { 1 }, new String[] { blankText }, new int[] { 0 });
        int average = sampleCount > 0 ? accumulatedDistance / sampleCount : 0;
        int bonus = average * speedMultiplier;
        secondBottom = drawTable(firstBottom + 7, 4, Main.strings[3][23], 0, 
            new String[] { String.valueOf(average) + "", "+" + bonus }, new int[] { 1, 1 }, new String[] { "KM/H", blankText }, new int[] { 0, 0 });
        // Each call to sideOfCurrent moves the count-up one step, so this value rises on each
        // repaint.
        thirdBottom = drawTable(secondBottom + 7, 4, Main.strings[3][18], 0, 
            new String[] { String.valueOf(targetScore - sideOfCurrent())  + "" }, new int[] { 1 }, new String[] { blankText }, new int[] { 0 });
        thirdBottom += 7;
        // updateTargets has not yet raised unlockedStage here, and shown level numbers are
        // 1-based, so the next level reads as unlockedStage + 2. A win of the highest unlocked
        // level below 4 unlocks a further one.
        if (currentLevel == unlockedStage && unlockedStage < 4) {
          Main.menuFont.selectPalette(0);
          Main.graphics.setColor(6052956);
          Main.graphics.fillRect(10, 150, 157, 25);
          Main.menuFont.drawWrapped(Main.graphics, 
              String.valueOf(levelLabel) + " " + (unlockedStage + 2) + newline + hintText, 88, thirdBottom + 20, 17);
        } 
        break;
      case 1:
        firstBottom = drawTable(23, 4, Main.strings[3][19], 0, 
            new String[] { String.valueOf(score)  + "" }, new int[] { 1 }, new String[] { blankText }, new int[] { 0 });
        int elapsed = (endTime - startTime) * 1000 / 12 / 1000;
        int remaining;
        if ((remaining = bonusBase - bonusDecay * elapsed) < 0)
          remaining = 0; 
        // Shows the elapsed time as minutes and seconds, split across the label and value columns.
        String minutes = Main.padNumber(elapsed / 60, 2);
        String seconds = Main.padNumber(elapsed % 60, 2);
        secondBottom = drawTable(firstBottom + 7, 4, Main.strings[3][22], 0, 
            new String[] { String.valueOf(minutes) + " : ", String.valueOf(remaining)  + "" }, new int[] { 1, 1 }, new String[] { seconds, blankText }, new int[] { 1, 0 });
        thirdBottom = drawTable(secondBottom + 7, 4, Main.strings[3][18], 0, 
            new String[] { "" + (targetScore - sideOfCurrent()) }, new int[] { 1 }, new String[] { blankText }, new int[] { 1 });
        thirdBottom += 7;
        if (currentLevel == unlockedStage && unlockedStage < 4) {
          Main.menuFont.selectPalette(0);
          Main.graphics.setColor(6052956);
          Main.graphics.fillRect(10, 150, 157, 25);
          Main.menuFont.drawWrapped(Main.graphics, 
              String.valueOf(levelLabel) + " " + (unlockedStage + 2) + newline + hintText, 88, thirdBottom + 20, 17);
        } 
        break;
      case 2:
      case 3:
      case 4:
        String title = Main.strings[3][17];
        Main.graphics.setColor(6052956);
        int titleWidth = Main.largeFont.stringWidth(title);
        Main.graphics.fillRect(176 - titleWidth - 14 >> 1, 61, titleWidth + 14, 18);
        Main.largeFont.drawString(Main.graphics, title, 88, 70, 3);
        if (currentLevel == unlockedStage && unlockedStage < 4) {
          Main.graphics.fillRect(14, 96, 147, 47);
          Main.menuFont.drawWrapped(Main.graphics, 
              String.valueOf(levelLabel) + " " + (unlockedStage + 2) + newline + hintText, 88, 114, 17);
        } 
        targetScore = score;
        break;
    } 
    // Keeps the best results score for each mode.
    if (bestScores[gameMode] < targetScore)
      bestScores[gameMode] = targetScore; 
  }
  
  private void updateBonusDrill() {
    // The stage timer starts on the first key press. Until then the player can move but no time
    // runs.
    if (this.pauseStartTime == -1) {
      if (Main.keysPressed == 0) {
        flagShot(false);
        return;
      } 
      this.pauseStartTime = Main.frameCount;
    } 
    int remaining;
    // On timeout the bonuses still left are removed and the stage rebuilt, which stops the timer
    // until the next key press. Timeouts 1 to 3 announce themselves; the fourth (count 4 > 3)
    // fails the drill.
    if ((remaining = timeLimit - (Main.frameCount - this.pauseStartTime)) <= 0) {
      for (int i = bonusStart; i < this.bonusActors.length; i++)
        removeBonus(i); 
      spawnBonuses(this.stageIndex, true);
      String title = Main.strings[3][28];
      if (this.announcementCount <= 2)
        showMessage(title, 36, Main.menuFont, 0, 3, 104, 0); 
      this.announcementCount++;
      if (this.announcementCount > 3)
        this.outcome = 1; 
    } else {
      flagShot(false);
    } 
    // Once the player no longer overlaps the wrongly touched bonus, the mark clears so the hint
    // can show again.
    if (this.bonusActive && this.selectedBonus >= 0 && 
      !TennisCanvas.homePlayer.intersects(null, 1, this.bonusActors[this.selectedBonus].posX, this.bonusActors[this.selectedBonus].posY, this.bonusActors[this.selectedBonus].posZ, this.bonusActors[this.selectedBonus].halfWidth, this.bonusActors[this.selectedBonus].halfHeight)) {
      this.bonusActive = false;
      this.comboCount = 0;
      this.selectedBonus = -1;
    } 
  }
  
  private void updateCheckpointDrill() {
    // Between shots the player keeps control until the stage interval has passed since the last
    // launch.
    if (checkpointTime != -1 && 
      Main.frameCount - checkpointTime < stageParams[0]) {
      flagShot(true);
      return;
    } 
    // When the shots are used up, the score decides the outcome.
    if (shotsLeft <= 0) {
      if (score < scoreGoal) {
        outcome = 1;
        return;
      } 
      outcome = 0;
      return;
    } 
    // A hit moved checkpointIndex on already; the old checkpoint is swapped for that row here.
    if (collisionFlag) {
      removeCheckpoint();
      setCheckpoint(createCheckpoint(checkpointIndex));
    } 
    // A fresh or recycled ball with the checkpoint as its only collider is aimed at a weighted
    // spawn point, and one shot is used.
    TennisCanvas.ball = recycleActor();
    Main.addObject(TennisCanvas.ball.others, this.checkpointActor);
    pickWeighted(scratchVec, spawnTable, true);
    spawnTarget(scratchVec, true);
    shotsLeft--;
  }
  
  private void updateRingDrill() {
    switch (phase) {
      case 0:
        prepareServe(TennisCanvas.homePlayer);
        this.phase = 1;
        return;
      case 1:
        handleHomeInput();
        return;
      case 2:
        // A shot ends after four bounces. Only a ring hit moves to the next ring and barrel row
        // and switches serve side; a miss keeps the same ring.
        if (TennisCanvas.ball.bounceCount >= 4) {
          if (collisionFlag) {
            shotIndex++;
            TennisCanvas.homePlayer.deuceSide = !TennisCanvas.homePlayer.deuceSide;
            removeTarget();
            setTarget(createRing(shotIndex));
            removeBarrier();
            setBarrier(createBarrel(shotIndex));
          } 
          // Shots count down here, not at launch. Reaching 0 decides the outcome on score.
          if (--shotsLeft <= 0) {
            if (score < scoreGoal) {
              outcome = 1;
              return;
            } 
            outcome = 0;
            return;
          } 
          phase = 0;
          return;
        } 
        flagShot(false);
        break;
      default:
        break;
    } 
  }
  
  private void updateDrumDrill() {
    // Animation endings drive each drum: 6 moves to 5, 26 moves to 7, and 7 either retires the
    // drum or, past z 18300, plays 27, whose end fails the drill.
    for (int i = 0; i < oilDrums.length; i++) {
      if (oilDrums[i] != null) {
        AnimatedSprite anim;
        if ((anim = oilDrums[i].cursor).ended) {
          switch (anim.animation) {
            case 6:
              anim.setAnimation(tileRenderer, 5, 0);
              break;
            case 7:
              // A stopped drum short of z 18300 counts as cleared. Clearing all wins, and a
              // replacement spawns while more remain than are on the field.
              if (outcome == -1 && 
                oilDrums[i].posZ < 18300) {
                removeOilDrum(oilDrums[i]);
                drumsLeft--;
                if (drumsLeft <= 0) {
                  outcome = 0;
                  break;
                } 
                if (drumsLeft > Main.countNonNull(oilDrums)) {
                  int slot = Main.random(0, drumSpawns.length - 1);
                  addOilDrum(createDrum(slot), slot, -1);
                } 
                break;
              } 
              if (outcome != -1) {
                removeOilDrum(oilDrums[i]);
                break;
              } 
              if (oilDrums[i].posZ >= 18300) {
                oilDrums[i].setPosX(9085);
                anim.setAnimation(tileRenderer, 27, -1);
              } 
              break;
            case 26:
              anim.setAnimation(tileRenderer, 7, -1);
              oilDrums[i].velZ = 0;
              break;
            case 27:
              outcome = 1;
              break;
          } 
          continue;
        } 
        // A drum reaching z 18300 stops and plays 26. That leads through 7 to 27 and a failed
        // drill.
        if (oilDrums[i].posZ >= 18300 && oilDrums[i].velZ != 0) {
          anim.setAnimation(tileRenderer, 26, -1);
          oilDrums[i].velZ = 0;
          continue;
        } 
        // Halves the drum's speed on the frame it crosses z 15100.
        if (oilDrums[i].posZ >= 15100 && oilDrums[i].prevZ < 15100)
          oilDrums[i].velZ = oilDrums[i].velZ >> 1; 
      } 
    } 
    if (checkpointTime != -1 && 
      Main.frameCount - checkpointTime < stageParams[0]) {
      flagShot(true);
      return;
    } 
    // Each shot ball gets every live drum as a collider.
    TennisCanvas.ball = recycleActor();
    for (int i = 0; i < oilDrums.length; i++) {
      if (oilDrums[i] != null)
        Main.addObject(TennisCanvas.ball.others, oilDrums[i]); 
    } 
    pickWeighted(scratchVec, spawnTable, true);
    spawnTarget(scratchVec, true);
  }
  
  private void flagShot(boolean resetPlayer) {
    if (resetPlayer) {
      // The player's state picks the handling: route side from presses, bonus check, or normal
      // movement from the direction keys.
      if (TennisCanvas.homePlayer.phase == 6 && (TennisCanvas.homePlayer.routeState == 1 || TennisCanvas.homePlayer.routeState == 2)) {
        TennisCanvas.homePlayer.setSide(TennisCanvas.zoneFromPresses());
      } else if (TennisCanvas.homePlayer.phase == 4) {
        TennisCanvas.homePlayer.bonusFrame = TennisCanvas.homePlayer.lastFrame;
        TennisCanvas.homePlayer.checkBonus();
      } else {
        TennisCanvas.homePlayer.setActionMode(TennisCanvas.directionFromKeys(), false);
        // In mode 4 the player is held at z 21500 or less.
        if (gameMode == 4 && ((Ball)TennisCanvas.homePlayer).posZ >= 21500)
          TennisCanvas.homePlayer.setPosZ(21500); 
      } 
      if (((Ball)TennisCanvas.ball).velZ != 0)
        TennisCanvas.homePlayer.updateRoute(); 
    } else {
      TennisCanvas.homePlayer.setActionMode(TennisCanvas.directionFromKeys(), false);
    } 
  }
  
  private static void drawShotSpeed(int value) {
    Graphics screen;
    (screen = TennisCanvas.courtGraphics).setColor(59, 147, 107);
    screen.fillRect(54, 33, 17, 7);
    // Converts speed to display units. For example, 20000 shows 072.
    Main.digitFont.drawString(screen, Main.padNumber(value / 1000 * 36 / 10, 3), 53, 33, 0);
  }
  
  private static void drawTime(int value) {
    int elapsed;
    // Frames to minutes and seconds at 12 frames per second. For example, 900 frames show 01:15.
    int minutes = (elapsed = value * 1000 / 12 / 1000) / 60;
    int seconds = elapsed % 60;
    Graphics screen;
    (screen = TennisCanvas.courtGraphics).setColor(89, 105, 102);
    screen.fillRect(187, 40, 7, 6);
    Main.clockFont.drawString(screen, Main.padNumber(minutes, 2), 187, 40, 0);
    screen.fillRect(197, 40, 7, 6);
    Main.clockFont.drawString(screen, Main.padNumber(seconds, 2), 197, 40, 0);
  }
  
  private void drawHud() {
    // Modes 0, 2 and 4 show score, goal and shots, with the label picked by whether more than one
    // shot is left. Mode 1 shows the drums left.
    if (state2 == 0)
      switch (gameMode) {
        case 0:
        case 2:
        case 4:
          Main.graphics.setColor(16777215);
          Main.graphics.fillRect(1, 2, 174, 14);
          Main.graphics.setColor(4737096);
          Main.graphics.fillRect(2, 3, 172, 12);
          Main.largeFont.selectPalette(1);
          Main.largeFont.drawString(Main.graphics, String.valueOf(score), 52, 4, 24);
          Main.largeFont.selectPalette(0);
          Main.largeFont.drawString(Main.graphics, new StringBuffer("/")
              .append(scoreGoal).toString(), 53, 4, 20);
          Main.largeFont.selectPalette(1);
          Main.largeFont.drawString(Main.graphics, String.valueOf(shotsLeft), 124, 4, 24);
          Main.largeFont.selectPalette(0);
          if (shotsLeft > 1) {
            Main.largeFont.drawString(Main.graphics, Main.strings[3][6], 124, 4, 20);
            break;
          } 
          Main.largeFont.drawString(Main.graphics, Main.strings[3][7], 124, 4, 20);
          break;
        case 1:
          Main.graphics.setColor(16777215);
          Main.graphics.fillRect(23, 2, 132, 14);
          Main.graphics.setColor(4737096);
          Main.graphics.fillRect(24, 3, 130, 12);
          Main.largeFont.selectPalette(1);
          if (drumsLeft > 1) {
            Main.largeFont.drawString(Main.graphics, 
                String.valueOf(drumsLeft) + " " + Main.strings[3][8], 91, 4, 17);
          } else {
            Main.largeFont.drawString(Main.graphics, 
                String.valueOf(drumsLeft) + " " + Main.strings[3][9], 91, 4, 17);
          } 
          Main.largeFont.selectPalette(0);
          break;
      }  
  }
  
  private void getActorBounds(int[] out, Ball actor) {
    // planeMask 4 to 32 raise the point by a quarter of halfWidth before projection.
    switch (actor.planeMask) {
      case 1:
      case 2:
        scratchVec[0] = actor.posX;
        scratchVec[1] = actor.posY;
        scratchVec[2] = actor.posZ;
        break;
      case 4:
      case 8:
      case 16:
      case 32:
        scratchVec[0] = actor.posX;
        scratchVec[1] = actor.posY + (actor.halfWidth >> 1);
        scratchVec[2] = actor.posZ;
        break;
    } 
    project(out, scratchVec[0], scratchVec[1], scratchVec[2]);
    scaleToCourt(out);
  }
  
  private void drawBackImage() {
    if (backImage != null)
      Main.graphics.drawImage(backImage, -TennisCanvas.homeX, -TennisCanvas.homeY, 0); 
  }
  
  private void flagMiss() {
    // Fixed court point turned into view coordinates, where menuMap frame 0 is drawn.
    scratchPos[0] = 129;
    scratchPos[1] = 141;
    TennisCanvas.toView(scratchPos);
    menuMap.drawFrame(Main.graphics, 0, 0, scratchPos[0], scratchPos[1], 0, 0, 0);
  }
  
  private void trackLimits(int x, int y) {
    tapMarker.setAnimation(tileRenderer, 8, -1);
    pendingTapX = x;
    pendingTapY = y;
  }
  
  private void checkReturn() {
    // Draws ringCount discs shrinking by 58 / ringCount pixels around (88, 104), then a dot at the
    // hit scaled to 58 pixels per maxDistance. For example, 5 rings give radii 58, 47, 36, 25, 14.
    int ringStep = 58 / ringCount;
    int dx = lastHitPos[0] - targetActor.posX;
    int dy = lastHitPos[1] - maxDistance;
    int px = dx * 58 / maxDistance + 88;
    int py = dy * 58 / maxDistance + 104;
    for (int ring = 0; ring < ringCount; ring++) {
      if (ring % 2 == 0) {
        Main.graphics.setColor(16711680);
      } else {
        Main.graphics.setColor(16777215);
      } 
      Main.graphics.fillArc(88 + ring * ringStep - 58, 104 + ring * ringStep - 58, 2 * (58 - ring * ringStep), 2 * (58 - ring * ringStep), 0, 360);
    } 
    Main.graphics.setColor(0);
    Main.graphics.fillArc(px - 4, py - 4, 8, 8, 0, 360);
  }
  
  private void updateBoundaryGuide() {
    targetActor.updateMarker();
    AnimatedSprite anim;
    // When a ring hit's animation 1 ends, the ring is reset and the diagram shown for 24 frames,
    // but only during play.
    if ((anim = targetActor.cursor).ended && anim.animation == 1) {
      anim.setAnimation(tileRenderer, 0, 0);
      if (state2 == 0)
        beginMessage(0, 24); 
    } 
    if (aimMarker.source != null && !aimMarker.ended) {
      worldToScreen(scratchPos, lastHitPos[0], lastHitPos[1], lastHitPos[2]);
      aimMarker.drawAndStep(scratchPos[0], targetActor.screenPos[1] - 6, 0, 0, 0);
    } 
  }
  
  private void updateTarget() {
    if (checkpointActor != null) {
      int x = checkpointActor.posX;
      int y = checkpointActor.posY;
      int z = checkpointActor.posZ;
      int halfHeight = checkpointActor.halfHeight;
      int halfWidth = checkpointActor.halfWidth;
      // The rectangle spans halfHeight along x and halfWidth along z, matching how
      // createCheckpoint sets its bounds.
      drawQuad(activeColor, true, true, x - halfHeight / 2, y, z - halfWidth / 2, x + halfHeight / 2, y, z - halfWidth / 2, x + halfHeight / 2, 0, z + halfWidth / 2, x - halfHeight / 2, 0, z + halfWidth / 2);
      // A hit sets altColor; after one drawn frame it goes back to defaultColor.
      if (altColor == activeColor)
        activeColor = defaultColor; 
    } 
  }
  
  private void prepareServe(Player2 player) {
    // The ball leaves the actor list until startRally adds it back, and per-shot flags clear for
    // the next shot.
    Main.removeObject(this.balls, TennisCanvas.ball);
    TennisCanvas.ball.bounceCount = 0;
    player.placeAsServer(player.deuceSide, 0);
    resetCamera();
    TennisCanvas.ball.setState(null, null, null);
    this.collisionFlag = false;
    this.barrierHit = false;
  }
  
  private static int loadStageData(byte[] data, int offset) {
    stageParams = new short[6];
    for (int i = 0; i < 6; i++)
      stageParams[i] = Main.readShort(data, offset++ << 1); 
    // Milliseconds to frames at 12 per second. For example, 2000 becomes 24.
    stageParams[0] = (short)(stageParams[0] * 12 / 1000);
    short count;
    // Offsets count shorts; each is read at offset * 2 bytes. The return value is the short just
    // past the table.
    spawnTable = new short[count = Main.readShort(data, offset++ << 1)][5];
    return loadTable(data, offset, spawnTable);
  }
  
  private static int loadTable(byte[] data, int offset, short[][] table) {
    for (int row = 0; row < table.length; row++) {
      table[row][0] = Main.readShort(data, offset++ << 1);
      table[row][1] = Main.readShort(data, offset++ << 1);
      table[row][2] = Main.readShort(data, offset++ << 1);
      table[row][3] = Main.readShort(data, offset++ << 1);
      table[row][4] = Main.readShort(data, offset++ << 1);
    } 
    return offset;
  }
  
  private void loadLevel(int mode, int index) {
    clearLevelData();
    Main.openResource("/s6", true);
    int tableIndex = 0, offsetRes = -1, indexRes = -1, stepBase = -1;
    switch (mode) {
      case 0:
        indexRes = 13;
        offsetRes = 14;
        stepBase = 39;
        byte[] data = Main.readResource(3, false, null);
        byte[] offsetData;
        // The offsets resource gives the level's starting short index in the data resource.
        int pos = Main.readShort(offsetData = Main.readResource(4, false, null), index << 1);
        scoreGoal = Main.readShort(data, pos++ << 1);
        initialShots = Main.readShort(data, pos++ << 1);
        hitScore = Main.readShort(data, pos++ << 1);
        // The value here is not stored; the pos++ steps over it to keep the layout aligned.
        pos++;
        speedMultiplier = Main.readShort(data, pos++ << 1);
        maxDistance = Main.readShort(data, pos++ << 1);
        ringCount = Main.readShort(data, pos++ << 1);
        ringDamage = new short[ringCount];
        for (int k = 0; k < ringCount; k++)
          ringDamage[k] = Main.readShort(data, pos++ << 1); 
        barrelOriginY = Main.readShort(data, pos++ << 1);
        barrelOriginX = Main.readShort(data, pos++ << 1);
        pathCount = Main.readShort(data, pos++ << 1);
        ringPaths = new short[pathCount][6];
        barrelPaths = new short[pathCount][6];
        for (int k = 0; k < pathCount; k++) {
          // Each path row holds 12 shorts: six ring launch values followed by six barrel ones.
          for (int j = 0; j < 12; j++) {
            if (j < 6) {
              ringPaths[k][j] = Main.readShort(data, pos++ << 1);
            } else {
              barrelPaths[k][j - 6] = Main.readShort(data, pos++ << 1);
            } 
          } 
        } 
        break;
      case 1:
        indexRes = 15;
        offsetRes = 16;
        stepBase = 44;
        data = Main.readResource(5, false, null);
        pos = Main.readShort(offsetData = Main.readResource(6, false, null), index << 1);
        oilDrumCount = Main.readShort(data, pos++ << 1);
        speedFactor = Main.readShort(data, pos++ << 1);
        hitScore = Main.readShort(data, pos++ << 1);
        bonusExtra = Main.readShort(data, pos++ << 1);
        bonusBase = Main.readShort(data, pos++ << 1);
        bonusDecay = Main.readShort(data, pos++ << 1);
        pos++;
        drumOffsets = new short[3];
        for (int k = 0; k < 3; k++)
          drumOffsets[k] = Main.readShort(data, pos++ << 1); 
        // loadStageData continues from pos and returns where the drop and spawn data start.
        int cursor = loadStageData(data, pos);
        dropY = Main.readShort(data, cursor++ << 1);
        dropX = Main.readShort(data, cursor++ << 1);
        short count;
        drumSpawns = new short[count = Main.readShort(data, cursor++ << 1)][2];
        for (int k = 0; k < count; k++) {
          drumSpawns[k][0] = Main.readShort(data, cursor++ << 1);
          drumSpawns[k][1] = Main.readShort(data, cursor++ << 1);
        } 
        break;
      case 2:
      case 4:
        if (mode == 2) {
          indexRes = 17;
          offsetRes = 18;
          stepBase = 48;
          data = Main.readResource(7, false, null);
          offsetData = Main.readResource(8, false, null);
        } else {
          indexRes = 21;
          offsetRes = 22;
          stepBase = 57;
          data = Main.readResource(11, false, null);
          offsetData = Main.readResource(12, false, null);
        } 
        pos = Main.readShort(offsetData, index << 1);
        scoreGoal = Main.readShort(data, pos++ << 1);
        initialShots = Main.readShort(data, pos++ << 1);
        bonusValue = Main.readShort(data, pos++ << 1);
        cursor = loadStageData(data, pos);
        // Two stored values are stepped over before the colours.
        cursor++;
        cursor++;
        // Three shorts become one RGB value, each cut to its low byte. For example, 255, 128, 0
        // give 0xFF8000.
        defaultColor = (((byte)Main.readShort(data, cursor++ << 1) & 0xFF) << 16) | (((byte)Main.readShort(data, cursor++ << 1) & 0xFF) << 8) | ((byte)Main.readShort(data, cursor++ << 1) & 0xFF);
        altColor = (((byte)Main.readShort(data, cursor++ << 1) & 0xFF) << 16) | (((byte)Main.readShort(data, cursor++ << 1) & 0xFF) << 8) | ((byte)Main.readShort(data, cursor++ << 1) & 0xFF);
        checkpointPaths = new short[count = Main.readShort(data, cursor++ << 1)][5];
        for (int row = 0; row < count; row++) {
          for (int col = 0; col < 5; col++)
            checkpointPaths[row][col] = Main.readShort(data, cursor++ << 1); 
        } 
        break;
      case 3:
        indexRes = 19;
        offsetRes = 20;
        stepBase = 52;
        data = Main.readResource(9, false, null);
        pos = Main.readShort(offsetData = Main.readResource(10, false, null), index << 1);
        pos++;
        bonusValue = Main.readShort(data, pos++ << 1);
        bonusPoints = Main.readShort(data, pos++ << 1);
        bonusTable = new short[5];
        bonusTable[0] = Main.readShort(data, pos++ << 1);
        bonusTable[1] = Main.readShort(data, pos++ << 1);
        bonusTable[2] = Main.readShort(data, pos++ << 1);
        bonusTable[3] = Main.readShort(data, pos++ << 1);
        bonusTable[4] = Main.readShort(data, pos++ << 1);
        // Each colour is three shorts packed the same way, cut to one byte per channel.
        highlightColor = (((byte)Main.readShort(data, pos++ << 1) & 0xFF) << 16) | (((byte)Main.readShort(data, pos++ << 1) & 0xFF) << 8) | ((byte)Main.readShort(data, pos++ << 1) & 0xFF);
        lowlightColor = (((byte)Main.readShort(data, pos++ << 1) & 0xFF) << 16) | (((byte)Main.readShort(data, pos++ << 1) & 0xFF) << 8) | ((byte)Main.readShort(data, pos++ << 1) & 0xFF);
        playerStart = new short[6];
        playerStart[0] = Main.readShort(data, pos++ << 1);
        playerStart[1] = Main.readShort(data, pos++ << 1);
        playerStart[2] = Main.readShort(data, pos++ << 1);
        playerStart[3] = Main.readShort(data, pos++ << 1);
        playerStart[4] = Main.readShort(data, pos++ << 1);
        playerStart[5] = Main.readShort(data, pos++ << 1);
        short stageTotal;
        stageTable = new short[stageTotal = Main.readShort(data, pos++ << 1)][2];
        bonusPatterns = new short[stageTotal][][];
        for (int j = 0; j < stageTotal; j++) {
          stageTable[j][0] = Main.readShort(data, pos++ << 1);
          // Stage times are stored in milliseconds and converted to frames.
          stageTable[j][0] = (short)(stageTable[j][0] * 12 / 1000);
          stageTable[j][1] = Main.readShort(data, pos++ << 1);
          short patternSize = Main.readShort(data, pos++ << 1);
          bonusPatterns[j] = new short[patternSize][5];
          pos = loadTable(data, pos, bonusPatterns[j]);
        } 
        break;
    } 
    // Only level index 0 has a tutorial. Its pages are consecutive string rows from stepBase, so 3
    // steps from 39 give 39, 40 and 41.
    if (index == 0) {
      Main.assertTrue((indexRes >= 0), "unavailable tutorial index!!!");
      Main.assertTrue((offsetRes >= 0), "unavailable tutorial offset!!!");
      byte[] data = Main.readResource(indexRes, false, null);
      byte[] offsetData = Main.readResource(offsetRes, false, null);
      int step = 0;
      short stepCount = Main.readShort(data, Main.readShort(offsetData, 0) << 1);
      tutorialSteps = new short[stepCount];
      for (int j = 0; j < stepCount; j++)
        tutorialSteps[j] = (short)(stepBase + step++); 
    } else {
      tutorialSteps = null;
    } 
    Main.closeResource();
    Main.collectGarbage();
  }
  
  private void startMode(int mode, int index) {
    // Loads the level tables before building actors, since every per-mode branch below reads them.
    loadLevel(mode, index);
    clearObjects();
    Main.markPoolUsed();
    // A new player each time, with fixed skills outside career mode.
    TennisCanvas.homePlayer = new Player2(this, true, true, 0);
    if (!Main.careerMode) {
      TennisCanvas.homePlayer.setSkills(new int[] { 3, 3, 3, 4, 3 });
    } else {
      TennisCanvas.homePlayer.setSkills(Main.skillLevels);
    } 
    ((Ball)TennisCanvas.homePlayer).bounceFactor = 90;
    TennisCanvas.homePlayer.initDisplay();
    Main.clearKeys();
    TennisCanvas.homePlayer.deuceSide = false;
    TennisCanvas.homePlayer.resetMotion();
    Main.addObject(this.balls, TennisCanvas.homePlayer);
    switch (mode) {
      case 0:
        TennisCanvas.ball = recycleActor();
        Main.addObject(this.balls, TennisCanvas.ball);
        this.shotIndex = 0;
        TennisCanvas.homePlayer.deuceSide = !TennisCanvas.homePlayer.deuceSide;
        removeTarget();
        setTarget(createRing(this.shotIndex));
        removeBarrier();
        setBarrier(createBarrel(this.shotIndex));
        this.shotsLeft = initialShots;
        this.phase = 0;
        this.sampleCount = 0;
        this.accumulatedDistance = 0;
        TennisCanvas.homePlayer.placeAsServer(TennisCanvas.homePlayer.deuceSide, 0);
        break;
      case 1:
        TennisCanvas.ball = recycleActor();
        Main.addObject(this.balls, TennisCanvas.ball);
        this.oilDrums = new Ball[3];
        this.oilDrumHits = new int[3];
        // Spawns one drum per spawn row into free columns. With three columns, drumSpawns needs at
        // most three rows or addOilDrum's assert fails.
        for (int j = 0; j < drumSpawns.length; j++) {
          int slot = Main.random(0, drumSpawns.length - 1);
          addOilDrum(createDrum(slot), slot, -1);
          this.drumsLeft--;
        } 
        // The clear count comes from the level data, overriding the decrements just made.
        this.drumsLeft = oilDrumCount;
        this.hitCount = 0;
        TennisCanvas.homePlayer.setState(new int[] { 9085, 0, 30185 }, null, null);
        break;
      case 2:
      case 4:
        this.checkpointIndex = 0;
        if (mode == 4) {
          TennisCanvas.homePlayer.setState(new int[] { 9085, 0, 21500 }, null, null);
        } else {
          TennisCanvas.homePlayer.setState(new int[] { 9085, 0, 30185 }, null, null);
        } 
        TennisCanvas.ball = recycleActor();
        Main.addObject(this.balls, TennisCanvas.ball);
        removeCheckpoint();
        setCheckpoint(createCheckpoint(this.checkpointIndex));
        this.shotsLeft = initialShots;
        this.activeColor = defaultColor;
        break;
      case 3:
        int side;
        // Court type comes from modeOffsets; the court and its corner sprites reload only when it
        // changes.
        if ((side = modeOffsets[index]) < 0)
          side = Main.random(0, 2); 
        if (side != super.courtType) {
          super.courtType = side;
          this.backImage = null;
          loadCourt(super.courtType, 3);
          if (super.courtType == 0) {
            this.topLeftSprite = new AnimatedSprite(this.shadowSprite, 42, 0);
            this.topRightSprite = new AnimatedSprite(this.shadowSprite, 43, 0);
          } 
        } 
        this.stageIndex = 0;
        this.playerActor = null;
        spawnBonuses(this.stageIndex, true);
        break;
    } 
    // Shared reset for every mode: camera, HUD digits in the court image, outcome, score, combo
    // and timers.
    resetCamera();
    drawTime(0);
    drawShotSpeed(0);
    this.outcome = -1;
    score = 0;
    comboCount = 0;
    this.checkpointTime = -1;
    this.announcementCount = 0;
    this.startTime = Main.frameCount;
  }
  
  private void spawnBonuses(int index, boolean snapCamera) {
    bonusStart = 0;
    timeLimit = stageTable[index][0];
    short bonusCount = stageTable[index][1];
    this.bonusActors = new Ball[bonusCount];
    // scratchA is used as scratch for each bonus's chosen row and is overwritten here. It
    // must hold at least bonusCount entries.
    int[] usedSlots = Main.scratchA;
// Rows start unused. The pattern table needs at least bonusCount distinct rows, or createBonus
// keeps retrying.
for (int i = 0; i < usedSlots.length; i++)
  usedSlots[i] = -1; 
    lastBonusSlot = -1;
    for (int i = 0; i < bonusCount; i++)
      addBonus(createBonus(usedSlots), i); 
    // bonusActors is reordered using the chosen row indices as keys, which sets the collection
    // order.
    Main.sortByKey(this.bonusActors, usedSlots, 0, lastBonusSlot);
    // The previous stage's goal actor is released before a new one is set up from playerStart.
    if (this.playerActor != null) {
      Main.releaseObject(this.playerActor);
      Main.removeObject(TennisCanvas.homePlayer.others, this.playerActor);
      this.playerActor.clearNeighbors();
    } 
    this.playerActor = allSettled();
    this.playerActor.state = 14;
    this.playerActor.posX = playerStart[0];
    this.playerActor.posY = playerStart[1];
    this.playerActor.posZ = playerStart[2];
    this.playerActor.setBounds(playerStart[4], playerStart[3], playerStart[5]);
    Main.addObject(this.balls, this.playerActor);
    Main.addObject(TennisCanvas.homePlayer.others, this.playerActor);
    this.playerActor.bounceFactor = 0;
    Main.lockObject(this.playerActor);
    // At stage start the player is moved onto the goal actor.
    if (snapCamera) {
      TennisCanvas.homePlayer.setState(new int[] { this.playerActor.posX, this.playerActor.posY, this.playerActor.posZ }, null, null);
      TennisCanvas.homePlayer.initDisplay();
      Main.clearKeys();
    } 
    this.allBonusesHit = false;
    this.bonusActive = false;
    this.pauseStartTime = -1;
  }
  
  // Draws the remaining bonuses with their order numbers and marks the touched one
  private void renderFrame() {
    int length = this.bonusActors.length;
    Main.scoreFont.selectPalette(1);
    // Collected bonuses sit below bonusStart and are skipped.
    for (int i = bonusStart; i < length; i++) {
      Ball bonus;
      int[] screen = (bonus = this.bonusActors[i]).screenPos;
      tileRenderer.drawFrame(Main.graphics, 28, 0, screen[0], screen[1], 0, 0, 0);
      bonus.updateMarker();
      String label;
      if (i < bonusLabels.length) {
        label = bonusLabels[i];
      } else {
        label = String.valueOf(i);
      } 
      Main.scoreFont.drawString(Main.graphics, label, screen[0], screen[1] - 12, 33);
    } 
    // An out-of-order touch marks that bonus with frame 29.
    if (this.bonusActive) {
      Ball bonus = this.bonusActors[this.selectedBonus];
      tileRenderer.drawFrame(Main.graphics, 29, 0, bonus.screenPos[0], bonus.screenPos[1], 0, 0, 0);
    } 
  }
  
  private void drawTimer() {
    // The goal box uses highlightColor once every bonus is collected.
    int color = this.allBonusesHit ? highlightColor : lowlightColor;
    int x = this.playerActor.posX;
    int y = this.playerActor.posY;
    int z = this.playerActor.posZ;
    int[] topPos = Main.scratchA;
    int[] bottomPos = Main.scratchB;
    worldToScreen(topPos, x, y, z);
    worldToScreen(bottomPos, x - (this.playerActor.halfHeight >> 1), y, z + (this.playerActor.halfWidth >> 1));
    // Doubles the half extent from the projected corner. Subtraction happens before the shift.
    int width = topPos[0] - bottomPos[0] << 1;
    int height = bottomPos[1] - topPos[1] << 1;
    Main.graphics.setColor(color);
    Main.graphics.fillRect(bottomPos[0], bottomPos[1] - height, width, height);
    int pad = 0;
    int seconds;
    // Before the first key press it shows the full limit. The +1 rounds part-seconds up, so 11
    // frames left shows 1.
    if (this.pauseStartTime == -1) {
      seconds = timeLimit * 1000 / 12 / 1000 + 1;
    } else {
      seconds = (timeLimit - (Main.frameCount - this.pauseStartTime)) * 1000 / 12 / 1000 + 1;
    } 
    if (seconds < 0)
      seconds = 0; 
    Main.menuFont.drawString(Main.graphics, String.valueOf(seconds), topPos[0], topPos[1], 3);
  }
  
  private void removeBonus(int index) {
    if (this.bonusActors[index] == null)
      return; 
    Ball bonus = this.bonusActors[index];
    Main.removeObject(this.balls, bonus);
    Main.removeObject(TennisCanvas.homePlayer.others, bonus);
    bonus.clearNeighbors();
    Main.releaseObject(bonus);
    this.bonusActors[index] = null;
    // bonusStart moves to just past this index even when an earlier bonus is still present.
    bonusStart = index + 1;
  }
  
  private Ball createBonus(int[] usedSlots) {
    Ball bonus;
    (bonus = allSettled()).setBounds(bonusTable[3], bonusTable[2], bonusTable[4]);
    int[] pos = scratchVec;
    int found = 0;
    int slot = -1;
    // Draws rows until one not yet used this stage comes up, placing the bonus at that row's
    // centre.
    while (found == 0) {
      found = 1;
      slot = pickWeighted(pos, bonusPatterns[this.stageIndex], false);
      for (int j = 0; j <= lastBonusSlot; j++) {
        if (usedSlots[j] == slot) {
          found = 0;
          break;
        } 
      } 
    } 
    usedSlots[++lastBonusSlot] = slot;
    bonus.posX = pos[0];
    bonus.posY = pos[1];
    bonus.posZ = pos[2];
    bonus.state = 11;
    bonus.bounceFactor = 10;
    return bonus;
  }
  
  private void addBonus(Ball bonus, int index) {
    Main.assertTrue((index != -1), "index out of bounds @addBonus(...)");
    Main.assertTrue((bonus != null), "attempt to add a null object @addBonus(...)");
    Main.addObject(this.balls, bonus);
    Main.addObject(TennisCanvas.homePlayer.others, bonus);
    this.bonusActors[index] = bonus;
    Main.lockObject(bonus);
  }
  
  private void removeOilDrum(Ball drum) {
    if (drum == null)
      return; 
    Main.removeObject(this.balls, drum);
    Main.removeObject(TennisCanvas.ball.others, drum);
    Main.releaseObject(drum);
    Main.releaseObject(drum.cursor);
    int slot;
    Main.assertTrue(((slot = 
      Main.findObject(this.oilDrums, drum, 0)) != -1), "attempt to remove an unavailable oilDrum");
    this.oilDrums[slot] = null;
    this.oilDrumHits[slot] = 0;
  }
  
  private void addOilDrum(Ball drum, int spawn, int column) {
    // With no column given, or the given one taken, a random free column is chosen. If none is
    // free, the assert fails.
    if (column < 0 || this.oilDrums[column] != null) {
      int count = 0;
      for (int k = 0; k < this.oilDrums.length; k++) {
        if (this.oilDrums[k] == null)
          scratchVec[count++] = k; 
      } 
      if (count == 0) {
        column = -1;
      } else {
        column = scratchVec[Main.random(0, count - 1)];
      } 
    } 
    Main.assertTrue((column != -1), "All col is full of oil drum");
    Main.addObject(this.balls, drum);
    Main.addObject(TennisCanvas.ball.others, drum);
    Main.lockObject(drum);
    Main.lockObject(drum.cursor);
    this.oilDrums[column] = drum;
    // The column sets x and the spawn row sets z; the hit count starts at 0.
    this.oilDrums[column].setPosX(drumOffsets[column]);
    this.oilDrums[column].setPosY(0);
    this.oilDrums[column].setPosZ(drumSpawns[spawn][0]);
    this.oilDrumHits[column] = 0;
  }
  
  private Ball createDrum(int spawn) {
    Ball drum;
    (drum = allSettled()).setBounds(dropX, dropY, 32);
    drum.state = 3;
    // The spawn row sets how fast the drum moves in z.
    drum.velZ = drumSpawns[spawn][1];
    AnimatedSprite anim;
    (anim = Main.acquireSprite()).setAnimation(tileRenderer, 6, -1);
    drum.cursor = anim;
    drum.bounceFactor = 90;
    return drum;
  }
  
  private void removeCheckpoint() {
    if (this.checkpointActor == null)
      return; 
    Main.removeObject(this.balls, this.checkpointActor);
    Main.removeObject(TennisCanvas.ball.others, this.checkpointActor);
    Main.releaseObject(this.checkpointActor);
    Main.releaseObject(this.checkpointActor.cursor);
    this.checkpointActor = null;
  }
  
  /**
   * Callers release the previous checkpoint with removeCheckpoint first; a leftover fails the
   * assert. collisionFlag is cleared so the new checkpoint starts unhit.
   */
  private void setCheckpoint(Ball checkpoint) {
    Main.assertTrue((this.checkpointActor == null), "pre checkPoint has not been released");
    Main.addObject(this.balls, checkpoint);
    Main.addObject(TennisCanvas.ball.others, checkpoint);
    Main.lockObject(checkpoint);
    Main.lockObject(checkpoint.cursor);
    this.collisionFlag = false;
    this.checkpointActor = checkpoint;
  }
  
  private Ball createCheckpoint(int index) {
    short x1 = checkpointPaths[index][0];
    short y1 = checkpointPaths[index][1];
    short x2 = checkpointPaths[index][2];
    short y2 = checkpointPaths[index][3];
    Ball actor;
    (actor = allSettled()).state = 2;
    // Bounds and centre come from the corners. For example, x1 100 and x2 300 give width 200
    // centred at 200.
    actor.setBounds(y2 - y1, x2 - x1, 2);
    actor.bounceFactor = 40;
    actor.setPosX(x2 - (x2 - x1) / 2);
    actor.setPosZ(y2 - (y2 - y1) / 2);
    return actor;
  }
  
  private void removeTarget() {
    if (this.targetActor == null)
      return; 
    Main.removeObject(this.balls, this.targetActor);
    Main.removeObject(TennisCanvas.ball.others, this.targetActor);
    Main.releaseObject(this.targetActor);
    Main.releaseObject(this.targetActor.cursor);
    this.targetActor = null;
  }
  
  private void setTarget(Ball target) {
    Main.assertTrue((this.targetActor == null), "pre Target has not been released");
    Main.addObject(this.balls, target);
    Main.addObject(TennisCanvas.ball.others, target);
    this.targetActor = target;
    Main.lockObject(target);
    Main.lockObject(target.cursor);
    // A new ring resets the combo.
    this.comboCount = 0;
  }
  
  private void removeBarrier() {
    if (this.barrierActor == null)
      return; 
    Main.removeObject(this.balls, this.barrierActor);
    Main.removeObject(TennisCanvas.ball.others, this.barrierActor);
    Main.releaseObject(this.barrierActor);
    Main.releaseObject(this.barrierActor.cursor);
    this.barrierActor = null;
  }
  
  private void setBarrier(Ball barrier) {
    Main.assertTrue((this.barrierActor == null), "pre Barrier has not been released");
    this.barrierActor = barrier;
    if (barrier == null)
      return; 
    Main.addObject(this.balls, barrier);
    Main.addObject(TennisCanvas.ball.others, barrier);
    Main.lockObject(barrier);
    Main.lockObject(barrier.cursor);
  }
  
  private Ball createBarrel(int index) {
    // In mode 0 a negative value in barrelPaths column 4 means no barrel for this shot. setBarrier
    // accepts the null.
    if (gameMode == 0 && barrelPaths[index][4] < 0)
      return null; 
    AnimatedSprite anim;
    (anim = Main.acquireSprite()).setAnimation(tileRenderer, 3, 0);
    Ball barrel;
    (barrel = allSettled()).setBounds(barrelOriginX, barrelOriginY, 16);
    barrel.state = 5;
    barrel.cursor = anim;
    barrel.bounceFactor = 90;
    int spawn = index;
    barrel.launch(barrelPaths[spawn][0], barrelPaths[index][1], barrelPaths[spawn][2], barrelPaths[index][3], barrelPaths[spawn][4], (barrelPaths[index][5] == 1));
    return barrel;
  }
  
  private Ball recycleActor() {
    Object placeholder = null;
    Ball result;
    // Reuses the current ball only when it is a shot ball older than 72 ticks; otherwise a new one
    // is made.
    if (TennisCanvas.ball != null && 
      ((Ball)TennisCanvas.ball).state == 6 && ((Ball)TennisCanvas.ball).ticks > 72) {
      TennisCanvas.ball.reset();
      TennisCanvas.ball.cursor = null;
      result = TennisCanvas.ball;
    } else {
      result = new Ball(this, 6);
    } 
    return result;
  }
  
  private void showMessage(String text, int duration, SpriteFont font, int style, int anchor, int y, int mode) {
    beginMessage(1, duration);
    this.message = text;
    this.messageParams[0] = anchor;
    this.messageParams[1] = y;
    this.messageParams[2] = style;
    this.messageParams[3] = mode;
    this.messageFont = font;
    this.messageSticky = false;
    // Box height is line count times line height. For example, 2 lines at 10 pixels give 20.
    this.messageBox[0] = Main.countLines(text) * font.lineHeight();
    this.messageBox[1] = 16752128;
    this.messageBox[2] = 16777215;
  }
  
  private void beginMessage(int kind, int duration) {
    // Saves the start frame, the state to return to, the duration (negative means no timeout) and
    // the overlay kind, then moves play into state 1.
    this.transitionState[0] = Main.frameCount;
    this.transitionState[1] = this.state2;
    this.transitionState[2] = duration;
    this.transitionState[3] = kind;
    this.message = null;
    this.messageSticky = true;
    // Outside mode 0 the player's input is cleared so a held key does not act after the overlay.
    if (gameMode != 0 && 
      TennisCanvas.homePlayer != null) {
      TennisCanvas.homePlayer.initDisplay();
      Main.clearKeys();
    } 
    this.state2 = 1;
    Main.repaintNeeded = true;
  }
  
  private int updateOverlay() {
    // A finite duration closes the overlay once it has run that many frames. Kind 0 draws the ring
    // diagram, 1 the text box, 2 the pause menu.
    if (transitionState[2] >= 0 && 
      Main.frameCount - transitionState[0] >= transitionState[2]) {
      resumeGame();
    } else {
      switch (transitionState[3]) {
        case 0:
          if (Main.repaintNeeded)
            checkReturn(); 
          Main.repaintNeeded = false;
          break;
        case 1:
          clearIcons();
          break;
        case 2:
          int menuResult;
          if ((menuResult = updatePauseMenu()) != -1)
            return menuResult; 
          break;
      } 
    } 
    return 36;
  }
  
  protected final void resumeGame() {
    // Adds the overlay time to every running timer so it does not count. For example, a 36-frame
    // message moves startTime on by 36.
    int elapsed = Main.frameCount - this.transitionState[0];
    this.state2 = this.transitionState[1];
    if (this.checkpointTime != -1)
      this.checkpointTime += elapsed; 
    this.startTime += elapsed;
    if (this.pauseStartTime != -1)
      this.pauseStartTime += elapsed; 
    this.messageSticky = true;
    Main.clearKeys();
    // Mode 0 waiting for a shot goes back to phase 0, so the server is placed again.
    if (gameMode == 0 && phase == 1)
      this.phase = 0; 
    this.messageVisible = false;
    this.secondaryText = null;
    this.statusText = Main.strings[3][1];
  }
  
  private void clearIcons() {
    int width = this.messageBox[0] + 0;
    boolean visible = Main.drawBox(this.messageParams[1] - (width >> 1), width, this.messageBox[2], this.messageBox[1], this.messageSticky);
    // Text shows only while the overlay has not timed out and drawBox reports the box visible.
    if ((this.transitionState[2] < 0 || 
      Main.frameCount - this.transitionState[0] <= this.transitionState[2]) && 
      this.message != null && visible) {
      int textX = 88;
      // Anchor bit 4 (Graphics.LEFT) draws from x 2 instead of centring at 88.
      if ((this.messageParams[0] & 0x4) != 0)
        textX = 2; 
      this.messageFont.selectPalette(this.messageParams[2]);
      this.messageFont.drawWrapped(Main.graphics, this.message, textX, this.messageParams[1], this.messageParams[0]);
    } 
    // The mode picks the key handling: 1 is the tutorial prompt, 2 pages through the tutorial, 3
    // closes at once and restarts if a retry was asked for.
    switch (this.messageParams[3]) {
      case 1:
        if ((Main.keysPressed & 0x14020) != 0) {
          this.retryRequested = true;
          resumeGame();
          break;
        } 
        if ((Main.keysPressed & 0x8000) != 0) {
          this.retryRequested = false;
          resumeGame();
          this.state2 = 4;
        } 
        break;
      case 2:
        if ((Main.keysPressed & 0x14020) != 0) {
          checkFault();
          Main.repaintNeeded = true;
          return;
        } 
        break;
      case 3:
        this.statusText = Main.strings[3][1];
        this.secondaryText = null;
        this.messageVisible = false;
        resumeGame();
        if (this.retryRequested) {
          this.retryRequested = false;
          this.state2 = 4;
        } 
        break;
    } 
    Main.repaintNeeded = false;
  }
  
  private void pauseDrill() {
    // A pause overlay has no duration and stays until the pause menu returns.
    beginMessage(2, -1);
    openPauseMenu();
    this.statusText = null;
    this.secondaryText = null;
    this.messageVisible = false;
  }
  
  private Ball createRing(int index) {
    AnimatedSprite anim;
    (anim = Main.acquireSprite()).setAnimation(tileRenderer, 0, 0);
    Ball ring;
    (ring = allSettled()).state = 4;
    ring.cursor = anim;
    ring.bounceFactor = 90;
    // The ring's bounds are sized from maxDistance.
    ring.setBounds(maxDistance * 4, maxDistance * 2, 32);
    ring.launch(ringPaths[index][0], ringPaths[index][1], ringPaths[index][2], ringPaths[index][3], ringPaths[index][4], (ringPaths[index][5] == 1));
    return ring;
  }
  
  private Ball allSettled() {
    Ball actor;
    // Reuses a pooled actor of type 2 when one exists; otherwise a new one joins the pool. Either
    // way it is reset before use.
    if ((actor = (Ball)Main.findPooled(2)) == null)
      Main.addToPool(actor = new Ball(this, -1)); 
    actor.reset();
    return actor;
  }
}
