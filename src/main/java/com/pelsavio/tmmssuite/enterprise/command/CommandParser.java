/*
 * Turns an SMS text into device-management commands and sends each one as an Android broadcast.
 * parse2 finds the marker string, checks the two header digits before it, and requires the device
 * to be registered. parsePolicySms then base64-decodes the text after the 12-character header and
 * decrypts it with the stored public RSA key. It checks a nibble-packed sender number against a
 * digit string derived from the device GUID. For version 1 it skips two server-address blocks,
 * then walks the command records. The fields carry state through one parse: resultCode holds the
 * code of the last command that set one, and password and notifyMessage pass payload from
 * parseControlType to the action methods.
 */
package com.pelsavio.tmmssuite.enterprise.command;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.android.base.util.ByteUtil;
import com.pelsavio.android.base.util.RSA;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

import org.apache.commons.codec.binary.Base64;

public class CommandParser {

	private static final String LOG_TAG = "tmmssuite.CommandParser";
	/**
	 * Set by checkPackHeader from the first header digit. Only 1 and 2 pass, and 1 means the
	 * decrypted body carries sync-address blocks before the commands.
	 */
	private int version;
	private Context context = null;

	/**
	 * Filled by parseControlType for flag value 0x86 and read by applyControlAction for the same
	 * command.
	 */
	private String notifyMessage = null;
	/**
	 * Filled by parseControlType when bit 0x20 is set and read by applyFeatureAction for the same
	 * command.
	 */
	private String password = null;
    /**
     * Reset to 0 by parse2 before each message and overwritten by each command that maps to a
     * known action.
     */
    private int resultCode;
    /**
     * Holds the message starting two characters before the marker, so the header digits sit at
     * indexes 0 and 1 and the marker at indexes 2 to 11.
     */
    private String smsBody = null;

	public CommandParser(Context context) {
		this.context = context;
	}

	/**
	 * Needs smsBody to be at least 12 characters long; parse2 ensures this, because the marker it
	 * found starts at index 2. For example, "10@#$%#OSCE#..." gives version 1 and pack type 0 and
	 * passes.
	 */
	private boolean checkPackHeader() {
		boolean validPackMagicFlag, validVersionFlag, validPackTypeFlag;
		int packType = 0;

		try {
			// A character that is not a digit throws NumberFormatException, and the header is
			// rejected.
			version = Integer.parseInt(this.smsBody.substring(0, 1));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return false;
		}

		Log.d(LOG_TAG, "version : " + version);

		try {
			packType = Integer.parseInt(this.smsBody.substring(1, 2));
		} catch (NumberFormatException e2) {
			e2.printStackTrace();
			return false;
		}

		Log.d(LOG_TAG, "packType : " + packType);

		if ((version >= 1) && (version <= 2)) {
			validVersionFlag = true;
		} else {
			validVersionFlag = false;
		}

		// only pack type 0 is accepted
		if (((packType >= 0)) && (packType == 0)) {
			validPackTypeFlag = true;
		} else {
			validPackTypeFlag = false;
		}

		// When called from parse2 this always matches, because smsBody was cut so the marker
		// begins at index 2.
		if (smsBody.substring(2, 12).equals("@#$%#OSCE#")) {
			validPackMagicFlag = true;
		} else {
			validPackMagicFlag = false;
		}

		if ((validVersionFlag) && (validPackTypeFlag) && (validPackMagicFlag)) {
			return true;
		} else {
			Log.d(LOG_TAG, "invalid pack header: \n" + " validVersionFlag : "
					+ validVersionFlag + "\n" + "validPackTypeFlag : "
					+ validPackTypeFlag + "\n" + "validPackMagic : "
					+ validPackMagicFlag);

			return false;
		}
	}

