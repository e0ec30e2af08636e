package org.belvilix.impl.transport;

import org.belvilix.api.transport.TransInfo;
import org.belvilix.impl.network.simple.SimpleNetID;

/**
 * A network address and port; equal addresses reach the same node.
 */
public record DefaultTransInfo(SimpleNetID netId, short port) implements TransInfo {

    /**
     * Records compare by fields, so calls with the same id and port give equal network keys.
     */
    public static DefaultTransInfo getTransInfo(SimpleNetID netId, short port) {
        return new DefaultTransInfo(netId, port);
    }

}
