import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game as MicroEmulator runs it: the MIDlet Main from target/classes, in the headless
 * host with an in-memory record store, in this JVM. The game's classes live in the MIDlet's class
 * loader, so the tests reach them by name through reflection.
 */
final class Midlet {
	/**
	 * Key codes as the emulated device sends them; digit and '#' keys are passed as their
	 * character codes.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * The running Main instance. start and restart replace it, and its class loader resolves game
	 * class names.
	 */
	static Object main;

	/** Starts the MIDlet with the given MIDlet-Version; the host keeps its records across restarts. */
	static void start(String version) throws Exception {
		start(version, "target/classes");
	}

	/** Starts the MIDlet with its classes and resources from the given folders. */
	static void start(String version, String... classPath) throws Exception {
		java.util.List<String> list = new java.util.ArrayList<>();
		for (String folder : classPath) {
			list.add("--appclasspath");
			list.add(folder);
		}
		// Each folder goes in as its own --appclasspath, and the generated jad supplies the
		// MIDlet-Version.
		list.addAll(java.util.Arrays.asList("Main", "--propertiesjad", jad(version)));
		final String[] args = list.toArray(new String[0]);
		// A daemon thread, so the host never keeps the test JVM alive.
		Thread host = new Thread(() -> Headless.main(args));
		host.setDaemon(true);
		host.start();
		awaitNewMidlet(null);
	}

