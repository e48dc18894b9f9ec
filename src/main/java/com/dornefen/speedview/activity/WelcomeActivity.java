/*
 * Runs a first-launch setup flow: a welcome screen with a start button, then four setting pages
 * (speed units, HUD view, track logging, background mode) stepped through with next, and a done
 * step that writes the chosen values to the default shared preferences and opens LocationActivity.
 * The page on screen is tracked by a string-resource ID kept as the settings layout's tag, which
 * the next button reads to pick the following page. Transitions are timed with delayed posts to
 * one static Handler, so views fade or shrink before layouts swap. A saved skip flag makes later
 * launches bypass the flow, and back clears it.
 */
package com.dornefen.speedview.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dornefen.speedview.R;
import com.dornefen.speedview.util.DisplayUnits;

public class WelcomeActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG = "WelcomeActivity";
    /**
     * Static, so every instance posts to the same main-thread Handler; its delayed runnables still
     * run after the activity has finished, which is why the final handoff checks isFinishing and
     * isDestroyed.
     */
    private static final Handler handler = new Handler();
    private SharedPreferences sharedPrefs;

    private RelativeLayout welcomeLayout;
    private ImageView startupIcon;
    private TextView welcomeTitle;
    private Button startButton;

    private RelativeLayout settingLayout;
    private ImageSwitcher pagination;
    private LinearLayout speedUnitsCap;
    private TextView speedUnits;
    private TextView speedUnitsDesc;
    private LinearLayout hudViewCap;
    private TextView hudView;
    private TextView hudViewDesc;
    private LinearLayout trackLogCap;
    private TextView trackLogging;
    private TextView trackLogDesc;
    private LinearLayout runInBgCap;
    private TextView backgroundMode;
    private TextView runInBgDesc;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    /**
     * Working values of the four settings; taps change only these fields, and nothing reaches
     * preferences until done runs. The MPH default may be replaced by KPH in onCreate depending on
     * locale.
     */
    private int speedUnitsPref = DisplayUnits.MPH;
    private boolean hudViewPref = true;
    private boolean trackLogPref = false;
    private boolean runInBgPref = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcome_activity);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Once done has saved the flag, later launches go straight to the location gate.
        if (sharedPrefs.getBoolean(getString(R.string.pref_skip_welcome), false)) {
            startActivity(new Intent(this, LocationActivity.class));
            finish();
            return;
        }

        welcomeLayout = findViewById(R.id.welcome_layout);
        welcomeTitle = findViewById(R.id.welcome_title);
        startupIcon = findViewById(R.id.startup_icon);
        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(this);

        settingLayout = findViewById(R.id.setting_layout);
        // The tag names the page on screen: it starts at speed units, and next moves it to
        // hud_view and then track_logging.
        settingLayout.setTag(R.string.speed_units);

        pagination = findViewById(R.id.pagination);
        // The factory supplies the ImageView children the switcher alternates between, so each
        // setImageResource call cross-fades using the in and out animations set below.
        pagination.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(getApplicationContext());
            }
        });
        pagination.setImageResource(R.drawable.pagination_def);
        pagination.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        pagination.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

        speedUnitsCap = findViewById(R.id.speed_units_cap);
        speedUnits = findViewById(R.id.speed_units);
        speedUnitsDesc = findViewById(R.id.speed_units_desc);
        speedUnits.setOnClickListener(this);

        hudViewCap = findViewById(R.id.hud_view_cap);
        hudView = findViewById(R.id.hud_view);
        hudViewDesc = findViewById(R.id.hud_view_desc);
        hudView.setOnClickListener(this);

        trackLogCap = findViewById(R.id.track_log_cap);
        trackLogging = findViewById(R.id.track_logging);
        trackLogDesc = findViewById(R.id.track_log_desc);
        trackLogging.setOnClickListener(this);

        runInBgCap = findViewById(R.id.run_in_bg_cap);
        backgroundMode = findViewById(R.id.background_mode);
        runInBgDesc = findViewById(R.id.run_in_bg_desc);
        backgroundMode.setOnClickListener(this);

        skipButton = findViewById(R.id.skip_button);
        nextButton = findViewById(R.id.next_button);
        skipButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(this);

        String country = getResources().getConfiguration().locale.getCountry();
        // Only the US and GB locale countries keep MPH; any other country, such as DE, starts at
        // KPH and the label is updated to match.
        if (!(country.equals("US") || country.equals("GB"))) {
            speedUnitsPref = DisplayUnits.KPH;
            speedUnits.setText(DisplayUnits.getUnitsString(speedUnitsPref));
        }

        // Animate welcome layout
        animateFade(welcomeLayout, 0f, 1f, 500);
        // The icon fade is posted for 500 ms, when the layout fade-in has ended, and then runs for
        // 1500 ms.
        animateScale(startButton, 0f, 1f, 500);
        handler.postDelayed(new Runnable() {
            public void run() {
                animateFade(startupIcon, 0f, 1f, 1500);
            }
        }, 500L);
    }

    @Override
    public void onBackPressed() {
        // Show the welcome screen again on next launch
        sharedPrefs.edit().putBoolean(getString(R.string.pref_skip_welcome), false).apply();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // One listener serves the start, skip, next and done buttons and all four setting toggles,
        // dispatching on the clicked view's ID.
        switch (view.getId()) {
            case R.id.start_button:
                animateFade(welcomeTitle, 1f, 0f, 250);
                animateScale(startButton, 1f, 0f, 250);
                // At 250 ms, when the title and start button have faded and shrunk, the layouts
                // swap and pagination and skip appear; at 500 ms the first dot is shown and next
                // appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        welcomeLayout.setVisibility(View.GONE);
                        settingLayout.setVisibility(View.VISIBLE);
                        animateScale(pagination, 0f, 1f, 250);
                        animateScale(skipButton, 0f, 1f, 250);
                    }
                }, 250L);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagination.setImageResource(R.drawable.pagination_pos1);
                        animateScale(nextButton, 0f, 1f, 250);
                    }
                }, 500L);
                break;
            case R.id.speed_units:
                // Cycles MPH to KPH to KNOTS and back to MPH; a value outside these three is left
                // as is but still redisplayed.
                switch (speedUnitsPref) {
                    case DisplayUnits.MPH:
                        speedUnitsPref = DisplayUnits.KPH;
                        break;
                    case DisplayUnits.KPH:
                        speedUnitsPref = DisplayUnits.KNOTS;
                        break;
                    case DisplayUnits.KNOTS:
                        speedUnitsPref = DisplayUnits.MPH;
                        break;
                }
                speedUnits.setText(DisplayUnits.getUnitsString(speedUnitsPref));
                break;
            case R.id.hud_view:
                // Each toggle flips its flag and shows the on or off string for the new value.
                hudViewPref = !hudViewPref;
                hudView.setText(hudViewPref ? R.string.on : R.string.off);
                break;
            case R.id.track_logging:
                trackLogPref = !trackLogPref;
                trackLogging.setText(trackLogPref ? R.string.on : R.string.off);
                break;
            case R.id.background_mode:
                runInBgPref = !runInBgPref;
                backgroundMode.setText(runInBgPref ? R.string.on : R.string.off);
                break;
            case R.id.skip_button:
                // Skip goes through done's click, so it saves the current values, including
                // defaults for pages not yet seen, and leaves the screen the same way.
                doneButton.performClick();
                break;
            case R.id.next_button:
                // Each tap hides the current page's caption and description, shows the next pair,
                // moves the pagination dot and advances the tag. At the track-logging page the tag
                // is left unchanged; background mode is shown and, after skip and next shrink for
                // 250 ms, they are hidden and done appears in their place.
                if (settingLayout.getTag().equals(R.string.speed_units)) {
                    pagination.setImageResource(R.drawable.pagination_pos2);
                    speedUnitsCap.setVisibility(View.GONE);
                    speedUnitsDesc.setVisibility(View.GONE);
                    hudViewCap.setVisibility(View.VISIBLE);
                    hudViewDesc.setVisibility(View.VISIBLE);
                    settingLayout.setTag(R.string.hud_view);
                } else if (settingLayout.getTag().equals(R.string.hud_view)) {
                    pagination.setImageResource(R.drawable.pagination_pos3);
                    hudViewCap.setVisibility(View.GONE);
                    hudViewDesc.setVisibility(View.GONE);
                    trackLogCap.setVisibility(View.VISIBLE);
                    trackLogDesc.setVisibility(View.VISIBLE);
                    settingLayout.setTag(R.string.track_logging);
                } else if (settingLayout.getTag().equals(R.string.track_logging)) {
                    pagination.setImageResource(R.drawable.pagination_pos4);
                    trackLogCap.setVisibility(View.GONE);
                    trackLogDesc.setVisibility(View.GONE);
                    runInBgCap.setVisibility(View.VISIBLE);
                    runInBgDesc.setVisibility(View.VISIBLE);
                    animateScale(skipButton, 1f, 0f, 250);
                    animateScale(nextButton, 1f, 0f, 250);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            skipButton.setVisibility(View.GONE);
                            nextButton.setVisibility(View.GONE);
                            animateScale(doneButton, 0f, 1f, 250);
                        }
                    }, 250L);
                }
                break;
            case R.id.done_button:
                // Save user preferences
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                // Speed units are stored as the decimal text of the int constant, while the three
                // flags are stored as booleans.
                editor.putString(getString(R.string.pref_speed_units),
                        String.valueOf(speedUnitsPref));
                editor.putBoolean(getString(R.string.pref_hud_view), hudViewPref);
                editor.putBoolean(getString(R.string.pref_track_logging), trackLogPref);
                editor.putBoolean(getString(R.string.pref_background_mode), runInBgPref);
                editor.apply();
                animateScale(pagination, 1f, 0f, 250);
                // A visible skip button means done came from skip before the last page, so skip
                // and next are shrunk; otherwise the done button itself is.
                if (skipButton.getVisibility() == View.VISIBLE) {
                    animateScale(skipButton, 1f, 0f, 250);
                    animateScale(nextButton, 1f, 0f, 250);
                } else {
                    animateScale(doneButton, 1f, 0f, 250);
                }
                // At 250 ms, once the buttons have shrunk, the settings layout fades; at 500 ms
                // the skip flag is saved and LocationActivity is started.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateFade(settingLayout, 1f, 0f, 250);
                    }
                }, 250L);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Back, an earlier tap's run or a recreation has already left this screen.
                        if (isFinishing() || isDestroyed())
                            return;
                        // The skip flag is written only here, after the fade, so onCreate's early
                        // exit applies only once the flow has run to its end.
                        editor.putBoolean(getString(R.string.pref_skip_welcome), true).apply();
                        startActivity(new Intent(WelcomeActivity.this, LocationActivity.class));
                        finish();
                    }
                }, 500L);
                break;
        }
    }

    /**
     * Makes the view visible, sets its alpha to from at once and animates it to to over duration
     * ms. Fading to 0 leaves the view VISIBLE, so callers set GONE themselves where the space must
     * be freed.
     */
    private void animateFade(View view, float from, float to, int duration) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(from);
        view.animate().alpha(to).setDuration(duration);
    }

    /**
     * Same pattern for scale on both axes, from from to to over duration ms; scaling to 0 leaves
     * the view VISIBLE at zero size.
     */
    private void animateScale(View view, float from, float to, int duration) {
        view.setVisibility(View.VISIBLE);
        view.setScaleX(from);
        view.setScaleY(from);
        view.animate().scaleX(to).scaleY(to).setDuration(duration);
    }
}
