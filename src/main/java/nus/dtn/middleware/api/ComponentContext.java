/*
 * Registry of named services under one lock; components look others up by name and get null for a
 * name that is not registered.
 */
package nus.dtn.middleware.api;

import java.util.HashMap;
import java.util.Map;

/**
 * What the program hands each component: the services that components publish, by name.
 */
public class ComponentContext {
    private final Map<String, Object> services = new HashMap<String, Object>();

    public synchronized void registerService(String name, Object service) {
        // Registering under a name already taken replaces the earlier service.
        services.put(name, service);
    }

    public synchronized void unregisterService(String name) {
        services.remove(name);
    }

    public synchronized Object getService(String name) {
        return services.get(name);
    }
}
