package com.synera.cards.client.models;

/** State of a paged load. */
public enum Status {
    RUNNING,
    SUCCESS,
    FAILED
}
