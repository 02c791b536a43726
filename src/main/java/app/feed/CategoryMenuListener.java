/*
 * Turns a pick in the category popup into a category filter on the host fragment's view model,
 * then reloads that fragment's order list.
 */
package app.feed;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class CategoryMenuListener implements PopupMenu.OnMenuItemClickListener {

    final OrderFragment host;

    CategoryMenuListener(final OrderFragment host) {
        this.host = host;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item 0 is ALL and becomes -1; every other item carries its category id plus one, so item
        // 5 becomes category 4.
        int id = item.getItemId();
        if (id == 0) {
            id = -1;
        } else {
            id = id - 1;
        }
        if (host.viewModel != null) {
            host.viewModel.setShopCategory(host.lifecycleOwner, id + "");
            host.observeOrders();
        }
        return true;
    }
}
