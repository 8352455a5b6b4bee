/*
 * Declares an Activity holding only a private frame bitmap and a scale factor set to 1.
 */
package welretro.VideoRegAddon;

import android.app.Activity;
import android.graphics.Bitmap;

public class SnapActivity extends Activity {

    private Bitmap m_cBmpFrame = null;
    private float  m_fScale = 1.0f;
}
