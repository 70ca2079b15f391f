/*
 * Runs the MIDlet's life cycle in the headless host: a fresh start shows the four-item menu, a
 * pause and resume bring the same screen back to its menu, and Exit stops the worker thread and
 * the MIDlet's timer.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.microemu.MIDletBridge;

import wit.mobileatm.core.TMB;

public class LifecycleTest {
    @Test
    public void startShowsTheMenuOnTheMainScreen() throws Exception {
        MainScreen screen = Host.start();
        assertTrue(Host.shown());
        assertNull(screen.panel);
        assertEquals(4, screen.components.size());
    }

    @Test
    public void resumeStartsOverAtTheMenu() throws Exception {
        MainScreen screen = Host.start();
        TMB tmb = TMB.getInstance();
        Host.key(screen, MainScreen.KEY_OK);
        Host.type(screen, "12");
        assertNotNull(screen.panel);

        // The reset happens in showNotify on the host's thread, so the test polls for it.
        MIDletBridge.getMIDletAccess(tmb).pauseApp();
        MIDletBridge.getMIDletAccess(tmb).startApp();
        for (int i = 0; i < 100 && screen.panel != null; i++) Thread.sleep(20);
        assertNull(screen.panel);
        assertFalse(screen.restarted);
        assertSame(screen, tmb.getMainScreen());
    }

    @Test
    public void exitStopsTheWorkerAndTheTimer() throws Exception {
        MainScreen screen = Host.start();
        TMB tmb = TMB.getInstance();
        // Obtaining a request starts the worker, which Worker.worker holds only after a first
        // request.
        PooledRequest.obtain();
        Worker worker = Worker.worker;
        Timer timer = tmb.getTimer();
        assertSame(timer, tmb.getTimer());
        final boolean[] ran = { false };
        timer.schedule(new TimerTask() {
            public void run() {
                ran[0] = true;
            }
        }, 300);

        Host.key(screen, -7); // Exit, the right soft key
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertNull(Worker.worker);
        assertNull(TMB.getInstance());
        // Waiting past the 300 ms delay shows the cancelled timer never ran the task.
        Thread.sleep(500);
        assertFalse(ran[0]);
        TMB.shutdown(); // a second shutdown does nothing
        // On the old instance, getTimer now hands out a new Timer.
        assertNotSame(timer, tmb.getTimer());
    }
}
