/*
 * Runs a rhythm-repeat game: each round adds one random pattern to the sequence, counts down,
 * plays the whole sequence, and then lets the player tap once per note. AddTime turns each pattern
 * into expected gaps in hezagTimes. The tap handler stores the measured gaps from milisec in
 * gameTimes, and VerifyGame compares the two on the last tap. A match starts a longer round
 * through GameGen; a miss leads to ToGameOver. A 2 ms Timer feeds milisec, each cdt run ends in
 * FirstRythmPlay, whose completion listeners chain through RythmPlay, and every exit or pause goes
 * through backToMain, gated by the paused and builded flags.
 */
package hu.evrifen.rhythmapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends AppCompatActivity {

    /**
     * Created in onCreate, stopped by the first tap if it is still playing, and released in
     * onDestroy.
     */
    MediaPlayer back_mp;

    /**
     * Each resource here needs a case in AddTime; the default branch adds no gaps, so such a
     * pattern would be played but ask for no taps.
     */
    int[] ritmuslista = {R.raw.negyed, R.raw.nyolcad, R.raw.tizenhatod, R.raw.titi, R.raw.szinkopa, R.raw.triola};
    Random rnd = new Random();
    /**
     * The whole sequence so far; it grows by one entry per round and is replayed from index 0
     * before each set of taps.
     */
    ArrayList<Integer> playedRythms = new ArrayList<>();

    CountDownTimer cdt;
    MediaPlayer mp;
    ImageView imageView;
    ImageView button;
    TextView textView2;
    TextView tvIndicator;
    TextView tvize;
    TextView tvSzamlalo;

    DisplayMetrics displayMetrics;

    /**
     * AddTime picks one of these per note; index 0 is the longest gap and index 3 the shortest.
     */
    int[] hezag = {600, 450, 350, 250};//hezagidők (ms)

    /**
     * Index 0 is 0, because the first tap zeroes milisec just before it is stored; index j is the
     * gap from tap j-1 to tap j.
     */
    ArrayList<Integer> gameTimes = new ArrayList<>();//játékos lenyomásai közötti idők
    /**
     * Holds one expected gap per note for the whole sequence, so its size is the number of taps a
     * round needs; VerifyGame reads up to index size - 2, so the last note's gap is not checked.
     */
    ArrayList<Integer> hezagTimes = new ArrayList<>();//hezagidők
    /**
     * Running totals of hezagTimes, starting from the 0 added in onCreate; gaps 600 and 350 give
     * 0, 600, 950.
     */
    ArrayList<Integer> osszido = new ArrayList<>(); //ritmusidők(összesített időből)

    /**
     * Running totals of the tap gaps, starting from the 0 added in onCreate; appended on each
     * recorded tap and not cleared between rounds.
     */
    ArrayList<Integer> gameosszido = new ArrayList<>();//játékos lenyomásai (összesített idő) osszido -ból



    /**
     * Index in playedRythms of the pattern being played; reset to 0 after the last one and when a
     * replay starts.
     */
    int playIndex = 0;//pozíció jelző
    /**
     * Milliseconds since the last tap, counted in timer ticks of 2 ms. It is only changed on the UI
     * thread, where the tap handler also reads it.
     */
    int milisec = 0;//stopper

    /**
     * Taps recorded so far in the round; it stops at hezagTimes.size() - 1, so on the final tap
     * gameCount + 1 equals the note count, which ToGameOver reports as the score.
     */
    int gameCount;//játékosidő számláló
    Timer timer;


    /**
     * Set once FirstRythmPlay has created the first player and not cleared afterwards.
     */
    boolean started = false;
    boolean cdtf_s = false;
    /**
     * backToMain only opens the dialog while this is true; onPause, the back key and the exit
     * image set it, and the dialog's No button clears it.
     */
    boolean paused = false;
    /**
     * True while the exit dialog is open or once the activity is leaving; it keeps backToMain from
     * opening another dialog until No clears it.
     */
    boolean builded = false;

    AlertDialog.Builder builder;

    private Paint paint = new Paint();
    /**
     * Highest tap count shown this game; it is only raised, never lowered.
     */
    int szamlalo;

    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    /**
     * MainActivity reads the high score from the same preferences file under this same key.
     */
    String sharedprefkey = "highrythm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        tvize = findViewById(R.id.tvize);
        tvSzamlalo = findViewById(R.id.tvSzamlalo);
        tvIndicator = findViewById(R.id.tvIndicator);
        imageView = findViewById(R.id.imageView);
        textView2 = findViewById(R.id.textView2);

        displayMetrics = getResources().getDisplayMetrics();

        // Shared by the first round, later rounds, onRestart and the dialog's No button; each run
        // ends in FirstRythmPlay, so the tap count is reset and the full sequence is played again.
        cdt = new CountDownTimer(3500, 1000) {//visszaszámlálás a lejátszás előtt

            public void onTick(long millisUntilFinished) {


                // Integer division shows whole seconds left, e.g. 2480 ms shows 2.
                textView2.setText("" + millisUntilFinished / 1000);


            }

            public void onFinish() {

                textView2.setText("");
                FirstRythmPlay();
            }
        };
        gameCount = 0;

        timer = new Timer();
        // Keeps ticking between rounds as well; the tap handler zeroes milisec, so only the time
        // since the last tap counts. onDestroy cancels it.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        milisec += 2;
                    }
                });
            }
        }, 1, 2);

        back_mp = MediaPlayer.create(this, R.raw.tizenhatod);


        button = findViewById (R.id.button);
        button.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (back_mp.isPlaying ()) back_mp.stop ();
                // The first tap of a round only starts the clock; zeroing here makes gameTimes
                // start with 0 so later entries are real gaps.
                if (gameCount == 0) {
                    milisec = 0;//újrainicializálas
                }
                // Taps before the last are only recorded; with four gaps, taps 1 to 3 take
                // gameCount from 0 to 3, and tap 4 takes the next branch.
                if (gameCount < hezagTimes.size () - 1) {

                    gameTimes.add (milisec);
                    gameosszido.add (gameosszido.get (gameosszido.size () - 1) + milisec);

                    gameCount++;
                } else if (gameCount == (hezagTimes.size () - 1)) {
                    gameTimes.add (milisec);
                    gameosszido.add (gameosszido.get (gameosszido.size () - 1) + milisec);
                    if (VerifyGame ()) {
                        // GameGen only adds a pattern and restarts the countdown, so the round's
                        // tap state is reset here; FirstRythmPlay resets it again when playback
                        // starts.
                        gameCount = 0;
                        gameTimes.clear ();
                        Toast.makeText (GameActivity.this, R.string.good, Toast.LENGTH_SHORT).show ();
                        tvIndicator.setText (R.string.wait);
                        GameGen ();
                    } else {
                        ToGameOver ();
                    }
                }
                // Zeroed after every tap so the next stored value is the gap since this one.
                milisec = 0;


                // After a passed four-note round, gameCount is reset and 0 + 1 is not above 4, so
                // the display keeps 4 until a longer round goes further.
                if (szamlalo < (gameCount + 1)) {
                    szamlalo = gameCount + 1;
                    tvSzamlalo.setText (szamlalo + "");
                }

                Log.d ("nullatájm", "nullázás");


            }
        });

        // Playback and the countdown are stopped before the dialog opens so nothing keeps running
        // behind it.
        imageView.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (started) {
                    if (mp.isPlaying ()) {
                        mp.stop ();
                    }
                }
                cdt.cancel ();
                paused = true;
                backToMain ();
            }
        });
        Typeface somarounded = Typeface.createFromAsset (getAssets (), "fonts/Somatic-Rounded.otf");
        tvSzamlalo.setTypeface (somarounded);
        tvIndicator.setTypeface (somarounded);
        textView2.setTypeface(somarounded);
        // These seed zeros must come before FirstGameGen and the first tap, because AddTime and
        // the tap handler read the last element of these lists.
        osszido.add (0);
        gameosszido.add (0);
        FirstGameGen ();

    }

    /**
     * Stops at the first gap outside the window; for an expected 350 ms the tap gap must lie
     * between 192.5 and 507.5 ms, so 500 passes and 520 fails. With one gap or none the loop does
     * not run and the round passes.
     */
    public boolean VerifyGame() {
        boolean verifyed = true;
        for (int j = 1; j < hezagTimes.size (); j++) {
            Log.d ("hézagtájm", hezagTimes.get (j - 1) + "");
            Log.d ("gémtájm", gameTimes.get (j) + "");
            // a lenyomások közötti időnek a hézagidő 55%-a és 145%-a közé kell esnie
            if (hezagTimes.get (j - 1) * 1.45 < gameTimes.get (j) || gameTimes.get (j) < hezagTimes.get (j - 1) * 0.55) {
                verifyed = false;
                break;
            }
        }
        return verifyed;
    }

    /**
     * The caller sets the wait text before calling; a pattern may repeat, since each pick is drawn
     * independently of earlier ones.
     */
    public void GameGen() {

        int toAdd = ritmuslista[rnd.nextInt (ritmuslista.length)];
        playedRythms.add (toAdd);
        AddTime (toAdd);//háttérben ritmusok
        button.setClickable (false);
        cdt.start ();


    }

    /**
     * Same as GameGen, but it sets the wait text itself because nothing has set it yet when
     * onCreate calls this.
     */
    public void FirstGameGen() {

        int toAdd = ritmuslista[rnd.nextInt (ritmuslista.length)];
        playedRythms.add (toAdd);//aktuális játék
        AddTime (toAdd);//háttérben ritmusok
        button.setClickable (false);
        tvIndicator.setText (R.string.wait);
        cdt.start ();



    }

    /**
     * Plays patterns from playIndex onward, chaining one player per pattern through its
     * completion listener and releasing the one before. After the last one it enables tapping and
     * resets playIndex.
     */
    public void RythmPlay() {
        if(playIndex<playedRythms.size ()) {

            mp.release ();
            mp = MediaPlayer.create(this, playedRythms.get(playIndex));
            Log.d ("pléjd", playedRythms.get (playIndex)+"");

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The listener's mp is the same player as the field, so it is stopped here and
                    // released at the start of the next RythmPlay call.
                    playIndex++;
                    mp.stop();
                    RythmPlay();
                }
            });
            mp.start();
        } else{
            // The only place taps are enabled, after the last pattern has finished.
            button.setClickable (true);
            tvIndicator.setText (R.string.drum);
            playIndex=0;
        }
    }

    /**
     * Starts the round's taps over and plays element 0; its completion sets playIndex to 1 and
     * continues in RythmPlay. started guards a null mp.
     */
    public void FirstRythmPlay() {//játék
        playIndex = 0;
        gameCount = 0;
        gameTimes.clear ();
        if (started) mp.release ();
        // Starts from element 0 on every round, so each round repeats the sequence from its
        // beginning.
        mp = MediaPlayer.create(this, playedRythms.get(0));
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playIndex++;
                mp.stop();
                RythmPlay();
            }
        });
        mp.start();
        started = true;


    }

    /**
     * For a pattern with gaps 350, 450, 350 on a fresh sequence, hezagTimes gets those three
     * values and osszido goes from 0 to 0, 350, 800, 1150.
     */
    public void AddTime(int toAdd) {//háttérben ritmusok generálása
        switch (toAdd) {
            case R.raw.negyed:
                hezagTimes.add (hezag[0]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[0]);
                break;
            case R.raw.nyolcad:
                hezagTimes.add (hezag[2]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[2]);
                break;
            case R.raw.szinkopa:
                hezagTimes.add (hezag[2]);
                hezagTimes.add (hezag[1]);
                hezagTimes.add (hezag[2]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[2]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[1]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[2]);
                break;
            case R.raw.titi:
                hezagTimes.add (hezag[2]);
                hezagTimes.add (hezag[2]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[2]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[2]);
                break;
            case R.raw.tizenhatod:
                hezagTimes.add (hezag[3]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[3]);
                break;
            case R.raw.triola:

                hezagTimes.add (hezag[3]);
                hezagTimes.add (hezag[3]);
                hezagTimes.add (hezag[3]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[3]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[3]);
                osszido.add (osszido.get (osszido.size () - 1) + hezag[3]);
                break;
            default:
                break;
        }
    }


    /**
     * The score is gameCount + 1, which after a failed last tap equals the round's note count; a
     * failed five-note round scores 5.
     */
    public void ToGameOver() {
        button.setClickable (false);
        Intent intent = new Intent(GameActivity.this, GameOverActivity.class);
        intent.putExtra("scoreofgame",gameCount+1);//pontszám tovább

        sharedpreferences = getSharedPreferences("dualisritmusPref", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // newhigh is true when no score is stored or the stored one is lower; an equal score keeps
        // the stored value and gives false.
        if(sharedpreferences.contains(sharedprefkey)){
            int sharedcount=sharedpreferences.getInt(sharedprefkey , 0);

            if(sharedcount<gameCount+1){//++ miatt
                editor.putInt(sharedprefkey, gameCount+1);
                // commit writes the new high score before the end countdown starts.
                editor.commit();
                intent.putExtra("newhigh",true);
            }else{
                intent.putExtra("newhigh",false);
            }

        }else{
            editor.putInt(sharedprefkey, gameCount+1);
            editor.commit();
            intent.putExtra("newhigh",true);
        }



        // Waits with the same countdown display before leaving; taps stay disabled in the
        // meantime.
        CountDownTimer toendcdt = new CountDownTimer(3500, 1000) {//visszaszámlálás a játék vége előtt

            public void onTick(long millisUntilFinished) {


                textView2.setText("" + millisUntilFinished / 1000);


            }

            public void onFinish() {

                textView2.setText("");
                // Set before startActivity so the onPause that follows returns from backToMain
                // without opening the exit dialog.
                builded = true;
                startActivity(intent);
                finish ();
            }
        };
        toendcdt.start ();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown and the sound while the screen is hidden; started guards a null mp.
        cdt.cancel ();
        if (started) {
            if (mp.isPlaying()) {
                mp.stop();
            }
        } //amíg a háttérben

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer thread and the players are released with the screen.
        timer.cancel ();
        back_mp.release ();
        if (started) mp.release ();
    }

    /**
     * Coming back to the screen restarts the countdown, so the whole sequence is replayed and the
     * round starts over; onStop has already cancelled the countdown and stopped the sound.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        button.setClickable (false);
        tvIndicator.setText (R.string.wait);
        cdt.start ();

    }

    /**
     * Opens the exit dialog at most once. Yes finishes the activity; No stops any countdown or
     * pattern still running, then restarts the countdown and the replay.
     */
    public void backToMain(){
        // Every caller sets paused first; builded blocks a second dialog while one is open.
        if(paused&&!builded) {
            builder = new AlertDialog.Builder (this);
            builder.setTitle (R.string.back_to_main);


            builder.setMessage (R.string.are_you_sure);

            builder.setPositiveButton (R.string.yes, new DialogInterface.OnClickListener () {
                public void onClick(DialogInterface dialog, int which) {


                    finish ();
                    // builded stays true, so the onPause caused by finishing opens no new dialog.
                    builded = true;
                    dialog.dismiss ();
                }
            });


            builder.setNegativeButton (R.string.no, new DialogInterface.OnClickListener () {
                public void onClick(DialogInterface dialog, int which) {
                    button.setClickable (false);
                    tvIndicator.setText (R.string.wait);
                    // Cancelling first restarts the countdown from its full length.
                    cdt.cancel ();
                    if (started && mp.isPlaying ()) mp.stop ();
                    cdt.start ();
                    // Clearing both flags lets a later pause, back press or exit tap open the
                    // dialog again.
                    paused=false;
                    builded=false;
                    dialog.dismiss ();
                }
            });

            AlertDialog alert = builder.create ();
            // Back and outside touches cannot close the dialog, so it closes through Yes or No.
            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable (false);
            alert.show ();
            // While the dialog shows, further pauses and back presses return from backToMain at
            // once.
            builded = true;

        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        paused=true;
        // Any pause, such as switching apps, opens the exit dialog unless one is open or the
        // activity is leaving.
        backToMain();

    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key opens the dialog instead of closing the screen.
        paused=true;
        backToMain();

    }
}
