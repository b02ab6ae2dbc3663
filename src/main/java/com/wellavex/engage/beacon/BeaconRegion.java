package com.wellavex.engage.beacon;

import org.altbeacon.beacon.Region;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A beacon region of an event, kept with Gson. A null major or minor matches any value; id 0 means
 * the region is not loaded. The dates are UTC, as EngageApp.GetUTCdatetimeAsString writes them.
 */
public class BeaconRegion {

    private static final String BOOTSTRAP_REGION_PREFIX = "com.wellavex.engage.boostrapRegion.";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'+00:00'";

    private int id;
    private String UUID;
    private String major;
    private String minor;
    private String url;
    private String shortMessage;
    private String eventCode;
    private String startDate;
    private String endDate;

    public int getId() {
        return id;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getUrl() {
        return url;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getEventCode() {
        return eventCode;
    }

    /**
     * True while now lies between the start and the end date; a missing date leaves its side open.
     */
    public boolean inDateRange() {
        Date now = new Date();
        Date start = parseDate(startDate);
        Date end = parseDate(endDate);
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    private static Date parseDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isBootStrapRegion(Region region) {
        return region.getUniqueId().startsWith(BOOTSTRAP_REGION_PREFIX);
    }

    /**
     * The stored regions whose UUID, major and minor equal the entered region's, ignoring case; a
     * null part equals "".
     */
    public static List<BeaconRegion> fullyLoadRegions(BeaconRegion entered, List<BeaconRegion> stored) {
        List<BeaconRegion> matches = new ArrayList<BeaconRegion>();
        for (BeaconRegion region : stored) {
            if (samePart(region.UUID, entered.UUID) && samePart(region.major, entered.major)
                    && samePart(region.minor, entered.minor)) {
                matches.add(region);
            }
        }
        return matches;
    }

    private static boolean samePart(String a, String b) {
        return (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
    }

    /**
     * Whether the list holds a region with the same id.
     */
    public static boolean anyRegionMatch(BeaconRegion region, List<BeaconRegion> regions) {
        for (BeaconRegion other : regions) {
            if (other.id == region.id) {
                return true;
            }
        }
        return false;
    }
}
