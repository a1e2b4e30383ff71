package com.talvovan.paroliere;

/**
 * constants used along all the project.
 * Brief description of what they mean is always indicated with the value.
 */
public class constants {
    /**
     * SHOW_TIMER_* and the FB_ values other than FB_LINE_STATUS_* are bit flags tested with &, so
     * a new one needs an unused power of two. FB_ALL is 7.
     */
    protected final static int AUTO=0,CODE_INVALID=-1,CODE_UNCHANGED=-2,CODE_NEW=-3,MENU_HELP=0,MENU_VIEW=0,HELP_MENU_DIALOG=0,HELP_BOARD_DIALOG=1,CREDITS_DIALOG=2,PAUSE_DIALOG=3,
    VERTICAL=2,HORIZONTAL=1,
    MIN_TABLE_SIZE = 3,MAX_TABLE_SIZE=12,MAX_WORD_TO_CHECK = 9,MIN_WORD_TO_CHECK = 2, MIN_TIME = 10, MAX_TIME = 10*60,
    SHOW_TIMER_NOTIME =0, SHOW_TIMER_TIME =1, SHOW_TIMER_HG =2, SHOW_TIMER_BAR =4,
    FB_NONE =0,FB_HIGHLIGHT =1, FB_ZOOM =2,FB_LINE=4,FB_LINE_STATUS_NONE=0,FB_LINE_STATUS_DRAW =1,
    FB_LINE_STATUS_RESTORE =2,FB_ALL=FB_HIGHLIGHT|FB_LINE|FB_ZOOM,
    WORD_MISSING =0,WORD_EXISTING =1,WORD_REPEATED =2,LINE_FACTOR = 10,MIN_WORD_NUMBER = 1000, MAX_SCENES =5, BOARD_VIEW =1, CUSTOM_VIEW =2,SETTINGS_VIEW =3, BOARD_HELP =2,MAX_LETTERS=40;
    //language coding
    protected final static int NO_LANG =0,ITALIAN_LANG =1,ENGLISH_LANG =2,SPANISH_LANG =4,FRENCH_LANG =8,GERMAN_LANG =16,ITALIAN =2,ENGLISH =1,SPANISH =3,FRENCH =4,GERMAN=5,SYSTEM=0;
    //this is to avoid a scale too big on the border
    protected final static int MAX_SMALL_DIE_ZOOM=500;
    protected final static int def_XSize = 5, def_YSize = 5, def_minWord = 3, def_XPos=2,def_YPos=2;
    protected final static char def_lang='N',def_style='P',def_set='N',NO_CHAR ='+';
    protected static int def_visualFeedback=FB_ALL;
    /**
     * Polling interval in milliseconds, used while waiting for views to be laid out, for the board
     * and for new words.
     */
    protected final static int SYNC_MS =50;
    protected final static long UPDATE_INTERVAL = 500, TIME_CONSTANT=1498728375;
    /**
     * Milliseconds: 120000 is two minutes.
     */
    protected static long def_mGameTime=120000;
    /**
     * Holds 40 entries, as many as MAX_LETTERS. The array is not final, and settings.wordValues
     * starts as this same object, so writing into either changes both.
     */
    protected static int [] def_wordValues={0,1,1,1,1,2,3,5,8,13,18,26,34,42,50,65,80,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100};
    protected static boolean def_showMenu=true,def_keepOn=true,def_sound=true,def_check=false,def_rand=false;
    //the positions are the one of the available configurations in the AlertDialog
    protected final static int def_minWordPos=1,def_timePos=6,PRINT_SIZE_MAX=17;
    /**
     * ARGB values with alpha FF, so every colour is opaque.
     */
    protected final static int COLOUR_RED=0xFFFF0000,COLOUR_GREY=0xFFC0C0C0,COLOUR_GREEN=0xFF00FF00,COLOUR_BLACK=0xFF000000,COLOUR_YELLOW=0xFFFFFF00,COLOUR_DARKRED=0xFFC00000,COLOUR_DARKERRED=0xFF600000;
    //this value can be chosen as the maximum value, couldn't find a better way
    protected final static int MAX_FONT_SIZE = 700;
    protected final static int MIN_CUST_TIME=30,MAX_CUST_TIME=600;
}
