package utility;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.NonNull;

public class UriUtils {
    /**
     * Appends a segment to the uri's path with exactly one '/' between them; a trailing '/' of the
     * segment is kept.
     */
    @NonNull
    public static URI extendPath(@NonNull URI uri, @NonNull String segment) throws URISyntaxException {
        // Opaque URIs, such as mailto:x, have no path and give null here.
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Example: path "/api/" and segment "/x/" give "/api/x/"; an empty path and "x" give "/x".
        String extendedPath = path.replaceAll("/+$", "") + "/" + segment.replaceAll("^/+", "");

        return replaceInUri(uri, null, null, extendedPath, null, null);
    }

    /**
     * Each part that isn't null replaces the uri's own. Parts are taken as they are written in a
     * uri (raw, already encoded), so a character that is illegal there fails with
     * URISyntaxException.
     */
    @NonNull
    public static URI replaceInUri(@NonNull URI uri, String scheme, String authority, String path, String query, String fragment) throws URISyntaxException {
        // Raw getters keep escapes such as %20 as written, so the URI is rebuilt without decoding
        // them.
        scheme = scheme == null ? uri.getScheme() : scheme;
        authority = authority == null ? uri.getRawAuthority() : authority;
        path = path == null ? uri.getRawPath() : path;
        query = query == null ? uri.getRawQuery() : query;
        fragment = fragment == null ? uri.getRawFragment() : fragment;

        StringBuilder result = new StringBuilder();
        if (scheme != null) {
            result.append(scheme).append(':');
        }
        if (authority != null) {
            // "//" is written only with an authority, so a URI without one stays scheme:path.
            result.append("//").append(authority);
        }
        if (path != null) {
            result.append(path);
        }
        if (query != null) {
            result.append('?').append(query);
        }
        if (fragment != null) {
            result.append('#').append(fragment);
        }

        // Throws URISyntaxException where the joined parts don't form a valid URI.
        return new URI(result.toString());
    }
}
