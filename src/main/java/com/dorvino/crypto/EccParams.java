/*
 * Holds elliptic-curve domain parameters parsed from hex strings and a Bouncy Castle key-pair
 * generator built on them. Field initializers run in declaration order, so the prime,
 * coefficients, order and base coordinates are parsed before the curve, base point and domain
 * parameters that use them. The constructor body runs after all initializers and seeds the
 * generator with a new SecureRandom, so each instance has its own generator.
 */
package com.dorvino.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class EccParams {
    /**
     * Read in order as prime, coefficient a, coefficient b, group order n, base x and base y, each
     * parsed as base-16.
     */
    public static String[] curveParamHex = {
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF",
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC",
            "64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1",
            "FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831",
            "188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012",
            "07192B95FFC8DA78631011ED6B24CDD573F977A11E794811"
    };
    public final BigInteger prime = new BigInteger(curveParamHex[0],16);
    public final BigInteger curveA = new BigInteger(curveParamHex[1],16);
    public final BigInteger curveB = new BigInteger(curveParamHex[2],16);
    public final BigInteger n = new BigInteger(curveParamHex[3],16);
    public final BigInteger gxx = new BigInteger(curveParamHex[4],16);
    public final BigInteger gyy = new BigInteger(curveParamHex[5],16);

    public final ECCurve curve = new ECCurve.Fp(prime, curveA, curveB);
    public final ECFieldElement gxElement = curve.fromBigInteger(gxx); public final ECFieldElement gyElement = curve.fromBigInteger(gyy);
    // (curve declared above)
    public final ECPoint domain = curve.createPoint(gxx, gyy);

    public static EccParams create()
    {
        return new EccParams();
    }

    /**
     * This initializer also runs before the constructor body despite its position, so
     * keyPairParams is ready when the constructor wraps it for the generator.
     */
    public final  org.bouncycastle.crypto.params.ECDomainParameters keyPairParams = new org.bouncycastle.crypto.params.ECDomainParameters(curve, domain, n);
    public final org.bouncycastle.crypto.generators.ECKeyPairGenerator keyPairGenerator;

    public EccParams()
    {
        ECKeyGenerationParameters p_rndParams = new ECKeyGenerationParameters(keyPairParams, new SecureRandom());
        keyPairGenerator = new org.bouncycastle.crypto.generators.ECKeyPairGenerator();
        keyPairGenerator.init(p_rndParams);
    }
}
