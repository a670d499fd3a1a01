package com.netease.gamebox.util;

import android.util.Patterns;

public class EmailValidator {

    /**
     * True for a whole e-mail address such as "name@mail.example"; null or empty gives false.
     */
    public static boolean isValidEmail(String account) {
        return account != null && Patterns.EMAIL_ADDRESS.matcher(account).matches();
    }
}
