/*
 * Calls hideSuccessView on the given OrderFragment when run; the scheduler decides thread and
 * timing.
 */
package app.feed;

class FragmentRunnable implements Runnable {
    FragmentRunnable(final OrderFragment fragment) {
        super();
        owner = fragment;
    }

    @Override
    public void run() {
        owner.hideSuccessView();
    }

    final OrderFragment owner;

}
