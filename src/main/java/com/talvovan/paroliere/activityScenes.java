package com.talvovan.paroliere;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.annotation.AnimRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/*
 * Each scene represents a layout, in horizontal and vertical capacity, and animations to switch
 * between "modes" (menu, play, custom, UI settings).
 */
public class activityScenes {

    private GameScreen context;

    private int             dieRes          = R.drawable.die;
    private int             dieResHighlighted = R.drawable.die_highlighted;
    private int             horzPadding     = 0;
    private int             vertPadding     = 0;
    private int             dieSize         = 0;
    protected TouchControl  mTouchHandler;


    protected SharedPreferences pref_settings   = null;
    private SharedPreferences.Editor pref_editor   = null;

    private boolean         animStarted         = false;
    protected int[]         scenes              = new int[constants.MAX_SCENES];
    protected int           currIdx             = 0;

    private final Scene menuScene   = new Scene(R.layout.activity_game_choice_h, R.layout.activity_game_choice_v, android.R.anim.fade_in, android.R.anim.fade_out, 0, 0);
    private final Scene boardScene  = new Scene(R.layout.activity_game_screen_h, R.layout.activity_game_screen_v,
            R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    private final Scene customScene = new Scene(R.layout.activity_game_custom_h, R.layout.activity_game_custom_v,
            R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    private final Scene settingsScene   = new Scene(R.layout.activity_settings_h, R.layout.activity_settings_v,
            R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

    activityScenes(Context context) {
        this.context = (GameScreen) context;
        pref_settings = context.getSharedPreferences("custom_prefs", Context.MODE_PRIVATE);
        pref_editor = pref_settings.edit();

        settings.keepOn = pref_settings.getBoolean("keepOn", constants.def_keepOn);
        settings.checkAfter = pref_settings.getBoolean("checkAfter", constants.def_check);
        settings.sound = pref_settings.getBoolean("sound", constants.def_sound);
        settings.randomOrientation = pref_settings.getBoolean("letterOrientation", constants.def_rand);
        settings.visualFeedback = constants.FB_NONE;
        if (pref_settings.getBoolean("pattern", true)) settings.visualFeedback |= constants.FB_LINE;
        if (pref_settings.getBoolean("highlight", true)) settings.visualFeedback |= constants.FB_HIGHLIGHT;
        if (pref_settings.getBoolean("zoom", true)) settings.visualFeedback |= constants.FB_ZOOM;

        settings.uiLang = pref_settings.getInt("ui", constants.SYSTEM);

        switch (pref_settings.getInt("layout", constants.AUTO)) {
            case constants.HORIZONTAL:
                this.context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case constants.VERTICAL:
                this.context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case constants.AUTO:
                this.context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                break;
            default:
                break;
        }
    }

    private void setAnimatedOrientedContent(@LayoutRes int horzLayout,
                                            @LayoutRes int vertLayout,
                                            @IdRes final int currView,
                                            @NonNull Animation inAnim,
                                            @NonNull Animation outAnim,
                                            boolean animate) {
        this.context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        synchronized (this.context.NewGameEvent) {
            if (!this.context.mFinished) {
                this.context.mFinished = true;
                this.context.mNewGame = true;
            }
        }

        this.context.pauseTimer();

        if (currView != 0) {
            View view = this.context.findViewById(currView);
            view.startAnimation(outAnim);
        }

        final View animatedView;

        if (this.context.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            animatedView = this.context.getLayoutInflater().inflate(horzLayout, null, false);

            if (animate) {
                animStarted = true;
                animatedView.startAnimation(inAnim);
                this.context.addContentView(animatedView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                                                                                   Toolbar.LayoutParams.MATCH_PARENT));
            } else this.context.setContentView(animatedView);

            //rotation fix
            final ImageView iv = (ImageView) this.context.findViewById(R.id.imageBg);
            if (iv != null) {
                iv.setRotation(90);
                iv.setScaleX(1.8f);
                iv.setScaleY(1.8f);
            }
        } else {
            animatedView = this.context.getLayoutInflater().inflate(vertLayout, null, false);

            if (animate) {
                animStarted = true;
                animatedView.startAnimation(inAnim);
                this.context.addContentView(animatedView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                                                                                   Toolbar.LayoutParams.MATCH_PARENT));
            } else this.context.setContentView(animatedView);
        }

        if (animate) {
            inAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    inAnim.setAnimationListener(null);
                    animatedView.clearAnimation();
                    context.setContentView(animatedView);
                    animStarted = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    private void addScene(int name,
                          Scene scene,
                          @IdRes int currView,
                          boolean animate) {
        if (currIdx < constants.MAX_SCENES) scenes[currIdx++] = name;
        setAnimatedOrientedContent(scene.horzLayout, scene.vertLayout, currView,
                AnimationUtils.loadAnimation(context, scene.inAnim),
                AnimationUtils.loadAnimation(context, scene.outAnim), animate);
    }

    private void removeScene(Scene currScene,
                             @IdRes int currView,
                             Scene backScene) {
        if (currIdx > 0) currIdx--;
        setAnimatedOrientedContent(backScene.horzLayout, backScene.vertLayout, currView,
                AnimationUtils.loadAnimation(context, currScene.backInAnim),
                AnimationUtils.loadAnimation(context, currScene.backOutAnim), true);
    }

    protected boolean backScene() {
        if (!animStarted) {
            if (currIdx > 1) {
                int currView = 0;
                Scene currScene = null;

                switch (scenes[currIdx - 1]) {
                    case constants.CUSTOM_VIEW:
                        currScene = customScene;
                        currView = R.id.game_custom;
                        break;
                    case constants.BOARD_VIEW:
                        synchronized (this.context.VarsLock) {
                            if (!this.context.boardInited) {
                                Toast.makeText(this.context, this.context.resources.getString(R.string.disabled), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                        currScene = boardScene;
                        currView = R.id.game_screen;
                        break;
                    case constants.SETTINGS_VIEW:
                        currScene = settingsScene;
                        currView = R.id.game_settings;
                        break;
                    case constants.MENU_VIEW:
                    default:
                        currScene = menuScene;
                        currView = R.id.game_choice;
                        break;
                }

                switch (scenes[currIdx - 2]) {
                    case constants.CUSTOM_VIEW:
                        removeScene(currScene, currView, customScene);
                        this.setCustomView();
                        break;
                    case constants.BOARD_VIEW:
                        removeScene(currScene, currView, boardScene);
                        this.setGameBoardView();
                        break;
                    case constants.SETTINGS_VIEW:
                        removeScene(currScene, currView, settingsScene);
                        this.setSettingsView();
                        break;
                    case constants.MENU_VIEW:
                    default:
                        removeScene(currScene, currView, menuScene);
                        this.setMenuView();
                        break;
                }
            } else return true;
        }
        return false;
    }

    protected void newScene(int scene) {
        if (!animStarted) {
            int currView = 0;

            if (currIdx > 0) {
                switch (scenes[currIdx - 1]) {
                    case constants.CUSTOM_VIEW:
                        currView = R.id.game_custom;
                        break;
                    case constants.BOARD_VIEW:
                        currView = R.id.game_screen;
                        break;
                    case constants.MENU_VIEW:
                        currView = R.id.game_choice;
                        break;
                }
            }

            switch (scene) {
                case constants.CUSTOM_VIEW:
                    addScene(scene, customScene, currView, true);
                    this.setCustomView();
                    break;
                case constants.BOARD_VIEW:
                    if (this.context.findViewById(R.id.appBar) == null) addScene(scene, boardScene, currView, true);
                    this.setGameBoardView();
                    break;
                case constants.SETTINGS_VIEW:
                    addScene(scene, settingsScene, currView, true);
                    this.setSettingsView();
                    break;
                case constants.MENU_VIEW:
                default:
                    addScene(scene, menuScene, currView, true);
                    this.setMenuView();
                    break;
            }
        }
    }

    protected boolean restoreLastScene() {
        if (currIdx > 0) {
            switch(scenes[currIdx-1]) {
                case constants.CUSTOM_VIEW:
                    addScene(constants.CUSTOM_VIEW, customScene, 0, false);
                    this.setCustomView();
                    break;
                case constants.BOARD_VIEW:
                    addScene(constants.BOARD_VIEW, boardScene, 0, false);
                    this.setGameBoardView();
                    break;
                case constants.SETTINGS_VIEW:
                    addScene(constants.SETTINGS_VIEW, settingsScene, 0, false);
                    this.setSettingsView();
                    break;
                case constants.MENU_VIEW:
                default:
                    addScene(constants.MENU_VIEW, menuScene, 0, false);
                    this.setMenuView();
                    break;
            }
            currIdx--;
            return true;
        }
        return false;
    }

    private void setBoardParams(int w, int h,
                                int rows, int cols) {
        int dieSize_w = w / cols;
        int dieSize_h = h / rows;

        if (dieSize_w > dieSize_h) dieSize = dieSize_h;
        else dieSize = dieSize_w;

        horzPadding = (w - dieSize * cols) / 2;
        vertPadding = (h - dieSize * rows) / 2;
    }


    private class Scene {
        public @LayoutRes int horzLayout;
        public @LayoutRes int vertLayout;
        public @AnimRes   int inAnim;
        public @AnimRes   int outAnim;
        public @AnimRes   int backInAnim;
        public @AnimRes   int backOutAnim;

        Scene(@LayoutRes int horzLayout, @LayoutRes int vertLayout,
              @AnimRes int inAnim, @AnimRes int outAnim,
              @AnimRes int backInAnim, @AnimRes int backOutAnim) {
            this.horzLayout = horzLayout;
            this.vertLayout = vertLayout;
            this.inAnim = inAnim;
            this.outAnim = outAnim;
            this.backInAnim = backInAnim;
            this.backOutAnim = backOutAnim;
        }
    }

    protected void setSpinner(String spinnerId, int position) {
        final Spinner spinner = (Spinner) context.findViewById(context.resources.getIdentifier(spinnerId + "Spinner", "id", context.getPackageName()));
        spinner.setSelection(position);
    }

    protected void setLocale(int position) {
        DisplayMetrics dm = context.resources.getDisplayMetrics();
        Configuration conf = context.resources.getConfiguration();
        String lang = "en";

        switch(position) {
            case constants.SYSTEM: lang = Resources.getSystem().getConfiguration().locale.getLanguage();
                break;
            case constants.ITALIAN: lang = "it";
                break;
            case constants.SPANISH: lang = "es";
                break;
            case constants.FRENCH: lang = "fr";
                break;
            case constants.GERMAN: lang = "de";
                break;
        }

        conf.locale = new Locale(lang);
        context.resources.updateConfiguration(conf, dm);

        switch (lang) {
            case "it":
                settings.currLang = 't';
                settings.currCheck = constants.ITALIAN_LANG;
                settings.def_setPos = 1;
                break;
            case "es":
                settings.currLang = 'p';
                settings.currCheck = constants.SPANISH_LANG;
                settings.def_setPos = 2;
                break;
            case "fr":
                settings.currLang = 'r';
                settings.currCheck = constants.FRENCH_LANG;
                settings.def_setPos = 3;
                break;
            case "de":
                settings.currLang = 'e';
                settings.currCheck = constants.GERMAN_LANG;
                settings.def_setPos = 4;
                break;
            case "en":
            default:
                settings.currLang = 'n';
                settings.currCheck = constants.ENGLISH_LANG;
                settings.def_setPos = 0;
                break;
        }
    }

    //Fills a spinner from a string array resource (step 0) or from a numeric range
    private void createCustSpinner(final String spinnerId,
                                   final Integer from, final int to, final int step, final int def_position) {
        final Spinner spinner = (Spinner) context.findViewById(context.resources.getIdentifier(spinnerId + "Spinner", "id", context.getPackageName()));
        int pos = pref_settings.getInt(spinnerId, def_position);
        String[] arraySpinner;
        Integer k = from;

        if (step == 0) arraySpinner = context.resources.getStringArray(
                context.resources.getIdentifier(spinnerId, "array", context.getPackageName()));
        else {
            arraySpinner = new String[(to - from) / step + 1];
            for (int i = 0; i < arraySpinner.length; ++i) {
                if (k == 0) arraySpinner[i] = context.resources.getString(R.string.notime);
                else if (k > 29) {
                    Integer mins = k / 60;
                    Integer secs = k % 60;
                    arraySpinner[i] = mins.toString() + (secs < 10 ? ":0" : ":") + secs.toString();
                } else arraySpinner[i] = k.toString();
                k += step;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, arraySpinner);
        spinner.setAdapter(adapter);

        if (spinnerId.equals("time")) {
            spinner.setSelection(0);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (spinner.getChildAt(0) == null) {
                        try {
                            sleep(constants.SYNC_MS);
                        } catch (InterruptedException e) {
                            Log.d(null, "Thread interrupted");
                        }
                    }
                    if (spinner.getChildAt(0) != null)
                        spinner.setDropDownWidth(spinner.getChildAt(0).getWidth());
                    context.runOnUiThread(new Runnable() { @Override public void run() { spinner.setSelection(pos); } });
                }
            }.start();
        } else spinner.setSelection(pos);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            int lastPos = pos;
            String[] spinnerValues = arraySpinner;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (parent.getId()) {
                    case R.id.setSpinner:
                    {
                        boolean[] langChecked = new boolean[spinnerValues.length];
                        for (int j = 0; j < langChecked.length - 1; ++j)
                            langChecked[j] = false;

                        if (lastPos != position) {
                            //set appropriate check marks
                            if (position != spinnerValues.length - 1)
                                langChecked[position] = true;
                            lastPos = position;
                        } else for (int j = 0; j < langChecked.length - 1; ++j) {
                            CheckBox currBox = (CheckBox) context.findViewById(context.resources.getIdentifier("altLang" +j, "id", context.getPackageName()));
                            switch (currBox.getText().charAt(1)) {
                                case 'n': case 'N':
                                    if ((settings.checkLang & constants.ENGLISH_LANG) == constants.ENGLISH_LANG)
                                        langChecked[j] = true;
                                    break;

                                case 't': case 'T':
                                    if ((settings.checkLang & constants.ITALIAN_LANG) == constants.ITALIAN_LANG)
                                        langChecked[j] = true;
                                    break;

                                case 'p': case 'P':
                                    if ((settings.checkLang & constants.SPANISH_LANG) == constants.SPANISH_LANG)
                                        langChecked[j] = true;
                                    break;

                                case 'r': case 'R':
                                    if ((settings.checkLang & constants.FRENCH_LANG) == constants.FRENCH_LANG)
                                        langChecked[j] = true;
                                    break;

                                case 'e': case 'E':
                                    if ((settings.checkLang & constants.GERMAN_LANG) == constants.GERMAN_LANG)
                                        langChecked[j] = true;
                                    break;
                            }
                        }

                        for (int j = 0; j < langChecked.length - 1; ++j) {
                            CheckBox currBox = (CheckBox) context.findViewById(context.resources.getIdentifier("altLang" +j, "id", context.getPackageName()));
                            currBox.setChecked(langChecked[j]);
                        }
                    }
                    break;

                    case R.id.uiSpinner:
                    {
                        char oldLang = settings.currLang;

                        setLocale(position);
                        if (settings.currLang != 'n' && settings.currLang != 't' && oldLang != settings.currLang)
                            Toast.makeText(context,"In-game features are available in this language," +
                                            " but UI is in English for now",
                                    Toast.LENGTH_LONG).show();
                    }
                    break;

                    case R.id.layoutSpinner:
                        switch (position) {
                            case constants.VERTICAL:
                                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                pref_editor.putInt(spinnerId, position).commit();
                                return;

                            case constants.HORIZONTAL:
                                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                pref_editor.putInt(spinnerId, position).commit();
                                return;

                            case constants.AUTO:
                                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                                pref_editor.putInt(spinnerId, position).commit();
                                return;

                            default:
                                pref_editor.putInt(spinnerId, position).commit();
                                return;
                        }

                    default:
                        break;
                }
                pref_editor.putInt(spinnerId, position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setMenuView() {
        final String title = this.context.resources.getString(R.string.app_name).toUpperCase();
        final int titleLength = title.length();
        Character[] charList = new Character[titleLength];

        final GridView gv = (GridView) this.context.findViewById(R.id.titleGame);
        gv.setNumColumns(titleLength);

        for (int i = 0; i < titleLength; i++) charList[i] = title.charAt(i);
        ArrayList<Character> arrayList = new ArrayList<>(Arrays.asList(charList));

        final ArrayAdapter<Character> gridViewArrayAdapter =
                new ArrayAdapter<>(this.context.getBaseContext(), R.layout.die_item, R.id.dieLetter, arrayList);
        gv.setAdapter(gridViewArrayAdapter);

        ViewTreeObserver viewTreeObserver = gv.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                setBoardParams(gv.getWidth(), gv.getHeight(), 1, title.length());

                gv.setPadding(horzPadding, vertPadding, horzPadding, vertPadding);

                for (int i = 0; i < gridViewArrayAdapter.getCount(); ++i) {
                    if (gv.getChildAt(i) != null) {
                        ImageView iv = (ImageView) gv.getChildAt(i).findViewById(R.id.dieView);
                        TextView ttv = (TextView) gv.getChildAt(i).findViewById(R.id.dieLetter);
                        iv.setMaxHeight(dieSize);
                        iv.setMaxWidth(dieSize);
                        if (dieSize > constants.MAX_SMALL_DIE_ZOOM) iv.setImageResource(R.drawable.die_big);
                        else iv.setImageResource(R.drawable.die);
                        if (dieSize > 1400) ttv.setTextSize(TypedValue.COMPLEX_UNIT_PX, constants.MAX_FONT_SIZE);
                        else ttv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dieSize / 2);
                    } else {
                        Log.e(null, "Oops, it seems like some gridView children are falling out of screen, likely wrong layout settings in place");
                    }
                }
            }
        });

        context.findViewById(R.id.changeSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newScene(constants.SETTINGS_VIEW);
            }
        });
    }

    private void setGameBoardView() {
        final EditText codeView = (EditText) this.context.findViewById(R.id.code);
        context.findViewById(R.id.shakingText).setVisibility(View.VISIBLE);
        codeView.setText("");
        context.findViewById(R.id.gameBoard).setVisibility(View.GONE);

        final Toolbar toolbar = (Toolbar) this.context.findViewById(R.id.toolbar);

        toolbar.setTitle("");
        this.context.setSupportActionBar(toolbar);

        context.findViewById(R.id.list).setVisibility(View.INVISIBLE);
        context.findViewById(R.id.hourglass).setVisibility(View.INVISIBLE);
        context.findViewById(R.id.sand).setAlpha(0.f);
        context.findViewById(R.id.timer).setAlpha(0.f);
        context.findViewById(R.id.pause).setVisibility(View.INVISIBLE);

        context.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.findViewById(R.id.back).setOnClickListener(null);
                Toast.makeText(context, context.resources.getString(R.string.disabled), Toast.LENGTH_SHORT).show();
            }
        });

        if (context.mTimer != null) {
            context.mTimer.cancel();
            context.mTimer = null;
        }

        new Thread() {
            @Override
            public void run() {
                super.run();
                //Wait until the board has been generated
                while (context.board == null) {
                    try {
                        sleep(constants.SYNC_MS);
                    } catch (InterruptedException e) {
                        Log.d(null, "Thread interrupted");
                    }
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (settings.keepOn)
                            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        context.currBoardCode = Long.toString(
                                (context.getRandSeed() - constants.TIME_CONSTANT) * 13 * 13 * 10000 +
                                        settings.mGameTime / 1000 * 13 * 13 * 10 +
                                        settings.minWord * 13 * 13 +
                                        settings.XSize * 13 +
                                        settings.YSize, 36).toUpperCase();

                        codeView.setText(context.currBoardCode);
                        codeView.setInputType(InputType.TYPE_NULL);
                        codeView.setTextIsSelectable(true);
                        context.findViewById(R.id.shakingText).setVisibility(View.GONE);

                        createBoard();

                        if (!settings.noTime) {
                            context.timerActive = true;
                            context.resumeTimer();
                            context.findViewById(R.id.hourglass).setVisibility(View.VISIBLE);
                            context.findViewById(R.id.hourglass).setAlpha(1.f);
                            context.findViewById(R.id.sand).setAlpha(1.f);
                            context.findViewById(R.id.timer).setAlpha(1.f);
                            context.findViewById(R.id.pause).setVisibility(View.VISIBLE);
                        } else {
                            context.timerActive = false;
                            synchronized (context.NewGameEvent) {
                                context.mFinished = false;
                            }
                            context.findViewById(R.id.hourglass).setAlpha(0.f);
                            context.findViewById(R.id.sand).setAlpha(0.f);
                            context.findViewById(R.id.timer).setAlpha(0.f);
                            context.findViewById(R.id.pause).setVisibility(View.GONE);
                        }

                        synchronized (context.VarsLock) {
                            context.boardInited = true;
                        }

                        context.wordChecker();

                        context.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backScene();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private void createBoard() {
        final GridView gv;
        final ArrayList<String> letterList;
        final ArrayAdapter<String> gridViewArrayAdapter;
        final char[] tmpChar = new char[3];
        final String[] letters = new String[settings.XSize * settings.YSize];
        int i;
        int j = 0;

        gv = (GridView) this.context.findViewById(R.id.gameBoard);
        if (settings.seed == 0) settings.seed = new Random().nextInt();
        final Random rand = new Random(settings.seed);

        gv.setNumColumns(settings.YSize);

        for (i = 0; i < (settings.XSize * settings.YSize); ++i) {
            tmpChar[0] = Character.toUpperCase(this.context.board.charAt(i + j));
            while (tmpChar[0] == constants.NO_CHAR) { j++; tmpChar[0] = Character.toUpperCase(this.context.board.charAt(i + j)); }
            if (tmpChar[0] == 'Q') {
                tmpChar[1] = 'u';
                tmpChar[2] = '\0';
            } else tmpChar[1] = '\0';

            letters[i] = new String(tmpChar);
        }

        letterList = new ArrayList<String>(Arrays.asList(letters));
        gridViewArrayAdapter = new ArrayAdapter<String>(this.context, R.layout.die_item, R.id.dieLetter, letterList);
        gv.setAdapter(gridViewArrayAdapter);

        ViewTreeObserver viewTreeObserver = gv.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                gv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setBoardParams(gv.getWidth(), gv.getHeight(), settings.XSize, settings.YSize);

                gv.setPadding(horzPadding, vertPadding, horzPadding, vertPadding);

                if (dieSize > constants.MAX_SMALL_DIE_ZOOM) {
                    dieRes = R.drawable.die_big;
                    dieResHighlighted = R.drawable.die_big_highlighted;
                } else {
                    dieRes = R.drawable.die;
                    dieResHighlighted = R.drawable.die_highlighted;
                }

                for (int i = 0; i < gridViewArrayAdapter.getCount(); ++i) {
                    if (gv.getChildAt(i) != null) {
                        ImageView iv = (ImageView) gv.getChildAt(i).findViewById(R.id.dieView);
                        TextView ttv = (TextView) gv.getChildAt(i).findViewById(R.id.dieLetter);
                        iv.setMaxHeight(dieSize);
                        iv.setMaxWidth(dieSize);
                        iv.setImageResource(dieRes);

                        if (dieSize > 1400) ttv.setTextSize(TypedValue.COMPLEX_UNIT_PX, constants.MAX_FONT_SIZE);
                        else ttv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dieSize * 5 / 8);

                        if (settings.randomOrientation) {
                            ttv.setRotation(rand.nextInt(4) * 90);
                            //underline letters that are ambiguous when rotated
                            switch (letterList.get(i).charAt(0)) {
                                case 'M':
                                    if (settings.set == 'n' || settings.set == 'l' || settings.set == 'r' || settings.set == 'e')
                                        ttv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                case 'W':
                                case 'N':
                                case 'Z':
                                    ttv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                            }
                        }
                    } else {
                        Log.e(null, "Oops, it seems like some gridView children are falling out of screen, likely wrong layout settings in place");
                    }
                }

                synchronized (context.NewGameEvent) {
                    if (!context.mFinished || settings.checkAfter) {
                        mTouchHandler = new TouchControl(context, gv.getWidth(), gv.getHeight(), horzPadding, vertPadding, dieSize);
                        mTouchHandler.setResources(settings.YSize, gridViewArrayAdapter, dieRes, dieResHighlighted);
                        gv.setOnTouchListener(mTouchHandler);
                    }
                }
            }
        });

        /*Update TextViews with GONE visibilities and "ONLY" modes (everything turned off but one)*/
        Boolean noWeightCandidate = false;

        //First & Second row
        context.findViewById(R.id.firstRow).setVisibility(View.VISIBLE);
        if ((settings.checkLang & constants.ENGLISH_LANG) == 0) {
            context.findViewById(R.id.engFlag).setVisibility(View.GONE);
            noWeightCandidate = true;
        }
        if ((settings.checkLang & constants.ITALIAN_LANG) == 0) {
            context.findViewById(R.id.itaFlag).setVisibility(View.GONE);
            if (noWeightCandidate) context.findViewById(R.id.firstRow).setVisibility(View.GONE);
        }

        noWeightCandidate = false;
        context.findViewById(R.id.secondRow).setVisibility(View.VISIBLE);
        if ((settings.checkLang & constants.SPANISH_LANG) == 0) {
            context.findViewById(R.id.spaFlag).setVisibility(View.GONE);
            noWeightCandidate = true;
        }
        if ((settings.checkLang & constants.FRENCH_LANG) == 0) {
            context.findViewById(R.id.freFlag).setVisibility(View.GONE);
            if (noWeightCandidate) context.findViewById(R.id.secondRow).setVisibility(View.GONE);
        }

        if ((settings.checkLang & constants.GERMAN_LANG) == 0) {
            context.findViewById(R.id.gerFlag).setVisibility(View.GONE);
            context.findViewById(R.id.thirdRow).setVisibility(View.GONE);
        } else context.findViewById(R.id.thirdRow).setVisibility(View.VISIBLE);

        ((TextView) context.findViewById(R.id.min))
                .setText(context.resources.getString(R.string.min) + " " + Integer.toString(settings.minWord));
        context.findViewById(R.id.min).setVisibility(View.VISIBLE);
        gv.setVisibility(View.VISIBLE);
    }

    private void setCustomView() {
        final String[] setArray = context.resources.getStringArray(R.array.set);
        settings.checkLang = pref_settings.getInt("langCheck", constants.ENGLISH_LANG);

        context.findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScene();
            }
        });

        createCustSpinner("x", constants.MIN_TABLE_SIZE, constants.MAX_TABLE_SIZE, 1, constants.def_XPos);
        createCustSpinner("y", constants.MIN_TABLE_SIZE, constants.MAX_TABLE_SIZE, 1, constants.def_YPos);
        createCustSpinner("length", constants.MIN_WORD_TO_CHECK, constants.MAX_WORD_TO_CHECK, 1, constants.def_minWordPos);
        createCustSpinner("time", 0, constants.MAX_CUST_TIME, 30, constants.def_timePos);
        createCustSpinner("set", 0, 0, 0, settings.def_setPos);

        for (int i = 0; i < setArray.length - 1; ++i) {
            CheckBox currBox = (CheckBox) context.findViewById(context.resources.getIdentifier("altLang" +i, "id", context.getPackageName()));
            currBox.setText(setArray[i]);
            currBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    int lang = 0;
                    switch (buttonView.getText().charAt(1)) {
                        case 'n': case 'N':
                            lang = constants.ENGLISH_LANG;
                            break;

                        case 't': case 'T':
                            lang = constants.ITALIAN_LANG;
                            break;

                        case 'p': case 'P':
                            lang = constants.SPANISH_LANG;
                            break;

                        case 'r': case 'R':
                            lang = constants.FRENCH_LANG;
                            break;

                        case 'e': case 'E':
                            lang = constants.GERMAN_LANG;
                            break;
                    }
                    if (isChecked) settings.checkLang |= lang;
                    else settings.checkLang &= ~lang;
                    pref_editor.putInt("langCheck", settings.checkLang).commit();
                }
            });
        }
    }



    private void checkBoxControl(boolean globalVar, final String varString) {
        CheckBox currBox = (CheckBox) context.findViewById(context.resources.getIdentifier(varString, "id", context.getPackageName()));
        currBox.setChecked(globalVar);
        currBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref_editor.putBoolean(varString, isChecked).commit();
                switch (varString) {
                    case "keepOn":
                        settings.keepOn = isChecked;
                        break;

                    case "sound":
                        settings.sound = isChecked;
                        break;

                    case "checkAfter":
                        settings.checkAfter = isChecked;
                        break;

                    case "letterOrientation":
                        settings.randomOrientation = isChecked;
                        break;

                    case "pattern":
                        if (isChecked) settings.visualFeedback |= constants.FB_LINE;
                        else settings.visualFeedback &= ~constants.FB_LINE;
                        return;

                    case "highlight":
                        if (isChecked) settings.visualFeedback |= constants.FB_HIGHLIGHT;
                        else settings.visualFeedback &= ~constants.FB_HIGHLIGHT;
                        break;

                    case "zoom":
                        if (isChecked) settings.visualFeedback |= constants.FB_ZOOM;
                        else settings.visualFeedback &= ~constants.FB_ZOOM;
                        break;
                }
            }
        });
    }

    private void setSettingsView() {
        context.findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScene();
            }
        });

        //This automatically applies language to the view, so it must be called first
        createCustSpinner("ui", 0, 0, 0, settings.def_uiPos);
        createCustSpinner("layout", 0, 0, 0, settings.def_layoutPos);
        checkBoxControl(settings.keepOn, "keepOn");
        checkBoxControl(settings.sound, "sound");
        checkBoxControl(settings.checkAfter, "checkAfter");
        checkBoxControl(settings.randomOrientation, "letterOrientation");
        checkBoxControl((settings.visualFeedback & constants.FB_LINE) != 0, "pattern");
        checkBoxControl((settings.visualFeedback & constants.FB_HIGHLIGHT) != 0, "highlight");
        checkBoxControl((settings.visualFeedback & constants.FB_ZOOM) != 0, "zoom");
    }
}
