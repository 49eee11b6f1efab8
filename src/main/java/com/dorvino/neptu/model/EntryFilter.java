/*
 * Single-method predicate over a Charger.FileEntry, implemented by callers.
 */
package com.dorvino.neptu.model;

import com.dorvino.charger.Charger;

public interface EntryFilter {

    boolean filter(Charger.FileEntry fileEntry);

}
