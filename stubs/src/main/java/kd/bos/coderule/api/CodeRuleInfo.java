/*
 * Stand-in for the host platform's code rule description, written from its callers in this
 * project: callers only test it for null.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
