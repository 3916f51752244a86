import java.util.Timer;
import java.util.TimerTask;

/**
 * The main controller.
 */
public final class Navigator {
	
	public int unit = 0;
	public PropertyFile settings = null;
	
	
	/**
	 * Cleared only by destroy(), so that stop() does not write back the settings that destroy()
	 * has just deleted.
	 */
	private boolean saveOnExit = true;
	
	public String username = null;
	public String password = null;
	public String displayName = null;
	public String url = null;
	private javax.microedition.io.Connection connection = null;
	
	/** The singleton instance. */
	private static Navigator instance = null;
	
	private PositionTracker fix = null;
	
	private GpsEngine engine = null;
	
	public LandmarkStore dataStore = null;
	public boolean useInternet = false;
		
	private Landmark [] waypoints;
	
	public Route route = null;
	public int routeIndex = 0;
	private boolean routeRepeat = false;

	public Landmark landmark = null;
	
	public Trip trip = null;
	
	public NavigationScreen screen = null;
	
	/**
	 * Milliseconds between timer ticks; each tick also refreshes the screen, so 500 gives two
	 * refreshes per second.
	 */
	private int updateInterval = 500;
	private ActivityStats stats = new ActivityStats();
	/**
	 * Starts at 0, so the first tick always runs the once-a-minute statistics update.
	 */
	private long lastUpdate = 0;
	private Timer timer = null;
	private TimerTask updateTask = null;
	
	private Navigator() {}

