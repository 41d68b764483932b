/*
 * An ImageView subclass that adds only a static screenImageView slot, which starts as null.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.widget.ImageView;

public class ScreenImageView extends ImageView
{
    public static ScreenImageView screenImageView = null;

    public ScreenImageView(Context context)
    {
        super(context);
    }
}
