// Stand-in for the Omise Android SDK (co.omise:omise-android, a card-payment service that no
// registry here serves): a request to the Omise API whose answer is of type T.
package co.omise.android.api;

public class Request<T> {
    private final String path;

    public Request(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
