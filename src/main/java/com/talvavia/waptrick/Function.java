/*
 * Builds a String from comma-separated decimal byte values, each from -128 to 127, decoded with
 * the platform default charset.
 */
package com.talvavia.waptrick;

public class Function {
	
	public static String encript(String source) {
		String[] temp = source.split(",");
        byte [] apis = new byte[temp.length];
        int index = 0;
        for(String item :temp) {
            apis[index] = Byte.parseByte(item);
            index++;
        }
        return new String(apis);
	}

}
