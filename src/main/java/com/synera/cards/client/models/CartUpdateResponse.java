package com.synera.cards.client.models;

import java.io.Serializable;
import java.util.List;

/**
 * A cart or an order as the shop calls return it.
 */
public class CartUpdateResponse implements Serializable {
    public boolean status;
    public int code;
    public String msg;
    public String id;
    public String card_id;
    public String currency;
    public String noted;
    public String status_cart;
    public String status_name;
    public String status_remark;
    public String payment_method;
    public String shipment_method;
    public String shipment_address;
    public String shipment_name;
    public String tracking_number;
    public String tracking_url;
    public String authorize_uri;
    public String return_uri;
    public float total_price;
    public long updated;
    public Double shipment_fee;
    public List<PaymentMethod> paymentMethods;
    public List<ShipmentMethod> shipmentMethods;
    public List<Order> orders;
    public CustomerDetail customerDetail;
}
