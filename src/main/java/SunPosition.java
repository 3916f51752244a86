/*
 * Computes the sun's altitude and azimuth in degrees for the latitude and longitude fields at the
 * current time. update chains three steps that must run in this order. First it finds the Julian
 * day from the UTC clock, then the sun's ecliptic longitude from that day, then equatorial and
 * local horizontal coordinates using sidereal time. Set latitude and longitude before calling
 * update.
 */
import java.util.Calendar;
import java.util.TimeZone;

public final class SunPosition {
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    private double sunLongitude = 0.0d;
    private double eclipticLatitude = 0.0d;
    public double altitude;
    public double azimuth;
    private double julianDay;

    public final void update() {
        computeJulianDay();
        computeSunLongitude();
        computeAltitudeAzimuth();
    }

    private void computeSunLongitude() {
        // Julian centuries since the J2000 epoch, day 2451545.0.
        double z = (this.julianDay - 2451545.0d) / 36525.0d;
        // The mean anomaly, in radians for Math.sin below.
        double meanAnomaly = Math.toRadians(357.5291d + (35999.0503d * z) - (0.0001559d * z * z) - (4.8E-7d * z * z * z));
        double meanLongitude = 280.46645d + (36000.76983d * z) + (3.032E-4d * z * z);
        // Brings the mean longitude into the 0 to 360 range before the correction terms are added.
        while (meanLongitude > 360.0d) {
            meanLongitude -= 360.0d;
        }
        while (meanLongitude < 0.0d) {
            meanLongitude += 360.0d;
        }
        // Adds the equation of centre, three sine terms of the mean anomaly, to get the true
        // longitude.
        this.sunLongitude = meanLongitude + ((((1.9146d - (0.004817d * z)) - (1.4E-5d * z * z)) * Math.sin(meanAnomaly))
                + ((0.019993d - (1.01E-4d * z)) * Math.sin(2.0d * meanAnomaly)) + (2.9E-4d * Math.sin(3.0d * meanAnomaly)));
    }

    private void computeJulianDay() {
        // In UT, so the raw offset subtracted below is 0; a local calendar's hour would keep the
        // daylight-saving hour, which the raw offset leaves out.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        double h = c.get(Calendar.HOUR_OF_DAY) + (c.get(Calendar.MINUTE) / 60.0d) + (c.get(Calendar.SECOND) / 3600.0d)
                - (c.getTimeZone().getRawOffset() / 3600000.0d);
        double year = c.get(Calendar.YEAR);
        double month = c.get(Calendar.MONTH) + 1;
        double day = c.get(Calendar.DAY_OF_MONTH);
        // January and February count as months 13 and 14 of the previous year, as the Julian day
        // formula needs.
        if (month <= 2.0d) {
            month += 12.0d;
            year -= 1.0d;
        }
        this.julianDay = ((int) (365.25d * year)) + ((int) (30.6001d * (month + 1.0d))) - 15 + 1720996.5d + day + (h / 24.0d);
    }

    private void computeAltitudeAzimuth() {
        double z = (this.julianDay - 2451545.0d) / 36525.0d;
        double lonRad = Math.toRadians(this.sunLongitude);
        double betaRad = Math.toRadians(this.eclipticLatitude);
        double e0 = 23.43929111111111d - (((46.815d * z) + (0.00059d * z * z) - (0.001813d * z * z * z)) / 3600.0d);
        double eclipRad = Math.toRadians(e0);
        // Ecliptic to equatorial coordinates
        double x = Math.cos(betaRad) * Math.cos(lonRad);
        double y = (Math.cos(eclipRad) * Math.cos(betaRad) * Math.sin(lonRad)) - (Math.sin(eclipRad) * Math.sin(betaRad));
        double sinDecl = (Math.sin(eclipRad) * Math.cos(betaRad) * Math.sin(lonRad)) - (Math.cos(eclipRad) * Math.sin(betaRad));
        double cosDecl = Math.sqrt(1.0d - (sinDecl * sinDecl));
        // The half-angle form of right ascension, 2·atan(y / (x + cos δ)), scaled straight to
        // degrees.
        double rightAscension = 114.59155902616465d * TrigMath.atan(y / (x + cosDecl));
        double declination = 57.29577951308232d * TrigMath.atan(sinDecl / cosDecl);
        // Greenwich sidereal time in degrees. Adding the longitude, east positive, gives the local
        // value.
        double siderealDegrees = 280.46061837d + (360.98564736629d * (this.julianDay - 2451545.0d)) + (0.000387933d * z * z)
                - (z * z * z / 3.871E7d);
        double hourAngle = siderealDegrees + this.longitude;
        double hourAngleOffset = hourAngle - rightAscension;
        double latRad = Math.toRadians(this.latitude);
        double declRad = Math.toRadians(declination);
        double hRad = Math.toRadians(hourAngleOffset);
        this.altitude = TrigMath.asin((Math.sin(latRad) * Math.sin(declRad)) + (Math.cos(latRad) * Math.cos(declRad) * Math.cos(hRad)));
        this.altitude = Math.toDegrees(this.altitude);
        // The azimuth comes back in radians, is converted to degrees, and the loops below wrap it
        // into the 0 to 360 range.
        this.azimuth = TrigMath.atan2(-Math.sin(hRad), (Math.cos(latRad) * Math.tan(declRad)) - (Math.sin(latRad) * Math.cos(hRad)));
        this.azimuth = Math.toDegrees(this.azimuth);
        while (this.azimuth > 360.0d) {
            this.azimuth -= 360.0d;
        }
        while (this.azimuth < 0.0d) {
            this.azimuth += 360.0d;
        }
    }
}
