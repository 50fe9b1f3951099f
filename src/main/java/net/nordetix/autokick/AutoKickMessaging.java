package net.nordetix.autokick;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * All output carries the "[AutoKick]: " prefix. A null player sends the text to the plugin logger
 * instead of a chat.
 */
public class AutoKickMessaging {
	private final AutoKick plugin;
	
	public AutoKickMessaging(AutoKick plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * Sends or logs an informative message
	 * @param player sender of command or null if from console
	 * @param message Message to be sent or logged
	 */
	public void sendInfo(Player player, String message) {
		if (player == null) {
			plugin.getAkLogger().info("[AutoKick]: " + message);
		} else {
			player.sendMessage(ChatColor.GOLD + "[AutoKick]: " + ChatColor.GREEN + message);
		}
	}
	
	/**
	 * Sends or logs an error message
	 * @param player sender of command or null if from console
	 * @param message Message to be sent or logged
	 */
	public void sendError(Player player, String message) {
		if (player == null) {
			plugin.getAkLogger().warning("[AutoKick]: " + message);
		} else {
			player.sendMessage(ChatColor.GOLD + "[AutoKick]: " + ChatColor.RED + message);
		}
	}
	
	/**
	 * Reaches every online player, with no permission filter.
	 */
	public void sendBroadcast(String message) {
		plugin.getServer().broadcastMessage(ChatColor.GOLD + "[AutoKick]: " + ChatColor.AQUA + message);
	}
	
}
