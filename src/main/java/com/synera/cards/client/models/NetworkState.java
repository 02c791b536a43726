package com.synera.cards.client.models;

/**
 * State of a paged load and its message (set when it failed).
 */
public class NetworkState {
    public final Status status;
    public final String msg;

    public NetworkState(Status status, String msg) {
        this.status = status;
        this.msg = msg;
    }
}
