package polygon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs stubs/RadioStandIn.java (the radio module and the devices) on a socat pty pair
 * whose program side is {@code port}; its log goes to standin.log in the working directory.
 */
public class StandIn implements AutoCloseable {

    public final String port;
    private final Process process;

    private StandIn(String port, Process process) {
        this.port = port;
        this.process = process;
    }

    public static StandIn start(String port) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, System.getProperty("project.basedir") + "/stubs/RadioStandIn.java", port)
                .redirectError(Redirect.appendTo(new File("standin.log"))).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null && !line.equals("READY " + port)) {
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in did not start, see standin.log");
        }
        return new StandIn(port, process);
    }

    /**
     * Stops the stand-in, which kills its socat.
     */
    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
