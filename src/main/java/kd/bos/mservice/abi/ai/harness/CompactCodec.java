/*
 * Produces short codes for identity values. The value's bytes are XORed with SHA-256 blocks made
 * from the signing key and a block counter, and the result is Base64 URL encoded. encode and
 * encodeAsString take text as UTF-8; encodeAsNumber takes a numeric id.
 */
package kd.bos.mservice.abi.ai.harness;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 身份标签里身份值的紧凑编码：按租户签名密钥生成的密钥流与值的字节异或，再以 URL 安全的
 * Base64（无填充）输出，同一密钥同一值结果固定，输出不含 "/" 与 ":"。
 */
final class CompactCodec {

    private CompactCodec() {
    }

    static String encode(String signingKey, String accountId) {
        if (accountId == null) {
            throw new IllegalArgumentException("accountId is required");
        }
        return encodeAsString(signingKey, accountId);
    }

    static String encodeAsString(String signingKey, String value) {
        return encodeBytes(signingKey, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * BigInteger.toByteArray gives the minimal two's-complement form, so 1 becomes one byte and
     * 255 becomes two; a null userId fails when it is unboxed.
     */
    static String encodeAsNumber(String signingKey, Long userId) {
        return encodeBytes(signingKey, BigInteger.valueOf(userId).toByteArray());
    }

    private static String encodeBytes(String signingKey, byte[] value) {
        byte[] out = new byte[value.length];
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[0];
            for (int i = 0; i < value.length; i++) {
                // Every 32 bytes a new block is made from the key followed by the block index, so
                // bytes 0 to 31 use index 0 and byte 32 starts index 1.
                if (i % 32 == 0) {
                    sha.update((signingKey == null ? "" : signingKey).getBytes(StandardCharsets.UTF_8));
                    // digest resets the MessageDigest, so the key is fed again for each block.
                    block = sha.digest(BigInteger.valueOf(i / 32).toByteArray());
                }
                out[i] = (byte) (value[i] ^ block[i % 32]);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // For example, 10 input bytes give 14 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }
}
