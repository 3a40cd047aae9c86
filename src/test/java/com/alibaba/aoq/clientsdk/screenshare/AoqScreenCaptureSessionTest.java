/*
 * Drives a capture session through a delegate that logs each delegate call and each state
 * callback, as strings, into one shared list, so a test can assert their exact order. Each start
 * gets a generation, and only answers for the current active generation are acted on. A failure
 * ends the session with its code, whether startInput returns it at once or a later start answer
 * reports it.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.aoq.clientsdk.screenshare.AoqScreenCaptureSession.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AoqScreenCaptureSessionTest {
    /**
     * Holds entries in call order. takeCalls empties it, so each assertion sees only what happened
     * since the previous one.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * startInput returns this value. It defaults to 0, and a nonzero value such as 311 makes start
     * fail within the same call.
     */
    private int startInputCode;

    private final AoqScreenCaptureSession session = new AoqScreenCaptureSession(new AoqScreenCaptureSession.Delegate() {
        @Override
        public int startInput() {
            calls.add("startInput");
            return startInputCode;
        }

        @Override
        public int stopInput() {
            calls.add("stopInput");
            return 0;
        }

        @Override
        public int releaseCapture() {
            calls.add("releaseCapture");
            return 0;
        }

        @Override
        public void onState(State state, int code) {
            // An entry such as "STOPPING:0" shares the list with the delegate call names, so their
            // relative order can be checked.
            calls.add(state + ":" + code);
        }
    });

    private List<String> takeCalls() {
        // The list is copied before it is cleared, so the returned list keeps its entries.
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    @Test
    public void onlyTheCurrentActiveGenerationIsAccepted() {
        session.start();
        long first = session.generation();
        assertEquals(Arrays.asList("STARTING:0", "startInput"), takeCalls());
        assertTrue(session.isActive());
        assertFalse(session.isStarted());

        session.finish(first, 0);
        assertEquals(Arrays.asList("STOPPING:0", "stopInput", "releaseCapture", "STOPPED:0"), takeCalls());
        // Once finished, the generation is no longer accepted, so the repeated finish and the late
        // started below add nothing.
        assertFalse(session.accepts(first));
        session.finish(first, 0);
        session.started(first);
        assertEquals(Arrays.asList(), takeCalls());

        session.start();
        long second = session.generation();
        assertTrue(second != first);
        takeCalls();
        assertTrue(session.accepts(second));
        assertFalse(session.accepts(first));
        // Late calls of the first generation change nothing.
        session.started(first);
        session.finish(first, 310);
        assertEquals(Arrays.asList(), takeCalls());
        assertTrue(session.isActive());

        session.started(second);
        // A second started for the same generation adds nothing, so STARTED is reported only once.
        session.started(second);
        assertEquals(Arrays.asList("STARTED:0"), takeCalls());
        assertTrue(session.isStarted());
    }

    @Test
    public void failuresFinishWithTheirCode() {
        // A start the native side refuses at once ends that generation.
        startInputCode = 311;
        // The refusal is handled inside start: input is stopped and capture released before
        // FAILED:311 is reported.
        session.start();
        assertEquals(Arrays.asList("STARTING:0", "startInput", "stopInput", "releaseCapture", "FAILED:311"),
                takeCalls());
        assertFalse(session.isActive());
        assertFalse(session.accepts(session.generation()));

        startInputCode = 0;
        session.start();
        takeCalls();
        // Successful answers and stop answers change nothing; a failed start answer ends it.
        session.inputResult(true, 0);
        session.inputResult(false, 300);
        assertEquals(Arrays.asList(), takeCalls());
        assertTrue(session.isActive());
        // A start answer with code 300 tears down in the same order as an immediate refusal:
        // stopInput, then releaseCapture, then FAILED:300.
        session.inputResult(true, 300);
        assertEquals(Arrays.asList("stopInput", "releaseCapture", "FAILED:300"), takeCalls());
        assertFalse(session.isActive());
    }
}
