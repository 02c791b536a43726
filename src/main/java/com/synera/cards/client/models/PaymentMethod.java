package com.synera.cards.client.models;

import java.io.Serializable;
import java.util.List;

public class PaymentMethod implements Serializable {
    public int id;
    public int min;
    public int max;
    public int weight;
    public String name;
    public String type;
    public String remark;
    public String credit_name;
    public String credit_unit;
    public List<String> values;
    public boolean isActive;
}
