/*
 * Stand-in for the salary base module's data operation plug-in base, written from its callers in
 * this project: nothing of the base is relied on, so it adds nothing to the platform's base.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
