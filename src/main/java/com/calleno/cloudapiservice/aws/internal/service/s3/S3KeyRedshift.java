/*
 * Reads Redshift log details from two places in the decoded key. The account and region in the
 * path come from slash segments 2 and 4; the account, region, cluster, log type and time come from
 * the underscore parts of the name. isRequired filters keys on the "AWSLogs" segment and the log
 * type. toString lists the Redshift fields only when the key is under AWSLogs.
 */
package com.calleno.cloudapiservice.aws.internal.service.s3;

// Key layout: <prefix>/AWSLogs/<key-account-id>/<...>/<key-region>/.../<name>
// Name parts, split on '_': <account-id>_<...>_<region>_<cluster>_<log-file-type>_..._<log-file-time>.<ext>
public class S3KeyRedshift extends S3Key
{
    public S3KeyRedshift(final String key)
    {
        super(key);
    }

    public boolean isAWSLogs()
    {
        final String[] parts = getKeyParts();
        // Compares the second segment exactly; a key with only one segment throws here.
        return parts[1].equals("AWSLogs");
    }

    public String getKeyAccountId()
    {
        final String[] parts = getKeyParts();
        return parts[2];
    }

    public String getKeyRegion()
    {
        final String[] parts = getKeyParts();
        return parts[4];
    }

    public String getAccountId()
    {
        final String[] parts = getNameParts();
        return parts[0];
    }

    public String getRegion()
    {
        final String[] parts = getNameParts();
        return parts[2];
    }

    public String getClusterIdentifier()
    {
        final String[] parts = getNameParts();
        return parts[3];
    }

    public String getLogFileType()
    {
        final String[] parts = getNameParts();
        return parts[4];
    }

    public String getLogFileTime()
    {
        String[] parts = getNameParts();
        String part = parts[parts.length - 1];

        // The argument is a regex, so the dot is escaped; "x.tar.gz" gives "x".
        parts = part.split("\\.");

        return parts[0];
    }

    // only AWSLogs keys are required, 'userlog' files are skipped
    @Override
    public boolean isRequired()
    {
        // && stops early, so getLogFileType, which needs at least five name parts, is only read
        // for AWSLogs keys.
        return isAWSLogs() && !getLogFileType().equals("userlog");
    }

    @Override
    public String getDestinationPath()
    {
        // The account and region come from the name parts, not the path; with prefix "p" and name
        // "111_aa_r1_c1_t1_x.gz", the result is "111/r1/p/c1".
        return getAccountId() + "/" + getRegion() + "/" + getKeyPrefix() + "/" + getClusterIdentifier();
    }

    private String toStringAWSLogs(final boolean isDigestOnly)
    {
        if (isDigestOnly)
        {
            return super.toString(isDigestOnly);
        }

        return "{" + super.toString(isDigestOnly) +
                ", redshift: {" +
                "key-account-id: '" + getKeyAccountId() + "'" +
                ", key-region: '" + getKeyRegion() + "'" +
                ", account-id: '" + getAccountId() + "'" +
                ", region: '" + getRegion() + "'" +
                ", clusterIdentifier: '" + getClusterIdentifier() + "'" +
                ", logFileType: '" + getLogFileType() + "'" +
                ", logFileTime: '" + getLogFileTime() + "'" +
                "}";
    }

    @Override
    public String toString(final boolean isDigestOnly)
    {
        // Keys outside AWSLogs use the base output, because their names may lack the positions the
        // Redshift getters index.
        if (isAWSLogs())
        {
            return toStringAWSLogs(isDigestOnly);
        }

        return super.toString(isDigestOnly);
    }
}
