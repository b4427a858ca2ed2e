package com.telmera.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks that the app is signed with the expected certificate: the MD5 of its signing
 * certificate against the hex digest in R.string.app_signature_md5.
 */
public class Security {

    /** The signing certificate of the package. */
    public static byte[] getKeystoreHash(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        return signers[0].toByteArray();
    }

    public static byte[] digestMD5(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** True only when the digest equals the expected one; no expected digest matches nothing. */
    public static boolean checkSignature(Context context, byte[] md5) {
        String expected = context.getString(R.string.app_signature_md5).replace(":", "").trim();
        if (expected.isEmpty() || expected.length() != md5.length * 2) return false;
        byte[] expectedBytes = new byte[md5.length];
        for (int i = 0; i < expectedBytes.length; i++) {
            expectedBytes[i] = (byte) Integer.parseInt(expected.substring(2 * i, 2 * i + 2), 16);
        }
        return MessageDigest.isEqual(md5, expectedBytes);
    }
}
