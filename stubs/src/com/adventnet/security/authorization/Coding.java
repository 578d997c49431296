/*
 * Stand-in for the server's password coding: a plain reversible encoding (Base64) of a password,
 * as the server stores it.
 */
package com.adventnet.security.authorization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Coding {

    public static String convertToNewBase(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
