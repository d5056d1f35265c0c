package kd.swc.hcdm.business.application.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.InteractionConfirmException;

/**
 * Helpers shared by the salary adjustment operations.
 */
public final class CommonHcdmBizHelper {

    /** Option variable set by the workflow approval page that starts an operation. */
    public static final String OPTION_FROM_WF_PAGE = "isFromWfPage";

    /** Option variable carrying the answer to the confirmations of an operation. */
    public static final String OPTION_INTERACTION_CONFIRM_RESULT = "interactionconfirmresult";

    private static final String CONFIRMED = "true";

    private CommonHcdmBizHelper() {
    }

    /** Key of a salary line: its parent (file, bill or candidate), its standard item and its start day. */
    public static String getUniqueCode(Long pKey, long itemId, Date startDate) {
        String day = startDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(startDate);
        return pKey + "_" + itemId + "_" + day;
    }

    public static boolean isFromWfPage(OperateOption option) {
        return option != null && CONFIRMED.equals(option.getVariableValue(OPTION_FROM_WF_PAGE, "false"));
    }

    /**
     * Asks the user to confirm inside an operation. Returns true when the operation runs with the
     * answer already given; otherwise the operation ends with the question in its result, to be run
     * again with the answer in option variable interactionconfirmresult.
     */
    public static boolean showInteractionMessageInOp(OperateOption option, String title, String htmlMessage) {
        if (option != null && CONFIRMED.equals(option.getVariableValue(OPTION_INTERACTION_CONFIRM_RESULT, ""))) {
            return true;
        }
        throw new InteractionConfirmException(title, htmlMessage, OPTION_INTERACTION_CONFIRM_RESULT, CONFIRMED);
    }

    /** The answer that confirms every question of an operation, for operations started by code. */
    public static String getInteractionConfirmResult() {
        return CONFIRMED;
    }

    /** The id of basedata field fieldKey, whether it holds a row or a raw id; null when empty. */
    public static Long tryGetIdFromDynamicObject(DynamicObject row, String fieldKey) {
        Object value = row.get(fieldKey);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
