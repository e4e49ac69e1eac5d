/*
 * Reads a resource of the app's own package, found by name and type, into a byte array. Returns
 * null when the context is null or no resource has that name. A positive suggestedSize caps the
 * length, e.g. 16 with 100 bytes available reads the first 16. The -1 that loadRawResource passes
 * takes all available bytes.
 */
package common.util2;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

public class ResourceUtils {
    public static byte[] loadRawResource(Context context, String resourceName) {
        return readResourceBytes(context, resourceName, "raw", -1);
    }

    public static byte[] readResourceBytes(Context context, String name, String type, int suggestedSize) {
        byte[] bytes = (byte[]) null;
        try {
            if (context != null) {
                Resources resources = context.getResources();
                int index = resources.getIdentifier(name, type, context.getPackageName());
                if (index != 0) {
                    InputStream inputStream = resources.openRawResource(index);
                    bytes = new byte[suggestedSize > 0 ? Math.min(suggestedSize, inputStream.available()) : inputStream.available()];
                    inputStream.read(bytes);
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
