/*
 * Drives a full-screen game through one thread loop and the platform's paint and key callbacks.
 * The loop in run plays any pending music and advances the counters for the current state. It then
 * repaints synchronously, handles the key stored by keyPressed, and sleeps to pace the frame.
 * paint draws the same state, so the fields for state, subState and animation counters are shared
 * between the two. The logo screen starts the first GameLoader. The music prompt, intro, title
 * menu, confirm and stage-loading screens are handled here. GAME_IN_PLAY hands update, drawing and
 * keys to GameState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run executes on the thread started by startLoop, while paint, keyPressed, keyReleased,
 * hideNotify and showNotify are called by the platform on its own thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * The drawing code centres things at x 120, which is half of this width.
	 */
	static final int SCREEN_WIDTH = 240;
	static final int SCREEN_HEIGHT = 320;

	Image[] softKeyImages = null;
	Image[] iconImages = null;
	/**
	 * saveInfo[0] is 0 or 1. With 0, New Game goes straight to loading and Continue does nothing.
	 * With 1, New Game asks for confirmation first and Continue loads. It also picks the second
	 * menu icon and the progress-bar or tip layout.
	 */
	byte[] saveInfo = { 0, 0, 0 };
	/**
	 * Chooses the loader task in openLoadingStage: 0 gives task 0, and anything else gives task 3.
	 */
	byte fromSave = 0;
	/**
	 * Drawn as a bar progressValue * 160 / 27 pixels wide. For example, 27 fills all 160 pixels
	 * and 13 gives 77.
	 */
	byte progressValue = 0;
	/**
	 * Reset to 0 by openLoadingStage. While GAME_STAGE_LOADING sees the value 10, run calls
	 * game.resetField on every frame.
	 */
	byte itemImages = 0;

	/**
	 * Set by keyPressed and cleared by keyReleased, hideNotify or a handler. A handler that leaves
	 * it set sees the same key again on the next frame.
	 */
	public static boolean keyPending = false;

	/**
	 * Holds the key after keyPressed has remapped it. It is also read once the loop ends: 0 there
	 * destroys the MIDlet.
	 */
	private static int lastKey;

	private GameState game;

	// The running loader; the loader clears it when it is done.
	GameLoader task;

	GameMidlet midlet;

	int pendingSleep;

	/**
	 * Set by menu entry 5. The loop checks it before each frame.
	 */
	private boolean stopped = false;

	/**
	 * In title subState 0 it cycles from 0 to 30. In the intro it counts up: above 6 and 8 it
	 * starts moving the two icon pairs, and paint draws them once it is above 6 and 14.
	 */
	short frameTick = 9;

	// 0..2 arrow offset; the logic advances it in the screens that show arrows.
	int arrowOffset;

	// Written by the logic (start of a game, back to the field); nothing reads them.
	int chapter;
	int timeLimit;

	/**
	 * Starts at 0, which is GAME_LOGO, because int fields default to zero.
	 */
	public int state;

	/**
	 * The player's music choice. playTrack does nothing unless it is set.
	 */
	public boolean musicOn = false;

	private byte titleTrack = 0;

	SoundPlayer soundPlayer;

	/**
	 * Holds the result of the last selectTrack or stop. It gates the per-frame music step and the
	 * resume in showNotify.
	 */
	boolean musicPlaying = false;

	/**
	 * Width of one wide glyph in the small system font, measured once in the constructor.
	 */
	int cjkWidth;

	/**
	 * Text drawn inside the music prompt box, starting at (56, 147).
	 */
	String messageText = "";

	/**
	 * savedState and savedLabels keep game.state and game.menuLabels from before hideNotify
	 * switched to the pause screen.
	 */
	byte savedState = 0;

	String[] savedLabels;

	/**
	 * Cleared at the end of every frame, after the key handling; isBusy reports it.
	 */
	private static boolean frameDone;

	private static Random random = new Random();

	/**
	 * Replaced at the start of every paint.
	 */
	Graphics graphics;

	Image loadingImage;

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Counts presses of the pound key modulo 8, so the eighth press returns it to 0.
	 */
	private byte keyCounter = 0;

	/**
	 * Values of state. Each one selects a branch in run's update switch, run's key switch and
	 * paint's switch.
	 */
	static final int GAME_LOGO = 0;
	static final int GAME_LOADING = -1;
	static final int GAME_TITLE_ENTER = 10;
	static final int GAME_TITLE_REVEAL = 11;
	static final int GAME_MUSIC_PROMPT = 12;
	static final int GAME_INTRO = 13;
	static final int GAME_CONFIRM = 20;
	static final int GAME_STAGE_LOADING = 21;
	static final int GAME_IN_PLAY = 30;
	static final int GAME_TITLE = 60;
	static final int GAME_SUCCESS = 61;

	static final int LOADER_IDLE = -1;

	/**
	 * Nokia's extension of the paint Graphics, used for the flipped and rotated images.
	 */
	private DirectGraphics directGraphics;

	/**
	 * Each row holds: step number, first donghuaFrames index, its x and y, then a second index, x
	 * and y. -99 in column 4 means the row has no second image. Images are anchored at 36, which
	 * is BOTTOM|LEFT.
	 */
	private int[][] introTable = {
			{ 3, 11, 156, 316, 16, 204, 319 },
			{ 4, 12, 167, 318, 15, 200, 319 },
			{ 5, 13, 164, 314, 16, 199, 314 },
			{ 6, 12, 171, 317, 14, 197, 315 },
			{ 7, 17, 163, 316, -99, -99, -99 },
			{ 8, 18, 164, 316, -99, -99, -99 },
			{ 9, 19, 165, 316, -99, -99, -99 },
			{ 10, 20, 165, 316, -99, -99, -99 },
			{ 11, 21, 165, 316, -99, -99, -99 },
			{ 12, 22, 167, 317, -99, -99, -99 },
			{ 13, 23, 167, 317, -99, -99, -99 },
			{ 14, 6, 167, 312, -99, -99, -99 },
			{ 15, 7, 175, 308, -99, -99, -99 },
			{ 16, 8, 170, 308, -99, -99, -99 },
			{ 17, 6, 167, 312, -99, -99, -99 },
			{ 18, 7, 175, 308, -99, -99, -99 },
			{ 19, 8, 170, 308, -99, -99, -99 } };

	/**
	 * Entered from the title or confirm screen after the caller has cleared donghuaFrames and
	 * iconImages. It starts the stage loader and shows the loading screen.
	 */
	public final void openLoadingStage() {
		frameTick = 0;
		iconImages = null;
		// Boot can end before the loop's first loading frame has loaded these.
		if (game.loadingFrames == null) {
			loadLoadingFrames();
		}
		state = GAME_STAGE_LOADING;
		// randomInt(12) yields 0..11; in GAME_STAGE_LOADING with a saved slot this picks the loadingTips
		// line shown under the loading image.
		tipIndex = (byte) randomInt(12);
		// The loader started below and its screen are driven by this value together with
		// loaderState.
		game.loadState = -1;

		loadingImage = loadImage("/loading.png");

		itemImages = 0;

		// Slot 0 starts loader task 0 and any other slot task 3. A task is only created while
		// loaderState is idle (-1), so a loader that is already running is not started twice.
		if (fromSave == 0) {
			if (game.loaderState == LOADER_IDLE) {
				task = new GameLoader(game, 0);
			}
		} else if (game.loaderState == LOADER_IDLE) {
			task = new GameLoader(game, 3);
		}
	}

	// Before the game-over reload: drops the scene images, as the title does before openLoadingStage.
	public final void flush() {
		game.donghuaFrames = null;
	}

	// The four loading-screen frames: on the first loading frame, before new game, continue and
	// the back-to-title loader.
	public final void loadLoadingFrames() {
		// Loads /loading/0.png to /loading/3.png. GAME_LOADING and GAME_STAGE_LOADING cycle
		// introIndex through these four frames.
		game.loadingFrames = new Image[4];
		for (int i = 0; i < game.loadingFrames.length; i++) {
			game.loadingFrames[i] = loadImage("/loading/" + i + ".png");
		}
	}

	// Drops the menu images before the back-to-title loader loads them again.
	public final void releaseImages() {
		iconImages = null;
		System.gc();
	}

	/**
	 * Loads the 2 × 20 item icons from /item/i_j.png, then the equipment images, then four colour
	 * digit images with fixed slots 0 to 3.
	 */
	public final void loadItemImages() {
		// Dropping the old array first lets it be reclaimed before the forty new images are
		// created.
		game.itemIcons = null;
		game.itemIcons = new Image[2][20];

		for (int i = 0; i < game.itemIcons.length; i++) {
			for (int j = 0; j < game.itemIcons[i].length; j++) {
				game.itemIcons[i][j] = loadImage("/item/" + i + "_" + j
						+ ".png");
			}
		}

		game.loadEquipImages();

		game.colorDigits = new Image[4];
		game.colorDigits[0] = loadImage("/red.png");
		game.colorDigits[1] = loadImage("/green.png");
		game.colorDigits[2] = loadImage("/bule.png");
		game.colorDigits[3] = loadImage("/yellow.png");
	}

	byte scene = 1;

	/**
	 * Full form: creates the GameState bound to this canvas and loads the shared interface images.
	 * An image that fails to load stays null, because loadImage catches the error.
	 */
	public GameCanvas(GameMidlet gameMidlet) {
		midlet = gameMidlet;
		game = new GameState(this);

		cjkWidth = font.stringWidth("国");

		game.boxCorner = loadImage("/kuang.png");
		game.coinIcon = loadImage("/minigame/yuanbao.png");

		game.uiSheet = loadImage("/shaka.png");
		game.arrowImage = loadImage("/dayede.png");
		game.cursorImage = loadImage("/cursor.png");

		game.locationMarkers = new Image[2];
		for (int k = 0; k < game.locationMarkers.length; k++) {
			game.locationMarkers[k] = loadImage("/nao_" + k + ".png");
		}

		game.digitImage = loadImage("/num.png");

		game.arrowIcons = new Image[3];

		for (int l = 0; l < game.arrowIcons.length; l++) {
			game.arrowIcons[l] = loadImage("/jiantou/jian_" + l + ".png");
		}

		game.barImage = loadImage("/levelup.png");
	}

	// Light form used by GameMidlet.startApp: keeps the midlet and loads nothing.
	public GameCanvas(GameMidlet gameMidlet, int mode) {
		midlet = gameMidlet;
	}

	// The written start: GameMidlet.init() builds, shows and starts the real canvas.
	public final void launch() {
		midlet.init();
	}

	public final void startGame() {
		// Must come before any playTrack or stopMusic call, since both use soundPlayer directly.
		soundPlayer = new SoundPlayer();

		game.loadSmsData(game.flagCounters, 1);

		// A positive flagCounters[3] or a flagCounters[2] of 1 sets expMultiplier to 3.
		if (game.flagCounters[3] > 0 || game.flagCounters[2] == 1)
			game.expMultiplier = 3;

		// A flagCounters[4] of 1 sets levelCap to 60. A value of 0 instead queues capOfferPending
		// once allMembersReachLevel(baseLevelCap) is true.
		if (game.flagCounters[4] == 1)
			game.levelCap = 60;

		if (game.flagCounters[4] == 0 && game.allMembersReachLevel(game.baseLevelCap))
			game.capOfferPending = 1;
	}

	public final void startLoop() {
		(new Thread(this)).start();
	}

	public final void stop() {
		// Closes the record store if it is open.
		if (game != null && game.recordStore != null)
			game.accessRecord(0, null, 4);

		// stopMusic also sets musicPlaying to the value stop returns.
		if (null != soundPlayer)
			stopMusic();
	}

	/**
	 * Any exception leaves the loop silently. Afterwards the MIDlet is destroyed only if exit was
	 * chosen or the last key was 0.
	 */
	public final void run() {
		try {
			while (!stopped) {
				long frameStart = System.currentTimeMillis();

				// Music step: a pendingTrack above 0 is applied here, on the game thread.
				if (musicPlaying && null != soundPlayer) {
					boolean ses = musicPlaying;

					if (soundPlayer.pendingTrack > 0) {
						if (ses) {
							// loopCount -1 loops forever. A positive loopCount replays once per
							// frame while the player is not in state 400, and reaching 0 ends the
							// track and clears pendingTrack and currentTrack.
							if (soundPlayer.loopCount != -1) {
								if (soundPlayer.loopCount > 0 && soundPlayer.player != null
										&& soundPlayer.player.getState() != 400) {
									soundPlayer.player.setLoopCount(1);
									soundPlayer.start();
									soundPlayer.loopCount--;
								} else if (soundPlayer.loopCount == 0) {
									soundPlayer.pendingTrack = 0;
									soundPlayer.currentTrack = 0;
								}
							} else if (soundPlayer.player != null) {
								// null when the track could not be loaded
								soundPlayer.stop();
								soundPlayer.player.setLoopCount(-1);
								soundPlayer.start();
								soundPlayer.pendingTrack = 0;
							}
						} else {
							soundPlayer.pendingTrack = 0;
						}
					}
				}

				// Per-state animation update. The counters written here are read by the paint that
				// refresh triggers below.
				switch (state) {
				case GAME_LOADING:
					if (null == loadingImage) {
						loadingImage = loadImage("/loading.png");
					}

					if (null == game.loadingFrames) {
						loadLoadingFrames();
					}

					// Cycles 0, 1, 2, 3, 0 over the four loading frames.
					if (introIndex < game.loadingFrames.length - 1) {
						introIndex++;
					} else {
						introIndex = 0;
					}
					break;

				case GAME_TITLE:
					if (subState == 0) {
						// Wraps after 30, so the cycle lasts 31 frames.
						if (frameTick < 30) {
							frameTick++;
						} else {
							frameTick = 0;
						}
					}
					// The four counters wrap over their tables: 9 entries for sprites[0], 10 for
					// sprites[4], 41 points for iconPaths[0] and 39 for iconPaths[1].
					if (spriteFrameA < sprites[0].length - 1) {
						spriteFrameA++;
					} else {
						spriteFrameA = 0;
					}
					if (spriteFrameB < sprites[4].length - 1) {
						spriteFrameB++;
					} else {
						spriteFrameB = 0;
					}
					if (pairFrameA < iconPaths[0].length - 1) {
						pairFrameA++;
					} else {
						pairFrameA = 0;
					}
					if (pairFrameB < iconPaths[1].length - 1) {
						pairFrameB++;
					} else {
						pairFrameB = 0;
					}
					break;

				case GAME_IN_PLAY:
					// In play, GameState owns both the update and the key handling.
					game.updateScreen();
					break;

				case GAME_TITLE_ENTER:
					if (pairFrameA < iconPaths[0].length - 1) {
						pairFrameA++;
					} else {
						pairFrameA = 0;
					}
					if (pairFrameB < iconPaths[1].length - 1) {
						pairFrameB++;
					} else {
						pairFrameB = 0;
					}
					keyPending = false;
					// GAME_TITLE_ENTER lasts one frame: it resets the counters so GAME_TITLE_REVEAL can reveal
					// the intro icons one per frame from zero.
					state = GAME_TITLE_REVEAL;
					spriteFrameA = 0;
					spriteFrameB = 0;
					introIndex = 0;
					break;

				case GAME_TITLE_REVEAL:
					// introIndex runs up to sprites[1].length, which lets drawTitle draw every intro
					// icon before the title takes over.
					if (introIndex < sprites[1].length) {
						introIndex++;
					} else {
						state = GAME_TITLE;
						subState = 0;
						spriteFrameA = 0;
						spriteFrameB = 0;
					}

					if (spriteFrameA < sprites[0].length - 1) {
						spriteFrameA++;
					} else {
						spriteFrameA = 0;
					}
					if (spriteFrameB < sprites[4].length - 1) {
						spriteFrameB++;
					} else {
						spriteFrameB = 0;
					}
					if (pairFrameA < iconPaths[0].length - 1) {
						pairFrameA++;
					} else {
						pairFrameA = 0;
					}
					if (pairFrameB < iconPaths[1].length - 1) {
						pairFrameB++;
					} else {
						pairFrameB = 0;
					}
					break;

				case GAME_INTRO:
					// The intro advances both sprite loops and introTick. Pair A starts moving
					// after frame 6 and pair B after frame 8.
					if (spriteFrameA < sprites[0].length - 1) {
						spriteFrameA++;
					} else {
						spriteFrameA = 0;
					}
					introTick++;
					if (spriteFrameB < sprites[4].length - 1) {
						spriteFrameB++;
					} else {
						spriteFrameB = 0;
					}
					frameTick++;
					if (frameTick > 6) {
						if (pairFrameA < iconPaths[0].length - 1) {
							pairFrameA++;
						} else {
							pairFrameA = 0;
						}
					}
					if (frameTick > 8) {
						if (pairFrameB < iconPaths[1].length - 1) {
							pairFrameB++;
						} else {
							pairFrameB = 0;
						}
					}
					break;

				case GAME_STAGE_LOADING:
					// Loops the four loading frames until the loader changes state.
					if (introIndex < game.loadingFrames.length - 1) {
						introIndex++;
					} else {
						introIndex = 0;
					}
					if (itemImages == 10) {
						game.resetField();
					}
					break;

				default:
				}
				// serviceRepaints blocks until paint finishes. Keys handled below therefore show
				// on the next frame, unless a handler calls refresh itself.
				refresh();

				// Key handling for the current state. Branches that leave keyPending set handle
				// the same key again on the next frame, until keyReleased clears it.
				if (keyPending)
					switch (state) {
					case GAME_MUSIC_PROMPT:
						// Left soft key, fire or 5 turns music on and starts track 1 from the
						// beginning. The right soft key declines. Any other key is dropped.
						if (lastKey == KEY_SOFT_LEFT || lastKey == KEY_FIRE
								|| lastKey == KEY_NUM5) {
							musicOn = true;
							titleTrack = 1;
							playTrack(titleTrack, true);
							startIntro();
						} else if (lastKey == KEY_SOFT_RIGHT) {
							musicOn = false;
							startIntro();
						}
						keyPending = false;
						break;
					case GAME_INTRO:
						// Key 0 skips the rest of the intro and moves to the title reveal.
						if (lastKey == KEY_NUM0) {
							state = GAME_TITLE_ENTER;
							frameTick = 0;
							spriteFrameB = 0;
							introTick = 0;
							titleTrack = 1;
							keyPending = false;
						}
						break;

					case GAME_CONFIRM:
						// choiceState 0 starts a new game and 1 returns to the title. Left moves
						// the choice down to 0, and right sets it to 1.
						if ((lastKey == KEY_SOFT_LEFT || lastKey == KEY_FIRE || lastKey == KEY_NUM5)) {
							if (game.choiceState == 0) {
								fromSave = 0;
								game.donghuaFrames = null;
								iconImages = null;
								openLoadingStage();
							} else {
								state = GAME_TITLE;
								subState = 0;
								keyPending = false;
							}
						} else if (lastKey == KEY_SOFT_RIGHT) {
							state = GAME_TITLE;
							subState = 0;
						} else if (lastKey == KEY_LEFT || lastKey == KEY_NUM4) {
							if (game.choiceState != 0)
								game.choiceState--;
						} else if ((lastKey == KEY_RIGHT || lastKey == KEY_NUM6)
								&& game.choiceState != 1)
							game.choiceState = 1;
						break;

					case GAME_IN_PLAY:
						game.onKey(lastKey);
						break;

					case GAME_TITLE:
						switch (subState) {
						case 0:
							keyPending = false;
							if (lastKey == KEY_SOFT_LEFT || lastKey == KEY_NUM5
									|| lastKey == KEY_FIRE) {
								// Entries: 0 new game, 1 continue, 2 music, 3 help, 4 credits, 5
								// exit.
								switch (menuCursor) {
								case 0:
									if (saveInfo[0] == 0) {
										fromSave = 0;
										game.donghuaFrames = null;
										iconImages = null;
										openLoadingStage();
									} else {
										state = GAME_CONFIRM;
										game.choiceState = 0;
										refresh();
									}
									break;

								case 1:
									if (saveInfo[0] == 1) {
										fromSave = 1;
										game.donghuaFrames = null;
										iconImages = null;
										openLoadingStage();
									}
									break;

								case 2:
									toggleMusic();
									break;

								case 3:
									subState = 3;
									// Help uses a fresh GameRoot showing the first help entry,
									// with four visible rows starting at row 0.
									game.engine = new GameRoot(game,
											(byte) 0);
									game.selectedIndex3 = 0;
									game.topRow = 0;
									game.visibleRows = 4;
									frameTick = 0;
									game.engine
											.showText(game.helpEntries[game.selectedIndex3][1],
													184);
									game.engine.pageRows = 4;
									break;

								case 4:
									subState = 4;
									break;

								case 5:
									// the loop ends and destroys the MIDlet (once)
									stopped = true;
									break;

								default:

									break;
								}
							} else if (lastKey == KEY_LEFT || lastKey == KEY_NUM4) {
								// The cursor wraps over the six entries of sprites[3]: left from 0
								// goes to 5, and right from 5 goes to 0.
								if (menuCursor != 0)
									menuCursor--;
								else
									menuCursor = (byte) (sprites[3].length - 1);
							} else if (lastKey == KEY_RIGHT || lastKey == KEY_NUM6) {
								if (menuCursor != sprites[3].length - 1)
									menuCursor++;
								else
									menuCursor = 0;
							}
							// Up and down also toggle music on entry 2, in addition to fire.
							if ((lastKey == KEY_UP || lastKey == KEY_DOWN)
									&& menuCursor == 2) {
								toggleMusic();
							}
							break;
						case 3:
							game.helpKeyPressed(lastKey, 1);
							keyPending = false;
							break;
						case 4:
							if (lastKey == KEY_SOFT_RIGHT) {
								// Leaving the credits resets scrollY, so the next visit starts
								// from the same position.
								scrollY = 106;
								state = GAME_TITLE;
								subState = 0;
							}
							keyPending = false;
							break;
						}
						break;

					default:
						break;
					}
				frameDone = false;

				// Pacing: work under 80 ms is padded to about 90 ms, so 30 ms of work sleeps 60
				// ms. A pendingSleep value replaces this once and then skips the padding.
				long elapsed = System.currentTimeMillis() - frameStart;
				if (pendingSleep > 0) {
					Thread.sleep(pendingSleep);
					pendingSleep = 0;
					continue;
				}

				if (elapsed < 80L)
					Thread.sleep((80L - elapsed) + 10L);
			}

		} catch (Exception exception1) {
		}
		// Also reached when an exception ended the loop.
		if (stopped || lastKey == KEY_NUM0) {
			midlet.destroyApp(true);
		}
	}

	/**
	 * Because it waits for paint, run and paint never run at the same time for the frames that the
	 * loop drives.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Only valid inside paint, since graphics is the Graphics handed to the current paint.
	 */
	final void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	protected final void paint(Graphics g) {
		// drawTitle, fillScreen and drawIcons draw through the Graphics stored here, so they are
		// only valid during paint. An exception stops the rest of the frame silently.
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		// The logic's draw helpers (loading icon, soft keys, help) draw on this paint's Graphics.
		game.graphics = g;
		game.directGraphics = directGraphics;
		g.setFont(font);

		try {
			switch (state) {
			case GAME_LOADING:
				fillScreen(0x00);
				graphics.drawImage(loadingImage, 120, 0, 17);
				game.drawLoadingIcon();
				graphics.setColor(0x7BF8FF);
				BaseCanvas.drawText(graphics, "欢迎来到聊斋世界", 120, 292,
						Graphics.TOP | Graphics.HCENTER);
				break;

			case GAME_LOGO:
				// logo splash for the first 22 frames, then hand over to loading
				if (introIndex < 22) {
					if (null == logoImages) {
						// Reads one image from /logo.dat with loadImageSet.
						logoImages = loadImageSet(1, "logo");
					}
					fillScreen(0xffffff);
					graphics.drawImage(logoImages[0], 120, 160, 3);
				} else if (introIndex == 22) {
					game.graphics = graphics;
					logoImages = null;
					loadingImage = null;
					game.loadState = 0;
					state = GAME_LOADING;
					task = new GameLoader(game, -1);
				}
				introIndex++;
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				break;

			case GAME_TITLE_REVEAL:
				drawTitle();
				break;

			case GAME_INTRO:
				fillScreen(0x00000000);
				g.setColor(0xffffff);
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

				graphics.drawImage(game.donghuaFrames[0], 0, 0, 20);
				// Sprite A frames are drawn offset by (32, 56) from their table position.
				graphics.drawImage(game.donghuaFrames[sprites[0][spriteFrameA][0]],
						sprites[0][spriteFrameA][1] + 32,
						sprites[0][spriteFrameA][2] + 56, 36);

				// Each introTable row holds its own step number in column 0, equal to (introTick +
				// 1) / 2, so a row is drawn for two ticks. For example, introTick 5 and 6 both
				// give 3, which selects row 0, and introTick 38 gives 19, which selects row 16,
				// the last row. The 5..38 bounds keep the row index inside the 17 rows.
				if (introTick >= 5 && introTick <= 38
						&& (introTick + 1) / 2 == introTable[(introTick + 1)
								/ 2 - 3][0]) {

					graphics.drawImage(
							game.donghuaFrames[introTable[(introTick + 1) / 2 - 3][1]],
							introTable[(introTick + 1) / 2 - 3][2],
							introTable[(introTick + 1) / 2 - 3][3], 36);

					if (introTable[(introTick + 1) / 2 - 3][4] != -99) {

						graphics.drawImage(
								game.donghuaFrames[introTable[(introTick + 1) / 2 - 3][4]],
								introTable[(introTick + 1) / 2 - 3][5],
								introTable[(introTick + 1) / 2 - 3][6], 36);
					}
				}

				// From tick 27 the same fixed frame 5 image that drawTitle draws stays on screen.
				if (introTick >= 27) {
					graphics.drawImage(game.donghuaFrames[5], 167, 317, 36);
				}

				if (introTick > 38) {

					graphics.drawImage(
							game.donghuaFrames[sprites[4][spriteFrameB][0]],
							sprites[4][spriteFrameB][1],
							sprites[4][spriteFrameB][2], 36);
					// Holding introTick at 39 keeps the range check above false, so the table
					// released on the next line is not read while this screen stays up.
					introTick = 39;
					introTable = null;
				}

				if (frameTick > 6) {
					drawIcons(2);
				}
				if (frameTick > 14) {
					drawIcons(4);
				}

				graphics.setColor(0xffffff);
				BaseCanvas.drawText(graphics, "按0键继续", 120, 298, Graphics.TOP
						| Graphics.HCENTER);
				break;

			case GAME_CONFIRM:
				// Draws only the confirm panel and cursor, at x 54 for choice 0 or x 102 for
				// choice 1, over what is already on screen.
				g.drawImage(iconImages[10], 18, 312, 36);
				if (game.choiceState == 0) {
					g.drawImage(iconImages[6], 54, 302, 36);
				} else {
					g.drawImage(iconImages[6], 102, 302, 36);
				}
				break;

			case GAME_STAGE_LOADING:
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.drawImage(loadingImage, 120, 0, 17);
				game.drawLoadingIcon();
				// The bar layout is used when there is no save. Otherwise the tip chosen by
				// openLoadingStage is shown.
				if (saveInfo[0] == 0) {
					// progress bar, 160 pixels wide for 27 steps
					game.graphics.setColor(0xffffff);
					game.graphics.fillRoundRect(34, 302, 163, 8, 2, 2);
					game.graphics.setColor(0);
					game.graphics.drawRoundRect(35, 303, 160, 5, 2, 2);
					if (progressValue > 0) {
						game.graphics.setColor(0x00A285);
						game.graphics.fillRoundRect(36, 304,
								progressValue * 160 / 27, 4, 2, 2);
					}
				} else {
					graphics.setColor(0x7BF8FF);
					BaseCanvas.drawText(graphics, game.loadingTips[tipIndex],
							120, 292, Graphics.TOP | Graphics.HCENTER);
				}
				break;

			case GAME_IN_PLAY:
				game.drawScreen(g);
				break;

			case GAME_SUCCESS:
				break;

			case GAME_MUSIC_PROMPT:
				fillScreen(0);
				game.graphics = g;
				// A 160 × 28 box at (40, 142) with a black outer frame, a light inner frame and a
				// black innermost frame.
				final int boxHeight = 28;
				int boxWidth = 160;
				graphics.setColor(0x97A995);
				graphics.fillRect(40, 142, 160, boxHeight);
				graphics.setColor(0x0);
				graphics.drawRect(40, 142, 159, boxHeight - 1);
				graphics.drawRect(42, 144, boxWidth - 5, boxHeight - 5);
				graphics.setColor(0xE5D1A7);
				graphics.drawRect(41, 143, boxWidth - 3, boxHeight - 3);
				// Corner placement: plain at bottom-left, flipped horizontally at bottom-right,
				// flipped vertically at top-left, rotated 180 degrees at top-right.
				graphics.drawImage(game.boxCorner, 40, 163, 0x14);
				// One corner image is reused for all four frame corners.
				directGraphics.drawImage(game.boxCorner, 192, 163, 0x14,
						DirectGraphics.FLIP_HORIZONTAL);
				directGraphics.drawImage(game.boxCorner, 40, 142, 0x14,
						DirectGraphics.FLIP_VERTICAL);
				directGraphics.drawImage(game.boxCorner, 192, 142, 0x14,
						DirectGraphics.ROTATE_180);
				g.setColor(0);
				BaseCanvas.drawText(g, messageText, 56, 147, 0x14);

				game.drawLeftIcon();
				game.drawRightIcon();
				break;

			case GAME_TITLE:
				switch (subState) {
				case 0:
					drawTitle();
					break;
				case 3:
					graphics.drawImage(game.donghuaFrames[0], 0, 0, 0);
					game.drawHelp();
					game.drawRightIcon();
					break;
				case 4:
					String credits[] = new String[] { "游戏名称：", "聊斋2之妖魔道", "开发商：", "示例工作室" };
					graphics.drawImage(game.donghuaFrames[0], 0, 0, 0);
					// Scrolling needs 16 * (lines - 1) > 280, which means 19 lines or more. With
					// these 4 lines, scrollY is set to 24 on every paint, so the lines sit at y
					// 24, 42, 60 and 78.
					if (16 * (credits.length - 1) > 320 - 40) {
						if (scrollY + 16 * (credits.length - 1) < 0) {
							scrollY = 106;
						} else {
							scrollY = scrollY - 1;
						}
					} else {
						scrollY = 24;
					}
					for (int p = 0; p < credits.length; p++) {
						game.drawOutlinedText(credits[p], SCREEN_WIDTH >> 1, scrollY
								+ p * 18, Graphics.HCENTER);
					}
					game.drawRightIcon();
					break;
				}
				break;
			}

		} catch (Exception exception1) {
		}
	}

	/**
	 * Shows the pause screen unless game.state is already -86 or 98. It stops the player but
	 * leaves musicPlaying set, so showNotify can resume.
	 */
	protected final void hideNotify() {
		keyPending = false;
		if (game.state != -86 && game.state != 98) {
			String[] pauseLabels = new String[] { "游戏暂停" };
			savedLabels = game.menuLabels;
			game.menuLabels = pauseLabels;
			savedState = game.state;
			game.state = 98;
		}
		if (musicPlaying) {
			soundPlayer.stop();
		}
	}

	protected final void showNotify() {
		if (state != GAME_IN_PLAY && musicPlaying) {
			// Music resumes with currentTrack; in GAME_IN_PLAY the pause screen does it on key 0.
			playTrack(soundPlayer.currentTrack, false);
		}
	}

	protected final void keyPressed(int key) {
		// number keys 2/4/6/8 act as the arrow keys
		if (key == KEY_NUM2) {
			key = KEY_UP;
		} else if (key == KEY_NUM4) {
			key = KEY_LEFT;
		} else if (key == KEY_NUM6) {
			key = KEY_RIGHT;
		} else if (key == KEY_NUM8) {
			key = KEY_DOWN;
		} else if (key == KEY_POUND) {
			keyCounter++;
			if (keyCounter >= 8) {
				keyCounter = 0;
			}
		}

		lastKey = key;
		keyPending = true;
	}

	/**
	 * Turning music on always restarts track 1.
	 */
	private void toggleMusic() {
		if (musicOn) {
			musicOn = false;
			stopMusic();
		} else {
			musicOn = true;
			playTrack(1, true);
		}
	}

	/**
	 * Drops the loading image before the intro animation starts, with counters reset so the intro
	 * plays from its first step.
	 */
	private void startIntro() {
		loadingImage = null;
		System.gc();
		state = GAME_INTRO;
		spriteFrameA = 0;
		spriteFrameB = 0;
		frameTick = 0;
		introTick = 0;
	}

	protected final void keyReleased(int key) {
		keyPending = false;
	}

	/**
	 * Negative codes for arrows, fire and soft keys. Number and pound keys use the inherited
	 * KEY_NUM and KEY_POUND constants.
	 */
	static final int KEY_UP = -1;
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_FIRE = -5;
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_SOFT_RIGHT = -7;

	/**
	 * Returns null when the resource cannot be decoded or found, after printing the stack trace.
	 */
	public static Image loadImage(String name) {
		Image img = null;
		try {
			img = Image.createImage(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	public static InputStream openResource(Class cls, String name) {
		return cls.getResourceAsStream(name);
	}

	/**
	 * The resource /prefix.dat holds one leading byte that is skipped. For each image it then
	 * holds a 16-bit length followed by that many bytes of encoded image. An IOException leaves
	 * the remaining slots null.
	 */
	private Image[] loadImageSet(int count, String prefix) {
		Image[] imgs = new Image[count];
		try {
			DataInputStream dis = new DataInputStream((getClass())
					.getResourceAsStream("/" + prefix + ".dat"));
			dis.readByte();
			byte[] temp = null;
			for (byte i = 0; i < count; i++) {
				temp = new byte[dis.readShort()];
				dis.readFully(temp);
				imgs[i] = Image.createImage(temp, 0, temp.length);
			}
			dis.close();
		} catch (IOException e) {
		}
		return imgs;
	}

	/**
	 * Clearing the sign bit makes the remainder fall in 0 to range - 1. For example, randomInt(12)
	 * yields 0 to 11. A range of 0 throws ArithmeticException.
	 */
	static int randomInt(int range) {
		return (random.nextInt() & 0x7fffffff) % range;
	}

	// The logic's method-entry guard: true stops a handler at once.
	static boolean isBusy() {
		return frameDone;
	}

	/**
	 * restart is passed through to selectTrack unchanged.
	 */
	final void playTrack(int track, boolean restart) {
		// A track plays only when musicOn is set, and musicPlaying takes the result of selectTrack.
		if (musicOn) {
			musicPlaying = soundPlayer.selectTrack(track, restart);
		}
	}

	final void stopMusic() {
		musicPlaying = soundPlayer.stop();
	}

	/**
	 * Paints the title in layers: white fill, frames 0 and 1, sprite A, fixed frame 5, sprite B,
	 * then the first introIndex of the six intro icons. Once all six are shown it adds the menu
	 * cursor, the menu icons and the music on/off icon. The moving icon pairs are drawn last.
	 */
	private void drawTitle() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.drawImage(game.donghuaFrames[0], 0, 0, 20);
		graphics.drawImage(game.donghuaFrames[1], 0, 0, 20);
		graphics.drawImage(game.donghuaFrames[sprites[0][spriteFrameA][0]],
				sprites[0][spriteFrameA][1] + 32,
				sprites[0][spriteFrameA][2] + 56, 36);
		graphics.drawImage(game.donghuaFrames[5], 167, 317, 36);
		graphics.drawImage(game.donghuaFrames[sprites[4][spriteFrameB][0]],
				sprites[4][spriteFrameB][1], sprites[4][spriteFrameB][2], 36);
		for (int i = 0; i < introIndex && i < sprites[1].length; i++) {
			graphics.drawImage(iconImages[sprites[1][i][0]], sprites[1][i][1],
					sprites[1][i][2], 20);
		}
		// Entry 1's icon is set on every paint: 9 when there is no save, 1 otherwise.
		sprites[2][1][0] = (short) (saveInfo[0] == 0 ? 9 : 1);
		if (introIndex > sprites[1].length - 1) {
			graphics.drawImage(iconImages[sprites[3][menuCursor][0]],
					sprites[3][menuCursor][1], sprites[3][menuCursor][2], 20);
			for (int i = 0; i < sprites[2].length; i++) {
				graphics.drawImage(iconImages[sprites[2][i][0]],
						sprites[2][i][1], sprites[2][i][2], 20);
			}
			graphics.drawImage(musicOn ? iconImages[7] : iconImages[8], 59,
					283, 20);
		}
		drawIcons(4);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Call n draws points 2n and 2n + 1 on path n >> 1, the second one rotated 90 degrees. So
	 * count 2 draws four images on path 0 and count 4 adds four more on path 1. Each position is
	 * the point's x minus the path's x offset and its y plus the path's y offset. For example,
	 * point 0 at path step 0 lands at (88 - 42, 2 + 4) = (46, 6).
	 */
	private void drawIcons(int count) {
		// The third column captures pairFrameA or pairFrameB at call time and selects the point on
		// that pair's path, iconPaths[0] or iconPaths[1].
		int[][] points = { { 88, 2, pairFrameA }, { 200, 31, pairFrameA },
				{ 160, 2, pairFrameA }, { 174, 31, pairFrameA },
				{ 44, 2, pairFrameB }, { 174, 46, pairFrameB },
				{ 123, 3, pairFrameB }, { 174, 49, pairFrameB } };
		for (int n = 0; n < count; n++) {
			graphics.drawImage(game.donghuaFrames[9], points[n << 1][0]
					- iconPaths[n >> 1][points[n << 1][2]][0], points[n << 1][1]
					+ iconPaths[n >> 1][points[n << 1][2]][1], 20);
			directGraphics.drawImage(game.donghuaFrames[9],
					points[(n << 1) + 1][0]
							- iconPaths[n >> 1][points[(n << 1) + 1][2]][0],
					points[(n << 1) + 1][1] + iconPaths[n >> 1][points[(n << 1) + 1][2]][1],
					20, DirectGraphics.ROTATE_90);
		}
	}

	/**
	 * spriteFrameA indexes sprites[0] and spriteFrameB indexes sprites[4].
	 */
	short spriteFrameA;
	short spriteFrameB;
	/**
	 * Shared counter: logo paints, loading frame index, then the number of intro icons revealed on
	 * the title.
	 */
	int introIndex = -1;
	private Image[] logoImages;

	/**
	 * Five tables of {image index, x, y}. Tables 0 and 4 index donghuaFrames, and tables 1, 2 and
	 * 3 index iconImages. Table 2's second entry is rewritten by drawTitle.
	 */
	private short[][][] sprites = {
			{ { 2, 91, 101 }, { 2, 91, 101 }, { 2, 91, 101 }, { 2, 91, 101 },
					{ 3, 92, 102 }, { 3, 92, 102 }, { 4, 92, 102 },
					{ 4, 92, 102 }, { 4, 92, 102 } },
			{ { 11, 11, 230 }, { 11, 34, 230 }, { 11, 57, 230 },
					{ 11, 80, 230 }, { 11, 103, 230 }, { 11, 126, 230 } },
			{ { 0, 13, 237 }, { 1, 37, 239 }, { 2, 59, 237 }, { 12, 83, 239 },
					{ 3, 106, 239 }, { 4, 129, 239 } },
			{ { 5, 13, 237 }, { 5, 36, 237 }, { 5, 58, 237 }, { 5, 82, 237 },
					{ 5, 105, 237 }, { 5, 128, 237 } },
			{ { 6, 167, 312 }, { 6, 167, 312 }, { 6, 167, 312 },
					{ 7, 175, 308 }, { 7, 175, 308 }, { 7, 175, 308 },
					{ 8, 170, 308 }, { 8, 170, 308 }, { 8, 170, 308 },
					{ 8, 170, 308 } } };

	byte tipIndex = 0;
	byte menuCursor = 0;
	private int scrollY = 106;
	/**
	 * 0 is the title menu, 3 is help and 4 is credits.
	 */
	int subState;
	private short pairFrameA;
	private short pairFrameB;
	/**
	 * Counts intro paints' frames. paint holds it at 39 once the table steps are finished.
	 */
	private short introTick;

	/**
	 * Two paths of {x, y} offsets, with 41 and 39 points, that move the icon pairs one step per
	 * frame.
	 */
	private short[][][] iconPaths = {
			{ { 42, 4 }, { 46, 6 }, { 50, 9 }, { 55, 14 }, { 60, 19 },
					{ 65, 23 }, { 70, 28 }, { 73, 33 }, { 76, 38 }, { 78, 43 },
					{ 80, 48 }, { 82, 56 }, { 84, 64 }, { 85, 70 }, { 87, 76 },
					{ 88, 81 }, { 90, 87 }, { 93, 92 },
					{ 97, 98 }, { 103, 102 }, { 110, 106 }, { 118, 109 },
					{ 127, 112 }, { 132, 114 }, { 138, 115 }, { 142, 114 },
					{ 147, 113 }, { 152, 114 }, { 157, 115 }, { 161, 116 },
					{ 164, 117 }, { 167, 120 }, { 171, 122 }, { 174, 125 },
					{ 178, 128 }, { 182, 133 }, { 186, 139 }, { 189, 144 },
					{ 193, 149 }, { 198, 154 }, { 204, 158 } },
			{ { 42, 7 }, { 48, 12 }, { 53, 17 }, { 58, 20 }, { 62, 24 },
					{ 65, 30 }, { 68, 35 }, { 69, 39 }, { 71, 44 }, { 71, 47 },
					{ 72, 50 }, { 72, 54 }, { 73, 58 }, { 72, 63 }, { 71, 68 },
					{ 73, 77 }, { 74, 86 }, { 77, 94 }, { 81, 102 },
					{ 85, 106 }, { 88, 110 }, { 91, 112 }, { 94, 114 },
					{ 96, 114 }, { 99, 115 }, { 101, 117 }, { 104, 120 },
					{ 111, 121 }, { 118, 123 }, { 128, 127 }, { 137, 132 },
					{ 144, 139 }, { 152, 146 }, { 159, 156 }, { 166, 165 },
					{ 171, 168 }, { 176, 172 }, { 182, 174 }, { 189, 177 } } };

}
