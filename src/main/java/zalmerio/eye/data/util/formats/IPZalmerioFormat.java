/*
 * Parses IPv4 addresses from text, either in dotted form, where an octet may be the wildcard '*',
 * or as a decimal integer turned into dotted form. parseObject tries the dotted form first and
 * falls back to the number. Formatting is inherited and appends the value's toString.
 */
package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;

public class IPZalmerioFormat extends ZalmerioFormat {
	
	private static final long serialVersionUID = -3528013264947869813L;

	public IPZalmerioFormat() {
	}

	public IPZalmerioFormat(int index) {
		super(index);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		Object result = parseIPObject(source, pos);
		if(result == null){
			result = parseNumberToIP(source, pos);
		}
		return result;
	}
	
	public Object parseIPObject(String source, ParsePosition pos) {
		// Starts one before pos because every character is read after a pre-increment of index.
		int index = pos.getIndex() - 1;
		
		StringBuffer result = new StringBuffer(3);
		
		int len = source.length();
		
		// Each octet takes at most three digits, or a single '*'. Octets one to three must end in
		// '.', which is copied into the result; the last one ends at any non-digit or the end of
		// source. A fourth digit or a '*' among digits rejects the input.
		for(int i = 0; i < 4; i++){
			StringBuffer buffer = new StringBuffer(3);
			// '*' stands for a whole octet
			boolean stark = false;
			int j=0;
			for(j = 0; j < 4; j++){
				if(index < (len - 1)){
					index++;
					char c = source.charAt(index);
					if(j == 0 && c == '*'){
						result.append(c);
						stark = true;
					}else if(stark || j >= 3 || !Character.isDigit(c)){
						if(j > 0 && ((i < 3 && c == '.') || i == 3)){
							if(i < 3){
								result.append(c);
							}
							break;
						}
						return null;
					}else{
						buffer.append(c);
						result.append(c);
					}
				}else if(j == 0 || i < 3){
					return null;
				}else{
					// step past the last character read, as a terminator read would
					index++;
					break;
				}
			}
			
			if(stark == false){
				if(buffer.length() == 0){
					return null;
				}
				
				// At most three digits, so parseInt cannot overflow; values above 255 are
				// rejected, while leading zeros such as "010" pass.
				int number = Integer.parseInt(buffer.toString());
				
				if(number > 255){
					return null;
				}
			}
		}

		pos.setIndex(index);
		
		return result.toString();
	}

	public Object parseNumberToIP(String source, ParsePosition pos) {
		int index = pos.getIndex();
		
		StringBuffer result = new StringBuffer(3);
		
		int len = source.length() - index;
		
		for(int i = 0; i < len; i++){
			char c = source.charAt(index);
			// A leading '-' is kept; "-" alone makes parseLong throw, which returns null.
			if(i == 0 && c == '-'){
				result.append(c);
			}else if(!Character.isDigit(c)){
				break;
			}else{
				result.append(c);
			}
			
			index++;
		}
		
		if(result.length() == 0)
			return null;
		
		long number = -1;

		try {
			// the number is taken as an unsigned 32 bit address
			number = Long.parseLong(result.toString());
			number = number & 0x00000000ffffffffL;

			result = new StringBuffer();

			result.append(number/16777216L % 256L).append(".");
			result.append(number/65536L % 256L).append(".");
			result.append(number/256L % 256L).append(".");
			result.append(number/1L % 256L);
		} catch (Exception e) {
			return null;
		}
		
		pos.setIndex(index);

		return result.toString();
	}

	public static void main(String[ ] args) throws Exception{

			// Parses a sample address followed by text; the dotted form is accepted and the
			// trailing text is left unread.
			IPZalmerioFormat format = new IPZalmerioFormat();
			
			String ip = "255.255.255.255 aaa";
			
			String result = (String) format.parseObject(ip, new ParsePosition(0));
			
			System.out.println("result = " + result);

	}
}
