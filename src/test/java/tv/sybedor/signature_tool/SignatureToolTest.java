/*
 * SignatureTool's command line is run in-process, and its printed verdicts are checked: a file
 * signed with the private key verifies against the public key, and stops verifying after a
 * one-character change.
 */
package tv.sybedor.signature_tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * System.out is swapped for a buffer while main runs and restored in finally even if main
     * throws; the trimmed output is returned.
     */
    private String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            SignatureTool.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    public void signedFileVerifiesUntilChanged() throws IOException {
        File data = folder.newFile("list.json");
        Files.write(data.toPath(), "[]".getBytes());
        String signature = data.getPath() + ".sig";
        String publicKey = "src/main/assets/mtstv_public.der";
        assertEquals("Create signature: ok", run("sign", data.getPath(), "stubs/keys/mtstv_private.pk8", signature));
        assertEquals("Verify signature: valid", run("verify", data.getPath(), publicKey, signature));

        // Adding one space changes the signed bytes, so the old signature has to fail.
        Files.write(data.toPath(), "[ ]".getBytes());
        assertEquals("Verify signature: not valid", run("verify", data.getPath(), publicKey, signature));
    }
}
