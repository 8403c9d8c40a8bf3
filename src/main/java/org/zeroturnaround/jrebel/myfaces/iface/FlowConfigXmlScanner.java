/*
 * Contract for collecting flow configuration XML URLs through an ExternalContext.
 */
package org.zeroturnaround.jrebel.myfaces.iface;

import java.net.URL;
import java.util.List;

import javax.faces.context.ExternalContext;

public interface FlowConfigXmlScanner {

    List<URL> scanFlowConfigXmls(ExternalContext ctx);

}
