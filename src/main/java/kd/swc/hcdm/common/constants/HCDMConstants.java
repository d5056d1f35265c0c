package kd.swc.hcdm.common.constants;

/**
 * Constants shared by the salary adjustment application.
 */
public interface HCDMConstants {
}
