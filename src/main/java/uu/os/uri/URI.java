package uu.os.uri;

/**
 * Identifier of an artifact, such as a role or a territory, kept as its text.
 */
public class URI {

    private final String uri;

    protected URI(String uri) {

        this.uri = uri;
    }

    public static URI create(String uri) {

        return new URI(uri);
    }

    @Override
    public String toString() {

        return uri;
    }

    @Override
    public boolean equals(Object other) {

        return other instanceof URI && uri.equals(other.toString());
    }

    @Override
    public int hashCode() {

        return uri.hashCode();
    }
}
