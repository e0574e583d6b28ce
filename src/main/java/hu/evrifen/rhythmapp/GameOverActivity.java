/*
 * Shows the score and the new-high-score flag that GameActivity.ToGameOver passes as extras, in
 * fonts loaded from assets. Both the new game button and the image only finish this screen;
 * GameActivity has already finished itself, so control returns to the screen that launched the
 * game, such as MainActivity, which reloads the high score on resume.
 */
package hu.evrifen.rhythmapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class GameOverActivity extends AppCompatActivity {
    TextView numScore;
    TextView tvGameOver;
    TextView tvYourScore;
    Button btnNewGame;
    ImageView imageView3;
    int score;
    boolean newhigh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_game_over);

        numScore=findViewById(R.id.numScore);
        btnNewGame=findViewById(R.id.btnNewGame);
        imageView3=findViewById(R.id.imageView3);
        tvGameOver=findViewById(R.id.tvGameOver);
        tvYourScore=findViewById(R.id.tvScore);

        btnNewGame.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // The next game is started from the screen below, not from here.
                finish ();

            }
        });


        Intent intent=getIntent();
        Bundle bd = intent.getExtras();
        // Without extras, score and newhigh keep 0 and false, so no toast appears and numScore
        // keeps its layout text; getInt and getBoolean also give 0 and false for a missing key.
        if (bd != null) {
            score=bd.getInt ("scoreofgame");
            numScore.setText(score+"");
            newhigh=bd.getBoolean ("newhigh");
            Log.d ("nyúháj", newhigh+"");
        }
        if (newhigh){
            Toast.makeText ( GameOverActivity.this ,R.string.new_high,Toast.LENGTH_LONG ).show ();
        }


        imageView3.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        });


        Typeface opensansbold = Typeface.createFromAsset (getAssets (), "fonts/OpenSans-Bold.ttf");
        Typeface opensemi = Typeface.createFromAsset (getAssets (), "fonts/OpenSans-Semibold.ttf");
        tvGameOver.setTypeface (opensansbold);
        tvYourScore.setTypeface (opensemi);
        numScore.setTypeface (opensemi);

    }

}
