package kd.sit.itc.business.common;

/**
 * 个税公共服务 (its class name is the algo key of the application's data set queries)
 */
public class SitCommonServiceHelper {
}
