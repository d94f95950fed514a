// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    void setStatistic(Statistic statistic, int value);
    void setRespawnLocation(Location location);
}
