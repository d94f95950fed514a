// Stand-in Paper server (stubs/): console entry point, 20 ticks a second, commands from stdin.
package stubserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public final class Main {
    private static final String EOF = new String("<eof>");

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StubServer server = new StubServer(Path.of("").toAbsolutePath(), out);
        server.log(Level.INFO, "Starting stand-in Paper server in " + server.root, null);
        server.loadPlugins();
        server.log(Level.INFO, "Done", null);
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) queue.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            queue.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.isRunning()) {
            for (String line; server.isRunning() && (line = queue.poll()) != null; ) {
                if (line == EOF) server.stop(); else server.console(line);
            }
            if (!server.isRunning()) break;
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        out.flush();
        System.exit(0);
    }
}