	/**
	 * Returns 0 for every rejection; otherwise it returns resultCode, which can still be 0 if no
	 * command set it. For example, "xyz10@#$%#OSCE#AAAA" finds the marker at 5, starts the body at
	 * 3 and parses "10@#$%#OSCE#AAAA".
	 */
	public int parse2(String smsBody) {
		
		boolean registerFlag;
		
		if (null == smsBody) {
			Log.d(LOG_TAG, "sMSBody is null");
			return 0;
		}

		// A missing marker gives -1 - 2 = -3. A marker at index 0 or 1 leaves no room for the two
		// header digits. Both cases are negative and rejected.
		int bodyStartIndex = smsBody.indexOf("@#$%#OSCE#") - 2;

		if (bodyStartIndex < 0) {
			Log.d(LOG_TAG, "bodyStartIndex is wrong");
			return 0;
		}

		smsBody.substring(0, bodyStartIndex);
		this.smsBody = smsBody.substring(bodyStartIndex);

		Log.d(LOG_TAG, "SMSBody : " + this.smsBody);
		Log.d(LOG_TAG, "in parse() begin to check pack header");

		if (!checkPackHeader()) {
			Log.d(LOG_TAG, "checkPackHeader() failed");
			return 0;
		}

		// Checked after the header, so messages that are well formed but sent to an unregistered
		// device are ignored without decrypting.
		registerFlag = RegisterSharedPreferencesHandler.getRegisterState(context);
		Log.d(LOG_TAG, "registerFlag : " + registerFlag);

		if (!registerFlag) {
			Log.d(LOG_TAG, "ignore.");
			return 0;
		}

		resultCode = 0;
		if (parsePolicySms()) {
			Log.d(LOG_TAG, "succeed to parse policy command");
			Log.d(LOG_TAG, "PARSE_POLICY_SUCCESS : " + resultCode);
			// resultCode is the code from the last command that set one. It is reset to 0 for
			// each SMS message.
			return resultCode;
		} else {
			Log.d(LOG_TAG, "failed to parse policy command");
			return 0;
		}
	}

	private String getNotifyMessage() {
		return notifyMessage;
	}

