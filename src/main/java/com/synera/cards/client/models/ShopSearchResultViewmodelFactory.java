package com.synera.cards.client.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Builds the ShopSearchResultViewmodel of one card.
 */
public class ShopSearchResultViewmodelFactory implements ViewModelProvider.Factory {
    private final String cardName;
    private final String cardId;
    private final Context context;

    public ShopSearchResultViewmodelFactory(String cardName, String cardId, Context context) {
        this.cardName = cardName;
        this.cardId = cardId;
        this.context = context;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new ShopSearchResultViewmodel(cardName, cardId, context);
    }
}
