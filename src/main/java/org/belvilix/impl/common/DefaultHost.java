/*
 * Holds no state; the Kademlia node and contact constructors ignore it.
 */
package org.belvilix.impl.common;

import org.belvilix.api.common.Host;

public class DefaultHost implements Host {
}
