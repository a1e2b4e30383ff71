package com.talvovan.paroliere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /** Lets the main looper run while the app's own threads wait in real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Test
    public void splashTapOpensMenuOnceBoardIsMade() throws Exception {
        GameScreen activity = Robolectric.buildActivity(GameScreen.class).setup().get();
        View splash = activity.findViewById(R.id.imageViewStart);
        waitFor(() -> activity.board != null);
        splash.performClick();
        waitFor(() -> activity.findViewById(R.id.imageViewStart) == null);
        assertNotNull(activity.findViewById(R.id.game_choice));
        assertEquals("PAROLIERE".length(), ((GridView) activity.findViewById(R.id.titleGame)).getAdapter().getCount());
    }
}
