package onedrive;

/**
 * The signed-in OneDrive account: its e-mail and the access token that the storage server asks for.
 */
public class OneDriveAccount {

    private final String email;
    private final String accessToken;

    public OneDriveAccount(String email, String accessToken) {
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
