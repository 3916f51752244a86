/*
 * Shows a scrollable, zoomable map screen whose MapLayer draws into the GameCanvas buffer, with
 * the centre coordinates and a mode icon on top. Keys, pointer gestures and menu commands move or
 * zoom the layer, then call redraw to paint it and flush it. Location events from onPoint recentre
 * the view while following is set, and reload the shown track when its endTime changes. Read,
 * download, resource and auto-load actions each start a thread that asks MapTileLoader for tiles
 * at the current centre and level. When the loader reports success, the thread repaints through
 * refresh; an IOException shows an error alert.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen that draws a MapLayer into the GameCanvas buffer, overlaid with the centre
 * coordinates and a mode icon. Tile loads run on their own threads and repaint through refresh.
 */
public final class MapCanvas extends NavigationCanvas implements PointListener {
   /**
    * Set by any pointer drag and cleared at release, so pointerReleased can tell a drag from a
    * tap.
    */
   private boolean dragging = false;
   /**
    * Press position as an offset from the canvas centre, stored by pointerPressed for
    * pointerReleased.
    */
   private int pressX = 0;
   private int pressY = 0;
   /**
    * While true, onPoint recentres on each valid fix. An arrow-key pan clears it, and
    * updateCommands shows Follow only while it is false.
    */
   private boolean following = false;
   /**
    * When true, up and down zoom and left and right do nothing; when false, the arrows pan. FIRE
    * toggles it, and it also picks which icon redraw paints.
    */
   private boolean panMode = true;
   /**
    * While true, every key press calls autoLoadMap. It is cleared if an auto-load download throws
    * IOException.
    */
   private boolean autoLoad = false;
   private Graphics offscreen;
   private RecordIndex mapManager;
   private MapTileLoader mapDownloader;
   private NavigatorApp app;
   private MapLayer mapView;
   /**
    * The track shown as a route. onPoint compares its endTime with lastMapTime, so the points are
    * read again only after the track changes.
    */
   private Track currentMap;
   private long lastMapTime;
   /**
    * onIcon is drawn while panMode is true and offIcon otherwise; both stay null if loading the
    * image fails.
    */
   private Image onIcon;
   private Image offIcon;
   private Font font;
   private UnitFormatter formatter;
   private LandmarkForm landmarkForm;
   private MapsSettingsForm settingsForm;
   private ConfirmAlert alert;
   private OutlinePainter textRenderer;
   private final Command readMapCommand;
   private final Command loadResCommand;
   private final Command downloadMapCommand;
   private final Command deleteMapCommand;
   private final Command newLandmarkCommand;
   private final Command followCommand;
   private final Command startAutoloadCommand;
   private final Command stopAutoloadCommand;
   private final Command settingsCommand;

   public MapCanvas() {
      this(false);
   }

   /**
    * Map visibility follows the current setting of the app's mapView.
    */
   private MapCanvas(boolean mapMode) {
      this(mapMode, NavigatorApp.getInstance().mapView.isMapShown());
   }

