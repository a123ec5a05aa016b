/*
 * Empty class whose qualified name matches the namespace used in every SDKDAO statement id.
 */
package com.ibm.fabric.sdk.sql.mapper;

public class SDKMapper {
}
