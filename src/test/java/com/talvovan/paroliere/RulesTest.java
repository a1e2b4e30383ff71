/*
 * These tests check the rules under the jobs: how a board code is clamped to a legal game, how
 * initTable and checkWord answer when called directly on an activity that was never set up, and
 * how a drag over the dice keeps only adjacent new dice. They also check that a game started with
 * the check-after setting still judges words after time runs out but no longer lists them. The
 * board code packs seed, time, minimum length, rows and columns into one base-36 number.
 */
package com.talvovan.paroliere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** The rules that the jobs rest on. */
public class RulesTest extends GameDriver {

    @Test
    public void boardCodeIsClampedToALegalGame() throws Exception {
        start();
        newGame(R.id.new44);
        // seed offset 5, 999 s, minimum length 1, 1 row of 2 dice
        ((EditText) view(R.id.code)).setText(Long.toString(5L * 1690000 + 999 * 1690 + 169 + 13 + 2, 36));
        // Clamping: 999 s becomes 600 s (600000 ms), minimum length 1 becomes 2, and 1 row of 2
        // becomes 3 by 3, i.e. 9 dice. The rewritten code packs the clamped values: 5·1690000 +
        // 600·1690 + 2·169 + 3·13 + 3.
        newGame(R.id.newGame);
        assertEquals(9, dice().length);
        assertEquals(3, board().getNumColumns());
        assertTrue(text(R.id.min).endsWith(" 2"));
        assertEquals(600000, settings.mGameTime);
        assertEquals(constants.TIME_CONSTANT + 5, activity.getRandSeed());
        assertEquals(Long.toString(5L * 1690000 + 600 * 1690 + 2 * 169 + 3 * 13 + 3, 36).toUpperCase(), text(R.id.code));
    }

    @Test
    public void wordCheckAnswersNewRepeatedOrMissing() {
        // Built but not set up: no scene and no threads, so initTable and checkWord run on the
        // test thread.
        GameScreen game = Robolectric.buildActivity(GameScreen.class).get();
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        long seed = constants.TIME_CONSTANT + 42;
        String board = game.initTable(3, 4, 4, 'n', 'P', '+', seed, assets);
        // Three groups of four lowercase letters, each followed by '+'. The same seed gives the
        // same board, whether 'n' or 'N' is passed.
        assertTrue(board, board.matches("([a-z]{4}\\+){3}"));
        assertEquals(board, game.initTable(3, 4, 4, 'N', 'P', '+', seed, assets));
        assertEquals(seed, game.getRandSeed());

        assertEquals(constants.WORD_EXISTING, game.checkWord("house", constants.ENGLISH_LANG));
        assertEquals(constants.WORD_REPEATED, game.checkWord("house", constants.ENGLISH_LANG));
        // With a length argument of 4, the three-letter "cat" is missing, while after the call
        // below with 2, "at" is found.
        assertEquals(constants.WORD_MISSING, game.checkWord("cat", constants.ENGLISH_LANG));
        assertEquals(constants.WORD_MISSING, game.checkWord("gatto", constants.ENGLISH_LANG));
        // Language bits combine by OR. Words are written unaccented and still found in French,
        // German and Spanish.
        assertEquals(constants.WORD_EXISTING, game.checkWord("gatto", constants.ENGLISH_LANG | constants.ITALIAN_LANG));
        assertEquals(constants.WORD_EXISTING, game.checkWord("etre", constants.FRENCH_LANG));
        assertEquals(constants.WORD_EXISTING, game.checkWord("strasse", constants.GERMAN_LANG));
        assertEquals(constants.WORD_EXISTING, game.checkWord("nino", constants.SPANISH_LANG));
        assertEquals(constants.WORD_MISSING, game.checkWord("xqzvwk", 31));

        game.initTable(3, 4, 2, 'l', 'P', '+', 0, assets);
        long fresh = game.getRandSeed();
        // Seed 0 makes the table pick a fresh seed no lower than TIME_CONSTANT, different on each
        // call. The new table also clears the found words, so "house" counts as new again.
        assertTrue(fresh >= constants.TIME_CONSTANT);
        assertEquals(constants.WORD_EXISTING, game.checkWord("house", constants.ENGLISH_LANG));
        assertEquals(constants.WORD_EXISTING, game.checkWord("at", constants.ENGLISH_LANG));
        game.initTable(3, 4, 2, 'l', 'P', '+', 0, assets);
        assertNotEquals(fresh, game.getRandSeed());
    }

    @Test
    public void traceTakesOnlyAdjacentNewDiceAndStepsBack() throws Exception {
        start();
        newGame(R.id.new44);
        String word = wordOnBoard(3, 8);
        int[] p = path(word);
        int far = -1, beside = -1;
        // In a 4×4 grid every row has a row two or more away, so far is always set; beside is a
        // die next to p[1] that is not on the path.
        for (int d = 0; d < 16; d++) {
            if (Math.abs(d / 4 - p[0] / 4) > 1) far = d;
            boolean inPath = false;
            for (int t : p) inPath |= t == d;
            if (!inPath && Math.abs(d / 4 - p[1] / 4) <= 1 && Math.abs(d % 4 - p[1] % 4) <= 1) beside = d;
        }
        // The far die is not adjacent and is ignored. Moving onto beside and back to p[1] steps
        // back. Each return to p[0], which is already taken, is ignored, so only the word is
        // listed.
        touch(MotionEvent.ACTION_DOWN, p[0]);
        touch(MotionEvent.ACTION_MOVE, far);
        touch(MotionEvent.ACTION_MOVE, p[1]);
        touch(MotionEvent.ACTION_MOVE, beside);
        touch(MotionEvent.ACTION_MOVE, p[1]);
        for (int i = 2; i < p.length; i++) {
            touch(MotionEvent.ACTION_MOVE, p[i]);
            touch(MotionEvent.ACTION_MOVE, p[0]);
        }
        touch(MotionEvent.ACTION_UP, p[p.length - 1]);
        waitFor(() -> text(R.id.words).contains(listed(word)));
        assertEquals(listed(word), text(R.id.words));
    }

    @Test
    public void checkAfterKeepsCheckingWithoutScoring() throws Exception {
        start();
        click(R.id.changeSettings);
        waitFor(() -> activity.findViewById(R.id.game_choice) == null);
        click(R.id.checkAfter);
        click(R.id.goBack);
        waitFor(() -> activity.findViewById(R.id.game_settings) == null);
        newGame(R.id.new44);
        idleFor(181);
        waitFor(() -> text(R.id.words).contains("Total"));
        String word = wordOnBoard(3, 8);
        // After the check-after game ends, a real word still flashes green and a made-up one red,
        // but neither is listed.
        assertEquals(0xFF00FF00, flash(path(word)));
        assertEquals(0xFFFF0000, flash(madeUpWord()));
        assertFalse(text(R.id.words).contains(listed(word)));
    }
}
