package common.util.sortlist;

import com.dorvino.neptu.util.PinyinConverter;

/**
 * The country picker's handle on the app's one pinyin conversion, PinyinConverter.
 */
public class PinyinHelper {

    private static final PinyinHelper instance = new PinyinHelper();

    public static PinyinHelper getInstance() {
        return instance;
    }

    public String getPinyin(String text) {
        return PinyinConverter.toPinyin(text);
    }
}
