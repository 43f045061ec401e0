/*
 * Image helpers for the control layer. zoomBitmap crops an image around its centre and scales it
 * to a requested size in one createBitmap call. findByAddress scans a list of any type for an
 * element whose getAddress method returns a given string.
 */
package wl.smartled.control;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class BitmapUtil {

    /**
     * 按较短边缩放到目标尺寸，并裁掉一侧多余部分
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Scales by the shorter side and trims both ends of the longer one equally. 400x200 to
        // 100x100 gives scale 0.5, x = 100, crop 200x200, result 100x100. Square images scale by
        // width. Returns null if createBitmap throws.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i("TAG", "zoomBitmap---width:" + width + "---height:" + height);
        Matrix matrix = new Matrix();
        // 相对于原图的宽、高比例
        float scaleWidth = 0;
        float scaleHeight = 0;
        // 裁剪起点
        int x = 0;
        int y = 0;
        // 裁剪宽度
        int sWidth = 0;
        // 裁剪高度
        int sHeight = 0;
        if (width > height) {
            scaleHeight = ((float) newHeight) / height;
            scaleWidth = scaleHeight;
            // If the target is wider in ratio than the source, x goes negative and createBitmap
            // throws, giving null. For example, 400x200 to 300x100 gives x = -100.
            x = (width - newWidth * height / newHeight) / 2;
        } else if (width < height) {
            scaleWidth = ((float) newWidth) / width;
            scaleHeight = scaleWidth;
            y = (height - newHeight * width / newWidth) / 2;
        }else {
            scaleWidth = ((float) newWidth) / width;
            scaleHeight = scaleWidth;
        }
        // Subtracting 2x keeps the window centred, and an odd leftover widens it by one pixel. For
        // example, a 401-wide source gives x = 100 and sWidth = 201.
        sWidth = width - 2 * x;
        sHeight = height - 2 * y;
        // 裁剪

        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = null;
        try {
            newBitmap = Bitmap.createBitmap(bitmap, x, y, sWidth, sHeight, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newBitmap;
    }

    /**
     * Uses getDeclaredMethod, so getAddress must be declared by the element's own class, not
     * inherited. Elements without it, or with a null address, throw inside the try and are
     * skipped. Returns the first match, or null for a null list or no match.
     */
    public static <T> Object findByAddress(final List<T> list, final String address) {
        for(int i = 0; list != null && i < list.size(); i++) {
            T item = list.get(i);
            try {
                Method method = item.getClass().getDeclaredMethod("getAddress");

                Object value = method.invoke(item);
                if(value.equals(address)) {
                    return item;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
