/*
 * Generates elliptic-curve key pairs and derives a shared point from a peer's public key, all on
 * the curve of one static EccParams instance. generateKeyPair returns the public coordinates and
 * private scalar as BigIntegers. computeSharedSecret takes the peer's 48-byte x-then-y encoding
 * plus that private scalar and returns the affine coordinates of their product.
 */
package com.dorvino.crypto;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class EccUtils {
    /**
     * Built once at class load; every generateKeyPair call draws from its single generator.
     */
    private static EccParams params = EccParams.create();
    public static BigInteger[] generateKeyPair()
    {
        org.bouncycastle.crypto.generators.ECKeyPairGenerator keyPairGen = params.keyPairGenerator;
        org.bouncycastle.crypto.AsymmetricCipherKeyPair keyPair = keyPairGen.generateKeyPair();
        ECPrivateKeyParameters p = (ECPrivateKeyParameters) keyPair.getPrivate();
        ECPublicKeyParameters P = (ECPublicKeyParameters) keyPair.getPublic();
        BigInteger private_key = p.getD();
        // normalize puts the point in affine form so the affine coordinate getters return the real
        // x and y.
        ECPoint puk = P.getQ().normalize();
        AppLogger.debug("EccUtils", "公钥: " + CommonUtils.bytesToHex(puk.getEncoded(false)));
        // toByteArray uses two's complement, so a coordinate may gain a leading zero byte or drop
        // leading zeros, and these dumps vary in length.
        AppLogger.debug("EccUtils", "public key:" + CommonUtils.bytesToHex(puk.getAffineXCoord().toBigInteger().toByteArray()));
        AppLogger.debug("EccUtils", "public key:" + CommonUtils.bytesToHex(puk.getAffineYCoord().toBigInteger().toByteArray()));
        // Layout is {x, y, d}: public coordinates first, private scalar last.
        BigInteger[] result = new BigInteger[3];
        result[0] = puk.getAffineXCoord().toBigInteger();
        result[1] = puk.getAffineYCoord().toBigInteger();
        result[2] = private_key;
        return result;
    }

    public static BigInteger[] computeSharedSecret(byte[] peerPublicKey,BigInteger priKey)
    {
        // Needs at least 48 bytes: bytes 0–23 are x and 24–47 are y, big-endian. Fewer throws
        // BufferUnderflowException; extra bytes are ignored.
        byte[] gx = new byte[24];
        byte[] gy = new byte[24];
        ByteBuffer buffer = ByteBuffer.wrap(peerPublicKey);
        buffer.get(gx,0,24);
        buffer.get(gy,0,24);

        AppLogger.debug("EccUtils", "peer public x:" + CommonUtils.bytesToHex(gx));
        AppLogger.debug("EccUtils", "peer public y:" + CommonUtils.bytesToHex(gy));

        // Signum 1 reads the bytes as unsigned, so a set top bit doesn't yield a negative
        // coordinate.
        BigInteger gxI = new BigInteger(1,gx);
        BigInteger gyI = new BigInteger(1,gy);

        ECCurve curve = params.curve;
        // validatePoint throws IllegalArgumentException for a point not on the curve, so bad input
        // fails before multiplication.
        ECPoint point = curve.validatePoint(gxI, gyI);

        // Multiplies the peer point by priKey, then normalizes to read affine x and y, returned as
        // {x, y}.
        ECPoint sharedpoint = curve.getMultiplier().multiply(point, priKey).normalize();

        BigInteger[] result = new BigInteger[2];
        result[0] = sharedpoint.getAffineXCoord().toBigInteger();
        result[1] = sharedpoint.getAffineYCoord().toBigInteger();
        return result;
    }
}
