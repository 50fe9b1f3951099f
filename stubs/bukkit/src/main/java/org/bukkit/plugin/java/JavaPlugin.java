/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
	private Server server;
	private PluginDescriptionFile description;
	private File configFile;
	private URL defaultConfig;
	private ConfigurationSection config;
	private final Map<String, Command> commands = new HashMap<>();

	/** Called by the server before onEnable, with the jar's config.yml (or null) as the defaults. */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder, URL defaultConfig) {
		this.server = server;
		this.description = description;
		this.configFile = new File(dataFolder, "config.yml");
		this.defaultConfig = defaultConfig;
		description.getCommands().forEach((name, settings) ->
				commands.put(name, new Command(name, String.valueOf(settings.getOrDefault("usage", "/" + name)))));
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public Command getCommand(String name) {
		// Lookup uses the exact declared name, so an alias or a different letter case gives null
		// in this stub, unlike Bukkit, which lowercases the name and resolves aliases through the
		// server's command map.
		return commands.get(name);
	}

	public ConfigurationSection getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		ConfigurationSection defaults = null;
		try {
			if (defaultConfig != null) {
				try (InputStream in = defaultConfig.openStream()) {
					defaults = new ConfigurationSection(ConfigurationSection.read(in), null);
				}
			}
			config = new ConfigurationSection(ConfigurationSection.read(configFile), defaults);
		} catch (IOException e) {
			Server.LOG.log(Level.SEVERE, "Cannot load " + configFile, e);
			config = new ConfigurationSection(new HashMap<>(), defaults);
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException e) {
			Server.LOG.log(Level.SEVERE, "Could not save config to " + configFile, e);
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
