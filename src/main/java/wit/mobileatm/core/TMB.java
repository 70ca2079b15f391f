package wit.mobileatm.core;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainScreen;
import unnamed.Worker;

public class TMB extends MIDlet {

	/** The singleton instance of this class */
    private static TMB instance = null;

    /** The singleton main screen */
	private MainScreen mainScreen = null;

	/** The shared timer */
	private Timer timer = null;

	/** Singleton accessor */
	public static final TMB getInstance() {
		// Null before the first startApp and after shutdown.
		return instance;
	}

	/** Get the display for this midlet */
	public final Display getDisplay() {
		return Display.getDisplay(this);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		if(instance == null) {
			// First startup
			instance = this;
			mainScreen = null;
			timer = null;

		} else {
			// When resuming, flag the main screen as restarted.
			getMainScreen().restarted = true;

		}
		// Runs on first start and on every resume.
		getDisplay().setCurrent(getMainScreen());
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		if(timer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared to let getTimer
            // create a fresh one.
            timer.cancel();
            timer = null;
		}
		if (Worker.worker != null){
            Worker worker = Worker.worker;
            // Keep a local reference so all three locks can still be notified after the shared
            // field is cleared.
            Worker.worker = null;
            // Wake up the worker wherever it is waiting so it can stop
            synchronized (worker.queueLock){
	            worker.queueLock.notifyAll();
            }
            synchronized (worker.resultLock){
	            worker.resultLock.notifyAll();
            }
            synchronized (worker) {
            	worker.notifyAll();
            }
            
		}
        mainScreen = null;
	}



	/** The shared main screen */
	public final MainScreen getMainScreen() {
		if(mainScreen == null) {
			mainScreen = new MainScreen();
		}
		return(mainScreen);
	}

	/** The shared timer for scheduling */
	public final Timer getTimer() {
		if(timer == null) {
			timer = new Timer();
		}
		return(timer);
	}

	/**
     * Shuts down the midlet.
     * This method should be called when the midlet needs to be terminated.
     */
    public static final void shutdown() {
        if (instance != null ) {
        	instance.destroyApp(true);
            instance.notifyDestroyed();
            // Clearing the instance makes a repeated shutdown a no-op, and a later startApp is
            // treated as a first startup.
            instance = null;
        }
    }
}
