/*
 * Holds an immutable host and port pair that prints as host:port.
 */
package unnamed;

public final class Endpoint {

    public final String host;
    public final int port;

    public Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        // A host of localhost and port 8080 gives localhost:8080, and a null host prints as null.
        return host + ":" + port;
    }

}
