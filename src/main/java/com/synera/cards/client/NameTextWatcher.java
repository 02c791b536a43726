package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Writes the photo card's name as it is typed.
 */
class NameTextWatcher implements TextWatcher {
	NameTextWatcher(PhotoCardEdit photoCardEdit) {
		this.edit = photoCardEdit;
	}

	final PhotoCardEdit edit;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		edit.updateName(s.toString());
	}
}
