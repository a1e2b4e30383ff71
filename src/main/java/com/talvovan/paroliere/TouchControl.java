package com.talvovan.paroliere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * this reproduce the touch control facility of the dice grid.
 */

public class TouchControl implements View.OnTouchListener {

    private int length=0;
    /**
     * One die in the current word: its letter, grid index, and column and row.
     */
    class die {
        private char letter;
        private int pos, x, y;
    }

    /**
     * Slots are reused across words. Entries below length are nulled on reset.
     */
    private die[] dieSeq=new die[constants.MAX_LETTERS];
    private Paint mPaintLine=null;
    private Canvas mCanvas=null;
    private GameScreen gameContext;
    private int GridWidth,GridHeight,horzPadding,vertPadding,dieSize,dieRes,dieResHighlighted,YSize;
    private ArrayAdapter<String> gridViewArrayAdapter;

    //constants----------------------------------------------------------------------

    private static final int INVALID =-1, PADDING=8;

    /**
     * constructor to init all the values
     * @param context
     * @param gWid grid width
     * @param gHei grid height
     * @param hPad
     * @param vPad
     * @param dieSide die size in pixels
     */
    TouchControl(GameScreen context, int gWid, int gHei , int hPad, int vPad, int dieSide) {
        if (context == null)
            return;
        gameContext = context;
        GridWidth=gWid;
        GridHeight=gHei;
        horzPadding=hPad;
        vertPadding=vPad;
        dieSize=dieSide;
    }

    /**
     * set this view to be ready for drawing, and draw a empty sheet
     * @param width
     * @param height
     */
    protected void initLine(int width, int height) {
        ImageView drawingImageView= (ImageView) gameContext.findViewById(R.id.lineCanvas);
        // The bitmap is created once and laid over the board. Later calls only clear it, so width
        // and height matter only on the first call.
        if (mCanvas == null) {
            drawingImageView.setX(gameContext.findViewById(R.id.gameBoardLayout).getX());
            drawingImageView.setY(gameContext.findViewById(R.id.gameBoardLayout).getY());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            drawingImageView.setImageBitmap(bitmap);
            mPaintLine = new Paint();
        }
        mCanvas.drawColor(gameContext.getResources().getColor(R.color.colorTableBg));
        drawingImageView.invalidate();
    }

    /**
     * method to update the visual feedback to the user
     * @param v
     * @param index index of the GridView cell to modify
     * @param res new value to set
     * @param scale new value for the scale
     * @param x position to start and draw the line
     * @param y position to start and draw the line
     * @param LineStatus is the status of the line: no draw, draw or erase
     */
    private void setVisualFeedback(GridView v, int index, int res, float scale, float x, float y, int LineStatus) {
        View dieItemView = v.getChildAt(index);
        ImageView iv = (ImageView) dieItemView.findViewById(R.id.dieView);
        float toX = dieItemView.getX()+dieItemView.getWidth()/2;
        float toY = dieItemView.getY()+dieItemView.getHeight()/2;
        //draw touched lines if required
        if ((settings.visualFeedback & constants.FB_LINE) != 0 && LineStatus != constants.FB_LINE_STATUS_NONE) {
            mPaintLine.setColor(constants.COLOUR_DARKERRED);
            // Three strokes, widest and darkest first, give an outlined line. With dieSize=80 the
            // integer widths are 16, 13 and 8.
            mPaintLine.setStrokeWidth(dieSize/5);
            mCanvas.drawLine(x, y,toX, toY, mPaintLine);
            mPaintLine.setColor(constants.COLOUR_DARKRED);
            mPaintLine.setStrokeWidth(dieSize/6);
            mCanvas.drawLine(x, y,toX, toY, mPaintLine);
            mPaintLine.setColor(constants.COLOUR_RED);
            mPaintLine.setStrokeWidth(dieSize/10);
            mCanvas.drawLine(x, y,toX, toY, mPaintLine);
            gameContext.findViewById(R.id.lineCanvas).invalidate();
        }
        //modify the die background
        if ((settings.visualFeedback & constants.FB_HIGHLIGHT) != 0)
            iv.setImageResource(res);
        //modify the die scale
        if ((settings.visualFeedback & constants.FB_ZOOM) != 0) {
            iv.setScaleX(scale);
            iv.setScaleY(scale);
        }
    }

    void setResources(int YSize, ArrayAdapter<String> gridViewArrayAdapter, int dieRes, int dieResHighlighted) {
        this.YSize=YSize;
        this.gridViewArrayAdapter=gridViewArrayAdapter;
        this.dieResHighlighted=dieResHighlighted;
        this.dieRes=dieRes;
        //init tracking facility
        resetTracking(null);
    }

    /**
     * method to reset sequence tracking, reporting results to the sender and update
     * all the grid to standard colours and size
     */
    protected void resetTracking (GridView view){
        int i;
        String word="";
        // reset
        for (i = 0; i < length; i++) {
            if (dieSeq[i]!=null) {
                word += dieSeq[i].letter;
                // A Q die counts as QU in the word.
                if (dieSeq[i].letter=='Q')
                    word+="U";
                dieSeq[i] = null;
            }
            else
                Log.e(null,"dieSeq["+i+"] is null, length is "+length+". Something went wrong");
        }
        Log.d(null,"Got word "+word);
        // The word is published even when empty, for example on the reset from setResources.
        // notify wakes a single waiter on NewWordEvent.
        synchronized (gameContext.NewWordEvent) {
            gameContext.currWord = word;
            gameContext.NewWordEvent.notify();
        }
        length=0;
        if (view!=null) {
            initLine(view.getWidth(),view.getHeight());
            for (i = 0; i < gridViewArrayAdapter.getCount(); i++)
                if (view.getChildAt(i)!=null)
                    setVisualFeedback(view,i,dieRes,1.0f,0,0,constants.FB_LINE_STATUS_NONE);
        }
    }

