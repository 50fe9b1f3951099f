/*
 * While a run is active, kicks each joining player who lacks autokick.nokick, hides their join
 * entry and leave message, and counts the kick. Every joining player is also told whether a run is
 * enabled, pending or disabled.
 */
package net.nordetix.autokick;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;

public class AutoKickListener implements Listener {
	private final AutoKick plugin;
	private final AutoKickMessaging msgHandler;
	
	public AutoKickListener(AutoKick plugin) {
		this.plugin = plugin;
		this.msgHandler = new AutoKickMessaging(plugin);
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player p = event.getPlayer();
		// On join only the autokick.nokick permission is checked.
		if (AutoKickConfig.akEnabled && !p.hasPermission("autokick.nokick")) {
			event.setJoinMessage("");
			p.setPlayerListName("");
			p.kickPlayer((AutoKickConfig.branding ? "[AutoKick]: " : "") + AutoKickConfig.akList.get(AutoKickConfig.akMessage));
			msgHandler.sendInfo(null, p.getName() + " was kicked");
			// Raises the count that the status command reports as players kicked this session.
			plugin.updateCounter();
		}
		if (AutoKickConfig.akEnabled) {
			msgHandler.sendInfo(p, "is " + ChatColor.GOLD + "enabled");
		} else if (AutoKickConfig.akPending) {
			if (p.hasPermission("autokick.nokick")) {
				msgHandler.sendInfo(p, "countdown is running. " + ChatColor.GOLD + "You're immune from AutoKick");
			} else {
				// Shows the full configured delay as an upper bound, not the time actually left.
				msgHandler.sendInfo(p, "You will be kicked in <" + ChatColor.GOLD + AutoKickConfig.akTime + "s");
			}
		} else {
			msgHandler.sendInfo(p, "is " + ChatColor.GOLD + "disabled");
		}
	}
	
	@EventHandler
	public void onPlayerKick(PlayerKickEvent event) {
		// Every kick while a run is enabled loses its leave message, including the sweep's own
		// kicks.
		if (AutoKickConfig.akEnabled) {
			event.setLeaveMessage("");
		}
	}
}
