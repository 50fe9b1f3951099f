/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: the task scheduler. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/** Sync tasks run on the main thread, which calls tick() 20 times a second; async ones on their own thread. */
public class BukkitScheduler {
	private record Task(long due, Runnable runnable) {
	}

	private final Map<Integer, Task> tasks = new LinkedHashMap<>();
	private final ExecutorService async = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "Server async task");
		thread.setDaemon(true);
		return thread;
	});
	private long currentTick;
	private int nextId = 1;

	/** @return the task's id, to cancel it with */
	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.put(nextId, new Task(currentTick + Math.max(delay, 1), task));
		return nextId++;
	}

	public void scheduleAsyncDelayedTask(JavaPlugin plugin, Runnable task) {
		async.execute(task);
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	/** One tick of the main thread: runs the sync tasks that are due. */
	public void tick() {
		currentTick++;
		for (Integer id : new ArrayList<>(tasks.keySet())) {
			Task task = tasks.get(id);
			if (task != null && task.due() <= currentTick) {
				tasks.remove(id);
				try {
					task.runnable().run();
				} catch (RuntimeException e) {
					Server.LOG.log(Level.WARNING, "Task " + id + " threw an exception", e);
				}
			}
		}
	}
}
