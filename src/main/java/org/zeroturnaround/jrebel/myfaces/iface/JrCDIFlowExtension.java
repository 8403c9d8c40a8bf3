package org.zeroturnaround.jrebel.myfaces.iface;

import java.util.Collection;

import javax.enterprise.inject.spi.Producer;
import javax.faces.flow.Flow;

/**
 * Flow extension interface with access to produces flows.
 */
public interface JrCDIFlowExtension
{

    /**
     * @return producers of the process producer events collected at deploy.
     */
    Collection<Producer<Flow>> getFlowProcessProducers();

}
