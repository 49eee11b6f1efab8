package com.dorvino.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.a.a.b.c;
import org.a.b.a.d;
import org.a.b.a.e;
import org.a.b.a.g;

public class EccParams {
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

    public final  e gxElement = new e.a_2(prime,gxx);
    public final  e gyElement = new e.a_2(prime,gyy);
    public final  d curve = new d.b_2(prime,curveA,curveB);
    public final  g domain = new g.b_2(curve,gxElement,gyElement);

    public static EccParams create()
    {
        return new EccParams();
    }

    public final  org.a.a.b.b_2 keyPairParams = new org.a.a.b.b_2(curve, domain, n);
    public final org.a.a.a.a_2 keyPairGenerator;

    public EccParams()
    {
        c p_rndParams = new c(keyPairParams, new SecureRandom());
        keyPairGenerator = new org.a.a.a.a_2();
        keyPairGenerator.a(p_rndParams);
    }
}
