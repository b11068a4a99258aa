// Stand-in for the image loader: hands on to Picasso 2.5.2.
package com.c.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.io.File;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public x a(File file) {
        return new x(picasso.load(file));
    }

    public x a(String url) {
        return new x(picasso.load(url));
    }

    /** Cancels the requests tagged with tag. */
    public void a(Object tag) {
        picasso.cancelTag(tag);
    }
}
