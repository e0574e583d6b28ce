/*
 * Launches the start screen as a launcher would, through the package manager's launch intent. It
 * checks the high-score text, its font, the value read from the dualisritmusPref preferences, and
 * that the button starts GameActivity.
 */
package hu.evrifen.rhythmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest's launcher entry names, as a phone's home screen does. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity; loading its class by name
        // keeps the test from assuming which class that is.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void startScreenShowsHighScore() throws Exception {
        Activity main = launch();
        TextView label = main.findViewById(R.id.tvHighscore);
        TextView score = main.findViewById(R.id.numHighscore);
        // Printed for inspection only; nothing is asserted on this line.
        System.out.println(main.getTitle() + " | " + label.getText() + ": " + score.getText() + " | "
                + ((TextView) main.findViewById(R.id.buttonmain)).getText());
        // With no saved preferences, the high score shows 0.
        assertEquals("0", score.getText().toString());
        // The typeface's shadow exposes the font family that was loaded, which must be
        // OpenSans-Semibold.
        assertTrue(shadowOf(score.getTypeface()).getFontDescription().getFamilyName().contains("OpenSans-Semibold"));
    }

    @Test
    public void startScreenShowsSavedHighScore() throws Exception {
        // Committed before launch, so the start screen reads 7 when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("dualisritmusPref", Context.MODE_PRIVATE)
                .edit().putInt("highrythm", 7).commit();
        assertEquals("7", ((TextView) launch().findViewById(R.id.numHighscore)).getText().toString());
    }

    @Test
    public void buttonOpensGame() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.buttonmain).performClick();
        assertEquals(GameActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
