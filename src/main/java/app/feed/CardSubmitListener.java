/*
 * Checks the point-use form before sending it: an ID whose raw text is not 13 characters gets an
 * error, card fields that are not 4, 2 and 4 characters long show the error icon, and otherwise
 * the ID and a masked card string go onto the pending use before the dialog closes and loader 3
 * starts.
 */
package app.feed;

import android.view.View;

import com.synera.cards.yaowarat.R;

class CardSubmitListener implements View.OnClickListener {
    final PointFragment.UsePointCallbacks owner;

    CardSubmitListener(PointFragment.UsePointCallbacks usepointcallbacks) {
        owner = usepointcallbacks;
    }

    @Override
    public void onClick(View view) {
        if(owner.fragment.thaiIdInput.getRawText() == null || owner.fragment.thaiIdInput.getRawText().isEmpty() || owner.fragment.thaiIdInput.getRawText().length() != 13){
            owner.fragment.thaiIdInput.setError("Invalid input");
            return;
        }else {
            if (owner.fragment.creditFirst.length() != 4 || owner.fragment.creditSecond.length() != 2 || owner.fragment.creditThird.length() != 4) {
                owner.fragment.creditPassIcon.setVisibility(View.VISIBLE);
                owner.fragment.creditPassIcon.setImageResource(R.drawable.indicator_input_error);
                return;
            }else {
                // Only the first four, next two and last four digits are kept; inputs "1234", "56"
                // and "7890" give "1234-56xx-xxxx-7890".
                String card = String.format("%s-%sxx-xxxx-%s", owner.fragment.creditFirst.getText().toString(),owner.fragment.creditSecond.getText().toString(),owner.fragment.creditThird.getText().toString());
                owner.fragment.pendingUse.token = owner.fragment.thaiIdInput.getRawText();
                owner.fragment.pendingUse.secret = card;
                owner.detailsDialog.dismiss();
                if (owner.fragment.progressListener != null) {
                    owner.fragment.progressListener.createProgress();
                }
                owner.fragment.getLoaderManager().initLoader(3, null, owner.fragment.pendingUse);
            }

      }
    }
      }
