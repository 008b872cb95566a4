package portal.domain.accesskey;

import portal.domain.CreateEntityResponse;

/**
 * The answer to an access key create: its id and the secret, which is shown only here.
 */
public class CreateAccessKeyResponse extends CreateEntityResponse<Integer> {

    private final String secret;

    public CreateAccessKeyResponse(AccessKey accessKey) {
        super(accessKey);
        // Copied at construction from the saved entity, whose secret is hidden from JSON.
        this.secret = accessKey.getSecret();
    }

    public String getSecret() {
        return secret;
    }
}
