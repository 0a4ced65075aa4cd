/*
 * Converts bytes to uppercase hex text and back; toByteArray reads the two-digit pairs that encode
 * writes, so encode's output decodes to the same bytes.
 */
package de.zenrevel.simulator.utils;

/**
 * Converts between byte arrays and their hexadecimal string form.
 */
public final class HexString {

    private HexString() {
    }

    /**
     * @return the bytes as a hex string, two digits each
     */
    public static String encode(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF keeps a negative byte such as -1 as FF instead of a sign-extended
            // value.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * @return the bytes that the hex string (as given by {@link #encode(byte[])}) stands for
     */
    public static byte[] toByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
