package example;

import java.io.Serializable;

/**
 * Session scoped managed bean declared in faces-config.xml; its message is a managed property.
 */
public class Greeter implements Serializable {

  private static final long serialVersionUID = 1L;

  private String message;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
