/**
 * Reports whether a named class loads through Class.forName; any Throwable, even an Error, gives
 * false.
 */
public final class ClassUtils {

    public static boolean isClassAvailable(String classname) {
        try{
            Class.forName(classname);
            return true;
        } catch(Throwable e) {
            return false;
        }
    }   
    
    private ClassUtils() {}
}
