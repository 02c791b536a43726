package com.synera.cards.client;

import androidx.transition.Transition;

/**
 * Ends the welcome screen's entry animation: the buttons get their listeners and, unless a forced
 * upgrade is pending (its dialog is showing), the account state is checked (a signed-in account
 * goes on, no account starts clean).
 */
class WelcomeTransitionListener implements Transition.TransitionListener {
    WelcomeTransitionListener(WelcomeActivity welcomeActivity) {
        this.activity = welcomeActivity;
    }

    final WelcomeActivity activity;

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        activity.setupButtons();
        if (!activity.isUpgradeRequired()) {
            activity.checkAccountState();
        }
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
