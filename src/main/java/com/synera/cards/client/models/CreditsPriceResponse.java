package com.synera.cards.client.models;

import java.util.List;

public class CreditsPriceResponse {
    public boolean status;
    public int code;
    public String msg;
    public List<CreditsPrice> data;
}
