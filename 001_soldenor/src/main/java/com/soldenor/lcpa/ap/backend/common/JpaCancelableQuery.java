/*
 * Wraps a Hibernate session so that a running query can be cancelled from another caller.
 * setRunning(true) stamps the start time, and release drops the session so later cancel calls do
 * nothing. Cancellation failures are logged, not thrown.
 */
package com.soldenor.lcpa.ap.backend.common;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JpaCancelableQuery implements CancelableQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(JpaCancelableQuery.class);

    protected Session session = null;
    private boolean running = false;
    /**
     * Minus one until setRunning(true) is first called; setRunning(false) keeps the last stamp.
     */
    private long startTime = -1;

    public JpaCancelableQuery(Session session){
        this.session = session;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        if (running) { startTime = System.currentTimeMillis(); }
        this.running = running;
    }

    public long getStartTime() {
        return startTime;
    }

    public void release() {
        session = null;
    }

    public void cancel(){
        if (session!=null && session.isOpen()) {
            try {
                session.cancelQuery();
            } catch (Exception e) {
                LOGGER.warn("unable to cancel query", e);
            }
        }
    }
}
