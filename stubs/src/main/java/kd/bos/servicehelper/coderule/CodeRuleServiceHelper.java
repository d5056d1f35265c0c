/*
 * Stand-in for the host platform's code rule service, written from its callers in this project. A
 * rule is a bos_coderule row configured in the store for an entity: a prefix, a serial length and
 * the last serial handed out. Numbers given back are kept as bos_coderulerecycle rows and handed
 * out again, smallest first, before new serials.
 */
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class CodeRuleServiceHelper {

    private static final String RULE = "bos_coderule";

    private static final String RECYCLED = "bos_coderulerecycle";

    /** The entity's rule, or null when none is configured. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject dataEntity, String orgId) {
        return rule(entity) == null ? null : new CodeRuleInfo();
    }

    /** One number per object, in order: recycled numbers first, then the rule's next serials. */
    public static synchronized List<String> getNumbers(String entity, List<DynamicObject> dataEntities) {
        DynamicObject rule = rule(entity);
        if (rule == null) {
            throw new KDBizException(new ErrorCode("", "No code rule is configured for " + entity + "."));
        }
        List<DynamicObject> recycled = recycled(entity);
        List<String> numbers = new ArrayList<>(dataEntities.size());
        List<Object> reused = new ArrayList<>();
        for (int i = 0; i < dataEntities.size(); i++) {
            if (i < recycled.size()) {
                numbers.add(recycled.get(i).getString("number"));
                reused.add(recycled.get(i).getPkValue());
            } else {
                long serial = rule.getLong("lastserial") + 1;
                rule.set("lastserial", serial);
                String serialText = String.valueOf(serial);
                int length = (int) rule.getLong("seriallength");
                while (serialText.length() < length) {
                    serialText = "0" + serialText;
                }
                numbers.add((rule.getString("prefix") == null ? "" : rule.getString("prefix")) + serialText);
            }
        }
        DB.delete(type(RECYCLED), reused);
        DB.save(new DynamicObject[] {rule});
        return numbers;
    }

    /** Takes back the numbers of unsaved or deleted objects for reuse. */
    public static synchronized void recycleBatchNumber(String entity, DynamicObject[] dataEntities, String orgId,
        String[] numbers) {
        List<DynamicObject> rows = new ArrayList<>(numbers.length);
        for (String number : numbers) {
            if (number != null && !number.isEmpty()) {
                DynamicObject row = new DynamicObject(type(RECYCLED));
                row.set("entity", entity);
                row.set("number", number);
                rows.add(row);
            }
        }
        DB.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject rule(String entity) {
        return Arrays.stream(DB.loadAll(type(RULE))).filter(row -> entity.equals(row.getString("entity")))
            .findFirst().orElse(null);
    }

    private static List<DynamicObject> recycled(String entity) {
        return Arrays.stream(DB.loadAll(type(RECYCLED))).filter(row -> entity.equals(row.getString("entity")))
            .sorted(Comparator.comparing(row -> row.getString("number"))).collect(Collectors.toList());
    }

    private static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
