/*
 * Home screen that shows the stored high score and starts GameActivity from its button. The score
 * comes from the "dualisritmusPref" preferences under "highrythm", the file and key that
 * GameActivity.ToGameOver writes, and 0 is shown when nothing is stored yet.
 */
package hu.evrifen.rhythmapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    SharedPreferences prefs;
    int high;
    TextView numHighscore;
    TextView tvHighscore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("dualisritmusPref",Context.MODE_PRIVATE);
        numHighscore=findViewById (R.id.numHighscore);
        if (prefs.contains("highrythm")){
            high=prefs.getInt ("highrythm", 0);
            numHighscore.setText (""+high);
        }else{
            numHighscore.setText ("0");
        }

        Button button= findViewById ( R.id.buttonmain );
        button.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // No extras are sent; GameActivity builds a fresh sequence in its own onCreate.
                Intent intent = new Intent(MainActivity.this,GameActivity.class);
                startActivity ( intent );
            }
        } );



        tvHighscore=findViewById (R.id.tvHighscore);
        Typeface opensemi = Typeface.createFromAsset (getAssets (), "fonts/OpenSans-Semibold.ttf");
        numHighscore.setTypeface (opensemi);
        tvHighscore.setTypeface (opensemi);


    }

    @Override
    protected void onResume() {
        super.onResume ();
        // Re-read on every resume, so a high score saved by a finished game shows when the player
        // returns here from the game over screen.
        if (prefs.contains("highrythm")){
            high=prefs.getInt ("highrythm", 0);
            numHighscore.setText (""+high);
        }else{
            numHighscore.setText ("0");
        }


    }
}
