package org.zeroturnaround.jrebel.myfaces.cbp;

import javax.enterprise.inject.spi.Extension;

/** A flow CDI extension with no findFlowDefinition observer of its own. */
public class NoObserverExtension implements Extension {
}
