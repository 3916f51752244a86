/*
 * Full-screen map view of a navigator. Each frame draws the map layer, an optional bottom info
 * panel and a header strip into the canvas's offscreen graphics, then asks for a repaint. onPoint
 * takes each location fix and updates the course and speed; through updateBearing it also updates
 * the arrow heading, distance and ETA toward the selected target, then refreshes. refresh marks a
 * full frame as pending, and repaintIfShown renders it only while the screen is shown, with
 * renderFrame's painting flag blocking nested renders. Holding '#' toggles a key lock that removes
 * the commands and ignores other keys.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends NavigationCanvas implements PointListener {

	/**
	 * Three lines of small text plus two pixels; the info panel covers this much of the bottom of
	 * the screen.
	 */
	private int bottomBarHeight = 0;
	
	/**
	 * Waypoint that the arrow, distance and ETA refer to; view mode 2 needs it to be non-null.
	 */
	private Waypoint target = null;
	
	private double distance = 0;
	
	/**
	 * Set by updateBearing; null hides the ETA line.
	 */
	private String etaText = null;
	
	private String courseText = null;
	
	private float speed = 0;
	
	/**
	 * Set by onPoint and used to decide whether the speed and ETA lines are drawn.
	 */
	private boolean hasFix = false;
	
	private NavigatorApp navigator = null;
	
	private MainMenu menu = null;
	
	private MapLayer map = null;
	
	private HeadingArrow arrow = null;
	
	private StatusBar header = null;
	
	/**
	 * 1 shows course and speed in the info panel; 2 shows the arrow and the target's name,
	 * distance and ETA.
	 */
	private int viewMode = 1;
		
	private boolean infoVisible = true;
		
	/**
	 * False moves the map's centre pixel near the bottom; this is honoured only while rotation is
	 * locked.
	 */
	private boolean centered = true;
	
	public boolean showLandmarks = false;
	
	private UnitFormatter formatter = new UnitFormatter();
	
	private Image logo = null;
	
	private Graphics offscreen = getGraphics();
	
	/**
	 * Draws translucent fills and outlined text onto offscreen, using the display's number of
	 * alpha levels.
	 */
	private OutlinePainter buffer = OutlinePainter.create(offscreen, DisplayManager.getDisplay().numAlphaLevels());
	
	/**
	 * True while renderFrame draws. repaintIfShown then does nothing, and a nested renderFrame
	 * call only records that a frame is pending.
	 */
	private boolean painting = false;
	
	/**
	 * Set by refresh to ask for a full frame; while false, repaintIfShown redraws only the header.
	 */
	private boolean repaintPending = false;

	private boolean keyLocked = false;
	
	/**
	 * True from the first press of '#' until its release, so repeated press events keep the first
	 * press time.
	 */
	private boolean hashHeld = false;
	
	private long hashPressTime = 0;
	
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	private final Command exitCommand = DisplayManager.exitCommand;
	
	private final Command navigateCommand = new Command("Navigate", Command.SCREEN, 1);
	
	private final Command routeCommand = new Command("Route", Command.SCREEN, 2);

	public MapScreen() {
		navigator = NavigatorApp.getInstance();
		
		// For example, a 14-pixel small font gives a 44-pixel bar.
		bottomBarHeight = 3 * smallFont.getHeight() + 2;
		
		map = new MapLayer(getWidth(), getHeight());
		map.customMarker = true;
		map.showMarker = true;
		
		// The arrow leaves six pixels spare in the bar's square: a 44-pixel bar gives a 38-pixel
		// arrow.
		arrow = new HeadingArrow(bottomBarHeight - 6, true);
		
		header = new StatusBar(getWidth());
		
		menu = new MainMenu();
		menu.setCommandListener(this);
		
		updateCommands();
		
		// If loading fails, logo stays null and drawMapLayer skips it.
		try {
			logo = Image.createImage("/zm.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// register to update on record changes
		Listener listener = new Listener() {
			
			public final void onChange() { 
				map.refresh();
				MapScreen.this.refresh();
			}
		};
		RecordIndex.getInstance().addListener(listener);
		
		// Runs last because recentring reads map and header.height, which are set above.
		setInfoVisible(true);
	}
	
	public final void sizeChanged(int width, int height) {
		// The graphics are fetched again after a resize and handed to the buffer, so both keep
		// drawing on the same target.
		buffer.graphics = offscreen = getGraphics();
		map.setSize(width, height);
		header.width = width;
		// setSize resets the view height, so the info panel's share is taken off again
		setInfoVisible(infoVisible);
		refresh();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// While locked, every command is ignored.
		if (keyLocked) return;
		
		if (command == DisplayManager.exitCommand) {
			NavigatorApp.resetDisplay();
		} else if (command == navigateCommand) {
			Displayable compass = new NavigationScreen();
			menu.show(compass);
			// The navigation screen's commands come back here, so its back command reaches the
			// final branch.
			compass.setCommandListener(this);
		} else if (command == routeCommand) {
			RouteEditor routeForm = new RouteEditor(navigator.route, true);
			routeForm.setCommandListener(this);
			DisplayManager.show(routeForm);
		} else {
			// Any other command, such as one from the navigation or route screens, returns here
			// and re-registers for fixes. This undoes the setListener(null) done when FIRE opens
			// the menu.
			DisplayManager.show(this);
			navigator.setListener(this);
		}
	}
	
	private void updateCommands() {
		// The back command is always removed. Navigate is offered only with a selected landmark,
		// and Route only with a route.
		this.removeCommand(super.backCommand);
		
		if (keyLocked) {
			this.removeCommand(exitCommand);
			this.removeCommand(navigateCommand);
			this.removeCommand(routeCommand);
		} else {
			// add exit command
			this.addCommand(exitCommand);
			
			// add navigate command
			if (navigator.landmark != null) {
				this.addCommand(navigateCommand);
			} else {
				this.removeCommand(navigateCommand);
			}
			
			// add route command
			if (navigator.route != null) {
				this.addCommand(routeCommand);
			} else {	
				this.removeCommand(routeCommand);
			}
		}
	}
	
	private void showKeyLockAlert() {
		Alert alert = new Alert("Keyborad lock", null, null, AlertType.INFO);
		if (!keyLocked) {
			alert.setString("Hold '#' to lock.");
		} else {
			alert.setString("Hold '#' to unlock.");
		}
		alert.setTimeout(1000);
		DisplayManager.showAlert(alert, this);
	}
	
    public final void keyReleased(int keyCode) {
    	switch (keyCode) {
		case KEY_POUND: {
			hashHeld = false;
			
			// For example, pressed at 1000 ms and released at 1700 ms is held for 700 > 650, so
			// the lock toggles; a shorter press shows the alert instead.
			long heldFor = System.currentTimeMillis() - hashPressTime;		
			if (heldFor > 650) {
				keyLocked = !keyLocked;
				updateCommands();
				// The header's lock icon follows the lock state.
				header.iconVisible = keyLocked;
				repaintIfShown();
				updateCommands();
				
				// flash the lights off in case the keylock was activated 
				if (keyLocked) {
					DisplayManager.getDisplay().flashBacklight(0);
				} else {
					break;
				}
			} else {
				showKeyLockAlert();
			}
			break;
		}
		default:
			break;
		}
    }
    
    public final void keyRepeated(int keyCode) {
    }
	
	public final void keyPressed(int keyCode) {
		// key lock controlled by # key
		switch (keyCode) {
		case KEY_POUND: {
			// '#' only records the press time here; the lock changes on release in keyReleased.
			if (!hashHeld) {
				hashPressTime = System.currentTimeMillis();
			}
			hashHeld = true;
			return;
		}
		default: {
			// While locked, only FIRE gets a response, and that response is the alert.
			if (keyLocked) {
				switch (getGameAction(keyCode)) {
				case FIRE: {
					showKeyLockAlert();
					break;
				}
				default:
					break;
				}
				return;
			}
			break;
		}
		}

		// only handled when keys not locked
		switch (keyCode) {
		// Each digit and star toggle repaints and returns before game actions are checked, so a
		// key that maps to both acts only as the digit.
		case KEY_NUM1:
			setMapShown(!isMapShown());
            refresh();
            return;
        case KEY_NUM7:
        	setRotating(!isRotating());
            refresh();
            return;
        case KEY_NUM9:
        	set3D(!is3D());
            refresh();
            return;
        case KEY_NUM0:
        	setInfoVisible(!infoVisible);
        	refresh();
        	return;
        case KEY_STAR: {
        	updateMapCenter(!centered);
        	refresh();
        	return;
        }
		default:
            break;
        }
		
		switch (getGameAction(keyCode)) {
        case LEFT:
        	setViewMode(viewMode - 1);
        	break;
        case RIGHT:
        	setViewMode(viewMode + 1);
        	break;
        case UP:
        	map.zoomIn();
        	refresh();
        	break;
        case DOWN:
        	map.zoomOut();
        	refresh();
        	break;
        case FIRE:
            DisplayManager.show(menu);
            // Fix updates are detached while the menu is up; commandAction's final branch attaches
            // them again.
            navigator.setListener(null);
            break;
        default:
            break;
        }
	}
	
	private void setViewMode(int mode) {
		// Modes change only while the panel is visible, and they wrap around. From mode 1, LEFT
		// gives 0, which becomes 2, and then becomes 1 again if there is no target.
		if (infoVisible) {
			if (mode < 1) {
				mode = 2;
			}
			if (mode > 2) {
				mode = 1;
			}
			if (mode == 2 && target == null) {
				mode = 1;
			}
			viewMode = mode;
		}
		updateCommands();
		refresh();
	}
	
	private void setInfoVisible(boolean flag) {
		infoVisible = flag;
		// The map's usable height drops by the bar height while the panel shows.
		map.viewHeight = (flag ? getHeight() - bottomBarHeight : getHeight());
		// The non-centred position depends on infoVisible, so the map is recentred.
		updateMapCenter(centered);
	}
	
	/**
	 * Without rotation lock the view is always centred, whatever is requested. Centred y is the
	 * middle of the area below the header: height 320 with a 20-pixel header gives 170. Otherwise
	 * the position sits two arrow sizes above the bottom bar or screen edge.
	 */
	private void updateMapCenter(boolean flag) {
		// in case map is not rotating center the view
		if (!map.rotationLocked) {
			flag = true;
		}
		centered = flag;
		if (flag) {
			map.setCenterPixel(getWidth() / 2, (getHeight() + header.height) / 2);
		} else {
			map.setCenterPixel(getWidth() / 2, 
					(infoVisible ? getHeight() - bottomBarHeight : getHeight()) - map.arrowSize() * 2);
		}
	}
	
	/**
	 * Sets the targets to display on the map.
	 */
	public final void setTargets(Waypoint[] waypoints) {
		map.setTargets(waypoints);
	}
	
	/**
	 * Selects a target to be navigated to.
	 */
	public final void selectRoute(Waypoint[] waypoints, int index) {
		// index must be a valid index into waypoints.
		if (waypoints != null) {
			target = waypoints[index];
			setViewMode(2);
		} else {
			target = null;
			setViewMode(1);
		}
		// Passing null waypoints clears the map's targets as well.
		map.setTargets(waypoints, index);
		// With no current fix, updateBearing leaves distance and ETA as they were.
		updateBearing(navigator.getFix());
		updateCommands();
	}
	
	public final void setTarget(Waypoint waypoint) {
		target = waypoint;
		map.setTarget(waypoint);
		updateBearing(navigator.getFix());
		// setViewMode ignores changes while the panel is hidden, so the panel is shown first for
		// mode 2 to take effect.
		if (waypoint != null) {
			setInfoVisible(true);
		}
		setViewMode(waypoint != null ? 2 : 1);
		updateCommands();
	}
	
	public final void setTrack(Track record) {
		// Points are copied into an array of record.pointCount entries; entries beyond the
		// enumerated points stay null. An empty enumeration or a null record clears the route, and
		// an IOException leaves the route as it was.
		if (record != null) {
			try {
				Enumeration enumeration = TrackStoreBase.getInstance().getPoints(record);
				TrackPoint[] points = new TrackPoint[record.pointCount];
				if (enumeration != null && enumeration.hasMoreElements()) {
					int i = 0;
					while (enumeration.hasMoreElements()) {
						points[i] = (TrackPoint) enumeration.nextElement();
						i++;
					}
					map.setRoute(points);
				} else {
					map.setRoute(null);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} else {
			map.setRoute(null);
		}
	}
	
	public final int getReductionLevel() {
		return map.threshold;
	}
	
	public final void setReductionLevel(int threshold) {
		map.setThreshold(threshold);
	}
	
	public final boolean isMapShown() {
		return map.visible;
	}
	
	public final boolean is3D() {
		return map.perspective;
	}

	public final void setMapShown(boolean shown) {
		map.visible = shown;
	}

	public final void set3D(boolean enabled) {
		// Perspective can be turned on only while rotation is locked; requesting it otherwise sets
		// it off.
		map.setPerspective(enabled && !isRotating() ? false : enabled);
	}
	
	public final boolean isRotating() {
		return map.rotationLocked;
	}
	
	public final void setRotating(boolean rotating) {
		map.setRotationLocked(rotating);
		// Leaving rotation lock clears perspective, and the recentre below forces centring.
		if (!isRotating()) {
			this.set3D(false);
		}
		updateMapCenter(centered);
	}
	
	public final float getZoomLevel() {
		return map.zoomLevel;
	}
	
	public final void setZoomLevel(float zoomLevel) {
		map.setZoomLevel(zoomLevel);
	}

	public final void markSelectedLandmark() {
		Waypoint waypoint = navigator.landmark;
		// With no selected landmark, nothing changes.
		if (waypoint != null) {
			Coordinate c = waypoint.position;
			Landmark marker = new Landmark(waypoint.name, c.latitude, c.longitude, 0);
			map.setMarkerSelected(marker);
		}
	}
	
	public final void setUnitSystem(int unitSystem) {
		// The map and the panel text share one unit system.
		map.units = unitSystem;
		formatter.unitSystem = unitSystem;
		refresh();
	}
	
	/**
	 * Synchronized on this like renderFrame, so a system paint cannot run while a frame is half
	 * drawn.
	 */
	public final synchronized void paint(Graphics g) {
		super.paint(g);
	}
	
	private synchronized void renderFrame() {
		if (painting) {
			repaintPending = true;
			return;
		}

		// Holding map's monitor makes any code that synchronizes on map wait until the frame is
		// drawn.
		synchronized (map) {
			repaintPending = false;
			painting = true;
			try {
				// Later layers draw on top, so the panel covers the map and the header goes last.
				drawMapLayer();
				drawInfoPanel();
				drawHeader();
			} catch (Throwable t) {
				// On any error, the class and message are logged and drawn in red at mid-height,
				// so the failure shows on screen.
				Log.getInstance().log(t.getClass().getName() + '\n' + t.getMessage()); 	
                t.printStackTrace();
                offscreen.setColor(0xFF0000);
                offscreen.drawString(t.getClass().getName() + '\n' + t.getMessage(), 0, getHeight() / 2, 0);
            } finally {
            	// Runs even after a failure; otherwise painting would stay true and block every
            	// later frame.
            	repaint();
            	painting = false;
            }
		}
	}
	
	private void drawMapLayer() {
		// The map marker follows whether the trail setting is enabled.
		map.showMarker = navigator.getTrailSettings().enabled;
		map.paintMap(offscreen);
		if (logo != null) {
			offscreen.drawImage(logo, getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
		}
	}
	
	private void drawInfoPanel() {
		if (infoVisible) {
			offscreen.setFont(smallFont);
			
			// draw the bottom text area
			int barHeight = bottomBarHeight;
			offscreen.setColor(ColorTheme.getBackgroundColor());
			// Alpha 0x80 makes the background fill about half transparent, so the map shows
			// through the panel.
			buffer.setColor(0x80000000 | offscreen.getColor());
			buffer.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);
			
			offscreen.setColor(ColorTheme.getHighlightColor());		
			offscreen.drawLine(0, getHeight() - barHeight, getWidth(), getHeight() - barHeight);
			
			if (navigator.getFix() == null) {
				offscreen.drawString("Unknown location", getWidth() / 2, getHeight() - barHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
			}

			// Mode 2 without a target draws neither the arrow nor the text.
			if (viewMode == 2 && target != null) {	
				drawCompass();
				drawRouteInfo();
			} else if (viewMode == 1) {
				drawCourseAndSpeed();
			}
		}
	}
	
	private void refresh() {
		// Marking the frame pending makes repaintIfShown render everything rather than only the
		// header.
		repaintPending = true;
		repaintIfShown();
	}
	
	public final void setRenderImmediate(final boolean flag) {
		// True renders at once even if the screen is not shown; false renders only if shown and
		// something is pending.
		if (flag) {
			renderFrame();
		} else {
			repaintIfShown();
		}
	}
		
	private void repaintIfShown() {
		if (!painting && isShown()) {
			if (repaintPending) {
				renderFrame();
			} else {	
				// The cheap path redraws and repaints only the header strip, for example after the
				// lock icon changes.
				drawHeader();
				repaint(0, 0, getWidth(), header.height);
			}
		}
	}
	
	private void drawHeader() {
		header.applyTheme(ColorTheme.getHighlightColor(), ColorTheme.getBackgroundColor());
		header.paint(offscreen, 0, 0);
		offscreen.drawLine(0, header.height, getWidth(), header.height);
	}
		
	private void drawCompass() {
		int barHeight = bottomBarHeight;
		int y = getHeight() - barHeight + 2;
		
		int boxSize = barHeight;
		int arrowSize = arrow.size;
		// With a 44-pixel box and a 38-pixel arrow, the offset is 3 on each axis.
		int xoffs = (boxSize - arrowSize) / 2;
		int yoffs = (boxSize - arrowSize) / 2;
		
		int[] xpos = new int[] { 0, 1, 1, 1, 0, -1, -1, -1 };
		
		// A filled arrow when the source state is 1, an outline otherwise.
		arrow.filled = navigator.getSourceState() == 1;
		
		// draw an outline
		offscreen.setColor(ColorTheme.getBackgroundColor());
		// Using xpos[i] and xpos[(i + 2) % 8] as the offset visits all eight neighbouring pixels,
		// from (0,1) through (1,1), (1,0) and round to (-1,1). Drawing in background colour there
		// and then in highlight colour at the centre gives the arrow a halo.
		for (int i = 0; i < xpos.length; i++) {
			arrow.draw(offscreen, xoffs + xpos[i], y + yoffs + xpos[(i + 2) % 8]);
		}
		
		offscreen.setColor(ColorTheme.getHighlightColor());
		arrow.draw(offscreen, xoffs, y + yoffs);
		// Vertical divider between the arrow's square and the text.
		offscreen.drawLine(boxSize, getHeight() - boxSize, boxSize, getHeight());
	}
	
	private void drawCourseAndSpeed() {
		int fontHeight = smallFont.getHeight();
		int margin = fontHeight;
		int x = margin;
		int y = getHeight() - bottomBarHeight + 2;
		
		// draw the course text
		if (courseText != null) {
			offscreen.setColor(ColorTheme.getBackgroundColor());
			buffer.drawOutlinedString("Course: " + courseText, x, y, Graphics.TOP | Graphics.LEFT);
			offscreen.setColor(ColorTheme.getHighlightColor());
			offscreen.drawString("Course: " + courseText, x, y, Graphics.TOP | Graphics.LEFT);
		}
 
		// draw the speed
		if (hasFix && speed != 0 && !Float.isNaN(speed)) {
			offscreen.setColor(ColorTheme.getBackgroundColor());
			buffer.drawOutlinedString("Speed: " + formatter.formatSpeed(speed), x, y + fontHeight, Graphics.TOP | Graphics.LEFT);
			offscreen.setColor(ColorTheme.getHighlightColor());
			offscreen.drawString("Speed: " + formatter.formatSpeed(speed), x, y + fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawRouteInfo() {
		int fontHeight = smallFont.getHeight();
		int margin = fontHeight;
		// Text starts after the arrow's square.
		int x = margin + arrow.size;
		int y = getHeight() - bottomBarHeight + 2;
		
		String text = null;
		
		// draw the name
		text = target.name;
		if (text != null) {
			offscreen.setFont(boldFont);
			offscreen.setColor(ColorTheme.getBackgroundColor());
			buffer.drawOutlinedString(text, x, y, Graphics.TOP | Graphics.LEFT);
			offscreen.setColor(ColorTheme.getHighlightColor());
			offscreen.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		// draw the distance
		offscreen.setFont(smallFont);
		// A NaN distance hides the distance line.
		if (!Double.isNaN(distance)) {
			text = formatter.formatDistance(distance);
			offscreen.setColor(ColorTheme.getBackgroundColor());
			buffer.drawOutlinedString(text, x, y + fontHeight, Graphics.TOP | Graphics.LEFT);
			offscreen.setColor(ColorTheme.getHighlightColor());
			offscreen.drawString(text, x, y + fontHeight, Graphics.TOP | Graphics.LEFT);
		}

		// draw the eta
		if (hasFix && etaText != null) {
			offscreen.setColor(ColorTheme.getBackgroundColor());
			buffer.drawOutlinedString(etaText, x, y + fontHeight * 2, Graphics.TOP | Graphics.LEFT);
			offscreen.setColor(ColorTheme.getHighlightColor());
			offscreen.drawString(etaText, x, y + fontHeight * 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void updateBearing(LocationFix fix) {
		if (target != null && fix != null) {
			// The bearing to the target minus the course of travel, truncated to an int, so the
			// arrow points relative to the direction of travel. For bearing 90 and course 30 the
			// arrow turns 60° clockwise from up.
			int angle = (int) (fix.coordinates.bearingTo(target.position) - fix.course);
			arrow.setHeading(angle);
			
			// calculate distance
			distance = fix.coordinates.distanceTo(target.position);
			
			// calculate eta
			float cospeed = fix.speed * (float) Math.cos(Math.toRadians(angle));
			// Moving away, sideways or not at all leaves no ETA.
			if (cospeed > 0 && fix.speed > 0) {
				float eta = (float) distance / cospeed;
				etaText = UnitFormatter.formatDuration(eta);
			} else {
				etaText = null;
			}
		}
	}

	public final void onPoint(LocationService recorder, LocationFix fix) {
		if (fix != null && fix.valid) {
			hasFix = true;
			Coordinate coordinates = fix.coordinates;
			map.setCenter(coordinates.latitude, coordinates.longitude);
			float course = fix.course;
			map.setCourse(course);
			courseText = new StringBuffer().append(UnitFormatter.formatBearing(course))
						.append("  ( ").append(formatter.getCompassPoint(course)).append(" )").toString();
			speed = fix.speed;
			updateBearing(fix);
			refresh();
		} else {
			// A missing or invalid fix only clears hasFix; nothing is repainted until the next
			// refresh.
			hasFix = false;
		}
	}
	
	public final void onStateChanged(LocationService recorder, int state) {
		// Every state change repaints the full frame.
		refresh();
	}
	
	public final void setShowLandmarks(boolean flag) {
		showLandmarks = flag;
		refresh();
	}

}
