// Stand-in for the VK Android SDK, written for this project: a request's parameters.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

    /** Names and values in turn: from("owner_id", -1, "count", 20). */
    public static VKParameters from(Object... keysAndValues) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            parameters.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return parameters;
    }
}
