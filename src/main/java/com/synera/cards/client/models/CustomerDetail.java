package com.synera.cards.client.models;

import java.io.Serializable;

/**
 * The buyer of a cart (the "customer" object of the cart answer).
 */
public class CustomerDetail implements Serializable {
    public String uid;
    public String fname;
    public String lname;
    public String mail;
    public String tel;
    public String address;
    public String social;
}
