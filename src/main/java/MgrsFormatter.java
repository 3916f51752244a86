/**
 * Formats a location according to the MGRS specification.
 */
public final class MgrsFormatter
{

    /**
     * The characters used when encoding MGRS coordinates.
     */
    private static final char[] mgrsLetters = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L',
        'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
        'Y', 'Z'
    };


    private MgrsFormatter() {
    }


    /**
     * Formats a location.
     *
     * @param latitude  The latitude of the location in degrees. Must be between -90 and 90.
     * @param longitude The longitude of the location in degrees. Must be between -180 (inclusive) and 180 (exclusive).
     * @param format    The format to use: 0 -> grid square, 1 -> UTM northing/easting, 2 -> no output.
     * @return A string containing a textual representation of the location according to the MGRS specification.
     */
    public static String format(double latitude, double longitude, int format)
    {
        // Latitude 90 is accepted but longitude 180 is not, so callers must wrap 180 to -180
        // first. The exception carries no message.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude >= 180) {
            throw new IllegalArgumentException();
        }

        // Any format value other than 0, 1 or 2 falls through the switch and returns null.
        String result = null;

        switch (format) {
            case 0 : result = formatGridSquare(latitude, longitude); break;
            case 1 : result = formatUtm(latitude, longitude);  break;
            case 2 : result = formatEmpty();  break;
        }

        return result;
    }


    /**
     * Converts location in geographic coordinates to MGRS grid square formatted location.
     *
     * @param latitude  The latitude of the location.
     * @param longitude The longitude of the location.
     * @return A textual representation of the location.
     */
    private static String formatGridSquare(double latitude, double longitude)
    {
        StringBuffer buffer = new StringBuffer();

        // Shifting by 180 and 90 makes both indices non-negative: lonIndex is 0..359 and latIndex
        // is 0..180. Every lookup below therefore stays inside the 24 letters.
        int lonIndex = (int)Math.floor(longitude + 180);
        int latIndex = (int)Math.floor(latitude + 90);

        // add grid square designator (whole 15 degree squares)
        buffer.append(mgrsLetters[lonIndex / 15]);
        // Example: longitude 10.5 and latitude 45.25 give indices 190 and 135. That yields letters
        // N and K, then L and A, then minutes 30 and 15, so the result is "NLKA3015".
        buffer.append(mgrsLetters[latIndex / 15]);

        // add square designator (whole degrees)
        buffer.append(mgrsLetters[lonIndex % 15]);
        buffer.append(mgrsLetters[latIndex % 15]);

        // The fraction of the whole degree is converted to whole minutes, 0..59, and padded to two
        // digits.
        int east = (int)Math.floor((longitude + 180 - lonIndex) * 60);
        if (east < 10) {
            buffer.append('0');
        }
        buffer.append(east);

        int north = (int)Math.floor((latitude + 90 - latIndex) * 60);
        if (north < 10) {
            buffer.append('0');
        }
        buffer.append(north);

        return buffer.toString();
    }


    /**
     * Converts location in geographic coordinates to MGRS UTM formatted location.
     *
     * @param latitude  The latitude of the location.
     * @param longitude The longitude of the location.
     * @return A textual representation of the location.
     */
    private static String formatUtm(double latitude, double longitude)
    {
        // Beyond the UTM latitude range only a single polar letter is returned, chosen by the sign
        // of the longitude.
        if (latitude < -80) { 
            if (longitude < 0) {
                return "A"; // Universal Polar Stereographic (UPS) grid
            }
            else {
                return "B"; // Universal Polar Stereographic (UPS) grid
            }
        }

        if (latitude >= 84) { 
            if (longitude < 0) {
                return "Y"; // Universal Polar Stereographic (UPS) grid
            }
            else {
                return "Z"; // Universal Polar Stereographic (UPS) grid
            }
        }

        StringBuffer buffer = new StringBuffer();

        // For latitudes in [-80, 84) this yields index 2..21. For example, 45.25 gives
        // floor(125.25 / 8) + 2 = 17, which is 'T'.
        int line = Math.min(21, (int)Math.floor((latitude + 80) / 8) + 2);
        // Six-degree zones are numbered from 1 at -180. Longitude 10.5 gives floor(190.5 / 6) + 1
        // = 32.
        int zone = (int)Math.floor((longitude + 180) / 6) + 1;
        if ((mgrsLetters[line] == 'V') && (zone == 31) && (longitude >= 3)) {
            zone = 32; // special zone adjustment Norway
        }
        else if (mgrsLetters[line] == 'X') {
        
            // special zone adjustment Svalbard
            if ((longitude >= 0) && (longitude < 9)) {
                zone = 31;
            }
            else if ((longitude >= 9) && (longitude < 21)) {
                zone = 33;
            }
            else if ((longitude >= 21) && (longitude < 33)) {
                zone = 35;
            }
            else if ((longitude >= 33) && (longitude < 42)) {
                zone = 37;
            }
        }

        // The zone is padded to two digits, so zone 5 prints as "05".
        if (zone < 10) {
            buffer.append('0');
        }
        buffer.append(zone);
        buffer.append(mgrsLetters[line]); // band letter

        double[] result = new double[2];
        latLonToUtm(Math.toRadians(latitude), Math.toRadians(longitude), zone, result);

        // The cast truncates to whole metres, and each value is then left-padded with zeros to
        // seven digits.
        String easting = String.valueOf((int)result[0]);
        String northing = String.valueOf((int)result[1]);

        buffer.append(' ');
        for (int i = easting.length(); i < 7; ++i) {
            buffer.append('0');
        }
        buffer.append(easting);

        buffer.append(' ');
        for (int i = northing.length(); i < 7; ++i) {
            buffer.append('0');
        }
        buffer.append(northing);

        return buffer.toString();
    }


    /**
     * Returns an empty string.
     *
     * @return The empty string.
     */
    private static String formatEmpty()
    {
        return ""; // no grid
    }


    /**
     * Converts given latitude/longitude to UTM, using a specified zone for the calculation.
     * Parameters are in radians. Easting and northing are stored in the given 2-element {@code double[]}.
     *
     * @param latitude  The latitude to convert to an UTM easting.
     * @param longitude The longitude to convert to an UTM easting.
     * @param zone      The UTM zone to use for the conversion.
     * @param result    The result of the projection.
     * @return The given UTM zone.
     */
    private static double latLonToUtm(double latitude, double longitude, double zone, double[] result)
    {
        double easting;

        // The projection is centred on the zone's own meridian, so coordinates near a zone edge
        // are still computed against the zone chosen by the caller.
        projectTransverseMercator(latitude, longitude, zoneCentralMeridian(zone), result);
        // This applies the UTM scale factor 0.9996 and the 500000 m false easting, so the central
        // meridian maps to easting 500000.
        easting = result[0] * 0.9996 + 500000;
        result[0] = easting;
        result[1] *= 0.9996;
        if (result[1] < 0) {
            // Adding 10000000 m as the southern false northing keeps southern northings positive.
            result[1] += 10000000; // adjust northing for southern hemisphere
        }

        return zone;
    }


    /**
     * Converts latitude/longitude to transverse Mercator coordinates. Parameters are in radians.
     * Returns x/y coordinates in a 2-element {@code double[]}.
     *
     * @param latitude  The latitude to convert to a transverse Mercator easting.
     * @param longitude The longitude to convert to a transverse Mercator easting.
     * @param lon0      The central meridian, i.e., the meridian with the vertical axis of the projection.
     * @param result    The result of the projection.
     */
    private static void projectTransverseMercator(double latitude, double longitude, double lon0, double[] result)
    {
        // These are the semi-axes of the ellipsoid in metres. ep2 is its second eccentricity
        // squared, and nu is the prime-vertical radius of curvature at this latitude.
        double a = 6378137, b = 6356752.315;
        double ep2 = (power(a, 2) - power(b, 2)) / power(b, 2);
        double eta2 = ep2 * power(Math.cos(latitude), 2);
        double nu = power(a, 2) / (b * Math.sqrt(1 + eta2));
        double t = Math.tan(latitude), t2 = t * t;
        // The angle from the central meridian, in radians, is the variable of the power series
        // below.
        double l = longitude - lon0;

        // polynomial coefficients
        double l1 = 1 - t2 + eta2, l3 = 5 - t2 + 9 * eta2 + 4 * (eta2 * eta2);
        double l5 = 5 - 18 * t2 + t2 * t2 + 14 * eta2 - 58 * t2 * eta2;
        double l7 = 61 - 58 * t2 + t2 * t2 + 270 * eta2 - 330 * t2 * eta2;
        double l9 = 61 - 479 * t2 + 179 * (t2 * t2) - t2 * t2 * t2;
        double l11 = 1385 - 3111 * t2 + 543 * (t2 * t2) - t2 * t2 * t2;

        // Easting uses the odd powers of l, and northing uses the meridian arc plus the even
        // powers of l.
        result[0] = nu * Math.cos(latitude) * l + nu / 6 * power(Math.cos(latitude), 3) * l1 * power(l, 3) + 
            nu / 120 * power(Math.cos(latitude), 5) * l5 * power(l, 5) + 
            nu / 5040 * power(Math.cos(latitude), 7) * l9 * power(l, 7);
        result[1] = meridianArc(latitude) + 
            t / 2 * nu * power(Math.cos(latitude), 2) * power(l, 2) + 
            t / 24 * nu * power(Math.cos(latitude), 4) * l3 * power(l, 4) + 
            t / 720 * nu * power(Math.cos(latitude), 6) * l7 * power(l, 6) + 
            t / 40320 * nu * power(Math.cos(latitude), 8) * l11 * power(l, 8);
    }


    /**
     * Returns the central meridian in radians of the specified UTM zone.
     *
     * @param zone The UTM zone whose central meridian is returned.
     * @return The central meridian of the given UTM zone in radians.
     */
    private static double zoneCentralMeridian(double zone)
    {
        // Zone 1 is centred on -177 degrees and zone 32 on 32 * 6 - 183 = 9 degrees.
        return Math.toRadians(zone * 6 - 183);
    }


    /**
     * Computes the meridian distance of the given latitude.
     *
     * @param latitude the latitude to compute the meridian distance of
     * @return The meridian distance of the given latitude.
     */
    private static double meridianArc(double latitude)
    {
        // n equals (a - b) / (a + b), and 6367444.6575 is (a + b) / 2, for the same semi-axes used
        // in projectTransverseMercator.
        double n = 0.0016792203270122876;
        double alpha = 6367444.657500001 * (1 + power(n, 2) / 4 + power(n, 4) / 64);
        double beta = (-3 * n / 2) + 
        ( 9 * power(n, 3) / 16) + 
        (-3 * power(n, 5) / 32);
        double gamma = ( 15 * power(n, 2) / 16) + 
        (-15 * power(n, 4) / 32);
        double delta = (-35 * power(n, 3) / 48) + ( 105 * power(n, 5) / 256);
        double epsilon = 315 * power(n, 4) / 512;

        double result = alpha * (latitude + beta * Math.sin(2 * latitude) + 
                                 gamma * Math.sin(4 * latitude) + 
                                 delta * Math.sin(6 * latitude) + 
                                 epsilon * Math.sin(8 * latitude));

        return result;
    }


    /**
     * Calculates the exponent for a given positive or negative integer.
     *
     * @param base     The base of the power expression.
     * @param exponent The exponent of the power expression.
     * @return b to the e power.
     */
    private static double power(double base, int exponent)
    {
        // An exponent of 0 returns 1. A negative exponent divides repeatedly, and the cost grows
        // linearly with the exponent's size.
        double result = 1;

        for (int i = 0; i < exponent; ++i) {
            result *= base;
        }
        for (int i = exponent; i < 0; ++i) {
            result /= base;
        }

        return result;
    }

}
