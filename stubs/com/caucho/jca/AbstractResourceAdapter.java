/*
 * Plain stand-in for the host's com.caucho.jca.AbstractResourceAdapter (Resin 3), base class of
 * ProxyRoute and PcRouteJNDI. The only served Resin 3 jar cannot compile against any served JCA
 * API, so the host's part is left out: start and stop do nothing.
 */
package com.caucho.jca;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapterInternalException;

public abstract class AbstractResourceAdapter {

    public void start(BootstrapContext ctx) throws ResourceAdapterInternalException {
    }

    public void stop() throws ResourceAdapterInternalException {
    }
}
