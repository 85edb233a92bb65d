// Stand-in for eightbitlab.com.blurview.RenderScriptBlur (BlurView's blur algorithm; the library is not
// served here), written from the app's calls: it is only constructed and handed to BlurView.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
