/*
 * Collects analytics events in an in-memory queue and posts them as JSON to the configured
 * analytics URL, at most 50 per request. send queues an event and starts a background upload.
 * upload takes batches off the front of the queue under one lock and puts a failed batch back at
 * the front, so events keep their order and a failure ends the run until the next send. Events
 * queued only through enqueue go out with the next upload.
 */
package com.allefen.insights.kinesis;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Queues the analytics events and uploads them in batches to the endpoint that
 * ConfigKeys.ANALYTICS_URL names. A batch that fails stays queued for the next upload.
 */
public class KinesisManager {

    private static final String LOG_TAG = "com.allefen.insights.kinesis.KinesisManager";
    private static final int BATCH_SIZE = 50;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static KinesisManager instance;

    /**
     * Guarded by its own monitor; every read and change of the queue happens inside synchronized
     * (queue).
     */
    private final List<KinesisEvent> queue = new ArrayList<>();
    /**
     * Lets only one upload run at a time, so a failed batch is back in the queue before another
     * upload can take the events behind it.
     */
    private final Object uploadLock = new Object();
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized KinesisManager getInstance() {
        if (instance == null) {
            instance = new KinesisManager();
        }
        return instance;
    }

    /**
     * Queues the event; it goes out with the next upload.
     */
    public void enqueue(KinesisEvent event) {
        synchronized (queue) {
            queue.add(event);
        }
    }

    /**
     * Queues the event and uploads the queue in the background.
     */
    public void send(KinesisEvent event) {
        enqueue(event);
        TaskRunner.runInBackground(LOG_TAG, "upload events", this::upload);
    }

    private void upload() {
        synchronized (uploadLock) {
            while (true) {
                List<KinesisEvent> batch;
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        return;
                    }
                    // Copies up to BATCH_SIZE events from the front and removes them in the same
                    // locked block; events queued meanwhile wait their turn. Example: 120 queued
                    // events go out as batches of 50, 50 and 20.
                    batch = new ArrayList<>(queue.subList(0, Math.min(BATCH_SIZE, queue.size())));
                    queue.subList(0, batch.size()).clear();
                }
                if (!post(batch)) {
                    synchronized (queue) {
                        // Puts the batch back ahead of any events queued during the post, which
                        // keeps the order; the loop then ends. Example: if the second of the 50,
                        // 50, 20 batches fails, the queue holds those 50 followed by the 20.
                        queue.addAll(0, batch);
                    }
                    return;
                }
            }
        }
    }

    private boolean post(List<KinesisEvent> batch) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (KinesisEvent event : batch) {
            events.add(event.getFields());
        }
        Map<String, Object> body = new HashMap<>();
        // The body is one JSON object whose events array holds each event's field map.
        body.put("events", events);
        Request request = new Request.Builder()
                .url(FeatureToggle.get(ConfigKeys.ANALYTICS_URL))
                .post(RequestBody.create(JSON, GsonProvider.getGson().toJson(body)))
                .build();
        try (Response response = client.newCall(request).execute()) {
            // Any response outside 2xx counts as a failure and keeps the batch; try-with-resources
            // closes the response.
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            Logger.error(LOG_TAG, "upload of " + batch.size() + " events failed", e);
            return false;
        }
    }
}
