/*
 * Retry handler for a StoreFragment: shows its reconnect state, clears its loading flag, then
 * calls loadMore from the current offset with null.
 */
package app.feed;

import android.view.View;

class RetryClickListener2 implements android.view.View.OnClickListener {

    final StoreFragment owner;

    RetryClickListener2(StoreFragment storefragment) {
        owner = storefragment;
    }

    @Override
    public void onClick(View view) {

        owner.showReconnect();
        owner.loading = false;
        owner.loadMore(owner.offset, null);
    }
}
