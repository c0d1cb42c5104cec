/*
 * Ties a link layer's entry in the component context to the stub's lifetime: registered on
 * construction, withdrawn by discard.
 */
package nus.dtn.api.linklayer;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;

/**
 * Publishes a link layer in the component context under its configuration's "configName", which
 * is how the rest of the program reaches it.
 */
public class LinkLayerStub {
    private final ComponentContext context;
    private final String name;

    public LinkLayerStub(ComponentContext context, LinkLayerInterface linkLayer,
            ComponentConfiguration configuration) {
        this.context = context;
        // Read once, so discard removes the same name even if the configuration changes later.
        this.name = configuration.getStringValue("configName");
        context.registerService(name, linkLayer);
    }

    public void discard() {
        context.unregisterService(name);
    }
}
