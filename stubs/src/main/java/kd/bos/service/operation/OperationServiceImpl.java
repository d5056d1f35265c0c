/*
 * Stand-in for the host platform's operation service, written from its callers in this project. It
 * runs an operation key of an entity's metadata on rows: it creates the bound plug-ins, calls their
 * events in the host's order with one shared option, runs the plug-ins' and the metadata's
 * validators, drops the rows with errors, and does the operation kind's own work (store the rows
 * with the kind's status, delete them, or nothing). A status move refuses rows not in its source
 * status (submit: not B or C, audit: not C, unsubmit: B, unaudit: C). A save gives a new row's empty
 * status / billstatus "A" and empty enable "1"; the audit of a versioned basedata (one with boid)
 * keeps the audited data as a non-current version row, once per boid. The whole operation is one transaction, joined
 * by nested operations and TX.required(); an exception from any step rolls it back and reaches the
 * caller. Rows without an id get a new one first, so that messages and success ids name every row;
 * a row with an error is not among the success ids. Option "onlyvalidate" = "true" runs the
 * validators only. A confirmation asked for on the
 * way ends the operation, with nothing done, with the question as the result's message.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.InteractionConfirmException;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class OperationServiceImpl {

    /** The fields and value each status-changing kind writes, where the entity has them, before storing. */
    private static final Map<String, String[]> KIND_STATUS = new HashMap<>();

    static {
        KIND_STATUS.put("submit", new String[] {"B", "status", "billstatus"});
        KIND_STATUS.put("unsubmit", new String[] {"A", "status", "billstatus"});
        KIND_STATUS.put("audit", new String[] {"C", "status", "billstatus"});
        KIND_STATUS.put("unaudit", new String[] {"A", "status", "billstatus"});
        KIND_STATUS.put("enable", new String[] {"1", "enable"});
        KIND_STATUS.put("disable", new String[] {"0", "enable"});
    }

    /** The host's defaults of a new row's status fields, written on save where they are empty. */
    private static final String[][] SAVE_DEFAULTS = {{"status", "A"}, {"billstatus", "A"}, {"enable", "1"}};

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] entities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (entities == null || entities.length == 0) {
            result.setSuccess(true);
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entities[0].getDataEntityType().getName());
        Map<String, Object> operation = type.getOperation(opKey);
        if (operation == null) {
            throw new KDBizException(new ErrorCode("", "Entity {0} has no operation {1}."), type.getName(), opKey);
        }
        for (DynamicObject entity : entities) {
            if (entity.getLong("id") == 0L) {
                entity.set("id", DB.newId());
            }
        }
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        try (TXHandle tx = TX.required()) {
            try {
                run(type, opKey, operation, entities, operateOption, result);
            } catch (InteractionConfirmException e) {
                result.setSuccess(false);
                result.setMessage(e.getTitle() + "\n" + e.getMessage() + "\n(to confirm, run again with option "
                    + e.getAnswerKey() + " = " + e.getAnswerValue() + ")");
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return result;
    }

    private static void run(MainEntityType type, String opKey, Map<String, Object> operation,
        DynamicObject[] entities, OperateOption option, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : classNames(operation, "plugins")) {
            AbstractOperationServicePlugIn plugIn = newInstance(className);
            plugIn.setContext(type, operation, option);
            plugIn.setOperationResult(result);
            plugIns.add(plugIn);
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(entities);
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));

        DynamicObject[] passed = validate(type, opKey, option, entities, validatorArgs.getValidators(),
            operation, result);
        boolean onlyValidate = "true".equals(option.getVariableValue("onlyvalidate", "false"));
        if (passed.length > 0 && !onlyValidate) {
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(opKey, passed);
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(beforeArgs));
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(opKey, passed);
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
            doKindWork(type, (String) operation.get("kind"), passed);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(opKey, passed);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
            AfterOperationArgs afterArgs = new AfterOperationArgs(opKey, passed);
            plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
        }
        for (DynamicObject entity : passed) {
            if (!result.getSuccessPkIds().contains(entity.getPkValue())) {
                result.getSuccessPkIds().add(entity.getPkValue());
            }
        }
        Set<Object> errorPks = result.getAllErrorOrValidateInfo().stream()
            .filter(info -> !ErrorLevel.Warning.name().equals(info.getErrorLevel()))
            .map(IOperateInfo::getPkValue).collect(Collectors.toSet());
        result.getSuccessPkIds().removeIf(errorPks::contains);
        boolean hasError = !errorPks.isEmpty();
        result.setSuccess(passed.length == entities.length && !hasError);
        if (!onlyValidate) {
            ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
            plugIns.forEach(plugIn -> plugIn.onReturnOperation(returnArgs));
        }
    }

    /** Runs every validator on all rows and returns the rows that got no error. */
    private static DynamicObject[] validate(MainEntityType type, String opKey, OperateOption option,
        DynamicObject[] entities, List<AbstractValidator> validators, Map<String, Object> operation,
        OperationResult result) {
        for (String className : classNames(operation, "validators")) {
            validators.add(newInstance(className));
        }
        ExtendedDataEntity[] extendedEntities = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            extendedEntities[i] = new ExtendedDataEntity(entities[i]);
        }
        String kind = (String) operation.get("kind");
        validators.add(0, new AbstractValidator() {
            @Override
            public void validate() {
                String[] fields = KIND_STATUS.get(kind);
                for (int i = 1; fields != null && i < fields.length; i++) {
                    for (ExtendedDataEntity row : getDataEntities()) {
                        String status = row.getDataEntity().getString(fields[i]);
                        if (type.getProperties().get(fields[i]) != null && !canMove(kind, status)) {
                            addErrorMessage(row, "数据状态为“" + status + "”，不能" + getOperationName() + "。");
                        }
                    }
                }
            }
        });
        ValidateContext context = new ValidateContext(result.getValidateResult());
        List<ExtendedDataEntity> falseEntities = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(type.getName(), opKey, (String) operation.get("name"), option, extendedEntities,
                context);
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            result.getAllErrorOrValidateInfo().addAll(validateResult.getAllErrorInfo());
            if (validateResult.hasError()) {
                result.getValidateResult().addValidateError(validateResult);
            }
            falseEntities.addAll(validator.getFalseDataEntities());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity extendedEntity : extendedEntities) {
            if (!falseEntities.contains(extendedEntity)) {
                passed.add(extendedEntity.getDataEntity());
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** Whether a status move of the kind may start from the status. */
    private static boolean canMove(String kind, String status) {
        switch (kind) {
            case "submit":
                return !"B".equals(status) && !"C".equals(status);
            case "audit":
                return !"C".equals(status);
            case "unsubmit":
                return "B".equals(status);
            case "unaudit":
                return "C".equals(status);
            default:
                return true;
        }
    }

    private static void doKindWork(MainEntityType type, String kind, DynamicObject[] entities) {
        if ("donothing".equals(kind)) {
            return;
        }
        if ("delete".equals(kind)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject entity : entities) {
                pks.add(entity.getPkValue());
            }
            DB.delete(type, pks);
            return;
        }
        String[] status = KIND_STATUS.get(kind);
        for (int i = 1; status != null && i < status.length; i++) {
            if (type.getProperties().get(status[i]) != null) {
                for (DynamicObject entity : entities) {
                    entity.set(status[i], status[0]);
                }
            }
        }
        if ("save".equals(kind)) {
            fillDefaults(type, entities);
            fillNumbers(type, entities);
        }
        DB.save(entities);
        if ("save".equals(kind)) {
            startVersionLines(entities);
        }
        if ("audit".equals(kind) && type instanceof BasedataEntityType && type.getProperties().get("boid") != null) {
            keepVersions(type, entities);
        }
    }

    private static void fillDefaults(MainEntityType type, DynamicObject[] entities) {
        for (String[] field : SAVE_DEFAULTS) {
            for (DynamicObject entity : entities) {
                if (type.getProperties().get(field[0]) != null && !entity.getDataEntityState().getFromDatabase()
                    && StringUtils.isEmpty(entity.getString(field[0]))) {
                    entity.set(field[0], field[1]);
                }
            }
        }
    }

    /** An audited row of a versioned basedata is kept as a non-current version row of its boid, once. */
    private static void keepVersions(MainEntityType type, DynamicObject[] entities) {
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject entity : entities) {
            if (DB.query(type, new QFilter[] {new QFilter("boid", "=", entity.getLong("boid")),
                new QFilter("iscurrentversion", "!=", "1")}).length == 0) {
                DynamicObject version = new DynamicObject(type);
                for (IDataEntityProperty property : type.getProperties()) {
                    version.set(property.getName(), entity.get(property.getName()));
                }
                version.set("iscurrentversion", Boolean.FALSE);
                versions.add(version);
            }
        }
        DB.save(versions.toArray(new DynamicObject[0]));
    }

    /** A save gives rows with a blank number one from the entity's code rule, when one is configured. */
    private static void fillNumbers(MainEntityType type, DynamicObject[] entities) {
        List<DynamicObject> blanks = new ArrayList<>();
        for (DynamicObject entity : entities) {
            String number = entity.getString("number");
            if (number == null || number.isEmpty()) {
                blanks.add(entity);
            }
        }
        if (type.getProperties().get("number") == null || blanks.isEmpty()
            || CodeRuleServiceHelper.getCodeRule(type.getName(), blanks.get(0), null) == null) {
            return;
        }
        List<String> numbers = CodeRuleServiceHelper.getNumbers(type.getName(), blanks);
        for (int i = 0; i < blanks.size(); i++) {
            blanks.get(i).set("number", numbers.get(i));
        }
    }

    /** A new row of a versioned entity (one with boid) starts its own version line as the current version. */
    private static void startVersionLines(DynamicObject[] entities) {
        List<DynamicObject> started = new ArrayList<>();
        for (DynamicObject entity : entities) {
            if (entity.getDataEntityType().getProperties().get("boid") != null && entity.getLong("boid") == 0L) {
                entity.set("boid", entity.getPkValue());
                if (entity.get("iscurrentversion") == null) {
                    entity.set("iscurrentversion", Boolean.TRUE);
                }
                started.add(entity);
            }
        }
        DB.save(started.toArray(new DynamicObject[0]));
    }

    @SuppressWarnings("unchecked")
    private static List<String> classNames(Map<String, Object> operation, String key) {
        Object names = operation.get(key);
        return names == null ? new ArrayList<>() : (List<String>) names;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("", "Cannot create " + className));
        }
    }
}
