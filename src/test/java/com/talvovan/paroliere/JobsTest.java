/*
 * Each test starts the app through GameDriver and works one feature as a user would, using menu
 * taps, spinner choices, traced words, dialog buttons and options-menu items, then checks what the
 * screen shows. It also checks the static fields of settings and the app's timer. The tests rely
 * on GameDriver's waits: newGame returns once the board takes words, play once the list shows the
 * word, and flash once the background changes colour. Static fields of settings carry over between
 * activities, so a test that compares them across a restart writes different values first.
 */
package com.talvovan.paroliere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;


/** One test a job of the app (shared/JOBS.md), each started from GameScreen as a user starts it. */
public class JobsTest extends GameDriver {

    /**
     * Lets the main looper run after the selection, so any work the spinner posts is done before
     * the next step reads the scene or the settings.
     */
    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        idle();
    }

    @Test
    public void startShowsSplashThenMenu() throws Exception {
        // The activity is built without start(), so the splash stays up and its length can be
        // measured from here.
        activity = Robolectric.buildActivity(GameScreen.class).setup().get();
        assertNotNull(activity.findViewById(R.id.imageViewStart));
        long shown = System.currentTimeMillis();
        waitFor(() -> activity.findViewById(R.id.game_choice) != null);
        // waitFor polls in real time, 25 ms at a time, so this wall-clock gap shows the menu scene
        // came no sooner than 5 s after the splash was shown.
        assertTrue(System.currentTimeMillis() - shown >= 5000);
        GridView title = (GridView) view(R.id.titleGame);
        // The title grid holds one cell per letter: 9 for "PAROLIERE", with 'P' first.
        assertEquals("PAROLIERE".length(), title.getAdapter().getCount());
        assertEquals('P', title.getAdapter().getItem(0));
    }

    @Test
    public void menuStartsGamesOfEachSize() throws Exception {
        start();
        newGame(R.id.new55);
        assertEquals(25, dice().length);
        assertEquals(5, board().getNumColumns());
        // The label ends with the minimum word length, 4 for the 5×5 game from the menu.
        assertTrue(text(R.id.min).endsWith(" 4"));
        assertEquals(View.VISIBLE, view(R.id.engFlag).getVisibility());
        assertEquals(View.GONE, view(R.id.thirdRow).getVisibility());
    }

    @Test
    public void timedGameListsNewWordsOnceWithTheirScore() throws Exception {
        start();
        newGame(R.id.new44);
        assertEquals(16, dice().length);
        // A running game sets the keep-screen-on bit in the window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        String word = wordOnBoard(3, 8);
        play(word);
        // def_wordValues is indexed by word length, so a single listed word of length n shows
        // def_wordValues[n] in the values column.
        assertEquals(String.valueOf(constants.def_wordValues[word.length()]), text(R.id.values));
        // Tracing the same word again flashes grey and a made-up word flashes red; neither adds a
        // line, so the list still holds the word once.
        assertEquals(0xFFC0C0C0, flash(path(word)));
        assertEquals(0xFFFF0000, flash(madeUpWord()));
        assertEquals(listed(word), text(R.id.words));

        // The app's clock runs 65 s ahead. The timer label is mm:ss of the remaining time, e.g.
        // 114500 ms gives "01:54".
        idleFor(65);
        long left = activity.mTimer.getRemainingTime();
        assertEquals(String.format("%02d:%02d", left / 60000, left / 1000 % 60), text(R.id.timer));
        // 180 s less the 65 s run ahead leaves at most 115 s; the lower bound allows the time the
        // game had already run.
        assertTrue(left > 114000 && left <= 115000);
        assertNotNull(((ImageView) view(R.id.sand)).getDrawable());
    }

    @Test
    public void endOfTimedGameTotalsSortsAndStopsTouches() throws Exception {
        start();
        newGame(R.id.new55);
        // wordOnBoard walks the sorted list, so each call gives the first fitting word; the two
        // length ranges keep the two words apart.
        String shortWord = wordOnBoard(4, 4), longWord = wordOnBoard(5, 8);
        play(longWord);
        play(shortWord);
        // 181 s runs past the end of the 3-minute game.
        idleFor(181);
        // At the end the list gains a Total line and the board loses its touch listener.
        waitFor(() -> text(R.id.words).contains("Total") && shadowOf(board()).getOnTouchListener() == null);
        assertEquals("00:00", text(R.id.timer));
        int total = constants.def_wordValues[shortWord.length()] + constants.def_wordValues[longWord.length()];
        // The values column ends with the sum of both scores on its own line.
        assertTrue(text(R.id.values).endsWith("\n" + total + "\n"));

        // Tapping the values column sorts the list by score; a second tap reverses the order.
        click(R.id.values);
        assertTrue(text(R.id.words).startsWith(listed(shortWord) + "\n" + listed(longWord) + "\n"));
        click(R.id.values);
        assertTrue(text(R.id.words).startsWith(listed(longWord) + "\n" + listed(shortWord) + "\n"));
        String first = shortWord.compareTo(longWord) < 0 ? shortWord : longWord;
        // Tapping the words column sorts alphabetically; the second tap reverses it, so the first
        // word in alphabetical order ends up last, just above the "___" rule line.
        click(R.id.words);
        assertTrue(text(R.id.words).startsWith(listed(first) + "\n"));
        click(R.id.words);
        assertTrue(text(R.id.words).contains("\n" + listed(first) + "\n___"));
    }

    @Test
    public void untimedGameShowsRunningTotal() throws Exception {
        start();
        click(R.id.newCustom);
        // The spinner must have its views and its stored selection, position 6, before the test
        // changes it, or the later load of the custom scene could override the choice.
        waitFor(() -> ((Spinner) view(R.id.timeSpinner)).getChildAt(0) != null);
        waitFor(() -> ((Spinner) view(R.id.timeSpinner)).getSelectedItemPosition() == 6);
        // Position 0 of the time spinner is the untimed game, as settings.noTime below shows.
        select(R.id.timeSpinner, 0);
        newGame(R.id.newGameFromCustom);
        assertTrue(settings.noTime);
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // In an untimed game the pause button is gone and the timer is fully transparent.
        assertEquals(0f, view(R.id.timer).getAlpha(), 0f);
        String word = wordOnBoard(3, 8);
        play(word);
        // Untimed, the rule line and "Total:" follow the first word straight away, not only at the
        // end.
        assertEquals(listed(word) + "\n___________\n\nTotal:\n", text(R.id.words));
        assertTrue(text(R.id.values).endsWith("\n" + constants.def_wordValues[word.length()] + "\n"));
        // 700 s passes with no end of game: the word stays and the board still takes touches.
        idleFor(700);
        assertTrue(text(R.id.words).startsWith(listed(word)));
        assertNotNull(shadowOf(board()).getOnTouchListener());
    }

    @Test
    public void pauseStopsTimerUntilDialogCloses() throws Exception {
        start();
        newGame(R.id.new44);
        idleFor(10);
        click(R.id.pause);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While paused there is no timer object; the remaining time is kept in
        // settings.mRemainingTime and does not change over the 60 s below.
        assertNull(activity.mTimer);
        long left = settings.mRemainingTime;
        idleFor(60);
        assertEquals(left, settings.mRemainingTime);
        dialog.findViewById(R.id.pauseDialogButton).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNotNull(activity.mTimer);
        idleFor(5);
        // After the dialog closes a new timer runs. After 5 s it has lost less than 6 s, so the 60
        // s spent paused were not counted.
        assertTrue(activity.mTimer.getRemainingTime() < left && activity.mTimer.getRemainingTime() > left - 6000);
    }

    @Test
    public void boardCodeRebuildsBoardAndReplayRepeatsIt() throws Exception {
        start();
        newGame(R.id.new44);
        String code = text(R.id.code);
        String[] dice = dice();
        newGame(R.id.newGame);
        // Each new game gets a fresh code; typing an old code before newGame rebuilds that same
        // board, and replay repeats it.
        assertNotEquals(code, text(R.id.code));
        ((EditText) view(R.id.code)).setText(code);
        newGame(R.id.newGame);
        assertEquals(code, text(R.id.code));
        assertArrayEquals(dice, dice());
        newGame(R.id.replay);
        assertEquals(code, text(R.id.code));
        assertArrayEquals(dice, dice());

        ((EditText) view(R.id.code)).setText("NOT-A-CODE");
        newGame(R.id.newGame);
        // A code the app cannot read gives the "illegal" toast and a fresh 4×4 game with a new
        // code.
        assertEquals(activity.getString(R.string.illegal), ShadowToast.getTextOfLatestToast());
        assertNotEquals(code, text(R.id.code));
        assertEquals(16, dice().length);
    }

    @Test
    public void customGameUsesTheChosenSettings() throws Exception {
        start();
        click(R.id.newCustom);
        waitFor(() -> ((Spinner) view(R.id.timeSpinner)).getSelectedItemPosition() == 6);
        select(R.id.xSpinner, 0);
        select(R.id.ySpinner, 3);
        select(R.id.lengthSpinner, 0);
        select(R.id.timeSpinner, 2);
        // These five choices together give 3 rows of 6 dice, a minimum length of 2, a 60 s game
        // and set 'l'.
        select(R.id.setSpinner, 5);
        ((CheckBox) view(R.id.altLang1)).setChecked(true);
        // The alphabet set has no language: choosing it clears the check boxes.
        assertEquals(1, activity.getSharedPreferences("custom_prefs", Context.MODE_PRIVATE).getInt("langCheck", 0));
        newGame(R.id.newGameFromCustom);
        assertEquals(18, dice().length);
        assertEquals(6, board().getNumColumns());
        assertTrue(text(R.id.min).endsWith(" 2"));
        assertEquals(View.VISIBLE, view(R.id.itaFlag).getVisibility());
        assertEquals(View.GONE, view(R.id.engFlag).getVisibility());
        assertEquals(View.GONE, view(R.id.secondRow).getVisibility());
        assertEquals(60000, settings.mGameTime);
        assertEquals('l', settings.set);
        // Back leaves the game for the custom scene, where the time spinner still holds position
        // 2.
        activity.onBackPressed();
        waitFor(() -> ((Spinner) view(R.id.timeSpinner)).getSelectedItemPosition() == 2);
        // Reset restores 5 columns, "3:00" and the first language box.
        click(R.id.resetCustom);
        assertEquals("5", ((Spinner) view(R.id.xSpinner)).getSelectedItem());
        assertEquals("3:00", ((Spinner) view(R.id.timeSpinner)).getSelectedItem());
        assertTrue(((CheckBox) view(R.id.altLang0)).isChecked());
    }

    @Test
    public void settingsAreSavedAndReadBackAtStart() throws Exception {
        start();
        click(R.id.changeSettings);
        waitFor(() -> activity.findViewById(R.id.game_settings) != null);
        click(R.id.zoom);
        // Reset turns zoom back on, so the later click on zoom turns it off and it is left out of
        // the saved visual feedback.
        click(R.id.resetGeneral);
        assertTrue(((CheckBox) view(R.id.zoom)).isChecked());
        click(R.id.sound);
        click(R.id.checkAfter);
        click(R.id.zoom);
        click(R.id.letterOrientation);
        select(R.id.layoutSpinner, 1);
        select(R.id.uiSpinner, 2);
        click(R.id.goBack);
        waitFor(() -> activity.findViewById(R.id.game_settings) == null);
        newGame(R.id.new44);
        int turned = 0;
        for (int i = 0; i < 16; i++) {
            TextView letter = (TextView) board().getChildAt(i).findViewById(R.id.dieLetter);
            // Letters turn only in steps of 90 degrees, and at least one is turned. N, W and Z are
            // underlined.
            assertEquals(0, letter.getRotation() % 90, 0);
            if (letter.getRotation() != 0) turned++;
            if ("NWZ".contains(dice()[i])) assertTrue((letter.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        }
        assertTrue(turned > 0);
        // The static fields are overwritten, so the values the new activity reads must come from
        // the saved settings.
        settings.sound = true;
        settings.checkAfter = false;
        settings.visualFeedback = constants.FB_ALL;

        GameScreen again = Robolectric.buildActivity(GameScreen.class).setup().get();
        assertFalse(settings.sound);
        assertTrue(settings.checkAfter);
        assertEquals(constants.FB_ALL & ~constants.FB_ZOOM, settings.visualFeedback);
        // Layout position 1 gives landscape, and UI position 2 gives language 't', whose strings
        // are Italian.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
        assertEquals('t', settings.currLang);
        assertEquals("Totale", again.getString(R.string.total));
    }

    @Test
    public void optionsMenuCopiesPastesAndOpensPages() throws Exception {
        start();
        // No idle after the click, so the board is still being made: copy is refused with the
        // "disabled" toast.
        view(R.id.new44).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        assertEquals(activity.getString(R.string.disabled), ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.boardInited);

        // Pasting with an empty clipboard, or with a URI clip that has no code text, gives the
        // "noCode" toast. The reset ensures the second toast is a new one.
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        assertEquals(activity.getString(R.string.noCode), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://example.org")));
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        assertEquals(activity.getString(R.string.noCode), ShadowToast.getTextOfLatestToast());
        String code = text(R.id.code);
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        // Copy puts the code field's text on the clipboard, and paste writes it back into the
        // emptied field.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((EditText) view(R.id.code)).setText("");
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        assertEquals(code, text(R.id.code));

        shadowOf(activity).clickMenuItem(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        // From a game, help opens on tab 2 and drops the timer until the dialog is dismissed;
        // credits drops it too.
        assertEquals(2, ((TabHost) help.findViewById(R.id.tabhost)).getCurrentTab());
        assertNull(activity.mTimer);
        help.dismiss();
        idle();
        assertNotNull(activity.mTimer);
        shadowOf(activity).clickMenuItem(R.id.action_credits);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialogCredits));
        assertNull(activity.mTimer);

        shadowOf(activity).clickMenuItem(R.id.action_donations);
        // Donations and vote each start an ACTION_VIEW intent for a page.
        Intent donation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donation.getAction());
        assertEquals(activity.getString(R.string.paypal), donation.getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_vote);
        assertEquals("market://details?id=com.talvovan.paroliere", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitFor(() -> activity.findViewById(R.id.game_settings) != null);
    }

    @Test
    public void helpDialogLinksTabsAndCountsWords() throws Exception {
        start();
        click(R.id.help);
        Dialog help = ShadowDialog.getLatestDialog();
        TabHost tabs = (TabHost) help.findViewById(R.id.tabhost);
        // The dialog has 5 tabs. The menu text has 4 links, and the last one switches to tab 4.
        assertEquals(5, tabs.getTabWidget().getChildCount());
        TextView menuText = (TextView) help.findViewById(R.id.linkableTextNormal1);
        Spannable spans = (Spannable) menuText.getText();
        ClickableSpan[] links = spans.getSpans(0, spans.length(), ClickableSpan.class);
        assertEquals(4, links.length);
        links[links.length - 1].onClick(menuText);
        assertEquals(4, tabs.getCurrentTab());
        String stats = ((TextView) help.findViewById(R.id.stats)).getText().toString();
        // Each entry of the set array except "Alphabet" must have a non-zero word count line in
        // the stats text.
        for (String language : activity.getResources().getStringArray(R.array.set))
            if (!language.equals("Alphabet"))
                assertTrue(stats, stats.matches("(?s).*\n" + language + ": [1-9][0-9]* words.*"));
        assertTrue(stats, stats.matches("(?s).*Dictionary size: [1-9][0-9]* MB\nSize of a letter: 1 bytes.*"));
        tabs.setCurrentTab(2);
        assertTrue(((TextView) help.findViewById(R.id.wordsHelp)).getText().toString().contains("[17+,100]"));
    }

    @Test
    public void creditsDialogShowsLinks() throws Exception {
        start();
        click(R.id.credits);
        Dialog credits = ShadowDialog.getLatestDialog();
        // The credits dialog uses the shared dialog layout, with its title and a text holding at
        // least one web link.
        assertEquals(activity.getString(R.string.credits), ((TextView) credits.findViewById(R.id.dialogTitle)).getText().toString());
        TextView text = (TextView) credits.findViewById(R.id.dialogCredits);
        assertTrue(((Spannable) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
    }

    @Test
    public void backReturnsThroughScenesAndLeavesFromMenu() throws Exception {
        start();
        newGame(R.id.new44);
        // No idle, so the board is still being made and back is refused with the "disabled" toast.
        view(R.id.newGame).performClick();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.disabled), ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.boardInited);
        waitForChecker();
        // Once the board is ready, back returns to the menu. From the custom scene back also
        // returns to the menu, and back from the menu finishes the activity.
        click(R.id.back);
        waitFor(() -> activity.findViewById(R.id.game_screen) == null);
        assertNotNull(activity.findViewById(R.id.game_choice));
        click(R.id.newCustom);
        waitFor(() -> activity.findViewById(R.id.game_choice) == null);
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.game_custom) == null);
        assertNotNull(activity.findViewById(R.id.game_choice));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsWordsBoardAndScene() throws Exception {
        start();
        newGame(R.id.new44);
        String word = wordOnBoard(3, 8);
        play(word);
        String[] dice = dice();
        String code = text(R.id.code);
        click(R.id.pause);
        // The old word-checker thread is read by reflection so the test can wait for it to end
        // after the restart.
        Field checkerField = GameScreen.class.getDeclaredField("mWordCheckerThread");
        checkerField.setAccessible(true);
        Thread oldChecker = (Thread) checkerField.get(activity);
        RuntimeEnvironment.setQualifiers("+land");
        // Landscape qualifiers, then recreate: the new activity rebuilds the same board, code and
        // word list and stays paused, with the dialog shown and no timer until its button is
        // tapped.
        activity = controller.recreate().get();
        waitFor(() -> !oldChecker.isAlive());
        waitFor(() -> activity.boardInited);
        assertArrayEquals(dice, dice());
        assertEquals(code, text(R.id.code));
        waitFor(() -> text(R.id.words).equals(listed(word)));
        assertTrue(activity.paused);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.mTimer);
        ShadowDialog.getLatestDialog().findViewById(R.id.pauseDialogButton).performClick();
        idle();
        assertNotNull(activity.mTimer);
    }
}
