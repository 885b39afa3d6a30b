package com.dorrator.android;

import org.json.JSONObject;

/** Receives a parsed JSON body. */
interface NativeReply {
    void accept(JSONObject body);
}
