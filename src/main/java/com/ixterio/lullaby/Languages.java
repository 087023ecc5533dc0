package com.ixterio.lullaby;

import java.util.ArrayList;

/** The language codes of the app's translations. */
public class Languages extends ArrayList<String> {
    public Languages() {
        // The list order is the order of these adds.
        add("en");
        add("pl");
    }
}
