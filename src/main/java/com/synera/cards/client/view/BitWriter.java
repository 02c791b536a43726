package com.synera.cards.client.view;

import androidx.annotation.NonNull;

import java.util.BitSet;

/**
 * A BitWriter is an empty {@link BitSet} that is appended to while encoding.
 */
public final class BitWriter implements Cloneable {

	private BitSet bits;
	private int length;
	
	public BitWriter() {
		bits = new BitSet();
		length = 0;
	}
	/**
	 * Provides the current logical size of the underlying bit set
	 */
	public int length() {
		return length;
	}
	
	/**
	 * Append the low order bits of a value to the buffer, MSB first.
	 * @param x data to be written to the buffer
	 * @param bs number of bits to be written (MSB first) from x 0..31
	 */
	public void writeBits(int x, int bs) {
		// bs must be 0..31, and x must fit in bs bits. writeBits(5, 3) is accepted, but
		// writeBits(8, 3) throws. Any negative x throws, and bs 0 accepts only x 0.
		if (bs < 0 || bs > 31 || (x >>> bs) != 0)
			throw new IllegalArgumentException("Value out of range");
		for (int i = (bs - 1); i >= 0; i--, length++) {
			bits.set(length, ((x >>> i) & 1) != 0); // append, MSB first
		}
	}
	
	/**
	 * Appends all bits held by the given segment
	 */
	public void append(@NonNull BitSegment o) {
		BitWriter b = o.data;
		// Copies up to the other writer's logical length, so its trailing zero bits are kept.
		for(int i = 0; i < b.length; i++, length++) {
			bits.set(length, b.bits.get(i));
		}
	}
	
	@Override
	public BitWriter clone() {
		try {
			BitWriter o = (BitWriter)super.clone();
			// The BitSet is deep-copied so the clone and the original can be appended to
			// independently.
			o.bits = (BitSet)o.bits.clone();
			return o;
		} catch(CloneNotSupportedException e) {
			throw new AssertionError(e); 
		}
	}
	
	/**
	 * Packs the bits into bytes, MSB first
	 */
	public byte[] toByteArray() {
		// Rounds up to whole bytes: 10 bits give 2 bytes, and the unused low bits of the last byte
		// stay 0. Bit i goes to byte i/8 at position 7 - i%8, so bit 0 is the top bit of byte 0.
		byte[] result = new byte[(length + 7) / 8];
		for (int i = 0; i < length; i++) {
			result[i >>> 3] |= bits.get(i) ? 1 << (7 - (i & 7)) : 0;
		}
		return result;
	}
}
