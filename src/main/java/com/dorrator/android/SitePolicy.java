/*
 * Validates the configured site URI once, as BASE, and judges other URLs against it. sameOrigin
 * checks scheme, host, effective port and path prefix; relativePath strips the base path;
 * webNavigation, appLink and referralLink add page allow-lists on top of that. Separate predicates
 * screen page resources, external links, shop slugs and image paths. BASE is built in the static
 * initializer, so a rejected SITE_URL makes class initialization fail before any method runs.
 */
package com.dorrator.android;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

final class SitePolicy {
    static final URI BASE = validatedBase(BuildConfig.SITE_URL, BuildConfig.DEBUG);

    static URI validatedBase(String value, boolean debug) {
        final URI uri = URI.create(value);
        String host = uri.getHost();
        boolean production = "shop-portal.example".equals(host) && "https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443);
        boolean localDebug = debug && privateHost(host) && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
        if (!(production || localDebug) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !uri.getPath().endsWith("/") || uri.getPath().contains("..") || uri.getRawPath().contains("%")) {
            throw new IllegalArgumentException("Origine Uplink refusée");
        }
        return uri;
    }

    static boolean privateHost(String host) {
        if (host == null) return false;
        if (host.equals("localhost") || host.equals("127.0.0.1")) return true;
        String[] parts = host.split("\\.");
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                // The 1–3 digit pattern keeps parseInt from overflowing, so only the >255 check
                // can reject a value such as "300".
                if (!parts[i].matches("[0-9]{1,3}")) return false;
                octets[i] = Integer.parseInt(parts[i]);
                if (octets[i] > 255) return false;
            } catch (NumberFormatException error) {
                return false;
            }
        }
        return octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
    }

    /**
     * Throws when the resolved result leaves the origin, as a scheme-relative "//other.host/"
     * would.
     */
    static String url(String path) {
        URI resolved = BASE.resolve(path);
        if (!sameOrigin(resolved.toString())) throw new IllegalArgumentException("Lien refusé");
        return resolved.toString();
    }

    /**
     * A relative string has no scheme and fails here. The prefix test uses the normalized path, so
     * "/../x" cannot climb above BASE, while percent escapes and backslashes are refused outright.
     */
    static boolean sameOrigin(String value) {
        try {
            if (value == null) return false;
            final URI uri = new URI(value);
            return BASE.getScheme().equals(uri.getScheme())
                && BASE.getHost().equals(uri.getHost())
                && effectivePort(BASE) == effectivePort(uri)
                && uri.getRawUserInfo() == null
                && uri.getPath() != null
                && uri.normalize().getPath().startsWith(BASE.getPath())
                && !uri.getRawPath().contains("%")
                && !uri.getPath().contains("\\");
        } catch (URISyntaxException | IllegalArgumentException error) {
            return false;
        }
    }

    static int effectivePort(URI uri) {
        // A missing port counts as 443 for https and as 80 for any other scheme.
        return uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
    }

    static String relativePath(String value) {
        // An empty result means either "off-origin" or "the base page itself", so callers check
        // sameOrigin first.
        if (!sameOrigin(value)) return "";
        return URI.create(value).getPath().substring(BASE.getPath().length());
    }

    /** Normalise une URL same-origin en chemin relatif. */
    static String relativeUrl(String value) {
        if (!webNavigation(value)) throw new IllegalArgumentException("Lien refusé");
        final URI uri = URI.create(value);
        // Keeps the raw, still-encoded query and fragment.
        return relativePath(value)
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
            + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    static boolean webNavigation(String value) {
        if (!sameOrigin(value)) return false;
        final String path = relativePath(value);
        return path.isEmpty() || path.equals("inscription") || path.equals("boutique-partenaire")
            || path.matches("(index|connexion_compte|inscription|verifier_email|mot_de_passe_oublie|reinitialiser_mot_de_passe|dashboard|panier|academie|boutique|parametres|confidentialite|mobile_panier|deconnexion|partenaire_boutique)\\.php");
    }

    static String appLink(String value) {
        // Returns null unless BASE is exactly the production root; otherwise it returns the input
        // unchanged for a smaller set of pages.
        if (!"https".equals(BASE.getScheme()) || !"shop-portal.example".equals(BASE.getHost()) || !"/".equals(BASE.getPath()) || !webNavigation(value)) return null;
        String path = relativePath(value);
        return path.isEmpty() || path.equals("inscription") || path.equals("boutique-partenaire") || path.matches("(index|inscription|academie|boutique|panier|partenaire_boutique)\\.php") ? value : null;
    }

    /** Canonical referral link for the given account only. */
    static String referralLink(String value, int account) {
        // For account 42, ".../inscription.php?parrain=42" decodes to "42" and yields BASE plus
        // "inscription?parrain=42". The value "042" fails because the check compares strings, not
        // numbers.
        if (account < 1 || value == null || value.length() > 2048 || !webNavigation(value)) return null;
        String path = relativePath(value);
        if (!path.equals("inscription.php") && !path.equals("inscription")) return null;
        URI uri = URI.create(value);
        if (uri.getRawFragment() != null) return null;
        String query = uri.getRawQuery();
        // Only a single parrain pair is accepted.
        if (query == null || !query.startsWith("parrain=") || query.indexOf('&') >= 0) return null;
        try {
            String referrer = URLDecoder.decode(query.substring("parrain=".length()), "UTF-8");
            return String.valueOf(account).equals(referrer) ? url("inscription?parrain=" + account) : null;
        } catch (IllegalArgumentException | UnsupportedEncodingException error) {
            return null;
        }
    }

    static boolean shopSlug(String value) {
        // Requires 1 to 64 code points that are not all whitespace, and no ISO control characters.
        if (value == null || value.trim().isEmpty() || value.codePointCount(0, value.length()) > 64) return false;
        for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return false;
        return true;
    }

    /** Ressources autorisées pour le HTML du site. */
    static boolean resourceAllowed(String value) {
        if (sameOrigin(value)) return true;
        // Inline SVG data URLs are accepted up to 16384 characters without parsing.
        if (value != null && value.startsWith("data:image/svg+xml,") && value.length() <= 16384) return true;
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || effectivePort(uri) != 443 || uri.getRawFragment() != null) return false;
            // Google Fonts stylesheets are allowed only at /css or /css2.
            if ("fonts.googleapis.com".equals(uri.getHost())) return "/css2".equals(uri.getPath()) || "/css".equals(uri.getPath());
            // Font files must sit under /s/ and end in woff, woff2 or ttf.
            return "fonts.gstatic.com".equals(uri.getHost()) && uri.getPath().startsWith("/s/") && uri.getPath().matches("/s/[a-zA-Z0-9_./-]+\\.(woff2?|ttf)");
        } catch (URISyntaxException | IllegalArgumentException error) {
            return false;
        }
    }

    /** Liens explicitement externes, sans scripts ni schémas arbitraires. */
    static boolean externalNavigation(String value) {
        // Carriage returns and line feeds are refused before parsing.
        if (value == null || value.length() > 16384 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) return false;
        try {
            final URI uri = new URI(value);
            final String scheme = uri.getScheme();
            if ("https".equals(scheme)) {
                // Tout hôte HTTPS externe sur le port par défaut, sans identifiants dans l'URL.
                return uri.getHost() != null && uri.getRawUserInfo() == null && effectivePort(uri) == 443 && !sameOrigin(value);
            }
            // mailto, sms and tel links need a non-empty scheme-specific part.
            return ("mailto".equals(scheme) || "sms".equals(scheme) || "tel".equals(scheme)) && uri.getRawSchemeSpecificPart() != null && !uri.getRawSchemeSpecificPart().isEmpty();
        } catch (URISyntaxException | IllegalArgumentException error) {
            return false;
        }
    }

    static boolean imagePath(String value) {
        // Accepts only a relative path under images/ with a png, jpg, jpeg or webp extension in
        // any letter case, no ".." or "//", and at most 255 characters.
        return value != null && value.matches("images/[a-zA-Z0-9_./-]+\\.(?i:png|jpe?g|webp)") && !value.contains("..") && !value.contains("//") && value.length() <= 255;
    }
}
