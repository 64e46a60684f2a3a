package com.zalvovan.googleplay;

/**
 * Receives each API result as a JSON string. The game's scripts hand it in.
 */
public interface ResponseListener {
    void onResponse(String response);
}
