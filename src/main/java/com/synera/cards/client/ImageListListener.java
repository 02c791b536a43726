package com.synera.cards.client;

import com.synera.cards.client.view.DragAndSwipeListView;

/**
 * A photo swiped out of the list becomes the card's cover; the returned item undoes that.
 */
class ImageListListener implements DragAndSwipeListView.DismissCallback {
	ImageListListener(PhotoCardEdit photoCardEdit) {
		this.edit = photoCardEdit;
	}

	final PhotoCardEdit edit;

	@Override
	public DragAndSwipeListView.DeletedItem createDeletedItem(DragAndSwipeListView listview, int position) {
		return edit.new ImageSwipeHandler(position);
	}
}
