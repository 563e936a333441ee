package com.allefen.insights.kinesis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: its fields by name, set in a chain and sent through KinesisManager.
 */
public class KinesisEvent {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public KinesisEvent() {
    }

    public KinesisEvent(int eventId) {
        setEventId(eventId);
    }

    private KinesisEvent put(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    Map<String, Object> getFields() {
        return fields;
    }

    public void send() {
        KinesisManager.getInstance().send(this);
    }

    public KinesisEvent setEventId(int eventId) {
        return put("eventid", eventId);
    }

    public KinesisEvent setContextId(int contextId) {
        return put("contextid", contextId);
    }

    public KinesisEvent setType(String type) {
        return put("type", type);
    }

    public KinesisEvent setCarousel(String carousel) {
        return put("carousel", carousel);
    }

    public KinesisEvent setCarouselId(String carouselId) {
        return put("carouselid", carouselId);
    }

    public KinesisEvent setColumn(int column) {
        return put("column", column);
    }

    public KinesisEvent setRow(int row) {
        return put("row", row);
    }

    public KinesisEvent setPosition(int position) {
        return put("position", position);
    }

    public KinesisEvent setChannelId(String channelId) {
        return put("channelid", channelId);
    }

    public KinesisEvent setChannelNumber(String channelNumber) {
        return put("channelnumber", channelNumber);
    }

    public KinesisEvent setTabId(String tabId) {
        return put("tabid", tabId);
    }

    public KinesisEvent setTabName(String tabName) {
        return put("tabname", tabName);
    }

    public KinesisEvent setTabOrder(int tabOrder) {
        return put("taborder", tabOrder);
    }

    public KinesisEvent setShowId(String showId) {
        return put("showid", showId);
    }

    public KinesisEvent setEpisodeId(String episodeId) {
        return put("episodeid", episodeId);
    }

    public KinesisEvent setTeamId(String teamId) {
        return put("teamid", teamId);
    }

    public KinesisEvent setSetting(String setting) {
        return put("setting", setting);
    }

    public KinesisEvent setValue(String value) {
        return put("value", value);
    }
}
