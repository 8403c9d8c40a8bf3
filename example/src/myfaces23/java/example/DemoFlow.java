/*
 * Builds the faces flow "demo" from the FlowBuilder that the CDI container passes to this producer
 * method, with one start view and one return node.
 */
package example;

import java.io.Serializable;

import javax.enterprise.inject.Produces;
import javax.faces.flow.Flow;
import javax.faces.flow.builder.FlowBuilder;
import javax.faces.flow.builder.FlowBuilderParameter;
import javax.faces.flow.builder.FlowDefinition;

/**
 * Defines the flow "demo" through a CDI producer; its start page is /demo/demo.xhtml.
 */
public class DemoFlow implements Serializable {

  private static final long serialVersionUID = 1L;

  @Produces
  @FlowDefinition
  public Flow defineFlow(@FlowBuilderParameter FlowBuilder flowBuilder) {
    // An empty defining-document id with the flow id "demo"; the tests enter the flow with an
    // empty jftfdi and jffi=demo.
    flowBuilder.id("", "demo");
    flowBuilder.viewNode("demo", "/demo/demo.xhtml").markAsStartNode();
    // The outcome "leave" exits the flow back to /index.
    flowBuilder.returnNode("leave").fromOutcome("/index");
    return flowBuilder.getFlow();
  }
}
