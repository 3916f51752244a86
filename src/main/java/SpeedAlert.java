import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Tests location updates against a speed threshold and triggers warnings.
 */
public final class SpeedAlert extends LocationHolder {

  // ---------------- Configuration ------------------

  /**
   * The maximum speed to allow.
   */
  public float speedLimit  = 0;

  /**
   * Determines whether the speed warning is active or not.
   */
  public boolean alertEnabled = false;

  /**
   * Determines whether the user should be warned by playing a tone or displaying a screen.
   */
  public boolean useTone = false;

  // ------------------- State ---------------------

  /**
   * The last speed the user has measured, either above the speed limit or 10 percent below.
   */
  private float lastSpeed = 0;

  /**
   * The UnitFormatter is used to format the localized speed for the user.
   */
  private UnitFormatter formatter = new UnitFormatter();

  // --------------------------------------------------------

  /**
   * Checks for the speed constraint. If the speed is exceeded, warns the user.
   *
   * @param fix A LocationFix containing a valid speed value.
   */
  public final LocationFix checkSpeed(LocationFix fix) {
    if(fix == null || !fix.valid) {
      return fix;
    }

    float speed = fix.speed;
    if(Float.isNaN(speed)) {
      // The speed on this fix is unknown.
      return fix;
    }

    // The tone sounds on every fix above the limit. The screen alert appears only when crossing
    // over the limit from below.
    if(alertEnabled && speed > speedLimit) {
      if(useTone) {
        playWarningTone(speed);
      } else if(lastSpeed < speedLimit && !useTone) {
        showSpeedAlert(speed);
      }

      lastSpeed = speed;
    } else if(speed < speedLimit * 0.9) {
      lastSpeed = speed;
    }

    return fix;
  }

  /**
   * Plays a tone whose note depends on the exceedance of the speed.
   *
   * @param speed
   *  The current speed of the user.
   */
  private void playWarningTone(float speed) {
    try {
      // For example, 120 with a limit of 100 gives an overFactor of 20 and note 80. The note is
      // capped at 100 from 140% of the limit upward.
      int overFactor   = (int)((speed / speedLimit - 1) * 100);
      int warningStage = 60 + Math.min(40, overFactor);

      // The tone lasts 50 ms at volume 100.
      Manager.playTone(warningStage, 50, 100);
    } catch(MediaException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows a modal screen if the user exceeds the speed limit.
   *
   * @param speed
   *  The current speed of the user.
   */
  private void showSpeedAlert(float speed) {
    // The unit setting is read again for each alert.
    formatter.unitSystem = NavigatorApp.getInstance().unit;

    Alert alert = new Alert("Speed Limit");
    // The alert is dismissed after 2 seconds.
    alert.setTimeout(2000);
    alert.setType(AlertType.WARNING);
    alert.setString("Your speed is " + formatter.formatSpeed(speed));

    DisplayManager.show(alert);
  }
}
