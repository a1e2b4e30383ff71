/*
 * Runs a word-board game screen: a native library builds the letter table, checks submitted words
 * and reports dictionary statistics, while this activity switches between splash, menu, board,
 * custom and settings scenes through an activityScenes helper. A background checker thread,
 * started by wordChecker, takes each submitted word from the shared currWord field and asks the
 * native checker about it. Accepted words and their points go into the on-screen list, and a
 * sortable total is shown when the game ends. Game state shared across threads is guarded by three
 * monitors: NewGameEvent for mFinished and mNewGame, NewWordEvent for currWord, and VarsLock for
 * boardInited. New games come from preset buttons, custom spinners or a base-36 board code, and
 * the board, found words and settings are written to and read back from the instance state bundle.
 */
package com.talvovan.paroliere;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameScreen extends AppCompatActivity {
    /**
     * Letter table string returned by initTable. It is null while a table is being built, and
     * onImageClick treats null as not ready and retries.
     */
    protected String board = null;
    /**
     * True while no game is running; read and written under NewGameEvent. The checker thread
     * leaves its main loop once it sees this become true.
     */
    protected boolean mFinished = true;
    /**
     * Set together with mFinished when a game is ended by a new game or by destruction. The
     * checker uses it to skip the end-of-game summary and to leave its check-after loop, and
     * clears it when a game starts.
     */
    protected boolean mNewGame = false;
    /**
     * Board code as text. onNewGameButton decodes a code only when it differs from this value.
     */
    protected CharSequence currBoardCode = "";
    protected boolean paused = false;
    /**
     * resumeTimer creates a countdown only while this is true.
     */
    protected boolean timerActive = false;
    /**
     * Guarded by VarsLock. Each new-game path clears it first, so repeated new-game or replay
     * taps, and every options menu item, are refused until it is set again.
     */
    protected boolean boardInited = false;
    /**
     * Monitor guarding currWord. The checker waits on it for at most SYNC_MS per round.
     */
    protected final Object NewWordEvent = new Object();
    /**
     * Monitor guarding mFinished and mNewGame.
     */
    protected final Object NewGameEvent = new Object();
    protected final Object VarsLock = new Object();
    /**
     * Word submitted from the board. The checker copies and clears it under NewWordEvent, so an
     * empty string means nothing is waiting.
     */
    protected String currWord = "";
    /**
     * Accepted words with their points, in the order found unless a sort has reordered them.
     */
    private ArrayList<WordValPair> words = new ArrayList<WordValPair>(constants.MIN_WORD_NUMBER);
    /**
     * Null while paused or stopped. pauseTimer and onSaveInstanceState cancel and drop it, and
     * resumeTimer builds a fresh one.
     */
    protected MyCountDownTimer mTimer = null;
    private Thread mWordCheckerThread;
    private activityScenes scenes;
    protected Resources resources = null;

    /**
     * Holds a word as displayed and its points. The value comes from settings.wordValues indexed
     * by the word's length.
     */
    private class WordValPair {
        public String word;
        public Integer value;
    }

    static {
        // Runs once when the class loads, so the native methods below are bound before any of them
        // is called.
        System.loadLibrary("paroliere-lib");
    }

    /**
     * Builds the board in native code from width, height, minimum word length, letter set, style,
     * marker and seed, reading its data through the AssetManager. The result is stored in board.
     */
    public native String initTable(int X, int Y, int minLen, char set, char style, char marker, long randomSeed, AssetManager mgr);

    /**
     * The checker compares the result with WORD_EXISTING and WORD_REPEATED; any other value is
     * treated as an invalid word.
     */
    public native int checkWord(String word, int lang);

    /**
     * Used for the per-language word counts in the about tab.
     */
    public native int getNumWords(int langCode);

    /**
     * Shown in the about tab after integer division by 1024*1024, as megabytes.
     */
    public native int getLetterCount();

    /**
     * Shown in the about tab as a byte count.
     */
    public native int getLetterSize();

    public native long getRandSeed();

    /**
     * Appends a separator and the total label to the word column, and the sum of every value to
     * the value column, so the two columns stay aligned line for line. With values 2, 3 and 5 the
     * total is 10; with no words it is 0.
     */
    private void writeTotal(TextView text, TextView values) {
        text.append("___________\n");
        text.append("\n" + resources.getString(R.string.total) + ":\n");

        int total = 0;
        for (int i = 0; i < words.size(); i++) {
            total += words.get(i).value.intValue();
        }
        values.append("____\n");
        values.append("\n" + total + "\n");
    }

    /**
     * Rewrites both columns in a chosen order and returns the direction used. A null order means
     * this column was not the last one sorted: the list is sorted ascending and shown forward. A
     * non-null order only flips the direction, with no re-sort. For values 3, 1, 2: first tap
     * shows 1, 2, 3 and returns true; the next tap passes true and shows 3, 2, 1; the one after
     * shows 1, 2, 3 again.
     */
    private Boolean ordering(ArrayList<WordValPair> list, TextView text, TextView values, Boolean alphOrder, Boolean order) {
        Boolean forward = true;

        // The previous direction is negated, so each tap on the same column reverses the display.
        if (order != null) {
            forward = !order;
        } else {
            if (alphOrder) {
                // Exchange sort by word: each position is compared with every later one and
                // swapped when out of order. list.set(i, x) returns the element it replaced, which
                // is then put at j, giving a one-line swap. The list passed in, the shared words
                // list, is reordered in place.
                for (int i = 0; i < list.size(); i++) {
                    for (int j = i + 1; j < list.size(); j++) {
                        if (list.get(i).word.compareTo(list.get(j).word) > 0)
                            list.set(j, list.set(i, list.get(j)));
                    }
                }
            } else {
                // Same exchange sort, ascending by point value.
                for (int i = 0; i < list.size(); i++) {
                    for (int j = i + 1; j < list.size(); j++) {
                        if (list.get(i).value.intValue() > list.get(j).value.intValue())
                            list.set(j, list.set(i, list.get(j)));
                    }
                }
            }
        }
        // Both columns are cleared before rewriting, so the old total does not remain.
        text.setText("");
        values.setText("");
        if (forward) {
            for (int i = 0; i < list.size(); i++) {
                text.append(list.get(i).word + "\n");
                values.append(list.get(i).value + "\n");
            }
        } else {
            for (int i = list.size() - 1; i >= 0; i--) {
                text.append(list.get(i).word + "\n");
                values.append(list.get(i).value + "\n");
            }
        }
        writeTotal(text, values);
        // The caller stores this and passes it back as order on the next tap of the same column.
        return forward;
    }

    /**
     * Flashes the view's background in the given colour and fades it out, then sets the background
     * transparent when the animation ends. View changes are posted with runOnUiThread, so the
     * checker thread can call this directly.
     */
    private void wordFeedback(final View view, final int color) {
        final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(color);
                view.startAnimation(animation);
            }
        });
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the flash colour so the board background goes back to transparent
                        // after the fade.
                        view.setBackgroundColor(0x00000000);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Shortens only the displayed text: a word longer than PRINT_SIZE_MAX is cut to its first 14
     * characters plus "...". The stored word is unchanged.
     */
    private CharSequence boundSize(String w) {
        return (w.length() > constants.PRINT_SIZE_MAX) ? w.substring(0, 14) + "..." : w;
    }

    /**
     * Starts a thread that handles one game. It first finds the list views, then checks submitted
     * words until the game finishes. After a timed-out end it shows the total and enables sorting,
     * and it may keep giving colour feedback until a new game starts. It handles a single game and
     * then ends, so each game needs another call.
     */
    protected void wordChecker() {
        mWordCheckerThread = new Thread() {
            TextView tv = null;
            // Limits the view lookup to ten rounds. If the views are never found, the thread ends
            // without checking any word.
            int counter = 10;
            TextView tvVal = null;
            ScrollView sv = null;
            LinearLayout lv = null;
            ImageView bgv = null;
            GridView gv = null;
            // True while the list should follow new entries to its bottom.
            boolean autoScroll = true;
            // Untimed-game snapshots of the columns without the total, so each new word can be
            // appended before the total is written again.
            String currWordsList, currWordsVals;
            String wordToCheck = null;
            // Last direction of each column's sort, or null when that column was not the last one
            // sorted. LengthAscending drives the value column.
            Boolean AlphAscending, LengthAscending;
            int checkResult = 0;

            @Override
            public void run() {
                super.run();
                do {
                    // tv is set only after a UI-thread lookup in an earlier round, so the first
                    // round skips this block and goes to the lookup below.
                    if (tv != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rebuilds the columns from words, so a list restored from saved
                                // state is shown again. The list stays hidden while it is empty.
                                int currSize = words.size();
                                tv.setText("");
                                tvVal.setText("");
                                lv.setVisibility(View.INVISIBLE);
                                if (currSize != 0) {
                                    lv.setVisibility(View.VISIBLE);
                                    tv.append(boundSize(words.get(0).word));
                                    tvVal.append(words.get(0).value.toString());
                                    for (int i = 1; i < currSize; i++) {
                                        tv.append("\n" + boundSize(words.get(i).word));
                                        tvVal.append("\n" + words.get(i).value);
                                    }
                                    // In an untimed game the running total is shown at all times.
                                    // The columns are snapshotted first so the total can be
                                    // removed before the next word is added.
                                    if (settings.noTime) {
                                        currWordsList = tv.getText().toString();
                                        currWordsVals = tvVal.getText().toString();
                                        tv.append("\n");
                                        tvVal.append("\n");
                                        writeTotal(tv, tvVal);
                                    }
                                }
                            }
                        });
                        // On each touch, decides whether to keep auto-scrolling: true only when
                        // the user is within a quarter line of the bottom. With text height 1000,
                        // view height 400 and line height 40, the threshold is 590, so scrollY 595
                        // keeps following and 500 stops.
                        sv.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                autoScroll = sv.getScrollY() > tv.getHeight() - sv.getHeight() - tv.getLineHeight() / 4;
                                return false;
                            }
                        });
                        Boolean notFinished;
                        // The finished flag is read and mNewGame is cleared in one locked step. A
                        // new-game request made before this start is therefore not taken as ending
                        // this game.
                        synchronized (NewGameEvent) {
                            notFinished = !mFinished;
                            mNewGame = false;
                        }
                        while (notFinished) {
                            if (autoScroll) {
                                // Posted to the view so the scroll happens on the UI thread after
                                // pending layout.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.setScrollY(tv.getHeight());
                                    }
                                });
                            }
                            try {
                                // Waits at most SYNC_MS. A notify on NewWordEvent ends the wait
                                // early; otherwise the timeout acts as the polling interval.
                                synchronized (NewWordEvent) {
                                    NewWordEvent.wait(constants.SYNC_MS);
                                }
                            } catch (InterruptedException e) {
                                Log.d(null, "wait interrupted");
                            }
                            if (currWord != "") {
                                // The word is copied and cleared under the same lock, so each
                                // submitted word is checked once.
                                synchronized (NewWordEvent) {
                                    wordToCheck = currWord.toLowerCase();
                                    currWord = "";
                                }
                                // Words shorter than settings.minWord are dropped silently, with
                                // no colour flash.
                                if (wordToCheck.length() >= settings.minWord) {
                                    checkResult = checkWord(wordToCheck, settings.checkLang);
                                    switch (checkResult) {
                                        case constants.WORD_EXISTING: {
                                            // This local shadows the currWord field; the runnable
                                            // below adds this local.
                                            WordValPair currWord = new WordValPair();
                                            // Capitalises the first letter for display, for
                                            // example "casa" becomes "Casa".
                                            currWord.word = Character.toUpperCase(wordToCheck.charAt(0)) + wordToCheck.substring(1);
                                            // Points depend only on length, for example a
                                            // four-letter word gets settings.wordValues[4].
                                            currWord.value = settings.wordValues[wordToCheck.length()];
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    words.add(currWord);
                                                    // Untimed game: the snapshot without the total is
                                                    // restored first, dropping the old total before the
                                                    // new word is appended.
                                                    if (settings.noTime) {
                                                        tv.setText(currWordsList);
                                                        tvVal.setText(currWordsVals);
                                                    }
                                                    // The first word gets no leading newline, and the
                                                    // list becomes visible.
                                                    if (words.size() == 1) {
                                                        lv.setVisibility(View.VISIBLE);
                                                        tv.append(boundSize(currWord.word));
                                                        tvVal.append(currWord.value.toString());
                                                    } else {
                                                        tv.append("\n" + boundSize(currWord.word));
                                                        tvVal.append("\n" + currWord.value);
                                                    }
                                                    if (settings.noTime) {
                                                        currWordsList = tv.getText().toString();
                                                        currWordsVals = tvVal.getText().toString();
                                                        tv.append("\n");
                                                        tvVal.append("\n");
                                                        writeTotal(tv, tvVal);
                                                    }
                                                }
                                            });
                                            Log.d(null, "Valid");
                                            break;
                                        }
                                        case constants.WORD_REPEATED: {
                                            // A repeated word flashes grey and is not added again.
                                            wordFeedback(bgv, constants.COLOUR_GREY);
                                            Log.d(null, "repeated ");
                                            break;
                                        }
                                        // Any other result flashes red.
                                        default: {
                                            Log.d(null, "Invalid ");
                                            wordFeedback(bgv, constants.COLOUR_RED);
                                        }
                                    }
                                }
                            }
                            // Re-reads the finished flag under its lock each round.
                            synchronized (NewGameEvent) {
                                notFinished = !mFinished;
                            }
                        }
                        // Touches no longer change autoScroll once the game is over.
                        sv.setOnTouchListener(null);
                        boolean timerExpired = false;
                        // Both newBoard and onDestroy set mNewGame with mFinished. A true result
                        // here therefore means the game ended some other way, and only then is the
                        // summary shown.
                        synchronized (NewGameEvent) {
                            timerExpired = !mNewGame;
                        }
                        if (timerExpired) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears any word tracking in progress on the board grid, when
                                    // a touch handler exists.
                                    if (scenes.mTouchHandler != null) {
                                        scenes.mTouchHandler.resetTracking(gv);
                                    }
                                    // Adds the total below the list and posts a scroll so the
                                    // total is in view.
                                    tv.append("\n");
                                    tvVal.append("\n");
                                    writeTotal(tv, tvVal);
                                    tv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.setScrollY(tv.getHeight());
                                        }
                                    });
                                    // Tapping the word column sorts alphabetically. The value
                                    // column's state is reset so its next tap sorts fresh instead
                                    // of flipping.
                                    tv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LengthAscending = null;
                                            AlphAscending = ordering(words, tv, tvVal, true, AlphAscending);
                                        }
                                    });
                                    tvVal.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlphAscending = null;
                                            LengthAscending = ordering(words, tv, tvVal, false, LengthAscending);
                                        }
                                    });
                                }
                            });
                            // Without check-after, the board's touch listener is removed so no
                            // further words are entered. With check-after, words are still checked
                            // for green or red feedback only, and nothing is added to the list.
                            if (!settings.checkAfter) {
                                Log.e("remove touch", "done");
                                gv.setOnTouchListener(null);
                            } else {
                                synchronized (NewGameEvent) {
                                    notFinished = !mNewGame;
                                }
                                // mFinished stays true here, so only a new game or destruction,
                                // which set mNewGame, ends this loop.
                                while (notFinished) {
                                    try {
                                        synchronized (NewWordEvent) {
                                            NewWordEvent.wait(constants.SYNC_MS);
                                        }
                                    } catch (InterruptedException e) {
                                        Log.d(null, "wait interrupted");
                                    }
                                    if (currWord != "") {
                                        synchronized (NewWordEvent) {
                                            wordToCheck = currWord.toLowerCase();
                                            currWord = "";
                                        }
                                        if (wordToCheck.length() >= settings.minWord) {
                                            checkResult = checkWord(wordToCheck, settings.checkLang);
                                            switch (checkResult) {
                                                // Both found and repeated words flash green in this
                                                // phase.
                                                case constants.WORD_EXISTING: //correct
                                                case constants.WORD_REPEATED: //repeated
                                                {
                                                    wordFeedback(bgv, constants.COLOUR_GREEN);
                                                    break;
                                                }
                                                default: {
                                                    Log.d(null, "Invalid ");
                                                    wordFeedback(bgv, constants.COLOUR_RED);
                                                }
                                            }
                                        }
                                    }
                                    synchronized (NewGameEvent) {
                                        notFinished = !mNewGame;
                                    }
                                }
                            }
                        }
                        // One game has been handled, so the thread leaves the outer loop and ends.
                        break;
                    }
                    try {
                        // The views may not exist yet. The thread sleeps, then looks them up on
                        // the UI thread. The assignments happen later, so the next round can still
                        // see tv as null, which costs one more round.
                        sleep(constants.SYNC_MS);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each lookup gives null when the current scene's layout lacks that
                            // view.
                            tv = (TextView) findViewById(R.id.words);
                            sv = (ScrollView) findViewById(R.id.scrolltext);
                            tvVal = (TextView) findViewById(R.id.values);
                            lv = (LinearLayout) findViewById(R.id.list);
                            bgv = (ImageView) findViewById(R.id.gameBackground);
                            gv = (GridView) findViewById(R.id.gameBoard);
                        }
                    });
                } while (--counter != 0);
            }
        };
        mWordCheckerThread.start();
    }

    /**
     * Kept across instances and reused by newBoard; assigned on first need.
     */
    private static AssetManager mgr;
    /**
     * Set by onImageClick once the splash is left. The splash thread reads it to stop waiting and
     * to skip its automatic advance.
     */
    private static boolean exitSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scene helper is created before the locale is applied, because the saved "ui"
        // preference is read through it, with SYSTEM as default.
        scenes = new activityScenes(this);
        resources = getResources();
        scenes.setLocale(scenes.pref_settings.getInt("ui", constants.SYSTEM));
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Fresh start: show the splash and build the first board in the background. Otherwise the
        // game is rebuilt from the bundle.
        if (savedInstanceState == null) {
            setContentView(R.layout.splashscreen);
            final ImageView splash = (ImageView) findViewById(R.id.imageViewStart);
            // The splash image is turned 90 degrees and scaled by 1.8 in landscape.
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splash.setRotation(90f);
                splash.setScaleX(1.8f);
                splash.setScaleY(1.8f);
            }
            // Waits for the splash to be laid out, builds the table, then advances automatically
            // unless the user already tapped.
            new Thread() {
                @Override
                public void run() {
                    // Bounds the wait after the table build to at most three 5-second sleeps.
                    int counter = 3;
                    super.run();
                    // Reset because the field is static and may still be true from an earlier
                    // instance.
                    exitSplash = false;
                    do {
                        // Width stays 0 until layout. The thread polls every SYNC_MS and returns
                        // at once if the user has already left the splash.
                        if (splash.getWidth() == 0) {
                            try {
                                Thread.sleep(constants.SYNC_MS);
                            } catch (InterruptedException e) {
                                Log.d(null, "Thread interrupted");
                            }
                            Log.d(null, "Image not loaded yet!");
                            if (exitSplash) {
                                return;
                            }
                            continue;
                        }
                        mgr = resources.getAssets();
                        // initTable runs on this background thread, so the splash stays responsive
                        // meanwhile.
                        board = initTable(settings.XSize, settings.YSize, settings.minWord,
                                settings.set, settings.style, constants.NO_CHAR, settings.randSeed, mgr);
                        // If board is set, one sleep brings counter from 3 to 2 and the loop
                        // exits, so the splash advances about 5 s later. If board stays null,
                        // three sleeps bring counter to 0 and the loop breaks after 15 s without
                        // advancing.
                        do {
                            try {
                                sleep(5000);
                            } catch (InterruptedException e) {
                                Log.d(null, "Thread interrupted");
                            }
                            if (--counter <= 0) {
                                break;
                            }
                        } while (board == null);
                        // Auto-advance only if the user has not left the splash and the table was
                        // built in time.
                        if (!exitSplash && counter > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onImageClick(null);
                                }
                            });
                        }
                        // Leaves the outer loop after a single table build.
                        break;
                    } while (true);
                }
            }.start();
        } else {
            // Only word strings were saved; each value is computed again from the word's length.
            ArrayList<String> l = savedInstanceState.getStringArrayList("words");
            if (l != null) {
                int wordsFound = l.size();
                for (int i = 0; i < wordsFound; i++) {
                    WordValPair currWord = new WordValPair();
                    currWord.word = l.get(i);
                    currWord.value = settings.wordValues[l.get(i).length()];
                    words.add(currWord);
                }
            }
            // Each setting falls back to its current value when the key is absent. The remaining
            // time falls back to the full game time.
            board = savedInstanceState.getString("board", board);
            settings.XSize = savedInstanceState.getInt("X", settings.XSize);
            settings.YSize = savedInstanceState.getInt("Y", settings.YSize);
            settings.minWord = savedInstanceState.getInt("minWord", settings.minWord);
            settings.set = savedInstanceState.getChar("set", settings.set);
            settings.style = savedInstanceState.getChar("style", settings.style);
            settings.mRemainingTime = savedInstanceState.getLong("timer", settings.mGameTime);
            settings.showMenu = savedInstanceState.getBoolean("onMenu", true);
            settings.seed = savedInstanceState.getInt("seed", 0);
            paused = savedInstanceState.getBoolean("pause", false);
            // Restores the scene stack and current position used by restoreLastScene.
            scenes.scenes = savedInstanceState.getIntArray("scenes");
            scenes.currIdx = savedInstanceState.getInt("index", 0);

            // With no saved board, a new one is built synchronously on the UI thread.
            if (board == null) {
                mgr = resources.getAssets();
                board = initTable(settings.XSize, settings.YSize, settings.minWord,
                        settings.set, settings.style, constants.NO_CHAR, settings.randSeed, mgr);
            }
            // If no scene can be restored, onImageClick runs with a board already set and so goes
            // straight to the menu or board scene.
            if (!scenes.restoreLastScene()) {
                onImageClick(null);
            }
            // A pause dialog left by the destroyed instance is closed. Its dismiss listener is
            // removed first, so closing it neither sets paused nor resumes the timer. If time
            // remains, the game is marked running again.
            if (staticDialog != null) {
                staticDialog.setOnDismissListener(null);
                staticDialog.dismiss();
                staticDialog = null;
                if (settings.mRemainingTime > 0) {
                    synchronized (NewGameEvent) {
                        mFinished = false;
                        mNewGame = false;
                    }
                }
            }
            // paused is cleared first so onPauseInternal takes its pausing branch: it cancels the
            // timer, reopens the pause dialog and sets paused. The restored layout must contain
            // the pause view, because openDialog reads that view's id.
            if (paused) {
                paused = false;
                onPauseInternal(findViewById(R.id.pause));
            }
        }
    }

    /**
     * Leaves the splash for the menu or board scene once board exists. Until then, with a view, it
     * shows the progress bar and calls itself again every SYNC_MS. With a null view it only logs.
     */
    public void onImageClick(View v) {
        if (board == null) {
            if (v != null) {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                Log.e(null, "Board not ready yet!");
                v.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      onImageClick(v);
                                  }
                              }
                        , constants.SYNC_MS
                );
            } else {
                Log.e(null, "Error, trying to operate on null view");
            }
        } else {
            // Marks the splash as left, which stops the splash thread's auto-advance.
            exitSplash = true;
            if (settings.showMenu) {
                scenes.newScene(constants.MENU_VIEW);
            } else {
                scenes.newScene(constants.BOARD_VIEW);
            }
        }
    }

    /**
     * Clears the found words and starts building a new table on a background thread; board stays
     * null until that finishes. The caller then blocks until any checker thread has ended.
     */
    private void newBoard() {
        words.clear();
        board = null;
        if (mgr == null) {
            mgr = resources.getAssets();
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                board = initTable(settings.XSize, settings.YSize, settings.minWord,
                        settings.set, settings.style, constants.NO_CHAR, settings.randSeed, mgr);
            }
        }.start();

        if (mWordCheckerThread != null) {
            // Each poll sets both flags, so a running checker leaves its main loop, skips the
            // summary and exits the check-after loop.
            while (mWordCheckerThread.isAlive()) {
                try {
                    Thread.sleep(constants.SYNC_MS);
                } catch (InterruptedException e) {
                    Log.d(null, "Thread interrupted");
                }
                Log.d(null, "Waiting for thread completed");
                synchronized (NewGameEvent) {
                    mFinished = true;
                    mNewGame = true;
                }
            }
        }
    }

    /**
     * Configures a game from a preset, the typed code, the custom spinners or a replay, then ends
     * any running game. A code is decoded when one applies, and sizes, word length and time are
     * clamped to their limits. The mode then builds the new board and shows it; the custom button
     * only opens its scene.
     */
    public void onNewGameButton(View v) {
        // Defaults to the current code, so only the typed-code path and replay lead to decoding.
        CharSequence newNumCode = currBoardCode;
        long code = constants.CODE_NEW;
        switch (v.getId()) {
            // 4x4 preset: three-letter minimum, 180000 ms (three minutes), letter set from the
            // current language. checkLang is reset so it is taken from currCheck below.
            case R.id.new44:
                synchronized (VarsLock) {
                    boardInited = false;
                }
                settings.XSize = 4;
                settings.YSize = 4;
                settings.minWord = 3;
                settings.set = settings.currLang;

                settings.checkLang = constants.NO_LANG;
                settings.mGameTime = 180000L;
                settings.seed = 0;
                break;
            case R.id.new55:
                synchronized (VarsLock) {
                    boardInited = false;
                }
                settings.XSize = 5;
                settings.YSize = 5;
                settings.minWord = 4;
                settings.set = settings.currLang;
                settings.checkLang = constants.NO_LANG;
                settings.mGameTime = 180000L;
                settings.seed = 0;
                break;
            case R.id.newGame:
                // Needs a finished board. The flag is cleared in the same locked step, so a second
                // tap returns at once.
                synchronized (VarsLock) {
                    if (!boardInited) {
                        return;
                    }
                    boardInited = false;
                }
                newNumCode = ((EditText) findViewById(R.id.code)).getText();
                code = constants.CODE_UNCHANGED;
                settings.seed = 0;
                break;
            case R.id.newCustom:
                scenes.newScene(constants.CUSTOM_VIEW);
                return;
            case R.id.newGameFromCustom:
                synchronized (VarsLock) {
                    boardInited = false;
                }
                // Spinner texts are parsed as integers. Time is the spinner position times 30 s,
                // so position 6 gives 180000 ms and position 0 gives 0, an untimed game.
                settings.XSize = Integer.parseInt(((Spinner) findViewById(R.id.xSpinner)).getSelectedItem().toString());
                settings.YSize = Integer.parseInt(((Spinner) findViewById(R.id.ySpinner)).getSelectedItem().toString());
                settings.minWord = Integer.parseInt(((Spinner) findViewById(R.id.lengthSpinner)).getSelectedItem().toString());
                settings.mGameTime = ((Spinner) findViewById(R.id.timeSpinner)).getSelectedItemPosition() * 30 * 1000;
                // The letter set is the second character of the chosen item's text, the same
                // character the about tab uses to pick a language.
                settings.set = ((Spinner) findViewById(R.id.setSpinner)).getSelectedItem().toString().charAt(1);
                settings.seed = 0;
                break;
            // newNumCode still holds the old code while currBoardCode is cleared, so a non-empty
            // old code differs and is decoded again, giving the same sizes, time and seed. An
            // empty old code matches "" and is not decoded, and randSeed becomes 0.
            case R.id.replay:
                synchronized (VarsLock) {
                    if (!boardInited) {
                        return;
                    }
                    boardInited = false;
                }
                currBoardCode = "";
                code = constants.CODE_UNCHANGED;
                break;
        }
        // Presets set NO_LANG, which is replaced by currCheck here. The custom path keeps the
        // previous checkLang.
        if (settings.checkLang == constants.NO_LANG)
            settings.checkLang = settings.currCheck;
        // Ends a running game so the checker thread leaves its loops.
        synchronized (NewGameEvent) {
            if (!mFinished) {
                mFinished = true;
                mNewGame = true;
            }
        }
        // The code packs fields in mixed radix. Decimal value 8754763 gives 8754763 % 13 = 4 for
        // Y, 673443 % 13 = 4 for X, 51803 % 10 = 3 for minWord, 5180 % 1000 = 180 for 180000 ms,
        // and leaves 5, so randSeed is TIME_CONSTANT + 5.
        if (code != constants.CODE_NEW && !newNumCode.toString().equals(currBoardCode.toString())) {
            try {
                final int radix = 36;
                code = Long.parseLong(newNumCode.toString(), radix);
                // Zero or a negative value is rejected, and so is text that does not parse in base
                // 36.
                if (code > 0) {
                    settings.YSize = (int) (code % 13);
                    code /= 13;
                    settings.XSize = (int) (code % 13);
                    code /= 13;
                    settings.minWord = (int) (code % 10);
                    code /= 10;
                    settings.mGameTime = (code % 1000) * 1000;
                    settings.randSeed = constants.TIME_CONSTANT + code / 1000;
                } else {
                    code = constants.CODE_INVALID;
                }
            } catch (NumberFormatException e) {
                code = constants.CODE_INVALID;
            }
        }
        // An invalid code shows a toast and falls through. All three cases set randSeed to 0
        // before the board is built.
        switch ((int) code) {
            case constants.CODE_INVALID:
                Toast.makeText(getBaseContext(), resources.getString(R.string.illegal), Toast.LENGTH_SHORT).show();
            case constants.CODE_UNCHANGED:
            case constants.CODE_NEW:
                settings.randSeed = 0;
                break;
        }
        // A game time of 0 means untimed, which changes how the checker shows totals.
        settings.noTime = (settings.mGameTime == 0);
        // Sizes are clamped to both table limits; minWord only to its lower limit; game time only
        // to MAX_TIME seconds.
        if (settings.XSize > constants.MAX_TABLE_SIZE) {
            settings.XSize = constants.MAX_TABLE_SIZE;
        }
        if (settings.XSize < constants.MIN_TABLE_SIZE) {
            settings.XSize = constants.MIN_TABLE_SIZE;
        }
        if (settings.YSize > constants.MAX_TABLE_SIZE) {
            settings.YSize = constants.MAX_TABLE_SIZE;
        }
        if (settings.YSize < constants.MIN_TABLE_SIZE) {
            settings.YSize = constants.MIN_TABLE_SIZE;
        }
        if (settings.minWord < constants.MIN_WORD_TO_CHECK) {
            settings.minWord = constants.MIN_WORD_TO_CHECK;
        }
        if (settings.mGameTime > constants.MAX_TIME * 1000) {
            settings.mGameTime = constants.MAX_TIME * 1000;
        }
        // The game starts with its full time left.
        settings.mRemainingTime = settings.mGameTime;
        newBoard();
        scenes.newScene(constants.BOARD_VIEW);
        paused = false;
    }

    /**
     * Restores default values for the custom or general settings scene, depending on which reset
     * button was pressed.
     */
    public void onResetSettings(View v) {
        switch (v.getId()) {
            case R.id.resetCustom:
                scenes.setSpinner("x", constants.def_XPos);
                scenes.setSpinner("y", constants.def_YPos);
                scenes.setSpinner("length", constants.def_minWordPos);
                scenes.setSpinner("time", constants.def_timePos);
                scenes.setSpinner("set", settings.def_setPos);
                // Checks altLang0 through altLang(n-2), where n is the number of set entries. Only
                // the box whose index equals def_setPos is checked.
                for (int i = 0; i < resources.getStringArray(R.array.set).length - 1; i++) {
                    ((CheckBox)findViewById(resources.getIdentifier("altLang" + i, "id", getPackageName()))).setChecked(i == settings.def_setPos);
                }
                break;
            case R.id.resetGeneral:
                scenes.setSpinner("ui", settings.def_uiPos);
                scenes.setSpinner("layout", settings.def_layoutPos);
                ((CheckBox) findViewById(R.id.keepOn)).setChecked(constants.def_keepOn);
                ((CheckBox) findViewById(R.id.sound)).setChecked(constants.def_sound);
                ((CheckBox) findViewById(R.id.checkAfter)).setChecked(constants.def_check);
                ((CheckBox) findViewById(R.id.letterOrientation)).setChecked(constants.def_rand);
                ((CheckBox) findViewById(R.id.letterOrientation)).setChecked(constants.def_rand);
                ((CheckBox) findViewById(R.id.pattern)).setChecked(true);
                ((CheckBox) findViewById(R.id.highlight)).setChecked(true);
                ((CheckBox) findViewById(R.id.zoom)).setChecked(true);
                break;
        }
    }

    private static Dialog staticDialog = null;

    /**
     * Turns help-tab titles found in the current tab's text into bold, underlined links. Each link
     * switches the tab host to that title's index. Texts are looked up by id "linkableText" plus a
     * type, and a type with no such view in this tab is skipped.
     */
    private void makeSpannableLinks(View currContent, List<String> titles, TabHost tabHost) {
        String[] linkableTypes = {"NoSettings", "Normal1","Web"};
        for (int v = 0; v < linkableTypes.length; v++) {
            String currType = linkableTypes[v];
            TextView currView = (TextView) currContent.findViewById(
                    resources.getIdentifier("linkableText" + currType, "id", getPackageName()));
            if (currView != null) {
                // The Web text only gets a movement method, so links already in its text respond
                // to taps.
                currView.setMovementMethod(LinkMovementMethod.getInstance());
                if (!currType.equals("Web")) {
                    // The cast requires the TextView's text to be held as a Spannable.
                    Spannable spanTxt = (Spannable) currView.getText();
                    int pos = 0;
                    for (String link : titles) {
                        // pos is advanced before the NoSettings skip, so each link's position
                        // still matches its title's index.
                        final int position = pos++;
                        switch (linkableTypes[v]) {
                            case "Normal1":
                                break;
                            case "NoSettings":
                                // NoSettings texts get no link for the fourth title.
                                if (link.equals(titles.get(3))) {
                                    continue;
                                }
                                break;
                        }
                        // Only the first occurrence of each title becomes a link.
                        int index = spanTxt.toString().indexOf(link);
                        if (index >= 0) {
                            spanTxt.setSpan(new ClickableSpan() {
                                                @Override
                                                public void onClick(View widget) {
                                                    tabHost.setCurrentTab(position);
                                                }

                                                @Override
                                                public void updateDrawState(TextPaint ds) {
                                                    ds.setUnderlineText(true);
                                                    ds.setFakeBoldText(true);
                                                }
                                            }
                                    , index, index + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and shows the help, credits or pause dialog. Dialog views are looked up after show(),
     * once the dialog has its content. Help and credits pause the timer and resume it on dismiss.
     * The pause dialog's dismiss resumes the game instead, and the dialog is kept in staticDialog.
     */
    public void openCustomizedDialog(final int source) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View title = getLayoutInflater().inflate(R.layout.dialog_title, null);
        switch (source) {
            case constants.HELP_MENU_DIALOG:
            case constants.HELP_BOARD_DIALOG:
                builder.setView(R.layout.dialog_help);
                builder.setCustomTitle(title);
                break;
            case constants.CREDITS_DIALOG:
                builder.setView(R.layout.dialog_credits);
                builder.setCustomTitle(title);
                break;
            case constants.PAUSE_DIALOG:
                builder.setView(R.layout.dialog_pause);
                break;
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        switch (source) {
            case constants.HELP_MENU_DIALOG:
            case constants.HELP_BOARD_DIALOG:
                ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(R.string.help);
                final TabHost tabHost = (TabHost) dialog.findViewById(R.id.tabhost);
                if (tabHost != null) {
                    final List<String> titles = Arrays.asList(resources.getStringArray(R.array.helpTitles));
                    // Tabs are paired with these five content ids by index, so helpTitles must
                    // have at most five entries.
                    int layouts[] = {R.id.menuHelp, R.id.customHelp, R.id.boardHelp, R.id.settingsHelp, R.id.aboutHelp};

                    tabHost.setup();
                    for (int i = 0; i < titles.size(); i++) {
                        tabHost.addTab(tabHost.newTabSpec(titles.get(i)).setIndicator(titles
                                .get(i)).setContent(layouts[i]));
                    }
                    final TabWidget widget = tabHost.getTabWidget();
                    final View tabScroll = dialog.findViewById(R.id.tabScroll);
                    if (tabScroll == null) throw new NullPointerException("tabScroll is null somehow");
                    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String tabId) {
                            // Scrolls the tab strip toward the chosen tab. The target is the tab's
                            // left edge minus half its width, clamped to the strip's range.
                            // Duration in ms equals the distance in pixels: left 400 and width 200
                            // give 300, a range of 250 clamps that to 250, and starting from 100
                            // the scroll takes 150 ms.
                            View currTab = tabHost.getCurrentTabView();
                            View currContent = tabHost.getCurrentView();
                            int translation = currTab.getLeft() - currTab.getWidth() / 2;
                            // The help text returns to its top on every tab change.
                            dialog.findViewById(R.id.helpDialog).setScrollY(0);
                            int lastScroll = tabScroll.getScrollX();
                            // Setting a large scroll and reading it back gives the maximum the
                            // strip allows, then the old position is put back.
                            tabScroll.setScrollX(10000);
                            int maxScroll = tabScroll.getScrollX();
                            tabScroll.setScrollX(lastScroll);
                            if (translation < 0) translation = 0;
                            if (translation > maxScroll) translation = maxScroll;
                            int animTime = lastScroll - translation;
                            if (animTime < 0) animTime = -animTime;
                            // Links are rebuilt for the newly shown tab's content.
                            makeSpannableLinks(currContent, titles, tabHost);
                            ObjectAnimator animator = ObjectAnimator.ofInt(tabScroll, "scrollX", translation);
                            animator.setInterpolator(new AccelerateDecelerateInterpolator());
                            animator.setDuration(animTime);
                            animator.start();
                        }
                    });
                    for (int i = 0; i < widget.getChildCount(); i++) {
                        View v = widget.getChildAt(i);
                        TextView textView = (TextView) v.findViewById(android.R.id.title);
                        String textString = titles.get(i);
                        //code to make the title wrap if necessary
                        textString = textString.replace(' ', '\n');
                        v.setBackgroundResource(R.drawable.button_custom);
                        textView.setGravity(Gravity.CENTER);
                        textView.setText(textString);
                    }
                    switch (source) {
                        case constants.HELP_MENU_DIALOG:
                            tabHost.setCurrentTab(constants.MENU_HELP);
                            break;
                        case constants.HELP_BOARD_DIALOG:
                            tabHost.setCurrentTab(constants.BOARD_HELP);
                            // Help opened from the board pauses the timer. Dismissing it calls
                            // onResume, which restarts the timer through resumeTimer.
                            pauseTimer();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    onResume();
                                }
                            });
                            break;
                    }
                    final TextView aboutTv = (TextView) dialog.findViewById(R.id.aboutApp);
                    if (aboutTv != null) {
                        // The about tab lists one word count per letter set, then the dictionary
                        // size and letter size.
                        String stat = "";
                        String setArray[] = resources.getStringArray(R.array.set);

                        stat += "\n";
                        stat += resources.getString(R.string.wordsCount) + "\n";

                        for (String currSet : setArray) {
                            // The second character of each set name picks the language;
                            // unrecognised sets are left out.
                            switch (currSet.charAt(1)) {
                                case 'e':
                                    stat += "\n" + currSet + ": " + getNumWords(constants.GERMAN_LANG) + " " + resources.getString(R.string.wordsText);
                                    break;
                                case 't':
                                    stat += "\n" + currSet + ": " + getNumWords(constants.ITALIAN_LANG) + " " + resources.getString(R.string.wordsText);
                                    break;
                                case 'n':
                                    stat += "\n" + currSet + ": " + getNumWords(constants.ENGLISH_LANG) + " " + resources.getString(R.string.wordsText);
                                    break;
                                case 'p':
                                    stat += "\n" + currSet + ": " + getNumWords(constants.SPANISH_LANG) + " " + resources.getString(R.string.wordsText);
                                    break;
                                case 'r':
                                    stat += "\n" + currSet + ": " + getNumWords(constants.FRENCH_LANG) + " " + resources.getString(R.string.wordsText);
                                    break;
                            }
                        }
                        // Integer division, so 5500000 becomes 5 MB.
                        stat += "\n\n" + resources.getString(R.string.dictSize) + " " + getLetterCount() / (1024 * 1024) + " MB";
                        stat += "\n" + resources.getString(R.string.letterSize) + " " + getLetterSize() + " bytes\n";
                        ((TextView) dialog.findViewById(R.id.stats)).setText(stat);
                        aboutTv.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    final TextView valuesTv = (TextView) dialog.findViewById(R.id.wordsHelp);
                    if (valuesTv != null) {
                        String wordsValue = "";
                        int v;

                        // Values for lengths 2 to 9 get extra tab padding when below 10; lengths
                        // 10 to 16 follow. A newline starts each group of three, at 2, 5, 8, 11,
                        // 14 and 17.
                        for (v = 2; v < 10; v++) {
                            if ((v - 2) % 3 == 0) wordsValue += "\n";
                            wordsValue += "[\t" + v + "\t," + ((constants.def_wordValues[v] < 10) ? "\t\t" : "\t") + constants.def_wordValues[v] + "],";
                        }
                        for (; v < 17; v++) {
                            if ((v - 2) % 3 == 0) wordsValue += "\n";
                            wordsValue += "[" + v + "\t,\t" + constants.def_wordValues[v] + "],";
                        }
                        // The last entry is labelled "17+" and reads def_wordValues[17], so that
                        // array needs at least 18 entries.
                        if ((v - 2) % 3 == 0) wordsValue += "\n";
                        wordsValue += "[" + v + "+," + constants.def_wordValues[v] + "]";
                        valuesTv.setText(resources.getString(R.string.wordsHelpPrologue)
                                + wordsValue
                                + "\n" +
                                resources.getString(R.string.wordsHelpEpilogue)
                        );
                    }
                    // Links are also built for the tab shown at opening, not only after a tab
                    // change.
                    makeSpannableLinks(tabHost.getCurrentView(), titles, tabHost);
                }
                break;
            case constants.CREDITS_DIALOG:
                // Credits pause the timer, and dismissing the dialog resumes it through onResume.
                pauseTimer();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onResume();
                    }
                });
                ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(R.string.credits);
                TextView tv = (TextView) dialog.findViewById(R.id.dialogCredits);
                if (tv != null) {
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            case constants.PAUSE_DIALOG:
                // Dismissal sets paused to true and calls onPauseInternal, which then takes its
                // resume branch: it clears paused and restarts the timer. For a finished game it
                // returns early and paused stays true.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        staticDialog = null;
                        paused = true;
                        onPauseInternal(null);
                    }
                });
                dialog.findViewById(R.id.pauseDialogButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Darkens the screen behind the dialog almost fully while paused.
                dialog.getWindow().setDimAmount(0.9f);
                // Kept in a static field so a recreated activity can close it in onCreate.
                staticDialog = dialog;
                break;
        }
    }

    /**
     * Maps the help, credits and pause buttons to their dialogs; other ids do nothing.
     */
    public void openDialog(View v) {
        switch (v.getId()) {
            case R.id.help:
                openCustomizedDialog(constants.HELP_MENU_DIALOG);
                break;
            case R.id.credits:
                openCustomizedDialog(constants.CREDITS_DIALOG);
                break;
            case R.id.pause:
                openCustomizedDialog(constants.PAUSE_DIALOG);
                break;
        }
    }

    public void onDonationClick(View view) {
        // Opens the address from a string resource in a viewer activity. The view is not read, so
        // the menu calls this with null.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.paypal))));
    }

    public void onVoteClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.votePage))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_game_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until a board is ready, every item shows a toast and falls back to default handling.
        synchronized (VarsLock) {
            if (!boardInited) {
                Toast.makeText(getBaseContext(), resources.getString(R.string.disabled), Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
        }
        switch (item.getItemId()) {
            case R.id.action_settings:
                scenes.newScene(constants.SETTINGS_VIEW);
                return true;
            case R.id.action_copy:
                // Copies the code field's text to the clipboard under the label "code".
                CharSequence data = ((EditText) findViewById(R.id.code)).getText();
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("code", data));
                Toast.makeText(getBaseContext(),
                        resources.getString(R.string.code) + " " + data + " " + resources.getString(R.string.copy),
                        Toast.LENGTH_SHORT
                ).show();
                return true;
            case R.id.action_paste:
                if (((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip() != null) {
                    // Only the first clip item is read. Missing or empty text gives the no-code
                    // toast instead of replacing the code.
                    data = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText();
                    if (data != null && !data.toString().equals("")) {
                        Toast.makeText(getBaseContext(),
                                resources.getString(R.string.code) + " " + data + " " + resources.getString(R.string.paste),
                                Toast.LENGTH_SHORT
                        ).show();
                        ((EditText) findViewById(R.id.code)).setText(data);
                        return true;
                    }
                }
                Toast.makeText(getBaseContext(),
                        resources.getString(R.string.noCode),
                        Toast.LENGTH_SHORT
                ).show();
                return true;
            case R.id.action_help:
                openCustomizedDialog(constants.HELP_BOARD_DIALOG);
                return true;
            case R.id.action_credits:
                openCustomizedDialog(constants.CREDITS_DIALOG);
                return true;
            case R.id.action_donations:
                onDonationClick(null);
                return true;
            case R.id.action_vote:
                onVoteClick(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the pause state of a running game and does nothing once the game is finished.
     * Resuming only restarts the timer. Pausing saves the time left, opens the dialog for the
     * given view and sets paused.
     */
    public void onPauseInternal(View v) {
        synchronized (NewGameEvent) {
            if (mFinished) {
                return;
            }
        }
        if (paused) {
            paused = false;
            resumeTimer();
        } else {
            pauseTimer();
            openDialog(v);
            paused = true;
        }
    }

    /**
     * Stores the time left in settings before cancelling, so resumeTimer can continue from it.
     */
    protected void pauseTimer() {
        if (mTimer != null) {
            settings.mRemainingTime = mTimer.getRemainingTime();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Only one timer exists at a time: a new one is made only when none exists, the timer is
     * active and the game is not paused. It counts down from settings.mRemainingTime within the
     * full game time.
     */
    protected void resumeTimer() {
        if (mTimer == null && timerActive && !paused) {
            mTimer = new MyCountDownTimer(this, settings.mGameTime, settings.mRemainingTime, constants.UPDATE_INTERVAL,
                    constants.SHOW_TIMER_TIME | constants.SHOW_TIMER_HG);
            mTimer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown stops while the activity is in the background, keeping its remaining time.
        pauseTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the countdown if resumeTimer's conditions allow.
        resumeTimer();
    }

    /**
     * The game ends with its activity, so its word checker thread stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mNewGame is set along with mFinished so the checker also skips its end-of-game summary
        // and its check-after loop.
        synchronized (NewGameEvent) {
            mFinished = true;
            mNewGame = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int wordsFound = words.size();
        // Only the word strings are saved; values are recomputed on restore.
        if (wordsFound > 0) {
            ArrayList<String> l = new ArrayList<String>(wordsFound);
            for (int i = 0; i < wordsFound; i++) {
                l.add(words.get(i).word);
            }
            outState.putStringArrayList("words", l);
        }
        outState.putIntArray("scenes", scenes.scenes);
        outState.putInt("index", scenes.currIdx);
        // Board, sizes, letter set, style, seed and pause state are saved with the keys that
        // onCreate reads back.
        outState.putString("board", board);
        outState.putInt("X", settings.XSize);
        outState.putInt("Y", settings.YSize);
        outState.putInt("minWord", settings.minWord);
        outState.putChar("set", settings.set);
        outState.putChar("style", settings.style);
        outState.putBoolean("onMenu", settings.showMenu);
        outState.putInt("seed", settings.seed);
        outState.putBoolean("pause", paused);
        // The saved time is settings.mRemainingTime, the value last stored there, for example by
        // pauseTimer.
        outState.putLong("timer", settings.mRemainingTime);
        // The timer is cancelled and dropped after saving.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes to the previous scene. Default back handling runs only when backScene
        // returns true.
        if (scenes.backScene()) {
            super.onBackPressed();
        }
    }
}
