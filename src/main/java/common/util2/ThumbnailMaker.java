/*
 * Writes a JPEG thumbnail of an image file. saveThumbnail loads the image and fits it into a
 * square box whose side is boxSize times the NORMAL text size, never enlarging it. It scales the
 * image with ThumbnailUtils, writes it at quality 100, and reports success when the output file
 * exists afterwards. Both bitmaps are recycled before returning, whether or not an exception was
 * thrown.
 */
package common.util2;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ImageSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ThumbnailMaker {
    public static boolean saveThumbnail(String sourcePath, String thumbPath,
            int boxSize) {
        boolean result = false;
        Bitmap bmp = null, thumb = null;
        try {
            bmp = ImageSpec.loadFile(sourcePath, null);
            if (bmp != null) {
                int width = bmp.getWidth(), height = bmp.getHeight();
                if (width > 0 && height > 0) {
                    int width2 = 0, height2 = 0;
                    // The longer side gets the box size and the other keeps the aspect ratio. E.g.
                    // 4000x3000 with boxSize 10 and text size 20 gives 200x150. Squares take the
                    // else branch.
                    if (width > height) {
                        width2 = (int) (boxSize * UiStyle
                                .textSizeFor(TextSize.NORMAL));
                        height2 = width2 * height / width;
                    } else {
                        height2 = (int) (boxSize * UiStyle
                                .textSizeFor(TextSize.NORMAL));
                        width2 = height2 * width / height;
                    }
                    // A source smaller than the box keeps its own size rather than being enlarged.
                    if (width2 > width || height2 > height) {
                        width2 = width;
                        height2 = height;
                    }
                    // width2 is zero when the box is zero; then nothing is written and false is
                    // returned.
                    if (width2 > 0) {
                        thumb = ThumbnailUtils.extractThumbnail(bmp, width2,
                                height2);
                        if (thumb != null) {
                            FileOutputStream outputStream = new FileOutputStream(
                                    thumbPath);
                            if (thumb.compress(Bitmap.CompressFormat.JPEG,
                                    100, outputStream)) {
                                outputStream.flush();
                                outputStream.close();
                            }
                            File file = new File(thumbPath);
                            // Success rests on the file existing and being readable, not on the
                            // compress result.
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(
                                        thumbPath);
                                int length = inputStream.available();
                                byte[] buffer = new byte[length];
                                inputStream.read(buffer);
                                inputStream.close();
                                result = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
        // Only suggests a collection so the memory of the recycled bitmaps can be reclaimed.
        System.gc();
        return result;
    }
}
