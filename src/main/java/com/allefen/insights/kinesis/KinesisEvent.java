/*
 * Builds one analytics event as an ordered map from field names to values. Each setter writes one
 * fixed lowercase key through put and returns the event, so calls chain. send hands a copy of the
 * map to KinesisManager, which queues it and later uploads it as JSON, so the event itself stays
 * open for changes.
 */
package com.allefen.insights.kinesis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: its fields by name, set in a chain and sent through KinesisManager.
 */
public class KinesisEvent {

    /**
     * A LinkedHashMap keeps the fields in the order they were first set; setting a field again
     * changes its value but not its place.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public KinesisEvent() {
    }

    /**
     * Does the same as the empty constructor followed by setEventId.
     */
    public KinesisEvent(int eventId) {
        setEventId(eventId);
    }

    /**
     * The one place where fields are written; returning this lets the setters chain.
     */
    private KinesisEvent put(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    /**
     * Gives null for a field that was never set.
     */
    public Object get(String name) {
        return fields.get(name);
    }

    /**
     * Package-private so KinesisManager can turn the fields into the upload body; it returns the
     * live map, not a copy.
     */
    Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Sends the event as it stands now: the caller may change and send it again.
     */
    public void send() {
        // Builds a new event with the same entries, so later setter calls on this one cannot reach
        // the queued copy. The values themselves are strings and boxed numbers, which do not
        // change. Example: set screen to "home", send, set it to "guide", send; two events go out,
        // one with each screen.
        KinesisEvent copy = new KinesisEvent();
        copy.fields.putAll(fields);
        KinesisManager.getInstance().send(copy);
    }

    public KinesisEvent setEventId(int eventId) {
        // Writes the same eventid key that the int constructor sets.
        return put("eventid", eventId);
    }

    public KinesisEvent setContextId(int contextId) {
        // Shares the key contextid with the String overload. Whichever is called last wins, and
        // its type decides whether the JSON value is a number or a string.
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

    public KinesisEvent setSource(String source) {
        return put("source", source);
    }

    public KinesisEvent setQuery(String query) {
        return put("query", query);
    }

    public KinesisEvent setUtteranceId(String utteranceId) {
        return put("utteranceid", utteranceId);
    }

    public KinesisEvent setCountry(String country) {
        return put("country", country);
    }

    public KinesisEvent setTimestamp(String timestamp) {
        // Stored as the given string, unchanged; its format is up to the caller.
        return put("timestamp", timestamp);
    }

    public KinesisEvent setStatus(String status) {
        return put("status", status);
    }

    public KinesisEvent setMessage(String message) {
        return put("message", message);
    }

    public KinesisEvent setDeviceType(int deviceType) {
        // Shares the key devicetype with the String overload. The last call decides the value and
        // whether it is sent as a number or a string.
        return put("devicetype", deviceType);
    }

    public KinesisEvent setBrand(String brand) {
        return put("brand", brand);
    }

    public KinesisEvent setAppVersion(String appVersion) {
        return put("appversion", appVersion);
    }

    public KinesisEvent setModelNumber(String modelNumber) {
        return put("modelnumber", modelNumber);
    }

    public KinesisEvent setReportType(String reportType) {
        return put("reporttype", reportType);
    }

    public KinesisEvent setSessionId(String sessionId) {
        return put("sessionid", sessionId);
    }

    public KinesisEvent setProviderId(String providerId) {
        return put("providerid", providerId);
    }

    public KinesisEvent setCodeset(String codeset) {
        // Uses the key codeset, separate from codesetid written by setCodesetId, so both can
        // appear in one event.
        return put("codeset", codeset);
    }

    public KinesisEvent setTestedCodeset(String testedCodeset) {
        return put("testedcodeset", testedCodeset);
    }

    public KinesisEvent setCommand(String command) {
        return put("command", command);
    }

    public KinesisEvent setScreen(String screen) {
        return put("screen", screen);
    }

    public KinesisEvent setModel(String model) {
        return put("model", model);
    }

    public KinesisEvent setFeedbackType(String feedbackType) {
        return put("feedbacktype", feedbackType);
    }

    public KinesisEvent setEmail(String email) {
        return put("email", email);
    }

    public KinesisEvent setUserId(String userId) {
        return put("userid", userId);
    }

    public KinesisEvent setGroupId(String groupId) {
        return put("groupid", groupId);
    }

    public KinesisEvent setProvider(String provider) {
        return put("provider", provider);
    }

    public KinesisEvent setDetailId(String detailId) {
        return put("detailid", detailId);
    }

    public KinesisEvent setContextId(String contextId) {
        // Overwrites a value set by the int overload of setContextId, and the field then goes out
        // as a string.
        return put("contextid", contextId);
    }

    public KinesisEvent setAdCategory(String adCategory) {
        return put("adcategory", adCategory);
    }

    public KinesisEvent setProviderName(String providerName) {
        return put("providername", providerName);
    }

    public KinesisEvent setPlacementId(String placementId) {
        return put("placementid", placementId);
    }

    public KinesisEvent setSourceName(String sourceName) {
        return put("sourcename", sourceName);
    }

    public KinesisEvent setAdUnit(String adUnit) {
        return put("adunit", adUnit);
    }

    public KinesisEvent setAdWidth(int adWidth) {
        return put("adwidth", adWidth);
    }

    public KinesisEvent setAdHeight(int adHeight) {
        return put("adheight", adHeight);
    }

    public KinesisEvent setAdType(String adType) {
        return put("adtype", adType);
    }

    public KinesisEvent setPageId(String pageId) {
        return put("pageid", pageId);
    }

    public KinesisEvent setFailureReason(String failureReason) {
        return put("failurereason", failureReason);
    }

    public KinesisEvent setOpenAction(String openAction) {
        return put("openaction", openAction);
    }

    public KinesisEvent setPriority(int priority) {
        return put("priority", priority);
    }

    public KinesisEvent setPcr(float pcr) {
        // Stored as a boxed Float, so it goes out as a JSON number.
        return put("pcr", pcr);
    }

    public KinesisEvent setDuration(int duration) {
        return put("duration", duration);
    }

    public KinesisEvent setLoadTime(long loadTime) {
        // Stored as a boxed Long, so it goes out as a JSON number.
        return put("loadtime", loadTime);
    }

    public KinesisEvent setSetting(String setting) {
        return put("setting", setting);
    }

    public KinesisEvent setValue(String value) {
        return put("value", value);
    }

    public KinesisEvent setRoomId(String roomId) {
        return put("roomid", roomId);
    }

    public KinesisEvent setRoomName(String roomName) {
        return put("roomname", roomName);
    }

    public KinesisEvent setDeviceBrand(String deviceBrand) {
        return put("devicebrand", deviceBrand);
    }

    public KinesisEvent setCodesetId(String codesetId) {
        // Uses the key codesetid; setCodeset writes the other codeset field.
        return put("codesetid", codesetId);
    }

    public KinesisEvent setAction(String action) {
        return put("action", action);
    }

    public KinesisEvent setCount(int count) {
        return put("count", count);
    }

    public KinesisEvent setBatteryLevel(int batteryLevel) {
        return put("batterylevel", batteryLevel);
    }

    public KinesisEvent setSavingDetails(String savingDetails) {
        return put("savingdetails", savingDetails);
    }

    public KinesisEvent setSavingResult(String savingResult) {
        return put("savingresult", savingResult);
    }

    public KinesisEvent setDeviceType(String deviceType) {
        // Overwrites a value set by the int overload of setDeviceType, and the field then goes out
        // as a string.
        return put("devicetype", deviceType);
    }

    public KinesisEvent setCountryCode(String countryCode) {
        return put("countrycode", countryCode);
    }

    public KinesisEvent setOldCodesetId(String oldCodesetId) {
        // The old and new codeset ids use separate keys, so one event can carry both sides of a
        // codeset change.
        return put("oldcodesetid", oldCodesetId);
    }

    public KinesisEvent setNewCodesetId(String newCodesetId) {
        return put("newcodesetid", newCodesetId);
    }

    public KinesisEvent setActiveFlag(String activeFlag) {
        return put("activeflag", activeFlag);
    }

    public KinesisEvent setIrSource(String irSource) {
        return put("irsource", irSource);
    }

    public KinesisEvent setOldUes(int oldUes) {
        // Like the codeset ids, the old and new UES values sit under separate keys in the same
        // event.
        return put("oldues", oldUes);
    }

    public KinesisEvent setNewUes(int newUes) {
        return put("newues", newUes);
    }

    public KinesisEvent setOldFunctionId(String oldFunctionId) {
        return put("oldfunctionid", oldFunctionId);
    }

    public KinesisEvent setNewFunctionId(String newFunctionId) {
        return put("newfunctionid", newFunctionId);
    }

    public KinesisEvent setInput(String input) {
        return put("input", input);
    }
}
