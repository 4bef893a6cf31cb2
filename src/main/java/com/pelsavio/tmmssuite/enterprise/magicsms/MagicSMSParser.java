/*
 * Turns the text of an incoming SMS into either a registration broadcast or one or more policy
 * broadcasts. parseSmsBody finds the marker and checks the header, which sets protocolVersion;
 * every later helper reads that field, so the header check must run first. It then takes one of
 * two paths. The register path Base64-decodes the body, checks a fixed identification and parses
 * server addresses, a phone number and a token into serverInfo. The policy path Base64-decodes,
 * RSA-decrypts and matches the sender against a device-derived caller id, then walks the commands.
 * Each command sets actionCode and fields such as remoteNotifyMessage. The byte parsers pass an
 * offset along and return 0 on failure.
 */
package com.pelsavio.tmmssuite.enterprise.magicsms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.magicsms.util.ByteUtils;
import com.pelsavio.tmmssuite.enterprise.magicsms.util.RSA;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.Md5Hasher;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;

public class MagicSMSParser {

    private static final String LOG_TAG = "tmmssuite.MagicSMSParser";

    /**
     * Marker that anchors the pack: parseSmsBody starts smsBody two characters before its first
     * occurrence, so the version digit and pack-type digit sit at indexes 0 and 1 and the marker
     * at index 2.
     */
    private static final String MAGIC_STRING = "@#$%#OSCE#";

    // register magic string of protocol version 1
    private static final String REGISTER_STRING_MDM_35 = "REGISTRATION NOTIFY#";

    // register magic string of protocol version 2
    private static final String REGISTER_STRING_MDM_70 = "@REG";

    /**
     * checkPackHeader accepts only versions 1 and 2; every length and layout choice below branches
     * on these two values.
     */
    private static final int VERSION1_FLAG = 1;

    private static final int VERSION2_FLAG = 2;

    /**
     * Doubles as the failure value of the offset parsers and of parseSmsBody. A successful parse
     * always consumes at least one byte, so a good offset is above 0, and callers test for a value
     * of 0 or below.
     */
    private static final int RETURN_FAILED_FLAG = 0;

    /**
     * checkPackHeader accepts only this pack type.
     */
    private static final int DEVICE_REGISTER_NOTIFY_FLAG = 0;

    // these following two flags are used to set serverAddress flag
    private static final int HTTP_PORT_FLAG = 0x04;

    // used to get the https port
    private static final int HTTPS_PORT_FLAG = 0x08;

    // used to check the type of serverAddress is IPV4 or Domain
    private static final int IP_ADDRESS_FLAG = 0x01;

    // used to check the type of serverAddress is IPV6 or Domain;
    private static final int IPV6_ADDRESS_FLAG = IP_ADDRESS_FLAG << 1;

    /**
     * Used for shared-preference lookups and for every sendBroadcast call.
     */
    private Context context = null;

    /**
     * Written by checkPackHeader and read by the length, register and address helpers. It keeps
     * its last value between calls on the same instance.
     */
    private int protocolVersion;

    /**
     * Set by each recognised policy command, so after a policy SMS it holds the code of the last
     * matched command. It is never reset, so a policy SMS with no matching command reports the
     * code from an earlier one.
     */
    private int actionCode;

    /**
     * Taken from the text before the pack in parseSmsBody and added to the registration broadcast.
     */
    private String enrollmentKey = null;

    /**
     * Created once per parser. Segments are only written when their data is present, so values
     * from an earlier SMS on the same instance remain otherwise.
     */
    private MagicSmsRecord serverInfo = null;

    private String smsBody = null;

    /**
     * The context must be non-null: it is dereferenced for preferences and broadcasts on every
     * accepted SMS.
     */
    public MagicSMSParser(Context context) {
        this.context = context;
        serverInfo = new MagicSmsRecord();
    }

    /**
     * Filled by parseControlCommand when the control parameter is 134, and read by
     * setActionForCode. It persists for later commands and SMSs handled by the same instance.
     */
    private String remoteNotifyMessage = null;

    private void setRemoteNotifyMessage(String remoteNotifyMessage) {
        this.remoteNotifyMessage = remoteNotifyMessage;
    }

    private String getRemoteNotifyMessage() {
        return this.remoteNotifyMessage;
    }

    /**
     * Filled by parseControlCommand when parameter bit 32 is set, and read by setActionForFlags.
     * It stays set after use.
     */
    private String resetPassword = null;

    private void setResetPassword(String resetPassword) {
        this.resetPassword = resetPassword;
    }

    private String getResetPassword() {
        return this.resetPassword;
    }

    /**
     * Check the head of data pack
     * 
     * @return boolean : it will return true if succeed, else false
     */
    private boolean checkPackHeader() {

        // smsBody always has the marker at index 2 here, so it is at least 12 characters long and
        // the fixed substrings below cannot run past its end.
        boolean result = false;

        try {
            // A non-digit at index 0 throws NumberFormatException and the header is rejected. In
            // that case protocolVersion keeps its previous value.
            protocolVersion = Integer.parseInt(smsBody.substring(0, 1));
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
            return result;
        }

        Log.d(LOG_TAG, "version : " + protocolVersion);

        int packType;
        try {
            packType = Integer.parseInt(smsBody.substring(1, 2));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return result;
        }
        Log.d(LOG_TAG, "packType : " + packType);

        boolean validVersionFlag = (protocolVersion >= VERSION1_FLAG && protocolVersion <= VERSION2_FLAG);

        // Because both constants are 0, this comes down to packType == 0. For example, "10"
        // followed by the marker passes, while "12" followed by the marker fails.
        boolean validPackTypeFlag = (packType >= RETURN_FAILED_FLAG && packType == DEVICE_REGISTER_NOTIFY_FLAG);

        // Compares the 10 characters starting at index 2 with the marker.
        boolean validPackMagic = smsBody.substring(2, 2 + MAGIC_STRING.length()).equals(MAGIC_STRING);

        if (validVersionFlag && validPackTypeFlag && validPackMagic) {
            result = true;
        } else {
            Log.d(LOG_TAG, "invalid pack header: \n validVersionFlag : " + validVersionFlag
                    + "\nvalidPackTypeFlag : " + validPackTypeFlag + "\nvalidPackMagic : "
                    + validPackMagic);
        }

        return result;
    }

    private int getSmsBodyLength() {
        return smsBody.length();
    }

    /**
     * This value is how many trailing characters getRegEncodedBody drops, and the length
     * isRegisterMessage compares against: 20 for version 1 and 4 for version 2.
     */
    private int getMinHeaderLength() {
        return VERSION1_FLAG == protocolVersion ? 20 : 4;
    }

