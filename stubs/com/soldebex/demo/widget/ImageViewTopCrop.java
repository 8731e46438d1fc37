// Stands in for the maker's demo library: an image view that fills its width and keeps the
// image's top (the file thumbnails).
package com.soldebex.demo.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class ImageViewTopCrop extends ImageView {

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();
        if (getScaleType() == ScaleType.MATRIX && drawable != null && drawable.getIntrinsicWidth() > 0) {
            float scale = (float) (r - l) / drawable.getIntrinsicWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }

    /**
     * Shows the drawee hierarchy's drawable (its placeholder) until an image is set.
     */
    public void setHierarchy(GenericDraweeHierarchy hierarchy) {
        setImageDrawable(hierarchy.getTopLevelDrawable());
    }

    /**
     * Shows a local image (a file or content URI); a remote one leaves the placeholder, since this
     * stand-in fetches nothing.
     */
    public void setImageURI(String uri) {
        Uri parsed = uri == null ? null : Uri.parse(uri);
        if (parsed != null && ("file".equals(parsed.getScheme()) || "content".equals(parsed.getScheme()))) {
            setImageURI(parsed);
        }
    }
}
