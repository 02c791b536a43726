/*
 * Opens ImageFullViewActivity for a tapped feed row when the adapter reports an image URL at that
 * position, passing the URL as cardurl and the owner's card id as cardid, then applies the slide
 * transition.
 */
package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.synera.cards.client.ImageFullViewActivity;
import com.synera.cards.yaowarat.R;

class ImageClickListener implements AdapterView.OnItemClickListener {
    final FeedFragment2 owner;

    ImageClickListener(FeedFragment2 feedFragment) {
        owner = feedFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        String imageUrl = owner.adapter.getImageUrl(i);
        if (imageUrl != null) {
            Intent intent = new Intent(owner.context, ImageFullViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cardurl", imageUrl);
            bundle.putString("cardid", owner.cardId);
            intent.putExtras(bundle);
            owner.startActivity(intent);
            ((Activity)owner.context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
        }
    }
}
