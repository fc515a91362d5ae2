/*
 * Reports the JVM's default charset and detects a byte-order mark at the start of a byte array,
 * returning how many bytes to skip before decoding.
 */
package zalmerio.eye.util;

import java.nio.charset.Charset;

/**
 * Class - helper for detect some additional encoding info 
 * Initially this class was created for detect BOM if exists
 *
 */
public class ZalmerioI18nUtil {
	public static Charset getDefaultSystemCharset() {
		// Reads the file.encoding system property; Charset.forName throws if the property is
		// missing or names an unsupported charset.
		return Charset.forName(System.getProperty("file.encoding"));
	}
	
	/**
	 * Scan when detect UTF-8 BOM for file/bytes
	 * Check for prefix EF BB BF
	 * @param bom - first bytes for specified file
	 */
	public static boolean hasUTF8Bom(byte[] bom) {
		// The casts are needed because Java bytes are signed. The array must hold at least three
		// bytes or this throws ArrayIndexOutOfBoundsException, which is why getBomBytesCount
		// checks the length first.
		if (bom[0] == (byte)0xef && bom[1] == (byte)0xbb && bom[2] == (byte)0xbf) {
			return true;	
		}
		
		return false;
	}
	
	/**
	 * Detect UTF-16LE BOM
	 * FF FE
	 * @param bom
	 */
	public static boolean hasUTF16LEBom(byte[] bom) {
		if (bom[0] == (byte)0xff && bom[1] == (byte)0xfe) {
			return true;	
		}
		
		return false;
	}

	/**
	 * Detect UTF-16BE BOM
	 * FE FF
	 * @param bom
	 */
	public static boolean hasUTF16BEBom(byte[] bom) {
		if (bom[0] == (byte)0xfe && bom[1] == (byte)0xff) {
			return true;	
		}
		
		return false;
	}
	
	/**
	 * If exists BOM for UTF8,UTF16BE,UTF16LE thee return
	 * bytes size of BOM
	 * @param bom
	 */
	public static int getBomBytesCount(byte[] bom) {
		// UTF-8 is tested first. For example, EF BB BF 41 gives 3, FE FF gives 2, and an empty or
		// unmarked array gives 0.
		if (bom.length >= 3 && hasUTF8Bom(bom)) {
			return 3;
		}else if (bom.length >= 2 && (hasUTF16BEBom(bom) || hasUTF16LEBom(bom))) {
			return 2;
		}
		
		return 0;
	}	
}
