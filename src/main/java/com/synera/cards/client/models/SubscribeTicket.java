package com.synera.cards.client.models;

/**
 * The ticket serial that the consent screen subscribes with once consent is given
 * (ConsentViewmodel mode 3).
 */
public class SubscribeTicket {
    public final String serial;
    public final String rand;

    public SubscribeTicket(String serial, String rand) {
        this.serial = serial;
        this.rand = rand;
    }
}
