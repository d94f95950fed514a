// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
