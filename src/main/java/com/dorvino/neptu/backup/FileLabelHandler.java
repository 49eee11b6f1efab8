/*
 * Keeps an in-memory catalogue of file tags, split into phone tags and other tags. It is loaded
 * from shared preferences when the single instance is built, and resetLabels writes it back as one
 * string. The three maps and the two id ceilings are static and reached through getInstance, so
 * every caller sees the same state. Tags are created and renamed as 512-byte records:
 * createLabelBytes lays out a new record and reserves an id, the two encode methods re-encode an
 * existing one, and addLabelEntry, encodeLabelBytesById, resetLabels and deleteLabel keep the maps
 * in step. The remaining methods turn tag ids on a file entry into display names and derive
 * fixed-type and folder labels from file paths.
 */
package com.dorvino.neptu.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.TransferStats;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FileLabelHandler {
    /**
     * Highest non-phone tag id known. It never drops below 10000, so createLabelBytes hands out
     * ids from 10001 upwards unless a higher id was loaded.
     */
    private static long maxTagId = 10000;
    /**
     * Every tag by tag id, phone and non-phone alike; this is the map resetLabels serializes into
     * preferences.
     */
    private static Map<Long, Charger.FileLabelEntry> FILE_LABEL = new HashMap<>();
    /**
     * Subset of FILE_LABEL holding phone tags. Load and reset fill it by the id range 1 to 255,
     * while addLabelEntry fills it by types 1 to 3.
     */
    private static Map<Long, Charger.FileLabelEntry> PHONE_FILE_LABEL = new HashMap<>();
    public static int sysFixedType = 10;// System fixed tags
    public static int userType = 12;// User defined tags
    /**
     * Reverse index from label text to tag id for non-phone tags. Because labels are keys, two
     * tags with the same text keep only the last one put.
     */
    private static Map<String, Long> FILE_LABEL_IDS = new HashMap<>();

    /**
     * Phone tag id set by the last successful isPhoneLabelExist or by assignPhoneTagId.
     * createLabelBytes reads it for type 1 tags, so one of those must run first.
     */
    private long currentTagId = 0;
    /**
     * Highest phone tag id known, 0 when there are none; assignPhoneTagId adds 1 to it.
     */
    private static long maxPhoneTagId = 0;
    private long lastTagId = 0;
    /**
     * Record version written into byte 81 of new tag records and into the new entry.
     */
    private static byte fileVersion = 1;
    /**
     * Static initializers run in textual order, so this runs after the static fields above already
     * have their values. Declaring it earlier would let later initializers, such as maxTagId =
     * 10000, overwrite what the constructor loaded.
     */
    private static final FileLabelHandler INSTANCE = new FileLabelHandler();
    /**
     * Positions 0 to 5 are read by getTagNameByIndex, and getMissingFixedLabels walks exactly
     * those six.
     */
    private int []tagNameResIds = {// Tags defined by the application
            R.string.tag_wechat,
            R.string.tag_qq,
            R.string.birthday_event,
            R.string.tag_party,
            R.string.tag_travel,
            R.string.tag_office,
    };

    /**
     * Position matches the code returned by detectSysFixedTypes; for example, code 4 from a DCIM
     * path selects the camera name. Position 0 is the unknown name, which getLabelById also uses
     * for tag id 0.
     */
    public static int []sysFixedNameIds = {// System fixed tags
            R.string.unknown,
            R.string.tag_qq,
            R.string.tag_wechat,
            R.string.tag_screenshots,
            R.string.tag_camera,
            R.string.tag_favorites,
    };

    // Initializes the FILE_LABEL map from the file label string saved in shared preferences.
    private FileLabelHandler(){
        FILE_LABEL = new HashMap<>();
        FILE_LABEL_IDS = new HashMap<>();
        AppLogger.info("File label init from file", "");
        // Read file label info
        Context context = MyApplication.getMyContext();
        // Same preferences file and key that saveLabelString writes. When the key is absent, the
        // default fails the emptiness check, so the maps stay empty and maxTagId stays at 10000.
        SharedPreferences sharedPreferences = context.getSharedPreferences("FileLabelSharedPreferences",Context.MODE_PRIVATE);
        String s = sharedPreferences.getString("FileLabel","");
        AppLogger.info("File label init from file s:",s);
        if(!CommonUtils.isNullOrEmpty(s)){
            Map<Long,Charger.FileLabelEntry> tt = CommonUtils.parseFileLabelMap(s);
            // The parsed map itself becomes FILE_LABEL, so later puts and removes change it
            // directly.
            FILE_LABEL = tt;
            // Build file label index: ids 1..255 are phone labels
                for(Map.Entry<Long,Charger.FileLabelEntry> entry: tt.entrySet())
                {
                    // Key 0, negative keys and keys from 256 upwards go to the label index
                    // instead. For example, id 10005 is indexed by its label and may raise
                    // maxTagId, while id 3 may raise maxPhoneTagId.
                    if(entry.getKey() > 0 && entry.getKey() < 256){

                        PHONE_FILE_LABEL.put(entry.getKey(),entry.getValue());
                        if(entry.getKey() > maxPhoneTagId){
                            maxPhoneTagId = entry.getKey();
                        }
                    }else{
                        FILE_LABEL_IDS.put(entry.getValue().getLabel(), entry.getKey());
                        if (entry.getKey() > maxTagId)
                        {
                            maxTagId = entry.getKey();
                        }
                    }
                }
        }
    }
    public static FileLabelHandler getInstance() {
        return INSTANCE;
    }
    // Save string content of file label
    public void saveLabelString(String labelString){
        AppLogger.info("FileLabelHandler", "saveFileLabelString" + labelString);
        Context context = MyApplication.getMyContext();
        SharedPreferences user_device = context.getSharedPreferences("FileLabelSharedPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_device.edit();
        editor.putString("FileLabel",labelString);
        // apply writes to disk in the background, and later reads of the same preferences see the
        // new value at once.
        editor.apply();
    }
    /**
     * Stored under its own key in the same preferences file; getLabelVersion gives 0 when none was
     * saved.
     */
    public void saveLabelVersion(int version){
        AppLogger.info("FileLabelHandler", "setFileLabelVer" + version);
        Context context = MyApplication.getMyContext();
        SharedPreferences user_device = context.getSharedPreferences("FileLabelSharedPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_device.edit();
        editor.putInt("FileLabelVer",version);
        editor.apply();
    }
    public int getLabelVersion(){
        AppLogger.info("FileLabelHandler", "getFileLabelVer");
        Context context = MyApplication.getMyContext();
        SharedPreferences user_device = context.getSharedPreferences("FileLabelSharedPreferences",Context.MODE_PRIVATE);
        return user_device.getInt("FileLabelVer",0);
    }

    // Rebuilds the FILE_LABEL map from the given entries and saves it
    public void resetLabels(Charger.FileLabelEntry[] entrys){
        AppLogger.debug("FileLabelHandler", "newFileLabelMap");
        // All three maps and both ceilings are reset before rebuilding, so nothing loaded earlier
        // survives; an empty array saves an empty map.
        FILE_LABEL.clear();
        FILE_LABEL_IDS.clear();
        PHONE_FILE_LABEL.clear();
        maxTagId = 10000;
        maxPhoneTagId = 0;
        for (int i =0; i< entrys.length; i++) {
            AppLogger.debug("test file label", entrys[i].getTagId() + "#" + entrys[i].getLabel() + "#" + entrys[i].getBlockId() + ",type = " + entrys[i].getType());
            // Entries sharing a tag id collapse to the last one in the array.
            FILE_LABEL.put(entrys[i].getTagId(),entrys[i]);
        }
        for(Map.Entry<Long,Charger.FileLabelEntry> entry: FILE_LABEL.entrySet()) {
            if(entry.getKey() > 0 && entry.getKey() < 256){

                PHONE_FILE_LABEL.put(entry.getKey(),entry.getValue());
                if(entry.getKey() > maxPhoneTagId){
                    maxPhoneTagId = entry.getKey();
                }
            }else{
                FILE_LABEL_IDS.put(entry.getValue().getLabel(), entry.getKey());
                if (entry.getKey() > maxTagId)
                {
                    maxTagId = entry.getKey();
                }
            }
        }
        // Among the methods that change the maps, only this one persists them.
        saveLabelString(CommonUtils.fileLabelMapToString(FILE_LABEL));
    }
    public boolean isPhoneLabelExist(String model,String phoneAddr){
        AppLogger.info("FileLabelHandler","myPhoneIsExistInPhoneList"+model+"#"+phoneAddr);
        // An empty model or address means no match, and currentTagId keeps its old value.
        if(CommonUtils.isNullOrEmpty(model) || CommonUtils.isNullOrEmpty(phoneAddr))
            return  false;

        boolean isExist = false;
        for(Map.Entry<Long,Charger.FileLabelEntry> entry: PHONE_FILE_LABEL.entrySet())
        {
            String ext_local = entry.getValue().getLabel_ext();
            // Phone tags without a stored address can never match.
            if(CommonUtils.isNullOrEmpty(ext_local)){
                continue;
            }
            // Compare only the common prefix of both addresses
            String ext_remote = phoneAddr;
            // For example, stored abcdef and given abc both become abc and match. ext_local is a
            // local variable, so the entry keeps its full address.
            if(ext_remote.length() > ext_local.length()){
                ext_remote = ext_remote.substring(0,ext_local.length());
            }else if(ext_remote.length() < ext_local.length()){
                ext_local = ext_local.substring(0,ext_remote.length());
            }
            AppLogger.info("FileLabelHandler",entry.getValue().getLabel()+entry.getValue().getLabel_ext());
            AppLogger.info("FileLabelHandler",ext_local+"#"+ext_remote);
            // The model must equal the label exactly. The first match in HashMap order wins and
            // its id becomes currentTagId.
            if(entry.getValue().getLabel().equals(model) && ext_local.equals(ext_remote)) {

                currentTagId = entry.getKey();
                isExist = true;
                break;
            }
        }


        return isExist;
    }

    public String getPhoneTagName(int tagId)
    {
        String name;
        // The int is widened to long because the map keys are Long; a boxed Integer key would
        // never match.
        if(PHONE_FILE_LABEL.containsKey((long)tagId)){
            AppLogger.info("FileLabelHandler","getPhoneTagName:contain key = "+tagId
                    +",name is "+PHONE_FILE_LABEL.get((long)tagId).getLabel());
            name = PHONE_FILE_LABEL.get((long)tagId).getLabel();
        }else{
            name = MyApplication.getMyContext().getString(R.string.unknown);
        }
        return name;
    }

    public int getCurrentTagId(){
        return (int)currentTagId;
    }
    public void assignPhoneTagId(String model,String phoneAddr){
        if(!isPhoneLabelExist(model,phoneAddr)) {
            // The new phone id is one above the highest known phone id, e.g. ids 1, 2 and 5 give
            // 6. Nothing is stored here, so a second call before addLabelEntry gives the same id.
            currentTagId = getMaxPhoneTagId()+1;
        }
    }

    public List<TransferStats> getPhoneLabelItems(){
        List<TransferStats> labels = new ArrayList<>();
        if(PHONE_FILE_LABEL.size() == 0){
            AppLogger.info("FileLabelHandler","PHONE_FILE_LABEL size = 0");
        }else {
            for (Map.Entry<Long, Charger.FileLabelEntry> entry : PHONE_FILE_LABEL.entrySet()) {
                AppLogger.info("FileLabelHandler", "key is " + entry.getKey() + "  value is " + entry.getValue().getLabel());
                TransferStats transferStats = new TransferStats();
                // TransferStats is used as a carrier: bytesTotal holds the tag id, fileCount the
                // tag type and status the label.
                transferStats.bytesTotal = entry.getKey();
                transferStats.fileCount = entry.getValue().getType();
                transferStats.status = entry.getValue().getLabel();
                labels.add(transferStats);
            }
        }
        // A final row with id 0 and the other-address text is always appended, so the list is
        // never empty. The phone rows before it follow HashMap order.
        TransferStats transferStats = new TransferStats();
        transferStats.bytesTotal = 0;
        transferStats.fileCount = 0;
        transferStats.status = MyApplication.getMyContext().getString(R.string.other_address);
        labels.add(transferStats);
        return labels;
    }
    public List<Long> getPhoneTagIds(){
        List<Long> tagIds = new ArrayList<>();
        for (Map.Entry<Long, Charger.FileLabelEntry> entry : PHONE_FILE_LABEL.entrySet()) {
            tagIds.add(entry.getKey());
        }
        return tagIds;
    }
    public List<Long> getUserTagIds(){
        List<Long> tagIds = new ArrayList<>();
        // Sorted by tag id, descending
        Map<Long,String> userTags = new TreeMap<Long,String>(new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                return reverseCompare((Long)o1, (Long)o2);
            }

            public int reverseCompare(Long o1, Long o2){
                return o2.compareTo(o1);
            }
        });
        // Only entries of type userType (12) are kept. For example, ids 10001, 10003 and 10002
        // come out as 10003, 10002, 10001.
        for (Map.Entry<Long, Charger.FileLabelEntry> entry : FILE_LABEL.entrySet()) {
            if(entry.getValue().getType() == userType) {
                AppLogger.info("FileLabelHandler", "user tag: tag id = " + entry.getKey() + ",label is " + entry.getValue().getLabel());
                userTags.put(entry.getKey(),entry.getValue().getLabel());
            }
        }

        tagIds.addAll(userTags.keySet());
        return tagIds;
    }
    public String getLabelById(long tagId){
        String name = "";
        // Id 0 is not looked up and always gives the unknown fixed name; absent ids also give the
        // unknown text.
        if(tagId == 0) {
            name =  MyApplication.getMyContext().getString(sysFixedNameIds[0]);
        }else{
            if(FILE_LABEL.containsKey(tagId)){
                name = FILE_LABEL.get(tagId).getLabel();
            }else{
                name = MyApplication.getMyContext().getString(R.string.unknown);
            }
        }
        return name;
    }

    public String getFixLabelDetail(int id)
    {
        String tagDetail;
        AppLogger.debug("FileLabelHandler", "getFixFileLabelDetail:id = "+id);
        // Codes 0 to 5 index sysFixedNameIds; codes of 6 and above give the unknown text.
        if(id < sysFixedNameIds.length) {
            tagDetail = MyApplication.getMyContext().getString(sysFixedNameIds[id]);
        }else{
            tagDetail = MyApplication.getMyContext().getString(R.string.unknown);
        }
        return tagDetail;
    }

    // Returns the name of an application-defined tag by its index in tagNameResIds.
    public String getTagNameByIndex(int index)
    {
        // The index must be 0 to 5, the length of tagNameResIds; any other value throws
        // ArrayIndexOutOfBoundsException.
        return MyApplication.getMyContext().getString(tagNameResIds[index]);
    }
    public boolean labelExists(String label){
        AppLogger.info("FileLabelHandler", "fileLabelIsExist:label is "+label);
        // Only the non-phone index is checked, so a phone tag's name is not found here.
        return FILE_LABEL_IDS.containsKey(label);
    }
    public long getTagIdByLabel(String label){
        AppLogger.info("FileLabelHandler", "getTagIdByLabel:label is "+label);
        // An absent label yields null, and unboxing it throws NullPointerException, so the label
        // must be known, for example through labelExists.
        return FILE_LABEL_IDS.get(label);
    }
    public int getLabelTypeById(long labelId){
        // Absent ids give type 0, which matches neither sysFixedType nor userType.
        if(FILE_LABEL.containsKey(labelId))
            return FILE_LABEL.get(labelId).getType();
        return 0;
    }
    public Charger.FileLabelEntry getEntryById(long labelId){
        // Returns the stored entry itself, so changes made to it show in every map that holds it.
        if(FILE_LABEL.containsKey(labelId))
            return FILE_LABEL.get(labelId);
        return null;
    }
    public long getMaxTagId() {
        return maxTagId;
    }
    private void setMaxTagId(long maxTagId) {
        this.maxTagId = maxTagId;
    }
    private long getMaxPhoneTagId() {return  maxPhoneTagId;}
    /**
     * Writes the value most significant byte first into four bytes starting at offset; for
     * example, 300 gives 00 00 01 2C.
     */
    private static void writeIntBigEndian(int value, byte[] bytes, int offset)
    {
        bytes[offset+0] = (byte)(0xFF&(value >> 24));
        bytes[offset+1] = (byte)(0xFF&(value >> 16));
        bytes[offset+2] = (byte)(0xFF&(value >> 8));
        bytes[offset+3] = (byte)(0xFF&(value >> 0));
    }
    // Create label entry for the first time
    public byte[] createLabelBytes(String label,String extras, byte tagType)
    {
        Charger.FileLabelEntry entry = new Charger.FileLabelEntry();
        // Allocate byte buffer
        byte[] bytes = new byte[512];
        // Create new id tag
        int id;
        // Type 1 is a phone tag and reuses currentTagId. Any other type reserves maxTagId + 1 at
        // once: a ceiling of 10000 gives id 10001 and becomes 10001, so consecutive calls get
        // distinct ids even before addLabelEntry.
        if(tagType == 1) {
            id = getCurrentTagId();
        }else {
            id = (int) getMaxTagId() + 1;
            // Update new tag id to the corresponding variable
            setMaxTagId(id);// Store latest id
        }
        // Layout of the 512-byte record, with zeros elsewhere: tag id at 64 to 67, creation and
        // modification times at 72 and 76, type at 80, version at 81, label length at 160 and
        // label bytes from 161.
        entry.setTagId(id);
        lastTagId = id;
        // Tag id, big-endian
        bytes[64]= (byte) ((id>>24) & 0xff);
        bytes[64+1]= (byte) ((id>>16) & 0xff);
        bytes[64+2]= (byte) ((id>>8) & 0xff);
        bytes[64+3]= (byte) (id & 0xff);

        // Update timestamp
        entry.setCreatTime((int) (new Date().getTime() / 1000));
        // Seconds since the epoch, narrowed to int; a new tag's modification time equals its
        // creation time.
        entry.setModifyTime(entry.getCreatTime());
        // Creation time
        writeIntBigEndian(entry.getCreatTime(),bytes,72);// Tag creation time
        // Modify time
        writeIntBigEndian(entry.getCreatTime(),bytes,76);// Tag modification time
        // Tag type
        bytes[80]= tagType;
        entry.setType(tagType);
        // Version
        bytes[81] = fileVersion;
        entry.setVersion(fileVersion);
        // Write label to the corresponding position within the buffer
        entry.setLabel(label);
        // Only phone tags keep the extras on the entry, but for every type the extras are still
        // copied into the buffer below.
        if(tagType == 1) {
            entry.setLabel_ext(extras);
        }
        int i;
        int label_length = 0;
        int extra_length = 0;
        if(label != null) {
            byte[] tagLabel = label.getBytes();
            // The label is capped at 127 bytes so its length fits the signed length byte. getBytes
            // uses the platform default charset, so one character may take several bytes.
            label_length = Math.min(tagLabel.length, Byte.MAX_VALUE);
            bytes[160] = (byte) label_length;
            for (i = 0; i < label_length; i++) {
                bytes[161 + i] = tagLabel[i];
            }
        }else{
            bytes[160] = 0;
            label_length = 0;
        }
        // Extras follow the label directly and have no length byte of their own. They are not
        // capped: with a 127-byte label, at most 224 bytes fit before index 512.
        if(extras != null) {
            byte[] tagExtras = extras.getBytes();
            extra_length = tagExtras.length;
            for (i = 0; i < extra_length; i++) {
                bytes[161 + label_length + i] = tagExtras[i];
            }
        }
        return bytes;
    }
    public void addLabelEntry(Charger.FileLabelEntry entry){

        // Every entry lands in FILE_LABEL, replacing any entry with the same tag id.
        FILE_LABEL.put(entry.getTagId(),entry);
        AppLogger.debug("FileLabelHandler","tag:id = "+entry.getTagId()+",type ="+entry.getType()+",label = "+entry.getLabel());
        // Types 1 to 3 go to the phone map and the rest go to the label index. maxTagId does not
        // change, a phone entry may raise maxPhoneTagId, and nothing is saved.
        if(entry.getType() == 1 || entry.getType() == 2 || entry.getType() == 3) {
            AppLogger.info("FileLabelHandler", "create file label add phone");
            PHONE_FILE_LABEL.put(entry.getTagId(),entry);
            if(entry.getTagId() > maxPhoneTagId){
                maxPhoneTagId = entry.getTagId();
            }
            AppLogger.info("FileLabelHandler","size is "+PHONE_FILE_LABEL.size());
        }else{
            FILE_LABEL_IDS.put(entry.getLabel(), entry.getTagId());
        }
    }
    // Re-encode tag
    public byte[] encodeEntryBytes(Charger.FileLabelEntry entry, String newName)
    {
        // Buffer for new content
        byte[] bytes = new byte[512];
        // Get block id
        int id = entry.getBlockId();
        // Rename layout, which differs from createLabelBytes: block id at 12, tag id written as a
        // long from 16, times at 24 and 28, type at 32, version at 33, label length at 112 and
        // label from 113.
        CommonUtils.intToBytes(id, bytes, 12);
        long tagId = entry.getTagId();
        CommonUtils.longToBytes(tagId, bytes, 16);
        // The entry object is changed in place: its modification time becomes now and its label
        // becomes newName. The creation time is kept, and no map is touched here.
        entry.setModifyTime((int) (new Date().getTime() / 1000));
        //Timestamp: create timestamp
        writeIntBigEndian(entry.getCreatTime(),bytes,24);// Tag creation time
        // Modify time
        writeIntBigEndian(entry.getModifyTime(),bytes,28);// Tag modification time
        // Tag type
        bytes[32]= (byte)entry.getType();
        // Version
        bytes[33] = (byte)entry.getVersion();
        // Write label to the corresponding position within the buffer
        String old_label = entry.getLabel();
        entry.setLabel(newName);

        String old_extras = null;
        if(entry.getLabel_ext() != null) {
            old_extras = entry.getLabel_ext();
        }
        int i;
        int label_length = 0;
        int extra_length = 0;
        if(newName != null) {
            byte[] tagLabel = newName.getBytes();
            label_length = Math.min(tagLabel.length, Byte.MAX_VALUE);
            bytes[112] = (byte) label_length;
            for (i = 0; i < label_length; i++) {
                bytes[113 + i] = tagLabel[i];
            }
        }else{
            bytes[112] = 0;
            label_length = 0;
        }
        // The entry's existing extras are kept after the new label; with a 127-byte label, at most
        // 272 bytes fit.
        if(old_extras != null) {
            byte[] tagExtras = old_extras.getBytes();
            extra_length = tagExtras.length;
            for (i = 0; i < extra_length; i++) {
                bytes[113 + label_length + i] = tagExtras[i];
            }
        }
        return bytes;
    }

    public byte[] encodeLabelBytesById(long tagId, String newName)
    {
        // The id must be in FILE_LABEL; otherwise the entry is null and getBlockId throws
        // NullPointerException.
        Charger.FileLabelEntry entry = FILE_LABEL.get(tagId);
        // Buffer for new content
        byte[] bytes = new byte[512];
        // Get block id
        int id = entry.getBlockId();
        CommonUtils.intToBytes(id, bytes, 12);
        CommonUtils.longToBytes(tagId, bytes, 16);
        entry.setModifyTime((int) (new Date().getTime() / 1000));
        //Timestamp: create timestamp
        writeIntBigEndian(entry.getCreatTime(),bytes,24);// Tag creation time
        // Modify time
        writeIntBigEndian(entry.getModifyTime(),bytes,28);// Tag modification time
        // Tag type
        bytes[32]= (byte)entry.getType();
        // Version
        bytes[33] = (byte)entry.getVersion();
        // Write label to the corresponding position within the buffer
        String old_label = entry.getLabel();
        entry.setLabel(newName);

        String old_extras = null;
        if(entry.getLabel_ext() != null) {
            old_extras = entry.getLabel_ext();
        }
        int i;
        int label_length = 0;
        int extra_length = 0;
        if(newName != null) {
            byte[] tagLabel = newName.getBytes();
            label_length = Math.min(tagLabel.length, Byte.MAX_VALUE);
            bytes[112] = (byte) label_length;
            for (i = 0; i < label_length; i++) {
                bytes[113 + i] = tagLabel[i];
            }
        }else{
            bytes[112] = 0;
            label_length = 0;
        }
        if(old_extras != null) {
            byte[] tagExtras = old_extras.getBytes();
            extra_length = tagExtras.length;
            for (i = 0; i < extra_length; i++) {
                bytes[113 + label_length + i] = tagExtras[i];
            }
        }
        FILE_LABEL.put(tagId,entry);
        // Type 1 entries go back into the phone map. Any other type is re-keyed in the label
        // index: renaming trip to holiday drops trip and maps holiday to the same id. Nothing is
        // saved to preferences.
        if(entry.getType() == 1) {
            AppLogger.info("FileLabelHandler", "create file label add phone");
            PHONE_FILE_LABEL.put(tagId,entry);
            AppLogger.info("FileLabelHandler", "size is " + PHONE_FILE_LABEL.size());
        }else{
            FILE_LABEL_IDS.remove(old_label);
            FILE_LABEL_IDS.put(entry.getLabel(), tagId);
        }
        return bytes;
    }
    // Detects fixed tags by matching some keywords
    public List<Integer> detectSysFixedTypes(String partPath)
    {
        List<Integer> result = new ArrayList<Integer>();
        // Codes match positions in sysFixedNameIds. Each test is independent, so DCIM/Screenshots
        // yields 3 then 4. QQ is case-sensitive, the other Latin keywords ignore case, and the
        // Chinese keywords are matched as written.
        if(partPath.contains("QQ"))
        {
            result.add(1);
        }
        if(partPath.contains("微信") || partPath.toLowerCase().contains("wechat"))
        {
            result.add(2);
        }
        if(partPath.contains("屏幕截图") || partPath.contains("截图") || partPath.toLowerCase().contains("screenshot"))
        {
            result.add(3);
        }
        if(partPath.contains("相机") || partPath.toLowerCase().contains("camera") || partPath.toUpperCase().contains("DCIM"))
        {
            result.add(4);
        }
        if(partPath.contains("收藏") || partPath.toLowerCase().contains("favorite"))
        {
            result.add(5);
        }
        return result;
    }
    public List<String> getFolderLabels(String fileFullPath)
    {
        List<String> labels = new ArrayList<String>();// Store detected folder as label
        int counter = 0;
        // Empty parts from a leading slash or doubled slashes are counted out first, and the rest
        // are then copied into paths in order.
        String []parts = fileFullPath.split("/");// Split full path into components
        for(String part:parts)
        {
            AppLogger.info("FileLabelHandler", "getSysNotFixedTagByPath:folder is "+part);
            if(!part.equals(""))
                counter++;
        }
        String []paths = new String[counter];
        int index = 0;
        for(String part:parts)
        {

            if(!part.equals("")) {
                paths[index] = part;
                index++;
            }
        }
        // With two parts, the first is the folder holding the file. With more, the parent and then
        // the grandparent are taken: /sdcard/Travel/Paris/img.jpg gives Paris then Travel. Folders
        // matching a fixed keyword are skipped, and one part or none gives an empty list.
        if(paths.length == 2)
        {
            if(detectSysFixedTypes(paths[0]).size() == 0){
                labels.add(paths[0]);
            }

        }else if(paths.length > 2){
            if(detectSysFixedTypes(paths[paths.length-2]).size()==0)
            {
                labels.add(paths[paths.length-2]);
            }
            if(detectSysFixedTypes(paths[paths.length-3]).size()==0) {
                labels.add(paths[paths.length - 3]);
            }
        }

        AppLogger.info("FileLabelHandler","folder list is "+labels);
        return labels;
    }

    public List<String> getUserLabels(Charger.FileEntry fileEntry){
        List<String> labels = new ArrayList<String>();
        // The file's own user tags come first, in the file's order; a null entry yields only the
        // catalogue list below.
        if(fileEntry != null) {
            for (long i : fileEntry.getUserTags()) {
                if (getLabelTypeById(i) == userType) {
                    labels.add(getLabelById(i));
                }
            }
        }
        // Sorted by tag id, descending
        Map<Long,String> userTags = new TreeMap<Long,String>(new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                return reverseCompare((Long)o1, (Long)o2);
            }

            public int reverseCompare(Long o1, Long o2){
                return o2.compareTo(o1);
            }
        });
        for (Map.Entry<Long, Charger.FileLabelEntry> entry : FILE_LABEL.entrySet()) {
            if(entry.getValue().getType() == userType) {
                // Labels already taken from the file are skipped, and the rest are ordered by
                // descending id. For example, file tag 10002 plus catalogue ids 10001 to 10003
                // gives the labels of 10002, 10003, 10001.
                if(labels.contains(entry.getValue().getLabel()))
                {
                    continue;
                }
                AppLogger.info("FileLabelHandler", "user tag: tag id = " + entry.getKey() + ",label is " + entry.getValue().getLabel());
                userTags.put(entry.getKey(),entry.getValue().getLabel());
            }
        }
        labels.addAll(userTags.values());
        return  labels;
    }
    public List<String> getMissingFixedLabels(List<String> labels){
        List<String> missingLabels = new ArrayList<>();
        // Keeps the application-defined names absent from labels, matching by exact localized
        // text.
        for(int i = 0; i <= 5; i++){
            String label = getTagNameByIndex(i);
            if(!labels.contains(label)){
                missingLabels.add(label);
            }
        }
        return  missingLabels;
    }
    public List<String> getLabelsByType(Charger.FileEntry fileEntry, int typeLabel){
        List<String> labels = new ArrayList<String>();
        // For sysFixedType (10), the file's fixed tag codes become names. Any other value filters
        // the file's user tags by that type. fileEntry must be non-null.
        if(typeLabel == sysFixedType)
        {
            for(int i : fileEntry.getSysFixedTags()){
                labels.add(getFixLabelDetail(i));
            }

        }else{
            for(long i : fileEntry.getUserTags()){

                if(getLabelTypeById(i) == typeLabel) {
                    labels.add(getLabelById(i));
                }
            }
        }
        AppLogger.info("FileLabelHandler","file tags count = "+labels.size());
        return labels;
    }
    public String getFileLabelText(Charger.FileEntry fileEntry)
    {
        AppLogger.info("FileLabelHandler","get_file_label ");
        String label = "";
        // Entries of version 2 or below always show the unknown text.
        if(fileEntry.getVersion() > 2) {
            label = "";
            for(long i: fileEntry.getUserTags()) {
                AppLogger.info("FileLabelHandler", "get_file_label:id = " + i);
                if (getLabelTypeById(i) == userType){
                    label += getLabelById(i);
                    label += ",";
                }
            }
            // Labels a and b build a,b, and cutting the last comma gives a,b; a file with no user
            // tags gives the unknown text.
            if(label.length() > 0) {
                label = label.substring(0, label.length() - 1);
            }else{
                label = MyApplication.getMyContext().getString(R.string.unknown);
            }
        }else{
            label =  MyApplication.getMyContext().getString(R.string.unknown);
        }
        AppLogger.info("FileLabelHandler",label);
        return label;
    }
    public void deleteLabel(long id){
        AppLogger.debug("FileLabelHandler","deleteFileLabel:id = "+id);
        if(FILE_LABEL == null)
        {
            AppLogger.debug("FileLabelHandler","FILE_LABEL is null");
        }else{
            for (long k : FILE_LABEL.keySet()) {
                AppLogger.debug("FileLabelHandler","label id = "+k);
            }
        }
        if(FILE_LABEL.get(id) == null)
        {
            AppLogger.debug("FileLabelHandler","get id is null");
            return;
        }
        // An absent id is logged and ignored above.
        String label = FILE_LABEL.get(id).getLabel();
        FILE_LABEL.remove(id);
        // Ids 1 to 255 leave the phone map, and any other nonzero id leaves the label index by its
        // text. Nothing is saved to preferences.
        if(id > 0 && id < 256){
            PHONE_FILE_LABEL.remove(id);
        }else if(label!= null && id != 0){
            FILE_LABEL_IDS.remove(label);
        }
    }
}
