package com.allefen.app;

import com.allefen.prefs.TypedKey;
import com.allefen.ui.model.CWStreamingVideoProgram;

/**
 * Keys of the app's own state in FeatureToggle, with their defaults.
 */
public class AppConstants {

    /**
     * Whether programs launched in a streaming app are kept for continue watching.
     */
    public static final TypedKey<Boolean> CONTINUE_WATCHING_ENABLED = new TypedKey<>("continue_watching_enabled", Boolean.class, false);

    /**
     * The continue-watching list, latest first.
     */
    public static final TypedKey<CWStreamingVideoProgram[]> CONTINUE_WATCHING_PROGRAMS = new TypedKey<>("continue_watching_programs", CWStreamingVideoProgram[].class, new CWStreamingVideoProgram[0]);
}
