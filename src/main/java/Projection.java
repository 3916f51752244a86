/**
 * Maps latitude and longitude in degrees to planar units for the mode set by setMode. Only modes
 * 0, 3, 4, 5, 6, 16, 17 and 32 have cases. For any other mode every switch falls through and each
 * method returns its starting value, for example 0.0 from forwardX and newY from inverseLongitude.
 */
public final class Projection {

    /**
     * MapView reads this directly; setMode is the way to change it, because setMode also clears
     * the cache.
     */
    public int mode = 0;

    // value derived from the reference latitude, cached until lastY changes
    private double   paraPrime;
    /**
     * lastY is NaN on start and after setMode, and NaN never equals anything, so the first call in
     * each method always fills paraPrime. The cache key is the latitude alone, so in each mode every
     * method fills paraPrime with the same reference value for that latitude.
     */
    private double   lastY;
    /**
     * Holds log(tan(45° + i/2))/π for whole degrees i from 0 to 90, the same expression
     * gudermannian evaluates per call.
     */
    private static double [] coef;

    static {
        coef = new double[91];
        for (int i = 0; i < coef.length; i++)
            coef[i] = TrigMath.log(tanRadians(45.0 + Math.abs(i)/2.0))/Math.PI;
    }

    private static double tanRadians(double alpha) {
        return Math.tan(Math.toRadians(alpha));
    }


    public Projection() {
        this(0);
    }

    private Projection(int value) {
        // Going through setMode puts NaN in lastY. Left at its default 0.0, a first call centered
        // on latitude 0 would skip filling paraPrime.
        setMode(value);
    }


    public final void setMode(int value) {
        this.mode = value;
        // Modes fill paraPrime with different formulas, so a value cached under the old mode must
        // not be reused at the same latitude.
        lastY = Double.NaN;
    }


    /**
     * Factor MapView uses in pixelsToMeters and metersToPixels: cos(phi) in modes 0 and 5, 1 in
     * every other mode.
     */
    public final double toPlanar(double phi) {
        double result = 1.0;
        switch (mode) {
            case 0:
            case 5:
                result *= cosDegrees(phi);
                break;
        }
        return result;
    }

    /**
     * x is the point's latitude, y its longitude, and newY and newX the center latitude and
     * longitude. In mode 0 a longitude offset of 90° gives 0.5. Mode 3 scales by the cosine of the
     * point's latitude, mode 6 by that of the center.
     */
    public final double forwardX(double x, double y, double newY, double newX) {
        double result = 0.0;
        double deltaX = y - newX;
        switch (mode) {
            case 0:
            case 5:
                result = toUnit180(deltaX);
                break;
            case 3:
                result = scaleByAngle(x, deltaX);
                break;
            case 4:
                result = sectorTangent(x, deltaX);
                break;
            case 6:
                result = scaleByAngle(newY, deltaX);
                break;
            case 16:
                result = clampedProduct(x, deltaX);
                break;
            case 17:
                result = clampedProductHalf(x, deltaX);
                break;
            case 32:
                result = scaleBySine(x, deltaX);
                break;
        }
        return result;
    }

    /**
     * Subtracting paraPrime, the center latitude's own value, puts the center at 0; in mode 0 a
     * point at 45° with center 0 gives 0.5. For modes without a case the result is 0 minus
     * whatever paraPrime holds.
     */
    public final double forwardY(double x, double y, double newY, double newX) {
        double result = 0.0;
        double deltaX = y - newX;
        switch (mode) {
            case 0:
            case 3:
            case 4:
            case 6:
                if (newY != lastY) {
                    paraPrime = toUnit90(newY);
                    lastY = newY;
                }
                result = toUnit90(x);
                break;
            case 5:
                if (newY != lastY) {
                    paraPrime = inverseScale(newY);
                    lastY = newY;
                }
                result = inverseScale(x);
                break;
            case 16:
                if (newY != lastY) {
                    paraPrime = sinLatitude(newY);
                    lastY = newY;
                }
                result = sinLatitude(x);
                break;
            case 17:
                if (newY != lastY) {
                    paraPrime = offsetSine(newY, 0.0, newY);
                    lastY = newY;
                }
                result = offsetSine(x, deltaX, newY);
                break;
            case 32:
                if (newY != lastY) {
                    paraPrime = toUnit90(newY);
                    lastY = newY;
                }
                // signedComplement reads lastY for the sign of the center latitude, so the refresh
                // just above must run first.
                result = signedComplement(x, deltaX);
                break;
        }
        return result - paraPrime;
    }

