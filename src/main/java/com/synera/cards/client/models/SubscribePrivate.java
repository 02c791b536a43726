package com.synera.cards.client.models;

/**
 * The private card, its one-time password and level that the consent screen subscribes with once
 * consent is given (ConsentViewmodel mode 4).
 */
public class SubscribePrivate {
    public final String cardId;
    public final String totp;
    public final String level;

    public SubscribePrivate(String cardId, String totp, String level) {
        this.cardId = cardId;
        this.totp = totp;
        this.level = level;
    }
}
