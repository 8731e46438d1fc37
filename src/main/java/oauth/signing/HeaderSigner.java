/*
 * Builds an "OAuth " Authorization header. The realm element comes first when present, then every
 * parameter of params.copy() with oauth_signature set to the given value. Each is formatted by
 * getHeaderElement and separated by ", ". The header is set on the request and also returned.
 */
package oauth.signing;

import java.util.Iterator;

import oauth.client.OAuthUtils;
import oauth.client.http.OAuthParams;
import oauth.client.http.OAuthRequest;

/**
 * Sign an {@link OAuthRequest} using the OAuth Authorization Header method.
 */
public class HeaderSigner implements Signer {

  @Override
  public String sign(String url, OAuthRequest request, OAuthParams params) {
    StringBuilder builder = new StringBuilder();
    builder.append("OAuth ");

    if (params.containsKey("realm"))
      builder.append(params.getHeaderElement("realm")).append(", ");

    OAuthParams signedParams = params.copy();
    signedParams.putParameter("oauth_signature", url, true);

    for (Iterator<String> iter = signedParams.keySet().iterator(); iter.hasNext(); )
    {
      String key = iter.next();
      String value = signedParams.getHeaderElement(key);
      builder.append(value);
      // The separator goes only between elements, so the header never ends with a comma.
      if (iter.hasNext())
        builder.append(", ");
    }

    String authHeader = builder.toString();
    OAuthUtils.debug("Auth Header", authHeader);
    request.setHeader("Authorization", authHeader);
    return authHeader;
  }
}
