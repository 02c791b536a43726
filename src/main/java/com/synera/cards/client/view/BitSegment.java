package com.synera.cards.client.view;

/**
 * A run of bits that a BitWriter appends as a whole.
 */
public final class BitSegment {
    final BitWriter data;

    public BitSegment(BitWriter data) {
        this.data = data;
    }
}
