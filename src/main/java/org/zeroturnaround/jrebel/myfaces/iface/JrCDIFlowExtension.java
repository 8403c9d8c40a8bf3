package org.zeroturnaround.jrebel.myfaces.iface;

import java.util.Collection;

import javax.enterprise.inject.spi.ProcessProducer;
import javax.faces.flow.Flow;

/**
 * Flow extension interface with access to produces flows.
 */
public interface JrCDIFlowExtension
{

    /**
     * @return process producer events collected at deploy.
     */
    Collection<ProcessProducer<?, Flow>> getFlowProcessProducers();

}
