/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: who runs a command. */
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
