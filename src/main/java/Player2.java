/**
 * Drives one tennis player: its running animation and speed, the swing at an incoming ball, the
 * serve, the shot it sends back and, when super.state is 1, its own movement and shot choices.
 * Rally flow: tryComputeRoute and planRoute choose a swing, updateRoute starts it when the ball is
 * in range, and updateSequence reaches the contact frame. At that frame strikeBall calls simulate,
 * which in turn calls chooseShot to set the ball's velocity. Serves run through startWait,
 * startCharge and onServeLaunched, and renderOrbit, called through drawAt each frame, draws the
 * animation and moves to the next phase when an animation ends. The shared state is phase (changed
 * only through setActionState, apart from startBaselineSwing), routeState, targetZone, bonusFrame
 * and the static tables, which must be filled before any player moves or hits.
 */
public final class Player2 extends Ball {
    /**
     * Write slot of the history ring. It is -1 while free slots are still being filled; after that
     * it cycles 0, 1, 2.
     */
    private int flagCount = -1;
    /**
     * Set by startRoute when canRetreat says to leave the ball. It stops any further zone choice
     * until prepareReturn clears it.
     */
    private boolean flagInterrupt;
    /**
     * Point that updateMovement walks toward. A zero in either coordinate means no target is set.
     */
    private long intentX;
    private long intentY;
    /**
     * Rest spot in doubles, stored when the player is placed or reaches a target. It is the centre
     * of the small drifts chosen in updateMovement.
     */
    private long lastX;
    private long lastY;
    /**
     * Drift target in doubles. Zero in either coordinate means a new one is still to be drawn.
     */
    private long spreadX;
    private long spreadY;
    /**
     * Countdown of updateMovement calls, starting between 4 and 8, before a new drift target is
     * drawn.
     */
    private int jitter;
    /**
     * Millisecond time compared against reactionMillis and waitDelays before the computer player
     * moves again.
     */
    private long lastMoveCheck;
    /**
     * Becomes 1 once a target is reached or an x limit is hit. While it is 1, update stops
     * following routeTarget and aims at orbit midpoints instead.
     */
    private int targetReached;
    /**
     * Frame at which the current serve wait started. serveTimer is the number of frames to wait
     * from it.
     */
    private int serveFrame;
    private int serveTimer;
    /**
     * Serve pattern read by pickServeZone. pickRandomPhase only ever sets 0, 3 or 4.
     */
    private int patternCode = 0;
    /**
     * Five 0-based tactic choices written by setTactics. They are only allocated in the
     * constructor for a player whose state is set to 1, so only such players may call setTactics,
     * pickWeighted or handleRest.
     */
    public int[] homeBounds;
    /**
     * Indexed by homeBounds[4]. waitDelays gives milliseconds to wait before moving at rest, and
     * waitMoves gives how far from the rest x the player may stay.
     */
    public static final int[] waitDelays = { 300, 300, 300, 300, 0 };
    public static final int[] waitMoves = { 3000, 2000, 1000, 0, 0 };
    /**
     * Indexed by Main.matchOptions[1]. reactionMillis is the delay before the computer chases the
     * ball, and shortWaitFrames shortens the window in which it starts its swing.
     */
    public static final int[] reactionMillis = { 500, 400, 300 };
    public static final int[] shortWaitFrames = { 3, 2, 0 };
    /**
     * Percentage weights as [draw kind][option][tactic level], summed in pickWeighted.
     */
    public static int[][][] actionWeights;
    /**
     * servePowerPercent is indexed by the serve's routeIndex. The fastest and slowest serve speeds
     * are indexed by paramB - 1 and blended in computePower.
     */
    public static int[] servePowerPercent;
    public static int[] fastestServe;
    public static int[] slowestServe;
    /**
     * tableI to tableV give shot power for computePower. tableW, tableX and tableY place targets
     * in solveTime. tableZ, tableA, tableB, tableC and tableD give run speeds per direction,
     * indexed by paramIndex - 1.
     */
    public static int[] tableI;
    public static int[] tableJ;
    public static int[] tableK;
    public static int[] tableL;
    public static int[] tableM;
    public static int[] tableN;
    public static int[] tableO;
    public static int[] tableP;
    public static int[] tableQ;
    public static int[] tableR;
    public static int[] tableS;
    public static int[] tableT;
    public static int[] tableU;
    public static int[] tableV;
    public static int[] tableW;
    public static int[] tableX;
    public static int[] tableY;
    public static int[] tableZ;
    public static int[] tableA;
    public static int[] tableB;
    public static int[] tableC;
    public static int[] tableD;
    /**
     * Swing frame arrays indexed by the ball's projected distance. Its length is also the widest
     * window in which a swing may start.
     */
    public static int[][] rangeTable;
    /**
     * Shared static buffer holding a copy of the last rangeTable row with its first entry
     * stretched, for balls further away than the table covers.
     */
    public static int[] specialBuffer = new int[5];
    /**
     * Frame arrays used for shot type 3 swings that start directly from planRoute.
     */
    public static int[][] lastRouteTable;
    /**
     * actionKind for each orbit point index found in tryComputeRoute, where zero means no swing.
     * It needs one more entry than there are orbit points, because the scan can end at
     * orbitPoints.length.
     */
    public static int[] routeLimits;
    // [selected level][timing step][param index] -> animation frames
    public static int[][][][] modeTable;
    /**
     * Frame thresholds as [row][paramIndex - 1]. The first row not below the time already spent
     * running picks the modeTable timing of a turn.
     */
    public static int[][] timeTable;
    /**
     * Percentage bonuses as [paramSet - 1][timing index], added to the ball's speed in applyBonus.
     */
    public static int[][] speedScale;
    // [selected level][param index] -> scaling percentage
    public static int[][] turnSpeedPercent;
    // [selected level][param index] -> scaling percentage
    public static int[][] startSpeedPercent;
    /**
     * One bit per zone 0 to 9, tested against Main.keysReleased in checkBonus.
     */
    public static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
    /**
     * Palette chosen on the animation sheet before each draw.
     */
    private int sideIndex;
    /**
     * Running animation number as [direction - 1][actionStage - 1], read by computeActionParams.
     */
    private final static byte[][] kickOffsets = { { 11, 16, 3 }, { 12, 15, 4 }, { 10, 14, 2 }, { 9, 13, 1 },
            { 10, 15, 6 }, { 9, 13, 7 },
            { 9, 15, 5 }, { 10, 14, 8 } };
    /**
     * 0 means no swing is planned, 1 means a swing is planned and waiting for the ball, and 2
     * means the swing animation is running.
     */
    int routeState;
    /**
     * x at which the ball's orbit crosses the player's z, from interpolateOrbit.
     */
    int routeTarget;
    boolean isRight;
    int shotType;
    int actionKind;
    /**
     * True when the crossing orbit point index was 4 or less.
     */
    boolean earlyHit;
    /**
     * True for a zone 0 hit made during a route. chooseShot then keeps the peak height at 6000 or
     * more, and the contact sound changes.
     */
    boolean inBallCarry;
    boolean pendingRelease;
    /**
     * -1 after a reset. It becomes 1 in planPendingRelease, after which swingAnimation uses its
     * other set of animations.
     */
    int stance;
    /**
     * Static, so it holds the result of the most recent strikeBall by any player; onServeLaunched
     * clears it.
     */
    static boolean inOuterZone;
    /**
     * -1 while no zone is chosen. 0 is the special zone handled by lobZone, and 1 to 9 are cells
     * of the target grid.
     */
    int targetZone;
    /**
     * Spin value passed to Ball.setSpin: 32 after planPendingRelease, 20 when the outer zone is
     * chosen.
     */
    int zoneStep;
    int shotKind;
    int lastZone;
    /**
     * Swing contact happens when the animator frame equals actionTimer + 1.
     */
    int actionTimer;
    /**
     * Swing timing index and its upper end. computePower and lobZone use them to scale power and
     * pick depth; -1 means unset.
     */
    int routeEndIndex;
    int routeIndex;
    /**
     * Frame of the effect sprite drawn at contact, or -1 for none.
     */
    private int animCode;
    protected int paramSet;
    int[] actionParams = new int[8];
    int[] currentParams = new int[8];
    int[] routeParams = new int[8];
    int hitLevel;
    /**
     * Player phase, changed through setActionState. Every other method checks it to decide what
     * runs.
     */
    int phase;
    /**
     * Current running direction 0 to 8, where 0 means standing.
     */
    public int subPhase;
    /**
     * 1 is the start-up animation, 2 a turn, 3 full-speed running. It selects the kickOffsets
     * column and the speed scaling.
     */
    private int actionStage;
    public AnimatedSprite animator;
    public boolean deuceSide;
    /**
     * lastFrame is the frame of the last strike, and bonusFrame the frame the zone key was
     * released, or 0 if it has not been.
     */
    int lastFrame;
    int bonusFrame;
    /**
     * accY per percent of missing shot speed in chooseShot, before it is divided by 100.
     */
    static int adjustLimit = -25000;
    protected int paramA;
    protected int paramB;
    protected int paramIndex;
    protected int paramC;
    int[] scratchParams = new int[8];
    /**
     * Frame at which running started. setActionMode measures a turn's elapsed frames from it.
     */
    private int frameMark = 0;
    /**
     * Three trail entries of court x, y and x speed, with -1 in x marking a free slot.
     */
    private int[][] historyBuffer = new int[3][3];
    /**
     * Set while a turn after direction 3 or 4 is running. It forces stage 2, and when the player
     * stops it records a trail mark.
     */
    private boolean secondPass;
    /**
     * Last non-zero direction, kept so checkCounter still sees a turn from 3 or 4.
     */
    private int lastActionCode;
    public boolean isHomeSide;
    /**
     * frameStart holds the charge start frame until the charge animation ends; then it holds the
     * frames taken. frameEnd is the frame at which markReady fired.
     */
    private int frameStart;
    private int frameEnd;
    /**
     * Two candidate landing points and two [x, z, width, height] rectangles filled by
     * computeTarget.
     */
    private int[][] landingRect = new int[2][2];
    private int[][] zoneRect = new int[2][4];
    /**
     * x the player slides toward during a flat swing, or 0 for no slide.
     */
    int routeTargetX;
    /**
     * Special animation waiting to play, or -1, with its start frame and delay in frames.
     */
    private int specialAction;
    private int specialStartFrame;
    private int specialDelay;
    /**
     * In doubles, only the chasing partner follows the ball in update.
     */
    public boolean chasing;
    /**
     * Countdown in handleRest before a doubles player crosses to the other half. Integer.MAX_VALUE
     * means it is not counting.
     */
    private int restCounter;
    // Court-image pixel spot the player is drawn at during the change of ends
    public int[] walkTarget = new int[2];
    // Character index, also the player's portrait frame
    public int character;

    /**
     * When directionFlipped is false, the player gets state 1 and the homeBounds array. The
     * animator starts with no sheet and initDisplay gives it the standing animation.
     */
    public Player2(final TennisCanvas world, final boolean directionFlipped, final boolean isHomeSide, final int sideIndex) {
        super(world, 4000, 1000, 48, 0);
        if (!directionFlipped) {
            super.state = 1;
            homeBounds = new int[5];
        }
        this.sideIndex = sideIndex;
        this.isHomeSide = isHomeSide;
        animator = new AnimatedSprite(null, 0, 0);
        initDisplay();
    }

    private void resetSpecial() {
        specialAction = -1;
        specialStartFrame = 0;
        specialDelay = 0;
    }

    /**
     * Puts the player into phase 7 before calling setActionMode, because that is one of the phases
     * setActionMode accepts. resetMotion then clears any route and zone left from a previous
     * point.
     */
    public final void initDisplay() {
        clearHistory();
        resetSpecial();
        deuceSide = true;
        setActionState(7);
        initBuffers();
        setActionMode(0, true);
        resetMotion();
    }

    /**
     * Drops the intro sheet from the animator once the intro is over, so the sheet can be
     * collected.
     */
    public final void releaseSprites() {
        animator.setAnimation(null, 0, 0);
    }

