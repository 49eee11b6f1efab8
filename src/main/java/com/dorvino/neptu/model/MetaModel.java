/*
 * Wraps a Charger.MetaEntry as a backup record with an id, date and name. Its label bytes hold
 * three backup timestamps and fifteen per-category modify times, all int seconds in big-endian
 * order. The constructor unpacks the label; backupHabit, backupIntervalDay and getLastBackupTime
 * derive user-facing ratings and dates from the newest backup time. newMetaEntry writes the label
 * back, shifting the current time in as the newest backup.
 */
package com.dorvino.neptu.model;

import com.dorvino.charger.Charger;
import com.dorvino.charger.Charger.MetaEntry;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;

import common.util.sortlist.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class MetaModel {

    private static final String TAG = "MetaModel";
    
    Charger.MetaEntry metaEntry;
    
    public MetaModel(Charger.MetaEntry entry) {
        this.id = entry.getId();
        this.date = entry.getDate();
        this.name = entry.getName();
        this.metaEntry = entry;
        
        // A null or empty label leaves both arrays at zero. The label must hold 18 ints (72
        // bytes); a shorter one throws EOFException partway, which is logged and leaves the
        // remaining slots at zero.
        if (entry.getLabel() != null && entry.getLabel().length > 0) {
            DataInputStream i = new DataInputStream(
                    new ByteArrayInputStream(entry.getLabel()));
            try {
                for (int j = 0; j < backupTime.length; ++j) {
                    backupTime[j] = i.readInt();
                }

                for (int j = 0; j < modifiedTime.length; ++j) {
                    modifiedTime[j] = i.readInt();
                }
                i.close();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG,
                        "read meta entry label error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Rates the largest recent backup gap in hours. For example, a gap of 30 falls in the second
     * band and returns R.string.great, and anything over 72 returns cheer_up.
     */
    public int backupHabit() {
        long time = backupIntervalTime();
        AppLogger
        .info("tttttt", String.valueOf(time));
        if (time <= 24) {
            return R.string.excellent;
        } else if (time <= 48) {
            return R.string.great;
        } else if (time <= 72) {
            return R.string.good;
        } else {
            return R.string.cheer_up;
        }
       
    }

    public String backupIntervalDay() {
        if (backupTime[2] == 0) {
            return String.valueOf(0);
        }
        long time = System.currentTimeMillis();
        // The cast to long comes before the multiply so that seconds times 1000 does not overflow
        // an int.
        time = time - (long) backupTime[2] * 1000;
        // Whole days are truncated, so 90000 seconds ago gives "1".
        return String.valueOf(time / (1000 * 60 * 60 * 24));
    }

    public String getLastBackupTime() {
        // Zero means no backup has been recorded. Otherwise the date is formatted in the default
        // time zone.
        if (backupTime[2] != 0) {
            Date date = new Date((long) backupTime[2] * 1000);
            SimpleDateFormat s = new SimpleDateFormat("yyyy.MM.dd");
            return s.format(date);
        }
        return MyApplication.getMyContext().getString(R.string.unknown);
	}

    /**
     * Returns the larger gap from the newest backup to either of the two older ones, in whole
     * hours (seconds*1000/3600000). For example, times 0, 36000 and 144000 give gaps 144000 and
     * 108000, so 40 hours. While an older slot is still zero, the gap is the full timestamp, which
     * lands in the lowest rating.
     */
    public long backupIntervalTime() {
        long time = backupTime[2] - backupTime[0];
       
        if (backupTime[2] - backupTime[1] > time) {
            time = backupTime[2] - backupTime[1];
        }
        time = time * 1000 / (1000 * 60 * 60);
        return time;
    }
    
    /**
     * Both arguments are in milliseconds. The Date wrapping does not change them, and the division
     * truncates toward zero.
     */
    public long getTimeSub(long backupTime, long modifyTime, boolean d) {
    	Date bDate = new Date(backupTime);
    	Date mDate = new Date(modifyTime);
    	long subTime = 0;
		if (d) {
			subTime = (bDate.getTime() - mDate.getTime())/(1000*60*60*24);
		} else {
			subTime = (bDate.getTime() - mDate.getTime())/(1000*60*60);
		}
		return subTime;
	}

    public MetaEntry newMetaEntry() {
        MetaEntry entry = new MetaEntry();
        entry.setId(id);
        entry.setDate(date);
        entry.setName(name);
        AppLogger
                .info(TAG, "data is " + date + " name is " + name);
        ByteArrayOutputStream label = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(label);
        try {
            /*
             * update backupTime array.
             */
            o.writeInt(backupTime[1]);

            // The label keeps only the previous two backup times; the oldest one drops out.
            o.writeInt(backupTime[2]);
            long t = System.currentTimeMillis() / 1000;
            byte[] time = new byte[8];

            // Splits the current seconds into eight big-endian bytes, and tagTime rebuilds the low
            // four, which makes it equal to (int) t.
            for (int i = 0; i < 8; ++i) {
                int offset = 64 - (i + 1) * 8;
                time[i] = (byte) ((t >> offset) & 0xff);
            }
            int tagTime = ((time[4] & 0xff) << 24)
                    | ((time[5] & 0xff) << 16)
                    | ((time[6] & 0xff) << 8)
                    | (time[7] & 0xff);

            o.writeInt(tagTime);

            // The in-memory array is shifted too, so each call records one more backup; calling
            // this twice shifts twice.
            backupTime[0] = backupTime[1];
            backupTime[1] = backupTime[2];
            backupTime[2] = tagTime;
            AppLogger.info(TAG,
                    "backup time : " + backupTime[0] + " " + backupTime[1]
                            + " " + backupTime[2]);
            /*
             * update modifyTime array.
             */

            for (int i = 0; i < modifiedTime.length; ++i) {
                AppLogger.info(TAG, "modify time is "
                        + modifiedTime[i]);
                o.writeInt(modifiedTime[i]);
            }

            // DataOutputStream writes straight through to the byte stream, so toByteArray already
            // holds all 72 bytes before close.
            entry.setLabel(label.toByteArray());
            o.close();
        } catch (IOException ex) {
            AppLogger.errorWithCause(
                    TAG, "write meta entry label error: " + ex.getMessage(), ex);
        }
        return entry;
    }

    /**
     * set the last modify time of the category.
     * 
     * @param category
     *            category code
     * @param time
     *            time in fact . If time equals zero, get present time
     *            automatically
     */
    public void setCurrentCategoryModifyTime(int category, long time) {
        if (time == 0) {
            time = System.currentTimeMillis() / 1000;
        }
        // category must be 0 to 14, the size of modifiedTime; the seconds are truncated to int.
        modifiedTime[category] = (int) time;
        AppLogger.info(TAG, "set modify time: code = " + category +" time = "+modifiedTime[category]);
    }

    /**
     * return the last modify time of category.
     * 
     * @param category
     *            category code
     * @return the last modify time in seconds
     */
    public int getCurrentCategoryModifyTime(int category) {
        return modifiedTime[category];
    }

    private int id;
    private int tag;
    private long date;
    private String name;
    private String password;
    /**
     * Per-instance counter starting at 1; nextId takes the next value and overwrites the id read
     * from the entry.
     */
    private AtomicLong sequence = new AtomicLong(1);
    private int sensitive;
    private double longitude;
    private double latitude;
    private String username;
    private String manufacturer;
    private String model;
    private String imei;
    /**
     * Backup times in epoch seconds, from oldest [0] to newest [2].
     */
    private int[] backupTime = new int[3];
    private int[] modifiedTime = new int[15];

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long nextId() {
        id = (int) sequence.getAndIncrement();
        return id;
    }

    public int getSensitive() {
        return sensitive;
    }

    public void setSensitive(int sensitive) {
        this.sensitive = sensitive;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public boolean isFree() {
        return this.tag == 0;
    }

    public boolean isCollection() {
        // Together with isMyBackup this splits every id in two: 4 and below versus above 4.
        return this.id > 4;
    }

    public boolean isMyBackup() {
        return this.id <= 4;
    }

    @Override
    public String toString() {
        return id + " " + name + " " + tag + " " + date;
    }
}
