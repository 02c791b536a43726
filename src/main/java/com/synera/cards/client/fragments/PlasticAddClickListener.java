package com.synera.cards.client.fragments;

import android.content.Intent;
import android.view.View;

import com.synera.cards.client.BindPlasticActivity;

/**
 * Opens the plastic card screen for the card shown; its result (request 2011) reloads the card
 * view.
 */
class PlasticAddClickListener implements View.OnClickListener {
    PlasticAddClickListener(InformationFragment informationFragment) {
        this.fragment = informationFragment;
    }

    final InformationFragment fragment;

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(fragment.getContext(), BindPlasticActivity.class);
        intent.putExtra("card_id", fragment.cardId);
        fragment.startActivityForResult(intent, 2011);
    }
}
