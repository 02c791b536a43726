package com.synera.cards.client.models;

/**
 * One branch (shop location) of a card, as the map search lists it.
 */
public class Branch {
    public String id;
    public String name;
    public String address;
    public String tel;
    public double lat;
    public double lon;
}
