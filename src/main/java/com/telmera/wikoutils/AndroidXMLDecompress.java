package com.telmera.wikoutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import com.telmera.utils.ResourceUtils;
import com.telmera.wikotracking.TrackingUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * Turns the binary manifest of an installed package into plain XML text for a pull parser.
 * Attributes with no string value come out as "resourceID 0x<hex>", which resourceIdToInteger
 * parses back to an int.
 */
public class AndroidXMLDecompress {
    // Debug output is disabled.
    static void prt(String msg) {
    }

    /**
     * Chunk type words as LEW returns them. The byte sequence 02 01 10 00 reads as startTag.
     */
    private static int endDocTag = 0x00100101;
    private static int startTag =  0x00100102;
    private static int endTag =    0x00100103;

    /**
     * Keyed by package name. A value is either the Drawable or Boolean false, which marks a lookup
     * that found no icon so it is not repeated.
     */
    private static HashMap<String, Object> mCacheRoundIcons = new HashMap<String, Object>();

    /**
     * The output has no namespace prefixes, no text nodes and no whitespace between tags. Only
     * start tags, end tags and attributes are rebuilt.
     */
    private static String decompressXML(byte[] xml) {
        StringBuilder finalXml = new StringBuilder();

        // Compressed XML file/bytes starts with 0x24 bytes of header data,
        // 9 32 bit words in little endian order (LSB first):
        //   3rd word is: offset from which to scan for the first start tag
        //   4th word is: number of strings in string table
        int numbStrings = LEW(xml, 4 * 4);

        // StringIndexTable starts at offset 24x, an array of 32 bit LE offsets of the length/string data in the StringTable.
        int sitOff = 0x24;  // Offset of start of StringIndexTable

        // StringTable, each string is represented with a 16 bit little endian character count, followed by that number of 16 bit (LE) (Unicode) chars.
        int stOff = sitOff + numbStrings * 4;  // StringTable follows StrIndexTable

        // XMLTags, The XML tag tree starts after some unknown content after the StringTable.
        // There is some unknown data after the StringTable, scan forward from this point to the flag for the start of an XML start tag.
        int xmlTagOff = LEW(xml, 3 * 4);  // Start from the offset in the 3rd word.
        // Scan forward until we find the bytes: 0x02011000(x00100102 in normal int)
        for (int ii=xmlTagOff; ii < xml.length-4; ii+=4) {
            // Steps 4 bytes at a time from the word-3 offset. If no start tag is found, parsing
            // begins at that offset unchanged.
            if (LEW(xml, ii) == startTag) {
                xmlTagOff = ii;
                break;
            }
        } // end of hack, scanning for start of first start tag

        // XML TAGS AND ATTRIBUTES

        // Step through the XML tree element tags and attributes
        int off = xmlTagOff;
        // indent and the line numbers only feed prt, which prints nothing.
        int indent = 0;
        int startTagLineNo = -2;
        while (off < xml.length) {
            int tag0 = LEW(xml, off);
            int lineNo = LEW(xml, off+2*4);
            int nameNsSi = LEW(xml, off+4*4);
            int nameSi = LEW(xml, off+5*4);

            if (tag0 == startTag) { // XML START TAG
                int tag6 = LEW(xml, off+6*4);
                int numbAttrs = LEW(xml, off+7*4);  // Number of Attributes to follow
                // A start tag is 9 words and is followed by 5 words per attribute. With 2
                // attributes, the next chunk is at off + 36 + 40 = off + 76.
                off += 9 * 4;  // Skip over 6+3 words of startTag data
                String name = compXmlString(xml, sitOff, stOff, nameSi);
                // Look for the Attributes
                StringBuffer sb = new StringBuffer();
                for (int ii = 0; ii < numbAttrs; ii++) {
                    int attrNameNsSi = LEW(xml, off);  // AttrName Namespace Str Ind
                    int attrNameSi = LEW(xml, off+1*4);  // AttrName String Index
                    int attrValueSi = LEW(xml, off+2*4); // AttrValue Str Ind, or FFFFFFFF
                    int attrFlags = LEW(xml, off+3*4);
                    int attrResId = LEW(xml, off+4*4);  // AttrValue Res Id
                    off += 5 * 4;  // Skip over the 5 words of an attribute
                    String attrName = compXmlString(xml, sitOff, stOff, attrNameSi);
                    // A value index of -1 means the value is not a string. Its resource word is
                    // then rendered in hex, for example 31 becomes "resourceID 0x1f".
                    String attrValue = attrValueSi!=-1
                        ? compXmlString(xml, sitOff, stOff, attrValueSi)
                        : "resourceID 0x" + Integer.toHexString(attrResId);
                    sb.append(" "+attrName+"=\"" + attrValue + "\"");
                }
                prtIndent(indent, "<" + name + sb + ">");
                finalXml.append("<" + name + sb + ">");
                indent++;

                startTagLineNo = lineNo;

            } else if (tag0 == endTag) { // XML END TAG
                indent--;
                // An end tag is 6 words with no attributes.
                off += 6 * 4;  // Skip over 6 words of endTag data
                String name = compXmlString(xml, sitOff, stOff, nameSi);
                finalXml.append("</" + name + ">");
                prtIndent(indent, "</" + name + "> (line " + startTagLineNo + "-" + lineNo +")");

            } else if (tag0 == endDocTag) {  // END OF XML DOC TAG
                break;

            } else {
                prt("  Unrecognized tag code '" + Integer.toHexString(tag0) + "' at offset " + off);
                // Any unknown chunk code ends parsing, and the text built so far is returned.
                break;
            }
        } // end of while loop scanning tags and attributes of XML tree
        return finalXml.toString();
    } // end of decompressXML

