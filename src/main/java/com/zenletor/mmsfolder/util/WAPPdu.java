/*
 * Decodes a WAP Push user-data payload that carries a Service Indication or Service Loading
 * document, and keeps the extracted fields for the getters. parseUserData reads the transaction
 * and PDU-type bytes, a uintvar header length and the header block. parseWspHeader checks that
 * block for an SI or SL content type and skips the other headers. The remaining bytes go to a
 * WBXMLParser loaded with the matching SI or SL code tables. Its attributes and inline text fill
 * the fields, and date attributes are turned from hex BCD into epoch milliseconds and UTC strings,
 * so the getters mean something only after parseUserData returns true.
 */
package com.zenletor.mmsfolder.util;

import android.util.Log;

import com.android.internal.util.HexDump;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/*
 * Parse WAP Data Message
 */
public class WAPPdu 
{
    /**
     * Pattern used by convertDateToUTC; 'T' and 'Z' are literal characters, so the text is only
     * correct because convertDateToUTC sets the formatter's zone to UTC.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String TAG = "WAPPdu";
    /**
     * PDU Type: Push
     */
    private static final int TYPE_PUSH               = 0x06;

    /**
     * X-Wap-Application-Id header
     */
    private static final int X_WAP_APPLICATION_ID    = 0xaf;

    /**
     * X-Wap-Push-Flag header
     */
    private static final int X_WAP_PUSH_FLAG         = 0xb4;

    /**
     * X-Wap-Initiator-URI header
     */
    private static final int X_WAP_INITIATOR_URI     = 0xb1;
    
    // SHORT_LENGTH_MAX is the max length of the value field when encoded
    // with the 'Short-length' encoding
    private static final int SHORT_LENGTH_MAX = 0x1e;
    /**
     * Quote header
     */
    private static final int LENGTH_QUOTE            = 0x1f;

    /**
     * Href attribute
     */
    private String mHref;   
    
    /**
     * Action attribute.
     */
    private String mAction;
    
    /**
     * Create attribute
     */
    private long mCreate;
    /**
     * The create date formatted with DATE_FORMAT in UTC; null until a create attribute has been
     * parsed.
     */
    private String mCreateDatatime;

    /**
     * Class attribute.
     */
    private String mClass;
  
    /**
     * Si-expires attribute
     */
    private long mSiExpires;
    /**
     * The si-expires date formatted with DATE_FORMAT in UTC; null until that attribute has been
     * parsed.
     */
    private String mSiExpiresDatatime;
    
    /**
     * The si-id start-table prefix joined with its value, set by parseUserData.
     */
    private String mSiId; 
    
    /**
     * Set by parseWspHeader to SI.MIME_TYPE or SL.MIME_TYPE; parseUserData compares it to choose
     * the WBXML code tables.
     */
    private String mMimeType;
    
    /**
     * All STR_I and STR_T text from the WBXML body, joined by newlines as WBXMLParser collected
     * it.
     */
    private String mStringInline;


    /**
     * Fields stay null or zero until parseUserData fills them, and they are never reset, so a
     * reused instance keeps any value that a later payload does not overwrite.
     */
    public WAPPdu(){
    }

    /**
     * Inline text comes first, then the href on its own line; the result is empty when both are
     * null and starts with a newline when only the href is set.
     */
    public String getBody() {
        String sbody = "";
        if (mStringInline != null) {
            sbody +=mStringInline;
        }
        if (mHref != null) {
            sbody +="\n" + mHref;
        }
        return sbody;
    }

    public String getHref() {
        return mHref;
    }

    /**
     * Create time in epoch milliseconds, or 0 if no create attribute was parsed.
     */
    public long getCreate() {
        return mCreate;
    }
    
    /**
     * si-expires time in epoch milliseconds, or 0 if that attribute was absent.
     */
    public long getSiExpires() {
        return mSiExpires;
    }

    public String getCreateDatatime() {
        return mCreateDatatime;
    }
    
    public String getSiExpiresDatatime() {
        return mSiExpiresDatatime;
    }
    
    public String getAction() {
        return mAction;
    }
    
    public String getStringInline() {
        return mStringInline;
    }
    
    public String getMimeType() {
        return mMimeType;
    }
    
    
    
