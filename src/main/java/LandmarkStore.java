/*
 * Keeps landmarks, categories and routes for named stores, each backed by a record store named
 * after the store plus ".lms", reading and writing records through RecordStoreManager. Stores are
 * found lazily: the first lookup lists record stores ending in ".lms" into a static table, and the
 * first getInstance creates the default store. Each instance loads its landmark, category and
 * route tables on first use and keeps them in step with every add, update and delete, firing the
 * inherited added, updated or removed events. A landmark or route counts as owned when its key is
 * the very String object held as the store name and its recordId is 0 or more.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LandmarkStore extends FileStore {

    /**
     * Cached result of getStore(null); deleteStore("default") clears it so the next getInstance
     * creates the store again.
     */
    private static FileStore defaultStore = null;
    /**
     * Static table of known stores, filled once by loadStores and afterwards changed only by
     * createStore and removeStore; storesLoaded guards that one-time listing.
     */
    private static Hashtable stores = new Hashtable();
    private static boolean storesLoaded = false;

    /**
     * Per-instance caches, each null until its getter first loads it: routes by record id,
     * landmarks by record id, and categories by name mapped to the string record id.
     */
    private Hashtable routes;
    private Hashtable landmarks;
    private Hashtable categories;

    /**
     * A null name becomes "default", the same key getStore uses for the default store.
     */
    private LandmarkStore(String name) {
        super(name != null ? name : "default");
    }


    /**
     * Opening with create set to true makes the record store if it is absent, and it is closed at
     * once because this step only ensures it exists. A RecordStoreException is rethrown as an
     * IOException that keeps only its message.
     */
    private static void createStore(String name) throws IOException {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name
                + ".lms", true, RecordStore.AUTHMODE_ANY, true);

            recordStore.closeRecordStore();
            // loadStores runs the one-time listing first if needed; put then replaces any instance
            // already held under this name.
            loadStores().put(name, new LandmarkStore(name));

        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }


    /**
     * The manager's handle is closed before deletion, since RMS refuses to delete an open record
     * store. A failure is printed and swallowed, and the table entry then stays.
     */
    private static void removeStore(String name) {
        try {
            RecordStoreManager.getInstance().closeStore(name);
            RecordStore.deleteRecordStore(name + ".lms");
            loadStores().remove(name);

        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists record stores only on the first call; a null list, meaning none exist, still marks the
     * table as loaded.
     */
    private static Hashtable loadStores() {
        if (!storesLoaded) {
            String[] list = RecordStore.listRecordStores();

            if (list != null) {

                for (int i = 0; i < list.length; i++) {
                    if (list[i].endsWith(".lms")) {
                        stores.put(list[i], new LandmarkStore(list[i]));
                    }
                }
            }
            storesLoaded = true;
        }

        return stores;
    }


    /**
     * The default store, created on the first call.
     */
    public static FileStore getInstance() {
        return getStore((String) null);
    }


    /**
     * Synchronized so that concurrent first calls create the default store once. If creation
     * fails, the error is printed, null is returned and the next call tries again. A non-null name
     * is only looked up and yields null when it is unknown.
     */
    private synchronized static FileStore getStore(String name) {
        if (name == null) {
            if (defaultStore == null) {
                try {
                    createStore("default");
                    defaultStore = (LandmarkStore) loadStores().get("default");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return defaultStore;

        } else {
            return (LandmarkStore) loadStores().get(name);
        }
    }


    /**
     * Deleting "default" also drops the cached default instance, so getInstance recreates it.
     */
    public static void deleteStore(String name)
        throws IOException, NavigationException {
        if (name != null) {
            removeStore(name);

            if (name.equals("default")) {
                defaultStore = null;
            }

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * A non-null category must already exist in this store, or IllegalArgumentException is thrown
     * before anything is written. An owned landmark is rewritten in place; any other landmark is
     * appended as a new record and takes this store's name and the new id. In both cases the cache
     * is updated and an added event fires.
     */
    public final void addLandmark(Waypoint landmark, String category)
        throws IOException {
        if (landmark == null) {
            throw new NullPointerException();
        }

        if (category != null) {
            if (getCategories().containsKey(category)) {
                landmark.addItem(category);

            } else {
                throw new IllegalArgumentException("The category: " + category
                    + " was not added to this landmark store");
            }
        }

        // key is compared by reference, so only a landmark whose key is this very name String, as
        // set below, is treated as already stored here.
        if (landmark.recordId > -1 && (landmark.key == name)) {
            saveRecord(landmark);

        } else {
            byte[] bytes = landmark.toBytes();
            int id = RecordStoreManager.getInstance().addLocation(name, bytes);
            landmark.key = name;
            landmark.recordId = id;
        }

        // Keyed by the id held at this point, so re-adding an owned landmark replaces its old
        // cache entry.
        landmarksOf(this).put(new Integer(landmark.recordId), landmark);
        fireAdded(landmark);
    }


    /**
     * Reads the cache only; an unknown id gives null.
     */
    public final Waypoint getRecord(int id) throws IOException {
        return (Waypoint) landmarksOf(this).get(new Integer(id));
    }


    /**
     * key is a category and name a landmark name, and either may be null to match everything.
     * Matches are collected into a Vector as the enumeration is built, and null is returned
     * instead of an empty enumeration.
     */
    public final Enumeration search(String key, String name) throws IOException {
        return nullIfEmpty(new Enumeration() {
            private String category;
            private String landmarkName;
            private double minLatitude;
            private double maxLatitude;
            private double minLongitude;
            private double maxLongitude;
            private Enumeration results;

            {
                category = key;
                landmarkName = name;
                // These bounds cover the whole globe, so for coordinates in normal ranges only the
                // category and name tests can reject a landmark.
                minLatitude = -90.0;
                maxLatitude = 90.0;
                minLongitude = -180.0;
                maxLongitude = 180.0;

                try {
                    Enumeration all = landmarksOf(LandmarkStore.this).elements();
                    Vector matching = new Vector();

                    while (all.hasMoreElements()) {
                        Waypoint landmark = (Waypoint) all.nextElement();

                        if (accepts(landmark)) {
                            matching.addElement(landmark);
                        }
                    }

                    results = matching.elements();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            public final Object nextElement() {
                return results.nextElement();
            }


            public final boolean hasMoreElements() {
                return results.hasMoreElements();
            }


            // Tests run in order: category membership, then exact name, where a landmark with a
            // null name fails whenever a name is given, then position.
            private boolean accepts(Waypoint landmark) {
                if (category != null && !landmark.containsItem(category)) {
                    return false;
                }

                if (landmarkName != null
                    && !landmarkName.equals(landmark.name)) {
                    return false;
                }

                // A landmark without a position always passes the area test.
                if (landmark.position == null) {
                    return true;
                }

                double latitude = landmark.position.latitude;
                double longitude = landmark.position.longitude;
                boolean inside;

                // longitude bounds that wrap around the 180th meridian
                if (minLongitude > maxLongitude) {
                    // Example: min 170 and max -170 accepts longitudes above 170 or below -170, a
                    // 20-degree band across the meridian.
                    inside = minLatitude <= latitude && maxLatitude >= latitude
                        && (minLongitude < longitude
                            || maxLongitude > longitude);

                } else {
                    inside = minLatitude <= latitude
                        && minLongitude <= longitude
                        && maxLongitude >= longitude
                        && maxLatitude >= latitude;
                }

                return inside;
            }
        });
    }


    /**
     * Enumerates the live cache in Hashtable order; unlike search, it may return an empty
     * enumeration rather than null.
     */
    public final Enumeration listRecords() throws IOException {
        return landmarksOf(this).elements();
    }


    /**
     * Removes the category key from a stored landmark and rewrites it. A landmark with recordId below
     * 0 is left untouched, but a null key still throws.
     */
    public final void removeFromCategory(Waypoint landmark, String key)
        throws IOException {
        if (key == null) {
            throw new NullPointerException();
        }

        if (landmark.recordId > -1) {
            landmark.removeItem(key);
            landmarksOf(this).put(new Integer(landmark.recordId), landmark);
            // The record is written after the cache is updated, and no updated event fires for a
            // category removal.
            saveRecord(landmark);
        }
    }


    /**
     * key is a category name; a null landmark throws instead of returning false.
     */
    public final boolean matches(Waypoint landmark, String key) {
        if (landmark != null) {
            return landmark.containsItem(key);

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Matches by recordId alone, without checking which store either object belongs to.
     */
    public final boolean linkRecord(Waypoint landmark, IdList route) {
        if (landmark != null && route != null) {
            return route.containsId(landmark.recordId);

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Rewrites an existing record. recordId must be 0 or more; store ownership is not checked here.
     */
    public final void updateLandmark(Waypoint landmark)
        throws IOException, NavigationException {
        if (landmark.recordId < 0) {
            throw new NavigationException("The landmark was not loaded from a landmark store");
        }

        // The write comes before the cache update and the event, so a failed write throws
        // IOException and leaves both unchanged.
        saveRecord(landmark);
        landmarksOf(this).put(new Integer(landmark.recordId), landmark);
        fireUpdated(landmark);
    }


    /**
     * Overwrites the record at recordId with the landmark's current bytes.
     */
    private void saveRecord(Waypoint landmark) throws IOException {
        byte[] bytes = landmark.toBytes();
        RecordStoreManager.getInstance().updateLocation(name, landmark.recordId,
            bytes);
    }


    /**
     * Deletes a landmark owned by this store. When both keys are null, recordId -2 is rejected. The
     * record is removed only when recordId is 0 or more. recordId is then reset to -1, so a later
     * addLandmark stores it as new.
     */
    public final void deleteLandmark(Waypoint landmark)
        throws IOException, NavigationException {
        if (landmark != null) {
            // Example: with name "a", a key holding that same "a" object passes; a key equal in
            // text but a different String object fails; a null key with a null name passes unless
            // recordId is -2.
            if (landmark.key == name
                && (landmark.key != null || landmark.recordId != -2)) {
                if (landmark.recordId > -1) {
                    RecordStoreManager.getInstance().removeLocation(name,
                        landmark.recordId);
                }

                // A negative recordId is also removed from the cache, which does nothing unless an
                // entry sits under that id.
                landmarksOf(this).remove(new Integer(landmark.recordId));
                // Told while it still has its id, so a route using it is recognised.
                fireRemoved(landmark);
                landmark.recordId = -1;

            } else {
                throw new NavigationException("This landmark belongs to a "
                    + "different store: " + landmark.key);
            }

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Enumerates category names, loading them on first use.
     */
    public final Enumeration enumerateAll() {
        return getCategories().keys();
    }


    /**
     * Loaded once; afterwards this is the same table that addCategory and deleteCategory modify.
     */
    private Hashtable getCategories() {
        if(categories == null) {
            categories = loadCategories();
        }
        
        return categories;
    }


    /**
     * Inverts the manager's id-to-bytes table into name-to-id, decoding bytes with the platform
     * default charset. Records with identical text collapse into one entry, and the later one in
     * enumeration order wins.
     */
    private Hashtable loadCategories() {
        Hashtable strings = RecordStoreManager.getInstance().readStrings(name);
        Hashtable map = new Hashtable(strings.size());
        Enumeration keys = strings.keys();

        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            byte[] bytes = (byte[]) strings.get(key);
            map.put(new String(bytes), key);
        }

        return map;
    }


    /**
     * Null throws NullPointerException and a duplicate name throws IllegalArgumentException. A new
     * name is written to the manager first, and the id it returns is what the cache stores.
     */
    public final void addCategory(String category)
        throws IOException, NavigationException {
        if (category != null) {
            if (getCategories().containsKey(category)) {
                throw new IllegalArgumentException("Category '" + category
                    + "' already exists in LandmarkStore " + name);

            } else {
                int id = RecordStoreManager.getInstance().addString(category,
                    name);
                getCategories().put(category, new Integer(id));
                fireAdded(category);
            }

        } else {
            throw new NullPointerException();
        }
    }


    public final void deleteCategory(String category)
        throws IOException, NavigationException {
        if (category != null) {
            // search returns null when no landmark is in the category, hence the check; each
            // member is rewritten without the category.
            Enumeration records = search(category, null);
            
            if (records != null) 
                while (records.hasMoreElements()) {
                    removeFromCategory((Waypoint) records.nextElement(), category);
                }

            // The category string is removed only after every member has been rewritten without
            // it.
            RecordStoreManager.getInstance().removeString(category, name);
            getCategories().remove(category);
            fireRemoved(category);

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Looks up a cached route by record id; null when absent.
     */
    public final IdList getEntry(int id) throws IOException {
        return (IdList) getRouteMap().get(new Integer(id));
    }


    public final Enumeration listEntries() {
        return getRouteMap().elements();
    }


    private Hashtable getRouteMap() {
        if(routes == null) {
            routes = loadRoutes();
        }
        
        return routes;
    }


    /**
     * Builds an IdList for each stored route from its bytes, its record id and this store's name.
     */
    private Hashtable loadRoutes() {
        Hashtable records = RecordStoreManager.getInstance().getRoutes(name);
        Hashtable map = new Hashtable(records.size());
        Enumeration keys = records.keys();

        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            byte[] bytes = (byte[]) records.get(key);
            map.put(key, new IdList(bytes, key.intValue(), name));
        }

        return map;
    }


    /**
     * Same ownership rule as addLandmark. Only a newly added route is put in the map and announced
     * as added; an existing one is just rewritten.
     */
    public final void addEntry(IdList route) throws IOException {
        if (route.recordId > -1 && (route.key == name)) {
            saveEntry(route);

        } else {
            byte[] bytes = route.toBytes();
            // The new id is assigned before key; the route is then cached under that id and
            // announced as added.
            route.recordId = RecordStoreManager.getInstance().addRoute(name,
                bytes);
            route.key = name;
            getRouteMap().put(new Integer(route.recordId), route);
            fireAdded(route);
        }
    }


    /**
     * Same order as updateLandmark: write, then cache, then event, so a failed write changes
     * nothing else.
     */
    public final void updateEntry(IdList route)
        throws IOException, NavigationException {
        if (route.recordId < 0) {
            throw new NavigationException("The landmark was not loaded from a " 
                + "landmark store");
        }

        saveEntry(route);
        getRouteMap().put(new Integer(route.recordId), route);
        fireUpdated(route);
    }


    /**
     * Overwrites the route record at recordId with the route's current bytes.
     */
    private void saveEntry(IdList route) throws IOException {
        byte[] bytes = route.toBytes();
        RecordStoreManager.getInstance().updateRoute(name, route.recordId, bytes);
    }


    public final void deleteEntry(IdList route)
        throws IOException, NavigationException {
        if (route != null) {
            // Same ownership rule as deleteLandmark, but here recordId is reset to -1 before the
            // removed event, so listeners see -1.
            if (route.key == name 
                && (route.key != null || route.recordId != -2)) {
                if (route.recordId > -1) {
                    RecordStoreManager.getInstance().removeRoute(name,
                        route.recordId);
                }

                getRouteMap().remove(new Integer(route.recordId));
                route.recordId = -1;
                fireRemoved(route);

            } else {
                throw new NavigationException("This route belongs to a "
                    + "different store: " + route.key);
            }

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Same ownership test as deleteEntry. Ids resolve in route order to cached landmarks, and an
     * id with no cached landmark adds a null element. A route with no ids gives null.
     */
    public final Enumeration findEntries(IdList route)
        throws NavigationException {
        if (route.key == name && (route.key != null || route.recordId != -2)) {
            int[] ids = route.getIds();
            Vector buffer = new Vector();

            for (int i = 0; i < ids.length; i++) {
                Integer key = new Integer(ids[i]);
                buffer.addElement((Waypoint) landmarksOf(this).get(key));
            }

            return nullIfEmpty(buffer.elements());

        } else {
            throw new NavigationException("This route belongs to a different "
                + "store: " + route.key);
        }
    }


    /**
     * Appends, because index -1 selects addId in insertEntry.
     */
    public final void linkEntry(IdList route, Waypoint landmark)
        throws NavigationException {
        insertEntry(route, landmark, -1);
    }


    /**
     * Checks run in order: nulls, landmark ownership, landmark stored, route ownership, route
     * stored; the first failure throws. Any index other than -1 goes to insertId, and IdList
     * decides how that index is handled. The route is then written through the manager, cached and
     * announced as updated.
     */
    public final void insertEntry(IdList route, Waypoint landmark, int index)
        throws NavigationException {
        if (route != null && landmark != null) {
            if (landmark.key == name
                && (landmark.key != null || landmark.recordId != -2)) {
                if (landmark.recordId < 0) {
                    throw new NavigationException("This landmark is not valid");
                }

                if (route.key == name
                    && (route.key != null || route.recordId != -2)) {
                    if (route.recordId < 0) {
                        throw new NavigationException("This landmark is not "
                            + "valid");
                    }

                    if (index == -1) {
                        route.addId(landmark.recordId);

                    } else {
                        route.insertId(landmark.recordId, index);
                    }

                    RecordStoreManager.getInstance().updateRoute(name,
                        route.recordId, route.toBytes());
                    getRouteMap().put(new Integer(route.recordId), route);
                    fireUpdated(route);

                } else {
                    throw new NavigationException("This route belongs to a "
                        + "different store: " + route.key);
                }

            } else {
                throw new NavigationException("This landmark belongs to a "
                    + "different store: " + landmark.key);
            }

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Unlike insertEntry, ownership is not checked here; only a negative recordId is rejected, and
     * IdList.removeId handles the index.
     */
    public final void removeFromRoute(IdList route, int index)
        throws IOException, NavigationException {
        if (route != null) {
            if (route.recordId < 0) {
                throw new NavigationException("This landmark is not valid");
            }

            route.removeId(index);
            saveEntry(route);
            getRouteMap().put(new Integer(route.recordId), route);
            fireUpdated(route);

        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Turns an empty enumeration into null, so callers must check for null.
     */
    private static Enumeration nullIfEmpty(Enumeration records) {
        return !records.hasMoreElements() ? null : records;
    }


    /**
     * Loaded once per instance and returned live; search, findEntries and every landmark mutator
     * read or change this table through landmarksOf.
     */
    private Hashtable getLandmarks() {
        if(landmarks == null) {
            landmarks = loadLandmarks();
        }
        
        return landmarks;
    }
    
    /**
     * Builds a Waypoint for each stored location from its bytes, its record id and this store's
     * name, keeping the manager's Integer ids as keys.
     */
    private Hashtable loadLandmarks() {
        Hashtable records = RecordStoreManager.getInstance()
                .getLocations(name);
        Hashtable map = new Hashtable(records.size());
        Enumeration keys = records.keys();

        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            byte[] bytes = (byte[]) records.get(key);

            map.put(key, new Waypoint(bytes, key.intValue(), name));
        }

        return map;
    }


    /**
     * Closes every record store the manager holds; instance caches are left as they are.
     */
    public static void closeAll() {
        RecordStoreManager.getInstance().closeAll();
    }


    /**
     * Taken from the manager for this store's name, not from the caches.
     */
    public final int getSize() {
        return RecordStoreManager.getInstance().getSize(name);
    }


    public final int getCount() {
        return RecordStoreManager.getInstance().getRecordCount(name);
    }


    /**
     * Returns the instance's live landmark table, so changes made by a caller change what the
     * store sees; the search enumeration reaches it through LandmarkStore.this.
     */
    public static Hashtable landmarksOf(LandmarkStore store) {
        return store.getLandmarks();
    }
}
