/*
 * Runs the Monitor applet in a Frame against a VideoServer, so tests can drive real views over the
 * network. The constructor reads the page parameters from the server's launch descriptor. start()
 * gives the applet proxy AppletStub and AppletContext objects that serve those parameters and the
 * server's root as the code base. Tests then use view, frameAfter, waitFor and difference. close()
 * stops the applet, the window and the server, in that order.
 */
package app.monitor;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import stub.VideoServer;

/** Plays the applet's host for the tests: the stand-in server's page parameters and code base. */
class Host {
    final VideoServer server;
    final Monitor monitor = new Monitor();
    final Frame window = new Frame("monitor");
    final Map<String, String> params = new HashMap<String, String>();

    Host(String password) throws Exception {
        server = new VideoServer(0, new File("target/monitor.jar"));
        server.password = password;
        String jnlp = server.jnlp();
        // Only lines holding "<param " are read. Each must carry both its name and its value
        // attributes for the two regexes to pull them out.
        for (String line : jnlp.split("\n"))
            if (line.contains("<param "))
                params.put(line.replaceAll(".*name=\"([^\"]*)\".*", "$1"), line.replaceAll(".*value=\"([^\"]*)\".*", "$1"));
    }

    Host start() throws Exception {
        URL base = new URL("http://127.0.0.1:" + server.port() + "/");
        // The context answers getImage by loading through the Toolkit and returns null for every
        // other method.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletContext.class},
                (proxy, method, args) -> method.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) args[0]) : null);
        // The stub answers getParameter from the parsed map, uses the server root for both the
        // code and the document base, reports the applet active, and returns null for anything
        // else.
        monitor.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletStub.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter": return params.get(args[0]);
                case "getCodeBase": case "getDocumentBase": return base;
                case "getAppletContext": return context;
                case "isActive": return true;
                default: return null;
            }
        }));
        window.add(monitor);
        window.setSize(800, 600);
        window.setVisible(true);
        // init runs once the applet sits in a visible window, and validate then lays it out.
        monitor.init();
        window.validate();
        return this;
    }

    ArchivePlayer view(int index) {
        // Views are the monitor's channels, in the order they were created.
        return (ArchivePlayer) monitor.channels.elementAt(index);
    }

    /** Waits until the view has drawn a frame newer than the given time; returns its time. */
    long frameAfter(ArchivePlayer view, long time) throws InterruptedException {
        // Polls 200 times at 50 ms, so it gives up after about 10 seconds.
        for (int i = 0; i < 200; i++) {
            if (view.pixels != null && view.state.frameTime > time) return view.state.frameTime;
            Thread.sleep(50);
        }
        throw new AssertionError("no frame on view " + view.state.currentIndex);
    }

    /** The query of the stand-in's last action.do request. */
    String lastRequest() {
        return server.requests.get(server.requests.size() - 1);
    }

    /** Mean difference per colour channel between the view's picture and the camera's drawing. */
    static double difference(ArchivePlayer view, stub.Camera camera, boolean live) {
        // A copy of the pixel array is compared, so a frame decoded meanwhile cannot change it
        // halfway.
        int[] pixels = view.pixels.clone();
        java.awt.image.BufferedImage picture = camera.draw(view.state.frameTime, live);
        long difference = 0;
        for (int y = 0; y < camera.height; y++)
            for (int x = 0; x < camera.width; x++) {
                int shown = pixels[y * camera.width + x], drawn = picture.getRGB(x, y);
                // For a gray camera, the drawing is reduced to luma with the 0.299/0.587/0.114
                // weights. Multiplying by 0x10101 copies that value into red, green and blue.
                if (!camera.colour) drawn = (int) Math.round(0.299 * (drawn >> 16 & 255) + 0.587 * (drawn >> 8 & 255) + 0.114 * (drawn & 255)) * 0x10101;
                // Sums the absolute differences of the blue, green and red bytes; alpha is
                // ignored.
                for (int shift = 0; shift < 24; shift += 8) difference += Math.abs((shown >> shift & 255) - (drawn >> shift & 255));
            }
        // The sum is divided by three values a pixel, so every channel off by 2 gives 2.0.
        return difference / (3.0 * camera.width * camera.height);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        // The condition is checked once more after the last sleep, so a change during that sleep
        // still counts.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    void close() {
        monitor.stop();
        window.dispose();
        server.stop();
    }
}
