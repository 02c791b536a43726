package com.synera.cards.client.models;

/**
 * A list answer of the shop calls: success flag, message, the data and the server's total.
 */
public class Response<T> {
    public boolean status;
    public String msg;
    public T data;
    public int size;
}
