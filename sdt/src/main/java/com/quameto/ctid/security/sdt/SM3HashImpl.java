package com.quameto.ctid.security.sdt;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECFieldElement;

/**
 * Pure-Java twin of SM3HashNativeImpl.genPHash, for the SM2 message digest of GB/T 32918.
 */
public class SM3HashImpl {
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();
    private static final X9ECParameters SM2P256V1 = GMNamedCurves.getByName("sm2p256v1");

    /**
     * Returns SM3(Z || e[0..len)), where Z = SM3(ENTL || ID || a || b || xG || yG || x || y),
     * pk is the 64-byte public key x || y and ID is the default 1234567812345678.
     */
    public byte[] genPHash(byte[] pk, byte[] e, int len) {
        SM3Digest digest = new SM3Digest();
        int entl = DEFAULT_ID.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(DEFAULT_ID, 0, DEFAULT_ID.length);
        ECFieldElement[] params = {SM2P256V1.getCurve().getA(), SM2P256V1.getCurve().getB(),
                SM2P256V1.getG().getAffineXCoord(), SM2P256V1.getG().getAffineYCoord()};
        for (ECFieldElement param : params) {
            digest.update(param.getEncoded(), 0, 32);
        }
        digest.update(pk, 0, 64);
        byte[] z = new byte[32];
        digest.doFinal(z, 0);

        digest.update(z, 0, z.length);
        digest.update(e, 0, len);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }
}
