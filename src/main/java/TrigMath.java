/**
 * Class that implements the Trigonometric handling functions.
 */
public final class TrigMath
{
    /** Table for storing sin values for angle from 0 to 90 degrees. */
    private static float[] sineTable = new float[91];
    
    /** Increment of table entries */
    private static float angleStep = (90/(sineTable.length - 1));

    /**
     * Static constructor, run first to initialize the sine value table.
     */
    static
    {
        // Initialize value for every degree.
        for (int i = 0; i < sineTable.length; i++)
        {
            // angleStep is 1.0 because of the integer division 90/90, so entry i holds sin(i
            // degrees).
            sineTable[i] = (float)Math.sin(Math.toRadians(i * angleStep));
        }
    }

    /**
     * Private constructor.
     *
     * Call of this constructor not allowed.
     * This class implements only static methods so there is no need
     * to have function class instantiation.
     *
     */
    private TrigMath()
    {
    }

    /**
     * Converts a fractional number to an integer.
     *
     * @param    dbl The fractional number to convert
     *
     * @return    An integer value that is closest to the passed fractional
     *             number.
     */
    public static long round(double dbl)
    {
        // Halves round upward: 2.5 gives 3 and -2.5 gives -2.
        return (long)Math.floor(dbl + 0.5);
    }

    /**
     * Calculates the length of the vector (x, y).
     *
     * @param    x    x-coordinate.
     * @param    y    y-coordinate.
     *
     * @return     The distance of the point from the origin.
     */
    public static double hypot(double x, double y)
    {
        return (double)Math.sqrt((x * x) + (y * y));
    }

    /**
     * Method that inverse the <code>Math.sin()</code> (returns arcsine of a value).
     *
     * @param d         Sine value in range -1 to 1.
     *
     * @return          The arc sine of an argument in radians.
     */
    public static double asin(double d)
    {
        // Outside [-1, 1] the arc sine is undefined.
        if ((d < -1.0) || (d > 1.0))
        {
            return Double.NaN;
        }

        // The endpoints are returned directly because sqrt(1 - d*d) is zero there.
        if (d == -1.0)
        {
            return -Math.PI / 2.0f;
        }

        if (d == 1.0)
        {
            return Math.PI / 2.0f;
        }

        // Uses asin(d) = atan(d / sqrt(1 - d^2)).
        return atan(d / Math.sqrt(1.0 - (d * d)));
    }

    /**
     * Method that inverse the Math.tan() (returns arctan of a value).
     *
     * @param d        Tangent value.
     *
     * @return         The arc tangent of an argument in radians.
     */
    public static double atan(double d)
    {
        double sq, rc;
        boolean negative, recip;
        int p;

        // atan is odd, so the sign is removed here and restored at the end.
        if (d < 0)
        {
            d = -d;
            negative = true;
        }
        else
        {
            negative = false;
        }

        // For d > 1, atan(d) = PI/2 - atan(1/d), which brings d into [0, 1].
        if (d > 1)
        {
            d = 1 / d;
            recip = true;
        }
        else
        {
            recip = false;
        }

        p = 0;
        // Each step uses atan(d) = PI/6 + atan((d*sqrt(3) - 1) / (d + sqrt(3))) until d is at most
        // PI/12, about 0.26. p counts the steps to add back below.
        while (d > Math.PI / 12)
        {
            d = ((d * Math.sqrt(3)) - 1) * (1.0 / (d + Math.sqrt(3)));
            p++;
        }
        sq = d * d;
        // Approximates atan(d)/d on the reduced range; the next line multiplies by d.
        rc = (0.55913709 / (sq + 1.4087812)) + 0.60310579 - (0.05160454 * sq);
        rc = rc * d;

        while (p > 0)
        {
            rc = rc + Math.PI / 6;
            p--;
        }

        if (recip)
        {
            rc = Math.PI / 2 - rc;
        }
        if (negative)
        {
            rc = -rc;
        }

        return rc;
    }

