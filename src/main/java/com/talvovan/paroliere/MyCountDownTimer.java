/*
 * Counts down a game and shows the remaining time as an hourglass drawn on a bitmap, as mm:ss
 * text, or both, depending on flag bits in the visual timer mode. The constructor starts a
 * background thread that waits for the hourglass view to be laid out, sizes the sand bitmap, sets
 * started and then fires one tick so the first frame appears. Each onTick redraws the top and
 * bottom sand from the share of time left, and onFinish draws the full bottom pile, shows 00:00
 * and can ring a bell. The game's mFinished flag is changed under the game's NewGameEvent lock.
 */
package com.talvovan.paroliere;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

public class MyCountDownTimer extends CountDownTimer {

    private GameScreen gameContext=null;
    /**
     * x and toX are both set to the bitmap's horizontal middle, so every sand line is vertical.
     */
    private float x,toX;
    private float toY, lowY,highY;
    private float upperBarLength;
    private float lineSize;
    private Canvas sand=null;
    /**
     * Full game length used as the denominator for the sand share; the countdown itself may start
     * lower, from initialValue.
     */
    private long initialTime = 1000; //initial time
    private int timerMethod = constants.SHOW_TIMER_NOTIME;
    private long remainingTime = 0;
    private Paint sandPaint;
    private boolean playSound = settings.sound;
    /**
     * Set by the layout thread and read in onTick and onFinish, so no sand is drawn before the
     * bitmap and geometry exist.
     */
    private volatile boolean started=false;