   public MapCanvas(boolean mapMode, boolean mapShown) {
      this.offscreen = this.getGraphics();
      this.mapManager = RecordIndex.getInstance();
      this.mapDownloader = MapTileLoader.getInstance();
      this.app = NavigatorApp.getInstance();
      this.mapView = null;
      this.currentMap = null;
      this.lastMapTime = 0L;
      this.onIcon = null;
      this.offIcon = null;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.formatter = new UnitFormatter();
      this.landmarkForm = null;
      this.settingsForm = null;
      this.alert = null;
      this.textRenderer = OutlinePainter.create(this.getGraphics());
      this.readMapCommand = new Command("Read Map", Command.SCREEN, 2);
      this.loadResCommand = new Command("Load Res Map", Command.SCREEN, 2);
      this.downloadMapCommand = new Command("Download Map", Command.SCREEN, 3);
      this.deleteMapCommand = new Command("Delete Map", Command.SCREEN, 4);
      this.newLandmarkCommand = new Command("New Landmark", Command.SCREEN, 5);
      this.followCommand = new Command("Follow", Command.SCREEN, 7);
      this.startAutoloadCommand = new Command("Start Autoload", Command.SCREEN, 8);
      this.stopAutoloadCommand = new Command("Stop Autoload", Command.SCREEN, 8);
      this.settingsCommand = new Command("Settings", Command.SCREEN, 9);
      this.setTitle("Map");
      MapScreen screen = this.app.mapView;
      // Full-screen mode is set before the MapLayer is sized, because getWidth and getHeight
      // depend on it.
      this.setFullScreenMode(screen.fullScreen);
      // The Graphics is fetched again after the mode change, and offscreen and the outline painter
      // share that one object.
      this.textRenderer.graphics = this.offscreen = this.getGraphics();
      this.mapView = new MapLayer(this.getWidth(), this.getHeight());
      this.mapView.setRotationLocked(false);
      this.mapView.setPerspective(false);
      this.mapView.customMarker = false;
      this.mapView.showMarker = false;
      // The layer starts from the reduction level and zoom level kept on the app's map settings
      // screen.
      this.mapView.setThreshold(screen.getReductionLevel());
      this.mapView.setZoomLevel(screen.getZoomLevel());
      // The same unit value goes to both the layer and the formatter, so map labels and text use
      // one unit system.
      int unit = this.app.unit;
      this.mapView.units = unit;
      this.formatter.unitSystem = unit;
      LocationFix fix;
      // Without a fix, the view keeps the centre MapLayer starts with.
      if((fix = this.app.getFix()) != null) {
         Coordinate position = fix.coordinates;
         double latitude = position.latitude;
         double longitude = position.longitude;
         this.mapView.setCenter(latitude, longitude);
      }

      this.following = false;
      GridLayer layer;
      boolean visible;
      // Map mode always shows the layer and adds the tile commands. Otherwise only New Landmark is
      // added, and visibility follows mapShown.
      if(mapMode) {
         this.mapView.fadeMode = true;
         // Read Map is added only when the loader allows file loading.
         if(this.mapDownloader.fileLoadingEnabled) {
            this.addCommand(this.readMapCommand);
         }

         this.addCommand(this.downloadMapCommand);
         this.addCommand(this.deleteMapCommand);
         this.addCommand(this.startAutoloadCommand);
         layer = this.mapView;
         visible = true;
      } else {
         this.addCommand(this.newLandmarkCommand);
         layer = this.mapView;
         visible = mapShown;
      }

      // Both branches pick mapView, so only the visibility differs between the two modes.
      layer.visible = visible;
      this.addCommand(this.settingsCommand);
      this.updateCommands();

      // If either image fails to load, the missing icon stays null and redraw skips drawing it.
      try {
         this.onIcon = Image.createImage("/zm.png");
         this.offIcon = Image.createImage("/pn.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The first frame is painted here, so the screen is not blank before any event arrives.
      this.redraw();
   }

   /**
    * The target is always passed to the layer, null included, but only a non-null waypoint moves
    * the centre.
    */
   public final void setMapObject(Waypoint waypoint) {
      this.mapView.setTarget(waypoint);
      if(waypoint != null) {
         Coordinate position = waypoint.position;
         double latitude = position.latitude;
         double longitude = position.longitude;
         this.mapView.setCenter(latitude, longitude);
      }

   }

   public final void setMapObjects(Waypoint[] waypoints) {
      this.mapView.setTargets(waypoints);
      // An empty array (a search without hits) leaves the centre as it is.
      if(waypoints != null && waypoints.length > 0 && waypoints[0] != null) {
         Coordinate position = waypoints[0].position;
         double latitude = position.latitude;
         double longitude = position.longitude;
         this.mapView.setCenter(latitude, longitude);
      }

   }

   /**
    * Centres on the chosen entry; for example, index 2 of five waypoints centres on waypoints[2].
    * An index at or past the array length leaves the centre unchanged.
    */
   public final void setMapObjectAt(Waypoint[] waypoints, int index) {
      this.mapView.setTargets(waypoints, index);
      // An empty array leaves the centre as it is.
      if(waypoints != null && index < waypoints.length && waypoints[index] != null) {
         Coordinate position = waypoints[index].position;
         double latitude = position.latitude;
         double longitude = position.longitude;
         this.mapView.setCenter(latitude, longitude);
      }

   }

   /**
    * Loads the track with centring on its last point, then repaints.
    */
   public final void setMap(Track track) {
      this.loadMap(track, true);
      this.redraw();
   }

   /**
    * Reads all of the track's points into an array of pointCount entries and hands it to the layer
    * as the route. setMap passes centerOnLast true; onPoint passes false, so live track updates do
    * not move the view. A null track or no points clears the route. On IOException the old route
    * stays and only the stack trace is printed.
    */
   private void loadMap(Track track, boolean centerOnLast) {
      this.currentMap = track;
      if(track != null) {
         try {
            TrackStoreBase store = TrackStoreBase.getInstance();
            Enumeration points = store.getPoints(track);
            TrackPoint[] route = new TrackPoint[track.pointCount];
            if(points != null && points.hasMoreElements()) {
               int count = 0;

               while(points.hasMoreElements()) {
                  route[count] = (TrackPoint)points.nextElement();
                  ++count;
               }

               this.mapView.setRoute(route);
               if(centerOnLast) {
                  // The last stored point is at pointCount - 1; for example, a 50-point track
                  // centres on route[49].
                  TrackPoint last = route[track.pointCount - 1];
                  this.mapView.setCenter(last.latitude, last.longitude);
                  return;
               }
            } else {
               this.mapView.setRoute(null);
               return;
            }
         } catch (IOException e) {
            e.printStackTrace();
            return;
         }
      } else {
         this.mapView.setRoute(null);
      }

   }

   /**
    * Follow is offered only while not following. Exactly one of Start and Stop Autoload is shown,
    * matching autoLoad. Adding a command that is already present has no effect in LCDUI, so
    * calling this repeatedly is harmless.
    */
   public final void updateCommands() {
      if(this.following) {
         this.removeCommand(this.followCommand);
      } else {
         this.addCommand(this.followCommand);
      }

      if(this.autoLoad) {
         this.removeCommand(this.startAutoloadCommand);
         this.addCommand(this.stopAutoloadCommand);
      } else {
         this.removeCommand(this.stopAutoloadCommand);
         this.addCommand(this.startAutoloadCommand);
      }

   }

   public final void keyPressed(int keyCode) {
      switch(keyCode) {
      case KEY_POUND:
         // '#' key
         this.mapView.setThreshold(this.mapView.threshold - 1);
         break;
      case KEY_STAR:
         // '*' key
         this.mapView.setThreshold(this.mapView.threshold + 1);
         break;
      default:
         // Arrow keys are read as game actions, so the mapping follows the device's own arrow
         // keys.
         switch(this.getGameAction(keyCode)) {
         case UP:
            if(this.panMode) {
               this.mapView.zoomIn();
            } else {
               this.following = false;
               this.mapView.panLeft();
            }
            break;
         case LEFT:
            if(!this.panMode) {
               this.following = false;
               this.mapView.panDown();
            }
            break;
         case RIGHT:
            if(!this.panMode) {
               this.following = false;
               this.mapView.panUp();
            }
            break;
         case DOWN:
            if(this.panMode) {
               this.mapView.zoomOut();
            } else {
               this.following = false;
               this.mapView.panRight();
            }
            break;
         case FIRE:
            this.panMode = !this.panMode;
         }
      }

      // Any key may have moved the view, so while auto-load is on, a tile load is tried at the new
      // centre.
      if(this.autoLoad) {
         this.autoLoadMap();
      }

      // A pan clears following, so the commands are refreshed to bring Follow back.
      this.updateCommands();
      this.redraw();
   }

   public final void keyReleased(int keyCode) {
      super.keyReleased(keyCode);
   }

   public final void keyRepeated(int keyCode) {
      super.keyRepeated(keyCode);
   }

   /**
    * Only the drag flag matters; pointerReleased works out the movement from the press and release
    * points.
    */
   public final void pointerDragged(int x, int y) {
      this.dragging = true;
      this.getWidth();
      this.getHeight();
   }

   /**
    * Converts to an offset from the centre; for example, on a 240-pixel-wide canvas a press at x
    * 100 is stored as -20.
    */
   public final void pointerPressed(int x, int y) {
      x -= this.getWidth() / 2;
      y -= this.getHeight() / 2;
      this.pressX = x;
      this.pressY = y;
   }

   /**
    * Both points are centre-relative. For a drag from (10, 20) to (40, 50), the deltas are -30 and
    * -30, so the layer pans by (-30, 30) with y negated.
    */
   public final void pointerReleased(int x, int y) {
      x -= this.getWidth() / 2;
      y -= this.getHeight() / 2;
      if(this.dragging) {
         int deltaX = this.pressX - x;
         int deltaY = this.pressY - y;
         this.mapView.panByPixels(deltaX, -deltaY);
      } else {
         // A tap first pans the tapped spot to the centre, then zooms in. On a 240 by 320 canvas,
         // a tap at (180, 100) becomes (60, -60) and pans by (60, 60).
         this.mapView.panByPixels(x, -y);
         this.mapView.zoomIn();
      }

      this.redraw();
      // Cleared after the redraw so the next press starts as a tap.
      this.dragging = false;
   }

   public final void refresh() {
      this.redraw();
   }

   /**
    * Synchronized on the same monitor as redraw's drawing block, so a paint never reads the buffer
    * while a loader thread is writing it.
    */
   public final synchronized void paint(Graphics graphics) {
      super.paint(graphics);
   }

   /**
    * Loader threads call this through refresh while the UI thread also draws. Locking on the same
    * monitor as paint keeps writes to the shared buffer apart; the flush waits for the event thread,
    * whose paint takes that monitor, so it runs after the lock is released.
    */
   private void redraw() {
      synchronized(this) {
         this.mapView.paintMap(this.offscreen);
         this.drawCoordinates(this.offscreen);
         Image icon;
         if((icon = this.panMode?this.onIcon:this.offIcon) != null) {
            this.offscreen.drawImage(icon, this.getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
         }
      }

      this.flushGraphics();
   }

   private void drawCoordinates(Graphics graphics) {
      graphics.setFont(this.font);
      String latitudeText = " LAT: ";
      String longitudeText = " LON: ";
      // coordinateFormat 1 selects the precise format; any other value selects the default.
      switch(NavigatorApp.getInstance().coordinateFormat) {
      case 1:
         latitudeText = (new StringBuffer()).append(latitudeText).append(UnitFormatter.formatLatitudePrecise(this.mapView.centerLatitude)).toString();
         longitudeText = (new StringBuffer()).append(longitudeText).append(UnitFormatter.formatLongitudePrecise(this.mapView.centerLongitude)).toString();
         break;
      default:
         latitudeText = (new StringBuffer()).append(latitudeText).append(UnitFormatter.formatLatitude(this.mapView.centerLatitude)).toString();
         longitudeText = (new StringBuffer()).append(longitudeText).append(UnitFormatter.formatLongitude(this.mapView.centerLongitude)).toString();
      }

      // The outline pass comes first and the plain text is drawn over it in colour 0, which is
      // black in LCDUI's RGB form, so the text stays readable on any map colour.
      graphics.setColor(12632256);
      this.textRenderer.drawOutlinedString(latitudeText, 1, 1, Graphics.TOP | Graphics.LEFT);
      // The longitude line sits one font height below the latitude line.
      this.textRenderer.drawOutlinedString(longitudeText, 1, this.font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(0);
      graphics.drawString(latitudeText, 1, 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(longitudeText, 1, this.font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.followCommand) {
         this.following = true;
         this.updateCommands();
         // onPoint is called at once with the current fix, so the view jumps to it without waiting
         // for the next event; a null or invalid fix leaves the view as it is.
         this.onPoint(null, this.app.getFix());
      } else if(this.alert != null && command == this.alert.yesCommand) {
         // Enabling http first lets the repeated downloadMap call pass its connection check
         // instead of showing the alert again.
         StreamClient.getInstance().httpEnabled = true;
         DisplayManager.show(this);
         this.downloadMap();
      } else if(this.alert != null && command == this.alert.noCommand) {
         DisplayManager.show(this);
      } else if(command == this.readMapCommand) {
         this.readMap();
      } else if(command == this.readMapCommand) {
         this.readMap();
      } else if(command == this.startAutoloadCommand) {
         this.autoLoad = true;
         this.updateCommands();
         this.autoLoadMap();
      } else if(command == this.stopAutoloadCommand) {
         this.autoLoad = false;
         this.updateCommands();
      } else if(command == this.downloadMapCommand) {
         this.downloadMap();
      } else if(command == this.loadResCommand) {
         this.loadResMap();
      } else if(command == this.deleteMapCommand) {
         // Delete Map snaps the layer to a level, has the layer refresh, and repaints the canvas.
         this.mapView.snapToLevel();
         this.mapView.refresh();
         this.refresh();
      } else if(command == this.newLandmarkCommand) {
         this.newLandmark();
      } else if(this.landmarkForm != null && displayable == this.landmarkForm && (command == this.landmarkForm.saveCommand || command == this.landmarkForm.cancelCommand)) {
         DisplayManager.show(this);
      } else if(command == this.settingsCommand) {
         this.openSettings();
      } else if(this.settingsForm != null && displayable == this.settingsForm && command == this.settingsForm.backCommand) {
         // Returning from settings applies the reduction level only if it changed, which avoids a
         // needless repaint.
         MapScreen screen = this.app.mapView;
         if(this.mapView.threshold != screen.getReductionLevel()) {
            this.mapView.setThreshold(screen.getReductionLevel());
            this.refresh();
         }

         DisplayManager.show(this);
      } else {
         super.commandAction(command, displayable);
      }

   }

   /**
    * The loader thread reads the centre and level when it runs, not when the command is chosen.
    * The canvas repaints only when loadFileTiles returns true; an IOException shows the load error
    * alert.
    */
   private void readMap() {
      new Thread() {
         public final void run() {
            try {
               if(MapCanvas.getMapDownloader(MapCanvas.this).loadFileTiles(MapCanvas.getMapView(MapCanvas.this).centerLatitude, MapCanvas.getMapView(MapCanvas.this).centerLongitude, MapCanvas.getMapView(MapCanvas.this).level)) {
                  MapCanvas.getMapView(MapCanvas.this).refresh();
                  MapCanvas.this.refresh();
               }
            } catch (IOException e) {
               e.printStackTrace();
               MapCanvas.showLoadError(MapCanvas.this, e.getMessage());
            }

         }
      }.start();
   }

   private void downloadMap() {
      StreamClient client;
      // The confirmation alert appears only when the client is neither connected nor allowed to
      // use http; otherwise the tile download starts at once.
      if(!(client = StreamClient.getInstance()).isConnected() && !client.httpEnabled) {
         this.showHttpAlert();
      } else {
         new Thread() {
            public final void run() {
               try {
                  if(MapCanvas.getMapDownloader(MapCanvas.this).loadTile(MapCanvas.getMapView(MapCanvas.this).centerLatitude, MapCanvas.getMapView(MapCanvas.this).centerLongitude, MapCanvas.getMapView(MapCanvas.this).level)) {
                     MapCanvas.getMapView(MapCanvas.this).refresh();
                     MapCanvas.this.refresh();
                  }
               } catch (IOException e) {
                  e.printStackTrace();
                  MapCanvas.showLoadError(MapCanvas.this, e.getMessage());
               }

            }
         }.start();
      }
   }

   /**
    * Loads a tile from the application's resources on a separate thread and repaints when the
    * loader returns true. No exception is caught here.
    */
   private void loadResMap() {
      new Thread() {
         public final void run() {
            if(MapCanvas.getMapDownloader(MapCanvas.this).loadResourceTile(MapCanvas.getMapView(MapCanvas.this).centerLatitude, MapCanvas.getMapView(MapCanvas.this).centerLongitude, MapCanvas.getMapView(MapCanvas.this).level)) {
               MapCanvas.getMapView(MapCanvas.this).refresh();
               MapCanvas.this.refresh();
            }

         }
      }.start();
   }

   private void showHttpAlert() {
      // The alert is kept in a field so that commandAction can match its yes and no commands.
      this.alert = new ConfirmAlert("Http Connection", null, 1);
      this.alert.setString("Http and Proxy disabled. Enable http?");
      this.alert.setCommandListener(this);
      DisplayManager.showAlert(this.alert, this);
   }

   /**
    * Shows the exception message after a fixed prefix in an alert over this canvas.
    */
   private void showLoadError(String message) {
      ConfirmAlert errorAlert;
      (errorAlert = new ConfirmAlert("IO Error", null, 0)).setString((new StringBuffer()).append("Can't load map:\n").append(message).toString());
      DisplayManager.showAlert(errorAlert, this);
   }

   /**
    * Does nothing when the record index already holds the centre at the current level. Otherwise a
    * thread first tries stored file tiles; any exception there just falls through to a download. A
    * download IOException turns auto-load off, updates the commands and reports the error.
    */
   private void autoLoadMap() {
      if(!this.mapManager.containsPoint(this.mapView.centerLatitude, this.mapView.centerLongitude, this.mapView.level)) {
         new Thread() {
            public final void run() {
               try {
                  boolean loaded = false;

                  try {
                     loaded = MapCanvas.getMapDownloader(MapCanvas.this).loadFileTiles(MapCanvas.getMapView(MapCanvas.this).centerLatitude, MapCanvas.getMapView(MapCanvas.this).centerLongitude, MapCanvas.getMapView(MapCanvas.this).level);
                  } catch (Exception ignored) {
                     // fall back to downloading the tile
                  }

                  if(loaded) {
                     MapCanvas.getMapView(MapCanvas.this).refresh();
                     MapCanvas.this.refresh();
                  } else if(MapCanvas.getMapDownloader(MapCanvas.this).loadTile(MapCanvas.getMapView(MapCanvas.this).centerLatitude, MapCanvas.getMapView(MapCanvas.this).centerLongitude, MapCanvas.getMapView(MapCanvas.this).level, false)) {
                     MapCanvas.getMapView(MapCanvas.this).refresh();
                     MapCanvas.this.refresh();
                  }
               } catch (IOException e) {
                  e.printStackTrace();
                  // Turning auto-load off stops later key presses from repeating a failing
                  // download.
                  MapCanvas.setAutoLoad(MapCanvas.this, false);
                  MapCanvas.this.updateCommands();
                  MapCanvas.showLoadError(MapCanvas.this, e.getMessage());
               }

            }
         }.start();
      }
   }

   /**
    * A new form is created each time. It is kept in a field so that its back command can be
    * recognised in commandAction.
    */
   private void openSettings() {
      this.settingsForm = new MapsSettingsForm();
      this.settingsForm.setCommandListener(this);
      DisplayManager.show(this.settingsForm);
   }

   /**
    * The new landmark sits at the map centre, with an empty name and all three accuracy values
    * zero.
    */
   private void newLandmark() {
      AccuracyPosition position = new AccuracyPosition(this.mapView.centerLatitude, this.mapView.centerLongitude, 0.0F, 0.0F, 0.0F);
      Waypoint waypoint = new Waypoint("", null, position, null);
      this.landmarkForm = new LandmarkForm(waypoint);
      this.landmarkForm.setCommandListener(this);
      DisplayManager.show(this.landmarkForm);
   }

   public final void onPoint(LocationService service, LocationFix fix) {
      boolean changed = false;
      // A changed endTime means the track was extended, so its route is read again without moving
      // the view.
      if(this.currentMap != null && this.currentMap.endTime != this.lastMapTime) {
         this.loadMap(this.currentMap, false);
         this.lastMapTime = this.currentMap.endTime;
         changed = true;
      }

      if(this.following && fix != null && fix.valid) {
         Coordinate position = fix.coordinates;
         double latitude = position.latitude;
         double longitude = position.longitude;
         this.mapView.setCenter(latitude, longitude);
         this.mapView.setCourse(fix.course);
         changed = true;
      }

      // Repaints only when the route or the centre changed, so fixes that change nothing cost no
      // drawing.
      if(changed) {
         this.redraw();
      }

   }

   /**
    * State changes need no action on this screen.
    */
   public final void onStateChanged(LocationService service, int state) {
   }

   /**
    * These static accessors give the anonymous loader threads access to the canvas's private
    * state.
    */
   public static MapLayer getMapView(MapCanvas canvas) {
      return canvas.mapView;
   }

   public static MapTileLoader getMapDownloader(MapCanvas canvas) {
      return canvas.mapDownloader;
   }

   public static void showLoadError(MapCanvas canvas, String message) {
      canvas.showLoadError(message);
   }

   /**
    * Returns the value just assigned.
    */
   public static boolean setAutoLoad(MapCanvas canvas, boolean enabled) {
      return canvas.autoLoad = enabled;
   }
}
