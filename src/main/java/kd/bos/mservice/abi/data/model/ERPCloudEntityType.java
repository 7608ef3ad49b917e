/*
 * Kinds of business entity: plain, or with a post processor.
 */
package kd.bos.mservice.abi.data.model;

/**
 * 业务实体类型
 */
public enum ERPCloudEntityType {
    ENTITY, WITH_POST_PROCESSOR_ENTITY
}
