/*
 * Splits a key string into fixed-position fields: a 32-character device key, an 11-character user
 * identity, an 11-character resource identity, a card number, a one-character reserved field and a
 * trailing unique tag. The card, reserved and tag positions depend on the total length. For 68
 * characters they are [54,64), [64,65) and [65,68). For 74 characters they are [54,70), [70,71)
 * and [71,74). Each getter takes a crypted flag and slices either the raw string or the result of
 * getDecodeEkey.
 */
package com.synotor.sdk;

class Ekey{
	/**
	 * The device key covers characters 0 to 31, so any key shorter than 32 characters makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private static final int dev_key_pos = 0;
	private static final int dev_key_len = 32;
	
	/**
	 * The user identity ends where the resource identity begins, at 43, giving 11 characters.
	 */
	private static final int user_identity_pos = 32;
	
	/**
	 * The resource identity ends at 54, the card start, which is the same for both layouts.
	 */
	private static final int res_identity_pos = 43;
	
	/**
	 * In the 68-character layout the card takes 10 characters and is followed by one reserved
	 * character, leaving 3 for the tag.
	 */
	private static final int user_card_pos_68 = 54;
	private static final int user_card_len_68 = 10;

	private static final int key_res_pos_68 = 64;
	private static final int key_res_len_68 = 1;

	private static final int unique_tag_68 = 65;
	
	/**
	 * In the 74-character layout the card takes 16 characters, ending at 70, and the tag again
	 * gets the last 3 characters.
	 */
	private static final int user_card_pos_74 = 54;
	private static final int user_card_len_74 = 16;
	
	private static final int key_res_pos_74 = 70;
	private static final int key_res_len_74 = 1;
	
	private static final int unique_tag_74 = 71;
	
	private static final int send_phone_len = 11;
	private static final int rec_phone_len = 11;
	
	static String getDevKey(String ekey, boolean crypted) {
		String devKey;

		if (!crypted)
			devKey = ekey.substring(dev_key_pos, dev_key_len);
		else {
			String decodeString = getDecodeEkey(ekey);
			devKey = decodeString.substring(dev_key_pos, dev_key_len);
		}

		return devKey;
	}
	
	static String getUserIdentity(String ekey, boolean crypted) {
		String userIdentity;
		
		if (!crypted)
			userIdentity = ekey.substring(user_identity_pos, res_identity_pos);
		else {
			String decodeString = getDecodeEkey(ekey);
			userIdentity = decodeString.substring(user_identity_pos, res_identity_pos);
		}
		
		return userIdentity;
	}
	
	static String getResIdentity(String ekey, boolean crypted) {
		String resIdentity;
		
		if (!crypted)
			resIdentity = ekey.substring(res_identity_pos, user_card_pos_68);
		else {
			String decodeString = getDecodeEkey(ekey);
			resIdentity = decodeString.substring(res_identity_pos, user_card_pos_68);
		}
		
		return resIdentity;
	}
	
	// card number layout depends on the key length (68 or 74)
	static String getCardno(String ekey, boolean crypted) {
		String cardno = null;

		if (!crypted) {
			// Any length other than 68 or 74 leaves cardno null instead of throwing.
			if (ekey.length() == 68)
				cardno = ekey.substring(user_card_pos_68, key_res_pos_68);
			else if (ekey.length() == 74)
				cardno = ekey.substring(user_card_pos_74, key_res_pos_74);
		} else {
			String decodeString;
			if (ekey.length() == 68) {
				decodeString = getDecodeEkey(ekey);
				cardno = decodeString.substring(user_card_pos_68, key_res_pos_68);
			} else if (ekey.length() == 74) {
				decodeString = getDecodeEkey(ekey);
				cardno = decodeString.substring(user_card_pos_74, key_res_pos_74);
			}
		}
		return cardno;
	}
	
	static String getRes(String ekey, boolean crypted) {
		String reserved=null;

		if (!crypted) {
			SDKLog.debug(ekey);
			if (ekey.length() == 68)
				reserved = ekey.substring(key_res_pos_68, unique_tag_68);
			else if (ekey.length() == 74)
				reserved = ekey.substring(key_res_pos_74, unique_tag_74);
		} else {
			String decodeString;

			if (ekey.length() == 68) {
				decodeString = getDecodeEkey(ekey);
				reserved = decodeString.substring(key_res_pos_68, unique_tag_68);
			} else if (ekey.length() == 74) {
				decodeString = getDecodeEkey(ekey);
				reserved = decodeString.substring(key_res_pos_74, unique_tag_74);
			}
		}

		return reserved;
	}

	static String getUniqueTag(String ekey, boolean crypted) {
		String uniqueTag = null;

		if (!crypted) {
			if (ekey.length() == 68) {
				// The tag runs to the end of the string, so its length follows from the total: 68
				// minus 65, or 74 minus 71, gives 3 in both cases.
				uniqueTag = ekey.substring(unique_tag_68, ekey.length());
			} else if (ekey.length() == 74) {
				uniqueTag = ekey.substring(unique_tag_74, ekey.length());
			}
			
		} else {
			if (ekey.length() == 68) {
				uniqueTag = getDecodeEkey(ekey).substring(unique_tag_68, ekey.length());
			} else if (ekey.length() == 74) {
				uniqueTag = getDecodeEkey(ekey).substring(unique_tag_74, ekey.length());
			}
		}

		return uniqueTag;
	}
	
	static String getDecodeEkey(String encode) {
		return null;
	}
}
