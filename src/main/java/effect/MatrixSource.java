package effect;

import android.graphics.Matrix;

/** A 2D transformation of video frames, given as an android.graphics.Matrix. */
public interface MatrixSource {

    Matrix getMatrix();
}