	/**
	 * Order matters: the screen must exist before the listeners and loadSettings() touch it.
	 * loadSettings() creates fix, which tick() and getLocation() read, so the timer is only
	 * started after it.
	 */
	public final void start(ProgressListener progress) {
		if(progress != null) progress.setProgress("maps",10);
		MapCache.init(0);
		
		screen = new NavigationScreen();
		
		if(progress != null) progress.setProgress("landmarks",40);
		dataStore = LandmarkStore.getInstance();
		// On selection, the checks run in this order: the current route, then a landmark inside
		// that route, then the selected landmark, then the current trip. The first match wins.
		Object listener = new Object() {
			public final void onItemChanged( Object item) {
				if( item instanceof Landmark) {
					refreshLandmarks();
				}
			}
			public final void onItemSelected( Object item) {
				if( item instanceof Route && item.equals( route)) {
					loadRoute();
				} else {
					if( route != null && (item instanceof Landmark) && 
							dataStore.isInRoute((Landmark) item, route)) {
						loadRoute();
					} else {
						if( item instanceof Landmark) {
							if( item.equals( landmark)) {
								resolveLandmark();
								updateAlarm();
							} else {
								refreshLandmarks();
							}
						} else {
							if( (item instanceof Trip) && item.equals( trip)) {
								refreshTrip();
							}
						}
					}
				}
			}
			// Removing the current route clears both route and landmark. Removing one of its
			// landmarks drops the whole route.
			public final void onItemRemoved( Object item) {
				if( (item instanceof Route) && item.equals( route)) {
					setLandmark( (Landmark) null);
				} else {
					if( route != null && (item instanceof Landmark) && 
							dataStore.isInRoute((Landmark) item, route)) {
						setRoute( null, 0, false);
					} else {
						if( (item instanceof Landmark) && item.equals( landmark)) {
							loadRoute();
						} else {
							if( (item instanceof Trip) && item.equals( trip)) {
								setTrip( (Trip) null);
							} else {
								if( item instanceof Landmark) {
									refreshLandmarks();
								}
							}
						}
					}
				}
			}
		};
		dataStore.addListener( listener);
		TripStore.getInstance().addListener(listener);
		
		if(progress != null) progress.setProgress("configuration",50);
		loadSettings();
		 
		if(progress != null) progress.setProgress("location data",80);
		try {
			screen.initialize(engine,getLocation());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(progress != null) progress.setProgress("application",90);
		timer = new Timer();
		updateTask = new TimerTask() {
			public final void run() {
				tick();
				screen.refresh(false);
			}
		};
		// The task calls tick() and then repaints; the first run is immediate.
		timer.schedule(updateTask,0,updateInterval);
		showScreen();
		if(progress != null) progress.setProgress("application",100);
		
		// Reconnects only if a source was open at the last save. The saved useInternet flag picks
		// the internal receiver over the device address.
		if(settings.getBoolean("nav.con"))
			try {
				if(useInternet) {
					startOffline();
				} else {
					connect(displayName,url);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
	}

	public final static void resetDisplay() {
		DisplayManager.reset();
	}
	
	/**
	 * Wipes settings, trips, map cache and the landmark store. A failure deleting the store is
	 * ignored so that exit still happens.
	 */
	public final void destroy() {
		settings.delete();
		TripStore.getInstance().deleteAll();
		MapCache.getInstance().clear();
		try {
			LandmarkStore.deleteStore(LandmarkStore.getInstance().name);
		} catch( Throwable ex) {}
		saveOnExit = false;
		DisplayManager.exit();
	} 
	
	private void tick() {
		//keep memory clean
		Runtime r = Runtime.getRuntime();
		// Float division means that zero free memory gives Infinity and forces a collection
		// instead of throwing.
		float f = r.freeMemory();
		float t = r.totalMemory();
		// Collects when free memory falls below a sixteenth of the total; for example, 2048 KB
		// total with under 128 KB free.
		if(t/f > 16) {
			r.gc();
		}
		//check stats every minute
		if( System.currentTimeMillis()-lastUpdate > 60000) {
			//update stats
			Coordinates ploc = getLocation().coordinates;
			stats.latitude = ploc.latitude;
			stats.longitude = ploc.longitude;
			stats.update();
			//update the activity state if it has changed
			boolean moving = (stats.activity > 0);
			// A full repaint happens only when the moving state flips, not every minute.
			if(moving != DisplayStyle.isActive()) {
				DisplayStyle.setActive(moving);
				//repaint the screen
				screen.refresh(true);
			}
			lastUpdate = System.currentTimeMillis();
		}
	}
	
	/**
	 * fix must be created before the service getters below, because they all dereference it. Keys
	 * that are checked with contains() keep the object's own default when absent.
	 */
	private void loadSettings() {
		settings = new PropertyFile("navigator.prop");
		displayName = settings.getString("nav.dname");
		url = settings.getString("nav.durl");
		useInternet = settings.getBoolean("nav.int");
		setUsername(settings.getString("nav.unm"));
		setPassword(settings.getString("nav.upwd"));
		//restore last location
		double lat = settings.getDouble("loc.lat");
		double lon = settings.getDouble("loc.lon");
		float alt = settings.getFloat("loc.alt");
		long time = settings.getLong("loc.time");
		fix = new PositionTracker(lat,lon,alt,time);
		//restore provider settings
		ConnectionConfig rc = ConnectionConfig.getInstance();
		rc.providerName = settings.getString("nav.pnme");
		rc.providerUrl = settings.getString("nav.purl");
		rc.providerEnabled = settings.getBoolean("nav.phe");
		//restore services
		SafetyConfig sc = getSafetyConfig();
		sc.enabled = settings.getBoolean("sft.enab");
		if(settings.contains("sft.mspd")) {
			sc.maxSpeed = settings.getFloat("sft.mspd");
		}
		TimeModel tm = getTimeModel();
		// Argument order is total time, max time, distance, max speed, max altitude;
		// saveSettings() writes the same keys.
		tm.configure(settings.getInt("tcm.ttm"),settings.getInt("tcm.mtm"),settings.getDouble("tcm.tds"),settings.getFloat("tcm.mspd"),settings.getFloat("tcm.malt"));
		tm.enabled = settings.getBoolean("tcm.enab");
		TrackLog tl = getTrackLog();
		tl.enabled = settings.getBoolean("tlg.enab");
		tl.type = settings.getInt("tlg.tpe");
		if(settings.contains("tlg.mspd")) tl.minSpeed = settings.getDouble("tlg.mspd");
		if(settings.contains("tlg.mtm")) tl.minTime = settings.getInt("tlg.mtm");
		if(settings.contains("nav.trid")) {
			int tripId = settings.getInt("nav.trid");
			// The trip must be set before the check below that activates the track log.
			setTrip(TripStore.getInstance().getTrip(tripId));
		}
		//activate trackLog if settings and trip are set
		if(tl.enabled && trip != null) tl.active = true;
		PositionSender ps = getSendPosition();
		ps.enabled = settings.getBoolean("snd.enab");
		ps.type = settings.getInt("snd.tpe");
		ps.url = settings.getString("snd.url");
		//set default post url for sending position
		if(ps.url == null) ps.url = "http://service.example/navigation/sendpos.php";
		ps.phoneNumber = settings.getString("snd.pnum");
		if(settings.contains("snd.mtm")) ps.minTime = settings.getInt("snd.mtm");
		if(settings.contains("snd.stm")) ps.sendTime = settings.getInt("snd.stm");
		//set default map server
		MapServer ms = MapServer.getInstance();
		// Always overwritten, whatever was stored.
		ms.url = "http://service.example/maps/map.php";
		AltitudeAlarm aa = getAltitudeAlarm();
		aa.setRadius(settings.getInt("alt.rad"));
		aa.vibrate = settings.getBoolean("alt.vib");
		aa.enabled = settings.getBoolean("alt.enab");
		SpeedMonitor sn = getSpeedMonitor();
		if(settings.contains("smn.spd"))
			sn.maxSpeed = settings.getFloat("smn.spd");
		//restore last view settings
		setUnit(settings.getInt("nav.unit"));
		DisplayStyle.setColorScheme(settings.getInt("nav.clr"));
		//set last selected landmark and/or route
		if(settings.contains("nav.lmkid")) {
			int id = settings.getInt("nav.lmkid"); 
			try {
				landmark = dataStore.getLandmark(id);
				resolveLandmark();
			} catch( java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		if(settings.contains("nav.rtid")) {
			int id = settings.getInt("nav.rtid"); 
			try {
				route = dataStore.getRoute(id);
				// loadRoute() clamps this index to the route's size.
				routeIndex = settings.getInt("nav.rtp");
				routeRepeat = settings.getBoolean("nav.rtr");
				loadRoute();
			} catch( java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		if(settings.contains("nav.fsc")) {
			((CanvasScreen) screen).setFullScreenMode(settings.getBoolean("nav.fsc"));
		}
		screen.setZoom(settings.getFloat("nav.mzm"));
		if(settings.contains("nav.men")) {
			screen.setMapEnabled(settings.getBoolean("nav.men"));
		}
		screen.setRotating(settings.getBoolean("nav.mrt"));
		screen.set3D(settings.getBoolean("nav.m3d"));
		screen.setShowLandmarks(settings.getBoolean("nav.msl"));
		screen.setMapLevel(settings.getInt("nav.mrl"));
		//restore landmarks list
		refreshLandmarks();
	}
	
	/**
	 * The timer task is cancelled first so tick() stops touching state during shutdown. Settings
	 * are saved before disconnect() so that "nav.con" records the connection as it was. Any
	 * Throwable skips the remaining steps and is reported at 100.
	 */
	public final void stop( ProgressListener progress) {
		try {
			if(progress != null) progress.setProgress("stop application",10);
			updateTask.cancel();
			setTrackListener((TrackListener) null);
			fix.setEngine((GpsEngine) null);
			if(progress != null) progress.setProgress("save configuration",30);
			if(saveOnExit) saveSettings();
			if(progress != null) progress.setProgress("disconnect device",70);
			disconnect();
			if(progress != null) progress.setProgress("bye",90);
			LandmarkStore.close();
		} catch( Throwable ex) {
			if(progress != null) progress.setProgress(ex.getMessage(),100);
		}
	}
	
	/**
	 * Keys mirror loadSettings(). Absent selections are removed so that they are not restored on
	 * the next start.
	 */
	private void saveSettings() {
		//save account settings
		settings.put("nav.unm",username);
		settings.put("nav.upwd",password);
		settings.put("nav.dname",displayName);
		settings.put("nav.durl",url);
		settings.put("nav.int",useInternet);
		settings.put("nav.con",isConnected());
		//save last view settings
		settings.put("nav.unit",unit);
		settings.put("nav.clr",DisplayStyle.getColorScheme());
		//save last location
		LocationInfo location = getLocation();
		if(location != null) {
			Coordinates ploc = location.coordinates;
			settings.put("loc.lat",ploc.latitude);
			settings.put("loc.lon",ploc.longitude);
			settings.put("loc.alt",ploc.altitude);
			settings.put("loc.time",location.timestamp);
		}
		//save screen settings
		settings.put("nav.fsc",((CanvasScreen) screen).fullScreen);
		settings.put("nav.mzm",screen.getZoom());
		settings.put("nav.men",screen.isMapEnabled());
		settings.put("nav.mrt",screen.isRotating());
		settings.put("nav.m3d",screen.is3D());
		settings.put("nav.msl",screen.showLandmarks);
		settings.put("nav.mrl",screen.getMapLevel());
		//save provider settings
		ConnectionConfig rc = ConnectionConfig.getInstance();
		settings.put("nav.pnme",rc.providerName);
		settings.put("nav.purl",rc.providerUrl);
		settings.put("nav.phe",rc.providerEnabled);
		//save services
		SafetyConfig sc = getSafetyConfig();
		settings.put("sft.enab",sc.enabled);
		settings.put("sft.mspd",sc.maxSpeed);
		TimeModel tm = getTimeModel();
		settings.put("tcm.enab",tm.enabled);
		settings.put("tcm.tds",tm.distance);
		settings.put("tcm.ttm",tm.getTotalTime());
		settings.put("tcm.mtm",tm.getMaxTime());
		settings.put("tcm.mspd",tm.maxSpeed);
		settings.put("tcm.malt",tm.maxAltitude);
		TrackLog tl = getTrackLog();
		// The current location is stored in the track log before its settings are saved.
		tl.storeLocation(getLocation());
		settings.put("tlg.enab",tl.enabled);
		settings.put("tlg.tpe",tl.type);
		settings.put("tlg.mspd",tl.minSpeed);
		settings.put("tlg.mtm",tl.minTime);
		//active trip
		if(trip != null) {
			settings.put("nav.trid",TripStore.getInstance().getTripId(trip));
		} else {
			settings.remove("nav.trid");
		}
		PositionSender ps = getSendPosition();
		settings.put("snd.enab",ps.enabled);
		settings.put("snd.tpe",ps.type);
		settings.put("snd.url",ps.url);
		settings.put("snd.pnum",ps.phoneNumber);
		settings.put("snd.mtm",ps.minTime);
		settings.put("snd.stm",ps.sendTime);
		AltitudeAlarm aa = getAltitudeAlarm();
		settings.put("alt.rad",aa.getRadius());
		settings.put("alt.vib",aa.vibrate);
		settings.put("alt.enab",aa.enabled);
		SpeedMonitor sn = getSpeedMonitor();
		settings.put("smn.spd",sn.maxSpeed);
		//save last selected landmark
		if(landmark != null) { 
			settings.put("nav.lmkid",dataStore.getLandmarkId(landmark));
		} else {
			settings.remove("nav.lmkid");
		}
		//save last route
		if(route != null) {			
			settings.put("nav.rtid",dataStore.getRouteId(route));
			settings.put("nav.rtp",routeIndex);
			settings.put("nav.rtr",routeRepeat);			
		} else {
			settings.remove("nav.rtid");
			settings.remove("nav.rtp");
			settings.remove("nav.rtr");
		}
	}
	
	/** @return get the singleton instance of this class initialize it if necessary*/
	public final static synchronized Navigator getInstance() {
		if( instance == null) {
			instance = new Navigator();
		}
		return instance;
	}
	
	/** registers the screen as track listener and shows it */
	public final void showScreen() {
		setTrackListener( screen);
		screen.refresh(true);
		DisplayManager.show(screen);
	}
	
	private GpsEngine createEngine() throws EngineException {
		engine = GpsEngine.create();
		return engine;
	}

	public final int getEngineState() {
		if(engine == null) {
			// 3 is returned when no engine exists; ClockWidget draws it with its third signal
			// icon.
			return 3;
		}
		return engine.getState();
	}
	
	/**
	 * Drops any device link first, so only one position source is open. Exceptions are passed on
	 * to the caller.
	 */
	public final void startOffline() throws Exception {
		try {
			disconnect();
			useInternet = true;
			InternalReceiver.start();
			engine = createEngine();
			fix.setEngine( engine);
		} catch( Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * With a null url, nothing is opened, but the name is still stored. An engine is only created
	 * when the connection is a StreamConnection.
	 */
	public final void connect(String name, String url) throws Exception {
		try {
			disconnect();
			useInternet = false;
			displayName = name;
			this.url = url;
			if(url != null) {
				connection = javax.microedition.io.Connector.open( url);
				if(connection instanceof javax.microedition.io.StreamConnection) {
					javax.microedition.io.StreamConnection streamConnection = 
						(javax.microedition.io.StreamConnection) connection;
					DeviceLink.open(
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
	 * Can be called repeatedly. A failing close is ignored, and the connection is cleared anyway.
	 */
	public final void disconnect() {
		fix.setEngine( (GpsEngine) null);
		if( InternalReceiver.isActive()) InternalReceiver.stop();
		if( DeviceLink.isOpen()) DeviceLink.close();
		if(connection != null) {
			try {
				connection.close();
			} catch( java.io.IOException ex) {}
			connection = null;
		}
	}
	
	public final static boolean isConnected() {
		if(DeviceLink.isOpen() || (InternalReceiver.isActive())) {
			return true;
		}		
		return false;
	}
	
	public final void setTrackListener( TrackListener tl) {
		fix.setTrackListener( tl);
	}

	/** 
	 * retrieve the last known location
	 */ 
	public final LocationInfo getLocation() {
		if(fix != null) {
			return fix.getLastLocation();
		}
		return null;
	}
	
	public final void clearLandmark() {
		setLandmark( (Landmark) null);
	}
	
	/**
	 * Clears landmark first. loadRoute() then sets it to the current waypoint when the route has
	 * any.
	 */
	public final void setRoute( Route s, int i, boolean r) {
		landmark = null;
		route = s;
		routeIndex = i;
		routeRepeat = r;
		loadRoute();
		refreshLandmarks();
		updateAlarm();
		screen.targetChanged();
	}
	
	public final void nextWaypoint() {
		// Skips empty slots; for example, [A, null, C] at index 0 moves to 2. If only empty slots
		// follow, the index is left unchanged.
		if(waypoints != null && routeIndex < waypoints.length-1) {
			//search next index after this
			Landmark waypoint = null;
			for( int index = routeIndex+1; index < waypoints.length; index++) {
				if((waypoint = waypoints[index]) != null) {
					routeIndex = index;
					break;
				}
			}
			if(waypoint != null) {
				//set this as the new target landmark
				refreshWaypoints();
				updateAlarm();
			}
		}
	}
	
	public final void previousWaypoint() {
		// Mirrors nextWaypoint(), searching backwards for the nearest non-empty slot.
		if(waypoints != null && routeIndex > 0) {
			//search any next index before this
			Landmark waypoint = null; 
			for( int index = routeIndex-1; index >= 0; index--) {
				if((waypoint = waypoints[index]) != null) {
					routeIndex = index;
					break;
				}
			}
			if(waypoint != null) {
				//set this as the new target landmark
				refreshWaypoints();
				updateAlarm();
			}
		}
	}
	
	private void loadRoute() {
		//reload the route from the store
		if(route != null) {
			try {
				// Reloads by id so that edits made in the store are picked up.
				route = dataStore.getRoute(dataStore.getRouteId(route));
				waypoints = new Landmark[route.size()];
			} catch( Exception ex) {
				ex.printStackTrace();
			}
			// Clamps the index into the route; for example, size 3 with index 5 becomes 2.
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
			screen.setWaypoints( (Landmark[]) null, 0);
		} else {
			try {	
				java.util.Enumeration enumeration = dataStore.getRouteLandmarks( route);
				if(enumeration != null) {
					int index = 0;
					while(enumeration.hasMoreElements()) {
						// Filled from slot 0 in enumeration order. The array was sized from
						// route.size().
						waypoints[index] = (Landmark) enumeration.nextElement();
						index++;
					}
					refreshWaypoints();
				} else {
					waypoints = null;
					screen.setWaypoints( (Landmark[]) null, 0);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Empty slots are dropped. index counts the non-empty slots before routeIndex, so it points
	 * into the compacted array. For example, [A, null, C, D] with routeIndex 2 gives [A, C, D] and
	 * index 1, which is C.
	 */
	private void refreshWaypoints() {
		//collect the waypoints and the index of the current one
		int index = 0;
		java.util.Vector r = new java.util.Vector();
		for(int i = 0; i < waypoints.length; i++) {
			Landmark waypoint = waypoints[i];
			if(waypoint != null) {
				r.addElement( waypoint);
				if(i < routeIndex) {
					index++;
				}
			}
		}
		if( r.size() == 0) {
			screen.setWaypoints( (Landmark[]) null, 0);
		} else {
			Landmark[] waypoints = new Landmark[ r.size()];
			r.copyInto( waypoints);
			// The current waypoint becomes the selected landmark.
			landmark = waypoints[ index];
			screen.setWaypoints( waypoints, index);
		}
	}
	
	public final void setLandmark( Landmark lm) {
		//remove any route
		setRoute( null, 0, false);
		//set new landmark
		landmark = lm;
		resolveLandmark();
		refreshLandmarks();
		updateAlarm();
		screen.targetChanged();
	}
	
	/** reloads the selected landmark from the store and shows it */
	private void resolveLandmark() {
		if( landmark != null) {
			try {
				landmark = dataStore.getLandmark( dataStore.getLandmarkId( landmark));
			} catch( java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		screen.setLandmark( landmark);
	}
	
	public final void setTrip( Trip t) {
		trip = t;
		getTrackLog().setTrip(trip);
		screen.setTrip(trip);
	}
	
	private void refreshTrip() {
		screen.setTrip(trip);
	}
	
	/** update the landmarks shown on the screen */
	public final void refreshLandmarks() {
		// When all landmarks are hidden, only the route's waypoints or the single selected
		// landmark are shown.
		if(screen.showLandmarks) {
			try {
				java.util.Enumeration enumeration =	dataStore.getLandmarks();
				java.util.Vector r = new java.util.Vector();
				while( enumeration != null && enumeration.hasMoreElements()) {
					r.addElement( enumeration.nextElement());			
				}
				Landmark[] landmarks = new Landmark[ r.size()];
				r.copyInto( landmarks);
				screen.setLandmarks( landmarks);
			} catch(java.io.IOException ex) {
				ex.printStackTrace();
			}
		} else { 
			//if not showing all landmarks 
			//update landmark/route locally
			screen.setLandmarks( (Landmark[]) null);
			if(route != null) {
				loadRoute();
			} else {
				if(landmark != null) {
					screen.setLandmarks( new Landmark[]{ landmark});
				}
			}
		}
	}
	
	public final AltitudeAlarm getAltitudeAlarm() {
		return fix.altitudeAlarm;
	}
	
	/** resets the altitude alarm and targets the selected landmark in engine state 1 */
	public final void updateAlarm() {
		getAltitudeAlarm().reset();
		if(landmark != null && getEngineState() == 1) {
			getAltitudeAlarm().setTarget(this.landmark.position);
		}
	}
	
	public final SafetyConfig getSafetyConfig() {
		return fix.safetyConfig;
	}
	
	public final TrackLog getTrackLog() {
		return fix.trackLog;
	}
	
	public final PositionSender getSendPosition() {
		return fix.sendPosition;
	}
	
	public final TimeModel getTimeModel() {
		// Every call updates the time model before returning it, including calls made only to read
		// settings.
		fix.timeModel.update( null);
		return fix.timeModel;
	}
	
	public final SpeedMonitor getSpeedMonitor() {
		return fix.speedMonitor;
	}
	
	public final void setUnit( int u) {
		unit = u;
		getAltitudeAlarm().setUnit( unit);
		updateAlarm();
		screen.setUnit( unit);
	}
	
	public final int getMode() {
		return fix.mode;
	}
	
	public final void setUsername( String uc) {
		username = uc;
		// Kept in step with ConnectionConfig, which holds its own copy.
		ConnectionConfig.getInstance().username = uc;
	}
	
	public final void setPassword( String pwd) {
		password = pwd;
		ConnectionConfig.getInstance().password = pwd;
	}
}
