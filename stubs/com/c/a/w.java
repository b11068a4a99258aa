// Stand-in for the HTTP library's error type: Volley's VolleyError.
package com.c.a;

import com.android.volley.VolleyError;

public class w extends VolleyError {

    public w(Throwable cause) {
        super(cause);
    }
}
