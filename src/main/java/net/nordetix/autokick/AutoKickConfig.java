/*
 * Holds the plugin's runtime state in static fields that every class reads and writes directly.
 * loadConfig copies values from the config file into these fields when the plugin is enabled, and
 * saveConfig writes them back when it is disabled. The message list is written back only after an
 * add or remove has marked it through setUpdate.
 */
package net.nordetix.autokick;

import java.util.List;

public class AutoKickConfig {
	private final AutoKick plugin;
	public static boolean akEnabled = false;
	public static int akTime = 0;
	public static List<String> akList;
	public static boolean akPending = false;
	public static int akMessage = 0;
	public static boolean runExt;
	public static String extPage;
	public static boolean branding;
	
	private boolean listUpdate = false;
	
	public AutoKickConfig(AutoKick instance) {
		plugin = instance;
	}
	
	/**
	 * Loads values from the configuration file
	 */
	public void loadConfig() {
		// Copies bundled defaults for missing keys and writes them out, so the file on disk holds
		// every default key.
		plugin.getConfig().options().copyDefaults(true);
		plugin.saveConfig();
		akEnabled = plugin.getConfig().getBoolean("enabled", false);
		akTime = plugin.getConfig().getInt("time", 30);
		akList = plugin.getConfig().getStringList("messages");
		akMessage = plugin.getConfig().getInt("lastMessageId", 0);
		runExt = plugin.getConfig().getConfigurationSection("Script").getBoolean("enable", false);
		extPage = plugin.getConfig().getConfigurationSection("Script").getString("url", null);
		branding = plugin.getConfig().getBoolean("branding", true);
		plugin.setUsername(plugin.getConfig().getConfigurationSection("Script").getString("username", null));
		plugin.setPassword(plugin.getConfig().getConfigurationSection("Script").getString("password", null));
	}
	
	/**
	 * Updates the configuration file with new values
	 */
	public void saveConfig() {
		// Rereads the file before writing, so edits made on disk while running survive; only
		// fields that differ from the file are overwritten.
		plugin.reloadConfig();
		if (plugin.getConfig().getBoolean("enabled") != akEnabled) {
			plugin.getConfig().set("enabled", akEnabled);
		}
		if (plugin.getConfig().getInt("lastMessageId") != akMessage) {
			plugin.getConfig().set("lastMessageId", akMessage);
		}
		if (plugin.getConfig().getInt("time") != akTime) {
			plugin.getConfig().set("time", akTime);
		}
		// The list is written back only after setUpdate has been called.
		if (listUpdate) {
			plugin.getConfig().set("messages", akList);
		}
		plugin.saveConfig();
	}
	
	/**
	 * Sets list update to true so that saveConfig() will write the message list to the configuration file
	 * 
	 * @see #saveConfig()
	 */
	public void setUpdate() {
		listUpdate = true;
	}
	
}
