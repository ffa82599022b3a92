/*
 * Runs a startup splash or logo sequence, then a purchase and activation panel and an exit dialog
 * for a MIDP game, all through static state that a host canvas drives by calling the paint and key
 * methods. The constructor reads a bundled config resource first, because its businessFlag value
 * decides which images load and which paint path runs. Key handling follows one rule: the host
 * stores a key in pendingKey, and each handle method takes its absolute value and clears it.
 * Activation sends an HTTP GET, parses status fields from the reply and keeps a purchased flag in
 * a record store. The finished and showing flags tell the host when a screen is done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ActivationCanvas {
	/**
	 * Sequence step used only when businessFlag is nonzero: 0 paints the logo, 1 the sound prompt,
	 * 2 the scripted animation. paintLogo moves it 0 to 1, and paintSoundPrompt or handleSoundKey
	 * moves it 1 to 2.
	 */
	private static int phase = 0;
	/**
	 * Counts painted frames for the splash and logo timing; paintSplash also jumps it ahead by 20
	 * to skip a slot whose image failed to load.
	 */
	private static int frameCounter = 0;
	/**
	 * Set when the splash or animation ends, or when a key closes the panel or exit dialog; the
	 * host reads it to leave this screen.
	 */
	public static boolean finished = false;
	/**
	 * Key codes from setKeyCodes. keyUp and keyDown scroll the panel, and keySelect and keyBack
	 * act as confirm and cancel.
	 */
	private static int keyUp;
	private static int keyDown;
	private static int keySelect;
	private static int keyBack;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Chooses between the worker-thread path and the blocking path in runActivation.
	 */
	private static boolean networkEnabled = true;
	/**
	 * Makes launchUrl open the link from a thread that then destroys the MIDlet, instead of
	 * calling it in place.
	 */
	private static boolean useThreadedLaunch = false;
	private static boolean hasMoreGames = false;
	/**
	 * When it equals 1, confirm and cancel keys and the left and right button labels swap sides.
	 */
	private static int selectedIndex;
	/**
	 * Raw key code left by the host; handlers use Math.abs of it, so a negative code matches the
	 * same key.
	 */
	public static int pendingKey = 0;
	private static String gameName;
	private static String vendor;
	private static String price;
	private static String moreUrl;
	private static String activeUrl;
	/**
	 * True when the last reply carried status 1301; it counts as success even if the request
	 * itself reported failure.
	 */
	private static boolean activated = false;
	/**
	 * The persisted purchase flag, written to the record store by writeRecord and read back by
	 * readRecord.
	 */
	public static boolean purchased = false;
	private static boolean buyDialogShown = false;
	/**
	 * Holds the request result and is true after a successful activation; with activated it
	 * selects the final key branch and labels.
	 */
	private static boolean activationInProgress = false;
	private static boolean activationFailed = false;
	/**
	 * True while a request runs; handleKey ignores everything but scrolling, and the panel centres
	 * its text.
	 */
	private static boolean busy = false;
	private static boolean confirmingBuy = false;
	private static String buyPromptText;
	private static String buyConfirmText;
	private static String buySuccessText;
	private static String alreadyBoughtText;
	private static String buyFailText;
	private static boolean useAgentHeader;
	/**
	 * Read from the [BUSINESSFLAG] config line. A value of 0 uses the plain four-image splash, any
	 * other value uses the phased sequence, and 2 also restores the saved purchase flag.
	 */
	public static int businessFlag = 0;
	/**
	 * How many of the five stars paintLogo draws from the first half of the star image; 0 hides
	 * the star row completely.
	 */
	public static int starCount = 0;
	/**
	 * Panel size is set in initLayout. Position and rectangles are computed lazily in
	 * paintMessagePanel, and once panelRect and innerRect exist they are not rebuilt.
	 */
	public static int panelWidth;
	public static int panelHeight;
	public static int panelX;
	public static int panelY;
	public static int[] panelRect;
	public static int[] innerRect;
	/**
	 * Zero or negative vertical text shift; scrollByKey keeps it between -scrollMax and 0 in steps
	 * of 10.
	 */
	public static int scrollOffset = 0;
	/**
	 * Height of the wrapped message beyond the inner area; when it is positive the scrollbar shows
	 * and the scroll keys take effect.
	 */
	public static int scrollMax = 0;
	/**
	 * Pixel buffer for one 10 by 10 fill tile. fillTiledRect uses element 0 as the cached colour
	 * and rebuilds fillImage only when the colour changes.
	 */
	private static int[] fillPixels = new int[100];
	private static Image fillImage = null;
	private static String message;
	private static String responseBody;
	/**
	 * Text after "status=" in the last 200 reply; stays "" if none was parsed, and becomes "-1"
	 * when a failure message needs a code.
	 */
	private static String statusCode = "";
	public static boolean showMoreGames = false;
	public static Image moreGameImage;
	public static boolean showing = true;
	private static MIDlet midlet;
	private static boolean soundEnabled = false;
	private static Image backgroundImage;
	private static Image[] logoImages;
	private static Image gameLogo;
	private static Image soundAskImage;
	private static Image starImage;
	private static Image logo51;
	private static Image logo52;
	private static int layoutX;
	private static int layoutY;
	private static int layoutGap;
	private static int layoutOffsetA;
	private static int layoutOffsetB;
	/**
	 * Value stored in the seventh column of most animScript rows.
	 */
	private static int animStep = 40;
	/**
	 * Horizontal centres of the three animation columns. loadImages overwrites them for some
	 * screen heights; for example, height 240 gives 75, 160 and 245.
	 */
	public static int[] buttonX = new int[] { 35, 88, 140 };
	/**
	 * Vertical offsets added to y 100 for animation images. A pair whose kind is 0 or 1 with value
	 * frameOffsets[2] (5) also makes paintAnimation pause 500 ms.
	 */
	public static int[] frameOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
	public static int[] frameKinds = { -2, -2, -2, -2 };
	static {
		// Static initializers run in textual order, so these writes happen before animScript is
		// built and its rows copy 18, 15, -2 and 0 instead of the initial -2 values.
		frameKinds[0] = 18;
		frameKinds[1] = 15;
		frameKinds[2] = -2;
		frameKinds[3] = 0;
	}
	/**
	 * Each row is one painted frame made of three (kind, value) pairs, one per column. Kind -1
	 * draws nothing. Kind 5 draws a part image picked by value: 18 gives logo51, 15 gives
	 * logoImages[5], -2 gives logo52, and 0 draws nothing. Other kinds index logoImages, and the
	 * value shifts the image vertically.
	 */
	public static int[][] animScript = { 
			{ 2, frameOffsets[6], 0, frameOffsets[6], 1, frameOffsets[6], 500 },
			{ 2, frameOffsets[2], 0, frameOffsets[2], 1, frameOffsets[2], animStep },
			{ 2, frameOffsets[1], 0, frameOffsets[1], 1, frameOffsets[1], animStep },
			{ 2, frameOffsets[0], 0, frameOffsets[0], 1, frameOffsets[0], animStep, 2 },
			{ -1, frameKinds[0], -1, frameKinds[0], -1, frameKinds[0], animStep },
			{ -1, frameKinds[0], 5, frameKinds[0], -1, frameKinds[0], animStep },
			{ -1, frameKinds[0], 5, frameKinds[1], -1, frameKinds[0], animStep },
			{ -1, frameKinds[0], 5, frameKinds[2], -1, frameKinds[0], animStep },
			{ -1, frameKinds[0], 5, frameKinds[3], -1, frameKinds[0], animStep },
			{ -1, frameKinds[0], 5, frameKinds[0], -1, frameKinds[0], animStep },
			{ -1, frameKinds[0], 5, frameKinds[1], 5, frameKinds[0], animStep, 1 },
			{ -1, frameKinds[0], 5, frameKinds[2], 5, frameKinds[1], animStep },
			{ 5, frameKinds[0], 5, frameKinds[3], 5, frameKinds[2], animStep },
			{ 5, frameKinds[1], 5, frameKinds[0], 5, frameKinds[3], animStep },
			{ 5, frameKinds[2], 5, frameKinds[1], 5, frameKinds[0], animStep },
			{ 5, frameKinds[3], 5, frameKinds[2], 5, frameKinds[1], animStep },
			{ 5, frameKinds[0], 5, frameKinds[3], 5, frameKinds[2], animStep },
			{ 5, frameKinds[1], 5, frameKinds[0], 5, frameKinds[3], animStep },
			{ 5, frameKinds[2], 2, frameOffsets[0], 5, frameKinds[0], animStep },
			{ 5, frameKinds[3], 2, frameOffsets[1], 5, frameKinds[1], animStep },
			{ 5, frameKinds[0], 2, frameOffsets[2], 5, frameKinds[2], animStep },
			{ 5, frameKinds[1], 2, frameOffsets[3], 5, frameKinds[3], animStep },
			{ 5, frameKinds[2], 2, frameOffsets[4], 5, frameKinds[0], animStep },
			{ 5, frameKinds[3], 2, frameOffsets[5], 5, frameKinds[1], animStep },
			{ 3, frameOffsets[0], 2, frameOffsets[6], 5, frameKinds[2], animStep },
			{ 3, frameOffsets[1], 2, frameOffsets[6], 5, frameKinds[3], animStep },
			{ 3, frameOffsets[2], 2, frameOffsets[6], 5, frameKinds[0], animStep },
			{ 3, frameOffsets[3], 2, frameOffsets[6], 5, frameKinds[1], animStep },
			{ 3, frameOffsets[4], 2, frameOffsets[6], 5, frameKinds[2], animStep },
			{ 3, frameOffsets[5], 2, frameOffsets[6], 5, frameKinds[3], animStep },
			{ 4, frameOffsets[0], 2, frameOffsets[6], 3, frameOffsets[6], animStep },
			{ 4, frameOffsets[1], 2, frameOffsets[6], 3, frameOffsets[6], animStep },
			{ 4, frameOffsets[2], 2, frameOffsets[6], 3, frameOffsets[6], animStep },
			{ 4, frameOffsets[6], 2, frameOffsets[6], 3, frameOffsets[6], 1000 } };
	/**
	 * Index of the next animScript row; paintAnimation advances it once per call.
	 */
	private static int scriptStep = 0;
	private static Player soundPlayer = null;
	private static String recordStoreName;
	static {
		recordStoreName = "ACTIVE";
	}
	public static boolean animationDone;

	/**
	 * The config must be read inside initLayout before the businessFlag test below, because that
	 * flag decides whether the four splash images or the full image set are loaded.
	 */
	public ActivationCanvas(int canvasWidth, int canvasHeight) {
		screenWidth = canvasWidth;
		screenHeight = canvasHeight;
		initLayout();
		if (businessFlag == 0) {
			logoImages = new Image[4];
			for (int i = 0; i < logoImages.length; i++) {
				String path = "/bin/logo_" + i + ".png";
				logoImages[i] = loadImage(path);
			}
		} else {
			// Screens narrower than 176 px count as small and get the four-image splash set from
			// the sp folder.
			loadImages(canvasWidth < 176);
		}
	}

	/**
	 * With businessFlag 0 the frame count advances here, because paintSplash itself does not
	 * increment it.
	 */
	public static final void paintScene(Graphics graphics) {
		if (businessFlag == 0) {
			frameCounter++;
			paintSplash(graphics);
			return;
		}
		switch (phase) {
		case 0:
			paintLogo(graphics, screenWidth < 176);
			break;
		case 1:
			paintSoundPrompt(graphics);
			break;
		case 2:
			paintAnimation(graphics);
			break;
		}
	}

	/**
	 * For a 240 by 320 screen the panel is 220 by 300 at (10, 10), and the inner text area is 190
	 * by 250 at (25, 30). The text height minus 250 becomes scrollMax.
	 */
	public static final void paintMessagePanel(Graphics graphics) {
		fillBackground(graphics, 0x000000);
		// Either coordinate at zero counts as unset, so both are recentred from the panel size.
		if ((panelX == 0) || (panelY == 0)) {
			panelX = (screenWidth - panelWidth) / 2;
			panelY = (screenHeight - panelHeight) / 2;
		}
		if (panelRect == null) {
			panelRect = new int[4];
			panelRect[0] = panelX;
			panelRect[1] = panelY;
			panelRect[2] = panelWidth;
			panelRect[3] = panelHeight;
		}
		paintPanel(graphics, panelRect);
		if (innerRect == null) {
			innerRect = new int[4];
			innerRect[0] = panelRect[0] + 15;
			innerRect[1] = panelRect[1] + 20;
			innerRect[2] = panelRect[2] - 30;
			innerRect[3] = panelRect[3] - 50;
		}
		if (message != null) {
			// While busy, the text is centred horizontally; otherwise it is left aligned in the
			// inner area.
			int totalHeight = drawWrappedText(graphics, message, scrollOffset,
					innerRect, busy ? Graphics.HCENTER | Graphics.TOP : 0, 0xFFAF00);
			scrollMax = totalHeight - innerRect[3];
		}
		if (scrollMax > 0) {
			int sbWidth = 6;
			int sbGap = 3;
			int[] sbRect = new int[4];
			sbRect[0] = innerRect[0] + innerRect[2] + sbGap;
			sbRect[1] = innerRect[1] + 5;
			sbRect[2] = sbWidth;
			sbRect[3] = innerRect[3] - 15;
			drawScrollbar(graphics, sbRect);
		}
		// drawWrappedText left the clip on the inner area, so it is widened again before the
		// button labels are drawn at the panel's bottom corners.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		String[] buttons = getButtonLabels();
		// A null label, which happens when no state matches in getButtonLabels, skips drawing; an
		// empty string is drawn as nothing visible.
		if (buttons[0] != null) {
			drawOutlinedText(graphics, buttons[0], panelX + 5, panelHeight
					+ panelY - 5, Graphics.LEFT | Graphics.BOTTOM, 0xFFAF00, 0);
		}
		if (buttons[1] != null) {
			drawOutlinedText(graphics, buttons[1], panelX + panelWidth - 5,
					panelHeight + panelY - 5, Graphics.RIGHT | Graphics.BOTTOM, 0xFFAF00, 0);
		}
	}

	/**
	 * Draws a track, a thumb one quarter of the track high, and arrow triangles above and below
	 * it. It is only called when scrollMax is positive, so the division has a nonzero divisor.
	 */
	private static void drawScrollbar(Graphics graphics, int[] rect) {
		graphics.setColor(0xFFCF00);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
		// The thumb moves over the top three quarters of the track. With height 100, scrollMax 200
		// and offset -100, thumbTop is 100 * 75 / 200 = 37.
		int thumbTop = Math.abs(scrollOffset * (rect[3] * 3 / 4) / scrollMax);
		graphics.fillRect(rect[0], rect[1] + thumbTop, rect[2], rect[3] / 4);
		graphics.fillTriangle(rect[0], rect[1] - 1, rect[0] + rect[2] / 2,
				rect[1] - rect[2] - 1, rect[0] + rect[2], rect[1] - 1);
		graphics.fillTriangle(rect[0], rect[1] + rect[3] + 2, rect[0] + rect[2]
				/ 2, rect[1] + rect[3] + 2 + rect[2], rect[0] + rect[2], rect[1]
				+ rect[3] + 2);
	}

	public static final void handleKey() {
		int key = Math.abs(pendingKey);
		pendingKey = 0;
		if (key == 0) return;
		// Scrolling is tested before the busy check, so a long message can still be scrolled while
		// a request runs.
		if (scrollMax > 0 && scrollByKey(key)) return;
		int confirmKey = keySelect;
		int cancelKey = keyBack;
		// Swapping the keys here keeps each action under the button whose label getButtonLabels
		// shows for it.
		if (selectedIndex == 1) {
			confirmKey = keyBack;
			cancelKey = keySelect;
		}
		if (busy) {
			return;
		}
		// Steps of the purchase flow: the prompt leads to the confirmation; the confirmation leads
		// to the request or back to the prompt; a failed request offers a retry or the prompt; a
		// finished activation only accepts cancel to leave.
		if (buyDialogShown) {
			if (key == confirmKey) {
				scrollOffset = 0;
				confirmingBuy = true;
				message = buyConfirmText;
				buyDialogShown = false;
			} else if (key == cancelKey) {
				scrollOffset = 0;
				finished = true;
			}
		} else if (confirmingBuy) {
			if (key == confirmKey) {
				confirmingBuy = false;
				scrollOffset = 0;
				runActivation();
			} else if (key == cancelKey) {
				showBuyDialog();
			}
		} else if (!activationInProgress && !activated) {
			if (activationFailed) {
				if (key == confirmKey) {
					activationFailed = false;
					scrollOffset = 0;
					runActivation();
				} else if (key == cancelKey) {
					showBuyDialog();
				}
			}
		} else if (key == cancelKey) {
			scrollOffset = 0;
			finished = true;
		}
	}

	/**
	 * Both branches apply the same outcome rules: the request result, ORed with activated, sets
	 * activationInProgress; activationFailed is its negation; success stores purchased; failure
	 * shows buyFailText with the status code.
	 */
	private static void runActivation() {
		try {
			if (networkEnabled) {
				// The worker thread goes through the public accessors, so the painting thread
				// keeps running and shows the busy message while the request is in flight.
				new Thread() {
					public final void run() {
						ActivationCanvas.setBusy(true);
						ActivationCanvas.setMessage("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435!");
						ActivationCanvas.setActivationPending(ActivationCanvas.checkActivation());
						try {
							Thread.yield();
						} catch (Exception e) {
						}
						ActivationCanvas.setActivationPending(ActivationCanvas
								.isActivationPending()
								|| ActivationCanvas.isActivated());
						ActivationCanvas.setBusy(false);
						ActivationCanvas.setActivationFailed(!ActivationCanvas
								.isActivationPending());
						if (ActivationCanvas.isActivated()) {
							ActivationCanvas.setMessage((String) null);
							ActivationCanvas.setMessage(ActivationCanvas
									.getAlreadyBoughtText());
							ActivationCanvas.purchased = true;
							ActivationCanvas.saveActivation();
						} else if (ActivationCanvas.isActivationPending()) {
							ActivationCanvas.purchased = true;
							ActivationCanvas.saveActivation();
							ActivationCanvas.setMessage((String) null);
							ActivationCanvas.setMessage(ActivationCanvas
									.getBuySuccessText());
						} else {
							ActivationCanvas.setMessage((String) null);
							// A failure with no parsed status, such as a network exception or a
							// non-200 reply, is reported with code -1.
							if (ActivationCanvas.getStatusCode().equals("")) {
								ActivationCanvas.setStatusCode("-1");
							}
							StringBuffer statusMsg = new StringBuffer();
							statusMsg.append(ActivationCanvas.getBuyFailText());
							statusMsg.append("(" + "\u041a\u043e\u0434: ");
							statusMsg.append(ActivationCanvas.getStatusCode());
							statusMsg.append(")");
							ActivationCanvas.setMessage(statusMsg.toString());
						}
						ActivationCanvas.setBuyDialogShown(false);
					}
				}.start();
			} else {
				// Without a worker thread this blocks the caller for the whole request plus a
				// fixed 5 second sleep.
				busy = true;
				message = "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u0438\u0433\u0440\u044b...";
				activationInProgress = requestActivation();
				try {
					Thread.sleep(5000L);
				} catch (Exception e) {
				}
				activationInProgress = activationInProgress || activated;
				busy = false;
				activationFailed = !activationInProgress;
				if (activated) {
					message = null;
					message = alreadyBoughtText;
					purchased = true;
					writeRecord();
				} else if (activationInProgress) {
					purchased = true;
					writeRecord();
					message = null;
					message = buySuccessText;
				} else {
					message = null;
					if (statusCode.equals("")) {
						statusCode = "-1";
					}
					StringBuffer statusMsg = new StringBuffer();
					statusMsg.append(buyFailText);
					statusMsg.append("(" + "\u72b6\u6001\u7801" + ": ");
					statusMsg.append(statusCode);
					statusMsg.append(")");
					message = statusMsg.toString();
				}
				buyDialogShown = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Key codes 50 and 56 are the MIDP number keys 2 and 8. Both clamp: with scrollMax 25, presses
	 * of down go 0, -10, -20, then -25, because 20 >= 15 snaps to -scrollMax.
	 */
	private static boolean scrollByKey(int key) {
		if (key == 50 || key == keyUp) {
			scrollOffset = scrollOffset + 10 >= 0 ? 0 : scrollOffset + 10;
			return true;
		}
		if (key == 56 || key == keyDown) {
			scrollOffset = -scrollOffset >= (scrollMax - 10) ? -scrollMax
					: scrollOffset - 10;
			return true;
		}
		return false;
	}

	/**
	 * The key is cleared even when sound is off, so a press during the prompt is not seen later by
	 * another handler.
	 */
	public static final void handleSoundKey() {
		int key = Math.abs(pendingKey);
		pendingKey = 0;
		if (!soundEnabled || businessFlag == 0) {
			return;
		}
		// Select starts the sound and back skips it; both move on to the animation.
		if (phase == 1) {
			if (key == keySelect) {
				playSound();
				phase = 2;
			} else if (key == keyBack) {
				phase = 2;
			}
		}
	}

	/**
	 * Shift binds more loosely than minus, so "screenWidth - width >> 1" is (screenWidth - width)
	 * / 2; the game logo is centred in the top half of the screen.
	 */
	private static void paintLogo(Graphics graphics, boolean isSmallScreen) {
		frameCounter++;
		if (isSmallScreen) {
			paintSplash(graphics);
			return;
		}
		fillBackground(graphics, 0x000000);
		if (starCount == 0) {
			graphics.drawImage(gameLogo, screenWidth - gameLogo.getWidth() >> 1,
					(screenHeight / 2 - gameLogo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			int companyY = ((screenHeight / 2 - gameLogo.getHeight()) >> 1)
					+ gameLogo.getHeight() + (logoImages[2].getHeight() / 2);
			graphics.drawImage(logoImages[2], screenWidth / 2, companyY,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawImage(gameLogo, screenWidth - gameLogo.getWidth() >> 1,
					(screenHeight / 2 - gameLogo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(logoImages[2], layoutX, layoutY, Graphics.TOP | Graphics.LEFT);
			// Centres the stars vertically against logoImages[2], which is drawn at layoutX,
			// layoutY.
			int starY = layoutY + (logoImages[2].getHeight() - starImage.getHeight() >> 1);
			for (int i = 0; i < 5; i++) {
				// The star image holds two frames side by side. The first starCount stars use its
				// left half; for example, starCount 3 draws stars 0 to 2 from the left half and 3
				// to 4 from the right half.
				int sourceX = i >= starCount ? starImage.getWidth() >> 1 : 0;
				drawStar(layoutX + logoImages[2].getWidth() + layoutGap + i
						* (layoutGap + (starImage.getWidth() >> 1)), starY,
						sourceX, 0, graphics);
			}
		}
		// After the eleventh logo frame the sequence moves to the sound prompt.
		if (frameCounter > 10) {
			phase = 1;
		}
	}

	private static void drawStar(int x, int y, int sourceX, int sourceY,
			Graphics graphics) {
		// Clipping to half the image width and shifting the image left by sourceX shows only one
		// frame of the two-frame strip; the full-screen clip is restored afterwards.
		graphics.setClip(x, y, starImage.getWidth() >> 1, starImage.getHeight());
		graphics.drawImage(starImage, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void paintSplash(Graphics graphics) {
		// each logo gets 20 frames; a missing logo skips its slot
		if (frameCounter < 20) {
			// With businessFlag 0 the first two slots use a white background; otherwise they are
			// black. The last two are always white.
			fillBackground(graphics, businessFlag == 0 ? 0xffffff : 0);
			if (logoImages[0] != null) {
				graphics.drawImage(logoImages[0], screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// Adding 20 lets the next slot's test pass in the same call. For example, a null
				// logoImages[0] at frame 1 moves the count to 21, and logoImages[1] is drawn at
				// once.
				frameCounter += 20;
			}
		}
		if (frameCounter >= 20 && frameCounter < 40) {
			fillBackground(graphics, businessFlag == 0 ? 0xffffff : 0);
			if (logoImages[1] != null) {
				graphics.drawImage(logoImages[1], screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				frameCounter += 20;
			}
		}
		if (frameCounter >= 40 && frameCounter < 60) {
			fillBackground(graphics, 0xffffff);
			if (logoImages[2] != null) {
				graphics.drawImage(logoImages[2], screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				frameCounter += 20;
			}
		}
		if (frameCounter >= 60 && frameCounter < 80) {
			fillBackground(graphics, 0xffffff);
			if (logoImages[3] != null) {
				graphics.drawImage(logoImages[3], screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				frameCounter += 20;
			}
		}
		if (frameCounter >= 80) {
			// After 80 frames the images are dropped and finished is set, so logoImages is null
			// from then on.
			releaseImages();
			finished = true;
		}
	}

	private static void paintSoundPrompt(Graphics graphics) {
		// Without a player or prompt image the prompt is skipped and the animation starts on the
		// next paint.
		if (!soundEnabled || soundAskImage == null) {
			phase = 2;
		} else {
			// The logo stays visible under the prompt, which is anchored to the bottom-left
			// corner.
			paintLogo(graphics, screenWidth < 176);
			graphics.drawImage(soundAskImage, 0, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private static void fillBackground(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Each call draws the background, then one script row across the three columns. frameIndex1
	 * steps by 2 per column, so column i reads entries 2i and 2i+1.
	 */
	private static void paintAnimation(Graphics graphics) {
		graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		int frameIndex1 = 0;
		for (int i = 0; i < 3; i++) {
			try {
				if ((animScript[scriptStep][frameIndex1] == 0)
						|| (animScript[scriptStep][frameIndex1] == 1)) {
					// These sleeps run on the painting thread. Row 1 has kinds 0 and 1 each with
					// value 5, so that frame holds for 1 second in total.
					if (animScript[scriptStep][frameIndex1 + 1] == frameOffsets[2]) {
						Thread.sleep(500L);
					}
				}
			} catch (Exception e) {
			}
			if (animScript[scriptStep][frameIndex1] == -1) {
				frameIndex1 += 2;
			} else {
				int drawX = buttonX[i];
				// Kinds 3 and 4 also index logoImages, but they are drawn at the first and last
				// columns instead of column i.
				if (animScript[scriptStep][frameIndex1] == 3) {
					drawX = buttonX[0];
				} else if (animScript[scriptStep][frameIndex1] == 4) {
					drawX = buttonX[2];
				}
				if (animScript[scriptStep][frameIndex1] == 5) {
					// Part images in columns 1 and 2 are nudged one pixel left.
					int[] partOffsets = { 0, -1, -1 };
					if (animScript[scriptStep][frameIndex1 + 1] == frameKinds[0]) {
						graphics.drawImage(logo51, drawX + partOffsets[i],
								73 + layoutOffsetB, Graphics.TOP | Graphics.HCENTER);
					} else if (animScript[scriptStep][frameIndex1 + 1] == frameKinds[1]) {
						graphics.drawImage(
								logoImages[animScript[scriptStep][frameIndex1]],
								drawX, 100 + layoutOffsetA, Graphics.HCENTER | Graphics.VCENTER);
					} else if (animScript[scriptStep][frameIndex1 + 1] == frameKinds[2]) {
						graphics.drawImage(logo52, drawX + partOffsets[i],
								72 + layoutOffsetB, Graphics.TOP | Graphics.HCENTER);
					}
					frameIndex1 += 2;
				} else {
					graphics.drawImage(
							logoImages[animScript[scriptStep][frameIndex1]],
							drawX,
							100 + animScript[scriptStep][frameIndex1 + 1]
									+ layoutOffsetA, Graphics.HCENTER | Graphics.VCENTER);
					frameIndex1 += 2;
				}
			}
		}
		scriptStep++;
		// After the last row the images are released, and finished is set after a 1 second pause.
		if (scriptStep >= animScript.length) {
			releaseImages();
			try {
				Thread.sleep(1000L);
				finished = true;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A negative outlineColor skips the outline. Otherwise the text is drawn four times, one pixel
	 * off in each direction, then once in textColor on top. The previous colour is restored.
	 */
	private static final void drawOutlinedText(Graphics graphics, String text,
			int x, int y, int anchor, int textColor, int outlineColor) {
		int prevColor = graphics.getColor();
		if (outlineColor >= 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
		graphics.setColor(prevColor);
	}

	private static void paintPanel(Graphics graphics, int[] rect) {
		paintFrame(graphics, rect[0], rect[1], rect[2], rect[3]);
		graphics.setColor(0xA6A6A6);
		graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
	}

	private static void paintFrame(Graphics graphics, int x, int y, int width,
			int height) {
		// The colour carries alpha 0x85 and the tile is created with processAlpha true, so the
		// fill is semi-transparent over what was drawn before.
		fillTiledRect(graphics, x, y, width, height, 0x850B4C19);
		graphics.setColor(0x1B4C69);
		graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
		graphics.setColor(0x482038);
		graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
		graphics.setColor(0x482038);
		graphics.drawRoundRect(x + 5, y + 5, width - 10, height - 10, 2, 2);
		graphics.drawLine(x + 5, y + 12, width - 10, y + 12);
		graphics.drawLine(x + 5, y + 19, width * 2 / 3, y + 19);
		graphics.drawLine(x + 12, y + 5, x + 12, height - 10);
	}

	/**
	 * Tiles are drawn every 10 px under a clip on the rectangle, so a partial last tile is cut
	 * off. A width of 225 draws a tile at 220 that shows only 5 px.
	 */
	private static final void fillTiledRect(Graphics graphics, int x, int y,
			int width, int height, int argbColor) {
		int col = 0;
		int tileSize = 10;
		graphics.setClip(x, y, width, height);
		if (fillPixels[0] != argbColor) {
			fillImage = null;
			for (int i = fillPixels.length - 1; i >= 0; i--) {
				fillPixels[i] = argbColor;
			}
			fillImage = Image.createRGBImage(fillPixels, tileSize, tileSize, true);
		}
		for (int row = 0; row < height; row += tileSize) {
			for (col = 0; col < width; col += tileSize) {
				graphics.drawImage(fillImage, x + col, y + row, 0);
			}
			col = 0;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Measures one character at a time and draws each line as soon as it ends. Each line advances
	 * by font height plus 5, and offsetY shifts where lines are drawn but not the returned height.
	 * For a font 16 px high, three lines starting at y 30 return 93 - 30 = 63. With no line drawn
	 * the result is -area[1].
	 */
	private static int drawWrappedText(Graphics graphics, String text,
			int offsetY, int[] area, int textAnchor, int textColor) {
		int drawY = area[1];
		int lineMaxWidth = area[2];
		int currentLineWidth = 0;
		String lineText = null;
		int totalHeight = 0;
		int lineStart = 0;
		graphics.setClip(area[0], area[1], area[2], area[3]);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			currentLineWidth += graphics.getFont().stringWidth("" + ch);
			if (ch != '&' && ch != '|') {
				if (currentLineWidth > lineMaxWidth) {
					// the character that overflowed starts the next line
					i--;
					lineText = text.substring(lineStart, i + 1);
					currentLineWidth = 0;
					lineStart = i + 1;
				} else if (i == text.length() - 1) {
					lineText = text.substring(lineStart, i + 1);
					currentLineWidth = 0;
				}
			} else {
				// '&' and '|' force a line break; the line is drawn at once
				lineText = text.substring(lineStart, i);
				lineStart = i + 1;
				currentLineWidth = 0;
			}
			if (lineText != null) {
				// Only the x of the computed position is used; y comes from the running drawY.
				int[] pos = computeTextPos(area, textAnchor);
				graphics.setColor(textColor);
				graphics.drawString(lineText, pos[0], drawY + offsetY,
						textAnchor);
				drawY += graphics.getFont().getHeight() + 5;
				totalHeight = drawY;
				lineText = null;
			}
		}
		return totalHeight - area[1];
	}

	/**
	 * The anchor bits move x to the centre or right edge of the area, and BOTTOM moves y to its
	 * bottom.
	 */
	private static int[] computeTextPos(int[] area, int textAnchor) {
		int[] pos = new int[2];
		pos[0] = area[0];
		pos[1] = area[1];
		if ((textAnchor & Graphics.BOTTOM) != 0) {
			pos[1] += area[3];
		}
		if ((textAnchor & Graphics.HCENTER) != 0) {
			pos[0] += (area[2] >> 1);
		} else if ((textAnchor & Graphics.RIGHT) != 0) {
			pos[0] += area[2];
		}
		return pos;
	}

	/**
	 * States are checked in priority order: confirmation, busy, prompt, done, failed. Each
	 * two-label pair is mirrored when selectedIndex is 1.
	 */
	private static String[] getButtonLabels() {
		String[] labels = new String[2];
		if (confirmingBuy) {
			if (selectedIndex == 0) {
				labels[0] = "\u0414\u0430";
				labels[1] = "\u041d\u0430\u0437\u0430\u0434";
			} else {
				labels[0] = "\u041d\u0430\u0437\u0430\u0434";
				labels[1] = "\u0414\u0430";
			}
		} else if (busy) {
			labels[0] = "";
			labels[1] = "";
		} else if (buyDialogShown) {
			if (selectedIndex == 0) {
				labels[0] = "\u0414\u0430";
				labels[1] = "\u041d\u0430\u0437\u0430\u0434";
			} else {
				labels[0] = "\u041d\u0430\u0437\u0430\u0434";
				labels[1] = "\u0414\u0430";
			}
		} else if (activated || activationInProgress) {
			if (selectedIndex == 0) {
				labels[0] = "";
				labels[1] = "\u041d\u0430\u0437\u0430\u0434";
			} else {
				labels[0] = "\u041d\u0430\u0437\u0430\u0434";
				labels[1] = "";
			}
		} else if (activationFailed) {
			if (selectedIndex == 0) {
				labels[0] = "\u0420\u0435\u0441\u0442\u0430\u0440\u0442";
				labels[1] = "\u041d\u0430\u0437\u0430\u0434";
			} else {
				labels[0] = "\u041d\u0430\u0437\u0430\u0434";
				labels[1] = "\u0420\u0435\u0441\u0442\u0430\u0440\u0442";
			}
		}
		return labels;
	}

	/**
	 * Returns true only for a 200 reply whose hRet value is "0". A status of 1301 separately sets
	 * activated. Any exception, or a reply other than 200, returns false and leaves statusCode
	 * unchanged.
	 */
	private static boolean requestActivation() {
		boolean result = false;
		InputStream inputStream = null;
		HttpConnection httpConnection = null;
		try {
			httpConnection = (HttpConnection) Connector.open(activeUrl);
			Thread.yield();
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
			httpConnection.setRequestProperty("Content-Type", "text/xml");
			// The extra host header is sent only when the [USEAGENT] config line is "true".
			if (useAgentHeader) {
				httpConnection.setRequestProperty("X-Online-Host", "gateway.games.example");
			}
			httpConnection.setRequestProperty("accept",
					"application/vnd.oma.dd+xml, */*");
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == 200) {
				inputStream = httpConnection.openInputStream();
				responseBody = readStream(inputStream);
				inputStream.close();
				httpConnection.close();
				// Each value runs from its tag to the next carriage return. For a body holding
				// "status=1301\rhRet=0\r", statusCode becomes "1301" and ticket becomes "0".
				statusCode = extractValue(responseBody, "status=", "\r");
				activated = statusCode.equals("1301");
				String ticket = extractValue(responseBody, "hRet=", "\r");
				result = ticket.equals("0");
			}
		} catch (Exception e) {
			result = false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Returns the text between startTag and the first endTag after it, or "" when the tag is
	 * absent. For "x\rhRet=0\r" with tag "hRet=", startIndex lands on '0' and the result is "0".
	 */
	private static String extractValue(String text, String startTag,
			String endTag) {
		String value = "";
		int startIndex = 0;
		int endIndex = 0;
		startIndex = text.indexOf(startTag);
		if (startIndex > -1) {
			startIndex += startTag.length();
		}
		endIndex = text.indexOf(endTag, startIndex + 1);
		if (startIndex <= -1 || endIndex <= -1) {
			value = "";
		} else {
			value = text.substring(startIndex, endIndex);
		}
		return value;
	}

	/**
	 * Each byte becomes one char with no decoding, which is enough for the ASCII fields that
	 * extractValue looks for.
	 */
	private static String readStream(InputStream inputStream)
			throws IOException {
		StringBuffer buffer = new StringBuffer();
		int ch = 0;
		while ((ch = inputStream.read()) != -1) {
			buffer.append((char) ch);
		}
		return buffer.toString();
	}

	/**
	 * Returns whether the dialog is still showing; with no key pending it reports the current
	 * value unchanged.
	 */
	public static final boolean handleExitKey() {
		int key = Math.abs(pendingKey);
		pendingKey = 0;
		if (key == 0) {
			return showing;
		}
		// With businessFlag 0 it is a yes or no dialog: cancel sets finished and confirm closes
		// the dialog. With other values, select sets finished, and back either opens the
		// more-games page or closes the dialog.
		if (businessFlag == 0) {
			int confirmKey = keySelect;
			int cancelKey = keyBack;
			if (selectedIndex == 1) {
				confirmKey = keyBack;
				cancelKey = keySelect;
			}
			if (key == cancelKey) {
				finished = true;
			} else if (key == confirmKey) {
				showing = false;
			}
		} else if (!showMoreGames) {
			if (key == keySelect) {
				finished = true;
			} else if (key == keyBack) {
				if (hasMoreGames) {
					showMoreGames = true;
				} else {
					showing = false;
				}
			}
		} else if (key == keySelect) {
			openMoreGames();
		} else if (key == keyBack) {
			showing = false;
			moreGameImage = null;
		}
		return showing;
	}

	public static final void paintExitDialog(Graphics graphics) {
		if (!showing) {
			return;
		}
		fillBackground(graphics, 0x000000);
		if (businessFlag == 0) {
			drawOutlinedText(graphics, "\u0412\u044b\u0439\u0442\u0438?", screenWidth / 2,
					screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, 0);
			drawOutlinedText(graphics, selectedIndex == 1 ? "\u0414\u0430" : "\u041d\u0435\u0442",
					screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff, 0);
			drawOutlinedText(graphics, selectedIndex == 1 ? "\u041d\u0435\u0442" : "\u0414\u0430", 5,
					screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, 0);
		} else {
			// The image is loaded lazily. It is drawn only on the more-games page, but the load is
			// tried on each paint while it stays null.
			if (moreGameImage == null) {
				moreGameImage = loadImage("/bin/sp/moreGame.png");
			}
			String[] info = new String[3];
			graphics.setColor(0xffffff);
			if (showMoreGames) {
				graphics.drawImage(moreGameImage, screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				info[0] = "\u0411\u043e\u043b\u044c\u0448\u0435 \u0438\u0433\u0440";
				info[1] = "\u0421\u0430\u0439\u0442 \u0438\u0433\u0440\u044b";
				info[2] = "portal.games.example";
				// The three info lines are stacked downward from the screen centre, each
				// bottom-anchored one font height plus 1 px apart.
				for (int i = 0; i < info.length; i++) {
					graphics.drawString(info[i], screenWidth / 2,
							screenHeight / 2
									+ i
									* (graphics.getFont().getHeight() + 1), Graphics.HCENTER | Graphics.BOTTOM);
				}
				drawOutlinedText(graphics, "\u0414\u0430", 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM, 0,
						0xff0000);
				drawOutlinedText(graphics, "\u0412\u044b\u0445\u043e\u0434", screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM, 0,
						0xff00);
			} else {
				drawOutlinedText(graphics, "\u0412\u044b\u0439\u0442\u0438?", screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, 0, 0xffffff);
				drawOutlinedText(graphics, "\u0414\u0430", screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM, 0,
						0xff0000);
				drawOutlinedText(graphics, "\u041d\u0435\u0442", 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM, 0,
						0xff00);
			}
		}
	}

	/**
	 * Entry point of the purchase flow; it clears every result flag so getButtonLabels and
	 * handleKey start from the prompt step.
	 */
	public static final void showBuyDialog() {
		message = null;
		message = buyPromptText;
		buyDialogShown = true;
		scrollOffset = 0;
		confirmingBuy = false;
		activationInProgress = false;
		activated = false;
		activationFailed = false;
	}

	/**
	 * Instance method that writes static fields, so the values apply to every use of the class.
	 */
	public final void setup(boolean hasMore, boolean threaded, boolean network,
			MIDlet midl) {
		hasMoreGames = hasMore;
		networkEnabled = network;
		useThreadedLaunch = threaded;
		midlet = midl;
	}

	public static final void setKeyCodes(int up, int down, int select, int back) {
		keyUp = up;
		keyDown = down;
		keySelect = select;
		keyBack = back;
	}

	private static void loadImages(boolean isSmallScreen) {
		try {
			// The player is created first so soundEnabled is known before the prompt image is
			// tried.
			soundEnabled = createSound();
			if (isSmallScreen) {
				logoImages = new Image[4];
				for (int i = 0; i < logoImages.length; i++) {
					String path = "/bin/sp/logo_" + i + ".png";
					logoImages[i] = loadImage(path);
				}
			} else {
				logoImages = new Image[6];
				gameLogo = loadImage("/bin/sp/gamelogo.png");
				starImage = loadImage("/bin/sp/star.png");
				soundAskImage = loadImage("/bin/sp/soundAsk.png");
				// A missing prompt image also sets soundEnabled; paintSoundPrompt still skips the
				// prompt in that case because it tests the image for null.
				soundEnabled = soundEnabled || soundAskImage == null;
				for (int i = 0; i < logoImages.length; i++) {
					String path = "/bin/sp/logo" + i + ".png";
					logoImages[i] = loadImage(path);
				}
				backgroundImage = loadImage("/bin/sp/bg.png");
				logo51 = loadImage("/bin/sp/logo51.png");
				logo52 = loadImage("/bin/sp/logo52.png");
				// Column centres and vertical offsets are tuned per screen height. Height 208
				// applies only when the width is also 208, and unlisted heights keep the defaults.
				switch (screenHeight) {
				case 208:
					if (screenWidth == 208) {
						buttonX[0] = 40;
						buttonX[1] = 102;
						buttonX[2] = 165;
					}
					break;
				case 240:
					buttonX[0] = 75;
					buttonX[1] = 160;
					buttonX[2] = 245;
					layoutOffsetA = 20;
					break;
				case 320:
				case 308:
				case 307:
				case 310:
				case 309:
					buttonX[0] = 49;
					buttonX[1] = 120;
					buttonX[2] = 190;
					layoutOffsetA = 58;
					layoutOffsetB = 38;
					break;
				case 360:
					buttonX[0] = 110;
					buttonX[1] = 180;
					buttonX[2] = 250;
					layoutOffsetA = 88;
					layoutOffsetB = 88;
					break;
				default:
					break;
				}
				layoutX = (screenWidth - 5 * (layoutGap + (starImage.getWidth() / 2))
						- logoImages[2].getWidth() - layoutGap) >> 1;
				layoutY = screenHeight >> 1;
				layoutGap = 2;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Returns null when the resource is missing or cannot be decoded; paintSplash treats a null
	 * image as a skipped slot.
	 */
	private static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Returns true only if a player could be created from the bundled WAV resource.
	 */
	private static boolean createSound() {
		try {
			soundPlayer = Manager.createPlayer(
					"".getClass().getResourceAsStream("/bin/sp/logo_soud.wav"),
					"audio/wav");
		} catch (Exception e) {
		}
		return soundPlayer != null;
	}

	private static void playSound() {
		if (!soundEnabled) {
			return;
		}
		try {
			// 400 is Player.STARTED, so a player that is already running is not started again.
			if (soundPlayer == null || soundPlayer.getState() == 400) {
				return;
			}
			soundPlayer.setLoopCount(1);
			soundPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops all sequence images and the player. Paths that still index logoImages cannot run after
	 * this.
	 */
	private static void releaseImages() {
		gameLogo = null;
		soundAskImage = null;
		starImage = null;
		backgroundImage = null;
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		logoImages = null;
		logo51 = null;
		logo52 = null;
		soundPlayer = null;
	}

	/**
	 * Panel size is the screen minus 10 px on each side; the config must be read before
	 * businessFlag decides whether the saved purchase is restored.
	 */
	private void initLayout() {
		panelWidth = screenWidth - 20;
		panelHeight = screenHeight - 20;
		readConfig();
		if (businessFlag == 2) {
			readRecord();
		}
	}

	private void readConfig() {
		Vector lines = new Vector();
		InputStream inputStream = "/bin/active.bin".getClass()
				.getResourceAsStream("/bin/active.bin");
		DataInputStream dataStream;
		String encoding;
		String content = null;
		try {
			dataStream = new DataInputStream(inputStream);
			byte[] buffer = null;
			int bufPos = 0;
			int bufLen = 128;
			byte[] receipt = new byte[3];
			// The first three bytes are read as a byte-order mark to choose the charset used when
			// decoding each line.
			dataStream.read(receipt);
			if ((receipt[0] == (byte) 0xFF) && (receipt[1] == (byte) 0xFE)) {
				encoding = "UICODE";
			} else if ((receipt[0] == (byte) 0xFE)
					&& (receipt[1] == (byte) 0xFF)) {
				encoding = "UICODE";
			} else if ((receipt[0] == (byte) 0xEF)
					&& (receipt[1] == (byte) 0xBB)
					&& (receipt[2] == (byte) 0xBF)) {
				encoding = "UTF-8";
			} else {
				encoding = "US-ASCII";
			}
			buffer = new byte[bufLen];
			int b = 0;
			// Lines end at CR LF. Bytes collect in a 128-byte buffer, and a full buffer is decoded
			// and appended so longer lines still work. Text after the last CR LF is not added as a
			// line.
			while ((b = dataStream.read()) != -1) {
				if ((13 == b) && (dataStream.read() == 10)) {
					if (content == null) {
						content = new String();
					}
					content = content + new String(buffer, 0, bufPos, encoding);
					lines.addElement(content);
					content = null;
					bufPos = 0;
				} else {
					buffer[bufPos++] = (byte) b;
					if (bufPos == bufLen) {
						if (content == null) {
							content = new String();
						}
						content = content
								+ new String(buffer, 0, bufLen, encoding);
						bufPos = 0;
					}
				}
			}
		} catch (IOException e) {
		}
		// Each tag line is followed by its value line, which the ++i reads and skips. A tag on the
		// last line would index past the end. Numeric tags must hold decimal integers, or parseInt
		// throws out of the constructor.
		for (byte i = 0; i < lines.size(); i = (byte) (i + 1)) {
			String line = (String) lines.elementAt(i);
			if (line.indexOf("[GAMENAME]") >= 0) {
				gameName = (String) lines.elementAt(++i);
			} else if (line.indexOf("[VENDOR]") >= 0) {
				vendor = (String) lines.elementAt(++i);
			} else if (line.indexOf("[PRICE]") >= 0) {
				price = (String) lines.elementAt(++i);
			} else if (line.indexOf("[BUYOK]") >= 0) {
				buySuccessText = (String) lines.elementAt(++i);
			} else if (line.indexOf("[HADBUY]") >= 0) {
				alreadyBoughtText = (String) lines.elementAt(++i);
			} else if (line.indexOf("[BUYFAIL]") >= 0) {
				buyFailText = (String) lines.elementAt(++i);
			} else if (line.indexOf("[MOREURL]") >= 0) {
				moreUrl = (String) lines.elementAt(++i);
			} else if (line.indexOf("[ACTIVEURL]") >= 0) {
				activeUrl = (String) lines.elementAt(++i);
			} else if (line.indexOf("[USEAGENT]") >= 0) {
				String flag = (String) lines.elementAt(++i);
				useAgentHeader = flag.equals("true");
			} else if (line.indexOf("[BUSINESSFLAG]") >= 0) {
				businessFlag = Integer.parseInt((String) lines
						.elementAt(++i));
			} else if (line.indexOf("[STAR]") >= 0) {
				starCount = Integer.parseInt((String) lines
						.elementAt(++i));
			}
		}
		// The '|' characters in these texts are line breaks for drawWrappedText. A config tag that
		// was not found leaves its field null, and it is appended as "null".
		buyPromptText = new StringBuffer().append("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b:").append(gameName)
				.append("| \u041f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440:").append(vendor).append("| \u0422\u0430\u0440\u0438\u0444 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f:")
				.append(price).append("\u042e\u0430\u043d\u044c")
				.append(" | \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u043a\u043d\u043e\u043f\u043a\u0443 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u0434\u043b\u044f \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u043e\u043a\u0443\u043f\u043a\u0438. \u041f\u043e\u0441\u043b\u0435 \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u0438, \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0433\u043e \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f, \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0445 \u0441\u0435\u0442\u0435\u0439, \u0435\u0441\u043b\u0438 \u0432\u044b \u043a\u043e\u0433\u0434\u0430-\u043b\u0438\u0431\u043e \u044d\u0442\u0430 \u0438\u0433\u0440\u0430 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u0438 \u043d\u0435 \u043f\u0440\u044f\u0436\u043a\u0438")
				.toString();
		buyConfirmText = new StringBuffer().append("\u0423\u0432\u0430\u0436\u0430\u0435\u043c\u044b\u0439 \u043a\u043b\u0438\u0435\u043d\u0442, \u0432\u044b \u0441\u043e\u0431\u0438\u0440\u0430\u0435\u0442\u0435\u0441\u044c \u043a\u0443\u043f\u0438\u0442\u044c: |").append("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b:")
				.append(gameName).append("| \u041f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440:").append(vendor).append("| \u0422\u0430\u0440\u0438\u0444 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f:")
				.append(price).append("\u042e\u0430\u043d\u044c").append(" | \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c\" \u0434\u043b\u044f \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u043e\u043a\u0443\u043f\u043a\u0438. China Mobile |")
				.toString();
	}

	/**
	 * Record ID 1 holds the flag. When the store does not exist, it is created and seeded with a
	 * one-byte record, which RMS gives ID 1, so the setRecord call below has a target.
	 */
	private static void writeRecord() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore(recordStoreName, true);
				byte[] data = { 0 };
				recordStore.addRecord(data, 0, data.length);
			} catch (Exception e) {
			}
		}
		try {
			ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(arrayOutput);
			try {
				dataOutput.writeBoolean(purchased);
			} catch (Exception e) {
			}
			dataOutput.close();
			byte[] data = arrayOutput.toByteArray();
			// If the store could not be opened or created, recordStore is null here, and the
			// exception is caught and printed below.
			recordStore.setRecord(1, data, 0, data.length);
			recordStore.closeRecordStore();
			arrayOutput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing store means no purchase was saved. A store without a readable record 1 leaves
	 * purchased at its current value.
	 */
	public final void readRecord() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		if (recordStore == null) {
			purchased = false;
			return;
		}
		try {
			byte[] data = recordStore.getRecord(1);
			DataInputStream dataInput = new DataInputStream(
					new ByteArrayInputStream(data));
			purchased = dataInput.readBoolean();
			dataInput.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			return;
		}
	}

	public static final void openMoreGames() {
		launchUrl(useThreadedLaunch);
	}
	
	/**
	 * The threaded path asks the platform to open moreUrl, waits 3 seconds, then ends the MIDlet.
	 * The in-place path hides the dialog and keeps the MIDlet running.
	 */
	private static void launchUrl(boolean useThread) {
		if (useThread) {
			new Thread() {
				public final void run() {
					try {
						String url = ActivationCanvas.getMoreUrl();
						ActivationCanvas.getMidlet().platformRequest(url);
						Thread.sleep(3000L);
						ActivationCanvas.getMidlet().notifyDestroyed();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			moreGameImage = null;
			showing = false;
			try {
				midlet.platformRequest(moreUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each accessor below reads or writes one static field and returns the value written, which
	 * lets the anonymous worker threads update state through public calls.
	 */
	public static final void setPendingKey(int key) {
		pendingKey = key;
	}

	public static final boolean setBusy(boolean flag) {
		return busy = flag;
	}

	public static final String setMessage(String text) {
		return message = text;
	}

	public static final boolean setActivationPending(boolean flag) {
		return activationInProgress = flag;
	}

	/**
	 * Runs the blocking HTTP request; it is called from the worker thread in runActivation.
	 */
	public static final boolean checkActivation() {
		return requestActivation();
	}

	public static final boolean isActivationPending() {
		return activationInProgress;
	}

	public static final boolean isActivated() {
		return activated;
	}

	public static final boolean setActivationFailed(boolean flag) {
		return activationFailed = flag;
	}

	public static final String getAlreadyBoughtText() {
		return alreadyBoughtText;
	}

	/**
	 * Persists the current purchased value; callers set purchased before calling it.
	 */
	public static final void saveActivation() {
		writeRecord();
	}

	public static final String getBuySuccessText() {
		return buySuccessText;
	}

	public static final String getStatusCode() {
		return statusCode;
	}

	public static final String setStatusCode(String code) {
		return statusCode = code;
	}

	public static final String getBuyFailText() {
		return buyFailText;
	}

	public static final boolean setBuyDialogShown(boolean flag) {
		return buyDialogShown = flag;
	}

	public static final String getMoreUrl() {
		return moreUrl;
	}

	public static final MIDlet getMidlet() {
		return midlet;
	}
}
