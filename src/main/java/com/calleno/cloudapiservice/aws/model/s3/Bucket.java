/*
 * Immutable S3 bucket summary holding its name and creation time, both set once through the
 * constructor.
 */
package com.calleno.cloudapiservice.aws.model.s3;

import java.time.Instant;

public class Bucket {
    private final String name;
    private final Instant creationDate;

    public Bucket(String name, Instant creationDate) {
        this.name = name;
        this.creationDate = creationDate;
    }

    public String getName() {
        return name;
    }

    public Instant getCreationDate() {
        return creationDate;
    }
}
