package com.aldavex.aldavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;

import stubserver.StubServer;

/**
 * Starts the stand-in server in-process on a folder, loads the plug-in from target/classes as the
 * server loads a jar, and captures everything printed.
 */
final class Harness implements AutoCloseable {
    final Path root;
    final Path data;
    final StubServer server;
    final AldaVexPlugin plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * config and state, where not null, are written into plugins/AldaVex/ before the start.
     */
    Harness(Path root, String config, String state) {
        this.root = root;
        this.data = root.resolve("plugins/AldaVex");
        write("config.yml", config);
        write("state.yml", state);
        server = new StubServer(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            plugin = (AldaVexPlugin) server.loadPlugin(Path.of("target/classes"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        if (state != null) {
            // A server that ran before keeps its borders; the given states start from 1000 blocks.
            for (String world : new String[] {"world", "world_nether"}) {
                server.world(world).getWorldBorder().setSize(1000.0);
            }
        }
        server.enablePlugins();
    }

    Harness(Path root, String config) {
        this(root, config, null);
    }

    /**
     * Runs console lines and returns what was printed while they ran.
     */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output();
    }

    String tick(int ticks) {
        output.reset();
        server.tick(ticks);
        return output();
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    Player join(String name) {
        run("join " + name);
        return server.player(name);
    }

    String read(String file) {
        try {
            return Files.readString(data.resolve(file));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    void write(String file, String text) {
        if (text == null) return;
        try {
            Files.createDirectories(data);
            Files.writeString(data.resolve(file), text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
