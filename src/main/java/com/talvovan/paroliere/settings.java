package com.talvovan.paroliere;

/**
 * Class with the real values that all the application will access for configuration values.
 */

public class settings {
    protected static char currLang= constants.def_lang,currCheck=constants.ENGLISH_LANG;
    protected static int def_setPos=constants.AUTO, def_uiPos=constants.AUTO, def_layoutPos=constants.AUTO;
    protected static int XSize= constants.def_XSize,YSize = constants.def_YSize,minWord = constants.def_minWord;
    protected static char set= constants.def_set, style = constants.def_style;
    protected static int checkLang = currCheck;
    protected static long mGameTime = constants.def_mGameTime,mRemainingTime = 0;
    protected static int seed = 0;
    //this is not very flexible but it's kinda easy!
    protected static int [] wordValues= constants.def_wordValues;
    protected static long randSeed = 0;
    protected static int visualFeedback=constants.def_visualFeedback;
    protected static boolean randomOrientation= false;
    protected static int orientation=constants.AUTO;
    protected static int uiLang=constants.SYSTEM;
    protected static boolean showMenu=constants.def_showMenu,keepOn=constants.def_keepOn,checkAfter=constants.def_check,noTime=false,sound=constants.def_sound;
}
