/*
 * Sends a filled form to a local HTTP server and checks what the screen then shows, the server's
 * reply or the error label with the connection failure. It also checks how a request passes
 * through the worker's queue and free list.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SendTest {
    /** Fill the top-up form, send it, and paint the screen once the reply is in. */
    private static String sendTopUp(MainScreen screen) throws Exception {
        // Two Downs reach the third menu item, the top-up form, which the query names as form 2.
        Host.key(screen, -2);
        Host.key(screen, -2);
        Host.key(screen, MainScreen.KEY_OK);
        // Sixteen digits fill the form's three fields, and the full last one moves the highlight
        // to Send.
        Host.type(screen, "600123456" + "500" + "1234");
        Host.key(screen, MainScreen.KEY_OK); // on Send
        PooledRequest request = screen.request;
        // MainScreen.paint swaps in the reply once the worker marks the request dirty; that same
        // paint recycles it and clears screen.request.
        for (int i = 0; i < 200 && screen.request != null; i++) Thread.sleep(20); // shown by the host's paint
        assertNull(screen.request);
        assertTrue(Worker.worker.freeList.contains(request)); // recycled once shown
        Field text = RichTextPanel.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(screen.panel);
    }

    @Test
    public void aSentFormShowsTheServersReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Host.PORT), 0);
        server.createContext("/", exchange -> {
            // The reply echoes the query inside a {#...} label field, so the shown text holds
            // exactly what was sent.
            byte[] body = ("Got {#" + exchange.getRequestURI().getQuery() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("Got {#form=2&v=600123456&v=500&v=1234}", sendTopUp(Host.start()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutAServerTheErrorIsShown() throws Exception {
        // Nothing listens on Host.PORT here, so the screen shows labels[12], the error label, then
        // a bar and the exception text.
        String shown = sendTopUp(Host.start());
        assertTrue(shown, shown.startsWith(UiConfig.getInstance().labels[12] + "|java.net.ConnectException"));
    }

    @Test
    public void aRequestIsQueuedOnceRecycledOnceAndHandedOutAgain() throws Exception {
        Host.start();
        PooledRequest request = PooledRequest.obtain();
        request.target = "http://localhost:" + Host.PORT + "/";
        // The worker takes a request only while holding this monitor, so the second call still
        // finds it queued and refuses the duplicate.
        synchronized (Worker.worker.queueLock) { // the worker can't take it meanwhile
            assertTrue(request.enqueue());
            assertFalse(request.enqueue());
        }
        // The worker marks a request dirty after running it even when the connection fails, as
        // here.
        for (int i = 0; i < 200 && !request.dirty; i++) Thread.sleep(20);
        assertTrue(request.recycle());
        assertFalse(request.recycle());
        assertNull(request.target);
        // The free list hands back the recycled request first; the next obtain returns another.
        assertSame(request, PooledRequest.obtain());
        assertNotSame(request, PooledRequest.obtain());
    }
}