    public MyCountDownTimer(final GameScreen context, long millisInFuture, long initialValue, long step, final int visualTimer) {
        // The countdown runs from initialValue, while millisInFuture only scales the sand, so a
        // resumed game shows a partly emptied hourglass.
        super(initialValue,step);
        if (context == null)
            return;
        gameContext=context;
        remainingTime = initialValue;
        initialTime = millisInFuture;
        timerMethod = visualTimer;
        // A start value of zero or less leaves mFinished untouched and mutes the bell for this
        // timer.
        if (initialValue > 0) {
            synchronized (gameContext.NewGameEvent) {
                gameContext.mFinished=false;
            }
        }
        else
            playSound = false;
        final ImageView sandView = (ImageView)gameContext.findViewById(R.id.sand);
        final ImageView hourglassView = (ImageView)gameContext.findViewById(R.id.hourglass);
        new Thread(){
            public void run(){
                super.run();
                // Up to 101 polls of SYNC_MS each; an interrupted sleep skips the decrement and so
                // does not use up a retry.
                int retries=100;
                do  {
                    if (hourglassView != null && hourglassView.getWidth() != 0) {
                        if ((timerMethod & constants.SHOW_TIMER_TIME) == 0) {
                            gameContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) gameContext.findViewById(R.id.timer)).setText("");
                                }
                            });
                        }
                        if ((timerMethod & constants.SHOW_TIMER_HG) != 0) {
                            if (sand == null) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                                Bitmap hourglassBitmap = BitmapFactory.decodeResource(gameContext.getResources(),
                                        R.drawable.empty_hourglass, options);
                                float r = ((float) hourglassBitmap.getWidth()) / hourglassBitmap.getHeight();
                                int x = hourglassView.getWidth();
                                int y = hourglassView.getHeight();
                                Log.e("timer","width "+x+"height "+y+"ratio "+r);
                                // Fits the hourglass aspect ratio inside the view: for a 400x600
                                // view and r = 0.5, 0.667 > 0.5, so x becomes 600*0.5-2 = 298; for
                                // 300x600, y stays 300/0.5 = 600.
                                if (x/(float)y > r) {
                                    //we have to cut the windows along X
                                    x = (int) (y * r) - 2;
                                } else {
                                    //we have to cut the windows along Y
                                    y = (int) (x / r);
                                }
                                Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
                                sand = new Canvas(bitmap);
                                gameContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sandView.setImageBitmap(bitmap);
                                    }
                                });
                                sandPaint = new Paint();
                                sandPaint.setColor(constants.COLOUR_YELLOW);
                                lineSize = x;
                                //This is the space between the limit of the image and the two sand sides
                                float lowerAir = y / 6;
                                //this is one seventh of the height of the hourglass, we always start with almost nothing
                                float upperEmpty = y / 7;
                                highY = y / 2;
                                lowY = y - lowerAir;
                                upperBarLength = (y / 2) - lowerAir - upperEmpty;
                                // we start from the middle
                                MyCountDownTimer.this.x = toX = x / 2;
                            }
                            sand.drawColor(gameContext.getResources().getColor(R.color.colorTimerBg));
                        } else if ((timerMethod & constants.SHOW_TIMER_BAR) != 0) {

                        }
                        started = true;
                        //and then call one tick to start the show.
                        gameContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This first tick is posted to the UI thread because it touches
                                // views.
                                onTick(remainingTime);
                            }
                        });
                        break;
                    } else {
                        try {
                            Log.d("timer","hourglass not loaded yet");
                            sleep(constants.SYNC_MS);
                        } catch (InterruptedException e) {
                            Log.d(null, "Thread interrupted");
                            continue;
                        }
                    }
                    retries--;
                } while (retries>=0);
            }
        }.start();

    }

    @Override
    public void onTick(long millisUntilFinished) {
        remainingTime=millisUntilFinished;

        //HOURGLASS UPDATE.
        if (gameContext.findViewById(R.id.sand) != null) {
            if ((timerMethod & constants.SHOW_TIMER_HG) != 0 && started) {
                // Share of the top bar still full: with upperBarLength 80 and half the time left,
                // remainingSand = 40.
                float remainingSand=upperBarLength*remainingTime/initialTime;
                sand.drawColor(gameContext.getResources().getColor(R.color.colorTimerBg));
                // The square root makes the sand height fall off non-linearly: sqrt(80*40) ≈ 56.6,
                // so the top sand spans highY-56.6 up to highY.
                toY=(float)(highY-Math.sqrt(upperBarLength*remainingSand));
                sandPaint.setStrokeWidth(lineSize);
                sand.drawLine(x,highY,toX,toY,sandPaint);
                // The bottom pile grows with the sand already fallen: with 40 of 80 gone, it tops
                // out at lowY - 56.6 + 3*lineSize/11.
                toY=(float)(lowY-Math.sqrt(upperBarLength*(upperBarLength-remainingSand))+3*lineSize/11);
                // Lines that get narrower and shift upward are stacked to draw a rounded, tapering
                // heap instead of a flat bar.
                for (int i=0;i<lineSize/2;i++) {
                    sandPaint.setStrokeWidth(lineSize-(2*i));
                    sand.drawLine(x,lowY+lineSize/4,toX,toY-i/2,sandPaint);
                }
                // The thin falling stream is drawn only while time remains, at a width of
                // lineSize/40 but never below 1 pixel.
                if (remainingTime > 0) {
                    if (lineSize > 40)
                        sandPaint.setStrokeWidth(lineSize/40);
                    else
                        sandPaint.setStrokeWidth(1);
                    sand.drawLine(x,lowY,toX,highY,sandPaint);
                }
                gameContext.findViewById(R.id.sand).invalidate();
            }
            if ((timerMethod & constants.SHOW_TIMER_TIME) != 0) {
                final TextView timer=(TextView) gameContext.findViewById(R.id.timer);
                if (timer!=null) {
                    // For 125400 ms, min = 2 and sec = 125 - 120 = 5, which shows as "02:05";
                    // single digits get a leading zero.
                    final long min=remainingTime/60000;
                    final long sec=remainingTime/1000-60*min;
                    gameContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timer.setText((min > 9 ? min : "0" + min) + ":" + (sec > 9 ? sec : "0" + sec));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onFinish() {
        final MediaPlayer mPlayer = MediaPlayer.create(gameContext, R.raw.bell);
        final TextView timer=(TextView)gameContext.findViewById(R.id.timer);
        synchronized (gameContext.NewGameEvent) {
            // Setting this under the same lock the constructor uses lets the game side see the end
            // of the round in step with its other NewGameEvent users.
            gameContext.mFinished = true;
        }
        remainingTime=0;
        //TIMER RESET
        if (gameContext.findViewById(R.id.sand) != null && timer != null) {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if ((timerMethod & constants.SHOW_TIMER_HG) != 0 && started) {
                sand.drawColor(gameContext.getResources().getColor(R.color.colorTimerBg));
                // With no time left the square-root term equals upperBarLength, so the pile
                // reaches its full height lowY - upperBarLength.
                toY=(float)(lowY-upperBarLength+3*lineSize/11);
                for (int i=0;i<lineSize/2;i++) {
                    sandPaint.setStrokeWidth(lineSize-(2*i));
                    sand.drawLine(x,lowY+lineSize/4,toX,toY-i/2,sandPaint);
                }
                gameContext.findViewById(R.id.sand).invalidate();
            }
            if ((timerMethod & constants.SHOW_TIMER_TIME) != 0) {
                gameContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) gameContext.findViewById(R.id.timer)).setText("00:00");
                    }
                });
            }
            // The bell sounds only when sound was enabled at construction, the timer started above
            // zero, and both the sand and timer views exist.
            if (playSound)
                mPlayer.start();
        }
        // The player is released once the bell ends, or at once if it did not play.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        if (!mPlayer.isPlaying())
            mPlayer.release();
    }


    /**
     * Holds the last tick's value, or 0 once onFinish has run.
     */
    public long getRemainingTime() {
        return remainingTime;
    }
}
