package com.daltavio.callbot.util;

public class PhoneUtil {

	/**
	 * Validates that the supplied number is a valid number and greater than zero.
	 * @param number Number to validate
	 * @return true if the supplied number is valid, false otherwise 
	 */
	public static boolean isValidNumber(String number) {
		boolean valid = false;
		// Precondition: number is not null. After unformatting, length 12 means "+" followed by 11
		// digits, so parseLong sees only digits and cannot overflow a long.
		number = unformatNumber(number);
		
		if (number.length() == 12) { // Remove leading +
			long value = Long.parseLong(number.substring(1));
			if (value > 0) {
				valid = true;
			}
		}
		
		return valid;
	}
	
	/**
	 * Formats the supplied string into the callbot display format
	 */
	public static String formatNumber(String number) {		
		// Example: "555-123-4567" unformats to "+15551234567", loses its first two characters and
		// becomes "(555) 123-4567".
		// Any other eleven-digit number keeps its "+" and is not formatted.
		number = unformatNumber(number);
		if (number.length() == 12 && number.startsWith("+1")) {
			number = number.substring(2); // Remove the +1 prefix
		}

		// 14 is the length of the full form "(555) 123-4567".
		StringBuffer formatted = new StringBuffer(14);

		// Three digits or fewer come back as bare digits. A partial entry such as "55512" becomes
		// "(555) 12".
		if (number.length() > 3 && !number.startsWith("+")) {
			formatted.append("(" + number.substring(0, 3) + ")");

			if (number.length() <= 6) {
				formatted.append(" " + number.substring(3));
			} else {
				formatted.append(" " + number.substring(3, 6) + "-");

				int end = number.length();
				if (number.length() > 10) {
					end = 10;
				}

				formatted.append(number.substring(6, end));
			}

			number = formatted.toString();
		}

		return number;
	}
	
	public static String unformatNumber(String number) {
		// Strip out all non numbers
		number = number.replaceAll("[^0-9]", "");
		// Ten digits get "+1" and eleven get "+". Longer input keeps only its first ten digits
		// behind "+1", and shorter input stays as bare digits.
		if (number.length() == 10) {
			number = "+1" + number;
		} else if (number.length() == 11) {
			number = "+" + number;
		} else if (number.length() > 11) {
			number = "+1" + number.substring(0, 10);
		}
		return number;
	}
}
