package app.overlay;

/**
 * Describes the type of the effect trigger.
 */
public enum TriggerType
{
    /**
     * The effect was triggered by a gesture.
     */
    GESTURE,

    /**
     * The effect was triggered by a method call.
     */
    METHOD
}
