/*
 * Maps each resource kind to its AWS type string, which callers read back through getName().
 */
package com.calleno.cloudapiservice.aws.model.cloudtrail;

public enum ResourceType {
    DB_CLUSTER("AWS::RDS::DBCluster"),
    DB_CLUSTER_PARAMETER_GROUP("AWS::RDS::DBClusterParameterGroup"),
    DB_CLUSTER_SNAPSHOT("AWS::RDS::DBClusterSnapshot"),
    DB_INSTANCE("AWS::RDS::DBInstance"),
    DB_OPTION_GROUP("AWS::RDS::DBOptionGroup"),
    DB_PARAMETER_GROUP("AWS::RDS::DBParameterGroup"),
    DB_SNAPSHOT("AWS::RDS::DBSnapshot"),
    DB_SUBNET_GROUP("AWS::RDS::DBSubnetGroup"),
    VPC("AWS::EC2::VPC"),
    SUBNET("AWS::EC2::Subnet"),
    SECURITY_GROUP("AWS::EC2::SecurityGroup"),
    KMS_KEY("AWS::KMS::Key");
    /**
     * getName returns this string, not the constant name: DB_INSTANCE.getName() gives
     * 'AWS::RDS::DBInstance', while name() gives 'DB_INSTANCE'.
     */
    private final String name;
    ResourceType(final String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
