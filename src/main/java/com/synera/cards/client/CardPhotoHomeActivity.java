package com.synera.cards.client;

/**
 * Home of a card that is not online (a photo card): the card home with its photo tab, cover from
 * the card's own photos, edit and photo viewer, as CardHomeActivity shows a card whose id has no
 * "OL" prefix.
 */
public class CardPhotoHomeActivity extends CardHomeActivity {
}
