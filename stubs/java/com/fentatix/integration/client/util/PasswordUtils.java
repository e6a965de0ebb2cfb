package com.fentatix.integration.client.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Stand-in for the integration client's password decryption: AES-128 (ECB, PKCS#5 padding) of Base64 text, with the
 * key below. The README shows the openssl command that encrypts a password for it.
 */
public class PasswordUtils
{
    public static final String KEY_HEX = "3f1a9c2e7b4d60a58e21f0c39d7b64a2";

    public static String decryptAES128( String encrypted ) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
        cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( HexFormat.of().parseHex( KEY_HEX ), "AES" ) );
        return new String( cipher.doFinal( Base64.decodeBase64( encrypted ) ), StandardCharsets.UTF_8 );
    }
}
