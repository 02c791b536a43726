package com.synera.cards.client.models;

/**
 * A credit package that can be bought.
 */
public class CreditsPrice {
    public String cdpid;
    public String card_id;
    public String cdid;
    public String name;
    public String currency;
    public double credit_value;
    public Double price;
    public boolean canbuy;
    public boolean usingline;
    public boolean usingomise;
}
