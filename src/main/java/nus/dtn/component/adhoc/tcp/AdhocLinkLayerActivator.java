/*
 * Starts and stops the adhoc TCP link layer as a middleware component. startComponent builds the
 * link layer from the configuration and wraps it in a stub, and stopComponent discards the stub
 * before stopping the link layer.
 */
package nus.dtn.component.adhoc.tcp;

import nus.dtn.api.linklayer.LinkLayerStub;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.SingleInstanceActivator;

public class AdhocLinkLayerActivator extends SingleInstanceActivator {
    private AdhocLinkLayerImpl linkLayer = null;
    private LinkLayerStub stub = null;

    @Override
    public void startComponent(ComponentContext componentContext,
            ComponentConfiguration configuration)
        throws Exception {
        linkLayer = new AdhocLinkLayerImpl(configuration);
        stub = new LinkLayerStub(componentContext, linkLayer, configuration);
    }

    @Override
    public void stopComponent(ComponentContext componentContext)
        throws Exception {
        // The finally block clears both fields even if discard or stop throws, so a later start
        // builds fresh objects.
        try {
            if (stub != null) {
                stub.discard();
            }
            if (linkLayer != null) {
                linkLayer.stop();
            }
        } finally {
            stub = null;
            linkLayer = null;
        }
    }
}
