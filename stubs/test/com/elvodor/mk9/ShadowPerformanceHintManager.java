/*
 * Stand-in for the device's performance hint service (android.os.PerformanceHintManager and its
 * Session), which Robolectric does not have: a Robolectric shadow, registered in
 * src/test/resources/robolectric.properties. It hands out a session for any thread list and keeps
 * each session's threads, target frame time, reported frame times and whether it was closed.
 */
package com.elvodor.mk9;

import android.os.PerformanceHintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(value = PerformanceHintManager.class, minSdk = 31)
public class ShadowPerformanceHintManager {
    /** Every session handed out, oldest first. */
    static final List<ShadowSession> sessions = new ArrayList<>();

    @Implementation
    protected static PerformanceHintManager create() {
        return ReflectionHelpers.callConstructor(PerformanceHintManager.class,
                ClassParameter.from(long.class, 1L));
    }

    /**
     * Never null here; Android returns null where the device lacks hint support.
     */
    @Implementation
    protected PerformanceHintManager.Session createHintSession(int[] tids, long targetNanos) {
        PerformanceHintManager.Session session = new PerformanceHintManager.Session(1L);
        ShadowSession shadow = Shadow.extract(session);
        shadow.threads = tids.clone();
        shadow.targetNanos = targetNanos;
        sessions.add(shadow);
        return session;
    }

    /** Called as each test starts the app (Ui.launcher): a custom shadow gets no resetter run. */
    public static void reset() {
        sessions.clear();
    }

    @Implements(value = PerformanceHintManager.Session.class, minSdk = 31)
    public static class ShadowSession {
        int[] threads;
        long targetNanos;
        final List<Long> reportedNanos = new ArrayList<>();
        boolean closed;

        /**
         * Android throws on non-positive nanos; this stub keeps any value.
         */
        @Implementation
        protected void reportActualWorkDuration(long nanos) {
            reportedNanos.add(nanos);
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }
}
