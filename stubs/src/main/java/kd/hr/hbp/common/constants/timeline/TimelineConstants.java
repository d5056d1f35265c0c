/*
 * Stand-in for a base module's timeline constants, written from its callers in this project: only
 * implemented, no member is read.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineConstants {
}
