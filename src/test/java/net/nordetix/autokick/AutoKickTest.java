/*
 * Boots the plug-in from target/classes in a new Server rooted in a per-test temp folder. Each
 * test then drives it with console lines, player commands and scheduler ticks. Every record of
 * Server.LOG is captured, without colour codes, into a list that the log assertions search.
 * Player-facing text is checked through each Player's message list. The handler is attached before
 * the plug-in loads, and detached only after stop, so the enable line and the stop-time save are
 * both seen.
 */
package net.nordetix.autokick;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Drives the plug-in, built from target/classes, through the stand-in server as the console and players do. */
class AutoKickTest {
	/**
	 * JUnit gives each test a new empty folder, so every server starts without a config.yml and
	 * writes the defaults again.
	 */
	@TempDir
	File dir;
	private Server server;
	/**
	 * A copy-on-write list, because tasks on other threads add lines while the test thread streams
	 * over it.
	 */
	private final List<String> log = new CopyOnWriteArrayList<>();
	private final Handler logHandler = new Handler() {
		public void publish(LogRecord record) {
			log.add(ChatColor.stripColor(record.getMessage()));
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@BeforeEach
	void start() throws Exception {
		// The plug-in's live state is static, so it outlives a server within one JVM.
		AutoKickConfig.akPending = false;
		// Only the capturing handler sees the records; they no longer reach the root logger's
		// console handler.
		Server.LOG.setUseParentHandlers(false);
		Server.LOG.addHandler(logHandler);
		server = startServer();
	}

	@AfterEach
	void stop() {
		// Stopping runs each plug-in's onDisable, which writes config.yml, as the save test shows.
		// A second stop of the same server does nothing, since its plug-in list is cleared.
		server.stop();
		Server.LOG.removeHandler(logHandler);
	}

	private Server startServer() throws Exception {
		Server started = new Server(dir);
		// The plug-in's main class and plugin.yml are read from the build output, so the main
		// sources must be compiled before these tests run.
		started.loadPlugin(new File("target/classes"));
		return started;
	}

	private Path configFile() {
		return dir.toPath().resolve("plugins/AutoKick/config.yml");
	}

	/**
	 * One call is one scheduler pass; the countdown tests show twenty of them make a second.
	 */
	private void ticks(int count) {
		for (int i = 0; i < count; i++) {
			server.getScheduler().tick();
		}
	}

	/** Waits a little for lines that async tasks log. */
	private void assertLogged(String text) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, and stops as soon as any captured
		// line contains the text.
		for (int i = 0; i < 100 && log.stream().noneMatch(line -> line.contains(text)); i++) {
			Thread.sleep(50);
		}
		assertTrue(log.stream().anyMatch(line -> line.contains(text)), "not logged: " + text + " in " + log);
	}

	private static void assertTold(Player player, String text) {
		assertTrue(player.getMessages().stream().anyMatch(m -> m.contains(text)), player.getName() + " not told: " + text + " in " + player.getMessages());
	}

	@Test
	void startRegistersBothCommandsAndWritesTheDefaults() throws Exception {
		assertLogged("[AutoKick] Enabled AutoKick v1.0");
		String config = Files.readString(configFile());
		// Keys are matched as substrings of the YAML text, so their nesting is not checked.
		for (String key : List.of("enabled: false", "time: 30", "messages:", "lastMessageId: 0", "branding: true", "Script:", "url:", "username:", "password:")) {
			assertTrue(config.contains(key), key);
		}
		server.console("autokick status");
		assertLogged("[AutoKick]: is disabled");
	}

	@Test
	void stopSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
		// Trace: "Back soon" becomes id 3, removing id 0 shifts the others down, so id 2 is now
		// "Back soon". That is why lastMessageId 2 is saved and maintenance is gone.
		server.console("ak time 1");
		server.console("ak add Back soon");
		server.console("ak remove 0");
		server.console("ak enable 2");
		// Twenty ticks end the one-second countdown, so the saved state is enabled rather than
		// pending.
		ticks(20);
		server.stop();
		String config = Files.readString(configFile());
		for (String saved : List.of("enabled: true", "time: 1", "lastMessageId: 2", "- Back soon")) {
			assertTrue(config.contains(saved), saved);
		}
		assertFalse(config.contains("maintenance"));
		// With branding off, the kick reason loses its "[AutoKick]: " prefix, as the next
		// assertion shows.
		Files.writeString(configFile(), config.replace("branding: true", "branding: false"));
		server = startServer();
		// The restarted plug-in reads enabled: true and message 2, so a new player is kicked on
		// joining.
		assertEquals("Back soon", server.join("Steve", false).getKickReason());
	}

