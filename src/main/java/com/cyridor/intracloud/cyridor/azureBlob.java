/*
 * Builds random strings of letters and digits: each of the longitud characters is drawn uniformly
 * from the 62 in CARACTERES by one shared SecureRandom, and longitud 0 gives "".
 */
package com.cyridor.intracloud.cyridor;

import java.security.SecureRandom;

class azureBlob {

    private static final String CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random alphanumeric string of the given length.
     */
    public static String randomString(int longitud) {
        StringBuilder sb = new StringBuilder(longitud);
        for (int i = 0; i < longitud; i++) {
            sb.append(CARACTERES.charAt(random.nextInt(CARACTERES.length())));
        }
        return sb.toString();
    }
}
