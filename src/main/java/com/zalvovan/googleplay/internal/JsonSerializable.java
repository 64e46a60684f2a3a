/*
 * Contract for types that encode themselves as an org.json JSONObject.
 */
package com.zalvovan.googleplay.internal;

import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject encodeToJson();
}
