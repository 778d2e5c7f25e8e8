package com.renvolia.framework.model;

import java.util.HashMap;

/**
 * The live station the framework streams: name, description and stream urls by key.
 */
public class Station {

    private final HashMap<String, String> values = new HashMap<>();

    public Station(String name, String description, String hqUrl, String lqUrl) {
        values.put("name", name);
        values.put("description", description);
        values.put("hqUrl", hqUrl);
        values.put("lqUrl", lqUrl);
    }

    /**
     * The value, or null for an unknown key.
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
