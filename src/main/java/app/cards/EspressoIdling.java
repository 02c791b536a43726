package app.cards;

import androidx.test.espresso.idling.CountingIdlingResource;

public class EspressoIdling {

    /**
     * Name of the idling resource built when the class loads.
     */
    private static final String RESOURCE = "GLOBAL_TASK";

    public static final int NONE = 0;

    /**
     * Read when a sign-in starts; nothing raises it, so it stays NONE.
     */
    public static int counter = NONE;

    static {
        // Created once when the class loads; the instance is not kept.
        new CountingIdlingResource(RESOURCE);
    }
}
