package com.synera.cards.client.models;

public class CreditTransaction {
    public String transaction_id;
    public String name;
    public double amount;
    public long at;
}
