/*
 * Keeps enabled and hinted flags for three voice features (remote, tune in and surf) in
 * FeatureToggle, and picks prompt strings and analytics events with context 212 from them. The
 * prompt and setup methods test the features in the order remote, tune in, surf and act on the
 * first stage not yet reached. Each track method moves its feature through three calls: the first
 * enables it, the second marks it hinted and sends event 340, and later calls do nothing.
 */
package com.allefen.util;

import com.allefen.config.ConfigKeys;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.R;

public class VoiceAssistantPrompts {

    public static boolean isRemoteEnabled() {
        return FeatureToggle.get(ConfigKeys.REMOTE_ENABLED);
    }

    public static boolean isTuneInEnabled() {
        return FeatureToggle.get(ConfigKeys.TUNE_IN_ENABLED);
    }

    public static boolean isSurfEnabled() {
        return FeatureToggle.get(ConfigKeys.SURF_ENABLED);
    }

    public static boolean isRemoteHinted() {
        return FeatureToggle.get(ConfigKeys.REMOTE_HINTED);
    }

    public static boolean isTuneInHinted() {
        return FeatureToggle.get(ConfigKeys.TUNE_IN_HINTED);
    }

    public static boolean isSurfHinted() {
        return FeatureToggle.get(ConfigKeys.SURF_HINTED);
    }

    public static void setRemoteEnabled(boolean v) {
        FeatureToggle.set(ConfigKeys.REMOTE_ENABLED, v);
    }

    public static void setTuneInEnabled(boolean v) {
        FeatureToggle.set(ConfigKeys.TUNE_IN_ENABLED, v);
    }

    public static void setSurfEnabled(boolean v) {
        FeatureToggle.set(ConfigKeys.SURF_ENABLED, v);
    }

    public static void setRemoteHinted(boolean v) {
        FeatureToggle.set(ConfigKeys.REMOTE_HINTED, v);
    }

    public static void setTuneInHinted(boolean v) {
        FeatureToggle.set(ConfigKeys.TUNE_IN_HINTED, v);
    }

    public static void setSurfHinted(boolean v) {
        FeatureToggle.set(ConfigKeys.SURF_HINTED, v);
    }

    /**
     * Reads only the surf enabled flag; the track methods use it to decide whether to send event
     * 339.
     */
    public static boolean isSurfReady() {
        return isSurfEnabled();
    }

    /**
     * Returns an empty string once surf is enabled. Because the checks cascade, the state remote
     * off, tune in on, surf off falls to the third branch.
     */
    public static String getNoVoicePrompt() {
        String ret = "";
        if (!isRemoteEnabled() && !isTuneInEnabled() && !isSurfEnabled()) {
            ret = StringUtil.getString(R.string.now_try_turning_on_your);
        } else if (!isTuneInEnabled() && !isSurfEnabled()) {
            ret = StringUtil.getString(R.string.you_can_also_say);
        } else if (!isSurfEnabled()) {
            ret = StringUtil.getString(R.string.if_you_want);
        }
        return ret;
    }

    public static String getRemoteOrTuneInPrompt() {
        return !isRemoteEnabled() && !isTuneInEnabled() && !isSurfEnabled() ? StringUtil.getString(R.string.now_try_turning) : StringUtil.getString(R.string.google_speech_prompt_message);
    }

    /**
     * Unlike getNoVoicePrompt, the first branch ignores surf, so with remote and tune in both off
     * it returns that string even when surf is enabled.
     */
    public static String getSurfPrompt() {
        String ret = "";
        if (!isRemoteEnabled() && !isTuneInEnabled()) {
            ret = StringUtil.getString(R.string.now_try_turning_on_your_with);
        } else if (!isTuneInEnabled() && !isSurfEnabled()) {
            ret = StringUtil.getString(R.string.try_going_to_channel);
        } else if (!isSurfEnabled()) {
            ret = StringUtil.getString(R.string.try_to_surf);
        }
        return ret;
    }

    public static String getAssistantTitle() {
        return !isSurfEnabled() ? StringUtil.getString(R.string.welcome_to_voice_assistant) : StringUtil.getString(R.string.voice_assistant);
    }

    /**
     * Sends nothing once surf is enabled; otherwise the event type names the earliest feature in
     * the order that is still off.
     */
    public static void sendSetupEvent() {
        if (!isRemoteEnabled() && !isTuneInEnabled() && !isSurfEnabled()) {
            new KinesisEvent().setEventId(338).setContextId(212).setType("remote").send();
        } else if (!isTuneInEnabled() && !isSurfEnabled()) {
            new KinesisEvent().setEventId(338).setContextId(212).setType("tune in").send();
        } else if (!isSurfEnabled()) {
            new KinesisEvent().setEventId(338).setContextId(212).setType("surf").send();
        }
    }

    /**
     * Example with all flags false: the first call sends 339 and enables tune in, the second sends
     * 340 and sets hinted, and a third sends nothing.
     */
    public static void trackTuneInUsage() {
        if (isTuneInEnabled()) {
            if (!isTuneInHinted()) {
                setTuneInHinted(true);
                new KinesisEvent().setEventId(340).setContextId(212).setType("tune in").send();
            }
        } else {
            // Once surf is enabled, enabling tune in here no longer sends 339.
            if (!isSurfReady()) {
                new KinesisEvent().setEventId(339).setContextId(212).setType("tune in").send();
            }
            setTuneInEnabled(true);
        }
    }

    public static void trackSurfUsage() {
        if (isSurfEnabled()) {
            if (!isSurfHinted()) {
                setSurfHinted(true);
                new KinesisEvent().setEventId(340).setContextId(212).setType("surf").send();
            }
        } else {
            // Surf is off in this branch, so this test always passes and 339 is always sent before
            // surf is enabled.
            if (!isSurfReady()) {
                new KinesisEvent().setEventId(339).setContextId(212).setType("surf").send();
            }
            setSurfEnabled(true);
        }
    }

    public static void trackRemoteUsage() {
        if (isRemoteEnabled()) {
            if (!isRemoteHinted()) {
                setRemoteHinted(true);
                new KinesisEvent().setEventId(340).setContextId(212).setType("remote").send();
            }
        } else {
            if (!isSurfReady()) {
                new KinesisEvent().setEventId(339).setContextId(212).setType("remote").send();
            }
            setRemoteEnabled(true);
        }
    }
}
