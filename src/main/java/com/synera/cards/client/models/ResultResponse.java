package com.synera.cards.client.models;

import android.os.Bundle;

/**
 * Outcome of a server call: the answer code (200 is success), its message and the id it names.
 * Also read by Gson from the booking calls' JSON bodies.
 */
public class ResultResponse {
    public int code;
    public String msg;
    public String id;
    /** Extra values for the caller; set in code, never read from JSON. */
    public transient Bundle data;

    public ResultResponse() {
    }
}
