/*
 * Computes SHA-1 fingerprints of signing certificates for an activity that otherwise just runs the
 * Unity player. GetCode hashes the installed package's first signature and returns Base64, or
 * "empty" if lookup or hashing fails. execute opens an APK path as a jar, reads its manifest entry
 * fully through loadCertificates so the jar verifier can attach certificates, then hex-encodes the
 * first one with certToSHA1, returning an empty string on any failure.
 */
package honeydew.com.hdutil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class HDUtil extends UnityPlayerActivity {

	// Base64-encoded SHA1 of the app's first signing signature.
	public static String GetCode(Context context) {
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        String code = "empty";
        try {
            // Only the first signer is hashed, so additional signers never affect the result.
            Signature signature = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(signature.toByteArray());

            // Base64.DEFAULT wraps lines and ends the output with a newline, so callers comparing
            // this string must allow for that trailing character.
            code = Base64.encodeToString(md.digest(), Base64.DEFAULT);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return code;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private static String certToSHA1(Certificate cert) throws CertificateEncodingException {
		byte[] encodedCert = cert.getEncoded();
		String sha1 = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(encodedCert);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
			sha1 = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sha1;
	}
	
	// Hex SHA1 of the first certificate that signed the APK's manifest entry.
	public static String execute(String apkPath) {
		String result = "";
		// Try-with-resources closes the jar even when hashing throws, and the empty catch turns
		// every error into "".
		try (JarFile jarFile = new JarFile(apkPath)) {
			JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
			if (jarEntry == null) {
				result = "";
			} else {
				Certificate[] certificates = loadCertificates(jarFile, jarEntry);
				if (certificates == null || certificates.length == 0) {
					result = "";
				} else {
					result = certToSHA1(certificates[0]);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je) {
        if (je == null || jarFile == null) {
            return null;
        }
        InputStream inStream = null;
        try {
            inStream = jarFile.getInputStream(je);
            byte[] readBuffer = new byte[1024];
            // The entry must be read fully, otherwise the certificates won't be loaded
            while (true) {
                int bytesRead;
                try {
                    bytesRead = inStream.read(readBuffer, 0, readBuffer.length);
                } catch (SecurityException e) {
                    // A SecurityException here means the entry's contents failed verification
                    // against the signature, so no certificates are reported.
                    return null;
                }
                if (bytesRead == -1) {
                    break;
                }
            }
            inStream.close();
            // This returns null for an unsigned entry, which execute treats as no result.
            return je.getCertificates();
        } catch (IOException e) {
            System.err.println("Exception reading "+je.getName()+" in "+jarFile.getName()+" "+e);
            return null;
        }
	}
}
