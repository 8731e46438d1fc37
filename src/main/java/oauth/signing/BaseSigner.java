package oauth.signing;

import java.io.Serializable;

import oauth.client.exception.OAuthSigningException;
import oauth.client.http.OAuthParams;
import oauth.client.http.OAuthRequest;

/**
 * Holds the consumer key and secret shared by signing methods. Subclasses compute the signature
 * and report the method name.
 */
public abstract class BaseSigner implements Serializable
{
	private String consumerKey;
	private String consumerSecret;
	
	private transient org.apache.commons.codec.binary.Base64	encoder = new org.apache.commons.codec.binary.Base64();
	
	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	/**
	 * Set the consumer key
	 * @param consumerKey the consumer key
	 */
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	/**
	 * Set the consumer secret
	 * @param consumerSecret the consumer secret
	 */
	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	/**
	 * Turns raw signature bytes into text through the encoder, then decodes them with the platform
	 * default charset.
	 */
	protected String encode(byte [] data){
		if (encoder == null) {
			encoder = new org.apache.commons.codec.binary.Base64();
		}
		return new String(encoder.encode(data));
	}

	/**
	 * Template method. Extracts a base string from a request and signs it with the concrete implementation.
	 * @param request the request to be signed
	 * @param params the oauth params 
	 * @return the encoded signature
	 * @throws OAuthSigningException if the signature cannot be computed
	 */
	public abstract String sign(OAuthRequest request, OAuthParams params) throws OAuthSigningException;


	/**
	 * The name of the signature method, for example "HMAC-SHA1" in HmacSha1Signer.
	 */
	public abstract String getName();

}
