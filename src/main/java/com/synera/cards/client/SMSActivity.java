/*
 * Wires two buttons to card actions for one fixed online card, OL45. The remove button runs a
 * DeleteCardTask for that id. The add button asks a PaymentProcess built in onCreate to confirm a
 * subscription for an OnlineCard filled in locally. The activity registers itself as the delete
 * and payment callback, but every callback method is empty, so neither outcome changes the screen.
 */
package com.synera.cards.client;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.task.DeleteCardTask;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.yaowarat.R;

public class SMSActivity extends BaseAppActivity implements DeleteCardTask.DeleteCallback, PaymentProcess.PaymentListener {
    private Button addCardButton;
    private Button removeCardButton;
    private OnlineCard onlineCard;
    private Context context;
    private PaymentProcess paymentProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_sms);
        addCardButton = (Button)findViewById(R.id.add_card);
        removeCardButton = (Button) findViewById(R.id.remove_card);
        context=this;
        // The card's id, subscription flag, price, description and expiry are set by hand rather
        // than loaded, and the remove button uses the same id.
        onlineCard=new OnlineCard();
        onlineCard.id="OL45";
        onlineCard.isSubscribed=false;
        onlineCard.price=10;
        onlineCard.description="asfsafsaf";
        onlineCard.expireStatus=1433548799l;
        removeCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    new DeleteCardTask(context, "OL45").execute(new Integer[]{0});

            }
        });
    paymentProcess=new PaymentProcess(this,onlineCard,this);
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paymentProcess.confirmSubscribe();
            }
        });
    }

    @Override
    public void onDeleted(String cardId) {

    }

    @Override
    public void createProgress() {

    }

    @Override
    public void dismisProgress() {

    }

    @Override
    public void onSubscribeClick() {

    }

    @Override
    public void onPurchaseStarted(String sku) {

    }

    @Override
    public void onPaymentFailed(String message) {

    }

    @Override
    public void onPaymentSucceeded(String sku) {

    }
}
