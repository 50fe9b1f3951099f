/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: a player online. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private final boolean op;
	private final Collection<String> permissions;
	private final List<String> messages = new ArrayList<>();
	private String listName, kickReason;

	public Player(Server server, String name, boolean op, Collection<String> permissions) {
		this.server = server;
		this.name = listName = name;
		this.op = op;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	/** An op has every permission; anyone else has those named when joining. */
	public boolean hasPermission(String permission) {
		return op || permissions.contains(permission);
	}

	@Override
	public void sendMessage(String message) {
		messages.add(ChatColor.stripColor(message));
		Server.LOG.info("[" + name + "] " + message);
	}

	/** What this player was sent, without colour codes. */
	public List<String> getMessages() {
		return messages;
	}

	public void setPlayerListName(String listName) {
		this.listName = listName;
	}

	public void kickPlayer(String reason) {
		kickReason = ChatColor.stripColor(reason);
		Server.LOG.info(name + " (" + listName + ") lost connection: " + kickReason);
		server.kick(this);
	}

	/** The reason this player was kicked with, or null. */
	public String getKickReason() {
		return kickReason;
	}
}
