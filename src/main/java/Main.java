import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
	/**
	 * One row per level, 16 in all. Columns 6 and 7 choose the two icon frames (plus one), and
	 * column 6 also picks the team name at string 36 + n.
	 */
	public static final byte[][] levelData = {

	{ 20, 20, 20, 30, 0, 1, 1, 0 }, //LEVEL0

		{ 25, 20, 25, 35, 2, 0, 1, 1 }, //LEVEL1
		{ 25, 25, 30, 35, 0, 2, 1, 0 }, //LEVEL2
		{ 30, 25, 35, 35, 3, 3, 1, 1 }, //LEVEL3

		{ 30, 30, 25, 30, 1, 0, 2, 2 }, //LEVEL4
		{ 30, 30, 30, 35, 2, 0, 2, 2 }, //LEVEL5
		{ 30, 30, 30, 40, 0, 2, 2, 0 }, //LEVEL6
		{ 35, 35, 40, 40, 4, 3, 2, 2 }, //LEVEL7

		{ 35, 35, 25, 35, 1, 0, 3, 3 }, //LEVEL8
		{ 35, 35, 30, 35, 0, 0, 3, 0 }, //LEVEL9
		{ 35, 35, 35, 40, 2, 2, 3, 3 }, //LEVEL10
		{ 40, 40, 35, 40, 2, 3, 3, 3 }, //LEVEL11

		{ 40, 40, 40, 30, 0, 0, 4, 4 }, //LEVEL12
		{ 40, 40, 40, 30, 0, 0, 4, 0 }, //LEVEL13
		{ 50, 50, 40, 35, 2, 2, 4, 4 }, //LEVEL14
		{ 55, 50, 50, 35, 5, 3, 4, 4 }, //LEVEL15
	};

	/**
	 * Indexed by the opposing team index, 0 to 4.
	 */
	public static final byte[] starCounts = {
		0,
		0,
		2,
		3,
		1,
	};

	/**
	 * One row per difficulty option value, 0 to 2.
	 */
	public static final byte[][] bonusTable = {
		{ 25, 25, 25, 25, 2 },
		{ 40, 40, 40, 40, 3 },
		{ 60, 60, 60, 50, 4 },
	};

	/** The menu scene, with the board as its preview child. */
	private ScrollMenu menuScene = null;

	/** The thread that runs the main loop. */
	private Thread gameThread = null;

	/** Flag to signal the thread to exit. */
	private boolean exitRequested = false;

	/** Flag that indicates that destroyApp() has been called. */
	private boolean destroyed = false;

	/** Number of the next main menu item to be highlighted. */
	private int nextAction = 0;

	/** Flag that indicates whether the main menu should display a shorter version. */
	private boolean compactMode = false;

	/** The fixed main menu layout. Used in showMainMenu() method. */
	public LayoutItem[] menuItems = null;

	/** Sprites for the trophy. */
	public static SpriteSheet trophyResources = null;

	////////////////////////////////////////////////////////////////////////////////
	// PROGRESS INFO
	////////////////////////////////////////////////////////////////////////////////

	private byte[] levelStats;

	/**
	 * The first level not yet won, or 16 when every level is won.
	 */
	private byte currentLevel = 0;

	/**
	 * Set once updateBest changes any record, and saveStats writes only then.
	 */
	private boolean statsDirty = false;
	
	////////////////////////////////////////////////////////////////////////////////
	// GAME OBJECTS
	////////////////////////////////////////////////////////////////////////////////
	
	private GameScreen2 board = null;
	
	////////////////////////////////////////////////////////////////////////////////
	// hardcoded arrays for internal use
	////////////////////////////////////////////////////////////////////////////////
	
	private static final byte[] itemOrder = {
		1, 10, 8, 9, 7, 2, 3, 4, 5, 6,
	};

	/**
	 * Parallel to itemOrder, so both need the same length.
	 */
	private static final short[] itemTextIds = {
		94,95,96,97,98,99,100,101,102,103,
	};

	private static final byte[] rowOrder = {
		1,2,3,4,5,
	};

	/**
	 * Parallel to rowOrder, so both need the same length.
	 */
	private static final short[] rowTextIds = {
		105,106,107,108,109,
	};

	////////////////////////////////////////////////////////////////////////////////
	// midlet lifecycles
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Notifies the destruction only once.
	 *
	 * @param unconditional
	 */
	public final void destroyApp (boolean unconditional) {
		// only call notifyDestroyed if flag is not set
		if (!this.destroyed) {
			// The flag is set before notifyDestroyed, so a second call, such as the one at the end
			// of run, does nothing.
			this.destroyed = true;
			notifyDestroyed();
		}
	}

	public final void pauseApp () {
		// The game is paused only when no fade is in progress.
		if (!GameScreen.fadeIn && GameScreen.fadeProgress <= 0) {
			GameScreen.pauseGame();
		}
		notifyPaused();
	}

	/**
	 * Creates a singleton instance of the main game screen, and starts the game thread.
	 */
	public final void startApp () {
		// midlet is null only on the first start, and later calls are resumes.
		if (GameScreen.midlet == null) {
			GameScreen.midlet = this;	// Store the reference to the MIDlet.
			ResourceStore.checkVersion(this);
			ResourceStore.loadOptions(this);
			// Options load before strings because option 8 selects the string set.
			ResourceStore.loadStrings(ResourceStore.getOption(8));

			GameScreen.getInstance();	// Creates a singleton instance of GameScreen.
			gameThread = new Thread(this);
			gameThread.start();
		} else {
			// request a complete display refresh after resume
			GameScreen.needsRedraw = true;
			Display.getDisplay(this).setCurrent(GameScreen.getInstance());
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// main game loop
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Main game loop. Runs in a separate thread and displays modal views in sequence.
	 */
	public final void run () {
		try {
			GameScreen.playFade(0, (short) -1);

			////////////////////////////////////////////////
			// SPLASH INIT
			////////////////////////////////////////////////

			Input.reset();

			(new SplashScene()).reset();

			// Check if we have to exit now.
			if (destroyed) {
				// Every early return in run happens only once destroyed is set, so destroyApp has
				// already run.
				return;
			}

			System.gc();

			////////////////////////////////////////////////
			// GAME LOGIC INIT
			////////////////////////////////////////////////

			// load the level progress
			loadStats();

			////////////////////////////////////////////////
			// GAME SCREEN INIT
			////////////////////////////////////////////////
			GameScreen.startProgress(-1, 0, 9, (short) 8, true);	// First initialization of the game board.
			// This must run before the first initMenu, because the menu takes board as its preview
			// child only when the menu scene is created.
			board = GameScreen2.create();

			// initialize the level
			byte[] params = levelData[currentLevel == 16 ? 15 : currentLevel];
			board.startLevel((byte)0, params[6], params[0], params[2], params[1], params[3], params[5], params[7], params[4], -1, false);
			board.clearState();

			GameScreen.focusScene(board);

			////////////////////////////////////////////////
			// MAIN MENU INIT
			////////////////////////////////////////////////
			initMenu();

			ResourceStore.endProgress();	// Initialization of static resources is done.
			GameScreen.startFade(0, (short) -1);

			////////////////////////////////////////////////
			// MAIN GAME LOOP
			////////////////////////////////////////////////

			while (!exitRequested) {
				// The returned index is kept so the menu opens on the last chosen item.
				nextAction = showMainMenu();
				if (destroyed) {
					return; // Exit requested while in menu -> terminate.
				}
				switch(nextAction) {
					case 0:  if (!chooseLevel()) { return; } break;
					case 1:	if (!playMatch()) { return; } break; // Abort -> terminate.
					case 2:  showStatistics(true); break;
					case 3:  showTrophies(); break;
					case 4:  showAbout(); break;
					case 5:	// Exit the game.
						initMenu();
						menuScene.setSingleItem((short) 12, (short) -24, (short) -23, 4, 4096);
						// -24 confirms the exit, and anything else returns to the main menu.
						if (menuScene.dismiss() == -24) {
							GameScreen.playFade(0, (short) -1);
							exitRequested = true;
						} else {
							menuScene.activate(4, false);
						}

						// After a cancelled exit, the menu highlight goes back to the first item.
						nextAction = 0;
						break;

					default:
						break;
				}
				if (destroyed) {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			GameScreen.showError(e.toString());
		}

		// This has to be done in case something went wrong, otherwise the app would remain suspended on the screen.
		destroyApp(true);
	}

	/**
	 * Shows the friendly match setup menus and fires up the game with respective parameters.
	 * @return true = Back to main menu, false = Terminate. (During the match the player issued the abort command.)
	 * @throws IOException
	 */
	private boolean playMatch () throws IOException {
		int w = ScrollMenu.availableWidth(false);

		initMenu();
		final LayoutItem[] menu = new LayoutItem[3];
		for (int i = 0; i < menu.length; ++i) {
			menu[i] = new LayoutItem();
		}
		
		// Teams on offer grow with progress: currentLevel / 4 + 2, or all 5 once every level is
		// won. Example: currentLevel 5 gives 3 teams.
		final int count = (currentLevel == 16) ? 5 : (currentLevel / 4 + 2);
		
		final short[] ids = new short[count];
		
		final byte[] values = new byte[count];
		
		final String[][] sides = new String[count][];
		for (int i = 0; i < count; ++i) {
			ids[i] = (short) (26 + i);
			values[i] = (byte)(i+1);
			sides[i] = GameScreen.wrapText(ResourceStore.strings[36 + i], 0, w);
		}
		
		int mode = 4;
		short state = -1;
		byte sideA = 0;
		byte sideB = 1;
		byte time = 0;
		
		// 0: intro, 1: select left team, 2: select right team, 3: select time, 4: play the match
		for (int i = 0; i >= 0;) {
			if (i == 0) {
				menu[0].setMargins(1, 0, 5, 0, 0);
				menu[0].setImage(0, (short) 2, 1024);
				menu[1].setMargins(0, 5, 0, 0, 0);
				menu[1].setImageItem(3, 1028);
				menu[2].setMargins(0, 5, 0, 0, 0);
				menu[2].setImageItem(7, 1028);
				menuScene.setItems(menu, (short) -24, (short) -23, mode, 4096);
				menuScene.selectItem(1);
				state = menuScene.dismiss();
			}
			else if (i == 1) {
				menu[0].setMargins(1, 0, 10, 0, 0);
				menu[0].setImage(0, (short) 2, 1024);
				menu[1].setMargins(0, 0, 0, 0, 0);
				
				menu[1].setComplexItem(20, (short)77, ids, values, GameScreen2.leftIcon, (byte)0, 4);
				
				menu[2].setMargins(0, 5, 0, 0, 0);
				menu[2].setGroupItem(0, menu[1], sides, 0);
								
				menuScene.setItems(menu, (short) -24, (short) -23, mode, 4096);
				menuScene.selectItem(1);
				state = menuScene.dismiss();
				sideA = menu[1].selectedIndex;
			}
			
			else if (i == 2) {
				final short[] sideIds = new short[values.length - 1];
				final byte[] sideValues = new byte[sideIds.length];
				final String[][] sideTexts = new String[sideIds.length][];
				// Copies every team except sideA, and k jumps over it once. Example: with 3 teams
				// and sideA 1, the list holds teams 0 and 2.
				for (int j = 0, k = 0; j < sideIds.length; ++j, ++k) {
					if (sideA == k) ++k;
					sideIds[j] = ids[k];
					sideValues[j] = values[k];
					sideTexts[j] = sides[k];
				}
							
				menu[0].setMargins(1, 0, 10, 0, 0);
				menu[0].setImage(0, (short) 2, 1024);
				menu[1].setMargins(0, 0, 0, 0, 0);
				
				menu[1].setComplexItem(21, (short)78, sideIds, sideValues, GameScreen2.leftIcon, (byte)0, 4);
				
				menu[2].setMargins(0, 5, 0, 0, 0);
				menu[2].setGroupItem(0, menu[1], sideTexts, 0);
				menuScene.setItems(menu, (short) -24, (short) -23, mode, 4096);
				menuScene.selectItem(1);
				state = menuScene.dismiss();
				// values[k] is k + 1, so subtracting one maps the pick back to the team index.
				// Picking the second entry above gives 3 - 1 = 2.
				sideB = (byte)(sideValues[menu[1].selectedIndex]-1);
			}
			
			else if (i == 3) {
				final String[][] times = new String[count][];
				for (int j = 0; j < times.length; ++j) {
					times[j] = GameScreen.wrapText(ResourceStore.strings[31 + j], 0, w);
				}				
				
				menu[0].setMargins(1, 0, 10, 0, 0);
				menu[0].setImage(0, (short) 2, 1024);
				menu[1].setMargins(0, 0, 0, 0, 0);
				
				menu[1].setComplexItem(22, (short)79, ids, values, GameScreen2.rightIcon, (byte)0, 4);
				
				menu[2].setMargins(0, 5, 0, 0, 0);
				menu[2].setGroupItem(0, menu[1], times, 0);
				menuScene.setItems(menu, (short) -20, (short) -23, mode, 4096);
				menuScene.selectItem(1);
				state = menuScene.dismiss();
				time = menu[1].selectedIndex;
			} else if (i == 4) {
				menuScene.activate(3, false);
				GameScreen.playFade(0, (short) -1);
				final GameScreen2 game = GameScreen2.create();
				GameScreen.startProgress(-1, 0, 8, (short) 8, true);
				byte difficulty = ResourceStore.getOption(3);
				// starCounts is indexed by sideB, which ranges up to 4, and bonusTable by
				// difficulty option 3, which therefore must stay within 0..2. The bonusTable
				// columns go into startLevel in the same order as the levelData columns in
				// chooseLevel.
				game.startLevel(sideA, sideB, bonusTable[difficulty][0], bonusTable[difficulty][2], bonusTable[difficulty][1], bonusTable[difficulty][3], starCounts[sideB], time, bonusTable[difficulty][4], ResourceStore.getOptionValue(7) * 60, true);
				ResourceStore.endProgress();
				GameScreen.focusScene(game);
				GameScreen.startFade(0, (short) -1);
				game.run();

				if (destroyed) {
					// We just have to make sure that we quit right away.
					return false; // Abort -> terminate.
				}

				boolean completed = game.hasAllFlags(65536);
				int goals1 = GameScreen2.scores[GameScreen2.sideA];
				int goals2 = GameScreen2.scores[GameScreen2.sideB];

				if (completed) {
					showResult(goals1, goals2, false);
				}

				game.clearState();
				return true;
			}

			if (state == -23) { // <back>   .. go back the the previous menu
				--i;
				mode = 3;
				menuScene.activate(4, true);
			} else { // next section
				++i;
				mode = 4;
				menuScene.activate(3, true);
			}
		}

		return true;
	}

	/**
	 * Shows the level chooser and plays the selected level.
	 * @return true = Back to main menu, false = Terminate. (During the match the player issued the abort command.)
	 * @throws IOException
	 */
	private boolean chooseLevel () throws IOException {
		int current = currentLevel; // Copy of the currently selected level.
		int lastScore = loadLastScore();

		short state = -1;
		int w = ScrollMenu.availableWidth(true);

		LayoutItem[] menu = null;
		LayoutItem[] level = null;
		do {
			if (menu == null) {
				initMenu();
				menu = new LayoutItem[6]; // [<back>, {<level>: [<team1>, <team2>], <next>, <result>, <info>, <button>]
				for (int i = 0; i < menu.length; ++i) {
					menu[i] = new LayoutItem();
				}
				level = new LayoutItem[2];
				level[0] = new LayoutItem();
				level[1] = new LayoutItem();
			}
			int id;
			int mode;

			// Back and next put mode 1 or 2 on the next page, so it slides in from the matching
			// side.
			if (state == -13) { // <back>   .. give illusion of button press
				mode = 1;
			} else if (state == -12) { // <next>   .. give illusion of button press
				mode = 2;
			} else {
				mode = 4;
			}

			
			// Pages 0 to 15 show one level each, and page 16 shows the totals over all finished
			// levels.
			if (current < 16) {
				menu[0].setMargins(1, 0, 3, 0, 0);
				menu[0].setImage(0, (short) 1, 1024);
				menu[1].setMargins(0, 0, 0, 0, 0);
				menu[1].setTextItems(0, GameScreen.wrapText((current+1) + ". " + ResourceStore.strings[41 + current], 0, w), 0);
				level[0].setMargins(0, 1, 1, 3, 3);
				level[0].setCustomItem(0, GameScreen2.leftIcon, (byte) (levelData[current][6]+1), 0);
				level[1].setMargins(0, 1, 1, 3, 3);
				level[1].setCustomItem(0, GameScreen2.rightIcon, (byte) (levelData[current][7]+1), 0);
				menu[2].setMargins(0, 5, 5, 0, 0);
				menu[2].setContainer(0, level, 1024);
				menu[3].setMargins(0, 0, 0, 0, 0);
				menu[3].setTextItems(0, GameScreen.wrapText(ResourceStore.strings[36 + levelData[current][6]], 0, w), 0);
				short status = getStatusCode(current);

				menu[4].setMargins(0, 5, 0, 0, 0);
				menu[4].setImage(0, status, 1024);
				menu[5].reset();
				id = -1;
				
				// A level reported as 63 gets no play command. An unplayed level (64) can be
				// played but has no score label.
				if (status != 63) {
					id = -20;
					if (status != 64) {
						menu[5].setMargins(0, 5, 0, 0, 0);
						menu[5].setText(0, formatLevelScore(current), 1024);
					}
				} 
				
			} else {
				
				menu[0].setMargins(1, 0, 5, 0, 0);
				menu[0].setImage(0, (short) 71, 1024);

				if (currentLevel == 16) {
					menu[1].setMargins(0, 0, 0, 0, 0);
					menu[1].setCustomItem(0, getTrophyResources(), (byte) 1, 1024);
					
					menu[2].setMargins(0, 0, 5, 0, 0);
					menu[2].setImage(0, (short) 69, 1024);
						
				} else {
					menu[1].reset();
					menu[2].reset();
				}
				
				int totalMe = 0;
				int totalYou = 0;
				for (int i = 0; i < levelData.length; ++i) {
					int offset = (i << 1);
					if (levelStats[offset] >= 0) {
						totalMe += levelStats[offset];
						totalYou += levelStats[offset + 1];
					}
				}

				String[] texts = new String[4];
				
				texts[0] = ResourceStore.strings[72] + lastScore;				
				texts[1] = ResourceStore.strings[73] + totalMe;
				texts[2] = ResourceStore.strings[74] + totalYou;
				texts[3] = ResourceStore.strings[75] + (totalMe-totalYou);

				menu[3].setMargins(0, 0, 0, 0, 0);
				menu[3].setTextItems(0, texts, 0);
				menu[4].reset();
				menu[5].reset();
				id = -1;
			}

			menuScene.setItems(menu, (short) id, (short) -23, mode, 4632);
			int dir;
			state = menuScene.dismiss();

			if (state == -13) { // <back>
				dir = 2;
				--current;
			} else if (state == -12) { // <next>
				dir = 1;
				++current;
			} else if (state == -23) {
				dir = 4;
			} else {
				dir = 3;
			}
			
			// current wraps between 0 and 16, so stepping past the summary page returns to level
			// 0.
			if (current < 0) {
				current = 16;
			} else if (current > 16) {
				current = 0;
			}

			if (state == -20) { // Play the selected level.
				menuScene.activate(dir, false);
				GameScreen.playFade(0, (short) -1);
				GameScreen2 game = GameScreen2.create();
				byte[] levelParams = levelData[current];
										
				GameScreen.startProgress(-1, 0, 8, (short) 8, true);				
				
				game.startLevel((byte)0, levelParams[6], levelParams[0], levelParams[2], levelParams[1], levelParams[3], levelParams[5], levelParams[7], levelParams[4], 180, false);

				ResourceStore.endProgress();
				GameScreen.focusScene(game);
				GameScreen.startFade(0, (short) -1);
				game.run();

				if (destroyed) {
					// We just have to make sure that we quit right away.
					return false;
				}

				boolean completed = game.hasAllFlags(65536);
				int goals1 = GameScreen2.scores[GameScreen2.sideA];
				int goals2 = GameScreen2.scores[GameScreen2.sideB];
				
				// Every play counts, finished or aborted, and the count is stored in slot 1.
				lastScore += 1;
				saveScore(lastScore);

				if (completed) {
					byte oldLevel = currentLevel;
					boolean progressed = updateBest(current, goals1, goals2);
					saveStats();
					// Only the play that completes the last level shows the trophy screen, and it
					// then leaves the chooser.
					if (currentLevel > oldLevel && currentLevel == 16) {
						menu[0].setMargins(1, 0, 5, 0, 0);
						menu[0].setImage(0, (short) 69, 1024);
						menu[1].setMargins(0, 0, 0, 0, 0);
						menu[1].setCustomItem(0, getTrophyResources(), (byte) 1, 1024);
						menu[2].setMargins(0, 0, 0, 0, 0);
						menu[2].setTextItems(0, GameScreen.wrapText(ResourceStore.strings[70], 0, w), 0);
						menu[3].reset();
						menu[4].reset();
						menu[5].reset();
						initMenu();
						menuScene.setItems(menu, (short) -24, (short) -1, 4, 4096);
						menuScene.dismiss();
						menuScene.activate(4, true);
						state = -23;
					} else {
						showResult(goals1, goals2, progressed);
					
						// After a win the chooser jumps to the first level still not won.
						if (goals1 > goals2) {
							current = currentLevel;
						}						
					}
				} else {
					// An unfinished match returns to the main menu.
					state = -23;
				}

				game.clearState();
				GameScreen.playFade(0, (short) 8);
				GameScreen.startFade(0, (short) 8);
			} else {
				menuScene.activate(dir, true);
			}
			

		} while (state != -23);
		return true;
	}
	
	/**
	 * Only the low 16 bits are kept, high byte first. Example: 300 is stored as {1, 44}.
	 */
	private void saveScore(int score) {
		byte[] scoreData;
		
		scoreData = new byte[] { 
				(byte)((score >>> 8) & 0xFF),
				(byte)(score & 0xFF),
		};
		
		ResourceStore.saveData(scoreData, 1);
	}
	
	private int loadLastScore() {
		byte[] score;
		// With no saved slot, the count starts at 0.
		if ((score = ResourceStore.loadData(1)) != null) {
			int lastScore = ResourceStore.readShort(score,0);
			return lastScore;
		} else {
			return 0;
		}
	}

	/**
	 * Loaded once and kept in a static field, and the loader is released right after the sprite is
	 * taken.
	 */
	private SpriteSheet getTrophyResources () throws IOException {
		if (trophyResources == null) {
			ResourceStore loader = new ResourceStore();
			loader.loadResources("/Trophy.pak", false);
			trophyResources = loader.getStreamResource(0);
			loader.unloadResources();
		}
		return trophyResources;
	}

	private void showResult (int goals1, int goals2, boolean progressed) throws IOException {
		short id;
		if (goals1 > goals2) { // WIN
			id = 65;
		} else if (goals1 == goals2) { // DRAW
			id = 67;
		} else { // LOSS
			id = 66;
		}

		initMenu();

		// A third row is added only when a new group of levels opened.
		LayoutItem[] menu = new LayoutItem[progressed ? 3 : 2];
		menu[0] = new LayoutItem(2, 5, 5, 0, 0);
		menu[0].setImage(0, id, 1024);
		menu[1] = new LayoutItem(2, 5, 5, 0, 0);
		menu[1].setText(0, goals1 + " - " + goals2, 1024);

		if (progressed) {
			menu[2] = new LayoutItem(0, 5, 5, 0, 0);
			menu[2].setImage(0, (short) 68, 1024);
		}

		initMenu();
		menuScene.setItems(menu, (short) -24, (short) -1, 4, 4096);
		menuScene.dismiss();
		menuScene.activate(4, true);
	}

	private void initMenu() throws IOException {

		// The menu resources and menuScene are created only once, and later calls do nothing.
		if (menuScene == null) {
			ResourceStore resLoader = new ResourceStore();
			resLoader.loadResources("/Menu.pak", true);
			ScrollMenu.cursorSprite = resLoader.getStreamResource(0);
			GameScreen2.leftIcon = resLoader.getStreamResource(1);
			GameScreen2.rightIcon = resLoader.getStreamResource(2);
			ScrollMenu.soundPlayer = resLoader.getBlock(3);
			ScrollMenu.soundPlayer.setLoopCount(-1);

			menuScene = new ScrollMenu();
			menuScene.child = board; // Set the preview component from the first ever created game instance.
			menuScene.setExpanded(false); // Prepares the menuScene before its first use.
		}
	}

	/**
	 * Shows the main menu.
	 * @return The id of highlighted menu item.
	 * @throws IOException
	 */
	private int showMainMenu () throws IOException {
		initMenu();

		// Create the fixed set of main menu options.
		if (menuItems == null) {
			menuItems = new LayoutItem[6];
			for (int i = 0; i < menuItems.length; ++i) {
				menuItems[i] = new LayoutItem(2, 1, 1, 0, 0);
			}
		}

		// Set the images of the menu items.
		menuItems[0].setImage(0, (short) 1, 1028);
		menuItems[1].setImage(1, (short) 2, 1028);
		menuItems[2].setImage(2, (short) 89, 1028);
		menuItems[3].setImage(3, (short) 7, 1028);
		menuItems[4].setImage(4, (short) 3, 1028);
		menuItems[5].setImage(5, (short) 6, 1028);

		menuScene.setItems(menuItems, (short) -24, (short) -1, compactMode ? 3 : 4, 12672);
		menuScene.selectItem(nextAction);

		menuScene.dismiss();

		int id;
		// Choosing any item other than the last shows the menu in compact mode next time.
		if ((id = menuScene.selectedIndex) < 5) {
			compactMode = true;

			menuScene.activate(3, true);
		} else {
			compactMode = false;

			menuScene.activate(4, false);
		}
		
		return id;
	}

	public final void showStatistics(boolean menuMode) throws IOException {
		final int w = ScrollMenu.availableWidth(false);
		final LayoutItem[] menu = new LayoutItem[36];
		for (int i = 0; i < menu.length; ++i) {
			menu[i] = new LayoutItem();
		}

		int i = 0;
		menu[i].setMargins(1, 0, 5, 0, 0);
		menu[i].setImage(0, (short) 89, 1024);
		menu[++i].setTextItems(0, GameScreen.wrapText(ResourceStore.strings[90], 0, w), 0);
		menu[++i].setMargins(2, 5, 5, 0, 0);
		menu[i].setImage(0, (short) 91, 0);
		menu[++i].setTextItems(0, GameScreen.wrapText(ResourceStore.strings[92], 0, w), 0);
		menu[++i].setMargins(2, 5, 5, 0, 0);
		menu[i].setImage(0, (short) 93, 0);
		// The text is narrowed by the icon frame width plus 12 so icon and text fit on one row.
		int w2 = w - (GameScreen2.sprites[12].frameBounds[2] + 12);
		for (int j = 0; j < itemOrder.length; ++j) {
			final LayoutItem[] custom = new LayoutItem[2];
			custom[0] = new LayoutItem(0, 3, 0, 0, 10);
			custom[0].setCustomItem(0, GameScreen2.sprites[12], itemOrder[j], 0);
			custom[1] = new LayoutItem();
			custom[1].setTextItems(0, GameScreen.wrapText(ResourceStore.strings[(itemTextIds[j])], 0, w2), 0);
			menu[++i].setMargins(0, 0, 10, 0, 0);
			menu[i].setContainer(0, custom, 0);
		}
		menu[++i].setMargins(2, 5, 5, 0, 0);
		menu[i].setImage(0, (short) 104, 0);
		w2 = w - (GameScreen2.sprites[9].frameBounds[2] + 12);
		for (int j = 0; j < rowOrder.length; ++j) {
			final LayoutItem[] custom = new LayoutItem[2];
			custom[0] = new LayoutItem(0, 3, 0, 0, 5);
			custom[0].setCustomItem(0, GameScreen2.sprites[9], rowOrder[j], 0);
			custom[1] = new LayoutItem();
			custom[1].setTextItems(0, GameScreen.wrapText(ResourceStore.strings[(rowTextIds[j])], 0, w2), 0);
			menu[++i].setMargins(0, 0, 10, 0, 0);
			menu[i].setContainer(0, custom, 0);
		}

		// The display flags depend on whether it's accessed from the main menu.
		initMenu();
		// Bit 4096 or 2048 depends on whether the screen was opened from the main menu.
		menuScene.setItems(menu, (short) -1, (short) -23, 4, 0x200 | (menuMode ? 4096 : 2048));
		menuScene.dismiss();
		menuScene.activate(4, true);
	}

	private void showAbout () throws IOException {
		final LayoutItem[] menu = new LayoutItem[2];
		menu[0] = new LayoutItem(1, 0, 5, 0, 0);
		menu[0].setImage(0, (short) 3, 1024);
		menu[1] = new LayoutItem();
		// A missing application property is joined in as the text "null".
		menu[1].setTextItems(0, GameScreen.wrapText(ResourceStore.strings[4] + getAppProperty("MIDlet-Version") + " (" + getAppProperty("Kiloo-src") + ")\n\n" + ResourceStore.strings[10], 0, ScrollMenu.availableWidth(false)), 0);

		initMenu();
		menuScene.setItems(menu, (short) -1, (short) -23, 4, 4096);
		menuScene.dismiss();
		menuScene.activate(4, true);
	}

	private void showTrophies () throws IOException {
		int count = 0;
		for (int i = 0; i < ResourceStore.optionFlags.length; ++i) {
			if (ResourceStore.optionFlags[i]) { ++count; }
		}

		// One header plus one row per option whose flag is set, and k counts only those rows.
		final LayoutItem[] menu = new LayoutItem[count + 1];
		menu[0] = new LayoutItem(1, 0, 5, 0, 0);
		menu[0].setImage(-1, (short) 7, 1024); // Header.
		for (int i = 0, k = 0; i < ResourceStore.optionRanges.length; ++i) {
			if (ResourceStore.optionFlags[i]) {
				menu[++k] = new LayoutItem(2, 6, 2, 0, 0);
				// Options without a range show a fixed image, and the others get a value selector.
				if (ResourceStore.optionRanges[i] == null) {
					menu[k].setImage( i,  ResourceStore.optionIds[i], 1028);
					menu[k].setWidths((short) -24, (short) -1);
				} else {
					menu[k].setImageItem(i, 1028);
				}
			}
		}

		initMenu();
		menuScene.setItems(menu, (short) -1, (short) -23, 4, 12416);

		// Let the player browse the menu and handle returns from the submenu.
		short state = -1;
		int highlight = 1;
		while (state == -1) {
			menuScene.selectItem(highlight);

			state = menuScene.dismiss();

			highlight = menuScene.selectedIndex;
			// -24 keeps the player on this screen, and only key 9 triggers the reset after a
			// confirmation. Any other result leaves.
			if (state == -24) {
				LayoutItem action = menuScene.actionSource;
				if (action.key == 9) { // Reset progress, after confirmation.
					menuScene.activate(3, false);

					ScrollMenu sub = new ScrollMenu();
					sub.child = menuScene;
					sub.setSingleItem((short) 13, (short) -24, (short) -22, 4, 4096);

					if (sub.dismiss() == -24) {
						BaseItem oldScene = GameScreen.getCurrentScene();
						// During the reset the confirmation dialog is the current scene, and the
						// previous scene is restored afterwards.
						GameScreen.setCurrentScene(sub);
						resetProgress();
						GameScreen.setCurrentScene(oldScene);
					}

					sub.activate(4, false);
					menuScene.placeTarget(0);
				}
				// Stay in here.
				state = -1;
			}
		}
		menuScene.activate(4, true);
	}

	////////////////////////////////////////////////////////////////////////////////
	// LEVELING
	////////////////////////////////////////////////////////////////////////////////

	public final void resetProgress () {
		ResourceStore.resetOptions(this);
		loadStats();
		System.out.println("reset: firstMatchNotWon=" + currentLevel);
	}

	/**
	 * Dispatches by option id. Ids not listed here do nothing.
	 */
	public final void handleKey (int id, int value) {
		if (id == 0) {
			if (!ResourceStore.isOptionOn(id)) {
				Input.stop();
			}
		} else if (id == 1) {
			Input.restoreVolume();
		} else if (id == 2) {
			GameScreen.vibrate(500);
		} else if (id == 4) {
			GameScreen.setOrientation((byte) value);
		} else if (id == 8) {
			ResourceStore.loadStrings(value);
		}

	}

	private void saveStats() {
		if (statsDirty) {
			ResourceStore.saveData(levelStats, 0);
		}
	}

	/**
	 * levelStats holds two bytes per level, own goals then opposing goals, and -1 marks a level
	 * never finished.
	 */
	private void loadStats() {
		levelStats = ResourceStore.loadData(0);
		if (levelStats == null) {
			levelStats = new byte[levelData.length*2];
			for (int i = 0; i < levelStats.length; ++i) {
				levelStats[i] = -1;
			}
		}
		// Level -1 records nothing and only derives currentLevel from the loaded records.
		updateBest(-1,0,0);
	}

	/**
	 * Records the result when the level has no record yet or the new goal difference is strictly
	 * larger, then recomputes currentLevel as the first level with no record or without a win, and
	 * 16 when all are won. Goals are stored as bytes.
	 */
	private boolean updateBest(int level, int goals1, int goals2) {
		boolean progressed = false;

		int offset = (level << 1);
		// The level >= 0 test runs first, so the call with -1 from loadStats never reads offset
		// -2.
		if ((level >= 0) && ((levelStats[offset] < 0) || ((goals1 - goals2) > (levelStats[offset] - levelStats[offset+1])))) {
			levelStats[offset + 0] = (byte) goals1;
			levelStats[offset + 1] = (byte) goals2;
			statsDirty = true;
		}

		int level1 = 16;
		for (byte i = 0; i < levelStats.length; i+=2) {
			if ((levelStats[i] < 0) || (levelStats[i] <= levelStats[i+1])) {
				level1 = (byte)(i >> 1);
				break;
			}
		}

		// Progress counts only when a new group of four levels opens. Example: currentLevel 3,
		// then level 3 is won, so level1 becomes 4 and 4/4 = 1 > 3/4 = 0.
		if (level1 / 4 > currentLevel / 4) {
			progressed = true;
		}

		currentLevel = (byte)level1;
		return progressed;
	}

	/**
	 * 63 means unplayed and in a group above currentLevel's group, so it cannot be played yet. 64
	 * means unplayed but reachable. 65, 67 and 66 are win, draw and loss, the same ids showResult
	 * uses. Example: currentLevel 5 opens levels 0 to 7.
	 */
	private short getStatusCode(int current) {
		int offset = (current << 1);
		if (levelStats[offset] < 0) {
			if (current/4 > currentLevel/4) {
				return 63;
			} else {
				return 64;
			}
		} else {
			byte score1 = levelStats[offset];
			byte score2 = levelStats[offset+1];
			if (score1 > score2) {
				return 65;
			} else if (score1 == score2) {
				return 67;
			}
			return 66;
		}
	}

	private String formatLevelScore(int current) {
		int offset = (current << 1);
		return String.valueOf(levelStats[offset])+" - "+levelStats[offset+1];
	}

	/**
	 * Records a 1 - 0 win for each level from level up to level2, stopping at 16, and recomputes
	 * currentLevel. Nothing is written here, but statsDirty stays set for the next saveStats.
	 */
	public final void unlockLevels (int level, int level2) {
		for (int i = level; i < 16 && i < level2; ++i) {
			updateBest(i, 1, 0);
		}
	}
}
