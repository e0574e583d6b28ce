/*
 * Builds GameOverActivity from an intent carrying scoreofgame and newhigh, and checks the score
 * text and the new-high toast. It also checks that both leave controls finish the screen.
 */
package hu.evrifen.rhythmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameOverActivityTest {

    static Activity show(Intent intent) {
        return Robolectric.buildActivity(GameOverActivity.class, intent).setup().get();
    }

    /**
     * Carries the two extras GameActivity puts on its game-over intent.
     */
    static Intent result(int score, boolean newhigh) {
        return new Intent(RuntimeEnvironment.getApplication(), GameOverActivity.class)
                .putExtra("scoreofgame", score).putExtra("newhigh", newhigh);
    }

    @Test
    public void showsTheScoreAndANewHighToastOnlyForANewHigh() {
        Activity screen = show(result(5, true));
        assertEquals("5", ((TextView) screen.findViewById(R.id.numScore)).getText().toString());
        assertEquals(screen.getString(R.string.new_high), ShadowToast.getTextOfLatestToast());

        screen = show(result(4, false));
        assertEquals("4", ((TextView) screen.findViewById(R.id.numScore)).getText().toString());
        // The count stays at 1, so newhigh false shows no toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // With no intent, the score shows 0 and no toast appears.
        screen = show(null);
        assertEquals("0", ((TextView) screen.findViewById(R.id.numScore)).getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void newGameButtonAndHomeImageFinishTheScreen() {
        // Both the new-game button and the home image must finish the screen.
        for (int control : new int[] {R.id.btnNewGame, R.id.imageView3}) {
            Activity screen = show(result(1, false));
            screen.findViewById(control).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
