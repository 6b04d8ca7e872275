/*
 * Joins the command-line arguments into one password, encrypts its UTF-8 bytes through
 * SysTool.crypt in encrypt mode, and prints the Base64 text between two dashed lines for copying
 * into configuration files.
 */
package com.brirodor.tools;

import com.elsatra.common.SysTool;
import com.brirodor.shared.util.StringConverter;

import javax.crypto.Cipher;
import java.io.UnsupportedEncodingException;

/**
 * Console application to encrypt any passwords required in product configuration files.
 */
public class EncryptPassword {

    /**
     * Encrypt the password.
     *
     * @param args the password, given as a commandline argument.
     */
    public static void main(String[] args) {
        // No arguments, or a first argument starting with "?", prints a message and exits with
        // status 1 before anything is encrypted.
        if (args.length == 0) {
            System.out.println("Password required.");
            System.exit(1);
        }
        else {
            if (args[0].startsWith("?")) {
                System.out.println("Encrypts a password.");
                System.exit(1);
            }
        }

        // Arguments are rejoined with one space each, so a password passed unquoted as "my" and
        // "secret" becomes "my secret".
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(" ");
            sb.append(args[i]);
        }
        final String pw = sb.toString();

        System.out.println("");
        System.out.println("The encrypted password is enclosed in two separation lines:");
        System.out.println("-----------------------------------------------------------");
        try {
            System.out.println(StringConverter.BASE64.fromBytes(SysTool.crypt(Cipher.ENCRYPT_MODE, pw.getBytes("UTF8"))));
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw new RuntimeException(ex);
        }
        System.out.println("-----------------------------------------------------------");
        System.out.println("Copy & paste this value into the product's configuration file(s) as password value.");
        System.out.println("");
    }
}
