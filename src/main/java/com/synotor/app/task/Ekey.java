/*
 * Splits a fixed-width ekey string into fields by character position: a 32-character device key,
 * two 11-character identities, then a card number, a one-character res field and a trailing unique
 * tag whose positions depend on whether the whole key is 68 or 74 characters long. Every getter
 * takes the same boolean. When it is false the getter slices the given string; when true it slices
 * the string returned by getDecodeEkey instead. The getters share no state and may be called in
 * any order.
 */
package com.synotor.app.task;

import com.synotor.sdk.SDKLog;

public class Ekey {
    /**
     * The device key is chars 0–31. getDevKey passes dev_key_len as the end index, which matches
     * pos + len only because the position is 0.
     */
    private static final int dev_key_pos = 0;
    private static final int dev_key_len = 32;

    private static final int user_identity_pos = 32;
    private static final int send_phone_len = 11;

    private static final int res_identity_pos = 43;
    private static final int rec_phone_len = 11;

    /**
     * For a 68-char key, the card number is chars 54–63, the res char is 64 and the unique tag is
     * 65–67.
     */
    private static final int user_card_pos_68 = 54;
    private static final int user_card_len_68 = 10;

    private static final int key_res_pos_68 = 64;
    private static final int key_res_len_68 = 1;

    private static final int unique_tag_68 = 65;

    /**
     * For a 74-char key, the card widens to 16 chars (54–69), which moves res to 70 and the tag to
     * 71–73, so the tag is three chars long in both layouts.
     */
    private static final int user_card_pos_74 = 54;
    private static final int user_card_len_74 = 16;

    private static final int key_res_pos_74 = 70;
    private static final int key_res_len_74 = 1;

    private static final int unique_tag_74 = 71;

    public static String getDevKey(String ekey, boolean bResolution) {
        String temp = "";
        if (!bResolution)
            temp = ekey.substring(dev_key_pos, dev_key_len);
        else {
            String decodeEkey = getDecodeEkey(ekey);
            temp = decodeEkey.substring(dev_key_pos, dev_key_pos + dev_key_len);
        }
        return temp;
    }

    /**
     * The key must be at least 43 chars long, or String.substring throws
     * StringIndexOutOfBoundsException. getResIdentity likewise needs at least 54.
     */
    public static String getUserIdentity(String ekey, boolean bResolution) {
        String temp = "";
        if (!bResolution)
            temp = ekey.substring(user_identity_pos, user_identity_pos + send_phone_len);
        else {
            String decodeEkey = getDecodeEkey(ekey);
            temp = decodeEkey.substring(user_identity_pos, user_identity_pos + send_phone_len);
        }
        return temp;
    }

    public static String getResIdentity(String ekey, boolean bResolution) {
        String temp = "";
        if (!bResolution)
            temp = ekey.substring(res_identity_pos, res_identity_pos + rec_phone_len);
        else {
            String decodeEkey = getDecodeEkey(ekey);
            temp = decodeEkey.substring(res_identity_pos, res_identity_pos + rec_phone_len);
        }
        return temp;
    }

    public static String getCardno(String ekey, boolean bResolution) {
        String temp = null;
        if (!bResolution) {
            // Only lengths 68 and 74 are recognised. For any other length temp stays null and null
            // is returned. The length tested is always that of the ekey argument.
            if (ekey.length() == 68)
                temp = ekey.substring(user_card_pos_68, user_card_pos_68 + user_card_len_68);
            else if (ekey.length() == 74)
                temp = ekey.substring(user_card_pos_74, user_card_pos_74 + user_card_len_74);
        }else {
            if (ekey.length() == 68) {
                String decodeEkey = getDecodeEkey(ekey);
                temp = decodeEkey.substring(user_card_pos_68, user_card_pos_68 + user_card_len_68);
            }else if (ekey.length() == 74) {
                String decodeEkey = getDecodeEkey(ekey);
                temp = decodeEkey.substring(user_card_pos_74, user_card_pos_74 + user_card_len_74);
            }
        }
        return temp;
    }

    public static String getRes(String ekey, boolean bResolution) {
        String temp = null;
        if (!bResolution) {
            // Logs the raw key, and only in the undecoded branch.
            SDKLog.debug(ekey);
            if (ekey.length() == 68)
                temp = ekey.substring(key_res_pos_68, key_res_pos_68 + key_res_len_68);
            else if (ekey.length() == 74)
                temp = ekey.substring(key_res_pos_74, key_res_pos_74 + key_res_len_74);
        } else {
            if (ekey.length() == 68) {
                String decodeEkey = getDecodeEkey(ekey);
                temp = decodeEkey.substring(key_res_pos_68, key_res_pos_68 + key_res_len_68);
            } else if (ekey.length() == 74) {
                String decodeEkey = getDecodeEkey(ekey);
                temp = decodeEkey.substring(key_res_pos_74, key_res_pos_74 + key_res_len_74);
            }
        }
        return temp;
    }

    public static String getUniqueTag(String ekey, boolean bResolution) {
        String temp = null;
        if (!bResolution) {
            // The tag runs to the end of the key, so a 68-char key gives substring(65, 68), which
            // is three chars.
            if (ekey.length() == 68)
                temp = ekey.substring(unique_tag_68, ekey.length());
            else if (ekey.length() == 74)
                temp = ekey.substring(unique_tag_74, ekey.length());
        } else {
            if (ekey.length() == 68) {
                String decodeEkey = getDecodeEkey(ekey);
                temp = decodeEkey.substring(unique_tag_68, ekey.length());
            } else if (ekey.length() == 74) {
                String decodeEkey = getDecodeEkey(ekey);
                temp = decodeEkey.substring(unique_tag_74, ekey.length());
            }
        }

        return temp;
    }

    public static String getDecodeEkey(String encode) {
        return null;
    }

}
