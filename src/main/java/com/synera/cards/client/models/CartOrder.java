package com.synera.cards.client.models;

/**
 * One row of the order history.
 */
public class CartOrder {
    public String id;
    public String status;
    public String status_name;
    public String image;
    public long update_date;
    public float price;
}
