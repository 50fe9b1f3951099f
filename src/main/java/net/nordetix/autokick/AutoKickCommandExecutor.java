/*
 * Handles /autokick and /ak, choosing the action from the first argument. Each action checks its
 * permission only for players; console senders skip the checks and get replies through the log.
 * Actions change the static state in AutoKickConfig and hand scheduling, id checks and message
 * changes to AutoKick. Returning false makes Bukkit show the command usage, while true means the
 * command was handled, even when an error was reported.
 */
package net.nordetix.autokick;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AutoKickCommandExecutor implements CommandExecutor {
	private final AutoKick plugin;
	private AutoKickMessaging msgHandler;
	
	public AutoKickCommandExecutor(AutoKick instance) {
		plugin = instance;
		msgHandler = new AutoKickMessaging(plugin);
	}
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Stays null for the console or any other non-player sender; the messaging helpers then
		// log instead of sending.
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		if (command.getName().equalsIgnoreCase("autokick") || command.getName().equalsIgnoreCase("ak")) {
			if (args.length == 0) {
				return false;
			} else if (args[0].equalsIgnoreCase("enable")) {
				if (player != null && !player.hasPermission("autokick.enable")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				// While a run is active, enable only switches the kick message; no new task is
				// scheduled.
				if (AutoKickConfig.akEnabled) {
					msgHandler.sendInfo(player, "AutoKick already enabled. Setting new message");
					if(plugin.checkMessageId(args, player)) {
						plugin.setNewMessage(player, Integer.parseInt(args[1]));
					}
					return true;
				} 
				// During a countdown, a valid id replaces the message, cancels the old task and
				// falls through to schedule a new one with the full delay; an invalid id leaves
				// the running countdown untouched.
				if (AutoKickConfig.akPending) {
					msgHandler.sendInfo(player, "AutoKick countdown already running. Resetting timer and message");
					if(plugin.checkMessageId(args, player)) {
						plugin.setNewMessage(player, Integer.parseInt(args[1]));
						plugin.getServer().getScheduler().cancelTask(plugin.getScheduleId());
					} else {
						return true;
					}
				} else if (!plugin.checkMessageId(args, player)) {
					return true;
				}
				// This parse cannot fail, because checkMessageId already parsed args[1] on every
				// path that reaches here.
				if (!plugin.enableKick(Integer.parseInt(args[1]), false)) {
					msgHandler.sendError(player, "Error Scheduling Task");
				}
				return true;
			} else if (args[0].equalsIgnoreCase("list")) {
				if (player != null && !player.hasPermission("autokick.list")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				// Ten messages per page, so 23 messages give ceil(2.3) = 3 pages.
				int page = 1, totalPages = (int) Math.ceil(AutoKickConfig.akList.size()/10.0);
				if (args.length == 2) {
					try {
						page = Integer.parseInt(args[1]);
					} catch (NumberFormatException e) {
						// A non-numeric page becomes 0 and is rejected for players; the console
						// ignores the page and prints every message.
						page = 0;
					}
					if (page < 1 && player != null) {
						msgHandler.sendError(player, "Invalid page given");
						return true;
					}
				}
				if (player == null) {
					for (int i=0; i<AutoKickConfig.akList.size(); i++) {
						plugin.getAkLogger().info(i + ". " + AutoKickConfig.akList.get(i));
					}
				} else {
					player.sendMessage(ChatColor.GOLD + "========AutoKick Messages (" + page + "/" + totalPages + ")========");
					// Page 2 shows ids 10 to 19; a page past the end prints only the header and
					// footer.
					for (int i = (page*10-10); i < page*10 && i < AutoKickConfig.akList.size(); i++) {
						player.sendMessage("" + ChatColor.GREEN + i + ". " + AutoKickConfig.akList.get(i));
					}
					player.sendMessage(ChatColor.GOLD + "=====================================");
				}
				return true;
			} else if (args[0].equalsIgnoreCase("change")) {
				if (player != null && !player.hasPermission("autokick.change")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				// Changing the message is only allowed while a countdown or a run is in progress.
				if (!AutoKickConfig.akEnabled && !AutoKickConfig.akPending) {
					msgHandler.sendError(player, "not enabled");
					return true;
				}
				if(plugin.checkMessageId(args, player)) {
					plugin.setNewMessage(player, Integer.parseInt(args[1]));
				}
				return true;
			} else if (args[0].equalsIgnoreCase("disable")) {
				if (player != null && !player.hasPermission("autokick.disable")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				// A countdown is stopped by cancelling its task, an active run by clearing the
				// flag; both tell the external page mode 0 when the script is on.
				if (AutoKickConfig.akEnabled || AutoKickConfig.akPending) {
					if (AutoKickConfig.akPending) {
						AutoKickConfig.akPending = false;
						plugin.getServer().getScheduler().cancelTask(plugin.getScheduleId());
						if (AutoKickConfig.runExt) {
							plugin.runExternalScript(0);
						}
						msgHandler.sendBroadcast("Countdown Cancelled. " + ChatColor.GOLD + "Server Open");
					} else {
						AutoKickConfig.akEnabled = false;
						if (AutoKickConfig.runExt) {
							plugin.runExternalScript(0);
						}
						msgHandler.sendBroadcast("is " + ChatColor.GOLD + "disabled." + ChatColor.AQUA + " Server Open");
					}
				} else {
					msgHandler.sendError(player, "Already disabled");
				}
				return true;
			} else if (args[0].equalsIgnoreCase("status")) {
				if (player != null && !player.hasPermission("autokick.status")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				if (AutoKickConfig.akEnabled) {
					msgHandler.sendInfo(player, "is " + ChatColor.GOLD + "enabled.");
					msgHandler.sendInfo(player, "Current Message: " + ChatColor.GOLD + AutoKickConfig.akList.get(AutoKickConfig.akMessage));
					msgHandler.sendInfo(player, "Number of players kicked this session: " + ChatColor.GOLD + plugin.getCounter());
				} else if (AutoKickConfig.akPending) {
					String s;
					// The console and immune players get a neutral wording instead of a kick
					// warning.
					if (player == null || player.hasPermission("autokick.nokick")) {
						s = "AutoKick will run in " + ChatColor.GOLD + plugin.getTimeRemaining() + " seconds";
					} else {
						s = "You will be kicked in " + ChatColor.GOLD + plugin.getTimeRemaining() + " seconds";
					}
					msgHandler.sendInfo(player, "is " + ChatColor.GOLD + "pending" + ChatColor.GREEN + ". " + s);
				} else {
					msgHandler.sendInfo(player, "is " + ChatColor.GOLD + "disabled");
					msgHandler.sendInfo(player, "Number of players kicked last session: " + ChatColor.GOLD + plugin.getCounter());
				}
				return true;
			} else if (args[0].equalsIgnoreCase("time")) {
				if (player != null && !player.hasPermission("autokick.set.time")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				int time;
				if (args.length < 2) {
					return false;
				}
				try {
					time = Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
					msgHandler.sendError(player, "Invalid time given");
					return true;
				}
				// The new value is used by countdowns started afterwards; a countdown already
				// scheduled keeps its delay.
				AutoKickConfig.akTime = time;
				msgHandler.sendInfo(player, "time has now been set to " + ChatColor.GOLD + AutoKickConfig.akTime + " seconds");
				return true;
			} else if (args[0].equalsIgnoreCase("add")) {
				if (player != null && !player.hasPermission("autokick.set.add")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				String m = "";
				// Joins the remaining words with single spaces, so "add Server restarting now"
				// stores "Server restarting now".
				for(int i=1; i < args.length; i++) {
					m += args[i] + (i != args.length-1 ? " " : "");
				}
				if (m.equalsIgnoreCase("")) {
					msgHandler.sendError(player, "No message was given");
					return true;
				}
				// Duplicates are found ignoring case.
				for (String message : AutoKickConfig.akList) {
					if (m.equalsIgnoreCase(message)) {
						msgHandler.sendError(player, "message already exists");
						return true;
					}
				}
				AutoKickConfig.akList.add(m);
				// Marks the list so that saveConfig writes it to the file when the plugin is
				// disabled.
				plugin.getAkConfig().setUpdate();
				msgHandler.sendInfo(player, "message added: " + ChatColor.GOLD + m);
				return true;
			} else if (args[0].equalsIgnoreCase("remove")) {
				if (player != null && !player.hasPermission("autokick.set.remove")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				if (args.length != 2) {
					return false;
				}
				if (plugin.checkMessageId(args, player)) {
					int msgId = Integer.parseInt(args[1]);
					// The kick reason of a countdown or active run can't be removed.
					if ((AutoKickConfig.akEnabled || AutoKickConfig.akPending) && msgId == AutoKickConfig.akMessage) {
						msgHandler.sendError(player, "message is in use");
						return true;
					}
					// Ids are list positions, so removing one shifts every later id down by one,
					// the current message's too.
					AutoKickConfig.akList.remove(msgId);
					// Example: list [a, b, c, d] with akMessage 3 (d); removing id 1 moves d to
					// index 2, so akMessage becomes 2.
					if (msgId < AutoKickConfig.akMessage) {
						AutoKickConfig.akMessage--;
					}
					plugin.getAkConfig().setUpdate();
					msgHandler.sendInfo(player, "message deleted");
				}
				return true;
			} else if (args[0].equalsIgnoreCase("force")) {
				if (player != null && !player.hasPermission("autokick.force")) {
					msgHandler.sendError(player, "You do not have permission to do that");
					return true;
				}
				// Forcing only applies to a running countdown.
				if (!AutoKickConfig.akPending) {
					if (AutoKickConfig.akEnabled) {
						msgHandler.sendError(player, "is already enabled");
					} else {
						msgHandler.sendError(player, "is disabled. Please use /ak enable <id>");
					}
					return true;
				} 
				// The pending task is cancelled first, then rescheduled with zero delay and the
				// same message, so the kick happens only once.
				plugin.getServer().getScheduler().cancelTask(plugin.getScheduleId());
				plugin.enableKick(AutoKickConfig.akMessage, true);
				return true;
			}
			
				// Unknown subcommands show the usage text.
				return false;
		
		}
		return false; 
	}
}
