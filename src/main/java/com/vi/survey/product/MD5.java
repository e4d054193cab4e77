/*
 * Builds MD5 signatures as lowercase hex strings using commons-codec's DigestUtils, and turns maps
 * into JSON. sign and verify append a key to the text before hashing. map2sign sorts entries by
 * key, joins the non-empty ones as key=value&, appends key= with the app key, and stores the
 * digest back in the map under "sign".
 */
package com.vi.survey.product;

import com.vimedia.core.kinetic.common.param.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class MD5 {
    private static final String TAG = "MD5";
    private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private static final char[] DIGITS_UPPER = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String sign(String content, String key, String input_charset) {
        content = content + key;
        byte[] bs = DigestUtils.md5(getContentBytes(content, input_charset));
        return encodeHexString(bs);
    }
    public static String sign1(String indata, String input_charset) {

        byte[] bs = DigestUtils.md5(getContentBytes(indata, input_charset));
        return encodeHexString(bs);
    }
    public static void map2sign(HashMap<String, String> map) {

        // TreeMap sorts keys in case-sensitive String order. For example, {ver=1, appid=7} becomes
        // "appid=7&ver=1&key=<appkey>". An existing "sign" entry is skipped, so signing the same
        // map again gives the same digest.
        Map<String, String> treeMap = new TreeMap<String, String>(map);
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > 0 && !("sign".equals(entry.getKey()))) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        String content = sb.append("key=").append(Utils.get_appkey()).toString();
        String sign = sign1(content, "UTF-8" );
        map.put("sign", sign);
    }

    public static String map2jsonstr(Map<String, ?> map){

        JSONObject jsonobj = new JSONObject(map);
        return jsonobj.toString();
    }


    public static boolean verify(String text, String sign, String key,
                                 String input_charset) {
        text = text + key;
        String mysign = DigestUtils.md5Hex(getContentBytes(text,
                input_charset));
        // The comparison is case-sensitive and md5Hex yields lowercase, so an uppercase signature
        // fails.
        if (mysign.equals(sign)) {
            return true;
        } else {
            return false;
        }
    }

    public static String encodeHexString(byte[] data) {
        return new String(encodeHex(data));
    }

    public static char[] encodeHex(byte[] data) {
        return encodeHex(data, true);
    }

    public static char[] encodeHex(byte[] data, boolean toLowerCase) {
        return encodeHex(data, toLowerCase ? DIGITS_LOWER : DIGITS_UPPER);
    }

    protected static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        // Each byte becomes two characters. For example, 0xA7 (-89) gives 'a' then '7'. Masking
        // with 0xF0 before the unsigned shift keeps a negative byte's sign bits out of the index.
        char[] out = new char[l << 1];
        // two character form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    private static byte[] getContentBytes(String content, String charset) {
        if (charset == null || "".equals(charset)) {
            // With a null or empty charset, the platform default encoding is used.
            return content.getBytes();
        }

        try {
            return content.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("MD5签名过程中出现错误,指定的编码集不对,您目前指定的编码集是:"
                    + charset);
        }
    }
}
