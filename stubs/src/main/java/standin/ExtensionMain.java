package standin;

/**
 * The start class of an extension, as the stand-in broker finds it: a service of this type in the
 * extension's jar (META-INF/services/standin.ExtensionMain).
 */
public interface ExtensionMain {

    /**
     * Called once when the broker loads the extension, with the services the broker offers.
     */
    void start(BrokerServices services) throws Exception;

    /**
     * Called once when the broker stops.
     */
    void stop();
}
