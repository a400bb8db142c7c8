/*
 * Lists the possible outcomes for a dialed contact. Each carries the key stored in JSON, a label
 * for display and an ARGB colour used as the row background.
 */
package com.daltavio.callbot.data.model;

public enum CallResultState {
    BUSY("busy", "Busy", 0xFFFFCC00),
    CALLING("calling", "Calling", 0xFF4A4A4A),
    HANGUP("hangup", "Hung Up", 0xFFFF3B30),
    NO_ANSWER("no-answer", "No Answer", 0xFFFFCC00),
    COMPLETE("complete", "Complete", 0xFF4CD964),
    READY("ready", "Ready", 0xFF9B9B9B),
    MESSAGE("message", "Voice Mail", 0xFF34AADC),
    ERROR("error", "Error", 0xFFFF3B30);

    public final int color;
    public final String key;
    public final String description;

    CallResultState(String key, String description, int color) {
        this.color = color;
        this.key = key;
        this.description = description;
    }

    /**
     * Scans the values in order; a null or unrecognised key returns ERROR, so "message" maps to
     * MESSAGE while "voicemail" maps to ERROR.
     */
    public static CallResultState getCallResultState(String key) {
        for (CallResultState state : CallResultState.values()) {
            if (state.key.equals(key)) {
                return state;
            }
        }
        return ERROR;
    }
}
