/*
 * Runs an automated kick mode for a Bukkit server, with a countdown before it starts. enableKick
 * schedules a delayed main-thread task that moves the shared static flags in AutoKickConfig from
 * pending to enabled, kicks every online player who is neither op nor holds autokick.nokick, and
 * broadcasts the count. The command executor and join listener read and change the same static
 * flags, and they use scheduleId to cancel a countdown. When the Script option is on,
 * runExternalScript sends the mode, credentials and current message to the configured page.
 * onEnable must load the config before any handler reads the message list.
 */
package net.nordetix.autokick;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoKick extends JavaPlugin {
	private final Logger logger = Logger.getLogger("Minecraft");
	private final AutoKickListener playerlistener = new AutoKickListener(this);
	private final AutoKickConfig config = new AutoKickConfig(this);
	private final AutoKickCommandExecutor commandhandler = new AutoKickCommandExecutor(this);
	private AutoKickMessaging msghandler = new AutoKickMessaging(this);
	
	/**
	 * Id of the countdown task last scheduled by enableKick; the command executor passes it to
	 * cancelTask when a countdown is disabled, forced or restarted.
	 */
	private int scheduleId = 0;
	private String password, username;
	/**
	 * counter is reset when a run starts and raised by the join listener, so status reports only
	 * players kicked on join since then; totalKicked counts only the sweep of one run and is
	 * cleared after its broadcast.
	 */
	private int mode, counter, totalKicked;
	/**
	 * Epoch milliseconds when the latest countdown began; getTimeRemaining measures from it.
	 */
	private long timeSet;
	
	public AutoKick() {
		timeSet = new Date().getTime();
	}
	
	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info("[" + pdfFile.getName() + "] Disabled AutoKick v" + pdfFile.getVersion());
		config.saveConfig();
	}
	
	@Override
	public void onEnable() {
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(playerlistener, this);
		// Fills the static fields, akList included, before any command or join event can read
		// them.
		config.loadConfig();
		PluginDescriptionFile pdfFile = this.getDescription();
		getCommand("autokick").setExecutor(commandhandler);
		getCommand("ak").setExecutor(commandhandler);
		counter = 0;
		totalKicked = 0;
		logger.info("[" + pdfFile.getName() + "] Enabled AutoKick v" + pdfFile.getVersion());
	}
	
	/**
	 * Try to enable AutoKick with the specified message
	 * @param msgId ID of the message to be used as the kick reason
	 * @param force Run immediately instead of after the configured delay
	 * @return True if AutoKick could be enabled, false if it couldn't
	 */
	public boolean enableKick (final int msgId, boolean force) {
		timeSet = new Date().getTime();
		// The delay is in ticks at 20 per second, so an akTime of 30 gives 600 ticks, and force
		// gives 0; Bukkit returns -1 when it cannot schedule.
		scheduleId = getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
		     public void run() {
		    	 msghandler.sendBroadcast("AutoKick Running");
		    	 Player[] players = getServer().getOnlinePlayers();
		    	 // The enabled flag is raised before the sweep so that the listener's kick handler
		    	 // already clears the leave message for these kicks.
		    	 AutoKickConfig.akEnabled = true;
		    	 AutoKickConfig.akPending = false;
		    	 counter = 0;
		    	 if (AutoKickConfig.runExt) {
		    		 runExternalScript(1);
		    	 }
		    	 for (Player p : players) {
		    		 if (!p.isOp() && !p.hasPermission("autokick.nokick")) {
		    			 // The reason is read from akMessage when the task runs, so a message
		    			 // changed during the countdown is the one used.
		    			 p.kickPlayer((AutoKickConfig.branding ? "[AutoKick]: " : "") + AutoKickConfig.akList.get(AutoKickConfig.akMessage));
		    			 totalKicked++;
		    		 }
		    	 }
		    	 msghandler.sendBroadcast("kicked " + ChatColor.GOLD + totalKicked + ChatColor.AQUA + " player" + (totalKicked != 1 ? "s" : ""));
		    	 totalKicked = 0;
		     }
		}, (force ? 0 : AutoKickConfig.akTime) * 20L);
		if (scheduleId == -1) {
			return false;
		} else {
			if (AutoKickConfig.akTime > 0) {
				msghandler.sendBroadcast("AutoKick will run in " + AutoKickConfig.akTime + "s");
			}
			// Pending is set only after a successful schedule, and the task clears it when it
			// runs; akMessage is stored here, before the task can run on a later tick.
			AutoKickConfig.akPending = true;
			AutoKickConfig.akMessage = msgId;
			Player[] players = getServer().getOnlinePlayers();
			for (Player p : players) {
				if (p.isOp() || p.hasPermission("autokick.nokick")) {
					msghandler.sendInfo(p, "You're immune from AutoKick");
				} else {
					msghandler.sendInfo(p, "You will be kicked in " + AutoKickConfig.akTime + " seconds");
				}
			}
			return true;
		}
	}
	
	/**
	 * Validate a given message ID
	 * @param args Command to be checked	
	 * @param player sender of command
	 */
	public boolean checkMessageId (String args[], Player player) {
		// Accepts only exactly two arguments, the subcommand and an id; probing the list with get
		// rejects any id outside it, e.g. "5" when only three messages exist.
		int msgId;
		if (args.length != 2) {
			msghandler.sendError(player, "Invalid number of arguments");
			return false;
		}
		try {
			msgId = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			msghandler.sendError(player, "Invalid message id");
			return false;
		}
		try {
			AutoKickConfig.akList.get(msgId);
		} catch (IndexOutOfBoundsException e) {
			msghandler.sendError(player, "Message id doesn't exist");
			return false;
		}
		return true;
	}
	
	/**
	 * Set a new message to use and notifies player of success
	 * @param player User who is changing message
	 * @param msgId ID of the message to use
	 */
	public void setNewMessage(Player player, int msgId) {
		AutoKickConfig.akMessage = msgId;
		// A null player sends this confirmation to the console log instead of to a player.
		msghandler.sendInfo(player, "Message changed to: " + AutoKickConfig.akList.get(AutoKickConfig.akMessage));
		if (AutoKickConfig.runExt) {
			runExternalScript(1);
		}
	}
	
	/**
	 * Used to set a new message from the console
	 * @param msgId ID of the message to use
	 */
	public void setNewMessage(int msgId) {
		setNewMessage(null, msgId);
	}
	
	/**
	 * Notifies an external script of AutoKick status
	 * @param nMode 0 = AutoKick is disabled, 1 = AutoKick is enabled
	 */
	public void runExternalScript (int nMode) {
		mode = nMode;
		
		// Runs off the main thread so the HTTP round trip does not stall the server; mode is read
		// from the field set just above.
		getServer().getScheduler().scheduleAsyncDelayedTask(this, new Runnable() {
			 public void run() {
				OutputStreamWriter wr = null;
				BufferedReader rd = null;
				try {
					// Form body of the shape mode=1&username=…&password=…&message=…, each key and
					// value URL-encoded as UTF-8.
					String data = URLEncoder.encode("mode", "UTF-8") + "=" + URLEncoder.encode(mode+"", "UTF-8");
					data += "&" + URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
					data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
					data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(AutoKickConfig.akList.get(AutoKickConfig.akMessage), "UTF-8");
				    URL url = new URL(AutoKickConfig.extPage);
				    URLConnection conn = url.openConnection();
				    // Enabling output turns the request into a POST for an HTTP URL.
				    conn.setDoOutput(true);
				    wr = new OutputStreamWriter(conn.getOutputStream());
				    wr.write(data);
				    wr.flush();
		
				    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				    String line;
				    // Each line of the page's reply is written to the server log.
				    while ((line = rd.readLine()) != null) {
				        logger.info(line);
				    }
				} catch (MalformedURLException e) {
					msghandler.sendError(null, "Invalid URL");
				} catch (UnsupportedEncodingException e) {
					msghandler.sendError(null, "Encoding Unsupported");
				} catch (IOException e) {
					msghandler.sendError(null, "IO Exception occurred");
				} finally {
					// Closed on every path, also when the page can't be reached or answers an error.
					try {
						if (wr != null) {
							wr.close();
						}
						if (rd != null) {
							rd.close();
						}
					} catch (IOException e) {
						msghandler.sendError(null, "IO Exception occurred");
					}
				}
			 }
		});
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public Logger getAkLogger() {
		return logger;
	}
	
	public void updateCounter() {
		counter++;
	}
	
	public AutoKickConfig getAkConfig() {
		return config;
	}
	
	public int getCounter() {
		return counter;
	}
	
	public int getTimeRemaining() {
		// Example: akTime 30 and 12,500 ms elapsed gives 30 - 12 = 18 seconds.
		long currentTime = new Date().getTime();
		long elapsed = currentTime-timeSet;
		return AutoKickConfig.akTime-(int)(elapsed/1000);
	}
	
	public int getScheduleId() {
		return scheduleId;
	}
}
