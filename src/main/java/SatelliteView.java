/*
 * Draws a GPS status screen into the GameCanvas buffer: a sky plot of satellite positions over
 * signal bars, with the fix type and the count of used satellites. Each location event calls
 * redraw, which reads whether storage is open and the current satellites from StorageFacade before
 * it draws. The Precision command is offered only when a satellite set is held, and it opens an
 * alert listing HDOP, VDOP and PDOP.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SatelliteView extends NavigationCanvas implements PointListener {
   /**
    * Replaced on every redraw, and null whenever storage is closed; updateCommands uses it to show
    * or hide Precision.
    */
   private SatelliteInfo satellites = null;
   private boolean connected = false;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private Graphics bufferGraphics;
   /**
    * Kept so that commandAction can recognise the alert's OK command.
    */
   private ConfirmAlert precisionAlert = null;
   private final Command precisionCommand = new Command("Precision", Command.SCREEN, 1);

   public SatelliteView() {
      this.bufferGraphics = this.getGraphics();
      this.setFullScreenMode(NavigatorApp.getInstance().mapView.fullScreen);
      // The Graphics is fetched again after the full-screen change, so drawing uses the buffer for
      // the settled screen size.
      this.bufferGraphics = this.getGraphics();
      // satellites is still null here, so Precision stays hidden until an event follows a redraw
      // that found satellites.
      this.updateCommands();
      this.redraw();
   }

   private void updateCommands() {
      if(this.satellites != null) {
         this.addCommand(this.precisionCommand);
      } else {
         this.removeCommand(this.precisionCommand);
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.precisionCommand) {
         this.showPrecision();
      } else if(this.precisionAlert != null && command == this.precisionAlert.okCommand) {
         DisplayManager.show(this);
      } else {
         super.commandAction(command, displayable);
      }
   }

   /**
    * The fix itself is not used. updateCommands runs before redraw reads new satellites, so the
    * command follows the satellites held from the previous redraw.
    */
   public final void onPoint(LocationService service, LocationFix fix) {
      this.updateCommands();
      this.redraw();
   }

   public final void onStateChanged(LocationService service, int state) {
      this.updateCommands();
      this.redraw();
   }

   /**
    * Storage state is read again on every call. Open storage with no satellites yet shows "Please
    * wait ...", and closed storage shows "Not connected". The HCENTER|BASELINE anchor centres the
    * message.
    */
   private void redraw() {
      Graphics graphics = this.bufferGraphics;
      graphics.setFont(this.font);
      graphics.setColor(ColorTheme.getBaseColor());
      // The background is cleared over the whole clip area before anything is drawn.
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.setColor(ColorTheme.getAccentColor());
      this.connected = StorageFacade.isOpen();
      // Satellites are requested only while storage is open; otherwise the field is set to null.
      this.satellites = this.connected?StorageFacade.getSatellites():null;
      if(this.satellites != null && this.connected) {
         this.drawBars(graphics);
         this.drawGrid(graphics);
         this.drawSatellites(graphics);
         this.drawInfo(graphics);
      } else {
         String message;
         if(this.connected) {
            message = "Please wait ...";
         } else {
            message = "Not connected";
         }

         graphics.drawString(message, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
      }

      this.flushGraphics();
   }

   /**
    * The plot is a square of side min(width, height). With a 240 by 320 clip and a 12-pixel font,
    * the size is 240 and the outer circle is 216 across, centred at (120, 120), with crosshairs
    * inset by one font height.
    */
   private void drawGrid(Graphics graphics) {
      graphics.setColor(ColorTheme.getBlendedColor());
      int fontHeight = this.font.getHeight();
      int width = graphics.getClipWidth();
      int size;
      int diameter = (size = Math.min(width, graphics.getClipHeight())) - 2 * fontHeight;
      graphics.drawLine(width / 2, fontHeight, width / 2, size - fontHeight);
      graphics.drawLine(fontHeight, diameter / 2 + fontHeight, width - fontHeight, diameter / 2 + fontHeight);
      graphics.drawArc((width - diameter) / 2, (size - diameter) / 2, diameter, diameter, 0, 360);
      // The rings are one third and two thirds of the outer diameter, 72 and 144 in the example,
      // which drawSatellites' radius formula places at elevations 60 and 30.
      diameter /= 3;
      graphics.drawArc((width - diameter) / 2, (size - diameter) / 2, diameter, diameter, 0, 360);
      diameter *= 2;
      graphics.drawArc((width - diameter) / 2, (size - diameter) / 2, diameter, diameter, 0, 360);
   }

   private void drawSatellites(Graphics graphics) {
      if(this.satellites != null && this.connected) {
         graphics.setFont(this.font);
         int fontHeight = this.font.getHeight();
         int width = graphics.getClipWidth();
         int height = graphics.getClipHeight();
         int size = Math.min(width, height);
         int diameter = Math.min(width, height) - 2 * fontHeight;
         int accentColor = ColorTheme.getAccentColor();
         int baseColor = ColorTheme.getBaseColor();
         graphics.setColor(accentColor);
         // Marker size is the width of two digits plus 2, so a two-digit PRN fits inside the
         // circle.
         int markerSize = this.font.stringWidth("88") + 2;
         if(this.satellites != null) {
            for(int index = 0; index < this.satellites.satelliteCount; ++index) {
               if(this.satellites.getPrn(index) != 0) {
                  int prn = this.satellites.getPrn(index);
                  int elevation = this.satellites.getElevation(index);
                  // azimuth 0 points up, elevation 90 lies in the centre of the plot
                  double angle = Math.toRadians(this.satellites.getAzimuth(index) - 90);
                  // The radius is (90 - elevation) / 180 times the diameter. With diameter 216 and
                  // width 240, azimuth 90 at elevation 0 gives angle 0, x = 108 + 120 = 228 and y
                  // = size / 2, on the outer ring to the right.
                  int x = (int)(Math.cos(angle) * (90 - elevation) * diameter / 180.0) + width / 2;
                  int y = (int)(Math.sin(angle) * (90 - elevation) * diameter / 180.0) + size / 2;
                  int snr = this.satellites.getSnr(index);
                  int textColor = accentColor;
                  int fillColor;
                  // An SNR of -1 gets a base-colour fill. A used satellite is filled with the base
                  // colour averaged with a fixed colour. Any other satellite gets an accent fill
                  // with base-colour text.
                  if(snr == -1) {
                     textColor = accentColor;
                     fillColor = baseColor;
                  } else if(this.satellites.isUsed(index)) {
                     fillColor = ColorUtils.average(baseColor, '\uff00');
                  } else {
                     textColor = baseColor;
                     fillColor = accentColor;
                  }

                  graphics.setColor(fillColor);
                  graphics.fillArc(x - markerSize / 2, y - markerSize / 2, markerSize, markerSize, 0, 360);
                  graphics.setColor(ColorUtils.average(baseColor, accentColor));
                  graphics.drawArc(x - markerSize / 2, y - markerSize / 2, markerSize, markerSize, 0, 360);
                  graphics.setColor(textColor);
                  // PRNs under 10 get a leading zero. The HCENTER|BOTTOM anchor plus the
                  // half-font offset centres the text vertically on the marker.
                  graphics.drawString(prn < 10?(new StringBuffer()).append("0").append(prn).toString():String.valueOf(prn), x, y + fontHeight / 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
               }
            }
         }
      }

   }

   private void drawBars(Graphics graphics) {
      int width = graphics.getClipWidth();
      int height = graphics.getClipHeight();
      int accentColor = ColorTheme.getAccentColor();
      int baseColor = ColorTheme.getBaseColor();
      graphics.setFont(this.font);
      int fontHeight = this.font.getHeight();
      if(this.satellites != null && this.connected) {
         // Each satellite slot gets an equal share of the width; for example, 240 pixels over 12
         // slots gives 20-pixel bars drawn 17 wide, with a 3-pixel gap.
         int barWidth = width / this.satellites.satelliteCount;
         int baseline = height - 2;

         for(int index = 0; index < this.satellites.satelliteCount; ++index) {
            if(this.satellites.getPrn(index) != 0) {
               int prn = this.satellites.getPrn(index);
               int snr = this.satellites.getSnr(index);
               String label;
               // Pads one-digit PRNs, so 7 becomes "07" and charAt(1) below always exists.
               if((label = String.valueOf(prn)).length() <= 1) {
                  label = (new StringBuffer()).append('0').append(label).toString();
               }

               int color;
               if(snr == -1) {
                  color = ColorUtils.average(accentColor, baseColor);
               } else {
                  color = accentColor;
               }

               graphics.setColor(color);
               // SNR is read as a percentage of the baseline height; for example, with a 320-pixel
               // clip the baseline is 318, and SNR 45 gives a bar 143 pixels tall.
               int barHeight = baseline * snr / 100;
               // Only used satellites get a filled bar; every satellite gets an outline.
               if(this.satellites.isUsed(index)) {
                  graphics.setColor(ColorUtils.average('\uff00', baseColor));
                  graphics.fillRect(index * barWidth, baseline - barHeight, barWidth - 3, barHeight);
               }

               graphics.setColor(ColorUtils.average(accentColor, baseColor));
               graphics.drawRect(index * barWidth, baseline - barHeight, barWidth - 3, barHeight);
               graphics.setColor(accentColor);
               // The two label digits are stacked vertically at the bar's centre, the first one
               // font height above the second, so narrow bars still fit them.
               graphics.drawChar(label.charAt(0), index * barWidth + barWidth / 2, baseline - fontHeight, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawChar(label.charAt(1), index * barWidth + barWidth / 2, baseline, Graphics.HCENTER | Graphics.BASELINE);
            }
         }
      }

   }

   private void drawInfo(Graphics graphics) {
      graphics.setFont(this.font);
      String fixText = " -";
      if(this.satellites != null) {
         // bit 4 marks a 3D fix, bit 2 a 2D fix
         if((this.satellites.fixFlags & 4) != 0) {
            fixText = "3D";
         } else if((this.satellites.fixFlags & 2) != 0) {
            fixText = "2D";
         }

         graphics.setColor(ColorTheme.getAccentColor());
         graphics.drawString(fixText, 1, 1, Graphics.TOP | Graphics.LEFT);
         int usedSatellites = 0;

         // fixFlags holds no count, so the count shown top right comes from isUsed instead.
         for(int index = 0; index < this.satellites.satelliteCount; ++index) {
            if(this.satellites.isUsed(index)) {
               ++usedSatellites;
            }
         }

         // The count is right-aligned two pixels in from the canvas's right edge.
         graphics.drawString(String.valueOf(usedSatellites), this.getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * With no satellites the alert opens empty. Otherwise it lists HDOP, VDOP and PDOP, one per
    * line.
    */
   private void showPrecision() {
      String text = "";
      if(this.satellites != null) {
         String line = (new StringBuffer()).append(text).append("HDOP:").append(this.satellites.hdop).toString();
         line = (new StringBuffer()).append(line).append("\nVDOP:").append(this.satellites.vdop).toString();
         text = (new StringBuffer()).append(line).append("\nPDOP:").append(this.satellites.pdop).toString();
      }

      this.precisionAlert = new ConfirmAlert("Precision", text);
      this.precisionAlert.setCommandListener(this);
      this.precisionAlert.addCommand(this.precisionAlert.okCommand);
      DisplayManager.show(this.precisionAlert);
   }
}
