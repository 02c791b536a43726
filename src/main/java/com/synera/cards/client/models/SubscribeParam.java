package com.synera.cards.client.models;

/**
 * The card that the consent screen subscribes to once consent is given (ConsentViewmodel mode 2).
 */
public class SubscribeParam {
    public final String cardId;

    public SubscribeParam(String cardId) {
        this.cardId = cardId;
    }
}
