/*
 * Signs the inherited data with the inherited certificate and password through KSSign.koscomSign.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.SecureData;

class KoscomSigner extends DigitalSigner
{
	public KoscomSigner()
	{
		super();
	}


	KoscomSigner(KSCertificate certificate, byte[] data, SecureData password)
	{
		super(certificate, data, password);
	}


	@Override
	public byte[] sign() {
		try {
			// After a successful signature the password is cleared. A KSException is rethrown as
			// the unchecked KoscomFingerprintAuthException with the same error code.
			byte[] result = KSSign.koscomSign(certificate, data, password);
			password.clear();
			return result;
		} catch (KSException e) {
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("koscomSign 생성 중 발생한 에러입니다 : " + e.errorCode, e.errorCode);
		}
	}
}
