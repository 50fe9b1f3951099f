/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: the chat colours. */
package org.bukkit;

public enum ChatColor {
	GOLD('6'), AQUA('b'), GREEN('a'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	/** The text without its colour codes, as the console and the players of this stand-in show it. */
	public static String stripColor(String text) {
		return text.replaceAll("\u00a7.", "");
	}
}
