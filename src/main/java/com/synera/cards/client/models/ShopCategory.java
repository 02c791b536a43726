package com.synera.cards.client.models;

public class ShopCategory {
    public String id;
    public String name;
    public String product_count;
    public String thumbnail;
}
