/**
 * Holds a static instance field, and its constructor ignores all four arguments.
 */
public final class SensorConfig {
   private static SensorConfig instance = null;

   public SensorConfig(float value, boolean enabled, float lower, float upper) {
   }
}
