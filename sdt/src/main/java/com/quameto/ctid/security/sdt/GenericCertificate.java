/*
 * Public fields pairing an X509Certificate with string fields for subject, serial, issuer and
 * times.
 */
package com.quameto.ctid.security.sdt;

import java.security.cert.X509Certificate;

public class GenericCertificate {
	public String subject;
	public String ser_number;
	public String issuer_subject;
	public String start_time;
	public String end_time;
	public X509Certificate cert;
}