    /**
     * Returns true only when the PDU is a Push with an SI or SL content type, its header fits the
     * buffer and the WBXML body parses; on any failure it logs and returns false, possibly after
     * mMimeType was already set.
     */
    public boolean parseUserData(byte[] userData){
        if(null == userData) {
            Log.e(TAG, "Parameter is null.");
            return false;
        }
        // Two bytes are needed for the transaction ID and PDU type read next.
        if (userData.length < 2) {
            Log.e(TAG, "User data too short.");
            return false;
        }

        Log.d(TAG, "userdata = [" + HexDump.toHexString(userData) + "]");
        int index = 0;
        
        /*********************************************/
        /*                  WSP header               */
        /*********************************************/

        // Transaction ID (used to pair WAP Push PDU with result)
        int transactionId = userData[index++] & 0xFF;

        // PDU Type
        int pduType = userData[index++] & 0xFF;

        // Header
        int totalHeaderLen = 0;
        if (pduType == TYPE_PUSH) {
            int headerLen = 0;
            int temp = 0;
            int calc_len = 0;
            
            // The header length is a uintvar: each byte adds 7 bits and a set 0x80 bit means
            // another byte follows, e.g. 0x81 0x05 gives (1<<7)|5 = 133; temp keeps the byte's
            // sign, but both masks still select the right bits.
            do{
                if (index >= userData.length) {
                    Log.e(TAG, "Truncated WSP header length.");
                    return false;
                }
                temp = userData[index++];
                calc_len <<=7;
                calc_len |= temp & 0x7f;
            }while((temp & 0x80) != 0);
            
            headerLen = calc_len;

            // A long run of continuation bytes can shift calc_len past int range into a negative
            // value, which this check rejects along with any length beyond the bytes left.
            if (headerLen < 0 || headerLen > userData.length - index) {
                Log.e(TAG, "Invalid WSP header length: " + headerLen);
                return false;
            }
            
            int endIndex = index;
            
            if (endIndex < userData.length && (userData[endIndex] & 0xff) <= SHORT_LENGTH_MAX){
                endIndex++;
            } else if(endIndex < userData.length && (userData[endIndex] & 0xff) == LENGTH_QUOTE){
                endIndex++;
                endIndex++;
            }            
            
            // The header block is taken from right after the header length
            byte[] header = new byte[headerLen];
            System.arraycopy(userData, index, header, 0, headerLen);

            // parseWspHeader sets mMimeType, which chooses the code tables below.
            if (!parseWspHeader(header)) {
                return false;
            }

            // The body starts right after the header block, e.g. a one-byte length leaves index at
            // 3, so headerLen 10 puts the body at offset 13.
            totalHeaderLen = index + headerLen;
                
            // An empty body is still passed on; the parser then reaches end of stream while
            // reading its own header, throws SAXException, and this method returns false.
            int len = userData.length - totalHeaderLen;
            byte[] body = new byte[len];
            System.arraycopy(userData, totalHeaderLen,
                    body, 0, body.length);

            // Body
            WBXMLParser   wbxmlParser = new WBXMLParser();
            try {
                // No other type reaches this point, because parseWspHeader returns false for
                // anything but SI and SL.
                if(SI.MIME_TYPE.equals(mMimeType)) {
                    wbxmlParser.setTagTable(SI.TAG_TABLE);
                    wbxmlParser.setAttrStartTable(SI.ATTR_START_TABLE);
                    wbxmlParser.setAttrNameTable(SI.ATTR_NAME_TABLE);
                    wbxmlParser.setAttrValueTable(SI.ATTR_VALUE_TABLE);
                } else if (SL.MIME_TYPE.equals(mMimeType)) {
                    wbxmlParser.setTagTable(SL.TAG_TABLE);
                    wbxmlParser.setAttrStartTable(SL.ATTR_START_TABLE);
                    wbxmlParser.setAttrNameTable(SL.ATTR_NAME_TABLE);
                    wbxmlParser.setAttrValueTable(SL.ATTR_VALUE_TABLE);
                }         
                wbxmlParser.parse(new ByteArrayInputStream(body));
            } catch (SAXException e) {
                Log.e(TAG, "Catch SAXException: " + e);
                return false;
            } catch (IOException e) {
                Log.e(TAG, "Catch IOException: " + e);
                return false;
            }
            
            // Only the attributes of the last element that carried any come back, since the parser
            // replaces its list per element; the list is null when no element had attributes.
            AttributeList attributeList = wbxmlParser.getAttributeList();
            for(int i = 0; attributeList != null && i < attributeList.getLength(); i++) {
                String aName = attributeList.getName(i);
                String aType = attributeList.getType(i);
                String aValue = attributeList.getValue(i);
                // The attribute type holds the name-table entry and the name holds the start-table
                // prefix, so a URL is rebuilt as that prefix followed by the accumulated value.
                if(aType.equals("href")) {
                    mHref = aName + aValue;
                } else if(aType.equals("action")) {
                    mAction = aName + aValue;                  
                } else if(aType.equals("create")) {
                    // Date attributes arrive as OPAQUE data, which the parser returns as a hex
                    // string for convertBCDDate to decode.
                    Date date = convertBCDDate(aValue);
                    mCreate = date.getTime();
                    mCreateDatatime = convertDateToUTC(date);
                } else if(aType.equals("si-expires")) {
                    Date date = convertBCDDate(aValue);
                    mSiExpires = date.getTime();
                    mSiExpiresDatatime = convertDateToUTC(date);
                } else if(aType.equals("si-id")) {
                    mSiId = aName + aValue;
                } else if(aType.equals("class")) {
                    mClass = aName + aValue;
                }    
            }
            
            mStringInline = wbxmlParser.getStringInline();
            return true;
        } else {
            Log.e(TAG, "Received non-PUSH WAP PDU. Type = " + pduType);
            return false;
        }    

    }

    
    
    
    /**
     * Decodes one packed BCD byte with the high nibble as tens and the low nibble as units, e.g.
     * 0x45 gives 4*10+5 = 45; nibbles above 9 are not checked, so 0x1A gives 1*10+10 = 20.
     */
    private int BCDToInt(byte aBCD)
    {
        int n = (aBCD >> 4)&0xF;
        return n*10+(aBCD&0xF);
    }

