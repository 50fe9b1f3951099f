/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: a player is kicked. */
package org.bukkit.event.player;

public class PlayerKickEvent {
	private String leaveMessage;

	public PlayerKickEvent(String leaveMessage) {
		this.leaveMessage = leaveMessage;
	}

	public String getLeaveMessage() {
		return leaveMessage;
	}

	public void setLeaveMessage(String leaveMessage) {
		this.leaveMessage = leaveMessage;
	}
}
