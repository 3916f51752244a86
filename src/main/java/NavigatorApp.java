/*
 * Wires the navigator together and holds its selection state. start() builds the map store, the
 * screen and the landmark store, then registers one listener on the landmark and track stores.
 * loadSettings() then creates the PositionTracker and restores every service, and a Timer runs
 * tick() from then on. The route, routeIndex, waypoints, landmark and track fields are pushed to
 * mapView through loadRoute(), compactWaypoints(), resolveLandmark() and setTrack().
 * startNavigation() and connect() each call disconnect() first and then attach a new engine to
 * fix. shutdown() stops the timer, saves settings unless destroy() ran, then disconnects.
 */
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main controller.
 */
public final class NavigatorApp {
	
	/**
	 * Unit system index, passed by setUnit() to the alert settings and the screen and saved as
	 * "nav.unit".
	 */
	public int unit = 0;
	/** The coordinate format: 0 is D:MM:SS.SS, 1 is D:MM.MMM. */
	public int coordinateFormat = 0;
	public boolean backlightOn = false;
	public String fileRoot = null;
	/**
	 * Created in loadSettings(), so destroy(), saveSettings() and the reconnect step of start()
	 * need start() to have run.
	 */
	public SettingsStore config = null;
	
	
	/**
	 * Cleared only by destroy(), so that shutdown() does not write back the settings that destroy()
	 * has just deleted.
	 */
	private boolean saveOnExit = true;
	
	/**
	 * setUserName() and setPassword() copy these two into StreamClient; displayName and url are
	 * the device address that connect() records and start() reuses.
	 */
	public String userName = null;
	public String password = null;
	public String displayName = null;
	public String url = null;
	/**
	 * Opened by connect() and closed and cleared by disconnect().
	 */
	private javax.microedition.io.Connection connection = null;
	
	/** The singleton instance. */
	private static NavigatorApp instance = null;
	
	/**
	 * Created in loadSettings(); the settings getters, setListener(), disconnect() and
	 * getConnectionType() dereference it without a null check.
	 */
	private PositionTracker fix = null;
	
	/**
	 * Set only by createEngine(); while it is null, getSourceState() reports 3.
	 */
	private LocationService engine = null;
	
	public FileStore landmarkStore = null;
	public boolean useLocalDevice = false;
		
	/**
	 * Sized to the route by loadRoute() and filled in route order; slots can stay null, and
	 * routeIndex indexes this uncompacted array.
	 */
	private Waypoint [] waypoints;
	
	public IdList route = null;
	/**
	 * Kept within 0..route.size()-1 by loadRoute(); it is -1 for an empty route.
	 */
	public int routeIndex = 0;
	private boolean routeRepeat = false;

	/**
	 * The current target; while a route is active, compactWaypoints() overwrites it with the
	 * route's waypoint at routeIndex.
	 */
	public Waypoint landmark = null;
	
	public Track track = null;
	
	public MapScreen mapView = null;
	
	/**
	 * Period in milliseconds of the timer that runs tick().
	 */
	private int updateInterval = 500;
	private SunPosition sun = new SunPosition();
	/**
	 * Starts at 0, so the first tick() already runs the minute check.
	 */
	private long lastUpdate = 0;
	private Timer timer = null;
	private TimerTask updateTask = null;
	
	private NavigatorApp() {}

