/*
 * Stand-in for the server framework's decryption of stored passwords: reverses the plain
 * encoding (Base64) of the stand-in Coding.
 */
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EnDecryptImpl {

    public String decrypt(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
