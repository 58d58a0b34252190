package com.fendefen.smartmetro.common;

/**
 * Texts of the reasons (TagCode) an abnormal-order application gives.
 */
public class TagCodeUtils {

    /**
     * "1" gives "无进站记录"; an unknown or missing code gives "其他".
     */
    public static String getTagName(String tagCode) {
        if ("1".equals(tagCode)) {
            return "无进站记录";
        } else if ("2".equals(tagCode)) {
            return "无出站记录";
        } else if ("3".equals(tagCode)) {
            return "重复扣款";
        } else if ("4".equals(tagCode)) {
            return "票价有误";
        }
        return "其他";
    }
}