    /**
     * Fills array with animation number, x speed and z speed for direction n, which must be 0 to 8
     * to fit kickOffsets. paramIndex must be at least 1, and actionStage 1 to 3. Directions 1 and
     * 2 run along z (tableA, tableB), 3 and 4 along x (tableZ), 5 and 7 diagonally with tableC, 6
     * and 8 with tableD. Each speed passes through Main.scaleByFitness first, so stage scaling
     * below applies to the already scaled value.
     */
    private void computeActionParams(final int[] array, final int n) {
        final int n2 = paramIndex - 1;
        if (n == 0) {
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
        } else if (n == 1) {
            array[1] = 0;
            array[2] = Main.scaleByFitness(-tableA[n2], this);
        } else if (n == 3) {
            array[1] = Main.scaleByFitness(tableZ[n2], this);
            array[2] = 0;
        } else if (n == 2) {
            array[1] = 0;
            array[2] = Main.scaleByFitness(tableB[n2], this);
        } else if (n == 4) {
            array[1] = Main.scaleByFitness(-tableZ[n2], this);
            array[2] = 0;
        } else if (n == 7) {
            array[1] = Main.scaleByFitness(-tableC[n2], this);
            array[2] = Main.scaleByFitness(-tableC[n2], this);
        } else if (n == 5) {
            array[1] = Main.scaleByFitness(tableC[n2], this);
            array[2] = Main.scaleByFitness(-tableC[n2], this);
        } else if (n == 6) {
            array[1] = Main.scaleByFitness(-tableD[n2], this);
            array[2] = Main.scaleByFitness(tableD[n2], this);
        } else if (n == 8) {
            array[1] = Main.scaleByFitness(tableD[n2], this);
            array[2] = Main.scaleByFitness(tableD[n2], this);
        }
        // Standing keeps animation 0. Any move reads its animation from the direction row and the
        // stage column.
        if (n != 0) {
            array[0] = Player2.kickOffsets[n - 1][actionStage - 1];
        }
        // Speeds are given for the home side, so the other side runs mirrored in both axes.
        if (!isHomeSide) {
            array[1] = -array[1];
            array[2] = -array[2];
        }
        // Stage 1 scales by startSpeedPercent, stage 2 by turnSpeedPercent; stage 3 keeps
        // full speed. For example, 2400 at 50 percent becomes 1200.
        if (actionStage == 1) {
            array[1] = Player2.startSpeedPercent[world.courtType][n2] * array[1] / 100;
            array[2] = Player2.startSpeedPercent[world.courtType][n2] * array[2] / 100;
        } else if (actionStage == 2) {
            array[1] = Player2.turnSpeedPercent[world.courtType][n2] * array[1] / 100;
            array[2] = Player2.turnSpeedPercent[world.courtType][n2] * array[2] / 100;
        }
    }

    /**
     * Chooses the stage for changing from subPhase to direction n. 3 keeps full speed, 1 restarts
     * the start-up animation and 2 plays a turn. For example, subPhase 1 to n 5 gives 3, to n 3
     * gives 1, and to n 2 or 0 gives the default 2.
     */
    private int pickPhase(final int n) {
        int n2 = 2;
        if (subPhase == 1) {
            if (n == 7 || n == 5) {
                n2 = 3;
            } else if (n == 4 || n == 3) {
                n2 = 1;
            }
        } else if (subPhase == 2) {
            if (n == 6 || n == 8) {
                n2 = 3;
            } else if (n == 4 || n == 3) {
                n2 = 1;
            }
        } else if (subPhase == 4) {
            if (n == 7 || n == 6) {
                n2 = 3;
            } else if (n == 1 || n == 2) {
                n2 = 1;
            }
        } else if (subPhase == 3) {
            if (n == 5 || n == 8) {
                n2 = 3;
            } else if (n == 1 || n == 2) {
                n2 = 1;
            }
        } else if (subPhase == 7) {
            if (n == 1 || n == 4) {
                n2 = 3;
            } else if (n == 5 || n == 6) {
                n2 = 1;
            }
        } else if (subPhase == 5) {
            if (n == 1 || n == 3) {
                n2 = 3;
            } else if (n == 7 || n == 8) {
                n2 = 1;
            }
        } else if (subPhase == 6) {
            if (n == 2 || n == 4) {
                n2 = 3;
            } else if (n == 7 || n == 8) {
                n2 = 1;
            }
        } else if (subPhase == 8) {
            if (n == 2 || n == 3) {
                n2 = 3;
            } else if (n == 5 || n == 6) {
                n2 = 1;
            }
        }
        return n2;
    }

    /**
     * Phase 9 movement. It returns animation 20 to 24 for direction n and sets speed to half the
     * running speed of that direction, mirrored for the away side. For example, tableZ 3000 on
     * direction 3 gives 1500. Values outside 0 to 8 fall back to animation 20 with zero speed.
     */
    private int applyPresetOffsets(final int n) {
        int n2 = 20;
        int n3 = 0;
        int n4 = 0;
        final int n5 = paramIndex - 1;
        switch (n) {
            case 0: {
                n2 = 20;
                break;
            }
            case 1: {
                n2 = 23;
                n4 = -Player2.tableA[n5];
                break;
            }
            case 2: {
                n2 = 24;
                n4 = Player2.tableB[n5];
                break;
            }
            case 3: {
                n2 = 21;
                n3 = Player2.tableZ[n5];
                break;
            }
            case 4: {
                n2 = 22;
                n3 = -Player2.tableZ[n5];
                break;
            }
            case 5: {
                n2 = 23;
                n3 = Player2.tableC[n5];
                n4 = -Player2.tableC[n5];
                break;
            }
            case 6: {
                n2 = 24;
                n3 = -Player2.tableD[n5];
                n4 = Player2.tableD[n5];
                break;
            }
            case 7: {
                n2 = 23;
                n3 = -Player2.tableC[n5];
                n4 = -Player2.tableC[n5];
                break;
            }
            case 8: {
                n2 = 24;
                n3 = Player2.tableD[n5];
                n4 = Player2.tableD[n5];
                break;
            }
        }
        // Integer halving truncates toward zero, so a speed of 2999 becomes 1499.
        int n6 = n3 * 50 / 100;
        int n7 = n4 * 50 / 100;
        if (!isHomeSide) {
            n6 = -n6;
            n7 = -n7;
        }
        super.velX = n6;
        super.velZ = n7;
        return n2;
    }