	@Test
	void enableWarnsThenKicksWhoIsNotImmuneWhenTheCountdownEnds() {
		// Ops have every permission in Player.hasPermission, so the op and the autokick.nokick
		// holder are both immune.
		Player plain = server.join("Steve", false), op = server.join("Alex", true), immune = server.join("Nora", false, "autokick.nokick");
		server.console("ak time 2");
		server.console("ak enable 1");
		assertTold(plain, "AutoKick will run in 2s");
		assertTold(plain, "You will be kicked in 2 seconds");
		assertTold(op, "You're immune from AutoKick");
		assertTold(immune, "You're immune from AutoKick");
		// A two-second countdown is 40 ticks: after 39 nobody is kicked, the 40th kicks.
		ticks(39);
		assertNull(plain.getKickReason());
		ticks(1);
		assertEquals("[AutoKick]: The server is restarting", plain.getKickReason());
		assertTold(op, "AutoKick Running");
		// Only Steve was kicked, so the count summary is the op's last message.
		assertEquals("[AutoKick]: kicked 1 player", op.getMessages().get(op.getMessages().size() - 1));
		assertArrayEquals(new Player[] { op, immune }, server.getOnlinePlayers());
	}

	@Test
	void enableChecksTheIdAndRestartsOrSwapsWhenAlreadyRunning() throws Exception {
		// Covers a missing id, too many arguments, a non-number, and ids outside the three
		// defaults; together they must produce the three error lines below and start no countdown.
		for (String bad : List.of("ak enable", "ak enable 1 2", "ak enable one", "ak enable 3", "ak enable -1")) {
			server.console(bad);
		}
		assertLogged("Invalid number of arguments");
		assertLogged("Invalid message id");
		assertLogged("Message id doesn't exist");
		assertFalse(log.stream().anyMatch(line -> line.contains("will run in")));
		Player steve = server.join("Steve", false);
		server.console("ak time 2");
		server.console("ak enable 0");
		// The second enable comes 30 ticks into a 40-tick countdown. It resets the timer, so the
		// kick needs a full 40 ticks more, not 10.
		ticks(30);
		server.console("ak enable 1");
		assertLogged("countdown already running. Resetting timer and message");
		ticks(39);
		assertNull(steve.getKickReason());
		ticks(1);
		assertEquals("[AutoKick]: The server is restarting", steve.getKickReason());
		// While already enabled, enable only swaps the message; the next joiner is kicked with it.
		server.console("ak enable 2");
		assertLogged("already enabled. Setting new message");
		assertEquals("[AutoKick]: The server is closed for a backup", server.join("Bob", false).getKickReason());
	}

	@Test
	void joiningPlayersAreToldTheStateAndKickedWhileEnabled() throws Exception {
		assertTold(server.join("Early", false), "is disabled");
		server.console("ak enable 0");
		assertTold(server.join("Steve", false), "You will be kicked in <30s");
		assertTold(server.join("Nora", false, "autokick.nokick"), "countdown is running. You're immune from AutoKick");
		// Force ends the countdown at once; one tick lets the kick take effect.
		server.console("ak force");
		ticks(1);
		Player late = server.join("Bob", false), staff = server.join("Alex", false, "autokick.nokick");
		assertEquals("[AutoKick]: The server is closed for maintenance", late.getKickReason());
		assertLogged("[AutoKick]: Bob was kicked");
		// The kicked joiner's join message is blanked, so Server.broadcastMessage sends nothing
		// for Bob.
		assertFalse(staff.getMessages().contains("Bob joined the game"));
		assertTold(staff, "is enabled");
		assertNull(staff.getKickReason());
		server.console("ak status");
		assertLogged("Number of players kicked this session: 1");
	}

