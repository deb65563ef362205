/*
 * Wraps one image source, which the chosen factory method decides, and shows it on an ImageView.
 * The private constructors give each new instance exactly one source. The setters can fill in
 * others later.
 */
package org.devio.jtabbar;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public class JImage {

    private Bitmap bitmap;
    private int resourceID;
    private Drawable drawable;
    private Uri uri;

    public static JImage of(Bitmap bitmap) {
        return new JImage(bitmap);
    }

    public static JImage of(Uri uri) {
        return new JImage(uri);
    }

    public static JImage of(Drawable drawable) {
        return new JImage(drawable);
    }

    public static JImage of(int ResourceID) {
        return new JImage(ResourceID);
    }

    private JImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private JImage(Uri uri) {
        this.uri = uri;
    }

    private JImage(Drawable drawable) {
        this.drawable = drawable;
    }

    private JImage(int resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * If several sources are set, the first match wins, in this order: bitmap, resource ID,
     * drawable, URI. For example, after setDrawable on an instance built from a resource, the
     * resource still shows. A resource ID of 0 counts as unset. If nothing is set, the ImageView
     * is left unchanged.
     */
    public void imageDisPlay(ImageView iv) {
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else if (resourceID != 0) {
            iv.setImageResource(resourceID);
        } else if (drawable != null) {
            iv.setImageDrawable(drawable);
        } else if (uri != null) {
            iv.setImageURI(uri);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getResourceID() {
        return resourceID;
    }

    public void setResourceID(int resourceID) {
        this.resourceID = resourceID;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