    /**
     * Changes direction to animCode, only when no swing is planned and the phase is 1, 5, 6, 7 or
     * 9. The same direction is ignored unless b forces a refresh. b jumps straight to full speed;
     * otherwise the stage follows from the previous direction. The chosen animation goes to sheet
     * 0 and the speeds to super.velX and super.velZ.
     */
    public final void setActionMode(int animCode, final boolean b) {
        if (routeState == 0 && (phase == 6 || phase == 5 || phase == 7 || phase == 1 || phase == 9) && (subPhase != animCode || b)) {
            int n = 0;
            int loops = 0;
            // Phase 1 only allows sideways shuffles 3 and 4 at a fixed 2500, with animations 18
            // and 19. Any other direction stands on animation 17.
            if (phase == 1 || phase == 9) {
                switch (phase) {
                    case 1: {
                        switch (animCode) {
                            case 3: {
                                n = 18;
                                if (isHomeSide) {
                                    super.velX = 2500;
                                } else {
                                    super.velX = -2500;
                                }
                                super.velZ = 0;
                                break;
                            }
                            case 4: {
                                n = 19;
                                if (isHomeSide) {
                                    super.velX = -2500;
                                } else {
                                    super.velX = 2500;
                                }
                                super.velZ = 0;
                                break;
                            }
                            default: {
                                n = 17;
                                super.velX = 0;
                                super.velZ = 0;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        n = applyPresetOffsets(animCode);
                        break;
                    }
                }
            } else {
                if (b) {
                    actionStage = 3;
                    computeActionParams(actionParams, animCode);
                } else if (subPhase == 0) {
                    actionStage = 1;
                    frameMark = Main.frameCount - 3;
                    computeActionParams(actionParams, animCode);
                    loops = -1;
                } else {
                    final int actionStage = this.actionStage;
                    int pickPhase = pickPhase(animCode);
                    // During a second pass every change is a turn, and a turn already in progress
                    // is not restarted.
                    if (secondPass) {
                        pickPhase = 2;
                        if (actionStage == 2) {
                            return;
                        }
                    }
                    this.actionStage = pickPhase;
                    // A turn plays the old direction's animation and speed. Its frame timing comes
                    // from how long the player has run, for example the first timeTable row whose
                    // threshold is at least the elapsed frames.
                    if (this.actionStage == 2) {
                        final int n2 = Main.frameCount - frameMark;
                        int i = 0;
                        loops = -1;
                        computeActionParams(actionParams, subPhase);
                        int n3 = 0;
                        while (i < Player2.timeTable.length) {
                            if (n2 <= Player2.timeTable[i][paramIndex - 1]) {
                                n3 = i;
                                break;
                            }
                            i++;
                        }
                        if (n3 == 0 || n3 == 1 || n3 == 2 || n3 == 3) {
                            animator.frames = Player2.modeTable[world.courtType][n3][paramIndex - 1];
                            // Row 0 means the run was too short for a turn, so it restarts the
                            // start-up animation in the new direction instead.
                            if (n3 == 0) {
                                this.actionStage = 1;
                                computeActionParams(actionParams, animCode);
                            }
                        }
                    } else {
                        if (this.actionStage == 1) {
                            loops = -1;
                        }
                        computeActionParams(actionParams, animCode);
                    }
                }
                n = actionParams[0];
                super.velX = actionParams[1];
                super.velZ = actionParams[2];
            }
            animator.setAnimation(world.frameSet(isHomeSide, 0), n, loops);
            // A stop does not overwrite lastActionCode, so the direction before stopping is kept.
            if (subPhase != 0) {
                lastActionCode = subPhase;
            }
            subPhase = animCode;
        }
    }

    /**
     * Acts only on a real change. Phases 5 and 8 zero the speed and stage; phase 6 refreshes the
     * standing animation, which only takes effect while routeState is 0.
     */
    public final void setActionState(final int phase) {
        if (this.phase != phase) {
            this.phase = phase;
            switch (phase) {
                case 8:
                case 5: {
                    initBuffers();
                    break;
                }
                case 6: {
                    setActionMode(0, true);
                    break;
                }
            }
        }
    }

    /**
     * A running swing is left alone, since only routeState 0 or 1 is reset. playAnimation then
     * plays or schedules special n after n2 frames. A computer player also drops its walking
     * targets and stands.
     */
    public final void setReaction(final int n, final int n2) {
        if (routeState == 1 || routeState == 0) {
            resetMotion();
        }
        playAnimation(n, n2);
        if (super.state == 1) {
            clearTargets();
            setActionMode(0, false);
        }
    }

    /**
     * Reads the skill levels in the order paramSet, paramA, paramB, paramIndex, paramC. Each is
     * 1-based, because every table lookup subtracts 1.
     */
    public final void setSkills(final int[] array) {
        paramSet = array[0];
        paramA = array[1];
        paramB = array[2];
        paramIndex = array[3];
        paramC = array[4];
    }

    /**
     * Zero speed, stage 3 and subPhase 0 together mean the next unforced setActionMode starts from
     * standing with the start-up animation.
     */
    public final void initBuffers() {
        super.velX = 0;
        super.velY = 0;
        super.velZ = 0;
        actionStage = 3;
        subPhase = 0;
    }

    /**
     * n2 is milliseconds, and the result is units per second; e.g. 1400 over 500 ms gives 2800. A
     * zero or negative time stops the player.
     */
    private void setSpeedByTime(final int n, final int n2) {
        if (n2 > 0) {
            super.velX = (n - posX) * 1000 / n2;
        } else {
            super.velX = 0;
        }
    }

    /**
     * Picks the swing for shot type and action kind, then decides whether the swing starts now. b
     * is true on the forehand side, which is isRight at home and not isRight away. Shot types 3 to
     * 6 store swingX, 1400 past routeTarget, for the slide during the swing. Types 1 and 2 store
     * routeTargetX, 750 past it, and a time window n of 800 ms. actionKind 1 only takes shot type
     * 1, with a 1000 ms window.
     */
    private void planRoute(final int actionKind, final int shotType, final boolean isRight) {
        int animCode = -1;
        int n = 0;
        int loops = -1;
        int swingX = 0;
        routeTargetX = 0;
        boolean b = false;
        if ((isHomeSide && isRight) || (!isHomeSide && !isRight)) {
            b = true;
        }
        if (actionKind == 1) {
            if (shotType == 1) {
                n = 1000;
                animCode = 18;
                routeTargetX = routeTarget;
                loops = -2;
            }
        } else {
            switch (shotType) {
                default: {
                    break;
                }
                case 3: {
                    if (actionKind == 3) {
                        if (isRight) {
                            animCode = 6;
                        } else {
                            animCode = 7;
                        }
                    } else if (actionKind == 5 || actionKind == 4) {
                        if (isRight) {
                            animCode = 6;
                        } else {
                            animCode = 7;
                        }
                    } else if (actionKind == 2) {
                        if (isRight) {
                            animCode = 10;
                        } else {
                            animCode = 11;
                        }
                    } else if (actionKind == 6) {
                        if (isRight) {
                            animCode = 10;
                        } else {
                            animCode = 11;
                        }
                    }
                    if (b) {
                        swingX = routeTarget - 1400;
                        break;
                    }
                    swingX = routeTarget + 1400;
                    break;
                }
                case 4: {
                    if (actionKind == 3) {
                        if (isRight) {
                            animCode = 8;
                        } else {
                            animCode = 9;
                        }
                    } else if (actionKind == 5 || actionKind == 4) {
                        if (isRight) {
                            animCode = 8;
                        } else {
                            animCode = 9;
                        }
                    }
                    if (b) {
                        swingX = routeTarget - 1400;
                        break;
                    }
                    swingX = routeTarget + 1400;
                    break;
                }
                case 5:
                case 6: {
                    if (isRight) {
                        animCode = 22;
                    } else {
                        animCode = 23;
                    }
                    if (b) {
                        swingX = routeTarget - 1400;
                        break;
                    }
                    swingX = routeTarget + 1400;
                    break;
                }
                case 2: {
                    loops = -2;
                    if (actionKind == 3 || actionKind == 2) {
                        if (isRight) {
                            animCode = 14;
                        } else {
                            animCode = 15;
                        }
                    } else if (isRight) {
                        animCode = 2;
                    } else {
                        animCode = 3;
                    }
                    n = 800;
                    if (b) {
                        routeTargetX = routeTarget - 750;
                        break;
                    }
                    routeTargetX = routeTarget + 750;
                    break;
                }
                case 1: {
                    loops = -2;
                    if (actionKind == 3 || actionKind == 2) {
                        if (isRight) {
                            animCode = 14;
                        } else {
                            animCode = 15;
                        }
                    } else if (isRight) {
                        animCode = 2;
                    } else {
                        animCode = 3;
                    }
                    n = 800;
                    if (b) {
                        routeTargetX = routeTarget - 750;
                        break;
                    }
                    routeTargetX = routeTarget + 750;
                    break;
                }
            }
        }
        // Neither an animation nor a window was found, so there is nothing to plan.
        if (animCode == -1 && n == 0) {
            resetMotion();
        } else {
            this.actionKind = actionKind;
            this.shotType = shotType;
            this.isRight = isRight;
            int n4 = 0;
            if (n != 0) {
                // Milliseconds until the ball reaches the player's z, at the ball's current z
                // speed, which must not be zero. For example, 2000 units apart at 10000 per second
                // gives 200 ms.
                final int posZ = TennisCanvas.ball.posZ;
                final int srcTime = (super.posZ - posZ) * 1000 / TennisCanvas.ball.velZ;
                if (srcTime >= 0) {
                    if (super.state == 0) {
                        // A human player starts waiting as soon as a zone key is held, or once the
                        // ball is inside the window. Holding a key also selects that zone at once.
                        if ((n4 = TennisCanvas.zoneFromKeys()) != -1 || srcTime <= n) {
                            routeState = 1;
                            if (n4 != -1) {
                                setSide(n4);
                            }
                            if (TennisCanvas.ball.pendingX != -118850) {
                                TennisCanvas.ball.pendingTicks = 3;
                            }
                        }
                    } else if (srcTime <= n) {
                        routeState = 1;
                    }
                }
            } else {
                // Shot types 3 to 6 have no window. They start the swing directly (routeState 2)
                // when the ball is 1 to 5 steps away.
                n4 = TennisCanvas.ball.projectedDistance(super.posZ);
                if (n4 > 0 && n4 <= 5) {
                    routeState = 2;
                }
            }
            if (this.routeState != 0) {
                this.actionTimer = 5;
                // Swings use sheet 1. initBuffers stops the running, because the swing controls
                // its own movement.
                animator.setAnimation(world.frameSet(isHomeSide, 1), animCode, loops);
                initBuffers();
                this.animCode = -1;
                if (this.routeState != 2) {
                    animator.frames = null;
                } else {
                    // For shot type 3, n5 is the smallest distance that maps to the first table
                    // row. For example, 3 rows of 6 frames give n5 = 4, so distance 5 picks row 1.
                    // The slide then lasts (row + n5) frames at 1000/12 ms each.
                    this.routeEndIndex = Player2.lastRouteTable[0].length;
                    this.routeIndex = Player2.lastRouteTable[0].length;
                    if (shotType == 3) {
                        final int n5 = Player2.lastRouteTable[0].length - Player2.lastRouteTable.length + 1;
                        this.routeIndex = n4;
                        int length;
                        if ((length = n4 - n5) < 0) {
                            length = 0;
                        } else if (length >= Player2.lastRouteTable.length) {
                            length = Player2.lastRouteTable.length - 1;
                        }
                        animator.frames = Player2.lastRouteTable[length];
                        if (swingX != 0) {
                            setSpeedByTime(swingX, (length + n5) * 1000 / 12);
                        }
                    } else {
                        animator.frames = null;
                        if (swingX != 0) {
                            setSpeedByTime(swingX, this.actionTimer * 1000 / 12);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the swing animation for actionKind and isRight, or -1 when the kind has no swing.
     * Stance 1 or more, set by planPendingRelease, chooses the second animation set.
     */
    private int swingAnimation() {
        int n = -1;
        if (stance >= 1) {
            switch (actionKind) {
                case 2: {
                    if (isRight) {
                        n = 12;
                        break;
                    }
                    n = 13;
                    break;
                }
                case 3: {
                    if (isRight) {
                        n = 12;
                        break;
                    }
                    n = 13;
                    break;
                }
                case 4:
                case 5: {
                    if (isRight) {
                        n = 20;
                        break;
                    }
                    n = 21;
                    break;
                }
                case 6: {
                    if (isRight) {
                        n = 20;
                        break;
                    }
                    n = 21;
                    break;
                }
            }
        } else {
            switch (actionKind) {
                case 2: {
                    if (isRight) {
                        n = 16;
                        break;
                    }
                    n = 17;
                    break;
                }
                case 3: {
                    if (isRight) {
                        n = 16;
                        break;
                    }
                    n = 17;
                    break;
                }
                case 4:
                case 5: {
                    if (isRight) {
                        n = 4;
                        break;
                    }
                    n = 5;
                    break;
                }
                case 6: {
                    if (isRight) {
                        n = 10;
                        break;
                    }
                    n = 11;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Only in phase 6 with no route. It finds the first orbit point beyond the player's z, using
     * -118850 to skip unset points, and sets routeTarget to the orbit's x at the player's z. On
     * success it fills array with shot type, actionKind from routeLimits, early flag and
     * right-side flag, each flag as 1 or -1. routeTarget is updated even when it returns false.
     */
    public final boolean tryComputeRoute(final int[] array) {
        if (phase == 6 && routeState == 0) {
            boolean b = false;
            int n = 0;
            int i = 0;
            final int[][] orbitPoints = TennisCanvas.ball.orbitPoints;
            if (isHomeSide) {
                while (i < orbitPoints.length) {
                    if (orbitPoints[i][1] > -118850 && super.posZ < orbitPoints[i][1]) {
                        break;
                    }
                    ++i;
                }
            } else {
                while (i < orbitPoints.length) {
                    if (orbitPoints[i][1] > -118850 && super.posZ > orbitPoints[i][1]) {
                        break;
                    }
                    ++i;
                }
            }
            routeTarget = TennisCanvas.ball.interpolateOrbit(super.posZ);
            final int routeLimit = Player2.routeLimits[i];
            boolean b2;
            if (i <= 4) {
                b2 = true;
            } else {
                b2 = false;
            }
            if (routeLimit != 0) {
                boolean b3;
                if (routeTarget >= posX) {
                    b3 = true;
                } else {
                    b3 = false;
                }
                // The right-hand test is made from the home view, so it is inverted for the away
                // side.
                if (!isHomeSide) {
                    b3 = !b3;
                }
                final int abs;
                // Shot type comes from the x gap: 1000 or less gives 1, 1800 gives 3, 3200 gives
                // 6, and over 3500 gives 0, meaning too far to reach.
                if ((abs = Math.abs(posX - routeTarget)) > 3500) {
                    n = 0;
                } else if (abs > 3000) {
                    n = 6;
                } else if (abs > 2100) {
                    n = 5;
                } else if (abs > 2000) {
                    n = 4;
                } else if (abs > 1600) {
                    n = 3;
                } else if (abs > 1000) {
                    n = 2;
                } else {
                    n = 1;
                }
                if (n != 0) {
                    b = true;
                    array[0] = n;
                    array[1] = routeLimit;
                    array[2] = (b2 ? 1 : -1);
                    array[3] = (b3 ? 1 : -1);
                }
            }
            return b;
        }
        return false;
    }

    /**
     * Called each frame in phase 6. With no route it tries to plan one, and otherwise stands. With
     * routeState 1 it starts the swing once the ball is close enough and a zone is chosen. At
     * routeState 2 it may let the ball aim at the player when the ball is close.
     */
    public final void updateRoute() {
        if (phase != 6) {
            return;
        }
        final int routeState = this.routeState;
        if (this.routeState == 0) {
            if (tryComputeRoute(actionParams)) {
                earlyHit = (actionParams[2] == 1);
                planRoute(actionParams[1], actionParams[0], actionParams[3] == 1);
            } else {
                resetMotion();
            }
        }
        if (this.routeState != 0) {
            if (this.routeState == 1) {
                int n = 0;
                int n2 = 0;
                final int projectedDistance = TennisCanvas.ball.projectedDistance(super.posZ);
                if (actionKind == 1) {
                    n2 = 19;
                } else {
                    n2 = swingAnimation();
                }
                // A human (state 0) may start at any distance. A computer waits until the distance
                // is under the table length, minus the level's shortWaitFrames.
                int n3 = Player2.rangeTable.length;
                if (super.state == 1) {
                    n3 -= Player2.shortWaitFrames[Main.matchOptions[1]];
                }
                if (super.state == 0 || projectedDistance < n3) {
                    // A negative distance means the ball has already passed the player's z, so the
                    // plan is dropped.
                    if (projectedDistance < 0) {
                        resetMotion();
                        setActionMode(0, true);
                    } else if (targetZone != -1) {
                        animator.setAnimation(world.frameSet(isHomeSide, 1), n2, -1);
                        this.routeState = 2;
                        actionTimer = 5;
                        routeEndIndex = Player2.rangeTable.length - 1;
                        n = (this.routeIndex = projectedDistance);
                        // Beyond the table, the last row is copied and its first entry stretched
                        // by the excess. For example, 8 rows and distance 10 copy row 7 and add 3.
                        // The shared static buffer is overwritten on each such swing.
                        if (this.routeIndex > routeEndIndex) {
                            this.routeIndex = routeEndIndex;
                            System.arraycopy(Player2.rangeTable[this.routeIndex], 0, specialBuffer, 0, Player2.rangeTable[this.routeIndex].length);
                            Player2.specialBuffer[0] += n - this.routeEndIndex;
                            animator.frames = Player2.specialBuffer;
                        } else {
                            animator.frames = Player2.rangeTable[n];
                        }
                        initBuffers();
                        // Slides toward routeTargetX over the same number of frames as the
                        // distance, at 1000/12 ms per frame.
                        if (routeTargetX != 0) {
                            setSpeedByTime(routeTargetX, n * 1000 / 12);
                        }
                        // The contact effect is only chosen for distances of 3 or more. It picks
                        // 25 to 30 by side, direction and action, and 8 or more moves it to the
                        // matching 31 to 36.
                        if (n >= 3) {
                            if (actionKind == 1) {
                                if (isHomeSide) {
                                    animCode = 27;
                                } else {
                                    animCode = 30;
                                }
                            } else if (isHomeSide) {
                                if (isRight) {
                                    animCode = 25;
                                } else {
                                    animCode = 26;
                                }
                            } else if (isRight) {
                                animCode = 28;
                            } else {
                                animCode = 29;
                            }
                        }
                        if (n >= 8) {
                            animCode += 6;
                        }
                    }
                }
            }
            // Once the ball's speed is 100 and it is at most 3 steps away, the ball is aimed at
            // the player's z.
            if (this.routeState == 2 && TennisCanvas.ball.speed == 100) {
                final int projectedDistance2 = TennisCanvas.ball.projectedDistance(super.posZ);
                if (projectedDistance2 <= 3) {
                    TennisCanvas.ball.aimAt(super.posZ, projectedDistance2);
                }
            }
            if (this.routeState == 1 || this.routeState == 2) {
                checkBonus();
            }
        } else {
            this.routeState = routeState;
        }
    }

    /**
     * Speeds the ball up by the timing bonus for the zone key release, then tells the world the
     * shot is done. It needs paramSet of at least 1, and does nothing while bonusFrame is 0. For
     * example, a row of 10 and a release on the strike frame give index 4.
     */
    private void applyBonus() {
        if (bonusFrame != 0) {
            // timing index: how early or late the hit was relative to the swing
            int length;
            if ((length = bonusFrame - lastFrame + Player2.speedScale[0].length - 5 - 1) < 0) {
                length = 0;
            } else if (length >= Player2.speedScale[0].length) {
                length = Player2.speedScale[0].length - 1;
            }
            TennisCanvas.ball.velX = TennisCanvas.ball.velX * (100 + Player2.speedScale[paramSet - 1][length]) / 100;
            TennisCanvas.ball.velZ = TennisCanvas.ball.velZ * (100 + Player2.speedScale[paramSet - 1][length]) / 100;
            world.afterShot(this);
        }
    }

    /**
     * Human players only. It records the first frame the chosen zone's key is released. If the
     * ball has already been struck (phase 4) the bonus is applied at once; otherwise strikeBall
     * and applyOffsets read it later.
     */
    public final void checkBonus() {
        if (super.state == 1) {
            return;
        }
        if (targetZone != -1) {
            if (bonusFrame == 0 && (Main.keysReleased & Player2.bitMasks[targetZone]) != 0x0) {
                bonusFrame = Main.frameCount;
                if (phase == 4) {
                    applyBonus();
                }
            }
        }
    }

    /**
     * Returns to phase 6 with no crossing x. A computer player also resets its leave-ball flag and
     * restarts its reaction delay.
     */
    public final void prepareReturn() {
        resetMotion();
        setActionState(6);
        routeTarget = 0;
        if (super.state == 1) {
            flagInterrupt = false;
            lastMoveCheck = System.currentTimeMillis();
            targetReached = 0;
        }
    }

    /**
     * 9085 and 18300 are the centre x and z that mirrorIfNeeded reflects about. n 0 puts the
     * player at the baseline, 12385 from centre z, and 3615 to one side; otherwise at 6900 and
     * 2712 the other way. For example, home with b true and n 0 gives z 30685, x 12700. In doubles
     * the spot also becomes the rest point.
     */
    public final void setReceivePosition(final boolean b, final int n) {
        int n2 = 1;
        int n3 = 1;
        if (isHomeSide) {
            if (!b) {
                n3 = -1;
            }
        } else {
            n2 = -1;
            if (b) {
                n3 = -1;
            }
        }
        if (n == 0) {
            setPosZ(18300 + n2 * 12385);
            setPosX(9085 + n3 * 3615);
        } else {
            setPosZ(18300 + n2 * 6900);
            setPosX(9085 - n3 * 2712);
        }
        if (world.doubles) {
            lastX = posX;
            lastY = super.posZ;
        }
    }

    /**
     * Same layout as setReceivePosition with different x offsets. For example, home with b true
     * and n 0 gives z 30685, x 10113.
     */
    public final void setServePosition(final boolean b, final int n) {
        int n2 = 1;
        int n3 = 1;
        if (isHomeSide) {
            if (!b) {
                n3 = -1;
            }
        } else {
            n2 = -1;
            if (b) {
                n3 = -1;
            }
        }
        if (n == 0) {
            setPosZ(18300 + n2 * 12385);
            setPosX(9085 + n3 * 1028);
        } else {
            setPosZ(18300 + n2 * 6900);
            setPosX(9085 - n3 * 3615);
        }
        if (world.doubles) {
            lastX = posX;
            lastY = super.posZ;
        }
    }

    /**
     * n 0 enters phase 9 and any other n enters phase 6, before the standing animation is
     * refreshed, so the refresh uses that phase's animation. A computer receiver on n 0 also draws
     * a 0 to 36 frame wait and a serve pattern. restCounter stops the doubles crossing countdown.
     */
    public final void placeAsReceiver(final boolean b, final int n) {
        if (n == 0) {
            setActionState(9);
        } else {
            setActionState(6);
        }
        setActionMode(0, true);
        resetMotion();
        resetSpecial();
        setReceivePosition(b, n);
        if (super.state == 1) {
            if (n == 0) {
                serveFrame = Main.frameCount;
                // Although this is the receiver, the serve pattern is drawn here for
                // pickServeZone, which is called in phase 2.
                this.serveTimer = Main.random(0, 36);
                this.patternCode = pickRandomPhase();
            }
            restCounter = Integer.MAX_VALUE;
        }
    }

    /**
     * n 0 enters serve phase 1 and any other n enters phase 5. A computer server on n 0 waits 12
     * to 48 frames before startWait.
     */
    public final void placeAsServer(final boolean b, final int n) {
        if (n == 0) {
            setActionState(1);
        } else {
            setActionState(5);
        }
        setActionMode(0, true);
        resetMotion();
        resetSpecial();
        setServePosition(b, n);
        if (super.state == 1) {
            if (n == 0) {
                serveFrame = Main.frameCount;
                serveTimer = Main.random(12, 48);
            }
            restCounter = Integer.MAX_VALUE;
        }
    }

    /**
     * Tutorial stage 43 puts the player at the centre of its baseline. Every other case restores
     * the saved prevX and prevZ.
     */
    public final void resetPosition() {
        setActionState(6);
        setActionMode(0, true);
        resetMotion();
        resetSpecial();
        if (world.tutorialStage != 43) {
            posX = prevX;
            super.posZ = prevZ;
        } else {
            posX = 9085;
            super.posZ = 18300 + (isHomeSide ? 1 : -1) * 12385;
        }
    }

    /**
     * Phase 2 holds the player on frame 0 of swing animation 0 while the cursor runs umpire
     * animation 0. The frame marks are cleared so markReady and chargeThird start fresh.
     */
    public final void startWait() {
        setActionState(2);
        animator.setAnimation(world.frameSet(isHomeSide, 1), 0, -1);
        world.cursorSprite.setAnimation(world.umpireSprite, 0, -1);
        initBuffers();
        frameStart = 0;
        frameEnd = 0;
    }

    /**
     * The cursor animation rises and falls around its middle frame. routeEndIndex is that middle,
     * and routeIndex is the current frame folded onto the rising half. For example, 9 frames give
     * a middle of 4, and frame 7 gives 6, folded to 9 - 6 - 1 = 2. At the peak the cursor moves to
     * animation 1. routeIndex later indexes servePowerPercent.
     */
    public final void startCharge() {
        frameStart = Main.frameCount;
        setActionState(3);
        final int n = world.cursorSprite.source.countFrames(world.cursorSprite.animation);
        routeEndIndex = (1 + n) / 2 - 1;
        if (world.cursorSprite.ended) {
            routeIndex = 0;
        } else {
            routeIndex = world.cursorSprite.frame - 1;
            if (routeIndex < 0) {
                routeIndex = 0;
            }
        }
        if (routeIndex > routeEndIndex) {
            routeIndex = n - routeIndex - 1;
        }
        if (routeIndex == routeEndIndex) {
            world.cursorSprite.setAnimation(world.umpireSprite, 1, 0);
        }
    }

    /**
     * Picks a random landing point inside one of two rectangles for the target zone. Which third
     * comes from chargeThird, clamped to 3.
     */
    private void computeTarget(final int[] array) {
        int int3;
        if ((int3 = chargeThird()) > 3) {
            int3 = 3;
        }
        // On the deuce side the outer columns swap, 1 with 3, 4 with 6 and 7 with 9.
        // mirrorIfNeeded then reflects x back, so the grid only has to be laid out for one side.
        int n = targetZone;
        if (deuceSide) {
            switch (targetZone) {
                case 1:
                case 4:
                case 7: {
                    n += 2;
                    break;
                }
                case 3:
                case 6:
                case 9: {
                    n -= 2;
                    break;
                }
            }
        }
        fillGrid(zoneRect, int3, n);
        randomPointIn(landingRect[0], zoneRect[0]);
        randomPointIn(landingRect[1], zoneRect[1]);
        // One of the two rectangles is chosen at random for the landing point.
        System.arraycopy(landingRect[Main.random(0, 1)], 0, array, 0, 2);
        mirrorIfNeeded(array);
    }

    /**
     * Maps the frames taken by the charge to a third of the charge animation's length. For
     * example, 10 of 24 frames gives 10 * 3 / 24 + 1 = 2. Taking the full length or more gives 4
     * or more, which computeTarget clamps.
     */
    private int chargeThird() {
        return frameStart * 3 / world.frameSet(isHomeSide, 1).length(0, -1) + 1;
    }

    /**
     * Reflects x about 9085 on the deuce side, and both axes about (9085, 18300) for the away
     * side. A deuce-side away player therefore keeps its original x.
     */
    private void mirrorIfNeeded(final int[] array) {
        if (deuceSide) {
            array[0] = 9085 - (array[0] - 9085);
        }
        if (!isHomeSide) {
            array[0] = 9085 - (array[0] - 9085);
            array[1] = 18300 - (array[1] - 18300);
        }
    }

    /**
     * rect is x, z, width, height. The point is drawn across each span with Main.random.
     */
    private static void randomPointIn(final int[] point, final int[] rect) {
        point[0] = Main.random(rect[0], rect[0] + rect[2]);
        point[1] = Main.random(rect[1], rect[1] + rect[3]);
    }

    /**
     * Fills two [x, z, width, height] rectangles for grid cell i at depth n, with cell 5 treated
     * as cell 1. Depths outside 1 to 3 leave the size values at zero.
     */
    private static void fillGrid(final int[][] array, final int n, int i) {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        if (i == 5) {
            i = 1;
        }
        switch (n) {
            // Depth 1 is a single 823 by 1000 cell, used for both rectangles. Column comes from i
            // % 3 and row from (i - 1) / 3. For example, i 6 gives x 11554, z 13900.
            case 1: {
                int n10;
                if ((n10 = i % 3 - 1) < 0) {
                    n10 = 2;
                }
                array[0][0] = 9908 + n10 * 823;
                array[0][1] = 12900 + (i - 1) / 3 * 1000;
                array[0][2] = 823;
                array[0][3] = 1000;
                System.arraycopy(array[0], 0, array[1], 0, 4);
                return;
            }
            // Depth 2 falls through into the depth 3 case, but the n == 3 test keeps the depth 2
            // values.
            case 2: {
                n2 = 1371;
                n3 = 823;
                n4 = 1000;
                n5 = 1666;
                n6 = 9086;
                n7 = 11900;
                n8 = 13198;
                n9 = 16900;
            }
            case 3: {
                if (n == 3) {
                    n2 = 1920;
                    n3 = 823;
                    n4 = 1400;
                    n5 = 2600;
                    n6 = 8262;
                    n7 = 10500;
                    n8 = 14022;
                    n9 = 18300;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Cases fall through, so each position step is guarded by its own i test. Corners 1, 3, 7
        // and 9 reach the shared size step and get two differently shaped rectangles. For example,
        // depth 2 cell 9 gives (11827, 15900, 1371, 1000) and (12375, 15234, 823, 1666). Edge
        // cells 2, 4, 6 and 8 get one rectangle, copied into both.
        switch (i) {
            case 1: {
                if (i == 1) {
                    array[0][0] = n6;
                    array[0][1] = n7;
                    array[1][0] = n6;
                    array[1][1] = n7;
                }
            }
            case 3: {
                if (i == 3) {
                    array[0][0] = n8 - n2;
                    array[0][1] = n7;
                    array[1][0] = n8 - n3;
                    array[1][1] = n7;
                }
            }
            case 7: {
                if (i == 7) {
                    array[0][0] = n6;
                    array[0][1] = n9 - n4;
                    array[1][0] = n6;
                    array[1][1] = n9 - n5;
                }
            }
            case 9: {
                if (i == 9) {
                    array[0][0] = n8 - n2;
                    array[0][1] = n9 - n4;
                    array[1][0] = n8 - n3;
                    array[1][1] = n9 - n5;
                }
                array[0][2] = n2;
                array[0][3] = n4;
                array[1][2] = n3;
                array[1][3] = n5;
                break;
            }
            case 2: {
                if (i == 2) {
                    array[0][0] = n6 + n2;
                    array[0][1] = n7;
                }
            }
            case 4: {
                if (i == 4) {
                    array[0][0] = n6;
                    array[0][1] = n7 + n5;
                }
            }
            case 6: {
                if (i == 6) {
                    array[0][0] = n8 - n3;
                    array[0][1] = n7 + n5;
                }
            }
            case 8: {
                if (i == 8) {
                    array[0][0] = n6 + n2;
                    array[0][1] = n9 - n4;
                }
                array[0][2] = n2;
                array[0][3] = n4;
                System.arraycopy(array[0], 0, array[1], 0, 4);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fills array with an x and z target in the other half for zone n 1 to 9. Row 1 to 3 lies
     * deepest, 4 to 6 at the base depth 6400 from the centre, and 7 to 9 nearest the net. Columns
     * spread further apart as routeIndex grows, with -1 counting as 5. For example, home singles
     * with routeIndex 5, tableW 1000, tableY 200 and tableX 3000 put zone 1 at x 7085, z 6400. The
     * z limit then raises that to 6665.
     */
    private void solveTime(final int[] array, final int n) {
        int n2;
        if ((n2 = routeIndex) == -1) {
            n2 = 5;
        }
        int n3 = Player2.tableW[paramSet - 1];
        int n4 = Player2.tableW[paramSet - 1];
        int n5 = 4115;
        // Doubles widens both the spread and the half-court width by 1310.
        if (world.doubles) {
            n3 += 1310;
            n4 += 1310;
            n5 = 5425;
        }
        // Keeps the base spread at least 500 inside the half-court width.
        if (9085 - (500 + n3) < 9085 - n5) {
            n3 = 9085 - (9085 - n5 + 500);
        } else if (9085 + (500 + n4) > 9085 + n5) {
            n4 = 9085 + n5 - 500 - 9085;
        }
        // The growth from routeIndex is kept at least 250 inside the half-court width.
        int n6 = n3 + n2 * Player2.tableY[paramSet - 1];
        if (9085 - n6 < 9085 - n5 + 250) {
            n6 = 9085 - (9085 - n5 + 250);
        }
        int n7 = n4 + n2 * Player2.tableY[paramSet - 1];
        if (9085 + n7 > 9085 + n5 - 250) {
            n7 = 9085 + n5 - 250 - 9085;
        }
        int n8 = 1;
        // For the away side the two column spreads swap, so left and right mirror correctly.
        if (!isHomeSide) {
            n8 = -1;
            final int n9 = n6;
            n6 = n7;
            n7 = n9;
        }
        final int n10 = 18300 - n8 * 6400;
        final int n11 = Player2.tableX[paramSet - 1] + n2 * 500;
        final int n12 = Player2.tableX[paramSet - 1] + n2 * 500;
        switch (n) {
            case 1: {
                array[0] = 9085 - n8 * n6;
                array[1] = n10 - n8 * n11;
                break;
            }
            case 2: {
                array[0] = 9085;
                array[1] = n10 - n8 * n11;
                break;
            }
            case 3: {
                array[0] = 9085 + n8 * n7;
                array[1] = n10 - n8 * n11;
                break;
            }
            case 4: {
                array[0] = 9085 - n8 * n6;
                array[1] = n10;
                break;
            }
            case 5: {
                array[0] = 9085;
                array[1] = n10;
                break;
            }
            case 6: {
                array[0] = 9085 + n8 * n7;
                array[1] = n10;
                break;
            }
            case 7: {
                array[0] = 9085 - n8 * n6;
                array[1] = n10 + n8 * n12;
                break;
            }
            case 8: {
                array[0] = 9085;
                array[1] = n10 + n8 * n12;
                break;
            }
            case 9: {
                array[0] = 9085 + n8 * n7;
                array[1] = n10 + n8 * n12;
                break;
            }
            default: {
                Main.assertTrue(false, "no return direction set!");
                break;
            }
        }
        // z is kept 250 inside the far half: 6415 to 16800 for a home player, 19800 to 30185 for
        // an away player.
        if (isHomeSide) {
            if (array[1] + 250 > 16800) {
                array[1] = 16550;
                return;
            }
            if (array[1] - 250 < 6415) {
                array[1] = 6665;
            }
        } else {
            if (array[1] - 250 < 19800) {
                array[1] = 20050;
                return;
            }
            if (array[1] + 250 > 30185) {
                array[1] = 29935;
            }
        }
    }

    /**
     * Adds aiming error to the predicted landing point, and sets index 2 to 18300. Serves (phase
     * 8) get no error. For shot types below 3, i stays 0, so both offsets stay 0.
     */
    private void applyOffsets(final int[] array) {
        int n = 0;
        int n2 = 0;
        if (phase != 8) {
            int n3 = 0;
            int n4 = 0;
            int n5 = 0;
            switch (shotType) {
                case 3: {
                    n3 = 5;
                    n4 = 40;
                    n5 = 4;
                    break;
                }
                case 4: {
                    n3 = 5;
                    n4 = 50;
                    n5 = 6;
                    break;
                }
                case 5: {
                    n3 = 5;
                    n4 = 50;
                    n5 = 6;
                    break;
                }
            }
            int i = 0;
            if (shotType >= 3) {
                // The error grows with how long the zone key was held past the strike, from 0 to 5
                // frames, or 1 if it was never released. For example, 3 frames gives i between 40
                // and 60.
                int n6 = 1;
                if (bonusFrame != 0) {
                    if ((n6 = lastFrame - bonusFrame) > 5) {
                        n6 = 5;
                    } else if (n6 <= 0) {
                        n6 = 0;
                    }
                }
                if (n6 > 0) {
                    i = Main.random((n6 - 1) * 20, n6 * 20);
                }
            }
            final int n7;
            // With shot type 4 and i 50, n7 is 2750, so the second coordinate moves by -2500 to
            // 249. The sideways error is 300 toward the forehand side.
            if ((n7 = (n3 + n4) * 100 * i / 100) > 0) {
                int n8;
                n = (n8 = Main.random(0, n7 - 1)) - n4 * 100 * i / 100;
            }
            final int n9 = n5 * 100 * i / 100;
            if (shotType >= 3) {
                if (n9 > 0) {
                    if ((isHomeSide && isRight) || (!isHomeSide && !isRight)) {
                        n2 = n9;
                    } else {
                        n2 = -n9;
                    }
                }
            } else if (n9 > 0) {
                if ((isHomeSide && isRight) || (!isHomeSide && !isRight)) {
                    n2 = Main.random(0, n9 - 1);
                } else {
                    n2 = -Main.random(0, n9 - 1);
                }
            }
        }
        array[0] += n2;
        array[1] += n;
        array[2] = 18300;
    }

    /**
     * Phase 8 blends slowestServe toward fastestServe by servePowerPercent: 10000 to 20000 at 30 gives
     * 13000. Shot types 1 and 2 rise from the low table to the high one as routeIndex goes from 3
     * to routeEndIndex, so routeEndIndex must exceed 3. Others take a percentage of the base.
     */
    private int computePower() {
        int n = 0;
        final int n2 = paramC - 1;
        final int n3 = paramA - 1;
        if (phase == 8) {
            // routeIndex itself is clamped here, so the serve index stays in range for later reads
            // too.
            if (routeIndex >= Player2.servePowerPercent.length) {
                routeIndex = Player2.servePowerPercent.length - 1;
            }
            n = Player2.slowestServe[paramB - 1] + (Player2.fastestServe[paramB - 1] - Player2.slowestServe[paramB - 1]) * Player2.servePowerPercent[routeIndex] / 100;
        } else if (shotType == 1 || shotType == 2) {
            if (actionKind == 2 || actionKind == 6) {
                n = Player2.tableI[n3];
            } else {
                int n4 = Player2.tableL[n3];
                int n5 = Player2.tableO[n3];
                if (actionKind == 4) {
                    n4 = Player2.tableM[n3];
                    n5 = Player2.tableP[n3];
                } else if (actionKind == 1) {
                    n4 = Player2.tableK[n3];
                    n5 = Player2.tableN[n3];
                }
                int n6;
                if ((n6 = routeIndex - 3) < 0) {
                    n6 = 0;
                }
                // For example, low 8000, high 16000, routeIndex 5 and routeEndIndex 7 give 8000 +
                // 8000 * 2 / 4 = 12000.
                n = n5 + (n4 - n5) * n6 / (routeEndIndex - 3);
                if (targetZone == 0 && (routeState == 1 || routeState == 2) && actionKind != 1) {
                    n = 12000;
                }
            }
        } else {
            // Shot types 3 to 5 take a paramC percentage of a paramA base speed. Any other shot
            // type leaves power 0.
            switch (shotType) {
                case 3: {
                    if (actionKind == 4) {
                        n = Player2.tableR[n2] * Player2.tableP[n3] / 100;
                        break;
                    }
                    if (actionKind == 2 || actionKind == 6) {
                        n = Player2.tableJ[n2] * Player2.tableI[n3] / 100;
                        break;
                    }
                    n = Player2.tableQ[n2] * Player2.tableO[n3] / 100;
                    break;
                }
                case 4: {
                    if (actionKind == 4) {
                        n = Player2.tableT[n2] * Player2.tableP[n3] / 100;
                        break;
                    }
                    n = Player2.tableS[n2] * Player2.tableO[n3] / 100;
                    break;
                }
                case 5: {
                    if (actionKind == 4) {
                        n = Player2.tableV[n2] * Player2.tableP[n3] / 100;
                        break;
                    }
                    n = Player2.tableU[n2] * Player2.tableO[n3] / 100;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Returns depth zone 5 while the swing is still before the middle of its range, and 2 after
     * it. For example, routeIndex 2 of 7 gives 5.
     */
    private int lobZone() {
        int n = 2;
        if (routeIndex < routeEndIndex / 2) {
            n += 3;
        }
        return n;
    }

    /**
     * Sets the struck ball's velocity. A rare mishit either sends a default ball or moves the
     * landing point 500 shorter. Otherwise a target point is chosen, power is computed, and the
     * ball's aim is solved with a clearance of 1400. The result is then adjusted for peak height,
     * slow shots, carries and aiming error. Ball aim solves write into currentParams, and power is
     * set to 0 once the velocity has been set, so the direct solve at the end is skipped.
     */
    private void chooseShot() {
        int n = 0;
        // Chance of a mishit. The speed factor is (speed/1000 - 10)/10 in integer steps, so balls
        // below 20000 never qualify, and 30000 gives 2, which needs random(0, routeEndIndex)
        // * 2 > routeIndex. paramC 5 makes the second draw always 0, which blocks it. The first
        // shot of a rally also needs a draw of 6 or more out of 0..10.
        if (Main.random(0, routeEndIndex) * (Ball.magnitude3(TennisCanvas.ball.velX, TennisCanvas.ball.velY, TennisCanvas.ball.velZ, 12) / 1000 - 10) / 10 > routeIndex && Main.random(0, 5 - paramC) >= 1 && Main.random(0, 10) >= ((world.shotCount > 1) ? 0 : 6)) {
            if (Main.random(0, 1) == 0) {
                aimDefault();
                return;
            }
            n = -500;
        }
        final int[] actionParams = this.actionParams;
        final int[] currentParams = this.currentParams;
        // accY is read by the peak-height tests below, so the previous shot's value must be
        // cleared first.
        TennisCanvas.ball.accY = 0;
        // Rally shots and tutorial computer shots aim at a grid zone through solveTime. Serves aim
        // into a random spot of the service box through computeTarget.
        if (phase == 6 || (world.tutorialStage != -1 && super.state == 1)) {
            if (targetZone == 0) {
                // Zone 0 outside a swing, or on an action kind 1 swing, is replaced by the centre
                // zone 5.
                if (routeState != 1 && routeState != 2 || actionKind == 1) {
                    setSide(5);
                    solveTime(actionParams, targetZone);
                } else {
                    solveTime(actionParams, lobZone());
                }
            } else {
                solveTime(actionParams, targetZone);
            }
        } else {
            computeTarget(actionParams);
        }
        // Moves the target z into slot 2 and zeroes the height, giving (x, 0, z) as solveAimFor
        // expects.
        actionParams[2] = actionParams[1];
        actionParams[1] = 0;
        actionParams[0] = actionParams[0];
        // Power is computed while the previous shot's routeIndex and shotType are still set, since
        // resetMotion only runs after the strike.
        int power = computePower();
        TennisCanvas.ball.setSpin(zoneStep);
        // Lift state 2 (topspin) cuts power by a tenth.
        if (TennisCanvas.ball.getLiftState() == 2) {
            power = power * 90 / 100;
        }
        // A negative result means no aim was found at this power, so power stays non-zero and the
        // plain solve at the end sets the velocity.
        if (TennisCanvas.ball.solveAimFor(currentParams, actionParams, power, 1400) >= 0) {
            // Peak height is vy*vy / (2 * (10000 - accY - lift)) + posY. The long cast keeps vy
            // squared from overflowing int; vy 50000 alone squares to 2.5e9. With vy 20000 and no
            // accY or lift the peak is 20000 + posY, over the 10000 limit, so the solve is retried
            // with zero clearance.
            if (currentParams[1] > 0 && (int) (currentParams[1] * (long) currentParams[1] / (-(TennisCanvas.ball.accY + TennisCanvas.ball.lift - 10000) << 1) + TennisCanvas.ball.posY) > 10000) {
                if (TennisCanvas.ball.solveAimFor(currentParams, actionParams, power, 0) >= 0) {
                    power = 0;
                    TennisCanvas.ball.velX = currentParams[0];
                    TennisCanvas.ball.velY = currentParams[1];
                    TennisCanvas.ball.velZ = currentParams[2];
                }
            } else {
                int n2;
                // n2 is the solved speed as a percentage of power. Below 90 a negative accY is
                // added in proportion to the shortfall, and it is doubled at 60 or less outside
                // the outer zone. For example, n2 70 gives (100-70) * -25000 / 100 = -7500.
                if (TennisCanvas.ball.getLiftState() != 2 && !inBallCarry && (n2 = 100 * Ball.magnitude3(currentParams[0], currentParams[1], currentParams[2], 10) / power) < 90) {
                    if (n2 <= 60 && !Player2.inOuterZone) {
                        TennisCanvas.ball.accY = (100 - n2) * Player2.adjustLimit / 100 << 1;
                    } else {
                        TennisCanvas.ball.accY = (100 - n2) * Player2.adjustLimit / 100;
                    }
                    TennisCanvas.ball.solveAimFor(currentParams, actionParams, power, 1400);
                }
                // A carry shot with a peak below 6000 is solved again so that it clears 6000.
                if (inBallCarry && (int) (currentParams[1] * (long) currentParams[1] / (-(TennisCanvas.ball.accY + TennisCanvas.ball.lift - 10000) << 1) + TennisCanvas.ball.posY) < 6000) {
                    TennisCanvas.ball.computeAimWithin(currentParams, 6000, actionParams, 1400);
                }
                final int[] routeParams = this.routeParams;
                // The landing point is predicted, given the aiming error and any mishit shift, and
                // the ball is aimed to land there in the time from currentParams[3]. Failing that
                // throws.
                TennisCanvas.ball.predictLandingPos(routeParams, currentParams);
                applyOffsets(routeParams);
                routeParams[1] += n;
                if (TennisCanvas.ball.aimAtVelocity(routeParams, currentParams[3]) < 0) {
                    throw new IllegalArgumentException("time is not avalibale");
                }
                power = 0;
            }
        }
        if (power != 0) {
            TennisCanvas.ball.solveAimFor(currentParams, actionParams, power, 0);
            TennisCanvas.ball.velX = currentParams[0];
            TennisCanvas.ball.velY = currentParams[1];
            TennisCanvas.ball.velZ = currentParams[2];
        }
        TennisCanvas.ball.getVelocity(currentParams);
    }

    /**
     * Mishit velocity: 5000 up, 20000 toward the other half, and 5000 sideways. That is +x for a
     * home right-side or away left-side hit, and -x otherwise.
     */
    private void aimDefault() {
        TennisCanvas.ball.velY = 5000;
        if (isHomeSide) {
            TennisCanvas.ball.velZ = -20000;
            if (!isRight) {
                TennisCanvas.ball.velX = -5000;
                return;
            }
        } else {
            TennisCanvas.ball.velZ = 20000;
            if (isRight) {
                TennisCanvas.ball.velX = -5000;
                return;
            }
        }
        TennisCanvas.ball.velX = 5000;
    }

    /**
     * Runs the shot choice against ball by making it TennisCanvas.ball for the duration, then puts
     * the previous ball back. Outside serves, shot type 5 is a mishit when a 1 to 100 draw is
     * under 50. The shot's speed, kind and zone are recorded and the bounce count restarts.
     */
    public final void simulate(final Ball ball) {
        Ball ball2 = null;
        if (ball != TennisCanvas.ball) {
            ball2 = TennisCanvas.ball;
            TennisCanvas.ball = ball;
        }
        if (phase != 8 && shotType == 5 && Main.random(1, 100) < 50) {
            aimDefault();
        } else {
            chooseShot();
        }
        ball.shotSpeed = Ball.magnitude3(ball.velX, ball.velY, ball.velZ, 12);
        shotKind = actionKind;
        lastZone = targetZone;
        ball.bounceCount = 0;
        if (ball2 != null) {
            TennisCanvas.ball = ball2;
        }
    }

    /**
     * Starts the ball at the player's x and z at height 3000, or 1000 lower and 1000 high for a
     * tutorial computer. Phase 8 must be set before simulate, because chooseShot and computePower
     * branch on it. resetMotion runs afterwards, so the serve's routeIndex is still set when power
     * is computed.
     */
    public final void onServeLaunched() {
        Main.playSound(1, 1);
        actionParams[0] = posX;
        actionParams[1] = 3000;
        actionParams[2] = super.posZ;
        if (world.tutorialStage != -1 && super.state == 1) {
            final int[] actionParams = this.actionParams;
            final int n = 0;
            actionParams[n] -= 1000;
            actionParams[1] = 1000;
        }
        TennisCanvas.ball.setState(actionParams, null, null);
        setActionState(8);
        simulate(TennisCanvas.ball);
        resetMotion();
        inBallCarry = false;
        pendingRelease = false;
        inOuterZone = false;
    }

    /**
     * Sets phase 6 and routeState 2 directly, without setActionState, at the centre of the
     * player's own baseline. Contact comes at frame 4 of swing animation 24.
     */
    public final void startBaselineSwing() {
        initBuffers();
        resetMotion();
        phase = 6;
        routeState = 2;
        actionTimer = 3;
        posX = 9085;
        super.posZ = 18300 + (isHomeSide ? 1 : -1) * 12385;
        animator.setAnimation(world.frameSet(isHomeSide, 1), 24, -1);
    }

    /**
     * Tutorial computer hit: the largest swing index gives full flat power, zone 4 sets the
     * target, and the rally starts.
     */
    private void finishRun() {
        routeEndIndex = Player2.rangeTable.length - 1;
        routeIndex = routeEndIndex;
        setSide(4);
        world.startRally();
    }

    /**
     * A computer player restarts its reaction timer. Any planned or running swing is dropped and
     * the player stands, in phase 5.
     */
    public final void resumeReady() {
        if (super.state == 1) {
            lastMoveCheck = System.currentTimeMillis();
            targetReached = 0;
        }
        setActionState(5);
        if (routeState != 0) {
            resetMotion();
            setActionMode(0, true);
        }
    }

    /**
     * A computer, or a human at matchOptions[1] 0, counts as having released on the strike frame.
     * This gives timing index 4 of a 10-entry speedScale row and no extra error in applyOffsets.
     * lastFrame is set before simulate because applyOffsets reads it. applyBonus runs after
     * simulate so it scales the newly set velocity.
     */
    private void strikeBall() {
        if (super.state == 1 || (Main.matchOptions[1] == 0 && (bonusFrame == 0 || world.tutorialStage != -1))) {
            bonusFrame = Main.frameCount;
        }
        inBallCarry = false;
        if (targetZone == 0 && (routeState == 1 || routeState == 2) && actionKind != 1) {
            inBallCarry = true;
        }
        inOuterZone = false;
        if (targetZone >= 7 && targetZone <= 9) {
            inOuterZone = true;
        }
        pendingRelease = false;
        TennisCanvas.ball.setSpeed(100);
        lastFrame = Main.frameCount;
        simulate(TennisCanvas.ball);
        setActionState(4);
        world.onBallHit(this);
        applyBonus();
        if (super.state == 1) {
            lastMoveCheck = System.currentTimeMillis();
            targetReached = 0;
        }
    }

    /**
     * Stores a trail entry. Free slots fill first; after that it overwrites slots 0, 1, 2 in turn.
     * For example, the first wrap moves flagCount from -1 to 0 and writes slot 0.
     */
    private void recordHistory(final int n, final int n2, final int n3) {
        for (int i = 0; i < historyBuffer.length && flagCount == -1; ++i) {
            if (historyBuffer[i][0] == -1) {
                historyBuffer[i][0] = n;
                historyBuffer[i][1] = n2;
                historyBuffer[i][2] = n3;
                return;
            }
        }
        if (flagCount++ >= historyBuffer.length - 1) {
            flagCount = 0;
        }
        historyBuffer[flagCount][0] = n;
        historyBuffer[flagCount][1] = n2;
        historyBuffer[flagCount][2] = n3;
    }

    /**
     * Marks every slot free by setting its x to -1.
     */
    public final void clearHistory() {
        for (int i = 0; i < historyBuffer.length; ++i) {
            historyBuffer[i][0] = -1;
        }
    }

    /**
     * Returns the trail mark frame: 40 or 41 for state 1, 38 or 39 otherwise, chosen by b. Courts
     * other than type 0 get 0.
     */
    private int pickAnimation(final boolean b) {
        if (super.state == 1) {
            if (world.courtType == 0) {
                if (b) {
                    return 40;
                }
                return 41;
            }
        } else if (world.courtType == 0) {
            if (b) {
                return 38;
            }
            return 39;
        }
        return 0;
    }

    /**
     * Court type 0 only. Each stored entry is drawn relative to TennisCanvas.homeX and homeY, with
     * its frame chosen by whether the stored x speed was negative.
     */
    protected final void drawTrail() {
        if (world.courtType == 0) {
            for (int i = 0; i < historyBuffer.length; ++i) {
                if (historyBuffer[i][0] != -1) {
                    if (this == TennisCanvas.homePlayer) {
                        world.shadowSprite.drawFrame(Main.graphics, this.pickAnimation(historyBuffer[i][2] < 0), 0, historyBuffer[i][0] - TennisCanvas.homeX, historyBuffer[i][1] - TennisCanvas.homeY, 0, 0, 0);
                    } else {
                        world.shadowSprite.drawFrame(Main.graphics, this.pickAnimation(historyBuffer[i][2] < 0), 0, historyBuffer[i][0] - TennisCanvas.homeX, historyBuffer[i][1] - TennisCanvas.homeY, 0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Selects this player's palette before drawing and stepping. Callers treat a -1 result as the
     * animation having ended.
     */
    private int advanceAnimation() {
        animator.source.selectPalette(sideIndex);
        final int moveTo = animator.drawAndStep(screenPos[0], screenPos[1], 0, 0, 0);
        return moveTo;
    }

    /**
     * Clears every part of a planned swing. The zone just used moves into lastZone before
     * targetZone goes back to -1.
     */
    public final void resetMotion() {
        routeState = 0;
        shotType = 0;
        actionKind = 0;
        zoneStep = 0;
        isRight = false;
        bonusFrame = 0;
        lastZone = targetZone;
        targetZone = -1;
        stance = -1;
        routeEndIndex = -1;
        routeIndex = -1;
    }

    /**
     * Runs each frame of a swing (phase 4 or routeState 2). At the contact frame it stops the
     * running and starts any slide. Then it either strikes the ball or shows a miss, plays the
     * contact sound, draws the effect sprite, gives a home player a late bonus, and cleans up when
     * the animation ends.
     */
    private void updateSequence() {
        final int frame = animator.getFrame();
        final boolean pendingRelease = this.pendingRelease;
        if (routeState == 2 && frame == actionTimer + 1) {
            initBuffers();
            int n = 0;
            switch (shotType) {
                case 3: {
                    n = 200;
                    break;
                }
                case 4: {
                    n = 1000;
                    break;
                }
                case 5:
                case 6: {
                    n = 1000;
                    break;
                }
            }
            // Shot types 3 to 6 slide 200 or 1000 past routeTarget toward the forehand side, over
            // the time left in the animation after contact. The frame lengths are converted at
            // 1000/12 ms each.
            if (n != 0) {
                final int n2 = animator.frameLength(-1) * 1000 / 12 - animator.frameLength(actionTimer) * 1000 / 12;
                if ((isHomeSide && isRight) || (!isHomeSide && !isRight)) {
                    setSpeedByTime(routeTarget + n, n2);
                } else {
                    setSpeedByTime(routeTarget - n, n2);
                }
            }
            if (world.tutorialStage != -1 && super.state == 1) {
                finishRun();
            } else if (shotType != 6 && phase == 6 && targetZone != -1) {
                final int n3 = TennisCanvas.ball.posZ - super.posZ;
                final int velZ = TennisCanvas.ball.velZ;
                if (shotType != 2 && shotType != 1 && (!isHomeSide || velZ <= 0 || n3 >= 750) && (isHomeSide || velZ >= 0 || n3 <= -750)) {
                    animCode = -1;
                } else {
                    strikeBall();
                }
            } else {
                animCode = -1;
            }
        }
        // The away player is drawn before the effect sprite and the home player after it, so the
        // effect covers the away player and lies under the home player.
        if (!isHomeSide) {
            this.advanceAnimation();
        }
        if (phase == 4 && frame == actionTimer + 1) {
            if (pendingRelease) {
                Main.playSound(0, 1);
            } else if (inBallCarry) {
                Main.playSound(2, 1);
            } else {
                switch (animCode) {
                    case -1: {
                        Main.playSound(0, 1);
                        break;
                    }
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30: {
                        Main.playSound(3, 1);
                        break;
                    }
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36: {
                        Main.playSound(1, 1);
                        break;
                    }
                }
            }
        }
        if (animCode != -1) {
            if (frame == actionTimer + 1) {
                world.shadowSprite.drawFrame(Main.graphics, animCode, 0, screenPos[0], screenPos[1], 0, 0, 0);
            } else if (frame == actionTimer + 2) {
                world.shadowSprite.drawFrame(Main.graphics, animCode, 1, screenPos[0], screenPos[1], 0, 0, 0);
                animCode = -1;
            }
        }
        if (isHomeSide) {
            this.advanceAnimation();
        }
        final Ball ball = TennisCanvas.ball;
        // A home player with no recorded release gets the bonus one frame late, either at the end
        // of the animation or 4 frames after contact.
        if (isHomeSide && (phase == 5 || phase == 4) && bonusFrame == 0 && (frame == -1 || frame == actionTimer + 5)) {
            bonusFrame = Main.frameCount + 1;
            applyBonus();
        }
        // When the swing animation ends, the route is cleared and the player stands in phase 5. A
        // special scheduled during the swing (phase 7) plays instead.
        if (frame == -1) {
            animator.frames = null;
            ball.setSpeed(100);
            animCode = -1;
            resetMotion();
            if (phase != 7 || specialAction == -1) {
                this.setActionState(5);
                setActionMode(0, true);
                return;
            }
            runSpecial();
        }
    }

    /**
     * Keeps the first frame at which the serve was ready. updateServe and renderOrbit may both
     * call this.
     */
    public final void markReady() {
        if (frameEnd == 0) {
            frameEnd = Main.frameCount;
        }
    }

    /**
     * Plays the pending special and clears it so it does not repeat.
     */
    private void runSpecial() {
        Main.assertTrue(specialAction != -1, "no special action specified!");
        setActionState(10);
        startSpecial(specialAction);
        resetSpecial();
    }

    /**
     * Called when a running animation ends. A start-up continues at full speed. A turn returns to
     * the start-up of the current direction, or settles to standing when subPhase is 0. Other
     * stages just refresh the standing animation.
     */
    private void resetToNeutral() {
        if (actionStage != 1 && actionStage != 2) {
            setActionMode(0, true);
            return;
        }
        int loops = 0;
        if (actionStage == 1) {
            actionStage = 3;
        } else if (actionStage == 2) {
            if (subPhase != 0) {
                actionStage = 1;
            } else {
                actionStage = 3;
                // A finished second pass leaves a trail mark at the player's projected court
                // position, using the x speed for its frame.
                if (secondPass) {
                    world.project(actionParams, posX, posY, super.posZ);
                    world.scaleToCourt(actionParams);
                    recordHistory(actionParams[0], actionParams[1], super.velX);
                }
                secondPass = false;
                animator.frames = null;
            }
            loops = -1;
        }
        computeActionParams(actionParams, subPhase);
        animator.setAnimation(world.frameSet(isHomeSide, 0), actionParams[0], loops);
        super.velX = actionParams[1];
        super.velZ = actionParams[2];
    }

    /**
     * Stores the screen position used by every sprite draw, then does the frame's logic and
     * drawing.
     */
    public final void drawAt(final int n, final int n2) {
        screenPos[0] = n;
        screenPos[1] = n2;
        renderOrbit();
    }

    /**
     * Per-frame step. Swings go to updateSequence. Otherwise it depends on phase: 2 is the still
     * wait, 3 the charge, 8 the serve swing, and anything else running. In each, the end of the
     * animation (-1) moves the player on.
     */
    public final void renderOrbit() {
        if (phase != 4 && routeState != 2) {
            if (phase == 2) {
                animator.setFrame(0);
                advanceAnimation();
                // The cursor is drawn 15 pixels to the right of the player, and the last argument
                // is true for a human player.
                world.cursorSprite.drawAndStep(screenPos[0] + 15, screenPos[1], 0, 0, 0, super.state == 0);
            } else if (phase == 3) {
                if (world.cursorSprite.animation == 0 && !world.cursorSprite.frozen) {
                    world.cursorSprite.setFrame(world.cursorSprite.frame - 1);
                }
                world.cursorSprite.drawAndStep(screenPos[0] + 15, screenPos[1], 0, 0, 0, super.state == 0);
                // When the charge animation ends, frameStart becomes the frames taken. For
                // example, a start at 100 and ready at 110 leave 10 for chargeThird.
                if (advanceAnimation() == -1) {
                    markReady();
                    // frameStart becomes the frames taken, used by chargeThird.
                    frameStart = frameEnd - frameStart;
                    world.startRally();
                    animator.setAnimation(world.frameSet(isHomeSide, 1), 1, -1);
                }
            } else if (phase == 8) {
                if (advanceAnimation() == -1) {
                    setActionState(5);
                    setActionMode(0, true);
                }
            } else if (advanceAnimation() == -1) {
                // A running animation ending during a route also ends the route, before any
                // special or neutral step.
                if (routeState != 0) {
                    resetMotion();
                    animator.frames = null;
                    TennisCanvas.ball.setSpeed(100);
                    animCode = -1;
                    initBuffers();
                }
                if (specialAction != -1) {
                    runSpecial();
                } else if (phase != 10) {
                    resetToNeutral();
                }
            } else {
                checkCounter();
                if (actionStage == 2 && (lastActionCode == 4 || lastActionCode == 3)) {
                    secondPass = true;
                }
            }
        } else {
            updateSequence();
        }
        // A delayed special starts once its delay has passed in frames since it was scheduled.
        if (specialAction != -1 && specialDelay > 0 && Main.frameCount - specialStartFrame >= specialDelay) {
            startSpecial(specialAction);
        }
    }

    /**
     * A turn after direction 3 or 4 in stage 2, with animator frame 2, marks the second pass and
     * draws the slide dust (level 0 only).
     */
    private void checkCounter() {
        if (actionStage == 2 && (lastActionCode == 4 || lastActionCode == 3) && 2 == animator.drawnFrame) {
            secondPass = true;
            if (world.courtType == 0) {
                if (isHomeSide) {
                    if (super.velX < 0) {
                        world.topLeftSprite.drawAndStep(screenPos[0], screenPos[1], 0, 0, 0);
                        return;
                    }
                    world.topRightSprite.drawAndStep(screenPos[0], screenPos[1], 0, 0, 0);
                    return;
                }
                if (super.velX < 0) {
                    world.bottomLeftSprite.drawAndStep(screenPos[0], screenPos[1], 0, 0, 0);
                    return;
                }
                world.bottomRightSprite.drawAndStep(screenPos[0], screenPos[1], 0, 0, 0);
            }
        }
    }

    /**
     * Bits in 0xC stop x movement and bits in 0x30 stop z movement. The other bits and arguments
     * are not read.
     */
    public final void applyDirectionHint(final int n, final int n2, final int n3, final int n4) {
        if ((0xC & n) != 0x0) {
            super.velX = 0;
        }
        if ((0x30 & n) != 0x0) {
            super.velZ = 0;
        }
    }

    /**
     * Only checked while moving. z is kept on the player's own side of 18300, and x between 2510
     * and 15660. Serve phase 1 narrows x to 9285 to 13000 or 5170 to 8885, depending on side and
     * deuceSide. A computer that hits an x limit counts as having reached its target.
     */
    public final void checkLimits() {
        if (super.velX != 0 || super.velZ != 0) {
            if (isHomeSide) {
                if (super.posZ < 19300) {
                    setPosZ(19300);
                } else if (super.posZ > 18300 + 16885) {
                    setPosZ(30185 + 5000);
                }
            } else if (super.posZ > 17300) {
                setPosZ(17300);
            } else if (super.posZ < 1415) {
                setPosZ(1415);
            }
            int posX2 = 2510;
            int posY2 = 15660;
            if (phase == 1) {
                if ((isHomeSide && deuceSide) || (!isHomeSide && !deuceSide)) {
                    posX2 = 9285;
                    posY2 = 13000;
                } else {
                    posX2 = 5170;
                    posY2 = 8885;
                }
            }
            if (posX < posX2) {
                if (super.state == 1) {
                    targetReached = 1;
                }
                setPosX(posX2);
            } else if (posX > posY2) {
                if (super.state == 1) {
                    targetReached = 1;
                }
                setPosX(posY2);
            }
        }
    }

    /**
     * Once per swing, for flat shots (1, 2) during a route and not action kind 1, it queues the
     * second-set swing animation. Spin is set to 32 and bonusFrame cleared, so the release timing
     * is measured again.
     */
    private void planPendingRelease() {
        if ((routeState == 1 || routeState == 2) && actionKind != 1 && (shotType == 1 || shotType == 2) && stance != 1) {
            animCode = -1;
            stance = 1;
            zoneStep = 32;
            animator.nextAnimation = swingAnimation();
            pendingRelease = true;
            bonusFrame = 0;
        }
    }

    /**
     * Zone 0 is only accepted during a route and not action kind 1; it resets stance and clears
     * the bonus. Choosing the same zone again, outside the outer zone and after a release, queues
     * the flat release. A new zone resets stance and bonus, and sets spin 20 when the last strike
     * was in the outer zone.
     */
    public final void setSide(final int n) {
        if (n == 0) {
            if ((routeState == 1 || routeState == 2) && actionKind != 1) {
                if (targetZone != n) {
                    targetZone = 0;
                    stance = -1;
                }
                bonusFrame = 0;
                return;
            }
        } else if (n >= 1 && n <= 9) {
            if (targetZone == n && !inOuterZone) {
                if (bonusFrame != 0) {
                    planPendingRelease();
                }
            } else {
                stance = -1;
                targetZone = n;
                bonusFrame = 0;
                if (inOuterZone) {
                    zoneStep = 20;
                    return;
                }
            }
        }
    }

    /**
     * Enters phase 7. n -1 only refreshes the standing animation, and not during a swing. A
     * special asked for during a swing is kept and plays when updateSequence finishes. Otherwise
     * it starts now, or after specialDelay frames, which renderOrbit counts.
     */
    public final void playAnimation(final int n, final int specialDelay) {
        setActionState(7);
        if (n == -1) {
            if (routeState == 2) {
                return;
            }
        } else {
            specialAction = n;
            if (routeState != 2) {
                if (specialDelay <= 0) {
                    startSpecial(n);
                    return;
                }
                this.specialDelay = specialDelay;
                specialStartFrame = Main.frameCount;
            }
        }
        setActionMode(0, true);
    }

    /**
     * Plays special n on sheet 2 in phase 10. Special 0 gets loop value -2, and special 1 moves
     * along z at 1000, negated for the away side.
     */
    private void startSpecial(final int n) {
        this.setActionState(10);
        this.initBuffers();
        int n2 = -1;
        int n3 = 0;
        if (n == 0) {
            n2 = -2;
        } else if (n == 1) {
            n3 = 1000;
        }
        if (!isHomeSide) {
            n3 = -n3;
        }
        super.velZ = n3;
        animator.frames = null;
        animator.setAnimation(world.frameSet(isHomeSide, 2), n, n2);
        resetSpecial();
    }

    /**
     * Returns true when close enough to stop (isqrtFixed result below 100). Otherwise it picks one
     * of eight directions with a dead zone of the speed divided by 12; e.g. tableC 2400 gives 200.
     * The home side remaps through Main.mirrorDirection.
     */
    private boolean checkArrival(long n, long n2) {
        // The squared distance is passed to Main.isqrtFixed and the result compared with 100.
        long n3 = Main.isqrtFixed((n - posX) * (n - posX) + (n2 - super.posZ) * (n2 - super.posZ), 6);
        int n4 = 0;
        if (n3 >= 100L) {
            n = n - posX;
            n2 = n2 - super.posZ;
            // The dead zone uses tableD when the target is toward +z for the home side or -z for
            // the away side, and tableC otherwise.
            int n5 = Player2.tableC[paramIndex - 1];
            if ((isHomeSide && n2 > 0L) || (!isHomeSide && n2 < 0L)) {
                n5 = Player2.tableD[paramIndex - 1];
            }
            if (n > n5 / 12) {
                if (n2 < -n5 / 12) {
                    n4 = 6;
                } else if (n2 > n5 / 12) {
                    n4 = 7;
                } else {
                    n4 = 4;
                }
            } else if (n < -n5 / 12) {
                if (n2 < -n5 / 12) {
                    n4 = 8;
                } else if (n2 > n5 / 12) {
                    n4 = 5;
                } else {
                    n4 = 3;
                }
            } else if (n2 > n5 / 12) {
                n4 = 1;
            } else if (n2 < -n5 / 12) {
                n4 = 2;
            } else {
                n4 = 0;
            }
            if (isHomeSide) {
                n4 = Main.mirrorDirection(n4);
            }
            // When close, n4 stays 0 and only the call below runs, which stops the player.
            // Otherwise the call below repeats the same direction and setActionMode ignores it.
            setActionMode(n4, false);
        }
        setActionMode(n4, false);
        return n4 == 0;
    }

    /**
     * Walks toward the intent target and clears it on arrival. Otherwise a resting doubles player
     * drifts around its rest x: after a countdown it picks a spot up to 600 to either side, or the
     * rest x itself when the draw is 0, and walks there. Any other case stands still.
     */
    private void updateMovement() {
        if (intentX != 0L && intentY != 0L) {
            if (checkArrival(intentX, intentY)) {
                if (((TennisCanvas) world).doubles) {
                    lastX = intentX;
                    lastY = intentY;
                }
                clearTargets();
                targetReached = 1;
                return;
            }
        } else if (world.doubles && routeState == 0 && (phase == 6 || phase == 5) && world.pointFlags == 0) {
            if (spreadX == 0L || spreadY == 0L) {
                if (jitter == 0) {
                    jitter = Main.random(4, 8);
                } else if (--jitter == 0) {
                    spreadX = lastX + Main.random(-1, 1) * Main.random(300, 600);
                    spreadY = lastY;
                }
                setActionMode(0, false);
                return;
            }
            if (checkArrival(spreadX, spreadY)) {
                jitter = 0;
                spreadX = 0L;
                spreadY = 0L;
                return;
            }
        } else {
            setActionMode(0, false);
        }
    }

    private void clearTargets() {
        intentY = (intentX = 0L);
        spreadX = (spreadY = 0L);
        jitter = 0;
    }

    /**
     * Computer players only, while the game is not paused. World state 2 runs the serve timers.
     * State 5 runs the rally, except during specials (phases 7 and 10): resting in phase 5 calls
     * handleRest, and phase 6 chooses a zone or picks where to walk. Then it moves.
     */
    public final void update() {
        super.update();
        if (super.state == 1 && !Main.paused) {
            if (world.state == 2 && (world.sidesChanging || world.promptText != null)) {
                return;
            }
            final int state;
            if ((state = ((TennisCanvas) world).state) == 2) {
                updateServe();
            } else if (state == 5 && phase != 7 && phase != 10) {
                if (world.pointFlags == 0) {
                    if (phase == 5 && super.velX == 0 && super.velY == 0 && super.velZ == 0) {
                        handleRest();
                    } else if (phase == 6) {
                        if (routeState != 0) {
                            clearTargets();
                            startRoute();
                        } else if (System.currentTimeMillis() - lastMoveCheck > reactionMillis[Main.matchOptions[1]]) {
                            if (!world.doubles || chasing) {
                                final int[][] orbitPoints = TennisCanvas.ball.orbitPoints;
                                if (shotType != 1 && Math.abs(routeTarget - posX) >= tableZ[paramIndex - 1] / 12 && targetReached == 0 && (!isHomeSide || orbitPoints[orbitPoints.length - 1][1] >= super.posZ) && (isHomeSide || orbitPoints[orbitPoints.length - 1][1] <= super.posZ)) {
                                    if (routeTarget != 0) {
                                        intentX = routeTarget;
                                        intentY = super.posZ;
                                    } else {
                                        clearTargets();
                                    }
                                } else {
                                    if (orbitPoints[5][0] == -118850) {
                                        intentX = orbitPoints[13][0] + orbitPoints[4][0] >> 1;
                                    } else {
                                        intentX = orbitPoints[5][0] + orbitPoints[3][0] >> 1;
                                    }
                                    if (orbitPoints[2][0] > -118850) {
                                        intentY = orbitPoints[3][1] + orbitPoints[2][1] >> 1;
                                    } else if (isHomeSide) {
                                        intentY = orbitPoints[3][1] - 100;
                                    } else {
                                        intentY = orbitPoints[3][1] + 100;
                                    }
                                    targetReached = 1;
                                }
                            } else {
                                clearTargets();
                            }
                        }
                    }
                } else {
                    clearTargets();
                }
                updateMovement();
            }
        }
    }

    /**
     * Returns true when orbit point 4 is out according to world.isOut and a draw from 0 to 100 is
     * below 90.
     */
    private boolean canRetreat() {
        final Ball ball;
        if (world.isOut((ball = TennisCanvas.ball).orbitPoints[4][0], ball.orbitPoints[4][1]) && Main.random(0, 100) < 90) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per route while no zone is chosen, unless the player has decided to leave the
     * ball. In doubles the target is whichever opponent stands nearer their own baseline. The zone
     * is placed relative to that opponent. chooseOther may then queue a flat release for action
     * kinds 4 and 5, or switch to zone 0.
     */
    private void startRoute() {
        if (targetZone == -1 && !flagInterrupt) {
            flagInterrupt = canRetreat();
            if (flagInterrupt) {
                return;
            }
            Player2 player2 = world.getOpponent(this);
            if (((TennisCanvas) world).doubles) {
                final Player2 partner = world.getPartner(player2);
                if ((player2.isHomeSide && ((Ball) partner).posZ > ((Ball) player2).posZ) || (!player2.isHomeSide && ((Ball) partner).posZ < ((Ball) player2).posZ)) {
                    player2 = partner;
                }
            }
            int n = 0;
            if (world.tutorialStage == -1) {
                setSide(chooseNearest(player2));
                if ((n = chooseOther(player2, TennisCanvas.ball.posX)) == 2 && ((TennisCanvas) world).doubles) {
                    n = 0;
                }
            } else {
                setSide(4);
            }
            if (n == 1) {
                if (routeState == 1 && (actionKind == 5 || actionKind == 4)) {
                    planPendingRelease();
                }
            } else if (n == 2) {
                setSide(0);
            }
        }
    }

    /**
     * Computer serve timing in frames. Phase 1 waits, then starts the wait pose with a new timer
     * of a quarter to three quarters of the umpire animation. Phase 2 picks the zone and starts
     * the charge, timed so that for example a window of 90 on a 24-frame animation gives 10
     * frames. Phase 3 marks the serve ready when that timer expires.
     */
    private void updateServe() {
        switch (phase) {
            case 1: {
                if (Main.frameCount - serveFrame >= this.serveTimer) {
                    serveFrame = Main.frameCount;
                    final int length = world.umpireSprite.length(0, -1);
                    this.serveTimer = Main.random(length / 4, length * 3 / 4);
                    this.startWait();
                    return;
                }
                break;
            }
            case 2: {
                if (Main.frameCount - serveFrame >= this.serveTimer) {
                    setSide(pickServeZone());
                    startCharge();
                    serveFrame = Main.frameCount;
                    this.serveTimer = this.randomWindow() * ((TennisCanvas) world).frameSet(isHomeSide, 1).length(0, -1) / 200;
                    return;
                }
                break;
            }
            case 3: {
                if (Main.frameCount - serveFrame >= this.serveTimer) {
                    this.markReady();
                }
                break;
            }
        }
    }

    /**
     * Takes five 1-based tactic values and stores them 0-based in the order the other methods read
     * them: 0, 3, 2, 4, 1.
     */
    public final void setTactics(final int[] array) {
        homeBounds[0] = array[0] - 1;
        homeBounds[1] = array[3] - 1;
        homeBounds[2] = array[2] - 1;
        homeBounds[3] = array[4] - 1;
        homeBounds[4] = array[1] - 1;
    }

    /**
     * Rolls 1 to 100 against the pattern's bands for zones 1, 3, 4 or 6. Unlisted patterns return
     * -1, and serveFaults 1 always gives 5.
     */
    private int pickServeZone() {
        if (world.serveFaults == 1) {
            return 5;
        }
        int n = -1;
        final int randomRange = Main.random(1, 100);
        switch (patternCode) {
            default: {
                break;
            }
            case 0: {
                if (0 < randomRange && randomRange <= 25) {
                    n = 1;
                    break;
                }
                if (25 < randomRange && randomRange <= 50) {
                    n = 3;
                    break;
                }
                if (50 < randomRange && randomRange <= 75) {
                    n = 4;
                    break;
                }
                if (75 < randomRange && randomRange <= 100) {
                    n = 6;
                    break;
                }
                break;
            }
            case 3: {
                if (0 < randomRange && randomRange <= 60) {
                    n = 1;
                    break;
                }
                if (60 < randomRange && randomRange <= 70) {
                    n = 3;
                    break;
                }
                if (70 < randomRange && randomRange <= 90) {
                    n = 4;
                    break;
                }
                if (90 < randomRange && randomRange <= 100) {
                    n = 6;
                    break;
                }
                break;
            }
            case 4: {
                if (0 < randomRange && randomRange <= 10) {
                    n = 1;
                    break;
                }
                if (10 < randomRange && randomRange <= 50) {
                    n = 3;
                    break;
                }
                if (50 < randomRange && randomRange <= 60) {
                    n = 4;
                    break;
                }
                if (60 < randomRange && randomRange <= 100) {
                    n = 6;
                    break;
                }
                break;
            }
        }
        // Off the deuce side, the columns swap, 1 with 3 and 4 with 6.
        if (!deuceSide) {
            switch (n) {
                case 1:
                case 4: {
                    n += 2;
                    break;
                }
                case 3:
                case 6: {
                    n -= 2;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Percentage of the charge animation to wait: 80 to 100 when serveFaults is 0, and 0 to 20
     * otherwise.
     */
    private int randomWindow() {
        if (world.serveFaults == 0) {
            return Main.random(80, 100);
        }
        return Main.random(0, 20);
    }

    /**
     * A 1 to 100 draw of 10 or less gives pattern 3 on the deuce side, else 4. A draw of 11 to 20
     * gives the other of the two. Anything higher gives pattern 0.
     */
    private int pickRandomPhase() {
        final int randomRange = Main.random(1, 100);
        if (0 < randomRange && randomRange <= 10) {
            if (deuceSide) {
                return 3;
            }
            return 4;
        } else {
            if (randomRange <= 20) {
                if (deuceSide) {
                    return 4;
                }
                return 3;
            }
            return 0;
        }
    }

    /**
     * Finds which of the three target columns lies nearest the opponent's x. A weighted draw then
     * either aims at the other two columns or at that nearest one. For example, columns at 7085,
     * 9085 and 11085 with the opponent at 10800 make column 3 nearest, so the two choices are 1
     * and 2. The row comes from a random draw, with a weighted draw able to pick the row nearest
     * the net when the player is more than 2000 from centre z.
     */
    private int chooseNearest(final Player2 player2) {
        final boolean b = pickWeighted(0, new int[] { 0, 1 }) == 0;
        // Main.scratchC is shared: each solveTime call overwrites it, so each x is copied out
        // first.
        final int[] lastMatchRow = Main.scratchC;
        solveTime(lastMatchRow, 1);
        final int n = lastMatchRow[0];
        solveTime(lastMatchRow, 2);
        final int n2 = lastMatchRow[0];
        solveTime(lastMatchRow, 3);
        final int n3 = lastMatchRow[0];
        final int opponentX = player2.posX;
        final int abs = Math.abs(n - opponentX);
        final int abs1 = Math.abs(n2 - opponentX);
        final int abs2 = Math.abs(n3 - opponentX);
        // the shared row now holds the two candidate target columns
        final int[] choices = Main.scratchC;
        int n4;
        if (abs <= abs1) {
            n4 = abs;
            if (b) {
                choices[0] = 2;
                choices[1] = 3;
            } else {
                choices[0] = 1;
                choices[1] = 1;
            }
        } else {
            n4 = abs1;
            if (b) {
                choices[0] = 1;
                choices[1] = 3;
            } else {
                choices[0] = 2;
                choices[1] = 2;
            }
        }
        if (n4 > abs2) {
            if (b) {
                choices[0] = 1;
                choices[1] = 2;
            } else {
                choices[0] = 3;
                choices[1] = 3;
            }
        }
        final int randomRange = Main.random(0, 1);
        if (Math.abs(super.posZ - 18300) <= 2000) {
            return choices[randomRange] + 3 * Main.random(0, 1);
        }
        if (4 == pickWeighted(1, new int[] { 4, 5 })) {
            return choices[randomRange] + 6;
        }
        return choices[randomRange] + 3 * Main.random(0, 1);
    }

    /**
     * Returns 1 for a flat release when the ball is at least 2000 from centre x and a weighted
     * draw agrees. It returns 2 for zone 0 when the opponent is within 4000 of centre z and
     * another draw agrees, and 2 wins over 1.
     */
    private int chooseOther(final Player2 player2, final int n) {
        int n2 = 0;
        if (Math.abs(n - 9085) >= 2000 && 0 == pickWeighted(1, new int[] { 0, 1 })) {
            n2 = 1;
        }
        if (Math.abs(((Ball) player2).posZ - 18300) <= 4000 && 2 == pickWeighted(1, new int[] { 2, 3 })) {
            n2 = 2;
        }
        return n2;
    }

    /**
     * Never in doubles. In singles a weighted draw from tactic 3 decides.
     */
    private boolean goesToNet() {
        if (world.doubles) {
            return false;
        }
        if (0 == pickWeighted(3, new int[] { 0, 1 })) {
            return true;
        }
        return false;
    }

    /**
     * Outside doubles a weighted draw sends the player forward to z 22300 or 14300. Otherwise, after
     * waitDelays, it moves to within waitMoves of a rest x.
     */
    private void handleRest() {
        // Going to the net sets z 22300 for the home side or 14300 for the away side, with x at
        // the centre.
        if (goesToNet()) {
            if (isHomeSide) {
                intentY = 22300L;
            } else {
                intentY = 14300L;
            }
            if (0 < Math.abs(9085 - this.posX)) {
                if (9085 < this.posX) {
                    intentX = 9085L;
                } else {
                    intentX = 9085L;
                }
            } else {
                intentX = this.posX;
            }
        } else if (System.currentTimeMillis() - lastMoveCheck >= waitDelays[homeBounds[4]]) {
            int n = 9085;
            intentY = super.posZ;
            // In doubles, two partners on the same half start a countdown that is shorter the
            // nearer this player is to the sideline. When it ends the player crosses to the other
            // half's rest x. For example, x 9085 gives 8, and x 4000 gives 340 * 8 / 5425 = 0, so
            // the cross is immediate. Otherwise it goes to its own half's rest x.
            if (((TennisCanvas) world).doubles) {
                final Player2 partner = world.getPartner(this);
                final int partnerX = partner.posX;
                --restCounter;
                if ((this.posX <= 9085 && partnerX < 9085 && partner.intentX <= 0L) || (this.posX >= 9085 && partnerX > 9085 && partner.intentX >= 0L)) {
                    final int n2 = (5425 - Math.abs(this.posX - 9085)) * 8 / 5425;
                    if (n2 < 0) {
                        restCounter = 0;
                    } else if (n2 < restCounter) {
                        restCounter = n2;
                    }
                    if (restCounter == 0) {
                        if (this.posX <= 9085) {
                            n = 11797;
                        } else if (this.posX > 9085) {
                            n = 6373;
                        }
                        restCounter = Integer.MAX_VALUE;
                    }
                } else {
                    if (this.posX <= 9085) {
                        n = 6373;
                    } else if (this.posX > 9085) {
                        n = 11797;
                    }
                    restCounter = Integer.MAX_VALUE;
                }
            }
            // The player only walks as far as waitMoves from the rest x. For example, x 12000,
            // rest 9085 and a limit of 2000 give an intent x of 11085.
            final int offset = this.posX - n;
            if (n != 0 && Math.abs(offset) > waitMoves[homeBounds[4]]) {
                intentX = n + ((offset > 0) ? 1 : ((offset == 0) ? 0 : -1)) * waitMoves[homeBounds[4]];
            } else {
                clearTargets();
            }
        } else {
            clearTargets();
        }
    }

    /**
     * Draws 1 to 100 against the running sum of each option's weight in homeBounds[n]'s column.
     * For example, weights 30 and 70 with a roll of 45 return the second option, and an unmatched
     * roll returns the last. For draw kind 0 after six shots, the column moves up by the level's
     * aim bonus, up to 4.
     */
    private int pickWeighted(final int n, final int[] array) {
        int x = homeBounds[n];
        if (n == 0 && world.shotCount >= 6) {
            x = Math.min(x + Main.aimBonus[Main.matchOptions[1]], 4);
        }
        final int randomRange = Main.random(1, 100);
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            final int n3 = Player2.actionWeights[n][array[i]][x];
            if (randomRange <= n2 + n3) {
                return array[i];
            }
            n2 += n3;
        }
        return array[array.length - 1];
    }
}
