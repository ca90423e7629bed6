package signin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * STAND-IN for the third-party providers' sign-in SDKs (Google, Facebook, Line ...), for tests and
 * local runs only; no provider is asked. A sign-in to a channel answers the provider's identity of
 * the device's user, computed from the channel and the user, and a fresh token computed from that
 * identity and a random nonce. The SDK's server (stand-in) checks a token with verify, as a server
 * asks the provider.
 */
public class ThirdPartySignIn {
    private static final SecureRandom random = new SecureRandom();

    public static class Credential {
        public final String identity;
        public final String token;

        public Credential(String identity, String token) {
            this.identity = identity;
            this.token = token;
        }
    }

    public static Credential signIn(int channel, String user) {
        String identity = channel + "-" + hash(channel + ":" + user).substring(0, 16);
        String nonce = Long.toHexString(random.nextLong());
        return new Credential(identity, nonce + "." + hash(identity + ":" + nonce));
    }

    // Whether the token is one a sign-in to the channel gave for the identity.
    public static boolean verify(int channel, String identity, String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        return identity != null && identity.startsWith(channel + "-") && dot > 0
                && token.substring(dot + 1).equals(hash(identity + ":" + token.substring(0, dot)));
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
