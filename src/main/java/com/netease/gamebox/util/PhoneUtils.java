package com.netease.gamebox.util;

public class PhoneUtils {

    /**
     * An 11-digit mainland mobile number starting with 1, digits only.
     */
    public static boolean isValidPhone(String digits) {
        return digits != null && digits.matches("1\\d{10}");
    }

    /**
     * Keeps the digits and groups them 3-4-4 with spaces: "13800001111" gives "138 0000 1111" and
     * "1380" gives "138 0". Formatting a formatted number gives it back unchanged.
     */
    public static String formatPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3 || i == 7) {
                builder.append(' ');
            }
            builder.append(digits.charAt(i));
        }
        return builder.toString();
    }
}