    /**
     * parseRegisterSms rejects bodies shorter than this: 112 characters for version 1 and 88 for
     * version 2.
     */
    private int getMinSmsLength() {
        return VERSION1_FLAG == protocolVersion ? 112 : 88;
    }

    /**
     * Check whether the sms body contains the register magic string of its
     * protocol version
     * 
     * @return true if it is a register message, else false
     */
    private boolean isRegisterMessage() {
        // The search runs over the whole smsBody, header included. It is only attempted when the
        // body is longer than the trailing length for its version.
        int smsBodyLength = getSmsBodyLength();
        int minHeaderLength = getMinHeaderLength();
        boolean containMagicString = false;

        // Version 1 looks for REGISTER_STRING_MDM_35 and version 2 for "@REG". Any other version
        // falls to the else branch and counts as a policy SMS.
        if (VERSION1_FLAG == protocolVersion && minHeaderLength < smsBodyLength) {
            containMagicString = smsBody.contains(REGISTER_STRING_MDM_35);
        } else if (VERSION2_FLAG == protocolVersion && minHeaderLength < smsBodyLength) {
            containMagicString = smsBody.contains(REGISTER_STRING_MDM_70);
        } else {
            Log.d(LOG_TAG, "unknown protocol version");
        }

        return containMagicString;
    }

    /**
     * Get the register pack body , this pack body has been encoded in Server
     * 
     * @return encoded register body data
     */
    private String getRegEncodedBody() {
        int smsBodyLength = getSmsBodyLength();
        int minHeaderLength = getMinHeaderLength();
        // The encoded part starts right after the marker, at 10 + 2 = 12, and stops before the
        // trailing characters. Example: for version 2 with 88 characters this gives substring(12,
        // 84), which is 72 characters. For version 1 with 112 characters it gives substring(12,
        // 92), which is 80. The minimum-length check in parseRegisterSms keeps the end past the
        // start.
        int start = MAGIC_STRING.length() + 2;
        return smsBody.substring(start, smsBodyLength - minHeaderLength);
    }

