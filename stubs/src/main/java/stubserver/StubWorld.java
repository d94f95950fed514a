// Stand-in Paper server (stubs/): a flat world (ground at 64) with a world border kept in <world>/border.txt.
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.*;
import org.bukkit.*;

final class StubWorld implements World {
    static final double MAX_BORDER = 59_999_968D;
    private final String name;
    final Border border = new Border();

    private final Path file;

    StubWorld(Path root, String name) {
        this.name = name;
        this.file = root.resolve(name).resolve("border.txt");
        try {
            if (Files.exists(file)) {
                String[] v = Files.readString(file).trim().split(" ");
                border.setCenter(Double.parseDouble(v[0]), Double.parseDouble(v[1]));
                border.setSize(Double.parseDouble(v[2]));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Saved on stop, as Paper keeps the border with the world; a moving border is saved at its target. */
    void save() throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, border.centerX + " " + border.centerZ + " " + (border.ticksLeft > 0 ? border.target : border.size));
    }

    @Override public String getName() { return name; }
    @Override public WorldBorder getWorldBorder() { return border; }
    /**
     * Always gives 64 here, whatever x and z are, unlike Paper, which returns the Y of the highest
     * non-air block in that column of the loaded terrain.
     */
    @Override public int getHighestBlockYAt(int x, int z) { return 64; }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public String toString() { return name; }

    final class Border implements WorldBorder {
        double centerX, centerZ, size = MAX_BORDER, target;
        long ticksLeft;

        @Override public void setCenter(double x, double z) { centerX = x; centerZ = z; }
        @Override public double getSize() { return size; }

        @Override public void setSize(double newSize) {
            check(newSize);
            size = newSize;
            ticksLeft = 0;
        }

        @Override public void setSize(double newSize, long seconds) {
            check(newSize);
            if (seconds <= 0) { setSize(newSize); return; }
            target = newSize;
            ticksLeft = seconds * 20L;
        }

        private void check(double s) {
            if (!(s >= 1.0D && s <= MAX_BORDER)) throw new IllegalArgumentException("border size must be between 1.0 and " + MAX_BORDER + ", was " + s);
        }

        void tick() {
            if (ticksLeft <= 0) return;
            size += (target - size) / ticksLeft--;
            if (ticksLeft == 0) size = target;
        }
    }
}
