/*
 * Encrypts bytes into a file and decrypts one file into another, using an AES cipher rebuilt on
 * each call. Both methods log the failure and return false instead of throwing.
 */
package com.mitator.recognition.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The learned product images are kept AES-encrypted (.sfjpg), so they are not browsable on the
 * device's storage.
 */
public class ImageFileUtils {

    public static boolean encryptFile(byte[] data, File out) {
        try {
            // The folder is created first because Files.write fails on a missing one. A file with
            // no parent gives a null here, and that exception is caught, so the method returns
            // false.
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), cipher(Cipher.ENCRYPT_MODE).doFinal(data));
            return true;
        } catch (Exception e) {
            LogUtils.print("encrypt image failed:" + out + ", " + e.getMessage());
            return false;
        }
    }

    public static boolean decryptFile(File in, File out) {
        try {
            // Reads the whole input into memory. Unlike encryptFile, it does not create the
            // output's folder.
            Files.write(out.toPath(), cipher(Cipher.DECRYPT_MODE).doFinal(Files.readAllBytes(in.toPath())));
            return true;
        } catch (Exception e) {
            LogUtils.print("decrypt image failed:" + in + ", " + e.getMessage());
            return false;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // The key is the 16-byte MD5 digest of a fixed string, so AES runs with a 128-bit key.
        // Each call derives the same key, which is why files from encryptFile decrypt here.
        byte[] key = MessageDigest.getInstance("MD5").digest("sf_fresh_image".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
