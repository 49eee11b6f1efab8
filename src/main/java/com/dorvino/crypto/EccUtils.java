package com.dorvino.crypto;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.a.a.b.e;
import org.a.a.b.f;
import org.a.b.a.d;
import org.a.b.a.g;

public class EccUtils {
    private static EccParams params = EccParams.create();
    public static BigInteger[] generateKeyPair()
    {
        org.a.a.a.a_2 keyPairGen = params.keyPairGenerator;
        org.a.a.a_2 keyPair = keyPairGen.a();
        e p =(e) keyPair.b();
        f P=(f) keyPair.a();
        BigInteger private_key = p.a();
        g puk = P.a();
        AppLogger.debug("EccUtils", "公钥: " + CommonUtils.bytesToHex(puk.r()));
        AppLogger.debug("EccUtils", "public key:" + CommonUtils.bytesToHex(puk.e().a().toByteArray()));
        AppLogger.debug("EccUtils", "public key:" + CommonUtils.bytesToHex(puk.f().a().toByteArray()));
        BigInteger[] result = new BigInteger[3];
        result[0] = puk.e().a();
        result[1] = puk.f().a();
        result[2] = private_key;
        return result;
    }

    public static BigInteger[] computeSharedSecret(byte[] peerPublicKey,BigInteger priKey)
    {
        byte[] gx = new byte[24];
        byte[] gy = new byte[24];
        ByteBuffer buffer = ByteBuffer.wrap(peerPublicKey);
        buffer.get(gx,0,24);
        buffer.get(gy,0,24);

        AppLogger.debug("EccUtils", "peer public x:" + CommonUtils.bytesToHex(gx));
        AppLogger.debug("EccUtils", "peer public y:" + CommonUtils.bytesToHex(gy));

        BigInteger gxI = new BigInteger(1,gx);
        BigInteger gyI = new BigInteger(1,gy);

        d curve = params.curve;
        g point = curve.a(gxI,gyI);

        g sharedpoint =curve.j().a(point,priKey);

        BigInteger[] result = new BigInteger[2];
        result[0] = sharedpoint.e().a();
        result[1] = sharedpoint.f().a();
        return result;
    }
}
