package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import wit.mobileatm.core.TMB;

/** Starts TMB in MicroEmulator's headless host, as the phone starts it. */
final class Host {
    /** A free port of this machine; the MIDlet's server URL points at it. */
    static final int PORT = freePort();

    /** Start a fresh TMB, shutting down the one a test before left running. */
    static synchronized MainScreen start() throws Exception {
        TMB.shutdown();
        File jad = File.createTempFile("tmb", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("TMB-Server-URL: http://localhost:" + PORT + "/\n");
        }
        Headless.main(new String[] { "--appclassloader", "system", "wit.mobileatm.core.TMB",
                "--propertiesjad", jad.getPath() });
        for (int i = 0; i < 100 && !shown(); i++) Thread.sleep(50);
        return TMB.getInstance().getMainScreen();
    }

    /** True once TMB's main screen is the current one of its Display. */
    static boolean shown() {
        TMB tmb = TMB.getInstance();
        return tmb != null && Display.getDisplay(tmb).getCurrent() == tmb.getMainScreen();
    }

    /** Run an event on the host's event thread, where it delivers keys and paints, and wait for it. */
    static void serially(Runnable event) throws Exception {
        final Throwable[] thrown = { null };
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(TMB.getInstance()).callSerially(() -> {
            try {
                event.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("the event thread is stuck");
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    static void key(MainScreen screen, int keyCode) throws Exception {
        serially(() -> screen.keyPressed(keyCode));
    }

    static void type(MainScreen screen, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) key(screen, keys.charAt(i));
    }

    /** Paint the screen into an image. */
    static Image paint(MainScreen screen) throws Exception {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        serially(() -> screen.paint(image.getGraphics()));
        return image;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
