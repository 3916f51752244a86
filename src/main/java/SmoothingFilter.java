/**
 * Cleans location fixes in place when smoothing is on and the fix is valid. A speed below
 * minSpeed, or NaN, is set to 0, and the course is taken from the stored fix; when there is no
 * stored fix, the course is set to 0 and this fix is stored. Faster fixes are stored as they come.
 * With averaging set, the altitude becomes the mean of up to the last 16 altitudes.
 */
public final class SmoothingFilter extends LocationHolder {

    public boolean smoothing = true;
    private boolean averaging = false;
    public float minSpeed = 1.0f;

    private float[] samples = new float[16];
    private int sampleCount = 0;

    private void addSample(float sample) {
        // Ring buffer: the 17th sample overwrites slot 0.
        this.samples[this.sampleCount % this.samples.length] = sample;
        this.sampleCount++;
    }

    private float averageSamples() {
        float sum = 0.0f;
        int count = 0;
        int limit = Math.min(this.sampleCount, this.samples.length);
        int i = 0;
        while (i < limit) {
            if (!Float.isNaN(this.samples[i])) {
                sum += this.samples[i];
                count++;
            }
            i++;
        }
        return count == 0 ? Float.NaN : sum / count;
    }

    public final LocationFix apply(LocationFix point) {
        if (!this.smoothing || point == null || !point.valid) {
            return point;
        }
        if (!(point.speed >= this.minSpeed)) {
            point.speed = 0.0f;
            if (this.fix != null) {
                point.course = this.fix.course;
            } else {
                point.course = 0.0f;
                setFix(point);
            }
        } else {
            setFix(point);
        }
        float alt;
        if (this.averaging && !Float.isNaN(alt = point.coordinates.altitude)) {
            addSample(alt);
            point.coordinates.altitude = averageSamples();
        }
        return point;
    }
}