	/**
	 * Order matters: the screen must exist before the listeners and loadSettings() touch it.
	 * loadSettings() creates fix, which tick() and getFix() read, so the timer is only
	 * started after it.
	 */
	public final void start(ProgressCanvas progress) {
		// A null progress canvas skips every progress step in this method.
		if(progress != null) progress.animateProgress("maps",10);
		RecordIndex.createStore(0);
		
		mapView = new MapScreen();
		
		if(progress != null) progress.animateProgress("landmarks",40);
		landmarkStore = LandmarkStore.getInstance();
		// On selection, the checks run in this order: the current route, then a landmark inside
		// that route, then the selected landmark, then the current track. The first match wins.
		SettingsListener listener = new SettingsListener() {
			// Only added waypoints matter here: the list of shown landmarks is rebuilt.
			public final void onAdded( Object item) {
				if( item instanceof Waypoint) {
					refreshWaypoints();
				}
			}
			public final void onUpdated( Object item) {
				// The active route itself changed, so it and its waypoints are read again from the
				// store.
				if( item instanceof IdList && item.equals( route)) {
					loadRoute();
				} else {
					// When a route is active and linkRecord() returns true for the changed
					// waypoint and that route, the whole route is reloaded instead of the single
					// landmark.
					if( route != null && (item instanceof Waypoint) && 
							landmarkStore.linkRecord((Waypoint) item, route)) {
						loadRoute();
					} else {
						if( item instanceof Waypoint) {
							if( item.equals( landmark)) {
								// The selected landmark is read again from the store, then the
								// proximity alarm is re-armed for it.
								resolveLandmark();
								refreshDisplay();
							} else {
								refreshWaypoints();
							}
						} else {
							if( (item instanceof Track) && item.equals( track)) {
								refreshTrack();
							}
						}
					}
				}
			}
			public final void onRemoved( Object item) {
				if( (item instanceof IdList) && item.equals( route)) {
					// setLandmark(null) also drops the route, because it calls setRoute(null, 0,
					// false) first.
					setLandmark( null);
				} else {
					if( route != null && (item instanceof Waypoint) && 
							landmarkStore.linkRecord((Waypoint) item, route)) {
						setRoute( null, 0, false);
					} else {
						if( (item instanceof Waypoint) && item.equals( landmark)) {
							setLandmark( null);
						} else {
							if( (item instanceof Track) && item.equals( track)) {
								// setTrack(null) detaches the track from both the trail recorder
								// and the screen.
								setTrack( null);
							} else {
								if( item instanceof Waypoint) {
									refreshWaypoints();
								}
							}
						}
					}
				}
			}
		};
		// The same listener object serves both stores, so its instanceof checks sort waypoints,
		// routes and tracks apart.
		landmarkStore.addListener( listener);
		TrackStoreBase.getInstance().addListener(listener);
		
		if(progress != null) progress.animateProgress("configuration",50);
		loadSettings();
		 
		if(progress != null) progress.animateProgress("location data",80);
		try {
			// Draws the screen once with the restored fix; any exception is printed so start()
			// carries on.
			mapView.onPoint(engine,getFix());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(progress != null) progress.animateProgress("application",90);
		timer = new Timer();
		// Runs on the Timer thread; tick() may switch render-immediate on, and it is switched off
		// again after every tick.
		updateTask = new TimerTask() {
			public final void run() {
				tick();
				mapView.setRenderImmediate(false);
			}
		};
		// First run with no delay, then every updateInterval ms.
		timer.schedule(updateTask,0,updateInterval);
		showMainScreen();
		if(progress != null) progress.animateProgress("application",100);
		
		// Reconnects only if a source was open at the last save. The saved useLocalDevice flag picks
		// the internal receiver over the device address.
		if(config.getBoolean("nav.con"))
			try {
				if(useLocalDevice) {
					startNavigation();
				} else {
					connect(displayName,url);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
	}

	public final static void resetDisplay() {
		DisplayManager.fireExit();
	}
	
	/**
	 * Deletes the settings store, empties the track and map stores and deletes the landmark store,
	 * then stops the application.
	 */
	public final void destroy() {
		config.deleteStore();
		TrackStoreBase.getInstance().clear();
		RecordIndex.getInstance().clear();
		try {
			// Any Throwable here is ignored so that saveOnExit is still cleared and the stop is
			// still fired.
			LandmarkStore.deleteStore(LandmarkStore.getInstance().name);
		} catch( Throwable ex) {}
		saveOnExit = false;
		DisplayManager.fireStop();
	} 
	
	private void tick() {
		//keep memory clean
		Runtime r = Runtime.getRuntime();
		// With free = 0.9 MB and total = 16 MB the ratio is about 17.8, above 16, so gc() runs;
		// less than 1/16 of the heap free triggers it, and free = 0 gives an infinite ratio that
		// also triggers it.
		float f = r.freeMemory();
		float t = r.totalMemory();
		if(t/f > 16) {
			r.gc();
		}
		//check stats every minute
		if( System.currentTimeMillis()-lastUpdate > 60000) {
			//update stats
			Coordinate ploc = getFix().coordinates;
			sun.latitude = ploc.latitude;
			sun.longitude = ploc.longitude;
			// A sun altitude above 0 is taken as daylight just below.
			sun.update();
			//update the activity state if it has changed
			boolean daylight = (sun.altitude > 0);
			// A full repaint happens only when the daylight state flips, not every minute.
			if(daylight != ColorTheme.isThemeEnabled()) {
				ColorTheme.setThemeEnabled(daylight);
				//repaint the screen
				mapView.setRenderImmediate(true);
			}
			// Set after the check, so the next one runs about 60 seconds later.
			lastUpdate = System.currentTimeMillis();
		}
	}
	
	/**
	 * Settings read under a hasKey() guard keep the object's own default when the key is absent;
	 * the unguarded reads take whatever SettingsStore returns for a missing key.
	 */
	private void loadSettings() {
		config = new SettingsStore("navigator.prop");
		displayName = config.getString("nav.dname");
		url = config.getString("nav.durl");
		useLocalDevice = config.getBoolean("nav.int");
		coordinateFormat = config.getInt("nav.cof");
		backlightOn = config.getBoolean("nav.bkl");
		setFileRoot(config.getString("nav.froot"));
		setUserName(config.getString("nav.unm"));
		setPassword(config.getString("nav.upwd"));
		//restore last location
		double lat = config.getDouble("loc.lat");
		double lon = config.getDouble("loc.lon");
		float alt = config.getFloat("loc.alt");
		long time = config.getLong("loc.time");
		// Must come before the service settings below, since every getter they use reads this
		// object.
		fix = new PositionTracker(lat,lon,alt,time);
		//restore provider settings
		StreamClient rc = StreamClient.getInstance();
		rc.serviceHost = config.getString("nav.pnme");
		rc.url = config.getString("nav.purl");
		rc.httpEnabled = config.getBoolean("nav.phe");
		//restore services
		SmoothingFilter sc = getSmoothingSettings();
		sc.smoothing = config.getBoolean("sft.enab");
		if(config.hasKey("sft.mspd")) {
			sc.minSpeed = config.getFloat("sft.mspd");
		}
		TrackStatistics tm = getTripStatistics();
		// Restores the trip totals before the tracking flag is set.
		tm.restore(config.getInt("tcm.ttm"),config.getInt("tcm.mtm"),config.getDouble("tcm.tds"),config.getFloat("tcm.mspd"),config.getFloat("tcm.malt"));
		tm.tracking = config.getBoolean("tcm.enab");
		TrackRecorder tl = getTrailSettings();
		tl.verbose = config.getBoolean("tlg.enab");
		tl.mode = config.getInt("tlg.tpe");
		if(config.hasKey("tlg.mspd")) tl.threshold = config.getDouble("tlg.mspd");
		if(config.hasKey("tlg.mtm")) tl.minInterval = config.getInt("tlg.mtm");
		if(config.hasKey("nav.trid")) {
			int tripId = config.getInt("nav.trid");
			// The track must be set before the check below that activates the track log.
			setTrack(TrackStoreBase.getInstance().getTrack(tripId));
		}
		//activate trackLog if settings and track are set
		if(tl.verbose && track != null) tl.enabled = true;
		LocationTracker ps = getSendSettings();
		ps.enabled = config.getBoolean("snd.enab");
		ps.mode = config.getInt("snd.tpe");
		ps.url = config.getString("snd.url");
		//set default post url for sending position
		if(ps.url == null) ps.url = "http://service.example/navigation/sendpos.php";
		ps.singleUrl = config.getString("snd.pnum");
		if(config.hasKey("snd.mtm")) ps.addInterval = config.getInt("snd.mtm");
		if(config.hasKey("snd.stm")) ps.sendInterval = config.getInt("snd.stm");
		//set default map server
		MapTileLoader ms = MapTileLoader.getInstance();
		// Set on every start; this URL is not read from or written to the settings.
		ms.serverUrl = "http://service.example/maps/map.php";
		AlertThresholds aa = getAlertSettings();
		aa.setAlertMask(config.getInt("alt.rad"));
		aa.vibrateOnAlert = config.getBoolean("alt.vib");
		aa.alertsEnabled = config.getBoolean("alt.enab");
		SpeedAlert sn = getSpeedSettings();
		if(config.hasKey("smn.spd"))
			sn.speedLimit = config.getFloat("smn.spd");
		sn.alertEnabled = config.getBoolean("smn.enab");
		sn.useTone = config.getBoolean("smn.tone");
		//restore last view settings
		setUnit(config.getInt("nav.unit"));
		ColorTheme.setMode(config.getInt("nav.clr"));
		//set last selected landmark and/or route
		if(config.hasKey("nav.lmkid")) {
			int id = config.getInt("nav.lmkid"); 
			try {
				// If a route is restored below, compactWaypoints() replaces this landmark with the
				// route's current waypoint.
				landmark = landmarkStore.getRecord(id);
				resolveLandmark();
			} catch( java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		if(config.hasKey("nav.rtid")) {
			int id = config.getInt("nav.rtid"); 
			try {
				route = landmarkStore.getEntry(id);
				// Read before loadRoute() so that loadRoute() can clamp it to the route's size.
				routeIndex = config.getInt("nav.rtp");
				routeRepeat = config.getBoolean("nav.rtr");
				loadRoute();
			} catch( java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		if(config.hasKey("nav.fsc")) {
			mapView.setFullScreenMode(config.getBoolean("nav.fsc"));
			// Not yet shown, so MicroEmulator does not report the new size of the canvas itself.
			mapView.sizeChanged(mapView.getWidth(), mapView.getHeight());
		}
		mapView.setZoomLevel(config.getFloat("nav.mzm"));
		if(config.hasKey("nav.men")) {
			mapView.setMapShown(config.getBoolean("nav.men"));
		}
		mapView.setRotating(config.getBoolean("nav.mrt"));
		mapView.set3D(config.getBoolean("nav.m3d"));
		mapView.setShowLandmarks(config.getBoolean("nav.msl"));
		mapView.setReductionLevel(config.getInt("nav.mrl"));
		//restore landmarks list
		refreshWaypoints();
	}
	
	/**
	 * Steps run in order, and a Throwable at any step skips the rest and shows its message at 100.
	 */
	public final void shutdown( ProgressCanvas progress) {
		try {
			if(progress != null) progress.animateProgress("stop application",10);
			// The timer is stopped first so tick() no longer runs while the application shuts
			// down.
			updateTask.cancel();
			timer.cancel();
			setListener(null);
			fix.setEngine(null);
			if(progress != null) progress.animateProgress("save configuration",30);
			// Saving comes before disconnect(), so "nav.con" still records whether a source was
			// open.
			if(saveOnExit) saveSettings();
			if(progress != null) progress.animateProgress("disconnect device",70);
			disconnect();
			if(progress != null) progress.animateProgress("bye",90);
			FileStore.closeAll();
		} catch( Throwable ex) {
			if(progress != null) progress.animateProgress(ex.getMessage(),100);
		}
	}
	
	/**
	 * Writes the same keys that loadSettings() reads.
	 */
	private void saveSettings() {
		//save account settings
		config.putString("nav.unm",userName);
		config.putString("nav.upwd",password);
		config.putString("nav.dname",displayName);
		config.putString("nav.durl",url);
		config.putBoolean("nav.int",useLocalDevice);
		config.putInt("nav.cof",coordinateFormat);
		config.putBoolean("nav.bkl",backlightOn);
		config.putString("nav.froot",fileRoot);
		config.putBoolean("nav.con",isConnected());
		//save last view settings
		config.putInt("nav.unit",unit);
		config.putInt("nav.clr",ColorTheme.getMode());
		//save last location
		LocationFix location = getFix();
		// Without a fix the previously saved location keys are left as they are.
		if(location != null) {
			Coordinate ploc = location.coordinates;
			config.putDouble("loc.lat",ploc.latitude);
			config.putDouble("loc.lon",ploc.longitude);
			config.putFloat("loc.alt",ploc.altitude);
			config.putLong("loc.time",location.timestamp);
		}
		//save screen settings
		config.putBoolean("nav.fsc",mapView.fullScreen);
		config.putFloat("nav.mzm",mapView.getZoomLevel());
		config.putBoolean("nav.men",mapView.isMapShown());
		config.putBoolean("nav.mrt",mapView.isRotating());
		config.putBoolean("nav.m3d",mapView.is3D());
		config.putBoolean("nav.msl",mapView.showLandmarks);
		config.putInt("nav.mrl",mapView.getReductionLevel());
		//save provider settings
		StreamClient rc = StreamClient.getInstance();
		config.putString("nav.pnme",rc.serviceHost);
		config.putString("nav.purl",rc.url);
		config.putBoolean("nav.phe",rc.httpEnabled);
		//save services
		SmoothingFilter sc = getSmoothingSettings();
		config.putBoolean("sft.enab",sc.smoothing);
		config.putFloat("sft.mspd",sc.minSpeed);
		TrackStatistics tm = getTripStatistics();
		config.putBoolean("tcm.enab",tm.tracking);
		config.putDouble("tcm.tds",tm.distance);
		config.putInt("tcm.ttm",tm.getTotalSeconds());
		config.putInt("tcm.mtm",tm.getMovingSeconds());
		config.putFloat("tcm.mspd",tm.maxSpeed);
		config.putFloat("tcm.malt",tm.maxAltitude);
		TrackRecorder tl = getTrailSettings();
		tl.resetIfChanged(getFix());
		config.putBoolean("tlg.enab",tl.verbose);
		config.putInt("tlg.tpe",tl.mode);
		config.putDouble("tlg.mspd",tl.threshold);
		config.putInt("tlg.mtm",tl.minInterval);
		//active track
		if(track != null) {
			config.putInt("nav.trid",TrackStoreBase.getInstance().getTrackId(track));
		} else {
			config.remove("nav.trid");
		}
		LocationTracker ps = getSendSettings();
		config.putBoolean("snd.enab",ps.enabled);
		config.putInt("snd.tpe",ps.mode);
		config.putString("snd.url",ps.url);
		config.putString("snd.pnum",ps.singleUrl);
		config.putInt("snd.mtm",ps.addInterval);
		config.putInt("snd.stm",ps.sendInterval);
		AlertThresholds aa = getAlertSettings();
		config.putInt("alt.rad",aa.getAlertMask());
		config.putBoolean("alt.vib",aa.vibrateOnAlert);
		config.putBoolean("alt.enab",aa.alertsEnabled);
		SpeedAlert sn = getSpeedSettings();
		config.putFloat("smn.spd",sn.speedLimit);
		config.putBoolean("smn.enab",sn.alertEnabled);
		config.putBoolean("smn.tone",sn.useTone);
		//save last selected landmark
		if(landmark != null) { 
			// Saves the record index, which loadSettings() passes back to getRecord().
			config.putInt("nav.lmkid",landmarkStore.indexOfRecord(landmark));
		} else {
			config.remove("nav.lmkid");
		}
		//save last route
		if(route != null) {			
			config.putInt("nav.rtid",landmarkStore.indexOfEntry(route));
			config.putInt("nav.rtp",routeIndex);
			config.putBoolean("nav.rtr",routeRepeat);			
		} else {
			// Removing these keys makes the hasKey() checks in loadSettings() skip the route on
			// the next start.
			config.remove("nav.rtid");
			config.remove("nav.rtp");
			config.remove("nav.rtr");
		}
	}
	
	/** @return get the singleton instance of this class initialize it if necessary*/
	public final static synchronized NavigatorApp getInstance() {
		if( instance == null) {
			instance = new NavigatorApp();
		}
		return instance;
	}
	
	/** registers the screen as track listener and shows it */
	public final void showMainScreen() {
		setListener( mapView);
		mapView.setRenderImmediate(true);
		DisplayManager.show(mapView);
	}
	
	/**
	 * Stores the provider in the field and returns it; a failure surfaces as
	 * FetchTimeoutException.
	 */
	private LocationService createEngine() throws FetchTimeoutException {
		engine = LocationService.getProvider();
		return engine;
	}

	/**
	 * refreshDisplay() only arms the proximity alarm when this returns 1.
	 */
	public final int getSourceState() {
		if(engine == null) {
			return 3;
		}
		return engine.getState();
	}
	
	/**
	 * disconnect() runs first so only one source feeds fix; useLocalDevice is set before anything
	 * that can throw.
	 */
	public final void startNavigation() throws Exception {
		try {
			disconnect();
			useLocalDevice = true;
			InternalReceiver.start();
			engine = createEngine();
			fix.setEngine( engine);
		} catch( Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * With a null url this only disconnects and records the name, leaving no engine attached.
	 */
	public final void connect(String name, String url) throws Exception {
		try {
			disconnect();
			useLocalDevice = false;
			displayName = name;
			this.url = url;
			if(url != null) {
				connection = javax.microedition.io.Connector.open( url);
				// Only a StreamConnection gets its streams handed on and an engine; any other kind
				// stays open in connection with no engine.
				if(connection instanceof javax.microedition.io.StreamConnection) {
					javax.microedition.io.StreamConnection streamConnection = 
						(javax.microedition.io.StreamConnection) connection;
					StorageFacade.start(
						streamConnection.openInputStream(), 
						streamConnection.openOutputStream());
					//create engine only if connected to device
					engine = createEngine();
					fix.setEngine( engine);
				}
			}
		} catch( Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Each part is closed only if it is open or running; errors from closing the connection are
	 * ignored, and the field is cleared either way.
	 */
	public final void disconnect() {
		fix.setEngine( null);
		if( InternalReceiver.isRunning()) InternalReceiver.stop();
		if( StorageFacade.isOpen()) StorageFacade.close();
		if(connection != null) {
			try {
				connection.close();
			} catch( java.io.IOException ex) {}
			connection = null;
		}
	}
	
	/**
	 * True when the stream facade is open or the internal receiver runs; the raw connection field
	 * is not checked.
	 */
	public final static boolean isConnected() {
		if(StorageFacade.isOpen() || (InternalReceiver.isRunning())) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Only one listener is kept: setTrackForm() sends fixes to a form, and showMainScreen() gives
	 * them back to the map.
	 */
	public final void setListener( PointListener listener) {
		fix.setListener( listener);
	}

	public final void setTrackForm( TrackForm form) {
		setListener( form);
	}

	/** The root that GPX files are written under; null when none is chosen. */
	public final void setFileRoot( String root) {
		fileRoot = root;
		FileStorage.getInstance().rootPath = root;
	}

	/** 
	 * retrieve the last known location
	 */ 
	public final LocationFix getFix() {
		// null before loadSettings() has created fix.
		if(fix != null) {
			return fix.getLastLocation();
		}
		return null;
	}
	
	public final void clearLandmark() {
		setLandmark( null);
	}
	
	/**
	 * landmark is cleared first; with a non-empty route compactWaypoints() sets it again, and with
	 * a null route it stays null.
	 */
	public final void setRoute( IdList newRoute, int index, boolean repeat) {
		landmark = null;
		route = newRoute;
		routeIndex = index;
		routeRepeat = repeat;
		loadRoute();
		refreshWaypoints();
		refreshDisplay();
		mapView.markSelectedLandmark();
	}
	
	/**
	 * Skips empty slots: with [A, null, C] and routeIndex 0, slot 1 is null and slot 2 holds C, so
	 * routeIndex becomes 2; when no later slot is filled, routeIndex stays.
	 */
	public final void nextWaypoint() {
		if(waypoints != null && routeIndex < waypoints.length-1) {
			//search next index after this
			Waypoint waypoint = null;
			for( int index = routeIndex+1; index < waypoints.length; index++) {
				if((waypoint = waypoints[index]) != null) {
					routeIndex = index;
					break;
				}
			}
			if(waypoint != null) {
				//set this as the new target landmark
				compactWaypoints();
				refreshDisplay();
			}
		}
	}
	
	/**
	 * Mirror of nextWaypoint(): walks back to the nearest filled slot before routeIndex.
	 */
	public final void previousWaypoint() {
		if(waypoints != null && routeIndex > 0) {
			//search any next index before this
			Waypoint waypoint = null; 
			for( int index = routeIndex-1; index >= 0; index--) {
				if((waypoint = waypoints[index]) != null) {
					routeIndex = index;
					break;
				}
			}
			if(waypoint != null) {
				//set this as the new target landmark
				compactWaypoints();
				refreshDisplay();
			}
		}
	}
	
	/**
	 * Re-reads the route by its own index so that the current stored copy is used; 5 with three
	 * entries clamps to 2, and a negative index clamps to 0.
	 */
	private void loadRoute() {
		//reload the route from the store
		if(route != null) {
			try {
				route = landmarkStore.getEntry(landmarkStore.indexOfEntry(route));
				waypoints = new Waypoint[route.size()];
			} catch( Exception ex) {
				ex.printStackTrace();
			}
			if(routeIndex >= route.size()) {
				routeIndex = route.size()-1;
			} else {
				if(routeIndex < 0) {
					routeIndex = 0;
				}
			}
		} else {
			waypoints = null;
		}
		//go get all landmarks if there is any route
		if( route == null || route.size() == 0) {
			mapView.selectRoute( null, 0);
		} else {
			try {	
				java.util.Enumeration enumeration = landmarkStore.findEntries( route);
				if(enumeration != null) {
					int index = 0;
					while(enumeration.hasMoreElements()) {
						waypoints[index] = (Waypoint) enumeration.nextElement();
						index++;
					}
					compactWaypoints();
				} else {
					waypoints = null;
					mapView.selectRoute( null, 0);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * index counts the filled slots before routeIndex: with [A, null, C, D] and routeIndex 2 only
	 * A counts, so index is 1 and the target is C in [A, C, D]; the local array shadows the field,
	 * which keeps its null slots.
	 */
	private void compactWaypoints() {
		//collect the waypoints and the index of the current one
		int index = 0;
		java.util.Vector r = new java.util.Vector();
		for(int i = 0; i < waypoints.length; i++) {
			Waypoint waypoint = waypoints[i];
			if(waypoint != null) {
				r.addElement( waypoint);
				if(i < routeIndex) {
					index++;
				}
			}
		}
		if( r.size() == 0) {
			mapView.selectRoute( null, 0);
		} else {
			Waypoint[] waypoints = new Waypoint[ r.size()];
			r.copyInto( waypoints);
			landmark = waypoints[ index];
			mapView.selectRoute( waypoints, index);
		}
	}
	
	/**
	 * setRoute() clears the route and refreshes the screen before the new landmark is set and
	 * refreshed again.
	 */
	public final void setLandmark( Waypoint lm) {
		//remove any route
		setRoute( null, 0, false);
		//set new landmark
		landmark = lm;
		resolveLandmark();
		refreshWaypoints();
		refreshDisplay();
		mapView.markSelectedLandmark();
	}
	
	/** reloads the selected landmark from the store and shows it */
	private void resolveLandmark() {
		if( landmark != null) {
			try {
				landmark = landmarkStore.getRecord( landmarkStore.indexOfRecord( landmark));
			} catch( java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		mapView.setTarget( landmark);
	}
	
	/**
	 * The same track goes to the trail recorder and the screen.
	 */
	public final void setTrack( Track t) {
		track = t;
		getTrailSettings().setTrack(track);
		mapView.setTrack(track);
	}
	
	private void refreshTrack() {
		mapView.setTrack(track);
	}
	
	/** update the landmarks shown on the screen */
	public final void refreshWaypoints() {
		if(mapView.showLandmarks) {
			try {
				java.util.Enumeration enumeration =	landmarkStore.listRecords();
				java.util.Vector r = new java.util.Vector();
				while( enumeration != null && enumeration.hasMoreElements()) {
					r.addElement( enumeration.nextElement());			
				}
				Waypoint[] landmarks = new Waypoint[ r.size()];
				r.copyInto( landmarks);
				mapView.setTargets( landmarks);
			} catch(java.io.IOException ex) {
				ex.printStackTrace();
			}
		} else { 
			//if not showing all landmarks 
			//update landmark/route locally
			mapView.setTargets( null);
			// With a route, loadRoute() sends the route's waypoints to the screen; otherwise only
			// the landmark is shown.
			if(route != null) {
				loadRoute();
			} else {
				if(landmark != null) {
					mapView.setTargets( new Waypoint[]{ landmark});
				}
			}
		}
	}
	
	public final AlertThresholds getAlertSettings() {
		return fix.proximityAlarm;
	}
	
	/** resets the proximity alarm and targets the selected landmark in engine state 1 */
	public final void refreshDisplay() {
		getAlertSettings().unregister();
		if(landmark != null && getSourceState() == 1) {
			getAlertSettings().checkDistances(this.landmark.position);
		}
	}
	
	public final SmoothingFilter getSmoothingSettings() {
		return fix.smoothingFilter;
	}
	
	public final TrackRecorder getTrailSettings() {
		return fix.trackLog;
	}
	
	public final LocationTracker getSendSettings() {
		return fix.sendPosition;
	}
	
	public final TrackStatistics getTripStatistics() {
		// addPoint(null) is called on every access, before the statistics are returned.
		fix.statistics.addPoint( null);
		return fix.statistics;
	}
	
	public final SpeedAlert getSpeedSettings() {
		return fix.speedMonitor;
	}
	
	public final void setUnit( int u) {
		unit = u;
		getAlertSettings().setUnitSystem( unit);
		refreshDisplay();
		mapView.setUnitSystem( unit);
	}
	
	public final int getConnectionType() {
		// The last state the source reported through onStateChanged().
		return fix.mode;
	}
	
	public final void setUserName( String name) {
		userName = name;
		// Kept in step with StreamClient, which holds its own copy.
		StreamClient.getInstance().username = name;
	}
	
	public final void setPassword( String pwd) {
		// Kept in step with StreamClient, like the user name.
		password = pwd;
		StreamClient.getInstance().password = pwd;
	}
}
