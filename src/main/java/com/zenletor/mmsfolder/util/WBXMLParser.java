/*
 * Decodes a WBXML byte stream token by token and keeps only what callers read back: the attribute
 * list of the last element that had attributes, and all inline or string-table text. The tag and
 * attribute code tables must be set through the setters before parse, because element and
 * attribute tokens are looked up in them at token minus 5. parse reads the header (version, public
 * id, charset and string table), then dispatches each token and tracks open elements on mStack. It
 * throws SAXException on unknown tokens, truncated input or unclosed elements, and every
 * multi-byte number is a uintvar read by readInt.
 */
package com.zenletor.mmsfolder.util;

import com.android.internal.util.HexDump;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;


public class WBXMLParser {

    /**
     * Charset codes from the WBXML header mapped to Java charset names; code 0 maps to "*", which
     * getCharSetName reads as UTF-8.
     */
    private static HashMap<Integer, String> sCharSetMap = new HashMap<Integer, String>();
    static {
        sCharSetMap.put(0, "*");
        sCharSetMap.put(3, "us-ascii");
        sCharSetMap.put(4, "iso-8859-1");
        sCharSetMap.put(5, "iso-8859-2");
        sCharSetMap.put(6, "iso-8859-3");
        sCharSetMap.put(7, "iso-8859-4");
        sCharSetMap.put(8, "iso-8859-5");
        sCharSetMap.put(9, "iso-8859-6");
        sCharSetMap.put(10, "iso-8859-7");
        sCharSetMap.put(11, "iso-8859-8");
        sCharSetMap.put(12, "iso-8859-9");
        sCharSetMap.put(17, "shift_JIS");
        sCharSetMap.put(106, "utf-8");
        sCharSetMap.put(2026, "big5");
        sCharSetMap.put(1000, "iso-10646-ucs-2");
        sCharSetMap.put(1015, "utf-16");
    }
    
    
    /**
     * Replaced by each element whose tag has the attribute bit, so only the last such element's
     * attributes remain.
     */
    private AttributeList mAttributeList;
    private InputStream mInputStream;
    
    /**
     * Content-level STR_I and STR_T text in document order, joined by newlines; null when there
     * was none.
     */
    private String mStringInline;
    
    /**
     * Filled from the header; STR_T tokens and token 0x04 give offsets into it.
     */
    private byte[] mStringTable;
    private int mVersion;
    /**
     * When 0, the public id follows as a string table index, which parse reads and discards.
     */
    private int mPublicIdentifierId;
    private int mCharSet;

    // WBXML tag & attribute tokens
    class WBXML {
        static final int SWITCH_PAGE = 0;
        static final int END         = 1;
        static final int ENTITY      = 2;
        static final int STRING_INLINE   = 3;
        /**
         * 0x83 in hex, as OPAQUE is 0xC3.
         */
        static final int STRING_TABLE    = 131;
        static final int OPAQUE      = 195;
    }

    private String[] mTagTable;
    private String[] mAttrStartTable;
    private String[] mAttrNameTable;
    private String[] mAttrValueTable;
    
    /**
     * Names of open elements whose tag had the content bit 0x40; each END removes the last one.
     */
    private Vector<String> mStack = new Vector<String>();

    public AttributeList getAttributeList() {
        return mAttributeList;
    }
    
    public String getStringInline() {
        return mStringInline;
    }

    public void setTagTable(String[] tagTable) {
        mTagTable = tagTable;
    }

    public void setAttrStartTable(String[] attrStartTable) {
        mAttrStartTable = attrStartTable;
    }

    public void setAttrNameTable(String[] attrNameTable) {
        mAttrNameTable = attrNameTable;
    }

    public void setAttrValueTable(String[] attrValueTable) {
        mAttrValueTable = attrValueTable;
    }

    public void parse(InputStream inputStream)
            throws SAXException, IOException {
        int id, stringLen;
        
        mInputStream = inputStream;
        // Read the WBXML header.
        mVersion = readByte();
        mPublicIdentifierId = readInt();
        if (mPublicIdentifierId == 0) {
            readInt();

        }
        mCharSet = readInt();
        stringLen = readInt();
        mStringTable = new byte[stringLen];
        for (int i = 0; i < stringLen; i++) {
            mStringTable[i] = (byte)readByte();
        }

        // Read WBXML document
        while ((id = mInputStream.read()) != -1) {
            switch(id) {
                case WBXML.SWITCH_PAGE:
                    // Only code page 0 is accepted, matching the single set of tables the parser
                    // holds.
                    if(readByte() != 0){
                        throw new SAXException("Parse failed");
                    }
                    break;
                case WBXML.ENTITY:
                    readInt();
                    break;
                case WBXML.END:
                    // An END with no open element is ignored rather than rejected.
                    if (mStack.size() > 0) {
                        mStack.setSize(mStack.size() - 1);
                    }
                    break;
                case WBXML.OPAQUE: {
                    // Opaque data at content level is consumed and its hex string dropped.
                    handleExtensions(id);
                    break;
                }
                case WBXML.STRING_INLINE:
                case WBXML.STRING_TABLE: {
                    String text = (id == WBXML.STRING_TABLE) ? readStringTable() : readStringInline();
                    if (mStringInline == null) {
                        mStringInline = text;
                    } else {
                        mStringInline += '\n' + text;
                    }
                    break;
                }
                default:
                    readElement(id);
                    break;
            }
        }
        // Every element opened with content must be closed by END before the stream ends.
        if (mStack.size() != 0) {
            throw new SAXException("Unclosed elements: " + mStack);
        }
    }

