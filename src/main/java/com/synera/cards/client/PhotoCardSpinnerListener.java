/*
 * Spinner selection handler that reads the display name and the category id for the chosen
 * position from the editor's category adapter and passes both to updateCategory. Clearing the
 * selection leaves the editor untouched.
 */
package com.synera.cards.client;

import android.view.View;
import android.widget.AdapterView;

class PhotoCardSpinnerListener implements AdapterView.OnItemSelectedListener {

    final PhotoCardEdit edit;

    PhotoCardSpinnerListener(PhotoCardEdit edit) {
        this.edit = edit;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String name = (String) this.edit.categoryAdapter.getItem(position);
        this.edit.updateCategory(name, this.edit.categoryAdapter.getCategoryId(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
