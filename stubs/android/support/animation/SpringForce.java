// Stand-in for android.support.animation.SpringForce (support-dynamic-animation, not served here),
// written from the app's calls: the spring's stiffness, damping ratio and rest position, and where a
// spring released at rest from a given offset is after some time.
package android.support.animation;

public class SpringForce {
    private float stiffness;
    private float dampingRatio;
    private final float finalPosition;

    SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringForce setStiffness(float stiffness) {
        if (stiffness <= 0) {
            throw new IllegalArgumentException("Spring stiffness must be positive");
        }
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        if (dampingRatio < 0) {
            throw new IllegalArgumentException("Damping ratio must not be negative");
        }
        this.dampingRatio = dampingRatio;
        return this;
    }

    float getFinalPosition() {
        return finalPosition;
    }

    /** Offset from the rest position, t seconds after release from offset x0 at zero velocity (unit mass). */
    double offsetAt(double x0, double t) {
        double w = Math.sqrt(stiffness);
        double z = dampingRatio;
        if (z < 1) {
            double wd = w * Math.sqrt(1 - z * z);
            return Math.exp(-z * w * t) * (x0 * Math.cos(wd * t) + (z * w * x0 / wd) * Math.sin(wd * t));
        } else if (z == 1) {
            return (x0 + w * x0 * t) * Math.exp(-w * t);
        } else {
            double s = w * Math.sqrt(z * z - 1);
            double r1 = -z * w + s;
            double r2 = -z * w - s;
            double c2 = x0 * r1 / (r1 - r2);
            double c1 = x0 - c2;
            return c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
        }
    }

    /** Time in seconds after which the offset stays within 0.1% of the starting offset. */
    double settleTime() {
        double w = Math.sqrt(stiffness);
        double z = dampingRatio;
        double rate = z < 1 ? z * w : z * w - w * Math.sqrt(z * z - 1);
        if (rate <= 0) {
            return 10; // undamped: stop after a fixed time
        }
        return Math.min(10, Math.log(1000) / rate + (z >= 1 ? 1 / rate : 0));
    }
}
