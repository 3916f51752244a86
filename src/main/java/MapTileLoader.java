/*
 * Fills the shared tile cache from three sources: an HTTP server, files in a local folder and
 * resources bundled with the application. Each source turns a coordinate and zoom into an integer
 * tile key, writes the key as hex for the request or file name, and stores the bytes under that
 * key. The server and file paths first walk the lower-zoom keys derived from the target key. They
 * stop early when one of those is cached but not complete. A table of pending keys keeps a tile
 * from being requested again while its download is running.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class MapTileLoader {
    private static MapTileLoader instance = new MapTileLoader();
    
    /**
     * Must be set before any server download, because downloadTile appends ?id= and the hex key to
     * it.
     */
    public String serverUrl = null;
    private String localMapUrl = "file:///maps/";
    private String resourcePrefix = "/";

    /**
     * Off unless a caller sets it, since the constructor also sets it to false. While it is off,
     * every file read returns false.
     */
    public boolean fileLoadingEnabled = false;

    private RecordIndex tileCache = RecordIndex.getInstance();
    /**
     * Keys whose download is running, each stored as an Integer mapped to itself. Only membership
     * is checked.
     */
    private Hashtable pending = new Hashtable();    

    private MapTileLoader() {
        try {
            this.fileLoadingEnabled = false;
        } catch (Throwable t) {            
        }
    }
        
    // Access methods
    public static MapTileLoader getInstance() {
        return instance;
    }
    
    // Downloading maps from server
    public final boolean loadTile(double lat, double lon, int zoom, boolean recursive) throws IOException {
        return this.loadTileAndChildren(TileMath.latLonToKey(lat, lon, zoom), recursive);    
    }
    
    public final boolean loadTile(double lat, double lon, int zoom) throws IOException {
        return this.loadTile(lat, lon, zoom, true);
    }
    
    /**
     * With recursive false, a tile already in the cache ends the call at once. With recursive
     * true, the target is fetched again even if it is cached.
     */
    private boolean loadTileAndChildren(int key, boolean recursive) throws IOException {
        // Do not try to download or read existing tiles
        if (!recursive && this.tileCache.hasKey(key)) {
            return true;
        }
                
        // Load all tiles from smallest zoom
        int maxZoomLevel = TileMath.zoomOf(key);
        // i runs from 0 to zoomOf(key) - 1. For a zoom-3 key this checks toLowerZoom(key, 0),
        // (key, 1) and (key, 2). Missing ones are downloaded, and the result of each download is
        // not checked.
        for (int i=0; i<maxZoomLevel; i++) {
            int subTileKey = TileMath.toLowerZoom(key, i);
            if (!this.tileCache.hasKey(subTileKey)) {
                downloadTile(subTileKey);
            } else if (!this.tileCache.hasPrimary(subTileKey)) {
                // Stop while a lower zoom tile is not complete
                return false;
            }
        }        
        // Only the result for the target key decides the return value.
        return downloadTile(key);
    }
    
    private boolean downloadTile(int key) throws IOException {            
        // A second request for the same key while one is running gets false instead of a duplicate
        // download.
        if (this.isPending(key)) {
            return false;
        }
        this.markPending(key);
                
        String id = TileMath.toHex(key);
        String path = serverUrl + "?id=" + id;
        try {                            
            byte[] tileData = StreamClient.getInstance().request(path, StreamClient.httpGetMethod, null);
            this.tileCache.store(key, tileData);            
            return true;
        } catch (HttpException hex) {
            // An HTTP error still counts as handled: null is stored for the key and true is
            // returned.
            this.tileCache.store(key, null);
            return true;            
        } catch (IOException ioex) {
            // I/O failures reach the caller, and the finally block clears the pending mark before
            // they leave.
            throw ioex;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Runs on every exit path, so a key that failed can be requested again.
            this.unmarkPending(key);
        }           
        return false;
    }
        
    // Access to local map files
    public final boolean loadFileTiles(double lat, double lon, int zoom) throws IOException {
        return this.loadFileTileTree(TileMath.latLonToKey(lat, lon, zoom));
    }
    
    private boolean loadFileTileTree(int key) throws IOException {        
        // Load all tiles from smallest zoom
        int maxZoomLevel = TileMath.zoomOf(key);
        for (int i=0; i<maxZoomLevel; i++) {
            int subTileKey = TileMath.toLowerZoom(key, i);
            if (!this.tileCache.hasKey(subTileKey)) {
                readFileTile(subTileKey);
            } else if (!this.tileCache.hasPrimary(subTileKey)) {
                // Stop while a lower zoom tile is not complete
                return false;
            }
        }        
        return readFileTile(key);
    }                

    private boolean readFileTile(int key) throws IOException {
        // File loading can be disabled
        if (!this.fileLoadingEnabled) {
            return false;
        }
        
        String id = TileMath.toHex(key);
        String path = localMapUrl + id + ".mp";
            
        try {                            
            InputConnection mapFile = (InputConnection)Connector.open(path);
            InputStream stream = mapFile.openInputStream();            
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead = -1;
            byte[] chunk = new byte[256];
            // Copies in 256-byte chunks until read returns -1, so the whole file is in memory
            // before it is stored.
            while ((bytesRead = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            this.tileCache.store(key, buffer.toByteArray());
            stream.close();
            mapFile.close();
            return true;        
        } catch (IOException ioex) {
            throw ioex;
        } catch (Throwable t) {
            t.printStackTrace();
        }                   
        return false;
    }

    // Access to bundled resources
    public final boolean loadResourceTile(double lat, double lon, int zoom) {
        return readResourceTile(TileMath.latLonToKey(lat, lon, zoom));
    }
    
	public static Class classRef;

    /**
     * Unlike the server and file paths, this path prints every failure, I/O included, and returns
     * false.
     */
    private boolean readResourceTile(int key) {
        String id = TileMath.toHex(key);
        String path = resourcePrefix + id + ".mp";
            
        try {                        
            // The Class object for java.lang.Class is looked up once and cached in classRef.
            // Because the path starts with a slash, the resource name is resolved from the root
            // and not from a package.
            InputStream stream = (classRef == null ? (classRef = classForName("java.lang.Class")) : classRef).getResourceAsStream(path);
            // A missing resource gives null, which returns false without printing anything.
            if (stream == null) {
                return false;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead = -1;
            byte[] chunk = new byte[256];
            while ((bytesRead = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            this.tileCache.store(key, buffer.toByteArray());
            stream.close();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }                   
        return false;
    }
    
    // Multiple access control
    private boolean isPending(int key) {
        return this.pending.containsKey(new Integer(key));
    }
    
    private void markPending(int key) {
        Integer tileKey = new Integer(key);
        this.pending.put(tileKey, tileKey);
    }
    
    private void unmarkPending(int key) {
        this.pending.remove(new Integer(key));
    }
    
    private static Class classForName(String name) {
            try {
                    return Class.forName(name);
            } catch (ClassNotFoundException e) {
                    // Turns the checked exception into an error, so callers need not declare it.
                    throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
