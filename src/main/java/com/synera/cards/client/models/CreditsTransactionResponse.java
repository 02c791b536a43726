package com.synera.cards.client.models;

import java.util.ArrayList;

public class CreditsTransactionResponse {
    public boolean status;
    public int code;
    public String msg;
    public Double now;
    public int expiring;
    public ArrayList<CreditTransaction> history;
}