	@Test
	void kickLeaveMessageIsSilencedOnlyWhileEnabled() {
		Player op = server.join("Alex", true);
		// With the plug-in disabled, a kick's leave message is broadcast as usual.
		server.join("Steve", false).kickPlayer("Bye");
		assertTold(op, "Steve left the game");
		// A zero-second countdown finishes on the first tick.
		server.console("ak time 0");
		server.console("ak enable 0");
		ticks(1);
		assertNotNull(server.join("Bob", false).getKickReason());
		assertFalse(op.getMessages().contains("Bob left the game"));
	}

	@Test
	void disableCancelsTheCountdownOrOpensTheServer() throws Exception {
		Player steve = server.join("Steve", false);
		server.console("ak enable 0");
		server.console("ak disable");
		assertTold(steve, "Countdown Cancelled. Server Open");
		// 601 ticks pass the default 30-second countdown of 600 ticks, so an uncancelled countdown
		// would have kicked by now.
		ticks(601);
		assertNull(steve.getKickReason());
		server.console("ak time 0");
		server.console("ak enable 0");
		ticks(1);
		server.console("ak disable");
		assertLogged("is disabled. Server Open");
		assertNull(server.join("Bob", false).getKickReason());
		server.console("ak disable");
		assertLogged("Already disabled");
	}

	@Test
	void statusTellsEachState() throws Exception {
		Player steve = server.join("Steve", false, "autokick.status");
		server.console("ak enable 0");
		// A player with autokick.status gets the player wording; the console gets "AutoKick will
		// run" instead.
		server.dispatch(steve, "ak status");
		assertTold(steve, "is pending. You will be kicked in 30 seconds");
		server.console("ak status");
		assertLogged("is pending. AutoKick will run in 30 seconds");
		server.console("ak force");
		ticks(1);
		server.join("Bob", false);
		server.console("ak status");
		assertLogged("Current Message: The server is closed for maintenance");
		server.console("ak disable");
		server.console("ak status");
		// Disabling moves the session's kick count into "last session".
		assertLogged("Number of players kicked last session: 1");
	}

	@Test
	void listGivesTheConsoleEveryMessageAndPlayersPagesOfTen() throws Exception {
		// With the three default messages, this adds ids 3 to 11, twelve in all.
		for (int i = 3; i < 12; i++) {
			server.console("ak add Reason " + i);
		}
		server.console("ak list");
		assertLogged("0. The server is closed for maintenance");
		assertLogged("11. Reason 11");
		Player op = server.join("Alex", true);
		op.getMessages().clear();
		server.dispatch(op, "ak list 2");
		// Ten per page, so page 2 holds ids 10 and 11, between a header and a footer of 37 '='
		// signs.
		assertEquals(List.of("========AutoKick Messages (2/2)========", "10. Reason 10", "11. Reason 11", "=".repeat(37)), op.getMessages());
		op.getMessages().clear();
		server.dispatch(op, "ak list");
		// Page 1 is a header, ids 0 to 9 and a footer, 12 lines; index 10 is the last entry.
		assertEquals(12, op.getMessages().size());
		assertEquals("9. Reason 9", op.getMessages().get(10));
	}

	@Test
	void changeSwapsTheMessageOnlyWhileRunning() throws Exception {
		server.console("ak change 1");
		assertLogged("not enabled");
		Player steve = server.join("Steve", false);
		server.console("ak enable 0");
		server.console("ak change 1");
		assertLogged("Message changed to: The server is restarting");
		server.console("ak force");
		ticks(1);
		assertEquals("[AutoKick]: The server is restarting", steve.getKickReason());
	}

	@Test
	void timeSetsTheCountdown() throws Exception {
		server.console("ak time soon");
		assertLogged("Invalid time given");
		server.console("ak time 1");
		assertLogged("time has now been set to 1 seconds");
		server.console("ak enable 0");
		assertLogged("AutoKick will run in 1s");
	}

	@Test
	void addRefusesEmptyAndDuplicateMessages() throws Exception {
		server.console("ak add");
		assertLogged("No message was given");
		// The duplicate check ignores case.
		server.console("ak add THE SERVER IS RESTARTING");
		assertLogged("message already exists");
		// Server.dispatch splits on runs of whitespace, so the stored message is "Back soon" and
		// it is the only one added.
		server.console("ak add Back   soon");
		server.console("ak list");
		assertLogged("3. Back soon");
		assertFalse(log.stream().anyMatch(line -> line.startsWith("4.")));
	}

