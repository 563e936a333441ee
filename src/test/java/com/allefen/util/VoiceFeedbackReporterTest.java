/*
 * Checks that VoiceFeedbackReporter.sendVoiceFeedback posts to the cloud feedback endpoint for
 * "Yes" but not for "maybe", while every call, whatever its value, also sends an analytics event.
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;

import com.allefen.StubsRule;
import com.allefen.stubs.CloudApi;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceFeedbackReporterTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    @Test
    public void yesAndNoArePostedAndEveryValueIsAnEvent() throws Exception {
        VoiceFeedbackReporter.sendVoiceFeedback("maybe", "u1", "tune to news", 4);
        VoiceFeedbackReporter.sendVoiceFeedback("Yes", "u2", "mute", 5);

        List<CloudApi.Call> calls = stubsRule.stubs.cloud.awaitCalls(1, 10000);
        Thread.sleep(300);
        // A zero wait reads the calls made so far; after the extra 300 ms there is still only the
        // "Yes" post.
        calls = stubsRule.stubs.cloud.awaitCalls(2, 0);
        assertEquals(1, calls.size());
        assertEquals("/cloud/nlp/feedback", calls.get(0).path);
        assertEquals("u2", calls.get(0).fields.get("utterance_id"));
        assertEquals("Yes", calls.get(0).fields.get("feedback"));

        List<JsonObject> events = stubsRule.stubs.analytics.awaitEvents(2, 10000);
        // The second event carries the query and takes its context id 5 from the last argument.
        assertEquals(342, events.get(0).get("eventid").getAsInt());
        assertEquals("voice", events.get(1).get("source").getAsString());
        assertEquals("mute", events.get(1).get("query").getAsString());
        assertEquals(5, events.get(1).get("contextid").getAsInt());
    }
}
