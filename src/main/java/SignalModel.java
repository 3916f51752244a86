public final class SignalModel {
    private double cosAngle = 1.0, sinAngle = 0.0;
    public double scale = 1.0;
    
    public SignalModel(double scale, double angle) {
        this.configure(scale, angle);
    }

    /**
     * Cosine and sine are computed once from the angle in degrees. When scale + cosAngle * y is
     * 0, the double division gives infinity or NaN.
     */
    public final double projectX(double x, double y) {
        return scale * x / (scale + cosAngle * y);
    }

    public final double projectY(double y) {
        return scale * (y * sinAngle) / (scale + y * cosAngle);
    }
    
    private void configure(double scale, double angle) {
        this.scale = scale;
        double rad = Math.toRadians(angle);
        this.cosAngle = Math.cos(rad);
        this.sinAngle = Math.sin(rad);
    }
}
