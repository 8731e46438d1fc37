package oauth.signing;

import java.io.Serializable;

import oauth.client.http.OAuthParams;
import oauth.client.http.OAuthRequest;

/**
 * Base oauth signer. The responsibility of a signer is to take an already prepared request and
 * modify in order to meet the OAuth standard.
 */
public interface Signer extends Serializable {

  /**
   * Modifies a request adding the OAuth fields on it
   *
   * @param url the signature value that is added as "oauth_signature"
   * @param request the request to be signed
   * @param params oauth parameters
   * @return the value written to the request (header or url)
   */
  String sign(String url, OAuthRequest request, OAuthParams params);
}
