/*
 * Checks how VoiceAssistantPrompts chooses its title and prompt strings, compared with the string
 * resources through StringUtil. It also checks which analytics events its setup and usage calls
 * send. Tracking remote usage turns remote on and changes the no-voice prompt. Turning surf on
 * switches the title and prompts and cuts the events down to a single tune-in one.
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allefen.StubsRule;
import com.allefen.stubs.StubServer;
import com.allefen.ui.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantPromptsTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
    }


    @Test
    public void usageTurnsStepsOnAndReachesTheCollector() throws Exception {
        // Before any usage these are the welcome title and the first no-voice prompt.
        assertEquals(StringUtil.getString(R.string.welcome_to_voice_assistant), VoiceAssistantPrompts.getAssistantTitle());
        assertEquals(StringUtil.getString(R.string.now_try_turning_on_your), VoiceAssistantPrompts.getNoVoicePrompt());
        VoiceAssistantPrompts.sendSetupEvent();

        // The first remote usage turns remote on and moves the no-voice prompt on.
        VoiceAssistantPrompts.trackRemoteUsage();
        assertTrue(VoiceAssistantPrompts.isRemoteEnabled());
        assertEquals(StringUtil.getString(R.string.you_can_also_say), VoiceAssistantPrompts.getNoVoicePrompt());
        VoiceAssistantPrompts.trackRemoteUsage();
        VoiceAssistantPrompts.trackRemoteUsage();

        // One setup call and three remote usages give exactly three events: 338 with type remote
        // and context 212, then 339, then 340 with type remote.
        List<JsonObject> events = stubs.analytics.awaitEvents(3, 10000);
        assertEquals(3, events.size());
        assertEquals(338, events.get(0).get("eventid").getAsInt());
        assertEquals("remote", events.get(0).get("type").getAsString());
        assertEquals(212, events.get(0).get("contextid").getAsInt());
        assertEquals(339, events.get(1).get("eventid").getAsInt());
        assertEquals(340, events.get(2).get("eventid").getAsInt());
        assertEquals("remote", events.get(2).get("type").getAsString());
        // The extra wait shows that no fourth event follows.
        Thread.sleep(300);
        assertEquals(3, stubs.analytics.events().size());
    }

    @Test
    public void surfTurnedOnEndsThePromptsAndThe339Events() throws Exception {
        VoiceAssistantPrompts.setSurfEnabled(true);
        assertEquals(StringUtil.getString(R.string.voice_assistant), VoiceAssistantPrompts.getAssistantTitle());
        // With surf on, the no-voice prompt is the empty string.
        assertEquals("", VoiceAssistantPrompts.getNoVoicePrompt());
        assertEquals(StringUtil.getString(R.string.google_speech_prompt_message), VoiceAssistantPrompts.getRemoteOrTuneInPrompt());
        // the first surf prompt looks at remote and tune in alone
        assertEquals(StringUtil.getString(R.string.now_try_turning_on_your_with), VoiceAssistantPrompts.getSurfPrompt());
        VoiceAssistantPrompts.sendSetupEvent();
        VoiceAssistantPrompts.trackTuneInUsage();
        assertTrue(VoiceAssistantPrompts.isTuneInEnabled());
        VoiceAssistantPrompts.trackTuneInUsage();

        // The setup call and two tune-in usages send a single event, 340 with type "tune in".
        List<JsonObject> events = stubs.analytics.awaitEvents(1, 10000);
        Thread.sleep(300);
        events = stubs.analytics.events();
        assertEquals(1, events.size());
        assertEquals(340, events.get(0).get("eventid").getAsInt());
        assertEquals("tune in", events.get(0).get("type").getAsString());
    }
}
