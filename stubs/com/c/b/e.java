// Stand-in for the image loader's callback: Picasso's Callback.
package com.c.b;

public interface e {

    /** Loaded. */
    void a();

    /** Failed. */
    void b();
}
