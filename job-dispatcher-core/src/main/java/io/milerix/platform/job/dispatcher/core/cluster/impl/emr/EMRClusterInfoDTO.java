/*
 * Holds a flat set of cluster settings in public fields. Callers can fill those fields either
 * through the setters or by assigning them directly, and read them either through the getters or
 * the fields. No member validates, derives or combines values, and no call order is needed. The
 * one piece of real behavior is toString. It copies every value into a Jackson tree, masks the
 * admin password keys in that tree, and prints the tree as JSON. No member is synchronized, so one
 * instance shared between threads needs outside locking.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.AutoScaleModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.TaskNodeAutoScaleModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreConfigurationModel;

import java.util.List;
import java.util.Map;

/**
 * Jackson reads both the public fields and the get methods when toString writes JSON, so renaming
 * either one can change the keys in that output.
 */
public class EMRClusterInfoDTO {
    /**
     * Field names start with an uppercase letter while the getters follow bean naming. So a field
     * and its getter give keys that differ in case, for example Release from the field and release
     * from getRelease, and toString output can hold both.
     */
    public String Release;
    public Integer ClusterMemoryMb;
    public Map<String, String> DefaultTags;
    public String VPC;
    public String SubnetId;
    public String SshKey;
    public String LogUrl;
    public Integer NumWorkerNodes;
    /**
     * No check ties NumWorkerNodes to MaxAllowedWorkers, so a worker count above the maximum is
     * stored as given.
     */
    public Integer MaxAllowedWorkers;
    public Integer NumTaskNodes;
    public AutoScaleModel AutoScale;
    public TaskNodeAutoScaleModel TaskNodeAutoScale;
    public HiveMetastoreConfigurationModel MetastoreConfigurationModel;
    public String Realm;
    /**
     * Held in plain text on the object. Only the string that toString builds hides it, and
     * getKdcAdminPassword returns the real value.
     */
    public String KdcAdminPassword;
    public String ClusterName;
    public String NodeTypeId;
    public Boolean DisableAutoTerminate;
    public List<String> Applications;
    public String DriverNodeTypeId;
    /**
     * SparkConf and SparkExportConf are separate maps that nothing here merges, so one key may
     * appear in both with different values.
     */
    public Map<String, String> SparkConf;
    public Map<String, String> SparkExportConf;
    public Map<String, String> CustomTags;
    public Map<String, String> SparkEnvironmentVariables;
    public String SecurityConfigurationName;
    public String EMRRole;
    public String Ec2InstanceProfileRole;
    public String AutoScalingRole;
    public List<String> InitScripts;
    /**
     * This is the only field with a default. Every other Integer and Boolean starts as null rather
     * than 0 or false, so callers that unbox must handle null.
     */
    public Boolean VisibleToAllUsers = true;
    public String ClusterId;
    public Integer ConcurrencyLevel;

    /**
     * Any string concatenation or logging of this object goes through this method, so it produces
     * the masked JSON rather than the default class name and hash.
     */
    @Override
    public String toString() {
        // A new ObjectMapper is built on every call. The output is pretty-printed JSON across
        // several lines, and null fields are written too, since Jackson includes nulls by default.
        // The Kerberos admin password is masked in this output.
        ObjectMapper mapper = new ObjectMapper();
        // The writer comes from the same mapper that builds the tree, so both share one
        // configuration. Pretty printing affects only the final string.
        ObjectWriter ow = mapper.writer().withDefaultPrettyPrinter();
        try {
            // valueToTree builds a separate tree of the current values, so the masking below edits
            // that tree and leaves the KdcAdminPassword field unchanged. Conversion problems
            // surface as IllegalArgumentException, which is why the catch lists that type.
            ObjectNode node = mapper.valueToTree(this);
            // Both spellings are masked because the public field and getKdcAdminPassword each
            // yield their own key. Masking only one would leave the other key showing the plain
            // value.
            maskValue(node, "KdcAdminPassword");
            maskValue(node, "kdcAdminPassword");
            // writeValueAsString can throw JsonProcessingException, the other exception type
            // caught below.
            return ow.writeValueAsString(node);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // A serialization failure returns fixed text instead of throwing, so logging this
            // object cannot fail because of Jackson.
            return "Could Not Marshal Object to JSON";
        }
    }

