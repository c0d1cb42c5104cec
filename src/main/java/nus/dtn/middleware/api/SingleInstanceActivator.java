/*
 * Lifecycle base: startComponent receives the context and the settings, and stopComponent receives
 * the same context, so a component can withdraw what it published.
 */
package nus.dtn.middleware.api;

/**
 * The base of a component that runs as a single instance, started and stopped by the program.
 */
public abstract class SingleInstanceActivator {
    public abstract void startComponent(ComponentContext componentContext,
            ComponentConfiguration configuration)
        throws Exception;

    public abstract void stopComponent(ComponentContext componentContext)
        throws Exception;
}
