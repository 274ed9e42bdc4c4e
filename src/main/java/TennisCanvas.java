/*
 * Runs one tennis match on a scrolling view of a court picture. loadStep builds sheets, players
 * and the court image over many calls. After that, each update() advances a state machine (1
 * intro, 2 serve setup, 5 live point and its aftermath, 7 statistics, 8 result, 9 updateDemo, 10
 * pause menu, 11 tutorial dialog) and repaints background, players and ball in depth order, then
 * the overlays. During a point the ball and players call back into checkNetCord, onBallBounce,
 * onBallHit and afterShot, which judge each shot against a box of court lines and end the point by
 * setting a pointFlags bit; endPoint and awardPoint then score it in rallyHistory, rallyCounts and
 * setWins. updatePlay steps the between-points sequence in changeoverPhase until beginServe
 * returns to state 2 and startRally makes the next point live, while project and scaleToCourt turn
 * world x, y, z into court-image pixels and the static homeX and homeY pick the 176 x 208 window
 * drawn on screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TennisCanvas
{
    /**
     * checkLine reads it as [x line index][z line index] to set callType when a bounce lies within
     * 500 of both an x line and a z line; drawLineCall draws values 3 to 7 as shapes that pair a
     * horizontal and a vertical band.
     */
    public static int[][] lineCallTypes;
    /**
     * z of the five court lines. Index 2 (18300) is the net plane that netClearance and onBallBounce
     * test, and the isHomeSide side lies at larger z.
     */
    public static final int[] courtYLines = { 6415, 11900, 18300, 24700, 30185 };
    /**
     * x of five lines across the court width, indexed like courtYLines. 9085 at index 2 lies
     * halfway between 3660 and 14510. onBallHit boxes a doubles rally with indices 0 to 4 and a
     * singles rally with 1 to 3, and drawPortrait and startPreServeAnims split players on 9085.
     */
    public static final int[] courtXLines = { 3660, 4970, 9085, 13200, 14510 };
    /**
     * Point labels by points won in the current game, 0 to 3. drawScoreboard reads it only while
     * both counts are below 4, and drawCallout switches to deuce or advantage text once both teams
     * have 3.
     */
    public static final String[] scoreLabels = { "0", "15", "30", "40" };
    /**
     * {x, y, width, height} in court-image pixels of the patches resetIcons copies from backImage
     * into iconImages. Slots 0 to 2 lie under the three judges and slots 3 to 6 under
     * courtsideSprites 0 to 3, since drawCourtside uses slot = index + judgeSprites.length.
     */
    public static final int[][] iconRegions = { {73, 30, 31, 24}, {106, 30, 48, 24}, {156, 30, 31, 24}, {42, 23, 12, 29}, {206, 23, 12, 29}, {9, 137, 21, 16}, {224, 116, 21, 16} };
    public static Image scoreboardImage = Image.createImage(125, 45);
    public static Graphics scoreboardGraphics = TennisCanvas.scoreboardImage.getGraphics();
    /**
     * Graphics of the cached name and points bar images; renderProfileCard and drawScoreboard draw
     * through these instead of asking the image for a new Graphics.
     */
    public static Graphics nameBarGraphics;
    public static Graphics scoreBarGraphics;
    /**
     * The 258 x 239 court picture that backImage points at. loadCourt paints it, drawJudge and
     * drawCourtside paint finished poses into it, and drawClock and drawSpeed write digits into
     * it, so it holds the live background rather than a clean copy; the clean patches live in
     * iconImages.
     */
    protected static Image courtImage = Image.createImage(258, 239);
    public static Graphics courtGraphics = TennisCanvas.courtImage.getGraphics();
    private static Image scoreBarImage = Image.createImage(56, 16);
    /**
     * 258 x 25 strip painted by loadCourt and shown above the court as overlayImage while the
     * intro camera has homeY below 0.
     */
    private static Image headerImage = Image.createImage(258, 25);
    private static Graphics headerGraphics = TennisCanvas.headerImage.getGraphics();
    /**
     * Graphics for iconImages, created together with them in resetIcons.
     */
    private static Graphics[] iconGraphics = new Graphics[7];
    /**
     * Sound ids for the next message: slots 0 and 1 for the score call, slot 2 for the crowd, -1
     * for none. playQueuedSounds plays slot 0 at hintTimer 20, slot 1 at 10 and slot 2 at 0, then
     * clears them.
     */
    private int[] pendingKeys = { -1, -1, -1 };
    private int pendingSlot = 0;
    /**
     * Indexed by courtType: getTeamPalette writes one into entry 11 of a player palette, and
     * loadStep writes one into entry 10 of the courtside palette.
     */
    public static final int[] playerColors = { -5618136, -13018773, -11372243 };
    /**
     * Table of up to 12 moving objects (ball, players, ball boys) that updateObjects steps and
     * holdObjects only reprojects; Main.addObject and Main.removeObject fill and clear slots, and
     * null slots are skipped.
     */
    protected Ball[] balls;
    /**
     * Built in loadStep step 35 for courtType 0 and set to null for courtTypes 1 and 2; release
     * drops them.
     */
    public AnimatedSprite topLeftSprite;
    public AnimatedSprite topRightSprite;
    public AnimatedSprite bottomLeftSprite;
    public AnimatedSprite bottomRightSprite;
    /**
     * Set by setCamera. project adds cameraZoom to each point's depth term and multiplies by
     * cameraDistance before dividing by that depth, so a larger depth gives smaller screen
     * offsets.
     */
    public int cameraZoom;
    public int cameraDistance;
    /**
     * Main.cos and Main.sin of the camera angle, stored by setCamera. project multiplies them into
     * its sums, adds 64 and shifts right by 7, which rounds a result scaled by 128.
     */
    private long cameraTiltA = 0L;
    private long cameraTiltB = 0L;
    /**
     * While true, scrollCamera calls followCamera each frame; setCameraPosition and startIntro
     * clear it and resetCamera sets it.
     */
    protected boolean cameraFollowing;
    /**
     * Resting camera origin, 41 and 26 from setupProjection. resetCamera moves homeX and homeY
     * back to it, and trackPlayer measures its targets from scrollX.
     */
    protected int scrollX;
    protected int scrollY;
    /**
     * Top-left of the visible window in court-image pixels. It is static so toView and
     * worldToScreen can subtract it. scrollCamera keeps homeX within 0 to 82 (258 - 176) and caps
     * homeY at 41 (249 - 208).
     */
    protected static int homeX;
    protected static int homeY;
    /**
     * Pixels that scrollCamera adds to homeY and homeX every scrollInterval frames; 0 means no
     * scroll on that axis.
     */
    protected int scrollDY;
    protected int scrollDX;
    protected int scrollInterval;
    /**
     * x origin the camera steers to. followBall sets it from the ball. targetXAlt comes from
     * trackPlayer, and followCamera uses it when targetX did not change this frame.
     */
    private int targetX;
    private int targetXAlt;
    /**
     * Sign, -1, 0 or 1, of the last tracked horizontal speed. followBall compares its 0x800000 bit
     * with the ball's velX to tell whether the ball still travels the same way.
     */
    private int lastSide;
    /**
     * The ball's view position one frame ago and now, kept by followBall to detect a crossing of
     * the screen-edge thresholds.
     */
    private int[] prevPos = new int[2];
    private int[] curPos = new int[2];
    private int[] tmpPos = new int[2];
    /**
     * Projections of the court corners (3660, 0, 30185) and (14510, 0, 30185) from
     * setupProjection; scaleToCourt maps every projected point relative to them.
     */
    int[] minPoint = new int[2];
    int[] maxPoint = new int[2];
    protected Image backImage;
    static Ball ball;
    static Player2 homePlayer;
    /**
     * Read from matchOptions[0] by setupMatchRules; startTutorial forces it false. partnerA,
     * partnerB, partnerIndex and the hitTarget pair matter when it is true.
     */
    protected boolean doubles;
    public SpriteFont[] homeSheets;
    public SpriteFont umpireSprite;
    public SpriteFont shadowSprite;
    /**
     * Court variant. It picks palettes in getTeamPalette and loadStep, the radar module in
     * drawLineCall and the loadCourt variant; with courtType 0, startPreServeAnims can give the
     * server animation 8.
     */
    public int courtType;
    /**
     * Defaults until the first loadCourt, which overwrites maxPower, bonusA and bonusB from string
     * table 4 for the court variant.
     */
    public int maxPower = 35;
    public int bonusA = 0;
    public int bonusB = 0;
    private Player2 awayPlayer;
    private Player2[] allPlayers;
    /**
     * True while the isHomeSide team is due to strike the ball next. prepareNextServe sets it to
     * the server's side. onBallHit picks the target box from its old value and then sets it
     * opposite to the hitter. Bounce judging, routes, the landing mark and the camera all read it.
     */
    private boolean readyStrikeOnOut;
    /**
     * Second players of the home and away teams, created by startRealMatch in doubles and null in
     * singles.
     */
    private Player2 partnerA;
    private Player2 partnerB;
    /**
     * 0 or 1. In doubles, getOpponent moves to the partner of the normal opponent when it is 1,
     * and prepareNextServe flips it whenever the server changes court, so the receiver alternates
     * point by point.
     */
    private int partnerIndex;
    /**
     * Latest hitter on the home player's team and on the other team in doubles. endPoint hands
     * them the winner's reaction, and awardPoint checks hitTarget before a double-bounce prompt.
     */
    private Player2 hitTarget;
    private Player2 hitTargetAway;
    private Player2 servePlayer;
    /**
     * update() state: 1 intro, 2 serve setup, 5 live point and after, 7 statistics, 8 result, 9
     * updateDemo, 10 pause, 11 tutorial dialog.
     */
    public int state;
    /**
     * The state before pause(); resumeGame restores it.
     */
    private int savedState;
    private SpriteFont effectSheet;
    private SpriteFont[] awaySheets;
    private SpriteFont hudSheet;
    private SpriteFont radarSheet;
    private SpriteFont courtSheet;
    private SpriteFont courtsideSheet;
    private SpriteFont introSheet;
    AnimatedSprite cursorSprite;
    private AnimatedSprite hitSprite;
    /**
     * Nearest box line indices written by isOut for the last bounce. callOut and callIn choose a
     * judge from nearestXLine, and checkLine reads both.
     */
    int nearestXLine;
    int nearestZLine;
    /**
     * isOut's answer before judgeBounce may overturn it; drawLineCall shows the in or out mark for
     * this result.
     */
    boolean lastCallOut;
    /**
     * Signed distances from the last bounce to the nearest z and x box lines, written by isOut.
     * onBallHit sets both to -118850, so checkLine's 500 tests fail until a new bounce is
     * measured.
     */
    int zLineDistance;
    int xLineDistance;
    /**
     * Line-call picture for drawLineCall, 0 for none. loadStep also uses it to pick the loading
     * tip, 0 to 5, and resetScore sets it back to 0.
     */
    int callType;
    /**
     * Ball velocity saved at a judged bounce; drawLineCall divides by callBallVZ to slant the
     * radar ball's path.
     */
    int callBallVX;
    int callBallVZ;
    /**
     * Hits in the current point, the serve included. beginServe clears it and onBallHit increments
     * it, so 1 means only the serve has been struck.
     */
    int shotCount;
    int matchTime;
    // bit 1: net, 2: out, 4: wrong side, 8: fault, 0x10: double bounce, 0x20: other
    int pointFlags;
    /**
     * Main.frameCount when the point ended. startRally sets it to 0, so drawLineCall shows nothing
     * while a point is live.
     */
    int pointEndFrame;
    /**
     * Progress counter of loadStep. Step 43 ends loading by setting -1. startMatch then reuses it
     * as the intro dialog page, 57 to 60, until that dialog closes back to -1.
     */
    int step;
    /**
     * Indices into courtXLines and courtYLines of the current target box, set by setServiceBox;
     * isOut counts a bounce on a line as inside.
     */
    int minXLine;
    int maxZLine;
    int maxXLine;
    int minZLine;
    /**
     * World x and z of the last out bounce; drawCallout projects them to place the floating out
     * text.
     */
    private int lastOutX;
    private int lastOutZ;
    private AnimatedSprite[] judgeSprites;
    private AnimatedSprite umpireAnim;
    /**
     * The judge animated by callIn and the frame it started; updatePlay sets that judge to
     * animation 3 once 12 frames have passed.
     */
    private int judgeIndex;
    private long judgeCallFrame;
    /**
     * Shared int buffer written by drawHitEffect, drawPlayer, placeMark, drawCallout and
     * updatePlay's route query; a value must be used before the next of these calls overwrites it.
     */
    private int[] scratchInts = new int[8];
    /**
     * matchOptions[2] + 2 games win a set. maxSets is 2 * matchOptions[3] + 1, and (maxSets + 1) /
     * 2 set wins end the match, so matchOptions[3] = 1 plays best of 3.
     */
    private int gamesPerSet;
    private int maxSets;
    /**
     * [set][game][team] points won, team 0 being the home player's; 3 sets of up to 100 games.
     */
    private byte[][][] rallyHistory;
    /**
     * [set][team] games won in each set.
     */
    private byte[][] rallyCounts;
    /**
     * Sets won by team 0 and team 1.
     */
    public byte[] setWins;
    private int gameIndex;
    private int setIndex;
    /**
     * Faults already made on the current point's serve. endPoint raises it from 0 to 1 and treats
     * a second one as a lost point; clearFaults resets it when a point or game is awarded.
     */
    public int serveFaults;
    public boolean matchOver;
    /**
     * One-line message drawn by drawPrompt during play or by drawBigPointMessage in state 2.
     * showPrompt writes it only when it is null, and updatePlay clears it before the next serve.
     */
    String promptText;
    /**
     * Index into Main.strings[2] of the call that drawCallout shows first, -1 for none: 16 after
     * an out, 17 after a first fault or bit 8, 18 after a second fault.
     */
    int calloutText;
    /**
     * -1 for no score message, -2 to show the current game score, 1 to show gameResultText.
     * awardPoint sets it, and drawCallout resets it to -1 when its timer runs out.
     */
    int scoreMessageMode;
    String gameResultText;
    /**
     * Frame countdown shared by the callout, big-point and score messages; playQueuedSounds reacts
     * to its values 20, 10 and 0.
     */
    int hintTimer;
    private Image nameBarImage;
    private Image scoreBarImage2;
    private Image overlayImage;
    /**
     * Set when the score changes so that drawScoreboard repaints its bar images on the next frame.
     */
    private boolean scoreboardDirty;
    private String softKeyRight;
    private String softKeyLeft;
    /**
     * 1 to 5 while the scoreboard slides in, negative while it slides out, 0 at the last step and
     * -118850 once hidden; beginServe sets 0 to start it.
     */
    private int scoreboardSlide;
    /**
     * Frame of the last message start. drawScoreboard starts sliding out 24 frames after it, and
     * drawChangeover steps 10 frames after it.
     */
    private int messageFrame;
    /**
     * Reaction animation ids for the two teams' players; -1 until endPoint picks one.
     */
    private int homeReaction;
    private int awayReaction;
    /**
     * Step of the between-points sequence in updatePlay: 0 waiting, 1 waiting for a fade, 2 placed
     * players animating, 3 fade before serving, 4 pre-serve animations, 5 walk after a side
     * change.
     */
    private int changeoverPhase;
    /**
     * beginServe counts it 2, 1, 0 and wraps 0 back to 2. At 0, endPoint and startPreServeAnims
     * start courtside animations. nextGame and resetScore set it to 2.
     */
    private int ballBoyCountdown;
    /**
     * Five courtside sprites: 0 and 1 at x 46 and 210 on the non-isHomeSide end (court y 50), 2
     * and 3 moving with serveTargetA and serveTargetB, and 4 on the isHomeSide end (y 225).
     * drawPlayer and startPreServeAnims tie them to players.
     */
    private AnimatedSprite[] courtsideSprites;
    /**
     * Ball objects giving the world positions of the two ball boys. runBallBoys gives them speed,
     * and resetBallBoys parks them and removes them from balls.
     */
    private Ball serveTargetA;
    private Ball serveTargetB;
    /**
     * Per icon slot: 1 once a finished pose has been painted into courtImage over the saved patch,
     * 0 while the patch there is clean. restoreIcons repaints the patch and resets the flag when
     * the sprite moves again.
     */
    private int[] iconBaked = new int[8];
    private Image[] iconImages = new Image[7];
    /**
     * Walk animations queued by queueWalk for the team the call went against, -1 for none;
     * onBallHit clears both on each shot.
     */
    private int homeWalkAnim;
    private int awayWalkAnim;
    /**
     * [row][side] counters, side 0 being the server on the home player's side (servingSideIndex).
     * Rows: 0 first serves, 1 and 3 first-serve points counted and won, 2 and 6 points where a
     * first or second serve bounced twice, 4 second serves, 5 and 7 second-serve points counted
     * and won, 8 second faults, 9 shotKind 1 hits.
     */
    private int[][] statsCells = new int[10][2];
    /**
     * 1 or 2, the end layout that is loaded; swapSides toggles it, and many screen positions and
     * animation ids depend on it.
     */
    private int courtSide;
    /**
     * Set by requestSideChange after the first, third and fifth games. updatePlay and
     * drawChangeover run the changeover, and swapSides clears it.
     */
    boolean sidesChanging;
    /**
     * True while the ball still has to be drawn this frame; drawBallIfBehind clears it at the
     * first object deeper than the ball.
     */
    private boolean ballDrawPending;
    /**
     * 0 for none, 1 while drawChangeover shows the change message before swapping ends, 2 for the
     * message after the swap.
     */
    private int changeoverStep;
    /**
     * Landing cursor (or intro sparkle) position in court pixels; markX 0 means none.
     */
    private int markX;
    private int markY;
    private String dialogText;
    /**
     * Line count and button mode of the dialog opened by openDialog. Mode -1 makes the left key
     * answer at once, 1 makes the right key answer at once, and other values wait for the closing
     * box.
     */
    private int dialogLines;
    private int dialogButtons;
    /**
     * 0 while the dialog waits, then 1 or 2 for the left or right key; updateDialog returns it
     * when Main.dialogDone is set, or at once for an immediate button.
     */
    private int dialogKey;
    /**
     * -1 outside the tutorial, otherwise the current stage 43 to 55, which is also the
     * Main.strings[2] index of its dialog.
     */
    int tutorialStage;
    /**
     * Frame at which a stage dialog was scheduled; update opens it 6 frames later, and 0 means
     * nothing is scheduled.
     */
    private int tutorialTimer;
    private int tutorialFirstServe;
    private int tutorialHintShown;
    private int tutorialServes;
    private int tutorialSuccesses;
    /**
     * Demonstration ball for tutorial stage 46, driven by homePlayer.simulate and drawn with its
     * trail.
     */
    private Ball replayBall;
    /**
     * Shots since the last crowd cheer; endPoint cheers when the count reaches 8.
     */
    private int shotsSinceCheer = 0;
    /**
     * Pause menu page: 1 main list, 2 options, 3 help, 4 confirm leave or quit, 5 notice that
     * resuming is blocked.
     */
    private int pauseMenuState;
    /**
     * Set by drawCallout from the match result text and read by endMatch to pick the sound.
     */
    private boolean playerWon = true;
    private boolean speedometerActive = false;
    private int speedometerPhase = 1;
    private int serveSpeed;
    private int speedDisplay;
    private int speedDigitDelay;
    private int speedTick;
    /**
     * Digits shown by updateSpeedometer: [0] hundreds, [1] tens, [2] ones.
     */
    private int[] counterDigits = new int[3];

    /**
     * The camera values come first because project needs them; tutorialStage -1 keeps the tutorial
     * branches off until startTutorial.
     */
    public TennisCanvas() {
        initCamera();
        tutorialStage = -1;
    }

    /**
     * Example: matchOptions[2] = 1 and matchOptions[3] = 1 give 3 games per set and 3 sets.
     * startRealMatch runs it again, so a real match after the tutorial rereads doubles and resets
     * the ends.
     */
    private void setupMatchRules() {
        partnerIndex = 0;
        doubles = Main.matchOptions[0] != 0;
        gamesPerSet = Main.matchOptions[2] + 2;
        maxSets = 2 * Main.matchOptions[3] + 1;
        courtSide = 1;
        sidesChanging = false;
    }

    /**
     * Runs at loadStep step 1. createSheets must come first because step 1 fills homeSheets right
     * after. matchCount rises here, and loadStep's last step starts the tutorial while it is at
     * most 2. The two ball-boy balls start at x 1660 and 16510, outside both outer lines.
     */
    protected final void initGame() {
        createSheets();
        Main.matchCount++;
        rallyHistory = new byte[3][100][2];
        rallyCounts = new byte[3][2];
        setWins = new byte[2];
        courtSheet = new SpriteFont();
        awaySheets = new SpriteFont[3];
        awaySheets[0] = new SpriteFont();
        awaySheets[1] = new SpriteFont();
        awaySheets[2] = new SpriteFont();
        introSheet = new SpriteFont();
        courtsideSheet = new SpriteFont();
        effectSheet = new SpriteFont();
        hudSheet = new SpriteFont();
        radarSheet = new SpriteFont();
        serveTargetA = new Ball(this, 8);
        serveTargetA.setState(new int[] { 1660, 0, 20300 }, null, null);
        serveTargetB = new Ball(this, 8);
        serveTargetB.setState(new int[] { 16510, 0, 16300 }, null, null);
        setupMatchRules();
    }

    /**
     * The ball leads the camera only while the point is live; otherwise the focus player does.
     */
    protected void updateCameraTarget() {
        if (state == 5 && pointFlags == 0) {
            followBall();
            return;
        }
        followPlayer(getFocusPlayer());
    }

    /**
     * Skipped in state 2, so the serve setup keeps the camera where resetCourt left it.
     */
    protected final void followPlayer(Player2 player) {
        if (state != 2) {
            trackPlayer(player);
        }
    }

    /**
     * Clears the pause flag and frees string table 2, which loadStep step 1 loaded.
     */
    public static void resetGameState() {
        Main.paused = false;
        Main.freeStringTable(2);
    }

    /**
     * 0 when the server is on the home player's side, so a serving partnerA also counts as 0.
     */
    private int servingSideIndex() {
        if (homePlayer.isHomeSide == servePlayer.isHomeSide) {
            return 0;
        }
        return 1;
    }

    /**
     * Makes a served point live. It counts the serve, clears the point state and starts the
     * speedometer from the ball's speed. It then runs the same onBallHit and afterShot steps as
     * any hit before moving to state 5.
     */
    public void startRally() {
        if (doubles) {
            hitTarget = homePlayer;
            hitTargetAway = awayPlayer;
        }
        if (serveFaults == 0) {
            statsCells[0][servingSideIndex()]++;
        } else {
            statsCells[4][servingSideIndex()]++;
        }
        // Clearing pointFlags marks the point live. followBall, onBallBounce and updatePlay all key on
        // it.
        pointEndFrame = 0;
        pointFlags = 0;
        servePlayer.onServeLaunched();
        // Speed of the ball after onServeLaunched; the 12 is passed through to Ball.magnitude3.
        int speed = Ball.magnitude3(ball.velX, ball.velY, ball.velZ, 12);
        speedDisplay = 0;
        speedometerActive = true;
        speedometerPhase = 1;
        counterDigits[0] = 0;
        counterDigits[1] = 0;
        counterDigits[2] = 0;
        if (Main.optionValues[4] == 1) {
            // Each operator truncates in turn: speed 25000 gives 25, 900, 90, 1170 and 146. The
            // other branch divides by 1609 first, so 25000 gives 15 and then 87.
            serveSpeed = speed / 1000 * 36 / 10 * 13 / 8;
        } else {
            serveSpeed = speed / 1609 * 36 / 10 * 13 / 8;
        }
        // onBallHit must run before afterShot. It flips readyStrikeOnOut and counts the shot, and
        // afterShot then prepares the receiver and places the mark from the new value.
        onBallHit(servePlayer);
        afterShot(servePlayer);
        ball.clearMark();
        // Adding the ball to balls lets updateObjects move it from the next frame.
        Main.addObject(balls, ball);
        lastOutX = 0;
        lastOutZ = 0;
        calloutText = -1;
        scoreMessageMode = -1;
        hintTimer = 0;
        state = 5;
        if (tutorialStage != -1) {
            tutorialServes++;
            // Records the frame of the first state 1 serve in the tutorial.
            if (tutorialFirstServe == 0 && servePlayer.state == 1) {
                tutorialFirstServe = Main.frameCount;
            }
        }
    }

    /**
     * A crossing lower than 950 stops the ball just short of the net on the side it came from
     * (18100 or 18500), keeps a fifth of its sideways speed and ends or marks the point through
     * onNetHit. A crossing from 950 up to 1000 only shows the spark and umpire animation, and the
     * ball carries on.
     */
    public void checkNetCord() {
        int clearance;
        if ((clearance = netClearance()) == 2 || clearance == 1) {
            showNetSpark();
            umpireAnim.setAnimation(hudSheet, courtSide == 1 ? 2 : 10, -1);
            if (clearance == 2) {
                if (ball.velZ > 0) {
                    ball.setPosZ(18100);
                } else {
                    ball.setPosZ(18500);
                }
                ball.velX = ball.velX / 5;
                ball.velY = 0;
                ball.velZ = 0;
                onNetHit();
            }
        }
    }

    /**
     * Judges a bounce only while the point is live. The wrong-half test comes first, then the
     * second-bounce test, then in or out for a ball still moving along the ground. judgeBounce
     * must run before checkLine, which reads the line distances that isOut stored.
     */
    public void onBallBounce(Ball bounced, int x, int y, int z) {
        if (state == 5 && pointFlags == 0) {
            // The net plane 18300 splits the halves. Example: with readyStrikeOnOut false the
            // other team must strike, so a bounce at z 20000 lands on the hitter's own half and
            // ends the point through callWrongSide.
            if (!readyStrikeOnOut && z > 18300 || readyStrikeOnOut && z < 18300) {
                callWrongSide();
                return;
            }
            // A bounceCount above 1 means the ball bounced again before anyone struck it.
            if (bounced.bounceCount > 1) {
                callDoubleBounce();
                return;
            }
            if ((bounced.velX != 0 || bounced.velZ != 0) && state == 5) {
                boolean out;
                if (out = judgeBounce(x, z)) {
                    callOut();
                    lastOutX = x;
                    lastOutZ = z;
                } else {
                    callIn();
                }
                checkLine(x, z);
            }
            return;
        }
    }

    /**
     * Splits chasing between a doubles pair. front is the partner nearer the net: the smaller z on
     * the isHomeSide side and the larger z otherwise. Exactly one of the two ends with chasing set.
     */
    private void assignChaser(Player2 player) {
        Player2 partner = getPartner(player);
        Player2 front = player;
        Player2 back = partner;
        // Swaps the pair when player is the deeper of the two, so front ends as the one nearer the
        // net.
        if (player.isHomeSide && player.posZ > partner.posZ || !player.isHomeSide && player.posZ < partner.posZ) {
            front = partner;
            back = player;
        }
        // On the return of serve (shotCount 1) front does not chase, so the back player takes it.
        if (shotCount > 1) {
            int frontZ = ((Ball) front).posZ;
            int backZ = ((Ball) back).posZ;
            int ballZ = ((Ball) ball).posZ;
            int landingZ = ball.orbitPoints[ball.orbitPoints.length - 1][1];
            // The ball is already deeper than front, so front gives it up.
            if (player.isHomeSide && frontZ < ballZ || !player.isHomeSide && frontZ > ballZ) {
                front.chasing = false;
            } else if (player.isHomeSide && landingZ < backZ || !player.isHomeSide && landingZ > backZ) {
                int landingX = ball.orbitPoints[ball.orbitPoints.length - 1][0];
                int frontDx = front.posX - ball.interpolateOrbit(frontZ);
                int frontDz = 0;
                if (front.isHomeSide && landingZ < frontZ || !front.isHomeSide && landingZ > frontZ) {
                    frontDx = front.posX - landingX;
                    frontDz = frontZ - landingZ;
                }
                int backDx = back.posX - landingX;
                int backDz = backZ - landingZ;
                if (frontDx * frontDx + frontDz * frontDz <= backDx * backDx + backDz * backDz) {
                    front.chasing = true;
                } else {
                    front.chasing = false;
                }
            } else {
                front.routeTarget = ball.interpolateOrbit(frontZ);
                back.routeTarget = ball.interpolateOrbit(backZ);
                int distance;
                // Sideways run needed, less a 1600 reach allowance and floored at 0. Example:
                // routeTarget 6000 and posX 9000 give 3000 - 1600 = 1400.
                if ((distance = Math.abs(front.routeTarget - front.posX) - 1600) < 0) {
                    distance = 0;
                }
                // runFrames divides by Player2.tableZ[0] and ballFrames by ball.velZ. Front chases
                // when ballFrames - runFrames is at least 84, since 84 * 12 / 1000 = 1 while 83
                // gives 0.
                int runFrames = distance / Player2.tableZ[0];
                int ballFrames;
                if (((ballFrames = (ballZ - frontZ) / ball.velZ) - runFrames) * 12 / 1000 >= 1) {
                    front.chasing = true;
                } else if (Math.abs(frontZ - ballZ) * Math.abs(back.routeTarget - back.posX) > Math.abs(backZ - ballZ) * Math.abs(front.routeTarget - front.posX)) {
                    front.chasing = true;
                } else {
                    front.chasing = false;
                }
            }
        } else {
            front.chasing = false;
        }
        // The pair always splits: back does whatever front does not.
        back.chasing = !front.chasing;
    }

    /**
     * Keeps the first prompt until something clears promptText; in the tutorial nothing is set.
     */
    private void showPrompt(String text) {
        if (this.promptText == null && tutorialStage == -1) {
            this.promptText = text;
        }
    }

    /**
     * analyzeShot runs first because prepareReturn, placeMark and assignChaser read the ball's new
     * orbitPoints. The team due to strike gets prepareReturn. In doubles the hitter becomes its
     * team's hitTarget, the receiving team's second player also prepares, and assignChaser then
     * splits that pair.
     */
    public void afterShot(Player2 hitter) {
        analyzeShot();
        if (readyStrikeOnOut == homePlayer.isHomeSide) {
            homePlayer.prepareReturn();
        } else {
            awayPlayer.prepareReturn();
        }
        placeMark();
        if (doubles) {
            if (hitter.isHomeSide == homePlayer.isHomeSide) {
                this.hitTarget = hitter;
            } else {
                hitTargetAway = hitter;
            }
            Player2 receiver = this.partnerA;
            // partnerA belongs to the home team and partnerB to the away team, so the receiver is
            // chosen by the team due to strike.
            if (readyStrikeOnOut != homePlayer.isHomeSide) {
                receiver = partnerB;
            }
            receiver.prepareReturn();
            assignChaser(receiver);
        }
    }

    /**
     * Called for each hit, the serve included. It counts shotKind 1 hits and picks the box the new
     * shot must land in, from the serve's court or from the side that struck. It then flips
     * readyStrikeOnOut and clears the last line call and walk animations. On the return of serve
     * (shotCount 1) it can flag the return.
     */
    public void onBallHit(Player2 hitter) {
        if (hitter.shotKind == 1) {
            statsCells[9][hitter.isHomeSide == homePlayer.isHomeSide ? 0 : 1]++;
        }
        // In the tutorial a hitter with state 1 is judged with the rally box, even on the
        // serve.
        if (state != 5 && (tutorialStage == -1 || hitter.state != 1)) {
            if (servePlayer.isHomeSide) {
                if (servePlayer.deuceSide) {
                    setServiceBox(1, 1, 2, 2);
                } else {
                    setServiceBox(2, 1, 3, 2);
                }
            } else if (servePlayer.deuceSide) {
                setServiceBox(2, 2, 3, 3);
            } else {
                setServiceBox(1, 2, 2, 3);
            }
        } else if (doubles) {
            if (readyStrikeOnOut) {
                setServiceBox(0, 0, 4, 2);
            } else {
                setServiceBox(0, 2, 4, 4);
            }
        } else if (readyStrikeOnOut) {
            setServiceBox(1, 0, 3, 2);
        } else {
            setServiceBox(1, 2, 3, 4);
        }
        // From here on it names the team due to strike the new shot.
        readyStrikeOnOut = !hitter.isHomeSide;
        // -118850 puts both distances beyond 500, so checkLine draws nothing until isOut measures
        // a new bounce.
        xLineDistance = -118850;
        zLineDistance = -118850;
        callType = 0;
        homeWalkAnim = -1;
        awayWalkAnim = -1;
        // shotCount 1 means this hit is the return of serve. An earlyHit return, or in doubles a
        // return by someone other than the server's current opponent, gives the point to the
        // server through callFault.
        if (shotCount == 1) {
            if (hitter.earlyHit || doubles && hitter != getOpponent(servePlayer)) {
                callFault();
            }
            if (!hitter.isHomeSide) {
                judgeSprites[1].setAnimation(hudSheet, 7, -2);
            }
            umpireAnim.setAnimation(hudSheet, courtSide == 1 ? 0 : 8, -1);
        }
        if (doubles) {
            getPartner(hitter).resumeReady();
        }
        // matchTime also rises on each hit, and drawClock shows that count as its minutes and
        // seconds.
        shotCount++;
        matchTime++;
        shotsSinceCheer++;
        clearMark();
    }

    /**
     * Animation sheet of one team, index 0 to 2 as loaded in loadStep.
     */
    public final SpriteFont frameSet(boolean home, int index) {
        if (home) {
            return homeSheets[index];
        }
        return awaySheets[index];
    }

    /**
     * Singles pairs homePlayer with awayPlayer. In doubles a partner maps to the other partner,
     * and when partnerIndex is 1 the answer moves to that player's partner. Example: home serving
     * with partnerIndex 1 gets partnerB. In singles any other player gives null.
     */
    public final Player2 getOpponent(Player2 player) {
        Player2 opponent = null;
        if (player == homePlayer) {
            opponent = awayPlayer;
        } else if (player == awayPlayer) {
            opponent = homePlayer;
        } else if (doubles) {
            if (player == partnerA) {
                opponent = partnerB;
            } else {
                opponent = partnerA;
            }
        }
        if (doubles && partnerIndex == 1) {
            opponent = getPartner(opponent);
        }
        return opponent;
    }

    /**
     * Uses isHomeSide to pick the team, then returns the other member; in singles the partners are
     * null, so homePlayer and awayPlayer get null.
     */
    public final Player2 getPartner(Player2 player) {
        if (player.isHomeSide == homePlayer.isHomeSide) {
            if (player == homePlayer) {
                return partnerA;
            }
            return homePlayer;
        }
        if (player == awayPlayer) {
            return partnerB;
        }
        return awayPlayer;
    }

    /**
     * Runs before each serve after a point. The server changes court after each point except
     * before the first point of a game (both counts 0) and before a second serve (serveFaults 1).
     * In doubles partnerIndex flips with it, so the receiver changes too. Example: at 15-0 the
     * second point is served from the other court.
     */
    private void prepareNextServe() {
        readyStrikeOnOut = servePlayer.isHomeSide;
        if (tutorialStage == -1 && serveFaults == 0 && (rallyHistory[setIndex][gameIndex][0] != 0 || rallyHistory[setIndex][gameIndex][1] != 0)) {
            servePlayer.deuceSide = !servePlayer.deuceSide;
            if (doubles) {
                partnerIndex = 1 - partnerIndex;
            }
        }
        resetJudges();
    }

    /**
     * Parks the two ball boys by courtSide (z 20300 or 16300, at x 1660 and 16510) and takes them
     * out of balls so updateObjects stops moving them.
     */
    private void resetBallBoys() {
        courtsideSprites[2].setAnimation(courtsideSheet, 5, -2);
        courtsideSprites[3].setAnimation(courtsideSheet, 6, -2);
        int leftZ = 16300;
        int rightZ = 20300;
        if (courtSide == 1) {
            leftZ = 20300;
            rightZ = 16300;
        }
        serveTargetA.setState(new int[] { 1660, 0, leftZ }, null, null);
        serveTargetB.setState(new int[] { 16510, 0, rightZ }, null, null);
        Main.removeObject(balls, serveTargetA);
        Main.removeObject(balls, serveTargetB);
    }

    /**
     * Does nothing unless a side change is pending. loadCourt repaints courtImage, so afterwards
     * resetIcons must recapture the clean patches and drawClock and drawSpeed must repaint their
     * digits.
     */
    private void swapSides() {
        if (sidesChanging) {
            if (courtSide == 1) {
                courtSide = 2;
            } else {
                courtSide = 1;
            }
            Main.collectGarbage();
            loadCourt(courtType, courtSide);
            Main.resetFrameClock();
            resetIcons(-1);
            sidesChanging = false;
            resetBallBoys();
            serveTargetA.updateScreenPos();
            serveTargetB.updateScreenPos();
            drawClock();
            drawSpeed(0);
            resetPlayerStats();
        }
    }

    /**
     * Returns the three judges to animation 7.
     */
    private void resetJudges() {
        for (int i = 0; i < judgeSprites.length; i++) {
            judgeSprites[i].setAnimation(hudSheet, 7, -2);
        }
    }

    /**
     * Resets the courtside, judge and umpire sprites, the ball boys, the players' positions and
     * the camera, and repaints the clock.
     */
    public void resetCourt() {
        for (int i = 0; i < 2; i++) {
            courtsideSprites[i].setAnimation(courtsideSheet, 0, -2);
        }
        resetBallBoys();
        courtsideSprites[4].setAnimation(courtsideSheet, 0, -2);
        resetJudges();
        umpireAnim.setAnimation(hudSheet, courtSide == 1 ? 1 : 9, -2);
        homePlayer.resetPosition();
        awayPlayer.resetPosition();
        if (doubles) {
            partnerA.resetPosition();
            partnerB.resetPosition();
        }
        resetCamera();
        drawClock();
    }

    /**
     * Sets a prompt only when someone has 3 points (advantage() nonzero). If the team ahead in
     * points also leads the set by a game and has at least gamesPerSet - 1 games, it sets text 20,
     * or text 21 when either team is one set from the match. Otherwise, when the receiving team is
     * ahead in points, it sets text 19. Example: 3 games per set, home up 2-1 in games and 40-15
     * in points, sets 0-0 of 3: text 20.
     */
    private void announceBigPoint() {
        int lead;
        if ((lead = advantage()) != 0) {
            if (lead > 0 && rallyCounts[setIndex][0] >= gamesPerSet - 1 && rallyCounts[setIndex][0] - rallyCounts[setIndex][1] >= 1
                    || lead < 0 && rallyCounts[setIndex][1] >= gamesPerSet - 1 && rallyCounts[setIndex][1] - rallyCounts[setIndex][0] >= 1) {
                if ((maxSets + 1) / 2 - setWins[0] != 1 && (maxSets + 1) / 2 - setWins[1] != 1) {
                    promptText = Main.strings[2][20];
                    return;
                }
                promptText = Main.strings[2][21];
                return;
            }
            int team;
            if ((team = servingTeam()) == 0 && lead < 0 || team == 1 && lead > 0) {
                promptText = Main.strings[2][19];
            }
        }
    }

    /**
     * Sets up a serve. It counts the ball-boy timer, clears the shot count, judge call and
     * scoreboard slide, checks that readyStrikeOnOut matches the server, resets the court and
     * players, and enters state 2.
     */
    private void beginServe() {
        if (ballBoyCountdown == 0) {
            ballBoyCountdown = 2;
        } else {
            ballBoyCountdown--;
        }
        changeoverPhase = 0;
        shotCount = 0;
        judgeCallFrame = 0L;
        scoreboardSlide = 0;
        Main.assertTrue(servePlayer.isHomeSide == readyStrikeOnOut, "m_servePlayer.m_bIsOnOut == m_bIsReadyStrikeOnOut");
        resetCourt();
        // In the tutorial a state 1 server serves by itself and the receiver waits.
        // Otherwise the players are placed and a big-point prompt may be set.
        if (tutorialStage != -1 && servePlayer.state == 1) {
            servePlayer.startBaselineSwing();
            getOpponent(servePlayer).resumeReady();
        } else {
            announceBigPoint();
            servePlayer.placeAsServer(servePlayer.deuceSide, 0);
            getOpponent(servePlayer).placeAsReceiver(servePlayer.deuceSide, 0);
            if (doubles) {
                Player2 partner;
                (partner = getPartner(servePlayer)).placeAsServer(servePlayer.deuceSide, 1);
                getOpponent(partner).placeAsReceiver(servePlayer.deuceSide, 1);
            }
            // Starts the scoreboard's 24-frame display timer.
            messageFrame = Main.frameCount;
        }
        state = 2;
    }

    /**
     * Returns 2 when the ball crossed the net plane during this step lower than 950, 1 when lower
     * than 1000, and 0 otherwise. The height at z 18300 comes from straight-line interpolation:
     * prev (z 18000, y 1200) to now (z 18600, y 700) gives -300 * 500 / -600 + 700 = 950, so the
     * result is 1.
     */
    private static int netClearance() {
        // No z motion means no crossing, and the return also avoids dividing by prevZ - z below.
        if (ball.prevZ == ((Ball) ball).posZ) {
            return 0;
        }
        int vz = ball.velZ;
        int prevZ = ball.prevZ;
        int z = ((Ball) ball).posZ;
        if (vz > 0 && prevZ < 18300 && z > 18300 || vz < 0 && prevZ > 18300 && z < 18300) {
            int height;
            if ((height = Math.abs((18300 - z) * (ball.prevY - ball.posY) / (prevZ - z) + ball.posY)) < 950) {
                return 2;
            }
            if (height < 1000) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Stores indices, not coordinates. isOut treats everything from min to max as inside, so with
     * min above max no bounce would count as in.
     */
    private void setServiceBox(int minX, int minZ, int maxX, int maxZ) {
        minXLine = minX;
        minZLine = minZ;
        maxXLine = maxX;
        maxZLine = maxZ;
    }

    /**
     * Records a line-call picture only for bounces within 500 of a box line and inside that line's
     * span widened by 500 at each end. callType is 1 for a z line alone, 2 for an x line alone,
     * and lineCallTypes[xLine][zLine] near a corner.
     */
    final void checkLine(int x, int z) {
        if (x >= courtXLines[minXLine] - 500 && x <= courtXLines[maxXLine] + 500 && Math.abs(zLineDistance) <= 500
                || z >= courtYLines[minZLine] - 500 && z <= courtYLines[maxZLine] + 500 && Math.abs(xLineDistance) <= 500) {
            int zLine = -1;
            int xLine = -1;
            if (Math.abs(zLineDistance) <= 500) {
                zLine = nearestZLine;
            }
            if (zLine != -1) {
                if (Math.abs(xLineDistance) <= 500) {
                    xLine = nearestXLine;
                }
                if (xLine != -1) {
                    // lineCallTypes needs an entry for every pair of x and z line indices the box
                    // can name.
                    callType = lineCallTypes[xLine][zLine];
                } else {
                    callType = 1;
                }
            } else {
                callType = 2;
            }
            // The velocity at the bounce sets the slope of the ball's path in drawLineCall's
            // radar.
            callBallVX = ball.velX;
            callBallVZ = ball.velZ;
        }
    }

    public final boolean isOut(int x, int z) {
        int minDx = x - courtXLines[minXLine];
        int maxDx = x - courtXLines[maxXLine];
        if (Math.abs(minDx) < Math.abs(maxDx)) {
            nearestXLine = minXLine;
            xLineDistance = minDx;
        } else {
            nearestXLine = maxXLine;
            xLineDistance = maxDx;
        }
        int minDz = z - courtYLines[minZLine];
        int maxDz = z - courtYLines[maxZLine];
        if (Math.abs(minDz) < Math.abs(maxDz)) {
            nearestZLine = minZLine;
            zLineDistance = minDz;
        } else {
            nearestZLine = maxZLine;
            zLineDistance = maxDz;
        }
        boolean out;
        if (x >= courtXLines[minXLine] && x <= courtXLines[maxXLine] && z >= courtYLines[minZLine] && z <= courtYLines[maxZLine]) {
            out = false;
        } else {
            out = true;
        }
        return out;
    }

    /**
     * Queues the walk animation for the team the call goes against: home's if the ball was called
     * in on home's half or called out when home hit it, otherwise away's. The animation id, 11 or
     * 12, follows courtSide.
     */
    private void queueWalk(boolean out) {
        if (!out && readyStrikeOnOut == homePlayer.isHomeSide || out && readyStrikeOnOut != homePlayer.isHomeSide) {
            homeWalkAnim = courtSide == 1 ? 11 : 12;
            return;
        }
        awayWalkAnim = courtSide == 1 ? 11 : 12;
    }

    /**
     * Near a line the call can go wrong. With margin the smaller distance to a box line, below 200
     * it compares Main.random(0, 99) with 5 * margin / 200: margin 100 gives 2 and margin 0 gives
     * 0. A draw below that flips the call, and a walk is queued when a second draw exceeds 50 *
     * margin / 200. Otherwise a third draw below 5 * margin / 200 queues a walk with the call
     * kept.
     */
    private boolean judgeBounce(int x, int z) {
        boolean out = isOut(x, z);
        lastCallOut = out;
        int margin;
        if ((margin = Math.min(Math.abs(xLineDistance), Math.abs(zLineDistance))) < 200) {
            if (Main.random(0, 99) < 5 * margin / 200) {
                out = !out;
                if (Main.random(0, 99) > 50 * margin / 200) {
                    queueWalk(out);
                }
            } else if (Main.random(0, 99) < 5 * margin / 200) {
                queueWalk(out);
            }
        }
        return out;
    }

    /**
     * Scores one point for the home team or the other. It updates the serve statistics and
     * prompts, closes games, sets and the match, and picks reaction ids; the tutorial skips it.
     * scoreMessageMode -2 asks drawCallout for the point score unless a game result replaces it.
     */
    private void awardPoint(boolean homeWins) {
        if (tutorialStage != -1) {
            return;
        }
        scoreMessageMode = -2;
        // 1 when the winning team is the serving team.
        int serverWon = homeWins && TennisCanvas.homePlayer.isHomeSide == servePlayer.isHomeSide || !homeWins && TennisCanvas.homePlayer.isHomeSide != servePlayer.isHomeSide ? 1 : 0;
        // A point counts for the serve statistics once the serve was returned or the server won.
        if (shotCount > 1 || serverWon != 0) {
            if (serveFaults == 0) {
                statsCells[1][servingSideIndex()]++;
                if (serverWon != 0) {
                    statsCells[3][servingSideIndex()]++;
                }
            } else {
                statsCells[5][servingSideIndex()]++;
                if (serverWon != 0) {
                    statsCells[7][servingSideIndex()]++;
                }
            }
        }
        // Prompts after home wins on a double bounce. Text 29 is used in shotKind 1. Otherwise 27 or
        // 28 is used when the receiver stood behind the service line (z past 24700 or below
        // 11900), split by ball speed 20000, and 26 for a fast ball inside it.
        if (homeWins && (pointFlags & 0x10) != 0 && (doubles && hitTarget == TennisCanvas.homePlayer || !doubles)) {
            if (TennisCanvas.homePlayer.shotKind == 1) {
                showPrompt(Main.strings[2][29]);
            } else {
                Player2 receiver = this.awayPlayer;
                if (doubles && this.awayPlayer.chasing) {
                    receiver = partnerB;
                }
                if (receiver.isHomeSide && receiver.posZ > 24700 || !receiver.isHomeSide && receiver.posZ < 11900) {
                    if (ball.shotSpeed >= 20000) {
                        showPrompt(Main.strings[2][27]);
                    } else {
                        showPrompt(Main.strings[2][28]);
                    }
                } else if (ball.shotSpeed >= 20000) {
                    showPrompt(Main.strings[2][26]);
                }
            }
        }
        int winner = 0;
        if (!homeWins) {
            winner = 1;
        }
        int winnerReaction = -1;
        int loserReaction = -1;
        Player2 winnerPlayer = TennisCanvas.homePlayer;
        Player2 loserPlayer = this.awayPlayer;
        if (!homeWins) {
            winnerPlayer = this.awayPlayer;
            loserPlayer = TennisCanvas.homePlayer;
        }
        byte[] points = rallyHistory[setIndex][gameIndex];
        byte newPoints = (byte) (points[winner] + 1);
        points[winner] = newPoints;
        // A game needs 4 or more points and a lead of 2: 4-2 and 5-3 finish it, 4-3 does not.
        if (newPoints >= 4 && newPoints - rallyHistory[setIndex][gameIndex][1 - winner] >= 2) {
            // 11 or 12, by which team has more points in this game (12 when index 0 leads).
            int gameWinnerText = 11;
            if (rallyHistory[setIndex][gameIndex][0] > rallyHistory[setIndex][gameIndex][1]) {
                gameWinnerText = 12;
            }
            int resultText = 15;
            rallyCounts[setIndex][winner]++;
            // A set goes to the first team with gamesPerSet games. The two-game lead is demanded
            // only once gameIndex has reached 99, the last slot of rallyHistory. Example: with 3
            // games per set, 3-2 wins the set.
            if (rallyCounts[setIndex][winner] >= gamesPerSet && (gameIndex < 99 || rallyCounts[setIndex][winner] - rallyCounts[setIndex][1 - winner] >= 2)) {
                // (maxSets + 1) / 2 set wins end the match: 2 of 3 sets, or 1 of 1.
                if (++setWins[winner] >= (maxSets + 1) / 2) {
                    winnerReaction = 2;
                    // A losing server gets reaction 3; a losing receiver gets it only when
                    // Main.random(0, 100) is at most 10.
                    if (loserPlayer.isHomeSide == servePlayer.isHomeSide) {
                        loserReaction = 3;
                    } else if (Main.random(0, 100) <= 10) {
                        loserReaction = 3;
                    }
                    matchOver = true;
                    resultText = 17;
                } else {
                    nextSet();
                    resultText = 16;
                }
            } else {
                // The receiving team won the game: the winner gets reaction 2 and the loser 3.
                if (winnerPlayer.isHomeSide != servePlayer.isHomeSide) {
                    winnerReaction = 2;
                    loserReaction = 3;
                } else {
                    if (winnerPlayer.shotKind == 1) {
                        queueCrowdSound(21);
                        winnerReaction = 2;
                    } else {
                        if (Main.random(0, 100) <= 10) {
                            winnerReaction = 2;
                        }
                        queueCrowdSound(20);
                    }
                    if (Main.random(0, 100) <= 10) {
                        loserReaction = 3;
                    }
                }
                // gameIndex is still the finished game's index, so ends change after games with
                // index 0, 2 and 4, that is after the first, third and fifth games.
                if ((gameIndex + 1) % 2 != 0) {
                    requestSideChange();
                }
                nextGame();
            }
            scoreMessageMode = 1;
            gameResultText = new StringBuffer().append(Main.strings[0][resultText]).append(" ").append(Main.strings[0][gameWinnerText]).toString();
        } else {
            if (winnerPlayer.shotKind == 1) {
                queueCrowdSound(21);
                winnerReaction = 2;
            } else {
                if (Main.random(0, 100) <= 10) {
                    winnerReaction = 2;
                }
                queueCrowdSound(20);
            }
            if (Main.random(0, 100) <= 10) {
                loserReaction = 3;
            }
            clearFaults();
        }
        // Reaction ids are kept per team; endPoint applies them to players.
        if (homeWins) {
            homeReaction = winnerReaction;
            awayReaction = loserReaction;
        } else {
            homeReaction = loserReaction;
            awayReaction = winnerReaction;
        }
        scoreboardDirty = true;
    }

    /**
     * -1 becomes 0 or 1 at random. A reaction other than 0 and 2 turns into 0 when the player
     * stands more than 600 beyond its end's outer z line (30185 for the isHomeSide end, 6415 for
     * the other).
     */
    private static int adjustReaction(Player2 player, int reaction) {
        if (reaction == -1) {
            reaction = Main.random(0, 1) == 0 ? 0 : 1;
        }
        if (reaction != 0 && reaction != 2 && (player.isHomeSide && player.posZ - 30185 > 600 || !player.isHomeSide && 6415 - player.posZ > 600)) {
            reaction = 0;
        }
        return reaction;
    }

    /**
     * Sends the ball boys toward each other at speed 3500, A from x 1660 toward larger x and B
     * from 16510 toward smaller x, and adds them to balls so updateObjects moves them.
     */
    private void runBallBoys() {
        courtsideSprites[3].setAnimation(courtsideSheet, 8, 2);
        serveTargetB.velX = -3500;
        courtsideSprites[2].setAnimation(courtsideSheet, 7, 2);
        serveTargetA.velX = 3500;
        Main.addObject(balls, serveTargetB);
        Main.addObject(balls, serveTargetA);
    }

    /**
     * True when Main.random(0, 5) returns 0 or 1.
     */
    private static boolean randomChance() {
        if (Main.random(0, 5) <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Ends a point once a pointFlags bit is set. It clears the mark and speed level, records the
     * frame, awards the point by flag, picks reactions and triggers courtside animations. Bits 8,
     * 0x10, 4 and 0x20 are tested before the serve case, so a bad return or a serve that bounced
     * twice is scored before an out or net serve is treated as a fault.
     */
    private void endPoint() {
        if (shotsSinceCheer >= 8) {
            queueCrowdSound(21);
            shotsSinceCheer = 0;
        }
        clearMark();
        ((Ball) ball).speedLevel = 0;
        pointEndFrame = Main.frameCount;
        homeReaction = -1;
        awayReaction = -1;
        // Bit 8 gives the point to the serving side. onBallHit raises it for an illegal return or, in
        // doubles, a return by the wrong receiver.
        if ((pointFlags & 8) != 0) {
            calloutText = 17;
            awardPoint(TennisCanvas.homePlayer.isHomeSide == servePlayer.isHomeSide);
        } else if ((pointFlags & 0x10) != 0) {
            // The serve itself bounced twice unreturned. It counts in row 2 on a first serve, with
            // a prompt and cheer when the home player served, or in row 6 on a second serve.
            if (shotCount == 1) {
                if (serveFaults == 0) {
                    if (servePlayer == TennisCanvas.homePlayer) {
                        showPrompt(Main.strings[2][25]);
                        queueCrowdSound(21);
                    }
                    statsCells[2][servingSideIndex()]++;
                } else {
                    statsCells[6][servingSideIndex()]++;
                }
            }
            // The team due to strike let the ball bounce twice, so the other team wins; bit 0x20
            // scores the same way.
            awardPoint(readyStrikeOnOut != TennisCanvas.homePlayer.isHomeSide);
        } else if ((pointFlags & 4) != 0) {
            awardPoint(readyStrikeOnOut == TennisCanvas.homePlayer.isHomeSide);
        } else if ((pointFlags & 0x20) != 0) {
            awardPoint(readyStrikeOnOut != TennisCanvas.homePlayer.isHomeSide);
        } else if (shotCount <= 1) {
            if (tutorialStage == 54 && servePlayer == TennisCanvas.homePlayer && shotCount == 1) {
                tutorialTimer = Main.frameCount;
                tutorialStage = 51;
            }
            if (serveFaults++ == 0) {
                calloutText = 17;
            } else {
                statsCells[8][servingSideIndex()]++;
                calloutText = 18;
                awardPoint(TennisCanvas.homePlayer.isHomeSide != servePlayer.isHomeSide);
            }
        } else if ((pointFlags & 7) != 0) {
            awardPoint(readyStrikeOnOut == TennisCanvas.homePlayer.isHomeSide);
            if ((pointFlags & 2) != 0) {
                calloutText = 16;
            }
        }
        // In doubles the team reaction goes to the latest hitter when it is 2, otherwise to a
        // random member.
        Player2 homeReactor = TennisCanvas.homePlayer;
        if (doubles) {
            if (hitTarget != null && homeReaction == 2) {
                homeReactor = hitTarget;
            } else if (Main.random(0, 100) < 50) {
                homeReactor = partnerA;
            }
        }
        homeReaction = adjustReaction(homeReactor, homeReaction);
        // A home singles match win replaces the reaction: 19 in Main.gameMode 6 round 3 or on
        // randomChance, else 18 when the home team served the last point and 2 when it received.
        if (matchOver && setWins[0] > setWins[1] && !doubles) {
            if (Main.gameMode == 6 && Main.tourRound == 3) {
                homeReaction = 19;
            } else if (randomChance()) {
                homeReaction = 19;
            } else if (servePlayer.isHomeSide == TennisCanvas.homePlayer.isHomeSide) {
                homeReaction = 18;
            } else {
                homeReaction = 2;
            }
        }
        Player2 awayReactor = this.awayPlayer;
        if (doubles) {
            if (awayReactor != null && awayReaction == 2) {
                awayReactor = hitTargetAway;
            } else if (Main.random(0, 100) < 50) {
                awayReactor = partnerB;
            }
        }
        awayReaction = adjustReaction(awayReactor, awayReaction);
        // In the tutorial, reactions end as -1, and stages 49 and 55 are rescheduled through
        // tutorialTimer on every fourth serve.
        if (tutorialStage != -1) {
            tutorialHintShown = 0;
            homeReaction = 0;
            awayReaction = 0;
            switch (tutorialStage) {
                case 49:
                    if (servePlayer == this.awayPlayer && tutorialServes % 4 == 0) {
                        tutorialTimer = Main.frameCount;
                        tutorialStage = 49;
                    }
                    break;
                case 55:
                    if (servePlayer == TennisCanvas.homePlayer && shotCount == 1 && tutorialServes % 4 == 0) {
                        tutorialTimer = Main.frameCount;
                        tutorialStage = 55;
                    }
                    break;
                default:
                    break;
            }
            homeReaction = -1;
            awayReaction = -1;
        }
        homeReactor.setReaction(homeReaction, 0);
        awayReactor.setReaction(awayReaction, 0);
        // A partner copies a 2 or 3 reaction with start value 4 when Main.random(0, 99) is below
        // 33, and gets 0 otherwise.
        if (doubles) {
            if (homeReaction != 2 && homeReaction != 3 || Main.random(0, 99) >= 33) {
                getPartner(homeReactor).setReaction(0, 0);
            } else {
                getPartner(homeReactor).setReaction(homeReaction, 4);
            }
            if (awayReaction != 2 && awayReaction != 3 || Main.random(0, 99) >= 33) {
                getPartner(awayReactor).setReaction(0, 0);
            } else {
                getPartner(awayReactor).setReaction(awayReaction, 4);
            }
        }
        resetJudges();
        int leftAnim = -1;
        int rightAnim = -1;
        // Courtside sprites 0 and 1 play animation 1 when the ball-boy timer is at 0 and the away
        // team served.
        if (ballBoyCountdown == 0 && servePlayer.isHomeSide == this.awayPlayer.isHomeSide) {
            leftAnim = 1;
            rightAnim = 1;
        }
        if (leftAnim != -1) {
            courtsideSprites[0].setAnimation(courtsideSheet, leftAnim, -2);
        }
        if (rightAnim != -1) {
            courtsideSprites[1].setAnimation(courtsideSheet, rightAnim, -2);
        }
        // Bit 1 means the ball ended in the net, and the ball boys run to it.
        if ((pointFlags & 1) != 0) {
            runBallBoys();
        }
    }

    /**
     * A net hit while the point is live ends it with bit 1; after the point has already ended it
     * only adds bit 1 and sends the ball boys.
     */
    private void onNetHit() {
        if (state == 5) {
            if (pointFlags == 0) {
                pointFlags |= 1;
                endPoint();
                Main.playSound(4, 1);
                return;
            }
            pointFlags |= 1;
            runBallBoys();
        }
    }

    /**
     * The judges signal only on the non-isHomeSide half. Lines 0 and 1 go to judge 0, the centre line
     * to judge 1 with its signal chosen by which side of the line, and lines 3 and 4 to judge 2.
     */
    private void callOut() {
        Main.playSound(14, 1);
        // Bit 2 must be set before endPoint, which reads it to score the point and to show text
        // 16.
        pointFlags |= 2;
        endPoint();
        if (!readyStrikeOnOut) {
            if (nearestXLine == 0 || nearestXLine == 1) {
                judgeSprites[0].setAnimation(hudSheet, 4, -2);
                return;
            }
            if (nearestXLine == 2) {
                if (xLineDistance > 0) {
                    judgeSprites[1].setAnimation(hudSheet, 5, -2);
                    return;
                }
                judgeSprites[1].setAnimation(hudSheet, 4, -2);
                return;
            }
            if (nearestXLine == 3 || nearestXLine == 4) {
                judgeSprites[2].setAnimation(hudSheet, 5, -2);
                return;
            }
            Main.assertTrue(false, "it's impossible here!");
        }
    }

    private void callWrongSide() {
        // Set before endPoint, which gives the point to the team due to strike.
        pointFlags |= 4;
        endPoint();
    }

    private void callDoubleBounce() {
        // Set before endPoint, which gives the point to the team not due to strike.
        pointFlags |= 0x10;
        endPoint();
    }

    private void callFault() {
        Main.playSound(12, 1);
        // Set before endPoint, which tests bit 8 first and gives the point to the server.
        pointFlags |= 8;
        endPoint();
    }

    /**
     * The judges signal in only for balls landing on the non-isHomeSide half within 500 of an x line.
     * The judge is chosen by line, as in callOut.
     */
    private void callIn() {
        if (!readyStrikeOnOut && Math.abs(xLineDistance) <= 500) {
            if (nearestXLine != 0 && nearestXLine != 1) {
                if (nearestXLine == 2) {
                    judgeIndex = 1;
                } else if (nearestXLine != 3 && nearestXLine != 4) {
                    Main.assertTrue(false, "it's impossible here!");
                } else {
                    judgeIndex = 2;
                }
            } else {
                judgeIndex = 0;
            }
            judgeSprites[judgeIndex].setAnimation(hudSheet, 6, -2);
            judgeCallFrame = Main.frameCount;
        }
        // In the tutorial a good shot advances the script. Stage 47 moves to 48 when the away team
        // must return the ball, and stage 54 to 55 when the home player's serve lands in;
        // tutorialTimer delays the dialog by 6 frames.
        if (tutorialStage != -1 && tutorialTimer == 0) {
            switch (tutorialStage) {
                case 47:
                    if (readyStrikeOnOut == awayPlayer.isHomeSide) {
                        tutorialSuccesses++;
                        tutorialTimer = Main.frameCount;
                        tutorialStage = 48;
                        return;
                    }
                    break;
                case 54:
                    if (servePlayer == homePlayer && shotCount == 1) {
                        tutorialSuccesses++;
                        tutorialServes = 1;
                        tutorialTimer = Main.frameCount;
                        tutorialStage = 55;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the one-shot net effect; drawHitEffect draws it until it ends.
     */
    private void showNetSpark() {
        hitSprite.setAnimation(effectSheet, 0, -1);
    }

    /**
     * Draws one ball boy at its world position. right selects the one on the screen's right, which
     * is serveTargetB with courtSide 1 and serveTargetA with courtSide 2. When its courtside
     * animation reports -1 it restarts animation 7 or 8 for one loop.
     */
    private void updateBallBoy(boolean right) {
        Ball boy = this.serveTargetA;
        int index = 2;
        int anim = 7;
        if (courtSide == 1 && right || courtSide == 2 && !right) {
            boy = serveTargetB;
            index = 3;
            anim = 8;
        }
        worldToScreen(boy.screenPos, boy.posX, boy.posY, boy.posZ);
        if (drawCourtside(index, boy.screenPos[0], boy.screenPos[1]) == -1) {
            Main.removeObject(balls, ball);
            courtsideSprites[index].setAnimation(courtsideSheet, anim, 2);
            courtsideSprites[index].setLoops(1);
        }
    }

    /**
     * Draws the net effect at the fixed court pixel (129, 141) moved into view. With no sheet
     * attached, frame 0 of effectSheet is drawn as the resting picture, and a finished animation
     * detaches itself.
     */
    private void drawHitEffect() {
        scratchInts[0] = 129;
        scratchInts[1] = 141;
        toView(scratchInts);
        if (hitSprite.source != null) {
            if (hitSprite.drawAndStep(scratchInts[0], scratchInts[1], 0, 0, 0) == -1) {
                hitSprite.setAnimation(null, 0, 0);
                return;
            }
        } else {
            effectSheet.drawFrame(Main.graphics, 0, 0, scratchInts[0], scratchInts[1], 0, 0, 0);
        }
    }

    /**
     * Draws the ball at most once per frame, before the first object whose z exceeds the ball's,
     * so deeper objects cover it.
     */
    private void drawBallIfBehind(int ballZ, int limitZ) {
        if (ballDrawPending && ballZ < limitZ) {
            ballDrawPending = false;
            ball.renderOrbit();
        }
    }

    /**
     * During the serve setup while the scoreboard shows, draws the player's portrait beside it: to
     * the left for players left of the centre line x 9085, to the right otherwise.
     */
    private void drawPortrait(Player2 player) {
        if (tutorialStage == -1 && state == 2 && scoreboardSlide >= 0) {
            if (player.posX < 9085) {
                Main.portraitSheet.drawFrame(Main.graphics, 0 + player.character, 0, player.screenPos[0] - 22, player.screenPos[1] - 10, 0, 0, 0);
                return;
            }
            Main.portraitSheet.drawFrame(Main.graphics, 0 + player.character, 0, player.screenPos[0] + 22, player.screenPos[1] - 18, 0, 0, 0);
        }
    }

    /**
     * startPreServeAnims uses animations 4 to 7 for scenes with courtside sprites. Courtside
     * animation 2 pins the player to that sprite's spot, and 3 or 4 make the sprite follow the
     * player. Returns true when this call also drew that end's courtside sprites; force takes that
     * path whatever the animation. During a changeover walk (phase 5, or 2 with a side change) the
     * player is drawn at walkTarget instead of its world position.
     */
    private boolean drawPlayer(Player2 player, boolean force) {
        int ballZ = ((Ball) ball).posZ;
        int anim = player.animator.animation;
        boolean drawnWithBoys = false;
        if (anim >= 4 && anim <= 7 || force) {
            if (player.isHomeSide) {
                int boyAnim;
                if ((boyAnim = courtsideSprites[4].animation) != 4 && boyAnim != 3) {
                    if (boyAnim == 2) {
                        // Pinned spot at court y 225, x 91 for animation 6 and 163 otherwise;
                        // 30685 stands for its depth when placing the ball.
                        scratchInts[0] = (player.animator.animation == 6 ? 91 : 163) - homeX;
                        scratchInts[1] = 225 - homeY;
                        drawBallIfBehind(ballZ, 30685);
                        player.drawAt(scratchInts[0], scratchInts[1]);
                    } else {
                        drawBallIfBehind(ballZ, ((Ball) player).posZ);
                        if (changeoverPhase != 5 && (changeoverPhase != 2 || !sidesChanging)) {
                            player.renderOrbit();
                        } else {
                            player.drawAt(player.walkTarget[0] - homeX, player.walkTarget[1] - homeY);
                        }
                    }
                } else {
                    player.renderOrbit();
                    drawCourtside(4, player.screenPos[0], player.screenPos[1]);
                }
            } else {
                // carried becomes 1 once the player has been drawn on this end's pass, so the
                // second courtside sprite does not draw it again.
                int carried = 0;
                for (int side = 0; side < 2; side++) {
                    scratchInts[0] = (side == 0 ? 46 : 210) - homeX;
                    scratchInts[1] = 50 - homeY;
                    int boyAnim;
                    if ((boyAnim = courtsideSprites[side].animation) != 4 && boyAnim != 3) {
                        if (boyAnim == 2) {
                            drawBallIfBehind(ballZ, 5915);
                            player.drawAt(scratchInts[0], scratchInts[1]);
                            carried = 1;
                        } else if (side == 1 && carried == 0) {
                            drawBallIfBehind(ballZ, ((Ball) player).posZ);
                            if (changeoverPhase != 5 && (changeoverPhase != 2 || !sidesChanging)) {
                                player.renderOrbit();
                            } else {
                                player.drawAt(player.walkTarget[0] - homeX, player.walkTarget[1] - homeY);
                            }
                        }
                    } else {
                        player.renderOrbit();
                        carried = 1;
                        scratchInts[0] = player.screenPos[0];
                        scratchInts[1] = player.screenPos[1];
                    }
                    drawCourtside(side, scratchInts[0], scratchInts[1]);
                }
            }
            drawnWithBoys = true;
        } else {
            drawBallIfBehind(ballZ, ((Ball) player).posZ);
            if (changeoverPhase != 5 && (changeoverPhase != 2 || !sidesChanging)) {
                player.renderOrbit();
            } else {
                player.drawAt(player.walkTarget[0] - homeX, player.walkTarget[1] - homeY);
            }
        }
        // In serve phase 1 a marker from shadowSprite floats above each player: frame 46 for the
        // home player, 47 for the rest, raised less on the non-isHomeSide end.
        if (state == 2 && servePlayer.phase == 1) {
            int frame = 46;
            int offsetY = 35;
            if (player != homePlayer) {
                frame = 47;
                if (!player.isHomeSide) {
                    offsetY = 29;
                }
            }
            shadowSprite.drawFrame(Main.graphics, frame, 0, player.screenPos[0], player.screenPos[1] - offsetY, 0, 0, 0);
        }
        drawPortrait(player);
        return drawnWithBoys;
    }

    /**
     * Draws one end's team. Nothing is drawn in states 7 and 8, in the tutorial's opening dialog,
     * or during a side change in state 2. In doubles the player with smaller z is drawn first, and
     * the second is forced through the courtside path when the first did not draw the courtside
     * sprites, so at least one of the two calls draws them.
     */
    private void drawSide(boolean onOut) {
        if (state == 2 && sidesChanging || state == 11 && tutorialStage == 43 || state == 7 || state == 8) {
            return;
        }
        Player2 player;
        if ((player = TennisCanvas.homePlayer).isHomeSide != onOut) {
            player = awayPlayer;
        }
        if (doubles) {
            Player2 partner = getPartner(player);
            if (((Ball) player).posZ < ((Ball) partner).posZ) {
                drawPlayer(partner, !drawPlayer(player, false));
                return;
            }
            drawPlayer(player, !drawPlayer(partner, false));
            return;
        }
        drawPlayer(player, true);
    }

    /**
     * A null image draws into a new 125 x 45 image, and the cached bar images reuse their stored
     * Graphics. Home-side characters get the first background colour.
     */
    private Image renderProfileCard(int character, boolean home, Image image) {
        Image card = image;
        Graphics gfx;
        if (card == null) {
            card = Image.createImage(125, 45);
            gfx = card.getGraphics();
        } else if (card == nameBarImage) {
            gfx = nameBarGraphics;
        } else if (card == scoreBarImage2) {
            gfx = scoreBarGraphics;
        } else {
            gfx = card.getGraphics();
        }
        int background = 1613039;
        if (character != Main.homeCharacter && character != Main.homePartnerCharacter) {
            background = 12058624;
        }
        gfx.setColor(background);
        gfx.fillRect(0, 0, 125, 45);
        SpriteFont portraits = Main.portraitSheet;
        gfx.setColor(10003877);
        gfx.fillRect(1, 1, 30, 34);
        gfx.fillRect(32, 1, 93, 43);
        portraits.drawFrame(gfx, 0 + character, 0, 14, 19, 0, 0, 0);
        Main.menuFont.selectPalette(0);
        Main.menuFont.drawString(gfx, Main.strings[0][home ? 12 : 11], 3, 37, 0);
        Main.menuFont.drawString(gfx, Main.strings[2][38], 33, 3, 0);
        portraits.drawFrame(gfx, 10 + Main.characterFlags[character], 0, 114, 2, 0, 0, 0);
        Main.menuFont.selectPalette(1);
        Main.menuFont.selectPalette(0);
        Main.menuFont.drawString(gfx, Main.strings[2][39], 33, 11, 0);
        Main.menuFont.selectPalette(1);
        Main.menuFont.drawString(gfx, Main.characterHeights[character], 123, 11, 8);
        Main.menuFont.selectPalette(0);
        Main.menuFont.drawString(gfx, Main.strings[2][40], 33, 19, 0);
        Main.menuFont.selectPalette(1);
        Main.menuFont.drawString(gfx, Main.characterWeights[character], 123, 19, 8);
        Main.menuFont.selectPalette(0);
        Main.menuFont.drawString(gfx, Main.strings[2][41], 33, 27, 0);
        Main.menuFont.selectPalette(1);
        Main.menuFont.drawString(gfx, Main.characterPlays[character], 123, 27, 8);
        Main.menuFont.selectPalette(1);
        Main.menuFont.drawString(gfx, Main.characterTitles[character], 33, 37, 0);
        gfx.setColor(6052956);
        // Separators under the four stat rows at y 9, 17, 25 and 33.
        for (int row = 0; row < 4; row++) {
            gfx.drawLine(32, 1 + (row + 1) * 8, 123, 1 + (row + 1) * 8);
        }
        return card;
    }

    /**
     * Draws the 60 x 8 name strip in the team colour, then the card image 8 pixels below it; the
     * colour test is the same as renderProfileCard's.
     */
    private static void drawProfileCard(Image image, int character, int x, int y) {
        int background = 1613039;
        if (character != Main.homeCharacter && character != Main.homePartnerCharacter) {
            background = 12058624;
        }
        Main.graphics.setColor(background);
        Main.graphics.fillRect(x, y, 60, 8);
        Main.nameFont.drawString(Main.graphics, Main.characterNames[character], x + 1, y + 1, 0);
        Main.graphics.drawImage(image, x, y + 8, 0);
    }

    /**
     * Intro sparkle while the camera is near the top (homeY below 20). When the cursor sprite is
     * not showing animation 49, or has finished it, the sprite restarts at a random spot: x from
     * 66 to 166 with values above 116 moved up by 19, leaving a gap, and y from -20 to 20.
     */
    private void updateIntroEffect() {
        if (homeY >= 20) {
            return;
        }
        int restart = 0;
        if (cursorSprite.source != shadowSprite) {
            restart = 1;
        } else if (cursorSprite.drawAndStep(markX - homeX, markY - homeY, 0, 0, 0) == -1) {
            restart = 1;
        }
        if (restart != 0) {
            cursorSprite.setAnimation(shadowSprite, 49, -1);
            markX = Main.random(66, 166);
            if (markX > 116) {
                markX += 19;
            }
            markY = Main.random(-20, 20);
        }
    }

    /**
     * Paints in depth order. Trails, mark and judges come first, then the non-isHomeSide team
     * (smaller z), the ball boys, net effect and umpire, then the isHomeSide team, with
     * drawBallIfBehind slotting the ball in between. In state 1 the intro sequence replaces the
     * teams and drives its own cards.
     */
    private void drawWorld() {
        for (int i = 0; i < allPlayers.length; i++) {
            allPlayers[i].drawTrail();
        }
        drawMark();
        drawJudges();
        // The ball is drawn in play, in pause and in a started tutorial rally; after a point, only
        // while it is still in balls.
        ballDrawPending = (state == 5 || state == 10 || state == 11 && shotCount > 0) && (pointFlags == 0 || pointFlags != 0 && Main.findObject(balls, ball, 0) >= 0);
        int ballZ = 0;
        if (ballDrawPending) {
            ballZ = ((Ball) ball).posZ;
            ball.updateScreenPos();
            if (pointFlags == 0) {
                ball.updatePending();
            }
        }
        if (state == 1) {
            updateIntroEffect();
            if (scrollDX == 0 && scrollDY == 0) {
                introSheet.selectPalette(1);
                awayPlayer.animator.drawAndStep(11 - homeX, 91 - homeY, 0, 0, 0);
                if (awayPlayer.animator.frame >= 4 && doubles) {
                    introSheet.selectPalette(3);
                    partnerB.animator.drawAndStep(11 - homeX + 2, 91 - homeY + 5, 0, 0, 0);
                }
                // Frame 139 of the away intro starts the home intro and renders the home cards; in
                // singles the home card reuses scoreBarImage2 through renderProfileCard's cached
                // Graphics.
                if (awayPlayer.animator.frame == 139) {
                    homePlayer.animator.setAnimation(introSheet, 0, -1);
                    if (doubles) {
                        partnerA.animator.setAnimation(introSheet, 0, -1);
                        nameBarImage = renderProfileCard(Main.homePartnerCharacter, true, null);
                        scoreBarImage2 = renderProfileCard(Main.homeCharacter, true, null);
                    } else {
                        scoreBarImage2 = renderProfileCard(Main.homeCharacter, true, scoreBarImage2);
                    }
                }
            }
        } else {
            drawSide(false);
        }
        updateBallBoy(true);
        drawHitEffect();
        drawUmpire();
        updateBallBoy(false);
        if (state == 1) {
            if (scrollDX == 0 && scrollDY == 0) {
                if (homePlayer.animator.source != null) {
                    introSheet.selectPalette(0);
                    // When the home intro finishes, the whole intro ends and the rest of this
                    // frame is skipped.
                    if (homePlayer.animator.drawAndStep(9 - homeX, 69 - homeY, 0, 0, 0) == -1) {
                        endIntro();
                        return;
                    }
                    int homeCardX;
                    // Cards slide in 5 pixels per frame from 176 and stop at 50: frame 20 gives
                    // 76, and frame 26 would give 46 but is held at 50. The away cards move 6
                    // pixels per frame.
                    if ((homeCardX = 176 - 5 * homePlayer.animator.frame) < 50) {
                        homeCardX = 50;
                    }
                    if (doubles) {
                        if (homePlayer.animator.frame >= 5) {
                            introSheet.selectPalette(2);
                            partnerA.animator.drawAndStep(9 - homeX + 2, 69 - homeY + 5, 0, 0, 0);
                        }
                        drawProfileCard(nameBarImage, Main.homePartnerCharacter, homeCardX, 20);
                    }
                    drawProfileCard(scoreBarImage2, Main.homeCharacter, homeCardX, 80);
                }
                int awayCardX;
                if ((awayCardX = 176 - 6 * awayPlayer.animator.frame) < 50) {
                    awayCardX = 50;
                }
                if (doubles) {
                    if (awayPlayer.animator.frame <= 139) {
                        drawProfileCard(nameBarImage, Main.awayCharacter, awayCardX, 80);
                        drawProfileCard(scoreBarImage2, Main.awayPartnerCharacter, awayCardX, 20);
                    }
                } else {
                    drawProfileCard(nameBarImage, Main.awayCharacter, awayCardX, 20);
                }
            } else if (homeX <= 0) {
                if (scrollDX == -2) {
                    scrollDX = 0;
                    scrollDY = 2;
                } else if (homeY >= 41) {
                    scrollDY = 0;
                    nameBarImage = renderProfileCard(Main.awayCharacter, false, null);
                    if (doubles) {
                        scoreBarImage2 = renderProfileCard(Main.awayPartnerCharacter, false, null);
                    }
                }
            }
        } else {
            drawTutorialOverlay();
            drawSide(true);
        }
        // 36600 is deeper than anything drawn, so a ball not yet drawn is drawn last.
        drawBallIfBehind(ballZ, 36600);
        if (tutorialStage != -1) {
            ball.drawTrail(16773120, 16711680, 0);
        }
        if (speedometerActive) {
            updateSpeedometer();
        }
        if (tutorialStage == 46 && replayBall != null) {
            replayBall.drawTrail(0, 0, 1);
        }
    }

    /**
     * Rolls the serve speed in from the ones digit. Each phase shows random higher digits, raises
     * its own digit by 2 every speedDigitDelay frames, and fixes it at the target once reached or
     * passed. Example: 147 runs ones 0, 2, 4, 6, 8 and fixes 7, then tens 0, 2, 4, then hundreds
     * 0, 2 fixing 1, and the final value is drawn once more.
     */
    private void updateSpeedometer() {
        Main.random(0, 999);
        switch (speedometerPhase) {
            case 1:
                speedometerPhase = 2;
                speedDigitDelay = 1;
                counterDigits[2] = 0;
                return;
            case 2:
                speedTick++;
                speedDisplay = Main.random(0, 9) * 100 + Main.random(0, 9) * 10 + counterDigits[2];
                drawSpeed(speedDisplay);
                if (speedTick == speedDigitDelay) {
                    speedTick = 0;
                    if (counterDigits[2] >= serveSpeedDigit(1)) {
                        speedometerPhase = 3;
                        counterDigits[1] = 0;
                        speedTick = 0;
                        counterDigits[2] = serveSpeedDigit(1);
                        return;
                    }
                    counterDigits[2] += 2;
                    return;
                }
                break;
            case 3:
                speedTick++;
                speedDisplay = Main.random(0, 9) * 100 + counterDigits[1] * 10 + counterDigits[2];
                drawSpeed(speedDisplay);
                if (speedTick == speedDigitDelay) {
                    speedTick = 0;
                    if (counterDigits[1] >= serveSpeedDigit(2)) {
                        speedometerPhase = 4;
                        counterDigits[0] = 0;
                        speedTick = 0;
                        counterDigits[1] = serveSpeedDigit(2);
                        return;
                    }
                    counterDigits[1] += 2;
                    return;
                }
                break;
            case 4:
                speedTick++;
                speedDisplay = counterDigits[0] * 100 + counterDigits[1] * 10 + counterDigits[2];
                drawSpeed(speedDisplay);
                if (speedTick == speedDigitDelay) {
                    speedTick = 0;
                    if (counterDigits[0] >= serveSpeedDigit(3)) {
                        speedometerActive = false;
                        speedTick = 0;
                        counterDigits[0] = serveSpeedDigit(3);
                        speedDisplay = counterDigits[0] * 100 + counterDigits[1] * 10 + counterDigits[2];
                        drawSpeed(speedDisplay);
                        return;
                    }
                    counterDigits[0] += 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Position 1 gives the ones digit, 2 the tens and 3 the hundreds: 146 gives 6, 4 and 1.
     */
    private int serveSpeedDigit(int position) {
        int remaining = this.serveSpeed;
        int digit = 0;
        for (int i = 0; i < position; i++) {
            digit = remaining % 10;
            remaining /= 10;
        }
        return digit;
    }

    private void drawTargetGrid(int selected, boolean blink, int highlight, boolean large) {
        int radius = 6;
        int stepX = 685;
        int stepZ = 1066;
        int[] point = new int[2];
        int centerX = 9085;
        SpriteFont font = Main.smallFont;
        if (large) {
            centerX = 13200;
            stepX = 1371;
            stepZ = 2133;
            radius = 12;
            font = Main.menuFont;
        }
        int x = centerX - 5 * stepX;
        for (int col = 0; col < 3; col++) {
            int z = 18300 - 5 * stepZ;
            for (int row = 0; row < 3; row++) {
                int zone = row * 3 + col + 1;
                int color = 3653192;
                if (blink && selected == zone && Main.frameCount % 4 <= 1) {
                    color = highlight;
                } else if (!blink && selected == zone) {
                    color = highlight;
                }
                worldToScreen(point, x, 0, z);
                Main.graphics.setColor(color);
                Main.graphics.fillArc(point[0] - radius, point[1] - radius, radius * 2, radius * 2, 0, 360);
                font.drawString(Main.graphics, String.valueOf(row * 3 + col + 1), point[0], point[1], 3);
                z += stepZ * 2;
            }
            x += stepX * 2;
        }
    }

    private void drawAimArrow(int direction) {
        Main.drawArrow(homePlayer.screenPos[0], homePlayer.screenPos[1], 0, arrowFrame(direction), -25, -20, -15, false);
    }

    private static int arrowFrame(int direction) {
        switch (direction) {
            case 1:
                return 22;
            case 2:
                return 27;
            case 3:
                return 25;
            case 4:
                return 24;
            case 5:
                return 23;
            case 6:
                return 26;
            case 7:
                return 21;
            case 8:
                return 28;
            default:
                return -1;
        }
    }

    private void drawTutorialOverlay() {
        if (tutorialStage == -1) {
            return;
        }
        if (tutorialStage == 44 && homePlayer.phase == 6 && homePlayer.routeState == 0) {
            drawQuad(16711680, true, true, ball.orbitPoints[4][0] - 1600, 0, ball.orbitPoints[4][1], ball.orbitPoints[4][0] + 1600, 0, ball.orbitPoints[4][1],
                    ball.orbitPoints[13][0] + 1600, 0, ball.orbitPoints[13][1], ball.orbitPoints[13][0] - 1600, 0, ball.orbitPoints[13][1]);
        }
        if (homePlayer.phase == 6 && homePlayer.routeState == 0) {
            drawAimArrow(homePlayer.subPhase);
        } else if (pointFlags == 0 && (homePlayer.phase == 6 && homePlayer.routeState != 0 || awayPlayer.isHomeSide == readyStrikeOnOut && shotCount > 0 && state == 5) && servePlayer == awayPlayer) {
            int zone;
            if ((zone = homePlayer.targetZone) == -1) {
                zone = homePlayer.lastZone;
            }
            if (shotCount == 2 && ((Ball) ball).bounceCount >= 1) {
                drawTargetGrid(zone, true, 16777215, true);
            } else {
                drawTargetGrid(zone, false, 16711680, true);
            }
        }
        if (tutorialStage >= 53 && (homePlayer.phase >= 2 || shotCount > 0)) {
            int zone;
            if ((zone = homePlayer.targetZone) == -1) {
                zone = homePlayer.lastZone;
            }
            if (((Ball) ball).bounceCount >= 1 && state != 2) {
                if (state == 5) {
                    drawTargetGrid(zone, true, 16777215, false);
                    return;
                }
            } else {
                drawTargetGrid(zone, false, 16711680, false);
            }
        }
    }

    private void drawUmpire() {
        int x = 206;
        int y = 140;
        int anim = 1;
        if (courtSide == 2) {
            x = 56;
            y = 141;
            anim = 9;
        }
        if (umpireAnim.drawAndStep(x - homeX, y - homeY, 0, 0, 0) == -1) {
            umpireAnim.setAnimation(hudSheet, anim, -2);
        }
    }

    private void drawJudges() {
        drawJudge(0, 84 - homeX, 56 - homeY);
        drawJudge(1, 128 - homeX, 56 - homeY);
        drawJudge(2, 174 - homeX, 56 - homeY);
    }

    private void drawJudge(int index, int x, int y) {
        AnimatedSprite judge;
        if (!(judge = judgeSprites[index]).stopped || iconBaked[index] == 0) {
            judge.drawAndStep(x, y, 0, 0, 0);
            if (judge.stopped) {
                Graphics court = TennisCanvas.courtGraphics;
                if (iconBaked[index] == 1) {
                    court.drawImage(iconImages[index], iconRegions[index][0], iconRegions[index][1], 0);
                }
                // a finished animation is baked into the court background
                judge.drawTo(court, x + homeX, y + homeY, 0, 0, 0);
                iconBaked[index] = 1;
            }
        }
    }

    private int drawCourtside(int index, int x, int y) {
        AnimatedSprite sprite = courtsideSprites[index];
        int slot = index + judgeSprites.length;
        int anim = sprite.animation;
        int frame;
        if (sprite.stopped && iconBaked[slot] != 0) {
            if (anim != 4 && anim != 3) {
                frame = sprite.frame;
            } else {
                frame = sprite.drawAndStep(x, y, 0, 0, 0);
            }
        } else {
            frame = sprite.drawAndStep(x, y, 0, 0, 0);
            if (sprite.stopped && anim != 4 && anim != 3) {
                Graphics court = TennisCanvas.courtGraphics;
                if (iconBaked[slot] == 1) {
                    court.drawImage(iconImages[slot], iconRegions[slot][0], iconRegions[slot][1], 0);
                }
                sprite.drawTo(court, x + homeX, y + homeY, 0, 0, 0);
                iconBaked[slot] = 1;
            }
        }
        return frame;
    }

    private void restoreIcons() {
        Graphics court = TennisCanvas.courtGraphics;
        for (int i = 0; i < judgeSprites.length; i++) {
            if (!judgeSprites[i].stopped && iconBaked[i] == 1) {
                court.drawImage(iconImages[i], iconRegions[i][0], iconRegions[i][1], 0);
                iconBaked[i] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (!courtsideSprites[i].stopped && iconBaked[i + judgeSprites.length] == 1) {
                court.drawImage(iconImages[i + judgeSprites.length], iconRegions[i + judgeSprites.length][0], iconRegions[i + judgeSprites.length][1], 0);
                iconBaked[i + judgeSprites.length] = 0;
            }
        }
    }

    public final void drawSpeed(int value) {
        int x = 55;
        int y = 33;
        if (courtSide == 2) {
            x = 188;
            y = 32;
        }
        Graphics court;
        (court = TennisCanvas.courtGraphics).setColor(59, 147, 107);
        court.fillRect(x, y, 17, 7);
        Main.digitFont.drawString(court, Main.padNumber(value, 3), x - 1, y, 0);
    }

    /**
     * matchTime counts shots (see onBallHit) and is split as matchTime / 60 and % 60, so 75 shows 01
     * and 15. Both fields are painted into the court image, so they must be redrawn after
     * loadCourt repaints it.
     */
    public final void drawClock() {
        int x = 188;
        int y = 39;
        if (courtSide == 2) {
            x = 55;
            y = 40;
        }
        Graphics court = TennisCanvas.courtGraphics;
        int minutes = matchTime / 60;
        int seconds = matchTime % 60;
        court.setColor(89, 105, 102);
        court.fillRect(x, y, 8, 6);
        Main.clockFont.drawString(court, Main.padNumber(minutes, 2), x - 1, y + 1, 0);
        court.setColor(89, 105, 102);
        court.fillRect(x + 9, y, 8, 6);
        Main.clockFont.drawString(court, Main.padNumber(seconds, 2), x + 9, y + 1, 0);
    }

    private void drawMark() {
        if (markX != 0) {
            cursorSprite.drawAndStep(markX - homeX, markY - homeY, 0, 0, 0);
            if (ball.screenPos[1] + homeY > markY) {
                clearMark();
            }
        }
    }

    private void clearMark() {
        markX = 0;
        markY = 0;
    }

    /**
     * Places the landing cursor for a shot the isHomeSide side must strike, using ball.orbitPoints.
     * Only indices 0-1 and 7-10 are candidates, and -118850 marks an unused key point. markX 0
     * means no mark.
     */
    private void placeMark() {
        if (readyStrikeOnOut) {
            int point;
            // first bounce point of the trajectory beyond the home player
            for (point = 0; point < ball.orbitPoints.length && ((point < 0 || point > 1) && (point < 7 || point > 10) || ball.orbitPoints[point][1] <= -118850
                    || homePlayer.posZ >= ball.orbitPoints[point][1]); point++) {}
            // No candidate lies beyond the home player. The code falls back to index 14 (mapped to
            // 10 below, with the cursor placed before it) when orbitPoints[10] is past z 18300.
            // Otherwise it uses 7 when orbitPoints[1] is past 18300, and if neither holds it leaves
            // no mark.
            if (point == ball.orbitPoints.length) {
                if (ball.orbitPoints[10][1] > 18300) {
                    point = 14;
                } else {
                    if (ball.orbitPoints[1][1] <= 18300) {
                        return;
                    }
                    point = 7;
                }
            }
            if (point != 1 && point != 8 && point != 10) {
                int alternative = -1;
                int direction = 1;
                if (point != 0) {
                    if (point == 7) {
                        alternative = 1;
                    } else if (point == 9) {
                        alternative = 8;
                    } else if (point == 14) {
                        direction = -1;
                        point = 10;
                    }
                }
                if (alternative != -1) {
                    if (ball.orbitPoints[point][1] != -118850 && ball.orbitPoints[alternative][1] != -118850) {
                        if (Math.abs(homePlayer.posZ - ball.orbitPoints[alternative][1]) < Math.abs(homePlayer.posZ - ball.orbitPoints[point][1])) {
                            point = alternative;
                            direction = -1;
                        }
                    } else if (ball.orbitPoints[point][1] == -118850) {
                        if (ball.orbitPoints[alternative][1] != -118850) {
                            point = alternative;
                            direction = -1;
                        } else {
                            point = -1;
                        }
                    }
                }
                if (point != -1) {
                    markY = ball.orbitPoints[point][1] + direction * 700;
                } else {
                    markY = 0;
                }
            } else {
                markY = ((Ball) homePlayer).posZ;
            }
            if (markY != 0) {
                markX = ball.interpolateOrbit(markY);
            }
            if (markX != 0) {
                project(scratchInts, markX, 0, markY);
                scaleToCourt(scratchInts);
                markX = scratchInts[0];
                markY = scratchInts[1];
                cursorSprite.setAnimation(shadowSprite, 48, 0);
            }
        }
    }

    private void drawBackground() {
        restoreIcons();
        Main.graphics.drawImage(backImage, -homeX, -homeY, 0);
        if (state == 1) {
            if (homeY < 0) {
                Main.graphics.drawImage(overlayImage, -homeX, -(25 + homeY), 0);
                return;
            }
            if (overlayImage != null) {
                overlayImage = null;
            }
        }
    }

    private void drawForeground() {
        if (homeY + 208 > 234) {
            courtSheet.drawModule(Main.graphics, 0, -homeX, 239 - homeY, 0, 0, 0);
        }
    }

    /**
     * 0x80000 swaps the server and 0x40000 starts the match. Other keys move the server, mirrored
     * for the non-isHomeSide side.
     */
    private void updateDemo() {
        if ((Main.keysPressed & 0x80000) != 0) {
            if (servePlayer == homePlayer) {
                servePlayer = awayPlayer;
            } else {
                servePlayer = homePlayer;
            }
        } else if ((Main.keysPressed & 0x40000) != 0) {
            startMatch(homePlayer);
            return;
        }
        int direction = directionFromKeys();
        if (!servePlayer.isHomeSide) {
            direction = Main.mirrorDirection(direction);
        }
        servePlayer.setActionMode(direction, false);
    }

    private void drawLineCall() {
        if (pointEndFrame == 0) {
            return;
        }
        int elapsed;
        if ((elapsed = Main.frameCount - pointEndFrame) >= 36 || (pointFlags & 0x12) == 0) {
            callType = 0;
        }
        if (callType != 0) {
            int dx;
            if (Math.abs(dx = this.xLineDistance) > 500) {
                dx = 0;
            }
            int dz;
            if (Math.abs(dz = this.zLineDistance) > 500) {
                dz = 0;
            }
            int offsetX = dx * 36 / 1000;
            int offsetZ = dz * 36 / 1000;
            if ((pointFlags & 2) != 0) {
                if (Math.abs(offsetX) < 6) {
                    offsetX = 6 * (dx > 0 ? 1 : -1);
                }
                if (Math.abs(offsetZ) < 6) {
                    offsetZ = 6 * (dz > 0 ? 1 : -1);
                }
            }
            radarSheet.drawModule(Main.graphics, courtType, 129, 5, 0, 0, 0);
            Main.graphics.setColor(16777215);
            Main.graphics.drawRect(129, 5, 42, 42);
            if (callType != 1 && callType != 3 && callType != 5 && callType != 7) {
                if (callType == 4) {
                    Main.graphics.fillRect(150 - offsetX, 24 - offsetZ, 21 + offsetX, 5);
                } else if (callType == 6) {
                    Main.graphics.fillRect(129, 24 - offsetZ, 21 - offsetX, 5);
                }
            } else {
                Main.graphics.fillRect(129, 24 - offsetZ, 42, 5);
            }
            if (callType != 2 && callType != 3 && callType != 4 && callType != 6) {
                if (callType == 5) {
                    Main.graphics.fillRect(148 - offsetX, 26 - offsetZ, 5, 21 + offsetZ);
                } else if (callType == 7) {
                    Main.graphics.fillRect(148 - offsetX, 5, 5, 21 - offsetZ);
                }
            } else {
                Main.graphics.fillRect(148 - offsetX, 5, 5, 42);
            }
            int ballY;
            if (elapsed <= 7) {
                ballY = 3 + elapsed * 36 * 5 / 108;
            } else if (elapsed <= 28) {
                ballY = 15 + (elapsed - 7) * 36 * 5 / 324;
            } else {
                ballY = 27 + (elapsed - 28) * 36 * 5 / 108;
            }
            if (callBallVZ < 0) {
                ballY = 42 - ballY;
            }
            ballY += 5;
            int ballX = 150 - (26 - ballY) * callBallVX / callBallVZ;
            if (callBallVZ > 0 && ballY > 26 || callBallVZ < 0 && ballY < 26) {
                if (lastCallOut) {
                    radarSheet.drawModule(Main.graphics, 5, 150, 26, 0, 0, 0);
                } else {
                    radarSheet.drawModule(Main.graphics, 4, 150, 26, 0, 0, 0);
                }
            }
            radarSheet.drawModule(Main.graphics, 3, ballX, ballY, 0, 0, 0);
        }
    }

    private boolean allSettled() {
        boolean settled = false;
        int moving = 0;
        for (int i = 0; i < allPlayers.length; i++) {
            if (allPlayers[i].animator.ended) {
                settled = true;
                break;
            }
            int anim;
            if ((anim = allPlayers[i].animator.animation) != 0 && anim != 0) {
                moving = 1;
            }
        }
        if (!settled) {
            settled = moving == 0;
        }
        return settled;
    }

    private void stopAllPlayers() {
        for (int i = 0; i < allPlayers.length; i++) {
            allPlayers[i].playAnimation(0, 0);
        }
    }

    private boolean reactionsCalm() {
        if (homeReaction != 0 && homeReaction != 1 || awayReaction != 0 && awayReaction != 1) {
            return false;
        }
        return true;
    }

    private void updatePlay() {
        if (pointFlags == 0) {
            if (judgeCallFrame != 0L && Main.frameCount - judgeCallFrame >= 12L) {
                judgeCallFrame = 0L;
                judgeSprites[judgeIndex].setAnimation(hudSheet, 3, -2);
            }
            if (TennisCanvas.homePlayer.phase == 6 && (TennisCanvas.homePlayer.routeState == 1 || TennisCanvas.homePlayer.routeState == 2)) {
                TennisCanvas.homePlayer.setSide(zoneFromKeys());
            } else if (TennisCanvas.homePlayer.phase == 4) {
                TennisCanvas.homePlayer.checkBonus();
            } else {
                TennisCanvas.homePlayer.setActionMode(directionFromKeys(), false);
            }
            if (doubles) {
                Player2 front;
                Player2 back;
                if (readyStrikeOnOut == TennisCanvas.homePlayer.isHomeSide) {
                    if (((Ball) TennisCanvas.homePlayer).posZ < ((Ball) this.partnerA).posZ) {
                        front = TennisCanvas.homePlayer;
                        back = this.partnerA;
                    } else {
                        front = this.partnerA;
                        back = TennisCanvas.homePlayer;
                    }
                } else if (((Ball) awayPlayer).posZ > ((Ball) partnerB).posZ) {
                    front = awayPlayer;
                    back = partnerB;
                } else {
                    front = partnerB;
                    back = awayPlayer;
                }
                int ballZ = ((Ball) ball).posZ;
                int frontZ = ((Ball) front).posZ;
                boolean frontChases;
                // Front gives up a ball that is already 750 past it. When both players can reach
                // it, front leaves it only if its first tryComputeRoute value exceeds 2 and exceeds
                // back's.
                if (front.isHomeSide && frontZ + 750 < ballZ || !front.isHomeSide && frontZ - 750 > ballZ) {
                    frontChases = false;
                } else if (front.tryComputeRoute(scratchInts)) {
                    if (back.tryComputeRoute(Main.scratchA)) {
                        if (scratchInts[0] > 2 && scratchInts[0] > Main.scratchA[0]) {
                            frontChases = false;
                        } else {
                            frontChases = true;
                        }
                    } else if (back.routeState != 0) {
                        frontChases = false;
                    } else {
                        frontChases = true;
                    }
                } else if (front.routeState != 0) {
                    frontChases = true;
                } else {
                    frontChases = front.chasing;
                }
                if (frontChases && shotCount <= 1) {
                    frontChases = false;
                }
                // Only the chosen player thinks, plus the other one while its routeState is nonzero.
                if (frontChases) {
                    front.updateRoute();
                    if (back.routeState != 0) {
                        back.updateRoute();
                        return;
                    }
                } else {
                    back.updateRoute();
                    if (front.routeState != 0) {
                        front.updateRoute();
                        return;
                    }
                }
            } else {
                if (readyStrikeOnOut == TennisCanvas.homePlayer.isHomeSide) {
                    TennisCanvas.homePlayer.updateRoute();
                    return;
                }
                if (tutorialStage == -1 || shotCount < 1) {
                    awayPlayer.updateRoute();
                    return;
                }
            }
        } else {
            if (changeoverPhase == 0) {
                if (tutorialStage == -1 && (pointFlags & 1) != 0 && Main.findObject(balls, ball, 0) >= 0) {
                    Ball boy = this.serveTargetA;
                    AnimatedSprite boySprite = courtsideSprites[2];
                    int anim = 9;
                    if (readyStrikeOnOut && courtSide == 1 || !readyStrikeOnOut && courtSide == 2) {
                        boy = serveTargetB;
                        boySprite = courtsideSprites[3];
                        anim = 10;
                    }
                    if (boySprite.animation != anim && Math.abs(boy.posX - ball.posX) < 2000) {
                        boySprite.setAnimation(courtsideSheet, anim, -1);
                    }
                }
                int wait = 36;
                if (tutorialStage != -1) {
                    wait = 12;
                } else if ((pointFlags & 1) != 0) {
                    wait = 45;
                }
                if (Main.frameCount - pointEndFrame >= wait && allSettled()) {
                    promptText = null;
                    if (Main.findObject(balls, ball, 0) >= 0) {
                        Main.removeObject(balls, ball);
                    }
                    if (matchOver) {
                        Main.startFade(12, false);
                        changeoverPhase = 1;
                        resetCamera();
                    } else {
                        prepareNextServe();
                        if (sidesChanging) {
                            Main.startFade(12, false);
                            changeoverPhase = 1;
                            setCameraPosition(courtSide == 1 ? 0 : -1, 20);
                        } else if (tutorialStage == -1) {
                            startWalkOff();
                            if (changeoverPhase == 0) {
                                // When reactionsCalm() holds, both reactions are 0 or 1, and the
                                // pre-serve animations run before the serve.
                                if (reactionsCalm()) {
                                    startPreServeAnims();
                                } else {
                                    beginServe();
                                }
                            }
                        } else {
                            beginServe();
                        }
                    }
                }
            }
            if (changeoverPhase == 5 && allSettled()) {
                changeoverPhase = 3;
                Main.startFade(12, false);
            }
            if (changeoverPhase == 1 && !Main.isFading()) {
                if (matchOver) {
                    TennisCanvas.homePlayer.setPosX(9085);
                    TennisCanvas.homePlayer.setPosZ(18300);
                    TennisCanvas.homePlayer.playAnimation(13, 0);
                    TennisCanvas.homePlayer.animator.setLoops(3);
                    awayPlayer.setPosX(9085);
                    awayPlayer.setPosZ(18300);
                    awayPlayer.playAnimation(13, 0);
                    awayPlayer.animator.setLoops(3);
                    if (doubles) {
                        this.partnerA.setPosX(10585);
                        this.partnerA.setPosZ(18300);
                        this.partnerA.playAnimation(13, 0);
                        partnerB.setPosX(10585);
                        partnerB.setPosZ(18300);
                        partnerB.playAnimation(13, 0);
                    }
                } else if (sidesChanging) {
                    if (courtSide == 1) {
                        TennisCanvas.homePlayer.walkTarget[0] = 27;
                        TennisCanvas.homePlayer.walkTarget[1] = 172;
                        TennisCanvas.homePlayer.playAnimation(14, 0);
                        awayPlayer.walkTarget[0] = 46;
                        awayPlayer.walkTarget[1] = 126;
                        awayPlayer.playAnimation(14, 0);
                    } else {
                        TennisCanvas.homePlayer.walkTarget[0] = 219;
                        TennisCanvas.homePlayer.walkTarget[1] = 171;
                        TennisCanvas.homePlayer.playAnimation(16, 0);
                        awayPlayer.walkTarget[0] = 206;
                        awayPlayer.walkTarget[1] = 116;
                        awayPlayer.playAnimation(16, 0);
                    }
                    TennisCanvas.homePlayer.animator.setLoops(3);
                    awayPlayer.animator.setLoops(3);
                    if (doubles) {
                        if (courtSide == 1) {
                            this.partnerA.walkTarget[0] = 23;
                            this.partnerA.walkTarget[1] = 179;
                            this.partnerA.playAnimation(14, 0);
                            partnerB.walkTarget[0] = 49;
                            partnerB.walkTarget[1] = 120;
                            partnerB.playAnimation(14, 0);
                        } else {
                            this.partnerA.walkTarget[0] = 222;
                            this.partnerA.walkTarget[1] = 179;
                            this.partnerA.playAnimation(16, 0);
                            partnerB.walkTarget[0] = 202;
                            partnerB.walkTarget[1] = 110;
                            partnerB.playAnimation(16, 0);
                        }
                    }
                    changeoverStep = 0;
                } else if (homeWalkAnim >= 0) {
                    if (courtSide == 1) {
                        TennisCanvas.homePlayer.setPosX(4970);
                    } else {
                        TennisCanvas.homePlayer.setPosX(13200);
                    }
                    TennisCanvas.homePlayer.setPosZ(19300);
                    TennisCanvas.homePlayer.playAnimation(homeWalkAnim, 0);
                } else if (awayWalkAnim >= 0) {
                    if (courtSide == 1) {
                        awayPlayer.setPosX(4970);
                    } else {
                        awayPlayer.setPosX(13200);
                    }
                    awayPlayer.setPosZ(17300);
                    awayPlayer.playAnimation(awayWalkAnim, 0);
                }
                changeoverPhase = 2;
            }
            if (changeoverPhase == 2 && allSettled()) {
                if (matchOver) {
                    endMatch();
                } else if (sidesChanging) {
                    if (changeoverStep == 0) {
                        messageFrame = Main.frameCount;
                        changeoverStep = 1;
                    }
                } else {
                    changeoverPhase = 3;
                    Main.startFade(12, false);
                }
            }
            if (changeoverPhase == 3 && !Main.isFading()) {
                if (!sidesChanging && reactionsCalm()) {
                    startPreServeAnims();
                } else {
                    beginServe();
                }
            }
            if (changeoverPhase == 4 && allSettled()) {
                beginServe();
            }
        }
    }

    private void startWalkOff() {
        if (homeWalkAnim >= 0 || awayWalkAnim >= 0) {
            Main.startFade(12, false);
            changeoverPhase = 1;
            stopAllPlayers();
            setCameraPosition(courtSide == 1 ? 0 : -1, 20);
        }
    }

    private void startPreServeAnims() {
        int serverAnim = -1;
        int receiverAnim = -1;
        int boyAnim = -1;
        int boyIndex = -1;
        int otherBoyAnim = -1;
        int otherBoyIndex = -1;
        Player2 receiver = getOpponent(servePlayer);
        if ((servingTeam() == 0 && advantage() < 0 || servingTeam() == 1 && advantage() > 0) && Main.random(0, 2) == 0) {
            if (receiver.isHomeSide && servePlayer.deuceSide || !receiver.isHomeSide && !servePlayer.deuceSide) {
                receiverAnim = 5;
                boyAnim = 4;
            } else {
                receiverAnim = 4;
                boyAnim = 3;
            }
            if (!receiver.isHomeSide) {
                boyIndex = awayPlayer.posX < 9085 ? 0 : 1;
            } else {
                boyIndex = 4;
            }
        }
        if (ballBoyCountdown == 0) {
            serverAnim = 6;
            if (servePlayer.isHomeSide && servePlayer.deuceSide || !servePlayer.isHomeSide && !servePlayer.deuceSide) {
                serverAnim = 7;
            }
            ballBoyCountdown = 2;
            otherBoyAnim = 2;
            if (!servePlayer.isHomeSide) {
                otherBoyIndex = 1;
                if (servePlayer.deuceSide) {
                    otherBoyIndex = 0;
                }
            } else {
                otherBoyIndex = 4;
            }
        } else if (courtType == 0) {
            serverAnim = 8;
        }
        if (serverAnim == -1 && receiverAnim == -1) {
            beginServe();
            return;
        }
        servePlayer.setServePosition(servePlayer.deuceSide, 0);
        receiver.setReceivePosition(servePlayer.deuceSide, 0);
        if (doubles) {
            getPartner(servePlayer).placeAsServer(servePlayer.deuceSide, 1);
            getPartner(receiver).placeAsReceiver(servePlayer.deuceSide, 1);
        }
        resetCamera();
        if (serverAnim == -1) {
            serverAnim = 0;
        } else if (receiverAnim == -1) {
            receiverAnim = Main.random(0, 1) == 0 ? 9 : 10;
        }
        servePlayer.playAnimation(serverAnim, 0);
        receiver.playAnimation(receiverAnim, 0);
        if (boyAnim != -1) {
            courtsideSprites[boyIndex].setAnimation(courtsideSheet, boyAnim, -2);
        }
        if (otherBoyAnim != -1) {
            courtsideSprites[otherBoyIndex].setAnimation(courtsideSheet, otherBoyAnim, -2);
        }
        changeoverPhase = 4;
    }

    protected final void handleServeInput() {
        if (!sidesChanging && promptText == null) {
            if (awayPlayer.isHomeSide != readyStrikeOnOut) {
                if (servePlayer.phase == 1 && (Main.keysPressed & 0x40000) != 0) {
                    homePlayer.setReaction(-1, 0);
                    homePlayer.setActionMode(0, true);
                    awayPlayer.setReaction(-1, 0);
                    awayPlayer.setActionMode(0, true);
                    state = 9;
                    return;
                }
                if (servePlayer == homePlayer) {
                    handleHomeInput();
                    return;
                }
            }
            homePlayer.setActionMode(directionFromKeys(), false);
        }
    }

    private void resetIcons(int only) {
        for (int i = 0; i < 7; i++) {
            iconBaked[i] = 0;
            if (only == -1 || i == only) {
                if (iconImages[i] == null) {
                    iconImages[i] = Image.createImage(iconRegions[i][2], iconRegions[i][3]);
                    iconGraphics[i] = iconImages[i].getGraphics();
                }
                iconGraphics[i].drawRegion(backImage, iconRegions[i][0], iconRegions[i][1], iconRegions[i][2], iconRegions[i][3], 0, 0, 0, 0);
            }
        }
    }

    private static void loadSprite(SpriteFont sheet, String path, int entry, boolean closeAll) {
        Main.openResource(path, true);
        byte[] data = Main.readResource(entry, false, null);
        if (closeAll) {
            Main.closeResource();
        } else {
            Main.closeEntry(entry);
        }
        sheet.load(data, 0);
    }

    public int loadStep() {
        switch (step) {
            case 0:
            case 15:
            case 19:
            case 29:
            case 39:
                break;
            case 1:
                {
                    initGame();
                    Main.openResource("/d1", false);
                    courtSheet.load(Main.readResource(0, false, null), 0);
                    Main.loadStrings(2, Main.readResource(3, false, null), Main.readResource(4, false, null));
                    Main.closeResource();
                    loadSprite(homeSheets[1], "/s2", 0, true);
                    homeSheets[1].setPalette(getTeamPalette(Main.homeCharacter, courtType), 0, null);
                    if (doubles) {
                        homeSheets[1].setPaletteCount(2);
                        homeSheets[1].setPalette(getTeamPalette(Main.homePartnerCharacter, courtType), 1, null);
                    }
                    Main.openResource("/s0", false);
                    umpireSprite.load(Main.readResource(2, false, null), 0);
                    Main.closeResource();
                    break;
                }
            case 3:
            case 5:
                {
                    homePlayer = null;
                    System.gc();
                    homePlayer = new Player2(this, true, true, 0);
                    homePlayer.character = Main.homeCharacter;
                    homePlayer.bounceFactor = 90;
                    homePlayer.setSkills(Main.characterSkills[Main.homeCharacter]);
                    Main.addObject(balls, homePlayer);
                    break;
                }
            case 7:
                {
                    awayPlayer = null;
                    System.gc();
                    awayPlayer = new Player2(this, false, false, 0);
                    awayPlayer.character = Main.awayCharacter;
                    awayPlayer.bounceFactor = 90;
                    awayPlayer.setSkills(buildStats(0, 0, true));
                    awayPlayer.setTactics(buildStats(0, 0, false));
                    Main.addObject(balls, awayPlayer);
                    allPlayers = new Player2[2];
                    allPlayers[0] = homePlayer;
                    allPlayers[1] = awayPlayer;
                    break;
                }
            case 9:
                loadSprite(homeSheets[0], "/s1", 7, false);
                homeSheets[0].setPalette(getTeamPalette(Main.homeCharacter, courtType), -1, null);
                if (doubles) {
                    homeSheets[0].setPaletteCount(2);
                    homeSheets[0].setPalette(getTeamPalette(Main.homePartnerCharacter, courtType), 1, null);
                }
                break;
            case 11:
                introSheet.load(Main.readResource(8, false, null), 0);
                Main.closeResource();
                introSheet.setPaletteCount(2);
                introSheet.setPalette(getTeamPalette(Main.homeCharacter, courtType), 0, null);
                introSheet.setPalette(getTeamPalette(Main.awayCharacter, courtType), 1, null);
                if (doubles) {
                    introSheet.setPaletteCount(4);
                    introSheet.setPalette(getTeamPalette(Main.homePartnerCharacter, courtType), 2, null);
                    introSheet.setPalette(getTeamPalette(Main.awayPartnerCharacter, courtType), 3, null);
                }
                break;
            case 13:
                loadSprite(awaySheets[1], "/s4", 0, true);
                awaySheets[1].setPalette(getTeamPalette(Main.awayCharacter, courtType), -1, null);
                if (doubles) {
                    awaySheets[1].setPaletteCount(2);
                    awaySheets[1].setPalette(getTeamPalette(Main.awayPartnerCharacter, courtType), 1, null);
                }
                break;
            case 17:
                loadSprite(awaySheets[0], "/s3", 0, true);
                awaySheets[0].setPalette(getTeamPalette(Main.awayCharacter, courtType), -1, null);
                if (doubles) {
                    awaySheets[0].setPaletteCount(2);
                    awaySheets[0].setPalette(getTeamPalette(Main.awayPartnerCharacter, courtType), 1, null);
                }
                break;
            case 21:
                loadSprite(homeSheets[2], "/s5", 0, true);
                homeSheets[2].setPalette(getTeamPalette(Main.homeCharacter, courtType), -1, null);
                if (doubles) {
                    homeSheets[2].setPaletteCount(2);
                    homeSheets[2].setPalette(getTeamPalette(Main.homePartnerCharacter, courtType), 1, null);
                }
                break;
            case 23:
                loadSprite(awaySheets[2], "/s7", 0, true);
                awaySheets[2].setPalette(getTeamPalette(Main.awayCharacter, courtType), -1, null);
                if (doubles) {
                    awaySheets[2].setPaletteCount(2);
                    awaySheets[2].setPalette(getTeamPalette(Main.awayPartnerCharacter, courtType), 1, null);
                }
                Main.paletteSheet = null;
                break;
            case 25:
                Main.openResource("/s0", false);
                courtsideSheet.load(Main.readResource(0, false, null), 0);
                Main.closeEntry(0);
                courtsideSheet.getPalette(-1)[10] = playerColors[courtType];
                courtsideSprites = new AnimatedSprite[5];
                for (int i = 0; i < courtsideSprites.length; i++) {
                    courtsideSprites[i] = new AnimatedSprite(courtsideSheet, 0, -2);
                }
                break;
            case 27:
                hudSheet.load(Main.readResource(1, false, null), 0);
                Main.closeEntry(1);
                hudSheet.selectPalette(courtType);
                judgeSprites = new AnimatedSprite[3];
                for (int i = 0; i < judgeSprites.length; i++) {
                    judgeSprites[i] = new AnimatedSprite(hudSheet, 0, -2);
                }
                umpireAnim = new AnimatedSprite(hudSheet, 0, -2);
                break;
            case 31:
                effectSheet.load(Main.readResource(3, false, null), 0);
                Main.closeEntry(3);
                effectSheet.selectPalette(courtType);
                hitSprite = new AnimatedSprite(null, 0, 0);
                break;
            case 33:
                shadowSprite.load(Main.readResource(4, false, null), 0);
                Main.closeEntry(4);
                radarSheet.load(Main.readResource(5, false, null), 0);
                Main.closeResource();
                break;
            case 35:
                switch (courtType) {
                    case 0:
                        topLeftSprite = new AnimatedSprite(shadowSprite, 42, 0);
                        topRightSprite = new AnimatedSprite(shadowSprite, 43, 0);
                        bottomLeftSprite = new AnimatedSprite(shadowSprite, 43, 0);
                        bottomRightSprite = new AnimatedSprite(shadowSprite, 42, 0);
                        break;
                    case 1:
                    case 2:
                        topLeftSprite = null;
                        topRightSprite = null;
                        bottomLeftSprite = null;
                        bottomRightSprite = null;
                        break;
                    default:
                        break;
                }
                break;
            case 37:
                loadCourt(courtType, 1);
                resetIcons(-1);
                break;
            case 41:
                Main.resetFrameClock();
                break;
            case 43:
                step = -1;
                Main.menuBackground = null;
                ball = new Ball(this, 6);
                Main.freeStrings(2, 31, 36);
                if (Main.matchCount <= 2) {
                    startTutorial();
                } else {
                    startRealMatch();
                }
                return -1;
            default:
                Main.collectGarbage();
                break;
        }
        int progress = step * 100 / 44;
        if (step >= 1) {
            if (step == 1) {
                if (Main.matchOptions[1] != 0) {
                    this.callType = 0;
                } else {
                    this.callType = Main.random(1, 5);
                }
                Main.repaintNeeded = true;
            } else if (step == 20) {
                int previous = this.callType;
                while (previous == this.callType) {
                    this.callType = Main.random(1, 5);
                }
                Main.repaintNeeded = true;
            }
        }
        if (Main.repaintNeeded) {
            Main.drawFrame(Main.strings[0][20], null, Main.strings[0][9]);
            if (step >= 1) {
                Main.drawTextPage(Main.strings[2][31 + this.callType], true);
                switch (this.callType) {
                    case 1:
                    case 2:
                        Main.graphics.fillRect(46, 65, 84, 112);
                        Main.drawTutorialPicture(65, this.callType - 1);
                        break;
                    case 3:
                        homeSheets[1].drawFrame(Main.graphics, 0, 5, 91, 170, 0, 0, 0);
                        break;
                    case 4:
                        umpireSprite.drawFrame(Main.graphics, 0, 2, 78, 170, 0, 0, 0);
                        homeSheets[1].drawFrame(Main.graphics, 18, 0, 93, 170, 0, 0, 0);
                        break;
                    case 5:
                        umpireSprite.drawFrame(Main.graphics, 0, 15, 71, 170, 0, 0, 0);
                        homeSheets[1].drawFrame(Main.graphics, 0, 12, 96, 170, 0, 0, 0);
                        break;
                    default:
                        break;
                }
            }
            Main.repaintNeeded = false;
        }
        step++;
        return progress;
    }

    private static int[] buildStats(int character, int level, boolean skills) {
        int[] stats = new int[5];
        int[][] base;
        int[][] bonus;
        if (skills) {
            base = Main.characterSkills;
            bonus = Main.skillBonus;
        } else {
            base = Main.characterTactics;
            bonus = Main.tacticBonus;
        }
        int row = level;
        for (int i = 0; i < 5; i++) {
            stats[i] = base[character][i] + bonus[row][i];
            stats[i] = Math.max(1, stats[i]);
            stats[i] = Math.min(5, stats[i]);
        }
        return stats;
    }

    private void freezeAll() {
        for (int i = 0; i < allPlayers.length; i++) {
            allPlayers[i].animator.frozen = true;
        }
        if (servePlayer != null) {
            cursorSprite.frozen = true;
        }
    }

    private void unfreezeAll() {
        for (int i = 0; i < allPlayers.length; i++) {
            allPlayers[i].animator.frozen = false;
        }
        if (servePlayer != null) {
            cursorSprite.frozen = false;
        }
    }

    final void openPauseMenu() {
        Main.setupMenu(Main.getStrings(2, 2, 5), new String[][] { null, null, null, null }, new int[] { 0, 0, 0, 0 },
                new int[] { 176, 176, 176, 176 }, 0);
        if (Main.careerMode) {
            Main.menuLabels[1] = "CALLENDAR";
        }
        pauseMenuState = 1;
    }

    final void openOptions() {
        Main.setupMenu(new String[] { Main.strings[0][25], Main.strings[0][26] }, new String[][] { Main.getStrings(0, 18, 19) }, Main.optionValues, new int[] { 50, 93 }, 0);
        pauseMenuState = 2;
    }

    final void openHelp() {
        pauseMenuState = 3;
    }

    final int updatePauseMenu() {
        int result = -1;
        int choice = -1;
        if (pauseMenuState != 3) {
            if (pauseMenuState == 4) {
                Main.drawDialog(Main.strings[2][Main.menuSelection + 2], Main.strings[0][6], Main.strings[0][5], Main.strings[0][23]);
            } else if (pauseMenuState == 5) {
                if (Main.drawBox(89, 30, 16777215, 6052956, false)) {
                    hudSheet.drawFrame(Main.graphics, 11, 0, 5, 73, 0, 0, 0);
                    Main.smallFont.drawWrapped(Main.graphics, Main.strings[2][61], 37, 91, 0);
                }
                Main.drawDialog(Main.strings[0][22], null, Main.strings[0][1], null);
            } else {
                String title;
                if (pauseMenuState == 1) {
                    title = Main.strings[0][22];
                } else if (pauseMenuState == 2) {
                    title = Main.strings[2][4];
                } else {
                    title = null;
                }
                int top = -1;
                int height = 120;
                if (pauseMenuState == 2) {
                    top = 20;
                    height = 176;
                }
                choice = Main.updateMenu(top, -1, 15, height, true, false);
                Main.drawDialog(title, Main.strings[0][2], Main.strings[0][3], null);
            }
        }
        switch (pauseMenuState) {
            case 1:
                if (choice >= 0) {
                    switch (choice + 2) {
                        case 2:
                            if (Main.resumeBlocked) {
                                pauseMenuState = 5;
                                break;
                            }
                            resumeGame();
                            break;
                        case 3:
                        case 5:
                            pauseMenuState = 4;
                            break;
                        case 4:
                            Main.resetMenu();
                            openOptions();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (choice == -2) {
                    resumeGame();
                }
                break;
            case 2:
                if (choice == 1) {
                    openHelp();
                    break;
                }
                if (choice == -2) {
                    openPauseMenu();
                    break;
                }
                if (choice == -3) {
                    openPauseMenu();
                }
                break;
            case 3:
                {
                    int helpResult = Main.updateHelp();
                    Main.repaintNeeded = true;
                    if (helpResult == -1) {
                        openOptions();
                    }
                    break;
                }
            case 4:
                if ((Main.keysPressed & 0x8000) != 0) {
                    pauseMenuState = 1;
                    break;
                }
                if ((Main.keysPressed & 0x14020) != 0) {
                    switch (Main.menuSelection + 2) {
                        case 3:
                            if (Main.careerMode) {
                                if (this instanceof DrivingMinigame) {
                                    Main.applyTraining(DrivingMinigame.gameMode, DrivingMinigame.currentLevel);
                                    Main.addPlayTime(250);
                                } else {
                                    Main.addPlayTime(matchTime);
                                }
                                result = 23;
                            } else {
                                result = 5;
                            }
                            Main.clearKeys();
                            Main.resetMenu();
                            if (this instanceof DrivingMinigame) {
                                ((DrivingMinigame) this).reloadSettings();
                            }
                            break;
                        case 5:
                            Mobile3DevMIDlet.quit();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                if ((Main.keysPressed & 0x14020) != 0) {
                    resumeGame();
                }
                break;
            default:
                break;
        }
        return result;
    }

    private void pause() {
        savedState = state;
        state = 10;
        freezeAll();
        Main.paused = true;
        softKeyRight = Main.strings[0][3];
        openPauseMenu();
    }

    protected void resumeGame() {
        softKeyRight = Main.strings[2][1];
        softKeyLeft = tutorialStage == -1 ? null : Main.strings[0][8];
        unfreezeAll();
        Main.paused = false;
        state = savedState;
        Main.clearKeys();
        Main.resetMenu();
    }

    private void drawMatchResult() {
        Main.graphics.setColor(6052956);
        Main.graphics.fillRect(20, 82, 136, 20);
        Main.graphics.fillRect(20, 106, 136, 20);
        Main.largeFont.selectPalette(0);
        String text;
        if (setWins[0] > setWins[1]) {
            text = Main.strings[2][12];
        } else {
            text = Main.strings[2][13];
        }
        Main.largeFont.drawString(Main.graphics, text, 88, 87, 1);
        Main.menuFont.drawWrapped(Main.graphics, Main.strings[2][14], 88, 111, 1);
    }

    private void startMatch(Player2 server) {
        Main.clearKeys();
        softKeyLeft = tutorialStage == -1 ? null : Main.strings[0][8];
        softKeyRight = Main.strings[2][1];
        resetScore(server);
        beginServe();
        if (tutorialStage == -1) {
            step = 57;
            softKeyRight = Main.strings[0][3];
            openDialog(Main.strings[2][step], 1);
            freezeAll();
        }
    }

    private static void drawStatLabel(String label, int x, int y, int width, int height) {
        int split;
        if ((split = label.indexOf("|")) > 0) {
            int quarter = height >> 2;
            Main.smallFont.drawString(Main.graphics, label.substring(0, split), x + 3, y + quarter, 6);
            Main.smallFont.drawString(Main.graphics, label.substring(split + 1), x + width - 3, y + (height - quarter), 10);
            return;
        }
        Main.smallFont.drawString(Main.graphics, label, x + 3, y + (height >> 1), 6);
    }

    private static int compareRatio(int homeCount, int homeTotal, int awayCount, int awayTotal) {
        if (homeTotal != 0 && awayTotal != 0) {
            int homeScaled = homeCount * awayTotal;
            int awayScaled = homeTotal * awayCount;
            if (homeScaled > awayScaled) {
                return 1;
            }
            if (homeScaled < awayScaled) {
                return -1;
            }
            return 0;
        }
        if (homeCount != 0) {
            return 1;
        }
        if (awayCount != 0) {
            return -1;
        }
        return 0;
    }

    private static String percent(int count, int total) {
        if (total == 0) {
            return "-";
        }
        return new StringBuffer().append(count * 100 / total).append("%").toString();
    }

    private void drawStats() {
        Main.graphics.setColor(1613039);
        Main.graphics.fillRect(16, 25, 59, 20);
        Main.graphics.fillRect(109, 25, 59, 20);
        Main.graphics.setColor(6052956);
        Main.graphics.fillRect(65, 25, 46, 20);
        Main.graphics.setColor(1613039);
        Main.graphics.fillRect(82, 47, 86, 9);
        Main.largeFont.selectPalette(0);
        Main.largeFont.drawString(Main.graphics, Main.strings[0][12], 45, 35, 3);
        Main.largeFont.drawString(Main.graphics, Main.strings[0][11], 141, 35, 3);
        Main.menuFont.selectPalette(0);
        Main.menuFont.drawString(Main.graphics, Main.strings[0][12], 103, 51, 3);
        Main.menuFont.drawString(Main.graphics, Main.strings[0][11], 147, 51, 3);
        String[] labels = Main.getStrings(2, 6, 11);
        String homeValue = null;
        String awayValue = null;
        int rowY = 60;
        for (int row = 0; row < 6; row++) {
            Main.graphics.setColor(6052956);
            Main.graphics.fillRect(16, rowY, 64, 20);
            Main.graphics.fillRect(82, rowY, 86, 20);
            drawStatLabel(labels[row], 16, rowY, 66, 20);
            int better = 0;
            if (row == 0) {
                better = compareRatio(statsCells[1][0], statsCells[0][0], statsCells[1][1], statsCells[0][1]);
                homeValue = percent(statsCells[1][0], statsCells[0][0]);
                awayValue = percent(statsCells[1][1], statsCells[0][1]);
            } else if (row == 1) {
                better = compareRatio(statsCells[2][0], 100, statsCells[2][1], 100);
                homeValue = Integer.toString(statsCells[2][0]);
                awayValue = Integer.toString(statsCells[2][1]);
            } else if (row == 2) {
                better = compareRatio(statsCells[3][0], statsCells[1][0], statsCells[3][1], statsCells[1][1]);
                homeValue = percent(statsCells[3][0], statsCells[1][0]);
                awayValue = percent(statsCells[3][1], statsCells[1][1]);
            } else if (row == 3) {
                better = compareRatio(statsCells[6][0], 100, statsCells[6][1], 100);
                homeValue = Integer.toString(statsCells[6][0]);
                awayValue = Integer.toString(statsCells[6][1]);
            } else if (row == 4) {
                better = compareRatio(statsCells[7][0], statsCells[5][0], statsCells[7][1], statsCells[5][1]);
                homeValue = percent(statsCells[7][0], statsCells[5][0]);
                awayValue = percent(statsCells[7][1], statsCells[5][1]);
            } else if (row == 5) {
                better = compareRatio(statsCells[8][0], 100, statsCells[8][1], 100);
                homeValue = Integer.toString(statsCells[8][0]);
                awayValue = Integer.toString(statsCells[8][1]);
            }
            int homePalette = 0;
            int awayPalette = 0;
            if (better == 1) {
                homePalette = 1;
            } else if (better == -1) {
                awayPalette = 1;
            }
            Main.menuFont.selectPalette(homePalette);
            Main.menuFont.drawString(Main.graphics, homeValue, 103, rowY + 10, 3);
            Main.menuFont.selectPalette(awayPalette);
            Main.menuFont.drawString(Main.graphics, awayValue, 147, rowY + 10, 3);
            rowY += 22;
        }
        int homePalette = 0;
        int awayPalette = 0;
        if (setWins[0] > setWins[1]) {
            homePalette = 1;
        } else if (setWins[0] < setWins[1]) {
            awayPalette = 1;
        }
        Main.largeFont.selectPalette(homePalette);
        Main.largeFont.drawString(Main.graphics, new StringBuffer().append("").append(setWins[0]).toString(), 73, 35, 3);
        Main.largeFont.selectPalette(0);
        Main.largeFont.drawString(Main.graphics, "-", 88, 35, 3);
        Main.largeFont.selectPalette(awayPalette);
        Main.largeFont.drawString(Main.graphics, new StringBuffer().append("").append(setWins[1]).toString(), 103, 35, 3);
        Main.largeFont.selectPalette(0);
    }

    private void endMatch() {
        softKeyRight = Main.strings[0][3];
        resetCourt();
        state = 7;
        Main.playMusic(-1);
        if (playerWon) {
            Main.playSound(7, 1);
            return;
        }
        Main.playSound(8, 1);
    }

    private void startIntro() {
        startMatch(homePlayer);
        homePlayer.animator.setAnimation(null, 0, -1);
        awayPlayer.animator.setAnimation(introSheet, 1, -2);
        if (doubles) {
            partnerA.animator.setAnimation(null, 0, -1);
            partnerB.animator.setAnimation(introSheet, 1, -2);
        }
        softKeyLeft = null;
        softKeyRight = Main.strings[0][8];
        cameraFollowing = false;
        homeX = 82;
        homeY = -25;
        scrollDX = -2;
        scrollDY = 0;
        state = 1;
        Main.playSound(20, 1);
    }

    private void startTutorial() {
        doubles = false;
        tutorialStage = 43;
        ball.enableTrail();
        startMatch(awayPlayer);
        setTutorialStage(43);
        freezeAll();
        state = 11;
    }

    private void endIntro() {
        homePlayer.animator.setAnimation(null, 0, -1);
        awayPlayer.animator.setAnimation(null, 0, -1);
        if (doubles) {
            partnerA.animator.setAnimation(null, 0, -1);
            partnerB.animator.setAnimation(null, 0, -1);
        }
        if (tutorialStage == -1) {
            Main.freeStrings(2, 43, 55);
            Main.freeStrings(2, 38, 41);
            introSheet = null;
            Main.nameFont = null;
            for (int i = 0; i < allPlayers.length; i++) {
                allPlayers[i].releaseSprites();
            }
            overlayImage = null;
        }
        clearMark();
        nameBarImage = null;
        scoreBarImage2 = null;
        startMatch(servePlayer);
    }

    private void requestSideChange() {
        if (tutorialStage == -1) {
            sidesChanging = true;
        }
    }

    private void drawPrompt() {
        if (promptText != null && Main.frameCount - pointEndFrame >= 5 && (Main.frameCount - (pointEndFrame + 5)) % 9 < 6) {
            Main.largeFont.selectPalette(1);
            Main.largeFont.drawString(Main.graphics, promptText, 88, 69, 1);
            Main.largeFont.selectPalette(0);
        }
    }

    private int dialogKeyMask() {
        if (tutorialStage != 43 && tutorialStage != 49 && tutorialStage != 50 && tutorialStage != 55) {
            if (tutorialStage == 46) {
                return 81920;
            }
            return -32769;
        }
        return 81952;
    }

    private void leaveDialog(int nextState) {
        unfreezeAll();
        softKeyRight = Main.strings[2][1];
        softKeyLeft = Main.strings[0][8];
        this.state = nextState;
    }

    private void startRealMatch() {
        replayBall = null;
        awayPlayer.setSkills(buildStats(Main.awayCharacter, Main.matchOptions[1], true));
        awayPlayer.setTactics(buildStats(Main.awayCharacter, Main.matchOptions[1], false));
        setupMatchRules();
        if (doubles) {
            partnerA = new Player2(this, false, true, 1);
            partnerA.character = Main.homePartnerCharacter;
            partnerA.bounceFactor = 90;
            partnerA.setSkills(Main.characterSkills[Main.homePartnerCharacter]);
            partnerA.setTactics(Main.characterTactics[Main.homePartnerCharacter]);
            Main.addObject(balls, partnerA);
            partnerB = new Player2(this, false, false, 1);
            partnerB.character = Main.awayPartnerCharacter;
            partnerB.bounceFactor = 90;
            partnerB.setSkills(buildStats(Main.awayPartnerCharacter, Main.matchOptions[1], true));
            partnerB.setTactics(buildStats(Main.awayPartnerCharacter, Main.matchOptions[1], false));
            Main.addObject(balls, partnerB);
            allPlayers = new Player2[4];
            allPlayers[0] = homePlayer;
            allPlayers[1] = awayPlayer;
            allPlayers[2] = partnerA;
            allPlayers[3] = partnerB;
        }
        tutorialStage = -1;
        startIntro();
    }

    private int updateTutorial() {
        int key = updateDialog();
        switch (tutorialStage) {
            case 43:
                if (key == 1) {
                    startRealMatch();
                    break;
                }
                if (key == 2) {
                    endIntro();
                    showTutorialStage(44);
                }
                break;
            case 44:
                if (key == 2) {
                    leaveDialog(2);
                }
                break;
            case 45:
                if (key == 2) {
                    setTutorialStage(46);
                }
                break;
            case 46:
                {
                    if (key == 2) {
                        setTutorialStage(47);
                        replayBall = null;
                        break;
                    }
                    int zone;
                    if ((zone = zoneFromPresses()) != -1) {
                        homePlayer.setSide(zone);
                        if (replayBall == null) {
                            replayBall = new Ball(this, 6);
                            replayBall.enableTrail();
                        }
                        replayBall.posX = homePlayer.posX;
                        replayBall.posY = 1000;
                        ((Ball) replayBall).posZ = ((Ball) homePlayer).posZ;
                        homePlayer.routeEndIndex = Player2.rangeTable.length - 1;
                        homePlayer.routeIndex = homePlayer.routeEndIndex / 2;
                        homePlayer.shotType = 1;
                        homePlayer.simulate(replayBall);
                    }
                    break;
                }
            case 47:
                if (key == 2) {
                    leaveDialog(5);
                }
                break;
            case 48:
                if (key == 2) {
                    setTutorialStage(49);
                }
                break;
            case 49:
                if (key == 2) {
                    leaveDialog(5);
                    break;
                }
                if (key == 1) {
                    setTutorialStage(50);
                }
                break;
            case 50:
                if (key == 2) {
                    tutorialSuccesses = 0;
                    servePlayer = homePlayer;
                    endIntro();
                    freezeAll();
                    state = 11;
                    setTutorialStage(52);
                    break;
                }
                if (key == 1) {
                    startRealMatch();
                }
                break;
            case 51:
                if (key == 2) {
                    endIntro();
                    freezeAll();
                    state = 11;
                    setTutorialStage(52);
                }
                break;
            case 52:
                if (key == 2) {
                    setTutorialStage(53);
                }
                break;
            case 53:
                if (key == 2) {
                    setTutorialStage(54);
                }
                break;
            case 54:
                if (key == 2) {
                    leaveDialog(2);
                }
                break;
            case 55:
                if (key == 2) {
                    endIntro();
                    leaveDialog(2);
                    break;
                }
                if (key == 1) {
                    startRealMatch();
                }
                break;
            default:
                break;
        }
        if (key == 1 && softKeyLeft != null && softKeyLeft.compareTo(Main.strings[0][8]) == 0) {
            startRealMatch();
        }
        return -1;
    }

    private void showTutorialStage(int stage) {
        setTutorialStage(stage);
        freezeAll();
        tutorialTimer = 0;
        state = 11;
    }

    private void setTutorialStage(int stage) {
        switch (stage) {
            case 43:
            case 49:
            case 50:
            case 55:
                softKeyLeft = Main.strings[0][6];
                softKeyRight = Main.strings[0][5];
                break;
            default:
                softKeyLeft = Main.strings[0][8];
                softKeyRight = Main.strings[0][3];
                break;
        }
        int buttons = 0;
        if (stage == 49) {
            buttons = -1;
        } else if (stage == 45 || stage == 46 || stage == 48 || stage == 51 || stage == 52 || stage == 53 || stage == 50) {
            buttons = 1;
        }
        openDialog(Main.strings[2][stage], buttons);
        dialogKey = 0;
        tutorialStage = stage;
    }

    private void openDialog(String text, int buttons) {
        this.dialogText = text;
        dialogLines = Main.countLines(this.dialogText);
        this.dialogButtons = buttons;
        dialogKey = 0;
    }

    private int updateDialog() {
        int height = dialogLines * Main.smallFont.lineHeight() + 1;
        int top = (208 - height >> 1) + 20;
        int key = 0;
        if (dialogKey == 0) {
            if ((tutorialStage != 46 || replayBall == null) && Main.drawBox(top, height, 16777215, 6052956, false)) {
                hudSheet.drawFrame(Main.graphics, 11, 0, 5, top - 16, 0, 0, 0);
                Main.smallFont.drawWrapped(Main.graphics, dialogText, 37, top + 2, 0);
            }
            if (softKeyLeft != null && (Main.keysPressed & 0x8000) != 0) {
                if (dialogButtons != -1) {
                    Main.drawBox(top, height, 16777215, 6052956, true);
                } else {
                    key = 1;
                }
                dialogKey = 1;
            } else if (softKeyRight != null && (Main.keysPressed & dialogKeyMask()) != 0) {
                if (dialogButtons != 1) {
                    Main.drawBox(top, height, 16777215, 6052956, true);
                } else {
                    key = 2;
                }
                dialogKey = 2;
            }
        } else {
            Main.drawBox(top, height, 16777215, 6052956, true);
            if (Main.dialogDone) {
                key = dialogKey;
            }
        }
        if (key != 0) {
            dialogText = null;
        }
        return key;
    }

    public int update() {
        int result = -1;
        if (state == 5 || state == 2 || state == 1 || state == 7 || state == 9) {
            scrollCamera();
        }
        if (!homePlayer.animator.frozen) {
            if (state == 2 || state == 5 || state == 9) {
                updateObjects();
            }
        } else {
            holdObjects();
        }
        switch (state) {
            case 1:
                if ((Main.keysPressed & 0x14020) != 0) {
                    endIntro();
                }
                break;
            case 2:
                if (step == -1) {
                    handleServeInput();
                    if (!Main.pauseRequested() && (Main.keysPressed & 0x10000) == 0) {
                        break;
                    }
                    pause();
                    return -1;
                }
                break;
            case 5:
                updatePlay();
                if (!Main.pauseRequested() && (Main.keysPressed & 0x10000) == 0) {
                    break;
                }
                pause();
                return -1;
            case 7:
                if ((Main.keysPressed & 0x14020) != 0) {
                    if (Main.gameMode != 5 && Main.gameMode != 4) {
                        if (Main.gameMode != 6 && !Main.careerMode) {
                            break;
                        }
                        if (!Main.isRoundStarted(Main.tourRound)) {
                            Main.startRound(Main.tourRound);
                        }
                        // homeSlot shifted by the round gives this match's slot. The opponent's
                        // slot gets away's set count.
                        int slot = Main.homeSlot >> Main.tourRound;
                        Main.bracketScores[Main.tourRound][slot] = setWins[0];
                        Main.bracketScores[Main.tourRound][Main.opponentOf(slot)] = setWins[1];
                        if (setWins[0] > setWins[1]) {
                            Main.tourRound++;
                        }
                        result = 16;
                        Main.careerStats[2] += setWins[0];
                        Main.careerStats[3] += setWins[1];
                        Main.careerStats[4] += statsCells[2][0] + statsCells[6][0];
                        Main.addPlayTime(matchTime);
                        break;
                    }
                    softKeyLeft = Main.strings[0][6];
                    softKeyRight = Main.strings[0][5];
                    state = 8;
                }
                break;
            case 8:
                if ((Main.keysPressed & 0x8000) != 0) {
                    result = 5;
                    break;
                }
                if ((Main.keysPressed & 0x14020) != 0) {
                    if (courtSide == 2) {
                        sidesChanging = true;
                        swapSides();
                    }
                    startMatch(homePlayer);
                }
                break;
            case 9:
                updateDemo();
                if (!Main.pauseRequested() && (Main.keysPressed & 0x10000) == 0) {
                    break;
                }
                pause();
                return -1;
            case 11:
                if (tutorialStage == 46 && replayBall != null && homePlayer.targetZone != -1) {
                    if (((Ball) replayBall).bounceCount <= 2) {
                        replayBall.update();
                        break;
                    }
                    replayBall.reset();
                    homePlayer.targetZone = -1;
                }
                break;
            default:
                break;
        }
        if (state != 10 || pauseMenuState != 3) {
            drawBackground();
            drawWorld();
            drawForeground();
            if (state != 2 && state != 5) {
                if (state == 8) {
                    drawMatchResult();
                } else if (state == 7) {
                    drawStats();
                } else if (state == 11) {
                    result = updateTutorial();
                }
            } else if (changeoverStep != 0) {
                drawChangeover();
            } else {
                drawCallout();
                playQueuedSounds();
                if (tutorialStage == -1) {
                    drawLineCall();
                    if (state == 2 && promptText != null) {
                        drawBigPointMessage();
                    } else {
                        drawPrompt();
                    }
                    drawScoreboard();
                    if (step != -1) {
                        int key;
                        if ((key = updateDialog()) != 1 && (key != 2 || step != 60)) {
                            if (key == 2) {
                                step++;
                                String text = Main.strings[2][step];
                                if (step == 60) {
                                    softKeyRight = Main.strings[0][1];
                                }
                                if (step == 58) {
                                    text = new StringBuffer().append(text).append(" ").append(Main.characterNames[Main.homeCharacter]).toString();
                                    if (doubles) {
                                        text = new StringBuffer().append(text).append(", ").append(Main.characterNames[Main.homePartnerCharacter]).toString();
                                    }
                                } else if (step == 59) {
                                    text = new StringBuffer().append(text).append(" ").append(Main.characterNames[Main.awayCharacter]).toString();
                                    if (doubles) {
                                        text = new StringBuffer().append(text).append(", ").append(Main.characterNames[Main.awayPartnerCharacter]).toString();
                                    }
                                }
                                openDialog(text, step < 60 ? 1 : 0);
                            }
                        } else {
                            unfreezeAll();
                            step = -1;
                            softKeyRight = Main.strings[2][1];
                        }
                    }
                }
            }
        }
        if (state != 10) {
            Main.setSoftKeys(softKeyLeft, softKeyRight, state == 8);
        } else if (state == 10) {
            result = updatePauseMenu();
        }
        Main.flushGraphics();
        if (tutorialStage != -1) {
            if (tutorialTimer != 0) {
                if (Main.frameCount - tutorialTimer >= 6) {
                    showTutorialStage(tutorialStage);
                }
            } else if (ball.bounceCount == 3 && tutorialHintShown == 0 && tutorialStage < 48) {
                showTutorialStage(45);
                tutorialFirstServe = -1;
                tutorialHintShown++;
            }
            if (state != 11 && (Main.keysPressed & 0x8000) != 0) {
                startRealMatch();
            }
        }
        return result;
    }

    private void clearFaults() {
        serveFaults = 0;
    }

    private void nextGame() {
        ballBoyCountdown = 2;
        gameIndex++;
        if (servePlayer.isHomeSide == homePlayer.isHomeSide) {
            servePlayer = awayPlayer;
        } else {
            servePlayer = homePlayer;
        }
        if (doubles) {
            partnerIndex = 0;
            int turn;
            if ((turn = gameIndex % 4) == 2 || turn == 3) {
                servePlayer = getPartner(servePlayer);
            }
        }
        servePlayer.deuceSide = true;
        clearFaults();
    }

    private void nextSet() {
        nextGame();
        setIndex++;
        gameIndex = 0;
    }

    private void resetPlayerStats() {
        for (int i = 0; i < allPlayers.length; i++) {
            allPlayers[i].initDisplay();
        }
    }

    private void resetScore(Player2 server) {
        for (int i = 0; i < 10; i++) {
            statsCells[i][0] = 0;
            statsCells[i][1] = 0;
        }
        ballBoyCountdown = 2;
        scoreboardDirty = true;
        matchTime = 0;
        shotsSinceCheer = 0;
        callType = 0;
        setIndex = 0;
        gameIndex = 0;
        matchOver = false;
        for (int set = 0; set < 3; set++) {
            for (int game = 0; game < 100; game++) {
                rallyHistory[set][game][0] = 0;
                rallyHistory[set][game][1] = 0;
            }
            rallyCounts[set][0] = 0;
            rallyCounts[set][1] = 0;
        }
        setWins[0] = 0;
        setWins[1] = 0;
        this.servePlayer = server;
        readyStrikeOnOut = this.servePlayer.isHomeSide;
        resetPlayerStats();
        clearFaults();
        drawClock();
        drawSpeed(0);
    }

    private void drawBigPointMessage() {
        if (hintTimer == 0) {
            hintTimer = 22;
        }
        if (Main.drawBox(89, 30, 16777215, 6052956, false)) {
            hudSheet.drawFrame(Main.graphics, 11, 0, 2, 73, 0, 0, 0);
            Main.largeFont.drawString(Main.graphics, promptText, 31, 104, 2);
            int lead = rallyHistory[setIndex][gameIndex][0] - rallyHistory[setIndex][gameIndex][1];
            int icon = 3;
            if (lead < 0) {
                icon = 5;
                lead = -lead;
            }
            int iconX = Main.largeFont.stringWidth(promptText) + 2 + 27 + 2;
            if (Main.frameCount % 8 <= 4) {
                for (int i = 0; i < lead; i++) {
                    radarSheet.drawModule(Main.graphics, icon, iconX + i * 10, 104, 0, 0, 0);
                }
            }
        }
        if (--hintTimer == 0) {
            promptText = null;
            Main.clearMessage();
        }
        messageFrame = Main.frameCount;
    }

    private void drawCallout() {
        if (state == 5 && pointFlags != 0 && changeoverPhase == 0) {
            if (calloutText != -1) {
                if (hintTimer == 0) {
                    if (scoreMessageMode == -1) {
                        hintTimer = 34;
                    } else {
                        hintTimer = 10;
                    }
                    if (calloutText == 16) {
                        project(scratchInts, lastOutX, 0, lastOutZ);
                        scaleToCourt(scratchInts);
                        Main.showFloatingText(Main.strings[2][16], Main.largeFont, 0, scratchInts[0], scratchInts[1], hintTimer - 1, 0);
                    }
                }
                if (calloutText == 16) {
                    Main.drawFloatingText();
                } else {
                    Main.largeFont.drawString(Main.graphics, Main.strings[2][calloutText], 88, 104, 3);
                }
                if (--hintTimer == 0) {
                    calloutText = -1;
                    hintTimer = 22;
                    return;
                }
            } else if (scoreMessageMode != -1) {
                if ((pointFlags & 1) != 0) {
                    if (Main.frameCount - pointEndFrame < 34) {
                        return;
                    }
                    if (hintTimer == 0) {
                        hintTimer = 34;
                        if ((pointFlags & 1) != 0) {
                            resetBallBoys();
                        }
                    }
                }
                if (hintTimer == 0) {
                    hintTimer = 34;
                }
                if (Main.drawBox(94, 20, 16777215, 6052956, false)) {
                    String second = null;
                    String first;
                    if (scoreMessageMode == -2) {
                        int team = servingTeam();
                        byte serverPoints = rallyHistory[setIndex][gameIndex][team];
                        byte receiverPoints = rallyHistory[setIndex][gameIndex][1 - team];
                        if (serverPoints >= 3 && receiverPoints >= 3) {
                            if (serverPoints == receiverPoints) {
                                if (serverPoints - 3 == 0) {
                                    first = Main.strings[2][23];
                                } else {
                                    first = new StringBuffer().append(Main.strings[2][23]).append(" ").append(serverPoints - 2).toString();
                                }
                                queueScoreSounds(11, -1);
                            } else if (serverPoints > receiverPoints) {
                                first = Main.strings[2][15];
                                second = scoreLabels[3];
                                queueScoreSounds(10, -1);
                            } else {
                                first = scoreLabels[3];
                                second = Main.strings[2][15];
                                queueScoreSounds(10, -1);
                            }
                        } else {
                            first = scoreLabels[serverPoints];
                            second = scoreLabels[receiverPoints];
                            queueScoreSounds(16 + serverPoints, 16 + receiverPoints);
                        }
                    } else if ((first = gameResultText).startsWith("GAME")) {
                        queueScoreSounds(13, -1);
                    } else if (first.startsWith("SET")) {
                        queueScoreSounds(15, -1);
                    } else if (first.startsWith("MATCH 1P")) {
                        playerWon = true;
                    } else if (first.startsWith("MATCH COM")) {
                        playerWon = false;
                    }
                    if (second == null) {
                        Main.largeFont.drawString(Main.graphics, first, 88, 104, 3);
                    } else {
                        Main.scoreSheet.drawFrame(Main.graphics, 13, 0, 0, 95, 0, 0, 0);
                        Main.largeFont.drawString(Main.graphics, new StringBuffer().append(first).append(" - ").append(second).toString(), 88, 104, 3);
                    }
                    hudSheet.drawFrame(Main.graphics, 11, 0, 5, 78, 0, 0, 0);
                }
                if (--hintTimer == 0) {
                    gameResultText = null;
                    scoreMessageMode = -1;
                    Main.clearMessage();
                }
            }
        }
    }

    private void queueScoreSounds(int first, int second) {
        pendingSlot = 0;
        pendingKeys[0] = first;
        pendingKeys[1] = second;
    }

    private void queueCrowdSound(int sound) {
        pendingSlot = 0;
        pendingKeys[2] = sound;
    }

    private void playQueuedSounds() {
        if (hintTimer == 20) {
            pendingSlot = 0;
            if (pendingKeys[pendingSlot] != -1) {
                Main.playSound(pendingKeys[pendingSlot], 1);
            }
        } else if (hintTimer == 10) {
            pendingSlot = 1;
            if (pendingKeys[pendingSlot] != -1) {
                Main.playSound(pendingKeys[pendingSlot], 1);
            }
        } else if (hintTimer == 0) {
            pendingSlot = 2;
            if (pendingKeys[pendingSlot] != -1) {
                Main.playSound(pendingKeys[pendingSlot], 1);
            }
        }
        if (hintTimer == 0) {
            queueCrowdSound(-1);
            queueScoreSounds(-1, -1);
        }
    }

    private int servingTeam() {
        if (servePlayer != homePlayer && servePlayer != partnerA) {
            return 1;
        }
        return 0;
    }

    private void drawChangeover() {
        if (Main.drawBox(89, 30, 16777215, 6052956, false)) {
            String text;
            if (changeoverStep == 1) {
                text = Main.strings[2][22];
            } else {
                text = Main.strings[2][62];
            }
            hudSheet.drawFrame(Main.graphics, 11, 0, 2, 73, 0, 0, 0);
            Main.largeFont.drawWrapped(Main.graphics, text, 88, 104, 3);
        }
        if (Main.frameCount - messageFrame >= 10) {
            messageFrame = Main.frameCount;
            if (changeoverStep == 1) {
                swapSides();
                if (courtSide == 1) {
                    homePlayer.walkTarget[0] = 46;
                    homePlayer.walkTarget[1] = 126;
                    homePlayer.playAnimation(17, 0);
                    awayPlayer.walkTarget[0] = 27;
                    awayPlayer.walkTarget[1] = 172;
                    awayPlayer.playAnimation(17, 0);
                } else {
                    homePlayer.walkTarget[0] = 206;
                    homePlayer.walkTarget[1] = 116;
                    homePlayer.playAnimation(15, 0);
                    awayPlayer.walkTarget[0] = 219;
                    awayPlayer.walkTarget[1] = 171;
                    awayPlayer.playAnimation(15, 0);
                }
                homePlayer.animator.setLoops(3);
                awayPlayer.animator.setLoops(3);
                if (doubles) {
                    if (courtSide == 1) {
                        partnerA.walkTarget[0] = 49;
                        partnerA.walkTarget[1] = 120;
                        partnerA.playAnimation(17, 0);
                        partnerB.walkTarget[0] = 23;
                        partnerB.walkTarget[1] = 179;
                        partnerB.playAnimation(17, 0);
                    } else {
                        partnerA.walkTarget[0] = 202;
                        partnerA.walkTarget[1] = 110;
                        partnerA.playAnimation(15, 0);
                        partnerB.walkTarget[0] = 222;
                        partnerB.walkTarget[1] = 179;
                        partnerB.playAnimation(15, 0);
                    }
                }
                setCameraPosition(courtSide == 1 ? 0 : -1, 20);
                changeoverStep = 2;
                homeReaction = -1;
                changeoverPhase = 5;
                return;
            }
            Main.clearMessage();
            changeoverStep = 0;
        }
    }

    private void drawScoreboard() {
        if (scoreboardSlide == -118850) {
            return;
        }
        if (scoreboardSlide < 5) {
            scoreboardSlide++;
        }
        if (scoreboardSlide > 0 && (Main.frameCount - messageFrame >= 24 || servePlayer.phase != 1 || Main.keysPressed != 0 && !homePlayer.animator.frozen)) {
            scoreboardSlide = -scoreboardSlide;
        }
        if (scoreboardSlide == 0) {
            scoreboardSlide = -118850;
            nameBarImage = null;
            scoreBarImage2 = null;
            scoreboardDirty = true;
            judgeSprites[0].setAnimation(hudSheet, 3, -2);
            judgeSprites[2].setAnimation(hudSheet, 3, -2);
            if (readyStrikeOnOut) {
                judgeSprites[1].setAnimation(hudSheet, 3, -2);
            } else {
                judgeSprites[1].setAnimation(hudSheet, 7, -2);
            }
            umpireAnim.setAnimation(hudSheet, courtSide == 1 ? 0 : 8, -2);
            return;
        }
        int barWidth = 45 + 12 * maxSets;
        int showPoints = rallyHistory[setIndex][gameIndex][0] == 0 && rallyHistory[setIndex][gameIndex][1] == 0 ? 0 : 1;
        if (scoreboardDirty) {
            scoreboardDirty = false;
            if (nameBarImage == null) {
                nameBarImage = Image.createImage(barWidth, 16);
                nameBarGraphics = nameBarImage.getGraphics();
            }
            nameBarGraphics.setColor(6052956);
            nameBarGraphics.fillRect(0, 0, barWidth, 16);
            String homeName;
            String awayName;
            if (doubles) {
                homeName = new StringBuffer().append(Main.strings[0][14]).append(Main.strings[0][12]).toString();
                awayName = new StringBuffer().append(Main.strings[0][14]).append(Main.strings[0][11]).toString();
            } else {
                homeName = Main.characterNames[Main.homeCharacter];
                awayName = Main.characterNames[Main.awayCharacter];
            }
            Main.smallFont.drawString(nameBarGraphics, homeName, 2, 2, 0);
            Main.smallFont.drawString(nameBarGraphics, awayName, 2, 10, 0);
            nameBarGraphics.setColor(16777215);
            nameBarGraphics.drawLine(0, 0, barWidth, 0);
            nameBarGraphics.drawLine(0, 0, 0, 16);
            nameBarGraphics.drawLine(0, 8, barWidth, 8);
            int columnX = 38;
            nameBarGraphics.drawLine(38, 0, 38, 16);
            shadowSprite.drawFrame(nameBarGraphics, 45, 0, 42, 4 + (servePlayer.isHomeSide ? 0 : 7), 0, 0, 0);
            columnX += 7;
            for (int set = 0; set < maxSets; set++) {
                nameBarGraphics.drawLine(columnX, 0, columnX, 16);
                Main.smallFont.drawString(nameBarGraphics, new StringBuffer().append("").append(rallyCounts[set][0]).toString(), columnX + 2, 2, 20);
                Main.smallFont.drawString(nameBarGraphics, new StringBuffer().append("").append(rallyCounts[set][1]).toString(), columnX + 2, 10, 20);
                columnX += 12;
            }
            if (scoreBarImage2 == null && showPoints != 0) {
                scoreBarImage2 = scoreBarImage;
                scoreBarGraphics = scoreBarImage2.getGraphics();
            }
            if (showPoints != 0) {
                scoreBarGraphics.setColor(6052956);
                scoreBarGraphics.fillRect(0, 0, 56, 16);
                scoreBarGraphics.setColor(16777215);
                scoreBarGraphics.drawLine(0, 0, 56, 0);
                scoreBarGraphics.drawLine(0, 0, 0, 16);
                scoreBarGraphics.drawLine(0, 8, 56, 8);
                Main.smallFont.drawString(scoreBarGraphics, homeName, 9, 2, 0);
                Main.smallFont.drawString(scoreBarGraphics, awayName, 9, 10, 0);
                byte homePoints = rallyHistory[setIndex][gameIndex][0];
                byte awayPoints = rallyHistory[setIndex][gameIndex][1];
                String homeLabel = scoreLabels[3];
                String awayLabel = scoreLabels[3];
                if (homePoints < 4 && awayPoints < 4) {
                    homeLabel = scoreLabels[homePoints];
                    awayLabel = scoreLabels[awayPoints];
                } else if (homePoints > awayPoints) {
                    homeLabel = "A";
                    awayLabel = scoreLabels[3];
                } else if (homePoints < awayPoints) {
                    homeLabel = scoreLabels[3];
                    awayLabel = "A";
                }
                scoreBarGraphics.drawLine(44, 0, 44, 15);
                Main.smallFont.drawString(scoreBarGraphics, homeLabel, 46, 2, 0);
                Main.smallFont.drawString(scoreBarGraphics, awayLabel, 46, 10, 0);
                int markerY = 2;
                if (!servePlayer.isHomeSide) {
                    markerY = 10;
                }
                shadowSprite.drawFrame(scoreBarGraphics, 45, 0, 5, markerY + 1, 0, 0, 0);
            }
        }
        int slide;
        int offset = (slide = Math.abs(scoreboardSlide)) * barWidth / 5;
        Main.graphics.drawImage(nameBarImage, offset - barWidth, 0, 0);
        if (showPoints != 0) {
            int pointsOffset = slide * 56 / 5;
            Main.graphics.drawImage(scoreBarImage2, pointsOffset - 56, 208 - scoreBarImage2.getHeight(), 0);
        }
    }

    private int advantage() {
        byte homePoints = rallyHistory[setIndex][gameIndex][0];
        byte awayPoints = rallyHistory[setIndex][gameIndex][1];
        if (homePoints < 3 && awayPoints < 3) {
            return 0;
        }
        return homePoints - awayPoints;
    }

    public final void initCamera() {
        scrollInterval = 1;
        cameraFollowing = true;
        setCamera(173, 80600, 1500);
        setupProjection();
        resetCamera();
    }

    protected final void createSheets() {
        homeSheets = new SpriteFont[3];
        homeSheets[0] = new SpriteFont();
        homeSheets[1] = new SpriteFont();
        homeSheets[2] = new SpriteFont();
        shadowSprite = new SpriteFont();
        umpireSprite = new SpriteFont();
        balls = new Ball[12];
        cursorSprite = new AnimatedSprite(null, 0, 0);
    }

    protected static int[] getTeamPalette(int character, int colorIndex) {
        int[] palette;
        if (character == 10 && Main.careerMode) {
            Main.copyPalette(Main.scratchA, Main.customPalette);
            palette = Main.scratchA;
        } else if (character == -1) {
            palette = Main.paletteSheet.getPalette(10);
        } else {
            if (Main.paletteSheet == null) {
                Main.paletteSheet = new SpriteFont();
                Main.paletteSheet.load(Main.readResource(6, false, null), 0);
            }
            palette = Main.paletteSheet.getPalette(character);
        }
        palette[11] = playerColors[colorIndex];
        return palette;
    }

    public final void clearObjects() {
        for (int i = 0; i < 12; i++) {
            balls[i] = null;
        }
    }

    public final void updateObjects() {
        for (int i = 0; i < 12; i++) {
            if (balls[i] != null) {
                balls[i].update();
            }
        }
    }

    public final void holdObjects() {
        for (int i = 0; i < 12; i++) {
            if (balls[i] != null) {
                balls[i].updateScreenPos();
            }
        }
    }

    public final void setCamera(int angle, int zoom, int distance) {
        this.cameraZoom = zoom;
        this.cameraDistance = distance;
        cameraTiltA = Main.cos(angle);
        cameraTiltB = Main.sin(angle);
    }

    public final void project(int[] out, int x, int y, int z) {
        int depth = cameraZoom + (int) (-y * cameraTiltA - z * cameraTiltB + 64L >> 7);
        out[0] = (int) ((x - 9145L) * cameraDistance / depth);
        out[1] = (int) (cameraTiltB * -y * cameraDistance + cameraTiltA * z * cameraDistance + 64L >> 7) / depth;
    }

    public final void drawQuad(int color, boolean filled, boolean onScreen, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3,
            int z3, int x4, int y4, int z4) {
        if (onScreen) {
            worldToScreen(Main.scratchA, x1, y1, z1);
            worldToScreen(Main.scratchB, x2, y2, z2);
            worldToScreen(Main.scratchC, x3, y3, z3);
            worldToScreen(Main.scratchD, x4, y4, z4);
        } else {
            Main.assertTrue(false, "onScreen==false!");
        }
        Main.graphics.setColor(color);
        if (!filled) {
            Main.graphics.drawLine(Main.scratchA[0], Main.scratchA[1], Main.scratchB[0], Main.scratchB[1]);
            Main.graphics.drawLine(Main.scratchA[0], Main.scratchA[1], Main.scratchD[0], Main.scratchD[1]);
            Main.graphics.drawLine(Main.scratchC[0], Main.scratchC[1], Main.scratchB[0], Main.scratchB[1]);
            Main.graphics.drawLine(Main.scratchC[0], Main.scratchC[1], Main.scratchD[0], Main.scratchD[1]);
            return;
        }
        Main.graphics.fillTriangle(Main.scratchA[0], Main.scratchA[1], Main.scratchB[0], Main.scratchB[1], Main.scratchD[0], Main.scratchD[1]);
        Main.graphics.fillTriangle(Main.scratchB[0], Main.scratchB[1], Main.scratchC[0], Main.scratchC[1], Main.scratchD[0], Main.scratchD[1]);
    }

    public static void analyzeShot() {
        ball.computeOrbit();
        if (ball.velZ > 0) {
            int vy;
            if ((vy = ball.velY) > 0
                    && (int) ((long) vy * vy / (-(ball.accY + ball.lift - 10000) << 1) + ball.posY) >= 3000) {
                ball.setPending(ball.orbitPoints[4][0], ball.orbitPoints[4][1], 2);
            } else {
                ball.setPending(ball.orbitPoints[4][0], ball.orbitPoints[4][1], 1);
            }
        } else {
            ball.setPending(-118850, -118850, 1);
        }
        int speed;
        if ((speed = Ball.magnitude3(ball.velX, ball.velY, ball.velZ, 12)) >= 20000) {
            ((Ball) ball).speedLevel = 2;
            return;
        }
        if (speed >= 12000) {
            ((Ball) ball).speedLevel = 1;
            return;
        }
        ((Ball) ball).speedLevel = 0;
    }

    protected final void loadCourt(int variant, int side) {
        Main.openResource("/d3", true);
        byte[] data = Main.readResource(0, false, null);
        Main.closeResource();
        SpriteFont court;
        (court = new SpriteFont()).load(data, 0);
        court.selectPalette(variant);
        if (backImage == null) {
            backImage = courtImage;
            if (!(this instanceof DrivingMinigame)) {
                overlayImage = headerImage;
            }
        }
        court.drawModule(courtGraphics, variant, 0, 0, 0, 0, 0);
        if (overlayImage != null) {
            court.drawModule(headerGraphics, variant, 0, 25, 0, 0, 0);
        }
        int sideLayer = 0;
        if (side == 1) {
            sideLayer = 4;
        } else if (side == 2) {
            sideLayer = 5;
        } else if (side == 3) {
            sideLayer = 6;
        }
        if (!(this instanceof DrivingMinigame)) {
            court.drawModule(courtGraphics, 3, 0, 0, 0, 0, 0);
            if (overlayImage != null) {
                court.drawModule(headerGraphics, 3, 0, 25, 0, 0, 0);
            }
        }
        court.drawModule(courtGraphics, sideLayer, 0, 0, 0, 0, 0);
        if (side != 3 && Main.optionValues[4] == 1) {
            int unitLayer;
            if (side == 1) {
                unitLayer = 8;
            } else {
                unitLayer = 9;
            }
            court.drawModule(courtGraphics, unitLayer, 0, 0, 0, 0, 0);
        }
        if (bonusB == 0) {
            Main.openResource("/d1", false);
            Main.loadStrings(4, Main.readResource(1, false, null), Main.readResource(2, false, null));
            Main.closeResource();
            bonusB = Integer.parseInt(Main.strings[4][0 + 2 * variant]);
            maxPower = Integer.parseInt(Main.strings[4][1 + 2 * variant]);
            bonusA = Integer.parseInt(Main.strings[4][2 + 2 * variant]);
            Main.freeStringTable(4);
        }
    }

    protected final void release() {
        ball = null;
        homePlayer = null;
        topLeftSprite = null;
        topRightSprite = null;
        bottomLeftSprite = null;
        bottomRightSprite = null;
        homeSheets = null;
        shadowSprite = null;
        umpireSprite = null;
        balls = null;
        backImage = null;
    }

    public final void worldToScreen(int[] out, int x, int y, int z) {
        project(out, x, y, z);
        scaleToCourt(out);
        out[0] -= homeX;
        out[1] -= homeY;
    }

    public final void resetCamera() {
        homeX = scrollX;
        homeY = scrollY;
        targetX = scrollX;
        targetXAlt = scrollX;
        scrollDX = 0;
        scrollDY = 0;
        cameraFollowing = true;
    }

    private void followCamera() {
        if (scrollDY != 0) {
            scrollDY = 0;
        }
        scrollDX = 0;
        Player2 focus;
        if ((focus = getFocusPlayer()).velX != 0 || focus.velY != 0 || focus.velZ != 0) {
            followPlayer(focus);
        }
        int previousTarget = targetX;
        if (ball != null && (ball.velX != 0 || ball.velY != 0 || ball.velZ != 0)) {
            updateCameraTarget();
        }
        int target = targetX;
        if (targetX == previousTarget && targetX < 82 && targetX > 0) {
            target = targetXAlt;
        }
        if (Math.abs(target - homeX) >= 5) {
            homeX += (target - homeX > 0 ? 1 : target - homeX == 0 ? 0 : -1) * 5;
            if (homeX + 176 >= 258) {
                homeX = Math.min(82, target);
            }
        } else {
            homeX = target;
        }
        if (homeX < 0) {
            homeX = Math.max(0, target);
        }
    }

    protected final void scrollCamera() {
        if (Main.frameCount % scrollInterval == 0) {
            if (scrollDX != 0) {
                homeX += scrollDX;
                if (homeX + 176 >= 258) {
                    homeX = 82;
                }
                if (homeX < 0) {
                    homeX = 0;
                }
            }
            if (scrollDY != 0) {
                homeY += scrollDY;
                if (homeY + 208 >= 249) {
                    homeY = 41;
                }
                if (homeY < 0 && scrollDY <= 0) {
                    homeY = 0;
                }
            }
        }
        if (cameraFollowing) {
            followCamera();
        }
    }

    protected final void setCameraPosition(int x, int y) {
        if (x < 0) {
            TennisCanvas.homeX = 82 + x;
        } else {
            TennisCanvas.homeX = x;
        }
        if (y < 0) {
            TennisCanvas.homeY = 41 + y;
        } else {
            TennisCanvas.homeY = y;
        }
        scrollDX = 0;
        scrollDY = 0;
        cameraFollowing = false;
    }

    protected final void setupProjection() {
        scrollX = 41;
        if (scrollX < 0) {
            scrollX = 0;
        }
        scrollY = 26;
        if (scrollY < 0) {
            scrollY = 0;
        }
        targetX = scrollX;
        targetXAlt = scrollX;
        project(minPoint, 3660, 0, 30185);
        project(maxPoint, 14510, 0, 30185);
    }

    public final void scaleToCourt(int[] point) {
        int width = maxPoint[0] - minPoint[0];
        point[0] = 34 + (point[0] - minPoint[0]) * 189 / width;
        point[1] = 219 + (point[1] - minPoint[1]) * 189 / width;
    }

    public static void toView(int[] point) {
        point[0] -= homeX;
        point[1] -= homeY;
    }

    protected final void followBall() {
        int vx = ball.velX;
        int x = ball.posX;
        int y = ball.posY;
        int z = ((Ball) ball).posZ;
        prevPos[0] = curPos[0];
        prevPos[1] = curPos[1];
        worldToScreen(curPos, x, y, z);
        if (Main.findObject(balls, ball, 0) >= 0 && Math.abs(vx) >= 1000) {
            if ((lastSide & 0x800000) == (vx & 0x800000)) {
                if (vx < 0 && prevPos[0] >= 20 && curPos[0] <= 20) {
                    targetX = 0;
                } else if (vx >= 0 && prevPos[0] <= 156 && curPos[0] >= 156) {
                    targetX = 82;
                }
            } else {
                targetX = scrollX;
                lastSide = vx > 0 ? 1 : vx == 0 ? 0 : -1;
            }
        }
        if (((Ball) homePlayer).posZ < ((Ball) ball).posZ && ((Ball) ball).posZ - ball.prevZ > 0) {
            scrollDY = 1;
        }
    }

    protected final void trackPlayer(Player2 player) {
        project(tmpPos, player.posX, player.posY, ((Ball) player).posZ);
        scaleToCourt(tmpPos);
        if (tmpPos[0] <= 54) {
            targetXAlt = scrollX + tmpPos[0] - 54;
        } else if (tmpPos[0] >= 203) {
            targetXAlt = scrollX + tmpPos[0] - 203;
        } else {
            targetXAlt = scrollX;
        }
        lastSide = player.velX > 0 ? 1 : player.velX == 0 ? 0 : -1;
        if (player == homePlayer && scrollDY == 0) {
            scrollDY = (player.velZ > 0 ? 1 : player.velZ == 0 ? 0 : -1) * 1;
        }
    }

    protected static int zoneFromKeys() {
        for (int i = 0; i <= 9; i++) {
            if (((Main.keysHeld | Main.keysPressed) & 1 << i) != 0) {
                return i;
            }
        }
        return -1;
    }

    protected static int zoneFromPresses() {
        for (int i = 0; i <= 9; i++) {
            if ((Main.keysPressed & 1 << i) != 0) {
                return i;
            }
        }
        return -1;
    }

    static int directionFromKeys() {
        int direction = 0;
        if ((Main.keysHeld & 0x3fe) != 0) {
            if ((Main.keysHeld & 0x80) != 0) {
                direction = 6;
            } else if ((Main.keysHeld & 0x100) != 0) {
                direction = 2;
            } else if ((Main.keysHeld & 0x200) != 0) {
                direction = 8;
            } else if ((Main.keysHeld & 2) != 0) {
                direction = 7;
            } else if ((Main.keysHeld & 4) != 0) {
                direction = 1;
            } else if ((Main.keysHeld & 8) != 0) {
                direction = 5;
            } else if ((Main.keysHeld & 0x10) != 0) {
                direction = 4;
            } else if ((Main.keysHeld & 0x40) != 0) {
                direction = 3;
            }
        } else {
            direction = 0;
        }
        return direction;
    }

    protected final void handleHomeInput() {
        switch (homePlayer.phase) {
            case 1:
                homePlayer.setActionMode(directionFromKeys(), false);
                if ((Main.keysHeld & 0x4020) != 0) {
                    Main.clearKeys();
                    homePlayer.startWait();
                    return;
                }
                break;
            case 2:
                {
                    if (cursorSprite.ended) {
                        resetCourt();
                        homePlayer.setActionState(1);
                        homePlayer.setActionMode(0, true);
                        if (tutorialStage == 54 && tutorialSuccesses == 0) {
                            showTutorialStage(52);
                            return;
                        }
                        break;
                    }
                    int zone;
                    if ((zone = zoneFromKeys()) != -1) {
                        homePlayer.setSide(zone);
                        homePlayer.startCharge();
                        return;
                    }
                    break;
                }
            case 3:
                if ((Main.keysHeld & 0x3fe) == 0) {
                    homePlayer.markReady();
                }
                break;
            default:
                break;
        }
    }

    public final Player2 getFocusPlayer() {
        Player2 focus = TennisCanvas.homePlayer;
        if (36 != Main.screenId) {
            if (readyStrikeOnOut == awayPlayer.isHomeSide) {
                focus = awayPlayer;
            }
            if (doubles && !focus.chasing) {
                focus = getPartner(focus);
            }
        }
        return focus;
    }
}
