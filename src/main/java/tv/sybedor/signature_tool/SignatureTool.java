/*
 * Command-line front end that takes a mode followed by three file paths, dispatches to signing or
 * verification, and prints a label followed by a one-word outcome.
 */
package tv.sybedor.signature_tool;

import java.security.NoSuchProviderException;

public class SignatureTool {
    public static void main(String[] args) {
        if (args.length != 4) {
            System.out.println("Usage: sign data_file private_key signature_file");
            System.out.println("Usage: verify data_file public_key signature_file");
        } else {
            String mode = args[0];
            // A mode other than sign or verify matches no case, so nothing is printed.
            switch (mode) {
                case "sign":
                    System.out.print("Create signature: ");
                    SignatureCreator creator = new SignatureCreator();
                    boolean signOk = creator.createSignature(args[1], args[2], args[3]);
                    System.out.println(signOk ? "ok" : "error");
                    break;
                case "verify":
                    System.out.print("Verify signature: ");
                    // A null logger keeps the checker silent, so only the label and outcome reach
                    // the console; a missing provider is printed and counted as not valid.
                    SignatureChecker checker = new SignatureChecker(null);
                    boolean verifyOk;
                    try {
                        verifyOk = checker.verifySignature(args[1], args[2], args[3]);
                    } catch (NoSuchProviderException e) {
                        System.out.println("verify error: " + e);
                        verifyOk = false;
                    }
                    System.out.println(verifyOk ? "valid" : "not valid");
                    break;
            }
        }
    }
}
