package example;

import java.util.Map;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.SystemEvent;
import jakarta.faces.event.SystemEventListener;

/**
 * Declared in faces-config.xml for PreRenderViewEvent: counts the calls it gets in the request,
 * which the page shows, so a listener subscribed twice shows as 2.
 */
public class PreRenderCounter implements SystemEventListener {

  @Override
  public void processEvent(SystemEvent event) {
    Map<String, Object> request = FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
    Integer calls = (Integer) request.get("preRenderViewCalls");
    request.put("preRenderViewCalls", calls == null ? 1 : calls + 1);
  }

  @Override
  public boolean isListenerForSource(Object source) {
    return true;
  }
}
