package com.telmera.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telmera.lib_wizard.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {

	/**
	 * Compared against the cleaned length, which includes any leading '+'. "+" followed by 15
	 * digits is 16 characters and fails.
	 */
	private static int PHONE_MAX_DIGITS = 15;
	
	/**
	 * Check if email address is correct or not
	 * @param email
	 * @return true if mail is valid else false
	 */
	public static boolean isEmailValid(String email) {
		if (email == null) {
			return false;
		}
	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	    CharSequence inputStr = email;
	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    return (matcher != null && matcher.matches());
	}

	/**
	 * Check if Phone address is correct or not
	 * 
	 * @param phoneNumber
	 * @return true if phone Phone is valid else false
	 */
	public static boolean isValidPhoneNumber(String phoneNumber) {
		
		if(phoneNumber == null){
			return false;
		}

		// check global number android
		String cleanNumber = cleanPhoneNumber(phoneNumber);

		boolean isGlobalNumber = android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(cleanNumber);

		boolean isEnoughtChar = false;
		if(cleanNumber.length() <= PHONE_MAX_DIGITS){
			isEnoughtChar = true;
		}
		return (isGlobalNumber && isEnoughtChar);
	}
	
	/**
	 * Clean a masked phone number 
	 * @param phoneNumber
	 * @return clean phone number 
	 */
	public static String cleanPhoneNumber(String phoneNumber){
		String result = phoneNumber;
		if(phoneNumber == null) {
			result = null;
		} else {
			// Removes only dashes, parentheses and spaces. "+33 (6) 12-34" becomes "+3361234".
			result = result.replace("-", "").replace("(", "").replace(")", "").replace(" ", "").trim().toLowerCase();
		}
		return result;
	}
	
	
	/**
	 * Remove firstCar from phone 
	 * @param phoneNumber
	 * @return PhoneNumber without firsChar at start
	 */
	public static String removeFirstCharacter(String phoneNumber, String firstCar){
		// Case-insensitive prefix check that strips one occurrence only: "0012" minus "0" gives
		// "012". firstCar must not be null.
		String result = phoneNumber;

		// check if first char exist
		if(phoneNumber != null && phoneNumber.length() >= firstCar.length()){
			
			String firstCharPart = phoneNumber.substring(0, firstCar.length());
			
			if(firstCharPart.equalsIgnoreCase(firstCar)){
				result = phoneNumber.substring(firstCar.length());			
			}
		}

		return result;
	}
	
	/**
	 * Remove Country Code Phone Number from phone
	 * @param phoneNumber
	 * @params context
	 * @return PhoneNumber without the country code at start
	 */
	public static String removePhoneCountryCode(String phoneNumber, Context context) {

		// add check on parameter to avoid going forward
		if(phoneNumber == null){
			return phoneNumber;
		}

		String cleanNumber = phoneNumber;

		// Returns the input unchanged when no country code is found. A leading '+' alone triggers
		// the strip: with code "33", "+4412" becomes "4412" and "33612" becomes "612".
		String countryCode = getPhoneNumberCountryCode(context);

		// check if first char exist
		if(countryCode != null && 
				(
						(phoneNumber.startsWith("+")) || (phoneNumber.startsWith(countryCode))
						
				)
			){

			// use phone without whitespaces
			cleanNumber = phoneNumber.trim();

			// remove +
			cleanNumber = FormatUtils.removeFirstCharacter(cleanNumber, "+");	

			// remove countryCode
			cleanNumber = FormatUtils.removeFirstCharacter(cleanNumber, countryCode);

		}
		return cleanNumber;

	}



	/**
	 * Add Country Code Phone Number from phone
	 * @param number
	 * @params context
	 * @return PhoneNumber with the country code at start
	 */
	public static String addPhoneCountryCode(String number, Context context) {

		// add check on parameter to avoid going forward
		if(number == null){
			return number;
		}

		String countryCode = getPhoneNumberCountryCode(context);

		// remove character 00 or 0
		String cleanNumber = FormatUtils.removeFirstCharacter(number.trim(), "00");
		// "00" is stripped before "0". With code "33", "0612" becomes "612", then "+33612".
		cleanNumber = FormatUtils.removeFirstCharacter(cleanNumber, "0");

		// check if number and countryCode exist
		if(cleanNumber != null && countryCode != null){
			// Numbers still starting with '+' are returned as given. A number already starting
			// with the code only gains '+': "33612" becomes "+33612".
			if(!cleanNumber.startsWith("+") && !cleanNumber.startsWith(countryCode)) {

				number = "+" +	countryCode.trim() + cleanNumber;

			} else if(cleanNumber.startsWith(countryCode)) {
				number = "+" + cleanNumber;
			} 
		}

		return number;
	}

	/**
	 * return different phones combinaisons that could match to a number
	 * @param number
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getPhonesPossibilities(String number, Context context) {
		// Lists spellings that may match a stored number. The input comes first, there are no
		// duplicates, and the list is empty for null. With code "33", "+33612" gives +33612,
		// 0033612, 33612, 612, 0612 and 00612.
		ArrayList<String> possibilitiesList = new ArrayList<String>();

		// add check on parameter to avoid going forward
		if(number == null){
			return possibilitiesList;
		}
		possibilitiesList.add(number);
		String numberUpdate;

		if (number.startsWith("+")){
			numberUpdate = number.replace("+", "00");
			possibilitiesList.add(numberUpdate);
		}

		String cleanNumber = cleanPhoneNumber(number);
		if (cleanNumber!=null && !possibilitiesList.contains(cleanNumber)){
			possibilitiesList.add(cleanNumber);
		} 
		numberUpdate = removeFirstCharacter(cleanNumber, "+");
		if (numberUpdate!=null && !possibilitiesList.contains(numberUpdate)){
			possibilitiesList.add(numberUpdate);
		}
		numberUpdate = removeFirstCharacter(cleanNumber, "0");	
		if (numberUpdate!=null && !possibilitiesList.contains(numberUpdate)){
			possibilitiesList.add(numberUpdate);
		} 
		// The "00" form is added only when the '+' form itself was new.
		numberUpdate = addPhoneCountryCode(cleanNumber, context);
		if (numberUpdate!=null && !possibilitiesList.contains(numberUpdate)){
			possibilitiesList.add(numberUpdate);
			numberUpdate = numberUpdate.replace("+", "00");
			if (!possibilitiesList.contains(numberUpdate)){
				possibilitiesList.add(numberUpdate);
			}
		}
		/// add cleanNumber without country code
		String numberWithoutCode = removePhoneCountryCode(cleanNumber, context);
		if (numberWithoutCode!=null && !possibilitiesList.contains(numberWithoutCode)){
			possibilitiesList.add(numberWithoutCode);
		}
		if (numberWithoutCode!=null && !numberWithoutCode.startsWith("0")){
			numberUpdate = "0"+numberWithoutCode;
			if (!possibilitiesList.contains(numberUpdate)){
				possibilitiesList.add(numberUpdate);
			}
		}
		if (numberWithoutCode!=null && !numberWithoutCode.startsWith("00")){
			numberUpdate = "00"+numberWithoutCode;
			if (!possibilitiesList.contains(numberUpdate)){
				possibilitiesList.add(numberUpdate);
			}
		}

		return possibilitiesList;
	}




	/**
	 * Get Country code link to phone number
	 * ex : 55 Brasil
	 * @param context
	 * @return code
	 */
	public static String getPhoneNumberCountryCode(Context context) {
		
		// Looks up the SIM country ISO in R.array.country_codes, whose entries read "code,ISO".
		// Returns null when nothing matches or anything throws.
		String countryCode = null;

		try {

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// get country using SIM Card 
			String country = telephonyManager.getSimCountryIso().trim().toUpperCase();

			// use backup solution
			if(country.isEmpty()){
				country = Locale.getDefault().getCountry().trim().toUpperCase();
			}


			String[] isoCodeCountry = context.getResources().getStringArray(R.array.country_codes);

			for (int i = 0; i < isoCodeCountry.length; i++) {
				String[] splited = isoCodeCountry[i].split(",");
				// Each entry needs a comma; the first entry whose second field equals the country
				// wins.
				if (splited[1].trim().equals(country)) {
					countryCode = splited[0];
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return countryCode;
	}
	
	/**
	 * Units that are zero are left out. 3725 gives "1 <h> 2 <min> 5 <s>", 3605 gives hours and
	 * seconds only, and 0 gives "".
	 */
	public static String timeFormat(Context context, int nbSeconds){
		int hours = (nbSeconds / 3600);
		int remainder = nbSeconds - hours * 3600;
		int mins = remainder / 60;
		remainder = remainder - mins * 60;
		int secs = remainder;
		
		String timeString = "";
		if(hours > 0)
		{
			timeString += String.valueOf(hours) + " " + context.getString(R.string.time_unit_hour);
		}
		
		if(mins > 0)
		{
			if(timeString.length() > 0)
			{
				timeString += " ";
			}
			timeString += String.valueOf(mins) + " " + context.getString(R.string.time_unit_minute);
		}
		
		if(secs > 0)
		{
			if(timeString.length() > 0)
			{
				timeString += " ";
			}
			timeString += String.valueOf(secs) + " " + context.getString(R.string.time_unit_second);
		}
		
		return timeString;
	}
	
	public static String distanceFormat(Context context, int nbMeters){
		String distanceString = "";
		// Integer division truncates, so 1999 shows as 1 kilometer.
		if (nbMeters >= 1000){
			distanceString += String.valueOf(nbMeters/1000) + " " + context.getString(R.string.distance_unit_kilometer);
		}else{
			distanceString += String.valueOf(nbMeters) + " " + context.getString(R.string.distance_unit_meter);
		}
		return distanceString;
	}
}
