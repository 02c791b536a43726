package com.synera.cards.client.view;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog of the booking screens, closed by its dismiss button (ManagingDialogClickListener).
 */
public class ManagingDialogFragment extends DialogFragment {
}
