public final class InternalReceiver {

    private static boolean running = false;
    
    private InternalReceiver() {}


    /**
     * True only if the location API class resolves and InternalLocationService initialises. Any
     * Throwable, including linkage errors, means unsupported.
     */
    public static boolean isSupported() {
        try{
            Class.forName("javax.microedition.location.LocationProvider");
            InternalLocationService.getInstance();
            return true;
        } catch(Throwable e) {
            return false;
        }
    }

    public static void start() throws FetchTimeoutException {
        InternalLocationService.start();
        // Set only after start returned without throwing.
        running = true;
    }

    public static void stop() {
        if(InternalReceiver.isRunning()) {
            InternalLocationService.stop();
        } 
        
        running = false;
    }


    public static boolean isRunning() {
        return running;
    }
}
