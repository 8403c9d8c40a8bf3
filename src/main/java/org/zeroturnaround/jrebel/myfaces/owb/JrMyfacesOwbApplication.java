package org.zeroturnaround.jrebel.myfaces.owb;

import javax.faces.application.Application;

/**
 * Added to application wrappers (OpenWebBeans, CDI enabler) so the application they wrap can be
 * replaced after a reload.
 */
public interface JrMyfacesOwbApplication {

  void jrSetWrapped(Application application);

}
