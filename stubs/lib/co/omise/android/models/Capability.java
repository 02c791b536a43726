// Stand-in for the Omise Android SDK (co.omise:omise-android): the payment capabilities of an
// account, and the request that asks for them.
package co.omise.android.models;

import java.io.Serializable;

import co.omise.android.api.Request;

public class Capability implements Serializable {

    public static class GetCapabilitiesRequestBuilder {
        public Request<Capability> build() {
            return new Request<>("capability");
        }
    }
}