    /**
     * Checks only the top-level keys of the given node and does not search nested objects such as
     * AutoScale or MetastoreConfigurationModel.
     */
    private static void maskValue(final ObjectNode node, final String key) {
        // hasNonNull is false for a missing key and for a JSON null. An unset password therefore
        // stays null in the output, while any string value is replaced.
        if (node.hasNonNull(key)) {
            // A fixed eight-character mask replaces the value, so the output shows neither the
            // password nor its length.
            node.put(key, "********");
        }
    }

    /**
     * The setters store the given reference with no copy and no check. A map or list passed in
     * stays shared with the caller, and null or negative counts are stored as they are.
     */
    public void setRelease(final String Release) {
        this.Release = Release;
    }

    public void setClusterMemoryMb(final Integer ClusterMemoryMb) {
        this.ClusterMemoryMb = ClusterMemoryMb;
    }

    public void setDefaultTags(final Map<String, String> DefaultTags) {
        this.DefaultTags = DefaultTags;
    }

    public void setVPC(final String VPC) {
        this.VPC = VPC;
    }

    public void setSubnetId(final String SubnetId) {
        this.SubnetId = SubnetId;
    }

    public void setSshKey(final String SshKey) {
        this.SshKey = SshKey;
    }

    public void setLogUrl(final String LogUrl) {
        this.LogUrl = LogUrl;
    }

    public void setNumWorkerNodes(final Integer NumWorkerNodes) {
        this.NumWorkerNodes = NumWorkerNodes;
    }

    public void setMaxAllowedWorkers(final Integer MaxAllowedWorkers) {
        this.MaxAllowedWorkers = MaxAllowedWorkers;
    }

    public void setNumTaskNodes(final Integer NumTaskNodes) {
        this.NumTaskNodes = NumTaskNodes;
    }

    public void setAutoScale(final AutoScaleModel AutoScale) {
        this.AutoScale = AutoScale;
    }

    public void setTaskNodeAutoScale(final TaskNodeAutoScaleModel TaskNodeAutoScale) {
        this.TaskNodeAutoScale = TaskNodeAutoScale;
    }

    public void setMetastoreConfigurationModel(final HiveMetastoreConfigurationModel MetastoreConfigurationModel) {
        this.MetastoreConfigurationModel = MetastoreConfigurationModel;
    }

    public void setRealm(final String Realm) {
        this.Realm = Realm;
    }

    /**
     * The value passed here is kept as is. The masking in toString works on a copy, so it never
     * changes what this setter stores.
     */
    public void setKdcAdminPassword(final String KdcAdminPassword) {
        this.KdcAdminPassword = KdcAdminPassword;
    }

    public void setClusterName(final String ClusterName) {
        this.ClusterName = ClusterName;
    }

    public void setNodeTypeId(final String NodeTypeId) {
        this.NodeTypeId = NodeTypeId;
    }

    /**
     * A Boolean rather than a boolean, so null, false and true are three distinct states here.
     */
    public void setDisableAutoTerminate(final Boolean DisableAutoTerminate) {
        this.DisableAutoTerminate = DisableAutoTerminate;
    }

    public void setApplications(final List<String> Applications) {
        this.Applications = Applications;
    }

    public void setDriverNodeTypeId(final String DriverNodeTypeId) {
        this.DriverNodeTypeId = DriverNodeTypeId;
    }

    public void setSparkConf(final Map<String, String> SparkConf) {
        this.SparkConf = SparkConf;
    }

    public void setSparkExportConf(final Map<String, String> SparkExportConf) {
        this.SparkExportConf = SparkExportConf;
    }

    public void setCustomTags(final Map<String, String> CustomTags) {
        this.CustomTags = CustomTags;
    }

    public void setSparkEnvironmentVariables(final Map<String, String> SparkEnvironmentVariables) {
        this.SparkEnvironmentVariables = SparkEnvironmentVariables;
    }

    public void setSecurityConfigurationName(final String SecurityConfigurationName) {
        this.SecurityConfigurationName = SecurityConfigurationName;
    }

