/*
 * Queries an HTTP(S) version endpoint with a product name and an optional channel, reads a small
 * JSON reply and reports whether the caller's version is behind the published one. checkVersion
 * builds the request URL, and fetch performs one non-redirecting GET under a single overall
 * deadline and a 64 KiB body cap. The JSON helpers then pull latestversion, downloadurl and
 * message. Every version string passes through normalizeVersion before SoftwareVersion parses it,
 * so dot-suffixed beta and rc forms compare like their dash forms. Configuration is fixed at
 * construction, and the package-private constructor lets code in the package supply its own
 * connections.
 */
package com.js.base.version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Fetches and compares a published software version using JSON only. */
public final class VersionChecker
{
    public static final URI DEFAULT_ENDPOINT = URI.create("https://www.versions.example/softwareversion.php");

    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /** Opens the connection for a request URL; the URL already carries all query data. */
    @FunctionalInterface
    interface ConnectionFactory
    {
        /**
         * Receives the complete request URL, query included; fetch sets timeouts and headers on
         * whatever connection it returns.
         */
        HttpURLConnection open(URI url) throws IOException;
    }

    public enum Channel
    {
        BETA("beta"),
        RELEASE("release");

        private final String parameter;

        Channel(String parameter)
        {
            this.parameter = parameter;
        }

        public String parameter()
        {
            return parameter;
        }
    }

    public record Result(String currentVersion, String latestVersion, Channel channel,
        boolean updateAvailable, URI downloadUrl, String message)
    {
    }

    private final URI endpoint;
    private final int timeoutMillis;
    private final ConnectionFactory connections;

    public VersionChecker()
    {
        this(DEFAULT_ENDPOINT, Duration.ofSeconds(8));
    }

    public VersionChecker(URI endpoint, Duration timeout)
    {
        // The default factory casts the opened connection to HttpURLConnection, which the HTTP(S)
        // check on the endpoint makes possible.
        this(endpoint, timeout, url -> (HttpURLConnection)url.toURL().openConnection());
    }

