/*
 * Operation plugin with no overrides, so it keeps all inherited behaviour.
 */
package kd.swc.hcdm.opplugin.candidate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public final class CandidateSaveOp extends AbstractOperationServicePlugIn {

    }
