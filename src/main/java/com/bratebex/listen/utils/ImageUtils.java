/*
 * Blurs a bitmap in place with the platform RenderScript intrinsic blur and returns the same
 * bitmap object that was passed in.
 */
package com.bratebex.listen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageUtils {
    public static Bitmap blurBitmap(Bitmap img, float radius, Context context) {

        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, img);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);

        // The blurred pixels are copied back into the input bitmap, so the caller's bitmap is
        // overwritten. Then all four RenderScript objects created above are destroyed.
        output.copyTo(img);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        return img;
    }
}
