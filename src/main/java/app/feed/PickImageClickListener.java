/*
 * Forwards each click on its view to the given composer's launchImagePicker.
 */
package app.feed;

import android.view.View;

class PickImageClickListener implements View.OnClickListener {
    final MessageFragment composer;
    PickImageClickListener(MessageFragment composer) {
        this.composer = composer;
    }
    @Override
    public void onClick(View v) {
        composer.launchImagePicker();
    }
}
