/*
 * Static limits and checks shared by the guest cart: quantity and line caps, the stored-size cap,
 * token format, decimal price normalisation and subtotal. They report rejection through false, -1
 * or null rather than exceptions.
 */
package com.dorrator.android;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/** Bounded arithmetic used by the native anonymous cart. */
final class NativeGuestBasketRules {
	static final int MAX_LINES=100;
	static final int MAX_QUANTITY=999999;
	static final int MAX_BYTES=150*1024;

	private NativeGuestBasketRules(){}

	static boolean quantity(int quantity){
		return quantity>=1&&quantity<=MAX_QUANTITY;
	}

	static int combinedQuantity(int current,int added){
		if(current<0||current>MAX_QUANTITY||!quantity(added))return -1;
		long total=(long)current+added;
		return total<=MAX_QUANTITY?(int)total:-1;
	}

	static boolean lineAllowed(int existingLines,boolean existingProduct){
		// With 100 lines, only an existing product may be updated.
		return existingLines>=0&&existingLines<=MAX_LINES&&(existingProduct||existingLines<MAX_LINES);
	}

	static boolean snapshotAllowed(String encoded){
		// Char length is checked first as a cheap bound; UTF-8 bytes can exceed it, so they are
		// counted too.
		return encoded!=null&&encoded.length()<=MAX_BYTES&&encoded.getBytes(StandardCharsets.UTF_8).length<=MAX_BYTES;
	}

	/** Accepts exactly 64 lowercase hexadecimal characters. */
	static boolean importToken(String token){
		return token!=null&&token.matches("[0-9a-f]{64}");
	}

	static String price(String decimal){
		// Allows up to 12 integer digits and 2 decimals; "7.5" becomes "7.50", while "1.234" or
		// "-3" return null. Setting the scale never needs rounding.
		if(decimal==null||!decimal.matches("[0-9]{1,12}(\\.[0-9]{1,2})?"))return null;
		return new BigDecimal(decimal).setScale(2,RoundingMode.UNNECESSARY).toPlainString();
	}

	static String subtotal(String[] prices,int[] quantities){
		if(prices==null||quantities==null||prices.length!=quantities.length||prices.length>MAX_LINES)return null;
		BigDecimal total=BigDecimal.ZERO;
		for(int index=0;index<prices.length;index++){
			String unit=price(prices[index]);
			if(unit==null||!quantity(quantities[index]))return null;
			// E.g. "12.50" × 2 plus "3.00" × 1 totals "28.00"; any bad price or quantity makes the
			// result null.
			total=total.add(new BigDecimal(unit).multiply(BigDecimal.valueOf(quantities[index])));
		}
		return total.setScale(2,RoundingMode.UNNECESSARY).toPlainString();
	}
}
