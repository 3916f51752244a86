public final class LocationTracker2 {

    private static boolean running = false;
    
    private LocationTracker2() {}


    /**
     * True only if the location API class resolves and LocationService2 initialises. Any
     * Throwable, including linkage errors, means unsupported.
     */
    public static boolean isSupported() {
        try{
            Class.forName("javax.microedition.location.LocationProvider");
            LocationService2.getInstance();
            return true;
        } catch(Throwable e) {
            return false;
        }
    }

    public static void start() throws FetchTimeoutException {
        LocationService2.start();
        // Set only after start returned without throwing.
        running = true;
    }

    public static void stop() {
        if(LocationTracker2.isRunning()) {
            LocationService2.stop();
        } 
        
        running = false;
    }


    public static boolean isRunning() {
        return running;
    }
}
