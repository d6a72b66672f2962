/*
 * Reads flags from a fixed device customization XML file. parseCustomizeFile reopens and scans the
 * file on every call, stops at the first element named config and returns one of its attributes.
 * isSecurityTestVersion caches that lookup for the security_test attribute and treats only the
 * exact text true as enabled.
 */
package com.talletia.powersavemode.common.utils;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParseUtils {
    private static String TAG = "XmlParseUtils";
    private static String CONFIG_PATH = "/etc/hs_customize/hs_customize.xml";
    private static String autoRunSwitch = null;
    private static String deviceType = null;
    private static String carrier = null;
    private static String version = null;

    static private File getXmlFile(String xmlPath) { return new File(xmlPath); }
    // Returns the given attribute of the first "config" tag, or null if absent or unreadable.
    public static String parseCustomizeFile(String keyExact) {
        InputStream inputStream = null;
        XmlPullParser parser = null;
        String value = null;
        try {
            inputStream = new FileInputStream(getXmlFile(CONFIG_PATH));
            parser = Xml.newPullParser();
            parser.setInput(inputStream, null);

            // The first next() moves past the document start, so the first name checked belongs to
            // the root element.
            int next_event = parser.next();
            while (true) {
                // getName is null for text events, so only tags can match.
                String tagName = parser.getName();
                if ("config".equals(tagName)) {
                    inputStream.close();
                    return parser.getAttributeValue(null, keyExact);
                }
                if (next_event == XmlPullParser.END_DOCUMENT) {
                    inputStream.close();
                    break;
                }

                next_event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // A parse error, or a file that is missing or unreadable, yields null, the same as a
            // file with no config element.
            return value;
        } catch (IOException e) {
            return value;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return value;
    }

    private static String SECURITY_TEST_TAG = "security_test";
    private static String security_test = null;
    public static boolean isSecurityTestVersion() {
        // A null result is not cached, so when the file or the attribute is missing, every call
        // reads the file again.
        if (security_test == null) {
            security_test = parseCustomizeFile(SECURITY_TEST_TAG);
        }
        boolean isTestVersion = false;
        if (StringUtils.hasText(security_test)) {
            isTestVersion = security_test.equals("true") ? true : false;

        }
        return isTestVersion;
    }

    private static int periodId = -1;
    private static String sBestSoftwares = null;

}
