package com.synera.cards.client.models;

import java.io.Serializable;

public class ShipmentMethod implements Serializable {
    public int id;
    public int weight;
    public String name;
    public String remark;
    public String value1;
    public String value2;
    public String value3;
    public String address;
    public double fee;
    public boolean isActive;
}
