/*
 * Records a voice feedback answer in two steps: an analytics event (id 342, source voice) is sent
 * at once on the calling thread, then a background task posts yes or no answers to the NLP
 * feedback endpoint.
 */
package com.allefen.util;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.insights.kinesis.KinesisEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoiceFeedbackReporter {

    private static final String TAG = "com.allefen.util.VoiceFeedbackReporter";

    /**
     * position becomes the event's context id, and value is sent as the event type whatever it is.
     */
    public static void sendVoiceFeedback(String value, String utteranceId, String query, int position) {
        // log feedback event to kinesis
        new KinesisEvent()
                .setEventId(342)
                .setContextId(position)
                .setSource("voice")
                .setType(value)
                .setQuery(query)
                .setUtteranceId(utteranceId)
                .send();

        // post voice feedback to server
        TaskRunner.runInBackground(TAG, "sendFeedback", () -> postFeedback(value, utteranceId));
    }

    private static void postFeedback(String value, String utteranceId) {
        // Only YES or NO, in any letter case, reach the server; any other value goes only into the
        // analytics event.
        if ("YES".equalsIgnoreCase(value) || "NO".equalsIgnoreCase(value)) {
            Call<String> call = PeelCloud.getNlpResourceClient().postFeedback(utteranceId, value);
            // enqueue runs the request asynchronously, and both callbacks only log, so the result
            // never reaches the caller.
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Logger.debug(TAG, "Voice Feedback API response : " + (response != null ? response.body() : "response"));
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Logger.error(TAG, "Voice Feedback API response error : " + t.getLocalizedMessage());
                }
            });
        }
    }

}
