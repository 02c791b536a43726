package com.synera.cards.client.models;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A shop product, or a product line of a cart (numorder is then its quantity).
 */
public class Order implements Serializable {
    public int numorder;
    public String credit_product_id;
    public String accountId;
    public String product_name;
    public String description;
    public String cdid;
    public String credit_name;
    public String credit_unit;
    public String image;
    public String image_try;
    public String image_guide;
    public String image_logo;
    public String currency;
    public String detail;
    public String cardId;
    public float product_price;
    public float product_price_beforediscount;
    public boolean hasTry;
    public boolean canbuy;
    public ArrayList<String> images;

    public Order() {
    }

    public Order(String credit_product_id, String accountId, String product_name, String description,
                 String cdid, String credit_name, String credit_unit, String image, String imageTry,
                 float product_price, float priceBeforeDiscount, boolean hasTry, String imageGuide,
                 String imageLogo, boolean canbuy, ArrayList<String> images, String detail, String cardId) {
        this.credit_product_id = credit_product_id;
        this.accountId = accountId;
        this.product_name = product_name;
        this.description = description;
        this.cdid = cdid;
        this.credit_name = credit_name;
        this.credit_unit = credit_unit;
        this.image = image;
        this.image_try = imageTry;
        this.product_price = product_price;
        this.product_price_beforediscount = priceBeforeDiscount;
        this.hasTry = hasTry;
        this.image_guide = imageGuide;
        this.image_logo = imageLogo;
        this.canbuy = canbuy;
        this.images = images;
        this.detail = detail;
        this.cardId = cardId;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Rows are the same product when their ids match; redrawn when what they show changed. */
    public static final DiffUtil.ItemCallback<Order> DIFF_CALLBACK = new DiffUtil.ItemCallback<Order>() {
        @Override
        public boolean areItemsTheSame(@NonNull Order oldItem, @NonNull Order newItem) {
            return same(oldItem.credit_product_id, newItem.credit_product_id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Order oldItem, @NonNull Order newItem) {
            return same(oldItem.product_name, newItem.product_name)
                    && same(oldItem.image, newItem.image)
                    && same(oldItem.currency, newItem.currency)
                    && oldItem.product_price == newItem.product_price
                    && oldItem.product_price_beforediscount == newItem.product_price_beforediscount
                    && oldItem.numorder == newItem.numorder
                    && oldItem.hasTry == newItem.hasTry
                    && oldItem.canbuy == newItem.canbuy;
        }
    };
}
