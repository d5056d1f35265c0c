/*
 * Operation plugin whose property and validator hooks are both empty, so it adds no fields and no
 * validators to the operation.
 */
package kd.swc.hcdm.opplugin.candidate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public final class SalaryStructureSaveAndSumbitOp extends AbstractOperationServicePlugIn {

   @Override
   public void onPreparePropertys(PreparePropertysEventArgs evt) {
       
   }

   @Override
   public void onAddValidators(final AddValidatorsEventArgs args) {

   }
}
