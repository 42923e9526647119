/*
 * Starts the stub server as a separate java process running one source file, waits until its port
 * accepts connections, and stops it on demand. Start does nothing when something already answers
 * on the port, so repeated calls across tests share one process. Tests also use its looper-driven
 * wait and its reflection helpers to reset SDK singletons and read private fields.
 */
package welteVan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import welteVan.billingDemo.SmsPayConfigReader;
import welteVan.extension.RecommendExitDialog;
import welteVan.server.BillingManager;

/**
 * Runs stubs/RecommendServer.java, the stand-in for the SDK's server, in its own process on the
 * port of smspayconfig's ServerURL; and what the tests and the example share beside it.
 */
public class StubServer {
    /**
     * Must equal the port of the config's server URL, which the tests expect to be this address on
     * 127.0.0.1.
     */
    static final int PORT = 8940;
    private static Process process;

    public static synchronized void start() throws Exception {
        if (answers()) {
            return;
        }
        // Uses the running JVM's java launcher, which can run a single .java source file without a
        // separate compile step.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/RecommendServer.java").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log"))).start();
        final Process started = process;
        // The hook destroys the process when the JVM exits, even if stop is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls every 100 ms for up to 60 s, failing early if the process has already exited.
        long end = System.currentTimeMillis() + 60000;
        while (!answers()) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                fail("stubs/RecommendServer.java did not start");
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /**
     * Opening and closing a connection is the readiness check; any exception counts as not
     * answering.
     */
    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 s; each round runs every task queued on the main looper before
        // checking, and the sleep gives background threads time to work.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Forgets the SDK's singletons, which outlive a test in Robolectric's sandbox. */
    public static void resetSdk() throws Exception {
        setStatic(SmsPayConfigReader.class, "_instance", null);
        setStatic(BillingManager.class, "instance", null);
        setStatic(RecommendExitDialog.class, "instance", null);
    }

    /**
     * Looks only at fields declared by the object's own class, not inherited ones.
     */
    public static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
