package com.zalvovan.tas;

/**
 * Listener of the TAS manager's real-time messages. TasSdk.initialize hands it to the TAS
 * expansion, which calls it; this project calls none of its members.
 */
public interface OnMessageListener {
}
