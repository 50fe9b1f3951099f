/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: a holder of event handlers. */
package org.bukkit.event;

public interface Listener {
}