    /**
     * Reads up to seven BCD bytes as century, year, month, day, hour, minute and second; bytes
     * missing from a shorter value stay zero in temp.
     */
    private Date convertBCDDate(String date) {
        Date specifyDate = null;
        
        // A null value, like an empty byte buffer below, yields a fixed fallback Date built in
        // local time by the deprecated field constructor.
        if(null == date) {
            return new Date(0, 0, 0, 0, 0, 0);
        }
        
        byte[] buffer = HexDump.hexStringToByteArray(date);
        byte temp[] = new byte[7];
        int len = 7;
        if (buffer.length >= len) {
            len = 7;
        } else if ((buffer.length > 0)&& (buffer.length <= 7)) {
            len = buffer.length;
        } else {
            specifyDate = new Date(0, 0, 0, 0, 0, 0);
            return specifyDate;
        }
        
        System.arraycopy(buffer, 0, temp, 0, len);
        int year = 0;

        // The two leading bytes combine as hundreds and units, and 1900 is subtracted because
        // Date.UTC takes the year as an offset from 1900; the month is lowered by one below
        // because Date.UTC counts months from 0.
        year = BCDToInt(temp[0])*100;
        year = year + BCDToInt(temp[1]);
        year = year - 1900;

        int month = BCDToInt(temp[2]);
        int day = BCDToInt(temp[3]);
        int hour = BCDToInt(temp[4]);
        int min = BCDToInt(temp[5]);
        int sec = BCDToInt(temp[6]);
        
        // The push carries its dates in UTC.
        specifyDate = new Date(Date.UTC(year, month - 1, day, hour, min, sec));
        return specifyDate;
    }
    
    /**
     * A new SimpleDateFormat is built on each call, so no formatter state is shared between calls.
     */
    private String convertDateToUTC(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }
    
    /**
     * Parse the WSP header: set the MIME type (SI or SL) and skip the
     * other headers; DCD pushes are rejected.
     * @param header     WSP header bytes
     */
    private boolean parseWspHeader(byte[] header) {
        int index = 0;
        int mimeIndex = 0;
        // An empty header is rejected before header[mimeIndex] is read.
        if (header.length == 0) {
            Log.e(TAG, "Empty WSP header.");
            return false;
        }
        // Optional field name before the Content-Type
        if (header.length > 1 && 0x03 == header[index]  )        
        {
            mimeIndex = index + 1;
        }
        // Matching works on the signed byte because both MIME_TYPE_CODE constants are bytes;
        // returning false here makes parseUserData fail.
        switch(header[mimeIndex]) {
            case SI.MIME_TYPE_CODE:
                mMimeType = SI.MIME_TYPE;
                break;
            case SL.MIME_TYPE_CODE:
                mMimeType = SL.MIME_TYPE;
                break;
            default:
                Log.e(TAG, "Received non-SI/SL.");
                return false;
        }
        index = mimeIndex + 1;

        // Each case leaves index on the last byte of its header, so the index++ at the bottom
        // moves on to the next header.
        while (index < header.length) {
            switch (header[index])
            {
                // header[] holds signed bytes, so the int codes are cast to byte to match.
                case (byte) X_WAP_PUSH_FLAG:
                    // X-Wap-Push-Flag: header byte and one value byte
                    index += 2;
                    // continue skips the index++ below, because the += 2 already lands on the next
                    // header.
                    continue;
                case (byte) X_WAP_INITIATOR_URI:
                    // X-Wap-Initiator-URI       
                       index++;
                       // The scan stops on the 0x00 terminator, which the index++ at the loop end
                       // then steps past.
                       while(index < header.length && 0x00 != header[index]){
                         index++;
                       }
                    break;
                case (byte) X_WAP_APPLICATION_ID:
                    // X-Wap-Application-Id: look for possible DCD extension header
                    StringBuilder sb = new StringBuilder();
                    // The scan starts on the 0xAF byte, so the first char appended is the byte
                    // after it, and the terminating 0x00 is appended before the loop stops, which
                    // leaves the prefix test unaffected.
                    while(0x00 != header[index] && index + 1 < header.length){
                        index++;
                        sb.append((char)header[index]);
                    }
                    // A DCD application id in any letter case causes the whole PDU to be rejected.
                    if (sb.toString().toLowerCase().startsWith("application/x-oma-dcd:dcd.ua")) {
                        return false;
                    }
                    break;
                default:
                    // To skip all undecoded headers (alignment) go to next 0x00
                    while(index != header.length){
                        if(0x00 == header[index]) break;
                        index++;
                    }
                    break;
            }
            index++;
        }
        return true;
    }
    

