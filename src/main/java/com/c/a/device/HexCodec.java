/*
 * Hex-text helpers. parseEncoded builds a short string from hex text by following offset digits,
 * hexToText turns hex pairs into characters, and urlEncode form-encodes text as UTF-8.
 */
package com.c.a.device;

import java.net.URLEncoder;
import java.util.ArrayList;

public class HexCodec {

    /**
     *  The first 16 hex digits are step offsets; each step selects a hex pair
     *  after the prefix that is decoded into one character.
     *
     */
    public static String parseEncoded(String modifiedResp){
        // The first 16 characters are 16 offset digits. The offsets add up, because each step
        // starts where the previous pair was read.
        int index = 16;
        String strength = modifiedResp.substring(0, index);
        ArrayList<Integer> integers = new ArrayList<Integer>();
        int i = 0;
        while (i < strength.length()){
            // hex to int
            integers.add(Integer.parseInt(strength.substring(i, i + 1), 16));
            i++;
        }

        String dataSaltKey = "";
        for (i = 0; i < integers.size(); i++){
            // For example, leading digits '2' then '3' read the pair at index 18, then the pair at
            // 21. The input must be long enough, or substring throws.
            int value = (index + integers.get(i));
            // hex to int
            int char16 = Integer.parseInt(modifiedResp.substring(value, value + 2), 16);
            // For example, the pair "41" is 65. That lies in A–Z, so toHexString gives "41" and
            // hexToText gives 'A'.
            char16 %= 100;

            if ((char16 > 47) && (char16 < 58)) {
                String hexStr = Integer.toHexString(char16);
                // 0~9
                dataSaltKey += hexToText(hexStr);
            } else if ((char16 > 64) && (char16 < 91)) {
                String hexStr = Integer.toHexString(char16);
                // A~Z
                dataSaltKey += hexToText(hexStr);
            } else if ((char16 > 96) && (char16 < 123)) {
                String hexStr = Integer.toHexString(char16);
                // a~z
                dataSaltKey += hexToText(hexStr);
            } else {
                // Outside the letter and digit ranges, only the last hex digit is kept. For
                // example, "21" is 33, giving "21" and then "1".
                String hexStr = Integer.toHexString(char16);
                dataSaltKey +=  hexStr.substring(hexStr.length()-1, hexStr.length());
            }

            index = value;
        }
        return dataSaltKey;
    }

    /**
     * hexToStr
     *
     */
    public static String hexToText(String modifiedResp) {
        StringBuilder out = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        int i=0;
        // Reads two digits per step, so an odd trailing digit is ignored.
        while (i < modifiedResp.length() - 1){
            int hex16 = Integer.parseInt(modifiedResp.substring(i, i + 2), 16);
            out.append((char) hex16);
            temp.append(hex16);
            i += 2;
        }

        return out.toString();

    }


    /**
     * Null or empty input, and any encoding failure, give "". A space becomes "+".
     */
    public static String urlEncode(String source) {
        if(source == null || source.equals("")) return "";
        try {
            return URLEncoder.encode(new String(source.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

}
