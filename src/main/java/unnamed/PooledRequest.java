package unnamed;

import java.util.Hashtable;

import wit.mobileatm.core.TMB;

/**
 * A reusable request object. It is queued on a worker for execution and
 * recycled back to the worker's free list when it is no longer needed.
 */
public final class PooledRequest {
	/**
	 * The owning worker. Its queue and freeList also serve as the locks for enqueue and recycle.
	 */
	private final Worker pool;
	
	// Variables
	public int status;
	public String target;
	public Hashtable headers;
	
	public String message;
	public byte[] payload;
	
	// Buffer
	public StringBuffer buffer;
	public boolean dirty;
	
	/**
	 * Private, so instances are only created inside this class.
	 */
	private PooledRequest(Worker pool) {
		this.pool = pool;
		
		// Initialize worker's vars
		status = 0;
		target = null;
		headers = new Hashtable();
		message = null;
		payload = null;
		
		// Initialize buffer
		buffer = new StringBuffer(32);
		dirty = false;
	}

	/**
	 * A request from the worker's free list, or a new one when none is free. The worker is
	 * created and started on first use.
	 */
	public static synchronized PooledRequest obtain() {
		if (Worker.worker == null) {
			Worker.worker = new Worker();
			Worker.worker.start();
		}
		Worker pool = Worker.worker;
		synchronized (pool.freeList) {
			if (!pool.freeList.isEmpty()) {
				PooledRequest request = (PooledRequest) pool.freeList.lastElement();
				pool.freeList.removeElement(request);
				return request;
			}
		}
		return new PooledRequest(pool);
	}

	/**
	 * Push the request onto the worker's queue for execution.
	 */
	public final boolean enqueue() {
		// Check and add under the queue lock so a request is never queued twice. Result fields are
		// reset first; target and headers are kept for the worker.
		synchronized (pool.queue) {
			// Already queued.
			if (pool.queue.contains(this)) {
				return false;
			}
			
			// Prepare for execution.
			dirty = false;
			message = null;
			payload = null;
			buffer.setLength(0);
			
			// Add the request to the queue and wake up the worker thread.
			pool.queue.addElement(this);
			// Wakes a worker waiting on the queue.
			pool.queue.notifyAll();
			return true;
		}// End of synchronized block.
	}
	
	/**
	 * Return this instance to its pool, clearing its state.
	 */
	public final boolean recycle() {
		// Under the freeList lock, so a request is listed once. Headers and target are cleared
		// here, unlike in enqueue.
		synchronized (pool.freeList) {
			// If it's already there, revert.
			if (pool.freeList.contains(this)) return false;
			
			// Clear worker's vars
			target = null;
			status = 0;
			message = null;
			payload = null;
			buffer.setLength(0);
			headers.clear();
			
			// Recycle it.
			dirty = false;
			pool.freeList.addElement(this);
			pool.freeList.notifyAll();
		}// End of synchronized block
		
		return true;
	}

	/**
	 * Mark this request as done, wake waiting threads and repaint the main screen.
	 */
	final synchronized void markDirty() {
		// notifyAll here wakes only threads waiting on this request's own monitor, not on the
		// pool's locks.
		dirty = true;
		notifyAll();
		
		// Notify main screen.
		TMB.getInstance().getMainScreen().repaint();
	}
}
