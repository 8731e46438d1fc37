package oauth.signing;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import oauth.client.OAuthUtils;
import oauth.client.exception.OAuthSigningException;
import oauth.client.http.OAuthParams;
import oauth.client.http.OAuthRequest;

/**
 * Builds the signature base string of a request.
 */
public class SignatureBaseBuilder 
{  
	private OAuthRequest request;
	private OAuthParams	params;

	public SignatureBaseBuilder(OAuthRequest request, OAuthParams params) 
	{
		this.request = request;		
		this.params	=	params;
	}

	/**
	 * Joins the request method, the encoded normalized url and the encoded normalized parameters with "&".
	 * 
	 * @throws OAuthSigningException if there's a problem building the base string
	 */
	public String buildBaseString() throws OAuthSigningException{

		// Any failure is wrapped as OAuthSigningException, including a null scheme or authority
		// from a relative URL.
		try 
		{						
			String urlString = normalizeUrl();
			String paramString = normalizeParams();

			// The url and param strings are percent-encoded again, so their own '&' and '=' cannot
			// clash with the two joining '&'. The method is used as given.
			return request.getMethod() + '&' + OAuthUtils.percentEncode(urlString) + '&' + OAuthUtils.percentEncode(paramString);

		} 
		catch (Exception e) 
		{
			throw new OAuthSigningException(e);
		}
	}

	public String normalizeUrl() throws URISyntaxException{

        URI	uri = new URI(request.getRequestUrl());

        // getScheme and getAuthority return null for a relative URL, which throws here.
        String scheme = uri.getScheme().toLowerCase();
        String authority = uri.getAuthority().toLowerCase();
        boolean dropPort = (scheme.equals("http") && uri.getPort() == 80) || (scheme.equals("https") && uri.getPort() == 443);

        if (dropPort) {
            // find the last : in the authority
            int index = authority.lastIndexOf(":");
            if (index >= 0) {
                authority = authority.substring(0, index);
            }
        }

        // The raw path keeps percent-escapes as sent, and an empty path becomes "/".
        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/"; //$NON-NLS-1$
        }
        // we know that there is no query and no fragment here.

		return  scheme + "://" + authority + path;		
	}        


	/**
	 * Joins the name=value pairs of all parameters except "oauth_signature" and "realm" with "&".
	 */
	public String normalizeParams() throws IOException
	{
		// Null params give an empty parameter string.
		if(params == null){
			return "";
		}
		StringBuilder buf = new StringBuilder();
		
		// Encode each parameter name and value; the counter counts the pairs written
		int counter = 0;
		// Pairs follow keySet iteration order, and no sorting is done here.
		for(String key : params.keySet())
		{
			if(!"oauth_signature".equals(key)
					&& !"realm".equals(key))
			{
				if (counter > 0) {
					 buf.append('&');
				}
				buf.append(params.toQueryPair(key, false));
				counter++;
			}
		}
		return buf.toString();
	}	
}