	@Test
	void removeDeletesByIdAndShiftsTheLaterIds() throws Exception {
		server.console("ak remove 0");
		assertLogged("message deleted");
		server.console("ak list");
		assertLogged("0. The server is restarting");
		Player steve = server.join("Steve", false);
		// After the removal, id 1 is the backup message. Once the restarting message is removed,
		// backup shifts to id 0 and is still the one used.
		server.console("ak enable 1");
		server.console("ak remove 1");
		assertLogged("message is in use");
		server.console("ak remove 0");
		server.console("ak force");
		ticks(1);
		assertEquals("[AutoKick]: The server is closed for a backup", steve.getKickReason());
	}

	@Test
	void forceRunsOnlyAPendingCountdown() throws Exception {
		server.console("ak force");
		assertLogged("is disabled. Please use /ak enable <id>");
		Player steve = server.join("Steve", false);
		server.console("ak enable 0");
		server.console("ak force");
		ticks(1);
		assertNotNull(steve.getKickReason());
		server.console("ak force");
		assertLogged("is already enabled");
	}

	@Test
	void statusScriptIsPostedEachChangeAndItsAnswerLogged() throws Exception {
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		// Port 0 picks a free loopback port. The handler queues each request and echoes the form,
		// so the logged answer can be checked.
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			posts.add(exchange.getRequestMethod() + " " + form);
			byte[] answer = ("got " + form).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		page.start();
		// The server is stopped first, so its stop-time save is written before the edit and does
		// not overwrite it; the next start reads the edited file.
		server.stop();
		Files.writeString(configFile(), Files.readString(configFile()).replace("enable: false", "enable: true")
				.replace("http://localhost:8080/", "http://localhost:" + page.getAddress().getPort() + "/"));
		server = startServer();
		server.console("ak time 0");
		server.console("ak enable 0");
		ticks(1);
		// Closing posts mode=1 with the current message form-encoded, spaces as '+'.
		assertEquals("POST mode=1&username=&password=&message=The+server+is+closed+for+maintenance", posts.poll(5, SECONDS));
		assertLogged("got mode=1&username=&password=&message=The+server+is+closed+for+maintenance");
		server.console("ak change 1");
		assertEquals("POST mode=1&username=&password=&message=The+server+is+restarting", posts.poll(5, SECONDS));
		server.console("ak disable");
		// Disabling posts mode=0 with the message still set.
		assertEquals("POST mode=0&username=&password=&message=The+server+is+restarting", posts.poll(5, SECONDS));
		// With the page stopped, the post fails and its IO error is logged.
		page.stop(0);
		server.console("ak enable 0");
		server.console("ak disable");
		assertLogged("IO Exception occurred");
		// Set straight on the static field, so no restart is needed. A value that is not a URL
		// gives the "Invalid URL" line.
		AutoKickConfig.extPage = "no url";
		server.console("ak enable 0");
		server.console("ak disable");
		assertLogged("Invalid URL");
	}

	@Test
	void playersNeedEachSubCommandsPermission() {
		Player steve = server.join("Steve", false);
		// Nine subcommands, each refused for a player with no permissions and no op.
		for (String command : List.of("enable 0", "disable", "list", "change 0", "status", "time 5", "add Hi", "remove 0", "force")) {
			server.dispatch(steve, "ak " + command);
		}
		assertEquals(9, steve.getMessages().stream().filter("[AutoKick]: You do not have permission to do that"::equals).count());
		// One permission node opens only its own subcommand.
		Player helper = server.join("Bob", false, "autokick.set.time");
		server.dispatch(helper, "ak time 5");
		assertTold(helper, "time has now been set to 5 seconds");
	}

	@Test
	void usageIsShownWithoutAKnownSubCommand() {
		Player op = server.join("Alex", true);
		// No subcommand, an unknown one under the full name, and "time" without a value each show
		// the usage once.
		server.dispatch(op, "ak");
		server.dispatch(op, "autokick launch");
		server.dispatch(op, "ak time");
		assertTold(op, "/autokick enable <id> | disable | status | list [page]");
		assertEquals(3, op.getMessages().stream().filter(m -> m.contains("enable <id> | disable | status")).count());
	}
}