    /**
     * Method that returns <code>atan2(double y, double x)</code>,
     * returns the angle whose tangent is <code>y/x</code>.
     *
     * @param y        Numerator.
     * @param x        Denominator.
     *
     * @return         The angle for which the tangent is y/x.
     */
    public static double atan2(double y, double x)
    {
        // When both are zero this returns 0 instead of an undefined angle.
        if ((y == 0) && (x == 0))
        {
            return 0;
        }
        else if (x > 0)
        {
            return atan(y / x);
        }
        else if (x < 0)
        {
            // For x < 0 the result lies in the second or third quadrant, so it is shifted by PI
            // from atan(y/x).
            if (y < 0)
            {
                return -(Math.PI - atan(y / x));
            }
            else
            {
                return Math.PI - atan(-y / x);
            }
        }
        else
        {
            // x is zero and y is not, so the angle points straight up or down.
            if (y < 0)
            {
                return -Math.PI / 2;
            }
            else
            {
                return Math.PI / 2;
            }
        }
    }

    /**
     * Method that returns computes e to the power of x, return e^x
     *
     * @param x Power that e should be scaled.
     *
     * @return  e^x
     */
    public static double exp(double x)
    {
        long precision = 50;
        
        if (x == 0)
        {
            return 1;
        }
        double sign = 1.0;
        // handle negative x
        if (x < 0)
        {
            // For negative x the series is summed for |x| and then inverted, since e^-x = 1/e^x.
            x = -x;
            sign = -1.0;
        }

        // compute the Taylor series, to degree precision
        double numerator = x;
        double sum = 1.0;
        double nextTerm;
        // Adds the terms x^1/1! through x^48/48! to the leading 1; numerator holds the next term.
        for (long i = 2; i < precision; i++)
        {
            sum += numerator;
            nextTerm = x;
            numerator = numerator * nextTerm;
            numerator = numerator / i;
        }

        //the result is the sum OR the inverse sum
        if (sign < 0)
        {
            return (1.0 / sum);
        }
        else
        {
            return sum;
        }
    }

    /**
     * This method is used from <code>pow()</code> and <code>log()</code>
     * to calculate log in the case x > 0 && x < 1.
     * In all other cases it should be not used.
     *
     *@param x Value that ln should be calculated.
     *
     *@return  ln(x)
     */
    private static double naturalLog(double x)
    {
        long precision = 50;
        // Also rejects NaN, since every comparison with NaN is false.
        if (!(x > 0.0f))
        {
            //error, ln(x) is not defined for x <= 0
            return Double.NaN;
        }
        // Double the argument until it exceeds 1.0, counting the doublings.
        // Each doubling is undone at the end by subtracting ln(2).
        int iteration = 0;
        // For example, 0.3 doubles to 0.6 and 1.2 with iteration 2. The undo leaves 0.6 and 1, so
        // ln(0.3) = ln(0.6) - ln(2).
        while (x > 0.0f && x <= 1.0f)
        {
            x = x * 2.0f;
            iteration++;
        }

        // undo the last doubling, x is now in (0.5, 1]
        iteration--;
        x /= 2.0f;

        // let y = (x-1)/(x+1).
        // then ln(x) = ln [(1+y)/(1-y)]
        //            = 2[y + (y^3)/3 + (y^5)/5 + (y^7)/7 ...]
        double y = ((x - 1) / (x + 1));
        double term = y;
        double y2 = y * y;
        double sum = 0;
        // With x in (0.5, 1], y lies in (-1/3, 0], so the odd terms up to y^49/49 shrink quickly.
        for (long i = 1; i < precision; i = i + 2)
        {
            sum += (term / i);
            term *= y2;
        }
        double result = sum * 2;

        //rescale
        for (int i = 0; i < iteration; i++)
        {
            result += (-0.6931471805599453);
        }
        return result;
    }