    public void setEMRRole(final String EMRRole) {
        this.EMRRole = EMRRole;
    }

    public void setEc2InstanceProfileRole(final String Ec2InstanceProfileRole) {
        this.Ec2InstanceProfileRole = Ec2InstanceProfileRole;
    }

    public void setAutoScalingRole(final String AutoScalingRole) {
        this.AutoScalingRole = AutoScalingRole;
    }

    public void setInitScripts(final List<String> InitScripts) {
        this.InitScripts = InitScripts;
    }

    /**
     * Passing null replaces the true default, so the field is then null and not true.
     */
    public void setVisibleToAllUsers(final Boolean VisibleToAllUsers) {
        // A later call with true restores the default value, but nothing here resets the field on
        // its own.
        this.VisibleToAllUsers = VisibleToAllUsers;
    }

    public void setClusterId(final String ClusterId) {
        this.ClusterId = ClusterId;
    }

    public void setConcurrencyLevel(final Integer ConcurrencyLevel) {
        this.ConcurrencyLevel = ConcurrencyLevel;
    }

    /**
     * The getters return the stored reference, so changing a returned map or list changes this
     * object.
     */
    public String getRelease() {
        return this.Release;
    }

    public Integer getClusterMemoryMb() {
        return this.ClusterMemoryMb;
    }

    public Map<String, String> getDefaultTags() {
        return this.DefaultTags;
    }

    public String getVPC() {
        return this.VPC;
    }

    public String getSubnetId() {
        return this.SubnetId;
    }

    public String getSshKey() {
        return this.SshKey;
    }

    public String getLogUrl() {
        return this.LogUrl;
    }

    public Integer getNumWorkerNodes() {
        return this.NumWorkerNodes;
    }

    public Integer getMaxAllowedWorkers() {
        return this.MaxAllowedWorkers;
    }

    public Integer getNumTaskNodes() {
        return this.NumTaskNodes;
    }

    public AutoScaleModel getAutoScale() {
        return this.AutoScale;
    }

    public TaskNodeAutoScaleModel getTaskNodeAutoScale() {
        return this.TaskNodeAutoScale;
    }

    public HiveMetastoreConfigurationModel getMetastoreConfigurationModel() {
        return this.MetastoreConfigurationModel;
    }

    public String getRealm() {
        return this.Realm;
    }

    /**
     * Returns the unmasked password. Code that needs a printable form should use toString instead
     * of this value.
     */
    public String getKdcAdminPassword() {
        return this.KdcAdminPassword;
    }

    public String getClusterName() {
        return this.ClusterName;
    }

    public String getNodeTypeId() {
        return this.NodeTypeId;
    }

    public Boolean getDisableAutoTerminate() {
        return this.DisableAutoTerminate;
    }

    public List<String> getApplications() {
        return this.Applications;
    }

    public String getDriverNodeTypeId() {
        return this.DriverNodeTypeId;
    }

    public Map<String, String> getSparkConf() {
        return this.SparkConf;
    }

    public Map<String, String> getSparkExportConf() {
        return this.SparkExportConf;
    }

    public Map<String, String> getCustomTags() {
        return this.CustomTags;
    }

    public Map<String, String> getSparkEnvironmentVariables() {
        return this.SparkEnvironmentVariables;
    }

    public String getSecurityConfigurationName() {
        return this.SecurityConfigurationName;
    }

    public String getEMRRole() {
        return this.EMRRole;
    }

    public String getEc2InstanceProfileRole() {
        return this.Ec2InstanceProfileRole;
    }

    public String getAutoScalingRole() {
        return this.AutoScalingRole;
    }

    public List<String> getInitScripts() {
        return this.InitScripts;
    }

    /**
     * On a new object this returns true, unlike the other Boolean getter here, which returns null
     * until its field is set.
     */
    public Boolean getVisibleToAllUsers() {
        return this.VisibleToAllUsers;
    }

    public String getClusterId() {
        return this.ClusterId;
    }

    /**
     * Returns null until the level is set by the setter or by direct assignment, since no default
     * level exists in this class.
     */
    public Integer getConcurrencyLevel() {
        return this.ConcurrencyLevel;
    }
}
