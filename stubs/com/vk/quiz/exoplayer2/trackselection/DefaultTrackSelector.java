// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. Chooses the tracks to play; the stand-in plays the source as a whole and holds the
// parameters it is given (the largest video size allowed).
package com.vk.quiz.exoplayer2.trackselection;

public class DefaultTrackSelector {
    private Parameters parameters = new Parameters(Integer.MAX_VALUE, Integer.MAX_VALUE);

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    /** What the selection is held to: the largest video size. */
    public static final class Parameters {
        public final int maxVideoWidth;
        public final int maxVideoHeight;

        Parameters(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
        }
    }

    /** Builds new Parameters starting from given ones. */
    public static final class ParametersBuilder {
        private int maxVideoWidth;
        private int maxVideoHeight;

        ParametersBuilder(Parameters initialValues) {
            maxVideoWidth = initialValues.maxVideoWidth;
            maxVideoHeight = initialValues.maxVideoHeight;
        }

        /** Standard definition: below 1280x720. */
        public ParametersBuilder setMaxVideoSizeSd() {
            maxVideoWidth = 1279;
            maxVideoHeight = 719;
            return this;
        }

        public Parameters build() {
            return new Parameters(maxVideoWidth, maxVideoHeight);
        }
    }
}
