/*
 * Tests HDUtil's two signature helpers. GetCode gives a Base64 SHA1 of the first signature of the
 * context's package, and execute reads the signer of an APK file given by its path. The cases are
 * a set signature, an unknown package, a signed file, and files without a signed manifest.
 */
package honeydew.com.hdutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HDUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getCodeHashesTheFirstSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] first = {1, 2, 3, 4};
        // The internal package info is mutable, so setting two signatures here changes what the
        // package manager reports for this package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(first), new Signature(new byte[]{9})};
        // Only the first signature is hashed. GetCode is expected to end with a newline, which
        // java.util.Base64 does not add, so the test appends one.
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(first));
        assertEquals(sha1 + "\n", HDUtil.GetCode(app));
    }

    @Test
    public void getCodeIsEmptyForAnUnknownPackage() {
        // The overridden package name is not installed, so the lookup fails, and GetCode is
        // expected to return the word "empty".
        ContextWrapper unknown = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.not.installed";
            }
        };
        assertEquals("empty", HDUtil.GetCode(unknown));
    }

    @Test
    public void executeHashesTheManifestSigner() {
        // keytool -printcert -jarfile src/test/resources/signed.apk gives this SHA1.
        assertEquals("4e3783c3192ef85c325e5484c5bcfd52cd69bb58",
                HDUtil.execute("src/test/resources/signed.apk"));
    }

    /**
     * Writes a jar with one entry of a single byte and no signature files.
     */
    private File unsignedJar(String entry) throws Exception {
        File file = folder.newFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new JarEntry(entry));
            out.write('x');
        }
        return file;
    }

    @Test
    public void executeIsBlankWithoutASignedManifest() throws Exception {
        // A missing file, a jar without a manifest and a jar with an unsigned manifest all give
        // "", unlike GetCode, which gives "empty" when it fails.
        assertEquals("", HDUtil.execute(new File(folder.getRoot(), "missing.apk").getPath()));
        assertEquals("", HDUtil.execute(unsignedJar("classes.dex").getPath()));
        assertEquals("", HDUtil.execute(unsignedJar("AndroidManifest.xml").getPath()));
    }
}
