package app.evaluation;

public final class ProtocolConstants {

    /**
     * The highest major CVCQL version this SDK reads.
     */
    public static int version = 1;

    private ProtocolConstants() {
    }
}
