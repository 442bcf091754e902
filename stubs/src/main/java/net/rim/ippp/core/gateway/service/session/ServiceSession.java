/* Stand-in for the gateway host's device session service; not part of the product. */
package net.rim.ippp.core.gateway.service.session;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds the devices' sessions while the service runs. A session idle for longer than the
 * configured minutes is replaced by a new one.
 */
public final class ServiceSession {

    private static final ServiceSession INSTANCE = new ServiceSession();

    private final Map<Object, Object[]> sessions = new HashMap<Object, Object[]>();
    private int idleMinutes = 20;
    private boolean running;

    private ServiceSession() {
    }

    public static ServiceSession getInstance() {
        return INSTANCE;
    }

    /** Sets how many idle minutes a session lasts. */
    public synchronized void configure(final int idleMinutes) {
        this.idleMinutes = idleMinutes;
    }

    public synchronized void start() {
        this.running = true;
    }

    /** Stops the service and drops all sessions. */
    public synchronized void stop() {
        this.running = false;
        this.sessions.clear();
    }

    /**
     * Returns the session held under key, made by create when none is held or the held one has
     * been idle too long; null while the service is not running.
     */
    public synchronized Object getSession(final Object key, final Supplier<Object> create) {
        if (!this.running) {
            return null;
        }
        final long now = System.currentTimeMillis();
        Object[] entry = this.sessions.get(key);
        if (entry == null || now - ((Long) entry[1]).longValue() > this.idleMinutes * 60000L) {
            entry = new Object[] {create.get(), null};
            this.sessions.put(key, entry);
        }
        entry[1] = Long.valueOf(now);
        return entry[0];
    }
}
