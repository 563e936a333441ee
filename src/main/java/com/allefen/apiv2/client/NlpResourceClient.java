/*
 * Declares the cloud call that posts feedback on a voice utterance.
 */
package com.allefen.apiv2.client;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The cloud API's voice (NLP) resources.
 */
public interface NlpResourceClient {

    /**
     * Sends both values form-encoded, relative to the client's base address; the body comes back
     * as plain text.
     */
    @FormUrlEncoded
    @POST("nlp/feedback")
    Call<String> postFeedback(@Field("utterance_id") String utteranceId, @Field("feedback") String value);
}
