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

public final class GameCanvas extends FullCanvas implements Runnable {

	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 320;

	Image[] spareImages = null;
	Image[] iconImages = null;
	byte[] saveSlots = { 0, 0, 0 };
	byte selectedSlot = 0;
	byte progressValue = 0;
	byte itemImages = 0;

	public static boolean keyPending = false;

	private static int lastKey;

	private GameState assets;

	// The running loader; the loader clears it when it is done.
	GameLoader task;

	GameMidlet midlet;

	int pendingSleep;

	private boolean stopped = false;

	short frameTick = 9;

	// 0..2 arrow offset; the logic advances it in the screens that show arrows.
	int tick;

	// Written by the logic (start of a game, back to the field); nothing reads them.
	int chapter;
	int timeLimit;

	public int state;

	public boolean paused = false;

	private byte pauseFlag = 0;

	SoundPlayer session;

	boolean sessionActive = false;

	int cjkWidth;

	String messageText = "";

	byte savedState = 0;

	String[] savedMessage;

	private static boolean frameDone;

	private static Random random = new Random();

	Graphics graphics;

	Image loadingImage;

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	private byte keyCounter = 0;

	private static final int GAME_START = 0;
	private static final int GAME_LOADING = -1;
	private static final int GAME_PLAY = 10;
	private static final int GAME_OPENING = 11;
	private static final int GAME_MESSAGE = 12;
	private static final int GAME_PROMPT = 13;
	private static final int GAME_CONFIRM = 20;
	private static final int GAME_RUNNING = 21;
	private static final int GAME_MENU = 30;
	private static final int GAME_TITLE = 60;
	private static final int GAME_SUCCESS = 61;

	private static final int ASSET_IDLE = -1;

	private DirectGraphics directGraphics;