    /**
     * Only modes 16 and 17 give a depth; every other mode returns 0, which MapView treats as
     * visible. Mode 16 uses the cosine of the longitude offset alone.
     */
    public final double forwardDepth(double x, double y, double newY, double newX) {
        double result = 0.0;
        double deltaX = y - newX;
        switch (mode) {
            case 16:
                if (newY != lastY) {
                    paraPrime = sinLatitude(newY);
                    lastY = newY;
                }
                result = cosOf(deltaX);
                break;
            case 17:
                if (newY != lastY) {
                    paraPrime = offsetSine(newY, 0.0, newY);
                    lastY = newY;
                }
                result = cosineCombo(x, deltaX, newY);
                break;
        }
        return result;
    }

    /**
     * c and re are horizontal and vertical offsets in projection units from a center at latitude
     * y, and the result is added to the center longitude newY. A c of 0 returns newY at once
     * without touching the cache. In mode 0, c = 0.125 gives newY + 22.5.
     */
    public final double inverseLongitude(double c, double re, double y, double newY) {
        if (c == 0.0)
            return newY;
        double result = 0.0;
        switch (mode) {
            case 0:
            case 5:
                if (y != lastY) {
                    // inverseScale and gudermannian give equal values for every latitude, so mode
                    // 5 caches the same paraPrime here as in solveInverse.
                    paraPrime = mode == 0 ? toUnit90(y) : inverseScale(y);
                    lastY = y;
                }
                result = fromUnit180(c);
                break;
            case 3:
                if (y != lastY) {
                    paraPrime = toUnit90(y);
                    lastY = y;
                }
                result = sectorScale(c, re + paraPrime);
                break;
            case 4:
                if (y != lastY) {
                    paraPrime = toUnit90(y);
                    lastY = y;
                }
                result = ratioScale(c, re + paraPrime);
                break;
            case 6:
                if (y != lastY) {
                    paraPrime = toUnit90(y);
                    lastY = y;
                }
                result = sectorScale(c, paraPrime);
                break;
            case 16:
                if (y != lastY) {
                    paraPrime = sinLatitude(y);
                    lastY = y;
                }
                result = compositeRatio(c, re + paraPrime);
                break;
            case 17:
                if (y != lastY) {
                    paraPrime = offsetSine(y, 0.0, y);
                    lastY = y;
                }
                result = compositeRatio2(c, re + paraPrime);
                break;
            case 32:
                if (y != lastY) {
                    paraPrime = toUnit90(y);
                    lastY = y;
                }
                result = atan2Ratio(c, re + paraPrime);
                break;
        }
        return result + newY;
    }

    /**
     * y is the vertical offset in projection units from center latitude x, and phi is a horizontal
     * offset only mode 32 reads. A zero y returns x. In mode 0, y = 0.25 from x = 9 gives
     * fromUnit90(0.35) = 31.5. Modes without a case return 0.0 for a nonzero y.
     */
    public final double solveInverse(double phi, double y, double x, double newY) {
        double result = 0.0;
        if (y == 0.0) {
            result = x;
        } else {
        switch (mode) {
            case 0:
            case 3:
            case 4:
            case 6:
                if (x != lastY) {
                    paraPrime = toUnit90(x);
                    lastY = x;
                }
                result = fromUnit90(y + paraPrime);
                break;
            case 5:
                if (x != lastY) {
                    paraPrime = gudermannian(x);
                    lastY = x;
                }
                result = inverseGudermannian(y + paraPrime);
                break;
            case 16:
                if (x != lastY) {
                    paraPrime = sinLatitude(x);
                    lastY = x;
                }
                result = clampedAsinDegrees(y + paraPrime);
                break;
            case 17:
                if (x != lastY) {
                    paraPrime = offsetSine(x, 0.0, x);
                    lastY = x;
                }
                result = clampedAsinDegrees2(y + paraPrime);
                break;
            case 32:
                if (x != lastY) {
                    paraPrime = toUnit90(x);
                    lastY = x;
                }
                result = signedInverse(phi, y + paraPrime);
                break;
        }
        }
        return result;
    }

