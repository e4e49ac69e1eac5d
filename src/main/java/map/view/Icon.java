/*
 * Public holder that pairs a name with a Bitmap.
 */
package map.view;

import android.graphics.Bitmap;

public class Icon {
    public String name;
    public Bitmap bitmap;
}
