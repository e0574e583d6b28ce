/*
 * Drives GameActivity under Robolectric, advancing the main looper's clock with idle, and checks
 * each round: a countdown, playback of every pattern in the sequence, then drum taps compared
 * against the expected gaps. A Random with a fixed sequence chooses the pattern each round adds. A
 * media-info provider gives every sound the same length and records the order in which players are
 * created, so tests can assert what played. Helpers set milisec before each click to fake tap
 * timing. Later tests cover the exit dialog, hiding and returning, saving the high score, and
 * releasing players on destroy.
 */
package hu.evrifen.rhythmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Every sound reports this length, so a sequence of n patterns plays for n times 300 ms;
     * playAll and the waits below are sized from it.
     */
    static final int SOUND_MS = 300;
    /**
     * Covers the whole countdown: the first test sees "3" at the start, "2" one second later, and
     * a sound playing by 3500 ms.
     */
    static final int COUNTDOWN_MS = 3500;
    /**
     * Indices 0, 1 and 4 given to patterns() pick negyed, nyolcad and szinkopa here, as the
     * assertions show; AddTime's expected gaps below follow this order too.
     */
    static final int[] SOUNDS = {R.raw.negyed, R.raw.nyolcad, R.raw.tizenhatod, R.raw.titi, R.raw.szinkopa, R.raw.triola};

    /** Resource ids of the sounds in the order their players were created. */
    final List<Integer> played = new ArrayList<>();

    /**
     * Runs before each test, so every MediaPlayer created in any test goes through this provider.
     */
    @Before
    public void giveEachSoundADuration() {
        // Called for each data source a player is given; matching it against each sound's resource
        // URI records which sound it was, and every source, matched or not, gets 300 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int sound : SOUNDS) {
                if (source.equals(DataSource.toDataSource("android.resource://hu.evrifen.rhythmapp/" + sound))) {
                    played.add(sound);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0);
        });
    }

    /** Picks the patterns of ritmuslista at these indices in turn. */
    static Random patterns(int... indices) {
        // Only nextInt(int) is overridden: the bound is ignored and the indices cycle, so
        // patterns(0, 4) yields 0, 4, 0, 4 and patterns(4) yields 4 every time.
        return new Random() {
            int next;

            @Override
            public int nextInt(int bound) {
                return indices[next++ % indices.length];
            }
        };
    }

    static ActivityController<GameActivity> start(Intent intent, Random rnd) {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent);
        // rnd is set before setup(), so the lifecycle calls that setup() drives already draw from
        // the fixed sequence.
        controller.get().rnd = rnd;
        return controller.setup();
    }

    static void idle(long ms) {
        // Runs the main-looper tasks due within the next ms milliseconds; countdown ticks, sound
        // completions and timer updates happen only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Countdown, then every pattern of the sequence. */
    static void playAll(GameActivity game) {
        // One sound for each entry of playedRythms after the countdown, plus 100 ms slack; two
        // patterns give 3500 + 600 + 100 = 4200 ms.
        idle(COUNTDOWN_MS + SOUND_MS * game.playedRythms.size() + 100);
    }

    static void tap(GameActivity game, int millis) {
        // Overwrites the elapsed-time counter, so the click records this value instead of real
        // time.
        game.milisec = millis;
        game.button.performClick();
    }

    /** Taps the whole sequence back with the expected gaps. */
    static void tapRound(GameActivity game) {
        // One tap per entry of hezagTimes, and tap i carries entry i - 1; for [600, 350, 450, 350]
        // the taps carry 0, 600, 350 and 450.
        int taps = game.hezagTimes.size();
        for (int i = 0; i < taps; i++) {
            tap(game, i == 0 ? 0 : game.hezagTimes.get(i - 1));
        }
    }

    /** Presses a button of the exit dialog. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the main looper run whatever the press queued before the test checks again.
        idle(0);
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void assertWaiting(GameActivity game) {
        // While the sequence is counting down or playing, the drum button must not take clicks.
        assertFalse(game.button.isClickable());
        assertEquals(text(R.string.wait), game.tvIndicator.getText().toString());
    }

    static void assertDrumReady(GameActivity game) {
        assertTrue(game.button.isClickable());
        assertEquals(text(R.string.drum), game.tvIndicator.getText().toString());
    }

    @Test
    public void gameCountsDownThenPlaysThenOpensTheDrum() {
        // patterns(4) makes the one-pattern sequence szinkopa.
        GameActivity game = start(null, patterns(4)).get();
        assertWaiting(game);
        assertEquals("3", game.textView2.getText().toString());
        idle(1000);
        assertEquals("2", game.textView2.getText().toString());
        // Drops players created during setup, so the list holds only players made once the
        // countdown ends.
        played.clear();
        idle(COUNTDOWN_MS - 1000);
        assertTrue(game.mp.isPlaying());
        assertEquals(Arrays.asList(R.raw.szinkopa), played);
        assertWaiting(game);
        // One 300 ms sound later the only pattern has finished and the drum opens.
        idle(SOUND_MS);
        assertDrumReady(game);
    }

    @Test
    public void passedRoundAddsAPatternAndReplaysTheSequence() throws InterruptedException {
        // Round one picks index 0, negyed; passing it adds index 4, szinkopa.
        GameActivity game = start(null, patterns(0, 4)).get();
        playAll(game);
        game.milisec = 0;
        long sleptFrom = System.nanoTime();
        Thread.sleep(300);
        idle(0);
        // The counter must follow real time: after a 300 ms sleep it must exceed the elapsed
        // nanoseconds / 1,400,000, about 214, leaving room for a slow timer.
        assertTrue("counts milliseconds", game.milisec > (System.nanoTime() - sleptFrom) / 1_400_000);
        // Kept so the test can check that this player is released once later rounds replace it.
        MediaPlayer roundOne = game.mp;
        tapRound(game);
        assertEquals(text(R.string.good), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(R.raw.negyed, R.raw.szinkopa), game.playedRythms);
        // The gaps are concatenated in pattern order: negyed's 600, then szinkopa's 350, 450, 350.
        assertEquals(Arrays.asList(600, 350, 450, 350), game.hezagTimes);
        assertWaiting(game);
        played.clear();
        // Halfway through the first sound of round two, game.mp is the negyed player.
        idle(COUNTDOWN_MS + SOUND_MS / 2);
        MediaPlayer negyed = game.mp;
        playAll(game);
        assertEquals(Arrays.asList(R.raw.negyed, R.raw.szinkopa), played);
        // END means released; both replaced players must reach it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(roundOne).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(negyed).getState());
        assertDrumReady(game);
        tapRound(game);
        // Two passed rounds move the counter to 4 and grow the sequence to three patterns.
        assertEquals("4", game.tvSzamlalo.getText().toString());
        assertEquals(3, game.playedRythms.size());
    }

    @Test
    public void tapOutOfTimeEndsTheGameAndTheStartScreenShowsTheNewHigh() {
        // Takes the real route from the start screen, so GameActivity gets the intent MainActivity
        // builds.
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonmain).performClick();
        Intent toGame = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        GameActivity game = start(toGame, patterns(4)).get();
        playAll(game);
        tap(game, 0);
        tap(game, 350);
        // Against szinkopa's gaps, the second tap (350) matches 350, but the third (100) is below
        // 55% of 450 (247.5), so the round fails.
        tap(game, 100);
        assertFalse(game.button.isClickable());
        // The game does not finish at once; the move to the game-over screen comes within
        // COUNTDOWN_MS.
        assertFalse(game.isFinishing());
        idle(COUNTDOWN_MS);
        assertTrue(game.isFinishing());
        Intent toGameOver = shadowOf(game).getNextStartedActivity();
        assertEquals(3, toGameOver.getIntExtra("scoreofgame", 0));
        Activity over = Robolectric.buildActivity(GameOverActivity.class, toGameOver).setup().get();
        assertEquals("3", ((TextView) over.findViewById(R.id.numScore)).getText().toString());
        over.findViewById(R.id.btnNewGame).performClick();
        assertTrue(over.isFinishing());
        // Resuming the stopped start screen must re-read the high score the game just saved.
        main.restart().start().resume();
        assertEquals("3", ((TextView) main.get().findViewById(R.id.numHighscore)).getText().toString());
    }

    @Test
    public void gameOverSavesOnlyABetterScore() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("dualisritmusPref", Context.MODE_PRIVATE);
        // saved score before (null: none), score saved after, newhigh
        Object[][] cases = {{null, 3, true}, {2, 3, true}, {3, 3, false}};
        for (Object[] c : cases) {
            if (c[0] == null) {
                // clear() leaves no saved score, the null case.
                prefs.edit().clear().commit();
            } else {
                prefs.edit().putInt("highrythm", (Integer) c[0]).commit();
            }
            GameActivity game = start(null, patterns(4)).get();
            // With gameCount 2, the score passed on is asserted as 3.
            game.gameCount = 2;
            game.ToGameOver();
            idle(COUNTDOWN_MS);
            Intent intent = shadowOf(game).getNextStartedActivity();
            assertEquals(3, intent.getIntExtra("scoreofgame", 0));
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(c[2], intent.getBooleanExtra("newhigh", !(Boolean) c[2]));
            // Only a strictly higher score is saved: 3 over 2 replaces it, while 3 over 3 keeps 3
            // and reports no new high.
            assertEquals(c[1], prefs.getInt("highrythm", 0));
        }
    }

    @Test
    public void verifyGameAcceptsGapsFrom55To145Percent() {
        GameActivity game = start(null, patterns(0)).get();
        game.hezagTimes.clear();
        game.hezagTimes.addAll(Arrays.asList(350, 600));
        // gameTimes[1] is checked against hezagTimes[0] = 350, whose 55% and 145% are 192.5 and
        // 507.5; so 192 and 508 fail while 193 and 507 pass.
        int[] gaps = {192, 193, 507, 508};
        boolean[] passes = {false, true, true, false};
        for (int i = 0; i < gaps.length; i++) {
            game.gameTimes.clear();
            game.gameTimes.addAll(Arrays.asList(0, gaps[i]));
            assertEquals("gap " + gaps[i], passes[i], game.VerifyGame());
        }
    }

    @Test
    public void addTimeAddsEachPatternsGaps() {
        GameActivity game = start(null, patterns(0)).get();
        List<?>[] gaps = {Arrays.asList(600), Arrays.asList(350), Arrays.asList(250), Arrays.asList(350, 350),
                Arrays.asList(350, 450, 350), Arrays.asList(250, 250, 250)};
        // hezagTimes is cleared before each call, so it holds only the gaps AddTime appended for
        // that one sound.
        for (int i = 0; i < SOUNDS.length; i++) {
            game.hezagTimes.clear();
            game.AddTime(SOUNDS[i]);
            assertEquals(gaps[i], game.hezagTimes);
        }
    }

    @Test
    public void backImageBackKeyAndPauseOpenTheDialogOnce() {
        // Three ways to leave: the back image, the back key, and a pause followed by a resume.
        List<Consumer<ActivityController<GameActivity>>> leaves = Arrays.asList(
                c -> c.get().imageView.performClick(),
                c -> c.get().onBackPressed(),
                c -> c.pause().resume());
        for (Consumer<ActivityController<GameActivity>> leave : leaves) {
            ActivityController<GameActivity> controller = start(null, patterns(0));
            int shown = ShadowDialog.getShownDialogs().size();
            leave.accept(controller);
            // After the first leave, every leave is tried again, including the same one, and only
            // one dialog may appear in total.
            for (Consumer<ActivityController<GameActivity>> again : leaves) {
                again.accept(controller);
            }
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            // The positive answer finishes the game.
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(controller.get().isFinishing());
        }
    }

    /** A sequence of two patterns, negyed then nyolcad, stopped while nyolcad plays. */
    ActivityController<GameActivity> stoppedInTheSecondPattern(Consumer<ActivityController<GameActivity>> stop) {
        // patterns(0, 1) gives negyed, then nyolcad after round one is tapped.
        ActivityController<GameActivity> controller = start(null, patterns(0, 1));
        GameActivity game = controller.get();
        playAll(game);
        tapRound(game);
        // Countdown, one sound and half a sound land in the middle of nyolcad, which the source-id
        // check confirms.
        idle(COUNTDOWN_MS + SOUND_MS + SOUND_MS / 2);
        assertEquals(R.raw.nyolcad, shadowOf(game.mp).getSourceResId());
        stop.accept(controller);
        // Cleared after stopping, so only the replay is recorded.
        played.clear();
        return controller;
    }

    @Test
    public void noReplaysTheWholeSequenceFromTheFirstPattern() {
        List<Consumer<ActivityController<GameActivity>>> leaves = Arrays.asList(
                c -> c.get().imageView.performClick(),
                c -> c.get().onBackPressed());
        for (Consumer<ActivityController<GameActivity>> leave : leaves) {
            GameActivity game = stoppedInTheSecondPattern(leave).get();
            // The negative answer resumes the game; it must start the sequence again from negyed
            // and keep the drum closed meanwhile.
            answer(DialogInterface.BUTTON_NEGATIVE);
            idle(SOUND_MS);
            assertWaiting(game);
            playAll(game);
            assertEquals(Arrays.asList(R.raw.negyed, R.raw.nyolcad), played);
            assertDrumReady(game);
        }
    }

    @Test
    public void hiddenGameStaysSilentAndReplaysTheWholeSequenceOnReturn() throws InterruptedException {
        ActivityController<GameActivity> controller = stoppedInTheSecondPattern(c -> c.pause().stop());
        // Stopping the activity must silence the current player.
        assertFalse(controller.get().mp.isPlaying());
        GameActivity game = controller.restart().start().resume().get();
        assertWaiting(game);
        // Hidden again before the countdown ends: the wait covers the countdown and both sounds,
        // yet no player may be created in the background.
        controller.pause().stop();
        idle(COUNTDOWN_MS + 2 * SOUND_MS);
        assertEquals(Arrays.asList(), played);
        controller.restart().start().resume();
        assertWaiting(game);
        playAll(game);
        assertEquals(Arrays.asList(R.raw.negyed, R.raw.nyolcad), played);
        assertDrumReady(game);
        // A hide after one tap brings back the dialog on return, and the negative answer replays
        // the whole sequence.
        tap(game, 0);
        controller.pause().stop().restart().start().resume();
        answer(DialogInterface.BUTTON_NEGATIVE);
        played.clear();
        playAll(game);
        assertEquals(Arrays.asList(R.raw.negyed, R.raw.nyolcad), played);
        // The replayed round still counts as passed.
        tapRound(game);
        assertEquals(3, game.playedRythms.size());
        controller.pause().stop().destroy();
        // Destroying the activity must release both the sound player and back_mp.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.mp).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.back_mp).getState());
        // Due timer updates are flushed first; then milisec is zeroed and must stay 0 through 20
        // ms of real time.
        Thread.sleep(10);
        idle(0);
        game.milisec = 0;
        Thread.sleep(20);
        idle(0);
        assertEquals("timer stopped", 0, game.milisec);
    }
}
