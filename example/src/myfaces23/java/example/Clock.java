package example;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;

/**
 * A CDI bean shown on the index page, so a page shows that CDI beans still resolve after a reload.
 */
@Named
@ApplicationScoped
public class Clock {

  private final long started = System.currentTimeMillis();

  public String getText() {
    return "CDI bean since " + started;
  }
}
