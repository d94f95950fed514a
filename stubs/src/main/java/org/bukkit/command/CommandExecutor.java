// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