    /**
     * Decodes with commons-codec from the string's bytes in the platform default charset.
     */
    private byte[] decodeBase64(String base64Body) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64Body.getBytes());
    }

    /**
     * Unlike the register body, a policy body runs from just after the marker to the very end,
     * with no trailing characters dropped.
     */
    private String getPolicyBody() {
        int start = MAGIC_STRING.length() + 2;
        return smsBody.substring(start);
    }

    /**
     * Verify checksum
     * 
     * @param data byte data
     * @param curOffset offset in byte data
     * @return it will return true if verify success, else false
     */
    private boolean verifyChecksum(byte[] data, int curOffset) {
        // The hash input is a fixed constant: characters 5 to 8 of a literal plus a fixed text.
        // The expected value is therefore the same for every device and every message.
        String DUID = "024681357";
        String deviceDUID = DUID.substring(5, 9);
        String originMD5 = deviceDUID + "%@#$%VERIFY REGISTRATION NOTIFICATION";

        Log.d(LOG_TAG, "md5Input : " + originMD5);

        String md5Output = Md5Hasher.md5Hex(originMD5);

        Log.d(LOG_TAG, "md5Output : " + md5Output);

        // Reads the first 32 bytes of the decoded pack as text and needs an exact match with the
        // hex digest string. parseRegisterSms then skips these same 32 bytes.
        String identification = new String(data, curOffset, 16 * 2);

        Log.d(LOG_TAG, "identification : " + identification);

        return identification.equals(md5Output);
    }

    /**
     * Get a serve address info
     * 
     * @param data byte data
     * @param curOffset offset in byte data
     * @param smsSegment SmsSegment with flag
     * @return int: the updated offset
     */
    private int parseServerAddressFlags(byte[] data, int curOffset, SmsSegment smsSegment) {
        // Layout at curOffset: a type byte, then two bytes of HTTP port and two of HTTPS port,
        // then 4 bytes of IPv4 if bit 0x01 is set and 16 bytes of IPv6 if bit 0x02 is set.
        int nextOffset = curOffset;

        // getFlag
        int typeFlag = 0;
        typeFlag = ByteUtils.unsignedByte(data[nextOffset]);
        nextOffset = nextOffset + 1;

        // A zero type byte means the segment is absent: only the type byte is consumed and the
        // port and address fields are not read. The return value of curOffset + 1 still counts as
        // progress for the callers.
        if (typeFlag == 0) {
            return nextOffset;
        }

        Log.d(LOG_TAG, "typeFlag : " + typeFlag);

        // Ports come from fixed positions after the type byte. A value outside 1..65535 leaves the
        // segment's existing port unchanged.
        if (ByteUtils.hasFlags(typeFlag, HTTP_PORT_FLAG)) { // get the http port

            byte[] httpPort = new byte[2];
            httpPort[0] = data[curOffset + 1];
            httpPort[1] = data[curOffset + 2];
            int portvalue = ByteUtils.bytesToInt(httpPort);
            Log.d(LOG_TAG, "httpPort : " + portvalue);
            // check port number
            if (portvalue >= 1 && portvalue <= 65535) {
                smsSegment.setHttpPort(portvalue);
            }
        }

        if (ByteUtils.hasFlags(typeFlag, HTTPS_PORT_FLAG)) { // get the https
                                                             // port
            byte[] httpsPort = new byte[2];
            httpsPort[0] = data[curOffset + 3];
            httpsPort[1] = data[curOffset + 4];
            int portvalue = ByteUtils.bytesToInt(httpsPort);
            Log.d(LOG_TAG, "httpsPort : " + portvalue);
            // check port number
            if (portvalue >= 1 && portvalue <= 65535) {
                smsSegment.setHttpsPort(portvalue);
            }
        }

        // the flag byte and both port fields are always present
        nextOffset = curOffset + 5;

        // Example: type 0x05 at offset 32 reads the HTTP port from bytes 33 and 34, skips to 37,
        // reads the IPv4 bytes 37 to 40 as unsigned decimals joined by dots, and returns 41.
        if (ByteUtils.hasFlags(typeFlag, IP_ADDRESS_FLAG)) {
            StringBuffer buffer = new StringBuffer();

            for (int index = 0; index < 4; index++) {
                buffer.append(ByteUtils.unsignedByte(data[nextOffset]));

                if (index != 3) {
                    buffer.append(".");
                }

                nextOffset = nextOffset + 1;
            }

            String ip = buffer.toString();
            smsSegment.setAddress(ip);
            Log.d(LOG_TAG, "serverAddress : " + ip);
        }

        // If both address bits are set, the IPv4 bytes are read first and this 16-byte address
        // then overwrites them on the segment.
        if (ByteUtils.hasFlags(typeFlag, IPV6_ADDRESS_FLAG)) {
            StringBuffer buffer = new StringBuffer();
            byte[] bytes = new byte[2];

            // Builds eight groups from byte pairs with ByteUtils.bytesToInt. Integer.toHexString
            // drops leading zeros, and the groups are joined by colons with no zero-run
            // shortening.
            for (int i = 0; i < 16; i = i + 2) {
                bytes[0] = data[nextOffset + i];
                bytes[1] = data[nextOffset + i + 1];
                int j = ByteUtils.bytesToInt(bytes);
                buffer.append(Integer.toHexString(j));

                if (i != 14) {
                    buffer.append(":");
                }
            }

            String ip = buffer.toString();
            smsSegment.setAddress(ip);
            Log.d(LOG_TAG, "serverAddress : " + ip);
            nextOffset = nextOffset + 16;
        }

        Log.d(LOG_TAG, "getServerAddress1 curOffset : " + nextOffset);
        return nextOffset;
    }

    /**
     * Get a domain address with flag
     * 
     * @param data byte data
     * @param curOffset offset in byte data
     * @param isPolicy if policy need 0 in len, so set the isPolicy=true
     * @return int: the updated offset
     */
    private int parseDomainAddress(byte[] data, int curOffset, SmsSegment smsSegment,
            boolean isPolicy) {
        // Same type-byte and port layout as parseServerAddressFlags, but the address bits are not
        // consulted and ports are stored without a range check. A length byte and that many bytes
        // of name follow.
        int nextOffset = curOffset;
        // getFlag
        int typeFlag = 0;
        typeFlag = ByteUtils.unsignedByte(data[nextOffset]);
        nextOffset = nextOffset + 1;
        if (typeFlag == 0) {
            return nextOffset;
        }
        Log.d(LOG_TAG, "typeFlag : " + typeFlag);

        if (ByteUtils.hasFlags(typeFlag, HTTP_PORT_FLAG)) { // get the http port
            byte[] httpPort = new byte[2];
            httpPort[0] = data[curOffset + 1];
            httpPort[1] = data[curOffset + 2];
            int portvalue = ByteUtils.bytesToInt(httpPort);
            Log.d(LOG_TAG, "httpPort" + portvalue);
            smsSegment.setHttpPort(portvalue);
        }

        if (ByteUtils.hasFlags(typeFlag, HTTPS_PORT_FLAG)) { // get the https
                                                             // port
            byte[] httpsPort = new byte[2];
            httpsPort[0] = data[curOffset + 3];
            httpsPort[1] = data[curOffset + 4];
            int portvalue = ByteUtils.bytesToInt(httpsPort);
            Log.d(LOG_TAG, "httpsPort : " + portvalue);
            smsSegment.setHttpsPort(portvalue);
        }

        // get domainName len, which follows the flag byte and both port fields
        nextOffset = curOffset + 5;
        byte domNameLen = 0;
        domNameLen = data[nextOffset++];
        int domainNameLen = ByteUtils.unsignedByte(domNameLen);
        Log.d(LOG_TAG, "domainNameLen : " + domainNameLen);

        // get domain name
        int minLen = 1;
        if (isPolicy) {
            minLen = 0;
        }

        // The length is unsigned and so always under 260. The only failing case is a zero length
        // when isPolicy is false, which returns 0 as a failure.
        if (domainNameLen >= minLen && domainNameLen < 260) {
            // A zero length is accepted only when isPolicy is true: it consumes just the length
            // byte and leaves the address unset.
            if (domainNameLen > 0 && domainNameLen < 260) {
                // maybe there's no value, so here check domainNameLen
                String domainName = new String(data, nextOffset, domainNameLen);
                smsSegment.setAddress(domainName);
            }
            nextOffset = nextOffset + domainNameLen;
            Log.d(LOG_TAG, "in getServerAddress2 curOffset : " + nextOffset);
        } else {
            Log.d(LOG_TAG, "domainName length is invalid");
            return RETURN_FAILED_FLAG;
        }

        return nextOffset;
    }

    /**
     * Get Phone Number
     * 
     * @param data byte data
     * @param curOffset offset in byte data
     * @return int: the updated offset
     */
    private int parsePhoneNumber(byte[] data, int curOffset, StringBuffer buffer) {
        // Reads one length byte N, then N bytes, each holding two decimal digits with the low
        // nibble first; a high nibble of 0xF is padding. The result reports success only by how
        // far the offset moved.
        int nextOffset = curOffset;
        // With null or empty data the offset comes back unchanged. parsePolicySms treats that as
        // failure because its offset stays 0.
        if (data == null || data.length <= 0) {
            Log.d(LOG_TAG, "No packet data passed, nothing done.");
            return nextOffset;
        }

        // get phone number len
        byte phoneNumberEnCodeLen;
        phoneNumberEnCodeLen = data[nextOffset];
        int phoneNumberLen = ByteUtils.unsignedByte(phoneNumberEnCodeLen);
        Log.d(LOG_TAG, "encodeLen : " + phoneNumberLen);

        // N must be 0 to 10. For 11 or more the offset is returned unchanged, which every caller
        // treats as an invalid number.
        if (phoneNumberLen >= 0 && phoneNumberLen < 11) {
            nextOffset = nextOffset + 1;
            // No digits: only the length byte is consumed. Callers see an advance of exactly 1 and
            // so do not store a number.
            if (phoneNumberLen == 0) {
                Log.d(LOG_TAG, "no phone number");
                return nextOffset;
            }

            byte temp2 = 0;
            int high = 0;
            int low = 0;

            // Example: N = 2 with bytes 0x21 and 0xF3 gives "1" and "2", then "3" with the F
            // dropped, so "123", and the offset advances by 3. A nibble from 10 to 14 is appended
            // as a two-digit decimal.
            for (int index = 0; index < phoneNumberLen; index++) {
                temp2 = data[nextOffset];
                low = (temp2 & 0xF);
                high = ((temp2 & 0xF0) >> 4);
                buffer.append(low);

                if (0xF != high) {
                    buffer.append(high);
                }

                nextOffset = nextOffset + 1;
            }

            Log.d(LOG_TAG, "phoneNumber : " + buffer.toString());
            Log.d(LOG_TAG, "in getPhoneNumber curOffset : " + nextOffset);
        } else {
            Log.d(LOG_TAG, "invalid encode length");
        }

        return nextOffset;
    }

    /**
     * Compares the trailing min(lenSender, lenCallerId) characters, but only when the lengths
     * differ by fewer than 5. Example: "5551234" and "1234" differ by 3, so both trailing "1234"
     * values are compared and they match. A null or empty argument gives false.
     */
    private boolean isSuffixMatch(String sender, String callerId) {
        boolean matched = false;
        if (sender == null || callerId == null) {
            return matched;
        }

        int lenSender = sender.length();
        int lenCallerId = callerId.length();
        if (lenSender == 0 || lenCallerId == 0) {
            return matched;
        }

        if (Math.abs(lenSender - lenCallerId) < 5) {
            int len = 0;
            if (lenSender >= lenCallerId) {
                len = lenCallerId;
            } else {
                len = lenSender;
            }
            matched = sender.substring(lenSender - len)
                    .equals(callerId.substring(lenCallerId - len));
        }

        return matched;
    }

    /**
     * Reads a length byte and that many raw bytes. Those bytes are Base64-encoded into text and
     * appended, so the stored token is Base64 text of the pack bytes.
     */
    private int parseToken(byte[] data, int curOffset, StringBuffer buffer) {
        int nextOffset = curOffset;
        // get token from data pack
        byte temp0 = 0;
        int tokenLen = 0;
        temp0 = data[nextOffset++];
        tokenLen = ByteUtils.unsignedByte(temp0);
        Log.d(LOG_TAG, "tokenLen : " + tokenLen);

        // Example: a length of 3 gives a 4-character Base64 string and returns curOffset + 4. A
        // length of 0 returns curOffset + 1 and appends nothing.
        if (tokenLen > 0) {
            byte[] tokenByte = new byte[tokenLen];
            int temp = 0;
            for (int i = curOffset + 1; i < (curOffset + 1 + tokenLen); i++) {
                tokenByte[temp++] = data[i];
            }

            byte[] decodeToken = org.apache.commons.codec.binary.Base64.encodeBase64(tokenByte);
            String tokenStr = new String(decodeToken);
            buffer.append(tokenStr);
            nextOffset = nextOffset + tokenLen;
            Log.d(LOG_TAG, "tokenStr length : " + tokenStr.length());
        } else {
            Log.d(LOG_TAG, "There is no token");
        }

        Log.d(LOG_TAG, "in getToken curOffset : " + nextOffset);

        return nextOffset;
    }

    /**
     * Version 1 register layout after the 32-byte identification: an intranet address segment, an
     * internet address segment, a phone number and a token, each starting where the previous one
     * ended.
     */
    private int parseHttpServerInfo1(byte[] data, int curOffset, MagicSmsRecord magicSmsRecord) {
        int nextOffset = curOffset;
        // Get the serialized register information
        StringBuffer buffer = new StringBuffer();
        // generate intranet address

        nextOffset = parseServerAddressFlags(data, nextOffset, magicSmsRecord.getIntranetSegment());
        // Each stage must move the offset forward. A stage that does not is a failure, and 0 is
        // returned so parseHttpServerInfo can reject the pack.
        if (curOffset >= nextOffset) {
            Log.d(LOG_TAG, "intranet is invalid");
            return RETURN_FAILED_FLAG;
        }

        int tempOffset = nextOffset;
        // generate internet address

        nextOffset = parseServerAddressFlags(data, tempOffset, magicSmsRecord.getInternetSegment());
        if (tempOffset >= nextOffset) {
            Log.d(LOG_TAG, "internet is invalid");
            return RETURN_FAILED_FLAG;
        }

        tempOffset = nextOffset;
        // get phone number
        nextOffset = parsePhoneNumber(data, tempOffset, buffer);
        if (tempOffset >= nextOffset) {
            Log.d(LOG_TAG, "phone number is invalid");
            return RETURN_FAILED_FLAG;
        }

        // The number is stored only if at least one digit byte was read, meaning an advance of
        // more than the length byte. The token below follows the same rule, but a missing token is
        // not a failure.
        if (tempOffset + 1 < nextOffset) {
            magicSmsRecord.setPhoneNumber(buffer.toString());
        }

        tempOffset = nextOffset;

        // get token from data pack
        buffer = new StringBuffer();
        nextOffset = parseToken(data, tempOffset, buffer);

        if (tempOffset + 1 < nextOffset) {
            magicSmsRecord.setServerToken(buffer.toString());
        }

        Log.d(LOG_TAG, "in getHttpServerInfoInSMS1 token length : " + buffer.length());

        Log.d(LOG_TAG, "in getHttpServerInfoInSMS1 curOffset : " + nextOffset);
        return nextOffset;
    }

    /**
     * Used by the version 1 policy path: it reads two address segments, intranet then internet,
     * into the record, with the same no-progress failure rule as the register parser.
     */
    private int parseSyncAddressCommand(byte[] data, int curOffset, MagicSmsRecord magicSmsRecord) {
        int nextOffset = curOffset;
        // generate intranet address
        nextOffset = parseServerAddressFlags(data, nextOffset, magicSmsRecord.getIntranetSegment());
        if (curOffset >= nextOffset) {
            Log.d(LOG_TAG, " getSyncAddressCommand1 intranet is invalid");
            return RETURN_FAILED_FLAG;
        }

        // generate internet address
        int tempOffset = nextOffset;
        nextOffset = parseServerAddressFlags(data, tempOffset, magicSmsRecord.getInternetSegment());
        if (tempOffset >= nextOffset) {
            Log.d(LOG_TAG, " getSyncAddressCommand1 internet is invalid");
            return RETURN_FAILED_FLAG;
        }
        return nextOffset;
    }

    /**
     * Version 2 register layout: a single domain-name segment stored as the internet address, then
     * the phone number and token as in version 1. There is no intranet segment.
     */
    private int parseHttpServerInfo2(byte[] data, int curOffset, MagicSmsRecord magicSmsRecord,
            boolean isPolicy) {
        int nextOffset = curOffset;
        // generate internet address
        nextOffset = parseDomainAddress(data, nextOffset, magicSmsRecord.getInternetSegment(),
                isPolicy);
        if (curOffset >= nextOffset) {
            Log.d(LOG_TAG, "internet is invalid");
            return RETURN_FAILED_FLAG;
        }

        // get phone number
        int tempOffset = nextOffset;
        StringBuffer buffer = new StringBuffer();
        nextOffset = parsePhoneNumber(data, tempOffset, buffer);
        if (tempOffset >= nextOffset) {
            Log.d(LOG_TAG, "phone number is invalid");
            return RETURN_FAILED_FLAG;
        }

        if (tempOffset + 1 < nextOffset) {
            magicSmsRecord.setPhoneNumber(buffer.toString());
        }

        tempOffset = nextOffset;

        // get token from data pack
        buffer = new StringBuffer();
        nextOffset = parseToken(data, tempOffset, buffer);

        if (tempOffset + 1 < nextOffset) {
            magicSmsRecord.setServerToken(buffer.toString());
        }

        Log.d(LOG_TAG, "in getHttpServerInfoInSMS1 token length : " + buffer.length());

        Log.d(LOG_TAG, "in getHttpServerInfoInSMS1 curOffset : " + nextOffset);
        return nextOffset;
    }

    /**
     * Chooses the layout by protocolVersion. Any failure or unknown version returns 0, so a return
     * of 0 or below always means failure.
     */
    private int parseHttpServerInfo(byte[] data, int curOffset, MagicSmsRecord magicSmsRecord) {
        int nextOffset = 0;
        if (VERSION1_FLAG == protocolVersion) {
            nextOffset = parseHttpServerInfo1(data, curOffset, magicSmsRecord);
            if (nextOffset <= 0) {
                Log.d(LOG_TAG, "getHttpServerInfoInSMS1 failed");
                return RETURN_FAILED_FLAG;
            }
        } else if (VERSION2_FLAG == protocolVersion) {
            nextOffset = parseHttpServerInfo2(data, curOffset, magicSmsRecord, false);
            if (nextOffset <= 0) {
                Log.d(LOG_TAG, "getHttpServerInfoInSMS2 failed");
                return RETURN_FAILED_FLAG;
            }
        } else {
            Log.d(LOG_TAG, "getHttpServerInfoInSMS all failed");
            return RETURN_FAILED_FLAG;
        }
        return nextOffset;
    }

    /**
     * Command layout: a length byte counted from the command's own start, an id byte, a flag byte,
     * then the payload. The length lets the caller step from one command to the next.
     */
    private int parsePolicyCommand(byte[] data, int curOffset) {
        int nextOffset = curOffset;
        // get command length
        int commandLen = 0;

        commandLen = ByteUtils.unsignedByte(data[nextOffset]);
        nextOffset = nextOffset + 1;

        // get command ID
        int commandID = 0;
        commandID = ByteUtils.unsignedByte(data[nextOffset]);
        nextOffset = nextOffset + 1;

        // get command flag
        int commandFlag = 0;
        commandFlag = ByteUtils.unsignedByte(data[nextOffset]);
        nextOffset = nextOffset + 1;
        Log.d(LOG_TAG, "commandID is " + commandID);

        // A length of 0 returns 0, and parsePolicySms stops walking commands.
        if (commandLen <= 0) {
            return RETURN_FAILED_FLAG;
        }

        // the command length counts from the start of the command
        if (commandFlag > 1) {
            // Commands with a flag above 1 are skipped without any broadcast.
            return curOffset + commandLen;
        }

        Intent intent = new Intent();
        // Ids 16, 17, 19 and 21 map to actions. Any other id still reaches sendBroadcast with an
        // intent that has no action, and actionCode is left as it was.
        switch (commandID) {
            case 16:
                intent.setAction("com.pelsavio.tmmssuite.UPDATE");
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_UPDATE_PRODUCT");
                actionCode = 3;
                break;

            case 17:
                // Example: at offset 5 the bytes 7, 17, 0 put the 4-byte sync parameter at offsets
                // 8 to 11, and the method returns 5 + 7 = 12.
                int syncParam = parseSyncParam(data, nextOffset);
                intent.setAction("com.pelsavio.tmmssuite.SYNC");
                intent.putExtra("SYNC_PARAM", syncParam);
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_SYNC");
                actionCode = 4;
                break;

            case 21:

                // get control flag
                int controlTypeFlag = parseControlCommand(data, nextOffset);
                // The parameter returned may have had its full-wipe bit cleared by the device id
                // check.
                Log.d(LOG_TAG, "controlTypeFlag : " + controlTypeFlag);
                setActionForCode(intent, controlTypeFlag);

                break;

            case 19:
                intent.setAction("com.pelsavio.tmmssuite.UNREG");
                Log.d(LOG_TAG, "RegisterReceiver.ACTION_UNREG");
                actionCode = 2;
                break;

            default:
                break;
        }

        // Only receivers holding the named permission get this broadcast.
        context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        return curOffset + commandLen;
    }

    /**
     * Exact values 128 to 134 and 768 are matched first. Every other value falls back to bit
     * tests. Because of this ordering, 768 is handled here even though it also has bits 256 and
     * 512 set.
     */
    private void setActionForCode(Intent intent, int code) {
        switch (code) {
            case 128:
                intent.setAction("com.pelsavio.tmmssuite.Knox.CreateContainer");
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_CREATE_CONTAINER");
                actionCode = 12;
                break;
            case 129:
                intent.setAction("com.pelsavio.tmmssuite.Knox.RemoveContainer");
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_REMOVE_CONTAINER");
                actionCode = 13;
                break;
            case 130:
                intent.setAction("com.pelsavio.tmmssuite.Knox.DisableContainer");
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_DISABLE_CONTAINER");
                actionCode = 14;
                break;
            case 131:
                intent.setAction("com.pelsavio.tmmssuite.Knox.EnableContainer");
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_ENABLE_CONTAINER");
                actionCode = 15;
                break;
            case 132:
                intent.setAction("com.pelsavio.tmmssuite.Knox.ResetContainerPassword");
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_RESET_CONTAINER_PASSWORD");
                actionCode = 17;
                break;
            case 133:
                intent.setAction("com.pelsavio.tmmssuite.Knox.UpdateLicense");
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_KNOX_UPDATE_LICENSE");
                actionCode = 19;
                break;
            case 768:
                // server triggered threat scan
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_SERVER_TRIGGER_SCAN");
                intent.setAction("com.pelsavio.tmmssuite.SERVER_TRIGGER_SCAN");
                actionCode = 25;
                break;
            // Sets an action only if a message was stored earlier. Otherwise the intent is
            // broadcast without an action and actionCode is unchanged.
            case 134:
                // remote notify message popup
                String str = getRemoteNotifyMessage();
                if (str != null) {
                    intent.setAction("com.pelsavio.tmmssuite.REMOTE_NOTIFY_MESSAGE");
                    intent.putExtra("PARAM_NOTIFY_MESSAGE", str);
                    Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_REMOTE_NOTIFY_MESSAGE");
                    actionCode = 22;
                }
                break;
            default:
                setActionForFlags(intent, code);
                break;
        }
    }

    /**
     * Only the first matching bit, tested in the order 1, 2, 8, 4, 16, 32, 64, 256, 512, chooses
     * the action. Example: code 12 (4 | 8) becomes GPS, not WIPE, and code 5 (1 | 4) becomes LOCK.
     */
    private void setActionForFlags(Intent intent, int code) {
        // If no bit matches, the intent keeps no action and actionCode is not changed.
        if (ByteUtils.hasFlags(code, 1)) {
            intent.setAction("com.pelsavio.tmmssuite.LOCK");
            Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_LOCK");
            actionCode = 5;
        } else if (ByteUtils.hasFlags(code, 2)) {
            intent.setAction("com.pelsavio.tmmssuite.UNLOCK");
            Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_UNLOCK");
            actionCode = 6;
        } else if (ByteUtils.hasFlags(code, 8)) {
            intent.setAction("com.pelsavio.tmmssuite.GPS");
            Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_GPS");
            actionCode = 8;
        } else if (ByteUtils.hasFlags(code, 4)) {
            intent.setAction("com.pelsavio.tmmssuite.WIPE");
            Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_WIPE");
            actionCode = 7;
        } else if (ByteUtils.hasFlags(code, 16)) {
            intent.setAction("com.pelsavio.tmmssuite.SELECTIVE_WIPE");
            Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_SELECTIVE_WIPE");
            actionCode = 9;
        } else if (ByteUtils.hasFlags(code, 32)) {
            // reset password remotely
            String psw = getResetPassword();
            if (psw != null) {
                intent.setAction("com.pelsavio.tmmssuite.RESET_PWD_REMOTELY");
                intent.putExtra("PARAM_PASSWORD_STR", psw);
                Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_RESET_PWD_REMOTELY");
                actionCode = 10;
            } else {
                Log.d(LOG_TAG, "Receive Password Reset command, but no password, so ignore.");
            }
        } else if (ByteUtils.hasFlags(code, 64)) {
            intent.setAction("com.pelsavio.tmmssuite.SELECTIVE_AND_FULL_WIPE");
            Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_SELECTIVE_AND_FULL_WIPE");
            actionCode = 11;
        } else if (ByteUtils.hasFlags(code, 256)) {
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_ENABLE_SECURITY_MODE");
			intent.setAction("com.pelsavio.tmmssuite.ENABLE_SECURITY_MODE");
			actionCode = 23;
        } else if (ByteUtils.hasFlags(code, 512)) {
			Log.d(LOG_TAG, "FeatureLockerReceiver.ACTION_DISABLE_SECURITY_MODE");
			intent.setAction("com.pelsavio.tmmssuite.DISABLE_SECURITY_MODE");
			actionCode = 24;
        }
    }

    /**
     * Compares 12 bytes from the SMS at offset with the bytes of the last 12 characters of the
     * stored device GUID. The check fails if either side is shorter than 12.
     */
    private boolean checkDeviceDuid(byte[] data, int offset) {
        boolean isEqual = false;

        String duid = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        int duidLen = 12;

        // copy DUID from SMS data
        byte[] deviceDUID = new byte[duidLen];
        if (data.length - offset >= duidLen) {

            for (int i = 0; i < duidLen; i++) {
                deviceDUID[i] = data[offset + i];
            }
        } else {
            Log.d(LOG_TAG, "length of device DUID in SMS is invalid ");
            return isEqual;
        }
        int len = duid.length();

        if (len >= duidLen) {
            byte[] duidStr = duid.substring(len - duidLen).getBytes();

            for (int i = 0; i < duidLen; i++) {
                if (duidStr[i] != deviceDUID[i]) {
                    return isEqual;
                }
            }

            isEqual = true;

        } else {
            Log.d(LOG_TAG, "length of device DUID on device is invalid ");
        }
        return isEqual;
    }

    /**
     * Reads a length byte and then that many bytes. It returns null if the length byte is missing,
     * the length is 0, or fewer bytes remain than the length asks for.
     */
    private String parseRemoteNotifyMessage(byte[] data, int offset) {
        int notifyStrLen = 0;
        byte[] notifyBytes = null;

        if (data.length - offset >= 1) {
            notifyStrLen = ByteUtils.unsignedByte(data[offset++]);
        } else {
            Log.d(LOG_TAG, "length of remote notify msg str length in SMS is invalid ");
            return null;
        }

        if (notifyStrLen > 0 && data.length - offset >= notifyStrLen) {
            // The array is allocated one byte longer and that last byte is left out when building
            // the string, so the text holds exactly notifyStrLen bytes in the default charset.
            notifyBytes = new byte[notifyStrLen + 1];

            for (int i = 0; i < notifyStrLen; i++) {
                notifyBytes[i] = data[offset + i];
            }
        } else {
            Log.d(LOG_TAG, "length of remote notify msg in SMS is invalid ");
        }
        return (notifyBytes != null) ? new String(notifyBytes, 0, notifyBytes.length - 1) : null;
    }

    /**
     * Same length-prefixed layout and null rules as parseRemoteNotifyMessage. It reads from the
     * same offset that checkDeviceDuid uses, right after the 4-byte parameter.
     */
    private String parseResetPassword(byte[] data, int offset) {
        int resetPasswordStrLen = 0;
        byte[] notifyBytes = null;

        if (data.length - offset >= 1) {
            resetPasswordStrLen = ByteUtils.unsignedByte(data[offset++]);
        } else {
            Log.d(LOG_TAG, "length of reset pwd str length in SMS is invalid ");
            return null;
        }

        if (resetPasswordStrLen > 0 && data.length - offset >= resetPasswordStrLen) {
            notifyBytes = new byte[resetPasswordStrLen + 1];

            for (int i = 0; i < resetPasswordStrLen; i++) {
                notifyBytes[i] = data[offset + i];
            }
        } else {
            Log.d(LOG_TAG, "length of reset pwd in SMS is invalid ");
        }
        return (notifyBytes != null) ? new String(notifyBytes, 0, notifyBytes.length - 1) : null;
    }

    /**
     * Reads a 4-byte parameter. The value 134 and values below 128 may pick up extra data that
     * follows it; any value from 128 upward is returned unchanged.
     */
    private int parseControlCommand(byte[] data, int curOffset) {
        int nextOffset = curOffset;

        byte[] controlActionBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            controlActionBytes[i] = data[nextOffset + i];
        }
        nextOffset = nextOffset + 4;
        int parameter = ByteUtils.bytesToInt(controlActionBytes);

        // remote notify message
        if (parameter == 134) {
            // A stored message is kept until replaced. If none can be parsed, any earlier message
            // stays in place.
            String message = parseRemoteNotifyMessage(data, nextOffset);
            if (null != message) {
                setRemoteNotifyMessage(message);
            }
        }

        // Only values below 128 are treated as bit sets here. Bit 4 is cleared when the device id
        // in the SMS does not match, so setActionForFlags moves on to the next set bit.
        if (parameter < 128) {
            // a full wipe is only kept when the DUID in the SMS matches this device
            if (ByteUtils.hasFlags(parameter, 4)) {
                if (!checkDeviceDuid(data, nextOffset)) {
                    parameter &= (~4);
                }
            }
            if (ByteUtils.hasFlags(parameter, 32)) {
                String psw = parseResetPassword(data, nextOffset);
                if (null != psw) {
                    setResetPassword(psw);
                }
            }
        }
        return parameter;
    }

    /**
     * Reads the 4 bytes at curOffset through ByteUtils.bytesToInt without advancing any offset.
     * parsePolicyCommand moves on using the command length instead.
     */
    private int parseSyncParam(byte[] data, int curOffset) {
        byte[] syncParamBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            syncParamBytes[i] = data[curOffset + i];
        }
        return ByteUtils.bytesToInt(syncParamBytes);
    }

    /**
     * compute callerId
     * 
     * @return callerId
     */
    private String computeCallerId() {
        // Splits the stored GUID into four equal parts and turns the sum of the characters at each
        // position into a single digit. Trailing characters beyond a multiple of 4 are ignored.
        String deviceID = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        int unit = deviceID.length() / 4;
        char[] result = new char[unit];
        char temp = 0;
        for (int i = 0; i < unit; i++) {
            temp = deviceID.charAt(i);

            temp += deviceID.charAt(unit * 1 + i);
            temp += deviceID.charAt(unit * 2 + i);
            temp += deviceID.charAt(unit * 3 + i);

            // Only the low 8 bits of the sum are kept. Values above 127 are folded to 256 minus
            // the value, and the digit is what remains modulo 10. Example: "ABCDEFGH" has unit 2;
            // 65 + 67 + 69 + 71 = 272, which keeps 16 and gives '6'; 66 + 68 + 70 + 72 = 276,
            // which keeps 20 and gives '0'; so "60".
            temp = (char) (temp & 0xFF);

            if (temp > 127) {
                temp = (char) (256 - temp);
            }

            temp = (char) (temp % 10);
            result[i] = (char) (temp + '0');
        }
        StringBuffer buf = new StringBuffer().append(result);
        return buf.toString();
    }

    /**
     * Packs both address segments, the enrollment key, the phone number and the server token into
     * one protected broadcast with the given action.
     */
    private void broadcastRegistration(MagicSmsRecord record, String action) {
        // Server Information
        // first and second physical addreses are intra(LAN) & inter(public)
        // networks respectively
        SmsSegment internetSegment = record.getInternetSegment();
        SmsSegment intranetSegment = record.getIntranetSegment();

        Intent intent = new Intent();

        intent.setAction(action);
        intent.putExtra("internetAddress", internetSegment.getAddress());
        intent.putExtra("internetHttpPort", internetSegment.getHttpPort());
        intent.putExtra("internetHttpsPort", internetSegment.getHttpsPort());
        intent.putExtra("enrollmentKey", enrollmentKey);
        intent.putExtra("intranetAddress", intranetSegment.getAddress());
        intent.putExtra("intranetHttpPort", intranetSegment.getHttpPort());
        intent.putExtra("intranetHttpsPort", intranetSegment.getHttpsPort());
        intent.putExtra("enrollmentKey", enrollmentKey);

        intent.putExtra("phonenumber", record.getPhoneNumber());
        intent.putExtra("serverToken", record.getServerToken());

        context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    /**
     * The steps run in a fixed order, since each relies on the one before it. The length check
     * makes the body substring valid, the checksum covers the first 32 decoded bytes, and address
     * parsing starts right after them.
     */
    private boolean parseRegisterSms() {
        Log.d(LOG_TAG, "It is a register SMS");

        boolean result = false;

        /* check size */

        Log.d(LOG_TAG, "in parse() begin to check SMS length");

        int curOffset = 0;
        int maxLen = 0;
        maxLen = this.getSmsBodyLength();
        Log.d(LOG_TAG, "maxLen : " + maxLen);

        boolean lenFlag = maxLen >= getMinSmsLength();
        if (lenFlag == false) {
            Log.d(LOG_TAG, "invalid SMS length");
            return result;
        }

        /* check registration md5 */
        Log.d(LOG_TAG, "in parse() begin get RegEncodePackBody");
        String base64PackEncodeBody = getRegEncodedBody();
        Log.d(LOG_TAG, "regEncodedPackBody : " + base64PackEncodeBody);

        if (base64PackEncodeBody == null) {
            Log.d(LOG_TAG, "getRegEncodePackBody() failed");
            return result;
        }

        Log.d(LOG_TAG, "in parse() begin get regDecodedPackBody");

        byte[] base64PackDecodeBody = decodeBase64(base64PackEncodeBody);

        Log.d(LOG_TAG, "regDecodedPackBody:" + base64PackDecodeBody);

        if (base64PackDecodeBody == null) {
            Log.d(LOG_TAG, "decodePackBody() failed");
            return result;
        }

        Log.d(LOG_TAG, "in parse() begin GUID check sum");

        if (!verifyChecksum(base64PackDecodeBody, curOffset)) {
            Log.d(LOG_TAG, "failed to check register SMS check sum.");
            return result;
        }

        Log.d(LOG_TAG, "success to check register SMS check sum.");

        Log.d(LOG_TAG, "in parse() begin get reg command info");
        // Skips the 32 identification bytes that verifyChecksum compared.
        curOffset = curOffset + 16 * 2;

        curOffset = parseHttpServerInfo(base64PackDecodeBody, curOffset, serverInfo);

        if (curOffset <= 0) {
            Log.d(LOG_TAG, "failed to parse register data");
            return result;
        }

        // Broadcasts only after the whole layout parsed, so a partial parse sends nothing. Values
        // held over from earlier SMSs on this instance may still be in the record.
        broadcastRegistration(serverInfo, "com.pelsavio.tmmssuite.REG");
        result = true;
        return result;
    }

    /**
     * Decrypts with the stored public key, checks the leading sender number against the device
     * caller id, then reads commands until the data ends or a command returns 0.
     */
    private boolean parsePolicySms() {
        Log.d(LOG_TAG, "it is a policy SMS");
        boolean result = false;
        String senderId = null;

        /* get public key string in SharedPreferences */
        String publicRsaKey = RegisterSharedPreferencesHandler.getPublicRsaKey(context);
        // "N/A" is the stored value meaning no key has been saved yet. Policy SMSs are refused
        // until a key exists.
        if ("N/A".equals(publicRsaKey)) {
            Log.d(LOG_TAG, "There is no PublicRSAkey");
            return result;
        }
        byte[] decodePublicRSAKey = org.apache.commons.codec.binary.Base64.decodeBase64(publicRsaKey.getBytes());

        // get Base64 string from SMS body
        String base64PackEncodeBody = getPolicyBody();

        if (base64PackEncodeBody == null) {
            Log.d(LOG_TAG, "base64PackEncodeBody is null");
            return result;
        }

        Log.d(LOG_TAG, "base64PackEncodeBody : " + base64PackEncodeBody);

        // decode Base64 string to byte array
        byte[] base64PackDecodeBody = decodeBase64(base64PackEncodeBody);

        if (base64PackDecodeBody == null) {
            Log.d(LOG_TAG, "base64PackDecodeBody is null");
            return result;
        }

        Log.d(LOG_TAG, "base64PackDecodeBody: " + new String(base64PackDecodeBody));
        Log.d(LOG_TAG, "base64PackDecodeBody length: " + base64PackDecodeBody.length);
        Log.d(LOG_TAG, "decodePublicRSAKey: " + decodePublicRSAKey);
        byte[] RSAPackDecodeBody = null;
        /* RSA here */
        try {
            // Any exception from decryption is caught and ends as a null body, which rejects the
            // SMS.
            RSAPackDecodeBody = RSA.decryptPayload(base64PackDecodeBody, decodePublicRSAKey);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (RSAPackDecodeBody == null) {
            Log.d(LOG_TAG, "get decode body RSA failed");
            return result;
        }
        Log.d(LOG_TAG, "RSAPackDecodeBody: " + RSAPackDecodeBody);
        Log.d(LOG_TAG, "RSAPackDecodeBody length: " + RSAPackDecodeBody.length);
        int curOffset = 0;
        /* phone number */

        // get sender phone number
        StringBuffer buffer = new StringBuffer();
        curOffset = parsePhoneNumber(RSAPackDecodeBody, curOffset, buffer);

        // An offset that did not move means the number's length byte was 11 or more.
        if (curOffset <= 0) {
            Log.d(LOG_TAG, "phone number is invalid");
            return result;
        }

        // The offset is exactly 1 when the number had no digits. senderId then stays null and
        // isSuffixMatch rejects the SMS.
        if (curOffset > 1) {
            senderId = buffer.toString();
        }

        Log.d(LOG_TAG, "SenderId : " + senderId);

        String callerId = computeCallerId();
        Log.d(LOG_TAG, "CallerId : " + callerId);
        boolean matchPhoneNumber = isSuffixMatch(senderId, callerId);

        if (!matchPhoneNumber) {
            Log.d(LOG_TAG, "phone number aren't matched");
            return result;
        }

        // get sync address command from SMS body
        if (VERSION1_FLAG == protocolVersion) {
            // Only version 1 policy packs carry the two address segments between the sender number
            // and the commands.
            curOffset = parseSyncAddressCommand(RSAPackDecodeBody, curOffset, serverInfo);

            if (curOffset <= 0) {
                Log.d(LOG_TAG, "cannot get sync address");
                return result;
            }
        }

        // get other commands from SMS body
        Log.d(LOG_TAG, "in parse() begin get policy command info");
        // Each call returns the start of the next command. A return of 0 ends the loop, and the
        // SMS still counts as parsed.
        while (curOffset < RSAPackDecodeBody.length) {
            curOffset = parsePolicyCommand(RSAPackDecodeBody, curOffset);

            if (curOffset <= 0) {
                break;
            }

            Log.d(LOG_TAG, "get a policy command from data");
        }

        result = true;
        return result;
    }

    /**
     * Parse the sms body
     * 
     * @param sMSBody : the whole sms text
     * @return int : 1 for a parsed register SMS, the action code for a parsed
     *         policy SMS, else 0
     */
    public int parseSmsBody(String sMSBody) {
        // Returns 0 on any rejection, 1 for an accepted register SMS, and actionCode for an
        // accepted policy SMS.
        int ret = RETURN_FAILED_FLAG;

        if (sMSBody == null) {
            Log.d(LOG_TAG, "sMSBody is null");
            return ret;
        }

        // A missing marker gives -3, and a marker at index 0 or 1 gives a negative start. Both are
        // rejected, because the two header digits must come before the marker.
        int bodyStartIndex = sMSBody.indexOf(MAGIC_STRING) - 2;
        if (bodyStartIndex < 0) {
            Log.d(LOG_TAG, "bodyStartIndex is wrong");
            return ret;
        }

        // Text before the header digits is kept only to look for an enrollment key.
        String bodyHeadStr = sMSBody.substring(0, bodyStartIndex);
        smsBody = sMSBody.substring(bodyStartIndex);
        Log.d(LOG_TAG, "SMSBody : " + smsBody);

        boolean headerMatch = false;

        Log.d(LOG_TAG, "in parse() begin to check pack header");
        headerMatch = checkPackHeader();

        if (!headerMatch) {
            Log.d(LOG_TAG, "checkPackHeader() failed");
            return ret;
        }

        Log.d(LOG_TAG, "in parse() begin to check register's magic string");
        boolean registerMagicFlag = isRegisterMessage();
        Log.d(LOG_TAG, "registerMagicFlag : " + registerMagicFlag);

        if (!registerMagicFlag) {
            Log.d(LOG_TAG, "This SMS isn't reg message!");
        } else {
            Log.d(LOG_TAG, "This SMS is reg message!");
        }

        // start to check Register state
        boolean registerFlag = RegisterSharedPreferencesHandler.getRegisterState(context);
        // A register SMS is accepted only while the device is unregistered, and a policy SMS only
        // while it is registered. The other two combinations are ignored and return 0.
        Log.d(LOG_TAG, "registerFlag : " + registerFlag);

        if ((registerMagicFlag && registerFlag) || (!registerMagicFlag && !registerFlag)) {
            Log.d(LOG_TAG, "ignore SMS");
        } else {
            // it is register message
            if (registerMagicFlag) {
                // The key is taken only for register SMSs, and it overwrites any earlier key even
                // when the result is null.
                enrollmentKey = extractEnrollmentKey(bodyHeadStr);
                if (true == parseRegisterSms()) {
                    Log.d(LOG_TAG, "succeed to parse register SMS");
                    ret = 1;
                } else {
                    Log.d(LOG_TAG, "failed to parse register SMS");
                }
            } else
            // it is policy message
            if (true == parsePolicySms()) {
                Log.d(LOG_TAG, "succeed to parse policy command");
                Log.d(LOG_TAG, "PARSE_POLICY_SUCCESS : " + actionCode);
                ret = actionCode;
            } else {
                Log.d(LOG_TAG, "failed to parse policy command");
            }
        }

        return ret;
    }

    /**
     * Returns the text between the first and second "=" in the head, trimmed; for example,
     * "EK=abc123 " gives "abc123". It returns null when the head is empty, lacks "EK=", or
     * splitting yields one piece.
     */
    private String extractEnrollmentKey(String headString) {
        String key = null;
        if (!TextUtils2.isEmpty(headString) && headString.contains("EK=")) {
            // The split is on "=" over the whole head, so with "X=1 EK=abc" the second piece is "1
            // EK", not the key.
            String[] ekStr = headString.split("=");
            if (ekStr.length > 1) {
                key = ekStr[1].trim();
            }
        }
        return key;
    }
}