    private static double toUnit180(double d) {
        return d / 180.0;
    }

    private static double fromUnit180(double d) {
        d = Math.max(-1.0, Math.min(1.0, d));
        return d * 180.0;
    }

    private static double toUnit90(double d) {
        return d / 90.0;
    }

    private static double fromUnit90(double d) {
        // The clamp keeps the result within ±90°; for example 1.2 gives 90.
        d = Math.max(-1.0, Math.min(1.0, d));
        return d * 90.0;
    }

    private static double scaleByAngle(double c, double y) {
        return cosDegrees(c) * (y / 180.0);
    }

    /**
     * y is the latitude in units of 90°; the longitude offset q is divided by its cosine.
     */
    private double sectorScale(double q, double y) {
        q = Math.max(-1.0, Math.min(+1.0, q));
        y = Math.max(-1.0, Math.min(+1.0, y));
        return (q / cosDegrees(fromUnit90(y))) * 180.0;
    }

    /**
     * q is a latitude in degrees; at 45 it takes asin(0.5) = 30°, and cos 30° ≈ 0.866 scales the
     * longitude offset over 180.
     */
    private static double sectorTangent(double q, double y) {
        return cosDegrees(asinDegrees(q / 90.0)) * (y / 180.0);
    }

    private double ratioScale(double q, double y) {
        // Both inputs are clamped to ±1 so asin stays defined; q is then divided by cos(asin(y))
        // and scaled by 180.
        q = Math.max(-1.0, Math.min(+1.0, q));
        y = Math.max(-1.0, Math.min(+1.0, y));
        fromUnit180(q);
        double dec = 0.0;
        return (q / cosDegrees(asinDegrees(y))) * 180.0;
    }


    private static double clampedProduct(double lam, double phi) {
        // Called with the latitude as lam and the longitude offset as phi, which is clamped to
        // ±90°. Latitude 0 with offset 90 gives 0.5, and any larger offset gives the same.
        phi = Math.min(90.0, Math.max(-90.0, phi));
        return (sinDegrees(phi) * cosDegrees(lam)) / 2.0;
    }

    private static double sinLatitude(double phi) {
        return sinDegrees(phi);
    }

    private static double cosOf(double x) {
        return cosDegrees(x);
    }

    private double compositeRatio(double q, double y) {
        q = Math.max(-1.0, Math.min(+1.0, q));
        y = Math.max(-1.0, Math.min(+1.0, y));
        double s = cosDegrees(clampedAsinDegrees(y));
        // A zero cosine is replaced by 1/16 so that q * 2/s stays finite; the product is then
        // clamped to ±1 for asin.
        if (s == 0.0)
            s = 1.0/2.0/8.0;
        return asinDegrees(Math.max(-1.0, Math.min(1.0, q * (2.0/s))));
    }

    private static double clampedAsinDegrees(double d) {
        d = Math.max(-1.0, Math.min(1.0, d));
        return asinDegrees(d);
    }

    private static double clampedProductHalf(double lam, double phi) {
        phi = Math.min(90.0, Math.max(-90.0, phi));
        return (sinDegrees(phi) * cosDegrees(lam)) / 2.0;
    }

    private static double offsetSine(double lam, double phi, double phiRef) {
        // forwardY passes the longitude offset as phi, so a point on the center meridian gets
        // sin(lat - 45°).
        return sinDegrees(lam - 45.0 * cosDegrees(phi));
    }

