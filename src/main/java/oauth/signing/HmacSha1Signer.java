/*
 * Signs a request with HMAC-SHA1 over the base string that SignatureBaseBuilder builds from the
 * request and params. The key is the percent-encoded consumer key and consumer secret joined with
 * "&", and the method returns the Base64 text of the MAC. Security and encoding failures are
 * rethrown as OAuthSigningException.
 */
package oauth.signing;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oauth.client.OAuthUtils;
import oauth.client.exception.OAuthSigningException;
import oauth.client.http.OAuthParams;
import oauth.client.http.OAuthRequest;

/**
 * Sign an {@link OAuthRequest} using HMAC-SHA1 and the consumer key and secret.
 */
public class HmacSha1Signer extends BaseSigner {

  @Override
  public String sign(OAuthRequest request, OAuthParams params) throws OAuthSigningException {

    try {
      String keyString = OAuthUtils.percentEncode(getConsumerKey()) + '&' + OAuthUtils.percentEncode(getConsumerSecret());
      byte[] keyBytes = keyString.getBytes("UTF-8");

      SecretKeySpec key = new SecretKeySpec(keyBytes, "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(key);
      
      SignatureBaseBuilder	signatureBaseBuilder	=	new SignatureBaseBuilder(request, params);            
      String		baseString	=	signatureBaseBuilder.buildBaseString();   
      
      
      OAuthUtils.debug("SBS", baseString);
      // finalize the mac calculation over the base string
      byte[] sig = mac.doFinal(baseString.getBytes("UTF-8"));

      // encode the hmac value
      String signature = encode(sig).trim();

      // encode uses Apache Commons Codec's Base64, and trim removes any whitespace around its
      // output.
      return signature;

    } catch (GeneralSecurityException e) {
      throw new OAuthSigningException(e);
    } catch (UnsupportedEncodingException e) {
      throw new OAuthSigningException(e);
    }
  }

	@Override
	public String getName()
	{
		// The OAuth signature method name for this signer.
		return "HMAC-SHA1";
	}
}
