package com.talvovan.paroliere;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** Drives GameScreen as a user does: taps, drags over the dice, waits while the app's threads work. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameDriver {
    private static Set<String> englishWords;
    private static boolean warmedUp;
    protected ActivityController<GameScreen> controller;
    protected GameScreen activity;

    @Before
    public void registerBell() {
        // The host's part: a device has the sound, Robolectric's MediaPlayer must be told of it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talvovan.paroliere/" + R.raw.bell),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * A splash thread changes the scene, and the static flag that other splash threads read, up to
     * 5 s after its board is made: it ends within its own test.
     */
    @After
    public void letSplashThreadsEnd() throws InterruptedException {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(GameDriver::isSplashThread));
    }

    private static boolean isSplashThread(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (!frame.getClassName().startsWith(GameScreen.class.getName() + "$")) continue;
            try {
                Method creator = Class.forName(frame.getClassName(), false, GameScreen.class.getClassLoader()).getEnclosingMethod();
                if (creator != null && creator.getName().equals("onCreate")) return true;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app's clock ahead, as time passing on a device. */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the main looper run while the app's own threads wait in real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Starts the app and taps the splash once the first board is made: the menu opens. */
    protected void start() throws InterruptedException {
        controller = Robolectric.buildActivity(GameScreen.class).setup();
        activity = controller.get();
        waitFor(() -> activity.board != null);
        click(R.id.imageViewStart);
        waitFor(() -> activity.findViewById(R.id.imageViewStart) == null);
        if (!warmedUp) {
            // The word checker gives up if the UI thread does not answer within 500 ms, and the
            // first board of the JVM takes about that long to lay out: lay one out first.
            warmedUp = true;
            click(R.id.new44);
            waitFor(() -> activity.boardInited && shadowOf(board()).getOnTouchListener() != null);
            click(R.id.back);
            waitFor(() -> activity.findViewById(R.id.game_screen) == null);
        }
    }

    protected View view(int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        return v;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Taps a new-game button and waits until the board is shown and taking words. */
    protected void newGame(int id) throws InterruptedException {
        View.OnTouchListener old = activity.findViewById(R.id.gameBoard) == null ? null : shadowOf(board()).getOnTouchListener();
        click(id);
        waitFor(() -> activity.boardInited && activity.findViewById(R.id.gameBoard).getVisibility() == View.VISIBLE);
        waitFor(() -> board().getChildCount() == board().getAdapter().getCount()
                && shadowOf(board()).getOnTouchListener() != null && shadowOf(board()).getOnTouchListener() != old);
        waitForChecker();
    }

    /** The word checker is ready once it watches the list's scrolling. */
    protected void waitForChecker() throws InterruptedException {
        waitFor(() -> shadowOf(view(R.id.scrolltext)).getOnTouchListener() != null);
    }

    protected GridView board() {
        return (GridView) view(R.id.gameBoard);
    }

    /** The dice as the player reads them, "QU" for the Qu die. */
    protected String[] dice() {
        String[] dice = new String[board().getAdapter().getCount()];
        for (int i = 0; i < dice.length; i++) {
            char c = board().getAdapter().getItem(i).toString().charAt(0);
            dice[i] = c == 'Q' ? "QU" : String.valueOf(c);
        }
        return dice;
    }

    /** The dice that spell word, each adjacent to the one before and none taken twice, or null. */
    protected int[] path(String word) {
        String[] dice = dice();
        for (int i = 0; i < dice.length; i++) {
            int[] p = extend(dice, word.toUpperCase(), new int[0], i);
            if (p != null) return p;
        }
        return null;
    }

    private int[] extend(String[] dice, String rest, int[] taken, int die) {
        int cols = board().getNumColumns();
        if (!rest.startsWith(dice[die])) return null;
        for (int t : taken) if (t == die) return null;
        if (taken.length > 0) {
            int last = taken[taken.length - 1];
            if (Math.abs(last / cols - die / cols) > 1 || Math.abs(last % cols - die % cols) > 1) return null;
        }
        int[] p = Arrays.copyOf(taken, taken.length + 1);
        p[taken.length] = die;
        if (rest.length() == dice[die].length()) return p;
        for (int next = 0; next < dice.length; next++) {
            int[] found = extend(dice, rest.substring(dice[die].length()), p, next);
            if (found != null) return found;
        }
        return null;
    }

    /** The English word list of the assets, folded as the app folds it: lowercase, accents dropped. */
    private Set<String> englishWords() throws Exception {
        if (englishWords == null) {
            englishWords = new TreeSet<>();
            BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("english.txt"), "UTF-8"));
            for (String w; (w = in.readLine()) != null; ) {
                w = Normalizer.normalize(w.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                if (w.matches("[a-z]+")) englishWords.add(w);
            }
        }
        return englishWords;
    }

    /** A word of the English list, of minLength to maxLength letters, that can be traced on the board. */
    protected String wordOnBoard(int minLength, int maxLength, String... not) throws Exception {
        for (String w : englishWords())
            if (w.length() >= minLength && w.length() <= maxLength && !Arrays.asList(not).contains(w) && path(w) != null)
                return w;
        throw new AssertionError("no word on the board");
    }

    /** Three dice in a row that spell no word of the English list. */
    protected int[] madeUpWord() throws Exception {
        String[] d = dice();
        for (int i = 0; i + 2 < d.length; i++)
            if (i % board().getNumColumns() + 2 < board().getNumColumns()
                    && !englishWords().contains((d[i] + d[i + 1] + d[i + 2]).toLowerCase())) return new int[]{i, i + 1, i + 2};
        throw new AssertionError("every row spells words");
    }

    /** Drags a finger over the dice and lifts it. */
    protected void trace(int... dice) {
        for (int i = 0; i <= dice.length; i++) touch(i == 0 ? MotionEvent.ACTION_DOWN : i == dice.length
                ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, dice[Math.min(i, dice.length - 1)]);
    }

    private int background() {
        Drawable d = view(R.id.gameBackground).getBackground();
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    /** Traces the dice and runs the main looper a task at a time until the board flashes: its colour. */
    protected int flash(int... dice) throws InterruptedException {
        // The last flash fades out in 400 ms of the app's clock.
        if (background() != 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> background() == 0);
        trace(dice);
        for (int i = 0; i < 400; i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (background() != 0) return background();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no flash");
    }

    protected void touch(int action, int die) {
        View cell = board().getChildAt(die);
        board().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
    }

    /** Traces the word and waits until the list shows it. */
    protected void play(String word) throws InterruptedException {
        trace(path(word));
        waitFor(() -> text(R.id.words).contains(listed(word)));
    }

    /** The word as the list shows it. */
    static String listed(String word) {
        return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
