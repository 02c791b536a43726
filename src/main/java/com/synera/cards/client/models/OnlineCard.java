package com.synera.cards.client.models;

/**
 * A card of the online store (/v2_get_online_cards, /v2_get_online_card_detail).
 */
public class OnlineCard {
    public String id;
    public String name;
    public String description;
    public String iconurl;
    public int price;
    /** 0 not subscribed, 1 waiting, 2 subscribed. */
    public int subscribeStatus;
    /** 1 NEW, 2 HOT, 3 UNVERIFIED, else 0. */
    public int onlineStatus;
    public int order;
    /** Expiry time in seconds, 0 when none. */
    public long expireStatus;
    public boolean isSubscribed;
    public boolean isFull;
    public boolean selfSubscribe;

    public OnlineCard() {
    }
}