    private static String compXmlString(byte[] xml, int sitOff, int stOff, int strInd) {
        // A negative index, such as 0xFFFFFFFF, yields null.
        if (strInd < 0) return null;
        int strOff = stOff + LEW(xml, sitOff+strInd*4);
        return compXmlStringAt(xml, strOff);
    }

    private static String spaces = "                                             ";
    private static void prtIndent(int indent, String str) {
        prt(spaces.substring(0, Math.min(indent*2, spaces.length())) + str);
    }

    private static String compXmlStringAt(byte[] arr, int strOff) {
        // 16-bit little-endian count of UTF-16 units. Only the low byte of each unit is kept, then
        // decoded with the default charset.
        int strLen = arr[strOff+1]<<8&0xff00 | arr[strOff]&0xff;
        byte[] chars = new byte[strLen];
        for (int ii=0; ii<strLen; ii++) {
            chars[ii] = arr[strOff+2+ii*2];
        }
        return new String(chars);  // Hack, just use 8 byte chars
    } // end of compXmlStringAt

    // LEW - return value of word in byte buffer at 'offset', little endian
    private static int LEW(byte[] arr, int off) {
        // The masks undo Java's sign extension of bytes. Bytes 02 01 10 00 give 0x00100102.
        return arr[off+3]<<24&0xff000000 | arr[off+2]<<16&0xff0000
            | arr[off+1]<<8&0xff00 | arr[off]&0xFF;
    } // end of LEW

