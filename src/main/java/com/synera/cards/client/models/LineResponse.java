package com.synera.cards.client.models;

/**
 * Answer of a LINE Pay order: the payment URIs to open and the return/complete URIs to watch.
 */
public class LineResponse {
    public int code;
    public String msg;
    public String payment_app_uri;
    public String payment_web_uri;
    public String return_uri;
    public String complete_uri;
}
