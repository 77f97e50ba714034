// Stand-in for Picasso 2.x RequestCreator (obfuscated package com.b.a): loads a file into an ImageView through the memory cache.
// Decoding is done on the calling thread.
package com.b.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

public class y {
    private final u picasso;
    private final File file;

    y(u picasso, File file) {
        this.picasso = picasso;
        this.file = file;
    }

    /** Shows the image in the view; no image (null file or undecodable) leaves the view empty. */
    public void a(ImageView target) {
        if (target == null) throw new IllegalArgumentException("Target must not be null.");
        if (file == null) {
            target.setImageDrawable(null);
            return;
        }
        String key = file.getAbsolutePath();
        Bitmap bitmap = picasso.cache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(key);
            picasso.cache.set(key, bitmap);
        }
        if (bitmap != null) target.setImageBitmap(bitmap);
        else target.setImageDrawable(null);
    }
}
