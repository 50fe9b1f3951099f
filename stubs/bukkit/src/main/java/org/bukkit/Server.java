/* Stand-in of the game server (org.bukkit), not the real one: hosts a plug-in, its players and a console. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	public static final Logger LOG = Logger.getLogger("Minecraft");
	private final File pluginsFolder;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<Player> players = new ArrayList<>();
	private final CommandSender console = LOG::info;

	/** A server whose plug-ins keep their data in folder/plugins/NAME/. */
	public Server(File folder) {
		pluginsFolder = new File(folder, "plugins");
	}

	/** Starts the server with the plug-in jars given and runs console lines until stop or the end of input. */
	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			handler.setFormatter(new SimpleFormatter() {
				@Override
				public String format(LogRecord record) {
					return ChatColor.stripColor(super.format(record));
				}
			});
		}
		Server server = new Server(new File("."));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (IOException e) {
				LOG.log(Level.SEVERE, "Cannot read the console", e);
			}
			lines.add("stop");
		}, "Console reader");
		reader.setDaemon(true);
		reader.start();
		for (String jar : args) {
			server.loadPlugin(new File(jar));
		}
		LOG.info("Done. Type a command, join NAME [op | PERMISSION...], as NAME COMMAND, or stop");
		for (;;) {
			for (String line; (line = lines.poll()) != null;) {
				if (line.trim().equals("stop")) {
					server.stop();
					return;
				}
				server.console(line);
			}
			server.scheduler.tick();
			Thread.sleep(50);
		}
	}

	/** Loads a plug-in from its jar (or classes folder) by its plugin.yml, and enables it. */
	public JavaPlugin loadPlugin(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, Server.class.getClassLoader());
		PluginDescriptionFile description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile(in);
		}
		JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
				.getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(pluginsFolder, description.getName()), loader.findResource("config.yml"));
		plugins.add(plugin);
		LOG.info("Loading " + description.getName() + " v" + description.getVersion());
		plugin.onEnable();
		return plugin;
	}

	/** Disables every plug-in. */
	public void stop() {
		plugins.forEach(JavaPlugin::onDisable);
		plugins.clear();
	}

	/** Runs a console line: join NAME [op | PERMISSION...], as NAME COMMAND, or a command of the console. */
	public void console(String line) {
		String[] words = line.trim().split("\\s+", 3);
		if (words[0].equals("join") && words.length > 1) {
			boolean op = words.length == 3 && words[2].equals("op");
			join(words[1], op, words.length == 3 && !op ? words[2].split("\\s+") : new String[0]);
		} else if (words[0].equals("as") && words.length == 3) {
			Player player = getPlayer(words[1]);
			if (player == null) {
				LOG.warning(words[1] + " is not online");
			} else {
				dispatch(player, words[2]);
			}
		} else if (!words[0].isEmpty()) {
			dispatch(console, line);
		}
	}

	/** Runs a command line for a sender; a command that returns false shows its usage. */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		for (JavaPlugin plugin : plugins) {
			Command command = plugin.getCommand(words[0].toLowerCase());
			if (command != null) {
				try {
					if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
						sender.sendMessage(command.getUsage().replace("<command>", words[0]));
					}
				} catch (RuntimeException e) {
					LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
					sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
				}
				return;
			}
		}
		sender.sendMessage("Unknown command: " + words[0]);
	}

	/** A player joins: the join event runs, then the join message is broadcast unless it was blanked. */
	public Player join(String name, boolean op, String... permissions) {
		Player player = new Player(this, name, op, Arrays.asList(permissions));
		players.add(player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
		pluginManager.callEvent(event);
		broadcastMessage(event.getJoinMessage());
		return player;
	}

	/** Called by Player.kickPlayer: the kick event runs, the player leaves, the leave message is broadcast unless blanked. */
	public void kick(Player player) {
		PlayerKickEvent event = new PlayerKickEvent(player.getName() + " left the game");
		pluginManager.callEvent(event);
		players.remove(player);
		broadcastMessage(event.getLeaveMessage());
	}

	public Player getPlayer(String name) {
		return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public Player[] getOnlinePlayers() {
		return players.toArray(new Player[0]);
	}

	/** Sends a message to the console and every player; a blank one (a blanked join or leave message) is not sent. */
	public void broadcastMessage(String message) {
		if (message == null || message.isEmpty()) {
			return;
		}
		console.sendMessage(message);
		players.forEach(player -> player.sendMessage(message));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}
}
