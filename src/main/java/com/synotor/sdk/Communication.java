/*
 * Converts between the lock's frames and Java values on both sides of a link. encode and split
 * prepare a request for writing; Assembler.feed joins notified packets back into a frame, and
 * decodeAnswer checks and unpacks it. The payload helpers build the bodies of single commands, and
 * params and paramsToBundle translate Bundle entries to and from tagged parameters through
 * TAG_KEYS and STRING_TAGS. Everything is static and stateless except an Assembler, which keeps
 * the bytes of an incomplete frame and so belongs to one link.
 */
package com.synotor.sdk;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * The lock's command frames, shared by both Bluetooth paths (LibDevModel and the older
 * BluetoothLeService + ManagerDev).
 *
 * A frame: 0xA5, command byte, payload length (2 bytes, big endian), payload, key check (4 bytes:
 * CRC32 of the key's bytes, the command byte and the payload), checksum (XOR of every byte
 * before it). A request carries the device key's check; an answer carries the check of an empty
 * key, its command is the request's | 0x80 and its payload starts with the result byte (0 is
 * success, other values are the Constants RESULT_CALLBACK_* codes). Frames travel in packets of
 * at most 20 bytes, written to WRITE_UUID and notified on NOTIFY_UUID.
 *
 * Parameters (SET_CONFIG, GET_CONFIG's answer) are tag, length, value triples; int values take 4
 * bytes, strings their UTF-8 bytes. Lists (cards, records) are paged: the request names the first
 * index, the answer gives the total, a count and that many entries.
 */
public class Communication {

	public static final UUID SERVICE_UUID = UUID.fromString("551c60cc-b552-4866-8672-a628f7460001");
	public static final UUID WRITE_UUID = UUID.fromString("551c60cc-b552-4866-8672-a628f7460002");
	public static final UUID NOTIFY_UUID = UUID.fromString("551c60cc-b552-4866-8672-a628f7460003");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final int PACKET_SIZE = 20;
	static final int HEAD = 0xA5;

	public static final int CMD_OPEN = 0x01;
	public static final int CMD_CONFIG_MODE_ENTER = 0x02;
	public static final int CMD_CONFIG_MODE_EXIT = 0x03;
	public static final int CMD_REBOOT = 0x12;
	public static final int CMD_GET_CONFIG = 0x20;
	public static final int CMD_SET_CONFIG = 0x21;
	public static final int CMD_READ_RECORDS = 0x30;
	public static final int CMD_READ_CARDS = 0x31;
	public static final int CMD_WRITE_CARDS = 0x32;
	public static final int CMD_DELETE_CARDS = 0x33;

	// device settings (DeviceAlertDialog, ModifyDevicePwd): reset, clear all data, clear
	// fingerprints, change the device password
	public static final int CMD_RESET = 0x40;
	public static final int CMD_CLEAR_DATA = 0x41;
	public static final int CMD_CLEAR_FINGERPRINTS = 0x42;
	public static final int CMD_MODIFY_PWD = 0x43;

	/**
	 * This is the prefix shared by most TAG_KEYS entries.
	 */
	static final String P = "com.synotor.sdk.ConstantsUtils.";
	/** Bundle key of each parameter tag (index = tag). */
	static final String[] TAG_KEYS = { null, P + "WIEGAND", P + "OPEN_DELAY", P + "REG_CARDS_NUMS",
			P + "REG_PHONE_NUMS", P + "CONTROL", P + "MAX_CONTAINER", P + "DEV_VERSION",
			P + "DEVICE_DOOR_NO", P + "MIFARE_SECTION", P + "TMP_DEV_KEY", P + "DEV_TYPE",
			P + "SERVER_IP", P + "SERVER_PORT", P + "WIFI_NAME", P + "WIFI_PWD",
			P + "DEVICE_CONFIG_FUNCTION", P + "DEVICE_DATE", "com.synotor.sdk.DEVICE_ELECTRICITY",
			P + "DHCP_ENABLE", P + "STATIC_IP", P + "SUBNET_MASK", P + "GATEWAY", P + "DNS_SERVER" };
	/** Tags whose value is a string; the others are ints. */
	static final int[] STRING_TAGS = { 10, 12, 14, 15, 17, 20, 21, 22, 23 };

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String byteToHex(byte[] data) {
		// null gives an empty string, and each byte becomes two upper-case hex digits, so 0x0A
		// gives "0A".
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** One frame for cmd, its payload and the key's check (an answer uses the empty key). */
	public static byte[] encode(int cmd, byte[] payload, String key) {
		// A null payload is sent as length 0, which makes the smallest frame 9 bytes: head,
		// command, two length bytes, four check bytes and the checksum.
		if (payload == null) {
			payload = new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(HEAD);
		out.write(cmd);
		// write(int) keeps only the low 8 bits, so a length of 300 is written as 0x01, 0x2C; the
		// payload must stay below 65536 bytes.
		out.write(payload.length >> 8);
		out.write(payload.length);
		out.write(payload, 0, payload.length);
		long check = keyCheck(key, cmd, payload);
		// The 32-bit check is written high byte first.
		for (int i = 3; i >= 0; i--) {
			out.write((int) (check >> (8 * i)));
		}
		byte[] body = out.toByteArray();
		// The checksum covers the body already written and is then appended after it.
		out.write(xor(body, body.length));
		return out.toByteArray();
	}

	static long keyCheck(String key, int cmd, byte[] payload) {
		CRC32 crc = new CRC32();
		// A null key is checked like the empty key, which is the key answers use.
		byte[] k = (key == null ? "" : key).getBytes(UTF8);
		crc.update(k, 0, k.length);
		// update(int) adds only the low byte of cmd.
		crc.update(cmd);
		crc.update(payload, 0, payload.length);
		return crc.getValue();
	}

	static int xor(byte[] data, int len) {
		int x = 0;
		for (int i = 0; i < len; i++) {
			x ^= data[i];
		}
		// The mask keeps the result in 0 to 255, so it compares equal to a byte read with & 0xff.
		return x & 0xff;
	}

	/** The packets a frame is written in. */
	public static List<byte[]> split(byte[] frame) {
		List<byte[]> packets = new ArrayList<byte[]>();
		// An empty frame gives an empty list; encode never returns one.
		for (int i = 0; i < frame.length; i += PACKET_SIZE) {
			int n = Math.min(PACKET_SIZE, frame.length - i);
			byte[] p = new byte[n];
			System.arraycopy(frame, i, p, 0, n);
			packets.add(p);
		}
		return packets;
	}

	/** A decoded answer: result 0 is success, data is what follows the result byte. */
	public static class Answer {
		public int cmd;
		public int result;
		public byte[] data;
	}

	/** Joins notified packets into frames. */
	public static class Assembler {
		private ByteArrayOutputStream buf = new ByteArrayOutputStream();

		/** Returns the whole frame once its last packet came, else null. */
		public byte[] feed(byte[] packet) {
			if (packet == null) {
				return null;
			}
			// Until a frame starts, packets that do not begin with HEAD are dropped, so a stray
			// packet is skipped.
			if (buf.size() == 0 && (packet.length == 0 || (packet[0] & 0xff) != HEAD)) {
				return null;
			}
			buf.write(packet, 0, packet.length);
			byte[] b = buf.toByteArray();
			// The length is not known until the first four bytes are in.
			if (b.length < 4) {
				return null;
			}
			int len = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
			// The total is the 4-byte header, the payload, then 4 check bytes and the checksum, so
			// a 1-byte answer payload gives 10.
			int total = 4 + len + 5;
			if (b.length < total) {
				return null;
			}
			// The buffer is emptied, so the next frame must begin in a new packet.
			buf.reset();
			byte[] frame = new byte[total];
			System.arraycopy(b, 0, frame, 0, total);
			return frame;
		}
	}

	/** The answer in a frame, or null when its checksum or check is wrong or it is no answer. */
	public static Answer decodeAnswer(byte[] frame) {
		// 10 bytes is the smallest answer: the 9-byte empty frame plus the result byte.
		if (frame == null || frame.length < 10 || xor(frame, frame.length - 1) != (frame[frame.length - 1] & 0xff)) {
			return null;
		}
		int len = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
		byte[] payload = new byte[len];
		System.arraycopy(frame, 4, payload, 0, len);
		long check = 0;
		for (int i = 0; i < 4; i++) {
			check = (check << 8) | (frame[4 + len + i] & 0xff);
		}
		int cmd = frame[1] & 0xff;
		// The check must match the empty key, and the high bit marks an answer, so 0x81 answers
		// CMD_OPEN.
		if (check != keyCheck("", cmd, payload) || (cmd & 0x80) == 0 || len < 1) {
			return null;
		}
		Answer a = new Answer();
		a.cmd = cmd & 0x7f;
		a.result = payload[0] & 0xff;
		// data is empty when the payload holds only the result byte.
		a.data = new byte[len - 1];
		System.arraycopy(payload, 1, a.data, 0, len - 1);
		return a;
	}

	static boolean isStringTag(int tag) {
		for (int t : STRING_TAGS) {
			if (t == tag) {
				return true;
			}
		}
		return false;
	}

	static int tagOf(String key) {
		// The search starts at 1 because TAG_KEYS[0] is null, and -1 means the key has no tag.
		for (int i = 1; i < TAG_KEYS.length; i++) {
			if (TAG_KEYS[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/** Parameters: each pair is the Bundle key read from data and the parameter key sent. */
	static byte[] params(Bundle data, String... keys) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// keys alternate Bundle key and parameter key. An odd last key is ignored, and missing
		// entries or a null Bundle are skipped.
		for (int i = 0; i + 1 < keys.length; i += 2) {
			if (data == null || !data.containsKey(keys[i])) {
				continue;
			}
			int tag = tagOf(keys[i + 1]);
			byte[] v = isStringTag(tag) ? String.valueOf(data.get(keys[i])).getBytes(UTF8)
					: int4(data.getInt(keys[i]));
			out.write(tag);
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}

	/** The parameters of a GET_CONFIG answer as Bundle keys. */
	static Bundle paramsToBundle(byte[] data) {
		Bundle b = new Bundle();
		int i = 0;
		while (i + 2 <= data.length) {
			int tag = data[i] & 0xff;
			int len = data[i + 1] & 0xff;
			// A triple that runs past the end stops parsing, and what was read so far is kept.
			if (i + 2 + len > data.length) {
				break;
			}
			// Tag 0 and unknown tags are skipped, but their length still advances i.
			if (tag > 0 && tag < TAG_KEYS.length) {
				if (isStringTag(tag)) {
					b.putString(TAG_KEYS[tag], new String(data, i + 2, len, UTF8));
				} else {
					b.putInt(TAG_KEYS[tag], readInt(data, i + 2, len));
				}
			}
			i += 2 + len;
		}
		return b;
	}

	static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static int readInt(byte[] data, int off, int len) {
		int v = 0;
		for (int i = 0; i < len; i++) {
			// The bytes are read big-endian, so 00 00 01 2C gives 300; with more than 4 bytes only
			// the last four count.
			v = (v << 8) | (data[off + i] & 0xff);
		}
		return v;
	}

	/** A string field: its length byte, then its UTF-8 bytes. */
	static void putString(ByteArrayOutputStream out, String s) {
		byte[] b = (s == null ? "" : s).getBytes(UTF8);
		// At most 255 bytes fit the length byte, so longer strings are cut, and null is written as
		// a single 0 byte.
		int n = Math.min(b.length, 255);
		out.write(n);
		out.write(b, 0, n);
	}

	static String getString(byte[] data, int[] pos) {
		int n = data[pos[0]] & 0xff;
		String s = new String(data, pos[0] + 1, n, UTF8);
		// pos is a one-element array, so the caller's read position moves past the field.
		pos[0] += 1 + n;
		return s;
	}

	/** OPEN's payload: the open way, the user identity and the user's card number. */
	public static byte[] openPayload(int openWay, String identity, String cardno) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example: openWay 1, identity "ab" and a null card number give 01 02 61 62 00.
		out.write(openWay);
		putString(out, identity);
		putString(out, cardno);
		return out.toByteArray();
	}

	/** WRITE_CARDS / DELETE_CARDS payload: append flag (writes only), count, card numbers. */
	public static byte[] cardsPayload(int cmd, List<String> cards, boolean append) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (cmd == CMD_WRITE_CARDS) {
			// Only writes carry the append flag, so a delete payload starts directly with the
			// count.
			out.write(append ? 1 : 0);
		}
		// The count takes two bytes, high byte first.
		out.write(cards.size() >> 8);
		out.write(cards.size());
		for (String c : cards) {
			putString(out, c);
		}
		return out.toByteArray();
	}

	/** MODIFY_PWD's payload: the current device password, then the new one. */
	static byte[] passwordPayload(String oldPwd, String newPwd) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putString(out, oldPwd);
		putString(out, newPwd);
		return out.toByteArray();
	}

	/** A paged read's request: the first index wanted. */
	static byte[] pagePayload(int index) {
		// Index 258 gives 01 02.
		return new byte[] { (byte) (index >> 8), (byte) index };
	}
}