	private int[][] stageTable = {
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

	public final void openLoadingStage() {
		frameTick = 0;
		iconImages = null;
		// Boot can end before the loop's first loading frame has loaded these.
		if (assets.doorFrames == null) {
			loadAll();
		}
		state = GAME_RUNNING;
		// randomInt(12) yields 0..11; in GAME_RUNNING with a saved slot this picks the endingTexts
		// line shown under the loading image.
		stageIndex = (byte) randomInt(12);
		assets.loadState = -1;

		loadingImage = loadImage("/loading.png");

		itemImages = 0;

		// Slot 0 starts loader task 0 and any other slot task 3. A task is only created while
		// health is idle (-1), so a loader that is already running is not started twice.
		if (selectedSlot == 0) {
			if (assets.health == ASSET_IDLE) {
				task = new GameLoader(assets, 0);
			}
		} else if (assets.health == ASSET_IDLE) {
			task = new GameLoader(assets, 3);
		}
	}

	// Before the game-over reload: drops the scene images, as the title does before openLoadingStage.
	public final void flush() {
		assets.donghuaFrames = null;
	}

	// The four loading-screen frames: on the first loading frame, before new game, continue and
	// the back-to-title loader.
	public final void loadAll() {
		assets.doorFrames = new Image[4];
		for (int i = 0; i < assets.doorFrames.length; i++) {
			assets.doorFrames[i] = loadImage("/loading/" + i + ".png");
		}
	}

	// Drops the menu images before the back-to-title loader loads them again.
	public final void releaseImages() {
		iconImages = null;
		System.gc();
	}

	public final void loadItemImages() {
		assets.frameImages = null;
		assets.frameImages = new Image[2][20];

		for (int i = 0; i < assets.frameImages.length; i++) {
			for (int j = 0; j < assets.frameImages[i].length; j++) {
				assets.frameImages[i][j] = loadImage("/item/" + i + "_" + j
						+ ".png");
			}
		}

		assets.loadEquipImages();

		assets.explosionFrames = new Image[4];
		assets.explosionFrames[0] = loadImage("/red.png");
		assets.explosionFrames[1] = loadImage("/green.png");
		assets.explosionFrames[2] = loadImage("/bule.png");
		assets.explosionFrames[3] = loadImage("/yellow.png");
	}

	byte scene = 1;

	public GameCanvas(GameMidlet gameMidlet) {
		midlet = gameMidlet;
		assets = new GameState(this);

		// The width of one CJK glyph in the small system font.
		cjkWidth = font.stringWidth("国");

		assets.bgImage = loadImage("/kuang.png");
		assets.coinIcon = loadImage("/minigame/yuanbao.png");

		assets.backgroundImage = loadImage("/shaka.png");
		assets.arrowImage = loadImage("/dayede.png");
		assets.cursorImage = loadImage("/cursor.png");

		assets.buttonImages = new Image[2];
		for (int k = 0; k < assets.buttonImages.length; k++) {
			assets.buttonImages[k] = loadImage("/nao_" + k + ".png");
		}

		assets.background = loadImage("/num.png");

		assets.images2 = new Image[3];

		for (int l = 0; l < assets.images2.length; l++) {
			assets.images2[l] = loadImage("/jiantou/jian_" + l + ".png");
		}

		assets.barImage = loadImage("/levelup.png");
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
		session = new SoundPlayer();

		assets.loadSmsData(assets.flagCounters, 1);

		// A positive flagCounters[3] or a flagCounters[2] of 1 sets cursorX to 3.
		if (assets.flagCounters[3] > 0 || assets.flagCounters[2] == 1)
			assets.cursorX = 3;

		if (assets.flagCounters[4] == 1)
			assets.itemSel = 60;

		if (assets.flagCounters[4] == 0 && assets.allMembersReachLevel(assets.levelQ))
			assets.flushFlag = 1;
	}

	public final void start2() {
		(new Thread(this)).start();
	}

	public final void stop() {
		// The scene is only reset if the menu image was loaded.
		if (assets != null && assets.recordStore != null)
			assets.accessRecord(0, null, 4);

		if (null != session)
			stopSession();
	}

	public final void run() {
		long l = 0L;
		long l1 = 0L;
		try {
			while (!stopped) {
				long l2 = System.currentTimeMillis();

				if (sessionActive && null != session) {
					SoundPlayer s = session;
					boolean ses = sessionActive;

					if (s.current > 0) {
						if (ses) {
							// volume -1 means loop forever. A positive volume replays once per
							// frame while the player is not in state 400, and reaching 0 ends the
							// phase and clears the saved key.
							if (s.volume != -1) {
								if (s.volume > 0 && s.player != null
										&& s.player.getState() != 400) {
									s.player.setLoopCount(1);
									s.start();
									s.volume--;
								} else if (s.volume == 0) {
									s.current = 0;
									s.last = 0;
								}
							} else if (s.player != null) {
								// null when the track could not be loaded
								s.stop();
								s.player.setLoopCount(-1);
								s.start();
								s.current = 0;
							}
						} else {
							s.current = 0;
						}
					}
				}

				switch (state) {
				case GAME_LOADING:
					if (null == loadingImage) {
						loadingImage = loadImage("/loading.png");
					}

					if (null == assets.doorFrames) {
						loadAll();
					}

					// The loading frames cycle 0..3 and are loaded on first use.
					if (introIndex < assets.doorFrames.length - 1) {
						introIndex++;
					} else {
						introIndex = 0;
					}
					break;

				case GAME_TITLE:
					if (subState == 0) {
						// On the main title, frameTick cycles 0..30.
						if (frameTick < 30) {
							frameTick++;
						} else {
							frameTick = 0;
						}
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
					if (pairFrameA < mapImages[0].length - 1) {
						pairFrameA++;
					} else {
						pairFrameA = 0;
					}
					if (pairFrameB < mapImages[1].length - 1) {
						pairFrameB++;
					} else {
						pairFrameB = 0;
					}
					break;

				case GAME_MENU:
					assets.update2();
					break;

				case GAME_PLAY:
					if (pairFrameA < mapImages[0].length - 1) {
						pairFrameA++;
					} else {
						pairFrameA = 0;
					}
					if (pairFrameB < mapImages[1].length - 1) {
						pairFrameB++;
					} else {
						pairFrameB = 0;
					}
					keyPending = false;
					// GAME_PLAY lasts one frame: it resets the counters so GAME_OPENING can reveal
					// the intro icons one per frame from zero.
					state = GAME_OPENING;
					spriteFrameA = 0;
					spriteFrameB = 0;
					introIndex = 0;
					break;

				case GAME_OPENING:
					// introIndex runs up to sprites[1].length, which lets drawMap draw every intro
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
					if (pairFrameA < mapImages[0].length - 1) {
						pairFrameA++;
					} else {
						pairFrameA = 0;
					}
					if (pairFrameB < mapImages[1].length - 1) {
						pairFrameB++;
					} else {
						pairFrameB = 0;
					}
					break;

				case GAME_PROMPT:
					if (spriteFrameA < sprites[0].length - 1) {
						spriteFrameA++;
					} else {
						spriteFrameA = 0;
					}
					stageTick++;
					if (spriteFrameB < sprites[4].length - 1) {
						spriteFrameB++;
					} else {
						spriteFrameB = 0;
					}
					frameTick++;
					// The first icon strip starts animating after 6 frames and the second after 8.
					// paint shows 2 icons after 6 frames and 4 after 14.
					if (frameTick > 6) {
						if (pairFrameA < mapImages[0].length - 1) {
							pairFrameA++;
						} else {
							pairFrameA = 0;
						}
					}
					if (frameTick > 8) {
						if (pairFrameB < mapImages[1].length - 1) {
							pairFrameB++;
						} else {
							pairFrameB = 0;
						}
					}
					break;

				case GAME_RUNNING:
					if (introIndex < assets.doorFrames.length - 1) {
						introIndex++;
					} else {
						introIndex = 0;
					}
					if (itemImages == 10) {
						assets.update();
					}
					break;

				default:
				}
				refresh();

				if (keyPending)
					switch (state) {
					case GAME_MESSAGE:
						if (lastKey == KEY_SOFT_LEFT || lastKey == KEY_FIRE
								|| lastKey == KEY_5) {
							paused = true;
							pauseFlag = 1;
							handleKey(pauseFlag, true);
							resetScene();
						} else if (lastKey == KEY_SOFT_RIGHT) {
							paused = false;
							resetScene();
						}
						keyPending = false;
						break;
					case GAME_PROMPT:
						// Only the 0 key leaves this screen.
						if (lastKey == KEY_ZERO) {
							state = GAME_PLAY;
							frameTick = 0;
							spriteFrameB = 0;
							stageTick = 0;
							pauseFlag = 1;
							keyPending = false;
						}
						break;

					case GAME_CONFIRM:
						if ((lastKey == KEY_SOFT_LEFT || lastKey == KEY_FIRE || lastKey == KEY_5)) {
							// Choice 0 starts a new game in slot 0, and any other choice returns
							// to the title.
							if (assets.choiceState == 0) {
								selectedSlot = 0;
								assets.donghuaFrames = null;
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
						} else if (lastKey == KEY_LEFT || lastKey == KEY_4) {
							// choiceState only takes the values 0 and 1: left steps down to 0 and
							// right sets 1.
							if (assets.choiceState != 0)
								assets.choiceState--;
						} else if ((lastKey == KEY_RIGHT || lastKey == KEY_6)
								&& assets.choiceState != 1)
							assets.choiceState = 1;
						break;

					case GAME_MENU:
						assets.onKey(lastKey);
						break;

					case GAME_TITLE:
						switch (subState) {
						case 0:
							keyPending = false;
							if (lastKey == KEY_SOFT_LEFT || lastKey == KEY_5
									|| lastKey == KEY_FIRE) {
								switch (menuCursor) {
								case 0:
									// With no save, a new game starts at once. With a save, the
									// player must confirm first, since starting over goes through
									// the same slot-0 path.
									if (saveSlots[0] == 0) {
										selectedSlot = 0;
										assets.donghuaFrames = null;
										iconImages = null;
										openLoadingStage();
									} else {
										state = GAME_CONFIRM;
										assets.choiceState = 0;
										refresh();
									}
									break;

								case 1:
									// Continue is acted on only when slot 0 is marked 1.
									if (saveSlots[0] == 1) {
										selectedSlot = 1;
										assets.donghuaFrames = null;
										iconImages = null;
										openLoadingStage();
									}
									break;

								case 2:
									togglePause();
									break;

								case 3:
									subState = 3;
									assets.engine = new GameRoot(assets,
											(byte) 0);
									assets.selectedIndex3 = 0;
									assets.ammo = 0;
									assets.fontSize = 4;
									frameTick = 0;
									assets.engine
											.showText(assets.helpEntries[assets.selectedIndex3][1],
													184);
									assets.engine.dialogDelay = 4;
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
							} else if (lastKey == KEY_LEFT || lastKey == KEY_4) {
								// The cursor wraps across the sprites[3] entries, which line up
								// with menu cases 0..5.
								if (menuCursor != 0)
									menuCursor--;
								else
									menuCursor = (byte) (sprites[3].length - 1);
							} else if (lastKey == KEY_RIGHT || lastKey == KEY_6) {
								if (menuCursor != sprites[3].length - 1)
									menuCursor++;
								else
									menuCursor = 0;
							}
							// Up and down also toggle on the toggle entry, in addition to fire.
							if ((lastKey == KEY_UP || lastKey == KEY_DOWN)
									&& menuCursor == 2) {
								togglePause();
							}
							break;
						case 3:
							assets.helpKeyPressed(lastKey, 1);
							keyPending = false;
							break;
						case 4:
							if (lastKey == KEY_SOFT_RIGHT) {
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

				long l3 = System.currentTimeMillis() - l2;
				// A requested pause replaces the normal frame padding for that frame, and it is
				// cleared once used.
				if (pendingSleep > 0) {
					Thread.sleep(pendingSleep);
					pendingSleep = 0;
					continue;
				}

				// This pads each frame to about 90 ms: the 80 ms target plus 10. For example, 30
				// ms of work sleeps 60 ms.
				if (l3 < 80L)
					Thread.sleep((80L - l3) + 10L);
			}

		} catch (Exception exception1) {
		}
		// Any exception also ends the loop. The midlet is then destroyed only on an explicit stop
		// or when the last key was 0.
		if (stopped || lastKey == KEY_ZERO) {
			midlet.destroyApp(true);
		}
	}

	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	final void fillScreen(int stage) {
		graphics.setColor(stage);
		graphics.fillRect(0, 0, 240, 320);
	}

	protected final void paint(Graphics g) {
		// drawMap, fillScreen and drawIcons draw through the Graphics stored here, so they are
		// only valid during paint. An exception stops the rest of the frame silently.
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		// The logic's draw helpers (loading icon, soft keys, help) draw on this paint's Graphics.
		assets.graphics = g;
		assets.directGraphics = directGraphics;
		g.setFont(font);

		Runtime runtime = Runtime.getRuntime();
		try {
			switch (state) {
			case GAME_LOADING:
				fillScreen(0x00);
				graphics.drawImage(loadingImage, 120, 0, 17);
				assets.drawLoadingIcon();
				graphics.setColor(0x7BF8FF);
				BaseCanvas.drawText(graphics, "欢迎来到聊斋世界", 120, 292,
						Graphics.TOP | Graphics.HCENTER);
				break;

			case GAME_START:
				// logo splash for the first 22 frames, then hand over to loading
				if (introIndex < 22) {
					if (null == logoImages) {
						logoImages = loadImageSet(1, "logo");
					}
					fillScreen(0xffffff);
					graphics.drawImage(logoImages[0], 120, 160, 3);
				} else if (introIndex == 22) {
					assets.graphics = graphics;
					logoImages = null;
					loadingImage = null;
					assets.loadState = 0;
					state = GAME_LOADING;
					task = new GameLoader(assets, -1);
				}
				introIndex++;
				graphics.setClip(0, 0, 240, 320);
				break;

			case GAME_OPENING:
				drawMap();
				break;

			case GAME_PROMPT:
				fillScreen(0x00000000);
				g.setColor(0xffffff);
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);

				graphics.drawImage(assets.donghuaFrames[0], 0, 0, 20);
				graphics.drawImage(assets.donghuaFrames[sprites[0][spriteFrameA][0]],
						sprites[0][spriteFrameA][1] + 32,
						sprites[0][spriteFrameA][2] + 56, 36);

				// Each stageTable row holds its own step number in column 0, equal to (stageTick +
				// 1) / 2, so a row is drawn for two ticks. For example, stageTick 5 and 6 both
				// give 3, which selects row 0, and stageTick 38 gives 19, which selects row 16,
				// the last row. The 5..38 bounds keep the row index inside the 17 rows.
				if (stageTick >= 5 && stageTick <= 38
						&& (stageTick + 1) / 2 == stageTable[(stageTick + 1)
								/ 2 - 3][0]) {

					graphics.drawImage(
							assets.donghuaFrames[stageTable[(stageTick + 1) / 2 - 3][1]],
							stageTable[(stageTick + 1) / 2 - 3][2],
							stageTable[(stageTick + 1) / 2 - 3][3], 36);

					// -99 in columns 4 to 6 marks a row with no second image.
					if (stageTable[(stageTick + 1) / 2 - 3][4] != -99) {

						graphics.drawImage(
								assets.donghuaFrames[stageTable[(stageTick + 1) / 2 - 3][4]],
								stageTable[(stageTick + 1) / 2 - 3][5],
								stageTable[(stageTick + 1) / 2 - 3][6], 36);
					}
				}

				if (stageTick >= 27) {
					graphics.drawImage(assets.donghuaFrames[5], 167, 317, 36);
				}

				if (stageTick > 38) {

					graphics.drawImage(
							assets.donghuaFrames[sprites[4][spriteFrameB][0]],
							sprites[4][spriteFrameB][1],
							sprites[4][spriteFrameB][2], 36);
					// Holding stageTick at 39 keeps the range check above false, so the table
					// released on the next line is not read while this screen stays up.
					stageTick = 39;
					stageTable = null;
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
				g.drawImage(iconImages[10], 18, 312, 36);
				if (assets.choiceState == 0) {
					g.drawImage(iconImages[6], 54, 302, 36);
				} else {
					g.drawImage(iconImages[6], 102, 302, 36);
				}
				break;

			case GAME_RUNNING:
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.drawImage(loadingImage, 120, 0, 17);
				assets.drawLoadingIcon();
				if (saveSlots[0] == 0) {
					// progress bar, 160 pixels wide for 27 steps
					assets.graphics.setColor(0xffffff);
					assets.graphics.fillRoundRect(34, 302, 163, 8, 2, 2);
					assets.graphics.setColor(0);
					assets.graphics.drawRoundRect(35, 303, 160, 5, 2, 2);
					if (progressValue > 0) {
						assets.graphics.setColor(0x00A285);
						// 160 / 27 scales the step count to the bar's inner width. For example, 27
						// steps fills 160 pixels and 9 steps fills 53.
						assets.graphics.fillRoundRect(36, 304,
								progressValue * 160 / 27, 4, 2, 2);
					}
				} else {
					graphics.setColor(0x7BF8FF);
					BaseCanvas.drawText(graphics, assets.endingTexts[stageIndex],
							120, 292, Graphics.TOP | Graphics.HCENTER);
				}
				break;

			case GAME_MENU:
				assets.drawScreen(g);
				break;

			case GAME_SUCCESS:
				break;

			case GAME_MESSAGE:
				fillScreen(0);
				assets.graphics = g;
				final int i = 28;
				int j = 160;
				final int k = 142;
				int l = 40;
				GameCanvas f = this;
				f.graphics.setColor(0x97A995);
				f.graphics.fillRect(40, 142, 160, i);
				f.graphics.setColor(0x0);
				f.graphics.drawRect(40, 142, 159, i - 1);
				f.graphics.drawRect(42, 144, j - 5, i - 5);
				f.graphics.setColor(0xE5D1A7);
				f.graphics.drawRect(41, 143, j - 3, i - 3);
				f.graphics.drawImage(assets.bgImage, 40, 163, 0x14);
				// 0x2000 and 0x4000 are DirectGraphics horizontal and vertical flips, and 0xb4 is
				// a 180 degree rotation. One corner image is reused for all four frame corners.
				f.directGraphics.drawImage(assets.bgImage, 192, 163, 0x14,
						0x2000);
				f.directGraphics.drawImage(assets.bgImage, 40, 142, 0x14,
						0x4000);
				f.directGraphics.drawImage(assets.bgImage, 192, 142, 0x14,
						0xb4);
				g.setColor(0);
				BaseCanvas.drawText(g, messageText, 56, 147, 0x14);

				assets.drawLeftIcon();
				assets.drawRightIcon();
				break;

			case GAME_TITLE:
				switch (subState) {
				case 0:
					drawMap();
					break;
				case 3:
					graphics.drawImage(assets.donghuaFrames[0], 0, 0, 0);
					assets.drawHelp();
					assets.drawRightIcon();
					break;
				case 4:
					String reset[] = new String[] { "游戏名称：", "聊斋2之妖魔道", "开发商：", "示例工作室" };
					graphics.drawImage(assets.donghuaFrames[0], 0, 0, 0);
					// With the four credit lines, 48 is not over 280, so the text stays fixed at y
					// 24. Scrolling, and the wrap back to 106 once the text leaves the top, apply
					// only to longer lists.
					if (16 * (reset.length - 1) > 320 - 40) {
						if (scrollY + 16 * (reset.length - 1) < 0) {
							scrollY = 106;
						} else {
							scrollY = scrollY - 1;
						}
					} else {
						scrollY = 24;
					}
					for (int p = 0; p < reset.length; p++) {
						assets.drawOutlinedText(reset[p], SCREEN_WIDTH >> 1, scrollY
								+ p * 18, Graphics.HCENTER);
					}
					assets.drawRightIcon();
					break;
				}
				break;
			}

		} catch (Exception exception1) {
		}
	}

	protected final void hideNotify() {
		keyPending = false;
		// Codes -86 and 98 are skipped so that a second hide does not overwrite the saved message
		// and code with the pause text itself.
		if (assets.state != -86 && assets.state != 98) {
			String[] ss = new String[] { "游戏暂停" };
			savedMessage = assets.menuLabels;
			assets.menuLabels = ss;
			savedState = assets.state;
			assets.state = 98;
		}
		if (sessionActive) {
			session.stop();
		}
	}

	protected final void showNotify() {
		if (state != GAME_MENU && sessionActive) {
			// Sound resumes with the key saved in the session, except in the menu state.
			handleKey(session.last, false);
		}
	}

	protected final void keyPressed(int key) {
		// number keys 2/4/6/8 act as the arrow keys
		if (key == KEY_2) {
			key = KEY_UP;
		} else if (key == KEY_4) {
			key = KEY_LEFT;
		} else if (key == KEY_6) {
			key = KEY_RIGHT;
		} else if (key == KEY_8) {
			key = KEY_DOWN;
		} else if (key == KEY_HASH) {
			// The # counter cycles 0..7.
			keyCounter++;
			if (keyCounter >= 8) {
				keyCounter = 0;
			}
		}

		lastKey = key;
		keyPending = true;
	}

	private void togglePause() {
		if (paused) {
			paused = false;
			stopSession();
		} else {
			paused = true;
			handleKey(1, true);
		}
	}

	/**
	 * The loading image is dropped and a collection requested before the prompt screen loads its
	 * own images.
	 */
	private void resetScene() {
		loadingImage = null;
		System.gc();
		state = GAME_PROMPT;
		spriteFrameA = 0;
		spriteFrameB = 0;
		frameTick = 0;
		stageTick = 0;
	}

	protected final void keyReleased(int key) {
		// Releasing a key clears the pending flag, so a press released before the loop reaches its
		// key check is not handled.
		keyPending = false;
	}

	private static final int KEY_2 = 50;
	private static final int KEY_4 = 52;
	private static final int KEY_5 = 53;
	private static final int KEY_6 = 54;
	private static final int KEY_8 = 56;
	private static final int KEY_ZERO = 48;
	private static final int KEY_HASH = 35;
	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -2;
	private static final int KEY_LEFT = -3;
	private static final int KEY_RIGHT = -4;
	private static final int KEY_FIRE = -5;
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	/**
	 * A failed load prints the stack trace and returns null, leaving a null entry in the caller's
	 * array.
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
	 * The file holds one leading byte, then for each image a short length followed by that many
	 * bytes. On IOException, images not yet read stay null.
	 */
	private Image[] loadImageSet(int count, String prefix) {
		Image[] imgs = new Image[count];
		try {
			DataInputStream dis = new DataInputStream((getClass())
					.getResourceAsStream("/" + prefix + ".dat"));
			int group = dis.readByte();
			Image[] x = null;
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

	static int randomInt(int range) {
		// Masking the sign bit keeps the result in 0..range-1. A range of 0 throws
		// ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % range;
	}

	// The logic's method-entry guard: true stops a handler at once.
	static boolean isBusy() {
		return frameDone;
	}

	final void handleKey(int sound, boolean loop) {
		// Sound plays only when paused is set, and sessionActive takes the result of selectTrack.
		if (paused) {
			sessionActive = session.selectTrack(sound, loop);
		}
	}

	final void stopSession() {
		sessionActive = session.stop();
	}

	private void drawMap() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(assets.donghuaFrames[0], 0, 0, 20);
		graphics.drawImage(assets.donghuaFrames[1], 0, 0, 20);
		graphics.drawImage(assets.donghuaFrames[sprites[0][spriteFrameA][0]],
				sprites[0][spriteFrameA][1] + 32,
				sprites[0][spriteFrameA][2] + 56, 36);
		graphics.drawImage(assets.donghuaFrames[5], 167, 317, 36);
		graphics.drawImage(assets.donghuaFrames[sprites[4][spriteFrameB][0]],
				sprites[4][spriteFrameB][1], sprites[4][spriteFrameB][2], 36);
		for (int i = 0; i < introIndex && i < sprites[1].length; i++) {
			graphics.drawImage(iconImages[sprites[1][i][0]], sprites[1][i][1],
					sprites[1][i][2], 20);
		}
		// This is rewritten on every draw, so the second menu icon follows whether slot 0 holds a
		// save.
		sprites[2][1][0] = (short) (saveSlots[0] == 0 ? 9 : 1);
		// Menu icons appear only after all six intro icons have been revealed.
		if (introIndex > sprites[1].length - 1) {
			graphics.drawImage(iconImages[sprites[3][menuCursor][0]],
					sprites[3][menuCursor][1], sprites[3][menuCursor][2], 20);
			for (int i = 0; i < sprites[2].length; i++) {
				graphics.drawImage(iconImages[sprites[2][i][0]],
						sprites[2][i][1], sprites[2][i][2], 20);
			}
			graphics.drawImage(paused ? iconImages[7] : iconImages[8], 59,
					283, 20);
		}
		drawIcons(4);
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawIcons(int count) {
		// The third column captures pairFrameA or pairFrameB at call time and selects the point on
		// that pair's path, mapImages[0] or mapImages[1].
		int[][] points = { { 88, 2, pairFrameA }, { 200, 31, pairFrameA },
				{ 160, 2, pairFrameA }, { 174, 31, pairFrameA },
				{ 44, 2, pairFrameB }, { 174, 46, pairFrameB },
				{ 123, 3, pairFrameB }, { 174, 49, pairFrameB } };
		// Icon n uses rows 2n and 2n+1 of points, so count must not exceed 4. The second image of
		// each pair is drawn rotated 90 degrees.
		for (int n = 0; n < count; n++) {
			graphics.drawImage(assets.donghuaFrames[9], points[n << 1][0]
					- mapImages[n >> 1][points[n << 1][2]][0], points[n << 1][1]
					+ mapImages[n >> 1][points[n << 1][2]][1], 20);
			directGraphics.drawImage(assets.donghuaFrames[9],
					points[(n << 1) + 1][0]
							- mapImages[n >> 1][points[(n << 1) + 1][2]][0],
					points[(n << 1) + 1][1] + mapImages[n >> 1][points[(n << 1) + 1][2]][1],
					20, 90);
		}
	}

	short spriteFrameA;
	short spriteFrameB;
	int introIndex = -1;
	private Image[] logoImages;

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

	byte stageIndex = 0;
	byte menuCursor = 0;
	private int scrollY = 106;
	int subState;
	private short pairFrameA;
	private short pairFrameB;
	private short stageTick;

	private short[][][] mapImages = {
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