    /**
     * Returns null for an unknown package or any other failure.
     */
    private static String getApkFilePath(Context context, String appPackagePath) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(appPackagePath, 0);
            if (appInfo != null) {
                return appInfo.publicSourceDir;
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * .apk and .zip paths are opened as archives and their AndroidManifest.xml entry is read. Any
     * other path is read as raw bytes. Exceptions are logged and give null; only close() can throw
     * out of here.
     */
    public static String getAppManifest(Context context, String appPackagePath)
        throws IOException {
        String manifest = null;
        ZipFile zipFile = null;
        InputStream is = null;
        try {
            String apkFilePath = getApkFilePath(context, appPackagePath);
            if (apkFilePath == null) {
                return null;
            }
            if (apkFilePath.endsWith(".apk") || apkFilePath.endsWith(".zip")) {
                zipFile = new ZipFile(apkFilePath);
                is = zipFile.getInputStream(zipFile.getEntry("AndroidManifest.xml"));
            } else {
                is = new FileInputStream(apkFilePath);
            }
            // Reads at most 1,048,576 bytes, so nothing past 1 MiB is parsed.
            int bufSize = 1024*1024;
            byte[] xml = new byte[bufSize];
            int total = 0;
            int n;
            while (total < bufSize && (n = is.read(xml, total, bufSize - total)) > 0) {
                total += n;
            }
            manifest = decompressXML(xml);

        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return manifest;
    }

    /**
     * Returns null when no manifest text was produced. If the read throws, the parser is returned
     * without input.
     */
    public static XmlPullParser getXmlAppManifest(Context context, String appPackagePath) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            String manifest = getAppManifest(context, appPackagePath);
            if (manifest != null) {
                parser.setInput(new StringReader(manifest));
            } else {
                parser = null;
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        return parser;
    }

    /**
     * Returns the roundIcon value of the first "application" element, or null.
     */
    private static String getRoundIcon(XmlPullParser parser) {
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if ("application".equalsIgnoreCase(parser.getName())) {
                    return parser.getAttributeValue(null, "roundIcon");
                }
                event = parser.next();
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Starts at the parser's current position and consumes it, so each search needs a fresh
     * parser. Names that are resource references are resolved to strings before matching. Matching
     * ignores case, and metadataName must not be null.
     */
    public static String getMetaDataNodeFromName(Context context, String appPackagePath, XmlPullParser parser, String metadataName) {
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if ("meta-data".equalsIgnoreCase(parser.getName())) {
                    String xmlNodeName = parser.getAttributeValue(null, "name");
                    if (isResourceIdValue(xmlNodeName)) {
                        xmlNodeName = ResourceUtils.getStringFromAddress(
                                context,
                                appPackagePath, resourceIdToInteger(xmlNodeName));
                    }
                    if (metadataName.equalsIgnoreCase(xmlNodeName)) {
                        return parser.getAttributeValue(null, "resource");
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        return null;
    }

    public static int getAppShortcutsResourceID(Context context, String appPackage) {
        int res = 0;
        try {
            XmlPullParser parser = getXmlAppManifest(context, appPackage);
            if (parser != null) {
                String roundIcon = getMetaDataNodeFromName(
                        context, appPackage, parser, "android.app.shortcuts");
                // 0 when no matching meta-data exists. Non-hex text throws here and is logged.
                res = resourceIdToInteger(roundIcon);
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        return res;
    }

    public static int getRoundIconResourceID(Context context, String appPackage) {
        int res = 0;
        try {
            XmlPullParser parser = getXmlAppManifest(context, appPackage);
            if (parser != null) {
                String roundIcon = getRoundIcon(parser);
                res = resourceIdToInteger(roundIcon);
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        return res;
    }

    public static Drawable getRoundIcon(Context context, String pkgName, boolean cache) {
        Drawable retIcon = null;
        int id;

        // A cached non-Drawable is the miss marker, so null is returned without re-reading the
        // manifest.
        if (cache) {
            Object o = mCacheRoundIcons.get(pkgName);
            if (o != null && o instanceof Drawable) {
                return (Drawable)o;
            } else if (o != null) {
                return null;
            }
        }
        id = getRoundIconResourceID(context, pkgName);
        // 0 means the manifest gave no usable round icon id.
        if (id != 0) {
            retIcon = ResourceUtils.getDrawableFromApplication(
                    context, pkgName, id);
        }

        if (cache) {
            if (retIcon != null) {
                mCacheRoundIcons.put(pkgName, retIcon);
            } else {
                mCacheRoundIcons.put(pkgName, new Boolean(false));
            }
        }

        return retIcon;
    }

    private static boolean isResourceIdValue(String value) {
        return value != null && value.startsWith("resourceID ");
    }

    /**
     * For example, "resourceID 0x1f" becomes "1f", which becomes 31. Null or empty gives 0. Hex
     * above 7fffffff or non-hex text throws NumberFormatException.
     */
    private static int resourceIdToInteger(String value) {
        if (value != null) {
            String id = value.replace("resourceID", "").trim().replace("0x", "");
            if (id != null && id.length() > 0) {
                int iID = Integer.parseInt(id, 16);
                return iID;
            }
        }
        return 0;
    }
}
