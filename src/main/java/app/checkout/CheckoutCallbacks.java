package app.checkout;

import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;

/**
 * What the cart and review lists ask of their screen: the note, quantity changes, and the chosen
 * payment and shipment methods.
 */
public interface CheckoutCallbacks {
    String getNote();

    void setNote(String note);

    void increaseItem(String id);

    void decreaseItem(String id);

    void removeItem(String id);

    void setQuantity(String id, int quantity);

    PaymentMethod getPaymentMethod();

    ShipmentMethod getShipmentMethod();

    String getCurrency();

    default void choosePaymentMethod() {
    }

    default void chooseShipmentMethod() {
    }

    default void onCheckoutResume() {
    }

    default void onCheckoutCancel() {
    }
}
