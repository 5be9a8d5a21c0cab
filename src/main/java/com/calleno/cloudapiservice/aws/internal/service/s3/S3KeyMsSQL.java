/*
 * Treats the second slash segment of the decoded key as a database identifier and sends output to
 * "<prefix>/<identifier>". For example, "audit/db1/f.sqlaudit" gives "audit/db1"; a key with only
 * one segment throws in getDBIdentifier.
 */
package com.calleno.cloudapiservice.aws.internal.service.s3;

// Key layout: <prefix>/<db-identifier>/...
public class S3KeyMsSQL extends S3Key
{
    public S3KeyMsSQL(final String key)
    {
        super(key);
    }

    public String getDBIdentifier()
    {
        final String[] parts = getKeyParts();
        return parts[1];
    }

    @Override
    public String getDestinationPath()
    {
        return getKeyPrefix() + "/" + getDBIdentifier();
    }

    @Override
    public String toString(final boolean isDigestOnly)
    {
        if (isDigestOnly)
        {
            return super.toString(isDigestOnly);
        }

        return "{" + super.toString(isDigestOnly) + ", mssql: {dbIdentifier: '" + getDBIdentifier() + "'}";
    }
}