    /**
     * Reads the OPAQUE length as a uintvar, then that many bytes, and returns them as a hex
     * string; any other id returns null.
     */
    String handleExtensions(int id)
            throws SAXException, IOException {
    	int len;
    	String result = null;
    	byte[] buffer;
     
    	switch (id) {
            case WBXML.OPAQUE:
                len = readInt();
                buffer = new byte[len];
                for (int i = 0; i < len; i++) {
                    buffer[i] = (byte)readByte();
                }
                result = HexDump.toHexString(buffer);
                break;
        }
        return result;
    }

    private AttributeList readAttribute()
            throws SAXException, IOException {
        AttributeListImpl attributeList = new AttributeListImpl();
        int id = readByte();
        while (id != WBXML.END) {
            String aName, aValue, aType;

            // aName gets the start-table prefix and aType the name-table entry; token 0x04 (realId
            // -1) reads the name from the string table and leaves aType null.
            aName = getStringById(mAttrStartTable, id);
            aType = getAttrNameById(mAttrNameTable, id);
            aValue = null;

            // An attribute start may carry a value prefix after '='.
            int equal = aName.indexOf('=');
            StringBuffer values;
            if (equal == -1) {
                aValue = "";
                values = new StringBuffer();
            } else {
                aValue = aName.substring(equal+1);
                aName = aName.substring(0, equal);
                values = new StringBuffer(aValue);
            }

            id = readByte();
            // Value tokens continue while id is above 0x80 (value-table codes, STR_T 0x83, OPAQUE
            // 0xC3) or is ENTITY or STR_I; any other byte is the next attribute start or END,
            // which ends the outer loop.
            while ((id > 0x80) || (id == WBXML.ENTITY) || (id == WBXML.STRING_INLINE)) {
                switch (id) {
                    case WBXML.ENTITY:
                        // The uintvar after ENTITY is a character code appended as a single char.
                        values.append((char) readInt());
                        break;
                    case WBXML.STRING_INLINE:
                        aValue = readStringInline();
                        values.append(aValue);
                        break;
                    case WBXML.STRING_TABLE:
                        aValue = readStringTable();
                        values.append(aValue);
                        break;
                    case WBXML.OPAQUE:
                        aValue = handleExtensions(id);
                        values.append(aValue);
                        break;
                    default:
                        // Table references
                        aValue = getStringById(mAttrValueTable, id);
                        values.append(aValue);
                        break;
                }
                id = readByte();
            }
            attributeList.addAttribute(aName, aType, values.toString());
        }

        return attributeList;
    }

    private String getStringById(String[] stringTable, int id)
            throws SAXException, IOException {
        // Masks off the high bit and rebases so that token 0x05 maps to index 0; -1 (token 0x04 or
        // 0x84) means the string comes from the string table instead.
        int realId = (id&0x7f) - 5;

        if (realId == -1) {
            return readStringTable();
        } else if (realId < -1 || stringTable == null ||
                realId >= stringTable.length || stringTable[realId] == null) {
            throw new SAXException("id " + id + " not recognized.");
        }
        return stringTable[realId];
    }
    
    private String getAttrNameById(String[] stringTable, int id)
    throws SAXException, IOException {
        int realId = (id&0x7f) - 5;

        if (realId == -1) {
            return null;
        } else if (realId < -1 || stringTable == null ||
                realId >= stringTable.length || stringTable[realId] == null) {
            throw new SAXException("id " + id + " not recognized.");
        }
        return stringTable[realId];
    }

    private void readElement(int id) throws IOException, SAXException {
        // The low six bits select the tag; bit 0x80 means attributes follow, and bit 0x40 means
        // content follows until a matching END.
        String s = getStringById(mTagTable, id&0x3f);

        if ((id & 0x80) != 0) {
            mAttributeList = readAttribute();
        }
        if ((id & 0x40) != 0) {
            mStack.addElement(s);
        }
    }

    private int readByte() throws IOException, SAXException {
        int b = mInputStream.read();
        if (b == -1) {
            throw new SAXException("Unexpected EOF");
        }
        return b;
    }

    private int readInt() throws SAXException, IOException {
        int b;
        int ret = 0;

        // uintvar, most significant group first, with 7 bits per byte and the high bit set while
        // more bytes follow; e.g. 0x81 0x05 gives (1<<7)|5 = 133.
        do {
            b = readByte();
            ret <<= 7;
            ret |= b&0x7f;
        } while ((b&0x80) != 0);
        return ret;
    }

    private String readStringInline() throws IOException, SAXException {
        ArrayList<Byte> bytesList = new ArrayList<Byte>();
        int length = 0;
        int b;
        while (true) {
            // Bytes up to a single 0x00 terminator form the string, decoded with the header's
            // charset.
            b = mInputStream.read();
            if (b == -1) {
                throw new SAXException("Unexpected EOF");
            }
            if ((byte)b == 0) {
                byte[] bytesArray = new byte[length];
                for (int i = 0; i < length; i++) {
                    bytesArray[i] = bytesList.get(i);
                }

                return new String(bytesArray, getCharSetName());
            }
            byte oneByte = (byte)(b&0xff);
            bytesList.add(oneByte);
            length++;
        }
    }

    private String readStringTable() throws IOException, SAXException {
        int offset = readInt();
        int endoff = offset;

        // The string runs from the offset to the next zero byte in mStringTable.
        while (mStringTable[endoff] != 0) {
            endoff++;
        }
        return new String(mStringTable, offset, endoff - offset, getCharSetName());
    }

    // Charset 0 (unknown) and codes missing from the map are read as UTF-8, XML's default.
    private String getCharSetName() {
        String charSet = sCharSetMap.get(mCharSet);
        return (charSet == null || charSet.equals("*")) ? "utf-8" : charSet;
    }
}
