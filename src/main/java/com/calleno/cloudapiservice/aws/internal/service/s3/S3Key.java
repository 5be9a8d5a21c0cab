/*
 * Parses an S3 object key in stages, and each stage feeds the next: decoded text, then
 * slash-separated parts (prefix first, name last), then the name split on underscores. Each stage
 * is computed on first use and cached in a field. Subclasses read fixed positions from these
 * arrays and override isRequired, getDestinationPath and toString. With the one-argument
 * constructor, the destination is the raw key.
 */
package com.calleno.cloudapiservice.aws.internal.service.s3;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Key
{
    protected static final Logger logger = LoggerFactory.getLogger(S3Key.class);
    protected final String key;
    private final String destination;
    /**
     * These caches are filled on first call; null means a cache is not yet computed.
     */
    private String keyDecoded = null;
    private String[] keyParts = null;
    private String[] nameParts = null;

    public S3Key(final String key)
    {
        this.key = key;
        this.destination = key;
    }

    public S3Key(final String key, final String destination)
    {
        this.key = key;
        this.destination = destination;
    }

    public String getKeyDecoded()
    {
        if (keyDecoded != null)
        {
            return keyDecoded;
        }

        try
        {
            // URLDecoder turns '+' into a space and %XX into UTF-8 bytes, so "logs/my+file%2Fa"
            // becomes "logs/my file/a", and the encoded slash becomes a real separator in
            // getKeyParts.
            keyDecoded = URLDecoder.decode(key, StandardCharsets.UTF_8.name());
        }
        catch (final Exception e)
        {
            // A bad escape, such as a lone "%", throws; the raw key is then cached, so the later
            // splits still have text to work on.
            logger.warn("Exception - unable to decode key '{}' error '{}'", key, e.getClass().getName());
            keyDecoded = key;
        }

        return keyDecoded;
    }

    String[] getKeyParts()
    {
        if (keyParts != null)
        {
            return keyParts;
        }

        final String keyDecoded = getKeyDecoded();

        // String.split drops trailing empty strings, so "a/b/" gives ["a","b"], and getKeyName
        // returns "b".
        keyParts = keyDecoded.split("/");

        return keyParts;
    }

    public String getKeyPrefix()
    {
        final String[] parts = getKeyParts();
        // For a key with no slash, such as "a", the prefix and the name are the same string.
        return parts[0];
    }

    public String getKeyName()
    {
        final String[] parts = getKeyParts();
        return parts[parts.length - 1];
    }

    String[] getNameParts()
    {
        if (nameParts != null)
        {
            return nameParts;
        }

        final String name = getKeyName();

        // For example, "111_aa_r1_c1_t1_x.gz" splits into six parts; the extension stays on the
        // last part.
        nameParts = name.split("_");

        return nameParts;
    }

    /**
     * Base keys are always required; subclasses narrow this.
     */
    public boolean isRequired()
    {
        return true;
    }

    public boolean verify(final String bucketName, final String expectedBucketName, final String expectedKeyPrefix)
    {
        // Both the bucket and the first key segment must match exactly and case-sensitively. A
        // null bucketName just fails the match, but expectedBucketName must not be null. Each
        // mismatch is logged at debug level on its own.
        final boolean match = expectedBucketName.equals(bucketName) && expectedKeyPrefix.equals(getKeyPrefix());
        if (!match)
        {
            if (!expectedBucketName.equals(bucketName))
            {
                logger.debug("verify expectedBucketName '{}' bucketName '{}'", expectedBucketName, bucketName);
            }

            if (!expectedKeyPrefix.equals(getKeyPrefix()))
            {
                logger.debug("verify expectedKeyPrefix '{}' s3Key.keyPrefix '{}'", expectedKeyPrefix, getKeyPrefix());
            }
        }
        return match;
    }

    public String getDestinationPath()
    {
        return destination;
    }

    /**
     * The digest form shows only the decoded key, while the full form reads every cache and so
     * fills them all.
     */
    public String toString(final boolean isDigestOnly)
    {
        if (isDigestOnly)
        {
            return "{keyDecoded: '" + getKeyDecoded() + "'}";
        }

        return "{key: '" + key + "'" + ", keyDecoded: '" + getKeyDecoded() + "'" + ", keyParts: " + getKeyParts().length + ", prefix: '" + getKeyPrefix() + "'" + ", name: '" + getKeyName() + "'" + ", nameParts: " + getNameParts().length + "}";
    }

    @Override
    public String toString()
    {
        return toString(true);
    }
}
