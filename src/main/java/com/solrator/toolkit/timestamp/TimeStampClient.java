package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TSTInfo;
import com.solrator.toolkit.asn1.tsp.TimeStampReq;
import com.solrator.toolkit.asn1.tsp.TimeStampResp;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.util.net.HttpConnection;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

/**
 * Requests time-stamp tokens from a Time-Stamp Authority over HTTP (RFC 3161, 3.4): the request
 * carries the hash of the data, a random nonce and asks for the TSA certificate; the answer is
 * accepted only if it grants a token over that hash and nonce.
 */
public class TimeStampClient {

	/** The hash algorithm used when none is given: SHA-256. */
	public static final AlgorithmID DEFAULT_HASH_ALGORITHM = AlgorithmID.sha256;

	private URL tsaUrl;
	private AlgorithmID hashAlgorithm;

	/**
	 * Creates a client of the TSA at the given HTTP URL that hashes with SHA-256.
	 */
	public TimeStampClient(URL tsaUrl) {
		this(tsaUrl, DEFAULT_HASH_ALGORITHM);
	}

	public TimeStampClient(URL tsaUrl, AlgorithmID hashAlgorithm) {
		if (tsaUrl == null)
			throw new IllegalArgumentException("'tsaUrl' cannot be null");
		if (hashAlgorithm == null)
			throw new IllegalArgumentException("'hashAlgorithm' cannot be null");
		this.tsaUrl = tsaUrl;
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Returns the algorithm that hashes the data to be time-stamped.
	 */
	public AlgorithmID getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Asks the TSA for a token over the given data.
	 *
	 * @exception TimeStampException if the TSA cannot be reached, refuses the request, or answers
	 *                with a token that does not cover the data or lacks the nonce
	 */
	public TimeStampToken requestTimeStampToken(byte[] data) throws TimeStampException {
		if (data == null)
			throw new IllegalArgumentException("'data' cannot be null");
		MessageImprint imprint = new MessageImprint(hashAlgorithm);
		// The imprint is kept so it can be compared with the one in the returned token.
		imprint.calculateHashedMessage(data);
		// A new random nonce is made for each request, from 0 to 2^64 - 1. The token has to echo
		// it, which ties the answer to this request.
		BigInteger nonce = new BigInteger(64, new SecureRandom());
		TimeStampReq request = new TimeStampReq(imprint);
		request.setNonce(nonce);
		// Asks the TSA to include its certificate in the token.
		request.setCertReq(Boolean.TRUE);

		byte[] answer;
		try {
			HttpURLConnection connection = (HttpURLConnection) tsaUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			connection.setRequestProperty("Accept", "application/timestamp-reply");
			// Encoding happens inside the try, so a CodingException here is reported as an
			// encoding failure, not as a network one.
			answer = new HttpConnection().post(connection, DerCoder.encode(request.toASN1Object()));
		} catch (IOException e) {
			throw new TimeStampException("The Time-Stamp Authority at " + tsaUrl + " cannot be reached", e);
		} catch (CodingException e) {
			throw new TimeStampException("The time-stamp request cannot be encoded", e);
		}

		TimeStampResp response;
		try {
			response = new TimeStampResp(DerCoder.decode(answer));
		} catch (CodingException e) {
			throw new TimeStampException("The answer of the Time-Stamp Authority cannot be parsed", e);
		}
		int status = response.getStatus().getStatus();
		// Only granted and grantedWithMods carry a token. Every other status is reported with the
		// TSA's message.
		if (status != PKIStatusInfo.PKIStatus.granted && status != PKIStatusInfo.PKIStatus.grantedWithMods)
			throw new TimeStampException("The Time-Stamp Authority refused the request: " + response.getStatus().toMessageString());

		TimeStampToken token = response.getTimeStampToken();
		// A granted status alone is not enough; without a token there is nothing to return.
		if (token == null)
			throw new TimeStampException("The Time-Stamp Authority granted the request but sent no token");
		TSTInfo info = token.getTstInfo();
		// This compares the token's imprint with the one sent, so a token over other data is
		// refused.
		if (!imprint.equals(info.getMessageImprint()))
			throw new TimeStampException("The time-stamp token does not cover the data sent");
		// If the TSA left the nonce out, getNonce() gives null, equals returns false, and the
		// token is refused.
		if (!nonce.equals(info.getNonce()))
			throw new TimeStampException("The time-stamp token does not carry the nonce of the request");
		return token;
	}
}
