package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The thread that runs queued requests over HTTP, one at a time, in order.
 */
public final class Worker extends Thread {
	/** The running worker: null before the first request and after TMB.destroyApp. */
	public static Worker worker = null;

	/** Requests to run, oldest first. A request stays here while it runs. */
	final Vector queue = new Vector();

	/** Recycled requests, handed out again by PooledRequest.obtain. */
	final Vector freeList = new Vector();

	/** The monitors waited on: the queue that enqueue notifies, the free list that recycle notifies. */
	public final Object queueLock = queue;
	public final Object resultLock = freeList;

	public void run() {
		for (;;) {
			PooledRequest request;
			synchronized (queueLock) {
				while (worker == this && queue.isEmpty()) {
					try {
						queueLock.wait();
					} catch (InterruptedException e) {
					}
				}
				// Stopped by TMB.destroyApp.
				if (worker != this) return;
				request = (PooledRequest) queue.firstElement();
			}
			execute(request);
			synchronized (queueLock) {
				queue.removeElement(request);
			}
			request.markDirty();
		}
	}

	/** Fill the request's status, message and reply, or its message with the error. */
	private static void execute(PooledRequest request) {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(request.target);
			for (Enumeration keys = request.headers.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				connection.setRequestProperty(key, (String) request.headers.get(key));
			}
			request.status = connection.getResponseCode();
			request.message = connection.getResponseMessage();
			if (request.status == HttpConnection.HTTP_OK) {
				in = connection.openInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] chunk = new byte[256];
				for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
					body.write(chunk, 0, n);
				}
				request.payload = body.toByteArray();
				request.buffer.append(new String(request.payload, "UTF-8"));
			}
		} catch (IOException e) {
			request.message = e.toString();
		} finally {
			try {
				if (in != null) in.close();
				if (connection != null) connection.close();
			} catch (IOException e) {
			}
		}
	}
}
