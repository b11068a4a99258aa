// Stand-in for the image loader's request: hands on to Picasso 2.5.2's RequestCreator.
package com.c.b;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public class x {

    private final RequestCreator request;

    x(RequestCreator request) {
        this.request = request;
    }

    /** Error image. */
    public x a(int errorResId) {
        request.error(errorResId);
        return this;
    }

    public x a(int width, int height) {
        request.resize(width, height);
        return this;
    }

    public x b() {
        request.centerCrop();
        return this;
    }

    public x a(Object tag) {
        request.tag(tag);
        return this;
    }

    /** Placeholder. */
    public x a(Drawable placeholder) {
        request.placeholder(placeholder);
        return this;
    }

    /** Error image. */
    public x b(Drawable error) {
        request.error(error);
        return this;
    }

    public void a(ImageView target) {
        request.into(target);
    }

    public void a(ImageView target, final e callback) {
        request.into(target, new Callback() {
            @Override
            public void onSuccess() {
                callback.a();
            }

            @Override
            public void onError() {
                callback.b();
            }
        });
    }
}