	/** Ends the running MIDlet and starts it again in a new class loader, as a new launch does. */
	static void restart(String version) throws Exception {
		Object old = main;
		// A restart reuses the running host and points it at a new jad before the MIDlet is
		// created again.
		final Object common = field(Class.forName("org.microemu.app.Common"), "instance").get(null);
		field(common.getClass(), "propertiesJad").set(common, new File(jad(version)).toURI().toString());
		Thread host = new Thread(() -> {
			try {
				common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		host.setDaemon(true);
		host.start();
		awaitNewMidlet(old);
	}

	private static String jad(String version) throws Exception {
		File jad = File.createTempFile("football", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The three MIDlet-* lines plus the version, which the about page shows.
		out.write("MIDlet-1: Football, , Main\nMIDlet-Name: Football\nMIDlet-Vendor: Football developers\nMIDlet-Version: " + version + "\n");
		out.close();
		return jad.getPath();
	}

	private static void awaitNewMidlet(final Object old) throws Exception {
		until(() -> {
			Object m = MIDletBridge.getCurrentMIDlet();
			// Only a Main instance other than old counts, so a restart waits for the new one.
			return m != null && m != old && m.getClass().getName().equals("Main");
		}, 20000);
		main = MIDletBridge.getCurrentMIDlet();
		// The canvas must exist before any key is sent; its static instance is read through the
		// new loader.
		until(() -> get("GameScreen", "instance") != null, 20000);
	}

	/** Skips the splash with the left soft key, which also answers the sound question with yes. */
	static void toMainMenu() throws Exception {
		// At most 60 presses, about 22 seconds, before the assert fails.
		for (int i = 0; i < 60 && !onMainMenu(); ++i) {
			press(LEFT_SOFT);
		}
		assertTrue("the main menu shows", onMainMenu());
	}

	static boolean onMainMenu() throws Exception {
		Object scene = get("GameScreen", "currentScene");
		// The main menu is recognised by the scene showing the very array held in main's
		// menuItems.
		return scene != null && get(main, "menuItems") != null && get(scene, "items") == get(main, "menuItems");
	}

	/** Opens main menu item index (0 levels, 1 friendly match, 2 help, 3 options, 4 about, 5 exit). */
	static void chooseFromMainMenu(int index) throws Exception {
		toMainMenu();
		// Presses fire once the selection reaches index, otherwise down; at most 20 presses,
		// stopping as soon as another scene shows.
		for (int i = 0; i < 20 && onMainMenu(); ++i) {
			press((Integer) get(get("GameScreen", "currentScene"), "selectedIndex") == index ? FIRE : DOWN);
		}
	}

	/** Plays level 1 from the main menu until its match scene runs. */
	static Object startLevelMatch() throws Exception {
		chooseFromMainMenu(0);
		awaitScene("ScrollMenu", 5000);
		press(LEFT_SOFT);
		return awaitScene("GameScreen2", 20000);
	}

	/** Opens the pause menu of the match with the right soft key. */
	static void openPauseMenu() throws Exception {
		until(() -> {
			press(RIGHT_SOFT);
			// Text 87 heads the pause menu; the key is pressed again each round until it shows.
			return line(0) == 87;
		}, 20000);
	}

	/**
	 * Plays on with fire until full time, with the clock cut short (a state only a long match
	 * reaches); in the second half the score is set to ours : theirs.
	 */
	static void playToFullTime(Object match, int ours, int theirs) throws Exception {
		until(() -> {
			// Each round caps the half clock at 20 and, once flag 0x40000000 is set, rewrites the
			// score; flag 0x10000 ends the loop.
			if ((Integer) get("GameScreen2", "halfTimer") > 20) {
				set("GameScreen2", "halfTimer", 20);
			}
			if ((Boolean) call(match, "hasAllFlags", 0x40000000)) {
				int[] scores = (int[]) get("GameScreen2", "scores");
				// The score array is indexed by side, so ours goes to sideA and theirs goes to
				// sideB.
				scores[(Byte) get("GameScreen2", "sideA")] = ours;
				scores[(Byte) get("GameScreen2", "sideB")] = theirs;
			}
			press(FIRE);
			return (Boolean) call(match, "hasAllFlags", 0x10000);
		}, 120000);
	}

	/** Presses and releases a key the way the device does; the game samples keys once a tick. */
	static void press(int keyCode) throws Exception {
		Object canvas = get("GameScreen", "instance");
		call(canvas, "keyPressed", keyCode);
		// Held for 120 ms so that a tick sees the key down, then 250 ms so the release is seen
		// before the next press.
		Thread.sleep(120);
		call(canvas, "keyReleased", keyCode);
		Thread.sleep(250);
	}

	/** Types digits then '#', as a text entry takes them. */
	static void type(String text) throws Exception {
		for (char c : (text + "#").toCharArray()) {
			press(c);
		}
	}

	static void until(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			// The condition is always checked at least once, and an exception from it ends the
			// wait at once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits until the current scene is an instance of the named class. */
	static Object awaitScene(final String className, long millis) throws Exception {
		until(() -> {
			Object scene = get("GameScreen", "currentScene");
			return scene != null && scene.getClass().getName().equals(className);
		}, millis);
		return get("GameScreen", "currentScene");
	}

	/** The items of the menu on screen once it takes keys, else null. */
	static Object[] menuItems() throws Exception {
		Object menu = get("GameScreen", "currentScene");
		// Null for any scene other than a ScrollMenu, while its timeout is 0 or more, or until it
		// has flag 1.
		return menu == null || !menu.getClass().getName().equals("ScrollMenu") || (Integer) get(menu, "timeout") >= 0
				|| !(Boolean) call(menu, "hasAllFlags", 1) ? null : (Object[]) get(menu, "items");
	}

	/** The text id of an item of the menu on screen, -1 when there is none. */
	static short line(int item) throws Exception {
		Object[] items = menuItems();
		return items == null || items.length <= item || items[item] == null ? -1 : (Short) get(items[item], "imageIndex");
	}

	static byte option(int id) throws Exception {
		return ((byte[]) get("ResourceStore", "options"))[id];
	}

	static String string(int index) throws Exception {
		return ((String[]) get("ResourceStore", "strings"))[index];
	}

	static Class<?> classOf(Object owner) throws Exception {
		// Names are loaded through main's class loader, which also initialises the class, so main
		// must be set first.
		return owner instanceof String ? Class.forName((String) owner, true, main.getClass().getClassLoader()) : owner.getClass();
	}

	/** A field of an instance, or a static field when owner is a class name. */
	static Object get(Object owner, String name) throws Exception {
		// A String owner names a class, so a static field is read.
		return field(classOf(owner), name).get(owner instanceof String ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(classOf(owner), name).set(owner instanceof String ? null : owner, value);
	}

	/** A new instance of a game class, its constructor found by argument count. */
	static Object create(String className, Object... args) throws Exception {
		for (Constructor<?> c : classOf(className).getDeclaredConstructors()) {
			// The first constructor with that argument count wins, and reflection lists
			// constructors in no set order.
			if (c.getParameterTypes().length == args.length) {
				c.setAccessible(true);
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className);
	}

	/** Calls a method, found by name and argument count, on an instance or a class name. */
	static Object call(Object owner, String name, Object... args) throws Exception {
		// Superclasses are searched too, and the first method with the right name and argument
		// count wins.
		for (Class<?> c = classOf(owner); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof String ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// Walks up the superclasses so that inherited fields are found as well as declared ones.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
