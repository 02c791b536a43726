package com.synera.cards.client.models;

/**
 * A reward of a card, bought with points.
 */
public class Rewards {
    public String reward_id;
    public String card_id;
    public String card_name;
    public String name;
    public String remark;
    public String display_amount;
    public String image_path;
    public int use_point;
    public int priority;
    public long start_date;
    public long expire_date;
}
