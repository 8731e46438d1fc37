/*
 * Signs a request by putting the OAuth parameters, with oauth_signature set to the given value,
 * into the request URL's query string. It then stores that URL on the request and returns it.
 */
package oauth.signing;

import java.util.Iterator;

import oauth.client.OAuthUtils;
import oauth.client.http.OAuthParams;
import oauth.client.http.OAuthRequest;

/**
 * Sign an {@link OAuthRequest} using [GET]-Parameter based OAuth.
 */
public class UrlSigner implements Signer 
{
  @Override
  public String sign(String url, OAuthRequest request, OAuthParams params) 
  {
    OAuthParams signedParams = params.copy();
    signedParams.putParameter("oauth_signature", url, true);

    Iterator<String> iter = signedParams.keySet().iterator();
    String key = iter.next();
    // The first pair goes through appendQueryParameter on the current URL; every later pair is
    // joined with "&".
    StringBuilder builder = new StringBuilder(OAuthUtils.appendQueryParameter(request.getRequestUrl(), signedParams.toQueryString(key)));

    while (iter.hasNext()) {
      key = iter.next();
      builder.append("&").append(signedParams.toQueryString(key));
    }

    String newUrl = builder.toString();
    request.setRequestUrl(newUrl);
    return newUrl;
  }
}
