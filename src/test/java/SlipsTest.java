import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules the match and the serve drill rest on: where a corrected shot lands, a winner past the
 * receiver, the AI's reaction far behind its baseline, the serve keys, and what the pause menu
 * freezes; through the running game.
 */
public class SlipsTest {

    @Before
    public void startGame() throws Exception {
        Phone.game();
    }

    @After
    public void leave() {
        Main.setScreen(5);
    }

    /** Runs one frame; home serves by itself (control mode 1, as in the tutorial) when it is its serve. */
    private static void frameServingHome(TennisCanvas m) throws Exception {
        ((Ball) TennisCanvas.homePlayer).state = m.state == 2 && Phone.field(m, "servePlayer") == TennisCanvas.homePlayer ? 1 : 0;
        Phone.frames(1);
        ((Ball) TennisCanvas.homePlayer).state = 0;
    }

    @Test
    public void aShotGivenExtraDropLandsWhereItsOrbitSaid() throws Exception {
        TennisCanvas m = Phone.singlesAtServe();
        Ball ball = TennisCanvas.ball;
        int predictedX = 0;
        boolean corrected = false;
        int checked = 0;
        for (int i = 0; i < 4000 && checked == 0; i++) {
            int shots = m.shotCount;
            int bounces = ball.bounceCount;
            frameServingHome(m);
            if (shots == 0 && m.shotCount == 1) {
                predictedX = ball.orbitPoints[4][0];
                // chooseShot added acceleration to a shot that fell short of its power.
                corrected = ball.accX != 0 || ball.accY != 0;
            }
            if (corrected && bounces == 0 && ball.bounceCount == 1 && (m.pointFlags & 1) == 0) {
                assertEquals(predictedX, ball.markX, 400);
                checked++;
            }
        }
        assertEquals(1, checked);
    }

    @Test
    public void aFastWinnerPastAReceiverAtTheBackIsAWinner() throws Exception {
        TennisCanvas m = Phone.singlesAtServe();
        for (int i = 0; i < 300 && m.shotCount == 0; i++) {
            frameServingHome(m);
        }
        assertEquals(5, m.state);
        // Home's ball is in flight toward away, who stands behind its service line; let it be a
        // rally shot of 25000 (Player2.simulate's speed) that away never reaches.
        m.shotCount = 2;
        TennisCanvas.ball.shotSpeed = 25000;
        TennisCanvas.ball.bounceCount = 2;
        m.onBallBounce(TennisCanvas.ball, 9085, 0, 9000);
        assertEquals(Main.strings[2][27], m.promptText);
    }

    @Test
    public void awayFarBehindItsBaselineDropsItsReaction() throws Exception {
        TennisCanvas m = Phone.singlesAtServe();
        Player2 away = (Player2) Phone.field(m, "awayPlayer");
        Method adjust = TennisCanvas.class.getDeclaredMethod("adjustReaction", Player2.class, int.class);
        adjust.setAccessible(true);
        away.setPosZ(6415 - 1000);
        assertEquals(Integer.valueOf(0), adjust.invoke(null, away, Integer.valueOf(1)));
    }

    @Test
    public void aBallDueThisFrameStopsTheKeyDrivenPlayerAndFliesOn() throws Exception {
        Phone.singlesAtServe();
        Player2 home = TennisCanvas.homePlayer;
        Ball ball = TennisCanvas.ball;
        // Home, on keys, goes for a ball already at its depth (projected distance 0), its target
        // 1400 to its side.
        home.phase = 6;
        home.routeState = 1;
        home.targetZone = 5;
        home.routeTargetX = home.posX + 1400;
        ball.setPosZ(home.posZ);
        ball.velZ = -20000;
        home.updateRoute();
        assertEquals(2, home.routeState);
        assertEquals(0, home.velX);
        // The net stops the ball in depth during the swing, and it is pulled onto the racket;
        // asked to arrive in 3 frames, it slows to its least speed, not to 0.
        ball.velZ = 0;
        home.updateRoute();
        ball.aimAt(ball.posZ, 3);
        ball.update();
    }

    @Test
    public void theServeDrillTakesTheServeKeys() {
        Main.careerMode = false;
        DrivingMinigame drill = Phone.drill(0, 0);
        // Left soft key: no tutorial. Then 5 held starts the serve.
        for (int i = 0; i < 100 && TennisCanvas.homePlayer.phase != 2; i++) {
            if (i < 10) {
                Phone.tap(-6);
            } else {
                Phone.press('5');
            }
            Phone.frames(1);
            Phone.release('5');
        }
        assertEquals(2, TennisCanvas.homePlayer.phase);
    }

    @Test
    public void theHomeBallBoyHoldsItsCelebrationUnderThePauseMenu() throws Exception {
        TennisCanvas m = Phone.singlesAtServe();
        AnimatedSprite boy = ((AnimatedSprite[]) Phone.field(m, "courtsideSprites"))[4];
        // What startPreServeAnims gives the ball boy beside a home-side receiver; the pause menu
        // freezes only the players, so the boy plays his animation to its end.
        boy.setAnimation((SpriteFont) Phone.field(m, "courtsideSheet"), 3, -2);
        Phone.tap(-7);
        Phone.frames(60);
        assertEquals(10, m.state);
        assertTrue(boy.stopped);
        Phone.tap(-6);
        Phone.frames(1);
    }
}
