/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: runs a plug-in's command. */
package org.bukkit.command;

public interface CommandExecutor {
	/** @return false to have the server show the command's usage */
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
