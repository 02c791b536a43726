package app.task;

import com.synera.cards.client.models.CartUpdateResponse;

/**
 * Receives the cart that a reorder put back together.
 */
public interface OrderActionCallback {
    public void onReorderFinish(CartUpdateResponse cartData);
}
