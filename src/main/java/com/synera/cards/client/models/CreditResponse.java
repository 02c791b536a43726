package com.synera.cards.client.models;

import java.util.ArrayList;

public class CreditResponse {
    public boolean status;
    public int code;
    public String msg;
    public ArrayList<Credit> data;
}