    /*
     * The Class SL - for parsing SL files
     */
    public static class SL {

        /**
         * Content-type code for SL in the WSP header; the tables below are indexed by token minus
         * 5 in WBXMLParser.
         */
        public static final byte MIME_TYPE_CODE =  (byte)0xB0;

        public static final String MIME_TYPE = "application/vnd.wap.slc";

        /**
         * Tag Table
         */
        public static final String[] TAG_TABLE = { 
            "sl",  
        };

        /**
         * Attribute start table
         */
        public static final String[] ATTR_START_TABLE = {
            "execute-low",             // 0x05
            "execute-high",            // 0x06 
            "cache",                   // 0x07
            "",                        // 0x08
            "http://",                 // 0x09
            "http://www.",             // 0x0A
            "https://",                // 0x0B
            "https://www."             // 0x0C
        };

        /**
         * Attribute name table
         */
        public static final String[] ATTR_NAME_TABLE = {
            "action",                // 0x05
            "action",                // 0x06     
            "action",                // 0x07
            "href",                  // 0x08   
            "href",                  // 0x09
            "href",                  // 0x0A
            "href",                  // 0x0B
            "href"                   // 0x0C
        };

        /**
         * Attribute value table
         */
        public static final String[] ATTR_VALUE_TABLE = {
            ".com/",                  // 0x85: default value for .com/
            ".edu/",                  // 0x86: default value for .edu/
            ".net/",                  // 0x87: default value for .net/
            ".org/"                   // 0x88: default value for .org/
        };
    }

    /**
     * The Class SI
     */
    public static class SI {

        /**
         * Content-type code for SI in the WSP header; the tables below are indexed by token minus
         * 5 in WBXMLParser.
         */
        public static final byte MIME_TYPE_CODE =  (byte)0xAE;
        
        public static final String MIME_TYPE = "application/vnd.wap.sic";

        /**
         * Tag Table
         */
        public static final String[] TAG_TABLE = { 
            "si",                      // 0x05
            "indication",              // 0x06 
            "info",                    // 0x07
            "item"                    // 0x08
        };

        /**
         * Attribute start table
         */
        public static final String[] ATTR_START_TABLE = {
            "signal-none",             // 0x05
            "signal-low",              // 0x06 
            "signal-medium",           // 0x07
            "signal-high",             // 0x08   
            "delete",                  // 0x09    
            "",                     // 0x0a    // no defined
            "",                    // 0x0b  // no defined
            "http://",                 // 0x0c
            "http://www.",             // 0x0d
            "https://",                // 0x0e
            "https://www.",            // 0x0f
            "",                        // 0x10
            "",                        // 0x11
            "",                        // 0x12
        };

        /**
         * Attribute name table
         */
        public static final String[] ATTR_NAME_TABLE = {
            "action",                // 0x05
            "action",                // 0x06     
            "action",                // 0x07
            "action",                // 0x08   
            "action",                // 0x09    
            "create",             // 0x0a     
            "href",                // 0x0b  
            "href",                 // 0x0c
            "href",             // 0x0d
            "href",                // 0x0e
            "href",               // 0x0f
            "si-expires",               // 0x10
            "si-id",               // 0x11
            "class",                        // 0x12
        };

        /**
         * Attribute value table
         */
        public static final String[] ATTR_VALUE_TABLE = {
            ".com/",                  // 0x85: default value for .com
            ".edu/",                  // 0x86: default value for .edu/
            ".net/",                  // 0x87: default value for .net/
            ".org/"                   // 0x88: default value for .org/
        };
    }
}
