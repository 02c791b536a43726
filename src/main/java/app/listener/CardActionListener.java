package app.listener;

import com.synera.cards.client.models.Order;

/**
 * A tap on a product row (onItemClick) or on its try button (onTryClick).
 */
public interface CardActionListener {
    void onItemClick(Order order);

    void onTryClick(Order order);
}