    //method to manage the touch event.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //pos=-1 means invalid touch
        int xDie=INVALID,yDie=INVALID,pos=INVALID;
        GridView view;
        if ((view=(GridView)v)!=null && gridViewArrayAdapter!= null) {
            switch (event.getAction()) {
                // Lifting the finger ends the word and resets every die to normal size and colour.
                case MotionEvent.ACTION_UP:
                    resetTracking(view);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    //test if the touch event falls inside the grid and outside the cell borders
                    int x=(int)event.getX();
                    int y=(int)event.getY();
                    if ((x > horzPadding && x < GridWidth - horzPadding && y > vertPadding && y < GridHeight - vertPadding) ) {
                        //decode position to get coordinates (if valid)
                        xDie=((x-horzPadding)*PADDING)/dieSize;
                        yDie=((y-vertPadding)*PADDING)/dieSize;
                        if ((xDie % PADDING != PADDING-1) && (xDie % PADDING != 0) && (yDie % PADDING != PADDING-1) && (yDie % PADDING != 0)) {
                            yDie/=PADDING;
                            xDie/=PADDING;
                                //set the pos value
                            pos=yDie*YSize+xDie;
                        }
                    }
                    //if there is no a child corresponding to the pos, it means we are touching a blank cell
                    if (view.getChildAt(pos)!=null) {
                        //we can just select a letter as the initial one.
                        if (length==0) {
                            //update tracking for the first letter
                            if (dieSeq[0]==null)
                                dieSeq[0]=new die();
                            // Only the first character of the die's text is kept.
                            dieSeq[0].letter=((TextView)(view.getChildAt(pos).findViewById(R.id.dieLetter))).getText().charAt(0);
                            dieSeq[0].pos=pos;
                            dieSeq[0].x=xDie;
                            dieSeq[0].y=yDie;
                            //update visual feedback
                            initLine(view.getWidth(),view.getHeight());
                            setVisualFeedback(view,pos,dieResHighlighted,1.2f,0,0,constants.FB_LINE_STATUS_NONE);
                            length++;
                        } else {
                            die lastDie=dieSeq[length-1];
                            //we don't act if the touch is in the same die (sometimes the event is sent two times)
                            if (lastDie.pos!=pos) {
                                //only dice adjacent to the last one are considered
                                if (xDie<=lastDie.x+1 && xDie>=lastDie.x-1 && yDie<=lastDie.y+1 && yDie>=lastDie.y-1) {
                                    //if length>1 we are not touching for the first time so we can check if we are going back to the previous die
                                    if (length>1) {
                                        die backDie=dieSeq[length-2];
                                        //check if we are touching one of the older dice. If this is the case we don't do anything
                                        for (int i=0;i<length-2;i++)
                                            if (dieSeq[i].pos==pos)
                                                return true;
                                        //if we are coming back in the dice sequence
                                        if (backDie.pos==pos) {
                                            //WE ARE RESTORING ALMOST THE WHOLE SEQUENCE
                                            initLine(view.getWidth(),view.getHeight());
                                            // Draws the segment from dieSeq[i-1] to dieSeq[i].
                                            // Stopping before length-1 leaves out the segment
                                            // being removed.
                                            for (int i=1;i<length-1;i++) {
                                                View dieItem = view.getChildAt(dieSeq[i].pos);
                                                setVisualFeedback(view,dieSeq[i - 1].pos, dieResHighlighted, 1.0f, dieItem.getX() + dieItem.getWidth()/2, dieItem.getY() + dieItem.getHeight()/2, constants.FB_LINE_STATUS_DRAW);
                                            }
                                            //restore conditions of the last die
                                            setVisualFeedback(view,lastDie.pos,dieRes,1.0f,0,0,constants.FB_LINE_STATUS_NONE);
                                            //restore previous die
                                            setVisualFeedback(view,backDie.pos,dieResHighlighted,1.2f,0,0,constants.FB_LINE_STATUS_NONE);
                                            length--;
                                            dieSeq[length]=null;
                                            //the event is consumed
                                            return true;
                                        }
                                    }
                                    //the sequence can't hold more than MAX_LETTERS dice
                                    if (length<constants.MAX_LETTERS) {
                                        //If we are moving across the dice sequence
                                        View dieItem=view.getChildAt(pos);
                                        //NORMAL: JUST ADD A LINE BETWEEN THE PREVIOUS DIE AND THE NEW ONE
                                        setVisualFeedback(view,pos,dieResHighlighted,1.2f,0,0,constants.FB_LINE_STATUS_NONE);
                                        // Draws the segment from the new die's centre to the last
                                        // die, and unzooms the last die while keeping it
                                        // highlighted.
                                        setVisualFeedback(view,lastDie.pos, dieResHighlighted, 1.0f, dieItem.getX() + dieItem.getWidth()/2, dieItem.getY() + dieItem.getHeight()/2, constants.FB_LINE_STATUS_DRAW);
                                        //update die and length
                                        if (dieSeq[length]==null)
                                            dieSeq[length]=new die();
                                        dieSeq[length].letter=((TextView)(dieItem.findViewById(R.id.dieLetter))).getText().charAt(0);
                                        dieSeq[length].pos=pos;
                                        dieSeq[length].x=xDie;
                                        dieSeq[length].y=yDie;
                                        length++;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
        else
            return false;
        return true;
    }

}
