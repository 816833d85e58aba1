/*
 * Gives a package's signing-certificate hash in the form that the provider's allow-list holds:
 * SHA-256 of the certificate, as upper-case hex pairs joined by ':'.
 */
package com.renvoria.sharedlogin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignatureUtils {
    public static final SignatureUtils INSTANCE = new SignatureUtils();

    /**
     * Returns null when the package, its info or its signature can't be had, so no allow-list
     * entry can match.
     */
    public String getSignatureHash(Context context, String packageId) {
        if (context == null || packageId == null) return null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageId, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return null;
            Signature signature = info.signatures[0];
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                if (hash.length() > 0) hash.append(':');
                hash.append(String.format("%02X", b));
            }
            return hash.toString();
        }
        catch (Exception e){
            System.err.println("Exception getting signature of " + packageId + ":" + e);
        }
        return null;
    }
}