	private void setNotifyMessage(String message) {
		this.notifyMessage = message;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The layout is one length byte followed by that many bytes of text. It returns null for a
	 * zero or truncated length. The buffer is one byte longer than the text, and the String
	 * constructor drops that extra byte again. For example, 03 'H' 'i' '!' gives "Hi!", decoded
	 * with the platform default charset.
	 */
	private String readRemoteNotifyMessage(byte[] data, int offset) {

		int notifyStrLength = 0;
		byte[] notifyMsgStr = null;
		String notifyMsg = null;

		if ((data.length - offset) >= 1) {
			notifyStrLength = ByteUtil.byteToInt(data[offset++]);

			if ((notifyStrLength <= 0)
					|| (data.length - offset) < notifyStrLength) {
				Log.d(LOG_TAG, "length of remote notify msg in SMS is invalid ");
			} else {
				notifyMsgStr = new byte[notifyStrLength + 1];
				for (int i = 0; i < notifyStrLength; i++) {
					notifyMsgStr[i] = data[offset + i];
				}
			}
		} else {
			Log.d(LOG_TAG, "length of remote notify msg str length in SMS is invalid ");
		}

		if (notifyMsgStr != null) {
			notifyMsg = new String(notifyMsgStr, 0, notifyMsgStr.length - 1);
		}

		return notifyMsg;

	}

	/**
	 * Uses the same length-prefixed layout as readRemoteNotifyMessage. It returns null when the
	 * length is zero, the length byte is missing, or the data is truncated.
	 */
	private String readResetPassword(byte[] data, int offset) {

		int passwordLength = 0;
		byte[] passwordStr = null;
		String password = null;

		if ((data.length - offset) >= 1) {
			passwordLength = ByteUtil.byteToInt(data[offset++]);

			if ((passwordLength <= 0)
					|| (data.length - offset) < passwordLength) {
				Log.d(LOG_TAG, "length of reset pwd in SMS is invalid ");
			} else {
				passwordStr = new byte[passwordLength + 1];
				for (int i = 0; i < passwordLength; i++) {
					passwordStr[i] = data[offset + i];
				}
			}
		} else {
			Log.d(LOG_TAG, "length of reset pwd str length in SMS is invalid ");
		}

		if (passwordStr != null) {
			password = new String(passwordStr, 0, passwordStr.length - 1);
		}

		return password;
	}

	/**
	 * The block is a flag byte. If the flag is nonzero, it is followed by an HTTP and an HTTPS
	 * port of two bytes each, then 4 IPv4 bytes if bit 0x1 is set and 16 IPv6 bytes if bit 0x2 is
	 * set. Parsed values are only logged. It returns the offset just past the block, or the
	 * unchanged offset on failure, which callers read as no progress. For example, flag 0x01
	 * consumes 1+4+4 = 9 bytes.
	 */
	private int parseServerAddress(byte[] data, int offset) {
		int curOffset = offset;
		if (offset < 0 || offset >= data.length) {
			Log.d(LOG_TAG, "server address in SMS is missing");
			return offset;
		}
		int intranetAddrTypeFlag = ByteUtil.byteToInt(data[curOffset++]);

		// A zero flag consumes only itself and returns offset + 1, so callers still count it as
		// progress.
		if (0 == intranetAddrTypeFlag) // no address is specified
		{
			return curOffset;
		}

		// Needs the flag byte plus the four port bytes.
		if ((data.length - offset) < 5) {
			Log.d(LOG_TAG, "length of server ports in SMS is invalid");
			return offset;
		}

		Log.d(LOG_TAG, "typeFlag : " + intranetAddrTypeFlag);

		String serverAddress = "";
		int port = 0;
		byte[] values = new byte[2];

		if (ByteUtil.hasFlag(intranetAddrTypeFlag, 0x00000004)) // case  ----- HTTP port
		{

			values[0] = data[offset + 1];
			values[1] = data[offset + 2];

			port = ByteUtil.bytesToInt(values);
			Log.d(LOG_TAG, "httpPort : " + port);
		}

		if (ByteUtil.hasFlag(intranetAddrTypeFlag, 0x00000008)) // case  ----- HTTPS port
		{

			values[0] = data[offset + 3];
			values[1] = data[offset + 4];

			port = ByteUtil.bytesToInt(values);
			Log.d(LOG_TAG, "httpsPort : " + port);
		}

		// the two port fields always take four bytes
		curOffset = offset + 5;

		if (ByteUtil.hasFlag(intranetAddrTypeFlag, 0x00000001)) // case  ----- IPv4
		{
			if ((data.length - curOffset) < 4) {
				Log.d(LOG_TAG, "length of IPv4 address in SMS is invalid");
				return offset;
			}
			StringBuffer tmpServerAddress = new StringBuffer();

			for (int i = 0; i < 4; i++) {
				tmpServerAddress.append(ByteUtil.byteToInt(data[curOffset++]));
				if (i != 3) {
					tmpServerAddress.append(".");
				}
			}

			serverAddress = tmpServerAddress.toString();

			Log.d(LOG_TAG, "serverAddress : " + serverAddress);

		}

		if (ByteUtil.hasFlag(intranetAddrTypeFlag, 0x00000002)) // case  ----- IPV6
		{
			if ((data.length - curOffset) < 16) {
				Log.d(LOG_TAG, "length of IPv6 address in SMS is invalid");
				return offset;
			}

			byte[] addrData = new byte[2];

			StringBuffer tmpServerAddress = new StringBuffer();

			// Reads eight 16-bit groups and prints each in hex.
			for (int i = 0; i < 16; i += 2) {
				addrData[0] = data[curOffset++];
				addrData[1] = data[curOffset++];
				tmpServerAddress.append(Integer.toHexString(ByteUtil.bytesToInt(addrData)));
				if (i != 15) {
					tmpServerAddress.append(".");
				}
			}

			serverAddress = tmpServerAddress.toString();

			Log.d(LOG_TAG, "serverAddress : " + serverAddress);

		}

		Log.d(LOG_TAG, "getServerAddress1 curOffset : " + curOffset);

		return curOffset;
	}

	/**
	 * Parses two address blocks one after the other. It returns the offset after the second, or 0
	 * if either block fails to advance, and parsePolicySms treats 0 as failure.
	 */
	private int parseSyncAddress(byte[] data, int offset) {
		int curOffset = offset;

		int tmpOffset = parseServerAddress(data, curOffset);
		if (curOffset >= tmpOffset) {
			Log.d(LOG_TAG, " getSyncAddressCommand1 intranet is invalid");
			return 0;
		}
		curOffset = tmpOffset;

		tmpOffset = parseServerAddress(data, curOffset);
		if (curOffset >= tmpOffset) {
			Log.d(LOG_TAG, " getSyncAddressCommand1 internet is invalid");
			return 0;
		}
		curOffset = tmpOffset;

		return curOffset;
	}

	private byte[] decodeBase64(String encodedValue) {
		// Converts with the platform default charset before handing the bytes to commons-codec.
		return Base64.decodeBase64(encodedValue
				.getBytes());
	}

	/**
	 * Strips the two header digits and the 10-character marker, leaving the base64 payload.
	 */
	private String getPackBody() {
		return smsBody.substring(12);
	}

	private String getPassword() {
		return password;
	}
	
	/**
	 * Tests the bits in a fixed priority: lock 0x1, unlock 0x2, GPS 0x8, wipe 0x4, password reset
	 * 0x20, then enable 0x100 and disable 0x200 security mode. Only the first bit found acts, so
	 * 0x05 locks but does not wipe. If no bit matches, the intent keeps no action and resultCode
	 * is unchanged.
	 */
	private void applyFeatureAction(Intent intent, int commandType) {
		if (ByteUtil.hasFlag(commandType, 0x00000001)) {
			intent.setAction("com.pelsavio.tmmssuite.LOCK");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_LOCK");
			resultCode = 5;
		} else if (ByteUtil.hasFlag(commandType, 0x00000002)) {
			intent.setAction("com.pelsavio.tmmssuite.UNLOCK");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_UNLOCK");
			resultCode = 6;
		} else if (ByteUtil.hasFlag(commandType, 0x00000008)) {
			intent.setAction("com.pelsavio.tmmssuite.GPS");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_GPS");
			resultCode = 8;
		} else if (ByteUtil.hasFlag(commandType, 0x00000004)) {
			intent.setAction("com.pelsavio.tmmssuite.WIPE");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_WIPE");
			resultCode = 7;
		} else if (ByteUtil.hasFlag(commandType, 0x00000020)) {
			String password = getPassword();

			// The password comes from readResetPassword in parseControlType for this same command.
			// Without it, no action is set.
			if (null != password) {
				intent.setAction("com.pelsavio.tmmssuite.RESET_PWD_REMOTELY");
				intent.putExtra("PARAM_PASSWORD_STR", password);
				Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_RESET_PWD_REMOTELY");
				resultCode = 10;
			} else {
				Log.d(LOG_TAG, "Receive Password Reset command, but no password, so ignore.");
			}
		} else if (ByteUtil.hasFlag(commandType, 0x00000100)) {
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_ENABLE_SECURITY_MODE");
			intent.setAction("com.pelsavio.tmmssuite.ENABLE_SECURITY_MODE");
			resultCode = 23;
		} else if (ByteUtil.hasFlag(commandType, 0x00000200)) {
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_DISABLE_SECURITY_MODE");
			intent.setAction("com.pelsavio.tmmssuite.DISABLE_SECURITY_MODE");
			resultCode = 24;
		}
	}

	/**
	 * A record is a length byte, an id byte, a type-flag byte and then the payload. The length
	 * counts the whole record, because the next offset is offset + commandLength. It returns that
	 * next offset, or 0 to stop the command loop.
	 */
	private int parseCommand(byte[] data, int offset) {
		int curOffset = offset;
		int commandLength = 0, commandID = 0, commandTypeFlag = 0;

		if (offset < 0 || (data.length - offset) < 3) {
			Log.d(LOG_TAG, "length of command header in SMS is invalid");
			return 0;
		}

		// Now get commandLength;
		commandLength = ByteUtil.byteToInt(data[curOffset++]);

		// Now begin to get commandID
		commandID = ByteUtil.byteToInt(data[curOffset++]);

		// Now begin to get commandTypeFlag
		commandTypeFlag = ByteUtil.byteToInt(data[curOffset++]);

		Log.d(LOG_TAG, "commandID is " + commandID);

		// A zero length would not move the offset, so the loop in parsePolicySms would never end;
		// returning 0 stops it.
		if (0 >= commandLength) {
			return 0;
		}

		// Records with a type flag above 1 are skipped by their declared length without sending
		// anything.
		if (commandTypeFlag > 1) {
			curOffset = offset + commandLength;
		} else {
			Intent intent = new Intent();
			switch (commandID) {
			case 0x10:
				intent.setAction("com.pelsavio.tmmssuite.UPDATE");
				Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_UPDATE_PRODUCT");
				resultCode = 3;
				break;

			case 0x11:
				// Checks that the four bytes readInt reads are present.
				if ((data.length - curOffset) < 4) {
					Log.d(LOG_TAG, "length of sync param in SMS is invalid");
					return 0;
				}
				int syncFlag = readInt(data, curOffset);
				intent.setAction("com.pelsavio.tmmssuite.SYNC");
				intent.putExtra("SYNC_PARAM", syncFlag);
				Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_SYNC");
				resultCode = 4;
				break;

			case 0x13:
				intent.setAction("com.pelsavio.tmmssuite.UNREG");
				Log.d(LOG_TAG, "RegisterReceiver.ACTION_UNREG");
				resultCode = 2;
				break;
				
			case 0x15:
				if ((data.length - curOffset) < 4) {
					Log.d(LOG_TAG, "length of control type in SMS is invalid");
					return 0;
				}
				int controlTypeFlags = parseControlType(data, curOffset);
				Log.d(LOG_TAG, "controlTypeFlag : " + controlTypeFlags);
				applyControlAction(intent, controlTypeFlags);
				break;

			default:
				break;
			}
			// Sent even when the id is unknown or no action was set. Only receivers holding the
			// named permission get it.
			context.sendBroadcast(intent,
					"com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
			// Jumps by the declared length, whatever the payload parsing actually read. For
			// example, offset 10 with length 9 moves to 19.
			curOffset = offset + commandLength;
		}
		return curOffset;
	}

	/**
	 * Reads a 4-byte flag value. Value 0x86 loads the notify text that follows. Values below 0x80
	 * are feature bits: the wipe bit 0x4 is cleared unless the 12-byte device id that follows
	 * matches this device, and bit 0x20 loads a password. For example, 0x04 with a mismatched id
	 * returns 0, so applyFeatureAction matches no bit and nothing acts.
	 */
	private int parseControlType(byte[] data, int offset) {
		int curOffset = offset;
		byte[] values = new byte[4];

		values[0] = data[curOffset++];
		values[1] = data[curOffset++];
		values[2] = data[curOffset++];
		values[3] = data[curOffset++];
		int deviceTypeFlag = ByteUtil.bytesToInt(values);

		if (deviceTypeFlag == 0x86) {
			// Cleared first so that text from an earlier command in the same message is not reused
			// when this one has none.
			setNotifyMessage(null);
			String notifyMessage = readRemoteNotifyMessage(data, curOffset);

			if (null != notifyMessage) {
				setNotifyMessage(notifyMessage);
			}
		}

		if (deviceTypeFlag < 0x80) {
			if (ByteUtil.hasFlag(deviceTypeFlag, 0x00000004)) {
				// duID for Device ID
				boolean match = matchesDeviceDuid(data, curOffset);

				if (!match) {
					deviceTypeFlag &= (~0x00000004);
				}
			}

			if (ByteUtil.hasFlag(deviceTypeFlag, 0x00000020)) {
				// Cleared first for the same reason as the notify text, so a stale password is
				// never sent.
				setPassword(null);
				String password = readResetPassword(data, curOffset);

				if (null != password) {
					setPassword(password);
				}
			}
		}
		return deviceTypeFlag;
	}

	/**
	 * Splits the GUID into four quarters of k/4 characters each. For each position it sums the
	 * character at that position in every quarter, keeps the low 8 bits, folds values above 0x7F
	 * to 0x100 minus the value, and takes the last decimal digit. For example, '1','2','3','4' sum
	 * to 202, fold to 54, and give '4'. Characters past 4*(k/4) are ignored.
	 */
	private String getCallerId() {
		String duId = RegisterSharedPreferencesHandler.getDeviceGuid(context);

		int i = 0;
		int k = duId.length();
		char[] c = new char[k / 4];
		char[] d = duId.toCharArray();

		for (i = 0; i < (k / 4); i++) {
			c[i] = (char) (0x00 + d[i] + d[(k / 4) * 1 + i] + d[(k / 4) * 2 + i]
					+ d[(k / 4) * 3 + i]);
			c[i] &= 0xff;

			if (c[i] > 0x7F) {
				c[i] = (char) (0x100 - c[i]);
			}

			c[i] %= 10;

			c[i] += 0x30;
		}

		duId = new StringBuffer().append(c).toString();

		return duId;
	}

	/**
	 * Returns false when the key is missing, decoding or decryption fails, the number does not
	 * match, or the sync address is bad. It returns true once the command walk ends, even if a
	 * command stopped it early.
	 */
	private boolean parsePolicySms() {
		Log.d(LOG_TAG, "it is a policy SMS");

		int pos = 0;
		int sizeTmp = 0;
		byte[] RSAPackDecodeBody = null;
		byte[] base64PackDecodeBody = null;

		String base64PackEncodeBody = null;
		String phoneNumber = null;
		String decodePublicRSAKeyStr = RegisterSharedPreferencesHandler
				.getPublicRsaKey(context);
		// "N/A" is the value the preferences handler gives when no key is stored.
		if ("N/A".equals(decodePublicRSAKeyStr)) {
			Log.d(LOG_TAG, "There is no PublicRSAkey");
			return false;
		}
		byte[] decodePublicRSAKey = decodeBase64(decodePublicRSAKeyStr);

		base64PackEncodeBody = getPackBody();
		if (base64PackEncodeBody == null) {
			Log.d(LOG_TAG, "base64PackEncodeBody is null");
			return false;
		}

		Log.d(LOG_TAG, "base64PackEncodeBody : " + base64PackEncodeBody);

		// base64 decode of packet body
		base64PackDecodeBody = decodeBase64(base64PackEncodeBody);

		if (base64PackDecodeBody == null) {
			Log.d(LOG_TAG, "base64PackDecodeBody is null");
			return false;
		}

		Log.d(LOG_TAG, "base64PackDecodeBody: "
				+ new String(base64PackDecodeBody));
		Log.d(LOG_TAG, "base64PackDecodeBody length: "
				+ base64PackDecodeBody.length);
		Log.d(LOG_TAG, "decodePublicRSAKey: " + decodePublicRSAKey);

		// Any decryption exception leaves RSAPackDecodeBody null, and the check below rejects the
		// message.
		try {
			RSAPackDecodeBody = RSA.Decoder
					.decrypt(base64PackDecodeBody, decodePublicRSAKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (RSAPackDecodeBody == null) {
			Log.d(LOG_TAG, "get decode body RSA failed");
			return false;
		} else {
			Log.d(LOG_TAG, "RSAPackDecodeBody: " + RSAPackDecodeBody);
			Log.d(LOG_TAG, "RSAPackDecodeBody length: "
					+ RSAPackDecodeBody.length);

			int curOffset = pos;
			StringBuffer tmpPN = new StringBuffer();
			// parsePhoneNumber returns an absolute offset; curOffset starts at 0, so the sum
			// equals that offset.
			sizeTmp = parsePhoneNumber(RSAPackDecodeBody, curOffset, tmpPN);
			curOffset += sizeTmp;

			// Offset 0 means the length byte was invalid or there was no data.
			if (0 >= curOffset) {
				Log.d(LOG_TAG, "phone number is invalid");
				return false;
			}

			// Offset 1 means the length byte was 0, so phoneNumber stays null and the match below
			// fails.
			if (1 < curOffset) {
				phoneNumber = tmpPN.toString();
			}

			Log.d(LOG_TAG, "SenderId : " + phoneNumber);

			String callerId = getCallerId();
			Log.d(LOG_TAG, "CallerId : " + callerId);

			if (!phoneNumbersMatch(phoneNumber, callerId)) {
				Log.d(LOG_TAG, "phone number aren't matched");
				return false;
			}
			// Version 2 bodies have no address blocks, so commands start right after the number.
			if (1 == version) {
				curOffset = parseSyncAddress(RSAPackDecodeBody, curOffset);
				if (0 >= curOffset) {
					Log.d(LOG_TAG, "cannot get sync address");
					return false;
				}
			}

			Log.d(LOG_TAG, "in parse() begin get policy command info");

			int tmpOffset = curOffset;
			// Stops at the end of the body or when parseCommand returns 0.
			while (tmpOffset < RSAPackDecodeBody.length) {
				tmpOffset = parseCommand(RSAPackDecodeBody, tmpOffset);
				if (0 >= tmpOffset) {
					break;
				} else {
					Log.d(LOG_TAG, "get a policy command from data");
				}
			}
		}

		return true;
	}

	/**
	 * The layout is a length byte from 0 to 10, then that many bytes of two digits each, low
	 * nibble first, with a high nibble of 0xF as padding. For example, 02 0x21 0xF3 gives "123".
	 * It returns the offset past the digits, or the original offset on error.
	 */
	private int parsePhoneNumber(byte[] data, int offset,
			StringBuffer phoneNumberStr) {
		int encodeLen;
		int b = 0;
		int curOffset = offset;

		if ((null != data) && (0 < data.length)) {
			encodeLen = ByteUtil.byteToInt(data[curOffset++]);

			Log.d(LOG_TAG, "encodeLen : " + encodeLen);

			if ((0 > encodeLen) || (11 <= encodeLen)
					|| (data.length - curOffset) < encodeLen) {
				Log.d(LOG_TAG, "invalid encode length");
				return offset;
			}

			if (0 == encodeLen) {
				Log.d(LOG_TAG, "no phone number");
				return curOffset;
			} else {
				for (int i = 0; i < encodeLen; i++) {

					b = data[curOffset] & 0x0F;
					int a = (data[curOffset] & 0xF0) >> 4;

					phoneNumberStr.append(b);

					if (0xF != a) {
						phoneNumberStr.append(a);
					}

					curOffset++;
				}

				Log.d(LOG_TAG, "phoneNumber : " + phoneNumberStr.toString());
			}

			Log.d(LOG_TAG, "in getPhoneNumber curOffset : " + curOffset);
		} else {
			Log.d(LOG_TAG, "No packet data passed, nothing done.");
			return offset;
		}

		return curOffset;
	}

	/**
	 * Compares only the trailing characters of the shorter string, and fails when either string is
	 * null or empty or the lengths differ by 5 or more. For example, "8612345" against "12345"
	 * compares the last five characters and matches.
	 */
	private boolean phoneNumbersMatch(String senderPhoneNumber,
			String callerId) {
		if (null == senderPhoneNumber || null == callerId) {
			return false;
		}
		int lengthSender = senderPhoneNumber.length();
		int lengthReceiver = callerId.length();

		if (lengthSender == 0 || lengthReceiver == 0
				|| Math.abs(lengthSender - lengthReceiver) >= 5) {
			return false;
		}

		int minLength = 0;
		if (lengthSender >= lengthReceiver) {
			minLength = lengthReceiver;
		} else {
			minLength = lengthSender;
		}

		if (!senderPhoneNumber.substring(lengthSender - minLength).equals(
				callerId.substring(lengthReceiver - minLength))) {
			return false;
		}

		return true;
	}
	
	/**
	 * Exact values 0x300 and 0x80 to 0x86 select specific actions. Any other value goes to the bit
	 * tests in applyFeatureAction, so 0x300 triggers a scan rather than the two security-mode bits
	 * it contains.
	 */
	private void applyControlAction(Intent intent, int controlTypeFlags) {
		switch (controlTypeFlags) {
		case 0x300:
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_SERVER_TRIGGER_SCAN");
			intent.setAction("com.pelsavio.tmmssuite.SERVER_TRIGGER_SCAN");
			resultCode = 25;
			break;

		case (int) 0x80:
			intent.setAction("com.pelsavio.tmmssuite.Knox.CreateContainer");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_CREATE_CONTAINER");
			resultCode = 12;
			break;

		case (int) 0x81:
			intent.setAction("com.pelsavio.tmmssuite.Knox.RemoveContainer");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_REMOVE_CONTAINER");
			resultCode = 13;
			break;

		case (int) 0x82:
			intent.setAction("com.pelsavio.tmmssuite.Knox.DisableContainer");
			Log.d(LOG_TAG,
					"FeatureLockerReceiver.ACTION_KNOX_DISABLE_CONTAINER");
			resultCode = 14;
			break;

		case (int) 0x83:
			intent.setAction("com.pelsavio.tmmssuite.Knox.EnableContainer");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_ENABLE_CONTAINER");
			resultCode = 15;
			break;

		case (int) 0x84:
			intent.setAction("com.pelsavio.tmmssuite.Knox.ResetContainerPassword");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_RESET_CONTAINER_PASSWORD");
			resultCode = 17;
			break;

		case (int) 0x85:
			intent.setAction("com.pelsavio.tmmssuite.Knox.UpdateLicense");
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_UPDATE_LICENSE");
			resultCode = 19;
			break;

		case (int) 0x86:
			// With no text loaded by parseControlType, the intent keeps no action and resultCode
			// is unchanged.
			String notifyMessage = getNotifyMessage();
			if (null != notifyMessage) {
				intent.setAction("com.pelsavio.tmmssuite.REMOTE_NOTIFY_MESSAGE");
				intent.putExtra("PARAM_NOTIFY_MESSAGE", notifyMessage);
				Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_REMOTE_NOTIFY_MESSAGE");
				resultCode = 22;
			}
			break;

		default:
			applyFeatureAction(intent, controlTypeFlags);
			break;
		}
	}

	/**
	 * Callers check that four bytes remain before calling, because this reads them without a
	 * bounds check.
	 */
	private int readInt(byte[] data, int offset) {
		int pos = offset;
		byte[] values = new byte[4];

		values[0] = data[pos++];
		values[1] = data[pos++];
		values[2] = data[pos++];
		values[3] = data[pos++];

		int k = ByteUtil.bytesToInt(values);

		return k;
	}

	/**
	 * Compares the 12 bytes at offset with the last 12 characters of the stored GUID, encoded with
	 * the default charset. It returns false if the SMS or the GUID is shorter than 12.
	 */
	private boolean matchesDeviceDuid(byte[] data, int offset) {
		String duId = RegisterSharedPreferencesHandler.getDeviceGuid(context);
		boolean match = true;

		int devIdStrLengthInDev = 0;
		byte[] devIdFromSms = new byte[12];
		byte[] devIdFromDev = null;

		if ((data.length - offset) >= 12) {
			for (int i = 0; i < 12; i++) {
				devIdFromSms[i] = data[offset + i];
			}
		} else {
			Log.d(LOG_TAG, "length of device DUID in SMS is invalid ");
			return false;
		}

		devIdStrLengthInDev = duId.length();

		if (devIdStrLengthInDev >= 12) {
			String devIdStringFromDev = duId.substring(devIdStrLengthInDev - 12);

			devIdFromDev = devIdStringFromDev.getBytes();
		} else {
			Log.d(LOG_TAG, "length of device DUID on device is invalid ");
			return false;
		}

		for (int j = 0; j < 12; j++) {
			if (devIdFromDev[j] != devIdFromSms[j]) {
				match = false;
				break;
			}
		}

		return match;
	}

}
