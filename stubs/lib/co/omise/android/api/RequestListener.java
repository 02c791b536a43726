// Stand-in for the Omise Android SDK (co.omise:omise-android): receives a request's answer.
package co.omise.android.api;

public interface RequestListener<T> {
    void onRequestSucceed(T model);

    void onRequestFailed(Throwable throwable);
}