    /** Validates the endpoint and the timeout used for each request. */
    VersionChecker(URI endpoint, Duration timeout, ConnectionFactory connections)
    {
        this.connections = Objects.requireNonNull(connections);
        // Rejecting fragments matters because checkVersion appends the query to the endpoint text;
        // with a fragment present the query would land after it.
        this.endpoint = httpUri(Objects.requireNonNull(endpoint));
        long millis = Objects.requireNonNull(timeout).toMillis();
        // HttpURLConnection timeouts are maintained as an integer number of milliseconds.
        if(millis < 1 || millis > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid timeout");
        timeoutMillis = (int)millis;
    }

    /** Returns null when a version is intentionally outside beta/release checking. */
    public static Channel channelForVersion(String version)
    {
        if(version == null)
            return null;
        // Normalizing first turns "1.2.3.beta" into "1.2.3-beta", so both the parser and the
        // pattern below see the dash form.
        version = normalizeVersion(version);
        String lower = version.toLowerCase(Locale.ROOT);
        if(lower.contains("snapshot") || lower.contains("dev") || lower.contains("${"))
            return null;
        try
        {
            SoftwareVersion parsed = new SoftwareVersion(version);
            if(!parsed.isPrerelease())
                return Channel.RELEASE;
            // Accepts "a.b.c-beta" and the normalized "a.b.c.beta"; -rc is also treated as beta.
            if(lower.matches(".*-(?:beta|rc)(?:[.\\-].*)?(?:\\+.*)?"))
                return Channel.BETA;
            // Other prereleases, such as "1.2.3-alpha", belong to neither channel.
            return null;
        }
        catch(IllegalArgumentException error)
        {
            return null;
        }
    }

    /** Converts the a.b.c.beta and a.b.c.rc forms to SemVer dash form; numeric suffixes stay release. */
    private static String normalizeVersion(String version)
    {
        return version.trim().replaceFirst(
            "(?i)^([0-9]+(?:\\.[0-9]+)*)\\.(beta|rc)(?=[.\\-+]|$)", "$1-$2");
    }

    /** Compares two version strings. */
    public static int compareVersions(String left, String right)
    {
        return new SoftwareVersion(normalizeVersion(left)).compareTo(new SoftwareVersion(normalizeVersion(right)));
    }

    /** Performs a bounded synchronous query for the given channel. */
    public Result check(String product, String currentVersion, Channel channel) throws IOException
    {
        // A null channel would switch to published-version mode, so it is rejected here.
        return checkVersion(product, currentVersion, Objects.requireNonNull(channel, "channel"));
    }

    /** Reports the server's published version without imposing an internal update channel. */
    public Result checkPublishedVersion(String product, String currentVersion) throws IOException
    {
        // Passing a null channel omits the channel parameter and reports an update whenever the
        // versions differ at all.
        return checkVersion(product, currentVersion, null);
    }

    private Result checkVersion(String product, String currentVersion, Channel channel) throws IOException
    {
        if(product == null || product.isBlank())
            throw new IllegalArgumentException("Missing product");
        String currentSemVer = normalizeVersion(currentVersion);
        // Parsed before the request and outside the try, so any exception it raises escapes
        // unwrapped and no request is sent.
        SoftwareVersion current = new SoftwareVersion(currentSemVer);

        String query = "product=" + URLEncoder.encode(product, StandardCharsets.UTF_8) +
            (channel == null ? "" : "&channel=" + channel.parameter());
        // An endpoint without a query gets "?product=..." appended, while one ending in "?x=1"
        // gets "&product=..."; the product is UTF-8 form-encoded.
        URI requestUrl = URI.create(endpoint + (endpoint.getRawQuery() == null ? "?" : "&") + query);
        String body = fetch(requestUrl);
        try
        {
            JSONObject response = new JSONObject(body);

            String latest = requiredString(response, "latestversion");
            String latestSemVer = normalizeVersion(latest);
            SoftwareVersion latestVersion = new SoftwareVersion(latestSemVer);
            // A release-channel reply carrying a prerelease is turned into an invalid-response
            // IOException by the catch below.
            if(channel == Channel.RELEASE && latestVersion.isPrerelease())
                throw new IllegalArgumentException("Release channel returned a prerelease version");

            String rawUrl = optionalString(response, "downloadurl");
            URI download = rawUrl.isBlank() ? null : httpUri(URI.create(rawUrl));
            // Without a channel, inequality of the normalized strings decides, so a server
            // reporting "1.9.0" to a client on "2.0.0" still yields true. With a channel, only a
            // strictly newer version counts.
            boolean available = channel == null
                ? !latestSemVer.equals(currentSemVer)
                : latestVersion.compareTo(current) > 0;
            return new Result(currentVersion, latest, channel, available, download,
                optionalString(response, "message"));
        }
        catch(RuntimeException error)
        {
            // Transport I/O failures propagate as they are; malformed 200 bodies are classified as invalid.
            throw new IOException("Invalid version response", error);
        }
    }

    private String fetch(URI requestUrl) throws IOException
    {
        HttpURLConnection connection = connections.open(requestUrl);
        // Started before connecting, so time spent connecting is deducted from what remains for
        // the headers and body.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try
        {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // Redirects are not followed, so a 3xx reply fails the status check below instead of
            // being fetched from its new location.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Sample-VersionChecker/1.0");
            connection.connect();

            // The read timeout is reset before each read, so the whole request shares one deadline.
            connection.setReadTimeout(remainingMillis(deadline));
            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK)
                throw new IOException("Version server returned HTTP " + status);

            try(InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream())
            {
                byte[] buffer = new byte[4096];
                while(true)
                {
                    connection.setReadTimeout(remainingMillis(deadline));
                    int read = input.read(buffer);
                    if(read == -1)
                        break;
                    // The cap is checked before writing, so a body of exactly 65536 bytes is
                    // accepted and one more byte fails.
                    if(output.size() + read > MAX_RESPONSE_BYTES)
                        throw new IOException("Version response too large");
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static int remainingMillis(long deadline) throws IOException
    {
        long remaining = deadline - System.nanoTime();
        if(remaining <= 0)
            throw new SocketTimeoutException("Version check timed out");
        // Remaining time under one millisecond becomes 1, because a read timeout of 0 would mean
        // no timeout. The cast cannot overflow, since the budget started at no more than
        // Integer.MAX_VALUE.
        return (int)Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    private static String requiredString(JSONObject response, String key)
    {
        Object value = response.opt(key);
        // Numbers, JSON null and blank strings all count as missing, raising an
        // IllegalArgumentException that checkVersion wraps.
        if(value instanceof String text && !text.isBlank())
            return text.trim();
        throw new IllegalArgumentException("Missing " + key);
    }

    private static String optionalString(JSONObject response, String key)
    {
        // An absent key yields "", but a present non-string value, including JSON null, is an
        // error.
        if(!response.has(key))
            return "";
        Object value = response.opt(key);
        if(value instanceof String text)
            return text.trim();
        throw new IllegalArgumentException("Invalid " + key);
    }

    private static URI httpUri(URI uri)
    {
        // Only absolute http or https URLs with a host and without user info or a fragment pass;
        // the scheme test ignores case.
        if(!("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) ||
            uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new IllegalArgumentException("Expected an absolute HTTP(S) URL");
        return uri;
    }
}