    private static double cosineCombo(double lam, double phi, double phiRef) {
        double sinLam = sinDegrees(lam);
        double product = -cosDegrees(phi) * cosDegrees(lam);
        double sinRef = sinDegrees(phiRef);
        // Gives −cos(phi)·cos(lam)·cos(ref) − sin(lam)·sin(ref), with lam the point latitude, phi
        // the longitude offset and ref the center latitude.
        return product * cosDegrees(phiRef) - sinLam * sinRef;
    }

    private double compositeRatio2(double q, double y) {
        q = Math.max(-1.0, Math.min(+1.0, q));
        y = Math.max(-1.0, Math.min(+1.0, y));
        double s = cosDegrees(clampedAsinDegrees(y));
        if (s == 0.0)
            s = 1.0/2.0/8.0;
        return asinDegrees(Math.max(-1.0, Math.min(1.0, q * (2.0/s))));
    }

    private static double clampedAsinDegrees2(double d) {
        d = Math.max(-1.0, Math.min(1.0, d));
        return asinDegrees(d);
    }

    private double inverseScale(double d) {
        if (d == 0.0)
            return 0.0;
        return gudermannian(d);
    }

    private static double inverseGudermannian(double d) {
        // Inverts gudermannian: halving undoes its factor 2, exp and atan undo log and tan, and
        // removing π/4 then doubling gives the latitude. The clamp at 1 caps the output near
        // 85.05°, so higher latitudes do not round-trip.
        d = Math.max(-1.0, Math.min(1.0, d / 2.0));
        if (d == 0.0)
            return 0.0;
        double degrees = Math.toDegrees(2.0*( TrigMath.atan(TrigMath.exp(Math.PI * Math.abs(d))) - Math.PI * 0.25 ));
        return d > 0.0 ? degrees : -degrees;
    }

    private double scaleBySine(double c, double y) {
        // At latitude 0, a longitude offset of 90° gives 1; at latitude 90 the result is 0.
        return (1.0 - toUnit90(c)) * sinDegrees(y);
    }

    private double signedComplement(double phi, double y) {
        // For a southern center latitude, the point latitude and the result are both negated,
        // mirroring the northern formula.
        if (lastY < 0.0)
            phi = -phi;
        double result = 1.0 - ((1.0 - toUnit90(phi)) * cosDegrees(y));
        if (lastY < 0.0)
            result = -result;
        return result;
    }

    private static double atan2Ratio(double q, double y) {
        q = Math.max(-1.0, Math.min(1.0, q));
        y = Math.max(-1.0, Math.min(1.0, y));
        return Math.toDegrees(TrigMath.atan2(q, 1.0 - y));
    }

    private double signedInverse(double phi, double y) {
        phi = Math.max(-1.0, Math.min(1.0, phi));
        y = Math.max(-1.0, Math.min(1.0, y));
        if (lastY < 0.0)
            y = -y;
        // Computes 90·(1 − hypot(phi, 1 − y)) with the same southern mirroring; phi 0 and y 1 give
        // 90.
        double result = fromUnit90(1.0 - TrigMath.hypot(phi, 1.0 - y));
        if (lastY < 0.0)
            result = -result;
        return result;
    }

    public static boolean isTransformable(int proj) {
        return proj == 0
                || proj == 5
                || proj == 6;
    }

    private static double cosDegrees(double phi) {
        return TrigMath.tableCos(phi);
    }

    private static double sinDegrees(double phi) {
        return TrigMath.tableSin(phi);
    }

    private static double asinDegrees(double x) {
        return Math.toDegrees(TrigMath.asin(x));
    }

    private static double gudermannian(double y) {
        // |y| is capped at 86° before tan, so the angle stays at or below 88° and away from 90°;
        // the sign is restored afterwards.
        double result = 2.0*(TrigMath.log(tanRadians(45.0 + Math.min(Math.abs(y), 86.0)/2.0)) / Math.PI);
        return y > 0.0 ? result : -result;
    }

}
