/*
 * Static int tables grouped by name prefix. Arrays in one group have equal lengths, so a single
 * index selects matching entries across them.
 */
package com.dorvino.neptu.filemodel;

public class ResourceIds {
    /**
     * categoryIcons, categoryUnits and categoryNames each hold eight entries.
     */
    public static final int[] categoryIcons = {
        2131558604,
        2131558595,
        2131558455,
        2131558573,
        2131558411,
        2131558663,
        2131558492,
        2131558652
    };

    /**
     * Has eight entries, the same count as categoryIcons. Some values repeat, so several positions
     * share one entry.
     */
    public static final int[] categoryUnits = {
        2131690440,
        2131690440,
        2131690440,
        2131690441,
        2131690439,
        2131690438,
        2131690438,
        2131690438
    };

    public static final int[] categoryNames = {
        2131689771,
        2131690373,
        2131689640,
        2131690192,
        2131689580,
        2131690469,
        2131689845,
        2131689713
    };

    /**
     * settingsIcons and settingsNames each hold six entries and are indexed together.
     */
    public static final int[] settingsIcons = {
        2131558646,
        2131558641,
        2131558640,
        2131558642,
        2131558639,
        2131558643
    };

    public static final int[] settingsNames = {
        2131690388,
        2131690387,
        2131689590,
        2131689774,
        2131689539,
        2131690038
    };

    /**
     * Holds the same four values, in the same order, as securityLogIcons.
     */
    public static final int[] tabIcons = {
        2131558634,
        2131558628,
        2131558627,
        2131558631
    };

    public static final int[] securityLogIcons = {
        2131558634,
        2131558628,
        2131558627,
        2131558631
    };

    /**
     * Has four entries that match securityLogIcons by index.
     */
    public static final int[] securityLogNames = {
        2131689533,
        2131690070,
        2131689595,
        2131689715
    };

    /**
     * Has three entries and no companion table.
     */
    public static final int[] aboutItemNames = {
        2131689957,
        2131689685,
        2131690281
    };
}