    /**
     * Mathod that computes ln(x).
     *
     *@param x Value that ln should be calculated.
     *
     *@return ln(x)
     */
    public static double log(double x)
    {
        if (!(x > 0.0f))
        {
            //error, ln(x) is not defined for x <= 0
            return Double.NaN;
        }
        // ln(1) is returned exactly.
        if (x == 1.0f)
        {
            return 0.0f;
        }
        // naturalLog expects values in (0, 1), so values above 1 go through their reciprocal.
        if (x > 1)
        {
            // ln(x) = -ln(1/x)
            return -(naturalLog(1.0f / x));
        }
        else
        {
            return naturalLog(x);
        }
    }

    /**
     * Mathod that computes <code>pow(base, power)</code>, which means that
     * base will be scaled to the <code>power</code>.
     *
     *@param b   Base.
     *@param exp Power.
     *
     *@return    b^exp
     */
    public static double pow(double b, double exp)
    {
        if (b == 0.0f)
        {
            return 0.0f;
        }
        if (b == 1.0f)
        {
            return 1.0f;
        }
        
        // if the exponent is zero, the answer is 1
        if (exp == 0.0f)
        {
            return 1.0f;
        }
        
        // if the exponent is one, the answer is
        // the base
        if (exp == 1.0f)
        {
            return b;
        }
        
        // floor equals exp only for whole-number exponents.
        long iexp = (long)Math.floor(exp);
        // integer exponents are computed by repeated multiplication
        boolean isIntegerExp = exp == iexp;
        if (isIntegerExp)
        {
            boolean negative = false;
            if (exp < 0)
            {
                negative = true;
            }
            double result = b;
            // Multiplies |exp| - 1 more times onto the starting b. With b 2, exp 3 gives 2*2*2 = 8
            // and exp -2 gives 1/(2*2) = 0.25.
            for (long i = 1; i < (negative ? -iexp : iexp); i++)
            {
                result = result * b;
            }
            if (negative)
            {
                return (1.0 / result);
            }
            else
            {
                return result;
            }
        }

        // Fractional powers use e^(exp * ln b), which is defined only for positive bases.
        if (b > 0.0f)
        {
            // use natural log to calc fractions
            return exp((exp * log(b)));
        }
        else
        {
            //error: we can't take fractional root of negative number
            return Double.NaN;
        }
    }

    /**
     * Method that calculates the sine of an angle given in degrees,
     * interpolating between the values of the sine table.
     *
     * @param d  Angle in degrees.
     *
     * @return   Approximate sine of the angle.
     */
    public static double tableSin(double d)
    {
        double ad;
        // reset d to be in range of -180 < d < +180
        while (d > 180.0)
        {
            d -= 360.0;
        }
        while (d < -180.0)
        {
            d += 360.0;
        }
        // see if |d| > 90
        ad = Math.abs(d);
        // sin(180 - a) = sin(a) maps the second quadrant onto the table range.
        if (ad > 90)
        {
            // if so, convert to equivalent in 0 - 90 range
            ad = 180 - ad;
        }
        // at this point, 0 <= ad <= 90
        // catch the easy cases
        if (ad == 0)
        {
            return 0.0;
        }
        else if (ad == 90)
        {
            return (d < 0) ? -1.0 : 1.0;
        }
        // ad is not 0 or 90. use interpolation to find approximate
        // values
        int adPrev = (int)(ad / angleStep);
        double prevVal = sineTable[adPrev];
        double nextVal = sineTable[adPrev + 1];
        // Interpolates linearly by the fractional degree, which matches the 1-degree table step.
        // 30.5 gives sin30 + 0.5 * (sin31 - sin30), about 0.5075.
        ad = prevVal + ((ad - (int)ad) * (nextVal - prevVal));
        // Sine is odd, so the sign of the normalized d is reapplied.
        if (d < 0)
        {
            return -ad;
        }
        else
        {
            return ad;
        }
    }

    /**
     * Method that calculates cosine. It uses previously used sine function
     * and adds 90 to offset from sine.
     *
     * @param alpha Angle to find the cosine for.
     *
     * @return double Value of the cosine.
     */
    public static double tableCos(double alpha)
    {
        // Uses cos(a) = sin(a + 90) in degrees.
        return tableSin(alpha + 90.0);
    }
}
