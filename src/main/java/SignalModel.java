public final class SignalModel {
    private double cosAngle = 1.0, sinAngle = 0.0;
    public double scale = 1.0;
    
    public SignalModel(double scale, double angle) {
        this.configure(scale, angle);
    }

    /**
     * Cosine and sine are computed once from the angle in degrees. When scale + cosAngle * lat is
     * 0, the double division gives infinity or NaN.
     */
    public final double transmittance(double lon, double lat) {
        return scale * lon / (scale + cosAngle * lat);
    }

    public final double transmittance(double lat) {
        return scale * (lat * sinAngle) / (scale + lat * cosAngle);
    }
    
    private void configure(double scale, double angle) {
        this.scale = scale;
        double rad = Math.toRadians(angle);
        this.cosAngle = Math.cos(rad);
        this.sinAngle = Math.sin(rad);
    }
}
